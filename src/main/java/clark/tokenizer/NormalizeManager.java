package clark.tokenizer;

import clark.editor.ClarkTextField;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of the normalization of the characters of one tokenizer row: character, code,
 * normalized character, its code and its category (" " for the row's default category). The last
 * three are editable.
 */
public class NormalizeManager extends AbstractTableModel {

    private static final String[] NAMES = {"Character", "Code", "Normalized", "Normalized Code", "Category"};

    /** parallel lists: character code (Integer), normalized character (String), category */
    private LinkedList codes;

    private LinkedList norms = new LinkedList();

    private LinkedList cats = new LinkedList();

    /**
     * @param chars   the codes (Integer) of the characters of the row
     * @param normSet the normalization of the tokenizer: character -> normalized character and category
     */
    public NormalizeManager(HashSet chars, HashMap normSet) {
        codes = new LinkedList(chars);
        Collections.sort(codes);
        for (int i = 0; i < codes.size(); i++) {
            char c = (char) ((Integer) codes.get(i)).intValue();
            String s = (String) normSet.get(new Character(c));
            if (s == null || s.length() == 0)
                s = "" + c;
            norms.add(s.substring(0, 1));
            cats.add(s.substring(1).trim().length() == 0 ? " " : s.substring(1).trim());
        }
    }

    public int getRowCount() {
        return codes.size();
    }

    public int getColumnCount() {
        return NAMES.length;
    }

    public String getColumnName(int col) {
        return NAMES[col];
    }

    public Class getColumnClass(int col) {
        return (col == 2 || col == 3) ? ClarkTextField.class : String.class;
    }

    public boolean isCellEditable(int row, int col) {
        return col >= 2;
    }

    public Object getValueAt(int row, int col) {
        switch (col) {
        case 0:
            return "" + (char) ((Integer) codes.get(row)).intValue();
        case 1:
            return codes.get(row).toString();
        case 2:
            return norms.get(row);
        case 3:
            return "" + (int) ((String) norms.get(row)).charAt(0);
        default:
            return cats.get(row);
        }
    }

    /**
     * A normalized character is given as the character itself (column 2) or its decimal code
     * (column 3); other input is ignored.
     */
    public void setValueAt(Object value, int row, int col) {
        String s = value == null ? "" : value.toString();
        if (col == 2 && s.length() > 0) {
            norms.set(row, s.substring(0, 1));
        } else if (col == 3) {
            try {
                int c = Integer.parseInt(s.trim());
                if (c >= 0 && c <= 0xFFFF)
                    norms.set(row, "" + (char) c);
            } catch (NumberFormatException e) {
                return;
            }
        } else if (col == 4 && s.length() > 0) {
            cats.set(row, s);
        }
        fireTableRowsUpdated(row, row);
    }

    /**
     * @return character -> normalized character followed by its category, for every character
     *         that is changed or gets a category of its own
     */
    public HashMap getNormValue() {
        HashMap res = new HashMap();
        for (int i = 0; i < codes.size(); i++) {
            char c = (char) ((Integer) codes.get(i)).intValue();
            String n = (String) norms.get(i);
            String cat = ((String) cats.get(i)).trim();
            if (n.charAt(0) != c || cat.length() > 0)
                res.put(new Character(c), n + cat);
        }
        return res;
    }
}
