package clark.editor.synchronize;

import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.editor.SearchTest;
import clark.editor.SyncDialog;
import clark.internalFiles.DocumentUtils;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/** Synchronize Documents, and Sync Rules with Synchronize with ..., on two loaded documents. */
public class SyncTest {

	static final String[] A = {"The/D", "cat/N", "sat/V", "down/A"};
	static final String[] B = {"Die/D", "Katze/N", "sass/V", "unten/A"};

	static String ref(Long key) {
		return DocumentUtils.unifyCorpusAndDoc(ClarkEditor.MEMORY.getDocumentCorpusName(key),
				ClarkEditor.MEMORY.getDocumentDescription(key));
	}

	/** Makes a rule as the Sync Rule Editor does when OK is pressed. */
	static SyncRule rule(String name, String restriction, String pattern, Long refDoc) {
		SyncRuleEditor ed = new SyncRuleEditor(null, name);
		String[] values = {restriction, pattern, ref(refDoc)};
		for (int i = 0; i < 3; i++)
			((ClarkTextField) SearchTest.nth(ed, ClarkTextField.class, new int[] {i})).setText(values[i]);
		ed.actionPerformed(new ActionEvent(ed, 0, "OK"));
		return ed.getResultRule();
	}

	/** Ticks the rules in the Synchronize with ... dialog of the document and presses OK. */
	static void follow(Long doc, SyncRule[] rules) {
		SyncManagerDialog d = new SyncManagerDialog(doc);
		JTable table = (JTable) SearchTest.nth(d, JTable.class, new int[] {0});
		for (int i = 0; i < rules.length; i++)
			table.setValueAt(Boolean.TRUE, ClarkEditor.MEMORY.sync.rules.indexOf(rules[i]), 0);
		d.actionPerformed(new ActionEvent(d, 0, "OK"));
	}

	@Test
	public void syncRuleMovesTheSecondDocumentsSelection() throws Exception {
		Long a = SearchTest.load("h11synca.xml", "h11sync.dtd", A);
		Long b = SearchTest.load("h11syncb.xml", "h11sync.dtd", B);
		SyncRule byPos = rule("h11bypos", "self::w", "//w[@pos={@pos}]", b);
		ClarkEditor.MEMORY.sync.rules.add(byPos);
		follow(a, new SyncRule[] {byPos});
		assertEquals(1, ClarkEditor.MEMORY.sync.getRules(a).size());

		SearchTest.select(a, "s[2]/w[1]");
		assertEquals("/s[2]/w[1]", SearchTest.selected(b));
		SearchTest.select(a, "s[1]/w[2]");
		assertEquals("/s[1]/w[2]", SearchTest.selected(b));
		// the restriction holds only for w; b follows no rule, so a stays
		SearchTest.select(a, "s[2]");
		assertEquals("/s[1]/w[2]", SearchTest.selected(b));
		SearchTest.select(b, "s[2]/w[2]");
		assertEquals("/s[2]", SearchTest.selected(a));

		// b follows a back to the next word; a selection passed on is not passed back again
		SyncRule back = rule("h11back", "self::w", "//w[@pos={@pos}]/following-sibling::w", a);
		ClarkEditor.MEMORY.sync.rules.add(back);
		follow(b, new SyncRule[] {back});
		SearchTest.select(b, "s[1]/w[1]");
		assertEquals("/s[1]/w[2]", SearchTest.selected(a));
		assertEquals("/s[1]/w[1]", SearchTest.selected(b));
		SearchTest.select(a, "s[2]/w[1]");
		assertEquals("/s[2]/w[1]", SearchTest.selected(b));
		assertEquals("/s[2]/w[1]", SearchTest.selected(a));

		// a bad restriction is refused by the editor; a removed rule is no longer followed
		assertNull(rule("h11bad", "self::w[", "//w", b));
		ClarkEditor.MEMORY.sync.removeRule(byPos);
		assertEquals(new Vector(), ClarkEditor.MEMORY.sync.getRules(a));
		SearchTest.select(a, "s[1]/w[1]");
		assertEquals("/s[2]/w[1]", SearchTest.selected(b));
		ClarkEditor.MEMORY.sync.removeRule(back);
	}

	@Test
	public void synchronizeDocumentsSelectsTheSamePath() throws Exception {
		Long a = SearchTest.load("h11syncc.xml", "h11sync.dtd", A);
		Long b = SearchTest.load("h11syncd.xml", "h11sync.dtd", B);
		SyncDialog d = new SyncDialog();
		String[] names = {ref(a), ref(b)};
		for (int i = 0; i < names.length; i++)
			((JCheckBox) TestApp.find(d, JCheckBox.class, names[i])).setSelected(true);
		d.actionPerformed(new ActionEvent(d, 0, "Synchronize"));
		assertTrue(ClarkEditor.MEMORY.isSynchronized(a) && ClarkEditor.MEMORY.isSynchronized(b));
		SearchTest.select(a, "s[2]/w[2]");
		assertEquals("/s[2]/w[2]", SearchTest.selected(b));
		SearchTest.select(b, "s[1]/w[1]/text()");
		assertEquals("/s[1]/w[1]/text()[1]", SearchTest.selected(a));
		ClarkEditor.MEMORY.getSyncInfo().clear();
	}
}
