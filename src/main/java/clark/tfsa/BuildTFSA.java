/*
 * Turns a grammar's preprocessed rule lists into three automatons: a body, a left context and a
 * right context. createFDA first test-parses every distinct return-markup string as XML. It then
 * compiles the one-character variables into grammar trees and, for each rule list, scans for loop
 * operators to choose a cyclic or non-cyclic build. The body is built from its own rules; the
 * first context is then built from the return objects of the body's final states, and the second
 * context from those of the first, so both contexts are indexed by body rule number. A Hashtable
 * of multi-return objects and each build's own index counter give final states reached by several
 * rules keys beyond the rule indexes.
 */
package clark.tfsa;

import clark.editor.ClarkEditor;
import clark.fa.CharFDA;
import clark.fa.Dictionary;
import clark.fa.builder.Automaton;
import clark.fa.builder.GrammarTreeNode;
import clark.fa.builder.OptimizeGrammarTree;
import clark.fa.builder.PreProcess;
import clark.fa.builder.minimizeFSA.MinimDetermFSA;
import clark.loader.Loader;
import clark.loader.XMLParser;
import clark.w3c.dom.Document;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

/**
 * BuildTFSA builds the three automatons used by the TripleFSAEngine:
 * the main (NP) automaton and the left and right context automatons.
 * The rules are already preprocessed. For each automaton:
 * - find if the rules contain cycles
 * - for each rule build its parse tree (CharFDA.createParseTree());
 *   dictionary-compatible rules go into a Dictionary, the others are
 *   built into an automaton (CharFDA.buildRE())
 * - merge the dictionary into the automaton, if both exist
 * - determinize and minimize the automaton
 */
public class BuildTFSA  {

    /**
     * Passed to buildContext as both reverseLcRules and ownDefaultFlag. A left-context build
     * therefore passes true as the reverse flag of createParseTree, writes each rule before the
     * index marker and minimizes with !true, which is VARIABLE_SHORTES; a right-context build gets
     * the opposite on all three.
     */
    private static final boolean LEFT_CONTEXT = true;
    private static final boolean RIGHT_CONTEXT = false;

    /**
     * Third argument to MinimDetermFSA.minimize; buildBody always passes VARIABLE_SHORTES, while
     * buildContext passes !reverseLcRules.
     */
    public static final boolean VARIABLE_SHORTES = false;
    public static final boolean VARIABLE_LONGES = true;

