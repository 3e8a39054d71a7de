package clark.newDOM;

import clark.w3c.dom.CharacterData;
import clark.w3c.dom.DOMException;

import java.io.Serializable;

/**
 * Base of the text, comment and CDATA nodes: a leaf that holds a string.
 */
public abstract class ClarkCharacterData
    extends ClarkAbstractNode
    implements CharacterData, Serializable {

  String data;

  ClarkCharacterData(String data) { this.data = data; }

  public String getNodeValue() { return data; }

  public void setNodeValue(String nodeValue) { data = nodeValue; }

  public String getData() { return data; }

  public void setData(String data) { this.data = data; }

  public int getLength() { return data.length(); }

  public String substringData(int offset, int count) throws DOMException {
    check(offset);
    return data.substring(offset, Math.min(data.length(), offset + count));
  }

  public void appendData(String arg) { data = data + arg; }

  public void insertData(int offset, String arg) throws DOMException {
    check(offset);
    data = data.substring(0, offset) + arg + data.substring(offset);
  }

  public void deleteData(int offset, int count) throws DOMException {
    replaceData(offset, count, "");
  }

  public void replaceData(int offset, int count, String arg) throws DOMException {
    check(offset);
    data = data.substring(0, offset) + arg
        + data.substring(Math.min(data.length(), offset + count));
  }

  /**
   * An offset outside the data raises INDEX_SIZE_ERR.
   */
  private void check(int offset) {
    if (offset < 0 || offset > data.length()) {
      throw new ClarkDOMException(DOMException.INDEX_SIZE_ERR, "offset " + offset);
    }
  }
}
