/*
 * Checks tokenizers, filters and element and attribute features by building them through the same
 * classes the editor dialogs use, then reading back the tokens, counts and sort orders they
 * produce. Every object is registered in the shared ClarkEditor.MEMORY, so TestApp.start() must
 * run first. words() caches tokTestWords there, and later tests reuse it instead of rebuilding it.
 * show() and sortFeatures() turn results into compact strings so each assertion compares one line
 * of text.
 */
package clark.tokenizer;

import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.editor.ClarkEditor;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.sort.AttrSortManager;
import clark.sort.SortChild;
import clark.sort.keys.GrammarKey;
import clark.sort.keys.SortKey;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Tokenizers, filters, element and attribute features, made and used as the Tools dialogs do.
 */
public class TokenizerTest {

	/** Tokens as CAT:text, with the real text in brackets when normalization changed it. */
	static String show(List tokens) {
		// Nodes from a mixed list print as <name>, and tokens print as CAT:value. When
		// normalization changed a token, its real text follows in brackets, so "Big-world"
		// normalized to "big-world" prints as LATw:big-world(Big-world).
		StringBuffer sb = new StringBuffer();
		for (Iterator it = tokens.iterator(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof Node) {
				sb.append('<').append(((Node) o).getNodeName()).append('>');
			} else {
				Toke t = (Toke) o;
				sb.append(t.getCat()).append(':').append(t.getValue());
				if (!t.getRealVal().equals(t.getValue()))
					sb.append('(').append(t.getRealVal()).append(')');
			}
			// The separator is added only while more items follow, so the string has no trailing
			// space.
			sb.append(it.hasNext() ? " " : "");
		}
		return sb.toString();
	}

	/**
	 * The regex needs the pipe escaped. Each piece becomes one table row, so "W|N" gives [W, N].
	 * The pieces are copied into a LinkedList because Arrays.asList alone is fixed-size.
	 */
	static LinkedList list(String s) {
		return new LinkedList(Arrays.asList(s.split("\\|")));
	}

	/**
	 * A primitive tokenizer (letters, digits, space) and one compiled on it, saved as the
	 * tokenizer editor's Save and Compile do.
	 */
	static FSATokenizer words() throws Exception {
		TestApp.start();
		// Tests share one compiled tokenizer, so a later call returns the stored one without
		// saving or compiling again.
		if (ClarkEditor.MEMORY.getTokenizer("tokTestWords") != null)
			return (FSATokenizer) ClarkEditor.MEMORY.getTokenizer("tokTestWords");
		// Each category pairs with the value at the same index: WORD is the ranges a-z and A-Z,
		// NUM is 0-9, and SP is character code 32, the space.
		TokeManager prim = new TokeManager("tokTestPrim", list("WORD|NUM|SP"), list("'a'-'z','A'-'Z'|'0'-'9'|32"),
				null, null);
		// The primitive must be saved before a tokenizer can be compiled on top of it.
		assertEquals("Tokenizer is successfully saved.", prim.save());
		// W is a run of one or more WORD characters and N a run of one or more NUM characters,
		// matched over the primitive's categories.
		FSATokenizer w = new FSATokenizer("tokTestWords", list("W|N"), list("WORD+|NUM+"), prim);
		// savecomp returns the editor's message, which is passed to assertTrue so a failed compile
		// shows why.
		String msg = w.savecomp();
		assertTrue(w.isCompiled(), msg);
		return w;
	}

	static String dtd() throws Exception {
		TestApp.start();
		return Loader.loadDTD(TestApp.write("toktest.dtd", "<!DOCTYPE text [\n<!ELEMENT text (w|item)*>\n"
				+ "<!ELEMENT w (#PCDATA)>\n<!ELEMENT item (#PCDATA)>\n<!ATTLIST w n CDATA #IMPLIED>\n"
				+ "<!ATTLIST item code CDATA #IMPLIED>\n]>\n"), DefaultFileFilter.UTF_8);
	}

