package clark.xpath.lib;

import clark.editor.ClarkEditor;
import clark.tokenizer.ClarkFilter;
import clark.tokenizer.Toke;
import clark.tokenizer.TokeManager;
import clark.tokenizer.Tokenizer;
import clark.w3c.dom.Node;
import clark.xpath.AtomicObject;
import clark.xpath.AxisObject;
import clark.xpath.Executor;
import clark.xpath.MainXPath;
import clark.xpath.StringFunctions;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;

/**
 * The string library, contains string functions that will be available to the style XPath scripts.
 */
public class StringLib {

	/* --------------------------------------------- PATTERN METHODS -------------------------------- */

	public static String str_eval(String xPath, Node ref) {
		if (xPath.trim().length() == 0)
			return "";
		try {
			AxisObject.setUsesContext();
			AtomicObject ato = MainXPath.processInternalXPath(xPath, ref);
			// Converted in place and read back. Any failure, like an empty expression, gives "".
			Executor.toString(ato);
			return (String)ato.getTarget();
		}
		catch (Exception e) {}
		return "";
	}
	
	public static String str_align(String pattern, String value) {
		return str_align(pattern, value, "left");
	}

	public static String str_align(String pattern, String value, String align) {
		// The pattern is written over value. A pattern as long as value or longer is cut to
		// value's length. With pattern "ab" and value "-----": left gives "ab---", right gives
		// "---ab", and center uses half = (5-2)/2 = 1, giving "-ab--".
		if (pattern.length() == 0)
			return value;
		if (pattern.length() >= value.length())
			return pattern.substring(0, value.length());
		// Alignment is trimmed and case-insensitive; anything other than right or center means
		// left.
		if (align.trim().equalsIgnoreCase("right"))
			return value.substring(0, value.length()-pattern.length()) + pattern;
		if (align.trim().equalsIgnoreCase("center")) {
			int half = (value.length() - pattern.length())/2;
			return value.substring(0, half) + pattern + value.substring(half + pattern.length());
		}
		return pattern + value.substring(pattern.length());
	}

	/* ------------------------------------------ STRING CONCATENATION METHODS ----------------------------- */
	
	public static String str_concat(LinkedList nodes) {
		return str_concat(nodes, null);
	}
	
	public static String str_concat(LinkedList nodes, String delim) {
		if (nodes.size() == 0)
			return "";
		StringBuffer temp = new StringBuffer(100);
		ListIterator itr = nodes.listIterator();
		while (itr.hasNext()) {
			temp.append(StringFunctions.getStringValue((Node)itr.next()));
			// The delimiter goes only between values, never after the last one. A null delimiter
			// joins the values directly.
			if ((delim != null) && (itr.hasNext()))
				temp.append(delim);
		}
		return temp.toString();
	}
	
	public static String str_padding(Double size) {
		return str_padding(size, " ");
	}
	
	/**
	 * Generates a string pad of the size specified, repeating the pattern as needed.
	 * @param size The size of the pad required.
	 * @param pattern The pattern string to repeat in case of big size values.
	 * @return A string of the required size with the pattern repeated.
	 */
	public static String str_padding(Double size, String pattern) {
		// Size is truncated toward zero, so 4.9 gives 4, and NaN gives 0 and so "". Size 5 with
		// pattern "ab" gives "abab" plus the partial "a", that is "ababa".
		int realSize = size.intValue();
		if ((pattern.length() == 0) || (realSize <= 0))
			return "";
		StringBuffer temp = new StringBuffer(realSize);
		int len = pattern.length();
		while (temp.length() + len <= realSize)
			temp.append(pattern);
		if (temp.length() < realSize)
			temp.append(pattern.substring(0, realSize-temp.length()));
		return temp.toString();
	}

	/* ------------------------------------------ INDEX METHODS ----------------------------------------- */

	public static Double str_index_of(String text, String tok) {
		// Position is 0-based, and -1 means not found, returned as a Double.
		return new Double(text.indexOf(tok));
	}

	public static Double str_index_of(String text, String tok, Double pos) {
		// A start outside 0..length-1 returns -1 without searching, so an empty text always gives
		// -1.
		if ((text.length() <= pos.intValue()) || (pos.intValue() < 0))
			return new Double(-1);
		return new Double(text.indexOf(tok, pos.intValue()));
	}

	public static Double str_last_index_of(String text, String tok) {
		return new Double(text.lastIndexOf(tok));
	}

	public static Double str_last_index_of(String text, String tok, Double pos) {
		// Only a negative start is rejected here; a start past the end is left to lastIndexOf.
		if (pos.intValue() < 0)
			return new Double(-1);
		return new Double(text.lastIndexOf(tok, pos.intValue()));
	}

	public static Boolean str_region_matches(String text1, Double pos1, String text2, Double pos2, Double len, Boolean ignoreCase) {
		int tlen = len.intValue();
		if (tlen <= 0)
			return new Boolean(false);
		int te1 = pos1.intValue();
		int te2 = pos2.intValue();
		// Both regions must lie wholly inside their strings, and a length of zero or less gives
		// false.
		if ((text1.length()-tlen < te1) || (text2.length()-tlen < te2))
			return new Boolean(false);
		return new Boolean(text1.regionMatches(ignoreCase.booleanValue(), te1, text2, te2, tlen));
	}

	/* --------------------------- CASE CHANGING METHODS ------------------------------ */

