/*
 * Runs one tool, chosen by an MDefs tool ID, either on the nodes selected in the active tree or
 * over a list of stored corpus documents. The constructor reads the tool's batch settings from the
 * /multiple element of a settings document, then builds the matching ClarkProcessor. apply picks
 * the path: with no input list it calls processCurrentDoc on the selection right away; otherwise
 * it opens a progress dialog and calls run, on a new thread or directly for external calls. run
 * loads each document, calls processDoc, and saves results either under new names in resultFolder
 * or over the sources. In united mode it saves one combined result after the loop.
 */
package clark.multiApply;

import clark.common.DOMUtils;
import clark.common.InformationDialog;
import clark.constraints.ConstraintsProcessor;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTree;
import clark.entities.EntityProcessor;
import clark.extract.ConcordanceProcessor;
import clark.extract.ExtractProcessor;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.matrix.NNProcessor;
import clark.memory.DOMInfo;
import clark.multiApply.multitool.MultiQueryProcessor;
import clark.sort.SortDialog;
import clark.sort.SortProcessor;
import clark.statistics.StatisticsProcessor;
import clark.text.ReplaceProcessor;
import clark.tfsa.TFSAQueryDialog;
import clark.tfsa.TFSAQueryProcessor;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.Text;
import clark.xpath.AtomicObject;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpathTools.XPathInsertAttrProcessor;
import clark.xpathTools.XPathInsertChildProcessor;
import clark.xpathTools.XPathInsertParentProcessor;
import clark.xpathTools.XPathInsertSiblingProcessor;
import clark.xpathTools.XPathRemoveProcessor;
import clark.xpathTools.XPathRenameProcessor;
import clark.xpathTools.xpathTransformation.XPathTransformationProcessor;
import clark.xslt.XSLTProcessor;

import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.tree.TreePath;

/**
 * Implements Runnable so that apply can hand the batch loop to a background thread; all settings
 * are fixed by parseDOMData in the constructor and then only read by apply and run.
 */
public class UniversalProcessor implements Runnable
{
  /**
   * Selects the processor class in constructProcessor and is the key for every SIProvider lookup
   * (folders, extension, union, DTD and overwrite permissions).
   */
  private int               processorID;
  private ClarkProcessor    processor;

  /**
   * Stays null when the settings have no /multiple element or no listed document exists; apply
   * takes that as a request to process the current selection instead.
   */
  private LinkedList        inputFiles      = null;                   // source document names
  /**
   * Read by position alongside inputFiles; in united mode index 0 holds the united result name
   * from the ufn attribute.
   */
  private LinkedList        outputFiles     = null;                   // result document names

  private int               resultMode      = MDefs.OUTPUT_SEPARATE;                      // Whether to generate united result document (2) or multiple source
                                                                      // docs (1)
  private boolean           saveMode        = false;                  // Whether to save result docs
  private int               productMode     = MDefs.MODE_CREATENEW;                      // SAVE MODE - overwrite sources (1) / save under new names (2)
  /**
   * Null means each saved result takes the DTD of its source document.
   */
  private String            resultDTD       = null;
  /**
   * Internal folder where newly created results are saved; its corpus name also becomes the corpus
   * part of saved document names.
   */
  private String            resultFolder    = null;

  /**
   * Besides showing progress, its isRunning flag is how run notices that the user stopped the
   * operation.
   */
  private InformationDialog infoMonitor;
  /**
   * Set only by setExternalCall; makes apply run the batch on the calling thread and makes run
   * dispose the dialog itself.
   */
  private boolean           isExternalCall  = false;

  private JTextArea         auxArea         = null;

  /**
   * parseDOMData must run first because it fills resultDTD, which is passed to the processor. The
   * processor always starts in separate mode, and apply switches it to resultMode later. The
   * status bar is cleared on both success and failure, and the exception is rethrown.
   */
  public UniversalProcessor(int tool, Document doc)
    throws Exception
  {
    processorID = tool;
    try
    {
      ClarkEditor.clarkFrame.setStatus("Loading " + SIProvider.getDefaultToolName(processorID) + " tool data");
      parseDOMData(doc.getDocumentElement());
      processor = constructProcessor(doc, processorID, resultDTD, MDefs.OUTPUT_SEPARATE);
      ClarkEditor.clarkFrame.clearStatus();
    }
    catch(Exception e)
    {
      ClarkEditor.clarkFrame.clearStatus();
      throw e;
    }
  }

