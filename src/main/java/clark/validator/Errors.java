/*
 * Records the validation state of a DOM tree and answers queries about it. The state is held in
 * several maps and sets: per-node messages, misplaced elements, per-node constraint messages,
 * per-attribute messages, and the ID/IDREF bookkeeping. Messages are stored in small Object arrays
 * that keep null slots. add fills or grows these arrays, and remove nulls a slot, so size and
 * refineArray skip nulls. isValid, getErrorsForNode and getErrorNodes read the state, but only
 * while ClarkEditor.SYSINFO reports validation on; getAllErrors reads it regardless. putID,
 * removeID and putIDRef keep ids and idrefs consistent, adding and withdrawing "not found" and
 * "Duplicate ID" attribute errors as IDs appear and disappear.
 */
package clark.validator;

import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.statistics.NodeInfo;
import clark.trale.intersect.IntersectErrorInfo;
import clark.w3c.dom.Attr;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class Errors {
   public static final short MISPLACED = 1;
   public static final short ELEMENT_UNKNOWN = 2;
   public static final short ELEMENT_OTHERS = 4;

   public static final short ATTRIBUTE_ID_IDREF = 8;
   public static final short ATTRIBUTE_OTHERS = 16;

   public static final short CONSTRAINT = 32;

   /**
    * The flags are distinct powers of two, so they can be OR-ed into a mask; 63 is 1+2+4+8+16+32,
    * every flag at once.
    */
   public static final short ALL = 63;

  /**
   * Only stored and returned by the three accessors at the end; nothing else here reads it.
   */
  IntersectErrorInfo intersectInfo=null;

  /**
   * Maps an element or attribute node to an Object[] of messages; the array may contain null
   * slots.
   */
  Hashtable errors;
  /**
   * Maps an Attr to an Object[] of String messages; removeAttrError casts each slot to String.
   */
  Hashtable attrErrors;
  /**
   * Holds nodes flagged as out of place; their message is built from the node and parent names
   * whenever it is read.
   */
  Set missplaced;
  /**
   * Holds per-node constraint messages, kept apart from errors so that clearAll(false) leaves them
   * in place.
   */
  Hashtable allChildrenInvalid = new Hashtable();

  /**
   * Maps an ID value to an Object[] of the Attr nodes carrying it; two or more non-null entries
   * mean a duplicate ID.
   */
  Hashtable ids;
  /**
   * Holds the IDREF/IDREFS attributes, which removeID rechecks when an ID value vanishes.
   */
  Set idrefs;

  public Errors () {
  errors = new Hashtable();
  attrErrors = new Hashtable();
  missplaced = new HashSet();
  ids = new Hashtable();
  idrefs = new HashSet();
  }

  /**
   * Returns true whenever validation is off. An element that has an erroneous attribute in either
   * errors or attrErrors is also invalid. A node whose getAttributes is null is judged by its own
   * entries only.
   */
  public boolean isValid (Node n) {
  if (!ClarkEditor.SYSINFO.isValidating())
  return true;
  if (errors.containsKey(n) || missplaced.contains(n) || allChildrenInvalid.containsKey(n))
  return false;
  NamedNodeMap nnm = n.getAttributes();
  if (nnm == null)
  return true;
  for (int i=0; i<nnm.getLength(); i++)
    if (errors.containsKey(nnm.item(i)) || attrErrors.containsKey(nnm.item(i)))
      return false;
  return true;
  }

  private Object[] getErrors (Node n) {
  return (Object[]) errors.get(n);
  }

  private Object[] getAttrErrors (Node n) {
  return (Object[]) attrErrors.get(n);
  }

  /**
   * A new entry starts with two null slots. add returns the same array when it fills a slot or
   * finds the message already there; otherwise it returns a copy two slots longer, which must be
   * stored back. Example: a third distinct message turns [m1,m2] into [m1,m2,m3,null].
   */
  public void put (Node n, Object o) {
  Object[] entry = (Object[]) errors.get(n);
  if (entry == null) {
    entry = new Object[2];
    errors.put(n, entry);
    }
  Object[] newEntry = add(entry, o);
  if (newEntry != entry)
    errors.put(n, newEntry);
  }

  public void putAttrError (Attr a, String s) {
  Object[] entry = (Object[]) attrErrors.get(a);
  if (entry == null) {
    entry = new Object[2];
    attrErrors.put(a, entry);
    }
  Object[] newEntry = add(entry, s);
  if (newEntry != entry)
    attrErrors.put(a, newEntry);
  }

  /**
   * Uses the same grow-and-store-back scheme as put, but on allChildrenInvalid.
   */
  public void putConstraintError (Node n, String s) {
  Object[] entry = (Object[]) allChildrenInvalid.get(n);
  if (entry == null) {
    entry = new Object[2];
    allChildrenInvalid.put(n, entry);
    }
  Object[] newEntry = add(entry, s);
  if (newEntry != entry)
    allChildrenInvalid.put(n, newEntry);
  }

  public void clearConstraintErrors() {
    allChildrenInvalid.clear();
  }

  /**
   * The message is matched ignoring case, and only the first match is nulled. Once no non-null
   * slot remains, the key is dropped so that the containsKey checks in isValid treat the attribute
   * as clean.
   */
  public void removeAttrError (Attr a, String error) {
  Object[] entry = (Object[]) attrErrors.get(a);
  if (entry == null)
    return;
  for (int i = 0; i<entry.length; i++) {
    String e = (String) entry[i];
    if (e != null && e.compareToIgnoreCase(error) == 0) {
      remove(entry, e);
      break;
      }
  }
  if (size(entry) == 0)
    attrErrors.remove(a);
  }

  public void putMissplaced (Node n) {
  missplaced.add(n);
  }

  public void clearMissplaced (Node n) {
  missplaced.remove(n);
  }

  /**
   * For an attribute, this clears only its attrErrors entry; any messages kept for it under errors
   * remain.
   */
  public void clear (Node n) {
  if (n.getNodeType() == Node.ATTRIBUTE_NODE)
    clearAttrErrors((Attr) n);
        else
    errors.remove(n);
  }

  public void clearAttrErrors (Attr a) {
  attrErrors.remove(a);
  }

  /**
   * Constraint errors survive unless clearConstraints is true; intersectInfo is not touched.
   */
  public void clearAll (boolean clearConstraints) {
  errors.clear();
  missplaced.clear();
  attrErrors.clear();
  ids.clear();
  idrefs.clear();
  if (clearConstraints)
    allChildrenInvalid.clear();
  }

  public boolean hasErrors () {
  return errors.size() > 0 || missplaced.size() > 0 || attrErrors.size() > 0 || allChildrenInvalid.size() > 0;
  }

  /**
   * Returns two parallel arrays: [0] holds the messages and [1] the Short category of each. The
   * order is misplaced, the node's own messages, constraint messages, then each attribute's
   * messages. Returns null when validation is off or nothing was collected. Either element flag
   * admits all of a node's own messages, each tagged with its computed category rather than
   * filtered by it.
   */
  public Object[][] getErrorsForNode (Node n, short mask) {
  if (!ClarkEditor.SYSINFO.isValidating())
    return (Object[][]) null;
  // These locals shadow the fields, so this.errors is used wherever the map is meant.
  Vector errors = new Vector();
  Vector errorTypes = new Vector();
  if ((mask & MISPLACED) != 0 && missplaced.contains(n)) {
    errors.add("Element '"+n.getNodeName()+"' not allowed as a child at that position for element '"+n.getParentNode().getNodeName()+"'");
    errorTypes.add(new Short(MISPLACED));
    }
  if (((mask & ELEMENT_UNKNOWN) != 0 || (mask & ELEMENT_OTHERS) != 0) && this.errors.containsKey(n)) {
    Vector refinedErrors = refineArray(getErrors(n));
    errors.addAll(refinedErrors);
    errorTypes.addAll(getAllErrorMasks(refinedErrors));
    }
  if (((mask & CONSTRAINT) != 0) && this.allChildrenInvalid.containsKey(n)) {
    List refinedErrors = refineArray((Object[]) allChildrenInvalid.get(n));
    errors.addAll(refinedErrors);
    for (int i = 0; i < refinedErrors.size(); i++)
      errorTypes.add(new Short(CONSTRAINT));
    }
  // collect errors for all attributes of this node
  NamedNodeMap nnm = n.getAttributes();
  if (nnm != null) {
    for (int i=0; i<nnm.getLength(); i++) {
      Attr a = (Attr) nnm.item(i);
      if (((mask & ELEMENT_UNKNOWN) != 0 || (mask & ELEMENT_OTHERS) != 0) && this.errors.containsKey(a)) {
        Vector refinedErrors = refineArray(getErrors(a));
        errors.addAll(refinedErrors);
        errorTypes.addAll(getAllErrorMasks(refinedErrors));
        }
      if (((mask & ATTRIBUTE_ID_IDREF) != 0 || (mask & ATTRIBUTE_OTHERS) != 0) && this.attrErrors.containsKey(a)) {
        Vector refinedErrors = refineArray(getAttrErrors(a));
        errors.addAll(refinedErrors);
        errorTypes.addAll(getAllAttrErrorMasks(refinedErrors));
        }
      }
    }
  if (errors.size() == 0)
    return (Object[][]) null;
  Object[][] retVal = new Object[2][];
  retVal[0] = errors.toArray();
  retVal[1] = errorTypes.toArray();
  return retVal;
  }

  /* returns nodes up to maxCount for all kind of errors specified by mask */

  public LinkedList[] getErrorNodes (int maxCount, short mask) {
  // Returns three parallel lists: node, message and Short category. maxCount is one budget shared
  // by all categories, consumed in the order misplaced, element, constraint, attribute. It counts
  // visited nodes, not messages: each key costs one even if none or several of its messages pass
  // the mask.
  LinkedList[] result = {new LinkedList(), new LinkedList(), new LinkedList()};
  if (!ClarkEditor.SYSINFO.isValidating())
    return result;
  if ((mask & MISPLACED) != 0) {
    for (Iterator it = missplaced.iterator(); it.hasNext(); ) {
      Node n = (Node) it.next();
      result[0].add(n);
      result[1].add("Element '"+n.getNodeName()+"' not allowed as a child at that position for element '"+n.getParentNode().getNodeName()+"'");
      result[2].add(new Short(MISPLACED));
      if (--maxCount <= 0)
        break;
      }
    }
  if (((mask & ELEMENT_UNKNOWN) != 0 || (mask & ELEMENT_OTHERS) != 0) && maxCount > 0) {
    for (Enumeration en=this.errors.keys(); en.hasMoreElements(); ) {
      Node n = (Node) en.nextElement();
      Object[] errors = getErrors(n);
      for (int i=0; i<errors.length; i++) {
        if (errors[i] != null) {
          // Each message is categorised separately, so the mask filters within a node and not only
          // by node.
          short errorMask = getErrorMask(errors[i].toString());
          if ((mask & errorMask) != 0) {
            result[0].add(n);
            result[1].add(errors[i]);
            result[2].add(new Short(errorMask));
            }
          }
        }
      if (--maxCount <= 0)
        break;
      }
    }
  if (((mask & CONSTRAINT) != 0) && maxCount > 0) {
    for (Enumeration en=allChildrenInvalid.keys(); en.hasMoreElements(); ) {
      Node n = (Node) en.nextElement();
      Object[] errors = (Object[]) allChildrenInvalid.get(n);
      for (int i=0; i<errors.length; i++) {
        if (errors[i] != null) {
          result[0].add(n);
          result[1].add(errors[i]);
          result[2].add(new Short(CONSTRAINT));
          }
        }
      if (--maxCount <= 0)
        break;
      }
    }
  if ((mask & ATTRIBUTE_ID_IDREF) != 0 || (mask & ATTRIBUTE_OTHERS) != 0) {
    // Unlike the element and constraint loops, this loop also tests maxCount in its own condition.
    for (Enumeration en=attrErrors.keys(); en.hasMoreElements() && maxCount>0; ) {
      Node n = (Node) en.nextElement();
      Object[] errors = getAttrErrors(n);
      for (int i=0; i<errors.length; i++) {
        if (errors[i] != null) {
          short errorMask = getAttrErrorMask(errors[i].toString());
          if ((mask & errorMask) != 0) {
            // Attribute errors are listed under the attribute's parent node rather than the Attr
            // itself.
            result[0].add(n.getParentNode());
            result[1].add(errors[i]);
            result[2].add(new Short(errorMask));
            }
          }
        }
      if (--maxCount <= 0)
        break;
      }
    }
  return result;
  }

  /**
   * Builds one row per node: slot 0 holds the path from NodeInfo.evalXPathExpr, and the remaining
   * slots hold its messages. indexOf merges a node found in several maps into one row. Constraint
   * messages are not included.
   */
  public String[][] getAllErrors () {
  Vector nodes = new Vector(missplaced.size() + errors.size() + attrErrors.size());
  Vector messages = new Vector(missplaced.size() + errors.size() + attrErrors.size());
  for (Iterator it=missplaced.iterator(); it.hasNext(); ) {
    Node n = (Node) it.next();
    nodes.add(n);
    Vector vMessages = new Vector();
    messages.add(vMessages);
    vMessages.add("Element '"+n.getNodeName()+"' not allowed as a child at that position for element '"+n.getParentNode().getNodeName()+"'");
    }
  for (Enumeration en=errors.keys(); en.hasMoreElements(); ) {
    Node n = (Node) en.nextElement();
    int index = nodes.indexOf(n);
    if (index == -1) {
      nodes.add(n);
      messages.add(new Vector());
      index = nodes.size()-1;
      }
    ((Vector) messages.get(index)).addAll(refineArray(getErrors(n)));
    }
  for (Enumeration en=attrErrors.keys(); en.hasMoreElements(); ) {
    Node n = (Node) en.nextElement();
    int index = nodes.indexOf(n);
    if (index == -1) {
      nodes.add(n);
      messages.add(new Vector());
      index = nodes.size()-1;
      }
    ((Vector) messages.get(index)).addAll(refineArray(getAttrErrors(n)));
    }
  String[][] retVal = new String[nodes.size()][];
  for (int i=0; i<nodes.size(); i++) {
    retVal[i] = new String[((Vector) messages.get(i)).size()+1];
    retVal[i][0] = NodeInfo.evalXPathExpr((Node) nodes.get(i));
    Vector vMessages = (Vector) messages.get(i);
    for (int j=0; j<vMessages.size(); j++)
      retVal[i][j+1] = (String) vMessages.get(j);
    }
  return retVal;
  }

  /* manages attribute-owner-pairs which are ID sensitive,
     i.e. with DUP ID or ID attrs or IDREF/IDREFS attrs */

  public void putID (Attr a) {
  String id = a.getValue();
  Object[] idrefs = (Object[]) ids.get(id);
  if (idrefs == null) {
    idrefs = new Object[1];
    ids.put(id, idrefs);
    }
  if (contains(idrefs, a))
    return;
  if (size(idrefs) > 0) {
    putAttrError(a, "Duplicate ID for attribute '"+a.getName()+"'!");
  if (size(idrefs) == 1) {
    Attr otherA = (Attr) getFirst(idrefs);
    putAttrError(otherA, "Duplicate ID for attribute '"+otherA.getName()+"'!");
    }
    }
  /* check validity of all idrefs against new
     list of ids */
  Object[] newIdrefs = add(idrefs, a);
  if (idrefs != newIdrefs)
    ids.put(id, newIdrefs);
  for (Enumeration en = attrErrors.keys(); en.hasMoreElements(); ) {
    Attr a0 = (Attr) en.nextElement();
    StringTokenizer st = new StringTokenizer(id);
    while (st.hasMoreTokens()) {
      String newId = st.nextToken();
      if (newId.equals(id)) {
      removeAttrError(a0, "ID '"+id+"' for attribute '"+a0.getName()+"' not found!");
         break;
         }
         }
       }
  }

  public void removeID (Attr a) {
  removeID(a, a.getValue());
  }

  /**
   * Takes the value explicitly, so the attribute can be removed under a value other than its
   * current one. remove only nulls a slot, and the switch acts on the holders that remain. With
   * none, the key is dropped and every registered IDREF naming that token gets a "not found"
   * error. With one, that holder is no longer a duplicate, so both lose the message. With more,
   * only a loses it.
   */
  public void removeID (Attr a, String id) {
  Object[] idrefs = (Object[]) ids.get(id);
  if (idrefs == null)
    return;
  remove(idrefs, a);
  switch (size(idrefs)) {
    case 0: {
      ids.remove(id);
      /* check locals idrefs against new list of ids */
      for (Iterator it=getIDRefSet().iterator(); it.hasNext(); ) {
            Attr a0 = (Attr) it.next();
            StringTokenizer st = new StringTokenizer(a0.getValue());
            while (st.hasMoreTokens()) {
          String newId = st.nextToken();
          if (newId.equals(id))
                putAttrError(a0, "ID '"+newId+"' for attribute '"+a0.getName()+"' not found!");
          }
        }
      }
      break;
    case 1: {
      removeAttrError(a, "Duplicate ID for attribute '"+a.getName()+"'!");
      Attr otherA = (Attr) getFirst(idrefs);
      removeAttrError(otherA, "Duplicate ID for attribute '"+otherA.getName()+"'!");
      }
      break;
    default: removeAttrError(a, "Duplicate ID for attribute '"+a.getName()+"'!");
    }
  }

  /**
   * Each whitespace-separated token is checked on its own. Example: value "a b" with only "a"
   * defined yields one error, for 'b'.
   */
  public void putIDRef (Attr a) {
  idrefs.add(a);
  for (StringTokenizer st=new StringTokenizer(a.getValue()); st.hasMoreTokens(); ) {
    String id = st.nextToken();
    if (!ids.containsKey(id))
      putAttrError(a, "ID '"+id+"' for attribute '"+a.getName()+"' not found!");
    }
  }

  /**
   * Drops every attribute error of a, not only the ID-related ones.
   */
  public void removeIDRef (Attr a) {
  idrefs.remove(a);
  attrErrors.remove(a);
  }

  private Set getIDRefSet() {
  return idrefs;
  }

  /**
   * Empties attrErrors completely, including messages unrelated to IDs.
   */
  public void clearIDSets() {
  idrefs.clear();
  ids.clear();
  attrErrors.clear();
  }

  private boolean contains (Object[] a, Object o) {
  for (int i=0; i<a.length; i++)
    if (a[i]!=null && a[i].equals(o))
      return true;
  return false;
  }

  /**
   * Scans for the first null slot or an equal element and returns the same array in either case.
   * Only when neither is found does it return a new array two slots longer, so callers must store
   * the result whenever it differs.
   */
  private Object[] add (Object[] a, Object o) {
  for (int i=0; i<a.length; i++)
    if (a[i] == null) {
      a[i] = o;
      return a;
      }
    else
      if (a[i].equals(o))
        return a;
  Object[] newA = new Object[a.length + 2];
  System.arraycopy(a, 0, newA, 0, a.length);
  newA[a.length] = o;
  return newA;
  }

  /**
   * Nulls only the first equal slot and never shrinks the array, so callers use size to learn
   * whether anything is left.
   */
  private void remove (Object[] a, Object o) {
  for (int i=0; i<a.length; i++)
    if (a[i]!=null && a[i].equals(o)) {
        a[i] = null;
      return;
      }
  }

  private int size (Object[] a) {
  if (a == null)
    return 0;
  int s = 0;
  for (int i=0; i<a.length; i++)
    if (a[i] != null)
      s++;
  return s;
  }

  private Object getFirst (Object[] a) {
  if (a == null)
    return null;
  for (int i=0; i<a.length; i++)
    if (a[i] != null)
      return a[i];
  return null;
  }

  /**
   * Returns a null-free copy in slot order, or an empty Vector for a null array.
   */
  private Vector refineArray (Object[] a) {
  Vector newA = new Vector();
  if (a == null)
    return newA;
  for (int i=0; i<a.length; i++)
    if (a[i] != null)
      newA.add(a[i]);
  return newA;
  }

  private String toStr (Object[] a) {
  if (a == null)
    return "[]";
  String r = "[";
  for (int i=0; i<a.length; i++)
    r += a[i] + (i<a.length-1 ? "," : "");
  return r+"]";
  }

  /**
   * Clears the node's entries in missplaced, errors and allChildrenInvalid. Attribute entries are
   * cleared only for elements, and the recursion goes through children when rekursive is set. ids
   * and idrefs are left as they are; fixIDs with add=false handles those.
   */
  public void removeFromErrors (Node n, boolean rekursive) {
  missplaced.remove(n);
  errors.remove(n);
  allChildrenInvalid.remove(n);
  if (n.getNodeType() != Node.ELEMENT_NODE)
    return;
  NamedNodeMap nnm = n.getAttributes();
  if (nnm != null && nnm.getLength() > 0) {
    for (int i=0; i<nnm.getLength(); i++) {
      Attr a = (Attr) nnm.item(i);
      attrErrors.remove(a);
      errors.remove(a);
      }
    }
  if (rekursive) {
    NodeList nl = n.getChildNodes();
    for (int i=0; i<nl.getLength(); i++)
      removeFromErrors(nl.item(i), rekursive);
    }
  }

  /* search for attributes of type ID or IDREF and adds to/delete from validator */

  public void fixIDs (Node n, boolean add, boolean rekursive, DTD dtd) {
  if (n.getNodeType() != Node.ELEMENT_NODE)
    return;
  NamedNodeMap nnm = n.getAttributes();
  if (nnm != null)
    for (int i=0; i<nnm.getLength(); i++) {
      Attr a = (Attr) nnm.item(i);
            try {
        switch (dtd.getAttributeType(n.getNodeName(), a.getName())) {
          case 2: // ID
            if (add)
              putID(a);
            else
              removeID(a);
            break;
          case 3: // IDREF
          case 4: // IDREFS
            if (add)
              putIDRef(a);
            else
              removeIDRef(a);
            break;
          }
        }
      catch (Exception ex) {
      }
      }
  if (rekursive) {
    NodeList nl = n.getChildNodes();
    for (int i=0; i<nl.getLength(); i++)
      fixIDs(nl.item(i), add, rekursive, dtd);
    }
  }

  /**
   * Chooses a category from the shape of the message text: a leading "#" or "Re", or a leading "E"
   * not ending in "Y!", means unknown. A leading "Ro" or "C", or an ending "Y!", means others.
   * Anything else gets 0, which matches no mask. Example: a message that starts with "E" and ends
   * with "Y!" fails the first test and falls to ELEMENT_OTHERS.
   */
  private short getErrorMask (String error) {
  if (error.startsWith("#") || error.startsWith("Re") ||
      (error.startsWith("E") && !error.endsWith("Y!")))
    return ELEMENT_UNKNOWN;
  if (error.startsWith("Ro") || error.endsWith("Y!") || error.startsWith("C"))
    return ELEMENT_OTHERS;
  return 0;
  }

  /**
   * The messages from putID and putIDRef begin with "D" and "I", so they land in
   * ATTRIBUTE_ID_IDREF; 0 again matches no mask.
   */
  private short getAttrErrorMask (String error) {
  if (error.startsWith("I") || error.startsWith("D") || error.startsWith("B"))
    return ATTRIBUTE_ID_IDREF;
  if (error.startsWith("E") || error.startsWith("A") || error.startsWith("V"))
    return ATTRIBUTE_OTHERS;
  return 0;
  }

  /**
   * Produces one Short per message in the same order, keeping the result parallel to the message
   * list in getErrorsForNode.
   */
  private Vector getAllErrorMasks (Vector errors) {
  Vector retVal = new Vector();
  for (int i=0; i<errors.size(); i++)
    retVal.add(new Short(getErrorMask((String) errors.get(i))));
  return retVal;
  }

  private Vector getAllAttrErrorMasks (Vector errors) {
  Vector retVal = new Vector();
  for (int i=0; i<errors.size(); i++)
    retVal.add(new Short(getAttrErrorMask((String) errors.get(i))));
  return retVal;
  }
  
  /**
   * The intersect info is held independently of the error maps; clearAll and clearIDSets leave it
   * unchanged.
   */
  public void assignIntersectInfo(IntersectErrorInfo intInfo) {
    intersectInfo=intInfo;
  }
  
  public void clearIntersectInfo() {
    intersectInfo=null;
  }
  
  public IntersectErrorInfo getIntersectInfo() {
    return intersectInfo;
  }
}
