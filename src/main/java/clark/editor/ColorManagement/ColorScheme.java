package clark.editor.ColorManagement;

import clark.xpath.GeneralNode;

import java.awt.Color;
import java.io.Serializable;
import java.util.Vector;

/**
 * A named list of records, each an XPath expression with a color for the nodes it selects.
 * Kept in colors.mem. The compiled expressions the editor passes are not kept: nothing reads them.
 */
public class ColorScheme implements Serializable {

    private Vector xpaths = new Vector();
    private Vector colors = new Vector();

    public int getItemsCount() {
        return xpaths.size();
    }

    public String getXPath(int idx) {
        return (String) xpaths.get(idx);
    }

    public Color getColor(int idx) {
        return (Color) colors.get(idx);
    }

    /**
     * Returns a copy of the expressions, in record order.
     */
    public Vector getAllXPaths() {
        return new Vector(xpaths);
    }

    public void addRecord(String xpath, GeneralNode expr, Color color) {
        xpaths.add(xpath);
        colors.add(color);
    }

    public void replaceRecord(int idx, String xpath, GeneralNode expr, Color color) {
        xpaths.setElementAt(xpath, idx);
        colors.setElementAt(color, idx);
    }

    public void removeRecord(int idx) {
        xpaths.remove(idx);
        colors.remove(idx);
    }

    /**
     * A copy whose record lists can be changed without touching this scheme.
     */
    public ColorScheme cloneScheme() {
        ColorScheme cs = new ColorScheme();
        cs.xpaths.addAll(xpaths);
        cs.colors.addAll(colors);
        return cs;
    }
}
