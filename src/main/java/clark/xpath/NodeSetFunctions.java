/*
 * Implements the XPath node-set functions as static helpers that the evaluator calls with
 * arguments it has already evaluated. last and position read the context size and proximity
 * position that AxisObject holds statically, so they reflect whatever the current axis step last
 * stored there. The name functions come in pairs. The Node variant calls
 * AxisObject.setUsesContext, wraps a non-null context node in a one-element list and delegates to
 * the list variant, which looks only at the first node. id splits its argument on whitespace and
 * looks up each token in the ID table of the owning ClarkDocument.
 */
package clark.xpath;

import clark.newDOM.ClarkDocument;
import clark.w3c.dom.Attr;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.lib.SetsLib;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implementations of the XPath node-set functions.
 */
public class NodeSetFunctions {
  public NodeSetFunctions() {
  }

  public static double last() {
    return (double) AxisObject.getContextSize();
  }

  public static double position() {
    return (double) AxisObject.getProximityPosition();
  }

  public static double count(LinkedList set) {
    return set.size();
  }

  /**
   * Returns an empty list when the document has no doctype or the argument yields no tokens. A
   * node-set argument (type 1) contributes the tokens of every node's string value, while any
   * other type is first converted with getString, so "a b" yields tokens a and b. getIDReferals
   * gives null, a single Attr or an Attr array, and the element parent of each attribute is added
   * at most once.
   */
  public static LinkedList id(AtomicObject object, Node context) throws
      ParseException {
    LinkedList result = new LinkedList();
    if (context.getOwnerDocument().getDoctype()==null) {
        return result;
    }
    Vector tokens;
    if (object.getType()!=1){
        tokens=getTokens(StringFunctions.getString(object));
    } else {
        tokens=new Vector();
        for (ListIterator list=((LinkedList)object.getTarget()).listIterator();list.hasNext();){
            tokens.addAll(getTokens(StringFunctions.getStringValue((Node)list.next())));
        }
    }
    if (tokens.size()==0){
        return result;
    }
    for (int i=0;i<tokens.size();i++){
        Object attr=((ClarkDocument)context.getOwnerDocument()).
            getIDReferals((String) tokens.get(i));
            if (attr==null){
                continue;
            }
      if (attr instanceof Attr){
      Node parent=((Attr)attr).getParentNode();
        if (parent.getNodeType()==Node.ELEMENT_NODE&&!result.contains(parent)){

            result.add(parent);
        }
      } else {
          Attr at[]=(Attr[])attr;
          for (int j=0;j<at.length;j++){
              Node parent=at[j].getParentNode();
              if (parent.getNodeType()==Node.ELEMENT_NODE&&!result.contains(parent)){

                  result.add(parent);
              }
          }
      }
    }
    // SetsLib.set_order is only applied when there are two or more parents, since a single node
    // needs no reordering.
    if (result.size()>1){
      result=SetsLib.set_order(result);
    }
    return result;
  }

  /**
   * Splits on space, tab, LF and CR only, and runs of separators produce no empty tokens, so "
   * a\tb " gives [a, b].
   */
  private static Vector getTokens(String string){
    Vector result=new Vector();
    StringTokenizer tokenizer=new StringTokenizer(string," \t\n\r");
    while (tokenizer.hasMoreTokens()){
        result.add(tokenizer.nextToken());
    }
    return result;
  }

  public static String local_name(Node context) {
    // The flag is set before the null check, so it is set even when there is no context node.
    AxisObject.setUsesContext();
    if (context==null){
        return "";
    }
    LinkedList set = new LinkedList();
    set.add(context);
    return local_name(set);
  }

  /**
   * Only the first node is examined, and nodes other than elements and attributes give "". Returns
   * the text after the first colon, e.g. "x:item" gives "item"; a name without one is returned
   * whole.
   */
  public static String local_name(LinkedList set) {


    if (set.size()==0){
        return "";
    }
    String name="";
    switch (((Node)set.get(0)).getNodeType()){
      case Node.ATTRIBUTE_NODE:
        name=((Node)set.get(0)).getNodeName();
        break;
      case Node.ELEMENT_NODE:
        name=((Element)set.get(0)).getTagName();
        break;
      default:
        return "";
    }
    int index=name.indexOf(':');
    if (index!=-1){
        return name.substring(index+1,name.length());
    }
    return name;
  }

  public static String namespace_uri(Node context) {
    AxisObject.setUsesContext();
    if (context==null){
        return "";
    }
    LinkedList set = new LinkedList();
    set.add(context);
    return namespace_uri(set);
  }

  /**
   * Returns the text before the first colon, so "x:item" gives "x". An unprefixed name, an empty
   * list or a node that is neither an element nor an attribute gives "".
   */
  public static String namespace_uri(LinkedList set) {


    if (set.size()==0){
        return "";
    }
    String name="";
    switch (((Node)set.get(0)).getNodeType()){
      case Node.ATTRIBUTE_NODE:
        name=((Node)set.get(0)).getNodeName();
        break;
      case Node.ELEMENT_NODE:
        name=((Element)set.get(0)).getTagName();
        break;
      default:
        return "";
    }
    int index=name.indexOf(':');
    if (index!=-1){
        return name.substring(0,index);
    }
    return "";
  }

  public static String name(Node context) {
    AxisObject.setUsesContext();
    if (context==null){
        return "";
    }
    LinkedList set = new LinkedList();
    set.add(context);
    return name(set);
  }

  /**
   * Returns the first node's full qualified name with its prefix, or "" for an empty list or for a
   * node that is neither an element nor an attribute.
   */
  public static String name(LinkedList set) {

    if (set.size()==0){
        return "";
    }
    if (((Node)set.get(0)).getNodeType()!=Node.ELEMENT_NODE&&
      ((Node)set.get(0)).getNodeType()!=Node.ATTRIBUTE_NODE){
        return "";
    }
    return ((Node)set.get(0)).getNodeName();
  }

}
