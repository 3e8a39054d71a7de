/*
 * The dialog loads number constraints from the memory file into an editable table, one String[5]
 * row each, and edits, additions and removals set the modified flag that Close checks before it
 * discards anything. Apply runs the selected rows, or all rows, against the root of the current
 * document. For each node the context XPath yields, the count XPath is evaluated from that node
 * and turned into a number; nodes whose number lies outside the bounds are gathered with a report
 * that FSConstrainer.showInvalid displays. Save writes every row back as a numberConstraint
 * element in UTF-16BE and clears the flag only when writing succeeds.
 */
package clark.constraints.numberConstraints;

import clark.constraints.fsaConstraints.FSConstrainer;
import clark.editor.ClarkEditor;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.AtomicObject;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Editor and checker of number constraints: for every node the context XPath selects, the count
 * XPath (evaluated from that node: a node set counts its nodes, a number is taken as it is) must
 * give a number between the minimum and the maximum (an empty bound is no bound). The constraints
 * are kept in the memory file ClarkEditor.NUMBER_CONSTRAINT_MEMORY_FILE.
 */
public class NumberConstraintManager extends JDialog implements ActionListener {
	/**
	 * This order fixes the index in each row array: 0 name, 1 context, 2 count, 3 min, 4 max.
	 * Apply, read and save all rely on it.
	 */
	private static final String[] COLUMNS = {"Name", "Context XPath", "Count XPath", "Min", "Max"};

	// one String[5] per constraint, in the order of COLUMNS
	private Vector rows = new Vector();
	/**
	 * Set by a cell edit, by Add or by a Remove with a selection. Only a successful save clears
	 * it, and Close reads it.
	 */
	private boolean modified = false;
	private JTable table;
	private AbstractTableModel model;

