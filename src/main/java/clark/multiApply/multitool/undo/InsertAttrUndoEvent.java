/*
 * Undoes the setting of one named attribute on many elements: each entry pairs an element with its
 * earlier value, where null means the attribute is removed on recovery.
 */
package clark.multiApply.multitool.undo;

import clark.w3c.dom.Attr;
import clark.w3c.dom.Element;

import java.util.Vector;

public class InsertAttrUndoEvent {
	Vector parents = new Vector();
	Vector values = new Vector();
	String attrName;
	
	public InsertAttrUndoEvent(String name){
		super();
		attrName = name;
	}
	
	public void addEntry(Element parent, String value){
		parents.add(parent);
		values.add(value);
	}
	
	public void recoverNodes(){
		Element parent;
		Attr attr;
		for (int i=0; i<parents.size(); i++){
			parent = (Element)parents.get(i);
			attr = parent.getAttributeNode(attrName);
			// Elements that no longer carry the attribute are skipped rather than given it again.
			if (attr == null)
				continue;
			if (values.get(i) == null)
				parent.removeAttribute(attrName);
			else
				attr.setValue((String)values.get(i));
		}
	}

}
