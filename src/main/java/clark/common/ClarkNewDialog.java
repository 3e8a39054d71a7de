/*
 * Shows a modal dialog that asks for an element or attribute name, picked either from a combo box
 * of DTD names or typed into a text field. The constructor builds radio buttons, a label, the
 * field and the selector, and picks the visible input from whether the all-names array is
 * non-empty. actionPerformed reads each button's text to swap modes, switch the combo list between
 * the valid and all arrays, check a typed name, or store a result and dispose. showDialog
 * preselects a name, blocks until the modal dialog closes, and returns the stored result, or null
 * when nothing usable was chosen.
 */
package clark.common;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.validator.Validator;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ClarkNewDialog extends JDialog implements ActionListener {

	private JRadioButton userTags;
	private JRadioButton dtdTags;

	private JComboBox selector;

	private ClarkTextField field;

	private JLabel label;

	/**
	 * True while the combo box holds the valid names and false while it holds all names; it sets
	 * the label text when the user returns to DTD mode.
	 */
	private boolean isShowingValid = true;

	/**
	 * Created only when the combo starts with valid names and an all-names array exists; its text
	 * switches between "All ..." and "Valid ...", and actionPerformed matches on that text.
	 */
	private JButton valButton = null;

	/**
	 * Stays null on Cancel, so showDialog then returns null.
	 */
	private String result = null;

	private boolean isAttribute = false;

	private Object[] all;
	private Object[] valid;

	public ClarkNewDialog(boolean isAttribute, Object[] allTags, Object[] validTags, String title) {
		this(allTags,validTags,title,false,isAttribute);
	}

	public ClarkNewDialog(Object[] allTags,Object[] validTags,String title) {
		this(allTags,validTags,title,false,false);
	}

	public ClarkNewDialog(Object[] allTags,Object[] validTags,String title,boolean inComment) {
		this(allTags,validTags,title,inComment,false);
	}
	public ClarkNewDialog(Object[] allTags,Object[] validTags,String title,boolean inComment,boolean isAttribute) {
		super(ClarkEditor.clarkFrame,title,true);
		this.isAttribute = isAttribute;
		all = allTags;
		valid = validTags;
		ButtonGroup group = new ButtonGroup();
		JPanel centerPanel;
		// True only when the DTD supplies at least one name; then DTD mode is selected first,
		// otherwise the DTD button is disabled and the text field is shown instead.
		boolean first = (allTags != null && allTags.length > 0);
		JPanel northPanel = new JPanel();

		dtdTags = new JRadioButton("DTD " + (this.isAttribute?"Attribute":"Element"), first);
		dtdTags.addActionListener(this);
		northPanel.add(dtdTags);

		northPanel.add(new JLabel(" "));

		userTags = new JRadioButton("User "+ (this.isAttribute?"Attribute":"Element"), !first);
		userTags.addActionListener(this);

		northPanel.add(userTags);

		group.add(dtdTags);
		group.add(userTags);

		if (!first)
			dtdTags.setEnabled(false);

		centerPanel = new JPanel();

		field = new ClarkTextField();
		field.setPreferredSize(new Dimension(200, 22));

		field.setVisible(!first);

		label = new JLabel();
		if (validTags != null)
			label.setText("Valid " + (this.isAttribute?"Attributes":"Tags") + " :");
		else if (allTags != null)
			label.setText("All " + (this.isAttribute?"Attributes":"Tags") + " :");
		else
			label.setText("User " + (this.isAttribute?"Attribute":"Tag") + " :");

		centerPanel.add(label);
		centerPanel.add(field);

		centerPanel.add(new JLabel(" "));

		// The combo starts with the valid names when they are given, else with all names; with
		// both arrays null no selector is created at all.
		if (valid != null)
			selector = new JComboBox(valid);

		else if (allTags != null) {
			selector = new JComboBox(all);
			isShowingValid = false;
		}

		// The selector is sized and added only when an all-names array exists, and it starts
		// visible only in DTD mode.
		if (allTags != null) {
			selector.setVisible(first);
			selector.setPreferredSize(new Dimension(200, 22));

			centerPanel.add(selector);
		}

		JPanel southPanel = new JPanel();
		JButton okButton = new JButton("OK");
		okButton.addActionListener(this);
		okButton.setDefaultCapable(true);

		southPanel.add(okButton);
		if (isShowingValid && all!= null) {
			// showing valid tags and we have a complete dtd.
			valButton = new JButton("All " + (this.isAttribute?"Attributes":"Tags"));
			valButton.addActionListener(this);
			southPanel.add(valButton);
		}

		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		southPanel.add(cancel);

		// The Insert Comment button appears only in element dialogs opened with inComment set.
		if (inComment && !this.isAttribute) {
			JButton insertComment = new JButton("Insert Comment");
			insertComment.addActionListener(this);
			southPanel.add(insertComment);
		}

		// The content pane's default BorderLayout reads these region names.
		getContentPane().add("North",northPanel);
		getContentPane().add("Center",centerPanel);
		getContentPane().add("South",southPanel);

		getRootPane().setDefaultButton(okButton);

		pack();
		this.setLocationRelativeTo(ClarkEditor.clarkFrame);

		// Focus goes to whichever input is visible so the user can type or choose at once.
		if (selector != null && selector.isVisible())
			selector.requestFocus();
		else
			field.requestFocus();
	}

	/**
	 * The action command defaults to the button text, so every string tested here must match the
	 * labels set in the constructor and on valButton; the event's command is read rather than
	 * valButton's current text, so renaming the button in the Valid branch does not also fire the
	 * All branch.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getActionCommand().equals("DTD " + (this.isAttribute?"Attribute":"Element"))) {
			selector.setVisible(true);
			field.setVisible(false);
			if (isShowingValid)
				label.setText("Valid " + (this.isAttribute?"Attributes":"Tags") + " :");
			else
				label.setText("All " + (this.isAttribute?"Attributes":"Tags") + " :");
			if (valButton != null)
				valButton.setEnabled(true);
			selector.requestFocus();
			return;
		}
		// The selector may be null here when no DTD names were given.
		if (event.getActionCommand().equals("User " + (this.isAttribute?"Attribute":"Element"))) {
			if (selector != null)
				selector.setVisible(false);
			field.setVisible(true);
			label.setText("User " + (this.isAttribute?"Attribute":"Tag") + " :");
			if (valButton != null)
				valButton.setEnabled(false);
			field.requestFocus();
			return;
		}

		if (event.getActionCommand().equals("OK")) {
			if (userTags.isSelected()) {
				String text = field.getText().trim();
				// A blank or whitespace-only name shows an error and returns, which leaves the
				// dialog open for another try.
				if (text.length() == 0) {
					JOptionPane.showMessageDialog(this,
							"Empty names not allowed!",
							"Invalid " + (this.isAttribute?"attribute":"tag") + " name",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				// A result other than -1 is used as an index into text to show the offending
				// character.
				int p = Validator.testTagname(text);
				if (p != -1) {
					JOptionPane.showMessageDialog(this,
							"Invalid character in " + (this.isAttribute?"attribute":"tag") + " name '" + text +
							"' at position: " + p + ", char: '" + text.charAt(p) + "'!",
							"Invalid Character in " + (this.isAttribute?"attribute":"tag") + " name",
							JOptionPane.ERROR_MESSAGE);
					return;
				}

				result = text;
			}
			else {
				// In DTD mode the selected combo entry becomes the result.
				result = (String) selector.getSelectedItem();
			}
			this.dispose();
			return;
		}
		if (event.getActionCommand().equals("Cancel")) {
			this.dispose();
			return;
		}

		// Refills the combo in place and packs again so the dialog resizes to the new entries.
		if (event.getActionCommand().equals("Valid " + (this.isAttribute?"Attributes":"Tags"))) {
			selector.removeAllItems();
			for (int i = 0; i < valid.length; i++)
				selector.addItem(valid[i]);
			valButton.setText("All " + (this.isAttribute?"Attributes":"Tags"));
			label.setText("Valid " + (this.isAttribute?"Attributes":"Tags") + " :");
			isShowingValid = true;

			selector.requestFocus();
			this.pack();
		}
		if (event.getActionCommand().equals("All " + (this.isAttribute?"Attributes":"Tags"))) {
			selector.removeAllItems();
			for (int i = 0; i < all.length; i++)
				selector.addItem(all[i]);
			valButton.setText("Valid " + (this.isAttribute?"Attributes":"Tags"));
			label.setText("All " + (this.isAttribute?"Attributes":"Tags") + " :");
			isShowingValid = false;
			selector.requestFocus();
			this.pack();
		}

		if (event.getActionCommand().equals("Insert Comment")) {
			// Returns a fixed marker string instead of a name.
			result = "<!-->";
			this.dispose();
		}
	}

	/**
	 * A preselected name is put in the combo only when it exists (all not null) and always in the
	 * text field, so it shows in either mode; a result that trims to empty is returned as null.
	 */
	public String showDialog(String preselectedTagname) {
		if (preselectedTagname != null) {
			if (all != null)
				selector.setSelectedItem(preselectedTagname);
			field.setText(preselectedTagname);
		}
		super.setVisible(true);
		if (result != null && result.trim().length() == 0)
			return null;
		return result;
	}
}
