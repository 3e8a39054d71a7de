package clark.tfsa;

import clark.dtd.DTD;
import clark.fa.execute.AbstractWord;
import clark.loader.Loader;
import clark.loader.XMLParser;
import clark.w3c.dom.Attr;
import clark.w3c.dom.CharacterData;
import clark.w3c.dom.Comment;
import clark.w3c.dom.Document;
import clark.w3c.dom.DocumentFragment;
import clark.w3c.dom.Element;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.w3c.dom.Text;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Utility class for returning result trees after applying TFSA to a document tree.
 */
public class ReturnResult {

    /**
     * Filters keyword in a string with ^ escapes.
     * 
     * @param txt     source text.
     * @param keyword keyword to look for.
     * @param index   position to start the search.
     * @return the index of keyword in text.
     */
    private static int filterEscapePrepare(String txt, String keyword, int index) {
        // Only an occurrence not directly preceded by '^' counts, so the search moves right past
        // escaped ones. For "a^\wb\w" with keyword "\w" the result is 5, not 2.
        int i = txt.indexOf(keyword, index);

        // A match at position 0 has no preceding character, so it can never be escaped.
        if (i == -1 || i == 0) {
            return i;
        }

        // Only the single preceding character is checked, so "^^\w" is still treated as escaped.
        // The length test fails only for a match in the last character, which a two-character
        // keyword never has.
        if ((txt.charAt(i - 1) == '^') && (i < txt.length() - 1)) {
            return filterEscapePrepare(txt, keyword, i + 1);
        }

        return i;
    }

    /**
     * Strips the ^ escapes of the string.
     * 
     * @param txt escaped string.
     * @return unescaped string.
     */
    private static String normalizeEscaped(String txt) {
        // Every '^' is dropped, whether it escapes something or not: "a^\wb" becomes "a\wb" and
        // "a^^b" becomes "ab".
        int start = txt.indexOf("^");

        // A lone trailing '^' with no earlier one is kept, so "ab^" comes back unchanged.
        if (start == -1 || start == txt.length() - 1) {
            return txt;
        }

        int last = 0;
        StringBuffer buf = new StringBuffer(txt.length());

        // Each pass copies the text between the previous '^' and the next one and skips the '^'
        // itself.
        while (start != -1 && (start < txt.length())) {
            buf.append(txt.substring(last, start));
            last = start + 1;
            start = txt.indexOf("^", last);
        }

        if (last < txt.length()) {
            buf.append(txt.substring(last));
        }

        return buf.toString();
    }

