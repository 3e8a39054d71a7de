package clark.shortcut;

/**
 * Type 6 shortcut whose command is an XPath. The stealth flag is saved as the "stealth" attribute.
 */
public class XPathShortCut extends ShortCut {
    
    /**
     * Constructor for an XPATH query shortcut
     * @param xpath the xpath query for this shortcut
     * @param stealth mode (true means 'suppress the user feedback messages')
     */
    public XPathShortCut(String xpath, boolean stealth) {
        super(ShortCut.XPATH_SEARCH, xpath);
        this.stealthMode = stealth;
    }
    
    /**
     * Indicates that this shortcut should suppress the user feedback messages when executing
     * @return true is the query is silent, false otherwise
     */
    public boolean isSuppressingMessages() {
        return this.stealthMode;
    }
    
    /**
     * Silent mode
     */
    private boolean stealthMode;
}
