package clark.tfsa.tfsaio;

import clark.editor.ClarkEditor;
import clark.fa.builder.Automaton;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.GrammarDocumentManager;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.tfsa.TFSAAutomatLoader;
import clark.tfsa.TFSAAutomatPrinter;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.LinkedList;

/**
 * The class which saves and loads the automation data
 * from the internal file system
 */

public class TFSAIOManager {
    
    private GrammarDocumentManager gramDocManager;
    
    public TFSAIOManager() {
        gramDocManager = GrammarDocumentManager.getManager();
    }
    // name of the index file
    public final static String indexFile = "tfsainfo.xml";
    
    /***********************/
    /* LOADING AUTOMATIONS */
    /***********************/
    
    /**
     * Loads the compiled automation of the grammar represented by corpus name and document name
     * @param cor corpus name
     * @param fil document name
     * @return the loaded automations or null if an error occured
     */
    public Automaton[] loadTFSAFAS(String cor, String fil) {
        
        // The document file name becomes a relative path, e.g. "g1" gives "swap/g1.aut".
        String fileName = getAutName(gramDocManager.getDocFileName(cor, fil));
        TFSAAutomatLoader tfsaAutomatLoader = new TFSAAutomatLoader();
        
        if (!tfsaAutomatLoader.loadFromFile(fileName, null, null, null, null, null)){
            // The status bar is cleared before reporting, and the error goes only to the console.
            ClarkEditor.clarkFrame.clearStatus();
            String filz = DocumentUtils.unifyCorpusAndDoc(cor, fil);			
            System.out.print("Error loading automation of grammar '" + filz + "'\n");
            return null;
        }
        return tfsaAutomatLoader.getAutomations();
    }
    
    /**
     * Loads data from internal file with grammar
     * @param cor corpus name
     * @param fil file name
     * @return the loaded document or null if an error occured
     */
    
    public clark.w3c.dom.Document loadTFSAData(String cor, String fil) {
        
        // Reads "swap/<doc file name>.str", the same file saveTFSAData writes.
        String strFileName = getStrName(gramDocManager.getDocFileName(cor, fil));
        Document doc = null;
        try {
            doc = Loader.loadDocumentAux(strFileName, null, DefaultFileFilter.UTF_16BE, false);
        } catch (Exception e) {
            String filz = DocumentUtils.unifyCorpusAndDoc(cor, fil);			
            System.out.print("Error loading grammar '" + filz + "'\n" + e.getMessage());
            return null;
        }
        
        return doc;
    }
    
    /**
     * Saves the data of the automation to the internal file system
     * @param cor name of the corpus
     * @param fil file name
     * @param data data in the form of a Document " grammar"
     * @return a boolean value (if saving succesfull)
     */
    
    public boolean saveTFSAData(String cor, String fil, Element data) {
        
        // Unlike loading, fil is used directly as the file name, so callers must pass the document
        // file name, not the document name.
        String key = getStrName(fil);
        try {
            DOMPrinter.printDOM(data, key, null, "grammar", DefaultFileFilter.UTF_16BE, true);
        } catch (Exception e) {
            System.out.print("Error saving grammar '" + cor +  "'\n"  + e.getMessage());
            return false;
		
        }
        return true;
    }
    
    /**
     * Saves the compiled automation to the internal file system
     * @param cor the corpus name
     * @param fil the document name
     * @param fa the automation
     * @return a boolean value (if saving was succesfull)
     */
    
    public boolean saveTFSAAutomat(String cor, String fil, Automaton[] fa) {
        
        // As in saveTFSAData, fil must already be the document file name so that loadTFSAFAS finds
        // the same "swap/<name>.aut".
        String key = getAutName(fil);
        File strFile = new File(key);
        String xml = TFSAAutomatPrinter.printAutomat(fa, true, "system");
        //writing xml to file
        FileOutputStream fos = null;
        PrintStream out = null;
        try {
            fos = new FileOutputStream(strFile.getAbsolutePath());
            out = new PrintStream(fos);
            DOMPrinter.export(out, xml, DefaultFileFilter.UTF_16LE, null);
            
            // Closing the PrintStream also closes fos; the second close has no further effect.
            out.close();
            fos.close();
        } catch (Exception e) {
            System.out.print("There was an error while saving in file\n" + "sd\n" + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                out.close();
            } else if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ce) {
                }
            }
        }
        return true;
    }
    
    /** Removes grammar and its automation from the internal file system */
    private void removeTFSA(String fil) {
        // File.delete returns false for a missing file instead of throwing, so deleting a grammar
        // without an automaton is not an error.
        try {
            (new File(getAutName(fil))).delete();
            (new File(getStrName(fil))).delete();
        } catch (Exception e) {
            System.out.println("Error deleting TFSA: " + e.getMessage());
        }
    }
    
    /** Generates the name for a new document */
    public String generateOutFileName() {
        final LinkedList ll = gramDocManager.getAllFileNames();
        // With n names taken, the n + 1 candidates tfsan1..tfsan(n+1) always include a free one.
        // For example, with tfsan1 and tfsan2 taken, the loop returns tfsan3.
        for (int i = 1; i < ll.size() + 2; i++) {
            if (ll.indexOf("tfsan" + i) == -1) {
                return "tfsan" + i;
            }
        }
        return "tfsalast";
    }
    
    /*********************/
    /* HELPING FUNCTIONS */
    /*********************/
    
    /** Returns the name of the data file based on document name */
    public String getStrName(String fileName) {
        // Relative to the working directory, e.g. "g1" gives "swap/g1.str".
        return "swap/" + fileName + ".str";
    }
    
    /** Returns the name of the automation file based on document name */
    public String getAutName(String fileName) {
        return "swap/" + fileName + ".aut";
    }
}
