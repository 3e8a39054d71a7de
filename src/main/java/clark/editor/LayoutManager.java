package clark.editor;

import clark.dtd.DTD;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * The text layout of the documents of one DTD: for each element the strings put before and after
 * its open tag and before and after its close tag (slots 1 to 4), whether its tags are shown and
 * whether its content is shown. It is also the table model of its own editing dialog, in which
 * the strings are written with \n, \t and \\ escapes.
 */
public class LayoutManager extends AbstractTableModel {

	private static final String[] COLUMNS = {"Element", "Before Open", "After Open",
		"Before Close", "After Close", "Show Tag", "Show Content"};
	private static final String[] ATTRS = {"name", "beforeOpen", "afterOpen", "beforeClose",
		"afterClose", "tag", "content"};

	/** rows, sorted by element name: {name, s1, s2, s3, s4, Boolean tag, Boolean content} */
	private Vector rows = new Vector();
	private boolean modified = false;
	private transient boolean accepted;

	private LayoutManager() {
	}

	public LayoutManager(DTD dtd) {
		for (ListIterator it = dtd.getAllTags(); it.hasNext();)
			addRow((String) it.next());
	}

	private int addRow(String name) {
		int i = 0;
		while (i < rows.size() && name.compareTo(getName(i)) > 0)
			i++;
		rows.add(i, new Object[] {name, "", "", "", "", Boolean.TRUE, Boolean.TRUE});
		return i;
	}

	private String getName(int index) {
		return (String) ((Object[]) rows.get(index))[0];
	}

	/** Row of the element, -1 when it is not in the layout. */
	public int getIndex(String name) {
		int left = 0, right = rows.size() - 1;
		while (left <= right) {
			int mid = (left + right) / 2;
			int x = name.compareTo(getName(mid));
			if (x == 0)
				return mid;
			if (x < 0)
				right = mid - 1;
			else
				left = mid + 1;
		}
		return -1;
	}

	/** Slot 1 before the open tag, 2 after it, 3 before the close tag, 4 after it. */
	public String getString(int slot, int index) {
		return (String) ((Object[]) rows.get(index))[slot];
	}

	public boolean isTagVisible(int index) {
		return ((Boolean) ((Object[]) rows.get(index))[5]).booleanValue();
	}

	public boolean areChildrenVisible(int index) {
		return ((Boolean) ((Object[]) rows.get(index))[6]).booleanValue();
	}

	public boolean isModified() {
		return modified;
	}

	public LayoutManager cloneLayout() {
		LayoutManager lm = new LayoutManager();
		for (int i = 0; i < rows.size(); i++)
			lm.rows.add(((Object[]) rows.get(i)).clone());
		return lm;
	}

	/** Drops every layout string, for views that show each element on one line. */
	public void toSimple() {
		for (int i = 0; i < rows.size(); i++)
			for (int slot = 1; slot <= 4; slot++)
				((Object[]) rows.get(i))[slot] = "";
	}

	/** Keeps the rows of the elements rdtd still declares and adds rows for its new ones. */
	public void update(DTD rdtd) {
		for (int i = rows.size() - 1; i >= 0; i--)
			if (!rdtd.isElementDeclared(getName(i)))
				rows.remove(i);
		for (ListIterator it = rdtd.getAllTags(); it.hasNext();) {
			String name = (String) it.next();
			if (getIndex(name) == -1)
				addRow(name);
		}
		fireTableDataChanged();
	}

	/** Removes the table listeners, so that no view is stored with the layout. */
	public void clearListeners() {
		TableModelListener[] ls = getTableModelListeners();
		for (int i = 0; i < ls.length; i++)
			removeTableModelListener(ls[i]);
	}

