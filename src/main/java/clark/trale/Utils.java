package clark.trale;

import clark.w3c.dom.Element;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Helpers for the feature structure documents that IntersectManager compares: tag codes,
 * positions, list copies and the renumbering of structure-sharing ids.
 */
public class Utils {

    /**
     * Tag code of an element name: 5 for a feature structure (its f children are matched by their
     * fn attribute), 1 for a list (children matched by position), 0 for any other element.
     * @param name the element name
     * @return the code
     */
    public static short getTagId(String name) {
        if (name.equals("fs"))
            return 5;
        if (name.equals("list"))
            return 1;
        return 0;
    }

    /**
     * Gives the id attributes of a structure (on fs and ref elements) the numbers 1, 2, ... in
     * document order of their first use, so that two structures with the same sharing get the
     * same ids.
     * @param root the root of the structure
     */
    public static void normalizeIDs(Node root) {
        renumber(root, new Hashtable());
    }

    private static void renumber(Node n, Hashtable map) {
        if (n.getNodeType() != Node.ELEMENT_NODE)
            return;
        Element e = (Element) n;
        String id = e.getAttribute("id");
        if (id.length() > 0) {
            String newId = (String) map.get(id);
            if (newId == null) {
                newId = String.valueOf(map.size() + 1);
                map.put(id, newId);
            }
            e.setAttribute("id", newId);
        }
        NodeList nl = n.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
            renumber(nl.item(i), map);
    }

    /**
     * Copies a node list into a vector.
     * @param nl the list
     * @return the vector of its nodes
     */
    public static Vector toVector(NodeList nl) {
        Vector v = new Vector();
        for (int i = 0; i < nl.getLength(); i++)
            v.add(nl.item(i));
        return v;
    }

    /**
     * Copies the attributes of a map into a vector.
     * @param map the attribute map
     * @return the vector of its attribute nodes
     */
    public static Vector toVector(NamedNodeMap map) {
        Vector v = new Vector();
        for (int i = 0; i < map.getLength(); i++)
            v.add(map.item(i));
        return v;
    }

    /**
     * Position of a node among its parent's children (0 for the first).
     * @param n the node
     * @return its index, or -1 when it has no parent
     */
    public static int getPosition(Node n) {
        Node parent = n.getParentNode();
        if (parent == null)
            return -1;
        return parent.indexOfChild(n);
    }
}
