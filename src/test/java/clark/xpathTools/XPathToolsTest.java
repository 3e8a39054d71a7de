package clark.xpathTools;

import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.editor.ClarkEditor;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.DocPanelHI;
import clark.multiApply.UniversalProcessor;
import clark.tfsa.ReturnResult;
import clark.validator.Errors;
import clark.validator.Validator;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.xpathTools.xpathTransformation.XPathTransformationManager;
import clark.xpathTools.xpathTransformation.XPathTransformationProcessor;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The XPath tools as their dialogs' Apply runs them (UniversalProcessor on the selection of the
 * current document), and the helpers that the tests of the other tools share.
 */
public class XPathToolsTest {

	public static final String DOC = "<lib><book id=\"b1\" lang=\"en\"><title>First <em>big</em> book</title>"
			+ "<note>old</note></book><book id=\"b2\"><title>Second</title></book></lib>";

	private static String dtd;

	/** Loads the test DTD once and returns its name. */
	public static String dtd() throws Exception {
		TestApp.start();
		if (dtd == null)
			dtd = Loader.loadDTD(TestApp.write("xptools.dtd", "<!DOCTYPE lib [\n<!ELEMENT lib (book+)>\n"
					+ "<!ELEMENT book (title, note?)>\n<!ATTLIST book id CDATA #IMPLIED lang CDATA #IMPLIED>\n"
					+ "<!ELEMENT title (#PCDATA|em)*>\n<!ELEMENT em (#PCDATA)>\n<!ELEMENT note (#PCDATA)>\n]>\n"),
					DefaultFileFilter.UTF_8);
		return dtd;
	}

	/** Opens xml as Import XML does (the root stays selected in its tree) and returns its key. */
	public static Long open(String name, String xml) throws Exception {
		return open(name, xml, dtd());
	}

