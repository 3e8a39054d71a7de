package clark.trale.intersect;

import clark.w3c.dom.Node;

/**
 * Tells the tree view of an intersection document which nodes are still undecided: a node whose
 * attributes or children differ between the active structures (shown as "name*") and a node
 * whose parent differs (shown as "*name").
 */
public class IntersectErrorInfo
{
	private IntersectProcessor processor;

	public IntersectErrorInfo(IntersectProcessor processor)
	{
		this.processor = processor;
	}

	public boolean needsContent(Node node)
	{
		NodeRecord nr = (NodeRecord)processor.getWorkSpace().get(node);
		return nr != null && (!nr.isAttributeComplete() || !nr.isNodeComplete());
	}

	public boolean needsParent(Node node)
	{
		Node parent = node.getParentNode();
		if (parent == null || parent.getNodeType() == Node.DOCUMENT_NODE)
			return false;
		if (processor.getRecordFor(node) == null || processor.getRecordFor(parent) == null)
			return false;
		return !IntersectUtils.isParentComplete(node, processor);
	}
}
