package clark.multiApply;

import clark.editor.ClarkEditor;
import clark.internalFiles.AbstractDocumentManager;
import clark.internalFiles.DocumentManager;
import clark.w3c.dom.Element;
import clark.xpath.MainXPath;

/**
 * static functions describing some properties of the tools
 */
public class SIProvider {

	/* return true if you want to disable the union option */
	public static boolean getDisableUnion(int modus) {
		// Checked first, so Extract never disables union. Concordance, Statistics, MultiQueryEx
		// and unknown IDs also fall through to false.
		if (modus == MDefs.DIALOG_EXTRACT) //never
			return false;
		if (modus == MDefs.DIALOG_SORT) // for Sort (for all only query)
			return true;
		if (modus == MDefs.DIALOG_MULTIQUERY) // for MultiQuery (for all only query)
			return true;
		if (modus == MDefs.DIALOG_REPLACE) // for REPLACE XPath or RegEX (for all only query)
			return true;
		if (modus == MDefs.DIALOG_XSLT) // for XSLT (for all only query)
			return true;
		if (modus == MDefs.DIALOG_XPATH_TRANSFORMATION) // for XPathTransformation (for all only query)
			return true;
		if (modus == MDefs.DIALOG_ENTITY_CONVERTER) // for EntityConveter (for all only query)
			return true;
		if (modus == MDefs.DIALOG_GRAMMAR) // for Grammar (for all only query)
			return true;
		if (modus == MDefs.DIALOG_GRAMMAR_GROUP) // for GrammarGroup (for all only query)
			return true;
		if (modus == MDefs.DIALOG_CONSTRAINTS) // for Constraints (for all only query)
			return true;
		
		if (modus == MDefs.DIALOG_INSERT_ATTRIBUTE) // for InsertAttribute (for all only query)
			return true;
		if (modus == MDefs.DIALOG_INSERT_CHILD) // for InsertChild (for all only query)
			return true;
		if (modus == MDefs.DIALOG_INSERT_PARENT) // for InsertParent (for all only query)
			return true;
		if (modus == MDefs.DIALOG_INSERT_SIBLING) // for InsertSibling (for all only query)
			return true;
		if (modus == MDefs.DIALOG_REMOVE) // for REMOVE (for all only query)
			return true;
		if (modus == MDefs.DIALOG_RENAME) // for Rename (for all only query)
			return true;
		
		if (modus == MDefs.DIALOG_NN) // for NeuralNetwork (for all only query)
			return true;
		
		
		return false;
	}

	/* return true if you want to disable the dtd option */
	public static boolean getDisableDTD(int modus) {
		// Unlike union, MultiQuery, XSLT and XPathTransformation keep the DTD option here, as do
		// Concordance, Statistics, MultiQueryEx and unknown IDs.
		if (modus == MDefs.DIALOG_EXTRACT) //never
			return false;	
		if (modus == MDefs.DIALOG_SORT) // for Sort (for all only query)
			return true;
		if (modus == MDefs.DIALOG_REPLACE) // for REPLACE XPath or RegEX (for all only query)
			return true;
		if (modus == MDefs.DIALOG_ENTITY_CONVERTER) // for EntityConverter (for all only query)
			return true;
		if (modus == MDefs.DIALOG_GRAMMAR) // for Grammar (for all only query)
			return true;
		if (modus == MDefs.DIALOG_GRAMMAR_GROUP) // for GrammarGroup (for all only query)
			return true;
		if (modus == MDefs.DIALOG_CONSTRAINTS) // for Constraints (for all only query)
			return true;
		if (modus == MDefs.DIALOG_INSERT_ATTRIBUTE) // for InsertAttribute (for all only query)
			return true;
		if (modus == MDefs.DIALOG_INSERT_CHILD) // for InsertChild (for all only query)
			return true;
		if (modus == MDefs.DIALOG_INSERT_PARENT) // for InsertParent (for all only query)
			return true;
		if (modus == MDefs.DIALOG_INSERT_SIBLING) // for InsertSibling (for all only query)
			return true;
		if (modus == MDefs.DIALOG_REMOVE) // for REMOVE (for all only query)
			return true;
		if (modus == MDefs.DIALOG_RENAME) // for Rename (for all only query)
			return true;
		
		if (modus == MDefs.DIALOG_NN) // for NeuralNetwork (for all only query)
			return true;
			
		return false;
	}

