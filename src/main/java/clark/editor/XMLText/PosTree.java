package clark.editor.XMLText;

import clark.w3c.dom.Attr;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;

import java.util.Vector;

import javax.swing.text.AttributeSet;

/**
 * Tree of the text positions of the nodes shown in an XMLTextDocument, parallel to the DOM.
 * Each node keeps the offset where its text starts and the lengths of its open markup, of its
 * content and of its close markup. Nodes that are not shown (hidden tags, content hidden by an
 * ancestor) keep zero lengths at the offset where their text would stand, so every offset stays
 * right and the text of a subtree is always one range.
 */
public class PosTree {

	public Node node;
	/** Text, comments, other non-elements and empty elements: one piece of text, no content. */
	public boolean single;
	/** The node's own markup (or its text, for a single node) is drawn. */
	public boolean visible = false;
	/** The layout shows the tags of this element. */
	public boolean canBeVisible = true;
	/** The layout shows the content of this element. */
	public boolean areChildrenVisible = true;
	/** An ancestor hides its content, so nothing of this subtree is drawn. */
	public boolean suppressedByParent = false;

	private XMLTextDocument doc;
	private PosTree parent = null;
	private Vector children = null;
	private int openStart = 0, openLength = 0, contentLength = 0, closeLength = 0;

	// pending text of a drawing pass: inserted in one piece when the style or place changes
	private StringBuffer pendText;
	private AttributeSet pendStyle;
	private int pendPos;

	public PosTree(XMLTextDocument doc, Node node, boolean single) {
		this.doc = doc;
		this.node = node;
		this.single = single;
	}

	// ---------------------------------------------------------------- positions

	public int getOpenStart() {
		return openStart;
	}

	public int getOpenEnd() {
		return openStart + openLength;
	}

	public int getCloseStart() {
		return getOpenEnd() + contentLength;
	}

	public int getCloseEnd() {
		return getCloseStart() + closeLength;
	}

	/** Start of the subtree's text; hidden nodes keep their place, so it is the open start. */
	public int getOpenStartTrue() {
		return openStart;
	}

	/** End of the subtree's text, close markup included. */
	public int getCloseEndTrue() {
		return openStart + length();
	}

	public void setOpenStart(int start) {
		openStart = start;
	}

	/** Sets the length of the content; the ancestors' contents change by the same amount. */
	public void setContentLength(int len) {
		int delta = len - contentLength;
		contentLength = len;
		for (PosTree p = parent; p != null; p = p.parent)
			p.contentLength += delta;
	}

	public boolean hasContent() {
		return contentLength > 0;
	}

	private int length() {
		return openLength + contentLength + closeLength;
	}

	/** The node's own text (open markup) grew by delta; the ancestors' contents grow too. */
	public void addToLength(int delta) {
		openLength += delta;
		for (PosTree p = parent; p != null; p = p.parent)
			p.contentLength += delta;
	}

	/** Moves every node after this one in document order, descendants included, by delta. */
	public void addToNextsOpenStart(int delta) {
		for (int i = 0; i < getChildCount(); i++)
			getAt(i).moveAll(delta);
		moveFollowing(delta);
	}

	private void moveAll(int delta) {
		openStart += delta;
		for (int i = 0; i < getChildCount(); i++)
			getAt(i).moveAll(delta);
	}

	/** Moves the nodes after this subtree by delta. */
	private void moveFollowing(int delta) {
		for (PosTree n = this; n.parent != null; n = n.parent) {
			Vector sib = n.parent.children;
			for (int i = sib.indexOf(n) + 1; i < sib.size(); i++)
				((PosTree) sib.get(i)).moveAll(delta);
		}
	}

	private void placeAll(int pos) {
		openStart = pos;
		for (int i = 0; i < getChildCount(); i++)
			getAt(i).placeAll(pos);
	}

	/** The subtree's text changed its length by delta: moves what follows, resizes the ancestors. */
	private void resized(int delta) {
		if (delta == 0)
			return;
		moveFollowing(delta);
		for (PosTree p = parent; p != null; p = p.parent)
			p.contentLength += delta;
	}

	// ---------------------------------------------------------------- tree structure

	public PosTree getParent() {
		return parent;
	}

	public int getChildCount() {
		return children == null ? 0 : children.size();
	}

	public PosTree getAt(int index) {
		return (PosTree) children.get(index);
	}

	public PosTree getChildAt(int index) {
		return getAt(index);
	}

	public int getIndex(PosTree child) {
		return children == null ? -1 : children.indexOf(child);
	}

	public void add(PosTree child) {
		insert(child, getChildCount());
	}

