package clark.trale.hierarchy;

import clark.choosers.DTDChooser;
import clark.editor.ClarkEditor;
import clark.extract.ExtractUtils;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the type hierarchy read from a hierarchy document (&lt;hierarchy&gt; with nested
 * &lt;type name&gt; elements and their &lt;feature name type&gt; declarations) and compiles it
 * into the signature file that the Prolog side loads with the grammar.
 */
public class HierarchyManager {

    /** File the compiled signature is written to, in the working directory. */
    static final String SIGNATURE = "signature";

    /** The most general type. */
    static String top;
    /** Type names in the order they are first met. */
    static Vector order = new Vector();
    /** Type name to the Vector of its immediate subtypes. */
    static Hashtable subtypes = new Hashtable();
    /** Type name to the Vector of its immediate supertypes. */
    static Hashtable supertypes = new Hashtable();
    /** Type name to the Vector of its own feature declarations, String[]{feature, value type}. */
    static Hashtable features = new Hashtable();

    /**
     * Reads the type hierarchy of a document into the tables.
     * @param nodeID key of the hierarchy document
     */
    public static void collectFeatures(Long nodeID) {
        read(ClarkEditor.MEMORY.getDocument(nodeID).getDocumentElement(), new Vector());
    }

    /**
     * Writes the collected hierarchy with its feature declarations as a signature: one type per
     * line, subtypes indented under it, "feature:type" pairs after the type name; a type met again
     * under another supertype is written as "&amp;type".
     */
    public static void compileConstraints() {
        PrintStream out = null;
        try {
            out = new PrintStream(new FileOutputStream(SIGNATURE), true, "UTF-8");
            out.println("type_hierarchy");
            writeType(out, top, "", new HashSet());
            out.println(".");
        } catch (Exception e) {
            System.out.println("Cannot write " + SIGNATURE + ": " + e.getMessage());
        } finally {
            if (out != null)
                out.close();
        }
    }

    private static void writeType(PrintStream out, String type, String indent, HashSet written) {
        if (written.contains(type)) {
            out.println(indent + "&" + type);
            return;
        }
        written.add(type);
        StringBuffer line = new StringBuffer(indent + type);
        Vector feats = (Vector) features.get(type);
        for (int i = 0; i < feats.size(); i++) {
            String[] f = (String[]) feats.get(i);
            line.append(" " + f[0] + ":" + f[1]);
        }
        out.println(line);
        Vector subs = (Vector) subtypes.get(type);
        for (int i = 0; i < subs.size(); i++)
            writeType(out, (String) subs.get(i), indent + "  ", written);
    }

    /**
     * Opens a hierarchy as a new document of the editor, under a DTD the user chooses.
     * @param root the hierarchy element
     * @param name the name of the new document
     * @throws Exception when no DTD is chosen
     */
    public static void showHierarchy(Node root, String name) throws Exception {
        String dtd = new DTDChooser("Choose a DTD for the " + name).showDialog();
        if (dtd == null)
            throw new Exception("No DTD was chosen for the " + name + ".");
        ExtractUtils.openInSystem(name, root.getOwnerDocument(), dtd, false);
    }

    /**
     * Fills the tables from a hierarchy element. Problems of form are added to errors: a wrong
     * root, unknown elements, missing names, a feature declared twice in a type, a type declared
     * (with features or subtypes) in more than one place, a top type met again.
     */
    static void read(Element hierarchy, Vector errors) {
        top = null;
        order = new Vector();
        subtypes = new Hashtable();
        supertypes = new Hashtable();
        features = new Hashtable();
        if (!hierarchy.getNodeName().equals("hierarchy")) {
            errors.add("The document element must be <hierarchy>, not <" + hierarchy.getNodeName() + ">.");
            return;
        }
        NodeList nl = hierarchy.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            if (!n.getNodeName().equals("type"))
                errors.add("Unknown element <" + n.getNodeName() + "> in <hierarchy>.");
            else if (top != null)
                errors.add("The hierarchy has more than one top type: "
                        + top + ", " + ((Element) n).getAttribute("name") + ".");
            else {
                top = ((Element) n).getAttribute("name").trim();
                readType((Element) n, null, new HashSet(), errors);
            }
        }
        if (top == null)
            errors.add("The hierarchy has no top <type>.");
    }

    private static void readType(Element e, String parent, HashSet defined, Vector errors) {
        String name = e.getAttribute("name").trim();
        if (name.length() == 0 || name.indexOf(' ') != -1) {
            errors.add("A <type> has no valid name" + (parent == null ? "." : " (under " + parent + ")."));
            return;
        }
        if (!subtypes.containsKey(name)) {
            order.add(name);
            subtypes.put(name, new Vector());
            supertypes.put(name, new Vector());
            features.put(name, new Vector());
        } else if (name.equals(top)) {
            errors.add("The top type " + top + " occurs again under " + parent + ".");
        }
        if (parent != null) {
            Vector subs = (Vector) subtypes.get(parent);
            if (subs.contains(name))
                errors.add("Type " + name + " occurs twice under " + parent + ".");
            else {
                subs.add(name);
                ((Vector) supertypes.get(name)).add(parent);
            }
        }
        boolean hasContent = false;
        Vector feats = (Vector) features.get(name);
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            hasContent = true;
            if (n.getNodeName().equals("type")) {
                readType((Element) n, name, defined, errors);
            } else if (n.getNodeName().equals("feature")) {
                String f = ((Element) n).getAttribute("name").trim();
                String t = ((Element) n).getAttribute("type").trim();
                if (f.length() == 0 || t.length() == 0) {
                    errors.add("A feature of " + name + " has no name or no type.");
                    continue;
                }
                for (int j = 0; j < feats.size(); j++) {
                    if (((String[]) feats.get(j))[0].equals(f))
                        errors.add("Feature " + f + " is declared twice in " + name + ".");
                }
                feats.add(new String[]{f, t});
            } else {
                errors.add("Unknown element <" + n.getNodeName() + "> in type " + name + ".");
            }
        }
        if (hasContent) {
            if (defined.contains(name))
                errors.add("Type " + name + " is declared in more than one place.");
            defined.add(name);
        }
    }

    /**
     * True when sub is type sup or one of its subtypes.
     */
    static boolean isSubtype(String sub, String sup) {
        if (sub.equals(sup))
            return true;
        Vector sups = (Vector) supertypes.get(sub);
        if (sups == null)
            return false;
        for (int i = 0; i < sups.size(); i++) {
            if (isSubtype((String) sups.get(i), sup))
                return true;
        }
        return false;
    }
}
