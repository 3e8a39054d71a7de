/*
 * Lets the user reorder the values of a SortManager in a JTable. processMouseEvent records the
 * pressed row in pos and, on a right press, shows a menu of the moves allowed for that row.
 * mouseDragged moves the pressed row along with the pointer, and actionPerformed applies the menu
 * choice. Every move goes through SortManager.move.
 */
package clark.tokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * Table of a SortManager. A row is moved by dragging it, or with UP, DOWN, Top and Bottom from
 * the right-click menu.
 */
public class SortTable extends JTable implements MouseMotionListener, ActionListener {

    private SortManager model;

    /** row being dragged, or the row of the last right click */
    private int pos = -1;

    public SortTable(SortManager model) {
        super(model);
        this.model = model;
        addMouseMotionListener(this);
    }

    protected void processMouseEvent(MouseEvent me) {
        if (me.getID() == MouseEvent.MOUSE_PRESSED) {
            // Set on every press, left or right, before the default handling, so a drag starts
            // from the pressed row.
            pos = rowAtPoint(me.getPoint());
            if ((me.getModifiers() & InputEvent.BUTTON3_MASK) != 0 && pos != -1) {
                JPopupMenu menu = new JPopupMenu();
                String[] items = {"UP", "DOWN", "Top", "Bottom"};
                for (int i = 0; i < items.length; i++) {
                    // Even indices (UP, Top) are offered only when pos > 0, odd ones (DOWN,
                    // Bottom) only below the last row; row 0 of 3 gets DOWN and Bottom.
                    if ((i % 2 == 0 && pos > 0) || (i % 2 == 1 && pos < getRowCount() - 1)) {
                        JMenuItem item = new JMenuItem(items[i]);
                        item.addActionListener(this);
                        menu.add(item);
                    }
                }
                menu.show(this, me.getX(), me.getY());
            }
        }
        super.processMouseEvent(me);
    }

    public void mouseDragged(MouseEvent e) {
        int row = rowAtPoint(e.getPoint());
        if (pos != -1 && row != -1 && row != pos) {
            model.move(pos, row);
            // pos follows the moved row, so dragging across several rows moves it one step at a
            // time.
            pos = row;
        }
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void actionPerformed(ActionEvent e) {
        String com = e.getActionCommand();
        int last = getRowCount() - 1;
        // pos still holds the right-clicked row, and the menu offered only targets that are in
        // range.
        model.move(pos, com.equals("UP") ? pos - 1 : com.equals("DOWN") ? pos + 1 : com.equals("Top") ? 0 : last);
    }
}
