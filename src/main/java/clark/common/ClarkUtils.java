/*
 * Keeps LinkedLists of strings in case-insensitive alphabetical order, sorts parallel lists by one
 * key list, checks names for overlap, and converts between lists and arrays. insertElementInList
 * is the core: sortLinkedList and both sortParalelLinkedLists build a sorted copy through it and
 * use its returned index to put each companion value at the same position. Each sort then clears
 * and refills the caller's lists, so the callers' references see the new order. sortTwoLLsData
 * uses getInsertPosition instead, which breaks ties in the first list by the second.
 */
package clark.common;

import clark.internalFiles.AbstractDocumentManager;

import java.util.LinkedList;
import java.util.ListIterator;

public class ClarkUtils {
	// this function adds the 'element' to the list in the position
	// where it must be and returns this position
	public static int insertElementInList(LinkedList list, String element) {
		// Linear scan that inserts before the first entry comparing greater ignoring case, so
		// equal entries land after existing ones; returning right after list.add keeps the open
		// iterator from being used again. Example: [apple, Cherry] plus "banana" stops at Cherry,
		// inserts at 1 and returns 1; an empty list gives 0.
		int comparisonInt;
		int position = -1;
		ListIterator it = list.listIterator();
		String elementInList;
		while (it.hasNext()) {
			position++;
			elementInList = (String) it.next();

			// compare with each element from list
			// until we get the element that
			// is >(alphabetical)

			comparisonInt = element.compareToIgnoreCase(elementInList);
			if (comparisonInt < 0) {
				list.add(position,element);
				return position;
			}
		}
		list.add(element);
		position++;
		return position;
	}

	/**
	 * Same scan, but an entry already present ignoring case, such as "Apple" against "apple",
	 * leaves the list unchanged.
	 */
	public static void addElementInList(LinkedList list, String element) {
		int comparisonInt;
		int position = -1;
		ListIterator it = list.listIterator();
		String elementInList;
		while (it.hasNext()) {
			position++;
			elementInList = (String) it.next();

			// compare with each element from list
			// until we get the element that
			// is >(alphabetical)

			comparisonInt = element.compareToIgnoreCase(elementInList);
			if (comparisonInt == 0)
				return; // element already in list
			if (comparisonInt < 0) {
				list.add(position,element);
				return;
			}
		}
		list.add(element);
	}

	/**
	 * Insertion sort in O(n²); equal strings keep their input order.
	 */
	public static void sortLinkedList(LinkedList list) {
		String tempString;
		LinkedList newList = new LinkedList();
		ListIterator it = list.listIterator();
		while (it.hasNext()) {
			tempString = (String) it.next();
			insertElementInList(newList,tempString);
		}
		list.clear();
		list.addAll(newList);
	}

	/**
	 * ids must hold at least as many entries as elements; each id is inserted at the index its
	 * element received, so pairs stay aligned.
	 */
	public static void sortParalelLinkedLists(LinkedList elements, LinkedList ids) {
		LinkedList newElements = new LinkedList();
		LinkedList newIds = new LinkedList();
		ListIterator itnewIds = ids.listIterator();
		ListIterator itnewElements = elements.listIterator();
		String tempString;
		Object tempID;
		while (itnewElements.hasNext()) {
			tempString = (String) itnewElements.next();
			tempID = itnewIds.next();
			int position = insertElementInList(newElements,tempString);
			newIds.add(position,tempID);
		}
		elements.clear();
		ids.clear();
		elements.addAll(newElements);
		ids.addAll(newIds);
	}

	/**
	 * Same as the two-list version, with three companion lists that must each be at least as long
	 * as elements.
	 */
	public static void sortParalelLinkedLists(LinkedList elements, LinkedList start, LinkedList stop, LinkedList offset) {
		LinkedList newElements = new LinkedList();
		LinkedList newStart = new LinkedList();
		LinkedList newStop = new LinkedList();
		LinkedList newOffset = new LinkedList();
		ListIterator itnewStart = start.listIterator();
		ListIterator itnewStop = stop.listIterator();
		ListIterator itnewOffset = offset.listIterator();
		ListIterator itnewElements = elements.listIterator();
		String tempString;
		Object tempStart;
		Object tempStop;
		Object tempOffset;
		while (itnewElements.hasNext()) {
			tempString = (String) itnewElements.next();
			tempStart = itnewStart.next();
			tempStop = itnewStop.next();
			tempOffset = itnewOffset.next();
			int position = insertElementInList(newElements,tempString);
			newStart.add(position,tempStart);
			newStop.add(position,tempStop);
			newOffset.add(position,tempOffset);
		}
		elements.clear();
		start.clear();
		stop.clear();
		offset.clear();
		elements.addAll(newElements);
		start.addAll(newStart);
		stop.addAll(newStop);
		offset.addAll(newOffset);
	}

