/*
 * Drives the program's windows to build a document index over two stored documents, then checks
 * the search XPath function against the loaded index data. The stored helper saves each document
 * through the Save dialog, the definition is created through the definitions manager and its two
 * editors, and the index processor applies it to both stored documents. The order matters:
 * documents are stored before indexing, the new definition's row is selected before Apply, and
 * indexing finishes before Load Index Data. Window lookup and clicking come from the statically
 * imported helpers of ImportExportTest.
 */
package clark.index;

import static clark.loader.ImportExportTest.*;
import static clark.svg.GraphTest.*;
import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.common.ClarkDialog;
import clark.editor.ClarkEditor;
import clark.xpath.MainXPath;
import clark.xpathTools.XPathToolsTest;

import java.awt.Window;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/** Document Index over documents of the store, Load Index Data and the search. */
public class IndexTest {

	/** Opens the document and saves it in the store under the name, as File > Save does. */
	static Long stored(final String name, String xml) throws Exception {
		// Loading also shows the document, so the Save command that follows acts on it.
		Long key = XPathToolsTest.open(name, xml);
		// Save opens a modal dialog, so it is only queued; waiting for it here would block until
		// the dialog closed.
		later("Save");
		final Window w = window(ClarkDialog.class);
		edt(new Runnable() {
			public void run() {
				// The first text field takes the document name and the second the target folder,
				// here the Root corpus.
				field(w, new int[] {0}).setText(name);
				field(w, new int[] {1}).setText("[Root]");
			}
		});
		press(w, "OK", true);
		settle();
		return key;
	}

	/**
	 * Sets the i-th text field, counted depth first as field() counts them, to texts[i]; a fresh
	 * counter array is made per field because field() uses it up.
	 */
	static void fill(final Window w, final String[] texts) throws Exception {
		edt(new Runnable() {
			public void run() {
				for (int i = 0; i < texts.length; i++)
					field(w, new int[] {i}).setText(texts[i]);
			}
		});
	}

	/**
	 * Evaluates "search('value')/.." from the root element, giving the parent of each matching
	 * indexed node; one hit yields that parent's id and any other count yields the count as text,
	 * so two hits give "2" and none gives "0".
	 */
	static String search(Long key, String value) {
		LinkedList found = MainXPath.processXPath("search('" + value + "')/..",
				ClarkEditor.MEMORY.getDocument(key).getDocumentElement());
		return found.size() == 1 ? ((clark.w3c.dom.Element) found.get(0)).getAttribute("id") : "" + found.size();
	}

	@Test
	public void indexBuiltOverTwoDocumentsFindsTheNodesWithAValue() throws Exception {
		// The titles "Song" and "Songs" differ, so a search for one must not find the other.
		Long a = stored("idx-a", "<lib><book id=\"a1\"><title>Song</title></book><book id=\"a2\"><title>Songs</title>"
				+ "</book></lib>");
		// In b1 "Song" is in a note, which the title repository does not cover, so only b2 should
		// match "Song" in this document.
		Long b = stored("idx-b", "<lib><book id=\"b1\"><title>Poem</title><note>Song</note></book><book id=\"b2\">"
				+ "<title>Song</title></book></lib>");
		// Document Index: a new definition with a repository of the titles
		later("Document Index");
		final Window m = window(IndexDefinitionsManager.class);
		// New Index opens a dialog of its own, so the click is not awaited.
		press(m, "New Index", false);
		Window w = window(ClarkDialog.class);
		fill(w, new String[] {"idxTitles"});
		press(w, "OK", false);
		Window ed = window(IndexDefinitionsEditor.class);
		press(ed, "Add Repository", false);
		w = window(IndexRepositoryEditor.class);
		// The three fields are the repository name, the XPath that selects the indexed nodes and
		// the XPath of their value.
		fill(w, new String[] {"titles", "descendant::title", "text()"});
		press(w, "Done", false);
		// Lets the Done action finish on the event thread before the next button is pressed.
		idle();
		press(ed, "Done", false);
		idle();
		edt(new Runnable() {
			public void run() {
				JTable t = (JTable) TestApp.find(m, JTable.class, null);
				// Selects the table's last row, where the test expects the new definition, since
				// Apply uses the selected row.
				t.setRowSelectionInterval(t.getRowCount() - 1, t.getRowCount() - 1);
			}
		});
		// Apply on document: index both documents
		press(m, "Apply on document", false);
		final Window ip = window(IndexProcessor.class);
		edt(new Runnable() {
			public void run() {
				// Adds the two stored documents straight to the list model in its "[Root] name"
				// form.
				DefaultListModel docs = (DefaultListModel) ((JList) TestApp.find(ip, JList.class, null)).getModel();
				docs.addElement("[Root] idx-a");
				docs.addElement("[Root] idx-b");
			}
		});
		// The message count before Process lets answered() wait for the message that indexing
		// produces.
		int before = TestApp.messages.size();
		press(ip, "Process", false);
		assertEquals("Indexing of documents completed!", answered(before));
		settle();
		// The definitions read back from storage must hold the name, repository and both XPaths
		// entered above.
		IndexDefinition def = (IndexDefinition) IndexDefinitionsManager.readDefinitions().lastElement();
		assertEquals("idxTitles titles descendant::title text()",
				def.getName() + " " + def.repNames[0] + " " + def.xpaths[0] + " " + def.xpathValues[0]);

		// Load Index Data of the current document, then look values up in both
		before = TestApp.messages.size();
		menu("Load Index Data");
		// An unchanged message count means Load Index Data raised no dialog for the current
		// document, which is b.
		assertEquals(before, TestApp.messages.size());
		assertEquals("b2", search(b, "Song"));
		// a1 is found but a2 is not, because its title is "Songs".
		assertEquals("a1", search(a, "Song"));
		assertEquals("a2", search(a, "Songs"));
		// "Poem" is indexed only in b, so the search in a finds nothing.
		assertEquals("0", search(a, "Poem"));

		// a document that is not indexed is reported and finds nothing
		Long c = XPathToolsTest.open("idx-c", "<lib><book id=\"c1\"><title>Song</title></book></lib>");
		// c was opened but never stored or indexed; before is still valid because the count was
		// unchanged above.
		menu("Load Index Data");
		assertTrue(answered(before).startsWith("The document ('"), TestApp.lastMessage());
		assertEquals("0", search(c, "Song"));
	}
}
