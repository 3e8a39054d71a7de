package clark.sort;

import clark.sort.keys.ClarkKey;
import clark.sort.keys.SimpleKey;

import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over a list of keys of one type (0 sort, 1 grammar, 2 simple, 3 table sort). Column i
 * is ClarkKey.getValueAt(i). The advanced (user) mode shows every column; the DTD (tool) mode
 * leaves out the settings the DTD supplies: sort keys show key, order, trim, number, reverse
 * (table sort keys the prefix before them) and grammar keys only the key. The key objects are
 * edited in place; undo brings back the keys as they were when the model was made.
 */
public class KeyTableManager extends AbstractTableModel
{
	private static final String[] NAMES = {"Key", "Order", "Trim", "Number", "Reverse", "Normalize", "Tokenizer"};

	private boolean mode;
	private byte type;
	private LinkedList keys;
	private LinkedList undoKeys;
	private boolean modified = false;
	private ClarkKey proto;

	public KeyTableManager(boolean mode, byte type)
	{
		this(mode, type, new LinkedList());
	}

	/**
	 * Works on the given list itself. An empty list gets one blank key, so there is a row to edit.
	 */
	public KeyTableManager(boolean mode, byte type, LinkedList keys)
	{
		this.mode = mode;
		this.type = type;
		this.keys = keys;
		proto = blankKey();
		undoKeys = copy(keys);
		if (keys.size() == 0)
			keys.add(blankKey());
	}

	private ClarkKey blankKey()
	{
		return new SimpleKey("").migrate(type);
	}

	private static LinkedList copy(LinkedList list)
	{
		LinkedList res = new LinkedList();
		for (int i = 0; i < list.size(); i++)
		{
			ClarkKey k = (ClarkKey)list.get(i);
			res.add(k.migrate(k.getMode()));
		}
		return res;
	}

	public int getColumnCount()
	{
		switch (type)
		{
			case 1: return mode ? 3 : 1;
			case 2: return 1;
			case 3: return mode ? 8 : 6;
			default: return mode ? 7 : 5;
		}
	}

	public String getColumnName(int col)
	{
		switch (type)
		{
			case 1: return col == 0 ? "Key" : NAMES[col + 4];
			case 2: return "XPath";
			case 3: return col == 0 ? "Prefix" : NAMES[col - 1];
			default: return NAMES[col];
		}
	}

	public Class getColumnClass(int col)
	{
		return proto.getValueAt(col).getClass();
	}

	public int getRowCount()
	{
		return keys.size();
	}

	public Object getValueAt(int row, int col)
	{
		return ((ClarkKey)keys.get(row)).getValueAt(col);
	}

	public boolean isCellEditable(int row, int col)
	{
		return true;
	}

	public void setValueAt(Object value, int row, int col)
	{
		if (value == null)
			return;
		((ClarkKey)keys.get(row)).setValueAt(value, col);
		modified = true;
		fireTableCellUpdated(row, col);
	}

	public LinkedList getKeys()
	{
		return keys;
	}

	/**
	 * true shows every column (advanced / user settings), false the DTD (tool) columns.
	 */
	public void setMode(boolean mode)
	{
		this.mode = mode;
		fireTableStructureChanged();
	}

	public void resetKeys()
	{
		keys.clear();
		fireTableDataChanged();
	}

	public void resetKeysByStart()
	{
		keys.clear();
		keys.add(blankKey());
		fireTableDataChanged();
	}

	/**
	 * The model works on the given list from now on.
	 */
	public void setData(LinkedList list)
	{
		keys = list;
	}

	public void setDataFire(LinkedList list)
	{
		setData(list);
		fireTableDataChanged();
	}

	public void setModified(boolean flag)
	{
		modified = flag;
	}

	public boolean getModified()
	{
		return modified;
	}

	/**
	 * Drops the undo data, keeping the edits.
	 */
	public void clear()
	{
		undoKeys = null;
	}

	/**
	 * Puts back the keys the model started with.
	 */
	public void undo()
	{
		if (undoKeys == null)
			return;
		keys.clear();
		keys.addAll(undoKeys);
		undoKeys = null;
		fireTableDataChanged();
	}

	/**
	 * Inserts a blank key at row.
	 */
	public void insertRow(int row)
	{
		keys.add(row, blankKey());
		modified = true;
		fireTableDataChanged();
	}

	public void deleteRow(int row)
	{
		keys.remove(row);
		modified = true;
		fireTableDataChanged();
	}

	/**
	 * Swaps the keys at the two rows.
	 */
	public void moveRow(int from, int to)
	{
		keys.set(to, keys.set(from, keys.get(to)));
		modified = true;
		fireTableDataChanged();
	}
}
