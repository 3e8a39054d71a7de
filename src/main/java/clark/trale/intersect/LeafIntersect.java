/*
 * Pairs leaf elements across several subtrees into tuples, each holding one leaf from each
 * subtree. The constructor gathers each subtree's leaves once with an XPath query. intersect
 * narrows them to an optional range, drops leaf kinds missing from any list, and then, kind by
 * kind, matches occurrences across lists by comparing the kinds of the leaves around them. Tuples
 * are buffered by their first-list leaf, and getResult returns them in the first list's order.
 * intersect must run before getResult, because the buffer is created there.
 */
package clark.trale.intersect;

import clark.w3c.dom.Node;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;

public class LeafIntersect
{
    /**
     * One leaf list per subtree, in query result order; set to null when any subtree has no leaf
     * below its root.
     */
    LinkedList [] allLeaves;
    /**
     * Per-call copies narrowed to the range; intersect removes leaves from them as they are
     * paired.
     */
    LinkedList [] tempLeaves;
    /**
     * Tuples keyed by their first-list leaf; cleared at the start of each intersect.
     */
    HashMap resultBuffer;
    /**
     * Selects elements without element children at or below a node; retrieveRange reuses it to
     * find range bounds.
     */
    GeneralNode xpath;

    /**
     * Writes the matrix to standard output, labelling rows and columns with each node's parent.
     */
    private void printMatrix(LinkedList rows, LinkedList cols, int [][] matrix)
    {
        System.out.print("\n\n * * * * * " + rows.get(0) + " * * * * * * * *\n");
        for(int j = 0; j < cols.size(); j++)
        {
            System.out.print("\t" + ((Node)cols.get(j)).getParentNode());
        }
        for(int i = 0; i < rows.size(); i++)
        {
            System.out.print("\n" + ((Node)rows.get(i)).getParentNode());
            for(int j = 0; j < cols.size(); j++)
            {
                System.out.print("\t" + matrix[i][j]);
            }
        }
    }

    public LeafIntersect(LinkedList of)
    {
        allLeaves = new LinkedList[of.size()];

        xpath = MainXPath.compile("descendant-or-self::*[not(child::*)]");
        for(int i = 0; i < allLeaves.length; i++)
        {
            LinkedList leaves = (LinkedList)xpath.eval((Node)of.get(i)).getTarget();
            // A root with no element children is its own leaf; it is excluded so that only nodes
            // strictly below the root count.
            if(leaves.indexOf(of.get(i)) != -1) leaves.remove(of.get(i));
            // One leafless subtree disables the whole intersection: allLeaves becomes null, and
            // intersect returns without results.
            if(leaves.size() == 0)
            {
                allLeaves = null;
                break;
            }
            allLeaves[i] = leaves;
        }
    }

    /**
     * Returns false, leaving an empty buffer, when there are no leaves or the range leaves some
     * subtree with no leaves.
     */
    private boolean initWorkData(Node [] from, Node [] to)
    {
        if(resultBuffer == null)
            resultBuffer = new HashMap();
        else
            resultBuffer.clear();

        if(allLeaves == null) return false;

        tempLeaves = new LinkedList[allLeaves.length];

        for(int i=0; i < allLeaves.length; i++)
        {
            tempLeaves[i] = retrieveRange(from != null ? from[i] : null, to != null ? to[i] : null, allLeaves[i]);
            if(tempLeaves[i].size() == 0) return false;
        }
        return true;
    }

    /**
     * Returns the slice of src strictly between the bounds: start is one past the last leaf under
     * startFrom, and end is one before the first leaf under endWith. E.g. for src of size 10, a
     * last-from leaf at index 2 and a first-to leaf at 7 give indices 3 to 6. A null bound means
     * the list's start or end. If a bound leaf is not in src, indexOf gives -1, so start becomes 0
     * or end becomes -2, which yields an empty slice.
     */
    private LinkedList retrieveRange(Node startFrom, Node endWith, LinkedList src)
    {
        int start = 0;
        if(startFrom != null)
        {
            LinkedList fromR = (LinkedList)xpath.eval(startFrom).getTarget();
            start = src.indexOf(fromR.getLast()) + 1;
        }
        int end = src.size()-1;
        if(endWith != null)
        {
            LinkedList toR = (LinkedList)xpath.eval(endWith).getTarget();
            end = src.indexOf(toR.getFirst()) - 1;
        }

        LinkedList result = new LinkedList();
        for(int i = start; i <= end; i++)
        {
            result.add(src.get(i));
        }
        return result;
    }

    /**
     * Walks allLeaves[0] in order and emits the tuple keyed by each leaf, skipping leaves that
     * have none.
     */
    public LinkedList getResult()
    {
        LinkedList list = new LinkedList();
        if(resultBuffer.size() == 0) return list;

        ListIterator iter = allLeaves[0].listIterator();

        while(iter.hasNext())
        {
            Node [] record  = (Node[])resultBuffer.get(iter.next());
            if(record == null) continue;
            list.add(record);
        }

        return list;
    }

