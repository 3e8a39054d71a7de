package clark.entities;

import clark.editor.ClarkEditor;
import clark.editor.undo.UndoEntry;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.MDefs;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.EntityConverterUndoEvent;
import clark.multiApply.multitool.undo.InsertAttrUndoEvent;
import clark.validator.Validator;
import clark.w3c.dom.CharacterData;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * This class represents the Entity Converting Tool
 *
 *
 */
public class EntityProcessor implements ClarkProcessor {

	/**
	 * Source options
	 *
	 */
	private String xpath = null;
	/**
	 * These are the values held by the query's dir attribute. Any value other than "1" reads as
	 * ENTITY_TO_CHAR.
	 */
	public static final short ENTITY_TO_CHAR = 0;
	public static final short CHAR_TO_ENTITY = 1;
    private short direction;
    private Vector filters;

    /**
	 * An easy lookup table is utilized
	 *
	 */
    private Hashtable bridge;

    /**
     * Any given selection
     *
     */
    private int sourceMode, realCount;
    private Document resultDoc;
    private String resultMessage;
    private boolean isSilentMode = false;

    /**
     * Transaction properties
     *
     */
    private boolean undoRecording = false;
    private BacktrackStack undoEvents = null;

    /**
     * Constructor for the tool
     *
     */
    public EntityProcessor(Document query, int sourceMode) throws Exception {
        // sourceMode must be set before parseDOM, which reads the xpath only in source mode 1.
        this.sourceMode = sourceMode;
        parseDOM(query);
    }

    /**
     * Starts the conversions
     *
     * @return true if any conversion was performed
     */
    public boolean processDoc(Document doc, String docName, String options) {

        // documents handled are processed one by one
        resultDoc = doc;
        LinkedList selection = null;

        // Without an xpath, the whole document element is processed.
        if (xpath == null) {
        	selection = new LinkedList();
            selection.add(doc.getDocumentElement());
        }
        else
        	selection = MainXPath.processXPath(xpath, doc.getDocumentElement());

        if (selection.size() == 0) {
            resultMessage = "No nodes selected for processing.";
            return false;
        }

        // realCount is reset per call and raised inside the conversion methods, so it counts
        // converted references, not nodes.
        realCount = 0;
        EntityConverterUndoEvent ue = null;

        // The undo event is stored only when something changed. undoEvents must be set whenever
        // recording is on.
        if (undoRecording)
            ue = new EntityConverterUndoEvent();

        for (ListIterator li = selection.listIterator(); li.hasNext(); ) {
            ClarkEditor.checkStop();
            processNode((Node)li.next(), ue, null);
        }

        // do the saving...
        if (realCount > 0 && undoRecording)
            undoEvents.addEvent(MDefs.DIALOG_ENTITY_CONVERTER, ue);

        // final message
        resultMessage = (realCount > 0 ? realCount+"" : "No") + " conversions performed.";

        return (realCount > 0);

    }

    /**
     * This method convert an input node based on filters provided
     *
     * @param n
     */
    private void processNode(Node n, EntityConverterUndoEvent eue, UndoManager undo) {

    	NodeList nl;

        // Attributes are visited before children. Node types not listed here are left untouched.
        switch (n.getNodeType()) {

            case Node.ATTRIBUTE_NODE:

                String a = n.getNodeValue();
                String c = convertString(a);
                // An unchanged value produces no undo entries and no events.
                if (a.equals(c)) return;

                if (eue != null)
                	eue.registerTextChange(n);

                if (undo != null) {

                    // The old and new values are recorded as two text changes and then marked as
                    // one replacement.
                    undo.putTextChange(n, a, 0, true);

                    // finally set the new value of the attribute
                    undo.putTextChange(n, c, 0, false);
                    undo.setLastTextChangeEventAsReplacement();

                    // inform attribute engine of enhanced value
                    Hashtable t = new Hashtable();
                    t.put("ATTR", n);
                    t.put("NODE", n.getParentNode());
                    t.put("VALUE", c);
                    ClarkEvent ce =
                        new ClarkEvent(ClarkEvent.ATTR_CHANGE_REQUEST,
                                ClarkEditor.MEMORY.getCurrent(),
                                0,
                                true, ClarkEditor.clarkFrame, t);
                    ClarkEditor.EVENT_MANAGER.topicPublish(ce);

                }
                else
                	n.setNodeValue(c);

                return;

            case Node.CDATA_SECTION_NODE:
            case Node.COMMENT_NODE:
            case Node.TEXT_NODE:

                String t = n.toString();
                String d = convertString(t);
                if (t.equals(d)) return;

                if (eue != null)
                	eue.registerTextChange(n);
                // save old stuff on the correct undo framework
                if (undo != null)
                    undo.putEvent(UndoEntry.REPLACE, n);

                // finally set the new value of the node
                ((CharacterData)n).setData(d);

                // forwardedNode and engine repainting
                if (undo != null)
                    ((ClarkEditor.clarkFrame.treeDesktop.getActiveModel()))
                    	.repaintNode(n);
                return;

            case Node.ELEMENT_NODE:
                nl = n.getChildNodes();
                NamedNodeMap nnm = n.getAttributes();
                for (int i=0; i < nnm.getLength(); i++) {
                    processNode(nnm.item(i), eue, undo);
                }
                for (int i=0; i < nl.getLength(); i++) {
                    processNode(nl.item(i), eue, undo);
                }
                return;


        }

    }

