/*
 * Runs an extract query, copying the nodes matched by an XPath into a result document under an
 * Extract root element. The constructor parses the query document built by the dialog and
 * validates it, throwing on bad input. processDoc handles one document of a multi-document run: it
 * starts a fresh result for each document, or, after setResultMode with united output, appends to
 * one shared result. processCurrentDoc runs on the editor's current document, reports the count
 * and saves the result. createExtractNode shapes every copied node according to the parsed
 * options.
 */
package clark.extract;

import clark.dialogs.DialogUtils;
import clark.editor.ClarkEditor;
import clark.loader.Loader;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.MDefs;
import clark.multiApply.SIProvider;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.statistics.NodeInfo;
import clark.validator.Validator;
import clark.w3c.dom.Attr;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;

import java.util.LinkedList;

import javax.swing.JOptionPane;

public class ExtractProcessor implements ClarkProcessor {

	private String context;
	private boolean resultCheck;
	private boolean sourceCheck;
	private boolean numberCheck;
	private boolean pathCheck;
	private boolean include_subtree;
	private String resultField;
	private String numberField;
	private String sourceField;
	private String pathField;
	
	private Element root;
	private String returnMessage;
	private Document returnDoc;
	/**
	 * -1 means no mode has been chosen; processDoc then builds a result only when returnDoc is
	 * null.
	 */
	private int resultMode=-1;
	/**
	 * count totals nodes across the run and feeds the number attribute and the final message;
	 * lcount below counts only the latest document.
	 */
	private int count=0;
	private int lcount=0;
	private String outDTD;
	private int sourceMode;
	private boolean isSilentMode=false;
	private boolean undoRecording=false;
	private BacktrackStack undoEvents=null;
	
	/**
	 * Parsing runs before validation, and a failure in either aborts construction.
	 */
	public ExtractProcessor(Document commandXml, int srcMode, String outDTD) throws Exception {
		this.sourceMode = srcMode;
		this.outDTD = outDTD;
		parseDOM(commandXml);
		validateData();
	}

	public void parseDOM(Document commandXml) throws Exception {

		// All flags are reset so that only attributes present in this query turn options on.
		resultCheck = false;
		sourceCheck = false;
		numberCheck = false;
		pathCheck = false;

		include_subtree = false;

		Element root = commandXml.getDocumentElement();

		LinkedList contextNodes = MainXPath.processXPath("/xpath/text()", root);
		if (contextNodes.size()==0)
			{
				throw new Exception("Search XPath not specified!");
			}
		// The string form of the first matched text node is the search XPath; any further matches
		// are ignored.
		context = ((contextNodes.getFirst()).toString());
		
		Attr attrResult = root.getAttributeNode("result");
		if (attrResult != null) {
			resultCheck = true;
			// Values are trimmed here; an empty value still sets the flag and is rejected later by
			// validateData.
			resultField = attrResult.getValue().trim();
		}

		Attr attrSource = root.getAttributeNode("source");
		if (attrSource != null) {
			sourceCheck = true;
			sourceField = attrSource.getValue().trim();
		}

		Attr attrPath = root.getAttributeNode("path");
		if (attrPath != null)
			{
				pathCheck = true;
				pathField = attrPath.getValue().trim();
			}

		Attr attrNumber = root.getAttributeNode("number");
		if (attrNumber != null)
			{
				numberCheck = true;
				numberField = attrNumber.getValue().trim();
			}

		// Any subtree value other than y, including an absent attribute, turns subtree copying
		// off.
		include_subtree = root.getAttribute("subtree").equals("y");
	}
	