  /**
   * Returns once the work is started, not when it ends, unless the call is external or there is no
   * input list.
   */
  public void apply(JDialog monitorDialog)
    throws Exception
  {
    boolean result = true;

    if(inputFiles == null)
    {
      monitorDialog.setVisible(false);

      // The grammar tool with "select all" checked passes its own target list with sourceMode 2,
      // which retrieveSource returns unchanged instead of evaluating an XPath on it.
      if(processorID == MDefs.DIALOG_GRAMMAR)
      {
        if(((TFSAQueryDialog)monitorDialog).isAllSellect())
        {
          LinkedList tfsaStructure = ((TFSAQueryDialog)monitorDialog).getTargetsFromSelect();

          ((TFSAQueryProcessor)processor).sourceMode = 2;

          result = processor.processCurrentDoc(tfsaStructure);
        }
        else
          result = processor.processCurrentDoc(getCurrentSelection());
      }
      else
        result = processor.processCurrentDoc(getCurrentSelection());

      if(processorID == MDefs.DIALOG_SORT) // sort tool: switch the dialog back to advanced mode
        ((SortDialog)monitorDialog).setAdvanced(true);

      // A false result keeps the tool dialog open so the user can change the settings and try
      // again.
      if(result)
        monitorDialog.dispose();
      else
        monitorDialog.setVisible(true);
        
        
      processor.clearData();
    }
    else
    {
      if(outputFiles == null)
        throw new Exception("Invalid output document names!");

      if(inputFiles.size() == 0)
        throw new Exception("No documents to process!");

      // Tools with union disabled were built in separate mode and stay that way, matching
      // parseDOMData, which never sets united mode for them.
      if(SIProvider.getDisableUnion(processorID) == false)
        // tools with union disabled keep their own result mode
        processor.setResultMode(resultMode);

      infoMonitor = new InformationDialog(monitorDialog, "Results");

      if(isExternalCall)
      {
        // The monitor gets the caller's text area and the local reference is dropped, since
        // nothing else here uses it.
        infoMonitor.suppressInfo(auxArea);
        auxArea = null;
        // the caller reads the messages as soon as apply returns, so the run is done first
        run();
        return;
      }

      // The thread starts before the dialog is set up, but run polls isVisible and does nothing
      // until init has run and the dialog is shown below.
      new Thread(this).start();
      pause(50);

      // three progress steps per document
      infoMonitor.init(0, inputFiles.size() * 3);
      infoMonitor.setVisible(!isExternalCall);
    }
  }

