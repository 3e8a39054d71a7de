package clark.constraints;

import clark.editor.ClarkEditor;
import clark.fa.CharFDA;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.loader.Loader;
import clark.loader.XMLParser;
import clark.tfsa.BuildTFSA;
import clark.validator.Validator;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

/**
 *  Representation of a value constraint on XML element
 */

public class ValueConstraint {


  /**
   * Constraint types and source types have separate ranges (1-8 and 100-102), so decodeType can
   * map both without clashing.
   */
  public final static int PARENT = 1; // the value is taken from the parent
  public final static int SOME_CHILDREN = 2; // the value is taken from at least
                                             // one child
  public final static int ALL_CHILDREN = 4; // the value is taken from all
                                            // children
  public final static int SOME_ATTRIBUTES = 8; // the value is taken from at
                                               // least one attribute

  public final static int LOCAL_DOC = 100; // the value is from local doc (tree)
  public final static int EXTERNAL_DOC = 101; // the value is from external doc
  public final static int XML_DATA = 102; // the value is in a XML format

  /**
   * Kept as short because DOM2Const narrows the encodeType result and compares it with -1.
   */
  public final static short VALIDATION_MODE = 200; // the value is taken from
                                                   // the constraint for
                                                   // validation only
  public final static short INSERTION_MODE = 201; // the value is taken from the
                                                  // constraint and will be
                                                  // inserted in the document

  // the parent corpus name
  private String corpusName;

  // the name of the constraint
  private String name;

  // the description of the constraint
  private String description;

  // the type of the constraint
  private int type;

  // in what mode the constrain value should be processed
  private short execMode = VALIDATION_MODE;

  // number of saves after the last change made in the constraint data
  public int saveCounter = -1;

  // the XPath selecting the targets of the constraint
  private String targetXPath;

  // the name of the element's attribute on which to work
  private String attrName = null;

  // any attribute value or XPath expression
  private String source;

  // the source type
  private int sourceType;

  // the optional source document : corpusName:docName
  private String corpusAndExternalDoc = null;

  // whether to use the extended source
  private boolean useExtendedSource = false;

  // the extended source - a vector of strings of the form:
  // ixxx -- xxx is selected for inclusion
  // rxxx -- xxx is restricted to occur just after the value
  // exxx -- xxx is selected for exclusion
  // the format is : '<i,r or e>string_value'
  private Vector extendedSource = null;

  // the tokenizer representing the write-in part of the item
  private String tokenizer = null;

  // the filter which is applied on the source
  private String filter = null;

  // the documentation file for the help window
  public String corpusAndHelpDoc = null;

  // whether to see the values automatically before the insertion point
  public boolean showBefore = false;

  // whether to see the values automatically after the insertion point
  public boolean showAfter = false;

  // whether to skip the intersection check of the constraint targets
  public boolean skipIntersectCheck = false;

  // a vector of word templates that will be passed as an FDA to the
  // tokenizer
  private boolean useTemplates = false;
  private Vector templates = null;
  // the templates compiled into FDA
  private transient CharFDA compiledTemplates = null;

  /**
   * -1 means unset; positions read from XML are at least 1.
   */
  public int insPos = -1;

  // a filed storing a separator string - if its length is > 0 then the insert
  // will ensure
  // that there is always a defined string separating the existing string and
  // the place of insertion +\- one character.
  public String sep = ",";

  // flag for running the constraint in single choice mode -- only 1 item will
  // be inserted
  // no matter how many missing tokens are there
  private boolean singleChoiceRun = false;

  public String getTargetXPath() {
    return targetXPath;
  }

  public void setTargetXPath(String targetXPath) {
    this.targetXPath = targetXPath;
  }

  public ValueConstraint() {
    corpusName = "";
    name = "";
    description = "";
    type = PARENT;
    saveCounter = -1;
    attrName = null;
    targetXPath = "";
    source = "";
    sourceType = LOCAL_DOC;
    corpusAndExternalDoc = "";
    useExtendedSource = false;
    extendedSource = new Vector();
    tokenizer = null;
    filter = null;
    corpusAndHelpDoc = null;
    showBefore = false;
    showAfter = false;
    skipIntersectCheck = false;

    useTemplates = false;
    templates = new Vector();
  }

