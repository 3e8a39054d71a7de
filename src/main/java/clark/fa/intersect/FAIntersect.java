package clark.fa.intersect;

import clark.fa.Dictionary;
import clark.fa.MatrixEx;

import java.util.HashSet;

/**
* Class which searches through the given Dictionary for words accepted by the given automaton.
*/
public class FAIntersect {
    private int[] dictionaryStates;
    private int[] automatonStates;
    private String[] words;
    private int top = -1;
    private HashSet finals;

    /*
    * helper array used for returning pair of states
    * from Dictionary and Automaton
    */
    private int[] pair = new int[2];
    
    /**
    * Public constructor
    */
    public FAIntersect() {
        dictionaryStates = new int[50];
        automatonStates = new int[50];
        words = new String[50];
        top = -1;
        finals = new HashSet();
    }

    /**
    * Just pushes positions pair on the stack in order to search for reachable finals
    * @param  dictState
    * @param  faState
    * @param  word
    */
    private void push(int dictState, int faState, String word) {
        top++;

        if (dictionaryStates.length == top) {
            // increase array's length
            int[] tmpDictionaryStates = new int[dictionaryStates.length + 50];
            int[] tmpAutomatonStates = new int[automatonStates.length + 50];
            String[] tmpWords = new String[words.length + 50];
            // copy array's elements
            System.arraycopy(dictionaryStates, 0, tmpDictionaryStates, 0, top);
            System.arraycopy(automatonStates, 0, tmpAutomatonStates, 0, top);
            System.arraycopy(words, 0, tmpWords, 0, top);
            // switch reference
            dictionaryStates = tmpDictionaryStates;
            automatonStates = tmpAutomatonStates;
            words = tmpWords;
        }

        dictionaryStates[top] = dictState;
        automatonStates[top] = faState;
        words[top] = word;
      }

    /**
    * Pops states pair from the stack used by search alogithm.
    * @return via pair global array first value the dictionary state, second the automaton state
    */
    private int[] pop() {
        if (top < 0) {
            return null;
        }
        pair[0] = dictionaryStates[top];
        pair[1] = automatonStates[top];
        top--;
        return pair;
    }
    
    /**
    * Returns the word on top of the stack without removing it.
    * @return the String object describing the word that was recognized
    */
    private String popWord() {
        return words[top];
    }

    /**
    * Checks if the stack is empty
    * @return true if stack is empty
    */
    private boolean isEmpty() {
        return top < 0;
    }
    
    /**
    * The function takes the arcs from Dictionary's node and tryes to move to the new state in automaton by
    * ths method calling all moves.
    */
    public HashSet process(Dictionary dictionary, MatrixEx matrix) {
        top = -1;
        finals.clear();

        push(dictionary.getRootState(), matrix.getFA().getRootState(), "");

        while(!isEmpty()) {
            String word = popWord();
            int[] states = pop();
            matrix.setState(states[1]);
	        
	        char[] arcs = dictionary.getArcs(states[0]);

	        for(int i = 0; i < arcs.length; ++i) {
                matrix.setState(states[1]);

		        int newDState = dictionary.getNext(states[0], arcs[i]);
    		    int newMState = matrix.getNext(arcs[i], '\u0006');

		        if (newMState != -1) {
                    push(newDState, newMState, word + arcs[i]);
                    matrix.setState(newMState);
           		    if (dictionary.isFinal(newDState) && matrix.isFinal()) {
                        finals.add(dictionary.getReturnObject(newDState));
           		    }
		        }
            }
	    }
        return finals;
    }
}
