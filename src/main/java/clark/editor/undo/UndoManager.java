/*
 * Records the changes made while editing one document as UndoEntry objects on a stack and plays
 * them back in reverse, either by publishing editor events or by calling the active tree model.
 * Every new entry is stamped with the current group id ID. Callers record structural changes
 * through putEvent, putEventSplit, putTrimEvent and putSortEvent, record text edits through
 * putTextChange, and then call undoCompleted to close the group and choose the next id. undo pops
 * entries from the top for as long as they carry the id of the top entry. Nodes are found again
 * through index paths from the document element, so a path is valid only while the tree has the
 * shape it had when the entry was recorded.
 */
package clark.editor.undo;

import clark.common.DOMUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.events.ClarkEvent;
import clark.events.TopicPublisher;
import clark.validator.Errors;
import clark.w3c.dom.Attr;
import clark.w3c.dom.CharacterData;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.Text;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

/**
 *  This class collects information about all changes during editing document.
 *  Contains methods that allow to perform undo operations.
 */
public class UndoManager implements TopicPublisher {

    //////////////////////////////
    //////// Constants ///////////
    //////////////////////////////

    public static final int MAX_UNDO_EVENTS = 3;

////////////////////////////////////////////////////////////////////////

    Vector stack;
    /**
     * Group ids currently in use; undoCompleted takes the smallest free one from here for the next
     * group, and undo drops the current one.
     */
    HashSet ids;
    /**
     * The id stamped on every entry created now, that is, the group being recorded or, after undo,
     * the group whose entries are being replayed.
     */
    int ID = 0;
    private Long docID;
    /**
     * Set when a CHILD_MOVED entry is undone, so that undo refreshes the text areas once, after
     * the whole group has been replayed.
     */
    private boolean needsReload = false;
    /**
     * Loop flag of undo. It is cleared when the next entry belongs to another group, or after an
     * entry with id -1 has been handled.
     */
    boolean canMove = true;

  
/**
 *  Creates an undo manager for the given document
 */
    public UndoManager(Long docID) {
        this.stack = new Vector();
        this.ids = new HashSet();
        // Id 0 is registered from the start because ID begins at 0; this makes undoCompleted's
        // search for a free id skip it.
        ids.add(new Integer(0));
        this.docID = docID;
    }

/**
 * Creates UndoEvent that saves changes in DOMtree during editing - these events are
 * not related with Text changing operations
 */
    
    public void putEvent(int operation, Node node) {
        // The path is read from the node's parents and siblings, so the node must still be in the
        // tree when it is recorded, even for DELETE.
        int [] nP = getNodePath(node);
        Node nd = null;
        String d = null;
        int num = -1;
        // Decides what is saved beside the path. INSERT and INSERT_SINGLE keep only the path,
        // because undoing them only has to find and delete the node.
        switch (operation) {
            case UndoEntry.DELETE:
                nd = node;
                break;
            case UndoEntry.REPLACE:
                // A deep copy is kept, so later edits to the live node do not change what undo
                // puts back.
                nd = node.cloneNode(true);
                break;
            case UndoEntry.DELETE_SINGLE:
                // Example: an element unwrapped around 3 children gets num 3, and undo regroups
                // the 3 siblings found at the recorded position. With no children there is nothing
                // to regroup, so the entry is stored as a plain DELETE.
                num = node.getChildCount();
                nd = node;
                if (num == 0) operation = UndoEntry.DELETE;
                break;
            case UndoEntry.MERGE_TEXT:
                // The length before the merge becomes the split offset. Example: "abc" merged with
                // "de" gives num 3, so undo splits "abcde" back into "abc" and "de".
                num = ((CharacterData) node).getData().length();
                break;
            case UndoEntry.RENAME_NODE:
                // The old name is saved, so undo can rename the element back to it.
                d = node.getNodeName();
                break;
            case UndoEntry.INSERT_ATTR:
            case UndoEntry.DELETE_ATTR:
                nd = node;
                break;
        }
        UndoEntry e = new UndoEntry(ID, operation, nd, nP, num);
        if (d != null) e.data = d;
        stack.add(e);
    }

/**
 *  This method is used in text editing
 *  @param  text changed node
 *  @param  text that was changed
 *  @param  position of change
 *  @param  indicates that changed word was removed (if 'remove' flag is false last character was added)
 */
  
    public void putTextChange(Node n, String text, int pos, boolean remove) {
        putTextChange(n, text, pos, remove, false);
    }

