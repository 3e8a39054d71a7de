package clark.tfsa;

import clark.w3c.dom.Node;

/**
 * A range of sibling nodes: from offset pos1 in node1 to offset pos2 in node2. Offsets count
 * characters in text nodes and are 0 for other nodes.
 */
public class SelectRange {
    private Node node1, node2;
    private int pos1, pos2;

    public SelectRange(Node node1, int pos1, Node node2, int pos2) {
        this.node1 = node1;
        this.pos1 = pos1;
        this.node2 = node2;
        this.pos2 = pos2;
    }

    public Node getNode1() {
        return node1;
    }

    public Node getNode2() {
        return node2;
    }

    public int getPos1() {
        return pos1;
    }

    public int getPos2() {
        return pos2;
    }
}
