package clark.statistics;

import java.util.LinkedList;

/**
 * Counts words in a binary search tree of DNodes ordered by SortKeys.
 */
public class TreeInsert {

    /**
     * Adds count to the node of word, making a new leaf when the tree has none. With keys the
     * nodes are ordered and grouped by those key values (one per key of the chain k) and then by
     * text or element; without them by the word. A node with equal keys but another word is
     * returned unchanged, for the caller to count that word as a variant; otherwise null.
     */
    public DNode insert(DNode root, String word, int count, SortKeys k, String[] keys, boolean text) {
        int kind = text ? 1 : 0;
        DNode n = root;
        while (true) {
            int c = compare(word, keys, kind, n, k);
            if (c == 0) {
                if (keys != null && !n.value.equals(word))
                    return n;
                n.counter += count;
                return null;
            }
            DNode next = (c < 0) ? n.left : n.right;
            if (next == null) {
                next = new DNode(word, count, kind);
                next.keys = keys;
                if (c < 0)
                    n.left = next;
                else
                    n.right = next;
                return null;
            }
            n = next;
        }
    }

    private int compare(String word, String[] keys, int kind, DNode n, SortKeys k) {
        int c = 0;
        if (keys == null) {
            c = k.compare(word, n.value);
        } else {
            for (int i = 0; c == 0 && k != null && i < keys.length; i++, k = k.next)
                c = k.compare(keys[i], n.keys[i]);
        }
        return (c != 0) ? c : kind - n.kind;
    }

    /** The nodes of the tree in order, without recursion, so deep trees are safe. */
    static LinkedList inOrder(DNode n) {
        LinkedList res = new LinkedList();
        LinkedList stack = new LinkedList();
        while (n != null || stack.size() > 0) {
            while (n != null) {
                stack.addFirst(n);
                n = n.left;
            }
            n = (DNode) stack.removeFirst();
            res.add(n);
            n = n.right;
        }
        return res;
    }
}
