package clark.xslt;

import clark.loader.Loader;
import clark.w3c.dom.Attr;
import clark.w3c.dom.CharacterData;
import clark.w3c.dom.Document;
import clark.w3c.dom.DocumentFragment;
import clark.w3c.dom.Element;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;
import clark.w3c.dom.ProcessingInstruction;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

/**
 * Runs XSL transformations through the JDK (javax.xml.transform). The project's documents are
 * copied into namespace-aware JDK documents for the transformer, and its results are copied
 * back into the project's DOM.
 */
public class XSLTEngine {

    /** Namespace of the XSLT instructions. */
    public static final String XSLT_NS = "http://www.w3.org/1999/XSL/Transform";

    /** Stands for the namespace of a prefix that no ancestor declares. */
    private static final String UNDECLARED = "urn:undeclared-prefix:";

    private static org.w3c.dom.Document lastSheet = null;
    private static Templates lastTemplates = null;

    /**
     * Transforms the whole document; the result is a new document. Throws with the transformer's
     * message on failure or when the result has no root element.
     */
    public static Document transform(Document doc, Document stylesheet) throws Exception {
        Templates templates = compile(stylesheet);
        org.w3c.dom.Document source = toJDKDocument(doc, null);
        org.w3c.dom.Document out = newJDKDocument();
        run(templates, new DOMSource(source), new DOMResult(out));
        if (out.getDocumentElement() == null)
            throw new Exception("The transformation produced no root element.");
        Document result = Loader.getEmptyDocument();
        Element root = (Element) fromJDK(out.getDocumentElement(), result);
        result.appendChild(root);
        root.normalize();
        return result;
    }

    /**
     * Transforms the subtree of ctx as if it were a document of its own; the result nodes are
     * returned in a fragment of ctx's document.
     */
    public static DocumentFragment processToFragment(Node ctx, Document stylesheet) throws Exception {
        Templates templates = compile(stylesheet);
        org.w3c.dom.Document source = newJDKDocument();
        org.w3c.dom.Node node = toJDK(ctx, source, scopeOf(ctx), null);
        if (node == null)
            throw new Exception("Nodes of this kind can not be transformed.");
        if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
            source.appendChild(node);
        org.w3c.dom.DocumentFragment out = newJDKDocument().createDocumentFragment();
        run(templates, new DOMSource(node), new DOMResult(out));
        Document owner = ctx.getOwnerDocument();
        DocumentFragment df = owner.createDocumentFragment();
        for (org.w3c.dom.Node n = out.getFirstChild(); n != null; n = n.getNextSibling()) {
            Node copy = fromJDK(n, owner);
            if (copy != null)
                df.appendChild(copy);
        }
        return df;
    }

    /**
     * Compiles the stylesheet; the last one is kept, so applying one stylesheet to many nodes
     * compiles it once. Throws with the compiler's messages.
     */
    public static synchronized Templates compile(Document stylesheet) throws Exception {
        if (stylesheet == null || stylesheet.getDocumentElement() == null)
            throw new Exception("The stylesheet is empty.");
        org.w3c.dom.Document sheet = toJDKDocument(stylesheet, null);
        if (lastSheet != null && lastSheet.isEqualNode(sheet))
            return lastTemplates;
        TransformerFactory factory = TransformerFactory.newInstance();
        StringBuffer errors = new StringBuffer();
        factory.setErrorListener(collector(errors));
        try {
            lastTemplates = factory.newTemplates(new DOMSource(sheet));
        } catch (TransformerException e) {
            lastSheet = null;
            throw new Exception(errors.length() > 0 ? errors.toString().trim() : e.getMessage());
        }
        lastSheet = sheet;
        return lastTemplates;
    }

    /**
     * A namespace-aware JDK copy of the document; links, when given, maps each copied element
     * to its original.
     */
    static org.w3c.dom.Document toJDKDocument(Document doc, Map links) throws Exception {
        org.w3c.dom.Document result = newJDKDocument();
        Element root = doc.getDocumentElement();
        result.appendChild(toJDK(root, result, scopeOf(root), links));
        return result;
    }

    private static void run(Templates templates, DOMSource source, DOMResult result) throws Exception {
        Transformer transformer = templates.newTransformer();
        StringBuffer errors = new StringBuffer();
        transformer.setErrorListener(collector(errors));
        try {
            transformer.transform(source, result);
        } catch (TransformerException e) {
            throw new Exception(errors.length() > 0 ? errors.toString().trim() : e.getMessage());
        }
    }

    /** Collects the messages of errors, each once; warnings are ignored. */
    private static ErrorListener collector(final StringBuffer errors) {
        return new ErrorListener() {
            public void warning(TransformerException e) {
            }

            public void error(TransformerException e) {
                add(e.getMessageAndLocation());
            }

            public void fatalError(TransformerException e) throws TransformerException {
                add(e.getMessageAndLocation());
                throw e;
            }

            private void add(String message) {
                if (errors.indexOf(message) == -1)
                    errors.append(message).append('\n');
            }
        };
    }

