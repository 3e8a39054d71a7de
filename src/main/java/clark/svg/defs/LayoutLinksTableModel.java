package clark.svg.defs;

import clark.svg.layout.LayoutLinkRec;
import clark.svg.layout.SVGLayoutManager;

import javax.swing.table.AbstractTableModel;

// table model for LayoutLinkRecs
public class LayoutLinksTableModel extends AbstractTableModel {

    // the layout this table is based on
    private SVGLayoutManager layout;

    // constructs a LayoutLinksTableModel based on the given SVGLayoutManager
    public LayoutLinksTableModel(SVGLayoutManager layout) {
        this.layout = layout;
    }

    // get the column count
    public int getColumnCount() {
        return 2;
    }

    // get the row count
    public int getRowCount() {
        // A null link array shows as an empty table, so the unguarded accessors below are only
        // reached for rows under this count.
        if(layout.getLinks()==null) return 0;
        return layout.getLinks().length;
    }

    // get a value
    public Object getValueAt(int row, int column) {
        // Column 0 is the target. Any other column number returns the reference.
        if(column == 0) {
            return layout.getLinks()[row].targetDef;
        }
        else {
            return layout.getLinks()[row].referenceDef;
        }
    }

    // get the name for a column
    public String getColumnName(int column) {
        if(column == 0)
            return "Targets";
        return "References";
    }

    // get the record at a given row
    public LayoutLinkRec getRecForRow(int row) {
        return layout.getLinks()[row];
    }

    // set a record at a given row (-1 == append)
    public void setRecForRow(int row, LayoutLinkRec rec) {
        // A row of -1 appends a new link. Any other row replaces the link already at that index.
        if(row==-1)
            layout.addLink(rec);
        else
            layout.setLinkAt(row, rec);
    }

    // remove a record at a given row
    public void removeRecAt(int row) {
        layout.removeLink(row);
    }
}
