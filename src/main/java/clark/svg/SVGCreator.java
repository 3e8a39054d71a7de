/*
 * Turns a laid-out tree into flat lists of drawable pieces: boxes, connecting lines, text labels
 * and curved link arcs. createSVG asks NodesLayout to position every node, then walks the skeleton
 * it returns depth-first, collecting each node's shape and a line to its parent while growing the
 * drawing's overall width and height. Link arcs are added last from the manager's link
 * definitions, because they need every shape already positioned and listed. The get methods then
 * hand the collected pieces to the caller as arrays.
 */
package clark.svg;

import clark.dtd.DTD;
import clark.svg.layout.LayoutLinkRec;
import clark.svg.layout.SVGLayoutManager;
import clark.svg.shapes.SVGArc;
import clark.svg.shapes.SVGLine;
import clark.svg.shapes.SVGShape;
import clark.svg.shapes.SVGText;
import clark.w3c.dom.Element;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.xpath.AtomicObject;
import clark.xpath.MainXPath;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Provides algorithmic support for
 * extraction of an SVG file from an
 * XML document
 */

public class SVGCreator {
  /**
   * Computes all coordinates; shapes and labels are read back from it only after makeSVG has run.
   */
  private NodesLayout layout;
  private SVGLayoutManager svgManager;
  private int arcStrokeWidth;
  private Color arcColor;
  /**
   * Running size of the whole drawing: starts at 30 by 20 and only grows through updateDimensions.
   */
  private int width=30;
  private int height=20;
  private Vector lines;  
  private Vector shapes;  
  private Vector texts;
  private Vector arcs;
  
  public SVGCreator(SVGLayoutManager svgManager, Component canvas) {
    this.arcColor=svgManager.getArcColor();
    this.arcStrokeWidth=svgManager.getArcStroke();
    this.layout=new NodesLayout(canvas, svgManager);
    this.svgManager=svgManager;
    this.lines=new Vector();
    this.shapes=new Vector();
    this.texts=new Vector();
    this.arcs=new Vector();
  }

  /**
   * Switches the manager for both this object and its layout, and drops any pieces built under the
   * previous one.
   */
  public void setLayout(SVGLayoutManager svgManager) {
    this.layout.setSVGLayout(svgManager);
    this.svgManager=svgManager;
    if (this.shapes!=null) {
      this.resetData();
    }    
  }
  
  /**
   * makeSVG must run first, because the labels, the skeleton and every shape lookup below read its
   * results; a second call clears the previous output before rebuilding.
   */
  public void createSVG(Node root, DTD dtd) throws Exception {
    if (this.shapes.size()>0) {
      this.resetData();
    }
    this.layout.makeSVG(root);

    // Replaces the texts list with a new Vector of the layout's labels rather than filling the
    // existing one.
    this.texts=this.layout.getLabels();
    Element top=this.layout.getSkeleton().getDocumentElement();
    SVGShape shape=this.layout.getLocation(top);
    this.shapes.add(shape);
    this.updateDimensions(shape);    
    createSVGAux(top, shape);

    // LAST STEP: mark links and insert them in arc list
    this.createLinks(root);
  }

  /**
   * Recursion over the skeleton's "n" elements; a parent is always added before its children, so
   * the shapes list is in depth-first order.
   */
  private void createSVGAux(Node n, SVGShape box) {
    if (n.getFirstChild()==null)
      return;

    // Lines join box centres: a parent box at x=100 with width 40 gives a start x of 120.
    int child_pos_x=box.getX()+(box.getWidth()/2);
    int child_pos_y=box.getY()+(box.getHeight()/2);

    NodeList nl=n.getChildNodes();
    for (int i=0; i<nl.getLength(); i++) {
      SVGShape curBox=this.layout.getLocation(nl.item(i));
      this.shapes.add(curBox);
      this.updateDimensions(curBox);

      SVGLine l=new SVGLine();
      l.x1=child_pos_x;
      l.y1=child_pos_y;
      l.x2=curBox.getX()+(curBox.getWidth()/2);
      l.y2=curBox.getY()+(curBox.getHeight()/2);
      // Each line takes its stroke and colour from the child box, so one parent can have
      // differently styled lines to its children.
      l.stroke=curBox.getParentArcWidth();
      l.col=curBox.getParentArcColor();
      this.lines.add(l);
      
      createSVGAux(nl.item(i), curBox);
    }
  }

