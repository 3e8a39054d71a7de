package clark.memory;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The open documents of a DocMemory: DOMInfo entries under their Long keys, enumerated in the
 * order they were put.
 */
class DOMVector
{
	private Vector keys = new Vector();
	private Vector infos = new Vector();

	/**
	 * A key put again replaces its entry in place.
	 */
	public void put(Long key, DOMInfo info)
	{
		int i = keys.indexOf(key);
		if (i == -1) {
			keys.add(key);
			infos.add(info);
		}
		else
			infos.set(i, info);
	}

	public Object get(Long key)
	{
		return getInfo(key);
	}

	/**
	 * Null for a key not stored, including null.
	 */
	public DOMInfo getInfo(Long key)
	{
		int i = keys.indexOf(key);
		return i == -1 ? null : (DOMInfo)infos.get(i);
	}

	public void remove(Long key)
	{
		int i = keys.indexOf(key);
		if (i != -1) {
			keys.remove(i);
			infos.remove(i);
		}
	}

	public int size()
	{
		return keys.size();
	}

	public Enumeration keys()
	{
		return keys.elements();
	}

	public Enumeration elements()
	{
		return infos.elements();
	}
}
