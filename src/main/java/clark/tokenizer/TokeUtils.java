package clark.tokenizer;

import clark.w3c.dom.Node;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Helpers for turning the content of nodes into tokens.
 */
public class TokeUtils {

    /**
     * Tokenizes a list of nodes: text and CDATA nodes give their tokens (the whole text is one
     * token when there is no tokenizer), elements stay as they are and other nodes are left out.
     * The filter, if any, drops the tokens of its categories and the elements it matches.
     */
    public static List tokenizeList(List nodes, Tokenizer tokenizer, ClarkFilter filter, boolean normalize) {
        if (tokenizer == null)
            tokenizer = new NOTokenizer();
        LinkedList res = new LinkedList();
        for (Iterator it = nodes.iterator(); it.hasNext();) {
            Node n = (Node) it.next();
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                res.add(n);
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                res.addAll(normalize ? tokenizer.tokenizeNorm(n.getNodeValue()) : tokenizer.tokenize(n.getNodeValue()));
            }
        }
        return filter == null ? res : filter.filterList(res);
    }
}
