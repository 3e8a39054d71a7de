/*
 * Undoes text replacements that may have split, merged or moved text nodes: each entry records a
 * text node, its old text, its parent and its former neighbours. recoverNodes sets the text back,
 * reattaches the node under its parent if it moved, and then deletes whatever now sits between it
 * and its saved neighbours.
 */
package clark.multiApply.multitool.undo;

import clark.w3c.dom.CharacterData;
import clark.w3c.dom.Node;

import java.util.Vector;

public class TextReplaceUndoEvent {
	Vector parents = new Vector();
	Vector nextSibls = new Vector();
	Vector previousSibls = new Vector();
	Vector txtNodes = new Vector();
	Vector stringValues = new Vector();
	
	public void registerTextChange(Node previousSibling, Node nextSibling, 
			Node parent, Node txtNode, String oTxt){
		// An entry whose node still has the same text, parent and neighbours records nothing.
		if (txtNode.toString().equals(oTxt) 
				&&  txtNode.getParentNode() == parent 
				&& txtNode.getNextSibling() == nextSibling
				&& txtNode.getPreviousSibling() == previousSibling)
			return;
		parents.add(parent);
		nextSibls.add(nextSibling);
		previousSibls.add(previousSibling);
		txtNodes.add(txtNode);
		stringValues.add(oTxt);
	}
	
	public int getChangesCount () {
		return txtNodes.size();
	}

	public void recoverNodes(){
		Node txtNode, parent, nextSibl, previousSibl, 
			pSibl;
		String oTxt;
		for (int i=0; i<txtNodes.size(); i++){
			txtNode = (Node) txtNodes.get(i);
			parent = (Node) parents.get(i);
			nextSibl = (Node) nextSibls.get(i);
			previousSibl = (Node) previousSibls.get(i);
			oTxt = (String) stringValues.get(i);
			if (!txtNode.toString().equals(oTxt))
				((CharacterData)txtNode).setData(oTxt);
			if (txtNode.getParentNode() != parent){
	            pSibl = nextSibl; 
	        	// When the next neighbour was null but a previous one exists, the node goes right
	        	// after that previous node.
	        	if (pSibl == null && previousSibl != null) {
	        		pSibl = previousSibl.getNextSibling();
	        	}
	        	if  (pSibl != null)
	        		parent.insertBefore(txtNode, pSibl);
	        	else
	        		parent.appendChild(txtNode);
			}
	        // These loops strip nodes added during the replacement, such as split-off pieces,
	        // until the recorded siblings border the node again; they rely on those siblings still
	        // being children of parent.
	        while (txtNode.getNextSibling() != nextSibl)
	        	parent.removeChild(txtNode.getNextSibling());
			while (txtNode.getPreviousSibling() != previousSibl)
	        	parent.removeChild(txtNode.getPreviousSibling());
		}
	}

}
