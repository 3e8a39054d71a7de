/*
 * Builds a modal dialog whose combo box lists each non-null candidate list with its size, in a
 * fixed order, and shows the names of the chosen list. Selecting a name copies it into the text
 * field. A double click, OK or Enter closes the dialog with a name, and Cancel closes it with
 * none. chooseParent blocks until close has stored the result and disposed the dialog, then
 * returns that result.
 */
package clark.editor.XMLTree;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal chooser of an element name out of lists of candidates: the names allowed at the place,
 * the names whose content model takes the nodes, the possible parents, the parents the
 * constraints give, and all names. A missing (null) list is not offered; a name may be typed too.
 */
public class ParentChooser extends JDialog implements ActionListener {

    /**
     * Runs parallel to the items of kinds: addKind adds to both or to neither, so combo index i
     * shows lists.get(i).
     */
    private Vector lists = new Vector();
    private JComboBox kinds = new JComboBox();
    private JList names = new JList();
    private ClarkTextField field = new ClarkTextField(20);
    /**
     * Stays null unless close sets it, so closing the window returns null.
     */
    private String result = null;

    public ParentChooser(LinkedList all, LinkedList parents, LinkedList allowed,
                         LinkedList valid, LinkedList constrained, String title) {
        // Modal, which is what makes setVisible in chooseParent block.
        super(ClarkEditor.clarkFrame, title, true);
        // These calls fix the combo order; with allowed and valid null, "Possible for the content"
        // becomes item 0.
        addKind("Allowed here", allowed);
        addKind("Valid for the content", valid);
        addKind("Possible for the content", parents);
        addKind("Given by constraints", constrained);
        addKind("All elements", all);
        kinds.addActionListener(this);
        names.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        names.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Replacing the list data can leave no selection, hence the null check.
                if (names.getSelectedValue() != null)
                    field.setText(names.getSelectedValue().toString());
            }
        });
        names.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double click accepts the clicked name directly, without using the field.
                if (e.getClickCount() > 1 && names.getSelectedValue() != null)
                    close(names.getSelectedValue().toString());
            }
        });
        JPanel north = new JPanel(new BorderLayout());
        north.add(kinds, BorderLayout.NORTH);
        north.add(field, BorderLayout.SOUTH);
        getContentPane().add(north, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(names);
        scroll.setPreferredSize(new Dimension(260, 240));
        getContentPane().add(scroll, BorderLayout.CENTER);
        JPanel south = new JPanel();
        JButton ok = new JButton("OK");
        ok.addActionListener(this);
        south.add(ok);
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(this);
        south.add(cancel);
        getContentPane().add(south, BorderLayout.SOUTH);
        // Enter anywhere in the dialog activates OK, which closes the dialog with the field's
        // text.
        getRootPane().setDefaultButton(ok);
        field.addActionListener(this);
        // the first non-empty list is shown first
        for (int i = 0; i < lists.size(); i++)
            if (((LinkedList) lists.get(i)).size() > 0) {
                kinds.setSelectedIndex(i);
                break;
            }
        // Fills the list even when no selection event has run showKind, for example when the first
        // list is already selected.
        showKind();
        pack();
        setLocationRelativeTo(ClarkEditor.clarkFrame);
    }

    private void addKind(String label, LinkedList list) {
        if (list == null)
            return;
        lists.add(list);
        // The label carries the count, as in "All elements (42)".
        kinds.addItem(label + " (" + list.size() + ")");
    }

    private void showKind() {
        int i = kinds.getSelectedIndex();
        // An index of -1 means every list was null, so an empty list is shown.
        names.setListData(i < 0 ? new Vector() : new Vector((LinkedList) lists.get(i)));
    }

    /** Preselects a name in the field. */
    void setSelected(String name) {
        if (name != null)
            field.setText(name);
    }

    /** Shows the dialog; returns the chosen name, or null when cancelled or empty. */
    public String chooseParent() {
        setVisible(true);
        return result;
    }

    private void close(String name) {
        // A null or whitespace-only name becomes null; any other name is kept untrimmed.
        result = name == null || name.trim().length() == 0 ? null : name;
        dispose();
    }

    public void actionPerformed(ActionEvent e) {
        // Combo events only reload the list. Cancel is recognised by its command; OK and Enter in
        // the field both fall through to the field's text.
        if (e.getSource() == kinds)
            showKind();
        else if (e.getActionCommand().equals("Cancel"))
            close(null);
        else
            close(field.getText());
    }
}
