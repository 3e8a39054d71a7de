/*
 * Keeps a browser-like history of the document keys made current, with a position in it.
 * updateHistory appends keys; the back and forward buttons and the combo move the position and
 * activate that document's frame. Before each rebuild of the combo, refresh drops keys whose
 * documents have no info in memory any more. The navigating flag is raised while the bar itself
 * changes the combo or activates a frame, so the action events and history updates this causes are
 * ignored.
 */
package clark.editor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * The navigation bar over the tree pane: the documents made current in turn, with back and
 * forward buttons and a list to go to any of them that is still open.
 */
public class NaviBar extends JPanel implements ActionListener {

	private static final int MAX_HISTORY = 30;

	/** document keys, oldest first */
	private Vector history = new Vector();
	private int position = -1;
	private boolean navigating = false;
	private JButton back, forward;
	private JComboBox list = new JComboBox();

	public NaviBar() {
		super(new BorderLayout());
		back = button("resources/pic/left.gif", "Back", "Previous document");
		forward = button("resources/pic/right.gif", "Forward", "Next document");
		JPanel buttons = new JPanel(new BorderLayout());
		buttons.add(back, BorderLayout.WEST);
		buttons.add(forward, BorderLayout.EAST);
		add(buttons, BorderLayout.WEST);
		list.addActionListener(this);
		add(list, BorderLayout.CENTER);
		setVisible(ClarkEditor.SYSINFO.isNaviVisible());
		refresh();
	}

	private JButton button(String pic, String command, String tip) {
		JButton b = new JButton(ClarkEditor.jarLoader.loadPic(pic));
		b.setPreferredSize(new Dimension(26, 22));
		b.setActionCommand(command);
		b.setToolTipText(tip);
		b.addActionListener(this);
		return b;
	}

	/** The document doc became the current one. */
	public void updateHistory(Long doc) {
		if (doc == null || navigating)
			return;
		if (position >= 0 && doc.equals(history.get(position))) {
			refresh();
			return;
		}
		// Entries after the position are dropped and an older copy of doc is removed, so each key
		// appears once: history A,B,C at B with doc A becomes B,A at position 1.
		history.setSize(position + 1);
		history.remove(doc);
		history.add(doc);
		if (history.size() > MAX_HISTORY)
			history.remove(0);
		position = history.size() - 1;
		refresh();
	}

	private boolean isOpen(Long doc) {
		return ClarkEditor.MEMORY.getDocumentInfo(doc) != null;
	}

	private void refresh() {
		for (int i = history.size() - 1; i >= 0; i--)
			if (!isOpen((Long) history.get(i))) {
				// Removing an entry at or before the position shifts the position down one: A,B,C
				// at C with B closed gives A,C, still at C.
				history.remove(i);
				if (position >= i)
					position--;
			}
		if (position < 0 && history.size() > 0)
			position = 0;
		// The combo fires action events while it is refilled and reselected; the flag makes
		// actionPerformed ignore them.
		navigating = true;
		list.removeAllItems();
		for (int i = 0; i < history.size(); i++)
			list.addItem(ClarkEditor.MEMORY.getDocumentDescription((Long) history.get(i)));
		if (position >= 0)
			list.setSelectedIndex(position);
		navigating = false;
		back.setEnabled(position > 0);
		forward.setEnabled(position < history.size() - 1);
	}

	private void go(int index) {
		if (index < 0 || index >= history.size())
			return;
		position = index;
		navigating = true;
		ClarkEditor.clarkFrame.treeDesktop.activateDocFrame((Long) history.get(index));
		navigating = false;
		refresh();
	}

	public void actionPerformed(ActionEvent e) {
		if (navigating)
			return;
		int picked = list.getSelectedIndex();
		// The picked key is read before refresh, which refills the combo and resets its selection;
		// indexOf then finds the key in the pruned history, or gives -1 so go does nothing.
		Object doc = picked >= 0 && picked < history.size() ? history.get(picked) : null;
		refresh();
		if (e.getSource() == list)
			go(history.indexOf(doc));
		else if (e.getActionCommand().equals("Back"))
			go(position - 1);
		else
			go(position + 1);
	}
}
