package clark.shortcut;

import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTree;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.memory.DOMInfo;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.SIProvider;
import clark.multiApply.UniversalProcessor;
import clark.w3c.dom.Document;
import clark.xpath.lib.SetsLib;

import java.awt.Toolkit;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

/**
 * Given an instance of SC query, handles its execution.
 */

public class QueryShortcutManager {

    /**
     * Static cache from query name to loaded document. It is created on first use and checked
     * against the manager's timestamp on each hit.
     */
    private static HashMap queryCash = null;

    /**
     * Gets a query shortcut as a new event.
     * @param qSC  query shortcut to handle
     */
    public static void handleCommand( QueryShortcut qSC ) {

	//if there is no doument, couldn't be queries !
	if ( ClarkEditor.MEMORY.getCurrent() == null ) {
	    Toolkit.getDefaultToolkit().beep();
	    return;
	}

	//if no queries, get out
	if ( qSC.getQueries() == null || qSC.getQueries().size() == 0) {
	    Toolkit.getDefaultToolkit().beep();
	    return;
	}

	//no selection
	TreePath paths[] = null;
	XMLTree tree = ClarkEditor.clarkFrame.treeDesktop.getActiveTree();
	if ( tree != null )
	    paths = tree.getSelectionPaths();

	if ( paths == null || paths.length == 0 ) {
	    Toolkit.getDefaultToolkit().beep();
	    return;
	}

	ClarkEditor.clarkFrame.setStatus("Processing, please wait");

	//----get selected nodes----
	LinkedList sel = new LinkedList();
	for ( int i = 0; i < paths.length; i++ )
	    sel.add(paths[i].getLastPathComponent());

	// Processors receive the list set_order returns, not the raw selection order.
	sel = SetsLib.set_order(sel);

	Vector queries = qSC.getQueries();
	Vector qTypes = qSC.getQTypes();

	//do it
	Vector queryDocuments = new Vector(); //element by element
	DocumentManager dm = DocumentManager.getManager();

	// Every query is loaded before any runs, so one failure aborts the whole command without
	// touching the document.
	for ( int i = 0; i < queries.size(); i++ ) {
	    String query = queries.get(i).toString();

	    try {
		//get the doc for the query
		DOMInfo di = loadQueryDoc(query,dm);
		//failed to get it ?
		if ( di == null )
		    //throw an exception
		    throw new Exception();
		//put it
		queryDocuments.add(di.root);
	    } catch ( Exception ex ) {
		//couldn't get the query, alert the user
		ClarkEditor.clarkFrame.clearStatus();
		JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,"Unable to load a query '"+query+"'!","Error !",JOptionPane.ERROR_MESSAGE);
		return;
	    }
	}

	//got all the queries?
	//compile them
	//   ==========MODE!!!==========================
	Vector ps = compileProcessors(queryDocuments,
				      queries,
				      qTypes,
				      (qSC.isContextUse() ?
				       1 :
				       2),
				      qSC.getSilentMode());

	// A null result means an error dialog was already shown, so nothing is applied.
	if ( ps != null )
	    applyProcessors(ps,sel);

	//and clear status
	ClarkEditor.clarkFrame.clearStatus();
    }

    /**
     * Constructs processors for a given SC query.
     * @param silent   put processor in silen mode ?
     */
    private static Vector compileProcessors (
	/*query docs read previously*/ Vector  queryDocuments,
	/*query strings*/ Vector   queries,
	/*query types*/   Vector   qTypes,
	/* mode */        int      processingMode,
	/*put in silent mode*/ boolean silent ) {

	Vector ps = new Vector();

	//get dtd name
	String dtdName = ClarkEditor.MEMORY.getDocumentDTDName(ClarkEditor.MEMORY.getCurrent());

	for ( int i = 0; i < queryDocuments.size(); i++ ) {
	    // This cast sits outside the try, so a non-Integer type propagates instead of being
	    // reported. The type is read here so the error dialog can name the tool.
	    int type = ((Integer)qTypes.get(i)).intValue();
	    String query = (String) queries.get(i);

	    try {
		//create the processor
		ClarkProcessor proc = UniversalProcessor.constructProcessor(
		  (Document) queryDocuments.get(i),
		  ((Integer)qTypes.get(i)).intValue(),
		  dtdName,
		  processingMode );

		if ( proc == null )
		    //throw a runtime exception
		    throw new Exception("Invalid tool type detected!");

		//set silent mode
		proc.setSilentMode(silent);

		ps.add(proc);

	    } catch ( Exception ex ) {
		//get tool name from its type
		String name = SIProvider.getDefaultToolName(type);
		JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,"Unable to apply query '"+query+"' ("+name+"):\n"+ex.getMessage(),"Invalid Query",JOptionPane.ERROR_MESSAGE);
		return null;
	    }
	}

	return ps;
    }

    /**
     * Sends nodes in selection to resolve to every single query
     * in a vector in order of appearance.
     */
    private static void applyProcessors ( Vector ps, LinkedList sel ) {

	//apply work & report errors
	for ( int i = 0; i < ps.size(); i++ ) {
	    // The first failing processor stops the rest; changes made by earlier ones stay.
	    try {
		//run each processor
		((ClarkProcessor)ps.get(i)).processCurrentDoc(sel);
	    } catch ( Exception ex ) {
		ex.printStackTrace();
		JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,"Error applying query:\n"+ex.getMessage(),"Error !",JOptionPane.ERROR_MESSAGE);
		return;
	    }
	}
    }

    public static DOMInfo loadQueryDoc(String corpName,DocumentManager dm) throws Exception {

	//get name of target
	String names[] = DocumentUtils.splitCorpusAndDoc(corpName);

	// An unavailable document returns null, which handleCommand reports as a load failure.
	if ( !dm.isAvailable(names[0],names[1]) )
	    return null;

	//loads a query for a name in Corp[.Doc] format
	String stamp = dm.getDocTimeStamp(names[0],names[1]);
	DOMInfo inf = null;

	//if no hashmap, create one
	if ( queryCash == null )
	    queryCash = new HashMap();
	else
	    //get value
	    inf = (DOMInfo) queryCash.get(corpName);

	// A cached entry is reused only when its timestamp, as a decimal string, equals the manager's
	// stamp. For example, 42 matches "42".
	if ( inf != null &&
	     Long.toString(inf.getTimeStamp()).equals(stamp) )
	    //got it and right stamp
	    return inf;

	//get it from document manager
	DOMInfo doc = dm.loadDocByDescription(names[0],names[1]);
	//register it
	if ( doc != null )
	    queryCash.put(corpName,doc);
	// A failed load is not cached, and any stale entry stays in the map.
	return doc;
    }
}
