/*
 * Checks the internal document store through File menu commands and the document manager dialogs
 * they open: new corpus, save, read back, open, delete, multi-import, multi-export, saving into a
 * query tool's folder, and New, Switch, Close and Close All. Each test drives the dialogs with the
 * GUI helpers statically imported from ImportExportTest plus the local save, pick, choose and
 * answered helpers, then checks the result through fresh DocumentManager instances built after the
 * GUI wrote the store. The before and after methods save and restore the current group, corpus
 * name and selected tab of SYSINFO, which the dialogs change.
 */
package clark.internalFiles;

import static clark.loader.ImportExportTest.*;
import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.choosers.DTDChooser;
import clark.choosers.XMLChooser;
import clark.common.ClarkDialog;
import clark.editor.ClarkEditor;
import clark.loader.DefaultFileFilter;
import clark.multiApply.SIProvider;
import clark.w3c.dom.Element;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.TreeSet;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The internal document store (FileIndex.dat and data/CE&lt;n&gt;.dat) through the File
 * menu commands and the document manager dialogs they open.
 */
public class DocumentStoreTest {

	/**
	 * Name of the corpus that the first test creates and fills; the test expects the corpus to
	 * stay valid after its documents are deleted.
	 */
	static final String CORPUS = "store-corpus";

	/**
	 * Values read from SYSINFO before each test and written back after it.
	 */
	String group, corpus;
	int tab;

	/** The manager dialogs and Save remember their group, corpus and tab: other tests expect Root. */
	@BeforeEach
	public void keepPlace() throws Exception {
		// The program is started first so that SYSINFO is read from the running program; index 1
		// here is the same one restorePlace writes back.
		TestApp.start();
		group = ClarkEditor.SYSINFO.getCurrentGroup();
		corpus = ClarkEditor.SYSINFO.getCurrentCorpusName(1);
		tab = ClarkEditor.SYSINFO.getSelectedTab(1);
	}

	@AfterEach
	public void restorePlace() {
		ClarkEditor.SYSINFO.updateCurrentGroup(group);
		ClarkEditor.SYSINFO.updateCurrentCorpusName(1, corpus);
		ClarkEditor.SYSINFO.updateSelectedTab(1, tab);
	}

	/**
	 * invokeAndWait blocks until the runnable has run; Swing rejects such a call made from the
	 * event thread itself.
	 */
	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Save: the name and folder typed in the save dialog. */
	static void save(Long key, final String name, final String folder) throws Exception {
		// Making the document current is what makes Save act on it.
		ClarkEditor.MEMORY.setCurrent(key);
		// Save opens a modal dialog, so it is queued rather than awaited.
		later("Save");
		final Window w = window(ClarkDialog.class);
		onEdt(new Runnable() {
			public void run() {
				field(w, new int[] {0}).setText(name);
				field(w, new int[] {1}).setText(folder);
			}
		});
		// OK is awaited because it closes the dialog; settle then waits for any message that
		// follows.
		press(w, "OK", true);
		settle();
	}

	/** Chooses documents on the All Documents tab of the open manager dialog and presses the button. */
	static void pick(final String corpus, final String[] docs, String button) throws Exception {
		// Expects a manager dialog already open, such as the one Open, Delete or Add Documents
		// shows.
		final FileManagerDialog d = (FileManagerDialog) window(FileManagerDialog.class);
		onEdt(new Runnable() {
			public void run() {
				// The button acts on the All Documents table, so that tab is shown before rows are
				// chosen there.
				d.tabs.setSelectedIndex(AbstractFileManager.ALL_SYSTEM_DOCS);
				// Clearing first leaves exactly the named documents selected, whatever the dialog
				// remembered.
				d.allSystemDocsTable.clearSelection();
				for (int i = 0; i < docs.length; i++) {
					// Looks the row up by corpus and document name; addRowSelectionInterval adds
					// to the selection, so several documents end up chosen together.
					int row = d.getRowInSystemDocsTable(corpus, docs[i]);
					d.allSystemDocsTable.addRowSelectionInterval(row, row);
				}
			}
		});
		press(d, button, true);
	}

	/** Selects the entry in the open chooser list and presses OK. */
	static void choose(Class chooser, final Object entry) throws Exception {
		// The entry must equal an element of the chooser's list for setSelectedValue to select it.
		final Window w = window(chooser);
		onEdt(new Runnable() {
			public void run() {
				((JList) TestApp.find(w, JList.class, null)).setSelectedValue(entry, true);
			}
		});
		press(w, "OK", true);
		settle();
	}

