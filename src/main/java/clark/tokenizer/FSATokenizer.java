package clark.tokenizer;

import clark.common.TableHandler;
import clark.editor.ClarkEditor;
import clark.fa.CharFDA;
import clark.fa.StringEnhancer;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

/**
 * The finite-state transducer that represents the Tokenizer.
 * Contains the definition of a tokenizer together with the
 * compiled FSA if has been already compiled.
 * 
 */
public class FSATokenizer implements Tokenizer, Serializable, TableHandler {
    /**
     * A null value means the tokenizer is not compiled. changePar, save and savecomp reset it,
     * because the automaton depends on the rows and the parent.
     */
    private CharFDA fa;

    private String fsaname;

    private Tokenizer parent;

    private String tname;

    /**
     * tcat and tval are parallel lists: the same index is one table row. insert, delete, up, down
     * and change always update both together.
     */
    private LinkedList tcat = new LinkedList();

    private LinkedList tval = new LinkedList();

    // undo data
    private LinkedList ucat;

    private LinkedList uval;

    private Tokenizer uparent;

    public static final StringEnhancer se = new TokenizerStringEnhancer();

    /**
     * Creates a new tokenizer from the GUI and assigns it to a parent.
     * 
     * @param tname
     *            The tokenizer name
     * @param parent
     *            The parent
     */
    public FSATokenizer(String tname, Tokenizer parent) {
        this.tname = tname;
        this.parent = parent;
        // A new tokenizer starts with one empty row so the table has a row to edit.
        tcat.add("");
        tval.add("");
    }

    /**
     * Creates a new tokenizer from a saved objcts
     * 
     * @param tname
     *            The tokenizer name
     * @param cats
     *            The list of all categories
     * @param vals
     *            The list of all values
     * @param parent
     *            The parent
     */
    public FSATokenizer(String tname, LinkedList cats, LinkedList vals, Tokenizer parent) {
        this.tname = tname;
        this.parent = parent;
        // The entries are copied into this tokenizer's own lists, so later changes to cats or vals
        // do not reach it.
        tcat.addAll(cats);
        tval.addAll(vals);
    }

    /**
     * Returns all categories for this tokenizer
     * 
     * @return all categories
     */
    public LinkedList getWCat() {
        // This returns the live list, not a copy. Changing it changes the tokenizer's rows, and
        // the same holds for getVal.
        return tcat;
    }

    /**
     * Returns categories for this tokenizer and all parents
     * 
     * @return A LinkedList of all categories in the tree
     */
    public LinkedList getCats() {
        // Parent categories come first. Own categories are appended only if not already present,
        // so order is kept without duplicates.
        LinkedList res = parent.getCats();
        String t;
        for (int i = 0; i < tcat.size(); i++) {
            t = (String) tcat.get(i);
            if (res.indexOf(t) == -1)
                res.add(t);
        }
        return res;
    }

    /**
     * Returns all categories of this tokenizer
     * 
     * @return a list of all categories in this tokenizer
     */
    public LinkedList getCat() {
        LinkedList res = new LinkedList();
        String t;
        for (int i = 0; i < tcat.size(); i++) {
            t = (String) tcat.get(i);
            if (res.indexOf(t) == -1)
                res.add(t);
        }
        return res;
    }

    /**
     * Returns the compiled FSA if has been already compiled
     * 
     * @return the compiled FSA if has been already compiled
     */
    public CharFDA getCharFDA() {
        return fa;
    }

    /**
     * Returns the value list
     * 
     * @return the value list
     */
    public LinkedList getVal() {
        return tval;
    }

    /**
     * Needed for the compiler
     * 
     * @return The length minus one
     */
    public int last() {
        // This is the index of the last row, or -1 when there are no rows.
        return tcat.size() - 1;
    }

    /**
     * Needed for the tokenizer: return false
     * 
     * @return false
     */
    public boolean isPrimitive() {
        return false;
    }

    /**
     * Returns true if the tokenizer has been compiled
     * 
     * @return true if the tokenizer has been compiled
     */
    public boolean isCompiled() {
        if (fa != null)
            return true;

        return false;
    }

