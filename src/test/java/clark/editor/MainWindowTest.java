/*
 * Drives the main editor window as a user would: menu commands through the command handler, popup
 * commands on the tree, mouse and key events sent straight to components, and dialogs found among
 * the open windows. Most tests import a small document under a compiled mwbook DTD. They check
 * that the DOM, the tree model and the text pane's position tree list the same nodes, that edits
 * in one pane reach the other and undo reverses them, and that options, layouts and settings are
 * kept. The frame, the SysInfo settings and the dtds cache are static and shared between tests, so
 * tests that toggle a setting either toggle it twice or restore it in a finally.
 */
package clark.editor;

import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.common.UnifiedTableModel;
import clark.dtd.dtdIO.DTDIOManager;
import clark.editor.KeyboardManager.KeyboardManager;
import clark.editor.XMLMessage.XMLMessage;
import clark.editor.XMLText.PosTree;
import clark.editor.XMLText.XMLTextPane;
import clark.editor.XMLTree.XMLTree;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.info.ClarkFont;
import clark.info.SysInfo;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.memory.Memory;
import clark.trale.TraleHandler;
import clark.validator.Errors;
import clark.w3c.dom.Node;
import clark.xpath.debugger.XPathDebugger;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;

/** The main window: its menus, the tree and text panes kept in step, its options. */
public class MainWindowTest {

	/**
	 * Every leaf menu item label the bar must carry, joined with | and split in the test.
	 */
	static final String LABELS = "Text Area|Toolbar|Scrollbar|Navi Toolbar|Show Current Node Path|"
		+ "Show Memory Monitor|Memory Status|Run CG|XPath Debugger|New View|Exit|Visuals|Look & Feel|"
		+ "Simple Tags|Show Attributes In Area|Fonts|Keyboard|Keyboard Switch|Edit Text Layout|"
		+ "Edit Current Text Layout|Save Current Layout for DTD|Reload DTD Text Layout|Edit Tree Layout|"
		+ "Search|Next|Previous|Undo|About|Reference|Shortcuts|Export Definitions|Import Definitions|"
		+ "Synchronize Documents|Synchronize with ...|Sync Rules|Switch to Document|Import XML|"
		+ "Import Text|Import RTF|Import from URL|ReImport|Export XML|Export Text|Export Options|"
		+ "Encoding Correction|Entity Converters|Add Default Attributes On Loading|New|Close|Close All|"
		+ "Save|Open|Delete|Document Manager|Multi-Import|Multi-Export|Compile DTD|Change DTD|"
		+ "Change DOCTYPE|Renew DTD|Export DTD|Remove DTD|View DTD|Create New DTD|Edit DTD|Validate|"
		+ "Disable Validation|Add Default Attributes|Remove Default Attributes|Check DTDs at Start-up|"
		+ "Compile System DTDs at Start-up|Tokenizers|Filters|Element Features|Attribute Features|"
		+ "Grammar Manager|Grammar Groups|Apply Grammar|Text Replace|"
		+ "Apply Regular Expression Constraints|Edit Regular Expression Constraints|Number Constraints|"
		+ "Edit Value Constraints|Apply Value Constraints|Apply All Children|XPath Remove|XPath Rename|"
		+ "XPath Insert Parent|XPath Insert Attribute|XPath Insert Child|XPath Insert Sibling|"
		+ "XPath Transformations|MultiQuery Tool|MultiQueryEx Tool|Sort|Keys|XPath Macros|Extract|"
		+ "Concordance|Table View|Statistics|Nodes Info|Apply XSLT|XSLT Manager|Validate XSLT|"
		+ "Graphical Tree Layout|Graphical Tree View|Load Index Data|Document Index|Connect|"
		+ "Compile Type Hierarchy|Import Type Hierarchy|Intersect Structures|Suspend Intersection|"
		+ "Complete Structure|Save Current Structure Set|Project on Structure|External Connection";

	/**
	 * BODY carries attributes. PLAIN is the text the pane shows for BODY while attributes are
	 * hidden, so comparisons with PLAIN hold only while showing attributes is off.
	 */
	static final String BODY = "<mwbook><title>Small book</title><ch id=\"c1\"><p lang=\"en\">First <b>bold</b>"
		+ " text.</p><p>Second.</p></ch></mwbook>";
	static final String PLAIN = "<mwbook><title>Small book</title><ch><p>First <b>bold</b> text.</p><p>Second.</p>"
		+ "</ch></mwbook>";

