package clark.memory;

import clark.common.DOMUtils;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.ExternalProcessor;
import clark.editor.synchronize.SyncManager;
import clark.editor.undo.UndoManager;
import clark.internalFiles.DocumentManager;
import clark.newDOM.ClarkDocument;
import clark.validator.Errors;
import clark.w3c.dom.Document;
import clark.w3c.dom.Node;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
*	Utility class for storing opened documents
*/
public class DocMemory
{
	/**
	 * counter is the next key to hand out; keys only grow and are never reused after a deletion.
	 */
	private DOMVector data;
	private Long counter;
	/**
	 Key to current active document(in active canvas)
	*/
	public Long CURRENT = null;
	private Set syncInfo; //Set of syncronized documents
	private HashMap docIndexes;
	/**
	 DocMemory's owned SyncManager
	*/
	public SyncManager sync = null;

	public DocMemory()
	{
		data=new DOMVector();
		counter=new Long(0);
		syncInfo = new HashSet();
		sync = new SyncManager();
		docIndexes = new HashMap();
	}
	/**
	*	Checks if specified key is synchronized document
	*/
	public boolean isSynchronized(Long index)
	{
		return syncInfo.contains(index);
	}
	/**
	*	Returns internal sync info
	*/
	public Set getSyncInfo()
	{
		return syncInfo;
	}

	public int getDocCount()
	{
		return data.size();
	}

	public Enumeration getDocumentKeys()
	{
		return data.keys();
	}

	public Enumeration getDocumentsInfo()
	{
		return data.elements();
	}

	public DOMInfo getDocumentInfo(Long index)
	{
		return (DOMInfo)data.get(index);
	}

	public boolean isCurrent(DOMInfo info)
	{
		return ((data.getInfo(CURRENT) == info));
	}

	/**
	 *	Inserts a new <code>DOMInfo</code> object; the name gets a
	 *	"(n)" suffix if a document with the same name already exists.
	 *
	 *	@param doc Document to be added.
	 *
	 *	@param dtd Name of DTD used to parse document.
	 *
	 *	@param doctype Preselected doctype of document.
	 *
	 *	@param name Name of document.
	 *
	 *	@return Key to newly created <code>DOMInfo</code> object.
	 */
	public Long insertDocument(Document doc, String dtd, String doctype, String name)
	{
		// The suffix is the first free number: with "doc" and "doc(1)" open, the name becomes
		// "doc(2)". Names are compared across all corpora here.
		if ((getDocumentByDescription(name)) != null) {
			int i = 1;
			while ((getDocumentByDescription(name + "(" + i + ")")) != null) {
				i++;
			}
			name = name + "(" + i + ")";
		}
		// The undo manager gets the same key as the stored entry.
		data.put(counter,new DOMInfo(doc,dtd,doctype,name,new UndoManager(counter),new Errors()));
		Long indexes = new Long(counter.longValue());
		counter = new Long(counter.longValue() + 1);
		return indexes;
	}
	
	/**
	 *	Insert temporary document. Temporary documents don't contain
	 * document type, undo manager or error report.
	 *
	 *	@param doc Document to be added.
	 *
	 *	@param dtd Name of DTD used to parse document.
	 *
	 *	@param name Name of document.
	 *
	 *	@return Key to newly created <code>DOMInfo</code> object.
	 */
	public Long insertTemporaryDocument(Document doc, String dtd, String name)
	{
		if ((getDocumentByDescription(name)) != null) {
			int i = 1;
			while ((getDocumentByDescription(name + "(" + i + ")")) != null) {
				i++;
			}
			name = name + "(" + i + ")";
		}
		// Temporary entries have null docType, undo and errors, so getDocumentUndo and
		// getDocumentErrors return null for them.
		data.put(counter,new DOMInfo(doc,dtd,null,name,null,null));
		Long indexes = new Long(counter.longValue());
		counter = new Long(counter.longValue() + 1);
		return indexes;
	}
	
	public void deleteDocument(Long index)
	{
		data.remove(index);
		// Deleting the current document leaves no current one; the sync and index entries for the
		// key are removed too.
		if ((CURRENT != null)&&(index.equals(CURRENT)))
		{
			CURRENT = null;
		}
		syncInfo.remove(index);
		docIndexes.remove(index);
	}

	public Document getDocument(Long index)
	{
		return (data.getInfo(index)).root;
	}

	public int getCurrentDocStatus()
	{
		// The current-document accessors expect CURRENT to name a stored entry.
		return (data.getInfo(CURRENT)).type;
	}

	public ExternalProcessor getCurrentDocHandler()
	{
		return (data.getInfo(CURRENT)).manager;
	}

	public boolean isCurrentModified()
	{
		return (data.getInfo(CURRENT)).isModified();
	}

