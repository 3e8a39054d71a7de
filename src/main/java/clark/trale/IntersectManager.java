package clark.trale;

import clark.editor.ClarkEditor;
import clark.loader.Loader;
import clark.w3c.dom.Attr;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Manages the intersection of the initial set of nodes '<i>An</i>' whose
 * intersection was requested by the user.<br>
 * It keeps a dummy result tree whose nodes are linked to the matching nodes
 * of the original trees.
 * 
 */
public class IntersectManager {
	
	/** all the projections of the root node(it is the <i>'An'</i> set) */
	public Node[] allAn;
	
	/** flags whether the matching root node is still active */
	public boolean[] activeMask;
	
	/** the links between the intersection dummy result tree and it's original nodes */
	public Hashtable links;
	
	/** the dummy intersection result tree root */
	public Node root;
	
	/**
	 * The constructor initializes the data structures and the links between
	 * the result tree root and the initial 'An' set.<br>
	 * @param set the actual '<i>An</i>' set
	 */
	public IntersectManager(LinkedList set){
		// List order fixes the tree index used by activeMask, refs and every record vector.
		allAn = new Node[ set.size() ];
	  for(int i=0;i<allAn.length;i++)
	  	allAn[i] = (Node)set.get(i);
	  
	  activeMask = new boolean[set.size()];
	  links = new Hashtable(100);
	  Vector refs = new Vector();
	  
	  // activate all trees and normalize their IDs
	  ClarkEditor.clarkFrame.setStatus("Normalizing IDs...");
	  for(int i=0;i<set.size();i++){
	  	activeMask[i] = true;
	    refs.add(allAn[i]);
	    Utils.normalizeIDs(allAn[i]);
	  }
	  
	  Document doc = Loader.getEmptyDocument();
	  // The set must not be empty, since the result root is named after the first node.
	  root = doc.createElement(((Node)set.get(0)).getNodeName());
	  doc.appendChild(root);
	  // Index i of the root's reference vector is the root of tree i.
	  links.put(root,refs);
	  ClarkEditor.clarkFrame.clearStatus();
	}
	
	/**
	 * The start point of the intersection of the set of all trees selected.<br>
	 * @param root the root of the results tree
	 */
	public void intersect(Node root){
		if(root.getNodeType()!=Node.ELEMENT_NODE)
			return;
		
		// Elements without a links entry are not recomputed but are still descended into.
		Vector refs = (Vector)links.get(root);
	  if(refs!=null){
	    intersectAttributes((Element)root,refs);
	    intersectContent((Element)root,refs);
	    // if the root is complete, remove it from the hashtable
	    if( ((Element)root).getAttribute("attrDif").length()==0 &&
	        ((Element)root).getAttribute("childDif").length()==0)
	      links.remove(root);
	  }
	  else if( ((Element)root).getAttribute("attrDif").length()!=0 ||
	  		((Element)root).getAttribute("childDif").length()!=0 )
	    System.out.println("Missing reference list for:"+root.getNodeName());
		// The children are read after intersectContent rebuilt them, so recursion walks the new
		// result children.
		NodeList childs = root.getChildNodes();
	  for(int i=0;i<childs.getLength();i++)
	    intersect(childs.item(i));
	}
	
	/**
	 * The methods takes care of processing the node's children.<br>
	 * @param n the node_spc to be intersected
	 * @param refs the references to the nodes' twins in the original trees
	 */
	public void intersectContent(Element n, Vector refs){
		// With no active tree the children and markers stay as they are.
		int start_index = getFirstActive();
		if(start_index==-1)
			return;
		// The first active tree's children are the starting candidates. Each further active tree
		// narrows them.
		Vector res = Utils.toVector( ((Node)refs.get(start_index)).getChildNodes() );
		short enc = Utils.getTagId(n.getNodeName());
		
		for(int i=getNextActive(start_index); i!=-1; i=getNextActive(i) ){
	    intersectSets(res, ((Element)refs.get(i)).getChildNodes(), enc);
	  }
	  
		// if the node is not complete, set the childDif parameter to 'miss'
		int thisTotal = res.size();
		boolean complete = true;
	  
		// The node is complete only when every active tree has exactly as many children as
		// survived. For example, 3 survivors and one tree with 4 children marks it 'miss'.
		for(int i=getFirstActive(); i!=-1; i=getNextActive(i)){
			if( ((Node)refs.get(i)).getChildNodes().getLength() != thisTotal){
				complete = false;
				break;
			}
	  }
		if(!complete)
			n.setAttribute("childDif","miss");
		else
			n.removeAttribute("childDif");
		
		// reset the original node
		NodeList nl = n.getChildNodes();
		for(int i=0;i<nl.getLength();i++)
			n.removeChild(nl.item(i));
		
		// fill in the new node with the result lst
		for(int i=0; i<res.size(); i++){
			Node thisNode = (Node)res.get(i);
			
			switch( thisNode.getNodeType()){
				case Node.COMMENT_NODE :
					// Comment and text children are copied by their string form. They get no links
					// entry.
					n.appendChild(n.getOwnerDocument().createComment(thisNode.toString()));
					break;
				case Node.TEXT_NODE :
					n.appendChild(n.getOwnerDocument().createTextNode(thisNode.toString()));
					break;
				case Node.ELEMENT_NODE :
					// Reusing an existing child keeps its links entry. Only unmatched elements get
					// a new node and record.
					Node match = getExistingNode(thisNode,nl,enc,i);
					if(match==null)
						insertNewNode(n, (Element)thisNode, enc, refs);
					else
						n.appendChild(match);
					break;
				default : break;
			}
		} // for - all children
	}
	
