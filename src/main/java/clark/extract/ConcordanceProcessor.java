/*
 * Extracts concordance lines from XML documents into a result document whose root is a Concordance
 * element. The constructor reads a configuration document with parseDOM (context XPath, search
 * settings, output flags), then validateData checks the XPaths or loads the grammar queries and
 * creates an empty result document. processDoc handles documents in batch runs and
 * processCurrentDoc handles the editor's current document. Both pick context nodes and pass them
 * to proccessList, which hands them to GrammarConc, TextConc or SpecialConc and updates the shared
 * counters count and lcount. setResultMode decides whether results build up in one document or
 * restart for each document, and clearData drops the loaded state.
 */
package clark.extract;

import clark.common.DOMUtils;
import clark.dialogs.DialogUtils;
import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.loader.Loader;
import clark.memory.DOMInfo;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.MDefs;
import clark.multiApply.SIProvider;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.statistics.NodeInfo;
import clark.tfsa.ApplyTFSADialog;
import clark.tfsa.SettingsInfo;
import clark.tfsa.TFSAIO;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.Text;
import clark.xpath.MainXPath;

import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

public class ConcordanceProcessor implements ClarkProcessor
  {

  private boolean pathCheck;
  private boolean numberCheck;
  private boolean sourceCheck;
  private Element root;
  private String returnMessage;
  private Document returnDoc;
  private String description;
  private Node node;
  private SettingsInfo restInfo;
  private SettingsInfo info;
  /**
   * The value -1 matches neither output mode, so until setResultMode is called processDoc creates
   * a result document only when none exists.
   */
  private int resultMode = -1;
  /**
   * count is the total number of hits since the result document was last reset, and it carries
   * across documents in united mode. lcount is reset only at the start of processDoc.
   */
  private int count = 0;
  private int lcount = 0;

  private String outDTD;
  private int sourceMode;

  private boolean isSilentMode = false;
  
  /**
   * When true, processDoc pushes each input document onto undoEvents, so setBackTrackingEnabled
   * must supply a stack with it.
   */
  private boolean undoRecording = false;
  private BacktrackStack undoEvents = null; 
  
  /***************************************/

  private String context;
  private String search;
  private String searchLeft;
  private String searchRight;
  // 0 = simplified query, 1 = grammar, 2 = search and restriction queries
  private short complMode = ConcordanceDialog.QUERY_MODE;
  private String boxSearch;
  private String boxRestriction;
  private Element tempQuery;
  /**
   * Set only by special="y" in the configuration; with a grammar search it sends the nodes down
   * the SpecialConc branch of proccessList.
   */
  private boolean special;
  /**
   * 0 means a grammar search and 1 an XPath search. It stays -1 when the configuration has no
   * search element, and validateData then treats that like an XPath search with an empty
   * expression, which is rejected.
   */
  private int type = -1;
  
  /***************************************/

  // --------------------------------------------------------------------------
  public ConcordanceProcessor(Document config, int sourceMode, String docname) throws Exception {
    // sourceMode is set before validateData runs, because validateData skips the context XPath
    // check when sourceMode is 2.
    this.sourceMode = sourceMode;
    this.outDTD = docname;
    parseDOM(config);
    validateData();
  }

  // --------------------------------------------------------------------------
  public Element createConcordanceElement(int number) {
    // Builds one L element per hit. The path attribute comes from the node field, which
    // proccessList sets to the context node it is working on, and source comes from the
    // description set by processDoc or processCurrentDoc.
    Element element = returnDoc.createElement("L");
    if (sourceCheck) {
      element.setAttribute("source", description);
    }
    if (numberCheck) {
      element.setAttribute("number", number + "");
    }
    if (pathCheck) {
      element.setAttribute("path", NodeInfo.evalXPathExpr(node));
    }    
    return (element);
  }

  // --------------------------------------------------------------------------
  public void parseDOM(Document document) throws Exception {
    
    // Starting from empty strings lets the validation code test lengths without null checks.
    boxSearch = "";
    boxRestriction = "";
    search = "";
    searchLeft = "";
    searchRight = "";
    
    Element config = document.getDocumentElement();
    
    LinkedList list = MainXPath.processXPath("xpath/text()", config);
    // Only the first text node under xpath is used, trimmed; when it is missing the context is
    // empty, which validateData rejects unless sourceMode is 2.
    context = (list.size() != 0) ? list.getFirst().toString().trim() : "";
    
    list = MainXPath.processXPath("search", config);
    
    if (list.size() > 0) {
      Element search = (Element) list.getFirst();
      // Any type attribute other than grammar selects the XPath search.
      type = search.getAttribute("type").equals("grammar") ? 0 : 1;
      if (type == 0) {
        String grammarMode = search.getAttribute("grMode");
        if (grammarMode.equals("simplified") ) {
          LinkedList list2 = MainXPath.processXPath("textQuery/text()", search);
          if (list2.size() == 0 || list2.getFirst().toString().trim().length() == 0) {
            throw new Exception("No search Query String specified!");
          }
          // Simplified and normal modes only check that a query text or grammar text is present;
          // the real query is the grammarquery element built here, and the placeholder makes
          // boxSearch non-empty.
          complMode = ConcordanceDialog.SIMPLE_MODE;
          boxSearch = "***auto_generated***";
          tempQuery = generateGrammarQuery(search);
        }
        else if (grammarMode.equals("normal") ) {
          LinkedList l2 = MainXPath.processXPath("grammar/text()", search);
          if (l2.size() == 0 || l2.getFirst().toString().trim().length() == 0) {
            throw new Exception("No search Grammar specified!");
          }
          complMode = ConcordanceDialog.NORMAL_MODE;
          boxSearch = "***auto_generated***";
          tempQuery = generateGrammarQuery(search);
        }
        else {
          // Any other grMode value, including none, uses stored query identifiers from sgrammar
          // and rgrammar, which validateDataGrammar resolves through loadGrammarQuery(String).
          complMode = ConcordanceDialog.QUERY_MODE;
          LinkedList l2 = MainXPath.processXPath("sgrammar/text()", search);
          if (l2.size() != 0) {
            boxSearch = ((Text) l2.getFirst()).getData().trim();
          }
          l2 = MainXPath.processXPath("rgrammar/text()", search);
          if (l2.size() != 0) {
                boxRestriction = ((Text) l2.getFirst()).getData().trim();
          }
        }
      }
      else {
        LinkedList l2 = MainXPath.processXPath("for/text()", search);
        if (l2.size() != 0) {
          this.search = ((Text) l2.getFirst()).getData().trim();
        }

        l2 = MainXPath.processXPath("left/text()", search);
        if (l2.size() != 0) {
          searchLeft = ((Text) l2.getFirst()).getData().trim();
        }

        l2 = MainXPath.processXPath("right/text()", search);
        if (l2.size() != 0) {
          searchRight = ((Text) l2.getFirst()).getData().trim();
        }
      }
    }
    
    // Source, path and number default to on and are turned off only by an explicit n, while
    // special needs an explicit y.
    sourceCheck = !config.getAttribute("source").equals("n");
    pathCheck = !config.getAttribute("path").equals("n");
    numberCheck = !config.getAttribute("number").equals("n");
    special = config.getAttribute("special").equals("y");
  }

  public boolean processDoc(Document config, String description, String doctype) {
    // lcount counts only this document's hits, whereas count keeps growing in united mode.
    lcount = 0;
    // In separate mode every document gets a fresh result document and count starts at zero; in
    // united mode the document from setResultMode is reused so hits accumulate.
    if ((resultMode == MDefs.OUTPUT_SEPARATE) || (returnDoc == null)) {
      returnDoc = Loader.getEmptyDocument(doctype);
      count = 0;
      root = returnDoc.createElement("Concordance");
      returnDoc.appendChild(root);
      root.setAttribute("Expr", context);
    }
    
    this.description = description;
    // The parameter named config is the document being processed, not the configuration; the
    // context XPath is evaluated from its root element.
    LinkedList list = MainXPath.processXPath(context, config.getDocumentElement());

    // count and the result document are left as they are, so earlier united-mode results survive a
    // document with no context nodes.
    if (list.size() == 0) {
      returnMessage = "No elements found for processing!";
      return (false);
    }

    // The input document is pushed under the concordance dialog key; restoreDocument pops it back.
    if (undoRecording) {
      undoEvents.addEvent(MDefs.DIALOG_CONCORDANCE, config);
    }
    
    // The result doctype is outDTD when one was given and the input document's doctype otherwise.
    proccessList(list, root, (outDTD == null) ? doctype : outDTD, doctype);

    // A per-document message is built only in separate mode; in united mode callers read
    // getResultMessage or getFinalResultMessage.
    if (resultMode == MDefs.OUTPUT_SEPARATE) {
      returnMessage = (count == 0 ? "No" : (count + ""))
              + " nodes extracted from the document '" + description
              + "'!";
    }
    // In united mode count includes earlier documents, so this returns true even when the current
    // document added no hits.
    return (count != 0);
  }

  // --------------------------------------------------------------------------
  // Process current document and show results.
  public boolean processCurrentDoc(LinkedList resultlist) {
    // Works on the editor's current document and its doctype, not on a passed-in document.
    final Long current = ClarkEditor.MEMORY.getCurrent();
    final String doc_dtd = ClarkEditor.MEMORY.getDocumentDTDName(current);
    
    // The source nodes come from UniversalProcessor.retrieveSource using sourceMode and context,
    // not from evaluating context directly as processDoc does.
    LinkedList list = UniversalProcessor.retrieveSource(resultlist, sourceMode, context);
      
    // A fresh result document and a zero count are always used here, so an interactive run never
    // mixes with batch results.
    returnDoc = Loader.getEmptyDocument( outDTD == null ? doc_dtd : outDTD );
    root = returnDoc.createElement("Concordance");
    returnDoc.appendChild(root);
    root.setAttribute("Expr", context);
    count = 0;
    description = ClarkEditor.MEMORY.getDocumentDescription(current);
    
    if (list.size() == 0) {
      returnMessage = "No elements found for processing!";
      // Silent mode suppresses every dialog this method would show, but the return values stay the
      // same.
      if (!isSilentMode) {
        DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Grammar Results", returnMessage);
      }
      return (false);
    }

    proccessList(list, root, (outDTD == null) ? doc_dtd : outDTD, doc_dtd);

    returnMessage = (count == 0 ? "No" : (count + ""))
            + " nodes extracted from document " + description
            + "!";
    if (!isSilentMode) {
      JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
              returnMessage, "Concordance results",
              JOptionPane.INFORMATION_MESSAGE);
    }
    // With no hits the table dialog is skipped and nothing is saved.
    if (count == 0) {
      return (false);
    }
    
    // display result in a dialog
    TableViewDialog atv = new TableViewDialog(returnDoc, (outDTD == null) ? doc_dtd : outDTD);
    // The table dialog is shown to the user; if they cancel, nothing is written.
    atv.setVisible(true);
    if (atv.isCancelled()) {
      return (false);
    }
    else {
      // write file to an external file
      String res_tool = SIProvider.getDefaultToolName(MDefs.DIALOG_CONCORDANCE);
      // On acceptance the result is saved to the default result folder of the default concordance
      // tool.
      String conc_folder = SIProvider.getDefaultResultToolFolder(res_tool);
      ExtractUtils.saveResultToFile( returnDoc, res_tool, conc_folder, (outDTD == null) ? doc_dtd : outDTD, true );
    }
    return (count > 0);
  }

  // --------------------------------------------------------------------------
  // get handled resultDoc
  public Document getResult() {
    // In united mode an empty combined document is reported as null; in separate mode the document
    // is returned even when it has no hits.
    if ((resultMode == MDefs.OUTPUT_UNITED)
            && (count == 0)) {
      return (null);
    }
    return (returnDoc);
  }

  // --------------------------------------------------------------------------
  public void setResultMode(int result_mode) {
    resultMode = result_mode;
    // United mode starts one accumulating document with count at zero, so it must be set before
    // the first processDoc call; separate mode creates nothing here.
    if (resultMode == MDefs.OUTPUT_UNITED) {
      returnDoc = Loader.getEmptyDocument(outDTD);
      count = 0;
      root = returnDoc.createElement("Concordance");
      returnDoc.appendChild(root);
      root.setAttribute("Expr", context);
    }
  }

  // --------------------------------------------------------------------------

  public static SettingsInfo loadGrammarQuery(String query, boolean ignory_tokenizer) throws Exception {
    // The identifier is split into corpus and document names, and a null split is reported as a
    // load error naming the query.
    String split[] = DocumentUtils.splitCorpusAndDoc(query);
    if (split == null) {
      throw new Exception("Error loading query " + query + " !\n");
    }
    String corpus = split[0];
    String doc = split[1];
    DOMInfo info = null;
    // Load failures are rethrown with the query identifier added before the original message.
    try {
      info = clark.internalFiles.DocumentManager.getManager().loadDocByDescription(corpus, doc);
    } catch (Exception e) {
      throw new Exception("Error loading query " + query + " !\n" + e.getMessage());
    }

    return (loadGrammarQuery(info.root.getDocumentElement(), ignory_tokenizer));
  }

  // --------------------------------------------------------------------------
  public static SettingsInfo loadGrammarQuery(Element elem, boolean ignory_tokenizer) throws Exception {
    // Reads the query settings from the element and then validates them with the given tokenizer
    // flag.
    SettingsInfo new_info = new SettingsInfo();

    TFSAIO.readQueryFromDom(elem, new_info, true);
    // When no grammar is referenced by name, the inline textQuery text, if any, is compiled into
    // the automaton instead.
    if (new_info.getGrammarName() == null || new_info.getGrammarName().length() == 0) {
      // grammar is not referenced
      LinkedList l = MainXPath.processXPath("textQuery/text()", elem);
      if (l.size() > 0) { // compile
        new_info.compileFSA(l.getFirst().toString());
      }
    }

    new_info.validateData(ignory_tokenizer);

    return (new_info);
  }

  // --------------------------------------------------------------------------
  
  private Element generateGrammarQuery(Element search) throws Exception {
    // Builds a standalone grammarquery document from the children of the search element.
    Document doc = Loader.getEmptyDocument();
    Element grammarquery = doc.createElement("grammarquery");
    doc.appendChild(grammarquery);

    // Matching settings are fixed here: no backtracking, longest match for the body and shortest
    // for the left and right contexts.
    grammarquery.setAttribute("backtracking_context", "false");
    grammarquery.setAttribute("match_body", "longest");
    grammarquery.setAttribute("match_left", "shortest");
    grammarquery.setAttribute("match_right", "shortest");
    
    // Normalizing starts off and is switched on only by a tokenizer child with norm="yes".
    grammarquery.setAttribute("normalize", "no");
    ListIterator li = DOMUtils.pickChildren(search).listIterator();
    
    while (li.hasNext()) {
      // Each child is adopted into the new document first, and then any non-element node is
      // skipped.
      Node subnode = Loader.adoptSubtree(doc, (Node) li.next() );
      // skip non-element nodes
      if (subnode.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      
      grammarquery.appendChild(subnode);
        
      if (subnode.getNodeName().equals("tokenizer")
              && ((Element) subnode).getAttribute("norm").equals("yes")) {
        grammarquery.setAttribute("normalize", "yes");
      }
        
      // A filter child must hold a non-empty name that is either registered in ClarkEditor.MEMORY
      // or is exactly [NoFilter]; otherwise an exception is thrown.
      if (subnode.getNodeName().equals("filter")) {
        Node n = subnode.getFirstChild();
        if (n == null) {
          throw new Exception ("Filter not specified!");
        }
        String filter_name = ((Text) n).getData();
        if (filter_name.equals("")) {
          throw new Exception("Filter not specified!");
        }
                
        if ( ClarkEditor.MEMORY.getFilter(filter_name) == null && (!filter_name.equals("[NoFilter]")) ) {
          throw new Exception("Filter '"+filter_name+"' not found in the system!");
        }
      }
    }
    
    // The xpath element just before the search element in the configuration is copied in as an
    // xpath child, so the generated query carries the context expression.
    LinkedList ll = MainXPath.processXPath("preceding-sibling::xpath[1]/text()", search);
    if (ll.size() > 0) {
      Element e2 = doc.createElement("xpath");
      e2.appendChild( doc.createTextNode( ll.getFirst().toString() ));
      grammarquery.appendChild(e2);
    }
    
    return grammarquery;
  }
  
  // --------------------------------------------------------------------------

  // before any changes in runtime
  private void validateDataGrammar() throws Exception {

    // complMode matters only for grammar searches, because parseDOM changes it only when type is
    // 0.
    switch (complMode) {
      case ConcordanceDialog.SIMPLE_MODE: {
        restInfo = null;
        info = loadGrammarQuery(tempQuery, false);
        break;
      }

      case ConcordanceDialog.NORMAL_MODE: {
        restInfo = null;
        info = loadGrammarQuery(tempQuery, false);
        break;
      }

      // In query mode the restriction query is optional and the search query is required. Each
      // identifier must name an available grammar query, and testOK then checks that the two are
      // compatible.
      case ConcordanceDialog.QUERY_MODE: {
        if (boxRestriction != null && boxRestriction.length() > 0) {
          testIsQuery(boxRestriction, "Restriction");
          restInfo = loadGrammarQuery(boxRestriction, false);
        }

        if (boxSearch != null && boxSearch.length() > 0) {
          testIsQuery(boxSearch, "Search");
          info = loadGrammarQuery(boxSearch, false);
        }
        else {
          throw new Exception("No Search Query specified!");
        }
        testOK();
        break;
      }

      // No other mode is set by parseDOM, so this branch loads nothing.
      default:
        break;
    }

  }

  // --------------------------------------------------------------------------

  private void testIsQuery(String identifier, String c) throws Exception {
    // Checks that the identifier names an available document and that it is stored as a grammar
    // tool query, and names the role (Search or Restriction) in the error.
    String split[] = DocumentUtils.splitCorpusAndDoc(identifier);
    String corpus = split[0];
    String doc = split[1];
	DocumentManager m=DocumentManager.getManager();
    if (!m.isAvailable(corpus, doc)) {
      throw new Exception(c + " Query '" + identifier + "' not found in the system!");
    }
    if (!m.isToolQuery(corpus, doc, MDefs.DIALOG_GRAMMAR)) {
      throw new Exception(c + " Query - The selected document '" + identifier + "' is not a valid Grammar query!");
    }
  }

  // --------------------------------------------------------------------------

  private boolean testOK() throws Exception {
    // With no restriction query there is nothing to compare.
    if (restInfo == null) {
      return (true);
    }

    // The restriction query must use the same tokenizer, normalize setting and filter as the
    // search query; each mismatch raises its own message.
    if (!restInfo.getTokenizer().equals(info.getTokenizer())) {
      throw new Exception("The search query tokenizer and\n restriction query tokenizer\n are not equal!");
    }

    if (restInfo.isNormalizing() != info.isNormalizing()) {
      throw new Exception("The search query normalize and\n restriction query normalize\n are not equal!");
    }

    if (!restInfo.getFilter().equals(info.getFilter())) {
      throw new Exception("The search query filter and\n restriction query filter\n are not equal!");
    }

    // A non-empty difference list from diffEFData means the two queries' element values disagree.
    if (ApplyTFSADialog.diffEFData(info.getEFData(), restInfo.getEFData(), info.getTokenizer(), restInfo.getTokenizer(), info.isNormalizing(), restInfo.isNormalizing()).size() != 0) {
      throw new Exception("The search query element values and\n restriction query element values\n are not equal!");
    }

    return (true);
  }

  // --------------------------------------------------------------------------
  // before any changes in runtime
  public void validateDataXPath() throws Exception {
    // The search XPath is required, while the left and right context XPaths are optional but must
    // yield node sets when given.
    if (search.trim().length() == 0) {
      throw new Exception("Serach XPath not specified!");
    }

    try {
      // The inner exception is caught by the catch just below, so a non-node-set result is
      // reported as "Invalid search XPath expression:" followed by "Node set result expected!".
      boolean bval = MainXPath.compile(search).checkNodeListResult();
      if (!bval) {
        throw new Exception("Node set result expected!");
      }
    } catch (Exception e) {
      throw new Exception("Invalid search XPath expression:\n" + e.getMessage());
    }

    if (searchLeft.length() != 0) {
      try {
        boolean bval = MainXPath.compile(searchLeft).checkNodeListResult();
        if (!bval) {
          throw new Exception("Node set result expected!");
        }
      } catch (Exception e) {
        throw new Exception("Invalid left context XPath expression:\n" + e.getMessage());
      }
    }

    if (searchRight.length() != 0) {
      try {
        boolean bval = MainXPath.compile(searchRight).checkNodeListResult();
        if (!bval) {
          throw new Exception("Node set result expected!");
        }
      } catch (Exception e) {
        throw new Exception("Invalid right context XPath expression:\n" + e.getMessage());
      }
    }    
  }

  // --------------------------------------------------------------------------
  public void validateData() throws Exception {
    // When sourceMode is 2 the context XPath is not checked, so it may be empty.
    if (2 != sourceMode) {
      if (context.trim().length() == 0) {
        throw new Exception("Context XPath not specified!");
      }
      try {
        boolean bval = MainXPath.compile(context).checkNodeListResult();
        if (!bval) {
          throw new Exception("Node set result expected!");
        }
      } catch (Exception e) {
        throw new Exception("Invalid Context XPath expression:\n" + e.getMessage());
      }
    }

    // Any type other than 0, including -1 for a missing search element, goes to the XPath checks.
    if (type == 0) {
      validateDataGrammar();
    }
    else {
      validateDataXPath();
    }

    // A successful validation leaves an empty result document with count at zero, ready for
    // processing.
    count = 0;
    returnDoc = Loader.getEmptyDocument(outDTD);
    root = returnDoc.createElement("Concordance");
    returnDoc.appendChild(root);
    root.setAttribute("Expr", context);

  }

  // --------------------------------------------------------------------------
  public void clearData() {
    // Resetting resultMode to -1 and returnDoc to null makes the next processDoc create a new
    // result document; count and lcount are left unchanged.
    resultMode = -1;
    returnMessage = null;
    returnDoc = null;
    info = null;
    restInfo = null;
    ClarkEditor.runGC(false);
  }

  // --------------------------------------------------------------------------
  public String getResultMessage() {
    // Reports lcount, the hits from the last processDoc call, whereas getFinalResultMessage
    // reports the running total count.
    returnMessage = (lcount == 0 ? "No" : (lcount + ""))
            + " nodes extracted!";
    return (returnMessage);
  }

    // --------------------------------------------------------------------------
  public String getFinalResultMessage() {
    returnMessage = (count == 0 ? "No" : (count + ""))
            + " nodes extracted!";
    return (returnMessage);
  }
    
  // --------------------------------------------------------------------------
  
  private void proccessList(LinkedList nodeList, Element root, String doctype_out, String doctype_in) {
    // Branch 0 is a grammar search, 1 an XPath search and 2 a grammar search with special set.
    int tval = type;
    if (type == 0 && special) {
      tval = 2;
    }
    
    switch (tval) {

      case 0: {
        // Nodes are removed from the caller's list, so the list is empty afterwards, and the node
        // field is set for createConcordanceElement.
        while (nodeList.size() > 0) {
          node = (Node) nodeList.removeFirst();
          if (node.getNodeType() == Node.ELEMENT_NODE) {
            // applyTFSA gets the running count and returns the new total; for example, a count of
            // 4 and a return of 7 add 3 to lcount and set count to 7.
            int nval = GrammarConc.applyTFSA(this, info, restInfo, returnDoc, doctype_in, doctype_out, count, Loader.adoptSubtree(returnDoc, node), root);
            lcount += nval - count;
            count = nval;
          }
        }
        break;
      }

      case 1: {
        while (nodeList.size() > 0) {
          node = (Node) nodeList.removeFirst();

          if (node.getNodeType() != Node.ELEMENT_NODE) {
            continue;
          }

          // The search is first tested on the original node, and only when it matches is the
          // subtree adopted into returnDoc and searched again there. The hits passed to TextConc
          // are therefore nodes of returnDoc.
          LinkedList l = MainXPath.processXPath(search, node);

          // proces child list
          if (l.size() != 0) {
            LinkedList l2 = MainXPath.processXPath(search, Loader.adoptSubtree(returnDoc, node));
            while (l2.size() > 0) {
              count++;
              lcount++;
              TextConc.constructTree(this, returnDoc, (Node) l2.removeFirst(), count, searchLeft, searchRight, root);
              // ClarkEditor.checkStop is called after each hit, not only after each context node.
              ClarkEditor.checkStop();
            }
          }
        }
        break;
      }

      case 2: {
        while (nodeList.size() > 0) {
          node = (Node) nodeList.removeFirst();
          if (node.getNodeType() != Node.ELEMENT_NODE) {
            continue;
          }
          
          // The special branch passes the adopted subtree as an Element and tracks counts the same
          // way as branch 0.
          int nval = SpecialConc.applyTFSASpecial(this, info, restInfo, (Element) Loader.adoptSubtree(returnDoc, node), returnDoc, doctype_out, count, root);
          lcount += nval - count;
          count = nval;
        }
      }
    }
  }
  
  // --------------------------------------------------------------------------
  public void setSilentMode(boolean silent_flag) {
    isSilentMode = silent_flag;
  }

  // --------------------------------------------------------------------------

  public void setBackTrackingEnabled(boolean record_undo, BacktrackStack backtrack_stack) {
    // The flag and the stack are set together; processDoc uses the stack only while the flag is
    // true.
    undoRecording = record_undo;
    undoEvents = backtrack_stack;
  }
  
  // --------------------------------------------------------------------------
  
  public Document restoreDocument(Document doc_to_restore, boolean a[]) {
    // Pops the latest concordance entry from the backtrack stack and returns the document stored
    // with it, setting a[0] to true through the one-element array.
    BacktrackStack.Entry prev = undoEvents.popEvent(MDefs.DIALOG_CONCORDANCE);
    a[0] = true;
    return ((Document) prev.event);
  }
  
  // --------------------------------------------------------------------------
}
