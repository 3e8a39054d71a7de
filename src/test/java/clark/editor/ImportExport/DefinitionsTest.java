/*
 * Round-trips a DTD and a tokenizer through Export Definitions and Import Definitions by driving
 * the menus and their dialogs from the test thread. The helper run posts a menu command to the
 * event thread, unticks the groups other than DTDs and tokenizers, presses the given buttons,
 * picks the file in the chooser with the UTF-8 filter and waits for the result dialog. The helper
 * describe renders a DTD, its default tokenizer and a sample tokenization as one string, so the
 * state before export can be compared with the state after import. Between the two jobs the test
 * deletes both definitions, so the import has to bring them back.
 */
package clark.editor.ImportExport;

import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.SearchTest;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.tokenizer.FSATokenizer;
import clark.tokenizer.Tokenizer;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;

/** Export Definitions writes DTDs and tokenizers to a file; Import Definitions brings them back. */
public class DefinitionsTest {

	/** The showing dialog whose title is given and that holds a component of the class. */
	static JDialog dialog(String title, Class part) throws Exception {
		// Polls up to 100 times at 100 ms, about ten seconds. The title must match exactly and a
		// component of the given class must be inside, so a dialog with the right title whose
		// contents are not yet built is not returned.
		for (int t = 0; t < 100; t++) {
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++)
				if (w[i] instanceof JDialog && w[i].isShowing() && title.equals(((JDialog) w[i]).getTitle())
						&& TestApp.find(w[i], part, null) != null)
					return (JDialog) w[i];
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	/** Leaves only DTDs and Tokenizers ticked, presses the given buttons, then chooses the file. */
	static void run(final String menu, String title, String[] press, final File file) throws Exception {
		// Posted rather than run with invokeAndWait, which leaves this thread free to find and
		// drive the dialogs the command opens.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ClarkEditor.clarkFrame.commandHandler.handleMenuCommand(menu);
			}
		});
		final JDialog d = dialog(title, javax.swing.JCheckBox.class);
		// XPath Macros is tried with and without trailing spaces; a label that find does not
		// locate gives null and is skipped.
		final String[] labels = {"Filters", "XPath Macros", "XPath Macros           ", "Keys"};
		SearchTest.edt(new Runnable() {
			public void run() {
				for (int i = 0; i < labels.length; i++) {
					AbstractButton b = (AbstractButton) TestApp.find(d, AbstractButton.class, labels[i]);
					if (b != null)
						b.setSelected(false);
				}
			}
		});
		for (int i = 0; i < press.length; i++)
			SearchTest.click(d, press[i]);
		// For import, the options dialog is followed by a chooser under its own title; for export,
		// the chooser is looked up under the export dialog's title.
		final JFileChooser fc = (JFileChooser) TestApp.find(dialog(title.equals("Import Options")
				? "Choose a Definitions document" : title, JFileChooser.class), JFileChooser.class, null);
		SearchTest.edt(new Runnable() {
			public void run() {
				// Picks the filter whose id is the UTF-8 one, so the file is written and read in
				// that encoding; if several match, the last one found stays set.
				FileFilter[] f = fc.getChoosableFileFilters();
				for (int i = 0; i < f.length; i++)
					if (f[i] instanceof DefaultFileFilter && ((DefaultFileFilter) f[i]).getId() == DefaultFileFilter.UTF_8)
						fc.setFileFilter(f[i]);
				fc.setSelectedFile(file);
			}
		});
		// approveSelection is posted, not waited for, so this thread can go on to watch for the
		// result dialog while the job runs.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fc.approveSelection();
			}
		});
		// the job ends with its result dialog (a scroll pane), which TestApp answers
		int n = TestApp.messages.size();
		// Waits up to 30 seconds for a new message that starts with the scroll pane class name,
		// which is how the result dialog shows up in TestApp's list. Holding the lock on messages
		// keeps the size check and the last message consistent with each other.
		for (int t = 0; t < 300; t++) {
			Thread.sleep(100);
			synchronized (TestApp.messages) {
				if (TestApp.messages.size() > n && TestApp.lastMessage().startsWith("javax.swing.JScrollPane"))
					return;
			}
		}
		fail(menu + " gave no result");
	}

	/**
	 * Builds one line from the DOCTYPE, then each tag in sorted order as tag=content model with
	 * its sorted attributes appended when it has any, then the default tokenizer name, the
	 * tokenizer's parent name with its category and value lists, and the sample's tokens.
	 */
	static String describe(String dtdName, Tokenizer tok) throws Exception {
		DTD dtd = ClarkEditor.MEMORY.getDTD(dtdName);
		StringBuffer b = new StringBuffer(ClarkEditor.MEMORY.getDTDInfo(dtdName).getDoctype());
		for (ListIterator i = dtd.getAllTagsSorted(); i.hasNext();) {
			String tag = (String) i.next();
			String[] at = dtd.getAttributesSorted(tag);
			b.append(' ').append(tag).append('=').append(dtd.getRegularExpression(tag))
					.append(at == null ? "" : Arrays.asList(at).toString());
		}
		b.append(' ').append(ClarkEditor.MEMORY.getDTDDefaultTokenizerName(dtdName));
		b.append(' ').append(tok.getParent().getName()).append(tok.getWCat()).append(tok.getVal());
		// The sample holds a hyphenated word, a plain word and a number, so the tokens show
		// whether the WORD pattern and its hyphen alternative came back.
		LinkedList tokens = tok.tokenize("well-known cats 42");
		for (int i = 0; i < tokens.size(); i++)
			b.append(' ').append(tokens.get(i));
		return b.toString();
	}

	@Test
	public void exportedDefinitionsImportBackTheSame() throws Exception {
		TestApp.start();
		String dtd = Loader.loadDTD(TestApp.write("h11defs.dtd", "<!DOCTYPE book [\n<!ELEMENT book (ch+)>\n"
				+ "<!ELEMENT ch (#PCDATA|b)*>\n<!ELEMENT b (#PCDATA)>\n<!ATTLIST ch n CDATA #IMPLIED id ID #IMPLIED>\n]>\n"),
				DefaultFileFilter.UTF_8);
		// A tokenizer h11tok with the one category WORD, whose pattern is LAT runs optionally
		// joined by hyphens, is built over the Mixed tokenizer as parent and stored with savecomp.
		new FSATokenizer("h11tok", new LinkedList(Arrays.asList(new String[] {"WORD"})),
				new LinkedList(Arrays.asList(new String[] {"LAT+|(LAT+,\"-\",LAT+)+"})),
				ClarkEditor.MEMORY.getTokenizer("Mixed")).savecomp();
		ClarkEditor.MEMORY.setDTDDefaultTokenizer(dtd, "h11tok");
		String before = describe(dtd, ClarkEditor.MEMORY.getTokenizer("h11tok"));
		assertTrue(before.startsWith("book b=(#PCDATA) book=(ch+) ch=(#PCDATA|b)*[id, n] h11tok Mixed[WORD]"), before);

		// Deleting the file first means the length check after export proves that this run wrote
		// it.
		File file = new File("h11defs.xml").getAbsoluteFile();
		file.delete();
		run("Export Definitions", "Export Definitions", new String[] {"OK"}, file);
		assertTrue(file.length() > 0);

		// With both definitions gone from memory, the import has to recreate them rather than find
		// them already there.
		ClarkEditor.MEMORY.deleteDTD(dtd);
		ClarkEditor.MEMORY.removeTokenizer("h11tok");
		assertFalse(ClarkEditor.MEMORY.hasDTD(dtd));
		assertNull(ClarkEditor.MEMORY.getTokenizer("h11tok"));

		// definitions already in memory are skipped; tokenizers of the same name are overwritten
		run("Import Definitions", "Import Options", new String[] {"Do not overwrite all (Skip)", "OK"}, file);
		assertTrue(ClarkEditor.MEMORY.hasDTD(dtd));
		// One string comparison checks the content models, attributes, DOCTYPE, default tokenizer
		// link and tokenizer behaviour at once.
		assertEquals(before, describe(dtd, ClarkEditor.MEMORY.getTokenizer("h11tok")));
	}
}
