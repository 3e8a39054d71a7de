package clark.multiApply.multitool;

import clark.editor.ClarkEditor;
import clark.extract.ConcordanceDialog;
import clark.extract.ExtractDialog;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.QueryManagerDialog;
import clark.loader.Loader;
import clark.memory.DOMInfo;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.MDefs;
import clark.multiApply.SIProvider;
import clark.multiApply.multiToolEx.ControlEx;
import clark.multiApply.multitool.conditions.CondUtils;
import clark.multiApply.multitool.conditions.ConditionEditor;
import clark.newDOM.ClarkText;
import clark.sort.SortDialog;
import clark.statistics.StatisticsManager;
import clark.text.ReplaceDialog;
import clark.tfsa.TFSAQueryDialog;
import clark.tokenizer.TokeTable;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.Text;
import clark.xpath.MainXPath;
import clark.xpathTools.XPathInsertAttrManager;
import clark.xpathTools.XPathInsertChildManager;
import clark.xpathTools.XPathInsertParentManager;
import clark.xpathTools.XPathInsertSiblingManager;
import clark.xpathTools.XPathRemoveManager;
import clark.xpathTools.XPathRenameManager;
import clark.xpathTools.xpathTransformation.XPathTransformationManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Manages an ordered list of tool queries, controls and conditions, and reads and writes it as a
 * "multiquery" or "multiqueryex" document.
 */
public class MultiQueryManager extends AbstractMultiApply {
	
	// parallel lists with the same size, indexed by the table row
	// the 0. list holds the query descriptions (or the control/condition names)
	// the 1. list holds the tool ids of the queries (-1 for controls, -2 for conditions)
	// the 2. list holds the root elements of the loaded queries, or the
	// Control/Condition objects for controls and conditions
	// the 3. list holds the labels of the queries
	private Vector[] queries;
	
	private MultiQueryTModel model;
	
	private TokeTable table;
	
	private JDialog dialog;
	
	// shows the warnings before each document if the the flag is set
	private boolean isShowingWarnings = true;
	
	// breaks a multi-apply process if in a step no result happened
	private boolean breakOnNoResult = false;
	
	// runs the garbage collection before processing starts - default is true
	private boolean useGC = true;
	
	// if the content is modified - default is false
	private boolean modified = false;
	
	// the invalid entries of the queries as they are loaded
	// from the query file. When nonempty a warning message
	// is displayed
	private String invalidEntries = "";
	
	// if the multi query tool or multi query extended tool behavior is needed
	private boolean multiQueryExKind = false;
	
	// only needed for extended style MultiQuery tool to open the resulting documents in
	// the XML viewer
	private JCheckBox check = null;
	
	/**
	 * The class constructor.
	 */
	public MultiQueryManager() {
		super("MultiQuery Tool Manager");
		resetQueries();
	}
	
	/**
	 * The class constructor which pre-sets the manager
	 * with the given query descriptions.
	 * 
	 * @param rogRefs Vector - the query descriptions to add
	 * @param useless unused parameter
	 */
	public MultiQueryManager(Vector rogRefs, @SuppressWarnings("unused") int useless) {
		super("MultiQuery Tool Manager");
		resetQueries();
		
		// Labels are null here, so every preset row gets an empty label.
		addQueries(rogRefs, null);
	}
	
	/**
	 * Changes the behavior of MultiQuery tool manager to MultiQueryEx.
	 */
	public void setMultiQueryExKind() {
		// Also sets the tool name and title. initSpecificPanel reads this flag to choose the
		// buttons and create check.
		multiQueryExKind = true;
		multiTool = true;
		toolName = "MultiQueryEx Tool Manager";
		
		super.setTitle(toolName);
	}
	
