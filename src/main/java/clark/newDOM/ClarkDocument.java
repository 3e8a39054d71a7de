/*
 * Root node of a tree. It owns itself, builds nodes of each kind with their owner set, and limits
 * its own children to processing instructions plus one element. Tag names, attribute names and
 * attribute values pass through intern tables so that equal strings share one instance. ID
 * tracking is handed to an Indexator that exists only after a doctype change, and corpus index
 * data is loaded lazily by corpus and document name, then tied to the document element.
 */
package clark.newDOM;

import clark.editor.ClarkEditor;
import clark.index.IndexInfo;
import clark.index.RepositoryUtils;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.w3c.dom.Attr;
import clark.w3c.dom.CDATASection;
import clark.w3c.dom.Comment;
import clark.w3c.dom.DOMException;
import clark.w3c.dom.DOMImplementation;
import clark.w3c.dom.Document;
import clark.w3c.dom.DocumentFragment;
import clark.w3c.dom.DocumentType;
import clark.w3c.dom.Element;
import clark.w3c.dom.EntityReference;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.w3c.dom.ProcessingInstruction;
import clark.w3c.dom.Text;

import java.io.Serializable;
import java.util.Hashtable;

public class ClarkDocument extends ClarkNode implements Document,Serializable{
	private DocumentType doctype;
	/**
	 * Each table maps a string to the first equal instance seen, so names and values can be
	 * compared with ==.
	 */
	private Hashtable allAttrValues = new Hashtable();
	private Hashtable allAttrNames = new Hashtable();
	Hashtable allTagNames = new Hashtable();
	private Indexator indexator = null;// It is created only when needed.
	
	/*
	 * The fields below identify the document in its corpus
	 * and hold its index data
	 */
	private String corpusName;
	private String name;	
	/**
	 * Transient, so it is not serialized; getIndexData loads it again on demand.
	 */
	private transient IndexInfo indexData = null;

	public ClarkDocument() {
		// A document is its own owner, so code that walks up to the owner also works at the root.
		ownerDocument = this;
	}

	public DocumentType getDoctype() {
		return doctype;
	}

	public void setDoctype(String dtdName) {
		boolean hadDTDBefore = (doctype != null);

		doctype = new ClarkDocumentType(dtdName);

		// The indexator is built or retargeted only when a doctype was already set; on a first
		// call only the doctype is recorded. After a switch, its ID table is reloaded for the new
		// DTD.
		if (hadDTDBefore){
			if (indexator == null)
				indexator = new Indexator(this, dtdName);
			else
				indexator.setDTD(dtdName);
	
			indexator.reloadIDTable();
		}
	}

	// since we have no implementation methods--null
	public DOMImplementation getImplementation() {
		return null;
	}

	public Element getDocumentElement() {
		if (getFirstChild() != null) {
			ClarkAbstractNode trav = (ClarkAbstractNode)getFirstChild();
			// Scans top-level children in order and returns the first element, skipping any
			// processing instructions before it.
			while (trav != null ){
				if (trav instanceof ClarkElement)
					return (Element)trav;
				trav = trav.nextSibling;
			}
		}
		return null;
	}

	public String getNodeName() {
		return "#document";
	}

	public short getNodeType() {
		return DOCUMENT_NODE;
	}

	public Node cloneNode(boolean deep) {
		ClarkDocument v = new ClarkDocument();
		v.ownerDocument = v;
		// The doctype object is shared with the clone; the intern tables, indexator and corpus
		// fields are not carried over.
		v.doctype = doctype;

		if (deep && getDocumentElement() != null) {
			// never clone the document element's siblings
			v.appendChild(getDocumentElement().cloneNode(deep));
		}
		return v;
	}

	public Element createElement(String tagName) throws DOMException {
		String myTag = getCanonicalTagName(tagName);
		return new ClarkElement(myTag, this);
	}

	public DocumentFragment createDocumentFragment() {
		ClarkDocumentFragment frag = new ClarkDocumentFragment();
		frag.ownerDocument = this;
		return frag;
	}

	public Text createTextNode(String data) {
		if (data == null)
			data = "";

		ClarkText text = new ClarkText(data);
		text.ownerDocument = this;
		return text;
	}

	public Comment createComment(String data) {
		ClarkComment comment = new ClarkComment(data);

		comment.ownerDocument = this;
		return comment;
	}
	
	public CDATASection createCDATASection(String data) {
		if (data == null)
			data = "";

		ClarkCDATASection cdata = new ClarkCDATASection(data);

		cdata.ownerDocument = this;
		return cdata;
	}

	public ProcessingInstruction createProcessingInstruction(String target,
		String data) throws DOMException {

		// A null or empty target is rejected with INVALID_CHARACTER_ERR; null data becomes empty.
		if ((target == null) || (target.length() == 0))
			throw new ClarkDOMException(ClarkDOMException.INVALID_CHARACTER_ERR,
				"illegal target `" + target + "'");
		if (data == null)
			data = "";
		ClarkPI v = new ClarkPI(target, data);

		v.ownerDocument = this;
		return v;
	}

	public Attr createAttribute(String name, String value)
		throws DOMException {
		if (value == null)
			value = "";
		// Name and value are interned. The document is passed as the parent, so the attribute's
		// owner document resolves to this document.
		name = getCanonicalAttrName(name);
		value = getCanonicalAttrValue(value);
		ClarkAttr attr = new ClarkAttr(name, value, this);
		return attr;
	}

