package clark.newDOM;

import clark.common.DOMUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.w3c.dom.Attr;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;

import java.io.Serializable;
import java.util.HashMap;

/**
 * This is NON-VALIDATING transparent class for storing node
 * references with key values for managing ID attributes.
 * You just give it a document and its DTD name and it handles
 * the rest of it for you.
 */

public class Indexator implements Serializable {

    /**
     * Document walked by reloadIDTable; its root element is where the ID scan starts.
     */
    private ClarkDocument doc;
    /**
     * holds name of this document's DTD
     */
    private String dtdName;

    //is lazy, because if we are not populated with data, we will stay null!
    private HashMap idRecords = null;

    /**
     * dtdName may be null; reloadIDTable then leaves the table empty.
     */
    public Indexator(ClarkDocument doc, String dtdName) {
	this.doc = doc;
	this.dtdName = dtdName;
    }

    /**
     * Resets this document's DTD name.
     * 
     * @param dtdName  new name of document's DTD
     */
    public void setDTD(String dtdName) {
	this.dtdName = dtdName;
    }

    /**
     * Queries ID table to get a registered entry.
     *
     * @param id  ID to find
     * @return A value for it in the index table
     */
    public Object getIDReferals ( String id ) {
	//no ID referals yet ?
	if ( idRecords == null )
	    return null;
	// The value is either one Attr or an Attr[] sharing this id; null if the id is unknown or
	// nothing was ever registered.
	return idRecords.get(id);
    }



    /**
     * Scans the document for ID attributes and re-populates the ID table.
     * Assumes the attribute set stored previously aren't valid anymore.
     */
    public void reloadIDTable() {
	//re-get table
	if ( idRecords == null )
	    idRecords = new HashMap();
	else
	    idRecords.clear();

	//if no DTD, we get out
	if ( dtdName == null )
	    return;

	//get dtd definition
	DTD dtd = ClarkEditor.MEMORY.getDTD(dtdName);
	if ( dtd == null )
	    return;

	//now, start at the root dude
	Node node = doc.getDocumentElement();
	// Without a root element the table stays empty but non-null. The walk below is an iterative
	// preorder: it climbs parents until one has a next sibling, and stops once the climb reaches
	// doc.
	if ( node == null )
	    return;

	//DEPTH-FIRST TRAVERSAL
	//cycle from node down till we hit document
	while ( node != doc ) {

	    //only elements (node type 1) carry attributes
	    if ( node.getNodeType() == Node.ELEMENT_NODE ) {

		//get all attributes
		NamedNodeMap list = node.getAttributes();

		if ( list != null ) {
		    //go through all of them
		    for ( int i = 0; i < list.getLength(); i++ ) {
			//get attribute
			Attr a = (Attr) list.item(i);

			//is it an ID attribute ?
			if ( dtd.isIDAttribute(node.getNodeName(),a.getName()) )
			    //yep, register it under its value
			    registerID(a.getValue(),a);
			}
		    }
		}

		//prepare to get next
		//down?
		if ( node.getFirstChild() != null )
		    node = node.getFirstChild();
		else {
		    //down is not available, look around for siblings UP
		    while ( node.getNextSibling() == null && node != doc )
			node = node.getParentNode();
		    //sideways ?
		    if ( node.getNextSibling() != null )
			node = node.getNextSibling();
		}
	    }
    }

