/*
 * Shows a list of document names with Add, Remove and Clear buttons beside it, and the caller
 * reads the final list through useWhat, in list order. All three buttons report to
 * actionPerformed, which tells them apart by their label. Add opens the document manager in select
 * mode, handing it futureFiles when one was given, and appends each chosen name that is not yet
 * listed.
 */
package clark.internalFiles;

import clark.multiApply.MDefs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

/**
 * Panel of a dialog that lists the internal documents to work on, as "[corpus] document" names,
 * chosen with the document manager. Documents in futureFiles may be chosen before they exist.
 */
public class DocPanel extends JPanel implements ActionListener {

	private DefaultListModel docs = new DefaultListModel();
	private JList list = new JList(docs);
	/**
	 * When null, the dialog is opened without it.
	 */
	private HashSet futureFiles;

	public DocPanel(JDialog owner) {
		this(owner, null, null);
	}

	public DocPanel(JDialog owner, HashSet futureFiles, LinkedList initialDocs) {
		super(new BorderLayout());
		this.futureFiles = futureFiles;
		if (initialDocs != null) {
			for (int i = 0; i < initialDocs.size(); i++)
				docs.addElement(initialDocs.get(i));
		}
		JScrollPane scrollPane = new JScrollPane(list);
		scrollPane.setPreferredSize(new Dimension(300, 120));
		add(scrollPane, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new GridLayout(3, 1, 2, 2));
		buttons.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		String[] labels = {"Add Documents", "Remove Documents", "Clear All"};
		for (int i = 0; i < labels.length; i++) {
			JButton button = new JButton(labels[i]);
			button.setMargin(new Insets(0, 0, 0, 0));
			// The action command of a button defaults to its label, so these labels must match the
			// strings that actionPerformed compares against.
			button.addActionListener(this);
			buttons.add(button);
		}
		JPanel east = new JPanel();
		east.add(buttons);
		add(east, BorderLayout.EAST);
		setBorder(new TitledBorder("Internal Documents"));
	}

	public void actionPerformed(ActionEvent evt) {
		String command = evt.getActionCommand();
		if (command.equals("Add Documents")) {
			FileManagerDialog dlg = futureFiles != null ?
				new FileManagerDialog(DocumentUtils.SELECT_DIALOG, MDefs.DIALOG_DOCUMENT_MANAGER, futureFiles) :
				new FileManagerDialog(DocumentUtils.SELECT_DIALOG, MDefs.DIALOG_DOCUMENT_MANAGER);
			dlg.setVisible(true);
			String[] names = dlg.getChosenDocs();
			String[] corpora = dlg.getChosenCorpuses();
			// corpora[i] belongs to names[i] by position; a null names array adds nothing.
			for (int i = 0; names != null && i < names.length; i++) {
				// Not yet existing documents come without a corpus and are kept by name alone.
				String name = corpora == null ? names[i] : DocumentUtils.unifyCorpusAndDoc(corpora[i], names[i]);
				// A name already listed is not added again.
				if (!docs.contains(name))
					docs.addElement(name);
			}
		} else if (command.equals("Remove Documents")) {
			int[] rows = list.getSelectedIndices();
			// JList returns the selected indices in ascending order, so removal runs from the last
			// one back: with rows 1 and 3 selected, removing 1 first would shift the row at 3 to 2
			// and the wrong row would go.
			for (int i = rows.length - 1; i >= 0; i--)
				docs.remove(rows[i]);
		} else if (command.equals("Clear All")) {
			docs.clear();
		}
	}

	/**
	 * The listed documents, as "[corpus] document" names.
	 */
	public LinkedList useWhat() {
		LinkedList result = new LinkedList();
		for (int i = 0; i < docs.size(); i++)
			result.add(docs.get(i));
		return result;
	}
}
