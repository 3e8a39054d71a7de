/*
 * Renames Element nodes to one tag name in two ways. processDoc runs the stored XPath on a given
 * document, renames each selected element in place, and can push a RenameUndoEvent onto the
 * backtrack stack for restoreDocument to pop later. processCurrentDoc takes nodes from
 * UniversalProcessor.retrieveSource for the editor's current document, filters them, asks for
 * confirmation unless silent, renames them through the tree model with undo entries, and then
 * revalidates. parseDOM, called by the second constructor, fills xpath and newTag;
 * setBackTrackingEnabled must supply a stack before processDoc can record undo.
 */
package clark.xpathTools;

import clark.common.DOMUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.editor.undo.UndoEntry;
import clark.editor.undo.UndoManager;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.MDefs;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.RenameUndoEvent;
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

/**
 *  Renames the Element nodes selected by an XPath expression or by the
 *  current selection.
 */
public class XPathRenameProcessor implements ClarkProcessor {
  /**
   * Stays null with the tag-name constructor; parseDOM sets it to the trimmed expression when
   * sourceMode is 1, or to "" otherwise.
   */
  private String xpath = null;
  private String newTag;
  private int sourceMode;
  private Document resultDoc;
  private String resultMessage;
  private boolean isSilentMode = false;
  /**
   * Set together with undoEvents in setBackTrackingEnabled; processDoc records undo only while
   * this is true.
   */
  private boolean undoRecording = false;
  private BacktrackStack undoEvents = null;

  /**
   *  Constructor for the XPathRenameProcessor object
   *
   *@param  newTagName  The tag name the nodes are renamed to
   */
  public XPathRenameProcessor(String newTagName) {
    newTag = newTagName;
    sourceMode = 2;
  }


  /**
   *  Constructor for the XPathRenameProcessor object
   */
  public XPathRenameProcessor(Document configDoc, int sourceMode) throws Exception {
    this.sourceMode = sourceMode;
    parseDOM(configDoc);
  }


  public boolean processDoc(Document source, String documentDTDName, String documentDTDDoctype) {
    resultDoc = source;
    LinkedList resultNodes = MainXPath.processXPath(xpath, source.getDocumentElement());

    // An empty selection returns false before any undo event is created, so nothing is pushed onto
    // the stack.
    if (resultNodes.size() == 0) {
      resultMessage = "No Element nodes selected to rename.";
      return false;
    }

    int renamedCount = 0;
    RenameUndoEvent undoEvent = null;
    if (undoRecording) {
      undoEvent = new RenameUndoEvent();
    }
    for (ListIterator it = resultNodes.listIterator(); it.hasNext(); ) {
      // Polled once per selected node, so a stop request is seen during long selections.
      ClarkEditor.checkStop();
      Node currentNode = (Node) it.next();
      // only element nodes can be renamed
      if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      if (undoRecording) {
        // Recorded before setTagName, so the entry is added while the node still has its old name.
        undoEvent.addEntry(currentNode);
      }
      ((Element) currentNode).setTagName(newTag);
      renamedCount++;
    }

    // undoEvent is null when recording is off, and a run that renamed nothing pushes no event.
    if (renamedCount > 0 && undoEvent != null) {
      undoEvents.addEvent(MDefs.DIALOG_RENAME, undoEvent);
    }

    // For example, 5 selected nodes including 2 text nodes give "Initially selected 5 node(s),
    // renamed 3 node(s)."
    resultMessage = "Initially selected " + resultNodes.size() + " node(s), renamed " +
        renamedCount + " node(s).";

    return (renamedCount > 0);
  }


