package clark.fa.execute;

import clark.fa.MatrixEx;
import clark.tokenizer.ClarkFilter;
import clark.tokenizer.Toke;
import clark.w3c.dom.Node;

import java.util.Hashtable;
import java.util.LinkedList;

/**
* Represents element's value element in Clark word automaton.
* It is represented as array (content) of words
* for each text node of XML element.
*/

public class ElementValueWord implements AbstractWord {

    // underlying element
    private Node element;
    // content array
    private AbstractWord[][] content;
    private boolean isFiltered = false;
    private boolean isContentFiltered = false;

    /**
    * Constructs ElementValueWord corresponding to provided element with its content
    * @param  element
    * @param  content array containinng description of element's content as a composition (array of array)
    */
    public ElementValueWord(Node element, AbstractWord[][] content) {
        this.element = element;
        this.content = content;

        this.isContentFiltered = checkContentFiltered();
    }

    /**
    * Tries to move automaton(s) state to the element defined by this object
    * @param  forward direction of searching
    * @param  clarkMatrix automaton matrix describing current state
    * @param  variables set of defined variables
    * @param  indices current automaton's position
    * @param  pending representing possible successful automaton positions
    * @return state value to go or -1 if transition is impossible
    */
    public int move(boolean forward, MatrixEx clarkMatrix, Hashtable variables, int[] indices, LinkedList pending) {
        int step = 1;
        int top = 0;
        int bottom = content.length;
        int child = 0;

        if (!forward) {
            step = -1;
            top = bottom - 1;
            bottom = -1;
        }

        MatrixEx matrix = clarkMatrix.reproduce();
        int nextState = -1;

        // we should begin from the first element in element value text node collection
        // mask signifying that we are beginning search in value element
        if (indices[2] == -1) {
            nextState = matrix.canMove('\u0007'); // clear start
            matrix.setState(nextState); // setting state as start
        }

        while(matrix.getState() != -1 && top != bottom) {
            // text node in element's value

            // check if we already have decided to shift exactly to given position
            if (indices[2] == -1) {
                nextState = matrix.canMove('\u0004');
            } else {
                nextState = -1;
            }

            if (nextState != -1) {
                if (content[top].length == 0) { // current in collection is text
                    matrix.setState(nextState);
                } else {
                    // text move is only allowed for an empty content entry
                    return -1;
                }
            } else {
                // it's an element
                int i = 0;
                int size = content[top].length;

                if (!forward) {
                    i = size - 1;
                    size = -1;
                }

                // if setting to the particular position
                if (indices[2] != -1) {
                    while (child != indices[2] && i != size) {
                        child ++;
                        i += step;
                    }
                }

                while(matrix.getState() != -1 && i != size) {
                    if (!content[top][i].isFiltered()) {
                        indices[2] = child;
                        nextState = content[top][i].move(forward, matrix, variables, indices, pending);
                        indices[2] = -1;
                        matrix.setState(nextState);
                    }
                    child ++;
                    i += step;
                }
            }
            top += step;
        }

        if (matrix.getState() != -1) {
            nextState = matrix.canMove('\u0007');
        }
        return nextState;
    }

    /**
    * Changes mode of all content words to non-filtering
    */
    public void unFilterContent() {
        for(int i = 0; i < content.length; i++) {
            for(int j = 0; j < content[i].length; j++) {
                content[i][j].setFilterMode(false);
            }
        }
        this.isContentFiltered = false;
    }

    /**
    * Changes filtering mode of the words in the content according to the filter.
    * If all content words are filtered, the content is marked as filtered.
    * @param filter filters to check if given word or sequence of words should be filtered
    *               if false its mode set to non filtering, if true set to filtering
    */
    public void filterContent(ClarkFilter filter) {
        boolean resultFilter, wordFilter;
        boolean contentIsFiltered = true;

        for(int i = 0; i < content.length; i++) {
            for(int j = 0; j < content[i].length; j++) {
                AbstractWord word = content[i][j];
                // if abstract word is Toke class
                if (word instanceof Toke) {
                    wordFilter = filter.filterToken(((Toke)word).getCat());
                } else {
                    wordFilter = filter.filterElement((Node)word.getWord());
                }

                word.setFilterMode(wordFilter);
                resultFilter = wordFilter;

                if (resultFilter == false) {
                    contentIsFiltered = false;
                }
            }
        }

        this.isContentFiltered = contentIsFiltered;
    }

    public boolean isFiltered() {
        return this.isFiltered | this.isContentFiltered;
    }

    private boolean checkContentFiltered() {
        for (int i = 0; i < content.length; i++) {
            for (int j = 0; j < content[i].length; j++) {
                if (!content[i][j].isFiltered()) {
                    return false;
                }
            }
        }
        return true;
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

    public String getDescription() {
        StringBuffer sb = new StringBuffer();
        sb.append("Value for tag: <" +  element + "> :\n[\n");
        for (int i = 0; i<content.length; i++) {
            sb.append(" Key " + i + ":\n [\n");
            for (int j = 0; j<content[i].length; j++) {
                sb.append("  " + content[i][j].getDescription() + "\n");
            }
            sb.append(" ]\n");
        }
        sb.append("]");
        return sb.toString();
    }

    /** returns String representation of this class  */
    public String  toString() {
        String s = "Element Value Word: " + element;
        if (isFiltered) {
            s+="(filtered)";
        }
        return s;
    }
}
