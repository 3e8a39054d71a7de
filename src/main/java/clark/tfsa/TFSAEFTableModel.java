package clark.tfsa;

import clark.common.TableHandler;
import clark.sort.KeyTableManager;
import clark.sort.keys.ClarkKey;

import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

/**
 * Table of the element values of a grammar query: an element name and the keys that give its
 * value, and whether the keys take the query's tokenizer settings. A last, empty row takes a new
 * element. Edits go to the lists themselves; undo brings back the lists given to the constructor.
 */
public class TFSAEFTableModel extends AbstractTableModel implements TableHandler {
    private LinkedList elements, xpaths, use;
    private LinkedList undoElements, undoXPaths, undoUse;

    public TFSAEFTableModel(LinkedList elements, LinkedList xpaths, LinkedList use) {
        this.elements = elements;
        this.xpaths = xpaths;
        this.use = use;
        clear();
    }

    public LinkedList getElements() {
        return elements;
    }

    public LinkedList getXPaths() {
        return xpaths;
    }

    public LinkedList getUse() {
        return use;
    }

    public int getRowCount() {
        return elements.size() + 1;
    }

    public int getColumnCount() {
        return 2;
    }

    public String getColumnName(int col) {
        return (col == 0) ? "Element" : "Value Keys";
    }

    public Object getValueAt(int row, int col) {
        if (row >= elements.size()) {
            return "";
        }
        if (col == 0) {
            return elements.get(row);
        }
        StringBuffer sb = new StringBuffer();
        LinkedList keys = (LinkedList) xpaths.get(row);
        for (int i = 0; i < keys.size(); i++) {
            sb.append(i == 0 ? "" : " ; ").append(((ClarkKey) keys.get(i)).getKey());
        }
        return sb.toString();
    }

    public boolean isCellEditable(int row, int col) {
        return col == 0;
    }

    /** Renames an element; a name typed in the last row adds a new element without keys. */
    public void setValueAt(Object value, int row, int col) {
        String name = value.toString().trim();
        if (row < elements.size()) {
            elements.set(row, name);
        } else if (name.length() != 0) {
            elements.add(name);
            xpaths.add(new LinkedList());
            use.add(Boolean.TRUE);
        }
        fireTableDataChanged();
    }

    /** Edits the keys of the element in row. */
    public void editCell(int row) {
        if (row >= elements.size()) {
            return;
        }
        boolean grammarSettings = ((Boolean) use.get(row)).booleanValue();
        KeyTableManager keys = new KeyTableManager(!grammarSettings, (byte) 1, (LinkedList) xpaths.get(row));
        FEDialog dialog = new FEDialog(keys, grammarSettings);
        dialog.setVisible();
        Object[] result = dialog.returnResult();
        if (result == null) {
            return;
        }
        use.set(row, result[0]);
        xpaths.set(row, result[1]);
        fireTableRowsUpdated(row, row);
    }

    /** Drops rows without an element name or without keys. */
    public void clearUnused() {
        for (int i = elements.size() - 1; i >= 0; i--) {
            if (((String) elements.get(i)).trim().length() == 0 || ((LinkedList) xpaths.get(i)).size() == 0) {
                remove(i);
            }
        }
        fireTableDataChanged();
    }

    /** Keeps the edits: a later undo brings back the lists as they are now. */
    public void clear() {
        undoElements = new LinkedList(elements);
        undoXPaths = new LinkedList();
        for (int i = 0; i < xpaths.size(); i++) {
            undoXPaths.add(new LinkedList((LinkedList) xpaths.get(i)));
        }
        undoUse = new LinkedList(use);
    }

    public void undo() {
        elements.clear();
        elements.addAll(undoElements);
        xpaths.clear();
        xpaths.addAll(undoXPaths);
        use.clear();
        use.addAll(undoUse);
        fireTableDataChanged();
    }

    public void insert(int row) {
        if (row > elements.size()) {
            row = elements.size();
        }
        elements.add(row, "");
        xpaths.add(row, new LinkedList());
        use.add(row, Boolean.TRUE);
        fireTableDataChanged();
    }

    public void delete(int row) {
        if (row < elements.size()) {
            remove(row);
            fireTableDataChanged();
        }
    }

    public void up(int row) {
        if (row > 0 && row < elements.size()) {
            change(row, row - 1);
        }
    }

    public void down(int row) {
        if (row + 1 < elements.size()) {
            change(row, row + 1);
        }
    }

    public void change(int row1, int row2) {
        if (row1 >= elements.size() || row2 >= elements.size()) {
            return;
        }
        swap(elements, row1, row2);
        swap(xpaths, row1, row2);
        swap(use, row1, row2);
        fireTableDataChanged();
    }

    public int last() {
        return getRowCount() - 1;
    }

    private void remove(int row) {
        elements.remove(row);
        xpaths.remove(row);
        use.remove(row);
    }

    private static void swap(LinkedList list, int i, int j) {
        Object o = list.get(i);
        list.set(i, list.get(j));
        list.set(j, o);
    }
}
