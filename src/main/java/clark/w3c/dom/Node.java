package clark.w3c.dom;

/**
 *	The Node interface is the primary datatype for the entire Document Object Model.
 *	It represents a single node in the document tree.
 *
 */
public interface Node {
	public static final short ELEMENT_NODE = 1;
	public static final short ATTRIBUTE_NODE = 2;
	public static final short TEXT_NODE = 3;
	public static final short CDATA_SECTION_NODE = 4;
	public static final short ENTITY_REFERENCE_NODE = 5;
	public static final short ENTITY_NODE = 6;
	public static final short PROCESSING_INSTRUCTION_NODE = 7;
	public static final short COMMENT_NODE = 8;
	public static final short DOCUMENT_NODE = 9;
	public static final short DOCUMENT_TYPE_NODE = 10;
	public static final short DOCUMENT_FRAGMENT_NODE = 11;
	public static final short NOTATION_NODE = 12;

	/**
	 *	The name of this node, depending on its type.
	 */
	public String getNodeName ();

	/**
	 *	The value of this node, depending on its type.
	 */
	public String getNodeValue ();

	public void setNodeValue (String nodeValue);

	/**
	 *	A code representing the type of the underlying object.
	 */
	public short getNodeType ();

	/**
	 *	The parent of this node.
	 */
	public Node getParentNode ();

	/**
	 *	A NodeList that contains all children of this node.
	 */
	public NodeList getChildNodes ();

	/**
	 *	The number of children of this node.
	 */
	public int getChildCount ();

	/**
	 *	The child at the given index, or null past the end.
	 */
	public Node getChildAt (int index);

	public Node getFirstChild ();

	public Node getLastChild ();

	public Node getPreviousSibling ();

	public Node getNextSibling ();

	/**
	 *	A NamedNodeMap containing the attributes of this node (if it is an Element) or null otherwise.
	 */
	public NamedNodeMap getAttributes ();

	/**
	 *	The Document object associated with this node.
	 */
	public Document getOwnerDocument ();

	/**
	 *	Inserts the node newChild before the existing child node refChild.
	 */
	public Node insertBefore (Node newChild, Node refChild) throws DOMException;

	/**
	 *	Replaces the child node oldChild with newChild in the list of children.
	 */
	public Node replaceChild (Node newChild, Node oldChild) throws DOMException;

	/**
	 *	Removes the child node indicated by oldChild from the list of children.
	 */
	public Node removeChild (Node oldChild) throws DOMException;

	/**
	 *	Adds the node newChild to the end of the list of children of this node.
	 */
	public Node appendChild (Node newChild) throws DOMException;

	public boolean hasChildNodes ();

	/**
	 *	Returns a duplicate of this node.
	 */
	public Node cloneNode (boolean deep);

	/**
	 *	Returns the index of the given child, -1 when it is not a child of this node.
	 */
	public int indexOfChild (Node n);
}
