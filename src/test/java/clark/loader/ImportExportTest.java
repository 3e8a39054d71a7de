/*
 * Checks loading documents in several encodings, from text, RTF and an HTTP URL, exporting them,
 * and the options that change this; its static GUI helpers also serve the other tests. doc()
 * starts the program, loads the two test DTDs once into static fields and writes DOC, so most
 * tests call it first. later queues a menu command that opens a modal dialog, window polls until
 * that dialog shows, field and press fill and click it, and idle and settle wait for the event
 * thread and for open dialogs. Results are compared through tree(), which prints a document and
 * cuts off what comes before its root.
 */
package clark.loader;

import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.charConverter.CharManager;
import clark.charConverter.CharManagerDialog;
import clark.editor.ClarkEditor;
import clark.entities.EntityProcessor;
import clark.urlLoader.URLLoader;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Importing, loading and exporting documents, through the loader and the dialogs that
 * the menu commands open. Its GUI helpers are shared with the document store test.
 */
public class ImportExportTest {

	/**
	 * Non-ASCII title text that every encoding test must carry through unchanged.
	 */
	static final String TITLE = "\u041f\u043e\u0434 \u0438\u0433\u043e\u0442\u043e";
	/**
	 * Uses the entity auth declared in io-lib.dtd, a comment inside the root, and lang only on the
	 * second book.
	 */
	static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE lib SYSTEM \"io-lib.dtd\">\n"
			+ "<lib><!-- two books --><book id=\"b1\" kind=\"novel\"><title>" + TITLE + "</title><note>by &auth;</note>"
			+ "</book><book id=\"b2\" lang=\"en\"><title>Epic</title></book></lib>";
	/**
	 * Expected printed tree: the auth entity replaced by its text and no default attributes added.
	 */
	public static final String TREE = "<lib><!-- two books --><book id=\"b1\" kind=\"novel\"><title>" + TITLE
			+ "</title><note>by Ivan Vazov</note></book><book id=\"b2\" lang=\"en\"><title>Epic</title></book></lib>";
	/**
	 * The names returned by Loader.loadDTD, kept across tests so that the DTDs are loaded once.
	 */
	static String dtd, textDtd;

	/** Starts the program, loads the test DTDs and writes DOC under the name; returns its path. */
	public static String doc(String name) throws Exception {
		TestApp.start();
		// Only the first call loads the DTDs; later calls only write the document.
		if (dtd == null) {
			// io-lib.dtd gives lib a fixed ver of "2" and book a default lang of "bg", which the
			// default attribute test counts on.
			dtd = Loader.loadDTD(TestApp.write("io-lib.dtd", "<!DOCTYPE lib [\n<!ELEMENT lib (book+)>\n"
					+ "<!ATTLIST lib ver CDATA #FIXED \"2\">\n<!ELEMENT book (title, note?)>\n"
					+ "<!ATTLIST book id ID #REQUIRED lang CDATA \"bg\" kind (novel|poem) #IMPLIED>\n"
					+ "<!ELEMENT title (#PCDATA)>\n<!ELEMENT note (#PCDATA)>\n<!ENTITY auth \"Ivan Vazov\">\n]>\n"),
					DefaultFileFilter.UTF_8);
			textDtd = Loader.loadDTD(TestApp.write("io-text.dtd", "<!DOCTYPE textdata [\n<!ELEMENT textdata (#PCDATA)>\n"
					+ "<!ATTLIST textdata source CDATA #IMPLIED>\n]>\n"), DefaultFileFilter.UTF_8);
		}
		return bytes(name, DOC.getBytes("UTF-8"));
	}

	/**
	 * Writes the bytes into the working directory and returns the absolute path.
	 */
	static String bytes(String name, byte[] data) throws Exception {
		File f = new File(name);
		Files.write(f.toPath(), data);
		return f.getAbsolutePath();
	}

