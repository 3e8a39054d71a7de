package clark.svg;

import clark.editor.ClarkEditor;
import clark.loader.Loader;
import clark.svg.layout.LayoutRec;
import clark.svg.layout.SVGLayoutManager;
import clark.svg.shapes.SVGShape;
import clark.svg.shapes.SVGText;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * encapsulates algorithms for calculating 2D coordinates of the
 * shapes representing XML elements, after adding them to the
 * canvas
 *
 */

public class NodesLayout {
  public int hGap = 20;
  public int vGap = 50;
  public Insets margins;

  private Vector levels; // each entry holds the skeleton nodes of one level, finally as a Node[]
  private HashMap map; // maps Node to SVGShape
  private Component canvas; // used for measuring text
  private SVGLayoutManager layoutManager;
  private HashMap shapes2labels; // SVGShapes to SVGText
  private Document skeleton;
  
  public NodesLayout(Component canvas, SVGLayoutManager layoutManager) {
    this.canvas=canvas;
    levels=new Vector();
    map=new HashMap(1000);
    this.layoutManager=layoutManager;
    this.shapes2labels=new HashMap();
    this.skeleton=Loader.getEmptyDocument();
    hGap=ClarkEditor.SYSINFO.getSVGHGap()+13;
    vGap=ClarkEditor.SYSINFO.getSVGVGap()+13;
    margins=ClarkEditor.SYSINFO.getSVGMargins();
  }
  
  public void setSVGLayout(SVGLayoutManager layoutManager) {
    this.layoutManager=layoutManager;
  }

  /**
   * top level method for creating a skeleton of the SVG to
   * be generated.
   */
  public void makeSVG(Node root) throws Exception {
    // The same instance is reused across calls, so the previous tree's levels, shapes, labels and
    // skeleton are discarded first. A fresh instance skips this because its map is empty.
    if (map.size()>0) {
      levels.removeAllElements();
      map.clear();
      this.shapes2labels.clear();
      this.skeleton=Loader.getEmptyDocument();
    }

    // Order matters. Levels must exist before x placement. Horizontal and vertical passes move the
    // shapes, and labels are centred last so they follow the final shape positions.
    calculateLevels(root);
    calculateLocations();
    correctHAlignment();
    calculateVSpace();
    correctLabelLocations();
  }

  /**
   * after makeSVG has been called, returns a Document representing
   * the layout of the tree, where only "n" elements are present,
   * according to the structure of the tree
   */
  public Document getSkeleton() {
    return this.skeleton;
  }
  
  /**
   * returns a Vector with all SVGText labels for the SVGShapes
   * that constitute the layout
   */
  public Vector getLabels () {
    return new Vector(shapes2labels.values());
  }
  
  /**
   * stores all Elements in each level in a Vector that can in
   * turn be put in a Vector
   */
  public void calculateLevels(Node node) throws Exception {
    // Builds a skeleton with one "n" element per laid-out node. The map is keyed by these skeleton
    // elements, not by the source nodes.
    calculateLevelsAux(node, this.skeleton, 0);
    
    // make all levels fixed array for easier access
    for (int i=0; i<this.levels.size(); i++) {
      Vector level=(Vector)this.levels.get(i);
      Node[] nodes=new Node[level.size()];
      for (int j=0; j<nodes.length; j++) {
        nodes[j]=(Element)level.get(j);
      }
      this.levels.setElementAt(nodes, i);
    }
  }

  private void calculateLevelsAux(Node node, Node parent, int pos) throws Exception {
    LayoutRec rec=this.layoutManager.getRecFor(node);
    Element x;

    x=skeleton.createElement("n");
    parent.appendChild(x);
    // The node must be registered before the recursion check, because the check looks up each
    // ancestor's shape in the map.
    registerNode(pos, node, x, rec);
    // The walk starts at the parent, so the new node is compared only with its ancestors' sources.
    // A node reappearing below itself would otherwise recurse without end.
    checkForRecursion(node, x.getParentNode());

    LinkedList children=rec.getChildrenForNode(node);
    // A null child list means the node is a leaf.
    if (children==null) {
      return;
    }

    for (int i=0; i<children.size(); i++) {
      calculateLevelsAux((Node)children.get(i), x, pos+1);
    }
  }
  
  private void checkForRecursion(Node newNode, Node parent) throws Exception {
    for (Node testNode=parent; testNode!=this.skeleton; testNode=testNode.getParentNode()) {
      if (((SVGShape)map.get(testNode)).getSource()==newNode) {
        throw new Exception("Recursive structure layout definition!");
      }
    }
  }
  
