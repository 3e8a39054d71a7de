package clark.fa.execute;

import clark.fa.MatrixEx;
import clark.w3c.dom.Node;

import java.util.Hashtable;
import java.util.LinkedList;

/**
* Representing the word of the automaton matching SGML/XML element.
* (in fact the word is the DOM Element node!)
*/
public class ElementWord implements AbstractWord {
    // contained element
    private Node element;
    private boolean isFiltered = false;

    /**
    * Constructor
    */
    public ElementWord(Node element) {
        this.element = element;
    }

    /**
    * Let's try to move automat(s) state to the element defined by this object
    * @param  forward direction of searching
    * @param  matrix automaton matrix describing current state
    * @param  variables set of defined variables
    * @param  indices array of [0] automat position, [1] word position, [2] element position, [3] toke position
    * @param  pending representing possible successful automat positions
    * @return state value to go or -1 if transition is impossible
    */
    public int move(boolean forward, MatrixEx matrix, Hashtable variables, int[] indices, LinkedList pending) {
        return matrix.canMove(element.getNodeName(), '\u0001', '\u0006', indices, pending, variables);
    }

    public boolean isFiltered() {
        return isFiltered;
    }

    public void setFilterMode(boolean filterMode) {
        this.isFiltered = filterMode;
    }

   /**
    * Returns abstracted word details.
    */
    public Object getWord() {
        return element;
    }

    public String toString() {
        return "Element : " + element;
    }

    public String getDescription() {
        // node type 8 is a comment node
        if (element.getNodeType() == Node.COMMENT_NODE) {
            return "Comment node";
        }
        return (isFiltered ? "(" : "") + "Element: " + element + (isFiltered ? ")" : "");
    }
}