	/* return true if you want to enable the overwrite option */
	public static boolean canOverwrite(int modus) {
		// Concordance, Extract, Statistics and IDs 103-106 fall through to false.
		if(modus == MDefs.DIALOG_SORT) // for Sort (for all only query)
			return true;
		if (modus == MDefs.DIALOG_EXTRACT) //Extract
			return false;
		if (modus == MDefs.DIALOG_MULTIQUERY) // for MultiQuery (for all only query)
			return true;
		
		if(modus == MDefs.DIALOG_MULTIQUERY_EX) // for MultiQueryEx (for all only query)
		    return true;

		if (modus == MDefs.DIALOG_REPLACE) // for REPLACE XPath or RegEX (for all only query)
			return true;
		if (modus == MDefs.DIALOG_XSLT) // for XSLT (for all only query)
			return true;
		if (modus == MDefs.DIALOG_XPATH_TRANSFORMATION) // for XPathTransformation (for all only query)
			return true;
		if (modus == MDefs.DIALOG_ENTITY_CONVERTER) // for EntityConveter (for all only query)
			return true;
		if (modus == MDefs.DIALOG_GRAMMAR) // for Grammar (for all only query)
			return true;
		if (modus == MDefs.DIALOG_GRAMMAR_GROUP) // for GrammarGroup (for all only query)
			return true;
		if (modus == MDefs.DIALOG_CONSTRAINTS) // for Constraints (for all only query)
			return true;
		if (modus == MDefs.DIALOG_INSERT_ATTRIBUTE) // for InsertAttribute (for all only query)
			return true;
		if (modus == MDefs.DIALOG_INSERT_CHILD) // for InsertChild (for all only query)
			return true;
		if (modus == MDefs.DIALOG_INSERT_PARENT) // for InsertParent (for all only query)
			return true;
		if (modus == MDefs.DIALOG_INSERT_SIBLING) // for InsertSibling (for all only query)
			return true;
		if (modus == MDefs.DIALOG_REMOVE) // for REMOVE (for all only query)
			return true;
		if (modus == MDefs.DIALOG_RENAME) // for Rename (for all only query)
			return true;
		
		if (modus == MDefs.DIALOG_NN) // for NeuralNetwork (for all only query)
			return true;
		
		
	    return false;
	}

	/* return an extension-sufix-string */
	public static String getExtensionSufix(int tool) {
		// For tool 14 this gives "-sort-", and an unknown ID gives "--".
		StringBuffer erg = new StringBuffer(100);
		String toolName = SIProvider.getDefaultToolName(tool);
		toolName = toolName.toLowerCase();
		erg.append("-").append(toolName).append("-");
		return (erg.toString());
	}

	/* return default tool name */
	public static String getDefaultToolName(int tool) {
		// Unknown IDs give "". Both 5 and 105 give "Grammar".
		String erg = "";

		switch (tool) {
		case MDefs.DIALOG_CONCORDANCE:
			erg = "Concordance";
			break;
		case MDefs.DIALOG_CONSTRAINTS:
			erg = "Constraints";
			break;
		case MDefs.DIALOG_ENTITY_CONVERTER:
			erg = "EntityConverter";
			break;
		case MDefs.DIALOG_EXTRACT:
			erg = "Extract";
			break;
		case MDefs.DIALOG_GRAMMAR:
			erg = "Grammar";
			break;
		case MDefs.DIALOG_GRAMMAR_GROUP:
			erg = "GrammarGroup";
			break;
		case MDefs.DIALOG_INSERT_ATTRIBUTE:
			erg = "InsertAttribute";
			break;
		case MDefs.DIALOG_INSERT_CHILD:
			erg = "InsertChild";
			break;
		case MDefs.DIALOG_INSERT_PARENT:
			erg = "InsertParent";
			break;
		case MDefs.DIALOG_INSERT_SIBLING:
			erg = "InsertSibling";
			break;
		case MDefs.DIALOG_REMOVE:
			erg = "Remove";
			break;
		case MDefs.DIALOG_RENAME:
			erg = "Rename";
			break;
		case MDefs.DIALOG_REPLACE:
			erg = "TextReplace";
			break;
		case MDefs.DIALOG_SORT:
			erg = "Sort";
			break;
		case MDefs.DIALOG_STATISTIC:
			erg = "Statistics";
			break;
		case MDefs.DIALOG_XSLT:
			erg = "XSLT";
			break;
		case MDefs.DIALOG_XPATH_TRANSFORMATION:
			erg = "XPathTransformation";
			break;
		case MDefs.DIALOG_MULTIQUERY:
			erg = "MultiQuery";
			break;
		case MDefs.DIALOG_MULTIQUERY_EX:
			erg = "MultiQueryEx";
			break;
		case MDefs.DIALOG_ADD_MULTIQUERY:
			erg = "AllQueries";
			break;
			
		case MDefs.DIALOG_DOCUMENT_MANAGER: //compatible name space
			erg = "Document";
			break;
			
		case MDefs.DIALOG_GRAMMAR_MANAGER:
			erg = "Grammar";
			break;
			
		case MDefs.DIALOG_VALUE_CONSTRAINTS_MANAGER:
			erg = "Value Constraint";
			break;
			
		case MDefs.DIALOG_NN:
			erg = "NeuralNetwork";
			break;
			
		default:
			erg = "";
		}

		return (erg);
	}

