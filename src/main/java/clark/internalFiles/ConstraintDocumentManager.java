package clark.internalFiles;

import clark.editor.ClarkEditor;
import clark.w3c.dom.Element;
import clark.xpath.MainXPath;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Manager for value constraint documents, indexed in "constraintIndex.xml". A record also keeps
 * the constraint's description and type. Callers share the single instance from getManager().
 */
public class ConstraintDocumentManager extends AbstractDocumentManager {

	static protected ConstraintDocumentManager constDocManager = new ConstraintDocumentManager();

	static public ConstraintDocumentManager getManager() {
		return constDocManager;
	}

	public ConstraintDocumentManager()
	{
		managerType = CONSTRAINT_MANAGER;
		indexFile = "constraintIndex.xml";
		getIndex();
	}


	/**
	 * Constraint corpora have no required groups.
	 */
	protected void checkGroupsStructure() {}


	protected void checkCorpusGroupsStructure(Element corpusNode, String[] defGroupNames, boolean isSort) {}


	/**
	 * Description and type come from the record's "description" and "type" attributes.
	 */
	public void initDocInfo(String docName, String docFileName, String dtdName, String time, boolean isValid, String status, Element docDefine, int docOrd, Hashtable hash, DocInfo[] constDocsInfo) {
		DocInfo info = new ConstraintDocInfo(docName, docFileName, dtdName, time, isValid, status,
			docDefine.getAttribute("description"), docDefine.getAttribute("type"));
		hash.put(docName, info);
		constDocsInfo[docOrd] = info;
	}


	public void generateFileDescr(String corpusName) {
		Element fileDescr = createDescrGroup(corpusName, rootIndex.getOwnerDocument());
		fileDescr.setAttribute("ord", getSortOrderMask(corpusName));
		DocInfo[] docs = getAllDocs(corpusName);
		for (int i = 0; i < docs.length; i++) {
			ConstraintDocInfo info = (ConstraintDocInfo)docs[i];
			Element record = generateDocRecord(info, fileDescr);
			record.setAttribute("description", info.getDescription() == null ? "" : info.getDescription());
			record.setAttribute("type", info.getType() == null ? "" : info.getType());
		}
		fileDescriptorsNode.appendChild(fileDescr);
	}


	public void addRecord(String corpusName, String docName, String fileName, String dtdName, String time, boolean isValid, String status, String description, String type) {
		allDocsAdd(corpusName, docName, new ConstraintDocInfo(docName, fileName, dtdName, time, isValid, status, description, type));
	}

	public String getConstDescription(String corpusName, String docName) {
		return ((ConstraintDocInfo)getDocInfo(corpusName, docName)).getDescription();
	}

	public void setConstDescription(String corpusName, String docName, String description) {
		((ConstraintDocInfo)getDocInfo(corpusName, docName)).setDescription(description);
	}

	public void setConstType(String corpusName, String docName, String type) {
		((ConstraintDocInfo)getDocInfo(corpusName, docName)).setType(type);
	}

	/**
	 * Names of the corpus's constraints of the given type, in index order; none for an unknown
	 * corpus.
	 */
	public LinkedList getConstsByType(String corpusName, String type) {
		LinkedList result = new LinkedList();
		DocInfo[] docs = getAllDocs(corpusName);
		for (int i = 0; docs != null && i < docs.length; i++) {
			if (type.equals(((ConstraintDocInfo)docs[i]).getType()))
				result.add(docs[i].getName());
		}
		return result;
	}

	/**
	 * The constraint corpus last chosen in the constraints manager, or the default one.
	 */
	public String getCurrentConstCorpusName() {
		String corpusName = ClarkEditor.SYSINFO.getCurrentCorpusName(CONSTRAINT_MANAGER);
		if (corpusName == null || !isValidCorpusName(corpusName))
			return DEFAULT_CONST_CORPUS_NAME;
		return corpusName;
	}

	/**
	 * The default root is the "Value Constraints" corpus.
	 */
	public Element getDefaultFileGroupRoot() {
		return getFileGroupRoot(DEFAULT_CONST_CORPUS_NAME);
	}

	/**
	 * The groups directly under the default corpus.
	 */
	public LinkedList getRootGroupsNodes() {
		return MainXPath.processXPath("fileGroup", getDefaultFileGroupRoot());
	}
}
