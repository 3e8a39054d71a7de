package clark.sort;

import clark.common.ClarkUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.loader.DOMPrinter;
import clark.loader.Loader;
import clark.tokenizer.Tokenizer;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.xpath.MainXPath;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

/*******************************************************************************
 *
 * Class AttrSortManager handling the AttrSort Tab data
 *
 ******************************************************************************/

public class AttrSortManager implements Serializable {

   /*
     *   Each list row consists of two permanent elements:
     *    name of Element and name of attribute
     * 
     *   additional elements describing attribute features:
     *    ordered set of possible attribute values
     *    name of tokenizer
     *    flag for numeric or textual sorting algorithm
     */

   private LinkedList element,       // list of Elements
                      attribute,     // list of attributes
                      order,         // ordered set of possible associated values
                      tokenizer,     // Tokenizer name
                      isnumber;      // textual/numeric attribute flag

   /**
     * other attributes for undo implementation
     **/
   private transient LinkedList uelement, uattribute , utokenizer, uisnumber, uorder;

   /**
     * data for not loaded attribute features values
     **/

   private LinkedList nvElement,     // list of Elements
                      nvAttribute,     // list of attributes
                      nvOrder,         // ordered set of possible associated values
                      nvTokenizer,     // Tokenizer name
                      nvIsnumber;      // textual/numeric attribute flag

   /**
    *
    *  note that missing elemet tokenizers don't affect tokenization.
    *  the tokenizer for the element is used instead. they are stored here
    *  only for notification purposes.
    *
    **/

   private LinkedList missingElementTokenizers; // missing element tokenizers

   /** list of tokenizers used by the attribute features
    **/
   private LinkedList usedTokenizers;

   /**
     * Constructor
     */
   public AttrSortManager() {
      // The five lists form a table: row i is the entry at index i in each, so every add, remove
      // and reorder must touch all five alike.
      element = new LinkedList();      // list of Elements
      attribute = new LinkedList();    // list of attributes
      order = new LinkedList();        // ordered set of possible associated values
      tokenizer = new LinkedList();    // Tokenizer name
      isnumber = new LinkedList();     // textual/numeric attribute

      nvElement = new LinkedList();      // list of Elements
      nvAttribute =  new LinkedList();    // list of attributes
      nvOrder = new LinkedList();        // ordered set of possible associated values
      nvTokenizer = new LinkedList();    // Tokenizer name
      nvIsnumber = new LinkedList();     // textual/numeric attribute

      setMissingElementTokenizers();
      usedTokenizers = new LinkedList();
   }

   /**
    *   constructor taking the element, attribute, values, tokenizer
    *   and numeric flag lists in this order
    */

   public AttrSortManager(LinkedList data) {
     // The given lists are used as they are, not copied; data must hold them in the order element,
     // attribute, values, tokenizer, numeric flag.
     element = (LinkedList)data.get(0);
     attribute = (LinkedList)data.get(1);
     order = (LinkedList)data.get(2);
     tokenizer = (LinkedList)data.get(3);
     isnumber = (LinkedList)data.get(4);

     nvElement = new LinkedList();      // list of Elements
     nvAttribute =  new LinkedList();    // list of attributes
     nvOrder = new LinkedList();        // ordered set of possible associated values
     nvTokenizer = new LinkedList();    // Tokenizer name
     nvIsnumber = new LinkedList();     // textual/numeric attribute

     // Must follow the tokenizer assignment, since it scans that list for names missing from
     // MEMORY.
     setMissingElementTokenizers();
     usedTokenizers = new LinkedList();
   }

   public void initNVData() {
     // New lists are made here, so lists handed out earlier keep their rows, unlike with
     // clearNVData.
     nvElement = new LinkedList();      // list of Elements
     nvAttribute =  new LinkedList();    // list of attributes
     nvOrder = new LinkedList();        // ordered set of possible associated values
     nvTokenizer = new LinkedList();    // Tokenizer name
     nvIsnumber = new LinkedList();     // textual/numeric attribute
   }

