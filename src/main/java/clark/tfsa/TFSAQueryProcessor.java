/*
 * Applies one grammar query, or a chain of them, to the nodes an XPath selects. It works either on
 * a given document or on the editor's current document, where it also handles undo, tree refresh
 * and validation. The constructor reads a query document: a root named grammarquery yields one
 * SettingsInfo; otherwise each query text names a stored query, and makeGroups loads them into a
 * query list plus a parallel list of differences between neighbours. Both process methods collect
 * statistics in a Hashtable that becomes the result message. After setBackTrackingEnabled,
 * backtrack walks the shared BacktrackStack to re-mark nodes with an untried choice.
 */
package clark.tfsa;

import clark.dialogs.DialogUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.editor.undo.UndoEntry;
import clark.editor.undo.UndoManager;
import clark.extract.ConcordanceProcessor;
import clark.fa.execute.SegmentRec;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.MDefs;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.TFSAUndoEvent;
import clark.validator.Errors;
import clark.validator.Validator;
import clark.w3c.dom.Document;
import clark.w3c.dom.Node;
import clark.w3c.dom.Text;
import clark.xpath.MainXPath;
import clark.xpath.lib.SetsLib;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

public class TFSAQueryProcessor implements ClarkProcessor {
  /**
   * One entry per grammar query; index 0 supplies the XPath used to find targets, and a length of
   * one selects the single-query form of ApplyTFSA.
   */
  private SettingsInfo info[];
  /**
   * Parallel to info: entry i holds the difference data between query i-1 and query i, and entry 0
   * is null.
   */
  private LinkedList diff[];
  private String returnMessage;
  private Document returnDoc;
  /**
   * Passed to UniversalProcessor.retrieveSource to choose where targets come from; for a single
   * query, a value of 2 also makes the flag given to validateData false.
   */
  public int sourceMode;
  //Silent mode
  private boolean isSilentMode = false;

  private boolean isBacktrackRecording = false;
  private BacktrackStack backtrackStack;

  public TFSAQueryProcessor(Document d, int sourceMode) throws Exception{
    this.sourceMode = sourceMode;
    LinkedList res = parseDOMEx(d);

    // A null result means parseDOMEx has already filled info with the single query, so only its
    // data needs validation.
    if ( res == null ){ //A single query!
      info[0].validateData(sourceMode != 2 );
      return;
    }

    if ( res.size() == 0 )
      throw new Exception("No grammar queries found");

    LinkedList rett[] = makeGroups(res);
    createMultiple(rett[0], rett[1]);
  }

  public TFSAQueryProcessor(LinkedList info, LinkedList score){
    createMultiple(info, score);
  }

  /**
   * The loop indexes both lists by info.size(), so score must be at least as long as info;
   * makeGroups adds one entry to each list per query.
   */
  public void createMultiple(LinkedList info, LinkedList score){
    this.info = new SettingsInfo[info.size()];
    this.diff = new LinkedList[score.size()];

    for (int i = 0; i < info.size(); i++ ){
      this.info[i] = (SettingsInfo)info.get(i);
      this.diff[i] = (LinkedList)score.get(i);
    }
  }

  /**
   * Loads each named query in document order and requires it to share the previous query's XPath,
   * so all of them apply to the same targets. Only the first is loaded with the true flag. For
   * names A, B, C the differences are [null, diff(A,B), diff(B,C)]. res must hold at least one
   * text node.
   */
  public static LinkedList[] makeGroups(LinkedList res)throws Exception{
    LinkedList rett[] = new LinkedList[2];
    rett[0] = new LinkedList();
    rett[1] = new LinkedList();

    int pos = 0;
    String name = ((Text)res.get(pos)).getData().trim();
    SettingsInfo lastInfo, currentInfo;

    try{
      lastInfo = ConcordanceProcessor.loadGrammarQuery(name, true);
    }
    catch (Exception ex){
      throw new Exception("Error in opening grammar query" + name + "!\n" +
                        ex.getMessage());
    }
    pos++;
    rett[0].add(lastInfo);
    rett[1].add(null);

    while( res.size() != pos ){
      name = ((Text)res.get(pos)).getData().trim();
      try{
        currentInfo = ConcordanceProcessor.loadGrammarQuery(name, false);
      }
      catch (Exception ex)
      {
        throw new Exception("Error in opening grammar query" + name + "!\n" +
                      ex.getMessage());
      }
      if ( !lastInfo.getXPath().equals(currentInfo.getXPath()) )
        throw new Exception("Grammar Query " + name + " has an incorrect XPath expression for this group!");

      rett[0].add(currentInfo);
      rett[1].add(ApplyTFSADialog.diffEFData(lastInfo.getEFData(), currentInfo.getEFData(), lastInfo.getTokenizer(), currentInfo.getTokenizer(), lastInfo.isNormalizing(), currentInfo.isNormalizing()));
      pos++;

      lastInfo = currentInfo;
    }

    return rett;
  }

