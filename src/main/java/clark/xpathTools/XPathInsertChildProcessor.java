/*
 * Inserts one new element or text child into each element that an XPath selects, either in a
 * document passed to processDoc or in the document open in the editor. The constructor parses the
 * query document once into the tag name or text, node type, position and XPath. processDoc applies
 * that query with plain DOM calls and can record one undo event on a BacktrackStack, which
 * restoreDocument later pops. processCurrentDoc works through the active tree model, the
 * per-document undo manager and the validator instead, and asks the user to confirm unless silent
 * mode is on.
 */
package clark.xpathTools;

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

public class XPathInsertChildProcessor implements ClarkProcessor
{
  private String xpath = null;
  private int    nodeType;  // Text==3, Element==1
  private String nodeData;
  /**
   * -1 means append after the last child; any other value counts only non-comment children, so 0
   * inserts before the first non-comment child.
   */
  private int    pos = -1;
  /**
   * 1 means the XPath is read from the query; parseDOM stores an empty XPath for any other mode.
   */
  private int    sourceMode;

  private Document resultDoc;
  private String   resultMessage;
		
  private boolean isSilentMode = false;  // true: no error messages - responds for error dialogs
  
  // fields introduced for back tracking
  private boolean undoRecording = false;
  /**
   * Set together with undoRecording by setBackTrackingEnabled; processDoc pushes to it and
   * restoreDocument pops from it, so it must be non-null whenever recording is on or a restore is
   * requested.
   */
  private BacktrackStack undoEvents = null;

  public XPathInsertChildProcessor(Document queryDOM, int srcMode)
    throws Exception
  {
    sourceMode = srcMode;
    // sourceMode must be set before this call because parseDOM reads it, and a bad query fails
    // here before any document is touched.
    parseDOM(queryDOM); 
  }

  public boolean processDoc(Document doc, String docName, String inputSourceDescription)
  {
    resultDoc = doc;
    
    // Nodes are selected relative to the document element; with no match nothing changes and false
    // is returned.
    LinkedList nodes = MainXPath.processXPath(xpath, resultDoc.getDocumentElement());
    if(nodes.size() == 0) {
        resultMessage = "No nodes selected for processing.";
        return false;
    }
    
    int count = 0;
    Node curr;
    
    InsertChildUndoEvent event = null;
    // One event collects every child inserted in this document, so a single restoreDocument call
    // undoes the whole pass.
    if (undoRecording) 
      event = new InsertChildUndoEvent();
    
    for(ListIterator iter = nodes.listIterator(); iter.hasNext(); ) {
      ClarkEditor.checkStop();
      curr = (Node) iter.next();
      // Only elements can take children; other selected node types are skipped and not counted.
      if (curr.getNodeType() != Node.ELEMENT_NODE) continue;
      
      Node child;
      // The child is created in resultDoc, the owner of the selected nodes, so it can be inserted
      // without importing.
      if (nodeType == Node.ELEMENT_NODE)
        child = resultDoc.createElement(nodeData);
      else
        child = resultDoc.createTextNode(nodeData);
        
      // Position -1 or an element with no children both mean a plain append; the walk below needs
      // a first child to start from.
      if (pos == -1 || curr.getFirstChild() == null)
        curr.appendChild(child);
      else {
        int p = pos;
        Node runner = curr.getFirstChild();
        // Becomes true when every child is a comment; the child is then appended after them rather
        // than put before the last one.
        boolean onlyComments = false;
        // skip leading comments; comments are not counted as positions
        while (runner.getNodeType() == Node.COMMENT_NODE) {
          if (runner.getNextSibling() == null) {
            onlyComments = true;
            break;
          }
          runner = runner.getNextSibling();
        }
        // Each step past a non-comment child uses up one position, comments are passed without
        // using one, and the walk stops at the last child. Example: with children A, B, C and pos
        // 2 it steps A to B (p 1) and B to C (p 0), so the child goes before C; with pos 3 the
        // walk ends on C with p still 1, so the child is appended.
        while (p > 0 && runner.getNextSibling() != null) {
          if (runner.getNodeType() == Node.COMMENT_NODE)
            runner = runner.getNextSibling();
          else {
            p--;
            runner = runner.getNextSibling();
          }
        }
        // If p is still above 0, pos was at or past the number of non-comment children; a negative
        // pos other than -1 also lands in the append branch.
        if (p == 0) {
          if (onlyComments)
            curr.appendChild(child);
          else
            curr.insertBefore(child, runner);
        }
        else 
          curr.appendChild(child);
      }         
        
      // One undo entry is recorded per inserted child.
      if (undoRecording)
        event.addEntry(child);
      
      // Drives both the result message and the return value.
      count++;
    }
    
    resultMessage = "Initially selected " + nodes.size() + " node(s), "
                  + "inserted " + count + " child node(s).";
    
    // Nothing is pushed when no child was inserted.
    if (undoRecording && count > 0)
      undoEvents.addEvent(MDefs.DIALOG_INSERT_CHILD, event);
    
    return (count > 0);
  }

