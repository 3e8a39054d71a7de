/*
 * Ends the editor when its main window is closing. It first asks about each unsaved document, and
 * any Cancel stops the exit. It then stores the keyboard and window bounds, writes the settings to
 * sysinfo.ini, closes the log and exits the JVM.
 */
package clark.editor;

import clark.editor.KeyboardManager.KeyboardManager;
import clark.editor.XMLText.XMLFrame;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

public class XMLWindowAdapter extends WindowAdapter {
	public void windowClosing(WindowEvent e) {

		// Ask to save every modified document before exiting.

		ListIterator it = new LinkedList(ClarkEditor.getDesktop().getAreasList())
			.listIterator();
		// Loops over a copy of the desktop's frame list, so changes to that list during saving
		// don't disturb the iteration.
		while (it.hasNext()) {
			XMLFrame area = (XMLFrame) it.next();
			Long docID = area.getTextPane().getDocID();
			if (ClarkEditor.MEMORY.isModified(docID)) {
				try {
					// Restores, raises and selects the frame so the prompt refers to a visible
					// document and Save runs while it is selected; a veto is ignored.
					area.setIcon(false);
					area.toFront();
					area.setSelected(true);
				}
				catch (PropertyVetoException exc) {
				}
				int op = JOptionPane.showConfirmDialog(
					ClarkEditor.clarkFrame, "Save changes to "
						+ ClarkEditor.MEMORY
						.getDocumentDescription(docID) + "?",
					"File Not Saved", JOptionPane.YES_NO_CANCEL_OPTION);
				// Cancel or closing the dialog aborts the exit.
				if (op == JOptionPane.CANCEL_OPTION || op == JOptionPane.CLOSED_OPTION) return;
				else if (op == JOptionPane.NO_OPTION)
					ClarkEditor.MEMORY.setModified(docID, false);
				else if (op == JOptionPane.YES_OPTION) ClarkEditor.clarkFrame.commandHandler
					.handleMenuCommand("Save");
			}
		}

		// update keyboard

		ClarkEditor.SYSINFO.updateKeyboard(KeyboardManager.kbdName);
		// Reached only after every prompt passes; a Cancel returns earlier, leaving settings
		// unwritten and the editor open.
		ClarkEditor.SYSINFO.updateEditorSize(ClarkEditor.clarkFrame
			.getBounds());
		ClarkEditor.SYSINFO.dumpInfo("sysinfo.ini");
		if (ClarkEditor.logOut != null)
			try {
				ClarkEditor.logOut.close();
			}
			catch (IOException ex) {
			}
		System.exit(0);
	}
}
