package clark.newDOM;

import clark.w3c.dom.Entity;
import clark.w3c.dom.Node;

import java.io.Serializable;

/**
 * Entity node. The replacement text is kept as value and, when not null and an owner document is
 * known, also as a single text child.
 */
public class ClarkEntity
    extends ClarkNode
    implements Entity, Serializable {

  String name;
  String value;
  String ndata;
  String publicId, systemId;

  ClarkEntity(String name, String value) {
    this.name = name;
    this.value = value;
    this.systemId = systemId;
    if (value != null && ownerDocument != null) { appendChild(ownerDocument.createTextNode(value)); }
  }

  ClarkEntity(String name, String value, String publicId, String systemId) {
    this.name = name;
    this.value = value;
    this.systemId = systemId;
    this.publicId = publicId;
    if (value != null && ownerDocument != null) { appendChild(ownerDocument.createTextNode(value)); }
  }

  /**
   * get the entity name.
   * @see Entity
   */
  public String getNodeName() { return name; }

  /**
   * get the entity name
   * @see Entity
   */
  public String getTagName() { return name; }

  public short getNodeType() { return Node.ENTITY_NODE; }

  public String getPublicId() {return publicId; }

  public void setPublicId(String publicId) { this.publicId = publicId; }

  public String getSystemId() {return systemId; }

  public void setSystemId(String systemId) { this.systemId = systemId; }

  public String getValue() { return value; }

  public void setValue(String value) { this.value = value; }

  public String getNotationName() { return ndata; }

  public void setNotationName(String ndata) { this.ndata = ndata; }

  /**
   * The clone is rebuilt from name, value and identifiers and takes this owner document; deep is
   * not consulted.
   */
  public Node cloneNode(boolean deep) {
    ClarkEntity n = new ClarkEntity(name, value, publicId, systemId);
    n.ownerDocument = ownerDocument;
    if (value != null && ownerDocument != null) { n.appendChild(ownerDocument.createTextNode(value)); }
    return n;
  }

}
