package clark.w3c.dom;

/**
 *	The DOMImplementation interface provides methods for performing operations that are
 *	independent of any particular instance of the document object model.
 *
 */
public interface DOMImplementation {
	/**
	 *	Test if the DOM implementation implements a specific feature.
	 */
	public boolean hasFeature (String feature, String version);
}
