/*
 * Keeps a persistent XML index of corpora and their documents and mirrors it into in-memory tables
 * keyed by corpus name. getIndex loads the index from the data folder on first use, backing it up
 * and regenerating it if loading fails and migrating the older layout. It then reads each
 * fileDescr element into three Hashtables and strips those descriptors from the tree. updateIndex
 * rebuilds the descriptors from the tables and writes the file back. Group operations edit the
 * entry elements under Corpuses and keep each corpus's DocInfo table and array in step; several
 * hooks throw Error in this class, and getIndex always reaches checkGroupsStructure.
 */
package clark.internalFiles;

import clark.common.ClarkUtils;
import clark.editor.ClarkEditor;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.multiApply.SIProvider;
import clark.sort.SortChild;
import clark.sort.keys.TableSortKey;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.Text;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * The common superclass of the Clark document managers.
 *
 */

public class AbstractDocumentManager {

	/**
	 * Shared instance returned by getAbstractDocumentManager; it is of this base class, so calling
	 * any of its throwing hooks raises an Error.
	 */
	protected static AbstractDocumentManager manager = new AbstractDocumentManager();

	/**
	 * Manager type codes compared against managerType; in this class only DOCUMENT_MANAGER changes
	 * behaviour, in addInGroup.
	 */
	public static final int DOCUMENT_MANAGER = 1;
	public static final int GRAMMAR_MANAGER = 2;
	public static final int CONSTRAINT_MANAGER = 3;
	public static final int QUERY_MANAGER = 4;
	/**
	 * The literal "Root" also appears in getDefaultFileGroupRoot's XPath, so both must change
	 * together.
	 */
	public static final String DEFAULT_CORPUS_NAME = "Root";
	public static final String DEFAULT_GRAMMAR_CORPUS_NAME = "Grammars";
	public static final String DEFAULT_CONST_CORPUS_NAME = "Value Constraints";

	/**
	 * Not assigned in this class; it is passed to SIProvider to choose the default corpus name and
	 * tested in addInGroup.
	 */
	protected int managerType;

	/**
	 * Index file name relative to the "data/" folder; getIndex drops its last four characters to
	 * build backup names, so "docs.xml" yields backups like "docs_0.bak".
	 */
	protected String indexFile = null;

	/**
	 * Cached root of the loaded index; null makes the next getIndex call load it again.
	 */
	protected Element rootIndex = null;
	/**
	 * Both point into the current tree and are reset by generateEmptyIndex, convertToNewVersion or
	 * initDocsInfoMain; generateEmptyCorpus and removeFileDescr append to or remove from them.
	 */
	protected Element corpusesNode = null;
	protected Element fileDescriptorsNode = null;

	protected Hashtable allCorpusesDocsInfo = new Hashtable(); // [corpus_name] -> ([document_name] -> DocInfo)
	/**
	 * Corpus name to DocInfo[] in record order; it must hold the same DocInfo objects as
	 * allCorpusesDocsInfo, which allDocsAdd and allDocsRemove maintain.
	 */
	protected Hashtable allCorpusesAllDocs = new Hashtable();
	/**
	 * Per-corpus sort masks read from the descriptor's "ord" attribute; the String field below
	 * holds one mask for the whole system.
	 */
	protected Hashtable allCorpusesSorOrdertMask = new Hashtable();
	protected String allSystemDocsSorOrdertMask = new String();

	public static AbstractDocumentManager getAbstractDocumentManager() {
		return manager;
	}

	/**
	 * Throws Error in this class; getIndex calls it on every load, after any migration and before
	 * the tables are built.
	 */
	protected void checkGroupsStructure (){
		throw new Error("WARNING!!!Not implemented method - checkGroupsStructure()");
	}

	/**
	 * Throws Error in this class.
	 */
	protected void checkCorpusGroupsStructure(Element corpusNode, String[] defGroupNames, boolean isRootCorpus) {
		throw new Error("WARNING!!!Not implemented method - checkCorpusGroupsStructure()");
	}

	/**
	 * Throws Error in this class; initCorpusData calls it once per file record with the record's
	 * position and the corpus's shared table and array.
	 */
	public void initDocInfo(String docs, String docf, String docd, String t, boolean valid, String p,
									Element e, int doccount,  Hashtable doc_info, DocInfo[] all_docs){
		throw new Error("WARNING!!!Not implemented method - initDocInfo()");
	}

	/**
	 * Throws Error in this class; updateIndex reaches it once for each corpus name in
	 * allCorpusesDocsInfo.
	 */
	public void generateFileDescr(String corpusName){
		throw new Error("WARNING!!!Not implemented method - generateFileDescr()");
	}

	/**
	 * Throws Error in this class; addInGroup calls it only for the document manager type.
	 */
	public void addProcessorProperty(String corpusName, String groupName, int processorType){
		throw new Error("WARNING!!!Not implemented method - addProcessorProperty()");
	}


