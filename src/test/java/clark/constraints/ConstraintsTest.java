package clark.constraints;

import static clark.xpathTools.XPathToolsTest.apply;
import static clark.xpathTools.XPathToolsTest.assertSaved;
import static clark.xpathTools.XPathToolsTest.parse;
import static clark.xpathTools.XPathToolsTest.text;
import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.constraints.fsaConstraints.FSConstrainer;
import clark.constraints.fsaConstraints.FSConstraint;
import clark.constraints.fsaConstraints.FSConstraintsManager;
import clark.constraints.numberConstraints.NumberConstraintManager;
import clark.dialogs.MassFSAConstDialog;
import clark.editor.ClarkEditor;
import clark.editor.SearchTest;
import clark.internalFiles.AbstractFileManagerIO;
import clark.internalFiles.ConstraintDocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.multiApply.MDefs;
import clark.multiApply.SIProvider;
import clark.tokenizer.Toke;
import clark.validator.Errors;
import clark.w3c.dom.Document;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Regular expression, number and value constraints, Apply All Children. */
public class ConstraintsTest {

	static final String DOC = "<r><s><a></a><b></b></s><s><b></b></s><s k=\"x\"><a></a><c></c></s><t>Dr Mary</t><t>Dr</t></r>";

	private static String dtd;

	static Long open(String name) throws Exception {
		TestApp.start();
		if (dtd == null)
			dtd = Loader.loadDTD(TestApp.write("cstr.dtd", "<!DOCTYPE r [\n<!ELEMENT r (s|t)*>\n<!ELEMENT s (a|b|c)*>\n"
					+ "<!ATTLIST s k CDATA #IMPLIED>\n<!ELEMENT a EMPTY>\n<!ELEMENT b EMPTY>\n<!ELEMENT c EMPTY>\n"
					+ "<!ELEMENT t (#PCDATA)>\n]>\n"), DefaultFileFilter.UTF_8);
		return clark.xpathTools.XPathToolsTest.open(name, DOC, dtd);
	}

	static Node node(Long key, String xpath) {
		return (Node) MainXPath.processXPath(xpath, ClarkEditor.MEMORY.getDocument(key).getDocumentElement()).get(0);
	}

	static Object selected() {
		return ClarkEditor.clarkFrame.treeDesktop.getActiveTree().getSelectionPath().getLastPathComponent();
	}

	/** Types the rows into the table of an editor dialog (after its Add made them). */
	static void fill(JDialog editor, String[][] rows) {
		JTable t = (JTable) TestApp.find(editor, JTable.class, null);
		for (int i = 0; i < rows.length; i++) {
			((java.awt.event.ActionListener) editor).actionPerformed(new ActionEvent(editor, 0, "Add"));
			for (int c = 0; c < rows[i].length; c++)
				t.setValueAt(rows[i][c], t.getRowCount() - 1, c);
		}
	}

	@Test
	public void regularExpressionConstraintsAcceptMatchingContent() throws Exception {
		Long key = open("cre");
		FSConstraintsManager m = new FSConstraintsManager();
		fill(m, new String[][] {{"reS", "//s", "<a>*,<b>"}, {"reT", "//t", "(\"Dr\",$SPACE)?,$LATw", "MixedWord"}});
		m.actionPerformed(new ActionEvent(m, 0, "Save"));
		new MassFSAConstDialog(ClarkEditor.clarkFrame, ClarkEditor.MEMORY.getDocument(key).getDocumentElement())
				.actionPerformed(new ActionEvent(m, 0, "Apply"));
		// the one node that does not match is selected
		assertSame(node(key, "s[3]"), selected());
		// as the tree's popup checks one node; "Dr" alone is a word after its value did not lead on
		Vector saved = FSConstraintsManager.readConstraints(ClarkEditor.FSA_CONSTRAINT_MEMORY_FILE, DefaultFileFilter.UTF_16BE, true);
		FSConstraint t = (FSConstraint) saved.get(saved.size() - 1);
		assertTrue(FSConstrainer.checkSingle(node(key, "t[1]"), t, null, null));
		assertTrue(FSConstrainer.checkSingle(node(key, "t[2]"), t, null, null));
		assertFalse(FSConstrainer.checkSingle(node(key, "s[1]"), t, null, null));
	}