    public void intersect(Node [] from, Node [] to)
    {
        int i, x;

        if(!initWorkData(from, to)) return;

        Node [][] matrix;
        // After this, every remaining leaf has a leaf of the same kind in each list.
        removeGarbage();

        // get shortest
        LinkedList rares;
        // x ends on the shortest list; on ties the lower index wins because the comparison is
        // strict.
        x = 0;
        for(i = 1; i < tempLeaves.length; i++)
        {
            if(tempLeaves[x].size() > tempLeaves[i].size()) x = i;
        }
        rares = tempLeaves[x];

        // get occurances
        LinkedList occurances = new LinkedList();
        // occurances keeps one representative of each distinct kind in the shortest list, in
        // first-seen order; "kind" means the same element name, or the same type and text for
        // non-elements.
        for(i=0; i < rares.size(); i++)
        {
            if(!contains(occurances, (Node)rares.get(i))) occurances.add(rares.get(i));
        }

        // add rares
        Node rare;
        int rareSwitch;
        while(occurances.size() > 0)
        {
            rare = (Node)occurances.removeFirst();
            // rareSwitch is the list where this kind occurs least; its occurrences set the number
            // of rows.
            rareSwitch = findMinOccurances(rare, tempLeaves);

            LinkedList rareLeaves = getMatches(tempLeaves[rareSwitch], rare);

            LinkedList innerLeaves; // one leaf view
            Node [] leaves;

            // The matrix has one row per occurrence in the rare list and one column per subtree.
            matrix = new Node[rareLeaves.size()][tempLeaves.length];

            // define active set
            for(i = 0; i < tempLeaves.length; i++)
            {
                if(rareSwitch == i) innerLeaves = rareLeaves;
                else innerLeaves = findBestMatchTo(rareLeaves, rareSwitch, i);
                for(int j=0; j < innerLeaves.size(); j++)
                {
                    matrix[j][i] = (Node)innerLeaves.get(j);
                }
            }

            // form tuples from active set
            for(i = 0; i < rareLeaves.size(); i++)
            {
                leaves = new Node[tempLeaves.length];
                for(int j = 0; j < leaves.length; j++)
                {
                    leaves[j] = matrix[i][j];
                    // Paired leaves leave the working lists; removing a null cell removes nothing.
                    tempLeaves[j].remove(leaves[j]);
                }
                // Tuples are keyed by the first-list leaf, which getResult looks up.
                resultBuffer.put(leaves[0], leaves);
            }
        }
    }

