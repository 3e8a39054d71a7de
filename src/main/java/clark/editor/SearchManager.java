package clark.editor;

import clark.common.NodeFilter;
import clark.memory.DOMInfo;
import clark.w3c.dom.Document;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * The search result of each open document (kept in its DOMInfo) and the walk through it with
 * Next and Previous.
 */
public class SearchManager {

	/**
	 * Stores the result of a search in the current document; pos is the index of the match
	 * selected last (-1: none yet, so Next selects the first).
	 */
	public static void setSearchResult(LinkedList result, String xpath, int pos, NodeFilter filter) {
		DOMInfo info = ClarkEditor.MEMORY.getDocumentInfo(ClarkEditor.MEMORY.getCurrent());
		info.setSearchResult(result);
		info.setXPathQuery(xpath);
		info.searchPos = pos;
		info.searchFilter = filter;
	}

	/**
	 * Gives each document of doclists (Document -> LinkedList of its matches) its part of the
	 * result; their first match is selected, so Next goes on with the second.
	 */
	public static void updateDocumentSearchResult(String xpath, Hashtable doclists) {
		for (Enumeration en = doclists.keys(); en.hasMoreElements();) {
			Document doc = (Document) en.nextElement();
			DOMInfo info = ClarkEditor.MEMORY.getDocumentInfo(ClarkEditor.MEMORY.getDocumentIndex(doc));
			info.setSearchResult((LinkedList) doclists.get(doc));
			info.setXPathQuery(xpath);
			info.searchPos = 0;
		}
	}

	/**
	 * The next match of the current document; throws when there is none.
	 */
	public static Object next() throws Exception {
		return step(1);
	}

	/**
	 * The previous match of the current document; throws when there is none.
	 */
	public static Object previous() throws Exception {
		return step(-1);
	}

	private static Object step(int direction) throws Exception {
		DOMInfo info = ClarkEditor.MEMORY.getDocumentInfo(ClarkEditor.MEMORY.getCurrent());
		LinkedList result = info.getSearchResult();
		if (result == null || result.size() == 0)
			throw new Exception("There is no search result in this document.");
		int pos = info.searchPos + direction;
		if (pos >= result.size())
			throw new Exception("The last match is reached.");
		if (pos < 0)
			throw new Exception("The first match is reached.");
		info.searchPos = pos;
		return result.get(pos);
	}
}
