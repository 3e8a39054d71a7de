package clark.editor.XMLTree;

import clark.w3c.dom.Node;

import java.awt.Point;

/**
 * Handler of a document that an outside process drives (an active structure intersection):
 * while it is set, clicks on nodes of the document go to it instead of the tree's own popup.
 */
public interface ExternalProcessor {

    /** The nodes chosen in the tree; location is on the screen, under the pointer. */
    public void processNode(Node[] nodes, Point location);

    /** Shows what the handler knows about a node chosen in the text. */
    public void showInfo(Node node, Point location);
}
