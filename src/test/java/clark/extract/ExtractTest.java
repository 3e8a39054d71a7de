/*
 * Tests the extract and concordance tools, both through their dialogs on a document open in the
 * editor and by calling the processors directly on parsed documents, and also the Table View of a
 * concordance. dtd() compiles the DTD once and caches it in a static field, which several tests
 * then read directly. A tool run through the UI is posted by applyLater; the test thread then
 * waits for the window that appears, fills in the save prompt in saveResult, and polls until the
 * current document becomes the opened result. text, line, parts and inner turn result nodes into
 * mark-up strings for comparison.
 */
package clark.extract;

import static clark.xpathTools.XPathToolsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.common.ClarkDialog;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.editor.SearchTest;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.multiApply.MDefs;
import clark.multiApply.UniversalProcessor;
import clark.sort.KeyTable;
import clark.tfsa.ReturnResult;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;

import java.awt.Window;
import java.time.Duration;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Extract, Concordance (by XPath and by grammar) and the Table View of a concordance. */
public class ExtractTest {

	/**
	 * s1 holds only w children, while s2 mixes text with w, so concordance contexts can be plain
	 * text nodes such as " and a " or ".".
	 */
	public static final String DOC = "<corp><s id=\"s1\"><w pos=\"D\">the</w><w pos=\"N\">dog</w><w pos=\"V\">barks</w></s>"
			+ "<s id=\"s2\">a <w pos=\"N\">cat</w> and a <w pos=\"N\">dog</w>.</s></corp>";

	/**
	 * Null until dtd() first runs.
	 */
	private static String dtd;

	public static String dtd() throws Exception {
		TestApp.start();
		if (dtd == null)
			dtd = Loader.loadDTD(TestApp.write("extract.dtd", "<!DOCTYPE corp [\n<!ELEMENT corp (s+)>\n"
					+ "<!ELEMENT s (#PCDATA|w)*>\n<!ATTLIST s id CDATA #IMPLIED>\n<!ELEMENT w (#PCDATA)>\n"
					+ "<!ATTLIST w pos CDATA #IMPLIED>\n]>\n"), DefaultFileFilter.UTF_8);
		return dtd;
	}

