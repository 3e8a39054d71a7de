package clark.xpath;

import clark.w3c.dom.Document;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;

import java.util.LinkedList;

/**
 * Walks the axes of a location step over the document tree. "/" (the root step) is the document
 * element, so the upward axes stop below the document node. Forward axes give their nodes in
 * document order, reverse axes (ancestor, preceding, preceding-sibling, parent, previous) nearest
 * first, which is the order the positions of predicates count in. next and previous hold the
 * sibling right after and right before the context node.
 */
public class Axis {

	/**
	 * Returns the nodes of the axis (a Defs axis code) from node that pass the node test.
	 */
	public static LinkedList aXEval(short axis, NodeTest test, Node node) throws ParseException {
		LinkedList all = new LinkedList();
		Node n;
		switch (axis) {
			case Defs.ANCESTOR_OR_SELF_AXIS:
				all.add(node);
			case Defs.ANCESTOR_AXIS:
				for (n = parent(node); n != null; n = parent(n))
					all.add(n);
				break;
			case Defs.PARENT_AXIS:
				n = parent(node);
				if (n != null)
					all.add(n);
				break;
			case Defs.SELF_AXIS:
				all.add(node);
				break;
			case Defs.ROOT_AXIS:
				// the topmost element, which is the document element in a document
				if (node.getNodeType() == Node.DOCUMENT_NODE)
					n = ((Document) node).getDocumentElement();
				else
					for (n = node; parent(n) != null; n = parent(n));
				if (n != null)
					all.add(n);
				break;
			case Defs.CHILD_AXIS:
				if (node.getNodeType() != Node.ATTRIBUTE_NODE)
					for (n = node.getFirstChild(); n != null; n = n.getNextSibling())
						all.add(n);
				break;
			case Defs.DESCENDANT_OR_SELF_AXIS:
				all.add(node);
			case Defs.DESCENDANT_AXIS:
				if (node.getNodeType() != Node.ATTRIBUTE_NODE)
					descendants(node, all);
				break;
			case Defs.ATTRIBUTE_AXIS:
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					NamedNodeMap map = node.getAttributes();
					for (int i = 0; map != null && i < map.getLength(); i++)
						all.add(map.item(i));
				}
				break;
			case Defs.FOLLOWING_SIBLING_AXIS:
				if (node.getNodeType() != Node.ATTRIBUTE_NODE)
					for (n = node.getNextSibling(); n != null; n = n.getNextSibling())
						all.add(n);
				break;
			case Defs.PRECEDING_SIBLING_AXIS:
				if (node.getNodeType() != Node.ATTRIBUTE_NODE)
					for (n = node.getPreviousSibling(); n != null; n = n.getPreviousSibling())
						all.add(n);
				break;
			case Defs.NEXT_AXIS:
				if (node.getNodeType() != Node.ATTRIBUTE_NODE && node.getNextSibling() != null)
					all.add(node.getNextSibling());
				break;
			case Defs.PREVIOUS_AXIS:
				if (node.getNodeType() != Node.ATTRIBUTE_NODE && node.getPreviousSibling() != null)
					all.add(node.getPreviousSibling());
				break;
			case Defs.FOLLOWING_AXIS:
				n = node;
				if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
					n = n.getParentNode();
					descendants(n, all);
				}
				for (; n != null; n = parent(n))
					for (Node s = n.getNextSibling(); s != null; s = s.getNextSibling()) {
						all.add(s);
						descendants(s, all);
					}
				break;
			case Defs.PRECEDING_AXIS:
				n = node;
				if (n.getNodeType() == Node.ATTRIBUTE_NODE)
					n = n.getParentNode();
				for (; n != null; n = parent(n))
					for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
						LinkedList sub = new LinkedList();
						descendants(s, sub);
						while (!sub.isEmpty())
							all.add(sub.removeLast());
						all.add(s);
					}
				break;
			default:
				// the namespace axis: the tree keeps no namespace nodes
				break;
		}
		LinkedList result = new LinkedList();
		while (!all.isEmpty()) {
			n = (Node) all.removeFirst();
			if (Name.nodeTEval(test, n))
				result.add(n);
		}
		return result;
	}

	// the parent as the axes see it: none above the document element
	private static Node parent(Node node) {
		Node p = node.getParentNode();
		if (p == null || p.getNodeType() == Node.DOCUMENT_NODE)
			return null;
		return p;
	}

	// adds the descendants of node in document order
	private static void descendants(Node node, LinkedList list) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			list.add(n);
			descendants(n, list);
		}
	}
}