	/** Waits until one more option dialog was answered than before. */
	static void answered(int before) throws Exception {
		// Polls at most 100 times at 100 ms, about ten seconds, for a new message before failing.
		for (int n = 0; n < 100 && TestApp.messages.size() <= before; n++)
			Thread.sleep(100);
		assertTrue(TestApp.messages.size() > before, "no result shown");
		settle();
	}

	@Test
	public void newCorpusSaveTwoReadBackOpenAndDelete() throws Exception {
		Long a = open(doc("store-a.xml"));
		// This document declares io-lib.dtd, which the store later reports as its DTD.
		Long b = open(TestApp.write("store-b.xml", "<!DOCTYPE lib SYSTEM \"io-lib.dtd\"><lib><book id=\"s\"><title>S</title></book></lib>"));
		// Document Manager > New Corpus; closing the window writes the index
		later("Document Manager");
		final FileManagerDialog d = (FileManagerDialog) window(FileManagerDialog.class);
		onEdt(new Runnable() {
			public void run() {
				// Row 0 of the manager tree is selected before New Corpus is pressed.
				d.tree.setSelectionRow(0);
			}
		});
		press(d, "New Corpus", false);
		Window w = window(ClarkDialog.class);
		field(w, new int[] {0}).setText(CORPUS);
		press(w, "OK", true);
		onEdt(new Runnable() {
			public void run() {
				// Sends the window a closing event, as the close box would.
				d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
			}
		});
		settle();
		// A new DocumentManager reads the store afresh, so the checks see what the dialog wrote.
		DocumentManager m = new DocumentManager();
		assertTrue(m.isValidCorpusName(CORPUS));
		// The new corpus must come with its own Remove query folder and its XSLT results group.
		assertNotNull(m.findGroupNode(SIProvider.getQueryFolder(CORPUS, "Remove")));
		assertNotNull(m.findGroupNode("[" + CORPUS + "] SYSTEM : Results : XSLT"));

		// The trees are taken before saving, so the documents read back from the store can be
		// compared with them.
		String treeA = tree(a), treeB = tree(b);
		save(a, "doc-a", "[" + CORPUS + "]");
		save(b, "doc-b", "[" + CORPUS + "]");
		menu("Close");
		m = new DocumentManager();
		// Comparing TreeSets ignores the order in which the store lists its documents.
		assertEquals(new TreeSet(Arrays.asList(new String[] {"doc-a", "doc-b"})), new TreeSet(m.getAllDocNames(CORPUS)));
		assertEquals("io-lib.dtd", m.getDocDTDName(CORPUS, "doc-b"));
		assertEquals(treeA, tree(m.loadDocByDescription(CORPUS, "doc-a").root));

		later("Open");
		// Open shows the manager dialog; picking doc-b there and pressing Open makes it the
		// current document.
		pick(CORPUS, new String[] {"doc-b"}, "Open");
		settle();
		Long o = ClarkEditor.MEMORY.getCurrent();
		assertEquals("doc-b", ClarkEditor.MEMORY.getDocumentDescription(o));
		assertEquals(treeB, tree(o));

		// the recent list of internal documents
		menu("recent:O:[" + CORPUS + "] doc-a");
		assertEquals(treeA, tree(ClarkEditor.MEMORY.getCurrent()));

		// both at once, on the all documents tab
		String fileA = "data/" + m.getDocFileName(CORPUS, "doc-a");
		later("Delete");
		pick(CORPUS, new String[] {"doc-a", "doc-b"}, "Delete");
		settle();
		m = new DocumentManager();
		assertEquals(0, m.getAllDocNames(CORPUS).size());
		assertTrue(m.isValidCorpusName(CORPUS));
		// Deleting both documents removes the data file of doc-a but keeps the corpus.
		assertFalse(new File(fileA).exists());

		menu("recent:O:[" + CORPUS + "] doc-a");
		// The recent entry is still offered after the delete and now reports the document as
		// missing.
		assertEquals("The selected document 'doc-a' is no longer presented in the system!", TestApp.lastMessage());
	}