	/**
	 * Adds the query descriptions to the multi query queries
	 * list. It can be called after construction or even in
	 * run time.
	 * 
	 * @param descrs a Vector of query descriptions
	 * @param labels a Vector of labels for the descriptions, or null
	 */
	private void addQueries(Vector descrs, Vector labels) {
		DocumentManager docManager = DocumentManager.getManager();
		Element queryRoot = null;
		
		for(int i = 0; i < descrs.size(); i++) {
			String descrItem = (String)descrs.get(i);
			String corpus = null; 
			String doc = null;
			
			String corDoc[] = DocumentUtils.splitCorpusAndDoc(descrItem);
			corpus = corDoc[0];
			doc = corDoc[1];
			
			Integer toolID = docManager.getQueryToolID(corpus, doc);
			
			// 102 is the id getToolID reports for the MultiQueryEx kind. Such queries are refused
			// here and never enter the lists.
			if(toolID.intValue() == MDefs.DIALOG_MULTIQUERY_EX) {
				JOptionPane.showMessageDialog(this,
						"Queries of type MultiQueryEx('" + descrItem + "') " +
						"cannot be used in the MultiQuery tool." +
						"\nQuery has been excluded!", 
						"Incorrect Tool Usage", JOptionPane.ERROR_MESSAGE);
				continue;
			}
			
			// rewrites the query description because it is not in
			// ref string format
			if(!descrItem.startsWith("[")) {
				descrItem = DocumentUtils.unifyCorpusAndDoc(corpus, doc);
			}
			
			// if that query is already loaded
			// the loaded one will be used instead
			int loadedIdx = queries[0].indexOf(descrItem);
			
			if(loadedIdx != -1)
				queryRoot = (Element)queries[2].get(loadedIdx);
			else {
				// a query without a file is reported as missing
				try {
					// Called only for its exception. The file name itself is not used.
					docManager.getDocFileName(corpus, doc);
				}
				catch(Exception exp) {
					// Each entry ends with ", ". setQuery strips the last two characters, so "a,
					// b, " is shown as "a, b".
					invalidEntries += descrItem + ", ";
					continue;
				}
				
				try {
					// loads the document by description - if
					// unsuccessfully, then reports an error
					DOMInfo query = docManager.loadDocByDescription(corpus, doc);
					
					// A query that loads as null is skipped without being added to invalidEntries.
					if(query == null)
						continue;
					
					// the root of the query
					queryRoot = query.root.getDocumentElement();
				}
				catch(Exception exp) {
					JOptionPane.showMessageDialog(this,
							"The system was not able to load a query:\n" +
							exp.getMessage(), 
							"Error Reading Query", JOptionPane.ERROR_MESSAGE);
					continue;
				}
			}
			
			queries[0].add(descrItem);
			queries[1].add(toolID);
			queries[2].add(queryRoot);
			// When labels is given it is indexed by the same i as descrs, so both must have the
			// same size.
			queries[3].add((labels == null) ? "" : labels.get(i));
		}
	}
	
	/**
	 * The four Vectors are created once and later only cleared, because the table model built in
	 * initSpecificPanel keeps a reference to this same array.
	 */
	private void resetQueries() {
		if(queries == null) {
			queries = new Vector[4];
			queries[0] = new Vector();
			queries[1] = new Vector();
			queries[2] = new Vector();
			queries[3] = new Vector();
		}
		else  {
			queries[0].clear();
			queries[1].clear();
			queries[2].clear();
			queries[3].clear();
		}
	}
	
	/**
	 * Resets the tool queries and the options to the initial state.
	 */
	public void resetDialog() {
		// The old size is taken before the reset so the deletion range can still be reported.
		int lastSize = queries[0].size();
		
		resetQueries();
		
		if(lastSize > 0)
			model.fireTableRowsDeleted(0, lastSize - 1);
		isShowingWarnings = true;
		breakOnNoResult = false;
		useGC = true;
		modified = false;
	}
	
	/**
     * Returns true if the content modified - 
     * that means whether the tool queries or the options
     * have been changed since they were loaded.
     * 
     * @return boolean true if the content modified
     */
    public boolean isContentModified() {
        return modified;
    }
    
    public void setContentModified(boolean modified) {
        this.modified = modified;
    }
	