  public void parseDOM(Document d){
  }

  /**
   * For a grammarquery root, reads it into a one-element info and returns null; otherwise returns
   * the text nodes of the root's query children, each naming a stored query.
   */
  public LinkedList parseDOMEx(Document d)throws Exception {
    if ( d.getDocumentElement().getTagName().equals("grammarquery") ){ //A single query!
      info = new SettingsInfo[1];
      info[0] = new SettingsInfo();
      TFSAIO.readQueryFromDom(d.getDocumentElement(), info[0], true);
      return null;
    }
    return MainXPath.processXPath("query/text()", d.getDocumentElement());
  }

  public SettingsInfo getInfo(){
    return info[0];
  }

  public boolean processDoc(Document d, String dtdLocation, String backupLocation){

    String currentDocument = "";

    // Using info[0]'s XPath is enough because makeGroups requires every query in a group to share
    // it.
    LinkedList targets = MainXPath.processXPath(info[0].getXPath(), d.getDocumentElement());

    if ( targets.size() != 0 ){
      targets = SetsLib.set_reverse(targets);
    }

    // Statistics filled by ApplyTFSA; it stays empty when nothing changed, which decides both the
    // message and the return value.
    Hashtable ht = new Hashtable();

    for (ListIterator it = targets.listIterator(); it.hasNext();){
      ClarkEditor.checkStop();
      boolean isText = false;
      Node n = (Node)it.next();
      if (n.getNodeType() == Node.TEXT_NODE)
        isText = true;
      //-----
      if ( info.length  == 1 )
        ApplyTFSA.applyTFSA(backupLocation, n, info[0], ht, backtrackStack);
      else
        ApplyTFSA.applyTFSA(backupLocation, n, info, diff, ht);
    }

    returnDoc = d;
    makeResultMessage(ht);

    return ht.isEmpty() ? false : true;
  }