	/**
	 * The intersection of children is being done here.<br>
	 * @param main the already intersected set
	 * @param sup the set to be intersected with
	 * @param enc the type of the parent node for whom the intersection is done
	 */
	private void intersectSets(Vector main, NodeList sup, short enc){
	  for(int i=0; i<main.size(); i++){
	    Node temp = (Node)main.get(i);
	    boolean ok = false;
	    
	    for(int j=0; j<sup.getLength(); j++){
	      Node super_child = sup.item(j);
	      
	      // Text matches on equal strings. Other nodes of the same type match on equal names plus
	      // the rule for enc.
	      if(super_child.getNodeType()==temp.getNodeType()){
	      	if(super_child.getNodeType()==Node.TEXT_NODE){
	      		if(super_child.toString().compareTo(temp.toString())==0 ){
	      		ok = true;
	      		break;
	      		}
	      	}
	      	else if(super_child.getNodeName().equals(temp.getNodeName())){
	      		switch(enc){
	      			// Here a match needs the same non-empty fn attribute.
	      			case 5 :
	      				String funcName = ((Element)super_child).getAttribute("fn");
	      				String mainName = ((Element)temp).getAttribute("fn");
	      				if(funcName.length()>0 && funcName.equals(mainName) )
	      					ok = true;
	      				break;
	      			case 1 :
	      			case 2 : 
	      			case 4 :
	      				// Here a match is positional: index i in main must equal index j in sup.
	      				if(i==j)
	      					ok = true;
	      				break;
	      			default : ok = true; break;
	      		}
	      	}
	      }
	    } //for j
	    
	    if(!ok){
	      // main is narrowed in place. i-- keeps the element shifted into slot i from being
	      // skipped.
	      main.remove(temp);
	      i--;
	    }
	  } //for i
	}
	
	/**
	 * Constructs intersection of the attributes for a node_spc from a given
	 * set of nodes originating from the '<i>An</i>' set.<br>
	 * 
	 * @param res the node_spc to be intersected
	 * @param refs the vector of references to the intersected node_spc's twins
	 */
	public void intersectAttributes(Element res, Vector refs){
		// The old marker is cleared first, so a node that became complete loses it.
		res.removeAttribute("attrDif");
		int start_index = getFirstActive();
		if(start_index==-1)
			return;
		
		Vector resList = Utils.toVector( ((Element)refs.get(start_index)).getAttributes() );
		int indexel;
		Attr attr_el;
		boolean complete = true;
		
		// With a single active tree nothing is compared and the node counts as complete.
		for(int i=getNextActive(start_index); i!=-1; i=getNextActive(i) ) {
			Element tempEl = (Element)refs.get(i);
			for(indexel=0; indexel<resList.size(); indexel++){
				attr_el = (Attr)resList.get(indexel);
				String eval = tempEl.getAttribute(attr_el.getName());
				// An attribute survives only if every other active tree has the same non-empty
				// value. For example, a="1" b="2" against a="1" b="3" keeps only a and marks
				// attrDif.
				if( eval.length()==0  ||  !eval.equals( attr_el.getValue() ) ) {
					resList.remove(indexel);
					indexel--;
					complete = false;
				}
			}
			// if refs candidate element has more attributes than resList, it is not complete
			if(tempEl.getAttributes().getLength()>resList.size())
				complete = false;
	  }
		// set the attributes inside the real node
		for(int i=0; i<resList.size(); i++){
			String aname = ((Attr)resList.get(i)).getName();
			String avalue = ((Attr)resList.get(i)).getValue();
			// Attributes already on res but not in resList are left in place.
			if(!res.getAttribute(aname).equals(avalue))
				res.setAttribute(aname, avalue);
		}
		
		if(!complete)
			res.setAttribute("attrDif","miss");
	}
	
