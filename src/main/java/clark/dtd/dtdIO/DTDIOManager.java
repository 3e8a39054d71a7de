/*
 * Keeps an index of named DTDs, each stored under the swap directory as a serialized DTDInfo file
 * plus an XML copy, and hands out DTDInfo objects only when they are asked for. Three parallel
 * vectors (names, files, doctypes) share one position per record, and each change to them is
 * followed by dumpDTDIndex, which rewrites the index XML that readDTDIndex reads back at
 * construction. getDTD first lets restoreDTD compile a bundled system DTD that is not yet indexed.
 * It then returns the cached object or calls loadDTD, which deserializes the .dat file and falls
 * back to the XML copy, then to the bundled resource, then to an empty DTD. createDTDDOM and
 * getDTDInfoFromDOM convert a DTDInfo to and from the XML form, and swapLoaded evicts cached DTDs
 * that no open document names.
 */
package clark.dtd.dtdIO;

import clark.common.DOMUtils;
import clark.dialogs.DialogUtils;
import clark.dtd.DTD;
import clark.dtd.DTDImpl;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.layout.TreeLayoutManager;
import clark.editor.XMLTree.layout.TreeTableModel;
import clark.loader.DOMPrinter;
import clark.loader.DTDPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.memory.DTDInfo;
import clark.sort.AttrSortDialog;
import clark.sort.AttrSortManager;
import clark.tokenizer.FeatureSelector;
import clark.tokenizer.FeatureSelectorManager;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

/**
* Manager class for all DTD stored into database
* There are vectors held for DTDs - dtdNames, dtdFiles
* and dtdDoctypes. dtdFiles[i] holds file name (in "swap" directory)
* where serialized DTD named as dtdNames[i] is stored.
* We load deserialized DTD (meaning object) only when we really need it.
* Loaded DTDs are added in 'loaded' Hashtable.
*/

public class DTDIOManager {

    /**
     * The three vectors are parallel: position i in each describes the same record, so every add
     * or remove must touch all three at the same position. Names are unique because addRecord
     * numbers duplicates.
     */
    private Vector dtdNames; //Index of dtds
    /**
     * Each entry is a file name relative to "swap/"; the XML copy of a DTD uses the same name with
     * its last three characters replaced by "xml".
     */
    private Vector dtdFiles; //File name of respective index
    private Vector dtdDoctypes; //Doctype of dtd file

    /**
     * Cache from DTD name to DTDInfo, filled by getDTD through loadDTD with register true, and
     * trimmed by swapLoaded and removeDTD.
     */
    private Hashtable loaded; //Loaded DTDs
    /**
     * Set by getDTD before the lookup, so it holds the requested name even when loading then
     * fails.
     */
    private String lastLoaded = null; //Last DTD requested from database

    public static final String indexFile = "dtdinfo.xml"; //File conatining info about all DTDs

    /**
     * Set once checkDTDs has gone through all records, so later calls to checkDTDs return at once.
     */
    private boolean readCheckDone = false; //Used to indicate if all reading of swaped DTDs was already checked (and dirty files deleted).
    /**
     * Set by readDTDIndex when the stored index carries a different version attribute;
     * isReadCheckForced reports it once and clears it.
     */
    private boolean readCheckForced = false; //Indicates that DTD file index is out of date and the DTDs compatibility should be checked.

    /**
     * Names of DTDs shipped as resources that restoreDTD may compile on demand; filled by
     * initSystemNames and fixed after construction.
     */
    private HashSet systemNames;

    /**
     * Replaces the vectors with new empty ones rather than clearing them; getAllDTDNames hands out
     * copies, so those copies keep their old contents.
     */
    public void initIndex() {
        dtdNames = new Vector();
        dtdFiles = new Vector();
        dtdDoctypes = new Vector();
    } //end of initIndex method

    /**
     * Constructor
     */
    public DTDIOManager() {
        // The cache and the system-name set are created before the index is read; readDTDIndex may
        // rewrite the index file at once when it is missing or malformed.
        loaded = new Hashtable();
        initSystemNames();
        readDTDIndex();
    }

    public void dumpDTDIndex() {
        // Nothing is written until the index exists; dtdDoctypes is expected to have the same
        // length as the other two vectors.
        if (dtdNames == null || dtdFiles == null)
            return;
        Document doc = Loader.getEmptyDocument();
        Element top = doc.createElement("DTDIndex");
        // readDTDIndex compares this attribute on the next start, and any other value forces a
        // compatibility check of all DTDs.
        top.setAttribute("version", "Version 3.0 (ID:20041125)");
        doc.appendChild(top);
        for (int i = 0; i < dtdNames.size(); i++) {
            Element node = doc.createElement("entry");
            node.setAttribute("name", (String) dtdNames.get(i));
            node.setAttribute("doctype", (String) dtdDoctypes.get(i));
            node.setAttribute("file", (String) dtdFiles.get(i));
            top.appendChild(node);
        }
        // The swap directory is created when the index file is absent, so printDOM has a folder to
        // write into.
        if (!new File("swap/" + indexFile).exists()) {
            File f = new File("swap");
            if (!f.exists())
                f.mkdir();
        }
        try {
            // Written as UTF-16BE, which readDTDIndex must use when reading; a failure is only
            // logged, so the in-memory index can be ahead of the file.
            DOMPrinter.printDOM(top, "swap/" + indexFile, null, null, DefaultFileFilter.UTF_16BE, true);
        }
        catch(Exception e) {
            System.out.println("Error while saving DTDs: " + e.getMessage());
        }
    }

