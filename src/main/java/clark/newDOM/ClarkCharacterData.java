package clark.newDOM;

import clark.w3c.dom.CharacterData;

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

  public void appendData(String arg) { data = data + arg; }
}
