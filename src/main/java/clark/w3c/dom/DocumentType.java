package clark.w3c.dom;

/**
 *	Each Document has a doctype attribute whose value is either null or a DocumentType object.
 *
 */
public interface DocumentType extends Node {
	/**
	 *	The name of DTD.
	 */
	public String getName ();
}
