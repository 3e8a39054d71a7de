/*
 * Runs a text search-and-replace over the text nodes an XPath selects, either on a passed document
 * (processDoc) or on the editor's current document (processCurrentDoc). The constructor reads the
 * query document into a SimpleInfo and validates it, so both processing methods share one parsed
 * configuration. For each selected text node the edit is done by ApplySimpleTFSA.applyTFSA, which
 * adds its change count to a one-element array. processCurrentDoc records editor undo entries and
 * refreshes the tree view. processDoc can instead record changes into a BacktrackStack that
 * restoreDocument later pops.
 */
package clark.text;

import clark.dialogs.DialogUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.editor.undo.UndoEntry;
import clark.editor.undo.UndoManager;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.MDefs;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.TextReplaceUndoEvent;
import clark.statistics.StatisticsProcessor;
import clark.validator.Errors;
import clark.validator.Validator;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.Text;
import clark.xpath.MainXPath;
import clark.xpath.lib.SetsLib;

import java.util.LinkedList;
import java.util.ListIterator;

public class ReplaceProcessor implements ClarkProcessor {
	private String returnMessage;

	private Document returnDoc;

	/**
	 * Built by parseDOM in the constructor and only read afterwards; both processing methods take
	 * the XPath and the replace settings from it.
	 */
	private SimpleInfo info;

	/**
	 * Passed to UniversalProcessor.retrieveSource; the value 2 also turns off the node-set check
	 * in validateData.
	 */
	private int sourceMode;

	private boolean isSilentMode = false;

	/**
	 * False only when the query root's undo attribute is exactly "n"; processCurrentDoc then
	 * clears the document's undo history rather than adding to it.
	 */
	private boolean makeUndo = true;

	/**
	 * Set together with undoEvents by setBackTrackingEnabled; when true, processDoc adds to
	 * undoEvents, so the stack must be set first.
	 */
	private boolean undoRecording = false;

	private BacktrackStack undoEvents = null;

	public ReplaceProcessor(Document doc, int sourceMode) throws Exception {
		this.sourceMode = sourceMode;
		parseDOM(doc);
        info.validateData(sourceMode != 2);
	}

	public void parseDOM(Document doc) throws Exception {
		LinkedList value;
		String xpath = "";
		String replace = "";
		String markUp = "";
		String tokenizer = "[DTDTokenizer]";
        String filter = "[NoFilter]";
		boolean isNormalize = false, isMatch = true, matchCase = false;

		Element root = doc.getDocumentElement();

		// Both the target XPath and the search expression are required: a missing or empty text
		// node throws, so no SimpleInfo is built.
		value = MainXPath.processXPath("xpath/text()", root);
		if ((value.size() == 0) || (value.getFirst().toString().length() == 0))
			throw new Exception("XPath in the field 'Apply to' not specified!");
		xpath = value.getFirst().toString();

		value = MainXPath.processXPath("replace/text()", root);
		if ((value.size() == 0) || (value.getFirst().toString().length() == 0))
			throw new Exception("Search expression not specified!");
		replace = value.getFirst().toString();
        
        
        // The replacement markup is optional and stays "" when there is no with element.
        value = MainXPath.processXPath("with/text()", root);
        if (value.size() != 0)
            markUp = ((Text)value.getFirst()).getData();

		LinkedList simpleSettings = MainXPath.processXPath("settings/simple", root);
		// 0: simple settings, 1: regular expression settings
		int normalizeType = (simpleSettings.size() == 1) ? ReplaceDialog.SIMPLE_MODE : ReplaceDialog.TOKENIZER_MODE;

		value = MainXPath.processXPath("settings/regexpr", root);
		if (normalizeType == ReplaceDialog.TOKENIZER_MODE) {
			if (value.size() != 0) {
				// From here on, root points at the regexpr element, so the relative paths and
				// attributes below are read from it.
				root = (Element) value.getFirst();
				value = MainXPath.processXPath("tokenizer/text()", root);
				if (value.size() != 0) {
                    tokenizer = ((Text) value.getFirst()).getData().trim();
                    StatisticsProcessor.readTokenizer(tokenizer);
                }

				value = MainXPath.processXPath("filter/text()", root);
				if (value.size() != 0) {
                    filter = ((Text) value.getFirst()).getData().trim();
                    StatisticsProcessor.readFilter(filter);
                }

				// The normalize attribute counts only as "y" in any case, and match is true only
				// for "longest". If regexpr is missing, the defaults stay in force: no normalizing
				// and match true.
				isNormalize = root.getAttribute("normalize").trim().equalsIgnoreCase(
						"y");
				isMatch = root.getAttribute("match").trim().equalsIgnoreCase("longest");
			}
		} else {
			if (simpleSettings.size() != 0)
				matchCase = ((Element) simpleSettings.getFirst()).getAttribute("match_case").trim().toLowerCase().startsWith("y");
		}
		this.makeUndo = !doc.getDocumentElement().getAttribute("undo").equals("n");

		info = new SimpleInfo();
		info.setXPath(xpath);
		info.setExpression(replace);
		info.setMarkUp(markUp);
		// The normalize flag carries two meanings: in tokenizer mode it is the normalize setting,
		// in simple mode it holds the match-case choice.
		info.setNormalize((normalizeType == ReplaceDialog.TOKENIZER_MODE) ? isNormalize
						: matchCase);
		info.setMatch(isMatch);
		info.setTokenizer(tokenizer);
		info.setFilter(filter);
		info.setType((byte) normalizeType);
	}

