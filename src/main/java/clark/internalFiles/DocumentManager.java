package clark.internalFiles;

import clark.editor.ClarkEditor;
import clark.memory.DOMInfo;
import clark.memory.DocMemory;
import clark.multiApply.SIProvider;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

/**
 * Manager of the internal documents and queries, indexed in "FileIndex.dat" and stored as
 * data/CE&lt;n&gt;.dat files. Every corpus holds SYSTEM : Queries and SYSTEM : Results groups with one
 * group per tool. A document's status holds one letter ('A' + tool id) for each tool whose query
 * group lists it. Callers share the single instance from getManager().
 */
public class DocumentManager extends AbstractDocumentManager {

	static protected DocumentManager docManager = new DocumentManager();

	static public DocumentManager getManager() {
		return docManager;
	}

	public DocumentManager()
	{
		managerType = DOCUMENT_MANAGER;
		indexFile = "FileIndex.dat";
		getIndex();
	}


	/**
	 * Adds the missing SYSTEM groups to every corpus. It runs before the Corpuses field is set, so
	 * the corpora are read from rootIndex.
	 */
	protected void checkGroupsStructure() {
		ListIterator iter = MainXPath.processXPath("/Corpuses/fileGroup", rootIndex).listIterator();
		while (iter.hasNext())
			checkCorpusGroupsStructure((Element)iter.next(), SIProvider.getToolsList(), false);
	}


	/**
	 * Ensures corpusNode/SYSTEM/Queries/&lt;tool&gt; and corpusNode/SYSTEM/Results/&lt;tool&gt; for every
	 * name in defGroupNames. With isSort the groups of each level are sorted by name.
	 */
	protected void checkCorpusGroupsStructure(Element corpusNode, String[] defGroupNames, boolean isSort) {
		Element system = ensureGroup(corpusNode, "SYSTEM", isSort);
		String[] kinds = {"Queries", "Results"};
		for (int i = 0; i < kinds.length; i++) {
			Element kind = ensureGroup(system, kinds[i], isSort);
			for (int j = 0; j < defGroupNames.length; j++)
				ensureGroup(kind, defGroupNames[j], isSort);
		}
	}

	private Element ensureGroup(Element parent, String name, boolean isSort) {
		Element group = DocumentUtils.findGroup(parent, name);
		if (group == null) {
			group = createFileGroup(name, parent.getOwnerDocument());
			parent.appendChild(group);
			if (isSort)
				sortEntries(parent, "fileGroup");
		}
		return group;
	}


	/**
	 * The record's "ind" attribute names the index file built for the document; none is null.
	 */
	public void initDocInfo(String docName, String docFileName, String dtdName, String time, boolean isValid, String status, Element docDefine, int docOrd, Hashtable hash, DocInfo[] allDocs) {
		String index = docDefine.getAttribute("ind");
		DocInfo info = new InternalDocInfo(docName, docFileName, dtdName, time, isValid, status, index.length() == 0 ? null : index);
		hash.put(docName, info);
		allDocs[docOrd] = info;
	}


	public void generateFileDescr(String corpusName) {
		Element fileDescr = createDescrGroup(corpusName, rootIndex.getOwnerDocument());
		fileDescr.setAttribute("ord", getSortOrderMask(corpusName));
		DocInfo[] docs = getAllDocs(corpusName);
		for (int i = 0; i < docs.length; i++) {
			Element record = generateDocRecord(docs[i], fileDescr);
			String index = ((InternalDocInfo)docs[i]).getIndex();
			if (index != null && index.length() > 0)
				record.setAttribute("ind", index);
		}
		fileDescriptorsNode.appendChild(fileDescr);
	}


	/**
	 * Adds or updates a record; an existing record keeps its file name, status and index.
	 */
	public void addRecord(String corpusName, String docName, String fileName, String dtdName, String time, boolean isValid, String status, String index) {
		allDocsAdd(corpusName, docName, new InternalDocInfo(docName, fileName, dtdName, time, isValid, status, index));
	}

	/**
	 * Writes a document of the memory to a data file of the corpus and records it there.
	 */
	public void saveDocument(String corpusName, String docName, Long docKey) throws Exception {
		String fileName = DocumentUtils.generateFileName(corpusName, docName);
		ClarkEditor.MEMORY.setDocumentCorpusName(docKey, corpusName);
		ClarkEditor.MEMORY.dumpDocument(docKey, "data/" + fileName);
		boolean valid = !ClarkEditor.MEMORY.getDocumentErrors(docKey).hasErrors();
		addRecord(corpusName, docName, fileName, ClarkEditor.MEMORY.getDocumentDTDName(docKey), DocumentUtils.generateDate(), valid, null, getDocIndex(corpusName, docName));
	}

	/**
	 * Reads a stored document into a new DOMInfo, which is not put in the memory.
	 */
	public DOMInfo loadDocByDescription(String corpusName, String docName) throws Exception {
		if (!isValidCorpusName(corpusName) || !isAvailable(corpusName, docName))
			throw new Exception("Document '" + DocumentUtils.unifyCorpusAndDoc(corpusName, docName) + "' not found!");
		return DocMemory.loadDOM("data/" + getDocFileName(corpusName, docName), docName, corpusName);
	}

