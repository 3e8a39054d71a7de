package clark.memory;

import clark.choosers.DTDChooser;
import clark.common.NodeFilter;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.ExternalProcessor;
import clark.editor.undo.UndoManager;
import clark.internalFiles.DocumentManager;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.loader.XMLParser;
import clark.loader.XMLReader;
import clark.newDOM.ClarkDocument;
import clark.statistics.NodeInfo;
import clark.validator.Errors;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.LinkedList;

/**
*	Holds a document tree together with its DTD name, document type,
*	description, history (undoManager), errors and other properties
*	related to the document.
*/
public class DOMInfo {
	public short type = -1;
	public Document root;
	public ExternalProcessor manager = null;
	public String dtd, docType;
	private String description;
	private String corpusName;
	private String locationPath;
	public UndoManager undo;
	public Errors errors;
	private boolean isModified = false;
    private long timeID = 0;
	private LinkedList searchResult = null;
	public int searchPos = -1;
	private String xpathQuery = null;
	public NodeFilter searchFilter = null;
	public Node pos = null;



	/**
	 *
	 *	Getter for serch result.
	 *
	 *	@return Container for search result.
	 */
	public LinkedList getSearchResult() {
		return searchResult;
	}
	/**
	 *
	 * Getter for xpath query string
	 *
	 * @return xpath query string.
	 */
	public String getXPathQuery() {
		return xpathQuery;
	}
	/**
	 *
	 *	Setter for search result.
	 *
     *	@param search Container for search result.
	 */
	public void setSearchResult(LinkedList search) {
		searchResult = search;
	}
	/**
	 *
	 * Setter for xpath query string
	 *
     * @param query xpath query string.
	 */
	public void setXPathQuery(String query) {
		this.xpathQuery = query;
	}
	/**
	 * Constructor for <code>DOMInfo</code> class.
	 * Initializes all properties to default values.
	 */
	DOMInfo() {
		root = null;
		dtd = null;
		docType = null;
		description = "";
		corpusName = "Root";
		locationPath = null;
		undo = null;
		errors = new Errors();
		// Stamped with the creation time; the file-loading constructor takes its stamp from the
		// document manager or the file header instead.
		timeID = System.currentTimeMillis();
	}

	/**
	*	Constructor for <code>DOMInfo</code> class.
	*	It initializes all properties with values from the XML file
	*	and its header (the "&lt;?..." processing instructions); if some
	*	anomaly occurred then an exception is thrown with details
	*	about the error.
	*
	*	 @param corpName Corpus where the document is placed.
	*
	*	 @param filePath Path of the XML file.
	*
	*	 @param fileName Name given to the document.
	*
	*	 @exception Exception Can't open or parse specified XML file.
	*/