    /**
     * Keeps in list 0 only the leaves whose kind occurs in every other list, then keeps in each
     * other list only the leaves whose kind is still in list 0. E.g. [a,b,c] and [b,c,d] both
     * become [b,c]. Kinds are compared with contains, not by identity.
     */
    private void removeGarbage()
    {
        LinkedList domain = tempLeaves[0];
        ListIterator iter = domain.listIterator();
        Node node;
        
        while(iter.hasNext())
        {
            node = (Node)iter.next();
            for(int i = 1; i < tempLeaves.length; i++)
            {
                if(!contains(tempLeaves[i], node))
                {
                    iter.remove();
                    break;
                }
            }
        }
        
        for(int i = 1; i < tempLeaves.length; i++)
        {
            iter = tempLeaves[i].listIterator();
            while(iter.hasNext())
            {
                if(!contains(domain, (Node)iter.next()))
                {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Returns the index of the list with the fewest same-kind matches for search; ties keep the
     * lower index, and the scan stops once the minimum is 1.
     */
    public static int findMinOccurances(Node search, LinkedList [] lists)
    {
        int result = 0;
        int min = getMatchCount(lists[0], search);
        int curr;
        for(int i = 1; i < lists.length; i++)
        {
            if(min == 1) return result;
            curr = getMatchCount(lists[i], search);
            if(curr < min)
            {
                result = i;
                min = curr;
            }
        }
        return result;
    }

    // returns the matching leaves of the destination list, ordered to pair with 'inSrc' by similarity rating;
    private LinkedList findBestMatchTo(LinkedList inSrc, int srcIndex, int dstIndex)
    {
        // The candidates are the same-kind leaves of the destination list.
        LinkedList destination = getMatches(tempLeaves[dstIndex], (Node)inSrc.getFirst());
        int [][] matrix = new int [inSrc.size()][destination.size()];
        int i, j, matrixI, matrixJ;

        //fill matrix with values:
        for(matrixI = 0; matrixI < inSrc.size(); matrixI++)
        {
            for(matrixJ = 0; matrixJ < destination.size(); matrixJ++)
            {
                matrix[matrixI][matrixJ] =  getSimilarityRating((Node)inSrc.get(matrixI), allLeaves[srcIndex],
                    (Node)destination.get(matrixJ), allLeaves[dstIndex]);
            }
        }

        //find max in matrix
        Object [] sorted = new Object[inSrc.size()];
        // Greedy pairing: take the row holding the largest remaining score, pair it with that
        // row's best column, then mark that row and column -1 so neither is used again. The loop
        // ends when every cell is -1. E.g. for [[2,0],[3,1]], row 1 takes column 0, then row 0
        // takes column 1.
        while(true)
        {
            matrixI = findMaxRow(matrix);
            if(matrixI == -1) break;
            matrixJ = findMaxCol(matrix[matrixI]);
            sorted[matrixI] = destination.get(matrixJ);
            for(i = 0; i < inSrc.size(); i++) matrix[i][matrixJ] = -1;
            for(j = 0; j < destination.size(); j++) matrix[matrixI][j] = -1;
        }

        LinkedList newList = new LinkedList();
        for(i = 0; i < sorted.length; i++) newList.add(sorted[i]);
        return newList;
    }

    /**
     * Returns the first row whose maximum cell is largest, or -1 when every cell is -1 or there
     * are no rows; scores are counts, so 0 still beats the -1 marker.
     */
    private int findMaxRow(int [][] matrix)
    {
        int index, result, max;
        index = -1;
        result = -1;

        for(int i = 0; i < matrix.length; i++)
        {
            max = -1;
            for(int j= 0; j < matrix[i].length; j++)
            {
                if(matrix[i][j] > max) max = matrix[i][j];
            }
            if(result < max)
            {
                index = i;
                result = max;
            }
        }
        return index;
    }

    /**
     * Index of the first largest value above -1, or -1 if there is none.
     */
    public static int findMaxCol(int [] row)
    {
        int index = -1;
        int max = -1;
        for(int i = 0; i < row.length; i++)
        {
            if(max < row[i])
            {
                max = row[i];
                index = i;
            }
        }
        return index;
    }

    /**
     * Scores how alike the surroundings of search in container and target in list are. It collects
     * the keys before search back to the previous leaf with search's key, and the keys after it up
     * to the next such leaf. It then counts how many of those keys occur before and after target.
     * Each key counts at most once per side, because it is removed from its set when found; e.g.
     * fore keys {ex, ey} with x and y both before target give 2.
     */
    public static int getSimilarityRating(Node search, LinkedList container, Node target, LinkedList list)
    {
        LinkedList matchLeaves = container;
        int searchIndex = matchLeaves.indexOf(search);
        String key = makeKey(search);
        HashSet isForePath = new HashSet();

        // collect keys of preceding leaves up to the previous occurrence of the same key;
        for(int i = searchIndex - 1; i >= 0; i--)
        {
            Node node = (Node)matchLeaves.get(i);
            String currKey = makeKey(node);
            if(key.equals(currKey)) 
				break;
            isForePath.add(currKey);
        }

        // collect keys of following leaves up to the next occurrence of the same key;
        HashSet isAftPath = new HashSet();
        for(int i = searchIndex + 1; i < matchLeaves.size(); i++)
        {
            Node node = (Node)matchLeaves.get(i);
            String currKey = makeKey(node);
            if(key.equals(currKey)) break;
            isAftPath.add(currKey);
        }

        // count those keys found around the target in the corresponding list
        LinkedList targetContainer = list;
        int result = 0;
        int targetIndex = targetContainer.indexOf(target);

        for(int i = targetIndex - 1; i >= 0; i--)
        {
            if(isForePath.remove(makeKey((Node)targetContainer.get(i)))) result++;
        }

        for(int i = targetIndex + 1; i < targetContainer.size(); i++)
        {
            if(isAftPath.remove(makeKey((Node)targetContainer.get(i)))) result++;
        }
        return result;
    }

    public static String makeKey(Node node)
    {
        // The prefix is "t" for text nodes and "e" for every other type, so a text node and a
        // non-text node with equal toString get different keys.
        return (node.getNodeType() == Node.TEXT_NODE ? "t" : "e") + node.toString();
    }

    /**
     * Kind test: elements match by name, and other nodes by type and equal toString; identity is
     * not used.
     */
    public static boolean contains(LinkedList list, Node node)
    {
        ListIterator iter = list.listIterator();
        Node next;
        while(iter.hasNext())
        {
            next = (Node)iter.next();
            if(next.getNodeType() != node.getNodeType()) continue;
            if(next.getNodeType() == Node.ELEMENT_NODE)
            {
                if(next.getNodeName().equals(node.getNodeName())) return true;
                continue;
            }
            if(next.toString().equals(node.toString())) return true;
        }
        return false;
    }

    public static int getMatchCount(LinkedList src, Node seek)
    {
        return getMatches(src, seek).size();
    }

    /**
     * Same kind test as contains, but it returns every match in src order.
     */
    public static LinkedList getMatches(LinkedList src, Node seek)
    {
        Node match;
        LinkedList result = new LinkedList();
        ListIterator iter = src.listIterator();

        while(iter.hasNext())
        {
            match = (Node)iter.next();
            if(match.getNodeType() != seek.getNodeType()) continue;
            if(match.getNodeType() == Node.ELEMENT_NODE)
            {
                if(match.getNodeName().equals(seek.getNodeName())) result.add(match);
                continue;
            }
            if(match.toString().equals(seek.toString()))
            {
                result.add(match);
            }
        }
        return result;
    }
}
