/*
 * Base for nodes that sit under a parent. It holds the owner document, the parent and both sibling
 * links, and answers every child query as a leaf would: no children, index -1 and null lists.
 * Every child-mutation method throws HIERARCHY_REQUEST_ERR, so only subclasses that override them
 * can hold children. The four link fields are package-private and are written directly by other
 * classes in the package, such as the document's factory methods and text splitting.
 */
package clark.newDOM;

import clark.w3c.dom.DOMException;
import clark.w3c.dom.Document;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.io.Serializable;

/**
 * Anything that has parent
 */
public abstract class ClarkAbstractNode implements Node, Serializable{

	/**
	 * Set by whoever creates the node, not by this class; the document sets it on itself.
	 */
	ClarkDocument ownerDocument;
	ClarkNode parentNode;
	ClarkAbstractNode nextSibling = null;
	ClarkAbstractNode previousSibling = null;

	public Document getOwnerDocument() {
		return ownerDocument;
	}
	

	ClarkDocument getOwnerDocumentAux(){
		return ownerDocument;
	}

	public String getNodeValue() {
		return null;
	}

	public void setNodeValue(String nodeValue) {
	}

	public Node getParentNode() {
		return parentNode;
	}

	public NodeList getChildNodes() {
		return null;
	}
	
	public int getChildCount(){
		return 0;
	}
	
	public Node getChildAt(int index){
		return null;
	}
	
	public Node getFirstChild() {
		return null;
	}

	public Node getLastChild() {
		return null;
	}

	public Node getPreviousSibling() {
		return previousSibling;
	}

	public Node getNextSibling() {
		return nextSibling;
	}

	public NamedNodeMap getAttributes() {
		return null;
	}

	public Node insertBefore(Node newChild, Node refChild)
		throws DOMException {
		throw new ClarkDOMException(
				ClarkDOMException.HIERARCHY_REQUEST_ERR, "");
	}

	public Node replaceChild(Node newChild, Node oldChild)
		throws DOMException {
		throw new ClarkDOMException(
				ClarkDOMException.HIERARCHY_REQUEST_ERR, "");
	}

	public Node removeChild(Node oldChild) throws DOMException {
		throw new ClarkDOMException(
				ClarkDOMException.HIERARCHY_REQUEST_ERR, "");	}

	public Node appendChild(Node newChild) throws DOMException {
		throw new ClarkDOMException(
				ClarkDOMException.HIERARCHY_REQUEST_ERR, "");
	}
	
	public int indexOfChild(Node n){
		return -1;
	}

	public boolean hasChildNodes() {
		return false;
	}
	
}
