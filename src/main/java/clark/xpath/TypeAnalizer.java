package clark.xpath;

import java.util.Vector;

/**
 * Finds the operators of an XPath expression for the parser. The expression is read token by
 * token at its top level (outside brackets and quotes); '*', '-' and the words and, or, div and
 * mod count as operators only after an operand, as XPath prescribes, so "a/*", "following-sibling"
 * or an element named "div" are not taken for operators. Reading stops at a top-level '{': the
 * variable bindings that start there reach to the end of the expression.
 */
public class TypeAnalizer {

	/**
	 * Returns the index of the last top-level operator token op ("or", "and", "-", "*", "div",
	 * "mod"), -1 if there is none.
	 */
	public static int opIndex(String expr, String op) {
		Vector ops = operators(expr);
		for (int i = ops.size() - 2; i >= 0; i -= 2) {
			if (op.equals(ops.get(i + 1)))
				return ((Integer) ops.get(i)).intValue();
		}
		return -1;
	}

	/**
	 * Returns the index of the last top-level relational or additive symbol ("=", "<", ">", "+"),
	 * -1 if there is none. For "=" the '=' of "!=" counts, that of "<=" and ">=" does not; for
	 * "<" and ">" the index of "<=" and ">=" is given too.
	 */
	public static int relIndex(String expr, String symbol) {
		if (symbol.equals("=")) {
			int eq = opIndex(expr, "=");
			int neq = opIndex(expr, "!=");
			return Math.max(eq, neq == -1 ? -1 : neq + 1);
		}
		return Math.max(opIndex(expr, symbol), opIndex(expr, symbol + "="));
	}

	/**
	 * True when the text is nothing but variable bindings {name := value}, with no expression
	 * after them.
	 */
	public static boolean checkVarsOnly(String expr) {
		String rest = expr.trim();
		if (!rest.startsWith("{"))
			return false;
		while (rest.startsWith("{")) {
			int i = skipGroup(rest, 0);
			if (i == -1)
				return false;
			rest = rest.substring(i).trim();
		}
		return rest.length() == 0;
	}

	// the index after the bracketed group that starts at i, -1 when it is not closed
	private static int skipGroup(String expr, int i) {
		int depth = 0;
		while (i < expr.length()) {
			char c = expr.charAt(i);
			if (c == '\'' || c == '"') {
				i = Funct.skipQuote(expr, i);
				continue;
			}
			depth = Funct.nest(c, depth);
			i++;
			if (depth == 0)
				return i;
		}
		return -1;
	}

	/**
	 * Lists the top-level operators of expr as pairs (index, token).
	 */
	private static Vector operators(String expr) {
		Vector ops = new Vector();
		boolean operand = false; // the last token ends an operand
		int i = 0, n = expr.length();
		while (i < n) {
			char c = expr.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '{') {
				break;
			} else if (c == '(' || c == '[') {
				i = skipGroup(expr, i);
				if (i == -1)
					i = n;
				operand = true;
			} else if (c == '\'' || c == '"') {
				i = Funct.skipQuote(expr, i);
				operand = true;
			} else if (c == '$' || c == '%') {
				i++;
				while (i < n && (isNameChar(expr.charAt(i)) || expr.charAt(i) == '#'))
					i++;
				operand = true;
			} else if (Character.isDigit(c) || c == '.') {
				while (i < n && (Character.isDigit(expr.charAt(i)) || expr.charAt(i) == '.'))
					i++;
				operand = true;
			} else if (Character.isLetter(c) || c == '_') {
				int start = i;
				while (i < n && isNameChar(expr.charAt(i))) {
					if (expr.charAt(i) == ':' && (i + 1 >= n || !isNameChar(expr.charAt(i + 1))
							|| expr.charAt(i + 1) == ':'))
						break;
					i++;
				}
				String word = expr.substring(start, i);
				if (operand && (word.equals("and") || word.equals("or") || word.equals("div")
						|| word.equals("mod"))) {
					add(ops, start, word);
					operand = false;
				} else
					operand = true;
			} else if (c == '*' || c == '-') {
				if (operand) {
					add(ops, i, String.valueOf(c));
					operand = false;
				} else
					operand = (c == '*'); // a name test; '-' is a unary minus
				i++;
			} else if (c == '!' || c == '<' || c == '>') {
				if (i + 1 < n && expr.charAt(i + 1) == '=') {
					add(ops, i, expr.substring(i, i + 2));
					i += 2;
				} else {
					add(ops, i, String.valueOf(c));
					i++;
				}
				operand = false;
			} else {
				// '=', '+', '|', '/', '@', ',' and "::" leave no operand behind
				if (c == '=' || c == '+' || c == '|')
					add(ops, i, String.valueOf(c));
				operand = false;
				i++;
			}
		}
		return ops;
	}

	private static void add(Vector ops, int index, String token) {
		ops.add(new Integer(index));
		ops.add(token);
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':';
	}
}
