/*
 * A JTable for tokenizer and other TableHandler models that lets the user reorder, insert, delete,
 * move and edit rows with the mouse. A left press records the starting row, dragging asks the
 * model to change rows as the pointer crosses them, and a right click builds a popup whose
 * commands actionPerformed sends to the model. The row is shared between these handlers through
 * pos, so commands act on the row last clicked. When the table was built from a
 * TokenizerTableModel, parent is refreshed after each change; otherwise no refresh is done here.
 */
package clark.tokenizer;

import clark.common.TableHandler;
import clark.editor.ClarkEditor;
import clark.editor.KeyboardManager.KeyboardManager;
import clark.extract.CellViewDialog;
import clark.tfsa.TFSAEFTableModel;
import clark.tfsa.VariableTableModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * A table that handles the list of tokenizers
 */
public class TokeTable extends JTable implements ActionListener, MouseMotionListener {

    /**
     * Row under the pointer at the last press, right click or drag; -1 means no row, and
     * actionPerformed then ignores commands.
     */
    private int pos = -1;

    /**
     * Row where the current drag is; it follows the pointer so each step compares against the
     * previous row.
     */
    private int old = -1;

    private int mode;

    /**
     * View column of the last right click, converted to a model index only when Edit Cell runs.
     */
    private int col = 0;

    private TableHandler model;

    /**
     * Set only by the tokenizer constructor; null otherwise, so every refresh call below is
     * skipped.
     */
    private TokenizerTableModel parent;

    private int x = -1, y = -1;

    private boolean primitive;

    /**
     * Constructor for Tokenizers
     */
    public TokeTable(TokenizerTableModel pare) {
        super(pare);
        // A tokenizer named Tokenizer.DEFAULT gets no popup menu.
        primitive = pare.getModel().getName()
                .equals(Tokenizer.DEFAULT);
        model = (TableHandler) pare.getModel();
        parent = pare;
        addMouseMotionListener(this);
        enableEvents(MouseEvent.MOUSE_DRAGGED);
        enableEvents(MouseEvent.MOUSE_PRESSED);
        enableEvents(MouseEvent.MOUSE_RELEASED);
        enableEvents(MouseEvent.MOUSE_CLICKED);
        enableEvents(MouseEvent.MOUSE_MOVED);
    }

    /**
     * Constructor for other tables that needs JTABLE functionality
     */
    public TokeTable(TableHandler mod) {
        // The handler must also be an AbstractTableModel for this cast to succeed.
        super((AbstractTableModel) mod);
        model = mod;
        addMouseMotionListener(this);
        enableEvents(MouseEvent.MOUSE_DRAGGED);
        enableEvents(MouseEvent.MOUSE_PRESSED);
        enableEvents(MouseEvent.MOUSE_RELEASED);
        enableEvents(MouseEvent.MOUSE_CLICKED);
        enableEvents(MouseEvent.MOUSE_MOVED);
    }

    /**
     * Marks this table as primitive: right clicks then show no popup menu
     */
    public void setPrimitive() {
        primitive = true;
    }

    protected void processKeyEvent(KeyEvent evt) {
        // KeyboardManager stuff
        KeyboardManager.check4keys(evt);
        // While the auxiliary keyboard is active, the typed character is replaced by its mapped
        // one before JTable handles it.
        if (ClarkEditor.auxKeyboardInUse) {
            evt.setKeyChar(KeyboardManager.getAuxChar(evt.getKeyChar()));
        }
        super.processKeyEvent(evt);
    }

    /**
     * @return The value of the cell under the cursor
     */
    public String getToolTipText(MouseEvent e) {
        String tip = "";
        try {
            // Outside any row rowAtPoint gives -1, getValueAt then throws, and the catch leaves
            // the empty tip; non-String cells also give "".
            Object o = getValueAt(rowAtPoint(e.getPoint()),
                    columnAtPoint(e.getPoint()));
            if (!(o instanceof String)) return "";
            tip = (String) o;
        } catch (Exception ex) {
        }
        return tip;
    }

    // required by MouseMotionListener, nothing to do here
    public void mouseMoved(MouseEvent evt) {
    }

    public void mouseDragged(MouseEvent evt) { // moves the dragged row
        pos = rowAtPoint(evt.getPoint());
        // Nothing happens if no press recorded a start row or the pointer is outside the rows.
        if ((old == -1) || (pos == -1)) return;
        if (pos != old && pos != -1) {
            // Each time the pointer enters a new row, old and pos are passed to the model and old
            // moves on; a slow drag from row 2 to row 4 gives change(3,2) then change(4,3).
            model.change(pos, old);
            old = pos;
            if (parent != null) { // refresh table to update
                parent.fireTableDataChanged(); // and remove blank row
            }
        }
    }