  /**
   * Unlike the no-argument constructor, this one leaves extendedSource, templates, attrName,
   * tokenizer, filter and corpusAndExternalDoc null. Callers must set them before relying on them.
   */
  public ValueConstraint(
    String corpusName,
    String name,
    String description,
    int type,
    String targetXPath,
    String source,
    int sourceType) {
    this.corpusName = corpusName;
    this.name = name;
    this.description = description;
    this.type = type;
    this.targetXPath = targetXPath;
    this.source = source;
    this.sourceType = sourceType;
  }

  public String getCorpusName() {
    return corpusName;
  }

  public void setCorpusName(String corpus) {
    corpusName = corpus;
  }

  /**
   * Gets the name of the constraint
   * 
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the name of the constraint
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Gets the description of the constraint
   */
  public String getDescription() {
    if (description == null) {
      return "";
    }
    return description;
  }

  /**
   * Sets the description of the constraint
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Gets the type of the constraint as an int
   */
  public int getConstraintType() {
    return type;
  }

  public void setConstraintType(int type) {
    this.type = type;
  }

  /**
   * Gets the source type as in integer representing the type
   */
  public int getSourceType() {
    return sourceType;
  }

  public void setSourceType(int type) {
    sourceType = type;
  }

  /**
   * Gets the name of the corpus + external document
   */
  public String getCorpusAndExternalDoc() {
    return corpusAndExternalDoc;
  }

  public void setCorpusAndExternalDoc(String corpAndDoc) {
    corpusAndExternalDoc = corpAndDoc;
  };

  public void setCorpusAndExternalDoc(String corpus, String doc) {
    corpusAndExternalDoc = DocumentUtils.unifyCorpusAndDoc(corpus, doc);
  };

  /**
   * Gets the corpus of the external document/corpus used
   */
  public String getExternalCorpusName() {
    String[] corDoc = DocumentUtils.splitCorpusAndDoc(corpusAndExternalDoc);
    return corDoc[0];
  }

  /**
   * Gets the name of the external document/corpus used
   */
  public String getExternalDocName() {
    String[] corDoc = DocumentUtils.splitCorpusAndDoc(corpusAndExternalDoc);
    return corDoc[1];
  }

  /**
   * Gets the corpus of the help document used
   */
  public String getHelpDocCorpusName() {
    String[] corDoc = DocumentUtils.splitCorpusAndDoc(corpusAndHelpDoc);
    return corDoc[0];
  }

  /**
   * Gets the name of the help document used
   */
  public String getHelpDocName() {
    String[] corDoc = DocumentUtils.splitCorpusAndDoc(corpusAndHelpDoc);
    return corDoc[1];
  }

  /**
   * Gets the name of the attribute from which to read the value of the
   * constraint.
   */
  public String getTargetAttr() {
    return attrName;
  }

  /**
   * Sets the name of the attribute from which to read the value of the
   * constraint.
   */
  public void setTargetAttr(String name) {
    attrName = name;
  }

  /**
   * Gets the source XPath
   */
  public String getSourceExpr() {
    return source;
  }

  /**
   * Sets the source XPath
   */
  public void setSourceExpr(String path) {
    // A null path is stored as "", although the seven-argument constructor can still store null.
    source = path != null ? path : "";
  }

  /**
   * Gets the filter of the tokenizer
   */
  public String getFilter() {
    return filter;
  }

  /**
   * Sets the filter of the tokenizer
   */
  public void setFilter(String f) {
    filter = f;
  }

  /**
   * Gets the name of the tokenizer
   */
  public String getTokenizer() {
    return tokenizer;
  }

  /**
   * Sets the tokenizer of the constraint's source
   */
  public void setTokenizer(String tok) {
    tokenizer = tok;
  }

  /**
   * Gets the execution mode of the constraint
   */
  public short getExecMode() {
    return execMode;
  }