	/** Runs a tool's Apply on the current document later, as its dialog's button does. */
	public static void applyLater(final int tool, String query) throws Exception {
		// Parsed on the test thread, so a malformed query fails here and not inside the posted
		// task.
		final Document q = parse(query);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// A failure is recorded in TestApp.messages instead of being thrown, because a
					// throw here would only reach the event thread's handler; the waiting test
					// then fails on its timeout.
					new UniversalProcessor(tool, q).apply(new JDialog());
				} catch (Exception e) {
					TestApp.messages.add("apply: " + e);
				}
			}
		});
	}

	/** Names the result in the save prompt; the program then opens it (the Open? answer is Yes). */
	static Document saveResult(String name, Long before) throws Exception {
		final Window w = SearchTest.window(ClarkDialog.class);
		final String n = name;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((ClarkTextField) TestApp.find(w, ClarkTextField.class, null)).setText(n);
				((AbstractButton) TestApp.find(w, AbstractButton.class, "OK")).doClick();
			}
		});
		// Polls up to 100 times, 100 ms apart, until the current document key changes, which shows
		// that the result was opened.
		for (int i = 0; i < 100 && before.equals(ClarkEditor.MEMORY.getCurrent()); i++)
			Thread.sleep(100);
		assertNotEquals(before, ClarkEditor.MEMORY.getCurrent());
		return ClarkEditor.MEMORY.getDocument(ClarkEditor.MEMORY.getCurrent());
	}

	static String text(Node n) {
		return ReturnResult.treeToStringRecursive(n).toString();
	}

	/**
	 * Expects the line to be the root's i-th child and an element, so no text may sit between
	 * lines.
	 */
	static Element line(Document conc, int i) {
		return (Element) conc.getDocumentElement().getChildNodes().item(i);
	}

	/** LC|I|RC of a concordance line, as mark-up. */
	static String parts(Element l) {
		// Children 0, 1 and 2 of a line are its left context, item and right context.
		return inner(l.getChildNodes().item(0)) + "|" + inner(l.getChildNodes().item(1)) + "|"
				+ inner(l.getChildNodes().item(2));
	}

	static String inner(Node n) {
		String s = text(n);
		// Keeps what lies between the first '>' and the last '<': "<LC>so b</LC>" gives "so b", so
		// the node must print with both a start and an end tag.
		return s.substring(s.indexOf('>') + 1, s.lastIndexOf('<'));
	}

	@Test
	public void extractCopiesTheSelectedNodesIntoANewDocument() throws Exception {
		Long key = open("extract1", DOC, dtd());
		String desc = ClarkEditor.MEMORY.getDocumentDescription(key);
		// source, number and path name the attributes added to each copy (src, n, p below);
		// subtree="y" copies each word together with its text.
		applyLater(4, "<extractquery source=\"src\" number=\"n\" path=\"p\" subtree=\"y\"><xpath>//w[@pos='N']"
				+ "</xpath></extractquery>");
		Document res = saveResult("extract-nouns", key);
		assertTrue(TestApp.messages.contains("3 nodes extracted from the document '" + desc + "'!"));
		Element root = res.getDocumentElement();
		assertEquals("Extract", root.getNodeName());
		assertEquals("//w[@pos='N']", root.getAttribute("Expr"));
		assertEquals(3, root.getChildCount());
		String[] words = {"dog", "cat", "dog"};
		String[] paths = {"/s[1]/w[2]", "/s[2]/w[1]", "/s[2]/w[2]"};
		for (int i = 0; i < 3; i++) {
			Element w = (Element) root.getChildNodes().item(i);
			assertEquals("w", w.getNodeName());
			assertEquals(words[i], w.getFirstChild().getNodeValue());
			assertEquals("N", w.getAttribute("pos"));
			// n counts copies from 1 in document order.
			assertEquals("" + (i + 1), w.getAttribute("n"));
			assertEquals(desc, w.getAttribute("src"));
			assertEquals(paths[i], w.getAttribute("p"));
		}
		// Extraction leaves the source document unchanged.
		assertEquals(DOC, text(ClarkEditor.MEMORY.getDocument(key).getDocumentElement()));
	}

	@Test
	public void extractOverSeveralDocumentsAndBadQueries() throws Exception {
		// loadDocumentAux builds documents without opening them in the editor, so processDoc can
		// be called directly.
		Document a = Loader.loadDocumentAux(DOC, dtd());
		Document b = Loader.loadDocumentAux("<corp><s>x <w>y</w> z</s></corp>", dtd());
		// one united result: numbering goes on over the documents, no subtree copies only the tag
		ExtractProcessor p = new ExtractProcessor(parse("<extractquery result=\"hit\" number=\"n\">"
				+ "<xpath>//s/node()[position()!=1]</xpath></extractquery>"), 1, dtd);
		// United output gathers every document into one result, so numbering in b carries on at 7.
		p.setResultMode(MDefs.OUTPUT_UNITED);
		assertTrue(p.processDoc(a, "a", dtd));
		assertEquals("6 nodes extracted!", p.getResultMessage());
		// A document with no match returns false and adds nothing to the count.
		assertFalse(p.processDoc(parse("<corp/>"), "empty", dtd));
		assertTrue(p.processDoc(b, "b", dtd));
		assertEquals("8 nodes extracted!", p.getFinalResultMessage());
		// Without subtree an element is copied without its children, so each w is empty while text
		// nodes keep their text.
		assertEquals("<hit n=\"1\"><w pos=\"N\"></w></hit><hit n=\"2\"><w pos=\"V\"></w></hit><hit n=\"3\"><w pos=\"N\"></w>"
				+ "</hit><hit n=\"4\"> and a </hit><hit n=\"5\"><w pos=\"N\"></w></hit><hit n=\"6\">.</hit><hit n=\"7\"><w></w>"
				+ "</hit><hit n=\"8\"> z</hit>", inner(p.getResult().getDocumentElement()));
		// the query's own faults are refused before any document is touched
		assertEquals("Invalid Searsh XPath expression:\nNode set result expected!", assertThrows(Exception.class,
				() -> new ExtractProcessor(parse("<extractquery><xpath>count(//w)</xpath></extractquery>"), 1, dtd))
				.getMessage());
		// The '1' at position 0 is not accepted as the first symbol of the attribute name.
		assertEquals("Number attribute has invalid symbol at position 0 !", assertThrows(Exception.class,
				() -> new ExtractProcessor(parse("<extractquery number=\"1n\"><xpath>//w</xpath></extractquery>"), 1,
						dtd)).getMessage());
		assertEquals("Search XPath not specified!", assertThrows(Exception.class,
				() -> new ExtractProcessor(parse("<extractquery/>"), 1, dtd)).getMessage());
	}

	@Test
	public void concordanceByXPathGivesEachOccurrenceWithItsContexts() throws Exception {
		Long key = open("conc1", DOC, dtd());
		// Each s is a region; for each w equal to "dog", the nearest sibling node on each side is
		// taken as left and right context, and these show in table columns 0, 1 and 2.
		applyLater(1, "<concordancequery source=\"n\" path=\"y\" number=\"y\"><xpath>//s</xpath><search type=\"xpath\">"
				+ "<for>w[.='dog']</for><left>preceding-sibling::node()[1]</left><right>following-sibling::node()[1]"
				+ "</right></search></concordancequery>");
		// The Table View opens first; pressing Done on it brings up the save prompt.
		final TableViewDialog tv = (TableViewDialog) SearchTest.window(TableViewDialog.class);
		assertEquals(2, tv.getModel().getRowCount());
		assertEquals("<w pos=\"D\">the</w>", tv.getModel().getValueAt(0, 0));
		assertEquals("<w pos=\"N\">dog</w>", tv.getModel().getValueAt(0, 1));
		assertEquals(" and a ", tv.getModel().getValueAt(1, 0));
		assertEquals(".", tv.getModel().getValueAt(1, 2));
		SearchTest.click(tv, "Done");
		Document conc = saveResult("conc-dogs", key);
		assertEquals("Concordance", conc.getDocumentElement().getNodeName());
		assertEquals(2, conc.getDocumentElement().getChildCount());
		assertEquals("<w pos=\"D\">the</w>|<w pos=\"N\">dog</w>|<w pos=\"V\">barks</w>", parts(line(conc, 0)));
		assertEquals(" and a |<w pos=\"N\">dog</w>|.", parts(line(conc, 1)));
		assertEquals("2", line(conc, 1).getAttribute("number"));
		assertEquals("/s[2]", line(conc, 1).getAttribute("path"));
		assertEquals("", line(conc, 1).getAttribute("source"));
	}

	@Test
	public void grammarConcordanceFindsWordsInTextOrInTextOnly() throws Exception {
		dtd();
		Document d = Loader.loadDocumentAux(DOC, dtd);
		// The placeholder "%q" is replaced first by the quoted word, and the remaining "%" in
		// special is then replaced by "n" or "y"; reversing the order would also consume the % of
		// "%q".
		String q = "<concordancequery source=\"n\" path=\"n\" number=\"n\" special=\"%\"><xpath>//s</xpath>"
				+ "<search type=\"grammar\" grMode=\"simplified\"><textQuery>%q</textQuery><tokenizer norm=\"no\">"
				+ "MixedWord</tokenizer><filter>[NoFilter]</filter></search></concordancequery>";
		// with mark-up each child element is one word: only the text of s2 holds "a"
		ConcordanceProcessor p = new ConcordanceProcessor(parse(q.replace("%q", "\"a\"").replace("%", "n")), 1, dtd);
		assertTrue(p.processDoc(d, "d", dtd));
		Document conc = p.getResult();
		assertEquals(2, conc.getDocumentElement().getChildCount());
		// s1 has no text of its own, so both hits come from the two "a" tokens of s2, and the
		// first has an empty left context.
		assertEquals("|a| <w pos=\"N\">cat</w> and a <w pos=\"N\">dog</w>.", parts(line(conc, 0)));
		assertEquals("a <w pos=\"N\">cat</w> and |a| <w pos=\"N\">dog</w>.", parts(line(conc, 1)));
		// text only: the words inside w count too, the contexts are plain text
		p = new ConcordanceProcessor(parse(q.replace("%q", "\"dog\"").replace("%", "y")), 1, dtd);
		assertTrue(p.processDoc(d, "d", dtd));
		conc = p.getResult();
		assertEquals(1, conc.getDocumentElement().getChildCount());
		assertEquals("a cat and a |dog|.", parts(line(conc, 0)));
		// A blank query string is refused when the processor is built.
		assertEquals("No search Query String specified!", assertThrows(Exception.class,
				() -> new ConcordanceProcessor(parse(q.replace("%q", " ").replace("%", "n")), 1, dtd)).getMessage());
		// An sgrammar naming an unknown grammar is also refused when the processor is built.
		assertEquals("Search Query '[Root] conc-none' not found in the system!", assertThrows(Exception.class,
				() -> new ConcordanceProcessor(parse("<concordancequery><xpath>//s</xpath><search type=\"grammar\">"
						+ "<sgrammar>[Root] conc-none</sgrammar></search></concordancequery>"), 1, dtd)).getMessage());
	}

	/** A restriction window without a search match: the scan goes on after the window. */
	@Test
	public void grammarConcordanceGoesOnAfterEachRestrictionWindow() throws Exception {
		dtd();
		String g = "<grammarquery match_body=\"longest\"><textQuery>%</textQuery><tokenizer norm=\"no\">MixedWord"
				+ "</tokenizer><filter>[NoFilter]</filter></grammarquery>";
		ConcordanceProcessor p = new ConcordanceProcessor(parse("<concordancequery source=\"n\" path=\"n\" number=\"n\">"
				+ "<xpath>//s</xpath><search type=\"grammar\" grMode=\"simplified\"><textQuery>\"dog\"</textQuery>"
				+ "<tokenizer norm=\"no\">MixedWord</tokenizer><filter>[NoFilter]</filter></search></concordancequery>"), 1, dtd);
		// This run only creates the result document that applyTFSA writes into below.
		p.processDoc(Loader.loadDocumentAux(DOC, dtd), "d", dtd); // makes the result document
		Document conc = p.getResult();
		Element s = (Element) Loader.loadDocumentAux("<corp><s>a dog and a cat</s></corp>", dtd).getDocumentElement()
				.getFirstChild();
		// Scans the single s "a dog and a cat" with two grammar queries, the first for "dog" and
		// the second for "a", a space and $LATw; the test fails if the scan runs longer than 30
		// seconds.
		int n = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> GrammarConc.applyTFSA(p,
				ConcordanceProcessor.loadGrammarQuery(parse(g.replace("%", "\"dog\"")).getDocumentElement(), false),
				ConcordanceProcessor.loadGrammarQuery(parse(g.replace("%", "\"a\",$SPACE,$LATw")).getDocumentElement(),
						false), conc, dtd, dtd, 0, Loader.adoptSubtree(conc, s), conc.getDocumentElement()));
		assertEquals(1, n);
		// The new line is appended after the lines from the first run, so it is the root's last
		// child.
		assertEquals("a |dog|", parts(line(conc, conc.getDocumentElement().getChildCount() - 1)));
	}

	@Test
	public void tableViewSortsByATableKeyAndWritesCommentsBack() throws Exception {
		open("tvnot", DOC, dtd());
		SearchTest.menu("Table View");
		// DOC is not a concordance, so Table View only shows a message.
		assertEquals("This is not a valid concordance document!", TestApp.lastMessage());

		// Lines L hold LC, I, RC and an optional Comment; the second line already has one.
		final Document conc = parse("<Concordance><L><LC>so b</LC><I>x</I><RC>r</RC></L><L><LC>to c</LC><I>y</I>"
				+ "<RC>s</RC><Comment>old</Comment></L><L><LC>a</LC><I>z</I><RC/></L></Concordance>");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ExtractUtils.openInSystem("tv-conc", conc, dtd, false);
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ClarkEditor.clarkFrame.commandHandler.handleMenuCommand("Table View");
			}
		});
		final TableViewDialog tv = (TableViewDialog) SearchTest.window(TableViewDialog.class);
		final TableViewModel model = tv.getModel();
		// Column 3 shows the comment of a line.
		assertEquals("old", model.getValueAt(1, 3));
		// Settings: only the last characters of the left context are shown
		SearchTest.click(tv, "Settings");
		final Window settings = SearchTest.window(TableWidthDialog.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((JFormattedTextField) TestApp.find(settings, JFormattedTextField.class, null)).setText("3");
				((AbstractButton) TestApp.find(settings, AbstractButton.class, "OK")).doClick();
			}
		});
		// A width of 3 shows the last three characters of "so b".
		assertEquals("o b", model.getValueAt(0, 0));
		// the key table takes table keys: a prefix, the key and its order
		final KeyTable keys = (KeyTable) TestApp.find(tv, KeyTable.class, null);
		// Item 4 of the prefix combo is "COM" and item 1 of the order combo is "Desc".
		assertEquals("COM", ((JComboBox) ((DefaultCellEditor) keys.getColumnModel().getColumn(0).getCellEditor())
				.getComponent()).getItemAt(4));
		assertEquals("Desc", ((JComboBox) ((DefaultCellEditor) keys.getColumnModel().getColumn(2).getCellEditor())
				.getComponent()).getItemAt(1));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Sorting on LC in descending order ranks "to c", "so b", "a", so the rows become
				// y, x, z.
				keys.getModel().setValueAt("LC", 0, 0);
				keys.getModel().setValueAt(".", 0, 1);
				keys.getModel().setValueAt("Desc", 0, 2);
				// Edits are made before the sort: row 2 (z) gets a new comment, and row 1 (y) has
				// "old" cleared.
				model.setValueAt("new", 2, 3);
				model.setValueAt("", 1, 3);
				((AbstractButton) TestApp.find(tv, AbstractButton.class, "Sort")).doClick();
			}
		});
		assertEquals("y", model.getValueAt(0, 1));
		assertEquals("z", model.getValueAt(2, 1));
		SearchTest.click(tv, "Done");
		for (int i = 0; i < 50 && tv.isShowing(); i++)
			Thread.sleep(100);
		// On Done the rows are written back in sorted order; the emptied comment drops its Comment
		// element.
		Document doc = ClarkEditor.MEMORY.getDocument(ClarkEditor.MEMORY.getCurrent());
		assertEquals("<Concordance><L><LC>to c</LC><I>y</I><RC>s</RC></L><L><LC>so b</LC><I>x</I><RC>r</RC></L>"
				+ "<L><LC>a</LC><I>z</I><RC></RC><Comment>new</Comment></L></Concordance>",
				text(doc.getDocumentElement()));
	}

	@Test
	public void dialogsSaveQueriesTheirDTDsAccept() throws Exception {
		dtd();
		String q = "<extractquery result=\"r\" source=\"s\" subtree=\"n\"><xpath>//w</xpath></extractquery>";
		ExtractDialog ex = new ExtractDialog();
		// The specific panel is built before setQuery fills it from the parsed query, and
		// generateQuery then reads the query back out of the fields.
		ex.initSpecificPanel();
		ex.setQuery(parse(q));
		assertSaved(ex, q, ex.generateQuery(), "extractquery.dtd");
		q = "<concordancequery source=\"y\" path=\"n\" number=\"n\"><xpath>//s</xpath><search type=\"xpath\">"
				+ "<for>w</for><left>preceding-sibling::*</left></search></concordancequery>";
		ConcordanceDialog conc = new ConcordanceDialog();
		conc.initSpecificPanel();
		conc.setQuery(parse(q));
		assertSaved(conc, q, conc.generateQuery(), "concordancequery.dtd");
	}
}
