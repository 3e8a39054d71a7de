package clark.newDOM;

import clark.w3c.dom.Node;
import clark.w3c.dom.ProcessingInstruction;

import java.io.Serializable;

/**
 * <EM>Clark</EM> implementation of the processing-instruction interface.
 */
public class ClarkPI
    extends ClarkAbstractNode
    implements ProcessingInstruction, Serializable {

  String name;
  String data;

  ClarkPI(String name, String data) { this.name = name; this.data = data; }

  public String getNodeName() { return name; }

  /**
   * The node value is the instruction data, and the target is the node name.
   */
  public String getNodeValue() { return data; }

  public short getNodeType() { return Node.PROCESSING_INSTRUCTION_NODE; }

  public String getTarget() { return getNodeName(); }

  public String getData() { return data; }

  public void setData(String s) { data = s; }

  /**
   * clone this node, overriding from Node base class
   * @param deep true for deep clone, false for shallow clone
   * @return the clone
   */
  public Node cloneNode(boolean deep) {
    // deep is not consulted. The clone has the same target and data and this owner document.
    ClarkPI n = new ClarkPI(name, data);
    n.ownerDocument = ownerDocument;
    return n;
  }
}
