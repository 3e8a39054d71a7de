/*
 * Shows a tokenizer's category lines in a Swing table as two string columns, taken from its
 * parallel wcat and val lists, and passes edits back to the tokenizer.
 */
package clark.tokenizer;

import javax.swing.table.AbstractTableModel;

public class TokenizerTableModel extends AbstractTableModel {
    private Tokenizer model;

    public TokenizerTableModel(Tokenizer model) {
        this.model = model;
    }
    public Tokenizer getModel() {
        return model;
    }
    public void setModel(Tokenizer model) {
        this.model = model;
    }
    /**
     * The String class is looked up once and cached in stringClass.
     */
    public Class getColumnClass(int param) {
        return stringClass==null?(stringClass=classForName("java.lang.String")):stringClass;
    }
    public int getColumnCount() {
        return 2;
    }
    /**
     * Row r shows wcat[r] in column 0 and val[r] in column 1.
     */
    public Object getValueAt(int param1, int param2) {
        switch (param2) {
        case 0:
            return model.getWCat().get(param1);
        case 1:
            return model.getVal().get(param1);
        default:
            return "";
        }
    }
    /**
     * Every cell is read-only for the tokenizer named "Default" and editable for any other.
     */
    public boolean isCellEditable(int param1, int param2) {
 	if (model.getName().equals("Default"))
         return false;
 	else
 	return true;
 }
    public String getColumnName(int p) {
        switch(p){
        case 0:
            return "Category";
        case 1:
            return "Expression";
        default:
            return "";
        }
    }
 /**
  * Primitive tokenizers are cast to TokeManager and others to FSATokenizer. The full-data event
  * also picks up a changed row count.
  */
 public void setValueAt(Object value, int row, int col){
 	if (model.isPrimitive()) {
 	((TokeManager)model).setValueAt(value,row,col);
 	}
 	else ((FSATokenizer)model).setValueAt(value,row,col);

 	fireTableDataChanged();
 }

    public int getRowCount() {
            return model.getWCat().size();
    }
    static Class stringClass;

    static Class classForName(String param1) {
        try {
            return Class.forName(param1);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

  }