	public void validateData()
		throws Exception
	{

		int badPos;

		// test the pattern to be proper
		if (2!=sourceMode) {
			try {
				if (!MainXPath.compile(context).checkNodeListResult())
					{
						throw new Exception("Node set result expected!");
					}
			}
			catch (Exception pe)
				{
					throw new Exception("Invalid Searsh XPath expression:\n"+pe.getMessage());
				}
		}

		// Each enabled name must be non-empty and pass Validator.testTagname, which returns -1
		// when the name is acceptable and otherwise a position that is put into the error message.
		if (resultCheck)
			{
				if (resultField.length()==0) throw new Exception("Result element field is empty!");
				badPos = Validator.testTagname(resultField);
				if (badPos!=-1) throw new Exception("Result element has invalid symbol at position "+badPos+" !");
			}
		
		if (sourceCheck)
			{
				if (sourceField.length()==0) throw new Exception("Source attribure field is empty!");
				badPos = Validator.testTagname(sourceField);
				if (badPos!=-1) throw new Exception("Source attribute has invalid symbol at position "+badPos+" !");
			}
		
		if (pathCheck) {
			if (pathField.length()==0) throw new Exception("Path attribure field is empty!");
			badPos = Validator.testTagname(pathField);
			if (badPos!=-1) throw new Exception("Path attribute has invalid symbol at position "+badPos+" !");
			
		}
		
		if (numberCheck) {
			if (numberField.length()==0) throw new Exception("Number attribure field is empty!");
			badPos = Validator.testTagname(numberField);
			if (badPos!=-1) throw new Exception("Number attribute has invalid symbol at position "+badPos+" !");
		}
		
	}

	/**
	 * Copies the match into doc, taking the whole subtree when include_subtree is set and
	 * otherwise a childless clone. With a result name the copy is wrapped in a new element, and
	 * source, number and path then go on that wrapper. A bare text node with no wrapper returns
	 * before any attribute is set. Example: an element matched with count 3, number name n and
	 * result name r yields an r element with n="3" around the copy.
	 */
	private Node createExtractNode(Node original, Document doc, String docName, int count) {
		Node new_node;

		// role: create a pattern node according to the options
		if (include_subtree)
			{
				new_node = Loader.adoptSubtree(doc, original);
			}
		else
			{
				new_node = Loader.adoptSubtree(doc, original.cloneNode(false));
			}
		
		// add the result tag if needed
		if (resultCheck)
			{
				Node n = doc.createElement(resultField);
				n.appendChild(new_node);
				new_node = n;
			}
		
		// leave if full text selected
		if (new_node.getNodeType()==Node.TEXT_NODE) return new_node;
		// all rest has tag names
		Element elem = (Element)new_node;
		
		// add the source attribute if needed
		if (sourceCheck)
			{
				elem.setAttribute(sourceField,docName);
			}

		// add the number attribute if needed
		if (numberCheck)
			{
				elem.setAttribute(numberField,""+count);
			}

		// add the path attribute if needed
		if (pathCheck)
			{
				// The path is computed from the original node in its source document, not from the
				// copy.
				String path=NodeInfo.evalXPathExpr(original);
				elem.setAttribute(pathField,path);
			}
		return elem;
	}

	public void clearData() {
		resultMode=-1;
		returnMessage=null;
		returnDoc=null;
		// With returnDoc null, the next processDoc starts a new result document.
		root=null;
	}

	public String getResultMessage() {
		// Reports the latest document's count; zero reads "No nodes extracted!".
		returnMessage = (lcount==0?"No":(""+lcount))+" nodes extracted!";
		return returnMessage;
	}

	public String getFinalResultMessage() {
		returnMessage = (count==0?"No":(""+count))+" nodes extracted!";
		return returnMessage;
	}

	public boolean processDoc(Document doc, String docName, String dtdName) {
		lcount=0;

		// A new result is built, with count reset to 0, for each document in separate mode or when
		// none exists yet; in united mode setResultMode has already built one and count keeps
		// growing across documents.
		if (resultMode==MDefs.OUTPUT_SEPARATE || returnDoc==null) {
			// An outDTD given with the query takes precedence over the document's own DTD.
			returnDoc = Loader.getEmptyDocument(outDTD==null?dtdName:outDTD);
			count=0;
			root=returnDoc.createElement("Extract");
			returnDoc.appendChild(root);
			root.setAttribute("Expr",context);
		}

		LinkedList searchRes = MainXPath.processXPath(context, doc.getDocumentElement());

		// An empty match returns false before any undo event is recorded.
		if (searchRes.size()==0) {
			returnMessage="No elements found for processing!";
			return false;
		}

		// The document is recorded for undo before any node is copied.
		if (undoRecording) undoEvents.addEvent(MDefs.DIALOG_EXTRACT,doc);
		while (searchRes.size()>0) {
			// checkStop is called once per node so a long run can be interrupted.
			ClarkEditor.checkStop();
			Object tmp = searchRes.removeFirst();
			// Non-node results, and nodes other than elements and text, are skipped and not
			// counted.
			if (!(tmp instanceof Node)) continue;
			Node node = (Node) tmp;
			
			if (node.getNodeType()!=Node.TEXT_NODE && node.getNodeType()!=Node.ELEMENT_NODE) continue;

			count++;
			lcount++;
			root.appendChild(createExtractNode(node,returnDoc,docName,count));
		}

		// Normalize merges adjacent text nodes, such as text matches appended side by side.
		root.normalize();
		return !(lcount==0);
	}

