/*
 * Runs the DTD editor's Find. fillFindResults scans one table, or every element's attribute rows,
 * for cells that hold a text and stores the matches in the editor's fields. findNext and
 * findPrevious then step through the matches in a cycle, and show selects the current one. All
 * search state lives in the editor, so fillFindResults must run before the stepping methods, and
 * each new search drops the old matches. An attribute match has two positions: findResultPosition
 * picks the element in vFindedAttributes and findAttributesPosition picks the row within that
 * element's list.
 */
package clark.editor.DTDEditor;

import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Searches the DTD editor's tables for cells that contain a text and shows the matches one at a
 * time. The matches are kept in the editor: row numbers in findResults for elements and entities;
 * for attributes the matching elements in vFindedAttributes with their rows in hFindedAttributes.
 */
class DTDEditorFindProcessor {
    private DTDEditor editor;

    DTDEditorFindProcessor(DTDEditor editor) {
        this.editor = editor;
    }

    /**
     * nodeType is DTDEditor.ELEMENTS, ATTRIBUTES or ENTITIES, nodeProperty a
     * DTDEditorFindDialog constant naming the column searched.
     */
    void fillFindResults(int nodeType, int nodeProperty, String text) {
        DTDEditor e = editor;
        // findMode is set first because table() reads it when the non-attribute branch picks the
        // table to scan.
        e.findMode = nodeType;
        e.findColumn = nodeProperty;
        e.findResults = new Vector();
        e.findResultPosition = 0;
        e.findAttributesPosition = 0;
        if (nodeType == DTDEditor.ATTRIBUTES) {
            e.hFindedAttributes = new Hashtable();
            e.vFindedAttributes = new Vector();
            for (ListIterator it = e.elementsList.listIterator(); it.hasNext();) {
                String elem = (String) it.next();
                Vector rows = (Vector) e.elementsHashtable.get(elem);
                Vector found = new Vector();
                for (int i = 0; rows != null && i < rows.size(); i++) {
                    // Matching is a case-sensitive substring test, so an empty text matches every
                    // row. Rows come from elementsHashtable, not from the attribute table, so the
                    // attributes of every element are searched, not only those on show.
                    if (((String) ((Vector) rows.get(i)).get(nodeProperty)).indexOf(text) != -1) {
                        found.add(new Integer(i));
                    }
                }
                // Only elements with at least one matching row are recorded, which keeps
                // vFindedAttributes and hFindedAttributes in step.
                if (found.size() > 0) {
                    e.hFindedAttributes.put(elem, found);
                    e.vFindedAttributes.add(elem);
                }
            }
            if (e.vFindedAttributes.size() == 0) {
                notFound(text);
                return;
            }
        } else {
            TableModel m = table().getModel();
            for (int i = 0; i < m.getRowCount(); i++) {
                Object o = m.getValueAt(i, nodeProperty);
                // Null cells are skipped; other values are compared by their string form.
                if (o != null && o.toString().indexOf(text) != -1) {
                    e.findResults.add(new Integer(i));
                }
            }
            if (e.findResults.size() == 0) {
                notFound(text);
                return;
            }
        }
        show();
    }

    private void notFound(String text) {
        JOptionPane.showMessageDialog(editor, "'" + text + "' was not found!", "Find", JOptionPane.INFORMATION_MESSAGE);
    }

    private JTable table() {
        switch (editor.findMode) {
        case DTDEditor.ELEMENTS:
            return editor.ellTable;
        case DTDEditor.ATTRIBUTES:
            return editor.attrResults;
        default:
            return editor.entityInfo;
        }
    }

    /** The number of matches of the current kind (of elements, for attributes). */
    private int count() {
        return (editor.findMode == DTDEditor.ATTRIBUTES ? editor.vFindedAttributes : editor.findResults).size();
    }

    private Vector currentRows() {
        return (Vector) editor.hFindedAttributes.get(editor.vFindedAttributes.get(editor.findResultPosition));
    }

    void findNext() {
        if (count() == 0) {
            return;
        }
        // The inner position is advanced before the bound check, and the short-circuit means this
        // only happens in attribute mode. When it runs past the element's last match, the code
        // falls through to the next element.
        if (editor.findMode == DTDEditor.ATTRIBUTES && ++editor.findAttributesPosition < currentRows().size()) {
            show();
            return;
        }
        editor.findAttributesPosition = 0;
        // Wraps to the first match: with 3 matches, position 2 becomes (2 + 1) % 3 = 0.
        editor.findResultPosition = (editor.findResultPosition + 1) % count();
        show();
    }

    void findPrevious() {
        if (count() == 0) {
            return;
        }
        if (editor.findMode == DTDEditor.ATTRIBUTES && --editor.findAttributesPosition >= 0) {
            show();
            return;
        }
        // Adding count() before subtracting keeps the result non-negative: with 3 matches,
        // position 0 becomes (0 + 3 - 1) % 3 = 2.
        editor.findResultPosition = (editor.findResultPosition + count() - 1) % count();
        // Stepping back into an element starts at its last matching row.
        editor.findAttributesPosition = editor.findMode == DTDEditor.ATTRIBUTES ? currentRows().size() - 1 : 0;
        show();
    }

    /** Brings the current match into view and selects its row. */
    private void show() {
        // The tab index is the mode minus one, so the mode constants must follow the tab order
        // that DTDEditorInitialize sets up.
        editor.tabs.setSelectedIndex(editor.findMode - 1);
        int row;
        if (editor.findMode == DTDEditor.ATTRIBUTES) {
            // The element is chosen in the chooser before its row is read and selected.
            editor.attrChooser.setSelectedItem(editor.vFindedAttributes.get(editor.findResultPosition));
            row = ((Integer) currentRows().get(editor.findAttributesPosition)).intValue();
        } else {
            row = ((Integer) editor.findResults.get(editor.findResultPosition)).intValue();
        }
        JTable t = table();
        // A stored row past the table's current row count selects nothing.
        if (row < t.getRowCount()) {
            t.setRowSelectionInterval(row, row);
            t.scrollRectToVisible(t.getCellRect(row, 0, true));
        }
    }
}
