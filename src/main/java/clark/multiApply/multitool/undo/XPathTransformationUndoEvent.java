/*
 * Undoes one XPath-driven edit, and the kind set by setKind chooses the recovery. Inserted
 * children or siblings listed through addNode are removed, an attribute named by setName is
 * removed from every target, or each target's inserted parent is unwrapped. The fields a kind uses
 * must be filled before recoverNodes runs.
 */
package clark.multiApply.multitool.undo;

import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.util.Iterator;
import java.util.LinkedList;

public class XPathTransformationUndoEvent {
	
	/**
	 * The four kind codes; InsCSEvent and PreSiEvent are undone the same way.
	 */
	final static int InsParentEvent = 0;
	final static int InsCSEvent = 1;
	final static int PreSiEvent = 2;
	final static int AttrEvent =3;
	
	int kindOperation;

	/**
	 * llNode holds nodes to remove for the child and sibling kinds, while llTarget holds the
	 * elements used by the attribute and parent kinds.
	 */
	LinkedList llNode=new LinkedList();
	String strAtName;
	LinkedList llTarget=new LinkedList();
	
	public XPathTransformationUndoEvent(){
		super();
		llTarget=new LinkedList();
		llNode=new LinkedList();
	}
	
	public void setTarget(LinkedList newList){
		llTarget.addAll(newList);
	}
	
	public void setKind(int Which){
		kindOperation =Which;
	}
	
	public void setName(String Name){
		strAtName=Name;
	}
	
	public void addNode(Node child){
		llNode.add(child);
	}

	public void recoverNodes() {
		switch (kindOperation){
		case InsParentEvent:
			recoverParent();
			break;
		case InsCSEvent:
			recoverChSib();
			break;
		case PreSiEvent:
			recoverChSib();
			break;
		// A kind outside the four codes recovers nothing.
		case AttrEvent:
			recoverAttribute();
		}
	}

	
	private void recoverChSib() {
		Node parent;
		for(Iterator i=llNode.iterator();i.hasNext();){
			Node k=(Node) i.next();
			parent=k.getParentNode();
			parent.removeChild(k);
		}
	}

	
	private void recoverAttribute() {
		Element el;
		for(Iterator i=llTarget.iterator();i.hasNext();){
			el=(Element) i.next();
			el.removeAttribute(strAtName);
		}
	}

	
	/**
	 * The children of each target's parent end up in front of that parent, and then the parent
	 * is removed from the grandparent.
	 */
	private void recoverParent() {
		Node parent;
		Node grandParent;
		Node k;
		NodeList children;
		// All parents are gathered before any change, because unwrapping moves targets and would
		// alter their parent lookups.
		LinkedList llParent=new LinkedList();
		for(Iterator i=llTarget.iterator();i.hasNext();){
			k=(Node) i.next();
			llParent.add(k.getParentNode());
		}
		for(Iterator i=llParent.iterator();i.hasNext();){
			parent=(Node) i.next();
			grandParent=parent.getParentNode();
			// A parent with no parent of its own is left in place.
			if (grandParent==null) continue;
			children=parent.getChildNodes();
			for (int j=0;j<children.getLength();j++){
				grandParent.insertBefore(children.item(j), parent);
			}
			grandParent.removeChild(parent);
		}
	}
}
