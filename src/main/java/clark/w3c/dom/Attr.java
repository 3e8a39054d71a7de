package clark.w3c.dom;

/**
 *	The Attr interface represents an attribute in an Element object.
 *
 */
public interface Attr extends Node {
	/**
	 *	Returns the name of this attribute.
	 */
	public String getName ();

	/**
	 *	The value of the attribute.
	 */
	public String getValue ();

	public void setValue (String value);
}
