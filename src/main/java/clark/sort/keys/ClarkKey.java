package clark.sort.keys;

import java.io.Serializable;

/**
 * A key: an XPath expression with the settings used to turn the nodes it selects into values that
 * can be compared. The mode names the kind: 0 sort, 1 grammar, 2 simple (XPath macro), 3 table
 * sort. In a key table, column i shows getValueAt(i).
 */
public abstract class ClarkKey implements Serializable
{
	protected String key;
	protected boolean normalize = false;
	protected String tokenizer = "[NoTokenizer]";
	protected boolean order = true;	// true means ascending
	protected boolean rev = false;
	protected boolean trim = false;
	protected boolean number = false;
	protected String prefix = "";

	public String getKey()
	{
		return key;
	}

	/**
	 * @return 0 sort, 1 grammar, 2 simple, 3 table sort
	 */
	public abstract byte getMode();

	/**
	 * @return the value shown in column col of a key table
	 */
	public abstract Object getValueAt(int col);

	/**
	 * Stores a value edited in column col of a key table.
	 */
	public abstract void setValueAt(Object value, int col);

	/**
	 * Returns a new key of the kind used at the given level (the mode numbers), carrying over the
	 * expression and every setting, so the result never shares state with this key.
	 */
	public ClarkKey migrate(byte level)
	{
		ClarkKey k;
		switch (level)
		{
			case 0: k = new SortKey(key); break;
			case 1: k = new GrammarKey(key); break;
			case 3: k = new TableSortKey(key); break;
			default: k = new SimpleKey(key);
		}
		k.normalize = normalize;
		k.tokenizer = tokenizer;
		k.order = order;
		k.rev = rev;
		k.trim = trim;
		k.number = number;
		k.prefix = prefix;
		return k;
	}

	static boolean flag(Object value)
	{
		return ((Boolean)value).booleanValue();
	}
}