	/**
	 * Case-insensitive and not the inverse of getDefaultToolName. "XPath Statistics" also gives
	 * 15, "Queries" and "AllQueries" both give 103, 104 comes from "Root" and 105 from "Grammars".
	 * Unknown names give -1, and tool must not be null.
	 */
	public static int getToolID(String tool) {
		if (tool.equalsIgnoreCase("Statistics"))
			return MDefs.DIALOG_STATISTIC;
		else if (tool.equalsIgnoreCase("XPath Statistics")) 
			return MDefs.DIALOG_STATISTIC;
		else if (tool.equalsIgnoreCase("Concordance")) 
			return MDefs.DIALOG_CONCORDANCE;
		else if (tool.equalsIgnoreCase("Extract"))
			return MDefs.DIALOG_EXTRACT;
		else if (tool.equalsIgnoreCase("Sort"))
			return MDefs.DIALOG_SORT;
		else if (tool.equalsIgnoreCase("TextReplace"))
			return MDefs.DIALOG_REPLACE;
		else if (tool.equalsIgnoreCase("Remove"))
			return MDefs.DIALOG_REMOVE;
		else if (tool.equalsIgnoreCase("Grammar"))
			return MDefs.DIALOG_GRAMMAR;
		else if (tool.equalsIgnoreCase("GrammarGroup"))
			return MDefs.DIALOG_GRAMMAR_GROUP;
		else if (tool.equalsIgnoreCase("Constraints"))
			return MDefs.DIALOG_CONSTRAINTS;
		else if (tool.equalsIgnoreCase("Rename")) 
			return MDefs.DIALOG_RENAME;
		else if (tool.equalsIgnoreCase("EntityConverter"))
			return MDefs.DIALOG_ENTITY_CONVERTER;
		else if (tool.equalsIgnoreCase("XSLT"))
			return MDefs.DIALOG_XSLT;
		else if (tool.equalsIgnoreCase("XPathTransformation"))
			return MDefs.DIALOG_XPATH_TRANSFORMATION;
		
		else if(tool.equalsIgnoreCase("MultiQuery"))
			return MDefs.DIALOG_MULTIQUERY;
		else if(tool.equalsIgnoreCase("MultiQueryEx"))
			return MDefs.DIALOG_MULTIQUERY_EX;
		
		else if (tool.equalsIgnoreCase("InsertAttribute"))
			return MDefs.DIALOG_INSERT_ATTRIBUTE;
		else if (tool.equalsIgnoreCase("InsertChild"))
			return MDefs.DIALOG_INSERT_CHILD;
		else if (tool.equalsIgnoreCase("InsertParent"))
			return MDefs.DIALOG_INSERT_PARENT;
		else if (tool.equalsIgnoreCase("InsertSibling"))
			return MDefs.DIALOG_INSERT_SIBLING;
		else if (tool.equalsIgnoreCase("AllQueries"))
			return MDefs.DIALOG_ADD_MULTIQUERY;
		else if (tool.equalsIgnoreCase("Root"))  //compatible name space
			return MDefs.DIALOG_DOCUMENT_MANAGER;   
		else if (tool.equalsIgnoreCase("Grammars")) 
			return MDefs.DIALOG_GRAMMAR_MANAGER;   
		else if (tool.equalsIgnoreCase("Value Constraints")) 
			return MDefs.DIALOG_VALUE_CONSTRAINTS_MANAGER;   
		else if (tool.equalsIgnoreCase("NeuralNetwork"))
			return MDefs.DIALOG_NN;
		else if (tool.equalsIgnoreCase("Queries"))
			return MDefs.DIALOG_ADD_MULTIQUERY;
		return -1;
	}

