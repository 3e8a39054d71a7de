package clark.sort.keys;

/**
 * A key that is only an XPath expression; XPath macros are edited through it.
 */
public class SimpleKey extends ClarkKey
{
	public SimpleKey(String key)
	{
		this.key = key;
	}

	public byte getMode()
	{
		return 2;
	}

	public Object getValueAt(int col)
	{
		return key;
	}

	public void setValueAt(Object value, int col)
	{
		key = value.toString();
	}
}
