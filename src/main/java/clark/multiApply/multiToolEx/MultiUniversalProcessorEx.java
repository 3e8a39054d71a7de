/*
 * Runs a list of stored queries in turn over sets of documents and logs what each one did.
 * setQuery turns each query element into a name, a tool ID, a loaded query document and a
 * processor, held in parallel arrays indexed by query position. run walks those arrays. For an
 * ordinary tool, parseDOMData first reads the query's /multiple settings into per-query fields,
 * and execute then uses them to process every input document and save the results, either
 * separately or as one united document. Nested multi-query tools are handed to
 * MultiQueryProcessorEx; setQuery must run before run, and results are read back through
 * getResultMessage.
 */
package clark.multiApply.multiToolEx;

import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.memory.DOMInfo;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.InitUtil;
import clark.multiApply.MDefs;
import clark.multiApply.SIProvider;
import clark.multiApply.UniversalProcessor;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Text;
import clark.xpath.MainXPath;

import java.util.LinkedList;
import java.util.ListIterator;

public class MultiUniversalProcessorEx
{
  /**
   * Input documents as unified corpus/document strings, filled by parseDOMData from the query's
   * inputFiles list and kept in step index by index with outputFiles.
   */
  private LinkedList inputFiles = null;
  private LinkedList outputFiles = null; // for united doc store result name
  private int resultMode = MDefs.OUTPUT_SEPARATE; //1: separated, 2: united
  /**
   * When true, execute saves a document even if processDoc reported that nothing was applied.
   */
  private boolean saveMode = false;
  /**
   * Chooses between writing a new document into resultFolder and overwriting the input document in
   * place; MODE_OVERWRITE is set only when the tool allows it.
   */
  private int productMode = MDefs.MODE_CREATENEW;
  /**
   * DTD name for saved results; null means each result takes the DTD of its input document.
   */
  private String resultDTD = null;
  /**
   * Target folder for new documents; its corpus name is also the corpus used for outputs in
   * create-new mode.
   */
  private String resultFolder = null;

  /**
   * Parallel arrays indexed by the query's position in the list passed to setQuery; a null
   * processor marks a query that failed to load, and its resultMessages entry then holds the
   * reason.
   */
  private String[] name = null;
  private int[] toolID = null;
  private Document[] queryDom = null;
  private String[] resultMessages = null;
  private Object[] processors = null;
  /**
   * Applied count for the last processed query: -1 before any document or for a multi-query,
   * otherwise reset to 0 for each document and incremented when processDoc returns true.
   */
  private short numberApply = -1;
  /**
   * One-element arrays shared with the caller; only element 0 is read or written, so updates made
   * here are visible to whoever passed them in.
   */
  private Integer[] isLastProcessQueryIsMulti = null;
  private boolean[] isPreviousIsMultiQuery=null;
  private Element parentLogger = null;

  /**
   * Keeps references to the caller's arrays rather than copying values, so the flags written
   * during run reach the caller.
   */
  public MultiUniversalProcessorEx(Integer[] isLastProcessQueryIsMulti,boolean[] isPreviousIsMultiQuery,Element parentLogger)
  {
    this.parentLogger = parentLogger;
    this.isLastProcessQueryIsMulti = isLastProcessQueryIsMulti;
    this.isPreviousIsMultiQuery = isPreviousIsMultiQuery;
  }