	public boolean processCurrentDoc(LinkedList corpusDocs) {
		//get current DTD name		
		Long current= ClarkEditor.MEMORY.getCurrent();
		String docDTDName = ClarkEditor.MEMORY.getDocumentDTDName(current);
		//get the contexts
		LinkedList sources = UniversalProcessor.retrieveSource(corpusDocs,sourceMode,context);
		String docName = ClarkEditor.MEMORY.getDocumentDescription(current);
		lcount = 0;		
		// A fresh result is always built here and numbering uses lcount, so it restarts at 1;
		// count is left as it was.
		returnDoc = Loader.getEmptyDocument(outDTD==null?docDTDName:outDTD);
		root=returnDoc.createElement("Extract");
		returnDoc.appendChild(root);
		root.setAttribute("Expr",context);
		if (sources.size()==0) {
			returnMessage="No elements found for processing!";
			// Silent mode suppresses this dialog and the results dialog below, but not the saving
			// step.
			if (!isSilentMode) DialogUtils.showResultDialog(ClarkEditor.clarkFrame,"Extract Results",returnMessage);
			return false;
		}

		//extract to the result document
		while (sources.size()>0) {
			Object tmp = sources.removeFirst();
			if (!(tmp instanceof Node)) continue;
			
			Node node = (Node) tmp;
			
			if (node.getNodeType()!=Node.TEXT_NODE && node.getNodeType()!=Node.ELEMENT_NODE) continue;
			lcount++;			
			root.appendChild(createExtractNode(node,returnDoc,docName,lcount));
		}
		returnMessage = (lcount==0?"No":(""+lcount))+" nodes extracted from the document '"+docName+"'!";
		if (!isSilentMode) JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, returnMessage, "Extract results",JOptionPane.INFORMATION_MESSAGE);
		// When nothing was extracted, nothing is saved.
		if (lcount==0) return false;

		// save the result and open it
		root.normalize();
		String tool=SIProvider.getDefaultToolName(MDefs.DIALOG_EXTRACT);
		String group=SIProvider.getDefaultResultToolFolder(tool);
		// Saving goes through ExtractUtils, which asks for a name, stores the result and then
		// offers to open it.
		ExtractUtils.saveResultToFile(returnDoc, tool, group, outDTD==null?docDTDName:outDTD, true);
		
		return true;
	}	

	public Document getResult() {
		// In united mode a run with no matches yields null; otherwise the current result is
		// returned, which is null after clearData.
		if (count==0 && resultMode==MDefs.OUTPUT_UNITED) return null;
		return returnDoc;
	}

	public void setResultMode(int resMode) {
		resultMode=resMode;
		// United mode builds the shared result once, passing outDTD as given even when it is null.
		if (resultMode==MDefs.OUTPUT_UNITED) {
			count=0;
			returnDoc = Loader.getEmptyDocument(outDTD);
			root=returnDoc.createElement("Extract");
			returnDoc.appendChild(root);
			root.setAttribute("Expr",context);
		}
	}

	public void setSilentMode(boolean m) { isSilentMode=m; }

	public void setBackTrackingEnabled(boolean undoOn,BacktrackStack stack) {
		undoRecording = undoOn;
		undoEvents=stack;
	}

	public Document restoreDocument(Document doc, boolean[] restored) {
		// Pops the latest extract event and returns the document that processDoc recorded;
		// restored[0] is always set to true.
		BacktrackStack.Entry e = undoEvents.popEvent(MDefs.DIALOG_EXTRACT);
		restored[0] = true;
		return (Document) e.event;
	}
}
