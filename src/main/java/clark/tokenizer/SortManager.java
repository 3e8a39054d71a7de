package clark.tokenizer;

import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for putting a list of values in order: column 0 the position, column 1 the value.
 * tsort is a copy of the given list and holds the new order.
 */
public class SortManager extends AbstractTableModel {

    public LinkedList tsort;

    public SortManager(LinkedList list) {
        tsort = new LinkedList(list);
    }

    public int getRowCount() {
        return tsort.size();
    }

    public int getColumnCount() {
        return 2;
    }

    public String getColumnName(int col) {
        return col == 0 ? "No." : "Value";
    }

    public Object getValueAt(int row, int col) {
        return col == 0 ? (Object) new Integer(row + 1) : tsort.get(row);
    }

    /**
     * Moves the value at row from to row to.
     */
    public void move(int from, int to) {
        tsort.add(to, tsort.remove(from));
        fireTableDataChanged();
    }
}
