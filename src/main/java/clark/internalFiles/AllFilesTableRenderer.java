/*
 * Renders table cells with black text for rows whose flag is true and red text otherwise, and with
 * a yellow background when selected and white when not. addFlagAt inserts a flag so the array
 * stays aligned with the rows.
 */
package clark.internalFiles;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class AllFilesTableRenderer extends DefaultTableCellRenderer {
    
    boolean[] flags;
    
    AllFilesTableRenderer(boolean[] flags) {
        this.flags = flags;
    }
    
    public Component getTableCellRendererComponent(JTable table,
        Object value, boolean isSelected, boolean hasFocus, 
        int row, int col) {
        
        Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
        // flags needs an entry for every rendered row index, or the lookup throws
        // ArrayIndexOutOfBoundsException.
        component.setForeground(flags[row]?Color.black:Color.red);
        component.setBackground(isSelected?Color.yellow:Color.white);
        return component;
    }
    
    /**
     * Shifts later flags up by one. For example, {true,false} with addFlagAt(true,1) becomes
     * {true,true,false}. index must be 0 to flags.length.
     */
    public void addFlagAt(boolean value, int index) {
        boolean[] newFlag      = new boolean[flags.length+1];
        System.arraycopy(flags, 0, newFlag, 0, index);
        newFlag[index]         = value;
        System.arraycopy(flags, index, newFlag, index+1, flags.length-index);
        flags                  = newFlag;
    }
}
