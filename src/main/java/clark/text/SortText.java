package clark.text;

import clark.w3c.dom.Node;
import clark.xpath.lib.SetsLib;

import java.util.LinkedList;

/**
 * Puts the targets of an interactive search in document order and finds where the search starts.
 */
public class SortText {

    /**
     * Sorts targets (in place) into document order. Returns the index of the first target at or
     * after start, or with reverse of the last one at or before it, wrapping around the ends;
     * without start, the first target (the last one with reverse).
     */
    public int sort(LinkedList targets, Node start, boolean reverse) {
        LinkedList ordered = SetsLib.set_order(targets);
        targets.clear();
        targets.addAll(ordered);
        if (targets.size() == 0) {
            return 0;
        }
        if (start == null) {
            return reverse ? targets.size() - 1 : 0;
        }
        int i = targets.indexOf(start);
        if (i != -1) {
            return i;
        }
        LinkedList withStart = new LinkedList(targets);
        withStart.add(start);
        // the number of targets that come before start
        i = SetsLib.set_order(withStart).indexOf(start);
        if (reverse) {
            return (i == 0) ? targets.size() - 1 : i - 1;
        }
        return (i == targets.size()) ? 0 : i;
    }
}
