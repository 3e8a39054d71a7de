/*
 * Non-modal dialog that shows the virtual machine's used, free, total and maximum memory in KB,
 * together with the counts of open documents and compiled DTDs from ClarkEditor.MEMORY. The values
 * are read once when it opens and again on Refresh or after Run CG, which calls ClarkEditor.runGC
 * first; they do not update by themselves.
 */
package clark.editor;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog with the memory of the virtual machine (used, free, total, maximum) and what the
 * system holds in it: open documents and compiled DTDs. The collector can be run from it.
 */
public class MemoryStatus extends JDialog implements ActionListener {

	private JLabel used = new JLabel(), free = new JLabel(), total = new JLabel(),
		max = new JLabel(), docs = new JLabel(), dtds = new JLabel();

	public MemoryStatus() {
		super(ClarkEditor.clarkFrame, "Memory Status", false);
		JPanel values = new JPanel(new GridLayout(6, 2, 10, 2));
		values.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		String[] names = {"Used memory:", "Free memory:", "Total memory:", "Maximum memory:",
			"Open documents:", "Compiled DTDs:"};
		// The captions in names and these value labels are paired by index, so both arrays must
		// keep the same order.
		JLabel[] labels = {used, free, total, max, docs, dtds};
		for (int i = 0; i < names.length; i++) {
			values.add(new JLabel(names[i]));
			values.add(labels[i]);
		}
		getContentPane().add(values, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		String[] commands = {"Run CG", "Refresh", "Close"};
		for (int i = 0; i < commands.length; i++) {
			JButton b = new JButton(commands[i]);
			b.addActionListener(this);
			buttons.add(b);
		}
		getContentPane().add(buttons, BorderLayout.SOUTH);
		refresh();
		pack();
		setLocationRelativeTo(ClarkEditor.clarkFrame);
	}

	/**
	 * Shifting by 10 divides by 1024 and drops the remainder: 1,572,864 bytes gives 1536 KB.
	 */
	private static String kb(long bytes) {
		return (bytes >> 10) + " KB";
	}

	private void refresh() {
		Runtime rt = Runtime.getRuntime();
		// Runtime reports no used figure, so it is derived as total minus free.
		used.setText(kb(rt.totalMemory() - rt.freeMemory()));
		free.setText(kb(rt.freeMemory()));
		total.setText(kb(rt.totalMemory()));
		max.setText(kb(rt.maxMemory()));
		docs.setText("" + ClarkEditor.MEMORY.getDocCount());
		dtds.setText("" + ClarkEditor.MEMORY.getDTDCount());
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Close")) {
			dispose();
			return;
		}
		if (e.getActionCommand().equals("Run CG"))
			ClarkEditor.runGC();
		refresh();
	}
}
