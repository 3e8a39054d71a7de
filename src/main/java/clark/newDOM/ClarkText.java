package clark.newDOM;

import clark.w3c.dom.DOMException;
import clark.w3c.dom.Node;
import clark.w3c.dom.Text;

import java.io.Serializable;

/**
 * <p>The text node. Used for normal element text.
 *
 */
public class ClarkText
    extends ClarkCharacterData
    implements Text, Serializable {

  ClarkText(String data) { super(data); }

  public String getNodeName() { return "#text"; }

  public short getNodeType() { return Node.TEXT_NODE; }

  public Node cloneNode(boolean deep)
  { ClarkText n = new ClarkText(data); n.ownerDocument = ownerDocument;
  return n; }

  /**
   * Keeps the text before offset and returns a new node holding the rest, linked right after this
   * one; e.g. "hello" split at 2 gives "he" and "llo". An offset outside the text throws before
   * anything changes. The parent must be a ClarkNode.
   */
  public Text splitText(int offset) throws DOMException 
  { ClarkText n1a = new ClarkText(data.substring(offset));
  n1a.ownerDocument = ownerDocument;
  data = data.substring(0, offset);
  n1a.parentNode = parentNode;
  // The old next sibling's back link is updated before this.nextSibling is overwritten.
  if (this.nextSibling != null) {
    this.nextSibling.previousSibling = n1a;
  }
  n1a.previousSibling = this;
  n1a.nextSibling = this.nextSibling;
  this.nextSibling = n1a;
  // insert the new node into the parent's child array right after this node
  int i = parentNode.indexOfChild(
               parentNode.children, this)+1;
  parentNode.children = 
      parentNode.insertInArray(
      parentNode.children, i, n1a);
  return n1a; 
  }

  /**
   * get the text
   * @return the text
   */
  public String toString()
  { return data; }

}
