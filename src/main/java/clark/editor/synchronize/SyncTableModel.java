/*
 * Adapts a Vector of SyncRule objects to a JTable, showing name, pattern and reference document.
 * When hasDoc is set, an extra leading "Assign" checkbox column is added, backed by the mask
 * array, and every other column shifts right by one. Only that column is editable. The caller
 * changes the Vector itself and then calls addRow or removeRow, so that mask stays the same length
 * as the data.
 */
package clark.editor.synchronize;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class SyncTableModel extends AbstractTableModel
{
	Vector data;
	boolean[] mask;		// only used when hasDoc, else ignored
	boolean hasDoc;
	
	/**
	 * The mask length must equal the number of rules when firstColIsMask is true.
	 */
	SyncTableModel(Vector data, boolean firstColIsMask, boolean[] mask)
	{
		this.data = data;
		this.hasDoc = firstColIsMask;
		this.mask = mask;
	}
	
	public int getRowCount()
	{
		return data.size();
	}

	public int getColumnCount()
	{
		return hasDoc ? 4 : 3;
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// With the checkbox column present, view column 1 maps to rule field 0, and so on.
		int ci = columnIndex;
		if ( hasDoc )
		{
			if ( ci == 0 )
			{
				return new Boolean(mask[rowIndex]);
			}
			else
			{
				ci --;
			}
		}
		switch( ci )
		{
			case 0: return ((SyncRule)(data.get(rowIndex))).getName();
			case 1: return ((SyncRule)(data.get(rowIndex))).getPattern();
			case 2: return ((SyncRule)(data.get(rowIndex))).getCorpusAndRefDoc();
		}
		return "";
	}

	public String getColumnName(int col)
	{
		int ci = col;
		if ( hasDoc )
		{
			if ( ci == 0 )
			{
				return "Assign";
			}
			else
			{
				ci --;
			}
		}
		switch( ci )
		{
			case 0: return "Rule Name";
			case 1: return "Pattern";
			case 2: return "Ref Document";
		}
		return "";
	}

	/**
	 * Column classes are looked up once and cached; reporting Boolean makes JTable render the
	 * Assign column as checkboxes.
	 */
	static Class booleanClass;
	static Class stringClass;
	public Class getColumnClass(int col)
	{
		if ( hasDoc && (col==0) )
			return booleanClass == null ? booleanClass = classForName("java.lang.Boolean") : booleanClass;
		else
			return stringClass == null ? stringClass = classForName("java.lang.String") : stringClass;
	}

	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return ( (columnIndex==0) && hasDoc ) ? true : false;
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		if ( hasDoc && (columnIndex==0) )
		{
			// Edits change only the mask, never the rules.
			mask[rowIndex] = ((Boolean)aValue).booleanValue();
		}
	}

	public void addRow(int index)
	{
		if ( hasDoc )
		{
			// The mask grows by one unchecked entry at its end; the data Vector is not touched
			// here.
			boolean[] newMask = new boolean[mask.length + 1];
			System.arraycopy(mask, 0, newMask, 0, mask.length);
			mask = newMask;
		}
		fireTableRowsInserted(index, index);
	}

	public void removeRow(int index)
	{
		if ( hasDoc )
		{
			// The entry at index is dropped and later entries shift down: mask [t,f,t] with index
			// 1 gives [t,t].
			boolean[] newMask = new boolean[mask.length-1];
			System.arraycopy(mask, 0, newMask, 0, index);
			System.arraycopy(mask, index+1, newMask, index, mask.length-index-1);
			mask = newMask;
		}
		fireTableRowsDeleted(index, index);
	}

	public Vector getSelectedRules()
	{
		Vector rv = new Vector();
		// This needs a mask, so it is only meaningful when hasDoc is set.
		for (int i=0; i<mask.length; i++)
		{
			if ( mask[i] ) rv.add(data.get(i));
		}
		// Returns null, not an empty Vector, when no rule is checked.
		return (rv.size()==0) ? (Vector)null : rv;
	}
	
	static Class classForName(String className)
	{
		try
		{
			return Class.forName( className );
		}
		catch( ClassNotFoundException cnfe )
		{
			// The checked failure becomes an unchecked error so that getColumnClass needs no
			// throws clause.
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

}
