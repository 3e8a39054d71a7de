/*
 * Swing table for concordance rows. Keystrokes pass through the keyboard manager and, when the
 * auxiliary keyboard is on, get a substituted character. Row or column selection changes tell the
 * owning dialog the selected row. A right-click stores the clicked cell in fields and shows a
 * one-item popup; actionPerformed reads those fields later to open a CellViewDialog for that cell.
 * Only comment-column edits are written back to the model.
 */
package clark.extract;

import clark.editor.ClarkEditor;
import clark.editor.KeyboardManager.KeyboardManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;

/**
 * Table showing the concordance rows of a TableViewDialog.
 */
public class TableViewTable
    extends JTable
    implements java.awt.event.ActionListener {

    /**
     * Cell under the last right-click; actionPerformed reads these after the popup item fires.
     */
    private int row = 0;
    private int col = 0;
    /**
     * Popup position, -1 until the first right-click.
     */
    private int x = -1;
    private int y = -1;
    private TableViewDialog parent;

    public TableViewTable(TableViewModel model, TableViewDialog parent){
        super(model);
        this.parent = parent;
	enableEvents(500L);
    }

    protected void processKeyEvent(KeyEvent e){
	KeyboardManager.check4keys(e);

        // The substitution happens before super so the table sees the replaced character.
        if (ClarkEditor.auxKeyboardInUse)  // if using auxillary characters, check with aux keyboard to see if e's char needs to be changed
	    e.setKeyChar(KeyboardManager.getAuxChar( e.getKeyChar() ));
        super.processKeyEvent(e); // if auxchars correction changed it while in here, that's fine
    }

    public void columnSelectionChanged(ListSelectionEvent e){
        if (parent == null)
            return;

        // getSelectedRow gives -1 when nothing is selected, and that value is passed on as is.
        parent.updateChangeBox(getSelectedRow());
        super.columnSelectionChanged(e);
    }

    public void valueChanged(ListSelectionEvent e){
        if (parent != null)
            parent.updateChangeBox(getSelectedRow());

        super.valueChanged(e);
    }

    public String getText(int row, int col){
        // Reads through the model's getRealValueAt rather than getValueAt, so the model must be a
        // TableViewModel.
        return ( (TableViewModel) getModel()).getRealValueAt(row, col);        
    }

    protected void processMouseEvent(MouseEvent e){
        // Right button only; the popup is built before the event continues to JTable.
        if ((e.getModifiers()&e.BUTTON3_MASK) > 0){
            row = rowAtPoint(e.getPoint());
            col = columnAtPoint(e.getPoint());

            JPopupMenu jpop = new JPopupMenu();
            JMenuItem item = null;

            // Columns 0 and 2 offer "View Cell", 1 and 3 "Edit Comment"; any other index, such as
            // -1 from a click past the last column, leaves item null.
            switch(col){
                case 0:
                    item = new JMenuItem("View Cell");
                    break;
                case 1:
                    item = new JMenuItem("Edit Comment");
                    break;
                case 2:
                    item = new JMenuItem("View Cell");
                    break;
                case 3:
                    item = new JMenuItem("Edit Comment");
                    break;
            }

            // no menu when the click is outside every column
            if (item != null) {
                item.addActionListener(this);
                jpop.add(item);

                x = e.getX();
                y = e.getY();

	        jpop.show(this, x, y);
            }
        }
        super.processMouseEvent(e);
    }

    public void actionPerformed(ActionEvent e){
        if (e.getActionCommand().equals("View Cell") ||
            e.getActionCommand().equals("Edit Comment")){
            // E.g. a right-click on row 4, column 1 opens the column 3 text titled "Comment on row
            // 4"; col keeps the value 3 until the next right-click.
            if (col == 1) col = 3; //make the action identical for col 1 and 3 (IC and Comment)

            String titleString = null;

            switch(col){
                case 0:
                    titleString = "Left Context on row " + row;
                    break;
                case 1:
                    titleString = "Comment on row " + row;
                    break;
                case 2:
                    titleString = "Right Context on row " + row;
                    break;
                case 3:
                    titleString = "Comment on row " + row;
                    break;
            }

            // The last argument is true only for the comment column.
            CellViewDialog cvd = new CellViewDialog(parent, getText(row, col), titleString, (col == 3));

            String newText = cvd.showx(); // save the new comment          
            // A null result from showx leaves the model untouched; firing the update repaints the
            // edited cell.
            if (col == 3 && newText != null){ // if they edited the comment, change the data and fire an update
                ( (TableViewModel) getModel()).setValueAt(newText, row, col);
	    	( (TableViewModel) getModel()).fireTableCellUpdated(row, col);
            }
        }
    }
}
