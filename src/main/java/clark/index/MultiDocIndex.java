package clark.index;

import clark.fa.Dictionary;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Class for index information needed for more than one document
 * to centraly place the index in a multi-document query. 
 * 
 */
public class MultiDocIndex implements Serializable {

  // -----------------------------------------------------------------------
  // Fields
  // -----------------------------------------------------------------------

  /**
   * Rows of indexing locations; every row holds the names of the
   * documents involved in that location.
   */
  String[][] locations;

  /**
   * The list of documents.
   */
  String[] docList;

  /**
   * The tree build on the keys. For any key it returns an Integer value
   * that points the appropriate location.
   */
  Dictionary searchTree;

  /**
   * The index definition involved in this index
   */
  IndexDefinition idef;

  // -----------------------------------------------------------------------
  // Constructors
  // -----------------------------------------------------------------------

  /**
   * Creates an instance of <code>MultiDocIndex</code> for the given
   * index definition.
   */
  public MultiDocIndex(IndexDefinition idef) {
    this.idef = idef;
  }

  // -----------------------------------------------------------------------
  // Index management
  // -----------------------------------------------------------------------

  /**
   * Adds the given repository to this index.
   * @param name  name of the document involved
   * @param rep   the indexing repository from the document <code>name</code>
   */
  public void addRepository(String name, IndexRepository rep) {
    long t = System.currentTimeMillis();
  }

  /** Gets the index stored for the given key */
  public int getIndex(String key) {
    // searchTree stays null until filled, so lookups return -1 right after construction.
    if(searchTree == null) return -1;
    int q = searchTree.getNext(searchTree.getRootState(), key);
    if(q == -1) return -1;
    // -1 is returned both when the key has no path from the root and when it ends in a non-final
    // state. Only final states carry the Integer location.
    if(searchTree.isFinal(q))
      return ((Integer) searchTree.getReturnObject(q)).intValue();
    return -1;
  }

  /** Adds the given document in the given locations row */
  private void addDocInRow(int row, String docName) {
    String[] r = locations[row];
    // The first empty slot takes the document. The scan stops early at a slot that already holds
    // this name object.
    for(int j = 0; j < r.length; j++) {
      if(r[j] == null) { r[j] = docName; return; }
      if(r[j] == docName) return;
    }
    // row is full: grow it and append the document
    String[] se = new String[r.length + 2];
    System.arraycopy(r, 0, se, 0, r.length);
    se[r.length] = docName;
    locations[row] = se;
  }

  /** Saves the default multi-document index to a file */
  public static void saveToFile(MultiDocIndex mdi, String s) {
    FileOutputStream fos = null;
    try{
      // Errors are only printed, so the caller cannot tell whether the file was written.
      fos = new FileOutputStream(s);
      ObjectOutputStream out = new ObjectOutputStream(fos);
      out.writeObject(mdi);
      out.close();
      fos.close();
    } catch(Exception e) { e.printStackTrace(); }
    finally {
      if(fos != null) try { fos.close(); } catch(Exception e) { }
    }
  }

}