    /**
     * Builds and returns the automatons in fixed slots, [0] body, [1] left context and [2] right
     * context, whichever context is compiled first. cleanRulesInPrioritizedOrder holds the left,
     * body, right and return-markup lists at indexes 0 to 3, and vars holds the parallel vectors
     * read by compileVariables. Markup errors are thrown before any automaton is built, and a
     * failing rule surfaces as a GrammarException carrying its list index. ownDefaultFlag true
     * (LEFT_CONTEXT) builds the left context before the right one.
     */
    public static Automaton[] createFDA(String entitledGrammarName, boolean ownDefaultFlag,
                                        LinkedList[] cleanRulesInPrioritizedOrder, Vector[] vars) throws Exception {

        // Empty document used only as the target when checkRM test-parses each markup string.
        Document dynamicNullDocument = Loader.getEmptyDocument();

        LinkedList lcRules = cleanRulesInPrioritizedOrder[0];
        LinkedList npRules = cleanRulesInPrioritizedOrder[1];
        LinkedList rcRules = cleanRulesInPrioritizedOrder[2];
        LinkedList returnMarkUp = cleanRulesInPrioritizedOrder[3];

        // if at least one error => throw exeptions
        checkRM(returnMarkUp, entitledGrammarName, dynamicNullDocument);

        // One buffer is passed to every buildRE call of all three builds, so whatever buildRE
        // stores there for one automaton is still present for the next.
        Hashtable expensiveLoopBuffer = new Hashtable();
        // complete variables (by values)
        Hashtable completeVariables = new Hashtable();
        // set when a variable value contains '#'
        boolean[] AddFslBackedges = new boolean[1];


        // Held in a one-element array so compileVariables can set it; every checkForCycles call
        // below reads it as addBEforLoop, which is why variables must be compiled before any rule
        // set is scanned.
        AddFslBackedges[0] = false;

        ClarkEditor.clarkFrame.setStatus("Compiling Grammar: " + entitledGrammarName + "! Compiling Variables!");
        Hashtable charToVariable = compileVariables(vars, completeVariables, AddFslBackedges);

        Automaton[] block = new Automaton[3];
        // used to hold return objects for final states shared by several rules
        Hashtable multiReturnObjectsBuffer = new Hashtable();
        boolean hasExpensiveLoops;
        LinkedList npCleanRules = npRules;

        ListIterator npI = npCleanRules.listIterator();
        hasExpensiveLoops = false;

        // One cyclic rule marks the whole set as cyclic, so the scan stops at the first hit; an
        // empty list stays non-cyclic.
        while (npI.hasNext() && !hasExpensiveLoops) {
            if (checkForCycles((String) npI.next(), AddFslBackedges[0])) {
                hasExpensiveLoops = true;
            }
        }

        ClarkEditor.clarkFrame.setStatus("Compiling Grammar: " + entitledGrammarName + "! Compiling "
                + (hasExpensiveLoops ? "cyclic" : "non-cyclic") + " main automation!");

        // Body rules are tagged with their Integer positions, and the context builds later read
        // these back as rule indexes; the empty list passed for return markup is not read.
        block[0] = buildBody(entitledGrammarName, npCleanRules, multiReturnObjectsBuffer,
                new LinkedList(), completeVariables, hasExpensiveLoops, expensiveLoopBuffer);

        block[0].setHTVarMatch(charToVariable);
        ClarkEditor.runGC(false);

        if (ownDefaultFlag == LEFT_CONTEXT) {    // "Left-first"
            // The body's final-state return objects become the rule indexes of the left context,
            // so a left rule is paired with the body rule at the same position; for example, a
            // body final state returning 2 compiles lcRules.get(2).
            LinkedList cycledStatesNP = preparePrefix(block[0]);
            // check for cycles first
            hasExpensiveLoops = false;
            ListIterator lcI = lcRules.listIterator();

            while (lcI.hasNext() && !hasExpensiveLoops) {
                if (checkForCycles((String) lcI.next(), AddFslBackedges[0])) {
                    hasExpensiveLoops = true;
                }
            }

            ClarkEditor.clarkFrame.setStatus("Compiling Grammar: " + entitledGrammarName + "! Compiling "
                    + (hasExpensiveLoops ? "cyclic" : "non-cyclic") + " left context automation!");
            // Built with null markup so its Dictionary and determinize still use the multi-return
            // buffer, and its final states keep Integer keys that the right-context build can
            // read.
            block[1] = buildContext(lcRules, multiReturnObjectsBuffer, cycledStatesNP, null,
                    completeVariables, expensiveLoopBuffer, hasExpensiveLoops, LEFT_CONTEXT, LEFT_CONTEXT);
            block[1].setHTVarMatch(charToVariable);
            ClarkEditor.runGC(false);

            // check for cycles first
            hasExpensiveLoops = false;
            // Final-state return objects of the left context drive the right context, so in this
            // order only the right context receives returnMarkUp and ends with markup strings as
            // return objects.
            LinkedList cycledStatesLC = preparePrefix(block[1]);

            ListIterator rcI = rcRules.listIterator();
            while (rcI.hasNext() && !hasExpensiveLoops) {
                if (checkForCycles((String) rcI.next(), AddFslBackedges[0])) {
                    hasExpensiveLoops = true;
                }
            }

            ClarkEditor.clarkFrame.setStatus("Compiling Grammar: " + entitledGrammarName + "! Compiling "
                    + (hasExpensiveLoops ? "cyclic" : "non-cyclic") + " right context automation!");
            block[2] = buildContext(rcRules, multiReturnObjectsBuffer, cycledStatesLC, returnMarkUp,
                    completeVariables, expensiveLoopBuffer, hasExpensiveLoops, RIGHT_CONTEXT, RIGHT_CONTEXT);

            block[2].setHTVarMatch(charToVariable);
            ClarkEditor.runGC(false);

        } else {                    // "Right-first"
            // 1. compile RC related to NP
            LinkedList cycledStatesNP = preparePrefix(block[0]);

            // check for cycles first
            hasExpensiveLoops = false;

            ListIterator rcI = rcRules.listIterator();

            while (rcI.hasNext() && !hasExpensiveLoops) {
                if (checkForCycles((String) rcI.next(), AddFslBackedges[0])) {
                    hasExpensiveLoops = true;
                }
            }

            ClarkEditor.clarkFrame.setStatus("Compiling Grammar: " + entitledGrammarName + "! Compiling "
                    + (hasExpensiveLoops ? "cyclic" : "non-cyclic") + " right context automation!");

            // Mirror of the left-first path: the right context is built first from the body's
            // final states, with null markup so its return objects stay Integer keys for the left
            // context.
            block[2] = buildContext(rcRules, multiReturnObjectsBuffer, cycledStatesNP, null,
                    completeVariables, expensiveLoopBuffer, hasExpensiveLoops, RIGHT_CONTEXT, RIGHT_CONTEXT);


            block[2].setHTVarMatch(charToVariable);
            ClarkEditor.runGC(false);

            // 2. compile LC related to RC

            // check for cycles first
            hasExpensiveLoops = false;
            LinkedList cycledStatesRC = preparePrefix(block[2]);

            ListIterator lcI = lcRules.listIterator();
            while (lcI.hasNext() && !hasExpensiveLoops) {
                if (checkForCycles((String) lcI.next(), AddFslBackedges[0])) {
                    hasExpensiveLoops = true;
                }
            }

            ClarkEditor.clarkFrame.setStatus("Compiling Grammar: " + entitledGrammarName + "! Compiling "
                    + (hasExpensiveLoops ? "cyclic" : "non-cyclic") + " left context automation!");

            // The left context is built last here, so it gets returnMarkUp and is determinized
            // without the multi-return buffer.
            block[1] = buildContext(lcRules, multiReturnObjectsBuffer, cycledStatesRC, returnMarkUp,
                    completeVariables, expensiveLoopBuffer, hasExpensiveLoops, LEFT_CONTEXT, LEFT_CONTEXT);

            block[1].setHTVarMatch(charToVariable);
            ClarkEditor.runGC(false);
        }

        // Status is cleared only when the frame exists and is visible.
        if (ClarkEditor.clarkFrame != null) {
            if (ClarkEditor.clarkFrame.isVisible()) {
                ClarkEditor.clarkFrame.clearStatus();
            }
        }

        return block;
    }

