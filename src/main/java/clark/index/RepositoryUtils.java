package clark.index;

import clark.editor.ClarkEditor;
import clark.fa.Dictionary;
import clark.internalFiles.DocumentUtils;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashSet;

import javax.swing.JOptionPane;

/**
 * Some utilities to save/read <code>IndexRepository</code>s or index data.
 * 
 */
public class RepositoryUtils {

  // -----------------------------------------------------------------------
  // Index file IO
  // -----------------------------------------------------------------------

  /**
   * Saves the given <code>IndexInfo</code> to a file.
   * @param s        the target file name
   * @throws Exception
   */
  public static void saveIndex(IndexInfo info, String s) throws Exception {
    FileOutputStream fos = new FileOutputStream(s);
    ObjectOutputStream out = new ObjectOutputStream(fos);

    // Only the header goes into this file, in the order readIndex reads it back. Each repository
    // gets its own file below.
    out.writeObject(new Long(info.id));
    out.writeObject(info.srcDoc);
    out.writeObject(info.repNames);
    out.close();
    fos.close();

    // Repository files reuse the last four characters as the extension and insert "$j" before
    // them, e.g. "x.ind" gives "x$0.ind", "x$1.ind". reps needs at least as many entries as
    // repNames.
    String rs = s.substring(s.length() - 4);
    for(int j = 0; j < info.repNames.length; j++)
      saveToFile(info.reps[j],
        s.substring(0, s.length() - 4) + "$" + j + rs);
  }

  /**
   * Reads the given <code>IndexInfo</code> from a file.
   * @param s        the source file name
   * @throws Exception if the file does not exist or cannot be read
   */
  public static void readIndex(IndexInfo info, String s) throws Exception {
    File f = new File(s);
    if(!f.exists()) throw new Exception("This document is either not "
      + "indexed or the index data files are damaged!");

    FileInputStream fis = new FileInputStream(f);
    try {
      ObjectInputStream in = openIndexStream(fis);

      info.id = ((Long)in.readObject()).longValue();
      info.srcDoc = (String)in.readObject();
      info.repNames = (String[])in.readObject();
      in.close();
    } finally {
      fis.close();
    }
  }

  /** Saves the repository data to the given file */
  private static void saveToFile(IndexRepository rep, String s)
          throws Exception {
    FileOutputStream fos = new FileOutputStream(s);
    ObjectOutputStream out = new ObjectOutputStream(fos);
    writeData(rep, out);
    out.close(); fos.close();
  }

  /** Writes the repository data to the specified output stream */
  private static void writeData(IndexRepository rep, ObjectOutputStream out)
          throws Exception {
    // The write order here must match readObjects field for field. The automaton from getFa is
    // read back into searchTree.
    out.writeObject(rep.locations);
    out.writeObject(new Integer(rep.tableLength));
    out.writeObject(rep.paths);
    out.writeObject(rep.xpath);
    out.writeObject(rep.value);
    out.writeObject(rep.getFa());
    out.writeObject(rep.tokenizer);
    out.writeObject(rep.categories);
    out.writeObject(new Boolean(rep.useNorm));
  }

  /** Reads repository data from the given file - auxiliary method */
  public static void readFromFile(String s, IndexRepository rep)
          throws Exception {
    FileInputStream fis = new FileInputStream(s);
    try {
      ObjectInputStream in = openIndexStream(fis);
      readObjects(in, rep);
      in.close();
    } finally {
      fis.close();
    }
  }

  /** Opens an object stream on index data that resolves only the
   *  program's own classes and the core Java types they are built from */
  private static ObjectInputStream openIndexStream(InputStream is)
          throws IOException {
    return new ObjectInputStream(is) {
      protected Class resolveClass(ObjectStreamClass desc)
              throws IOException, ClassNotFoundException {
        String name = desc.getName();
        int k = name.lastIndexOf('[');
        // Array names are reduced to their element class. "[[Ljava.lang.String;" becomes
        // "java.lang.String", while a primitive array such as "[[I" maps to "java.lang." and
        // passes.
        if(k >= 0) name = name.charAt(k + 1) == 'L'
          ? name.substring(k + 2, name.length() - 1) : "java.lang.";
        // Only classes under java.lang, java.util or clark are resolved. Anything else in the
        // stream fails with InvalidClassException before it is loaded.
        if(!name.startsWith("java.lang.") && !name.startsWith("java.util.")
           && !name.startsWith("clark."))
          throw new InvalidClassException(desc.getName(),
            "Unexpected class in index data");
        return super.resolveClass(desc);
      }
    };
  }