  /**
   * Pairs ID attributes with IDREF or IDREFS values that match them; refs is keyed by the
   * referenced value, so when two elements refer to the same ID only the last one scanned gets an
   * arc.
   */
  private void createArcs(DTD dtd) {
    HashMap ids=new HashMap();
    HashMap refs=new HashMap();

    for (int i=0; i<shapes.size(); i++) {
      SVGShape temp=(SVGShape)shapes.get(i);
      Node n=temp.getSource();
      // only element nodes carry attributes
      if (n==null||n.getNodeType()!=Node.ELEMENT_NODE)
        continue;

      NamedNodeMap al=n.getAttributes();
      for (int j=0; j<al.getLength(); j++) {
        try {
          int antype=dtd.getAttributeType(n.getNodeName(), al.item(j).getNodeName());
          // attribute types: 2 = ID, 3 = IDREF, 4 = IDREFS
          switch (antype) {
          case 2:
            ids.put(al.item(j).getNodeValue(), temp);
            break;
          case 3:
            refs.put(al.item(j).getNodeValue(), temp);
            break;
          case 4:
            // IDREFS values are split on whitespace: "a b" yields two separate entries in refs.
            StringTokenizer st=new StringTokenizer(al.item(j).getNodeValue());
            while (st.hasMoreTokens())
              refs.put(st.nextToken(), temp);
            break;
          }
        }
        // if there is no such attribute in the declaration
        catch (Exception e) {
        }
      }
    }
    
    Iterator iter=refs.keySet().iterator();
    while(iter.hasNext()) {
      String key=iter.next().toString();
      if (!ids.containsKey(key))
        continue;
      
      SVGShape s1=(SVGShape)ids.get(key);
      SVGShape s2=(SVGShape)refs.get(key);
      // Ordering by x makes every arc run from its left endpoint to its right one.
      if (s1.getX()>s2.getX()) {
        SVGShape temp=s1;
        s1=s2;
        s2=temp;
      }
      SVGArc arc=new SVGArc(s1.getX()+(s1.getWidth()/2), s1.getY(), s2.getX()+(s2.getWidth()/2), s2.getY(), 20);
      arc.stroke=this.arcStrokeWidth;
      arc.col=this.arcColor;
      this.arcs.add(arc);
    }
  }

  /**
   * Draws arcs between nodes chosen by XPath: targetDef is evaluated against the document root,
   * then referenceDef is evaluated with each target as its context node.
   */
  private void createLinks(Node root) {
    if (this.svgManager.getLinks()==null)
      return;
    
    SVGShape temp;
    // Built from the shapes list, so only nodes that have a drawn box can be the end of a link.
    HashMap map=new HashMap(); // for storing source node - shape relationships
    for (int i=0; i<shapes.size(); i++) {
      temp=(SVGShape)shapes.get(i);
      map.put(temp.getSource(), temp);
    }
    
    Node source, target;
    for (int i=0; i<this.svgManager.getLinks().length; i++) {
      LayoutLinkRec layoutLinkRec=this.svgManager.getLinks()[i];
      AtomicObject defaultAO=MainXPath.processXPathCanonical(layoutLinkRec.targetDef, root);
      // type 1: node set
      if (defaultAO.getType()!=1) {
        continue;
      }
      
      ListIterator defaultNodesIter=((LinkedList)defaultAO.getTarget()).listIterator();
      while (defaultNodesIter.hasNext()) {
        target=(Node)defaultNodesIter.next();
        AtomicObject refAO=MainXPath.processXPathCanonical(layoutLinkRec.referenceDef, target);
        // A non-node-set result stops the remaining targets of this link definition, not just the
        // current one.
        if (refAO.getType()!=1) {
          break;
        }

        ListIterator refNodesIter=((LinkedList)refAO.getTarget()).listIterator();
        while (refNodesIter.hasNext()) {
          source=(Node)refNodesIter.next();
          // A node referring to itself gets no arc.
          if (target==source)
            continue;
          
          SVGShape s1=(SVGShape)map.get(target);
          SVGShape s2=(SVGShape)map.get(source);
          if ((s1!=null) && (s2!=null)) {
            // Arcs attach at the top-centre of each box.
            this.addNewArc(s1.getX()+(s1.getWidth()/2), s1.getY(), s2.getX()+(s2.getWidth()/2),
                                      s2.getY(), layoutLinkRec.stroke,layoutLinkRec.strokeWidth, layoutLinkRec.curveParam);
          }
        }
      }
    }
  }
  
