package clark.tokenizer;

import clark.common.TableHandler;
import clark.editor.ClarkEditor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

/**
 * A primitive tokenizer. Each row names a category and the characters it holds, written as quoted
 * characters or decimal codes, single or as ranges, separated by commas ('A'-'Z','_',32). Every
 * character is a token of its own; the first row holding it gives its category, and characters of
 * no row are Toke.UNKNOWN. Normalization maps a character to another one and, optionally, a
 * category; otherwise a normalized character takes the default category of its row. The sort
 * order lists the categories in the order used when values are compared.
 */
public class TokeManager implements Tokenizer, Serializable, TableHandler {

    private String name;

    /** wcat, val and defaults are parallel: index i of each is row i. */
    private LinkedList wcat = new LinkedList();

    private LinkedList val = new LinkedList();

    private LinkedList defaults = new LinkedList();

    /** character -> normalized character followed by its category, if any */
    private HashMap normSet = new HashMap();

    private LinkedList sort = new LinkedList();

    /** character code -> row, rebuilt after every change of the rows */
    private transient HashMap charRows;

    // undo data
    private transient LinkedList uwcat, uval, udefaults, usort;

    private transient HashMap unorm;

    /**
     * A new, empty primitive tokenizer with one row to edit.
     */
    public TokeManager(String name) {
        this.name = name;
        wcat.add("");
        val.add("");
        defaults.add("");
    }

    /**
     * @param defaults the default category of each row; missing or of another length, each row
     *                 keeps its own category
     * @throws Exception if a row's characters are not written correctly
     */
    public TokeManager(String name, LinkedList wcat, LinkedList val, HashMap normSet, LinkedList defaults)
            throws Exception {
        this.name = name;
        for (int i = 0; i < val.size(); i++) {
            try {
                getCatval((String) val.get(i));
            } catch (Exception e) {
                throw new Exception("Category " + wcat.get(i) + ": " + e.getMessage());
            }
        }
        this.wcat.addAll(wcat);
        this.val.addAll(val);
        if (normSet != null)
            this.normSet.putAll(normSet);
        this.defaults.addAll((defaults != null && defaults.size() == wcat.size()) ? defaults : wcat);
        syncSort();
    }

