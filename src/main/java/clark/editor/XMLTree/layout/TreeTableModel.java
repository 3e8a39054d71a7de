package clark.editor.XMLTree.layout;

import clark.common.DOMUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;

import java.awt.Component;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

/**
 * Table model of the tree layout editor: one row per element of the DTD with its colour and
 * display pattern, taken from a TreeLayoutManager and written back to it. It also reads and writes
 * the layout as a "treelayout" element with one "entry" per laid out element.
 */
public class TreeTableModel extends AbstractTableModel {
	private static final String[] COLUMNS = { "", "Element", "Pattern", "Color" };
	/** Names of the colour indexes of TreeLayoutManager.decodeColor. */
	private static final String[] COLORS = { "White", "Green", "Blue", "Red", "Black", "Gray",
		"Light Gray", "Cyan", "Yellow", "Orange", "Pink", "Magenta" };
	/** Colour of an element the layout does not name, as the tree draws it. */
	private static final int DEFAULT_COLOR = 2;

	private String dtdName;
	private DTD dtd;
	private TreeLayoutManager layout;
	/** Rows: element name, colour index (Integer), pattern; built when first needed. */
	private Vector rows = null;
	private boolean modified = false;

	public TreeTableModel(String dtdName, TreeLayoutManager layout) {
		this.dtdName = dtdName;
		this.layout = layout;
	}

	public TreeTableModel(DTD dtd, TreeLayoutManager layout) {
		this.dtd = dtd;
		this.layout = layout;
	}

	private Vector rows() {
		if (rows != null) return rows;
		rows = new Vector();
		for (ListIterator it = dtd().getAllTagsSorted(); it.hasNext();) {
			String name = (String) it.next();
			int i = layout.getIndex(name);
			Vector row = new Vector();
			row.add(name);
			row.add(new Integer(i == -1 ? DEFAULT_COLOR : layout.getColorIndex(i)));
			row.add(i == -1 || layout.getPattern(i) == null ? "" : layout.getPattern(i));
			rows.add(row);
		}
		return rows;
	}

	private Vector findRow(String name) {
		for (Iterator it = rows().iterator(); it.hasNext();) {
			Vector row = (Vector) it.next();
			if (row.get(0).equals(name)) return row;
		}
		return null;
	}

	public int getRowCount() {
		return rows().size();
	}

	public int getColumnCount() {
		return COLUMNS.length;
	}

	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	/** The colour column is rendered by the editor's JLabel renderer. */
	public Class getColumnClass(int column) {
		return column == 0 ? JLabel.class : String.class;
	}

	public boolean isCellEditable(int row, int column) {
		return column >= 2;
	}

	public Object getValueAt(int row, int column) {
		Vector r = (Vector) rows().get(row);
		int color = ((Integer) r.get(1)).intValue();
		switch (column) {
			case 0: return TreeLayoutManager.decodeColor(color);
			case 1: return r.get(0);
			case 2: return r.get(2);
			default: return COLORS[color];
		}
	}

	public void setValueAt(Object value, int row, int column) {
		Vector r = (Vector) rows().get(row);
		if (column == 2) {
			if (value.equals(r.get(2))) return;
			r.set(2, value);
		} else if (column == 3) {
			int color = colorIndex(value.toString());
			if (color == -1 || color == ((Integer) r.get(1)).intValue()) return;
			r.set(1, new Integer(color));
			fireTableRowsUpdated(row, row);
		} else return;
		modified = true;
	}

	private static int colorIndex(String name) {
		for (int i = 0; i < COLORS.length; i++)
			if (COLORS[i].equalsIgnoreCase(name)) return i;
		return -1;
	}

	/** The cell editor of the colour column. */
	public JComboBox getEditor() {
		return new JComboBox(COLORS);
	}

	public boolean isDataModified() {
		return modified;
	}