   //
   //   update the lists of attribute values from the enumerated domains in the DTD
   //
   public void update(DTD dtd) {
      for (int i=0; i<element.size(); i++) {
          String elname = (String)element.get(i);
          String attr = (String)attribute.get(i);  // list of attributes

          /*
           *   read the values
           */
          LinkedList attrvals = null;
          try {
            String all[] = dtd.getAttributesSorted(elname);
            if (dtd.isElementDeclared(elname) && (Arrays.binarySearch(all, attr) >= 0)) {
              // Only attributes whose DTD type code is 5 get a value list; any other type leaves
              // the row null.
              if (dtd.getAttributeType(elname, attr) == 5) {
                attrvals = new LinkedList();
                // The domain text starts with an opening bracket, which is dropped here; each
                // value runs to the next '|' or ')'. Example: "(red|green)" gives "red", then
                // "green", and stops at ')'.
                String ptr = dtd.getAttributeDomain(elname, attr).substring(1);
                while (ptr.length() > 0) {
                    // len starts at 1, so each value keeps at least its first character; an empty
                    // value, as in "()", reads past the end and the catch leaves the row null.
                    int len=1;
                    while (ptr.charAt(len) != '|' && ptr.charAt(len) != ')') len++;
                    attrvals.add(ptr.substring(0, len));
                    if (ptr.charAt(len) == ')') break;
                    ptr = ptr.substring(len+1);
                }
              }
            }
          }
          catch (Exception e) {
              // A failure while reading or parsing the DTD leaves only this row without a value
              // list; the other rows are still updated.
              attrvals = null;
          }
          // Every row is overwritten, so a value list set by hand becomes null when the DTD gives
          // no list for that element and attribute.
          order.set(i, attrvals);
       }
    }

    /**
     * removes the row at the given index
     */
    public void removeRow(int row) {
      // Removing from all five keeps the rows aligned.
      element.remove(row);
      attribute.remove(row);
      order.remove(row);
      tokenizer.remove(row);
      isnumber.remove(row);
    }

    /**
      * returns the number of rows
      */
   public int getRowCount() {
      return element.size();
   }

   /*
    *  getter for particular table cell
    */
   public Object getValueAt(int rowIndex, int columnIndex) {
       switch (columnIndex) {
         case 0:
            return element.get(rowIndex);
         case 1:
            return attribute.get(rowIndex);
         case 2:
            // The table shows only whether a value list exists; getSelected returns the list
            // itself.
            return ((order.get(rowIndex) != null ? "Yes" : "No"));
         case 3:
            return tokenizer.get(rowIndex);
         default:
            return isnumber.get(rowIndex);
      }
   }
   /**
     * backup all current data
     */
   public void undoint()
   {
      // Copies are shallow: the value lists in order are shared with the backup, so edits inside
      // such a list are not undone, while replacing it with setSelected is.
      uorder = new LinkedList(order);
      utokenizer = new LinkedList(tokenizer);
      uisnumber = new LinkedList(isnumber);
      uattribute = new LinkedList(attribute);
      uelement = new LinkedList(element);
   }

   /**
    * overwrite the current data with stored backup
    */
   public void undo()
   {
      // Needs a prior undoint; after clear the backup lists are null and copying them throws.
      order = new LinkedList(uorder);
      tokenizer = new LinkedList(utokenizer);
      isnumber = new LinkedList(uisnumber);
      attribute = new LinkedList(uattribute);
      element = new LinkedList(uelement);
   }

   /**
    * delete the backup
    */
   public void clear()
   {
      uorder = null;
      utokenizer = null;
      uisnumber = null;
      uelement = null;
      uattribute = null;
   }

   /**
     *  clear all data
     */
   public void clearData() {
     order = null;
     tokenizer = null;
     isnumber = null;
     element = null;
     attribute = null;
   }

   /**
    * accessing of values lists
    */
   public LinkedList getSelected(int index) {
      return (LinkedList)order.get(index);
   }