	public static Long open(String name, String xml, final String d) throws Exception {
		TestApp.start();
		final String file = TestApp.write(name + ".xml", xml);
		final Long[] key = new Long[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				key[0] = ClarkEditor.clarkFrame.readDocument(file, d, DefaultFileFilter.UTF_8);
				ClarkEditor.clarkFrame.showDocument(key[0]);
			}
		});
		assertEquals(key[0], ClarkEditor.MEMORY.getCurrent());
		return key[0];
	}

	public static String text(Document doc) {
		return ReturnResult.treeToStringRecursive(doc.getDocumentElement()).toString();
	}

	public static String text(Long key) {
		return text(ClarkEditor.MEMORY.getDocument(key));
	}

	public static Document parse(String xml) throws Exception {
		return Loader.loadDocumentAux(xml, null);
	}

	/** What the Apply button of a tool dialog does with its query, on the event thread. */
	public static void apply(final int tool, String query) throws Exception {
		final Document q = parse(query);
		final Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					new UniversalProcessor(tool, q).apply(new JDialog());
				} catch (Exception e) {
					error[0] = e;
				}
			}
		});
		if (error[0] != null)
			throw error[0];
	}

	/**
	 * The dialog reads query and generates it back unchanged, and with the info and documents that
	 * Save adds the query is valid by the tool's query DTD.
	 */
	public static void assertSaved(AbstractMultiApply dialog, String dtd, String query) throws Exception {
		Class c = dialog.getClass();
		Method init = c.getDeclaredMethod("initSpecificPanel"), set = c.getDeclaredMethod("setQuery", Document.class),
				gen = c.getDeclaredMethod("generateQuery");
		init.setAccessible(true);
		set.setAccessible(true);
		gen.setAccessible(true);
		if (!dialog.isShowing())
			init.invoke(dialog);
		set.invoke(dialog, parse(query));
		assertSaved(dialog, query, (Document) gen.invoke(dialog), dtd);
	}

	/** The query a dialog generated is the given one and, with what Save adds, valid by dtd. */
	public static void assertSaved(AbstractMultiApply dialog, String query, Document generated, String dtd)
			throws Exception {
		assertEquals(text(parse(query)), text(generated));
		Element root = generated.getDocumentElement();
		root.appendChild(generated.createElement("info")).appendChild(generated.createTextNode("h16"));
		root.appendChild(new DocPanelHI(dialog).getSelectedDocuments(generated));
		Errors errors = new Errors();
		Validator.checkTree(root, dtd, ClarkEditor.MEMORY.getDTD(dtd).getDOCTYPE(), errors);
		assertFalse(errors.hasErrors(), dtd + Arrays.deepToString(errors.getAllErrors()));
	}

	/** Shows a modal dialog without waiting for it to close. */
	public static void show(final JDialog dialog) throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dialog.setVisible(true);
			}
		});
		for (int i = 0; i < 50 && !dialog.isShowing(); i++)
			Thread.sleep(100);
		assertTrue(dialog.isShowing());
	}

	private static String run(String name, int tool, String query) throws Exception {
		Long key = open(name, DOC);
		apply(tool, query);
		return text(key);
	}

	@Test
	public void removeTakesSubtreesOrUnwrapsNodes() throws Exception {
		assertEquals("<lib><book id=\"b1\" lang=\"en\"><title>First <em>big</em> book</title></book>"
				+ "<book id=\"b2\"><title>Second</title></book></lib>",
				run("xprem1", 11, "<removequery remtree=\"y\"><xpath>/lib|//note</xpath></removequery>"));
		assertTrue(TestApp.messages.contains("Are you sure you want to delete the selected 1 node(s) by xpath:\n/lib|//note ?"));
		// without the subtree the children stay in place and the text joins up again
		Long key = open("xprem2", DOC);
		apply(11, "<removequery remtree=\"n\"><xpath>//em|//book[2]/@id</xpath></removequery>");
		assertTrue(text(key).startsWith("<lib><book id=\"b1\" lang=\"en\"><title>First big book</title><note>old"));
		assertTrue(text(key).endsWith("<book><title>Second</title></book></lib>"));
		assertEquals(1, ClarkEditor.MEMORY.getDocument(key).getDocumentElement().getFirstChild().getFirstChild()
				.getChildCount());
		// the tools' source step without an XPath takes the current document's element
		assertEquals(Arrays.asList(ClarkEditor.MEMORY.getDocument(key).getDocumentElement()),
				UniversalProcessor.retrieveSource(null, 1, ""));
	}

	@Test
	public void renameChangesOnlySelectedElements() throws Exception {
		assertEquals("<lib><book id=\"b1\" lang=\"en\"><head>First <em>big</em> book</head><note>old</note></book>"
				+ "<book id=\"b2\"><title>Second</title></book></lib>",
				run("xpren", 12, "<renamequery><xpath>//book[1]/title</xpath><newTag>head</newTag></renamequery>"));
	}

	@Test
	public void insertParentWrapsSelectedNodes() throws Exception {
		assertEquals("<lib><book id=\"b1\" lang=\"en\"><title>First <em>big</em> book</title><note>old</note></book>"
				+ "<book id=\"b2\"><em><title>Second</title></em></book></lib>",
				run("xppar", 9, "<InsertParentQuery><xpath>//book[2]/title</xpath><parentTag>em</parentTag>"
						+ "</InsertParentQuery>"));
	}

	@Test
	public void insertAttributeSkipsExistingOnRequest() throws Exception {
		assertEquals("<lib><book id=\"b1\" lang=\"en\"><title>First <em>big</em> book</title><note>old</note></book>"
				+ "<book id=\"b2\" lang=\"bg\"><title>Second</title></book></lib>",
				run("xpatt", 7, "<InsertAttributeQuery><xpath>//book</xpath>"
						+ "<attrInfo name=\"lang\" value=\"bg\" skipExisting=\"y\"/></InsertAttributeQuery>"));
	}

	@Test
	public void insertChildAtPosition() throws Exception {
		assertEquals("<lib><book id=\"b1\" lang=\"en\"><title>First <em>big</em> book</title><note>old</note></book>"
				+ "<book id=\"b2\"><title>Second</title><note></note></book></lib>",
				run("xpchild", 8, "<InsertChildQuery><xpath>//book[not(note)]</xpath>"
						+ "<childInfo type=\"element\" data=\"note\" pos=\"1\"/></InsertChildQuery>"));
	}

	@Test
	public void insertSiblingBeforeOrAfter() throws Exception {
		assertEquals("<lib><book id=\"b1\" lang=\"en\"><title>First <em>big</em>! book</title><note>old</note></book>"
				+ "<book id=\"b2\"><title>Second</title></book></lib>",
				run("xpsib", 10, "<InsertSiblingQuery><xpath>//em</xpath>"
						+ "<siblingInfo type=\"text\" data=\"!\" dir=\"n\"/></InsertSiblingQuery>"));
	}

	@Test
	public void transformationCopiesSourceIntoEachTarget() throws Exception {
		assertEquals("<lib><book id=\"b1\" lang=\"en\"><title>First <em>big</em> book</title><note>old</note>"
				+ "<note>old</note></book><book id=\"b2\"><title>Second</title><note>old</note></book></lib>",
				run("xptrans", 17, "<XPathTransformationquery><tmode>0</tmode>"
						+ "<target as=\"1\" at=\"1\" relative=\"false\"><xpath>//book</xpath></target>"
						+ "<source NodeToNode=\"AllToEach\" Equals=\"disable\" Operation=\"Copy\" IncludeSubTree=\"true\""
						+ " Xml=\"false\"><xpath>//note</xpath></source></XPathTransformationquery>"));
		assertTrue(TestApp.lastMessage().indexOf("Valid processed target nodes = 2") >= 0);
	}

	@Test
	public void transformationWithNothingToPairKeepsTheDocument() throws Exception {
		// a move into the attribute of no target keeps its sources, and no source leaves the parents alone
		String q = "<XPathTransformationquery><tmode>0</tmode><target as=\"%s\" at=\"%s\" relative=\"false\"><xpath>%s"
				+ "</xpath></target><source NodeToNode=\"AllToEach\" Equals=\"disable\" Operation=\"Move\""
				+ " IncludeSubTree=\"false\" Xml=\"false\"><xpath>%s</xpath></source></XPathTransformationquery>";
		assertEquals(text(parse(DOC)), run("xptrans0", 17, String.format(q, "3", "n", "//nothing", "//@lang")));
		assertEquals(text(parse(DOC)), run("xptrans1", 17, String.format(q, "0", "1", "//note", "//nothing")));
	}

	@Test
	public void transformationOverSeveralDocumentsCountsEveryOperation() throws Exception {
		XPathTransformationProcessor p = new XPathTransformationProcessor(parse("<XPathTransformationquery><tmode>0"
				+ "</tmode><target as=\"1\" at=\"1\" relative=\"false\"><xpath>//book</xpath></target><source"
				+ " NodeToNode=\"AllToEach\" Equals=\"disable\" Operation=\"Copy\" IncludeSubTree=\"true\""
				+ " Xml=\"false\"><xpath>//note</xpath></source></XPathTransformationquery>"));
		assertTrue(p.processDoc(Loader.loadDocumentAux(DOC, dtd()), "a", dtd()));
		assertTrue(p.processDoc(Loader.loadDocumentAux(DOC, dtd()), "b", dtd()));
		assertEquals("\n All operation = 4", p.getFinalResultMessage());
	}

	@Test
	public void unusableQueriesAreRefused() throws Exception {
		dtd();
		assertEquals("Expression does not return a node-set.", assertThrows(Exception.class, () -> new XPathRemoveProcessor(
				parse("<removequery><xpath>count(//a)</xpath></removequery>"), 1)).getMessage());
		assertEquals("Invalid attribute name : '1a'!", assertThrows(Exception.class, () -> new XPathInsertAttrProcessor(
				parse("<InsertAttributeQuery><xpath>//a</xpath><attrInfo name=\"1a\"/></InsertAttributeQuery>"), 1))
				.getMessage());
		assertTrue(assertThrows(Exception.class, () -> new XPathRenameProcessor(parse("<renamequery><xpath>//a["
				+ "</xpath><newTag>b</newTag></renamequery>"), 1)).getMessage().startsWith("Invalid XPath expression:\n"));
	}

	@Test
	public void dialogsSaveQueriesTheirDTDsAccept() throws Exception {
		dtd();
		assertSaved(new XPathRemoveManager(), "removequery.dtd",
				"<removequery remtree=\"y\"><xpath>//note</xpath></removequery>");
		assertSaved(new XPathRenameManager(), "renamequery.dtd",
				"<renamequery><xpath>//title</xpath><newTag>head</newTag></renamequery>");
		assertSaved(new XPathInsertParentManager(), "insertparentquery.dtd",
				"<InsertParentQuery><xpath>//em</xpath><parentTag>b</parentTag></InsertParentQuery>");
		assertSaved(new XPathInsertAttrManager(), "insertattributequery.dtd", "<InsertAttributeQuery><xpath>//book"
				+ "</xpath><attrInfo name=\"n\" value=\"1\" skipExisting=\"y\"></attrInfo></InsertAttributeQuery>");
		assertSaved(new XPathInsertChildManager(), "insertchildquery.dtd", "<InsertChildQuery><xpath>//book</xpath>"
				+ "<childInfo type=\"text\" data=\"x\" pos=\"2\"></childInfo></InsertChildQuery>");
		assertSaved(new XPathInsertSiblingManager(), "insertsiblingquery.dtd", "<InsertSiblingQuery><xpath>//note"
				+ "</xpath><siblingInfo type=\"element\" data=\"em\" dir=\"n\"></siblingInfo></InsertSiblingQuery>");
		XPathTransformationManager trans = new XPathTransformationManager();
		show(trans); // it reaches the documents panel while it reads a query
		assertSaved(trans, "xpathtransformationquery.dtd", "<XPathTransformationquery><tmode>0</tmode><target as=\"2\""
				+ " at=\"before\" relative=\"false\"><xpath>//note</xpath></target><source NodeToNode=\"EachToEach\""
				+ " Equals=\"true\" Operation=\"Move\" IncludeSubTree=\"true\" Xml=\"disable\"><xpath>//em</xpath>"
				+ "</source></XPathTransformationquery>");
		// a query without Include subtree clears the box the last one checked
		assertSaved(trans, "xpathtransformationquery.dtd", "<XPathTransformationquery><tmode>0</tmode><target as=\"1\""
				+ " at=\"1\" relative=\"false\"><xpath>//note</xpath></target><source NodeToNode=\"EachToEach\""
				+ " Equals=\"true\" Operation=\"Move\" IncludeSubTree=\"false\" Xml=\"false\"><xpath>//em</xpath>"
				+ "</source></XPathTransformationquery>");
		trans.dispose();
	}
}
