package clark.sort;

import java.util.LinkedList;

/**
 * Result of one sort: how many nodes were selected, how many parent elements they belong to, and
 * the parents whose children were reordered.
 */
public class SortInfo
{
	int selected;
	int element;
	LinkedList parents = new LinkedList();

	public int getSelected()
	{
		return selected;
	}

	public int getElement()
	{
		return element;
	}

	public int getSorted()
	{
		return parents.size();
	}

	public boolean getChange()
	{
		return parents.size() > 0;
	}

	/**
	 * @return the elements whose children were reordered
	 */
	public LinkedList getParents()
	{
		return parents;
	}
}
