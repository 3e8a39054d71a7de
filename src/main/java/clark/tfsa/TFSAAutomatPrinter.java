/*
 * Serializes an array of automata into one text string: printCommon writes a header line holding
 * the version character, a 1 or 0 for the data flag and the domain string, then each automaton
 * appends its own text as a Dictionary or a CharFDA.
 */
package clark.tfsa;

import clark.fa.CharFDA;
import clark.fa.Dictionary;
import clark.fa.builder.Automaton;

public class TFSAAutomatPrinter {
    public static final char SEPARATOR = '|';
    public static final char VERSION_1 = '1'; //tu je mozne cislovat verzie
    public static final char VERSION_2 = '2';

    public static String printAutomat(Automaton[] automats, boolean data, String domainString) {
        StringBuffer s = new StringBuffer();
        boolean dict = false;
        printCommon(s, data, domainString);
        for (int i = 0; i < automats.length; i++) {
            // Matches the exact runtime class name, so only objects whose class is Dictionary
            // itself take the dictionary branch.
            if (automats[i].getClass().toString().equals("class clark.fa.Dictionary")) {
                dict = true;
            } else {
                dict = false;
            }
            if (dict) {
                ((Dictionary) automats[i]).printInFile(s);
            } else {
                ((CharFDA) automats[i]).printInFile(s);
            }
        }
        return s.toString();
    }

    private static void printCommon(StringBuffer s, boolean data, String domainString) {

        // The version character comes first so a reader can choose the format from it.
        s.append(VERSION_2);

        if (data) {
            s.append("1");
        } else {
            s.append("0");
        }
        // With data true and domain "x", the header line is "21x".
        s.append(domainString + "\n");
    }
}
