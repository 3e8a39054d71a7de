/*
 * Manages a working set of value constraints. It draws on three sources: an index of records in
 * constDocManager, one swap file per constraint, and the shared constraint list in
 * ClarkEditor.MEMORY. New, edited, copied and imported constraints collect in edittedConsts, and a
 * constraint already in memory is also replaced in the private copy memoryConsts. Nothing reaches
 * the swap files, MEMORY or the saved index until Done or Apply Constraints runs
 * updateConstraintsDB, which commits everything in a fixed order. Lookups for applying constraints
 * try memory first, then this dialog's edits, then the swap file. Groups are fileGroup elements in
 * the index, each with an optional xpath context attribute and entry children that name
 * constraints.
 */
package clark.constraints;

import clark.dialogs.DialogUtils;
import clark.editor.ClarkEditor;
import clark.extract.CellViewDialog;
import clark.internalFiles.AbstractDocumentManager;
import clark.internalFiles.AbstractFileManager;
import clark.internalFiles.AbstractFileManagerIO;
import clark.internalFiles.ConstraintDocInfo;
import clark.internalFiles.ConstraintDocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.multiApply.MDefs;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Provides the constraint-specific overrides and button actions on top of AbstractFileManager.
 * Built with DocumentUtils.SELECT_DIALOG, it also serves as the picker that addDocuments opens to
 * choose entries.
 */
public class ValueConstraintsManagerDialog extends AbstractFileManager implements ActionListener, TreeSelectionListener, MouseListener, MouseMotionListener {

    /**
     * Recorded as the DTD name for constraints made by New or imported in non-overwrite mode.
     * Copies made by processCopy keep their source's DTD name instead.
     */
    public static final String CONST_DTD = "constraints.dtd";
    
    private JPanel buttonsTop;
    private JMenu io;
    private ConstraintDocumentManager constDocManager;
       
    private JTextField contextXPath;
    
    /**
     * Private copy of MEMORY's list, taken at construction. Edits replace its elements and set
     * areConstraintsModified, and it reaches MEMORY only through updateValueConstraints.
     */
    private Vector memoryConsts;
    /**
     * Constraints created, copied, imported or edited in this session, each identified by its
     * corpus name plus its constraint name. Each one is written to its swap file when the dialog
     * commits.
     */
    private Vector edittedConsts;

    /**
     * Set once memoryConsts differs from MEMORY. It decides whether the commit republishes memory,
     * and together with needsUpdate it decides whether Cancel resets the index.
     */
    private boolean areConstraintsModified;

    /**
     * Unified corpus-and-name key of the constraint last created, edited, loaded, saved or
     * applied. It starts empty and is handed to updateLastInternalOpenDoc on commit.
     */
    private String lastInternalOpenConst;

    /**
     * Unified corpus-and-file-name keys queued by deleteRelativeExternalFile, with no duplicates.
     * removeConstsIfNeeded consumes them on commit.
     */
    private LinkedList corpusesAndConstsForRemove;

    private JButton changeXPath;

