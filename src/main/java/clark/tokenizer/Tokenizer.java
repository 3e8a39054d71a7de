package clark.tokenizer;

import java.util.LinkedList;

/**
 * Interface for the base pattern of tokenizer
 */
public interface Tokenizer {

    /**
     * Name of the default parent token. TokeTable treats a tokenizer model with this name as
     * primitive and shows it no popup menu.
     */
    public final static String DEFAULT = "Default"; // the default parent token

    /**
     * Performs the tokenization of a page
     *
     * @param page The string to tokenize
     * @return A list with the acceptable tokens
     */
    public LinkedList tokenize(String page);

    /**
     * Performs the tokenization of a page
     *
     * @param page The string to tokenize (normalized)
     * @return A list with the acceptable tokens
     */
    public LinkedList tokenizeNorm(String page);

    /**
     * @return The name of the tokenizer
     */
    public String getName();

    /**
     * Sets the name of the tokenizer
     *
     * @param name The new name
     */
    public void setTokenizerName(String name);

    /**
     * @return The list with the categories
     */
    public LinkedList getCat();

    /**
     * @return a list with all the category names
     */
    public LinkedList getCats();

    /**
     * @return The list with the token definitions
     */
    public LinkedList getWCat();

    /**
     * @return The value list with the attributes/token categories relations
     */
    public LinkedList getVal();

    public void undoint();

    public void undo();

    /**
     * Clears this tokenizer
     */
    public void clear();

    /**
     * Saves this tokenizer in a string form
     *
     * @return a String representation of this tokenizer
     */
    public String save();

    /**
     * @return the tokenizer, in compressed string format
     */
    public String savecomp();

    /**
     * @return true, if the tokenizer is compiled
     */
    public boolean isCompiled();

    /**
     * Fills the given list with the category names used by the tokenizer
     *
     * @param cats the list to fill
     */
    public void getCats(LinkedList cats);

    /**
     * @return true, if this is a primitive tokenizer
     */
    public boolean isPrimitive();

    /**
     * @return the primitive tokenizer at the top of the hierarchy
     */
    public TokeManager getPrimitive();

    /**
     * @return The parent of this tokenizer
     */
    public Tokenizer getParent();

}
