/*
 * Manages the filters held in ClarkEditor.MEMORY through a modal dialog. setVisible builds a list
 * of filter names and a column of buttons whose commands all go to actionPerformed, which
 * dispatches on the command text and then refreshes the list. New and Edit open a nested modal
 * editor built by edit, where one listener handles every button and the tokenizer combo box. The
 * modified flag is set by rename, remove, import and Save in the editor, and it is read only at
 * Exit, where dumpFilters writes the filters back; closing the window takes the same Exit path.
 */
package clark.tokenizer;

import clark.common.ClarkDialog;
import clark.common.ClarkFileChooser;
import clark.dialogs.DialogUtils;
import clark.dtd.DTDImpl;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.editor.ImportExport.ImportOptionsDialog;
import clark.loader.DefaultFileFilter;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The filter manager. It lists the filters in memory and creates, edits, renames, removes,
 * exports and imports them. A filter names the token categories and the XPath expressions of the
 * elements to leave out. On Exit the filters are written back when anything changed.
 */
public class ClarkFilterDialog extends JDialog implements ActionListener {

    /**
     * Created anew by setVisible(true), so actionPerformed and updateList rely on the dialog
     * having been shown first.
     */
    private JList list;

    /**
     * Set after any change to MEMORY's filters made from this dialog or its editor, and read only
     * by Exit to decide whether dumpFilters runs.
     */
    private boolean modified = false;

    public ClarkFilterDialog() {
        super(ClarkEditor.clarkFrame, "Filters", true);
    }