	@SuppressWarnings("unchecked")
	public void eventPerformed(ActionEvent ev) {
		 if(ev.getActionCommand().equals("Insert Control")) {
			
			 Vector selectedLabels = new Vector();
			 for (int i=0; i < queries[3].size(); i++) {
				 // Collects the distinct non-blank labels for the control editor to offer.
				 String label = new String(queries[3].get(i).toString());
				 if (label.trim().length()==0)	continue;
				 if (selectedLabels.indexOf(label)==-1)
					 selectedLabels.add(label);
			 }
			 
			 ControlEditor editor = null;
			 if (multiQueryExKind) 
				 editor = new ControlEditor(this, null, selectedLabels, true);
			 else 
				 editor = new ControlEditor(this, null, selectedLabels, false);
			 editor.setVisible(true);
			 
			 Control control = editor.getControl();
			 if(control == null)
				 return;
			 
			 // The new row goes just below the selected one. For row 2 selected it is inserted at
			 // 3. With no selection getSelectedRow gives -1, so the sum is 0 and the row is
			 // appended at the end.
			 int selectedRow = table.getSelectedRow() + 1;
			 if(selectedRow == 0)
				 selectedRow = table.getModel().getRowCount();
			 
			 if(selectedRow == table.getModel().getRowCount()) {
					queries[0].add(control.getDescr());
					queries[1].add(new Integer(-1));  
					queries[2].add(control);
					queries[3].add("");
			 }
			 else {
					queries[0].insertElementAt(control.getDescr(), selectedRow);  
					queries[1].insertElementAt(new Integer(-1), selectedRow);
					queries[2].insertElementAt(control, selectedRow); 
					queries[3].insertElementAt("", selectedRow); 
			 }
				
			model.fireTableRowsInserted(selectedRow, selectedRow);
			modified = true;
		}
		else if(ev.getActionCommand().equals("Edit Control")) {
			 
			int selectedRow = table.getSelectedRow();
			 
			// none is selected
			if(selectedRow == -1)
				return;
			 
			// nothing to do
			if((Integer)queries[1].get(selectedRow) != -1)
				return;
			 
			Control currentControl = (Control)queries[2].get(selectedRow);
	     	 

				Vector selectedLabels = new Vector();
				 for (int i=0; i < queries[3].size(); i++) {
					 String label = new String(queries[3].get(i).toString());
					 if (label.trim().length()==0)	continue;
					 if (selectedLabels.indexOf(label)==-1)
						 selectedLabels.add(label);
				 }

			 
			 ControlEditor editor = null;
			 editor = new ControlEditor(this, currentControl, selectedLabels, multiQueryExKind);
			 editor.setVisible(true);
			 
			 Control control = editor.getControl();
			 if(control == null)
				 return;
			 
			 queries[0].setElementAt(control.getDescr(), selectedRow);  
			 queries[2].setElementAt(control, selectedRow); 
				
			model.fireTableRowsUpdated(selectedRow, selectedRow);
			modified = true;
		}
		else if(ev.getActionCommand().equals("Add Query")) {
			
			// obtains the corpus and document name (the doc description)
	    	QueryManagerDialog managerDialog = 
				new QueryManagerDialog(DocumentUtils.SELECT_DIALOG, MDefs.DIALOG_ADD_MULTIQUERY);

	    	managerDialog.setVisible(true);
			
			managerDialog.setChosenEntries(false);
			String[] corpusTemp = managerDialog.getChosenCorpuses();
			String[] docNames = managerDialog.getChosenDocs();
			
			// if no selection do not add documents
			if(docNames == null || docNames.length == 0)
				return;
			
			Vector refs = new Vector();
			// Row count is taken before addQueries changes the lists.
			int lastSize = model.getRowCount();
			
			for(int i = 0; i < docNames.length; i++) {
				refs.add(DocumentUtils.unifyCorpusAndDoc(corpusTemp[i], docNames[i]));
			}
			
			// add the refs to the queries list 
			addQueries(refs, null);
			
			if(model.getRowCount() > lastSize)
				model.fireTableRowsInserted(lastSize, model.getRowCount() - 1);
			modified = true;
		}
		else if(ev.getActionCommand().equals("Edit Query")) {
			
			int rowIndex = table.getSelectedRow();
			
			// none is selected
			if(rowIndex == -1)
				return;

	     	// Control rows hold "-control-" in column 2 and have no query to open. Columns 1 and 2
	     	// are passed on as label and tool name.
	     	if(table.getValueAt(rowIndex, 2).equals("-control-")) return;
	     	
	     	openQueryToolForEdit (
	    			(String)table.getValueAt(rowIndex, 1),
	    			(String)table.getValueAt(rowIndex, 2));

	     	// The query is reloaded from its description so the row holds the root as it is stored
	     	// now. If loading fails, the row is removed from all four lists.
	     	updateEditQuery(rowIndex);
		}
		else if(ev.getActionCommand().equals("Remove")) {
			
			int[] rowIndexes = table.getSelectedRows();
			
			if(rowIndexes == null || rowIndexes.length == 0)
				return;
			
			// Rows are removed from the highest index down so earlier removals do not shift
			// indexes still to be handled. For selected rows 1 and 3, row 3 goes first and row 1
			// is still valid.
			for(int i = rowIndexes.length - 1; i > -1; i--) {
				int rowIndex = rowIndexes[i]; 
					queries[0].remove(rowIndex);
					queries[1].remove(rowIndex);
					queries[2].remove(rowIndex);
					queries[3].remove(rowIndex);
				model.fireTableRowsDeleted(rowIndex, rowIndex);
			}
			
			modified = true;
		}
		else if(ev.getActionCommand().equals("Options")) 
			showOptionsDialog();
		else if(ev.getActionCommand().equals("Options_close")) {
			// Only the options dialog sets this field, and it is null once that dialog has closed.
			if(dialog != null)
				dialog.dispose();
		}
		else if(ev.getActionCommand().equals("Prompt before application")) {
			JCheckBox ch = (JCheckBox)ev.getSource();
			isShowingWarnings = ch.isSelected();
			modified = true;
		}
		else if(ev.getActionCommand().equals("Break on no result")) {
			JCheckBox ch = (JCheckBox)ev.getSource();
			breakOnNoResult = ch.isSelected();
			modified = true;
		}
		else if(ev.getActionCommand().equals("Use garbage collection before processing")) {
			JCheckBox ch = (JCheckBox)ev.getSource();
			useGC = ch.isSelected();
			modified = true;
		}

		else if(ev.getActionCommand().equals("Insert Condition")) {
					ConditionEditor condEditor = new ConditionEditor(null, this);
					condEditor.setVisible(true);
					Condition cond = condEditor.getCondition();
					if(cond == null)
						return;
					
					// Same placement rule as for controls: below the selection, or at the end when
					// nothing is selected.
					int selectedRow = table.getSelectedRow() + 1;
					if(selectedRow == 0)
						selectedRow = table.getModel().getRowCount();
					
					if(selectedRow == table.getModel().getRowCount()) {
						queries[0].add(cond.getName());
						queries[1].add(new Integer(-2));  
						queries[2].add(cond);
						queries[3].add("");
					}
					else {
						queries[0].insertElementAt(cond.getName(), selectedRow);  
						queries[1].insertElementAt(new Integer(-2), selectedRow);
						queries[2].insertElementAt(cond, selectedRow); 
						queries[3].insertElementAt("", selectedRow); 
					}
						
					model.fireTableRowsInserted(selectedRow, selectedRow);
					modified = true;
				}
		else if(ev.getActionCommand().equals("Edit Condition")) {
						
						int selectedRow = table.getSelectedRow();
						
						// none is selected
						if(selectedRow == -1)
							return;
						 
						// nothing to do
						if((Integer)queries[1].get(selectedRow) != -2)
							return;
						 
						Condition curCondition = (Condition)queries[2].get(selectedRow);
				     	 
						ConditionEditor condEditor = new ConditionEditor(curCondition, this);
						condEditor.setVisible(true);
						Condition newCondition = condEditor.getCondition();
						if (newCondition==null) return; // canceled
						// The editor returns the same object when nothing was changed, so the row
						// stays as it is.
						if (curCondition==newCondition) return; // unchanged
						
						queries[0].setElementAt(newCondition.getName(), selectedRow); 
						queries[2].setElementAt(newCondition, selectedRow);
							
						model.fireTableRowsUpdated(selectedRow, selectedRow);
						modified = true;
					}
	}
	/**
	 * Updates queries[] according the changes done in other tool
	 * @param rowIndex the row of the edited query
	 */
	@SuppressWarnings("unchecked")
	private void updateEditQuery(int rowIndex) {
		DocumentManager docManager = DocumentManager.getManager();
		Element queryRoot = null;
		try {
	    			String corDoc[] = DocumentUtils.splitCorpusAndDoc(queries[0].get(rowIndex).toString());
					// loads the document by description - if
					// unsuccessfully, then reports an error
					DOMInfo query = docManager.loadDocByDescription(
							corDoc[0], 
							corDoc[1]);
					
					if(query == null)
						throw new Exception("");
					
					// the root of the query
					queryRoot = query.root.getDocumentElement();
				}
				catch(Exception exp) {
					JOptionPane.showMessageDialog(this,
							"The system was not able to load a query:\n" +
							exp.getMessage(), 
							"Error Reading Query", JOptionPane.ERROR_MESSAGE);
					// All four lists lose the same index so they stay parallel.
					queries[0].remove(rowIndex);
					queries[1].remove(rowIndex);
					queries[2].remove(rowIndex);
					queries[3].remove(rowIndex);
					model.fireTableDataChanged();
					return;
				}
		queries[2].set(rowIndex, queryRoot);
}
	
