package clark.tfsa;

import clark.common.TableHandler;

import java.util.LinkedList;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table of the variables of a grammar over its four parallel vectors: the one letter names, the
 * value lists, the excluded value lists and the Boolean "longest match" flags. The vectors are
 * edited in place.
 */
public class VariableTableModel extends AbstractTableModel implements TableHandler {
    private static final String[] NAMES = {"Variable", "Values", "Excluded Values", "Longest"};
    private Vector[] vars;

    public VariableTableModel(Vector[] vars) {
        this.vars = vars;
    }

    public int getRowCount() {
        return vars[0].size();
    }

    public int getColumnCount() {
        return 4;
    }

    public String getColumnName(int col) {
        return NAMES[col];
    }

    public Class getColumnClass(int col) {
        return (col == 3) ? Boolean.class : String.class;
    }

    public Object getValueAt(int row, int col) {
        if (col == 0 || col == 3) {
            return vars[col].get(row);
        }
        LinkedList values = (LinkedList) vars[col].get(row);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.size(); i++) {
            sb.append(i == 0 ? "" : " | ").append(values.get(i));
        }
        return sb.toString();
    }

    /** The value lists are edited with editCell. */
    public boolean isCellEditable(int row, int col) {
        return col == 0 || col == 3;
    }

    public void setValueAt(Object value, int row, int col) {
        vars[col].set(row, (col == 0) ? value.toString().trim() : value);
        fireTableRowsUpdated(row, row);
    }

    /** Edits the value list (col 1) or the excluded value list (col 2) of the variable in row. */
    public void editCell(int row, int col) {
        FEDialog dialog = new FEDialog((LinkedList) vars[col].get(row), (byte) (col + 1));
        dialog.setVisible();
        Object[] result = dialog.returnResult();
        if (result != null) {
            vars[col].set(row, result[0]);
            fireTableRowsUpdated(row, row);
        }
    }

    public void insert(int row) {
        if (row > vars[0].size()) {
            row = vars[0].size();
        }
        vars[0].add(row, "");
        vars[1].add(row, new LinkedList());
        vars[2].add(row, new LinkedList());
        vars[3].add(row, Boolean.TRUE);
        fireTableDataChanged();
    }

    public void delete(int row) {
        for (int i = 0; i < vars.length; i++) {
            vars[i].remove(row);
        }
        fireTableDataChanged();
    }

    public void up(int row) {
        if (row > 0) {
            change(row, row - 1);
        }
    }

    public void down(int row) {
        if (row < last()) {
            change(row, row + 1);
        }
    }

    public void change(int row1, int row2) {
        for (int i = 0; i < vars.length; i++) {
            Object o = vars[i].get(row1);
            vars[i].set(row1, vars[i].get(row2));
            vars[i].set(row2, o);
        }
        fireTableDataChanged();
    }

    public int last() {
        return vars[0].size() - 1;
    }
}