   /**
    *  setter for list of values for particular attribute and element
    */
   public void setSelected(int index, LinkedList sel) {
      order.set(index, sel);
   }

   /**
    *   returns position of requested attribute and element in the list
    */
   public int getPosition(String elname, String attr) {
	  if (element.indexOf(elname) == -1) return -1;
      // Only the first contiguous run of rows for elname is scanned, so rows must be grouped by
      // element, as sortAttributeFeaturesData leaves them.
      for (int i=element.indexOf(elname); i<element.size() && ((String)element.get(i)).equals(elname); i++) {
         if (attr.equals((String)attribute.get(i))) return i;
         if (i == element.size()-1) break; /* prevent cycle over */
      }
      return -1;
    }

    /**
      * adds a new row to the table containing the element, attribute, values
      * other values are set to default
      */
   public void addRow(String elname, String attr, LinkedList sel) {
      element.add(elname);
      attribute.add(attr);
      order.add(sel);
      // An empty tokenizer name makes getTokenizer fall back to the DTD tokenizer for the element.
      tokenizer.add("");
      isnumber.add(new Boolean(false));
   }

   /**
     *  getter for all the possible attribute names in the table
     */
   public LinkedList getAttributes(String elname) {
     LinkedList ret = new LinkedList();
	 if (element.indexOf(elname) == -1) return ret;
     // Same grouping rule as getPosition: rows for elname after a different element are not
     // returned; an unknown element gives an empty list.
     for (int i=element.indexOf(elname); i<element.size() && ((String)element.get(i)).equals(elname); i++) {
         ret.add(attribute.get(i));
     }
     return ret;
   }

   /**
     *  get the order number for the specified value of the attribute
     */
   public int getAttributeValueNumber(String elname, String attr, String val) {
     int i = getPosition(elname, attr);
     // -2 means no row for this element and attribute; -1 means the row has no value list or val
     // is not in it; otherwise the 0-based rank, e.g. "b" in [a, b, c] gives 1.
     if (i == -1) return -2;
     LinkedList sel = (LinkedList)order.get(i);
     if (sel != null) return sel.indexOf(val);
     return -1;
   }

   /**
     *   get the tokenizer for the element/attribute
     */
   public Tokenizer getTokenizer(String elname, String attr, String dtdname) {
     // A missing row, an empty tokenizer name, or a name not held in MEMORY all fall back to the
     // element's tokenizer from the named DTD.
     int i = getPosition(elname, attr);
     if (i == -1) {
       return ClarkEditor.MEMORY.getDTDTokenizerForElement(dtdname, elname);
     }
     String tok = (String)tokenizer.get(i);
     if (tok.length() == 0) return ClarkEditor.MEMORY.getDTDTokenizerForElement(dtdname, elname);
     Tokenizer res = ClarkEditor.MEMORY.getTokenizer(tok);
     if (res == null) return ClarkEditor.MEMORY.getDTDTokenizerForElement(dtdname, elname);
     else return res;
   }

  /**
    *   find out if this attribute specified by the element/attribute is numeric/textual
    */
   public boolean isNumber(String elname, String attr) {
      int i = getPosition(elname, attr);
      // A missing row counts as textual.
      if (i == -1) return false;
      return ((Boolean)isnumber.get(i)).booleanValue();
    }