    /**
     * Collects the return object of every final state in the set's iteration order; buildContext
     * casts each of these to Integer.
     */
    private static LinkedList preparePrefix(Automaton fda) {
        Set k = fda.getFinalStates();
        LinkedList cycledStates = new LinkedList();
        for (Integer i : (Set<Integer>)k) {
            cycledStates.add(fda.getReturnObject(i.intValue()));
        }
        return cycledStates;
    }

    /**
     * Each distinct markup string is parsed once into the empty document. Duplicates are skipped
     * after being counted, so rulesSize stays the string's position in the full list, and a
     * GrammarException reports that position with column 3.
     */
    private static void checkRM(LinkedList rmRules, String entitledGrammarName, Document dynamicNullDocument) throws GrammarException {

        String markupR = null;

        ClarkEditor.clarkFrame.setStatus("Compiling Grammar: " + entitledGrammarName + "! Checking return mark-up!");

        // Starts at -1 and is incremented first inside the try, so the first entry is 0 and a
        // failing entry reports its own index.
        int rulesSize = -1;
        HashSet uniqueInput = new HashSet(rmRules.size());
        XMLParser xmlParser = new XMLParser();

        ListIterator rmI = rmRules.listIterator();

        while (rmI.hasNext()) {
            try {
                rulesSize++;

                markupR = (String) rmI.next();

                if (uniqueInput.contains(markupR)) {
                    continue; // next
                }

                uniqueInput.add(markupR);

                xmlParser.parseString(dynamicNullDocument, markupR, null);

            } catch (Exception e) {
                // A null message is passed through unchanged; a message without "at line", or
                // without a comma after it, is thrown as is.
                if (e.getMessage() != null) {
                    String msg = e.getMessage();
                    // Cuts the text from "at line" up to the next comma. For example, "Bad tag at
                    // line 1, column 5" becomes "Bad tag , column 5".
                    int pos = msg.indexOf("at line");
                    int sp = (pos != -1) ? msg.indexOf(",", pos) : -1; // clean message
                    if (sp != -1) {
                        String msg0 = msg.substring(0, pos);
                        String msg1 = msg.substring(sp);
                        msg = msg0.concat(msg1);
                        throw new GrammarException(msg, rulesSize, 3);
                    } else {
                        throw new GrammarException(msg, rulesSize, 3);
                    }
                } else {
                    throw new GrammarException(e.getMessage(), rulesSize, 3);
                }
            }
        }
    }