	/**
	 * Edits a copy of the layout in a modal dialog. On OK the changes are taken over; returns
	 * true when something changed.
	 */
	public boolean showDialog() {
		final LayoutManager copy = cloneLayout();
		final JDialog dialog = new JDialog(ClarkEditor.clarkFrame, "Text Layout", true);
		final JTable table = new JTable(copy);
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(720, 360));
		dialog.getContentPane().add(new JLabel(" Strings may hold \\n (new line) and \\t (tab)."), BorderLayout.NORTH);
		dialog.getContentPane().add(scroll, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (table.isEditing())
					table.getCellEditor().stopCellEditing();
				copy.accepted = e.getActionCommand().equals("OK");
				dialog.dispose();
			}
		};
		JButton b = new JButton("OK");
		b.addActionListener(al);
		buttons.add(b);
		dialog.getRootPane().setDefaultButton(b);
		b = new JButton("Cancel");
		b.addActionListener(al);
		buttons.add(b);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(ClarkEditor.clarkFrame);
		dialog.setVisible(true);
		copy.clearListeners();
		if (!copy.accepted)
			return false;
		boolean changed = false;
		for (int i = 0; i < rows.size(); i++)
			for (int c = 1; c < COLUMNS.length; c++)
				if (!((Object[]) rows.get(i))[c].equals(((Object[]) copy.rows.get(i))[c])) {
					((Object[]) rows.get(i))[c] = ((Object[]) copy.rows.get(i))[c];
					changed = true;
				}
		if (changed) {
			modified = true;
			fireTableDataChanged();
		}
		return changed;
	}

	public Element createDOM(Document doc) {
		Element root = doc.createElement("CLaRK_document_layout");
		for (int i = 0; i < rows.size(); i++) {
			Object[] row = (Object[]) rows.get(i);
			Element el = doc.createElement("element");
			el.setAttribute(ATTRS[0], (String) row[0]);
			for (int slot = 1; slot <= 4; slot++)
				if (((String) row[slot]).length() > 0)
					el.setAttribute(ATTRS[slot], escape((String) row[slot]));
			for (int c = 5; c <= 6; c++)
				if (!((Boolean) row[c]).booleanValue())
					el.setAttribute(ATTRS[c], "no");
			root.appendChild(el);
		}
		return root;
	}

	/**
	 * Reads a layout written by createDOM. Elements not in the layout are added when addUnknown
	 * is set, otherwise they are reported in warnings.
	 */
	public void processDOM(Element root, boolean addUnknown, StringBuffer warnings) {
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE || !n.getNodeName().equals("element"))
				continue;
			Element el = (Element) n;
			String name = el.getAttribute(ATTRS[0]);
			int index = getIndex(name);
			if (index == -1) {
				if (!addUnknown) {
					warnings.append("Layout of unknown element '" + name + "' ignored.\n");
					continue;
				}
				index = addRow(name);
			}
			Object[] row = (Object[]) rows.get(index);
			for (int slot = 1; slot <= 4; slot++)
				row[slot] = unescape(el.getAttribute(ATTRS[slot]));
			for (int c = 5; c <= 6; c++)
				row[c] = new Boolean(!el.getAttribute(ATTRS[c]).equals("no"));
		}
		fireTableDataChanged();
	}

	private static String escape(String s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\n')
				b.append("\\n");
			else if (c == '\t')
				b.append("\\t");
			else if (c == '\\')
				b.append("\\\\");
			else
				b.append(c);
		}
		return b.toString();
	}

	private static String unescape(String s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char d = s.charAt(++i);
				b.append(d == 'n' ? '\n' : d == 't' ? '\t' : d);
			} else
				b.append(c);
		}
		return b.toString();
	}

	// table model of the editing dialog

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return COLUMNS.length;
	}

	public String getColumnName(int col) {
		return COLUMNS[col];
	}

	public Class getColumnClass(int col) {
		return col >= 5 ? Boolean.class : String.class;
	}

	public boolean isCellEditable(int row, int col) {
		return col > 0;
	}

	public Object getValueAt(int row, int col) {
		Object v = ((Object[]) rows.get(row))[col];
		return col >= 1 && col <= 4 ? escape((String) v) : v;
	}

	public void setValueAt(Object value, int row, int col) {
		((Object[]) rows.get(row))[col] = col >= 1 && col <= 4 ? unescape((String) value) : value;
		fireTableCellUpdated(row, col);
	}
}