    /**
     * Given an XML string, the method generates a DocumentFragment representing the
     * same tree where a node representing a word (/\w/) is replaced in each text
     * string one word. That node (SubNode) is cloned and added as a child of the
     * token node.
     * 
     * @param txt     the mark tree in XML format.
     * @param subnode the node representing the word.
     * @param doc     the document where all trees are represented.
     * @param dtd     the DTD of the document.
     * @return a cloned DocumentFragment of the mark tree with a replaced node in
     *         each token text node.
     * @throws Exception if an error occurs.
     */
    public static DocumentFragment getSurroundingFragment(String txt, Node subnode, Document doc, DTD dtd)
            throws Exception {

        // The parsed fragment is the returned value, and the token nodes found below are replaced
        // inside it in place.
        DocumentFragment result = new XMLParser().parseString(doc, txt, dtd);

        LinkedList<Node> tokens = new LinkedList<>();

        // The list holds text nodes and attributes in document order, with an element's attributes
        // before its children. A node whose only "\w" are escaped is still listed and is rewritten
        // below with its '^' removed.
        findTextNodes(result, "\\w", tokens); // this function finds attributes too

        if (tokens.size() == 0) {
            return result;
        }

        // All tokens are collected before any change, so the replacements never disturb the
        // traversal.
        for (ListIterator<Node> li = tokens.listIterator(); li.hasNext();) {
            Node subst = li.next();
            Node parent = subst.getParentNode();

            // occurrences of \w will be replaced by a clone of the argument node
            DocumentFragment docFragment;
            docFragment = doc.createDocumentFragment();

            String str = subst.getNodeValue();
            int index = 0;
            int next = filterEscapePrepare(str, "\\w", index);

            // Text tokens are split into nodes, while other tokens get the substitute serialized
            // into their string value.
            if (subst.getNodeType() == Node.TEXT_NODE) {
                while (next != -1) {
                    // A fresh deep clone for each occurrence, so no node is inserted twice.
                    Node toInsert = subnode.cloneNode(true);

                    if (next != index) {
                        docFragment.appendChild(doc.createTextNode(normalizeEscaped(str.substring(index, next))));
                    }

                    // When the clone starts with text, the text gathered before this "\w" moves
                    // into that first text child instead of staying a sibling. With "ab\w" and a
                    // substitute <t>x</t> the fragment holds <t>abx</t>.
                    Node first = toInsert.getFirstChild();

                    if (first != null && first.getNodeType() == Node.TEXT_NODE) {
                        Node last = docFragment.getLastChild();
                        if ((last != null) && (last.getNodeType() == Node.TEXT_NODE)) {
                            docFragment.removeChild(last);
                            ((Text) first).setData(last.getNodeValue() + first.getNodeValue());
                        }
                    }

                    docFragment.appendChild(toInsert);
                    // Skips the two characters of "\w".
                    index = next + 2;
                    next = filterEscapePrepare(str, "\\w", index);
                }

                // final part of the string:
                if (index != str.length()) {
                    // The tail joins a trailing text node, which can be the clone itself when the
                    // substitute is a text node.
                    Node last = docFragment.getLastChild();
                    if (last != null && last.getNodeType() == Node.TEXT_NODE) {
                        ((Text) last).appendData(normalizeEscaped(str.substring(index)));
                    } else {
                        docFragment.appendChild(doc.createTextNode(normalizeEscaped(str.substring(index))));
                    }
                }
                // The fragment's children move into the parent in front of the token, which is
                // removed afterwards because it serves as the reference point for the insert.
                parent.insertBefore(docFragment, subst);
                parent.removeChild(subst);
            } else {
                StringBuffer tree = new StringBuffer();

                while (next != -1) {
                    if (index != next)
                        tree.append(normalizeEscaped(str.substring(index, next)));
                    // treeToString writes only the children of the substitute, not its own tag.
                    tree.append(treeToString(subnode));
                    index = next + 2;
                    next = filterEscapePrepare(str, "\\w", index);
                }
                // last part of atribute value
                if (index != str.length()) {
                    tree.append(normalizeEscaped(str.substring(index)));
                }

                if (subst.getNodeType() == Node.ATTRIBUTE_NODE) {
                    ((Attr) subst).setValue(tree.toString());
                } else {
                    // its a comment node
                    ((Comment) subst).setData(tree.toString());
                }
            }
        }

        return result;
    }