	/**
	 * Gets the index file
	 * @return a (root) index of the manager, represented as a DOM Element
	 */
	public Element getIndex() {
		// Loading happens only while the cache is empty; later calls return the same root without
		// touching the file.
		if (rootIndex == null) {
			try {
				// Any exception here, including a missing file, falls into the catch block and
				// resets the index.
				rootIndex = Loader.loadDocumentAux("data/" + indexFile, null, DefaultFileFilter.UTF_16BE, false).getDocumentElement();
				} catch (Exception ex) {
					// backup index file

					File fromIndex = new File("data/" + indexFile);
					// A backup is made only when the unreadable file exists; a missing file just
					// gets a fresh index.
					if (fromIndex.exists()) {
						// Strips a four-character extension, then counts up from 0 to the first
						// unused name, e.g. "docs_0.bak" exists so "docs_1.bak" is used.
						String fromDoc = indexFile.substring(0, indexFile.length() - 4);
						int counter = 0;
						File toIndex = null;
						do {
							toIndex = new File("data/" + fromDoc + "_" + counter + ".bak");
							counter++;
						} while (toIndex.exists());

						// do the backup
						try {
							FileInputStream input = new FileInputStream(fromIndex);
							// The stream's available() count is taken as the whole file length,
							// and readFully fills exactly that many bytes.
							byte[] buffer = new byte[input.available()];
							new DataInputStream(input).readFully(buffer);
							input.close();
							FileOutputStream output = new FileOutputStream(toIndex);
							output.write(buffer);
							output.close();
						} catch (Exception iEx) {System.out.println("Unable to create a backup index file!");}
					}
					System.out.println("Error loading index file: " + indexFile + " .\nThe database is reset!");
					// The regenerated empty index is saved at once so the unreadable file is
					// replaced on disk.
					rootIndex = generateEmptyIndex();
					saveIndexToFile();
				}
			// The older layout is detected by a top-level fileDescr; it is rearranged under
			// Corpuses and fileDescriptors and saved before the tables are read.
			if (oldIndexFileVersion(rootIndex)) {
						convertToNewVersion(rootIndex);
						saveIndexToFile();
					}

			checkGroupsStructure();
			// Builds the tables and then removes the descriptors, so between loads the tree holds
			// only groups until updateIndex regenerates descriptors.
			initDocsInfoMain();
			}
		return rootIndex;
	}



	/**
	 * Generate an empty index, after initialization structure of the XML document.
	 * @return the root Element of the index.
	 */
	protected Element generateEmptyIndex() {
		// Builds a fileIndex root with Corpuses and fileDescriptors containers and one default
		// corpus chosen by SIProvider for managerType.
		Document doc = Loader.getEmptyDocument();
		Element root = doc.createElement("fileIndex");
		doc.appendChild(root);
		corpusesNode = doc.createElement("Corpuses");
		corpusesNode.setAttribute("name", "Corpuses");
		root.appendChild(corpusesNode);
		fileDescriptorsNode = doc.createElement("fileDescriptors");
		root.appendChild(fileDescriptorsNode);
		// Must follow the assignments of corpusesNode and fileDescriptorsNode, because
		// generateEmptyCorpus appends to both.
		generateEmptyCorpus(SIProvider.getDefaultCorpusName(managerType), doc);
		return root;
	}


	/**
	 * Appends a fileGroup under Corpuses and a fileDescr of the same name under fileDescriptors;
	 * both fields must already point into the tree that doc owns.
	 */
	public void generateEmptyCorpus (String name, Document doc){
		Element corpusNode = createFileGroup(name, doc);
		corpusesNode.appendChild(corpusNode);
		fileDescriptorsNode.appendChild(createDescrGroup(name, doc));
	}

	/**
	 * The tables are not cleared, so a later load replaces entries only for corpora found in the
	 * file.
	 */
	public void setNullRootIndex() {
		rootIndex = null;
	}

	/**
	 * Update the index file with the current document tree.
	 */
	public void updateIndex() {
		// Existing descriptors are removed first so that regenerating them does not add
		// duplicates.
		removeFileDescr();
		generateFileDescriptors();
		saveIndexToFile();
	}

	/**
	 * Save the index file, represented with clark.w3c.dom.Element, to a file
	 */
	public void saveIndexToFile() {
		// When the index file does not exist the data folder is created if absent; mkdir creates
		// only that single level.
		File fd = new File("data/" + indexFile);
		if (!fd.exists()) {
			File dataFolder = new File("data");
			if (!dataFolder.exists()) {
				dataFolder.mkdir();
			}
		}

		try {
			FileOutputStream fos = new FileOutputStream(fd);
			PrintStream out = new PrintStream(fos);
			try {
				// Written as UTF-16BE, the same encoding getIndex loads with.
				DOMPrinter.printDOM(rootIndex, out, null, null, DefaultFileFilter.UTF_16BE);
			} finally {
				out.close();
			}
			// PrintStream does not throw on write failures, so errors are detected through
			// checkError after the stream is closed.
			if (out.checkError()) {
				System.out.println("Error saving index file: " + indexFile);
			}
			} catch (Exception e) {System.out.println("Error saving index file: " + indexFile + " - " + e.getMessage());}
	}

