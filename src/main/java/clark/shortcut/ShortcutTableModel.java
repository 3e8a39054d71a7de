/*
 * Shows shortcuts in a three-column Swing table of key, modifiers and action, reading row i from
 * index i of three parallel vectors supplied by the caller. The first two columns turn the stored
 * codes into readable text, and the action column formats query and XPath shortcuts differently
 * from plain commands.
 */
package clark.shortcut;

import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class ShortcutTableModel extends AbstractTableModel {
    Vector codes;
    Vector mods;
    Vector actions;

    /**
     * The vectors are stored without copying, so later changes to them show up in the table.
     */
    public ShortcutTableModel(Vector codes, Vector mods, Vector actions) {
        this.codes = codes;
        this.mods = mods;
        this.actions = actions;
    }

    public int getColumnCount() {
        return 3;
    }

    public int getRowCount() {
        // The row count comes only from codes, so mods and actions must hold at least as many
        // items.
        return codes.size();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0:
                return KeyEvent.getKeyText(((Integer) codes.get(rowIndex)).intValue());
            case 1:
                return KeyEvent.getKeyModifiersText(((Integer) mods.get(rowIndex)).intValue());
            // Every column index other than 0 and 1 shows the action.
            default: {
                ShortCut sc = (ShortCut) actions.get(rowIndex);
                switch (sc.getType()) {
                    // query shortcut
                    case ShortCut.QUERY_HANDLER:
                        // Query shortcuts are shown by their list of query names, not by a
                        // command.
                        return "Queries: "
                            + ((QueryShortcut) sc).getQueries().toString();
                    // XPath shortcut
                    case ShortCut.XPATH_SEARCH:
                        return "XPATH: [ " + sc.getCommand() + " ]";
                    default:
                        return sc.getCommand();
                }
            }
        }
    }

    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return "Key";
            case 1:
                return "Modifier(s)";
            default:
                return "Action";
        }
    }
}
