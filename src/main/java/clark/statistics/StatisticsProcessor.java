/*
 * Computes node and word statistics over documents according to a punchcards configuration and
 * returns them as a result DOM. The constructor runs parseDOM, which compiles the selecting XPath
 * into gn, builds the sort keys, reads the output flags and loads the tokenizer with its category
 * filters; every later processing call shares these fields. processDoc selects nodes and sorts and
 * groups them through TreeInsertNodes. In separate mode it builds the result at once, while in
 * united mode it only accumulates and leaves getResult to build one combined result.
 * prepareStatistics and its two helpers fold the value variants gathered in diferentClassesOfSelf
 * into the counts before output.
 */
package clark.statistics;

import clark.editor.ClarkEditor;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.MDefs;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.sort.KeyTableManager;
import clark.sort.keys.ClarkKey;
import clark.sort.keys.KeyLoader;
import clark.sort.keys.SortKey;
import clark.tokenizer.Tokenizer;
import clark.w3c.dom.Attr;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;

public class StatisticsProcessor implements ClarkProcessor
{
    //structure for compiling XPaths
    private GeneralNode gn;
    //structure that manage keys
    private KeyTableManager xpaths;
    /**
     * Stays null when the punchcards name NoTokenizer; prepareStatistics then treats every sorted
     * entry as an element.
     */
    private Tokenizer tokenizer;
    /**
     * Built by the processing calls and handed out once by getResult, which then clears it.
     */
    private Document resultDoc;
    private String resultMessage;
    //output filter structures
    private LinkedList filters;
    /**
     * Sorted CWord entries; prepareStatistics drains this list and replaces it with the entries
     * kept for output.
     */
    private LinkedList sortedNodes;
    /**
     * MDefs.OUTPUT_SEPARATE from the constructor, or another value through setResultMode; only
     * MDefs.OUTPUT_UNITED makes processDoc accumulate instead of building a result per document.
     */
    private int mode;
    /**
     * Node count of the last processed selection, reported by getResultMessage.
     */
    private long nodeCounterSeparate;
    /**
     * Running total across processDoc calls, reported by getFinalResultMessage; processCurrentDoc
     * overwrites it with its own count.
     */
    private long nodeCounterMultiple;
    //sorting stars
    private TreeInsertNodes tins;
    //flags
    /**
     * <B>False</B> = ELEMENT_NAME_INSENSITIVE
     * <B>True</B> =  ELEMENT_NAME_SENSITIVE
     */
    private boolean flag = false;
    /**
     * Collection that store the different different values of selected nodes
     */
    private HashMap diferentClassesOfSelf = new HashMap();
    /**
     * Only the value 1 makes parseDOM read and compile the selecting XPath; it is also passed to
     * UniversalProcessor.retrieveSource.
     */
    private int sourceMode;
    private boolean isSilentMode = false;
    /**
     * Five output switches, all true by default; parseDOM can turn off indexes 0, 2, 3 and 4, and
     * index 1 is never changed here.
     */
    private boolean[] outputFlags;
    private String processedDoc = null;
    
    //for backtracking 
    private boolean undoRecording=false;
    /**
     * Must be set through setBackTrackingEnabled before recording is on or restoreDocument is
     * called.
     */
    private BacktrackStack undoEvents=null;
    

    /**
     * Construct a StatisticsProcessor able to extract statistics from a punchcards file.
     * @param punchcards
     * @param sourceMode
     * @throws Exception when the punchcards file is not valid
     * @see clark.multiApply.ClarkProcessor
     */
    public StatisticsProcessor(Document punchcards, int sourceMode) throws Exception
    {
        this.sourceMode = sourceMode;

        xpaths = new KeyTableManager(true, (byte) 0);
        tokenizer = null;
        this.mode = MDefs.OUTPUT_SEPARATE;
        filters = new LinkedList();
        outputFlags = new boolean[]{true, true, true, true, true};

        // parseDOM needs xpaths, filters and outputFlags to exist already, so it runs after they
        // are initialised; invalid punchcards content surfaces here as an exception.
        parseDOM(punchcards);
        resultMessage = "";
        nodeCounterSeparate = 0;
        nodeCounterMultiple = 0;
    }
    