	/**
	 * Writes the rows with a pattern or a colour of their own into the layout. A pattern that does
	 * not compile is shown to the user and nothing is changed.
	 */
	public boolean updateLayout(Component parent) {
		Vector patterns = new Vector();
		for (int i = 0; i < rows().size(); i++) {
			String pattern = (String) ((Vector) rows.get(i)).get(2);
			try {
				patterns.add(TreeLayoutManager.parsePattern(pattern, i));
			}
			catch (Exception ex) {
				JOptionPane.showMessageDialog(parent, ex.getMessage(), "Invalid Pattern", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		layout.clearAll();
		for (int i = 0; i < rows.size(); i++) {
			Vector r = (Vector) rows.get(i);
			if (((String) r.get(2)).length() == 0 && ((Integer) r.get(1)).intValue() == DEFAULT_COLOR) continue;
			int pos = layout.addName((String) r.get(0));
			layout.putColor(pos, (Integer) r.get(1));
			layout.putString(pos, (String) r.get(2));
			layout.putPattern(pos, (LinkedList) patterns.get(i));
		}
		modified = false;
		return true;
	}

	/** The table rows as a "treelayout" element. */
	public Element produceDOM(Document doc) {
		return produceDOM(doc, true);
	}

	/**
	 * With fromTable the entries are the table rows with a pattern or colour of their own;
	 * otherwise they are the layout's entries, and its switches are written as attributes.
	 */
	public Element produceDOM(Document doc, boolean fromTable) {
		Element root = doc.createElement("treelayout");
		if (fromTable) {
			for (Iterator it = rows().iterator(); it.hasNext();) {
				Vector r = (Vector) it.next();
				if (((String) r.get(2)).length() > 0 || ((Integer) r.get(1)).intValue() != DEFAULT_COLOR)
					root.appendChild(makeEntry(doc, (String) r.get(0), ((Integer) r.get(1)).intValue(), (String) r.get(2)));
			}
		}
		else {
			root.setAttribute("active", layout.isEnabled() ? "y" : "n");
			root.setAttribute("keepTooltip", layout.isOriginalToolTip() ? "y" : "n");
			if (layout.getGraphLayout() != null) root.setAttribute("graphLay", layout.getGraphLayout());
			for (ListIterator it = dtd().getAllTagsSorted(); it.hasNext();) {
				String name = (String) it.next();
				int i = layout.getIndex(name);
				if (i != -1) root.appendChild(makeEntry(doc, name, layout.getColorIndex(i), layout.getPattern(i)));
			}
		}
		return root;
	}

	private static Element makeEntry(Document doc, String name, int color, String pattern) {
		Element e = doc.createElement("entry");
		e.setAttribute("name", name);
		e.setAttribute("color", COLORS[color]);
		e.setAttribute("pattern", pattern == null ? "" : pattern);
		return e;
	}

	/**
	 * Reads the entries of a "treelayout" element. With toTable they replace the rows' values;
	 * otherwise they and the element's switches go straight into the layout. Problems are
	 * appended to messages.
	 */
	public void readFromDOM(Element root, boolean toTable, StringBuffer messages) {
		if (!toTable) {
			layout.clearAll();
			layout.setEnabled(root.getAttribute("active").equals("y"));
			layout.setOriginalToolTip(!root.getAttribute("keepTooltip").equals("n"));
			String graph = root.getAttribute("graphLay");
			layout.setGraphLayout(graph.length() == 0 ? null : graph);
		}
		for (Iterator it = DOMUtils.pickChildren(root).iterator(); it.hasNext();) {
			Node n = (Node) it.next();
			if (n.getNodeType() != Node.ELEMENT_NODE || !n.getNodeName().equals("entry")) continue;
			Element e = (Element) n;
			String name = e.getAttribute("name");
			String pattern = e.getAttribute("pattern");
			int color = colorIndex(e.getAttribute("color"));
			if (color == -1) {
				messages.append("Unknown color '" + e.getAttribute("color") + "' for element '" + name + "'.\n");
				color = DEFAULT_COLOR;
			}
			if (!dtd().isElementDeclared(name)) {
				messages.append("Element '" + name + "' is not declared in the DTD. Its layout is ignored.\n");
				continue;
			}
			if (toTable) {
				Vector r = findRow(name);
				r.set(1, new Integer(color));
				r.set(2, pattern);
				modified = true;
				continue;
			}
			try {
				LinkedList compiled = TreeLayoutManager.parsePattern(pattern, layout.getLength());
				int pos = layout.addName(name);
				layout.putColor(pos, new Integer(color));
				layout.putString(pos, pattern);
				layout.putPattern(pos, compiled);
			}
			catch (Exception ex) {
				messages.append(ex.getMessage() + " The layout of element '" + name + "' is ignored.\n");
			}
		}
		if (toTable) fireTableDataChanged();
	}

	private DTD dtd() {
		if (dtd == null) dtd = ClarkEditor.MEMORY.getDTD(dtdName);
		return dtd;
	}

	/** Imports a layout into the table and the switches of the editor. */
	public void readFromDOM(Element root, TreeLayoutEditor editor) {
		StringBuffer messages = new StringBuffer();
		readFromDOM(root, true, messages);
		editor.enabledCh.setSelected(root.getAttribute("active").equals("y"));
		editor.keepToolTipCh.setSelected(!root.getAttribute("keepTooltip").equals("n"));
		String graph = root.getAttribute("graphLay");
		editor.useGraphSel.setSelected(graph.length() > 0);
		editor.graphSel.setEnabled(graph.length() > 0);
		if (graph.length() > 0) editor.graphSel.setSelectedItem(graph);
		if (messages.length() > 0)
			JOptionPane.showMessageDialog(editor, messages.toString(), "Import Warnings", JOptionPane.WARNING_MESSAGE);
	}
}