	/**
	 * toolName must match one of the names below. Otherwise multiApply is still null when its
	 * fields are set.
	 */
	private void openQueryToolForEdit(String label, String toolName) {
		
		AbstractMultiApply multiApply = null;
		 
		
		if (toolName.equals("Statistics"))
			multiApply = new StatisticsManager();
		if  (toolName.equals("Extract")) 
			multiApply = new ExtractDialog();
		if  (toolName.equals("Grammar"))
			multiApply = new TFSAQueryDialog();
		if  (toolName.equals("Concordance")) 
			multiApply = new ConcordanceDialog();
		if  (toolName.equals("Sort")) 
			multiApply = new SortDialog();
		if  (toolName.equals("InsertAttribute")) 
			multiApply = new XPathInsertAttrManager();
		if  (toolName.equals("InsertChild")) 
			multiApply = new XPathInsertChildManager();
		if  (toolName.equals("InsertParent")) 
			multiApply = new XPathInsertParentManager();
		if  (toolName.equals("InsertSibling")) 
			multiApply = new XPathInsertSiblingManager();
		if  (toolName.equals("Remove")) 
			multiApply = new XPathRemoveManager();
		if  (toolName.equals("Rename")) 
			multiApply = new XPathRenameManager();
		if  (toolName.equals("XPathTransformation")) 
			multiApply = new XPathTransformationManager();
		if  (toolName.equals("TextReplace")) 
			multiApply = new ReplaceDialog();
		if  (toolName.equals("MultiQuery")) 
			multiApply = new MultiQueryManager();
		if  (toolName.equals("MultiQueryEx")) {
			multiApply = new MultiQueryManager();
			((MultiQueryManager)multiApply).setMultiQueryExKind();
		}
		// The opened tool is told which label it was opened from and which output files the whole
		// list produces.
		multiApply.queryFromMultiTool = label;
		multiApply.futureFiles = getAllOutPutFiles();
		multiApply.setVisible(true);
	}
	
	
	/**
	 * Builds the query document from the current rows. Controls become "control", conditions
	 * become "condition", and everything else becomes "query" with a "tool" attribute.
	 */
	public Document generateQuery() {
		Document document = Loader.getEmptyDocument();
		Element queryRoot = null;
		if (multiQueryExKind) 
			queryRoot = document.createElement("multiqueryex");
		else 
			queryRoot = document.createElement("multiquery");
		// check is created only by initSpecificPanel in the Ex kind, so this needs the panel to be
		// built first.
		if (multiQueryExKind) 
		   queryRoot.setAttribute("xmlView", check.isSelected() ? "y" : "n");
		queryRoot.setAttribute("nowarn", isShowingWarnings ? "y" : "n");
		queryRoot.setAttribute("noresultbreak", breakOnNoResult ? "y" : "n");
		queryRoot.setAttribute("usegc", useGC ? "y" : "n");
		
		document.appendChild(queryRoot);
		
		for(int i = 0; i < queries[0].size(); i++) {
			boolean isControl = 
				((Integer)queries[1].get(i)).intValue() == -1;
			boolean isCondition = 
				((Integer)queries[1].get(i)).intValue() == -2;
			
			String query = (isControl? "control" : (isCondition? "condition" :  "query"));
			
			Element currentQuery = document.createElement(query);
			queryRoot.appendChild(currentQuery);
			
			currentQuery.setAttribute("label", queries[3].get(i).toString());
			
			if(isControl) {
				Control ctrl = (Control)queries[2].get(i);
				currentQuery.setAttribute("type", ctrl.getDescrNorm());
				
				// only the xpath child/descendant controls have an xpath
				if(ctrl.type == 1 ||
				   ctrl.type == 2) {
					
					currentQuery.setAttribute("xpath", ctrl.xpath);
				}
				
				currentQuery.setAttribute("target", (ctrl.target == null ? "" : ctrl.target));

				// In the Ex kind controls are cast to ControlEx. Type 5 gets no document list.
				if ((multiQueryExKind)&&(ctrl.type!=5)) {
						Element docs = document.createElement("Documents");
						currentQuery.appendChild(docs);
						LinkedList vs = ((ControlEx)ctrl).getDocuments();
						for (int j=0; j<vs.size(); j++) {
							Element doc = document.createElement("document");
							doc.appendChild(document.createTextNode((String)vs.get(j)));
							docs.appendChild(doc);
						}
				}

			}
			else if(isCondition) {
				Condition condition = (Condition)queries[2].get(i);
				condition.toDOM(currentQuery);
			} else {
				Node text = document.createTextNode(queries[0].get(i).toString());
				currentQuery.appendChild(text);
				
				// setQuery skips query elements whose tool name maps to id -1, so the written name
				// must map back to a valid id.
				currentQuery.setAttribute(
						"tool", 
						SIProvider.getDefaultToolName(
								(Integer)queries[1].get(i)));
				
			}
		}
		// As a side effect, the Ex checkbox state is copied into viewMultiResultInXML.
		if (multiQueryExKind) viewMultiResultInXML = check.isSelected();
		return document;
	}
	