	@Test
	public void saveIntoAToolQueryGroupKeepsTheDocumentOutOfIt() throws Exception {
		Long k = open(doc("store-q.xml"));
		// The folder of the Remove query tool within Root.
		String group = SIProvider.getQueryFolder("Root", "Remove");
		save(k, "store-q", group);
		// The document's DTD is io-lib.dtd, not the Remove query DTD, so the store refuses to list
		// it as a query.
		assertTrue(TestApp.lastMessage().contains("It is not a Remove query: its DTD is 'io-lib.dtd', not 'removequery.dtd'."),
				TestApp.lastMessage());
		DocumentManager m = new DocumentManager();
		// It is still saved in Root, but is absent from the query group and has no tool id, shown
		// by -1.
		assertTrue(m.isAvailable("Root", "store-q"));
		assertFalse(m.getDocsForGroup(group).contains("store-q"));
		assertEquals(-1, DocumentManager.getManager().getQueryDocToolID("Root", "store-q"));
	}

	@Test
	public void multiImportAFolderAndMultiExportIt() throws Exception {
		// Called for its side effects: starting the program, loading the DTDs and writing the file
		// copied just below.
		doc("store-unused.xml");
		// The temporary folder is made in the working directory.
		final File in = Files.createTempDirectory(new File(".").toPath(), "store-in").toFile();
		Files.write(new File(in, "store-m1.xml").toPath(), Files.readAllBytes(new File(doc("store-unused.xml")).toPath()));
		Files.write(new File(in, "store-m2.xml").toPath(), "<!DOCTYPE lib SYSTEM \"io-lib.dtd\"><lib><book id=\"m\"><title>M</title></book></lib>".getBytes());
		later("Multi-Import");
		final Window mi = window(MultiImportDialog.class);
		onEdt(new Runnable() {
			public void run() {
				((MultiImportTableManager) ((JTable) TestApp.find(mi, JTable.class, null)).getModel())
						.addRow(in.listFiles(), DefaultFileFilter.UTF_8);
				// The imported documents go into the Root corpus.
				field(mi, new int[] {0}).setText("[Root]");
			}
		});
		int before = TestApp.messages.size();
		// Start shows a message when done, so the click is queued and answered() waits for that
		// message.
		press(mi, "Start", false);
		answered(before);
		DocumentManager m = new DocumentManager();
		// Imported documents keep their file names, extension included, as store names.
		assertTrue(m.isAvailable("Root", "store-m1.xml") && m.isAvailable("Root", "store-m2.xml"));

		final File out = Files.createTempDirectory(new File(".").toPath(), "store-out").toFile();
		later("Multi-Export");
		final Window me = window(MultiExportManager.class);
		onEdt(new Runnable() {
			public void run() {
				field(me, new int[] {0}).setText(out.getPath());
				((JComboBox) TestApp.find(me, JComboBox.class, null)).setSelectedIndex(DefaultFileFilter.UTF_16LE);
			}
		});
		// Add Documents opens the manager dialog, where pick() presses Select.
		press(me, "Add Documents", false);
		pick("Root", new String[] {"store-m1.xml", "store-m2.xml"}, "Select");
		before = TestApp.messages.size();
		press(me, "Export", false);
		answered(before);
		for (int i = 1; i <= 2; i++) {
			String name = "store-m" + i + ".xml";
			// Each exported file must give the same tree as the stored document it came from.
			assertEquals(tree(m.loadDocByDescription("Root", name).root),
					tree(load(new File(out, name).getPath(), DefaultFileFilter.ASCII)), name);
		}
	}

	/** Multi-Export of the documents of the Root corpus into the directory; waits for the result. */
	static void multiExport(final File out, String[] docs) throws Exception {
		// Same steps as the export above, but with the default output encoding.
		later("Multi-Export");
		final Window me = window(MultiExportManager.class);
		onEdt(new Runnable() {
			public void run() {
				field(me, new int[] {0}).setText(out.getPath());
			}
		});
		press(me, "Add Documents", false);
		pick("Root", docs, "Select");
		int before = TestApp.messages.size();
		press(me, "Export", false);
		answered(before);
	}

