package clark.xpath.lib;

import clark.w3c.dom.Node;
import clark.xpath.AtomicObject;
import clark.xpath.AxisObject;
import clark.xpath.Executor;
import clark.xpath.MainXPath;
import clark.xpath.StringFunctions;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * The math library, contains math functions that will be available to the style XPath scripts.
 */
public class MathLib {

	/* --------------------------------------------------- SUPPORT METHODS -------------------------------------- */

	/**
	 * Converts a node set into an array of numbers to make easier the max, min, highest and lowest functions.
	 * @param nodes The node set to convert.
	 * @return An array of doubles containing the string value interpreted as numeric values.
	 */
	private static double[] toNumbers(LinkedList nodes) {
		// One slot per node, in list order, so entry i always belongs to node i; math_highest and
		// math_lowest rely on this to pick the matching nodes back out of the list.
		double[] temp = new double[nodes.size()];
		int cont = 0;
		ListIterator itr = nodes.listIterator();
		double number = 0;
		while (itr.hasNext()) {
			try {
				// A string value that does not parse as a number, such as "abc" or an empty value,
				// becomes NaN instead of failing the whole set.
				number = Double.parseDouble(StringFunctions.getStringValue((Node)itr.next()));
			}
			catch (Exception e) {
				number = Double.NaN;
			}
			temp[cont++] = number;
		}
		return temp;
	}

	/**
	 * Returns the highest number in a array of double's.
	 * @param num The number array to interpret.
	 * @return The highest number on the array.
	 */
	private static double getMax(double[] num) {
		// Callers must pass a non-empty array, since num[0] is read first. A single NaN anywhere
		// makes the result NaN, so {3, NaN, 7} gives NaN, not 7.
		double max = num[0];
		for (int i = 0; i < num.length; i++) {
			if (Double.isNaN(num[i]))
				return Double.NaN;
			if (num[i] > max)
				max = num[i];
		}
		return max;
	}

	/**
	 * Returns the lowest number in a array of double's.
	 * @param num The number array to interpret.
	 * @return The lowest number on the array.
	 */
	private static double getMin(double[] num) {
		// Same rules as getMax: non-empty input, and any NaN makes the result NaN.
		double min = num[0];
		for (int i = 0; i < num.length; i++) {
			if (Double.isNaN(num[i]))
				return Double.NaN;
			if (num[i] < min)
				min = num[i];
		}
		return min;
	}

	/* ---------------------------------------------  LINKED LIST METHODS --------------------------------------- */

	public static Double math_min(LinkedList nodes) {
		// An empty set has no element to start from, so the result is NaN.
		if (nodes.size() == 0)
			return new Double(Double.NaN);
		double[] num = toNumbers(nodes);
		return new Double(getMin(num));
	}

	public static Double math_max(LinkedList nodes) {
		if (nodes.size() == 0)
			return new Double(Double.NaN);
		double[] num = toNumbers(nodes);
		return new Double(getMax(num));
	}

	public static LinkedList math_highest(LinkedList nodes) {
		if (nodes.size() == 0)
			return new LinkedList();
		double[] values = toNumbers(nodes);
		double max = getMax(values);
		// If any value is not numeric the maximum is NaN. NaN == NaN is false, so no node could
		// ever match.
		if (Double.isNaN(max))
			return new LinkedList();
		LinkedList result = new LinkedList();
		for (int i = 0; i < values.length; i++) {
			// Ties are all kept: for values {2, 5, 5} both nodes holding 5 are returned, in their
			// original list order.
			if (values[i] == max)
				result.add(nodes.get(i));
		}
		return result;
	}

	public static LinkedList math_lowest(LinkedList nodes) {
		if (nodes.size() == 0)
			return new LinkedList();
		double[] values = toNumbers(nodes);
		double min = getMin(values);
		if (Double.isNaN(min))
			return new LinkedList();
		LinkedList result = new LinkedList();
		for (int i = 0; i < values.length; i++) {
			if (values[i] == min)
				result.add(nodes.get(i));
		}
		return result;
	}
	
	/* ---------------------------------------------  DOUBLE PARAMETERS METHODS --------------------------------------- */
	
	public static Double math_abs(Double value) {
		return new Double(Math.abs(value.doubleValue()));
	}

	public static Double math_sqrt(Double value) {
		return new Double(Math.sqrt(value.doubleValue()));
	}

	public static Double math_pow(Double num, Double pow) {
		return new Double(Math.pow(num.doubleValue(), pow.doubleValue()));
	}

	public static Double math_log(Double value) {
		return new Double(Math.log(value.doubleValue()));
	}

	public static Double math_random() {
		return new Double(Math.random());
	}

	public static Double math_sin(Double value) {
		return new Double(Math.sin(value.doubleValue()));
	}

	public static Double math_cos(Double value) {
		return new Double(Math.cos(value.doubleValue()));
	}

	public static Double math_tan(Double value) {
		return new Double(Math.tan(value.doubleValue()));
	}

	public static Double math_asin(Double value) {
		return new Double(Math.asin(value.doubleValue()));
	}
	
	public static Double math_acos(Double value) {
		return new Double(Math.acos(value.doubleValue()));
	}

	public static Double math_atan(Double value) {
		return new Double(Math.atan(value.doubleValue()));
	}

	public static Double math_atan2(Double value1, Double value2) {
		return new Double(Math.atan2(value1.doubleValue(), value2.doubleValue()));
	}

	public static Double math_exp(Double value) {
		return new Double(Math.exp(value.doubleValue()));
	}

	public static Double math_eval(String xPath, Node ref) {
		if (xPath.trim().length() == 0)
			return new Double(Double.NaN);
		// Any failure while parsing, evaluating or converting the expression yields NaN instead of
		// an error.
		try {
			AxisObject.setUsesContext();
			AtomicObject ato = MainXPath.processInternalXPath(xPath, ref);
			// The conversion is done in place on ato, so the numeric value is read back from its
			// target.
			Executor.toNumber(ato);
			return (Double)ato.getTarget();
		}
		catch (Exception e) {}
		return new Double(Double.NaN);
	}
}
