package clark.editor.DTDEditor;

import clark.common.UnifiedTableModel;

import java.util.Vector;

/**
 * Table model of one tab of the DTD editor (type DTDEditor.ELEMENTS, ATTRIBUTES or ENTITIES).
 * Cells are editable except in view mode and in the predefined entity rows; each new value is
 * checked by the editor's operations before it is taken.
 */
class DTDEditorTableModel extends UnifiedTableModel {
    private DTDEditor editor;
    private int type;

    DTDEditorTableModel(Vector rows, String[] titles, DTDEditor editor, int type) {
        super(rows, titles);
        this.editor = editor;
        this.type = type;
        for (int i = 0; i < titles.length; i++) {
            setColumnEditable(i, editor.dtdMode != DTDEditor.VIEW);
        }
    }

    public Class getColumnClass(int column) {
        return String.class;
    }

    public boolean isCellEditable(int row, int column) {
        if (type == DTDEditor.ENTITIES && row < 5) {
            return false;
        }
        return super.isCellEditable(row, column);
    }

    /** Inserts an empty row after row (at the top for -1). */
    public void insertEmptyRow(int row) {
        Vector r = new Vector();
        for (int i = 0; i < getColumnCount(); i++) {
            r.add("");
        }
        insertRow(row + 1, r);
    }

    public void setValueAt(Object value, int row, int column) {
        String s = value.toString().trim();
        String old = (String) getValueAt(row, column);
        if (s.equals(old)) {
            return;
        }
        String elem = null;
        switch (type) {
        case DTDEditor.ELEMENTS:
            if (column == 0) {
                if (!editor.addElement(s, old)) {
                    return;
                }
            } else {
                editor.validateElementRegExpr(s, row);
            }
            break;
        case DTDEditor.ATTRIBUTES:
            elem = (String) editor.attrChooser.getSelectedItem();
            if (!editor.addAttribute(elem, s, row, column)) {
                return;
            }
            break;
        case DTDEditor.ENTITIES:
            String name = column == 0 ? s : (String) getValueAt(row, 0);
            String val = column == 1 ? s : (String) getValueAt(row, 1);
            if (!editor.addEntity(name, val, row, column)) {
                return;
            }
            break;
        }
        super.setValueAt(s, row, column);
        if (elem != null) {
            editor.updateAttributes(elem, row, column);
        }
        fireTableRowsUpdated(row, row);
    }
}
