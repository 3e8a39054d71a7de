/*
 * Lets the user pick the character table used to correct ASCII files, and shows what that table
 * makes of the bytes 128 to 255 in an 8 by 16 grid. The combo box position is used directly as the
 * table index, both for the preview and when OK stores it in SYSINFO, so the items must stay in
 * this order. Cancel closes the dialog without storing anything.
 */
package clark.charConverter;

import clark.editor.ClarkEditor;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Dialog of Encoding Correction: chooses the table (CharManager index) through which ASCII files
 * are read and written, and previews the characters it gives to the bytes 128 to 255.
 */
public class CharManagerDialog extends JDialog implements ActionListener
{
	private JComboBox tables = new JComboBox();
	/**
	 * 8 rows of 16 cells hold exactly the 128 codes from 128 to 255.
	 */
	private JTable preview = new JTable(8, 16);
	private String fontName;

	public CharManagerDialog()
	{
		super(ClarkEditor.clarkFrame, "Encoding Correction", true);
		tables.addItem("None");
		for (int i = CharManager.DEFAULT + 1; i <= CharManager.KOI8_C; i++)
			tables.addItem(CharManager.getEncName(i));
		// The selection is set before the listener is added, so no "Table" event fires during
		// construction; the preview is filled explicitly below.
		tables.setSelectedIndex(ClarkEditor.SYSINFO.getCharCorrector());
		tables.addActionListener(this);
		tables.setActionCommand("Table");

		preview.setEnabled(false);
		preview.setTableHeader(null);
		// This String overload sets only the preview font. The family is kept in fontName so the
		// Font... dialog can open with it.
		setFont(ClarkEditor.SYSINFO.getTextWindowFont().getName());
		fillPreview();

		JPanel top = new JPanel(new BorderLayout(5, 5));
		top.setBorder(BorderFactory.createTitledBorder("Character Table"));
		top.add(tables, BorderLayout.CENTER);
		JButton fontButton = new JButton("Font...");
		fontButton.addActionListener(this);
		top.add(fontButton, BorderLayout.EAST);

		JPanel buttons = new JPanel();
		JButton ok = new JButton("OK");
		ok.addActionListener(this);
		buttons.add(ok);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		buttons.add(cancel);
		getRootPane().setDefaultButton(ok);

		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(preview), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(560, 330);
		setLocationRelativeTo(getOwner());
	}

	/**
	 * Shows the preview in the font of this family.
	 */
	public void setFont(String name)
	{
		fontName = name;
		Font font = new Font(name, Font.PLAIN, 16);
		preview.setFont(font);
		// Adding 4 to the font height leaves a margin so taller glyphs are not clipped.
		preview.setRowHeight(preview.getFontMetrics(font).getHeight() + 4);
	}

	private void fillPreview()
	{
		int index = tables.getSelectedIndex();
		char[] table = index == CharManager.DEFAULT ? null : CharManager.getTable(index);
		for (int code = 128; code < 256; code++) {
			char c = table == null ? (char) code : CharManager.correctChar(code, table);
			// For example, code 200 goes to row (200-128)/16 = 4 and column 200%16 = 8. Because
			// 128 is a multiple of 16, code%16 equals the offset within its row.
			preview.setValueAt(String.valueOf(c), (code - 128) / 16, code % 16);
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		// The buttons send their labels as commands, and the combo box sends "Table".
		String command = e.getActionCommand();
		if (command.equals("Table")) {
			fillPreview();
		} else if (command.equals("Font...")) {
			String name = new FontDialog(this, fontName).showDialog();
			// A null name leaves the current font unchanged.
			if (name != null)
				setFont(name);
		} else if (command.equals("OK")) {
			ClarkEditor.SYSINFO.updateCharCorrector(tables.getSelectedIndex());
			dispose();
		} else {
			dispose();
		}
	}
}