	/**
	 * Maps a DTD file name to the name loadDTD returned, so each DTD is compiled once per run and
	 * reused by later tests.
	 */
	static Hashtable dtds = new Hashtable();

	interface Job {
		void run() throws Exception;
	}

	/**
	 * Runs the job on the event thread and waits for it. A checked exception is handed back
	 * through the array and rethrown here, so a failure inside Swing code fails the test. An
	 * unchecked one reaches the caller wrapped by invokeAndWait.
	 */
	static void edt(Job job) throws Exception {
		final Exception[] err = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				job.run();
			} catch (Exception e) {
				err[0] = e;
			}
		});
		if (err[0] != null)
			throw err[0];
	}

	/**
	 * Returns only once the command has finished. A command that opens a modal dialog would block
	 * here, so such commands are posted with invokeLater instead.
	 */
	static void menu(String label) throws Exception {
		edt(() -> ClarkEditor.clarkFrame.commandHandler.handleMenuCommand(label));
	}

	/** Imports name.xml, of the DTD dtd, as File > Recent Imported does; text shown without attributes. */
	static Long open(String name, String body, String dtd) throws Exception {
		TestApp.start();
		// Compiles the DTD only on first use. Its text declares the DOCTYPE, so compiling asks no
		// question.
		if (!dtds.containsKey(dtd))
			dtds.put(dtd, Loader.loadDTD(TestApp.write(dtd, "<!DOCTYPE mwbook [\n<!ELEMENT mwbook (title, ch+)>\n"
				+ "<!ELEMENT title (#PCDATA)>\n<!ELEMENT ch (p*)>\n<!ELEMENT p (#PCDATA|b)*>\n"
				+ "<!ELEMENT b (#PCDATA)>\n<!ATTLIST ch id ID #IMPLIED>\n<!ATTLIST p lang CDATA #IMPLIED>\n]>\n"),
				DefaultFileFilter.UTF_8));
		// Attributes are hidden so the text matches PLAIN. When areas are locked, which goes with
		// the text area being hidden, Text Area turns the area back on.
		ClarkEditor.SYSINFO.setShowingAttributes(false);
		if (ClarkEditor.getDesktop().getFrameAdapter().areAreasLocked())
			menu("Text Area");
		// The file names its DTD through a SYSTEM identifier. The recent-import command imports it
		// and makes it the current document.
		String file = TestApp.write(name + ".xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE mwbook SYSTEM \"" + dtd
			+ "\">\n" + body);
		menu("recent:I:" + file);
		Long key = ClarkEditor.MEMORY.getCurrent();
		// Confirms that the current document is the one just imported, by its description ending
		// with the file name.
		assertTrue(ClarkEditor.MEMORY.getDocumentDescription(key).endsWith(name + ".xml"));
		return key;
	}

	static Long open(String name) throws Exception {
		return open(name, BODY, "mwbook.dtd");
	}

	static XMLTextPane pane() {
		return ClarkEditor.clarkFrame.getActiveTextArea();
	}

	static String text() throws Exception {
		final String[] t = new String[1];
		edt(() -> t[0] = pane().getText());
		return t[0];
	}

	static XMLTree tree(Long key) {
		return ClarkEditor.clarkFrame.treeDesktop.getTreeForDoc(key);
	}

	/** The n-th element named name, in document order. */
	static Node element(Long key, String name, int n) {
		// Collects the whole DOM in document order and counts n down over the matches. For
		// example, name p with n=1 skips the first p and returns the second. When there are fewer
		// matches, null is returned.
		LinkedList all = new LinkedList();
		walk(ClarkEditor.MEMORY.getDocument(key).getDocumentElement(), null, all);
		for (int i = 0; i < all.size(); i++)
			if (name.equals(((Node) all.get(i)).getNodeName()) && n-- == 0)
				return (Node) all.get(i);
		return null;
	}

	/** The nodes under n in document order, through the tree model when one is given. */
	static void walk(Object n, TreeModel m, LinkedList out) {
		out.add(n);
		// With a model, the children come from the model, so the same walk compares what the tree
		// shows with the DOM.
		int count = m == null ? ((Node) n).getChildCount() : m.getChildCount(n);
		for (int i = 0; i < count; i++)
			walk(m == null ? ((Node) n).getChildNodes().item(i) : m.getChild(n, i), m, out);
	}

	/**
	 * Walks the text pane's position tree in the same preorder as the DOM walk, collecting the
	 * node each entry stands for.
	 */
	static void walk(PosTree t, LinkedList out) {
		out.add(t.node);
		for (int i = 0; i < t.getChildCount(); i++)
			walk(t.getAt(i), out);
	}

	/** Runs the tree popup command on node, as its item does. */
	static void popup(Long key, Node node, String command, boolean later) throws Exception {
		// The node is selected first because the tree's action is run against the selection. With
		// later set, the action is posted, so a dialog it opens leaves this thread free.
		XMLTree tree = tree(key);
		edt(() -> ((XMLTreeModelZ) tree.getModel()).selectNode(node, false));
		Runnable r = () -> tree.actionPerformed(new ActionEvent(tree, 0, command));
		if (later)
			SwingUtilities.invokeLater(r);
		else
			edt(() -> r.run());
	}

	/** Waits for the showing dialog of that title. */
	static JDialog dialog(String title) throws Exception {
		// Polls for about ten seconds and matches titles by prefix, so a longer title that begins
		// with the one given also counts.
		for (int i = 0; i < 100; i++) {
			Window[] w = Window.getWindows();
			for (int k = 0; k < w.length; k++)
				if (w[k] instanceof JDialog && w[k].isShowing() && ((JDialog) w[k]).getTitle().startsWith(title))
					return (JDialog) w[k];
			Thread.sleep(100);
		}
		fail("no dialog " + title);
		// Never reached, since fail throws; the return only satisfies the compiler.
		return null;
	}

	static void press(Component in, String button) throws Exception {
		edt(() -> ((AbstractButton) TestApp.find(in, AbstractButton.class, button)).doClick());
	}

	/**
	 * Polls the pane text for up to five seconds so that an update landing after the command
	 * returns is still seen. The final assert then reports the last text found.
	 */
	static void waitText(String expected) throws Exception {
		for (int i = 0; i < 50 && !expected.equals(text()); i++)
			Thread.sleep(100);
		assertEquals(expected, text());
	}

	/**
	 * Recurses through the menu tree but records only leaf items, keyed by their text; when two
	 * items share a text, the later one found replaces the earlier.
	 */
	static void items(MenuElement m, Hashtable out) {
		MenuElement[] kids = m.getSubElements();
		for (int i = 0; i < kids.length; i++) {
			if (kids[i] instanceof JMenuItem && !(kids[i] instanceof JMenu))
				out.put(((JMenuItem) kids[i]).getText(), kids[i]);
			items(kids[i], out);
		}
	}

	@Test
	public void menuBarOffersEveryJob() throws Exception {
		TestApp.start();
		Hashtable items = new Hashtable();
		items(ClarkEditor.clarkFrame.getJMenuBar(), items);
		String[] labels = LABELS.split("\\|");
		for (int i = 0; i < labels.length; i++) {
			JMenuItem it = (JMenuItem) items.get(labels[i]);
			assertNotNull(it, labels[i]);
			// Only the first listener is checked. Every item except the external one must be
			// handled by the frame or by TraleHandler's handler.
			Object l = it.getActionListeners()[0];
			if (!labels[i].startsWith("External"))
				assertTrue(l == ClarkEditor.clarkFrame || l == TraleHandler.getHandler(), labels[i]);
			// An item the frame handles must carry its label as its action command, since
			// handleMenuCommand takes the label.
			if (l == ClarkEditor.clarkFrame)
				assertEquals(labels[i], it.getActionCommand());
			// the view switches of the text pane are enabled while a text view is active
			boolean enabled = it != MenuBar.simpleTags && it != MenuBar.showAttributes || pane() != null;
			// Only Simple Tags and Show Attributes depend on a text pane being active; every other
			// item must be enabled.
			assertEquals(enabled, it.isEnabled(), labels[i]);
		}
		assertNull(items.get("NNetwork"));
	}

	@Test
	public void systemDTDsCompileWithoutQuestions() throws Exception {
		TestApp.start();
		int before = TestApp.messages.size();
		// Restores every DTD on the event thread. Afterwards none may be missing, and no message
		// may have been added, so no DOCTYPE question or error was shown.
		edt(() -> ClarkEditor.MEMORY.dtdManager.restoreAllDTDs());
		assertEquals(0, ClarkEditor.MEMORY.dtdManager.getMissingDTDNames().size());
		assertEquals(before, TestApp.messages.size(), TestApp.lastMessage());
	}

	@Test
	public void importShowsSameNodesInTreeAndText() throws Exception {
		Long key = open("mwimport");
		assertEquals(PLAIN, text());
		LinkedList inTree = new LinkedList(), inText = new LinkedList(), inDOM = new LinkedList();
		Node root = ClarkEditor.MEMORY.getDocument(key).getDocumentElement();
		walk(root, null, inDOM);
		walk(root, tree(key).getModel(), inTree);
		// All three walks must list the same 11 nodes in order: mwbook, title, its text, ch, p,
		// First, b, bold, text, p, Second. Attributes are not children, so they are not counted.
		walk(pane().m_document.posTree, inText);
		assertEquals(11, inDOM.size());
		assertEquals(inDOM, inTree);
		assertEquals(inDOM, inText);
		// The position tree entry is looked up by its DOM node. Its open start and close end span
		// both tags of the element in the pane text.
		PosTree b = (PosTree) pane().m_document.reference.get(element(key, "b", 0));
		assertEquals("<b>bold</b>", text().substring(b.getOpenStart(), b.getCloseEnd()));
		// the Documents menu lists it, checked as the current document
		Hashtable items = new Hashtable();
		items(ClarkEditor.clarkFrame.getJMenuBar(), items);
		// The document's item is found by the frame title with its first 15 characters dropped.
		// Its command starts with ** and it is ticked.
		JMenuItem doc = (JMenuItem) items.get(ClarkEditor.clarkFrame.getTitle().substring(15));
		assertTrue(doc.getActionCommand().startsWith("**") && doc.isSelected());
	}

	@Test
	public void treeAndTextEditsShowInEachOtherAndUndoTakesThemBack() throws Exception {
		Long key = open("mwedit");
		// Deleting b keeps its text, so the first p reads First bold text. with no tags around
		// bold.
		popup(key, element(key, "b", 0), "Delete Node", false);
		waitText(PLAIN.replace("<b>bold</b>", "bold"));
		menu("Undo");
		waitText(PLAIN);
		// After undo, b is back as the second child of the first p, following the text First.
		assertEquals("b", tree(key).getModel().getChild(element(key, "p", 0), 1).toString());
		// typing in the text pane changes the text node
		int at = PLAIN.indexOf("Second") + 3;
		// The offset is three characters into Second, just after Sec, so typing XY makes SecXYond.
		edt(() -> {
			pane().setCaretPosition(at);
			pane().replaceSelection("XY");
		});
		assertEquals("SecXYond.", element(key, "p", 1).getFirstChild().toString());
		menu("Undo");
		assertEquals("Second.", element(key, "p", 1).getFirstChild().toString());
		// the attribute table
		edt(() -> pane().m_document.setDrawingAttributes(true));
		// With attributes drawn, the id change shows in the text. Row 0, column 1 of the table is
		// the value of id, ch's only attribute.
		edt(() -> ((XMLTreeModelZ) tree(key).getModel()).selectNode(element(key, "ch", 0), false));
		edt(() -> ClarkEditor.clarkFrame.m_xmlAttribTable.setValueAt("c9", 0, 1));
		waitText(PLAIN.replace("<ch>", "<ch id=\"c9\">"));
		menu("Undo");
		// Undo brings back the original c1, which stays visible because attributes are still
		// drawn.
		waitText(PLAIN.replace("<ch>", "<ch id=\"c1\">"));
	}

	/** Undoing typed text leaves the next tree edit its own undo step, apart from earlier typing. */
	@Test
	public void undoOfTypingKeepsTheNextTreeEditApart() throws Exception {
		Long key = open("mwundo");
		// Two separate typings, XY into Second and then Z into the title, so that undo can be
		// shown to take back only the last one.
		edt(() -> {
			pane().setCaretPosition(PLAIN.indexOf("Second") + 3);
			pane().replaceSelection("XY");
			pane().setCaretPosition(PLAIN.indexOf("Small") + 2);
			pane().replaceSelection("Z");
		});
		menu("Undo");
		// Only the title typing was undone; the XY in the second paragraph remains.
		assertEquals("Small book", element(key, "title", 0).getFirstChild().toString());
		popup(key, element(key, "b", 0), "Delete Node", false);
		waitText(PLAIN.replace("<b>bold</b>", "bold").replace("Second", "SecXYond"));
		// Undo here must reverse only the node deletion, even with the caret moved into the first
		// paragraph; the XY typed earlier stays.
		edt(() -> pane().setCaretPosition(PLAIN.indexOf("Second") - 5));
		menu("Undo");
		waitText(PLAIN.replace("Second", "SecXYond"));
	}

	/** A document picked in the navigation list becomes the current one. */
	@Test
	public void naviListGoesToThePickedDocument() throws Exception {
		Long first = open("mwnavi1");
		Long second = open("mwnavi2");
		assertEquals(second, ClarkEditor.MEMORY.getCurrent());
		// The navigation bar's combo box lists documents by description. Selecting one on the
		// event thread switches the current document before edt returns.
		JComboBox list = (JComboBox) TestApp.find(ClarkEditor.toolBar.getNaviBar(), JComboBox.class, null);
		String name = ClarkEditor.MEMORY.getDocumentDescription(first);
		edt(() -> list.setSelectedItem(name));
		assertEquals(first, ClarkEditor.MEMORY.getCurrent());
	}

	@Test
	public void tagAndParentChoosersOfferWhatTheDTDAllows() throws Exception {
		Long key = open("mwchoose");
		// Posted later because the command opens the tag chooser, which this thread then has to
		// fill in.
		popup(key, element(key, "p", 0), "Insert Element Child", true);
		JDialog d = dialog("Choose a tag");
		// The chooser starts filtered to the tags the DTD allows at that place. Inside a p, whose
		// model is (#PCDATA|b)*, that is one tag.
		assertEquals("Allowed here (1)", ((JComboBox) TestApp.find(d, JComboBox.class, null)).getSelectedItem());
		edt(() -> ((JTextField) TestApp.find(d, JTextField.class, null)).setText("b"));
		press(d, "OK");
		// The new b becomes the first child of the first p, so an empty b appears before First.
		waitText(PLAIN.replace("<p>First", "<p><b></b>First"));
		menu("Undo");
		// Once undo has removed the inserted b, the first b in document order is the original bold
		// element again.
		popup(key, element(key, "b", 0), "Insert Parent", true);
		JDialog p = dialog("Choose a parent");
		edt(() -> ((JTextField) TestApp.find(p, JTextField.class, null)).setText("b"));
		press(p, "OK");
		// The parent is inserted even though the DTD forbids it, so the text shows b nested in b.
		waitText(PLAIN.replace("<b>bold</b>", "<b><b>bold</b></b>"));
		// b may hold no b: the message area tells so
		XMLMessage m = ClarkEditor.clarkFrame.z_xmlMessage;
		assertEquals("Element 'b' not allowed as a child at that position for element 'b'", m.getModel().getElementAt(0));
		menu("Undo");
		waitText(PLAIN);
	}

	@Test
	public void dragAndDropMovesTheNodeInBothPanes() throws Exception {
		Long key = open("mwdrag");
		XMLTree tree = tree(key);
		// Selecting each node in turn gives the screen bounds of its row: the row to press on and
		// the row to release on.
		edt(() -> ((XMLTreeModelZ) tree.getModel()).selectNode(element(key, "b", 0), false));
		Rectangle from = tree.getPathBounds(tree.getSelectionPath());
		edt(() -> ((XMLTreeModelZ) tree.getModel()).selectNode(element(key, "p", 1), false));
		Rectangle to = tree.getPathBounds(tree.getSelectionPath());
		// The source is selected again before the events are sent, since the last selection made
		// was the target.
		edt(() -> {
			((XMLTreeModelZ) tree.getModel()).selectNode(element(key, "b", 0), false);
			int[] ids = {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED};
			for (int i = 0; i < 3; i++) {
				Rectangle r = i == 0 ? from : to;
				// Press, drag and release go straight to the tree, five pixels into each row.
				// Button 1 is down for the press and the drag and up for the release.
				tree.dispatchEvent(new MouseEvent(tree, ids[i], 0, i < 2 ? InputEvent.BUTTON1_DOWN_MASK : 0,
					r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1));
			}
		});
		// Moving b out of the first p leaves First and text. with two spaces between them. The b
		// is appended to the second p, after Second.
		waitText(PLAIN.replace("<b>bold</b> ", " ").replace("Second.", "Second.<b>bold</b>"));
		menu("Undo");
		waitText(PLAIN);
	}

	@Test
	public void simpleTagsAndShowAttributesRedrawTheText() throws Exception {
		open("mwtags");
		// The text expected with attributes shown: ch's id and the first p's lang.
		String attrs = PLAIN.replace("<ch>", "<ch id=\"c1\">").replace("<p>First", "<p lang=\"en\">First");
		assertTrue(MenuBar.simpleTags.isEnabled() && MenuBar.showAttributes.isEnabled());
		assertFalse(MenuBar.showAttributes.isSelected());
		edt(() -> MenuBar.showAttributes.doClick());
		assertEquals(attrs, text());
		assertTrue(ClarkEditor.SYSINFO.isShowingAttributes());
		edt(() -> MenuBar.simpleTags.doClick());
		// Simple tags close every element with </> and drop the attributes. While it is on, Show
		// Attributes is both disabled and unticked.
		assertEquals("<mwbook><title>Small book</><ch><p>First <b>bold</> text.</><p>Second.</></></>", text());
		assertFalse(MenuBar.showAttributes.isEnabled() || MenuBar.showAttributes.isSelected());
		// Turning simple tags off again gives Show Attributes back its earlier tick and brings the
		// attribute text back.
		edt(() -> MenuBar.simpleTags.doClick());
		assertEquals(attrs, text());
		assertTrue(MenuBar.showAttributes.isEnabled() && MenuBar.showAttributes.isSelected());
		edt(() -> MenuBar.showAttributes.doClick());
		assertEquals(PLAIN, text());
	}

	@Test
	public void textLayoutIsEditedSavedForTheDTDAndReloaded() throws Exception {
		// A DTD of its own, mwlay.dtd, holds the layout saved here, apart from the mwbook.dtd the
		// other tests use.
		open("mwlayout", BODY, "mwlay.dtd");
		SwingUtilities.invokeLater(() -> ClarkEditor.clarkFrame.commandHandler.handleMenuCommand("Edit Current Text Layout"));
		JDialog d = dialog("Text Layout");
		JTable t = (JTable) TestApp.find(d, JTable.class, null);
		// The row numbers follow name order: b, ch, mwbook, p, title puts b at 0 and p at 3.
		edt(() -> {
			t.setValueAt("\\n", 3, 1); // p: a new line before its open tag
			t.setValueAt(Boolean.FALSE, 0, 5); // b: tags hidden
		});
		press(d, "OK");
		// The typed \n reaches the view as a real line break before each p. b's tags are hidden
		// while its text bold stays.
		String laid = "<mwbook><title>Small book</title><ch>\n<p>First bold text.</p>\n<p>Second.</p></ch></mwbook>";
		waitText(laid);
		menu("Save Current Layout for DTD");
		assertEquals("Text Layout successfully saved for DTD : mwlay.dtd", TestApp.lastMessage());
		// what the next start reads back
		DTDIOManager io = ClarkEditor.MEMORY.dtdManager;
		// The DTD info is read back from its file rather than from memory. getString(1, …) reads
		// the same column that was edited above.
		LayoutManager saved = io.getDTDInfoFromFile(io.getDTDFileName("mwlay.dtd")).getLayoutManager();
		assertEquals("\n", saved.getString(1, saved.getIndex("p")));
		assertFalse(saved.isTagVisible(saved.getIndex("b")));
		// a later change to the view's layout leaves the DTD's layout as it was saved
		pane().m_document.lm.setValueAt("", 3, 1);
		// The view's own layout manager was changed directly, yet the DTD's layout still holds the
		// line break, so the two are separate objects.
		LayoutManager dtdLayout = ClarkEditor.MEMORY.getDTDLayoutManager("mwlay.dtd");
		assertEquals("\n", dtdLayout.getString(1, dtdLayout.getIndex("p")));
		// A new view takes the DTD's saved layout and so shows the laid-out text.
		menu("New View");
		assertEquals(laid, text());
		// The new view's layout is cleared and redrawn; Reload DTD Text Layout must then bring
		// back the saved layout.
		pane().m_document.lm.setValueAt("", 3, 1);
		edt(() -> pane().m_document.refreshView());
		menu("Reload DTD Text Layout");
		assertEquals(laid, text());
	}

	@Test
	public void messageAreaListsErrorsByMaskAndSelectsTheirNodes() throws Exception {
		// zz is not declared, so the validation run on import puts that error last in the message
		// area.
		Long key = open("mwbad", "<mwbook><title>t</title><ch><p>x</p></ch><zz/></mwbook>", "mwbook.dtd");
		XMLMessage m = ClarkEditor.clarkFrame.z_xmlMessage;
		assertEquals("Element 'zz' is not declared!", m.getModel().getElementAt(m.getModel().getSize() - 1));
		edt(() -> {
			// A mouse release on the cell of the last entry selects, in the tree, the node that
			// the entry names.
			Rectangle r = m.getCellBounds(m.getModel().getSize() - 1, m.getModel().getSize() - 1);
			m.dispatchEvent(new MouseEvent(m, MouseEvent.MOUSE_RELEASED, 0, 0, r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1));
		});
		assertSame(element(key, "zz", 0), tree(key).getSelectionPath().getLastPathComponent());
		// Clearing the ELEMENT_UNKNOWN bit from the error mask and validating again must drop that
		// message. The finally puts the shared mask back for the tests that follow.
		short mask = ClarkEditor.SYSINFO.getMask();
		try {
			ClarkEditor.SYSINFO.setMask((short) (mask & ~Errors.ELEMENT_UNKNOWN));
			edt(() -> ClarkEditor.validateCurrent(false, false));
			for (int i = 0; i < m.getModel().getSize(); i++)
				assertNotEquals("Element 'zz' is not declared!", m.getModel().getElementAt(i));
		} finally {
			ClarkEditor.SYSINFO.setMask(mask);
		}
	}

	@Test
	public void viewSwitchesTurnPartsOnAndOff() throws Exception {
		TestApp.start();
		ClarkEditor f = ClarkEditor.clarkFrame;
		// Each pass flips every switch and checks the result, so the second pass leaves everything
		// as it was found.
		for (int twice = 0; twice < 2; twice++) {
			boolean bar = ClarkEditor.toolBar.isVisible(), scroll = f.scrollManager.isVisible(),
				navi = ClarkEditor.SYSINFO.isNaviVisible(), path = ClarkEditor.toolBar.getShowPath(),
				mon = f.m_menuBar.memoryMonitor != null, area = ClarkEditor.SYSINFO.isShowingTextArea(),
				xpd = f.getMessageScrollPane().getViewport().getView() instanceof XPathDebugger;
			String[] labels = {"Toolbar", "Scrollbar", "Navi Toolbar", "Show Current Node Path",
				"Show Memory Monitor", "Text Area", "XPath Debugger"};
			for (int i = 0; i < labels.length; i++)
				menu(labels[i]);
			assertEquals(!bar, ClarkEditor.toolBar.isVisible());
			assertEquals(!scroll, f.scrollManager.isVisible());
			assertEquals(!navi, ClarkEditor.SYSINFO.isNaviVisible());
			assertEquals(!navi, ClarkEditor.toolBar.getNaviBar().isVisible());
			assertEquals(!path, ClarkEditor.toolBar.getShowPath());
			assertEquals(!mon, f.m_menuBar.memoryMonitor != null);
			assertEquals(!mon, ClarkEditor.SYSINFO.isShowingMemoryMonitor());
			assertEquals(!area, ClarkEditor.SYSINFO.isShowingTextArea());
			// The locked state follows the old text-area state: hiding the area locks the areas,
			// and showing it unlocks them.
			assertEquals(area, ClarkEditor.getDesktop().getFrameAdapter().areAreasLocked());
			assertEquals(!xpd, f.getMessageScrollPane().getViewport().getView() instanceof XPathDebugger);
		}
		menu("Memory Status");
		JDialog d = dialog("Memory Status");
		assertNotNull(TestApp.find(d, AbstractButton.class, "Run CG"));
		press(d, "Close");
		// lastGCrun is set to 1 so that any larger value afterwards proves Run CG recorded a new
		// run.
		f.lastGCrun = 1;
		menu("Run CG");
		assertTrue(f.lastGCrun > 1);
		// About is posted rather than run with menu, leaving this thread free to find its dialog
		// and dispose of it.
		SwingUtilities.invokeLater(() -> f.commandHandler.handleMenuCommand("About"));
		JDialog about = dialog("About");
		edt(() -> about.dispose());
	}

	@Test
	public void fontsAndKeyboardsApplyToTheTextPane() throws Exception {
		open("mwkeys");
		// Posted for the same reason: the font dialog is then driven from this thread.
		SwingUtilities.invokeLater(() -> ClarkEditor.clarkFrame.commandHandler.handleMenuCommand("Fonts"));
		JDialog d = dialog("Choose a Font");
		// The dialog's first text field takes the size. Preview and then OK apply it.
		edt(() -> ((JTextField) TestApp.find(d, JTextField.class, null)).setText("17"));
		press(d, "Preview");
		press(d, "OK");
		// The new font may reach the pane after OK returns, so its size is polled for up to five
		// seconds.
		for (int i = 0; i < 50 && pane().getFont().getSize() != 17; i++)
			Thread.sleep(100);
		assertEquals(17, pane().getFont().getSize());
		assertEquals(17, ClarkEditor.SYSINFO.getTextWindowFont().getSize());
		// a keyboard as the start loads it: 'a' gives 'ä' while the auxiliary keyboard is in use
		Hashtable kbd = new Hashtable(), all = new Hashtable();
		// The outer table maps a keyboard name to its character map. It is written and reloaded
		// before activation so that activateKBD can find mwkbd.
		kbd.put(new Character('a'), new Character('\u00e4'));
		all.put("mwkbd", kbd);
		Memory.dumpObjects(all, "keyboards.mem", "keyboards");
		KeyboardManager.loadKbds();
		KeyboardManager.activateKBD("mwkbd", true);
		// Keyboard Switch turns the auxiliary keyboard on, so the a typed before Second arrives as
		// ä.
		menu("Keyboard Switch");
		assertTrue(ClarkEditor.auxKeyboardInUse);
		int at = PLAIN.indexOf("Second");
		edt(() -> {
			pane().setCaretPosition(at);
			// A KEY_TYPED event carrying a, with no key code, is what the pane's keyboard mapping
			// acts on.
			pane().dispatchEvent(new KeyEvent(pane(), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'a'));
		});
		assertTrue(text().contains("<p>\u00e4Second."));
		// Ctrl and Shift together switch back
		KeyboardManager.setKeys(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT);
		// check4keys sees Shift pressed while both the Ctrl and Shift masks are down, which
		// matches the pair set just before.
		edt(() -> KeyboardManager.check4keys(new KeyEvent(pane(), KeyEvent.KEY_PRESSED, 0,
			InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED)));
		assertFalse(ClarkEditor.auxKeyboardInUse);
		KeyboardManager.activateKBD("", false);
		// a table of the keyboard editor's kind grown by a column: the new column is not editable
		UnifiedTableModel keys = new UnifiedTableModel(new Vector(), new String[] {"Latin", "Auxiliary"});
		keys.setColumnCount(3);
		assertFalse(keys.isCellEditable(0, 2));
	}

	@Test
	public void settingsWrittenAtExitAreReadAtTheNextStart() throws Exception {
		TestApp.start();
		// Settings are written from one SysInfo to mwsysinfo.ini and read into a second, new one,
		// as exit and start-up do.
		SysInfo s = new SysInfo();
		s.setNaviVisible(true);
		s.updateMemoryMonitor(true);
		s.updateKeyboard("mwkbd");
		s.updateEditorSize(new Rectangle(10, 20, 900, 700));
		s.updateXPathHistory("//mw");
		ClarkFont[] fonts = s.getAllClarkFonts();
		fonts[1] = new ClarkFont("Serif", 1, 15);
		// The flags are true only at index 1, the font replaced; font 0 must come back unchanged.
		s.updateAllClarkFonts(fonts, new boolean[] {false, true, false, false, false, false});
		s.dumpInfo("mwsysinfo.ini");
		SysInfo r = new SysInfo();
		r.getDumpInfo("mwsysinfo.ini");
		assertTrue(r.isNaviVisible() && r.isShowingMemoryMonitor());
		assertEquals("mwkbd", r.getKeyboard());
		assertEquals(new Rectangle(10, 20, 900, 700), r.getEditorSize());
		// The XPath expression just added comes first in the history that is read back.
		assertEquals("//mw", r.getXPathHistory().get(0));
		assertEquals(fonts[1], r.getAllClarkFonts()[1]);
		assertEquals(fonts[0], r.getAllClarkFonts()[0]);
	}
}
