/*
 * Modal dialog that edits normalization rows in a JTable backed by the given NormalizeManager, and
 * lets the user pick a default category from a list of categories. The dialog is built in
 * setVisible(true), which blocks until OK or Cancel disposes it. The caller then reads getResult,
 * which is null unless OK was pressed. It also reads getDefaultCategory, which holds the combo
 * selection after OK, null after Cancel, and the constructor's value if neither ran.
 */
package clark.tokenizer;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class NormalizeDialog extends JDialog implements ActionListener {
    
    private HashMap retResult;
    private NormalizeManager model;
    private JTable table;
    /**
     * Category names for both combos. The constructor keeps only non-empty entries, so ["A", "",
     * "B"] becomes ["A", "B"].
     */
    private Vector box;
    private JComboBox defaultCategory;
    private String defaultCategory_value;

    public HashMap getResult() {
        return retResult;
    }

    public String getNormCat() {
        return "";
    }

    /**
     * The title is "Normalization - " followed by s, and s1 preselects the default category.
     */
    public NormalizeDialog(NormalizeManager normalizemanager, String s, LinkedList linkedlist, String s1) {
        super(ClarkEditor.clarkFrame, "Normalization -" + " " + s, true);
        defaultCategory_value = s1;
        model = normalizemanager;
        retResult = null;
        box = new Vector();
        for (int i = 0; i < linkedlist.size(); i++) {
            String s2 = (String) linkedlist.get(i);
            if (!s2.equals("")) {
                box.add(s2);
            }
        }
    }

    public void actionPerformed(ActionEvent actionevent) {
        // On OK, a cell still being edited is written to the model first, so getNormValue sees the
        // typed value. The editor is then cancelled, so the value is not committed a second time.
        if (table != null && table.isEditing()) {
            int i = table.getEditingRow();
            int j = table.getEditingColumn();
            if (i != -1 && j != -1 && table.getCellEditor() != null) {
                Object obj = table.getCellEditor().getCellEditorValue();
                if (actionevent.getActionCommand().equals("OK")) {
                    table.getModel().setValueAt(obj, i, j);
                }
                table.getCellEditor().cancelCellEditing();
            }
        }
        // Any other command returns without closing, although any active cell edit has already
        // been cancelled above.
        if (actionevent.getActionCommand().equals("OK")) {
            retResult = model.getNormValue();
            defaultCategory_value = (String) defaultCategory.getSelectedItem();
            dispose();
            return;
        } else if (actionevent.getActionCommand().equals("Cancel")) {
            defaultCategory_value = null;
            dispose();
            return;
        } else {
            return;
        }
    }

    public void setVisible(boolean flag) {
        if (!flag) {
            super.setVisible(false);
            return;
        }
        // The default-category combo gets a copy taken before the blank entry is prepended, so
        // only the column 4 editor offers " " as a choice. For example, ["A", "B"] gives the combo
        // A, B and the column editor " ", A, B.
        defaultCategory = new JComboBox((Vector) box.clone());
        defaultCategory.setSelectedItem(defaultCategory_value);
        box.add(0, " ");
        JPanel jpanel = new JPanel();
        jpanel.add(new JLabel("Default Category"));
        jpanel.add(defaultCategory);
        getContentPane().setLayout(new BorderLayout());
        table = new JTable(model);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setResizingAllowed(false);
        // Mode 4 is JTable.AUTO_RESIZE_ALL_COLUMNS.
        table.setAutoResizeMode(4);
        table.setRowSelectionAllowed(false);
        // Columns whose class the model reports as ClarkTextField get a text-field editor, and
        // that editor starts editing on a single click.
        table.setDefaultEditor(clarkTextFieldClass == null ? (clarkTextFieldClass = loadClass("clark.editor.ClarkTextField")) : clarkTextFieldClass, new DefaultCellEditor(ClarkTextField.createTableField()));
        ((DefaultCellEditor) table.getDefaultEditor(clarkTextFieldClass == null ? (clarkTextFieldClass = loadClass("clark.editor.ClarkTextField")) : clarkTextFieldClass)).setClickCountToStart(1);
        table.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(new JComboBox(box)));
        table.setRowHeight(22);
        table.setFont(ClarkEditor.SYSINFO.getTableViewFont());
        JScrollPane jscrollpane = new JScrollPane(table);
        getContentPane().add("Center", jscrollpane);
        JPanel jpanel1 = new JPanel(new FlowLayout());
        JButton jbutton = new JButton("OK");
        jbutton.addActionListener(this);
        jpanel1.add(jbutton);
        JButton jbutton1 = new JButton("Cancel");
        jbutton1.addActionListener(this);
        jpanel1.add(jbutton1);
        getContentPane().add("South", jpanel1);
        getContentPane().add("North", jpanel);
        pack();
        setLocationRelativeTo(getOwner());
        super.setVisible(true);
    }

    public String getDefaultCategory() {
        return defaultCategory_value;
    }

    /**
     * Turns a checked ClassNotFoundException into NoClassDefFoundError so callers need no try
     * block. The result is cached in clarkTextFieldClass on first use.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    static Class clarkTextFieldClass;
}
