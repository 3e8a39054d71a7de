/*
 * Executor checks XPath function calls when they are parsed and runs them when they are evaluated.
 * At parse time, testArgumets looks the code up in SIGNATURES and rejects a call whose argument
 * count does not fit, or whose argument has a known type other than node-set where the mask
 * demands one. At run time, execute dispatches on the code to the function classes. It converts
 * the evaluated arguments through s, d and set, and wraps each result as an AtomicObject of type 1
 * (node-set, a LinkedList), 2 (Boolean), 3 (Double) or 4 (String). toNumber, toBoolean and
 * toString rewrite an atom in place using the same conversions.
 */
package clark.xpath;

import clark.w3c.dom.Node;
import clark.xpath.lib.MathLib;
import clark.xpath.lib.Search;
import clark.xpath.lib.SetsLib;
import clark.xpath.lib.StringLib;

import java.util.LinkedList;

/**
 * Calls the XPath functions: checks a call's arguments when it is parsed, runs it with the
 * evaluated arguments, and converts atoms between the XPath types.
 */
public class Executor {

	/**
	 * Per function code: fewest and most arguments (-1: any number) and a mask of the arguments
	 * that must be node-sets (bit i for argument i).
	 */
	private static final int[][] SIGNATURES = {
		{Defs.LAST, 0, 0, 0}, {Defs.POSITION, 0, 0, 0}, {Defs.COUNT, 1, 1, 1}, {Defs.ID, 1, 1, 0},
		{Defs.LOCAL_NAME, 0, 1, 1}, {Defs.NAMESPACE_URI, 0, 1, 1}, {Defs.NAME, 0, 1, 1},
		{Defs.STRING, 0, 1, 0}, {Defs.CONCAT, 2, -1, 0}, {Defs.STARTS_WITH, 2, 2, 0},
		{Defs.CONTAINS, 2, 2, 0}, {Defs.SUBSTRING_BEFORE, 2, 2, 0}, {Defs.SUBSTRING_AFTER, 2, 2, 0},
		{Defs.SUBSTRING, 2, 3, 0}, {Defs.STRING_LENGTH, 0, 1, 0}, {Defs.NORMALIZE_SPACE, 0, 1, 0},
		{Defs.TRANSLATE, 3, 3, 0}, {Defs.BOOLEAN, 1, 1, 0}, {Defs.NOT, 1, 1, 0}, {Defs.TRUE, 0, 0, 0},
		{Defs.FALSE, 0, 0, 0}, {Defs.LANG, 1, 1, 0}, {Defs.NUMBER, 0, 1, 0}, {Defs.SUM, 1, 1, 1},
		{Defs.FLOOR, 1, 1, 0}, {Defs.CEILING, 1, 1, 0}, {Defs.ROUND, 1, 1, 0},
		{Defs.MATH_MIN, 1, 1, 1}, {Defs.MATH_MAX, 1, 1, 1}, {Defs.MATH_HIGHEST, 1, 1, 1},
		{Defs.MATH_LOWEST, 1, 1, 1}, {Defs.MATH_ABS, 1, 1, 0}, {Defs.MATH_SQRT, 1, 1, 0},
		{Defs.MATH_POWER, 2, 2, 0}, {Defs.MATH_LOG, 1, 1, 0}, {Defs.MATH_RANDOM, 0, 0, 0},
		{Defs.MATH_SIN, 1, 1, 0}, {Defs.MATH_COS, 1, 1, 0}, {Defs.MATH_TAN, 1, 1, 0},
		{Defs.MATH_ASIN, 1, 1, 0}, {Defs.MATH_ACOS, 1, 1, 0}, {Defs.MATH_ATAN, 1, 1, 0},
		{Defs.MATH_ATAN2, 2, 2, 0}, {Defs.MATH_EXP, 1, 1, 0},
		{Defs.SET_DIFFERENCE, 2, 2, 3}, {Defs.SET_INTERSECTION, 2, 2, 3}, {Defs.SET_DISTINCT, 1, 1, 1},
		{Defs.SET_HAS_SAME_NODE, 2, 2, 3}, {Defs.SET_LEADING, 2, 2, 3}, {Defs.SET_TRAILING, 2, 2, 3},
		{Defs.SET_GENERATE_ID, 0, 1, 1}, {Defs.SET_EQ, 2, 2, 0}, {Defs.SET_ORDER, 1, 1, 1},
		{Defs.SET_REVERSE, 1, 1, 1},
		{Defs.STR_ALIGN, 2, 3, 0}, {Defs.STR_CONCAT, 1, 2, 1}, {Defs.STR_PADDING, 1, 2, 0},
		{Defs.STR_INDEX_OF, 2, 3, 0}, {Defs.STR_LAST_INDEX_OF, 2, 3, 0},
		{Defs.STR_REGION_MATCHES, 6, 6, 0}, {Defs.STR_TO_LOWER_CASE, 1, 1, 0},
		{Defs.STR_TO_UPPER_CASE, 1, 1, 0}, {Defs.ENDS_WITH, 2, 2, 0}, {Defs.STR_COUNT_TOKENS, 1, 2, 0},
		{Defs.STR_TOKEN_AT, 2, 3, 0}, {Defs.STR_NORMALIZE, 2, 2, 0},
		{Defs.CLARK_COUNT_TOKENS, 2, 3, 0}, {Defs.CLARK_TOKEN_AT, 3, 4, 0},
		{Defs.SET_EVAL, 1, 1, 0}, {Defs.STR_EVAL, 1, 1, 0}, {Defs.MATH_EVAL, 1, 1, 0},
		{Defs.BOOL_EVAL, 1, 1, 0}, {Defs.BOOL_INVALID_CONTEXT, 0, 0, 0},
		{Defs.INDEX_SEARCH, 1, 2, 0}, {Defs.DOC_NAME, 0, 1, 0}
	};

