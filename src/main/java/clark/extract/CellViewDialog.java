/*
 * Shows a cell's text in a modal dialog, either read-only with a Close button or editable with an
 * Update button. A constructor stores the text and the mode, and showx then builds the area and
 * button, blocks while the modal dialog is visible, and returns the text. Only Update copies the
 * edited text back; any other way of closing makes showx return null.
 */
package clark.extract;

import clark.editor.ClarkEditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;

//dialog to view or edit the text of a cell
public class CellViewDialog extends JDialog implements ActionListener{

	private String cellText;
	/**
	 * When true the area is editable and the single button reads Update; when false the area is
	 * read-only and the button reads Close.
	 */
	private boolean retres;
	private ATextArea area;

	public CellViewDialog(JDialog parent, String text, String label, boolean stream){
		super(parent, label, true);
		retres=stream;
		cellText=text;
	}

	public CellViewDialog(String text, String label, boolean stream){
		super(clark.editor.ClarkEditor.clarkFrame, label, true);
		retres=stream;
		cellText=text;
	}

	/**
	 * The action command is the button label, so it is either Update or Close.
	 */
	public void actionPerformed(ActionEvent e){
		if(e.getActionCommand().equals("Update")){
			cellText=area.getText();
			this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
			dispose();
			return;
		}
		else if(e.getActionCommand().equals("Close")){
			this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
			dispose();
			return;
		}
	}

	public String showx(){
		//adding center panel
		area=new ATextArea(cellText);
		area.setFont(clark.editor.ClarkEditor.SYSINFO.getTextWindowFont());
		// Clearing the text here means showx returns null unless Update stores the area's text
		// before the dialog closes.
		cellText=null;
		area.setLineWrap(true);
		if(!retres)
			area.setEditable(false);
		area.setBackground(new Color(0xFF,0xFB,0xDA));
		area.setMargin(new Insets(0,5,0,10));
		JScrollPane scroll=new JScrollPane(area);
		scroll.setPreferredSize(new Dimension(400,100));
		getContentPane().add("Center", scroll);
		//adding buttons
		JButton button;
		if(!retres)
			button=new JButton("Close");
		else
			button=new JButton("Update");
		button.addActionListener(this);
		getRootPane().setDefaultButton(button);
		getContentPane().add("South",button);
		//finalizing
		pack();
		setLocationRelativeTo(getOwner());
		button.requestFocus();
		// Because the dialog is modal, this call blocks until actionPerformed disposes it, so the
		// return below sees any text Update stored.
		super.setVisible(true);
		return(cellText);
	}
}