  /**
   * Returns an empty string once the arrays are built, even if some queries failed; per-query
   * failures go into resultMessages instead and leave that processor null, so run reports them
   * without executing.
   */
  public String setQuery(LinkedList queries)
  {
    // ASSIGN THE VALUES OF XQUERY ATTRIBUTES TO ARRAYS
    int numQueries = queries.size();
    // With no queries the arrays stay null and nothing can be run.
    if (numQueries == 0) {
      return "No Query for processing.";
    }
    name = new String[numQueries];
    toolID = new int[numQueries];
    queryDom = new Document[numQueries];
    resultMessages = new String[numQueries];
    processors = new Object[numQueries];

    // mul is advanced on every path, including each early continue, so each query keeps its own
    // slot even when an earlier one fails.
    int mul = 0;
    ListIterator all = queries.listIterator();
    while (all.hasNext()) {
      Element query = (Element) all.next();
      // The query's name is the value of its first child node, expected to be text naming a corpus
      // and document.
      String fn = query.getFirstChild().getNodeValue();
      if (fn == null || fn.trim().equals("")) {
        resultMessages[mul] = "Query " + (mul + 1) + " don't have name.";
        mul++;
        continue;
      }
      String[] strs = DocumentUtils.splitCorpusAndDoc(fn);
      String corpus = strs[0];
      String docName = strs[1];
      // A name already starting with "[" is kept as written; any other is rebuilt from its split
      // corpus and document parts.
      fn = fn.startsWith("[") ? fn :
          DocumentUtils.unifyCorpusAndDoc(corpus, docName);
      name[mul] = fn;
      // An unknown tool attribute gives -1, which stops the query before any document is loaded.
      int t = SIProvider.getToolID(query.getAttribute("tool"));
      if (t == -1) {
        resultMessages[mul] = "No tool for this query.";
        mul++;
        continue;
      }
      toolID[mul] = t;
      // Loading query Document
      try {
        // A null result and an exception are both recorded as a load failure; only the exception
        // adds its message as the reason.
        DOMInfo dom = DocumentManager.getManager().loadDocByDescription(corpus, docName);
        if (dom == null) {
          resultMessages[mul] = "Query file for '" + fn + "' not loaded!";
          mul++;
          continue;
        }
        queryDom[mul] = dom.root;
      }
      catch (Exception e) {
        resultMessages[mul] = "Query file for '" + fn + "' not loaded!" +
            "\nReason: " + e.getMessage();
        mul++;
        continue;
      }
      // On failure, creatProcessor leaves the slot null and writes its own error into
      // resultMessages.
      creatProcessor(mul);
      mul++;
    }

    return "";
  }

  /**
   * Builds the processor for one slot: a MultiQueryProcessorEx for nested multi-queries, or a
   * single-tool processor in separate-output mode. Returns false and stores an error message if
   * construction throws.
   */
  private boolean creatProcessor(int index)
  {
    if (toolID[index] == MDefs.DIALOG_MULTIQUERY_EX) { //multi
      try {
        processors[index] = new MultiQueryProcessorEx(
            queryDom[index], parentLogger);
        return true;
      }
      catch (Exception e) {
        resultMessages[index] = "Error during loading query '" +
            name[index] + "' (" + SIProvider.getDefaultToolName(toolID[index]) + ") :\n" + e.getMessage();
        return false;
      }
    }
    else {
      try {
        processors[index] = UniversalProcessor.constructProcessor(
            queryDom[index], toolID[index], null, MDefs.OUTPUT_SEPARATE);
        return true;
      }
      catch (Exception e) {
        resultMessages[index] = "Error during loading query '" +
            name[index] + "' (" + SIProvider.getDefaultToolName(toolID[index]) + ") :\n" + e.getMessage();
        return false;
      }
    }
  }