  /**
   * Process and validate the active document.
   */
  public boolean processCurrentDoc(LinkedList userSelection)
    throws Exception
  {
    // The candidate nodes come from UniversalProcessor.retrieveSource, given the user's selection,
    // sourceMode and the XPath.
    LinkedList matches = UniversalProcessor.retrieveSource(userSelection, sourceMode, xpath);
    
    // Taken before any change, so the undo manager and DTD lookups below refer to the document
    // that was current at the start.
    Long docID = ClarkEditor.MEMORY.getCurrent();
    
    // Non-elements are removed first so that the count shown in the confirmation covers only nodes
    // that will get a child.
    for (ListIterator iter = matches.listIterator(); iter.hasNext()==true; ) {
      Node curr = (Node) iter.next();
      if (curr.getNodeType() != Node.ELEMENT_NODE) iter.remove();
    }
    
    if (matches.size()==0) { // no source found
      if (!isSilentMode) JOptionPane.showMessageDialog(
        ClarkEditor.clarkFrame, "No nodes selected for processing!", "No Nodes", 
        JOptionPane.WARNING_MESSAGE);
      return false;
    }
    else if (!isSilentMode) {
      // Any answer other than Yes, including closing the dialog, returns without changes.
      int answ = JOptionPane.showConfirmDialog(
        ClarkEditor.clarkFrame, 
        "The child insertion will be applied to " + matches.size() + " node(s).\n" +
        "Proceed?", "Selection Result", JOptionPane.YES_NO_OPTION);
      if (answ!=JOptionPane.YES_OPTION) return false;
    }
    
    XMLTreeModelZ model = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
    HashSet checkElements = new HashSet();
    HashSet newElements = new HashSet();
    UndoManager undoManager = ClarkEditor.MEMORY.getDocumentUndo(docID);
    Errors errors = Validator.getCurrentErrors();
    Node curr;
    
    // The flag stays on for the whole insertion loop and is cleared again after validation.
    model.setInsertFromTool(true);
    
    for (ListIterator iter = matches.listIterator(); iter.hasNext(); ) {
      curr = (Node) iter.next();
      
      Node child;
      if (nodeType==Node.ELEMENT_NODE)  // we're going to insert an element
        child = curr.getOwnerDocument().createElement(nodeData);
      else
        child = curr.getOwnerDocument().createTextNode(nodeData);
      // Insertion goes through the tree model with the raw pos value, not the comment-skipping
      // walk that processDoc uses.
      model.insertNode(child, (Element)curr, pos);
          
      // Each child is put as its own INSERT entry; undoCompleted is called once after the loop.
      if (undoManager!=null)
        undoManager.putEvent(UndoEntry.INSERT, child);
      
      // Only an inserted text node makes the model run correctTextSiblings on its parent.
      if (child.getNodeType()==Node.TEXT_NODE)
        model.correctTextSiblings((Element)curr);
      
      // The HashSet keeps each parent once, even when the same element appears twice in matches,
      // so it is validated once.
      checkElements.add(curr);
      if (nodeType==Node.ELEMENT_NODE)
        newElements.add(child);
    } // for matches iter
    
    if (undoManager!=null) undoManager.undoCompleted();
    
    // we have successful changes
    if (checkElements.size()>0 || newElements.size()>0) {
      String dtdName = ClarkEditor.MEMORY.getDocumentDTDName(docID);
      String doctype = ClarkEditor.MEMORY.getDocumentDoctype(docID);
      
      // check old modified elements
      Element element;
      // Parents get checkSingleElement and new elements get checkElement; all errors collect in
      // one Errors object that is published once.
      for (Iterator iter = checkElements.iterator(); iter.hasNext(); ) {
        element = (Element) iter.next();
        Validator.checkSingleElement(element, dtdName, doctype, errors);
      }
        
      // check newly inserted element elements
      for (Iterator iter = newElements.iterator(); iter.hasNext(); ) {
        element = (Element) iter.next();
        Validator.checkElement(element, dtdName, doctype, errors);
      }
      Validator.publishNewErrors(errors);
      
      ClarkEditor.MEMORY.setCurrentModified(true);
    }
    
    model.setInsertFromTool(false);
    
    // True once at least one parent has received a child.
    if (checkElements.size()>0) 
      return true;
    else
      return false;
  }

