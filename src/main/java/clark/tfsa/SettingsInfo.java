/*
 * Holds the settings of one TFSA run: corpus and grammar names, match and context flags,
 * tokenizer, filter and XPath strings, element-key data, and three matrices built from automata.
 * The automata come either from compileFSA, which builds them from a single expression, or from
 * validateData, which loads them by corpus and grammar name only when none are set yet.
 * validateData and validateDataSimple compile the key trees into compiledTrees, which
 * getCompiledEFData then returns alongside the raw key data. mark passes this object to ApplyTFSA,
 * so the settings must be validated before marking.
 */
package clark.tfsa;

import clark.fa.MatrixEx;
import clark.fa.builder.Automaton;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.GrammarDocumentManager;
import clark.sort.SortChild;
import clark.text.ClarkSelectInfo;
import clark.tfsa.tfsaio.ALoader;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.LinkedList;
import java.util.Vector;

public class SettingsInfo implements ClarkSelectInfo {
    private String corpusName, grammarName;
    private boolean bContext;
    private int match;
    /**
     * Two flags, both true after construction; setBool writes any index, so an index outside 0 or
     * 1 throws ArrayIndexOutOfBoundsException.
     */
    private boolean[] bools;
    private String tokenizer;
    private String filter;
    private String xpath;
    private boolean normalize;
    /**
     * Three parallel lists ordered as keys, trees and filters; each entry of the trees list is
     * itself a LinkedList handed to SortChild.compileTrees.
     */
    private LinkedList[] efdata;
    /**
     * One compiled entry per key, in key order; null until a validation compiles keys, and reset
     * to null when compiling any key fails.
     */
    private LinkedList compiledTrees;
    private boolean undo;
    /**
     * Exactly three matrices once set; while null, validateData loads a grammar, and once set,
     * validateData skips loading.
     */
    private MatrixEx[] ex;
    private boolean useBacktrack = false;

    public SettingsInfo() {
        bools = new boolean[2];
        efdata = new LinkedList[3];
        normalize = false;
        match = 0;
        bContext = false;
        for (int i = 0; i < bools.length; i++) {
            bools[i] = true;
        }
        tokenizer = "";
        filter = "";
        xpath = "";
        corpusName = grammarName = "";
        efdata[0] = new LinkedList();
        efdata[1] = new LinkedList();
        efdata[2] = new LinkedList();
        undo = false;
    }

    public void setUndo(boolean b) {
        undo = b;
    }

    public boolean getUndo() {
        return undo;
    }

    /**
     * Builds four filter lists in which only the second holds the expression and the fourth holds
     * the word marker "\w", with four empty vectors, then keeps the first three automata through
     * setFas. Because ex is then non-null, a later validateData skips the grammar lookup.
     */
    public void compileFSA(String en) throws Exception {
        LinkedList[] filters = new LinkedList[4];
        filters[0] = new LinkedList();
        filters[0].add("");
        filters[1] = new LinkedList();
        filters[1].add(en);
        filters[2] = new LinkedList();
        filters[2].add("");
        filters[3] = new LinkedList();
        filters[3].add("\\w");
        Vector[] efs = new Vector[4];
        efs[0] = new Vector();
        efs[1] = new Vector();
        efs[2] = new Vector();
        efs[3] = new Vector();
        Automaton[] automaton = BuildTFSA.createFDA("***auto_generated***", true, filters, efs);
        setFas(automaton);
        // the automaton does not come from a corpus
        corpusName = "";
        // marks an automaton compiled directly from the expression
        grammarName = "***auto_generated***";
    }

    /**
     * The array must hold at least three automata; any further ones are ignored, and each call
     * replaces ex with a new array.
     */
    public void setFas(Automaton[] fa) {
        ex = new MatrixEx[3];
        ex[0] = new MatrixEx(fa[0]);
        ex[1] = new MatrixEx(fa[1]);
        ex[2] = new MatrixEx(fa[2]);
    }

    public MatrixEx[] getFas() {
        return ex;
    }

    public void setBContext(boolean b1) {
        bContext = b1;
    }

    public void setMatch(int i) {
        match = i;
    }

    public void setBool(int i, boolean b) {
        (bools)[i] = b;
    }

    public void setTokenizer(String name) {
        (this).tokenizer = name;
    }

    public void setXPath(String name) {
        (this).xpath = name;
    }

    public void setEFData(LinkedList keys1, LinkedList trees, LinkedList filters) {
        efdata[0] = keys1;
        efdata[1] = trees;
        efdata[2] = filters;
    }

    public void setFilter(String name) {
        (this).filter = name;
    }

    public void setCorpusName(String name) {
        (this).corpusName = name;
    }

    public void setGrammarName(String name) {
        (this).grammarName = name;
    }

    public void setNormalize(boolean b) {
        normalize = b;
    }

    public String getCorpusName() {
        return (this).corpusName;
    }

    public String getGrammarName() {
        return (this).grammarName;
    }

    public String getTokenizer() {
        return (this).tokenizer;
    }

    public String getFilter() {
        return (this).filter;
    }

    public String getXPath() {
        return (this).xpath;
    }