    /**
     * This method converts a given input string according to
     * the filters loaded
     *
     * @param s
     */
    private String convertString(String s) {
    	if (direction == ENTITY_TO_CHAR)
    		return toCharacters(s);
    	else
    		return toEntities(s);
    }

	/**
	 * This method converts a given input string from entities to
	 * characters according to the filters loaded
	 *
	 * @param s
	 */
    private String toCharacters(String s) {

        // Strings without & are returned as they are.
        if (s.indexOf("&") == -1) return s;
        boolean in = false;
        StringBuffer out = new StringBuffer(s.length());
        String temp = "";

        for (int i=0; i < s.length(); i++) {

            // in is true between an & and the next ;, while temp collects the reference. For
            // "a&&amp;b" the first & is flushed as text and "&amp;" is looked up. Every & ... ;
            // sequence raises realCount, even one the table does not know. getChar returns such a
            // sequence unchanged, as with "a & b;".
            if (s.charAt(i) == ';' && in == true) {
                // assumedly, an entity has been found
                in = false;
                out.append(getChar(temp+';'));
                temp = "";
                realCount++;
            }
            else {
            	if (s.charAt(i) == '&') {
            		// check if another & has been previously found
            		if (!in)
                        in = true;
                    else {
                        out.append(temp);
                        temp = "";
                    }
                }

                if (in) temp += s.charAt(i);
                else out.append(s.charAt(i));

            }
        }
        // An unterminated reference at the end is copied as it was.
        if (in) out.append(temp);

        return out.toString();

    }

    /**
     * This method converts a given input string from characters to
     * entities according to the filters loaded
     *
     * @param s
     */
    private String toEntities(String s) {

        StringBuffer out = new StringBuffer(s.length());
        for (int i=0; i < s.length(); i++) {
            String ent = getEntity(s.charAt(i));
            // A replaced character becomes a reference longer than one character. An unknown
            // character comes back as itself, length 1.
            if (ent.length() > 1)
            	realCount++;
            out.append(ent);
        }

        return out.toString();
    }

    /**
     * Looks up the character for an entity reference.
     *
     * @param e
     * @return the character, or the entity itself if unknown
     */
    private String getChar(String e) {
    	Character c = (Character)bridge.get(e);
    	// Unknown references are kept literally.
    	if (c == null) return e;
    	return c.charValue()+"";
    }

    /**
     * Looks up the entity reference for a character.
     *
     * @param c
     * @return the entity, or the character itself if unknown
     */
    private String getEntity(char c) {
    	String str = (String)bridge.get(new Character(c));
    	return (str == null ? c+"" : str);
    }

	/**
	 * This method initializes the conversion table (Hashtable)
	 *
	 */
    private void initConvTable() {

        Vector conv;
        // Keys and values depend on direction. For ENTITY_TO_CHAR a "&name;" String maps to a
        // Character; otherwise a Character maps to the String. getChar and getEntity cast
        // accordingly.
        bridge = new Hashtable(50);
        int number = 0;

        // fill the conversions
        for (int i = 0; i < filters.size(); i++) {

        	conv = EntityManager.importFilter((String)filters.get(i));
            // A filter that failed to load adds nothing. parseDOM rejects the query only when no
            // filter adds anything.
            if (conv.size() == 0)
                continue;

            // parse the file and construct the filter
            for (int j = 0; j < conv.size(); j++) {
                number++;
                Vector line = (Vector)conv.get(j);
                // When two filters define the same key, the later filter in the list wins.
                if (direction == ENTITY_TO_CHAR)
                	bridge.put((String)line.get(0), line.get(2));
                else
                	bridge.put(line.get(2), line.get(0));
            }
        }

    }

