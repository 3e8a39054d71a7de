package clark.trale.hierarchy;

import clark.editor.ClarkEditor;
import clark.w3c.dom.Document;

import java.awt.Component;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Checks that a document is a well-formed type hierarchy before it is compiled: its form, no
 * cycles, known value types, one introducing type per feature and value types that only get
 * more specific down the hierarchy.
 */
public class HierarchyValidator {

    /** At most this many problems are listed in the message. */
    private static final int MAX_SHOWN = 15;

    /**
     * Validates the hierarchy document and reports its problems in a dialog.
     * @param nodeID key of the document
     * @param parent owner of the message dialog
     * @return true when the hierarchy has no problems
     */
    public static boolean validateTree(Long nodeID, Component parent) {
        Document doc = ClarkEditor.MEMORY.getDocument(nodeID);
        Vector errors = new Vector();
        if (doc == null || doc.getDocumentElement() == null)
            errors.add("The document is empty.");
        else
            check(doc, errors);
        if (errors.size() == 0)
            return true;
        StringBuffer msg = new StringBuffer("The type hierarchy is not valid:\n");
        for (int i = 0; i < errors.size() && i < MAX_SHOWN; i++)
            msg.append("\n" + errors.get(i));
        if (errors.size() > MAX_SHOWN)
            msg.append("\n... and " + (errors.size() - MAX_SHOWN) + " more.");
        JOptionPane.showMessageDialog(parent, msg.toString(), "Invalid Type Hierarchy",
                JOptionPane.ERROR_MESSAGE);
        return false;
    }

    private static void check(Document doc, Vector errors) {
        HierarchyManager.read(doc.getDocumentElement(), errors);
        if (errors.size() > 0)
            return;
        Vector order = HierarchyManager.order;
        // cycles: a type that is its own supertype
        HashSet done = new HashSet();
        for (int i = 0; i < order.size(); i++)
            findCycle((String) order.get(i), new Vector(), done, errors);
        if (errors.size() > 0)
            return;
        Hashtable introducers = new Hashtable();
        for (int i = 0; i < order.size(); i++) {
            String type = (String) order.get(i);
            Vector feats = (Vector) HierarchyManager.features.get(type);
            for (int j = 0; j < feats.size(); j++) {
                String[] f = (String[]) feats.get(j);
                if (!HierarchyManager.subtypes.containsKey(f[1]))
                    errors.add("Feature " + f[0] + " of " + type + " has the unknown type " + f[1] + ".");
                else if (findInherited(type, f[0]).size() == 0) {
                    String other = (String) introducers.get(f[0]);
                    if (other != null)
                        errors.add("Feature " + f[0] + " is introduced by both " + other
                                + " and " + type + ".");
                    else
                        introducers.put(f[0], type);
                }
            }
        }
        if (errors.size() > 0)
            return;
        // every type's value for a feature must be a subtype of each value it inherits
        for (int i = 0; i < order.size(); i++) {
            String type = (String) order.get(i);
            Vector feats = (Vector) HierarchyManager.features.get(type);
            HashSet names = new HashSet();
            for (int j = 0; j < feats.size(); j++)
                names.add(((String[]) feats.get(j))[0]);
            for (int j = 0; j < feats.size(); j++) {
                String[] f = (String[]) feats.get(j);
                Vector inherited = findInherited(type, f[0]);
                for (int k = 0; k < inherited.size(); k++) {
                    String[] g = (String[]) inherited.get(k);
                    if (!HierarchyManager.isSubtype(f[1], g[1]))
                        errors.add("Feature " + f[0] + " of " + type + " has type " + f[1]
                                + ", which is not a subtype of " + g[1] + " declared in " + g[2] + ".");
                }
            }
            // features inherited from several supertypes need comparable value types
            Vector sups = (Vector) HierarchyManager.supertypes.get(type);
            if (sups.size() < 2)
                continue;
            Hashtable seen = new Hashtable();
            for (int j = 0; j < sups.size(); j++) {
                Vector all = allFeatures((String) sups.get(j));
                for (int k = 0; k < all.size(); k++) {
                    String[] g = (String[]) all.get(k);
                    String[] prev = (String[]) seen.get(g[0]);
                    if (prev == null)
                        seen.put(g[0], g);
                    else if (!names.contains(g[0]) && !HierarchyManager.isSubtype(g[1], prev[1])
                            && !HierarchyManager.isSubtype(prev[1], g[1]))
                        errors.add("Type " + type + " inherits feature " + g[0]
                                + " with the unrelated types " + prev[1] + " and " + g[1] + ".");
                }
            }
        }
    }

    private static void findCycle(String type, Vector path, HashSet done, Vector errors) {
        if (path.contains(type)) {
            errors.add("Type " + type + " is its own subtype.");
            return;
        }
        if (done.contains(type))
            return;
        path.add(type);
        Vector subs = (Vector) HierarchyManager.subtypes.get(type);
        for (int i = 0; i < subs.size() && errors.size() == 0; i++)
            findCycle((String) subs.get(i), path, done, errors);
        path.remove(path.size() - 1);
        done.add(type);
    }

    /**
     * Declarations of a feature in the proper supertypes of a type, as String[]{feature, value
     * type, declaring type}.
     */
    private static Vector findInherited(String type, String feature) {
        Vector result = new Vector();
        Vector sups = (Vector) HierarchyManager.supertypes.get(type);
        for (int i = 0; i < sups.size(); i++) {
            Vector all = allFeatures((String) sups.get(i));
            for (int j = 0; j < all.size(); j++) {
                String[] g = (String[]) all.get(j);
                if (g[0].equals(feature))
                    result.add(g);
            }
        }
        return result;
    }

    /**
     * Own and inherited declarations of a type, each String[]{feature, value type, declaring
     * type}; an own declaration hides the inherited ones of the same feature.
     */
    private static Vector allFeatures(String type) {
        Vector result = new Vector();
        HashSet names = new HashSet();
        Vector feats = (Vector) HierarchyManager.features.get(type);
        for (int i = 0; i < feats.size(); i++) {
            String[] f = (String[]) feats.get(i);
            result.add(new String[]{f[0], f[1], type});
            names.add(f[0]);
        }
        Vector sups = (Vector) HierarchyManager.supertypes.get(type);
        for (int i = 0; i < sups.size(); i++) {
            Vector up = allFeatures((String) sups.get(i));
            for (int j = 0; j < up.size(); j++) {
                String[] g = (String[]) up.get(j);
                if (!names.contains(g[0]))
                    result.add(g);
            }
        }
        return result;
    }
}