	@Test
	public void anUnreadableRegularExpressionConstraintsFileIsNotReplacedUnasked() throws Exception {
		open("cre2");
		File f = new File(ClarkEditor.FSA_CONSTRAINT_MEMORY_FILE);
		byte[] old = f.exists() ? Files.readAllBytes(f.toPath()) : null;
		try {
			TestApp.write(ClarkEditor.FSA_CONSTRAINT_MEMORY_FILE, "<regConstraints><regConstraint>");
			FSConstraintsManager m = new FSConstraintsManager();
			fill(m, new String[][] {{"reS", "//s", "<a>*,<b>"}});
			// the user does not replace the file
			TestApp.answers.add("No");
			m.actionPerformed(new ActionEvent(m, 0, "Save"));
			assertEquals("<regConstraints><regConstraint>", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		} finally {
			TestApp.answers.clear();
			if (old != null)
				Files.write(f.toPath(), old);
			else
				f.delete();
		}
	}

	@Test
	public void numberConstraintsCountFromEachContext() throws Exception {
		Long key = open("cnum");
		NumberConstraintManager m = new NumberConstraintManager();
		fill(m, new String[][] {{"nuS", "//s", "*", "2", "2"}, {"nuR", ".", "count(s)", "1", "3"}});
		m.actionPerformed(new ActionEvent(m, 0, "Apply"));
		assertSame(node(key, "s[2]"), selected());
		m.actionPerformed(new ActionEvent(m, 0, "Save"));
		JTable again = (JTable) TestApp.find(new NumberConstraintManager(), JTable.class, null);
		assertEquals("count(s)", again.getValueAt(again.getRowCount() - 1, 2));
	}

	/** Loads constraints (and groups) from a file as the Value Constraints Manager does, and keeps them. */
	static void load(String xml) throws Exception {
		ValueConstraintsManagerDialog m = new ValueConstraintsManagerDialog(DocumentUtils.MANAGER_DIALOG);
		new AbstractFileManagerIO(m, ConstraintDocumentManager.getManager(), SIProvider.getDefaultToolName(MDefs.DIALOG_VALUE_CONSTRAINTS_MANAGER),
				"Value Constraints", null, null).processImport(parse(xml).getDocumentElement(), null);
		m.actionPerformed(new ActionEvent(m, 0, "Done"));
	}

	static String constraint(String name, String mode, String value) {
		return "<constraint type=\"some_attributes\" mode=\"" + mode + "\"><name>" + name + "</name><targetXPath>//s"
				+ "</targetXPath><targetAttr>k</targetAttr><source type=\"xml_data\">" + value + "</source></constraint>";
	}

	@Test
	public void valueConstraintsFillOrCheckTheValue() throws Exception {
		Long key = open("cval");
		load("<CLaRK_value_constraints>" + constraint("vcFill", "insert", "x") + constraint("vcCheck", "validate", "y")
				+ "<group><name>vcGroup</name><context>.</context><entry>vcFill</entry></group></CLaRK_value_constraints>");
		// a group already there takes the new members
		load("<CLaRK_value_constraints>" + constraint("vcFill2", "insert", "z")
				+ "<group><name>vcGroup</name><context>.</context><entry>vcFill2</entry></group></CLaRK_value_constraints>");
		assertEquals(Arrays.asList("vcFill", "vcFill2"),
				ConstraintDocumentManager.getManager().getDocsForGroup("[Value Constraints] vcGroup"));
		// checking counts the values that differ, filling sets them where none is given
		Document doc = ClarkEditor.MEMORY.getDocument(key);
		ConstraintsProcessor p = new ConstraintsProcessor(parse("<Value_constraint_query><entry>[Value Constraints] vcCheck"
				+ "</entry><entry>[Value Constraints] vcFill</entry></Value_constraint_query>"));
		assertTrue(p.processDoc(doc, "cval", dtd));
		assertEquals("   [Value Constraints] vcCheck . . . 3 not satisfied cases\n"
				+ "   [Value Constraints] vcFill . . . 2 applications\n", p.getResultMessage());
		assertEquals(DOC.replace("<s>", "<s k=\"x\">"), text(key));
		// on the current document the user is offered the value for each target and takes it
		key = open("cval2");
		Thread run = new Thread() {
			public void run() {
				try {
					apply(2, "<Value_constraint_query><entry type=\"group\">[Value Constraints] vcGroup</entry>"
							+ "</Value_constraint_query>");
				} catch (Exception e) {
				}
			}
		};
		run.start();
		for (int i = 0; i < 100 && run.isAlive(); i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof ConstraintsChoiceDialog && w.isShowing())
					SwingUtilities.invokeAndWait(((AbstractButton) TestApp.find(w, AbstractButton.class, "OK"))::doClick);
		}
		assertFalse(run.isAlive());
		// the group's second constraint then offers its own value for every s
		assertEquals(DOC.replace("<s>", "<s k=\"z\">").replace("k=\"x\"", "k=\"z\""), text(key));
	}

