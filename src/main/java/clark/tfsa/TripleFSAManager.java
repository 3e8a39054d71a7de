/*
 * Edits one grammar through two table models, one for the rule rows and one for the variables. A
 * variable edit or a direction change marks the rule model as modified and unsaved, and close
 * checks that flag to offer saving. Save commits open cell edits, clears empty rows, writes the
 * grammar through TFSAIO and the io manager, and updates the index. Compile runs save first, then
 * reloads the saved element into a GrammarHolder, so it always compiles what was just written.
 * Both steps set the compiled flag in the index and in the owner's groups table.
 */
package clark.tfsa;

import clark.editor.ClarkEditor;
import clark.fa.builder.Automaton;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.GrammarDocumentManager;
import clark.tfsa.tfsaio.ALoader;
import clark.tfsa.tfsaio.TFSAIOManager;
import clark.tokenizer.TokeTable;
import clark.w3c.dom.Element;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Editor of one grammar of the Grammar Manager: its rules (left context, regular expression,
 * right context, return mark-up, comment), its variables and its direction. Save writes the
 * grammar to the internal files, Compile saves and compiles it. A new grammar enters the
 * grammar index when it is first saved.
 */
public class TripleFSAManager extends JDialog implements ActionListener {
    /**
     * Titles in real column order; compile looks them up with GrammarException.col (0 left
     * context, 1 regular expression, 2 right context, 3 return mark-up), so this order must match
     * that numbering.
     */
    private static final String[] COLUMNS = {"Left", "Regular Expression", "Right", "Return Markup", "Comments"};

    private TFSAEditorDialog owner;
    private String corpusName, docName, groupPath;
    private boolean isNew;
    private TFMTableModel model;
    private VariableTableModel varModel;
    private JTable rules, variables;
    private JRadioButton leftToRight;
    private GrammarDocumentManager gramDocManager = GrammarDocumentManager.getManager();
    private TFSAIOManager ioManager = ClarkEditor.MEMORY.getTFSAManager();

    public TripleFSAManager(TFSAEditorDialog owner, String corpusName, String docName, boolean isNew) throws Exception {
        this(owner, corpusName, docName, isNew, null);
    }