  /**
   * Sets the execution mode of the constraint
   */
  public void setExecMode(short mode) {
    execMode = mode;

  }

  /**
   * Converts the constraint type into a String representation as it appears in
   * the info panels and the validation log
   */
  public static String getTypeText(int type) {
    switch (type) {
      case PARENT:
        return "Parent";
      case SOME_CHILDREN:
        return "Some Children";
      case ALL_CHILDREN:
        return "All Children";
      case SOME_ATTRIBUTES:
        return "Some Attributes";
    }
    // Source types and unknown values give null here.
    return null;
  }

  /**
   * Generates a DOM element representing the Constraint
   */
  public Element toDOM(Document ownerDoc) {
    Element result = ownerDoc.createElement("constraint");
    if (showBefore) {
      result.setAttribute("showBefore", "y");
    } else {
      result.setAttribute("showBefore", "n");
    }
    if (showAfter) {
      result.setAttribute("showAfter", "y");
    } else {
      result.setAttribute("showAfter", "n");
    }
    if (skipIntersectCheck) {
      result.setAttribute("skipICheck", "y");

    }

    result.setAttribute("type", decodeType(type));
    result.setAttribute("sep", sep);
    result.setAttribute("singleChoice", singleChoiceRun ? "y" : "n");
    // Only positive positions are written; -1 means no position set.
    if (insPos > 0) {
      result.setAttribute("inspos", "" + insPos);
    }
    if (execMode == ValueConstraint.INSERTION_MODE) {
      result.setAttribute("mode", "insert");
    } else {
      result.setAttribute("mode", "validate");
    }
    addElement(result, "name", name);
    if (description != null && description.trim().length() > 0) {
      addElement(result, "descr", description);
    }
    addElement(result, "targetXPath", targetXPath);
    if (type == SOME_ATTRIBUTES) {
      // attrName is saved only for SOME_ATTRIBUTES, so other types lose it on reload.
      addElement(result, "targetAttr", attrName);
    }
    if (filter != null && filter.trim().length() > 0) {
      addElement(result, "filter", filter);
    }
    // A null tokenizer writes no element, while a blank one writes an empty element. On load the
    // empty element becomes "", so null and blank stay distinct.
    if (tokenizer != null) {
      if (tokenizer.trim().length() > 0) {
        addElement(result, "tokenizer", tokenizer);
      } else {
        addElement(result, "tokenizer", "");
      }
    }
    addElement(result, "source", source).setAttribute(
      "type",
      decodeType(sourceType));
    if (extendedSource != null && extendedSource.size() > 0) {
      Element ext = ownerDoc.createElement("extendedSource");
      result.appendChild(ext);

      if (useExtendedSource) {
        ext.setAttribute("active", "y");
      } else {
        ext.setAttribute("active", "n");
      }
      for (int i = 0; i < extendedSource.size(); i++) {
        // Each entry must hold at least one character, because the first one is the mode. "eabc"
        // is saved as an extEntry "abc" with mode "excl", "rabc" as "restr", and any other first
        // letter as "incl".
        String val = (String) (extendedSource.get(i));
        Element elem =
          addElement(ext, "extEntry", ((String) (extendedSource.get(i))).substring(1));

        String modeName = "incl";
        if (val.charAt(0) == 'e') {
          modeName = "excl";
        } else if (val.charAt(0) == 'r') {
          modeName = "restr";
        }
        elem.setAttribute("mode", modeName);
      }
    }
    if (sourceType == EXTERNAL_DOC) {
      addElement(result, "externalDoc", corpusAndExternalDoc);
    }
    if (corpusAndHelpDoc != null) {
      addElement(result, "helpDoc", corpusAndHelpDoc);
    }

    if (templates != null && templates.size() > 0) {
      Element templ = ownerDoc.createElement("templates");
      result.appendChild(templ);
      if (useTemplates) {
        templ.setAttribute("active", "y");
      } else {
        templ.setAttribute("active", "n");
      }
      for (int i = 0; i < templates.size(); i++) {
        addElement(templ, "item", (String) (templates.get(i)));
      }

    }

    // Only positive counts are written, so 0 and -1 both load back as -1.
    if (saveCounter > 0) {
      Element counter = ownerDoc.createElement("counter");
      counter.setAttribute("number", "" + saveCounter);
      result.appendChild(counter);
    }
    return result;
  }