	/**
	 * Inserts child at index, taking it from its old parent first. A child without text is
	 * placed at the insertion point; one with text keeps its offsets, so it may only be moved to
	 * the same place of the text.
	 */
	public void insert(PosTree child, int index) {
		if (child == null)
			return;
		if (child.parent != null)
			child.removeFromParent();
		if (children == null)
			children = new Vector();
		children.add(index, child);
		child.parent = this;
		int len = child.length();
		if (len == 0)
			child.placeAll(index > 0 ? getAt(index - 1).getCloseEnd() : getOpenEnd());
		else
			for (PosTree p = this; p != null; p = p.parent)
				p.contentLength += len;
	}

	/** Detaches this subtree; any text it still counts is taken off the ancestors. */
	public void removeFromParent() {
		if (parent == null)
			return;
		int len = length();
		for (PosTree p = parent; p != null; p = p.parent)
			p.contentLength -= len;
		parent.children.remove(this);
		parent = null;
	}

	/** Next node in document order. */
	public PosTree getNextNode() {
		if (getChildCount() > 0)
			return getAt(0);
		for (PosTree n = this; n.parent != null; n = n.parent) {
			int i = n.parent.getIndex(n);
			if (i + 1 < n.parent.getChildCount())
				return n.parent.getAt(i + 1);
		}
		return null;
	}

	/** Previous node in document order. */
	public PosTree getPreviousNode() {
		if (parent == null)
			return null;
		int i = parent.getIndex(this);
		return i == 0 ? parent : parent.getAt(i - 1).getLastLeaf();
	}

	public PosTree getLastLeaf() {
		PosTree n = this;
		while (n.getChildCount() > 0)
			n = n.getAt(n.getChildCount() - 1);
		return n;
	}

	/** The nodes from the root down to this one. */
	public PosTree[] getPath() {
		int depth = 0;
		for (PosTree n = this; n != null; n = n.parent)
			depth++;
		PosTree[] path = new PosTree[depth];
		for (PosTree n = this; n != null; n = n.parent)
			path[--depth] = n;
		return path;
	}

	/**
	 * The deepest node of the tree whose text holds offset; root when none does (the offset after
	 * the last character, for example).
	 */
	public static PosTree getPosTree(PosTree root, int offset) {
		PosTree t = root;
		while (t != null && t.getChildCount() > 0) {
			int left = 0, right = t.getChildCount() - 1, found = -1;
			while (left <= right) {
				int mid = (left + right) / 2;
				if (t.getAt(mid).openStart <= offset) {
					found = mid;
					left = mid + 1;
				} else
					right = mid - 1;
			}
			while (found >= 0 && t.getAt(found).length() == 0)
				found--;
			if (found < 0 || t.getAt(found).getCloseEnd() <= offset)
				break;
			t = t.getAt(found);
		}
		return t;
	}

	// ---------------------------------------------------------------- showing and hiding

	/** Marks the subtree as hidden by an ancestor (flag) or not; inner hidden contents stay hidden. */
	public void propagateSuppression(boolean flag) {
		suppressedByParent = flag;
		for (int i = 0; i < getChildCount(); i++)
			getAt(i).propagateSuppression(flag || !areChildrenVisible);
	}

	/**
	 * Draws what of this subtree the layout shows and is not drawn yet: the markup of the nodes
	 * and the text of the single ones. Nothing is drawn for a node hidden by an ancestor.
	 */
	public void visualize() {
		if (suppressedByParent)
			return;
		int oldLen = length();
		int end = draw(this, openStart);
		flush();
		resized(end - openStart - oldLen);
	}

	/** Like visualize, after taking the hiding from the ancestors the node now has. */
	public void visualizeTrue() {
		propagateSuppression(parent != null && (parent.suppressedByParent || !parent.areChildrenVisible));
		if (suppressedByParent)
			hideTrue();
		else
			visualize();
	}

	/** Removes the node's own markup (the whole text of a single node); the content stays. */
	public void hide() {
		if (single) {
			hideTrue();
			return;
		}
		if (!visible)
			return;
		int open = openLength, close = closeLength;
		try {
			doc.superRemove(getCloseStart(), getCloseEnd());
			doc.superRemove(openStart, getOpenEnd());
		} catch (Exception e) {
			e.printStackTrace();
		}
		openLength = 0;
		closeLength = 0;
		visible = false;
		for (int i = 0; i < getChildCount(); i++)
			getAt(i).moveAll(-open);
		resized(-open - close);
		lostVisible();
	}

	/** Removes all the text of the subtree. */
	public void hideTrue() {
		int len = length();
		if (len > 0)
			try {
				doc.superRemove(openStart, openStart + len);
			} catch (Exception e) {
				e.printStackTrace();
			}
		clearAll(openStart);
		resized(-len);
		lostVisible();
	}

	private void clearAll(int pos) {
		openStart = pos;
		openLength = contentLength = closeLength = 0;
		visible = false;
		for (int i = 0; i < getChildCount(); i++)
			getAt(i).clearAll(pos);
	}

