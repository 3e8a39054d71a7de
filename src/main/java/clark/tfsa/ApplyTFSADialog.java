package clark.tfsa;

import clark.sort.keys.ClarkKey;
import clark.sort.keys.GrammarKey;

import java.util.LinkedList;

/**
 * Element value checks shared by the grammar application tools: grammar queries applied one after
 * another must know which elements get other values from one query to the next.
 */
public class ApplyTFSADialog {

    /**
     * Names of the elements whose values differ between two element value tables (as
     * SettingsInfo.getEFData gives them: names, key lists, Boolean grammar settings flags). An
     * element counts when it is in one table only, has other keys, another flag, or takes the
     * grammar settings while the tokenizer or normalizing of the two queries differ.
     */
    public static LinkedList diffEFData(LinkedList[] first, LinkedList[] second,
                                        String firstTokenizer, String secondTokenizer,
                                        boolean firstNormalize, boolean secondNormalize) {
        boolean settingsDiffer = !firstTokenizer.equals(secondTokenizer)
                || firstNormalize != secondNormalize;
        LinkedList diff = new LinkedList();
        for (int i = 0; i < first[0].size(); i++) {
            Object name = first[0].get(i);
            int j = second[0].indexOf(name);
            if (j == -1) {
                diff.add(name);
                continue;
            }
            boolean gs = ((Boolean) first[2].get(i)).booleanValue();
            if (gs != ((Boolean) second[2].get(j)).booleanValue() || (gs && settingsDiffer)
                    || !sameKeys((LinkedList) first[1].get(i), (LinkedList) second[1].get(j))) {
                diff.add(name);
            }
        }
        for (int i = 0; i < second[0].size(); i++) {
            if (first[0].indexOf(second[0].get(i)) == -1) {
                diff.add(second[0].get(i));
            }
        }
        return diff;
    }

    private static boolean sameKeys(LinkedList a, LinkedList b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            ClarkKey ka = (ClarkKey) a.get(i);
            ClarkKey kb = (ClarkKey) b.get(i);
            if (!ka.getKey().equals(kb.getKey())) {
                return false;
            }
            if (ka instanceof GrammarKey && kb instanceof GrammarKey) {
                GrammarKey ga = (GrammarKey) ka;
                GrammarKey gb = (GrammarKey) kb;
                if (ga.getNormalize() != gb.getNormalize()
                        || !String.valueOf(ga.getTokenizer()).equals(String.valueOf(gb.getTokenizer()))) {
                    return false;
                }
            }
        }
        return true;
    }
}
