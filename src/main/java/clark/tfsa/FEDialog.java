/*
 * Runs a modal dialog in one of three modes, chosen by the constructor: editing key table rows,
 * editing element values, or editing a list of positive or negative string values. setVisible
 * builds the widgets for the mode held in isGen and then blocks at dialog.setVisible(true) until
 * the dialog is disposed. actionPerformed first writes any cell edit still in progress into the
 * table model, then handles the mode toggle, list edits, Cancel and OK. After the dialog closes,
 * setVisible commits or undoes the table models according to ok, and callers read the OK result
 * through returnResult.
 */
package clark.tfsa;

import clark.common.ClarkDialog;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.sort.KeyTable;
import clark.sort.KeyTableManager;
import clark.sort.keys.ClarkKey;
import clark.tokenizer.TokeTable;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

//Dialog to edit key tables, element values and positive/negative variable values
//
public class FEDialog implements ActionListener {

	private JComboBox selector;
	private JDialog dialog;
	private TFSAEFTableModel elementModel;
	private KeyTableManager keyModel;
	private JTable table;
	private JList neg_pos_List;
	private LinkedList neg_pos_Data; //contains string data(values for pos or neg sets)
	/**
	 * Set once by the constructor, it picks both the layout built in setVisible and the branch
	 * taken by OK in actionPerformed.
	 */
	private byte isGen; //0- key, 1- FEs, 2- positive values, 3- negative values

	/**
	 * Becomes true only when OK passes validation; setVisible reads it after the modal dialog
	 * returns.
	 */
	private boolean ok;
	private boolean useGrSet = true; //true -> uses Grammar Set in Key Generator,
									 //false -> uses User enterable keys

	private javax.swing.JRadioButton[] sortButtons = new javax.swing.JRadioButton[2];
	/**
	 * Stays null until OK. Key mode stores {Boolean useGrSet, LinkedList of non-blank keys}, value
	 * modes store {neg_pos_Data}, and element mode leaves it untouched.
	 */
	private Object[] retOb = null;
	private LinkedList missingEVTokenizers;

    public FEDialog(KeyTableManager model, boolean useGrammarSet) {
        	dialog = new JDialog(ClarkEditor.clarkFrame, "Keys", true);
			ok = false;
			isGen = 0;
			useGrSet = useGrammarSet;
			keyModel = model;
			missingEVTokenizers = new LinkedList();
	}


	public FEDialog(TFSAEFTableModel model) {
		dialog = new JDialog(ClarkEditor.clarkFrame, "Element Values", true);
		ok = false;
		isGen = 1;
		elementModel = model;
		missingEVTokenizers = new LinkedList();
	}


	/**
	 * Copies the caller's values into neg_pos_Data, so add, edit and remove act on the copy, which
	 * OK hands back as the result.
	 */
	public FEDialog(LinkedList list,byte fromGen) {
		// fromGen = 2 - positive values
		// fromGen = 3 - negative values
		dialog    = new JDialog(ClarkEditor.clarkFrame, "Variable Values", true);
		// Value modes use this fixed position; the key and element modes centre the dialog in
		// setVisible instead.
		dialog.setLocation(420,250);

		neg_pos_Data = new LinkedList();
		neg_pos_List = new JList();

		for(int i=0; i<list.size(); i++){
			neg_pos_Data.add(list.get(i));
		}

		neg_pos_List.setListData(new Vector<Object>(neg_pos_Data));
		isGen = fromGen;
		missingEVTokenizers = new LinkedList();

	}