     public void putTextChange(Node n, String text, int pos, boolean remove, boolean sameAct) {
        TextUndoEntry undo = null;
        // Consecutive edits in the same node go into the top text entry as further change acts.
        // Any other top entry, or an edit in another node, starts a new TextUndoEntry.
        if (stack.size() > 0 && stack.lastElement() instanceof TextUndoEntry && ((TextUndoEntry) stack.lastElement()).isRelevantNode(n))
            undo = (TextUndoEntry) stack.lastElement();
        else {
            // With sameAct the entry carries the current ID and is undone together with that
            // group. Otherwise it gets id -1 and is undone one act per undo call.
            if (sameAct) undo = new TextUndoEntry(n, ID);
            else undo = new TextUndoEntry(n);
            stack.add(undo);
        }
        undo.putChangeAct(pos, text, remove);
    }

    public void putEventSplit(Text t, int num) {
        int [] nP = getNodePath(t);
        // Only the path of the first half and the split offset are needed, because undo joins that
        // node with its next sibling.
        stack.add(new UndoEntry(ID, UndoEntry.SPLIT_TEXT, null, nP, num));
    }

    public void putTrimEvent(Node node) {
        int [] nP = getNodePath(node);
        UndoEntry ue = new UndoEntry(ID, UndoEntry.TEXT_TRIMMED, null, nP, -1);
        // The node's toString() form is kept, and undo writes it back as the node's text.
        ue.data = node.toString();
        stack.add(ue);
    }

    public void putSortEvent(Node parent, int oldOrdering){
        // An ordering of 0 records nothing.
        if( oldOrdering!=0 )
            stack.add(new UndoEntry(ID,UndoEntry.CHILD_MOVED,parent,null,oldOrdering));
    }

    // join undo
    
   public void undoCompleted() {
	// Nothing has been stamped with the current ID yet, so the group stays open and no id is used
	// up.
	if( getLastEventsCount()==0 )return;

        // With more than MAX_UNDO_EVENTS groups, the group of the bottom entry is discarded and
        // its id is reused for the next group. Example: ids {0,1,2,3} has size 4 > 3; if the
        // bottom entry has id 0, all entries with id 0 are removed and ID becomes 0.
        if (ids.size() > MAX_UNDO_EVENTS) {
            ID = ((UndoEntry)stack.get(0)).id;
            filterStack(ID);
        } else {
            // Otherwise the smallest id missing from 0..size-1 is taken. If all of them are taken,
            // the loop ends at size; e.g. ids {0,1} gives 2.
            int id = -1;
            for (id = 0; id < ids.size(); id++)
                if (!ids.contains(new Integer(id)))
                    break;
            ID = id;
            ids.add(new Integer(ID));
        }
	
    }

/**
 *  This method clear UndoManager - erases all information about earlier changes
 */

    public void clearUndo() {
        // Resets to the same state the constructor sets up.
        stack = new Vector();
        ids = new HashSet();
        ids.add(new Integer(0));
        ID = 0;
        ClarkEditor.runGC();
    }
    

    /**
     * Text entries created with id -1 never count here unless ID is -1.
     */
    public int getLastEventsCount() {
        int cnt = 0;
        for (int i = 0; i < stack.size(); i++) {
            UndoEntry e = (UndoEntry) stack.get(i);
            if (e.id == ID) cnt++;
        }
        return cnt;
    }

    public void removeLastTextChangeEvent() {
        if (stack.size() == 0) return;
        if (((UndoEntry) stack.lastElement()).operation != UndoEntry.TEXT_CHANGED) return;
         // removeLastChange returns true once the entry holds no acts, and the empty entry is then
         // taken off the stack.
         if (((TextUndoEntry) stack.lastElement()).removeLastChange())
             stack.remove(stack.size()-1);
    }
    
    /**
     * A not-final act is reverted by recoverTextNode together with the act recorded before it, in
     * one update.
     */
    public void setLastTextChangeEventAsReplacement() {
        if (stack.size() == 0) return;
        if (((UndoEntry) stack.lastElement()).operation != UndoEntry.TEXT_CHANGED) return;
        ((TextUndoEntry) stack.lastElement()).setLastChangeNotFinal();
    }
   
