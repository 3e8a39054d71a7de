/*
 * Builds and shows a modeless dialog with one read-only text block: for each selected tree path,
 * the XPath of its last node, then that node's errors of all kinds, indented, or a no-errors line.
 */
package clark.editor.XMLMessage;

import clark.editor.ClarkEditor;
import clark.statistics.NodeInfo;
import clark.validator.Errors;
import clark.w3c.dom.Node;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.tree.TreePath;

/**
 * Shows the validation errors of the nodes selected in the tree, each under its XPath.
 */
public class ErrorsInfoDialog extends JDialog {

	public ErrorsInfoDialog(TreePath[] selections) {
		super(ClarkEditor.clarkFrame, "Errors Info", false);
		Errors errors = ClarkEditor.MEMORY.getDocumentErrors(ClarkEditor.MEMORY.getCurrent());
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < selections.length; i++) {
			Node node = (Node) selections[i].getLastPathComponent();
			text.append(NodeInfo.evalXPathExpr(node)).append('\n');
			// With no error data for the current document, every node gets the no-errors line;
			// only the first row of the returned table is printed.
			Object[][] found = errors == null ? null : errors.getErrorsForNode(node, Errors.ALL);
			if (found == null)
				text.append("    no errors\n");
			else
				for (int j = 0; j < found[0].length; j++)
					text.append("    ").append(found[0][j]).append('\n');
		}
		JTextArea area = new JTextArea(text.toString());
		area.setEditable(false);
		area.setFont(ClarkEditor.SYSINFO.getErrorMessagesFont());
		// Puts the caret at the start, so the scroll pane opens at the top of the text.
		area.setCaretPosition(0);
		JScrollPane scroll = new JScrollPane(area);
		scroll.setPreferredSize(new Dimension(500, 250));
		getContentPane().add(scroll, BorderLayout.CENTER);
		JButton close = new JButton("Close");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel south = new JPanel();
		south.add(close);
		getContentPane().add(south, BorderLayout.SOUTH);
		// pack sizes the dialog from the scroll pane's preferred 500 by 250 before it is centered
		// on the main frame.
		pack();
		setLocationRelativeTo(ClarkEditor.clarkFrame);
		setVisible(true);
	}
}
