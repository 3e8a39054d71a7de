/*
 * Restores one parent's children and their texts after a segment run, then lowers the shared
 * segment statistics. The constructor takes the segment records and counts, and calculateChanges
 * must be called before recoverNode to supply the parent, its saved child list and a node-to-text
 * map.
 */
package clark.multiApply.multitool.undo;

import clark.fa.execute.SegmentRec;
import clark.w3c.dom.CharacterData;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.util.HashMap;
import java.util.Hashtable;

public class TFSAUndoEvent { 
	Element parent;
	NodeList children;
	HashMap nodes2text;
	SegmentRec[] rec;
	Hashtable statistics;
	
	public TFSAUndoEvent(SegmentRec[] rec, Hashtable statistics){
		this.rec = rec;
		this.statistics = statistics;
	}
	
	public void calculateChanges(NodeList children,
			HashMap nodes2text, Node parent){
		this.parent = (Element)parent;
		this.nodes2text = nodes2text;
		this.children = children;		
	}
	
	public void recoverNode(){
		parent.removeAllChildNodes();
		parent.addAllChildren(children);
		// Each restored character node whose text differs from its mapped value gets that value
		// back, so the map needs an entry for every such child.
		Node tt = parent.getFirstChild();
		while (tt != null){
			if (tt instanceof CharacterData && 
					(!tt.toString().equals(nodes2text.get(tt)))){
				((CharacterData)tt).setData(nodes2text.get(tt).toString());
			}
			tt = tt.getNextSibling();
		}
		// Each segment record lowers its count by one; a count of 1 removes the key.
		for (int i=0; i<rec.length; i++){
			Integer nos = (Integer) statistics.get(rec[i].segment);
			if (nos != null){
				int nois = nos;
				if (nois>1){
					statistics.put(rec[i].segment, 
							new Integer(nois-1));
				} else
					statistics.remove(rec[i].segment);
			}
		}
	}
	
}
