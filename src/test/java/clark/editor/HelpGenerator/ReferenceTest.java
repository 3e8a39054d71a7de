/*
 * Opens Reference through the menu, finds the help window, and checks that its first label holds
 * the Quick Reference page with its Next and Previous entry before disposing of the window.
 */
package clark.editor.HelpGenerator;

import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.editor.SearchTest;

import java.awt.Window;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** Reference shows the help page from resources/help. */
public class ReferenceTest {

	@Test
	public void referenceShowsTheHelpPage() throws Exception {
		TestApp.start();
		SearchTest.menu("Reference");
		Window help = SearchTest.window(HelpGenerator.class);
		String page = ((JLabel) SearchTest.nth(help, JLabel.class, new int[] {0})).getText();
		assertTrue(page.indexOf("<h2>Quick Reference</h2>") != -1, page);
		assertTrue(page.indexOf("Next and Previous") != -1, page);
		help.dispose();
	}
}
