/*
 * Holds a tree layout's settings: an ordered list of user records, three fallback records, link
 * records, the arc stroke and colour, and an XPath expression that marks which nodes count as
 * roots. getRecFor picks a record for a node, and findClosestRoot walks up the ancestors to the
 * nearest node that passes the roots expression. createDom and parseDom write and read the whole
 * setup as an "svglayout" element whose children are "rec" and "link" elements. The three default
 * records are told apart from user records by a "def" attribute of n, t or c.
 */
package clark.svg.layout;

import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.xpath.AtomicObject;
import clark.xpath.Executor;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.Color;
import java.awt.Font;
import java.util.Vector;

/**
* 	class SVGLayoutManager<BR><BR>
*	Uses a LayoutRec[] to keep trace of user-definded records, and 
*	assigns default records (def[0-2]) when no other is matched for a
*	Node context.
*	User-defined records are tested before default ones,
*	the records[] is tested in creation order (records[0] in tested
*	first, and records[n-1] tested last!)
*/
public class SVGLayoutManager {

    /* class fields */

    public String name;

    /**
     * rootsDef is the XPath source and rootsExpr its compiled form. parseDom and setRootsDef
     * compile it at once; after the no-arg constructor it is compiled on first use in
     * findClosestRoot.
     */
    private String rootsDef;
    private GeneralNode rootsExpr;

    /**
     * parseDom and removeRecord leave this null rather than empty, so every reader checks for null
     * first.
     */
    private LayoutRec[] records;
    private LayoutRec tagDefault, textDefault, commDefault;
	private LayoutLinkRec[] links;

    private int arcStroke = 2;
    private Color arcColor = Color.blue;

    /* ctors */

    public SVGLayoutManager() {
        initDefaults();
        rootsDef = "true()";
    }

    /**
     * parseDom also sets the defaults and rootsDef. It throws when the name is blank or the roots
     * expression does not parse.
     */
    public SVGLayoutManager(Element node) throws Exception {
        parseDom(node);
    }
    
    /* functions */

	public LayoutRec getRecFor(Node node) {
		// Records are tried in array order and the first match wins, so the order of addUserRecord
		// calls sets the priority.
		if (records!=null)
			for (int i=0;i<records.length;i++)
				if (records[i].matchContext(node))
					return records[i];
		
		// no defined rec matched...assign default one
		switch (node.getNodeType()) {
			case Node.ELEMENT_NODE	:	return tagDefault;	// element node
			case Node.TEXT_NODE	:	return textDefault;	// text node
			// Every node type other than element and text, such as a comment, gets commDefault.
			default	:	return commDefault;
		}
	}

    public Node findClosestRoot(Node xmlnode) {

        if (rootsExpr == null)
            rootsExpr = MainXPath.compile(rootsDef);

        // The walk starts at the given node itself, so with the default "true()" that node is
        // returned. The loop ends only on reaching a document node, so the node must sit in a
        // document tree; null comes back when no ancestor passes.
        for (; xmlnode.getNodeType() != Node.DOCUMENT_NODE; xmlnode = xmlnode.getParentNode()) {
            AtomicObject aobj = rootsExpr.eval(xmlnode);
            // The result is not kept: the cast on the next line relies on this call turning aobj's
            // target into a Boolean.
            Executor.toBoolean(aobj);
            if (((Boolean) aobj.getTarget()).booleanValue())
                return xmlnode;
        }
        return null;
    }

    /* private methods */
	
	private void initDefaults() {
        // Fields not set here keep whatever LayoutRec itself starts them with.
        tagDefault = new LayoutRec();
        tagDefault.shapeType = 2;
		tagDefault.parentArc = Color.black;
        tagDefault.label_expr = "{name()}";
		tagDefault.fontStyle = Font.BOLD;

        textDefault = new LayoutRec();
        textDefault.shapeType = 1;
		textDefault.parentArc = Color.black;
		textDefault.label_expr = "{string()}";
		textDefault.fill = Color.yellow;
		textDefault.childDef = null;
		textDefault.fontStyle = Font.PLAIN;

        commDefault = new LayoutRec();
        commDefault.shapeType = 0;
		commDefault.parentArc = Color.black;
		commDefault.label_expr = "{string()}";
		commDefault.fill = Color.gray;
		commDefault.childDef = null;
		commDefault.fontStyle = Font.ITALIC;

	}

