package clark.sort.keys;

/**
 * A key giving the value of an element to grammars and element features: the expression, whether
 * the value is normalized and the tokenizer that splits it. Columns: key, normalize, tokenizer.
 */
public class GrammarKey extends ClarkKey
{
	public GrammarKey(String key)
	{
		this.key = key;
	}

	public GrammarKey(String key, boolean normalize, String tokenizer)
	{
		this.key = key;
		this.normalize = normalize;
		this.tokenizer = tokenizer;
	}

	public byte getMode()
	{
		return 1;
	}

	public boolean getNormalize()
	{
		return normalize;
	}

	public String getTokenizer()
	{
		return tokenizer;
	}

	public Object getValueAt(int col)
	{
		switch (col)
		{
			case 1: return new Boolean(normalize);
			case 2: return tokenizer;
			default: return key;
		}
	}

	public void setValueAt(Object value, int col)
	{
		switch (col)
		{
			case 1: normalize = flag(value); break;
			case 2: tokenizer = (String)value; break;
			default: key = value.toString();
		}
	}
}
