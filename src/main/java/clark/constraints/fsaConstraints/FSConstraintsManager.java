/*
 * Edits the regular expression constraints kept in the memory file. They are read into a Vector of
 * FSConstraint, and the table model reads and writes those objects in place. Save writes the whole
 * list back only after check() finds no errors. modified tracks unsaved edits so Close can offer
 * to save. fileUnreadable stops an existing file that failed to load from being silently replaced
 * by the empty list.
 */
package clark.constraints.fsaConstraints;

import clark.editor.ClarkEditor;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Editor of the regular expression constraints, which are kept in the memory file
 * ClarkEditor.FSA_CONSTRAINT_MEMORY_FILE (root regConstraints, see regConstraint.dtd).
 */
public class FSConstraintsManager extends JDialog implements ActionListener {
	/**
	 * Column positions match the field indexes of FSConstraint.set and the switch in getValueAt;
	 * reordering is disabled below so these indexes stay valid.
	 */
	private static final String[] COLUMNS = {"Name", "Target XPath", "Expression", "Tokenizer", "Filter", "Normalize"};

	private Vector constraints;
	private boolean modified = false;
	/**
	 * True when the file exists but could not be read. Save then asks before overwriting it.
	 */
	private boolean fileUnreadable = false;
	private JTable table;
	private AbstractTableModel model;

