package clark.xslt;

import clark.choosers.AbstractChooser;
import clark.index.RepositoryUtils;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.memory.DOMInfo;
import clark.w3c.dom.Document;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The XSL stylesheets of the system. They are documents of the document store whose DTD is
 * xslt_transform.dtd, named as "[corpus] document".
 */
public class XSLTManager {

    /** The DTD that marks a stored document as a stylesheet. */
    public static final String XSLT_DTD = "xslt_transform.dtd";

    /** Loads the named stylesheet from the store; null if there is none. */
    public Document loadXSLT(String name) {
        String[] corpusAndDoc = DocumentUtils.splitCorpusAndDoc(name);
        DocumentManager manager = DocumentManager.getManager();
        if (!manager.isValidCorpusName(corpusAndDoc[0]) || !manager.isAvailable(corpusAndDoc[0], corpusAndDoc[1]))
            return null;
        try {
            DOMInfo info = manager.loadDocByDescription(corpusAndDoc[0], corpusAndDoc[1]);
            return info == null ? null : info.root;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The names of all stylesheets in the store, sorted. */
    public Vector getXSLTNames() {
        Vector names = new Vector();
        DocumentManager manager = DocumentManager.getManager();
        for (Enumeration c = manager.getAllCorpusesDocsInfo().keys(); c.hasMoreElements();) {
            String corpus = (String) c.nextElement();
            Hashtable docs = manager.getDocsInfo(corpus);
            for (Enumeration d = docs.keys(); d.hasMoreElements();) {
                String doc = (String) d.nextElement();
                if (XSLT_DTD.equals(manager.getDocDTDName(corpus, doc)))
                    names.add(DocumentUtils.unifyCorpusAndDoc(corpus, doc));
            }
        }
        AbstractChooser.sortIt(names);
        return names;
    }

    /** Deletes the named stylesheet from the store. */
    public void removeXSLT(String name) {
        String[] corpusAndDoc = DocumentUtils.splitCorpusAndDoc(name);
        DocumentManager manager = DocumentManager.getManager();
        String file = "data/" + manager.getDocFileName(corpusAndDoc[0], corpusAndDoc[1]);
        manager.deleteFile(file);
        RepositoryUtils.removeIndexFiles(file);
        manager.removeRecord(corpusAndDoc[0], corpusAndDoc[1]);
        manager.updateIndex();
    }
}