	public void clearData() {
		returnMessage = null;
		returnDoc = null;
	}

	public String getResultMessage() {
		return returnMessage;
	}

	public String getFinalResultMessage() {
		return returnMessage;
	}

	public boolean processDoc(Document doc, String fileName, String DTDName) {
		LinkedList value = MainXPath.processXPath(info.getXPath(), doc.getDocumentElement());
		// Nodes are handled in the reverse of the order the XPath returned them.
		if (value.size() != 0)
			value = SetsLib.set_reverse(value);
		// One-element array that applyTFSA uses as an out parameter; buffer[0] adds up the changes
		// across all nodes.
		int buffer[] = new int[1];
		int m = 0;
        TextReplaceUndoEvent tRUE = null;
        if (undoRecording)
            tRUE = new TextReplaceUndoEvent();
        
        
		for (ListIterator li = value.listIterator(); li.hasNext();) {
          ClarkEditor.checkStop();
			Node node = (Node) li.next();
            // Parent, siblings and the text are taken before applyTFSA runs, so the undo event can
            // put the node back where it was.
            Node parentNode = node.getParentNode();
            Node nextSibling = node.getNextSibling();
            Node previousSibling = node.getPreviousSibling();
            String nodeData = node.toString();
			if (node.getNodeType() == Node.TEXT_NODE) {
				// m counts only text nodes; other selected node types are skipped without any
				// message.
				m += 1;
				ApplySimpleTFSA.applyTFSA(DTDName, node, info, buffer);
                if (undoRecording)
                    tRUE.registerTextChange(previousSibling, nextSibling, parentNode, node, nodeData);
			}
		}
		if (m == 0)
			returnMessage = "The XPath didn't select any text nodes!";
		else {
			if (buffer[0] != 0) {
				returnMessage = buffer[0] + " number of changes!";
			}
			else
				returnMessage = "No changes!";
		}
		returnDoc = doc;
        // An event is pushed only when it holds changes, so restoreDocument pops nothing for a run
        // that changed nothing.
        if (undoRecording && tRUE.getChangesCount() > 0)
            undoEvents.addEvent(MDefs.DIALOG_REPLACE, tRUE);
		return (buffer[0] != 0);
	}

