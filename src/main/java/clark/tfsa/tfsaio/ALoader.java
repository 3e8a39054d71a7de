/*
 * Keeps a bounded in-memory cache of compiled grammar automata, keyed by corpus and document name,
 * and loads them on demand. loadFAS checks the cache first. For an uncompiled grammar it offers to
 * compile it: it reads the grammar data, builds automata with BuildTFSA and saves them through the
 * TFSA manager. Otherwise it reads the stored automata and adds them to the cache. The cache is a
 * static list kept oldest first, with a running arc total that addFDA holds within the cap by
 * evicting from the front.
 */
package clark.tfsa.tfsaio;

import clark.editor.ClarkEditor;
import clark.fa.builder.Automaton;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.GrammarDocumentManager;
import clark.tfsa.BuildTFSA;
import clark.tfsa.GrammarHolder;
import clark.tfsa.TFSAIO;
import clark.w3c.dom.Document;

import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

/**
* Helping class used to load automations for filtering documents
*/

public class ALoader
{
    
    /**
     * Upper bound on the arc total that the cache may hold before older entries are evicted.
     */
    private final static int MAX_ARCS_NUMBER = 10000;
    /** Sum of arcs of the cached automations */
    private static int arcsun = 0;
    /** Cached automations */
    private static LinkedList cache = new LinkedList();

    /** GC can be invoked according to arcsun and arg */
    public static void clearCache(boolean arg){
        int ac = arcsun;
        arcsun = 0;
        // The caller's request for garbage collection only counts when the cache actually held
        // entries.
        arg = (cache.size() > 0) && arg;
        cache.clear();
        if(ac > MAX_ARCS_NUMBER || arg)
            ClarkEditor.runGC();
    }
    
    /** Adds the object to the cache */
    public static void addFDA(String cor,String fil,Automaton[] rt){
        // Every entry is counted as three arcs, so the cap limits the number of cached entries.
        int arcs = 3;
        if(arcs > MAX_ARCS_NUMBER)
        {
            clearCache(true);
            return;
        }
        boolean rem = false;
        // Evicts oldest entries first until the new one fits; with a total of 9999, adding 3 gives
        // 10002, so at least one entry is removed.
        while(arcsun + arcs > MAX_ARCS_NUMBER)
        {
            AInfo ai = (AInfo)cache.removeFirst();
            arcsun -= ai.arcs;
            rem = true;
        }
        // Garbage collection is requested only when an entry was dropped.
        if(rem)
            ClarkEditor.runGC();
        cache.add(new AInfo(cor,fil,arcs,rt));
        arcsun += arcs;
   }
    
    /** Gets grammar from cache; returns 'null' if not present */
    public static AInfo getCache(String cor,String fil){
        final ListIterator it = cache.listIterator();
        while(it.hasNext()){
            final AInfo ai = (AInfo)it.next();
            // Returns the first entry whose corpus and document names both match.
            if(ai.corpusName.equals(cor) && ai.name.equals(fil))
                return ai;
        }
        return null;
    }
    
    /**
     * Loads grammar
     */
    public static Automaton[] loadFAS(String cor,String fil) {
        
        String filz = DocumentUtils.unifyCorpusAndDoc(cor,fil);
        
        //check for existing grammar in the project
        GrammarDocumentManager um = GrammarDocumentManager.getManager();
        
        // Checking if the grammar is in cache
        AInfo ai = getCache(cor,fil);
        // A cache hit skips the compile check and file access entirely.
        if(ai  != null)
            return ai.fas;
        
        //check for correct compilation
        if (!um.getGrammarIsCompiled(cor, fil)){
            int res = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
                    "In order to use the grammar " + filz + " it must be compiled.\n Compile it now?", "", JOptionPane.YES_NO_OPTION);
            // Only an explicit No cancels; any other answer goes on to compile.
            if(res == JOptionPane.NO_OPTION)
                return null;
            try {
                //compile the grammar
                GrammarHolder gh = new GrammarHolder();
                Document d = ClarkEditor.MEMORY.tfsaManager.loadTFSAData(cor, fil);
                if (d == null)
                    throw new Exception("The system cannot load the grammar data from internal file!");
                
                // An empty error string means the grammar data parsed without problems.
                String err = TFSAIO.loadTFSAData(d.getDocumentElement(), gh, cor);
                if (err.length() != 0)
                    throw new Exception(err);
                
                Automaton[] a = BuildTFSA.createFDA(
                        filz, //Complete Grammar Name
                        um.getGrammarLeftToRight(cor, fil),
                        gh.data, gh.vars);
                
                // The automata file is named from the document's file name, the same key that
                // loadTFSAFAS reads back.
                String key = GrammarDocumentManager.getManager().getDocFileName(cor, fil);
                //saving compiled FDA to internal file system
                if (!ClarkEditor.MEMORY.getTFSAManager().saveTFSAAutomat(filz, key, a))
                    throw new Exception("The system cannot save the automation to internal file!");
                
                //updating fields with the compilation
                um.setGrammarIsCompiled(cor, fil, true);
                // Freshly compiled automata are returned without being cached, so a later call
                // reads them from the saved file and caches them then.
                um.updateIndex();
                return a;
                       
            } catch (Exception ex) {
                // Any failure before setGrammarIsCompiled leaves the grammar marked as uncompiled.
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                        ex.getMessage() ,
                        "Error during compiling FSA",
                        JOptionPane.ERROR_MESSAGE);
                return null;
            }
        }
        
        
        //load the internal FDA
        Automaton[] a = ClarkEditor.MEMORY.getTFSAManager().loadTFSAFAS(cor, fil);
        // A failed load is reported and returns null, and nothing is cached.
        if (a == null)
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                    "The system cannot load the automation from an internal file!",
                    "Error", JOptionPane.ERROR_MESSAGE);
        else addFDA(cor,fil,a);
        
        return a;
    }
    
    
}