  public void run()
  {
    DOMInfo doc;
    DocumentManager manager = DocumentManager.getManager();
    String messageStr;

    if(isExternalCall == false)
    {
      // Only the threaded path waits here; an external call never shows the dialog, so waiting
      // would never end.
      while(infoMonitor.isVisible() == false)
        pause(100);
    }

    // Resolved once before the loop; used for every name saved in create-new and united modes.
    String corpusName = manager.getCorpusName(resultFolder);

    long startTime = System.currentTimeMillis();

    ClarkEditor.enableStopFlag();

    for(int i = 0; i < inputFiles.size(); i++)
    {
      infoMonitor.incBar(); // start of parsing

      // Split the corpus name from the document name
      String docStr = (String)inputFiles.get(i);
      // Index 0 is the corpus and index 1 the document within it; both are needed by the document
      // manager calls below.
      String[] strs = DocumentUtils.splitCorpusAndDoc(docStr);
      String currentCorp = strs[0];
      String currentDoc = strs[1];

      infoMonitor.addMessage("\n=============================\nProcessing document " + docStr + "\n");
      pause(50);

      ClarkEditor.clarkFrame.setStatus("Processing document " + docStr, false);
      pause(50);

      // Breaking out of the loop still runs the cleanup after it, so the index update, clearData
      // and status reset happen after a user stop too.
      if(infoMonitor.isRunning() == false)
        break;

      long docStartTime = System.currentTimeMillis();

      // Reset on each pass so the catch block can tell a load failure (still null) from a failure
      // after loading.
      doc = null;

      int t1 = 0;

      boolean result;

      try
      {
        // An exception is thrown if the document cannot be loaded
        doc = manager.loadDocByDescription(currentCorp, currentDoc);

        if(infoMonitor.isRunning() == false)
          break;

        if(doc == null)
          throw new Exception("There is problem loading the document!\n");

        infoMonitor.incBar();

        ClarkEditor.checkStop();

        String dtd = manager.getDocDTDName(currentCorp, currentDoc);
        result = processor.processDoc(doc.root, docStr, dtd);

        if(infoMonitor.isRunning() == false)
          break;

        infoMonitor.addMessage(processor.getResultMessage() + "\n");

        infoMonitor.incBar();

        pause(50);

      }
      catch(Exception e)
      {
        e.printStackTrace();

        if(infoMonitor.isRunning() == false)
          break;

        // Tops the bar up so every failed document still takes exactly three steps: a failed load
        // got only the start step and gets two here; a later failure gets one.
        if(doc == null)
          infoMonitor.incBar();

        infoMonitor.incBar();
        infoMonitor.addMessage("Error:\n" + e.getMessage() + "\n");

        pause(50);

        // A failed document gets no save attempt and no timing message.
        continue;

      }

      // Saving happens when the processor reports success or when the "save" option is set. In
      // united mode nothing is saved here; the single result is fetched after the loop.
      if(saveMode || result)
      {
        if(resultMode == MDefs.OUTPUT_SEPARATE)
          // one result per source document
        {
          ClarkEditor.checkStop();

          // In create-new mode the result goes to resultFolder's corpus under outputFiles[i]; in
          // overwrite mode it keeps the source's own corpus and document name.
          String saveCorpName = (productMode == MDefs.MODE_CREATENEW) ? corpusName : currentCorp;
          String saveDocName = (productMode == MDefs.MODE_CREATENEW) ? (String)outputFiles.get(i) : currentDoc;

          String messageDocStr = DocumentUtils.unifyCorpusAndDoc(saveCorpName, saveDocName);

          ClarkEditor.clarkFrame.setStatus("Saving document " + messageDocStr, false);
          pause(50);

          infoMonitor.addMessage("Saving document " + messageDocStr + "\n");
          pause(50);

          Document rezDocument = processor.getResult();

          // rezDocument will be null either in case of unsuccesfull process
          // either in case of ignoring the result
          if(rezDocument != null)
          {
            try
            {
              // An explicit resultDTD wins; otherwise the source document's DTD is reused.
              String outDTD = (resultDTD != null) ? resultDTD : manager.getDocDTDName(currentCorp, currentDoc);

              if(productMode == MDefs.MODE_CREATENEW)
                InitUtil.saveToInternalFile(resultFolder, outDTD, saveDocName, rezDocument, false, false);
              else
              {
                // Overwriting replaces the loaded document's root with the result, writes it back
                // to its existing data file, and rewrites the index record with a new date.
                String fileName = manager.getDocFileName(currentCorp, currentDoc);
                doc.root = rezDocument;
                doc.saveToFile("data/" + fileName);
                ClarkEditor.clearStop();
                manager.addRecord(currentCorp, currentDoc, fileName, outDTD, DocumentUtils.generateDate(), true, null, null);
              }

              if(infoMonitor.isRunning() == false)
                break;
            }
            catch(Exception e)
            {
              e.printStackTrace();
              infoMonitor.addMessage("Error:\nThere is problem saving the document " + messageDocStr + " !\n");

              pause(50);

              JOptionPane.showMessageDialog
                ( infoMonitor
                , "Fatal error appeared while attempting to save '" + messageDocStr + "'\n" + e.getMessage()
                , "Error !"
                , JOptionPane.ERROR_MESSAGE
                );

              // A failed save stops the whole batch; later documents are not processed.
              break;
            }

          }
          else
          {
            messageStr = "Error:\nNo result document produced!\n";

            infoMonitor.addMessage(messageStr);
            pause(50);
          }

          rezDocument = null;
        }
      }

      long docEndTime = System.currentTimeMillis();

      messageStr = "Processing time: " + makeTimeString(docEndTime - docStartTime) + "\n";

      infoMonitor.addMessage(messageStr);
      pause(50);

      // Called after each document; the argument false sets it apart from the plain runGC() call
      // that ends the run.
      ClarkEditor.runGC(false);

    }

    // Skipped when the user stopped the run, so no partial united document is saved.
    if(resultMode == MDefs.OUTPUT_UNITED && infoMonitor.isRunning())
      // Options -> United document result (one document).
    {
      ClarkEditor.checkStop();

      // parseDOMData puts the ufn name at index 0 in united mode.
      String docName = (String)outputFiles.get(0);
      String messageDocStr = DocumentUtils.unifyCorpusAndDoc(corpusName, docName);
      try
      {
        infoMonitor.addMessage("Saving document " + messageDocStr + "\n");
        pause(50);

        ClarkEditor.clarkFrame.setStatus("Saving document " + messageDocStr, false);
        pause(50);

        Document rezDocument = processor.getResult();

        // rezDocument will be null either in case of unsuccesfull process
        // eitherincase of ignoring the result
        if(rezDocument != null)
        {
          String currentDoc = (String)inputFiles.get(0);
          String[] strs = DocumentUtils.splitCorpusAndDoc(currentDoc);

          // Without an explicit DTD the united result takes the DTD of the first input document.
          String outDTD = (resultDTD != null) ? resultDTD : manager.getDocDTDName(strs[0], strs[1]);

          InitUtil.saveToInternalFile(resultFolder, outDTD, docName, rezDocument, false, false);
        }

        // Runs even when getResult returned null, so the final message is still shown when nothing
        // was saved.
        messageStr = "Final Results:\n" + processor.getFinalResultMessage() + "\n";

        infoMonitor.addMessage(messageStr);
        infoMonitor.incBar();
        pause(50);

      }
      catch(Exception e)
      {
        e.printStackTrace();

        messageStr = "Error:\nProblem saving " + messageDocStr + "!\n";

        infoMonitor.addMessage(messageStr);
        pause(50);

        JOptionPane.showMessageDialog
          ( infoMonitor
          , "Fatal error appeared while attempting to save '" + messageDocStr + "'\n" + e.getMessage()
          , "Error !"
          , JOptionPane.ERROR_MESSAGE
          );

      }

    }

    ClarkEditor.disableStopFlag();

    // Updates the document index after the loop, including after a break.
    manager.updateIndex();

    // Frees the processor's data; the same call ends the selection path in apply.
    processor.clearData();
    
    ClarkEditor.runGC();


    infoMonitor.incBar(); // end

    if(infoMonitor.isRunning())
    {
      long endTime = System.currentTimeMillis();
      infoMonitor.addMessage("Operation Completed\nTotal processing time: " + makeTimeString(endTime - startTime) + "\n");
    }

    // Marks the monitor finished after the last message is written.
    infoMonitor.stop();

    

    ClarkEditor.clearStop();
    ClarkEditor.clarkFrame.clearStatus();
    
    // Only the external call disposes the dialog here; otherwise it stays on screen for the user
    // to read.
    if(isExternalCall)
      infoMonitor.dispose();
  }

