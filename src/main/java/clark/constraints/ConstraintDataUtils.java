package clark.constraints;

import clark.editor.ClarkEditor;
import clark.fa.CharFDA;
import clark.fa.MatrixEx;
import clark.tokenizer.ClarkFilter;
import clark.tokenizer.Toke;
import clark.tokenizer.Tokenizer;
import clark.w3c.dom.Attr;
import clark.w3c.dom.CharacterData;
import clark.w3c.dom.Document;
import clark.w3c.dom.Node;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.util.LinkedList;
import java.util.ListIterator;

/** This utility class contains methods for calculating data for constraint processing.
 */

public class ConstraintDataUtils {

  /**
   * Calculate relative source
   *
   * @param refPoint The reference point (in the document being edited)
   * @param srcXPath The source parsed XPath
   * @param constraint The relevant constraint
   * @param corpus The corpus the edited document belongs to
   * @return A list of source element objects (Tokes or Element nodes)
   */
  public static LinkedList calculateRelativeSource(Node refPoint,
                                                   GeneralNode srcXPath,
                                                   ValueConstraint constraint,
                                                   String corpus) {

    LinkedList source = MainXPath.toList(srcXPath.eval(refPoint));
    ConstraintUtils.localizeData(source,refPoint.getOwnerDocument());
    source = tokenizeNodes(source,corpus,constraint);
    ConstraintUtils.filterData(source,constraint.getConstraintType());
    if (source.size() == 0) {
        return null;      // unfulfillable situation
    }

    if (constraint.getConstraintType() != 1 && constraint.isUsingTemplates()) {
      // Don't use templates for parent constraints !
      filterWithTemplates(source,constraint.getCompiledTemplates());
    }
    if (source != null && source.size() == 0) {
        return null;  // no data left after template filtering
    }
    return source;

  }

  /**
   * Calculate source for static constraints
   *
   * @param srcDoc Target document for transformation/localization
   * @param constraint The given constraint object
   */

  public static LinkedList calculateStaticSource(Document srcDoc,
                                          ValueConstraint constraint,
                                          String corpus) {

    LinkedList source = null;
    // Now we need to evaluate the constraint's source expression:
    if (constraint.getSourceType() == 101) {
      source = ConstraintUtils.compileExternalSource(constraint,srcDoc);
    }
    else {
      source = ConstraintUtils.compileXMLSource(constraint,srcDoc);
    }
    if (source == null) {
      return null;
    }
    source = tokenizeNodes(source,corpus,constraint);
    ConstraintUtils.filterData(source,constraint.getConstraintType());
    if (constraint.getConstraintType() != 1 && constraint.isUsingTemplates()) {
      // Don't use templates for parent constraints !
      filterWithTemplates(source,constraint.getCompiledTemplates());
    }
    ConstraintUtils.localizeData(source,srcDoc);
    if (source != null && source.size() == 0) {
        return null;  // no data left after filtering
    }
    return source;
  }

  /**
   * When source is already tokenized - just filter with templates
   *
   * @param source The list of records
   * @param templates The set of templates for filtering
   */

  public static void filterWithTemplates(LinkedList source, CharFDA templates) {

    if (templates == null) {  // no templates exist !
      return;
    }
    MatrixEx mtx = new MatrixEx(templates);
    int oldState;
    int status;
    ListIterator it = source.listIterator();
    Object nextObj;  // must be either Toke or Node!
    Toke tok;
    while (it.hasNext()) {
      nextObj = it.next();
      if (nextObj instanceof Toke) {
        tok = (Toke)nextObj;
        // First try to match the value, then the category:
        if ( (status = mtx.canMove(tok.getValue(),'\u0003',
            '\u0006')) == -1) {
          status = mtx.canMove(tok.getCat(),'\u0002','\u0006');
        }
        oldState = mtx.getState();
        mtx.setState(status);
        if ( (status == -1) || (!mtx.isFinal()) ) {
          it.remove();
        }
        mtx.setState(oldState);
      }
    }  // for node in source

  }

