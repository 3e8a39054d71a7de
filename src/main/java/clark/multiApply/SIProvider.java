package clark.multiApply;

import clark.editor.ClarkEditor;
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
		if (modus == 4) //never
			return false;
		if (modus == 14) // for Sort (for all only query)
			return true;
		if (modus == 101) // for MultiQuery (for all only query)
			return true;
		if (modus == 13) // for REPLACE XPath or RegEX (for all only query)
			return true;
		if (modus == 16) // for XSLT (for all only query)
			return true;
		if (modus == 17) // for XPathTransformation (for all only query)
			return true;
		if (modus == 3) // for EntityConveter (for all only query)
			return true;
		if (modus == 5) // for Grammar (for all only query)
			return true;
		if (modus == 6) // for GrammarGroup (for all only query)
			return true;
		if (modus == 2) // for Constraints (for all only query)
			return true;
		
		if (modus == 7) // for InsertAttribute (for all only query)
			return true;
		if (modus == 8) // for InsertChild (for all only query)
			return true;
		if (modus == 9) // for InsertParent (for all only query)
			return true;
		if (modus == 10) // for InsertSibling (for all only query)
			return true;
		if (modus == 11) // for REMOVE (for all only query)
			return true;
		if (modus == 12) // for Rename (for all only query)
			return true;
		
		if (modus == 28) // for NeuralNetwork (for all only query)
			return true;
		
		
		return false;
	}

	/* return true if you want to disable the dtd option */
	public static boolean getDisableDTD(int modus) {
		// Unlike union, MultiQuery, XSLT and XPathTransformation keep the DTD option here, as do
		// Concordance, Statistics, MultiQueryEx and unknown IDs.
		if (modus == 4) //never
			return false;	
		if (modus == 14) // for Sort (for all only query)
			return true;
		if (modus == 13) // for REPLACE XPath or RegEX (for all only query)
			return true;
		if (modus == 3) // for EntityConverter (for all only query)
			return true;
		if (modus == 5) // for Grammar (for all only query)
			return true;
		if (modus == 6) // for GrammarGroup (for all only query)
			return true;
		if (modus == 2) // for Constraints (for all only query)
			return true;
		if (modus == 7) // for InsertAttribute (for all only query)
			return true;
		if (modus == 8) // for InsertChild (for all only query)
			return true;
		if (modus == 9) // for InsertParent (for all only query)
			return true;
		if (modus == 10) // for InsertSibling (for all only query)
			return true;
		if (modus == 11) // for REMOVE (for all only query)
			return true;
		if (modus == 12) // for Rename (for all only query)
			return true;
		
		if (modus == 28) // for NeuralNetwork (for all only query)
			return true;
			
		return false;
	}

	/* return true if you want to enable the overwrite option */
	public static boolean canOverwrite(int modus) {
		// Concordance, Extract, Statistics and IDs 103-106 fall through to false.
		if(modus == 14) // for Sort (for all only query)
			return true;
		if (modus == 4) //Extract
			return false;
		if (modus == 101) // for MultiQuery (for all only query)
			return true;
		
		if(modus == 102) // for MultiQueryEx (for all only query)
		    return true;

		if (modus == 13) // for REPLACE XPath or RegEX (for all only query)
			return true;
		if (modus == 16) // for XSLT (for all only query)
			return true;
		if (modus == 17) // for XPathTransformation (for all only query)
			return true;
		if (modus == 3) // for EntityConveter (for all only query)
			return true;
		if (modus == 5) // for Grammar (for all only query)
			return true;
		if (modus == 6) // for GrammarGroup (for all only query)
			return true;
		if (modus == 2) // for Constraints (for all only query)
			return true;
		if (modus == 7) // for InsertAttribute (for all only query)
			return true;
		if (modus == 8) // for InsertChild (for all only query)
			return true;
		if (modus == 9) // for InsertParent (for all only query)
			return true;
		if (modus == 10) // for InsertSibling (for all only query)
			return true;
		if (modus == 11) // for REMOVE (for all only query)
			return true;
		if (modus == 12) // for Rename (for all only query)
			return true;
		
		if (modus == 28) // for NeuralNetwork (for all only query)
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
		case 1:
			erg = "Concordance";
			break;
		case 2:
			erg = "Constraints";
			break;
		case 3:
			erg = "EntityConverter";
			break;
		case 4:
			erg = "Extract";
			break;
		case 5:
			erg = "Grammar";
			break;
		case 6:
			erg = "GrammarGroup";
			break;
		case 7:
			erg = "InsertAttribute";
			break;
		case 8:
			erg = "InsertChild";
			break;
		case 9:
			erg = "InsertParent";
			break;
		case 10:
			erg = "InsertSibling";
			break;
		case 11:
			erg = "Remove";
			break;
		case 12:
			erg = "Rename";
			break;
		case 13:
			erg = "TextReplace";
			break;
		case 14:
			erg = "Sort";
			break;
		case 15:
			erg = "Statistics";
			break;
		case 16:
			erg = "XSLT";
			break;
		case 17:
			erg = "XPathTransformation";
			break;
		case 101:
			erg = "MultiQuery";
			break;
		case 102:
			erg = "MultiQueryEx";
			break;
		case 103:
			erg = "AllQueries";
			break;
			
		case 104: //compatible name space
			erg = "Document";
			break;
			
		case 105:
			erg = "Grammar";
			break;
			
		case 106:
			erg = "Value Constraint";
			break;
			
		case 28:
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
			return 15;
		else if (tool.equalsIgnoreCase("XPath Statistics")) 
			return 15;
		else if (tool.equalsIgnoreCase("Concordance")) 
			return 1;
		else if (tool.equalsIgnoreCase("Extract"))
			return 4;
		else if (tool.equalsIgnoreCase("Sort"))
			return 14;
		else if (tool.equalsIgnoreCase("TextReplace"))
			return 13;
		else if (tool.equalsIgnoreCase("Remove"))
			return 11;
		else if (tool.equalsIgnoreCase("Grammar"))
			return 5;
		else if (tool.equalsIgnoreCase("GrammarGroup"))
			return 6;
		else if (tool.equalsIgnoreCase("Constraints"))
			return 2;
		else if (tool.equalsIgnoreCase("Rename")) 
			return 12;
		else if (tool.equalsIgnoreCase("EntityConverter"))
			return 3;
		else if (tool.equalsIgnoreCase("XSLT"))
			return 16;
		else if (tool.equalsIgnoreCase("XPathTransformation"))
			return 17;
		
		else if(tool.equalsIgnoreCase("MultiQuery"))
			return 101;
		else if(tool.equalsIgnoreCase("MultiQueryEx"))
			return 102;
		
		else if (tool.equalsIgnoreCase("InsertAttribute"))
			return 7;
		else if (tool.equalsIgnoreCase("InsertChild"))
			return 8;
		else if (tool.equalsIgnoreCase("InsertParent"))
			return 9;
		else if (tool.equalsIgnoreCase("InsertSibling"))
			return 10;
		else if (tool.equalsIgnoreCase("AllQueries"))
			return 103;
		else if (tool.equalsIgnoreCase("Root"))  //compatible name space
			return 104;   
		else if (tool.equalsIgnoreCase("Grammars")) 
			return 105;   
		else if (tool.equalsIgnoreCase("Value Constraints")) 
			return 106;   
		else if (tool.equalsIgnoreCase("NeuralNetwork"))
			return 28;
		else if (tool.equalsIgnoreCase("Queries"))
			return 103;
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
 		if(toolID == 104)
 		  	return "/Corpuses/fileGroup[@name=\"Root\"]";
 		if(toolID == 105)
		  	return "/Corpuses/fileGroup[@name=\"Grammars\"]";
 		if(toolID == 106)
		  	return "/Corpuses/fileGroup[@name=\"Value Constraints\"]";
 		if(toolID == 103)
 			return "/Corpuses/fileGroup[@name=\"Root\"]/fileGroup[@name=\"SYSTEM\"]/fileGroup[@name=\"Queries\"]";
		return "/Corpuses/fileGroup[@name=\"Root\"]/fileGroup[@name=\"SYSTEM\"]/fileGroup[@name=\"Queries\"]/fileGroup[@name=\""+SIProvider.getDefaultToolName(toolID)+"\"]";
 	}

 	/**
 	 * Keys 1 and 4 give "Root", 2 "Grammars", 3 "Value Constraints", and anything else null.
 	 */
 	public static String getDefaultCorpusName(int toolID){
 		if(toolID==1)
 			return "Root";
 		else if(toolID==2)
 			return "Grammars";
 		else if(toolID==3)
 			return "Value Constraints";
 		else if(toolID==4)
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
		tempOut[0] = getDefaultToolName(1); 
		tempOut[1] = getDefaultToolName(2);
		tempOut[2] = getDefaultToolName(3);
		tempOut[3] = getDefaultToolName(4);
		tempOut[4] = getDefaultToolName(5);
		tempOut[5] = getDefaultToolName(6);
		tempOut[6] = getDefaultToolName(7);
		tempOut[7] = getDefaultToolName(8);
		tempOut[8] = getDefaultToolName(9);
		tempOut[9] = getDefaultToolName(10);
		tempOut[10] = getDefaultToolName(11);
		tempOut[11] = getDefaultToolName(12);
		tempOut[12] = getDefaultToolName(14);
		tempOut[13] = getDefaultToolName(15);
		tempOut[14] = getDefaultToolName(13);
		tempOut[15] = getDefaultToolName(16);
		tempOut[16] = getDefaultToolName(101);
		tempOut[17] = getDefaultToolName(102);
		tempOut[18] = getDefaultToolName(17);
		if (ClarkEditor.useNeuralNetwork)
		    tempOut[19] = getDefaultToolName(28);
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