  // Sleeps for the given period plus 100 ms so the display can refresh
  public static void pause(long period)
  {
    try
    {
      // An interrupted sleep is caught and ignored, and the caller simply carries on.
      Thread.sleep(period + 100);
    }
    catch(Exception e)
    {
    };
  }

  /**
   * Formats a duration in milliseconds with one of five styles chosen by range. Examples traced
   * through the branches: 45 gives "45 ms", 450 gives "0.4 s", 12345 gives "12.3 s", 5000 gives "5
   * s", 125000 gives "2 m 5 s", and 3720000 gives "1 h 2 m". Any value under 100, including a
   * negative one, takes the ms branch.
   */
  public static String makeTimeString(long time)
  {
    if(time < 100)
      return time + " ms";

    if(time >= 100 && time < 1000)
      return "0." + time / 100 + " s";

    if(time >= 1000 && time < 60 * 1000)
    {
      long sec = time / 1000;
      // Tenths of a second come from the remainder, cut off, not rounded: 12399 gives dc 3.
      long dc = (time % 1000) / 100;

      if(dc == 0)
        return sec + " s";

      return sec + "." + dc + " s";
    }

    if(time >= 60 * 1000 && time < 60 * 60 * 1000)
    {
      long min = time / (60 * 1000);
      long sec = (time % (60 * 1000)) / 1000;

      if(sec == 0)
        return min + " m";

      return min + " m " + sec + " s";
    }

    long h = time / (60 * 60 * 1000);
    long min = (time % (60 * 60 * 1000)) / (60 * 1000);

    if(min == 0)
      return h + " h";

    return h + " h " + min + " m";
  }

