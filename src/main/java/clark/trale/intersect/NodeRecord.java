/*
 * Builds the common part of several parallel source nodes inside one result element, level by
 * level. Each record holds one parent per source (null for a source that takes no part) and a
 * NodeChildInfo of that parent's children not yet mapped by the manager. intersectNodes copies
 * shared attributes, then repeatedly matches one child row across sources, creates and registers a
 * result node for it, and queues a child record for each element, recursing into them after the
 * level. The difference methods report what stayed unmatched, with the source indices holding it.
 */
package clark.trale.intersect;

import clark.common.DOMUtils;
import clark.w3c.dom.Attr;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

public class NodeRecord
{
	/**
	 * Index i is the source index, also passed to the manager's getReferer; null marks a source
	 * absent at this level.
	 */
	Node[] parents;
	/**
	 * Parallel to parents, and null wherever parents is null.
	 */
	NodeChildInfo[] chInfo;
	String dtdName;
	
	/**
	 * True once all non-null parents carry the same attributes and values; getDifferenceAttrData
	 * then returns null.
	 */
	boolean attrComplete = false;
	boolean nodeComplete = false;
	
	public NodeRecord(Node[] parents, String dtdName, IntersectProcessor manager)
	{
		this.dtdName = dtdName;
		this.parents = parents;
		chInfo = new NodeChildInfo[this.parents.length];
		
		for (int i = 0; i < parents.length; i++)
		{
			if (this.parents[i] != null)
			{
				LinkedList list = DOMUtils.pickChildren(parents[i]);
				ListIterator iter = list.listIterator();
				
				while (iter.hasNext())
				{
					Node node = (Node)iter.next();
					// Children already mapped for this source were matched before and are dropped
					// so no child is matched twice.
					if (manager.getReferer(node, i) != null)
						iter.remove();
				}
				
				chInfo[i] = new NodeChildInfo(list, dtdName);
			}
			else
				chInfo[i] = null;
		}
	}
	
	public void intersectNodes(Element recordNode, IntersectProcessor manager)
	{
		if (!attrComplete)
			intersectAttributes(recordNode);

		Node parent, current = null;

		LinkedList subNodes = new LinkedList();

		if (checkStructureCompleted()) nodeComplete = true;

		if (!nodeComplete)
			do
			{
				// The source with the fewest unmatched children drives this pass: it supplies the
				// model node and the insertion anchor.
				int shortest = findMinData();
				// refs gives, per source, the index of the child in this row; null means no row
				// can be formed, leaving nodeComplete false.
				int[] refs = chInfo[shortest].findIntersectionRow(shortest, chInfo);
	
				if (refs == null) break;
	
				parent = chInfo[shortest].getNodeAt(refs[shortest]);
	
				// The copy goes before the result node mapped to the model's follower in the
				// driving source; it is appended when there is no follower, recordNode has no
				// children, or getReferer returns null.
				Node sequent = chInfo[shortest].findFirstFollowingNode(parent);
	
				current = produceChild(recordNode.getOwnerDocument(), parent);
				Node refer = locateNextSibling(recordNode, sequent, shortest, manager);

				if (refer == null)
					recordNode.appendChild(current);
				else
					recordNode.insertBefore(current, refer);
				
				manager.addRecord(current, makeGlobalRecord(refs));
				
				if (current.getNodeType() == Node.ELEMENT_NODE)
				{
					manager.correctAlianNodes(current);
					
					// The workspace holds the child record under the new element until the
					// recursion below fetches it.
					NodeRecord subRecord = createRecord(refs, manager);
					manager.getWorkSpace().put(current, subRecord);
	
					subNodes.add(current);
				}
				
				// Consumes the matched row in each active source so later passes cannot pick it.
				clearIntersectRows(refs);
	
				if (checkStructureCompleted())
				{
					nodeComplete = true;
					break;
				}
			} while (current != null);
		
		if (attrComplete == true && nodeComplete == true)
			manager.getWorkSpace().remove(recordNode);

		ListIterator iter = subNodes.listIterator();
		while (iter.hasNext())
		{
			Element e = (Element)iter.next();
			NodeRecord subRecord = (NodeRecord)manager.getWorkSpace().get(e);

			if (subRecord == null)
				throw new Error("Mnogu stranno!");
			else
				subRecord.intersectNodes(e, manager);
		}
	}