    /**
     * A load error, a null document or a root not named DTDIndex all reset the index to empty and
     * write it out, so the next start finds a valid file.
     */
    private void readDTDIndex() {
        Document doc = null;
        try {
            doc = Loader.loadDocumentAux("swap/" + indexFile, null, DefaultFileFilter.UTF_16BE, true);
        }
        catch(Exception e) {
            System.out.println("There was an error while loading DTD Database file.!\n" +
                               "DTD database is reset." + e.getMessage());
        }
        if (doc == null) {
            initIndex();
            dumpDTDIndex();
            return;
        }
        Element top = doc.getDocumentElement();
        if (top == null || !top.getTagName().equals("DTDIndex")) {
            initIndex();
            dumpDTDIndex();
            return;
        }
        if (dtdNames == null)
            initIndex();
        else {
            dtdNames.clear();
            dtdFiles.clear();
            dtdDoctypes.clear();
        }
        // Only element children whose name, doctype and file are all non-blank are kept; an entry
        // with file="" is dropped, and the vectors stay aligned because the three values are added
        // together.
        ListIterator i = DOMUtils.pickChildren(top).listIterator();
        while (i.hasNext()) {
            Node node = (Node) i.next();
            // only element nodes
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;
            String name = ( (Element) node).getAttribute("name");
            String doctype = ( (Element) node).getAttribute("doctype");
            String file = ( (Element) node).getAttribute("file");
            if (name.trim().length() > 0 &&
                file.trim().length() > 0 &&
                doctype.trim().length() > 0) {
                dtdNames.add(name);
                dtdFiles.add(file);
                dtdDoctypes.add(doctype);
            }
        }
        // After the entries are imported, an index with another version is rewritten in the
        // current format and a check of all DTDs is requested through readCheckForced.
        if (!top.getAttribute("version").equals("Version 3.0 (ID:20041125)")) {
            //This is DTD file index from an older version. Dump it as a new version file and
            //force DTDs checking
            dumpDTDIndex();
            readCheckForced = true;
        }
    }

    /**
     * Returns true at most once per forced check: the flag is cleared as it is reported, so a
     * second call returns false.
     */
    public boolean isReadCheckForced() {
        if (readCheckForced) {
            System.out.println("A DTD database from an older version detected. The system will check the " +
                               "DTDs compatibility.");
            readCheckForced = false;
            return true;
        }
        else
            return false;
    }


    /**
     * Check if DTD is already available
     *
     * @return true if dtd is already loaded
     * @param dtdName
     */
    public boolean isAvailable(String dtdName) {
        // Reports only whether the DTD object is in the cache, not whether it is in the index;
        // isDTDCompiled answers that.
        return (loaded == null) ? false : (loaded.get(dtdName) != null);
    } //end of isAvailable(...) method

    public boolean isDTDCompiled(String dtdName) {
        // True when the name is indexed, whether or not its object has been loaded.
        return (dtdNames.indexOf(dtdName) != -1);
    }

    /**
     * Collects the given name plus any indexed names made from it by addRecord's numbering; for
     * "a.dtd" with "a.dtd(1)" and "a.dtd(2)" indexed it returns those three. The base name is
     * included even if it is not indexed.
     */
    public Vector getVariants(String dtdName) {
        Vector vect = new Vector();
        vect.add(dtdName);
        for (int i = 0; i < dtdNames.size(); i++) {
            String temp = (String) dtdNames.get(i);
            if (temp.startsWith(dtdName + "(") && temp.endsWith(")"))
                vect.add(temp);
        }
        return vect;
    }

    //Get Document Type of a DTD
    public String getDoctypeOfDTD(String dtdName) {
        // The doctype sits at the same position as the name in its parallel vector.
        int index = dtdNames.indexOf(dtdName);
        if (index == -1)
            return null;
        else
            return (String) dtdDoctypes.get(index);
    }

    /**
     * Get DTD but also take care of the loaded hash table
     *
     * @return DTDInfo object
     * @param dtdName
     */
    public DTDInfo getDTD(String dtdName) {
        // Gives a system DTD that has not been indexed yet a chance to be compiled and added, so
        // loadDTD can then find it by name.
        restoreDTD(dtdName);
        lastLoaded = dtdName;
        DTDInfo r = (DTDInfo) loaded.get(dtdName);
        if (r == null) {
            // A cache miss loads from disk and caches the result; null comes back only when the
            // name is not in the index.
            return loadDTD(dtdName, true);
        }
        else
            return r;
    } //end of getDTD(String dtdName) method

