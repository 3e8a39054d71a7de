/*
 * Loads a four-word document, checks how its tree labels a w node, and then runs Edit Tree Layout:
 * it picks the document's DTD in the chooser, gives the w row a pattern, ticks the first check box
 * and presses OK. Once the editor has closed, the test checks that the same node is now labelled
 * through the pattern while its parent keeps its plain name.
 */
package clark.editor.XMLTree.layout;

import static org.junit.jupiter.api.Assertions.*;

import clark.choosers.DTDChooser;
import clark.editor.ClarkEditor;
import clark.editor.SearchTest;
import clark.editor.XMLTree.XMLTree;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Edit Tree Layout: the pattern of an element is shown in the open tree of its DTD at once. */
public class TreeLayoutTest {

	/**
	 * Asks the tree's own renderer for the component it would paint for the node (not selected,
	 * not expanded, leaf, row 0, no focus) and reads its text, assuming that component is a
	 * JLabel.
	 */
	static String shown(XMLTree tree, Node node) {
		return ((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, false, true, 0,
				false)).getText();
	}

	@Test
	public void editedLayoutIsShownInTheTree() throws Exception {
		Long key = SearchTest.load("h11layout.xml", "h11layout.dtd", new String[] {"The/D", "cat/N", "sat/V", "down/A"});
		XMLTree tree = ClarkEditor.clarkFrame.treeDesktop.getTreeForDoc(key);
		Node w2 = (Node) MainXPath.processXPath("s[1]/w[2]", ClarkEditor.MEMORY.getDocument(key).getDocumentElement()).getFirst();
		assertEquals("w", shown(tree, w2));
		// Posted with invokeLater because the command opens the modal chooser, and invokeAndWait
		// would not return until that chooser closed.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ClarkEditor.clarkFrame.commandHandler.handleMenuCommand("Edit Tree Layout");
			}
		});
		final Window chooser = SearchTest.window(DTDChooser.class);
		SearchTest.edt(new Runnable() {
			public void run() {
				((JList) SearchTest.nth(chooser, JList.class, new int[] {0})).setSelectedValue("h11layout.dtd", false);
			}
		});
		SearchTest.click(chooser, "OK");
		final Window editor = SearchTest.window(TreeLayoutEditor.class);
		SearchTest.edt(new Runnable() {
			public void run() {
				JTable table = (JTable) SearchTest.nth(editor, JTable.class, new int[] {0});
				// Column 1 holds the element name and column 2 its pattern, so for w2 the pattern
				// "{@pos}: {text()}" yields "N: cat".
				for (int i = 0; i < table.getRowCount(); i++)
					if (table.getValueAt(i, 1).equals("w"))
						table.setValueAt("{@pos}: {text()}", i, 2);
				((JCheckBox) SearchTest.nth(editor, JCheckBox.class, new int[] {0})).setSelected(true);
			}
		});
		SearchTest.click(editor, "OK");
		for (int t = 0; t < 50 && editor.isShowing(); t++)
			Thread.sleep(100);
		// the tree is reloaded on the event thread after the editor closes
		SearchTest.edt(new Runnable() {
			// An empty task run with invokeAndWait returns only after the events queued before it,
			// the tree reload among them, have run.
			public void run() {
			}
		});
		assertEquals("N: cat", shown(tree, w2));
		assertEquals("s", shown(tree, w2.getParentNode()));
	}
}
