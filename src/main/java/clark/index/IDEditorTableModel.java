/*
 * Shows one row per repository of an IndexDefinition, with its name, target expression and value
 * expression read straight from the definition's parallel arrays; no cell is editable.
 */
package clark.index;

import javax.swing.table.AbstractTableModel;

////////////////////////////////////////////////////
// CLASS : IDEditorTableModel
// Table model for IDEditor table
////////////////////////////////////////////////////
class IDEditorTableModel extends AbstractTableModel{

	/**
	 * Rows are read from the current arrays on every call, so arrays replaced by add or remove
	 * show up once the table is notified.
	 */
	IndexDefinition iDef;

	IDEditorTableModel(IndexDefinition iDef){
		this.iDef=iDef;
	}

	public int getRowCount(){
		return iDef.repNames.length;
	}

	public int getColumnCount(){
		return 3;
	}

	public Object getValueAt(int row, int column){
		switch(column){
			case 0: return iDef.repNames[row];
			case 1: return iDef.xpaths[row];
			case 2: return iDef.xpathValues[row];
		}
		return "";
	}

	public String getColumnName(int column){
		switch(column){
			case 0: return "Repository Name";
			case 1: return "Targets";
			case 2: return "Values";
		}
		return "";
	}
}
