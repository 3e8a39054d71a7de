package clark.svg.shapes;

import clark.editor.ClarkEditor;
import clark.svg.TreeCanvas;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

import java.awt.BasicStroke;
import java.awt.Graphics2D;

public class SVGOval extends SVGShape {

	public byte getType() { return 2; }

	public Element toDom(Document doc) {

    	Element root=null;

        // A square box gives a circle. Radii are half the box size with integer division, so a
        // width of 25 gives r=12.
        if (width!=height) {

        	root = doc.createElement("ellipse");
	        root.setAttribute("rx", ""+(width/2));
	        root.setAttribute("ry", ""+(height/2));

        } else {
        	root = doc.createElement("circle");
	        root.setAttribute("r", ""+(width/2));
        }

        // The centre is the box corner plus half its size.
        root.setAttribute("cx", ""+(x+width/2));
        root.setAttribute("cy", ""+(y+height/2));
        root.setAttribute("stroke-width", "" + stroke);
        root.setAttribute("stroke", TreeCanvas.colorToString(col));
		if (fill!=null) root.setAttribute("fill", TreeCanvas.colorToString(fill));

        return root;
   	}

    public void draw(Graphics2D g) {
        // fill
        g.setStroke(new BasicStroke(stroke));
		g.setColor(fill!=null? fill:ClarkEditor.SYSINFO.getSVGBGColor());
		g.fillOval(x,y,width,height);
        // border
        g.setColor(col);
        g.drawOval(x,y,width,height);
    }
}
