package clark.svg.defs;

import clark.svg.layout.LayoutRec;
import clark.svg.layout.SVGLayoutManager;

import javax.swing.table.AbstractTableModel;

// table model for LayoutRecs
public class LayoutTableModel extends AbstractTableModel {

    // private layout this table model is based on
    private SVGLayoutManager layout;

    // constructor
    public LayoutTableModel(SVGLayoutManager layout) {
        this.layout = layout;
    }

    // return the column count
    public int getColumnCount() {
        return 4;
    }

    // return the row count
    public int getRowCount() {
        // if we dont have the user records
        // set yet, just return the meta
        // record fields
        if(layout.getUserRecords() == null)
            return 3;
        // Rows 0 to 2 are always the element, text and comment defaults, and user records follow
        // at index row-3. For example, 2 user records give 5 rows, and row 4 is user record 1.
        return layout.getUserRecords().length + 3;
    }

    // return the value at [row,col]
    public Object getValueAt(int row, int column) {

        LayoutRec t;

        // set the appropriate record
        switch(row) {

            case 0: t = layout.getTagDefault(); break;
            case 1: t = layout.getTextDefault(); break;
            case 2: t = layout.getCommDefault(); break;
            default: t = layout.getUserRecords()[row-3];
        }

        // return the value depending on column number
        switch(column) {

            // should be tag, xpath or blah
            case 0:
            // Default rows show fixed names instead of their contextDef.
            switch(row) {

                case 0: return "Element (def)";
                case 1: return "Text (def)";
                case 2: return "Comments (def)";

                // context type 7 is an xpath context
                default: return
                (t.contextType==7) ?
                "xpath:" + t.contextDef : "tag: <" + t.contextDef + ">";
            }

            case 1: return t.label_expr; // shows labeldef

            // shows shape
            case 2: switch(t.shapeType) {

                // Only shapeType 0 to 2 have names. Any other value is shown as "error".
                case 0: return "Rectangle";
                case 1: return "Rounded Rect";
                case 2: return "Ellipse";
                default: return "error";
            }

            // shows childdef
            case 3: return (t.childDef == null) ? "<no children>" :
                t.childDef;
        }

        // shouldnt get here
        return "";
    }

    // gets the name for the given column number
    public String getColumnName(int column) {

        switch(column) {

            case 0: return "Contexts";
            case 1: return "Label Def";
            case 2: return "Shape";
            case 3: return "Child Def (XPath)";
        }

        // A column outside 0 to 3 gets an empty name.
        return "";
    }

    // get the record for the given row number
    public LayoutRec getRecForRow(int row) {

        switch(row) {
            case 0: return layout.getTagDefault();
            case 1: return layout.getTextDefault();
            case 2: return layout.getCommDefault();
            default: return layout.getUserRecords()[row-3];
        }
    }

    // set the record for the given row (-1 == insert/append to end)
    public void setRecForRow(int row, LayoutRec rec) {

        // Appending always adds a user record, never a default. Rows 0 to 2 replace the defaults,
        // and higher rows replace user record row-3.
        if(row==-1)
            layout.addUserRecord(rec);
        else switch(row) {

            case 0: layout.setTagDefault(rec);
                break;

            case 1: layout.setTextDefault(rec);
                break;

            case 2: layout.setCommDefault(rec);
                break;

            default:
                layout.setUserRecord(row-3, rec);
        }
    }

    // remove record at given row
    public void removeRecAt(int row) {
        layout.removeRecord(row);
    }
}
