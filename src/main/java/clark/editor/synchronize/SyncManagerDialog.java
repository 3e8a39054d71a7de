/*
 * Lets the user add, edit and remove synchronization rules and, when opened for a document, tick
 * which rules that document follows. The table model wraps the shared SyncManager.rules list, so a
 * table row number is also an index into that list. Adding, editing and removing rules change the
 * shared state at once, even if the dialog is later cancelled. Only the document's set of ticked
 * rules waits for OK.
 */
package clark.editor.synchronize;

import clark.editor.ClarkEditor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Dialog over the synchronization rules: add, edit and remove them; given a document, it also
 * ticks which rules that document follows.
 */
public class SyncManagerDialog extends JDialog implements ActionListener
{
	private Long docIndex;
	private SyncManager sync = ClarkEditor.MEMORY.sync;
	private SyncTableModel model;
	private JTable table;

	public SyncManagerDialog(Long docIndex)
	{
		super(ClarkEditor.clarkFrame, docIndex == null ? "Sync Rules"
				: "Synchronize " + ClarkEditor.MEMORY.getDocumentDescription(docIndex) + " with ...", true);
		this.docIndex = docIndex;
		Vector docRules = docIndex == null ? new Vector() : sync.getRules(docIndex);
		// mask[i] ticks sync.rules[i] when the document already follows it; for rules A, B, C with
		// only C assigned this gives {false, false, true}, and with no document every entry stays
		// false.
		boolean[] mask = new boolean[sync.rules.size()];
		for (int i = 0; i < mask.length; i++)
			mask[i] = docRules.contains(sync.rules.get(i));
		model = new SyncTableModel(sync.rules, docIndex != null, mask);
		table = new JTable(model);

		JPanel buttons = new JPanel();
		String[] labels = docIndex == null ? new String[] {"Add", "Edit", "Remove", "Close"}
				: new String[] {"Add", "Edit", "Remove", "OK", "Cancel"};
		for (int i = 0; i < labels.length; i++)
		{
			JButton b = new JButton(labels[i]);
			b.addActionListener(this);
			buttons.add(b);
		}
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(550, 300);
		setLocationRelativeTo(getOwner());
	}

	public void actionPerformed(ActionEvent ae)
	{
		String cmd = ae.getActionCommand();
		// A row of -1 means nothing is selected, so Edit and Remove then do nothing.
		int row = table.getSelectedRow();
		if (cmd.equals("Add"))
		{
			String name = JOptionPane.showInputDialog(this, "Rule name:", "New Sync Rule", JOptionPane.QUESTION_MESSAGE);
			if (name == null || name.trim().length() == 0)
				return;
			// Names are compared after trimming, so " A" clashes with an existing rule "A" before
			// the editor opens.
			for (int i = 0; i < sync.rules.size(); i++)
				if (((SyncRule)sync.rules.get(i)).getName().equals(name.trim()))
				{
					JOptionPane.showMessageDialog(this, "A rule with this name already exists !", "Error !", JOptionPane.ERROR_MESSAGE);
					return;
				}
			SyncRuleEditor ed = new SyncRuleEditor(this, name.trim());
			ed.setVisible(true);
			if (ed.getResultRule() == null)
				return;
			sync.rules.add(ed.getResultRule());
			// The new rule was appended to the list, so its row index is the last one.
			model.addRow(sync.rules.size() - 1);
		}
		else if (cmd.equals("Edit") && row >= 0)
		{
			SyncRule old = (SyncRule)sync.rules.get(row);
			SyncRuleEditor ed = new SyncRuleEditor(this, old, old.getName());
			ed.setVisible(true);
			SyncRule rule = ed.getResultRule();
			// The rule object is kept, so the documents it is assigned to follow the change.
			if (rule != null && rule != old)
			{
				old.migrateTo(rule);
				model.fireTableRowsUpdated(row, row);
			}
		}
		else if (cmd.equals("Remove") && row >= 0)
		{
			// This also drops the rule from every document that follows it, not only from this
			// dialog's document.
			sync.removeRule((SyncRule)sync.rules.get(row));
			model.removeRow(row);
		}
		else if (cmd.equals("OK"))
		{
			// OK exists only when the dialog was opened for a document, so docIndex is not null
			// here.
			sync.setRules(docIndex, model.getSelectedRules());
			dispose();
		}
		else if (cmd.equals("Close") || cmd.equals("Cancel"))
		{
			dispose();
		}
	}
}