  // unnecessary arcs should not be created
  private void addNewArc(int x1, int y1, int x2, int y2, Color col, int stroke, int curveParam) {
    // The endpoints are swapped as pairs, so each y still belongs to its own x after reordering.
    if (x1>x2) {
      int temp=x2;
      x2=x1;
      x1=temp;
      temp=y2;
      y2=y1;
      y1=temp;
    }
    SVGArc arc;
    for (int j=0; j<this.arcs.size(); j++) {
      arc=(SVGArc)this.arcs.get(j);
      // The duplicate test compares only endpoints and curveParam; a second link with the same
      // ends but a different colour or stroke is dropped.
      if (arc.x1==x1 && arc.y1==y1 && arc.x4==x2 && arc.y4==y2 && arc.curveParam==curveParam) {
        return;
      }
    }

    arc=new SVGArc(x1, y1, x2, y2, curveParam);
    arc.col=col;
    arc.stroke=stroke;
    this.arcs.add(arc);
  }
  
  /**
   * updates the width and height of the entire SVG drawing
   * based on the bounding box of one more node
   */
  private void updateDimensions(SVGShape shape) {
    // The extent covers the stroke and the right margin: a box at x=200, width 50 and stroke 2
    // with a right margin of 10 needs a width of 262.
    int maxX=shape.getX()+shape.getWidth()+shape.getStroke()+this.layout.margins.right;
    if (maxX>this.width) {
      this.width=maxX;
    }
    int maxY=shape.getY()+shape.getHeight()+shape.getStroke()+this.layout.margins.bottom;
    if (maxY>this.height) {
      this.height=maxY;
    }
  }

  /**
   * approximate, due to text labels length: may actually be larger than calculated
   */
  public int getMaxWidth() {
    return this.width;
  }

  /**
   * ditto
   */
  public int getMaxHeight() {
    return this.height;
  }
  
  

  public SVGArc[] getArcs() {
    // Each getter returns null instead of an empty array when nothing has been collected.
    if (this.arcs.size()==0)
      return null;
    SVGArc[] temp=new SVGArc[this.arcs.size()];
    for (int i=0; i<temp.length; i++) {
      temp[i]=(SVGArc)this.arcs.get(i);
    }

    return temp;
  }

  public SVGText[] getTexts() {
    if (this.texts.size()==0)
      return null;
    SVGText[] temp=new SVGText[this.texts.size()];
    for (int i=0; i<temp.length; i++) {
      temp[i]=(SVGText)this.texts.get(i);
    }

    return temp;
  }

  public SVGShape[] getShapes() {
    if (this.shapes.size()==0)
      return null;
    SVGShape[] temp=new SVGShape[this.shapes.size()];
    for (int i=0; i<temp.length; i++) {
      temp[i]=(SVGShape)this.shapes.get(i);
    }
    
    return temp;
  }

  public SVGLine[] getLines() {
    if (this.lines.size()==0)
      return null;
    SVGLine[] temp=new SVGLine[this.lines.size()];
    for(int i=0;i<temp.length;i++){
      temp[i]=(SVGLine)this.lines.get(i);
    }

    return temp;
  }

  /**
   * Restores the starting size, so the drawing's size reflects only the next tree.
   */
  private void resetData() {
    this.width=30;
    this.height=20;
    this.lines.removeAllElements();
    this.shapes.removeAllElements();
    this.texts.removeAllElements();
    this.arcs.removeAllElements();    
  }
}
