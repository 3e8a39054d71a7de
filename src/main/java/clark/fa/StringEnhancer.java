package clark.fa;

/**
 * Turns an atom of a regular expression (a tag, a token, a category) into the string of arc
 * characters that the automaton builder chains for it.
 */
public interface StringEnhancer {

    public String enhanceString(String s) throws Exception;
}