	/**
	 * Because the dialog is modal, the call at the end of the widget setup blocks until
	 * actionPerformed disposes the dialog on OK or Cancel. The model commit or undo after it
	 * therefore sees the final value of ok.
	 */
	public void setVisible() {
		JPanel panel;
		JComboBox temp;
		switch (isGen) {
			case 0 :
				temp = null;
				panel = new JPanel();
				ButtonGroup group = new ButtonGroup();
				panel.add(new JLabel("Settings:   "));
				sortButtons[0] = new JRadioButton("Tool", useGrSet);
				sortButtons[0].setActionCommand("GRAMMAR");
				sortButtons[0].addActionListener((ActionListener) this);
				panel.add(sortButtons[0]);

				sortButtons[1] = new JRadioButton("User", !useGrSet);
				sortButtons[1].setActionCommand("FREE");
				if (sortButtons[1].isSelected()) {
					sortButtons[1].grabFocus();
				}
				sortButtons[1].addActionListener((ActionListener) this);

				panel.add(sortButtons[1]);
				group.add(sortButtons[0]);
				group.add(sortButtons[1]);

				dialog.getContentPane().add("North", panel);

				selector = new JComboBox();
				// The combo is disabled while it is filled. Its entries are "[NoTokenizer]", then
				// the registered tokenizer names, then any missing ones appended at the end.
				selector.setEnabled(false);
				selector.addItem("[NoTokenizer]");
				Enumeration<String> tokenizersNames = ClarkEditor.MEMORY.getTokenizersNames();
				while(tokenizersNames.hasMoreElements()) {
					selector.addItem(tokenizersNames.nextElement());
				}

				//Update selector tokenizers (add missing ones if needed)
				if(missingEVTokenizers.size() != 0) {
					addMissingEVTokenizersToComboBox();
				}
				selector.setEnabled(true);
				table = new KeyTable(keyModel);
				ClarkTextField textF=ClarkTextField.createTableField();
				textF.enableXPathAware(true);

				// Column 0 gets an XPath-aware text field that starts editing on a single click,
				// in both key modes.
				table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(textF));

				((DefaultCellEditor) table.getColumnModel().getColumn(0).getCellEditor()).setClickCountToStart(1);

				// Tool mode widens only the key column. User mode also sizes columns 1 and 2 and
				// gives column 2 the tokenizer combo as its editor, matching the FREE branch of
				// actionPerformed.
				if(useGrSet) {
					table.getColumnModel().getColumn(0).setMinWidth(505);
				}
				else {
					table.getColumnModel().getColumn(0).setMinWidth(300);
					table.getColumnModel().getColumn(1).setMinWidth(55);
					table.getColumnModel().getColumn(2).setMinWidth(150);
					table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(selector));
				}

				JScrollPane pane;
				pane = new JScrollPane(table);
				pane.setPreferredSize(new Dimension(550, 200));

				// The dialog is offset from the screen centre. For example, a 1920x1080 screen
				// places it at (760, 420).
				dialog.setLocation(new Point(Toolkit.getDefaultToolkit().getScreenSize().width/2 - 200, Toolkit.getDefaultToolkit().getScreenSize().height/2-120));

				table.setRowHeight(22);
				table.setFont(ClarkEditor.SYSINFO.getTableViewFont());

				table.setRowSelectionAllowed(false);
				table.getTableHeader().setReorderingAllowed(false);

				table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

				table.setIntercellSpacing(new Dimension(4, 2));

				dialog.getContentPane().add("Center", pane);
				break;

			case 1 :
				temp = null;
				table = new TokeTable(elementModel);

				pane = new JScrollPane(table);
				pane.setPreferredSize(new Dimension(600, 200));

				dialog.setLocation(new Point(Toolkit.getDefaultToolkit().getScreenSize().width/2 - 300, Toolkit.getDefaultToolkit().getScreenSize().height/2-180));

				// Every column whose class is JTextField is edited with a plain table text field.
				table.setDefaultEditor(JTextField.class, new DefaultCellEditor(ClarkTextField.createTableField()));
				table.getColumnModel().getColumn(0).setPreferredWidth(150);
				table.getColumnModel().getColumn(1).setPreferredWidth(440);
				table.setRowHeight(22);
				table.setFont(ClarkEditor.SYSINFO.getTableViewFont());

				table.setRowSelectionAllowed(false);
				table.getTableHeader().setReorderingAllowed(false);

				table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

				table.setIntercellSpacing(new Dimension(4, 2));

				dialog.getContentPane().add("Center", pane);
				break;

			case 2 :
			case 3 :
						// Value list with add, edit and remove buttons
						JPanel jp_NegValues;
						JPanel negValues;
						JPanel jp_negRemEd;
						JButton jb_Remove;
						JButton jb_Edit;


						pane = null;
						jp_NegValues = new JPanel(new GridLayout(1,2));

						negValues = new JPanel(new BorderLayout());
						negValues.setBorder(BorderFactory.createTitledBorder(isGen == 2? "Postive Values" : "Negative Values"));
						jp_NegValues.add(negValues);

						JButton addValue = new JButton("Add Value");
						addValue.setActionCommand("add");
						addValue.addActionListener((ActionListener)this);
						negValues.add(addValue,"North");

