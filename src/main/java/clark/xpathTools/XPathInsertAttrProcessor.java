package clark.xpathTools;

import clark.editor.ClarkEditor;
import clark.editor.undo.UndoEntry;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.MDefs;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.InsertAttrUndoEvent;
import clark.validator.Validator;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

/**
 * This class processes DOM files exploring xpath,inserting attributes
 */
public class XPathInsertAttrProcessor implements ClarkProcessor {

  private String xpath = null;
  private String attrName;
  private String attrValue;
  private boolean skipExisting = true;
  private int sourceMode;
  private Document resultDoc;
  private String resultMessage;
  private boolean isSilentMode = false;
  private boolean undoRecording = false;
  private BacktrackStack undoEvents = null;
  
  /**
   * Creates a new processor for the given DOM
   * @param queryDoc Query DOM
   * @param source Source mode (1 - the XPath is read from the query)
   */
  public XPathInsertAttrProcessor(Document queryDoc, int source) throws Exception {
    // Must be set before parseDOM, which reads it to decide whether the query has to contain an
    // XPath.
    sourceMode = source;
    parseDOM(queryDoc);
  }

  /**
   * Inserts the attribute where applicable
   */
  public boolean processDoc(Document doc, String docName, String dtdName) {
    resultDoc = doc;
    LinkedList l = MainXPath.processXPath(xpath, doc.getDocumentElement());
    if (l.size() == 0) {
      resultMessage = "No nodes selected for processing.";
      return false;
    }
    int count = 0;
    // One undo event collects every element changed in this document and is stacked only if at
    // least one changed.
    InsertAttrUndoEvent evnt = null;
    if (undoRecording)
      evnt = new InsertAttrUndoEvent(attrName);
    ListIterator i = l.listIterator();
    Node n;
    while (i.hasNext()) {
      ClarkEditor.checkStop();
      n = (Node)i.next();
      if (n.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      // Only a non-empty value counts as existing, so an attribute present with an empty value is
      // overwritten even when skipping.
      if (skipExisting && (!((Element)n).getAttribute(attrName).equals("")))
        continue;
      // Null marks an element that had no such attribute node, as opposed to one holding an empty
      // value.
      if (undoRecording)
        evnt.addEntry((Element)n, ((Element)n).getAttributeNode(attrName) != null ? ((Element)n).getAttribute(attrName) : null);
      ((Element)n).setAttribute(attrName, attrValue);
      count++;
    }
    if (count > 0 && undoRecording)
      undoEvents.addEvent(MDefs.DIALOG_INSERT_ATTRIBUTE, evnt);
    // Example: 5 nodes selected, 2 of them text and 1 skipped, gives "Initially selected 5
    // node(s), processed 2 element node(s)."
    resultMessage = "Initially selected " + l.size() + " node(s), processed " + count + " element node(s).";
    return count > 0;
  }
  
  /**
   * Inserts the attribute into the selected element nodes of the current document
   */
  public boolean processCurrentDoc(LinkedList sources) throws Exception {
    LinkedList l = UniversalProcessor.retrieveSource(sources, sourceMode, xpath);
    Long currDoc = ClarkEditor.MEMORY.getCurrent();
    ClarkEditor.MEMORY.getDocumentDTD(currDoc);
    // filter selection
    ListIterator i = l.listIterator();
    Node n;
    while (i.hasNext()) {
      n = (Node)i.next();
      if (n.getNodeType() != Node.ELEMENT_NODE) {
        // Filtering in place makes the confirmation count and the later casts to Element cover
        // only elements to be changed.
        i.remove();
        continue;
      }
      if (skipExisting && (!((Element)n).getAttribute(attrName).equals("")))
        i.remove();
    }
    // check for emptyness
    if (l.size() == 0) {
      // In silent mode neither the warning nor the confirmation is shown, and the insertion goes
      // ahead without asking.
      if (!isSilentMode)
        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "No appropriate element nodes selected for attribute insertion!", "No Nodes", JOptionPane.WARNING_MESSAGE);
      return false;
    }
    // process request
    if (!isSilentMode && JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame, "The attribute insertion will be applied to " + l.size() + " node(s).\nProceed?", "Selection Result", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
      return false;
    UndoManager undo = ClarkEditor.MEMORY.getDocumentUndo(currDoc);
    Hashtable evntParams = new Hashtable();
    evntParams.put("ATTRIBUTE", this.attrName);
    evntParams.put("VALUE", this.attrValue);
    evntParams.put("NOT_LAST", new Boolean(true));
    // The same event and parameter map are reused; only NODE changes per iteration, so each
    // publish carries the current element.
    ClarkEvent evnt = new ClarkEvent(ClarkEvent.ADD_ATTRIBUTE, currDoc, 0, true, ClarkEditor.clarkFrame, evntParams);
    int count = 0;
    i = l.listIterator();
    while (i.hasNext()) {
      n = (Element)i.next();
      count++;
      // record the removal of an existing value before it is overwritten
      if (undo != null && !((Element)n).getAttribute(attrName).equals(""))
        undo.putEvent(UndoEntry.DELETE_ATTR, ((Element)n).getAttributeNode(attrName));
      evntParams.put("NODE", n);
      ClarkEditor.EVENT_MANAGER.topicPublish(evnt);
      // Taken after publishing, so it records the attribute node as it stands once the event has
      // been handled.
      if (undo != null)
        undo.putEvent(UndoEntry.INSERT_ATTR, ((Element)n).getAttributeNode(attrName));
    }
    // Called once after the loop, not per element.
    if (undo != null)
      undo.undoCompleted();
    if (count > 0)
      Validator.publishNewErrors(Validator.getCurrentErrors());
    return count > 0;
  }

  /**
   * Returns the result DOM created after processing
   */
  public Document getResult() {
    return resultDoc;
  }

  /**
   * Sets the result mode of transform operation
   */
  public void setResultMode(int mode) {
  }

  /**
   * Clears data fields
   */
  public void clearData() {
    resultMessage = null;
    resultDoc = null;
  }

  /**
   * Returns a certain result message related to processing
   */
   public String getResultMessage() {
    return resultMessage;
  }

  /**
   * Returns a certain final result message related to all processing
   */
   public String getFinalResultMessage() {
    return resultMessage;
  }

  
  /**
   * Parses query DOM, initializing internal values and asserting DOM valid
   */
  public void parseDOM(Document doc) throws Exception {
    if (sourceMode == 1) {
      // check for xpath
      LinkedList l = MainXPath.processXPath("/xpath/text()", doc.getDocumentElement());
      // A missing or whitespace-only XPath is rejected; the expression is compiled as written but
      // stored trimmed.
      if (l.size() == 0 || l.get(0).toString().trim().length() == 0)
        throw new Exception("XPath not specified!");
      try {
        // the expression must return a node-set
        if (MainXPath.compile(l.get(0).toString()).getReturnType() != 1)
          throw new Exception("Expression does not return a node-set.");
      }
      catch (ParseException e) {
        throw new Exception("Invalid XPath expression:\n" + e.getMessage());
      }
      xpath = l.get(0).toString().trim();
    }
    else
      xpath = "";
    // check for new attribute
    LinkedList l = MainXPath.processXPath("/attrInfo", doc.getDocumentElement());
    if (l.size() == 0)
      throw new Exception("New attribute not specified!");
    Element e = (Element)l.getFirst();
    // A name of only spaces passes this check and is trimmed to empty before testTagname sees it.
    if (e.getAttribute("name").equals(""))
      throw new Exception("Attribute name not specified!");
    attrName = e.getAttribute("name").trim();
    // Any result other than -1 rejects the name.
    if (Validator.testTagname(attrName) != -1)
      throw new Exception("Invalid attribute name : '" + attrName + "'!");
    // The value is kept as given, including surrounding spaces.
    attrValue = e.getAttribute("value");
    // Anything other than "y", including a missing attribute, turns skipping off.
    skipExisting = e.getAttribute("skipExisting").equals("y");
  }

  /**
   * Sets the processor silent mode
   */
  public void setSilentMode(boolean silent) {
    isSilentMode = silent;
  }

  public void setBackTrackingEnabled(boolean enable, BacktrackStack stack) {
    undoRecording = enable;
    undoEvents = stack;
  }

  /**
   * This method will perform the tool's undo operation
   */
  public Document restoreDocument(Document doc, boolean[] result) {
    // get an undo event
    BacktrackStack.Entry evnt = undoEvents.popEvent(MDefs.DIALOG_INSERT_ATTRIBUTE);
    // With no stacked event for tool 7 nothing is recovered, yet the undo is still reported as
    // successful.
    if (evnt != null)
      ((InsertAttrUndoEvent)evnt.event).recoverNodes();
    result[0] = true;
    return doc;
  }
  
}
