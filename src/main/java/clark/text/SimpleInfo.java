/*
 * Holds the parsed settings of one text replace query and checks them before use. validateData
 * must run after the setters: it confirms the XPath yields a node set, builds the search automaton
 * in tokenizer mode, and test-parses the replacement markup. The automaton is stored as a
 * MatrixEx, and mark hands the whole object to ApplySimpleTFSA to mark matches.
 */
package clark.text;

import clark.editor.ClarkEditor;
import clark.fa.CharFDA;
import clark.fa.MatrixEx;
import clark.loader.Loader;
import clark.loader.XMLParser;
import clark.tfsa.TripleFSAEngine;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.LinkedList;

/** 
 * Holds the parsed information for the text/replace action.
 */
public class SimpleInfo implements ClarkSelectInfo {
    /** Holds the replace expression. */
    private String expr;

    /** Holds the markup for the replacement. */
    private String markUp;

    /** Holds the normalzing settings. */
    private byte type;

    /**
     * Set from the match attribute: true when it reads "longest".
     */
    private boolean match;

    private String tokenizer, filter;

    /**
     * Null until setFa runs, which the shown code does only in tokenizer mode; each call wraps the
     * automaton in a new MatrixEx.
     */
    private MatrixEx ex;

    /**
     * Three lists, always created empty here and handed out by getEFData without copying.
     */
    private LinkedList[] efdata = new LinkedList[3];

    private String xpath;

    /**
     * In simple mode this holds the match-case choice rather than normalizing.
     */
    private boolean normalize;

    public SimpleInfo() {
        normalize = false;
        match = true;
        markUp = "";
        expr = "";
        type = ReplaceDialog.TOKENIZER_MODE;
        tokenizer = "";
        filter = "";
        xpath = "";

        efdata[0] = new LinkedList();
        efdata[1] = new LinkedList();
        efdata[2] = new LinkedList();
    }

    public void setFa(CharFDA fa) {
        this.ex = new MatrixEx(fa);
    }
    
    public MatrixEx getFa() {
        return ex;
    }
    
    public void setMatch(boolean match) {
        this.match = match;
    }

    public void setTokenizer(String tokenizer) {
        this.tokenizer = tokenizer;
    }

    public void setXPath(String xpath) {
        this.xpath = xpath;
    }
    
    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setExpression(String expr) {
        this.expr = expr;
    }

    public void setMarkUp(String markUp) {
        this.markUp = markUp;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setNormalize(boolean normalize) {
        this.normalize = normalize;
    }

    public String getExpression() {
        return expr;
    }

    public String getMarkUp() {
        return markUp;
    }
    
    public String getTokenizer() {
        return tokenizer;
    }

    public String getFilter() {
        return filter;
    }

    public String getXPath() {
        return xpath;
    }
    
    public boolean isNormalizing() {
        return normalize;
    }

    public boolean getMatch() {
        return match;
    }

    public byte getType() {
        return type;
    }

    public LinkedList[] getEFData() {
        return efdata;
    }

    /**
     * Each failure is rethrown as an Exception whose message names the faulty field and adds the
     * cause's message, so a dialog can show it directly. The checks run in order XPath,
     * expression, markup, and stop at the first error.
     */
    public void validateData(boolean isSingleValue) throws Exception {
        try {
            // With isSingleValue false the XPath is not compiled here at all, so a syntax error
            // surfaces only when it is evaluated.
            if (isSingleValue)
                if (!MainXPath.compile(xpath).checkNodeListResult())
                    throw new Exception("Node Set result expected!");
        } catch (ParseException pe) {
            throw new Exception("Invalid XPath in the field 'Apply to' !\n" + pe.getMessage());
        }

        if (type == ReplaceDialog.TOKENIZER_MODE) {
            try {
                // The expression and markup are compiled together into one automaton using the
                // engine's shared TripleFSAEngine.se; in simple mode no automaton is built.
                this.setFa(CharFDA.buildFDAIndexes(new Object[] {expr}, new Object[] {markUp}, TripleFSAEngine.se, false));
            } catch (Exception e) {
                throw new Exception("Invalid search expression!\n" + e.getMessage());
            }
        }

        try {
            XMLParser parser = new XMLParser();
            // The markup is parsed against textreplacequery.dtd into a throwaway empty document,
            // only to prove it is well formed and valid; the parse result is discarded.
            parser.parseString(Loader.getEmptyDocument(), markUp, ClarkEditor.MEMORY.getDTD("textreplacequery.dtd"));
        } catch (Exception e) {
            throw new Exception("Invalid replacing string!\n" + e.getMessage());
        }
    }

    public void mark(Node node, String DTDName, LinkedList startList, LinkedList endList) {
        ApplySimpleTFSA.applyTFSAMark(node, this, DTDName, startList, endList);
    }
}
