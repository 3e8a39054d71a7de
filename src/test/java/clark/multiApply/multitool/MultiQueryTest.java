package clark.multiApply.multitool;

import static clark.xpathTools.XPathToolsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import clark.internalFiles.DocumentManager;
import clark.loader.Loader;
import clark.multiApply.InitUtil;
import clark.multiApply.SIProvider;
import clark.multiApply.multiToolEx.MultiQueryProcessorEx;
import clark.newDOM.ClarkDocument;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/** MultiQuery and MultiQueryEx runs of tool queries saved in the store. */
public class MultiQueryTest {

	/** Saves a tool query as the tool dialog's Save does; returns its "[Root] name". */
	public static String save(String name, String tool, String query) throws Exception {
		String saved = InitUtil.saveQuery(null, name, SIProvider.getQueryFolder("Root", tool), tool, parse(query), true);
		assertEquals("[Root] " + name, saved);
		return saved;
	}

	/** Stores DOC as a document of the Root corpus; returns its "[Root] name". */
	public static String store(String name) throws Exception {
		InitUtil.saveToInternalFile("[Root]", dtd(), name, Loader.loadDocumentAux(DOC, dtd()), true, true);
		return "[Root] " + name;
	}

	public static Document load(String name) throws Exception {
		return DocumentManager.getManager().loadDocByDescription("Root", name).root;
	}

	private static final String REN = "<renamequery><xpath>//book[2]/title</xpath><newTag>head</newTag></renamequery>";
	private static final String ATT = "<InsertAttributeQuery><xpath>//head</xpath>"
			+ "<attrInfo name=\"lang\" value=\"de\" skipExisting=\"n\"/></InsertAttributeQuery>";
	private static final String SIB = "<InsertSiblingQuery><xpath>//note</xpath>"
			+ "<siblingInfo type=\"element\" data=\"note\" dir=\"p\"/></InsertSiblingQuery>";

	@Test
	public void multiQueryAppliesQueriesInOrderAndJumps() throws Exception {
		String ren = save("mq-ren", "Rename", REN);
		String att = save("mq-att", "InsertAttribute", ATT);
		String sib = save("mq-sib", "InsertSibling", SIB);
		String q = "<multiquery nowarn=\"y\" noresultbreak=\"y\" usegc=\"n\"><query label=\"a\" tool=\"Rename\">" + ren
				+ "</query><control label=\"\" type=\"IF_NOT\" xpath=\"//b\" target=\"a\"></control><condition label=\"\""
				+ " saveover=\"n\" cut=\"y\" type=\"xpath\" xpath=\"//head\"></condition></multiquery>";
		assertSaved(new MultiQueryManager(), "multiqueryquery.dtd", q);
		Long key = open("mq1", DOC);
		// the attribute query selects what the rename made; the IF control jumps over the sibling
		apply(101, "<multiquery nowarn=\"n\"><query tool=\"Rename\">" + ren + "</query>"
				+ "<control type=\"IF\" xpath=\"//head\" target=\"last\"/><query tool=\"InsertSibling\">" + sib + "</query>"
				+ "<query label=\"last\" tool=\"InsertAttribute\">" + att + "</query></multiquery>");
		assertEquals("<lib><book id=\"b1\" lang=\"en\"><title>First <em>big</em> book</title><note>old</note></book>"
				+ "<book id=\"b2\"><head lang=\"de\">Second</head></book></lib>", text(key));
	}

	@Test
	public void failedConditionUndoesTheQueriesBeforeIt() throws Exception {
		String ren = save("mqc-ren", "Rename", REN);
		String sib = save("mqc-sib", "InsertSibling", SIB);
		String doc = store("mqc-doc");
		String steps = "<query tool=\"Rename\">" + ren + "</query><query tool=\"InsertSibling\">" + sib + "</query>";
		String multiple = "<multiple><inputFiles><document>" + doc + "</document></inputFiles></multiple></multiquery>";

		MultiQueryProcessor p = new MultiQueryProcessor(parse("<multiquery>" + steps
				+ "<condition type=\"xpath\" xpath=\"//book[@lang='xx']\"/>" + multiple), null, 1);
		Document d = Loader.loadDocumentAux(DOC, dtd());
		assertFalse(p.processDoc(d, doc, dtd()));
		assertEquals(text(parse(DOC)), text(d));
		assertTrue(p.getResultMessage().indexOf("has failed. No result produced.") >= 0);

		p = new MultiQueryProcessor(parse("<multiquery>" + steps
				+ "<condition type=\"xpath\" xpath=\"//head\"/>" + multiple), null, 1);
		assertTrue(p.processDoc(d, doc, dtd()));
		assertSame(d, p.getResult());
		assertEquals("<lib><book id=\"b1\" lang=\"en\"><title>First <em>big</em> book</title><note></note><note>old</note>"
				+ "</book><book id=\"b2\"><head>Second</head></book></lib>", text(d));

		// a condition needs documents of the store; a control needs a known target
		Exception e = assertThrows(Exception.class, () -> new MultiQueryProcessor(parse("<multiquery>" + steps
				+ "<condition type=\"xpath\" xpath=\"//head\"/></multiquery>"), null, 1));
		assertEquals("Conditions can not be used in current document processing!", e.getMessage());
		e = assertThrows(Exception.class, () -> new MultiQueryProcessor(parse("<multiquery>" + steps
				+ "<control type=\"GOTO\" target=\"nowhere\"/></multiquery>"), null, 1));
		assertTrue(e.getMessage().indexOf("'nowhere'") > 0);
	}