	/**
	 * Returns instance of the proper node for the intended update.<br>
	 * @param n the current node from the intersection tree
	 * @param nl the list of all the instances from which the new is to be found
	 * @param enc the type of the nodes in question
	 * @param position the position at which the item is found in the intersection tree
	 * @return the matching node
	 */
	public Node getExistingNode(Node n, NodeList nl, short enc, int position){
		// Enc 1 to 4 match by position and enc 5 by fn. Any other enc takes the first element with
		// the same name.
		switch( enc ){
			case 1 : 
			case 2 : 
			case 4 : 
				if( nl.getLength() > position )
					return nl.item( position );
				return null;
			case 3 : 
				if( nl.getLength() > position )
					return nl.item( position );
				return null;
			case 5 :
				String thisFname = ( (Element)n ).getAttribute("fn");
				// An empty fn never matches, so null leads to a fresh node.
				if( thisFname.length() > 0 )
					return findNodeByAttr( n.getNodeName(), nl, "fn", thisFname );
				return null;
			default : return findNodeByName(n.getNodeName(),nl);
		} // switch
	}
	
	/**
	 * Inserts new node in to the result tree.<br>
	 * @param parent the new parent element
	 * @param newNode the new node to be inserted
	 * @param enc the type of the nodes in question
	 * @param refs the set of references of the from the new node and it's
	 * corresponding twins in the original sources
	 */
	private void insertNewNode(Element parent, Element newNode, short enc, Vector refs){
		Element for_ins = parent.getOwnerDocument().createElement(newNode.getNodeName());
		parent.appendChild(for_ins);
		// fn must be set before createRecord, which looks the twins up by it.
		if(enc == 5 ){
			for_ins.setAttribute("fn", newNode.getAttribute("fn"));
			createRecord(for_ins, refs, enc);
		}
		else
			createRecord(for_ins, refs, enc);
	}
	
	/**
	 * Looks for a node with certain name in a given node list.<br>
	 * @param name the matching node name
	 * @param nl the list to be searched
	 * @return the first node with such name or null if nothing is found
	 */
	Node findNodeByName(String name, NodeList nl){
		for(int i=0;i<nl.getLength();i++){
			Node n = nl.item(i);
			if(n.getNodeType()!=Node.ELEMENT_NODE)
				continue;
			if(!n.getNodeName().equals(name))
				continue;
	    return n;
		}
		return null;
	}
	
	/**
	 * Looks for a node with certain name and certain value of the attribute
	 * in a given node list.<br>
	 * @param name the matching node name
	 * @param nl the list to be searched
	 * @param attr_name the name of the attribute to search for
	 * @param attr_value the value of the attribute to search for
	 * @return the first node with such name and attribute name and value or null
	 */
	Node findNodeByAttr(String name, NodeList nl, String attr_name, String attr_value){
		for(int i=0;i<nl.getLength();i++){
	    Node n = nl.item(i);
	    if(n.getNodeType()!=Node.ELEMENT_NODE)
	      continue;
	    if(n.getNodeName().equals(name)){
	      String val = ((Element)n).getAttribute(attr_name);
	      // An empty value never matches, even when attr_value is empty.
	      if(val.length()>0 && val.equals(attr_value))
	        return n;
	    }
		}
		return null;
	}
	