    /**
     * Returns all categories for this tokenizer
     * 
     * @param res
     *            The list containing all categories
     */
    public void getCats(LinkedList res) {
        Tokenizer temp = getParent();
        // The parent fills res first, so this tokenizer's set of categories is added after its
        // ancestors' entries.
        temp.getCats(res);

        HashSet temps = new HashSet();
        for (Iterator it = tcat.iterator(); it.hasNext();)
            temps.add(it.next());

        res.add(temps);
    }

    /**
     * Sets the tokenizer name
     * 
     * @param tname
     *            The name
     */
    public void setTokenizerName(String tname) {
        this.tname = tname;
    }

    /**
     * Returns the name of the tokenizer
     * 
     * @return The name of the tokenizer
     */
    public String getName() {
        return tname;
    }

    /**
     * Return the primitive tokenizer in the hierarchy where the tokenizer is
     * placed.
     * 
     * @return The primitive tokenizer in the hierarchy
     */
    public TokeManager getPrimitive() {
        Tokenizer temp = this;
        // This walk assumes every parent chain ends in a primitive tokenizer that is a
        // TokeManager. Rejecting cycles in changePar keeps it finite.
        while (!temp.isPrimitive()) {
            temp = temp.getParent();
        }

        return (TokeManager) temp;
    }

    /**
     * Return the parent tokenizer
     * 
     * @return The parent tokenizer
     */
    public Tokenizer getParent() {
        return parent;
    }

    /**
     * Set the compiled automata
     * 
     * @param fa
     *            The compiled automaton of the tokenizer
     */
    public void setFA(CharFDA fa) {
        this.fa = fa;
    }

    /**
     * Check for cycles in the tokenizer hierarchy
     * 
     * @param tok
     *            The tokenizer
     * @return true for cycle existence; otherwise false
     */
    boolean cycle(Tokenizer tok) {
        if (tok.isPrimitive())
            return false;

        Tokenizer t = tok.getParent();
        // Ancestors are matched by name, not identity. A tok that is itself named like this
        // tokenizer is rejected in changePar before this check.
        while (!t.isPrimitive() && !t.getName().equals(getName()))
            t = t.getParent();
        if (t.isPrimitive())
            return false;

        return true;
    }

    /**
     * Change the tokenizer parent
     * 
     * @param tok
     *            The parent
     */
    public void changePar(Tokenizer tok) {
        // Both checks run before parent is assigned, so a rejected change leaves the tokenizer
        // untouched.
        if (tok.getName().equals(tname)) {
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Parent and Child are the same!", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (cycle(tok)) {
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Tokenizer is nod correct. Cycle created!", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        parent = tok;

        TokeDialog.updateModified();
        TokeDialog.parenttoke.setText(tok.getName());

        fa = null;
    }

    /**
     * Add one element in the category and value stack
     * 
     * @param row
     *            The location
     */
    public void insert(int row) {
        TokeDialog.updateModified();

        tcat.add(row, "");
        tval.add(row, "");
    }

    /**
     * Remove one element in the category and value stack
     * 
     * @param row
     *            The location
     */
    public void delete(int row) {
        TokeDialog.updateModified();

        tcat.remove(row);
        tval.remove(row);
    }

    /**
     * Save the tokenizer in memory Try to compile the tokenizer
     * 
     * @return A string containing save message
     */
    public String save() {
        // Any old undo snapshot is dropped, the tokenizer is stored in MEMORY under tname, and a
        // fresh snapshot of the saved state is taken. If the user declines, precakToks runs
        // instead of compile.
        clear();
        ClarkEditor.MEMORY.addTokenizer(tname, this);
        undoint();
        fa = null;

        StringBuffer comp = new StringBuffer();
        comp.append("Tokenizer is successfully saved.\n");

        int rez2 = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
                "Tokenizer saved successfully!\n" + "Compile the tokenizer?", "Saved", JOptionPane.YES_NO_OPTION);

        if (rez2 == JOptionPane.YES_OPTION) {
            comp.append(TokenizerCompiler.compile(this, ClarkEditor.MEMORY));
        } else {
            TokenizerCompiler.precakToks(this, ClarkEditor.MEMORY);

            comp
                    .append("Tokenizer is not compiled!\n Also all tokenizers"
                            + " in the hierarchy below it\n" + "are not compiled!");
        }
        return comp.toString();
    }

