/*
 * Matches, across several sources, the chains of ancestors lying strictly between an end node and
 * its border node. intersect works on copies: it keeps only nodes LeafIntersect.contains finds in
 * every chain, then for each remaining node pairs its occurrences across sources by similarity
 * rating and consumes them. The result holds one Node array per matched level, one entry per
 * source, ordered as in the first source's full chain.
 */
package clark.trale.intersect;

import clark.w3c.dom.Node;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

public class PathIntersect
{
	/**
	 * Untouched chains, read for similarity ratings and for result order.
	 */
	LinkedList[] fullPaths;
	/**
	 * Working copies, trimmed by refinePaths and emptied as rows are matched.
	 */
	LinkedList[] workPaths;
	
	public PathIntersect(Node[] endNodes, Node[] borderNodes)
	{
		fullPaths = new LinkedList[endNodes.length];
		workPaths = new LinkedList[endNodes.length];
		
		for (int i = 0; i < endNodes.length; i++)
		{
			fullPaths[i] = getInternalPath(borderNodes[i], endNodes[i]);
			workPaths[i] = (LinkedList)fullPaths[i].clone();
		}
	}
	
	public LinkedList intersect()
	{
		// Edna walidacionna proverkata...
		if (IntersectUtils.checkEmptyPath(workPaths))
			return IntersectUtils.EMPTY_LIST;
			
		// Poluqvame suwrema uniwalna nadmnojina ot wuzlite w patqtwnite str.
		refinePaths();
		
		LinkedList nodes = new LinkedList();
		for (int i = 0; i < workPaths[0].size(); i++)
			if (!LeafIntersect.contains(nodes, (Node)workPaths[0].get(i)))
				nodes.add(workPaths[0].get(i));
		
		// I edna walidacionna proverkata...
		if (IntersectUtils.checkEmptyPath(workPaths))
			return IntersectUtils.EMPTY_LIST;
		
		// Osnowen cikul po obra6tvaneto w mnomestwata
		HashMap probMap = new HashMap();
		
		while (nodes.size() > 0)
		{
			Node tempNode = (Node)nodes.removeFirst();
			
			// The source with the fewest occurrences of this node sets the row count, one row per
			// occurrence there.
			int zeroPath = LeafIntersect.findMinOccurances(tempNode, workPaths);
			LinkedList matchInZero = LeafIntersect.getMatches(workPaths[zeroPath], tempNode);
			
			// Matritqta ot kandidatstki reZultati
			Node[][] intersectionMatrix = new Node[matchInZero.size()][workPaths.length];

			for (int i = 0; i < workPaths.length; i++)
			{
				LinkedList rowElems = null;

				if (zeroPath == i)
					rowElems = matchInZero;
				else
					rowElems = findBestMatchTo(matchInZero, zeroPath, i);

				for (int l = 0; l < rowElems.size(); l++)
					intersectionMatrix[l][i] = (Node)rowElems.get(l);
			}
			
			for (int i = 0; i < matchInZero.size(); i++)
			{
				Node[] currRef = new Node[workPaths.length];

				for (int j = 0; j < currRef.length; j++)
				{
					currRef[j] = intersectionMatrix[i][j];
					// Removing matched occurrences stops later nodes from reusing them.
					workPaths[j].remove(currRef[j]);
				}
				
				probMap.put(currRef[0], currRef);
			}
		}
		
		LinkedList result = new LinkedList();
		
		// The full first chain starts at the end node's parent, so levels come out bottom-up;
		// nodes without a row are skipped.
		ListIterator finalMap = fullPaths[0].listIterator();
		while (finalMap.hasNext())
		{
			Object key = finalMap.next();
			Node[] value = (Node[])probMap.get(key);
			
			if (value != null)
				result.add(value);
		}

		return result;
	}
	
