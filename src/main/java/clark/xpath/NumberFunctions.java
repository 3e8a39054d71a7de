package clark.xpath;

import clark.w3c.dom.Node;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Implementations of the XPath number functions and the conversion of any atom to a number.
 */
public class NumberFunctions {

	/**
	 * Converts an atom to a number: a node-set through the string value of its first node, true
	 * to 1 and false to 0, a string by the XPath number syntax (optional '-', digits with at most
	 * one '.', spaces around); anything else gives NaN.
	 */
	public static Double getNumber(AtomicObject obj) {
		switch (obj.getType()) {
			case 1:
			case 4:
				return parse(StringFunctions.getString(obj));
			case 2:
				return new Double(((Boolean) obj.getTarget()).booleanValue() ? 1 : 0);
			case 3:
				return (Double) obj.getTarget();
			default:
				return new Double(Double.NaN);
		}
	}

	private static Double parse(String text) {
		String s = text.trim();
		int i = s.startsWith("-") ? 1 : 0;
		boolean digit = false, point = false;
		for (; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9')
				digit = true;
			else if (c == '.' && !point)
				point = true;
			else
				return new Double(Double.NaN);
		}
		if (!digit)
			return new Double(Double.NaN);
		return new Double(Double.parseDouble(s));
	}

	public static Double sum(LinkedList set) {
		double sum = 0;
		for (ListIterator i = set.listIterator(); i.hasNext();)
			sum += parse(StringFunctions.getStringValue((Node) i.next())).doubleValue();
		return new Double(sum);
	}

	public static Double floor(Double value) {
		return new Double(Math.floor(value.doubleValue()));
	}

	public static Double ceiling(Double value) {
		return new Double(Math.ceil(value.doubleValue()));
	}

	/**
	 * Rounds to the closest integer, halves upwards: 2.5 gives 3 and -2.5 gives -2.
	 */
	public static Double round(Double value) {
		double v = value.doubleValue();
		if (Double.isNaN(v) || Double.isInfinite(v))
			return value;
		return new Double(Math.floor(v + 0.5));
	}
}
