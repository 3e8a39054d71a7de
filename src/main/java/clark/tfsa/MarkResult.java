/*
 * Marks a selected span of a DOM subtree by running it through ReturnResult.getSurroundingFragment
 * and splicing the returned fragment back in place. getIndexes turns a run of matched words (token
 * strings and phrase nodes) into a SelectRange of start node/offset and end node/offset.
 * markResult then sends a range inside one node to handleOne and a range across sibling nodes to
 * handleMore. Both cut the span out, transform it, append the result's top-level items to a list,
 * restore the unselected text around it and merge neighbouring text nodes before reinserting.
 */
package clark.tfsa;

import clark.dtd.DTD;
import clark.fa.execute.AbstractWord;
import clark.tokenizer.Toke;
import clark.w3c.dom.Document;
import clark.w3c.dom.DocumentFragment;
import clark.w3c.dom.Node;
import clark.w3c.dom.Text;

import java.util.LinkedList;

public class MarkResult {
	/**
	 * Words from start up to end are converted to DOM positions; a Toke is text inside a text
	 * node, any other word wraps a phrase Node, and each position is either a phrase node at
	 * offset 0 or a text node with a character offset.
	 */
	public static SelectRange getIndexes(AbstractWord[] prefixInter, int start, int end, Node start_node,
			Node stop_node) {
		//Ziskani zacatku
		int compor = start;
		Node prev_phrase;
		int prev_phrase_pos;
		// Tokens from start up to the next phrase are the tail of one text node, so their combined
		// length is measured back from the end of that node.
		if (prefixInter[compor] instanceof Toke) {
			int length = 0;
			while (compor < prefixInter.length && prefixInter[compor] instanceof Toke) {
				length += ((Toke) prefixInter[compor]).getValue().length();
				compor++;
			}
			// The text node is the sibling just before the next phrase; if no phrase follows, it
			// is the node before stop_node, or start_node's last child when stop_node is null.
			if (compor == prefixInter.length)
				if (stop_node != null)
					prev_phrase = stop_node.getPreviousSibling();
				else prev_phrase = start_node.getLastChild();
			else
				prev_phrase = ((Node) prefixInter[compor].getWord()).getPreviousSibling();
			// For example, with node text "hello world" (11 chars) and following tokens "wor" and
			// "ld" (5 chars), the start offset is 11 - 5 = 6.
			prev_phrase_pos = ((Text) prev_phrase).getData().length() - length;
		} else {
			//je to fraze
			prev_phrase = (Node) prefixInter[compor].getWord();
			prev_phrase_pos = 0;
		}
		//end.
		compor = end - 1;

		Node this_phrase;
		int this_phrase_pos;

		if (prefixInter[compor] instanceof Toke) {
			int length = 0;
			// The token at end-1 belongs to the range, so only the tokens after it are summed,
			// which puts the offset just past that token.
			compor++;
			while (compor < prefixInter.length && prefixInter[compor] instanceof Toke) {
				length += ((Toke) prefixInter[compor]).getValue().length();
				compor++;
			}
			if (compor == prefixInter.length)
				if (stop_node != null)
					this_phrase = stop_node.getPreviousSibling();
				else this_phrase = start_node.getLastChild();
			else
				this_phrase = ((Node) prefixInter[compor].getWord()).getPreviousSibling();

			// For example, with text length 11 and 2 chars of tokens after the range, the range
			// ends at offset 9.
			this_phrase_pos = this_phrase.getNodeValue().length() - length;
		} else {
			//je to fraze
			this_phrase = (Node) prefixInter[compor].getWord();
			this_phrase_pos = 0;
		}
		return new SelectRange(prev_phrase, prev_phrase_pos, this_phrase, this_phrase_pos);
	}

