/*
 * Asks the user to confirm a message that may be too long for a normal option pane. The message
 * goes in a read-only, scrollable text area inside a modal JOptionPane with OK and Cancel.
 * showDialog must run before isConfirmed, because it creates the pane whose value isConfirmed
 * reads.
 */
package clark.common;

import clark.editor.ClarkEditor;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ClarkConfirmationScrollDialog
{
	private String title = null;
	private String confirmMessage = null; 
	private Dimension dialogSize;
	
	private JOptionPane pane = null;
	
	public ClarkConfirmationScrollDialog(String title, String confirmMessage,
		Dimension dialogSize)
	{
		this.title = title;
		this.confirmMessage = confirmMessage;
		this.dialogSize = dialogSize;
	}
	
	public void showDialog()
	{
		JTextArea text = new JTextArea(confirmMessage);
		text.setCaretPosition(0); // scroll to the beginning
		text.setEditable(false);
		text.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JScrollPane scrollPane = new JScrollPane(text);
		// The custom options replace the YES/NO buttons, so the pane's value becomes the chosen
		// option string.
		pane = new JOptionPane(scrollPane, JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION);
		String[] options = new String[2];
		options[0] = "OK";
		options[1] = "Cancel";
		pane.setOptions(options);
		pane.setInitialValue("OK");
		JDialog dialog = pane.createDialog(ClarkEditor.clarkFrame, title);
		// Giving the text area the dialog's background makes the message look like part of the
		// dialog rather than an input box.
		text.setBackground(dialog.getContentPane().getBackground());
		dialog.pack();
		// correct the dialog size
		if (dialog.getWidth() > dialogSize.width)
			dialog.setSize(dialogSize.width, dialog.getHeight()+15);
		if (dialog.getHeight() > dialogSize.height)
			dialog.setSize(dialog.getWidth()+15, dialogSize.height);
		dialog.setLocationRelativeTo(ClarkEditor.clarkFrame);
		dialog.setVisible(true);
	}
	
	public boolean isConfirmed()
	{
		// Closing the window without a button leaves the value other than "OK", so that case
		// counts as not confirmed.
		if (pane.getValue() != null && pane.getValue().equals("OK")) 
			return true;
		return false;
	}
}