	/**
	 * Re-finds both container elements, since they may come from a freshly loaded tree, before
	 * reading descriptors.
	 */
	private void initDocsInfoMain (){
		// initialize local data - first Corpuses
		corpusesNode = (Element)MainXPath.processXPath("/Corpuses", rootIndex).getFirst();

		// initialize local data - then the file descriptors node
		fileDescriptorsNode = (Element)MainXPath.processXPath("/fileDescriptors", rootIndex).getFirst();

		// initialize local data - then Descriptors
		ListIterator fileDescrIter = MainXPath.processXPath("/fileDescriptors/fileDescr", rootIndex).listIterator();
		// Each fileDescr element produces the tables for one corpus.
		while (fileDescrIter.hasNext())
			initCorpusData((Element)fileDescrIter.next());
		// Descriptors are dropped once read; the tables are now the authoritative copy until
		// updateIndex.
		removeFileDescr();
	}

	private void generateFileDescriptors(){
		  // Calls the generateFileDescr hook once for each corpus name present in the tables.
		  Enumeration iter = allCorpusesDocsInfo.keys();
		  while (iter.hasMoreElements()){
			  generateFileDescr((String)iter.nextElement());
		  }
	}


	private void initCorpusData (Element element) {
		// The descriptor's name attribute is the corpus key and its "ord" attribute the sort mask.
		String corpusName = element.getAttribute("name");
		String sortOrderMask = element.getAttribute("ord");
		LinkedList recordNodes = MainXPath.processXPath("file" , element);
		// The array is sized to the number of file records, and i gives each record its slot.
		DocInfo[] all_docs = new DocInfo[recordNodes.size()];
		Hashtable allDocsIndex = new Hashtable();
		int i = 0;
		ListIterator iter = recordNodes.listIterator();
		while(iter.hasNext()) {
				Element record = (Element)iter.next();
				initDocInfo(getDocName(record), getDocFileName(record), getDocDTDName(record),
					getDocTimeStamp(record), getDocIsValid(record), getDocStatusStamp(record), record,  i++, allDocsIndex, all_docs);
			}

		// Puts replace any tables already held under the same corpus name.
		allCorpusesDocsInfo.put(corpusName, allDocsIndex);
		allCorpusesAllDocs.put(corpusName, all_docs);
		allCorpusesSorOrdertMask.put(corpusName, sortOrderMask);
	}

	/**
	 * Registers a corpus with an empty table and zero-length array; no mask is stored, so
	 * getSortOrderMask returns "" for it.
	 */
	public void addNewCorpusData(String name){
		DocInfo[] all_docs = new DocInfo[0];
		Hashtable allDocsIndex = new Hashtable();
		allCorpusesDocsInfo.put(name, allDocsIndex);
		allCorpusesAllDocs.put(name, all_docs);
	}

	// returns the first one
	protected String getDocName (Element fileRecord){
		// A record without a dn child gives "".
		LinkedList recordNodes = MainXPath.processXPath("dn/text()" , fileRecord);
		if(recordNodes.size() == 0)
			return "";
		return recordNodes.get(0).toString();
	}


	protected String getDocFileName (Element fileRecord){
		LinkedList recordNodes = MainXPath.processXPath("fn/text()" , fileRecord);
		if(recordNodes.size() == 0)
			return "";
		return recordNodes.get(0).toString();
	}

	/**
	 * A record without a dtd child gives "".
	 */
	protected String getDocDTDName (Element fileRecord){
		LinkedList recordNodes = MainXPath.processXPath("dtd/text()", fileRecord);
		if(recordNodes.size() == 0)
			return "";
		return recordNodes.get(0).toString();
	}


	protected String getDocTimeStamp (Element fileRecord){
		return fileRecord.getAttribute("t");
	}


	/**
	 * Only the exact value "y" counts as valid; generateDocRecord writes "y" or "n".
	 */
	protected boolean getDocIsValid(Element fileRecord){
		return ((fileRecord.getAttribute("valid")).equals("y"));
	}

	protected String getDocStatusStamp (Element fileRecord){
		return fileRecord.getAttribute("p");
	}

	private void removeFileDescr(){
		// Removes every descriptor from fileDescriptorsNode, which must be their parent for
		// removeChild to apply; none found is a no-op.
		LinkedList recordNodes = MainXPath.processXPath("/fileDescriptors/fileDescr", rootIndex);
		if(recordNodes.size() == 0)
			return;
		ListIterator iter = recordNodes.listIterator();
		while(iter.hasNext()) {
			Element record = (Element)iter.next();
			fileDescriptorsNode.removeChild(record);
		}
	}


