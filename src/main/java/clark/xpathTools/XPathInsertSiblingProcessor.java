/*
 * Inserts a new element or text node as a sibling beside selected nodes, set up from a small query
 * document. The constructor calls parseDOM, which reads the XPath (only when sourceMode is 1), the
 * kind of node, its tag name or text, and whether it goes before or after each target. processDoc
 * applies this to a given document and counts the insertions. When backtracking is enabled it also
 * records one InsertChildUndoEvent, which restoreDocument later pops and reverts.
 * processCurrentDoc instead edits the editor's active document through its tree model, asks for
 * confirmation unless silent mode is set, adds editor undo entries and revalidates the elements it
 * touched.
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

public class XPathInsertSiblingProcessor implements ClarkProcessor
{

  /**
   * Holds the trimmed expression from parseDOM, or an empty string when sourceMode is not 1.
   */
  private String xpath = null;
  /**
   * Set by parseDOM to ELEMENT_NODE or TEXT_NODE; it decides whether nodeData is used as a tag
   * name or as text content.
   */
  private int nodeType;
  private String nodeData;
  /**
   * True places the new node directly after the target and false directly before it; parseDOM sets
   * it from the "dir" attribute, where only "n" means after.
   */
  private boolean isNext = true;
  private int sourceMode;
  private Document resultDoc;
  private String resultMessage;
  private boolean isSilentMode = false;
  private boolean undoRecording = false;
  /**
   * Backtracking stack given by setBackTrackingEnabled; processDoc pushes events onto it and
   * restoreDocument pops them.
   */
  private BacktrackStack undoEvents = null;
  
  public XPathInsertSiblingProcessor(Document nodeDOM, int sourceMode) throws Exception
  {

      this.sourceMode = sourceMode;
      parseDOM(nodeDOM);
  }
  
  
  public boolean processDoc(Document xmlDOM, String dtd, String doctype)
  {
      resultDoc = xmlDOM;
      LinkedList nodes = MainXPath.processXPath(xpath, xmlDOM.getDocumentElement());
      
      if (nodes.size() == 0)
      {
          resultMessage = "No nodes selected for processing.";
          return false;
      }

      Node newNode;
      Node currNode;
      int appliedNodes = 0;

      InsertChildUndoEvent undoEvent = null;
      // A single event collects every node inserted in this call, so one restore reverts the whole
      // run.
      if (undoRecording)
          undoEvent = new InsertChildUndoEvent();
      
      
      for (ListIterator i = nodes.listIterator(); i.hasNext();)
      {
          ClarkEditor.checkStop();
          
          currNode = (Node) i.next();

          // only element, text and comment nodes get a sibling
          if ((currNode.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) &&
             (currNode.getNodeType() != org.w3c.dom.Node.TEXT_NODE) &&
             (currNode.getNodeType() != org.w3c.dom.Node.COMMENT_NODE) )
              continue;
          
          // the root element can't have siblings
          if (currNode.getParentNode().getNodeType() == org.w3c.dom.Node.DOCUMENT_NODE)
              continue;
          
          
          // A fresh node is created for each target because one DOM node can have only one parent.
          if (nodeType == org.w3c.dom.Node.ELEMENT_NODE)
              newNode = xmlDOM.createElement(nodeData);
          else newNode = xmlDOM.createTextNode(nodeData);


          if (isNext == true)
          {
            // With no next sibling the target is last, so appending puts the new node right after
            // it.
            if (currNode.getNextSibling() != null)
                currNode.getParentNode().insertBefore(newNode, currNode.getNextSibling());
            else currNode.getParentNode().appendChild(newNode);
          }
          else currNode.getParentNode().insertBefore(newNode, currNode);
          
          appliedNodes ++;
          
          
          if (undoRecording)
              undoEvent.addEntry(newNode);
      }
      // Example: 5 nodes selected, one of them an attribute and one the root element, gives
      // "Initially selected 5 node(s), inserted 3 sibling node(s)."
      resultMessage = "Initially selected " + nodes.size() + " node(s), inserted " + appliedNodes + " sibling node(s).";
      
      // An event is pushed only when something was inserted, so a run that changed nothing leaves
      // the stack as it was.
      if (undoRecording && (appliedNodes > 0))
          undoEvents.addEvent(MDefs.DIALOG_INSERT_SIBLING, undoEvent);
      
      // Returns true only when at least one sibling was inserted.
      if (appliedNodes > 0)
        return true;
      else return false;

  }

  
  public boolean processCurrentDoc(LinkedList selectPlugins) throws Exception
  {
        // The candidate list comes from retrieveSource, given the select plugins, sourceMode and
        // the XPath from parseDOM.
        LinkedList nodes = UniversalProcessor.retrieveSource(selectPlugins, sourceMode, xpath);
        
        Long currentDoc = ClarkEditor.MEMORY.getCurrent();
        ClarkEditor.MEMORY.getDocumentDTD(currentDoc);
        
        Node currNode;
        
        for (ListIterator iter = nodes.listIterator(); iter.hasNext();)
        {
            currNode = (Node) iter.next();
            
            // This applies the same filter as processDoc, but it removes the skipped nodes first,
            // so the count shown in the confirmation dialog matches the nodes that will change.
            if ((currNode.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) &&
                (currNode.getNodeType() != org.w3c.dom.Node.TEXT_NODE) &&
                (currNode.getNodeType() != org.w3c.dom.Node.COMMENT_NODE) )
                iter.remove();
            else
            {
                if (currNode.getParentNode().getNodeType() == org.w3c.dom.Node.DOCUMENT_NODE)
                    iter.remove();
            }
        }
        
        
        if (nodes.size() == 0)
        {
            if (isSilentMode == false)
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                                              "No nodes selected for processing!",
                                              "No Nodes",
                                              JOptionPane.WARNING_MESSAGE);
            return false;
        }
        
        
        if (isSilentMode == false)
        {
            // Any answer other than Yes, including closing the dialog, returns false before
            // anything is changed.
            if (JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
                                              "The sibling insertion will be applied to " + nodes.size() + " node(s).\nProceed?",
                                              "Selection Result",
                                              JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                return false;
        }

        
        Node newNode;
        
        XMLTreeModelZ xmlTree = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
        // singleCheck gathers the parents whose child lists changed, and subtreeCheck gathers the
        // new elements; sets ensure a parent with several selected children is validated only
        // once.
        HashSet singleCheck = new HashSet();
        HashSet subtreeCheck = new HashSet();
        
        UndoManager undoEvents = ClarkEditor.MEMORY.getDocumentUndo(currentDoc);
        
        Errors curErrors = Validator.getCurrentErrors();
        LinkedList undoInfo = new LinkedList();
        
        
        for (ListIterator iter = nodes.listIterator(); iter.hasNext();)
        {
            currNode = (Node) iter.next();
            
            if (nodeType == org.w3c.dom.Node.ELEMENT_NODE)
                newNode = currNode.getOwnerDocument().createElement(nodeData);
            else newNode = currNode.getOwnerDocument().createTextNode(nodeData);
            
            
            // Example: a target at child index 2 gives position 3 when inserting after it; when
            // inserting before, position 2 moves the target to index 3.
            int newPos = xmlTree.getIndexOfChild(currNode.getParentNode(), currNode);
            if (isNext == true)
                newPos ++;
            
            xmlTree.insertNode(newNode, currNode.getParentNode(), newPos);
            
            
            // Each insertion becomes its own INSERT entry, and undoCompleted after the loop closes
            // the group.
            if (undoEvents != null)
                undoEvents.putEvent(UndoEntry.INSERT, newNode);      
            
            // Runs only when a text node was inserted, and acts on the parent that now holds it.
            if (newNode.getNodeType() == org.w3c.dom.Node.TEXT_NODE)
                xmlTree.correctTextSiblings(currNode.getParentNode());
            
            singleCheck.add(currNode.getParentNode());
            if (nodeType == org.w3c.dom.Node.ELEMENT_NODE)
                subtreeCheck.add(newNode);
           
        }
        
        if (undoEvents != null)
            undoEvents.undoCompleted();
        
        
        // Both sets are filled only inside the loop, so this block runs only after at least one
        // insertion.
        if ((singleCheck.size() > 0) || (subtreeCheck.size() > 0))
        {
            String dtdCheck = ClarkEditor.MEMORY.getDocumentDTDName(currentDoc);
            String docType = ClarkEditor.MEMORY.getDocumentDoctype(currentDoc);
            
            for (Iterator i = singleCheck.iterator(); i.hasNext();)
            {
                Element tmpEl = (Element)i.next();
                Validator.checkSingleElement(tmpEl, dtdCheck, docType, curErrors);
            }
            
            for (Iterator i = subtreeCheck.iterator(); i.hasNext();)
            {
                Element tmpEl = (Element)i.next();
                Validator.checkElement(tmpEl, dtdCheck, docType, curErrors);
            }   
            
            Validator.publishNewErrors(curErrors);
            
            // The document is marked modified only in this branch, that is, only when something
            // was inserted.
            ClarkEditor.MEMORY.setCurrentModified(true);
        }
        
        // singleCheck is non-empty exactly when the loop inserted a node.
        return singleCheck.size() > 0;        
  }
  
  
  public Document getResult()
  {
      return resultDoc;
  }

  
  public void setResultMode(int mode)
  {
  }
  
  
  
  /**
   * Only the results of the last run are cleared; the settings read by parseDOM stay, so the same
   * processor can run again.
   */
  public void clearData()
  {
      resultMessage = null;
      resultDoc = null;
  }

  
  
  public String getResultMessage()
  {
    return resultMessage;
  }

  
  /**
   * Gives the same message as getResultMessage, which describes only the last processDoc call.
   */
  public String getFinalResultMessage()
  {
    return resultMessage;
  }

  

    /**
     * Reads the XPath text at /xpath/text() and the siblingInfo element with its type, data and
     * dir attributes. Any missing or invalid value throws an Exception whose message is meant to
     * be shown to the user.
     */
    public void parseDOM(Document nodeDOM) throws Exception
    {
        LinkedList nodes;
        
        if (sourceMode == 1)
        {
            nodes = MainXPath.processXPath("/xpath/text()", nodeDOM.getDocumentElement());
            if ((nodes.size() == 0) || (nodes.get(0).toString().trim().length() == 0))
                throw new Exception("XPath not specified!");
            
            try
            {
                // An expression that parses but has any other return type is rejected with the
                // node-set message; a ParseException is turned into the invalid-expression
                // message.
                if (MainXPath.compile(nodes.get(0).toString()).getReturnType() != 1)
                    throw new Exception("Expression does not return a node-set.");
            }
            catch (ParseException pe)
            {
                throw new Exception("Invalid XPath expression:\n" + pe.getMessage());
            }
            
            xpath = nodes.get(0).toString().trim();
        }
        else xpath = "";
        
        
        nodes = MainXPath.processXPath("/siblingInfo", nodeDOM.getDocumentElement());
        if (nodes.size() == 0)
            throw new Exception("New sibling node not specified!");
        
        Element nodeInfo = (Element)nodes.getFirst();
        String info = nodeInfo.getAttribute("type");
        nodeData = nodeInfo.getAttribute("data");
        
        if (info.equals("element"))
        {
            if (nodeData.trim().length() == 0)
                throw new Exception("New sibling node not specified!");
            
            // testTagname returns -1 for an acceptable name; any other result rejects the tag.
            if (Validator.testTagname(nodeData.trim()) != -1)
              throw new Exception("Invalid tagname (" + nodeData.trim() + ") !");
            
            nodeType = org.w3c.dom.Node.ELEMENT_NODE;
            nodeData = nodeData.trim();
        }
        else if (info.equals("text"))
        {
            // Text is kept exactly as given, so whitespace-only text is accepted and only an empty
            // string is refused.
            if (nodeData.length() == 0)
                throw new Exception("No text data specified!");
            
            nodeType = org.w3c.dom.Node.TEXT_NODE;
        }
        else throw new Exception("Invalid sibling node type (" + info + ")!");


        
        info = nodeInfo.getAttribute("dir");
        if (!info.equals("p") && !info.equals("n"))
            throw new Exception("Invalid insertion direction!");
        
        isNext = info.equals("n");
  }
  


  public void setSilentMode(boolean isSilent)
  {
      isSilentMode = isSilent;
  }
      
      

    /**
     * This must be called with a non-null stack before restoreDocument, which pops from the stack
     * without checking it.
     */
    public void setBackTrackingEnabled(boolean isEnabled, BacktrackStack undoEnv)
    {
        undoRecording = isEnabled;
        undoEvents = undoEnv;
    }
    
    
    
    /**
     * Pops the latest DIALOG_INSERT_SIBLING entry and lets its event recover the nodes. modFlag[0]
     * is set to true even when no entry was found, and sourceDOM itself is returned.
     */
    public Document restoreDocument(Document sourceDOM, boolean[] modFlag)
    {
        InsertChildUndoEvent undoEvent;
        BacktrackStack.Entry tmpEntry;
        
        tmpEntry = undoEvents.popEvent(MDefs.DIALOG_INSERT_SIBLING);  
        if (tmpEntry != null)
        {
            undoEvent = (InsertChildUndoEvent) tmpEntry.event;
            undoEvent.recoverNodes();
        }
       
        modFlag[0] = true;
        return sourceDOM;
    }  

}
