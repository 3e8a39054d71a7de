/*
 * Specializes the shared internal document manager dialog for query documents. It fills in the
 * hooks the base class calls for titles, selection modes, the current folder and the index file,
 * and keeps query files under the data/ prefix. When the tool ID equals
 * MDefs.DIALOG_ADD_MULTIQUERY the tables allow several selected rows, otherwise one.
 * getQueryDocsInfo narrows a corpus's documents to those filed under the query folder. processCopy
 * duplicates a query's file and record, optionally files it in a group, and adds rows to the
 * tables; the static helpers drop leading tree-path components.
 */
package clark.internalFiles;

import clark.editor.ClarkEditor;
import clark.index.RepositoryUtils;
import clark.multiApply.MDefs;
import clark.multiApply.SIProvider;
import clark.w3c.dom.Element;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.tree.TreePath;

public class QueryManagerDialog extends AbstractFileManager {

    private DocumentManager docManager;

    public QueryManagerDialog(int actionType, int toolID) {
        super(actionType, toolID);

        fileManagerType = AbstractDocumentManager.QUERY_MANAGER;

        if (toolID == MDefs.DIALOG_ADD_MULTIQUERY) {
            setTitle("Internal Document Manager - All Queries");
        } else {
            setTitle("Internal Document Manager - " + SIProvider.getDefaultToolName(toolID) + " Queries");
        }

        docManager = DocumentManager.getManager();
        // fileManagerType and docManager are assigned before init, so both already hold their
        // values while it runs.
        init(docManager);
    }

    public QueryManagerDialog(int actionType, int toolID, HashSet iFormsDocs) {
        super(actionType, toolID, iFormsDocs);

        fileManagerType = AbstractDocumentManager.QUERY_MANAGER;

        docManager = DocumentManager.getManager();
        init(docManager);
    }

    @Override
    protected void setManager() {
        docManager = DocumentManager.getManager();
    }

    @Override
    protected void setIndexFile() {
        indexFile = "FileIndex.dat";
    }

    @Override
    protected void setCurrent() {
        // The current folder is this tool's folder inside the corpus that the system info reports
        // as current for this manager type.
        String folder = SIProvider.getDefaultToolName(toolID);
        String corpusName = ClarkEditor.SYSINFO.getCurrentCorpusName(fileManagerType);
        current = SIProvider.getToolFolder(corpusName, folder);
    }

    @Override
    protected void setCurrent(String corpusName) {
        String folder = SIProvider.getDefaultToolName(toolID);
        current = SIProvider.getToolFolder(corpusName, folder);
    }

    @Override
    protected String[] getByGroupsHeaderColumnNames() {
        return new String[]{"Name"};
    }

    @Override
    protected void setByGroupsColumnSize() {
    }

