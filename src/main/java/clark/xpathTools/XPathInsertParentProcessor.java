/*
 * Wraps each selected element or text node in a new element with a configured tag, either in a
 * document passed to processDoc or in the editor's active document through processCurrentDoc. The
 * constructor parses the query once into the XPath and the tag name. processDoc works with direct
 * DOM calls and can record one undo event on a BacktrackStack, which restoreDocument pops.
 * processCurrentDoc asks the tree model to change each node's parent, records undo entries,
 * validates the affected elements and selects one new parent.
 */
package clark.xpathTools;

import clark.common.DOMUtils;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.editor.undo.UndoEntry;
import clark.editor.undo.UndoManager;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.MDefs;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.InsertChildUndoEvent;
import clark.validator.Errors;
import clark.validator.Validator;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

public class XPathInsertParentProcessor implements ClarkProcessor
{
  private String xpath = null;
  private String newTag;
  /**
   * 1 takes the XPath from the query; parseDOM stores an empty XPath for any other value.
   */
  private int    sourceMode;

  private Document resultDoc;
  private String   resultMessage;
		
  private boolean isSilentMode = false;  // true: no error messages - responds for error dialogs
  
  // fields introduced for back tracking
  private boolean undoRecording = false;
  /**
   * Must be non-null whenever recording is on or restoreDocument is called.
   */
  private BacktrackStack undoEvents = null;

  public XPathInsertParentProcessor(Document queryDOM, int srcMode)
    throws Exception
  {
    sourceMode = srcMode;
    // sourceMode is set first because parseDOM reads it.
    parseDOM(queryDOM); 
  }

  public boolean processDoc(Document doc, String docName, String inputSourceDescription)
  {
    resultDoc = doc;
    
    LinkedList nodes = MainXPath.processXPath(xpath, resultDoc.getDocumentElement());
    if(nodes.size() == 0) {
        resultMessage = "No nodes selected for processing.";
        return false;
    }
    
    int count = 0;
    Node curr;
    Node newParent;
    
    InsertChildUndoEvent event = null;
    if (undoRecording) 
      event = new InsertChildUndoEvent();
    
    for(ListIterator iter = nodes.listIterator(); iter.hasNext(); ) {
      ClarkEditor.checkStop();
      curr = (Node) iter.next();
      // Only elements and text nodes can be wrapped; other selected node types are skipped and not
      // counted.
      if (curr.getNodeType()!=Node.ELEMENT_NODE && curr.getNodeType()!=Node.TEXT_NODE)
        continue;
      
      newParent = resultDoc.createElement(newTag);
      // replaceChild runs first so the new parent takes curr's exact place among its siblings;
      // appending curr first would detach it and lose that place.
      curr.getParentNode().replaceChild(newParent, curr);
      newParent.appendChild(curr);
      
      // The wrapper is recorded as the undo entry, using the same event class as the insert-child
      // tool.
      if (undoRecording)
        event.addEntry(newParent);
      
      count++;
    }
    
    resultMessage = "Initially selected " + nodes.size() + " node(s), "
                  + "processed " + count + " node(s).";
    
    // Nothing is pushed when no node was wrapped.
    if (undoRecording && count > 0)
      undoEvents.addEvent(MDefs.DIALOG_INSERT_PARENT, event);
    
    return (count > 0);
  }

