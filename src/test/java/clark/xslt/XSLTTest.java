package clark.xslt;

import static clark.xpathTools.XPathToolsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.common.ClarkDialog;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.editor.SearchTest;
import clark.multiApply.InitUtil;
import clark.multiApply.MDefs;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.MultiQueryTest;
import clark.w3c.dom.Node;

import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Apply XSLT, Invoke XSLT, the XSLT Manager and Validate XSLT with stylesheets of the store. */
public class XSLTTest {

	/** Renames title to name and copies everything else. */
	static final String SHEET = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:template match=\"title\"><name><xsl:apply-templates select=\"@*|node()\"/></name></xsl:template>"
			+ "<xsl:template match=\"@*|node()\"><xsl:copy><xsl:apply-templates select=\"@*|node()\"/></xsl:copy>"
			+ "</xsl:template></xsl:stylesheet>";

	static String sheet(String name) throws Exception {
		TestApp.start();
		InitUtil.saveToInternalFile("[Root]", XSLTManager.XSLT_DTD, name, parse(SHEET), true, true);
		return "[Root] " + name;
	}

	static String query(String sheet, String xpath) {
		return "<xsltquery local=\"" + (xpath == null ? "n" : "y") + "\"><transformation>" + sheet + "</transformation>"
				+ (xpath == null ? "" : "<xpath>" + xpath + "</xpath>") + "</xsltquery>";
	}

	@Test
	public void applyXsltToDocumentOpensTheResult() throws Exception {
		String s = sheet("xslt-doc");
		Long key = open("xsltdoc", DOC);
		apply(16, query(s, null));
		assertNotEquals(key, ClarkEditor.MEMORY.getCurrent());
		assertTrue(ClarkEditor.MEMORY.getDocumentDescription(ClarkEditor.MEMORY.getCurrent()).startsWith("XSLT result of "));
		assertEquals(DOC.replaceAll("title>", "name>"), text(ClarkEditor.MEMORY.getCurrent()));
		assertEquals(DOC, text(key));
	}

	@Test
	public void applyXsltToSelectedNodesReplacesOnlyThoseAndUndoes() throws Exception {
		String s = sheet("xslt-local");
		Long key = open("xsltlocal", DOC);
		assertSaved(new ApplyXSLTDialog(), "xsltquery.dtd", query(s, "//book[2]/title"));
		apply(16, query(s, "//book[2]/title"));
		assertEquals(DOC.replace("<title>Second</title>", "<name>Second</name>"), text(key));
		SearchTest.menu("Undo");
		assertEquals(DOC, text(key));

		// Invoke XSLT of the tree popup, on the selected first book
		Node book = ClarkEditor.MEMORY.getDocument(key).getDocumentElement().getFirstChild();
		LinkedList selection = new LinkedList();
		selection.add(book);
		assertTrue(new XSLTProcessor(new XSLTManager().loadXSLT(s), s).processCurrentDoc(selection));
		assertEquals(DOC.replace("<title>First <em>big</em> book</title>", "<name>First <em>big</em> book</name>"),
				text(key));
	}

	@Test
	public void batchApplyOverwritesTheStoredDocumentWithTheResult() throws Exception {
		String s = sheet("xslt-batch");
		String doc = MultiQueryTest.store("xslt-batch-doc");
		UniversalProcessor p = new UniversalProcessor(MDefs.DIALOG_XSLT, parse(query(s, null).replace("</xsltquery>",
				"<multiple><folder>[Root]</folder><output type=\"separate\"/><mode type=\"overwrite\"/><inputFiles>"
						+ "<document>" + doc + "</document></inputFiles></multiple></xsltquery>")));
		JTextArea messages = new JTextArea();
		p.setExternalCall(messages);
		p.apply(new JDialog());
		assertTrue(messages.getText().indexOf("Transformation is successful.") > 0);
		assertEquals(DOC.replaceAll("title>", "name>"), text(MultiQueryTest.load("xslt-batch-doc")));
	}

	@Test
	public void managerAddsListsAndRemovesStylesheets() throws Exception {
		open("xsltadd", SHEET, XSLTManager.XSLT_DTD);
		final XSLTDialog[] dialog = new XSLTDialog[1];
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dialog[0] = new XSLTDialog();
				dialog[0].setVisible(true);
			}
		});
		SearchTest.click(SearchTest.window(XSLTDialog.class), "Add Current");
		final ClarkDialog naming = (ClarkDialog) SearchTest.window(ClarkDialog.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((ClarkTextField) TestApp.find(naming, ClarkTextField.class, null)).setText("xslt-added");
				((AbstractButton) TestApp.find(naming, AbstractButton.class, "OK")).doClick();
			}
		});
		// it goes to the current group, which other tests may have changed
		XSLTManager manager = new XSLTManager();
		String added = null;
		for (int i = 0; i < 50 && added == null; i++) {
			Thread.sleep(100);
			Vector names = manager.getXSLTNames();
			for (int j = 0; j < names.size(); j++)
				if (((String) names.get(j)).endsWith("] xslt-added"))
					added = (String) names.get(j);
		}
		assertNotNull(added);
		assertEquals("xsl:stylesheet", manager.loadXSLT(added).getDocumentElement().getNodeName());
		JList list = (JList) TestApp.find(dialog[0], JList.class, null);
		assertTrue(list.getModel().getSize() > 0);
		assertFalse(manager.getXSLTNames().contains(MultiQueryTest.store("xslt-not-sheet")));
		manager.removeXSLT(added);
		assertFalse(manager.getXSLTNames().contains(added));
		assertNull(manager.loadXSLT(added));
		SearchTest.click(SearchTest.window(XSLTDialog.class), "Close");
	}

	@Test
	public void validateXsltReportsInvalidStylesheets() throws Exception {
		open("xsltbad", SHEET.replace("select=\"@*|node()\"/></name>", "/></name><xsl:value-of/>"),
				XSLTManager.XSLT_DTD);
		SearchTest.menu("Validate XSLT");
		assertEquals("<xsl:value-of> needs the attribute 'select'.", TestApp.lastMessage());
		open("xsltbad2", SHEET.replace("@*|node()\"/></name>", "@*|node(\"/></name>"), XSLTManager.XSLT_DTD);
		SearchTest.menu("Validate XSLT");
		assertTrue(TestApp.lastMessage().length() > 0);
		assertFalse(TestApp.lastMessage().startsWith("No problems"));
		open("xsltgood", SHEET, XSLTManager.XSLT_DTD);
		SearchTest.menu("Validate XSLT");
		assertEquals("No problems detected in the current XSLT document.", TestApp.lastMessage());
	}
}
