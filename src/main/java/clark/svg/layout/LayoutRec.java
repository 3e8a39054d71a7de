package clark.svg.layout;

import clark.editor.XMLTree.layout.TreeLayoutManager;
import clark.svg.shapes.SVGOval;
import clark.svg.shapes.SVGRect;
import clark.svg.shapes.SVGShape;
import clark.svg.shapes.SVGText;
import clark.validator.Validator;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.xpath.AtomicObject;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedList;

/** 
 * a data container for a layout rule.
 * */
public class LayoutRec {
   public byte shapeType; // 1: rounded rectangle, 2: oval, others: rectangle
   
   //shape params
   public byte strokeWidth;
   public int radius;
   public Color stroke;
   public Color fill;
   public Color parentArc;
   public byte parentArcWidth;
   
   //label params
   public String label_expr;
   public transient Object[] compiled_label = null;
   public String fontName;
   public int fontStyle;
   public int fontSize;
   public transient Font font = null;
   public Color textCol;
   
   //child nodes
   public String childDef;
   public transient GeneralNode childExpr = null;
   
   //tree context
   public byte contextType;
   public String contextDef;
   public transient GeneralNode contextExpr = null;
   
   public final static byte XPATH_CONTEXT = 7;
   public final static byte NAME_CONTEXT = 8;
   
   /** create a new data container for layout rules */
   public LayoutRec() {
      shapeType = 2;
      strokeWidth = 2;
      radius = 20;
      stroke = Color.black;
      fill = Color.red;
      parentArc = Color.darkGray;
      parentArcWidth = 2;
      label_expr = "{.}";
      fontName = "Verdana";
      fontStyle = Font.PLAIN;
      fontSize = 10;
      textCol = Color.black;
      childDef = "*";
      contextType = XPATH_CONTEXT;
      contextDef = "true()";
   }
   
   public LayoutRec(Element elem) throws Exception {
      parseDom(elem);
      validateData();
   }
   
   /**
    * creates a new shape element according to the internal settings..
    * @param x x coord
    * @param y y coord
    * @param width width
    * @param height height
    * @return a SVGShape
    */
   public SVGShape createShape(int x, int y, int width, int height) {
      SVGShape ret;
      
      switch(shapeType) {
         case 1 :
            SVGRect sr = new SVGRect();
            int r = (Math.min(width, height) * radius) / 100;
            sr.rx = r;
            sr.ry = r;
            ret = sr;
            break;
         case 2:
            ret = new SVGOval();
            width+=10;
            height+=10;
            x-=5;
            y-=5;
            break;
         default :
            ret = new SVGRect();
      }
      
      ret.setX(x);
      ret.setY(y);
      ret.setWidth(width);
      ret.setHeight(height);
      ret.setStroke(strokeWidth);
      ret.setColor(stroke);
      ret.setFill(fill);
      ret.setParentArcColor(parentArc);
      ret.setParentArcWidth(parentArcWidth);
      return ret;
   }
   
   private String evalPattern(Node node) {
      String ret = "";
      for(int i = 0; i < compiled_label.length; i++) {
         if(compiled_label[i] instanceof GeneralNode) {
            AtomicObject result = MainXPath.executeCanonical( (GeneralNode) compiled_label[i], node);
            switch(result.getType()) {
               case 1: // node set
                  LinkedList target = (LinkedList) result.getTarget();
                  for(int j = 0; j < target.size(); j++) {
                     Node n = (Node) target.get(j);
                     switch(n.getNodeType()) {
                        case Node.ELEMENT_NODE:
                           ret+=n.getNodeName();
                           break;
                        case Node.ATTRIBUTE_NODE:
                           ret+=n.getNodeValue();
                           break;
                        case Node.TEXT_NODE:
                           ret+=n.toString();
                           break;
                        default:
                           ret+=((Node)target.get(j)).getNodeValue();
                     }
                     if(j < target.size() - 1) ret+=" ";
                  }
                  break;
               
               case 3: // number
                  Double val = (Double) result.getTarget();
                  if(val.intValue() == val.doubleValue()) 
                     ret+=val.intValue();
                  else
                     ret+=val.doubleValue();
                  break;
                  
               default:
                  ret+=result.getTarget().toString();
            }
         } else {
            String tmp = compiled_label[i].toString();
            if((tmp.charAt(0) == '\u0001') && (node.getNodeType() == Node.ELEMENT_NODE)) {
               ret+=((Element) node).getAttribute(tmp.substring(1).trim());
            } else
               ret+=tmp;
         }
      }
      
      return ret;
   }
   
