/*
 * Renders an in-memory DTD as declaration text: for each tag in sorted order an ELEMENT
 * declaration and its ATTLIST, then ENTITY declarations, then processing instructions. write
 * builds the whole text first and sends it through DOMPrinter.export in one call, using the
 * encoding and character table given to the constructor.
 */
package clark.loader;

import clark.charConverter.CharManager;
import clark.dtd.DTD;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ListIterator;

public class DTDPrinter {
    private PrintStream out;
    private short encoding;
    private HashMap conv; 

    public DTDPrinter(PrintStream out, short encoding, HashMap conv) {
	this.out = out;
	this.encoding = encoding;
	this.conv = conv;
    }
  
    public void write(DTD dtd) throws Exception {
      String result = getDTDDefinitions(dtd).toString();
      DOMPrinter.export(out, result, encoding, conv);
    }

  
    /**
     * The content model is written exactly as getRegularExpression returns it, followed by '>' and
     * a newline.
     */
    private static String getElementText(String tag, DTD dtd) throws Exception {
        StringBuffer text = new StringBuffer(50);
        text.append("<!ELEMENT " + tag + ' ');
        text.append(dtd.getRegularExpression(tag) + '>' + CharManager.NL);
        return text.toString();
    }
  
    /**
     * A null attribute list gives no ATTLIST at all. Each attribute sits on its own tab-separated
     * line: name, type text, default. Defaults starting with '#' are keywords written bare, except
     * "#FIXED v", which becomes #FIXED "v"; any other default is quoted, e.g. left becomes "left".
     */
    private static String getAttributesText(String tag, DTD dtd) throws Exception {
        String[] atts = dtd.getAttributes(tag);
        if (atts == null) {
            return "";
        }
        StringBuffer text = new StringBuffer(100);
        text.append("<!ATTLIST " + tag + CharManager.NL);
        for (int i = 0; i < atts.length; i++) {
            text.append('\t' + atts[i] + '\t');
            text.append(dtd.getAttributeTypeText(tag, atts[i]) + '\t');
            String d = dtd.getAttributeDefault(tag, atts[i]);
            if (d.startsWith("#")) {
                if (d.startsWith("#FIXED ")) {
                    text.append("#FIXED \"" + d.substring(7) + "\"");
                } else {
                    text.append(d);
                }
            } else {
                text.append("\"" + d + "\"");
            }
            if (atts.length > i) {
               text.append(CharManager.NL);
            }
        }
        text.append('>' + CharManager.NL);
        return text.toString();
    }
    private static String getEntitiesText(DTD dtd) throws Exception {
      StringBuffer text = new StringBuffer(100);
      Enumeration en = dtd.getEntities();
      while (en.hasMoreElements()) {
        String entity = (String) en.nextElement();
        // predefined XML entities are not declared
        if (entity.equals("lt") 
            || entity.equals("gt") 
            || entity.equals("amp")
            || entity.equals("quot")
            || entity.equals("apos"))
          continue;
        // The replacement text is placed inside double quotes as returned, with no escaping.
        String replText =  dtd.getReplacementText(entity);
        text.append("<!ENTITY " + entity + " \""+ replText +"\">" + CharManager.NL);
      }
      return text.toString();
    }

    private static String getPIsText(DTD dtd) throws Exception {
      StringBuffer text = new StringBuffer(50);
      Enumeration en = dtd.getPINames();
      while (en.hasMoreElements()) {
	String target = (String) en.nextElement();
	ListIterator li = dtd.getPIValues(target).listIterator();
	while (li.hasNext()) {
	  String data = (String) li.next();
	  text.append("<?"+target+" "+data+"?>"+CharManager.NL);
	}
      }
      return text.toString();
    }
    /**
     * Cuts a trailing parenthesized suffix at the last '(', e.g. "doc.dtd(2)" gives "doc.dtd"; a
     * name without one comes back unchanged. name must not be empty.
     */
    public static String getCanonicalName(String name) {
      if ((name.charAt(name.length() - 1) == ')') && (name.indexOf('(') != -1))
        return name.substring(0, name.lastIndexOf('('));
      return name;
    }    
    /**
     * Element and attribute declarations come first, in the order of getAllTagsSorted, then
     * entities, then PIs.
     */
    public static StringBuffer getDTDDefinitions(DTD dtd) throws Exception {
      StringBuffer dtdDefs = new StringBuffer();

      ListIterator li = dtd.getAllTagsSorted();
      while (li.hasNext()) {
	String tag = (String) li.next();
	String e = getElementText(tag, dtd);
	String a = getAttributesText(tag, dtd);
	dtdDefs.append(e);
	dtdDefs.append(a);
      }
      String g = getEntitiesText(dtd);
      String p = getPIsText(dtd);
      dtdDefs.append(g);
      dtdDefs.append(p);
      return dtdDefs;
    }    
}
