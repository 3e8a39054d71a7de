package clark.tokenizer;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Table of the Element Features dialog. A click in the Element Value column opens the editor of
 * the keys of that row; a cell's full text shows as its tool tip.
 */
public class FeatureTable extends JTable {

    public FeatureTable(FeaturesTableModel model) {
        super(model);
    }

    protected void processMouseEvent(MouseEvent me) {
        super.processMouseEvent(me);
        if (me.getID() == MouseEvent.MOUSE_CLICKED && SwingUtilities.isLeftMouseButton(me)) {
            int row = rowAtPoint(me.getPoint());
            int col = columnAtPoint(me.getPoint());
            if (row != -1 && col != -1 && convertColumnIndexToModel(col) == 3) {
                FeaturesTableModel model = (FeaturesTableModel) getModel();
                model.getModel().editCell(row);
                model.update();
            }
        }
    }

    public String getToolTipText(MouseEvent e) {
        int row = rowAtPoint(e.getPoint());
        int col = columnAtPoint(e.getPoint());
        if (row == -1 || col == -1)
            return null;
        Object o = getValueAt(row, col);
        return (o instanceof String && ((String) o).length() > 0) ? (String) o : null;
    }
}