    public boolean isNormalizing() {
        return normalize;
    }

    public boolean getBContext() {
        return bContext;
    }

    public boolean[] getBools() {
        return bools;
    }

    public int getMatch() {
        return match;
    }

    public int getMatchMode() {
        int i = 0;

        if (!this.grammarName.equals("***auto_generated***")) {
            if (!GrammarDocumentManager.getManager().getGrammarLeftToRight(corpusName, grammarName)) {
                i++;  // right-to-left
            }
        }
        if (this.bContext) {
            i += 2;
        }
        return i;
    }

    public LinkedList[] getEFData() {
        return efdata;
    }

    /**
     * Inserts the compiled trees between the raw trees and the filters: keys, trees, compiled
     * trees, filters; the third slot is null if no validation has compiled keys.
     */
    public LinkedList[] getCompiledEFData() {
        LinkedList[] d = new LinkedList[4];
        d[0] = efdata[0];
        d[1] = efdata[1];
        d[2] = compiledTrees;
        d[3] = efdata[2];
        return d;
    }

    /**
     * Checks run in a fixed order: the XPath expression when requested, then the key trees, then
     * the grammar, which is loaded only if no automata are set yet.
     */
    public void validateData(boolean xpathTConstraint) throws Exception {
        // the 'Apply to' XPath expression is only checked when requested
        if (xpathTConstraint) {
            if (xpath == null || xpath.trim().length() == 0) {
                throw new Exception("XPath expression in 'Apply to' field not specified!");
            }

            try {
                clark.xpath.GeneralNode mainXPath = MainXPath.compile(xpath);
                if (!mainXPath.checkNodeListResult()) {
                    throw new Exception("Node Set result expected!");
                }
            } catch (ParseException e) {
                throw new Exception("Invalid XPath expression in 'Apply to'!\n" + e.getMessage());
            }
        }

        // The counter is declared outside the loop so the error message can name the key whose
        // trees failed to compile.
        if (efdata[0].size() != 0) {
            int i = 0;
            compiledTrees = new LinkedList();
            try {
                for (i = 0; i < efdata[0].size(); i++) {
                    compiledTrees.add(SortChild.compileTrees((LinkedList) (efdata[1].get(i))));
                }
            } catch (Exception e) {
                compiledTrees = null;
                throw new Exception("Error on parsing key for element "
                        + efdata[0].get(i) + " !\n" + e.getMessage());
            }
        }

        if (ex != null)  // the automaton has already been set
        {
            return;
        }

        // From here on the grammar must come from a corpus, so the corpus name, its validity and
        // the grammar's availability are checked before loading.
        if (corpusName.equals("")) {
            throw new Exception("Missing corpus name in the 'Grammar' field!");
        }

        if (!GrammarDocumentManager.getManager().isValidCorpusName(corpusName)) {
            throw new Exception("Corpus name '" + corpusName + "' is invalid!");
        }

        if (!GrammarDocumentManager.getManager().isAvailable(corpusName, grammarName)) {
            String name = DocumentUtils.unifyCorpusAndDoc(corpusName, grammarName);
            throw new Exception("Grammar name '" + name + "' is invalid!");
        }

        // A null result means the automata could not be loaded, so ex stays null and a later call
        // tries again.
        Automaton[] faa = ALoader.loadFAS(corpusName, grammarName);
        if (faa == null) {
            throw new Exception("Grammar query cannot be executed!");
        }
        setFas(faa);
    }

    public void validateDataSimple() throws Exception {
        // compiles only the EF keys, without checking XPath or grammar

        if (efdata[0].size() != 0) {
            int i = 0;
            compiledTrees = new LinkedList();
            try {
                // Uses the same key compilation as validateData, so callers that already have
                // automata or need no XPath can prepare keys alone.
                for (i = 0; i < efdata[0].size(); i++) {
                    compiledTrees.add(SortChild.compileTrees((LinkedList) (efdata[1].get(i))));
                }
            } catch (Exception e) {
                compiledTrees = null;
                throw new Exception("Error on parsing key for element "
                        + efdata[0].get(i) + " !\n" + e.getMessage());
            }
        }
    }

    @Override
    public void mark(Node n1, String txt, LinkedList tagNames, LinkedList attNames) {
        // Marking is left entirely to ApplyTFSA, which reads the settings from this object.
        ApplyTFSA.applyTFSAMark(n1, this, txt, tagNames, attNames);
    }

    @Override
    public String toString() {
        return "corpusName=" + corpusName + "grammarName=" + grammarName
                + "; bContext=" + bContext
                + "; match=" + match
                + "; bools=[" + bools[0] + ", " + bools[1]
                + "; tokenizer=" + tokenizer
                + "; filter="+ filter
                + "; xpath=" + xpath
                + "; normalize=" + normalize
                + "; compiledTrees="+ compiledTrees
                + "; undo="+ undo;
    }

    /**
     * False by default; this class only stores the flag and never reads it itself.
     */
    public boolean isUsingBacktracking() {
        return this.useBacktrack;
    }

    public void setUsingBacktracking(boolean backtrack) {
        this.useBacktrack = backtrack;
    }

}
