/*
 * Holds a row of child nodes with a derived value for each element child, and matches rows against
 * peer instances so that each peer contributes one corresponding child. An element's value is the
 * concatenated results of the XPath queries that the editor's shared memory supplies for that
 * element name in the given DTD. Rows are blanked by erase or clearRow rather than removed, so
 * indices stay stable and every lookup skips null slots.
 */
package clark.trale.intersect;

import clark.editor.ClarkEditor;
import clark.w3c.dom.Node;
import clark.xpath.AtomicObject;
import clark.xpath.GeneralNode;

import java.util.LinkedList;
import java.util.ListIterator;

public class NodeChildInfo
{
    Node [] nodes; // child nodes
    String [] values; // and their values

    /**
     * Non-element children keep a null value.
     */
    NodeChildInfo(LinkedList children, String dtdFname)
    {
        nodes = new Node[children.size()];
        values = new String[children.size()];
        int i = 0;
        String childValue;
        GeneralNode parsedQuery;
        LinkedList xPaths;

		ListIterator iter = children.listIterator();
		while(iter.hasNext())
        {
            Node child = (Node)iter.next();

            nodes[i] = child;
            values[i] = null;

            if(child.getNodeType() == Node.ELEMENT_NODE)
            {
                // Query results are appended in list order, so the value depends on the order the
                // memory returns the queries in.
                xPaths = ClarkEditor.MEMORY.getDTDElementXPathParsedTree(dtdFname, child.getNodeName());
                childValue = "";
                for(int a = 0; a < xPaths.size(); a++)
                {
                    parsedQuery = (GeneralNode)xPaths.get(a);
                    AtomicObject atomicResultQuery = parsedQuery.eval(child);
                    childValue += atomicResultQuery.getTarget().toString();
                }
                values[i] = childValue;
            }
            i++;
        }
    }

    /**
     * Returns, for the first own row matched in every non-null peer, the matched row index per
     * peer; forCol holds the row itself, and null peers hold -1. The first pass requires equal
     * values for elements, while non-elements match by toString. The second pass tries element
     * rows only, with relative matching, which accepts a same-name element whatever its value.
     * Returns null when neither pass finds a full row.
     */
    public int [] findIntersectionRow(int forCol, NodeChildInfo [] peers)
    {
        // first pass: matches that also agree on values
        for(int row = 0; row < nodes.length; row++)
        {
            if(nodes[row] == null) continue;

            int [] record = new int[peers.length]; // holds matching
            boolean isGolden = true; // match for all columns (true = add result row)

            for(int col = 0; col < peers.length; col++)
            {
                record[col] = -1;

                if(peers[col] == null) continue;

                if(col == forCol)
                {
                    record[col] = row;
                    continue;
                }

                record[col] = peers[col].getMatchIndex(nodes[row], values[row], false);

                if(record[col] == -1)
                {
                    isGolden = false;
                    break;  // no use to search farther
                }
            }
            if(isGolden) return record;
        }

        // second pass: elements matched by name only
        for(int row = 0; row < nodes.length; row++)
        {
            if(nodes[row] == null || nodes[row].getNodeType() != Node.ELEMENT_NODE) continue;
            int [] record = new int[peers.length];
            boolean isGolden = true;

            for(int col = 0; col < peers.length; col++)
            {
                record[col] = -1;

                if(peers[col] == null) continue;

                if(col == forCol)
                {
                    record[col] = row;
                    continue;
                }

                record[col] = peers[col].getMatchIndex(nodes[row], values[row], true);

                if(record[col] == -1)
                {
                    isGolden = false;
                    break;  // no use to search farther
                }
            }
            if(isGolden) return record;
        }
        return null;
    }

    /**
     * Returns the first row of the same kind: for elements, the same name with either a null
     * atomValue or an equal value; for other nodes, equal toString. With relative set and a
     * non-null value, a second scan accepts the first same-name element regardless of value. E.g.
     * seeking p="x" among rows p="y" and p="x" returns 1; if "x" is absent and relative is true,
     * it returns 0.
     */
    public int getMatchIndex(Node atomNode, String atomValue, boolean relative)
    {
        for(int a = 0; a < nodes.length; a++)
        {
            if(nodes[a] == null) continue;
            if(atomNode.getNodeType() != nodes[a].getNodeType()) continue;
            if(atomNode.getNodeType() == Node.ELEMENT_NODE)
            {
                if(atomNode.getNodeName().equals(nodes[a].getNodeName()))
                {
                    if(atomValue == null) return a;
                    if(atomValue.equals(values[a])) return a;
                }
                continue;
            }

            if(atomNode.toString().equals(nodes[a].toString())) return a;
        }

        if(!relative || atomValue == null) return -1;

        for(int a = 0; a < nodes.length; a++)
        {
            if(nodes[a] == null) continue;
            if(nodes[a].getNodeType() == Node.ELEMENT_NODE && nodes[a].getNodeName().equals(atomNode.getNodeName())) return a;
        }
        return -1;
    }

    /**
     * The row must hold a value, meaning an element row not yet cleared, because values[rowIndex]
     * is dereferenced.
     */
    public boolean isValueMatch(int rowIndex, String atomValue)
    {
        return values[rowIndex].equals(atomValue);
    }

    /**
     * Counts only non-null rows, so cleared rows are excluded.
     */
    public int getLength()
    {
        if(nodes == null || nodes.length == 0) return 0;
        int result = 0;
        for(int i=0; i < nodes.length; i++)
        {
            if(nodes[i] != null) result++;
        }
        return result;
    }

    /**
     * Returns the live rows as two index-aligned lists, with a null value given as the empty
     * string.
     */
    public LinkedList [] getDataAsLists()
    {
        LinkedList [] lists = new LinkedList[2];
        lists[0] = new LinkedList(); // nodes
        lists[1] = new LinkedList(); // values
        if(getLength() == 0) return lists;
        for(int i = 0; i < nodes.length; i++)
        {
            if(nodes[i] == null) continue;
            lists[0].add(nodes[i]);
            lists[1].add(values[i] == null ? "" : values[i]);
        }
        return lists;
    }


    public Node getNodeAt(int i)
    {
        return nodes[i];
    }

    /**
     * Returns the first later sibling of after that is not one of this row's nodes by identity, or
     * null when every later sibling is held here.
     */
    public Node findFirstFollowingNode(Node after)
    {
        Node next = after.getNextSibling();
        while(next != null)
        {
            if(indexOfNode(next) == -1) return next;
            next = next.getNextSibling();
        }
        return null;
    }

    /**
     * Matches by reference, unlike getMatchIndex, which matches by kind.
     */
    private int indexOfNode(Node inSearch)
    {
        for(int i = 0; i < nodes.length; i++)
        {
            if(nodes[i] != null && nodes[i] == inSearch) return i;
        }
        return -1;
    }

    /**
     * Blanks the row holding that exact node; a node not held here is ignored.
     */
    public void erase(Node that)
    {
        int index = indexOfNode(that);
        if(index == -1) return;
        values[index] = null;
        nodes[index] = null;
    }

    /**
     * Blanks by index; an index outside the array throws ArrayIndexOutOfBoundsException.
     */
    public void clearRow(int rowIndex)
    {
        nodes[rowIndex] = null;
        values[rowIndex] = null;
    }
}
