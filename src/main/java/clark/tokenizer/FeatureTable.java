package clark.tokenizer;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Table of the Element Features dialog. A click in the Element Value column opens the editor of
 * the keys of that row.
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
}