	/**
	 * Serialises one DocInfo as a file element appended to descrRoot, using the attribute and
	 * child names initCorpusData reads back by XPath.
	 */
	public Element generateDocRecord (DocInfo docInfo, Element descrRoot){
		Document indexDoc = descrRoot.getOwnerDocument();
		String doc_name = docInfo.getName();
		String doc_fileName =docInfo.getFileName();
		String doc_dtdName =docInfo.getDTDName();
		String doc_timeStamp = docInfo.getTime();
		boolean doc_isValid = docInfo.getIsValid();
		String doc_statusStamp = docInfo.getStatus();
		Element docRec = indexDoc.createElement("file");
		docRec.setAttribute("valid", doc_isValid ? "y" : "n");
		docRec.setAttribute("t", doc_timeStamp);
		// An empty status leaves the "p" attribute out entirely.
		if(doc_statusStamp.length() != 0){
			docRec.setAttribute("p", doc_statusStamp);
		}

		Element dn = indexDoc.createElement("dn");
		dn.appendChild(indexDoc.createTextNode(doc_name));
		Element dtd = indexDoc.createElement("dtd");
		dtd.appendChild(indexDoc.createTextNode(doc_dtdName));
		Element fn = indexDoc.createElement("fn");
		fn.appendChild(indexDoc.createTextNode(doc_fileName));		
		// Children are appended as fn, dtd, dn; readers select them by name, so this order is not
		// relied on.
		docRec.appendChild(fn);
		docRec.appendChild(dtd);
		docRec.appendChild(dn);
		descrRoot.appendChild(docRec);
		return docRec;
	}

/** Returns a code describing the type of manager: DOCUMENT_MANAGER |
	* GRAMMAR_MANAGER, etc.
	* @return the manager type.
	*/
	public int getManagerType() {
		return managerType;
	}



	//======================== Corpus dependent access operations =================

	public Hashtable getAllCorpusesAllDocs(){
		return allCorpusesAllDocs;
	}

	public Hashtable getAllCorpusesDocsInfo(){
		return this.allCorpusesDocsInfo;
	}

	/**
	 * getDocsInfo yields null for an unknown corpus, so this and the accessors below throw
	 * NullPointerException then; for an unknown document only getDocInfo returns null, the others
	 * throw.
	 */
	public DocInfo getDocInfo(String corpusName, String docName) {
		return (DocInfo)getDocsInfo(corpusName).get(docName);
	}

	public String getDocFileName(String corpusName, String docName) {
		return ((DocInfo)getDocsInfo(corpusName).get(docName)).getFileName();
	}

	public String getDocDTDName(String corpusName, String docName) {
		return ((DocInfo)getDocsInfo(corpusName).get(docName)).getDTDName();
	}

	public String getDocTimeStamp (String corpusName, String docName){
		return ((DocInfo)getDocsInfo(corpusName).get(docName)).getTime();
	}

	/**
	 * The new date goes only into the DocInfo; it reaches the index file at the next updateIndex.
	 */
	public String updateDocTimeStamp (String corpusName, String docName){
		Hashtable docData = getDocsInfo(corpusName);
		String t = DocumentUtils.generateDate();
		((DocInfo)docData.get(docName)).setTime(t);
		return t;
	}

	public void setDocIsValid (String corpusName, String docName, boolean val){
		((DocInfo)getDocsInfo(corpusName).get(docName)).setIsValid(val);
	}

	public String getDocTime(String corpusName, String docName) {
		// Returns the stored time stamp after DocumentUtils.normalizeDate.
		return DocumentUtils.normalizeDate(getDocTimeStamp(corpusName, docName));
	}

	public boolean getDocIsValid(String corpusName, String docName){
		return ((DocInfo)getDocsInfo(corpusName).get(docName)).getIsValid();
	}

	/**
	 * True only when the corpus table holds the document name.
	 */
	public boolean isAvailable (String corpusName, String docName) {
		return (((DocInfo)getDocsInfo(corpusName).get(docName)) != null);
	}

	/**
	 * A corpus counts as valid when it has a documents table in memory.
	 */
	public boolean isValidCorpusName(String corpusName) {
		return getDocsInfo(corpusName) != null;
	}

	/**
	 * Linear scan over the corpus table; returns the first document whose file name matches, in
	 * Hashtable order, or null.
	 */
	public String getFileNameDoc (String corpusName, String fileName) {
		Hashtable docs = getDocsInfo(corpusName);
		Enumeration allDocs = docs.keys();
		while (allDocs.hasMoreElements()){
			String docName = (String)allDocs.nextElement();
			if (((DocInfo)docs.get(docName)).getFileName().equals(fileName)){
				return docName;
			}
		}
		return null;
	}

	// this function DOES NOT include the prefix!
	public LinkedList getAllDocNames(String corpusName){
		// Names come out in Hashtable key order, unsorted.
		Hashtable allDocs = getDocsInfo(corpusName);
		LinkedList result = new LinkedList();
		Enumeration iter = allDocs.keys();
		while(iter.hasMoreElements())
			result.add((String)iter.nextElement());
		return result;
	}


	/* WARNING: Conflicts are possible, both among documents in each corpus and among the names
		of corpuses
	*/
	public LinkedList getAllFileNames() {
		// Concatenates file names across all corpora, so the list may contain duplicates.
		LinkedList result = new LinkedList();
		Enumeration iter = allCorpusesAllDocs.keys();
		while (iter.hasMoreElements()) {
			DocInfo[] docs = getAllDocs((String)iter.nextElement());
			for (int i = 0; i < docs.length; i++) {
				result.add(docs[i].getFileName());
			}
		}
		return result;
	}