  public Document getResult()
  { return resultDoc; }

  public void setResultMode(int mode) {}

  /**
   * Only the per-document results are cleared; the parsed query stays, so the same processor can
   * run on further documents.
   */
  public void clearData()
  { 
	resultMessage = null;
    resultDoc     = null;
  }

  public String getResultMessage()
  { return resultMessage; }
  /**
   * Same text as getResultMessage: the message of the last processDoc call.
   */
  public String getFinalResultMessage()
  { return resultMessage; }

  public void parseDOM(Document queryDOM)
    throws Exception
  {
    Element child;
    LinkedList nodes;
    
    // XPath
    if (sourceMode==1) { // parse xpath
      // A missing or blank xpath text makes the query fail.
      nodes = MainXPath.processXPath("/xpath/text()", queryDOM.getDocumentElement());
      if (nodes.size()==0 || nodes.get(0).toString().trim().length()==0) 
        throw new Exception("XPath not specified!");
      
      // The untrimmed text is compiled only to check that it parses and returns a node-set (return
      // type 1); the trimmed text is what gets stored.
      try {
        // the expression must return a node-set
        if (MainXPath.compile(nodes.get(0).toString()).getReturnType() != 1) 
          throw new Exception("Expression does not return a node-set.");
      }
      catch(ParseException exc) {
        // Parse errors are rethrown as plain Exceptions carrying the parser's message.
        throw new Exception("Invalid XPath expression:\n" + exc.getMessage());
      }
      xpath = nodes.get(0).toString().trim();
      
    } // parse xpath
    else xpath = "";

    // insert information
    nodes = MainXPath.processXPath("/childInfo", queryDOM.getDocumentElement());
    if (nodes.size()==0) throw new Exception("New child not specified!");
    // Type, data and pos are read as attributes of the first childInfo element.
    child = (Element) nodes.getFirst();
    
    String type = child.getAttribute("type");
    nodeData = child.getAttribute("data");
    // Element names are trimmed and must pass testTagname, which returns -1 for an accepted name.
    if (type.equals("element")) {
      if (nodeData.trim().length()==0) throw new Exception("New child not specified!");
      if (Validator.testTagname(nodeData.trim())!=-1)
        throw new Exception("Invalid tagname (" + nodeData.trim() + ") !");       

      nodeType = Node.ELEMENT_NODE;
      nodeData = nodeData.trim();
    }
    else if (type.equals("text")) {
      // Text is kept untrimmed, so text made only of whitespace is accepted; only an empty data
      // attribute is refused.
      if (nodeData.length()==0) throw new Exception("No text data specified!");
      nodeType = Node.TEXT_NODE;
    }
    else 
      throw new Exception ("Invalid child type (" + type + ")!");
    
    // insert position
    String posStr = child.getAttribute("pos");
    // A blank pos means append (-1); any value Integer.parseInt rejects, such as 2a, makes the
    // whole query fail.
    if (posStr.trim().length()==0) 
      pos = -1;
    else
      try { 
        pos = Integer.parseInt(posStr.trim()); 
      }
      catch(Exception exc) { throw new Exception("Invalid insertion position!"); }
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
    // When mode is true, the stack must be non-null before processDoc runs.
    undoRecording = mode;
    undoEvents = stack;
  } // setBackTrackingEnabled
  
	
  /**
   * Restores the document back to its last state.
   * For this action the 'undoEvents' must be set properly by previous call of 
   * setBackTrackingEnabled method.
   */
  public Document restoreDocument(Document currentDoc, boolean[] modified) {
    // Pops the latest event stored under the insert-child id, and recoverNodes restores the nodes.
    // modified[0] is set to true even when no entry was found, and the same document object is
    // returned.
    BacktrackStack.Entry entry = undoEvents.popEvent(MDefs.DIALOG_INSERT_CHILD);
    if (entry != null)
      ((InsertChildUndoEvent)entry.event).recoverNodes();
    modified[0] = true;
    return currentDoc;
  } // restoreDocument
}
