package clark.xpath;

import clark.w3c.dom.Element;
import clark.w3c.dom.Node;

import java.util.LinkedList;

/**
 * Implementations of the XPath boolean functions and the conversion of any atom to a boolean.
 */
public class BoolFunctions {

	/**
	 * A node-set is true when it is not empty, a number when it is neither 0 nor NaN, a string
	 * when it is not empty.
	 */
	public static boolean getBoolean(AtomicObject obj) {
		switch (obj.getType()) {
			case 1:
				return ((LinkedList) obj.getTarget()).size() > 0;
			case 2:
				return ((Boolean) obj.getTarget()).booleanValue();
			case 3:
				double d = ((Double) obj.getTarget()).doubleValue();
				return d != 0 && !Double.isNaN(d);
			case 4:
				return ((String) obj.getTarget()).length() > 0;
			default:
				return false;
		}
	}

	public static Boolean not(AtomicObject obj) {
		return new Boolean(!getBoolean(obj));
	}

	/**
	 * True when the xml:lang attribute of the context node or of its nearest ancestor that has
	 * one names lang or a sublanguage of it ("en" matches "en" and "en-US"), case ignored.
	 */
	public static Boolean lang(String lang, Node context) {
		AxisObject.setUsesContext();
		Node node = context;
		if (node != null && node.getNodeType() == Node.ATTRIBUTE_NODE)
			node = node.getParentNode();
		while (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
			if (((Element) node).getAttributeNode("xml:lang") != null) {
				String value = ((Element) node).getAttribute("xml:lang").toLowerCase();
				String wanted = lang.toLowerCase();
				return new Boolean(value.equals(wanted) || value.startsWith(wanted + "-"));
			}
			node = node.getParentNode();
		}
		return new Boolean(false);
	}
}
