/*
 * Creates result nodes for source nodes matched across all sources, filling gaps in an existing
 * result tree. A local table keeps result nodes in iNodes and, at the same index in nodeMap[s],
 * source s's node; index 0 is the element being processed. intersect walks the recorded children
 * of a result element in pairs, takes the leaf rows LeafIntersect yields for each gap, and places
 * each under its nearest common recorded ancestor, building deeper levels with PathIntersect
 * first. expandExistingPaths splits an existing tree's leaf paths at nodes that are not
 * parent-complete and inserts matched levels there.
 */
package clark.trale.intersect;

import clark.common.DOMUtils;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class SubtreeIntersect
{
	private IntersectProcessor manager;
	/**
	 * Cleared at the start of each public pass and filled with every element constructNewINode
	 * creates.
	 */
	private LinkedList newElements;
	
	private LinkedList[] nodeMap;
	private LinkedList iNodes;
	
	public SubtreeIntersect(IntersectProcessor manager)
	{
		this.manager = manager;
		
		newElements = new LinkedList();
	}

	public void intersect(Element nEl, LinkedList newOnes)
	{
		initData(nEl, newOnes);

		LeafIntersect lInt = new LeafIntersect(newOnes);
		
		loadRelevantData(nEl);
		
		LinkedList lResult;
		newElements.clear();

		// base is the previous recorded child's record, null at first; first is the result child
		// that ends the current gap.
		Node[] base = null;	Node first = nEl.getFirstChild();
		Node[] cur = null;

		do
		{
			// Unrecorded children are skipped; past the last one cur is null, so the last call
			// covers the gap after it.
			while (first != null && getRecord(first) == null)
				first = first.getNextSibling();
			cur = (first != null) ? getRecord(first) : null;

			lInt.intersect(base, cur);
			lResult = lInt.getResult();
			
			for (int i = 0; i < lResult.size(); i++)
			{
				Node[] refs = (Node[])lResult.get(i);
				int indPr = findRefferingParentsIndex(refs);
				
				Node prIntersect = (Node)iNodes.get(indPr);
				Node refer = first;
				if (refs[0].getParentNode() != nodeMap[0].get(indPr))
				{
					Node[] path = getRecord(indPr);

					LinkedList pInt = new PathIntersect(refs, path).intersect();

					// pInt lists levels nearest the leaf first, so walking backwards builds
					// outermost first; only that level is placed before first, deeper ones are
					// appended into the previous.
					for (int j = pInt.size() - 1; j >= 0; j--)
					{
						prIntersect = constructNewINode(prIntersect, refer, ((Node[])pInt.get(j)));
						refer = null;
					}
				}

				// refer is still first only when no level was built.
				constructNewINode(prIntersect, refer, refs);
			}
			
			base = cur;
			
			if (first == null)
				break;

			first = first.getNextSibling();

		} while (cur != null);

	}
	
	public void expandExistingPaths(Node docNode)
	{
		initData((Element)docNode, manager.getRecordFor(docNode));
		
		LinkedList avectors = MainXPath.processXPath("descendant::*[not(child::*)]", docNode);
		
		newElements.clear();
		
		LinkedList allPaths = new LinkedList();
		HashSet nodeSet = new HashSet();
		nodeSet.add(docNode);
		
		ListIterator iter = avectors.listIterator();
		
		while (iter.hasNext())
		{
			Node bottom = (Node)iter.next();
			LinkedList oPath = new LinkedList();
			
			// Each path climbs from a leaf to the first node already seen and ends with it, so
			// paths share only their top. Example: docNode > a > b and docNode > a > c give [b, a,
			// docNode] then [c, a].
			do
			{
				oPath.add(bottom);
				nodeSet.add(bottom);
				bottom = bottom.getParentNode();
			} while (!nodeSet.contains(bottom));
			
			oPath.add(bottom);
			allPaths.add(oPath);
		}
		
		loadRelevantPathData(nodeSet);

		iter = allPaths.listIterator();
		
		while (iter.hasNext())
		{
			LinkedList currPath = (LinkedList)iter.next();

			// Each segment pairs a path node rejected by IntersectUtils.isParentComplete, as lower
			// border, with its parent, as upper border.
			LinkedList[] segmentedPath = segmentPath(currPath);

			while (segmentedPath[0].size() > 0)
			{
				Node upBorder = (Node)segmentedPath[0].removeFirst();
				Node loBorder = (Node)segmentedPath[1].removeFirst();
				
				Node[] upRec = getRecord(upBorder);
				Node[] loRec = getRecord(loBorder);
				
				LinkedList pathChain = new PathIntersect(loRec, upRec).intersect();
				
				if (pathChain.size() > 0)
				{
					// Sledniq element za loBorder
					Node refer = loBorder.getNextSibling();
					// Parent edna stupka nagore
					Node iParent = upBorder;
					Node first = null;
					// The outermost new level is inserted before loBorder's next sibling, taking
					// loBorder's place, since loBorder is moved into the deepest level below.
					for (int i = pathChain.size() - 1; i >= 0; i--)
					{
						Node[] curr = (Node[])pathChain.get(i);
						iParent = constructNewINode(iParent, refer, curr);
						refer = null;
						if (first == null)
							first = iParent;
					}
					
					// smuknah si loBOrder-a
					iParent.appendChild(loBorder);
					// obiknah top-down tablicata
					IntersectUtils.distributeAliensInPath(first, loBorder, manager);
				}
			}
		}
	}

	/**
	 * Non-element, non-text types become comments; text for both comes from toString().
	 * Registering locally lets later leaves in the same pass find the new node as an ancestor.
	 */
	private Node constructNewINode(Node parent, Node refer, Node[] rec)
	{
		Node result;

		switch (rec[0].getNodeType())
		{
			case Node.ELEMENT_NODE:
				result = parent.getOwnerDocument().createElement(rec[0].getNodeName());
				newElements.add(result);
				break;
			case Node.TEXT_NODE:
				result = parent.getOwnerDocument().createTextNode(rec[0].toString());
				break;
			default:
				result = parent.getOwnerDocument().createComment(rec[0].toString());
		}
		
		addRecord(result, rec);
		
		if (refer != null)
			parent.insertBefore(result, refer);
		else
			parent.appendChild(result);

		manager.addRecord(result, rec);
		
		manager.removeTopDownData(result);
		
		return result;
	}
	
	public LinkedList getNewElements()
	{
		return newElements;
	}

	private Node[] getRecord(int ind)
	{
		Node[] result = new Node[nodeMap.length];
		
		for (int i = 0; i < result.length; i++)
			result[i] = (Node)nodeMap[i].get(ind);
		
		return result;
	}
	
	private Node[] getRecord(Node iNode)
	{
		int ind = iNodes.indexOf(iNode);
		if (ind == -1)
			return null;
		else
			return getRecord(ind);
	}
	
	/**
	 * Climbs the ancestors of refs[0] until one appears in nodeMap[0] with, in every source, a node
	 * that is an ancestor of that source's leaf, and returns its index.
	 */
	private int findRefferingParentsIndex(Node[] refs)
	{
		Node parent = refs[0];
		int ind = -1;
		
		while (true)
		{
			// The climb starts at the leaf's parent, so the leaf itself is never chosen.
			parent = parent.getParentNode();
			ind = nodeMap[0].indexOf(parent);
			
			if (ind != -1 && isAncestorInAll(ind, refs))
				break;
		}
		
		return ind;
	}

	private boolean isAncestorInAll(int ind, Node[] refs)
	{
		// Source 0 is not checked because the caller found ind by climbing it.
		for (int i = 1; i < refs.length; i++)
		{
			Node up = refs[i].getParentNode();
			while (up != null && up != nodeMap[i].get(ind))
				up = up.getParentNode();
			if (up == null)
				return false;
		}
		return true;
	}
	
	/**
	 * Discards the old table; row 0 becomes elem and its record.
	 */
	private void initData(Element elem, LinkedList initData)
	{
		Node[] arrayData = new Node[initData.size()];
		for (int i = 0; i < arrayData.length; i++)
			arrayData[i] = (Node)initData.get(i);

		initData(elem, arrayData);
	}

	private void initData(Element elem, Node[] initData)
	{
		nodeMap = new LinkedList[initData.length];
		for (int i = 0; i < nodeMap.length; i++)
		{
			nodeMap[i] = new LinkedList();
			nodeMap[i].add(initData[i]);
		}

		iNodes = new LinkedList();
		iNodes.add(elem);
	}

	private void addRecord(Node iNode, Node[] record)
	{
		iNodes.add(iNode);
		for (int i = 0; i < record.length; i++)
			nodeMap[i].add(record[i]);
	}
	
	/**
	 * Children without a manager record are reported on standard output and left out, which is how
	 * intersect skips them.
	 */
	private void loadRelevantData(Node node)
	{
		LinkedList children = DOMUtils.pickChildren(node);
		ListIterator iter = children.listIterator();
		
		while (iter.hasNext())
		{
			Node subNode = (Node)iter.next();
			Node[] rec = manager.getRecordFor(subNode);
			
			if (rec == null)
			{
				System.out.println("OOOPS!");
				continue;
			}

			addRecord(subNode, rec);
		}
	}
	
	private void loadRelevantPathData(HashSet list)
	{
		Iterator iter = list.iterator();
		
		while (iter.hasNext())
		{
			Node subNode = (Node)iter.next();
			Node[] rec = manager.getRecordFor(subNode);
			
			if (rec == null)
			{
				System.out.println("OOOPS!");
				continue;
			}

			addRecord(subNode, rec);
		}
	}
	
	private LinkedList[] segmentPath(LinkedList path)
	{
		LinkedList[] result = new LinkedList[2];
		result[0] = new LinkedList();
		result[1] = new LinkedList();
		
		// The top node is never taken as a lower border.
		for (int i = 0; i < path.size() - 1; i++)
		{
			Node sub = (Node)path.get(i);
			if (!IntersectUtils.isParentComplete(sub, manager))
			{
				result[0].add(path.get(i + 1));
				result[1].add(path.get(i));
			}
		}
		
		return result;
	}
}