	public int getToolID() {
		return multiQueryExKind ? MDefs.DIALOG_MULTIQUERY_EX : MDefs.DIALOG_MULTIQUERY;
	}
	
	/**
	 * Replaces all rows with the entries of the given document. It returns a message listing
	 * excluded queries, or "" when none were excluded.
	 */
	public String setQuery(Document query) {
		Element queryRoot = query.getDocumentElement();
		
		LinkedList queryList = MainXPath.processXPath("/child::element()", queryRoot);
		
		resetQueries();
		
		// With no child elements this returns at once. The options and the modified flag are left
		// as they were, and the table is notified of the cleared lists.
		if(queryList.size() == 0) {
			model.fireTableDataChanged();
			return "";
		}
		Vector labels = null;
		Vector refs = null;
		labels = new Vector();
		refs = new Vector();
		invalidEntries = "";
		
		for(ListIterator iter = queryList.listIterator(); iter.hasNext(); ) {
			Element evInfo = (Element)iter.next();
			// refs and labels are reused for each element and hold one entry per addQueries call.
			// This keeps each label paired with its description.
			refs.clear();
			labels.clear();
			
			if(evInfo.getTagName().equals("query")) {
				
				// skips the entries with an invalid tool name
				if(SIProvider.getToolID(evInfo.getAttribute("tool")) == -1) 
					continue;
				
				Node child = evInfo.getFirstChild();
				
				// only a text child holds the query description
				if(child == null || child.getNodeType() != Node.TEXT_NODE)
					continue;
				
				refs.add(child.toString());
				labels.add(evInfo.getAttribute("label"));
				this.addQueries(refs, labels);
			}
			else if(evInfo.getTagName().equals("control")) {
				// checking the type
				short type;
				// Controls with an unknown type are skipped.
				if((type = ControlEx.decodeType(evInfo.getAttribute("type"))) == -1)
					continue;
				
				// checking the xpath
				String xpath = evInfo.getAttribute("xpath");
				
				if((type == 1 || 
					type == 2) &&
					xpath.trim().length() == 0)
					continue;
				
				Control control;
				if (multiQueryExKind) {
					// replaces the text nodes with their values
					LinkedList docs = MainXPath.processXPath("child::Documents/document/text()", evInfo);
					for (int i=0; i<docs.size(); i++) {
						// The text nodes are replaced in place by their string values, because
						// generateQuery later casts each document entry to String.
						docs.set(i, ((ClarkText)docs.get(i)).getNodeValue());
					}
					control = new ControlEx(type, xpath, evInfo.getAttribute("target"), docs);
				} else {
					control = new Control(type, xpath, evInfo.getAttribute("target"));
				}
				
					queries[0].add(control.getDescr());
					queries[1].add(new Integer(-1));
					queries[2].add(control);
					queries[3].add(evInfo.getAttribute("label"));
			}
			else if(evInfo.getTagName().equals("condition")) {
				// Conditions that CondUtils cannot build are dropped silently and are not added to
				// invalidEntries.
				try {
					Condition cond = CondUtils.createCondition(evInfo);
					queries[0].add(cond.getName());
					queries[1].add(new Integer(-2));
					queries[2].add(cond);
					queries[3].add(evInfo.getAttribute("label"));
				}
				catch(Exception exp) {
					// invalid conditions are skipped
				}
			}
		}
		if (multiQueryExKind) check.setSelected(queryRoot.getAttribute ("xmlView").equals("y"));
		// The attribute "nowarn" holds "y" when warnings are shown, as written by generateQuery.
		// Any value but "n", including a missing attribute, turns warnings on.
		isShowingWarnings = !queryRoot.getAttribute("nowarn").equals("n");
		breakOnNoResult = queryRoot.getAttribute("noresultbreak").equals("y");
		// A missing "usegc" attribute reads as false here, although the field defaults to true.
		useGC = queryRoot.getAttribute("usegc").equals("y");
		
		if(queries[0].size() > 0)
			model.fireTableRowsInserted(0, 
				queries[0].size() - 1);
		else
			model.fireTableStructureChanged();
		modified = false;
		// The last ", " left by addQueries is cut off before the list is shown.
		if(invalidEntries.length() > 0)
			return "<!> The following tool queries are missing and they are excluded:\n" +
						invalidEntries.substring(0, invalidEntries.length() - 2) + ";\n";
		return "";
	}
	