	@SuppressWarnings("unchecked")
	public DOMInfo(String corpName, String filePath, String fileName) throws Exception {
		corpusName = corpName;
		locationPath = null;
		boolean old = false;
		FileInputStream inputStream = new FileInputStream(filePath);
		// Only the first byte is read here. At end of stream read() returns -1, which this cast
		// turns into (char)-1; the comparisons with (char)-1 below rely on that.
		char ahead = (char) inputStream.read();
		
		// A file of zero or one byte is rejected here, since nothing remains after the first read.
		if (inputStream.available() == 0) {
			inputStream.close();
			throw new Exception("File is corupted!");
		}
		
    	// A first byte below 254 selects the older layout: a description line, a DTD-name line,
    	// then anything up to a '*'. Otherwise one more byte is skipped. In both layouts the
    	// remaining bytes are decoded as UTF-16BE.
    	if (ahead < (char)254) {
			old = true;
			StringBuffer tmp = new StringBuffer();
			tmp.append(ahead);
			ahead = (char) inputStream.read();
			while (ahead != '\n' && ahead != '\r' && ahead != (char)-1) {
				tmp.append(ahead);
				ahead = (char) inputStream.read();
			}	
			if (ahead == (char)-1) {
				inputStream.close();

				throw new Exception("Invalid file format!");
			}
			// Reads past the line terminator; a second terminator character, as in CRLF, is
			// skipped too.
			ahead = (char) inputStream.read();
			description = tmp.toString();
			tmp = new StringBuffer();
			if (ahead == '\r' || ahead == '\n') {
				ahead = (char) inputStream.read();
			}
			while (ahead != '\n' && ahead != '\r' && ahead != (char)-1) {
				tmp.append(ahead);		//Read DTD name
				ahead = (char) inputStream.read();
			}	
			if (ahead == (char)-1) {
				inputStream.close();

				throw new Exception("Invalid file format!");
			}
			dtd = tmp.toString();

			// The XML body starts right after the first '*'.
			while (ahead != '*' && ahead != (char)-1) {		//Skip up to '*'
				ahead = (char) inputStream.read();
			}
			if (ahead == (char)-1) {
				inputStream.close();

				throw new Exception("Invalid file format!");
			}
   		}
    	else {
			inputStream.read();
		}
		String content = "";
		byte temp[] = new byte[inputStream.available()];
		new DataInputStream(inputStream).readFully(temp);
		inputStream.close();
		content = XMLReader.readAsUTF16BE(temp).trim();
		Hashtable fileInfo = new Hashtable();		//Contain file info : description,time ...
		XMLParser parser = new XMLParser();		//XMLParser instance
	    	// The returned offset is where the body begins; the parse call below starts from
	    	// there.
	    	int start = parser.parseHeader(content,fileInfo);
		root = Loader.getEmptyDocument();

		if (!old) {
			// Newer files carry the DTD name in a dtd processing instruction; older ones give it
			// on the second line.
			dtd = (String)fileInfo.get("<?dtd");
		}
		
    	// An unknown or uncompiled DTD is first restored; if that fails the user picks one, and
    	// cancelling yields null.
    	if ((dtd == null) || !ClarkEditor.MEMORY.dtdManager.isDTDCompiled(dtd)) {
			if (!ClarkEditor.MEMORY.dtdManager.restoreDTD(dtd)) {
	    		dtd = new DTDChooser(dtd + " not found! Choose a new DTD for " + description +" :").showDialog();
			}
		}
		
		if (dtd == null) {
			throw new Exception("Loading canceled!");
		}
		
    	String tmpDTDName = DocumentManager.getManager().getDocDTDName(corpName, fileName);
	    	
		// The DTD name recorded by the document manager overrides the one read from the file.
		if (!tmpDTDName.equals(dtd)) {
			dtd = tmpDTDName;
		}
		
    	((ClarkDocument)root).setDoctype(dtd);

		docType = (String)fileInfo.get("DOCTYPE");
		
    	// Without a DOCTYPE in the header, the DTD's default doctype is used.
    	if (docType == null) {
			docType = ClarkEditor.MEMORY.dtdManager.getDoctypeOfDTD(dtd);
		}

        parser.parse(root,content,null,start);

		if (!old) {
	        description = (String)fileInfo.get("<?name");

			String posPath = (String) fileInfo.get("<?pos");
			
			try {
				// The document manager's stamp comes first. A failure leaves timeID at 0, and only
				// then is the header's time tried; if both fail the stamp stays 0.
				timeID = Long.parseLong(DocumentManager.getManager().getDocTimeStamp(corpName, fileName));
			} catch (Exception e) {}
			
        	if (timeID == 0) {
				try {
					timeID = Long.parseLong((String)fileInfo.get("<?time"));
				} catch (Exception e) {
				}
			}
			
			if (posPath != null) {
				try {
					// The saved position is an XPath evaluated from the document element. The
					// first match wins, and a parse error leaves pos null.
					LinkedList list = MainXPath.processXPath(posPath, this.root.getDocumentElement());
					
					if (list.size() > 0) {
						pos = (Node) list.getFirst();
					}
				} catch (ParseException e) {}
			}	
		}
	    	
		if (description == null) {
			description = "untitled";
		}
	    	
		// No undo history yet; DocMemory.putDocument assigns one once the entry has a key.
		undo = null;
		errors = new Errors();

		// Whatever the file declared, the description always ends up equal to fileName.
		if (!description.equals(fileName)) {
			description = fileName;
		}
	    	
		root.setName(description);
		root.setCorpusName(corpName);
	}

