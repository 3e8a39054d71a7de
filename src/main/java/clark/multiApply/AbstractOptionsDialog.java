/*
 * Opens a modal dialog on the output options of a multiple apply. The constructor reads the
 * current state from the tool dialog's documents panel, builds two button groups (output and mode)
 * and two check boxes, and shows itself. While it is open, actionPerformed handles every click:
 * Cancel closes it, the radio buttons only refresh which fields are enabled, and OK checks the
 * input, writes it all back with setOptions and marks the panel modified.
 */
package clark.multiApply;

import clark.editor.ClarkTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Modal dialog of the output options of a multiple apply: separate or united result, new
 * documents (with a name extension) or overwritten sources, saving unchanged results and
 * replacing existing documents. It opens on construction and hands the choice to the
 * documents panel of the tool dialog.
 */
public class AbstractOptionsDialog extends JDialog implements ActionListener {

	private AbstractMultiApply parent;
	private DocPanelHI docPanel;

	private JRadioButton separate, united, createNew, overwriteMode;
	private ClarkTextField unionName, extension;
	private JCheckBox saveCheck, overwriteCheck;

	public AbstractOptionsDialog(AbstractMultiApply parent) {
		super(parent, "Options", true);
		this.parent = parent;
		docPanel = parent.getDocPanel();

		// Each radio button starts selected only if the panel's stored state matches it; the
		// ButtonGroup then keeps at most one selected per group.
		separate = new JRadioButton("Separate documents", docPanel.getStateOutput() == MDefs.OUTPUT_SEPARATE);
		united = new JRadioButton("United document, named:", docPanel.getStateOutput() == MDefs.OUTPUT_UNITED);
		ButtonGroup group = new ButtonGroup();
		group.add(separate);
		group.add(united);
		// Some tools do not allow a united result, so the button is greyed out for them.
		united.setEnabled(!SIProvider.getDisableUnion(parent.getToolID()));
		unionName = new ClarkTextField(20);
		unionName.setText(docPanel.getNameText());

		createNew = new JRadioButton("Create new documents, extension:", docPanel.getStateMode() == MDefs.MODE_CREATENEW);
		overwriteMode = new JRadioButton("Overwrite the source documents", docPanel.getStateMode() == MDefs.MODE_OVERWRITE);
		group = new ButtonGroup();
		group.add(createNew);
		group.add(overwriteMode);
		extension = new ClarkTextField(20);
		extension.setText(docPanel.getExtensionText());

		saveCheck = new JCheckBox("Save the results of unchanged documents too", docPanel.getSaveOption());
		overwriteCheck = new JCheckBox("Replace existing result documents", docPanel.getOverwriteOption());

		separate.addActionListener(this);
		united.addActionListener(this);
		createNew.addActionListener(this);
		overwriteMode.addActionListener(this);

		JPanel output = new JPanel(new GridLayout(2, 1));
		output.setBorder(BorderFactory.createTitledBorder("Output"));
		output.add(row(separate, null));
		output.add(row(united, unionName));

		JPanel mode = new JPanel(new GridLayout(2, 1));
		mode.setBorder(BorderFactory.createTitledBorder("Mode"));
		mode.add(row(createNew, extension));
		mode.add(row(overwriteMode, null));

		JPanel checks = new JPanel(new GridLayout(2, 1));
		checks.setBorder(BorderFactory.createTitledBorder("Saving"));
		checks.add(row(saveCheck, null));
		checks.add(row(overwriteCheck, null));

		JPanel center = new JPanel(new GridLayout(3, 1));
		center.add(output);
		center.add(mode);
		center.add(checks);

		JPanel buttons = new JPanel();
		JButton ok = new JButton("OK");
		ok.addActionListener(this);
		buttons.add(ok);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		buttons.add(cancel);
		getRootPane().setDefaultButton(ok);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Runs before showing so the enabled fields already match the initial selection; otherwise
		// they would only update after the first click.
		updateEnabled();
		pack();
		setLocationRelativeTo(parent);
		// The dialog is modal, so this call blocks until dispose, and the constructor returns only
		// after the user has closed the dialog.
		setVisible(true);
	}

	private JPanel row(Component first, Component second) {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p.add(first);
		if (second != null)
			p.add(second);
		return p;
	}

	/** The mode means nothing for a united result, the extension only for new documents. */
	private void updateEnabled() {
		boolean isSeparate = separate.isSelected();
		unionName.setEnabled(!isSeparate);
		createNew.setEnabled(isSeparate);
		// Overwriting also needs the tool to allow it, so a separate output does not by itself
		// enable this button.
		overwriteMode.setEnabled(isSeparate && SIProvider.canOverwrite(parent.getToolID()));
		extension.setEnabled(isSeparate && createNew.isSelected());
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// Cancel leaves the documents panel untouched, so every edit made in the dialog is
		// dropped.
		if (cmd.equals("Cancel")) {
			dispose();
			return;
		}
		// Radio buttons use their labels as action commands, which match neither word, so any
		// radio click ends up here.
		if (!cmd.equals("OK")) {
			updateEnabled();
			return;
		}
		int outputState = separate.isSelected() ? MDefs.OUTPUT_SEPARATE : MDefs.OUTPUT_UNITED;
		String name = unionName.getText().trim();
		// A united result needs a name. The dialog stays open with the error shown, so the user
		// can correct it.
		if (outputState == MDefs.OUTPUT_UNITED && name.length() == 0) {
			JOptionPane.showMessageDialog(this, "Please, enter a name for the united document!",
					"No Name", JOptionPane.ERROR_MESSAGE);
			return;
		}
		String ext = extension.getText().trim();
		// An empty extension is replaced by the tool's default suffix, so a new document never
		// gets an empty extension.
		if (ext.length() == 0)
			ext = SIProvider.getExtensionSufix(parent.getToolID());
		// Read even when the result is united and both mode buttons are disabled; it is then the
		// selection left from before.
		int modeState = createNew.isSelected() ? MDefs.MODE_CREATENEW : MDefs.MODE_OVERWRITE;
		docPanel.setOptions(outputState, name, modeState, ext, saveCheck.isSelected(), overwriteCheck.isSelected());
		docPanel.setModified(true);
		dispose();
	}
}
