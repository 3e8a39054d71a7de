package clark.newDOM;

import clark.editor.ClarkEditor;
import clark.w3c.dom.Attr;
import clark.w3c.dom.DOMException;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;

import java.io.Serializable;

/**
 * Items are kept in an array sorted by node name with String.compareTo, so lookups use a binary
 * search. Every insert or removal swaps in a new array.
 */
public class ClarkNamedNodeMap
    implements NamedNodeMap, Serializable {

  Node attrs[] = new Node[0];

  /**
   * get the named item
   * @param name the node name
   * @return the node, may be null if not found
   */
  public Node getNamedItem(String name) {
    int index = findInsPos(name);
    if (index<attrs.length && attrs[index].getNodeName().equals(name)) {
      return attrs[index];
    } else return null;
  }

  /**
   * set the named item, possibly replacing it with a new node
   * @param n the new item
   * @return the old item, may be null if it didn't exist
   */
  public Node setNamedItem(Node n) throws DOMException {
    String aname;
    // register the attribute as an ID if the document's DTD declares it so
    if (n.getOwnerDocument().getDoctype() != null) {
      // When a doctype is present, the node must already have a parent, whose name the DTD check
      // uses. An ID is registered even when the item replaces an existing one.
      String docTypeName = n.getOwnerDocument().getDoctype().getName();
      if (ClarkEditor.MEMORY.getDTD(docTypeName).isIDAttribute(n.getParentNode().getNodeName(),n.getNodeName())) {
        Node old = getNamedItem(n.getNodeName());
        if (old != null) ((ClarkDocument) n.getParentNode().getOwnerDocument()).unregisterID((Attr) old);
        ((ClarkDocument) n.getParentNode().getOwnerDocument()).registerID(n.getNodeValue(), (Attr) n);
      }
    }

    aname = n.getNodeName();
    int index = findInsPos(aname);
    // A name already present is replaced in place and the old node is returned. Otherwise the node
    // goes to its sorted position, e.g. adding "b" to "a", "c" gives "a", "b", "c".
    if (index<attrs.length && attrs[index].getNodeName().equals(aname)) {
      Node aret = attrs[index];
      attrs[index] = n;
      return aret;
    }

    Node[] arg = new Node[attrs.length + 1];
    if (index>0) System.arraycopy(attrs, 0, arg, 0, index);
    arg[index] = n;
    if (index < attrs.length) {
      System.arraycopy(attrs, index, arg, index + 1, attrs.length-index);
    }
    attrs = arg;
    return null;
  }

  /**
   * remove the named item
   * @param name the node name
   * @return the item removed, may be null if not found
   */
  public Node removeNamedItem(String name) throws DOMException {
    int index = findInsPos(name);
    if (index<attrs.length && attrs[index].getNodeName().equals(name)) {
      Attr aret = (Attr)attrs[index];
      Node[] arg = new Node[attrs.length-1];
      if (index>0) System.arraycopy(attrs, 0, arg, 0, index);
      if (index<attrs.length-1) {
        System.arraycopy(attrs, index+1, arg, index, attrs.length-index-1);
      }
      attrs = arg;

      // unregister the attribute if the document's DTD declares it as an ID
      if (aret.getOwnerDocument().getDoctype() != null) {
        // The removed attribute still keeps its parent at this point, which the ID check reads.
        String docTypeName = aret.getOwnerDocument().getDoctype().getName();
        if (ClarkEditor.MEMORY.getDTD(docTypeName).isIDAttribute(aret.getParentNode().getNodeName(),aret.getName()))
          ((ClarkDocument) aret.getParentNode().getOwnerDocument()).unregisterID(aret);
      }

      return aret;

    } else {
      return null;
    }
  }

  /**
   * get the item at particular index, index is arbitrary
   * @param index the node index
   * @return the item, may be null if not found
   */
  public Node item(int index) {
    // Only indexes past the end give null; a negative index throws.
    if (index>= attrs.length) return null;
    return attrs[index];
  }

  /**
   * get the number of items in this map. Note that item
   * indices range from 0 to length-1 inclusive
   */
  public int getLength() { return attrs.length; }

  /**
   * get the map as a string value for debugging
   * @return the map as a string
   */
  public String toString() {
    String r;
    if (attrs == null) return "NULL";
    r = "[";
    for(int i = 0; i < getLength(); i++) {
      r += item(i).toString();
    }
    r += ']';
    return r;
  }

  /**
   * Returns the index of the matching name, or the index where the name would be inserted to keep
   * the order, so callers compare the name found there. For "a", "c", "e" and "d" the result is 2;
   * an empty map gives 0.
   */
  private int findInsPos(String name) {
    int i1, i2;
    i1 = 0; i2 = attrs.length - 1;
    int ret = 0;

    while(i1 < i2) {
      int ch = (i1+i2) / 2;
      int aret = attrs[ch].getNodeName().compareTo(name);
      if (aret==0) {
        return ch;
      } else if (aret < 0) { i1 = ch+1;
      } else i2 = ch-1;
    }
    if (i1 < attrs.length && attrs[i1].getNodeName().compareTo(name)<0) { i1++; }
    return i1;
  }

  /**
   * Matches by identity, not by name.
   */
  public int indexOf(Node n) {
    if (attrs == null) { return -1; }
    for (int i = 0; i < attrs.length; i++) {
      if (attrs[i] == n) { return i; }
    }
    return -1;
  }

}