	/**
	*	Constructor for <code>DOMInfo</code> class.
	*	Initializes properties with the parameters.
	*
	*	 @param r Input tree.
	*	 @param d Input dtd.
	*	 @param dT Input document type.
	*	 @param n Input name.
	*	 @param u Input history.
	*	 @param e Input errors.
	*/

	public DOMInfo(Document r, String d, String dT, String n, UndoManager u, Errors e) {
		root = r;
		dtd = d;
		docType = dT;
		description = n;
		corpusName = "Root";
		undo = u;
		locationPath = null;
		errors = e;
		if (d	!= null) {
			((ClarkDocument)root).setDoctype(d);
		}
		root.setCorpusName(corpusName);
		root.setName(description);
        timeID = System.currentTimeMillis();
	}
	/**
	*	Dumps tree to XML file with specified name. Also dumps
	*	description, time, dtd and position info.
	*
	*	 @param filePath File/path name.
	*
	*	 @exception Exception Can't open file.
	*/

	public void saveToFile(String filePath) throws Exception {
		File file = new File(filePath);
		file.delete();
		FileOutputStream outputStream = new FileOutputStream(file);
		PrintStream out = new PrintStream(outputStream);
		Element element = root.getDocumentElement();
		// Written before the document element in the order name, dtd, time, pos; the file-loading
		// constructor reads these back from the header.
		root.insertBefore(root.createProcessingInstruction("name",description),element);
		root.insertBefore(root.createProcessingInstruction("dtd",dtd),element);
		root.insertBefore(root.createProcessingInstruction("time", Long.toString(System.currentTimeMillis())),element);
		if (pos != null) {
			try {
			// If the path cannot be computed, the pos instruction is left out.
			String posPath = NodeInfo.evalXPathExpr(pos);
			root.insertBefore(root.createProcessingInstruction("pos",posPath),element);
			} catch (NullPointerException e) {
			}
		}
		DOMPrinter.printDOM(root, out, null, docType, DefaultFileFilter.UTF_16BE);
		out.close();
		// Remove the processing instructions added above
		while (root.getFirstChild() != null) {
			if (root.getFirstChild().getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
				root.removeChild(root.getFirstChild());
			}
			else {
				break;
			}
		}
	}

	/**
	 * Any call, even one with an unchanged flag, refreshes the timestamp.
	 */
	public void setModified(boolean f) {
	    	isModified = f;
        	timeID = System.currentTimeMillis();
	}

    public long getTimeStamp() {
        return timeID;
    }

	public boolean isModified() {
		return isModified;
	}
	/**
	*	Setter for description.
	*
	*	 @param description Description.
   *
   *  @param sync Flag to indicate if name must be synchronized with
   *  name stored into DOM.
	 */
	public void setDescription(String description, boolean sync) {
		this.description = description;
    	// Without sync, the name held by the DOM keeps its old value.
    	if (sync) {
			root.setName(description);
		}
	}
	/**
	*	Getter for description.
	*
	*	 @return Description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Setter for corpus name.
	 * @param corpusName Corpus name
	 */
	public void setCorpusName(String corpusName) {
		this.corpusName = corpusName;
	}

	/**
	 * Getter for corpus name.
	 *
	 * @return Corpus name.
	 */
	public String getCorpusName() {
		return this.corpusName;
	}

	/**
	 * Setter for location path.
	 * @param locationPath Location path
	 */
	public void setLocationPath(String locationPath) {
		this.locationPath = locationPath;
	}

	/**
	 * Getter for location path.
	 *
	 * @return Location path.
	 */
	public String getLocationPath() {
		return this.locationPath;
	}

}
