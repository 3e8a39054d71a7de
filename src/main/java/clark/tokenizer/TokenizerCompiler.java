package clark.tokenizer;

import clark.fa.CharFDA;
import clark.fa.MatrixEx;
import clark.fa.builder.Automaton;
import clark.fa.builder.minimizeFSA.MinimDetermFSA;
import clark.memory.Memory;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class handles all the hard work of compilation
 */

public class TokenizerCompiler {

    /**
     * @return a list with all the sons the current tokenizer has, that means
     *         all the tokenizers that have as parent the current tokenizer
     */
    public static LinkedList getSons(Tokenizer toke, Memory knowledge) {
        Enumeration enm = knowledge.getTokenizersNames();
        LinkedList sons = new LinkedList();
        String nm;
        Tokenizer curr;
        while (enm.hasMoreElements()) {
            nm = (String) enm.nextElement();

            curr = knowledge.getTokenizer(nm);

            // Identity comparison: only direct children whose getParent returns this exact object
            // count.
            if (curr.getParent() == toke) {
                sons.add(curr);
            }
        }
        return sons;
    }

    /**
     * Compiles a tokenizer
     *
     * @return a String with a text message to show to the user:
     *         - compilation succeeded for this tokenizer but not for his sons
     *         or
     *         - compilation succeeded for this tokenizer and all his sons
     *         or
     *         - an error occurred during the compilation of this tokenizer
     */
    public static String compile(FSATokenizer toke, Memory knowledge) {
        // hashNumbers gets the primitive's character numbers. storedFAs gets the ancestors'
        // category FAs, keyed by category name.
        Hashtable hashNumbers = new Hashtable();
        Hashtable storedFAs = new Hashtable();

        try {
            // Every ancestor must compile first. On failure neither this tokenizer nor its sons
            // are touched.
            getPreviousData(toke, hashNumbers, storedFAs, knowledge);
        } catch (Exception ex) {
            return "Problem with parent tokenizers:\n" + ex.getMessage();
        }

        Object pc_result = null;

        // compile tokenizer

        LinkedList cats = toke.getWCat();
        LinkedList vals = toke.getVal();
        String cat = null;

        // check 4 valid cats
        boolean exception = false;
        int pos = -1;
        StringBuffer errMsg = new StringBuffer();
        // Stops at the first name that is empty or clashes with a character number or an ancestor
        // category. cat is null after the loop only if none did. With no categories there is no
        // error.
        for (pos = 0; pos < cats.size(); pos++) {
            cat = ((String) cats.get(pos)).trim();
            if ((cat.length() != 0) && !hashNumbers.containsKey(cat)
                    && !storedFAs.containsKey(cat))
                cat = null;
            else
                break;
        }
        if (cat != null) {
						exception = true;
            if (cat.length() == 0) {
								errMsg.append("Empty category name on line "+(pos+1)+"\n");
            } else {
								errMsg.append("Category name "+cat+" already used in the hierarchy!\n");
            }
        }
        if (!exception) {
            int posEmpty = -1;
            for (posEmpty = 0; posEmpty < cats.size(); posEmpty++) {
                cat = ((String) cats.get(posEmpty)).trim();
                if (cat.length() != 0)
                  cat = null;
                else
                	break;
            }
            if (cat != null) {
            	exception = true;
            	errMsg.append("Empty category declaration on line "+(posEmpty+1)+"\n");
            }
        }
        if (!exception) {
            try {
                LinkedList fullCats = new LinkedList();
                toke.getCats(fullCats);
                // fullCats gives the category priority for determinization. setFA runs only on
                // success; on failure this tokenizer's FA is left as it was.
                CharFDA compiledFA = compileTokenizer(cats, vals, hashNumbers,
                        storedFAs, true, fullCats);
                toke.setFA(compiledFA);
                // its category FAs go to storedFAs, for its sons
                compileTokenizer(cats, vals, hashNumbers, storedFAs, false, fullCats);
                errMsg.append("Tokenizer is successfully compiled.\n");
            } catch (Exception e) {
            	exception = true;
            	errMsg.append("Error during tokenizer compilation:\n"+e.getMessage()+"\n");
            }
        }

        // compile sons
        LinkedList sons = getSons(toke, knowledge);
        LinkedList sonName = new LinkedList(), sonReason = new LinkedList();
        for (int i = 0; i < sons.size(); i++) {
            // Each son gets its own copies, so its categories never reach its siblings. When this
            // tokenizer failed, exception clears the FAs of all descendants.
            getNextData(sonName, sonReason, (Tokenizer) sons.get(i), exception,
                    (Hashtable) hashNumbers.clone(), (Hashtable) storedFAs
                            .clone(), knowledge);
        }

        // Names and reasons are added in pairs, so both lists are in the same order.
        if (sonName.size() > 0) {
            errMsg.append("The following tokenizers were not compiled:\n");
            for (int i = 0; i < sonName.size(); i++)
                errMsg.append((String)sonName.get(i)+"\n");
            
            errMsg.append("\nReasons:\n");
            for (int i = 0; i < sonReason.size(); i++)
                errMsg.append((String)sonReason.get(i)+"\n");
            return errMsg.toString();
        } else {
            return errMsg.toString();
        }
    }

