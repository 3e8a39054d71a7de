package clark.editor.XMLTree;

import clark.common.DOMUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.undo.UndoEntry;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.events.TopicPublisher;
import clark.loader.Loader;
import clark.loader.XMLParser;
import clark.validator.Errors;
import clark.validator.Validator;
import clark.w3c.dom.CharacterData;
import clark.w3c.dom.Document;
import clark.w3c.dom.DocumentFragment;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.Text;
import clark.xpath.lib.SetsLib;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree model for one document only.
 */
public class XMLTreeModelZ implements TreeModel, TopicPublisher {

	private LinkedList listeners = new LinkedList();

	private Document doc;
	private Long docIndex=null;
	private XMLTree parent;

	/**
	 * A static clipboard shared by every model, so content copied in one document can be pasted
	 * into another.
	 */
	public static Node copyElement = null;

	private boolean insertFromTool = false;

	/**
	 * Creates the model with an empty document.
	 */
	public XMLTreeModelZ(XMLTree parent) {
		doc = Loader.getEmptyDocument();
		this.parent = parent;
	}

	/**
	 * Listeners get one structure-changed event with an empty document before they are dropped.
	 * Afterwards getRoot returns null and parent is null.
	 */
	public void clear(){
		docIndex = null;
		parent = null;
		doc = Loader.getEmptyDocument();
		fireTreeStructureChanged(this,new Object[] { doc }, null, null);
		doc = null;
		listeners.clear();
	}

	/**
	 * set new document to tree model
	 * @param d document
	 * @param index document index
	 */
	public void setDocument(Document d, Long index) {
		doc = d;
		docIndex = index;
		// The renderer's layout follows the DTD of the new document; parent must be set.
		parent.cellRenderer.layout =
			ClarkEditor.MEMORY.getDTDTreeLayout(ClarkEditor.MEMORY.getDocumentDTDName(docIndex));
		fireTreeStructureChanged(this,new Object[] { doc }, null, null);
	}

	/**
	 * get document index
	 * @return document index
	 */
	public Long getDocIndex() {
		return docIndex;
	}

	/**
	 * Add listener (if it is not added yet).
	 *
	 * @param l tree model listener
	 */
	public void addTreeModelListener(TreeModelListener l) {
		// Duplicates are ignored, so a listener never gets an event twice.
		if (!listeners.contains(l))
			listeners.add(l);
	}

	/**
	 * Get child of parent given by index.
	 *
	 * @see javax.swing.tree.TreeModel#getChild(java.lang.Object, int)
	 * @param parent parent node
	 * @param index index of child
	 * @return child of given parent.
	 */
	public Object getChild(Object parent, int index)  {
		return ((Node)parent).getChildAt(index);
	}

	/**
	 * Get child count of given parent
	 * @param parent node
	 * @return number of children.
	 */
	public int getChildCount(Object parent) {
		// Returns -1 for null rather than 0.
		if (parent==null)
			return -1;
		else
			return ((Node)parent).getChildCount();
	}

	/**
	 * find index of given child; index is valid for specific parent node.
	 * @param parent parent node of child
	 * @param child child to find index
	 * @return index of child
	 */
	public int getIndexOfChild(Object parent, Object child) {
			// Matches by equals while walking siblings. Returns -1 when either argument is null or
			// child is not under parent.
			if (parent==null || child==null)
			return -1;
		Node el = ((Node)parent).getFirstChild();
		int index = 0;
		while (el!=null) {
			if (child.equals(el))
				return index;
			el = el.getNextSibling();
			index++;
		}
		return -1;
	}

	/**
	 * Get root of tree.
	 *
	 * @return root of tree -> document.
	 */
	public Object getRoot() {
		return doc;
	}

	/**
	 * Check if given node is a leaf node. Leaf node is a node, that has
	 * no child (leaf of tree). It can be element without any child element or
	 * #PCDATA element.
	 *
	 * @param el node
	 * @return true, if it is leaf, else false.
	 */
	public boolean isLeaf(Object el) {
		if (((Node)el).getFirstChild()==null)
			return true;
		else
			return false;
	}

