/*
 * Runs a modal dialog for editing the editor's keyboard shortcuts, kept meanwhile in three
 * parallel vectors of key codes, modifiers and ShortCut actions. The vectors are decoded from the
 * shortcut manager's table and edited by the Add, Edit, Remove and Reset buttons. Nothing reaches
 * the manager until Done, which re-encodes every row into the shared table, saves it and refreshes
 * menu accelerators; Cancel simply discards the edits. findAction and findShortcut let the editor
 * look for key or command clashes while skipping the row being edited.
 */
package clark.shortcut;

import clark.editor.ClarkEditor;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

public class ShortcutDialog extends JDialog implements ActionListener {

  /**
   * The same index in codes, mods and actions describes one shortcut, so every add, set or remove
   * must touch all three vectors or rows go out of step.
   */
  Vector codes;				// managed with editting ops, and saved to manager
  Vector mods;
  Vector actions;
  private ShortcutTableModel model;
  private JTable table;

  public ShortcutDialog() {
    super(ClarkEditor.clarkFrame, "Shortcuts", true);

    // load them from the central place
    loadShortcuts(ClarkEditor.shortcutManager.getShortcuts());

    // produce the maintaining GUI
    model = new ShortcutTableModel(codes, mods, actions);
    table = new JTable(model);
    table.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() > 1) {
          // A double-click reuses the Edit branch; actionPerformed reads only the command string,
          // so the event source does not matter.
          actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Edit"));
        }
      }
    });

    JPanel buttonPanel1 = new JPanel(new GridLayout(5, 1, 5, 5));
    buttonPanel1.add(new JLabel());
    JPanel panelEast = new JPanel();
    panelEast.add(buttonPanel1);
    JButton addBtn = new JButton("Add");
    addBtn.addActionListener(this);
    buttonPanel1.add(addBtn);
    JButton editBtn = new JButton("Edit");
    editBtn.addActionListener(this);
    buttonPanel1.add(editBtn);
    JButton removeBtn = new JButton("Remove");
    removeBtn.addActionListener(this);
    buttonPanel1.add(removeBtn);

    JPanel panelSouth = new JPanel();
    JButton saveBtn = new JButton("Done");
    this.getRootPane().setDefaultButton(saveBtn);
    saveBtn.addActionListener(this);
    panelSouth.add(saveBtn);
    JButton globalReset = new JButton("Reset Shortcuts");
    globalReset.addActionListener(this);
    panelSouth.add(globalReset);
    JButton cancelBtn = new JButton("Cancel");
    cancelBtn.addActionListener(this);
    panelSouth.add(cancelBtn);

    Container mainPanel = this.getContentPane();
    mainPanel.setLayout(new BorderLayout());
	mainPanel.add(new JScrollPane(table), BorderLayout.CENTER);
    mainPanel.add(panelEast, BorderLayout.EAST);
    mainPanel.add(panelSouth, BorderLayout.SOUTH);

    this.pack();
    this.setSize(400, 300);
    this.setLocationRelativeTo(this.getOwner());
  }

  /**
   * Assigns brand-new vectors rather than clearing the old ones, so any table model built earlier
   * still points at the old data. Row order follows the Hashtable's key enumeration, not any
   * sorting.
   */
  private void loadShortcuts(Hashtable shortcuts) {
    codes = new Vector();
    mods = new Vector();
    actions = new Vector();

    int code;

    Enumeration branches = shortcuts.keys();
    while (branches.hasMoreElements()) {
      Integer keys = (Integer) branches.nextElement();
      code = keys.intValue();

      codes.add(new Integer(ShortcutManager.decodeKey(code)));
      mods.add(new Integer(ShortcutManager.decodeMods(code)));
      actions.add(shortcuts.get(keys));
    }
  }

  private void updateShortcuts() {
    // retrieve the ref and store updates in it
    Hashtable shortcuts = ClarkEditor.shortcutManager.getShortcuts();

    // The manager's live table is emptied first so that rows removed in the dialog disappear; the
    // ShortCut objects themselves become the values.
    shortcuts.clear();
    for (int mastIt = 0; mastIt < codes.size(); mastIt++) {
      int code =
        ShortcutManager.makeCode((Integer) codes.get(mastIt), (Integer) mods.get(mastIt));

      //get info
      shortcuts.put(new Integer(code), actions.get(mastIt));
    }

    ClarkEditor.shortcutManager.saveMap();
  }
  
  /**
   * Only MENU_HANDLER shortcuts become accelerators, keyed by their command label; every other
   * type is left out of the map.
   */
  private void updateMenuBarAcceleractors(){
    Hashtable newtable = new Hashtable();
    for (int mastIt = 0; mastIt < actions.size(); mastIt++){
      ShortCut temp = (ShortCut) actions.get(mastIt);
      if (temp.getType() == ShortCut.MENU_HANDLER){
        KeyStroke accelerator = KeyStroke.getKeyStroke(
          ((Integer) codes.get(mastIt)).intValue(),
          ((Integer) mods.get(mastIt)).intValue()
        );
        newtable.put(temp.getCommand(), accelerator); // map of commamd->accel
      }
    }
    ClarkEditor.clarkFrame.m_menuBar.updateAccelerators(newtable);
  }

  public void actionPerformed(ActionEvent A) {
    if (A.getActionCommand().equals("Cancel")) {
      this.dispose();
    }
    else if (A.getActionCommand().equals("Add")) {
      ShortcutEditor editor = new ShortcutEditor(this);
      editor.setVisible(true);

      // A cancelled editor leaves all three vectors and the table untouched.
      if (editor.isCancelled())
        return;

      codes.add(new Integer(editor.getKeyCode()));
      mods.add(new Integer(editor.getModifiers()));
      actions.add(editor.getAction());
      model.fireTableRowsInserted(codes.size() - 1, codes.size() - 1);
    }
    else if (A.getActionCommand().equals("Edit")) {
      int selRow = table.getSelectedRow();
      // getSelectedRow gives -1 when no row is selected.
      if (selRow == -1)
        return;

      ShortcutEditor editor = new ShortcutEditor(this, ( (Integer) codes.get(selRow)).intValue(),
        ( (Integer) mods.get(selRow)).intValue(), (ShortCut) actions.get(selRow), selRow);
      editor.setVisible(true);

      if (editor.isCancelled())
        return;

      codes.set(selRow, new Integer(editor.getKeyCode()));
      mods.set(selRow, new Integer(editor.getModifiers()));
      actions.set(selRow, editor.getAction());
      model.fireTableRowsUpdated(selRow, selRow);
    }
    else if (A.getActionCommand().equals("Remove")) {
      int[] rows = table.getSelectedRows();
      if (rows == null || rows.length == 0) {
        return;
      }

      // Selected rows come back in ascending order, so deleting from the last one keeps the
      // earlier indices valid. For rows {1,3}, removing 1 first would shift old row 3 to index 2,
      // and the wrong row would then be deleted.
      for (int k = rows.length - 1; k >= 0; k--) {
        codes.remove(rows[k]);
        mods.remove(rows[k]);
        actions.remove(rows[k]);
        model.fireTableRowsDeleted(rows[k], rows[k]);
      }
    }
    else if (A.getActionCommand().equals("Done")) {
      updateShortcuts();
      updateMenuBarAcceleractors();
      this.dispose();
    }
    else if (A.getActionCommand().equals("Reset Shortcuts")) {
      // The defaults replace only the dialog's vectors; they are kept only if Done is pressed.
      // Because loadShortcuts assigns new vectors, a new model must be built and set on the table.
      loadShortcuts(ShortcutManager.initShortcuts());
      model = new ShortcutTableModel(codes, mods, actions);
      table.setModel(model);
    }
  }

  /**
   * Returns a label for the first row, other than exclude, whose key code and modifiers both
   * match, or null if there is none. Query shortcuts are built with a null command, so their query
   * list is shown instead.
   */
  protected String findAction(int code, int innermods, int exclude) {
    for (int mastIt = 0; mastIt < codes.size(); mastIt++)
          if (mastIt != exclude
           && ((Integer) codes.get(mastIt)).intValue() == code
           && ((Integer) mods.get(mastIt)).intValue() == innermods){

            if (((ShortCut) actions.get(mastIt)).getType() == ShortCut.QUERY_HANDLER)
              return "Queries:"+((QueryShortcut)actions.get(mastIt)).getQueries().toString();
            else
              return  ((ShortCut) actions.get(mastIt)).getCommand();
          }
    return null;
  }

  /**
   * Returns the key text of the first other row bound to command, for example modifiers text, '+',
   * then key text. Query and XPath shortcuts are skipped; a row with a null command only prints a
   * message and the search goes on.
   */
  protected String findShortcut(String command, int exclude) {
  	for (int mastIt = 0; mastIt < actions.size(); mastIt++)
          if (mastIt != exclude
          && (((ShortCut) actions.get(mastIt)).getType() != ShortCut.QUERY_HANDLER)
          && (((ShortCut) actions.get(mastIt)).getType() != ShortCut.XPATH_SEARCH))
          	if (((ShortCut) actions.get(mastIt)).getCommand() == null)
          		System.out.println("SC error code 304");
          	else if (((ShortCut) actions.get(mastIt)).getCommand().equals(command))
              return KeyEvent.getKeyModifiersText(((Integer) mods.get(mastIt)).intValue())
                + '+' + KeyEvent.getKeyText(((Integer) codes.get(mastIt)).intValue());

    return null;
  }
}
