/*
 * Inserts copies of source nodes, or values taken from them, into XML documents at nodes picked by
 * a target XPath, as a new parent, child, sibling or attribute, optionally removing the sources
 * afterwards. The constructor runs parseDOM, which reads, validates and compiles every setting
 * from a control document. processCurrentDoc works on the editor's current document through its
 * tree model and undo manager, while processDoc is called once per document in batch runs. Both
 * fill lSource and lTarget and then call process, which pairs them all-to-each or each-to-each.
 * intMode decides where sources come from: the same document (PARENT), every listed file (CHILD),
 * or the listed file paired with the target by index (other values). Counters, warnings and
 * bChange build up across calls and feed the result-message methods.
 */
package clark.xpathTools.xpathTransformation;

import clark.editor.ClarkEditor;
import clark.editor.XMLTable.XMLTableModel;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.editor.undo.UndoEntry;
import clark.editor.undo.UndoManager;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.loader.Loader;
import clark.loader.XMLParser;
import clark.memory.DOMInfo;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.MDefs;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.XPathTransformationUndoEvent;
import clark.validator.Validator;
import clark.w3c.dom.Attr;
import clark.w3c.dom.CharacterData;
import clark.w3c.dom.Document;
import clark.w3c.dom.DocumentFragment;
import clark.w3c.dom.Element;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.w3c.dom.Text;
import clark.xpath.AtomicObject;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;

public class XPathTransformationProcessor implements ClarkProcessor{
    
    /**
     * bDISABLE and sDISABLE are the starting values of settings that parseAll may overwrite;
     * bCHILD and bSIBLING select the branch taken by addChildSibling.
     */
    private final static boolean bDISABLE=false;
    private final static String sDISABLE="$$^##";
    private final static boolean bCHILD=true;
    private final static boolean bSIBLING=false;
    
    /**
     * These values serve both shAs (where sources are placed) and intMode (where sources come
     * from); intMode is only compared with PARENT, CHILD and SIBLING.
     */
    public final static int PARENT=0;
    public final static int CHILD=1;
    public final static int SIBLING=2;
    public final static int ATTRIBUTE=3;
    
    /**
     * Stays -1 until parseDOM reads the tmode text.
     */
    private int intMode=-1;
    
    private String sXPathTarget=sDISABLE;
    private String sXPatchSource=sDISABLE;
    private boolean bRelative=bDISABLE;
    /**
     * Read from the target element's as attribute; parseAll throws for any value outside
     * PARENT..ATTRIBUTE.
     */
    private short shAs=(short)-1;
    private String sAt=sDISABLE;
    /**
     * Holds "AlltoEach" or "EachToEach"; when the NodeToNode attribute is neither, it keeps
     * sDISABLE, and process then uses each-to-each pairing.
     */
    private String sAllEach=sDISABLE;
    private boolean bEquals=bDISABLE;
    /**
     * Only the value "Move" leads to removing sources; any other Operation value behaves as a
     * copy.
     */
    private String sCopyMove=sDISABLE;
    private boolean bIncludeTr=bDISABLE;
    private boolean bXml=bDISABLE;
    /**
     * Parallel lists: parseAll adds one entry to each per file element, so index i of vSourceFiles
     * belongs to index i of vTargetFiles.
     */
    private Vector vSourceFiles=new Vector();
    private Vector vTargetFiles=new Vector();
    
    /**
     * Compiled in parseDOM; validateXPathXml also assigns gnSource while checking syntax, but
     * parseDOM compiles it again afterwards for an XPath source.
     */
    private GeneralNode gnSource=null;
    private GeneralNode gnTarget=null;
    
    private boolean isSilentMode=false;

    /**
     * lTarget holds the target nodes; determineChild sets entries to null once they have been
     * grouped under a new parent, so the list keeps its size.
     */
    private LinkedList lTarget=null;
    /**
     * lSourceAtomicObject keeps raw XPath results, and lSource keeps the filtered items, each
     * either a Node or a String.
     */
    private LinkedList lSourceAtomicObject=new LinkedList();
    private LinkedList lSource=null;
    /**
     * Operations counted for the current document and for all finished documents; processDoc moves
     * the first into the second.
     */
    private int intCountForDocument=0;
    private int intCountForAllDocuments=0;
    Document dResult=null;
    private String sWarning="";
    
    /**
     * Set by processCurrentDoc; with intMode PARENT it routes every insertion through the tree
     * model and undo manager instead of plain DOM calls.
     */
    private boolean bCurrent=bDISABLE;
    
    /**
     * Both are set only by processCurrentDoc; when model is null, removeNode falls back to plain
     * DOM calls.
     */
    private UndoManager undo=null;
    private XMLTreeModelZ model=null;

    private boolean bChange=bDISABLE;

    /**
     * Both are set together by setBackTrackingEnabled; process builds and pushes an undo event
     * only when undoRecording is true.
     */
    private boolean undoRecording=false;
    
    private BacktrackStack undoEvents=null;
    
    /**
     * Any invalid setting in dPROC makes the constructor throw, so a created processor always has
     * compiled expressions.
     */
    public XPathTransformationProcessor(Document dPROC) throws Exception{
        
        parseDOM(dPROC);
    }
    
