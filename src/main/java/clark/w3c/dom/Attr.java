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
	 *	If this attribute was explicitly given a value in the original document, this is true.
	 */
	public boolean getSpecified ();

	public void setSpecified (boolean s);

	/**
	 *	The value of the attribute.
	 */
	public String getValue ();

	public void setValue (String value);
}
