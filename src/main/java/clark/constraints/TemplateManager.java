/*
 * Runs a modal dialog for editing a list of template strings. All edits go to a working copy. New
 * and Edit ask for text through ClarkDialog and accept it only if a CharFDA can be built from it;
 * otherwise the exception message is shown. OK clears the caller's vector and refills it from the
 * working copy, while Cancel drops the reference and leaves that vector unchanged. Because the
 * dialog is modal, showDialog blocks until it is disposed.
 */
package clark.constraints;

import clark.common.ClarkDialog;
import clark.fa.CharFDA;
import clark.tfsa.TripleFSAEngine;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * TripleTagger templates manager
 *
 */
class TemplateManager extends JDialog
        implements ActionListener {

    private Vector templates;
    private Vector workTemplates;
    private JList list;

    public TemplateManager(JDialog owner, Vector templates) {
        super(owner, "Templates Manager", true);

        // A null argument is replaced with an empty vector so that the OK handler can clear and
        // refill it without a null check.
        if (templates == null) {
            templates = new Vector();
        }

        this.templates = templates;

        // Copied element by element, so a Cancel leaves the caller's vector exactly as it was.
        workTemplates = new Vector();

        for (int i = 0; i < templates.size(); i++) {
            workTemplates.add(templates.get(i));
        }

        JPanel main = new JPanel(new BorderLayout());

        // The JList takes the vector's contents, and it is reloaded with setListData after every
        // change to the working copy.
        list = new JList(workTemplates);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JScrollPane jsp = new JScrollPane(list);

        main.add(jsp, BorderLayout.CENTER);

        // Six rows: New, Edit, Remove, an empty label used as a spacer, Cancel and OK.
        GridLayout gl = new GridLayout(6, 1);
        gl.setVgap(3);
        JPanel buttons = new JPanel(gl);
        buttons.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        JButton newButton = new JButton("New");
        newButton.addActionListener(this);
        buttons.add(newButton);

        JButton edit = new JButton("Edit");
        edit.addActionListener(this);
        buttons.add(edit);

        JButton remove = new JButton("Remove");
        remove.addActionListener(this);
        buttons.add(remove);

        buttons.add(new JLabel());

        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(this);
        buttons.add(cancel);

        JButton ok = new JButton("OK");
        ok.addActionListener(this);
        buttons.add(ok);

        main.add(buttons, BorderLayout.EAST);

        getContentPane().add(main);

        this.pack();
        // Overrides the packed size with a fixed 250 by 200 window.
        this.setSize(250, 200);
        this.setLocationRelativeTo(owner);
    }

    public boolean showDialog() {
        setVisible(true);
        // False after Cancel, because templates is then null, or after OK with an empty list.
        // Closing the window from its title bar keeps the original vector, so the result then
        // depends on whether that vector was empty.
        return (templates != null && templates.size() > 0);
    }

    /**
     * Each action is chosen by the button label text, so a renamed button stops working.
     */
    public void actionPerformed(ActionEvent ae) {

        if (ae.getActionCommand().equals("Cancel")) {
            templates = null;
            dispose();
            return;
        }

        if (ae.getActionCommand().equals("OK")) {
            // Refilled in place so that the caller, who holds the same Vector, sees the result.
            templates.clear();
            for (int i = 0; i < workTemplates.size(); i++) {
                templates.add(workTemplates.get(i));
            }
            dispose();
            return;
        }

        if (ae.getActionCommand().equals("New")) {

            String newTemplate = new ClarkDialog(this, "New Template").showDialog("Please type the template:", null);
            // A cancelled prompt or blank input adds nothing and shows no error.
            if (newTemplate == null ||
                    newTemplate.trim().length() == 0) {
                return;
            }

            String probMes = isValidTemplate(newTemplate);
            if (probMes != null) {
                JOptionPane.showMessageDialog(this,
                        "Incorrect template!\n" + probMes);
                return;
            }

            // The text is validated untrimmed but stored trimmed.
            workTemplates.add(newTemplate.trim());
            list.setListData(workTemplates);

            return;
        }

        if (ae.getActionCommand().equals("Edit")) {
            int sel = list.getSelectedIndex();

            if (sel == -1) {
                return;
            }

            // The prompt is filled in with the selected template so that it can be changed.
            String newTemplate = new ClarkDialog(this, "Edit Template").
                    showDialog("Please edit the template:", (String) list.getSelectedValue());
            if (newTemplate == null ||
                    newTemplate.trim().length() == 0) {
                return;
            }

            String probMes = isValidTemplate(newTemplate);
            if (probMes != null) {
                JOptionPane.showMessageDialog(this,
                        "Incorrect template!\n" + probMes);
                return;
            }

            // Replaced at the same index, so the order of the list is kept.
            workTemplates.setElementAt(newTemplate.trim(), sel);
            list.setListData(workTemplates);

            return;
        }

        if (ae.getActionCommand().equals("Remove")) {
            int sel = list.getSelectedIndex();
            if (sel == -1) {
                return;
            }

            workTemplates.remove(sel);
            list.setListData(workTemplates);
        }
    }

    /**
     * Returns null when the template is valid, or else the message of the exception thrown while
     * building the CharFDA with "EMPTY" and TripleFSAEngine.se.
     */
    private String isValidTemplate(String tpl) {
        try {
            new CharFDA(tpl, "EMPTY",
                    TripleFSAEngine.se, false);
        } catch (Exception ex) {
            return ex.getMessage();
        }

        return null;
    }
}
