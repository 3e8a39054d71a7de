package clark.common;

import clark.tokenizer.FeatureSelectorManager;
import clark.w3c.dom.Node;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Contains some util-like methods for DOM structures.
 */
public class DOMUtils {

	/**
	 * Tests to see if a dom node is alive. If an ancestor of the node passed
	 * as parameter is not the document node, then it is not considered alive.
	 * This methids largely trusts that a node with getNodeType() = DOCUMENT_NODE
	 * really is a descendant of the document.
	 * @param n the node to test
	 * @return true if n is alive; false otherwise.
	 */
	public static boolean isAlive(Node n) {
		if (n == null)
			return false;
		// A detached subtree ends at a non-document root, so its nodes count as dead.
		while (n.getParentNode() != null)
			n = n.getParentNode();
		if (n.getNodeType() == Node.DOCUMENT_NODE)
			return true;
		return false;
	}

	/**
	 * Removes all dead nodes from a linked list.
	 * This method traverses the whole list passed as parameter and for every
	 * object in the list, calls isAlive() and removes the object if the method
	 * returns false.
	 * @param l the LinkedList to scan.
	 * @see DOMUtils#isAlive(Node)
	 */
	public static void clearDeadNodes(LinkedList l) {
		Node n;
		ListIterator i = l.listIterator();
		while (i.hasNext()) {
			n = (Node) i.next();
			// Removing through the iterator avoids a ConcurrentModificationException.
			if (!(DOMUtils.isAlive(n)))
				i.remove();
		}
	}

	/**
	 * Checks to see if a node is a descendant of another one.
	 * Note that a node is considered descendant of itself.
	 * @param n the node to check
	 * @param grandpa the node that serves as comparison parameter
	 * @return true if n is descendant of grandpa; false otherwise.
	 */
	public static boolean isDescendant(Node n, Node grandpa) {
		while (true) {
			// Reaching the document node stops the walk with false, so the document itself never
			// counts as a descendant, not even of itself.
			if ((n == null) || (n.getNodeType() == Node.DOCUMENT_NODE))
				return false;
			if (n == grandpa)
				return true;
			n = n.getParentNode();
		}
	}

	/**
	 * Puts the direct children of a node into a linked list.
	 * @param f the node that needs have its children rounded up
	 * @return a LinkedList that contains all direct children, or null
	 * if f is null.
	 */
	public static LinkedList pickChildren(Node f) {
		if (f == null)
			return null;
		LinkedList preceding = new LinkedList();
		Node n = f.getFirstChild();

		while (n != null) {
			preceding.add(n);
			n = n.getNextSibling();
		}
		return preceding;
	}

	/**
	 * Finds a neighbouring node of the one given as parameter.
	 * Used when the parameter node is removed to position the cursor there
	 * (and ensure the cursor is in a valid position).
	 * @param oldNode the node (being removed) to find the replacement of.
	 * @return the neighbouring node.
	 */
	public static Node findClosestNode(Node oldNode) {
		if (oldNode.getNodeType() == Node.ATTRIBUTE_NODE) {
			// an attribute is replaced by its owner element
			return oldNode.getParentNode();
		}
		// Preference order: previous sibling, then next sibling, then parent.
		Node n = oldNode.getPreviousSibling();
		if (n == null)
			n = oldNode.getNextSibling();
		if (n == null) // no siblings left
			n = oldNode.getParentNode();
		return n;
	}

	/**
	 * Provides a path from the document node to the current node (given as
	 * parameter). Attribute nodes get the path of their owner element.
	 * @param node the node to find the path for.
	 * @return an array of nodes, starting with the topmost ancestor and ending
	 * with the node given as parameter (or its owner element for attributes).
	 */
	public static Object[] getPath(Node node) {
		if (node == null)
			return null;
		if (node.getNodeType() == Node.ATTRIBUTE_NODE)
			// attributes use the path of their owner element
			node = node.getParentNode();
		LinkedList result = new LinkedList();
		result.addFirst(node);
		node = node.getParentNode();
		while (node != null) {
			result.addFirst(node);
			node = node.getParentNode();
		}
		return result.toArray();
	}

	/**
	 * Preceding node in document order: the deepest last descendant of the previous sibling, or
	 * the parent when there is no previous sibling.
	 */
	public static Node findPrecedingNode(Node n1) {
		if (n1.getPreviousSibling() == null) return n1.getParentNode();

		n1 = n1.getPreviousSibling();
		while (n1.getLastChild() != null)
			n1 = n1.getLastChild();

		return n1;
	}

	/**
	 * Following node in document order: the first child, otherwise the next sibling of the nearest
	 * ancestor-or-self that has one. The walk stops below the document node.
	 */
	public static Node findFollowingNode(Node n1) {
		if (n1.getFirstChild() != null)
			return n1.getFirstChild();

		Node f = n1;
		while (true) {
			// no following node: the node itself is returned
			if (f.getParentNode().getNodeType() == Node.DOCUMENT_NODE)
				return n1;
			if (f.getNextSibling() != null)
				return f.getNextSibling();
			f = f.getParentNode();
		}
	}

