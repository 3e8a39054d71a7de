package clark.newDOM;

import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.w3c.dom.Attr;
import clark.w3c.dom.DOMException;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.Text;

import org.junit.jupiter.api.Test;

public class ClarkDocumentTest {

	@Test
	public void buildChangeAndLookUpIDs() throws Exception {
		TestApp.start();
		String dtd = Loader.loadDTD(TestApp.write("domtest.dtd",
				"<!ELEMENT book (ch*)>\n<!ELEMENT ch (#PCDATA|b)*>\n<!ELEMENT b (#PCDATA)>\n"
				+ "<!ATTLIST ch id ID #IMPLIED n CDATA #IMPLIED>\n"), DefaultFileFilter.UTF_8);
		ClarkDocument doc = new ClarkDocument();
		doc.appendChild(doc.createProcessingInstruction("xml-stylesheet", "href='a.xsl'"));
		Element book = doc.createElement("book");
		doc.appendChild(book);
		Element ch1 = doc.createElement("ch");
		Element ch2 = doc.createElement("ch");
		book.appendChild(ch2);
		book.insertBefore(ch1, ch2);
		ch1.appendChild(doc.createTextNode("one "));
		ch1.appendChild(doc.createTextNode("two"));
		ch1.appendChild(doc.createComment("note"));
		ch2.appendChild(doc.createCDATASection("<raw>"));
		ch1.setAttribute("id", "c1");
		ch1.setAttribute("n", "1");
		ch2.setAttribute("id", "c2");

		assertSame(book, doc.getDocumentElement());
		assertEquals(Node.PROCESSING_INSTRUCTION_NODE, doc.getFirstChild().getNodeType());
		assertSame(ch2, ch1.getNextSibling());
		assertSame(ch1, ch2.getPreviousSibling());

		ch1.normalize();
		assertEquals(2, ch1.getChildCount());
		assertEquals("one two", ((Text) ch1.getFirstChild()).getData());
		assertEquals(Node.COMMENT_NODE, ch1.getLastChild().getNodeType());

		Element b = doc.createElement("b");
		ch2.replaceChild(b, ch2.getFirstChild());
		assertEquals("b", ch2.getFirstChild().getNodeName());
		ch1.removeAttribute("n");
		assertEquals("", ch1.getAttribute("n"));
		assertEquals(1, ch1.getAttributes().getLength());
		book.removeChild(ch2);
		assertEquals(1, book.getChildCount());
		assertNull(ch1.getNextSibling());
		book.appendChild(ch2);

		// the second setDoctype builds the ID index of the document
		doc.setDoctype(dtd);
		doc.setDoctype(dtd);
		assertSame(ch1, ((Attr) doc.getIDReferals("c1")).getParentNode());
		ch2.getAttributeNode("id").setValue("c3");
		assertNull(doc.getIDReferals("c2"));
		assertSame(ch2, ((Attr) doc.getIDReferals("c3")).getParentNode());
		// an ID set again by name replaces the old attribute in the index too
		ch2.setAttribute("id", "c4");
		assertNull(doc.getIDReferals("c3"));
		assertSame(ch2, ((Attr) doc.getIDReferals("c4")).getParentNode());

		// children added after the old ones are reached through the old last child
		Element tmp = doc.createElement("ch");
		tmp.appendChild(doc.createElement("b"));
		ch1.addAllChildren(tmp.getChildNodes());
		assertSame(ch1.getLastChild(), ch1.getFirstChild().getNextSibling().getNextSibling());
	}

	@Test
	public void illegalInsertionsThrow() {
		ClarkDocument doc = new ClarkDocument();
		doc.appendChild(doc.createElement("a"));
		DOMException e = assertThrows(DOMException.class, () -> doc.appendChild(doc.createElement("b")));
		assertEquals(DOMException.HIERARCHY_REQUEST_ERR, e.code);
		Element other = new ClarkDocument().createElement("c");
		e = assertThrows(DOMException.class, () -> doc.getDocumentElement().appendChild(other));
		assertEquals(DOMException.WRONG_DOCUMENT_ERR, e.code);
		e = assertThrows(DOMException.class, () -> doc.createTextNode("t").appendChild(other));
		assertEquals(DOMException.HIERARCHY_REQUEST_ERR, e.code);
	}
}
