package clark.extract;

import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;

import java.util.LinkedList;

/**
 * Builds one concordance line of an XPath search: the matched node goes into I, and the nodes the
 * left and right context XPaths select from it go into LC and RC.
 */
public class TextConc {

	/** An empty context XPath leaves its LC or RC element empty. */
	public static void constructTree(ConcordanceProcessor cp, Document doc, Node match, int count, String left, String right, Element root) {
		Element line = cp.createConcordanceElement(count);
		line.appendChild(context(doc, "LC", left, match));
		Element item = doc.createElement("I");
		item.appendChild(copy(doc, match));
		line.appendChild(item);
		line.appendChild(context(doc, "RC", right, match));
		root.appendChild(line);
	}

	private static Element context(Document doc, String name, String xpath, Node match) {
		Element e = doc.createElement(name);
		if (xpath.length() != 0) {
			LinkedList l = MainXPath.processXPath(xpath, match);
			while (l.size() > 0)
				e.appendChild(copy(doc, (Node) l.removeFirst()));
			e.normalize();
		}
		return e;
	}

	/** An attribute is copied as the text of its value. */
	private static Node copy(Document doc, Node n) {
		if (n.getNodeType() == Node.ATTRIBUTE_NODE)
			return doc.createTextNode(n.getNodeValue());
		return n.cloneNode(true);
	}
}