	/**
	 * Keeps non-string entries and tag names, drops "#COMM", and collapses runs of
	 * "#PCDATA". Example: [#PCDATA, #COMM, #PCDATA] becomes [#PCDATA]. The source list is not
	 * modified.
	 */
	public static List normalizeList(List source) {
		// normalizing list should not affect attributes in the source list

		LinkedList result = new LinkedList();
		ListIterator i = source.listIterator();
		Object o;
		while (i.hasNext()) {
			o = i.next();
			if (!(o instanceof String)) {
				// non-string entries are kept as they are
				result.add(o);
				continue;
			}

			if (o.equals("#COMM"))
				continue;

			if (o.equals("#PCDATA")) {
				if (result.size() == 0)
					result.add(o);
				else {
					if (!(result.getLast().equals("#PCDATA")))
						result.add(o);
				}
			} else
				result.add(o);
		}
		return result;
	}

	public static LinkedList makeWord(LinkedList children) {
		return makeWord(children, false);
	}
	/**
	 * Will generate the matching pattern.
	 * @param children a LinkedList containing the links of the nodes
	 * @param ignorableTags if true, comments are left out of the word and
	 * adjacent text nodes give a single #PCDATA. Calling makeWord(list) is
	 * equivalent to makeWord(list, false).
	 * @return a LinkedList containing the word for the match.
	 */
	public static LinkedList makeWord(LinkedList children, boolean ignorableTags) {
		// important ! attributes should not be in children list
		Node f;
		LinkedList word = new LinkedList();
		ListIterator i = children.listIterator();
		while (i.hasNext()) {
			f = (Node) i.next();
			// Other node types add nothing. Example: [b, text, comment, text] gives [b, #PCDATA,
			// #COMM, #PCDATA], or [b, #PCDATA] with ignorableTags.
			switch (f.getNodeType()) {
				case Node.ELEMENT_NODE:
					word.add(f.getNodeName());
					break;
				case Node.TEXT_NODE:
				case Node.CDATA_SECTION_NODE:
					if (ignorableTags && word.size() != 0) {
						if (word.getLast().equals("#PCDATA"))
							break;
					}
					word.add("#PCDATA");
					break;
				case Node.COMMENT_NODE:
					if (!ignorableTags)
						word.add("#COMM");
					break;
			}
		}
		return word;
	}

	/**
	 * Returns an element target as is. Otherwise walks back through previous siblings and returns
	 * the earliest text or CDATA node reached before the nearest element sibling. Comments do not
	 * stop the walk. With no such text it returns that element, or target when there is none.
	 */
	public static Node findLeading(Node target) {
		Node f, currentLeading;
		if (target.getNodeType() == Node.ELEMENT_NODE)
			return target;
		currentLeading = null;
		f = target;
		while (f != null) {
			switch (f.getNodeType()) {
				case Node.ELEMENT_NODE:
					if (currentLeading != null)
						return currentLeading;
					return f;
				case Node.TEXT_NODE:
				case Node.CDATA_SECTION_NODE:
					currentLeading = f;
			}
			f = f.getPreviousSibling();
		}
		if (currentLeading != null)
			return currentLeading;
		return target;
	}

	/**
	 * Checks if the first child of target is a text node
	 * that does not end with a space.
	 */
	public static boolean isFirstChildTextNode(Node target) {
		Node tmp=target.getFirstChild();
		if (tmp==null) return false;
		if (tmp.getNodeType()==Node.TEXT_NODE &&
				!(tmp.getNodeValue().endsWith(" ")) ){
			return true;
		}
		return false;
	}

	/**
	 * Checks if the last child of target is a text node
	 * that does not start with a space.
	 */
	public static boolean isLastChildTextNode(Node target) {
		Node tmp=target.getLastChild();
		if (tmp==null) return false;
		if (tmp.getNodeType()==Node.TEXT_NODE &&
				!(tmp.getNodeValue().startsWith(" ")) ){
			return true;
		}
		return false;
	}

	/**
	 *
	 * @param target - where we want to insert
	 * @param fsm - FeatureSelector to check constraints
	 */
	public static boolean haveToInsertBeforeSpace(Node target, FeatureSelectorManager fsm) {
		// True only when fsm asks for a space before this name and the previous sibling is text
		// not ending in a space. No previous sibling, or a non-text one, gives false.
		if (fsm.getBefore(target.getNodeName())){
			Node tmp=target.getPreviousSibling();
			if ( tmp!=null && tmp.getNodeType()==Node.TEXT_NODE ) {
				if (tmp.getNodeValue().endsWith(" ")) {
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 *
	 * @param target - where we want to insert
	 * @param fsm - FeatureSelector to check constraints
	 */
	public static boolean haveToInsertAfterSpace(Node target, FeatureSelectorManager fsm) {
		// Mirror of haveToInsertBeforeSpace: checks the next sibling's start instead.
		if (fsm.getAfter(target.getNodeName())) {
			Node tmp=target.getNextSibling();
			if ( tmp!=null && tmp.getNodeType()==Node.TEXT_NODE ) {
				if (tmp.getNodeValue().startsWith(" ")) {
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 *
	 * @param source - node to be deleted candidate is node from tree
	 * @param ll - list of deleted or attributes nodes
	 * @return true if we have to delete also next node
	 */
	public static boolean deleteNextNode(Node source, LinkedList ll) {
		// Looks at the previous sibling of source: true only when it is a text node contained in
		// ll.
		Node tmp=source.getPreviousSibling();
		if ( tmp!=null && tmp.getNodeType()==Node.TEXT_NODE &&
				ll.indexOf(tmp)!=-1 ) {
			return true;
		}
		return false;
	}
}