    /**
     * Removes information about an attribute from the index table.
     */
    public void unregisterID(Attr a) {
	if ( idRecords == null )
	    return;

	//get value
	Object o = idRecords.get(a.getValue());
	// The lookup uses the attribute's current value, so if that value changed since registration a
	// different entry or none is found.
	if ( o == null )
	    return;

	//what are we dealing with?
	if ( o instanceof clark.w3c.dom.Attr ) {

	    //if it's the same, remove it and get out
	    if ( o == a )
		idRecords.remove(a.getValue());
	    // A different single attribute under the same value is left in place.
	    return;

	} else {

	    //must be an array, go through it and count how many good ones we have so far
	    Attr as[] = (Attr []) o;

	    //determine how many original attributes we have
	    //still alive and still good
	    int total = 0;
	    // Dead entries and a itself are nulled in the stored array; that array is then dropped or
	    // replaced below.
	    for (int i = 0 ; i < as.length; i ++)
		//if it's the same attr or it's not alive, we mark it
		if ( !DOMUtils.isAlive(as[i]) || as[i] == a )
		    as[i] = null;
	        else
		    total++;

	    //got none left? remove it!

	    if ( total == 0 ) {
		idRecords.remove(a.getValue());
		return;
	    }

	    //make a new array
	    Attr as1[] = new Attr[total];
	    // A single survivor is stored bare, keeping the rule that arrays hold two or more
	    // attributes.
	    int tt = 0;

	    //go through the list and pick the right guys out
	    for ( int i = 0; i < as.length ; i++ )
		if ( as[i] != null )
		    as1[tt++] = as[i];

	    //now register the guy in
	    if ( as1.length == 1 )
		idRecords.put(a.getValue(),as1[0]);
	    else
		idRecords.put(a.getValue(),as1);
	}
    }

    /*
     * Registers id from parameter with a given attribute. Does the same job as the method below
     * with pruning requested.
     *
     * @param id  id to register
     * @param a Attribute to register it with
     */
    public void registerID ( String id, Attr a ) {
	// Pruning is on by default, so dead attributes are dropped as new ones arrive.
	registerID(id,a,true);
    }

    /**
     * Registers id from parameter with a given attribute.
     *
     * @param id  id to register
     * @param a Attribute to register it with
     * @param requestPruning check for duplicates and clean it ?
     */
    public void registerID ( String id, Attr a, boolean requestPruning ) {

	//create hash table if missing
	if ( idRecords == null ) {
	    idRecords = new HashMap();
	}

	//get it
	Object o = idRecords.get(id);

	//if NOT THERE, simply save it and we are done
	if ( o == null ) {
	    // First attribute for an id is stored bare; an array only appears once a second one shares
	    // the id.
	    idRecords.put(id,a);
	    return;
	}

	//is it a value ?
	if ( o instanceof Attr ) {
	    if ( requestPruning && !DOMUtils.isAlive((Attr) o) ) {
		idRecords.put(id,a);
	    }
	    else {
		// Registering the same attribute twice leaves the entry unchanged.
		if ( o == a )
		    return;
		//put in an array
		Attr as[] = new Attr[2];
		as[0] = (Attr) o;
		as[1] = a;
		idRecords.put(id,as);
	    }
	    return;
	}

	//hmm, it IS an array, get it
	Attr as[] = ((Attr[]) o).clone();
	// Without pruning every old entry is kept, dead ones included, and no check is made for a
	// already being present.
	int cnt = as.length;

	//now, count the valid ones
	if ( requestPruning ) {
	    cnt = 0;

	    for ( int i = 0; i < as.length; i++ ) {
		if ( as[i] == a )
		    //done, found myself
		    return;

		//if not alive, null it
		if ( !DOMUtils.isAlive(as[i]) ) {
		    as[i] = null;
		} else {
		    cnt++;
		}
	    }

	    // All stored attributes were dead, so a replaces the array alone.
	    if ( cnt == 0 ) {
		idRecords.put(id,a);
		return;
	    }
	}

	//alright, build a new array with the values
	Attr as1[] = new Attr[cnt + 1];
	//copy all instances over
	if ( requestPruning ) {

	    //copy only the live ones
	    //do it if we are pruning
	    for ( int i = 0, k = 0 ; i < as.length; i++ )
		if ( as[i] != null )
		    as1[k++] = as[i];
	    // The new attribute always goes last. For example, 3 stored with 1 dead gives cnt 2, a
	    // length-3 array, and a at index 2.
	    as1[as1.length-1] = a;

	} else {

	    //just copy it over
	    System.arraycopy(as,0,as1,0,as.length);
	    // a is appended after all previous entries.
	    as1[as.length] = a;
	}

	//put it back into the table
	idRecords.put(id,as1);
    }
}