  /**
   * Converts a type number into a string representation of the type
   */
  public static String decodeType(int type) {
    switch (type) {
      case PARENT :
        return "parent";
      case SOME_CHILDREN :
        return "some_children";
      case ALL_CHILDREN :
        return "all_children";
      case SOME_ATTRIBUTES :
        return "some_attributes";
      case LOCAL_DOC :
        return "local_doc";
      case EXTERNAL_DOC :
        return "external_doc";
      case XML_DATA :
        return "xml_data";
    }
    return null;
  }

  /**
   * Creates the child in root's owner document, so root must already belong to one.
   */
  private static Element addElement(Node root, String name, String value) {
    Element result = root.getOwnerDocument().createElement(name);
    result.appendChild(root.getOwnerDocument().createTextNode(value));
    root.appendChild(result);
    return result;
  }

  public static ValueConstraint DOM2Const(Element doc) {
    ValueConstraint result = new ValueConstraint();
    String targetTag = null;
    String targetRestr = null;

    NodeList ch = doc.getChildNodes();
    for (int i = 0; i < ch.getLength(); i++) {
      if (ch.item(i).getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      Element e = (Element) ch.item(i);
      String tag = e.getTagName();
      if (tag.equals("name")) {
        String v = ConstraintUtils.getValue(e);
        if (v != null) {
          result.setName(v);
        }
      }

      else if (tag.equals("descr")) {
        String v = ConstraintUtils.getValue(e);
        if (v != null) {
          result.setDescription(v);
        }
      } else if (tag.equals("targetTag")) {
        targetTag = ConstraintUtils.getValue(e);
      } else if (tag.equals("targetAttr")) {
        result.setTargetAttr(ConstraintUtils.getValue(e));
      } else if (tag.equals("targetXPath")) {
        result.setTargetXPath(ConstraintUtils.getValue(e));
      } else if (tag.equals("targetRestr")) {
        targetRestr = ConstraintUtils.getValue(e);
      } else if (tag.equals("filter")) {
        result.setFilter(ConstraintUtils.getValue(e));
      } else if (tag.equals("tokenizer")) {
        String v = ConstraintUtils.getValue(e);
        if (v == null) {
          v = "";
        }
        result.setTokenizer(v);

      } else if (tag.equals("source")) {
        String v = ConstraintUtils.getValue(e);
        if (v != null) {
          result.setSourceExpr(v);
        }
        result.setSourceType(ConstraintUtils.encodeType(e.getAttribute("type")));
      } else if (tag.equals("externalDoc")) {
        String v = ConstraintUtils.getValue(e);
        if (v != null) {
          result.setCorpusAndExternalDoc(v);
        }
      } else if (tag.equals("helpDoc")) {
        // This may set the help document to null if the element has no value.
        result.corpusAndHelpDoc = ConstraintUtils.getValue(e);
      } else if (tag.equals("counter")) {
        String v = e.getAttribute("number");
        try {
          // A malformed number leaves the counter at -1.
          result.saveCounter = Integer.parseInt(v);
        } catch (NumberFormatException ex) {
        }
      } else if (tag.equals("templates")) {
        NodeList cListItems = e.getChildNodes();
        for (int j = 0; j < cListItems.getLength(); j++) {
          Node n = cListItems.item(j);
          // Text nodes have the DOM name "#text" and so are skipped without a node-type check.
          if (n.getNodeName().equals("item")) {
            String v = ConstraintUtils.getValue(n);
            if (v != null) {
              result.addTemplate(v);
            }
          }
        }

        // The active flag is read only when at least one item loaded. Otherwise useTemplates stays
        // false.
        if (result.getTemplates().size() > 0) {
          result.useTemplates = e.getAttribute("active").equals("y");
        }

      } else if (tag.equals("extendedSource")) {
        result.setUseExtendedSource(e.getAttribute("active").equals("y"));

        NodeList cList = e.getChildNodes();
        for (int j = 0; j < cList.getLength(); j++) {
          Node n = cList.item(j);
          if (n.getNodeType() == Node.ELEMENT_NODE
            && n.getNodeName().equals("extEntry")) {
            String mode = ((Element) (n)).getAttribute("mode");
            // Entries with any other mode are dropped.
            if (!mode.equals("incl") && !mode.equals("excl")
              && !mode.equals("restr")) {
              continue;
            }
            String v = ConstraintUtils.getValue(n);
            if (v != null) {
              result.getExtendedSource().add(mode.charAt(0) + v);
            }
          }
        }

      }

    }
    result.setRunsInSingleMode(doc.getAttribute("singleChoice").equals("y"));

    result.showBefore = doc.getAttribute("showBefore").trim().equals("y");
    result.showAfter = doc.getAttribute("showAfter").trim().equals("y");
    result.skipIntersectCheck =
      doc.getAttribute("skipICheck").trim().equals("y");

    int type = ConstraintUtils.encodeType(doc.getAttribute("type"));
    result.setConstraintType(type);
    if (doc.getAttribute("sep").length() > 0) {
      result.sep = doc.getAttribute("sep");
    }

    if (doc.getAttribute("inspos").length() > 0) {
      // A value of 0 is raised to 1 and a negative value is dropped, so insPos stays -1 (unset) or
      // becomes at least 1. Text that is not a number is ignored.
      try {
        int i = Integer.parseInt(doc.getAttribute("inspos"));
        if (i == 0) {
          i++;
        }
        if (i > 0) {
          result.insPos = i;

        }
      } catch (Exception exc) {
      }

    }

    // targetTag and targetRestr are used only when no non-blank targetXPath was read. Tag "w" with
    // restriction "@a='x'" gives "descendant-or-self::w/self::*[@a='x']".
    if (targetTag != null
      && (result.getTargetXPath() == null || result
        .getTargetXPath()
        .trim()
        .length() == 0)) {

      String xPath = "descendant-or-self::" + targetTag;
      if (targetRestr != null) {
        xPath += "/self::*[" + targetRestr + "]";
      }
      result.setTargetXPath(xPath);

    }

    // This must run after the type is set above. With no "mode" attribute, ALL_CHILDREN defaults
    // to validation and every other type defaults to insertion.
    String mode = doc.getAttribute("mode");
    if (mode.length() == 0) {
      if (type != ValueConstraint.ALL_CHILDREN) {
        result.setExecMode(INSERTION_MODE);
      } else {
        result.setExecMode(VALIDATION_MODE);
      }
    } else {
      // A mode that encodeType reports as -1 leaves the constructor default, VALIDATION_MODE, in
      // place.
      short cm = (short) ConstraintUtils.encodeType(mode);
      if (cm != -1) {
        result.setExecMode(cm);
      }
    }

    // Returns null when the type or source type is not recognised or the name is empty. Unknown
    // child tags are simply ignored.
    if (type == -1
      || result.getName().length() == 0
      || result.getSourceType() == -1) {
      return null;
    }

    return result;

  }

  /**
   * Sets the flag saying if the extended source is to be taken into account
   */
  public void setUseExtendedSource(boolean use) {
    useExtendedSource = use;
  }

  /**
   * Sets the extended source with the given vector
   */
  public void setExtendedSource(Vector e) {
    extendedSource = e;
  }

  /**
   * Gets the extended source vector
   */
  public Vector getExtendedSource() {
    return extendedSource;
  }

  /**
   * Returns whether the extended source is turned ON in this constraint
   */
  public boolean isExtendedSourceEnabled() {
    return useExtendedSource;
  }

  /**
   * Clones this constraint
   */
  public ValueConstraint cloneConstraint() {
    // The vectors are shallow copies, so the clone can add or remove entries without touching this
    // constraint. The compiled templates are not copied; setTemplates clears them and the clone
    // rebuilds them on demand.
    ValueConstraint vc =
      new ValueConstraint(
        corpusName,
        name,
        description,
        type,
        targetXPath,
        source,
        sourceType);
    vc.saveCounter = saveCounter;
    vc.corpusAndHelpDoc = corpusAndHelpDoc;
    vc.showBefore = showBefore;
    vc.showAfter = showAfter;
    vc.skipIntersectCheck = skipIntersectCheck;
    vc.setTargetAttr(attrName);
    vc.setCorpusAndExternalDoc(corpusAndExternalDoc);
    vc.setUseExtendedSource(useExtendedSource);
    if (extendedSource != null) {
      vc.setExtendedSource((Vector) (extendedSource.clone()));
    }
    vc.setTokenizer(tokenizer);
    vc.setFilter(filter);

    vc.setUsingTemplates(useTemplates);

    if (templates != null) {
      vc.setTemplates((Vector) (templates.clone()));
    }

    vc.setExecMode(execMode);

    vc.sep = sep;
    vc.insPos = insPos;

    vc.setRunsInSingleMode(singleChoiceRun);

    return vc;
  }

  public boolean isUsingTemplates() {
    // Needs both the flag and at least one template.
    return useTemplates && (templates != null && templates.size() > 0);
  }

  public void setUsingTemplates(boolean tagsCheck) {
    useTemplates = tagsCheck;
  }

  /**
   * Gets the compiled templates - if any.
   */
  public CharFDA getCompiledTemplates() {
    // Compiles whenever templates exist, whatever the useTemplates flag says. Callers that honour
    // the flag check isUsingTemplates first.
    if (templates == null || templates.size() == 0) {
      return null;
    }

    // The result is cached until the template list changes through the setters. If the build
    // fails, the cache stays null, so the next call tries again and prints the trace again.
    if (compiledTemplates == null) {
      try {
        compiledTemplates =
          (CharFDA) (BuildTFSA.buildBody(
            "Templates",
            new LinkedList(templates),
            new Hashtable(),
            new LinkedList(),
            new Hashtable(),
            true,
            new Hashtable()));

      } catch (Exception exc) {
        exc.printStackTrace();
      }

      // Runs after every build attempt, whether it succeeded or failed.
      ClarkEditor.clarkFrame.clearStatus();
    }

    return compiledTemplates;
  }

  /**
   * Gets the templates vector.
   */
  public Vector getTemplates() {
    return templates;
  }

  /**
   * Sets the templates to this vector.
   */
  public void setTemplates(Vector templates) {
    // Every setter that changes templates drops the compiled form. Editing the vector returned by
    // getTemplates does not, and leaves a stale FDA.
    this.templates = templates;
    compiledTemplates = null;
  }

  /**
   * Adds a new template to the vector of templates. At the end of the vector.
   */
  public void addTemplate(String template) {
    addTemplate(template, -1);
  }

  /**
   * Replaces the template at the given index, or appends the template to the
   * end of the vector if the index is out of range.
   */
  public void addTemplate(String template, int index) {
    if (templates == null) {
      templates = new Vector();
    }
    if (index >= 0 && index < templates.size()) {
      templates.setElementAt(template, index);
    } else {
      templates.add(template);
    }
    compiledTemplates = null;
  }

  /**
   * Removes the template from the template vector - if any.
   */
  public void removeTemplate(int index) {

    if (templates == null) {
      return;
    }
    // An out-of-range index does nothing.
    if (index >= 0 && index < templates.size()) {
      templates.remove(index);
      compiledTemplates = null;
      return;
    }

  }

  /**
   * Validates the data inside the constraint and throws an exception
   * describing the first problem found
   */
  public void validateData() throws Exception {
    // Checks run in this order and the first failure is thrown, so the message names only one
    // problem.
    if (type == SOME_ATTRIBUTES) {
      if (attrName == null || attrName.trim().length() == 0) {
        throw new Exception(
          "Invalid constraint '"
            + name
            + "' - no target attribute specified!");
      } else {
        // A return of -1 from testTagname is taken as a valid name.
        if (Validator.testTagname(attrName) != -1) {
          throw new Exception(
            "Invalid target attribute name '"
              + attrName
              + "' in constraint '"
              + name
              + "'!");
        }
      }
    }
    try {
      MainXPath.compile(targetXPath);
    } catch (ParseException exc) {
      throw new Exception(
        "Invalid target XPath expression in constraint '"
          + name
          + "':\n"
          + exc.getMessage());
    }

    // XML source is test-parsed into an empty document; every other source type must compile as
    // XPath.
    if (sourceType == XML_DATA) {
      try {
        new XMLParser().parseString(
          Loader.getEmptyDocument(),
          source,
          null);
      } catch (Exception exc) {
        throw new Exception(
          "Invalid source XML expression in constraint '"
            + name
            + "':\n"
            + exc.getMessage());
      }
    } else {
      // Only ParseException gets the constraint name in its message; other exceptions pass through
      // unchanged.
      try {
        MainXPath.compile(source);
      } catch (ParseException exc) {
        throw new Exception(
          "Invalid source XPath expression in constraint '"
            + name
            + "':\n"
            + exc.getMessage());
      }
    }

    // A blank tokenizer or filter skips the lookup.
    if (tokenizer != null && tokenizer.trim().length() > 0) {
      if (ClarkEditor.MEMORY.getTokenizer(tokenizer) == null) {
        throw new Exception(
          "Missing tokenizer ('"
            + tokenizer
            + "') in constraint '"
            + name
            + "'!");
      }
    }

    if (filter != null && filter.trim().length() > 0) {
      if (ClarkEditor.MEMORY.getFilter(filter) == null) {
        throw new Exception(
          "Missing filter ('"
            + filter
            + "') in constraint '"
            + name
            + "'!");

      }
    }

    if (sourceType == EXTERNAL_DOC) {
      if (corpusAndExternalDoc == null
        || corpusAndExternalDoc.trim().length() == 0) {
        throw new Exception(
          "External source document is not "
            + "specified in constraint '"
            + name
            + "'!");
      } else {
        String[] cd = DocumentUtils.splitCorpusAndDoc(corpusAndExternalDoc);
        String corpName = cd[0];
        String docName = cd[1];
        if (!DocumentManager.getManager().isAvailable(corpName, docName)) {
          throw new Exception(
            "External source document '"
              + corpusAndExternalDoc
              + "' in constraint '"
              + name
              + "' not found!");
        }
      }
    }

    if (corpusAndHelpDoc != null && corpusAndHelpDoc.trim().length() > 0) {
      DocumentManager manager = DocumentManager.getManager();
      if (!manager.isAvailable(getHelpDocCorpusName(), getHelpDocName())) {
        throw new Exception(
          "Help document '"
            + corpusAndHelpDoc
            + "' in constraint '"
            + name
            + "' not found!");
      }
    }
    if (isUsingTemplates()) {
      try {
        // Catching Throwable turns errors from compiling the FDAs into an Exception carrying the
        // constraint name.
        ConstraintUtils.compileFDAs(templates, false);
      } catch (Throwable exc) {
        throw new Exception(
          "Error in constraint '" + name + "' : " + exc.getMessage());
      }
    }

  }

  /**
   * Same checks as validateData, with the message thrown away.
   */
  public boolean isValidContent() {
    try {
      validateData();
      return true;
    } catch (Exception exc) {
      return false;
    }
  }

  /**
   * Returns true if this constraint should be run in a single choice mode, i.e.
   * insert only one item.
   */
  public boolean runsInSingleMode() {
    return singleChoiceRun;
  }

  /**
   * Sets whether this constraint runs in the single choice mode.
   */
  public void setRunsInSingleMode(boolean setSingle) {
    singleChoiceRun = setSingle;
  }

  /**
   * Returns a textual representation of the object (usually for debugging)
   */
  public String toString() {
    // The constraint name goes in the document slot, so the text reads like a corpus/document
    // pair.
    String corpDoc = DocumentUtils.unifyCorpusAndDoc(corpusName, name);
    return "Constraint[" + corpDoc + "]";
  }

}