	/** Runs the saved transformation, then a condition that fails; the document must be as it was. */
	private static void assertFailedConditionUndoes(String name, String source) throws Exception {
		String doc = store(name + "-doc");
		String trans = save(name, "XPathTransformation", "<XPathTransformationquery><tmode>0</tmode>" + source
				+ "</XPathTransformationquery>");
		final MultiQueryProcessor p = new MultiQueryProcessor(parse("<multiquery><query tool=\"XPathTransformation\">"
				+ trans + "</query><condition type=\"xpath\" xpath=\"//book[@lang='xx']\"/><multiple><inputFiles>"
				+ "<document>" + doc + "</document></inputFiles></multiple></multiquery>"), null, 1);
		final Document d = Loader.loadDocumentAux(DOC, dtd());
		assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(30), () -> p.processDoc(d, doc, dtd())));
		assertEquals(text(parse(DOC)), text(d));
	}

	@Test
	public void failedConditionUndoesAnInsertedParentOfSeveralTargets() throws Exception {
		// the children of each book share one inserted parent; the failed condition takes it out again
		assertFailedConditionUndoes("mqc-trans", "<target as=\"0\" at=\"1\" relative=\"false\"><xpath>//book/*</xpath>"
				+ "</target><source NodeToNode=\"AllToEach\" Equals=\"disable\" Operation=\"Copy\" IncludeSubTree=\"true\""
				+ " Xml=\"false\"><xpath>//em</xpath></source>");
	}

	@Test
	public void failedConditionUndoesXmlThatATransformationInserted() throws Exception {
		assertFailedConditionUndoes("mqc-xml", "<target as=\"1\" at=\"1\" relative=\"false\"><xpath>//book</xpath>"
				+ "</target><source NodeToNode=\"AllToEach\" Equals=\"disable\" Operation=\"disable\""
				+ " IncludeSubTree=\"disable\" Xml=\"true\"><xpath>&lt;note&gt;new&lt;/note&gt;</xpath></source>");
	}

	@Test
	public void multiQueryExRunsQueriesOverTheirDocumentsWithControls() throws Exception {
		String doc = store("mqx-doc");
		String multiple = "<multiple><folder>[Root]</folder><output type=\"separate\"/><mode type=\"overwrite\"/>"
				+ "<inputFiles><document>" + doc + "</document></inputFiles></multiple>";
		String ren = save("mqx-ren", "Rename", REN.replace("</renamequery>", multiple + "</renamequery>"));
		String att = save("mqx-att", "InsertAttribute", ATT.replace("//head", "//book")
				.replace("</InsertAttributeQuery>", multiple + "</InsertAttributeQuery>"));
		String control = "<control type=\"IF_NOT\" xpath=\"//head\" target=\"att\"><Documents><document>" + doc
				+ "</document></Documents></control>";
		ClarkDocument log = new ClarkDocument();
		Element root = log.createElement("MultiQueryEx");
		log.appendChild(root);
		new MultiQueryProcessorEx(parse("<multiqueryex>" + control + "<query tool=\"Rename\">" + ren + "</query>"
				+ "<query label=\"att\" tool=\"Rename\">[Root] mqx-missing</query>"
				+ "<query tool=\"InsertAttribute\">" + att + "</query></multiqueryex>"), root).runExecute();
		// IF_NOT held (no head yet), so the rename was jumped over; a missing query is only logged
		assertEquals("<lib><book id=\"b1\" lang=\"de\"><title>First <em>big</em> book</title><note>old</note></book>"
				+ "<book id=\"b2\" lang=\"de\"><title>Second</title></book></lib>", text(load("mqx-doc")));
		assertEquals("<MultiQueryEx><Control><Type>IF_NOT</Type><Position>1</Position><Status>success</Status>"
				+ "<Jump_to>3</Jump_to></Control><Query><Type>Rename</Type><Name>[Root] mqx-missing</Name><Result></Result>"
				+ "</Query><Query><Type>InsertAttribute</Type><Name>" + att + "</Name><Result>"
				+ "<document><Name>" + doc + "</Name><Status>Initially selected 2 node(s), processed 2 element node(s)."
				+ "</Status></document></Result></Query></MultiQueryEx>", text(log));
	}
}
