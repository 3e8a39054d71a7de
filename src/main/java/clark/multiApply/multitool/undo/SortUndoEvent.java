/*
 * Undoes reordering by saving, for each parent, a child list and later replacing all of that
 * parent's children with it, last entry first.
 */
package clark.multiApply.multitool.undo;

import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.util.Vector;

public class SortUndoEvent {
	Vector parents = new Vector();
	Vector chInfo = new Vector();
		
	public void addEntry(Node parent, NodeList chList){
		parents.add(parent);
		chInfo.add(chList);
	}
	
	public void recoverNodes(){
		Element parent;
		NodeList children;
		// Going backwards lets an earlier saved order for the same parent win over later ones.
		for (int i=parents.size()-1; i>=0; i--){
			parent = (Element)parents.get(i);
			children = (NodeList)chInfo.get(i);	
			parent.removeAllChildNodes();
			parent.addAllChildren(children);
		}
	}

	public int getEntriesCount() {
		return parents.size();
	}

}