	public NumberConstraintManager() {
		super(ClarkEditor.clarkFrame, "Number Constraints", true);
		// Rows are loaded before the model exists, so the table opens on the stored constraints. A
		// missing or unreadable file leaves it empty.
		read();
		model = new AbstractTableModel() {
			public int getRowCount() {
				return rows.size();
			}

			public int getColumnCount() {
				return COLUMNS.length;
			}

			public String getColumnName(int col) {
				return COLUMNS[col];
			}

			public boolean isCellEditable(int row, int col) {
				return true;
			}

			public Object getValueAt(int row, int col) {
				return ((String[]) rows.get(row))[col];
			}

			// Values are trimmed, so a bound of only spaces becomes empty and means no bound in
			// apply.
			public void setValueAt(Object value, int row, int col) {
				((String[]) rows.get(row))[col] = value.toString().trim();
				modified = true;
				fireTableCellUpdated(row, col);
			}
		};
		table = new JTable(model);
		table.setRowHeight(22);
		table.setFont(ClarkEditor.SYSINFO.getTableViewFont());
		table.getTableHeader().setReorderingAllowed(false);
		int[] widths = {110, 200, 200, 50, 50};
		for (int i = 0; i < widths.length; i++) {
			table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
		}
		JScrollPane pane = new JScrollPane(table);
		pane.setPreferredSize(new Dimension(620, 220));
		JPanel buttons = new JPanel();
		String[] labels = {"Add", "Remove", "Apply", "Save", "Close"};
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
		// A cell still being edited is committed first, so Apply and Save see the typed value and
		// Remove works on the current rows.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		String cmd = e.getActionCommand();
		if (cmd.equals("Add")) {
			// New names follow the row count: with three rows the new one is constraint4. After a
			// removal a name can repeat, for example constraint3 again. Empty min and max mean no
			// limits.
			rows.add(new String[] {"constraint" + (rows.size() + 1), "//*", "*", "", ""});
			modified = true;
			model.fireTableDataChanged();
		} else if (cmd.equals("Remove")) {
			int[] sel = table.getSelectedRows();
			// Rows are removed from the highest index down, so the lower selected indices still
			// point at the same rows. Ascending removal would shift them.
			for (int i = sel.length - 1; i >= 0; i--) {
				rows.remove(sel[i]);
			}
			modified = modified || sel.length > 0;
			model.fireTableDataChanged();
		} else if (cmd.equals("Apply")) {
			apply();
		} else if (cmd.equals("Save")) {
			save();
		} else if (cmd.equals("Close")) {
			if (modified) {
				int answer = JOptionPane.showConfirmDialog(this, "Save the changes?", "Close",
						JOptionPane.YES_NO_CANCEL_OPTION);
				// Cancel, closing the prompt, or Yes with a failed save all keep the dialog open.
				// No discards the changes.
				if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION
						|| (answer == JOptionPane.YES_OPTION && !save())) {
					return;
				}
			}
			dispose();
		}
	}

	/** Checks the chosen constraints (all when none is chosen) on the current document. */
	private void apply() {
		Long current = ClarkEditor.MEMORY.getCurrent();
		if (current == null) {
			JOptionPane.showMessageDialog(this, "There is no current document!", "Apply", JOptionPane.ERROR_MESSAGE);
			return;
		}
		Element root = ClarkEditor.MEMORY.getDocument(current).getDocumentElement();
		int[] sel = table.getSelectedRows();
		// With no selection every row is checked: three rows give sel = {0, 1, 2}.
		if (sel.length == 0) {
			sel = new int[rows.size()];
			for (int i = 0; i < sel.length; i++) {
				sel[i] = i;
			}
		}
		LinkedList invalid = new LinkedList();
		StringBuffer messages = new StringBuffer();
		for (int i = 0; i < sel.length; i++) {
			String[] c = (String[]) rows.get(sel[i]);
			// Each constraint has its own try, so a bad bound or XPath only adds that constraint's
			// error message and the rest still run. Nodes added to invalid before the failure stay
			// there.
			try {
				double min = bound(c[3], Double.NEGATIVE_INFINITY);
				double max = bound(c[4], Double.POSITIVE_INFINITY);
				LinkedList contexts = MainXPath.processXPath(c[1], root);
				int failed = 0;
				StringBuffer lines = new StringBuffer();
				for (ListIterator it = contexts.listIterator(); it.hasNext(); ) {
					Node n = (Node) it.next();
					double count = count(MainXPath.processXPathCanonical(c[2], n));
					// Both bounds are inclusive: with min 1 and max 3, counts 1 to 3 pass while 0
					// or 4 fail.
					if (count < min || count > max) {
						failed++;
						invalid.add(n);
						// A whole count prints without a fraction, so 2.0 shows as 2 while 2.5
						// stays 2.5.
						lines.append("   <" + n.getNodeName() + "> gives " + (count == Math.floor(count) ? "" + (long) count : "" + count) + "\n");
					}
				}
				messages.append("Constraint '" + c[0] + "' (" + c[3] + ".." + c[4] + "): " + failed + " of "
						+ contexts.size() + " nodes NOT valid\n").append(lines);
			} catch (Exception ex) {
				messages.append("Constraint '" + c[0] + "': " + ex.getMessage() + "\n");
			}
		}
		FSConstrainer.showInvalid("Number Constraints", invalid, messages.toString());
	}

	/**
	 * Empty text gives the none value, an infinity that never fails the comparison. Any other text
	 * must parse as a double or it throws.
	 */
	private static double bound(String s, double none) {
		return (s.length() == 0) ? none : Double.parseDouble(s);
	}

	/**
	 * A node set counts its members and a Double is used as it is. Anything else is parsed from
	 * its trimmed text, so "3 " gives 3 and "abc" throws.
	 */
	private static double count(AtomicObject result) {
		Object target = result.getTarget();
		if (target instanceof LinkedList) {
			return ((LinkedList) target).size();
		}
		if (target instanceof Double) {
			return ((Double) target).doubleValue();
		}
		return Double.parseDouble(target.toString().trim());
	}

	private void read() {
		if (!new File(ClarkEditor.NUMBER_CONSTRAINT_MEMORY_FILE).exists()) {
			return;
		}
		try {
			// The file is read in UTF-16BE, the same encoding save writes.
			Document doc = Loader.loadDocumentAux(ClarkEditor.NUMBER_CONSTRAINT_MEMORY_FILE, null, DefaultFileFilter.UTF_16BE, true);
			// Only element children of the root become rows, each with its five attributes in
			// COLUMNS order.
			for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) n;
					rows.add(new String[] {e.getAttribute("name"), e.getAttribute("context"),
							e.getAttribute("count"), e.getAttribute("min"), e.getAttribute("max")});
				}
			}
		} catch (Exception e) {
			// Rows read before the failure stay in the table.
			System.out.println("Error reading number constraints: " + e.getMessage());
		}
	}

	/**
	 * Builds a fresh document from all rows and writes it over the memory file. On failure it
	 * shows the error and returns false, which leaves modified set and keeps Close from closing.
	 */
	private boolean save() {
		Document doc = Loader.getEmptyDocument();
		Element root = doc.createElement("numberConstraints");
		doc.appendChild(root);
		String[] attrs = {"name", "context", "count", "min", "max"};
		for (int i = 0; i < rows.size(); i++) {
			String[] c = (String[]) rows.get(i);
			Element e = doc.createElement("numberConstraint");
			for (int j = 0; j < attrs.length; j++) {
				e.setAttribute(attrs[j], c[j]);
			}
			root.appendChild(e);
		}
		try {
			DOMPrinter.printDOM(root, ClarkEditor.NUMBER_CONSTRAINT_MEMORY_FILE, null, null, DefaultFileFilter.UTF_16BE, true);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Error while saving the constraints:\n" + ex.getMessage(), "Save",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		modified = false;
		return true;
	}
}
