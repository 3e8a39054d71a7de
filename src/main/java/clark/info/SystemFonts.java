package clark.info;

import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;

import java.awt.Font;

/**
 * The fonts of the editor's areas, kept in the settings file as the "fonts" element with one
 * "font" child per area.
 */
public class SystemFonts
{
  ClarkFont textWindow = new ClarkFont("Monospaced", Font.PLAIN, 13);
  ClarkFont treeWindow = new ClarkFont("Dialog", Font.PLAIN, 12);
  ClarkFont attributeTable = new ClarkFont("Dialog", Font.PLAIN, 12);
  ClarkFont errorMessages = new ClarkFont("Dialog", Font.PLAIN, 12);
  ClarkFont table = new ClarkFont("Dialog", Font.PLAIN, 12);
  ClarkFont field = new ClarkFont("Dialog", Font.PLAIN, 12);

  /**
   * Same order as all() and the switch in loadData, so a new area has to be added in all three
   * places.
   */
  private static final String[] TARGETS =
    {"textWindow", "treeWindow", "attributeTable", "errorMessages", "table", "field"};

  private ClarkFont[] all()
  {
    return new ClarkFont[] {textWindow, treeWindow, attributeTable, errorMessages, table, field};
  }

  public Element toDOM(Document doc)
  {
    Element root = doc.createElement("fonts");
    ClarkFont[] f = all();
    for (int i = 0; i < f.length; i++) {
      Element e = doc.createElement("font");
      e.setAttribute("target", TARGETS[i]);
      e.setAttribute("name", f[i].name);
      e.setAttribute("style", Integer.toString(f[i].style));
      e.setAttribute("size", Integer.toString(f[i].size));
      root.appendChild(e);
    }
    return root;
  }

  /**
   * Reads the "font" elements from n on through its siblings. An unknown target is skipped and
   * a missing font keeps its default.
   */
  public void loadData(Node n)
  {
    for (; n != null; n = n.getNextSibling()) {
      if (n.getNodeType() != Node.ELEMENT_NODE || !n.getNodeName().equals("font"))
        continue;
      Element e = (Element) n;
      String target = e.getAttribute("target");
      // Rebuilt for each element, so the fallback values are the current fields, which an earlier
      // "font" element with the same target may already have replaced.
      ClarkFont[] f = all();
      for (int i = 0; i < TARGETS.length; i++) {
        if (!TARGETS[i].equals(target))
          continue;
        String name = e.getAttribute("name");
        // An empty name keeps the current one, and the current style and size go to
        // SysInfoIO.readInt as fallbacks; for example name="Serif" with target="table" replaces
        // the table font with Serif and the table's current style and size, as far as readInt
        // falls back to them.
        ClarkFont cf = new ClarkFont(name.length() > 0 ? name : f[i].name,
          SysInfoIO.readInt(e, "style", f[i].style), SysInfoIO.readInt(e, "size", f[i].size));
        switch (i) {
          case 0: textWindow = cf; break;
          case 1: treeWindow = cf; break;
          case 2: attributeTable = cf; break;
          case 3: errorMessages = cf; break;
          case 4: table = cf; break;
          // Index 5 is the only one left here, the "field" target.
          default: field = cf;
        }
      }
    }
  }
}
