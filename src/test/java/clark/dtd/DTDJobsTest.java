package clark.dtd;

import static clark.editor.SearchTest.click;
import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.common.ClarkFileChooser;
import clark.editor.ClarkEditor;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.w3c.dom.Element;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/** The jobs of the DTD menu and the DTD options, run through the menu handler as the menus do. */
public class DTDJobsTest {

	/** A sequence, a choice, + * ?, mixed content, EMPTY, attributes with defaults; no DOCTYPE. */
	static final String LIB = "<!ELEMENT lib (title, (book|mag)+, note?)>\n<!ELEMENT title (#PCDATA)>\n"
			+ "<!ELEMENT book (name, author*)>\n<!ELEMENT mag EMPTY>\n<!ELEMENT name (#PCDATA)>\n"
			+ "<!ELEMENT author (#PCDATA)>\n<!ELEMENT note (#PCDATA|b|i)*>\n<!ELEMENT b (#PCDATA)>\n"
			+ "<!ELEMENT i (#PCDATA)>\n<!ATTLIST book id ID #REQUIRED lang CDATA \"en\" kind (novel|poem) \"novel\">\n"
			+ "<!ATTLIST mag year CDATA #IMPLIED issue CDATA #FIXED \"1\">\n";
	static final String GOOD = "<lib><title>Shelf</title><book id=\"b1\" lang=\"fr\"><name>Dune</name>"
			+ "<author>Herbert</author></book><mag year=\"1999\"/><note>Some <b>bold</b> and <i>it</i></note></lib>";
	static final String BAD = "<lib><title>Shelf</title><book id=\"b1\"><author>Herbert</author><name>Dune</name></book></lib>";

	/** Compiles text from a file of the name as Compile DTD does (the DOCTYPE asked is the first tag). */
	static String compile(String file, String text) throws Exception {
		TestApp.start();
		return Loader.loadDTD(TestApp.write(file, text), DefaultFileFilter.UTF_8);
	}

	/** Loads a document as Import XML does, with the DTD given, and makes it the current one. */
	static Long open(String file, String xml, String dtd) throws Exception {
		final Long doc = ClarkEditor.clarkFrame.readDocument(TestApp.write(file, xml), dtd, DefaultFileFilter.UTF_8);
		SwingUtilities.invokeAndWait(() -> ClarkEditor.clarkFrame.showDocument(doc));
		assertEquals(doc, ClarkEditor.MEMORY.getCurrent());
		return doc;
	}

	/** Starts a menu command on the event thread; the flag is set when it has returned. */
	static boolean[] start(final String label) {
		final boolean[] done = {false};
		SwingUtilities.invokeLater(() -> {
			try {
				ClarkEditor.clarkFrame.commandHandler.handleMenuCommand(label);
			} finally {
				done[0] = true;
			}
		});
		return done;
	}

	static void await(boolean[] done) throws Exception {
		for (int t = 0; t < 300 && !done[0]; t++)
			Thread.sleep(100);
		assertTrue(done[0], "the command did not return");
	}

	/** Runs a command that opens no dialog of its own and returns the messages it showed. */
	static List run(String label) throws Exception {
		int n = TestApp.messages.size();
		await(start(label));
		return new java.util.ArrayList(TestApp.messages.subList(n, TestApp.messages.size()));
	}

	/** The showing dialog that holds a component of the class. */
	static Window dialog(Class cls) throws Exception {
		for (int t = 0; t < 100; t++) {
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++)
				if (w[i] instanceof JDialog && w[i].isShowing() && TestApp.find(w[i], cls, null) != null)
					return w[i];
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog with " + cls.getName());
	}

	/** Picks the DTD in the DTD chooser. */
	static void chooseDTD(final String name) throws Exception {
		Window w = dialog(JList.class);
		final JList list = (JList) TestApp.find(w, JList.class, null);
		SwingUtilities.invokeAndWait(() -> list.setSelectedValue(name, true));
		click(w, "OK");
	}

	/** Picks the file, read or written in UTF-8, in the file chooser. */
	static void chooseFile(final String path) throws Exception {
		final ClarkFileChooser f = (ClarkFileChooser) TestApp.find(dialog(ClarkFileChooser.class), ClarkFileChooser.class, null);
		SwingUtilities.invokeAndWait(() -> {
			f.setFileFilter(DefaultFileFilter.UTF_8);
			f.setSelectedFile(new File(path));
			f.approveSelection();
		});
	}

