package clark.internalFiles;

import clark.choosers.DTDChooser;
import clark.common.ClarkConfirmationScrollDialog;
import clark.common.ClarkDialog;
import clark.common.ClarkUtils;
import clark.common.DOMUtils;
import clark.common.UnifiedTableModel;
import clark.editor.ClarkEditor;
import clark.multiApply.MDefs;
import clark.multiApply.SIProvider;
import clark.multiApply.multitool.MultiQueryManager;
import clark.sort.SortChild;
import clark.sort.keys.SortKey;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.w3c.dom.Text;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

public class AbstractFileManager extends JDialog
    implements ActionListener, TreeSelectionListener, MouseListener, MouseMotionListener {
    /**
     * Compared with AbstractDocumentManager.QUERY_MANAGER to switch on the query-specific choosers
     * and document sources; this class never assigns it, so whatever value it holds when `init`
     * runs decides those branches.
     */
    protected int fileManagerType;
    protected JTabbedPane tabs;
    /**
     * Tab indexes in the order `initPanel` adds the tabs; NON_EXISTING_DOCS exists only when
     * `futureFiles` is non-null.
     */
    protected static final int BY_GROUPS = 0;
    protected static final int ALL_CORPUS_DOCS = 1;
    protected static final int ALL_SYSTEM_DOCS = 2;
    protected static final int NON_EXISTING_DOCS = 3;
    protected JTree tree;
    protected JButton
        // corpus buttons
        newCorpusButton, renameCorpusButton, removeCorpusButton,
        // non-corpus buttons
        newGroupButton, removeButton, renameButton, copyButton, addDocumentButton, deleteButton, applyButton;
    protected JTable byGroupsTable, allCorpusDocsTable, allSystemDocsTable;
    protected String currentCorpusName;
    /**
     * When non-null, its elements are listed in a fourth tab, and a double click there chooses a
     * name with no corpus.
     */
    protected HashSet futureFiles = null;
    protected JList futureFilesList = null;
    protected UnifiedTableModel
        byGroupsTModel, allCorpusDocsTModel, allSystemDocsTModel;
    protected AllFilesTableRenderer allCorpusDocsTableRenderer, allSystemDocsTableRenderer;
    /**
     * Parallel to the rows of `byGroupsTable`: index i holds the DOM node shown in row i (the
     * parent fileGroup for a " . ." row, otherwise a child fileGroup or entry). Every table insert
     * must be matched by `addInRealData` at the same index, otherwise `isAGroup`, drag swaps and
     * row-based actions read the wrong node.
     */
    protected Vector realData;
    /**
     * The fileGroup whose children the group table shows; it is replaced on each tree selection
     * and on a double click on a group row.
     */
    protected Element current;
    protected JComboBox corpusChooser, queryCorpusChooser;
    protected JLabel pathMonitor;
    /**
     * Appended to group names in column 0 so group rows differ from document rows; corpus rows use
     * `corpusSuffix` instead, and "Rename Corpus" strips that suffix by its length.
     */
    protected String groupSuffix = new String(" (group)");
    protected String corpusSuffix = new String(" (corpus)");
    /**
     * Parallel arrays that form the dialog's result: entry i names document `chosenDocs[i]` in
     * corpus `chosenCorpuses[i]`. A null `chosenDocs` means nothing was chosen; `chosenCorpuses`
     * stays null for picks from the non-existing list.
     */
    protected String[] chosenDocs = null, chosenCorpuses = null;
    protected String indexFile;
    /**
     * With DocumentUtils.SELECT_DIALOG the right button bar, the editing popup items and the
     * button enabling are skipped, and only Select/Exit are shown.
     */
    public int dialogType = -1;

    protected int toolID;
    /**
     * Set after any change to the index; `setChosenEntries`, "Apply" and double clicks call
     * `adm.updateIndex()` only when it is true.
     */
    public boolean needsUpdate = false;
    protected boolean hasDocs = false;
    /**
     * Drag state for reordering entries: `pos` is the row under the mouse, `old` the row last
     * swapped (-1 when no drag is active, reset on mouse release), and `docsStart` the index of
     * the first entry row.
     */
    private int pos = -1, old = -1, docsStart = -1;

    /**
     * Indexes for the corpus table; the all-system table has the corpus name at column 0, so its
     * other columns are shifted by COL_ALL_DOCS_SYSTEM_OFFSET, e.g. COL_TIME + 1 = 2 is its time
     * column and COL_CORPUS_DTDC_NAME = 4 equals COL_DTD + 1.
     */
    protected static final int COL_NAME = 0, COL_TIME = 1, COL_STATUS = 2, COL_DTD = 3,
	COL_CORPUS_NAME = 0, COL_CORPUS_DOC_NAME = 1, COL_CORPUS_DTDC_NAME = 4,
	COL_ALL_DOCS_SYSTEM_OFFSET = 1;

    /**
     * Set by the Exit button; `setChosenEntries` then clears `chosenDocs` instead of collecting a
     * selection.
     */
    public boolean exitSelected = false;

    protected AbstractDocumentManager adm;

    public AbstractFileManager () {

    }

    public AbstractFileManager (int dialogType, int toolID) {
	this(dialogType, toolID, null);
    }

    /**
     * Makes the dialog modal over the editor frame but builds no components; `init` must be called
     * before the dialog is shown.
     */
    public AbstractFileManager (int dialogType, int toolID, HashSet futureFiles) {
	super(ClarkEditor.clarkFrame, true);
	this.dialogType = dialogType;
	this.toolID = toolID;
	this.futureFiles = futureFiles;
    }

    /**
     * Order matters: `adm` is needed by every later step, and `setIndexFile`/`setCurrent` must
     * establish `current` before `initPanel`, because the tree model and the first table load are
     * built from it.
     */
    protected void init (AbstractDocumentManager adm) {
	this.adm = adm;
	setIndexFile();
	setCurrent();
	initPanel();
	enableEvents(AWTEvent.CONTAINER_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK |
	    AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK | AWTEvent.ACTION_EVENT_MASK |
	    AWTEvent.ADJUSTMENT_EVENT_MASK);
    }

    /**
     * The tree is created before the right panel because `initRightPanel` selects a tree path,
     * which fires `valueChanged` and reloads the group table.
     */
    protected void initPanel () {
	// the tree
	tree = initFileTree();
	// tables
	JPanel allCorpusDocsPanel = initAllCorpusDocsPanel();
	JPanel allSystemDocsPanel = initAllSystemDocsPanel();
	// add scroll panels
	JPanel scrolledTree = new JPanel(new BorderLayout());
	// Only the query manager gets a corpus chooser above the tree; its "byGroupsChangeCorpus"
	// command re-roots the tree on the chosen corpus.
	if (fileManagerType == AbstractDocumentManager.QUERY_MANAGER) {
	    queryCorpusChooser = new JComboBox();
	    queryCorpusChooser.setActionCommand("byGroupsChangeCorpus");
	    scrolledTree.add(getChooseCorpusPanel(queryCorpusChooser), BorderLayout.NORTH);
	}
	scrolledTree.add(new JScrollPane(tree));
	// the right panel
	JPanel rightPanel = initRightPanel();
	// the splitter
	JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrolledTree, rightPanel);
	// tabs
	tabs = new JTabbedPane();
	tabs.add("By Groups", splitPane);
	tabs.add(getAllCorpusDocsTableTitle(), allCorpusDocsPanel);
	tabs.add (getAllSystemDocsTableTitle(), allSystemDocsPanel);
	// The fourth tab exists only with `futureFiles`, so a stored last tab of NON_EXISTING_DOCS (3)
	// with just three tabs falls back to BY_GROUPS instead of selecting a missing index.
	if (futureFiles != null) {
	    futureFilesList = new JList(futureFiles.toArray());
	    futureFilesList.addMouseListener(this);
	    tabs.addTab("Non Existing Documents", new JScrollPane(futureFilesList));
	}
	// set selected tab
	if (getLastSelectedTab() == NON_EXISTING_DOCS && tabs.getTabCount() == 3)
	    tabs.setSelectedIndex(BY_GROUPS);
	else tabs.setSelectedIndex(getLastSelectedTab());
	// add the tabs and the buttons panel
	getContentPane().setLayout(new BorderLayout());
	getContentPane().add(tabs, BorderLayout.CENTER);
	// The select variant gets the Select/Exit pair; every other dialog type gets the panel
	// returned by the overridable `initButtonsPanel`.
	if (dialogType == DocumentUtils.SELECT_DIALOG)
	    getContentPane().add(initSelectButtonsPanel(), BorderLayout.SOUTH);
	else getContentPane().add(initButtonsPanel(), BorderLayout.SOUTH);
	// for correct layout management
	// needed for tables with autoadjusting widths to work
	pack();
	// set size
	setSize(600, 440);
	// set divider loc
	splitPane.setDividerLocation(getSize().width / 3);
	// set location
	setLocationRelativeTo(getOwner());
	// Closing disposes the dialog without setting `chosenDocs`, so a caller sees whatever was last
	// chosen or null.
	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	addWindowListener(new FileManagerWindowListener(this));
	addWindowListener(new WindowAdapter() {
	    public void windowClosing (WindowEvent e) {
		dispose();
	    }
	});
    }

    /**
     * FileTreeModel serves as both the model and the cell renderer; selection changes go to
     * `valueChanged`.
     */
    private JTree initFileTree () {
	JTree tree = new JTree();
	FileTreeModel ftm = new FileTreeModel(current);
	tree.setModel(ftm);
	tree.setCellRenderer(ftm);
	tree.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
	tree.setRowHeight(20);
	tree.getSelectionModel().addTreeSelectionListener(this);
	return tree;
    }

    /**
     * The chooser is built first because `getChooseCorpusPanel` sets `currentCorpusName`, and
     * `loadAllCorpusDocsTableData` reads it and may change the chooser's selection.
     */
    private JPanel initAllCorpusDocsPanel () {
	JPanel allCorpusDocsPanel = new JPanel(new BorderLayout());
	corpusChooser = new JComboBox();
	corpusChooser.setActionCommand("changeCorpus");
	allCorpusDocsPanel.add(getChooseCorpusPanel(corpusChooser), BorderLayout.NORTH);
	// the table
	JPanel tablePanel = new JPanel(new BorderLayout());
	tablePanel.setBorder(BorderFactory.createTitledBorder(getAllCorpusDocsTableTitle()));
	initAllCorpusDocsTableModel();
	allCorpusDocsTable = new JTable();
	allCorpusDocsTable.setModel(allCorpusDocsTModel);
	// init content
	loadAllCorpusDocsTableData ();
	// set the grid color
	allCorpusDocsTable.setGridColor(Color.white);
	// listeners
	allCorpusDocsTable.addMouseListener(this);
	// set font
	allCorpusDocsTable.setFont(ClarkEditor.SYSINFO.getTableViewFont());
	// column size
	allCorpusDocsTable.getColumnModel().getColumn(COL_NAME).setMinWidth(200);
	// Minimum widths for the name, time, status and DTD columns, in pixels.
	allCorpusDocsTable.getColumnModel().getColumn(COL_TIME).setMinWidth(70);
	allCorpusDocsTable.getColumnModel().getColumn(COL_STATUS).setMinWidth(50);
	allCorpusDocsTable.getColumnModel().getColumn(COL_DTD).setMinWidth(60);
	// sort header
	allCorpusDocsTable.getTableHeader().addMouseListener(new AllCorpusDocsMouseListener(adm, this, allCorpusDocsTable));
	// column resizing
	allCorpusDocsTable.getTableHeader().setReorderingAllowed(false);
	// list selection mode
	setAllDocsSelectionMode(allCorpusDocsTable);
	// set selected
	setSelectedDocInTable(allCorpusDocsTable, getLastInternalOpenDoc(toolID));
	// set scroll
	JScrollPane scrollPane = new JScrollPane(allCorpusDocsTable);
	scrollPane.getViewport().setBackground(Color.white);
	tablePanel.add(scrollPane);
	// pack
	allCorpusDocsPanel.add(tablePanel, BorderLayout.CENTER);
	return allCorpusDocsPanel;
    }

    /**
     * Fills the combo with every corpus name, then selects the corpus of `current` for a query
     * select dialog, or otherwise the stored current corpus, which is also copied into
     * `currentCorpusName`. The listener is added after the initial selection, so filling the combo
     * does not fire "changeCorpus".
     */
    private JPanel getChooseCorpusPanel (JComboBox corpusChooser) {
	JPanel chooseCorpusPanel = new JPanel(new BorderLayout());
	chooseCorpusPanel.setBorder(BorderFactory.createTitledBorder("Choose a Corpus"));
	// init the corpusChooser
	for (ListIterator i = adm.getAllCorpusNames().listIterator(); i.hasNext();)
	    corpusChooser.addItem((String)i.next());
	String sel;
	if (fileManagerType == AbstractDocumentManager.QUERY_MANAGER && dialogType == DocumentUtils.SELECT_DIALOG)
	    sel = adm.getCorpusName(current);
	else {
	    currentCorpusName = ClarkEditor.SYSINFO.getCurrentCorpusName(fileManagerType);
	    sel = currentCorpusName;
	}
	corpusChooser.setSelectedItem(sel);
	corpusChooser.setBackground(Color.white);
	corpusChooser.addActionListener(this);
	chooseCorpusPanel.add(corpusChooser, BorderLayout.NORTH);
	return chooseCorpusPanel;
    }

    /**
     * If `currentCorpusName` is not a known corpus, e.g. after a removal, the first corpus is
     * shown and selected in the chooser, while `currentCorpusName` itself is left unchanged; with
     * an empty corpus list `get(0)` throws.
     */
    public void loadAllCorpusDocsTableData () {
	String corpusName = currentCorpusName;
	LinkedList allCorpusNames = adm.getAllCorpusNames();
	if (allCorpusNames.indexOf(corpusName) == -1) {
	    corpusName = (String)allCorpusNames.get(0);
	    corpusChooser.setSelectedItem(corpusName);
	}
	// Query managers list documents through `getQueryDocsInfo`, all others through the manager's
	// full document list for the corpus.
	DocInfo[] allCorpusDocsInfo = fileManagerType == AbstractDocumentManager.QUERY_MANAGER ? getQueryDocsInfo(corpusName) : adm.getAllDocs(corpusName);
	hasDocs = allCorpusDocsInfo.length > 0;
	Vector data = new Vector();
	// prepare validity info
	boolean[] validity = new boolean[allCorpusDocsInfo.length];
	for (int row = 0; row < allCorpusDocsInfo.length; row++) {
	    DocInfo docInfo = allCorpusDocsInfo[row];
	    Vector rowData = new Vector();
	    rowData.add(docInfo.getName());
	    rowData.add(DocumentUtils.normalizeDate(docInfo.getTime()));
	    rowData.add(DocumentUtils.decodeProcessors(docInfo.getStatus()));
	    rowData.add(docInfo.getDTDName());
	    validity[row] = docInfo.getIsValid();
	    data.add(rowData);
	}
	// The model is read back from the table, so the field refers to the model actually displayed.
	allCorpusDocsTModel = (UnifiedTableModel)allCorpusDocsTable.getModel();
	allCorpusDocsTModel.setData(data);
	allCorpusDocsTableRenderer = new AllFilesTableRenderer(validity);
	allCorpusDocsTable.setDefaultRenderer(String.class, allCorpusDocsTableRenderer);
    }

    /**
     * Built like the corpus panel, but it lists every corpus, and its column indexes are the
     * corpus-table constants plus the one-column offset.
     */
    private JPanel initAllSystemDocsPanel () {
	JPanel allSystemDocsPanel = new JPanel(new BorderLayout());
	allSystemDocsPanel.setBorder(BorderFactory.createTitledBorder(getAllSystemDocsTableTitle()));
	initAllSystemDocsTableModel();
	allSystemDocsTable = new JTable();
	allSystemDocsTable.setModel(allSystemDocsTModel);
	// init table data
	loadAllSystemDocsTableData ();
	// set the grid color
	allSystemDocsTable.setGridColor(Color.white);
	// listeners
	allSystemDocsTable.addMouseListener(this);
	// set font
	allSystemDocsTable.setFont(ClarkEditor.SYSINFO.getTableViewFont());
	// column size
	allSystemDocsTable.getColumnModel().getColumn(COL_CORPUS_NAME).setMinWidth(60);
	allSystemDocsTable.getColumnModel().getColumn(COL_NAME + COL_ALL_DOCS_SYSTEM_OFFSET).setMinWidth(140);
	allSystemDocsTable.getColumnModel().getColumn(COL_TIME + COL_ALL_DOCS_SYSTEM_OFFSET).setMinWidth(70);
	allSystemDocsTable.getColumnModel().getColumn(COL_STATUS + COL_ALL_DOCS_SYSTEM_OFFSET).setMinWidth(50);
	allSystemDocsTable.getColumnModel().getColumn(COL_DTD + COL_ALL_DOCS_SYSTEM_OFFSET).setMinWidth(10);
	// sort header
	allSystemDocsTable.getTableHeader().addMouseListener(new AllSystemDocsMouseListener(adm, this, allSystemDocsTable));
	// column resizing
	allSystemDocsTable.getTableHeader().setReorderingAllowed(false);
	// list selection mode
	setAllDocsSelectionMode(allSystemDocsTable);
	// set possible selected
	setSelectedDocInTable(allSystemDocsTable, getLastInternalOpenDoc(toolID));
	// scroll panel
	JScrollPane scrollPane = new JScrollPane(allSystemDocsTable);
	scrollPane.getViewport().setBackground(Color.white);
	allSystemDocsPanel.add(scrollPane);
	// pack
	return allSystemDocsPanel;
    }

    /**
     * Works in two passes: the first sizes the validity array from `adm.getAllCorpusesAllDocs()`,
     * and the second builds rows, in corpus-list order, from the per-corpus document source. For
     * corpora A with 2 documents and B with 3, the flags have length 5, with rows 0-1 for A and
     * rows 2-4 for B.
     */
    public void loadAllSystemDocsTableData () {
	// init table data
	// compute row count
	int rowCount = 0;
	LinkedList allCorpusNames = adm.getAllCorpusNames();
	for (ListIterator j = allCorpusNames.listIterator(); j.hasNext();) {
	    String corpusName = (String)j.next();
	    DocInfo[] allCorpusDocsInfo = (DocInfo[])adm.getAllCorpusesAllDocs().get(corpusName);
	    if (allCorpusDocsInfo != null) rowCount += allCorpusDocsInfo.length;
	}
	boolean[] validity = new boolean[rowCount];
	Vector data = new Vector();
	for (ListIterator j = allCorpusNames.listIterator(); j.hasNext();) {
	    String corpusName = (String)j.next();
	    DocInfo[] docsInfo =
		fileManagerType == AbstractDocumentManager.QUERY_MANAGER ? getQueryDocsInfo(corpusName) : adm.getAllDocs(corpusName);
	    initCorpusData(corpusName, docsInfo, validity, data);
	}
	// `hasDocs` ends up describing the whole system list, whichever table loaded last.
	hasDocs = data.size() > 0;
	allSystemDocsTModel = (UnifiedTableModel)allSystemDocsTable.getModel();
	allSystemDocsTModel.setData(data);
	allSystemDocsTableRenderer = new AllFilesTableRenderer(validity);
	allSystemDocsTable.setDefaultRenderer(String.class, allSystemDocsTableRenderer);
    }

    /**
     * Appends one row per document as [corpus, name, time, status, DTD]. The flag index is
     * `data.size()` before the add, i.e. the row's index across all corpora, and the guard drops
     * flags when the row source returns more documents than the first pass counted.
     */
    private void initCorpusData (String corpusName, DocInfo[] docsInfo, boolean[] validity, Vector data) {
	for (int row = 0; row < docsInfo.length; row++) {
	    DocInfo docInfo = docsInfo[row];
	    Vector rowData = new Vector();
	    rowData.add(corpusName);
	    rowData.add(docInfo.getName());
	    rowData.add(DocumentUtils.normalizeDate(docInfo.getTime()));
	    rowData.add(DocumentUtils.decodeProcessors(docInfo.getStatus()));
	    rowData.add(docInfo.getDTDName());
	    // validity flags follow the table rows over all corpuses
	    if (data.size() < validity.length) validity[data.size()] = docInfo.getIsValid();
	    data.add(rowData);
	}
    }

    /**
     * `pathMonitor` and the button bar are created before a tree path is selected, because that
     * selection fires `valueChanged`, which sets the label text and enables or disables the
     * buttons.
     */
    protected JPanel initRightPanel () {
	JPanel rightPanel = new JPanel(new BorderLayout());
	initByGroupsTable();
	JScrollPane scrollPane = new JScrollPane(byGroupsTable);
	scrollPane.getViewport().setBackground(Color.white);
	JPanel table = new JPanel(new BorderLayout());
	table.add(scrollPane, BorderLayout.CENTER);
	rightPanel.add(table, BorderLayout.CENTER);
	// adding the right bar if not in selection mode
	if (dialogType != DocumentUtils.SELECT_DIALOG)
	    rightPanel.add(initRightButtonsPanel(), BorderLayout.EAST);
	pathMonitor = new JLabel("  Current Group: ");
	pathMonitor.setForeground(Color.blue);
	rightPanel.add(pathMonitor, BorderLayout.NORTH);
	// select current tree node
	String currentGroup =
	    (fileManagerType == AbstractDocumentManager.QUERY_MANAGER) && (dialogType == DocumentUtils.SELECT_DIALOG) ?
		DocumentUtils.getLocalXPath(current) : getRelevantCurrentGroup();
	TreePath path = DocumentUtils.stringToTreePath(
	    currentGroup, adm.getIndex());
	if (path == null) path = DocumentUtils.stringToTreePath(
	    SIProvider.getDefaultCurrentToolGroup(toolID), adm.getIndex());
	if (path != null) {
	    // `setTreePath` adjusts the path for the tool before it becomes the selection.
	    TreePath treePath = QueryManagerDialog.setTreePath(path, toolID);
	    tree.setSelectionPath(treePath);
	} else tree.setSelectionRow(0);
	return rightPanel;
    }

    /**
     * The header listener is the dialog itself, so a click on the column-0 header sorts the
     * current group (see `mouseClicked`); the motion listener drives drag reordering of entries.
     */
    private void initByGroupsTable () {
	// init the table model
	initByGroupsTableModel();
	byGroupsTable = new JTable();
	byGroupsTable.setModel(byGroupsTModel);
	// set the grid color
	byGroupsTable.setGridColor(Color.white);
	// manage events
	byGroupsTable.addMouseListener(this);
	byGroupsTable.addMouseMotionListener(this);
	// add header mouse listener
	byGroupsTable.getTableHeader().addMouseListener(this);
	byGroupsTable.getTableHeader().setReorderingAllowed(false);
	// set font
	byGroupsTable.setFont(ClarkEditor.SYSINFO.getTableViewFont());
	// set size
	setByGroupsColumnSize();
	// selection mode
	setByGroupsTableSelectionMode();
	// init the renderer
	TableCellRenderer renderer  = new FileTableRenderer(this);
	byGroupsTable.setDefaultRenderer(String.class, renderer);
	// The last opened document is stored in the combined corpus-and-document form and is split
	// again in `setSelectedDocInTable`.
	String toSelect = getLastInternalOpenDoc(toolID);
	if (toSelect != null && toSelect.length() != 0)
	    setSelectedDocInTable(byGroupsTable, toSelect);
    }

    /**
     * Linear search for an exact match in column 0; returns -1 when absent. Group rows carry a
     * suffix, so a document name never matches a group of the same name.
     */
    public int getRowValueInByGroupsTable (String value) {
	TableModel model = byGroupsTable.getModel();
	for (int rowIndex = 0; rowIndex < model.getRowCount(); rowIndex++) {
	    if (value.equals(model.getValueAt(rowIndex, 0)))
		return rowIndex;
	}
	return -1;
     }

    /**
     * The 13 grid cells hold three corpus buttons, a blank, five group buttons, a blank, Delete, a
     * blank and Apply; blank labels act as spacers. The FlowLayout wrapper keeps the grid at its
     * preferred height instead of stretching it to the panel's height.
     */
    private JPanel initRightButtonsPanel () {
	JPanel panel = new JPanel(new GridLayout(13, 1, 3, 3));
	// corpus commands
	newCorpusButton = new JButton("New Corpus");
	newCorpusButton.setMargin(new Insets (0, 0, 0, 0));
	newCorpusButton.addActionListener(this);
	panel.add(newCorpusButton);
	renameCorpusButton = new JButton ("Rename Corpus");
	renameCorpusButton.setMargin(new Insets (0, 0, 0, 0));
	renameCorpusButton.addActionListener(this);
	panel.add(renameCorpusButton);
	removeCorpusButton = new JButton("Remove Corpus");
	removeCorpusButton.setMargin(new Insets (0, 0, 0, 0));
	removeCorpusButton.addActionListener(this);
	panel.add(removeCorpusButton);
	panel.add(new JLabel());
	// non-corpus commands
	newGroupButton = new JButton("New Group");
	newGroupButton.setMargin(new Insets (0, 0, 0, 0));
	newGroupButton.addActionListener(this);
	panel.add(newGroupButton);
	removeButton = new JButton("Remove");
	removeButton.setMargin(new Insets (0, 0, 0, 0));
	removeButton.addActionListener(this);
	panel.add(removeButton);
	renameButton = new JButton("Rename");
	renameButton.setMargin(new Insets (0, 0, 0, 0));
	renameButton.addActionListener(this);
	panel.add(renameButton);
	copyButton = new JButton("Copy");
	copyButton.setMargin(new Insets (0, 0, 0, 0));
	copyButton.addActionListener(this);
	panel.add(copyButton);
	addDocumentButton = new JButton(getAddDocumentButtonTitle());
	// The label comes from an overridable hook, but the command is fixed so `actionPerformed`
	// matches "Add Documents" whatever the label says.
	addDocumentButton.setActionCommand("Add Documents");
	addDocumentButton.setMargin(new Insets (0, 0, 0, 0));
	addDocumentButton.addActionListener(this);
	panel.add(addDocumentButton);
	panel.add(new JLabel());
	deleteButton = new JButton("Delete!");
	deleteButton.setMargin(new Insets (0, 0, 0, 0));
	deleteButton.addActionListener(this);
	panel.add(deleteButton);
	panel.add(new JLabel());
	applyButton = new JButton("Apply");
	applyButton.setMargin(new Insets (0, 0, 0, 0));
	applyButton.addActionListener(this);
	panel.add(applyButton);
	// Apply is shown only for the document manager tool.
	if (toolID != MDefs.DIALOG_DOCUMENT_MANAGER) applyButton.setVisible(false);
	JPanel flowPanel = new JPanel();
	flowPanel.add(panel);
	return flowPanel;
    }

    // for selection mode
    private JPanel initSelectButtonsPanel () {
	JPanel selectButtonsPanel = new JPanel();
	JButton selectButton = new JButton ("Select");
	selectButton.setActionCommand("Select Mode");
	selectButton.addActionListener(this);
	// As the root pane's default button, Select is also triggered by Enter.
	getRootPane().setDefaultButton(selectButton);
	selectButtonsPanel.add(selectButton);

	JButton exitButton = new JButton ("Exit");
	exitButton.setActionCommand("Exit Select Mode");
	exitButton.addActionListener(this);
	selectButtonsPanel.add(exitButton);
	return selectButtonsPanel;
    }

    /**
     * This and the other methods below whose body only throws an Error must be overridden; any
     * path that reaches one unoverridden stops with that Error, e.g. `init` calls `setIndexFile`
     * and `setCurrent` at once.
     */
    protected void setManager () {
	throw new Error("WARNING!!!Not implemented method - setManager()");
    }

    protected void setIndexFile () {
	throw new Error("WARNING!!!Not implemented method - setIndexFile()");
    }

    protected void setCurrent () {
	throw new Error("WARNING!!!Not implemented method - setCurrent()");
    }

    protected void setCurrent (String corpusRoot) {
	throw new Error("WARNING!!!Not implemented method - setCurrent()");
    }

    protected String[] getByGroupsHeaderColumnNames () {
	throw new Error("WARNING!!!Not implemented method - getByGroupsHeaderColumnNames()");
    }

    /**
     * Starts with no rows; the column headers come from the overridable
     * `getByGroupsHeaderColumnNames`.
     */
    protected void initByGroupsTableModel () {
	byGroupsTModel = new UnifiedTableModel(null, getByGroupsHeaderColumnNames());
    }

    protected void setByGroupsColumnSize () {
	throw new Error("WARNING!!!Not implemented method - setByGroupsColumnSize()");
    }

    protected void setByGroupsTableSelectionMode () {
	throw new Error("WARNING!!!Not implemented method - setByGroupsTableSelectionMode()");
    }

    protected void byGroupsTableUpdated () {
	throw new Error("WARNING!!!Not implemented method - byGroupsTableUpdated()");
    }

    protected void addRowInByGroupsTable (Vector rowData, String corpusName, String docName, Element group) {
	throw new Error("WARNING!!!Not implemented method - addRowInByGroupsTable()");
    }

     protected String getAddDocumentButtonTitle () {
	throw new Error("WARNING!!!Not implemented method - getAddDocumentButtonTitle()");
    }

    protected Vector getEntryRowData (String corpusName, String docName) {
	throw new Error("WARNING!!!Not implemented method - getEntryRowData()");
    }

    /**
     * A group row holds the display name and, for two tools, extra default cells: for the grammar
     * manager it becomes [name, false, false], for the value constraints manager [name, ""], and
     * for every other tool just [name].
     */
    protected Vector getEntryGroupRowData (String groupName) {
	Vector rowData = new Vector();
	rowData.add(groupName);
	if (toolID == MDefs.DIALOG_GRAMMAR_MANAGER) {
	    rowData.add(new Boolean(false));
	    rowData.add(new Boolean(false));
	}
	if (toolID == MDefs.DIALOG_VALUE_CONSTRAINTS_MANAGER) rowData.add(new String());
	return rowData;
    }

    protected String getAllCorpusDocsTableTitle () {
	throw new Error("WARNING!!!Not implemented method - getAllCorpusDocsTableTitle()");
    }

    protected String getAllSystemDocsTableTitle () {
	throw new Error("WARNING!!!Not implemented method - getAllSystemDocsTableTitle()");
    }

    /**
     * The column order here is what COL_NAME, COL_TIME, COL_STATUS and COL_DTD index.
     */
    protected void initAllCorpusDocsTableModel () {
	String columnNames[] = {"Name", "Time", "Status", "DTD"};
	allCorpusDocsTModel = new UnifiedTableModel(null, columnNames);
    }

    /**
     * Same columns as the corpus table, with the corpus name added first, hence
     * COL_ALL_DOCS_SYSTEM_OFFSET.
     */
    protected void initAllSystemDocsTableModel () {
	String columnNames[] = {"Corpus Name", "Name", "Time", "Status", "DTD"};
	allSystemDocsTModel = new UnifiedTableModel(null, columnNames);
    }

    protected void setAllDocsSelectionMode (JTable table) {
	throw new Error("WARNING!!!Not implemented method - setAllDocsSelectionMode()");
    }

    protected DocInfo[] getQueryDocsInfo (String corpusName) {
	// For Query Manager;
	throw new Error("WARNING!!!Not implemented method - getQueryDocsInfo()");
    }

    protected LinkedList addDocuments () {
	throw new Error("WARNING!!!Not implemented method - addDocuments()");
    }

    protected JPanel initButtonsPanel () {
	throw new Error("WARNING!!!Not implemented method - initButtonsPanel()");
    }

    /**
     * Returns the combined corpus-and-document string kept per tool in SYSINFO, or whatever
     * SYSINFO holds for none.
     */
    protected String getLastInternalOpenDoc (int toolID) {
	return ClarkEditor.SYSINFO.getLastInternalOpenDoc(toolID);
    }

    protected void updateLastInternalOpenDoc (int toolID, String docName) {
	ClarkEditor.SYSINFO.updateLastInternalOpenDoc(toolID, docName);
    }

    protected String getRelevantCurrentGroup () {
	throw new Error("WARNING!!!Not implemented method - getRelevantCurrentGroup()");
    }

    protected void updateRelevantCurrentGroup (String currentGroup) {
	throw new Error("WARNING!!!Not implemented method - updateRelevantCurrentGroup()");
    }

    protected String getRelevantLastImportDirectory () {
	return ClarkEditor.SYSINFO.getLastImportFileDirectory();
    }

    protected void updateRelevantLastImportDirectory (String lastImportDir) {
	ClarkEditor.SYSINFO.updateLastImportFileDirectory(lastImportDir);
    }

    protected String getRelevantLastExportDirectory () {
	return ClarkEditor.SYSINFO.getLastExportFileDirectory();
    }

    protected void updateRelevantLastExportDirectory (String lastExportDir) {
	ClarkEditor.SYSINFO.updateLastExportFileDirectory(lastExportDir);
    }

    protected void deleteRelativeExternalFile (String corpusName, String docName) {
	throw new Error("WARNING!!!Not implemented method - deleteRelativeExternalFile()");
    }

    /**
     * "Copy" returns silently when this is false; the default allows every copy.
     */
    protected boolean isCopyPossible (String corpusName, String docName) {
	return true;
    }

    protected void processCopy (String docName, String corpusName, String newName, String localPath) {
	throw new Error("WARNING!!!Not implemented method - processCopy()");
    }

     protected String getRelevantPathPreffix () {
	throw new Error("WARNING!!!Not implemented method - getRelevantPathPreffix()");
    }

    protected String getRelevantPathSuffix () {
	throw new Error("WARNING!!!Not implemented method - getRelevantPathSuffix()");
    }

    protected String getImportedDocRootName () {
	throw new Error("WARNING!!!Not implemented method - getImportedDocRootName()");
    }

    protected String getImportedEntryRootName () {
	throw new Error("WARNING!!!Not implemented method - getImportedEntryRootName()");
    }

    protected boolean addDocInNonOverwriteMode (String corpusName, String docName, Element toImportDoc, int importType,
	boolean newDoc, StringBuffer errors) {
	throw new Error("WARNING!!!Not implemented method - addDocInNonOverwriteMode()");
    }

    protected boolean addDocInOverwriteMode (String corpusName, String docName, Element toImportDoc, int importType,
	boolean newDoc, StringBuffer errors) {
	throw new Error("WARNING!!!Not implemented method - addDocInOverwriteMode()");
    }

    /**
     * Empty by default, so importing adds no tool-specific data unless overridden.
     */
    protected void addSpecificInfo (Element toImportDoc, LinkedList corpusesToDocs, LinkedList docGroups, StringBuffer errors) {

    }

    protected String getTitleCheck1 () {
	throw new Error("WARNING!!!Not implemented method - getTitleCheck1()");
    }

    /**
     * Each command is matched by its string. The selected tab is persisted first, so every later
     * dispose leaves SYSINFO on the tab the user acted in.
     */
    public void actionPerformed (ActionEvent evt) {
	String action = evt.getActionCommand();
	updateSelectedTab();
	// CORPUS BUTTONS
	if (action.equals("New Corpus")) {
	    // A new corpus is a fileGroup appended to `current`; corpus buttons are enabled only when
	    // `current` belongs to no corpus, i.e. at the level above the corpora.
	    String newGroupName = DocumentUtils.getNewCorpusName(this, null, adm.getAllCorpusNames());
	    if (newGroupName == null  || newGroupName.trim().length() == 0) return;
	    newGroupName = newGroupName.trim();
	    Document doc = current.getOwnerDocument();
	    // create the new fileGroup in the data model
	    Element folder = adm.createFileGroup(newGroupName, doc);
	    current.appendChild(folder);
	    // add the new group to the init files too
	    String[] toolNames = SIProvider.getToolsList();
	    adm.checkCorpusGroupsStructure(folder, toolNames, true);
	    // and add to descriptions too
	    adm.fileDescriptorsNode.appendChild(adm.createDescrGroup(newGroupName, doc));
	    // add the new corpus even if empty
	    adm.addNewCorpusData(newGroupName);
	    // The row goes in at index 0 in both the table and `realData`, which keeps them parallel.
	    Vector rowData = getEntryGroupRowData(newGroupName + corpusSuffix);
	    int row = 0;
	    insertRowInTable(byGroupsTable, row, rowData);
	    addInRealData (folder, row);
	    // update the current folder and corpus list
	    corpusChooser.addItem(newGroupName);
	    if (fileManagerType == AbstractDocumentManager.QUERY_MANAGER) queryCorpusChooser.addItem(newGroupName);
	    // update the model and set the selection path
	    TreePath current = tree.getSelectionPath();
	    FileTreeModel ftm = (FileTreeModel)tree.getModel();
	    ftm.fireTreeStructureChanged(this, current.getPath(), null, null);
	    if (tree.getSelectionPath() == null) {
		if (!DOMUtils.isAlive((Element)current.getLastPathComponent()))
		    tree.setSelectionRow(0);
		else tree.setSelectionPath(current);
	    }
	    needsUpdate = true;
	} else if (action.equals("Remove Corpus")) {
	    int [] selRows = byGroupsTable.getSelectedRows();
	    if (selRows == null || selRows.length != 1) return;
	    // The selected row's text still carries " (corpus)", which `getCorpusName` turns into the
	    // bare corpus name; the system default corpus is refused.
	    String corpusName = DocumentUtils.getCorpusName(getSelectedByGroupsEntityName());
	    if (corpusName.equals(SIProvider.getDefaultCorpusName(fileManagerType))) {
		JOptionPane.showMessageDialog(this,
		    "The selected corpus is reserved by the system.\n It can not be removed!",
		    "Remove corpus impossible", JOptionPane.ERROR_MESSAGE);
		return;
	    }
	    String message =
		"Are you sure you want to remove the selected corpus: " + corpusName + "?";
	    if (JOptionPane.showConfirmDialog(this,
		message, "Remove Corpus", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
		return;
	    // After the DOM and the maps change, `updateData` refreshes the tree and group table, and
	    // both document tables reload; the corpus table falls back to the first corpus if the
	    // removed one was on show.
	    removeCorpus (corpusName);
	    updateData();
	    loadAllCorpusDocsTableData();
	    loadAllSystemDocsTableData();
	} else if (action.equals("Rename Corpus")) {
	    int[] selectedRows = byGroupsTable.getSelectedRows();
	    if (selectedRows == null || selectedRows.length != 1) return;
	    int row = selectedRows[0];
	    String entityName = getSelectedByGroupsEntityName();
	    // Strips the suffix by length: " (corpus)" is 9 characters, so "news (corpus)" gives
	    // "news".
	    String corpusName = entityName.substring(0, entityName.length() - corpusSuffix.length());
	    if (corpusName.equals(SIProvider.getDefaultCorpusName(fileManagerType))) {
		JOptionPane.showMessageDialog(this,
		    "The selected corpus is reserved by the system.\n It can not be renamed!",
		    "Rename corpus impossible", JOptionPane.ERROR_MESSAGE);
		return;
	    }
	    // get the new name
	    String newGroupName = DocumentUtils.getNewCorpusName(this, corpusName, adm.getAllCorpusNames());
	    if (newGroupName == null  || newGroupName.trim().length() == 0) return;
	    newGroupName = newGroupName.trim();
	    // rename in the data model
	    adm.renameCorpusName(corpusName, newGroupName);
	    // The DOM element behind the selected row is renamed in place, and the tree is refreshed
	    // from that node's path.
	    Node node = (Node)realData.get(row);
	    ((Element)node).setAttribute("name", newGroupName);
	    TreePath tp = DocumentUtils.getTreePath(node);
	    FileTreeModel ftm = (FileTreeModel)tree.getModel();
	    ftm.fireTreeStructureChanged(this, tp.getPath(), null, null);
	    // rename in the by group table
	    updateTableCell(byGroupsTable, row, 0, newGroupName + corpusSuffix);
	    // rename in all corpus docs table
	    boolean currentCorpus = false;
	    // Whether the renamed corpus was on show is read before the old item is removed, since
	    // removing a selected item moves the chooser's selection.
	    if (corpusChooser.getSelectedItem().equals(corpusName)) currentCorpus = true;
	    corpusChooser.removeItem(corpusName);
	    corpusChooser.addItem(newGroupName);
	    // if the corpus name is the current modify tab as well
	    if (currentCorpus) {
		// `currentCorpusName` is set before `setSelectedItem`, so the "changeCorpus" event that
		// call fires finds no difference, and the explicit reload below refreshes the table once.
		currentCorpusName = newGroupName;
		ClarkEditor.SYSINFO.updateCurrentCorpusName(fileManagerType, currentCorpusName);
		// change the corpusChooser entity
		corpusChooser.setSelectedItem(newGroupName);
		// update the all corpus docs table
		loadAllCorpusDocsTableData ();
	    }
	    changeCorpusNameInAllSystemDocsTable(corpusName, newGroupName);
	    needsUpdate = true;
	// FILEGROUP BUTTONS
	} else if (action.equals("New Group")) {
	    // Refuses the group at the fixed local XPath of SYSTEM/Queries for the multiquery and
	    // document manager tools.
	    String node = DocumentUtils.getLocalXPath(current);
	    // check whether the selected group is not the one in SYSTEM/Queries
	    if ((toolID == MDefs.DIALOG_ADD_MULTIQUERY || toolID == MDefs.DIALOG_DOCUMENT_MANAGER) &&
		node.equals("/Corpuses/fileGroup[@name=\"Root\"]/fileGroup[@name=\"SYSTEM\"]/fileGroup[@name=\"Queries\"]")) {
		JOptionPane.showMessageDialog(this,
		    "It is not possible to create new group in the Queries one. Try another group.",
		    "Choose another group", JOptionPane.WARNING_MESSAGE);
		return;
	    }
	    String newGroupName = DocumentUtils.getNewGroupName(this, null, current, getToolName());
	    if (newGroupName == null  || newGroupName.length() == 0) return;
	    Element folder = adm.createFileGroup(newGroupName, current.getOwnerDocument());
	    // Groups are placed first in `current`'s children; in the table the row goes at 0, or at 1
	    // when row 0 is the " . ." parent row, and `realData` gets the same index.
	    if (current.getFirstChild() != null) current.insertBefore(folder, current.getFirstChild());
	    else current.appendChild(folder);
	    Vector data = ((UnifiedTableModel)byGroupsTable.getModel()).getRows();
	    int rowToInsert = 0;
	    if (data.size() > 0) {
		Vector row = (Vector)data.get(0);
		if (((String)row.get(0)).equals(" . .")) rowToInsert = 1;
	    }
	    // insert the button in the table view
	    Vector rowData = getEntryGroupRowData(newGroupName.trim() + groupSuffix);
	    insertRowInTable(byGroupsTable, rowToInsert, rowData);
	    addInRealData (folder, rowToInsert);
	    // update model
	    TreePath current = tree.getSelectionPath();
	    FileTreeModel ftm = (FileTreeModel)tree.getModel();
	    ftm.fireTreeStructureChanged(this, current.getPath(), null, null);
	    if (tree.getSelectionPath() == null) {
		if (!DOMUtils.isAlive((Element)current.getLastPathComponent()))
		    tree.setSelectionRow(0);
		else tree.setSelectionPath(current);
	    }
	    needsUpdate = true;
	} else if (action.equals("Remove")) {
	    int [] selRows = byGroupsTable.getSelectedRows();
	    // check if any selected
	    if (selRows == null || selRows.length == 0) return;
	    // check if in root
	    if (selRows.length == 1 && selRows[0] == 0 &&
		byGroupsTable.getModel().getValueAt(0, 0).equals(" . .")) return;
	    // get how many docs and groups
	    int docs = 0, groups = 0, row;
	    // Counts what will be removed for the message: row 0 is a fileGroup either as the parent
	    // link (not counted) or as a real child group (counted). For 2 groups and 3 documents the
	    // message reads "  2 group(s) with the content and" then "  3 <tool>(s)".
	    for (int i = 0; i < selRows.length; i++) {
		if (((Node)realData.get(selRows[i])).getNodeName().equals("fileGroup")) {
		    if (selRows[i] != 0) groups++;
		    // if "Root"
		    else if (!byGroupsTable.getModel().getValueAt(0, 0).equals(" . .")) groups++;
		} else docs++;
	    }
	    // get the confirmation dialog message
	    String message = "";
	    if (groups > 0) {
		message += "  " + groups + " group(s) with the content";
		if (docs > 0) message += " and\n";
	    }
	    if (docs > 0) message += "  " + docs + " " + getToolNameWithS();
	    // the dialog should contain doc and/or group info
	    String title = "Remove " + getToolName() + "s";
	    String question = "Are you sure you want to remove the selected:\n" + message + "?";
	    if (JOptionPane.showConfirmDialog(this,
		question, title, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
		return;
	    // The folder's processor is read from row 0 when that row alone is selected, otherwise
	    // from row 1; -1 means none, and then the processor property is not stripped from the
	    // removed nodes.
	    int folder = -1;
	    if (selRows.length == 1 && selRows[0] == 0)
		folder = DocumentUtils.getFolderProcessor((Element)realData.get(0));
	    else folder = DocumentUtils.getFolderProcessor((Element)realData.get(1));
	    LinkedList docList = new LinkedList();
	    // Removal happens only in the DOM; the parent row and, outside the grammar and
	    // value-constraints tools, system-required groups are skipped. The table and `realData`
	    // are rebuilt afterwards by `updateData` reselecting the tree path.
	    for (int i = selRows.length - 1; i >= 0; i--) {
		row = selRows[i];
		Node node = (Node)realData.get(row);
		if (node.getNodeName().equals("fileGroup")) {
		    if (node == current.getParentNode()) continue;
		    if (toolID != MDefs.DIALOG_GRAMMAR_MANAGER && toolID != MDefs.DIALOG_VALUE_CONSTRAINTS_MANAGER &&
			DocumentUtils.isFolderRequired(node)) {
			JOptionPane.showMessageDialog(this, "The group '" +
			    ((Element)node).getAttribute("name") + "'" + " is required by the system" +
			    "\nand cannot be removed!");
			continue;
		    }
		}
		docList.add(current.removeChild(node));
	    }
	    // if folder, remove the processor property from all the docs there
	    if (folder != -1) DocumentManager.getManager().removeProcessorProperty(docList, folder);
	    updateData();
	    loadAllCorpusDocsTableData();
	} else if (action.equals("Rename")) {
	    processRename();
	} else if (action.equals("Copy")) {
	    // Copy needs exactly one document (selection mode true); `chosenDocs` is reset at the end
	    // so a later close does not return it.
	    setChosenEntries(true);
	    if (chosenDocs == null) return;
	    String corpusName = chosenCorpuses[0];
	    String docName = chosenDocs[0];
	    if (!isCopyPossible(corpusName, docName)) return;

	    // get the doc name
	    ClarkDialog cld = new ClarkDialog(AbstractFileManager.this, "Copy " + getToolName());
	    String nextName, newName;
	    int no = 1;
	    while (adm.isAvailable(corpusName, docName + "(" + no + ")")) no++;
	    nextName = cld.showDialog("Enter the name of the new " + getToolName() + " :", docName + "(" + no + ")");
	    if (nextName == null || nextName.length() == 0) return;
	    nextName = nextName.trim();
	    // if name newDocName already in use
	    while (adm.isAvailable(corpusName, nextName)) {
		cld = new ClarkDialog(AbstractFileManager.this, getToolName() + " Name Already In Use!");
		nextName = cld.showDialog("Please enter a new name for the " + getToolName() + " :", nextName);
		if (nextName == null || nextName.trim().length() == 0) return;
		nextName = nextName.trim();
	    }
	    newName = nextName;
	    String localPath = null;
	    // Only in the By Groups tab does the copy get a target group, the bracketed path from
	    // `getSelectedGroupPath`; from the document tabs it gets null.
	    if (tabs.getSelectedIndex() == BY_GROUPS) localPath = getSelectedGroupPath();
	    processCopy(docName, corpusName, newName, localPath);
	    updateLastInternalOpenDoc(toolID, DocumentUtils.unifyCorpusAndDoc(corpusName, newName));
	    needsUpdate = true;
	    chosenDocs = null;
	// ADD BUTTONS
	} else if (action.equals("Add Documents")) {
	    // `addDocuments` returns a two-element list: corpus names, then document names, at
	    // matching indexes.
	    LinkedList l = addDocuments();
	    String[] corpusNames = (String[])l.get(0);
	    String[] docs = (String[])l.get(1);
	    if (docs == null || docs.length == 0) return;
	    addInGroup(corpusNames, docs, current);
	} else if (action.equals("Delete!")) {
	    processDelete();
	    chosenDocs = null;
	} else if (action.equals("Apply")) {
	    // The index is updated first so the multi-tool run sees the latest groups.
	    if (needsUpdate) adm.updateIndex();
	    // check if any selected
	    if (byGroupsTable.getSelectedRows() == null) return;
	    setChosenEntries(false);
	    if (chosenDocs == null) return;
	    String[] docs = chosenDocs, corpusNames = chosenCorpuses;
	    Vector corpusesAndDocs = new Vector();
	    for (int i = 0; i < docs.length; i++)
		corpusesAndDocs.add(DocumentUtils.unifyCorpusAndDoc(corpusNames[i], docs[i]));
	    // get the processor
	    Node dataEntry = (Node)realData.get(realData.size() - 1);
	    int processor = DocumentUtils.getFolderProcessor(dataEntry);
	    if (processor == -1) {
		JOptionPane.showMessageDialog(AbstractFileManager.this, "Unknown Tool!");
		return;
	    }
	    MultiQueryManager mqm = new MultiQueryManager(corpusesAndDocs, processor);
	    // The dialog is hidden while the multi-query window is shown and made visible again after
	    // `setVisible(true)` on it returns.
	    setVisible(false);
	    mqm.setVisible(true);
	    setVisible(true);
	} else if (action.equals("Info")) {
	    showDocInfo ();
	} else if (action.equals("Change DTD")) {
 	    setChosenEntries(false);
	    if (chosenDocs == null) return;
	    String[] docs = chosenDocs, corpusNames = chosenCorpuses;
	    DTDChooser cld = new DTDChooser ("Choose new DTD");
	    String newDTD = cld.showDialog();
	    if (newDTD != null) {
		// go through the docs and make the changes in both tables and data model
		for (int i = 0; i < docs.length; i++) {
		    String docName = docs[i], corpusName = corpusNames[i];
		    // change in the data model
		    adm.getDocInfo(corpusName, docName).setDTDName(newDTD);
		    // change in the all docs tables
		    int rowA = -1, rowS = -1;
		    if (corpusName.equals(currentCorpusName)) {
			rowA = getRowInTable(allCorpusDocsTable, docName);
		    }
		    rowS = getRowInSystemDocsTable(corpusName, docName);
		    if (rowA != -1) updateTableCell(allCorpusDocsTable, rowA, COL_DTD, newDTD);
		    if (rowS != -1) updateTableCell(allSystemDocsTable, rowS, COL_CORPUS_DTDC_NAME, newDTD);
		}
	    }
	    needsUpdate = true;
	} else if (action.equals("Add In Group ...")) {
	    setChosenEntries(false);
	    if (chosenDocs == null) return;
	    String[] tmpCorpusNames = chosenCorpuses, docNames = chosenDocs;
	    // open a choose corpus/group dialog
	    Element root;
	    // Tools numbered above DIALOG_ADD_MULTIQUERY choose among all corpuses; lower ones only
	    // within their tool's folder.
	    if (toolID > MDefs.DIALOG_ADD_MULTIQUERY) root = adm.getRootCorpusesNode();
	    else root = SIProvider.getToolFolder(SIProvider.getDefaultToolName(toolID));
	    TreePath selectedGroup = DocumentUtils.stringToTreePath(ClarkEditor.SYSINFO.getCurrentToolGroup(toolID), adm.getIndex());
	    ChooseFolder cf = new ChooseFolder(this, root, selectedGroup, toolID);
	    cf.setVisible(true);
 	    // The folder dialog may have created or changed groups; each one it reports is refreshed
 	    // in the tree, and the first row is selected if the refresh dropped the selection.
 	    if (cf.getNeedsUpdate()) needsUpdate = true;
 	    if (cf.path != null) addInGroup(tmpCorpusNames, docNames, cf.getSelectedGroupNode());
	    for (ListIterator i = cf.getGroupsForUpdate().listIterator(); i.hasNext();) {
	    	TreePath tp = (TreePath)i.next();
		FileTreeModel ftm = (FileTreeModel)tree.getModel();
		ftm.fireTreeStructureChanged(this, tp.getPath(), null, null);
	    }
	    if (tree.getSelectionPath() == null) tree.setSelectionRow(0);
	    chosenDocs = null;
	} else if (action.equals("Select Mode")) {
	    // Collects the selection, then disposes; the caller reads `chosenDocs`/`chosenCorpuses`.
	    setChosenEntries(false);
	    dispose();
	} else if (action.equals("Exit Select Mode")) {
	    // Exit keeps the group, tab and corpus for next time but sets `exitSelected`, so
	    // `setChosenEntries` returns nothing.
	    updateRelevantCurrentGroup(DocumentUtils.getLocalXPath(current));
	    updateSelectedTab();
	    updateCurrentCorpusName();
	    exitSelected = true;
	    dispose();
	} else if (action.equals("changeCorpus")) {
	    String selectedCorpus = (String)corpusChooser.getSelectedItem();
	    // Reloads only on a real change, which also makes the events fired by programmatic
	    // `setSelectedItem` calls harmless.
	    if (!selectedCorpus.equals(currentCorpusName)) {
		currentCorpusName = selectedCorpus;
		loadAllCorpusDocsTableData ();
	    }
	} else if (action.equals("byGroupsChangeCorpus")) {
	    String selectedCorpus = (String)queryCorpusChooser.getSelectedItem();
	    if (!selectedCorpus.equals(currentCorpusName)) {
		currentCorpusName = selectedCorpus;
		// Re-roots the tree on the chosen corpus. The tree path string is taken from the new
		// `current` before the reload, and it is selected only if setting the new model left
		// nothing selected.
		setCurrent(currentCorpusName);
		FileTreeModel ftm = new FileTreeModel(current);
		tree.setModel(ftm);
		String fileManagerTreePath = DocumentUtils.local2XPath(DocumentUtils.getLocalPath(current));
		reloadByGroupsTable();
		loadAllCorpusDocsTableData ();
		if (tree.getSelectionPath() != null) return;
		TreePath tp = QueryManagerDialog.setTreePath(
		    DocumentUtils.stringToTreePath(fileManagerTreePath, adm.getIndex()), toolID);
		if (tp != null) tree.setSelectionPath(tp);
	    }
	}
    }

    /**
     * Rewrites the corpus-name cell of every system-table row that holds the old name; the other
     * columns are untouched.
     */
    private void changeCorpusNameInAllSystemDocsTable (String oldCorpusName, String newCorpusName) {
	Vector data = allSystemDocsTModel.getRows();
	for (int i = 0; i < data.size(); i++) {
	    if (((String)allSystemDocsTModel.getValueAt(i, COL_CORPUS_NAME)).equals(oldCorpusName))
		allSystemDocsTModel.setValueAt(newCorpusName, i, COL_CORPUS_NAME);
	}
    }

    // processes mouse event from all tables - tree here is skiped
    public void mouseClicked (MouseEvent evt) {
	// if header sort
	if (evt.getSource() instanceof JTableHeader) {
	    // Only a click on the column-0 header does anything: it toggles the sort order of the
	    // selected group.
	    int col = ((JTableHeader)evt.getSource()).columnAtPoint(evt.getPoint());
	    if (col != 0) return;
	    processOrder();
	    return;
	}
	// not left button
	if ((evt.getModifiers() & InputEvent.BUTTON1_MASK) == 0) return;
	// edit mode only by double click
	if (evt.getClickCount() > 1) {
	    // Double clicks either start editing, which only the grammar and value-constraints tools
	    // do outside select dialogs, or choose a document and close the dialog.
	    boolean editMode = (toolID == MDefs.DIALOG_GRAMMAR_MANAGER || toolID == MDefs.DIALOG_VALUE_CONSTRAINTS_MANAGER)
		&& dialogType != DocumentUtils.SELECT_DIALOG;
	    int row;
	    String docName = null, corpusName = null;
	    // if the valid part of the table is clicked
	    if (evt.getComponent() == byGroupsTable) {
		row = byGroupsTable.rowAtPoint(evt.getPoint());
		if (row == -1) return;
		// An entry row edits or falls through to choosing; a group row navigates instead.
		// Selecting the tree path fires `valueChanged`, which reloads the table from that group,
		// so `current` and the tree stay in step.
		String type = ((Node)realData.get(row)).getNodeName();
		if (type.equals("entry")) {
		    if (editMode) {
			// Dispatches an "Edit" command through `actionPerformed` and returns without choosing
			// a document.
			actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Edit"));
			return;
		    }
		} else if (type.equals("fileGroup")) {
		    current = (Element)realData.get(row);
		    // select the node - recursive update - bidirectional select (CAUTION!!!)
		    TreePath tp = DocumentUtils.getTreePath(current);
		    if (tp == null) {
			tree.setSelectionRow(0);
			return;
		    } else tp = QueryManagerDialog.setTreePath(tp, toolID);
		    tree.setSelectionPath(tp);
		    return;
		} else return;
		docName = getSelectedByGroupsEntityName();
		corpusName = adm.getCorpusName(current);
	    } else if (evt.getComponent() == futureFilesList) {
		// Names from the non-existing list have no corpus, so `chosenCorpuses` stays null and the
		// last-open document is not updated.
		docName = (String)futureFilesList.getSelectedValue();
	    } else {
		boolean fromCorpus = (evt.getComponent() == allCorpusDocsTable);
		if (fromCorpus) row = allCorpusDocsTable.rowAtPoint(evt.getPoint());
		else row = allSystemDocsTable.rowAtPoint(evt.getPoint());
		if (row == -1) return;
		if (editMode) {
		    actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Edit"));
		    return;
		}
		if (fromCorpus) {
		    docName = (String)allCorpusDocsTable.getModel().getValueAt(row, COL_NAME);
		    corpusName = (String)corpusChooser.getSelectedItem();
		} else {
		    docName = (String)allSystemDocsTable.getModel().getValueAt(row, COL_CORPUS_DOC_NAME);
		    corpusName = (String)allSystemDocsTable.getModel().getValueAt(row, COL_CORPUS_NAME);
		}
	    }
	    // A double click chooses exactly one document; state is persisted and the index updated
	    // before dispose, because the caller acts on the result at once.
	    chosenDocs = new String[]{docName};
	    chosenCorpuses = null;
	    if (corpusName != null) chosenCorpuses = new String[]{corpusName};
	    if (corpusName != null)
		updateLastInternalOpenDoc(toolID, DocumentUtils.unifyCorpusAndDoc(corpusName, docName));
	    updateRelevantCurrentGroup(DocumentUtils.getLocalXPath(current));
	    if (needsUpdate) adm.updateIndex();
	    updateSelectedTab();
	    updateCurrentCorpusName();
	    dispose();
	}
    }

    public void mousePressed (MouseEvent evt) {

    }

    public void mouseReleased (MouseEvent evt) {
	// Any release ends a drag reorder; the rest handles only right-button releases, which open the
	// context menu.
	old = -1;
	// if not right
	if ((evt.getModifiers() & InputEvent.BUTTON3_MASK) == 0) return;
	// select if required
	if (evt.getSource() == byGroupsTable) {
	    int row = byGroupsTable.rowAtPoint(evt.getPoint());
	    if (row == -1) return; // mouse clicked on no row - impossible here, but...
	    // A right click on an unselected group row does nothing; on an unselected entry it makes
	    // that entry the only selection.
	    if (!byGroupsTable.isRowSelected(row)) {
		if (isAGroup(row)) return;
		byGroupsTable.clearSelection();
		byGroupsTable.getSelectionModel().addSelectionInterval(row, row);
	    }
	    // deselect any selected groups
	    int[] selRows = byGroupsTable.getSelectedRows();
	    for (int i = 0; i < selRows.length; i++) {
		int r = selRows[i];
		if (isAGroup(r)) byGroupsTable.removeRowSelectionInterval(r, r);
	    }
	    // if nothing selected
	    if (byGroupsTable.getSelectedRow() == -1) {
		setSelectedByGroupsRows(selRows); // reselect
		return;
	    }
	    // sel table
	} else {
	    int row;
	    boolean fromCorpus = (evt.getComponent() == allCorpusDocsTable);
	    if (fromCorpus) row = allCorpusDocsTable.rowAtPoint(evt.getPoint());
	    else row = allSystemDocsTable.rowAtPoint(evt.getPoint());
	    if (row == -1) return; // mouse clicked on no row - impossible here, but...
	    if (fromCorpus) {
		if (!allCorpusDocsTable.isRowSelected(row)) {
		    allCorpusDocsTable.clearSelection();
		    allCorpusDocsTable.addRowSelectionInterval(row, row);
		}
	    } else {
		if (!allSystemDocsTable.isRowSelected(row)) {
		    allSystemDocsTable.clearSelection();
		    allSystemDocsTable.addRowSelectionInterval(row, row);
		}
	    }
	}
	// Info is always offered; the editing items appear only outside select dialogs, and Change DTD
	// only for the document manager tool. The menu opens 20 pixels right of the pointer.
	JPopupMenu popup = new JPopupMenu();
	JMenuItem mi = new JMenuItem("Info");
	mi.addActionListener(this);
	popup.add(mi);
	popup.addSeparator();
	if (dialogType != DocumentUtils.SELECT_DIALOG) {
	    mi = new JMenuItem("Add In Group ...");
	    mi.addActionListener(this);
	    popup.add(mi);
	    popup.addSeparator();
	    mi = new JMenuItem("Delete!");
	    mi.addActionListener(this);
	    popup.add(mi);
	    mi = new JMenuItem("Rename");
	    mi.addActionListener(this);
	    popup.add(mi);
	    mi = new JMenuItem("Copy");
	    mi.addActionListener(this);
	    popup.add(mi);
	    if (toolID == MDefs.DIALOG_DOCUMENT_MANAGER) {
		popup.addSeparator();
		mi = new JMenuItem("Change DTD");
		mi.addActionListener(this);
		popup.add(mi);
	    }
	}
 	popup.pack();
	popup.show((JComponent)evt.getSource(), evt.getX() + 20, evt.getY());
    }

    public void mouseEntered (MouseEvent evt) {

    }

    public void mouseExited (MouseEvent evt) {

    }

    public void mouseMoved(MouseEvent evt) {

    }

    /**
     * Drags with a modifier key are left to the table's own multi-select handling.
     */
    public void mouseDragged(MouseEvent event) {
	int eventModifier = event.getModifiers();
	if ((eventModifier & InputEvent.ALT_MASK) > 0 ||
	    (eventModifier & InputEvent.CTRL_MASK) > 0 ||
	    (eventModifier & InputEvent.SHIFT_MASK) > 0) {
	    return;
	}
	pos = byGroupsTable.rowAtPoint(event.getPoint());
	if (old == -1) old = pos;
	if (pos == -1) {
	    old = -1;
	    return;
	}
	// Group rows and rows above the first entry end the drag, so only entries are reordered among
	// themselves.
	if (isAGroup(pos)) {
	    old = -1;
	    return;
	}
	// set the index from which the doc values start
	setDragInedxes();
	if (pos < docsStart) {
	    old = -1;
	    return;
	}
	// Swaps happen only between neighbouring rows: dragging from row 4 to row 5 swaps them and
	// sets `old` to 5, while a jump from 4 to 6 within one event swaps nothing and keeps `old` at
	// 4.
	if (pos != old)
        if (pos + 1 == old || pos - 1 == old) {
	    changeDocs(pos, old);
	    old = pos;
	    byGroupsTModel.fireTableDataChanged();
	}
    }

    /**
     * Scans `realData` for the first entry node; with no entries `docsStart` becomes 0.
     */
    private void setDragInedxes () {
	for (int i = 0; i < realData.size(); i++) {
	    if (((Node)realData.get(i)).getNodeName().equals("entry")) {
		docsStart = i;
		return;
	    }
	}
	docsStart = 0;
    }

    /**
     * Swaps the text of the two entry elements rather than moving them, so each `realData` slot
     * keeps its element while the names trade places, which matches the swapped table rows. Rows
     * whose first child is missing or not Text are left unchanged.
     */
    private void changeDocs (int idx1, int idx2) {
	String str = null;
	Text t1 = null;
	Text t2 = null;
	try {
	    t1 = (Text)((Element)realData.get(idx1)).getFirstChild();
	    t2 = (Text)((Element)realData.get(idx2)).getFirstChild();
	} catch (Exception ex) {
	    return;
	}
	if (t1 == null || t2 == null) return;
	str = t1.getNodeValue();
	t1.setData(t2.getNodeValue());
	t2.setData(str);
	Vector data = byGroupsTModel.getRows();
	Object o = data.get(idx1);
	data.set(idx1, data.get(idx2));
	data.set(idx2, o);
	byGroupsTModel.fireTableDataChanged();
	// The selection follows the dragged row, which is now at `idx1`.
	byGroupsTable.clearSelection();
	byGroupsTable.setRowSelectionInterval(idx1, idx1);
    }

    /**
     * Detaches the corpus's fileGroup from its parent, removes each document's external file
     * through the hook, drops the name from both choosers and deletes the corpus from the
     * manager's two per-corpus maps.
     */
    private void removeCorpus (String corpusName) {
	Element corpusRoot = adm.getFileGroupRoot(corpusName);
	((Element)corpusRoot.getParentNode()).removeChild(corpusRoot);
	// here must remove the corpus data from all the corpuses files
	for (ListIterator i = adm.getAllDocNames(corpusName).listIterator(); i.hasNext();)
	    deleteRelativeExternalFile(corpusName, (String)i.next());
	corpusChooser.removeItem(corpusName);
	if (fileManagerType == AbstractDocumentManager.QUERY_MANAGER) queryCorpusChooser.removeItem(corpusName);
	adm.getAllCorpusesDocsInfo().remove(corpusName);
	adm.getAllCorpusesAllDocs().remove(corpusName);
    }

    /**
     * Renames the single selected row through the mode of the active tab. The result is [corpus,
     * new name] for a document, or null when cancelled, when more or fewer than one row is
     * selected, or when a group was renamed. `needsUpdate` is set whenever exactly one row was
     * selected.
     */
    protected String[] processRename () {
	int [] selRows = getSelectedRows();
	// check if any selected
	if (selRows == null || selRows.length != 1) return null;
	String entityName = null, corpusName;
	if (tabs.getSelectedIndex() == BY_GROUPS) entityName = renameByGroupMode();
	else entityName = renameAllDocumentsMode(selRows[0]);
	// CORPUS NAME
	corpusName = getCorpusName();
	String[] ret = new String[]{corpusName, entityName};
	needsUpdate = true;
	if (entityName == null) return null;
	return ret;
    }

    private String renameByGroupMode () {
	int [] selRows = byGroupsTable.getSelectedRows();
	// check if any selected
	if (selRows == null || selRows.length != 1) return null;
	// check if in root
	if (selRows.length == 1 && selRows[0] == 0 &&
	    byGroupsTable.getModel().getValueAt(0, 0).equals(" . .")) return null;
	// The other tables are searched by the old name `entityName` because only the group table has
	// been updated by then.
	int row = selRows[0];
	Node entity = (Node)realData.get(row);
	String entityName = getSelectedByGroupsEntityName();
	// entity name rename
	String newGroupName;
	String nodeName = entity.getNodeName(), corpusName = getCorpusName();
	int rowA = -1, rowS = -1;
	if (nodeName.equals("entry")) {
	    newGroupName = DocumentUtils.getNewFileName(this, corpusName, entityName, false, adm, getToolName());
	    if (newGroupName == null) return null;
	    adm.renameDocName(corpusName, entityName, newGroupName);
	    ((Text)entity.getFirstChild()).setData(newGroupName);
	    updateLastInternalOpenDoc(toolID, DocumentUtils.unifyCorpusAndDoc(corpusName, newGroupName));
	    updateTableCell(byGroupsTable, row, 0, newGroupName);
	    // rename in the all tables too
	    if (corpusName.equals(currentCorpusName)) {
		rowA = getRowInTable(allCorpusDocsTable, entityName);
	    }
	    rowS = getRowInSystemDocsTable (corpusName, entityName);
	} else {
	    // check if not required by the system
	    if (toolID != MDefs.DIALOG_GRAMMAR_MANAGER && toolID != MDefs.DIALOG_VALUE_CONSTRAINTS_MANAGER &&
		DocumentUtils.isFolderRequired(entity)) {
		JOptionPane.showMessageDialog(this, "The group " +
		    ((Element) entity).getAttribute("name") + " is required by the system" +
		    "\nand cannot be renamed!");
		return null;
	    }
	    // The group's name is read back from its row text, which carries the group suffix, and the
	    // new name gets the suffix again in the table.
	    newGroupName = DocumentUtils.getNewGroupName(this, DocumentUtils.getGroupName(entityName), current,
		getToolName());
	    if (newGroupName == null) return null;
	    ((Element)entity).setAttribute("name", newGroupName);
	    TreePath tp = DocumentUtils.getTreePath(entity);
	    FileTreeModel ftm = (FileTreeModel)tree.getModel();
	    ftm.fireTreeStructureChanged(this, tp.getPath(), null, null);
	    updateTableCell(byGroupsTable, row, 0, newGroupName + groupSuffix);
	}
	// rename in all system table as well
	if (rowA != -1) updateTableCell(allCorpusDocsTable, rowA, COL_NAME, newGroupName);
	if (rowS != -1) updateTableCell(allSystemDocsTable, rowS, COL_CORPUS_DOC_NAME, newGroupName);
	if (nodeName.equals("entry")) return newGroupName;
	return null;
    }

    /**
     * Renames the document selected in an all-documents tab, then updates the tab's own row, the
     * matching row of the other all-documents table, and the group table row when `current` lies
     * in the same corpus.
     */
    private String renameAllDocumentsMode (int row) {
	String entityName = getSelectedDocName();
	String corpusName = getCorpusName();
	String newDocName = DocumentUtils.getNewFileName(this, corpusName, entityName, false, adm, getToolName());
	if (newDocName == null) return null;
	adm.renameDocName(corpusName, entityName, newDocName);
	updateLastInternalOpenDoc(toolID, DocumentUtils.unifyCorpusAndDoc(corpusName, newDocName));
	int rowT;
	if (tabs.getSelectedIndex() == ALL_CORPUS_DOCS) {
	    updateTableCell(allCorpusDocsTable, row, COL_NAME, newDocName);
	    rowT = getRowInSystemDocsTable(corpusName, entityName);
	    updateTableCell(allSystemDocsTable, rowT, COL_CORPUS_DOC_NAME, newDocName);
	} else {
	    updateTableCell(allSystemDocsTable, row, COL_CORPUS_DOC_NAME, newDocName);
	    // update table too
	    if (corpusName.equals(currentCorpusName)) {
		rowT = getRowInTable(allCorpusDocsTable, entityName);
		updateTableCell(allCorpusDocsTable, rowT, COL_NAME, newDocName);
	    }
	}
	// rename in the byGroups too
	if (corpusName.equals(adm.getCorpusName(current))) {
	    rowT = getRowInTable(byGroupsTable, entityName);
	    if (rowT != -1) {
		updateTableCell(byGroupsTable, rowT, 0, newDocName);
	    }
	}
	return newDocName;
    }

    /**
     * Adds each document to `group`. Under the document manager, `canAddInGroup` may veto with a
     * reason that is shown; names already listed in the group are skipped.
     */
    private void addInGroup (String[] corpusNames, String[] docNames, Element group) {
	String groupPath = DocumentUtils.getLocalPath(group);
	DocumentManager dm = DocumentManager.getManager();
	boolean updated = false;
	String currentCorpus = adm.getCorpusName(group);
	for (int i = 0; i < docNames.length; i++) {
	    String tmpCorpusName = corpusNames[i], docName = docNames[i];
	    String uCorpusDoc = DocumentUtils.unifyCorpusAndDoc(tmpCorpusName, docName), reason;
	    if (adm.getManagerType() == AbstractDocumentManager.DOCUMENT_MANAGER &&
		(reason = dm.canAddInGroup(tmpCorpusName, docName, group)) != null) {
		JOptionPane.showMessageDialog(this, getToolName() + " '" + uCorpusDoc + "' cannot be included in this group" +
		    ".\n" + reason, getToolName() + " NOT Added", JOptionPane.ERROR_MESSAGE);
		continue;
	    }
	    // skip the doc if it is already in the group
	    if (adm.getDocsForGroup(groupPath).indexOf(docName) != -1) continue;
	    // docs from another corpus are copied into the group
	    if (!tmpCorpusName.equals(currentCorpus)) {
		processCopy(docName, tmpCorpusName, docName, groupPath);
		updated = true;
	    } else {
		Element entity = adm.addInGroup(tmpCorpusName, docName, group);
		if (entity != null && getRowValueInByGroupsTable(docName) == -1) {
		    int row = byGroupsTable.getModel().getRowCount();
		    Vector rowData = getEntryRowData(currentCorpus, docName);
		    insertRowInTable(byGroupsTable, row, rowData);
		    addInRealData (entity, row);
		    updated = true;
		}
	    }
	}
	if (updated) needsUpdate = true;
    }

    /**
     * Deletes the chosen documents after a scrollable confirmation that lists each one with the
     * groups it belongs to. Returns [corpuses, documents], or null when nothing was chosen or the
     * user declined.
     */
    protected LinkedList processDelete () {
	setChosenEntries(false);
	String [] docs = chosenDocs, corpusNames = chosenCorpuses;
	if (docs == null) return null;
	// get the confirmation dialog message
	String message = "Are you sure you want to delete " + getToolNameWithS() + ":";
	for (int i = 0; i < docs.length; i++) {
	    message += "\n'" + docs[i] + "'";
	    String groupsCouldBeRemovedFrom = adm.getGroupsForDoc(corpusNames[i], docs[i]);
	    if (groupsCouldBeRemovedFrom.length() > 0)
		message += ",  included in group(s):" + groupsCouldBeRemovedFrom;
	}
	String title = "Confirm " + getToolName() + " Deletion";
	ClarkConfirmationScrollDialog cscd = new ClarkConfirmationScrollDialog(title, message + " ?", getSize());
	cscd.showDialog();
	if (!cscd.isConfirmed()) return null; // confirmation not obtained
	boolean removedFromCurrent = false;
	String selected = (String)corpusChooser.getSelectedItem();
	for (int i = 0; i < docs.length; i++) {
	    String docName = docs[i], corpusName = corpusNames[i];
	    // The corpus table reloads only if a deleted document's corpus is the chooser's; the group
	    // and system tables always reload.
	    if (selected.equals(corpusName)) removedFromCurrent = true;
	    // delete the content of the external file of the doc
	    deleteRelativeExternalFile(corpusName, docName);
	    adm.removeRecord(corpusName, docName);
	}
	reloadByGroupsTable();
	if (removedFromCurrent) loadAllCorpusDocsTableData();
	loadAllSystemDocsTableData();
	needsUpdate = true;
	LinkedList ret = new LinkedList();
	ret.add(chosenCorpuses);
	ret.add(chosenDocs);
	return ret;
    }

    public void showDocInfo () {
	StringBuffer message = new StringBuffer(1000);
	setChosenEntries(false);
	String [] docs = chosenDocs, corpusNames = chosenCorpuses;
	for (int i = 0; i < docs.length; i++) {
	    String docName = docs[i], corpusName = corpusNames[i];
	    // title
	    message.append ("\n" + getToolName() + ": \t").append(docName);
	    // size
	    String pathPreffix = getRelevantPathPreffix();
	    String pathSuffix = getRelevantPathSuffix();
	    // The size shown is the file length in bytes halved minus one, with integer division: 202
	    // or 203 bytes both show 100; a missing file has length 0 and shows -1.
	    long size = new File(pathPreffix + adm.getDocFileName(corpusName, docName) + pathSuffix).length();
	    message.append ("\nSize :      \t").append (size/2 - 1 + " characters");
	    // DTD
	    message.append ("\nDTD :      \t").append (adm.getDocDTDName(corpusName, docName));
	    // validity
	    message.append ("\nValid :    \t").append (adm.getDocIsValid(corpusName, docName) ? "yes" : "no");
	    // add groups
	    message.append ("\nGroup info : \t");
	    String groupInfo = adm.getGroupsForDoc(corpusName, docName);
	    if (groupInfo.length() == 0) message.append(" <none>");
	    else message.append(groupInfo);
	    // separator
	    if (i < docs.length - 1)
		message.append ("\n\n - - - - - - - - - - - - - - - - - - - - - - - - - - - -");
	}
	JTextArea ta = new JTextArea(message.toString());
	ta.setEditable(false);
	ta.setFont(ClarkEditor.SYSINFO.getTableViewFont());
	JScrollPane scrollPane = new JScrollPane(ta);
	scrollPane.setPreferredSize(new Dimension(350, 200));
	// construct and show the option dialog
	JOptionPane.showMessageDialog(
	    this, scrollPane,
	    "Document(s) Info",
	    JOptionPane.INFORMATION_MESSAGE);
	chosenDocs = null;
    }

    /**
     * Sorts the group at the selected tree path, then refreshes that subtree and reselects it so
     * the table shows the new order.
     */
    private void processOrder () {
	TreePath tp = tree.getSelectionPath();
	if (tp == null) return;
	tp = QueryManagerDialog.setTreePath(tp, toolID);
	Element group = (Element)tp.getLastPathComponent();
	sortGroupContent(group);
	// update current tree path that has been sorted
	FileTreeModel ftm = (FileTreeModel)tree.getModel();
	ftm.fireTreeStructureChanged(this, tp.getPath(), null, null);
	tree.setSelectionPath(tp);
    }

    /**
     * The "ord" attribute toggles the direction: empty or anything other than "A" counts as
     * descending, so the first sort is ascending ('A'), the next descending ('D'), and so on.
     * Groups are sorted by name and entries by text.
     */
    private void sortGroupContent (Element group) {
	boolean ord = false;
	String att = group.getAttribute("ord");
	if (!att.equals("") && att.length() <= 1) ord = att.charAt(0) == 'A';
	ord = !ord;
	group.setAttribute("ord", "" + (ord ? 'A' : 'D')); // toggle order
	// sort fileGroup level
	sortLevel(group, ord, "@name", "fileGroup");
	// sort entry level
	sortLevel(group, ord, "text()", "entry");
	// useful to relocate
	String docName = null;
	// The previously selected row's name is kept so the same row can be reselected after the
	// reload.
	if (byGroupsTable.getSelectedRow() != -1)
	    docName = getSelectedByGroupsEntityName();
	reloadByGroupsTable();
	if (docName != null) {
	    String corpusName = getCorpusName();
	    setSelectedDocInTable(byGroupsTable, DocumentUtils.unifyCorpusAndDoc(corpusName, docName));
	}
	needsUpdate = true;
    }

    /**
     * One sort key over the given expression, with whitespace normalized and trimmed; sort
     * exceptions are printed and not passed on.
     */
    private void sortLevel (Element group, boolean ord, String att, String nodeType) {
	SortKey sk = new SortKey(att);
	sk.setOrder(ord);
	sk.setNormalize(true);
	sk.setTrim(true);
	LinkedList keys = new LinkedList();
	keys.add(sk);
	SortChild sort = new SortChild();
	sort.stopUndo();
	try {
	    sort.sort(null, group, nodeType, keys);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * With nothing selected, selecting row 0 already triggers a reload. Otherwise the selection is
     * cleared first so that reselecting the same path is a change, fires `valueChanged` and
     * rebuilds the group table.
     */
    protected void updateData () {
	TreePath current = tree.getSelectionPath();
	if (current == null) {
	    tree.setSelectionRow(0);
	    return;
	}
	tree.clearSelection();
	current = QueryManagerDialog.setTreePath(current, toolID);
	FileTreeModel ftm = (FileTreeModel)tree.getModel();
	ftm.fireTreeStructureChanged(this, current.getPath(), null, null);
	tree.setSelectionPath(current);
	needsUpdate = true;
    }

    /**
     * Rebuilds the rows and `realData` together from `current`'s element children. For group
     * "texts" in corpus A with child group g and entry e, the rows are [" . .", "g (group)", "e"]
     * and `realData` holds [parent, g, e].
     */
    protected void reloadByGroupsTable () {
        Vector data = new Vector();
	Vector rowData;
	// populate the tables data
	// do different stuff for non-corpus and corpus
	rowData = new Vector();
	if (realData != null) realData.clear();
	else realData = new Vector();
	// put the .. if any
	if (current.getParentNode().getNodeName().equals("fileGroup") &&
	    // unless the current node is the Queries root
	    (toolID > MDefs.DIALOG_ADD_MULTIQUERY || !isNodeQueryRoot())) {
	    rowData.add(" . .");
	    addRowInByGroupsTable (rowData, null, null, (Element)current.getParentNode());
	    data.add(rowData);
	    realData.add(current.getParentNode());
	}
	// update table title
	pathMonitor.setText("  Current Group: " + current.getAttribute("name"));
	NodeList l = current.getChildNodes();
	String corpusName = adm.getCorpusName(current);
	for (int i = 0; i < l.getLength(); i++) {
	    rowData = new Vector();
	    if (l.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
	    Element node = (Element)l.item(i);
	    // When `current` belongs to no corpus its child groups are corpora and get the corpus
	    // suffix; otherwise they get the group suffix.
	    if (node.getTagName().equals("fileGroup")) {
		if (corpusName == null)
		    rowData.add(node.getAttribute("name") + corpusSuffix);
		else rowData.add(node.getAttribute("name") + groupSuffix);
		addRowInByGroupsTable (rowData, null, null, node);
		data.add(rowData);
		realData.add(node);
	    } else if (node.getTagName().equals("entry") &&
		node.getFirstChild() != null && node.getFirstChild().getNodeType() == Node.TEXT_NODE) {
		String docName = node.getFirstChild().toString();
		rowData.add(docName);
		addRowInByGroupsTable (rowData, corpusName, docName, null);
		data.add(rowData);
		realData.add(node);
	    }
	}
	byGroupsTModel = (UnifiedTableModel)byGroupsTable.getModel();
	byGroupsTModel.setData(data);
	setSelectedDocInTable(byGroupsTable, getLastInternalOpenDoc(toolID));
	// Apply is enabled only when `current`'s first child has a folder processor.
	if (applyButton != null) applyButton.setEnabled(
	    current.hasChildNodes() && DocumentUtils.getFolderProcessor(current.getFirstChild()) != -1);
	byGroupsTableUpdated();
    }

    /**
     * Treats `current` as the Queries root by its tree depth: 4 path elements for the multiquery
     * tool, 5 for every other tool.
     */
    private boolean isNodeQueryRoot () {
	TreePath tp = DocumentUtils.getTreePath(current);
	if (toolID == MDefs.DIALOG_ADD_MULTIQUERY) {
	    if (tp.getPathCount() == 4) return true;
	} else if (tp.getPathCount() == 5) return true;
	return false;
    }

    /**
     * Refreshes each given group's subtree; if that drops the selection, the first row is
     * selected, which reloads the table.
     */
    public void updateGroupsTree (LinkedList groups) {
	for (ListIterator i = groups.listIterator(); i.hasNext();) {
	    TreePath tp = DocumentUtils.getTreePath((Element)i.next());
	    FileTreeModel ftm = (FileTreeModel)tree.getModel();
	    ftm.fireTreeStructureChanged(this, tp.getPath(), null, null);
	}
	if (tree.getSelectionPath() == null) tree.setSelectionRow(0);
    }

    /**
     * Stamps a new time through the manager and writes the normalized value into the corpus table
     * when that corpus is on show, and into column 2 (COL_TIME + offset) of the system table.
     */
    public void updateDocTime (String corpusName, String docName) {
	String time = DocumentUtils.normalizeDate(adm.updateDocTimeStamp(corpusName, docName));
	// update the tables
	if (corpusName.equals(currentCorpusName)) {
	    int row = getRowInTable(allCorpusDocsTable, docName);
	    updateTableCell(allCorpusDocsTable, row, COL_TIME, time);
	}
	int row = getRowInSystemDocsTable(corpusName, docName);
	updateTableCell(allSystemDocsTable, row, 2, time);

    }

   protected int getLastSelectedTab () {
	return ClarkEditor.SYSINFO.getSelectedTab(fileManagerType);
    }

    protected void updateSelectedTab () {
	if (tabs ==  null) return;
  	ClarkEditor.SYSINFO.updateSelectedTab(fileManagerType, tabs.getSelectedIndex());
    }

    protected void updateCurrentCorpusName () {
  	ClarkEditor.SYSINFO.updateCurrentCorpusName(fileManagerType, currentCorpusName);
    }

    /**
     * A null lead path, as after `clearSelection`, is ignored, so only a real selection rebuilds
     * the table. A node with no corpus is at the level above the corpora, where only corpus
     * buttons apply.
     */
    public void valueChanged (TreeSelectionEvent e) {
       	TreePath tp = e.getNewLeadSelectionPath();
	if (tp == null) return;
	current = (Element)tp.getLastPathComponent();
	if (adm.getCorpusName(current) == null) {
	    setEnabledCorpusButtons(true);
	    setEnabledNonCorpusButtons(false);
	} else {
	    setEnabledCorpusButtons(false);
	    setEnabledNonCorpusButtons(true);
	}
	reloadByGroupsTable();
    }

    private void setEnabledCorpusButtons (boolean enabled) {
	if (dialogType == DocumentUtils.SELECT_DIALOG) return;
	if (newCorpusButton != null) newCorpusButton.setEnabled(enabled);
	if (renameCorpusButton != null) renameCorpusButton.setEnabled(enabled);
	if (removeCorpusButton != null) removeCorpusButton.setEnabled(enabled);
    }

    /**
     * Unlike the corpus buttons, these are used without null checks; they exist whenever the
     * dialog is not a select dialog, which returns first.
     */
    private void setEnabledNonCorpusButtons (boolean enabled) {
	if (dialogType == DocumentUtils.SELECT_DIALOG) return;
	newGroupButton.setEnabled(enabled);
	removeButton.setEnabled(enabled);
	renameButton.setEnabled(enabled);
	copyButton.setEnabled(enabled);
	addDocumentButton.setEnabled(enabled);
	deleteButton.setEnabled(enabled);
	applyButton.setEnabled(enabled);
    }

    public JTable getByGroupsTable () {
	return byGroupsTable;
    }

    public JTable getAllCorpusDocsTable () {
	return allCorpusDocsTable;
    }

    public Vector getAllSystemDocs () {
	return allSystemDocsTModel.getRows();
    }

    public void setAllSystemDocs (Vector allDocs) {
	allSystemDocsTModel.setData(allDocs);
    }

    public UnifiedTableModel getAllSystemDocsTModel () {
	return allSystemDocsTModel;
    }

    protected String[] getSelectedAllCorpusDocNames () {
	int rows[] = allCorpusDocsTable.getSelectedRows();
	if (rows == null || rows.length == 0) return null;
	Vector items = new Vector();
	for (int i = 0; i < rows.length; i++) {
	    items.add(allCorpusDocsTable.getValueAt(rows[i], COL_NAME));
	}
	if (items.size() == 0) return null;
	String[] ret = new String[items.size()];
	for (int i = 0; i < items.size(); i++) ret[i] = (String)items.get(i);
	return ret;
    }

    protected LinkedList getSelectedCorpusesAndDocs () {
	int rows[] = allSystemDocsTable.getSelectedRows();
	if (rows == null || rows.length == 0) return null;
	String corpusesNames[] = new String[rows.length],
	       docsNames[] = new String[rows.length];
	for (int i = 0; i < rows.length; i++) {
	    corpusesNames[i] = (String)allSystemDocsTable.getValueAt(rows[i], COL_CORPUS_NAME);
	    docsNames[i] = (String)allSystemDocsTable.getValueAt(rows[i], COL_CORPUS_DOC_NAME);
	}
	LinkedList corpusesAndDocs = new LinkedList();
	corpusesAndDocs.add(corpusesNames);
	corpusesAndDocs.add(docsNames);
	return corpusesAndDocs;
    }

    /**
     * Returns null for the non-existing tab, which has no table.
     */
    protected int[] getSelectedRows () {
	switch (tabs.getSelectedIndex()) {
	    case BY_GROUPS : return byGroupsTable.getSelectedRows();
	    case ALL_CORPUS_DOCS : return allCorpusDocsTable.getSelectedRows();
	    case ALL_SYSTEM_DOCS : return allSystemDocsTable.getSelectedRows();
	}
	return null;
    }

    protected int getSelectedRow () {
	int[] rows = getSelectedRows();
	if (rows == null || rows.length != 1) return -1;
	return rows[0];
    }

    /**
     * Null unless exactly one row is selected, and also null for a group row in the By Groups tab.
     */
    protected String getSelectedDocName () {
	int [] rows = getSelectedRows();
	if (rows == null || rows.length != 1) return null;
	switch (tabs.getSelectedIndex()) {
	    case BY_GROUPS :
		if (isAGroup(rows[0])) return null;
		return (String)byGroupsTable.getModel().getValueAt(rows[0], 0);
	    case ALL_CORPUS_DOCS : return (String)allCorpusDocsTable.getValueAt(rows[0], COL_NAME);
	    case ALL_SYSTEM_DOCS : return (String)allSystemDocsTable.getValueAt(rows[0], COL_CORPUS_DOC_NAME);
	}
	return null;
    }

    protected String[] getSelectedByGroupsEntityNames () {
	int[] rows = byGroupsTable.getSelectedRows();
	String[] ret = new String[rows.length];
	TableModel tm = byGroupsTable.getModel();
	for (int i = 0; i < rows.length; i++) {
	    ret[i] = (String)tm.getValueAt(rows[i], 0);
	}
	return ret;
    }

    public String getSelectedByGroupsEntityName () {
	int row = byGroupsTable.getSelectedRow();
	if (row == -1) return null;
	return (String)byGroupsTable.getModel().getValueAt(row, 0);
    }

    private void setSelectedByGroupsRows (int[] selRows) {
	byGroupsTable.clearSelection();
	for (int i = 0; i < selRows.length; i++) {
	    int r = selRows[i];
	    byGroupsTable.getSelectionModel().addSelectionInterval(r, r);
	}
    }

    public String [] getChosenDocs () {
	return chosenDocs;
    }

    public void setChosenDocs (String[] docs) {
	chosenDocs = docs;
    }

    public String[] getChosenCorpuses () {
	return chosenCorpuses;
    }

    /**
     * Builds combined corpus-and-document strings; it needs `chosenCorpuses` to be non-null
     * whenever `chosenDocs` is.
     */
    public String[] getChosenCorpusesAndDocs () {
	if (chosenDocs == null) return null;
	String[] ret = new String[chosenCorpuses.length];
	for (int i = 0; i < chosenCorpuses.length; i++) {
	    ret[i] = DocumentUtils.unifyCorpusAndDoc(chosenCorpuses[i], chosenDocs[i]);
	}
	return ret;
    }

    public String[] getChosenFiles () {
	if (chosenDocs == null) return null;
	LinkedList list = new LinkedList();
	for (int i = 0; i < chosenDocs.length; i++) {
	    String corpusName = chosenCorpuses[i];
	    list.add(adm.getDocFileName(corpusName, chosenDocs[i]));
	}
	String[] ret = new String[list.size()];
	for (int i = 0; i < ret.length; i++) ret[i] = (String)list.get(i);
	return ret;
    }

    /**
     * Indexes beyond `realData` count as not a group.
     */
    public boolean isAGroup (int idx) {
	if (realData != null && realData.size() > idx)
	    return ((Node)realData.get(idx)).getNodeName().equals("fileGroup");
	return false;
    }

    protected String getSelectedGroupPath () {
	TreePath tp = tree.getSelectionPath();
	if (tp == null) return "";
	return getFolderPath(tp);
    }

    /**
     * Skips the tree root and brackets the corpus: Root > A > texts > news gives "[A] texts :
     * news", Root > A gives "[A]", and a single-element path gives "".
     */
    public static String getFolderPath (TreePath tp) {
	if (tp.getPathCount() < 2) return "";
	Object[] path = tp.getPath();
	String txt = "[" + ((Element)path[1]).getAttribute("name") + "]";
	if (tp.getPathCount() > 2) txt += " ";
	for (int i = 2; i < tp.getPathCount(); i++) {
	    txt += ((Element)path[i]).getAttribute("name");
	    if (i != tp.getPathCount() - 1) txt += " : ";
	}
	return txt;
    }

    /**
     * Matches column 0, so it fits the group and corpus tables; the system table has the corpus
     * name there and needs `getRowInSystemDocsTable`.
     */
    public int getRowInTable (JTable table, String docName) {
	TableModel tm = table.getModel();
	for (int row = 0; row < tm.getRowCount(); row++)
	    if (docName.equals(tm.getValueAt(row, 0))) return row;
	return -1;
    }

    public int getRowInSystemDocsTable (String corpusName, String docName) {
	TableModel tm = allSystemDocsTable.getModel();
	for (int row = 0; row < tm.getRowCount(); row++)
	    if (corpusName.equals(tm.getValueAt(row, COL_CORPUS_NAME)) && docName.equals(tm.getValueAt(row, COL_CORPUS_DOC_NAME))) return row;
	return -1;
    }

    /**
     * Splits the combined name and selects a row only when the table's corpus matches: the group
     * table needs `current`'s corpus and the corpus table the displayed corpus; otherwise the
     * selection is left unchanged.
     */
    protected void setSelectedDocInTable (JTable table, String corpusAndDoc) {
	if (corpusAndDoc == null || corpusAndDoc.length() == 0) return;
	String[] corpusAndDocSplit = DocumentUtils.splitCorpusAndDoc(corpusAndDoc);
	String corpusName = corpusAndDocSplit[0], docName = corpusAndDocSplit[1];
	int row = -1;
	if (table == byGroupsTable) {
	    String corpusRoot = adm.getCorpusName(current);
	    if (corpusRoot != null && corpusRoot.equals(corpusName))
		row = getRowInTable(table, docName);
	}
	if (table == allCorpusDocsTable) {
	    if (currentCorpusName.equals(corpusName))
		row = getRowInTable(table, docName);
	}
	if (table == allSystemDocsTable)
	    row = getRowInSystemDocsTable(corpusName, docName);
	if (row != -1) table.setRowSelectionInterval(row, row);
    }

    protected void updateByGroupsTableCell (int row, int column, Object value) {
	UnifiedTableModel model = (UnifiedTableModel)byGroupsTable.getModel();
	if (!model.getValueAt(row, column).equals(value)) {
	    model.setValueAt(value, row, column);
	    model.fireTableCellUpdated(row, column);
	}
    }

    /**
     * Writes and fires an update only when the value differs, so repeated calls with the same
     * value cause no repaint.
     */
    public void updateTableCell (JTable table, int row, int column, Object value) {
	UnifiedTableModel model = (UnifiedTableModel)table.getModel();
	if (!model.getValueAt(row, column).equals(value)) {
	    model.setValueAt(value, row, column);
	    model.fireTableCellUpdated(row, column);
	}
    }

    public void insertRowInTable (JTable table, int row, Vector rowData) {
	UnifiedTableModel model = (UnifiedTableModel)table.getModel();
	model.insertRow(row, rowData);
    }

    public void addInRealData (Element newNode, int idx) {
	realData.insertElementAt(newNode, idx);
    }

    /**
     * Fills `chosenDocs`/`chosenCorpuses` from the active tab. With `selectionMode` true exactly
     * one document must be chosen (see `messageAtLeastOne`); with false any number is accepted.
     * The index is updated first so callers work on the current state.
     */
    public void setChosenEntries (boolean selectionMode) {
	if (exitSelected) {
	    chosenDocs = null;
	    return;
	}
	if (needsUpdate) adm.updateIndex();
	int selectedRowCount = 0;
	switch (tabs.getSelectedIndex()) {
	  case ALL_CORPUS_DOCS:
	    selectedRowCount = allCorpusDocsTable.getSelectedRowCount();
	    if (messageAtLeastOne(selectionMode, selectedRowCount)) return;
	    break;
	  case ALL_SYSTEM_DOCS:
	    selectedRowCount = allSystemDocsTable.getSelectedRowCount();
	    if (messageAtLeastOne(selectionMode, selectedRowCount)) return;
	    break;
	}
	switch (tabs.getSelectedIndex()) {
	  case BY_GROUPS : {
	    int [] selRows = byGroupsTable.getSelectedRows();
	    String name = (String)byGroupsTable.getModel().getValueAt(0, 0);
	    if (selRows.length == 0) return;
	    // The " . ." parent row is deselected in the table itself before reading the selection, so
	    // only real children are considered.
	    if (selRows[0] == 0 && name.equals(" . .")) {
		// deselect " . ."
		byGroupsTable.removeRowSelectionInterval(0, 0);
		// get again clean rows
		selRows = byGroupsTable.getSelectedRows();
	    }
	    // For this tab the count is what remains after dropping group rows, and every chosen
	    // document belongs to `current`'s corpus.
	    chosenDocs = acceptableSelection(selRows, getSelectedByGroupsEntityNames());
	    if (chosenDocs == null) return;
	    selectedRowCount = chosenDocs.length;
	    if (messageAtLeastOne(selectionMode, selectedRowCount)) return;
	    String corpusName = adm.getCorpusName(current);
	    chosenCorpuses = new String[chosenDocs.length];
	    for (int i = 0; i < chosenDocs.length; i++) chosenCorpuses[i] = corpusName;
	    // update group for DM
	    updateRelevantCurrentGroup(DocumentUtils.getLocalXPath(current));
	    break;
	  }
	  case ALL_CORPUS_DOCS: {
	    chosenDocs = getSelectedAllCorpusDocNames();
	    if (chosenDocs == null) break;
	    String corpusName = (String)corpusChooser.getSelectedItem();
	    chosenCorpuses = new String[chosenDocs.length];
	    for (int i = 0; i < chosenDocs.length; i++) chosenCorpuses[i] = corpusName;
	    break;
	  }
	    case ALL_SYSTEM_DOCS :
	      setChosenCorpusesAndDocs();
	      break;
	  case NON_EXISTING_DOCS: {
	    Object[] tmp = futureFilesList.getSelectedValues();
	    chosenDocs = ClarkUtils.convertObjectToString(tmp);
	    selectedRowCount = chosenDocs.length;
	  }
	}
	// A zero count reports that nothing is selected; for the By Groups tab this cannot happen,
	// because `acceptableSelection` already returned null for an empty result.
	if (selectedRowCount == 0) {
	    JOptionPane.showMessageDialog(this, "Please select one " + getToolName() + " to proceed!",
		"No " + getToolName() + "(s) Selected", JOptionPane.ERROR_MESSAGE);
	    return;
	}
	// if last open doc
	if (dialogType == DocumentUtils.OPEN_DIALOG && chosenDocs != null && chosenDocs[0] != null)
	    updateLastInternalOpenDoc(toolID, DocumentUtils.unifyCorpusAndDoc(chosenCorpuses[0], chosenDocs[0]));
	updateSelectedTab();
    }

    /**
     * Applies only in selection mode: any count other than 1 clears both result arrays, shows a
     * message and returns true so the caller stops.
     */
    private boolean messageAtLeastOne (boolean selectionMode, int selectedRowCount) {
	if (selectionMode && selectedRowCount != 1) {
	    chosenDocs = null;
	    chosenCorpuses = null;
	    JOptionPane.showMessageDialog(this, "Please select only one " + getToolName() + " to proceed!",
		"Multiple " + getToolName() + " selection", JOptionPane.ERROR_MESSAGE);
	    return true;
	}
	return false;
    }

    public void setChosenCorpusesAndDocs () {
	LinkedList corpusesAndDocs = getSelectedCorpusesAndDocs();
	if (corpusesAndDocs == null) {
	    chosenCorpuses = null;
	    chosenDocs = null;
	    return;
	}
	chosenCorpuses = (String[])corpusesAndDocs.get(0);
	chosenDocs = (String[])corpusesAndDocs.get(1);
    }

    /**
     * Keeps the names of entry rows only, using `selEntities` parallel to `selRows`: rows [1, 3,
     * 4] with row 1 a group give [name3, name4]. An empty selection is reported except in select
     * dialogs, and a selection with only groups is reported.
     */
    protected String[] acceptableSelection (int [] selRows, Object [] selEntities) {
	if (selRows == null || selRows.length == 0) {
	    if (dialogType == DocumentUtils.SELECT_DIALOG) return null;
	    JOptionPane.showMessageDialog(this, "No " + getToolNameWithS() + " selected",
		"No Selection", JOptionPane.ERROR_MESSAGE);
	    return null;
	}
	// keep only the entries
	Vector proper = new Vector();
	for (int i = 0; i < selRows.length; i++) {
	    if (((Node)realData.get(selRows[i])).getNodeName().equals("entry")) proper.add(selEntities[i]);
	}
	if (proper.size() == 0) {
	    JOptionPane.showMessageDialog(this, "The current selection does not contain any " + getToolNameWithS() +
		".", "Incorrect Selection", JOptionPane.ERROR_MESSAGE);
	    return null;
	}
	if (proper.size() != selRows.length) selEntities = proper.toArray();
	String[] ret = new String[selEntities.length];
	for (int i = 0; i < selEntities.length; i++) ret[i] = (String)selEntities[i];
	return ret;
    }

    protected String getToolName () {
	return SIProvider.getDefaultToolName(toolID);
    }

    protected String getToolNameWithS () {
	return getToolName() + "(s)";
    }

    /**
     * Same search as `getRowInTable` on the corpus table, matching by the name column.
     */
    int findIndexInTable (String docName) {
	TableModel tm = allCorpusDocsTable.getModel();
	for (int row = 0; row < tm.getRowCount(); row++)
	    if (docName.equals(tm.getValueAt(row, COL_NAME))) return row;
	return -1;
    }

    /**
     * Appends a document to the corpus table when it is absent and its corpus is on show, and to
     * the system table when absent. Each row's validity flag goes to the renderer at the same
     * index so flags stay aligned with rows.
     */
    public void addRowInAllDocsTable (String corpusName, String docName) {
	Vector row = new Vector();
	row.add(docName);
	DocInfo docInfo = adm.getDocInfo(corpusName, docName);
	String time = DocumentUtils.normalizeDate(docInfo.getTime());
	String status = DocumentUtils.decodeProcessors(docInfo.getStatus());
	row.add(time);
	row.add(status);
	row.add(docInfo.getDTDName());
	// corresponding row
	int index = getRowInTable(allCorpusDocsTable, docName);
	if (index == -1 && corpusName.equals(currentCorpusName)) {
	    index = allCorpusDocsTable.getModel().getRowCount();
	    insertRowInTable(allCorpusDocsTable, index, row);
	    allCorpusDocsTableRenderer.addFlagAt(docInfo.getIsValid(), index);
	}
	// update the all system docs table
	index = getRowInSystemDocsTable(corpusName, docName);
	if (index != -1) return;
	// The row is cloned before the corpus name is put in front, because the original Vector may
	// already be the corpus table's row.
	row = (Vector)row.clone();
	index = allSystemDocsTable.getModel().getRowCount();
	row.insertElementAt(corpusName, COL_CORPUS_NAME);
	insertRowInTable(allSystemDocsTable, index, row);
	allSystemDocsTableRenderer.addFlagAt(docInfo.getIsValid(), index);
    }

    public void setSelectionMode (int mode) {
	byGroupsTable.setSelectionMode(mode);
	allCorpusDocsTable.setSelectionMode(mode);
	allSystemDocsTable.setSelectionMode(mode);
    }

    /**
     * Resolves the corpus from the active tab; the system tab yields one only with exactly one
     * selected row and otherwise falls through to null, as does the non-existing tab.
     */
    public String getCorpusName () {
	switch (tabs.getSelectedIndex()) {
	    case BY_GROUPS: return adm.getCorpusName(current);
	    case ALL_CORPUS_DOCS: return (String)corpusChooser.getSelectedItem();
	    case ALL_SYSTEM_DOCS:
		int[] rows = allSystemDocsTable.getSelectedRows();
		if (rows != null && rows.length == 1) return getCorpusName(rows[0]);
	    default: return null;
	}
    }

    public String getCorpusName (int row) {
	return (String)allSystemDocsTable.getValueAt(row, COL_CORPUS_NAME);
    }

    /**
     * In the By Groups tab the location is the current group's path; elsewhere it is the first
     * group the manager lists for the document.
     */
    public String getDocLocation (String corpusName, String docName) {
	if (tabs.getSelectedIndex() == BY_GROUPS) return DocumentUtils.getLocalPath(current);
	return adm.getFirstDocGroup(corpusName, docName);
    }

}
