/*
 * A modal dialog, owned by the main editor frame, that lets the user pick one tokenizer by name.
 * showDialog fills a single-selection list with the names held in ClarkEditor.MEMORY and blocks in
 * setVisible until a button disposes the dialog. The cancel field, set to false only by OK with a
 * selection, then decides whether the selected name or null is returned.
 */
package clark.tokenizer;

import clark.dtd.DTDImpl;
import clark.editor.ClarkEditor;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Dialog for the selection of a tokenizer
 */

public class TokenizerChooser extends JDialog implements ActionListener {

    int c = 0;

    JList tms;

    /**
     * Stays true on Cancel or when the window is closed, so showDialog then returns null.
     */
    boolean cancel = true;

    /**
     * The constructor
     */
    public TokenizerChooser(String title) {
        super(ClarkEditor.clarkFrame, title, true);
    }

    /**
     * Shows the dialog
     *
     * @return the chosen tokenizer name, or null if cancelled
     */

    public String showDialog() {
        LinkedList toks = new LinkedList();
        Enumeration enm = ClarkEditor.MEMORY.getTokenizersNames();
        while (enm.hasMoreElements()) {
            // Each name is placed in toks by DTDImpl.insertElementInList rather than appended.
            DTDImpl.insertElementInList(toks, (String) enm.nextElement());
        }

        Vector vect = new Vector();
        vect.addAll(toks);

        tms = new JList(vect);

        tms.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JScrollPane scroll = new JScrollPane();
        scroll.getViewport().add(tms);

        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout());
        JButton ok = new JButton("OK");
        ok.addActionListener(this);
        panel.add(ok);
        // Pressing Enter triggers OK.
        this.getRootPane().setDefaultButton(ok);
        // This local shadows the cancel field, which is why the field is read as this.cancel
        // below.
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(this);
        panel.add(cancel);

        getContentPane().add("Center", scroll);
        getContentPane().add("South", panel);

        setSize(400, 200);
        setLocationRelativeTo(getOwner());

        // Returns only after actionPerformed disposes the modal dialog.
        setVisible(true);
        if (!this.cancel)
            return (String) tms.getSelectedValue();
        return null;
    }

    /**
     * Handles the button chosen by the user
     *
     * @param evt The event we want to perform
     */

    public void actionPerformed(ActionEvent evt) {
        if (evt.getActionCommand().equals("OK")) {
            // OK with nothing selected shows an error and leaves the dialog open.
            if (tms.getSelectedIndex() > -1) {
                cancel = false;
                this.dispose();
            } else {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                        "Please, choose a tokenizer !", "Error!",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        if (evt.getActionCommand().equals("Cancel")) {
            this.dispose();
        }
    }


}
