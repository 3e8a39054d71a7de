package clark.w3c.dom;

/**
 *	The CharacterData interface extends Node with the methods for accessing character
 *	data in the DOM.
 *
 */
public interface CharacterData extends Node {
	/**
	 *	The character data of the node.
	 */
	public String getData () throws DOMException;

	public void setData (String data) throws DOMException;

	/**
	 *	Append the string to the end of the character data of the node.
	 */
	public void appendData (String arg) throws DOMException;
}
