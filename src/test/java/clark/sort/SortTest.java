package clark.sort;

import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.editor.ClarkEditor;
import clark.extract.ConcordanceInfo;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.multiApply.DocPanelHI;
import clark.multiApply.MDefs;
import clark.multiApply.UniversalProcessor;
import clark.sort.keys.ClarkKey;
import clark.sort.keys.KeyLoader;
import clark.sort.keys.SortKey;
import clark.sort.keys.TableSortKey;
import clark.sort.keys.editor.KeyEditorDialogIO;
import clark.validator.Errors;
import clark.validator.Validator;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;

import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Sorting and keys: the Sort tool on documents loaded as the program loads them, the
 * Table View sort, and keys and XPath macros saved and loaded again.
 */
public class SortTest {

	static final String DOC = "<list><item n=\"10\" kind=\"alpha\">pear</item><note>stay</note>"
			+ "<item n=\"9\" kind=\"zeta\">Apple</item><item n=\"100\" kind=\"mid\">banana <b>x</b><b>y</b></item>"
			+ "<item n=\"2.5\" kind=\"alpha\">apple</item></list>";

	static String dtd;

	static String dtd() throws Exception {
		TestApp.start();
		if (dtd == null)
			dtd = Loader.loadDTD(TestApp.write("sorttest.dtd", "<!DOCTYPE list [\n<!ELEMENT list (item|note|list)*>\n"
					+ "<!ELEMENT item (#PCDATA|b)*>\n<!ELEMENT b (#PCDATA)>\n<!ELEMENT note (#PCDATA)>\n"
					+ "<!ATTLIST item n CDATA #IMPLIED kind (zeta|alpha|mid) #IMPLIED>\n]>\n"), DefaultFileFilter.UTF_8);
		return dtd;
	}

	static Document load(String name, String xml) throws Exception {
		Long id = Loader.loadDocument(TestApp.write(name + ".xml", xml), dtd(), DefaultFileFilter.UTF_8);
		return ClarkEditor.MEMORY.getDocument(id);
	}

