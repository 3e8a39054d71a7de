package clark.tfsa;

import java.util.LinkedList;
import java.util.Vector;

/**
 * A grammar in memory, as TFSAIO.loadTFSAData fills it. data holds five parallel lists (left
 * context, regular expression, right context, return mark-up, comment), vars four parallel
 * vectors (names, value lists, excluded value lists, Boolean longest flags).
 */
public class GrammarHolder {
    public LinkedList[] data;
    public Vector[] vars;
    public boolean leftToRight = true;
    public String corpusName;
    public String name;
}