	public void setCurrentModified(boolean f){
		// The title is refreshed only when the flag actually changes, but the timestamp is
		// refreshed on every call.
		boolean notify = false;
		if (f){
			if (!isCurrentModified()){
				notify = true;

			}
		}
		else {
			if  (isCurrentModified()){
				notify = true;
			}
		}
		(data.getInfo(CURRENT)).setModified(f);


		if (notify){
			  ClarkEditor.clarkFrame.refreshTitles(CURRENT);
		  }
	}

	public boolean isModified(java.lang.Long index)
	{
		return (data.getInfo(index)).isModified();
	}

	public void setModified(java.lang.Long index,boolean f)
	{
		 (data.getInfo(index)).setModified(f);
	}

	public Long getDocumentIndex(String corpusName, String description)
	{
		Enumeration e = getDocumentKeys();
		while (e.hasMoreElements()) {
			Long key = (Long)e.nextElement();
			// Returns the first match in enumeration order; both the corpus and the description
			// must be equal.
			if ((data.getInfo(key).getCorpusName().equals(corpusName)) && (data.getInfo(key).getDescription().equals(description))) {
				return key;
			}
		}
		return null;
	}

	public Long getDocumentIndex(Document doc)
	{
		Enumeration e = getDocumentKeys();
		while (e.hasMoreElements()) {
			Long key = (Long)e.nextElement();
			// Documents are compared by identity, not by content.
			if (getDocument(key) == doc) {
				return key;
			}
		}
		return null;
	}

	public String getDocumentDoctype(Long index)
	{
		return (data.getInfo(index)).docType;
	}

	public void setDoctype(Long index,String type)
	{
		DOMInfo docinfo=data.getInfo(index);
		if (docinfo!=null)
			docinfo.docType=type;
	}

	public UndoManager getDocumentUndo(Long index)
	{
		return (data.getInfo(index)).undo;
	}

	public String getDocumentDTDName(Long index)
	{
		return (data.getInfo(index)).dtd;
	}

	public void setDocumentDTDName(Long index,String dtd)
	{
		DOMInfo docinfo=data.getInfo(index);
		if (docinfo!=null)
		{
			docinfo.dtd=dtd;
			((ClarkDocument)docinfo.root).setDoctype(dtd);
		}
	}

	public void setDocumentLocation(Long index,String location) {
		DOMInfo docinfo=data.getInfo(index);
		if (docinfo!=null) {
			docinfo.setLocationPath(location);
		}
		}

	public String getDocumentLocation(Long index) {
		DOMInfo docinfo=data.getInfo(index);
		if (docinfo!=null) {
			return docinfo.getLocationPath();
		}
		return null;
	}

	public String getDocumentDescription(Long index)
	{
		return (data.getInfo(index)).getDescription();
	}

	/**
	 * Changes only the description; unlike setDocumentName, it leaves the DOM name as it is.
	 */
	public void setDocumentDescription(Long index,String name)
	{
		(data.getInfo(index)).setDescription(name, false);
	}

	public String getDocumentCorpusName(Long index)
	{
		return (data.getInfo(index)).getCorpusName();
	}

	public void setDocumentCorpusName(Long index,String name)
	{
		(data.getInfo(index)).setCorpusName(name);
	}

	/**
	 * Gets the name of the document stored in its DOM.
	 */
	public String getDocumentName(Long index)
	{
		return (data.getInfo(index)).root.getName();
	}

	/**
	 * Sets the description of the document and the name stored in its DOM.
	 */
	public void setDocumentName(Long index, String name)
	{
		(data.getInfo(index)).setDescription(name, true);
	}

	public void setCurrent(Long index)
	{
		CURRENT = index;
		// A stored non-blank query is pushed to the toolbar; otherwise the toolbar is not touched.
		String query = data.getInfo(CURRENT).getXPathQuery();
		if (query != null && query.trim().length() > 0) {
			ClarkEditor.toolBar.updateSearch(query);
		}
	}

	public Long getCurrent()
	{
		return CURRENT;
	}

	/**
	 *	Get document having specified name and inside specified corpus.
	 *
	 *	@param corpusName Name of corpus.
	 *
	 *	@param name Name of document.
	 *
	 *	@return Document specified by parameters,
	 *	if document doesn't exist this method return
	 * 	<code>null</code>.
	 */
	public Document getDocumentByDescription(String corpusName, String name)
	{
		Enumeration e = data.elements();
		while (e.hasMoreElements())
		{
			DOMInfo current =(DOMInfo)e.nextElement();
			if ((current.getDescription().equals(name)) && (current.getCorpusName().equals(corpusName)))
			{
				return current.root;
			}
		}
		return null;
	}

