package clark.extract;

import clark.editor.ClarkEditor;
import clark.editor.KeyboardManager.KeyboardManager;

import java.awt.event.KeyEvent;

import javax.swing.JTextArea;

/**
 * Text area with the editor's keyboard shortcuts and auxiliary keyboard, as in ClarkTextField.
 */
public class ATextArea extends JTextArea {

	public ATextArea(String text) {
		super(text);
	}

	protected void processKeyEvent(KeyEvent e) {
		KeyboardManager.check4keys(e);
		if (ClarkEditor.auxKeyboardInUse)
			e.setKeyChar(KeyboardManager.getAuxChar(e.getKeyChar()));
		if (e.isConsumed())
			return;
		super.processKeyEvent(e);
	}
}