	public String getApproveButtonText() {
		return "Start";
	}
	
	public JPanel initSpecificPanel() {
		// The model reads the queries array directly, so every change to the four lists must be
		// followed by a fire call on it.
		model = new MultiQueryTModel(queries);
		if (multiQueryExKind) {
			// hide the XML view option in document application (Documents) tab
			// because now we have an option to set it in MultiQueryEx (Tool Queries) tab
			super.hideDocsPanelForMultiQuery();
		}
		
		JPanel queryPanel = new JPanel(new BorderLayout());
		queryPanel.setBorder(BorderFactory.createTitledBorder("Tool Queries"));
		
		table = new TokeTable(model);
		table.setPrimitive();
		table.getColumnModel().getColumn(2).setMaxWidth(100);
		table.getColumnModel().getColumn(2).setMinWidth(80);
		table.setFont(ClarkEditor.SYSINFO.getTableViewFont());
		table.getTableHeader().setReorderingAllowed(false);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(300, 100));
		queryPanel.add(scroll, BorderLayout.CENTER);
		
		// The Ex kind has six entries in the column: the extra Edit Query button and the checkbox.
		int gridLayoutRowsForButtons = (multiQueryExKind?6:4);
		JPanel buttonPanel = new JPanel(new GridLayout(gridLayoutRowsForButtons, 1, 2, 2));
		JButton button = new JButton("Add Query");
		button.addActionListener(this);
		buttonPanel.add(button);
		
