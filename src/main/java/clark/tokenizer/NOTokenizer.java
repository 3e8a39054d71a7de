/*
 * Acts as a pass-through tokenizer. tokenize wraps the whole input in one token of category
 * Toke.UNKNOWN. Every other query answers with an empty list, null, an empty string or a fixed
 * flag, so the tokenizer reports itself as primitive and compiled, with nothing to save or undo.
 */
package clark.tokenizer;

import java.util.LinkedList;

public class NOTokenizer implements Tokenizer {

    public static final String NO_TOKENIZER_NAME = "[NoTokenizer]";

    public NOTokenizer() {
    }

    public LinkedList tokenize(String s) {
        LinkedList list = new LinkedList();
        list.add(new Toke(Toke.UNKNOWN, s));
        return list;
    }

    /**
     * The token value is the lowercased input, and the original text is kept as its real value;
     * for example, "Abc" gives value "abc" with real value "Abc".
     */
    public LinkedList tokenizeNorm(String s) {
        LinkedList list = new LinkedList();
        list.add(new Toke(Toke.UNKNOWN, s.toLowerCase(), s));
        return list;
    }

    public String getName() {
        return NO_TOKENIZER_NAME;
    }

    public void setTokenizerName(String s) {
    }

    public boolean isPrimitive() {
        return true;
    }

    public TokeManager getPrimitive() {
        return null;
    }

    public Tokenizer getParent() {
        return null;
    }

    public LinkedList getCat() {
        return new LinkedList();
    }

    public LinkedList getCats() {
        return new LinkedList();
    }

    public LinkedList getWCat() {
        return new LinkedList();
    }

    public LinkedList getVal() {
        return new LinkedList();
    }

    public void undoint() {
    }

    public void undo() {
    }

    public void clear() {
    }

    public String save() {
        return "";
    }

    public String savecomp() {
        return "";
    }

    public boolean isCompiled() {
        return true;
    }

    public void getCats(LinkedList linkedlist) {
    }
}
