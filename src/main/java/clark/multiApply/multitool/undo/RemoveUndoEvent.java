/*
 * Puts removed nodes back: addEntry logs each removal with its parent, child index and, if asked,
 * the node's child list, and registerTextChange keeps the first text seen for a character node.
 * recoverNodes first restores changed texts, then reinserts removed nodes newest-first at their
 * saved index.
 */
package clark.multiApply.multitool.undo;

import clark.w3c.dom.CharacterData;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class RemoveUndoEvent {
	Vector parents = new Vector();
	Vector remNodes = new Vector();
	Vector pos = new Vector();		
	HashMap nodes2texts = new HashMap();
	HashMap parents2children = new HashMap();
		
	public void addEntry(Node parent, Node remNode, int position, 
			boolean hasSubChildren){
		parents.add(parent);
		remNodes.add(remNode);
		pos.add(new Integer(position));
		// The child list is kept only when the caller asks for it and the node has children at
		// that moment.
		if (hasSubChildren && remNode.getChildCount()>0)
			parents2children.put(remNode, 
					remNode.getChildNodes());
	}	
	
	public void registerTextChange(Node txtNode, String oTxt){
		if (nodes2texts.containsKey(txtNode))
			return;
		nodes2texts.put(txtNode, oTxt);
	}
	
	public void recoverNodes(){
		Set s = nodes2texts.keySet();
		Iterator ii = s.iterator();
		Node cNode;
		
		while (ii.hasNext()){
			cNode = (Node)ii.next();
			// Nodes whose text already matches the saved text are not written.
			String oMap = nodes2texts.get(cNode).toString();
			if (!cNode.toString().equals(oMap))
				((CharacterData)cNode).setData(oMap);
		}
		Node child, parent, position;
		int ipos;
		NodeList children;
		// Reverse order matters because each index was taken against the tree as it stood at that
		// removal; removing index 2 twice is undone by putting the second node back at 2, then the
		// first at 2.
		for (int i=remNodes.size()-1; i>=0; i--){
			child = (Node)remNodes.get(i);
			parent = (Node)parents.get(i);
			ipos = ((Integer)pos.get(i)).intValue();
			children = (NodeList)parents2children.get(child);
			if (children != null){
				((Element)child).removeAllChildNodes();
				((Element)child).addAllChildren(children);
			}			
			position = parent.getChildAt(ipos);
			// When no child sits at the saved index, the node is appended.
			if (position == null)
				parent.appendChild(child);
			else
				parent.insertBefore(child,position);
		}
		
	}
}