	@Test
	public void builtInTokenizersSplitWordsNumbersAndPunctuation() throws Exception {
		TestApp.start();
		// The default tokenizer gives each character its own token, so "42" yields two NUMBER
		// tokens. A character outside every category, here the section sign, becomes UNKNOWN.
		assertEquals("LATc:H LATs:i SPACE:  NUMBER:4 NUMBER:2 PUNCT:, SYMBOL:+ BRACE:( UNKNOWN:\u00a7",
				show(ClarkEditor.MEMORY.getTokenizer("Default").tokenize("Hi 42,+(\u00a7")));
		Tokenizer mixedWord = ClarkEditor.MEMORY.getTokenizer("MixedWord");
		assertEquals("LATw:Big-world PUNCT:, SPACE:  CYRw:\u041c\u0438\u0440 NUMBER:7 PUNCT:!",
				show(mixedWord.tokenize("Big-world, \u041c\u0438\u04407!")));
		assertEquals("LATw:well-to-do SPACE:  CYRw:\u0430-\u0431-\u0432",
				show(mixedWord.tokenize("well-to-do \u0430-\u0431-\u0432")));
		// Mixed normalizes capitals to small letters, and MixedWord keeps the text as written
		assertEquals("LATw:big-world(Big-world) SPACE:  LATw:ab(AB)", show(mixedWord.tokenizeNorm("Big-world AB")));
	}

	@Test
	public void ownTokenizersCompileAndTokenize() throws Exception {
		FSATokenizer w = words();
		// The trailing "." is in none of the primitive's ranges, so it comes out as UNKNOWN rather
		// than being joined to N.
		assertEquals("W:Ab SP:  N:12 UNKNOWN:.", show(w.tokenize("Ab 12.")));
		// one built on a compiled tokenizer uses its categories
		FSATokenizer phrase = new FSATokenizer("tokTestPhrase", list("WN"), list("W,SP,N"), w);
		String msg = phrase.savecomp();
		assertTrue(phrase.isCompiled(), msg);
		assertEquals("WN:Ab 12 SP:  W:cd", show(phrase.tokenize("Ab 12 cd")));
		// saving the primitive compiles the tokenizers below it again
		TokeManager prim = (TokeManager) ClarkEditor.MEMORY.getTokenizer("tokTestPrim");
		// Row 1, column 1 is NUM's value. Adding '.' makes "1.5" a single N token once the save
		// recompiles tokTestWords.
		prim.setValueAt("'0'-'9','.'", 1, 1);
		try {
			prim.save();
			assertEquals("W:Ab SP:  N:1.5", show(w.tokenize("Ab 1.5")));
			assertTrue(phrase.isCompiled());
		} finally {
			prim.setValueAt("'0'-'9'", 1, 1);
			prim.save();
		}
		// faults are reported and leave the tokenizer uncompiled
		FSATokenizer bad = new FSATokenizer("tokTestBad", list("NUM"), list("WORD"), prim);
		// A category whose name repeats one in the parent chain is refused.
		assertTrue(bad.savecomp().indexOf("Category name NUM already used in the hierarchy!") != -1);
		assertFalse(bad.isCompiled());
		bad = new FSATokenizer("tokTestBad", list("X"), list("WORD*"), prim);
		// WORD* can match nothing, so the category is refused as possibly empty.
		assertTrue(bad.savecomp().indexOf("may have empty content") != -1);
		assertEquals("Empty category name on line 1!\n", new TokeManager("tokTestBadPrim").save());
		try {
			// The constructor already parses each value, so the unfinished range "'a'-" throws at
			// once and position 5 is just past the dash.
			new TokeManager("tokTestBadPrim", list("A"), list("'a'-"), null, null);
			fail();
		} catch (Exception e) {
			assertEquals("Category A: Character or character code expected at position 5!", e.getMessage());
		}
		// Drops any tokenizer stored under that name from the shared memory.
		ClarkEditor.MEMORY.removeTokenizer("tokTestBad");
	}

