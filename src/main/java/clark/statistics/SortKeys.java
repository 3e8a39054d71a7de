package clark.statistics;

import clark.tokenizer.Toke;
import clark.tokenizer.Tokenizer;

import java.util.Iterator;

/**
 * How the values of one statistics key are grouped and ordered: order true is ascending, rev
 * compares the values read backwards, trim drops outer blanks, number compares them as numbers
 * and normalize groups them by their tokenizer-normalized form. Keys after the first are chained
 * through next and decide only ties.
 */
public class SortKeys {

    boolean order;
    boolean rev;
    boolean trim;
    boolean number;
    boolean normalize;
    Tokenizer tokenizer;
    SortKeys next;

    /** The key expression itself is evaluated by the caller. */
    public SortKeys(String key, boolean order, boolean rev, boolean trim, boolean number, boolean normalize) {
        this.order = order;
        this.rev = rev;
        this.trim = trim;
        this.number = number;
        this.normalize = normalize;
    }

    /** The value as it is grouped: trimmed and normalized when those options are on. */
    String prepare(String v) {
        if (trim)
            v = v.trim();
        if (normalize && tokenizer != null) {
            StringBuffer b = new StringBuffer();
            for (Iterator it = tokenizer.tokenizeNorm(v).iterator(); it.hasNext();)
                b.append(((Toke) it.next()).getValue());
            v = b.toString();
        }
        return v;
    }

    /** Compares two prepared values; numbers come before values that are not numbers. */
    int compare(String a, String b) {
        int r;
        if (rev) {
            a = new StringBuffer(a).reverse().toString();
            b = new StringBuffer(b).reverse().toString();
        }
        if (number) {
            Double x = toNumber(a);
            Double y = toNumber(b);
            if (x != null && y != null)
                r = x.compareTo(y);
            else if (x != null || y != null)
                r = (x != null) ? -1 : 1;
            else
                r = a.compareTo(b);
        } else {
            r = a.compareTo(b);
        }
        return order ? r : -r;
    }

    private static Double toNumber(String s) {
        try {
            return Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
