package clark.xpath;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Text helpers of the XPath parser: splitting and searching at the top level of an expression
 * (outside brackets, braces and quotes), recognising filter expressions, restoring generated
 * string variables for messages, and removing repeated nodes from a result.
 */
public class Funct {

	/**
	 * Splits expr at every top-level occurrence of sep. Pieces are not trimmed and empty pieces
	 * are kept, so "a//b" split at "/" gives "a", "" and "b". An empty text gives no piece.
	 */
	public static LinkedList toke(String expr, String sep) {
		LinkedList pieces = new LinkedList();
		if (expr.length() == 0)
			return pieces;
		int depth = 0, start = 0, i = 0;
		while (i < expr.length()) {
			char c = expr.charAt(i);
			if (depth == 0 && expr.startsWith(sep, i)) {
				pieces.add(expr.substring(start, i));
				i += sep.length();
				start = i;
				continue;
			}
			if (c == '\'' || c == '"') {
				i = skipQuote(expr, i);
				continue;
			}
			depth = nest(c, depth);
			i++;
		}
		pieces.add(expr.substring(start));
		return pieces;
	}

	/**
	 * Returns the index of the first top-level occurrence of s in expr, -1 if there is none.
	 */
	public static int getFirst(String expr, String s) {
		int depth = 0, i = 0;
		while (i < expr.length()) {
			char c = expr.charAt(i);
			if (depth == 0 && expr.startsWith(s, i))
				return i;
			if (c == '\'' || c == '"') {
				i = skipQuote(expr, i);
				continue;
			}
			depth = nest(c, depth);
			i++;
		}
		return -1;
	}

	/**
	 * Tells whether the first step of a path is a filter expression (a literal, a number, a
	 * parenthesised expression, a function call, or a variable that holds no node-set) rather
	 * than a location step. Node-set variables start location paths of their own.
	 */
	public static boolean filterE(String first) {
		if (first.length() == 0)
			return false;
		char c = first.charAt(0);
		if (c == '(' || c == '\'' || c == '"' || c == '-' || (c >= '0' && c <= '9'))
			return true;
		if (c == '$') {
			int end = getFirst(first, "[");
			String name = (end == -1 ? first.substring(1) : first.substring(1, end)).trim();
			if (name.startsWith("##"))
				return true;
			return Environment.getEnvironment().getVarType(name) != 1;
		}
		if (c == '.' && first.length() > 1 && first.charAt(1) >= '0' && first.charAt(1) <= '9')
			return true;
		if (c == '@' || c == '%' || c == '.' || c == '*')
			return false;
		int par = getFirst(first, "(");
		if (par <= 0)
			return false;
		String name = first.substring(0, par).trim().toLowerCase();
		// an axis step or a node test is no function call
		if (name.indexOf("::") != -1 || name.equals("text") || name.equals("node")
				|| name.equals("comment") || name.equals("processing-instruction")
				|| name.equals("element") || name.equals("attribute") || name.equals("content"))
			return false;
		return true;
	}

	/**
	 * Puts back the quoted strings that MainXPath.filterQMarks replaced by $##n## variables, so
	 * messages and regular expressions show the text as it was typed.
	 */
	public static String expandVariables(String expr) {
		int pos = expr.indexOf("$##");
		if (pos == -1)
			return expr;
		StringBuffer result = new StringBuffer(expr.length() + 20);
		int last = 0;
		while (pos != -1) {
			int end = expr.indexOf("##", pos + 3);
			if (end == -1)
				break;
			String name = expr.substring(pos + 1, end + 2);
			String value = null;
			try {
				Object target = Environment.getEnvironment().getVariable(name).getTarget();
				if (target instanceof String)
					value = (String) target;
			} catch (ParseException e) {
			}
			result.append(expr.substring(last, pos));
			if (value == null)
				result.append(expr.substring(pos, end + 2));
			else {
				result.append('"');
				for (int i = 0; i < value.length(); i++) {
					if (value.charAt(i) == '"')
						result.append('^');
					result.append(value.charAt(i));
				}
				result.append('"');
			}
			last = end + 2;
			pos = expr.indexOf("$##", last);
		}
		result.append(expr.substring(last));
		return result.toString();
	}

	/**
	 * Removes repeated nodes, keeping the first occurrence of each; returns the same list.
	 */
	public static LinkedList clear(LinkedList nodes) {
		if (nodes.size() < 2)
			return nodes;
		HashSet seen = new HashSet(nodes.size() * 2);
		ListIterator it = nodes.listIterator();
		while (it.hasNext()) {
			if (!seen.add(it.next()))
				it.remove();
		}
		return nodes;
	}

	// returns the index after the quoted text starting at i (the end when it is not closed)
	static int skipQuote(String expr, int i) {
		int end = expr.indexOf(expr.charAt(i), i + 1);
		return end == -1 ? expr.length() : end + 1;
	}

	// the bracket depth after character c
	static int nest(char c, int depth) {
		if (c == '(' || c == '[' || c == '{')
			return depth + 1;
		if ((c == ')' || c == ']' || c == '}') && depth > 0)
			return depth - 1;
		return depth;
	}
}
