package clark.editor;

import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.events.ClarkEvent;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.statistics.NodeInfo;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/** Search (menu dialog and toolbar), Next and Previous on a document loaded as the program does. */
public class SearchTest {

	static final String DTD = "<!DOCTYPE text [\n<!ELEMENT text (s+)>\n<!ELEMENT s (w+)>\n"
			+ "<!ELEMENT w (#PCDATA)>\n<!ATTLIST s id CDATA #IMPLIED>\n"
			+ "<!ATTLIST w id CDATA #IMPLIED pos CDATA #IMPLIED>\n]>\n";

	/** Compiles the test DTD under the given file name and loads a document of words into view. */
	public static Long load(String name, String dtdName, String[] words) throws Exception {
		TestApp.start();
		String dtd = Loader.loadDTD(TestApp.write(dtdName, DTD), DefaultFileFilter.UTF_8);
		StringBuffer xml = new StringBuffer("<?xml version=\"1.0\"?>\n<text>");
		for (int i = 0; i < words.length; i++) {
			if (i % 2 == 0)
				xml.append("<s id=\"s").append(i / 2 + 1).append("\">");
			String[] w = words[i].split("/");
			xml.append("<w id=\"w").append(i + 1).append("\" pos=\"").append(w[1]).append("\">")
					.append(w[0]).append("</w>");
			if (i % 2 == 1)
				xml.append("</s>");
		}
		final Long key = Loader.loadDocument(TestApp.write(name, xml + "</text>"), dtd, DefaultFileFilter.UTF_8);
		edt(new Runnable() {
			public void run() {
				ClarkEditor.clarkFrame.showDocument(key);
			}
		});
		return key;
	}

	public static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	public static void menu(final String label) throws Exception {
		edt(new Runnable() {
			public void run() {
				ClarkEditor.clarkFrame.commandHandler.handleMenuCommand(label);
			}
		});
	}

	/** Selects the first node of xpath in the document's tree, as Next does. */
	public static void select(final Long key, String xpath) throws Exception {
		final Hashtable data = new Hashtable();
		data.put("NODE", MainXPath.processXPath(xpath, ClarkEditor.MEMORY.getDocument(key).getDocumentElement()).getFirst());
		edt(new Runnable() {
			public void run() {
				ClarkEditor.EVENT_MANAGER.topicPublish(new ClarkEvent(ClarkEvent.MESSAGE_SELECTED, key, 0, true, ClarkEditor.clarkFrame, data));
			}
		});
	}

	/** The path of the node selected in the document's tree. */
	public static String selected(Long key) {
		TreePath p = ClarkEditor.clarkFrame.treeDesktop.getTreeForDoc(key).getSelectionPath();
		return p == null ? null : NodeInfo.evalXPathExpr((Node) p.getLastPathComponent());
	}

	/** Waits for a showing window of the class and returns it. */
	public static Window window(Class cls) throws Exception {
		for (int t = 0; t < 100; t++) {
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++)
				if (cls.isInstance(w[i]) && w[i].isShowing())
					return w[i];
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + cls.getName());
	}

	/** Clicks the labelled button of the window later on the event thread. */
	public static void click(Window w, String label) {
		final AbstractButton b = (AbstractButton) TestApp.find(w, AbstractButton.class, label);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/** The n-th component of the class under c (n counts down). */
	public static Component nth(Component c, Class cls, int[] n) {
		if (cls.isInstance(c) && n[0]-- == 0)
			return c;
		if (c instanceof Container)
			for (int i = 0; i < ((Container) c).getComponentCount(); i++) {
				Component f = nth(((Container) c).getComponent(i), cls, n);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Runs a command and returns the message it showed, if any. */
	static String step(String label) throws Exception {
		int n = TestApp.messages.size();
		menu(label);
		return TestApp.messages.size() > n ? TestApp.lastMessage() : null;
	}

	@Test
	public void searchFindsEveryMatchAndNextPreviousWalkThem() throws Exception {
		Long key = load("h11search1.xml", "h11search.dtd", new String[] {"Die/D", "Katze/N", "sass/V", "unten/A"});
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ClarkEditor.clarkFrame.commandHandler.handleMenuCommand("Search");
			}
		});
		Window dialog = window(SearchDialog.class);
		((JTextComponent) TestApp.find(dialog, ClarkTextField.class, null)).setText("//w[@pos != 'D']");
		click(dialog, "Search");
		// the search asks whether to select the first match: the answer is Yes
		for (int t = 0; t < 100 && (dialog.isShowing() || !"/s[1]/w[2]".equals(selected(key))); t++)
			Thread.sleep(100);
		assertEquals("Search returned 3 match(s).\nSelect first one?", TestApp.lastMessage());
		assertEquals("/s[1]/w[2]", selected(key));
		assertNull(step("Next"));
		assertEquals("/s[2]/w[1]", selected(key));
		assertNull(step("Next"));
		assertEquals("/s[2]/w[2]", selected(key));
		assertEquals("The last match is reached.", step("Next"));
		assertEquals("/s[2]/w[2]", selected(key));
		assertNull(step("Previous"));
		assertNull(step("Previous"));
		assertEquals("/s[1]/w[2]", selected(key));
		assertEquals("The first match is reached.", step("Previous"));
		assertEquals("/s[1]/w[2]", selected(key));
	}

	@Test
	public void toolbarSearchStartsFromTheSelectedNode() throws Exception {
		final Long key = load("h11search2.xml", "h11search.dtd", new String[] {"The/D", "cat/N", "sat/V", "down/A"});
		assertEquals("There is no search result in this document.", step("Next"));
		select(key, "s[2]");
		edt(new Runnable() {
			public void run() {
				ClarkEditor.toolBar.updateSearch("w");
				ClarkEditor.toolBar.field.postActionEvent();
			}
		});
		assertEquals("Search returned 2 match(s).\nSelect first one?", TestApp.lastMessage());
		assertEquals("/s[2]/w[1]", selected(key));
		assertNull(step("Next"));
		assertEquals("/s[2]/w[2]", selected(key));
		assertEquals("The last match is reached.", step("Next"));
		// by text: a text test finds the text node
		edt(new Runnable() {
			public void run() {
				SearchDialog.searchNode("//text(\"at\")", false);
			}
		});
		assertEquals("/s[1]/w[2]/text()[1]", selected(key));
		assertNull(step("Next"));
		assertEquals("/s[2]/w[1]/text()[1]", selected(key));
		// a value is shown, an empty result is told and keeps the matches of before
		edt(new Runnable() {
			public void run() {
				SearchDialog.searchNode("count(//w)", false);
				assertEquals("Search Returned:\n4", TestApp.lastMessage());
				SearchDialog.searchNode("//w[@pos = 'X']", false);
				assertEquals("No nodes selected by XPath expression:\n'//w[@pos = 'X']'.", TestApp.lastMessage());
			}
		});
		assertNull(step("Previous"));
		assertEquals("/s[1]/w[2]/text()[1]", selected(key));
	}
}
