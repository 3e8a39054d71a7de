package clark.editor.synchronize;

import clark.editor.ClarkEditor;
import clark.events.ClarkEvent;
import clark.w3c.dom.Document;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Keeps the synchronization rules and which of them each open document follows. When a node is
 * selected in a document, every rule assigned to it that holds for the node makes an XPath from
 * its pattern, and the first node that XPath selects in the rule's reference document is
 * selected there.
 */
public class SyncManager
{
	/**
	 * All defined rules, in the order they were added.
	 */
	Vector rules = new Vector();

	/**
	 * Document key -> Vector of the rules assigned to that document.
	 */
	private Hashtable assigned = new Hashtable();

	/**
	 * Set while a selection is being passed on, so the selections it causes are not passed back.
	 */
	private boolean processing = false;

	public Vector getRules(Long docIndex)
	{
		Vector v = (Vector)assigned.get(docIndex);
		return v == null ? new Vector() : v;
	}

	public void setRules(Long docIndex, Vector docRules)
	{
		if (docRules == null)
			assigned.remove(docIndex);
		else
			assigned.put(docIndex, docRules);
	}

	/**
	 * Removes a rule from the rule list and from every document it was assigned to.
	 */
	public void removeRule(SyncRule rule)
	{
		rules.remove(rule);
		for (Enumeration en = assigned.elements(); en.hasMoreElements(); )
			((Vector)en.nextElement()).remove(rule);
	}

	public void processSelectEvent(Long docIndex, Node node)
	{
		if (processing || docIndex == null || node == null)
			return;
		Vector docRules = (Vector)assigned.get(docIndex);
		if (docRules == null)
			return;
		processing = true;
		try
		{
			for (int i = 0; i < docRules.size(); i++)
			try
			{
				SyncRule rule = (SyncRule)docRules.get(i);
				Long target = rule.getDoc();
				if (target == null || target.equals(docIndex) || !rule.isApplicable(node))
					continue;
				Document doc = ClarkEditor.MEMORY.getDocument(target);
				LinkedList result = MainXPath.processXPath(rule.prepareXPath(node), doc.getDocumentElement());
				if (result.size() == 0)
					continue;
				Hashtable data = new Hashtable();
				data.put("NODE", result.getFirst());
				data.put("IS_EXTERNAL", new Boolean(true));
				ClarkEditor.EVENT_MANAGER.topicPublish(
						new ClarkEvent(ClarkEvent.MESSAGE_SELECTED, target, 0, true, ClarkEditor.clarkFrame, data));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		finally
		{
			processing = false;
		}
	}
}