		if(multiQueryExKind) {
			button = new JButton("Edit Query");
			button.addActionListener(this);
			buttonPanel.add(button);
		}
		
		button = new JButton("Remove");
		button.addActionListener(this);
		buttonPanel.add(button);
		
		
		button = new JButton("Insert Control");
		button.addActionListener(this);
		buttonPanel.add(button);
		
		button = new JButton("Edit Control");
		button.addActionListener(this);
		buttonPanel.add(button);
		
		if (!multiQueryExKind) {
			JPanel optionsPanel = new JPanel();
			button = new JButton("Insert Condition");
			button.addActionListener(this);
			optionsPanel.add(button);
			
			button = new JButton("Edit Condition");
			button.addActionListener(this);
			optionsPanel.add(button);
			
			button = new JButton("Options");
			button.addActionListener(this);
			optionsPanel.add(button);
			
			queryPanel.add(optionsPanel, BorderLayout.SOUTH);
		}
		else {
			check = new JCheckBox("View Result in Editor");
			buttonPanel.add (check);
		}
		
		JPanel panel = new JPanel();
		panel.add(buttonPanel);
		queryPanel.add(panel, BorderLayout.EAST);
		
		return queryPanel;
	}
	
	/**
	 * Shows the options dialog for the application 
	 */
	private void showOptionsDialog() {
		JPanel optionsPanel = new JPanel(new GridLayout(2, 1, 5, 5));
		optionsPanel.setBorder(BorderFactory.createTitledBorder("Current Document Applications"));
		
		JCheckBox ch = new JCheckBox("Prompt before application", isShowingWarnings);
		ch.addActionListener(this);
		optionsPanel.add(ch);
		
		ch = new JCheckBox("Break on no result", breakOnNoResult);
		ch.addActionListener(this);
		optionsPanel.add(ch);
		
		JPanel lastPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		ch = new JCheckBox("Use garbage collection before processing", useGC);
		ch.addActionListener(this);
		lastPanel.add(ch);
		
		JPanel closePanel = new JPanel();
		JButton closeButton = new JButton("Close");
		closeButton.setActionCommand("Options_close");
		closeButton.addActionListener(this);
		
		closePanel.add(closeButton);
		
		// The dialog is modal, so setVisible blocks until it closes. The checkboxes update the
		// flags at once through eventPerformed.
		dialog = new JDialog(this, "MultiQuery Options", true);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(optionsPanel, BorderLayout.NORTH);
		dialog.getContentPane().add(lastPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(closePanel, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setSize(350, dialog.getHeight());
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		// Cleared so "Options_close" only disposes an open dialog.
		dialog = null;
	}
	
	
	/**
	 * Returns a set with all output file names that are
	 * created by the queries in the multi query management
	 * tool.
	 * 
	 * @return HashSet a set with all output file names
	 */
	public HashSet getAllOutPutFiles() {
		DocumentManager dm = DocumentManager.getManager();
		HashSet outputFiles = new HashSet();
		
		Vector queryIDs = queries[1];

		for(int i = 0; i < queryIDs.size(); i++) {
			// does not look in the output files of the control
			boolean isControl = 
				((Integer)queries[1].get(i)).intValue() == -1;

			if (isControl || ((Integer)queries[1].get(i)).intValue() == -2) continue;
			
			Element tDOM = (Element)queries[2].get(i);
			
			// nested MultiQueryEx queries are searched recursively
			if (((Integer)queries[1].get(i)).intValue() == MDefs.DIALOG_MULTIQUERY_EX) {
				String name = "name";
				getAllOutPutFilesInInsertedMultiEx(name,i, outputFiles, true);				
			} else {
				
			
			// The corpus comes from the first folder text of the query and is combined with each
			// output name.
			String corpus = dm.getCorpusName(MainXPath.
							processXPath("//multiple/folder/text()", tDOM).getFirst().toString());
			LinkedList templists = MainXPath.processXPath("//multiple/outputFiles/document/text()", tDOM);
			for(int j = 0; j < templists.size(); j++) {
				outputFiles.add(DocumentUtils.unifyCorpusAndDoc(
						corpus, ((Text)templists.get(j)).getNodeValue()));
			}
		}
		}
		
		return outputFiles;
	}
	
	/**
	 * With fromEditor set, the root already loaded for row idx is searched. Otherwise ref is
	 * loaded by description, and a failed load ends quietly. Nested MultiQueryEx entries recurse,
	 * and all others go to getAllOutPutFilesSimple.
	 */
	private void getAllOutPutFilesInInsertedMultiEx(String ref, int idx, HashSet outputSet, boolean fromEditor) {
		DocumentManager dm = DocumentManager.getManager();
		
		LinkedList templist = new LinkedList();
		if (fromEditor) {
			templist = MainXPath.processXPath("//query", (Element)queries[2].get(idx));
		}
		else {
			DOMInfo docInfo;
			try {			
				String corDoc[] = DocumentUtils.splitCorpusAndDoc(ref);
				docInfo = dm.loadDocByDescription(corDoc[0], corDoc[1]);
				if(docInfo == null)
					return;			
				templist = MainXPath.processXPath("//query", docInfo.root);
			} catch (Exception e) {
				return;
			}
		}

			for (int j = 0; j < templist.size(); j++) {
				Element QueryElement = (Element) templist.get(j);
				if (QueryElement.getAttribute("tool").equals("MultiQueryEx")) {
					String childName = QueryElement.getFirstChild().getNodeValue();
					getAllOutPutFilesInInsertedMultiEx(childName, idx,
							outputSet, false);
				} else {
					String name = QueryElement.getFirstChild().getNodeValue();
					getAllOutPutFilesSimple(name, outputSet);
				}
			}
	}
	
	/**
	 * Output names are added as stored, without being combined with a corpus. A failed load adds
	 * nothing.
	 */
	private void getAllOutPutFilesSimple(String queryName, HashSet outputSet) {
		DocumentManager dm = DocumentManager.getManager();
		
		LinkedList templist;

			DOMInfo docInfo;
			
			try {			
				String corDoc[] = DocumentUtils.splitCorpusAndDoc(queryName);
				docInfo = dm.loadDocByDescription(corDoc[0], corDoc[1]);
				if(docInfo == null)
					return;			

				templist = MainXPath.processXPath("//multiple/outputFiles/document/text()", docInfo.root);
				for(int j = 0; j < templist.size(); j++) 
					outputSet.add(((Text)templist.get(j)).getNodeValue());
			
		} 
			catch (Exception e) {
				return;
			} 
	}
}