    /**
     * Given an XML string, returns a document fragment where the token node is
     * replaced with an entire subtree.
     * 
     * @param doc      the document where all trees are represented.
     * @param data     the mark tree in XML format.
     * @param dtd      the DTD of the document.
     * @param tokens   currently not used.
     * @param index    currently not used.
     * @param n        currently not used.
     * @param settings the range of data from where to clone the subtree.
     * @return a cloned DocumentFragment of the mark tree with a replaced subtree in
     *         each token
     * @throws Exception if an error occurs.
     */
    public static DocumentFragment getSurroundingFragment(Document doc, String data, DTD dtd, AbstractWord[] tokens,
            int index, int n, SelectRange settings) throws Exception {

        LinkedList<Node> nodes = new LinkedList<>();

        DocumentFragment result = new XMLParser().parseString(doc, data, dtd);

        LinkedList<Node> tknNodes = new LinkedList<>();
        // Same collection as in the other overload; the tokens, index and n arguments do not
        // affect the result.
        findTextNodes(result, "\\w", tknNodes);

        if (tknNodes.size() == 0) {
            return result;
        }

        int k = index;
        for (ListIterator<Node> li = tknNodes.listIterator(); li.hasNext();) {

            Node subst = li.next();
            Node parent = subst.getParentNode();

            DocumentFragment docFragment;
            docFragment = doc.createDocumentFragment();

            String str = subst.getNodeValue();
            int j = 0;
            int next = filterEscapePrepare(str, "\\w", j);

            // Anything other than an attribute here is a text node, since findTextNodes collects
            // only those two kinds.
            if (subst.getNodeType() != Node.ATTRIBUTE_NODE) {

                while (next != -1) {

                    if (next != j) {
                        docFragment.appendChild(doc.createTextNode(normalizeEscaped(str.substring(j, next))));
                    }

                    j = next + 2;

                    // The range is cloned again for every occurrence, so each "\w" gets its own
                    // copy of the selected data.
                    Node child = cloneDataInRange(doc, settings.getNode1(), settings.getPos1(), settings.getNode2(),
                            settings.getPos2());
                    docFragment.appendChild(child);

                    next = filterEscapePrepare(str, "\\w", j);
                }

                // add remain of the string
                if (j < str.length()) {
                    docFragment.appendChild(doc.createTextNode(normalizeEscaped(str.substring(j))));
                }

                parent.insertBefore(docFragment, subst);
                parent.removeChild(subst);

                // Merges the text pieces with neighbouring text, including text at the edges of
                // the cloned range, into single text nodes.
                if (parent.getNodeType() == Node.ELEMENT_NODE) {
                    ((Element) parent).normalize();
                }
            } else {
                StringBuffer tree = new StringBuffer();
                while (next != -1) {
                    if (j != next)
                        tree.append(normalizeEscaped(str.substring(j, next)));

                    DocumentFragment fragment = cloneDataInRange(doc, settings.getNode1(), settings.getPos1(),
                            settings.getNode2(), settings.getPos2());
                    // Serializing the fragment writes its children, which is the cloned range
                    // without any wrapper.
                    tree.append(treeToString(fragment));

                    j = next + 2;
                    next = filterEscapePrepare(str, "\\w", j);
                }
                // last part of atribute value
                if (j != str.length()) {
                    tree.append(normalizeEscaped(str.substring(j)));
                }
                ((Attr) subst).setValue(tree.toString());
            }
        }

        return result;
    }

    // creates a document fragment with an specific range of fragments of the same
    // document
    public static DocumentFragment cloneDataInRange(Document doc, Node first, int initPos, Node second, int endPos) {

        // Positions count characters in the string toString() gives for a text node. For any other
        // node they are ignored and the whole subtree is copied.
        DocumentFragment result = doc.createDocumentFragment();

        // For a single text node this is substring(initPos, endPos), so 0 <= initPos <= endPos <=
        // length is required or substring throws.
        if (first == second) { // case 1: start and end are the same node
            // Equal positions give an empty fragment, even for a non-text node.
            if (initPos == endPos) { // empty span
                return result;
            }

            Node cloneNode = null;
            if (first.getNodeType() == Node.TEXT_NODE) {
                String str = first.toString();
                cloneNode = doc.createTextNode(str.substring(initPos, endPos));
            } else {
                cloneNode = Loader.adoptSubtree(doc, first);
            }

            result.appendChild(cloneNode);
            return result;
        }

        // add initial fragment

        Node cloneNode = null;

        // Keeps the first text node from initPos to its end.
        if (first.getNodeType() == Node.TEXT_NODE) {
            String str = first.toString();
            cloneNode = doc.createTextNode(str.substring(initPos));
        } else {
            cloneNode = Loader.adoptSubtree(doc, first);
        }

        result.appendChild(cloneNode);

        // clone all nodes till second is reached
        Node last = first.getNextSibling();
        // Nodes strictly between first and second are copied whole. If second is not a later
        // sibling of first, every following sibling is copied and the loop ends on null.
        while (last != null) {
            if (last == second) {
                break;
            }
            result.appendChild(Loader.adoptSubtree(doc, last));
            last = last.getNextSibling();
        }

        // A null here means second was never reached, so no closing piece is added.
        if (last != null) {

            // Only the first endPos characters of a closing text node are kept.
            if (last.getNodeType() == Node.TEXT_NODE) {
                String str = last.toString();
                cloneNode = doc.createTextNode(str.substring(0, endPos));
            } else {
                cloneNode = Loader.adoptSubtree(doc, last);
            }

            result.appendChild(cloneNode);
        }

        return result;
    }

