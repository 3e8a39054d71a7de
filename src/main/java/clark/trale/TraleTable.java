package clark.trale;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * The table of TraleConnect that lists the received results: a narrow number column and the
 * result text, with the full text as tooltip.
 */
public class TraleTable extends JTable {

    public TraleTable(TraleTableManager model) {
        super(model);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        getTableHeader().setReorderingAllowed(false);
        setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        getColumnModel().getColumn(0).setPreferredWidth(40);
        getColumnModel().getColumn(0).setMaxWidth(60);
        getColumnModel().getColumn(1).setPreferredWidth(560);
    }

    public String getToolTipText(MouseEvent e) {
        int row = rowAtPoint(e.getPoint());
        return row == -1 ? null : String.valueOf(getModel().getValueAt(row, 1));
    }
}
