/*
 * Holds an entity name, returned as the node name, and reports the entity-reference node type.
 */
package clark.newDOM;

import clark.w3c.dom.EntityReference;
import clark.w3c.dom.Node;

import java.io.Serializable;

/**
 * A reference to an entity by its name.
 */
public class ClarkEntityReference
    extends ClarkNode
    implements EntityReference, Serializable {

  String name;

  ClarkEntityReference(String name) { this.name = name; }

  public String getNodeName() { return name; }

  public short getNodeType() { return Node.ENTITY_REFERENCE_NODE; }

  /**
   * Whatever deep is, the copy holds only the name and the owner document.
   */
  public Node cloneNode(boolean deep) {
    ClarkEntityReference n = new ClarkEntityReference(name);
    n.ownerDocument = ownerDocument;
    return n;
  }
}
