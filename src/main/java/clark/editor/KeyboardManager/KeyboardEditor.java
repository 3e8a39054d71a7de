/*
 * Modal dialog that edits a working copy of all auxiliary keyboards and the switch hot keys, and
 * writes them back to KeyboardManager only on OK. The keys table shows one row per printable ASCII
 * key of the keyboard chosen in the combo box. storeShown folds the table back into the working
 * copy before another keyboard is shown and before saving. The character table beside it pages
 * through character codes 120 at a time, and a double click copies a character into the selected
 * key row. On OK the working copy replaces the stored keyboards and is saved, then the active
 * keyboard and the hot keys are applied.
 */
package clark.editor.KeyboardManager;

import clark.common.UnifiedTableModel;
import clark.editor.ClarkEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Editor of the auxiliary keyboards: for the chosen keyboard, the character each Latin key gives.
 * Characters can be typed or picked from the character table. It also sets the active keyboard
 * and the hot keys. Nothing is kept before OK.
 */
public class KeyboardEditor extends JDialog implements ActionListener {

	/** Latin keys offered: the printable ASCII characters. */
	private static final char FIRST = '!', LAST = '~';
	/**
	 * HOT_NAMES and HOT_CODES are parallel by index; -1 marks "None".
	 */
	private static final String[] HOT_NAMES = {"None", "Ctrl", "Shift", "Alt"};
	private static final int[] HOT_CODES = {-1, KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_ALT};

	/**
	 * Keyboard name to a Hashtable of Character to Character; edits stay here and reach
	 * KeyboardManager.keyboards only on OK.
	 */
	private Hashtable working = new Hashtable();
	private String activeName;
	private JComboBox names;
	private JLabel activeLabel = new JLabel();
	private UnifiedTableModel keysModel;
	private JTable keysTable;
	private UnifiedTableModel previewModel;
	private JTable preview;
	private int codePage = 0;
	private JComboBox mainHot, auxHot;
	/**
	 * Name of the keyboard whose rows are in the keys table; while it is null, storeShown does
	 * nothing.
	 */
	private String shown = null;