	@Test
	public void applyAllChildrenReportsOtherChildren() throws Exception {
		load("<CLaRK_value_constraints><constraint type=\"all_children\"><name>vcKids</name><targetXPath>//s"
				+ "</targetXPath><source type=\"xml_data\">&lt;a/&gt;&lt;b/&gt;</source></constraint></CLaRK_value_constraints>");
		Long key = open("call");
		SearchTest.menu("Apply All Children");
		assertTrue(TestApp.messages.contains("Invalid nodes count: 1\nDo you want to select the first node\n"
				+ "(navigate with 'Next'/'Previous')?"));
		assertSame(node(key, "s[3]"), selected());
		// Errors Info lists the one constraint message of the node, and nothing else
		Object[][] found = ClarkEditor.MEMORY.getDocumentErrors(key).getErrorsForNode(node(key, "s[3]"), Errors.ALL);
		assertEquals(1, found[0].length);
		assertEquals("The constraint 'vcKids' of type All Children is NOT satisfied for s", found[0][0]);
	}

	@Test
	public void templatesKeepTheSourceTokensTheyMatch() throws Exception {
		TestApp.start();
		LinkedList source = new LinkedList(Arrays.asList(new Toke("LATw", "x"), new Toke("LATw", "y"),
				new Toke("LATw", "z"), new Toke("NUMBER", "5")));
		ConstraintDataUtils.filterWithTemplates(source,
				ConstraintUtils.compileFDAs(new Vector(Arrays.asList("\"x\"|\"y\"", "$NUMBER")), false));
		assertEquals("x y 5", ((Toke) source.get(0)).getValue() + " " + ((Toke) source.get(1)).getValue() + " "
				+ ((Toke) source.get(2)).getValue());
		assertEquals(3, source.size());
	}

	@Test
	public void applyDialogSavesQueriesItsDTDAccepts() throws Exception {
		open("cq");
		load("<CLaRK_value_constraints>" + constraint("vcQuery", "insert", "x") + "</CLaRK_value_constraints>");
		String q = "<Value_constraint_query><entry type=\"single\">[Value Constraints] vcQuery</entry>"
				+ "</Value_constraint_query>";
		ApplyConstraintsDialog d = new ApplyConstraintsDialog();
		d.initSpecificPanel();
		d.setQuery(parse(q));
		assertSaved(d, q, d.generateQuery(), "constraintsquery.dtd");
	}
}
