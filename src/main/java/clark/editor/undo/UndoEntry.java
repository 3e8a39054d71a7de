package clark.editor.undo;

import clark.w3c.dom.Node;

////////////////////////////////////////////////////////////////////////
/**
 *  This class takes information about changes in DOM structure or text data.
 *  In UndoManager there is community organized these objects.
 */
public class UndoEntry {

    /**
     * These constants are used to identify kind of operation done with node
     */

    public static final int INSERT = 0;
    public static final int DELETE = 1;
    public static final int REPLACE = 2;
    public static final int RENAME_NODE = 7;
    public static final int DELETE_SINGLE = 3;
    public static final int INSERT_SINGLE = 4;
    public static final int SPLIT_TEXT = 5;
    public static final int MERGE_TEXT = 6;
    public static final int TEXT_TRIMMED = 8;
    public static final int CHILD_MOVED = 9;
    public static final int INSERT_ATTR=10;
    public static final int DELETE_ATTR=11;
    public static final int TEXT_CHANGED=12;

    /**
     * Fields keeps information about changes
     */
    int id;
    public int operation;
    /**
     * Meaning depends on the operation: child count for DELETE_SINGLE, split offset for SPLIT_TEXT
     * and MERGE_TEXT, old ordering for CHILD_MOVED.
     */
    int num = -1;
    Node node;
    /**
     * Child indexes from the document element down, empty for the document element itself.
     */
    int [] path;
    /**
     * Old node name for RENAME_NODE, old text for TEXT_TRIMMED.
     */
    String data = null;
/**
 * Creates an entry describing one change
 */

    UndoEntry(int id, int operation, Node node, int [] path, int num) {
        this.id = id;
        this.operation = operation;
        this.node = node;
        this.path = path;
        this.num = num;
    }

}