  /**
   * top level algorithm for calculating x-y coordinates of all nodes, in order
   * to output an SVG file
   */
  public void calculateLocations() {
    int pos=this.margins.left;
    // The deepest level holds only leaves. It is laid out left to right from the left margin, and
    // each level above is then fitted over it.
    Node[] lowestLevel=(Node[])this.levels.lastElement();
    SVGShape previous=getLocation(lowestLevel[0]);
    previous.setX(pos);
    
    for (int i=1; i<lowestLevel.length; i++) {
      previous=calculateLeafOffset(previous, lowestLevel[i]);
    }

    for (int i=this.levels.size()-2 ; i>=0; i--) {
      Node[] nodes=(Node[])this.levels.get(i);
      // n becomes the index of the first node that has children. Every node on level i+1 was
      // created under a node on level i, so n is always found here.
      int n=-1;

      for (int j=0 ; j<nodes.length ; j++) {
        if (nodes[j].getFirstChild() != null) {
          if (n==-1) {
            n=j;
          }
          SVGShape s=getLocation(nodes[j]);
          // Centres the parent over the span from its first child's left edge to its last child's
          // right edge. For example, first child x=20 and last child x=100 with width 40 give a
          // midpoint of 80, so a parent of width 30 gets x=65.
          s.setX(
            (getLocation(nodes[j].getFirstChild()).getX() +
             (getLocation(nodes[j].getLastChild()).getX() +
             getLocation(nodes[j].getLastChild()).getWidth()))  / 2
              - s.getWidth() / 2
          );
        }
      }

      // place the nodes before the first parent to its left
      previous=getLocation(nodes[n]);
      // X may become negative here; correctHAlignment shifts everything back afterwards.
      for (int j=n-1; j>=0; j--) {
        SVGShape s=getLocation(nodes[j]);
        s.setX(previous.getX() - this.hGap - s.getWidth());
        previous=s;
      }

      // shift trees and single nodes to the right
      previous=getLocation(nodes[n]);
      for (int j=n+1; j<nodes.length; j++) {
        if (nodes[j].getFirstChild() == null) {
          previous=calculateLeafOffset(previous, nodes[j]);
        }
        else {
          // A parent keeps its centred x unless it would overlap the shape before it. In that case
          // its subtree and every following subtree on the level move right.
          previous=correctNodeOffset(previous ,j ,nodes);
        }
      }
    }
  }

  /**
   * corrects 'walk off left side' problems due to shifts
   * of certain branches
   */
  private void correctHAlignment() {
    int min=this.margins.left;
    SVGShape[] shapes=(SVGShape[])this.map.values().toArray(new SVGShape[this.map.size()]);
    
    for (int i=0; i<shapes.length; i++) {
      // The stroke is included so a shape's outline is not cut at the left edge. For example, min
      // -15 with a left margin of 10 shifts all shapes by 25.
      if (min > (shapes[i].getX()-shapes[i].getStroke())) {
        min=(shapes[i].getX()-shapes[i].getStroke());
      }
    }

    // if the smallest offset lies left of the margin,
    // shift everything to the right
    if (min < this.margins.left) {
      min=this.margins.left-min;

      for (int i=0 ; i<shapes.length ; i++) {
        shapes[i].moveX(min);
      }
    }
  }

  /**
   * Adjust vertical space between each node level based on the
   * maximum SVGShape height among all nodes of each level
   */
  private void calculateVSpace() {
    int[] correctOffsets=new int[this.levels.size()];
    int min=100;

    // takes care of both upper margin and possible extra 'walking' showing up towards negative Ys
    Node[] firstLayer=(Node[])this.levels.get(0);
    for (int i=0; i<firstLayer.length; i++) {
      SVGShape shape=getLocation(firstLayer[i]);
      int top=shape.getY()-shape.getStroke();
      if (top<min) {
        min=top;
      }
    }
    // Moves the first level so its topmost edge, stroke included, sits at the top margin.
    correctOffsets[0]=this.margins.top-min;

    int y=0;
    for (int i=0 ; i<this.levels.size(); i++) {
      Node[] temp=(Node[])this.levels.get(i);
      int max=0;
      for (int j=0; j<temp.length; j++) {
        int tempMax=getLocation(temp[j]).getHeight();
        if (tempMax>max) {
          max=tempMax;
        }
      }

      // vertical centering, for SVGShapes on the same level that differ in height
      for (int j=0; j<temp.length; j++) {
        SVGShape s=getLocation(temp[j]);
        if (s.getHeight()<max) {
          // Shorter shapes are centred in the level's tallest height. For example, max 30 and
          // height 20 moves the shape down by 5.
          s.moveY((max-s.getHeight())/2);
        }
      }

      if (i < this.levels.size()-1) {
        // Each level is pushed down by the height of the tallest shape on the level above. The
        // shift is added to its level*vGap y and accumulates in y.
        correctOffsets[i+1]=max;
      }
      y+=correctOffsets[i];
      for (int j=0; j<temp.length; j++) {
        getLocation(temp[j]).moveY(y);
      }
    }
  }

