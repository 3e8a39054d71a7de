/*
 * Parses a sortquery document into a mode, a selecting XPath and a list of keys, then sorts with
 * SortChild, either across documents through processDoc or inside the editor's current document
 * through processCurrentDoc. processDoc stores a result message and can push undo events onto a
 * shared BacktrackStack, which restoreDocument later pops. processCurrentDoc reports through a
 * dialog instead, and refreshes the editor and validation state when the sort changed something.
 * The constructor parses the query, so an invalid query fails at construction.
 */
package clark.sort;

import clark.editor.ClarkEditor;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.MDefs;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.SortUndoEvent;
import clark.sort.keys.ClarkKey;
import clark.statistics.StatisticsProcessor;
import clark.validator.Errors;
import clark.validator.Validator;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Text;
import clark.xpath.MainXPath;

import java.util.LinkedList;

import javax.swing.JOptionPane;

public class SortProcessor implements ClarkProcessor
{
	/**
	 * True for Advanced, false for DTD; the document's DTD name reaches the sorter only when this
	 * is false.
	 */
	private boolean mode;
	private LinkedList keys;
	private String xpath;
	private String returnMessage;
	private Document returnDoc;
	/**
	 * The value 2 means no XPath is read from the query; the value is also handed to
	 * UniversalProcessor.retrieveSource.
	 */
	private int sourceMode;
	private boolean isSilentMode = false;
	private boolean undoRecording = false;
	private BacktrackStack undoEvents;


	public SortProcessor(Document query, int sourceMode) throws Exception
	{
		this.sourceMode = sourceMode;
		parseDOM(query);
	}

	/**
	 * Throws an Exception with a user-facing message on any problem: a missing or non-node-set
	 * XPath (unless sourceMode is 2), an unreadable key (reported by its 1-based row), or no keys
	 * at all.
	 */
	public void parseDOM(Document doc) throws Exception
	{
		Element root = doc.getDocumentElement();
		mode = !root.getAttribute("type").equals("DTD") ? true : false;
		LinkedList dlist;
		if (sourceMode != 2)
		{
			dlist = MainXPath.processXPath("xpath/text()", root);
			if (dlist.size() == 0)
				throw new Exception("XPath not specified!");
			xpath = ((Text)dlist.getFirst()).getData();
			// The node-set check's own exception is also caught below, so both compile errors and
			// a non-node-set result come out as "Invalid search XPath expression!".
			try
			{
				if (!MainXPath.compile(xpath).checkNodeListResult())
				{
					throw new Exception("Node Set result expected!");
				}
			}
			catch(Exception ex)
			{
				throw new Exception("Invalid search XPath expression!\n"+ex.getMessage());
			}
		}

		dlist = MainXPath.processXPath("keys/key", root);
		keys = new LinkedList();
		ClarkKey current;
		for (int i = 0; i < dlist.size(); i++)
		{
			Element el = (Element)dlist.get(i);
			StringBuffer sb = new StringBuffer();
			try
			{
				// The last argument is the inverse of mode, so it is true for DTD queries.
				current = StatisticsProcessor.readKeyStatisticsProcessor(el, sb, !mode);
				keys.add(current);
			}
			catch(Exception e)
			{
				throw new Exception("Key number at row "+(i+1)+" is not valid:\n"+e.getMessage());
			}
		}
		if (keys.size() == 0)
			throw new Exception("Missing key Node!");
	}

	public void clearData()
	{
		returnMessage = null;
		returnDoc = null;
	}
	public String getResultMessage()
	{
		return returnMessage;
	}
	public String getFinalResultMessage()
	{
		return returnMessage;
	}