    /**
     * Clears the compiled FAs of all the tokenizers below the given one
     */
    public static void precakToks(Tokenizer toke, Memory knowledge) {
        LinkedList sons = getSons(toke, knowledge);
        LinkedList sonName = new LinkedList(), sonReason = new LinkedList();
        for (int i = 0; i < sons.size(); i++) {
            // isError true with null tables sets the FA of every descendant to null, recursively.
            // The tables are never read on that path.
            getNextData(sonName, sonReason, (Tokenizer) sons.get(i), true,
                    (Hashtable) null, (Hashtable) null, knowledge);
        }
    }

    /**
     * Compiles a Tokenizer and merges all the categories under a single FA
     *
     * @param cats             the category names
     * @param vals             the regexes for the categories
     * @param hashNumbers      the hash with all the character/numbers, e.g. a = 1
     * @param storedFAs        the FAs that are already compiled
     * @param mergeRegExs      for tokenizers.true, is used to produce the minimal FA
     * @param categoryPriority this is for "full" categories
     * @return the compiled FA for that tokenizer (CharFDA)
     */

    public static CharFDA compileTokenizer(LinkedList cats, LinkedList vals,
                                           Hashtable hashNumbers, Hashtable storedFAs, boolean mergeRegExs,
                                           LinkedList categoryPriority) throws Exception {
        LinkedList queueCats = new LinkedList();
        queueCats.addAll(cats);
        LinkedList queueVals = new LinkedList();
        queueVals.addAll(vals);

        LinkedList pcs = new LinkedList();
        Hashtable aux = new Hashtable();

        // compile categories
        while (queueCats.size() != 0) { // until nothing is left
            String cat = (String) queueCats.removeFirst();
            // vals must run parallel to cats, with one regex per category entry.
            String curregex = "(" + (String) queueVals.removeFirst() + ")";
            // Repeated names are joined into one alternation at the first entry. A=x, B=y, A=z
            // gives A "(x)|(z)".
            int pos = queueCats.indexOf(cat); // for multiple defined categoru
            while (pos != -1) {
                queueCats.remove(pos);
                curregex = curregex + "|("
                        + (String) (queueVals.remove(pos)) + ")";
                pos = queueCats.indexOf(cat);
            }

            CharFDA currentFA = null;
            try {
                currentFA = new CharFDA(cat, curregex, hashNumbers, storedFAs,
                        new TokenizerStringEnhancer());
            } catch (Exception ex) {
                throw new Exception("Error during compilation of category "
                        + cat + ":\n" + ex.getMessage() + "\n");
            }

            // true builds this tokenizer's FA. false stores each category FA by name for
            // descendants (the ancestor pass).
            if (mergeRegExs)
                pcs.add(currentFA);
            else
                aux.put(cat, currentFA);
        }

        // aux is empty when merging, so storedFAs changes only in the ancestor pass.
        storedFAs.putAll(aux);

        if (mergeRegExs)
        { // add all the already compiled...
            // The merged FA also holds every ancestor category. Hashtable order is unspecified;
            // categoryPriority decides between categories.
            Iterator it = storedFAs.keySet().iterator();
            while (it.hasNext())
                pcs.add(storedFAs.get(it.next()));

            Automaton a_result = null;

            CharFDA fda = new CharFDA(pcs); // build FA for tokenizer

            MatrixEx matrix = new MatrixEx(fda);

            // A final start state means the merged FA accepts the empty string. That is rejected,
            // naming the type.
            if (matrix.isFinal())
                throw new Exception("Type "
                        + matrix.getReturnObject()
                        + " may have empty content!\n");

            a_result = CharFDA.createAutomation();

            fda = (CharFDA) MinimDetermFSA.minimize(MinimDetermFSA.determinize(
                    fda, a_result, null, true, null, categoryPriority),
                    a_result, true);

            return fda;
        }

        // The ancestor pass has no FA to return.
        return null;
    }

