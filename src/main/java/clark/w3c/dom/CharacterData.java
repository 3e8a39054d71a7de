package clark.w3c.dom;

/**
 *	The CharacterData interface extends Node with a set of attributes and methods for
 *	accessing character data in the DOM.
 *
 */
public interface CharacterData extends Node {
	/**
	 *	The character data of the node.
	 */
	public String getData () throws DOMException;

	public void setData (String data) throws DOMException;

	/**
	 *	The number of characters of the data.
	 */
	public int getLength ();

	/**
	 *	Extracts a range of data from the node.
	 */
	public String substringData (int offset, int count) throws DOMException;

	/**
	 *	Append the string to the end of the character data of the node.
	 */
	public void appendData (String arg) throws DOMException;

	/**
	 *	Insert a string at the specified character offset.
	 */
	public void insertData (int offset, String arg) throws DOMException;

	/**
	 *	Remove a range of characters from the node.
	 */
	public void deleteData (int offset, int count) throws DOMException;

	/**
	 *	Replace the characters starting at the specified offset with the specified string.
	 */
	public void replaceData (int offset, int count, String arg) throws DOMException;
}
