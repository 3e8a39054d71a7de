package clark.extract;

import clark.editor.LayoutManager;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of the concordance rows: left context, item, right context and comment. The
 * contexts are cut to the last lcWidth and the first rcWidth characters for display; only the
 * comment can be edited.
 */
public class TableViewModel extends AbstractTableModel {

	private static final String[] NAMES = {"Left Context", "Item", "Right Context", "Comment"};

	private ConcordanceInfo[] data;
	private int lcWidth;
	private int rcWidth;
	private LayoutManager lm;

	public TableViewModel(ConcordanceInfo[] data, int lcWidth, int rcWidth, LayoutManager lm) {
		this.data = data;
		this.lcWidth = lcWidth;
		this.rcWidth = rcWidth;
		this.lm = lm;
	}

	public ConcordanceInfo[] getData() {
		return data;
	}

	/** Reads the contexts and items of every row again, after the layout changed. */
	public void revalidateData() {
		for (int i = 0; i < data.length; i++) {
			Node n = data[i].getNode();
			data[i] = new ConcordanceInfo(text("LC", n), text("I", n), text("RC", n), data[i].getComment(), n);
		}
		fireTableDataChanged();
	}

	private String text(String child, Node n) {
		return TableViewUtils.treeToString((Node) MainXPath.processXPath(child, n).getFirst(), lm);
	}

	public int getLCWidth() {
		return lcWidth;
	}

	public int getRCWidth() {
		return rcWidth;
	}

	public void setWidths(int lcWidth, int rcWidth) {
		this.lcWidth = lcWidth;
		this.rcWidth = rcWidth;
		fireTableDataChanged();
	}

	/** Length of the longest left context as shown. */
	public int getLCLength() {
		int max = 0;
		for (int i = 0; i < data.length; i++)
			max = Math.max(max, Math.min(lcWidth, data[i].getLeft().length()));
		return max;
	}

	/** Length of the longest right context as shown. */
	public int getRCLength() {
		int max = 0;
		for (int i = 0; i < data.length; i++)
			max = Math.max(max, Math.min(rcWidth, data[i].getRight().length()));
		return max;
	}

	/** The whole text of a cell, not cut to the column width. */
	public String getRealValueAt(int row, int col) {
		switch (col) {
			case 0:
				return data[row].getLeft();
			case 1:
				return data[row].getItem();
			case 2:
				return data[row].getRight();
			default:
				return data[row].getComment();
		}
	}

	public Object getValueAt(int row, int col) {
		String s = getRealValueAt(row, col);
		if (col == 0 && s.length() > lcWidth)
			return s.substring(s.length() - lcWidth);
		if (col == 2 && s.length() > rcWidth)
			return s.substring(0, rcWidth);
		return s;
	}

	public void setValueAt(Object value, int row, int col) {
		if (col == 3)
			data[row].setComment(value == null ? "" : value.toString());
	}

	public boolean isCellEditable(int row, int col) {
		return col == 3;
	}

	public int getRowCount() {
		return data.length;
	}

	public int getColumnCount() {
		return 4;
	}

	public String getColumnName(int col) {
		return NAMES[col];
	}
}