	public String getDocIndex(String corpusName, String docName) {
		InternalDocInfo info = (InternalDocInfo)getDocInfo(corpusName, docName);
		return info == null ? null : info.getIndex();
	}

	public void setDocIndex(String corpusName, String docName, String index) {
		((InternalDocInfo)getDocInfo(corpusName, docName)).setIndex(index);
	}


	//================= Query status ============================

	public void addProcessorProperty(String corpusName, String docName, int processorType) {
		DocInfo info = getDocInfo(corpusName, docName);
		char letter = (char)('A' + processorType);
		if (info != null && info.getStatus().indexOf(letter) == -1)
			info.setStatus(info.getStatus() + letter);
	}

	/**
	 * nodes were taken out of a query group of tool processorType: entries and whole groups.
	 * Their documents lose the tool's letter where no group of the tool lists them any more.
	 */
	public void removeProcessorProperty(LinkedList nodes, int processorType) {
		LinkedList names = new LinkedList();
		for (ListIterator i = nodes.listIterator(); i.hasNext();)
			names.addAll(MainXPath.processXPath("descendant-or-self::entry/text()", (Node)i.next()));
		char letter = (char)('A' + processorType);
		for (ListIterator i = names.listIterator(); i.hasNext();) {
			String docName = i.next().toString();
			Enumeration corpora = allCorpusesDocsInfo.keys();
			while (corpora.hasMoreElements()) {
				String corpusName = (String)corpora.nextElement();
				DocInfo info = getDocInfo(corpusName, docName);
				if (info != null && info.getStatus().indexOf(letter) != -1 && !isToolQuery(corpusName, docName, processorType))
					removeLetter(info, letter);
			}
		}
	}

	private void removeLetter(DocInfo info, char letter) {
		String status = info.getStatus();
		int pos = status.indexOf(letter);
		info.setStatus(status.substring(0, pos) + status.substring(pos + 1));
	}

	/**
	 * Takes the document out of every query group of the corpus that groupPath belongs to and
	 * clears its query status.
	 */
	public void removeFromSystemGroup(String docName, String groupPath) {
		String corpusName = getCorpusName(groupPath);
		Element queries = findGroupNode(SIProvider.getQueryFolder(corpusName));
		if (queries == null)
			return;
		LinkedList entries = MainXPath.processXPath("descendant::entry[text() = \"" + DocumentUtils.normStr(docName) + "\"]", queries);
		for (ListIterator i = entries.listIterator(); i.hasNext();) {
			Node entry = (Node)i.next();
			entry.getParentNode().removeChild(entry);
		}
		DocInfo info = getDocInfo(corpusName, docName);
		if (info != null)
			info.setStatus("");
	}

	/**
	 * The tool of the document's first query group, or -1 for a plain document.
	 */
	public int getQueryDocToolID(String corpusName, String docName) {
		DocInfo info = isValidCorpusName(corpusName) ? getDocInfo(corpusName, docName) : null;
		if (info == null || info.getStatus().length() == 0)
			return -1;
		return info.getStatus().charAt(0) - 'A';
	}

	public Integer getQueryToolID(String corpusName, String docName) {
		return new Integer(getQueryDocToolID(corpusName, docName));
	}

	/**
	 * True when the query group of the tool in the corpus, or a group below it, lists the document.
	 */
	public boolean isToolQuery(String corpusName, String docName, int toolID) {
		return getDocsForGroupRecursive(SIProvider.getQueryFolder(corpusName, toolID)).indexOf(docName) != -1;
	}

	/**
	 * True when the corpus has queries stored for the tool of this name.
	 */
	public boolean hasQueries(String corpusName, String toolName) {
		return getDocsForGroupRecursive(SIProvider.getQueryFolder(corpusName, toolName)).size() > 0;
	}


	//================= Group checks ============================

	public String canAddInGroup(String corpusName, String docName, Element group) {
		DocInfo info = getDocInfo(corpusName, docName);
		if (info == null)
			return "The document is not in corpus '" + corpusName + "'.";
		return canAddInGroup(corpusName, docName, group, false, info.getDTDName(), info.getIsValid());
	}

	public String canAddInGroup(String corpusName, String docName, String groupPath, String dtdName, boolean isValid) {
		Element group = findGroupNode(groupPath);
		if (group == null)
			return "The group '" + groupPath + "' does not exist.";
		return canAddInGroup(corpusName, docName, group, false, dtdName, isValid);
	}

	/**
	 * Null when the document may join the group, else the reason. A query group of a tool takes
	 * only valid documents of the tool's query DTD; with showMessage the reason is also shown.
	 */
	public String canAddInGroup(String corpusName, String docName, Element group, boolean showMessage, String dtdName, boolean isValid) {
		int toolID = DocumentUtils.determineToolID(group);
		if (toolID == -1)
			return null;
		String toolName = SIProvider.getDefaultToolName(toolID);
		String queryDTD = toolName.toLowerCase() + "query.dtd";
		String reason = null;
		if (!queryDTD.equals(dtdName))
			reason = "It is not a " + toolName + " query: its DTD is '" + dtdName + "', not '" + queryDTD + "'.";
		else if (!isValid)
			reason = "It is not a valid " + toolName + " query.";
		if (reason != null && showMessage)
			JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "'" + docName + "': " + reason, "Invalid Query", JOptionPane.ERROR_MESSAGE);
		return reason;
	}
}
