/*
 * Supplies a read-only Swing table with name, XPath and type columns, backed by three parallel
 * lists holding one entry per row. The lists passed to the constructor are held, not copied, so
 * setData, addRow, deleteRow and updateRow change the caller's lists too. hideType drops the type
 * column from view.
 */
package clark.sort.keys.editor;

import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

public class EditorTableModel extends AbstractTableModel
{
	private LinkedList names;
	private LinkedList xpaths;
	private LinkedList types;
	private boolean hideType;

	public EditorTableModel(LinkedList n, LinkedList x, LinkedList t)
	{
		names = n;
		xpaths = x;
		types = t;
		hideType = false;
	}

	public void setData(LinkedList n, LinkedList x, LinkedList t)
	{
		names.clear();
		xpaths.clear();
		types.clear();
		names.addAll(n);
		xpaths.addAll(x);
		types.addAll(t);
	}

	public void hideType()
	{
		hideType = true;
	}

	public int getColumnCount()
	{
		// Column 2 is the type column, so hiding it leaves only name and XPath.
		return ( hideType ? 2 : 3 );
	}

	public int getRowCount()
	{
		return names.size();
	}

	public Object getValueAt(int r, int c)
	{
		switch (c)
		{
			case 0: return names.get(r);
			case 1: return xpaths.get(r);
			case 2: return types.get(r);
		}
		// Any column index beyond 2 reads as an empty string.
		return "";
	}

	public Class getColumnClass(int column)
    {
    	// Every column reports JTextField as its class; the Class is loaded on the first call and
    	// cached in the static field for later calls.
    	return (textFieldClass == null ? (textFieldClass= loadClass("javax.swing.JTextField")) : textFieldClass);
    }
    
    public String getColumnName(int c)
	{
		switch (c)
		{
			case 0: return "Name";
			case 1: return "XPath";
			case 2: return "Type";
		}
		return "";
	}

    public boolean isCellEditable(int r, int c)
    {
        return false;
    }

    public void deleteRow(int i)
    {
		names.remove(i);
		xpaths.remove(i);
		if (!hideType)
		{
			types.remove(i);
		}
    	fireTableRowsDeleted(i, i);
    }

	public void addRow(String n, String x, String t)
	{
		names.add(n);
		xpaths.add(x);
		if (!hideType || t == null)
		{
			types.add(t);
		}
    	// New rows are appended at the end, so with three rows before the call the event reports
    	// row 3.
    	fireTableRowsInserted(names.size()-1, names.size()-1);
	}

	public void updateRow(int row, String n, String x)
	{
		names.set(row, n);
		xpaths.set(row, x);
		fireTableRowsUpdated(row, row);
	}

	public LinkedList getNames()
	{
		return names;
	}

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // A missing class is rethrown as NoClassDefFoundError, an unchecked error, so callers
            // need no catch.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

	static Class textFieldClass;
}
