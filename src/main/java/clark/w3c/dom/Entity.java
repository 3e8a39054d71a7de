package clark.w3c.dom;

/**
 *	This interface represents an entity, either parsed or unparsed, in an XML document.
 *
 */
public interface Entity extends Node {
	public String getPublicId ();

	public String getSystemId ();

	/**
	 *	For unparsed entities, the name of the notation for the entity.
	 */
	public String getNotationName ();
}
