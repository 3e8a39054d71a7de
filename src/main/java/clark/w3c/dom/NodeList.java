package clark.w3c.dom;

/**
 *	The NodeList interface provides the abstraction of an ordered collection of
 *	nodes, without defining or constraining how this collection is implemented.
 *
 */
public interface NodeList {
	/**
	 *	Returns the indexth item in the collection. If index is greater than or
	 *	equal to the number of nodes in the list, this returns null.
	 */
	public Node item(int index);

	/**
	 *	The number of nodes in the list. The range of valid child node indices is
	 *	0 to length-1 inclusive.
	 */
	public int getLength();

	/**
	 *	Create new <code>NodeList</code> with same content.
	 */
	public NodeList cloneList ();
}
