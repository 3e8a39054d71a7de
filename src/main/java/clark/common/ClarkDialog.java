/*
 * Prompts for one line of text in a modal dialog with OK, Cancel and an optional Skip button. When
 * a folder path is given, it also shows a read-only folder field with a Change Folder button,
 * which opens ChooseFolder using root and toolID. showDialog blocks until the dialog closes and
 * returns the text only when OK was accepted. Callers then use isCancel to tell Cancel from Skip,
 * and getChoice to read the confirmed folder. setToolID must be called before Change Folder is
 * used.
 */
package clark.common;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.internalFiles.ChooseFolder;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.multiApply.SIProvider;
import clark.w3c.dom.Element;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreePath;

public class ClarkDialog extends JDialog implements ActionListener
{
	private ClarkTextField text;
	private ClarkTextField folder;
	/**
	 * Set only when OK is accepted with a folder field present; otherwise it stays null.
	 */
	private String choice = null;
	private Element root;
	private boolean isConfirmed = false;
	private boolean isCancel = false;
	private boolean showSkipButton = false;
	private int toolID;

	public ClarkDialog(Dialog owner, String title)
	{
		super(owner, title, true);
	}
	
	public ClarkDialog(Frame owner, String title)
	{
		super(owner, title, true);
	}
	
	public String showDialog(String label)
	{
		return showDialog(label, null, null, null, null);
	}

	public String showDialog(String label, String initLabel)
	{
		return showDialog(label, initLabel, null, null, null);
	}
	
	public String showDialog(String label, String initLabel, boolean showSkip)
	{
		// The flag is stored on the instance, so it also affects later showDialog calls on this
		// dialog.
		showSkipButton = showSkip;
		return showDialog(label, initLabel, null, null, null);
	}


	
	
	
	public String showDialog(String label, String initLabel, Element root, 
		String fPath, String fLabel)
	{
		JButton but;
		JPanel pan = new JPanel(new BorderLayout());
		
		this.root = root;
		
		text = new ClarkTextField(40);
		if(initLabel!=null){
			text.setText(initLabel);
			// Selecting the initial text lets typing replace it.
			text.selectAll();
		}

		JPanel p = new JPanel();
		JButton okBut = new JButton("OK");
		okBut.addActionListener(this);
		okBut.setDefaultCapable(true);
		p.add(okBut);
		// Skip is always created and listened to but only added when requested. Pressing it clears
		// isConfirmed and closes the dialog, so showDialog returns null while isCancel stays
		// false.
		but = new JButton("Skip");
		but.addActionListener(this);
		if(showSkipButton)
			p.add(but);		
		but = new JButton("Cancel");
		but.addActionListener(this);
		p.add(but);

		JPanel band = new JPanel(new BorderLayout());
		band.add(text, BorderLayout.CENTER);
		band.add(new JLabel(label), BorderLayout.NORTH);
		band.setBorder(new EmptyBorder(3,7,5,5));
		
		pan.add(band, BorderLayout.CENTER);
		pan.add(new JLabel(ClarkEditor.jarLoader.loadPic("resources/pic/que.gif")), BorderLayout.WEST);
		pan.add(p, BorderLayout.SOUTH);
		pan.setBorder(new EmptyBorder(2,5, 2,5));
		
		// Without fPath, folder stays null, which skips the corpus check and leaves choice null.
		if(fPath!=null){
			JPanel p1 = new JPanel(new GridLayout(3,1));
			p1.add(new JLabel(fLabel));
			folder = new ClarkTextField(40);
			folder.setEditable(false);
			folder.setText(fPath);
			p1.add(folder);
			but = new JButton("Change Folder");
			but.addActionListener(this);
			p1.add(but);

			band.add(p1, BorderLayout.SOUTH);
		}
		
		
		getContentPane().add(pan);
		pack();
		setLocationRelativeTo(getOwner());
		getRootPane().setDefaultButton(okBut);
		text.requestFocus();
		setVisible(true);
		if(isConfirmed){
			if(folder!=null)
				choice = folder.getText();
			return text.getText();
		}else
			return null;
	}
	
	public void actionPerformed(ActionEvent ae)
	{
		String com = ae.getActionCommand();
		String path;
		String curCorpus;
		
		if(com.equals("Cancel")){
			// There is no return here: Cancel also falls through, clears isConfirmed, and disposes
			// the dialog.
			isCancel = true;
		}
		if(com.equals("Change Folder")){
			ChooseFolder cf;
			TreePath tp;
			
			// Turns the current folder text into a tree path so ChooseFolder opens at that folder.
			tp = DocumentUtils.stringToTreePath(DocumentUtils.local2XPath(folder.getText()),
				DocumentManager.getManager().getIndex());
			cf = new ChooseFolder(this, root, tp, toolID);
			cf.setVisible(true);
			if(cf.getNeedsUpdate())
				DocumentManager.getManager().updateIndex();
			path = cf.path;
			if(path!=null){
				curCorpus = DocumentManager.getManager().getCorpusName(cf.getSelectedGroupNode());
				// A path that does not begin with the selected corpus name in brackets is
				// rewritten into that corpus's query folder. For corpus A, "[A]..." is kept as it
				// is, and any other path is converted.
				if(!path.startsWith("["+curCorpus+"]")){
					folder.setText(SIProvider.getQueryFolder(curCorpus, path));
				}else
					folder.setText(path);
			}
			// Returning keeps the dialog open after the folder changes.
			return;
		}else
			isConfirmed = com.equals("OK");
		// A folder with no corpus name is rejected and the dialog stays open.
		if(isConfirmed && folder!=null && 
			DocumentManager.getManager().getCorpusName(folder.getText())==null){
			JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,"The group 'Corpuses' is a system group \n"
				+ "and can not be used. \n" + "Please select another one.",
				"Forbidden group", JOptionPane.ERROR_MESSAGE);
			return;
		}
		dispose();
	}
	
	public String getChoice()
	{
		return choice;
	}
	
	public boolean isConfirmed() 
	{
		return isConfirmed;
	}

	public boolean isCancel()
	{
		return isCancel;
	}
	
	public void setToolID(int id)
	{
		toolID = id;
	}
}
