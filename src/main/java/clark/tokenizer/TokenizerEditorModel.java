/*
 * Shows tokenizer names as table rows, keeping only the names itself; type, parent and compiled
 * state are looked up from ClarkEditor.MEMORY by name on every getValueAt call, so they always
 * show the current tokenizer. Edits to the name list go through setData, setName, addRow and
 * deleteRow, each firing the matching table event.
 */
package clark.tokenizer;

import clark.dtd.DTDImpl;
import clark.editor.ClarkEditor;

import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of the Tokenizer Manager: one row per tokenizer name, showing its type, parent and
 * whether it is compiled, read from ClarkEditor.MEMORY.
 */
public class TokenizerEditorModel extends AbstractTableModel {

    private static final String[] NAMES = {"Name", "Type", "Parent", "Compiled"};

    private LinkedList names = new LinkedList();

    /**
     * The given list itself is kept, not copied, so later changes by the caller show without any
     * event.
     */
    public void setData(LinkedList names) {
        this.names = names;
        fireTableDataChanged();
    }

    public String getName(int row) {
        return (String) names.get(row);
    }

    public void setName(int row, String name) {
        names.set(row, name);
        fireTableRowsUpdated(row, row);
    }

    /**
     * Adds a name in its sorted place.
     */
    public void addRow(String name) {
        DTDImpl.insertElementInList(names, name);
        // A full data-change event is fired because the insert position is not returned here.
        fireTableDataChanged();
    }

    public void deleteRow(int row) {
        names.remove(row);
        fireTableRowsDeleted(row, row);
    }

    public int getRowCount() {
        return names.size();
    }

    public int getColumnCount() {
        return NAMES.length;
    }

    public String getColumnName(int col) {
        return NAMES[col];
    }

    public Object getValueAt(int row, int col) {
        if (col == 0)
            return getName(row);
        // For a primitive tokenizer columns 1 to 3 read "Primitive", "", "".
        Tokenizer t = ClarkEditor.MEMORY.getTokenizer(getName(row));
        switch (col) {
        case 1:
            return t.isPrimitive() ? "Primitive" : "Normal";
        case 2:
            return t.isPrimitive() ? "" : t.getParent().getName();
        default:
            return t.isPrimitive() ? "" : (t.isCompiled() ? "Yes" : "No");
        }
    }
}