    private static org.w3c.dom.Document newJDKDocument() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().newDocument();
    }

    /** The namespace declarations in force at node: prefix ("" for the default) to URI. */
    private static HashMap scopeOf(Node node) {
        LinkedList ancestors = new LinkedList();
        for (Node n = node.getParentNode(); n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode())
            ancestors.addFirst(n);
        HashMap scope = new HashMap();
        for (int i = 0; i < ancestors.size(); i++)
            scope = declare((Element) ancestors.get(i), scope);
        return scope;
    }

    /** The scope with the declarations of el added (the same map if it declares none). */
    private static HashMap declare(Element el, HashMap scope) {
        NamedNodeMap attrs = el.getAttributes();
        HashMap result = scope;
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            String name = a.getName();
            if (name.equals("xmlns") || name.startsWith("xmlns:")) {
                if (result == scope)
                    result = new HashMap(scope);
                result.put(name.equals("xmlns") ? "" : name.substring(6), a.getValue());
            }
        }
        return result;
    }

    private static String prefix(String name) {
        int colon = name.indexOf(':');
        return colon > 0 ? name.substring(0, colon) : null;
    }

    /** The namespace of a prefix; unprefixed attributes have none. */
    private static String namespace(HashMap scope, String prefix, boolean isElement) {
        if (prefix == null)
            return isElement ? (String) scope.get("") : null;
        if (prefix.equals("xml"))
            return XMLConstants.XML_NS_URI;
        String uri = (String) scope.get(prefix);
        return uri != null ? uri : UNDECLARED + prefix;
    }

    /** Copies a node of the project's DOM into the JDK document; null for unsupported kinds. */
    private static org.w3c.dom.Node toJDK(Node n, org.w3c.dom.Document doc, HashMap scope, Map links) {
        switch (n.getNodeType()) {
        case Node.ELEMENT_NODE:
            Element el = (Element) n;
            scope = declare(el, scope);
            String tag = el.getTagName();
            org.w3c.dom.Element copy = doc.createElementNS(namespace(scope, prefix(tag), true), tag);
            NamedNodeMap attrs = el.getAttributes();
            for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
                Attr a = (Attr) attrs.item(i);
                String name = a.getName();
                if (name.equals("xmlns") || name.startsWith("xmlns:"))
                    copy.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, name, a.getValue());
                else
                    copy.setAttributeNS(namespace(scope, prefix(name), false), name, a.getValue());
            }
            for (Node c = el.getFirstChild(); c != null; c = c.getNextSibling()) {
                org.w3c.dom.Node child = toJDK(c, doc, scope, links);
                if (child != null)
                    copy.appendChild(child);
            }
            if (links != null)
                links.put(copy, el);
            return copy;
        case Node.TEXT_NODE:
            return doc.createTextNode(((CharacterData) n).getData());
        case Node.CDATA_SECTION_NODE:
            return doc.createCDATASection(((CharacterData) n).getData());
        case Node.COMMENT_NODE:
            return doc.createComment(((CharacterData) n).getData());
        case Node.PROCESSING_INSTRUCTION_NODE:
            ProcessingInstruction pi = (ProcessingInstruction) n;
            return doc.createProcessingInstruction(pi.getTarget(), pi.getData());
        default:
            return null;
        }
    }

    /** Copies a JDK node into the project's document; null for unsupported kinds. */
    private static Node fromJDK(org.w3c.dom.Node n, Document doc) {
        switch (n.getNodeType()) {
        case org.w3c.dom.Node.ELEMENT_NODE:
            Element el = doc.createElement(n.getNodeName());
            org.w3c.dom.NamedNodeMap attrs = n.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                org.w3c.dom.Node a = attrs.item(i);
                // declarations that only stood for undeclared prefixes are dropped again
                if (a.getNodeName().startsWith("xmlns:") && a.getNodeValue().startsWith(UNDECLARED))
                    continue;
                el.setAttribute(a.getNodeName(), a.getNodeValue());
            }
            for (org.w3c.dom.Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                Node child = fromJDK(c, doc);
                if (child != null)
                    el.appendChild(child);
            }
            return el;
        case org.w3c.dom.Node.TEXT_NODE:
            return doc.createTextNode(n.getNodeValue());
        case org.w3c.dom.Node.CDATA_SECTION_NODE:
            return doc.createCDATASection(n.getNodeValue());
        case org.w3c.dom.Node.COMMENT_NODE:
            return doc.createComment(n.getNodeValue());
        case org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE:
            return doc.createProcessingInstruction(n.getNodeName(), n.getNodeValue());
        default:
            return null;
        }
    }
}
