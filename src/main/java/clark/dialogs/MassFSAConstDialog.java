/*
 * A modal dialog that lists the stored regular expression constraints, all of them selected at the
 * start. On Apply, each chosen constraint's XPath is evaluated from the root given to the
 * constructor. The selected nodes go to FSConstrainer.applyConstraint, which adds the failing
 * nodes and messages to shared lists. The dialog then closes, and FSConstrainer.showInvalid shows
 * the total and the messages.
 */
package clark.dialogs;

import clark.constraints.fsaConstraints.FSConstrainer;
import clark.constraints.fsaConstraints.FSConstraint;
import clark.constraints.fsaConstraints.FSConstraintsManager;
import clark.editor.ClarkEditor;
import clark.loader.DefaultFileFilter;
import clark.w3c.dom.Element;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Applies chosen regular expression constraints to a whole document: each constraint checks the
 * nodes its XPath selects under the root. The nodes that do not match are listed and the first
 * is selected in the tree.
 */
public class MassFSAConstDialog extends JDialog implements ActionListener {
	/**
	 * The root of the document under check, fixed at construction; every XPath in Apply is
	 * evaluated from it.
	 */
	private Element root;
	private JList list;

	public MassFSAConstDialog(ClarkEditor editor, Element root) {
		super(editor, "Apply Regular Expression Constraints", true);
		this.root = root;
		Vector constraints = FSConstraintsManager.readConstraints(ClarkEditor.FSA_CONSTRAINT_MEMORY_FILE, DefaultFileFilter.UTF_16BE, true);
		// readConstraints may return null. An empty Vector keeps the list usable, and Apply then
		// reports that nothing is chosen.
		list = new JList(constraints == null ? new Vector() : constraints);
		// Everything is preselected, so Apply checks all constraints unless the user narrows the
		// choice. The guard skips an empty list, where the interval would run from 0 to -1.
		if (list.getModel().getSize() > 0) {
			list.setSelectionInterval(0, list.getModel().getSize() - 1);
		}
		JScrollPane pane = new JScrollPane(list);
		pane.setPreferredSize(new Dimension(450, 200));
		JPanel buttons = new JPanel();
		String[] labels = {"Apply", "Close"};
		for (int i = 0; i < labels.length; i++) {
			JButton b = new JButton(labels[i]);
			b.addActionListener(this);
			buttons.add(b);
		}
		getContentPane().add(new JLabel(" Constraints to apply:"), BorderLayout.NORTH);
		getContentPane().add(pane, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(editor);
	}

	public void actionPerformed(ActionEvent e) {
		// Any command other than Close is handled as Apply.
		if (e.getActionCommand().equals("Close")) {
			dispose();
			return;
		}
		Object[] chosen = list.getSelectedValues();
		if (chosen.length == 0) {
			JOptionPane.showMessageDialog(this, "There are no Regular Expression Constraints chosen!",
					"No Constraints", JOptionPane.ERROR_MESSAGE);
			return;
		}
		LinkedList invalid = new LinkedList();
		StringBuffer messages = new StringBuffer();
		for (int i = 0; i < chosen.length; i++) {
			FSConstraint c = (FSConstraint) chosen[i];
			LinkedList targets;
			try {
				// An XPath that fails to evaluate is reported and its constraint skipped; the
				// other constraints still run.
				targets = MainXPath.processXPath(c.getXPath(), root);
			} catch (Exception ex) {
				messages.append("Constraint '" + c + "': invalid XPath " + ex.getMessage() + "\n");
				continue;
			}
			FSConstrainer.applyConstraint(c, targets, invalid, messages);
		}
		dispose();
		// The summary goes before the per-constraint messages, such as "2 nodes NOT valid." when
		// invalid holds two nodes.
		messages.insert(0, invalid.size() == 0 ? "All nodes are valid.\n" : invalid.size() + " nodes NOT valid.\n");
		FSConstrainer.showInvalid("Regular Expression Constraints", invalid, messages.toString());
	}
}