	private static int compare(String first, String second) {
		return (first.compareToIgnoreCase(second));
	}

	/**
	 * Skips entries smaller than element, returns at the first larger one, and within a run of
	 * equal keys advances until the second key is smaller. Example: keys [a,b,b], seconds [x,m,z],
	 * insert (b,n): the first loop stops at 1, n>m moves to 2, n<z returns 2.
	 */
	private static int getInsertPosition(LinkedList sortedList, LinkedList secondSORTED, String element, String secondelement) {
		int size = sortedList.size();
		if (sortedList.size() == 0)
			return 0;
		int position = 0;
		String elementInList = (String) sortedList.get(position);

		while (compare(element, elementInList) > 0) {
			position++;
			if (position == size)
				break;
			elementInList = (String) sortedList.get(position);
		}

		if (compare(element, elementInList) < 0)
			return position;

		while (compare(element, elementInList) == 0) {
			if (compare(secondelement, (String) secondSORTED.get(position)) < 0)
				return position;
			position++;
			if (position == size)
				break;
			elementInList = (String) sortedList.get(position);
		}
		return position;
	}

	/**
	 * Both lists must contain Strings, and the second must be at least as long as the first.
	 */
	public static void sortTwoLLsData(LinkedList firstUNSORTED, LinkedList secondUNSORTED) {
		LinkedList firstSORTED = new LinkedList();
		LinkedList secondSORTED = new LinkedList();
		ListIterator itnewSecondUNSORTED = secondUNSORTED.listIterator();
		ListIterator itnewfirstUNSORTED = firstUNSORTED.listIterator();
		String tempString;
		String tempSecond;
		while (itnewfirstUNSORTED.hasNext()) {
			tempString = (String) itnewfirstUNSORTED.next();
			tempSecond = (String) itnewSecondUNSORTED.next();
			int position = getInsertPosition(firstSORTED, secondSORTED, tempString, tempSecond);
			firstSORTED.add(position, tempString);
			secondSORTED.add(position, tempSecond);
		}
		firstUNSORTED.clear();
		secondUNSORTED.clear();
		firstUNSORTED.addAll(firstSORTED);
		secondUNSORTED.addAll(secondSORTED);
	}

	/**
	 * Each entry must be a String, or the cast throws ClassCastException.
	 */
	public static String[] convertObjectToString(Object[] obj) {
		String[] ret = new String[obj.length];
		for (int i = 0; i < obj.length; i++)
			ret[i] = (String) obj[i];
		return ret;
	}

	// returns true if there is any tag stored in 'b' in 'a'
	public static boolean isNameClash(AbstractDocumentManager a, String name, LinkedList b) {
		Object obj;
		ListIterator t = b.listIterator();
		while (t.hasNext()) {
			obj = t.next();
			if (a.isAvailable(name,(String) obj))
				return true;
		}
		return false;
	}

	// returns true if there is any tag stored in 'b' in 'a'
	public static boolean isNameClash(LinkedList a, LinkedList b) {
		Object obj;
		ListIterator t = b.listIterator();
		while (t.hasNext()) {
			obj = t.next();
			if (a.indexOf((String) obj) != -1)
				return true;
		}
		return false;
	}

	public static Object[] fromLLToObject(LinkedList list) {
		int i = 0;
		Object[] objects = new Object[list.size()];
		ListIterator it = list.listIterator();
		while (it.hasNext())
			objects[i++] = it.next();
		return objects;
	}

	/**
	 * Finds o by identity and returns a copy one shorter; o is expected to be present. Example:
	 * [a,b,c] minus b copies a, then c, giving [a,c].
	 */
	public static Object[] removeFromArray(Object[] objects, Object o) {
		int position = getArrayIndex(objects, o);
		int newLimit = objects.length;
		Object[] toReturn = new Object[objects.length -1];
		System.arraycopy(objects, 0, toReturn, 0, position);
		System.arraycopy(objects, position+1, toReturn, position, objects.length - position - 1);

		return toReturn;
	}

	/**
	 * Returns a new array with o appended; the input is not changed.
	 */
	public static Object[] addToArray(Object[] objects, Object o) {
		int limit = objects.length;
		Object[] toReturn = new Object[objects.length +1];
		System.arraycopy(objects, 0, toReturn, 0, limit);
		toReturn[limit] = o;

		return toReturn;
	}

	/**
	 * Compares with == rather than equals, so an equal but distinct object is not found and gives
	 * -1.
	 */
	private static int getArrayIndex(Object[] objects, Object o) {
		for (int i=0; i< objects.length; i++)
			if (objects[i] == o)
				return i;
		return -1;
	}
}
