/*
 * Runs a chain of steps read from a MultiQuery definition document: queries run by tool
 * processors, controls that jump to a labelled step or stop, and conditions that test the current
 * result and backtrack when they fail. The constructor calls parseDOM. It flattens the definition,
 * including any included MultiQueries, into five parallel vectors, and compileProcessors then
 * turns them into the parallel arrays processors, processorNames, toolIDs and labels, indexed by
 * step. processDoc passes a result document from step to step and builds resultMessage.
 * processCurrentDoc works on the current document's node store and can ask the user before each
 * step. One BacktrackStack is shared with the contained processors.
 */
package clark.multiApply.multitool;

import clark.common.DOMUtils;
import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.memory.DOMInfo;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.InitUtil;
import clark.multiApply.MDefs;
import clark.multiApply.SIProvider;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.conditions.CondUtils;
import clark.shortcut.QueryShortcutManager;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.AtomicObject;
import clark.xpath.Executor;
import clark.xpath.MainXPath;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class MultiQueryProcessor implements ClarkProcessor{
  
  /**
   * Result of the last processDoc run; set to null when a query throws or returns no document.
   */
  private Document resultDoc;
  /**
   * Step messages collected by processDoc, which resets it at the start of each run;
   * doBacktracking cuts it back to recorded lengths, so later text is dropped on backtracking.
   */
  private String resultMessage;
  /**
   * Whether processCurrentDoc asks before each step; parseDOM turns it on unless the root's
   * "nowarn" attribute is exactly "n", silent mode turns it off, and choosing "Yes to All" leaves
   * it false for later calls too.
   */
  private boolean isShowingWarnings;
  /**
   * Set when the root's "noresultbreak" is "y"; processCurrentDoc then stops after the first query
   * that reports no result.
   */
  private boolean breakOnNoResult;
  /**
   * Set when the root's "usegc" is "y"; garbage collection then runs before every step.
   */
  private boolean useGC;
  
  /**
   * labels, processors, processorNames and toolIDs are parallel arrays with one entry per step,
   * filled by compileProcessors.
   */
  private String[] labels;
  /**
   * Holds a Control, a Condition or a ClarkProcessor per step; repeated rows of the same query
   * with the same tool share one processor instance.
   */
  private Object[] processors;
  private String[] processorNames; //procNames
  /**
   * -1 marks controls (including the marker row of an included MultiQuery), -2 conditions, any
   * other value a tool id.
   */
  private int[] toolIDs;
  
  /**
   * resultDTD and sourceMode are handed unchanged to UniversalProcessor.constructProcessor for
   * each query.
   */
  private String resultDTD;
  private int sourceMode;
  
  /**
   * Static, so shared by all instances; parseDOM resets it to 0 and each non-empty definition file
   * loaded takes the next value as its group number.
   */
  private static int IDCounter = 0;
  /**
   * Filled by MultiToolUtils.normalizeLabels and read by decodeLab to turn stored labels into the
   * text shown in messages.
   */
  private HashMap idConversion;
  
  private boolean isSilentMode = false;

  /**
   * Turned on by parseDOM only when the definition has a condition, or by an enclosing processor
   * through setBackTrackingEnabled.
   */
  private boolean backtrackingEnabled = false;
  private BacktrackStack undoEvents;


	public MultiQueryProcessor(Document document, String resultDTD, int sourceMode) throws Exception {

    this.isShowingWarnings = true;
    this.breakOnNoResult = false;
    this.useGC = false;
    
    // Both fields must be set before parseDOM, because compileProcessors reads them; parseDOM also
    // overwrites the three flags set above from the root element's attributes.
    this.sourceMode = sourceMode;
    this.resultDTD = resultDTD;
    parseDOM(document);
  }


  //***************************************************************************
                            /* Processing */
  //***************************************************************************

	public boolean processDoc(Document resultDoc, String corpus, String doc) {

    // success becomes true once any query returns true, and false again when a query throws or
    // returns no document, or when a condition fails with nothing left to backtrack to; lastResult
    // feeds controls of types 3 and 4.
    boolean success = false;
    boolean lastResult = false;
    
    resultMessage = "";
        
    // Step index; -1 means the chain has ended through a break target, a missing target or
    // exhausted backtracking.
    int i=0;

    // Counters are reset on every run, so conditions start fresh for each document.
    resetConditionCounters();
    while (i != -1 && i < processors.length){
      if (useGC) ClarkEditor.runGC();
      // Checked before every step so that a stop request takes effect between steps.
      ClarkEditor.checkStop();
      //-----------------------Control -----------------------
      if (processors[i] instanceof Control){
        // lastResult is used only for the success/failure controls
        int executionMode = processControl((Control) processors[i], resultDoc, lastResult);
        Control ctr = (Control) processors[i];
        // Type 0 controls only mark where an included MultiQuery starts, so they add no message.
        if (ctr.type != 0) {
          //output control message "... has succeeded/failed ...
          resultMessage += "\n" + "Control '" + ctr.getDescr() + "' ";
          if (labels[i].trim().length()>0) {
            resultMessage += "(" + decodeLab(labels[i]) + ") ";              
          }//endif
          
          // For example, a control at step 3 whose target is the label of step 7 returns 7, writes
          // "Control moved to ..." and continues at step 7; -2 goes to the next step and -1 ends
          // the loop.
          switch (executionMode){
            case -2:
              resultMessage += "has failed. " + "Processing further.";
              i++;
              continue;
            case -1:
              resultMessage += "has succeeded. " + "Procedure terminated.";  
              i = executionMode;
              continue;
            default:
              resultMessage += "has succeeded. " + "Control moved to '" + 
                  decodeLab(labels[executionMode]) +  "'.";
              i = executionMode;
              continue;
          }
        }//endif execute control 
        //for a control of type 0 success or failure is of no interest
        i++;
        continue;
      }
      //---------------------Condition-------------------------------
      if (processors[i] instanceof Condition){
        // One-element array so that processCondition can hand back both the new document and the
        // next step index.
        int[] iRef = {i};
        //processCondition MAY SIDE-EFFECT resultDoc
        resultDoc = processCondition(iRef, (Condition)processors[i], resultDoc, doc);
        // -1 is set only by doBacktracking after the undo stack is empty.
        if (iRef[0] == -1) {
          //nothing left to backtrack to - the whole procedure fails
          success = false; 
          //construct the FAILURE message
          resultMessage += "\n" + "Condition " +
            "'" + ((Condition) processors[i]).getDescription() + "' ";
          if (labels[i].trim().length()>0) {
            resultMessage += "(" + decodeLab(labels[i]) + ") ";              
          }//endif
          resultMessage += "has failed. " + "No result produced.";
        }// failed condition & EXIT PROCEDURE
        // After a passed condition this is i+1; after backtracking it is the step just after the
        // restored processor.
        i = iRef[0];
        continue;
      }//endif execute condition
      //-----------------------------Query--------------------------------
      ClarkProcessor proc = (ClarkProcessor)processors[i];
      // Recording starts with the current message length so that doBacktracking can cut
      // resultMessage back to this point; the stack is the one shared with the processors through
      // setBackTrackingEnabled.
      if (backtrackingEnabled){
        //SIDEEFFECT on undoEvents 
        undoEvents.startRecording(i, resultMessage.length());
      }
      
      try{
        // The returned flag only affects success and lastResult; the document for the next step
        // comes from getResult below.
        lastResult = proc.processDoc(resultDoc, corpus, doc);
        if (lastResult) success = true;
      }
      catch (Exception e){
        // The chain stops here, as it does for a null result document.
        resultMessage += "\n" + processorNames[i] + ": " + 
            e.getMessage();
        // The recording opened before the call is still closed on failure.
        if (backtrackingEnabled){
          undoEvents.finishRecording(resultMessage.length());
        }
        success = false;
        // The loop ends here and the null document is stored, so getResult returns null.
        resultDoc = null;
        break;
      }
      if (backtrackingEnabled){
        //SIDEFFECT on undoEvents 
        undoEvents.finishRecording(resultMessage.length());
      }
      resultMessage += "\n" + processorNames[i];
      if (labels[i].trim().length()>0) {
        resultMessage += "(" + decodeLab(labels[i]) + ") ";              
      }//endif
      resultMessage += ": " + proc.getResultMessage();
      // This step's result is the input of the next step.
      resultDoc = proc.getResult();
      if (resultDoc == null) {
        //MultiQuery ends with success=false!
        success = false;
        break;
      }//endif
      i++;
    }//endwhile
    
    this.resultDoc = resultDoc;
    return success;
  }
  
  /**
   * Runs the chain against the current document's node store rather than a result document;
   * controls with an XPath test the document currently open in memory. Returns true when at least
   * one query reported a result, and false on cancel. parseDOM rejects conditions when the
   * definition has no inputFiles children.
   */
  public boolean processCurrentDoc(LinkedList nodeStore) throws Exception {
    int i, executionMode;
    boolean success = false, lastResult=false;
    
    // Contained processors are made silent so that only this method's dialog asks the user.
    for (i=0; i<processors.length; i++)
      if (processors[i] instanceof ClarkProcessor)
        ((ClarkProcessor)processors[i]).setSilentMode(true);

    if (isSilentMode) isShowingWarnings = false;
    
    JOptionPane pane = null;
    JDialog dialog = null;
    
    // One dialog is built and reused for every step; only its message changes.
    if (isShowingWarnings) {
      pane = new JOptionPane(
          "I k'wo? Shte prilagame li?",
          JOptionPane.INFORMATION_MESSAGE,
          JOptionPane.YES_NO_CANCEL_OPTION,
          null,
          new Object[]{"Yes", "Yes to All", "Cancel"}
      );
      dialog = pane.createDialog(ClarkEditor.clarkFrame, "Next Application Step");
    }//endif

    i=0;
    while (i != -1 && i < processors.length){
      
      ClarkEditor.checkStop();
      boolean isControl = processors[i] instanceof Control;
      if (isShowingWarnings) {

        String mess;
        String choice = null;
        
        if (isControl) {
          String controlMess;
          Control c = (Control)processors[i]; 
          if (c.type == 0) {
            controlMess = "MultiQuery: " + c.getDescr();
          } else { 
            controlMess = "Control: " + c.getDescr();
          }//endif
          if (labels[i].trim().length()>0) {
            controlMess += "(" + decodeLab(labels[i]) + ")";
          }//endif
          if (c.type != 0){
            controlMess += " with target '" + decodeLab(c.target) + "'";              
          }
          mess = controlMess + ".\n Continue?";
        } else {
          mess = "Query: " + processorNames[i];
          if (labels[i].trim().length()>0) {
            mess += "(" + decodeLab(labels[i]) + ")";
          }//endif
          mess += " of tool '" + SIProvider.getDefaultToolName(toolIDs[i]) + "'\n Apply it now?";
        }//endif Control or Query
        pane.setMessage(mess);
        // The value is cleared before showing, so closing the dialog without a choice reads as
        // null and cancels.
        pane.setValue(null);
        dialog.pack();
        dialog.setVisible(true);
        
        choice = (String) pane.getValue();
        // Cancelling returns false at once and skips the remaining steps, even if earlier queries
        // succeeded.
        if (choice == null || choice.equals("Cancel")) return false;
        isShowingWarnings = !choice.equals("Yes to All");
      }//endif show warnings
      
      ClarkEditor.checkStop();
      if (useGC) ClarkEditor.runGC();
      
      if (isControl){
        // A null document makes XPath controls test the current memory document.
        executionMode = processControl((Control) processors[i], null, lastResult); 
        switch (executionMode) {
          case -2:
            i++;
            continue;
          case -1:
            i = executionMode;
            continue;
          default:
            i = executionMode;
            continue;
        }//endswitch on execution control
      }//endif execute control 
      //-----------------------------Query---------------------------------
      lastResult = (
          (ClarkProcessor) processors[i]
      ).processCurrentDoc(nodeStore);
      // The index advances before the result is checked, so a break leaves the remaining steps
      // unrun.
      i++;
      
      if (lastResult) {
        success = true;
      } else if (breakOnNoResult) {
        break;
      }//endif succeed
      // The node store passes through DOMUtils.clearDeadNodes after every query before the next
      // step uses it.
      if (nodeStore != null) DOMUtils.clearDeadNodes(nodeStore);
    }//endwhile
    return success;
  }//processCurrentDoc



  
   //***************************************************************************
                    /* Getters and setters */
  //***************************************************************************


  public Document getResult() {
    return resultDoc;
  }

  public void setResultMode(int mode) {
    // Entries with toolID -1 are controls and are skipped; all other entries are cast to
    // ClarkProcessor.
    for (int i=0; i< processors.length; i++)
      if (toolIDs[i] != -1)
         ((ClarkProcessor)processors[i]).setResultMode(mode);
  }

  public void clearData() {
    // Shared processor instances receive clearData once for each row that holds them; afterwards
    // processors is null and the object cannot run again.
    for (int i=0; i<processors.length; i++){
      if (processors[i] instanceof ClarkProcessor) 
        ((ClarkProcessor) processors[i]).clearData();
      processors[i] = null;
    }//endfor
    processors = null;
    resultDoc = null;
    idConversion.clear();
    idConversion = null;
  }//endprocedure
  
	public String getResultMessage(){
    return resultMessage;
  }//endprocedure

	/**
	 * Returns the same text as getResultMessage.
	 */
	public String getFinalResultMessage(){
    return resultMessage;
  }//endprocedure

  //***************************************************************************
                    /* Private methods */
  //***************************************************************************

  /**
   * Evaluates a control.
   * @return -2 to go on with the next processor, -1 to terminate,
   *         otherwise the index of the target label
   */
  private int processControl (Control control, Document doc, boolean lastResult) {
    boolean perform = false;
    // Type 1 jumps when the XPath is true, 2 when it is false, 3 when the last query succeeded, 4
    // when it failed and 5 always; unknown types never jump.
    switch (control.type){
      case 0:
        return -2; // Do no jump, just processing further (->i++)
      case 1:
        perform = testXPath(control.xpath, doc);
        break; 
      case 2:
        perform = !(testXPath(control.xpath, doc));
        break;
      case 3:
        perform = lastResult;
        break; 
      case 4:
        perform = !lastResult;
        break;
      case 5:
        perform = true;
        break;
      default:
        break;
    }//endswitch
    
    if (perform) {
      // The special target "<break>" ends the chain instead of naming a label.
      if (control.target.equals("<break>")) {
        return -1; // Target label is <break>; terminates
      }//endif
      // The first equal label wins; for example, with labels "", "L1", "L2" a target "L2" returns
      // 2.
      for (int i = 0; i < labels.length; i++) {
        if (labels[i].equals(control.target)) {
          return i;   // Target label found --> move to it 
        }//endif
      }// Target label wasn't found; terminate.
      
      // A target with no matching label ends the chain, as "<break>" does.
      return -1;
    }//endif perform control action

    return -2; // do no jump, just processing further
  } //end processControl


  private boolean testXPath(String xpath, Document doc) {
    // Use the current document if none is given.
    if (doc == null) {
      doc = ClarkEditor.MEMORY.getDocument(ClarkEditor.MEMORY.getCurrent());
    }//endif

    // The XPath is evaluated from the document element; the in-place conversion by
    // Executor.toBoolean is what lets the cast to Boolean below succeed.
    AtomicObject res = MainXPath.processXPathCanonical(
        xpath, doc.getDocumentElement()
    );
    Executor.toBoolean(res);
    return ((Boolean)res.getTarget()).booleanValue();
  }//endprocedure

  
  
  /**
   * Fills the step tables from a definition document in a fixed order: load rows, normalize
   * labels, reject definitions without queries, compile processors, check labels and control
   * targets, read the root's flags, then turn on backtracking if any condition is present.
   */
  public void parseDOM(Document document) throws Exception { //*** Loading
    //names, tool ids, processors, labels, group numbers
    Vector [] vectors = new Vector[5];
    vectors[0] = new Vector();
    vectors[1] = new Vector();
    vectors[2] = new Vector();
    vectors[3] = new Vector();
    vectors[4] = new Vector();
    // Reset so that group numbers start at 0 for each parsed definition.
    IDCounter = 0;
    idConversion = new HashMap();

    loadQueryFiles(document, vectors, new LinkedList());

    // Receives the loaded vectors and the map that decodeLab later reads.
    MultiToolUtils.normalizeLabels(vectors, idConversion);

    boolean hasQuery = false;
    boolean hasCondition = false;
    //Look for queries and conditions
    for (int i = 0; i < vectors[1].size(); i++) {
      // Only -1 rows (controls) are not queries, so a condition row (-2) also sets hasQuery.
      if (((Integer)vectors[1].get(i)).intValue() != -1) hasQuery = true;
      if (((Integer)vectors[1].get(i)).intValue() == -2) hasCondition = true;
    }//endfor
    
    if (!hasQuery) {
      throw new Exception("No queries selected for applying!");
    }//endif
    
    if (hasCondition) {
      // Conditions need input files, so they are refused when the definition lists no inputFiles
      // children.
      LinkedList currentInputFiles = MainXPath.processXPath("//inputFiles/*", document.getDocumentElement());
      if (currentInputFiles.size() == 0) {
        throw new Exception("Conditions can not be used in current document processing!");
      }//endif
    }//endif assert FOR conditions with ZERO inputFiles
    
    // Compiling happens after loading and before the label and target checks, which read the raw
    // vectors.
    compileProcessors(vectors);
    
    MultiToolUtils.checkLabels(vectors[3]);
    
    MultiToolUtils.checkControlsTarget(vectors[2], vectors[3]);


    Element docEl = document.getDocumentElement();
    isShowingWarnings = !docEl.getAttribute("nowarn").equals("n");
    breakOnNoResult = docEl.getAttribute("noresultbreak").equals("y");
    useGC = docEl.getAttribute("usegc").equals("y");    

    // A fresh stack is created here and shared with every contained processor.
    if (hasCondition){
      setBackTrackingEnabled(true, new BacktrackStack());
    }//endif
  }//parseDOM

  /**
   * Appends one row to all five vectors for each control, condition or query child of the root,
   * and recurses into included MultiQueries. Every row from one file carries that file's group
   * number, and alreadyIncl holds the names of the files currently being expanded.
   */
  private void loadQueryFiles(Document document, Vector [] vectors, 
    LinkedList alreadyIncl) throws Exception {
/*
     v[0] vcn : query names
     v[1] vtn : tool ids (-1 for controls, -2 for conditions)
     v[2] vc : control, condition or query document
     v[3] vlabels : labels
     v[4] vgrp : group number
*/    
    LinkedList subFiles = MainXPath.processXPath("/child::element()", document.getDocumentElement());
    // A definition with no children adds no rows and takes no group number.
    if (subFiles.size() == 0 ) return;
    
    Vector vcn = vectors[0]; 
    Vector vtn = vectors[1];
    Vector vc = vectors[2];
    Vector vlabels = vectors[3];
    Vector vgrp = vectors[4];
    
    // One group number per loaded file, shared by all its rows.
    Integer lastGroupNo = new Integer(IDCounter++);
    String qryName;

    for(ListIterator i=subFiles.listIterator(); i.hasNext();){
      Element el = (Element)i.next();
      if (el.getTagName().equals("control")){
          //----------CONTROL
          short kind;
          kind = Control.decodeType(el.getAttribute("type"));
          // Control.decodeType returns -1 for a type name it does not know.
          if(kind == -1) throw new Exception("Invalid Control type!");        

          String xpath = el.getAttribute("xpath");
          //conditional controls need a valid xpath
          if (kind == 1 || kind == 2) {
            if (xpath.trim().equals("")) {
              throw new Exception("No conditional XPath for Control operator!");
            }//endif
            try{
              MainXPath.compile(xpath);
            } catch (Exception e){
              throw new Exception(
                  "Invalid conditional XPath for Control operator!\n" +
                  e.getMessage()
              );
            }//endcatch
          }//endif test validity of compulsory xpath 

          String target = el.getAttribute("target");
          // Every control needs a target, whatever its kind.
          if (target.trim().length() == 0) {
            throw new Exception("No target label for Control found!");
          }
          
          Control control = new Control(kind, xpath, target);
          vcn.add(control.getDescr());
          vtn.add(new Integer(-1));
          vc.add(control);
          vlabels.add(el.getAttribute("label"));
          vgrp.add(lastGroupNo);
          
      } else if(el.getTagName().equals("condition")) {
          //----------CONDITION
          Condition cond = CondUtils.createCondition(el);
          vcn.add(cond.getName());
          vtn.add(new Integer(-2));
          vc.add(cond);
          vlabels.add(el.getAttribute("label"));
          vgrp.add(lastGroupNo);
      } else if (el.getTagName().equals("query")){ 
          //---------QUERY       
          Node text = el.getFirstChild();
          if (text == null || text.getNodeType() != Node.TEXT_NODE) {
            throw new Exception("Missing or invalid tool query name!");
          }//endif test text node 

          // The text holds the query's corpus and document name, which
          // DocumentUtils.splitCorpusAndDoc separates.
          qryName = text.toString();
          String[] corpusAndDoc = DocumentUtils.splitCorpusAndDoc(qryName);
          String nameCorp = corpusAndDoc[0];
          String nameDoc = corpusAndDoc[1];
          
          String toolName = el.getAttribute("tool");
          if (toolName.trim().length() == 0) {
            throw new Exception("Missing tool name for query: " +
                                "'" + qryName + "'!" 
            );
          }//endif test tool name
          
          int toolID = SIProvider.getToolID(toolName);
          if (toolID == -1) {
            throw new Exception("Invalid tool name " + 
                                "'" + toolName + "'" + " for query: " +
                                "'" + qryName + "'!"
            );
          }//endif check for valid tool name
          
          // MultiQueryEx definitions cannot be included; plain MultiQueries are handled below.
          if (toolID == MDefs.DIALOG_MULTIQUERY_EX) {
            throw new Exception("Invalid tool usage: " + qryName + 
                " (MultiQueryEx) can not be used in MultiQuery tool."
            );
          }//endif check for valid tool name
          
          
          /* test if this query belongs to a query group of the tool */
          if (!DocumentManager.getManager().isToolQuery(
              nameCorp,
              nameDoc,
              toolID
            )){

            throw new Exception("The query document '" + qryName + "' " +
                "does not appear in a suitable" +
                "\nquery group for tool " +
                SIProvider.getDefaultToolName(toolID)
            );
          }//endif
          
          Document doc = null;
          int idx;
          
          /* load the query unless it was already loaded; MultiQueries are always loaded */
          if (((idx = vcn.indexOf(qryName)) == -1 || toolID == MDefs.DIALOG_MULTIQUERY)
          ){
              DocumentManager manager = DocumentManager.getManager();  
              try{
                DOMInfo info;
                info = QueryShortcutManager.loadQueryDoc(qryName, manager);
                if (info == null)
                  throw new Exception("Loading query file for '" + 
                                      qryName + "' cancelled!");
                doc = info.root;
              } catch (Exception e) {
                throw new Exception("Query file for '" + qryName + "' " +
                    "not loaded!" +
                    "\nReason: " + e.getMessage()
                );
              }//endcatch
          } else {
            doc = (Document)vc.get(idx);
          }//endelse

          // An included MultiQuery adds a marker Control row and then its own rows in place.
          if (toolID == MDefs.DIALOG_MULTIQUERY) { //included MultiQuery
            // For example, if A includes B and B includes A, the second A is found in alreadyIncl;
            // removeLast afterwards lets a sibling include the same file again.
            if (alreadyIncl.contains(qryName))
              throw new Exception("Recursive multiquery inclusion '" + 
                                  qryName + "'!"
              );
            vcn.add(qryName);
            vtn.add(new Integer(-1));
            Control control = new Control(qryName);
            vc.add(control);
            vlabels.add(el.getAttribute("label"));
            vgrp.add(lastGroupNo);
            alreadyIncl.add(qryName);
            loadQueryFiles(doc, vectors, alreadyIncl);
            alreadyIncl.removeLast();
          } else {
            vcn.add(qryName);
            vtn.add(new Integer(toolID));
            vc.add(doc);
            vlabels.add(el.getAttribute("label"));
            vgrp.add(lastGroupNo);
          }//endelse multiquery filter
      } else continue;
    }//endfor
  }//end loadQueryFiles  

  /**
   * @param vectors
   * @throws Exception
   */
  private void compileProcessors(Vector[] vectors) throws Exception {
    // All four arrays get one entry per loaded row, in load order.
    processors = new Object[vectors[0].size()];
    this.processorNames = new String[processors.length];
    this.toolIDs = new int[processors.length];
    this.labels = new String[processors.length];
    
    int idx = 0;
    for (int i = 0; i < vectors[0].size(); i++){
      processorNames[i] = (String)vectors[0].get(i);
      toolIDs[i] = ((Integer)vectors[1].get(i)).intValue();
      labels[i] = (String)vectors[3].get(i);
      if (toolIDs[i] < 0){//control or condition 
        processors[i] = vectors[2].get(i);
      } else{//toolIDs[i] >= 0 tool specified
        // indexOf finds the first row with the same name; for example, rows 2 and 5 both naming
        // one query with tool 3 make processors[5] the same object as processors[2], while a
        // different tool builds a new processor.
        idx = vectors[0].indexOf(vectors[0].get(i));
        if (idx < i && 
            vectors[1].get(i).equals(vectors[1].get(idx))
        ){
          // same query with the same tool: reuse the processor
          processors[i] = processors[idx];
        } else{// new query file or processor 
          try{
            processors[i] = UniversalProcessor.constructProcessor(
                (Document)vectors[2].get(i), toolIDs[i], 
                resultDTD, sourceMode);
          } catch (Exception e){
            throw new Exception("Error during loading query '" + processorNames[i] + "' (" + 
                                SIProvider.getDefaultToolName(toolIDs[i]) + ") :\n" +
                e.getMessage());
          }//endcatch
        }// unique file or processor
      }//endelse query
    }//endfor

  }//compileProcessors

 
  
  private String decodeLab(String symbol) {
    // A label with no entry in the map is shown as stored.
    String val = (String)this.idConversion.get(symbol);
    if (val == null){
      return symbol;
    }//endif
    return val;
  }//decodeLab
  

  
  //---------------------------BACKTRACKING IMPLEMENTATION------------------------------------------
  //THIS METHOD HAS SIDE EFFECTS!
  private Document processCondition(int[] iRef, Condition condition, Document currentDoc, String doc){
    // On success the step index advances and the document is returned unchanged; on failure
    // doBacktracking picks the document and the step to resume from.
    if (condition.check(currentDoc, doc)){
      iRef[0]++;//move to the next processor
      // A cut empties the undo stack, so a later failure cannot backtrack past this condition.
      if (condition.isCutEnabled()){
        //Cut succeeded
        undoEvents.clear();
      }//endif
      if (condition.getSaveDocName() != null){
        // The save is done under a name and corpus taken from the condition; a failed save is only
        // printed to the console.
        String saveName = condition.generateDocName();
        String saveCorp = condition.getSavePath();
        try {
          InitUtil.saveToInternalFile(saveCorp, doc, saveName, currentDoc, true, false);
        } catch (Exception e){
          // a failed save does not make the condition fail
          System.out.println("Error saving doc:" + e.getMessage());
        }//endcatch
      }//endif save document
      return currentDoc;  
    }//endif condition succeeded
    //condition failed
    return doBacktracking(currentDoc, iRef);
  }//processCondition
  
  /**
   * Restores the state of the last backtrackable processor.
   * Sets iRef[0] to -1 and returns null when nothing is left to backtrack to.
   */
  private Document doBacktracking(Document currentDoc, int[] iRef) {
    // One-element array through which restoreDocument reports a cut.
    boolean[] cutDetected = new boolean[1];
    cutDetected[0] = false;
    while (undoEvents.size() > 0){
      // Entries with a negative processor index hold a message length; popping one cuts
      // resultMessage back to that length and the loop goes on.
      if (undoEvents.getProcessorOnTop() < 0){
        BacktrackStack.Entry e = undoEvents.popEvent(undoEvents.getProcessorOnTop());
        if (e == null) continue;
        Integer i = (Integer)e.event;
        int pos = i.intValue();
        if (pos >= 0 && pos < resultMessage.length()){
          resultMessage = resultMessage.substring(0, pos);
        }//endif cut the result message back
        continue; 
      }//endif
      int pcOnTop = undoEvents.getPCOnTop();
      // The processor that recorded the top entry tries to restore an earlier document; if it
      // reports a cut, the loop tries older entries.
      currentDoc = ((ClarkProcessor)this.processors[pcOnTop]).restoreDocument(currentDoc, cutDetected);
      if (!cutDetected[0]){
        // Processing resumes just after the restored processor; for example, pcOnTop 4 gives step
        // 5.
        iRef[0] = pcOnTop+1;
        if (currentDoc != null){
          // The recording is closed with the current length before that processor's message is
          // appended again.
          undoEvents.finishRecording(resultMessage.length());
          resultMessage += ((ClarkProcessor)this.processors[pcOnTop]).getResultMessage();
        }//endif
        return currentDoc;
      }//endif processor can restore from the current doc 

    }//endwhile over all backtrack stack items 
    
    //Backtrack stack is empty - MultiQuery failed
    iRef[0] = -1;
    return null;
  }//doBacktracking
  
  
  private void resetConditionCounters() {
    for (int i = 0; i < processors.length; i++){
      if (processors[i] instanceof Condition){
        ((Condition)processors[i]).resetCounter();
      }//endif counter for condition
    }//endfor

  }//resetConditionCounters

  public void setSilentMode(boolean mode) {
    this.isSilentMode = mode;
  }//setSilentMode

 
  /**
   * Called by parseDOM, or by an enclosing processor, so that every contained processor records
   * into the same stack.
   */
  public void setBackTrackingEnabled(boolean enable, BacktrackStack undoEvents) {
    this.backtrackingEnabled = enable;
    this.undoEvents = undoEvents;
    for(int i = 0; i < processors.length; i++){
      if(processors[i] instanceof ClarkProcessor){
        ((ClarkProcessor)processors[i]).setBackTrackingEnabled(enable, undoEvents);
      }//endif current processor is Clark processor
    }//endfor
  }//endprocedure setBackTrackingEnabled

  /**
   * Returns the document unchanged and reports no cut, so backtracking into a nested MultiQuery
   * resumes after it with the given document.
   */
  public Document restoreDocument(Document doc, boolean[] hasCut) {
    hasCut[0] = false;
    return doc;
  }//restoreDoc
  

}//end class
