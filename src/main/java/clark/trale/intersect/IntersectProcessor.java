package clark.trale.intersect;

import clark.loader.Loader;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.lib.SetsLib;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Builds the intersection of several structures (their common part) as a tree under a given root
 * and narrows it interactively. Each intersection node has a record: for every structure, the
 * node of that structure it stands for. Nodes whose attributes or children still differ between
 * the active structures keep a NodeRecord in the work space. Choosing a value makes fewer
 * structures active, and the intersection then grows towards them.
 */
public class IntersectProcessor
{
	/** the root of the intersection tree */
	public Node rootNode;

	private Node[] structures;
	private boolean[] active;
	private String dtdName;

	/** undecided intersection node -> NodeRecord */
	private HashMap workSpace;
	/** intersection node -> Node[] with one slot per structure (null where it has no node) */
	private HashMap records;
	/** per structure: its node -> the intersection node that stands for it */
	private HashMap[] referers;
	private IntersectErrorInfo errorInfo;

	/**
	 * @param roots the roots of the structures, all active at first
	 * @param root the (empty) root element of the intersection
	 * @param dtdName the DTD whose element values tell equal children apart
	 */
	public IntersectProcessor(LinkedList roots, Element root, String dtdName)
	{
		structures = (Node[])roots.toArray(new Node[roots.size()]);
		active = new boolean[structures.length];
		Arrays.fill(active, true);
		rootNode = root;
		this.dtdName = dtdName;
		workSpace = new HashMap();
		records = new HashMap();
		referers = new HashMap[structures.length];
		for (int i = 0; i < referers.length; i++)
			referers[i] = new HashMap();
		errorInfo = new IntersectErrorInfo(this);
	}

	/**
	 * Top-down pass: the children that all active structures share, level by level from the root.
	 */
	public void run()
	{
		addRecord(rootNode, activeSlots(structures));
		NodeRecord nr = new NodeRecord(activeSlots(structures), dtdName, this);
		workSpace.put(rootNode, nr);
		nr.intersectNodes((Element)rootNode, this);
	}

	/**
	 * Bottom-up pass: below each node whose children still differ, the leaves that all active
	 * structures share, with the common levels above them.
	 */
	public void run2()
	{
		ListIterator iter = orderedWorkSpace().listIterator();
		while (iter.hasNext())
		{
			Node node = (Node)iter.next();
			NodeRecord nr = (NodeRecord)workSpace.get(node);
			if (nr == null || nr.isNodeComplete())
				continue;
			SubtreeIntersect si = new SubtreeIntersect(this);
			si.intersect((Element)node, new LinkedList(Arrays.asList(getRecordFor(node))));
			startRecords(si.getNewElements());
		}
		// children taken by the bottom-up pass no longer count as different
		iter = orderedWorkSpace().listIterator();
		while (iter.hasNext())
		{
			Node node = (Node)iter.next();
			NodeRecord nr = (NodeRecord)workSpace.get(node);
			if (nr != null)
				nr.intersectNodes((Element)node, this);
		}
	}

	/**
	 * Grows the intersection after the active set was narrowed: the tree under the root is built
	 * again, top-down and bottom-up, from the active structures only.
	 * @return the nodes whose subtrees changed
	 */
	public LinkedList expandIntersection()
	{
		workSpace.clear();
		records.clear();
		for (int i = 0; i < referers.length; i++)
			referers[i].clear();
		while (rootNode.getFirstChild() != null)
			rootNode.removeChild(rootNode.getFirstChild());
		Element root = (Element)rootNode;
		while (root.getAttributes().getLength() > 0)
			root.removeAttribute(root.getAttributes().item(0).getNodeName());
		String name = null;
		for (int i = 0; i < structures.length; i++)
		{
			if (!active[i])
				continue;
			if (name == null)
				name = structures[i].getNodeName();
			else if (!name.equals(structures[i].getNodeName()))
				name = "unresolved";
		}
		root.setTagName(name);
		run();
		run2();

		LinkedList changed = new LinkedList();
		changed.add(rootNode);
		return changed;
	}

	/** Gives new elements their records of undecided content and intersects them. */
	private void startRecords(LinkedList elements)
	{
		ListIterator iter = elements.listIterator();
		while (iter.hasNext())
		{
			Node e = (Node)iter.next();
			workSpace.put(e, new NodeRecord(activeSlots(getExtendedRecordFor(e)), dtdName, this));
		}
		iter = elements.listIterator();
		while (iter.hasNext())
		{
			Node e = (Node)iter.next();
			NodeRecord nr = (NodeRecord)workSpace.get(e);
			if (nr != null)
				nr.intersectNodes((Element)e, this);
		}
	}

	private LinkedList orderedWorkSpace()
	{
		return SetsLib.set_order(new LinkedList(workSpace.keySet()));
	}

	/** A copy of a full record with the slots of inactive structures left empty. */
	private Node[] activeSlots(Node[] full)
	{
		Node[] result = new Node[full.length];
		for (int i = 0; i < full.length; i++)
			result[i] = active[i] ? full[i] : null;
		return result;
	}

