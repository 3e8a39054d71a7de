/*
 * CDATA section node whose text lives in the inherited data field; cloning copies only the text
 * and the owner.
 */
package clark.newDOM;

import clark.w3c.dom.CDATASection;
import clark.w3c.dom.DOMException;
import clark.w3c.dom.Node;
import clark.w3c.dom.Text;

public class ClarkCDATASection extends ClarkCharacterData implements	CDATASection {

	ClarkCDATASection(String data) {
		super(data);
	}

	public String getNodeName() {
		return "#cdata-section";
	}

	public short getNodeType() {
		return Node.CDATA_SECTION_NODE;
	}

	public Node cloneNode(boolean deep) {
		ClarkCDATASection n = new ClarkCDATASection( data );
		n.ownerDocument = ownerDocument;
		return n;
	}

	/**
	 * Example: data "hello" at offset 2 keeps "he" here and returns "lo", linked as the next
	 * sibling and stored at this node's index plus one in the parent's child array. Needs a
	 * parent, and substring throws on an offset outside the data.
	 */
	public Text splitText(int offset) throws DOMException {
		ClarkCDATASection newNode = new ClarkCDATASection( data.substring( offset ) );
		newNode.ownerDocument = ownerDocument;
		data = data.substring( 0 , offset );
		newNode.parentNode = parentNode;

		if( nextSibling != null )
			nextSibling.previousSibling = newNode;
			
		newNode.previousSibling = this;
		newNode.nextSibling = nextSibling;
		nextSibling = newNode;

		int myIndex = parentNode.indexOfChild(parentNode.children, this);
		parentNode.children = parentNode.insertInArray(parentNode.children, myIndex + 1, newNode);
		
		return newNode;
	}
}