	public boolean processCurrentDoc(LinkedList history) {
		Long currentID = ClarkEditor.MEMORY.getCurrent();
        ClarkEditor.MEMORY.getDocument(currentID);
		String DTDName = ClarkEditor.MEMORY.getDocumentDTDName(currentID);
        DTD dtd = ClarkEditor.MEMORY.getDTD(DTDName);
        
		// Nodes come from the edit history and sourceMode rather than from the XPath alone; an
		// empty result stops the method before any undo or status work starts.
		LinkedList nodes = UniversalProcessor.retrieveSource(history, sourceMode, info.getXPath());

		if (nodes.size() == 0) {
			returnMessage = "No elements found for processing!";
            if (!isSilentMode)
                DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Replace Results", returnMessage);
			return false;
		}

		nodes = SetsLib.set_reverse(nodes);
        int progressValue = 0;
        int progressTotal = nodes.size();
        UndoManager undoManager = null;
        // With undo on, each node gets its own REPLACE entry, which is kept or withdrawn below.
        // With undo off, the existing history is cleared.
        if (makeUndo)
            undoManager = ClarkEditor.MEMORY.getDocumentUndo(ClarkEditor.MEMORY.getCurrent());
        else 
            ClarkEditor.MEMORY.getDocumentUndo(ClarkEditor.MEMORY.getCurrent()).clearUndo();
        
        ClarkEditor.clarkFrame.setStatus("Processing Repalce! " + progressValue + " of " + progressTotal + " nodes processed!");
        Node happenedNode = null;
        XMLTreeModelZ activeModel = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
		int buffer[] = new int[1];
		int m = 0;
		for (ListIterator li = nodes.listIterator(); li.hasNext();) {
			Node node = (Node) li.next();
			if (node.getNodeType() == Node.TEXT_NODE) {
				m += 1;
                
                Node changedParent = node.getParentNode();
                // The entry is recorded on the parent before the text changes and is taken back by
                // popLastEvent when applyTFSA reports no change. This way only changed nodes leave
                // undo entries.
                if (undoManager != null)
                    undoManager.putEvent(UndoEntry.REPLACE, changedParent);
                Errors error = Validator.getCurrentErrors();
                // ID and error bookkeeping for the parent is cleared before the edit; the whole
                // document is validated again once, after the loop.
                error.fixIDs(changedParent, false, true, dtd);
                error.removeFromErrors(changedParent, true);
				if (ApplySimpleTFSA.applyTFSA(DTDName, node, info, buffer)) {
                    happenedNode = changedParent;
                    // The parent is re-inserted at its own index in the tree model, so the view
                    // shows the new text without validating each node.
                    activeModel.replaceNodeWithoutValidation(changedParent, changedParent.getParentNode(), activeModel.getIndexOfChild(changedParent.getParentNode(), changedParent));
                }
                else {
                    if (undoManager != null)
                        undoManager.popLastEvent();
                }
                progressValue++;
                ClarkEditor.clarkFrame.setStatus("Processing Replace! " + progressValue + " of " + progressTotal + " nodes processed!");
			}
		}
        // Closes the group of per-node entries pushed in the loop, so they count as one step.
        if (undoManager != null)
            undoManager.undoCompleted();
        
        ClarkEditor.validateCurrent(false, false);
        if (m != 0) {
            if (buffer[0] != 0) {
                ClarkEditor.MEMORY.setCurrentModified(true);
                returnMessage = buffer[0] + " number of changes!";
            }
            else
                returnMessage = "No changes!";
        }
        else
            returnMessage = "The XPath didn't select any text nodes!";
            // Selects the parent of the last changed node in the view, which is the last one
            // changed in the reversed order.
            if (happenedNode != null)
                activeModel.selectNode(happenedNode, true);
            ClarkEditor.clarkFrame.clearStatus();
            if (!isSilentMode)
                DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Replace Results", returnMessage);
            
            // True only when at least one text node was visited and at least one change was made.
            return ((m > 0) && (buffer[0] > 0));
	}

	public Document getResult() {
		return returnDoc;
	}

	public void setResultMode(int mode) {
	}

	public void setSilentMode(boolean isSilentMode) {
		this.isSilentMode = isSilentMode;
	}
    
    public void setBackTrackingEnabled(boolean val, BacktrackStack uE) {
        this.undoRecording = val;
        this.undoEvents = uE;
    }

    /**
     * Undoes the most recent replace run by popping its DIALOG_REPLACE entry and restoring the
     * saved nodes in place. It always sets finishUndo[0] and returns the same document.
     */
    public Document restoreDocument(Document documentRun, boolean[] finishUndo) {
        BacktrackStack.Entry entry = undoEvents.popEvent(MDefs.DIALOG_REPLACE);
        if (entry != null)
            ((TextReplaceUndoEvent)entry.event).recoverNodes();
        finishUndo[0] = true;
        return documentRun;
    }
}