   /**
    * Reverts the newest act of a text entry. Returns true once the entry is empty, and false while
    * acts remain or while the node first has to be selected.
    */
   private boolean recoverTextNode(TextUndoEntry entry) {
        
         Node node = entry.node;
         if (!DOMUtils.isAlive(node)) {
             System.out.println("Text undo - dead position! " + node);
             // The node is no longer in the document, so the act is dropped without changing
             // anything.
             return entry.removeLastChange();
         }
         boolean textL = (node.getNodeType() != Node.ATTRIBUTE_NODE);
         String modification = entry.getLastChangeText();
         int pos = entry.getLastChangePos();
         boolean remove = entry.isLastChangeRemove();
         // The edited text node, or the element owning the attribute, must be the current document
         // node. If it is not, a selection request is published and nothing is reverted, so the
         // act stays in the entry.
         if (textL && (ClarkEditor.MEMORY.getCurrentDocNode(docID) != node) ||
            !textL && (ClarkEditor.MEMORY.getCurrentDocNode(docID) != node.getParentNode())) {
            Hashtable<String,Object>ht = new Hashtable<String,Object>();
            ht.put("NODE", node);
            ClarkEvent event = new ClarkEvent(ClarkEvent.MESSAGE_SELECTED, docID, 0,
                           true, this, ht);
            ClarkEditor.EVENT_MANAGER.topicPublish(event);
            return false;
         }
         String content = (textL) ?
                          ((CharacterData) node).getData() :
                          node.getNodeValue();
         // A removal is undone by putting the text back at pos, and an addition by cutting out as
         // many characters at pos. Example: "heXllo" with "X" added at 2 becomes "he" + "llo" =
         // "hello".
         if (remove) {
            content = content.substring(0,pos) +
                                            modification + content.substring(pos);
         }
         else {
            content = content.substring(0,pos) +
                                            content.substring(pos + modification.length());
         }
         // For a not-final act, it is removed and the act before it is applied to the same content
         // string, so both reach the document in one event.
         if (!entry.isLastChangeFinal()) {
             if (entry.removeLastChange()) return true;
             modification = entry.getLastChangeText();
             pos = entry.getLastChangePos();
             remove = entry.isLastChangeRemove();
             if (remove) {
                content = content.substring(0,pos) +
                                                modification + content.substring(pos);
             }
             else {
                content = content.substring(0,pos) +
                                                content.substring(pos + modification.length());
             }
         }
         // Text nodes get the new content and the cursor position. An attribute gets a change
         // request and then a change notice that uses the same table with the owner element added.
         if (textL) {
            Hashtable<String,Object>ht = new Hashtable<String,Object>();
            ht.put("NODE", node);
            ht.put("TEXT", content);
            ht.put("FOCUS", new Integer(pos));
            ClarkEvent event = new ClarkEvent(ClarkEvent.XML_TEXT_CHANGE, docID, 0,
                           true, this, ht);
            ClarkEditor.EVENT_MANAGER.topicPublish(event);
         } else {
            Hashtable<String,Object>ht = new Hashtable<String,Object>();
            ht.put("ATTR", node);
            ht.put("NODE", node.getParentNode());
            ht.put("VALUE", content);
            ClarkEvent event = new ClarkEvent(ClarkEvent.ATTR_CHANGE_REQUEST, docID, 0,
                           true, this, ht);
            ClarkEditor.EVENT_MANAGER.topicPublish(event);
            ht.put("ELEMENT", node.getParentNode());
            ClarkEvent event2 = new ClarkEvent(ClarkEvent.XML_ATTR_CHANGE, docID, 0,
                           true, this, ht);
            ClarkEditor.EVENT_MANAGER.topicPublish(event2);
          }
         // Drops the act that was just applied; the result tells the caller whether the entry is
         // now empty.
         return entry.removeLastChange();
     }

/**
 *  Checks if the last entry on the stack is a text split belonging to the current undo group.
 *  @return true if it is.
 */

     private boolean isFollowedByTextMerge() {
       // Tells INSERT_SINGLE that a split of the same group comes next, so the element delete is
       // asked to hold its text merge.
       if (stack.size() == 0) return false;
         UndoEntry entr = (UndoEntry) stack.lastElement();
         if (ID == entr.id && entr.operation == UndoEntry.SPLIT_TEXT)
             return true;
         else
             return false;
     }
 
    /** Performs single undo operation */
    