    /**
     * Finds all text nodes in a node subtree that contain a specific text string.
     * Attribute nodes whose value contains the string are collected too.
     * 
     * @param n        starting node.
     * @param txt      text string to look for in text nodes.
     * @param nodeList list of nodes holding the txt string.
     */
    static public void findTextNodes(Node n, String txt, LinkedList nodeList) {
        // This is a plain substring test, so an escaped "^\w" also matches.
        if (n.getNodeType() == Node.TEXT_NODE) {
            if (((CharacterData) n).getData().indexOf(txt) != -1) {
                nodeList.add(n);
            }
            return;
        }

        // Comments, CDATA sections, processing instructions and a Document node yield nothing.
        if (n.getNodeType() != Node.ELEMENT_NODE && n.getNodeType() != Node.DOCUMENT_FRAGMENT_NODE) {
            return;
        }

        // The null test covers nodes that have no attribute map.
        NamedNodeMap attrNodes = n.getAttributes();
        if (attrNodes != null) {
            for (int i = 0; i < attrNodes.getLength(); i++) {
                Attr k = (Attr) attrNodes.item(i);
                if (k.getValue().indexOf(txt) != -1) {
                    nodeList.add(k);
                }
            }
        }

        NodeList ch = n.getChildNodes();
        if (ch == null) {
            return;
        }

        // Children are visited in order, which keeps the list in document order.
        for (int i = 0; i < ch.getLength(); i++) {
            findTextNodes(ch.item(i), txt, nodeList);
        }

        return;
    }

    /**
     * Converts a node subtree in a string representing an equivalent XML tree.
     * 
     * @param rootNode the tree to convert.
     * @return the XML string.
     */
    public static String treeToString(Node rootNode) {
        // Only the children of rootNode are written, so a node with no children gives "".
        StringBuffer returnString = new StringBuffer();

        if (rootNode.hasChildNodes()) {
            Node k = rootNode.getFirstChild();

            returnString.append(treeToStringRecursive(k));
            while ((k = k.getNextSibling()) != null) {
                returnString.append(treeToStringRecursive(k));
            }
        }
        return returnString.toString();
    }

    public static StringBuffer treeToStringRecursive(Node k) {
        if (k.getNodeType() == Node.TEXT_NODE) {
            return new StringBuffer(k.getNodeValue());
        }
        if (k.getNodeType() == Node.ELEMENT_NODE) {
            StringBuffer returnString = new StringBuffer();

            // Names, text and attribute values are copied verbatim, and every element gets an
            // explicit end tag, even when it is empty.
            returnString.append("<" + k.getNodeName());

            NamedNodeMap attrs = k.getAttributes();
            if (attrs.getLength() == 0) {
                returnString.append(">");
            } else {
                for (int al = 0; al < attrs.getLength(); al++) {
                    Attr kkk = (Attr) attrs.item(al);
                    returnString.append(" " + kkk.getName() + "=\"" + kkk.getValue() + "\"");
                }
                returnString.append(">");
            }
            if (k.hasChildNodes()) {
                Node kk = k.getFirstChild();

                returnString.append(treeToStringRecursive(kk));
                while ((kk = kk.getNextSibling()) != null) {
                    returnString.append(treeToStringRecursive(kk));
                }
            }
            returnString.append("</" + k.getNodeName() + ">");
            return returnString;
        }

        // Any other node type, such as a comment, contributes nothing.
        return new StringBuffer();
    }
}