    /*
    *	gets
    */

    public Color getArcColor() { return arcColor; }

    public int getArcStroke() { return arcStroke; }

	// DOM SERIALIZER/UNSERIALIZER

    public Element createDom(Document doc) {
        Element root = doc.createElement("svglayout");
        root.setAttribute("name", name);
        // The arc colour is stored as three integer channels, which parseDom reads back into a
        // Color.
        root.setAttribute("arcS", "" + arcStroke);
        root.setAttribute("aR", "" + arcColor.getRed());
        root.setAttribute("aG", "" + arcColor.getGreen());
        root.setAttribute("aB", "" + arcColor.getBlue());
        root.setAttribute("roots", rootsDef);

		Element r;

		// The defaults are written first, tagged so parseDom can route them back. The user records
		// follow in priority order, so match order survives a reload.
		r = tagDefault.prepareDom(doc);
		r.setAttribute("def", "n");
		root.appendChild(r);

		r = textDefault.prepareDom(doc);
		r.setAttribute("def", "t");
		root.appendChild(r);

		r = commDefault.prepareDom(doc);
		r.setAttribute("def", "c");
		root.appendChild(r);
        
        if (records!=null)
			for (int i=0;i<records.length;i++)
				root.appendChild(records[i].prepareDom(doc));

		if (links!=null)
			for (int i=0;i<links.length;i++) 
				root.appendChild(links[i].prepareDom(doc));

        return root;
    }

    public void parseDom(Element root) throws Exception {

        // basic props
        name = root.getAttribute("name");

        // A missing or all-whitespace name rejects the whole layout.
        if (name.trim().length() == 0)
            throw new Exception("No layout name specified!");

        // arc style
        try {
            // A value outside 0..10 or one that does not parse falls back to 2; for example, "15"
            // gives 2.
            arcStroke = Integer.parseInt(root.getAttribute("arcS"));
            if (arcStroke < 0 || arcStroke > 10)
                arcStroke = 2;
        } catch (Exception e) {
            arcStroke = 2;
        }

        // arc color
        try {

            // A missing or non-numeric channel, or one outside 0..255 (which makes Color throw),
            // falls back to blue.
            arcColor = new Color(
                Integer.parseInt(root.getAttribute("aR")),
                Integer.parseInt(root.getAttribute("aG")),
                Integer.parseInt(root.getAttribute("aB")));

        } catch (Exception e) {
            arcColor = Color.blue;
        }

        // reset the default records
        initDefaults();

		// scan for records

        NodeList nl = root.getChildNodes();
		// The defaults were reset and the arrays are cleared, so reparsing replaces the earlier
		// state instead of adding to it.
		Vector recData = new Vector();
		Vector linkData = new Vector();
		records = null;
		links = null;

        for (int i=0;i<nl.getLength();i++) {

            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {

                Element e = (Element)nl.item(i);

                if (e.getNodeName().equals("rec")) {

					String defv = e.getAttribute("def");

					LayoutRec r = new LayoutRec(e);

					// If several records carry the same def marker, the last one wins. Unmarked
					// records keep document order, which becomes their match priority.
					if (defv.equals("n")) tagDefault=r;
					else if (defv.equals("t")) textDefault=r;
					else if (defv.equals("c")) commDefault=r;
					else recData.add(r);
				}

				// Child elements named neither "rec" nor "link" are ignored.
				if (e.getNodeName().equals("link"))
					linkData.add(new LayoutLinkRec(e));
            }
        }

		// got records?
		if (recData.size()>0) {

			records = new LayoutRec[recData.size()];
			for (int i=0;i<records.length;i++)
				records[i] = (LayoutRec)recData.get(i);

		}

		// got links?
		if (linkData.size()>0) {

			links = new LayoutLinkRec[linkData.size()];
			for (int i=0;i<links.length;i++)
				links[i] = (LayoutLinkRec)linkData.get(i);

		}

        // root definition
        rootsDef = root.getAttribute("roots");
        // A missing or blank roots attribute makes every node a root.
        if (rootsDef.trim().length() == 0)
            rootsDef = "true()";

        // Compiling here makes a bad expression fail the load. By the time it throws, the name,
        // arc, records and links have already been replaced.
        try { rootsExpr = MainXPath.compile(rootsDef); }
        catch (ParseException pe) { throw new Exception("Invalid root nodes definition:\n" + pe.getMessage()); }
    }