	@Test
	public void multiExportAgainNumbersANameWithoutDotInADottedDirectory() throws Exception {
		Long k = open(doc("store-x.xml"));
		save(k, "store-x", "[Root]");
		// The output folder has a dot in its name, while the exported name has none.
		File out = Files.createTempDirectory(new File(".").toPath(), "store.out").toFile();
		multiExport(out, new String[] {"store-x"});
		multiExport(out, new String[] {"store-x"});
		// The second export does not overwrite the first; it writes store-x(1) beside it.
		assertTrue(new File(out, "store-x(1)").exists());
		String exported = tree(new DocumentManager().loadDocByDescription("Root", "store-x").root);
		assertEquals(exported, tree(load(new File(out, "store-x").getPath(), DefaultFileFilter.ASCII)));
		// Both copies hold the same tree as the stored document.
		assertEquals(exported, tree(load(new File(out, "store-x(1)").getPath(), DefaultFileFilter.ASCII)));
	}

	@Test
	public void newCorpusInTheGroupChooserOfAQueryToolJoinsTheCorpora() throws Exception {
		TestApp.start();
		// The id of the Remove tool, used to limit the folder trees below.
		final int tool = SIProvider.getToolID("Remove");
		final Element folder = SIProvider.getToolFolder("Root", "Remove");
		// the Queries folder above the tool's own folder has no part in its tree, and is kept whole
		TreePath queries = DocumentUtils.getTreePath(folder.getParentNode());
		// For a path that has no part in the tool's tree, setTreePath returns the same TreePath
		// instance.
		assertSame(queries, QueryManagerDialog.setTreePath(queries, tool));
		// the chooser that Change Folder of a query's save dialog opens, on the tool's folder
		onEdt(new Runnable() {
			public void run() {
				// The chooser is built on the event thread; New Corpus is queued after it so that
				// this block returns before the name dialog opens.
				final ChooseFolder cf = new ChooseFolder(null, folder,
						QueryManagerDialog.setTreePath(DocumentUtils.getTreePath(folder), tool), tool);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						cf.actionPerformed(new ActionEvent(cf, 0, "New Corpus"));
					}
				});
			}
		});
		Window w = window(ClarkDialog.class);
		field(w, new int[] {0}).setText("store-q-corpus");
		press(w, "OK", true);
		settle();
		// The new corpus is listed among all corpora of the store.
		assertTrue(DocumentManager.getManager().getAllCorpusNames().contains("store-q-corpus"));
		// the new corpus has its own query folders, none inside the Remove folder of Root
		assertNotSame(folder, SIProvider.getToolFolder("store-q-corpus", "Remove"));
	}

	@Test
	public void newSwitchCloseAndCloseAll() throws Exception {
		Long k = open(doc("store-s.xml"));
		later("New");
		// New opens the DTD chooser; the new document gets the chosen DTD.
		choose(DTDChooser.class, "io-lib.dtd");
		Long n = ClarkEditor.MEMORY.getCurrent();
		assertTrue(ClarkEditor.MEMORY.getDocumentDescription(n).startsWith("Untitled"));
		// The new document holds only an empty root and counts as modified.
		assertEquals("<lib></lib>", tree(n));
		assertTrue(ClarkEditor.MEMORY.isModified(n));

		later("Switch to Document");
		// Chooser entries are the corpus and the document name joined by
		// DocumentUtils.unifyCorpusAndDoc.
		choose(XMLChooser.class, DocumentUtils.unifyCorpusAndDoc(ClarkEditor.MEMORY.getDocumentCorpusName(k),
				ClarkEditor.MEMORY.getDocumentDescription(k)));
		assertEquals(k, ClarkEditor.MEMORY.getCurrent());

		// closing the shown document shows the other one; Close All asks about the unsaved one and
		// closes a document shown in two views
		menu("Close");
		// After closing k, the untitled document n is the one shown.
		assertEquals(n, ClarkEditor.MEMORY.getCurrent());
		menu("New View");
		// Only n is marked modified, so Close All asks exactly one question, answered with the
		// queued "No".
		for (Enumeration e = ClarkEditor.MEMORY.getDocumentKeys(); e.hasMoreElements();)
			ClarkEditor.MEMORY.setModified((Long) e.nextElement(), false);
		ClarkEditor.MEMORY.setModified(n, true);
		String question = "Save changes to " + ClarkEditor.MEMORY.getDocumentDescription(n) + "?";
		TestApp.answers.add("No");
		menu("Close All");
		assertEquals(question, TestApp.lastMessage());
		assertNull(ClarkEditor.MEMORY.getCurrent());
		// No document stays current and no view area is left open.
		assertEquals(0, ClarkEditor.getDesktop().getAreasList().size());
	}
}