    /**
     * Selects nodes from one document with the compiled XPath, then either records them for a
     * later united result or builds this document's separate result at once; returns false with a
     * message when nothing is selected.
     */
    public boolean processDoc(Document active, String docName, String docPath){
        Element docElt = active.getDocumentElement();
        LinkedList sourceNodes = MainXPath.execute(gn, docElt);
        
        if (sourceNodes.size() == 0) {
            resultMessage = "No nodes selected by the XPath expression!";
            return false;
        }
        
        resultMessage = "";
        processedDoc = docName;

        // The multiple counter sums over documents, e.g. 4 then 6 nodes give 10, while the
        // separate counter holds only the last document's 6.
        nodeCounterMultiple += sourceNodes.size();
        nodeCounterSeparate = sourceNodes.size();
        
        // The whole document is recorded before any statistics are computed, so restoreDocument
        // can return it.
        if (undoRecording){
            undoEvents.addEvent(MDefs.DIALOG_STATISTIC, active); 
        }
        
        if (mode == MDefs.OUTPUT_UNITED) {
            if (tins == null) {
                tins = new TreeInsertNodes();
            }
            // United mode only feeds the shared tree, and value variants keep accumulating across
            // documents; getResult assembles the output later.
            tins.sortList(sourceNodes, xpaths.getKeys(), diferentClassesOfSelf, true);
        } else {
            // Separate mode starts each document with empty variant groups, so counts from earlier
            // documents are not merged in.
            diferentClassesOfSelf.clear();
            if (tins == null) {
                tins = new TreeInsertNodes();
            }

            sortedNodes = tins.sortList(sourceNodes, xpaths.getKeys(), diferentClassesOfSelf, false);
            tins.Clear();
            
            WordCounting sc = new WordCounting(tokenizer, filters);
            prepareStatistics(sc, tokenizer);

            resultDoc = new HashOutPutSeparate(sc, sortedNodes, outputFlags).getDOMResult(docName);
        }
        return true;
        
    }

    /**
     * Process the 'current' document.
     * @param sourceNodes
     * @return
     * @throws Exception
     */
    public boolean processCurrentDoc(LinkedList sourceNodes) throws Exception {
        // Works on nodes supplied by the caller, filtered through retrieveSource by sourceMode and
        // gn, and opens the result window; unlike processDoc it does not clear
        // diferentClassesOfSelf first.
        sourceNodes = UniversalProcessor.retrieveSource(sourceNodes, sourceMode, gn);
        if (sourceNodes.size() == 0){
            // In silent mode the empty selection is reported only through the false return value.
            if (!isSilentMode) {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "No nodes selected by the XPath expression!",
                        "Statistics", JOptionPane.INFORMATION_MESSAGE);
            }
            return false;
        }
        
        Long ind = ClarkEditor.MEMORY.getCurrent();
        String docName = ClarkEditor.MEMORY.getDocumentDescription(ind);

        nodeCounterSeparate = sourceNodes.size();
        nodeCounterMultiple = sourceNodes.size();
        sortedNodes = new TreeInsertNodes().sortList(sourceNodes, xpaths.getKeys(), diferentClassesOfSelf, false);
        
        WordCounting sc = new WordCounting(tokenizer, filters);
        prepareStatistics(sc, tokenizer);
        HashOutPut h = new HashOutPut(sc, sortedNodes, outputFlags);
        resultDoc = h.getDOMResult(docName);
        h.setVisible(true);
        
