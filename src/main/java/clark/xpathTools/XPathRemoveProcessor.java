package clark.xpathTools;

import clark.common.DOMUtils;
import clark.editor.ClarkEditor;
import clark.editor.XMLTable.XMLTableModel;
import clark.editor.XMLTree.XMLTree;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.editor.undo.UndoEntry;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.MDefs;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.RemoveUndoEvent;
import clark.tokenizer.FeatureSelectorManager;
import clark.validator.Errors;
import clark.validator.Validator;
import clark.w3c.dom.CharacterData;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

/**
 * This class provides document processing functionality for the XPath Removal task.
 */
public class XPathRemoveProcessor implements ClarkProcessor
{
    private String xpath; // source xpath (OPTIONAL)
    private boolean inclSubtree; // include subtree for all DOM nodes of type ELEMENT
    private Document resultDoc; // result document
    private String resultMessage; // detailed message about end result
    private int sourceMode; // selected source = current document OR all opened documents
    private boolean isSilentMode=false; // are we running in SILENT MODE

    // VARIABLES/STRUCTURES RELATED TO Undo/REDO functionality (BEGIN)
    private boolean undoRecording=false; // should Undo/Redo operation information be recorded
    private BacktrackStack undoEvents=null; // Undo/Redo operation log
    // VARIABLES/STRUCTURES RELATED TO Undo/REDO functionality (END)

    public XPathRemoveProcessor(Document queryDoc, int sourceMode) throws Exception {
        // Set before parseDOM, which reads sourceMode to decide whether an xpath is needed.
        this.sourceMode = sourceMode;
        parseDOM(queryDoc);
    }

    /**
     * Application of remove operation to the in-memory DOM tree(s) selected by the source mode.
     * @param inputDocs loaded XML documents
     * @return true if operation applied successfully / false if operation aborted
     */
    public boolean processCurrentDoc(LinkedList inputDocs) {
        LinkedList selectedNodes = UniversalProcessor.retrieveSource(inputDocs,sourceMode,xpath);
        ListIterator li = selectedNodes.listIterator();
        while(li.hasNext()){
            Node xpathNode = (Node)li.next();
            // A node whose parent is the owner document is the document element, and it is never
            // removed. Only the first such node is taken out of the selection, and the search
            // stops there.
            if(xpathNode.getParentNode()==xpathNode.getOwnerDocument()){
                if(!isSilentMode){
                    int reply = JOptionPane.showConfirmDialog(
                            ClarkEditor.clarkFrame,
                            "Document element in selection which will be excluded! \nDo you want to continue?",
                            "Incompatible Selection!",
                            JOptionPane.YES_NO_OPTION);
                    // Declining aborts the whole operation before anything is removed.
                    if(reply != JOptionPane.YES_OPTION){return false;}
                }
                li.remove();
                break;
            }
        }
        // Checked after the document element is excluded, so a selection holding only that element
        // ends here.
        if(selectedNodes.size() == 0) {
            if(!isSilentMode){
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Nothing to remove.", "Warning!",
                        JOptionPane.WARNING_MESSAGE);
            }
            return false;
        }


        if(!isSilentMode){
            int reply = JOptionPane.showConfirmDialog(
                    ClarkEditor.clarkFrame,
                    "Are you sure you want to delete the selected "+selectedNodes.size()+" node(s)"+
                            ((xpath==null)?"":" by xpath:\n" + xpath)+" ?",
                    "XPath Remove",
                    JOptionPane.YES_NO_OPTION);
            if(reply != JOptionPane.YES_OPTION){return false;}
        }

        // The undo manager may be null; removeList and the call below both allow for that.
        UndoManager undoMgr = ClarkEditor.MEMORY.getDocumentUndo(ClarkEditor.MEMORY.getCurrent()); // UNDO/REDO support
        removeList(selectedNodes,inclSubtree, undoMgr);
        // Called once after the whole list is removed, not once per node.
        if(undoMgr != null){ undoMgr.undoCompleted(); } // UNDO/REDO support

