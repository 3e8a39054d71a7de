package clark.tfsa;

import static clark.xpathTools.XPathToolsTest.apply;
import static clark.xpathTools.XPathToolsTest.assertSaved;
import static clark.xpathTools.XPathToolsTest.open;
import static clark.xpathTools.XPathToolsTest.parse;
import static clark.xpathTools.XPathToolsTest.text;
import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentUtils;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.multiApply.InitUtil;
import clark.text.ReplaceDialog;
import clark.xpath.MainXPath;

import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Grammars written and compiled in the Grammar Manager, applied alone or in groups; Text Replace. */
public class GrammarTest {

	static final String DOC = "<text><p>John paid 25 dollars to <name>Mary</name> on Monday and 7 dollars on Friday.</p>"
			+ "<p>It cost 10 dollars on Sunday.</p></text>";

	private static String dtd;

	static String dtd() throws Exception {
		TestApp.start();
		if (dtd == null)
			dtd = Loader.loadDTD(TestApp.write("grtext.dtd", "<!DOCTYPE text [\n<!ELEMENT text (p+)>\n"
					+ "<!ELEMENT p (#PCDATA|name|num|date|sum)*>\n<!ELEMENT name (#PCDATA)>\n<!ELEMENT num (#PCDATA)>\n"
					+ "<!ELEMENT date (#PCDATA)>\n<!ATTLIST date day CDATA #IMPLIED>\n<!ELEMENT sum (#PCDATA|num)*>\n]>\n"),
					DefaultFileFilter.UTF_8);
		return dtd;
	}

	/** Writes the rules (left, expression, right, mark-up) in a new grammar and compiles it, as its editor does. */
	static String compile(String name, String[][] rows) throws Exception {
		dtd();
		TripleFSAManager m = new TripleFSAManager(new TFSAEditorDialog(DocumentUtils.MANAGER_DIALOG), "Grammars", name, true, null);
		TFMTableModel t = (TFMTableModel) ((JTable) TestApp.find(m, JTable.class, null)).getModel();
		for (int i = 0; i < rows.length; i++) {
			if (i > 0)
				t.insert(i);
			for (int c = 0; c < 4; c++)
				t.setValueAt(rows[i][c], i, c);
		}
		m.actionPerformed(new ActionEvent(m, 0, "Compile"));
		return TestApp.lastMessage();
	}

	static String query(String grammar, String xpath) {
		return "<grammarquery match_body=\"longest\"><grammar>[Grammars] " + grammar + "</grammar><xpath>" + xpath
				+ "</xpath><tokenizer>MixedWord</tokenizer></grammarquery>";
	}