    private boolean processSingleUndo(UndoEntry e, DTD dtd, Errors errors) {
        // Each case publishes the inverse of the recorded operation or calls the tree model.
        // Returns false for an unknown operation or for a node that no longer fits the case.
        boolean textL;
        switch (e.operation) {
            case UndoEntry.DELETE: {
                // The saved node is put back under the parent given by the path, at the index
                // given by its last entry.
                Node parent = getLastParent(e.path);
                Hashtable<String,Object>ht = new Hashtable<String,Object>();
                ht.put("NODE", e.node);
                ht.put("PARENT", parent);
                ht.put("POSITION", new Long((e.path)[e.path.length-1]));
                ClarkEvent event = new ClarkEvent(ClarkEvent.UNDO_INSERT_NODE, docID, 0,
                                      true, this, ht);
                ClarkEditor.EVENT_MANAGER.topicPublish(event);
                return true;
            }
            case UndoEntry.SPLIT_TEXT: {
                // A split is undone by writing the joined text into the first half, deleting the
                // second half and then selecting the first half.
                Node t1 = getLastElement(e.path);
                Node t2 = t1.getNextSibling();
                textL = (t1!=null) && (t2!=null) &&
                        t1.getNodeType() == Node.TEXT_NODE &&
                        t2.getNodeType() == Node.TEXT_NODE;
			if (!textL) 
        			return false;
		
		Hashtable<String,Object>ht = new Hashtable<String,Object>();
		ht.put("NODE", t1);
		ht.put("TEXT", t1.toString()+t2.toString());
		ClarkEvent event = new ClarkEvent(ClarkEvent.XML_TEXT_CHANGE, docID, 0,
					  true, this, ht);
		ClarkEditor.EVENT_MANAGER.topicPublish(event);
		ht = new Hashtable<String,Object>();
		ht.put("ELEMENT", t2);
		event = new ClarkEvent(ClarkEvent.XML_ELEMENT_DELETE, docID, 0,
					  true, this, ht);
		ClarkEditor.EVENT_MANAGER.topicPublish(event);
		// The table is reused, so the selection event also carries the ELEMENT key.
		ht.put("NODE", t1);
		event = new ClarkEvent(ClarkEvent.MESSAGE_SELECTED, docID, 0,
					  true, this, ht);
		ClarkEditor.EVENT_MANAGER.topicPublish(event);
		return true;
            }
            case UndoEntry.MERGE_TEXT: {
                Node t = getLastElement(e.path);
                // Splits again at the length the node had before the merge.
                ClarkEditor.clarkFrame.treeDesktop.getActiveModel().splitTextNode(
                                      (Text)t, e.num, true);
                return true;
            }
            case UndoEntry.TEXT_TRIMMED: {
                Node t = getLastElement(e.path);
                textL = (t.getNodeType() == Node.TEXT_NODE);
                if (!textL) 
			return false;
		Hashtable<String,Object>ht = new Hashtable<String,Object>();
		ht.put("NODE", t);
		// Writes back the text saved before trimming.
		ht.put("TEXT", e.data);
		ClarkEvent event = new ClarkEvent(ClarkEvent.XML_TEXT_CHANGE, docID, 0,
					  true, this, ht);
		ClarkEditor.EVENT_MANAGER.topicPublish(event);
		return true;
            }
            case UndoEntry.INSERT:{
                // The inserted node is found by its path and deleted.
                Node n = getLastElement(e.path);
                Hashtable<String,Object>ht = new Hashtable<String,Object>();
                ht.put("NODE", n);
                ClarkEvent event = new ClarkEvent(ClarkEvent.UNDO_DELETE_NODE, docID, 0,
                                      true, this, ht);
                ClarkEditor.EVENT_MANAGER.topicPublish(event);
                return true;
            }
            case UndoEntry.INSERT_SINGLE:{
                Node n = getLastElement(e.path);
                Hashtable<String,Object>ht = new Hashtable<String,Object>();
                ht.put("NODE", n);
                if (isFollowedByTextMerge())
                   ht.put("HOLD_MERGE", new Boolean(true));
                ClarkEvent event = new ClarkEvent(ClarkEvent.XML_SINGLE_ELEMENT_DELETE, docID, 0,
                                      true, this, ht);
                ClarkEditor.EVENT_MANAGER.topicPublish(event);
                return true;
            }
            case UndoEntry.DELETE_SINGLE:{
                Node parent = getLastParent(e.path);
                int pos = e.path[e.path.length-1];
                LinkedList<Node>newlyInserted = new LinkedList<Node>();
                // Collects num siblings from the recorded index, e.g. num 3 at index 2 takes
                // children 2, 3 and 4, and moves them back into the saved element.
                Node first = parent.getChildAt(pos);
                newlyInserted.add(first);
                for (int i = e.num-1; i > 0; i--) {
                    first = first.getNextSibling();
                    newlyInserted.add(first);
                }
                ClarkEditor.clarkFrame.treeDesktop.getActiveModel().changeParent((Element)e.node, newlyInserted);
                return true;
            }
            case UndoEntry.REPLACE:{
                Hashtable<String,Object>ht = new Hashtable<String,Object>();
                Node parent = getLastParent(e.path);
                if (parent == null) return false;
                ht.put("NODE", e.node);
                ht.put("PARENT", parent);
                // An empty path means the document element itself was replaced; getLastParent then
                // returns the document and the position is 0.
                if (e.path.length != 0) {
                    ht.put("POSITION", new Long((e.path)[e.path.length-1]));
                } else
                    ht.put("POSITION", new Long(0));
                ClarkEvent event = new ClarkEvent(ClarkEvent.UNDO_REPLACE_NODE, docID, 0,
                                      true, this, ht);
                ClarkEditor.EVENT_MANAGER.topicPublish(event);
                return true;
            }
	    case UndoEntry.RENAME_NODE: {
		Element n = (Element)getLastElement(e.path);
		// Renames the element back to the name saved in data.
		ClarkEditor.clarkFrame.treeDesktop.getActiveModel().renameNode(n, e.data, dtd, errors);
		return true;
            }
            case UndoEntry.CHILD_MOVED: {
                // Restores the old ordering and marks the views for one reload at the end of undo.
                ClarkEditor.clarkFrame.treeDesktop.getActiveModel().moveChild(e.node, e.num);
                needsReload = true;
                return true;
            }
            case UndoEntry.INSERT_ATTR: {
               // An inserted attribute is removed by name; a change notice for the owner element
               // follows.
               Attr a = (Attr) e.node;
               Node parent = getLastParent(e.path);
               Hashtable<String,Object>ht = new Hashtable<String,Object>();
               ht.put("NODE", parent);
               ht.put("ATTRIBUTE", a.getName());
               ClarkEvent event = new ClarkEvent(ClarkEvent.REMOVE_ATTRIBUTE, docID, 0,
                                      true, this, ht);
               ClarkEditor.EVENT_MANAGER.topicPublish(event);
               ht = new Hashtable<String,Object>();
               ht.put("ELEMENT", parent);
               event = new ClarkEvent(ClarkEvent.XML_ATTR_CHANGE, docID, 0,
                                      true, this, ht);
               ClarkEditor.EVENT_MANAGER.topicPublish(event);
               return true;
            }
            case UndoEntry.DELETE_ATTR: {
               // A deleted attribute is added again with its saved name and value, followed by a
               // change notice for the element.
               Attr a = (Attr) e.node;
               Node parent = getLastParent(e.path);
               Hashtable<String,Object>ht = new Hashtable<String,Object>();
               ht.put("NODE", parent);
               ht.put("ATTRIBUTE", a.getName());
               ht.put("VALUE", a.getValue());
               ClarkEvent event = new ClarkEvent(ClarkEvent.ADD_ATTRIBUTE, docID, 0,
                                      true, this, ht);
               ClarkEditor.EVENT_MANAGER.topicPublish(event);
               ht = new Hashtable<String,Object>();
               ht.put("ELEMENT", parent);
               event = new ClarkEvent(ClarkEvent.XML_ATTR_CHANGE, docID, 0,
                                      true, this, ht);
               ClarkEditor.EVENT_MANAGER.topicPublish(event);
               return true;
            }
        }
        return false;
    }
    
/**
 *  This method records path of current node.
 *  @return information about path of current node - for each parent there is stored information about node's ordinal number 
 */
    