	/**
	 * Stores the record of an intersection node.
	 * @param node the intersection node
	 * @param record its nodes in the active structures, in structure order
	 */
	public void addRecord(Node node, Node[] record)
	{
		Node[] full = new Node[structures.length];
		if (record.length == structures.length)
			System.arraycopy(record, 0, full, 0, full.length);
		else
		{
			int k = 0;
			for (int i = 0; i < full.length && k < record.length; i++)
				if (active[i])
					full[i] = record[k++];
		}
		records.put(node, full);
		for (int i = 0; i < full.length; i++)
			if (full[i] != null)
				referers[i].put(full[i], node);
	}

	/**
	 * @return the nodes an intersection node stands for in the active structures (a new array,
	 * one slot per active structure), or null when it has no record
	 */
	public Node[] getRecordFor(Node node)
	{
		Node[] full = (Node[])records.get(node);
		if (full == null)
			return null;
		Node[] result = new Node[getActiveCount()];
		int k = 0;
		for (int i = 0; i < full.length; i++)
			if (active[i])
				result[k++] = full[i];
		return result;
	}

	/**
	 * @return the nodes an intersection node stands for, one slot per structure (a new array), or
	 * null when it has no record
	 */
	public Node[] getExtendedRecordFor(Node node)
	{
		Node[] full = (Node[])records.get(node);
		return full == null ? null : full.clone();
	}

	/**
	 * @return the intersection node that stands for a node of structure i, or null
	 */
	public Node getReferer(Node node, int i)
	{
		return (Node)referers[i].get(node);
	}

	/**
	 * A node made by the bottom-up pass: its structure nodes leave the undecided children of the
	 * records above it.
	 */
	public void removeTopDownData(Node node)
	{
		Node[] full = (Node[])records.get(node);
		for (Node p = node.getParentNode(); p != null && p.getNodeType() == Node.ELEMENT_NODE; p = p.getParentNode())
		{
			NodeRecord nr = (NodeRecord)workSpace.get(p);
			if (nr != null)
				nr.clearChildInfo(full);
		}
	}

	/**
	 * Moves under a new node those of its siblings that were placed higher up but, in the
	 * structures, lie below the nodes it stands for.
	 */
	public void correctAlianNodes(Node current)
	{
		Node parent = current.getParentNode();
		Node[] donor = getRecordFor(current);
		Node[] target = getRecordFor(parent);
		if (donor == null || target == null)
			return;
		Node sibling = parent.getFirstChild();
		while (sibling != null)
		{
			Node next = sibling.getNextSibling();
			Node[] rec = getRecordFor(sibling);
			if (sibling != current && rec != null && IntersectUtils.isTrueAlien(parent, sibling, this)
				&& IntersectUtils.isDescendant(rec, donor, target))
				current.appendChild(sibling);
			sibling = next;
		}
	}

	/**
	 * Makes exactly the given structures active. An empty list leaves the set as it is.
	 * @param list Integer indexes of structures
	 */
	public void refineActiveMask(LinkedList list)
	{
		if (list.size() == 0)
			return;
		Arrays.fill(active, false);
		ListIterator iter = list.listIterator();
		while (iter.hasNext())
			active[((Integer)iter.next()).intValue()] = true;
	}

	/**
	 * @param excluded Integer indexes of structures
	 * @return the indexes of the active structures not among the excluded
	 */
	public LinkedList getActiveMaskWhenExclude(LinkedList excluded)
	{
		LinkedList result = new LinkedList();
		for (int i = 0; i < active.length; i++)
			if (active[i] && !excluded.contains(new Integer(i)))
				result.add(new Integer(i));
		return result;
	}

	public boolean isActive(int i)
	{
		return active[i];
	}

	public int getActiveCount()
	{
		int count = 0;
		for (int i = 0; i < active.length; i++)
			if (active[i])
				count++;
		return count;
	}

	public int getAllCount()
	{
		return structures.length;
	}

	/** @return the index of the first active structure, or -1 */
	public int getFirstActive()
	{
		for (int i = 0; i < active.length; i++)
			if (active[i])
				return i;
		return -1;
	}

	public HashMap getWorkSpace()
	{
		return workSpace;
	}

	public IntersectErrorInfo getErrorInfo()
	{
		return errorInfo;
	}

	/**
	 * Copies structure index into a document as its root.
	 */
	public void reconstructStructure(Document doc, int index)
	{
		doc.appendChild(Loader.adoptSubtree(doc, structures[index]));
	}

	/**
	 * Copies the active structures into a document under a &lt;structures&gt; root.
	 */
	public void constructDOMforActiveSet(Document doc)
	{
		Element set = doc.createElement("structures");
		doc.appendChild(set);
		for (int i = 0; i < structures.length; i++)
			if (active[i])
				set.appendChild(Loader.adoptSubtree(doc, structures[i]));
	}

	/** Drops all data of the intersection. */
	public void cleanUp()
	{
		workSpace.clear();
		records.clear();
		for (int i = 0; i < referers.length; i++)
			referers[i].clear();
		structures = null;
		rootNode = null;
	}
}