	/** What Apply Grammar runs on the current document, for the selected nodes (null: none). */
	static void applyGrammar(String q, final LinkedList selected) throws Exception {
		final TFSAQueryProcessor p = new TFSAQueryProcessor(parse(q), 1);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				p.processCurrentDoc(selected);
			}
		});
	}

	@Test
	public void grammarMarksItsSpansWithItsMarkup() throws Exception {
		assertEquals("Grammar compiled successfully!", compile("grDemo", new String[][] {
				{"", "$NUMBER+,$SPACE,\"dollars\"", "", "<num>\\w</num>"},
				{"<name>,$SPACE,\"on\",$SPACE", "$LATw", "", "<date day=\"yes\">\\w</date>"}}));
		Long key = open("grdoc1", DOC, dtd);
		applyGrammar(query("grDemo", "//p"), null);
		assertEquals("<text><p>John paid <num>25 dollars</num> to <name>Mary</name> on <date day=\"yes\">Monday</date>"
				+ " and <num>7 dollars</num> on Friday.</p><p>It cost <num>10 dollars</num> on Sunday.</p></text>", text(key));
		// on the selected node only
		key = open("grdoc2", DOC, dtd);
		applyGrammar(query("grDemo", "."),
				MainXPath.processXPath("//p[2]", ClarkEditor.MEMORY.getDocument(key).getDocumentElement()));
		assertEquals(DOC.replace("10 dollars", "<num>10 dollars</num>"), text(key));
	}

	@Test
	public void groupAppliesItsGrammarsInOrder() throws Exception {
		compile("grNum", new String[][] {{"", "$NUMBER+", "", "<num>\\w</num>"}});
		compile("grSum", new String[][] {{"", "<num>,$SPACE,\"dollars\"", "", "<sum>\\w</sum>"}});
		InitUtil.saveToInternalFile("[Root] SYSTEM : Queries : Grammar", "grammarquery.dtd", "grqNum",
				parse(query("grNum", "//p")), true, false);
		InitUtil.saveToInternalFile("[Root] SYSTEM : Queries : Grammar", "grammarquery.dtd", "grqSum",
				parse(query("grSum", "//p")), true, true);
		Long key = open("grdoc3", DOC, dtd);
		apply(6, "<grammargroupquery><query>[Root] grqNum</query><query>[Root] grqSum</query></grammargroupquery>");
		assertEquals("<text><p>John paid <sum><num>25</num> dollars</sum> to <name>Mary</name> on Monday and <sum><num>7"
				+ "</num> dollars</sum> on Friday.</p><p>It cost <sum><num>10</num> dollars</sum> on Sunday.</p></text>", text(key));
		// the other way round the second grammar finds no numbers yet
		key = open("grdoc4", DOC, dtd);
		apply(6, "<grammargroupquery><query>[Root] grqSum</query><query>[Root] grqNum</query></grammargroupquery>");
		assertEquals(DOC.replaceAll("([0-9]+) dollars", "<num>$1</num> dollars"), text(key));
	}

	@Test
	public void syntaxErrorsRaiseGrammarException() throws Exception {
		assertTrue(compile("grBad1", new String[][] {{"", "$LATw", "", "\\w"}, {"", "\"a\",(", "", "\\w"}})
				.startsWith("Error during compiling at row 2, Regular Expression:\nBrackets opened"));
		assertTrue(compile("grBad2", new String[][] {{"", "$LATw", "", "<num>\\w</nu>"}})
				.startsWith("Error during compiling at row 1, Return Markup:\nInvalid nesting"));
		LinkedList[] rules = new LinkedList[4];
		String[] cells = {"(", "$LATw", "", "\\w"};
		for (int i = 0; i < 4; i++) {
			rules[i] = new LinkedList();
			rules[i].add(cells[i]);
		}
		GrammarException e = assertThrows(GrammarException.class, () -> BuildTFSA.createFDA("grBad3", true, rules,
				new Vector[] {new Vector(), new Vector(), new Vector(), new Vector()}));
		assertEquals(0, e.row);
		assertEquals(0, e.col);
	}

	@Test
	public void textReplaceChangesEveryMatchAndNothingElse() throws Exception {
		Long key = open("grdoc5", DOC, dtd());
		apply(13, "<textreplacequery undo=\"n\"><xpath>//p/text()</xpath><replace>\"dollars\"|\"Sunday\"</replace>"
				+ "<with>&lt;name&gt;USD&lt;/name&gt;</with><settings><regexpr match=\"longest\"><tokenizer>MixedWord"
				+ "</tokenizer></regexpr></settings></textreplacequery>");
		String done = DOC.replace("dollars", "<name>USD</name>").replace("Sunday", "<name>USD</name>");
		assertEquals(done, text(key));
		// simple search: every occurrence, inside words too, in the case given
		apply(13, "<textreplacequery undo=\"n\"><xpath>//p/text()</xpath><replace>on</replace><with>ON</with>"
				+ "<settings><simple match_case=\"y\"/></settings></textreplacequery>");
		assertEquals(done.replace("on Mon", "ON MON").replace("on Fri", "ON Fri").replace("on <", "ON <"), text(key));
	}

	@Test
	public void queryReadForEditingReplacesOnlyMissingTokenizers() throws Exception {
		dtd();
		// as a grammar query is read for editing, e.g. one kept in a grammar of the older version
		String q = "<grammarquery><grammar>[Grammars] grQry</grammar><tokenizer>%s</tokenizer></grammarquery>";
		SettingsInfo si = new SettingsInfo();
		assertEquals("", TFSAIO.readQueryFromDom(parse(q.replace("%s", "[DTDTokenizer]")).getDocumentElement(), si, false));
		assertEquals("[DTDTokenizer]", si.getTokenizer());
		si = new SettingsInfo();
		assertEquals("Tokenizer 'grNoSuchTokenizer' not found and skipped!\n",
				TFSAIO.readQueryFromDom(parse(q.replace("%s", "grNoSuchTokenizer")).getDocumentElement(), si, false));
		assertEquals("[DTDTokenizer]", si.getTokenizer());
	}

	@Test
	public void dialogsSaveQueriesTheirDTDsAccept() throws Exception {
		compile("grQry", new String[][] {{"", "$NUMBER+", "", "<num>\\w</num>"}});
		String q = "<grammarquery backtracking_context=\"false\" match_body=\"shortest\" match_left=\"shortest\" "
				+ "match_right=\"longest\" normalize=\"yes\" undo=\"false\"><grammar>[Grammars] grQry</grammar>"
				+ "<xpath>//p</xpath><tokenizer>MixedWord</tokenizer></grammarquery>";
		TFSAQueryDialog grammar = new TFSAQueryDialog();
		grammar.initSpecificPanel();
		assertEquals("", grammar.setQuery(parse(q)));
		assertSaved(grammar, q, grammar.generateQuery(), "grammarquery.dtd");
		grammar.resetDialog();
		InitUtil.saveToInternalFile("[Root] SYSTEM : Queries : Grammar", "grammarquery.dtd", "grqSaved", parse(q), true, true);
		q = "<grammargroupquery><query>[Root] grqSaved</query></grammargroupquery>";
		GrammarGroupDialog group = new GrammarGroupDialog();
		group.initSpecificPanel();
		assertEquals("", group.setQuery(parse(q)));
		assertSaved(group, q, group.generateQuery(), "grammargroupquery.dtd");
		q = "<textreplacequery undo=\"n\"><xpath>//p/text()</xpath><replace>\"a\"</replace><with>b</with><settings>"
				+ "<regexpr match=\"shortest\" normalize=\"n\"><tokenizer>MixedWord</tokenizer></regexpr></settings>"
				+ "</textreplacequery>";
		ReplaceDialog replace = new ReplaceDialog();
		replace.initSpecificPanel();
		replace.setQuery(parse(q));
		assertSaved(replace, q, replace.generateQuery(), "textreplacequery.dtd");
	}
}
