package clark.memory;

import clark.tokenizer.ClarkFilter;

import java.util.LinkedList;

/**
 * Creates the filter the system starts with: "no-blank", which filters out the blank token
 * categories of the initial tokenizers (see TokenizerInit).
 */
public class FilterInit
{
	public static ClarkFilter createInitFilter()
	{
		ClarkFilter filter = new ClarkFilter("no-blank");
		LinkedList blanks = new LinkedList();
		blanks.add("SPACE");
		blanks.add("TAB");
		blanks.add("LF");
		blanks.add("CR");
		filter.updateToke(blanks);
		return filter;
	}
}
