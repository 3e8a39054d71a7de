/*
 * Holds the drawing settings for a link: stroke width and colour, a curve deviation, and two XPath
 * expressions for targets and references. The settings round-trip through a "link" element.
 * prepareDom writes attributes plus a "col" child for the colour, and parseDom reads them back.
 * The element constructor parses and then validates, so a finished instance has compiled-checked
 * expressions and clamped numbers.
 */
package clark.svg.layout;

import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.Color;

/** 
 * a data container for a link layout rule.
 * */
public class LayoutLinkRec {
   //shape params
   public byte strokeWidth;
   public Color stroke;
   
   public String targetDef;
   public String referenceDef;
   
   public int curveParam; 
   
   /** create a new data container for layout rules */
   public LayoutLinkRec() {
      strokeWidth = 2;
      stroke = Color.blue;
      targetDef = "";
      referenceDef = "";
      curveParam = 20;
   }
   
   /**
    * Fields still hold Java defaults (0 and null) here, so missing numeric attributes give 0, and
    * a missing "col" child leaves stroke null, which makes validateData throw.
    */
   public LayoutLinkRec(Element elem) throws Exception {
      parseDom(elem);
      validateData();
   }
   
   public Element prepareDom(Document doc) {
      Element elem = doc.createElement("link");
      
      elem.setAttribute("stroke", ""+strokeWidth);
      elem.setAttribute("dev", ""+curveParam);
      
      Element ch = doc.createElement("col");
      ch.setAttribute("r", ""+stroke.getRed());
      ch.setAttribute("g", ""+stroke.getGreen());
      ch.setAttribute("b", ""+stroke.getBlue());
      elem.appendChild(ch);
      
      elem.setAttribute("target", targetDef);
      elem.setAttribute("ref", referenceDef);
      
      return elem;
   }

   public void parseDom(Element elem) {
      // getVal keeps the current value for unparsable text. The byte cast wraps large values, for
      // example "258" becomes 2.
      strokeWidth = (byte) LayoutRec.getVal(elem.getAttribute("stroke"), strokeWidth);
      curveParam = LayoutRec.getVal(elem.getAttribute("dev"), curveParam);

      targetDef = elem.getAttribute("target");
      referenceDef = elem.getAttribute("ref");
     
      
      NodeList children = elem.getChildNodes();
      for(int i=0; i < children.getLength(); i++) {
         if(children.item(i).getNodeType() == Node.ELEMENT_NODE) {
            Element ch = (Element) children.item(i);
            if(ch.getNodeName().equals("col")) {
               // Missing channels default to 0. Only the first "col" child is read, because of the
               // break.
               stroke = new Color(LayoutRec.getVal(ch.getAttribute("r"),0), LayoutRec.getVal(ch.getAttribute("g"),0),LayoutRec.getVal(ch.getAttribute("b"),0));
               break;
            }
         }
      }
   }
   
   public void validateData() throws Exception {
      if(strokeWidth < 0 || strokeWidth > 15) strokeWidth = 2;
      if(stroke == null) throw new Exception("No stroke color defined!");
      
      if(targetDef.length()==0) throw new Exception("No targets defined!");
      try {
         MainXPath.compile(targetDef);
      } catch(ParseException ex) {
         throw new Exception("Invalid targets expression:\n"+ex.getMessage());
      }
      
      if(referenceDef.length()==0) throw new Exception("No targets defined!");
      try {
         MainXPath.compile(referenceDef);
      } catch(ParseException ex) {
         throw new Exception("Invalid reference expression:\n"+ex.getMessage());
      }

      // Keeps the deviation within -50..50, for example 80 becomes 50.
      if(curveParam < -50) curveParam = -50;
      if(curveParam > 50) curveParam = 50;
   }   
}
