/*
 * Undoes wrapping by inserted elements: for each recorded node, in insertion order, its children
 * are moved into its parent at its own place and the node itself is then removed.
 */
package clark.multiApply.multitool.undo;

import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.util.Vector;

public class InsertChildUndoEvent {
	Vector newNodes = new Vector();
		
	public void addEntry(Node newNode){
		newNodes.add(newNode);
	}
	
	public void recoverNodes(){
		Node child;
		NodeList children;
		Node nextNode, cc;
		for (int i=0; i<newNodes.size(); i++){
			child = (Node) newNodes.get(i);
			if (child.getChildCount()>0){
				children = child.getChildNodes();
				// The next sibling and parent are read before any child moves, so the children
				// take the wrapper's position.
				nextNode = child.getNextSibling();
				cc = child.getParentNode();
				for (int j=0; j<children.getLength(); j++){					
					if (nextNode == null){
						cc.appendChild(children.item(j));
					} else {
						cc.insertBefore(children.item(j), 
								nextNode);						
					}
				}		
			}
			child.getParentNode().removeChild(child);
		}
	}

}