	/**
	 * Creates a reference list for the node and all it's copies.<br>
	 * @param node the node
	 * @param nodes the documents in which the node can be found
	 * @param enc the type of the nodes in question
	 */
	void createRecord(Element node, Vector nodes, short enc){
	  // nodes holds the parent's twins, indexed by tree. Each entry becomes that tree's child
	  // twin, or null.
	  Vector recordSet = new Vector();
	  
	  for(int i=0; i<nodes.size(); i++){
	  	// inactive trees get no reference
	  	if(!activeMask[i]) {
	      // The null keeps later entries aligned with their tree index.
	      recordSet.add(null);
	      continue;
	    }
	    NodeList chNodes = ((Node)nodes.get(i)).getChildNodes();
	    String fname;
	    switch( enc ){
	    	case 1 : 
	    	case 2 : 
	    	case 4 : 
	    		int ins_pos = Utils.getPosition(node);
	    		if( ins_pos < chNodes.getLength() )
	    			recordSet.add( chNodes.item( ins_pos ) );
	    		else
	    			recordSet.add( null );
	    		break;
	    	case 5 :
	    		fname = node.getAttribute("fn");
	    		recordSet.add( findNodeByAttr( node.getNodeName(), chNodes, "fn", fname ) );
	    		break;
	    	default : recordSet.add( findNodeByName( node.getNodeName(), chNodes ) );
	    } // switch
	  }
	  links.put(node,recordSet);
	}
	
	/**
	 * Clears all data structures used by this class.<br>
	 */
	public void clearData(){
		// After this, any method that reads activeMask or links will fail.
		allAn = null;
		activeMask = null;
		links.clear();
		links = null;
		root = null;
	}
	
	/**
	 * Returns -1 when no tree is active. Paired with getNextActive, it walks active indices in
	 * ascending order.
	 */
	public int getFirstActive() {
	  for (int i=0; i<activeMask.length; ++i) {
	  	if (activeMask[i]) return i;
	  }
	  return -1;
	}
	
	public int getNextActive(int prev) {
		for (int i=prev+1; i<activeMask.length; ++i) {
			if (activeMask[i]) return i;
		}
		return -1;
	}
	
	/**
	 * Shows the number of incomplete nodes and of links.
	 */
	
	public void validate(){
		try {
			// This selects every element carrying either marker. The union counts an element with
			// both only once.
			String cmd = "//self::*[@attrDif] | //self::*[@childDif]";
			LinkedList ll = clark.xpath.MainXPath.processXPath( cmd, root );
			String message = "All incomplete : "+ll.size()+"\nAll links = "+links.size();
			JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, message);
		} catch( clark.xpath.ParseException e ){
			JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Error in XPath:"+e.getMessage());
		}
	}
	
	/**
	 * Returns the vector of nodes from which the current bundle tree is made
	 */
	
	public Vector getRefs( Node n ){
		return (Vector)links.get(n);
	}
	
	public int getActiveCount(){
		int count = 0;
		for(int i=0; i<activeMask.length; i++){
			if(activeMask[i])
				count++;
		}
		return count;
	}
	
	public void deactivateTree( int forDeactive ){
		activeMask[forDeactive] = false;
	}
	
	/**
	 * Every value in actives must be a valid tree index. Duplicates have no extra effect.
	 */
	public void resetActive( int[] actives ){
		for(int i=0; i<activeMask.length; i++)
	    activeMask[i] = false;
		for(int j=0; j<actives.length; j++)
			activeMask[actives[j]] = true;
	}
	
	/**
	 * Updates the intersection, the text areas and the tree.
	 */
	
	public void updateIntersection(){
		clark.editor.XMLTree.XMLTree xmlTree;
		LinkedList ll = null;
		
		try {
			String cmd = "//self::*[@attrDif] | //self::*[@childDif]";
			// A parse failure ends the update silently, with nothing changed.
			ll = clark.xpath.MainXPath.processXPath( cmd, root );
		} catch( clark.xpath.ParseException e ){
			return;
		}
  	
  	Object nn;
  	ListIterator iter = ll.listIterator();
	  // Each marked node is recomputed, and intersect also descends into its children.
	  while(iter.hasNext()){
	  	nn = iter.next();
	  	intersect((Node)nn);
	  }
	  // refresh the text areas
	  ClarkEditor.getDesktop().refreshAllTextAreas(ClarkEditor.MEMORY.getCurrent());
  	
		Long current = ClarkEditor.MEMORY.getCurrent();
		
		// clear validation and validate document
		ClarkEditor.MEMORY.getDocumentErrors(current).clearAll(false);
		// Old errors are cleared before revalidating, so only current errors remain.
		ClarkEditor.clarkFrame.validateCurrent(false, false);
		
		// set tree model nodes again
		xmlTree = ClarkEditor.clarkFrame.treeDesktop.getActiveTree();
		((clark.editor.XMLTree.XMLTreeModelZ)(xmlTree.getModel())).updateTreeNodes(ll);
		xmlTree.expandSubTree((Node)xmlTree.getModel().getRoot(), 1, 1);
		return;
	}
	
}
