package clark.tfsa;

import clark.common.TableHandler;
import clark.editor.ClarkEditor;

import java.util.LinkedList;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over five parallel column lists: left, middle and right regular expression, return
 * markup and comments. A row index addresses the same position in every list, so every edit must
 * touch all five.
 */
public class TFMTableModel extends AbstractTableModel implements TableHandler {
    private LinkedList[] data = new LinkedList[5];
    /**
     * The four vectors are parallel: index i in each describes the same variable.
     */
    private Vector[] vars = new Vector[4]; // contains variables name, grammar, gramarni jadro a isLocked
    /**
     * Every edit sets both modified and save; only the setters clear them.
     */
    public boolean modified = false;
    public boolean save = false;
    private boolean[] visible;

    /**
     * Create a model for the ViewTFM class as a new file if no data is provided
     */
    public TFMTableModel() {
        for ( int i = 0; i < data.length; i++ ) {
            data[i] = new LinkedList();
        }
        vars[0] = new Vector();
        vars[1] = new Vector();
        vars[2] = new Vector();
        vars[3] = new Vector();
        // Guarantees at least one row and one variable, so a new table never opens empty.
        initAbs();
        modified = true;
        save = true;
        // One flag per data column; getRealColumnNumber indexes this array with data column
        // numbers, so its length must match data.length.
        visible = new boolean[5];
        visible[0] = true;
        visible[1] = true;
        visible[2] = true;
        visible[3] = true;
        visible[4] = true;
    }

    /**
     * Create a model for the ViewTFM class and fill it with data of the specified grammar document
     * @param corpusName is the name of the corpus containing the grammar
     * @param docName is the name of the grammar document which data will be shown
     */
    public TFMTableModel(String corpusName, String docName) throws Exception {
        GrammarHolder GHol = new GrammarHolder();
        String err = TFSAIO.loadTFSAData(ClarkEditor.MEMORY.tfsaManager.loadTFSAData(corpusName, docName).getDocumentElement()
																, GHol, corpusName);
	ClarkEditor.clarkFrame.clearStatus();
	// An empty message means the load succeeded; any text aborts construction.
	if ( err.length() != 0 )
	    throw new Exception(err);
	// Unlike the no-argument constructor, a loaded model starts with modified and save both false.
	data = GHol.data;
	vars = GHol.vars;
        initAbs();
        visible = new boolean[5];
        visible[0] = true;
        visible[1] = true;
        visible[2] = true;
        visible[3] = true;
        visible[4] = true;
    }

    /**
     * Create an empty grammar into the memory of object to fill it by gramar
     */
    public void initAbs(){
        // Only the first list is checked, which relies on all five lists having the same length.
        if ( data[0].size() == 0 ) {
            data[0].add("");
            data[1].add("");
            data[2].add("");
            // Same default row as insert; keep the two in step.
            data[3].add("\\w");
            data[4].add("");
        }
        if (vars[0].size() == 0) {
            // Seeds a variable named "A" with empty domain and core lists and the locked flag set.
            // clearVars seeds a blank name instead.
            vars[0].add("A");
            vars[1].add(new LinkedList());
            vars[2].add(new LinkedList());
            vars[3].add(new Boolean(true));
        }
    }

    /**
     * Set the specified column to be hidden
     * @param column is the number of the columnt which will be hidden
     * @param show true means show the column, false means hide the column
     */
    public void setHideMode(int column, boolean show){
        visible[column] = show;
        // The column count changes, so a structure event is needed for the table to rebuild its
        // columns.
        fireTableStructureChanged();
    }

    /**
     * Get an array based on which columns will be hidden or shown
     * @return array of boolean values
     */
    public boolean[] getShow(){
        // Returns the live array; changes made through it fire no event.
        return visible;
    }

    /**
     * Get a number of table columns
     * @return number of table columns
     */
    public int getColumnCount() {
        int count = 0;
        for (int i=0; i<visible.length; i++){
            if (visible[i]) count++;
        }
        return count;
    }