	/** What Import XML does with the chosen file and filter: null when the load failed. */
	public static Long load(String file, short encoding) {
		return ClarkEditor.clarkFrame.readDocument(file, null, encoding);
	}

	/** Loads the file and shows it, so that it becomes the current document. */
	public static Long open(final String file) throws Exception {
		// A one-element array carries the key out of the runnable.
		final Long[] key = new Long[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Loading and showing run together on the event thread.
				key[0] = load(file, DefaultFileFilter.UTF_8);
				ClarkEditor.clarkFrame.showDocument(key[0]);
			}
		});
		// Showing the loaded document must make it the current one.
		assertEquals(key[0], ClarkEditor.MEMORY.getCurrent());
		return key[0];
	}

	/** The document's tree as written without a DTD (comments kept, defaults not dropped). */
	public static String tree(Document doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(out);
		// Printing with no DTD and no doctype name gives the bare tree that TREE expects.
		DOMPrinter.printDOM(doc.getDocumentElement(), ps, null, null, DefaultFileFilter.UTF_8);
		ps.close();
		String s = out.toString("UTF-8");
		// Everything up to and including the first "-->" is cut, so the printed output is expected
		// to start with such a comment before the root.
		return s.substring(s.indexOf("-->") + 3).trim();
	}

	public static String tree(Long key) throws Exception {
		return tree(ClarkEditor.MEMORY.getDocument(key));
	}

	/**
	 * The i-th book element in document order, counted from 0.
	 */
	static Element book(Long key, int i) {
		return (Element) ClarkEditor.MEMORY.getDocument(key).getElementsByTagName("book").item(i);
	}

	/** Runs a menu command on the event thread without waiting: for commands that open a dialog. */
	public static void later(final String label) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ClarkEditor.clarkFrame.commandHandler.handleMenuCommand(label);
			}
		});
	}

	/** Runs a menu command on the event thread and waits until it is done (its messages answered). */
	public static void menu(final String label) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ClarkEditor.clarkFrame.commandHandler.handleMenuCommand(label);
			}
		});
	}

	/**
	 * An empty runnable awaited on the event thread means every event queued before it has run.
	 */
	public static void idle() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/** Waits until the event thread is done and no dialog is left open (messages are answered). */
	public static void settle() throws Exception {
		// Up to 100 rounds of 100 ms, about ten seconds, until no JDialog is showing.
		for (int n = 0; n < 100; n++) {
			idle();
			Window[] ws = Window.getWindows();
			boolean open = false;
			for (int i = 0; i < ws.length; i++)
				open |= ws[i] instanceof JDialog && ws[i].isShowing();
			if (!open)
				return;
			Thread.sleep(100);
		}
		fail("a dialog stays open");
	}

	/** The n-th text field in the container. */
	public static JTextField field(Container c, int[] n) {
		// The one-element counter is shared by the depth-first recursion and drops by one at each
		// text field met; with n = {1} the first field leaves it at 0 and the second is returned;
		// null when there are fewer fields.
		Component[] kids = c.getComponents();
		for (int i = 0; i < kids.length; i++) {
			if (kids[i] instanceof JTextField && n[0]-- == 0)
				return (JTextField) kids[i];
			if (kids[i] instanceof Container) {
				JTextField f = field((Container) kids[i], n);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	/** The showing window of the class, or the dialog that holds a component of the class. */
	public static Window window(Class cls) throws Exception {
		// Polls about ten seconds; matching a JDialog by a component inside it also finds dialogs
		// such as the one holding a JFileChooser.
		for (int n = 0; n < 100; n++) {
			Window[] ws = Window.getWindows();
			for (int i = 0; i < ws.length; i++)
				if (ws[i].isShowing() && (cls.isInstance(ws[i])
						|| ws[i] instanceof JDialog && TestApp.find(ws[i], cls, null) != null))
					return ws[i];
			Thread.sleep(100);
		}
		// fail throws, and its generic return type lets it stand as the return value.
		return fail("no window with " + cls.getName());
	}

	/** Clicks the button of the window and waits for its action, unless it opens a dialog of its own. */
	public static void press(Window w, String label, boolean wait) throws Exception {
		// Finds the button by its label inside the window.
		final AbstractButton b = (AbstractButton) TestApp.find(w, AbstractButton.class, label);
		assertNotNull(b, label);
		Runnable click = new Runnable() {
			public void run() {
				b.doClick();
			}
		};
		// A button that opens a modal dialog must be queued, since invokeAndWait would not return
		// until that dialog closed.
		if (wait)
			SwingUtilities.invokeAndWait(click);
		else
			SwingUtilities.invokeLater(click);
	}

	@Test
	public void importXmlInTwoEncodingsAndExportInEach() throws Exception {
		Long k8 = load(doc("io-doc8.xml"), DefaultFileFilter.UTF_8);
		// The declaration is changed to UTF-16 and the text encoded little-endian; FF FE, the
		// little-endian byte order mark, is put in front.
		byte[] utf16 = DOC.replace("UTF-8", "UTF-16").getBytes("UTF-16LE");
		byte[] marked = new byte[utf16.length + 2];
		marked[0] = (byte) 0xff;
		marked[1] = (byte) 0xfe;
		System.arraycopy(utf16, 0, marked, 2, utf16.length);
		// the byte order mark decides over the chosen filter
		Long k16 = load(bytes("io-doc16.xml", marked), DefaultFileFilter.UTF_8);
		assertEquals(TREE, tree(k8));
		assertEquals(TREE, tree(k16));
		assertEquals("lib", ClarkEditor.MEMORY.getDocumentDoctype(k16));
		// as Export XML writes it, in each encoding, and imported back with that encoding
		for (short enc = DefaultFileFilter.ASCII; enc <= DefaultFileFilter.UTF_16LE; enc++) {
			String out = new File("io-export" + enc + ".xml").getAbsolutePath();
			DOMPrinter.printDOM(ClarkEditor.MEMORY.getDocument(k16).getDocumentElement(), out, dtd, "lib", enc, true);
			assertEquals(TREE, tree(load(out, enc)), "encoding " + enc);
		}
	}

	@Test
	public void exportXmlWritesTheFileChosenInAnotherDirectory() throws Exception {
		open(doc("io-current.xml"));
		// An absolute path in another directory than the working one.
		final File dir = Files.createTempDirectory(new File(".").toPath(), "io-out").toFile().getAbsoluteFile();
		later("Export XML");
		// The chooser sits inside a dialog, which window() finds through it.
		final JFileChooser fc = (JFileChooser) TestApp.find(window(JFileChooser.class), JFileChooser.class, null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The chooser's filters are indexed by the encoding constants, so this picks the
				// UTF-16BE filter.
				fc.setFileFilter(fc.getChoosableFileFilters()[DefaultFileFilter.UTF_16BE]);
				fc.setSelectedFile(new File(dir, "chosen.xml"));
				fc.approveSelection();
			}
		});
		// Lets the export queued by approveSelection finish.
		idle();
		assertEquals(TREE, tree(load(new File(dir, "chosen.xml").getPath(), DefaultFileFilter.ASCII)));
		// The chosen filter also becomes the stored output encoding.
		assertEquals(DefaultFileFilter.UTF_16BE, ClarkEditor.SYSINFO.getOutEncoding());
	}

	@Test
	public void importXmlThatStartsWithItsDoctypeAndAnInternalSubset() throws Exception {
		doc("io-unused.xml");
		// the internal subset is not compiled
		TestApp.answers.add("No");
		String file = TestApp.write("io-subset.xml", "<!DOCTYPE lib SYSTEM \"io-lib.dtd\" [\n<!ENTITY auth \"Ivan Vazov\">\n]>\n"
				+ DOC.substring(DOC.indexOf("<lib>")));
		Long k = load(file, DefaultFileFilter.UTF_8);
		assertNotNull(k, TestApp.lastMessage());
		assertEquals(TREE, tree(k));
	}

	@Test
	public void malformedOrMissingFileGivesTheLoaderError() throws Exception {
		doc("io-unused.xml");
		// The close tag </titel> does not match <title> on the file's second line.
		String bad = TestApp.write("io-bad.xml", "<!DOCTYPE lib SYSTEM \"io-lib.dtd\">\n<lib><book id=\"b1\"><title>x</titel></book></lib>");
		assertNull(load(bad, DefaultFileFilter.UTF_8));
		assertTrue(TestApp.lastMessage().startsWith("Invalid nesting of start and close tags at line 2"), TestApp.lastMessage());
		// A missing file yields null and a message that starts with the file name.
		assertNull(load("io-none.xml", DefaultFileFilter.UTF_8));
		assertTrue(TestApp.lastMessage().startsWith("io-none.xml"), TestApp.lastMessage());
	}

	@Test
	public void internalSubsetRightAfterTheNameAndPIAfterTheRootAreValid() throws Exception {
		doc("io-unused.xml");
		// The internal subset follows the doctype name with no space, and a processing instruction
		// follows the root.
		String data = "<!DOCTYPE lib[<!ENTITY x \"y\">]>\n" + DOC.substring(DOC.indexOf("<lib>")) + "\n<?done now?>\n";
		// the internal subset is not compiled
		TestApp.answers.add("No");
		Long k;
		try {
			k = Loader.loadDocument(data, dtd, DefaultFileFilter.UTF_8, "io-subset.xml");
		} finally {
			// Clearing in finally keeps an unused answer from reaching a later test.
			TestApp.answers.clear();
		}
		assertTrue(TestApp.lastMessage().startsWith("The system has detected a DTD"), TestApp.lastMessage());
		assertEquals(TREE, tree(k));
		assertEquals("lib", ClarkEditor.MEMORY.getDocumentDoctype(k));
	}

	@Test
	public void importTextWithoutMarkAndExportIt() throws Exception {
		doc("io-unused.xml");
		// The & and <x> must come back as plain text, not markup.
		String text = "First line.\nSecond: caf\u00e9 & <x>\n";
		// Written as UTF-16BE without a byte order mark, so only the chosen filter tells the
		// encoding.
		String file = bytes("io-plain.txt", text.getBytes("UTF-16BE"));
		Long k = Loader.importText(file, textDtd, DefaultFileFilter.UTF_16BE);
		Element root = ClarkEditor.MEMORY.getDocument(k).getDocumentElement();
		assertEquals("textdata", root.getNodeName());
		// The root's source attribute holds the imported file's path.
		assertEquals(file, root.getAttribute("source"));
		assertEquals(text, root.getFirstChild().toString());
		Loader.exportText(ClarkEditor.MEMORY.getDocument(k), "io-plain-out.txt", DefaultFileFilter.UTF_8);
		// Exporting the text as UTF-8 must give back exactly the imported text.
		assertEquals(text, new String(Files.readAllBytes(new File("io-plain-out.txt").toPath()), "UTF-8"));
	}

	@Test
	public void importRtfIntoOwnDtd() throws Exception {
		doc("io-unused.xml");
		String rtf = TestApp.write("io-doc.rtf", "{\\rtf1\\ansi{\\fonttbl\\f0\\fswiss Helvetica;}\\f0\\pard "
				+ "Hello {\\b bold} world.\\par Second paragraph.\\par}");
		Long k = Loader.loadRTFDocument(rtf, textDtd);
		// The bold group is flattened into the text and each \par becomes a newline.
		assertEquals("<textdata source=\"" + rtf + "\">Hello bold world.\nSecond paragraph.\n</textdata>", tree(k));
		assertEquals(textDtd, ClarkEditor.MEMORY.getDocumentDTDName(k));
	}

	@Test
	public void importFromUrlServedHere() throws Exception {
		final byte[] body = DOC.getBytes("UTF-8");
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/lib.xml", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		try {
			doc("io-unused.xml");
			final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			later("Import from URL");
			final Window w = window(URLLoader.class);
			final JTextField field = (JTextField) TestApp.find(w, JTextField.class, null);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// No context serves none.xml, so the first load must fail with the loader's
					// error.
					field.setText(url + "none.xml");
					((JComboBox) TestApp.find(w, JComboBox.class, null)).setSelectedIndex(DefaultFileFilter.UTF_8);
				}
			});
			press(w, "Load", true);
			assertTrue(TestApp.lastMessage().startsWith("Error loading '" + url + "none.xml'"), TestApp.lastMessage());
			field.setText(url + "lib.xml");
			press(w, "Load", true);
			Long k = ClarkEditor.MEMORY.getCurrent();
			assertEquals(url + "lib.xml", ClarkEditor.MEMORY.getDocumentDescription(k));
			assertEquals(TREE, tree(k));
		} finally {
			// Stopped in finally so the port is released whatever the outcome.
			server.stop(0);
		}
	}

	@Test
	public void reImportTheLastImportedFile() throws Exception {
		String file = doc("io-again.xml");
		// ReImport reads the last imported file with the input encoding stored in SYSINFO.
		ClarkEditor.SYSINFO.updateLastImportedFile(file);
		ClarkEditor.SYSINFO.setInEncoding(DefaultFileFilter.UTF_8);
		menu("ReImport");
		Long k = ClarkEditor.MEMORY.getCurrent();
		assertEquals(file, ClarkEditor.MEMORY.getDocumentDescription(k));
		assertEquals(TREE, tree(k));
	}

	@Test
	public void encodingCorrectionTableReadsAndWritesAscii() throws Exception {
		Long k = load(doc("io-table.xml"), DefaultFileFilter.UTF_8);
		later("Encoding Correction");
		final Window w = window(CharManagerDialog.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((JComboBox) TestApp.find(w, JComboBox.class, null)).setSelectedIndex(CharManager.CYRILLIC);
			}
		});
		// OK stores the Cyrillic corrector, which the finally block resets to the default.
		press(w, "OK", true);
		try {
			assertEquals(CharManager.CYRILLIC, ClarkEditor.SYSINFO.getCharCorrector());
			String out = new File("io-1251.xml").getAbsolutePath();
			DOMPrinter.printDOM(ClarkEditor.MEMORY.getDocument(k).getDocumentElement(), out, dtd, "lib", DefaultFileFilter.ASCII, true);
			// With that corrector, ASCII output is written in windows-1251 and declares it.
			String written = new String(Files.readAllBytes(new File(out).toPath()), "windows-1251");
			assertTrue(written.startsWith("<?xml version=\"1.0\" encoding=\"windows-1251\"?>"), written);
			assertTrue(written.contains("<title>" + TITLE + "</title>"), written);
			assertEquals(TREE, tree(load(out, DefaultFileFilter.ASCII)));
		} finally {
			ClarkEditor.SYSINFO.updateCharCorrector(CharManager.DEFAULT);
		}
	}

	@Test
	public void entityConvertersBothWaysAndUnknownFilter() throws Exception {
		Long k = load(doc("io-entities.xml"), DefaultFileFilter.UTF_8);
		Document doc = ClarkEditor.MEMORY.getDocument(k);
		// With dir="1" both filters turn characters into entity references.
		String query = "<EntityConverterQuery dir=\"1\"><filter>iso-cyr1</filter><filter>iso-lat1</filter></EntityConverterQuery>";
		EntityProcessor p = new EntityProcessor(Loader.loadDocumentAux(query, null), 0);
		assertTrue(p.processDoc(doc, "io", null));
		// The eight entity references in the expected title account for the 8 conversions.
		assertEquals("8 conversions performed.", p.getResultMessage());
		assertEquals("&Pcy;&ocy;&dcy; &icy;&gcy;&ocy;&tcy;&ocy;", book(k, 0).getFirstChild().getFirstChild().toString());
		// dir="0" turns the references back into characters, restoring TREE.
		p = new EntityProcessor(Loader.loadDocumentAux(query.replace("\"1\"", "\"0\""), null), 0);
		assertTrue(p.processDoc(doc, "io", null));
		assertEquals(TREE, tree(k));
		Exception e = assertThrows(Exception.class, new org.junit.jupiter.api.function.Executable() {
			public void execute() throws Throwable {
				// A query whose only filter is unknown fails when the processor is built.
				new EntityProcessor(Loader.loadDocumentAux("<q><filter>iso-none</filter></q>", null), 0);
			}
		});
		assertEquals("No conversion filters loaded!", e.getMessage());
	}

	@Test
	public void exportOptionsPrintTheDtdInTheDocument() throws Exception {
		Long k = load(doc("io-options.xml"), DefaultFileFilter.UTF_8);
		// The old options are kept so the finally block can put them back.
		ExportOptions old = ClarkEditor.SYSINFO.getExportOptions();
		later("Export Options");
		Window w = window(ExportOptionsDialog.class);
		// Pressed only when unchecked, so the option ends up on.
		if (!((AbstractButton) TestApp.find(w, AbstractButton.class, "Print DTD in Document")).isSelected())
			press(w, "Print DTD in Document", true);
		press(w, "OK", true);
		try {
			assertTrue(ClarkEditor.SYSINFO.getExportOptions().printDTD);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DOMPrinter.printDOM(ClarkEditor.MEMORY.getDocument(k).getDocumentElement(), new PrintStream(out), dtd, "lib", DefaultFileFilter.UTF_8);
			String s = out.toString("UTF-8");
			// With the option on, the printed DTD includes the internal subset with the auth
			// entity.
			assertTrue(s.contains("<!DOCTYPE lib SYSTEM \"io-lib.dtd\" [") && s.contains("<!ENTITY auth \"Ivan Vazov\">"), s);
		} finally {
			ClarkEditor.SYSINFO.updateExportOptions(old);
		}
	}

	@Test
	public void defaultAttributesOnLoadingAndOnRequest() throws Exception {
		String file = doc("io-defaults.xml");
		// Starting with the option off makes the first load a load without defaults.
		if (ClarkEditor.SYSINFO.isSettingDefaults())
			menu("Add Default Attributes On Loading");
		Long off = load(file, DefaultFileFilter.UTF_8), on;
		// Toggles it on for one load; the finally block toggles it back off.
		menu("Add Default Attributes On Loading");
		try {
			assertTrue(ClarkEditor.SYSINFO.isSettingDefaults());
			on = load(file, DefaultFileFilter.UTF_8);
		} finally {
			menu("Add Default Attributes On Loading");
		}
		assertEquals("bg", book(on, 0).getAttribute("lang"));
		// The default lang of book and the fixed ver of lib are both added when loading with the
		// option on.
		assertEquals("2", ClarkEditor.MEMORY.getDocument(on).getDocumentElement().getAttribute("ver"));
		assertEquals("", book(off, 0).getAttribute("lang"));
		// DTD > Add / Remove Default Attributes on the current document
		open(file);
		menu("Add Default Attributes");
		// Two attributes are added: ver on lib and lang on the first book, since the second book
		// already has lang.
		assertEquals("Added 2 new attributes.", TestApp.lastMessage());
		menu("Remove Default Attributes");
		assertEquals("Removed 2 default attributes.", TestApp.lastMessage());
		// Removing defaults keeps the second book's explicit "en".
		assertEquals("en", book(ClarkEditor.MEMORY.getCurrent(), 1).getAttribute("lang"));
	}
}