	public KeyboardEditor(Frame owner, String kbdName, Font font) {
		super(owner, "Keyboards", true);
		activeName = kbdName;
		// Each inner map is copied into a new Hashtable, so changes and removals made here leave
		// the stored keyboards untouched until OK.
		for (Enumeration en = KeyboardManager.keyboards.keys(); en.hasMoreElements();) {
			String name = (String) en.nextElement();
			working.put(name, new Hashtable((Hashtable) KeyboardManager.keyboards.get(name)));
		}

		JPanel north = new JPanel();
		names = new JComboBox(new Vector(KeyboardManager.getNames()));
		names.addActionListener(this);
		north.add(new JLabel("Keyboard:"));
		north.add(names);
		north.add(button("New"));
		north.add(button("Remove"));
		north.add(button("Activate"));
		north.add(activeLabel);
		getContentPane().add(north, BorderLayout.NORTH);

		keysModel = new UnifiedTableModel(new Vector(), new String[] {"Latin", "Auxiliary"});
		keysModel.setColumnEditable(1, true);
		keysTable = new JTable(keysModel);
		keysTable.setFont(font);
		keysTable.setRowHeight(Math.max(keysTable.getRowHeight(), font.getSize() + 6));
		JScrollPane keysScroll = new JScrollPane(keysTable);
		keysScroll.setPreferredSize(new Dimension(200, 320));
		keysScroll.setBorder(BorderFactory.createTitledBorder("Keys"));
		getContentPane().add(keysScroll, BorderLayout.WEST);

		previewModel = new UnifiedTableModel(preparePreviewModel(codePage),
			new String[] {"Code", "+0", "+1", "+2", "+3", "+4", "+5", "+6", "+7", "+8", "+9"});
		preview = new JTable(previewModel);
		preview.setFont(font);
		preview.setRowHeight(keysTable.getRowHeight());
		preview.setRowSelectionAllowed(false);
		preview.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int col = preview.columnAtPoint(e.getPoint());
				int row = preview.rowAtPoint(e.getPoint());
				int target = keysTable.getSelectedRow();
				// col > 0 skips the Code column, and a key row must be selected to receive the
				// character.
				if (e.getClickCount() > 1 && col > 0 && row >= 0 && target >= 0) {
					keysModel.setValueAt(preview.getValueAt(row, col).toString(), target, 1);
					keysModel.fireTableCellUpdated(target, 1);
				}
			}
		});
		JPanel center = new JPanel(new BorderLayout());
		center.setBorder(BorderFactory.createTitledBorder("Characters (double click to assign)"));
		center.add(new JScrollPane(preview), BorderLayout.CENTER);
		JPanel pages = new JPanel();
		pages.add(button("Previous Page"));
		pages.add(button("Next Page"));
		center.add(pages, BorderLayout.SOUTH);
		getContentPane().add(center, BorderLayout.CENTER);

		JPanel south = new JPanel();
		mainHot = new JComboBox(HOT_NAMES);
		auxHot = new JComboBox(HOT_NAMES);
		mainHot.setSelectedIndex(hotIndex(KeyboardManager.getMainKey()));
		auxHot.setSelectedIndex(hotIndex(KeyboardManager.getAuxKey()));
		south.add(new JLabel("Switch keys:"));
		south.add(mainHot);
		south.add(new JLabel("+"));
		south.add(auxHot);
		south.add(button("OK"));
		south.add(button("Cancel"));
		getContentPane().add(south, BorderLayout.SOUTH);

		// Selecting an item fires the combo box's action listener, this dialog, which fills the
		// keys table through showKeyboard; an unknown kbdName falls back to the first name.
		if (names.getItemCount() > 0)
			names.setSelectedItem(working.containsKey(kbdName) ? kbdName : names.getItemAt(0));
		showActive();
		pack();
		setLocationRelativeTo(owner);
		// The dialog is modal, so setVisible blocks and the constructor returns only after OK or
		// Cancel has disposed it.
		setVisible(true);
	}

	private JButton button(String text) {
		JButton b = new JButton(text);
		b.addActionListener(this);
		return b;
	}

	/**
	 * Maps a key code to its combo index; a code not in HOT_CODES, such as AltGr, shows as "None".
	 */
	private static int hotIndex(int code) {
		for (int i = 0; i < HOT_CODES.length; i++)
			if (HOT_CODES[i] == code)
				return i;
		return 0;
	}

	private void showActive() {
		activeLabel.setText("Active: " + (activeName == null || activeName.length() == 0 ? "none" : activeName));
	}

	/**
	 * Rows of 10 character codes from codePage on, 12 rows: the first cell is the code of the row,
	 * the others the characters.
	 */
	public static Vector preparePreviewModel(int codePage) {
		Vector rows = new Vector();
		for (int r = 0; r < 12; r++) {
			Vector row = new Vector();
			// Example: with codePage 120, row 2 has base 140 and shows the characters of codes 140
			// to 149.
			int base = codePage + r * 10;
			row.add(new Integer(base));
			for (int c = 0; c < 10; c++)
				row.add(String.valueOf((char) (base + c)));
			rows.add(row);
		}
		return rows;
	}

	/** Stores the table of the keyboard shown into the working copy. */
	private void storeShown() {
		// A pending cell edit is committed first; otherwise the value typed last would not be in
		// the model.
		if (keysTable.isEditing())
			keysTable.getCellEditor().stopCellEditing();
		if (shown == null || !working.containsKey(shown))
			return;
		Hashtable map = new Hashtable();
		for (int i = 0; i < keysModel.getRowCount(); i++) {
			String aux = (String) keysModel.getValueAt(i, 1);
			String lat = (String) keysModel.getValueAt(i, 0);
			// Rows with an empty cell or a character equal to the Latin key are left out, so the
			// map holds only real changes. Only the first character of each cell is kept, so "xy"
			// stores 'x'.
			if (aux != null && aux.length() > 0 && !aux.equals(lat))
				map.put(new Character(lat.charAt(0)), new Character(aux.charAt(0)));
		}
		working.put(shown, map);
	}

	private void showKeyboard(String name) {
		storeShown();
		shown = name;
		Vector rows = new Vector();
		Hashtable map = name == null ? null : (Hashtable) working.get(name);
		// With no map, as after the last keyboard is removed, the table is emptied.
		if (map != null)
			for (char c = FIRST; c <= LAST; c++) {
				Vector row = new Vector();
				row.add(String.valueOf(c));
				Character aux = (Character) map.get(new Character(c));
				row.add(aux == null ? "" : aux.toString());
				rows.add(row);
			}
		keysModel.setData(rows);
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (e.getSource() == names) {
			showKeyboard((String) names.getSelectedItem());
		} else if (cmd.equals("New")) {
			String name = JOptionPane.showInputDialog(this, "Name of the new keyboard:");
			if (name == null || name.trim().length() == 0)
				return;
			name = name.trim();
			if (working.containsKey(name)) {
				JOptionPane.showMessageDialog(this, "This name is already in use!", "Invalid Name", JOptionPane.ERROR_MESSAGE);
				return;
			}
			working.put(name, new Hashtable());
			names.addItem(name);
			names.setSelectedItem(name);
		} else if (cmd.equals("Remove")) {
			String name = (String) names.getSelectedItem();
			if (name == null)
				return;
			// Clearing shown first keeps a later storeShown from writing the table back under the
			// removed name.
			shown = null;
			working.remove(name);
			names.removeItem(name);
			// Removing the active keyboard leaves none active, since activateKBD treats the empty
			// name as none.
			if (name.equals(activeName))
				activeName = "";
			if (names.getItemCount() == 0)
				showKeyboard(null);
			showActive();
		} else if (cmd.equals("Activate")) {
			if (names.getSelectedItem() != null)
				activeName = (String) names.getSelectedItem();
			showActive();
		} else if (cmd.equals("Previous Page") || cmd.equals("Next Page")) {
			// Pages move by 120 codes, the 12 rows of 10 shown. Previous stops at 0. Next runs
			// while the start is below 64000, so the last page starts at 64080 (63960 + 120) and
			// shows codes up to 64199.
			if (cmd.startsWith("Previous") ? codePage >= 120 : codePage < 64000) {
				codePage += cmd.startsWith("Previous") ? -120 : 120;
				previewModel.setData(preparePreviewModel(codePage));
			}
		} else if (cmd.equals("OK")) {
			storeShown();
			// The working table itself becomes the stored one; it was already a copy.
			KeyboardManager.keyboards = working;
			KeyboardManager.dumpKbds();
			KeyboardManager.activateKBD(activeName, false);
			int main = HOT_CODES[mainHot.getSelectedIndex()];
			int aux = HOT_CODES[auxHot.getSelectedIndex()];
			// An auxiliary key chosen alone becomes the lone main key: None + Shift gives main
			// Shift and aux -1. With both set to None, main stays -1 and the hot keys are left
			// unchanged.
			if (main == -1) {
				main = aux;
				aux = -1;
			}
			// The keys are set and passed to SYSINFO only when they differ from the current ones.
			if (main != -1 && (main != KeyboardManager.getMainKey() || aux != KeyboardManager.getAuxKey())) {
				KeyboardManager.setKeys(main, aux);
				ClarkEditor.SYSINFO.updateHotKeys(main, aux);
			}
			dispose();
		} else if (cmd.equals("Cancel")) {
			dispose();
		}
	}
}
