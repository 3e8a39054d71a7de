package clark.fa.execute;

import clark.fa.MatrixEx;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * One word of the input an automaton is run over: a token, an element, an element value or a
 * skipped node.
 */
public interface AbstractWord {
    /**
     * Tries to move the automaton from the matrix state over this word.
     * @param  forward direction of the matching
     * @param  matrix automaton matrix holding the current state
     * @param  variables set of defined variables
     * @param  indices [0] automaton position, [1] word position, [2] element position, [3] toke position
     * @param  pending possible successful automaton positions
     * @return the state to go to or -1 if the transition is impossible
     */
    public int move(boolean forward, MatrixEx matrix, Hashtable variables, int[] indices, LinkedList pending);

    /** True if the word is left out of the matching. */
    public boolean isFiltered();

    public void setFilterMode(boolean filterMode);

    /** Returns what the word stands for: a Node, or the text of a token. */
    public Object getWord();

    /** A one line description of the word for the user. */
    public String getDescription();
}
