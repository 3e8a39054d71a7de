/*
 * Modal editor for one tokenizer. It shows the tokenizer's entries in a table through
 * TokenizerTableModel, plus buttons to save, compile, undo, reorder categories or change the
 * parent; which buttons appear depends on whether the tokenizer is primitive and whether it is
 * named "Default". The unsaved-changes flag is static, so all instances share it, and it can be
 * set from outside through updateModified; the Exit path reads it to offer a save.
 * setVisible(true) rebuilds the table and buttons on each call, and editSortCell opens a nested
 * modal dialog whose buttons report back through actionPerformed.
 */
package clark.tokenizer;

import clark.dialogs.DialogUtils;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class TokeDialog extends JDialog implements ActionListener {
	private TokeTable table;
	private TokenizerTableModel tableModel;
	private Tokenizer model;
	static ClarkTextField parenttoke;
	private static TokeDialog dil;
	/**
	 * Static and shared by all instances. updateModified sets it to true, and Save, Compile or
	 * Undo can reset it.
	 */
	private static boolean modified = false;
	/**
	 * The sort dialog and sm are non-null only while the sort-order dialog is open; both its OK
	 * and its Cancel reset them to null.
	 */
	private JDialog dialog = null;
	private SortManager sm = null;

	public TokeDialog(boolean m, Tokenizer tokenizer) {
		super(ClarkEditor.clarkFrame, "Tokenizer"+" - "+tokenizer.getName(), true);
		// Places the dialog's top-left corner 300 pixels left of and 200 pixels above the screen
		// centre.
		this.setLocation(new Point(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - 300, Toolkit.getDefaultToolkit().getScreenSize().height / 2 - 200));
		dil = this;
		// Closing the window is routed to the Exit command, so the save prompt also runs when the
		// title-bar close is used.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent w) {
				actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Exit"));
			}
		});
		modified = m;
		model = tokenizer;
		model.undoint();
	}

	public static void updateModified() {
		modified = true;
	}

	public static boolean isModified() {
		return modified;
	}

	public void actionPerformed(ActionEvent ae) {
		if (ae.getActionCommand().equals("OK_SORT_ORDER")) {
			// Reordering is applied, and modified set, only for a tokenizer not named "Default" in
			// any letter case. The sort dialog is closed either way.
			if(!model.getName().equalsIgnoreCase("Default")) {
				((TokeManager)model).updateOrderCatList(sm.tsort);
				tableModel.fireTableDataChanged();
				updateModified();
			}
			dialog.dispose();
			dialog = null;
			sm = null;
		}
		if (ae.getActionCommand().equals("CANCEL_SORT_ORDER")) {
			dialog.dispose();
			dialog = null;
			sm = null;
		}
		if (ae.getActionCommand().equals("Save")) {
			String s = model.save();
			// modified is cleared only when the message contains the success text. Any other
			// message sets it, so a failed save still counts as unsaved.
			if(s.indexOf("Tokenizer is successfully saved") != -1)
				TokeDialog.modified = false;
			else
				TokeDialog.modified = true;
			DialogUtils.showResultDialog(ClarkEditor.clarkFrame,"Result", s);
	        return;
		}
		if (ae.getActionCommand().equals("Compile")) {
  			String s = model.savecomp();
			// Unlike Save, a message without the success text leaves modified as it was.
			if(s.indexOf("Tokenizer is successfully saved") != -1)
				TokeDialog.modified = false;
			DialogUtils.showResultDialog(ClarkEditor.clarkFrame,"Result",s);
	        	return;
		}
		if (ae.getActionCommand().equals("Undo")) {
			model.undo();
			modified = false;
			tableModel.fireTableDataChanged();
			return;
		}
		if (ae.getActionCommand().equals("Sort Order")) {
			editSortCell();
			return;
		}
		if (ae.getActionCommand().equals("Change Parent")) {
			// Only non-primitive tokenizers get this button, and the model is used as an
			// FSATokenizer. A null name changes nothing.
			String name = new TokenizerChooser("Choose a Tokenizer :").showDialog();
			if (name != null) {
				((FSATokenizer) model).changePar(ClarkEditor.MEMORY.getTokenizer(name));
			}
			return;
		}
		if (ae.getActionCommand().equals("Exit")) {

			// "Default" is compared case-sensitively here, unlike the sort-order check above.
			if ((modified) && (!model.getName().equals("Default"))) {
				if (JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,"Save "+model.getName()+"?", "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
    		                String s = model.save();
					// When the save message length is neither 68 nor 32, the message is shown and
					// the dialog closes at once. This skips the undo and clear below and leaves
					// dil set.
					if((s.length()!=68) && (s.length() != 32) ) {
						DialogUtils.showResultDialog(ClarkEditor.clarkFrame,"Result",s);
						this.dispose();
						return;
					}
					DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Result", s);
				}
				// Reached after a No answer or when the length check passes; the model is undone
				// and cleared before the dialog closes.
				model.undo();
				model.clear();
	        	}
			dil = null;
			this.dispose();
			return;
		}
	}
	
	public void undo() {
			model.undo();
			model.clear();
	}

	public void setVisible(boolean b) {
		if (!b) {
			super.setVisible(false);
			return;
		}
		// A new table model and table are built on each call, and the parent field appears only
		// for a non-primitive tokenizer.
		tableModel = new TokenizerTableModel(model);
		table = new TokeTable(tableModel);
		table.setRowSelectionAllowed(false);
		table.setFont(ClarkEditor.SYSINFO.getTableViewFont());

		table.getTableHeader().setReorderingAllowed(false);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		// Columns reported as String get a text-field editor, and stringClass caches the Class
		// returned by loadClass.
		table.setDefaultEditor(stringClass == null ? stringClass = TokeDialog.loadClass("java.lang.String") : stringClass, new DefaultCellEditor(ClarkTextField.createTableField()));

		table.setIntercellSpacing(new Dimension(4, 2));

		table.setRowHeight(22);
		JScrollPane sp = new JScrollPane(table);
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setPreferredSize(new Dimension(600, 300));

		mainPanel.add("Center", sp);
		JPanel P3 = new JPanel(new FlowLayout());
		JLabel la = new JLabel("Parent Tokenizer : ");
		if (model.getParent() == null) {
			parenttoke = new ClarkTextField();
		} else {
			parenttoke = new ClarkTextField(model.getParent().getName());
		}
		parenttoke.setPreferredSize(new Dimension(200, 18));
		parenttoke.setEditable(false);
		P3.add(la);
		P3.add(parenttoke);
		if (!model.isPrimitive()) {
			mainPanel.add("South", P3);
		}
		this.getContentPane().add("Center", mainPanel);
		JPanel buttonsPanel = new JPanel();

		if (!model.getName().equals("Default")) {
			JButton button = new JButton("Save");
			button.addActionListener(this);
			buttonsPanel.add(button);
	 		if (!model.isPrimitive()) {
 				button = new JButton("Compile");
 				button.addActionListener(this);
 				buttonsPanel.add(button);
 			}
		}

		if (model.isPrimitive()) {
			JButton button = new JButton("Sort Order");
			button.addActionListener(this);
			buttonsPanel.add(button);
		} else {
			JButton button = new JButton("Change Parent");
			button.addActionListener(this);
			buttonsPanel.add(button);
		}
		if (!model.getName().equals("Default")) {
			JButton button = new JButton("Undo");
			button.addActionListener(this);
			buttonsPanel.add(button);
		}
		JButton button = new JButton("Exit");
		this.getRootPane().setDefaultButton(button);
		button.addActionListener(this);
		buttonsPanel.add(button);
		this.getContentPane().add("South", buttonsPanel);
		this.pack();
		super.setVisible(true);
	}

	private void editSortCell() {
		dialog = new JDialog(this, "Change", true);
		// Works on a SortManager built from the model's current sort order. Only OK_SORT_ORDER
		// passes its tsort back to the model.
		sm = new SortManager(((TokeManager) model).getSort());
		SortTable table = new SortTable(sm);
		table.getColumnModel().getColumn(0).setPreferredWidth(50);
		table.getColumnModel().getColumn(1).setPreferredWidth(200);
		table.setRowSelectionAllowed(false);
		table.getTableHeader().setReorderingAllowed(false);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		JScrollPane sp = new JScrollPane(table);
		JPanel mainPanel = new JPanel(new BorderLayout());

		mainPanel.setPreferredSize(new Dimension(250, 300));

		mainPanel.add(sp);
		JButton P_OK = new JButton("OK");
		P_OK.setDefaultCapable(true);
		dialog.getRootPane().setDefaultButton(P_OK);
		P_OK.setActionCommand("OK_SORT_ORDER");
		P_OK.addActionListener(this);
		JButton P_Cancel = new JButton("CANCEL");
		P_Cancel.addActionListener(this);
		P_Cancel.setActionCommand("CANCEL_SORT_ORDER");
		JPanel tempPanel = new JPanel();
		tempPanel.add(P_OK);
		tempPanel.add(P_Cancel);
		mainPanel.add(tempPanel, BorderLayout.SOUTH);
		dialog.getContentPane().add(mainPanel);
		dialog.setSize(250, 300);
		dialog.setLocation(new Point(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - 100, Toolkit.getDefaultToolkit().getScreenSize().height / 2 - 100));
		// Blocks until OK or CANCEL disposes the modal sub-dialog in actionPerformed.
		dialog.setVisible(true);
	}

	static Class stringClass;

	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

}
