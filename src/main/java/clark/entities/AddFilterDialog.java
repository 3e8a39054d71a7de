/*
 * Shows a modal list of the filters that parent.getRestFilters() reports as not yet active, and
 * returns the chosen ones from showDialog once the window closes. "Add" returns the selected
 * entries, "Add All" returns every remaining filter, and "Preview" opens a filter through
 * parent.showFilter without closing the dialog. Cancelling or closing the window returns an empty
 * Vector, and showDialog returns null when nothing is left to add.
 */
package clark.entities;

import clark.common.UnifiedTableModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

@SuppressWarnings({"rawtypes","unchecked"})
class AddFilterDialog extends JDialog implements ActionListener {

    EntityManager parent;
    private Vector addResult = new Vector();
    private UnifiedTableModel model;
    private JList content;

    AddFilterDialog(EntityManager parent) {
        // The dialog is modal, so setVisible in showDialog blocks until one of the buttons calls
        // dispose.
        super(parent, "Choose filter(s) to add", true);
        this.parent = parent;
    }

    public Vector showDialog() {

        Vector rest = parent.getRestFilters();
        if (rest == null || rest.size() == 0) {
            JOptionPane.showMessageDialog(parent, "No more filters to added.\nAll available entity filters are activated!");
            // The caller treats both null and an empty Vector as nothing to add.
            return null;
        }

        JPanel p = new JPanel();
        p.setBorder(BorderFactory.createTitledBorder("Available Conversion Filters"));
        content = new JList(rest);
        content.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane sc = new JScrollPane(content);
        sc.setPreferredSize(new Dimension(300, 200));
        p.add(sc);

        JPanel panel = new JPanel();

        JButton add = new JButton("Add");
        add.addActionListener(this);
        JButton preview = new JButton("Preview");
        preview.addActionListener(this);
        JButton cancel = new JButton("Cancel");
        // Making Cancel the default button means pressing Enter closes the dialog without adding
        // anything.
        getRootPane().setDefaultButton(cancel);
        cancel.addActionListener(this);
        JButton addAll = new JButton("Add All");
        addAll.addActionListener(this);

        panel.add(add);
        panel.add(preview);
        panel.add(cancel);
        panel.add(addAll);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(p, BorderLayout.CENTER);
        getContentPane().add(panel, BorderLayout.SOUTH);
        pack();

        setLocationRelativeTo(parent);
        setVisible(true);
        // This is read only after the modal dialog closes, so it holds whatever actionPerformed
        // stored last.
        return addResult;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The buttons carry no explicit action commands, so each branch matches a button label and
        // must change with it.
        if (e.getActionCommand().equals("Add")) {

            addResult = new Vector();
            Object[] s = content.getSelectedValues();
            if (s == null || s.length == 0) {
                JOptionPane.showMessageDialog(this, "No filters selected to be added!",
                        "No Selection",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            for (int i=0; i < s.length; i++) addResult.add(s[i]);
            dispose();

        } else if (e.getActionCommand().equals("Add All")) {

            // Selection is ignored here; the remaining filters are fetched again from the parent.
            addResult = parent.getRestFilters();
            dispose();

        } else if (e.getActionCommand().equals("Preview")) {

            // With several rows selected, only the first selected filter is previewed.
            String f = (String)content.getSelectedValue();
            if (f == null) {
                JOptionPane.showMessageDialog(this, "No filter selected!",
                        "No Selection",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            parent.showFilter(f);

        } else if (e.getActionCommand().equals("Cancel")) {
            dispose();
        }

    }

}
