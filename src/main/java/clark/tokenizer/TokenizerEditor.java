/*
 * Modal dialog that lists the tokenizers held in ClarkEditor.MEMORY in a table and lets the user
 * create, edit, copy, rename, remove, compile, save and load them. Every button, and the window
 * close listener, routes into the one actionPerformed, which picks a branch by comparing the
 * action command with the button labels. setVisible(true) builds a fresh model, table and button
 * set each time it is shown, so actionPerformed relies on it having run first. Each branch reads
 * the table selection, changes MEMORY and the model in step, and sets the shared modified flag.
 * Exit disposes the dialog and calls MEMORY.dumpTokenizers only when that flag is set.
 */
package clark.tokenizer;

import clark.common.ClarkDialog;
import clark.common.ClarkFileChooser;
import clark.dialogs.DialogUtils;
import clark.dtd.DTDImpl;
import clark.editor.ClarkEditor;
import clark.loader.DefaultFileFilter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class TokenizerEditor extends JDialog implements ActionListener {
    /**
     * Replaced on every show; actionPerformed uses table row indices directly as model indices,
     * which holds because the table has no row sorter.
     */
    private TokenizerEditorModel model;

    private JTable table;
    /**
     * Never reset inside this class; it is read only by the Exit branch to decide whether MEMORY
     * is dumped.
     */
    private boolean modified = false;

    /**
     * Only sets the owner frame, title and modality; the contents are built lazily in
     * setVisible(true).
     */
    public TokenizerEditor() {
        super(ClarkEditor.clarkFrame, "Tokenizer Manager", true);
    }

    /**
     * Rebuilds the model's name list from MEMORY; it is called on show and again after a Load,
     * because a loaded file can add tokenizers.
     */
    public void initTokenizers() {
        LinkedList<String> ordered = new LinkedList<String>();
        LinkedList<String> names = new LinkedList<String>();
        Enumeration<String> en = ClarkEditor.MEMORY.getTokenizersNames();
        while (en.hasMoreElements()) {
            DTDImpl.insertElementInList(names, en.nextElement());
        }
        model.setData(names);
    }

    /**
     * Hiding just delegates to the superclass. Showing rebuilds the listener, model, table and
     * panels from scratch, then blocks in super.setVisible(true) because the dialog is modal.
     */
    public void setVisible(boolean show) {
        if (!show) {
            super.setVisible(false);
            return;
        }
        addWindowListener(new ExitOnCloseListener(this));
        // The listener then becomes the only close path, so closing the frame runs the Exit branch
        // and its save, instead of just hiding the dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        model = new TokenizerEditorModel();
        initTokenizers();
        table = new JTable(model);
        // Widths are set for four columns; column 3 is the one refreshed after a Compile.
        table.getColumnModel().getColumn(0).setMinWidth(200);
        table.getColumnModel().getColumn(1).setMinWidth(100);
        table.getColumnModel().getColumn(2).setMinWidth(200);
        table.getColumnModel().getColumn(3).setMinWidth(100);
        JPanel mainPanel = new JPanel();
        mainPanel.setBorder(BorderFactory.createTitledBorder("Tokenizers"));
        JScrollPane myPane = new JScrollPane(table);
        myPane.setPreferredSize(new Dimension(600, 300));
        mainPanel.add(myPane);
        // Two stacked rows: tokenizer actions on top, file save and load below.
        JPanel commands = new JPanel(new GridLayout(2, 1));
        JPanel buttonPanel = new JPanel();
        commands.add(buttonPanel);
        // Each button label doubles as its action command, so changing a label also requires
        // changing the matching string in actionPerformed.
        JButton addTokenizer = new JButton("New");
        addTokenizer.addActionListener(this);
        buttonPanel.add(addTokenizer);
        JButton editTokenizer = new JButton("Edit");
        editTokenizer.addActionListener(this);
        buttonPanel.add(editTokenizer);
        JButton removeTokenizer = new JButton("Remove");
        removeTokenizer.addActionListener(this);
        buttonPanel.add(removeTokenizer);
        JButton renameTokenizer = new JButton("Rename");
        renameTokenizer.addActionListener(this);
        buttonPanel.add(renameTokenizer);
        JButton compile = new JButton("Compile");
        compile.addActionListener(this);
        buttonPanel.add(compile);
        JButton exit = new JButton("Exit");
        exit.addActionListener(this);
        // Makes Enter trigger Exit.
        getRootPane().setDefaultButton(exit);
        buttonPanel.add(exit);
        JPanel filePanel = new JPanel();
        commands.add(filePanel);
        JButton saveAll = new JButton("Save Tokenizer");
        saveAll.addActionListener(this);
        filePanel.add(saveAll);
        JButton loadAll = new JButton("Load Tokenizer");
        loadAll.addActionListener(this);
        filePanel.add(loadAll);

        // finalize
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add("Center", mainPanel);
        getContentPane().add("South", commands);

        // The dialog is packed before it is centred on the main frame, so its final size is known
        // when it is placed.
        pack();
        setLocationRelativeTo(ClarkEditor.clarkFrame);
        super.setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
        // Holds the first selected row, or -1 when nothing is selected; Compile, Remove and Save
        // then read the full multi-selection separately.
        int row = table.getSelectedRow();

        if (e.getActionCommand().equals("Edit")) {
            if (row == -1) // Nothing is selected
            {
                return;
            }
            TokeDialog td = new TokeDialog(false, ClarkEditor.MEMORY
                    .getTokenizer(model.getName(row)));
            td.setVisible(true);
            // The static TokeDialog flag is ORed in, so a change made earlier in this session is
            // not lost when the current edit changes nothing.
            modified = TokeDialog.isModified() || modified;
            model.fireTableRowsUpdated(row, row);
        } else if (e.getActionCommand().equals("Compile")) {
            if (row == -1) {
                return; // Nothing is selected
            }
            // Compiles every selected row, not just the first. Each status text from savecomp is
            // appended under a header and a separator line and shown together at the end. Column 3
            // of each row is refreshed, and modified is set whatever the status says.
            int[] rows = table.getSelectedRows();
            StringBuffer status = new StringBuffer();
            for (int i = 0; i < rows.length; i++) {
                Tokenizer token = ClarkEditor.MEMORY
                        .getTokenizer(model.getName(rows[i]));
                status.append("Status for tokenizer : " + model.getName(rows[i])
                        + "\n");
                status.append(token.savecomp());
                status.append("=====================================\n");
                model.fireTableCellUpdated(rows[i], 3);
                modified = true;
            }
            DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Result",
                    status.toString());
        } else if (e.getActionCommand().equals("New")) {
            // The dialog is told whether a row is selected and its name, so it can offer to copy
            // that tokenizer.
            String rowName = null;
            if (row != -1) {
                rowName = model.getName(row);
            }
            NewTokenizerDialog dialog = new NewTokenizerDialog(
                    row != -1, rowName, this);
            dialog.setVisible(true);
            if (dialog.isCancel()) {
                return;
            }
            modified = true;
            Tokenizer son = null;
            // In the copy path, a primitive tokenizer is cast to TokeManager so its normalize set
            // and default category come along, and any other tokenizer becomes an FSATokenizer
            // with the same parent. The copy is saved and added without opening an editor.
            if (dialog.useCurrent()) { // Copy the selected tokenizer
                Tokenizer current = ClarkEditor.MEMORY
                        .getTokenizer(model.getName(row));
                if (current.isPrimitive()) {
                    try {
                        son = new TokeManager(dialog.getName(),
                                current.getWCat(), current.getVal(),
                                ((TokeManager) current).getNormalizeSet(),
                                ((TokeManager) current).getDefaultCategory());
                    } catch (Exception ex) {
                        // Only the primitive copy can fail here; nothing is saved or added, but
                        // modified was already set above.
                        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                                "The tokenizer could not be copied.\n"
                                        + ex.getMessage(),
                                "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                } else {
                    son = new FSATokenizer(dialog.getName(),
                            current.getWCat(), current.getVal(),
                            current.getParent());
                }
                son.save();
                model.addRow(dialog.getName());
                return;
            }

            // it is not "use current"
            if (dialog.isPrimitive()) {
                son = new TokeManager(dialog.getName());
            } else {
                son = new FSATokenizer(dialog.getName(), ClarkEditor.MEMORY
                        .getTokenizer(dialog.getParentTokenizer()));
            }
            TokeDialog td = new TokeDialog(true, son);
            td.setVisible(true);
            // The row is added only if the tokenizer is now in MEMORY after editing, so a
            // cancelled TokeDialog leaves the table unchanged.
            if (ClarkEditor.MEMORY.getTokenizer(son.getName()) != null) {
                model.addRow(dialog.getName());
            }
        } else if (e.getActionCommand().equals("Rename")) {
            if (row == -1) {
                return; // Nothing is selected
            }
            String name;
            boolean again = true;
            String tk = model.getName(row);
            // Default, Mixed and MixedWord are protected from both rename and remove.
            if (tk.equals("Default") || tk.equals("Mixed")
                    || tk.equals("MixedWord")) {
                JOptionPane.showMessageDialog(this,
                        "The selected tokenizer '"
                                + tk
                                + "' is system protected "
                                + "and cannot be renamed.",
                        "Rename Restricted", JOptionPane.ERROR_MESSAGE);
                return;
            }
            Tokenizer t = ClarkEditor.MEMORY.getTokenizer(tk);
            // Tokenizers that use this one as parent are listed, and the rename continues only if
            // the user answers Yes, which is 0.
            LinkedList<Tokenizer> list = TokenizerCompiler.getSons(
                    t, ClarkEditor.MEMORY);
            if (list.size() != 0) {
                String message = "";
                for (int i = 0; i < list.size(); i++) {
                    message += list.get(i).getName() + ", ";
                }
                // Strips the trailing separator. For example, sons A and B give "A, B, ", which
                // becomes "A, B".
                message = message.substring(0, message.length() - 2);
                message = "\nTokenizer(s) :\n" + message + "\nuse "
                        + t.getName() + " for parent !"
                        + " \nDo you want to rename the Tokenizer ?";
                if (JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
                        message, "Alert", JOptionPane.YES_NO_OPTION) != 0) {
                    return;
                }
            }
            // Asks again until the name is acceptable; null or blank input cancels. A one-letter
            // name and an existing name are checked independently, so both errors can show in one
            // pass. Re-entering the current name counts as existing, since it is still in MEMORY.
            while (again) {
                again = false;
                ClarkDialog cd = new ClarkDialog(ClarkEditor.clarkFrame,
                        "Rename Tokenizer");
                name = cd.showDialog(
                        "Please enter a new name for the tokenizer :", tk);
                if (name == null) {
                    return;
                }
                name = name.trim();
                if (name.length() == 0) {
                    return;
                }
                if (name.length() == 1) {
                    JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                            "Tokenizer name must have at least two letters.",
                            "Error", JOptionPane.ERROR_MESSAGE);
                    again = true;
                }
                if (ClarkEditor.MEMORY.getTokenizer(name) != null) {
                    String message = "Tokenizer " + name + " already exists !";
                    JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                            message, "Error", JOptionPane.ERROR_MESSAGE);
                    again = true;
                }
                if (!again) {
                    // The rename is applied to the object, then to MEMORY's entry from the old
                    // name tk, then to the table row.
                    t.setTokenizerName(name);
                    modified = true;
                    ClarkEditor.MEMORY.renameTokenizer(name, tk);
                    model.setName(row, name);
                    return;
                }
            }
        } else if (e.getActionCommand().equals("Remove")) {
            // Remove works over all selected rows, and each skipped row is overwritten with -1. A
            // protected name only produces a warning. Any row with dependent tokenizers aborts the
            // whole removal, even if other selected rows could go.
            int[] rows = table.getSelectedRows();
            if (rows == null || rows.length == 0) {
                return;
            }
            String protectedNames = "";
            Vector<String> removable = new Vector<String>();
            String dependencies = "";
            for (int i = 0; i < rows.length; i++) {
                String nameToBeDeleted = model.getName(rows[i]);
                if (nameToBeDeleted.equals("Default")
                        || nameToBeDeleted.equals("Mixed")
                        || nameToBeDeleted.equals("MixedWord")) {
                    protectedNames += (protectedNames.length() > 0 ? ", " : "")
                            + nameToBeDeleted;
                    // -1 marks the row as not to be deleted; the final loop skips it.
                    rows[i] = -1;
                    continue;
                }
                LinkedList<Tokenizer> sons = TokenizerCompiler.getSons(
                        ClarkEditor.MEMORY.getTokenizer(nameToBeDeleted),
                        ClarkEditor.MEMORY);

                if (sons.size() > 0) {
                    String message = "tokenizer '" + nameToBeDeleted
                            + "' is needed for tokenizer(s): ";
                    for (int j = 0; j < sons.size(); j++) {
                        message += "'" + sons.get(j).getName() + "'"
                                + ((j < sons.size() - 1) ? ", " : ";\n");
                    }
                    // For example, removing P used by Q and R adds "tokenizer 'P' is needed for
                    // tokenizer(s): 'Q', 'R';" and a newline.
                    dependencies += message;
                    rows[i] = -1;
                    continue;
                }
                removable.add(nameToBeDeleted);
            }
            if (dependencies.length() > 0) {
                JOptionPane.showMessageDialog(
                        this,
                        "The removal cannot be performed because of tokenizer\n"
                                + "hierarchical dependences:\n" + dependencies,
                        "Error!", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (protectedNames.length() > 0) {
                JOptionPane.showMessageDialog(
                        this,
                        "The removal of the following tokenizers in not permitted:\n"
                                + protectedNames, "Warning",
                        JOptionPane.WARNING_MESSAGE);
            }

            // check if there are some removable tokenizers selected
            boolean hasAtLeast = false;
            // If every selected row was protected, the warning has already been shown and nothing
            // is left to confirm.
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] != -1) {
                    hasAtLeast = true;
                    break;
                }
            }
            if (!hasAtLeast) {
                return;
            }
            if (JOptionPane
                    .showConfirmDialog(this,
                            "Please, confirm the removal of the following tokenizer(s):\n"
                                    + removable.toString(),
                            "Confirm Removal", JOptionPane.YES_NO_OPTION) != 0) {
                return;
            }

            // getSelectedRows is ascending, so deleting from the end keeps the indices of the rows
            // still to be deleted valid. For example, with rows {1, 3}, deleting 1 first would
            // shift the old row 3 to 2.
            for (int i = rows.length - 1; i >= 0; i--) {
                if (rows[i] != -1) {
                    ClarkEditor.MEMORY
                            .removeTokenizer(model.getName(rows[i]));
                    model.deleteRow(rows[i]);
                    modified = true;
                }
            }
            return;
        } else if (e.getActionCommand().equals("Save Tokenizer")) {
            if (row == -1) {
                return; // Nothing is selected
            }
            short index;
            // The chooser opens in the last tokenizer directory and uses the output encoding. That
            // directory is stored even when the dialog is cancelled.
            ClarkFileChooser cd = new ClarkFileChooser(
                    ClarkEditor.SYSINFO.getLastTokenizerDirectory(), "Save",
                    "Save", ClarkEditor.SYSINFO.getOutEncoding());

            int result = cd.showDialog(ClarkEditor.clarkFrame, "Save");
            ClarkEditor.SYSINFO.updateLastTokenizerDirectory(
                        cd.getCurrentDirectory().getAbsolutePath());
            if (result != JFileChooser.APPROVE_OPTION) {
                return;
            }
            // The chosen filter's id selects the file format passed to dumpTokenizers, and the
            // cast assumes the chooser only offers DefaultFileFilter instances.
            index = ((DefaultFileFilter) cd.getFileFilter()).getId();
            File toWrite = new File(cd.getSelectedFile().getAbsolutePath());
            // check if the file already exists; "No" means append
            boolean append = false;
            // Only an existing file triggers the prompt, and a new file is always written fresh.
            if (toWrite.exists()) {
                int answer = JOptionPane.showConfirmDialog(
                        ClarkEditor.clarkFrame,
                        "File already exists.\n Press Yes to replace it or No to append!",
                        "File exists",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                // Yes replaces and No appends. Closing the prompt returns CLOSED_OPTION, which
                // cancels like Cancel.
                if (answer == JOptionPane.CANCEL_OPTION
                        || answer == JOptionPane.CLOSED_OPTION) {
                    return;
                }
                if (answer == JOptionPane.NO_OPTION) {
                    append = true;
                }
            }
            try {
                // Every selected tokenizer is written to the one file, not only the first selected
                // row.
                int[] rows = table.getSelectedRows();
                Vector<String> tokens = new Vector<String>();
                for (int i = 0; i < rows.length; i++) {
                    tokens.add(model.getName(rows[i]));
                }
                TokenizerIO.dumpTokenizers(tokens, index,
                        cd.getSelectedFile().getAbsolutePath(), append);
            } catch (Exception ex) {
                // Any failure, whatever its cause, produces this same generic write error.
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                        "There was an error while trying to write to\n"
                                + cd.getSelectedFile().getAbsolutePath(),
                        "I/O error", JOptionPane.ERROR_MESSAGE);
            }
            return;
        } else if (e.getActionCommand().equals("Load Tokenizer")) {
            short index;
            // This mirrors Save but uses the input encoding, and its chooser text warns that
            // unsaved tokenizers are lost.
            ClarkFileChooser cd = new ClarkFileChooser(
                    ClarkEditor.SYSINFO.getLastTokenizerDirectory(), "Load",
                    "Warning! If you load new Tokenizer, all unsaved tokenizers will be lost!",
                    ClarkEditor.SYSINFO.getInEncoding());
            int result = cd.showDialog(ClarkEditor.clarkFrame, "Load");
            ClarkEditor.SYSINFO.updateLastTokenizerDirectory(
                    cd.getCurrentDirectory().getAbsolutePath());
            if (result != JFileChooser.APPROVE_OPTION) {
                return;
            }
            index = ((DefaultFileFilter) cd.getFileFilter()).getId();
            File toRead = new File(cd.getSelectedFile().getAbsolutePath());
            ClarkEditor.clarkFrame.setStatus("Loading Tokenizers from file: "
                        + toRead.getName());
            // A missing file is dropped silently after the status line is cleared.
            if (!toRead.exists()) {
                ClarkEditor.clarkFrame.clearStatus();
                return;
            }
            try {
                // The loader receives this dialog. The IOException catch must come before the
                // general one; any other exception is reported as a syntax error with its message.
                TokenizerIO.loadTokenizer(index,
                        cd.getSelectedFile().getAbsolutePath(), this);
                modified = true;
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                        "There was an error while trying to open\n"
                                + cd.getSelectedFile().getAbsolutePath(),
                        "I/O error", JOptionPane.ERROR_MESSAGE);
                ClarkEditor.clarkFrame.clearStatus();
                return;
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                        "There was an error while trying to read from\n"
                                + cd.getSelectedFile().getAbsolutePath() + "\n"
                                + ex.getMessage(), "Syntax error",
                        JOptionPane.ERROR_MESSAGE);
                ClarkEditor.clarkFrame.clearStatus();
                return;
            }
            ClarkEditor.clarkFrame.clearStatus();

            // The names are re-read from MEMORY and the whole table is refreshed, because the load
            // may have added or replaced tokenizers.
            initTokenizers();
            model.fireTableDataChanged();
        } else if (e.getActionCommand().equals("Exit")) {
            // Disposing ends the modal show. MEMORY is dumped only if some action in this session
            // set modified.
            dispose();
            if (modified) {
                ClarkEditor.MEMORY.dumpTokenizers();
            }
        }
    }
}
