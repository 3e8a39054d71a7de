package clark.tfsa;

/**
 * A grammar that cannot be compiled. row is the 0-based rule (line) index and col the part of
 * the rule: 0 left context, 1 regular expression, 2 right context, 3 return mark-up, -1 none.
 */
public class GrammarException extends Exception {
    public int row;
    public int col;

    public GrammarException(String message, int row, int col) {
        super(message);
        this.row = row;
        this.col = col;
    }
}
