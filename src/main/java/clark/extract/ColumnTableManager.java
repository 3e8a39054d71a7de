package clark.extract;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

/**
 * Two-column table of names and "Use" check boxes. A click on the "Use" header checks every row,
 * or clears them all when all are already checked.
 */
public class ColumnTableManager extends AbstractTableModel implements MouseListener {

	private Vector cols;
	private Vector useit;
	private String fcolName;

	/** Every row starts with its check box set to use. */
	public ColumnTableManager(Vector cols, String fcolName, boolean use) {
		this.cols = cols;
		this.fcolName = fcolName;
		useit = new Vector();
		for (int i = 0; i < cols.size(); i++)
			useit.add(new Boolean(use));
	}

	/** The names whose rows are checked, in table order. */
	public LinkedList useWhat() {
		LinkedList res = new LinkedList();
		for (int i = 0; i < cols.size(); i++)
			if (((Boolean) useit.get(i)).booleanValue())
				res.add(cols.get(i));
		return res;
	}

	public Vector getCols() {
		return cols;
	}

	/** Copies, so edits here do not reach the table the names came from. */
	public void setCols(Vector cols) {
		this.cols = new Vector(cols);
		fireTableDataChanged();
	}

	public Vector getUseit() {
		return useit;
	}

	public void setUseit(Vector useit) {
		this.useit = new Vector(useit);
		fireTableDataChanged();
	}

	public String getfcolName() {
		return fcolName;
	}

	public void setfcolName(String name) {
		fcolName = name;
		fireTableStructureChanged();
	}

	public int getRowCount() {
		return cols.size();
	}

	public int getColumnCount() {
		return 2;
	}

	public String getColumnName(int col) {
		return (col == 0) ? fcolName : "Use";
	}

	public Class getColumnClass(int col) {
		return (col == 0) ? String.class : Boolean.class;
	}

	public Object getValueAt(int row, int col) {
		return (col == 0) ? cols.get(row) : useit.get(row);
	}

	public boolean isCellEditable(int row, int col) {
		return col == 1;
	}

	public void setValueAt(Object value, int row, int col) {
		if (col != 1)
			return;
		useit.set(row, value);
		fireTableCellUpdated(row, col);
	}

	public void mouseClicked(MouseEvent e) {
		JTableHeader h = (JTableHeader) e.getSource();
		int col = h.getTable().convertColumnIndexToModel(h.columnAtPoint(e.getPoint()));
		if (col != 1)
			return;
		Boolean val = new Boolean(useWhat().size() != cols.size());
		for (int i = 0; i < useit.size(); i++)
			useit.set(i, val);
		fireTableDataChanged();
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}
}
