package clark.statistics;

import static clark.extract.ExtractTest.DOC;
import static clark.xpathTools.XPathToolsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.editor.SearchTest;
import clark.extract.ExtractTest;
import clark.fileInfo.AddExtent;
import clark.fileInfo.OutPutExtent;
import clark.loader.Loader;
import clark.multiApply.InitUtil;
import clark.multiApply.MDefs;
import clark.multiApply.multitool.MultiQueryTest;
import clark.w3c.dom.Document;

import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;

/** Statistics and Nodes Info. */
public class StatisticsTest {

	static String query(String xpath, boolean sensitive, String key, String tokenizer) {
		return "<statisticsquery><xpath Element_Name_Sensitive=\"" + sensitive + "\">" + xpath + "</xpath><keys>"
				+ "<key expr=\"" + key + "\" order=\"asc\" trim=\"n\" number=\"n\" reverse=\"n\" normalize=\"n\" "
				+ "tokenizer=\"[NoTokenizer]\"/></keys><tokenizer>" + tokenizer + "</tokenizer><outputFilter/>"
				+ "</statisticsquery>";
	}

	/** The rows of a result table or document, one line each, cells joined by spaces. */
	static String rows(TableModel m) {
		StringBuffer b = new StringBuffer();
		for (int r = 0; r < m.getRowCount(); r++) {
			for (int c = 0; c < m.getColumnCount(); c++)
				b.append(c == 0 ? "" : " ").append(m.getValueAt(r, c));
			b.append('\n');
		}
		return b.toString();
	}

