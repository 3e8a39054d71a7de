package clark.tfsa;

import clark.choosers.DTDChooser;
import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.GrammarDocumentManager;
import clark.loader.Loader;
import clark.tfsa.tfsaio.TFSAIOManager;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Text;
import clark.xpath.MainXPath;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * This class provides functionality for saving TFSA to correct XML file
 */
public class TFSAPrinter {
	
	/**
	 * Exports a list of grammar documents to the grammars dtd format - <code>grammars.dtd</code>.
	 * This DTD represent a set of TFSAs. This functions joins all grammars
	 * from the given list to a valid XML file
	 * 
	 * @param exportList The list of grammars to be exported - a list of Strings, each of 
	 *        which combines the corpus name and the grammar name
	 * @param tfsaiomanager The manager of the real grammar documents
	 * @param result The Buffer into which messages can be stored
	 * 
	 * @return The created DOM representation of the set of grammar documents if the
	 *         operation is successful, <code>null</code> otherwise
	 */
	public static Element getGrammarsDOM(
		LinkedList exportList, TFSAIOManager tfsaiomanager,StringBuffer result){
		
		String corpusname, docname;
		String[] names;
		
		Document doc;
		GrammarDocumentManager gdm = GrammarDocumentManager.getManager();
		
		// creates a new empty xml document
		Document result_doc = Loader.getEmptyDocument();
		// creates and adds root element
		Element root = result_doc.createElement("Grammars");
		result_doc.appendChild(root);

		int exported = 0;
		//the exportList contains the names of the grammar to be exported
		//including the corpus name
	
		StringBuffer mes = new StringBuffer();
		
		// Each entry is split into its corpus and grammar parts; a grammar that cannot be loaded
		// is reported and skipped without stopping the export.
		for (ListIterator li = exportList.listIterator(); li.hasNext(); ) {
			String exportname = (String) li.next(); 	// combined corpus and grammar name
			names = DocumentUtils.splitCorpusAndGram(exportname);
			corpusname = names[0]; docname = names[1];
			
			// gets the grammar's internal document
			doc = tfsaiomanager.loadTFSAData(corpusname, docname);
			if (doc==null) {
				mes.append("The system cannot load grammar "+exportname+" from internal file!\n");
				continue;
			}
			exported++;
			Element gram = doc.getDocumentElement();

			// changes the name of the grammar into the exported name
			Text name = (Text)MainXPath.processXPath("child::name/child::text()",gram).getFirst();
			// The stored name is replaced by the grammar part alone, so the exported grammar
			// carries no corpus prefix.
			name.setData(docname);
			
			// sets the direction according to the setting within GrammarDocumentManager (it should be the same)
			gram.setAttribute("direction", (gdm.getGrammarLeftToRight(corpusname, docname))?
						"left_to_right":"right_to_left");

			// adopts the subtree rooted at the document root element
			// into new document and appends the node to new tree
			gram=(Element)Loader.adoptSubtree(result_doc, gram);
			// A node must belong to the target document before it can be appended, so the subtree
			// is adopted first.
			root.appendChild(gram);
			
			mes.append("Grammar "+exportname+" exported!\n");
		}
		// if no grammars were exported... there is nothing to do
		if (exported==0) {
			// When nothing was exported, the messages still reach the caller but no element is
			// returned.
			result.append(mes);
			return null;
		}
		
		// before returning the created DOM Document - should check, whether
		// the DTD is available and if not pop up DTDChooser
		ClarkEditor.MEMORY.getDTD("grammars.dtd");
		// The DTD is looked up by its fixed name first; only when it is absent is the user asked
		// to pick another.
		String dtdname = (ClarkEditor.MEMORY.hasDTD("grammars.dtd"))?"grammars.dtd":null;
		if (dtdname == null) {
			dtdname = new DTDChooser("'grammars.dtd' not found! Please select another one!").showDialog();
			if (dtdname == null){
				// Cancelling the chooser discards the element already built.
				mes.append("DTD was not selected. Operation canceled!");
				result.append(mes);
				return null;
			}
		}
		
		result.append(mes);
		
		// The root element is returned, not its owning document.
		return root;
	}
}
