/*
 * Presents a Vector of IndexDefinition objects as a two-column table of name and repository list.
 * Only the name can be edited in place, and a real rename sets the manager's static modification
 * flag so the list is saved later.
 */
package clark.index;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

////////////////////////////////////////////////////
// CLASS : IDTableModel
// Table model for index list
////////////////////////////////////////////////////
class IDTableModel extends AbstractTableModel{

	/**
	 * Same Vector the manager adds to and removes from; the manager fires the row events after
	 * each change.
	 */
	Vector data;

	IDTableModel(Vector data){
		this.data=data;
	}

	public int getRowCount(){
		return data.size();
	}

	public int getColumnCount(){
		return 2;
	}

	public Object getValueAt(int row, int column){
		if(column==0)return((IndexDefinition)data.get(row)).getName();
		else return ((IndexDefinition)data.get(row)).getRepositoryList();
	}

	public boolean isCellEditable(int row, int column){
		return(column==0);
	}

	public void setValueAt(Object value, int row, int column){
		if(column==0){
			IndexDefinition aux=(IndexDefinition)data.get(row);
			// An unchanged name returns early, so committing the same text again does not mark the
			// definitions as modified.
			if(aux.getName().equals(value))return;

			IndexDefinitionsManager.hasModification=true;
			aux.setName(value.toString());
		}
	}

	public String getColumnName(int column){
		if(column==0)return "Name";
		else return "Content";
	}

}