    /**
     * Get a number of table rows
     * @return number of table rows 
     */
    public int getRowCount() { return ( data[0].size() ); }


    /**
     * Get a real index of column calculated from the hidden columns
     * @param real is the number of the column which shoud be translated to index of column in the hash table data
     * @return index of column
     */
    public int getRealColumnNumber(int real){
        // Maps a visible column to a data column by counting visible flags until count reaches
        // real+1. For visible {true,false,true,true,true}, column 1 maps to data column 2. Returns
        // -1 when real is not below the visible count.
        int count = 0;
        for (int i=0; i<data.length; i++){
            if (visible[i]) count++;
            if (count == real+1) return i;
        }
        return -1;
    }

    /**
     * Get a value from the model
     * @param row is the index of the row in the table model
     * @param col is the index of the col in the table model
     * @return value from the model
     */
    public Object getValueAt(int row, int col) {
        return data[getRealColumnNumber(col)].get(row);
    }

    static Class stringClass;

    /**
     * Get the objec type of specified column values
     * @param c is index of requested column 
     * @return class type of column
     */
    public Class getColumnClass(int c) {
        // Caches String.class on first use; every column is treated as text.
        return (stringClass == null) ? (stringClass = lookupClass("java.lang.String")) : stringClass;
    }


    /**
     * Get the name of the specified column
     * @param col is index of requested column 
     * @return name of column
     */
    public String getColumnName(int col) {
        switch( getRealColumnNumber(col) ) {
            case 0:
                return "Left Regular Expression";
            case 1:
                return "Regular Expression";
            case 2:
                return "Right Regular Expression";
            case 3:
                return "Return Markup";
            default:
                // Covers data column 4 and also the -1 returned for an out-of-range column.
                return "Comments";
        }
    }

    /**
     * Get information about whether the specified cell is allowed to be modified or not
     * @param row is index of the requested row
     * @param col is indx of the requested column
     * @return true the cell is allowed to be modified, else false
     */
    public boolean isCellEditable(int row, int col) {
        return true;
    }

    /**
     * Set the value for the specified object in the model
     * @param value is the requested value
     * @param row  is index of the row
     * @param col is index of the column                                               
     */
    public void setValueAt(Object value, int row, int col) {
        data[getRealColumnNumber(col)].set(row, value);
        modified = true;
        save = true;
        fireTableDataChanged();
    }


    /**
     * Change this line and the previous one
     * @param row is the index of the row
     */
    public void up(int row) {
        // Requires row >= 1; row 0 makes get(-1) throw.
        for ( int x = 0; x < data.length; x++ ) {
            Object temp = data[x].get(row-1);
            data[x].set(row-1, data[x].get(row));
            data[x].set(row, temp);
        }
        fireTableDataChanged();
        modified = true;
        save = true;
    }

    /**
     * Change this line and the next one
     * @param row is the index of the row
     */
    public void down(int row) {
        // Requires row < last(); for the last row get(row+1) throws.
        for ( int x = 0; x < data.length; x++ ) {
            Object temp = data[x].get(row+1);
            data[x].set(row+1, data[x].get(row));
            data[x].set(row, temp);
        }
        fireTableDataChanged();
        modified = true;
        save = true;
    }
    
    /**
     * General method which change the values between two rows in the model
     * @param row1 is the index of the first row which should be changed with row2
     * @param row2 is the index of the second row which should be changed with row1
     */
    public void change(int row1, int row2){
	for ( int c = 0; c < data.length; c++ ) {
            Object temp = data[c].get(row1);
            data[c].set(row1, data[c].get(row2));
            data[c].set(row2, temp);
        }
	fireTableDataChanged();
        modified = true;
        save = true;
    }

    /**
     * Get the max indo f the last row in the model
     * @return the max index of the last row in model
     */
    public int last(){
        // Returns -1 when the table has no rows.
        return data[0].size() - 1;
    }

