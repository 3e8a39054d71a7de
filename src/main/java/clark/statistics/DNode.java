package clark.statistics;

/**
 * Node of the binary search tree in which TreeInsert counts words. keys holds the key values the
 * node is ordered by; without them the word itself is the key.
 */
public class DNode {

    String value;
    int counter;
    /** 0 for an element name, 1 for a text. */
    int kind;
    String[] keys;
    DNode left;
    DNode right;

    public DNode(String value, int counter, int kind) {
        this.value = value;
        this.counter = counter;
        this.kind = kind;
    }

    public String getValue() {
        return value;
    }

    public int getCounter() {
        return counter;
    }

    public DNode getLeft() {
        return left;
    }

    public DNode getRight() {
        return right;
    }
}