	/**
	 * Checks a parsed call: the function must be known, the number of arguments must fit it, and
	 * arguments that must be node-sets may not be of another known type.
	 */
	public static void testArgumets(short code, String name, LinkedList args) throws ParseException {
		// The lookup is a linear scan of SIGNATURES, so a code missing from the table is reported
		// as an unknown function even if execute has a case for it.
		int[] sig = signature(code);
		if (sig == null)
			throw new ParseException("Unknown function '" + name + "'!");
		int n = args.size();
		// A maximum of -1 lifts the upper bound. For CONCAT {2, -1}, one argument fails with "at
		// least 2". For SUBSTRING {2, 3}, four arguments fail with "2 or 3".
		if (n < sig[1] || (sig[2] != -1 && n > sig[2])) {
			String expected = sig[1] == sig[2] ? "" + sig[1]
					: sig[2] == -1 ? "at least " + sig[1] : sig[1] + " or " + sig[2];
			throw new ParseException("Function '" + name + "' expects " + expected
					+ " argument(s), found " + n + "!");
		}
		for (int i = 0; i < n; i++) {
			// An argument whose type cannot be known before evaluation reports -1 and is let
			// through here; set() checks it again at run time.
			short type = ((GeneralNode) args.get(i)).getReturnType();
			// Bit i of the mask stands for argument i. SET_DIFFERENCE has mask 3 (binary 11), so
			// both arguments must be node-sets. STR_CONCAT has mask 1, so only its first argument
			// must be.
			if ((sig[3] & (1 << i)) != 0 && type != -1 && type != 1)
				throw new ParseException("Argument " + (i + 1) + " of function '" + name
						+ "' must be a node-set!");
		}
	}

	/**
	 * The first row whose code matches is returned; null means the code has no row.
	 */
	private static int[] signature(short code) {
		for (int i = 0; i < SIGNATURES.length; i++)
			if (SIGNATURES[i][0] == code)
				return SIGNATURES[i];
		return null;
	}