    /**
     * The type argument selects the full manager or the SELECT_DIALOG picker. The manager and both
     * constraint lists are set before init, so the overrides below can use them while init builds
     * the panels.
     */
    public ValueConstraintsManagerDialog(int type) {

        super(type, MDefs.DIALOG_VALUE_CONSTRAINTS_MANAGER);

        fileManagerType = AbstractDocumentManager.CONSTRAINT_MANAGER;

        setTitle("Value Constraints Manager");

        constDocManager = ConstraintDocumentManager.getManager();

        // Vector.clone is shallow: the Vector is new but its ValueConstraint elements are shared
        // with MEMORY. Replacing an element here therefore leaves MEMORY's list unchanged until it
        // is published.
        memoryConsts = (Vector) ClarkEditor.MEMORY.getValueConstraints().clone();
        edittedConsts = new Vector();

        corpusesAndConstsForRemove = new LinkedList();

        lastInternalOpenConst = new String();

        init(constDocManager);

        // Fills the context XPath field for the starting group now that init has built the panels.
        byGroupsTableUpdated();

        setSize(700, 450);

        setLocationRelativeTo(ClarkEditor.clarkFrame);

        // Closing the window frame only disposes the dialog. Nothing is committed, and unlike
        // Cancel after changes, the index is not reset.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                ValueConstraintsManagerDialog.this.dispose();
            }
        });

    }

    /**
     * Builds an instance without any UI: it sets only the manager and the two constraint lists,
     * which getConstsForApply, getConstForApply and getConstGroupForApply need. The boolean
     * argument is never read. Methods that touch tables or panels depend on components this
     * constructor does not create.
     */
    public ValueConstraintsManagerDialog(boolean safeCreation) {

        fileManagerType = AbstractDocumentManager.CONSTRAINT_MANAGER;

        constDocManager = ConstraintDocumentManager.getManager();

        memoryConsts = (Vector) ClarkEditor.MEMORY.getValueConstraints().clone();
        edittedConsts = new Vector();

    }

    /**
     * Wraps the base right panel and adds a strip beneath it showing the current group's context
     * XPath. Its Edit button sends the EditXPath command. In SELECT_DIALOG mode the button is
     * disabled, so a picker cannot change a group's context.
     */
    protected JPanel initRightPanel() {
        JPanel tablePanel = new JPanel(new BorderLayout());
        tablePanel.add(super.initRightPanel(), BorderLayout.CENTER);

        JPanel contextPanel = new JPanel(new BorderLayout(3,3));

        contextPanel.add(new JLabel(" Context (XPath): "), BorderLayout.WEST);

        contextXPath = new JTextField();
        contextXPath.setFont(ClarkEditor.SYSINFO.getFieldFont());
        contextXPath.setForeground(Color.blue);
        contextXPath.setMargin(new Insets(0,5,0,5));
        // The field is display-only. Changes go through the EditXPath action, which checks that
        // the expression compiles before storing it.
        contextXPath.setEditable(false);
        contextPanel.add(contextXPath, BorderLayout.CENTER);

        changeXPath = new JButton("Edit");
        changeXPath.setActionCommand("EditXPath");
        changeXPath.setMargin(new Insets(1, 9, 1, 9));
        changeXPath.addActionListener(this);
        contextPanel.add(changeXPath, BorderLayout.EAST);

        if (dialogType == DocumentUtils.SELECT_DIALOG) {
            changeXPath.setEnabled(false);
        }

        tablePanel.add(contextPanel, BorderLayout.SOUTH);

        return tablePanel;
    }

    protected void setManager() {
        constDocManager = ConstraintDocumentManager.getManager();
    }

    protected void setIndexFile() {
        indexFile = "constraintIndex.xml";
    }

    /**
     * The group tree starts at the index's root corpuses node.
     */
    protected void setCurrent() {
        current = constDocManager.getRootCorpusesNode();
    }

    protected String[] getByGroupsHeaderColumnNames() {
        String[] columnNames = {"Name", "XPath / Description"};
        return columnNames;
    }

    protected void setByGroupsColumnSize() {
        byGroupsTable.getColumnModel().getColumn(0).setMinWidth(50);
        byGroupsTable.getColumnModel().getColumn(1).setMinWidth(111);
    }

    protected void setByGroupsTableSelectionMode() {
        byGroupsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    /**
     * Refreshes the context field from current's xpath attribute, showing a placeholder when the
     * value is empty. It returns early while the field does not exist yet, for example during init
     * before initRightPanel has run.
     */
    protected void byGroupsTableUpdated() {
        if (contextXPath == null) return;

        String xpath = current.getAttribute("xpath");

        if (xpath.length() == 0) {
            contextXPath.setText("< not specified >");
        } else {
            contextXPath.setText(xpath);
        }
    }

    /**
     * Fills the second column of a by-groups row. A group element shows its context xpath; when
     * node is null the row is a constraint, and its description is looked up in the index.
     */
    protected void addRowInByGroupsTable(Vector vCorpusRow, String corpusName, String docName, Element node) {
        if (node != null) {
            vCorpusRow.add(node.getAttribute("xpath"));
        } else {
            vCorpusRow.add(new String(constDocManager.getConstDescription(corpusName, docName)));
        }
    }

    protected String getAddDocumentButtonTitle() {
        return "Add Constraint";
    }

    /**
     * Row layout for the all-docs tables: the constraint name, then its description from the
     * index.
     */
    protected Vector getEntryRowData(String corpusName, String docName) {
        Vector vRow = new Vector();
        vRow.add(docName);
        vRow.add(constDocManager.getConstDescription(corpusName, docName));
        return vRow;
    }

    protected String getAllCorpusDocsTableTitle() {
        return "All Value Constraints in a Corpus";
    }

    protected String getAllSystemDocsTableTitle() {
        return "All Value Constraints in the System";
    }

    protected void setAllDocsSelectionMode(JTable allDocsTable) {
        allDocsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }
    
    /**
     * Reads the picker's choices as soon as setVisible returns, so the picker must have closed by
     * then. The result is a two-element list with the chosen corpuses array first and the chosen
     * docs array second.
     */
    protected LinkedList addDocuments() {
        ValueConstraintsManagerDialog selectDialog = new ValueConstraintsManagerDialog(DocumentUtils.SELECT_DIALOG);
        selectDialog.setSelectionMode(2);
        selectDialog.setVisible(true);
        
        LinkedList chosenEntries = new LinkedList();
        chosenEntries.add(selectDialog.getChosenCorpuses());
        chosenEntries.add(selectDialog.getChosenDocs());

        return chosenEntries;
    }
    
    /**
     * Builds two button rows. The top row holds New, Edit, Validate and the load/save menu; the
     * bottom row holds Apply Constraints, Cancel and Done. Each label is also its action command
     * in actionPerformed, except the grouped save item, whose command is "Save with groups".
     */
    protected JPanel initButtonsPanel() {

        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));

        buttonsTop = new JPanel();
        buttons.add(buttonsTop);

        JButton jbNew = new JButton("New");
        jbNew.addActionListener(this);
        buttonsTop.add(jbNew);

        JButton jbEdit = new JButton("Edit");
        jbEdit.addActionListener(this);
        buttonsTop.add(jbEdit);

        JButton jbValidate = new JButton("Validate");
        jbValidate.addActionListener(this);
        buttonsTop.add(jbValidate);

        JMenuBar bar = new JMenuBar();
        io = new JMenu("Load/Save Costraints");

        JMenuItem item = new JMenuItem("Load constraints from file");
        item.addActionListener(this);
        io.add(item);

        item = new JMenuItem("Save constraints to file");
        item.addActionListener(this);
        io.add(item);

        item = new JMenuItem("Save constraints with groups to file");
        item.setActionCommand("Save with groups");
        item.addActionListener(this);
        io.add(item);

        bar.add(io);
        buttonsTop.add(bar);

        JPanel buttonsBottom = new JPanel();
        buttons.add(buttonsBottom);

        JButton jbApply = new JButton("Apply Constraints");
        jbApply.addActionListener(this);
        buttonsBottom.add(jbApply);

        JButton jbCancel = new JButton("Cancel");
        jbCancel.addActionListener(this);
        buttonsBottom.add(jbCancel);

        JButton jbDone = new JButton("Done");
        // Making Done the default button means Enter commits and closes the dialog.
        this.getRootPane().setDefaultButton(jbDone);
        jbDone.addActionListener(this);
        buttonsBottom.add(jbDone);

        return buttons;
    }

    protected String getRelevantCurrentGroup() {
        // Reads the group this tool last had open, as stored in SYSINFO.
        return ClarkEditor.SYSINFO.getCurrentToolGroup(MDefs.DIALOG_VALUE_CONSTRAINTS_MANAGER);
    }

    protected void updateRelevantCurrentGroup(String groupTreePath) {
        // Stores the group path for this tool; updateConstraintsDB calls it with the current group
        // on commit.
        ClarkEditor.SYSINFO.updateCurrentToolGroup(MDefs.DIALOG_VALUE_CONSTRAINTS_MANAGER, groupTreePath);
    }

    /**
     * Forgets a constraint whose record is being removed. It drops any pending edit and any memory
     * copy, marking memory as modified, then queues the swap file for deletion on commit. The file
     * therefore stays on disk until Done or Apply runs.
     */
    protected void deleteRelativeExternalFile(String corpusName, String docName) {

        // The key uses the file name the index holds for this constraint, not the constraint's own
        // name.
        String removeString = DocumentUtils.unifyCorpusAndDoc(corpusName, constDocManager.getDocFileName(corpusName, docName));
        
        int edittedConstsIndex = getEdittedConstIndex(corpusName, docName);
        if (edittedConstsIndex != -1) {
            edittedConsts.remove(edittedConstsIndex);
        }

        int memConstsIndex = getMemoryConstIndex(corpusName, docName);
        if (memConstsIndex != -1) {
            memoryConsts.remove(memConstsIndex);
            areConstraintsModified = true;
        }

        if (corpusesAndConstsForRemove.indexOf(removeString) == -1) {
            corpusesAndConstsForRemove.add(removeString);
        }

    }

    /**
     * Copies a constraint under a new name into the corpus of newItemPath, or into the current
     * corpus when no path is given. The source comes from a pending edit if one exists, otherwise
     * from its swap file. The clone goes into edittedConsts so its swap file is written on commit.
     * The new record copies the source's DTD name, validity, status, description and type, with a
     * fresh file name and time.
     */
    public void processCopy(String docName, String sourceCorpusName, String newDocName, String newItemPath) {
        String corpusName;
        if (newItemPath != null) {
            corpusName = constDocManager.getCorpusName(newItemPath);
        } else {
            corpusName = getCorpusName();
        }
        
        // Must run before addRecord below, because generateOutFileName picks a name not yet in the
        // index.
        String outFileName = generateOutFileName();

        int edittedConstsIndex = getEdittedConstIndex(sourceCorpusName, docName);
        ValueConstraint sourceConst;
        if (edittedConstsIndex != -1) {
            sourceConst = (ValueConstraint) edittedConsts.get(edittedConstsIndex);
        } else {
            sourceConst = loadConstData(sourceCorpusName, docName);
        }

        ValueConstraint generatedConst = sourceConst.cloneConstraint();
        generatedConst.setName(newDocName);
        // A null corpus falls back to "Value Constraints"; the same fallback is applied to
        // corpusName itself just before addRecord.
        generatedConst.setCorpusName(corpusName == null ? "Value Constraints" : corpusName);
        edittedConsts.addElement(generatedConst);

        ConstraintDocInfo sourceInfo = (ConstraintDocInfo) constDocManager.getDocInfo(sourceCorpusName, docName);
        
        String dtdName = sourceInfo.getDTDName();
        boolean isValid = sourceInfo.getIsValid();
        String status = sourceInfo.getStatus();
        String description = sourceInfo.getDescription();
        String type = sourceInfo.getType();
        String time = DocumentUtils.generateDate();
        if (corpusName == null) corpusName = "Value Constraints";

        constDocManager.addRecord(corpusName, newDocName, outFileName, dtdName, time, isValid, status, description, type);
        // The copy is placed in a group and shown in the by-groups table only when a target group
        // path was given.
        if (newItemPath != null) {
            Element entry = constDocManager.addInGroup(corpusName, newDocName, newItemPath);
            addRowInByGroupsTable(newDocName, entry, description);
        }
        addRowInAllDocsTable(corpusName, newDocName);
    }

    /**
     * Appends the row at the end of the by-groups table and adds entryNode to realData at the same
     * index. This keeps row i and realData element i matched, which getSelectedConstEntries relies
     * on. A name already listed in the table is skipped.
     */
    private void addRowInByGroupsTable(String docName, Element entryNode, String description) {
        if (getRowValueInByGroupsTable(docName) != -1) { //constraint named docName is already in the group
            return;
        }

        int leftIndex = byGroupsTable.getModel().getRowCount();

        Vector row = new Vector();
        row.add(docName);
        row.add(description);

        insertRowInTable(byGroupsTable, leftIndex, row);

        addInRealData(entryNode, leftIndex);
    }

    protected String getRelevantPathPreffix() {
        return "swap/";
    }

    protected String getRelevantPathSuffix() {
        return ".str";
    }

    protected String getImportedDocRootName() {
        return "CLaRK_value_constraints";
    }

    protected String getImportedEntryRootName() {
        return "constraint";
    }

    /**
     * Imports one constraint under a new name. When DOM2Const returns null, it logs an error and
     * returns false. Any exception from validateData marks the constraint invalid but does not
     * stop the import. The new record gets a fresh file name and CONST_DTD, and group membership
     * is handled separately by addSpecificInfo.
     */
    protected boolean addDocInNonOverwriteMode(String corpusName, String constName, Element cData, int constNum, boolean import_mode, StringBuffer messages) {
        ValueConstraint constraint = ValueConstraint.DOM2Const(cData);
        if (constraint == null) {
            messages.append("Error: The system cannot load the Value Constraint ").append(constNum).append("!\n");
            return false;
        }
        constraint.setCorpusName(corpusName);
        constraint.setName(constName);

        edittedConsts.addElement(constraint);

        String description = constraint.getDescription();
        // The type is stored as its decimal string, which is the same form getConstsForApply
        // passes to getConstsByType.
        String type = new Integer(constraint.getConstraintType()).toString();
        String outFileName = generateOutFileName();
        
        boolean isValid = true;
        try {
            constraint.validateData();
        } catch (Exception ex) {
            isValid = false;
        }
        
        String time = DocumentUtils.generateDate();

        constDocManager.addRecord(corpusName, constName, outFileName, CONST_DTD,  time, isValid, null, description, type);
        addRowInAllDocsTable(corpusName, constName);

        needsUpdate = true;

        messages.append("Value Constraint ").append(constNum).append(" loaded with name '").
                    append(constName).append("'. Status : ").append(isValid ? "valid" : "invalid").append("\n");
        return true;
    }

    /**
     * Imports over an existing constraint with the same corpus and name. It replaces the memory
     * copy if one exists, and replaces the pending edit or adds one. It then rewrites description,
     * type and validity on the existing record, which keeps its file name. The toConfirm flag is
     * not read here.
     */
    protected boolean addDocInOverwriteMode(String corpusName, String constName, Element cData, int constNum, boolean toConfirm, StringBuffer messages) {
        ValueConstraint constraint = ValueConstraint.DOM2Const(cData);
        if (constraint == null) {
            messages.append("Error: The system cannot load the Value Constraint ").append(constNum).append("!\n");
            return false;
        }
        constraint.setCorpusName(corpusName);

        int memoryConstsIndex = getMemoryConstIndex(corpusName, constName);
        if (memoryConstsIndex != -1) {
            memoryConsts.set(memoryConstsIndex, constraint);
            areConstraintsModified = true;
        }

        int edittedConstIndex = getEdittedConstIndex(corpusName, constName);
        if (edittedConstIndex != -1) {
            edittedConsts.set(edittedConstIndex, constraint);
        } else {
            edittedConsts.addElement(constraint);
        }

        boolean isValid = true;
        try {
            constraint.validateData();
        } catch (Exception ex) {
            isValid = false;
        }

        String description = constraint.getDescription();
        String type = new Integer(constraint.getConstraintType()).toString();

        constDocManager.setConstDescription(corpusName, constName, description);
        constDocManager.setConstType(corpusName, constName, type);
        constDocManager.setDocIsValid(corpusName, constName, isValid);

        needsUpdate = true;

        messages.append("Value Constraint ").append(constNum).append(" loaded with name '").
                    append(constName).append("'. Status : ").append(isValid ? "valid" : "invalid").append("\n");

        return true;
    }

    /*
     * Load Groups
     */
    protected void addSpecificInfo(Element node, LinkedList docNames, LinkedList fileNames, StringBuffer messages) {

        // Merges groups read from an imported file into the index. docNames and fileNames are
        // parallel lists: the imported constraint name at index i maps to the name that constraint
        // got in the system. A group name not among the top-level groups gets a new fileGroup with
        // its name and xpath. An existing group keeps its node and gains only the members it
        // lacks. Each member is an entry element whose text is the system name.
        LinkedList systemGroups = getAllGroupNames();
        Element newDefaultFileGroup = constDocManager.getDefaultFileGroupRoot();

        // A file with no groups leaves the index untouched.
        LinkedList groups = ConstraintGroup.DOM2Groups(node);
        if (groups == null || groups.size() == 0) {
            return;
        }

        ListIterator iter = groups.listIterator();
        while (iter.hasNext()) {
            ConstraintGroup group = (ConstraintGroup) iter.next();

            String groupName = group.name;

            String contextXPath = group.contextXPath;

            Vector constNames = group.constNames;

            Vector vGroupCons = new Vector();
            // Existing group members are looked up under the key "[Value Constraints] " followed
            // by the group name.
            String corpusName = "[Value Constraints] ";
            Element groupNode;

            // Only top-level group names are compared, so a name that exists only deeper in the
            // tree is treated as a new group.
            if (systemGroups.indexOf(groupName) == -1) { //new group
                groupNode = newDefaultFileGroup.getOwnerDocument().createElement("fileGroup");
                groupNode.setAttribute("name", groupName);
                groupNode.setAttribute("xpath", contextXPath);

                // Inserting before the first child puts new groups at the top; appendChild covers
                // a root with no children.
                if (newDefaultFileGroup.getFirstChild() != null) {
                    newDefaultFileGroup.insertBefore(groupNode, newDefaultFileGroup.getFirstChild());
                } else {
                    newDefaultFileGroup.appendChild(groupNode);
                }               
            } else {
                groupNode = getGroupNodeForAName(groupName);
                // The existing members stop entries from being duplicated. For a new group
                // vGroupCons stays empty, so every mapped member is added.
                vGroupCons = constDocManager.getDocsForGroup(corpusName + groupName);
            }

            for (int i = 0; i < constNames.size(); i++) {
                // Names that were not imported, or that map to a null system name, are skipped.
                // For example, if group member "a" was imported as "a_1", the entry added holds
                // "a_1".
                int constIndex = docNames.indexOf((String) constNames.get(i));
                if (constIndex != -1) {
                    String docName = (String) fileNames.get(constIndex);
                    if (docName != null) {
                        if (vGroupCons.indexOf(docName) == -1) {
                            Element constNode = newDefaultFileGroup.getOwnerDocument().createElement("entry");
                            groupNode.appendChild(constNode);
                            constNode.appendChild(newDefaultFileGroup.getOwnerDocument().createTextNode(docName));
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the name attribute of each top-level group node in index order, keeping duplicates.
     */
    private LinkedList getAllGroupNames() {
        LinkedList systemGroups = new LinkedList();

        LinkedList sysGroups = constDocManager.getRootGroupsNodes();
        ListIterator iter = sysGroups.listIterator();
        while (iter.hasNext()) {
            Element node = (Element) iter.next();
            systemGroups.add(node.getAttribute("name"));
        }

        return systemGroups;
    }

    /**
     * Finds the second-level fileGroup with this name; the name passes through normStr before
     * being quoted. It is called only for names already found among the top-level groups.
     * list.get(0) throws if the XPath matches nothing.
     */
    private Element getGroupNodeForAName(String bigGroupName) {

        String xpath = "/Corpuses/fileGroup/fileGroup[@name = \"" + DocumentUtils.normStr(bigGroupName) + "\"]";

        LinkedList list = MainXPath.processXPath(xpath, constDocManager.getIndex());

        return (Element) list.get(0);

    }

    protected String getTitleCheck1() {
        return null;
    }

    /**
     * Dispatches on the action command. Commands not handled here clear chosenDocs and go to the
     * base class.
     */
    public void actionPerformed(ActionEvent e) {

        if (e.getActionCommand().equals("New")) {

            // New is ignored on the system-wide tab because no corpus is selected there.
            if (tabs.getSelectedIndex() == AbstractFileManager.ALL_SYSTEM_DOCS) return;

            String corpusName = getCorpusName(); 

            // A null argument opens the editor for a new constraint. A cancelled editor leaves
            // everything unchanged.
            ValueConstraintsEditor valueConstraintsEditor = new ValueConstraintsEditor(null);
            valueConstraintsEditor.setCorpusName(corpusName);
            boolean ok = valueConstraintsEditor.showDialog();
            if (!ok) return;

            ValueConstraint constraint = valueConstraintsEditor.getConstraint();
            String constName = constraint.getName();
            String description = constraint.getDescription();
            String type = new Integer(constraint.getConstraintType()).toString();
            String outFileName = generateOutFileName();
            boolean isValid = constraint.isValidContent();
            String time = DocumentUtils.generateDate();

            // The record gets a fresh file name, CONST_DTD and the editor's validity. On the
            // by-groups tab the constraint also joins the selected group. The constraint is kept
            // in edittedConsts, so its swap file appears only on commit.
            constDocManager.addRecord(corpusName, constName, outFileName, CONST_DTD, time, isValid, null, description, type);

            if (tabs.getSelectedIndex() == AbstractFileManager.BY_GROUPS) { //By Groups
                String fileGroupPath = getSelectedGroupPath();//xpath
                Element entry = constDocManager.addInGroup(corpusName, constName, fileGroupPath);
                addRowInByGroupsTable(constName, entry, description);
            }
            addRowInAllDocsTable(corpusName, constName);

            lastInternalOpenConst = DocumentUtils.unifyCorpusAndDoc(corpusName, constName);

            constraint.setCorpusName(corpusName);
            edittedConsts.addElement(constraint);

            needsUpdate = true;

        } else if (e.getActionCommand().equals("Edit")) {

            // Only the first chosen entry is edited, even when several are selected.
            setChosenEntries(true);
            if (chosenDocs == null) return;

            String corpusName = chosenCorpuses[0];
            String docName = chosenDocs[0];

            int selectedTab = tabs.getSelectedIndex();
            int selectedRow = getSelectedRow();

            if (docName == null || docName.length() == 0) return;

            // The memory slot is found now under the old name, so the edited result can replace
            // that same slot after a rename.
            boolean isInCorpusOfMem = false;
            int memoryConstIndex = getMemoryConstIndex(corpusName, docName);
            if (memoryConstIndex != -1) {
                isInCorpusOfMem = true;
            }

            ValueConstraint currentConst;


            // A pending edit takes priority over the swap file, so earlier unsaved changes are not
            // lost.
            int edittedConstIndex = getEdittedConstIndex(corpusName, docName);
            if (edittedConstIndex != -1) {
                currentConst = (ValueConstraint) edittedConsts.get(edittedConstIndex);
            } else {
                currentConst = loadConstData(corpusName, docName);
            }

            // Description, type and validity are captured before editing. Afterwards only the
            // record fields and table cells that actually changed are updated.
            String initialDescription = currentConst.getDescription();
            String initialType = new Integer(currentConst.getConstraintType()).toString();
            boolean initialIsValidContent = constDocManager.getDocIsValid(corpusName, docName);

            ValueConstraintsEditor valueConstraintsEditor = new ValueConstraintsEditor(currentConst);
            valueConstraintsEditor.setCorpusName(corpusName);
            boolean ok = valueConstraintsEditor.showDialog();
            if (!ok) {
                chosenDocs = null;
                return;
            }

            ValueConstraint constraint = valueConstraintsEditor.getConstraint();
            constraint.setCorpusName(corpusName);

            String constName = constraint.getName();
            String description = constraint.getDescription();
            String type = new Integer(constraint.getConstraintType()).toString();

            if (!initialDescription.equals(description)) {
                constDocManager.setConstDescription(corpusName, docName, description);
                needsUpdate = true;
                
                if (selectedTab == AbstractFileManager.BY_GROUPS) {
                    updateTableCell(byGroupsTable, selectedRow, 1, (Object) description);
                }
            }

            if (!initialType.equals(type)) {
                constDocManager.setConstType(corpusName, docName, type);
                needsUpdate = true;
            }

            if (initialIsValidContent != constraint.isValidContent()) {
                // The branch runs only when the two validity values differ, so
                // !initialIsValidContent equals the new validity.
                constDocManager.setDocIsValid(corpusName, docName, !initialIsValidContent);
                needsUpdate = true;

                byGroupsTModel.fireTableDataChanged();
            }

            // A rename touches the record's time, renames the record and updates the name cell in
            // each table showing it. In the by-groups tab the selected row is updated; otherwise
            // the old name is searched for when the group shown belongs to the same corpus. The
            // corpus table is updated when it shows this corpus, and the system table is always
            // updated.
            if (!docName.equals(constName)) { // name is changed
                updateDocTime(corpusName, docName);
                constDocManager.renameDocName(corpusName, docName, constName);

                lastInternalOpenConst = DocumentUtils.unifyCorpusAndDoc(corpusName, constName);

                needsUpdate = true;

                if (selectedTab == AbstractFileManager.BY_GROUPS) {
                    updateTableCell(byGroupsTable, selectedRow, 0, (Object) constName);
                } else {
                    if (corpusName.equals(adm.getCorpusName(current))) {
                        int row = getRowInTable(byGroupsTable, docName);
                        if (row != -1) {
                            updateTableCell(byGroupsTable, row, 0, (Object) constName);
                        }
                    }
                }

                if (corpusName.equals(currentCorpusName)) {
                    int currentRow = getRowInTable(allCorpusDocsTable, docName);
                    updateTableCell(allCorpusDocsTable, currentRow, AbstractFileManager.COL_NAME, (Object) constName);
                }

                int systemRow = getRowInSystemDocsTable(corpusName, docName);
                updateTableCell(allSystemDocsTable, systemRow, 1, (Object) constName);

            } else {
                lastInternalOpenConst = DocumentUtils.unifyCorpusAndDoc(corpusName, docName);
                updateDocTime(corpusName, docName);
            }

            // The slot is replaced in place so edittedConsts keeps a single object per corpus and
            // name.
            if (edittedConstIndex != -1) {
                edittedConsts.set(edittedConstIndex, constraint);
            } else {
                edittedConsts.add(constraint);
            }

            if (isInCorpusOfMem) {
                memoryConsts.set(memoryConstIndex, constraint);
                areConstraintsModified = true;
            }

            chosenDocs = null;

        } else if (e.getActionCommand().equals("Delete!")) {

            // processDelete returns a list whose second element holds the deleted doc names. An
            // empty result ends the action.
            LinkedList chosenPaths = processDelete();

            if (chosenPaths == null || chosenPaths.size() == 0) return;

            String[] deleteDocs = (String[]) chosenPaths.get(1);

            if (deleteDocs.length == 0) return;

            for (int i = 0; i < deleteDocs.length; i++) {
            }

        } else if (e.getActionCommand().equals("Rename")) {

            // Rename acts only when exactly one row is selected. The memory slot is found under
            // the old name in the current corpus before processRename changes anything.
            int[] rows = getSelectedRows();

            if (rows == null || rows.length != 1) return;

            String corpusName = getCorpusName();
            Vector changedConst = null;
            String chosenGroupEntryName = null;
            String chosenDocName = getSelectedDocName();

            if (tabs.getSelectedIndex() == AbstractFileManager.BY_GROUPS) {
                chosenGroupEntryName = getSelectedByGroupsEntityName();
            }

            if (chosenDocName != null && chosenDocName.length() != 0) {
                boolean isInCorpusOfMem = false;
                int memoryConstIndex = getMemoryConstIndex(corpusName, chosenDocName);

                if (memoryConstIndex != -1) {
                    isInCorpusOfMem = true;
                }

                // processRename returns the previous corpus name followed by the new name. A null
                // new name means the rename was cancelled.
                String[] data = processRename();
                String newName = data[1];
                if (newName == null) return;

                String prevCorpusName = data[0];

                ValueConstraint constraint;

                int edittedIndex = getEdittedConstIndex(prevCorpusName, chosenDocName);
                // A pending edit is renamed in place; otherwise the constraint is loaded, renamed
                // and added to edittedConsts so its swap file is rewritten on commit.
                if (edittedIndex != -1) {
                    constraint = (ValueConstraint) edittedConsts.get(edittedIndex);
                    constraint.setName(newName);
                } else {
                    constraint = loadConstData(prevCorpusName, newName);
                    constraint.setName(newName);
                    edittedConsts.addElement(constraint);
                }

                if (isInCorpusOfMem) {
                    memoryConsts.set(memoryConstIndex, constraint);
                    areConstraintsModified = true;
                }

            } else if (chosenGroupEntryName != null && chosenGroupEntryName.length() != 0) {
                // A selected group row is renamed through processRename alone; no constraint data
                // changes.
                processRename();
            }

        } else if (e.getActionCommand().equals("Load constraints from file")) {

            // Import needs a corpus, so it is ignored on the system-wide tab. On the by-groups tab
            // the selected group path is passed along as the destination for imported entries.
            if (tabs.getSelectedIndex() == AbstractFileManager.ALL_SYSTEM_DOCS) return;

            TreePath selectedPath = tree.getSelectionPath();
            String corpusName = getCorpusName();
            String fileGroupXPath = null;

            if (tabs.getSelectedIndex() == AbstractFileManager.BY_GROUPS) { //BY GROUPS TAB
                fileGroupXPath = getSelectedGroupPath();
            }
               
            AbstractFileManagerIO loadDialog = new AbstractFileManagerIO(this, 
                constDocManager, getToolName(), corpusName, null, fileGroupXPath);

            loadDialog.processImport(null, current);

            String lastAddedDoc = loadDialog.getFirstImportedDocName();
            if (lastAddedDoc != null) {
                lastInternalOpenConst = DocumentUtils.unifyCorpusAndDoc(corpusName, lastAddedDoc);
            }
                
            // Restores the tree selection saved before the import.
            tree.setSelectionPath(selectedPath);

        } else if (e.getActionCommand().equals("Save constraints to file")) {

            // Exports the chosen constraints into one document rooted at getImportedDocRootName(),
            // with pending edits taking priority over swap files. lastInternalOpenConst changes
            // only when the write succeeds. It pairs the current corpus with the first chosen doc.
            if (tabs.getSelectedIndex() == AbstractFileManager.ALL_SYSTEM_DOCS) return;

            String corpusName = getCorpusName();

            setChosenEntries(false);
            if (chosenDocs == null) return;

            String[] chosenCorpuses = this.chosenCorpuses;
            String[] selectedDocs = this.chosenDocs;

            String lastSaveDoc = DocumentUtils.unifyCorpusAndDoc(corpusName, chosenDocs[0]);

            StringBuffer messages = new StringBuffer();
            Element docRoot = getConstsDOM(chosenCorpuses, selectedDocs, messages);
           
            AbstractFileManagerIO exp = new AbstractFileManagerIO(this, 
                    constDocManager, getToolName(), corpusName, null);
           
            boolean ok = exp.saveDOMToFile(docRoot, messages);
            if (ok) { //saved
                lastInternalOpenConst = lastSaveDoc;
            }

            chosenDocs = null;

        } else if (e.getActionCommand().equals("Save with groups")) {

            // Like the plain save, but the IO helper is given the export document, so the groups
            // element it builds belongs to that document. The element is appended under the root
            // before writing.
            if (tabs.getSelectedIndex() == AbstractFileManager.ALL_SYSTEM_DOCS) return;

            String corpusName = getCorpusName();

            setChosenEntries(false);
            if (chosenDocs == null) return;

            String[] chosenCorpuses = this.chosenCorpuses;
            String[] selectedDocs = this.chosenDocs;

            String lastSaveDoc = DocumentUtils.unifyCorpusAndDoc(corpusName, chosenDocs[0]);

            StringBuffer messages = new StringBuffer();
            Node docRoot = getConstsDOM(chosenCorpuses, selectedDocs, messages);

            Document doc = docRoot.getOwnerDocument();
           
            AbstractFileManagerIO exp = new AbstractFileManagerIO(this, 
                constDocManager, getToolName(), corpusName, doc);

            Element groupsNode = exp.processExport(selectedDocs);

            docRoot.appendChild(groupsNode);

            boolean ok = exp.saveDOMToFile(docRoot, messages);
            if (ok) { //saved
                lastInternalOpenConst = lastSaveDoc;
            }

            chosenDocs = null;

        } else if (e.getActionCommand().equals("Apply Constraints")) {

            // The selection may mix single constraints and groups. Committing runs before
            // ApplyConstraintsDialog opens, so saved files, MEMORY and the index reflect this
            // session's edits when they are applied.
            Vector selectedValueConstraints = getSelectedConstEntries();

            if (selectedValueConstraints == null || selectedValueConstraints.size() == 0) return;

            String lastAppliedConst = getFirstCorpusAndDoc(selectedValueConstraints);
            if (lastAppliedConst != null && lastAppliedConst.length() != 0) {
                lastInternalOpenConst = lastAppliedConst;
            }

            updateConstraintsDB();

            updateSelectedTab();
            updateCurrentCorpusName();

            this.dispose();

            ApplyConstraintsDialog applyConstraintsDialog = new ApplyConstraintsDialog();
            applyConstraintsDialog.setEntries(selectedValueConstraints);
            applyConstraintsDialog.setVisible(true);

            chosenDocs = null;

        } else if (e.getActionCommand().equals("Cancel")) {
            // After any change, the manager's root index is reset and fetched again, so record
            // changes made in this dialog are not carried forward. The pending lists are dropped
            // with the dialog because only the commit writes them.
            if (areConstraintsModified || needsUpdate) {
                constDocManager.setNullRootIndex();
                constDocManager.getIndex();
                dispose();
            } else {
                dispose();
            }
        } else if (e.getActionCommand().equals("Done")) {

            // Commits everything, stores the current tab and corpus, then closes.
            updateConstraintsDB();

            updateSelectedTab();
            updateCurrentCorpusName();

            this.dispose();

        } else if (e.getActionCommand().equals("EditXPath")) {
            
            // Edits the current group's context XPath. A non-blank value must compile; on a
            // ParseException an error is shown and the attribute stays unchanged. A blank value
            // removes the attribute. Either way, needsUpdate makes the commit save the index.
            CellViewDialog xpathEditDialog = new CellViewDialog(current.getAttribute("xpath"), "Edit Context XPath", true);
            xpathEditDialog.setLocationRelativeTo(this);

            String xpath = xpathEditDialog.showx();
            if (xpath == null) return; // canceled

            if (xpath.trim().length() > 0) {

                try {
                    MainXPath.compile(xpath);
                }
                catch (ParseException pe) {
                     JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                                      "Invalid XPath expression:\n" + pe.getMessage(),
                                      "Error",
                                      JOptionPane.ERROR_MESSAGE);
                     return;
                 }

                 current.setAttribute("xpath", xpath);

            } else {

                current.removeAttribute("xpath");

            }

            byGroupsTableUpdated();

            needsUpdate = true;

        } else if (e.getActionCommand().equals("Validate")) {
            // Runs validateData on each selected entry and treats any exception message as the
            // error. The record's validity is written only when it differs from the stored value.
            // The report has one paragraph per entry: valid, or INVALID followed by the message.
            Vector selectedConstEntries = getSelectedConstEntries();
            if (selectedConstEntries == null || selectedConstEntries.size() == 0) return;

            ClarkEditor.clarkFrame.setStatus("Validating");
            
            String report = "";

            for (int i = 0; i < selectedConstEntries.size(); i++) {
                ValueConstraint constraint = (ValueConstraint) selectedConstEntries.get(i);

                boolean prevValidityState =
                    constDocManager.getDocIsValid(
                        constraint.getCorpusName(), constraint.getName());

                String errorMessage = null;

                try {
                    constraint.validateData();
                } catch (Exception ex) {
                    errorMessage = ex.getMessage();
                }

                boolean isValid = (errorMessage == null);
                boolean currValidityState = prevValidityState;

                if (prevValidityState != isValid) {
                    currValidityState = isValid;
                    constDocManager.setDocIsValid(
                        constraint.getCorpusName(), constraint.getName(),
                        isValid );
                    needsUpdate = true;
                }

                String corpusAndDocName = DocumentUtils.unifyCorpusAndDoc(constraint.getCorpusName(),
                        constraint.getName());
                String corpusAndDocNameReport = "Constraint '" + corpusAndDocName + "' is ";
                report += corpusAndDocNameReport;
                report += (currValidityState ? "valid." : "INVALID") + ( isValid ? "" : ":\n" + errorMessage ) + "\n\n";
            }

            ClarkEditor.clarkFrame.clearStatus();
            DialogUtils.showResultDialog(this, "Validation Results", report);
            
            // Reloads both tables so any changed validity shows at once.
            if (needsUpdate) { // should have updated tables
                this.reloadByGroupsTable();
                this.loadAllCorpusDocsTableData();
            }
        } else {
            chosenDocs = null;

            super.actionPerformed(e);
        }
    }

    /**
     * The second argument is used as the file name, and updateEdittedConst passes the record's
     * file name there. The data is written as UTF-16BE under a constraint root to the swap path. A
     * failure is only printed, so a commit continues with the other constraints.
     */
    public void saveConstData(String corpusAndConstName, String constName, Element dataNode) {

        String fileName = getStrName(constName);
        try {
            DOMPrinter.printDOM(dataNode, fileName, null, "constraint", DefaultFileFilter.UTF_16BE, true);
        } catch (Exception e) {
            System.out.print("Error saving constraint '" + corpusAndConstName + "'\n" + e.getMessage());
        }
    }

    /**
     * Returns null when the swap file cannot be read. Otherwise the result comes from DOM2Const,
     * which the import methods treat as possibly null.
     */
    public ValueConstraint loadConstData(String corpusName, String constName) {
        
        Element cData = getConstDOMFromFile(corpusName, constName);
        if (cData == null) return null;

        return ValueConstraint.DOM2Const(cData);
        
    }

    /**
     * The file name comes from the index record and is mapped to the swap path. It is read as
     * UTF-16BE, matching saveConstData.
     */
    private Element getConstDOMFromFile(String corpusName, String constName) {

        String fileName = constDocManager.getDocFileName(corpusName, constName);
        fileName = getStrName(fileName);

        Document constData;
        try {
           constData = 
                Loader.loadDocumentAux(fileName, null, DefaultFileFilter.UTF_16BE, false);
        } catch (Exception e) {
            e.printStackTrace();

            System.out.print(
                "The system cannot load Value Constraint '"
                + constName + "' from internal file!\n");
            return null;
        }

        Element cData = constData.getDocumentElement();
        return cData;
    }

    /**
     * Returns the first name of the form const1, const2 and so on that is not among the index's
     * file names. For example, with const1 and const3 in use, const1 is taken and const2 is
     * returned. With n names in use, the loop tries n+1 candidates, so at least one of them is
     * free.
     */
    private String generateOutFileName() {

        LinkedList fileNames = constDocManager.getAllFileNames();
        for (int i = 1; i < fileNames.size() + 2; i++) {
            if (fileNames.indexOf("const" + i) == -1) {
                return "const" + i;
            }
        }

        return "constlast";
    }

    public String getStrName(String fileName) {
        // Same prefix and suffix as getRelevantPathPreffix and getRelevantPathSuffix.
        return "swap/" + fileName + ".str";
    }

    /**
     * The commit sequence. It stores the current group and last constraint, writes each edited
     * swap file, and refreshes MEMORY's own list from the edits. It then publishes memoryConsts if
     * it changed and saves the index if anything changed. Queued file deletions run last, after
     * the index has been saved.
     */
    private void updateConstraintsDB() {

        updateRelevantCurrentGroup(DocumentUtils.getLocalXPath(current));
        updateLastInternalOpenDoc(toolID, lastInternalOpenConst);

        updateEdittedConst();
        updateConstsInMem();

        if (areConstraintsModified) {
            ClarkEditor.MEMORY.updateValueConstraints(memoryConsts);
        }
        if (areConstraintsModified || needsUpdate) {
            constDocManager.updateIndex();
        }
        
        removeConstsIfNeeded();
    }

    private void updateEdittedConst() {

        // One empty document serves only as the factory for each constraint's DOM; each constraint
        // is saved to its own file.
        Document docOfElts = Loader.getEmptyDocument();

        for (int i = 0; i < edittedConsts.size(); i++) {
            ValueConstraint curConst = (ValueConstraint) edittedConsts.get(i);

            String corpusName = curConst.getCorpusName();
            String constName = curConst.getName();

            saveConstData(

                DocumentUtils.unifyCorpusAndDoc(corpusName, constName),
                constDocManager.getDocFileName(corpusName, constName),
                curConst.toDOM(docOfElts)
            );
        }
    }

    /**
     * Works on MEMORY's live list, not the dialog's copy. Each memory constraint that has an
     * edited version is replaced by a clone of it, so MEMORY does not share objects with this
     * dialog. It runs even when areConstraintsModified is false.
     */
    private void updateConstsInMem() {

        Vector memConsts = ClarkEditor.MEMORY.getValueConstraints();

        for (int i = 0; i < memConsts.size(); i++) {
            ValueConstraint memConst = (ValueConstraint) memConsts.get(i);

            int edittedConstsIndex = getEdittedConstIndex(memConst.getCorpusName(), memConst.getName());

            if (edittedConstsIndex != -1) {
                ValueConstraint edittedConst = ((ValueConstraint) edittedConsts.get(edittedConstsIndex));
                memConsts.set(i, edittedConst.cloneConstraint());
            }
        }
    }

    /**
     * Each queued key is split back into corpus and file name. The swap file is deleted only when
     * getFileNameDoc returns null for that pair.
     */
    private void removeConstsIfNeeded() {
        ListIterator docs = corpusesAndConstsForRemove.listIterator();
        while (docs.hasNext()) {
            String[] removeDoc = DocumentUtils.splitCorpusAndConst((String) docs.next());
			String corpusName = removeDoc[0];
            String docName = removeDoc[1];

            String fileName = constDocManager.getFileNameDoc(corpusName, docName);
            if (fileName == null) {
                constDocManager.deleteFile(getStrName(docName));
            }
        }
    }

    /**
     * chosenCorpuses and chosenDocs are parallel arrays. Each constraint comes from a pending edit
     * or from its swap file. An unreadable one is reported and skipped. adoptSubtree moves
     * file-loaded elements into the export document. Messages are collected and then appended to
     * the caller's buffer in one step.
     */
    private Element getConstsDOM(String[] chosenCorpuses, Object[] chosenDocs, StringBuffer messages) {

        StringBuffer retMessages = new StringBuffer();

        Document doc;
        doc = Loader.getEmptyDocument();
        Element docRoot = doc.createElement(getImportedDocRootName());
        doc.appendChild(docRoot);

        Node cElem;

        for (int i = 0; i < chosenDocs.length; i++) {
            String curCorpusName = chosenCorpuses[i];
            String curDocName = (String) chosenDocs[i];

            String curConstString = DocumentUtils.unifyCorpusAndDoc(curCorpusName, curDocName);

            cElem = null;

            int edittedConstIndex = getEdittedConstIndex(curCorpusName, curDocName);
            if (edittedConstIndex != -1) {
                cElem = ((ValueConstraint) edittedConsts.get(edittedConstIndex)).toDOM(doc);
            } else {
                cElem = getConstDOMFromFile(curCorpusName, curDocName);
            }

            if (cElem == null) {
                retMessages.append("The system cannot load Value Constraint '").
                    append(curConstString).append("' from internal file!\n");
                continue;
            }

            docRoot.appendChild(Loader.adoptSubtree(doc, cElem));

            retMessages.append("Value Constraint '").append(curConstString).append("' saved!\n");

        }

        messages.append(retMessages);
        return docRoot;
    }

	/**
	 * Linear search on both corpus name and constraint name; returns the first match or -1.
	 */
	private int getEdittedConstIndex(String corpusName, String constName) {
        for (int i = 0; i < edittedConsts.size(); i++) {
            ValueConstraint constraint = (ValueConstraint) edittedConsts.get(i);
            String curCorpusName = constraint.getCorpusName();
            String curName = constraint.getName();
			if (curCorpusName.equals(corpusName) && curName.equals(constName)) return i;
        }
        return -1;
    }

    /**
     * Same search over memoryConsts; -1 means the constraint is not loaded in memory.
     */
    private int getMemoryConstIndex(String corpusName, String constName) {

        for (int i = 0; i < memoryConsts.size(); i++) {
            ValueConstraint constraint = (ValueConstraint) memoryConsts.get(i);

            String currConstName = constraint.getName();
            String currCorpusName = constraint.getCorpusName();

            if (currConstName.equals(constName) && currCorpusName.equals(corpusName)) {
                return i; //const is in memory
            }
        }

        return -1;//not loaded constraint
    }

    /**
     * Collects every constraint in the corpus whose type bit is set in the mask. For example, a
     * mask of 5 gathers types "1" and "4". Each constraint comes from memory or its swap file.
     * Newly loaded ones are added to memory, which is published once at the end rather than per
     * constraint.
     */
    public Vector getConstsForApply(String corpusName, int constraintType) {

        boolean isLoaded = false;

        Vector constsForApply = new Vector();

        LinkedList docs = new LinkedList();

        // constraintType is a bit mask of the constraint types to collect
        if ((constraintType & 1) != 0) {
            docs.addAll(constDocManager.getConstsByType(corpusName, "1"));
        }
        if ((constraintType & 2) != 0) {
            docs.addAll(constDocManager.getConstsByType(corpusName, "2"));
        }
        if ((constraintType & 4) != 0) {
            docs.addAll(constDocManager.getConstsByType(corpusName, "4"));
        }
        if ((constraintType & 8) != 0) {
            docs.addAll(constDocManager.getConstsByType(corpusName, "8"));
        }

        ListIterator docsIter = docs.listIterator();
		while (docsIter.hasNext()) {
			String curDocName = (String) docsIter.next();

			ValueConstraint curVl;
            int memoryConstIndex = getMemoryConstIndex(corpusName, curDocName);

            if (memoryConstIndex != -1) {
                curVl = (ValueConstraint) memoryConsts.get(memoryConstIndex);
            } else {
                curVl = loadConstData(corpusName, curDocName);
                memoryConsts.add(curVl);
                isLoaded = true;
            }

            constsForApply.add(curVl);
        }

        if (isLoaded) {
            ClarkEditor.MEMORY.updateValueConstraints(memoryConsts);
        }

        return constsForApply;
    }

    /**
     * Returns null when the index has no usable record or its swap file cannot be read. The
     * lookup order is memory, then this dialog's edits, then the swap file. Anything not already
     * in memory is added to it and published to MEMORY at once.
     */
    public ValueConstraint getConstForApply(String corpusName, String docName) {

        if (!constDocManager.isAvailable(corpusName, docName)) return null;

        ValueConstraint curConst;

        int memoryConstIndex = getMemoryConstIndex(corpusName, docName);
        if (memoryConstIndex != -1) {
            curConst = (ValueConstraint) memoryConsts.get(memoryConstIndex);
        } else {
            int edittedConstsIndex = getEdittedConstIndex(corpusName, docName);
            if (edittedConstsIndex != -1) {
                curConst = (ValueConstraint) edittedConsts.get(edittedConstsIndex);
            } else {
                curConst = loadConstData(corpusName, docName);
                if (curConst == null) return null;
            }
            // When the constraint came from edittedConsts, memory now holds that same object
            // rather than a copy.
            memoryConsts.add(curConst);
            
            ClarkEditor.MEMORY.updateValueConstraints(memoryConsts);
        }

        return curConst;
	}

    /**
     * groupName is a local group path, turned into an XPath to find the group node, and its
     * members come from the index. A missing group, or a group with no context xpath, throws when
     * createException is set. Otherwise it returns null, showing an error dialog only for a
     * missing xpath.
     */
    public ConstraintGroup getConstGroupForApply(String groupName, boolean createException) throws Exception {

        String targetGroupPath = DocumentUtils.local2XPath(groupName);
        Element targetGroup = getGroupNode(targetGroupPath);

        if (targetGroup == null) { //not exists;
            if (createException) {
                throw new Exception("Missing constraint group '" + groupName + "' in the system!");
            }
            return null;
        }

        String contextXPath = targetGroup.getAttribute("xpath");
        if (contextXPath.length() == 0) { //missing xpath
            String message = "Group XPath not specified!\nGroup Name: " + groupName;
            if (createException) {
                throw new Exception(message);
            } else {
                JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
            }
            return null;
        }

		Vector constNames = constDocManager.getDocsForGroup(groupName);

        return new ConstraintGroup(groupName, constNames, contextXPath);
    }

	/**
	 * Returns the first node the XPath matches in the index, or null when there is none.
	 */
	private Element getGroupNode(String xpath) {
		LinkedList nodeList =
			MainXPath.processXPath(xpath, constDocManager.getIndex());
		if (nodeList.size() > 0) {
			return (Element) nodeList.get(0);
		}
		return null;
	}

    /**
     * On the two list tabs, each chosen corpus and doc pair is resolved through getConstForApply.
     * On the by-groups tab, each selected row maps to realData: an entry yields a constraint from
     * the current corpus, and a fileGroup yields a ConstraintGroup. The result can therefore mix
     * both kinds. It returns null when nothing is selected.
     */
    private Vector getSelectedConstEntries() {
        Vector selectedValueConstraints = new Vector();

        if (tabs.getSelectedIndex() == AbstractFileManager.ALL_CORPUS_DOCS || tabs.getSelectedIndex() == AbstractFileManager.ALL_SYSTEM_DOCS) {
            setChosenEntries(false);
            if (chosenDocs == null) return null;

            String[] chosenCorpuses = this.chosenCorpuses;
            String[] chosenDocs = this.chosenDocs;

            ValueConstraint valueConst;
            
            for (int i = 0; i < chosenDocs.length; i++) {
                String corpusName = chosenCorpuses[i];
                valueConst = getConstForApply(corpusName, chosenDocs[i]);
                if (valueConst == null) continue;
                // The corpus name is set on the returned object, which may be the instance held in
                // memory.
                valueConst.setCorpusName(corpusName);
                selectedValueConstraints.add(valueConst);
            }

            return selectedValueConstraints;
        }

        int[] rows = getSelectedRows();

        if (rows == null || rows.length == 0) return null;

        ValueConstraint valueConst;

        String header;
        
		// When the first row is labelled " . ." and selected, it is removed from the selection and
		// the rows are read again, so it is never treated as an entry or group.
		header = (String) byGroupsTable.getModel().getValueAt(0,0);

		//remove duplicate row ". ." 
		if (rows[0] == 0 && header.equals(" . .")) {
			byGroupsTable.removeRowSelectionInterval(0,0);
			rows = byGroupsTable.getSelectedRows();
		}

        String currentCorpusName = getCorpusName();
        
		for (int i = 0; i < rows.length; i++) {
            Element currentElt = (Element) realData.get(rows[i]);
			String curEltName = currentElt.getNodeName();

			if (curEltName.equals("entry")) {

                // The constraint name is read from the entry element's first child, the text node
                // addSpecificInfo creates.
                valueConst = getConstForApply(currentCorpusName, currentElt.getFirstChild().toString());
                if (valueConst == null) continue;
                valueConst.setCorpusName(currentCorpusName);
                selectedValueConstraints.add(valueConst);

			} else if (curEltName.equals("fileGroup")) { // file_group selected
				
				TreePath curGroupPath = DocumentUtils.getTreePath(currentElt);

                if (curGroupPath == null) continue;
				
                // The tree path becomes a local group path for getConstGroupForApply. With
                // createException false, a group lacking an xpath shows a message and is skipped.
                String curGroupTreePath = getFolderPath(curGroupPath);

				ConstraintGroup curGroup = null;

                try {
                    curGroup = getConstGroupForApply(curGroupTreePath, false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (curGroup == null) {
                    continue;
                }

                selectedValueConstraints.add(curGroup);
			}
		}

        return selectedValueConstraints;
    }

    /**
     * Returns the key of the first single constraint in the list, skipping groups; null if the
     * list holds only groups.
     */
    private String getFirstCorpusAndDoc(Vector selectedConstsForApply) {
        for (int i = 0; i < selectedConstsForApply.size(); i++) {
            Object selectedEntry = selectedConstsForApply.get(i);
            if (selectedEntry instanceof ValueConstraint) {
                ValueConstraint valueConstraint = (ValueConstraint) selectedEntry;
                return DocumentUtils.unifyCorpusAndDoc(valueConstraint.getCorpusName(), valueConstraint.getName());
            }
        }

        return null;
    }
    
}
