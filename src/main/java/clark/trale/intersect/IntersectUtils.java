/*
 * Compares, position by position, the Node[] records an IntersectProcessor returns for a node, and
 * uses the comparison to judge and rearrange the node's tree. The helpers test whether a node's
 * record agrees with its parent's record, group disagreeing record positions by their actual
 * parent tag, and collect sibling keys that occur beside the record nodes but not beside the node
 * itself. distributeAliensInPath moves "alien" siblings into a path. isTrueAlien and isDescendant
 * are the tests the other methods build on.
 */
package clark.trale.intersect;

import clark.w3c.dom.Node;

import java.util.HashMap;
import java.util.LinkedList;

public class IntersectUtils
{
	/**
	 * A single static mutable instance, so it stays empty only as long as no caller adds to it.
	 */
	public static final LinkedList EMPTY_LIST = new LinkedList();
	
	/**
	 * Returns true when every record position's node has, as its parent, the node at the same
	 * position of the parent's record.
	 */
	public static boolean isParentComplete(Node node, IntersectProcessor processor)
	{
		// A node directly under the document has no parent record to compare, so it counts as
		// complete without any lookup.
		if(node.getParentNode().getNodeType() == Node.DOCUMENT_NODE) return true;
			
		Node[] record = processor.getRecordFor(node);
		Node[] prec = processor.getRecordFor(node.getParentNode());

		// The loop runs over the node's record length, so the parent record must be at least as
		// long.
		for(int i = 0; i < record.length; i++)
		{
			if(record[i].getParentNode() != prec[i]) return false;
		}
		return true;
	}

	/**
	 * Groups the active record positions whose node sits under a different parent than the
	 * parent's record names, keyed by that actual parent's name in angle brackets; e.g. positions
	 * 1 and 3 both under a "b" element give {"<b>": [1, 3]}. An empty map means every active
	 * position agrees with the parent record.
	 */
	public static HashMap getPossibleParentsInfo(Node node, IntersectProcessor processor)
	{
		Node[] record = processor.getExtendedRecordFor(node);
		Node[] prec = processor.getExtendedRecordFor(node.getParentNode());

		HashMap map = new HashMap();
		int i;

		for(i=0; i < record.length; i++)
		{
			if(!processor.isActive(i)) continue;
			
			Node parent = record[i].getParentNode();
			if(parent == prec[i]) continue;

			String  key = "<" + parent.getNodeName() + ">";
				
			LinkedList list = (LinkedList)map.get(key); 
			if(list == null)
			{
				list = new LinkedList();
				map.put(key, list);
			}
			// Positions are appended in increasing order because i only grows.
			list.add(new Integer(i));
		}
	
		return map;
	}

	/**
	 * Returns two position-aligned lists: lists[0] holds keys and lists[1] holds, for each key,
	 * the active record positions that have such a sibling. The first pass gathers every sibling
	 * after each record node (before it when forward is false). The second pass drops each key
	 * that also matches a sibling of the node itself in the same direction, so what remains are
	 * candidates the node lacks.
	 */
	public static LinkedList [] getPossibleNextsInfo(Node node, boolean forward, IntersectProcessor processor)
	{
		Node next;
		Node[] record = processor.getExtendedRecordFor(node);

		LinkedList [] lists = new LinkedList[2];
		lists[0] = new LinkedList(); // keys
		lists[1] = new LinkedList(); // bindings
		
		// memorize all "true" nexts:
		
		for(int i=0; i < record.length; i++)
		{
			if(!processor.isActive(i)) continue;
			
			next = forward ? record[i].getNextSibling() : record[i].getPreviousSibling();
			while(next != null)
			{
				String  key;
				if(next.getNodeType() == Node.ELEMENT_NODE)
					key = "<" + next.toString() + ">";
				else
					key = next.toString();

				// The linear indexOf keeps keys unique and in first-seen order, and lists[1] stays
				// aligned with lists[0] by index.
				int x = lists[0].indexOf(key);
				if(x == -1)
				{
					lists[0].add(key);
					lists[1].add(new LinkedList());
					x = lists[1].size()-1;
				}
				LinkedList inner = (LinkedList)lists[1].get(x);
				// A position is recorded once per key, even when several of its siblings produce
				// the same key.
				if(inner.indexOf(new Integer(i)) == -1)
					inner.add(new Integer(i));
					
				next = forward ? next.getNextSibling() : next.getPreviousSibling();
			}
		}

		// remove all "false" entries:
		
		int x;
		next = forward ? node.getNextSibling() : node.getPreviousSibling();
		while(next != null)
		{
			// Siblings whose records sit under other parents are not real siblings in the records,
			// so they must not cancel a key.
			if(isTrueAlien(node.getParentNode(), next, processor))
			{
				next = forward ? next.getNextSibling() : next.getPreviousSibling();
				continue;
			}
			
			String  key;
			if(next.getNodeType() == Node.ELEMENT_NODE)
				key = "<" + next.getNodeName() + ">";
			else
				key = next.toString();

			x = lists[0].indexOf(key);
			if(x == -1)
			{
				next = forward ? next.getNextSibling() : next.getPreviousSibling();
				continue;
			}

			// Both lists drop index x together to stay aligned; because keys are unique, the key
			// is gone after one removal.
			lists[0].remove(x);
			lists[1].remove(x);
			next = forward ? next.getNextSibling() : next.getPreviousSibling();
		} 
		
		return lists;
	}
	