	public LinkedList getAllFileNames(String corpusName) {
		LinkedList result = new LinkedList();
		DocInfo[] docs = getAllDocs(corpusName);
		for (int i = 0; i < docs.length; i++) {
			result.add(docs[i].getFileName());
		}
		return result;
	}

	public LinkedList getAllCorpusNames() {
		// Returns the name attribute nodes themselves, or null rather than an empty list when no
		// corpus exists.
		LinkedList nodeLst = MainXPath.processXPath("/Corpuses/fileGroup/@name", rootIndex);
		if (nodeLst.size() == 0) {
			return null;
		}
		ClarkUtils.sortLinkedList(DocumentUtils.nodes2list(nodeLst));
		return nodeLst;
	}

	public String getCorpusName(Element node) {
		return getCorpusName(DocumentUtils.getLocalPath(node));
	}

	// will return something like [DEFAULT_CORPUS_NAME] - the return String doesn't contain the "[]"
	public String getCorpusName(String localPath){
		// Example: "[Root]/a/b" gives "Root"; "Root/a" or "[Root" gives null.
		if (localPath == null)
			return null;
		if (!localPath.startsWith("["))
			return null;
		int rightParInd = localPath.indexOf("]");
		if (rightParInd == -1)
			return null;
		return localPath.substring(1, rightParInd);
	}


	/**
	 * Collects one line per document using the DTD, from the corpus arrays and then from editor
	 * memory, or null when none.
	 */
	public String isDTDInTheList(String dtd_name) {
		// The leading newline lets the later indexOf("\n" + name + "\n") match only whole lines;
		// it is cut off before returning.
		String result = "\n";
		Enumeration allCorpuses = allCorpusesAllDocs.keys();
		while (allCorpuses.hasMoreElements()) {
			String corpusName = (String)allCorpuses.nextElement();
			DocInfo[] allDocs = getAllDocs(corpusName);
			for (int i = 0; i < allDocs.length; i++) {
				DocInfo info = allDocs[i];
				String docName = info.getName();
				String docDTD = info.getDTDName();
				if (docDTD.equals(dtd_name)) {
					String path = DocumentUtils.unifyCorpusAndDoc(corpusName, docName);
					result += path + "\n";
					}
			}
		}
		// the memory should also be checked
		Vector memoryDocs = ClarkEditor.MEMORY.getDTDReferals(dtd_name);
		for (int i = 0; i < memoryDocs.size(); i++) {
			String docName = (String)memoryDocs.get(i);
			// A memory document is listed only if its name is not already a full line, e.g. result
			// "\nA\n" skips A.
			if (result.indexOf("\n" + docName + "\n") == -1) {
				result += docName + " (in memory)" + "\n";
				}
		}
		// Only the leading newline means nothing matched; otherwise e.g. "\nP\n" is returned as
		// "P\n".
		if (result.equals("\n")) {return null;}
		else {
			return result.substring(1);
		}
	}

	//================= Operations with document groups ============================
	public Element getFileDescrNode() {
		LinkedList nodeLst = MainXPath.processXPath("/fileDescr", rootIndex);
		if (nodeLst.size() == 0) {
			return null;
		}
		return (Element)nodeLst.getFirst();
	}

	public Element getRootCorpusesNode() {
		LinkedList nodeLst = MainXPath.processXPath("/Corpuses", rootIndex);
		if (nodeLst.size() == 0) {
      return null;
    } else {
      return (Element)nodeLst.getFirst();
    }
	}


	public Element getDefaultFileGroupRoot() {
		// "Root" is DEFAULT_CORPUS_NAME written out literally.
		LinkedList nodeLst = MainXPath.processXPath("/Corpuses/fileGroup[@name = \"Root\"]", rootIndex);
		if (nodeLst.size() == 0) {
      return null;
    } else {
      return (Element)nodeLst.getFirst();
    }
	}

	public Element getFileGroupRoot(String corpusName) {
		// The corpus name is placed as is between double quotes in the XPath; the first matching
		// group is returned.
		LinkedList nodeLst = MainXPath.processXPath("/Corpuses/fileGroup[@name = \"" + corpusName + "\"]", rootIndex);
		if (nodeLst.size() == 0) {
      return null;
    } else {
      return (Element)nodeLst.getFirst();
    }
	}

	public Element getFileDescrRoot(String corpusName) {
		LinkedList nodeLst = MainXPath.processXPath("/fileDescriptors/fileDescr[@name = \"" + corpusName + "\"]", rootIndex);
		if (nodeLst.size() == 0) {
      return null;
    } else {
      return (Element)nodeLst.getFirst();
    }
	}

	/**
	 * Creates a fileGroup element without attaching it; callers append it.
	 */
	public Element createFileGroup(String groupName, Document doc) {
		Element res = doc.createElement("fileGroup");
		res.setAttribute("name", groupName);
		return res;
	}

	public Element createDescrGroup(String groupName, Document doc) {
		Element res = doc.createElement("fileDescr");
		res.setAttribute("name", groupName);
		return res;
	}


