/*
 * Validates a stored document as an XSLT 1.0 stylesheet in three stages: a namespace-aware JDK
 * copy is made, the root and then every element are checked in document order, and finally the
 * stylesheet is compiled. The copy is built with a links map from each copied element to its
 * original, so a failure found on the copy can be reported against the node the user edited. Each
 * call to validate resets the error state, and the getters report on the most recent call only.
 */
package clark.xslt;

import clark.w3c.dom.Document;
import clark.w3c.dom.Node;

import java.util.IdentityHashMap;

import org.w3c.dom.Element;

/**
 * Checks that a document is a usable XSLT 1.0 stylesheet: the root, the names, places and
 * required attributes of the xsl: elements, and then that the JDK compiles it. After a failed
 * check it tells the message and the node at fault.
 */
public class XSLTValidator {

    /** Each XSLT element with its required attributes ("match|name": one of them). */
    private static final String[][] ELEMENTS = {
        {"apply-imports"}, {"apply-templates"}, {"attribute", "name"}, {"attribute-set", "name"},
        {"call-template", "name"}, {"choose"}, {"comment"}, {"copy"}, {"copy-of", "select"},
        {"decimal-format"}, {"element", "name"}, {"fallback"}, {"for-each", "select"},
        {"if", "test"}, {"import", "href"}, {"include", "href"}, {"key", "name", "match", "use"},
        {"message"}, {"namespace-alias", "stylesheet-prefix", "result-prefix"}, {"number"},
        {"otherwise"}, {"output"}, {"param", "name"}, {"preserve-space", "elements"},
        {"processing-instruction", "name"}, {"sort"}, {"strip-space", "elements"},
        {"stylesheet", "version"}, {"template", "match|name"}, {"text"}, {"transform", "version"},
        {"value-of", "select"}, {"variable", "name"}, {"when", "test"}, {"with-param", "name"}};

    /** Elements allowed only as children of the stylesheet element. */
    private static final String TOP_LEVEL = " import include strip-space preserve-space output key"
        + " decimal-format namespace-alias attribute-set template ";

    /** Elements allowed only inside the given parents. */
    private static final String[][] PARENTS = {
        {"when", "choose"}, {"otherwise", "choose"}, {"with-param", "call-template apply-templates"},
        {"sort", "for-each apply-templates"}};

    private String errorMessage = null;
    private Node errorNode = null;
    /**
     * Maps each JDK element copy to its original element, rebuilt on every validate call; fail
     * reads it to turn a copied element into the node to report.
     */
    private IdentityHashMap links;

    /** True if doc is a stylesheet; otherwise getErrorMessage and getErrorNode tell why. */
    public boolean validate(Document doc) {
        errorMessage = null;
        errorNode = doc;
        if (doc == null || doc.getDocumentElement() == null)
            return fail("The document is empty.", null);
        errorNode = doc.getDocumentElement();
        links = new IdentityHashMap();
        Element root;
        try {
            root = XSLTEngine.toJDKDocument(doc, links).getDocumentElement();
        } catch (Exception e) {
            return fail(e.getMessage(), null);
        }
        // Namespaces are compared by URI, so a root in the XSLT namespace must be stylesheet or
        // transform; any other root is a literal result element and needs xsl:version.
        if (isXSLT(root)) {
            if (!root.getLocalName().equals("stylesheet") && !root.getLocalName().equals("transform"))
                return fail("The root element must be xsl:stylesheet or xsl:transform.", root);
        } else if (!root.hasAttributeNS(XSLTEngine.XSLT_NS, "version"))
            return fail("The root element is not xsl:stylesheet or xsl:transform and has no xsl:version"
                + " attribute.", root);
        if (!check(root, root))
            return false;
        try {
            // A successful compile is also cached in XSLTEngine, so transforming with this
            // stylesheet right afterwards does not compile it again.
            XSLTEngine.compile(doc);
        } catch (Exception e) {
            // Compiler messages carry no node of the copy, so the root is reported.
            return fail(e.getMessage(), root);
        }
        return true;
    }

    /**
     * Null before any validation and after a successful one.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /** The node at fault after a failed validation. */
    public Node getErrorNode() {
        return errorNode;
    }

    private boolean check(Element el, Element root) {
        if (isXSLT(el)) {
            String name = el.getLocalName();
            String[] spec = null;
            for (int i = 0; i < ELEMENTS.length && spec == null; i++)
                if (ELEMENTS[i][0].equals(name))
                    spec = ELEMENTS[i];
            if (spec == null)
                return fail("Unknown XSLT element <" + el.getNodeName() + ">.", el);
            Element parent = el.getParentNode() instanceof Element ? (Element) el.getParentNode() : null;
            // Only direct children of an XSLT root are top level; under a literal result root
            // every top-level-only element fails the next test.
            boolean topParent = parent != null && parent == root && isXSLT(root);
            if ((name.equals("stylesheet") || name.equals("transform")) && el != root)
                return fail("<" + el.getNodeName() + "> must be the root element.", el);
            // The spaces around the name make this a whole-word match in the list.
            if (TOP_LEVEL.indexOf(" " + name + " ") != -1 && !topParent)
                return fail("<" + el.getNodeName() + "> is allowed only at the top level of the stylesheet.", el);
            // Variable and param are the only elements allowed both at the top level and inside
            // templates.
            if (topParent && TOP_LEVEL.indexOf(" " + name + " ") == -1 && !name.equals("variable")
                && !name.equals("param"))
                return fail("<" + el.getNodeName() + "> is not allowed at the top level of the stylesheet.", el);
            // For example, xsl:when under xsl:if, or under a literal element, fails here.
            for (int i = 0; i < PARENTS.length; i++)
                if (PARENTS[i][0].equals(name) && (parent == null || !isXSLT(parent)
                    || (" " + PARENTS[i][1] + " ").indexOf(" " + parent.getLocalName() + " ") == -1))
                    return fail("<" + el.getNodeName() + "> is allowed only inside " + PARENTS[i][1] + ".", el);
            for (int i = 1; i < spec.length; i++) {
                // Alternatives are split on '|', so template passes with either match or name;
                // hasAttributeNS(null, …) works because toJDK copies unprefixed attributes with no
                // namespace.
                String[] choices = spec[i].split("\\|");
                boolean found = false;
                for (int j = 0; j < choices.length; j++)
                    found |= el.hasAttributeNS(null, choices[j]);
                if (!found)
                    return fail("<" + el.getNodeName() + "> needs the attribute '"
                        + spec[i].replaceAll("\\|", "' or '") + "'.", el);
            }
        } else if (el.getParentNode() == root && isXSLT(root) && el.getNamespaceURI() == null)
            return fail("<" + el.getNodeName() + "> is not allowed at the top level of the stylesheet.", el);
        // Recursion stops at the first failure, so the reported node is the first bad element in
        // document order.
        for (org.w3c.dom.Node c = el.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element && !check((Element) c, root))
                return false;
        return true;
    }

    private boolean isXSLT(Element el) {
        return XSLTEngine.XSLT_NS.equals(el.getNamespaceURI());
    }

    private boolean fail(String message, Element at) {
        errorMessage = message;
        // With a null element, errorNode keeps the value that validate set.
        if (at != null)
            errorNode = (Node) links.get(at);
        return false;
    }
}
