/*
 * A document manager dialog that fills the hooks of AbstractFileManager for internal documents.
 * The tables have a single Name column with multiple selection, the index file is FileIndex.dat,
 * and document files live under "data/". Each constructor sets the manager type and the
 * DocumentManager before calling init, which receives that manager. Copying a document duplicates
 * its data file under a generated CE<n>.dat name, adds an index record with the source's metadata,
 * and adds table rows. The OK and Exit buttons close the dialog; Exit also saves the index and the
 * current group.
 */
package clark.internalFiles;

import clark.editor.ClarkEditor;
import clark.index.RepositoryUtils;
import clark.multiApply.MDefs;
import clark.w3c.dom.Element;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeSelectionListener;

public class FileManagerDialog extends AbstractFileManager 
    implements ActionListener, TreeSelectionListener, MouseListener {

    /**
     * Shared DocumentManager singleton, used by all file and record operations in this dialog.
     */
    private DocumentManager docManager;

    /*
     * Create the dialog.
     */
    public FileManagerDialog(int dialogType, int toolID) 
    {
        // The type and manager must be set before init, which is passed the manager.
        super(dialogType, toolID);
        fileManagerType = AbstractDocumentManager.DOCUMENT_MANAGER;
        setTitle("Internal Document Manager");
        docManager = DocumentManager.getManager();
        init(docManager);
    }

    /**
     * Variant that passes futureFiles to the superclass. Unlike the other constructor, it sets no
     * title.
     */
    public FileManagerDialog(int dialogType, int toolID, HashSet futureFiles)
    {
        super(dialogType, toolID, futureFiles);
        fileManagerType = AbstractDocumentManager.DOCUMENT_MANAGER;
        docManager = DocumentManager.getManager();
        init(docManager);
    }

    protected void setManager() 
    {
        docManager = DocumentManager.getManager();
    }

    protected void setIndexFile() 
    {
        // Index file name for the document manager.
        indexFile = "FileIndex.dat";
    }
	
    protected void setCurrent() 
    {
        // Browsing starts at the Corpuses root node.
        current = docManager.getRootCorpusesNode();
    }

    protected String[] getByGroupsHeaderColumnNames()
    {
        String[] headerColNames = {"Name"};
        return headerColNames;
    }

    protected void setByGroupsColumnSize() 
    {
    }

    protected void setByGroupsTableSelectionMode()
    {
        byGroupsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    protected void byGroupsTableUpdated() {
    }

    /**
     * Empty hook. Copies add their rows through the private two-argument overload below.
     */
    protected void addRowInByGroupsTable(Vector rowData, String corpusName, String docName, Element corpusNode)
    {
    }
	
    protected String getAddDocumentButtonTitle() {
        return "Add Documents";
    }
	
    /**
     * A row holds only the document name, matching the single Name column.
     */
    protected Vector getEntryRowData(String corpusName, String docName) {
        Vector rowData = new Vector();
        rowData.add(docName);
        return rowData;
    }

    protected String getAllCorpusDocsTableTitle() {
        return "All Documents in a Corpus";
    }

    protected String getAllSystemDocsTableTitle() {
        return "All Documents in the System";
    }

    protected void setAllDocsSelectionMode(JTable table) {
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    /**
     * Opens a nested selection dialog, passing futureFiles on when set. After setVisible returns,
     * it gives back a two-element list: the chosen corpuses first, then the chosen documents.
     */
    protected LinkedList addDocuments()
    {
        // create a new file manager dialog
        FileManagerDialog dlg;
        if(futureFiles != null)
            dlg = new FileManagerDialog(DocumentUtils.SELECT_DIALOG, MDefs.DIALOG_DOCUMENT_MANAGER, futureFiles);
        else
            dlg = new FileManagerDialog(DocumentUtils.SELECT_DIALOG, MDefs.DIALOG_DOCUMENT_MANAGER);
        dlg.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
        // show the dialog
        dlg.setVisible(true);
		
        // handle the chosen entries
        LinkedList chosenCorpusDocs = new LinkedList();
        // The order of these two entries is the layout that callers of addDocuments rely on.
        chosenCorpusDocs.add(dlg.getChosenCorpuses());
        chosenCorpusDocs.add(dlg.getChosenDocs());
        return chosenCorpusDocs;
    }

    /**
     * The approve button's label depends on the dialog type. It is enabled in manager dialogs, or
     * otherwise only when hasDocs is true, and Enter triggers it.
     */
    protected JPanel initButtonsPanel()
    {
        // create buttons
        JPanel buttonPanel = new JPanel();
        JButton openButton = new JButton(getApproveButton(dialogType));
        openButton.setActionCommand("OK");
        openButton.addActionListener(this);
        openButton.setEnabled(dialogType == DocumentUtils.MANAGER_DIALOG || hasDocs);
        getRootPane().setDefaultButton(openButton);
        buttonPanel.add(openButton);
		
        // No action command is set, so the button's command is its label "Exit", which
        // actionPerformed tests for.
        JButton exitButton = new JButton("Exit");
        exitButton.addActionListener(this);
        buttonPanel.add(exitButton);
		
        return buttonPanel;
    }

    // ------------------- abstract methods -------------------

    protected String getRelevantCurrentGroup()
    {
        // Reads the editor's current group, which is kept as an XPath string.
        return ClarkEditor.SYSINFO.getCurrentGroup();
    }

    protected void updateRelevantCurrentGroup(String currentGroup)
    {
        ClarkEditor.SYSINFO.updateCurrentToolGroup(toolID, currentGroup);
    }
	
    /**
     * Looks up the stored data file name, deletes that file under data/ and removes its repository
     * index files.
     */
    protected void deleteRelativeExternalFile(String corpus, String docName)
    {
        String fileName = docManager.getDocFileName(corpus, docName);
        docManager.deleteFile("data/"+fileName);
        RepositoryUtils.removeIndexFiles("data/"+fileName);
    }

    protected void processCopy(String sourceDocName, String sourceCorpus, String 		
			       targetDocName, String targetCorpus)
    {
        // Without a target group, the copy goes to the dialog's current corpus; otherwise the
        // corpus is derived from the target group.
        String destinationCorpus = targetCorpus == null ? getCorpusName() : this.docManager.getCorpusName(targetCorpus);

        String sourceFileName = this.docManager.getDocFileName(sourceCorpus, sourceDocName);
	
        // generateFileName reuses a CE...dat name already recorded for this corpus and document,
        // or picks the first free one.
        String targetFileName = DocumentUtils.generateFileName(destinationCorpus, targetDocName);
        String sourcePath = "data/"+sourceFileName;
        String targetPath = "data/"+targetFileName;
        this.docManager.copyFile(sourcePath, targetPath);	// copy the document file
	
        InternalDocInfo docInfo = (InternalDocInfo)this.docManager.getDocInfo(sourceCorpus, sourceDocName);
        String dtdName = docInfo.getDTDName();
        boolean isValid = docInfo.getIsValid();
        String status = docInfo.getStatus();
        String index = docInfo.getIndex();
        String date = DocumentUtils.generateDate();
        // A null corpus is recorded under "Root". This is done after the file name was generated,
        // so generateFileName saw null and picked a new name.
        if(destinationCorpus == null)
            destinationCorpus = "Root";
        this.docManager.addRecord(destinationCorpus, targetDocName, targetFileName, dtdName, date, isValid, status, index);
        // The copy is linked into a group and its table only when a target group was given. A row
        // in the all-documents table is added in every case.
        if(targetCorpus != null) {
            Element corpusNode = docManager.addInGroup(destinationCorpus, targetDocName, targetCorpus);
            addRowInByGroupsTable(targetDocName, corpusNode);
        }
        addRowInAllDocsTable(destinationCorpus, targetDocName);
    }

    private void addRowInByGroupsTable(String docName, Element corpusNode)
    {
        // check for existing doc in rule group 
        if(getRowValueInByGroupsTable(docName) != -1)
            return;			// do nothing - the doc is already in the group	
        // Appends the row at the end of the table and then binds that row index to corpusNode
        // through addInRealData.
        int row = byGroupsTable.getModel().getRowCount();
        Vector rowData = new Vector();
        rowData.add(docName);
        insertRowInTable(byGroupsTable, row, rowData);
        addInRealData(corpusNode, row);
    }

    /**
     * Prefix and suffix turn a stored file name into its path, for example CE2.dat becomes
     * data/CE2.dat.
     */
    protected String getRelevantPathPreffix() {
        return "data/";
    }

    protected String getRelevantPathSuffix() {
        return "";
    }

    /*
     * Event processing.
     */
    public void actionPerformed(ActionEvent e) 
    {
        //Handle open button action.
        if(e.getActionCommand().equals("OK")) {
            // setChosenEntries(false) records the selection before dispose, so callers can read it
            // after the dialog closes.
            setChosenEntries(false);
            dispose();
            return;
        }
        else if (e.getActionCommand().equals("Exit")) {
            // The index is written only when needsUpdate marks unsaved changes.
            if (needsUpdate)
                docManager.updateIndex();
            // The current group is stored as an XPath built from its local path, the same form
            // getRelevantCurrentGroup reads.
            updateRelevantCurrentGroup(DocumentUtils.getLocalXPath(current));
            updateSelectedTab();
            updateCurrentCorpusName();
            // Clearing chosenDocs means a dialog closed with Exit reports no chosen documents.
            chosenDocs = null;
            dispose();
            return;
        }
        // Every other command is handled by AbstractFileManager.
        super.actionPerformed(e);
    }

    private String getApproveButton(int type)
    {
        // OPEN_DIALOG and MANAGER_DIALOG share the "Open" label. An unknown type gives an empty
        // label.
        switch(type) {
            case DocumentUtils.OPEN_DIALOG:
            case DocumentUtils.MANAGER_DIALOG: return "Open";
            case DocumentUtils.REMOVE_DIALOG: return "Delete";
            case DocumentUtils.SELECT_DIALOG: return "Select";
            default: return "";
        }
    }
}