	// ensures that all groups in sGroups are represented as children of fileEl
	protected boolean ensureGroupExistance(Element fileEl, String[] sGroups) {
		// Walks downward: each name in sGroups is looked up under the group found or created for
		// the previous name, starting from fileEl's parent.
		Element elPar = (Element)fileEl.getParentNode();
		boolean modified = false;
		for (int i = 0; i < sGroups.length; i++) {
			String sCurGrName = sGroups[i];
			// Example: parent P and {"a","b"}: find or create a under P, then b under a; returns
			// true if either was created.
			Element groupNode = DocumentUtils.findGroup(elPar, sCurGrName);
			if (groupNode == null) { // so, the element does not exist
				groupNode = createFileGroup(sCurGrName, elPar.getOwnerDocument());
				elPar.appendChild(groupNode);
				// Sibling groups are re-sorted by name after each insertion.
				sortEntries(elPar, "fileGroup");
				modified = true;
				}
			elPar = groupNode;
		}
		return modified;
	}

	public Element findGroupNode(String groupPath) {
		if (groupPath == null) {
			return null;
		}
		// Converts a local group path to XPath; a parse error or no match gives null, otherwise
		// the first match.
		String xpath = DocumentUtils.local2XPath(groupPath);
		LinkedList nodeSet = null;
		try {
			nodeSet = MainXPath.processXPath(xpath, rootIndex);
		} catch (ParseException ex) {return null;}
		if (nodeSet.size() == 0) {
			return null;
		}
		return (Element)nodeSet.get(0);
	}

	public Vector getDocsForGroup(String group) {
		String xpath = DocumentUtils.local2XPath(group);
		// Only entries directly in the group; getDocsForGroupRecursive also includes nested
		// groups.
		LinkedList nodeSet = MainXPath.processXPath(xpath + "/entry/text()", rootIndex);
		return new Vector(DocumentUtils.nodes2list(nodeSet));
	}

	public Vector getDocsForGroupRecursive(String group) {
		String xpath = DocumentUtils.local2XPath(group);
		LinkedList nodeSet = MainXPath.processXPath(xpath + "/descendant::entry/text()", rootIndex);
		return new Vector(DocumentUtils.nodes2list(nodeSet));
	}

	public String getGroupsForDoc(String corpusName, String docName) {
		Element fileE = getFileGroupRoot(corpusName);
		// Document names are compared after DocumentUtils.normStr; every group holding the
		// document adds one indented line, so none gives "".
		LinkedList nodeSet = MainXPath.processXPath("descendant-or-self::entry[text() = \"" + DocumentUtils.normStr(docName) + "\"]", fileE);
		String result = "";
		ListIterator iter = nodeSet.listIterator();
		while (iter.hasNext()) {
			// An entry's parent is the group whose local path is reported.
			Element entry = (Element)((Node)iter.next()).getParentNode();
			result += "\n            " + DocumentUtils.getLocalPath(entry);
			}
		return result;
	}

	public String getFirstDocGroup(String corpusName, String docName) {
		Element fileE = getFileGroupRoot(corpusName);
		// The trailing [1] keeps only the first matching entry; null when the document is in no
		// group.
		LinkedList nodeSet = MainXPath.processXPath("descendant-or-self::entry[text() = \"" + DocumentUtils.normStr(docName) + "\"][1]", fileE);
		if (nodeSet.size() == 0) {
			return null;
		} else {
			Element entry = (Element)((Node)nodeSet.getFirst()).getParentNode();
			return DocumentUtils.getLocalPath(entry);
		}
	}


	public LinkedList getNodesForADocInAllGroups(String corpusName, String docName) {
		Element fileE = getFileGroupRoot(corpusName);
		// Returns the text nodes of every matching entry, which renameDocName edits in the same
		// way.
		return MainXPath.processXPath("descendant-or-self::entry[text() = \"" + DocumentUtils.normStr(docName) + "\"]/text()", fileE);
	}


	// returns the node corresponding to the entry left (or created), or null, if
	// the group is not present in the document
	public Element addInGroup(String corpusName, String docName, String groupName) {
			// Resolves the group path first; an unknown path yields null without changing
			// anything.
			Element groupRoot = findGroupNode(groupName);
			if (groupRoot == null) {
				return null;
				}
			return addInGroup(corpusName, docName, groupRoot);
		}


    public Element addInGroup(String corpusName, String docName, Element groupRoot) {
			// first we find or create the apropriate new entry
			LinkedList nodeSet = MainXPath.processXPath("entry[text() = \"" + DocumentUtils.normStr(docName) + "\"]", groupRoot);
			Element entry = null;
			if (nodeSet.size() > 0) {
        entry = (Element)nodeSet.getFirst();
      } else {
        entry = rootIndex.getOwnerDocument().createElement("entry");
        entry.appendChild(rootIndex.getOwnerDocument().createTextNode(docName));
        groupRoot.appendChild(entry);
      }
			// find the corpus the group belongs to
      String sourceCorpusName = DocumentManager.getManager().getCorpusName(groupRoot);
      if (managerType == DOCUMENT_MANAGER) {
        int processor = DocumentUtils.getFolderProcessor(entry);
        // Folder processor -1 means none, so only a real processor is recorded on the document.
        if (processor != -1) {
          addProcessorProperty(sourceCorpusName, docName, processor);
        }
      }

			// When the group belongs to another corpus, the same DocInfo object is shared into
			// that corpus's tables; if the name already exists there, null is returned while the
			// entry stays in the group.
			if (!corpusName.equals(sourceCorpusName)) { // the groupRoot belongs to another corpus
				// first check, if the document with this name in this corpus exist
				if (isAvailable(sourceCorpusName, docName)) {
					return null;
					}
				allDocsAdd(sourceCorpusName, docName, getDocInfo(corpusName, docName));
			}

			return entry;
		}