  public boolean processCurrentDoc(LinkedList targetsEx){
    Long id = ClarkEditor.MEMORY.getCurrent();
    Document d = ClarkEditor.MEMORY.getDocument(id);
    String dtdLocation = ClarkEditor.MEMORY.getDocumentDTDName(id);

    DTD dtd = ClarkEditor.MEMORY.getDTD(dtdLocation);

    // When no targets are found, nothing is changed and false is returned.
    LinkedList targets = UniversalProcessor.retrieveSource(targetsEx, sourceMode, info[0].getXPath());

    if ( targets.size() == 0 ){
      returnMessage = "No elements found for processing!";
      if (!isSilentMode)
        DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Grammar Results", returnMessage);
      return false;
    }

    targets = SetsLib.set_reverse(targets);
    int pos = 0;
    int size = targets.size();

    Hashtable ht = new Hashtable();

    // When the query turns undo off, the existing history is cleared because the edits below are
    // not recorded in it.
    UndoManager undo = null;
    if ( info[0].getUndo() )
      undo = ClarkEditor.MEMORY.getDocumentUndo(ClarkEditor.MEMORY.getCurrent());
    else
      ClarkEditor.MEMORY.getDocumentUndo(ClarkEditor.MEMORY.getCurrent()).clearUndo();

    ClarkEditor.clarkFrame.setStatus("Processing Grammar! " + pos + " of " + size + " nodes processed!");

    Node selected = null;

    XMLTreeModelZ modelz = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();

    for (ListIterator it = targets.listIterator(); it.hasNext();){
      Node n = (Node)it.next();
      // nn is the unit of change: a text node is replaced by its parent, which is recorded for
      // undo, cleared of errors and redrawn in the tree.
      Node nn = n;

      if ( n.getNodeType() == Node.TEXT_NODE )
        nn = nn.getParentNode();

      // The REPLACE event is recorded before the change so it captures the prior state; it is
      // popped again if ApplyTFSA reports no change.
      if (undo != null)
        undo.putEvent(UndoEntry.REPLACE, nn);

      // Drops the node's validation errors before it is rewritten; validateCurrent after the loop
      // recomputes them.
      Errors errors = Validator.getCurrentErrors();
      errors.fixIDs(nn, false, true, dtd);
      errors.removeFromErrors(nn, true);

      if ( info.length  == 1 ){
        if (!ApplyTFSA.applyTFSA(dtdLocation, n, info[0], ht, backtrackStack)){
          if (undo != null) //Nothing was done! Revert
            undo.popLastEvent();
        }
        else{
          // The last changed node is remembered so it can be selected after the tree is reloaded.
          selected = nn;
          modelz.replaceNodeWithoutValidation(nn, nn.getParentNode(), modelz.getIndexOfChild(nn.getParentNode(), nn));
        }
      }
      else{
        if (!ApplyTFSA.applyTFSA(dtdLocation, n, info, diff, ht)){
          if (undo != null) //Nothing was done! Revert
            undo.popLastEvent();
        }
        else{
          selected = nn;
          modelz.replaceNodeWithoutValidation(nn, nn.getParentNode(), modelz.getIndexOfChild(nn.getParentNode(), nn));
        }
      }
      pos++;
      ClarkEditor.clarkFrame.setStatus("Processing Grammar! " + pos + " of " + size + " nodes processed!");
     } // for ... targets

     if (undo != null)
       undo.undoCompleted();

    ClarkEditor.clarkFrame.validateCurrent(false, false);

    // Builds the same text as makeResultMessage, but also marks the document modified when there
    // are results.
    Enumeration e = ht.keys();
    if (e.hasMoreElements()){
      returnMessage = "Results : \n";
      ClarkEditor.MEMORY.setCurrentModified(true);
    }
    else
      returnMessage = "No changes!";

    for (; e.hasMoreElements() ;) {
       String el = (String)e.nextElement();
       returnMessage += el + " - " + ht.get(el).toString() + "\n";
    }

    // After changes, the active tree model is handed the document again and text views are
    // refreshed before validating once more.
    if ( !ht.isEmpty() ){
      ClarkEditor.clarkFrame.setStatus("Reloading document");
      Long id1 = ClarkEditor.MEMORY.getCurrent();
      ClarkEditor.clarkFrame.treeDesktop.getActiveModel().setDocument(d, id1);
      ClarkEditor.getDesktop().refreshAllTextAreas(id1);
      ClarkEditor.clarkFrame.validateCurrent(false, false);
    }

    if ( selected != null )
      modelz.selectNode(selected, false);

    if (!isSilentMode)
      DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Grammar Results", returnMessage);
    ClarkEditor.clarkFrame.clearStatus();

    return ht.isEmpty() ? false : true;
  }

  public Document getResult(){
    return returnDoc;
  }

  public void setResultMode(int mode){
  }

  public void clearData(){
    info = null;
    returnMessage = null;
    returnDoc = null;
    ClarkEditor.runGC(false);
  }

  public String getResultMessage(){
     return returnMessage;
  }

  public String getFinalResultMessage(){
    return returnMessage;
  }

  /**
   * One line per key in Hashtable enumeration order; a table {A=3} gives "Results : \nA - 3\n".
   */
  private void makeResultMessage(Hashtable ht){
    Enumeration e = ht.keys();
    if (e.hasMoreElements())
      returnMessage = "Results : \n";
    else
      returnMessage = "No changes!";
    for (; e.hasMoreElements() ;) {
       String el = (String)e.nextElement();
       returnMessage += el + " - " + ht.get(el).toString() + "\n";
    }
  }