	@Test
	public void normalizationMapsCharactersAndCategories() throws Exception {
		TestApp.start();
		Document doc = Loader.loadDocumentAux("<tokenizer type=\"primitive\" version=\"2.0\"><name>tokTestNorm</name>"
				+ "<line><cat>UP</cat><value>'A'-'Z'</value></line><line><cat>LOW</cat><value>'a'-'z'</value></line>"
				+ "<normCat><cat name=\"LOW\"/><cat name=\"LOW\"/></normCat>"
				+ "<normalize><unit val=\"65\" nval=\"97\"/><unit val=\"66\" nval=\"98\" ncat=\"UP\"/></normalize>"
				+ "</tokenizer>", null);
		// read as at the start from tokenizers.xml
		TokenizerIO.importTokenizer(doc.getDocumentElement(), new StringBuffer(), true);
		Tokenizer norm = ClarkEditor.MEMORY.getTokenizer("tokTestNorm");
		// Plain tokenize ignores the normalize table, so each capital keeps its own category UP.
		assertEquals("UP:A UP:B LOW:c", show(norm.tokenize("ABc")));
		// A becomes a of its row's default category, B becomes b of its own, C stays C
		assertEquals("LOW:a(A) UP:b(B) LOW:C LOW:c", show(norm.tokenizeNorm("ABCc")));
		// a tokenizer built on it, both written to tokenizers.xml (the son first) and read back as at
		// the start when tokenizers.mem is missing
		FSATokenizer son = new FSATokenizer("tokTestNormSon", list("LOWS"), list("LOW+"), norm);
		// The son must be compiled before the dump so that it is written together with its
		// parent's name.
		son.savecomp();
		// The son is listed before its parent, and the document is written in UTF-16BE.
		TokenizerIO.dumpTokenizers(new Vector(list("tokTestNormSon|tokTestNorm")), DefaultFileFilter.UTF_16BE, "tokenizers.xml", false);
		ClarkEditor.MEMORY.removeTokenizer("tokTestNormSon");
		// With both tokenizers removed, the restore has to rebuild them. The getParent check then
		// shows that the son's link to a parent read after it still resolves.
		ClarkEditor.MEMORY.removeTokenizer("tokTestNorm");
		try {
			TokenizerIO.restoreFromXML(ClarkEditor.MEMORY.tokenizers);
		} finally {
			// The file is deleted even if the restore fails, so it is not left in the working
			// directory.
			new File("tokenizers.xml").delete();
		}
		Tokenizer read = ClarkEditor.MEMORY.getTokenizer("tokTestNormSon");
		assertSame(ClarkEditor.MEMORY.getTokenizer("tokTestNorm"), read.getParent());
		// A stays LOW and C stays LOW, so "C" and "c" join into one LOWS token. B, normalized into
		// UP, breaks the run between them.
		assertEquals("LOWS:a(A) UP:b(B) LOWS:Cc", show(read.tokenizeNorm("ABCc")));
	}

	@Test
	public void newRowsKeepTheirOwnCategories() throws Exception {
		TestApp.start();
		// two rows inserted in the tokenizer editor, then named one after the other
		TokeManager t = new TokeManager("tokTestRows", list("LET"), list("'a'-'z'"), null, null);
		// Rows are inserted empty and named afterwards. The check shows that each row gets its own
		// category and not a copy of another row's.
		t.insert(1);
		t.insert(2);
		t.setValueAt("DIG", 1, 0);
		t.setValueAt("'0'-'9'", 1, 1);
		t.setValueAt("SP", 2, 0);
		t.setValueAt("32", 2, 1);
		// One character from each row, "a1 ", gives LET, DIG and SP in order.
		assertEquals("LET:a DIG:1 SP: ", show(t.tokenizeNorm("a1 ")));
	}

