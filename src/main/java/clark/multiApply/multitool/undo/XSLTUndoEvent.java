/*
 * Undoes XSLT results applied in place: each event saves the replaced node, its neighbouring nodes
 * and their earlier texts, and the child list of the transformed result. recoverNodes works
 * newest-first, restoring neighbour texts, reinserting a next neighbour if needed, putting the old
 * node back in its slot and removing the nodes the transform produced.
 */
package clark.multiApply.multitool.undo;

import clark.common.DOMUtils;
import clark.w3c.dom.CharacterData;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.util.Vector;

public class XSLTUndoEvent {
	Vector previousTxts = new Vector();
	Vector nextTxts = new Vector();
	Vector previousNodes = new Vector();
	Vector nextNodes = new Vector();
	Vector oldNodes = new Vector();
	Vector transformedNodes = new Vector();

	public void addEvent (String previousTxt, String nextTxt, 
			Node prevNode, Node nextNode, 
			Node oldNode, Node transformedNode){
		previousTxts.add(previousTxt);
		nextTxts.add(nextTxt);
		previousNodes.add(prevNode);
		nextNodes.add(nextNode);
		oldNodes.add(oldNode);
		// Only the result's child list is kept, so recovery removes those children rather than the
		// result node itself.
		transformedNodes.add(transformedNode.getChildNodes());
	}
	
	public void recoverNodes(){
		String previousTxt, nextTxt;
		Node prevNode, nextNode, oldNode, parent = null;
		NodeList transformedNodes;
		for (int i=oldNodes.size()-1; i>=0; i--){
			previousTxt = (String)previousTxts.get(i);
			nextTxt = (String)nextTxts.get(i);
			prevNode = (Node)previousNodes.get(i);
			nextNode = (Node)nextNodes.get(i);
			oldNode = (Node)oldNodes.get(i);
			transformedNodes = (NodeList) this.transformedNodes.get(i);			
			// The parent comes from the first produced node, or else from a neighbour; when
			// nothing was produced, at least one neighbour must be non-null.
			if (transformedNodes.getLength()>0)
				parent = transformedNodes.item(0).getParentNode();
			else
				parent = (prevNode != null 
						? prevNode.getParentNode()
						: nextNode.getParentNode());			
			if (previousTxt != null)
				((CharacterData)prevNode).setData(previousTxt);
			if (nextTxt != null)
				((CharacterData)nextNode).setData(nextTxt);
			// A next neighbour for which DOMUtils.isAlive is false is put back after the previous
			// neighbour, or first in the parent when there is none.
			if (nextNode != null && !DOMUtils.isAlive(nextNode)){
				if (prevNode != null){
					if (prevNode.getNextSibling() != null)
						parent.insertBefore(nextNode, prevNode.getNextSibling());
					else
						parent.appendChild(nextNode);
				} else {
					parent.insertBefore(nextNode, 
							parent.getFirstChild());
				}
			}			
			// The old node goes before the next neighbour, else after the previous one, else at
			// the end of the parent.
			if (nextNode != null)
				parent.insertBefore(oldNode, nextNode);
			else if (prevNode != null 
					&& prevNode.getNextSibling() != null)
				parent.insertBefore(oldNode, prevNode.getNextSibling());
			else
				parent.appendChild(oldNode);
			for (int j=0; j<transformedNodes.getLength(); j++){
				parent.removeChild(transformedNodes.item(j));
			}			
		}		
	}
}
