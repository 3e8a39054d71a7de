package clark.shortcut;

import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.common.ClarkDialog;
import clark.editor.ClarkEditor;
import clark.editor.SearchTest;
import clark.internalFiles.DocumentManager;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;
import clark.xpathTools.XPathRenameManager;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/** A query shortcut bound to a key runs its saved query on the selected node. */
public class QueryShortcutTest {

	static void press(final int key) throws Exception {
		SearchTest.edt(new Runnable() {
			public void run() {
				ClarkEditor.shortcutManager.keyPressed(new KeyEvent(ClarkEditor.clarkFrame, KeyEvent.KEY_PRESSED,
						System.currentTimeMillis(), InputEvent.CTRL_MASK, key, KeyEvent.CHAR_UNDEFINED));
			}
		});
	}

	static void text(Window w, int i, String value) {
		((JTextComponent) SearchTest.nth(w, JTextComponent.class, new int[] {i})).setText(value);
	}

	static String names(java.util.LinkedList nodes) {
		Vector v = new Vector();
		for (int i = 0; i < nodes.size(); i++)
			v.add(((Node) nodes.get(i)).getNodeName());
		return v.toString();
	}

	@Test
	public void queryShortcutRunsItsQuery() throws Exception {
		Long key = SearchTest.load("h11short.xml", "h11short.dtd", new String[] {"The/D", "cat/N", "sat/V", "down/A"});
		// the query is saved from the XPath Rename tool
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ClarkEditor.clarkFrame.commandHandler.handleMenuCommand("XPath Rename");
			}
		});
		Window tool = SearchTest.window(XPathRenameManager.class);
		text(tool, 0, "self::w");
		text(tool, 1, "word");
		SearchTest.click(tool, "Save");
		Window name = SearchTest.window(ClarkDialog.class);
		text(name, 0, "h11shortq");
		SearchTest.click(name, "OK");
		// the saved query joins its tool's query group after its record is made
		for (int t = 0; t < 50 && DocumentManager.getManager().getQueryToolID("Root", "h11shortq").intValue() == -1; t++)
			Thread.sleep(100);
		SearchTest.click(tool, "Close");
		assertTrue(DocumentManager.getManager().isAvailable("Root", "h11shortq"));

		Vector queries = new Vector(), types = new Vector();
		queries.add("[Root] h11shortq");
		types.add(DocumentManager.getManager().getQueryToolID("Root", "h11shortq"));
		Integer code = new Integer(ShortcutManager.makeCode(KeyEvent.VK_J, InputEvent.CTRL_MASK));
		ClarkEditor.shortcutManager.getShortcuts().put(code, new QueryShortcut(queries, types, false, false));
		SearchTest.select(key, "s[2]/w[1]");
		press(KeyEvent.VK_J);
		assertEquals("The renaming will be applied to 1 node(s).\nProceed?", TestApp.lastMessage());
		Node root = ClarkEditor.MEMORY.getDocument(key).getDocumentElement();
		assertEquals("[w, w, word, w]", names(MainXPath.processXPath("s/*", root)));

		// a query that is not in the store is reported and nothing runs
		queries.set(0, "[Root] h11noquery");
		press(KeyEvent.VK_J);
		assertEquals("Unable to load a query '[Root] h11noquery'!", TestApp.lastMessage());
		ClarkEditor.shortcutManager.getShortcuts().remove(code);
	}
}