    /**
     * Runs one transformation on the editor's current document, shows a summary dialog, and
     * returns whether anything was changed.
     */
    public boolean processCurrentDoc(LinkedList lTGT) throws Exception{
        
        intCountForDocument=0;
        
        // lTGT is only checked for null; its elements are not read.
        if(lTGT==null) throw new Exception("jdoe");
        
        undo=ClarkEditor.MEMORY.getDocumentUndo(ClarkEditor.MEMORY.getCurrent());
        model=(XMLTreeModelZ)ClarkEditor.clarkFrame.treeDesktop.getActiveTree().getModel();
        
        if(!bXml) {
        
            // PARENT reads the source from the current document and CHILD loads every listed file;
            // for other modes lSourceAtomicObject is left as it is.
            if(intMode==PARENT) prepareLocalSource(null);
            else if (intMode==CHILD) prepareExternalSource();

            // The source is prepared before the target because relative PARENT targets are
            // evaluated against the first source result.
            prepareTarget(null);
            preprocessSource();
        } else {
    
            // With an XML fragment source there are no XPath results to filter, so prepareXML
            // fills lSource directly.
            prepareXML();
            prepareTarget(null);
        }
        
        bCurrent=true;
        // The raw source results are no longer needed once lSource and lTarget are built.
        lSourceAtomicObject=null;
        
        process();
        
        // lTarget.size also counts entries that determineChild set to null, because setting an
        // element does not shrink the list.
        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,sWarning+"\n Valid processed target nodes = "+lTarget.size()+
                                            "\n Valid processed source nodes = "+lSource.size());
        ClarkEditor.clarkFrame.treeDesktop.getActiveTree();
        ((XMLTableModel)ClarkEditor.clarkFrame.m_xmlAttribTable.getModel()).refreshTable();
        return bChange;
    }

    /**
     * Batch entry point: dPROC is both the source document (for PARENT mode) and the target
     * document.
     */
    public boolean processDoc(Document dPROC,String szFileMemory,String szFileSystem){
        
        dResult=dPROC;
        // The previous document's count is added to the total before it is reset; for example,
        // with 3 operations in document one and 5 in document two, getFinalResultMessage reports
        // 8.
        intCountForAllDocuments+=intCountForDocument;
        intCountForDocument=0;
        
        // The XML fragment is parsed again for each document, so every document gets fresh source
        // nodes.
        if(!bXml)  processSource(dPROC, szFileMemory);
        else prepareXML();

        prepareTarget(dPROC);
        process();
      
        return bChange;
    }
    
    /**
     * Pairs sources with targets, records an undo event if enabled, and for a same-document Move
     * removes the sources afterwards.
     */
    private void process() {

        boolean bSuccess=bDISABLE;
        
    //generate undo event
        XPathTransformationUndoEvent undoEvent=null;
        if(undoRecording) {
            undoEvent=new XPathTransformationUndoEvent();
            // The event stores the placement kind; for PARENT and ATTRIBUTE it also holds the
            // target list, and for ATTRIBUTE the attribute name.
            undoEvent.setKind(shAs);
            if(shAs==PARENT||shAs==ATTRIBUTE) undoEvent.setTarget(lTarget);
            if(shAs==ATTRIBUTE) undoEvent.setName(sAt);
        }
        
        // XML sources are never removed afterwards
        if(bXml) processAllToEach(undoEvent);
        else if(sAllEach.equals("AlltoEach")) bSuccess=processAllToEach(undoEvent);
        else bSuccess=processEachToEach(undoEvent);
    //add undo event
        if(undoRecording) {
            // The event is pushed only after all insertions, so it holds every node added in this
            // call.
            undoEvents.addEvent(MDefs.DIALOG_XPATH_TRANSFORMATION,undoEvent);
        }

        // bSuccess stays false when the user declines a size mismatch, so nothing is removed then;
        // ATTRIBUTE sources are removed earlier, in prepareSourceAttrValue.
        if(bSuccess&&sCopyMove.equals("Move")&&shAs!=ATTRIBUTE&&intMode==PARENT&&lTarget.size()!=0) {
   
            removeNode();
        }
    }
    
    /**
     * String entries come from non-node results or attribute values and have no node to remove.
     */
    private void removeNode() {
        
        for (int i=0;i<lSource.size();i++) {
            
            if(lSource.get(i).getClass().getName().equals("java.lang.String")) continue;
            Node nSource=(Node)lSource.get(i);
            
            if(nSource.getNodeType()==Node.ATTRIBUTE_NODE) {
        
                Node nParent=nSource.getParentNode();
                // With a tree model, each removal records an undo entry first and then goes
                // through the model so the view stays in step.
                if(model!=null) undo.putEvent(UndoEntry.DELETE_ATTR,nSource);
                ((Element)nParent).removeAttributeNode((Attr)nSource);
                 bChange=true;
            } else {
                
                // With IncludeSubTree the whole subtree is deleted; otherwise only the node goes
                // and its children are kept under the parent.
                if(bIncludeTr) {
                
                    if(model!=null) {
                        undo.putEvent(UndoEntry.DELETE,nSource);
                        model.deleteNode(nSource);
                    } else nSource.getParentNode().removeChild(nSource);
                    
                    bChange=true;
                } else {
                    
                    if(model!=null) {
                        undo.putEvent(UndoEntry.DELETE_SINGLE,nSource);
                        model.removeNode(nSource,false);
                    } else removeSimpleNode(nSource.getParentNode(),nSource);

                    bChange=true;
                }
            }
        }
        
    }
    
    /**
     * Moves the node's children into its parent and then removes the node itself; the children are
     * appended after the parent's last child, not placed where the node was.
     */
    private void removeSimpleNode(Node nParentNode,Node nNodeToRemove) {

        NodeList children=nNodeToRemove.getChildNodes();
        Node child;
        if(children!=null) {
            for(int i=0;i<children.getLength();i++) {
            
                    child=children.item(i);
                    nParentNode.appendChild(child);
            }
        }
        
        nParentNode.removeChild(nNodeToRemove);
    }
    
    /**
     * Every target receives every source; for example, 2 targets and 3 CHILD sources give 6
     * insertions and add 6 to intCountForDocument.
     */
    private boolean processAllToEach(XPathTransformationUndoEvent undoEvent) {

        // For ATTRIBUTE, all sources are first joined into one string, so each target receives a
        // single value.
        if(shAs==ATTRIBUTE) prepareSourceAttrValue();
        // For PARENT, only the first source is used, because each group of targets can get only
        // one new parent.
        if(shAs==PARENT&&lSource.size()!=0) {
        
            LinkedList lTmp=new LinkedList();
            lTmp.add(lSource.get(0));
            lSource=lTmp;
        }
        
        // bChange is set before the loops whenever both lists are non-empty.
        if(lTarget.size()!=0&&lSource.size()!=0) bChange=true;
        for (int i=0;i<lTarget.size();i++) {

            for(int j=0;j<lSource.size();j++) {
                
                // ClarkEditor.checkStop is polled once for each source-target pair.
                ClarkEditor.checkStop();
                switch(shAs) {
                    
                    // Targets already grouped by an earlier addParent call are null here, and
                    // addParent returns at once for them.
                    case PARENT:addParent((Node)lSource.get(j),lTarget.get(i));break;
                    case CHILD:addChildSibling(lSource.get(j),(Node)lTarget.get(i),bCHILD,undoEvent);break;
                    case SIBLING:addChildSibling(lSource.get(j),(Node)lTarget.get(i),bSIBLING,undoEvent);break;
                    case ATTRIBUTE:addAttribute(lSource.get(j),(Node)lTarget.get(i));break;
                }
            }    
        }
        
        return true;
    }

    /**
     * Pairs the i-th source with the i-th target and stops at the shorter list; for example, 5
     * targets and 3 sources give 3 operations.
     */
    private boolean processEachToEach(XPathTransformationUndoEvent undoEvent) {
        
        if (bEquals) {
            
            if(lSource.size()!=lTarget.size()) {
             
                // The confirmation prompt appears only for same-document work on the current
                // document outside silent mode; in all other cases the mismatch is only added to
                // sWarning.
                if(intMode==PARENT&&bCurrent&&isSilentMode==bDISABLE) {
        
                    int nAns=JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame," Size of source nodes and target"+
                                            " nodes are different!  Continue processing ?","XPathTransformation",JOptionPane.YES_NO_OPTION);

                    if(nAns==JOptionPane.NO_OPTION) {

                        return bDISABLE;
                    }
                }
                
                sWarning+="\n Size of source nodes and target nodes are different! ";
            }
        }
        
        if(lTarget.size()!=0&&lSource.size()!=0) bChange=true;
        for (int i=0;i<lTarget.size();i++) {

            // The loop ends once the sources run out, so extra targets are left untouched.
            if(lSource.size()==i) break;
            ClarkEditor.checkStop();
            switch(shAs) {
                
                case PARENT: addParent((Node)lSource.get(i),lTarget.get(i));break;
                case CHILD: addChildSibling(lSource.get(i),(Node)lTarget.get(i),bCHILD,undoEvent);break;
                case SIBLING:addChildSibling(lSource.get(i),(Node)lTarget.get(i),bSIBLING,undoEvent);break;
                case ATTRIBUTE: addAttribute(lSource.get(i),(Node)lTarget.get(i));break;
            }    
        }
        
        return true;
    }

    /**
     * Creates one shallow copy of the source as a new parent for every target sharing oTarget's
     * parent; for example, with targets a and b under P and c under Q, the first call wraps both a
     * and b at the end of P, and the call for c wraps c alone.
     */
    private void addParent(Node nSource,Object oTarget) {

        if(oTarget==null) return;

        Node nCurrent=(Node)oTarget;
        LinkedList lCurrentChildren=determineChild(nCurrent.getParentNode());
        Node nNew=adoptSubtreeTHIN(((Node)oTarget).getOwnerDocument(),nSource);
        
        if(intMode==PARENT&&bCurrent) addParentCurrent(nNew,lCurrentChildren);
        else {
            
            ((Node)oTarget).getParentNode().appendChild(nNew); 
            // The count grows by the number of targets moved, not by one.
            intCountForDocument+=lCurrentChildren.size();
            // Appending a node that is already in the tree moves it, so each grouped target leaves
            // its old position and goes into the new parent.
            for(int i=0;i<lCurrentChildren.size();i++) nNew.appendChild((Node)lCurrentChildren.get(i));
            
            bChange=true;
        }
    }

    /**
     * The tree model performs the move itself, and one INSERT_SINGLE undo entry covers the new
     * parent.
     */
    private void addParentCurrent(Node nNew,LinkedList lCurrentChildren) {

        intCountForDocument+=lCurrentChildren.size();
        
        model.changeParent((Element)nNew,lCurrentChildren);
            undo.putEvent(UndoEntry.INSERT_SINGLE,nNew);
    }

    /**
     * Collects, by identity, the targets whose parent is nCurrentParent and consumes them by
     * setting their lTarget entries to null, so no target is grouped twice.
     */
    private LinkedList determineChild(Node nCurrentParent) {

        LinkedList lTmp=new LinkedList();

        for(int i=0;i<lTarget.size();i++) {
    
            Object oCurrent=lTarget.get(i);
            if(oCurrent==null) continue;

            Node nCurrent=(Node)oCurrent;

            if(nCurrent.getParentNode()==nCurrentParent) {
        
                lTmp.add(nCurrent);
                lTarget.set(i,null);
            }
        }
        
        return lTmp;
    }

    /**
     * Every call inserts a new copy, so one source can be placed at many targets; each call counts
     * as one operation.
     */
    private void addChildSibling(Object oSource,Node nTarget,boolean bChild,XPathTransformationUndoEvent undoEvent) {

        intCountForDocument++;
        
        Object oChildSibling=null; 
            
        Node nNew=null;

        // String sources become text nodes in the target document.
        if(oSource.getClass().getName().equals("java.lang.String")) nNew=nTarget.getOwnerDocument().createTextNode((String)oSource);
        else {
        
            Node nSource=(Node)oSource;
            // Only XPath node sources without IncludeSubTree get the shallow copy; XML fragment
            // nodes are always copied with their subtree.
            if(!bIncludeTr&&!bXml) nNew=adoptSubtreeTHIN(nTarget.getOwnerDocument(),nSource);
            else nNew=Loader.adoptSubtree(nTarget.getOwnerDocument(),nSource);
        }
    
        appendChildSiblingAtPosition(nTarget,nNew,bChild);
        // Each inserted node is kept in the event so that restoreDocument can recover the state
        // later.
        if(undoRecording) undoEvent.addNode(nNew);
    }
    
    /**
     * In child mode sAt is parsed as an index, and the node is appended at the end when getChildAt
     * yields null. In sibling mode, "before" inserts ahead of the target, and any other value
     * inserts ahead of its next sibling or appends to the parent when the target is last.
     */
    private void appendChildSiblingAtPosition(Node nTarget,Node nNew,boolean bChild) {

        Object oChildSibling=null;

        if(intMode==PARENT&&bCurrent) appendChildSibligCurrent(nTarget,nNew,bChild);
        else {

            if(bChild) {
            
                oChildSibling=nTarget.getChildAt(new Integer(sAt));
                if(oChildSibling==null) nTarget.appendChild(nNew);
                else nTarget.insertBefore(nNew,(Node)oChildSibling);
            } else {

                if(sAt.equals("before")) nTarget.getParentNode().insertBefore(nNew,nTarget);
                else {
                
                    oChildSibling=nTarget.getNextSibling();
                    if(oChildSibling!=null) ((Node)oChildSibling).getParentNode().insertBefore(nNew,(Node)oChildSibling);
                    else nTarget.getParentNode().appendChild(nNew);
                }
            }
        }
    }
    
    /**
     * Positions go through the tree model; for a target at index 2, "before" inserts at 2,
     * shifting the target to 3, and "after" inserts at 3.
     */
    private void appendChildSibligCurrent(Node nTarget,Node nNew,boolean bChild) {

        if(bChild) {

            Integer intAt=new Integer(sAt);

            model.insertNode(nNew,nTarget,intAt);
        } else {

            int idx=model.getIndexOfChild(nTarget.getParentNode(),nTarget);
            if(sAt.equals("before")) model.insertNode(nNew,nTarget.getParentNode(),idx);
            else model.insertNode(nNew,nTarget.getParentNode(),++idx);
        }

        // The undo kind follows the copy kind chosen in addChildSibling: INSERT for full subtrees,
        // INSERT_SINGLE for shallow copies.
        if((bIncludeTr) || (bXml)) undo.putEvent(UndoEntry.INSERT,nNew);
        else undo.putEvent(UndoEntry.INSERT_SINGLE,nNew);
    }

    /**
     * The value is a node's value or the string itself; setAttribute replaces any existing
     * attribute with the name sAt, and each call counts as one operation.
     */
    private void addAttribute(Object oSource,Node nTarget) {

        Object oChildSibling=null; 

        String sValue=null;
        intCountForDocument++;

        if(!oSource.getClass().getName().equals("java.lang.String")) sValue=((Node)oSource).getNodeValue();
        else sValue=(String)oSource;

        if(intMode==PARENT&&bCurrent) addAttributeCurrent(sValue,nTarget);
        else ((Element)nTarget).setAttribute(sAt,sValue);
    }

    private void addAttributeCurrent(String sValue,Node nTarget) {

        ((Element)nTarget).setAttribute(sAt,sValue);

        // The undo entry takes the attribute node read back after it has been set.
        undo.putEvent(UndoEntry.INSERT_ATTR,((Element)nTarget).getAttributeNode(sAt));
    }

    /**
     * Parses the source fragment into a new empty document and keeps top-level children by
     * placement: PARENT keeps elements, CHILD and SIBLING keep elements and text, and ATTRIBUTE
     * keeps the values of non-element nodes as strings.
     */
    private void prepareXML() {
        
        lSource=new LinkedList();
        Document dUtiliy=Loader.getEmptyDocument();
        XMLParser parser=null;
        DocumentFragment dfSource=null;
        
        try {

            parser=new XMLParser();
            // parseAll already parsed this fragment once in validateXPathXml, so any failure was
            // reported when the settings were read.
            dfSource=parser.parseString(dUtiliy,sXPatchSource,null);
            
        } catch(Exception e) {
            
            e.printStackTrace();
        }

        NodeList children=dfSource.getChildNodes();
        int idx=-1;
        
        for(int i=0;i<children.getLength();i++) {
    
            short shType=children.item(i).getNodeType();
            

            switch(shAs) {
                //type check
                case PARENT:

                    if(shType==Node.ELEMENT_NODE) lSource.add(children.item(i));
                    break;
                case CHILD:
         
                    if(shType==Node.ELEMENT_NODE||shType==Node.TEXT_NODE) lSource.add(children.item(i));
                    break;
                case SIBLING:
         
                    if(shType==Node.ELEMENT_NODE||shType==Node.TEXT_NODE) lSource.add(children.item(i));
                    break;
                case ATTRIBUTE:
         
                    if(shType!=Node.ELEMENT_NODE) lSource.add(children.item(i).getNodeValue());
                    break;
            }
        }
    }
    
    /**
     * In CHILD mode the external sources are loaded and filtered only on the first document;
     * wasSuccessfull then skips preprocessing, and the same lSource is reused for later documents.
     */
    private void processSource(Document dSource,String szFileMemory) {

        boolean wasSuccessfull=bDISABLE;
        
        if(intMode==PARENT) prepareLocalSource(dSource);
        else if (intMode==CHILD) {
            
            if(lSource==null) prepareExternalSource();
            else wasSuccessfull=true;
        } else {
        
            // Distribution mode starts each document with empty results, because its source
            // depends on which document is being processed.
            lSourceAtomicObject=new LinkedList();
            lSource=null;
            prepareDistributionSource(szFileMemory);
        }

        if(!wasSuccessfull) preprocessSource();
    }
    
    /**
     * Rebuilds lSource from lSourceAtomicObject, filtered by placement; dUtiliy owns any copies
     * made for CHILD mode.
     */
    private void preprocessSource() {

        Document dUtiliy=Loader.getEmptyDocument();
        lSource=new LinkedList();

        switch(shAs) {
            
            case PARENT:preprocessAsParent(dUtiliy);break;
            case CHILD:preprocessAsChild(dUtiliy);break;
            case SIBLING:preprocessAsSibling(dUtiliy);break;
            case ATTRIBUTE:preprocessAsAttribute(dUtiliy);break;
        }
    }
    
    private void preprocessAsAttribute(Document dUtiliy) {

        for(int i=0;i<lSourceAtomicObject.size();i++) {

            // Return type 1 is the case the code treats as a node collection; any other result is
            // turned into a string by checkBLN.
            if(((AtomicObject)lSourceAtomicObject.get(i)).getReturnType()==1) checkColectionAsAttribute(i,dUtiliy);
            else checkBLN(i,dUtiliy);
        }
    }

    /**
     * Joins the values of all sources in order; for example, an attribute with value "1" followed
     * by a text node "ab" gives "1ab".
     */
    private void prepareSourceAttrValue() {
        
        StringBuffer sbAttrValue=new StringBuffer();
        
        for(int i=0;i<lSource.size();i++) {
            
            if(lSource.get(i).getClass().getName().equals("java.lang.String")) sbAttrValue.append(lSource.get(i));
            else sbAttrValue.append(((Node)lSource.get(i)).getNodeValue());
        }
        
        // For Move, the sources are removed here, while lSource still holds the node references
        // that are lost when it is replaced below.
        if(sCopyMove.equals("Move")&&lTarget.size()!=0) removeNode();
            
        lSource=new LinkedList();
        lSource.add(sbAttrValue.toString());
    }
    
    /**
     * Only attribute and text nodes can supply an attribute value; elements and other node types
     * are skipped.
     */
    private void checkColectionAsAttribute(int idx,Document dUtiliy) {

        LinkedList lSourceTMP=(LinkedList)((AtomicObject)lSourceAtomicObject.get(idx)).getTarget();
        short shType;
        Node nChild=null;
        int intType=-1;

        for(int i=0;i<lSourceTMP.size();i++) {

            nChild=(Node)lSourceTMP.get(i);
            shType=nChild.getNodeType();

            if(shType!=Node.ELEMENT_NODE) {

                if(shType==Node.ATTRIBUTE_NODE||shType==Node.TEXT_NODE) cloneOrCopySourceNode(nChild,dUtiliy);
            }
        }
    }

    /**
     * Siblings accept the same sources as children.
     */
    private void preprocessAsSibling(Document dUtiliy) {
        
        preprocessAsChild(dUtiliy);
    }

    private void preprocessAsChild(Document dUtiliy) {

        for(int i=0;i<lSourceAtomicObject.size();i++) {
            
            if(((AtomicObject)lSourceAtomicObject.get(i)).getReturnType()==1) checkColectionAsChild(i,dUtiliy);
            else checkBLN(i,dUtiliy);
        }
    }
    
    /**
     * Everything except attribute nodes can be inserted as a child or sibling.
     */
    private void checkColectionAsChild(int idx,Document dUtiliy) {

        LinkedList lSourceTMP=(LinkedList)((AtomicObject)lSourceAtomicObject.get(idx)).getTarget();
        short shType;
        Node nChild=null;

        for(int i=0;i<lSourceTMP.size();i++) {

            nChild=(Node)lSourceTMP.get(i);
            shType=nChild.getNodeType();
            if(shType!=Node.ATTRIBUTE_NODE) cloneOrCopySourceNode(nChild,dUtiliy);
        }
    }

    /**
     * A non-collection result is stored via toString as a String source, which later becomes a
     * text node or an attribute value.
     */
    private void checkBLN(int idx,Document dUtiliy) {

        AtomicObject aoSource=(AtomicObject)lSourceAtomicObject.get(idx);
        String sResult="";
        
        cloneOrCopySourceNode(aoSource.getTarget().toString(),dUtiliy);
    }

    /**
     * Only elements can act as a new parent, so all other node types are dropped.
     */
    private void preprocessAsParent(Document dUtiliy) {

        if(lSourceAtomicObject.size()==0) return;
        LinkedList lSourceTMP=null;
        Node nChild=null;
        int intType=-1;
        short shType;
        
        for(int i=0;i<lSourceAtomicObject.size();i++) {

            lSourceTMP=(LinkedList)((AtomicObject)lSourceAtomicObject.get(i)).getTarget();
            for(int j=0;j<lSourceTMP.size();j++) {

                nChild=(Node)lSourceTMP.get(j);
                shType=nChild.getNodeType();
                if(shType==Node.ELEMENT_NODE) cloneOrCopySourceNode(nChild,dUtiliy);
            }
        }
    }

    /**
     * Strings are kept as they are. In CHILD mode nodes are copied into dUtiliy, fully or
     * shallowly depending on IncludeSubTree; other modes keep the original nodes, which removeNode
     * needs for a Move.
     */
    private void cloneOrCopySourceNode(Object oSource,Document dUtiliy) {

        if(oSource.getClass().getName().equals("java.lang.String")) lSource.add(oSource);
        else {

            if(intMode==CHILD) {
    
                if(bIncludeTr) lSource.add(Loader.adoptSubtree(dUtiliy,(Node)oSource));
                    else lSource.add(adoptSubtreeTHIN(dUtiliy,(Node)oSource));
            } else {

                lSource.add(oSource);
            }
        }
    }
    
    /**
     * A null oDP means the editor's current document. For relative PARENT the target XPath is
     * evaluated from each source node rather than from the document element.
     */
    private void prepareTarget(Object oDP) {

        lTarget=new LinkedList();
            
        LinkedList lCurrent=new LinkedList();
        Document dProcessing=null;

        if(oDP==null) {
        
            Long lNum=ClarkEditor.MEMORY.getCurrent();
            dProcessing=ClarkEditor.MEMORY.getDocument(lNum);
                
            if(intMode==PARENT) {
                
                if(bRelative) prepareTargetRelative();
                else {
                    
                    lCurrent.add(MainXPath.executeCanonical(gnTarget,dProcessing.getDocumentElement()));
                    preprocessTarget(lCurrent);
                }
            } else {
                
                lCurrent.add(MainXPath.executeCanonical(gnTarget,dProcessing.getDocumentElement()));
                preprocessTarget(lCurrent);
            }
        } else {
        
            if(intMode==PARENT&&bRelative) {
                
                prepareTargetRelative();
                return;
            }

            lCurrent.add(MainXPath.executeCanonical(gnTarget,((Document)oDP).getDocumentElement()));
            preprocessTarget(lCurrent);
        }
    }

    /**
     * Evaluates the target XPath once per node of the first source result; results that are not
     * node sets leave lTarget empty.
     */
    private void prepareTargetRelative() {
        
        if(lSourceAtomicObject.size()==0) return;
        
        AtomicObject aoCurrent=(AtomicObject)lSourceAtomicObject.get(0);
        short shRetype=aoCurrent.getReturnType();

        // only node set results are used as context
        if(shRetype==2||shRetype==4||shRetype==3) return;
    
        LinkedList lCurrent=(LinkedList)aoCurrent.getTarget();
        // Results are collected in this local list and then appended to the field lTarget by
        // preprocessTarget.
        LinkedList lTarget=new LinkedList();
        for(int i=0;i<lCurrent.size();i++) {
            
            lTarget.add(MainXPath.executeCanonical(gnTarget,(Node)lCurrent.get(i)));
        }
        
        preprocessTarget(lTarget);
        aoCurrent=null;
        
        return;
    }

    /**
     * Keeps element results, and text results only for PARENT; for example, a result of an
     * element, a text node and an attribute gives just the element for CHILD, and the element plus
     * the text for PARENT.
     */
    private void preprocessTarget(LinkedList lPassed) {

        LinkedList lCurrent=null;
            
        Node nChild=null;
        int intType=-1;
        short shType;
        
        for(int i=0;i<lPassed.size();i++) {

            lCurrent=(LinkedList)((AtomicObject)lPassed.get(i)).getTarget();
            for(int j=0;j<lCurrent.size();j++) {

                shType=((Node)lCurrent.get(j)).getNodeType();
                if(shAs==PARENT&&shType==Node.TEXT_NODE) lTarget.add(lCurrent.get(j));
                if(shType==Node.ELEMENT_NODE) lTarget.add(lCurrent.get(j));
            }
        }
    }
    
    /**
     * With no document the current editor document is used, added to the existing results, and
     * also stored as dResult; with a document, earlier results are cleared first.
     */
    private void prepareLocalSource(Document dSource) {

        if(dSource==null) {
                
            Long lNum=ClarkEditor.MEMORY.getCurrent();
            Document d=ClarkEditor.MEMORY.getDocument(lNum);
            lSourceAtomicObject.add(MainXPath.executeCanonical(gnSource,d.getDocumentElement()));
            dResult=d;
          
        } else {
              
            lSourceAtomicObject.clear();
            lSourceAtomicObject.add(MainXPath.executeCanonical(gnSource,dSource.getDocumentElement()));
        }
    }

    /**
     * Finds szFileMemory in vTargetFiles and evaluates the source XPath on the file at the same
     * index; for example, with targets t1,t2 and sources s1,s2, processing t2 reads s2. An
     * unlisted document or a failed load adds nothing, which leaves lSource empty.
     */
    private void prepareDistributionSource(String szFileMemory) {

        DOMInfo dom=null;
        AtomicObject aoTMP=null;
        DocumentManager manager=DocumentManager.getManager();
        String sSourceCorpus=null;
        String sSourceDoc=null;
        int idx=-1;
        for(int i=0;i<vTargetFiles.size();i++) {
        
            if(((String)vTargetFiles.get(i)).equals(szFileMemory)) {
            
                idx=i;
                break;
            }
        }
        if(idx==-1) return;
        
        try {
    
            String[] sQS=DocumentUtils.splitCorpusAndDoc((String)vSourceFiles.get(idx));
            sSourceCorpus=sQS[0];
            sSourceDoc=sQS[1];
            dom=manager.loadDocByDescription(sSourceCorpus,sSourceDoc);
        } catch(Exception e) {
            
            e.printStackTrace();
            return;
        }

        Document d=dom.root;
        
        AtomicObject atomicObject=MainXPath.executeCanonical(gnSource,d.getDocumentElement());
        lSourceAtomicObject.add(atomicObject);
    }
    
    /**
     * Loads every listed source file and adds one result per file; files that fail to load are
     * skipped after the trace is printed.
     */
    private void prepareExternalSource() {

        DOMInfo dom=null;
        AtomicObject aoTMP=null;
        DocumentManager manager=DocumentManager.getManager();
        String sSourceCorpus=null;
        String sSourceDoc=null;
        
        for(int i=0;i<vSourceFiles.size();i++) {
            
            try {
    
                String[] sQS=DocumentUtils.splitCorpusAndDoc((String)vSourceFiles.get(i));
                sSourceCorpus=sQS[0];
                sSourceDoc=sQS[1];
                dom=manager.loadDocByDescription(sSourceCorpus,sSourceDoc);
            } catch(Exception e) {
                
                e.printStackTrace();
                continue;
            }
    
            Document d=dom.root;
            
            AtomicObject atomicObject=MainXPath.executeCanonical(gnSource,d.getDocumentElement());
            lSourceAtomicObject.add(atomicObject);
        }
    }

    public Document getResult() {

        return dResult;
    }

    public void setResultMode(int RETURN_MODE){}
    /**
     * Releases the node lists; getResultMessage reads both lists, so it needs them set again by a
     * later processing call.
     */
    public void clearData() {
        
        lSource=null;
        lTarget=null;
        ClarkEditor.runGC(bDISABLE);
    }

    public String getResultMessage() { 
       
        return sWarning+"\n Valid processed target nodes = "+lTarget.size()+
                                    "\n Valid processed source nodes = "+lSource.size();
    }

    /**
     * intCountForAllDocuments does not yet include the last document until the next processDoc
     * call, so the current count is added here.
     */
    public String getFinalResultMessage() {
    
        return "\n All operation = " + (intCountForAllDocuments+intCountForDocument);
    }

    public void setSilentMode(boolean bSilent) {
        
        isSilentMode=bSilent;
    }
    
    /**
     * Reads the mode, then all target and source settings, checks the file list for the mode, and
     * compiles both expressions; any failure throws.
     */
    public void parseDOM(Document dPROC) throws Exception {
    
        Document dom=dPROC;
            LinkedList lTMP=null;
            
        lTMP=MainXPath.processXPath("/tmode/text()",dPROC.getDocumentElement());
        if(lTMP.size()==0) throw new Exception("Missing mode node");
        
        // The tmode text must parse as an integer, otherwise a NumberFormatException leaves the
        // constructor.
        intMode=new Integer(((Text)lTMP.get(0)).getData()).intValue();
        
        parseAll(dom);

        if(intMode==CHILD) {
        
            if(vSourceFiles.size()==0) new Exception("Source documents not specified.");
        }
        else if(intMode==SIBLING) validateFileDistr();
        
        // An XML source is kept as text and parsed by prepareXML, so only an XPath source is
        // compiled.
        if(!bXml) gnSource=MainXPath.compile(sXPatchSource);
        gnTarget=MainXPath.compile(sXPathTarget);

        if(!bXml) validateGNodeXPathSTtoAsAt();
    }

    /**
     * PARENT needs node sets on both sides because the source becomes an element wrapper; other
     * placements accept any source result, such as a string or a number.
     */
    private void validateGNodeXPathSTtoAsAt() throws Exception {
        
        short shTGT=gnTarget.getReturnType();
        short shSRC=gnSource.getReturnType();

        if(shAs==PARENT) {
            
            validateGNType(shTGT,"Target");
            validateGNType(shSRC,"Source");
        } else validateGNType(shTGT,"Target");
    }

    /**
     * Return type 1 passes, and types 2, 3 and 4 throw; any other value falls through without an
     * error.
     */
    private void validateGNType(short shType,String sGenus) throws Exception {
        
        switch(shType) {
            
            case 2: throw new Exception(sGenus+" XPath - Node Set result expected!");
            case 1: return;
            case 3: throw new Exception(sGenus+" XPath - Node Set result expected!");
            case 4: throw new Exception(sGenus+" XPath - Node Set result expected!");
        }
    }

    /**
     * Each pair needs a non-blank source and target; vTargetFiles has at least as many entries as
     * vSourceFiles because parseAll fills both in the same loop.
     */
    private void validateFileDistr() throws Exception {
        
        if(vSourceFiles.size()==0) throw new Exception("Source documents not specified.");
            
        for(int i=0;i<vSourceFiles.size();i++) {
            
            if(((String)vSourceFiles.get(i)).trim().length()==0) {
                
                throw new Exception("Source document with number "+(i+1)+" not specified.");
            } else if(((String)vTargetFiles.get(i)).trim().length()==0) {
                
                throw new Exception("Target document with number "+(i+1)+" not specified.");
            }
        }
    }
    
    /**
     * Reads the target XPath and its as, at and relative attributes, then the source text and its
     * NodeToNode, Equals, Operation, IncludeSubTree and Xml attributes, and finally the file list.
     */
    private void parseAll(Document dom) throws Exception {
        
        LinkedList lTMP=null;
        Element eTMP=null;
        String sTMP=null;
        
        lTMP=MainXPath.processXPath("/target/xpath/text()",dom.getDocumentElement());
        if(lTMP.size()==0) throw new Exception("Target XPath not specified!");

        sTMP=((Text)lTMP.get(0)).getData();
        if(sTMP.trim().length()==0) throw new Exception("Target XPath not specified!");
        validateXPathXml(sTMP,bDISABLE,"Target");
        sXPathTarget=sTMP;
        
        eTMP=(Element)MainXPath.processXPath("/target",dom.getDocumentElement()).get(0);
        // The as value must parse as a short, otherwise a NumberFormatException is thrown.
        shAs=new Short(eTMP.getAttribute("as")).shortValue();
        if(shAs==CHILD||shAs==SIBLING||shAs==ATTRIBUTE) {
            
            sAt=eTMP.getAttribute("at");
            validate(shAs,sAt);
        } else if(shAs!=PARENT) throw new Exception("Invalid target mode.");

        if(eTMP.getAttribute("relative").equals("true")) bRelative=true;
        
        //source
        lTMP=MainXPath.processXPath("/source/xpath/text()",dom.getDocumentElement());
        if(lTMP.size()==0) throw new Exception("Source XPath/XML not specified!");
        
        sTMP=((Text)lTMP.get(0)).getData();
        if(sTMP.trim().length()==0) throw new Exception("Source XPath/XML not specified!");

        eTMP=(Element)MainXPath.processXPath("/source",dom.getDocumentElement()).get(0);
        
        String sTMP2=eTMP.getAttribute("NodeToNode");
        
        // The attribute value "AllToEach" is stored as "AlltoEach", which is the spelling process
        // compares against.
        if(sTMP2.equals("AllToEach")) sAllEach="AlltoEach";
        else if(sTMP2.equals("EachToEach")) {
            
            sAllEach="EachToEach";
            // Equals is only read for EachToEach, since size checks apply only to index pairing.
            if(eTMP.getAttribute("Equals").equals("true")) bEquals=true;
        }
        
        sTMP2=eTMP.getAttribute("Operation");
        if(sTMP2.equals("Copy")) sCopyMove="Copy";
        else if(sTMP2.equals("Move")) sCopyMove="Move";
        
        if(eTMP.getAttribute("IncludeSubTree").equals("true")) bIncludeTr=true;
        if(eTMP.getAttribute("Xml").equals("true")) bXml=true;
        
        // The Xml flag is read before this check because it decides whether the text is checked as
        // an XPath or as an XML fragment.
        validateXPathXml(sTMP,bXml,"Source");
        sXPatchSource=sTMP;
        
        lTMP=MainXPath.processXPath("/source/Documents/file",dom.getDocumentElement());

        if(lTMP.size()!=0) {
            
            Element eFile=null;
            
            for(int i=0;i<lTMP.size();i++) {
            
                eFile=(Element)lTMP.get(i);
                vSourceFiles.add(eFile.getAttribute("source"));
                vTargetFiles.add(eFile.getAttribute("target"));
            }
        }
    }

    /**
     * Compiles the text as an XPath or parses it as an XML fragment, and turns any failure into an
     * Exception whose message names the field.
     */
    private void validateXPathXml(String sSOURCE,boolean bXML,String sMode) throws Exception {
        
        if(!bXML)
            try {

                gnSource=MainXPath.compile(sSOURCE);
            } catch(ParseException PE) {

                throw new Exception("Invalid "+sMode+" XPath expression:\n"+PE.getMessage());
            }
        else {
        
            XMLParser parser=new XMLParser();

            try{

                parser.parseString(Loader.getEmptyDocument(),sSOURCE,null);
            }catch(Exception e) {

                throw new Exception("Invalid Source XML fragment:\n"+e.getMessage());
            }
        }
    }
    
    /**
     * CHILD needs a non-negative integer, so both "-1" and "x" give the position error; SIBLING
     * needs "after" or "before"; ATTRIBUTE needs a name for which Validator.testTagname returns
     * -1.
     */
    private void validate(short shType,String value) throws Exception {
        
        if(shType==CHILD) {
        
            try {
    
                if(new Integer(value).intValue()<0) throw new Exception();
            }catch (Exception e) {
                
                throw new Exception("Invalid position value :"+value+".\nNon negative number expected!");
            }
        } else if(shType==SIBLING) {

            if(!value.equals("after")&&!value.equals("before")) throw new Exception("Invalid offset mode.");
        } else {
            
            int nIdx=Validator.testTagname(value);
            if(nIdx!=-1) throw new Exception("Invalid attribute name: " + value);
        }
    }
    
    // copies a single node (with its attributes) without its children
    private Node adoptSubtreeTHIN(Document dDoc,Node nNode) {

        Node nNew=null;
        NamedNodeMap map=null;
        Attr attrTMP=null;
        
        // Elements are recreated with copies of their attributes; node types not handled here
        // leave nNew null, and null is returned.
        switch (nNode.getNodeType()) {
            
            case Node.ELEMENT_NODE:
                nNew=dDoc.createElement(nNode.getNodeName());
                map=nNode.getAttributes();
                if(map!=null) {
    
                    for(int j=0;j<map.getLength();j++) {
    
                        attrTMP=dDoc.createAttribute(((Attr)map.item(j)).getName());
                        attrTMP.setValue(((Attr)map.item(j)).getValue());
                        
                        ((Element)nNew).setAttributeNode(attrTMP);
                    }
                }

                break;
            case Node.TEXT_NODE: return dDoc.createTextNode(((CharacterData)nNode).getData());
            case Node.CDATA_SECTION_NODE: return dDoc.createCDATASection(((CharacterData)nNode).getData());
            case Node.COMMENT_NODE: return dDoc.createComment(((CharacterData)nNode).getData());
            case Node.PROCESSING_INSTRUCTION_NODE: return Loader.adoptSubtree(dDoc,nNode);
                 
            case Node.ATTRIBUTE_NODE: 
                attrTMP=dDoc.createAttribute(((Attr)nNode).getName());
                attrTMP.setValue(((Attr)nNode).getValue());
                return attrTMP;
        }
        return nNew;
    }
    
    /**
     * Once enabled, each process call pushes one XPathTransformationUndoEvent onto the given
     * stack.
     */
    public void setBackTrackingEnabled(boolean enabled,BacktrackStack undo) {
        
        undoRecording=enabled;
        undoEvents=undo;
    }
	/**
	 * Pops the last event recorded for this dialog and recovers its nodes; docChanged[0] is set
	 * even when the stack holds no event, and dRoot is returned unchanged.
	 */
	public Document restoreDocument(Document dRoot,boolean[] docChanged) {
        BacktrackStack.Entry tmp=
			undoEvents.popEvent(MDefs.DIALOG_XPATH_TRANSFORMATION);
		if(tmp!=null) {
			((XPathTransformationUndoEvent)tmp.event).recoverNodes();
		}
		docChanged[0]=true;
		return dRoot;
	}
}