	public void intersectAttributes(Element node)
	{
		LinkedList interseciton = null;
		boolean different = false;

		for (int i = 0; i < parents.length; i++)
		{
			if (parents[i] != null)
			{
				if (interseciton == null)
				{
					interseciton = new LinkedList();

					for (int j = 0; j < parents[i].getAttributes().getLength(); j++)
						interseciton.add(parents[i].getAttributes().item(j));
				}
				else
				{
					ListIterator iter = interseciton.listIterator();
					while (iter.hasNext())
					{
						Attr attr = (Attr)iter.next();
						Attr ref = ((Element)parents[i]).getAttributeNode(attr.getName());
						if (ref == null || !ref.getValue().equals(attr.getValue()))
						{
							different = true;
							iter.remove();
						}
					}
					
					// A parent with attributes beyond the survivors also differs. Example:
					// {a=1,b=2} then {a=1} keeps a=1 after removing b; {a=1} then {a=1,c=3} keeps
					// a=1 and differs here.
					if (!different && interseciton.size() < parents[i].getAttributes().getLength())
						different = true;
				}
			}
		}

		// With no non-null parent this is also set and nothing is copied.
		if (!different)
			attrComplete = true;

		if (interseciton == null)
			return;

		ListIterator iter = interseciton.listIterator();
		while (iter.hasNext())
		{
			Attr attr = (Attr)iter.next();
			if (node.getAttributeNode(attr.getName()) != null)
				iter.remove();
		}

		iter = interseciton.listIterator();
		while (iter.hasNext())
		{
			Attr attr = (Attr)iter.next();
			node.setAttribute(attr.getName(), attr.getValue());
		}
	}
	
	/**
	 * Inactive sources pass a null parent, so they stay inactive in the child record.
	 */
	public NodeRecord createRecord(int[] refs, IntersectProcessor manager)
	{
		Node[] parents = new Node[refs.length];
		for (int i = 0; i < parents.length; i++)
			if (chInfo[i] != null)
				parents[i] = chInfo[i].getNodeAt(refs[i]);
			else
				parents[i] = null;
		
		return new NodeRecord(parents, dtdName, manager);
	}

	private boolean checkStructureCompleted()
	{
		for (int i = 0; i < chInfo.length; i++)
			if (chInfo[i] != null && chInfo[i].getLength() > 0)
				return false;

		return true;
	}

	private Node locateNextSibling(Node parent, Node current, int basicSource, IntersectProcessor manager)
	{
		if (current == null) return null;

		LinkedList children = DOMUtils.pickChildren(parent);

		return (children.size() == 0) ? null : manager.getReferer(current, basicSource);
	}

	/**
	 * Compacts the row to active sources only. Example: chInfo [X, null, Y] and refs [2, 0, 5]
	 * give [X entry 2, Y entry 5].
	 */
	private Node[] makeGlobalRecord(int[] refs)
	{
		Node[] result = new Node[getActiveCount()];

		int rIndex = 0;
		for (int i = 0; i < refs.length; i++)
			if (chInfo[i] != null)
				result[rIndex++] = chInfo[i].getNodeAt(refs[i]);
			
		return result;
	}

	/**
	 * Elements are copied by name only; the child record fills their attributes and children
	 * later. Any node type not listed yields null.
	 */
	private Node produceChild(Document document, Node model)
	{
		Node result;

		switch (model.getNodeType())
		{
			case Node.ELEMENT_NODE:
				result = document.createElement(model.getNodeName()); break;
			case Node.TEXT_NODE:
				result = document.createTextNode(model.toString()); break;
			case Node.COMMENT_NODE:
				result = document.createComment(model.toString()); break;
			case Node.CDATA_SECTION_NODE:
				result = document.createCDATASection(model.getNodeValue()); break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				result = document.createProcessingInstruction(model.getNodeName(), model.getNodeValue()); break;
			default:
				result = null;
		}

		return result;
	}

	// Index of the non-null child info with the fewest entries
	private int findMinData()
	{
		// The strict comparison sends ties to the lowest index; -1 means every child info is null.
		int minIndex = -1;
		int minLength = Integer.MAX_VALUE;
		for (int i = 0; i < chInfo.length; i++)
			if (chInfo[i] != null && chInfo[i].getLength() < minLength)
			{
				minIndex = i;
				minLength = chInfo[i].getLength();
			}

		return minIndex;
	}

