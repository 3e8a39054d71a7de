package clark.xpath.lib;

import clark.common.DOMUtils;
import clark.editor.ClarkEditor;
import clark.validator.Errors;
import clark.w3c.dom.Attr;
import clark.w3c.dom.Element;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;
import clark.xpath.AtomicObject;
import clark.xpath.AxisObject;
import clark.xpath.Executor;
import clark.xpath.MainXPath;
import clark.xpath.relAnalizer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Node set functions, plus a few generic ones, that will be available to the style XPath scripts.
 */
public class SetsLib {
	
	/* --------------------------------------------------- SUPPORT METHODS ------------------------------------ */
	
	/**
	 * Clear all the comment nodes (type 8) on the given list.
	 * @param list the list to analize.
	 * @return The same list but without comment nodes. The list sent as parameter is affected, so
	 * this is an in-memory lean operation.
	 */
	private static LinkedList clearComments(LinkedList list) {
		// Removes through the iterator, so the caller's list itself shrinks. eq passes in the
		// targets of its arguments, so those node sets lose their comments too.
		ListIterator itr = list.listIterator();
		while (itr.hasNext()) {
			if (((Node)itr.next()).getNodeType() == Node.COMMENT_NODE)
				itr.remove();
		}
		return list;
	}

	/**
	 * Compares two nodes to check if they are equals or not. We don't anticipate all the cases,
	 * but most of them are implemented, using a recursive algorithm.
	 * @param node1 The first node to compare.
	 * @param node2 The second node to compare.
	 * @return true if both nodes are the same in content, false other case.
	 */
	private static boolean compareNodes(Node node1, Node node2) {
		// Node types must match first. Only element, text, CDATA and attribute nodes are compared;
		// any other type is reported unequal, even to itself.
		if (node1.getNodeType() != node2.getNodeType())
			return false;
		switch (node1.getNodeType()) {
		case Node.ELEMENT_NODE :
			if (!node1.getNodeName().equals(node2.getNodeName()))
				return false;
			NamedNodeMap map = ((Element)node1).getAttributes();
			if ((map == null) && (((Element)node2).getAttributes() != null))
				return false;
			// Attributes are matched by name, not position, so attribute order does not matter.
			// Equal counts plus every name found with the same value means the same attribute set.
			if (map.getLength() != ((Element)node2).getAttributes().getLength())
				return false;
			for (int i = 0; i < map.getLength(); i++) {
				Attr a1 = (Attr)map.item(i);
				Attr a2 = ((Element)node2).getAttributeNode(a1.getName());
				if (a2 == null)
					return false;
				if (!a1.getValue().equals(a2.getValue()))
					return false;
			}
			// Comments are ignored on both sides. The remaining children are compared pairwise and
			// in order, recursively.
			LinkedList children1 = clearComments(DOMUtils.pickChildren(node1));
			LinkedList children2 = clearComments(DOMUtils.pickChildren(node2));
			if (children1.size() != children2.size())
				return false;
			ListIterator itr1 = children1.listIterator();
			ListIterator itr2 = children2.listIterator();
			while (itr1.hasNext()) {
				if (!compareNodes((Node)itr1.next(), (Node)itr2.next()))
					return false;
			}
			return true;
		case Node.CDATA_SECTION_NODE :
		case Node.TEXT_NODE :
			// A text node never equals a CDATA node, because the type check above runs first.
			return node1.toString().equals(node2.toString());
		case Node.ATTRIBUTE_NODE :
			return (node1.getNodeName().equals(node2.getNodeName())) && (node1.getNodeValue().equals(node2.getNodeValue()));
		}
		return false;
	}

	/**
	 * compares two arrays of integers, according to the first differing index, if any. If one array
	 * is a prefix of the other, the shorter one comes first.
	 * @param path1 The first array to compare.
	 * @param path2 The second array to compare.
	 * @return -1 if the first array is 'smaller' than the second, 1 otherwise (also when both
	 * arrays are equal).
	 */
	public static int comparePaths(int[] path1, int[] path2) {
		// Only the shared prefix is compared: [1,2] vs [1,3] gives -1, and [1,2] vs [1,2,1] gives
		// -1, so an ancestor sorts before its descendants. Equal arrays give 1, never 0.
		int size = Math.min(path1.length, path2.length);
		for (int i = 0; i < size; i++) {
			if (path1[i] > path2[i])
				return 1;
			else if (path1[i] < path2[i])
				return -1;
		}
		if (size < path2.length)
			return -1;
		return 1;
	}

