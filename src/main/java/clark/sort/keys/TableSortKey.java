package clark.sort.keys;

/**
 * A sort key for concordance tables: a prefix names the part of a row the expression is taken from
 * ("" the row, LC left context, I item, RC right context, COM comment). Columns: prefix, then the
 * columns of SortKey.
 */
public class TableSortKey extends SortKey
{
	public TableSortKey(String key)
	{
		super(key);
	}

	public TableSortKey(String prefix, String key, boolean order, boolean rev, boolean trim,
		boolean number, boolean normalize, String tokenizer)
	{
		super(key, order, rev, trim, number, normalize, tokenizer);
		this.prefix = prefix;
	}

	public byte getMode()
	{
		return 3;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public Object getValueAt(int col)
	{
		return col == 0 ? prefix : super.getValueAt(col - 1);
	}

	public void setValueAt(Object value, int col)
	{
		if (col == 0)
			prefix = (String)value;
		else
			super.setValueAt(value, col - 1);
	}
}
