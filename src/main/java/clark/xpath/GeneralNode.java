package clark.xpath;

import clark.w3c.dom.Node;
import clark.xpath.debugger.XPathDebugger;

import java.util.Vector;

// this abstract class represents concrete implementation of general parse
// node without any function.
// Concrete implementations have to extend the GeneralNode class to make correct
// parse tree construction
public abstract class GeneralNode   {

//////////////////////////////////////////////////////////////////DATA ZONE////

	public XPathDebugger debugger = null;

////////////////////////////////////////////////////////////ABSTRACT ZONE//////

    /**
     *  this method returns the short encoded type of node
     */
    public abstract short getNodeType();

    /**
     *  this method processes the query (sub)tree represented by the instance
     * of some of actual (implementable) subclass of the GeneralNode.
     *  The evaluation starts in actual context node.
     */
    public abstract AtomicObject eval(Node context) throws ParseException;

    /**
     *  this method returns true if the concrete parse node is rated as
     * nodeList like (for example path selection '/', '//', node set available
     * through $variable or path selecting occuring functions)
     *
     */
    public abstract boolean checkNodeListResult();

    /**
     *  this method returns type of everything this node rates back through
     * its eval() method
     */
    public abstract short getReturnType();

    /**
     *  this method returns XML representation of node
     */
    public abstract String toXML();

    /**
     *  this method returns the representation of executed query/subquery
     * through filling of StringBuffer and Vector. In the StringBuffer the text
     * representation is contained. The states Vector is used to store DebugState
     * objects that link the represented subexpression with appropriate segment
     * of text representation stored in StringBuffer. The value of level
     * parameter describes level of tree deepth where the original subexpression
     * is incident.
     */
    public abstract void restoreText(Vector states,
                                        StringBuffer sbuff, int level);
}