	private void lostVisible() {
		PosTree last = doc.getLastVisible();
		if (last != null && !last.visible)
			doc.findLastVisible();
	}

	/** One drawing pass over t from pos on; returns the offset after t's text. */
	private int draw(PosTree t, int pos) {
		if (t.suppressedByParent) {
			if (t.length() == 0)
				t.placeAll(pos);
			return pos + t.length();
		}
		t.openStart = pos;
		if (!t.visible && (t.canBeVisible || t.node.getNodeType() != Node.ELEMENT_NODE)) {
			t.openLength = t.drawOpen(pos);
			t.visible = true;
			doc.updateLastVisible(t);
		} else
			flush();
		pos += t.openLength;
		if (t.single)
			return pos;
		int start = pos;
		for (int i = 0; i < t.getChildCount(); i++) {
			PosTree c = t.getAt(i);
			if (t.areChildrenVisible)
				pos = draw(c, pos);
			else {
				if (!c.suppressedByParent)
					c.propagateSuppression(true);
				if (c.length() == 0)
					c.placeAll(pos);
				else
					flush();
				pos += c.length();
			}
		}
		t.contentLength = pos - start;
		if (t.visible && t.closeLength == 0)
			t.closeLength = t.drawClose(pos);
		else
			flush();
		return pos + t.closeLength;
	}

	/** Queues the node's own text (open markup) at pos; returns its length. */
	private int drawOpen(int pos) {
		int start = pos;
		switch (node.getNodeType()) {
		case Node.TEXT_NODE:
			return put(pos, node.toString(), doc.DEFAULT_STYLE);
		case Node.COMMENT_NODE:
			return put(pos, "<!--" + node.getNodeValue() + "-->", doc.COMMENT_STYLE);
		case Node.PROCESSING_INSTRUCTION_NODE:
			return put(pos, "<?" + node.getNodeName() + " " + node.getNodeValue() + "?>", doc.MARKUP_STYLE);
		case Node.CDATA_SECTION_NODE:
			return put(pos, "<![CDATA[" + node.getNodeValue() + "]]>", doc.MARKUP_STYLE);
		case Node.ELEMENT_NODE:
			break;
		default:
			return put(pos, "&" + node.getNodeName() + ";", doc.MARKUP_STYLE);
		}
		int index = doc.lm == null ? -1 : doc.lm.getIndex(node.getNodeName());
		if (index != -1)
			pos += put(pos, doc.lm.getString(1, index), doc.MARKUP_STYLE);
		pos += put(pos, "<" + node.getNodeName(), doc.MARKUP_STYLE);
		NamedNodeMap atts = node.getAttributes();
		if (atts != null && doc.isDrawingAttributes() && !doc.drawSimpleTags())
			for (int i = 0; i < atts.getLength(); i++) {
				Attr a = (Attr) atts.item(i);
				pos += put(pos, " " + a.getName() + "=\"", doc.MARKUP_STYLE);
				pos += put(pos, a.getValue(), doc.ATTR_STYLE);
				pos += put(pos, "\"", doc.MARKUP_STYLE);
			}
		pos += put(pos, single ? "/>" : ">", doc.MARKUP_STYLE);
		if (index != -1)
			pos += put(pos, doc.lm.getString(single ? 4 : 2, index), doc.MARKUP_STYLE);
		return pos - start;
	}

	/** Queues the close markup of an element at pos; returns its length. */
	private int drawClose(int pos) {
		int start = pos;
		int index = doc.lm == null ? -1 : doc.lm.getIndex(node.getNodeName());
		if (index != -1)
			pos += put(pos, doc.lm.getString(3, index), doc.MARKUP_STYLE);
		pos += put(pos, doc.drawSimpleTags() ? "</>" : "</" + node.getNodeName() + ">", doc.MARKUP_STYLE);
		if (index != -1)
			pos += put(pos, doc.lm.getString(4, index), doc.MARKUP_STYLE);
		return pos - start;
	}

	/** Queues text for offset pos of this pass (all of one pass is queued on the tree's root). */
	private int put(int pos, String text, AttributeSet style) {
		PosTree q = queue();
		if (q.pendText != null && (q.pendStyle != style || q.pendPos + q.pendText.length() != pos))
			q.flush();
		if (q.pendText == null) {
			q.pendText = new StringBuffer();
			q.pendStyle = style;
			q.pendPos = pos;
		}
		q.pendText.append(text);
		return text.length();
	}

	/** Inserts the queued text into the document. */
	private void flush() {
		PosTree q = queue();
		if (q.pendText == null)
			return;
		try {
			doc.insertString(q.pendPos, q.pendText.toString(), q.pendStyle);
		} catch (Exception e) {
			e.printStackTrace();
		}
		q.pendText = null;
	}

	private PosTree queue() {
		PosTree q = this;
		while (q.parent != null)
			q = q.parent;
		return q;
	}
}
