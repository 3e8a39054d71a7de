/*
 * Implements the XPath string functions and the conversion of any evaluated AtomicObject to a
 * string. getString chooses by type code, treating the target as a node list (1), Boolean (2),
 * Double (3) or String (4). A node list contributes the string value of its first node, which
 * getStringValue computes recursively. The Node overloads call AxisObject.setUsesContext and wrap
 * the node in a one-element node-set before delegating. The remaining functions work on plain Java
 * strings, and substring uses one-based positions rounded from doubles.
 */
package clark.xpath;

import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.util.LinkedList;

public class StringFunctions {
    public static String getString(Node obj) throws ParseException {
        AxisObject.setUsesContext();
        if (obj == null) {
            return "";
        }
        LinkedList set = new LinkedList();
        set.add(obj);
        return getString(new AtomicObject((short) 1, set));
    }

    /**
      --- create string representation of object
      */
     public static String getString(AtomicObject obj) {
         // Any other type code yields "".
         switch (obj.getType()){
             case 1:
                 if (((LinkedList) obj.getTarget()).size() == 0) {
                     return "";
                 } else {
                     return getStringValue( (Node) ( (LinkedList) obj.getTarget()).
                                           get(0));
                 }
             case 2:
                 return ( ( (Boolean) obj.getTarget()).booleanValue() ? "true" :
                         "false");
             case 3:
                 Double res = (Double) obj.getTarget();
                 if (res.isNaN()) {
                     return "NaN";
                 }
                 if (res.isInfinite()) {
                     return (res.doubleValue() > 0 ? "Infinity" : "-Infinity");
                 }
                 // Whole numbers print without a fraction, so 3.0 gives "3" and 2.5 gives "2.5".
                 // Values outside the int range fail this check, so 1e10 prints as "1.0E10".
                 if (res.intValue() == res.doubleValue()) {
                     return (res.intValue() + "");
                 } else {
                     return res.toString();
                 }
             case 4:
                 return (String) obj.getTarget();
             default:
                 return "";
         }
     }

     /**
      * Elements and the document concatenate the string values of all text descendants in document
      * order. Any null node value becomes "".
      */
     public static String getStringValue(Node obj) {
         short type = obj.getNodeType();
         String result = "";

         switch (type) {
             case Node.ATTRIBUTE_NODE:
             case Node.PROCESSING_INSTRUCTION_NODE:
             case Node.COMMENT_NODE:
             case Node.TEXT_NODE:
                 result = obj.getNodeValue();
                 break;
             case Node.ELEMENT_NODE:
             case Node.DOCUMENT_NODE:
                 NodeList list=obj.getChildNodes();
                 for (int i=0;i<list.getLength();i++){
                     short childType=list.item(i).getNodeType();
                     // Comment and processing-instruction children are skipped at every level.
                     // Attributes are not child nodes, so they never contribute.
                     if (childType!=Node.COMMENT_NODE&&childType!=Node.PROCESSING_INSTRUCTION_NODE) {
                         result+=getStringValue(list.item(i));
                     }
                 }
                 break;
             default:
                 result = obj.getNodeValue();
         }
         if (result == null) {
             return "";
         } else {
             return result;
         }
     }

  /**
   * Joins the items in array order; an empty array gives "".
   */
  public static String concat(String[] items) {
    String result="";
    for (int i=0;i<items.length;i++) {
        result+=items[i];
    }
    return result;
  }

  public static Boolean starts_with(String string, String item) {
    return new Boolean(string.startsWith(item));
  }

  public static Boolean contains(String string, String item) {
    return new Boolean(string.indexOf(item)>=0);
  }

  public static String substring_before(String string, String item) {
    int index=string.indexOf(item);
    if (index==-1) {
        return "";
    }
    return string.substring(0,index);
  }

  /**
   * An empty item matches at index 0, so the whole string is returned.
   */
  public static String substring_after(String string, String item) {
    int index=string.indexOf(item);
    if (index==-1) {
        return "";
    }
    return string.substring(index+item.length(),string.length());
  }

  /**
   * start is rounded and one-based: 2.4 on "hello" gives st=2 and the result "ello". Zero,
   * negative positions and positions past the end give "".
   */
  public static String substring(String source, Double start) {
    int st=(int)Math.round(start.doubleValue());
    if (st<=0||st>source.length()) {
        return "";
    }
    return source.substring(st-1,source.length());
  }

  /**
   * Trace for "12345", 2, 3: st=1 and end=4, giving "234". end is clipped to the string length,
   * and a start before the first character or a negative length gives "".
   */
  public static String substring(String source, Double start, Double len) {
    int st=(int)Math.round(start.doubleValue())-1;
    int end=st+(int)Math.round(len.doubleValue());
    if (end>source.length()) {
        end=source.length();
    }
    if (st<0||st>end) {
        return "";
    }
    return source.substring(st,end);
  }

  public static Double string_length(String source) {
    return new Double(source.length());
  }

  /**
   * A null node gives NaN rather than 0.
   */
  public static Double string_length(Node source) throws ParseException {
    AxisObject.setUsesContext();
    if (source == null) {
        return new Double(Double.NaN);
    }
    LinkedList set = new LinkedList();
    set.add(source);
    AtomicObject obj = new AtomicObject((short) 1, set);
    return new Double(getString(obj).length());


  }

  public static String normalize_space(Node source) {
    return normalize_space(getString(source));
  }

  /**
   * The ends are trimmed first, then each run of tab, CR, LF or space becomes one space: "
   * a \t b " gives "a b".
   */
  public static String normalize_space(String source) {
    String result="";
    source=source.trim();
    // space_flag records that the previous character was whitespace, so each run of whitespace
    // emits a single space.
    boolean space_flag=false;
    for (int i=0;i<source.length();i++) {
      char ch=source.charAt(i);
      if ((ch=='\t')||(ch=='\n')||(ch=='\r')||(ch==' ')) {
        if (space_flag==false) {
          result+=' ';
          space_flag=true;
        }
      } else {
        if (space_flag==true) {
            space_flag=false;
        }
        result+=ch;
      }
    }
    return result;
  }

  /**
   * Each character is looked up by its first position in from. A match whose position is past the
   * end of to is dropped, so translate("abc","abc","X") gives "X".
   */
  public static String translate(String source, String from, String to) {
    String result="";
    for (int i=0;i<source.length();i++) {
      char ch=source.charAt(i);
      int index=from.indexOf(ch);
      if(index==-1)
            result+=ch;
      else if(index<to.length())
            result+=to.charAt(index);
    }
    return result;
  }

}
