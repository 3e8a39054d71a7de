/*
 * Represents a plain or rounded rectangle that draws with Java2D or writes an SVG rect element.
 * The rounding comes from rx and ry.
 */
package clark.svg.shapes;

import clark.editor.ClarkEditor;
import clark.svg.TreeCanvas;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

import java.awt.BasicStroke;
import java.awt.Graphics2D;

/**
* 	Class SVGRect<BR><BR>
* 	A basic graphic rect<BR><BR>
*
*	@see clark.svg.shapes.SVGShape	( see abstract derivation)
*/
public class SVGRect extends SVGShape {

    public int rx=0, ry=0;

	/**
	 * Returns type 1 for a rounded rectangle and type 0 for a square-cornered one.
	 */
	public byte getType() { return rx==0 ? (byte)0 : (byte)1; }

    public void draw(Graphics2D g) {

        g.setStroke(new BasicStroke(stroke));

        if (rx>0) {

			// The fill is painted before the border so the outline stays visible on top.
			g.setColor(fill!=null? fill:ClarkEditor.SYSINFO.getSVGBGColor());
        	g.fillRoundRect(x,y,width,height,rx,ry);
        	g.setColor(col);
        	g.drawRoundRect(x,y,width,height,rx,ry);

       	} else {

			g.setColor(fill!=null? fill:ClarkEditor.SYSINFO.getSVGBGColor());
        	g.fillRect(x,y,width,height);
        	g.setColor(col);
        	g.drawRect(x,y,width,height);
        }
    }

	public Element toDom(Document doc) {

        Element root = doc.createElement("rect");

		root.setAttribute("x",""+x);
		root.setAttribute("y",""+y);
		root.setAttribute("width",""+width);
		root.setAttribute("height",""+height);
		if (rx>0) root.setAttribute("rx",""+rx);
		if (ry>0) root.setAttribute("ry",""+ry);
        root.setAttribute("stroke-width", "" + stroke);
        root.setAttribute("stroke", TreeCanvas.colorToString(col));
		if (fill!=null) root.setAttribute("fill", TreeCanvas.colorToString(fill));

        return root;
   	}

}
