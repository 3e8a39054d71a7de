/*
 * Holds a group of children outside the tree. It accepts any child except attributes, clones
 * deeply child by child, and can merge runs of adjacent text nodes.
 */
package clark.newDOM;

import clark.w3c.dom.DOMException;
import clark.w3c.dom.DocumentFragment;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.Text;

import java.io.Serializable;

public class ClarkDocumentFragment extends ClarkNode implements
		DocumentFragment, Serializable  {

	public short getNodeType() {
		return DOCUMENT_FRAGMENT_NODE;
	}

	public String getNodeName() {
		return "#document-fragment";
	}

	public Node cloneNode(boolean deep) {
		ClarkDocumentFragment v = new ClarkDocumentFragment();

		v.ownerDocument = ownerDocument;

		// A shallow clone has the same owner but no children.
		if (!deep)
			return v;

		for (Node p = getFirstChild(); p != null; p = p.getNextSibling())
			v.appendChild(p.cloneNode(true));

		return v;
	}

	public Node appendChild(Node newChild) throws DOMException {
		// Only attributes are rejected here; any further checks are left to the superclass.
		if (newChild instanceof ClarkAttr)
			throw new ClarkDOMException(
					ClarkDOMException.HIERARCHY_REQUEST_ERR, " cannot append attribute in DocumentFragment ");
		return super.appendChild(newChild);
	}

	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		if (newChild instanceof ClarkAttr)
			throw new ClarkDOMException(
					ClarkDOMException.HIERARCHY_REQUEST_ERR, " cannot insert attribute is DocumentFragment ");
		return super.insertBefore(newChild,	refChild);
	}
  
  // Merges adjacent text nodes and normalizes child elements
  public void normalizeTextNodes(){
    // After a merge the cursor stays put, so longer runs collapse in one pass: texts "a", "b", "c"
    // become "ab", then "abc". Element children are normalized by their own method, and other
    // nodes are skipped.
    Node child = getFirstChild();
    while (child != null){
      if ((child.getNodeType() == Node.TEXT_NODE) && (child.getNextSibling()!=null) && (child.getNextSibling().getNodeType()==Node.TEXT_NODE)){
        Text  first  = (Text) child;
        Text  second = (Text) child.getNextSibling();
        first.appendData(second.getData());
        removeChild(second);
      }
      else if (child.getNodeType()==Node.ELEMENT_NODE){
        ((Element) child).normalize();
        child = child.getNextSibling();
      }
      else child = child.getNextSibling();
    }
  }
}
