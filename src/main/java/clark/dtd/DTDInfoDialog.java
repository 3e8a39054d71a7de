/*
 * A modal dialog that collects a DTD name and a default DOCTYPE tag, then stores the DTD through
 * ClarkEditor.MEMORY.insertDTD. The constructor fills the combo box from the DTD's tags.
 * showDialog blocks until actionPerformed disposes the dialog, then returns result. Cancel or
 * closing the window leaves result null.
 */
package clark.dtd;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * DTD Information Dialog
 */
public class DTDInfoDialog extends JDialog implements ActionListener {

	private ClarkTextField nameText;
	private JComboBox tagList;
	/**
	 * Stays null unless Save passes the name check; showDialog returns it once the modal dialog
	 * closes.
	 */
	private String result = null;
	private DTDImpl dtd;

	public DTDInfoDialog(DTDImpl dtd, String defaultName, String defaultID) {
		// Passing true makes the dialog modal, which is why setVisible in showDialog waits for
		// dispose.
		super(ClarkEditor.clarkFrame, "DTD Info", true);
		this.dtd = dtd;
		getContentPane().setLayout(new BorderLayout());
		JPanel p = new JPanel(new GridLayout(2,2,3,3));
		p. add(new JLabel("DTD Name : "));
		nameText = new ClarkTextField();
		if (defaultName != null) nameText.setText(defaultName);
		p.add(nameText);
		p.add(new JLabel("Default DOCTYPE : "));
		Vector v = new Vector();
		ListIterator lit = dtd.getAllTags();
		while (lit.hasNext()) {
			v.add(lit.next());
		}
		tagList = new JComboBox(v);
		// defaultID is selected only if it is one of the DTD's tags; otherwise the first tag is
		// selected. With no tags at all, nothing is selected.
		if (defaultID != null && v.indexOf(defaultID) != -1) tagList.setSelectedItem(defaultID);
			else if (v.size() > 0) tagList.setSelectedIndex(0);
		p.add(tagList);
		getContentPane().add(p,"Center");
		JPanel p1 = new JPanel();
		JButton button = new JButton("Save");
		button.addActionListener(this);
		p1.add(button);
		button = new JButton("Cancel");
		button.addActionListener(this);
		p1.add(button);
		getContentPane().add(p1, "South");
		pack();
	}

	public String showDialog() {
		setLocationRelativeTo(getOwner());
		setVisible(true);
		return result;
	}

	public void actionPerformed(ActionEvent ae) {
		if (ae.getActionCommand().equals("Save")) {
			String name = nameText.getText().trim();
			// A blank or all-space name keeps the dialog open and leaves result unchanged.
			if (name.length() == 0) {
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,"Invalid name specified in field 'DTD Name'!",
					"Invalid Name", JOptionPane.WARNING_MESSAGE);
				return;
			}
			// This is null when the DTD has no tags, and it is passed on to insertDTD as is.
			String tag = (String)tagList.getSelectedItem();
			result = ClarkEditor.MEMORY.insertDTD(dtd, tag, name);
			dispose();
		}
		if (ae.getActionCommand().equals("Cancel")) dispose();
	}

}
