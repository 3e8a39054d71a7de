package clark.tfsa;

import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.QueryManagerDialog;
import clark.loader.Loader;
import clark.memory.DOMInfo;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.MDefs;
import clark.multiApply.multitool.MultiQueryTModel;
import clark.tokenizer.TokeTable;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Multi-apply tool, ID 6, that holds a list of grammar queries and builds a query document from
 * them.
 */
public class GrammarGroupDialog
	extends AbstractMultiApply
{

	/**
	* Attribute containing the data of the queries
	* are saved in Vector 0- unified query names 1-IDs 2-document elements
	*/
	private Vector[] queries;

	/**
	* Queries Model
	*/
	private MultiQueryTModel model;

	/**
	* Queries Table
	*/
	private TokeTable table;

	/**
	* dialog
	*/
	private javax.swing.JDialog dialog;

	/**
	* Attribute telling if model has been modified
	*/
	private boolean modified = false;

	/**
	 * Attribute containing the names of not found grammars
	 */
	private String invalidEntries = "";


	/**
	* Constructor setting name and resetting the querys
	*/
	public GrammarGroupDialog() {
		super("Grammar Group Manager");
		resetQueries();
	}

	/**
	 * Adds queries to the list
	 * @param additions Vector containing strings of entries which have to be added in unified format
	 */
	private void addQueries(Vector additions) {
		// Adds each unified corpus and document entry as a new row. An entry already listed reuses
		// its loaded element, so repeats become extra rows that share that element.
		DocumentManager theManager = DocumentManager.getManager();
		DOMInfo tempInfo;
		Element additionEl = null;
		int index;
		String name;
		String description;
		String entry;
		for (int i=0;i<additions.size();i++) {
			entry = (String)additions.get(i);
			tempInfo = null;
			String[] splitted = DocumentUtils.splitCorpusAndDoc(entry);
			name = splitted[0];
			description = splitted[1];
			//check if query is not already present
			//if it is already there, take it straight from array
			index = queries[0].indexOf(entry);
			if (index != -1) {
				additionEl = (Element)queries[2].get(index);
			} else {
				//otherwise get file name, load DOM in memory, extract the document element for body
				//report if there was problem
				try {
					// The returned file name is not used. The call only serves to detect entries
					// that cannot be found, and these are collected in invalidEntries.
					theManager.getDocFileName(name, description);
				} catch (Exception e) {
					invalidEntries += entry+", ";
					continue;
				}
				try {
					tempInfo = theManager.loadDocByDescription(name, description);
					if (tempInfo != null) {
						additionEl = tempInfo.root.getDocumentElement();
					} else {
						// A load that returns null is skipped without any report.
						continue;
					}
				} catch (Exception e) {
					JOptionPane.showMessageDialog(
						this,
						"The system was not able to load a query:\n"+e.getMessage(),
						"Error Reading Query",
						JOptionPane.ERROR_MESSAGE);
					continue;
				}
			}
			queries[0].add(entry);
			// Every row gets the same ID value of 5.
			queries[1].add(new Integer(MDefs.DIALOG_GRAMMAR));
			queries[2].add(additionEl);
		}
	}

	/**
	* Resets the querys
	*/
	private void resetQueries() {
		// Clears the existing vectors instead of replacing them, so the array handed to
		// MultiQueryTModel stays the one being edited.
		if (queries == null) {
			queries = new Vector[3];
			queries[0] = new Vector();
			queries[1] = new Vector();
			queries[2] = new Vector();
		} else {
			queries[0].clear();
			queries[1].clear();
			queries[2].clear();
		}
	}

	/**
	* Reset the dialog content
	*/
	public void resetDialog() {
		// The old size is read before the reset so the model can be told which rows were deleted.
		// initSpecificPanel must already have created the model.
		int oldSize = queries[0].size();
		resetQueries();
		if (oldSize > 0) {
			model.fireTableRowsDeleted(0,(oldSize-1));
		}
		modified = false;
	}

	/**
	* Is the modelcontent modified
	*/
	public boolean isContentModified() {
		return modified;
	}

	/**
	* Method setting if modified is set
	*/
	public void setContentModified(boolean modified) {
		this.modified = modified;
	}

	/**
	* Handles the add and remove query buttons
	* @param event <code>ActionEvent</code>
	*/
	public void eventPerformed(ActionEvent event) {
		if (event.getActionCommand().equals("Add Grammar Query")) {
			QueryManagerDialog qmd = new QueryManagerDialog(DocumentUtils.SELECT_DIALOG,MDefs.DIALOG_GRAMMAR);
			qmd.setSelectionMode(2);
			qmd.setVisible(true);

			String[] names = qmd.getChosenCorpuses();
			String[] descriptions = qmd.getChosenDocs();
			if ((descriptions==null)||(descriptions.length==0)) {
				return;
			} else {
				Vector newadds = new Vector();
				int start = model.getRowCount();
				// names and descriptions are read pairwise, so both arrays must be the same
				// length.
				for (int i=0;i<descriptions.length;i++) {
					newadds.add(
						DocumentUtils.unifyCorpusAndDoc(
							names[i],
							descriptions[i]));
				}
				addQueries(newadds);
				model.fireTableRowsInserted(start,(model.getRowCount()-1));
				modified = true;
			}
		} else if (event.getActionCommand().equals("Remove Grammar Query")) {
			int[] selectedIDs = table.getSelectedRows();
			if ((selectedIDs==null)||(selectedIDs.length==0)) {
				return;
			} else {
				// Rows are removed from the highest index down, for the same index-shift reason,
				// and each removal is reported to the model.
				for (int i=(selectedIDs.length-1);i>-1;i--) {
					int removableIndex = selectedIDs[i];
					queries[0].remove(removableIndex);
					queries[1].remove(removableIndex);
					queries[2].remove(removableIndex);
					model.fireTableRowsDeleted(removableIndex,removableIndex);
				}
				modified = true;
			}
		}
	}

	/**
	* Builds the query document listing the chosen grammar queries
	*/
	public Document generateQuery() {
		// Produces one query element per row, in row order, each holding the unified entry text.
		Document theDoc = clark.loader.Loader.getEmptyDocument();
		Element base = theDoc.createElement("grammargroupquery");
		theDoc.appendChild(base);
		Element entryEl;
		for (int i=0;i<queries[0].size();i++) {
			entryEl = theDoc.createElement("query");
			entryEl.appendChild(theDoc.createTextNode(queries[0].get(i).toString()));
			base.appendChild(entryEl);
		}
		return theDoc;
	}

	/**
	* Returns the tool ID
	*/
	public int getToolID()
	{
		return MDefs.DIALOG_GRAMMAR_GROUP;
	}

	/**
	 * Method for setting the dialog content according to the given query
	 * @param doc Document holding the query
	 * @return String, which should be sent back as feedback in case of performing from console
	 */
	public String setQuery(Document doc) {
		LinkedList listing = clark.xpath.MainXPath.processXPath("/query/text()",doc.getDocumentElement());
		// The list is cleared before the empty check, so a query with no entries leaves the list
		// empty.
		resetQueries();
		if (listing.size()==0) {
			return "";
		}
		Vector newadds = new Vector();
		// Reset here so the missing-grammar report covers only this call.
		invalidEntries = "";
		Node text;
		for (ListIterator it = listing.listIterator();it.hasNext();) {
			text = (Node)it.next();
			newadds.clear();
			newadds.add(text.toString());
			addQueries(newadds);
		}
		if (queries[0].size()>0) {
			model.fireTableRowsInserted(0,queries[0].size()-1);
		} else {
			model.fireTableStructureChanged();
		}
		// The freshly loaded content matches the query, so it does not count as modified.
		modified = false;
		if (invalidEntries.length()>0) {
			// Drops the trailing ", ", so "a, b, " is reported as "a, b".
			return "<!> The following Grammars are missing, and they are excluded:\n"+
				invalidEntries.substring(0,(invalidEntries.length()-2))+";\n";
		}
		return "";
	}

	/**
	 * Returns the approve button text
	 * @return String
	 */
	public String getApproveButtonText()
	{
		return "Apply";
	}

	/**
	* Method for creating the multi apply dialog
	*/
	public JPanel initSpecificPanel()
	{
		//panel handling the assigned querys
		JPanel dataPanel = new JPanel(new BorderLayout());
		dataPanel.setBorder(BorderFactory.createTitledBorder("Grammar Queries"));
		// The model is built over the shared queries array, which is why resetQueries clears the
		// vectors in place.
		model = new MultiQueryTModel(queries);
		model.hideMid();
		table = new TokeTable(model);
		table.setPrimitive();
		table.getColumnModel().getColumn(1).setMaxWidth(100);
		table.setFont(ClarkEditor.SYSINFO.getTableViewFont());
		table.getTableHeader().setReorderingAllowed(false);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane pane = new JScrollPane(table);
		pane.setPreferredSize(new Dimension(300,100));
		dataPanel.add(pane,BorderLayout.CENTER);

		JPanel balPanel = new JPanel(new GridLayout(3,1,2,2));
		JButton addElement = new JButton("Add Grammar Query");
		addElement.addActionListener(this);
		balPanel.add(addElement);
		JButton removeElement = new JButton("Remove Grammar Query");
		removeElement.addActionListener(this);
		balPanel.add(removeElement);
		JPanel helpPanel = new JPanel();
		helpPanel.add(balPanel);
		dataPanel.add(helpPanel,BorderLayout.EAST);

		return dataPanel;
	}


}