        return nodeCounterSeparate > 0;
    }

    /**
     * Returns the pending result once; a second call without new processing yields the empty
     * result DOM for processedDoc.
     */
    public Document getResult(){
        // In united mode the accumulated tree is finalised here and then dropped, so the next
        // batch starts a fresh tree.
        if (mode == MDefs.OUTPUT_UNITED && tins != null) {
            sortedNodes = tins.finalMulty();
            tins.Clear();
            tins = null;
            WordCounting sc = new WordCounting(tokenizer, filters);
            prepareStatistics(sc, tokenizer);
            resultDoc = new HashOutPutSeparate(sc, sortedNodes, outputFlags).getDOMResult("UNITED");
        }
        
        //there are no results - return the XML containing <nodes>0</nodes>
        if (resultDoc == null)
            resultDoc = HashOutPut.getEmptyResultDOM(processedDoc);
        //the user obtained the result - erase the pointer to it, to allow gc to destroy it.  
        Document d = resultDoc;
        resultDoc = null;
        return d;
    }


    public void setResultMode(int mode){
        this.mode = mode;
        
    }

    public void clearData(){
        ClarkEditor.runGC(false);
    } 

    /**
     * An empty resultMessage means the last call succeeded, so the count of the last selection is
     * reported instead, e.g. 12 gives a message starting with 12 nodes.
     */
    public String getResultMessage(){
        if (!resultMessage.equals("")) {
            return resultMessage;
        } else {
            return new StringBuffer().
                    append(nodeCounterSeparate).
                    append(" nodes  processed!").toString();
        }
    }

    public String getFinalResultMessage(){ 
        return new StringBuffer().
                append(nodeCounterMultiple).
                append(" nodes processed!").toString();
    }


    /**
     * Reads the punchcards in a fixed order: selecting XPath and case flag, exactly one keys
     * element, optional output filter, then the tokenizer; the first invalid part aborts with an
     * exception.
     */
    public void parseDOM(Document active) throws Exception{
        if (sourceMode == 1) {
            // A missing attribute, or any value other than true, leaves name matching case
            // insensitive.
            LinkedList l2 = MainXPath.processXPath("/xpath/@Element_Name_Sensitive", active.getDocumentElement());
            if (l2.size() == 0){
                flag = false;
            } else if (((Attr) l2.get(0)).getValue().equals("true")) {
                flag = true;
            } else {
                flag = false;
            }

            l2 = MainXPath.processXPath("/xpath/text()", active.getDocumentElement());

            //there are no xpath expressions
            if (l2.size() == 0 || l2.get(0).toString().trim().length() == 0) {
                throw new Exception("XPath not specified!");
            }

            try {
                gn = MainXPath.compile(l2.get(0).toString());
            } catch (ParseException e) {
                throw new Exception("Invalid XPath expression:\n" + e.getMessage());
            }
        }


        //construct the keys
        LinkedList keys = MainXPath.processXPath("/keys", active.getDocumentElement());
        if ((keys.size() == 0) || (keys.size() > 1)) {
            throw new Exception("Invalid query, there are no key or many keys Element !");
        }
        
        keys = constructKeys((Node) keys.get(0));
        xpaths.setData(keys);
        xpaths = new KeyTableManager(true, (byte) 0, keys);

        //OutPut filter 
        keys = MainXPath.processXPath("/outputFilter", active.getDocumentElement());
        if (keys.size() > 0) {
            Element tmpE = (Element) keys.getFirst();
            // Only the value n disables a flag; any other value keeps it enabled.
            outputFlags[0] = !tmpE.getAttribute("cat").equals("n");
            outputFlags[2] = !tmpE.getAttribute("num").equals("n");
            outputFlags[3] = !tmpE.getAttribute("per").equals("n");
            outputFlags[4] = !tmpE.getAttribute("keyval").equals("n");
        }


        hasValidTokenizer(active);
    }


    /**
     * Loads the named tokenizer from ClarkEditor.MEMORY, compiling it if it is neither compiled
     * nor primitive, then adds each listed category to filters after checking that the tokenizer
     * has it.
     */
    private void hasValidTokenizer(Document active) throws Exception{
        boolean find = false;
        LinkedList tmpList = MainXPath.processXPath("/tokenizer/name/text()", active.getDocumentElement());

        if (tmpList.size() == 0) {
            throw new Exception("Missing Tokenizer!");
        } else {
            String tokName = tmpList.get(0).toString();
            // NoTokenizer leaves tokenizer null and skips the category list entirely.
            if (tokName.equals("NoTokenizer")) {
                return;
            }
            String err = "";
            if (!hasTokenizer(tokName)) {
                throw new Exception("Missing Tokenizer " + tokName + " in the system!");
            } else {
                tokenizer = ClarkEditor.MEMORY.getTokenizer(tokName);
                if (tokenizer.isCompiled() || tokenizer.isPrimitive()) {
                    find = true;
                } else {
                    // savecomp returns the error text that is thrown below if compilation still
                    // does not succeed.
                    err = tokenizer.savecomp();
                    if (tokenizer.isCompiled()) {
                        find = true;
                    }
                }
            }
            if (find == false) {
                throw new Exception(err);
            }

            tmpList = MainXPath.processXPath("/tokenizer/item/text()", active.getDocumentElement());
            Vector categ = new Vector(tokenizer.getCats());
            // Categories are checked in order; the first unknown one aborts, and the earlier ones
            // are already in filters.
            for (int count = 0; count < tmpList.size(); count++) {
                if (!categ.contains(tmpList.get(count).toString())) {
                    throw new Exception("Missing " + tmpList.get(count).toString() + " tokenizer category !");
                } else {
                    filters.add(tmpList.get(count).toString());
                }
            }
        }
        tokenizer = tokenizer;
    }

    /**
     * Transform keys elements in keys(ClarkKey objects)
     * using the elements childs.
     * @param n
     * @throws Exception
     * @return
     */
    private LinkedList constructKeys(Node n) throws Exception{
        // Every child of the keys element is cast to Element and validated through
        // readKeyStatisticsProcessor.
        NodeList nl = n.getChildNodes();
        LinkedList keys = new LinkedList();
        for (int count = 0; count < nl.getLength(); count++) {
            StringBuffer mes = new StringBuffer();
            try {
                keys.add(readKeyStatisticsProcessor((Element) nl.item(count), mes, false));
            }catch (Exception e) {
                // Rows are reported from 1, so a failing first child gives row 1.
                throw new Exception("Key number at row " + (count + 1)+" is not valid:\n" + e.getMessage());
            }
        }
        if (keys.size() == 0) {
            throw new Exception("Missing key Node !");
        }
        return keys;
    }


    /**
     * Drains sortedNodes and rebuilds it with the entries to output; with a tokenizer, text
     * entries are added to sc as words and are not put back, while the other entries pass through
     * howDisplayTheResult.
     */
    public void prepareStatistics(WordCounting sc, Tokenizer tok){
        if (tok != null) {
            // text words are counted, the other nodes are collected
            LinkedList l2 = new LinkedList();
            while (sortedNodes.size() != 0) {
                // checkStop lets a long run be stopped between entries; the branch without a
                // tokenizer does not call it.
                ClarkEditor.checkStop();
                CWord z = (CWord) sortedNodes.removeFirst();
                if(z.isText()){
                   howDisplayTheTextResult(z);
                   sc.addWord(z.getWord(), z.getCounter());
                }else{
                    howDisplayTheResult(sc, l2, z);
                }
            }
            sortedNodes = l2;
        } else {
            LinkedList l2 = new LinkedList();
            while (sortedNodes.size() != 0) {
                CWord z = (CWord) sortedNodes.removeFirst();
                howDisplayTheResult(sc, l2, z);
            }
            sortedNodes = l2;
        }
    }

    /**
     * Adds the counts of all recorded variants of a text value to its own count, e.g. counter 3
     * with variants a=2 and b=1 becomes 6.
     */
    private void howDisplayTheTextResult(CWord zz){
        // Variant groups for text values are keyed by 0 followed by the key value; element values
        // use the prefix 1.
        Object ob = diferentClassesOfSelf.get(new StringBuffer().append(0).append(zz.getKeyValue()).toString());
        if (ob != null) {
            int counter = zz.getCounter();
            HashMap have = (HashMap) ob;
            Iterator the = have.keySet().iterator();
            while (the.hasNext()) {
                String key = (String) the.next();
                counter += ((Integer) have.get(key)).intValue();
            }
            zz.setCounter(counter);
        }
    }

    /**
     * Appends z to l2 and reports counts to sc; how recorded variants are handled depends on flag.
     */
    private void howDisplayTheResult(WordCounting sc, LinkedList l2, CWord z){
        boolean isText = false;
        Object ob;
        if(z.isText()){
            ob = diferentClassesOfSelf.get(new StringBuffer().append(0).append(z.getKeyValue()).toString());
            isText = true;
            
        } else{
            ob = diferentClassesOfSelf.get(new StringBuffer().append(1).append(z.getKeyValue()).toString());
        }
        // Insensitive: variants are merged into z, e.g. word Item with count 2 and variant ITEM=1
        // becomes Item,ITEM with count 3; HashMap iteration decides the order of the appended
        // names.
        if (!flag) {
            if (ob != null) {
                StringBuffer docName = new StringBuffer(z.getWord());
                int counter = z.getCounter();
                HashMap have = (HashMap) ob;
                Iterator the = have.keySet().iterator();
                while (the.hasNext()) {
                    String key = (String) the.next();
                    docName.append(new StringBuffer().
                            append(",").
                            append(key).toString());
                    counter += ((Integer) have.get(key)).intValue();
                }
                z.setWord(docName.toString());
                z.setCounter(counter);
                l2.add(z);
                sc.addElNumber(z.getCounter());
            } else {
                l2.add(z);
                sc.addElNumber(z.getCounter());
            }
        } else {
            // Sensitive: each variant becomes its own CWord with its own count, placed ahead of z,
            // and each of those counts goes to sc.
            if (ob != null) {
                Iterator the;
                HashMap have = (HashMap) ob;
                the = have.keySet().iterator();
                while (the.hasNext()) {
                    String key = (String) the.next();
                    int counter = ((Integer) have.get(key)).intValue();
                    l2.add(new CWord(key, z.getKeyValue(), counter,isText));
                    sc.addElNumber(counter);
                }
                l2.add(z);
                sc.addElNumber(z.getCounter());
            } else {
                l2.add(z);
                sc.addElNumber(z.getCounter());
            }
        }
    }



    /*******  Static facility methods *****/

    public static boolean hasTokenizer(String tokName){
        Tokenizer t = ClarkEditor.MEMORY.getTokenizer(tokName);
        if (t != null) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Reads one key element with KeyLoader, rejects an empty expression and compiles it only to
     * check the syntax; the compiled form is discarded.
     */
    public static ClarkKey readKeyStatisticsProcessor(Element key, StringBuffer mesage, boolean look4DocRef)throws Exception{
        boolean stat = true;
        byte type = 0;

        SortKey tmpK = (SortKey) KeyLoader.readKey(key, type, mesage, stat);
        String xQuery = tmpK.getKey();
        if (xQuery.equals("")) {
            throw new Exception("XPath not specified!");
        }
        //verify the xQuery
        try {
            MainXPath.compile(xQuery);
        } catch (ParseException e) {
            throw new Exception("Invalid XPath expression:\n" + e.getMessage());
        }
        if (look4DocRef) {
            return tmpK;
        } else {
            return tmpK;
        }
    }


    /**
     * Checks a tokenizer name without keeping the tokenizer: it must be non-empty, present in
     * memory, and compiled, primitive or compilable.
     */
    public static void readTokenizer(String tokName) throws Exception{
        if (tokName.equals("")) {
            throw new Exception("Missing Tokenizer!");
        }
        if (!hasTokenizer(tokName)) {
            throw new Exception("Missing Tokenizer '" + tokName + "' in the system!");
        } else {
            Tokenizer t = ClarkEditor.MEMORY.getTokenizer(tokName);
            if (! (t.isCompiled() || t.isPrimitive())) {
                String err = t.savecomp();
                if (!t.isCompiled()) {
                    throw new Exception(err);
                }
            }
        }
    }

    /**
     * Only checks that a filter of that name exists in ClarkEditor.MEMORY.
     */
    public static void readFilter(String fName) throws Exception{
        if (fName.equals("")) {
            throw new Exception("Missing Filter!");
        }
        if (ClarkEditor.MEMORY.getFilter(fName) == null) {
            throw new Exception("Missing Filter '" + fName + "' in the system!");
        }
    }

    public void setSilentMode(boolean enable){
        isSilentMode = enable;
    }

    /**
     * When enabled, processDoc pushes each processed document onto undoEvents under
     * MDefs.DIALOG_STATISTIC.
     */
    public void setBackTrackingEnabled(boolean enabled, BacktrackStack undoEvents) {
        this.undoRecording=enabled; 
        this.undoEvents=undoEvents;
    }
    
    /**
     * Pops the latest statistics event and returns the document that processDoc stored; needs a
     * stack set through setBackTrackingEnabled.
     */
    public Document restoreDocument(Document doc, boolean []textUndoState){
        BacktrackStack.Entry e=undoEvents.popEvent(MDefs.DIALOG_STATISTIC);
        textUndoState[0]=true; //make sure the text undo state is always true
        
        return (Document) e.event; 
    }
}
