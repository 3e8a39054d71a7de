package clark.w3c.dom;

/**
 *	Objects implementing the NamedNodeMap interface are used to represent
 *	collections of nodes that can be accessed by name.
 *
 */
public interface NamedNodeMap {
	/**
	 *	Returns specified named node or null if node not found.
	 */
	public Node getNamedItem(String path);

	/**
	 *	Adds node using its nodeName attribute.
	 */
	public Node setNamedItem(Node arg) throws DOMException ;

	/**
	 *	Removes a node specified by name or null if node not found.
	 */
	public Node removeNamedItem(String name) throws DOMException ;

	/**
	 *	Returns the indexth item in the map.
	 */
	public Node item(int index);

	/**
	 *	The number of nodes in this map.
	 */
	public int getLength();

	/**
	 *	Returns index of specified node.
	 */
	public int indexOf (Node n);
}
