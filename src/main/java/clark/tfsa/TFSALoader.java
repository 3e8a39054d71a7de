package clark.tfsa;

import clark.editor.ClarkEditor;
import clark.internalFiles.AbstractDocumentManager;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.GrammarDocumentManager;
import clark.loader.Loader;
import clark.multiApply.InitUtil;
import clark.multiApply.MDefs;
import clark.multiApply.SIProvider;
import clark.tfsa.tfsaio.TFSAIOManager;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.xpath.MainXPath;

/**
 * This object provides functionality for loading TFSA between
 * the two models - the Memory model and the DOM model
 */
public class TFSALoader {
	
	// The manager of the grammar documents
	private static GrammarDocumentManager gramDocManager;
	/**
	 * Created afresh by each loadTFSA call and set to null by killStaticFields, so getResultBuff
	 * only works between those two points.
	 */
	private static StringBuffer result;

	/**
	 * This method is used for loading TFSA - the DOM Format of TFSA is converted into
	 * Memory Format and optionally the function <code>compileGrammar</code> is called.
	 * @param corpusName The name of the corpus of the grammar document
	 * @param name The name of the grammar document - this document is
	 *             created in case of successful conversion
	 * @param path The path passed to the grammar manager when saving
	 * @param dom The DOM representation of TFSA
	 * @param compile Is a flag - if <code>true</code> after the conversion the grammar
	 *        is compiled into machine format
	 * @param i The index of converted grammar
	 * @param tfsaeditordialog The dialog used when saving a found query
	 * @param gdocman The manager of the grammar documents
	 * @param buffer The buffer receiving the result messages
	 * @return <code>true</code> if the conversion is successful, <code>false</code> otherwise  
	 */
	public static boolean loadTFSA(String corpusName, String name, String path, Element dom, 
			boolean compile, int i, TFSAEditorDialog tfsaeditordialog, 
			GrammarDocumentManager gdocman, StringBuffer buffer) {
		
		// The private helpers read the manager and the message buffer from these static fields, so
		// both must be set before loadATFSA runs.
		gramDocManager = gdocman;
		result = new StringBuffer();

		GrammarHolder gh = loadATFSA(corpusName, name, path, dom, i);
		// A null holder means nothing was stored; the messages gathered so far still reach the
		// caller's buffer.
		if (gh == null) {
			buffer.append(result);
			return false;
		}
		
		gramDocManager.setGrammarLeftToRight(corpusName, name, gh.leftToRight);

		// A compile failure only adds messages and marks the grammar uncompiled; the load itself
		// still returns true.
		if (compile) 
			compileGrammar(gh, path, i);

		// XPath test for grammars saved by the older version
		if (MainXPath.processXPath("//xpath|@normalize|@match_order_mode", dom).size() != 0) 
			loadATFSAOldVersion(dom, gh.name, tfsaeditordialog);

		// Copy the messages out before killStaticFields clears the buffer.
		buffer.append(result.toString());
		killStaticFields();
		return true;
	}
	
	
	private static GrammarHolder loadATFSA(String corpusName, String name, String path, Element dom, int i) {
		TFSAIOManager tfsaiomanager = ClarkEditor.MEMORY.getTFSAManager();
		GrammarHolder gh = new GrammarHolder();
		// A non-empty message means the DOM could not be read; nothing is saved and the message is
		// reported under the grammar index.
		String msg = TFSAIO.loadTFSAData(dom, gh, corpusName);
		if (msg.length() != 0) {
			result.append("Grammar "+i+"\nError:\n"+msg);
			return null;
		}
		gh.corpusName = corpusName;
		gh.name = name;
	
		// The memory model is serialised again and stored under the combined corpus and grammar
		// name.
		Element doc = TFSAIO.saveTFSAData(name, gh.data, gh.vars, gh.leftToRight);
		if (!tfsaiomanager.saveTFSAData(DocumentUtils.unifyCorpusAndDoc(corpusName, name), path, doc)) {
			result.append("Error: The system cannot save the grammar to internal file!\n");
			return null;
		}
		
		// The direction is recorded only after the internal file was saved.
		gramDocManager.setGrammarLeftToRight(corpusName, name, gh.leftToRight);

		result.append("Grammar "+i+" loaded with name "+name+"\n");
		return gh;
	}