	public FSConstraintsManager() {
		super(ClarkEditor.clarkFrame, "Regular Expression Constraints", true);
		// readConstraints returns null both for a missing file and for a read error. The existence
		// check below tells the two apart, so an error is reported only for a file that is there.
		constraints = readConstraints(ClarkEditor.FSA_CONSTRAINT_MEMORY_FILE, DefaultFileFilter.UTF_16BE, true);
		if (constraints == null) {
			if (new File(ClarkEditor.FSA_CONSTRAINT_MEMORY_FILE).exists()) {
				fileUnreadable = true;
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "The existing constraints file cannot be read:\n"
						+ ClarkEditor.FSA_CONSTRAINT_MEMORY_FILE, "Regular Expression Constraints",
						JOptionPane.ERROR_MESSAGE);
			}
			constraints = new Vector();
		}
		model = new AbstractTableModel() {
			public int getRowCount() {
				return constraints.size();
			}

			public int getColumnCount() {
				return COLUMNS.length;
			}

			public String getColumnName(int col) {
				return COLUMNS[col];
			}

			public Class getColumnClass(int col) {
				// The Boolean class gives the Normalize column a check box, and FSConstraint.set
				// casts this column's value to Boolean.
				return (col == 5) ? Boolean.class : String.class;
			}

			public boolean isCellEditable(int row, int col) {
				return true;
			}

			public Object getValueAt(int row, int col) {
				FSConstraint c = (FSConstraint) constraints.get(row);
				switch (col) {
					case 0: return c.getName();
					case 1: return c.getXPath();
					case 2: return c.getExpr();
					case 3: return c.getTokenizer();
					case 4: return c.getFilter();
					default: return Boolean.valueOf(c.isNormalizing());
				}
			}

			// Editing the expression column makes FSConstraint drop its compiled automaton, so the
			// next check compiles the new text.
			public void setValueAt(Object value, int row, int col) {
				((FSConstraint) constraints.get(row)).set(col, value);
				modified = true;
				fireTableCellUpdated(row, col);
			}
		};
		table = new JTable(model);
		table.setRowHeight(22);
		table.setFont(ClarkEditor.SYSINFO.getTableViewFont());
		table.getTableHeader().setReorderingAllowed(false);
		// The bracketed entries are fixed choices and are also the defaults used by Add and by
		// FSConstraint.fromDOM.
		JComboBox tokenizers = new JComboBox();
		tokenizers.addItem("[DTDTokenizer]");
		tokenizers.addItem("[NoTokenizer]");
		for (Enumeration e = ClarkEditor.MEMORY.getTokenizersNames(); e.hasMoreElements(); ) {
			tokenizers.addItem(e.nextElement());
		}
		JComboBox filters = new JComboBox();
		filters.addItem("[NoFilter]");
		for (Enumeration e = ClarkEditor.MEMORY.getFiltersNames(); e.hasMoreElements(); ) {
			filters.addItem(e.nextElement());
		}
		table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(tokenizers));
		table.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(filters));
		int[] widths = {100, 150, 300, 110, 90, 70};
		for (int i = 0; i < widths.length; i++) {
			table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
		}
		JScrollPane pane = new JScrollPane(table);
		pane.setPreferredSize(new Dimension(820, 250));

		JPanel buttons = new JPanel();
		String[] labels = {"Add", "Remove", "Check", "Save", "Close"};
		for (int i = 0; i < labels.length; i++) {
			JButton b = new JButton(labels[i]);
			b.addActionListener(this);
			buttons.add(b);
		}
		getContentPane().add(pane, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(ClarkEditor.clarkFrame);
	}

	public void actionPerformed(ActionEvent e) {
		// Commits a cell still being edited, so that Save and Check see the typed value and not
		// the old one.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		String cmd = e.getActionCommand();
		if (cmd.equals("Add")) {
			// For example, with 3 constraints the new one is named "constraint4". After removals
			// this name can repeat an existing one, which check() reports. The expression starts
			// empty.
			constraints.add(new FSConstraint("constraint" + (constraints.size() + 1), "//*", "",
					"[DTDTokenizer]", "[NoFilter]", false));
			modified = true;
			model.fireTableDataChanged();
		} else if (cmd.equals("Remove")) {
			int[] rows = table.getSelectedRows();
			// Selected rows come in ascending order. Removing from the highest index down keeps
			// the lower indexes valid; for rows {1, 3}, row 3 goes first and then row 1.
			for (int i = rows.length - 1; i >= 0; i--) {
				constraints.remove(rows[i]);
			}
			modified = modified || rows.length > 0;
			model.fireTableDataChanged();
		} else if (cmd.equals("Check")) {
			String errors = check();
			JOptionPane.showMessageDialog(this, errors.length() == 0 ? "All constraints are correct." : errors,
					"Check", errors.length() == 0 ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
		} else if (cmd.equals("Save")) {
			save();
		} else if (cmd.equals("Close")) {
			if (modified) {
				int answer = JOptionPane.showConfirmDialog(this, "Save the changes?", "Close",
						JOptionPane.YES_NO_CANCEL_OPTION);
				// Cancel, closing the prompt, or Yes with a failed save keeps the dialog open. No
				// discards the changes.
				if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION
						|| (answer == JOptionPane.YES_OPTION && !save())) {
					return;
				}
			}
			dispose();
		}
	}

	/** Compiles every constraint; returns the errors, one per line, or "". */
	private String check() {
		StringBuffer sb = new StringBuffer();
		Vector names = new Vector();
		for (int i = 0; i < constraints.size(); i++) {
			FSConstraint c = (FSConstraint) constraints.get(i);
			String row = "Row " + (i + 1) + " (" + c.getName() + "): ";
			// Every name is added to names, repeats included. For names a, b, a, only row 3 is
			// reported; an empty name is reported on each row where it appears.
			if (c.getName().length() == 0 || names.contains(c.getName())) {
				sb.append(row + "missing or repeated name\n");
			}
			names.add(c.getName());
			try {
				// Compiles the expression and caches the result; a compile failure is reported
				// with its message.
				c.getAutomaton();
			} catch (Exception ex) {
				sb.append(row + "expression: " + ex.getMessage() + "\n");
			}
			try {
				if (!clark.xpath.MainXPath.compile(c.getXPath()).checkNodeListResult()) {
					sb.append(row + "the XPath must select nodes\n");
				}
			} catch (Exception ex) {
				sb.append(row + "XPath: " + ex.getMessage() + "\n");
			}
		}
		return sb.toString();
	}

	/** Checks and writes the constraints to the memory file. */
	private boolean save() {
		String errors = check();
		if (errors.length() != 0) {
			JOptionPane.showMessageDialog(this, "The constraints are not saved:\n" + errors, "Save",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Replacing is the only way past an unreadable file; declining leaves the file and the
		// modified flag untouched.
		if (fileUnreadable && JOptionPane.showConfirmDialog(this,
				"The existing constraints file could not be read. Replace it?", "Save",
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return false;
		}
		Document doc = Loader.getEmptyDocument();
		Element root = doc.createElement("regConstraints");
		doc.appendChild(root);
		for (int i = 0; i < constraints.size(); i++) {
			root.appendChild(((FSConstraint) constraints.get(i)).toDOM(doc));
		}
		try {
			// Uses the same UTF-16BE encoding that the constructor reads with.
			DOMPrinter.printDOM(root, ClarkEditor.FSA_CONSTRAINT_MEMORY_FILE, null, null, DefaultFileFilter.UTF_16BE, true);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Error while saving the constraints:\n" + ex.getMessage(), "Save",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Cleared only after a successful write, so a failed save still counts as unsaved.
		modified = false;
		fileUnreadable = false;
		return true;
	}

	/**
	 * Reads the constraints of a file written by the editor.
	 * @return a Vector of FSConstraint, or null if the file is missing or cannot be read
	 */
	public static Vector readConstraints(String fileName, short encoding, boolean fast) {
		if (!new File(fileName).exists()) {
			return null;
		}
		try {
			Document doc = Loader.loadDocumentAux(fileName, null, encoding, fast);
			Vector result = new Vector();
			// Only direct children named regConstraint are read. Those without a name or an
			// expression make fromDOM return null and are skipped without notice.
			for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("regConstraint")) {
					FSConstraint c = FSConstraint.fromDOM((Element) n);
					if (c != null) {
						result.add(c);
					}
				}
			}
			return result;
		} catch (Exception e) {
			// A read error is printed to the console and yields null, the same as a missing file.
			System.out.println("Error reading '" + fileName + "': " + e.getMessage());
			return null;
		}
	}
}