  private void registerNode(int level, Node node, Element elem, LayoutRec rec) {
    SVGText label=rec.createLabel(node);
    FontMetrics fm=canvas.getFontMetrics(label.font);
    int textwidth=SwingUtilities.computeStringWidth(fm,label.text);
    int textheight=fm.getMaxDescent()+fm.getMaxAscent();
    label.setWidth(textwidth);
    label.setHeight(textheight);
    label.descent=fm.getMaxDescent();
    int width=textwidth+10;
    // Pads the text: width adds 10, height adds a third. For example, text 40x15 gives a 50x20
    // shape.
    int height=textheight+(textheight/3);
    // X starts at 0 and is set by calculateLocations. Y starts at level*vGap and is adjusted by
    // calculateVSpace.
    SVGShape elementShape=rec.createShape(0,level*this.vGap,width, height);
    elementShape.setSource(node);
    this.shapes2labels.put(elementShape, label);
    map.put(elem, elementShape);
    // Levels are created on demand, as the first node of a deeper level is registered.
    while (level>=levels.size()) {
      levels.add(new Vector());
    }
    ((Vector)levels.get(level)).add(elem);
  }

  /**
   * positions the next leaf neighbor, requires last SVGShape positioned
   * as argument as well as the node to be located
   */
  private SVGShape calculateLeafOffset(SVGShape parent, Node child) {
    SVGShape aux=getLocation(child);
    // Places the shape hGap to the right of the previously positioned shape on the same level.
    aux.setX(parent.getX() + parent.getWidth() + this.hGap);

    return aux;
  }

  /**
   * in case a neighbor node has children, while its previous has not,
   * sends entire trees to the right according to the width of the former,
   * beginning from the neighbor node itself to the last sibling
   */
  private SVGShape correctNodeOffset(SVGShape parent, int n, Node[] nodes) {
    SVGShape aux=getLocation(nodes[n]);
    int min=parent.getX()+parent.getWidth()+this.hGap;

    if (aux.getX()<min) {
      shiftFollowingTrees(min-aux.getX(), nodes, n);
    }

    // The same object that shiftTree moved, so the caller sees its corrected x.
    return aux;
  }

  private void shiftFollowingTrees(int shift, Node[] nodes, int n) {
    for (int i=n; i<nodes.length ; i++) {
      shiftTree(shift, nodes[i]);
    }
  }

  /**
   * Moves the node and all its skeleton descendants by the same offset, keeping the subtree's
   * internal layout.
   */
  private void shiftTree(int offset, Node node) {
    getLocation(node).moveX(offset);

    if (node.getFirstChild() == null) {
      return;
    }

    NodeList children=node.getChildNodes();
    for (int i=0; i<children.getLength(); i++) {
      shiftTree(offset, children.item(i));
    }
  }

  /**
   * returns an SVGShape for a given DOM node that
   * was previously added to the tree map
   */
  public SVGShape getLocation(Node node) {
    // Returns null for a node that was never registered.
    return (SVGShape)map.get(node);
  }

  /**
   * aligns all label coordinates to the corresponding shape's location
   */
  private void correctLabelLocations() {
    SVGShape[] shapes=(SVGShape[])this.shapes2labels.keySet().toArray(new SVGShape[this.shapes2labels.size()]);
    
    for (int i=0; i<shapes.length; i++) {
      SVGText text=(SVGText)shapes2labels.get(shapes[i]);
      // Centres the label horizontally on the shape. Y is the shape's vertical centre plus half
      // the text height; for example, shape y=100 and height 20 with text height 16 gives 118.
      text.setX(shapes[i].getX()+shapes[i].getWidth()/2-text.getWidth()/2);
      text.setY(shapes[i].getY()+shapes[i].getHeight()/2+text.getHeight()/2);
    }
  }
}