	public static void sortEntries(Element parent, String elementName) {
			TableSortKey sk = null;
			// fileGroup elements sort by their name attribute, everything else by its text.
			if (elementName.equals("fileGroup")) {
				sk = new TableSortKey("attribute::name");
				} else {
					sk = new TableSortKey("child::text()");
					}
			sk.setNormalize(true);
      LinkedList sortKeys = new LinkedList();
      sortKeys.add(sk);
      SortChild sortCh = new SortChild();
      // stopUndo is called before sorting; any sort exception is swallowed, leaving the order
      // unchanged.
      sortCh.stopUndo();
      try {
        sortCh.sort(null, parent, "child::" + elementName, sortKeys);
      } catch (Exception ex) {}
		}


	// Renames the document entries in the corpus groups and in the document table.
	public void renameDocName(String corpusName, String origDocName, String newDocName) {
		Element groupRoot = getFileGroupRoot(corpusName);
		// Every matching entry's text node is renamed in place; if none matches, the tables are
		// left untouched too.
		LinkedList nodeSet = MainXPath.processXPath("descendant-or-self::entry[text() =\"" + DocumentUtils.normStr(origDocName) + "\"]/text()", groupRoot);
		if (nodeSet.size() == 0) {
			return;
			}
		ListIterator iter = nodeSet.listIterator();
		while (iter.hasNext()) {
			Text el = (Text)iter.next();
			el.setData(newDocName);
			}

		Hashtable docsInfo = getDocsInfo(corpusName);

		// renaming the allDocsIndex:
		DocInfo info = (DocInfo)docsInfo.get(origDocName);
		info.setName(newDocName);
		docsInfo.remove(origDocName);
		docsInfo.put(newDocName, info);

	}

	// Removes the document's entries from all groups of the corpus and from the document tables.
	public void removeRecord (String corpusName, String docName) {
		// first delete in the docGroup
		Element groupRoot = getFileGroupRoot(corpusName);
		// Each matching entry is detached from whichever group holds it.
		LinkedList nodeSet = MainXPath.processXPath("descendant-or-self::entry[text() = \"" + DocumentUtils.normStr(docName) + "\"]", groupRoot);
		ListIterator iter = nodeSet.listIterator();
		while (iter.hasNext()) {
			Element el = (Element)iter.next();
			Node par = el.getParentNode();
			par.removeChild(el);
			}

		// now - set the Hashtable
		Hashtable docsInfo = getDocsInfo(corpusName);
		// Must run before docsInfo.remove, since the DocInfo is fetched from that table to find
		// its array slot.
		allDocsRemove(corpusName, (DocInfo)docsInfo.get(docName));
		docsInfo.remove(docName);

	}


	public void copyFile(String sourceName, String targetName) {
		File sourceFile = new File(sourceName);
		byte[] file_content;
		try {
			FileInputStream sourceStream = new FileInputStream(sourceFile);
			// The whole file is read into memory using available() as its size; a read or write
			// error is printed and the method returns.
			file_content = new byte[sourceStream.available()];
			new DataInputStream(sourceStream).readFully(file_content);
			sourceStream.close();
			} catch (Exception ex) {System.out.println("Error in reading file - " + sourceName); return;}
		File targetFile = new File(targetName);
		try {
			FileOutputStream targetStream = new FileOutputStream(targetFile);
			targetStream.write(file_content);
			targetStream.close();
			} catch (Exception ex) {
				System.out.println("Error in writing file - " + targetName);
				return;
			}
	}