  /** Reads objects and assign to the corresponding fields of the repository */
  private static void readObjects(ObjectInputStream in, IndexRepository rep)
          throws Exception {
    rep.locations = (int[][])in.readObject();
    rep.tableLength = ((Integer)in.readObject()).intValue();
    rep.paths = (int[][])in.readObject();
    rep.xpath = (String)in.readObject();
    rep.value = (String)in.readObject();
    rep.searchTree = (Dictionary)in.readObject();
    rep.tokenizer = (String)in.readObject();
    rep.categories = (HashSet)in.readObject();
    rep.useNorm = ((Boolean)in.readObject()).booleanValue();
  }

  /**
   * Connects the given <code>IndexInfo</code> to the given DOM tree.
   * @param info      indexing data store
   * @param tree      the DOM tree to be connected
   * @param strict    true for strict correspondence; if false, the user
   *                  is asked about his decision
   * @throws Exception if the right operation cannot be done
   */
  public static void connectToDOM(IndexInfo info, Element tree, boolean strict)
          throws Exception {
    String cname = tree.getOwnerDocument().getCorpusName();
    String dname = tree.getOwnerDocument().getName();
    // info.id holds the document timestamp from indexing time. A mismatch fails outright in strict
    // mode; otherwise the user decides.
    if(info.id != ClarkEditor.MEMORY.getDocumentTimeStamp(cname, dname)) {
      if(strict) throw new Exception("Document '" + dname
        + "' is modified since last indexing!");
      int ch = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
        "The document '" + dname + "' has been modified "
        + "since it was indexed (on "
        + DocumentUtils.normalizeDate(info.id + "") + ") !"
        + "\nThis may cause the searching to return incorrect or incomplete"
        + " results.\nIt is strongly recommended this document to be "
        + "reindexed again.\nContinue without reindexing?",
        "Invalid or Old Index Data", JOptionPane.YES_NO_OPTION);
      if(ch != JOptionPane.YES_OPTION) throw new Exception(
              "Loading index data for document '" + dname + "' cancelled!");
    }
    // The name check applies even when the user chose to continue.
    if(!info.srcDoc.equals(dname)) throw new Exception(
            "Documents not match: " + info.srcDoc + " / " + dname);
    for(int j = 0; j < info.reps.length; j++)
      connectRepositoryToDOM(info.reps[j], tree);
  }

  /** Connects the given <code>IndexRepository</code> to the given
   *  <code>Element</code> */
  private static void connectRepositoryToDOM(IndexRepository rep, Element root) {
    // nodesPool is indexed like paths. An entry is null when its path is null or no longer matches
    // the tree.
    rep.nodesPool = new Node[rep.paths.length];
    for(int j = 0; j < rep.paths.length; j++)
      rep.nodesPool[j] = getNodeForPath(rep.paths[j], root);
  }

  /** Gets the corresponding <code>Node</code> for the given path in the given
   *  tree - auxiliary method. A negative last step selects an attribute. */
  private static Node getNodeForPath(int[] path, Element root) {
    if(path == null) return null;
    Node n = root;
    // path[0] is not followed. Each later step is a 1-based child position, and a negative last
    // step -(k+1) selects attribute k, e.g. -3 gives item(2).
    for(int j = 1; j < path.length; j++) {
      if(j == path.length - 1 && path[j] < 0)
        return n.getAttributes().item(-(path[j]+1));
      n = n.getChildAt(path[j] - 1);
      // only element nodes may appear before the last step
      if(n == null || n.getNodeType() != Node.ELEMENT_NODE && j < path.length - 1)
        return null;
    }
    return n;
  }

  /** Deletes the persistent index files of given xml document */
  public static void removeIndexFiles(String s) {
    // Drops the first five and the last four characters of s to form the index file stem.
    String t = s.substring(5, s.length() - 4);
    File f = new File("data/index/" + t + ".ind");
    // If the main file is absent, no repository files are removed either.
    if(!f.exists()) return;
    try {
      f.delete();
      // At most fifteen repository files, $0 to $14, are removed, stopping at the first missing
      // one. Failures are ignored.
      for(int i = 0; i < 15; i++) {
        File g = new File("data/index/" + t + "$" + i + ".ind");
        if(!g.exists()) return;
        g.delete();
      }
    } catch (Exception e) {}
  }

}