  public static LinkedList tokenizeNodes(LinkedList source,
                                         String corpus,
                                         ValueConstraint constraint) {
    return tokenizeNodes(source,corpus,constraint,true);
  }


  /**
   * Tokenizing source list, so that subsequent processing is done at the
   * level of Tokes instead of solid nodes - also filter the data according to
   * appropriate filter list. IMPORTANT: The resulting list may contain mix of tokens
   * and nodes !!!
   *
   * @param source The list of Tokes or Nodes
   * @param corpus Where the relevant DTDs reside
   * @param constraint Constraint to be used for filtering and default tokenizing
   * @param useFilter Filter out uninteresting tokens
   */

  public static LinkedList tokenizeNodes(LinkedList source,
                                         String corpus,
                                         ValueConstraint constraint,
                                         boolean useFilter) {

    LinkedList retval = new LinkedList();
    boolean insertCommand = constraint.getConstraintType() == 8;
    String tokenizerName = constraint.getTokenizer();
    boolean useDTDtokenizer = (tokenizerName != null &&
                               tokenizerName.length() == 0);
    Tokenizer tokenizer = null;
    if (tokenizerName != null && !useDTDtokenizer) {
      tokenizer = ClarkEditor.MEMORY.getTokenizer(tokenizerName);
    }
    Object nextObj;
    ListIterator iter = source.listIterator();
    Node tempNode;
    while (iter.hasNext()) {
      nextObj = iter.next();
      if (!(nextObj instanceof Node)) {
        if (tokenizer != null) {
          retval.addAll(tokenizer.tokenize(nextObj.toString()));
        }
        else {
          retval.add(new Toke(Toke.UNKNOWN,nextObj.toString()));
        }
        continue;
      }
      tempNode = (Node)nextObj;
      switch (tempNode.getNodeType()) {
        case Node.ATTRIBUTE_NODE :
          if (tokenizer != null) {
              retval.addAll(tokenizer.tokenize( ( (Attr)tempNode).getValue()));
          }
          else {
            // Now need to get reference (element) node name and its
            // corresponding DTD tokenizer:
            if (useDTDtokenizer) {
              retval.addAll(ClarkEditor.MEMORY.getDTDTokenizerForElement(corpus,
                  tempNode.getParentNode().getNodeName()).tokenize(
                                                            ( (Attr)tempNode).getValue()));
             }
            else {
                retval.add(new Toke(Toke.UNKNOWN,
                                    ( (Attr)tempNode).getValue()));
            }
          }
          break;
        case Node.TEXT_NODE :
        case Node.CDATA_SECTION_NODE :
        case Node.COMMENT_NODE :
          if (tokenizer != null) {
            retval.addAll(tokenizer.tokenize( ( (CharacterData)tempNode).
                                             getData()));
          }
          else if (useDTDtokenizer) {
              retval.addAll(ClarkEditor.MEMORY.getDTDTokenizerForElement(corpus,
                  tempNode.getParentNode().getNodeName()).tokenize(
                      ( (CharacterData)tempNode).getData()));
          }
          else {
            retval.add(new Toke(Toke.UNKNOWN,
                                ( (CharacterData)tempNode).getData()));
          }

          break;
        default :   // all other node types
          if (!insertCommand) {
            retval.add(tempNode);  // add node as it is
          }
      }

    }
    // Filtering source according to filter list:
    if (useFilter) {
      tokenizerName = constraint.getFilter();
      if (tokenizerName!= null && tokenizerName.length() > 0) {
        ClarkFilter filter = ClarkEditor.MEMORY.getFilter(tokenizerName);
        if (filter != null) {
          for (int i = 0; i < retval.size(); i++) {
            if (retval.get(i) instanceof Toke) {
              if (filter.filterToken( ( (Toke)retval.get(i)).getCat())) {
                retval.remove(i);
                i--;
              }
            }
          }
        }
      }
    }
    return retval;
  }


}