  /**
   * Maps a tool ID to its processor. Both grammar IDs get a TFSAQueryProcessor. Only the
   * concordance, extract and multi-query processors get outDTD. The constraints, transformation
   * and NN processors get no result mode. An unknown ID throws an Error, which is not an
   * Exception, so handlers that catch Exception do not intercept it.
   */
  public static ClarkProcessor constructProcessor(Document doc, int tool, String outDTD, int resultMode)
    throws Exception
  {
    ClarkProcessor processor;
    switch(tool)
    {
      case MDefs.DIALOG_CONCORDANCE:
      {
        processor = new ConcordanceProcessor(doc, resultMode, outDTD);
        break;
      }
      case MDefs.DIALOG_CONSTRAINTS:
      {
        processor = new ConstraintsProcessor(doc);
        break;
      }
      case MDefs.DIALOG_ENTITY_CONVERTER:
      {
        processor = new EntityProcessor(doc, resultMode);
        break;
      }
      case MDefs.DIALOG_EXTRACT:
      {
        processor = new ExtractProcessor(doc, resultMode, outDTD);
        break;
      }

      case MDefs.DIALOG_GRAMMAR:
      {
        processor = new TFSAQueryProcessor(doc, resultMode);
        break;
      }
      case MDefs.DIALOG_GRAMMAR_GROUP:
      {
        processor = new TFSAQueryProcessor(doc, resultMode);
        break;
      }

      case MDefs.DIALOG_INSERT_ATTRIBUTE:
      {
        processor = new XPathInsertAttrProcessor(doc, resultMode);
        break;
      }
      case MDefs.DIALOG_INSERT_CHILD:
      {
        processor = new XPathInsertChildProcessor(doc, resultMode);
        break;
      }
      case MDefs.DIALOG_INSERT_PARENT:
      {
        processor = new XPathInsertParentProcessor(doc, resultMode);
        break;
      }
      case MDefs.DIALOG_INSERT_SIBLING:
      {
        processor = new XPathInsertSiblingProcessor(doc, resultMode);
        break;
      }

      case MDefs.DIALOG_MULTIQUERY:
      {
        processor = new MultiQueryProcessor(doc, outDTD, resultMode);
        break;
      }

      case MDefs.DIALOG_REMOVE:
      {
        processor = new XPathRemoveProcessor(doc, resultMode);
        break;
      }
      case MDefs.DIALOG_RENAME:
      {
        processor = new XPathRenameProcessor(doc, resultMode);
        break;
      }
      case MDefs.DIALOG_REPLACE:
      {
        processor = new ReplaceProcessor(doc, resultMode);
        break;
      }
      case MDefs.DIALOG_SORT:
      {
        processor = new SortProcessor(doc, resultMode);
        break;
      }
      case MDefs.DIALOG_STATISTIC:
      {
        processor = new StatisticsProcessor(doc, resultMode);
        break;
      }
      case MDefs.DIALOG_XSLT:
      {
        processor = new XSLTProcessor(doc, resultMode);
        break;
      }
      case MDefs.DIALOG_XPATH_TRANSFORMATION:
      {
        processor = new XPathTransformationProcessor(doc);
        break;
      }
      case MDefs.DIALOG_NN:
      {
        processor = new NNProcessor(doc);
        break;
      }
      default:
        throw new Error("Tool not implemented, ID:" + tool);
    }
    return processor;
  }

  // Compiles the given XPath (if any) and collects the nodes it selects from the source roots.
  public static LinkedList retrieveSource(LinkedList origRoots, int sourceMode, String XPathStr)
  {
    GeneralNode xpObject = null;
    // A null or all-whitespace XPath leaves xpObject null, so the other overload returns the roots
    // as they are.
    if(XPathStr != null && XPathStr.trim().length() > 0)
      xpObject = MainXPath.compile(XPathStr);

    return retrieveSource(origRoots, sourceMode, xpObject);
  }

