package clark.constraints.fsaConstraints;

import clark.dialogs.DialogUtils;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.fa.MatrixEx;
import clark.fa.execute.AbstractWord;
import clark.fa.execute.StateComposition;
import clark.tfsa.PrepareWord;
import clark.w3c.dom.Node;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Checks nodes against regular expression constraints: the words of a node's content, without
 * the filtered ones, must form a word of the constraint's expression.
 */
public class FSConstrainer {

	/**
	 * Checks the content of node. When it does not match, node is added to invalid and a line
	 * to messages (either may be null).
	 */
	public static boolean checkSingle(Node node, FSConstraint constraint, LinkedList invalid, StringBuffer messages) {
		boolean valid;
		String error = null;
		try {
			valid = matches(node, constraint);
		} catch (Exception e) {
			valid = false;
			error = e.getMessage();
		}
		if (!valid) {
			if (invalid != null) {
				invalid.add(node);
			}
			if (messages != null) {
				messages.append("   <" + node.getNodeName() + "> " + describe(node)
						+ (error == null ? "" : " : " + error) + "\n");
			}
		}
		return valid;
	}

	/**
	 * Checks every node of the list. Without lists for the invalid nodes and messages the result
	 * is shown to the user and the first invalid node is selected in the tree.
	 */
	public static void applyConstraint(FSConstraint constraint, LinkedList nodes, LinkedList invalid, StringBuffer messages) {
		boolean report = (invalid == null);
		if (report) {
			invalid = new LinkedList();
			messages = new StringBuffer();
		}
		int before = invalid.size();
		StringBuffer lines = new StringBuffer();
		for (ListIterator it = nodes.listIterator(); it.hasNext(); ) {
			checkSingle((Node) it.next(), constraint, invalid, lines);
		}
		messages.append("Constraint '" + constraint + "': " + (invalid.size() - before) + " of "
				+ nodes.size() + " nodes NOT valid\n").append(lines);
		if (report) {
			showInvalid("Regular Expression Constraints", invalid, messages.toString());
		}
	}

	/** Selects the first invalid node in the active tree and shows the messages. */
	public static void showInvalid(String title, LinkedList invalid, String messages) {
		XMLTreeModelZ model = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
		if (model != null && invalid.size() > 0) {
			model.selectNode((Node) invalid.getFirst(), false);
		}
		DialogUtils.showResultDialog(ClarkEditor.clarkFrame, title, messages);
	}

	private static boolean matches(Node node, FSConstraint constraint) throws Exception {
		Long index = ClarkEditor.MEMORY.getDocumentIndex(node.getOwnerDocument());
		String dtd = (index == null) ? null : ClarkEditor.MEMORY.getDocumentDTDName(index);
		AbstractWord[] words = PrepareWord.prepareWord(dtd, node,
				ClarkEditor.MEMORY.getTokenizer(constraint.getTokenizer()),
				ClarkEditor.MEMORY.getFilter(constraint.getFilter()), constraint.isNormalizing(), null);
		MatrixEx matrix = new MatrixEx(constraint.getAutomaton());
		Hashtable variables = new Hashtable();
		// a word that can move in more than one way (a token by its value or by its category)
		// leaves the other way here; a failed path goes back to the last one left
		LinkedList pending = new LinkedList();
		int[] indices = new int[] {0, 0, -1, -1};
		int i = 0;
		while (true) {
			int state = matrix.getState();
			for (; state != -1 && i < words.length; i++) {
				if (words[i].isFiltered()) {
					continue;
				}
				indices[1] = i;
				state = words[i].move(true, matrix, variables, indices, pending);
				if (state == -1) {
					break;
				}
				matrix.setState(state);
				indices[2] = -1;
				indices[3] = -1;
			}
			if (state != -1 && matrix.isFinal()) {
				return true;
			}
			if (pending.size() == 0) {
				return false;
			}
			StateComposition back = (StateComposition) pending.removeLast();
			matrix.setState(back.state);
			variables = back.variables;
			i = back.index;
			indices = new int[] {back.place, back.index, back.inIndex[0], back.inIndex[1]};
		}
	}

	/** The position of node among its parent's element children, as in an XPath step. */
	private static String describe(Node node) {
		int n = 1;
		for (Node s = node.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
			if (s.getNodeName().equals(node.getNodeName())) {
				n++;
			}
		}
		Node parent = node.getParentNode();
		return "[" + n + "]" + (parent == null || parent.getNodeType() != Node.ELEMENT_NODE ? "" : " in <" + parent.getNodeName() + ">");
	}
}