    int [] getNodePath(Node n) {
        // First counts the ancestors below the document node, then fills the array from the end
        // with the child index at each level. The path starts below the document element: the
        // document element gives [], its child at index 1 gives [1], and that child's first child
        // gives [1,0].
        int len = 0;
        Node pt = n;
        while (pt.getParentNode().getNodeType() != Node.DOCUMENT_NODE) {
            len++;
            pt = pt.getParentNode();
        }
        int [] nP = new int[len];
        for (int i = nP.length-1; i >= 0; i--) {
            nP[i] = getIndexOfChild(n);
            n = n.getParentNode();
        }
        return nP;
    }
    
/**
 *  This method returns Node being element of path.
 *  @param alPath - array that contains numbers of consecutive nodes on the path
 */
    
    private Node getLastElement(int [] alPath) {
        // Walks down from the document element one index per level; an empty path yields the
        // document element.
        Node parent = ClarkEditor.MEMORY.getDocument(docID).getDocumentElement();
        for (int i = 0; i < alPath.length; i++) {
            parent = parent.getChildNodes().item(alPath[i]);
        }
        return parent;
    }
    
/**
 * This method return a parent for a child which position is present on the argument path.
 * @param alPath - array that contains numbers of consecutive nodes on the path
 */
    
   private Node getLastParent(int [] alPath) {
        // An empty path belongs to the document element, whose parent is the document itself.
        if (alPath.length == 0) {
             return ClarkEditor.MEMORY.getDocument(docID);
        }
        Node parent = ClarkEditor.MEMORY.getDocument(docID).getDocumentElement();
        // Follows every index except the last, which is the child's own position under the
        // returned parent.
        for (int i = 0; i < alPath.length-1; i++) {
            parent = parent.getChildNodes().item(alPath[i]);
        }
        return parent;
    }
    
    
    /**
     *  This method deletes last change from the stack.
     */
    