	/**
	 * Handles a range inside a single child of start; an element is transformed whole, while a
	 * text node has only the [pos1, pos2) substring transformed.
	 */
	public static void handleOne(Node start, Node node, int pos1, int pos2, DTD dtd,
			Document doc, String dos, LinkedList list) throws Exception {
		DocumentFragment df = doc.createDocumentFragment();
		DocumentFragment df_ret = null;
		//Transformacia modelu
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			// The next sibling is read before the node is detached, because it is the insertion
			// point for the result.
			Node next = node.getNextSibling();
			//Natrasferuje ho do dokumentfragmetu a modifikuje , ale je potrebne ho vlozit nazeep

			df.appendChild(start.removeChild(node));

			df_ret = ReturnResult.getSurroundingFragment(dos, df, doc, dtd);
			// The list receives only the transformed content, before any surrounding text is
			// merged into the fragment.
			fragmentToList(df_ret, list);
			// Text siblings on either side are merged into the fragment's edge text so no adjacent
			// text nodes are left behind.
			prepareFragmentLeft(start, df_ret, next);
			prepareFragmentRight(start, df_ret, next);
			if (next != null)
				start.insertBefore(df_ret, next);
			else
				start.appendChild(df_ret);
		} else {
			//TEXT NODE
			String str = ((Text) node).getData();
			Text ol = doc.createTextNode(str.substring(pos1, pos2));
			df.appendChild(ol);

			df_ret = ReturnResult.getSurroundingFragment(dos, df, doc, dtd);
			fragmentToList(df_ret, list);
			// An empty result just deletes the selected substring; the node itself is removed if
			// nothing remains.
			if (!df_ret.hasChildNodes()) {
				String ret = str.substring(0, pos1) + str.substring(pos2, str.length());
				if (ret.length() == 0)
					start.removeChild(node);
				else
					((Text) node).setData(ret);
				return;
			}
			Node first = df_ret.getFirstChild();
			boolean temp = false;
			Node next = node.getNextSibling();
			start.removeChild(node);
			// Text before pos1 is prepended to a leading text child, or the detached original node
			// is reused to hold it, and temp records that reuse.
			if (pos1 != 0) {
				if (first.getNodeType() == Node.TEXT_NODE)
					((Text) first).setData(str.substring(0, pos1) + first.getNodeValue());
				else {
					temp = true;
					df_ret.insertBefore(node, first);
					((Text) node).setData(str.substring(0, pos1));
				}
			}

			Node last = df_ret.getLastChild();
			// Text after pos2 is appended to a trailing text child; otherwise the original node
			// holds it, or a new text node is created when that node already holds the prefix.
			if (pos2 != str.length())
				if (last.getNodeType() == Node.TEXT_NODE)
					((Text) last).setData(last.getNodeValue() + str.substring(pos2, str.length()));
				else if (temp)
					df_ret.appendChild(doc.createTextNode(str.substring(pos2, str.length())));
				else {
					temp = true;
					df_ret.appendChild(node);
					((Text) node).setData(str.substring(pos2, str.length()));
				}

			if (next == null)
				start.appendChild(df_ret);
			else
				start.insertBefore(df_ret, next);
		}
	}

	/**
	 * Handles a range from node1 through node2; every node between them is moved into the
	 * fragment, with text ends trimmed to pos1 and pos2.
	 */
	public static void handleMore(Node start, Node node1, Node node2, int pos1, int pos2,
			DTD dtd, Document doc, String dos, LinkedList list) throws Exception {
		DocumentFragment df = doc.createDocumentFragment();
		DocumentFragment df_ret = null;
		//Transformacia modelu
		Node pom = node1.getNextSibling();
		String str1 = null, str2 = null;
		if (node1.getNodeType() == Node.TEXT_NODE) {
			str1 = node1.getNodeValue();
			((Text) node1).setData(str1.substring(pos1, str1.length()));
			df.appendChild(start.removeChild(node1));
		} else
			df.appendChild(start.removeChild(node1));

		Node pom1;
		// node2 must be a later sibling of node1 under start, since the walk stops only on
		// reaching it.
		while (pom != node2) {
			pom1 = pom.getNextSibling();
			df.appendChild(start.removeChild(pom));
			pom = pom1;
		}

		Node after = node2.getNextSibling();
		if (node2.getNodeType() == Node.TEXT_NODE) {
			str2 = ((Text) node2).getData();
			((Text) node2).setData(str2.substring(0, pos2));
			df.appendChild(start.removeChild(node2));
		} else
			df.appendChild(start.removeChild(node2));

		df_ret = ReturnResult.getSurroundingFragment(dos, df, doc, dtd);
		fragmentToList(df_ret, list);
		// The text cut off before pos1 in node1 is restored ahead of the transformed content.
		if (str1 != null && pos1 != 0) {
			if (df_ret.hasChildNodes()) {
				Node first = df_ret.getFirstChild();
				if (first.getNodeType() == Node.TEXT_NODE)
					((Text) first).setData(str1.substring(0, pos1) + first.getNodeValue());
				else
					df_ret.insertBefore(doc.createTextNode(str1.substring(0, pos1)), first);
			} else
				df_ret.appendChild(doc.createTextNode(str1.substring(0, pos1)));
		}

		// Neighbouring text is merged only on sides where the range ends at an element, because a
		// text end already carries its remainder.
		if (str1 == null)
			prepareFragmentLeft(start, df_ret, after);
		if (str2 != null && pos2 != str2.length()) {
			if (df_ret.hasChildNodes()) {
				Node last = df_ret.getLastChild();
				if (last.getNodeType() == Node.TEXT_NODE)
					((Text) last).setData(last.getNodeValue() + str2.substring(pos2, str2.length()));
				else
					df_ret.appendChild(doc.createTextNode(str2.substring(pos2, str2.length())));
			} else
				df_ret.appendChild(doc.createTextNode(str2.substring(pos2, str2.length())));
		}
		if (str2 == null)
			prepareFragmentRight(start, df_ret, after);

		if (after != null)
			start.insertBefore(df_ret, after);
		else
			start.appendChild(df_ret);
	}

	/**
	 * When the node just before the insertion point is text, it is merged into a leading text
	 * child of the fragment, or moved into an empty fragment; a leading element leaves it
	 * untouched.
	 */
	public static void prepareFragmentLeft(Node start, DocumentFragment df_ret,
			Node after) {
		Node first;
		if (after != null)
			first = after.getPreviousSibling();
		else if (!start.hasChildNodes())
			return;
		else
			first = start.getLastChild();

		if (first != null && first.getNodeType() == Node.TEXT_NODE)
			if (df_ret.hasChildNodes()) {
				Node tfirst = df_ret.getFirstChild();
				if (tfirst.getNodeType() == Node.TEXT_NODE) {
					((Text) tfirst).setData(first.getNodeValue() + tfirst.getNodeValue());
					start.removeChild(first);
				}
			} else
				df_ret.appendChild(start.removeChild(first));
	}

	/**
	 * When the node at the insertion point is text, the fragment's trailing text child is
	 * prepended to it and dropped from the fragment.
	 */
	public static void prepareFragmentRight(Node start, DocumentFragment df_ret,
			Node after) {
		if (after != null && after.getNodeType() == Node.TEXT_NODE && df_ret.hasChildNodes()) {
			Node tlast = df_ret.getLastChild();
			if (tlast.getNodeType() == Node.TEXT_NODE) {
				((Text) after).setData(tlast.getNodeValue() + after.getNodeValue());
				df_ret.removeChild(tlast);
			}
		}
	}

	/**
	 * Text children go into the list as strings and other children as nodes; a null list records
	 * nothing.
	 */
	public static void fragmentToList(DocumentFragment df, LinkedList list) {
		//Prepise fragment do listu: text ako retazec, ostatne uzly priamo
		if (list == null) return;
		Node first = df.getFirstChild();
		while (first != null) {
			if (first.getNodeType() == Node.TEXT_NODE) list.add(first.getNodeValue());
			else list.add(first);
			first = first.getNextSibling();
		}
	}

	/**
	 * Ranges with one node are handled by handleOne, all others by handleMore.
	 */
	public static void markResult(Node start, SelectRange srange, DTD dtd, Document doc, String dos, LinkedList list) throws Exception {
		Node node1 = srange.getNode1();
		Node node2 = srange.getNode2();
		int pos1 = srange.getPos1();
		int pos2 = srange.getPos2();
		if (node1 == node2)
			handleOne(start, node1, pos1, pos2, dtd, doc, dos, list);
		else
			handleMore(start, node1, node2, pos1, pos2, dtd, doc, dos, list);
	}
}
