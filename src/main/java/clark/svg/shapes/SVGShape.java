package clark.svg.shapes;

import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;

import java.awt.Color;
import java.awt.Graphics2D;

/**
*	Class SVGShape<BR><BR>
*	Base of the graphic shapes of the tree view: a box at x, y of width and height, drawn with a
*	stroke of a color, filled with fill (null for none), standing for a source node of the tree.
*	It also carries the width and color of the arc to its parent.
*/
public abstract class SVGShape {

	public int x, y, width, height, stroke = 1;
	public Color col, fill;

	private Node source;
	private Color parentArcColor;
	private int parentArcWidth = 1;

	/**
	 * The kind of the shape: 0 rect, 1 rounded rect, 2 oval, 3 text.
	 */
	public abstract byte getType();

	public abstract void draw(Graphics2D g);

	/**
	 * The shape as an SVG element of the document.
	 */
	public abstract Element toDom(Document doc);

	/**
	 * Shifts the shape by the offset.
	 */
	public void moveX(int offset) { x += offset; }
	public void moveY(int offset) { y += offset; }

	public int getX() { return x; }
	public void setX(int x) { this.x = x; }
	public int getY() { return y; }
	public void setY(int y) { this.y = y; }
	public int getWidth() { return width; }
	public void setWidth(int width) { this.width = width; }
	public int getHeight() { return height; }
	public void setHeight(int height) { this.height = height; }
	public int getStroke() { return stroke; }
	public void setStroke(int stroke) { this.stroke = stroke; }
	public void setColor(Color col) { this.col = col; }
	public void setFill(Color fill) { this.fill = fill; }
	public Node getSource() { return source; }
	public void setSource(Node source) { this.source = source; }
	public Color getParentArcColor() { return parentArcColor; }
	public void setParentArcColor(Color c) { parentArcColor = c; }
	public int getParentArcWidth() { return parentArcWidth; }
	public void setParentArcWidth(int w) { parentArcWidth = w; }
}
