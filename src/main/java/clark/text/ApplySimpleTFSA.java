package clark.text;

import clark.editor.ClarkEditor;
import clark.fa.MatrixEx;
import clark.fa.execute.AbstractWord;
import clark.tfsa.MarkResult;
import clark.tfsa.PrepareWord;
import clark.tfsa.SelectRange;
import clark.tokenizer.Toke;
import clark.w3c.dom.Node;
import clark.w3c.dom.Text;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Applies the search of a text replace query (SimpleInfo) to a text node. In simple mode the
 * expression is a plain string; in regular expression mode it is matched over the tokens of the
 * text. Every match is replaced by the mark-up, where "\w" stands for the matched text.
 */
public class ApplySimpleTFSA {

    /**
     * Replaces every match in the text node and adds their number to changes[0].
     * @return true if the node was changed
     */
    public static boolean applyTFSA(String dtdName, Node node, SimpleInfo info, int[] changes) {
        if (node.getNodeType() != Node.TEXT_NODE) {
            return false;
        }
        LinkedList matches = findMatches(node, info, dtdName);
        int done = 0;
        // From the last match back, so the offsets of the earlier ones stay valid: the text
        // before a match always stays at the start of the node that follows prev.
        for (int i = matches.size() - 1; i >= 0; i--) {
            int[] m = (int[]) matches.get(i);
            Node parent = node.getParentNode();
            Node prev = node.getPreviousSibling();
            try {
                MarkResult.markResult(parent, new SelectRange(node, m[0], node, m[1]),
                                      ClarkEditor.MEMORY.getDTD(dtdName), node.getOwnerDocument(),
                                      info.getMarkUp(), null);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            changes[0]++;
            done++;
            node = (prev == null) ? parent.getFirstChild() : prev.getNextSibling();
            if (node == null || node.getNodeType() != Node.TEXT_NODE) {
                break;
            }
        }
        return done > 0;
    }

    /**
     * Adds a SelectRange for every match in the text node to ranges and the mark-up to markups.
     */
    public static void applyTFSAMark(Node node, SimpleInfo info, String dtdName,
                                     LinkedList ranges, LinkedList markups) {
        if (node.getNodeType() != Node.TEXT_NODE) {
            return;
        }
        LinkedList matches = findMatches(node, info, dtdName);
        for (int i = 0; i < matches.size(); i++) {
            int[] m = (int[]) matches.get(i);
            ranges.add(new SelectRange(node, m[0], node, m[1]));
            markups.add(info.getMarkUp());
        }
    }

    /**
     * The non-overlapping matches in the text, left to right, as {start, end} character offsets.
     */
    private static LinkedList findMatches(Node node, SimpleInfo info, String dtdName) {
        LinkedList result = new LinkedList();
        String data = ((Text) node).getData();
        String expr = info.getExpression();
        if (info.getType() == ReplaceDialog.SIMPLE_MODE) {
            // simple mode: isNormalizing holds the match case setting
            if (expr.length() == 0) {
                return result;
            }
            if (!info.isNormalizing()) {
                data = data.toLowerCase();
                expr = expr.toLowerCase();
            }
            int i = data.indexOf(expr);
            while (i != -1) {
                result.add(new int[] {i, i + expr.length()});
                i = data.indexOf(expr, i + expr.length());
            }
            return result;
        }
        AbstractWord[] words = PrepareWord.prepareWord(dtdName, node,
                ClarkEditor.MEMORY.getTokenizer(info.getTokenizer()),
                ClarkEditor.MEMORY.getFilter(info.getFilter()), info.isNormalizing(), null);
        // where each token stands in the text; a tokenizer may leave characters out
        int[] from = new int[words.length];
        int[] to = new int[words.length];
        int pos = 0;
        for (int i = 0; i < words.length; i++) {
            String value = ((Toke) words[i]).getRealVal();
            int found = data.indexOf(value, pos);
            from[i] = (found == -1) ? pos : found;
            to[i] = from[i] + value.length();
            pos = to[i];
        }
        int i = 0;
        while (i < words.length) {
            int end = matchEnd(words, i, info.getFa(), info.getMatch());
            if (end > i) {
                result.add(new int[] {from[i], Math.min(to[end - 1], data.length())});
                i = end;
            } else {
                i++;
            }
        }
        return result;
    }

    /**
     * The index after the longest (or shortest) match starting at word start, or -1. A match
     * never starts on a filtered word; filtered words inside it are stepped over.
     */
    private static int matchEnd(AbstractWord[] words, int start, MatrixEx fa, boolean longest) {
        if (words[start].isFiltered()) {
            return -1;
        }
        MatrixEx matrix = fa.reproduceRoot();
        Hashtable variables = new Hashtable();
        LinkedList pending = new LinkedList();
        int[] indices = new int[] {0, start, -1, -1};
        int end = -1;
        for (int i = start; i < words.length; i++) {
            if (words[i].isFiltered()) {
                continue;
            }
            indices[1] = i;
            indices[3] = -1;
            int state = words[i].move(true, matrix, variables, indices, pending);
            if (state == -1) {
                break;
            }
            matrix.setState(state);
            if (matrix.isFinal()) {
                end = i + 1;
                if (!longest) {
                    break;
                }
            }
        }
        return end;
    }
}
