package clark.w3c.dom;

/**
 *	DocumentFragment is a "lightweight" or "minimal" Document object.
 *
 */
public interface DocumentFragment extends Node {
	/**
	 * Fragment counterpart of Element.normalize for text nodes.
	 */
	public void normalizeTextNodes ();
}
