package clark.sort;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of the Attribute Features dialog over an AttrSortManager: element, attribute,
 * whether a value order exists, tokenizer and the numeric flag. Only the last two are editable.
 */
public class AttrTableModel extends AbstractTableModel
{
	private static final String[] NAMES = {"Element", "Attribute", "Values", "Tokenizer", "Is Number"};

	private AttrSortManager model;

	public AttrTableModel(AttrSortManager model)
	{
		this.model = model;
	}

	public int getRowCount()
	{
		return model.getRowCount();
	}

	public int getColumnCount()
	{
		return NAMES.length;
	}

	public String getColumnName(int col)
	{
		return NAMES[col];
	}

	public Class getColumnClass(int col)
	{
		return col == 4 ? Boolean.class : String.class;
	}

	public Object getValueAt(int row, int col)
	{
		return model.getValueAt(row, col);
	}

	public boolean isCellEditable(int row, int col)
	{
		return col >= 3;
	}

	public void setValueAt(Object value, int row, int col)
	{
		model.setValueAt(value, row, col);
		fireTableCellUpdated(row, col);
	}

	/**
	 * Tells the table that every row may have changed.
	 */
	public void fire()
	{
		fireTableDataChanged();
	}
}