    @Override
    protected void setByGroupsTableSelectionMode() {
        if (toolID == MDefs.DIALOG_ADD_MULTIQUERY) {
            byGroupsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } else {
            byGroupsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
    }

    @Override
    protected void byGroupsTableUpdated() {
    }

    /**
     * Does nothing here; processCopy adds group-table rows through the private two-argument
     * addRowInByGroupsTable instead.
     */
    @Override
    protected void addRowInByGroupsTable(Vector realData, String docName, String fileName, Element realRow) {
    }

    @Override
    protected String getAddDocumentButtonTitle() {
        return "Add Queries";
    }

    @Override
    protected Vector getEntryRowData(String docName, String fileName) {
        // Each row holds only the file name; docName is not used.
        Vector rowData = new Vector();
        rowData.add(fileName);
        return rowData;
    }

    @Override
    protected String getAllCorpusDocsTableTitle() {
        return "All Queries in a Corpus";
    }

    @Override
    protected String getAllSystemDocsTableTitle() {
        return "All Queries in the System";
    }

    @Override
    protected void setAllDocsSelectionMode(JTable table) {
        if (toolID == MDefs.DIALOG_ADD_MULTIQUERY) {
            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } else {
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
    }

    @Override
    protected DocInfo[] getQueryDocsInfo(String corpusName) {

        LinkedList list = new LinkedList();

        String path = "";
        // Tool IDs up to DIALOG_MULTIQUERY_EX use their own tool's query folder; higher IDs use
        // the corpus-wide query folder.
        if (toolID <= MDefs.DIALOG_MULTIQUERY_EX) {
            path = new String(SIProvider.getQueryFolder(corpusName, toolID));
        } else {
            path = new String(SIProvider.getQueryFolder(corpusName));
        }

        // Keeps each corpus document whose name appears anywhere in the folder's group tree, in
        // the order getAllDocs returns them; indexOf makes this a linear search per document.
        Vector docNameVector = docManager.getDocsForGroupRecursive(path);
        DocInfo[] allDocs = docManager.getAllDocs(corpusName);

        for (int i = 0; i < allDocs.length; i++) {
            DocInfo docInfo = allDocs[i];
            if (docNameVector.indexOf(docInfo.getName()) != -1) {
                list.add(docInfo);
            }
        }

        // Copies the matches into an array sized to the match count, so a folder with no matches
        // yields an empty array rather than null.
        DocInfo[] retVal = new DocInfo[list.size()];

        int i = 0;
        ListIterator iter = list.listIterator();

        while (iter.hasNext()) {
            DocInfo docInfo = (DocInfo) iter.next();
            retVal[i++] = docInfo;
        }

        return retVal;
    }

    @Override
    protected String getRelevantCurrentGroup() {
        return ClarkEditor.SYSINFO.getCurrentToolGroup(toolID);
    }

    @Override
    protected void updateRelevantCurrentGroup(String path) {
        ClarkEditor.SYSINFO.updateCurrentToolGroup(toolID, path);
    }

    @Override
    protected void deleteRelativeExternalFile(String corpusName, String docName) {
        // Removes both the stored file under data/ and the index files built for it.
        String fileName = docManager.getDocFileName(corpusName, docName);
        docManager.deleteFile("data/" + fileName);
        RepositoryUtils.removeIndexFiles("data/" + fileName);
    }

    @Override
    protected void processCopy(String oldName, String fromCorpusName, String newName, String group) {
        String toCorpusName = null;
        String groupName = null;

        // With a group, the target corpus is the group's own corpus; without one, it is the
        // dialog's corpus.
        if (group != null) {
            toCorpusName = docManager.getCorpusName(group); // get group CORPUS
        } else {
            toCorpusName = getCorpusName();
        }
        // For the multi-query dialog the group is named as [corpus] SYSTEM : group, e.g. [A]
        // SYSTEM : g1 for corpus A and group g1; other tools use the query folder path.
        if (toolID == MDefs.DIALOG_ADD_MULTIQUERY) {
            groupName = new StringBuffer("[").
                    append(toCorpusName).
                    append("] ").
                    append("SYSTEM").
                    append(" : ").
                    append(group).
                    toString();
        } else {
            groupName = SIProvider.getQueryFolder(toCorpusName, group);
        }

        String oldFileName = docManager.getDocFileName(fromCorpusName, oldName);
        String newFileName = DocumentUtils.generateFileName(toCorpusName, newName);

        String oldFilePath = "data/" + oldFileName;
        String newFilePath = "data/" + newFileName;

        // Copies the file first; the new record then reuses the source's DTD, validity, status and
        // index, and only the date is new.
        docManager.copyFile(oldFilePath, newFilePath);

        InternalDocInfo docInfo = (InternalDocInfo) docManager.getDocInfo(fromCorpusName, oldName);
        String dtdName = docInfo.getDTDName();
        boolean isValid = docInfo.getIsValid();
        String status = docInfo.getStatus();
        String index = docInfo.getIndex();


        String date = DocumentUtils.generateDate();

        // The Root fallback applies only from here on; groupName and newFileName were built from
        // the value before it.
        if (toCorpusName == null) {
            toCorpusName = "Root";
        }

        docManager.addRecord(toCorpusName,
                newName,
                newFileName,
                dtdName,
                date,
                isValid,
                status,
                index);

        // Only a copy into a group gets a group entry and a group-table row; every copy gets a row
        // in the all-documents table.
        if (group != null) {
            Element realRow = docManager.addInGroup(toCorpusName, newName, groupName);
            addRowInByGroupsTable(newName, realRow);
        }

        addRowInAllDocsTable(toCorpusName, newName);
    }

    private void addRowInByGroupsTable(String docName, Element realRow) {

        // Appends at the end: pos is the row count before insertion, and addInRealData ties the
        // group Element to that same row position.
        int pos = byGroupsTable.getModel().getRowCount();
        Vector rowData = new Vector();

        rowData.add(docName);
        insertRowInTable(byGroupsTable, pos, rowData);

        addInRealData(realRow, pos);
    }

    @Override
    protected  String getRelevantPathPreffix() {
        return "data/";
    }

    @Override
    protected String getRelevantPathSuffix() {
        return "";
    }
    
    /**
     * Return a new TreePath of components of path that starts from offset'th
     * index
     */
    public static TreePath getNewPath(TreePath path, int offset) {

        // Copies components offset through count-1; with count 6 and offset 4 the new path holds
        // components 4 and 5. Offset must be below count, since a larger one gives a negative
        // array size and an equal one an empty TreePath, which its constructor rejects.
        int i, count = path.getPathCount();

        Object[] objects = new Object[count - offset];

        int j = 0;
        for (i = offset; i < count; i++) {
            objects[j++] = path.getPathComponent(i);
        }

        return new TreePath(objects);
    }

    /**
     * For toolID up to 103, drops the leading components: 3 for 103 and 4 for lower IDs. Paths with
     * no component left after that, and higher IDs, are returned unchanged.
     */
    public static TreePath setTreePath(TreePath path, int toolID) {

        if (toolID <= MDefs.DIALOG_ADD_MULTIQUERY) {
            // These guards keep at least one component: the multi-query dialog strips 3 and needs
            // 4 or more, other IDs strip 4 and need 5 or more. Example: a 5-component path becomes
            // 2 components for DIALOG_ADD_MULTIQUERY and 1 for a lower ID.
            if (path.getPathCount() < 4 || path.getPathCount() == 4 && toolID != MDefs.DIALOG_ADD_MULTIQUERY) {
                return path;
            }

            if (toolID == MDefs.DIALOG_ADD_MULTIQUERY) {
                path = getNewPath(path, 3);
            } else {
                path = getNewPath(path, 4);
            }
        }
        return path;
    }
}