    /**
      * setter for tokenizer, flag for numeric attribute
      */
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
       // Every column other than 3 writes the numeric flag, so callers pass only 3 (a tokenizer
       // name) or 4 (a Boolean); isNumber and createDOM cast that cell to Boolean.
       if (columnIndex == 3) tokenizer.set(rowIndex, value);
       else isnumber.set(rowIndex, value);
    }

	/**
     *   save attribute features data to XML file
	 */
	public void saveAttributeFeaturesInXML(String name, String fcodes, short encoding) throws Exception {
	    Element rootx = null;
		Document doc = Loader.getEmptyDocument();
		try {
		  rootx = createDOM(doc);
		}
		catch (Exception e) {
		  e.printStackTrace();
		  throw e;
		}
        try {
		  DOMPrinter.printDOM(rootx, fcodes, null, null, encoding, true);
		}
		catch (Exception e) {
		  System.out.println("Error while saving XML DTD: "+e.getMessage());
		  throw e;
		}
	}

   /**
    * prepare DOM tree for Attribute Features object
    */
   public Element createDOM(Document owner) {
     Element ret = owner.createElement("CLaRK_document_attribute_features");
	 // The root is attached only to a document that has none; otherwise the caller places the
	 // returned element.
	 if (owner.getDocumentElement() == null) owner.appendChild(ret);
     // Rebuilt on each call, so getWarningMessage reflects the last createDOM.
     usedTokenizers = new LinkedList();

     for (int i=0; i<getRowCount(); i++) {
       Element line = owner.createElement("tagLine");
       line.setAttribute("element", (String)getValueAt(i, 0));
       line.setAttribute("attribute", (String)getValueAt(i, 1));
       // The tokenizer cell must hold a String and the numeric cell a Boolean, or the casts fail.
       line.setAttribute("tokenizer", (String)getValueAt(i, 3));
       line.setAttribute("isNumber", ((Boolean)getValueAt(i, 4)).booleanValue() ? "y" : "n");
       ret.appendChild(line);
       if (order.get(i) != null) {
         ListIterator lit = ((LinkedList)order.get(i)).listIterator();
         while (lit.hasNext()) {
           Element val = owner.createElement("val");
           val.appendChild(owner.createTextNode(lit.next().toString()));
           line.appendChild(val);
         }
       }
       ClarkUtils.addElementInList(usedTokenizers,(String)getValueAt(i,3));
    }
    return ret;
  }

  /**
   *   load attribute features data from XML file
   */

  public void getAttributeFeaturesFromFile(String name, short encoding, StringBuffer msg) {
    Element rootx = readAttributeFeaturesFromFile(name, encoding);
    if (rootx == null) return;
    // The root is checked before clearing, so a file that fails to load or has another root leaves
    // the current rows untouched.
    if (!rootx.getTagName().equals("CLaRK_document_attribute_features")) {
      JOptionPane.showMessageDialog( ClarkEditor.clarkFrame,
          "This file does not contain valid Attribute Features document!", "Error",  JOptionPane.ERROR_MESSAGE);
      return;
    }
    // Cleared in place rather than replaced, so lists passed to the list constructor stay in use.
    element.clear();
    attribute.clear();
    order.clear();
    tokenizer.clear();
    isnumber.clear();

    processDOM(rootx, msg);
  }

  /**
   * load XML file and return first element of document
   */

 public Element readAttributeFeaturesFromFile(String filename, short encoding) {
    Element rootx = null;

    Document doc;
    try {
	  doc = Loader.loadDocumentAux(filename, null, encoding, false);
	}
	catch (Exception e) {
	  JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
	       "There was an error while loading XML Attribute Features file.\n"+e.getMessage(),
	       "Error", JOptionPane.ERROR_MESSAGE);
	  return null;
	}
	rootx = doc.getDocumentElement();
	return rootx;
 }

 /**
  * process element, attribute and values stored in XML
  */
  public void processDOM(Element rootx, StringBuffer msg) {

    // get tagLines
    LinkedList tagLines = MainXPath.processXPath("tagLine", rootx);
    // Emptied in place, so lists returned earlier by getInvalidAFData or getValidatedDefinitions
    // are emptied too; afterwards they hold only rows from this load.
    clearNVData();

    for (int i=0; i<tagLines.size(); i++) {
      Element tagLine = (Element)tagLines.get(i);
      String elname = tagLine.getAttribute("element");
      // Rows with no element or no attribute name are skipped and reported with their 1-based
      // position among the tagLine elements.
      if (elname.equals("")) {
        msg.append("The element name at row "+(i+1)+" is missing. The line is not ignored.\n");
        continue;
      }
      String attname = tagLine.getAttribute("attribute");
      if (attname.equals("")) {
        msg.append("The attribute name for the element "+elname+" at row "+(i+1)+" is missing. The row is ignored.\n");
        continue;
      }
      LinkedList vals = MainXPath.processXPath("val/text()", tagLine);
      // strip the Text Nodes
      for (int j=0; j<vals.size(); j++) vals.set(j, vals.get(j).toString());
      // An empty value list is stored as null, like a row without values, so column 2 shows "No".
      if (vals.size() == 0) vals = null;
      // Only "y", as written by createDOM, counts as numeric; any other value reads as false.
      Boolean isn = new Boolean(tagLine.getAttribute("isNumber").equals("y"));
      String tokname = tagLine.getAttribute("tokenizer");

      // An empty tokenizer name is always accepted; a named tokenizer not in MEMORY sends the row
      // to the nv lists instead of the table.
      if (ClarkEditor.MEMORY.getTokenizer(tokname) == null && !tokname.equals("")) {
        msg.append("The tokenizer "+tokname+" for the element "+elname+" at row "+(i+1)+" is missing. The row is not loaded.\n");
        nvElement.add(elname);
        nvAttribute.add(attname);
        nvOrder.add(vals);
        nvTokenizer.add(tokname);
        nvIsnumber.add(isn);
      }
      else {
        // Rows are appended in file order; getPosition needs sortAttributeFeaturesData afterwards.
        element.add(elname);
        attribute.add(attname);
        order.add(vals);
        tokenizer.add(tokname);
        isnumber.add(isn);
      }
    }
  }

  private void clearNVData() {
    nvElement.clear();
    nvAttribute.clear();
    nvOrder.clear();
    nvTokenizer.clear();
    nvIsnumber.clear();
  }

  public LinkedList getInvalidAFData() {
    LinkedList ret = new LinkedList();
    // Returns the live nv lists in the column order that the list constructor and addValidatedRows
    // expect.
    ret.add(nvElement);
    ret.add(nvAttribute);
    ret.add(nvOrder);
    ret.add(nvTokenizer);
    ret.add(nvIsnumber);
    return ret;
  }

  public void addValidatedRows(LinkedList vdata) {
    // Appends each column without sorting; the five lists in vdata must have equal length to keep
    // the rows aligned.
    element.addAll((LinkedList)vdata.get(0));
    attribute.addAll((LinkedList)vdata.get(1));
    order.addAll((LinkedList)vdata.get(2));
    tokenizer.addAll((LinkedList)vdata.get(3));
    isnumber.addAll((LinkedList)vdata.get(4));
  }

  public LinkedList getValidatedDefinitions() {
    LinkedList ret = new LinkedList();
    ret.add(nvElement);
    ret.add(nvAttribute);
    ret.add(nvOrder);
    ret.add(nvTokenizer);
    ret.add(nvIsnumber);
    return ret;
  }

  public void addValidLineAtRow(int row) {
    // Copies the row into the nv lists; the value list is shared, not copied.
    nvElement.add(getValueAt(row, 0));
    nvAttribute.add(getValueAt(row, 1));
    nvOrder.add(order.get(row));
    nvTokenizer.add(getValueAt(row, 3));
    nvIsnumber.add(getValueAt(row, 4));
  }
  // sets a list of tokenizers used by attribute features but not found in memory
  public void setMissingElementTokenizers() {
    // Distinct non-empty names not found in MEMORY, in first-seen order; recomputed only when
    // called.
    missingElementTokenizers = new LinkedList();
    ListIterator lit = tokenizer.listIterator();
    while (lit.hasNext()) {
       String tok = (String)lit.next();
       if (tok.equals("") || ClarkEditor.MEMORY.getTokenizer(tok) != null) continue;
       if (missingElementTokenizers.indexOf(tok) == -1)
          missingElementTokenizers.add(tok);
    }
  }

  public LinkedList getMissingElementTokenizers() {
    return missingElementTokenizers;
  }


  public void sortAttributeFeaturesData() {
    sortAFData(element, attribute, order, tokenizer, isnumber);
  }

  /**
   * resort the row data according to their element/attribute names
   */
  public void sortAFData(LinkedList elements, LinkedList attributes, LinkedList orders, LinkedList tokenizers, LinkedList isNumbers) {

    LinkedList newElement = new LinkedList();
    LinkedList newAttribute = new LinkedList();
    LinkedList newOrder = new LinkedList();
    LinkedList newTokenizer = new LinkedList();
    LinkedList newIsNumber = new LinkedList();

    // The five iterators advance together; a list shorter than elements throws
    // NoSuchElementException.
    ListIterator lit1 = attributes.listIterator();
    ListIterator lit2 = orders.listIterator();
    ListIterator lit3 = tokenizers.listIterator();
    ListIterator lit4 = isNumbers.listIterator();
    ListIterator lit5 = elements.listIterator();

    while (lit5.hasNext()) {

      String apn = (String)lit5.next();
      String an = (String)lit1.next();

      int pos = getInsertPosition(newElement, newAttribute, apn, an);

      newElement.add(pos,apn);
      newAttribute.add(pos,an);

      Object v1 = lit2.next();
      Object v2 = lit3.next();
      Object v3 = lit4.next();

      newOrder.add(pos, v1);
      newTokenizer.add(pos, v2);
      newIsNumber.add(pos, v3);
    }

    // Cleared and refilled in place, so outside references to these lists see the sorted rows.
    elements.clear();
    attributes.clear();
    orders.clear();
    tokenizers.clear();
    isNumbers.clear();

    elements.addAll(newElement);
    attributes.addAll(newAttribute);
    orders.addAll(newOrder);
    tokenizers.addAll(newTokenizer);
    isNumbers.addAll(newIsNumber);
  }

  /**
   * Case-insensitive, while getPosition and getAttributes match names exactly; names differing
   * only in case sort into one group.
   */
  private int compare(String s, String l) {
    return s.compareToIgnoreCase(l);
  }

  private int getInsertPosition(LinkedList elements, LinkedList attributes, String elname, String attname) {
    int size = elements.size();
    String base;

    if (elements.size() == 0) return 0;
    int cur = 0;
    base = (String)elements.get(cur);
    // Skips rows whose element sorts before elname; cur stops at the first row with an equal or
    // greater element, or at size.
    while (compare(elname, base) > 0) {     // finds the position of first occurence of that element

      if (size == ++cur) break;
      base = (String)elements.get(cur);
    }
    if (compare(elname, base) < 0) return cur;
    // base is read at the top of each pass, one row behind cur, so the first row past the run of
    // equal elements is returned as soon as it is read.
    while (compare(elname, base) == 0) {
      base = (String)elements.get(cur);
      if (compare(elname, base) != 0 || compare(attname, (String)attributes.get(cur)) < 0) return cur;
      if (size == ++cur) break;
    }
    if (size == cur) return cur;
    else return cur - 1;
  }
  /**
   * list of tokenizers used by the attribute features
   **/
  public LinkedList getUsedTokenizers() {return usedTokenizers;}

  /**
   *  get warning message
   **/
   public StringBuffer getWarningMessage(LinkedList exportedTokenizers) {
     // A null list means no check and an empty message.
     if (exportedTokenizers == null) return new StringBuffer("");
    StringBuffer ret = new StringBuffer();
    ListIterator lit = usedTokenizers.listIterator();
    while (lit.hasNext()) {
      String tt = (String)lit.next();
      // Each tokenizer from the last createDOM that is not in exportedTokenizers gets one warning
      // line.
      if (exportedTokenizers.indexOf(tt) < 0) {
        ret.append("The Attribute Feaures uses the tokenizer "+tt+" which is not exported.\n");
      }
    }
    return ret;
  }
}