   /**
    * creates an SVG text element holding the node label.
    * @param node the XMLNode to display
    * @return a SVGText from the label setttings, or null if the label pattern can't be parsed
    */
   public SVGText createLabel(Node node) {
      if(compiled_label == null)
         try {
            compiled_label = TreeLayoutManager.parsePattern(label_expr, -1).toArray();
         } catch(Exception ex) {
            return null;
         }
         
      SVGText ret = new SVGText();
      ret.text = evalPattern(node);
         
      if(font==null) font = new Font(fontName, fontStyle, fontSize);
      ret.font = font;
      ret.setColor(textCol);
      return ret;
   }
   
   /**
   * returns the child nodes for the passed node.
   * the childDef expression is evaluated for the passed node and the resulting node set is returned.
   * if the result is not a node set or is empty, null is returned.
   * @param node the XMLNode to find children
   * @return a list containing all matching child nodes
   */
   public LinkedList getChildrenForNode(Node node) {
      if((childDef!=null) && (childDef.trim().length()!=0)) {
         if(childExpr == null) childExpr = MainXPath.compile(childDef);
         
         AtomicObject result = childExpr.eval(node);
         if(result.getType() != 1) return null; // not a node set
         
         LinkedList target = (LinkedList) result.getTarget();
         if(target.size()==0) return null;
         return target;
      } else
         return null;
   }
   
   /**
   * returns if this layout is valid for the passed node.
   * the default value for the contextDef property is the XPath expression true(), so by default this always returns true.
   * @param node the XMLNode to test for validity
   * @return true if this layout is valid
   */
   public boolean matchContext(Node node) {
      if(contextType == NAME_CONTEXT) 
         return ((node.getNodeType() == Node.ELEMENT_NODE) && (node.getNodeName().equals(contextDef)));
         
      if(contextExpr == null) contextExpr = MainXPath.compile(contextDef);
      AtomicObject res = contextExpr.eval(node);
      
      switch(res.getType()) {
         case 2 : // boolean
            return ((Boolean) res.getTarget()).booleanValue();
         case 3 : // number
            return ((Double) res.getTarget()).doubleValue() > 0;
         case 4 : // string
            return res.getTarget().toString().length() > 0;
         default :
            return ((LinkedList) res.getTarget()).size() > 0;
      }
   }
   
   public Element prepareDom(Document doc) {
      Element elem = doc.createElement("rec");
      elem.setAttribute("shape", ""+shapeType);
      
      elem.setAttribute("stroke", ""+strokeWidth);
      elem.setAttribute("parWidth", ""+parentArcWidth);
      elem.setAttribute("radius", ""+radius);
      
      Element ch = doc.createElement("col");
      ch.setAttribute("r", ""+stroke.getRed());
      ch.setAttribute("g", ""+stroke.getGreen());
      ch.setAttribute("b", ""+stroke.getBlue());
      elem.appendChild(ch);
      
      if(fill != null) {
         ch = doc.createElement("fill");
         ch.setAttribute("r", ""+fill.getRed());
         ch.setAttribute("g", ""+fill.getGreen());
         ch.setAttribute("b", ""+fill.getBlue());
         elem.appendChild(ch);
      }
      if(parentArc != null) {
         ch = doc.createElement("pArc");
         ch.setAttribute("r", ""+parentArc.getRed());
         ch.setAttribute("g", ""+parentArc.getGreen());
         ch.setAttribute("b", ""+parentArc.getBlue());
         elem.appendChild(ch);
      }
      
      elem.setAttribute("lab", label_expr);

      ch = doc.createElement("font");
      ch.setAttribute("n", fontName);
      ch.setAttribute("st", ""+fontStyle);
      ch.setAttribute("s", ""+fontSize);
      elem.appendChild(ch);
      
      ch = doc.createElement("textCol");
      ch.setAttribute("r", ""+textCol.getRed());
      ch.setAttribute("g", ""+textCol.getGreen());
      ch.setAttribute("b", ""+textCol.getBlue());
      elem.appendChild(ch);
      
      if(childDef != null)
         elem.setAttribute("child", childDef);
         
      elem.setAttribute("cType", ""+contextType);
      elem.setAttribute("cDef", contextDef);
      
      return elem;
   }

