package clark.trale.hierarchy;

import clark.editor.ClarkEditor;
import clark.loader.Loader;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;

/**
 * Imports a type hierarchy from a signature file (the form HierarchyManager.compileConstraints
 * writes: "type_hierarchy", then one type per line with its "feature:type" pairs, subtypes
 * indented deeper, "&amp;type" for a type met again, "%" comments, "." at the end) into a
 * hierarchy document.
 */
public class HierarchyLoader {

    /**
     * Asks for a signature file and reads it.
     * @return the &lt;hierarchy&gt; element of a new document, or null when no file was chosen
     * @throws Exception when the file cannot be read or is not a signature
     */
    public static Node importHierarchy() throws Exception {
        JFileChooser chooser = new JFileChooser(new File("."));
        chooser.setDialogTitle("Import Type Hierarchy");
        chooser.setSelectedFile(new File(HierarchyManager.SIGNATURE));
        if (chooser.showOpenDialog(ClarkEditor.clarkFrame) != JFileChooser.APPROVE_OPTION)
            return null;
        return readSignature(chooser.getSelectedFile());
    }

    private static Node readSignature(File file) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        Document doc = Loader.getEmptyDocument();
        Element root = doc.createElement("hierarchy");
        doc.appendChild(root);
        // open types with their indentation, innermost last
        LinkedList stack = new LinkedList();
        LinkedList indents = new LinkedList();
        boolean started = false;
        boolean ended = false;
        int lineNo = 0;
        try {
            String line;
            while ((line = in.readLine()) != null) {
                lineNo++;
                int comment = line.indexOf('%');
                if (comment != -1)
                    line = line.substring(0, comment);
                if (line.trim().length() == 0)
                    continue;
                if (!started) {
                    if (!line.trim().equals("type_hierarchy"))
                        throw new Exception(file.getName() + " is not a signature: it must start with type_hierarchy.");
                    started = true;
                    continue;
                }
                if (line.trim().equals(".")) {
                    ended = true;
                    break;
                }
                int indent = indentOf(line);
                while (indents.size() > 0 && ((Integer) indents.getLast()).intValue() >= indent) {
                    indents.removeLast();
                    stack.removeLast();
                }
                if (stack.size() == 0 && root.getFirstChild() != null)
                    throw new Exception("Line " + lineNo + ": a second top type.");
                Element type = readLine(doc, line.trim(), lineNo);
                if (stack.size() == 0)
                    root.appendChild(type);
                else
                    ((Element) stack.getLast()).appendChild(type);
                stack.add(type);
                indents.add(new Integer(indent));
            }
        } finally {
            in.close();
        }
        if (!started || root.getFirstChild() == null)
            throw new Exception(file.getName() + " holds no type hierarchy.");
        if (!ended)
            throw new Exception(file.getName() + ": the hierarchy does not end with '.'.");
        return root;
    }

    private static Element readLine(Document doc, String text, int lineNo) throws Exception {
        StringTokenizer st = new StringTokenizer(text);
        String name = st.nextToken();
        if (name.startsWith("&"))
            name = name.substring(1);
        if (name.length() == 0 || name.indexOf(':') != -1)
            throw new Exception("Line " + lineNo + ": a type name is expected, not '" + text + "'.");
        Element type = doc.createElement("type");
        type.setAttribute("name", name);
        while (st.hasMoreTokens()) {
            String decl = st.nextToken();
            int colon = decl.indexOf(':');
            if (colon <= 0 || colon == decl.length() - 1)
                throw new Exception("Line " + lineNo + ": '" + decl + "' is not a feature:type pair.");
            Element feature = doc.createElement("feature");
            feature.setAttribute("name", decl.substring(0, colon));
            feature.setAttribute("type", decl.substring(colon + 1));
            type.appendChild(feature);
        }
        return type;
    }

    /** Column of the first non-blank character; a tab moves to the next multiple of 8. */
    private static int indentOf(String line) {
        int col = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == ' ')
                col++;
            else if (c == '\t')
                col = (col / 8 + 1) * 8;
            else
                break;
        }
        return col;
    }
}
