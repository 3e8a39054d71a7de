package clark.w3c.dom;

/**
 *	The Text interface represents the textual content of an Element or Attr.
 *
 */
public interface Text extends CharacterData {
	/**
	 *	Breaks this Text node into two Text nodes at the specified offset,
	 *	keeping both in the tree as siblings.
	 */
	public Text splitText (int offset) throws DOMException;
}
