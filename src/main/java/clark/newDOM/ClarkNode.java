package clark.newDOM;

import clark.w3c.dom.DOMException;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

/**
 * Clark Base Node
 * <p>This is the base implemenation of the Node interface.
 *
 */
public class ClarkNode
    extends ClarkAbstractNode {

  /**
   * Null means no children. getFirstChild and getLastChild rely on a non-null array having at
   * least one entry, which removeFromArray keeps by returning null for the last removal.
   */
  protected Node[] children = null;

  /**
   * get the children nodes, returns children in a NodeList
   * @return the children
   */
  public NodeList getChildNodes() {
    // The list wraps the current array. Inserts and removals swap in a new array and are not seen
    // through it, while replaceChild writes into the array in place and is seen.
    if (children == null) { return new ClarkNodeList(); }
    return new ClarkNodeList(children);
  }

  public int getChildCount() {
    if (children == null) { return 0; }
    return children.length;
  }

  public Node getChildAt(int col) {
    // A negative index throws.
    if (col >= getChildCount()) { return null; }
    return children[col];
  }

  /**
   * get the first child
   * @return the first child
   */
  public Node getFirstChild() {
    if (children == null) return null;
    return children[0];
  }

  /**
   * get the last child
   * @return the last child
   */
  public Node getLastChild() {
    if (children == null) return null;
    return children[children.length - 1];
  }

  /**
   * insert a child before some reference
   * @param newChild the new child
   * @param refChild the child to insert before, if null at end
   * @return the new child
   */
  public Node insertBefore(Node newChild, Node refChild) throws DOMException {
    if (newChild.getOwnerDocument() != ownerDocument) {
      throw new ClarkDOMException(DOMException.WRONG_DOCUMENT_ERR,
                                  "insertBefore new child from wrong document");
    }
    if (refChild != null && refChild.getParentNode() != this) {
      throw new ClarkDOMException(DOMException.NOT_FOUND_ERR,
                                  "insertBefore has no such child");
    }
    // Each fragment child is moved in order before refChild. next is read first because the move
    // detaches l from the fragment. The first moved node is returned, not the fragment.
    if (newChild.getNodeType() == DOCUMENT_FRAGMENT_NODE) {
      Node last = newChild.getFirstChild();
      Node next;
      for(Node l = last; l!=null; l = next) {
        next = l.getNextSibling();
        insertBefore(l, refChild);
      }
      return last;
    }
    // Detaching comes before the index lookup, so a node already among these children does not
    // shift the position found for refChild.
    if (newChild.getParentNode() != null) {
      newChild.getParentNode().removeChild(newChild);
    }
    ClarkAbstractNode newCAN = (ClarkAbstractNode) newChild;
    newCAN.parentNode = this;
    if (refChild == null) {
      if (getFirstChild() == null) {
        newCAN.previousSibling = null;
        newCAN.nextSibling = null;
        children = new Node[1];
        children[0] = newChild;
      } else {
        ((ClarkAbstractNode) getLastChild()).nextSibling = newCAN;
        newCAN.previousSibling = (ClarkAbstractNode) getLastChild();
        newCAN.nextSibling = null;
        children = insertInArray(children,
                                 getChildCount(), newCAN);
      }
      return newCAN;
    }
    int i = indexOfChild(children, refChild);
    newCAN.previousSibling =
        (ClarkAbstractNode) refChild.getPreviousSibling();
    newCAN.nextSibling = (ClarkAbstractNode) refChild;
    if (i > 0) {
      ((ClarkAbstractNode) children[i - 1]).nextSibling = newCAN;
    }
    ((ClarkAbstractNode) refChild).previousSibling = newCAN;
    children = insertInArray(children, i, newCAN);

    return newCAN;
  }

  /**
   * replace the child at ref with the new one
   * @param newChild the new child node
   * @param refChild the reference child node to replace
   * @return the old child node
   */
  public Node replaceChild(Node newChild, Node refChild) throws DOMException {
    // A fragment's children go in before refChild, which is then removed and returned.
    if (newChild.getNodeType() == DOCUMENT_FRAGMENT_NODE) {
      insertBefore(newChild, refChild);
      return removeChild(refChild);
    }
    ClarkAbstractNode newCAN = (ClarkAbstractNode) newChild;
    ClarkAbstractNode refCAN = (ClarkAbstractNode) refChild;
    if (refCAN == null || refCAN.parentNode != this) {
      throw new ClarkDOMException(DOMException.NOT_FOUND_ERR, "ref is not child");
    }
    if (newCAN == null || newCAN.ownerDocument != ownerDocument) {
      throw new ClarkDOMException(DOMException.WRONG_DOCUMENT_ERR, "wrong document");
    }
    // newChild leaves its old parent before refChild's links are copied, so if both share this
    // parent the copied links already skip newChild.
    if (newCAN.parentNode !=null) {
      newCAN.parentNode.removeChild(newCAN);
    }
    newCAN.previousSibling = refCAN.previousSibling;
    newCAN.nextSibling = refCAN.nextSibling;
    newCAN.parentNode = this;
    if (newCAN.previousSibling!=null) {
      newCAN.previousSibling.nextSibling = newCAN;
    }
    int i = indexOfChild(children, refChild);
    children[i] = newCAN;
    if (newCAN.nextSibling !=null) {
      newCAN.nextSibling.previousSibling = newCAN;
    }
    refCAN.previousSibling = null;
    refCAN.nextSibling = null;
    refCAN.parentNode = null;
    return refCAN;
  }

  /**
   * Remove a child from this node
   * @param refChild the child to remove
   * @return the removed child
   * @exception DOMException if no such child found
   */
  public Node removeChild(Node refChild) throws DOMException {
    ClarkAbstractNode refCAN = (ClarkAbstractNode) refChild;
    if (refCAN != null && refCAN.parentNode != this) {
      throw new ClarkDOMException(DOMException.NOT_FOUND_ERR,
                                  "removeChild has no such child");
    }
    if (refCAN.previousSibling != null) {
      refCAN.previousSibling.nextSibling = refCAN.nextSibling;
    }
    if (refCAN.nextSibling != null) {
      refCAN.nextSibling.previousSibling = refCAN.previousSibling;
    }
    refCAN.parentNode = null;
    refCAN.nextSibling = null;
    refCAN.previousSibling = null;
    // The index is found by identity after the links are cleared. The array becomes null when the
    // last child goes.
    int i = indexOfChild(children, refChild);
    children = removeFromArray(children, i);
    return refCAN;
  }

  /**
   * append a child (at the end) to this node
   * @param newChild the child to append
   * @return the appended child
   */
  public Node appendChild(Node newChild) throws DOMException {
    ClarkAbstractNode newCAN = (ClarkAbstractNode) newChild;
    if (newCAN == null || newCAN.ownerDocument != ownerDocument) {
      throw new ClarkDOMException(DOMException.WRONG_DOCUMENT_ERR, "wrong document");
    }
    // Fragment children are appended one by one. next is read before each append, because the
    // append detaches the node and clears its sibling links. The first moved node is returned.
    if (newChild.getNodeType() == DOCUMENT_FRAGMENT_NODE) {
      newCAN = (ClarkAbstractNode) newChild.getFirstChild();
      ClarkAbstractNode next;
      for(ClarkAbstractNode l = newCAN; l!=null; l = next) {
        next = l.nextSibling;
        appendChild(l);
      }
      return newCAN;
    }
    if (newCAN.parentNode != null) {
      newCAN.parentNode.removeChild(newCAN);
    }
    newCAN.parentNode = this;
    newCAN.nextSibling = null;
    // This is read before the insert, so it is the old last child.
    newCAN.previousSibling = (ClarkAbstractNode) getLastChild();
    if (getLastChild() != null) {
      ((ClarkAbstractNode) getLastChild()).nextSibling = newCAN;
    }
    children = insertInArray(children,getChildCount(), newChild);
    return newCAN;
  }

  /**
   * check if the node has children or not
   * @return true if it does
   */
  public boolean hasChildNodes() {
    return (children != null && children.length > 0);
  }

  /**
   * get the DOM node name, always the empty string
   * @return the DOM node name
   */
  public String getNodeName() { return ""; }

  /**
   * get the DOM node type
   * @return the DOM node type
   */
  public short getNodeType() { return -1; }

  /**
   * get node as string via debugging
   * @return node as a string value
   */
  public String toString() {
    return getNodeName();
  }

  /**
   * clone this node, overriding from Node base class
   * @param deep true for deep clone, false for shallow clone
   * @return the clone
   */
  public Node cloneNode(boolean deep) {
    // Produces a plain ClarkNode; subclasses override this to keep their own type and data.
    ClarkNode n = new ClarkNode();
    n.ownerDocument = ownerDocument;
    if (!deep) {
      return n;
    }
    Node child = getFirstChild();
    while(child != null) {
      n.appendChild(child.cloneNode(true));
      child = child.getNextSibling();
    }
    return n;
  }

  /**
   * Always returns a new array. A null array counts as empty, and where is then ignored. Example:
   * [A, B] with where 1 and X gives [A, X, B].
   */
  protected Node[] insertInArray(Node[] orig, int where, Node obj) {
    Node rc[];
    if (orig == null) {
      rc = new Node[1];
      rc[0] = obj;
      return rc;
    }
    rc = new Node[orig.length + 1];
    if (where > 0) { System.arraycopy(orig, 0, rc, 0, where); }
    rc[where] = obj;
    if (where < orig.length) {
      System.arraycopy(orig, where, rc, where + 1, orig.length - where);
    }
    return rc;
  }

  /**
   * Returns null instead of an empty array so that null keeps meaning no children.
   */
  private Node[] removeFromArray(Node[] orig, int where) {
    if (orig.length == 1) { return null; }
    Node rc[] = new Node[orig.length - 1];
    if (where > 0) { System.arraycopy(orig, 0, rc, 0, where); }
    if (where < orig.length) {
      System.arraycopy(orig, where + 1, rc, where, orig.length - where - 1);
    }
    return rc;
  }

  public int indexOfChild(Node n) {
    return indexOfChild(children, n);
  }

  /**
   * The bound comes from getChildCount, so orig must be this node's own children array. Returns -1
   * when n is not found by identity.
   */
  protected int indexOfChild(Node[] orig, Node n) {
    for (int i = 0; i < getChildCount(); i++) {
      if (orig[i] == n) return i;
    }
    return -1;

  }
}
