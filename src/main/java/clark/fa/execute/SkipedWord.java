package clark.fa.execute;

import clark.fa.MatrixEx;

import java.util.Hashtable;
import java.util.LinkedList;

/**
* Descibes some word to be droped out of consideration
* during pattern matching. Words of this type can not be
* consumed by transition.
*/
public class SkipedWord implements AbstractWord {
    private Object word;

    /**
    * Constructor.
    */
    public SkipedWord(Object word) {
        this.word = word;
    }

    /**
    * Returns filtered mode of this word.
    * @return true because skipped word is always filtered
    */
    public boolean isFiltered() {
        // Always true, so skipFiltered in AbstractWordExecutor and the content loop in
        // ElementValueWord step over this word and never call move.
        return true;
    }

    /**
    * Sets filtering mode of this word; has no effect.
    */
    public void setFilterMode(boolean filterMode) {
    }

   /**
    * Returns abstracted word details.
    */
    public Object getWord() {
        return word;
    }

    /**
    * Can not be consumed - all moves are forbidden - always -1
    */
    public int move(boolean forward, MatrixEx matrix, Hashtable variables, int[] indices, LinkedList pending) {
        // Reached only by a caller that ignores isFiltered; -1 ends that path.
        return -1;
    }

    public String getDescription() {
        return "Skipped node: " + word;
    }
}