    // returns table with key char & value the original string of the variable
    public static Hashtable compileVariables(Vector[] vars, Hashtable fullIdealizedVariables,
                                             boolean[] AddFslBackedges) throws Exception {

        int i;
        LinkedList tempV;
        LinkedList tempPV;
        GrammarTreeNode tmpG, tmpGPV, tree;
        Hashtable charToRekCleanedOnBasisOfVariable = new Hashtable();
        Object[] OA;

        // Row i gives a name in vars[0], values in vars[1], previous values in vars[2] and the
        // original string in vars[3]. A name must be exactly one character and unique, so "ab" on
        // the first row throws "Incorrect variable name ab on row 1 !". Each accepted name is
        // stored in fullIdealizedVariables as {tree, original string}.
        for (i = 0; i < vars[0].size(); i++) {
            String k = (String) vars[0].get(i);

            if (k.length() == 0) {
                throw new Exception("Empty variable name on row " + (i + 1) + " !");
            }

            if (k.length() > 1) {
                throw new Exception("Incorrect variable name " + k + " on" +
                        " row " + (i + 1) + " !");
            } else {
                if (fullIdealizedVariables.containsKey(k)) {
                    throw new Exception("Variable " + k + " defined more" +
                            " than once!");
                } else {
                    tempV = (LinkedList) vars[1].get(i);   // compile values
                    tempPV = (LinkedList) vars[2].get(i);  // compile previous values

                    // An empty value list is given one entry, which the caller's list keeps.
                    // compileVarValue then takes its one-value path, which returns that entry
                    // without the emptiness check or preprocessing.
                    if (tempV.size() == 0) {
                        tempV.add("%#"); // simulate empty set
                    }

                    tmpG = compileVarValue(k, tempV, AddFslBackedges, false);
                    tmpGPV = compileVarValue(k, tempPV, AddFslBackedges, true);

                    // With previous values, the tree becomes a "-" node whose children are the
                    // values tree and then the previous-values tree; optUnarNormNegation rewrites
                    // the result either way.
                    if (tmpGPV == null) { // only if vars[2].get(i) is empty
                        tree = tmpG;
                    } else {
                        tree = new GrammarTreeNode("-");
                        tree.add(tmpG);
                        tree.add(tmpGPV);
                    }

                    tree = OptimizeGrammarTree.optUnarNormNegation(tree, true);

                    OA = new Object[2];
                    OA[0] = tree;
                    OA[1] = vars[3].get(i); // original string value for var char
                    fullIdealizedVariables.put(k, OA);
                    // The returned table is keyed by Character, while fullIdealizedVariables is
                    // keyed by the one-character String.
                    charToRekCleanedOnBasisOfVariable.put(new Character(k.charAt(0)), vars[3].get(i));
                }
            }
        }

        return charToRekCleanedOnBasisOfVariable;
    }