	/**
	 * True if any list is empty; false for an array with no lists.
	 */
	public static boolean checkEmptyPath(LinkedList[] paths)
	{
		for(int i = 0; i < paths.length; i++)
		{
			if(paths[i].size() == 0) return true;
		}
		return false;
	}

	/**
	 * Collects, in document order, the siblings of pos that are true aliens of their parent. It
	 * then climbs from endPos through its ancestors until it reaches pos. At each level, an alien
	 * whose first record node lies below the current parent's first record node (reached before
	 * pos's record node) is moved into that parent just before the current node.
	 */
	public static void distributeAliensInPath(Node pos, Node endPos, IntersectProcessor processor)
	{
		LinkedList aliens, aliensRecords;
		LinkedList delayedAliens, delayedAliensRecords;
		Node curr, prev, donor, alien;
		int i;

		delayedAliens = new LinkedList();
		delayedAliensRecords = new LinkedList();

		aliens = new LinkedList();
		aliensRecords = new LinkedList();

		Node[] posRecord = processor.getRecordFor(pos);

		prev = pos.getPreviousSibling();
		while(prev != null)
		{
			donor = prev.getParentNode();
			if(isTrueAlien(donor, prev, processor))
			{
				aliens.addFirst(prev);
				aliensRecords.addFirst(processor.getRecordFor(prev));
			}
			prev = prev.getPreviousSibling();
		}
		curr = pos.getNextSibling();
		while(curr != null)
		{
			donor = curr.getParentNode();
			if(isTrueAlien(donor, curr, processor))
			{
				aliens.add(curr);
				aliensRecords.add(processor.getRecordFor(curr));
			}
			curr = curr.getNextSibling();
		}
		
		// With no aliens found, the tree is left unchanged.
		if(aliens.size() == 0 && delayedAliens.size() == 0) return;		

		// walk up from endPos towards pos
		curr = endPos;

		while(curr != pos)		
		{
			donor = curr.getParentNode();
			Node[] record = processor.getRecordFor(donor);

			for(i = 0; i < aliens.size(); i++)
			{
				alien = (Node)aliens.get(i);
				if(isDescendant((Node[])aliensRecords.get(i), record, posRecord))
				{
					// The alien is removed from both lists and i is stepped back, so the element
					// that shifts into index i is not skipped; each alien is placed at most once.
					aliens.remove(i);
					aliensRecords.remove(i);
					i--;
					donor.insertBefore(alien, curr);
				}
			}

			for(i = 0; i < delayedAliens.size(); i++)
			{
				alien = (Node)delayedAliens.get(i);
				if(isDescendant((Node[])delayedAliensRecords.get(i), record, posRecord))
				{
					delayedAliens.remove(i);
					delayedAliensRecords.remove(i);
					i--;
					donor.appendChild(alien);
				}
			}
			
			// Climbing one level means later insertions happen at shallower ancestors.
			curr = donor;
		}
	}
	
	/**
	 * Returns false as soon as any position of possibleAlien's record has, as its parent, the
	 * donor record's node at that position; returns true only when no position does.
	 */
	public static boolean isTrueAlien(Node donor, Node possibleAlien, IntersectProcessor processor)
	{
		Node[] recordDonor = processor.getRecordFor(donor);
		Node[] recordAlien = processor.getRecordFor(possibleAlien);

		for(int i = 0; i < recordDonor.length; i++)
		{
			if(recordAlien[i].getParentNode() == recordDonor[i]) return false;
		}
		return true; 
	}

	/**
	 * Only slot 0 is compared. The climb works on a local copy, so the caller's array still
	 * holds the original node.
	 */
	public static boolean isDescendant(Node[] alien, Node[] donor, Node[] target)
	{
		Node a = alien[0];
		while(a != target[0])
		{
			// The parent is tested before moving up, so a match directly under donor[0] is found
			// even when the next step would reach target[0].
			if(a.getParentNode() == donor[0]) return true;
			a = a.getParentNode();
			// Reaching the document node ends the climb without a match.
			if(a == a.getOwnerDocument()) return false;
		}
		return false;
	}
}