	public LayoutLinkRec[] getLinks() { return links; }

	// GETS 
	public LayoutRec[] getUserRecords() { return records; }

	public LayoutRec getTagDefault() { return tagDefault; }

	public LayoutRec getTextDefault() { return textDefault; }

	public LayoutRec getCommDefault() { return commDefault; }

	//	SETS
	public void setUserRecord(int index, LayoutRec lr) { records[index] = lr; }

	/**
	 * Each add copies into an array one longer, and the new record gets the lowest priority.
	 */
	public void addUserRecord(LayoutRec lr) {
		if (records==null) {
			records = new LayoutRec[1];
			records[0] = lr;
		} else {
			LayoutRec[] newrec = new LayoutRec[records.length + 1];
			System.arraycopy(records, 0, newrec, 0, records.length);
			newrec[records.length] = lr;
			records = newrec;
		}
	}

	public void setTagDefault(LayoutRec r) { tagDefault=r; }
	public void setTextDefault(LayoutRec r) { textDefault=r; }
	public void setCommDefault(LayoutRec r) { commDefault=r; }

	/**
	 * A null array or an out-of-range index is ignored, and removing the only record leaves null.
	 * For example, with length 4 and index 1, element 0 is copied, then elements 2 and 3 go to
	 * positions 1 and 2.
	 */
	public void removeRecord(int index) {
		if (records==null) return;
		if (index<0||index>=records.length) return;
		if (records.length==1) { records=null; return; }

		LayoutRec[] newrec = new LayoutRec[records.length - 1];
		if (index>0) System.arraycopy(records, 0, newrec, 0, index);
		if (index<records.length-1)
			System.arraycopy(records, index + 1, newrec, index, newrec.length - index);
		records = newrec;
	}

    public String getRootsDef() { return rootsDef; }

    /**
     * Unlike parseDom, this compiles at once and does not wrap parse errors.
     */
    public void setRootsDef(String defaultXPath) {
        rootsDef = defaultXPath;
        rootsExpr = MainXPath.compile(rootsDef);
    }

	/**
	 * Needs links to be non-null and the index to be in range.
	 */
	public void setLinkAt(int index, LayoutLinkRec lr) {
		links[index] = lr;
	}

	public void addLink(LayoutLinkRec lr) {
		if (links==null) {
			links = new LayoutLinkRec[1];
			links[0] = lr;
		} else {
			LayoutLinkRec[] newlink = new LayoutLinkRec[links.length + 1];
			System.arraycopy(links, 0, newlink, 0, links.length);
			newlink[links.length] = lr;
			links = newlink;
		}
	}

	/**
	 * Works like removeRecord, on the links array.
	 */
	public void removeLink(int index) {
		if (links==null) return;
		if (index<0||index>=links.length) return;
		if (links.length==1) { links=null; return; }

		LayoutLinkRec[] newlink = new LayoutLinkRec[links.length - 1];
		if (index>0) System.arraycopy(links, 0, newlink, 0, index);
		if (index<links.length-1)
			System.arraycopy(links, index + 1, newlink, index, newlink.length - index);
		links = newlink;
	}

}
