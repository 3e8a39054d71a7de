package clark.svg;

import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.loader.Loader;
import clark.svg.defs.SVGLayoutsDialog;
import clark.svg.layout.SVGLayoutManager;
import clark.svg.shapes.SVGArc;
import clark.svg.shapes.SVGLine;
import clark.svg.shapes.SVGShape;
import clark.svg.shapes.SVGText;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

// draw and manage an svg canvas
public class TreeCanvas {

    // rendering objects
    SVGArc[] arcs;
    SVGLine[] lines;
    SVGShape[] shapes;
    SVGText[] texts;

    // buffered image
    BufferedImage buffer;

    // creator
        SVGCreator svgCreator;

    // the dtd
    DTD dtd;

    // constructor. Make a creator then some data
    // for the given root node
    public TreeCanvas( Node n, DTD dtd,
        SVGLayoutManager layman, Component c ) throws Exception {
        // The creator and the DTD must both be set before constructImageForRoot runs, because it
        // reads both.
        svgCreator = new SVGCreator(layman, c);
        this.dtd = dtd;
        constructImageForRoot(n);
    }

    // construct the data and buffer
    public void constructImageForRoot(Node n)  throws Exception {
        // This must run first. The shape arrays and the max width and height read below all come
        // from the creator's latest pass.
        svgCreator.createSVG(n, this.dtd);

        // fetch render components
        arcs = svgCreator.getArcs();
        lines = svgCreator.getLines();
        shapes = svgCreator.getShapes();
        texts = svgCreator.getTexts();

        // make a buffer
        buffer =
        new BufferedImage(svgCreator.getMaxWidth(), svgCreator.getMaxHeight(),
         BufferedImage.TYPE_3BYTE_BGR);
        // TYPE_3BYTE_BGR has no alpha channel, so the whole image is first filled with the
        // background colour.
        Graphics g = buffer.getGraphics();

        // fill bg with BG color
        g.setColor(ClarkEditor.SYSINFO.getSVGBGColor());
        g.fillRect(0,0,svgCreator.getMaxWidth(), svgCreator.getMaxHeight());

        // construct the image
        initImage((Graphics2D)g);
        g.dispose();
    }

    // set the layout
    public void setLayout(SVGLayoutManager lm) {
        this.svgCreator.setLayout(lm);
    }

    // return the current image
    public BufferedImage getImage() {
        return buffer;
    }

    // render the tree using graphics object g
    private void initImage(Graphics2D g) {

        // if we are anti-aliasing, switch it on now
        if(ClarkEditor.SYSINFO.isSVGAntialise())
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

        SVGLayoutsDialog.loadGraphEnv();

        // draw lines and arcs first

        if(lines != null)
        for(int i=0; i<lines.length; i++)
            lines[i].draw(g);

        // Paint order sets layering. Lines and arcs go first so shapes are painted over them, and
        // text goes last so it stays on top.
        if(arcs != null)
        for(int i=0; i<arcs.length; i++)
            arcs[i].draw(g);

        // then shapes

        if(shapes != null)
        for(int i=0; i<shapes.length; i++)
            shapes[i].draw(g);

        // disable antialiasing now
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);

        // finally the text
        if(texts != null)
        for(int i=0; i<texts.length; i++)
            texts[i].draw(g);

    }

    // get the current dom object for this instance
    public Document getDOM() {

         // get a new document
         Document doc = Loader.getEmptyDocument();
         Element svg = doc.createElement("svg");
         doc.appendChild(svg);

         // The SVG size comes from the buffer, so this needs a completed constructImageForRoot.
         svg.setAttribute("width", "" + buffer.getWidth());
         svg.setAttribute("height", "" + buffer.getHeight());

         // add lines and arcs
         if(lines != null)
         for(int i=0; i<lines.length; i++)
            svg.appendChild(lines[i].toDom(doc));

         // Children are appended in the same order they are drawn, so an SVG renderer, which
         // paints in document order, layers them the same way.
         if(arcs != null)
         for(int i=0; i<arcs.length; i++)
            svg.appendChild(arcs[i].toDom(doc));

         // shapes
         if(shapes != null)
         for(int i=0; i<shapes.length; i++)
            svg.appendChild(shapes[i].toDom(doc));

         // and text
         if(texts != null)
         for(int i=0; i<texts.length; i++)
            svg.appendChild(texts[i].toDom(doc));

         return doc;
    }

    // get the corresponding source node for a node at the given location
    public Node getNodeForLocation(int x, int y) {
        // Both edges are inclusive, so a point on the right or bottom border counts as a hit. The
        // first matching shape in array order wins.
        for(int i=0; i<shapes.length; i++)
            if( x>=shapes[i].getX() &&
                x<=shapes[i].getX() + shapes[i].getWidth() &&
                y>=shapes[i].getY() &&
                y<=shapes[i].getY() + shapes[i].getHeight())
                    return shapes[i].getSource();

        // This is reached when no shape's box contains the point.
        return null;
    }

    // color to string in the form #000000
    public static String colorToString(Color c) {
        String ret = "#";
        // Each channel is padded to two hex digits and alpha is dropped. For example, (255, 10, 0)
        // gives "#ff0a00".
        String s = Integer.toHexString(c.getRed());
        ret += s.length()==1 ? "0" + s : s;

        s = Integer.toHexString(c.getGreen());
        ret += s.length()==1 ? "0" + s : s;
        s = Integer.toHexString(c.getBlue());
        ret += s.length()==1 ? "0" + s : s;

        return ret;
    }

}