    /**
     * '1' if the name may name a category (letters, digits and '_'), otherwise the first
     * character that may not.
     */
    public static char testCatName(String catName) {
        String s = catName.trim();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_')
                return c;
        }
        return '1';
    }

    /**
     * Reads a row value such as 'a'-'z','_',32 into the set of character codes (Integer) it holds.
     */
    public static HashSet getCatval(String code) throws Exception {
        HashSet set = new HashSet();
        int[] pos = {0};
        if (code.trim().length() == 0)
            throw new Exception("No characters defined!");
        while (true) {
            int from = readCode(code, pos);
            int to = from;
            if (skip(code, pos) && code.charAt(pos[0]) == '-') {
                pos[0]++;
                to = readCode(code, pos);
                if (to < from)
                    throw new Exception("Empty range ending at position " + pos[0] + "!");
            }
            for (int c = from; c <= to; c++)
                set.add(new Integer(c));
            if (!skip(code, pos))
                return set;
            if (code.charAt(pos[0]) != ',')
                throw new Exception("',' expected at position " + (pos[0] + 1) + "!");
            pos[0]++;
        }
    }

    /** Skips spaces; false at the end of s. */
    private static boolean skip(String s, int[] pos) {
        while (pos[0] < s.length() && s.charAt(pos[0]) == ' ')
            pos[0]++;
        return pos[0] < s.length();
    }

    private static int readCode(String s, int[] pos) throws Exception {
        skip(s, pos);
        int i = pos[0];
        if (i < s.length() && s.charAt(i) == '\'') {
            if (i + 2 >= s.length() || s.charAt(i + 2) != '\'')
                throw new Exception("Character in quotes expected at position " + (i + 1) + "!");
            pos[0] = i + 3;
            return s.charAt(i + 1);
        }
        int j = i;
        while (j < s.length() && s.charAt(j) >= '0' && s.charAt(j) <= '9')
            j++;
        if (j == i || j - i > 5 || Integer.parseInt(s.substring(i, j)) > 0xFFFF)
            throw new Exception("Character or character code expected at position " + (i + 1) + "!");
        pos[0] = j;
        return Integer.parseInt(s.substring(i, j));
    }

    /** The row that holds the character, or -1. */
    private int rowOf(int c) {
        if (charRows == null) {
            charRows = new HashMap();
            // the last row first, so that the first row holding a character wins
            for (int i = val.size() - 1; i >= 0; i--) {
                try {
                    for (Iterator it = getCatval((String) val.get(i)).iterator(); it.hasNext();)
                        charRows.put(it.next(), new Integer(i));
                } catch (Exception e) {
                    // a row not written correctly holds no characters
                }
            }
        }
        Integer row = (Integer) charRows.get(new Integer(c));
        return row == null ? -1 : row.intValue();
    }

    /**
     * @return the category of the character
     */
    public String getTCat(Integer code) {
        int row = rowOf(code.intValue());
        return row == -1 ? Toke.UNKNOWN : (String) wcat.get(row);
    }

    /**
     * Normalizes a character.
     *
     * @param norm gets the normalized character
     * @return the category of the normalized character
     */
    public String getNCat(Integer code, char[] norm) {
        int c = code.intValue();
        norm[0] = (char) c;
        String s = (String) normSet.get(new Character((char) c));
        if (s != null && s.length() > 0) {
            norm[0] = s.charAt(0);
            String cat = s.substring(1).trim();
            if (wcat.contains(cat))
                return cat;
        }
        int row = rowOf(c);
        if (row == -1)
            return Toke.UNKNOWN;
        String def = (String) defaults.get(row);
        return wcat.contains(def) ? def : (String) wcat.get(row);
    }

    /**
     * @return the code of the normalized character
     */
    public Integer getNormCode(Integer code) {
        char[] norm = new char[1];
        getNCat(code, norm);
        return new Integer(norm[0]);
    }

    /**
     * Numbers the categories (from 1) for the automata of the tokenizers built on this one.
     */
    public void generateNumbers(Hashtable hash) {
        LinkedList cats = getCat();
        cats.add(Toke.UNKNOWN);
        for (int i = 0; i < cats.size(); i++) {
            if (!hash.containsKey(cats.get(i)))
                hash.put(cats.get(i), new Integer(i + 1));
        }
    }

    public HashMap getNormalizeSet() {
        return normSet;
    }

    public LinkedList getDefaultCategory() {
        return defaults;
    }

    /**
     * @return the categories in sort order
     */
    public LinkedList getSort() {
        syncSort();
        return sort;
    }

    public void updateOrderCatList(LinkedList list) {
        sort = new LinkedList(list);
        syncSort();
    }

    /** Keeps the sort order to the categories of the rows: old ones out, new ones at the end. */
    private void syncSort() {
        LinkedList cats = getCat();
        sort.retainAll(cats);
        cats.removeAll(sort);
        sort.addAll(cats);
    }

    /**
     * Edits the normalization of the characters of a row.
     */
    public void updateNorm(int row) {
        HashSet codes;
        try {
            codes = getCatval((String) val.get(row));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Invalid characters on this line:\n" + e.getMessage(),
                    "Normalize", JOptionPane.ERROR_MESSAGE);
            return;
        }
        NormalizeManager nm = new NormalizeManager(codes, normSet);
        NormalizeDialog dialog = new NormalizeDialog(nm, (String) wcat.get(row), getCat(), (String) defaults.get(row));
        dialog.setVisible(true);
        HashMap res = dialog.getResult();
        if (res == null)
            return;
        for (Iterator it = codes.iterator(); it.hasNext();)
            normSet.remove(new Character((char) ((Integer) it.next()).intValue()));
        normSet.putAll(res);
        if (dialog.getDefaultCategory() != null)
            defaults.set(row, dialog.getDefaultCategory());
        TokeDialog.updateModified();
    }

    public LinkedList tokenize(String page) {
        LinkedList res = new LinkedList();
        for (int i = 0; i < page.length(); i++)
            res.add(new Toke(getTCat(new Integer(page.charAt(i))), "" + page.charAt(i)));
        return res;
    }

    public LinkedList tokenizeNorm(String page) {
        LinkedList res = new LinkedList();
        char[] norm = new char[1];
        for (int i = 0; i < page.length(); i++) {
            String cat = getNCat(new Integer(page.charAt(i)), norm);
            res.add(new Toke(cat, "" + norm[0], "" + page.charAt(i)));
        }
        return res;
    }

    public String getName() {
        return name;
    }

    public void setTokenizerName(String name) {
        this.name = name;
    }

    /**
     * @return the categories of the rows, each once, in row order
     */
    public LinkedList getCat() {
        LinkedList res = new LinkedList();
        for (int i = 0; i < wcat.size(); i++) {
            String t = ((String) wcat.get(i)).trim();
            if (t.length() > 0 && res.indexOf(t) == -1)
                res.add(t);
        }
        return res;
    }

    public LinkedList getCats() {
        return getCat();
    }

    public void getCats(LinkedList cats) {
        cats.add(new HashSet(getCat()));
    }

    public LinkedList getWCat() {
        return wcat;
    }

    public LinkedList getVal() {
        return val;
    }

    public void undoint() {
        uwcat = new LinkedList(wcat);
        uval = new LinkedList(val);
        udefaults = new LinkedList(defaults);
        usort = new LinkedList(sort);
        unorm = new HashMap(normSet);
    }

    public void undo() {
        if (uwcat == null)
            return;
        wcat = new LinkedList(uwcat);
        val = new LinkedList(uval);
        defaults = new LinkedList(udefaults);
        sort = new LinkedList(usort);
        normSet = new HashMap(unorm);
        charRows = null;
    }

    public void clear() {
        uwcat = null;
        uval = null;
        udefaults = null;
        usort = null;
        unorm = null;
    }

    /**
     * Checks the rows and stores the tokenizer in memory. The tokenizers built on it are compiled
     * again, since its categories may have changed.
     *
     * @return "Tokenizer is successfully saved." and the problems of the tokenizers built on it, or
     *         what is wrong with the rows
     */
    public String save() {
        for (int i = 0; i < wcat.size(); i++) {
            if (((String) wcat.get(i)).trim().length() == 0)
                return "Empty category name on line " + (i + 1) + "!\n";
            try {
                getCatval((String) val.get(i));
            } catch (Exception e) {
                return "Invalid characters on line " + (i + 1) + ":\n" + e.getMessage() + "\n";
            }
        }
        clear();
        charRows = null;
        syncSort();
        ClarkEditor.MEMORY.addTokenizer(name, this);
        undoint();
        StringBuffer res = new StringBuffer("Tokenizer is successfully saved.");
        LinkedList sons = TokenizerCompiler.getSons(this, ClarkEditor.MEMORY);
        TokenizerCompiler.precakToks(this, ClarkEditor.MEMORY);
        for (int i = 0; i < sons.size(); i++) {
            FSATokenizer son = (FSATokenizer) sons.get(i);
            String msg = TokenizerCompiler.compile(son, ClarkEditor.MEMORY);
            if (!son.isCompiled() || msg.indexOf("were not compiled") != -1)
                res.append("\n" + son.getName() + ":\n" + msg);
        }
        return res.toString();
    }

    /**
     * A primitive tokenizer has nothing to compile, so this saves it.
     */
    public String savecomp() {
        return save();
    }

    public boolean isCompiled() {
        return true;
    }

    public boolean isPrimitive() {
        return true;
    }

    public TokeManager getPrimitive() {
        return this;
    }

    public Tokenizer getParent() {
        return null;
    }

    /*
     * TableHandler: the rows as the tokenizer editor's table shows them.
     */
    public void setValueAt(Object value, int row, int col) {
        TokeDialog.updateModified();
        String s = (String) value;
        if (col == 0) {
            char k = testCatName(s);
            if (k != '1') {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Symbol '" + k
                        + "' not allowed in Category Declaration!", "Category Name", JOptionPane.ERROR_MESSAGE);
                return;
            }
            s = s.trim();
            if (s.length() == 0) {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Category name is empty!", "Category Name",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            Object old = wcat.set(row, s);
            for (int i = 0; i < defaults.size(); i++) {
                if ((!"".equals(old) && defaults.get(i).equals(old)) || (i == row && defaults.get(i).equals("")))
                    defaults.set(i, s);
            }
        } else if (col == 1) {
            try {
                getCatval(s);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, e.getMessage(), "Characters",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            val.set(row, s);
        }
        charRows = null;
    }

    public void insert(int row) {
        TokeDialog.updateModified();
        wcat.add(row, "");
        val.add(row, "");
        defaults.add(row, "");
        charRows = null;
    }

    public void delete(int row) {
        TokeDialog.updateModified();
        wcat.remove(row);
        val.remove(row);
        defaults.remove(row);
        charRows = null;
    }

    public void up(int row) {
        change(row - 1, row);
    }

    public void down(int row) {
        change(row, row + 1);
    }

    /**
     * Swaps two rows.
     */
    public void change(int first, int second) {
        TokeDialog.updateModified();
        wcat.set(second, wcat.set(first, wcat.get(second)));
        val.set(second, val.set(first, val.get(second)));
        defaults.set(second, defaults.set(first, defaults.get(second)));
        charRows = null;
    }

    public int last() {
        return wcat.size() - 1;
    }
}