	/**
	 * Runs function code on the evaluated arguments with the given context node.
	 */
	public static AtomicObject execute(short code, AtomicObject[] a, Node context) throws ParseException {
		// The cases index a[] directly and trust testArgumets to have fixed the count. Optional
		// arguments are told apart by n.
		int n = a.length;
		switch (code) {
			case Defs.LAST: return num(NodeSetFunctions.last());
			case Defs.POSITION: return num(NodeSetFunctions.position());
			case Defs.COUNT: return num(NodeSetFunctions.count(set(a, 0, code)));
			case Defs.ID: return nodes(NodeSetFunctions.id(a[0], context));
			case Defs.LOCAL_NAME:
				// With no argument, the context node stands in for the node-set.
				return str(n == 0 ? NodeSetFunctions.local_name(context) : NodeSetFunctions.local_name(set(a, 0, code)));
			case Defs.NAMESPACE_URI:
				return str(n == 0 ? NodeSetFunctions.namespace_uri(context) : NodeSetFunctions.namespace_uri(set(a, 0, code)));
			case Defs.NAME:
				return str(n == 0 ? NodeSetFunctions.name(context) : NodeSetFunctions.name(set(a, 0, code)));
			case Defs.STRING:
				// string() with no argument converts the context node.
				return str(n == 0 ? StringFunctions.getString(context) : StringFunctions.getString(a[0]));
			case Defs.CONCAT:
				String[] items = new String[n];
				for (int i = 0; i < n; i++)
					items[i] = s(a, i);
				return str(StringFunctions.concat(items));
			case Defs.STARTS_WITH: return bool(StringFunctions.starts_with(s(a, 0), s(a, 1)));
			case Defs.CONTAINS: return bool(StringFunctions.contains(s(a, 0), s(a, 1)));
			case Defs.SUBSTRING_BEFORE: return str(StringFunctions.substring_before(s(a, 0), s(a, 1)));
			case Defs.SUBSTRING_AFTER: return str(StringFunctions.substring_after(s(a, 0), s(a, 1)));
			case Defs.SUBSTRING:
				// Two arguments take the rest of the string from the start position; three also
				// give a length.
				return str(n == 2 ? StringFunctions.substring(s(a, 0), d(a, 1))
						: StringFunctions.substring(s(a, 0), d(a, 1), d(a, 2)));
			case Defs.STRING_LENGTH:
				return num(n == 0 ? StringFunctions.string_length(context) : StringFunctions.string_length(s(a, 0)));
			case Defs.NORMALIZE_SPACE:
				return str(n == 0 ? StringFunctions.normalize_space(context) : StringFunctions.normalize_space(s(a, 0)));
			case Defs.TRANSLATE: return str(StringFunctions.translate(s(a, 0), s(a, 1), s(a, 2)));
			// getBoolean returns a primitive, so the result is boxed before wrapping.
			case Defs.BOOLEAN: return bool(new Boolean(BoolFunctions.getBoolean(a[0])));
			case Defs.NOT: return bool(BoolFunctions.not(a[0]));
			case Defs.TRUE: return bool(Boolean.TRUE);
			case Defs.FALSE: return bool(Boolean.FALSE);
			case Defs.LANG: return bool(BoolFunctions.lang(s(a, 0), context));
			case Defs.NUMBER:
				// With one argument, number() converts it directly. Otherwise the context node is
				// wrapped as a node-set of one node and converted like a node-set argument.
				if (n == 1)
					return num(NumberFunctions.getNumber(a[0]));
				// The call without an argument reads the context node, so
				// AxisObject.setUsesContext is called before the conversion.
				AxisObject.setUsesContext();
				return num(NumberFunctions.getNumber(new AtomicObject((short) 1, single(context))));
			case Defs.SUM: return num(NumberFunctions.sum(set(a, 0, code)));
			case Defs.FLOOR: return num(NumberFunctions.floor(d(a, 0)));
			case Defs.CEILING: return num(NumberFunctions.ceiling(d(a, 0)));
			case Defs.ROUND: return num(NumberFunctions.round(d(a, 0)));

			// The math functions that take node-sets go through set(), which throws when the
			// argument turns out not to be a node-set at run time.
			case Defs.MATH_MIN: return num(MathLib.math_min(set(a, 0, code)));
			case Defs.MATH_MAX: return num(MathLib.math_max(set(a, 0, code)));
			case Defs.MATH_HIGHEST: return nodes(MathLib.math_highest(set(a, 0, code)));
			case Defs.MATH_LOWEST: return nodes(MathLib.math_lowest(set(a, 0, code)));
			case Defs.MATH_ABS: return num(MathLib.math_abs(d(a, 0)));
			case Defs.MATH_SQRT: return num(MathLib.math_sqrt(d(a, 0)));
			case Defs.MATH_POWER: return num(MathLib.math_pow(d(a, 0), d(a, 1)));
			case Defs.MATH_LOG: return num(MathLib.math_log(d(a, 0)));
			case Defs.MATH_RANDOM: return num(MathLib.math_random());
			case Defs.MATH_SIN: return num(MathLib.math_sin(d(a, 0)));
			case Defs.MATH_COS: return num(MathLib.math_cos(d(a, 0)));
			case Defs.MATH_TAN: return num(MathLib.math_tan(d(a, 0)));
			case Defs.MATH_ASIN: return num(MathLib.math_asin(d(a, 0)));
			case Defs.MATH_ACOS: return num(MathLib.math_acos(d(a, 0)));
			case Defs.MATH_ATAN: return num(MathLib.math_atan(d(a, 0)));
			case Defs.MATH_ATAN2: return num(MathLib.math_atan2(d(a, 0), d(a, 1)));
			case Defs.MATH_EXP: return num(MathLib.math_exp(d(a, 0)));
			case Defs.MATH_EVAL: return num(MathLib.math_eval(s(a, 0), context));

			case Defs.SET_DIFFERENCE: return nodes(SetsLib.set_difference(set(a, 0, code), set(a, 1, code)));
			case Defs.SET_INTERSECTION: return nodes(SetsLib.set_intersection(set(a, 0, code), set(a, 1, code)));
			case Defs.SET_DISTINCT: return nodes(SetsLib.set_distinct(set(a, 0, code)));
			case Defs.SET_HAS_SAME_NODE: return bool(SetsLib.set_has_same_node(set(a, 0, code), set(a, 1, code)));
			case Defs.SET_LEADING: return nodes(SetsLib.set_leading(set(a, 0, code), set(a, 1, code)));
			case Defs.SET_TRAILING: return nodes(SetsLib.set_trailing(set(a, 0, code), set(a, 1, code)));
			// As with number(), the zero-argument form works on a one-node set built from the
			// context node.
			case Defs.SET_GENERATE_ID:
				if (n == 1)
					return str(SetsLib.set_generate_id(set(a, 0, code)));
				AxisObject.setUsesContext();
				// When the context is null, single gives an empty list rather than a list holding
				// null.
				return str(SetsLib.set_generate_id(single(context)));
			// eq receives the raw atoms without conversion, so comparing mixed types is left to
			// SetsLib.eq.
			case Defs.SET_EQ: return bool(new Boolean(SetsLib.eq(a[0], a[1])));
			case Defs.SET_ORDER: return nodes(SetsLib.set_order(set(a, 0, code)));
			case Defs.SET_REVERSE: return nodes(SetsLib.set_reverse(set(a, 0, code)));
			case Defs.SET_EVAL: return nodes(SetsLib.set_eval(s(a, 0), context));

			case Defs.STR_ALIGN:
				return str(n == 2 ? StringLib.str_align(s(a, 0), s(a, 1)) : StringLib.str_align(s(a, 0), s(a, 1), s(a, 2)));
			case Defs.STR_CONCAT:
				return str(n == 1 ? StringLib.str_concat(set(a, 0, code)) : StringLib.str_concat(set(a, 0, code), s(a, 1)));
			case Defs.STR_PADDING:
				return str(n == 1 ? StringLib.str_padding(d(a, 0)) : StringLib.str_padding(d(a, 0), s(a, 1)));
			case Defs.STR_INDEX_OF:
				return num(n == 2 ? StringLib.str_index_of(s(a, 0), s(a, 1)) : StringLib.str_index_of(s(a, 0), s(a, 1), d(a, 2)));
			case Defs.STR_LAST_INDEX_OF:
				return num(n == 2 ? StringLib.str_last_index_of(s(a, 0), s(a, 1))
						: StringLib.str_last_index_of(s(a, 0), s(a, 1), d(a, 2)));
			case Defs.STR_REGION_MATCHES:
				// The sixth argument follows the boolean conversion rules. A non-empty string such
				// as "false" gives true, and the number 0 gives false.
				return bool(StringLib.str_region_matches(s(a, 0), d(a, 1), s(a, 2), d(a, 3), d(a, 4),
						new Boolean(BoolFunctions.getBoolean(a[5]))));
			case Defs.STR_TO_LOWER_CASE: return str(StringLib.str_to_lower_case(s(a, 0)));
			case Defs.STR_TO_UPPER_CASE: return str(StringLib.str_to_upper_case(s(a, 0)));
			case Defs.ENDS_WITH: return bool(StringLib.ends_with(s(a, 0), s(a, 1)));
			case Defs.STR_COUNT_TOKENS:
				return num(n == 1 ? StringLib.str_count_tokens(s(a, 0)) : StringLib.str_count_tokens(s(a, 0), s(a, 1)));
			case Defs.STR_TOKEN_AT:
				return str(n == 2 ? StringLib.str_token_at(s(a, 0), d(a, 1)) : StringLib.str_token_at(s(a, 0), s(a, 1), d(a, 2)));
			case Defs.STR_NORMALIZE: return str(StringLib.normalize(s(a, 0), s(a, 1)));
			case Defs.CLARK_COUNT_TOKENS:
				return num(n == 2 ? StringLib.clark_count_tokens(s(a, 0), s(a, 1))
						: StringLib.clark_count_tokens(s(a, 0), s(a, 1), s(a, 2)));
			case Defs.CLARK_TOKEN_AT:
				return str(n == 3 ? StringLib.clark_token_at(s(a, 0), d(a, 1), s(a, 2))
						: StringLib.clark_token_at(s(a, 0), d(a, 1), s(a, 2), s(a, 3)));
			case Defs.STR_EVAL: return str(StringLib.str_eval(s(a, 0), context));
			case Defs.BOOL_EVAL: return bool(SetsLib.bool_eval(s(a, 0), context));
			case Defs.BOOL_INVALID_CONTEXT: return bool(SetsLib.isContextInvalid(context));
			case Defs.INDEX_SEARCH:
				// One argument searches the index directly; a second argument selects
				// searchInIndexRep.
				return nodes(n == 1 ? Search.searchInIndex(s(a, 0), context) : Search.searchInIndexRep(s(a, 0), s(a, 1), context));
			case Defs.DOC_NAME:
				// With one argument, doc_name gets the atom itself, not a converted value.
				if (n == 1)
					return str(SetsLib.doc_name(a[0]));
				AxisObject.setUsesContext();
				return str(SetsLib.doc_name(context));
			default:
				// This is reached for a code that has a SIGNATURES row but no case here. The name
				// in the message comes from Defs.decodeFunctionName, not from the call text.
				throw new ParseException("Unknown function '" + Defs.decodeFunctionName(code) + "'!");
		}
	}

