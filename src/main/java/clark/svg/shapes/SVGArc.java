package clark.svg.shapes;

import clark.svg.TreeCanvas;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
* 	Class SVGArc<BR><BR>
* 	A cubic curve path, never closed.
*	<pre>
*		x1,y1		first vertex (from-)
*		x2,y2		control points
*		x3,y3
*		x4,y4		second vertex (to-)
*	</pre>
*/
public class SVGArc {


	public int x1, y1, x2, y2, x3, y3, x4, y4;
	public int stroke=1, curveParam;
	public Color col;

	public SVGArc(int xx1, int yy1, int xx4, int yy4, int curveP) {

		x1=xx1; y1=yy1;
		x4=xx4; y4=yy4;
		curveParam=curveP;

		int dx = x4 - x1,
		    dy = y4 - y1;

		// Each control point sits one fifth in from its end, moved sideways by curveParam percent
		// of the offset, with integer division truncating. For example, from (0,0) to (100,0) with
		// 20, it gives (20,-20) and (80,-20).
		x2 = x1 + (dx / 5) + (curveParam * dy) / 100; y2 = y1 + (dy / 5) - (curveParam * dx) / 100;
		x3 = x4 - (dx / 5) + (curveParam * dy) / 100; y3 = y4 - (dy / 5) - (curveParam * dx) / 100;

	}

	public void draw(Graphics2D g) {

		// set stroke	
		g.setStroke(new BasicStroke(stroke));
		g.setColor(col);

		GeneralPath path = new GeneralPath();
	 	path.moveTo((float)x1, (float)y1);
	 	path.curveTo((float)x2, (float)y2, (float)x3, (float)y3, (float)x4, (float)y4);
	 	g.draw(path);

	}

	private void drawTest(Graphics2D g) {

		// Draws a comparison curve in red whose control points lie one tenth in along the straight
		// line, and marks those control points with cyan squares.
		SVGArc arc = new SVGArc(x1,y1,x4,y4,20);

		int dx = x4 - x1,
		    dy = y4 - y1;

		// setup 2
		arc.x2 = x1 + dx/10;
		arc.y2 = y1 + dy/10;
		arc.x3 = x4 - dx/10;
		arc.y3 = y4 - dy/10;

		g.setColor(Color.red);

	       	GeneralPath path = new GeneralPath();
	       	path.moveTo((float)arc.x1, (float)arc.y1);
	       	path.curveTo((float)arc.x2, (float)arc.y2, (float)arc.x3, (float)arc.y3, (float)arc.x4, (float)arc.y4);
	       	g.draw(path);

		g.setColor(Color.cyan);
		g.fillRect(arc.x2, arc.y2, 5, 5);
		g.fillRect(arc.x3, arc.y3, 5, 5);

	}

	// Create the SVG path element (the equivalent of draw() )

	public Element toDom(Document doc) {

	    Element root = doc.createElement("path");

		// The path data is "M x1 y1 C x2 y2 x3 y3 x4 y4", the same points draw uses. fill="none"
		// keeps the open curve from being filled.
		root.setAttribute("d",
		  "M"+x1+" "+y1+" C"+x2+" "+y2+" "+x3+" "+y3+" "+x4+" "+y4 );

	    root.setAttribute("fill", "none"); 
        root.setAttribute("stroke-width", "" + stroke);
        root.setAttribute("stroke", TreeCanvas.colorToString(col));

	    return root;

    }
}
