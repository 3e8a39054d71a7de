/*
 * Attribute node holding a name, a value and the node it belongs to. It keeps no sibling links and
 * refuses every child operation with HIERARCHY_REQUEST_ERR. It finds its owner document through
 * its parent, and a value change keeps the owner document's ID table in step when the DTD marks
 * this attribute as an ID.
 */
package clark.newDOM;

import clark.editor.ClarkEditor;
import clark.w3c.dom.Attr;
import clark.w3c.dom.DOMException;
import clark.w3c.dom.Document;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.io.Serializable;

public class ClarkAttr implements Attr, Serializable {
	private String value, name;
	ClarkNode parentNode; 

	/**
	 * The parent must be a ClarkNode or the cast throws ClassCastException; the document's
	 * createAttribute passes the document itself here.
	 */
	ClarkAttr(String name, String value, Node parentNode) {
		this.name = name;
		this.value = value;
		this.parentNode = (ClarkNode)parentNode;
	}

	public short getNodeType() {
		return ATTRIBUTE_NODE;
	}

	public String getNodeName() {
		return name;
	}

	public String getName() {
		return name;
	}

	public String getNodeValue() {
		return value;
	}
	
	public void setNodeValue(String newValue){
		setValue(newValue);
	}

	public String getValue() {
		return value;
	}

	public Node getParentNode() {
		return parentNode;
	}

	/**
	 * Needs a non-null parent, since there is no owner field of its own.
	 */
	public Document getOwnerDocument() {
		return parentNode.getOwnerDocument();
	}

	public boolean getSpecified() {
		return false;
	}

	public void setSpecified(boolean s) {
	}

	public Node cloneNode(boolean deep) {
		return null;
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
		return null;
	}

	public Node getNextSibling() {
		return null;
	}

	public NamedNodeMap getAttributes() {
		return null;
	}

	public Node insertBefore(Node a, Node b) throws DOMException {
		throw new ClarkDOMException(
				ClarkDOMException.HIERARCHY_REQUEST_ERR, "");	}

	public Node replaceChild(Node a, Node b) throws DOMException {
		throw new ClarkDOMException(
				ClarkDOMException.HIERARCHY_REQUEST_ERR, "");
	}

	public Node removeChild(Node a) throws DOMException {
		throw new ClarkDOMException(
				ClarkDOMException.HIERARCHY_REQUEST_ERR, "");
	}

	public Node appendChild(Node a) throws DOMException {
		throw new ClarkDOMException(
				ClarkDOMException.HIERARCHY_REQUEST_ERR, "");
	}

	public boolean hasChildNodes() {
		return false;
	}
	
	public int indexOfChild(Node n){
		return -1;
	}

	// NON-STD methods:
	public void setValue(String newVal) {
		// Only documents with a doctype are checked, and the DTD is fetched by the doctype name
		// from the editor's shared memory. The old entry is unregistered while the old value is
		// still stored, then registered under newVal, and only after that is the field changed.
		if (getOwnerDocument().getDoctype() != null){
			String dtdName = getOwnerDocument().getDoctype().getName();
			// ID attributes are kept in the document's ID table
			if (ClarkEditor.MEMORY.getDTD(dtdName).isIDAttribute(parentNode.getNodeName(), name)) {
				((ClarkDocument)parentNode.getOwnerDocument()).unregisterID(this);
				((ClarkDocument)parentNode.getOwnerDocument()).registerID(newVal, this);
			}
		}
		value = newVal;
	}
	
	public String toString(){
		return getValue();
	}

}