    /**
     * Save and compile tokenizer Do not ask user whether to compile
     * 
     * @return A string containing compilation message
     */
    public String savecomp() {
        clear();

        StringBuffer comp = new StringBuffer();
        comp.append("Tokenizer is successfully saved.\n");

        ClarkEditor.MEMORY.addTokenizer(tname, this);
        fa = null;
        undoint();

        comp.append(TokenizerCompiler.compile(this, ClarkEditor.MEMORY));
        return comp.toString();
    }

    /**
     * Move one element up, swap with info in the 'above' row
     * 
     * @param row
     *            Row to move up
     */
    public void up(int row) {
        // row must be at least 1. Unlike insert and delete, moving rows does not mark the dialog
        // modified.
        Object temp = tcat.get(row - 1);
        tcat.set(row - 1, tcat.get(row));
        tcat.set(row, temp);

        temp = tval.get(row - 1);
        tval.set(row - 1, tval.get(row));
        tval.set(row, temp);
    }

    /**
     * Move one element down, swap with info in the 'below' row
     * 
     * @param row
     *            Row to move down
     */
    public void down(int row) {
        // row must be below the last index, because row + 1 is read.
        Object temp = tcat.get(row + 1);
        tcat.set((row + 1), tcat.get(row));
        tcat.set(row, temp);

        temp = tval.get(row + 1);
        tval.set((row + 1), tval.get(row));
        tval.set(row, temp);
    }

    /**
     * Swap contents of 'first' and 'second' rows
     * 
     * @param first
     *            row number
     * @param second
     *            row number
     */
    public void change(int first, int second) {
        Object temp = tval.get(first);
        tval.set(first, tval.get(second));
        tval.set(second, temp);

        temp = tcat.get(first);
        tcat.set(first, tcat.get(second));
        tcat.set(second, temp);
    }

    /**
     * Tokenize a string
     * 
     * @param s
     *            Input String
     * @return A list with the tokenized results
     */
    public LinkedList tokenize(String s) {
        return ApplyTokenizer.tokenizeStart(s, this, false);
    }

    /**
     * Tokenize a string and normalize the results
     * 
     * @param s
     *            Input String
     * @return A list with the tokenized results
     */
    public LinkedList tokenizeNorm(String s) {
        return ApplyTokenizer.tokenizeStart(s, this, true);
    }

    /**
     * Save internal info for later use in undo
     */
    public void undoint() {
        ucat = new LinkedList();
        uval = new LinkedList();
        ucat.addAll(tcat);
        uval.addAll(tval);
        uparent = parent;
    }

    /**
     * Undo changes, restore from saved data
     */
    public void undo() {
        tcat = new LinkedList();
        tval = new LinkedList();
        tcat.addAll(ucat);
        tval.addAll(uval);
        parent = uparent;
        TokeDialog.parenttoke.setText(uparent.getName());
    }

    /**
     * Clear stored info for undo
     */
    public void clear() {
        ucat = null;
        uval = null;
        uparent = null;
    }

    /*
     * The following methods implement the TableHandler interface
     */
    public void setValueAt(Object val, int row, int col) {
        TokeDialog.updateModified();

        // testCatName returns '1' for an acceptable name, and otherwise the offending character,
        // which is shown to the user. A rejected or blank name leaves the row unchanged, but the
        // dialog is still marked modified.
        char k = '1';
        switch (col) {
        case 0:
            k = TokeManager.testCatName((String) val);
            if (k == '1') {
                if (((String) val).trim().equals(""))
                    JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Category name is empty!", "Category Name",
                            JOptionPane.ERROR_MESSAGE);

                else
                    tcat.set(row, val);
            } else
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Symbol '" + k
                        + "' not allowed in Category Declaration!", "Category Name", JOptionPane.ERROR_MESSAGE);

            break;

        case 1:
            // Values are stored as given, with no check.
            tval.set(row, val);
        default:
            break;
        }
    }

}
