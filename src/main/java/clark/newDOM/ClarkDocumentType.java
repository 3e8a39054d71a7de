/*
 * Document type node that carries only a DTD name and has no parent, owner or children. Unlike the
 * other leaf nodes, its mutation methods do nothing and return null instead of throwing, and
 * cloning creates a new node with the same name.
 */
package clark.newDOM;

import clark.w3c.dom.DOMException;
import clark.w3c.dom.Document;
import clark.w3c.dom.DocumentType;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.io.Serializable;

public class ClarkDocumentType implements DocumentType, Serializable  {

	/**
	 * ClarkAttr and ClarkDocument read this name through getName to look up the DTD.
	 */
	private String dtdName;
	
	public ClarkDocumentType(String dtdName){
		this.dtdName = dtdName;
	}
	
	public String getName(){
		return dtdName;
	}

	public NamedNodeMap getEntities() {
		return null;
	}

	public NamedNodeMap getNotations() {
		return null;
	}

	public short getNodeType() {
		return DOCUMENT_TYPE_NODE;
	}

	public String getNodeName(){
		return "#document-type";
	}

	/**
	 * The node value is always null and setNodeValue ignores its input, so the name can be read
	 * only through getName.
	 */
	public String getNodeValue(){
		return null;
	}

	public void setNodeValue(String nodeValue){}

	public Node getParentNode(){
		return null;
	}

	public NodeList getChildNodes(){
		return null;
	}
	
	public Node getChildAt(int index){
		return null;
	}
	
	public int getChildCount(){
		return 0;
	}
	
	public Node getFirstChild(){
		return null;
	}

	public Node getLastChild(){
		return null;
	}

	public Node getPreviousSibling(){
		return null;
	}

	public Node getNextSibling(){
		return null;
	}

	public NamedNodeMap getAttributes(){
		return null;
	}

	public Document getOwnerDocument(){
		return null;
	}

	public Node insertBefore(Node newChild, Node refChild) throws DOMException{
		return null;
	}

	public Node replaceChild(Node newChild, Node oldChild) throws DOMException{
		return null;
	}

	public Node removeChild(Node oldChild) throws DOMException{
		return null;
	}

	public Node appendChild(Node newChild) throws DOMException{
		return null;
	}

	public boolean hasChildNodes(){
		return false;
	}

	public Node cloneNode(boolean deep){
		return new ClarkDocumentType(dtdName);
	}
	
	/**
	 * Always -1, as there are no children.
	 */
	public int indexOfChild(Node n){
		return -1;
	}
}