  public void setSilentMode(boolean flag){
    isSilentMode = flag;
  }

  /**
   * With info null, as after clearData, only the stack and flag are stored. Otherwise every query
   * switches its backtracking mode, and a lone query also gets match mode 2.
   */
  public void setBackTrackingEnabled(boolean flag, BacktrackStack backtrackStack){
    isBacktrackRecording = flag;
    this.backtrackStack = backtrackStack;
    if ( info != null ){
      if ( info.length == 1 )
        info[0].setMatch(2);
      for (int i = 0; i < info.length; i++ )
        info[i].setUsingBacktracking(flag);
    }
  }

  /**
   * Finds the most recent point with an untried choice and re-marks its node. Popped entries are
   * queued, and each point's undo event is the entry popped just before it, so a point must sit
   * directly beneath its event. Returns true when the stack runs out without a choice, false
   * otherwise.
   */
  public boolean backtrack() {
    //Pops the open event
    BacktrackStack.Entry event = backtrackStack.popEvent(MDefs.DIALOG_GRAMMAR);
    Vector restoreQueue = new Vector();
    Hashtable ht = null;
    while (!(event == null)){
      restoreQueue.add(event);
      //Is it a point?
      if ( event.event instanceof TFSABacktrackingPoint ){
        //Get the node
        BacktrackStack.Entry regularEvent = (BacktrackStack.Entry)restoreQueue.get(restoreQueue.size() - 2);
        ((TFSAUndoEvent)regularEvent.event).recoverNode();

        TFSABacktrackingPoint tfsaPoint = (TFSABacktrackingPoint) event.event;
        ht = tfsaPoint.getStatistics();

        //Restore
        SegmentRec[] rec = tfsaPoint.getNextChoice();
        // An exhausted point is reset and the search goes one level deeper; newer points are then
        // replayed from their reset state in the loop below.
        if ( rec == null ){ //No possibilities
          tfsaPoint.reset();
          event = backtrackStack.popEvent(MDefs.DIALOG_GRAMMAR);
          continue;
        }
        
        //Put the event on the queue, since all is set to revert
        backtrackStack.addEvent(MDefs.DIALOG_GRAMMAR, restoreQueue.remove(restoreQueue.size() - 1));

        try{
          // The marking yields a new undo event, which replaces the old one so a later backtrack
          // recovers the right state.
          regularEvent.event = ApplyTFSA.applyMarking(tfsaPoint, rec);

          //Remove the TFSA point
          backtrackStack.addEvent(MDefs.DIALOG_GRAMMAR, restoreQueue.remove(restoreQueue.size() - 1));
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
        break;
      }
      event = backtrackStack.popEvent(MDefs.DIALOG_GRAMMAR);
    }

    // Null means every popped point was exhausted; popped entries are not pushed back in that
    // case.
    if ( event == null )
      return true;

    //Place back events to backtrack stack
    for (int i = restoreQueue.size() - 1; i >= 0; i-- ){
      backtrackStack.addEvent(MDefs.DIALOG_GRAMMAR, restoreQueue.get(i));

      //Repeat...
      BacktrackStack.Entry ev = (BacktrackStack.Entry)restoreQueue.get(i);
      if ( ev.event instanceof TFSABacktrackingPoint ){
        TFSABacktrackingPoint tfsaPoint = (TFSABacktrackingPoint) ev.event;
        //Restore
        SegmentRec[] rec = tfsaPoint.getNextChoice();

        try{
          //Get the node
          BacktrackStack.Entry regularEvent = (BacktrackStack.Entry)restoreQueue.get(i - 1);
          //Put the new event on the queue
          regularEvent.event = ApplyTFSA.applyMarking(tfsaPoint, rec);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }

    // ht holds the statistics of the last point reached.
    if ( ht != null )
      makeResultMessage(ht);

    return false;
  }

  /**
   * Backtracking edits the document in place, so d itself is returned; moreSets[0] receives
   * backtrack's result.
   */
  public Document restoreDocument(Document d, boolean[] moreSets) {
    moreSets[0] = backtrack();
    return d;
  }
}