	/**
	 * get the corresponding tool folder in the document-manager
	 * @param xpath name of the tool
	 * @return the tool folder element
	 */

	public static  Element getToolFolder(String xpath){
		  // "AllQueries" selects the Queries folder itself; any other name selects its subfolder.
		  // The XPath must match at least one node, since the first match is returned.
		  String erg = "";
		  if (xpath.equals("AllQueries"))
			  erg = "/Corpuses/fileGroup[@name=\"Root\"]/fileGroup[@name=\"SYSTEM\"]/fileGroup[@name=\"Queries\"]";
		  else	  
			  erg = "/Corpuses/fileGroup[@name=\"Root\"]/fileGroup[@name=\"SYSTEM\"]/fileGroup[@name=\"Queries\"]/fileGroup[@name=\""+xpath+"\"]";

		return ((Element) MainXPath.processXPath(erg,DocumentManager.getManager().getIndex()).get(0));
	}


	/**
	 * get the corresponding tool-folder of a corpus in the document-manager
	 * @param corpus name of the corpus, "Root" is used if it is unknown
	 * @param xpath name of the tool
	 * @return the tool folder element
	 */
	public static  Element getToolFolder(String corpus, String xpath){
		// A corpus DocumentManager has no info for falls back to "Root".
		String wissenschaftlicher = DocumentManager.getManager().getDocsInfo(corpus)==null?"Root":corpus;
		String erg="";
		if (xpath.equals("AllQueries"))
		  	erg = "/Corpuses/fileGroup[@name=\""+wissenschaftlicher+"\"]/fileGroup[@name=\"SYSTEM\"]/fileGroup[@name=\"Queries\"]";          
		else	  
			erg= "/Corpuses/fileGroup[@name=\""+wissenschaftlicher+"\"]/fileGroup[@name=\"SYSTEM\"]/fileGroup[@name=\"Queries\"]/fileGroup[@name=\""+xpath+"\"]";          

		return ((Element) MainXPath.processXPath(erg,DocumentManager.getManager().getIndex()).get(0));
	  }
	  
 	public static String getDefaultCurrentToolGroup(int toolID) {
 		if(toolID == MDefs.DIALOG_DOCUMENT_MANAGER)
 		  	return "/Corpuses/fileGroup[@name=\"Root\"]";
 		if(toolID == MDefs.DIALOG_GRAMMAR_MANAGER)
		  	return "/Corpuses/fileGroup[@name=\"Grammars\"]";
 		if(toolID == MDefs.DIALOG_VALUE_CONSTRAINTS_MANAGER)
		  	return "/Corpuses/fileGroup[@name=\"Value Constraints\"]";
 		if(toolID == MDefs.DIALOG_ADD_MULTIQUERY)
 			return "/Corpuses/fileGroup[@name=\"Root\"]/fileGroup[@name=\"SYSTEM\"]/fileGroup[@name=\"Queries\"]";
		return "/Corpuses/fileGroup[@name=\"Root\"]/fileGroup[@name=\"SYSTEM\"]/fileGroup[@name=\"Queries\"]/fileGroup[@name=\""+SIProvider.getDefaultToolName(toolID)+"\"]";
 	}

 	/**
 	 * Keys 1 and 4 give "Root", 2 "Grammars", 3 "Value Constraints", and anything else null.
 	 */
 	public static String getDefaultCorpusName(int toolID){
 		if(toolID==AbstractDocumentManager.DOCUMENT_MANAGER)
 			return "Root";
 		else if(toolID==AbstractDocumentManager.GRAMMAR_MANAGER)
 			return "Grammars";
 		else if(toolID==AbstractDocumentManager.CONSTRAINT_MANAGER)
 			return "Value Constraints";
 		else if(toolID==AbstractDocumentManager.QUERY_MANAGER)
 			return "Root";
 		return null;
 	}
 	   