	private static void compileGrammar(GrammarHolder gh, String path, int i) {
	
		TFSAIOManager tfsaiomanager = ClarkEditor.MEMORY.getTFSAManager();
	
		String corpusName = gh.corpusName;
		String name = gh.name;
		String docName = DocumentUtils.unifyCorpusAndDoc(corpusName, name);
		ClarkEditor.clarkFrame.setStatus("Compiling Grammar: "+docName);
		try {
			// If saving the automaton fails, the compiled flag is left as it was.
			if (!tfsaiomanager.saveTFSAAutomat(docName, path,
					BuildTFSA.createFDA(docName, gh.leftToRight, gh.data, gh.vars))) {
				result.append("The system cannot save the grammar automation to internal file!");
				return;
			}
			result.append("Grammar "+i+" with name "+docName+" is compiled\n");
			gramDocManager.setGrammarIsCompiled(corpusName, name, true); 
		} catch (Exception exc) {
			
			String errorMessage=null;
			
			if(exc instanceof GrammarException){
				// The row is zero-based while XPath positions start at 1, so row 0 is reported as
				// line[1]. Columns 0 to 3 name the LC, RE, RC and RM children; any other column
				// leaves the step name null.
				int line=((GrammarException)exc).row;
				int col=((GrammarException)exc).col;
						
				switch (col){
					case 0 : errorMessage = "LC"; break;
					case 1 : errorMessage = "RE"; break;
					case 2 : errorMessage = "RC"; break;
					case 3 : errorMessage = "RM"; break;
				}
	
				// Messages starting with "Ambiguous" refer to the whole line, so the XPath ends at
				// the line element.
				if (exc.getMessage().startsWith("Ambiguous"))
					result.append("Error during compiling:\n"+exc.getMessage()+"\n" +
						"Defined by XPath: /grammar["+i+"]/line["+(line+1)+"]\n");
				else result.append("Error during compiling:\n"+exc.getMessage()+"\n"+
						"Defined by XPath: /grammar["+i+"]/line["+(line+1)+"]/"+errorMessage+"/text()\n");
					
			} else {
				result.append("Error during compiling:\n"+exc.getMessage()+"\n");
			}
	
			
			gramDocManager.setGrammarIsCompiled(corpusName, name, false);
		}
	
	}

	  
	/**
	 * Turns a query stored inside a grammar file into a separate query document. A read error is
	 * reported in the result text and no query is built or saved.
	 */
	private static void loadATFSAOldVersion(Element dom, String grammarname, TFSAEditorDialog TFSAEDlg) {
	  	SettingsInfo si = new SettingsInfo();
	  	result.append("Grammar Query found!\n");
		try {
			result.append(TFSAIO.readQueryFromDom(dom, si, false));
		} catch (Exception e) {
			e.printStackTrace();
			result.append("Error: The system cannot read the grammar query:\n"+e.getMessage()+"\n");
			return;
		}
		
	  	// set needed informations in the SettingsInfo object:
	    // - corpus name
	    // - grammar name
		si.setCorpusName(SIProvider.getDefaultCorpusName(AbstractDocumentManager.GRAMMAR_MANAGER));
		si.setGrammarName(grammarname);
		
		// get a name for the query document
	    final String corpusName = SIProvider.getDefaultCorpusName(AbstractDocumentManager.DOCUMENT_MANAGER);
		// The corpus used for naming and saving the query comes from index 1, while the settings
		// store the one from index 2.
		String queryname = generateQueryName(corpusName, grammarname);

		// convert the SettingsInfo object into Query DOM representation
		Document queryDoc = Loader.getEmptyDocument();
	    TFSAIO.convertQueryToDom(queryDoc, si);
	    
		// save the query document into internal database
		final String toolName = SIProvider.getDefaultToolName(MDefs.DIALOG_GRAMMAR);
		String name = InitUtil.saveQuery(TFSAEDlg, queryname, 
	    		SIProvider.getQueryFolder(corpusName, toolName), toolName, queryDoc, false);
		
		// A null name from saveQuery means the query was not stored.
		if (name==null) result.append("The system cannot save the query to internal file!\n");
		else result.append("Query saved with name '"+queryname+"'\n");
	}
	  
  	/**
	 * Generates unique Query document name for saving
	 * @param corpusname The name of the corpus
	 * @param grammarname The Grammar name 
	 * @return The unique query name
	 */
	public static String generateQueryName(String corpusname, String grammarname) {
		String queryname = grammarname;
		int qdi = 0;
		// Tries the bare grammar name first, then appends a counter from 0: if "g" and "g[0]" are
		// taken, the result is "g[1]".
		while (DocumentManager.getManager().isAvailable(corpusname, queryname)) {
			queryname = grammarname+"["+qdi+"]";
			qdi++;
		}
		return queryname;
	}

	/**
	 * Gets the result text created during TFSA Load and compilation
	 * @return The result text
	 */ 
	public static String getResultBuff() {
		return result.toString();
	}
	
	public static void killStaticFields() {
		gramDocManager = null;
		result = null;
	}
}
