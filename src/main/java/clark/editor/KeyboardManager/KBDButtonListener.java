/*
 * Builds and shows a popup menu on the toolbar's keyboard button when the mouse event is the
 * platform's popup trigger. The menu lists the sorted keyboard names from KeyboardManager with the
 * active one checked, and choosing one activates it with error reporting. A last item runs the
 * "Keyboard" menu command of the main frame.
 */
package clark.editor.KeyboardManager;

import clark.editor.ClarkEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Right click on the keyboard button of the toolbar: a popup to choose the active auxiliary
 * keyboard or to open the keyboard editor.
 */
public class KBDButtonListener extends MouseAdapter {

	/**
	 * Both press and release are checked because platforms differ in which of them is the popup
	 * trigger.
	 */
	public void mousePressed(MouseEvent e) {
		check(e);
	}

	public void mouseReleased(MouseEvent e) {
		check(e);
	}

	private void check(MouseEvent e) {
		if (!e.isPopupTrigger())
			return;
		JPopupMenu popup = new JPopupMenu();
		LinkedList names = KeyboardManager.getNames();
		for (int i = 0; i < names.size(); i++) {
			final String name = (String) names.get(i);
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(name, name.equals(KeyboardManager.kbdName));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					KeyboardManager.activateKBD(name, true);
				}
			});
			popup.add(item);
		}
		// The separator is added only when at least one keyboard item sits above it.
		if (names.size() > 0)
			popup.addSeparator();
		JMenuItem edit = new JMenuItem("Keyboard");
		edit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				ClarkEditor.clarkFrame.commandHandler.handleMenuCommand("Keyboard");
			}
		});
		popup.add(edit);
		popup.show((JComponent) e.getSource(), e.getX(), e.getY());
	}
}