 	public static int getDefaultSelectedTab(){
 		return 0;
	}
	
	public static String[] getToolsList(){
		// The list order is not ID order: Sort and Statistics come before TextReplace, and
		// XPathTransformation is last but the optional one. Index 19 exists only when
		// useNeuralNetwork is set.
		String[] tempOut = new String[ClarkEditor.useNeuralNetwork?20:19];
		tempOut[0] = getDefaultToolName(MDefs.DIALOG_CONCORDANCE); 
		tempOut[1] = getDefaultToolName(MDefs.DIALOG_CONSTRAINTS);
		tempOut[2] = getDefaultToolName(MDefs.DIALOG_ENTITY_CONVERTER);
		tempOut[3] = getDefaultToolName(MDefs.DIALOG_EXTRACT);
		tempOut[4] = getDefaultToolName(MDefs.DIALOG_GRAMMAR);
		tempOut[5] = getDefaultToolName(MDefs.DIALOG_GRAMMAR_GROUP);
		tempOut[6] = getDefaultToolName(MDefs.DIALOG_INSERT_ATTRIBUTE);
		tempOut[7] = getDefaultToolName(MDefs.DIALOG_INSERT_CHILD);
		tempOut[8] = getDefaultToolName(MDefs.DIALOG_INSERT_PARENT);
		tempOut[9] = getDefaultToolName(MDefs.DIALOG_INSERT_SIBLING);
		tempOut[10] = getDefaultToolName(MDefs.DIALOG_REMOVE);
		tempOut[11] = getDefaultToolName(MDefs.DIALOG_RENAME);
		tempOut[12] = getDefaultToolName(MDefs.DIALOG_SORT);
		tempOut[13] = getDefaultToolName(MDefs.DIALOG_STATISTIC);
		tempOut[14] = getDefaultToolName(MDefs.DIALOG_REPLACE);
		tempOut[15] = getDefaultToolName(MDefs.DIALOG_XSLT);
		tempOut[16] = getDefaultToolName(MDefs.DIALOG_MULTIQUERY);
		tempOut[17] = getDefaultToolName(MDefs.DIALOG_MULTIQUERY_EX);
		tempOut[18] = getDefaultToolName(MDefs.DIALOG_XPATH_TRANSFORMATION);
		if (ClarkEditor.useNeuralNetwork)
		    tempOut[19] = getDefaultToolName(MDefs.DIALOG_NN);
		return tempOut;
	}

	public static String getDefaultResultToolFolder(String tool) {
		StringBuffer temp = new StringBuffer(100);
		// A null tool gives "[Root] SYSTEM : Results", and "Sort" gives "[Root] SYSTEM : Results :
		// Sort".
		temp.append("[Root] SYSTEM : Results");
		if(tool != null)
			temp.append(" : ").append(tool);
		return temp.toString();
	}

    public static String getDefaultResultFolder(int tool) {
    	return getResultFolder("Root", tool);
    }
    
    /**
     * ("Root", 14) gives "[Root] SYSTEM : Results : Sort".
     */
    public static String getResultFolder(String corpusName, int tool) {
        StringBuffer temp = new StringBuffer(100);
        temp.append("[").append(corpusName).append("] ");
        temp.append("SYSTEM : Results");
        temp.append(" : ").append(getDefaultToolName(tool));
		return temp.toString();
	}
    
    public static String getQueryFolder(String corpusName, int tool) {
    	return getQueryFolder(corpusName, getDefaultToolName(tool));
    }
    
    /**
     * ("Root", "Sort") gives "[Root] SYSTEM : Queries : Sort".
     */
    public static String getQueryFolder(String corpusName, String toolName) {
        StringBuffer temp = new StringBuffer(100);
        temp.append("[").append(corpusName).append("] ");
        temp.append("SYSTEM : Queries");
        temp.append(" : ").append(toolName);
		return temp.toString();
	}
    
    public static String getQueryFolder(String corpusName) {
        StringBuffer temp = new StringBuffer(100);
        temp.append("[").append(corpusName).append("] ");
        temp.append("SYSTEM : Queries");
		return temp.toString();
	}
}