	public Attr createAttribute(String name) throws DOMException {
		return createAttribute(name, null);
	}

	public EntityReference createEntityReference(String name)
		throws DOMException {
		ClarkEntityReference r = new ClarkEntityReference(name);
		r.ownerDocument = this;
		return r;
	}

	public NodeList getElementsByTagName(String tagName) {
		// Returns null, not an empty list, when there are no children or no element child.
		if (getFirstChild() == null)
			return null;
		Element doc = getDocumentElement();
		if (doc == null)
			return null;
		return doc.getElementsByTagName(tagName);
	}

	public Node appendChild(Node newChild) throws DOMException {
		// An element is accepted only while every existing child is a processing instruction. For
		// example, children [PI] accept an element, but children [PI, element] reject a second
		// one, and text or comments are always rejected.
		if (newChild instanceof ClarkElement) {
			if (getFirstChild() != null) {
				Node trav = getFirstChild();
				while (trav != null) {
					if (! (trav instanceof ClarkPI)){
						throw new ClarkDOMException(
								ClarkDOMException.HIERARCHY_REQUEST_ERR, "");
					}
					trav = trav.getNextSibling();
				}
			}
		} else if (!(newChild instanceof ClarkPI)) 
			throw new ClarkDOMException(ClarkDOMException.HIERARCHY_REQUEST_ERR, "");
		super.appendChild(newChild);
		return newChild;
	}
	
	public Node insertBefore(Node newChild, Node refChild)
		throws DOMException {
		// Same rule as appendChild; where refChild sits plays no part in the check.
		if (newChild instanceof ClarkElement) {
			if (getFirstChild() != null) {
				ClarkAbstractNode trav = (ClarkAbstractNode)getFirstChild();
				while (trav != null) {
					if (! (trav instanceof ClarkPI)){
						throw new ClarkDOMException(
								ClarkDOMException.HIERARCHY_REQUEST_ERR, "");
					}
					trav = trav.nextSibling;
				}
			}
		} else if (!(newChild instanceof ClarkPI)) 
			throw new ClarkDOMException(ClarkDOMException.HIERARCHY_REQUEST_ERR, "");
		super.insertBefore(newChild, refChild);
		return newChild;
	}
	
	public Object getIDReferals(String id) {
		// Until an indexator exists, ID lookups return null and register and unregister do
		// nothing.
		if (indexator == null)
			return null;
		return indexator.getIDReferals(id);
	}
		
	public void unregisterID(Attr a) {
		if (indexator != null)
			indexator.unregisterID(a);
	}
		
	public void registerID(String newVal, Attr a) {
		if (indexator != null)
			indexator.registerID(newVal, a, true);
	}
	
	// NON-standards methods:
	public String getCanonicalAttrName(String name) {
		return getCanonicalReference(name,allAttrNames );
	}

	public String getCanonicalTagName(String name) {
		return getCanonicalReference(name,allTagNames );
	}
	
	public String getCanonicalAttrValue(String value) {
		return getCanonicalReference(value,allAttrValues );
	}
	
	// This method guarantees FAST comparison of any two equal strings by == 
	private String getCanonicalReference(String s, Hashtable store) {
		// Example: the first "p" is stored as its own key and value, and a later, separate "p"
		// instance finds it and gets the stored one back.
		String org = (String) store.get(s);
		if (org == null) {
			store.put(s, s);
			return s;
		} else
			return org;
	}
	
	public Indexator getIndexator(){
		return indexator;
	}
	
	public void dumpInfo(){
		System.out.println("Tags:" +allTagNames.size() + " attrNames:" + allAttrNames.size() + " attrValues:" + allAttrValues.size()); 
	}

	public String getCorpusName() {
		return corpusName;
	}

	public void setCorpusName(String corpusName) {
		this.corpusName = corpusName;
	}

	public String getName() {
		// An unnamed document reports an empty name, while getIndexData treats a null name as
		// having no index.
		if (name == null)
			return "";
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The result is cached once loaded. On any failure the cache is cleared and the status line
	 * reset; with errorResultsInFailure true the method returns null, otherwise it rethrows.
	 */
	public IndexInfo getIndexData(boolean errorResultsInFailure) throws Exception {
		if (indexData != null)
			return indexData;
		
		if (name == null)
			return null;
		
		try {
			ClarkEditor.clarkFrame.setStatus("Loading index data");
			DocumentManager docManager = DocumentManager.getManager();
			String indexDocName = docManager.getDocIndex(corpusName, name);
			// An unindexed document raises an exception naming the joined corpus and document,
			// which the catch below turns into null or rethrows.
			if (indexDocName == null){
				String docName = DocumentUtils.unifyCorpusAndDoc(corpusName, name);
				throw new Exception("The document ('" + docName + "') is not indexed!");
			}
			
			indexData = new IndexInfo("data/index/" + indexDocName, true);      
			RepositoryUtils.connectToDOM(indexData, getDocumentElement(), errorResultsInFailure);
			ClarkEditor.clarkFrame.clearStatus();
		}
		catch (Exception e){
			ClarkEditor.clarkFrame.clearStatus();
			indexData = null;
			if (errorResultsInFailure)
				return null;
			else
				throw e;
		}
		return indexData;
	}

	public void setIndexData(IndexInfo indexData) {
		this.indexData = indexData;
	}
	
}