	private void clearIntersectRows(int[] refs)
	{
		for (int i = 0; i < chInfo.length; i++)
			if (chInfo[i] != null)
				chInfo[i].clearRow(refs[i]);
	}

	public int getActiveCount()
	{
		int result = 0;
		for (int i = 0; i < chInfo.length; i++)
			if (chInfo[i] != null)
				result++;

		return result;
	}


	/**
	 * Values are parallel pairs: distinct values and, for each, its source indices. Example: x="a"
	 * in sources 0 and 2 and x="b" in source 1 give x -> [[a, b], [[0, 2], [1]]]. Attributes model
	 * already has are left out.
	 */
	public Hashtable getDifferenceAttrData(Element model)
	{
		if (attrComplete)
			return null;
		
		Hashtable differences = new Hashtable();

		HashSet modelAttrSet = new HashSet();
		for (int i = 0; i < model.getAttributes().getLength(); i++)
			modelAttrSet.add(((Attr)model.getAttributes().item(i)).getName());

		for (int i = 0; i < parents.length; i++)
		{
			if (parents[i] == null)
				continue;
			
			NamedNodeMap attrMap = parents[i].getAttributes();
			
			for (int j = 0; j < attrMap.getLength(); j++)
			{
				Attr attr = (Attr)parents[i].getAttributes().item(j);
				
				if (modelAttrSet.contains(attr.getName())) continue;
				
				LinkedList[] result = (LinkedList[])differences.get(attr.getName());
				
				if (result == null)
				{
					result = new LinkedList[2];
					result[0] = new LinkedList();
					result[1] = new LinkedList();
					differences.put(attr.getName(), result);
				}
				
				int index = result[0].indexOf(attr.getValue());
				if (index == -1)
				{
					result[0].add(attr.getValue());
					LinkedList list = new LinkedList();
					result[1].add(list);
					list.add(new Integer(i));
				}
				else
					((LinkedList)result[1].get(index)).add(new Integer(i));
			}
		}
		
		return differences;
	}
	
	/**
	 * Three parallel lists: a label ("<name>" for elements, toString() otherwise), the string of
	 * the child info's matching data entry, and the source indices sharing both; children join one
	 * row only when label and data both equal.
	 */
	public LinkedList[] getDifferenceNodeData()
	{
		LinkedList[] result = new LinkedList[3];
		
		result[0] = new LinkedList();
		result[1] = new LinkedList();
		result[2] = new LinkedList();
		
		for (int i = 0; i < chInfo.length; i++)
		{
			if (chInfo[i] == null)
				continue;
			
			LinkedList ch[] = chInfo[i].getDataAsLists();
			
			for (int j = 0; j < ch[0].size(); j++)
			{
				String nodeStr;
				Node node = (Node)ch[0].get(j);
				if (node.getNodeType() == Node.ELEMENT_NODE)
					nodeStr = "<" + node.getNodeName() + ">";
				else
					nodeStr = node.toString();
				
				String probData = ch[1].get(j).toString();
				int index = findExRow(nodeStr, probData, result[0], result[1]);
				
				if (index == -1)
				{
					result[0].add(nodeStr);
					result[1].add(probData);
					
					LinkedList proc = new LinkedList();
					proc.add(new Integer(i));
					result[2].add(proc);
				}
				else
					((LinkedList)result[2].get(index)).add(new Integer(i));
			}
		}
		
		return result;
	}
	
	private int findExRow(String nodeStr, String probData, LinkedList list1, LinkedList list2)
	{
		for (int i = 0; i < list1.size(); i++)
			if (list1.get(i).equals(nodeStr) && list2.get(i).equals(probData))
				return i;
		
		return -1;
	}
	
	public boolean isAttributeComplete()
	{
		return attrComplete;
	}
	
	public boolean isNodeComplete()
	{
		return nodeComplete;
	}
	
	public void clearChildInfo(Node[] erasingParents)
	{
		for (int i = 0; i < chInfo.length; i++)
			if (chInfo[i] != null)
				chInfo[i].erase(erasingParents[i]);
	}
}