  // In corpus mode (2), or without an XPath, the roots are returned as they are; otherwise the
  // distinct nodes selected by the XPath from each root are returned
  public static LinkedList retrieveSource(LinkedList origRoots, int sourceMode, GeneralNode xpObject)
  {
    // Dead nodes are cleared before either return path, including the sourceMode 2 one.
    if(origRoots != null && origRoots.size() > 0)
      DOMUtils.clearDeadNodes(origRoots);

    // Returns at this point even when origRoots is null or empty.
    if(sourceMode == 2)
      return origRoots;


    if(origRoots == null || origRoots.size() == 0)
    // no roots given: search from the root element of the current document
    {

      origRoots = new LinkedList();
      Long ID = ClarkEditor.MEMORY.getCurrent();
      // Uses the document that ClarkEditor.MEMORY reports as current.
      origRoots.add(ClarkEditor.MEMORY.getDocument(ID).getDocumentElement());
    }

    // Without an XPath the roots themselves are the source.
    if(xpObject == null)
      return origRoots;

    LinkedList newRoots = new LinkedList();  // collected results

    ListIterator roots = origRoots.listIterator();
    while(roots.hasNext())
    {
      Node currentRoot = (Node)roots.next();

      AtomicObject res = xpObject.eval(currentRoot);

      // Return type 1 is the only result kind treated as a node list; other results from a root
      // add nothing.
      if(res.getReturnType() != 1)
        continue;
      else // only node sets are collected
      {
        LinkedList newNodes = (LinkedList)res.getTarget();
        ListIterator newNodesIter = newNodes.listIterator();
        // add each new node only once
        while(newNodesIter.hasNext())
        {
          Node newNode = (Node)newNodesIter.next();
          // Keeps only the first copy of a node shared by several roots; the indexOf scan is
          // linear, so the check grows with the square of the result size.
          if(newRoots.indexOf(newNode) == -1)
            newRoots.add(newNode);
        }
      }
    }

    return newRoots;
  }

  // Returns the nodes selected in the active tree
  private LinkedList getCurrentSelection()
  {
    // Returns null when there is no active tree or nothing is selected; processCurrentDoc receives
    // that null as it is.
    XMLTree tree = ClarkEditor.clarkFrame.treeDesktop.getActiveTree();

    if(tree == null)
      return null;

    TreePath[] elements = tree.getSelectionPaths();

    LinkedList selection;
    if(elements == null || elements.length == 0)
      selection = null;
    else
    {
      selection = new LinkedList();
      for(int i = 0; i < elements.length; i++)
        selection.add(elements[i].getLastPathComponent());
    }
    return selection;
  }