	/** The children of the root element: an item by its n, any other element by its text. */
	static String order(Document doc) {
		StringBuffer sb = new StringBuffer();
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			Element e = (Element) n;
			sb.append(sb.length() == 0 ? "" : "|").append(e.getAttributeNode("n") != null ? e.getAttribute("n")
					: MainXPath.processXPathCanonical("string(.)", e).getTarget().toString());
		}
		return sb.toString();
	}

	static Document query(String type, String xpath, String keys) throws Exception {
		return Loader.loadDocumentAux("<sortquery type=\"" + type + "\">" + (xpath == null ? "" : "<xpath>" + xpath
				+ "</xpath>") + "<keys>" + keys + "</keys></sortquery>", null);
	}

	/** Sorts a fresh copy of DOC by the keys, as the Sort tool does for each document it is applied to. */
	static String sort(String type, String xpath, String keys) throws Exception {
		Document doc = load("sorttest", DOC);
		new SortProcessor(query(type, xpath, keys), 0).processDoc(doc, "sorttest", dtd());
		return order(doc);
	}

	static String key(String expr, String order, String number, String tokenizer) {
		return "<key expr=\"" + expr + "\" order=\"" + order + "\" number=\"" + number + "\" tokenizer=\"" + tokenizer
				+ "\"/>";
	}

	@Test
	public void sortDialogQuerySortsTheSelectedDocument() throws Exception {
		final Long id = Loader.loadDocument(TestApp.write("sortjob.xml", DOC), dtd(), DefaultFileFilter.UTF_8);
		final SortDialog dialog = new SortDialog();
		final Document[] q = new Document[1];
		final Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					ClarkEditor.clarkFrame.showDocument(id);
					dialog.initSpecificPanel();
					dialog.setQuery(query("Advanced", "item", key(".", "asc", "n", "Default")));
					q[0] = dialog.generateQuery();
					new UniversalProcessor(MDefs.DIALOG_SORT, q[0]).apply(dialog);
					// what Save adds
					Element root = q[0].getDocumentElement();
					root.appendChild(q[0].createElement("info")).appendChild(q[0].createTextNode("by text"));
					root.appendChild(new DocPanelHI(dialog).getSelectedDocuments(q[0]));
				} catch (Exception e) {
					error[0] = e;
				}
			}
		});
		if (error[0] != null)
			throw error[0];
		assertEquals(id, ClarkEditor.MEMORY.getCurrent());
		Errors errors = new Errors();
		Validator.checkTree(q[0].getDocumentElement(), "sortquery.dtd",
				ClarkEditor.MEMORY.getDTD("sortquery.dtd").getDOCTYPE(), errors);
		assertFalse(errors.hasErrors(), Arrays.deepToString(errors.getAllErrors()));
		// capitals (LATc) come before small letters (LATs) in the Default tokenizer's order
		assertEquals("9|stay|2.5|100|10", order(ClarkEditor.MEMORY.getDocument(id)));
		assertTrue(TestApp.lastMessage().indexOf("Sorted : 1") != -1, TestApp.lastMessage());
	}

	@Test
	public void simpleKeysSortByTextNumbersAndSeveralKeys() throws Exception {
		assertEquals("10|stay|100|2.5|9", sort("Advanced", "item", key(".", "desc", "n", "Default")));
		assertEquals("2.5|stay|9|10|100", sort("Advanced", "item", key("@n", "asc", "y", "[NoTokenizer]")));
		assertEquals("100|stay|10|9|2.5", sort("Advanced", "item", key("@n", "desc", "y", "[NoTokenizer]")));
		// as text, "100" comes before "2.5"
		assertEquals("10|stay|100|2.5|9", sort("Advanced", "item", key("@n", "asc", "n", "[NoTokenizer]")));
		// equal first keys are ordered by the second; the note keeps its place
		assertEquals("10|stay|2.5|100|9", sort("Advanced", "item", key("@kind", "asc", "n", "[NoTokenizer]")
				+ key("@n", "desc", "y", "[NoTokenizer]")));
		// reversed values sort by their endings: elppA, elppa, raep, yx ananab
		assertEquals("9|stay|2.5|10|100", sort("Advanced", "item",
				"<key expr=\".\" reverse=\"y\" tokenizer=\"[NoTokenizer]\"/>"));
		// items are sorted only among the children of their own parent
		Document doc = load("sortnested", "<list><item n=\"3\"/><list><item n=\"2\">2</item><item n=\"1\">1</item>"
				+ "</list><item n=\"0\"/></list>");
		SortProcessor p = new SortProcessor(query("Advanced", "//item", key("@n", "asc", "y", "Default")), 0);
		assertTrue(p.processDoc(doc, "sortnested", dtd()));
		assertTrue(p.getResultMessage().startsWith("Selected : 4\nElement : 2\nSorted : 2"), p.getResultMessage());
		assertEquals("0|12|3", order(doc));
	}

	@Test
	public void xpathKeysAndBadQueries() throws Exception {
		// most b children first, then the shortest text
		assertEquals("100|stay|10|9|2.5", sort("Advanced", "item", key("count(b)", "desc", "y", "[NoTokenizer]")
				+ key("string-length(.)", "asc", "y", "[NoTokenizer]")));
		String[][] bad = {{"item", key("item[", "asc", "n", "Default"), "Key number at row 1 is not valid"},
				{"item", key(".", "asc", "n", "h14NoSuchTokenizer"), "Missing Tokenizer"},
				{"item", "", "Missing key Node!"}, {null, key(".", "asc", "n", "Default"), "XPath not specified!"},
				{"'a'", key(".", "asc", "n", "Default"), "Node Set result expected!"}};
		for (int i = 0; i < bad.length; i++) {
			try {
				new SortProcessor(query("Advanced", bad[i][0], bad[i][1]), 0);
				fail(bad[i][2]);
			} catch (Exception e) {
				assertTrue(e.getMessage().indexOf(bad[i][2]) != -1, e.getMessage());
			}
		}
	}

	@Test
	public void dtdSortUsesTheAttributeValueOrder() throws Exception {
		String d = dtd();
		AttrSortManager features = ClarkEditor.MEMORY.getDTDAttributeSortManager(d);
		if (features.getPosition("item", "kind") == -1)
			features.addRow("item", "kind", new LinkedList(Arrays.asList(new String[] {"mid", "zeta", "alpha"})));
		// alpha items keep their document order
		assertEquals("100|stay|9|10|2.5", sort("DTD", "item", "<key expr=\"@kind\" tokenizer=\"[NoTokenizer]\"/>"));
		// an advanced query leaves the DTD's order out
		assertEquals("10|stay|2.5|100|9", sort("Advanced", "item", key("@kind", "asc", "n", "Default")));
		// rows added one after another are grouped by element when the features are sorted
		AttrSortManager rows = new AttrSortManager();
		rows.addRow("item", "kind", null);
		rows.addRow("list", "a", null);
		rows.addRow("item", "n", null);
		rows.sortAttributeFeaturesData();
		assertEquals(1, rows.getPosition("item", "n"));
		assertThrows(Exception.class, () -> features.saveAttributeFeaturesInXML(d, "no-dir/a.xml", DefaultFileFilter.UTF_8));
	}

	@Test
	public void tableViewSortsRowsByTableKeys() throws Exception {
		Document doc = load("sorttable", "<list><note><LC>a big</LC><I>cat</I><RC>sat</RC></note>"
				+ "<note><LC>one</LC><I>dog</I><RC>ran</RC></note><note><LC>the</LC><I>cat</I><RC>ate</RC></note></list>");
		LinkedList rows = MainXPath.processXPath("note", doc.getDocumentElement());
		ConcordanceInfo[] data = new ConcordanceInfo[rows.size()];
		for (int i = 0; i < data.length; i++)
			data[i] = new ConcordanceInfo("", "", "", "", (Node) rows.get(i));
		LinkedList keys = new LinkedList();
		keys.add(new TableSortKey("I", ".", true, false, false, false, false, "Default"));
		keys.add(new TableSortKey("RC", ".", false, false, false, false, false, "Default"));
		new SortChild().tableSort(null, data, keys);
		assertEquals("a big cat sat|the cat ate|one dog ran", lines(data));
		// the left context by its ending: eht, eno, gib a
		keys.clear();
		keys.add(new TableSortKey("LC", ".", true, true, false, false, false, "Default"));
		new SortChild().tableSort(null, data, keys);
		assertEquals("the cat ate|one dog ran|a big cat sat", lines(data));
		// a key on the comment column is read back as the other parts are
		StringBuffer msg = new StringBuffer();
		ClarkKey com = KeyLoader.readKey(KeyLoader.writeKey(new TableSortKey("COM", ".", true, false, false, false, false,
				"Default"), Loader.getEmptyDocument()), (byte) 3, msg, false);
		assertEquals("COM", ((TableSortKey) com).getPrefix(), msg.toString());
	}

	static String lines(ConcordanceInfo[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++)
			sb.append(i == 0 ? "" : "|").append(MainXPath.processXPathCanonical("normalize-space(concat(LC,' ',I,' ',RC))",
					data[i].getNode()).getTarget());
		return sb.toString();
	}

	@Test
	public void savedKeysLoadBackAndSortTheSame() throws Exception {
		dtd();
		// Keys: export and import
		ClarkEditor.MEMORY.addKey("sortTestKey", new SortKey("@n", false, false, false, true, false, "Default"));
		Element saved = new KeyEditorDialogIO(null).createKeysDOM(new LinkedList(Arrays.asList(new String[] {"sortTestKey"})));
		ClarkEditor.MEMORY.removeKey("sortTestKey");
		new KeyEditorDialogIO(null, null).getKeysFromDOM(saved, DefaultFileFilter.UTF_16BE);
		ClarkKey key = ClarkEditor.MEMORY.getKey("sortTestKey");
		// a keys file written by hand, with a comment, as Import of the Keys dialog reads it
		ClarkEditor.MEMORY.removeKey("sortTestKey");
		new KeyEditorDialogIO(null, null).getKeysFromFile(TestApp.write("sortkeys.xml", "<CLaRK_document_keys>\n"
				+ "  <!-- by the number n -->\n  <key name=\"sortTestKey\" normalize=\"n\" number=\"y\" order=\"asc\" reverse=\"n\" "
				+ "tokenizer=\"Default\" trim=\"n\" type=\"Sort\" xpath=\"@n\"/>\n</CLaRK_document_keys>\n"),
				DefaultFileFilter.UTF_8);
		key = ClarkEditor.MEMORY.getKey("sortTestKey");
		// a key of a sort query, written and read as the Sort dialog and tool do
		Document q = Loader.getEmptyDocument();
		Element el = KeyLoader.writeKey(key, q);
		ClarkKey read = KeyLoader.readKey(el, (byte) 0, new StringBuffer(), true);
		for (int i = 0; i < 2; i++) {
			Document doc = load("sortsaved", DOC);
			LinkedList keys = new LinkedList();
			keys.add(i == 0 ? key : read);
			new SortChild().sort(null, doc.getDocumentElement(), "item", keys);
			assertEquals("100|stay|10|9|2.5", order(doc));
		}
		// XPath Macros: export and import
		ClarkEditor.MEMORY.addXPathMacro("sortTestMacro", "item[@kind='alpha']");
		saved = new KeyEditorDialogIO(null).createXPathMacrosDOM(new LinkedList(Arrays.asList(new String[] {"sortTestMacro"})));
		ClarkEditor.MEMORY.removeXPathMacro("sortTestMacro");
		new KeyEditorDialogIO(null, null).getXPathMacrosFromDOM(saved, DefaultFileFilter.UTF_16BE);
		assertEquals("item[@kind='alpha']", ClarkEditor.MEMORY.getXPathMacro("sortTestMacro"));
		// a file that cannot be written is reported to the export's caller
		final LinkedList names = new LinkedList(Arrays.asList(new String[] {"sortTestMacro"}));
		assertThrows(Exception.class, () -> new KeyEditorDialogIO(null).saveXPathMAcrosInXML(names, "no-dir/m.xml",
				DefaultFileFilter.UTF_8));
		names.set(0, "sortTestKey");
		assertThrows(Exception.class, () -> new KeyEditorDialogIO(null).saveKeysInXML(names, "no-dir/k.xml",
				DefaultFileFilter.UTF_8));
	}
}
