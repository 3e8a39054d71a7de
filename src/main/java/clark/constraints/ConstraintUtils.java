package clark.constraints;

import clark.common.DOMUtils;
import clark.editor.ClarkEditor;
import clark.fa.CharFDA;
import clark.fa.builder.Automaton;
import clark.fa.builder.minimizeFSA.MinimDetermFSA;
import clark.internalFiles.DocumentManager;
import clark.loader.Loader;
import clark.loader.XMLParser;
import clark.tfsa.TripleFSAEngine;
import clark.tokenizer.Toke;
import clark.w3c.dom.CharacterData;
import clark.w3c.dom.Document;
import clark.w3c.dom.DocumentFragment;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.AtomicObject;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JOptionPane;

/** This class contains utilities of value constraints.
 */

public class ConstraintUtils {

  /**
   * Save constraints list in DOM format.
   *
   * @param constraints The vector of constraints
   * @return The <CODE> CLaRK_value_constraints  </CODE> root
   */

  public static Node consts2DOM(Vector constraints, Vector groups) {
    // With no constraints nothing is written, not even the groups.
    if (constraints == null || constraints.size() == 0) {
      return null;
    }
    Document doc = Loader.getEmptyDocument();
    Element root = doc.createElement("CLaRK_value_constraints");
    doc.appendChild(root);
    // Constraints are written before groups under the same root.
    for (int i = 0; i < constraints.size(); i++) {
      root.appendChild( ((ValueConstraint)constraints.get(i)).toDOM(doc));
    }
    for (int i = 0; i < groups.size(); i++) {
      root.appendChild( ((ConstraintGroup)groups.get(i)).toDOM(doc));
    }
    return root;
  }

  /**
   * Used when only constraints are saved.
   *
   * @param constraints The vector of constraints
   */

  public static Element consts2DOM(Vector constraints) {
    if (constraints == null || constraints.size() == 0) {
      return null;
    }
    Document doc = Loader.getEmptyDocument();
    Element root = doc.createElement("CLaRK_value_constraints");
    doc.appendChild(root);
    for (int i = 0; i < constraints.size(); i++) {
      root.appendChild( ((ValueConstraint)constraints.get(i)).toDOM(doc));
    }
    return root;
  }

  /**
   * A single constraint is wrapped in the same root as a saved list, so it can be read back the
   * same way.
   */
  public static Element const2DOM(ValueConstraint vc) {
    Document doc = Loader.getEmptyDocument();
    Element root = doc.createElement("CLaRK_value_constraints");
    doc.appendChild(root);
    root.appendChild(vc.toDOM(doc));
    return root;
  }


  /**
   * Get a trimmed value of a node
   *
   * @param parent The parent node whose value should be extracted
   * @return Trimmed string value of the parent node
   */

  public static String getValue(Node parent) {
    // Only the first child is examined, and only if it is a text node. A value that starts with a
    // comment or an element gives null, and so does blank text, so callers can treat null as
    // absent.
    String temp = null;
    if (parent.getFirstChild() != null &&
        parent.getFirstChild().getNodeType() == Node.TEXT_NODE) {
      temp = parent.getFirstChild().toString().trim();
    }
    if (temp != null && temp.length() == 0) {
      temp = null;
    }
    return temp;

  }

  /**
   * Encode string presentation of value constraints
   *
   * @param code A string value for the type of constraint~
   * @return Int value for the specific constraint
   */

  public static int encodeType(String code) {
    // Codes fall into three ranges. The constraint types are 1, 2, 4 and 8, the source types are
    // 100 to 102, and the exec modes are 200 and 201. Matching is case-sensitive after trimming,
    // and unknown, blank or null codes give -1.
    if (code == null) {
      return -1;
    }
    code = code.trim();
    if (code.length() == 0) {
      return -1;
    }
    if (code.equals("parent")) {
      return 1;
    }
    if (code.equals("some_children")) {
      return 2;
    }
    if (code.equals("all_children")) {
      return 4;
    }
    if (code.equals("some_attributes")) {
      return 8;
    }
    if (code.equals("local_doc")) {
      return 100;
    }
    if (code.equals("external_doc")) {
      return 101;
    }
    if (code.equals("xml_data")) {
      return 102;
    }
    if (code.equals("insert")) {
      return 201;
    }
    if (code.equals("validate")) {
      return 200;
    }
    return -1;
  }

