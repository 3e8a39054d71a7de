package clark.newDOM;

import clark.w3c.dom.Attr;
import clark.w3c.dom.DOMException;
import clark.w3c.dom.Element;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.w3c.dom.Text;

import java.io.Serializable;

/**
 * Clark Element Node
 * <p>This is the element, which has name, attributes and children
 *
 */
public class ClarkElement
    extends ClarkNode
    implements Element, Serializable {

  private String tagName;
  private NamedNodeMap attributes;

  ClarkElement(String tagName, ClarkDocument ownerDocument) {
    this.ownerDocument = ownerDocument;
    this.tagName = tagName;
  }

  /**
   * With no attributes, each call returns a new empty map that is not stored, so items set on it
   * do not reach this element.
   */
  public NamedNodeMap getAttributes() {
    if (attributes != null) {
      return attributes;
    }
    return new ClarkNamedNodeMap();
  }

  /**
   * Attributes are copied through setAttribute, so names and values are canonicalised again and
   * the clone gets its own attribute nodes. Children are copied only when deep is true.
   */
  public Node cloneNode(boolean deep) {
    ClarkElement n = new ClarkElement(tagName, ownerDocument);
    if (attributes!=null) {
      for(int i = 0; i < attributes.getLength(); i++) {
        Attr a = (Attr)attributes.item(i);
        n.setAttribute(a.getNodeName(), a.getNodeValue());
      }
    }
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
   * get the DOM node type
   * @return the DOM node type
   */
  public short getNodeType() {
    return Node.ELEMENT_NODE;
  }

  /**
   * get the element name
   * @return the element name
   */
  public String getNodeName() {
    return tagName;
  }

  /**
   * get the element name
   * @return the element name
   */
  public String getTagName() {
    return tagName;
  }

  /**
   * The constructor stores the name as given; only this setter canonicalises it through the owner
   * document.
   */
  public void setTagName(String name) {
    tagName = ownerDocument.getCanonicalTagName(name);
  }

  /**
   * get the named attribute value
   * @param name the attribute name
   * @return the attribute value, empty string if no attribute by that name
   */
  public String getAttribute(String name) {
    if (attributes == null) return "";
    Node a = attributes.getNamedItem(name);
    if (a == null) return "";
    return ((Attr)a).getValue();
  }

  /**
   * set the attribute
   * @param name the attribute name
   * @param value the attribute value
   */
  public void setAttribute(String name, String value) {
    // A null map stands for no attributes. It is created on the first set and dropped again when
    // the last attribute is removed.
    if (attributes == null) {
      attributes = new ClarkNamedNodeMap();
    }
    name = ownerDocument.getCanonicalAttrName(name);
    value = ownerDocument.getCanonicalAttrValue(value);
    // The attribute gets this element as parent before it enters the map, because the map reads
    // the parent's name for the ID check. An attribute with the same name is replaced.
    ClarkAttr attr = new ClarkAttr(name, value, this);
    attributes.setNamedItem(attr);
  }

  /**
   * remove an attribute
   * @param name the attribute name
   */
  public void removeAttribute(String name) {
    if (attributes == null) return;
    attributes.removeNamedItem(name);
    if (attributes.getLength() == 0) {
      attributes = null;
    }
  }

  /**
   * get an attribute by node
   * @param name the attribute name
   * @return the attribute node, null if not found
   */
  public Attr getAttributeNode(String name) {
    if (attributes == null) return null;
    return (Attr)attributes.getNamedItem(name);
  }

  /**
   * set an attribute
   * @param a the attribute
   * @return the old attribute, null if none
   */
  public Attr setAttributeNode(Attr a) {
    if (attributes == null) {
      attributes = new ClarkNamedNodeMap();
    }
    // An attribute still held by another element is first taken out of that element's map.
    if(a.getParentNode() != null &&
       a.getParentNode().getNodeType() == ELEMENT_NODE)
    {
      ((ClarkElement)((ClarkAttr)a).parentNode).removeAttributeNode(a);
    }
    if (attributes == null) {
      attributes = new ClarkNamedNodeMap();
    }
    ((ClarkAttr)a).parentNode = this;
    // parentNode is set before the map insert for the same ID check. The result is the attribute
    // that was replaced, or null.
    return (Attr)attributes.setNamedItem(a);
  }

  /**
   * remove an attribute
   * @param a the attribute
   * @return the old attribute, null if none
   */
  public Attr removeAttributeNode(Attr a) {
    if (attributes == null) {
      throw new ClarkDOMException(DOMException.NOT_FOUND_ERR, "Attribute not found in this node");
    }
    // Removal goes by the node's name. A missing map and a missing name both raise NOT_FOUND_ERR.
    Attr aOld = (Attr)attributes.removeNamedItem(a.getNodeName());
    if (aOld == null) {
      throw new ClarkDOMException(DOMException.NOT_FOUND_ERR, "Attribute not found in this node");
    }
    if (attributes.getLength() == 0) { attributes = null; }
    return aOld;
  }

  /**
   * get elements by tag name
   * @param name the tag name, compared ignoring case
   * @return the list of the elements
   */
  public NodeList getElementsByTagName(String name) {
    // The search starts at this element, so it lists itself when its name matches. Results follow
    // document order.
    ClarkNodeList l = new ClarkNodeList();
    scanSubTree(this, name, l);
    return l;
  }

  private void scanSubTree(Node root, String name, ClarkNodeList l) {
    // Non-element nodes end the recursion, so only element children are searched further.
    if (root.getNodeType() != ELEMENT_NODE) return;
    if (root.getNodeName().compareToIgnoreCase(name) == 0) {
      l.add(root);
    }
    NodeList le = root.getChildNodes();
    for(int i = 0; i < le.getLength(); i++) {
      scanSubTree(le.item(i), name, l);
    }
  }

  /**
   * normalize neighboring text nodes
   */
  public void normalize() {
    Node n = getFirstChild();
    while(n != null) {
      // After a merge n stays put, so a run such as "a", "b", "c" folds into one node "abc" before
      // moving on. Element children are normalised recursively.
      if (n.getNodeType() == TEXT_NODE &&
          n.getNextSibling() != null &&
          n.getNextSibling().getNodeType() == TEXT_NODE)
      {
        Text t = (Text)n;
        Text t2 = (Text)n.getNextSibling();
        t.appendData(t2.getData());
        removeChild(t2);
      } else {
        if (n.getNodeType() == ELEMENT_NODE) {
          ((Element)n).normalize();
          n = n.getNextSibling();
        } else n = n.getNextSibling();
      }
    }
  }

  public void removeAllChildNodes() {
    // Each child's links are cleared so detached children no longer point into this node.
    if (children == null || children.length == 0) { return; }
    for (int i =0; i < children.length; i++) {
      ((ClarkAbstractNode)children[i]).parentNode = null;
      ((ClarkAbstractNode)children[i]).nextSibling = null;
      ((ClarkAbstractNode)children[i]).previousSibling = null;
    }
    children = null;
  }

  public void addAllChildren(NodeList newKids) {
    if (newKids.getLength() == 0) { return; }
    int prevCount = getChildCount();
    // Example: two existing children and three new ones give an array of five, with the new nodes
    // at 2 to 4.
    Node[] newChildren = new Node[prevCount + newKids.getLength()];
    if (prevCount > 0) {
      System.arraycopy(children, 0, newChildren, 0, prevCount);
    }

    // Every new node is checked before any tree change, so a wrong document or a fragment throws
    // while this node is left as it was.
    for (int i = 0; i < newKids.getLength(); i++) {
      newChildren[prevCount + i] = newKids.item(i);
      ClarkAbstractNode child = (ClarkAbstractNode) newKids.item(i);
      if (child == null || child.ownerDocument != ownerDocument) {
        throw new ClarkDOMException(DOMException.WRONG_DOCUMENT_ERR, "wrong document");
      }
      if (child.getNodeType() == DOCUMENT_FRAGMENT_NODE) {
        throw new ClarkDOMException(DOMException.WRONG_DOCUMENT_ERR, "feature not supported - use appendChild() instead");
      }
    }
    for (int i = prevCount; i < newChildren.length; i++) {
      ClarkAbstractNode child = (ClarkAbstractNode) newChildren[i];
      // A node is detached from its old parent before it is linked here.
      if (child.parentNode != null) {
        child.parentNode.removeChild(child);
      }
      child.parentNode = this;
      child.nextSibling = i == newChildren.length - 1 ? null : (ClarkAbstractNode) newChildren[i + 1];
      child.previousSibling = i == 0 ? null : (ClarkAbstractNode) newChildren[i - 1];
    }
    if (prevCount > 0) {
      ((ClarkAbstractNode) newChildren[prevCount - 1]).nextSibling = (ClarkAbstractNode) newChildren[prevCount];
    }
    children = newChildren;
  }

}
