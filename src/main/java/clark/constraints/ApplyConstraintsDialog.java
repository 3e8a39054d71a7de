/*
 * Keeps an ordered list of constraints and constraint groups to apply, shown in a JList whose
 * LModel is built from the entries Vector and notified after every change to it. Buttons add
 * single constraints picked in a ValueConstraintsManagerDialog, add groups picked in a
 * ChooseFolder tree, or remove the selected rows, and dragging a row swaps entries. generateQuery
 * writes the list out as a Value_constraint_query document, and setQuery reads such a document
 * back by resolving each name. Edits set the modified flag, while resetDialog and setQuery clear
 * it.
 */
package clark.constraints;

import clark.editor.ClarkEditor;
import clark.internalFiles.ChooseFolder;
import clark.internalFiles.ConstraintDocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.loader.Loader;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.MDefs;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.TreePath;

public class ApplyConstraintsDialog extends AbstractMultiApply
	implements MouseMotionListener, MouseListener {
	
    /**
     * Holds ValueConstraint and ConstraintGroup objects; generateQuery treats anything that is not
     * a ValueConstraint as a ConstraintGroup.
     */
    private Vector entries;
    private JList list;
    private LModel listModel;
    private JDialog dialog;
    private JOptionPane pane;
    /**
     * Row index where the current mouse press began, or -1 when no drag is in progress;
     * mousePressed sets it, mouseReleased resets it and mouseDragged moves it along.
     */
    private int listSel = -1;
    private boolean modified = false;

    ValueConstraintsManagerDialog constFileManager;
	ConstraintDocumentManager constDocManager;
    
    public boolean isContentModified() { return modified; }
    public void setContentModified(boolean val) { modified = val; }
    
    public void resetDialog() {
    	// Walks from the end so that the index passed to fireEntryRemoved is still the removed
    	// entry's position.
    	for (int i = entries.size() - 1; i >= 0; i--) {
    		entries.remove(i);
    		listModel.fireEntryRemoved(i);
    	}
    	listSel = -1;
    	modified = false;
    }
    
    public ApplyConstraintsDialog() {
    	super("Apply Constraints");
    	entries = new Vector();
    	constFileManager = new ValueConstraintsManagerDialog(true);
    	constDocManager = ConstraintDocumentManager.getManager();
    }
    
    private Vector selectedEntries;
	public void setEntries(Vector Entries) {
		entries = Entries;
	}
    public JPanel initSpecificPanel() {
		JPanel tmpPanel, subPanel;
		JButton button;

		tmpPanel = new JPanel(new BorderLayout());
		tmpPanel.setBorder(BorderFactory.createTitledBorder("Constraints List"));
	
		listModel = new LModel(entries);
		list = new JList(listModel);
		list.addMouseMotionListener(this);
		list.addMouseListener(this);
		JScrollPane listScrollPane = new JScrollPane(list);
		listScrollPane.setPreferredSize(new Dimension(300,50));
		tmpPanel.add(listScrollPane, BorderLayout.CENTER);

		// The button labels also serve as the action commands that eventPerformed compares
		// against.
		subPanel = new JPanel(new GridLayout(3, 1, 2, 2));
		button = new JButton("Add Constraint");
		button.addActionListener(this);
		subPanel.add(button);
		button = new JButton("Add Group");
		button.addActionListener(this);
		subPanel.add(button);
		button = new JButton("Remove");
		button.addActionListener(this);
		subPanel.add(button);
		tmpPanel.add (subPanel, BorderLayout.EAST);
		
	
		return tmpPanel;

	}
    public int getToolID() {
    	return MDefs.DIALOG_CONSTRAINTS;
    }
    public String getApproveButtonText() {
    	return "Apply";
    }
	/**
	 * A constraint becomes an entry of type single whose text joins its corpus and name, and a
	 * group becomes type group with the group name; setQuery splits and resolves these again.
	 */
	public Document generateQuery() {
		Vector chosenEntries = entries;
		Document doc = Loader.getEmptyDocument();

		Element root = doc.createElement("Value_constraint_query");
		doc.appendChild(root);

		String type = "";
		String value = "";
		Element entry;
	
		for (int i = 0; i < chosenEntries.size(); i++) {
			entry = doc.createElement("entry");
			if (chosenEntries.get(i) instanceof ValueConstraint) {
				type = "single";
				ValueConstraint constraint = (ValueConstraint)chosenEntries.get(i);
				value = DocumentUtils.unifyCorpusAndDoc(constraint.getCorpusName(), constraint.getName());
			} else {
				type = "group";
				value = ((ConstraintGroup)chosenEntries.get(i)).name;
			}
			entry.setAttribute("type", type);
			entry.appendChild(doc.createTextNode(value));
			root.appendChild(entry);
		}
	
		return doc;
	}
    public String setQuery(Document doc) {
		// Only entry children of the root element are read, and the text of each one's first child
		// is used as the entry name.
		LinkedList queryEntries = MainXPath.processXPath("/entry", doc.getDocumentElement());
		Vector selectedEntries = new Vector();
		String parsed1 = "";
		ListIterator it = queryEntries.listIterator();
		Node target;
		while (it.hasNext()) {
			target = (Node) it.next();
			if (target.getNodeType() == Node.ELEMENT_NODE && target.getFirstChild() != null) {
				String entryName = target.getFirstChild().toString();
				Object obj = null;
				// Any type other than group is handled as a single constraint and split back into
				// corpus and constraint name.
				if (((Element)target).getAttribute("type").equals("group")) {
					try  { obj  = constFileManager.getConstGroupForApply(entryName, false);} catch(Exception e) { e.printStackTrace(); }
				} else {
					String[] tmp = DocumentUtils.splitCorpusAndConst(entryName);
					String corpus = tmp[0];
					String doc1 = tmp[1]; 
					obj = constFileManager.getConstForApply(corpus, doc1);
					if (obj != null) ((ValueConstraint) obj).setCorpusName(corpus);
				}
									
				if (obj == null) {
					// Names that do not resolve are collected with ", " separators; the message at
					// the end cuts the last two characters, so missing a and b are reported as "a,
					// b".
					parsed1 += entryName + ", ";
				} else {
					selectedEntries.add(obj);
				}
			}
		}

		// Clearing and refilling keeps the same Vector object instead of replacing it.
		entries.clear();
		entries.addAll(selectedEntries);
		
		// When nothing resolved, the model is given the now-empty list again and reattached to the
		// JList.
		if (selectedEntries.size() > 0) {
			listModel.fireDataChanged(0,selectedEntries.size()-1);
		} else {
			listModel.setData(entries);
			list.setModel(listModel);
		}

		// A freshly loaded query counts as unmodified.
		modified = false;

		if (parsed1.length() > 0) {
			return "<!> The following Constraint/Group entries are missing :\n" + parsed1.substring(0,parsed1.length()-2) + ";\nSo they are excluded from the query.\n";
		} else return "";
	}
    public void eventPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Remove")) {
			if (entries.size() == 0) return;
			int[] indices = list.getSelectedIndices();
			if (indices == null) return;
			// Descending order keeps the lower indices valid; with rows 1 and 3 selected, row 3 is
			// removed before row 1.
			for (int i = indices.length - 1; i >= 0; i--) {
				entries.remove(indices[i]);
				listModel.fireEntryRemoved(indices[i]);
			}
			modified = true;
			return;
		}

		if (e.getActionCommand().equals("Add Constraint")) {
			ValueConstraintsManagerDialog dialog = new ValueConstraintsManagerDialog(DocumentUtils.SELECT_DIALOG);
			dialog.setVisible(true);
			String[] docs = dialog.getChosenDocs();
			String[] corps = dialog.getChosenCorpuses();

			ValueConstraint tmpVal = null;
			// A null result means no constraint was chosen; the corpus array is read at the same
			// positions as the document array.
			if (docs == null) 
				return;

			for (int i = 0; i < docs.length; i++) {
				String corpus = corps[i];
				tmpVal = constFileManager.getConstForApply(corpus, docs[i]);
				// Constraints that cannot be loaded are skipped without a message.
				if (tmpVal == null) continue;
				tmpVal.setCorpusName(corpus);				
				
				entries.add(tmpVal);
				listModel.fireEntryAdded(entries.size()-1);
			}
			modified = true;
			return;
		}

		if (e.getActionCommand().equals("Add Group")) {		

			Element corpuses = constDocManager.getRootCorpusesNode();
			TreePath selectedPath = DocumentUtils.stringToTreePath(ClarkEditor.SYSINFO.getCurrentToolGroup(MDefs.DIALOG_VALUE_CONSTRAINTS_MANAGER), constDocManager.getIndex());

			ChooseFolder chooser = new ChooseFolder(this, corpuses, selectedPath, MDefs.DIALOG_VALUE_CONSTRAINTS_MANAGER);
			chooser.setVisible(true);
			
			// The index is refreshed before the path check, so changes made in the chooser take
			// effect even if no group is chosen.
			if (chooser.getNeedsUpdate()) ConstraintDocumentManager.getManager().updateIndex();
			
			if (chooser.path == null) return;

			ConstraintGroup group = null;
			try  { group = constFileManager.getConstGroupForApply(chooser.path, false);} catch(Exception exception) { exception.printStackTrace(); }
			if (group == null) return;

			entries.add(group);			
			listModel.fireEntryAdded(entries.size()-1);
			modified = true;
			return;
		}
	}

    public void mouseDragged(MouseEvent e) {
		if (listSel == -1) return;
		//Get location of mouse
		int index = list.locationToIndex(e.getPoint());

		if (index != -1 && index != listSel) {
	    	// Swaps the two rows: set returns the old element at listSel, which is then stored at
	    	// index. Dragging from row 0 to row 2 moves entry 2 to row 0 and entry 0 to row 2, and
	    	// listSel becomes 2 so the same entry keeps following the mouse.
	    	Object o = entries.set(listSel, entries.get(index));
	    	entries.setElementAt(o, index);
	    	listModel.fireDataChanged(index);
	    	listModel.fireDataChanged(listSel);
	    	listSel = index;
	    	modified = true;
		}
    }
    public void mousePressed(MouseEvent e) {
		listSel = list.locationToIndex(e.getPoint());
    }
    public void mouseReleased (MouseEvent e) {
		listSel = -1;
    }
    public void mouseClicked (MouseEvent e) {
		// A double-click selects the row under the pointer and, only when both pane and dialog are
		// set, gives the pane the value Add and disposes the dialog.
		if (e.getClickCount() > 1) {
	    	JList tmpList = (JList)e.getSource();
	    	int index = tmpList.locationToIndex(e.getPoint());
	    	if (index == -1) return;
			tmpList.setSelectedIndex(index);
			if (pane == null || dialog == null) return;
			pane.setValue("Add");
			dialog.dispose();
		}
    }
    public void mouseEntered(MouseEvent e) { }
    public void mouseExited(MouseEvent e) { }
    public void mouseMoved(MouseEvent e) { }

}
