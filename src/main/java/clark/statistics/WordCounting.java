package clark.statistics;

import clark.tokenizer.Toke;
import clark.tokenizer.Tokenizer;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Counts the tokens of texts per tokenizer category, keeping only the categories in filters (all
 * of them when filters is empty), and the total of all counted tokens and elements.
 */
public class WordCounting {

    private Tokenizer tokenizer;
    private LinkedList filters;
    /** category -> root DNode of its token tree */
    private Hashtable trees = new Hashtable();
    /** the categories in the order they were first met */
    private LinkedList seen = new LinkedList();
    private long total = 0;
    private SortKeys order = new SortKeys(".", true, false, false, false, false);
    private TreeInsert tree = new TreeInsert();

    public WordCounting(Tokenizer tokenizer, LinkedList filters) {
        this.tokenizer = tokenizer;
        this.filters = filters;
    }

    /** Counts each token of text counter times. */
    public void addWord(String text, int counter) {
        for (Iterator it = tokenizer.tokenize(text).iterator(); it.hasNext();) {
            Toke t = (Toke) it.next();
            String cat = t.getCat();
            if (filters.size() != 0 && !filters.contains(cat))
                continue;
            DNode root = (DNode) trees.get(cat);
            if (root == null) {
                trees.put(cat, new DNode(t.getValue(), counter, 1));
                seen.add(cat);
            } else {
                tree.insert(root, t.getValue(), counter, order, null, true);
            }
            total += counter;
        }
    }

    /** Adds the count of an element row to the total. */
    public void addElNumber(int counter) {
        total += counter;
    }

    public long getTotal() {
        return total;
    }

    /**
     * Appends one row per counted token, category by category: category, token, count (Integer),
     * percent of the total (Double) and an empty key value.
     */
    public void expandTrees(LinkedList cat, LinkedList val, LinkedList percent, LinkedList cnt, LinkedList keyValue) {
        LinkedList cats = (filters.size() != 0) ? filters : seen;
        for (Iterator c = cats.iterator(); c.hasNext();) {
            String name = (String) c.next();
            DNode root = (DNode) trees.get(name);
            if (root == null)
                continue;
            for (Iterator it = TreeInsert.inOrder(root).iterator(); it.hasNext();) {
                DNode d = (DNode) it.next();
                cat.add(name);
                val.add(d.getValue());
                cnt.add(new Integer(d.getCounter()));
                percent.add(new Double(d.getCounter() * 100.0 / total));
                keyValue.add("");
            }
        }
    }
}
