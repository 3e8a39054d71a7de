package clark.extract;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Settings of the table view: how many characters of the left and right contexts are shown. OK
 * applies them to the table of the parent dialog.
 */
public class TableWidthDialog extends JDialog implements ActionListener {

	private TableViewDialog parent;
	private SpinnerNumberModel left = new SpinnerNumberModel(30, 1, 10000, 1);
	private SpinnerNumberModel right = new SpinnerNumberModel(30, 1, 10000, 1);
	private JSpinner[] spinners = {new JSpinner(left), new JSpinner(right)};

	public TableWidthDialog(TableViewDialog parent) {
		super(parent, "Table View Settings", true);
		this.parent = parent;
		JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
		fields.setBorder(BorderFactory.createTitledBorder("Shown characters"));
		fields.add(new JLabel("Left Context : "));
		fields.add(spinners[0]);
		fields.add(new JLabel("Right Context : "));
		fields.add(spinners[1]);
		JPanel buttons = new JPanel();
		JButton ok = new JButton("OK");
		ok.addActionListener(this);
		buttons.add(ok);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		buttons.add(cancel);
		getRootPane().setDefaultButton(ok);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}

	/** Shows the widths the table uses now; the model exists only once the table view is built. */
	public void setVisible(boolean vis) {
		if (vis) {
			left.setValue(new Integer(parent.getModel().getLCWidth()));
			right.setValue(new Integer(parent.getModel().getRCWidth()));
			setLocationRelativeTo(parent);
		}
		super.setVisible(vis);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("OK")) {
			// a number typed but not yet committed counts too
			for (int i = 0; i < spinners.length; i++)
				try {
					spinners[i].commitEdit();
				} catch (java.text.ParseException ex) {
				}
			parent.getModel().setWidths(left.getNumber().intValue(), right.getNumber().intValue());
			parent.resizeLeft();
			parent.resizeRight();
			parent.getTable().revalidate();
		}
		dispose();
	}
}