	/**
	 * Sorts a whole document: the root and the parsed XPath go to SortChild, and the returned
	 * counts become the result message. Returns whether anything changed.
	 */
	public boolean processDoc(Document doc, String id, String dtdId)
	{
		ClarkEditor.clarkFrame.setStatus("Sorting document "+id);
		SortChild sorter = new SortChild();
		returnDoc = doc;
		// Recording is stopped first and restarted only when backtracking is enabled; an event is
		// pushed only if it captured at least one entry, so unchanged documents leave the stack
		// alone.
		sorter.stopUndo();
		SortUndoEvent sue = null;
		if (undoRecording)
		{
			sue = new SortUndoEvent();
			sorter.startUndoRecording(sue);
		}
		Element root = doc.getDocumentElement();

		SortInfo si = sorter.sort(mode ? null : dtdId, root, xpath, keys);
		if (sue != null && sue.getEntriesCount() > 0)
		{
			undoEvents.addEvent(MDefs.DIALOG_SORT,sue);
		}

		returnMessage = "Selected : "+si.getSelected()+"\n"+
			"Element : "+si.getElement()+"\n" +
			"Sorted : "+si.getSorted()+"\n\n"+
			"The document is " + (si.getChange() ? "" : "not ")+"changed!";
		return si.getChange();
	}

	/**
	 * Sorts nodes taken from the editor's current document, with list and sourceMode choosing the
	 * source, and shows the counts unless silent mode is on.
	 */
	public boolean processCurrentDoc(LinkedList list)
	{
		Long id = ClarkEditor.MEMORY.getCurrent();
		Document doc = ClarkEditor.MEMORY.getDocument(id);
		String dtdId = ClarkEditor.MEMORY.getDocumentDTDName(id);

		LinkedList nodelist = UniversalProcessor.retrieveSource(list, sourceMode, xpath);
		Long id1 = ClarkEditor.MEMORY.getCurrent();

		SortChild sorter = new SortChild();
		ClarkEditor.clarkFrame.setStatus("Sorting");
		SortInfo si = sorter.sort(mode ? null : dtdId, nodelist, keys);
		ClarkEditor.clarkFrame.clearStatus();
		if (!isSilentMode)
		{
			JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,"Selected : "+si.getSelected()+"\n"+
				"Element : "+si.getElement()+"\n" +
				"Sorted : "+si.getSorted()+"\n\n"+
				"The document is " + (si.getChange() ? "" : "not ")+"changed!",
				"Sort Result", JOptionPane.PLAIN_MESSAGE);
		}
		// After a change, the document is marked modified, the tree and text views are reloaded,
		// and each parent element that the sort touched is checked against the DTD before the
		// collected errors are published.
		if (si.getChange())
		{
			ClarkEditor.MEMORY.setCurrentModified(true);
			ClarkEditor.clarkFrame.treeDesktop.getActiveModel().setDocument(doc, id1);
			ClarkEditor.getDesktop().refreshAllTextAreas(id1);
			LinkedList elist = si.getParents();
			Errors err = Validator.getCurrentErrors();

			String testedDoctype = ClarkEditor.MEMORY.getDocumentDoctype(id1);
			for (int j = 0; j < elist.size(); j++)
			{
				Element temp = (Element)elist.get(j);
				Validator.checkSingleElement(temp, dtdId, testedDoctype, err);
			}
			Validator.publishNewErrors(err);
			return true;
		}
		return false;
	}
	public Document getResult()
	{
		return returnDoc;
	}
	public void setResultMode(int mode)
	{
	}

	public void setSilentMode(boolean flag)
	{
		isSilentMode = flag;
	}

	public void setBackTrackingEnabled(boolean flag, BacktrackStack clist)
	{
		undoRecording = flag;
		undoEvents = clist;
	}
	/**
	 * Undoes the latest sort by popping its event and restoring nodes in place, so the same
	 * document is returned; err[0] is set to true whether or not an event was found.
	 */
	public Document restoreDocument(Document doc, boolean[] err)
	{
		BacktrackStack.Entry entry = undoEvents.popEvent(MDefs.DIALOG_SORT);
		SortUndoEvent sue;

		if (entry != null)
		{
			sue = (SortUndoEvent) entry.event;
			sue.recoverNodes();
		}
		err[0] = true;
		return doc;
	}

}