  /**
   * Fills every setting field from the /multiple element and throws on missing folder, output,
   * mode or united-name data. With no /multiple element it returns early and leaves inputFiles
   * null.
   */
  private void parseDOMData(Element xmlData)
    throws Exception
  {
    LinkedList multipleNode = MainXPath.processXPath("/multiple", xmlData);
    if(multipleNode.size() == 0)
      return;

    Element multipleEl = (Element)multipleNode.getFirst();

    // Processing the result folder
    LinkedList folder = MainXPath.processXPath("folder/text()", multipleEl);
    if(folder.size() == 0)
      throw new Exception("Result Folder not specified!");

    resultFolder = folder.getFirst().toString().trim();
    String corpName = DocumentManager.getManager().getCorpusName(resultFolder);
    if(corpName == null || corpName.length() == 0)
      corpName = "Root";

    // The corpus name comes from the folder as written; an empty folder, or one inside that
    // corpus's query folder, is swapped for the tool's result folder in the same corpus.
    if(resultFolder.length() == 0 || resultFolder.startsWith(SIProvider.getQueryFolder(corpName)))
    // empty or inside the query folder: use the tool's result folder
    {
      resultFolder = SIProvider.getResultFolder(corpName, processorID);
    }
    else
    // In this case the result folder is selected by user.
    // We should check whether it exists
    {
      try
      {
        // The folder is valid if exists and the corresponding path has at least one node in the index.xml
        LinkedList test = MainXPath.processXPath(DocumentUtils.local2XPath(resultFolder), DocumentManager.getManager().getIndex());
        if(test.size() == 0)
          throw new Exception();
      }
      catch(Exception e)
      {
        resultFolder = SIProvider.getDefaultResultFolder(processorID);
      }

    }

    LinkedList output = MainXPath.processXPath("output", multipleEl);
    if(output.size() == 0)
      throw new Exception("Output options not specified!");

    Element outputEl = (Element)output.getFirst();

    if(SIProvider.getDisableUnion(processorID) == false)
      // the tool allows a united result
    {
      // United output needs the tool to allow union and a non-blank ufn; otherwise resultMode
      // keeps its separate default.
      if(outputEl.getAttribute("type").equalsIgnoreCase("united"))
      {
        resultMode = MDefs.OUTPUT_UNITED;
        if(outputEl.getAttribute("ufn").trim().length() == 0)
          throw new Exception("United document result name not specified!");
      }
    }
    
    // Result mode options
    LinkedList mode = MainXPath.processXPath("mode", multipleEl);
    if(mode.size() == 0)
      throw new Exception("Result mode options not specified!");

    Element modeEl = (Element)mode.getFirst();

    if(SIProvider.canOverwrite(processorID))
    // the source documents may be overwritten
    {
      // Overwrite is honoured only for tools that allow it; any other value keeps create-new.
      if(modeEl.getAttribute("type").trim().equalsIgnoreCase("overwrite"))
      {
        productMode = MDefs.MODE_OVERWRITE;
      }
    }

    String extension = modeEl.getAttribute("extension").trim();

    if(extension.length() == 0)
    {
      extension = SIProvider.getExtensionSufix(processorID);
    }

    // Only "y" turns saving on, case and surrounding spaces ignored; a missing attribute leaves it
    // off.
    saveMode = modeEl.getAttribute("save").trim().equalsIgnoreCase("y");

    // Processing the result DTD
    if(!SIProvider.getDisableDTD(processorID))
    {
      // When the tool disables DTD choice resultDTD stays null; both an empty name and "<Original
      // DTD>" also become null, meaning the source DTD.
      resultDTD = outputEl.getAttribute("dtdname").trim();
    }

    if(resultDTD != null)
    {
      if(resultDTD.length() == 0 || resultDTD.equals("<Original DTD>"))
        resultDTD = null;
    }

    LinkedList inputFileElements = MainXPath.processXPath("inputFiles/document/text()", multipleEl);
    LinkedList outputFilesElements = MainXPath.processXPath("outputFiles/document/text()", multipleEl);
    inputFiles = new LinkedList();
    outputFiles = new LinkedList();

    ListIterator it = inputFileElements.listIterator();
    // Counts every listed input, including ones skipped below, and is the position used to look up
    // the matching output name.
    int i = 0;
    while(it.hasNext())
    {
      Text textNode = (Text)it.next();
      String docName = textNode.getData();

      String[] strs = DocumentUtils.splitCorpusAndDoc(docName);
      String docCor = strs[0];
      String docFile = strs[1];

      // Names not starting with "[" are rebuilt from their split parts so that every stored name
      // has the unified corpus-and-document form.
      if(!docName.startsWith("["))
        docName = DocumentUtils.unifyCorpusAndDoc(docCor, docFile);

      // Documents the manager has no file name for are dropped, with no message.
      if(DocumentManager.getManager().getDocFileName(docCor, docFile).length() != 0)
      {
        inputFiles.add(docName);

        // In united mode the first kept document's slot takes the ufn name; later slots get names
        // by the usual create-new or overwrite rule.
        if(outputFiles.size() == 0 && resultMode == MDefs.OUTPUT_UNITED)
        {
          outputFiles.add(outputEl.getAttribute("ufn").trim());
        }
        else
        {
          if(productMode == MDefs.MODE_CREATENEW)
            outputFiles.add(i < outputFilesElements.size() ? (outputFilesElements.get(i).toString()) : (docFile + extension));
          else
            outputFiles.add(docFile);
        }
      }
      i++;
    }

    // With no usable inputs both lists go back to null, so apply processes the current selection
    // instead.
    if(inputFiles.size() == 0)
    {
      inputFiles = null;
      outputFiles = null;
    }

  }

  /**
   * Must be called before apply; it makes apply run the batch on the calling thread and hands the
   * message area to the progress monitor.
   */
  public void setExternalCall(JTextArea message)
  {
    isExternalCall = true;
    auxArea = message;
  }

};
