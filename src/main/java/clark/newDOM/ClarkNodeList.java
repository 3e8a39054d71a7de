/*
 * Keeps nodes in a growable array, of which only the first count slots are in use. One constructor
 * wraps a caller's array as it stands. Append and positional insert grow the array five slots at a
 * time, and cloneList copies the used part into a new list.
 */
package clark.newDOM;

import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.io.Serializable;

public class ClarkNodeList
    implements NodeList, Serializable {

  private Node[] data;
  private int count = 0;
  private boolean isProtected = false;

  ClarkNodeList() { }
  /**
   * count is set to the array's full length, so the next add always grows into a new array and
   * leaves d itself unchanged.
   */
  ClarkNodeList(Node d[]) { data = d; isProtected = false; count = d.length; }

  public void add(Node n) {
    if (data == null) data = new Node[5];
    else if (isProtected) {
      Node[] arg = new Node[data.length];
      if (count>0) System.arraycopy(data, 0, arg, 0, count);
      data = arg;
      isProtected = false;
    }
    // Grows by five: with count 5 and capacity 5, a new 10-slot array receives the first five
    // nodes.
    if (count>=data.length) {
      Node[] arg = new Node[data.length+5];
      if (count>0) System.arraycopy(data, 0, arg, 0, count);
      data = arg;
    }
    data[count++] = n;
  }

  public void add(Node n, int index) {
    if (data == null) data = new Node[5];
    else if (isProtected) {
      Node[] arg = new Node[data.length];
      if (count>0) System.arraycopy(data, 0, arg, 0, count);
      data = arg;
      isProtected = false;
    }

    if (count>=data.length) {
      Node[] arg = new Node[data.length+5];
      if (count>0) System.arraycopy(data, 0, arg, 0, count);
      data = arg;
    }

    // Out-of-range indices are clamped, so inserting at 9 into a 3-node list appends at 3.
    if (index < 0) { index = 0; }
    if (index > count) { index = count; }
    if (index < count) {
      // Shifts the tail right by one slot in place. There is always room, because the growth check
      // above runs first.
      System.arraycopy(data, index,data, index + 1, count - index);
    }
    data[index] = n;
    count++;
  }

  public Node item(int index) {
    return data[index];
  }

  public int getLength() {
    return count;
  }

  /**
   * get the list as a string value for debugging
   * @return the list as a string
   */
  public String toString() {
    if (data==null) return "[]";
    StringBuffer r = new StringBuffer(200);
    r.append('[');
    for(int i = 0; i < getLength(); i++) {
      r.append(item(i));
      if ( i<(getLength()-1)) { r.append(", "); }
    }
    r.append("]");
    return r.toString();
  }

  /**
   * The new list wraps a copy of the first count slots.
   */
  public NodeList cloneList() {
    // The copy is sized to count, so the clone starts full and grows on its first add.
    Node[] copy = new Node[count];
    if (count>0) System.arraycopy(data, 0, copy, 0, count);
    return new ClarkNodeList(copy);
  }

}