	/**
	 * Turns the atom itself into a number.
	 */
	public static void toNumber(AtomicObject obj) {
		// The value is computed before the type is changed, because getNumber dispatches on the
		// old type. Setting the type first would make it cast the old target as the new type.
		Double value = NumberFunctions.getNumber(obj);
		obj.setType((short) 3);
		obj.setTarget(value);
	}

	/**
	 * Turns the atom itself into a boolean.
	 */
	public static void toBoolean(AtomicObject obj) {
		// Conversion comes before setType and setTarget for the same reason as in toNumber.
		Boolean value = new Boolean(BoolFunctions.getBoolean(obj));
		obj.setType((short) 2);
		obj.setTarget(value);
	}

	/**
	 * Turns the atom itself into a string.
	 */
	public static void toString(AtomicObject obj) {
		// The string value is read while the atom still has its original type.
		String value = StringFunctions.getString(obj);
		obj.setType((short) 4);
		obj.setTarget(value);
	}

	private static LinkedList set(AtomicObject[] a, int i, short code) throws ParseException {
		// This repeats the parse-time test for arguments whose type was unknown then, naming the
		// function through its code.
		if (a[i].getType() != 1)
			throw new ParseException("Argument " + (i + 1) + " of function '"
					+ Defs.decodeFunctionName(code) + "' must be a node-set!");
		return (LinkedList) a[i].getTarget();
	}

