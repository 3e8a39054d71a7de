package clark.info;

import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;

import java.util.Vector;

/**
 * The XPath and URL histories, newest first, kept in the settings file as the "history"
 * element with "xpath" and "url" children.
 */
public class CommandHistory
{
  Vector xPathHistory = new Vector();
  Vector urlHistory = new Vector();

  public Element toDOM(Document doc)
  {
    Element root = doc.createElement("history");
    for (int i = 0; i < xPathHistory.size(); i++)
      SysInfoIO.addElement(root, "xpath", (String) xPathHistory.get(i));
    for (int i = 0; i < urlHistory.size(); i++)
      SysInfoIO.addElement(root, "url", (String) urlHistory.get(i));
    return root;
  }

  /**
   * Reads the entries from n on through its siblings, keeping their order.
   */
  public void loadData(Node n)
  {
    xPathHistory.clear();
    urlHistory.clear();
    for (; n != null; n = n.getNextSibling()) {
      if (n.getNodeType() != Node.ELEMENT_NODE || n.getFirstChild() == null)
        continue;
      String value = n.getFirstChild().toString();
      if (n.getNodeName().equals("xpath"))
        xPathHistory.add(value);
      else if (n.getNodeName().equals("url"))
        urlHistory.add(value);
    }
  }
}
