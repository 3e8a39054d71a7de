package clark.fa.execute;

/**
 * A matched segment of a word array: the words from start to end (exclusive) and the return
 * mark-up the grammar gives for them.
 */
public class SegmentRec {
    public int start;
    public int end;
    public String segment;

    public SegmentRec(int start, int end, String segment) {
        this.start = start;
        this.end = end;
        this.segment = segment;
    }
}
