package clark.sort.keys;

/**
 * A sort key. Columns: key, order ("Asc"/"Desc"), trim, number, reverse, normalize, tokenizer.
 * The value of a node is the string value of what the key selects; it is trimmed, reversed
 * (to sort by endings), compared as a number, and split by the tokenizer (normalized or not).
 */
public class SortKey extends ClarkKey
{
	public SortKey(String key)
	{
		this.key = key;
	}

	public SortKey(String key, boolean order, boolean rev, boolean trim, boolean number,
		boolean normalize, String tokenizer)
	{
		this.key = key;
		this.order = order;
		this.rev = rev;
		this.trim = trim;
		this.number = number;
		this.normalize = normalize;
		this.tokenizer = tokenizer;
	}

	public byte getMode()
	{
		return 0;
	}

	/**
	 * @return true for ascending order
	 */
	public boolean getOrder()
	{
		return order;
	}

	public boolean getRev()
	{
		return rev;
	}

	public boolean getTrim()
	{
		return trim;
	}

	public boolean getNumber()
	{
		return number;
	}

	public boolean getNormalize()
	{
		return normalize;
	}

	public String getTokenizer()
	{
		return tokenizer;
	}

	public void setOrder(boolean order)
	{
		this.order = order;
	}

	public void setTrim(boolean trim)
	{
		this.trim = trim;
	}

	public void setNumber(boolean number)
	{
		this.number = number;
	}

	public void setNormalize(boolean normalize)
	{
		this.normalize = normalize;
	}

	public Object getValueAt(int col)
	{
		switch (col)
		{
			case 1: return order ? "Asc" : "Desc";
			case 2: return new Boolean(trim);
			case 3: return new Boolean(number);
			case 4: return new Boolean(rev);
			case 5: return new Boolean(normalize);
			case 6: return tokenizer;
			default: return key;
		}
	}

	public void setValueAt(Object value, int col)
	{
		switch (col)
		{
			case 1: order = !"Desc".equals(value); break;
			case 2: trim = flag(value); break;
			case 3: number = flag(value); break;
			case 4: rev = flag(value); break;
			case 5: normalize = flag(value); break;
			case 6: tokenizer = (String)value; break;
			default: key = value.toString();
		}
	}
}