    /**
     * This method goes up in the (tampa) hierachy to get the FAs for each tokenizer
     */
    public static void getPreviousData(Tokenizer toke, Hashtable hh,
                                       Hashtable aa, Memory knowledge) throws Exception {
        // The recursion reaches the top first, so each ancestor compiles with its own ancestors'
        // FAs already stored. It ends at the first primitive parent, which supplies the character
        // numbers.
        Tokenizer parent = toke.getParent();
        if (parent.isPrimitive()) {
            ((TokeManager) parent).generateNumbers(hh);
        } else {
            // Each non-primitive ancestor must be marked compiled, even though its categories are
            // rebuilt here from its regexes.
            if (!parent.isCompiled())
                throw new Exception("Tokenizer " + parent.getName()
                        + " is not compiled!\n");
            getPreviousData(parent, hh, aa, knowledge);
            LinkedList cats = new LinkedList();
            parent.getCats(cats);
            compileTokenizer(parent.getWCat(), parent.getVal(), hh, aa, false,
                    cats);
        }
    }

    /**
     * This method goes down in the (tampa) hierarchy to pass the FAs to each tokenizer
     */
    public static void getNextData(LinkedList errs, LinkedList reason,
                                   Tokenizer toke, boolean isError, Hashtable hh, Hashtable aa, Memory knowledge) {
        LinkedList sons = getSons(toke, knowledge);
        if (!isError) {
            try {
                LinkedList cats = new LinkedList();
                toke.getCats(cats);
                CharFDA compiledFA = compileTokenizer(toke.getWCat(), toke
                        .getVal(), hh, aa, true, cats);
                ((FSATokenizer) toke).setFA(compiledFA);
                compileTokenizer(toke.getWCat(), toke.getVal(), hh, aa, false, cats);
            } catch (Exception ex) {
                // Only the tokenizer that failed is reported. Its descendants are cleared without
                // entries.
                isError = true;
                reason.add(toke.getName() + ": " + ex.getMessage());
                errs.add(toke.getName());
            }
        }

        if (isError) {
            ((FSATokenizer) toke).setFA((CharFDA) null);
            while (sons.size() != 0) {
                Tokenizer tsn = (Tokenizer) sons.removeFirst();
                getNextData(errs, reason, tsn, true, null, null, knowledge);
            }

            return;
        } else { // error false

            while (sons.size() != 0) {
                Tokenizer tsn = (Tokenizer) sons.removeFirst();
                // Fresh copies per son keep the categories of siblings apart.
                getNextData(errs, reason, tsn, false, (Hashtable) hh.clone(),
                        (Hashtable) aa.clone(), knowledge);
            }

            return;
        }
    }
}
