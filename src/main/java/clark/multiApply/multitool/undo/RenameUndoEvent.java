/*
 * Undoes renames by storing each element's tag name when it is logged and setting that name back
 * on recovery.
 */
package clark.multiApply.multitool.undo;

import clark.w3c.dom.Element;
import clark.w3c.dom.Node;

import java.util.Vector;

public class RenameUndoEvent {
	Vector newNodes = new Vector();
	Vector oldNodes = new Vector();
		
	public void addEntry(Node newNode){
		newNodes.add(newNode);
		// The name is read at logging time, so addEntry has to run before the element is renamed.
		oldNodes.add(newNode.getNodeName());
	}
	
	public void recoverNodes(){
		for (int i=0; i<newNodes.size(); i++)
			((Element)newNodes.get(i)).setTagName(oldNodes.get(i).toString());
	}

}
