/*
 * Represents a straight line segment that can be drawn with Java2D or written as an SVG line
 * element, using the same endpoints, stroke width and colour.
 */
package clark.svg.shapes;

import clark.svg.TreeCanvas;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

/**
* 	Class SVGLine<BR><BR>
* 	A basic graphic line<BR><BR>
*/
public class SVGLine {

	public int x1, y1, x2, y2, stroke=1;
	public Color col;

	public Element toDom(Document doc) {

        Element root = doc.createElement("line");

        root.setAttribute("x1", ""+x1);
        root.setAttribute("y1", ""+y1);
        root.setAttribute("x2", ""+x2);
        root.setAttribute("y2", ""+y2);
        root.setAttribute("stroke-width", "" + stroke);
        root.setAttribute("stroke", TreeCanvas.colorToString(col));

        return root;
   	}

    public void draw(Graphics2D g) {
        // The stroke width stays set on the Graphics2D for whatever is drawn after it.
        g.setStroke(new BasicStroke(stroke));
        g.setColor(col);
        g.drawLine(x1,y1,x2,y2);
	}

}
