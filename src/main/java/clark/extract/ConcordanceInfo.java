package clark.extract;

import clark.w3c.dom.Node;

/**
 * One row of the table view: the left context, item and right context as text, the comment and
 * the concordance line (L element) they were read from.
 */
public class ConcordanceInfo {

	private String left;
	private String item;
	private String right;
	private String comment;
	private Node node;

	public ConcordanceInfo(String left, String item, String right, String comment, Node node) {
		this.left = left;
		this.item = item;
		this.right = right;
		this.comment = comment;
		this.node = node;
	}

	public String getLeft() {
		return left;
	}

	public String getItem() {
		return item;
	}

	public String getRight() {
		return right;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Node getNode() {
		return node;
	}
}