    /**
     * Load the specified DTD and update the loaded hash table
     *
     * @return the DTDInfo object of the DTD
     * @param dtdName DTD name
     * @param register boolean
     */
    private DTDInfo loadDTD(String dtdName, boolean register) {
        // With register false, as checkDTDs uses it, the status bar is left untouched and the
        // result is not put in the cache.
        int index = dtdNames.indexOf(dtdName);
        if (index == -1) {
            System.out.println("ERROR: DTD Name '" + dtdName + "' not found!");
            return null;
        }

        Color oldStatusColor = null;
        String oldStatusText = null;
        // Status text and color are saved so each exit path after loading can restore them through
        // setXPathExpr.
        if (register && ClarkEditor.clarkFrame != null) {
            oldStatusColor = ClarkEditor.clarkFrame.getStatusColor();
            oldStatusText = ClarkEditor.clarkFrame.getStatusText();
            ClarkEditor.clarkFrame.setStatus("Loading DTD: " + dtdName);
        }
        String fileName = (String) dtdFiles.get(index);
        DTDInfo d = null;

        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            // The serialized form is tried first; any exception here, such as a missing file or a
            // failed deserialization, moves on to the fallbacks below.
            fis = new FileInputStream("swap/" + fileName);
            ois = new ObjectInputStream(fis);
            d = (DTDInfo) ois.readObject();
            ois.close();
            fis.close();
            // The streams are nulled after closing so the catch block does not close them a second
            // time.
            ois = null;
            fis = null;

            if (d == null) {
                throw new Exception("Unidentified error during loading dtd: " + dtdName);
            }

        }
        catch(Exception eee) {
            try {
                if (ois != null)
                    ois.close();
                if (fis != null)
                    fis.close();
            }
            catch(IOException ioe) {
            }
            // First fallback: rebuild the DTDInfo from the XML copy that saveDTD writes next to
            // the .dat file.
            d = getDTDInfoFromFile(fileName);
            if (d == null) {
                //Possibly a system DTD that is not loaded.
                if (!isSystemDTD(dtdName)) {
                    if (oldStatusText != null)
                        ClarkEditor.clarkFrame.setXPathExpr(oldStatusText, oldStatusColor);
                    return getEmptyDTD(dtdName);
                }
                // Second fallback for system DTDs: compile the text that the jar loader reads from
                // the resource folder chosen by makeSystemDTDPrefix.
                String dirName = makeSystemDTDPrefix(dtdName);
                String strDTD = ClarkEditor.jarLoader.loadFileContent(dirName + dtdName);
                try {
                   DTDImpl dtd = new DTDImpl(strDTD, dirName);
                   d = new DTDInfo(dtd, dtd.getDOCTYPE(), dtdName);
                }
                catch(Exception eeeee) {
                   if (oldStatusText != null)
                       ClarkEditor.clarkFrame.setXPathExpr(oldStatusText, oldStatusColor);
                   return getEmptyDTD(dtdName);
                }
                if (oldStatusText != null)
                    ClarkEditor.clarkFrame.setXPathExpr(oldStatusText, oldStatusColor);
            }
            // Whichever fallback produced d, it is written back as both .dat and XML, so the next
            // load can take the serialized path.
            saveDTD(fileName, d);
        }
        if (register) {
            // Any earlier cached object under the same name is replaced.
            loaded.put(dtdName, d);
            if (oldStatusText != null)
                ClarkEditor.clarkFrame.setXPathExpr(oldStatusText, oldStatusColor);
        }
        return d;
    }

    /**
     * Dump all DTDs loaded from database to the disk
     */
    public void dumpDTDs() {
        if (dtdNames == null)
            return;
        // The loop walks a clone because updateDTD calls swapLoaded, which may remove cache
        // entries; each name is put back first, so every DTD cached at the start is saved even if
        // an earlier step evicted it.
        Hashtable snapshot = (Hashtable) loaded.clone();
        for (Enumeration e = snapshot.keys(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            loaded.put(name, snapshot.get(name));
            updateDTD(name);
        }
    }

    /**
     * Updates the specified DTD
     */
    public void updateDTD(String name) {
        // Only DTDs that are both cached and indexed are saved; for any other name nothing
        // happens.
        DTDInfo d = (DTDInfo) loaded.get(name);
        if (d == null)
            return;
        int index = dtdNames.indexOf(name);
        if (index == -1)
            return;
        // Layout listeners are cleared before the object is serialized; after saving, swapLoaded
        // may evict this and other unreferenced DTDs from the cache.
        d.getLayoutManager().clearListeners();
        saveDTD( (String) dtdFiles.get(index), d);
        swapLoaded();
    }

    /**
     * Saves the specified DTD to the disk
     */
    public static void saveDTD(String file, DTDInfo d) {
        // Writes two files under swap/: the serialized object under the given name, and an XML
        // rendering under the same name with its last three characters replaced by "xml". Failures
        // in either step are printed, not thrown.
        FileOutputStream fout = null;
        ObjectOutputStream os = null;
        try {
            try {
                fout = new FileOutputStream("swap/" + file);
                os = new ObjectOutputStream(fout);
                os.writeObject(d);
                os.close();
                fout.close();
                os = null;
                fout = null;
            }
            catch(Exception e) {
                e.printStackTrace();
                if (os != null)
                    os.close();
                if (fout != null)
                    fout.close();
            }
            if (os != null)
                os.close();
            if (fout != null)
                fout.close();
        }
        catch(IOException e) {
        }

        Element el = null;
        try {
            // With doc null, createDTDDOM builds its own document; placeMarks and message are
            // null, so its warnings are not collected here.
            el = createDTDDOM(d, null, null, null);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        // Assumes a three-letter extension: "dtdno3.dat" becomes "dtdno3.xml".
        String tmp = file.substring(0, file.length() - 3) + "xml";
        if (!new File("swap/" + tmp).exists()) {
            File f = new File("swap");
            if (!f.exists())
                f.mkdir();
        }
        try {
            DOMPrinter.printDOM(el, "swap/" + tmp, null, null, DefaultFileFilter.UTF_8, true);
        }
        catch(Exception e) {
            System.out.println("Error while saving XML DTD: " + e.getMessage());
        }
    }

    /**
     * Appends a record and returns its position. A name already in use gets the lowest free
     * numeric suffix: with "a.dtd" and "a.dtd(1)" indexed, the new name is "a.dtd(2)". The index
     * file is rewritten right away.
     */
    private int addRecord(String dtdName, String doctype) {
        String odrzi = null;
        if (dtdNames.indexOf(dtdName) != -1) {
            int no = 1;
            while (dtdNames.indexOf(dtdName + "(" + no + ")") != -1)
                no++;
            odrzi = dtdName + "(" + no + ")";
        }
        else
            odrzi = dtdName;
        dtdNames.add(odrzi);
        dtdFiles.add(generateOutFileName());
        dtdDoctypes.add(doctype);
        dumpDTDIndex();
        return dtdNames.size() - 1;
    }

    private String generateOutFileName() {
        // Tries dtdno1.dat, dtdno2.dat and so on, up to size+1 candidates against size existing
        // names, so by counting one candidate is free; with dtdno1.dat and dtdno3.dat in use it
        // returns dtdno2.dat.
        for (int i = 1; i < dtdFiles.size() + 2; i++) {
            if (dtdFiles.indexOf("dtdno" + i + ".dat") == -1) {
                return "dtdno" + i + ".dat";
            }
        }
        return "dtdlast.dat";
    }

    /**
     * Returns the name actually stored, which carries a "(n)" suffix when the DTDInfo's own name
     * was already taken; later lookups must use this returned name.
     */
    public String insertDTDInfo(DTDInfo dtd) {
        int index = addRecord(dtd.getName(), dtd.getDoctype());
        saveDTD( (String) dtdFiles.get(index), dtd);
        return (String) dtdNames.get(index);
    }

    /**
     * Expects the name to be indexed, since the position from indexOf is used directly; the same
     * position is removed from all three vectors and the freed file name is returned so the caller
     * can delete the files.
     */
    public String removeRecord(String dtdName) {
        int index = dtdNames.indexOf(dtdName);
        dtdNames.remove(index);
        dtdDoctypes.remove(index);
        String file = (String) dtdFiles.remove(index);
        dumpDTDIndex();
        return file;
    }

    /**
     * Deleting selected DTD
     * @param name
     */
    public void removeDTD(String name) {
        String file = removeRecord(name);
        if (file == null)
            return;
        // The cache entry is dropped so getDTD cannot return the removed DTD, then both the .dat
        // file and its XML copy are deleted.
        loaded.remove(name);
        try {
            new File("swap/" + file).delete();
            new File("swap/" + file.substring(0, file.length() - 3) + "xml").delete();
        }
        catch(Exception e) {
            System.out.println("Error deleting DTD: " + e.getMessage());
        }
    }

    /**
     * Counting number of documents refered to this DTD
     * @param dtdName
     * @return
     */
    public int getRefDocCount(String dtdName) {
        // Counts documents held in ClarkEditor.MEMORY whose DTD name equals this one; swapLoaded
        // treats a count of zero as the signal to evict.
        int c = 0;
        for (Enumeration e = ClarkEditor.MEMORY.getDocumentKeys(); e.hasMoreElements(); ) {
            if (ClarkEditor.MEMORY.getDocumentDTDName( (Long) e.nextElement()).equals(dtdName))
                c++;
        }
        return c;
    }

    public int getDTDCount() {
        if (dtdNames == null)
            return 0;
        else
            return dtdNames.size();
    }

    public Vector getAllDTDNames() {
        return new Vector(dtdNames);
    }

    /**
     * Loads each indexed DTD without caching and removes every record whose DTD cannot be produced
     * or has no tags, together with its files.
     */
    public void checkDTDs() {
        if (readCheckDone)
            return;
        if (dtdNames == null)
            return;
        for (int i = 0; i < dtdNames.size(); i++) {
            DTDInfo d = loadDTD( (String) dtdNames.get(i), false);
            if (d == null || d.getDTD().getTagsCount() == 0) {
                System.out.println("Deleting dirty file:" + dtdNames.get(i));
                removeDTD( (String) dtdNames.get(i));
                // Removing a record shifts later ones down by one, so the same position has to be
                // visited again.
                i--;
            }
        }
        readCheckDone = true;
        // Garbage collection is requested once the DTDs loaded during the check are no longer
        // referenced.
        ClarkEditor.runGC(false);
    } //end of checkDTDs()

///////////////////////////////////// Load-Swap /////////////////////////////////////
/**
 * Removes loaded DTDs that no document refers to, while more than one is loaded
 */

    public void swapLoaded() {
        // The size is checked before each step, so at least one DTD stays cached: with three
        // cached and none referenced, two are removed.
        for (Enumeration e = loaded.keys(); e.hasMoreElements(); ) {
            if (loaded.size() < 2) {
                return;
            }

            String name = (String) e.nextElement();
            if (getRefDocCount(name) == 0)
                loaded.remove(name);
        }
    } // end of SwapLoaded()



    /**
     * Prints the keys of the cache on one line, for debugging.
     */
    private void dumpLoaded() {
        System.out.print("Loaded: ");
        for (Enumeration e = loaded.keys(); e.hasMoreElements(); )
            System.out.print(e.nextElement() + ", ");
        System.out.println();
    }

    /**
     * Do restoring (compiling system DTD)
     * return boolean if successful or not
     * @param dtdName
     */
    public boolean restoreDTD(String dtdName) {
        // Returns true at once for any indexed name, and false for a name that is neither indexed
        // nor a system DTD.
        if (isDTDCompiled(dtdName)) {
            return true;
        }
        if (!systemNames.contains(dtdName)) {
            return false;
        }
        String dirName;
        dirName = makeSystemDTDPrefix(dtdName);

        try {
            // The DTD counts as present when it exists either on the file system or as an entry in
            // the jar.
            if (!new File(dirName + dtdName).exists() && (!ClarkEditor.jarLoader.hasEntry(dirName + dtdName)))
                throw new Exception("'" + dirName + dtdName + "' dtd not found !");
            if (ClarkEditor.clarkFrame != null)
                ClarkEditor.clarkFrame.setStatus("Compiling DTD " + dtdName);
            // Any exception from this call, or the not-found exception above, falls into the catch
            // block, which compiles the jar content directly and adds it to the index.
            Loader.loadDTD(dirName + dtdName, DefaultFileFilter.ASCII);
        }
        catch(Exception eee) {
            String strDTD = ClarkEditor.jarLoader.loadFileContent(dirName + dtdName);
            try {
               DTDImpl d = new DTDImpl(strDTD,dirName);
               // insertDTDInfo both indexes and saves the DTD; the stored name is the system name
               // itself, since the name was not indexed before.
               insertDTDInfo(new DTDInfo(d, d.getDOCTYPE(), dtdName));
               return true;
            }
            catch (Exception eeeee) {
                if (ClarkEditor.clarkFrame != null)
                    ClarkEditor.clarkFrame.clearStatus();
              return false;
            }
        }
        if (ClarkEditor.clarkFrame != null)
            ClarkEditor.clarkFrame.clearStatus();
        return true;
    }

    /**
     * Maps a system DTD name to its resource folder; names ending in "query.dtd" go to the queries
     * folder, and any other unlisted name, such as "statistics.dtd", to resources/dtds/.
     */
    private String makeSystemDTDPrefix(String dtdName) {
        String dirName;
        if (dtdName.equals("grammars.dtd")) {
            dirName = "resources/dtds/grammar_dtd/";
        }
        else if (dtdName.equals("regConstraint.dtd")) {
            dirName = "resources/dtds/RegConstraints/";
        }
        else if (dtdName.equals("tokenizers.dtd")) {
                    dirName = "resources/dtds/tokenizer_dtd/";
                }
        else if (dtdName.equals("vconstraint.dtd")) {
                    dirName = "resources/dtds/ValueConstraints/";
                }
        else if (dtdName.equals("xslt_transform.dtd")) {
                    dirName = "resources/dtds/XSLT/";
                }
        else if (dtdName.equals("resultMultiEx.dtd")) {
                    dirName = "resources/dtds/";
                }
        else if ( dtdName.endsWith("query.dtd")) {
            dirName = "resources/dtds/queries/";
        }
        else {
            dirName = "resources/dtds/";
        }
        return dirName;
    }

    /**
     * Compiles each system DTD not yet indexed; the result of restoreDTD is not checked, so a
     * failure for one name does not stop the others.
     */
    public void restoreAllDTDs() {
        Iterator it = systemNames.iterator();
        String dtd = null;
        while (it.hasNext()) {
           dtd = (String) it.next();
           if (!isDTDCompiled(dtd) ) {
            restoreDTD(dtd);
           }
        }
    }

    /**
     * Lists the system DTD names that are not in the index, in the set's iteration order.
     */
    public Vector getMissingDTDNames() {
        Vector vec = new Vector();
        String dtdName;
        Iterator it = systemNames.iterator();
        while (it.hasNext()) {
            dtdName= (String) it.next();
            if (!isDTDCompiled(dtdName) ) {
                vec.add(dtdName);
            }
        }
        return vec;
    }

    private void initSystemNames() {
        // A HashSet keeps each name once; the neural network query DTD is included only when that
        // editor option is on.
        systemNames = new HashSet();
        systemNames.add("concordancequery.dtd");
        systemNames.add("grammargroupquery.dtd");
        systemNames.add("constraintsquery.dtd");
        systemNames.add("extractquery.dtd");
        systemNames.add("grammarquery.dtd");
        systemNames.add("insertattributequery.dtd");
        systemNames.add("insertchildquery.dtd");
        systemNames.add("insertparentquery.dtd");
        systemNames.add("insertsiblingquery.dtd");
        systemNames.add("multiqueryquery.dtd");
        systemNames.add("multiqueryexquery.dtd");
        systemNames.add("removequery.dtd");
        systemNames.add("renamequery.dtd");
        systemNames.add("textreplacequery.dtd");
        systemNames.add("sortquery.dtd");
        systemNames.add("statisticsquery.dtd");
        systemNames.add("textreplacequery.dtd");
        systemNames.add("xpathtransformationquery.dtd");
        systemNames.add("xsltquery.dtd");
        systemNames.add("resultMultiEx.dtd");
        systemNames.add("grammars.dtd");
        systemNames.add("regConstraint.dtd");
        systemNames.add("tokenizers.dtd");
        systemNames.add("vconstraint.dtd");
        systemNames.add("xslt_transform.dtd");
        systemNames.add("statistics.dtd");
        if (ClarkEditor.useNeuralNetwork)
            systemNames.add("neuralnetworkquery.dtd");
   }

    private boolean isSystemDTD(String dtdName) {
        return (systemNames.contains(dtdName));
    } //end of isSystemDTD(String dtdName) method

////////////////////////////////// Creating DTD DOM /////////////////////////////////
/**
* Method used to output DTDInfo object conetent in XML document
*/
    public static Element createDTDDOM(DTDInfo dInfo, Document doc, LinkedList placeMarks, StringBuffer message) {
        String dtdName = dInfo.getName();
        DTD dInfoDTD = dInfo.getDTD();
        if (doc == null)
            doc = Loader.getEmptyDocument();
        Element root = doc.createElement("CLaRK_document_dtd");
        // A DOM document holds a single document element, so a document passed in must not have
        // one yet.
        doc.appendChild(root);
        Element el = doc.createElement("dtdname");
        el.appendChild(doc.createTextNode(dtdName));
        root.appendChild(el);
        el = doc.createElement("doctype");
        el.appendChild(doc.createTextNode(dInfo.getDoctype()));
        root.appendChild(el);
        el = doc.createElement("tokenizer");
        el.appendChild(doc.createTextNode(dInfo.getTokenizer()));
        root.appendChild(el);
        el = doc.createElement("dtd");
        StringBuffer dtdDefinitions = null;
        try {
            dtdDefinitions = DTDPrinter.getDTDDefinitions(dInfoDTD);
        }
        catch(Exception eeee) {
        }
        el.appendChild(doc.createTextNode(dtdDefinitions.toString()));
        root.appendChild(el);
        el = dInfo.getLayoutManager().createDOM(doc);
        root.appendChild(el);

        TreeLayoutManager treeLayout = dInfo.getTreeLayout();
        // The tree layout section is written only when the DTDInfo has a tree layout.
        if (treeLayout != null) {
            TreeTableModel ttm = new TreeTableModel(dtdName, treeLayout);
            el = ttm.produceDOM(doc, false);
            root.appendChild(el);
        };

        StringBuffer warningMessage = new StringBuffer();
        FeatureSelectorManager featSelMan = dInfo.getTokeSelector();
        el = featSelMan.createDOM(doc, dInfo.getTokenizer());
        root.appendChild(el);
        StringBuffer sb = featSelMan.getWarningMessage(placeMarks);
        if (sb.length() != 0)
            warningMessage.append(sb);

        AttrSortManager attrSortManager = dInfo.getAttrSortManager();
        el = attrSortManager.createDOM(doc);
        root.appendChild(el);
        sb = attrSortManager.getWarningMessage(placeMarks);
        if (sb.length() != 0)
            warningMessage.append(sb);

        if (warningMessage.length() != 0 && message != null)
            message.append("\nDTD " + dtdName + " warnings:\n" + warningMessage);
        return root;
    }

    ////////////////////////////////////// Importing DTD ////////////////////////////////////
/**
* Method used to change XML DTD document to DTDInfo object
*/
    public DTDInfo getDTDInfoFromFile(String dtdName) {
       // The argument is the .dat file name from the index, not the DTD's own name;
       // readDTDFromFile swaps its extension to find the XML copy.
       Element structureDTD = readDTDFromFile(dtdName);
       if (structureDTD == null) {
           return null;
       }
       return getDTDInfoFromDOM(structureDTD, null, null, null);
    }

    public Element readDTDFromFile(String dtdName) {
       String fileName = dtdName.substring(0, dtdName.length() - 3) + "xml";

       Document structureDTDDocument = null;
       try {
           // Any load error yields null, which makes loadDTD go on to the system-resource
           // fallback.
           structureDTDDocument = Loader.loadDocumentAux("swap/" + fileName, null, DefaultFileFilter.UTF_8, false);
       }
       catch(Exception eeee) {
           return null;
       }
       return structureDTDDocument.getDocumentElement();
    }

    /**
     * Null buffers are replaced by local ones, so callers may pass null for any of them. The name
     * and the definition are required: without either, or when compilation fails, the method
     * returns null and writes the reason to errorMessage.
     */
    public static DTDInfo getDTDInfoFromDOM(Element structureDTD, StringBuffer message, StringBuffer warningMessage,
                                      StringBuffer errorMessage) {
        if (message == null)
            message = new StringBuffer();
        if (warningMessage == null)
            warningMessage = new StringBuffer();
        if (errorMessage == null)
            errorMessage = new StringBuffer();

        String dtdName = getXPathStringValue("dtdname/text()", structureDTD);
        if (dtdName == null) {
            errorMessage.append("The DTD name is missing. The DTD is ignored..\n");
            return null;
        }
        String dtdDoctype = getXPathStringValue("doctype/text()", structureDTD);
        String dtdDefinition = getXPathStringValue("dtd/text()", structureDTD);
        if (dtdDefinition == null) {
            errorMessage.append("The DTD definition is missing. The DTD is ignored.\n");
            return null;
        }
        DTDImpl dtd = null;
        try {
            dtd = new DTDImpl(dtdDefinition);
        }
        catch(Exception eee) {
            errorMessage.append("The DTD compilation failed:\n" + eee.getMessage() + "\n");
            return null;
        }
        if (dtdDoctype == null) {
            // A missing doctype falls back to the first element of the compiled DTD; when the DTD
            // declares no elements, dtdDoctype stays null.
            LinkedList l = dtd.getElements();
            if (l.size() != 0)
                dtdDoctype = (String) l.get(0);
            warningMessage.append("The DTD doctype is missing. The DTD doctype is set to " + dtdDoctype + ".\n");
        }
        DTDInfo dInfo = new DTDInfo(dtd, dtdDoctype, dtdName);
        String dtdTokenizer = getXPathStringValue("tokenizer/text()", structureDTD);
        // A tokenizer that is absent or unknown to ClarkEditor.MEMORY is replaced by "Default",
        // with a warning that names the old value.
        if (dtdTokenizer == null || ClarkEditor.MEMORY.getTokenizer(dtdTokenizer) == null) {
            String oldTok = dtdTokenizer;
            dtdTokenizer = "Default";
            warningMessage.append("The DTD tokenizer " + oldTok + " is missing. The DTD tokenizer is set to " +
                         dtdTokenizer + ".\n");
        }
        dInfo.setTokenizer(dtdTokenizer);
        // Each optional section is taken from the first matching child only; a missing section
        // leaves the DTDInfo's defaults unchanged.
        LinkedList xx = MainXPath.processXPath("CLaRK_document_layout", structureDTD);
        if (xx.size() > 0) {
            StringBuffer sb = new StringBuffer();
            dInfo.getLayoutManager().processDOM( (Element) xx.get(0), false, sb);
            if (sb.length() != 0) {
                warningMessage.append("\nDTD text layout warnings:\n");
                warningMessage.append(sb);
            }
        }

        xx = MainXPath.processXPath("treelayout", structureDTD);
        if (xx.size() > 0) {
            StringBuffer sb = new StringBuffer();
            TreeLayoutManager treeLayout = new TreeLayoutManager();
            TreeTableModel ttm = new TreeTableModel(dInfo.getDTD(), treeLayout);
            ttm.readFromDOM((Element)xx.get(0), false, sb);
            // The tree layout is attached only when reading produced at least one entry.
            if (treeLayout.getLength() > 0)
               dInfo.setTreeLayout(treeLayout);
            if (sb.length() != 0) {
                warningMessage.append("\nDTD tree layout warnings:\n");
                warningMessage.append(sb);
            }
        }

        xx = MainXPath.processXPath("CLaRK_document_element_features", structureDTD);
        if (xx.size() > 0) {
            StringBuffer sb = new StringBuffer();
            FeatureSelectorManager fsm = dInfo.getTokeSelector();
            fsm.processDOM( (Element) xx.get(0), sb);
            // When processing produced warnings, validation shows them and may let the user repair
            // invalid definitions before the DTDInfo is returned.
            validateElementFeatures(fsm, sb, dtdName);
            if (sb.length() != 0) {
                warningMessage.append("\nThe DTD Element Feature warnings:\n");
                warningMessage.append(sb);
            }
        }

        xx = MainXPath.processXPath("CLaRK_document_attribute_features", structureDTD);
        if (xx.size() > 0) {
            StringBuffer sb = new StringBuffer();
            AttrSortManager attrSortManager = dInfo.getAttrSortManager();
            attrSortManager.processDOM( (Element) xx.get(0), sb);
            validateAttributeFeatures(attrSortManager, sb, dtdName);
            if (sb.length() != 0) {
                warningMessage.append("\nThe DTD Attribute Features warnings:\n");
                warningMessage.append(sb);
            }
        }
        return dInfo;
    }

    private static StringBuffer validateElementFeatures(FeatureSelectorManager fsm, StringBuffer sb,
                                                        String dtdName) {
        StringBuffer warning = new StringBuffer();
        // When processing produced warnings, they are shown in a dialog, and the editor for
        // invalid definitions opens only when the first list of invalid data is not empty.
        if (sb.length() != 0) {
            DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Import DTD Element Features Warnings - " + dtdName,
                    sb.toString());
            LinkedList invalidEFD = fsm.getInvalidEFDataSorted();
            if ( ( (LinkedList) invalidEFD.get(0)).size() != 0) {
                processInvalidEFDefinitions(fsm, invalidEFD);
            }
        }
        return warning;
    }

    private static void processInvalidEFDefinitions(FeatureSelectorManager fsm, LinkedList fsmDef) {
        // A separate manager built from the invalid definitions is edited in the dialog; the rows
        // it reports as validated are then added to the original manager.
        FeatureSelectorManager invalidFSM = new FeatureSelectorManager(fsmDef);
        FeatureSelector dialog = new FeatureSelector(invalidFSM);
        dialog.setMissingElementTokenizers();
        dialog.setVisible(true);
        fsm.addValidatedRows(dialog.getValidatedDefinitions());
    }

    private static StringBuffer validateAttributeFeatures(AttrSortManager asm, StringBuffer sb,
                                                          String dtdName) {
        StringBuffer warning = new StringBuffer();
        // Shows the attribute feature warnings and opens the repair dialog only when the first
        // list of invalid data is not empty.
        if (sb.length() != 0) {
            DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Import DTD Attributes Features Warnings - " +
                   dtdName, sb.toString());

            LinkedList invalidDTDAFData = asm.getInvalidAFData();
            if ( ( (LinkedList) invalidDTDAFData.get(0)).size() != 0) {
                processInvalidAFDefinitions(asm, invalidDTDAFData);
            }
        }
        return warning;
    }

    private static void processInvalidAFDefinitions(AttrSortManager asm, LinkedList asmDef) {
        // The dialog edits a separate manager built from the invalid definitions; the rows it
        // reports as validated are then added to the original manager.
        AttrSortManager invalidAFManager = new AttrSortManager(asmDef);
        AttrSortDialog dialog = new AttrSortDialog(invalidAFManager);
        dialog.setMissingElementTokenizers();
        dialog.setVisible(true);
        asm.addValidatedRows(dialog.getValidatedDefinitions());
    }

    private static String getXPathStringValue(String stringXPath, Element structureDTD) {
        // Returns the string form of the first XPath result, or null when there is none;
        // "dtdname/text()" yields the text of the dtdname child.
        LinkedList xx = MainXPath.processXPath(stringXPath, structureDTD);
        return (xx.size() == 0) ? null : (xx.get(0).toString());
    }

    /**
     * Get the file name for the specified DTD
     *
     * @param dtdName DTD name
     * @return the file name. If the DTD is not in the database, return null
     */
    public String getDTDFileName(String dtdName) {
        // Uses the same index lookup as loadDTD, returning the entry from the parallel file
        // vector.
        int index = dtdNames.indexOf(dtdName);
        if (index == -1) {
            System.out.println("ERROR: DTD Name '" + dtdName + "' not found!");
            return null;
        }
        return (String) dtdFiles.get(index);
    }

    private DTDInfo getEmptyDTD(String dtdName) {
        // Builds a DTDInfo from a DTDImpl made with its no-argument constructor and an empty
        // doctype, keeping the requested name; loadDTD returns it when no stored or bundled form
        // could be built.
        DTDImpl dtd = new DTDImpl();
        return new DTDInfo(dtd, "", dtdName);
    }

} //end of class