        // The attribute table is refreshed so it reflects the tree after removal.
        XMLTableModel tableModel = (XMLTableModel)ClarkEditor.clarkFrame.m_xmlAttribTable.getModel();
        tableModel.refreshTable();

        if(!isSilentMode) JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,"Removal completed!");
        return true;
    }



    /**
     * Implements remove nodes logic on the document shown in the active tree
     * @param xpathSelectedNodes List od DOM nodes related to remove operation
     * @param inclSubtree boolean flag (part of the task description itself); if true elements will be removed along with their subtrees
     * @param undoMgr undo manager of the current document, may be null
     */
    public static void removeList(LinkedList xpathSelectedNodes, boolean inclSubtree, UndoManager undoMgr) {
        // ------------------ START:clarkgui specific
        HashSet nodesAffected = new HashSet(); // all parents of affected/closest P.S. maybe something more interesting to do with parents
        Errors errors = Validator.getCurrentErrors(); // List of: broken nodes
        // The list must not be empty. Its first node's document is later used to drop affected
        // parents that are no longer in this document.
        Node doc = ((Node)xpathSelectedNodes.get(0)).getOwnerDocument();
        Long curId = ClarkEditor.MEMORY.getCurrent(); // for publishing Clarkevents
        // This is the node selected before removal. If it gets removed, the selection moves to
        // nextClosestNode.
        Node docNodeBefore = ClarkEditor.MEMORY.getCurrentDocNode(curId); // for reselecting
        Node nextClosestNode = null; // for reselecting
        String dtdName = ClarkEditor.MEMORY.getDocumentDTDName(curId); // for publishing
        FeatureSelectorManager fsm = ClarkEditor.MEMORY.getDTDFeatureSelector(dtdName); // for insertSpaceDeleteNodeMode
        XMLTree xmlTree = ClarkEditor.clarkFrame.treeDesktop.getActiveTree();
        XMLTreeModelZ xmlTreeModel = (XMLTreeModelZ) xmlTree.getModel();
        // Correcting parentNodes
        ListIterator li = xpathSelectedNodes.listIterator();
        while (li.hasNext()) {
            Node selNode = (Node) li.next();
            // Skips nodes already detached, such as descendants of an element removed with its
            // subtree earlier in this loop.
            if(DOMUtils.isAlive(selNode)){ // do not process if it has already been removed
                Hashtable eventParams=new Hashtable();
                if(selNode.getNodeType() != Node.ATTRIBUTE_NODE){ // P.S. not sure why should we do this if selNode is attr
                    // Taken before removal, while the node still has neighbours. Attributes skip
                    // this, so nextClosestNode keeps its value from an earlier node.
                    nextClosestNode = DOMUtils.findClosestNode(selNode);
                }
                switch (selNode.getNodeType()) {
                    case Node.ELEMENT_NODE:
                        // The parent is captured before removal because the removed node no longer
                        // leads to it.
                        Node elemParent = selNode.getParentNode();
                        nodesAffected.add(elemParent);
                        if (inclSubtree) {
                            xmlTree.insertSpaceDeleteSubtreeMode(selNode, fsm, undoMgr); // EXTENDED PROCESSING!!! next to this addEvent()
                            if(undoMgr != null) undoMgr.putEvent(UndoEntry.DELETE,selNode); // UNDO/REDO support: remove subtree
                            eventParams.put("ELEMENT",selNode);
                            ClarkEvent ev = new ClarkEvent(ClarkEvent.XML_ELEMENT_DELETE,curId,0,true,ClarkEditor.clarkFrame,eventParams);
                            ClarkEditor.EVENT_MANAGER.topicPublish(ev);
                        } else {
                            xmlTree.insertSpaceDeleteNodeMode(selNode, fsm, undoMgr); // EXTENDED PROCESSING!!! next to this addEvent()
                            if(undoMgr != null) undoMgr.putEvent(UndoEntry.DELETE_SINGLE,selNode); // UNDO/REDO support: remove node
                            eventParams.put("NODE",selNode);
                            ClarkEvent ev = new ClarkEvent(ClarkEvent.XML_SINGLE_ELEMENT_DELETE,curId,0,true,ClarkEditor.clarkFrame,eventParams);
                            ClarkEditor.EVENT_MANAGER.topicPublish(ev);
                        }
                        // If the closest node went away too, the selection falls back to the
                        // removed element's parent.
                        if(!DOMUtils.isAlive(nextClosestNode)){nextClosestNode = elemParent;} // Remove is performed (no matter what was its mode)
                        break;
                    case Node.ATTRIBUTE_NODE:
                        nodesAffected.add(selNode.getParentNode()); // P.S. should we add anything?
                        if(undoMgr != null) undoMgr.putEvent(UndoEntry.DELETE_ATTR,selNode); // UNDO/REDO support: remove attribute
                        eventParams.put("NODE",selNode.getParentNode());
                        eventParams.put("ATTRIBUTE",selNode.getNodeName());
                        ClarkEvent ev = new ClarkEvent(ClarkEvent.REMOVE_ATTRIBUTE,curId,0,true,ClarkEditor.clarkFrame,eventParams);
                        ClarkEditor.EVENT_MANAGER.topicPublish(ev);
                        break;
                    case Node.TEXT_NODE:
                    case Node.CDATA_SECTION_NODE:
                    case Node.COMMENT_NODE:
                        // Character data uses the same undo code and event as a subtree removal,
                        // under the "ELEMENT" key.
                        if(undoMgr != null) undoMgr.putEvent(UndoEntry.DELETE,selNode); // UNDO/REDO support: remove subtree
                        nodesAffected.add(selNode.getParentNode()); // P.S. Should we add anything?
                        eventParams.put("ELEMENT",selNode);
                        ev = new ClarkEvent(ClarkEvent.XML_ELEMENT_DELETE,curId,0,true,ClarkEditor.clarkFrame,eventParams);
                        ClarkEditor.EVENT_MANAGER.topicPublish(ev);
                        break;
                }
                    // Runs after each node, so the selection follows the latest surviving
                    // neighbour.
                    if(!DOMUtils.isAlive(docNodeBefore)){docNodeBefore = nextClosestNode;} // Remove is performed (no matter what was its mode)
            }  // DOMUtils.isAlive(selNode)
        }
        // Correcting nodes (ie. sibling text nodes)
        xmlTreeModel.correctTextSiblings(nodesAffected);
            // End -- Correcting nodes (ie. sibling text nodes)
        // CHECK PARENTS
        if(nodesAffected.size()>0){
            // Iterates over a copy because nodesAffected is modified inside the loop; a HashSet
            // iterator would fail on that.
            li = (new LinkedList(nodesAffected)).listIterator();
            while(li.hasNext()) {
                Node n = (Node)li.next();
                Node parent = n;
                // Walks to the root. A parent that was itself removed later in the loop has a root
                // other than doc, so it is dropped and not validated.
                while(parent.getParentNode()!=null){parent=parent.getParentNode();}
                if(parent != doc){nodesAffected.remove(n);}
                else{
                    ClarkEditor.clarkFrame.treeDesktop.getActiveModel().correctTextSiblings(n);
                }
            }
            // Only parents still in the document are validated. Errors go into the current error
            // list, which is published at the end.
            Validator.checkElements(new LinkedList(nodesAffected), ClarkEditor.MEMORY.getDocumentDTDName(curId),
                    ClarkEditor.MEMORY.getDocumentDoctype(curId), errors, false);
        } // if(nodesAffected.size()>0) { ... }
        if(docNodeBefore != null) {
            // Reselects the old node if it survived, otherwise its closest surviving neighbour.
            ClarkEditor.clarkFrame.treeDesktop.getActiveModel().selectNode(docNodeBefore, false);
        }
        Validator.publishNewErrors(errors);
    }

    public void setResultMode(int mode) {
    }

    public void clearData() {
    }

    /**
     * Parses XML DOM with task description
     * @param xPathQueryDom in-memory DOM representation of remove XML task definition
     * @throws Exception operation aborted; could be DOM parsing errors, no xpath specified, syntax errors...
     */
    public void parseDOM(Document xPathQueryDom) throws Exception {
        Element element=xPathQueryDom.getDocumentElement();
        // Subtree removal only when the attribute is exactly "y"; any other value means node-only
        // removal.
        inclSubtree=element.getAttribute("remtree").equals("y");
        // Returns before reading the xpath, so xpath stays null in this mode.
        if(sourceMode==2) return; // source mode 2 needs no xpath
        LinkedList selNode = MainXPath.processXPath("/xpath/text()", element);
        if(selNode.size() == 0) {
            throw new Exception("XPath not specified!");
        } else {
            // Only the first text child of the xpath element is used.
            xpath = selNode.getFirst().toString();
            try {
                // A string or number result is rejected here, at setup, instead of failing while
                // nodes are being removed.
                if(MainXPath.compile(xpath).getReturnType()!=1){ // 1 = node-set
                    throw new Exception("Expression does not return a node-set.");
                }
            } catch (ParseException ex) {
                // Parse errors are rethrown as a plain Exception carrying the parser message.
                throw new Exception("Invalid XPath expression:\n"+ex.getMessage());
            }
        }
    } // public void parseDOM(Document xPathQueryDom) throws Exception{ ... }

    public String getResultMessage() {
        return resultMessage;
    }

    public String getFinalResultMessage() {
        return resultMessage;
    }

    public Document getResult() {
        // Hands the document over once; later calls return null until processDoc runs again.
        Document tmpResult = resultDoc;
        resultDoc=null;
        return tmpResult;
    }

    //ALGORITHM IMPLEMENTATION
    public boolean processDoc(Document inputDoc, String resultDocFilePath, String dtdName) {
        // Removal edits inputDoc in place; the same object is what getResult returns.
        this.resultDoc = inputDoc;
        LinkedList selNode = MainXPath.processXPath(xpath, this.resultDoc.getDocumentElement());
        int removedAttNo=0;
        int removedElNo=0;
        int removedCDATANo=0;
        FeatureSelectorManager fsm = ClarkEditor.MEMORY.getDTDFeatureSelector(dtdName);
        // IMPORTANT PARENTS OF AFFECTED BY REMOVAL NODES FOR CORRECT CALCULATIONS
        HashSet nodesAffected = new HashSet(); // P.S. should we take care of anything else
        RemoveUndoEvent ruev=null;
        if(undoRecording){ruev=new RemoveUndoEvent();}
        ListIterator li = selNode.listIterator();
        while(li.hasNext()) {
            ClarkEditor.checkStop();
            Node n=(Node)li.next();
            // Skips nodes already detached, e.g. inside a subtree removed earlier in this loop.
            if(!DOMUtils.isAlive(n)) continue;


            short ntype=n.getNodeType();
            switch(ntype) {
                case Node.ELEMENT_NODE:
                    Node parent = n.getParentNode();
                    if(parent.getNodeType() == Node.DOCUMENT_NODE){
                        // The document element is never removed with its subtree. In node mode it
                        // is unwrapped only if it has at most one child, so the document never
                        // ends up with two top-level nodes.
                        if(n.getChildCount()>1 ||
                                inclSubtree){continue;}
                    }
                    if(ruev!=null) {
                        // Recorded before removal, while indexOfChild still gives the old
                        // position. The last flag marks node-only removal.
                        ruev.addEntry(parent,n,parent.indexOfChild(n),!inclSubtree);
                    }
                    nodesAffected.add(parent);
                    removedElNo++;
                    if(inclSubtree) {
                        insertSpaceDeleteSubtreeMode(n,fsm,ruev); // EXTENDED PROCESSING!!! next to this removeChild(n)
                        parent.removeChild(n);
                    } else {
                        // No spaces are inserted at document level.
                        if(parent.getNodeType() != Node.DOCUMENT_NODE) {
                            insertSpaceDeleteNodeMode(n,fsm,ruev); // EXTENDED PROCESSING!!! next to this insert(...)/removeChild(n)
                        }
                        NodeList nl = n.getChildNodes();
                        // Captured before removeChild, after which n has no siblings. Children are
                        // reinserted in order at n's old position.
                        Node nextSibling = n.getNextSibling();
                        parent.removeChild(n);
                        for(int i=0;i<nl.getLength();i++) {
                            if(nextSibling == null){parent.appendChild(nl.item(i));}
                            else{parent.insertBefore(nl.item(i),nextSibling);}
                        }
                    }
                    break;
                case Node.ATTRIBUTE_NODE:
                    if(ruev!=null) {
                        // Attributes have no child position, so -1 is recorded as the index.
                        ruev.addEntry(n.getParentNode(),n,-1,false);
                    }
                    ((Element)n.getParentNode()).removeAttribute(n.getNodeName());
                    removedAttNo++;
                    break;
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                case Node.COMMENT_NODE:
                    if(ruev!=null) {
                        ruev.addEntry(n.getParentNode(),n,n.getParentNode().indexOfChild(n),false);
                    }
                    n.getParentNode().removeChild(n);
                    removedCDATANo++;
                    break;
            }
        }

        // Correcting sibling-text-nodes
        correctTextSiblings(nodesAffected,ruev);

        // ** Recording results
        int removedNodes = removedAttNo + removedElNo + removedCDATANo;
        // Nothing removed returns false, and no undo event is pushed.
        if(removedNodes == 0) {
            resultMessage="No nodes removed!";
            return false;
        } else {
            // For 2 attributes and 1 element this gives "Removed 3 nodes ( 2 attributes; 1 element
            // nodes;)".
            resultMessage="Removed "+removedNodes+" nodes (";
            if(removedAttNo > 0) {resultMessage += " "+removedAttNo+" attributes;";}
            if(removedElNo > 0) {resultMessage += " "+removedElNo+" element nodes;";}
            if(removedCDATANo > 0) {resultMessage += " "+removedCDATANo+" character data nodes;";}
            resultMessage += ')';
        }
        if(ruev!=null) {
            // Pushed under the same key that restoreDocument pops.
            undoEvents.addEvent(MDefs.DIALOG_REMOVE,ruev);
        }
        return true;
    }

    public void setSilentMode(boolean mode){
        isSilentMode=mode;
    }

    //------------------------------------------------------------------------------------------------------------------
    /**
     * Correcting text nodes once the nodes in between are removed
     * for instance &lt;a&gt;text1&lt;b/&gt;text2&lt;/a&gt;---&gt;&lt;a&gt;text1text2&lt;/a&gt;
     * @param nodesAffected list of node potentially affected by delete operation
     * @param ruev in case RedoUndoEvent - what recording operation changes
     */
    private static void correctTextSiblings(HashSet nodesAffected, RemoveUndoEvent ruev){
        // With nothing affected, no normalization and no undo entries happen.
        if(nodesAffected.size()==0) return;
        Iterator nodes=nodesAffected.iterator();
        while(nodes.hasNext()){
            Node nim=(Node)nodes.next();
            // Only elements are normalized. A document-node parent, left by unwrapping the root,
            // is skipped.
            if(nim.getNodeType()==Node.ELEMENT_NODE){
                if(ruev!=null){
                    // Text values are saved before normalize so undo can record merged-away nodes
                    // and changed values.
                    HashMap tnvals=new HashMap();
                    NodeList nl=nim.getChildNodes();
                    for(int i=0;i<nl.getLength();i++){
                        if(nl.item(i).getNodeType()==Node.TEXT_NODE){
                            tnvals.put(nl.item(i),nl.item(i).toString());
                        }
                    }
                    ((Element)nim).normalize();
                    for(int i=0;i<nl.getLength();i++){
                        if(nl.item(i).getNodeType()==Node.TEXT_NODE){
                            // Dead text nodes are recorded as removed at position i. Surviving
                            // ones whose value changed have their earlier value registered.
                            if(!DOMUtils.isAlive(nl.item(i))){
                                ruev.addEntry(nim,nl.item(i),i,false);
                            }
                            else{
                                if(!nl.item(i).equals(tnvals.get(nl.item(i)).toString())){
                                    ruev.registerTextChange(nl.item(i),tnvals.get(nl.item(i)).toString());
                                }
                            }
                        }
                    }

                }
                else{
                    ((Element)nim).normalize();
                }
            }
        }
    }

    /**
     * Insert blank space - if necessary (see DOMUtils.haveToInsertBeforeSpace and DOMUtils.haveToInsertAfterSpace)
     * @param n node to be removed
     * @param fsm used for decision - if any blanks should be inserted
     */
    private void insertSpaceDeleteNodeMode(Node n, FeatureSelectorManager fsm, RemoveUndoEvent ruev) {
       boolean      isFirstChildTextNode   = DOMUtils.isFirstChildTextNode(n);
       boolean      isLastChildTextNode    = DOMUtils.isLastChildTextNode(n);
       boolean beforeSpaceRequired = DOMUtils.haveToInsertBeforeSpace(n, fsm);
       boolean afterSpaceRequired = DOMUtils.haveToInsertAfterSpace(n, fsm);

       // If n's first or last child is text, each side gets its own space as needed. Otherwise one
       // space goes before n, and only when both sides need one.
       if(isFirstChildTextNode || isLastChildTextNode) {
          if(beforeSpaceRequired) {
             insertBeforeSpace(n, fsm, ruev);
          }
          if(afterSpaceRequired) {
             insertAfterSpace(n, fsm,ruev);
          }
       } else {
          if(beforeSpaceRequired && afterSpaceRequired) {
             insertBeforeSpace(n, fsm,ruev);
          }
       }
    }

    /**
     * Insert blank space before node (ie. it's previous sibling node)
     * @param n node
     * @param fsm feature manager
     */
    public void insertSpaceDeleteSubtreeMode(Node n, FeatureSelectorManager fsm, RemoveUndoEvent ruev) {
       boolean beforeSpaceRequired = DOMUtils.haveToInsertBeforeSpace(n, fsm);
       boolean afterSpaceRequired = DOMUtils.haveToInsertAfterSpace(n, fsm);

       // Only one space, placed before n, and only when both sides need one, so the remaining
       // neighbours are not glued together.
       if(beforeSpaceRequired && afterSpaceRequired) {
            insertBeforeSpace(n, fsm,ruev);
       }
    }
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Insert blank space before node (ie. it's previous sibling node)
     * @param n node
     * @param fsm feature manager
     */
    private void insertBeforeSpace(Node n, FeatureSelectorManager fsm, RemoveUndoEvent ruev) {
        // Requires a character-data previous sibling; there is no null or type check.
        Node prevSibling = n.getPreviousSibling();
        if(ruev!=null){
            ruev.registerTextChange(prevSibling,prevSibling.getNodeValue());
        }
        ((CharacterData) (prevSibling)).appendData(" ");
    }

    /**
     * Insert blank space after node (ie. it's next sibling node)
     * @param n node
     * @param fsm feature manager
     */
    private void insertAfterSpace(Node n, FeatureSelectorManager fsm, RemoveUndoEvent ruev) {
        Node nextSibling = n.getNextSibling();
        String nodeValue = nextSibling.getNodeValue();
        // Prepending needs the full value rebuilt and set with setData. For example, "word"
        // becomes " word".
        nodeValue=new StringBuffer().append(" ").append(nodeValue).toString();
         if(ruev!=null){
            ruev.registerTextChange(nextSibling,nextSibling.getNodeValue());
        }
        ((CharacterData) (nextSibling)).setData(nodeValue);
    }

    public void setBackTrackingEnabled(boolean backTrackingEnabled, BacktrackStack undoEvents) {
        this.undoRecording = backTrackingEnabled;
        this.undoEvents = undoEvents;
    }

    public Document restoreDocument(Document dom, boolean[] dataChanged) {
        // undoEvents must have been set through setBackTrackingEnabled first. dataChanged is set
        // even when no event was popped.
        BacktrackStack.Entry lastOpItem=undoEvents.popEvent(MDefs.DIALOG_REMOVE);
        if(lastOpItem!=null) ((RemoveUndoEvent)lastOpItem.event).recoverNodes();
        dataChanged[0]=true;
        return dom;
    }
}