    protected void processMouseEvent(MouseEvent me) {
        if ((me.getModifiers() & InputEvent.BUTTON3_MASK) > 0) { //menu 2
            pos = rowAtPoint(me.getPoint());
            col = columnAtPoint(me.getPoint());
            // The row and column are still recorded, but no menu is built and JTable handles the
            // click.
            if (primitive) {
                super.processMouseEvent(me);
                return;
            }

            JPopupMenu menu = new JPopupMenu();

            JMenuItem item = new JMenuItem("Insert row");
            item.addActionListener(this);
            menu.add(item);
            // Delete is offered when last() is nonzero, or always for TFSAEF tables.
            int last = model.last();
            if (last != 0 || model instanceof TFSAEFTableModel) { // if pos.last,
                // you have nothing to
                // delete, unless you
                // have
                // tfsa/ef tables that
                // have extra row
                item = new JMenuItem("Delete row");
                item.addActionListener(this);
                menu.add(item);
            }
            // UP is hidden on row 0 and DOWN on the row equal to last(); with last() = 4, a click
            // on row 4 offers UP only.
            if (pos != 0) {
                item = new JMenuItem("UP");
                item.addActionListener(this);
                menu.add(item);
            }
            if (pos != last) {
                item = new JMenuItem("DOWN");
                item.addActionListener(this);
                menu.add(item);
            }
            // The cast is made only when parent is set, that is, when the model is a tokenizer.
            if (parent != null && ((Tokenizer) model).isPrimitive()) {
                item = new JMenuItem("Normalize");
                item.addActionListener(this);
                menu.add(item);
            }

            // view the contents of a cell
            if (!(model instanceof VariableTableModel)) {
                item = new JMenuItem("Edit Cell");
                item.addActionListener(this);
                menu.add(item);
            } else if (col == 1 || col == 2) {
                item = new JMenuItem("Edit Cell");
                item.addActionListener(this);
                menu.add(item);
            }

            x = me.getX();
            y = me.getY();
            menu.show(this, x, y);
        }
        // remembers the row where a drag may start
        else if (me.paramString().substring(0, me.paramString().indexOf(','))
                .equals("MOUSE_PRESSED")) { //menu 1
            pos = rowAtPoint(me.getPoint());
            old = pos;
        }

        super.processMouseEvent(me);
    }


    public void actionPerformed(ActionEvent e) {
        // Commands after UP or DOWN, or with no row under the click, are ignored.
        if (pos == -1) return;
        processCommand(e.getActionCommand());
    }

    private void processCommand(String com) {
        if (com.equals("Insert row")) {
            // The new row goes below the clicked one: a click on row 3 calls insert(4).
            model.insert(pos + 1);
            if (parent != null)
                parent.fireTableDataChanged();
            return;
        }
        if (com.equals("Delete row")) {
            model.delete(pos);
            if (parent != null)
                parent.fireTableDataChanged(); // to remove blank row
            return;
        }
        if (com.equals("UP")) {
            model.up(pos);
            if (parent != null)
                parent.fireTableDataChanged();
            // Cleared so a further command needs a new click on the moved row.
            pos = -1;
            return;
        }
        if (com.equals("Edit Cell")) {
            // The view column may differ from the model column if columns were reordered.
            col = convertColumnIndexToModel(col);
            if (model instanceof TFSAEFTableModel && col == 1) {
                ((TFSAEFTableModel) model).editCell(pos);
            } else if (model instanceof VariableTableModel
                    && (col == 1 || col == 2)) {
                ((VariableTableModel) model).editCell(pos, col);
            } else {
                CellViewDialog dialog = new CellViewDialog((String) getModel()
                        .getValueAt(pos, col), "Cell(" + pos + "," + col + ")",
                        true);
                dialog.setLocationRelativeTo(this);

                String res = dialog.showx();
                // The edit is written back only when the dialog returned text and the cell is
                // editable, then listeners are told about that cell.
                if ((res != null) && (getModel().isCellEditable(pos, col))) {
                    getModel().setValueAt(res, pos, col);
                    ((AbstractTableModel) getModel())
                            .fireTableCellUpdated(pos, col);
                }

            }
            return;
        }
        if (com.equals("DOWN")) {
            model.down(pos);
            if (parent != null)
                parent.fireTableDataChanged();
            pos = -1;
            return;
        }
        if (com.equals("Normalize")) {
            ((TokeManager) model).updateNorm(pos);
        }

    }
}