	/**
	 * Remove listener from this model.
	 * @param l listener
	 */
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(l);
	}

	/**
	 * Called from editor component when text data are changed. It calculates correct
	 * position at tree and fires changed event. If the text node is empty, it removes
	 * it.
	 *
	 * @param path Path of changed object.
	 * @param value Changed value (or touched node).
	 */
	public void valueForPathChanged(TreePath path, Object value) {
		Node el = (Node)path.getLastPathComponent();
		if (value instanceof String && (el.getNodeType()==Node.TEXT_NODE
			|| el.getNodeType()==Node.COMMENT_NODE)) {
			String newValue = (String)value;
			// Only a real edit of a text or comment node changes the document. Any other value,
			// such as the node renameNode passes, just fires a node-changed event below.
			if (!newValue.equals(el.toString())) {
				//event is correct
				ClarkEditor.MEMORY.setCurrentModified(true);
				if (newValue.length()>0) {
					//make correction
					UndoManager undo = ClarkEditor.MEMORY.getDocumentUndo(docIndex);
					// Old and new text are recorded as one replacement, so a single undo restores
					// the previous text.
					undo.putTextChange(el, el.toString(), 0, true);
					undo.putTextChange(el, newValue, 0, false);
					undo.setLastTextChangeEventAsReplacement();
					((CharacterData)el).setData(newValue);
					repaintNode(el);
				} else {
					//delete node
					Node prev = DOMUtils.findPrecedingNode(el);
					UndoManager undo = ClarkEditor.MEMORY.getDocumentUndo(docIndex);
					undo.putEvent(UndoEntry.DELETE, el);
					undo.undoCompleted();
					deleteNode(el);
					selectNode(DOMUtils.findFollowingNode(prev), false);
					return;
				}
			}
		}
		if (listeners.size()==0) return;

		Node parent = el.getParentNode();
		if (parent!=null) {
			int index = getIndexOfChild(parent,el);
			if (index>-1) {
				int[] indices = new int[1];
				indices[0] = index;
				Node[] children = new Node[1];
				children[0] = el;
				fireTreeNodeChanged(this, path.getParentPath().getPath(),
					indices,children);
			}
		}
	}

	/**
	 * Fire changed event to all listeners.
	 */
	public void fireTreeNodeChanged(Object source, Object[] path,
		int[] childIndices,
		Object[] children)
	{
		// Listeners are copied to an array first, so a listener may add or remove listeners during
		// dispatch. They are called last-added first.
		Object[] ls = listeners.toArray();
		for (int i=ls.length-1;i>=0;i--) {
      TreeModelEvent e = new TreeModelEvent(source, path,childIndices,children);
			((TreeModelListener)ls[i]).treeNodesChanged(e);
		}
	}

	/**
	 * Call remove method on all listeners.
	 */
	protected void fireTreeNodeRemoved(Object source, Object[] path,
		int[] childIndices,
		Object[] children)
	{
		Object[] ls = listeners.toArray();
		for (int i=ls.length-1;i>=0;i--) {
      TreeModelEvent e = new TreeModelEvent(source,path,childIndices,children);
			((TreeModelListener)ls[i]).treeNodesRemoved(e);
		}
	}

	/**
	 * Fire inserted event to all listeners.
	 *
	 * @param source Source of event (tree model).
	 * @param path Path (initial path of selected node).
	 * @param childIndices Child indices
	 * @param children Children nodes.
	 */
	protected void fireTreeNodeInserted(Object source, Object[] path,
			int[] childIndices,
			Object[] children)
	{
		Object[] ls = listeners.toArray();
		for (int i=ls.length-1;i>=0;i--) {
      TreeModelEvent e = new TreeModelEvent(source,path,childIndices,children);
			((TreeModelListener)ls[i]).treeNodesInserted(e);
		}
	}

	/**
	 * Call to all listeners, that structure has been changed from this node to
	 * it's descendants.
	 *
	 * @param source New tree model (this -> no change)
	 * @param path path (node path)
	 * @param childIndices childIndices
	 * @param children children
	 */
	public void fireTreeStructureChanged(Object source, Object[] path,
			int[] childIndices,
			Object[] children)
	{
		Object[] ls = listeners.toArray();
		for (int i=ls.length-1;i>=0;i--) {
      TreeModelEvent e = new TreeModelEvent(source,path,childIndices,children);
			((TreeModelListener)ls[i]).treeStructureChanged(e);
		}
	}

	/**
	 * Fire structure changed events for list of nodes, that should be updated.
	 *
	 * @param list nodes to update
	 */
	public void updateTreeNodes(LinkedList list) {
		for (ListIterator i=list.listIterator();i.hasNext();) {
			fireTreeStructureChanged(this,DOMUtils.getPath((Node)i.next()),null,null);
		}
	}

	/**
	 * Changes name of given node.
	 *
	 * @param n node to change
	 * @param newName new name of node
	 * @param validType DTD of the document
	 * @param errors errors
	 */
	public Element renameNode(Node n, String newName,
			DTD validType,
			Errors errors)
	{
		if (n.getNodeType()==Node.ELEMENT_NODE) {
			// Returns null when n is not an element or the name is unchanged.
			if (!n.getNodeName().equals(newName)) {
				//rename tag
				// first fix IDs (me, my descendants)
				errors.fixIDs(n,false, false,validType);
				((Element)n).setTagName(newName);
				// now after name change, re check IDs
				errors.fixIDs(n,true,false,validType);
				repaintNode(n);
				valueForPathChanged(new TreePath(DOMUtils.getPath(n)),n);
				return (Element)n;
			}
		}
		return null;
	}

	/**
	 * Insert new node as child of given parent, at given position.
	 *
	 * @param parent parent node
	 * @param newNodeType new node type
	 * @param pos position
	 * @return The new node.
	 */
	protected Node insertNewNode(Node parent,String newNodeType,int pos) {
		Node newNode;
		// "#PCDATA" is seven characters, so substring(7) is the text that follows it: "#PCDATAabc"
		// creates a text node "abc".
		if (!newNodeType.startsWith("#PCDATA")) {
			newNode = doc.createElement(newNodeType);
			// expand attributes
			DTD dt = ClarkEditor.MEMORY.getDocumentDTD(ClarkEditor.MEMORY.getCurrent());
			if (dt!=null)
				XMLParser.expandAttributes((Element)newNode,dt);
		} else {
			newNode = doc.createTextNode(newNodeType.substring(7));
		}
		insertNode(newNode,parent,pos);
		return newNode;
	}

	/**
	 * Insert new parent for given set of children.
	 * @param newNodeType element name of parent
	 * @param children Set of children; ordered in document order.
	 */
	public Node changeParent(String newNodeType, LinkedList children) {
		return changeParent(doc.createElement(newNodeType),children);
	}

	/**
	 * Create new parent.
	 *
	 * @param newParent new parent
	 * @param children set of children
	 */
	public Node changeParent(Element newParent, LinkedList children) {
		// prepare existing parent
		Node oldParent = ((Node)children.getFirst()).getParentNode();
		// Stays 0 when the children sit directly under the document; it is published as POS.
		int parentIndex = 0;
		// The following sibling is read before the children move, because afterwards the last
		// child has none. Inserting before it puts the new parent where the children were. An
		// empty list fails at getFirst. All children must share one parent and be in document
		// order.
		Node next = ((Node)children.getLast()).getNextSibling();
		if (oldParent.getNodeType()!=Node.DOCUMENT_NODE)
			parentIndex = getIndexOfChild(oldParent,children.getFirst());
		// expand attributes
		DTD dt = ClarkEditor.MEMORY.getDocumentDTD(docIndex);
		if (dt!=null)
			XMLParser.expandAttributes(newParent,dt);
		// put children to the new parent
		for (ListIterator i=children.listIterator();i.hasNext();) {
			Node n = (Node)i.next();
			// Remove node from its parent
			oldParent.removeChild(n);
			// and insert node into newly created parent
			newParent.appendChild(n);
		}
		// and insert new parent with children into document.
		if (next==null)
			oldParent.appendChild(newParent);
		else
			oldParent.insertBefore(newParent,next);
		Errors errors = ClarkEditor.MEMORY.getDocumentErrors(docIndex);
		errors.fixIDs(newParent,true,false,dt);
		//tree structure has been changed - notify tree
		fireTreeStructureChanged(this,DOMUtils.getPath(oldParent),null,null);
		// fire event -> document structure has been changed
		Hashtable output = new Hashtable();
		output.put("NEW_PARENT", newParent);
		output.put("POS", new Integer(parentIndex));
		ClarkEvent ev = new ClarkEvent(ClarkEvent.CHANGE_PARENT_IN_TEXT, docIndex,
			0, true, this,output);
		ClarkEditor.EVENT_MANAGER.topicPublish(ev);
		return newParent;
	}

	public void setInsertFromTool(boolean value) {
		insertFromTool = value;
	}

	/**
	 * Insert new node into defined position of given parent.
	 * @param n new node
	 * @param parent parent
	 * @param pos position (index)
	 */
	public void insertNode(Node n, Node parent, int pos) {
		int offset = 0;
		LinkedList children = DOMUtils.pickChildren(parent);
		if (insertFromTool) {
			// comments are not counted in the position
			for (int i=0;i<children.size();i++) {
				if (((Node)children.get(i)).getNodeType()==Node.COMMENT_NODE) {
					children.remove(i);
					i--;
					offset++;
				}
				if (i==pos) break;
			}
		}
		if (pos<children.size() && pos>=0)
			parent.insertBefore(n,(Node)children.get(pos));
		else {
			// Out-of-range positions, negative ones included, append; pos then reports the end.
			pos = children.size();
			parent.appendChild(n);
		}

		DTD validType = ClarkEditor.MEMORY.getDocumentDTD(docIndex);
		Errors errors = ClarkEditor.MEMORY.getDocumentErrors(docIndex);
		errors.fixIDs(n,true,true,validType);
		//fire item insert event.
		int[] indices = new int[1];
		indices[0] = pos+offset;
		Node[] children2 = new Node[1];
		children2[0] = n;
		if (indices[0]!=-1)
			fireTreeNodeInserted(this,DOMUtils.getPath(parent),indices,children2);
		Hashtable output = new Hashtable();
		output.put("TAG", n);
		output.put("PARENT",parent);
		// LEFT_SIBLING is read from the list, which lacks the new node and, for tool inserts, the
		// skipped comments. It is omitted at position 0.
		if (pos!=0)
			output.put("LEFT_SIBLING", children.get(pos-1));
		ClarkEvent ev = new ClarkEvent(ClarkEvent.XML_INSERT_NEW_TAG, docIndex,
			0, true, this,output);
		ClarkEditor.EVENT_MANAGER.topicPublish(ev);
	}

	/**
	 * Replace old node with new one: the old node is removed and a removed
	 * event is fired, then the new node is inserted at the old node's position
	 * and an inserted event is fired.
	 *
	 * @param n new node
	 * @param parent parent
	 * @param index index of old node
	 */
	public void replaceNode(Node n, Node parent, int index) {
		Node oldNode = (Node)getChild(parent,index);
		// The next sibling is taken before removal so the new node lands in the old node's slot.
		// The removed and inserted events both use the old index.
		Node next = oldNode.getNextSibling();
		DTD dtd = ClarkEditor.MEMORY.getDocumentDTD(docIndex);
		//remove old child from element and its subtree from tree
		parent.removeChild(oldNode);
		Errors errors = ClarkEditor.MEMORY.getDocumentErrors(docIndex);
		// fixIDs gets false on the subtree leaving and true on the one entering, the same order
		// renameNode uses around its name change.
		errors.fixIDs(oldNode, false, true, dtd);
		errors.removeFromErrors(oldNode,true);
		int[] indices = new int[1];
		indices[0] = index;
		Node[] children2 = new Node[1];
		children2[0] = oldNode; //old child
		if (indices[0]!=-1)
			fireTreeNodeRemoved(this,DOMUtils.getPath(parent),indices,children2);
		if (next==null)
			parent.appendChild(n);
		else
			parent.insertBefore(n,next);
		errors.fixIDs(n,true,true,dtd);
		children2[0] = n; //new child
		if (indices[0]!=-1)
			fireTreeNodeInserted(this,DOMUtils.getPath(parent),indices,children2);
		// fire event -> document structure has been changed
		//fire 2026 event -> replace child (old by new)
		Hashtable output = new Hashtable();
		output.put("NEW_NODE", n);
		output.put("OLD_NODE", oldNode);
		output.put("PARENT", parent);
		ClarkEvent ev = new ClarkEvent(ClarkEvent.REPLACE_NODE_IN_TEXT, docIndex,
			0, true, this,output);
		ClarkEditor.EVENT_MANAGER.topicPublish(ev);
	}

	/**
	 * Method differ from replaceNode in, that it won't call any errors or
	 * another events, it's called replace.. but it's really used rather
	 * as visitor (only fire events)
	 *
	 * @param n new node
	 * @param parent parent
	 * @param index index of old node
	 */
	public void replaceNodeWithoutValidation(Node n, Node parent, int index) {
		// The DOM is not touched. The same node is reported as removed and inserted so views
		// rebuild it.
		int[] indices = new int[1];
		indices[0] = index;
		Node[] children2 = new Node[1];
		children2[0] = n; //old child -> node
		//fire removal
		fireTreeNodeRemoved(this,DOMUtils.getPath(parent),indices,children2);
		//fire insert
		fireTreeNodeInserted(this,DOMUtils.getPath(parent),indices,children2);
		// fire event -> document structure has been changed
		//fire 2026 event -> replace child (old by new)
		Hashtable output = new Hashtable();
		output.put("NEW_NODE", n);
		output.put("OLD_NODE", n);
		output.put("PARENT", parent);
		ClarkEvent ev = new ClarkEvent(ClarkEvent.REPLACE_NODE_IN_TEXT, docIndex,
			0, true, this,output);
		ClarkEditor.EVENT_MANAGER.topicPublish(ev);
	}

	/**
	 * Remove node n from structure. Node n is replaced with its childs.
	 *
	 * @param n node to remove
	 * @param correctTextSiblings if true, merge adjacent text nodes of the parent afterwards
	 */
	public void removeNode(Node n, boolean correctTextSiblings) {
		// The document element is never unwrapped, since its children would become extra top-level
		// nodes of the document.
		if (n.getParentNode()==doc)
			return;
		Node parent = n.getParentNode();
		int childCount = getChildCount(n);
		int node_index = getIndexOfChild(parent,n);
		Node next = n.getNextSibling();
		parent.removeChild(n);
		DTD dt = ClarkEditor.MEMORY.getDocumentDTD(docIndex);
		Errors errors = ClarkEditor.MEMORY.getDocumentErrors(docIndex);
		errors.fixIDs(n,false,false,dt);
		errors.removeFromErrors(n,false);
		int i = node_index;
		int[] removedIndices = new int[1];
		removedIndices[0] = node_index;
		Node[] removed = new Node[1];
		removed[0] = n; //old child -> node
		fireTreeNodeRemoved(this,DOMUtils.getPath(parent),removedIndices,removed);
		// n's children take n's slot one by one, so with n at index 2 and three children they land
		// at indices 2, 3 and 4. childCount is read before n is emptied.
		int[] indices = new int[childCount];
		Node[] children = new Node[childCount];
		//place n's children into n's parent
		for (ListIterator e=DOMUtils.pickChildren(n).listIterator();e.hasNext();) {
			Node el = (Node)e.next();
			if (next!=null) {
				parent.insertBefore(el,next);
			} else {
				parent.appendChild(el);
			}
			indices[i - node_index] = i;
			children[i - node_index] = el;
			i++;
		}
		fireTreeNodeInserted(this,DOMUtils.getPath(parent),indices,children);
		// Unwrapping can leave text next to text.
		if (correctTextSiblings)
			correctTextSiblings(parent);
	}

	/**
	 * Delete node, eg. put event to event stack
	 * @param n node to delete
	 */
	public void deleteNode(Node n) {
 		// This only publishes event 2001; the node is removed by whoever handles it, not here.
 		Hashtable output = new Hashtable();
		output.put("ELEMENT", n);
		ClarkEvent ev = new ClarkEvent(ClarkEvent.XML_ELEMENT_DELETE, docIndex,
			0, true, this,output);
		ClarkEditor.EVENT_MANAGER.topicPublish(ev);
	}

	/**
	 * Replace this node with set of nodes from document fragment.
	 *
	 * @param n node to replace.
	 * @param df document fragment contains nodes to replace for n.
	 */
	public void replaceNodeWithFragment(Node n, DocumentFragment df) {
		Node parent = n.getParentNode();
		if (parent.getNodeType()!=Node.ELEMENT_NODE)
			return;
		// The index is taken before the delete is published. Each fragment child then goes into
		// the next slot, so the fragment keeps its order.
		int index = getIndexOfChild(parent,n);
		deleteNode(n);
		for (ListIterator i=DOMUtils.pickChildren(df).listIterator();i.hasNext();index++) {
			insertNode((Node)i.next(),parent,index);
		}
	}

	/**
	 * Move node within its parent by given offset.
	 *
	 * @param n node to change
	 * @param offset offset (-1, 1) to move desired node.
	 */
	public void moveChild(Node n, int offset) {
		Node parent = n.getParentNode();
		// A positive offset moves toward the start and a negative one toward the end. Example with
		// children [A, B, C]: B with 1 goes before A. A with -1 gets index 2 and goes before C,
		// giving [B, A, C]. C with -1 runs past the end and is appended, so it stays last. No tree
		// model event is fired here.
		int index = getIndexOfChild(parent,n)-offset;
		if (index<0) index=0;
		int cc = getChildCount(parent);
		if (index>=cc) index=cc-1;
		Node insertBefore = null;
		if (offset<0) index++;
		if (index<cc) {
			insertBefore = (Node)getChild(parent,index);
		}
		parent.removeChild(n);
		if (insertBefore==null)
			parent.appendChild(n);
		else
			parent.insertBefore(n,insertBefore);
	}

	/**
	 * Sort list of strings, ignoring case.
	 *
	 * @param l list
	 */
	public static void sortStringList(List l) {
		if (l==null) return;
		int i=0;
		// An in-place gnome sort: case-insensitive, stable and quadratic. Lists with fewer than
		// two items are left unchanged. Items that are not Strings fail the cast.
		while (i<l.size()-1) {
		  if (((String)l.get(i)).compareToIgnoreCase((String)l.get(i+1))>0) {
			// list.set returns the replaced value, so this one line swaps items i and i+1.
			l.set(i,l.set(i+1,l.get(i)));
			if (i>0)
			  i--;
			else
			  i++;
		  } else i++;
		}
	}

	/**
	 * @param parents collection of nodes to check
	 */
	public void correctTextSiblings(HashSet parents) {
		if (parents.size()==0) return;
		for (Node el : (HashSet<Node>)parents) {
			// Parents that were themselves removed are skipped.
			if (DOMUtils.isAlive(el))
				correctTextSiblings(el);
		}
	}

	/**
	 * Find all text node siblings, and merge them together. On that node, that
	 * is alive it makes: changing text fire change data event; remove right side text node
	 * with event; delete node with its remove event.
	 *
	 * @param parent parent element
	 */
	public void correctTextSiblings(Node parent) {
 		UndoManager undo = ClarkEditor.MEMORY.getDocumentUndo(docIndex);
		// The loop stays on n after a merge, so n is checked again against its new next sibling.
		// This ends only if the delete published for n2 has detached it by the time deleteNode
		// returns. Three adjacent texts thus collapse into one.
		for (Node n=parent.getFirstChild();n!=null;) {
			if (n.getNodeType()==Node.TEXT_NODE) {
				Node n2 = n.getNextSibling();
				if (n2==null) return;
				if (n2.getNodeType()==Node.TEXT_NODE) {
					//merge texts
					String text = new StringBuffer(n.toString()).
						append(n2.toString()).toString();
					if (undo!=null)
						undo.putEvent(UndoEntry.DELETE_SINGLE,n2);
					deleteNode(n2);
					if (undo!=null) {
						undo.putEvent(UndoEntry.MERGE_TEXT,n);
					}
					Hashtable output = new Hashtable();
					output.put("NODE",n);
					output.put("TEXT",text);
					ClarkEvent ev = new ClarkEvent(ClarkEvent.XML_TEXT_CHANGE, docIndex,
						0, true, this,output);
					ClarkEditor.EVENT_MANAGER.topicPublish(ev);
				} else
					n = n.getNextSibling();
			} else
				n = n.getNextSibling();
		}
	}

	/**
	 * Method does the same thing like correctTextSiblings; it is used for correcting
	 * text siblings for all nodes in subtree.
	 *
	 * @param n node to process
	 */
	public void correctTextSiblingsDeep(Node n) {
		if (n.getNodeType()!=Node.ELEMENT_NODE) return;
		correctTextSiblings(n);
		// Children are picked after merging at this level, so nodes removed by the merge are not
		// visited.
		for (ListIterator i=DOMUtils.pickChildren(n).listIterator();i.hasNext();) {
			n = (Node)i.next();
			if (n.getNodeType()==Node.ELEMENT_NODE) {
				correctTextSiblingsDeep(n);
			}
		}
	}

	/**
	 * Split given text node at offset; the text from offset to the end is moved
	 * into a new text node.
	 *
	 * @param n text node
	 * @param offset cut text position
	 * @param deletePart if true, the text after the cut position is removed; else
	 * the new text node is inserted into the tree.
	 * @return the new text node, or the input text if offset is out of range.
	 */
	public Node splitTextNode(Text n, int offset, boolean deletePart) {
		if (offset>=n.getData().length() || offset<=0)
			return n;
		// offset must lie strictly inside the text; otherwise n itself is returned unsplit.
		// Splitting "abcdef" at 2 leaves n as "ab" and returns "cdef".
		Text n2 = n.splitText(offset);
		if (deletePart) {
			// The sibling after n is n2, so deletePart drops the tail and the returned n2 is
			// detached.
			Node el = n.getNextSibling();
			if (el!=null)
				el.getParentNode().removeChild(el);
		}
		// Event 2002 reports the shortened text of n in both modes.
		Hashtable output = new Hashtable();
		output.put("NODE",n);
		output.put("TEXT",n.toString());
		ClarkEvent ev = new ClarkEvent(ClarkEvent.XML_TEXT_CHANGE, docIndex,
			0, true, this,output);
		ClarkEditor.EVENT_MANAGER.topicPublish(ev);
		if (!deletePart) {
			//n and n2 changed, repaint n and paint n2
			Node parent = n2.getParentNode();
			int[] indices = new int[1];
			indices[0] = getIndexOfChild(parent,n2);
			Node[] children2 = new Node[1];
			children2[0] = n2;
			if (indices[0]!=-1)
				fireTreeNodeInserted(this,DOMUtils.getPath(parent),indices,children2);
			Hashtable output2 = new Hashtable();
			output2.put("TAG", n2);
			output2.put("PARENT",parent);
			output2.put("LEFT_SIBLING", n);
			ClarkEvent ev2 = new ClarkEvent(ClarkEvent.XML_INSERT_NEW_TAG, docIndex,
			  0, true, this,output2);
			ClarkEditor.EVENT_MANAGER.topicPublish(ev2);
		}
		return n2;
	}

	/**
	 * Cut selected nodes from document.
	 *
	 * @param paths paths to select
	 * @param undo undo manager
	 */
	public boolean cut(TreePath[] paths, UndoManager undo) {
		// Copied first so the clipboard holds the nodes before they are removed.
		copy(paths);
		HashSet parents = new HashSet();
		// retainParents then set_order gives the selected nodes in document order. The node
		// preceding the first one is kept so the selection can move to whatever follows once they
		// are gone.
		LinkedList children = SetsLib.set_order(XMLTree.retainParents(paths));
		Node next = DOMUtils.findPrecedingNode((Node)children.getFirst());
		for (ListIterator i=children.listIterator();i.hasNext();) {
			Node el = (Node)i.next();
			if (undo!=null) undo.putEvent(UndoEntry.DELETE,el);
			//remove node
			parents.add(el.getParentNode());
			Hashtable output = new Hashtable();
			output.put("ELEMENT", el);
			// With several paths, each delete asks listeners to hold redrawing.
			if (paths.length>1)
				output.put("HOLD_DRAW", new Boolean(true));
			ClarkEvent ev = new ClarkEvent(ClarkEvent.XML_ELEMENT_DELETE, docIndex,
			  0, true, this,output);
		  ClarkEditor.EVENT_MANAGER.topicPublish(ev);
		}
		// Removals may leave text nodes adjacent; they are merged before prevalidation.
		correctTextSiblings(parents);
		Validator.prevalidateNodes(parents,docIndex,false);
		selectNode(DOMUtils.findFollowingNode(next),false);
		return (undo!=null);
	}

	/**
	 * Create an copy of selected elements in tree view.
	 *
	 * @param paths
	 */
	public void copy(TreePath[] paths) {
		// Deep clones, so later edits do not reach the clipboard. Several paths go into one
		// fragment.
		if (paths.length==1)
			copyElement = ((Node)paths[0].getLastPathComponent()).cloneNode(true);
		else {
			copyElement = doc.createDocumentFragment();
			for (int i=0;i<paths.length;i++) {
				copyElement.appendChild(((Node)paths[i].getLastPathComponent()).cloneNode(true));
			}
		}
	}

	/**
	 * Can paste into current document.
	 *
	 * @return true, if clipboard isn't empty.
	 */
	public boolean canPaste() {
		return (copyElement!=null);
	}

	/**
	 * Paste previous copied elements into new location.
	 *
	 * @param paths paths
	 * @param asChild past as a child of selected node
	 * @param undo undo manager
	 */
	public Node paste(
		TreePath[] paths,
		boolean asChild,
		UndoManager undo)
	{
		Long docIndex_temp = ClarkEditor.MEMORY.getCurrent();
		int index;
		Node newElement = null;
		Node parent;
		Node current;
		HashSet parents = new HashSet();
		for (int i=0;i<paths.length;i++) {
			current = null;
			if (asChild) {
				parent = (Node)paths[i].getLastPathComponent();
			} else {
				current = (Node)paths[i].getLastPathComponent();
				parent = current.getParentNode();
			}
			parents.add(parent);
			// As a child the copy goes first (index 0); otherwise it goes right after the selected
			// node.
			if (current==null)
				index = 0;
			else {
				index = getIndexOfChild(parent,current)+1;
			}
			// Cloned per target, so the same clipboard content can be pasted many times and at
			// several paths.
			newElement = copyElement.cloneNode(true);
			// iterate and insert each child of item to target
			if (copyElement.getNodeType()==Node.DOCUMENT_FRAGMENT_NODE) {
				for (ListIterator li=DOMUtils.pickChildren(newElement).listIterator();li.hasNext();) {
					Node el = (Node)li.next();
					insertNode(el,parent,index);
					if (undo!=null) undo.putEvent(UndoEntry.INSERT,el);
					index++;
				}
			} else
			{
				insertNode(newElement,parent,index);
				if (undo!=null) undo.putEvent(UndoEntry.INSERT,newElement);
			}
		}
		correctTextSiblings(parents);
		Validator.prevalidateNodes(parents,docIndex_temp,true);
		if (parents.size()>0)
			ClarkEditor.MEMORY.setCurrentModified(true);
		return newElement;
	}

	/**
	 * Trim white spaces in text or remove empty text node...
	 */
	protected void trimTextNode(Node node, UndoManager undo) {
		// Elements only recurse. Every other node reaching the cast must be character data.
		boolean childs = (node.getNodeType()==Node.ELEMENT_NODE);
		if (childs) {
			for (ListIterator i=DOMUtils.pickChildren(node).listIterator();i.hasNext();) {
				trimTextNode((Node)i.next(), undo);
			}
			return;
		}
		CharacterData text = (CharacterData)node;
		String temp = text.getData();
		String temp2 = temp.trim();
		if (temp2.equals(temp)) return; // nothing to do
		ClarkEditor.MEMORY.setCurrentModified(true);
		// A text that trims to nothing is deleted rather than left empty.
		if (temp2.length()>0) {
			//fix text
			if (undo!=null)
				undo.putTrimEvent(text);
			text.setData(temp2);
			Hashtable output = new Hashtable();
			output.put("TEXT", text);
			ClarkEvent ev = new ClarkEvent(ClarkEvent.TEXT_NODE_TRIMMED, docIndex,
			  0, true, this,output);
		  ClarkEditor.EVENT_MANAGER.topicPublish(ev);
		} else {
			if (undo!=null)
				undo.putEvent(UndoEntry.DELETE,text);
			deleteNode(text);
		}
	}

	/**
	 * ClarkEditor event management
	 *
	 * @param originalEvent published event
	 * @param replyEvent reply event
	 */
	public void topicHandleResponse(ClarkEvent originalEvent, ClarkEvent replyEvent){}

	/**
	 * Repaint node (eg. receive new image, update string, create tool box etc.)
	 *
	 * @param node
	 */
	public void repaintNode(Node node) {
		Hashtable output = new Hashtable();
		output.put("NODE", node);
		ClarkEvent ev = new ClarkEvent(ClarkEvent.REPAINT_NODE_IN_TEXT, docIndex,
		  0, true, this,output);
	  ClarkEditor.EVENT_MANAGER.topicPublish(ev);
	}

	/**
	 * Expand and select node n.
	 *
	 * @param n node
	 */
	public void selectNode(Node n, boolean deep) {
		// deep is passed on as expand.
		selectNode(n,deep,true);
  }


	/**
	 * Expand and select node n.
	 *
	 * @param n node
	 * @param expand if automatical expand branches
	 * @param keepSelection if false, the event asks to keep the current selection
	 */
	public void selectNode(Node n, boolean expand, boolean keepSelection) {
		if (expand) parent.expandSubTree(n,1,1);
		Hashtable output = new Hashtable();
		output.put("NODE",n);
		// KEEP_SELECTION is added only when keepSelection is false.
		if (!keepSelection)
			output.put("KEEP_SELECTION",new Boolean(true));
		ClarkEvent ev = new ClarkEvent(ClarkEvent.MESSAGE_SELECTED, docIndex,
		  0, true, this,output);
	  ClarkEditor.EVENT_MANAGER.topicPublish(ev);
	}

	/**
	 * Set select
	 */
	public void selectAdvanced(Node startNode, Node endNode, int startOffset, int endOffset) {
		selectNode(startNode, false);
		Hashtable output = new Hashtable();
		output.put("FIRST_NODE", startNode);
		output.put("LAST_NODE", endNode);
		output.put("FIRST_POS", new Integer(startOffset));
		output.put("LAST_POS", new Integer(endOffset));
		ClarkEvent ev = new ClarkEvent(ClarkEvent.ADVANCED_SELECTION_IN_AREA, docIndex,
		  0, true, this,output);
	  ClarkEditor.EVENT_MANAGER.topicPublish(ev);
	}

}
