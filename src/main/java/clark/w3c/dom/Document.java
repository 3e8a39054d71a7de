package clark.w3c.dom;

/**
 *	This interface represents the display-free representation of the document.
 *
 */
public interface Document extends Node {

	/**
	 *	return name of corpus this doc comes from.
	 */
	public String getCorpusName ();
	/**
	 * Counterpart of getCorpusName; the interface puts no constraint on the value.
	 */
	public void setCorpusName (String name);

	/**
	 *	return name of this document.
	 */
	public String getName ();
	/**
	 * Counterpart of getName; the interface puts no constraint on the value.
	 */
	public void setName (String name);

	/**
	 *	Returns the DocumentType associated with the document.
	 */
	public DocumentType getDoctype ();

	/**
	 *	Returns a DOMImplementation associated with the document.
	 */
	public DOMImplementation getImplementation ();

	/**
	 *	Returns the root Element.
	 */
	public Element getDocumentElement ();

	/**
	 *	Creates an element of the given type.
	 */
	public Element createElement (String tagName)
										   throws DOMException;

	/**
	 *	Creates an empty DocumentFragment object.
	 */
	public DocumentFragment createDocumentFragment ();

	/**
	 *	Creates a Text node given the specified string.
	 */
	public Text createTextNode (String data);

	/**
	 *	Creates a Comment object.
	 */
	public Comment createComment (String data);

	/**
	 *	Creates a CDATASection node whose value is the specified string.
	 */
	public CDATASection createCDATASection (String data)
					throws DOMException;

	/**
	 *	Creates a ProcessingInstruction node given the specified target and data strings.
	 */
	public ProcessingInstruction createProcessingInstruction (String target,
		String data) throws DOMException;

	/**
	 *	Creates an Attr with the given name.
	 */
	public Attr createAttribute (String name)
											 throws DOMException;

	/**
	 *	Creates an EntityReference object.
	 */
	public EntityReference createEntityReference (String name)
						 throws DOMException;

	/**
	 *	Returns a NodeList of all the Elements with a given tag name in the order
	 *	in which they are encountered in a preorder traversal of the Document tree.
	 */
	public NodeList getElementsByTagName (String tagname);
}
