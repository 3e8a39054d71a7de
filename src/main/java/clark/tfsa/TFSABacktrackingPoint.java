package clark.tfsa;

import clark.fa.execute.AbstractWord;
import clark.fa.execute.SegmentRec;
import clark.w3c.dom.Node;

import java.util.Hashtable;
import java.util.Vector;

/**
 * TFSABacktrackingPoint is a class which store the data needed for backtracking to the
 * specified location during the processing of input text with tagged formatting and grammar
 */
public class TFSABacktrackingPoint {
    /**
     * Snapshot of the processing state at a decision point, plus a cursor over the alternative
     * segmentations still to try.
     */
    private Node parent;
    private AbstractWord[] word;
    private Vector choices;
    private int current;
    private String dtdName;
    private Hashtable statistics;

    /**
     * Create a TFSABacktrackingPoint after processing of word inside the parent DOM tree tag
     * with the specified dtd and save also statistics
     * @param parent is a DOM tree tag in which the processing is currently running
     * @param word is a word from input file which is currently processed
     * @param dtdName is a name of dtd in which the current tag has been found
     * @param statistics are currect statistics of VM automation
     */
    public TFSABacktrackingPoint(Node parent, AbstractWord[] word, String dtdName, Hashtable statistics) {
        // The word array and the statistics table are kept by reference, so later changes by the
        // caller show through.
        this.parent = parent;
        this.word = word;
        this.dtdName = dtdName;
        this.statistics = statistics;
    }

    /**
     * Get the name of stored dtd
     * @return dtd name
     */
    public String getDTD() {
        return this.dtdName;
    }

    /**
     * Get the statistic of VM automation in TFSABacktrackingPoint
     * @return statistics saved in the TFSABacktrackingPoint
     */
    public Hashtable getStatistics() {
        return this.statistics;
    }

    /**
     * Get the processed word from the TFSABacktrackingPoint
     * @return processed word
     */
    public AbstractWord[] getWord() {
        return this.word;
    }

    /**
     * Set the SegmentRec which follower from the TFSABacktrackingPoint
     * @param choices is a list of SegmentRec objects which follow from TFSABacktrackingPoint
     */
    public void setChoices(Vector choices) {
        this.choices = choices;
        // The cursor starts at 0, so the first getNextChoice returns element 1; call reset first
        // to get element 0.
        current = 0;
    }

    /**
     * Move the pointer to the next SegmentRec choice and return it;
     * if no next choice exists, return null and leave the pointer unchanged
     * @return next SegmentRec specific for given TFSABacktrackingPoint
     */
    public SegmentRec[] getNextChoice() {
        // Returns null once the cursor is on the last element; with an empty list it always
        // returns null.
        if (current >= choices.size() - 1){
            return null;
        }
        else current++;

        return (SegmentRec[]) choices.get(current);
    }

    /**
     * Move the pointer before the first SegmentRec choice from given
     * TFSABacktrackingPoint
     */
    public void reset() {
        // -1 makes the next getNextChoice return element 0; getCurrentChoice before that call
        // throws.
        current = -1;
    }

    /**
     * Get the SegmentRec choice the pointer currently points to
     * @return current SegmentRec according to pointer
     */
    public SegmentRec[] getCurrentChoice() {
        // Needs setChoices to have been called and a cursor within range; every element must be a
        // SegmentRec array or the cast fails.
        return (SegmentRec[]) choices.get(current);
    }

    /**
     * Get the parent DOM tree tag stored in the TFSABacktrackingPoint
     * @return DOM tree tag in which the processing was running
     */
    public Node getParent() {
        return this.parent;
    }
}