  /**
   * Wraps every selected element or text node of the active document
   * into a new parent element and validates the changes.
   */
  public boolean processCurrentDoc(LinkedList userSelection)
    throws Exception
  {
    LinkedList matches = UniversalProcessor.retrieveSource(userSelection, sourceMode, xpath);
    
    Long docID = ClarkEditor.MEMORY.getCurrent();
    ClarkEditor.MEMORY.getDocumentDTD(docID);
    
    // Filtered before the dialog so that its count covers only nodes that can be wrapped. An empty
    // result still reaches the dialog; the loop then does nothing and false is returned.
    for (ListIterator iter = matches.listIterator(); iter.hasNext()==true; ) {
      Node curr = (Node) iter.next();
      if (curr.getNodeType() != Node.TEXT_NODE &&
          curr.getNodeType() != Node.ELEMENT_NODE)
        iter.remove();
    }
    
    if (!isSilentMode) { 
      int answ = JOptionPane.showConfirmDialog(
        ClarkEditor.clarkFrame, 
        "The parent insertion will be applied to " + matches.size() + " node(s).\n" +
        "Proceed?", "Selection Result", JOptionPane.YES_NO_OPTION);
      if (answ!=JOptionPane.YES_OPTION) return false;
    }
    
    XMLTreeModelZ model = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
    HashSet checkElements = new HashSet();
    HashSet newElements = new HashSet();
    UndoManager undoManager = ClarkEditor.MEMORY.getDocumentUndo(docID);
    Errors errors = Validator.getCurrentErrors();
    Node newParent;
    LinkedList list = new LinkedList();
    
    // The one-element list is cleared and refilled for each match, so changeParent gives every
    // node its own new parent rather than one shared wrapper.
    for (ListIterator iter = matches.listIterator(); iter.hasNext(); ) {
      list.clear();
      list.add(iter.next());
      
      newParent = model.changeParent(newTag, list);
      
      // Each wrapper is put as an INSERT_SINGLE entry; undoCompleted is called once after the
      // loop.
      if (undoManager!=null)
        undoManager.putEvent(UndoEntry.INSERT_SINGLE, newParent);
      
      // The wrapper's parent now has a changed child list and is revalidated, except when the
      // wrapper sits directly under the Document node, which is not an element.
      if (newParent.getParentNode().getNodeType() != Node.DOCUMENT_NODE)
        checkElements.add(newParent.getParentNode());
      
      newElements.add(newParent);
    } // for matches iter
    
    if (undoManager!=null) undoManager.undoCompleted();
    
    // we have successful changes
    if (checkElements.size()>0 || newElements.size()>0) {
      String dtdName = ClarkEditor.MEMORY.getDocumentDTDName(docID);
      String doctype = ClarkEditor.MEMORY.getDocumentDoctype(docID);
      
      // check old modified elements
      Node nodeToCheck;
      for (Iterator iter = checkElements.iterator(); iter.hasNext(); ) {
        nodeToCheck = (Node) iter.next();
        // Recorded parents that DOMUtils.isAlive rejects are skipped.
        if (DOMUtils.isAlive(nodeToCheck))
          Validator.checkSingleElement((Element)nodeToCheck, dtdName, doctype, errors);
      }
        
      // check newly inserted element elements
      for (Iterator iter = newElements.iterator(); iter.hasNext(); ) {
        nodeToCheck = (Node) iter.next();
        // Each new wrapper is checked with checkElement; all errors are published together in one
        // publishNewErrors call.
        Validator.checkElement((Element)nodeToCheck, dtdName, doctype, errors);
      }
      Validator.publishNewErrors(errors);
    }
    
    if (newElements.size()>0) { // some of the old selected elements are now children
      ClarkEditor.MEMORY.setCurrentModified(true); // so our changes were processed
      // One wrapper is selected; because it comes from a HashSet, which one is not tied to
      // document order.
      model.selectNode((Node)newElements.iterator().next(), false);
    }
    
    // True when at least one node was wrapped.
    return newElements.size()>0;
  }

  public Document getResult()
  { return resultDoc; }

  public void setResultMode(int mode) {}

  /**
   * Only per-document results are cleared; the parsed XPath and tag stay for further documents.
   */
  public void clearData()
  { 
	resultMessage = null;
    resultDoc     = null;
  }

  public String getResultMessage()
  { return resultMessage; }

  public String getFinalResultMessage()
  { return resultMessage; }

  public void parseDOM(Document queryDOM)
    throws Exception
  {
    LinkedList nodes;
    
    // XPath
    if (sourceMode==1) { // parse xpath
      nodes = MainXPath.processXPath("/xpath/text()", queryDOM.getDocumentElement());
      if (nodes.size()==0 || nodes.get(0).toString().trim().length()==0) 
        throw new Exception("XPath not specified!");
      
      try {
        // the expression must return a node-set
        if (MainXPath.compile(nodes.get(0).toString()).getReturnType() != 1) 
          throw new Exception("Expression does not return a node-set.");
      }
      catch(ParseException exc) {
        throw new Exception("Invalid XPath expression:\n" + exc.getMessage());
      }
      xpath = nodes.get(0).toString().trim();
      
    } // parse xpath
    else xpath = "";

    // new parent name
    nodes = MainXPath.processXPath("/parentTag/text()", queryDOM.getDocumentElement());
    // Only a missing text node is refused here; the trimmed name must then pass testTagname, which
    // returns -1 for an accepted name.
    if (nodes.size()==0) throw new Exception("New parent name not specified!");
    
    newTag = nodes.get(0).toString().trim();
    
    if (Validator.testTagname(newTag)!=-1)
      throw new Exception("Invalid new parent name : '" + newTag + "'!");
    
  } // parseDOM

  public void setSilentMode(boolean mode) {
    isSilentMode = mode;
  }

  /**
   * This method indicates that the backtracking should be used and registers 
   * the <code>BacktrackStack</code> which would be used for storing object which
   * would be used for restoring the state of the document.
   */
  public void setBackTrackingEnabled(boolean mode, BacktrackStack stack) {
    undoRecording = mode;
    undoEvents = stack;
  } // setBackTrackingEnabled
  
	
  /**
   * Restores the document back to its last state.
   * For this action the 'undoEvents' must be set properly by previous call of 
   * setBackTrackingEnabled method.
   */
  public Document restoreDocument(Document currentDoc, boolean[] modified) {
    // Pops the latest event stored under the insert-parent id, which processDoc recorded as an
    // InsertChildUndoEvent. modified[0] is set to true even when no entry was found.
    BacktrackStack.Entry entry = undoEvents.popEvent(MDefs.DIALOG_INSERT_PARENT);
    if (entry != null)
      ((InsertChildUndoEvent)entry.event).recoverNodes();
    modified[0] = true;
    return currentDoc;
  } // restoreDocument
}
