package clark.tokenizer;

import clark.editor.ClarkEditor;
import clark.w3c.dom.Node;
import clark.xpath.AtomicObject;
import clark.xpath.MainXPath;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

/**
 * This class represents a filter to be used in filtering annotations.
 * It may either filter tokens or XML elements (by gi or path), as
 * well as a combination thereof.
 *
 */
public class ClarkFilter implements Serializable{

	//This is the name of the filter
	private String name;
	//this is the list of tokens to filter
	private LinkedList tval;
	//this is the list of elements to filter
	private LinkedList xval;
	//these may be used to undo changes
	private LinkedList undo1;
	private LinkedList undo2;

	/**
	 * create a new Filter with a given name
	 */
	public ClarkFilter(String name){
		this.name=name;
		tval = new LinkedList();
		xval = new LinkedList();
		// A null snapshot means undo does nothing until undoint has been called.
		undo1 = null;
		undo2 = null;
	}

	/**
	 * get a filter's name. This is used to identify filters
	 * to the system
	 */
	public String getName(){
		return name;
	}

	/**
	 * set a new name for the filter
	 */
	public void setName(String name){
		this.name = name;
	}

	/**
	 * get list of words to filter
	 */
	public LinkedList getTData(){
		// The live list is returned, so changes made by the caller alter the filter directly.
		return tval;
	}

	/**
	 * get list of elements to filter
	 */
	public LinkedList getXData(){
		return xval;
	}

	/**
	 * set list of words to filter
	 */
	public void updateToke(LinkedList list){
		// The list is stored by reference, not copied.
		tval = list;
	}

	/**
	 * set list of elements to filter
	 */
	public void updateXPath(LinkedList list){
		xval = list;
	}

	/**
	 * this is used to save a particular
	 * state of the filters internally - saves both
	 * token and X data
	 */
	public void undoint(){
		// Fresh lists are used so that later edits to tval and xval do not change the snapshot.
		undo1 = new LinkedList();
		undo1.addAll(tval);
		undo2 = new LinkedList();
		undo2.addAll(xval);
	}

	/**
	 * use this to undo changes
	 */
	public void undo(){
		// Both snapshots are needed; after clear, undo does nothing.
		if(undo1 == null || undo2 == null)
			return;
		// Restores into new lists so that the snapshot survives further edits and repeated undos.
		tval = new LinkedList();
		tval.addAll(undo1);
		xval = new LinkedList();
		xval.addAll(undo2);
	}

	/**
	 * clear undo data
	 */
	public void clear(){
		undo1 = null;
		undo2 = null;
	}

	/**
	 * use this filter on a list
	 */
	public LinkedList filterList(LinkedList list){
		LinkedList result = new LinkedList();

		final ListIterator it = list.listIterator();
		while(it.hasNext()){
			final Object ob = it.next();
			// Every element that is not a Toke must be a Node; anything else fails the cast.
			if(ob instanceof Toke) {
				if(!filterToken(((Toke)ob).getCat()))
					result.add(ob);
			} else if(!filterElement((Node)ob))
				result.add(ob);
		}

		return result;
	}

	/**
	 * check for a token in the filter
	 */
	public boolean filterToken(String tok){
		// Tokens are matched by category with equals, not by their text.
		return (tval.indexOf(tok) != -1);
	}

	/**
	 * check for an element in the filter
	 */
	 public boolean filterElement(Node n){
		 // An element is filtered out if any expression is true for it. With no expressions,
		 // nothing is filtered.
		 for (int i=0;i<xval.size();i++){
			 AtomicObject result = MainXPath.processXPathCanonical((String) xval.get(i), n);
			 switch (result.getReturnType()) {
				 case 1: // node set
				 	 if ((((LinkedList) result.getTarget()).size() > 0))
					 	return true;
					 break;
				case 2: // boolean
					if ((Boolean) result.getTarget())
						return true;
					break;
				case 3: { // number
					Double x = (Double) result.getTarget();
					// Only a positive number counts as a match; zero, negative values and NaN do
					// not.
					if (!x.isNaN())
						if (x > 0.0)
							return true;
				}
				break;
				default:
					// Any other result type counts as a match when its string form is not empty.
					if (result.getTarget().toString().length() > 0)
						return true;
					break;
			}
		}
		return false;
	}

	/**
	 * Saves the current version of the filter to memory so that
	 * it will be there for the next session. You must do this
	 * if you want to persist the filter beyond the current session.
	 * The data will be stored to memory, and it may be instantly
	 * retrieved with the appropriate access method
	 */
	public void save(){
		//clearinternal data
		clear();

		//store to memory
		ClarkEditor.MEMORY.addFilter(name, this);

		//ensure additional edits not saved
		undoint();

		//inform user
		JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Filter " + name + " saved!", "Save", JOptionPane.INFORMATION_MESSAGE);

	}
}