	private static String s(AtomicObject[] a, int i) {
		// s converts any atom by the string rules. For example, a node-set gives the string value
		// of its first node.
		return StringFunctions.getString(a[i]);
	}

	private static Double d(AtomicObject[] a, int i) {
		// Strings that are not XPath numbers give NaN here rather than an error.
		return NumberFunctions.getNumber(a[i]);
	}

	private static LinkedList single(Node node) {
		// A null context yields an empty list, so functions given no node see an empty set.
		LinkedList list = new LinkedList();
		if (node != null)
			list.add(node);
		return list;
	}

	private static AtomicObject num(double value) {
		// This overload boxes a primitive result; the next one wraps a Double that is already
		// boxed.
		return new AtomicObject((short) 3, new Double(value));
	}

	private static AtomicObject num(Double value) {
		return new AtomicObject((short) 3, value);
	}

	/**
	 * Type 4 marks a string atom, matching the codes used by BoolFunctions.getBoolean.
	 */
	private static AtomicObject str(String value) {
		return new AtomicObject((short) 4, value);
	}

	private static AtomicObject bool(Boolean value) {
		return new AtomicObject((short) 2, value);
	}

	/**
	 * Type 1 marks a node-set; its target is the LinkedList as given.
	 */
	private static AtomicObject nodes(LinkedList value) {
		return new AtomicObject((short) 1, value);
	}
}