    /**
     * The content is built here rather than in the constructor, so the name list reflects MEMORY
     * at the moment the dialog is shown; hiding builds nothing.
     */
    public void setVisible(boolean b) {
        if (!b) {
            super.setVisible(false);
            return;
        }
        list = new JList();
        updateList();
        JScrollPane sp = new JScrollPane(list);
        sp.setPreferredSize(new Dimension(300, 250));
        sp.setBorder(BorderFactory.createTitledBorder("Filters"));
        JPanel buttons = new JPanel(new GridLayout(0, 1, 4, 4));
        // Each label is also the button's action command, so actionPerformed must compare against
        // these exact strings.
        String[] labels = {"New", "Edit", "Rename", "Remove", "Export", "Import", "Exit"};
        for (int i = 0; i < labels.length; i++)
            buttons.add(button(labels[i], this));
        JPanel east = new JPanel();
        east.add(buttons);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add("Center", sp);
        getContentPane().add("East", east);
        // DO_NOTHING_ON_CLOSE keeps Swing from disposing the window itself, and the listener below
        // turns closing into an Exit command, so changed filters are still written back.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Exit"));
            }
        });
        pack();
        setLocationRelativeTo(getOwner());
        // The dialog is modal, so this call blocks until Exit disposes it.
        super.setVisible(true);
    }

    private static JButton button(String label, ActionListener l) {
        JButton b = new JButton(label);
        b.addActionListener(l);
        return b;
    }

    /**
     * The names are collected through DTDImpl.insertElementInList, which decides their order, and
     * the JList gets a fresh Vector each time.
     */
    private void updateList() {
        LinkedList names = new LinkedList();
        Enumeration e = ClarkEditor.MEMORY.getFiltersNames();
        while (e.hasMoreElements())
            DTDImpl.insertElementInList(names, (String) e.nextElement());
        list.setListData(new Vector(names));
    }

    public void actionPerformed(ActionEvent ae) {
        String com = ae.getActionCommand();
        // The first selected name, or null with no selection; Edit, Rename, Remove and Export need
        // it, but Remove and Export then act on every selected name.
        String name = (String) list.getSelectedValue();
        if (com.equals("New")) {
            String n = askName("New Filter", "");
            if (n != null)
                edit(new ClarkFilter(n));
        } else if (com.equals("Edit") && name != null) {
            edit(ClarkEditor.MEMORY.getFilter(name));
        } else if (com.equals("Rename") && name != null) {
            String n = askName("Rename Filter", name);
            if (n != null) {
                // The entry is removed under the old key and added under the new one, so the map
                // key and the filter's own name stay equal; askName has already rejected names in
                // use, so no other filter is overwritten.
                ClarkFilter f = ClarkEditor.MEMORY.getFilter(name);
                ClarkEditor.MEMORY.removeFilter(name);
                f.setName(n);
                ClarkEditor.MEMORY.addFilter(n, f);
                modified = true;
            }
        } else if (com.equals("Remove") && name != null) {
            Object[] sel = list.getSelectedValues();
            if (JOptionPane.showConfirmDialog(this, "Remove the selected filter(s)?", "Confirm Removal",
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                for (int i = 0; i < sel.length; i++)
                    ClarkEditor.MEMORY.removeFilter((String) sel[i]);
                modified = true;
            }
        } else if (com.equals("Export") && name != null) {
            exportFilters(list.getSelectedValues());
        } else if (com.equals("Import")) {
            importFilters();
        } else if (com.equals("Exit")) {
            // Disposing first closes the window, and the return skips updateList for a dialog that
            // is gone.
            dispose();
            if (modified)
                ClarkEditor.MEMORY.dumpFilters();
            return;
        }
        // Runs after every other command, including cancelled ones, rebuilding the names from
        // MEMORY.
        updateList();
    }

    /**
     * Asks for a filter name that is not in use; null if none is given.
     */
    private String askName(String title, String init) {
        // Blank input or no input gives null, and the name is trimmed before the check.
        String n = new ClarkDialog(this, title).showDialog("Filter name :", init);
        if (n == null || n.trim().length() == 0)
            return null;
        n = n.trim();
        // Any existing name is rejected; renaming "f1" to "f1" also ends here, since f1 exists.
        if (ClarkEditor.MEMORY.getFilter(n) != null) {
            JOptionPane.showMessageDialog(this, "Filter " + n + " already exists!", "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return n;
    }

    private void exportFilters(Object[] names) {
        ClarkFileChooser fc = new ClarkFileChooser(ClarkEditor.SYSINFO.getLastExportFileDirectory(), "Save",
                "Export Filters", ClarkEditor.SYSINFO.getOutEncoding());
        int res = fc.showDialog(this, "Save");
        // The directory is remembered even when the dialog is cancelled.
        ClarkEditor.SYSINFO.updateLastExportFileDirectory(fc.getCurrentDirectory().getAbsolutePath());
        if (res != JFileChooser.APPROVE_OPTION)
            return;
        // The id of the chosen file filter is used as the output encoding and kept for the next
        // export; the cast requires that filter to be a DefaultFileFilter.
        short enc = ((DefaultFileFilter) fc.getFileFilter()).getId();
        ClarkEditor.SYSINFO.setOutEncoding(enc);
        String path = fc.getSelectedFile().getAbsolutePath();
        // Only an existing file asks for confirmation, and any answer but Yes cancels the export.
        if (new File(path).exists() && JOptionPane.showConfirmDialog(this, "File already exists. Replace it?",
                "File exists", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return;
        LinkedList sel = new LinkedList();
        for (int i = 0; i < names.length; i++)
            sel.add(names[i]);
        try {
            // Any exception during the write is reported as an I/O error naming the path.
            new ClarkFilterIO(null).saveFiltersInXML(sel, path, enc);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "There was an error while trying to write to\n" + path, "I/O error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void importFilters() {
        ClarkFileChooser fc = new ClarkFileChooser(ClarkEditor.SYSINFO.getLastImportFileDirectory(), "Load",
                "Import Filters", ClarkEditor.SYSINFO.getInEncoding());
        int res = fc.showDialog(this, "Load");
        ClarkEditor.SYSINFO.updateLastImportFileDirectory(fc.getCurrentDirectory().getAbsolutePath());
        // Cancelling, or choosing a file that does not exist, imports nothing and leaves modified
        // unchanged.
        if (res != JFileChooser.APPROVE_OPTION || !fc.getSelectedFile().exists())
            return;
        short enc = ((DefaultFileFilter) fc.getFileFilter()).getId();
        ClarkEditor.SYSINFO.setInEncoding(enc);
        ClarkFilterIO io = new ClarkFilterIO(null, this);
        io.getFiltersFromFile(fc.getSelectedFile().getAbsolutePath(), enc, ImportOptionsDialog.ASK_FOREACH);
        // Set once the import has run, whatever it brought in, so Exit writes the filters back.
        modified = true;
        DialogUtils.showResultDialog(this, "Import Filters Results", io.getResultMessage().toString()
                + io.getErrorMessage() + io.getWarningMessage());
    }

    /**
     * Opens the editor of one filter. Its lists are edited in place; Save stores the filter and
     * closing without saving takes back the edits.
     */
    private void edit(final ClarkFilter filter) {
        // Modal and owned by this dialog, so edit returns only after the editor is disposed.
        final JDialog d = new JDialog(this, "Filter - " + filter.getName(), true);
        final JList cats = new JList();
        // These JLists show copies of the filter's lists; the listener changes the filter's own
        // lists and then reloads these views.
        final JList tokes = new JList(new Vector(filter.getTData()));
        final JList xpaths = new JList(new Vector(filter.getXData()));
        final JComboBox tokenizers = new JComboBox();
        final ClarkTextField xpath = new ClarkTextField();
        xpath.enableXPathAware(true);
        Enumeration e = ClarkEditor.MEMORY.getTokenizersNames();
        while (e.hasMoreElements())
            tokenizers.addItem(e.nextElement());
        // Called before any change is made, so the editor's Undo and Close have the filter as it
        // was opened to go back to.
        filter.undoint();
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                String com = ae.getActionCommand();
                LinkedList t = filter.getTData();
                LinkedList x = filter.getXData();
                // JComboBox fires this command when its selection changes; with no tokenizers the
                // selection is null and the category list is emptied.
                if (com.equals("comboBoxChanged")) {
                    String tn = (String) tokenizers.getSelectedItem();
                    cats.setListData(tn == null ? new Vector() : new Vector(ClarkEditor.MEMORY.getTokenizer(tn).getCats()));
                } else if (com.equals("Add >")) {
                    Object[] sel = cats.getSelectedValues();
                    for (int i = 0; i < sel.length; i++)
                        if (t.indexOf(sel[i]) == -1)
                            t.add(sel[i]);
                } else if (com.equals("Remove Category")) {
                    Object[] sel = tokes.getSelectedValues();
                    for (int i = 0; i < sel.length; i++)
                        t.remove(sel[i]);
                } else if (com.equals("Add XPath")) {
                    String s = xpath.getText().trim();
                    // A blank or already listed expression is ignored, and the return skips the
                    // refresh.
                    if (s.length() == 0 || x.indexOf(s) != -1)
                        return;
                    try {
                        // The expression is compiled only to validate it; on failure the message
                        // is shown, nothing is added and the text stays for correction.
                        MainXPath.compile(s);
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(d, "Invalid XPath expression:\n" + ex.getMessage(), "XPath Error",
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    x.add(s);
                    xpath.setText("");
                } else if (com.equals("Remove XPath")) {
                    Object[] sel = xpaths.getSelectedValues();
                    for (int i = 0; i < sel.length; i++)
                        x.remove(sel[i]);
                } else if (com.equals("Save")) {
                    // Also sets the manager's modified flag, so Exit writes the filters back.
                    filter.save();
                    modified = true;
                } else if (com.equals("Undo")) {
                    filter.undo();
                } else if (com.equals("Close")) {
                    filter.undo();
                    filter.clear();
                    d.dispose();
                    // The return skips reloading lists of a disposed dialog.
                    return;
                }
                // Every other command ends by reloading both views from the filter, so lists
                // restored by Undo show at once.
                tokes.setListData(new Vector(filter.getTData()));
                xpaths.setListData(new Vector(filter.getXData()));
            }
        };
        tokenizers.addActionListener(l);
        // The listener is attached after the items were added, so this manual call fills the
        // category list for the initial selection.
        l.actionPerformed(new ActionEvent(tokenizers, ActionEvent.ACTION_PERFORMED, "comboBoxChanged"));

        JPanel left = new JPanel(new BorderLayout());
        left.setBorder(BorderFactory.createTitledBorder("Token categories"));
        JPanel top = new JPanel();
        top.add(new JLabel("Tokenizer :"));
        top.add(tokenizers);
        left.add("North", top);
        JPanel lists = new JPanel(new GridLayout(1, 2, 4, 4));
        lists.add(scroll(cats));
        lists.add(scroll(tokes));
        left.add("Center", lists);
        JPanel lb = new JPanel();
        lb.add(button("Add >", l));
        lb.add(button("Remove Category", l));
        left.add("South", lb);

        JPanel right = new JPanel(new BorderLayout());
        right.setBorder(BorderFactory.createTitledBorder("Elements (XPath)"));
        xpath.setPreferredSize(new Dimension(200, 20));
        JPanel xt = new JPanel();
        xt.add(xpath);
        right.add("North", xt);
        right.add("Center", scroll(xpaths));
        JPanel rb = new JPanel();
        rb.add(button("Add XPath", l));
        rb.add(button("Remove XPath", l));
        right.add("South", rb);

        JPanel center = new JPanel(new GridLayout(1, 2, 4, 4));
        center.add(left);
        center.add(right);
        JPanel south = new JPanel();
        south.add(button("Save", l));
        south.add(button("Undo", l));
        south.add(button("Close", l));
        d.getContentPane().add("Center", center);
        d.getContentPane().add("South", south);
        d.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        final ActionListener closer = l;
        d.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                // Closing the window is sent through the Close command, so the edits are taken
                // back the same way.
                closer.actionPerformed(new ActionEvent(d, ActionEvent.ACTION_PERFORMED, "Close"));
            }
        });
        d.pack();
        d.setLocationRelativeTo(this);
        // Blocks until Close disposes the editor; then actionPerformed refreshes the name list, so
        // a saved new filter appears.
        d.setVisible(true);
    }

    private static JScrollPane scroll(JList l) {
        JScrollPane sp = new JScrollPane(l);
        sp.setPreferredSize(new Dimension(160, 200));
        return sp;
    }
}