	@Test
	public void sortedElementFeaturesKeepTheirSpaceFlags() throws Exception {
		TestApp.start();
		FeatureSelectorManager m = new FeatureSelectorManager();
		m.addRow("w");
		m.addRow("item");
		// Columns 4 and 5 hold the before and after flags read by getBefore and getAfter. This
		// clears w's before flag, and the next line clears item's after flag.
		m.setValueAt(Boolean.FALSE, 0, 4);
		m.setValueAt(Boolean.FALSE, 1, 5);
		// as the Element Features dialog does when it opens
		m.sortElementFeaturesData();
		assertEquals("item", m.getValueAt(0, 0));
		assertEquals("true false false true", m.getBefore("item") + " " + m.getAfter("item") + " "
				+ m.getBefore("w") + " " + m.getAfter("w"));
	}

	@Test
	public void filterDropsItsCategoriesAndElements() throws Exception {
		FSATokenizer w = words();
		ClarkFilter filter = new ClarkFilter("tokTestFilter");
		// The filter drops the SP and N categories and any w element whose n is 2.
		filter.getTData().add("SP");
		filter.getTData().add("N");
		filter.getXData().add("self::w[@n='2']");
		filter.save();
		Document doc = Loader.loadDocumentAux("<text>Ab 12<w n=\"1\"/><w n=\"2\"/></text>", null);
		// The children of text are the text "Ab 12", w n=1 and w n=2. Only W:Ab survives from the
		// text, w n=1 stays as <w>, and w n=2 is removed.
		assertEquals("W:Ab <w>", show(TokeUtils.tokenizeList(MainXPath.processXPath("node()", doc.getDocumentElement()),
				w, filter, false)));
		// 'Ab 12 cd' gives W SP N SP W. Removing SP and N leaves 2 tokens.
		assertEquals("2", MainXPath.processXPathCanonical("string(clark:count-tokens('Ab 12 cd', 'tokTestWords',"
				+ " 'tokTestFilter'))", doc.getDocumentElement()).getTarget().toString());
		// Writing to a directory that does not exist must throw. With an undefined filter nothing
		// is dropped: 5 tokens, and index 2 counted from zero is "12".
		assertThrows(Exception.class, () -> new ClarkFilterIO(null).saveFiltersInXML(
				new LinkedList(Arrays.asList(new String[] {"tokTestFilter"})), "no-dir/f.xml", DefaultFileFilter.UTF_8));
		// a filter that is not defined filters nothing
		assertEquals("5 12", MainXPath.processXPathCanonical("concat(clark:count-tokens('Ab 12 cd', 'tokTestWords',"
				+ " 'noFilter'), ' ', clark:token-at('Ab 12 cd', 2, 'tokTestWords', 'noFilter'))", doc.getDocumentElement())
				.getTarget().toString());
	}

