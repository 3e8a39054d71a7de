/*
 * Keeps the first-seen text of each character-data or attribute node a converter touches, keyed by
 * the node itself, and recoverNodes writes those saved strings back in whatever order the map's
 * key set yields.
 */
package clark.multiApply.multitool.undo;

import clark.w3c.dom.CharacterData;
import clark.w3c.dom.Node;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class EntityConverterUndoEvent {
	HashMap nodes= new HashMap();
	
	public void registerTextChange(Node txtNode){
		// Only the first registration counts, so repeated edits to one node still restore its
		// value from before the first edit.
		if (nodes.containsKey(txtNode))
			return;
		nodes.put (txtNode, txtNode.toString());
	}
	
	public int getChangesCount(){
		return nodes.size();
	}
	
	public void recoverNodes(){		
		Set s = nodes.keySet();
		Iterator ii = s.iterator();
		Node cNode;
		while (ii.hasNext()){
			cNode = (Node)ii.next();
			// node type 2: attribute node
			if (cNode.getNodeType() == Node.ATTRIBUTE_NODE)
				cNode.setNodeValue((String)nodes.get(cNode));
			else
				((CharacterData)cNode).setData((String)nodes.get(cNode));
		}
	}
}