	public static String str_to_lower_case(String ins) {
		return ins.toLowerCase();
	}

	public static String str_to_upper_case(String ins) {
		return ins.toUpperCase();
	}

	/* --------------------------- MISC METHODS ----------------------------------------- */

	public static Boolean ends_with(String text, String str) {
		return new Boolean(text.endsWith(str));
	}

	/* --------------------------- TOKENIZATION METHODS ---------------------------------- */

	public static Double str_count_tokens(String text) {
		// Runs of delimiters count as one separator, so "a  b" has 2 tokens.
		return str_count_tokens(text, " \r\n\t");
	}

	public static Double str_count_tokens(String text, String tokens) {
		StringTokenizer stok = new StringTokenizer(text, tokens);
		return new Double(stok.countTokens());
	}

	public static String str_token_at(String text, Double num) {
		return str_token_at(text, " \r\n\t", num);
	}

	public static String str_token_at(String text, String tokens, Double num) {
		// The index is 0-based and truncated. NaN gives "", and a negative index never reaches 0,
		// so it also gives "".
		if (num.isNaN())
			return "";
		StringTokenizer stok = new StringTokenizer(text, tokens);
		int wanted = num.intValue();
		while (stok.hasMoreTokens()) {
			if (wanted == 0)
				return stok.nextToken();
			wanted--;
			stok.nextToken();
		}
		return "";
	}

	/* ------------------------------------ CLARK-BASED TOKENIZATION --------------------------------------------- */

	/**
	 * Returns the count of tokens for a text value, using a tokenizer defined in ClarK in the
	 * template.
	 * @param value The value to tokenize.
	 * @param tName The name of a ClarK tokenizer to use.
	 * @return The number of tokens found.
	 */
	public static Double clark_count_tokens(String value, String tName) {
		return clark_count_tokens(value, tName, null);
	}

	/**
	 * Returns the count of tokens for a text value, using a tokenizer defined in ClarK in the
	 * template.
	 * @param value The value to tokenize.
	 * @param tName The name of a ClarK tokenizer to use.
	 * @param fName ClarK filter to use for the returned values.
	 * @return The number of tokens found.
	 */
	public static Double clark_count_tokens(String value, String tName, String fName) {
		// An unknown tokenizer name counts the whole value as a single token, even when it is
		// empty. This matches clark_token_at, which returns value at index 0.
		Tokenizer tok = ClarkEditor.MEMORY.getTokenizer(tName);
		if (tok == null)
			return new Double(1);
		ClarkFilter filter = null;
		if (fName != null)
			filter = ClarkEditor.MEMORY.getFilter(fName);
		LinkedList toks = tok.tokenize(value);
		// Tokens whose category the filter accepts are removed before counting.
		if (filter == null)
			return new Double(toks.size());
		//filter if required
		ListIterator itr = toks.listIterator();
		while (itr.hasNext()) {
			//the filter was checked for null above
			if (filter.filterToken(((Toke)itr.next()).getCat()))
				itr.remove();
		}
		return new Double(toks.size());
	}

	/**
	 * Returns a token at the index specified in the value, using a tokenizer defined in
	 * ClarK in the template.
	 * @param value The value to tokenize.
	 * @param index The index to look for the token.
	 * @param tName The name of a ClarK tokenizer to use.
	 * @return the token that is in the index specified, if it exists, or an empty string if
	 * no token could be found in the given index.
	 */
	public static String clark_token_at(String value, Double index, String tName) {
		return clark_token_at(value, index, tName, null);
	}

	/**
	 * Returns a token at the index specified in the value, using a tokenizer defined in
	 * ClarK in the template.
	 * @param value The value to tokenize.
	 * @param ind The index to look for the token.
	 * @param tName The name of a ClarK tokenizer to use.
	 * @param fName ClarK filter to use for the returned values.
	 * @return the token that is in the index specified, if it exists, or an empty string if
	 * no token could be found in the given index.
	 */
	public static String clark_token_at(String value, Double ind, String tName, String fName) {
		// Index is 0-based and fractions are truncated.
		int index = ind.intValue();
		Tokenizer tok = ClarkEditor.MEMORY.getTokenizer(tName);
		// Without a tokenizer the whole value is treated as the only token.
		if (tok == null)
			return (index == 0) ? value : "";
		ClarkFilter filter = null;
		if (fName != null)
			filter = ClarkEditor.MEMORY.getFilter(fName);
		LinkedList toks = tok.tokenize(value);
		//filter if required
		if (filter != null) {
			ListIterator itr = toks.listIterator();
			while (itr.hasNext()) {
				//the filter was checked for null above
				if (filter.filterToken(((Toke)itr.next()).getCat()))
					itr.remove();
			}
		}
		// An index past the last remaining token gives "".
		return (index < toks.size()) ? ((Toke)toks.get(index)).getRealVal() : "";
	}

	public static String normalize(String value, String tName) {
		Tokenizer tok = ClarkEditor.MEMORY.getTokenizer(tName);
		if (tok == null)
			return value;
		// Normalization uses the primitive tokenizer's table, and the cast requires it to be a
		// TokeManager. Each character maps to exactly one character, so the length is unchanged.
		if (!tok.isPrimitive())
			tok = tok.getPrimitive();
		TokeManager tman = (TokeManager)tok;
		StringBuffer temp = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++)
			temp.append((char)tman.getNormCode(new Integer(value.charAt(i))).intValue());
		return temp.toString();
	}
}