  /**
   * Compile source defined through external source expression.
   *
   * @param constraint The given constraint
   * @param srcDoc Document to which the transformation should fit
   */

  public static LinkedList compileExternalSource(ValueConstraint constraint,
                                                 Document srcDoc) {
    // First check if the desired document has been previously loaded:
    Element docRoot = null;
    // A document already in memory is reused before anything is loaded.
    Document doc = ClarkEditor.MEMORY.getDocumentByDescription(
        constraint.getExternalCorpusName(),constraint.getExternalDocName());
    if (doc != null) {
      docRoot = doc.getDocumentElement();
    }
    // Now actually load the referenced external document:
    try {
      if (docRoot == null) {
        docRoot = DocumentManager.getManager().loadDocByDescription(
          constraint.getExternalCorpusName(),
          constraint.getExternalDocName()).root.getDocumentElement();
      }
    }
    catch (Exception ex) {
      // Any load failure shows a modal error and returns null. calculateStaticSource then returns
      // null too, so this constraint yields no source.
      JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                              "Error during document loading: '" +
                              constraint.getCorpusAndExternalDoc() +
                              "'! Proceeding to next constraint !",
                              "Missing Document",JOptionPane.ERROR_MESSAGE);
      return null;
    }
    // Evaluate the source expression against the external document root:
    AtomicObject ao = null;
    try {
	  ao = MainXPath.processXPathCanonical(constraint.getSourceExpr(), docRoot);
    }
    catch (ParseException ex1) {
      // A bad source expression also yields null, with no message.
      return null;  // Invalid external source expression - ignore constraint !
    }
    LinkedList sourceList = MainXPath.toList(ao);
    // Before returning data we need to synchronize nodes with document
    // under processing (only for node-set results):
    LinkedList temp;
    // Type 1 is a node-set result. Each node is adopted into srcDoc so it can be used in the
    // document being processed. Other result types are returned as they are.
    if (ao.getType() == 1) {
      temp = new LinkedList();
      ListIterator li = sourceList.listIterator();
      while (li.hasNext()) {
        temp.add(Loader.adoptSubtree(srcDoc,(Node)li.next()));
      }
      return temp;  // succesfully synchronized
    }
    return sourceList;
  }

  /**
   * Compile source defined directly as XML template (at 102 level)
   *
   * @param constraint The given constraint
   * @param srcDoc Document (or docfragment) to which the transform should fit
   */

  public static LinkedList compileXMLSource(ValueConstraint constraint,
                                            Document srcDoc) {
    DocumentFragment df = null;
    try {
      // Parsing with srcDoc as owner makes the new nodes belong to the target document. Any parse
      // error gives null.
      df = new XMLParser().parseString(srcDoc,constraint.getSourceExpr(),null);
    }
    catch (Exception ex) {
      return null;
    }
    return DOMUtils.pickChildren(df);
  }

  /**
   * Validate the source expression against the current compiler and engine
   * by parsing it before loading it !
   *
   * @param src The string expr
   * @param type Type code
   * @param source Unused
   */
  public static boolean validateSource(String src, int type, String source) {
    // Type 102 sources are checked as XML, and every other type is checked as XPath.
    if (type == 102) {
      try {
        new XMLParser().parseString(Loader.getEmptyDocument(),src,null);
      }
      catch (Exception ex) {
        // On failure the user decides; answering yes returns true, so an unparsable source can
        // still be accepted.
        return JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
                                      "Unable to parse source XML data "+src+
                                      "!\n" + ex.getMessage() +
                                      "\nProceed anyway?","Wrong XML",
                                      JOptionPane.YES_NO_OPTION)==JOptionPane.
                                        YES_OPTION;
      }
      return true;
    }
    // Assume XPath source (Ext/Embedded):
    try {
      MainXPath.compile(src);
    }
    catch (Exception ex) {
		ex.printStackTrace();
      return JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
                                    "Unable to parse source XPath expression"+
                                    src +
                                    "!\n" + ex.getMessage() +
                                    "\nProceed anyway?","Wrong XPath",
                                    JOptionPane.YES_NO_OPTION)==JOptionPane.
                                      YES_OPTION;
    }
    return true;
  }

  /**
   * Return the list of node "as is" or with potential resetting of
   * attribute values
   *
   * @param source The document source node
   * @param constraint The relevant constraint
   */

  public static LinkedList retainExistingData(Node source, ValueConstraint constraint) {
    // Type 1 gives the parent node and type 2 gives the children. Type 8 gives the current value
    // of the target attribute as a new text node. Other types get an empty list, never null.
    switch (constraint.getConstraintType()) {
        case 1 : {
            LinkedList temp = new LinkedList();
            temp.add(source.getParentNode());
            return temp;
        }
        case 2: {
            return DOMUtils.pickChildren(source);
        }
        case 8: {
           LinkedList retval = new LinkedList();
           String oldValue = ((Element)source).getAttribute(constraint.
             getTargetAttr());
            // DOM getAttribute returns an empty string for a missing attribute, so this check
            // covers both the missing and the empty case.
            if (oldValue.length() > 0) {
                retval.add(source.getOwnerDocument().createTextNode(oldValue));
            }
            return retval;
        }
        default: {
          return new LinkedList();
        }
    }
  }

  /**
   * Preprocesses a given source accoding to the constraint type
   *
   * @param source A list of nodes
   * @param type One of the permissible ValueConstraint types
   */

  public static void filterData(LinkedList source, int type) {
    ListIterator iter;
    // Changes the list in place. Type 1 keeps only elements, type 8 keeps only Tokes, and other
    // types are left untouched.
    switch (type) {
      case 1 : {
      // Only element nodes are kept as source:
        iter = source.listIterator();
        while (iter.hasNext()) {
          if (!(iter.next() instanceof Element)) {
            iter.remove();
          }
        }
        break;
      }
      case 8 : {
        for (int i = 0; i < source.size(); i++) {
          if (!(source.get(i) instanceof Toke)) {
            source.remove(i);
            // Stepping back re-checks the item that moved into slot i after the removal.
            i--;
          }
        }
      }
    }
  }

  /**
   * Preprocesses a given target list according to the constraint's type -
   * the nodes that don't fit the constraint type will be removed from the list.
   *
   * @param targets A list of target nodes
   * @param type One of the permissible ValueConstraint types
   */

  public static void filterTargets(LinkedList targets, int type) {
    ListIterator iter = targets.listIterator();
    short nodeType;
    while (iter.hasNext()) {
      nodeType = ((Node)iter.next()).getNodeType();
      // Elements are always kept, text nodes only for type 1, and every other node kind is
      // removed.
      switch (nodeType) {
        case Node.TEXT_NODE : {
          if (type != 1) {
            iter.remove();
          }
          break;
        }
        case Node.ELEMENT_NODE : {
          break;
        }
        default : {
          iter.remove();
        }
      }
    }
  }

  /**
   * Compares lists of nodes whether they have values that intersect as strings
   *
   * @param first Must consist only of nodes or tokes
   * @param second Must consist only of nodes or tokes
   * @return true if there is an intersection and false otherwise
   */

  public static boolean checkForIntersection(LinkedList first, LinkedList second) {
    Node tempNode;
    Toke tempToke;
    String firstVal = "";
    boolean secondIsNode = false;
    Object currentObj;
    // An element in first is compared by name with nodes in second. Text, CDATA or a Toke is
    // compared by value with Tokes in second. A node is never compared with a Toke. The method
    // returns at the first match.
    ListIterator iterA = first.listIterator();
    while (iterA.hasNext()) {
      // Fill out the first value:
      currentObj = iterA.next();
      if (currentObj instanceof Node) {
        tempNode = (Node)currentObj;
        switch (tempNode.getNodeType()) {
          case Node.ELEMENT_NODE : {
            firstVal = tempNode.getNodeName();
            secondIsNode = true;
            break;
          }
          case Node.TEXT_NODE : case Node.CDATA_SECTION_NODE : {
            firstVal = ( (CharacterData)tempNode).getData();
            secondIsNode = false;
            break;
          }
        }
      }
      else {
        // A toke:
        tempToke = (Toke)currentObj;
        firstVal = tempToke.getValue();
        secondIsNode = false;
      }
      ListIterator iterB = second.listIterator();
      while (iterB.hasNext()) {
        currentObj = iterB.next();
        // True when the item from second is of the kind chosen above: a node if secondIsNode is
        // set, a Toke otherwise.
        if (secondIsNode != currentObj instanceof Toke) {
          if (secondIsNode) {
            if (firstVal.equals( ((Node)currentObj).getNodeName())) {
              return true;
            }
          } else {
            if (firstVal.equals( ((Toke)currentObj).getValue())) {
              return true;
            }
          }
        }
      }  // for iterB
    }  //for iterA
    return false;
  }



  /**
   * Compiles a vector of string representations of regular expressions into
   * combined CharFDA, that is to be used internally for matching constraint
   * data against permissible templates.
   *
   * @param templates The vector of string templates or null values.
   * @param fs "Fail Soft" switch - if true the method returns null for
   *            anomalous expressions. Otherwise an Error is thrown.
   *
   * @return The resulting CharFDA object if any
   */

  public static CharFDA compileFDAs(Vector templates, boolean fs) {
    // Both null and an empty vector give null.
    if (templates == null) {
      return null;
    }
    LinkedList gluer = new LinkedList();
    for (int i = 0; i < templates.size(); i++) {
      try {
        // Each template is compiled on its own, then all are merged into one automaton.
        gluer.add(new CharFDA( (String)templates.get(i),"EMPTY",
                              TripleFSAEngine.se,false));
      }
      catch (Exception ex) {
        // One bad template discards all of them in fail-soft mode. Otherwise an Error names the
        // template.
        if (fs) {
          return null;  // no templates compilable
        }
        else {
          throw new Error("Invalid template "+templates.get(i)+" - "+ex.getMessage());
        }
      }
    }
    if (gluer.size() > 0) {
      try {
        // the glued templates are made deterministic, as the token filter follows one path
        Automaton auto = CharFDA.createAutomation();
        return (CharFDA) MinimDetermFSA.minimize(
            MinimDetermFSA.determinize(new CharFDA(gluer), auto, null, true, null, null), auto, false);
      }
      catch (Exception ex) {
        if (fs) {
          return null;  // no templates compilable
        }
        else {
          throw new Error("Error compiling templates - "+ex.getMessage());
        }
      }
    }
    else {
      return null;
    }
  }

  /**
   * To be called when needed to localize a source list
   */

  public static void localizeData(LinkedList source, Document srcDoc) {
    Object temp;
    ListIterator iter = source.listIterator();
     // Tokes and other non-node items are left as they are. Nodes owned by another document are
     // replaced in place by adopted copies, so list order is kept.
     while (iter.hasNext()) {
       temp = iter.next();
       if (!(temp instanceof Node)) {
         continue;
       }
       if ( ( (Node)temp).getOwnerDocument() != srcDoc) {
         iter.set(Loader.adoptSubtree(srcDoc,(Node)temp));
       }
     }

  }

}