   public void parseDom(Element elem) {
      shapeType = (byte) getVal(elem.getAttribute("shape"), shapeType);
      
      strokeWidth = (byte) getVal(elem.getAttribute("stroke"), strokeWidth);
      parentArcWidth = (byte) getVal(elem.getAttribute("parWidth"), parentArcWidth);
      radius = getVal(elem.getAttribute("radius"), radius);
      if(radius < 10) radius = 10;
      if(radius > 80) radius = 80;
      
      label_expr = elem.getAttribute("lab");
      childDef = elem.getAttribute("child");
      if(childDef.trim().length()==0) childDef = null;
      
      contextType = (byte) getVal(elem.getAttribute("cType"), contextType);
      contextDef = elem.getAttribute("cDef");
      
      NodeList children = elem.getChildNodes();
      for(int i=0; i < children.getLength(); i++) {
         if(children.item(i).getNodeType() == Node.ELEMENT_NODE) {
            Element ch = (Element) children.item(i);
            if(ch.getNodeName().equals("col")) 
               stroke = new Color(getVal(ch.getAttribute("r"),0), getVal(ch.getAttribute("g"),0),getVal(ch.getAttribute("b"),0));
            if(ch.getNodeName().equals("fill")) 
               fill = new Color(getVal(ch.getAttribute("r"),0), getVal(ch.getAttribute("g"),0),getVal(ch.getAttribute("b"),0));
            if(ch.getNodeName().equals("pArc")) 
               parentArc = new Color(getVal(ch.getAttribute("r"),0), getVal(ch.getAttribute("g"),0),getVal(ch.getAttribute("b"),0));
            if(ch.getNodeName().equals("textCol")) 
               textCol = new Color(getVal(ch.getAttribute("r"),0), getVal(ch.getAttribute("g"),0),getVal(ch.getAttribute("b"),0));
               
            if(ch.getNodeName().equals("font")) {
               fontName = ch.getAttribute("n");
               fontStyle = getVal(ch.getAttribute("st"),0);
               fontSize = getVal(ch.getAttribute("s"),14);
               font = new Font(fontName, fontStyle, fontSize);
            }
         }
      }
   }
   
   public void validateData() throws Exception {
      if((shapeType < 0) || (shapeType > 3) ) throw new Exception("Invalid shape definition!");
      if(strokeWidth < 0 || strokeWidth > 15) strokeWidth = 2;
      if(parentArcWidth < 0 || parentArcWidth > 15) parentArcWidth = 2;
      if(stroke == null) throw new Exception("No stroke color defined!");
      if(parentArc == null) parentArc = Color.darkGray;
      
      if(label_expr == null) throw new Exception("No label defined!");
      if(fontName == null) fontName = "Verdana";
      if(fontSize < 2 || fontSize > 50) { fontSize = 14; font = null; }
      if(textCol == null) throw new Exception("No text color defined!");
      
      if(childDef!=null)
         try {
            childExpr = MainXPath.compile(childDef);
         } catch(ParseException ex) {
            throw new Exception("Invalid children definition:\n"+ex.getMessage());
         }

      if((contextType != XPATH_CONTEXT) && (contextType != NAME_CONTEXT)) 
         throw new Exception("Invalid context type definition!");
   
      if(contextDef == null) throw new Exception("No context restriction definition!");
      
      if(contextType == XPATH_CONTEXT) {
         try {
            contextExpr = MainXPath.compile(contextDef);;
         } catch(ParseException ex) {
            throw new Exception("Invalid context restriction expression:\n"+ex.getMessage());
         }
      } else {
         // -1 means the tag name passed the check
         if(Validator.testTagname(contextDef) != -1)
            throw new Exception("Invalid target node tagname!");
      }    
   }
   
   public static int getVal(String s, int dv) {
      try {
         return Integer.parseInt(s);
      } catch(Exception ex) {
         return dv;
      }
   } 
   
   /**
   * create a full clone of this layout rec.
   * @return a LayoutRec complete cloned
   */
   public LayoutRec cloneRec() {
      LayoutRec ret = new LayoutRec();
      
      ret.shapeType = shapeType;
   
      ret.strokeWidth = strokeWidth;
      ret.stroke = stroke;
      ret.fill = fill;
      ret.radius = radius;
      ret.parentArc = parentArc;
      ret.parentArcWidth = parentArcWidth;
      
      ret.label_expr = label_expr;
      ret.fontName = fontName;
      ret.fontStyle = fontStyle;
      ret.fontSize = fontSize;
      ret.textCol = textCol;
      
      ret.childDef = childDef;
      ret.contextType = contextType;
      ret.contextDef = contextDef;
      
      return ret;
   }
}
