/*
 * Turns a left-button press on an already selected row into a drag once the pointer has moved far
 * enough, and on release over a row moves the selected nodes to that row. The fields pressed and
 * dragging carry that state from mousePressed through mouseDragged to mouseReleased, and every
 * press clears them. A right-button release is passed to the tree's popup instead. drop checks
 * every moved node before changing anything, then publishes a delete event and an insert event per
 * node while XMLMessage.lockEvents is set, and afterwards repairs and prevalidates all touched
 * parents as one undo step.
 */
package clark.editor.XMLTree;

import clark.common.DOMUtils;
import clark.editor.ClarkEditor;
import clark.editor.XMLMessage.XMLMessage;
import clark.editor.undo.UndoEntry;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.events.TopicPublisher;
import clark.validator.Validator;
import clark.w3c.dom.Node;
import clark.xpath.lib.SetsLib;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Mouse handling of a tree: the popup on a right click, and drag and drop of the selected
 * nodes. Dropped on an element they become its last children; dropped on any other node they
 * follow it. A move is one undo step and is validated once at its end.
 */
public class DDManager extends MouseAdapter implements MouseMotionListener, TopicPublisher {

    private XMLTree tree;
    private Point pressed = null;
    private boolean dragging = false;

    public DDManager(XMLTree tree) {
        this.tree = tree;
    }

    public void mousePressed(MouseEvent e) {
        // Cleared on every press, so a press that does not arm a new drag cannot finish an earlier
        // one.
        pressed = null;
        dragging = false;
        if (!SwingUtilities.isLeftMouseButton(e))
            return;
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        // Only a press on a row that is already selected arms a drag; otherwise pressed stays null
        // and mouseDragged ignores the motion.
        if (path != null && tree.isPathSelected(path))
            pressed = e.getPoint();
    }

    public void mouseDragged(MouseEvent e) {
        if (pressed == null || dragging)
            return;
        // The distance is |dx| + |dy|, so a move of 3 right and 3 down (6) starts the drag, while
        // a move of 5 in total does not.
        if (Math.abs(e.getX() - pressed.x) + Math.abs(e.getY() - pressed.y) > 5) {
            dragging = true;
            tree.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        }
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
        // The right-button test comes before the drag test, so that release always reaches
        // checkPopup.
        if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0) {
            tree.checkPopup(e);
            return;
        }
        if (!dragging)
            return;
        dragging = false;
        pressed = null;
        tree.setCursor(Cursor.getDefaultCursor());
        // A release outside any row ends the drag without moving anything.
        TreePath target = tree.getPathForLocation(e.getX(), e.getY());
        if (target != null)
            drop((Node) target.getLastPathComponent());
    }

    private void drop(Node target) {
        TreePath[] paths = tree.getSelectionPaths();
        XMLTreeModelZ model = (XMLTreeModelZ) tree.getModel();
        Long doc = model.getDocIndex();
        // The drop beeps and stops when nothing is selected, the model has no document index, or
        // the current document status is 0.
        if (paths == null || doc == null || ClarkEditor.MEMORY.getCurrentDocStatus() == 0) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        LinkedList moved = SetsLib.set_order(XMLTree.retainParents(paths));
        // An element target takes the nodes as its last children; any other target passes them to
        // its parent, to be placed after the target.
        Node parent = target.getNodeType() == Node.ELEMENT_NODE ? target : target.getParentNode();
        // The whole list is checked before any event is published, so a rejected drop leaves the
        // document unchanged.
        for (ListIterator it = moved.listIterator(); it.hasNext();) {
            Node n = (Node) it.next();
            // the root stays, and no node goes into itself
            if (n.getParentNode().getNodeType() != Node.ELEMENT_NODE || parent.getNodeType() != Node.ELEMENT_NODE
                || DOMUtils.isDescendant(parent, n)
                || n == target) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
        }
        UndoManager undo = ClarkEditor.MEMORY.getDocumentUndo(doc);
        HashSet parents = new HashSet();
        parents.add(parent);
        // The finally block clears the lock even when a publish throws.
        XMLMessage.lockEvents = true;
        try {
            int k = 0;
            for (ListIterator it = moved.listIterator(); it.hasNext(); k++) {
                Node n = (Node) it.next();
                // Both the old parents and the new one are gathered, so sibling repair and
                // validation cover both ends of the move.
                parents.add(n.getParentNode());
                // A DELETE entry before each removal and an INSERT entry after each insertion go
                // into the single step that undoCompleted closes.
                if (undo != null)
                    undo.putEvent(UndoEntry.DELETE, n);
                Hashtable data = new Hashtable();
                data.put("ELEMENT", n);
                ClarkEditor.EVENT_MANAGER.topicPublish(new ClarkEvent(ClarkEvent.XML_ELEMENT_DELETE, doc, 0, true, this, data));
                // The index is read after n has been deleted. For a non-element target at index 2,
                // the moved nodes k = 0, 1, 2 go to 3, 4 and 5, which keeps their order. An
                // element target receives each node at its current end.
                int pos = parent == target ? parent.getChildCount()
                    : model.getIndexOfChild(parent, target) + 1 + k;
                data = new Hashtable();
                data.put("PARENT", parent);
                data.put("ROOT", n);
                data.put("POSITION", new Integer(pos));
                ClarkEditor.EVENT_MANAGER.topicPublish(new ClarkEvent(ClarkEvent.XML_INSERT_SUBTREE, doc, 0, true, this, data));
                if (undo != null)
                    undo.putEvent(UndoEntry.INSERT, n);
            }
        } finally {
            XMLMessage.lockEvents = false;
        }
        // Text siblings are corrected before prevalidation, so validation sees the repaired
        // children.
        model.correctTextSiblings(parents);
        Validator.prevalidateNodes(parents, doc, false);
        if (undo != null)
            undo.undoCompleted();
        ClarkEditor.MEMORY.setCurrentModified(true);
        model.selectNode((Node) moved.getFirst(), false);
    }

    /**
     * This class publishes without expecting a reply, so the response is ignored.
     */
    public void topicHandleResponse(ClarkEvent request, ClarkEvent response) {
    }
}