	@Test
	public void elementAndAttributeFeaturesAreReadBack() throws Exception {
		words();
		String dtd = dtd();
		// The feature tables belong to the DTD. A row is added only if missing, so a second run in
		// the same memory does not duplicate it.
		FeatureSelectorManager elements = ClarkEditor.MEMORY.getDTDFeatureSelector(dtd);
		if (elements.getPostion("w") == -1)
			elements.addRow("w");
		int row = elements.getPostion("w");
		// Column 1 names the element's tokenizer and column 2 flags its value as a number.
		elements.setValueAt("tokTestWords", row, 1);
		elements.setValueAt(Boolean.TRUE, row, 2);
		// Clearing first leaves @n as the only value key.
		elements.getXPathValue("w").clear();
		elements.getXPathValue("w").add(new GrammarKey("@n"));
		assertEquals("tokTestWords", ClarkEditor.MEMORY.getDTDTokenizerForElement(dtd, "w").getName());
		assertTrue(ClarkEditor.MEMORY.getDTDElementIsNumber(dtd, "w"));
		// item has no tokenizer of its own, so it falls back to the DTD's default tokenizer.
		assertEquals(ClarkEditor.MEMORY.getDTDDefaultTokenizerName(dtd),
				ClarkEditor.MEMORY.getDTDTokenizerForElement(dtd, "item").getName());
		AttrSortManager attributes = ClarkEditor.MEMORY.getDTDAttributeSortManager(dtd);
		if (attributes.getPosition("item", "code") == -1)
			attributes.addRow("item", "code", null);
		// In the attribute table, column 3 is the tokenizer and column 4 the number flag.
		attributes.setValueAt("tokTestWords", attributes.getPosition("item", "code"), 3);
		attributes.setValueAt(Boolean.TRUE, attributes.getPosition("item", "code"), 4);
		assertTrue(ClarkEditor.MEMORY.getDTDAttributeIsNumber(dtd, "item", "code"));
		assertEquals("tokTestWords", ClarkEditor.MEMORY.getDTDTokenizerForAttribute(dtd, "item", "code").getName());
		// a DTD sort takes the value of w from its key @n and compares it as a number
		Document doc = ClarkEditor.MEMORY.getDocument(Loader.loadDocument(TestApp.write("toktest.xml",
				"<text><w n=\"10\">bb</w><w n=\"9\">a</w><item code=\"7\"/><item code=\"10\"/></text>"), dtd,
				DefaultFileFilter.UTF_8));
		// w is compared by @n as a number, so 9 ("a") comes before 10 ("bb"). The item codes 7 and
		// 10 also sort numerically.
		assertEquals("a|bb|7|10", sortFeatures(doc, dtd));
		// a new value key takes effect once the Element Features dialog is closed with OK
		elements.getXPathValue("w").set(0, new GrammarKey("10 - @n"));
		// The dialog is shown with invokeLater so this thread stays free, then polled for up to
		// 100 times 50 ms until it is showing.
		final FeatureSelector dialog = new FeatureSelector(dtd);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dialog.setVisible(true);
			}
		});
		for (int i = 0; i < 100 && !dialog.isShowing(); i++)
			Thread.sleep(50);
		// invokeAndWait makes OK finish on the event thread before the next sort reads the
		// features.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((AbstractButton) TestApp.find(dialog, AbstractButton.class, "OK")).doClick();
			}
		});
		// With the key 10 - @n, n=10 gives 0 and n=9 gives 1, so "bb" now comes first.
		assertEquals("bb|a|7|10", sortFeatures(doc, dtd));
		// the features are exported to the chosen file; one that cannot be written is reported
		elements.saveElementFeaturesInXML(dtd, "tokTestWords", "tokfeatures.xml", DefaultFileFilter.UTF_8);
		// The root element's name shows that the exported file is in the element features format.
		assertEquals("CLaRK_document_element_features", Loader.loadDocumentAux("tokfeatures.xml", null,
				DefaultFileFilter.UTF_8, false).getDocumentElement().getNodeName());
		assertThrows(Exception.class, () -> elements.saveElementFeaturesInXML(dtd, "tokTestWords", "no-dir/f.xml",
				DefaultFileFilter.UTF_8));
	}

	static String sortFeatures(Document doc, String dtd) {
		// Each sort uses the DTD's features, so the "." key on w takes its value from the feature
		// key set on w. The concat then reports the first two w texts and the two item codes.
		LinkedList keys = new LinkedList();
		keys.add(new SortKey("."));
		new SortChild().sort(dtd, doc.getDocumentElement(), "w", keys);
		// The same list is reused with its single key swapped for the item sort.
		keys.set(0, new SortKey("@code"));
		new SortChild().sort(dtd, doc.getDocumentElement(), "item", keys);
		return MainXPath.processXPathCanonical("concat(w[1],'|',w[2],'|',item[1]/@code,'|',item[2]/@code)",
				doc.getDocumentElement()).getTarget().toString();
	}
}