	@Test
	public void statisticsCountTokensAndElementsOfTheDocument() throws Exception {
		open("stats1", DOC, ExtractTest.dtd());
		ExtractTest.applyLater(15, query("//s/text()|//w", false, ".",
				"<name>MixedWord</name><item>LATw</item><item>PUNCT</item>"));
		final Window w = SearchTest.window(HashOutPut.class);
		String third = 100.0 / 9 + " \n";
		assertEquals("LATw a 2 " + 200.0 / 9 + " \nLATw and 1 " + third + "PUNCT . 1 " + third + "<Element> w 1 "
				+ 100.0 / 9 + " barks\n<Element> w 1 " + 100.0 / 9 + " cat\n<Element> w 2 " + 200.0 / 9 + " dog\n"
				+ "<Element> w 1 " + 100.0 / 9 + " the\nAll:  9 100 \n",
				rows(((JTable) TestApp.find(w, JTable.class, null)).getModel()));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w.dispose();
			}
		});
	}

	@Test
	public void statisticsOverTwoDocumentsJoinOrSplitNamesOfOneKey() throws Exception {
		Document a = Loader.loadDocumentAux(DOC, ExtractTest.dtd());
		Document b = parse("<corp><s><x pos=\"N\">Dog</x> run</s></corp>");
		for (int sensitive = 0; sensitive < 2; sensitive++) {
			StatisticsProcessor p = new StatisticsProcessor(parse(query("//*[@pos='N']", sensitive == 1, "@pos",
					"<name>MixedWord</name>")), 1);
			p.setResultMode(MDefs.OUTPUT_UNITED);
			assertTrue(p.processDoc(a, "a", null));
			assertFalse(p.processDoc(parse("<corp/>"), "empty", null));
			assertEquals("No nodes selected by the XPath expression!", p.getResultMessage());
			assertTrue(p.processDoc(b, "b", null));
			assertEquals("4 nodes processed!", p.getFinalResultMessage());
			String res = text(p.getResult());
			assertTrue(res.startsWith("<statistics><documents><document>UNITED</document></documents>"), res);
			// x has the key of w: one row for both names, or one for each
			assertTrue(res.indexOf(sensitive == 1 ? "<element>x</element><number>1</number>"
					: "<element>w,x</element><number>4</number>") > 0, res);
			// asked again with nothing new, and joined over documents none of which has such nodes
			assertTrue(text(p.getResult()).indexOf("<all><number>0</number>") > 0);
			p = new StatisticsProcessor(parse(query("//*[@pos='N']", sensitive == 1, "@pos",
					"<name>MixedWord</name>")), 1);
			p.setResultMode(MDefs.OUTPUT_UNITED);
			assertFalse(p.processDoc(parse("<corp/>"), "empty", null));
			assertTrue(text(p.getResult()).indexOf("<all><number>0</number>") > 0);
		}
		// without a tokenizer a text is one entry, counted whole
		StatisticsProcessor p = new StatisticsProcessor(parse(query("//s/text()", false, ".",
				"<name>NoTokenizer</name>")), 1);
		assertTrue(p.processDoc(a, "a", null));
		assertTrue(text(p.getResult()).indexOf("<item><category>#text</category><element> and a </element>"
				+ "<number>1</number>") > 0);
		assertEquals("Missing LAT9 tokenizer category !", assertThrows(Exception.class,
				() -> new StatisticsProcessor(parse(query("//w", false, ".", "<name>MixedWord</name><item>LAT9</item>")),
						1)).getMessage());
		assertEquals("Missing Tokenizer stats-none in the system!", assertThrows(Exception.class,
				() -> new StatisticsProcessor(parse(query("//w", false, ".", "<name>stats-none</name>")), 1))
				.getMessage());
	}

	@Test
	public void statisticsDialogSavesQueriesItsDTDAccepts() throws Exception {
		TestApp.start();
		String q = query("//w", true, "@pos", "<name>MixedWord</name><item>LATw</item>");
		StatisticsManager m = new StatisticsManager();
		m.initSpecificPanel();
		m.setQuery(parse(q));
		assertSaved(m, q, m.generateQuery(), "statisticsquery.dtd");
	}

	@Test
	public void nodesInfoCountsTagsAndWordsOfStoredDocuments() throws Exception {
		ExtractTest.dtd();
		InitUtil.saveToInternalFile("[Root]", ExtractTest.dtd(), "nodes-info", Loader.loadDocumentAux(DOC,
				ExtractTest.dtd()), true, true);
		String tags = nodesInfo("//s[2]", "Tag Info", false);
		assertEquals("nodes-info s 1\nnodes-info w 2\n", tags);
		// Add information writes the counts into the stored document
		assertTrue(text(MultiQueryTest.load("nodes-info")).startsWith("<corp><encodingDesc><tagsDecl>"
				+ "<tagUsage gi=\"s\" occurs=\"1\"></tagUsage><tagUsage gi=\"w\" occurs=\"2\"></tagUsage></tagsDecl>"
				+ "</encodingDesc><s id=\"s1\">"));
		String words = nodesInfo("//text()", "Word Info", true);
		assertTrue(words.indexOf("nodes-info LATw 8\n") >= 0, words);
		assertTrue(words.indexOf("nodes-info CYRw 0\n") >= 0, words);
	}

	@Test
	public void tagInfoRunTwiceKeepsOneEncodingDescInTheHeader() throws Exception {
		String dtd = Loader.loadDTD(TestApp.write("header.dtd", "<!DOCTYPE TEI [\n<!ELEMENT TEI (teiHeader)>\n"
				+ "<!ELEMENT teiHeader (#PCDATA|fileDesc|encodingDesc)*>\n<!ELEMENT fileDesc (#PCDATA|w)*>\n"
				+ "<!ELEMENT w (#PCDATA)>\n<!ELEMENT encodingDesc (tagsDecl)>\n<!ELEMENT tagsDecl (tagUsage*)>\n"
				+ "<!ELEMENT tagUsage EMPTY>\n<!ATTLIST tagUsage gi CDATA #IMPLIED occurs CDATA #IMPLIED>\n]>\n"),
				clark.loader.DefaultFileFilter.UTF_8);
		InitUtil.saveToInternalFile("[Root]", dtd, "nodes-header", Loader.loadDocumentAux(
				"<TEI><teiHeader><fileDesc>a <w>b</w></fileDesc></teiHeader></TEI>", dtd), true, true);
		assertEquals("nodes-header w 1\n", nodesInfo("[Root] nodes-header", "//w", "Tag Info", false));
		// the second run replaces the encodingDesc of the first
		assertEquals("nodes-header w 1\n", nodesInfo("[Root] nodes-header", "//w", "Tag Info", false));
		assertEquals("<TEI><teiHeader><fileDesc>a <w>b</w></fileDesc><encodingDesc><tagsDecl><tagUsage gi=\"w\" "
				+ "occurs=\"1\"></tagUsage></tagsDecl></encodingDesc></teiHeader></TEI>", text(MultiQueryTest.load("nodes-header")));
	}

	private String nodesInfo(final String xpath, final String mode, boolean cancel) throws Exception {
		return nodesInfo("[Root] nodes-info", xpath, mode, cancel);
	}

	/** Runs Nodes Info on the stored document and returns its result rows. */
	private String nodesInfo(final String doc, final String xpath, final String mode, boolean cancel) throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new AddExtent(ClarkEditor.clarkFrame).showDialog();
			}
		});
		final Window d = SearchTest.window(JDialog.class);
		assertEquals("Nodes Info", ((JDialog) d).getTitle());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((ClarkTextField) TestApp.find(d, ClarkTextField.class, null)).setText(xpath);
				((AbstractButton) TestApp.find(d, AbstractButton.class, mode)).doClick();
				((JComboBox) TestApp.find(d, JComboBox.class, null)).setSelectedItem("MixedWord");
				((DefaultListModel) ((JList) TestApp.find(d, JList.class, null)).getModel()).addElement(doc);
			}
		});
		SearchTest.click(d, "Show Info");
		Window out = SearchTest.window(OutPutExtent.class);
		String res = rows(((JTable) TestApp.find(out, JTable.class, null)).getModel());
		SearchTest.click(out, cancel ? "Cancel" : "OK");
		for (int i = 0; i < 50 && out.isShowing(); i++)
			Thread.sleep(100);
		return res;
	}
}