						jp_negRemEd = new JPanel(new GridLayout(2,1));

						jb_Edit = new JButton("Edit Value");
						jb_Edit.setActionCommand("Edit_Value");
						jb_Edit.addActionListener((ActionListener)this);
						jp_negRemEd.add(jb_Edit);

						jb_Remove = new JButton("Remove Value(s)");
						jb_Remove.setActionCommand("remove");
						jb_Remove.addActionListener((ActionListener)this);
						jp_negRemEd.add(jb_Remove);

						negValues.add(jp_negRemEd,"South");

						pane = new JScrollPane(neg_pos_List);
						pane.setPreferredSize(new Dimension(100, 200));
						negValues.add(pane,"Center");

						dialog.getContentPane().add("Center", jp_NegValues);

						break;
		}

		JPanel buttons = new JPanel();
		JButton done = new JButton("OK");
		done.addActionListener(this);
		buttons.add(done);
		JButton exit = new JButton("Cancel");
		exit.addActionListener(this);
		buttons.add(exit);
		dialog.getContentPane().add("South", buttons);
		dialog.pack();
		dialog.setVisible(true);

		// ok selects clear() to keep the edits or undo() to roll them back. The value modes have
		// no model here and return their data only through returnResult.
		switch (isGen) {
			case 0 :
				if (ok)
					keyModel.clear();
				else
					keyModel.undo();
				break;

			case 1 :
				if (ok)
					elementModel.clear();
				else
					elementModel.undo();
				break;
		}
	}

	public void actionPerformed(ActionEvent event) {
		if (table != null) {
			// The cell still being edited is pushed into the model before any command is handled,
			// so OK validates and returns text that was typed but not yet committed.
			// cancelCellEditing then closes the editor without writing a second time.
			int row = table.getEditingRow();
			int column = table.getEditingColumn();
			if (row != -1 && column != -1 && table.getCellEditor(row, column) != null) {
				Object temp = table.getCellEditor(row, column).getCellEditorValue();
				table.getModel().setValueAt(temp, row, column);
				table.getCellEditor(row, column).cancelCellEditing();
			}
		}

		// Cancel leaves ok false and retOb unset, so setVisible undoes the model edits.
		if (event.getActionCommand().equals("Cancel")) {
			dialog.dispose();
			ok = false;
			return;
		}

		// Switches the model to user-key mode and reinstalls the column widths and editors,
		// mirroring the user branch of setVisible.
		if (event.getActionCommand().equals("FREE")) {
			useGrSet = false;
			keyModel.setMode(true);
			table.getColumnModel().getColumn(0).setMinWidth(300);
			table.getColumnModel().getColumn(1).setMinWidth(55);
			table.getColumnModel().getColumn(2).setMinWidth(150);
			ClarkTextField textF = ClarkTextField.createTableField();
			textF.enableXPathAware(true);
			table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(textF));
			((DefaultCellEditor) table.getColumnModel().getColumn(0).getCellEditor()).setClickCountToStart(1);
			table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(selector));

			return;
		}

		// Column 0 widens back, but the minimum widths set earlier for columns 1 and 2 stay in
		// place.
		if (event.getActionCommand().equals("GRAMMAR")) {
			useGrSet = true;
			keyModel.setMode(false);
			table.getColumnModel().getColumn(0).setMinWidth(505);
			ClarkTextField textF = ClarkTextField.createTableField();
			textF.enableXPathAware(true);
			table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(textF));
			((DefaultCellEditor) table.getColumnModel().getColumn(0).getCellEditor()).setClickCountToStart(1);
			return;
		}




		//pos, neg values
		if (event.getActionCommand().equals("Edit_Value")) {
			if (neg_pos_List.getSelectedIndex() == -1)
				return;

			String valueToEdit = (String) neg_pos_List.getSelectedValue();
			// The value being edited is taken out of a clone, so keeping the same value is not
			// reported as a duplicate, while any other existing value is.
			LinkedList temp = (LinkedList)neg_pos_Data.clone();
			temp.remove(valueToEdit);
			String newValue = new ClarkDialog(ClarkEditor.clarkFrame, "").showDialog("Edit Value : ", valueToEdit);
			if(newValue == null ) return;

			// Asks again, starting from the old value, until the answer is unique; a null answer
			// means the prompt was cancelled and nothing changes.
			while(temp.indexOf(newValue) != -1){
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "This value is already defined.", "Used", JOptionPane.ERROR_MESSAGE);
				newValue = new ClarkDialog(ClarkEditor.clarkFrame, "").showDialog("Edit Value : ", valueToEdit);
				if(newValue == null ) return;
			}

			// A blank edit removes the entry by calling the "remove" branch, which still sees the
			// same list selection.
			if(newValue.trim().equals("")){
				actionPerformed(new ActionEvent(this, 10, "remove"));
				return;
			}

			neg_pos_Data.set(neg_pos_List.getSelectedIndex(), newValue);
			neg_pos_List.setListData(new Vector<Object>(neg_pos_Data));
			return;
		}else if(event.getActionCommand().equals("remove")) {

			if(neg_pos_List.getSelectedIndex() == -1) return;

			int[] selInds = neg_pos_List.getSelectedIndices();
			int j = 0;
			// Removes entries from the highest index downward so each removal does not shift
			// indices still waiting. For example, a selection of {1,3} removes 3 and then 1;
			// getSelectedIndices returns indices in ascending order.
			for(int i=selInds.length-1; i>-1; i--){
				neg_pos_Data.remove(selInds[i]);
			}

			neg_pos_List.setListData(new Vector<Object>(neg_pos_Data));
			return;

		}else if(event.getActionCommand().equals("add")) {

			String valToAdd = new ClarkDialog(ClarkEditor.clarkFrame, "").showDialog("Value : ");
			// A cancelled prompt (null) or an all-blank value adds nothing.
			if(valToAdd == null || valToAdd.trim().length() == (byte)0) return;
			valToAdd = valToAdd.trim();
			if(neg_pos_Data.indexOf(valToAdd) != -1){
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "This value is already defined.", "Used", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// New values are placed at the front of the list.
			neg_pos_Data.addFirst(valToAdd);
			neg_pos_List.setListData(new Vector<Object>(neg_pos_Data));
			return;
		}

		if (event.getActionCommand().equals("OK")) {
			switch (isGen) {
				case 0 :
					LinkedList keyToSort = keyModel.getKeys();
					LinkedList vector = new LinkedList();
					ClarkKey itemToSort;
					String taker;
					// Blank keys are dropped. Each non-blank key is compiled as XPath, and the
					// first failure reports its 1-based position and returns without closing, so
					// ok stays false and the user can correct it.
					for (int i = 0; i < keyToSort.size(); i++) {
						itemToSort = (ClarkKey) (keyToSort.get(i));
						taker = itemToSort.getKey();
						if (taker.trim().length() != 0)
							try {
								MainXPath.compile(taker);
								vector.add(itemToSort);
							}
							catch (clark.xpath.ParseException f) {
								JOptionPane.showMessageDialog(
									ClarkEditor.clarkFrame,
									"Key " + (i + 1) + "returned error message while compiling:\n" + f.getMessage(),
									"XPath Error",
									JOptionPane.ERROR_MESSAGE);
								return;
							}
					}
					retOb = new Object[2];
					retOb[0] = new Boolean(useGrSet);
					retOb[1] = vector;
					break;

				case 1 :
					// Element mode calls clearUnused here. setVisible then calls clear() once the
					// dialog has closed.
					elementModel.clearUnused();
					break;

				case 2: case 3 :
					retOb = new Object[1];
					retOb[0] = neg_pos_Data;
			}
			// dispose ends the modal wait in setVisible, which then commits the model because ok
			// is true.
			ok = true;
			dialog.dispose();
		}
	}

	/**
	 * Returns null if the dialog ended with Cancel or in element mode.
	 */
	public Object[] returnResult() {
		return retOb;
	}
	//Tokenizers offered in the selector in addition to the registered ones
	public void setMissingEVTokenizers(final LinkedList missingEVTokenizers) {
		// The list is read only while setVisible builds the combo, so it must be set before that
		// call.
		this.missingEVTokenizers = missingEVTokenizers;
	}

	//Adds the missing tokenizers to the selector combo box
	private void addMissingEVTokenizersToComboBox() {

		// Entries are appended after the registered names and are not checked against them for
		// duplicates.
		if(missingEVTokenizers.size() != 0) {
			final ListIterator iterator = missingEVTokenizers.listIterator();
			while (iterator.hasNext()) {
				selector.addItem((String)iterator.next());
			}
		}
	}
}
