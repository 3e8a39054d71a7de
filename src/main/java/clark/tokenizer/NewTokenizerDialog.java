/*
 * Modal dialog that collects a new tokenizer's name, whether it is primitive, and its parent,
 * chosen from the names held in ClarkEditor.MEMORY. Its components are built only when
 * setVisible(true) is called, and that call blocks until a button disposes the dialog. The caller
 * then reads getName, isPrimitive, getParentTokenizer, useCurrent and isCancel. OK and "Use
 * current" close the dialog only after testcor accepts the name.
 */
package clark.tokenizer;

import clark.dtd.DTDImpl;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

class NewTokenizerDialog extends JDialog implements ActionListener {

	private JCheckBox prim;
	private ClarkTextField name;
	private JComboBox tokers;
	private String current;
	private boolean useCurrent = false;
	private boolean isCancel = false;
        /**
         * useCur only decides whether the "Use current" button is built; useCurrent records that
         * the button was pressed with a valid name.
         */
        private boolean useCur;
	private String selectTokenizerName; 
        public NewTokenizerDialog(boolean useCur, String selectTokenizerName, JDialog prnt) {
		super(prnt, "New Tokenizer", true);
		this.selectTokenizerName = selectTokenizerName;
                this.useCur =useCur;
	}

	/**
	 * Reads a component that is created in setVisible(true), so this getter and the two below must
	 * be called only after the dialog has been shown.
	 */
	public String getName() {
		return name.getText();
	}

	public String getParentTokenizer() {
		return (String)tokers.getSelectedItem();
	}

	public boolean isPrimitive() {
		return prim.isSelected();
	}

	public boolean useCurrent() {
		return useCurrent;
	}

	public boolean isCancel() {
		return isCancel;
	}

	public void actionPerformed(ActionEvent ae) {
		// The checkbox starts unchecked and the combo starts enabled, so each toggle keeps the
		// parent combo disabled exactly while Primitive is checked.
		if (ae.getActionCommand().equals("Primitive")) {
			if (tokers.isEnabled())
				tokers.setEnabled(false);
			else
				tokers.setEnabled(true);
			this.pack();
			return;
		}
		if (ae.getActionCommand().equals("Use current")) {
			if (testcor(name.getText())) {
				useCurrent = true;
				this.dispose();
				return;
			}
		}
		if (ae.getActionCommand().equals("OK")) {
			if (NewTokenizerDialog.testcor(name.getText())) {
				this.dispose();
				return;
			}
		}
		// Only Cancel sets isCancel. OK leaves both flags false, and a rejected name keeps the
		// dialog open.
		if (ae.getActionCommand().equals("Cancel")) {
			isCancel = true;
			this.dispose();
			return;
		}
	}

	/**
	 * Shows an error box and returns false in three cases: a trimmed name under two characters ("
	 * a " fails), either of the two reserved names, or a name equal, ignoring case, to an existing
	 * tokenizer name (so "abc" is refused when "ABC" exists).
	 */
	public static boolean testcor(String nam) {
		if (nam.trim().length() < 2) {
			JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Tokenizer name must have at least two letters.", "ERROR!", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (nam.trim().equals(NOTokenizer.NO_TOKENIZER_NAME) || nam.trim().equals("[DTDTokenizer]")) {
			JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "This name is forbidden by the System", "ERROR!", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		Enumeration e = ClarkEditor.MEMORY.getTokenizersNames();
		while(e.hasMoreElements()) {
			if(((String)e.nextElement()).equalsIgnoreCase(nam)) {
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,"Tokenizer already exists!", "ERROR!", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}



	public void setVisible(boolean b) {
		if (!b) {
			super.setVisible(false);
			return;
		}
		getContentPane().setLayout(new BorderLayout());
		JPanel pa = new JPanel(new FlowLayout());
		pa.add(new JLabel("  Name  : "));
		name = new ClarkTextField();
		name.setPreferredSize(new Dimension(200, 18));
		pa.add(name);
		getContentPane().add("North", pa);
		pa = new JPanel(new GridLayout(2, 1));
		JPanel pa1 = new JPanel(new FlowLayout());
		prim = new JCheckBox("Primitive");
		prim.addActionListener(this);
		pa1.add(prim);
		pa.add(pa1);
		tokers = new JComboBox();
		LinkedList lis = new LinkedList();
		Enumeration e = ClarkEditor.MEMORY.getTokenizersNames();
		while(e.hasMoreElements()) {
			LinkedList tmp = lis;
			String toke = (String)e.nextElement();
			DTDImpl.insertElementInList(tmp, toke);
		}
		while (lis.size() != 0) {
			tokers.addItem(lis.removeFirst());
		}
		// For a non-primitive tokenizer, the combo preselects that tokenizer's parent; otherwise
		// the combo keeps its first item.
		if(selectTokenizerName!=null) {
			if(!ClarkEditor.MEMORY.getTokenizer(selectTokenizerName).isPrimitive())
				tokers.setSelectedItem(ClarkEditor.MEMORY.getTokenizer(selectTokenizerName).getParent().getName());
		}
		tokers.setPreferredSize(new Dimension(200, 18));
		pa1 = new JPanel(new FlowLayout());
		pa1.add(new JLabel("Parent : "));
		pa1.add(tokers);
		pa.add(pa1);
		getContentPane().add("Center", pa);
		pa = new JPanel(new FlowLayout());
                if(useCur) {
		JButton button2 = new JButton("Use current");
		button2.addActionListener(this);
		pa.add(button2);
                }
		// OK is the root pane's default button, so pressing Enter triggers it.
		JButton button = new JButton("OK");
		this.getRootPane().setDefaultButton(button);
		button.addActionListener(this);
		pa.add(button);
		button = new JButton("Cancel");
		button.addActionListener(this);
		pa.add(button);
		getContentPane().add("South", pa);
		this.pack();
		this.setLocationRelativeTo(this.getOwner());
		super.setVisible(true);
	}

}