  /**
   * Each query is logged under logger and its text report stored through formatMessage. Returning
   * early when the stop flag is set leaves later resultMessages entries untouched, which
   * getResultMessage reports as an interruption.
   */
  public void run(Element logger)
  {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < processors.length; i++) {
      if (MultiQueryProcessorEx.stopper) {
        return;
      }
      // The log entry is created for every query, including failed ones, before deciding whether
      // to run it.
      Element queryResult = addQuery(logger, i);
      if (processors[i] != null) {
        // Settings from the previous query are reset so that parseDOMData starts from the
        // defaults.
        clearData();
        buffer.append("=====Processing Query " + name[i] + "=====\n");
        if (toolID[i] == MDefs.DIALOG_MULTIQUERY_EX) {
          execute(i, buffer, queryResult);
          // Element 0 of the shared flag tells the caller whether the last query run was a
          // multi-query.
          isPreviousIsMultiQuery[0] = true;
          formatMessage(null, buffer, i, true);
          updateNumberApplyForMultiInMulti();
        }
        else {
          Document doc = null;
          try {
            // Fills the per-query settings and input list; input documents with no stored file are
            // skipped and listed here as missing.
            StringBuffer s = parseDOMData(queryDom[i].getDocumentElement(), i);
            if (s.length() != 0) {
              buffer.append("Missing files:\n " + s);
            }
          }
          catch (Exception e) {
            // A malformed query skips execute and ends its report with the exception message; the
            // shared multi flag is left as it was.
            formatMessage(e, buffer, i, true);
            continue;
          }
          execute(i, buffer, queryResult);
          updateNumberApplyForMultiInMulti();
          isPreviousIsMultiQuery[0] = false;
          formatMessage(null, buffer, i, true);
        }
      }
      else
        formatMessage(null, buffer, i, false);
    }
  }

  /**
   * Appends a Query element with Type, Name and an empty Result child to the log, and returns
   * Result so that execute nests its per-document entries there.
   */
  private Element addQuery(Element parent, int i)
  {
    Document dom = parent.getOwnerDocument();
    Element query = dom.createElement("Query");
    Element type = dom.createElement("Type");
    Element result = dom.createElement("Result");
    Element nameE = dom.createElement("Name");
    nameE.appendChild(dom.createTextNode(name[i]));
    type.appendChild(dom.createTextNode(SIProvider.
                                        getDefaultToolName(toolID[i])));
    parent.appendChild(query);
    query.appendChild(type);
    query.appendChild(nameE);
    query.appendChild(result);
    return result;
  }

  /**
   * Adds a Status element carrying one message under a document's log entry.
   */
  private void addResult(Element parent, String resultMessage)
  {
    Document dom = parent.getOwnerDocument();
    Element status = dom.createElement("Status");
    parent.appendChild(status);
    status.appendChild(dom.createTextNode(resultMessage));
  }

  /**
   * Adds a document entry whose Name holds the unified input name, and returns it so its Status
   * can be attached.
   */
  private Element addDocumentElement(String docName, Element parent)
  {
    Document doc = parent.getOwnerDocument();
    Element documentE = doc.createElement("document");
    parent.appendChild(documentE);
    Element nameE = doc.createElement("Name");
    documentE.appendChild(nameE);
    nameE.appendChild(doc.createTextNode(docName));
    return documentE;
  }

  /**
   * Adds a FinalResult element with the united processor's summary text.
   */
  private void addFinalResult(String result, Element parent)
  {
    Document doc = parent.getOwnerDocument();
    Element finalResultE = doc.createElement("FinalResult");
    parent.appendChild(finalResultE);
    finalResultE.appendChild(doc.createTextNode(result));
  }

  /**
   * Raises the caller's shared count to numberApply only when it is larger, so the count never
   * goes down. After a multi-query numberApply is -1, which leaves the value set by execute in
   * place.
   */
  private void updateNumberApplyForMultiInMulti()
  {
    int i = isLastProcessQueryIsMulti[0].intValue();
    if (numberApply > i) {
      isLastProcessQueryIsMulti[0] = new Integer(numberApply);
    }
  }

  /**
   * Exposes the applied count left by the last execute call.
   */
  public short getForIfApplied()
  {
    return numberApply;
  }

  /**
   * Runs one query: a multi-query is delegated whole, otherwise each input document is loaded,
   * processed and, when the settings call for it, saved. The text goes into finalMessage and the
   * entries under logger. A stop request is re-raised as a RuntimeException, while any other
   * per-document failure is logged and the loop moves on.
   */
  private void execute(int index, StringBuffer finalMessage, Element logger)
  {
    ClarkEditor.checkStop();
    Document doc = logger.getOwnerDocument();
    // Reset so a multi-query, or a run with no inputs, reports -1.
    numberApply = -1;
    DocumentManager idx = DocumentManager.getManager();
    ClarkEditor.clarkFrame.setStatus("Processing query : " + name[index]);
    if (toolID[index] == MDefs.DIALOG_MULTIQUERY_EX) {
      // The nested processor's return value replaces the caller's shared count directly.
      isLastProcessQueryIsMulti[0] =
          ( (MultiQueryProcessorEx) processors[index]).runExecute();
      finalMessage.append( ( (MultiQueryProcessorEx) processors[index]).
                          getFinalMessage());
      return;
    }
    // Also reached when parseDOMData found every listed input missing.
    if (inputFiles.size() == 0) {
      logger.appendChild(
          doc.createTextNode("The intput files not exist.\n"));
      finalMessage.append("The intput files not exist.\n");
      return;
    }
    // Corpus of the result folder, used for output names in create-new mode and for the united
    // output name.
    String corpus = idx.getCorpusName(resultFolder);

    for (int i = 0; i < inputFiles.size(); i++) {
      // Reset for every document, so after the loop the value is 1 only if the last document
      // reached processDoc and was applied.
      numberApply = 0;
      String file = (String) inputFiles.get(i);
      String[] strs = DocumentUtils.splitCorpusAndDoc(file);
      String docCorpus = strs[0];
      String docName = strs[1];

      Element node = addDocumentElement(file, logger);
      finalMessage.append("\n-------Processing document " + file + "\n");
      ClarkEditor.clarkFrame.setStatus("Processing query '" + name[index] +
                                       "'.Processing document [" + file + "]");
      Document domIn = null;
      String ifApplied = null;
      ClarkEditor.checkStop();

      DOMInfo dom;
      boolean done;
      try {
        dom = idx.loadDocByDescription(docCorpus, docName);
        if (dom == null) {
          addResult(node, "There is problem loading the document!");
          finalMessage.append("There is problem loading the document!\n");
          continue;
        }
        // The input's own DTD name is passed along with the root and its unified name.
        done = ( (ClarkProcessor) processors[index]).processDoc(dom.root, file,
            idx.getDocDTDName(docCorpus, docName)
            );

        // Each call resets numberApply first, so it only ever moves from 0 to 1 here.
        if (done) { // Element is applied
          numberApply++;
        }

        finalMessage.append( ( (ClarkProcessor) processors[index]).
                            getResultMessage());

        addResult(node, ( (ClarkProcessor) processors[index]).getResultMessage());

      }
      catch (Exception e) {
        // The stop message is matched by its exact text and re-thrown, so a user stop ends the
        // whole run instead of being logged as a document error.
        if ("Operation process stopped!".equals(e.getMessage())) {
          throw new RuntimeException(e.getMessage());
        }
        addResult(node, "Error:" + e.getMessage());
        finalMessage.append("Error:\n" + e.getMessage() + "\n");
        continue;
      }
      // Saving per document happens only in separate mode; in united mode the processor gathers
      // output that is saved once after the loop.
      if ((saveMode || done) && resultMode == MDefs.OUTPUT_SEPARATE) {
        // Create-new uses outputFiles.get(i), which lines up with inputFiles.get(i) because
        // parseDOMData adds to both lists together.
        String resCorpus = productMode == MDefs.MODE_CREATENEW ? corpus : docCorpus;
        String resDoc = productMode == MDefs.MODE_CREATENEW ? (String) outputFiles.get(i) :
            docName;
        String outFile = DocumentUtils.unifyCorpusAndDoc(resCorpus, resDoc);
        ClarkEditor.clarkFrame.setStatus("Saving document " + outFile);
        finalMessage.append("\nSaving document " + outFile + "\n");
        Document domOutput = ( (ClarkProcessor) processors[index]).getResult();
        try {
          ClarkEditor.checkStop();
          // A resultDTD of null falls back to the DTD of the current input document.
          String dtdName = resultDTD != null ? resultDTD :
              idx.getDocDTDName(docCorpus, docName);
          // productMode 2 writes a new document under the output name in the result folder.
          // Overwrite mode (1) saves the result into the input document's own file and
          // re-registers its index record.
          if (productMode == MDefs.MODE_CREATENEW) {
            InitUtil.saveToInternalFile(resultFolder,
                                        dtdName,
                                        resDoc,
                                        domOutput, false, false);
          }
          else {
            // The document keeps its stored file name; the index record is rewritten with a fresh
            // date.
            String saveFile = idx.getDocFileName(docCorpus, docName);
            // With no result document, the loaded input is saved back unchanged.
            if (domOutput != null) dom.root = domOutput;
            dom.saveToFile("data/" + saveFile);
            idx.addRecord(docCorpus, docName, saveFile, dtdName,
                DocumentUtils.generateDate(), true, null, null);
          }
        }
        catch (Exception e) {
          if ("Operation process stopped!".equals(e.getMessage())) {
            throw new RuntimeException(e.getMessage());
          }
          // Calling checkStop again lets a stop requested during the failed save end the run
          // instead of only being logged.
          ClarkEditor.checkStop();
          e.printStackTrace();
          addResult(node, "Error: There is problem saving the document " +
                    outFile + " !");
          finalMessage.append(
              "Error:\nThere is problem saving the document " +
              outFile + " !\n");
        }
        domIn = null;
        domOutput = null;
      }
      // Runs after every document, whether or not it was saved.
      ClarkEditor.runGC(false);
    }

    // In united mode, outputFiles.get(0) holds the united name, because parseDOMData stores it for
    // the first accepted input.
    if (resultMode == MDefs.OUTPUT_UNITED) {
      String fn = (String) outputFiles.get(0);
      String all = DocumentUtils.unifyCorpusAndDoc(corpus, fn);
      try {
        ClarkEditor.checkStop();
        finalMessage.append("\n\nSaving document " + all + "\n");
        ClarkEditor.clarkFrame.setStatus("Saving document " + all);
        Document d = ( (ClarkProcessor) processors[index]).getResult();
        if(d!=null){
          String[] strs = DocumentUtils.splitCorpusAndDoc((String)inputFiles.get(0));
          // The united document takes the first input's DTD unless resultDTD is set.
          String dtdName = resultDTD != null ? resultDTD :
              idx.getDocDTDName(strs[0], strs[1]);
          InitUtil.saveToInternalFile(resultFolder,
                                      dtdName, fn,
                                      d, false, false);
        }
        finalMessage.append("------------------------------\n");
        addFinalResult( ( (ClarkProcessor) processors[index]).
                       getFinalResultMessage(), logger);
        finalMessage.append("Final Results:\n" +
                            ( (ClarkProcessor) processors[index]).
                            getFinalResultMessage() + "\n");
      }
      catch (Exception e) {
        if ("Operation process stopped!".equals(e.getMessage())) {
          throw new RuntimeException(e.getMessage());
        }
        e.printStackTrace();
        logger.appendChild(doc.createTextNode(
            "Error:\nProblem saving " + all + "!"));
        finalMessage.append("Error:\nProblem saving " + all + "!\n");
      }
    }
    // The index is refreshed once after all documents, covering both the saved and the overwritten
    // records.
    idx.updateIndex();
      ClarkEditor.runGC();
    ClarkEditor.clarkFrame.clearStatus();
  }

  /**
   * Restores the defaults for every per-query setting that parseDOMData may change, so nothing
   * carries over from one query to the next.
   */
  private void clearData() {
    inputFiles = null;
    outputFiles = null; // for united doc store result name
    resultMode = MDefs.OUTPUT_SEPARATE; //1: separated, 2: united
    saveMode = false;
    productMode = MDefs.MODE_CREATENEW;
    resultDTD = null;
    resultFolder = null;
  }

  /**
   * Closes one query's report. A processed query gets its footer and, if given, the exception
   * message. A query that was never run gets a full header, its stored failure reason and a
   * footer.
   */
  private void formatMessage(Exception e, StringBuffer finalMessage, int i,
                             boolean hasProcessed)
  {
    if (hasProcessed) {
      if (e != null) {
        finalMessage.append(e.getMessage());
      }
      finalMessage.append("\n=====End Query " + name[i] + "=====\n");
    }
    else {
      finalMessage.append("=====Processing Query " + name[i] + "=====\n");
      finalMessage.append(resultMessages[i]);
      finalMessage.append("\n=====End Query " + name[i] + "=====\n");
    }
    // The entry takes the whole buffer, since run resets the buffer for each query, and the buffer
    // is then cleared for the next query.
    resultMessages[i] = finalMessage.toString();
    finalMessage.delete(0, finalMessage.length());
  }

  /**
   * Reads the /multiple element of a query document into resultFolder, resultMode, productMode,
   * saveMode, resultDTD, inputFiles and outputFiles. It throws if the folder, output or mode
   * element is missing, and returns the inputs that have no stored file.
   */
  private StringBuffer parseDOMData(Element root, int index) throws
      Exception
  {
    StringBuffer missedFiles = new StringBuffer();

    // The query document's root must be a multiple element.
    LinkedList multipleTag = MainXPath.processXPath("/multiple", root);
    if (multipleTag.size() == 0) {
      throw new Exception("No multiple node! \n");
    }
    Element multipleNode = (Element) multipleTag.getFirst();
    LinkedList folderTag = MainXPath.processXPath("folder/text()", multipleNode);
    if (folderTag.size() == 0) {
      throw new Exception("Result Folder not specified!");
    }
    else {
      // The folder is taken from the first folder text node and trimmed.
      resultFolder = folderTag.getFirst().toString().trim();
      String corpus = DocumentManager.getManager().getCorpusName(resultFolder);
      if(corpus==null || corpus.length()==0){
        corpus = "Root";
      }
      // An empty folder, or one inside the query folder, is replaced by the tool's result folder
      // for that corpus.
      if (resultFolder.length() == 0 ||
          resultFolder.startsWith(SIProvider.getQueryFolder(corpus))) {
        resultFolder = SIProvider.getResultFolder(corpus, toolID[
                                                       index]);
      }
      else {
        try {
          // Any other folder must resolve to at least one index node; an empty match or any
          // exception switches to the tool's default result folder.
          String xpath = DocumentUtils.local2XPath(resultFolder);
          LinkedList list = MainXPath.processXPath(xpath,
              DocumentManager.getManager().getIndex());
          if(list.size()==0){
            throw new Exception();
          }
        }
        catch (Exception e) {
          resultFolder = SIProvider.getDefaultResultFolder(toolID[index]);
        }
      }
    }

    LinkedList outputTag = MainXPath.processXPath("output",
                                                 multipleNode);

    if (outputTag.size() == 0) {
      throw new Exception("Output options not specified!");
    }
    Element outputOptions = (Element) outputTag.getFirst();
    // United output applies only when the tool allows union and type equals "united" in any letter
    // case; it then requires a non-blank ufn.
    if (!SIProvider.getDisableUnion(toolID[index])) {
      String unitType = outputOptions.getAttribute("type");
      if (unitType.equalsIgnoreCase("united")) {
        resultMode = MDefs.OUTPUT_UNITED;
        if (outputOptions.getAttribute("ufn").trim().length() == 0) {
          throw new Exception("United document result name not specified!");
        }
      }
    }

    LinkedList mode = MainXPath.processXPath("mode", multipleNode);
    if (mode.size() == 0) {
      throw new Exception("Result mode options not specified!");
    }
    Element modeOptions = (Element) mode.getFirst();

    // Overwrite is chosen only for tools that allow it; any other type keeps create-new.
    if (SIProvider.canOverwrite(toolID[index])) {
      if (modeOptions.getAttribute("type").trim().equalsIgnoreCase("overwrite")) {
        productMode = MDefs.MODE_OVERWRITE;
      }
    }

    String extension = modeOptions.getAttribute("extension").trim();

    if(extension.length()==0){
      extension = SIProvider.getExtensionSufix(toolID[index]);
    }

    // Only "y", in either case and with surrounding spaces ignored, turns save mode on.
    saveMode = (modeOptions.getAttribute("save").
               trim().equalsIgnoreCase("y"));

    if (!SIProvider.getDisableDTD(toolID[index])) {
      resultDTD = outputOptions.getAttribute("dtdname").trim();
    }
    // A blank name or the "<Original DTD>" marker becomes null, meaning each input keeps its own
    // DTD.
    if (resultDTD != null &&
        (resultDTD.length() == 0 || resultDTD.equals("<Original DTD>"))) {
      resultDTD = null;
    }

    LinkedList inputDocs = MainXPath.processXPath("inputFiles/document/text()",
        multipleNode);
    LinkedList outputDocs = MainXPath.processXPath("outputFiles/document/text()",
        multipleNode);

    inputFiles = new LinkedList();
    outputFiles = new LinkedList();
    int i = 0;
    ListIterator iterator = inputDocs.listIterator();
    while (iterator.hasNext()) {
      Text docNode = (Text) iterator.next();
      String document = docNode.getData();
      String[] strs= DocumentUtils.splitCorpusAndDoc(document);
      String corpus = strs[0];
      String docname= strs[1];

      String saveFile = DocumentManager.getManager().getDocFileName(corpus, docname);
      // An empty file name from the index marks a listed input as missing; it is reported and not
      // added to either list.
      if (saveFile.length() == 0) { // doc file not exist.
        missedFiles.append(document + "\n");
      }
      else {
        inputFiles.add(document);

        // In united mode the first accepted input gets the ufn name; the names stored for later
        // inputs are not read by execute in that mode.
        if (inputFiles.size() == 1 && resultMode == MDefs.OUTPUT_UNITED) { // union mode
          outputFiles.add(outputOptions.getAttribute("ufn").trim());
        } else {
          // Output names are looked up by i, which counts every listed input, missing ones
          // included. With inputs a and b and one output x, a is written as x and b as b plus the
          // extension.
          if (productMode == MDefs.MODE_OVERWRITE) {
            outputFiles.add(docname);
          } else {
            // if no output name at index i, use the original name with the extension appended
            outputFiles.add(i >= outputDocs.size() ?
                (docname + extension ) : outputDocs.get(i).toString());
          }
        }
      }
      i++;
    }
    return missedFiles;
  }

  /**
   * Joins the stored report of each query in order. The first entry still null means run stopped
   * before that query, so the text ends there with an interruption note.
   */
  public String getResultMessage()
  {
    StringBuffer message = new StringBuffer();
    for (int i = 0; i < resultMessages.length; i++) {
      if (resultMessages[i] == null) {
        message.append("\nProcess interrupted!");
        break;
      }
      message.append(resultMessages[i]);
    }
    return message.toString();
  }
}