	public void deleteFile(String fileName) {
		try {
			File fToDel = new File(fileName);
			// File.delete signals failure by its return value, which is ignored; the dialog
			// appears only for a thrown exception.
			fToDel.delete();
			} catch (Exception e) {
					JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
					"The system was unable to remove the file:\n" + e.getMessage(),
					"I/O Error", JOptionPane.ERROR_MESSAGE);
			}
	}

	public void allDocsAdd(String corpusName, String docName, DocInfo docInfo) {
			// For an existing name only DTD, validity and time are copied in; name, file name and
			// status keep their old values.
			DocInfo dInfo = getDocInfo(corpusName, docName);
			if (dInfo != null) { // contains docName already !!!!!!! ==> modify
				dInfo.setDTDName(docInfo.getDTDName());
				dInfo.setIsValid(docInfo.getIsValid());
				dInfo.setTime(docInfo.getTime());
			} else { // does not contain docName, need to create a new entry
				getDocsInfo(corpusName).put(docName, docInfo);
				DocInfo[] old_arr = getAllDocs(corpusName);
				int oldLength = old_arr.length;
				// A new document is appended by copying into an array one longer, e.g. length 3
				// becomes 4 with the DocInfo at index 3.
				DocInfo[] new_arr = new DocInfo[old_arr.length + 1];
				System.arraycopy (old_arr, 0, new_arr, 0, oldLength);
				new_arr[oldLength] = docInfo;
				allCorpusesAllDocs.put(corpusName, new_arr);
			}
	}

  public void allDocsRemove(String corpusName, DocInfo docInfo) {
    DocInfo[] old_arr = getAllDocs(corpusName);
    // The slot is found by object identity, so docInfo must be the exact object held in the array.
    int index = getAllDocsIndex(corpusName, docInfo);
    int oldLength = old_arr.length;
    DocInfo[] new_arr = new DocInfo[oldLength - 1];
    // Copies around the slot: length 4, index 1 copies element 0, then elements 2 and 3 to
    // positions 1 and 2.
    System.arraycopy(old_arr, 0, new_arr, 0, index);
    System.arraycopy(old_arr, index + 1, new_arr, index, oldLength - index - 1);
    allCorpusesAllDocs.put(corpusName, new_arr);
  }

  private int getAllDocsIndex(String corpusName, DocInfo docInfo) {
    DocInfo[] old_arr = getAllDocs(corpusName);
    for (int i = 0; i < old_arr.length; i++) {
      if (old_arr[i] == docInfo)
        return i;
    }
    return -1;
  }

  private boolean oldIndexFileVersion(Element rootIndex) {
    // A top-level fileDescr marks the older layout.
    if (MainXPath.processXPath("/fileDescr", rootIndex).size() > 0)
      return true;
    else
      return false;
  }

  /**
   * Wraps the older layout: moves the first top-level fileGroup into a new Corpuses element and
   * the first fileDescr into a new fileDescriptors element, naming the descriptor after the group
   * when the group has a name.
   */
  private void convertToNewVersion(Element rootElement) {
    Document doc = rootElement.getOwnerDocument();
    corpusesNode = doc.createElement("Corpuses");
		corpusesNode.setAttribute("name", "Corpuses");
		rootElement.appendChild(corpusesNode);

		fileDescriptorsNode = doc.createElement("fileDescriptors");
		rootElement.appendChild(fileDescriptorsNode);

    // move first node "/fileGroup' into corpuses node
    Element fileGroup = (Element)MainXPath.processXPath("/fileGroup", rootElement).getFirst();
    rootElement.removeChild(fileGroup);
    corpusesNode.appendChild(fileGroup);

    // place the fileDescr in fileDescriptor node
    // find fileDescr corresponding to this corpus
    Element fileDescr = (Element)MainXPath.processXPath("/fileDescr", rootElement).getFirst();
    rootElement.removeChild(fileDescr);
    fileDescriptorsNode.appendChild(fileDescr);
    String fileGroupName = fileGroup.getAttribute("name");
    if (fileGroupName.length() != 0){
      fileDescr.setAttribute("name", fileGroupName);
    }
  }

	public Hashtable getDocsInfo (String fileGroupName) {
		// Returns null for a corpus not loaded or registered.
		return (Hashtable)allCorpusesDocsInfo.get(fileGroupName);
	}

	public DocInfo[] getAllDocs (String fileGroupName) {
		return (DocInfo[])allCorpusesAllDocs.get(fileGroupName);
	}

	public String getSortOrderMask (String fileGroupName) {
		// A missing mask is reported as "".
		String result = (String)allCorpusesSorOrdertMask.get(fileGroupName);
		if (result == null)
			return "";
		else
			return result;
	}

	public void setSortOrderMask (String fileGroupName, String newMask){
		allCorpusesSorOrdertMask.put(fileGroupName, newMask);
	}

	/**
	 * The system-wide mask, kept apart from the per-corpus masks.
	 */
	public String getSortOrderMask () {
		return allSystemDocsSorOrdertMask;
	}

	public void setSortOrderMask (String newMask){
		allSystemDocsSorOrdertMask = newMask;
	}

	/**
	 * Moves all three table entries to the new key, storing "" when there was no mask; the XML
	 * group and descriptor names are not touched here.
	 */
	public void renameCorpusName (String oldCorpusName, String newCorpusName) {
		Hashtable  docsInfoTable = (Hashtable)allCorpusesDocsInfo.get(oldCorpusName);
		DocInfo[] allDocs = (DocInfo[])allCorpusesAllDocs.get(oldCorpusName);
		String sortOrderMask = (String)allCorpusesSorOrdertMask.get(oldCorpusName);

		allCorpusesDocsInfo.remove(oldCorpusName);
		allCorpusesAllDocs.remove(oldCorpusName);
		allCorpusesSorOrdertMask.remove(oldCorpusName);


		allCorpusesDocsInfo.put(newCorpusName, docsInfoTable);
		allCorpusesAllDocs.put(newCorpusName, allDocs);
		if (sortOrderMask != null) {
			allCorpusesSorOrdertMask.put(newCorpusName, sortOrderMask);
		} else {
			allCorpusesSorOrdertMask.put(newCorpusName, "");
		}
	}
}