	/**
	 * Greedy pairing of the same node's occurrences in chains i1 and i2: each round every open row
	 * offers its best column, the best offer wins, and its row and column are blanked to -1.
	 */
	private LinkedList findBestMatchTo(LinkedList matchInZero, int i1, int i2)
	{
		LinkedList matchInCurrent = LeafIntersect.getMatches(workPaths[i2], (Node)matchInZero.getFirst());
		
		int[][] dispersionMatrix = new int[matchInZero.size()][matchInCurrent.size()];
		
		for (int p = 0; p < matchInZero.size(); p++)
			for (int q = 0; q < matchInCurrent.size(); q++)
				dispersionMatrix[p][q] = LeafIntersect.getSimilarityRating((Node)matchInZero.get(p), fullPaths[i1], (Node)matchInCurrent.get(q), fullPaths[i2]);

		Object[] rowMatch = new Object[matchInZero.size()];
		Arrays.fill(rowMatch, null);
		
		int[] rowVals = new int[rowMatch.length];
		int[] rowRefs = new int[rowMatch.length];
		
		int matched = 0;
	
		while (matched < rowMatch.length)
		{
			for (int p = 0; p < rowVals.length; p++)
			{
				if (rowMatch[p] != null)
				{
					// Assigned rows report -2, below the -1 of blanked cells, so they never win
					// while open rows remain.
					rowRefs[p] = -1;
					rowVals[p] = -2;
					continue;
				}
				
				rowRefs[p] = getBestRateIndexForRow(p, dispersionMatrix);
				rowVals[p] = dispersionMatrix[p][rowRefs[p]];
			}

			int bestRateRow = LeafIntersect.findMaxCol(rowVals);
			int bestRateCol = rowRefs[bestRateRow];

			// row - tekushtiq ni red
			// col - koloonata s nai-visoka ocenka 
			
			rowMatch[bestRateRow] = matchInCurrent.get(bestRateCol);
			
			matched++;
			
			for (int l = 0; l < matchInZero.size(); l++)
				dispersionMatrix[l][bestRateCol] = -1;
		
			for (int m = 0; m < matchInCurrent.size(); m++)
				dispersionMatrix[bestRateRow][m] = -1;
		}
		
		LinkedList finalRes = new LinkedList();
		
		for (int l = 0; l < rowMatch.length; l++)
			finalRes.add(rowMatch[l]);
		
		return finalRes;
	}

	/**
	 * Scans only columns rowIndex to rowIndex+(cols-rows), which leaves room for the other rows in
	 * order. With 2 rows and 4 columns, row 0 scans 0..2 and row 1 scans 1..3. If no cell in that
	 * band exceeds -1, the best open column anywhere in the row is returned.
	 */
	private int getBestRateIndexForRow(int rowIndex, int[][] dispersionMatrix)
	{
		int lMat = dispersionMatrix.length;
		int cMat = dispersionMatrix[0].length;
		int bestRate = -1;
		int index = rowIndex;
		
		for (int i = rowIndex; i <= cMat - lMat + rowIndex; i++)
		{
			if (bestRate < dispersionMatrix[rowIndex][i])
			{
				bestRate = dispersionMatrix[rowIndex][i];
				index = i;
			}
		}
			
		// Nothing above -1 in the band, so the whole row is searched; if that also fails, rowIndex
		// itself is returned.
		if (bestRate == -1)
		{
			for (int i = 0; i < cMat; i++)
			{
				if (bestRate < dispersionMatrix[rowIndex][i])
				{
					bestRate = dispersionMatrix[rowIndex][i];
					index = i;
				}
			}
		}
		
		return index;
	}
	
	/**
	 * The base chain first drops nodes missing from any other chain, then each other chain drops
	 * nodes missing from the trimmed base.
	 */
	private void refinePaths()
	{
		LinkedList base = workPaths[0];

		ListIterator iter = base.listIterator();
		
		while (iter.hasNext())
		{
			Node node = (Node)iter.next();
			
			for (int i = 1; i < workPaths.length; i++)
			{
				if (!LeafIntersect.contains(workPaths[i], node))
				{
					iter.remove();
					break;
				}
			}
		}

		for (int i = 1; i < workPaths.length; i++)
		{
			iter = workPaths[i].listIterator();
			
			while (iter.hasNext())
			{
				Node node = (Node)iter.next();
				if (!LeafIntersect.contains(base, node))
					iter.remove();
			}
		}
	}

	/**
	 * Neither border is included. Example: upperBorder R over R > A > B > leaf gives [B, A].
	 * Reaching a node with no parent before upperBorder throws an Error.
	 */
	private LinkedList getInternalPath(Node upperBorder, Node lowBorder)
	{
		LinkedList result = new LinkedList();

		Node temp = lowBorder.getParentNode();
		while (temp != upperBorder)
		{
			result.add(temp);

			Node parent = temp.getParentNode();

			if (parent == null)
				throw new Error("Invalid path borders!!!");
			else
				temp = parent;
		}

		return result;
	}
}