  public boolean processCurrentDoc(LinkedList parameters) throws Exception {
    LinkedList nodesToRename = UniversalProcessor.retrieveSource(parameters, sourceMode, xpath);


    Long currentDocumentHandler = ClarkEditor.MEMORY.getCurrent();
    DTD dtd = ClarkEditor.MEMORY.getDocumentDTD(currentDocumentHandler);

    // Keeps the non-element dialog to one showing per call; in silent mode non-elements are
    // dropped without asking.
    boolean warningShown = false;
    ListIterator nodeIter = nodesToRename.listIterator();
    while (nodeIter.hasNext()) {
      Node currentNode = (Node) nodeIter.next();
      // only element nodes can be renamed
      if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
        if (!isSilentMode && !warningShown) {
          int warnResult = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
              "The current selection contains non Element nodes" + "\n" +
              "which cannot be renamed." + "\n" + "Proceed anyway?",
              "Incompatible Selection", JOptionPane.YES_NO_OPTION);
          if (warnResult != JOptionPane.YES_OPTION) {
            return false;
          }
          warningShown = true;
        }
        nodeIter.remove();
      } else {
        // Elements that already have the new name are dropped, so they get no undo entry and no
        // revalidation.
        if (currentNode.getNodeName().equals(newTag)) {
          nodeIter.remove();
        }
      }
    }
    // The empty check and the count confirmation run only when an expression is set. Otherwise an
    // empty list goes through and the method returns false at the end, because newElementSet stays
    // empty.
    if (xpath != null) {
      if (nodesToRename.size() == 0) {
        if (!isSilentMode) {
          JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "There are no Element nodes to rename.");
        }
        return false;
      }

      if (!isSilentMode) {
        int verifyResult = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
            "The renaming will be applied to " + nodesToRename.size() + " node(s).\nProceed?",
            "Selection Result",
            JOptionPane.YES_NO_OPTION);
        if (verifyResult != JOptionPane.YES_OPTION) {
          return false;
        }
      }
    }

    XMLTreeModelZ xmlTree = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
    HashSet checkElementSet = new HashSet();
    HashSet newElementSet = new HashSet();

    UndoManager undoManager = ClarkEditor.MEMORY.getDocumentUndo(currentDocumentHandler);
    Errors errors = Validator.getCurrentErrors();
    nodeIter = nodesToRename.listIterator();
    while (nodeIter.hasNext()) {
      // The cast holds because the first pass removed every non-element.
      Element currentNode = (Element) nodeIter.next();
      // The undo entry is put before renameNode, while currentNode is still the original element.
      undoManager.putEvent(UndoEntry.RENAME_NODE, currentNode);

      // Later steps use the returned element, not currentNode.
      Element newElement = xmlTree.renameNode(currentNode, newTag, dtd, errors);
      // the document node itself is not validated
      if (newElement.getParentNode().getNodeType() != Node.DOCUMENT_NODE) {
        // Parents go into a set, so a parent of several renamed children is validated once.
        checkElementSet.add(newElement.getParentNode());
      }
      newElementSet.add(newElement);
    }

    // Called once after the loop, after every rename has put its entry.
    undoManager.undoCompleted();
    ClarkEditor.MEMORY.setCurrentModified(true);

    if (checkElementSet.size() > 0 || newElementSet.size() > 0) {
      String parameterDTDName = ClarkEditor.MEMORY.getDocumentDTDName(currentDocumentHandler);
      String parameterDTDDoctype = ClarkEditor.MEMORY.getDocumentDoctype(currentDocumentHandler);
      for (Iterator it = checkElementSet.iterator(); it.hasNext(); ) {
        Node nextNode = (Node) it.next();
        // A collected parent can itself be one of the renamed nodes, so parents that
        // DOMUtils.isAlive rejects are skipped.
        if (DOMUtils.isAlive(nextNode)) {
          Validator.checkSingleElement((Element) nextNode, parameterDTDName, parameterDTDDoctype, errors);
        }
      }
      for (Iterator it = newElementSet.iterator(); it.hasNext(); ) {
        Element nextNode = (Element) it.next();
        // Each new element gets checkElement, while the parents above get checkSingleElement.
        Validator.checkElement(nextNode, parameterDTDName, parameterDTDDoctype, errors);
      }
      Validator.publishNewErrors(errors);
    }

    if (newElementSet.size() > 0) {
      // Selects whichever element the HashSet iterator returns first; with several renamed nodes,
      // which one is not fixed.
      xmlTree.selectNode(((Element) newElementSet.iterator().next()), false);
    }

    return (newElementSet.size() > 0);

  }


  /**
   *  Gets the result attribute of the XPathRenameProcessor object
   *
   *@return    The result value
   */
  public Document getResult() {
    // The document last passed to processDoc, or null after clearData.
    return resultDoc;
  }


  /**
   *  Sets the resultMode attribute of the XPathRenameProcessor object
   *
   *@param  resultMode  The new resultMode value
   */
  public void setResultMode(int resultMode) {
  }


  public void clearData() {
    resultMessage = null;
    resultDoc = null;
  }


  /**
   *  Gets the resultMessage attribute of the XPathRenameProcessor object
   *
   *@return    The resultMessage value
   */
  public String getResultMessage() {
    return resultMessage;
  }


  /**
   *  Gets the finalResultMessage attribute of the XPathRenameProcessor object
   *
   *@return    The finalResultMessage value
   */
  public String getFinalResultMessage() {
    // Returns the same message as getResultMessage.
    return resultMessage;
  }


  public void parseDOM(Document configDoc) throws Exception {
    //load specified source xpath if needed
    if (sourceMode == 1) {
      // Reads the text of an xpath root element; missing or blank text is rejected.
      LinkedList list = MainXPath.processXPath("/xpath/text()", configDoc.getDocumentElement());
      if (list.size() == 0 || list.get(0).toString().trim().length() == 0) {
        throw (new Exception("XPath not specified!"));
      }
      try {
        // the expression must return a node-set
        if (MainXPath.compile(list.get(0).toString()).getReturnType() != 1) {
          throw new Exception("Expression does not return a node-set.");
        }
      } catch (ParseException ex) {
        throw new Exception("Invalid XPath expression:\n" + ex.getMessage());
      }

      xpath = list.get(0).toString().trim();
    } else {
      // Other source modes store "" rather than leaving xpath null.
      xpath = "";
    }
    //load new tag
    LinkedList list = MainXPath.processXPath("/newTag/text()", configDoc.getDocumentElement());
    if (list.size() == 0 || list.getFirst().toString().trim().length() == 0) {
      throw (new Exception("New tag name not specified!"));
    }
    newTag = list.get(0).toString().trim();
    // Any result of testTagname other than -1 rejects the name.
    if (Validator.testTagname(newTag) != -1) {
      throw (new Exception("Invalid new tag name : '" + newTag + "'!"));
    }

  }


  /**
   *  Sets the silentMode attribute of the XPathRenameProcessor object
   *
   *@param  silentMode  The new silentMode value
   */
  public void setSilentMode(boolean silentMode) {
    isSilentMode = silentMode;
  }


  /**
   *  Sets the backTrackingEnabled attribute of the XPathRenameProcessor object
   *
   *@param  backTrackingEnabled  The new backTrackingEnabled value
   *@param  backTrack            The stack receiving the undo events
   */
  public void setBackTrackingEnabled(boolean backTrackingEnabled, BacktrackStack backTrack) {
    undoRecording = backTrackingEnabled;
    undoEvents = backTrack;
  }


  /**
   *  Reverts the last recorded rename.
   *
   *@param  doc  The document
   *@param  undo Its first entry is set to true
   *@return      The given document
   */
  public Document restoreDocument(Document doc, boolean[] undo) {
    // Pops the latest rename event from the stack set by setBackTrackingEnabled. When there is
    // none, nothing is recovered, but undo[0] is still set to true.
    BacktrackStack.Entry backTrackEntry = undoEvents.popEvent(MDefs.DIALOG_RENAME);
    if (backTrackEntry != null) {
      ((RenameUndoEvent) backTrackEntry.event).recoverNodes();
    }
    undo[0] = true;
    return doc;
  }
}
