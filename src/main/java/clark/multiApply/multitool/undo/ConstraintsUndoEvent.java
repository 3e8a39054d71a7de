/*
 * Records the DOM changes one value constraint made so they can be rolled back: callers log each
 * inserted node with addEntryInsert and each changed text with addTextChange, and recoverNodes
 * later replays that log newest-first. Two parallel vectors hold the log, where a null string
 * marks an insertion and a non-null string holds the earlier text. The statistics table is shared
 * with the caller and loses one count per undone entry, under the key group name plus constraint
 * name.
 */
package clark.multiApply.multitool.undo;

import clark.constraints.ValueConstraint;
import clark.w3c.dom.Attr;
import clark.w3c.dom.CharacterData;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.util.Hashtable;
import java.util.Vector;

public class ConstraintsUndoEvent {
	ValueConstraint vConst;
	Hashtable statistics;
	int sequenceIndex;
	String containingGroup = null;
	Element contextRootNode = null;
	/**
	 * nodes and strVals stay index-aligned, so entry i in each describes the same change.
	 */
	Vector nodes; 
	Vector strVals; 
	
	public ConstraintsUndoEvent(ValueConstraint vConst, String containingGroup, 
			Element contextRootNode, Hashtable statistics,
			int sequenceIndex) {
		this.vConst = vConst;
		this.sequenceIndex = sequenceIndex;
		this.contextRootNode = contextRootNode;
		this.statistics = statistics;
		this.containingGroup = containingGroup;
		nodes = new Vector();
		strVals = new Vector();
	}
	
	public Element getRecoveryRoot(){
		return contextRootNode;
	}	
	
	public void addEntryInsert(Node newNode){
		nodes.add(newNode);
		strVals.add(null);
	}
	
	public void addTextChange(Node txtNode, String oldTxt){
		nodes.add(txtNode);
		strVals.add(oldTxt);
	}
	
	
	public void recoverNodes(){
		Node cNode;
		String oTxt;
		NodeList children;
		Node nn;
		// Walking backwards undoes later changes first, so nodes added on top of earlier ones are
		// gone before their anchors are touched.
		for (int i=nodes.size()-1; i>=0; i--){
			cNode = (Node)nodes.get(i);
			oTxt =  (String) strVals.get(i);
			// The constraint type picks the undo strategy, not the logged node, so every entry in
			// one event is undone the same way.
			switch (vConst.getConstraintType()){
				case 1:
					// unwrap the inserted element: move its children up, then drop it
					children = cNode.getChildNodes();					
					if (children.getLength()>0){
						((Element)cNode).removeAllChildNodes();
						nn  = cNode.getNextSibling();
						if (nn == null)
							((Element)cNode.getParentNode()).addAllChildren(children);
						else {
							for (int j=0; j<children.getLength(); j++)
								cNode.getParentNode().insertBefore(children.item(j), nn);
						}						
					}
					cNode.getParentNode().removeChild(cNode);
					break;
				case 2:
					if (oTxt != null)
						((CharacterData)cNode).setData(oTxt);
					else
						cNode.getParentNode().removeChild(cNode);
					break;
				case 8:
					if (oTxt != null)
						cNode.setNodeValue(oTxt);
					else
						((Element)cNode.getParentNode()).removeAttributeNode((Attr)cNode);					
					break;
			}
			// With group "g" and constraint "c" the key is "gc"; with no group it is just "c". A
			// count of 3 becomes 2, a count of 1 removes the key, and a missing key is left alone.
			String statKey = (getGroup() != null 
					? getGroup()
					: "")+vConst.getName();
			Integer nos = (Integer) statistics.get(statKey);
			if (nos != null){
				if (nos.intValue()>1){
					statistics.put(statKey, 
							new Integer(nos.intValue()-1));
				} else
					statistics.remove(statKey);
			}
		}
	}
	
	public int getChangesCount(){
		return nodes.size();
	}

	public int getConstPosition() {
		return sequenceIndex;
	}

	public Hashtable getStatistics() {
		return statistics;
	}

	public String getGroup() {
		return containingGroup;
	}

	
}
