package clark.w3c.dom;

/**
 *	By far the vast majority of objects (apart from text) that authors encounter when
 *	traversing a document are Element nodes.
 *
 *
 */
public interface Element extends Node {
	/**
	 *	The name of the element.
	 */
	public String getTagName ();

	/**
	 *	Retrieves an attribute value by name.
	 */
	public String getAttribute (String name);

	/**
	 *	Adds a new attribute.
	 */
	public void setAttribute (String name, String value)
									   throws DOMException;

	/**
	 *	Removes an attribute by name.
	 */
	public void removeAttribute (String name)
										 throws DOMException;

	/**
	 *	Retrieves an attribute node by name.
	 */
	public Attr getAttributeNode (String name);

	/**
	 *	Adds a new attribute.
	 */
	public Attr setAttributeNode (Attr newAttr)
										  throws DOMException;

	/**
	 *	Removes the specified attribute.
	 */
	public Attr removeAttributeNode (Attr oldAttr)
										 throws DOMException;

	/**
	 *	Returns a NodeList of all descendant Elements with a given tag name,
	 *	in the order in which they are encountered in a preorder traversal of
	 *	this Element tree.
	 */
	public NodeList getElementsByTagName (String name);

	/**
	 *	Puts all Text nodes in the full depth of the sub-tree underneath this
	 *	element and creates a single normalized text node for the merged output.
	 */
	public void normalize ();

	/**
	 *	Removes all children from the node.
	 */
	public void removeAllChildNodes ();

	/**
	 *	Add all nodes in given list as a children of the node
	 */
	 public void addAllChildren (NodeList list);

	 /**
	 *	Sets tagName to given value.
	 */
	 public void setTagName (String name);


}
