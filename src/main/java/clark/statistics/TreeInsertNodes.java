package clark.statistics;

import clark.editor.ClarkEditor;
import clark.sort.keys.SortKey;
import clark.w3c.dom.Node;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.StringFunctions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Groups the selected nodes of the statistics by the values of the keys and counts them. The word
 * of an element is its name, that of a text node its text. A node whose key values match a group
 * of another word is counted in the variants map, under "0" (text) or "1" (element) plus the key
 * value, as word -> Integer.
 */
public class TreeInsertNodes {

    private DNode root;
    private TreeInsert tree = new TreeInsert();

    /**
     * Counts the nodes (the list is emptied) into the tree. With multi the tree keeps growing over
     * several calls until finalMulty; otherwise the groups counted so far are returned.
     */
    public LinkedList sortList(LinkedList nodes, LinkedList keys, HashMap variants, boolean multi) {
        SortKeys first = null;
        SortKeys last = null;
        GeneralNode[] exprs = new GeneralNode[keys.size()];
        int i = 0;
        for (Iterator it = keys.iterator(); it.hasNext(); i++) {
            SortKey key = (SortKey) it.next();
            SortKeys k = new SortKeys(key.getKey(), key.getOrder(), key.getRev(), key.getTrim(), key.getNumber(), key.getNormalize());
            k.tokenizer = ClarkEditor.MEMORY.getTokenizer(key.getTokenizer());
            exprs[i] = MainXPath.compile(key.getKey());
            if (first == null)
                first = k;
            else
                last.next = k;
            last = k;
        }
        while (nodes.size() > 0) {
            ClarkEditor.checkStop();
            Node n = (Node) nodes.removeFirst();
            boolean text = n.getNodeType() == Node.TEXT_NODE;
            String word = text ? n.getNodeValue() : n.getNodeName();
            String[] values = new String[exprs.length];
            SortKeys k = first;
            for (i = 0; i < exprs.length; i++, k = k.next)
                values[i] = k.prepare(valueOf(exprs[i], n));
            if (root == null) {
                root = new DNode(word, 1, text ? 1 : 0);
                root.keys = values;
                continue;
            }
            DNode group = tree.insert(root, word, 1, first, values, text);
            if (group != null) {
                String id = (text ? "0" : "1") + join(group.keys);
                HashMap words = (HashMap) variants.get(id);
                if (words == null)
                    variants.put(id, words = new HashMap());
                Integer c = (Integer) words.get(word);
                words.put(word, new Integer(c == null ? 1 : c.intValue() + 1));
            }
        }
        return multi ? new LinkedList() : finalMulty();
    }

    /** The groups counted so far as CWords, in key order. */
    public LinkedList finalMulty() {
        LinkedList res = new LinkedList();
        for (Iterator it = TreeInsert.inOrder(root).iterator(); it.hasNext();) {
            DNode d = (DNode) it.next();
            res.add(new CWord(d.value, join(d.keys), d.counter, d.kind == 1));
        }
        return res;
    }

    public void Clear() {
        root = null;
    }

    /** The string value of the key for the node: of the first node it selects, or its value. */
    private static String valueOf(GeneralNode expr, Node n) {
        LinkedList l = MainXPath.toList(MainXPath.executeCanonical(expr, n));
        if (l.size() == 0)
            return "";
        Object o = l.getFirst();
        return (o instanceof Node) ? StringFunctions.getStringValue((Node) o) : o.toString();
    }

    private static String join(String[] keys) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < keys.length; i++)
            b.append(i == 0 ? "" : "; ").append(keys[i]);
        return b.toString();
    }
}