    /**
     * Append an empty line at the end of the data
     * @param row is index of the row
     */
    public void insert(int row) {
        // The row argument is not used; the new row is always appended after the last one.
        data[0].add("");
        data[1].add("");
        data[2].add("");
        data[3].add("\\w");
        data[4].add("");
        fireTableDataChanged();
        modified = true;
        save = true;
    }


    /**
     * Delete this line from the data
     * @param row is index of the row
     */
    public void delete(int row) {
        // The same index is removed from every list to keep them parallel.
        for (int i = 0; i < data.length; i++) {
            data[i].remove(row);
        }
        fireTableDataChanged();
        modified = true;
        save = true;
    }

    /**
     * Clear all empty rows from the current model
     */
    public void clearEmptyRows() {
	// Rows may all be removed here, leaving an empty table; only the variables are refilled.
	clear(data);
	clearVars(vars);
    }

    /**
     * Delete every variable whose name is blank and whose gramatical domain and gramatical core
     * are empty; if no variable remains, an empty one is added
     * 
     * @param LLs is the model with applied variables to the specified grammar from the grammar
     */
    private void clearVars( Vector[] LLs ){
	int i = 0;
	// The index advances only when nothing was removed, because a removal shifts the next entry
	// into position i.
	while ( i != LLs[0].size() ) {
	    // The locked flag is not part of the test; a variable counts as empty on its name, domain
	    // and core alone.
	    if ( ((String)LLs[0].get(i)).trim().length() == 0 &&
		 ((LinkedList)LLs[1].get(i)).size() == 0 &&
		 ((LinkedList)LLs[2].get(i)).size() == 0 ) {
		LLs[0].remove(i);
		LLs[1].remove(i);
		LLs[2].remove(i);
		LLs[3].remove(i);
	    }
	    else i++;
	}
	if ( vars[0].size() == 0 ) {
	    vars[0].add("");
	    vars[1].add(new LinkedList());
	    vars[2].add(new LinkedList());
	    vars[3].add(new Boolean(true));
	}
    }
    
    /**
     * Delete every grammar row whose left, middle and right regular expressions are blank
     * 
     * @param LLs is the grammar model to clear
     */
    public static void clear( LinkedList[] LLs ){
	int i = 0;
	while ( i != LLs[1].size() ) {
	    // Only the three regular expression columns decide emptiness; a row holding only markup or
	    // a comment is still removed.
	    if ( ((String)LLs[0].get(i)).trim().length() == 0 && ((String)LLs[1].get(i)).trim().length() == 0 &&
		 ((String)LLs[2].get(i)).trim().length() == 0 ) {
		LLs[0].remove(i);
		LLs[1].remove(i);
		LLs[2].remove(i);
		LLs[3].remove(i);
		LLs[4].remove(i);
	    }
	    else i++;
	}
    }

    /**
     * Get an array of lists which consists the model of the grammar
     * @return array of lists which consists the model of the grammar
     */
    public LinkedList[] getData(){            
        // Returns the live lists; edits through them fire no events and leave the flags unchanged.
        return data;
    }

    /**
     * Get an array of vectors which consists the model of variables
     * @return array of vector which consists the model of variables
     */
    public Vector[] getVariables(){
        return vars;
    }

    /**
     * Check whether this model has been modified
     * @return true if this model has been modified, else false
     */
    public boolean getModified(){
        return modified;
    }

    /**
     * Set that this model was modified or not
     * @param mod true means this model has been modified
     */
    public void setModified(boolean mod){
        modified = mod;
    }

    /**
     * Get a flag whether the model has alredy been saved or not
     * @return true if the model has alredy been saved, else false
     */
    public boolean getSave(){
        return save;
    }

    /**
     * Set that this model was saved or not
     * @param sv true means this model has alredy been saved
     */
    public void setSave(boolean sv){
        save = sv;
    }

    static Class lookupClass(String nm) {
        try {
            return Class.forName(nm);
        } catch ( ClassNotFoundException e ) {
            // Turns the checked exception into an error for the static class lookup.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
