package clark.extract;

import clark.tfsa.SettingsInfo;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.StringFunctions;

/**
 * Grammar concordance over the text only: the mark-up inside the element is dropped, so the
 * grammar sees one text and the contexts hold plain text.
 */
public class SpecialConc {

	public static int applyTFSASpecial(ConcordanceProcessor cp, SettingsInfo info, SettingsInfo restInfo, Element elem, Document doc, String dtd, int iter, Element root) {
		String text = StringFunctions.getStringValue(elem);
		Node n;
		while ((n = elem.getFirstChild()) != null)
			elem.removeChild(n);
		elem.appendChild(doc.createTextNode(text));
		return GrammarConc.applyTFSA(cp, info, restInfo, doc, dtd, dtd, iter, elem, root);
	}
}
