/*
 * Comment node whose text is the inherited data; clones copy the text and owner document only, and
 * toString yields the raw text.
 */
package clark.newDOM;

import clark.w3c.dom.Comment;
import clark.w3c.dom.Node;

import java.io.Serializable;

public class ClarkComment extends ClarkCharacterData implements Comment, Serializable {

	ClarkComment(String comment) {
		super(comment);
	}

	public String getNodeName() {
		return "#comment";
	}

	public short getNodeType() {
		return COMMENT_NODE;
	}

	public Node cloneNode(boolean deep) {
		ClarkComment c = new ClarkComment(data);

		c.ownerDocument = ownerDocument;

		return c;
	}

	public String toString(){
		return data;
	}
}
