package clark.editor.DTDEditor;

import clark.validator.Validator;

import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Checks the values typed into the DTD editor's tables and keeps the editor's lists of element,
 * attribute and entity names in step with them. A rejected value is explained to the user.
 */
class DTDEditorOperations {
    private DTDEditor editor;

    DTDEditorOperations(DTDEditor editor) {
        this.editor = editor;
    }

    private boolean reject(String message) {
        JOptionPane.showMessageDialog(editor, message, "Error in DTD Construction", JOptionPane.ERROR_MESSAGE);
        return false;
    }

    private boolean checkName(String name, String kind) {
        if (name.length() == 0 || Validator.testTagname(name) != -1) {
            return reject("Invalid " + kind + " name '" + name + "'!");
        }
        return true;
    }

    /**
     * elem is typed over the name cont of an element row ("" in a new row). A valid name that no
     * other element has replaces cont everywhere and takes over its attributes.
     */
    boolean addElement(String elem, String cont) {
        if (!checkName(elem, "element")) {
            return false;
        }
        if (editor.elementsList.contains(elem)) {
            return reject("Element '" + elem + "' is already defined!");
        }
        Vector attrs = null;
        if (cont.length() > 0) {
            editor.elementsList.remove(cont);
            editor.attrChooser.removeItem(cont);
            attrs = (Vector) editor.elementsHashtable.remove(cont);
        }
        if (attrs == null) {
            attrs = new Vector();
            attrs.add(emptyRow());
        }
        editor.dtdEditorInitialize.insertStringInSortedList(editor.elementsList, elem);
        editor.attrChooser.insertItemAt(elem, editor.elementsList.indexOf(elem) + 1);
        editor.elementsHashtable.put(elem, attrs);
        return true;
    }

    static Vector emptyRow() {
        Vector row = new Vector();
        row.add("");
        row.add("");
        row.add("");
        return row;
    }

    /**
     * Checks value attr for the cell (row, column) of the attribute table of element elem: a name
     * no other row has, a DTD attribute type, or a default that fits the row's type.
     */
    boolean addAttribute(String elem, String attr, int row, int column) {
        Vector rows = (Vector) editor.elementsHashtable.get(elem);
        if (rows == null) {
            return reject("Choose an element first!");
        }
        Vector r = (Vector) rows.get(row);
        switch (column) {
        case 0:
            if (!checkName(attr, "attribute")) {
                return false;
            }
            for (int i = 0; i < rows.size(); i++) {
                if (i != row && attr.equals(((Vector) rows.get(i)).get(0))) {
                    return reject("Attribute '" + attr + "' is already defined for element '" + elem + "'!");
                }
            }
            return true;
        case 1:
            if (attr.startsWith("(")) {
                if (!attr.endsWith(")") || enumValues(attr) == null) {
                    return reject("Invalid enumeration " + attr + "!");
                }
                return true;
            }
            String[] types = {"CDATA", "ID", "IDREF", "IDREFS", "NMTOKEN", "NMTOKENS", "ENTITY", "ENTITIES"};
            for (int i = 0; i < types.length; i++) {
                if (types[i].equals(attr)) {
                    return true;
                }
            }
            return reject("Invalid attribute type '" + attr + "'!");
        default:
            if (!fitsType(attr, (String) r.get(1))) {
                return reject("Default value '" + attr + "' must be among " + r.get(1) + "!");
            }
            return true;
        }
    }

    /** The members of an enumeration "(a|b)", or null when one is not a name token. */
    private static LinkedList enumValues(String type) {
        LinkedList values = new LinkedList();
        String[] parts = type.substring(1, type.length() - 1).split("\\|", -1);
        for (int i = 0; i < parts.length; i++) {
            String v = parts[i].trim();
            if (v.length() == 0 || v.indexOf(' ') != -1) {
                return null;
            }
            values.add(v);
        }
        return values;
    }

    /** A keyword default always fits; a value must be a member of an enumeration type. */
    static boolean fitsType(String def, String type) {
        if (def.equals("#REQUIRED") || def.equals("#IMPLIED") || def.length() == 0 || !type.startsWith("(")) {
            return true;
        }
        if (def.startsWith("#FIXED")) {
            def = def.substring(6).trim();
        }
        LinkedList values = enumValues(type);
        return values != null && values.contains(def);
    }

    /**
     * Follows a change of the cell (row, column) of element elem's attributes: a new name renews
     * the list of attribute names, a new type drops a default that no longer fits it.
     */
    void updateAttributes(String elem, int row, int column) {
        Vector rows = (Vector) editor.elementsHashtable.get(elem);
        if (column == 0) {
            editor.attributesList = new LinkedList();
            for (int i = 0; i < rows.size(); i++) {
                String name = (String) ((Vector) rows.get(i)).get(0);
                if (name.length() > 0) {
                    editor.dtdEditorInitialize.insertStringInSortedList(editor.attributesList, name);
                }
            }
        }
        if (column == 1) {
            Vector r = (Vector) rows.get(row);
            if (!fitsType((String) r.get(2), (String) r.get(1))) {
                r.set(2, "#IMPLIED");
            }
        }
    }

    /**
     * Checks the entity row (row) whose name is ent and value val after its cell in column
     * changed: the name must be new, the value must not hold both kinds of quote.
     */
    boolean addEntity(String ent, String val, int row, int column) {
        if (column == 0) {
            if (!checkName(ent, "entity")) {
                return false;
            }
            if (editor.entitiesList.contains(ent) || editor.entityStandart.contains(ent)) {
                return reject("Entity '" + ent + "' is already defined!");
            }
            editor.entitiesList.remove(editor.entityInfo.getValueAt(row, 0));
            editor.dtdEditorInitialize.insertStringInSortedList(editor.entitiesList, ent);
            return true;
        }
        if (val.indexOf('"') != -1 && val.indexOf('\'') != -1) {
            return reject("The value of an entity cannot contain both ' and \" !");
        }
        return true;
    }

    void clear() {
        editor = null;
    }
}
