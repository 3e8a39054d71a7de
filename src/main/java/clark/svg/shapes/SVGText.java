package clark.svg.shapes;

import clark.svg.TreeCanvas;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

import java.awt.Font;
import java.awt.Graphics2D;

/**
* 	Class SVGText.java<BR><BR>
*	A basic graphic text
*	<BR><BR>
*	@see clark.svg.shapes.SVGShape	( see abstract derivation)
*/
public class SVGText extends SVGShape {

	public byte getType() { return 3; }

	public String text;
	public Font font;
	public int descent;

	public Element toDom(Document doc) {

        Element root = doc.createElement("text");
        root.setAttribute("x", ""+x);

		// The baseline is y minus descent; for example, y=40 with descent 4 gives 36.
		int fx=y;
		if (descent!=0) fx-=descent;

        root.setAttribute("y", ""+fx);
        root.setAttribute("font-size", ""+font.getSize());
        root.setAttribute("font-family", ""+font.getFamily());
		root.appendChild(doc.createTextNode(text));
        root.setAttribute("fill", TreeCanvas.colorToString(col));

		// font style
		String fontStyleAttr="";
		if (font.isBold()) fontStyleAttr+="font-weight:bold";
		if (font.isItalic()) fontStyleAttr+=(fontStyleAttr.length()>0?";":"") + "font-style:italic";
		if (fontStyleAttr.length()>0) root.setAttribute("style", fontStyleAttr);

        return root;
   	}


    public void draw(Graphics2D g) {
		// font and text must be set before drawing or serializing.
		g.setFont(font);
        g.setColor(col);

		int fx=y;
		if (descent!=0) fx-=descent;

		g.drawString(text, x, fx);

	}
}
