/*
 * Runs a modal manager for the stylesheets held by XSLTManager, listing their names and acting on
 * the selected one. Stylesheets enter the store through store. It is fed either a parsed file from
 * loadFile or the editor's current document, validates it, and keeps it only if it is valid or the
 * user confirms. Edit hands a stylesheet to the editor as a document, Validate reports
 * XSLTValidator's verdict, and Remove deletes it after confirmation; refresh reloads the list
 * after each addition or removal. The static applyXSLT wraps XSLTEngine.transform and returns null
 * instead of throwing.
 */
package clark.xslt;

import clark.common.ClarkFileChooser;
import clark.editor.ClarkEditor;
import clark.extract.ExtractUtils;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.w3c.dom.Document;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * The XSLT Manager: lists the stylesheets of the store and adds (from a file or the current
 * document), edits (opens in the editor), validates and removes them.
 */
public class XSLTDialog extends JDialog implements ActionListener {

    private XSLTManager manager = new XSLTManager();
    private JList list;

    public XSLTDialog() {
        // Modal and owned by the main frame, so the editor is blocked until this dialog is
        // disposed.
        super(ClarkEditor.clarkFrame, "XSLT Manager", true);
        list = new JList();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(350, 250));
        scroll.setBorder(BorderFactory.createTitledBorder("Stylesheets"));

        JPanel buttons = new JPanel(new GridLayout(7, 1, 2, 2));
        buttons.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        String[] names = {"Import File", "Add Current", "Edit", "Validate", "Remove", "", "Close"};
        for (int i = 0; i < names.length; i++) {
            // An empty name stands for a blank panel that separates Close from the other commands.
            if (names[i].length() == 0) {
                buttons.add(new JPanel());
                continue;
            }
            JButton b = new JButton(names[i]);
            b.addActionListener(this);
            buttons.add(b);
        }
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(east, BorderLayout.EAST);
        refresh();
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * Transforms the whole document d by the stylesheet; the result is a new document, or null
     * if the transformation failed.
     */
    public static Document applyXSLT(Document d, Document stylesheet) {
        try {
            return XSLTEngine.transform(d, stylesheet);
        } catch (Exception e) {
            // The failure is only printed; callers see just the null.
            System.out.println("XSLT transformation failed: " + e.getMessage());
            return null;
        }
    }

    private void refresh() {
        // Replaces the list's model with the current names, which also clears any selection.
        list.setListData(manager.getXSLTNames());
    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd.equals("Close")) {
            dispose();
            return;
        }
        // Import File and Add Current work without a selection, so they are handled before the
        // selection check.
        if (cmd.equals("Import File")) {
            Document doc = loadFile();
            if (doc != null)
                store(doc);
            return;
        }
        if (cmd.equals("Add Current")) {
            // A null key means the editor has no current document.
            Long key = ClarkEditor.MEMORY.getCurrent();
            if (key == null) {
                JOptionPane.showMessageDialog(this, "There is no current document.", "No Document",
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            store(ClarkEditor.MEMORY.getDocument(key));
            return;
        }
        // Edit, Validate and Remove all need a selected name.
        String name = (String) list.getSelectedValue();
        if (name == null) {
            JOptionPane.showMessageDialog(this, "Please, choose a stylesheet!", "No Stylesheet",
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (cmd.equals("Edit")) {
            edit(name);
        } else if (cmd.equals("Validate")) {
            XSLTValidator validator = new XSLTValidator();
            if (validator.validate(manager.loadXSLT(name)))
                JOptionPane.showMessageDialog(this, "No problems detected in '" + name + "'.");
            else
                JOptionPane.showMessageDialog(this, validator.getErrorMessage(), "Invalid Stylesheet",
                    JOptionPane.ERROR_MESSAGE);
        } else if (cmd.equals("Remove")) {
            int answer = JOptionPane.showConfirmDialog(this, "Remove the stylesheet '" + name + "'?",
                "Remove", JOptionPane.YES_NO_OPTION);
            // Only an explicit Yes removes; No or closing the prompt keeps the stylesheet.
            if (answer == JOptionPane.YES_OPTION) {
                manager.removeXSLT(name);
                refresh();
            }
        }
    }

    /** Asks for an XSL file and parses it; null if cancelled or unreadable. */
    private Document loadFile() {
        ClarkFileChooser fc = new ClarkFileChooser(ClarkEditor.SYSINFO.getLastImportFileDirectory(), "Import",
            "Choose an XSLT stylesheet", ClarkEditor.SYSINFO.getInEncoding());
        int flag = fc.showDialog(this, "Import");
        // The directory is remembered even when the user cancels, so the next import opens where
        // this one ended.
        ClarkEditor.SYSINFO.updateLastImportFileDirectory(fc.getCurrentDirectory().getAbsolutePath());
        if (flag != JFileChooser.APPROVE_OPTION)
            return null;
        // The encoding comes from the chosen file filter and is saved as the input encoding for
        // later imports.
        short encoding = ((DefaultFileFilter) fc.getFileFilter()).getId();
        ClarkEditor.SYSINFO.setInEncoding(encoding);
        try {
            Document doc = Loader.loadDocumentAux(fc.getSelectedFile().getAbsolutePath(), null, encoding, false);
            // A file that parses but has no element ends in the same error dialog as a parse
            // failure.
            if (doc.getDocumentElement() == null)
                throw new Exception("No XML data found!");
            return doc;
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Error Loading Stylesheet",
                JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    /** Saves doc as a stylesheet in the store, under a name and group the user gives. */
    private void store(Document doc) {
        XSLTValidator validator = new XSLTValidator();
        // An invalid document can still be stored, but only after the user sees the validator's
        // message and confirms.
        if (!validator.validate(doc)) {
            int answer = JOptionPane.showConfirmDialog(this, validator.getErrorMessage()
                + "\nStore it as a stylesheet anyway?", "Invalid Stylesheet", JOptionPane.YES_NO_OPTION);
            if (answer != JOptionPane.YES_OPTION)
                return;
        }
        // The stylesheet goes into the user's current group, as DocumentUtils.getLocalPath
        // resolves it against the document index.
        String group = DocumentUtils.getLocalPath(ClarkEditor.SYSINFO.getCurrentGroup(),
            DocumentManager.getManager().getIndex());
        // Saved under XSLTManager's XSLT_DTD; the following refresh makes the new name appear in
        // the list.
        ExtractUtils.saveResultToFile(doc, "XSLT Stylesheet", group, XSLTManager.XSLT_DTD, false);
        refresh();
    }

    /** Opens the stylesheet in the editor. */
    private void edit(String name) {
        // The list name combines corpus and document: index 0 is the corpus, index 1 the document.
        String[] corpusAndDoc = DocumentUtils.splitCorpusAndDoc(name);
        try {
            String file = DocumentManager.getManager().getDocFileName(corpusAndDoc[0], corpusAndDoc[1]);
            // The stored file is read from under data/; a null key returns silently and leaves the
            // dialog open.
            Long key = ClarkEditor.MEMORY.getDumpDocument("data/" + file, corpusAndDoc[1], corpusAndDoc[0]);
            if (key == null)
                return;
            // The modal dialog is closed before the document is shown, since it would otherwise
            // keep blocking the editor.
            dispose();
            // Set before showDocument, so the flag is in place when the document is displayed.
            ClarkEditor.getDesktop().getFrameAdapter().needsValidation = true;
            ClarkEditor.clarkFrame.showDocument(key);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Error Loading Document",
                JOptionPane.ERROR_MESSAGE);
        }
    }
}
