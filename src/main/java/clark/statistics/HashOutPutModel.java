package clark.statistics;

import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table of the statistics rows, one column per parallel list: category, element,
 * number, percent and key value.
 */
public class HashOutPutModel extends AbstractTableModel {

    private static final String[] NAMES = {"Category", "Element", "Number", "Percent", "Key Value"};

    private LinkedList[] columns;

    public HashOutPutModel(LinkedList cat, LinkedList val, LinkedList cnt, LinkedList percent, LinkedList keyValue) {
        columns = new LinkedList[] {cat, val, cnt, percent, keyValue};
    }

    public int getRowCount() {
        return columns[0].size();
    }

    public int getColumnCount() {
        return 5;
    }

    public String getColumnName(int col) {
        return NAMES[col];
    }

    public Object getValueAt(int row, int col) {
        return columns[col].get(row);
    }
}
