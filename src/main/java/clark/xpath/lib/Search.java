package clark.xpath.lib;

import clark.index.IndexInfo;
import clark.newDOM.ClarkDocument;
import clark.w3c.dom.Node;

import java.util.LinkedList;

/**
 * The search library for the ClarK style XPath functions. This class contains
 * search functions that will be available to the style library.
 */
public class Search {

	/**
	 * Searches for the given search string in the index of the document to which node belongs.
	 * @param search The string to search.
	 * @param ref The node whose document will be searched.
	 * @return The search results in a LinkedList. If the document has no index, the list will be empty.
	 */
	public static LinkedList searchInIndex(String search, Node ref) {
		// Stays null when ref has no owner document, that document is not a ClarkDocument, or
		// reading the index throws. Each of these cases gives an empty result instead of an error.
		IndexInfo idx = null;
		try {
			idx = ((ClarkDocument)ref.getOwnerDocument()).getIndexData(true);
		}
		catch (Exception e) {}
		if (idx == null)
			return new LinkedList();
		return idx.search(search);
	}

	/**
	 * Searches for the given search string in the index of the document to which node belongs,
	 * passing a second string to the index search.
	 * @param search The string to search.
	 * @param replace The second string given to the index search.
	 * @param ref The node whose document will be searched.
	 * @return The search results in a LinkedList. If the document has no index, the list will be empty.
	 */
	public static LinkedList searchInIndexRep(String search, String replace, Node ref) {
		// Same fallback as searchInIndex: any failure to get the index gives an empty list.
		IndexInfo idx = null;
		try {
			idx = ((ClarkDocument)ref.getOwnerDocument()).getIndexData(true);
		}
		catch (Exception e) {}
		if (idx == null)
			return new LinkedList();
		return idx.search(search, replace);
	}
}