    /**
     * Returns null for no values and a bare leaf for one value. For two or more values, a "|" node
     * gets one child per value, each checked by checkForEmptyVariableValues and passed through
     * PreProcess.ppcs. With lcProcess true every leaf string is wrapped in '\016' at both ends;
     * for example, a single value ab gives the leaf '\016'+"ab"+'\016'.
     */
    private static GrammarTreeNode compileVarValue(String varName, LinkedList varValue,
                                                   boolean[] AddFslBackedges, boolean lcProcess) throws Exception {
        int j;
        String tmpS;
        // Built up front but used only on the multi-value path.
        GrammarTreeNode tmpG = new GrammarTreeNode("|");

        if (varValue.size() == 0) {
            return null;
        }

        if (varValue.size() == 1) {
            if (lcProcess) {
                return new GrammarTreeNode('\016' + ((String) varValue.get(0)) + '\016');
            } else {
                return new GrammarTreeNode((String) varValue.get(0)); // trivial case
            }
        }

        for (j = 0; j < varValue.size(); j++) {
            tmpS = (String) varValue.get(j);

            checkForEmptyVariableValues(varName, tmpS, AddFslBackedges);
            // The value is wrapped in double quotes for ppcs, and the first and last characters of
            // the result are then cut off.
            tmpS = PreProcess.ppcs('"' + tmpS + '"', null);
            tmpS = tmpS.substring(1, tmpS.length() - 1); // unquote

            if (lcProcess) {
                tmpG.add(new GrammarTreeNode('\016' + tmpS + '\016'));
            } else {
                tmpG.add(new GrammarTreeNode(tmpS));
            }
        }

        return tmpG;
    }

    /**
     * Rejects a value in which every character is '#' or '@', including a zero-length value; for
     * example, #@# throws while a# passes. Any '#' sets AddFslBackedges[0] to true, and nothing
     * here resets it.
     */
    private static void checkForEmptyVariableValues(String varName, String varValue,
                                                    boolean[] AddFslBackedges) throws Exception {
        int i;
        boolean isEmpty = true;

        for (i = 0; i < varValue.length(); i++) {
            // After the first other character the emptiness test stops, but the loop continues so
            // that a later '#' still sets the flag.
            if (isEmpty) {
                if ((varValue.charAt(i) != '#') && (varValue.charAt(i) != '@')) {
                    isEmpty = false;
                }
            }

            if (varValue.charAt(i) == '#') {
                AddFslBackedges[0] = true;
            }
        }

        if (isEmpty) {
            throw new Exception("Variable " + varName + " has value " + varValue + " that can be empty!");
        }
    }

    /**
     * Each trimmed rule's position in the list is its return object. An empty rule, a parse or
     * build failure, or an empty list throws a GrammarException with column 1; an empty list
     * reports index -1. Dictionary-compatible trees go into one shared Dictionary, and the others
     * are built into one automaton. If only dictionary rules exist, the Dictionary itself is
     * returned without determinizing; otherwise the dictionary is merged in and the result is
     * determinized and minimized.
     */
    public static Automaton buildBody(String entitledGrammarName, LinkedList npCleanRulesInPrioritizedOrder,
                                      Hashtable retObjNpBuffer, LinkedList returnMarkupNP, Hashtable fullIdealizedVariables,
                                      boolean rulesLoops, Hashtable expensiveLoopBuffer) throws Exception {

        Automaton fda = null;
        Dictionary da = null;

        Hashtable dynamicHashtableObtainForExRExFSM = new Hashtable();
        HashSet deferredNCurrentState = new HashSet();
        GrammarTreeNode tree;
        int rulesSize = -1;
        int[] globalIndex = new int[1];

        // For example, 5 rules use return objects 0 to 4 and keys start at 5; the one-element
        // array lets the Dictionary, adoptRoot and determinize work on one counter.
        globalIndex[0] = npCleanRulesInPrioritizedOrder.size(); // multi return keys start after the rule indexes

        ListIterator np = npCleanRulesInPrioritizedOrder.listIterator();

        while (np.hasNext()) {
            String cell = ((String) np.next()).trim();
            rulesSize++;

            if (cell.length() == 0) {
                throw new GrammarException("Cell is empty!", rulesSize, 1);
            }

            try { // check in TFSA-context
                tree = CharFDA.createParseTree(cell, TripleFSAEngine.se, false, fullIdealizedVariables);

                if (tree.isDictionaryCompatible()) {
                    if (da == null) {
                        da = new Dictionary();
                        da.setMultiReturnObjects(retObjNpBuffer, globalIndex);
                    }

                    addRuleToDictionary(da, tree, new Integer(rulesSize));
                } else {
                    if (fda == null) {
                        fda = CharFDA.createAutomation();
                    }

                    // buildRE returns a state for the rule, which is collected and later tied to
                    // the root by adoptRoot rather than here.
                    int s = CharFDA.buildRE(fda, tree, new Integer(rulesSize), fullIdealizedVariables,
                            dynamicHashtableObtainForExRExFSM, expensiveLoopBuffer);
                    deferredNCurrentState.add(Integer.valueOf(s));
                }

            } catch (Exception exc) {
                // The cause is printed and replaced by a GrammarException pointing at the failing
                // rule.
                exc.printStackTrace();
                throw new GrammarException(exc.getMessage(), rulesSize, 1);
            }
        }

        ClarkEditor.clarkFrame.setStatus("Compiling Grammar: " + entitledGrammarName
                + "! Compiling cyclic main automation! Merging rules!");

        if (fda != null) {
            if (da != null) {
                // adoptFDA returns a map from dictionary state to automaton state. The mapped
                // dictionary root is queued with the rule states so dictionary words are also
                // reached from the root.
                int statemap[] = fda.adoptFDA(da);

                deferredNCurrentState.add(Integer.valueOf(statemap[da.getRootState()]));
            }

            adoptRoot(fda, deferredNCurrentState, retObjNpBuffer, globalIndex);

            Automaton havenAutomaton = CharFDA.createAutomation();

            // Determinizes into the fresh automaton, then hands the returned array and that
            // automaton to minimize, whose result replaces fda.
            int[] stateStable = MinimDetermFSA.determinize(fda, havenAutomaton, retObjNpBuffer, rulesLoops, globalIndex, null);

            fda = MinimDetermFSA.minimize(stateStable, havenAutomaton, BuildTFSA.VARIABLE_SHORTES);

            return fda;
        } else {
            if (da == null) {
                throw new GrammarException("No main rules!", rulesSize, 1);
            }
            // Dictionary-only grammars skip determinize and minimize; optimizeSpace is called on
            // the finished dictionary.
            da.optimizeSpace();

            return da;
        }
    }