	/**
	 *	Get document having specified description.
	 *
	 *	@param name Name of document.
	 *
	 *	@return Document specified by parameters,
	 *	if document doesn't exist this method return
	 * 	<code>null</code>.
	 */
	public Document getDocumentByDescription(String name)
	{
		Enumeration e = data.elements();
		while (e.hasMoreElements())
		{
			DOMInfo current =(DOMInfo)e.nextElement();
			if (current.getDescription().equals(name))
			{
				return current.root;
			}
		}
		return null;
	}

	public Errors getDocumentErrors(Long index)
	{
		return (data.getInfo(index)).errors;
	}

	public Vector getDTDReferals(String loadedDTDName)
	{
		Vector temp=new Vector();
		Enumeration enu=data.elements();
		while(enu.hasMoreElements())
		{
			DOMInfo info=(DOMInfo)enu.nextElement();
			// Collects the descriptions of open documents that use this DTD; every entry needs a
			// non-null dtd.
			if((info.dtd).equals(loadedDTDName))
				temp.add(info.getDescription());
		}
		return temp;
	}

	public void dumpDocument(Long index,String filePath) throws Exception
	{
		DOMInfo tmp=data.getInfo(index);
		tmp.saveToFile(filePath);
	}

	public Long getDumpDocument(String filePath,String fileName,String corpName) throws Exception
	{
		DOMInfo tmpInfo=DocMemory.loadDOM(filePath,fileName,corpName);	//Parse XML file
		return putDocument(tmpInfo);
	}

	public Long putDocument(DOMInfo info) {
		String corpName = info.getCorpusName();
		String docName = info.getDescription();
		// Here the suffix is chosen within the corpus only, and the DOM name is not synchronised
		// with the new description.
		if ((getDocumentByDescription(corpName, docName)) != null) {
			int i = 1;
			while ((getDocumentByDescription(corpName,docName + "(" + i + ")")) != null) {
				i++;
			}
			info.setDescription(info.getDescription() + "(" + i + ")",false);
		}
		data.put(counter, info); //Put DOM into storage table
		// Any undo manager the entry had is replaced by one keyed with the new key.
		info.undo=new UndoManager(counter);
		Long indexes = new Long(counter.longValue());
		counter = new Long(counter.longValue() + 1);
		return indexes;
	}

	/**
	*	Try to load file in DOM tree. The header instructions
	* "name", "time" and "dtd" are read if present. Method ensures
	* that the required dtd exists; if the dtd name retrieved from
	* the document doesn't exist, the user is asked to assign a new one.
	* This method can throw exception if some parsing errors
	* occurred.
	*
	* 	<p>Note that XML header syntax looks like:
	* &lt;?name &lt;document name &gt; ?>
	* &lt;?dtd &lt;name of DTD &gt; ?>
	* &lt;?time &lt;timeStamp &gt; ?>
	* &lt;document
	*
	*  @param filePath Path to specified file.
	*
	*	@param fileName Name of file.
	*
	*	@param corpName Name of corpus.
	*
	*	@return Newly created DOMInfo.
	*
	*	@exception Exception Thrown when couldn't load DOM.
	*/
	public static DOMInfo loadDOM(String filePath,String fileName,String corpName) throws Exception
	{
		return new DOMInfo(corpName,filePath,fileName);
	}

	/**
	 * Get currently selected node, which is marked as "pos" node.
	 * @param corpusKey Corpus key
	 * @return "pos" node or null.
	 */
	public Node getCurrentDocNode(Long corpusKey)
	{
		Node pos = data.getInfo(corpusKey).pos;
		if (pos != null) {
			// A node that is no longer alive is dropped here, so a stale reference is cleared only
			// when it is next read.
			if (!DOMUtils.isAlive(pos)) {
				data.getInfo(corpusKey).pos = null;
				return null;
			}
			else {
				return pos;
			}
		}
		return null;
	}

	/**
	 * Try to update  "pos" node of the specified corpus. No updating will
	 * perform, if "pos" node isn't member of specified corups.
	 * @param corpusKey Corpus key
	 * @param newPos "pos" node
	 */
	public void updateCurrentDocNode(Long corpusKey, Node newPos)
	{
		// Ownership is checked by the identity of the owner document; newPos must be non-null.
		if (data.getInfo(corpusKey).root != newPos.getOwnerDocument()) {
			return;
		}
		else {
			data.getInfo(corpusKey).pos = newPos;
		}
	}

    public long getDocumentTimeStamp(String corpName, String docName) {
		Long key = getDocumentIndex(corpName, docName);

		// Open documents report their in-memory stamp. Otherwise the document manager's stored
		// stamp is used, or -1 if it is missing or not a number.
		if (key == null) {
	    	try {
				return Long.parseLong(DocumentManager.getManager().getDocTimeStamp(corpName, docName));
			} catch (Exception e) {}
			return -1;
		}
        else {
			return data.getInfo(key).getTimeStamp();
		}
    }
}
