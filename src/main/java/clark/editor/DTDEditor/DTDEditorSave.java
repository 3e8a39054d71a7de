/*
 * Turns the DTD editor's tables into DTD text and stores it. hasAllData first commits pending cell
 * edits and checks that every started row is complete. The three add...InBuffer methods then
 * append ELEMENT, ATTLIST and ENTITY declarations to one buffer, and saveDTD compiles that buffer.
 * Element and entity rows are read from the table models; attribute rows are read from
 * editor.elementsHashtable in elementsList order.
 */
package clark.editor.DTDEditor;

import clark.charConverter.CharManager;
import clark.dtd.DTDImpl;
import clark.editor.ClarkEditor;
import clark.loader.Loader;

import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Writes the DTD editor's tables out as DTD text, compiles it and stores it under a name,
 * replacing the DTD of that name when it exists. Wholly empty rows are left out.
 */
class DTDEditorSave {
    private DTDEditor editor;

    DTDEditorSave(DTDEditor editor) {
        this.editor = editor;
    }

    private static String cell(TableModel m, int row, int column) {
        Object o = m.getValueAt(row, column);
        return o == null ? "" : o.toString().trim();
    }

    /**
     * Commits a cell that is being typed into, so its value passes through
     * DTDEditorTableModel.setValueAt and its checks before the rows are read.
     */
    private static void stopEditing(JTable table) {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }

    /** True when every started row is complete; otherwise the user is told which is not. */
    boolean hasAllData() {
        stopEditing(editor.ellTable);
        stopEditing(editor.attrResults);
        stopEditing(editor.entityInfo);
        String message = null;
        TableModel m = editor.ellTable.getModel();
        int count = 0;
        // Each loop stops at the first problem, so only one message is shown.
        for (int i = 0; i < m.getRowCount() && message == null; i++) {
            String name = cell(m, i, 0);
            String content = cell(m, i, 1);
            if (name.length() > 0) {
                count++;
            }
            // A row with neither name nor content is allowed and is later left out.
            if (name.length() == 0 && content.length() > 0) {
                message = "Element in row " + (i + 1) + " has no name!";
            } else if (name.length() > 0 && content.length() == 0) {
                message = "Element '" + name + "' has no content description!";
            }
        }
        // At least one named element is required.
        if (message == null && count == 0) {
            message = "The DTD has no elements!";
        }
        for (ListIterator it = editor.elementsList.listIterator(); it.hasNext() && message == null;) {
            String elem = (String) it.next();
            Vector rows = (Vector) editor.elementsHashtable.get(elem);
            for (int i = 0; rows != null && i < rows.size() && message == null; i++) {
                Vector r = (Vector) rows.get(i);
                String name = ((String) r.get(0)).trim();
                String type = ((String) r.get(1)).trim();
                // A row is incomplete when something is typed in it but it lacks a name or a type.
                // For example, name id with an empty type fails, while a row of three empty cells
                // passes.
                if ((name.length() == 0 || type.length() == 0) && (name + type + r.get(2)).trim().length() > 0) {
                    message = "Attribute in row " + (i + 1) + " of element '" + elem + "' needs a name and a type!";
                }
            }
        }
        m = editor.entityInfo.getModel();
        // Checking starts at row 5 to skip the predefined entities; an entity with a name but no
        // value passes.
        for (int i = 5; i < m.getRowCount() && message == null; i++) {
            if (cell(m, i, 0).length() == 0 && cell(m, i, 1).length() > 0) {
                message = "Entity in row " + (i + 1) + " has no name!";
            }
        }
        if (message != null) {
            JOptionPane.showMessageDialog(editor, message, "Incomplete DTD", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    void addElementsInBuffer(StringBuffer b) {
        TableModel m = editor.ellTable.getModel();
        for (int i = 0; i < m.getRowCount(); i++) {
            // The content cell is written as typed, so a row named a with content (b)* gives
            // <!ELEMENT a (b)*>.
            if (cell(m, i, 0).length() > 0) {
                b.append("<!ELEMENT " + cell(m, i, 0) + " " + cell(m, i, 1) + ">" + CharManager.NL);
            }
        }
    }

    /** One ATTLIST per element with attributes; a default that does not fit its type fails. */
    void addAttributesInBuffer(StringBuffer b) throws Exception {
        for (ListIterator it = editor.elementsList.listIterator(); it.hasNext();) {
            String elem = (String) it.next();
            Vector rows = (Vector) editor.elementsHashtable.get(elem);
            StringBuffer list = new StringBuffer();
            for (int i = 0; rows != null && i < rows.size(); i++) {
                Vector r = (Vector) rows.get(i);
                String name = ((String) r.get(0)).trim();
                // Rows without a name are skipped even when their type or default holds text.
                if (name.length() == 0) {
                    continue;
                }
                String type = ((String) r.get(1)).trim();
                String def = ((String) r.get(2)).trim();
                if (!DTDEditorOperations.fitsType(def, type)) {
                    throw new Exception("Default value '" + def + "' of attribute '" + name + "' of element '" + elem
                        + "' must be among " + type + "!");
                }
                // An empty default is written as #IMPLIED, and #FIXED x becomes #FIXED "x".
                // #REQUIRED and #IMPLIED stay bare, and any other value is quoted.
                if (def.length() == 0) {
                    def = "#IMPLIED";
                } else if (def.startsWith("#FIXED")) {
                    def = "#FIXED " + quote(def.substring(6).trim());
                } else if (!def.equals("#REQUIRED") && !def.equals("#IMPLIED")) {
                    def = quote(def);
                }
                list.append("\t" + name + "\t" + type + "\t" + def + CharManager.NL);
            }
            // An element whose rows all lack names gets no ATTLIST.
            if (list.length() > 0) {
                b.append("<!ATTLIST " + elem + CharManager.NL + list + ">" + CharManager.NL);
            }
        }
    }

    /**
     * Double quotes are used unless the value contains one, in which case single quotes are used;
     * a value such as it's stays in double quotes.
     */
    private static String quote(String s) {
        return s.indexOf('"') == -1 ? "\"" + s + "\"" : "'" + s + "'";
    }

    void addEntitiesInBuffer(StringBuffer b) {
        TableModel m = editor.entityInfo.getModel();
        // Starts at row 5, so the predefined entities are not written out.
        for (int i = 5; i < m.getRowCount(); i++) {
            if (cell(m, i, 0).length() > 0) {
                // The value is quoted as stored, without the trimming that cell applies to the
                // name.
                b.append("<!ENTITY " + cell(m, i, 0) + " " + quote((String) m.getValueAt(i, 1)) + ">" + CharManager.NL);
            }
        }
    }

    /** Compiles the text; a DTD of that name gets the new structure, else the DTD is stored new. */
    void saveDTD(StringBuffer dtdStr, String dtdName) throws Exception {
        // If the DTDImpl constructor throws, the exception reaches the caller and nothing is
        // stored.
        DTDImpl dtd = new DTDImpl(dtdStr.toString());
        if (ClarkEditor.MEMORY.hasDTD(dtdName)) {
            ClarkEditor.MEMORY.replaceDTD(dtdName, dtd);
        } else {
            // A new DTD is registered through Loader, and the editor keeps the name that loadDTD
            // returns.
            editor.dtdName = Loader.loadDTD(dtdName, dtd);
        }
    }
}