    /**
     * Adopts every queued state into the root; each call gets a stack holding only the root state
     * and a fresh empty list, and HashSet order decides the adoption order.
     */
    private static void adoptRoot(Automaton fda, HashSet defesBuffer,  Hashtable retObjNpBuffer, int[] globalIndex) {

        LinkedList bufferZeroStack = new LinkedList();

        bufferZeroStack.add(Integer.valueOf(fda.getRootState()));

        for (Integer flI : (HashSet<Integer>)defesBuffer) {
            fda.adoptState(bufferZeroStack, flI, true, globalIndex, retObjNpBuffer, new LinkedList());
        }
    }

    /**
     * Builds a context automaton from the return objects of the automaton built just before it.
     * Each Integer below nSegment.size() names one rule, and any other Integer is a key whose npRO
     * entry lists several rule indexes. Every rule becomes a cell joining the context rule to a
     * quoted marker of the Integer read; for example, index 2 with rule abc gives (abc),"2" for a
     * left context and "2",(abc) for a right one. With returnMarkupPR, its entry at the rule index
     * is the return object; otherwise the index itself is. Errors report the rule index with
     * column 0.
     */
    public static Automaton buildContext(LinkedList nSegment, Hashtable npRO,
                                         LinkedList ruleIndexes, LinkedList returnMarkupPR, Hashtable fullIdealizedVariables,
                                         Hashtable expensiveLoopBuffer, boolean rulesLoops, boolean reverseLcRules,
                                         boolean ownDefaultFlag) throws Exception {

        Automaton fda = null;
        Dictionary da = null;

        Hashtable dynamicHashtableObtainForExRExFSM = new Hashtable();
        HashSet deferredNCurrentState = new HashSet();
        GrammarTreeNode tree;
        Object tmpR;

        int[] globalIndex = new int[1];

        // For example, with 4 context rules, multi-return keys start at 5.
        globalIndex[0] = nSegment.size()+1;

        ListIterator ruleMapI = ruleIndexes.listIterator();

        while (ruleMapI.hasNext()) {
            Integer obx_tmpR = (Integer) ruleMapI.next();
            int rulesSize = obx_tmpR.intValue();

            if (rulesSize < nSegment.size()) { // a single rule index
                String cell = "\"" + rulesSize + "\"";
                String contextRule;

                if (ownDefaultFlag) {    // left context precedes the marker
                    contextRule = "(" + ((String) nSegment.get(rulesSize)) + "),";
                } else {
                    contextRule = ",(" + ((String) nSegment.get(rulesSize)) + ")";
                }

                // an empty context rule leaves only the marker
                if (contextRule.length() > 3) {
                    if (ownDefaultFlag) {
                        cell = contextRule + cell;
                    } else {
                        cell = cell + contextRule;
                    }
                }

                // Markup is looked up by the same index as the rule, so the markup list must reach
                // every rule index used.
                tmpR = (returnMarkupPR != null) ? returnMarkupPR.get(rulesSize) : new Integer(rulesSize);

                try { // check in TFSA-context
                    tree = CharFDA.createParseTree(cell, TripleFSAEngine.se, reverseLcRules, fullIdealizedVariables);

                    if (tree.isDictionaryCompatible()) {
                        if (da == null) {
                            da = new Dictionary();

                            // When markup is used, the dictionary is given neither npRO nor the
                            // counter.
                            if (returnMarkupPR == null) {
                                da.setMultiReturnObjects(npRO, globalIndex);
                            }
                        }

                        addRuleToDictionary(da, tree, tmpR);
                    } else {
                        if (fda == null) {
                            fda = CharFDA.createAutomation();
                        }

                        int s = CharFDA.buildRE(fda, tree, tmpR, fullIdealizedVariables,
                                dynamicHashtableObtainForExRExFSM, expensiveLoopBuffer);

                        deferredNCurrentState.add(Integer.valueOf(s));
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                    // Column 0 marks a context-rule error, against column 1 for body rules.
                    throw new GrammarException(exc.getMessage(), rulesSize, 0);
                }
            } else { // key of several rules sharing one final state
                // The marker in each cell is the shared key, not the nested rule index; for
                // example, key 6 listing rules 1 and 3 compiles rules 1 and 3, each beside "6".
                ListIterator ruleNumberI = ((LinkedList) npRO.get(obx_tmpR)).listIterator();

                while (ruleNumberI.hasNext()) {
                    int nestedObx_rulesSize = ((Integer) ruleNumberI.next()).intValue();

                    String cell = "\"" + rulesSize + "\"";
                    String contextRule;

                    if (ownDefaultFlag) {    // left context precedes the marker
                        contextRule = "(" + ((String) nSegment.get(nestedObx_rulesSize)) + "),";
                    } else {
                        contextRule = ",(" + ((String) nSegment.get(nestedObx_rulesSize)) + ")";
                    }

                    // an empty context rule leaves only the marker
                    if (contextRule.length() > 3) {
                        if (ownDefaultFlag) {
                            cell = contextRule + cell;
                        } else {
                            cell = cell + contextRule;
                        }
                    }

                    tmpR = (returnMarkupPR != null) ? returnMarkupPR.get(nestedObx_rulesSize)
                            : new Integer(nestedObx_rulesSize);

                    try { // check in TFSA-context
                        tree = CharFDA.createParseTree(cell, TripleFSAEngine.se, reverseLcRules, fullIdealizedVariables);

                        if (tree.isDictionaryCompatible()) {
                            if (da == null) {
                                da = new Dictionary();

                                if (returnMarkupPR == null) {
                                    da.setMultiReturnObjects(npRO, globalIndex);
                                }
                            }

                            addRuleToDictionary(da, tree, tmpR);
                        } else {
                            if (fda == null) {
                                fda = CharFDA.createAutomation();
                            }

                            int s = CharFDA.buildRE(fda, tree, tmpR, fullIdealizedVariables,
                                    dynamicHashtableObtainForExRExFSM, expensiveLoopBuffer);

                            deferredNCurrentState.add(Integer.valueOf(s));
                        }
                    } catch (Exception exc) {
                        throw new GrammarException(exc.getMessage(), nestedObx_rulesSize, 0);
                    }
                }
            }
        }

        ClarkEditor.clarkFrame.setStatus("Compiling Grammar: context! Compiling cyclic main automation! Merging rules!");
        if (fda != null) {

            if (da != null) {
                    int[] statemap = fda.adoptFDA(da);

                    deferredNCurrentState.add(Integer.valueOf(statemap[da.getRootState()]));
            }

            adoptRoot(fda, deferredNCurrentState, npRO, globalIndex);

            Automaton havenAutomaton = CharFDA.createAutomation();

            int[] stateStable;

            // In both branches the choice depends only on returnMarkupPR: with markup, determinize
            // gets no buffer or counter; without it, determinize gets npRO and this build's
            // globalIndex.
            if (ownDefaultFlag == BuildTFSA.LEFT_CONTEXT) {
                if (returnMarkupPR != null) {
                    stateStable = MinimDetermFSA.determinize(fda, havenAutomaton, null, rulesLoops, null, null);
                } else {
                    stateStable = MinimDetermFSA.determinize(fda, havenAutomaton, npRO, rulesLoops, globalIndex, null);
                }
            } else {
                if (returnMarkupPR != null) {
                    stateStable = MinimDetermFSA.determinize(fda, havenAutomaton, null, rulesLoops, null, null);
                } else {
                    stateStable = MinimDetermFSA.determinize(fda, havenAutomaton, npRO, rulesLoops, globalIndex, null);
                }
            }

            // !reverseLcRules gives VARIABLE_SHORTES for a left context and VARIABLE_LONGES for a
            // right one.
            fda = MinimDetermFSA.minimize(stateStable, havenAutomaton, !reverseLcRules);

            return fda;
        } else {
            // With no non-dictionary rule, the context is returned as its Dictionary with no
            // merge, determinize or minimize.
            da.optimizeSpace();

            return da;
        }
    }

    // true if the rule contains an unescaped loop operator
    public static boolean checkForCycles(String cell, boolean addBEforLoop) {
        int i, j = 110;
        char c;

        // Outside quotes, '+' and '*' count even when escaped, while '#', and '&' when
        // addBEforLoop is set, count only without a preceding '^'. Inside a quoted block only '#'
        // and '&' are tested. For example, ab# and a+ give true, ^# and "a+b" give false, and "x&"
        // gives true only with the flag.
        for (i = 0; i < cell.length(); i++) {
            c = cell.charAt(i);

            if ((c == '+') || (c == '*')) {
                return true;
            }

            // A quote preceded by '^' opens nothing and is skipped like an ordinary character.
            if (c == '"') {
                if ((i == 0) || (cell.charAt(i - 1) != '^')) {
                    // scan the quoted block up to its unescaped closing quote
                    i++;

                    // An unterminated quote is scanned to the end of the rule.
                    while (i < cell.length()) {
                        if ((cell.charAt(i) == '"') && (cell.charAt(i - 1) != '^')) {
                            break;
                        }

                        c = cell.charAt(i);

                        if (((c == '#') || ((c == '&') && addBEforLoop))
                               && (cell.charAt(i - 1) != '^')) {
                            return true;
                        }

                        i++;
                    }
                }

                // the loop increment skips the closing quote
                continue;
            }

            if (((c == '#') || ((c == '&') && addBEforLoop))
                   && ((i == 0) || (cell.charAt(i - 1) != '^'))) {
                return true;
            }
        }

        return false;
    }


    /**
     * Every word gets the same return object r. A leaf adds its own string, and any other node
     * adds the user object of each direct child; for example, a "|" node with children ab and cd
     * adds both words.
     */
    public static void addRuleToDictionary(Dictionary out, GrammarTreeNode tree, Object r) throws Exception {
        if (tree.isLeaf()) {
            out.addWord(filterEscapedSymbols(tree.getUserObject()), r);
        } else {
            ListIterator gTNI = tree.getChildren().listIterator();
            while (gTNI.hasNext()) {
                out.addWord(filterEscapedSymbols(((GrammarTreeNode) gTNI.next()).getUserObject()), r);
            }
        }
    }

    // drops the escape character '^' and keeps the symbol following it
    private static String filterEscapedSymbols(String s) {
        // Strings without '^' are returned as is.
        if (s.indexOf("^") == -1) {
            return s;
        }

        StringBuffer sb = new StringBuffer(s.length());

        // The character after each '^' is copied even if it is another '^', so a^^b becomes a^b
        // and ^+x becomes +x.
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '^') {
                i++;
                sb.append(s.charAt(i));
            } else {
                sb.append(s.charAt(i));
            }
        }

        return sb.toString();
    }
}