  public void popLast() {
	if(stack.size()==0)return;
        // Removes the top entry and every other entry of its group.
        int id = ((UndoEntry)stack.remove(stack.size()-1)).id;
        filterStack(id);
    }
    
    public void popLastEvent() {
        // Removes only the top entry; the stack must not be empty.
        stack.remove(stack.size()-1);
    }


/**
 *  This method deletes all undo events with the given id from the stack.
 */
    private void filterStack(int id) {
        // After a removal the index steps back, so the element that moved into slot i is checked
        // too.
        for (int i = 0; i < stack.size(); i++) {
            if (((UndoEntry)stack.get(i)).id == id) {
                stack.remove(i);
                i--;
            }
        }
    }


    /**
     * Responses to published events are ignored.
     */
    public void topicHandleResponse(ClarkEvent send, ClarkEvent received) {}

/**
 *  This method gives the ordinal number of argument node among it parents child's.
 *  @param n - whose ordinal number we want to obtain
 *  @return int - number indicating node's child position.
 */
    
    public int getIndexOfChild(Node n) {
        int cnt = 0;
        // The index is the count of previous siblings, so a first child gets 0.
        while (n.getPreviousSibling() != null) { n = n.getPreviousSibling();cnt++;}
        return cnt;
    }

/**
 * This method executes undo operation - for all events with the ID of the last entry on the stack.
 */
 
  public boolean undo(DTD dtd, Errors errors) {
        if (stack.size() == 0) return false;
        canMove = true;
        UndoEntry e = (UndoEntry)stack.get(stack.size()-1);
        // Unless the top entry has id -1, the current group leaves ids and the id of the top entry becomes current.
        if (e.id != -1) {
            ids.remove(new Integer(ID));
            ID = e.id;
        }
        // Replays entries from the top. It stops once the next entry belongs to another group, or
        // after an entry with id -1 has been handled.
        while(canMove && stack.size() != 0) {
            UndoEntry ent = (UndoEntry)stack.remove(stack.size()-1);
            if (ent.operation == UndoEntry.TEXT_CHANGED)
                processTextChanged(ent);
            else {
                processSingleUndo(ent, dtd, errors);
                if (stack.size() == 0) break;
                UndoEntry ent2 = (UndoEntry)stack.get(stack.size()-1);
                if (ID != ent2.id) canMove = false;
            }
        }
        // One refresh covers all CHILD_MOVED entries undone in this call.
        if (needsReload) {
            ClarkEditor.getDesktop().refreshAllTextAreas(docID);
            needsReload = false;
        }
	// The document is revalidated after every undo that found a non-empty stack.
	ClarkEditor.validateCurrent(false, false);
        return true;
    }

    private void processTextChanged(UndoEntry e) {
        // An entry with id -1 gives up one act per undo call. If it still holds acts, it goes back
        // on the stack, and undo stops here.
        if (e.id == -1) {
            if (!recoverTextNode((TextUndoEntry) e)) 
                stack.add(e);
            canMove = false;
        } else {
            // An entry that belongs to a group is drained completely before the next entry is
            // checked for its group id.
            while (!recoverTextNode((TextUndoEntry) e)) {}
            if (stack.size() == 0) return;
            UndoEntry ent2 = (UndoEntry)stack.get(stack.size()-1);
            if (ID != ent2.id) canMove = false;
        }
    }
        
}
