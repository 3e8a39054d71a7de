/*
 * Colors only the first column of a file manager table. Group rows are blue, and document rows are
 * black when afm.adm.getDocIsValid reports them valid and red otherwise. Selected cells get a
 * yellow background and the rest white; other columns keep default rendering.
 */
package clark.internalFiles;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class FileTableRenderer extends DefaultTableCellRenderer {
    AbstractFileManager afm;
    /*
     * Constructor.
     */
    public FileTableRenderer(AbstractFileManager fileManager) {
	afm = fileManager;
    }
	
    /*
     * update the color of a cell.
     */
    public Component getTableCellRendererComponent(JTable table, 
						   Object value, boolean isSelected, 
						   boolean hasFocus, int row, int column) {
	Component com = super.getTableCellRendererComponent(table, value,
							    isSelected, hasFocus, row,
							    column);
	if(column == 0) {
	    if(afm.isAGroup(row))
		com.setForeground(Color.blue);
	    else {
		String corpus = afm.getCorpusName();
		// The cell value is taken as the document name within afm's current corpus.
		boolean isValid = afm.adm.getDocIsValid(corpus, 
							(String)value);
		com.setForeground(isValid ? Color.black : Color.red);
	    }
	    com.setBackground(isSelected ? Color.yellow : Color.white);
	}
	return com;
    }
}