	/** Every error of the document as "path: message" items. */
	static String errors(Long doc) {
		String[][] all = ClarkEditor.MEMORY.getDocumentErrors(doc).getAllErrors();
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < all.length; i++)
			b.append(Arrays.asList(all[i])).append('\n');
		return b.toString();
	}

	@Test
	public void compileDTD() throws Exception {
		TestApp.start();
		String file = TestApp.write("dtdjobs-compile.dtd", LIB);
		boolean[] done = start("Compile DTD");
		chooseFile(file);
		await(done);
		assertEquals("DTD compilation successful!", TestApp.lastMessage());
		DTD dtd = ClarkEditor.MEMORY.getDTD("dtdjobs-compile.dtd");
		assertEquals("lib", ClarkEditor.MEMORY.getDTDDoctype("dtdjobs-compile.dtd"));
		assertEquals(9, dtd.getTagsCount());
		assertEquals("(title,(book|mag)+,note?)", dtd.getRegularExpression("lib"));
		assertEquals("(#PCDATA|b|i)*", dtd.getRegularExpression("note"));
		assertEquals("novel", dtd.getAttributeDefault("book", "kind"));
	}

	@Test
	public void validateValidAndInvalidDocuments() throws Exception {
		String dtd = compile("dtdjobs-validate.dtd", LIB);
		Long good = open("dtdjobs-good.xml", GOOD, dtd);
		assertEquals(List.of("The document is valid."), run("Validate"));
		assertEquals("", errors(good));
		Long bad = open("dtdjobs-bad.xml", BAD, dtd);
		assertEquals(List.of("The document is NOT valid."), run("Validate"));
		assertEquals("[/book[1]/author[1], Element 'author' not allowed as a child at that position for element 'book']\n",
				errors(bad));
	}

	@Test
	public void disableValidation() throws Exception {
		Long bad = open("dtdjobs-disable.xml", BAD, compile("dtdjobs-disable.dtd", LIB));
		run("Validate");
		assertTrue(errors(bad).length() > 0);
		run("Disable Validation");
		try {
			assertFalse(ClarkEditor.SYSINFO.isValidating());
			assertEquals("", errors(bad));
			assertEquals(List.of("Validation disabled! Please use menu 'Options' to enable it!"),
					run("Validate"));
		} finally {
			run("Disable Validation");
		}
		assertTrue(ClarkEditor.SYSINFO.isValidating());
		assertTrue(errors(bad).indexOf("Element 'author' not allowed") != -1);
	}

	@Test
	public void addAndRemoveDefaultAttributes() throws Exception {
		Long doc = open("dtdjobs-defaults.xml", GOOD, compile("dtdjobs-defaults.dtd", LIB));
		Element root = ClarkEditor.MEMORY.getDocument(doc).getDocumentElement();
		Element book = (Element) root.getElementsByTagName("book").item(0);
		Element mag = (Element) root.getElementsByTagName("mag").item(0);
		// #REQUIRED and #IMPLIED give nothing; a value given is kept
		assertEquals(List.of("Added 2 new attributes."), run("Add Default Attributes"));
		assertEquals("novel", book.getAttribute("kind"));
		assertEquals("fr", book.getAttribute("lang"));
		assertEquals("1", mag.getAttribute("issue"));
		assertEquals(List.of("Added 0 new attributes."), run("Add Default Attributes"));
		// only the values equal to their default go
		book.setAttribute("kind", "poem");
		assertEquals(List.of("Removed 1 default attributes."), run("Remove Default Attributes"));
		assertEquals("", mag.getAttribute("issue"));
		assertEquals("poem", book.getAttribute("kind"));
		assertEquals("fr", book.getAttribute("lang"));
		assertEquals("b1", book.getAttribute("id"));
	}

	@Test
	public void changeDOCTYPE() throws Exception {
		// a note document under a DTD whose DOCTYPE is lib
		Long doc = open("dtdjobs-note.xml", "<note>text <b>x</b></note>", compile("dtdjobs-doctype.dtd", LIB));
		run("Validate");
		assertTrue(errors(doc).indexOf("Root must be 'lib' !") != -1);
		// the choice offered first is the root's own name
		run("Change DOCTYPE");
		assertEquals("note", ClarkEditor.MEMORY.getDocumentDoctype(doc));
		assertEquals("", errors(doc));
	}

	@Test
	public void changeDTD() throws Exception {
		String lib = compile("dtdjobs-change.dtd", LIB);
		String memo = compile("dtdjobs-memo.dtd", "<!DOCTYPE memo [\n<!ELEMENT memo (to+, body)>\n"
				+ "<!ELEMENT to (#PCDATA)>\n<!ELEMENT body (#PCDATA)>\n]>\n");
		Long doc = open("dtdjobs-change.xml", GOOD, lib);
		boolean[] done = start("Change DTD");
		chooseDTD(memo);
		await(done);
		assertEquals(memo, ClarkEditor.MEMORY.getDocumentDTDName(doc));
		assertEquals("memo", ClarkEditor.MEMORY.getDocumentDoctype(doc));
		String errors = errors(doc);
		assertTrue(errors.indexOf("[self::*, Element 'lib' is not declared!, Root must be 'memo' !]") != -1, errors);
		assertTrue(errors.indexOf("[/book[1], Element 'book' is not declared!]") != -1, errors);
	}

	@Test
	public void renewDTD() throws Exception {
		String dtd = compile("dtdjobs-renew.dtd", LIB);
		Long doc = open("dtdjobs-renew.xml", BAD, dtd);
		String file = TestApp.write("dtdjobs-renew2.dtd", LIB.replace("(name, author*)", "(author+, name)")
				.replace("<!ELEMENT i (#PCDATA)>", "<!ELEMENT i (#PCDATA)>\n<!ELEMENT extra EMPTY>"));
		boolean[] done = start("Renew DTD");
		// the DTD is in use: the warning is answered with Yes
		TestApp.answers.add("Yes");
		chooseDTD(dtd);
		chooseFile(file);
		await(done);
		assertTrue(TestApp.messages.contains("The DTD update was successfully completed!"));
		DTD renewed = ClarkEditor.MEMORY.getDTD(dtd);
		assertEquals("(author+,name)", renewed.getRegularExpression("book"));
		assertTrue(renewed.isElementDeclared("extra"));
		assertEquals("lib", ClarkEditor.MEMORY.getDTDDoctype(dtd));
		assertEquals(List.of("The document is valid."), run("Validate"));
		assertEquals("", errors(doc));
	}

	/** The declarations of the DTD as Export DTD writes them. */
	static String print(String dtd) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(b);
		Loader.printDTD(dtd, ps, DefaultFileFilter.UTF_8, null);
		ps.close();
		return b.toString("UTF-8");
	}

	@Test
	public void exportedDTDCompilesToTheSameElements() throws Exception {
		String dtd = compile("dtdjobs-export.dtd", LIB.replace("<!ELEMENT i", "<!ENTITY co \"&#169; Co\">\n<!ELEMENT i"));
		String out = new File("dtdjobs-exported.dtd").getAbsolutePath();
		boolean[] done = start("Export DTD");
		chooseDTD(dtd);
		chooseFile(out);
		await(done);
		assertEquals("DTD export successful!", TestApp.lastMessage());
		String again = Loader.loadDTD(out, DefaultFileFilter.UTF_8);
		// the exported file carries the DOCTYPE: nothing is asked
		assertEquals("lib", ClarkEditor.MEMORY.getDTDDoctype(again));
		String printed = print(dtd);
		assertTrue(printed.indexOf("\tkind\t(novel|poem)\t\"novel\"") != -1, printed);
		assertEquals(printed, print(again));
		assertEquals("\u00a9 Co", ClarkEditor.MEMORY.getDTD(again).getReplacementText("co"));
	}

	@Test
	public void removeDTD() throws Exception {
		String dtd = compile("dtdjobs-remove.dtd", LIB);
		assertTrue(ClarkEditor.MEMORY.hasDTD(dtd));
		boolean[] done = start("Remove DTD");
		chooseDTD(dtd);
		await(done);
		assertEquals("DTD removal successful!", TestApp.lastMessage());
		assertFalse(ClarkEditor.MEMORY.hasDTD(dtd));
		assertFalse(ClarkEditor.MEMORY.getDTDs().contains(dtd));
	}

	@Test
	public void viewDTD() throws Exception {
		String dtd = compile("dtdjobs-view.dtd", LIB);
		boolean[] done = start("View DTD");
		chooseDTD(dtd);
		Window w = dialog(JTable.class);
		JTable elements = (JTable) TestApp.find(w, JTable.class, null);
		assertEquals(9, elements.getRowCount());
		// sorted by name, each with its content model; nothing can be edited
		assertEquals("author", elements.getValueAt(0, 0));
		assertEquals("book", elements.getValueAt(2, 0));
		assertEquals("(name,author*)", elements.getValueAt(2, 1));
		assertFalse(elements.isCellEditable(2, 1));
		assertNull(TestApp.find(w, AbstractButton.class, "Save"));
		click(w, "Close");
		await(done);
	}

	/** Types the value into the cell as the table's editor does. */
	static void set(final JTable t, final int row, final int column, final String value) throws Exception {
		SwingUtilities.invokeAndWait(() -> t.setValueAt(value, row, column));
	}

	@Test
	public void createNewDTD() throws Exception {
		TestApp.start();
		boolean[] done = start("Create New DTD");
		Window w = dialog(JTable.class);
		JTable elements = (JTable) TestApp.find(w, JTable.class, null);
		// a new row goes before the selected one (at the top when none is)
		set(elements, 0, 0, "body");
		set(elements, 0, 1, "(#PCDATA)");
		click(w, "Insert row");
		set(elements, 0, 0, "to");
		set(elements, 0, 1, "(#PCDATA)");
		click(w, "Insert row");
		// an invalid name is refused and the row stays empty
		set(elements, 0, 0, "1bad");
		assertEquals("Invalid element name '1bad'!", TestApp.lastMessage());
		assertEquals("", elements.getValueAt(0, 0));
		set(elements, 0, 0, "memo");
		set(elements, 0, 1, "(to+, body)");
		// the DOCTYPE asked is the first element
		click(w, "Save");
		Window name = dialog(JTextComponent.class);
		((JTextComponent) TestApp.find(name, JTextComponent.class, null)).setText("dtdjobs-new");
		click(name, "OK");
		await(done);
		assertEquals("The DTD creation was succesfully completed!", TestApp.lastMessage());
		DTD dtd = ClarkEditor.MEMORY.getDTD("dtdjobs-new.dtd");
		assertEquals(3, dtd.getTagsCount());
		assertEquals("(to+,body)", dtd.getRegularExpression("memo"));
		assertEquals("memo", ClarkEditor.MEMORY.getDTDDoctype("dtdjobs-new.dtd"));
	}

	@Test
	public void editDTD() throws Exception {
		String dtd = compile("dtdjobs-edit.dtd", LIB);
		boolean[] done = start("Edit DTD");
		chooseDTD(dtd);
		Window w = dialog(JTable.class);
		JTable elements = (JTable) TestApp.find(w, JTable.class, null);
		assertEquals("book", elements.getValueAt(2, 0));
		set(elements, 2, 1, "(author, name)");
		click(w, "Update");
		await(done);
		assertEquals("The DTD update was successfully completed!", TestApp.lastMessage());
		DTD edited = ClarkEditor.MEMORY.getDTD(dtd);
		assertEquals("(author,name)", edited.getRegularExpression("book"));
		// the attribute lists are written back with their defaults
		assertEquals("novel", edited.getAttributeDefault("book", "kind"));
		assertEquals("#FIXED 1", edited.getAttributeDefault("mag", "issue"));
		assertEquals("lib", ClarkEditor.MEMORY.getDTDDoctype(dtd));
	}

	@Test
	public void checkDTDsAtStartUp() throws Exception {
		TestApp.start();
		boolean before = ClarkEditor.SYSINFO.performDTDReadCheck();
		run("Check DTDs at Start-up");
		assertEquals(!before, ClarkEditor.SYSINFO.performDTDReadCheck());
		run("Check DTDs at Start-up");
		assertEquals(before, ClarkEditor.SYSINFO.performDTDReadCheck());
	}

	@Test
	public void compileSystemDTDsAtStartUp() throws Exception {
		TestApp.start();
		if (ClarkEditor.SYSINFO.performDTDMissingCheck())
			run("Compile System DTDs at Start-up");
		// switched on, it offers to compile the system DTDs not compiled yet
		int missing = ClarkEditor.MEMORY.dtdManager.getMissingDTDNames().size();
		if (missing > 0)
			TestApp.answers.add("Yes");
		List asked = run("Compile System DTDs at Start-up");
		try {
			assertTrue(ClarkEditor.SYSINFO.performDTDMissingCheck());
			// only that is asked, no DOCTYPE: every system DTD declares its own
			assertEquals(missing > 0 ? 1 : 0, asked.size(), asked.toString());
			assertEquals(0, ClarkEditor.MEMORY.dtdManager.getMissingDTDNames().size());
		} finally {
			run("Compile System DTDs at Start-up");
		}
		assertFalse(ClarkEditor.SYSINFO.performDTDMissingCheck());
	}
}