    /**
     * @param isNew true for a grammar not in the index yet
     * @param groupPath the group a new grammar is put in, or null
     */
    public TripleFSAManager(TFSAEditorDialog owner, String corpusName, String docName, boolean isNew,
                            String groupPath) throws Exception {
        super(owner, "Grammar: " + DocumentUtils.unifyCorpusAndDoc(corpusName, docName), true);
        this.owner = owner;
        this.corpusName = corpusName;
        this.docName = docName;
        this.isNew = isNew;
        this.groupPath = groupPath;
        // A new grammar starts with an empty model; an existing one is loaded by corpus and
        // document name.
        model = isNew ? new TFMTableModel() : new TFMTableModel(corpusName, docName);
        varModel = new VariableTableModel(model.getVariables());
        // Variable edits set the rule model's flags, because close checks only that model's save
        // flag.
        varModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                model.setModified(true);
                model.setSave(true);
            }
        });

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Direction:"));
        // A new grammar defaults to left to right; an existing one takes the direction stored in
        // the index.
        leftToRight = new JRadioButton("Left to right", isNew || gramDocManager.getGrammarLeftToRight(corpusName, docName));
        JRadioButton rightToLeft = new JRadioButton("Right to left", !leftToRight.isSelected());
        ButtonGroup group = new ButtonGroup();
        group.add(leftToRight);
        group.add(rightToLeft);
        leftToRight.setActionCommand("Direction");
        rightToLeft.setActionCommand("Direction");
        leftToRight.addActionListener(this);
        rightToLeft.addActionListener(this);
        top.add(leftToRight);
        top.add(rightToLeft);
        top.add(new JLabel("   Show:"));
        for (int i = 0; i < COLUMNS.length; i++) {
            // The loop index is both the checkbox's title index and the real column number given
            // to setHideMode.
            final int column = i;
            final JCheckBox show = new JCheckBox(COLUMNS[i], true);
            show.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // A cell being edited is committed before the model changes which columns it
                    // shows.
                    stopEditing();
                    model.setHideMode(column, show.isSelected());
                }
            });
            top.add(show);
        }

        rules = new TokeTable(model);
        rules.setFont(ClarkEditor.SYSINFO.getTableViewFont());
        rules.setRowHeight(22);
        rules.getTableHeader().setReorderingAllowed(false);
        variables = new TokeTable(varModel);
        variables.setFont(ClarkEditor.SYSINFO.getTableViewFont());
        variables.setRowHeight(22);
        variables.getTableHeader().setReorderingAllowed(false);
        JScrollPane rulesPane = new JScrollPane(rules);
        rulesPane.setPreferredSize(new Dimension(750, 300));
        JScrollPane varPane = new JScrollPane(variables);
        varPane.setPreferredSize(new Dimension(750, 110));
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, rulesPane, varPane);
        split.setResizeWeight(0.75);

        JPanel buttons = new JPanel();
        String[] labels = {"Save", "Compile", "Close"};
        for (int i = 0; i < labels.length; i++) {
            JButton b = new JButton(labels[i]);
            b.addActionListener(this);
            buttons.add(b);
        }

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Closing the window goes through close(), so unsaved changes are offered for saving and
        // Cancel keeps the dialog open.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        pack();
        setLocationRelativeTo(owner);
    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd.equals("Direction")) {
            model.setModified(true);
            model.setSave(true);
        } else if (cmd.equals("Save")) {
            save();
        } else if (cmd.equals("Compile")) {
            compile();
        } else if (cmd.equals("Close")) {
            close();
        }
    }

    /**
     * Commits values typed but not yet confirmed in either table; it runs before save and close
     * read the models, so those values are not lost.
     */
    private void stopEditing() {
        if (rules.isEditing()) {
            rules.getCellEditor().stopCellEditing();
        }
        if (variables.isEditing()) {
            variables.getCellEditor().stopCellEditing();
        }
    }

    private String path() {
        return DocumentUtils.unifyCorpusAndDoc(corpusName, docName);
    }

    /**
     * Writes the grammar to its internal file; empty rules and variables are dropped first. The
     * grammar is then no longer compiled. Returns the saved grammar element, or null.
     */
    private Element save() {
        stopEditing();
        model.clearEmptyRows();
        // With no rules left, nothing is written and null is returned; that null also stops
        // compile, and it keeps close from disposing the dialog.
        if (model.getRowCount() == 0) {
            model.initAbs();
            model.fireTableDataChanged();
            varModel.fireTableDataChanged();
            JOptionPane.showMessageDialog(this, "The grammar has no rules!", "Save", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        model.fireTableDataChanged();
        varModel.fireTableDataChanged();
        boolean direction = leftToRight.isSelected();
        // The direction is read from the radio buttons when saving, not when it is clicked.
        Element root = TFSAIO.saveTFSAData(docName, model.getData(), model.getVariables(), direction);
        // The index record, with a newly generated file name, is added before writing, because
        // getDocFileName below looks that file name up by corpus and document.
        if (isNew) {
            gramDocManager.addRecord(corpusName, docName, ioManager.generateOutFileName(),
                                     TFSAEditorDialog.GRAMMAR_DTD, DocumentUtils.generateDate(),
                                     true, null, false, true, direction);
        }
        if (!ioManager.saveTFSAData(path(), gramDocManager.getDocFileName(corpusName, docName), root)) {
            // When writing fails, the record added for a new grammar is removed again, so the
            // index does not list a grammar without a saved file.
            if (isNew) {
                gramDocManager.removeRecord(corpusName, docName);
            }
            JOptionPane.showMessageDialog(this, "The system cannot save the grammar to internal file!",
                                          "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        if (isNew) {
            // isNew is cleared, so a later save neither adds a second record nor adds the table
            // rows again.
            isNew = false;
            // A row goes into the groups table only when a group was given; the all-documents
            // table always gets one.
            if (groupPath != null) {
                owner.addRowInByGroupsTable(docName, gramDocManager.addInGroup(corpusName, docName, groupPath), true, false);
            }
            owner.addRowInAllDocsTable(corpusName, docName);
        }
        gramDocManager.setGrammarLeftToRight(corpusName, docName, direction);
        // Any save marks the grammar as not compiled; only a successful compile sets the flag back
        // to true.
        gramDocManager.setGrammarIsCompiled(corpusName, docName, false);
        gramDocManager.updateIndex();
        showCompiled(false);
        // a cached automaton of the old grammar must not be used any more
        ALoader.clearCache(false);
        // Clearing both flags means a following close will not prompt, and needsUpdate tells the
        // owner to refresh.
        model.setModified(false);
        model.setSave(false);
        owner.needsUpdate = true;
        return root;
    }

    /**
     * Saves the grammar and compiles what was saved. A rule error selects the cell it is in.
     */
    private void compile() {
        // A failed or empty save returns null, and then nothing is compiled.
        Element root = save();
        if (root == null) {
            return;
        }
        GrammarHolder holder = new GrammarHolder();
        // loadTFSAData reports problems as a message, empty on success; a non-empty message is
        // thrown and shown by the general handler below.
        String message = TFSAIO.loadTFSAData(root, holder, corpusName);
        try {
            if (message.length() != 0) {
                throw new Exception(message);
            }
            // The automata are built from the direction, rules and variables read back from the
            // saved element, not from the table models.
            Automaton[] automata = BuildTFSA.createFDA(path(), holder.leftToRight, holder.data, holder.vars);
            if (!ioManager.saveTFSAAutomat(path(), gramDocManager.getDocFileName(corpusName, docName), automata)) {
                throw new Exception("The system cannot save the grammar automation to internal file!");
            }
            gramDocManager.setGrammarIsCompiled(corpusName, docName, true);
            gramDocManager.updateIndex();
            showCompiled(true);
            JOptionPane.showMessageDialog(this, "Grammar compiled successfully!", "Compile",
                                          JOptionPane.INFORMATION_MESSAGE);
        } catch (GrammarException ex) {
            // Maps the exception's real column to a visible column index, because hidden columns
            // shift the visible indices; if that column is hidden, column stays -1 and only the
            // row is selected.
            int column = -1;
            for (int c = 0; c < model.getColumnCount(); c++) {
                if (model.getRealColumnNumber(c) == ex.col) {
                    column = c;
                }
            }
            // A row of -1 or one past the table's end selects nothing, but the message is still
            // shown.
            if (ex.row >= 0 && ex.row < rules.getRowCount()) {
                rules.setRowSelectionInterval(ex.row, ex.row);
                if (column != -1) {
                    rules.setColumnSelectionInterval(column, column);
                }
            }
            // The row is shown 1-based and the column by title: ex.row 4 and ex.col 1 give "row 5,
            // Regular Expression"; a col of -1 leaves the column part out.
            JOptionPane.showMessageDialog(this, "Error during compiling at row " + (ex.row + 1)
                                          + (ex.col >= 0 && ex.col < COLUMNS.length ? ", " + COLUMNS[ex.col] : "")
                                          + ":\n" + ex.getMessage(), "Compile", JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Error during compiling:\n" + ex.getMessage(), "Compile",
                                          JOptionPane.ERROR_MESSAGE);
        }
        // Runs after a success and after either kind of error.
        ClarkEditor.clarkFrame.clearStatus();
    }

    /** Shows the compiled state in the grammar's row of the manager's groups table. */
    private void showCompiled(boolean compiled) {
        JTable table = owner.getByGroupsTable();
        // Column 2 holds the compiled flag; row is -1 when the grammar has no row in the groups
        // table, such as a new grammar saved without a group.
        int row = owner.getRowInTable(table, docName);
        if (row != -1) {
            owner.updateTableCell(table, row, 2, Boolean.valueOf(compiled));
        }
    }

    /** Closes the editor, offering to save unsaved changes. */
    private void close() {
        stopEditing();
        // Yes closes only if save returns an element, No closes without saving, and Cancel or
        // dismissing the prompt keeps the editor open.
        if (model.getSave()) {
            int answer = JOptionPane.showConfirmDialog(this, "Save the changes of grammar '" + path() + "'?",
                                                       "Close", JOptionPane.YES_NO_CANCEL_OPTION);
            if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION) {
                return;
            }
            if (answer == JOptionPane.YES_OPTION && save() == null) {
                return;
            }
        }
        dispose();
    }
}