	/**
	 * Generates the path for a node in the document. The path is a array of integers holding the
	 * 1-based position of each node among its siblings, from the top of the tree down to the given
	 * node. The document node itself is not part of the path.
	 * @param node The node to generate the path.
	 * @return The array containing the path.
	 */
	public static int[] generatePath(Node node) {
		int size = 0;
		Node n = node;
		// The first pass counts the levels below the document node to size the array. The node
		// must be connected to a document node, or the walk runs off a null parent.
		while (n.getNodeType() != Node.DOCUMENT_NODE) {
			size++;
			n = n.getParentNode();
		}
		int[] path = new int[size];
		// Filled from the deepest level upwards. An element that is the 2nd child of the 3rd child
		// of the root element, with the root element as the document's 1st child, gets [1,3,2].
		for (int i = size - 1; i >= 0; i--) {
			// Attribute entries are -(index+1), so attribute 0 gives -1. That keeps them below
			// every sibling position, which starts at 1.
			if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
			  //clark uses negative values for attributes
			  path[i] = -node.getParentNode().getAttributes().indexOf(node)-1;		
			}
      else {
        // Counts every previous sibling, text and comment nodes included, so positions are 1-based
        // over all child nodes.
        int wei = 1;
				while (node.getPreviousSibling() != null) {
					wei++;
					node = node.getPreviousSibling();
				}
				path[i] = wei;
			}
			node = node.getParentNode();
		}
		return path;
	}

	private static LinkedList orderNodes(LinkedList one, boolean fordwards) {
		// Lists of zero or one node come back as a copy, never as the caller's own list.
		if (one.size() <= 1)
			return new LinkedList(one);
		// Keys are the path arrays themselves, which hash by identity. Two nodes with equal path
		// contents, such as two attributes of one element, still keep separate entries. Sizing by
		// 4/3 stays under the default load factor.
		HashMap hash = new HashMap(one.size()*4/3);
		int[][] paths = new int[one.size()][];
		ListIterator itr = one.listIterator();
		int idx = 0;
		while (itr.hasNext()) {
			Node temp = null;
			Node father = (Node)itr.next();
			// attributes are ordered by the position of their owner element
			if (father.getNodeType() == Node.ATTRIBUTE_NODE)
				temp = father.getParentNode();
			else
				temp = father;
			paths[idx++] = generatePath(temp);
			hash.put(paths[idx-1], father);
		}
		Arrays.sort(paths, new Comparator() {
			public int compare(Object ob1, Object ob2) {
				return comparePaths((int[])ob1, (int[])ob2);
			}
			public boolean equals(Object ob) {
				return compare(this, ob) == 0;
			}
		});
		LinkedList temp = new LinkedList();
		for (int j = 0; j < paths.length; j++) {
			// Reverse order is built with addFirst over the same sorted paths, so no second sort
			// is needed.
			if (fordwards)
				temp.add(hash.get(paths[j]));
			else
				temp.addFirst(hash.get(paths[j]));
		}
		return temp;
	}

	/* ----------------------------------------------- LINKED LIST METHODS -------------------------------------- */

	/**
	 * Performs a subtraction of node sets. This is the elements of node1 that are not in node2.
	 * @param node1 the base node set.
	 * @param node2 the node set used to substract.
	 * @return The elements of node 1 that are not in node 2.
	 */
	public static LinkedList set_difference(LinkedList node1, LinkedList node2) {
		// Membership uses the nodes' equals, not content comparison as set_distinct does. The
		// result keeps node1's order and its duplicates.
		if (node2.size() == 0)
			return new LinkedList(node1);
		if (node1.size() == 0)
			return new LinkedList();
		HashSet hash = new HashSet(node2);
		LinkedList temp = new LinkedList();
		ListIterator itr = node1.listIterator();
		while (itr.hasNext()) {
			Object ob = itr.next();
			if (!hash.contains(ob))
				temp.add(ob);
		}
		return temp;
	}

	/**
	 * Performs the intersection of node sets, that is, the intersection of the sets
	 * of nodes from the two linked lists.
	 * @param one The first LinkedList to intersect.
	 * @param two The second LinkedList to intersect.
	 * @return The intersection of both lists. If no intersections, an empty LinkedList.
	 */
	public static LinkedList set_intersection(LinkedList one, LinkedList two) {
		// Result keeps the order and duplicates of one, filtered by membership in two.
		if ((one.size() == 0) || (two.size() == 0))
			return new LinkedList();
		HashSet hash = new HashSet(two);
		LinkedList temp = new LinkedList();
		ListIterator itr = one.listIterator();
		while (itr.hasNext()) {
			Object ob = itr.next();
			if (hash.contains(ob))
				temp.add(ob);
		}
		return temp;
	}
	
	/**
	 * Distinct-values returns a set of nodes from the given nodes, such that only different node values
	 * Will remain on the list returned. This is, from a node set with duplicated values, this function will
	 * Return only one of them (in this case, the first in the list).
	 * @param nodes The node set to 'depurate'.
	 * @return The distinct-nodes.
	 */
	public static LinkedList set_distinct(LinkedList nodes) {
		// Works on a copy and keeps the first of each group of content-equal nodes. temp.size() is
		// re-read on each pass because removals shrink the list. Cost is quadratic in compareNodes
		// calls.
		LinkedList temp = new LinkedList(nodes);
		for (int i = 0; i < temp.size()-1; i++) {
			Node node = (Node)temp.get(i);
			ListIterator itr2 = temp.listIterator(i+1);
			while (itr2.hasNext()) {
				Node node2 = (Node)itr2.next();
				if (compareNodes(node, node2))
					itr2.remove();
			}
		}
		return temp;
	}

	/**
	 * Checks if the two given lists have any node in common.
	 * @param list1 The first list of nodes to analize.
	 * @param list2 The second list of nodes to analize.
	 * @return true if list1 contains the same nodes of list2 in at least one of the nodes, false either.
	 */
	public static Boolean set_has_same_node(LinkedList list1, LinkedList list2) {
		// An empty list2 always gives false.
		HashSet hash = new HashSet(list2);
		ListIterator itr = list1.listIterator();
		while (itr.hasNext()) {
			Object nif1 = itr.next();
			if (hash.contains(nif1))
				return new Boolean(true);
		}
		return new Boolean(false);
	}

	/**
	 * Get the leading nodes of the nodes in node2, in the order they are actually in the document
	 * @param node1 The nodes of reference.
	 * @param node2 The nodes whose first node marks the boundary.
	 * @return Leading elements in node1 to the appearance of the first element of node2.
	 */
	public static LinkedList set_leading(LinkedList node1, LinkedList node2) {
		// An empty boundary returns all of node1. A boundary node that is not itself in node1
		// gives an empty result. Ancestors of the boundary count as leading. The boundary node and
		// its descendants never do, because comparePaths never returns a negative value for them.
		if (node2.size() == 0)
			return new LinkedList(node1);
		//only the first node of node2 matters.
		if (node1.indexOf(node2.getFirst()) == -1)
			return new LinkedList();
		int[] node2path = generatePath((Node)node2.getFirst());
		LinkedList temp = new LinkedList();
		ListIterator itr = node1.listIterator();
		while (itr.hasNext()) {
			Node n = (Node)itr.next();
			if (comparePaths(generatePath(n), node2path) < 0)
				temp.add(n);
		}
		return temp;
	}

	/**
	 * Get the trailing nodes of the nodes in node2, in the order they are actually in the document
	 * @param node1 The nodes of reference.
	 * @param node2 The nodes whose first node marks the boundary.
	 * @return Trailing elements in node1 to the appearance of the first element of node2.
	 */
	public static LinkedList set_trailing(LinkedList node1, LinkedList node2) {
		// Same guards as set_leading. Since comparePaths returns 1 for equal paths and for longer
		// paths with the same prefix, the boundary node itself and its descendants are included
		// here. The result keeps node1's order.
		if (node2.size() == 0)
			return new LinkedList(node1);
		//only the first node of node2 matters.
		if (node1.indexOf(node2.getFirst()) == -1)
			return new LinkedList();
		int[] node2path = generatePath((Node)node2.getFirst());
		LinkedList temp = new LinkedList();
		ListIterator itr = node1.listIterator();
		while (itr.hasNext()) {
			Node n = (Node)itr.next();
			if (comparePaths(generatePath(n), node2path) > 0)
				temp.add(n);
		}
		return temp;
	}

	/**
	 * Provides an id string for the first node in the list, built from the path of the node in the
	 * document (positions joined by dots, without the first one).
	 * @param nodes The nodes you will receive the id for. Only the first node is used.
	 * @return The ID for the node, "-1" for a top-level node, or an empty string for an empty
	 * list or an attribute.
	 */
	public static String set_generate_id(LinkedList nodes) {
		if ((nodes.size() == 0) || (((Node)nodes.getFirst()).getNodeType() == Node.ATTRIBUTE_NODE))
			return "";
		int[] path = generatePath((Node)nodes.getFirst());
		// A path of length 1 is a direct child of the document node, such as the root element. For
		// deeper nodes the first position is dropped, so [1,3,2] gives "3.2".
		if (path.length == 1)
			return "-1"; //only case where the id is not a 'path'
		StringBuffer temp = new StringBuffer(path.length*3);
		for (int i = 1; i < path.length; i++) {
			temp.append(path[i]);
			if (i < path.length - 1)
				temp.append('.');
		}
		return temp.toString();
	}

	/**
	 * Checks if the two param objects are equal. If both of them are node sets,
	 * a node set comparision will be performed, returning if the two sets have same size
	 * and if have the same elements in the same order. Otherwise the result of
	 * relAnalizer.compare is returned.
	 * @param ob1 The first object to compare.
	 * @param ob2 The second object to compare.
	 * @return true if ob1 is equal to ob2, false other case.
	 */
	public static boolean eq(AtomicObject ob1, AtomicObject ob2) {
		// type 1: node list
		if ((ob1.getType() == 1) && (ob2.getType() == 1)) {
			// Comments are stripped from the argument node sets themselves before comparing.
			// Equality means the same size and pairwise content equality in the same order.
			LinkedList list1 = (LinkedList)ob1.getTarget();
			LinkedList list2 = (LinkedList)ob2.getTarget();
			clearComments(list1);
			clearComments(list2);
			if (list1.size() != list2.size())
				return false;
			ListIterator itr1 = list1.listIterator();
			ListIterator itr2 = list2.listIterator();
			while (itr1.hasNext()) {
				if (!compareNodes((Node)itr1.next(), (Node)itr2.next()))
					return false;
			}
			return true;
		}
		return relAnalizer.compare(ob1, ob2, (short) 4);
	}
	
	/**
	 * Orders the nodes given on the list, in the same order they appear on the document.
	 * @param nodes The nodes to order.
	 * @return The ordered list.
	 */
	public static LinkedList set_order(LinkedList nodes) {
		return orderNodes(nodes, true);
	}
	
	/**
	 * Orders the nodes given on the list, in the reverse order they appear on the document.
	 * @param nodes The nodes to order.
	 * @return The reverse-ordered list.
	 */
	public static LinkedList set_reverse(LinkedList nodes) {
		return orderNodes(nodes, false);
	}
		
	/**
	 * Executes a subexpression in the document. Since style operations are also in XPath,
	 * this is the way to the rest of the document, the way 'backwards' the stylesheet.
	 * @param xPath The xpath expression to process.
	 * @param ref The reference to the point of the document, that will be accessed by all the
	 * XPath paths in the expression. All relative paths will be measured from this point.
	 * @return The result node set for the xPath expression, or an empty list if no nodes
	 * were selected.
	 */
	public static LinkedList set_eval(String xPath, Node ref) {
		if (xPath.trim().length() == 0)
			return new LinkedList();
		try {
			// Only a node-set result is returned, as ato's own target. Any other result type, and
			// any error, gives an empty list.
			AxisObject.setUsesContext();
			AtomicObject ato = MainXPath.processInternalXPath(xPath, ref);
			// type 1: node list
			if (ato.getType() == 1)
				return (LinkedList)ato.getTarget();
		}
		catch (Exception e) {}
		return new LinkedList(); //in case of errors, return an empty list
	}
	
	/* ----------------------------------------- GENERIC METHODS ------------------------------------------ */
	
	/**
	 * Executes a subexpression in the document. Since style operations are also in XPath,
	 * this is the way to the rest of the document, the way 'backwards' the stylesheet.
	 * @param xPath The xpath expression to process.
	 * @param ref The reference to the point of the document, that will be accessed by all the
	 * XPath paths in the expression. All relative paths will be measured from this point.
	 * @return The result boolean for the xPath expression, or false if the expression
	 * does not return a boolean or error is raised.
	 */
	public static Boolean bool_eval(String xPath, Node ref) {
		if (xPath.trim().length() == 0)
			return new Boolean(false);
		try {
			AxisObject.setUsesContext();
			AtomicObject ato = MainXPath.processInternalXPath(xPath, ref);
			// Converted in place, then read back. Any failure gives false.
			Executor.toBoolean(ato);
			return (Boolean)ato.getTarget();
		}
		catch (Exception e) {}
		return new Boolean(false); //in case of errors, return false
	}
	
	/**
	 * Returns the name of the document of a node.
	 * @param ob The node(s) in the document to analize.
	 * @return The name of the document of the first node of the param ob, or an empty
	 * string if ob is not a node set or is empty.
	 */
	public static String doc_name(AtomicObject ob) {
		// type 1: node list
		if (ob.getType() != 1)
			return "";
		LinkedList nodes = (LinkedList)ob.getTarget();
		if (nodes.size() == 0)
			return "";
		return doc_name((Node)nodes.getFirst());
	}
	
	/**
	 * Returns the name of the document of a node.
	 * @param node The node in the document to analize.
	 * @return The name of the owner document of the node.
	 */
	public static String doc_name(Node node) {
		return node.getOwnerDocument().getName();
	}

	/**
	 * Method that checks if an element is invalid according to the errors recorded for the current document.
	 * @param node The node to check its context validation.
	 * @return false if there is no current document, otherwise true if the node is not valid
	 * according to the document errors.
	 */
	public static Boolean isContextInvalid(Node node) {
		// With no current document the answer is false, and the document errors are never read.
		Long id = ClarkEditor.MEMORY.getCurrent();
		if (id == null)
			return new Boolean(false);
		AxisObject.setUsesContext();
		Errors err = ClarkEditor.MEMORY.getDocumentErrors(id);
		return new Boolean(!err.isValid(node));
	}
}