    /**
     * This method is runnable without a query, based on the
     * parameters of the source initiated on the mtApply module
     *
     * @param queries the source queries
     * @return true if any conversion was performed
     */
    public boolean processCurrentDoc(LinkedList queries)
    	throws Exception {

        LinkedList list;
        Long cur = ClarkEditor.MEMORY.getCurrent();

        // In source mode 1, a blank xpath means the current document's root element.
        if (sourceMode == 1 &&
        	(xpath == null || xpath.trim().length() == 0)) {
        	list = new LinkedList();
        	list.add(ClarkEditor.MEMORY.getDocument(cur).getDocumentElement());
        }
        else
        	list = UniversalProcessor.retrieveSource(queries, sourceMode, xpath);

        ClarkEditor.MEMORY.getDocumentDTD(cur);
        UndoManager undo =
            ClarkEditor.MEMORY.getDocumentUndo(cur);

        if (list.size() == 0) {
            if (!isSilentMode)
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                    "No nodes selected for processing.",
                    "No Nodes", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // now for each node apply the correct filter
        realCount = 0;
        for (ListIterator li = list.listIterator(); li.hasNext(); ) {
            Node n = (Node)li.next();
            // No EntityConverterUndoEvent is used here. Changes go through the document's
            // UndoManager when it has one.
            processNode(n, null, undo);
        }

        if (!isSilentMode)
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                (realCount > 0 ? realCount+"" : "No") + " conversions performed.",
                "Convertion Result", JOptionPane.INFORMATION_MESSAGE);
        // undoCompleted and revalidation run only after at least one conversion.
        if (undo != null && realCount > 0)
            undo.undoCompleted();

        if (realCount > 0)
            Validator.publishNewErrors(Validator.getCurrentErrors());

		return (realCount > 0);
    }

    /**
     * Returns the resulted DOMDocument
     *
     * @return the result
     */
    public Document getResult() {
        return resultDoc;
    }

    /**
     * Leave it empty - it's not necesary in this tool
     *
     */
    public void setResultMode(int resultMode) { }

    /**
     * Returns the message from the processing specially for this tool
     *
     * @return java.lang.String, the message
     */
    public String getResultMessage() {
        return resultMessage;
    }

    /**
     * Clears the result document and message. The UniversalProcessor
     * obliguates for such a method and for classes implementing
     * ClarkProcessor Interface
     *
     */
    public void clearData() {
        resultDoc = null;
        resultMessage = null;
    }

    /**
     * Reverses any changes made in the Entity Conversion Tool
     *
     * @param doc, the Document to restore changes into
     * @param quietUndo, a boolean to be set to true if undoing is
     * successful, false otherwise. An array must be passed to convert
     * a boolean value between method calls and the value of
     * quietUndo[0] should be read to get the return value.
     * @return the document passed (changed at the same time)
     */
    public Document restoreDocument(Document doc, boolean[] quietUndo) {

    	// quietUndo[0] is set to true whether or not an event was found under key 3.
    	BacktrackStack.Entry it = undoEvents.popEvent(MDefs.DIALOG_ENTITY_CONVERTER);
        if (it != null)
            ((InsertAttrUndoEvent)it.event).recoverNodes();
        quietUndo[0] = true;
        return doc;
    }

    /**
     * The final result log message of this tool
     *
     * @return java.lang.String, the message
     */
    public String getFinalResultMessage() {
        return resultMessage;
    }

    /**
     * This method prepares the internal processor for running with
     * user-given query
     *
     * @param query, the XML query
     * @throws Exception if there was an error parsing the terse query
     * or while initializing the utilities
     */
    public void parseDOM(Document query) throws Exception {
        Element root = query.getDocumentElement();

        if (sourceMode == 1) {

        	// check and set the starting node stuff
        	LinkedList xp = MainXPath.processXPath("xpath/text()", root);
        	// The xpath is read only in source mode 1. It must compile with return type 1, and a
        	// parse error is rethrown with its message.
        	if (xp.size() > 0) {
	        	try {
	        		if (MainXPath.compile(xp.get(0).toString()).getReturnType() != 1)
	        			throw new Exception("XPath Expression does not return a node-set.");
	        	} catch (ParseException e) {
	        		throw new Exception("Invalid XPath expression:\n"+e.getMessage());
	        	}
	        	// Stored trimmed. Otherwise xpath stays null.
	        	xpath = xp.get(0).toString().trim();
            }
        }

        // check for the direction - is it entity to character (default)
        // or, the opposite?
        direction = (root.getAttribute("dir").equals("1") ?
        		CHAR_TO_ENTITY : ENTITY_TO_CHAR);

        // check for the filters to be loaded
        LinkedList fs = MainXPath.processXPath("filter/text()", root);
        filters = new Vector();
        for (ListIterator li = fs.listIterator(); li.hasNext(); ) {
        	filters.add(li.next().toString());
        }

        // prepare the conversion table
        initConvTable();
        // Fails when no listed filter contributed a single row, including when there are no filter
        // elements.
        if (bridge.size() == 0)
        	throw new Exception("No conversion filters loaded!");
    }

    /**
     * When this method is invoked the undo functionality of this class
     * becomes enabled or disabled, and the given backtrack stack is
     * used to record any edits.
     *
     * @param enabled, a boolean to indicate whether so (enabled) or not.
     */
    public void setBackTrackingEnabled(boolean enabled, BacktrackStack bs) {
        // With enabled true, bs must be non-null, because processDoc adds to it after a run that
        // converts something.
        undoRecording = enabled;
        undoEvents = bs;
    }

    /**
     * This method disables the possibility of viewing
     * the results of the tool's work each time in a dialog box
     *
     * @param isSilent
     */
    public void setSilentMode(boolean isSilent) {
        isSilentMode = isSilent;
    }

}
