package clark.tokenizer;

import clark.fa.CharFDA;
import clark.fa.StringEnhancer;

/**
 * Turns an atom of a tokenizer expression into automaton symbols: a quoted text ("-" or '-')
 * stands for its characters, a name for a token category of a parent tokenizer.
 */
public class TokenizerStringEnhancer implements StringEnhancer {

    public String enhanceString(String s) throws Exception {
        if (s.length() == 0)
            return s;
        char q = s.charAt(0);
        if (s.length() > 1 && (q == '"' || q == '\'') && s.charAt(s.length() - 1) == q)
            return s.substring(1, s.length() - 1);
        char k = TokeManager.testCatName(s);
        if (k != '1')
            throw new Exception("Symbol '" + k + "' not allowed in category name " + s
                    + "! Put characters in quotes.");
        return CharFDA.TOKENIZER_CATEGORY_PRESUF + s;
    }
}
