/*
 * Converts a SysInfo settings object to an XML element tree and back. createDOM builds a new
 * document and fills its SysInfo root element. Scalar settings go in as attributes, and path
 * strings as child elements with text. Integer-keyed tables become container elements with one
 * child per entry, and colors become color elements keyed by a target attribute; history, fonts
 * and export options write their own elements. parseDOM changes an existing SysInfo in place: it
 * reads root attributes, then acts on each direct child element by name, then reads hot keys and
 * the recent lists. Most readers keep the field's current value when data is absent or unparsable,
 * so the object should already hold defaults, while boolean flags take a fixed default instead.
 */
package clark.info;

import clark.loader.Loader;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.xpath.MainXPath;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
Reads/writes system info data from/to an XML document.
*/
public class SysInfoIO
{
	/** Creates a DOM representating of the system info. */
	public static Element createDOM(SysInfo info) {
		// Each call starts from a fresh document from Loader, so the returned root belongs to that
		// new document and is also appended to it as its document element.
		Document doc = Loader.getEmptyDocument();

		Element root = doc.createElement("SysInfo");
		// The comment becomes the root's first child; parseDOM never reads it because it only
		// looks at attributes and element children.
		root.appendChild(doc.createComment("ClarkSystem generated file. Please do NOT modify!"));
		doc.appendChild(root);

		// string info values
		addElement(root, "lastOpenDTD", info.lastOpenDTD);
		// These string fields, like lastOpenDTD, each become an element whose single text child
		// holds the value; readStr reads it back and keeps the current value when the element has
		// no text child.
		addElement(root, "lastImportedFile", info.lastImportedFile);
		addElement(root, "lastFSADirectory", info.lastFSADirectory);
		addElement(root, "lastTokenizerDirectory", info.lastTokenizerDirectory);
		addElement(root, "lastImportFileDirectory", info.lastImportFileDirectory);
		addElement(root, "lastExportFileDirectory", info.lastExportFileDirectory);
		addElement(root, "lastDTDDirectory", info.lastDTDDirectory);
		addElement(root, "keyboard", info.keyboard);

		// hashtable info values
		Element currentToolGroups = doc.createElement("currentToolGroups");
		root.appendChild(currentToolGroups);
		// Hashtable enumeration order is unspecified, so the order of entry children can differ
		// between saves; the readers match entries by their tool attribute, not by position.
		addCurrentToolGroups(info, currentToolGroups);

		Element currentCorpusNames = doc.createElement("currentCorpusNames");
		root.appendChild(currentCorpusNames);
		addCurrentCorpusNames(info, currentCorpusNames);

		Element selectedTabs = doc.createElement("selectedTabs");
		root.appendChild(selectedTabs);
		addSelectedTabs(info, selectedTabs);

		Element lastInternalOpenDocs = doc.createElement("lastInternalOpenDocs");
		root.appendChild(lastInternalOpenDocs);
		addLastInternalOpenDocs(info, lastInternalOpenDocs);

		// miscallenous subsystems
		root.appendChild(info.history.toDOM(doc));
		root.appendChild(info.fonts.toDOM(doc));

		// scalar info values
		root.setAttribute("lastInputEncoding", Integer.toString(info.lastInputEncoding));
		root.setAttribute("lastOutputEncoding", Integer.toString(info.lastOutputEncoding));
		root.setAttribute("defaultAttributePolicy", ""+info.defaultAttributePolicy);

		root.setAttribute("status", Long.toString(info.status));
		root.setAttribute("charCorrector", Integer.toString(info.charCorrector));
		root.setAttribute("showMemoryMonitor", ""+info.showMemoryMonitor);
		root.setAttribute("insertParentOptions", Short.toString(info.insertParentOptions));
		root.setAttribute("showAttr", ""+info.showAttr);
		// LaF is omitted when null; on reading, an empty or absent attribute leaves the current
		// LaF untouched.
		if (info.LaF != null)
			root.setAttribute("LaF", info.LaF);

		root.setAttribute("isValidating", ""+info.isValidating);
		root.setAttribute("mask", Short.toString(info.mask));

		// colors
		Element colors = doc.createElement("colors");
		root.appendChild(colors);
		// encodeColor dereferences its color, so these six colors must be non-null; the two
		// desktop backgrounds further down are optional.
		colors.appendChild(encodeColor("tagColor", info.tagColor, doc));
		colors.appendChild(encodeColor("textColor", info.textColor, doc));
		colors.appendChild(encodeColor("attrColor", info.attrColor, doc));
		colors.appendChild(encodeColor("commentColor", info.commentColor, doc));
		colors.appendChild(encodeColor("textBgColor", info.textBgColor, doc));
		colors.appendChild(encodeColor("treeBgColor", info.treeBgColor, doc));

		// export options
		root.appendChild(info.exportOptions.toDOM(doc));

		// editorSize must be non-null here; parseDOM restores its four attributes together, so if
		// any one fails to parse the whole rectangle keeps its old value.
		Element editorSize = doc.createElement("editorSize");
		root.appendChild(editorSize);
		editorSize.setAttribute("x", ""+info.editorSize.x);
		editorSize.setAttribute("y", ""+info.editorSize.y);
		editorSize.setAttribute("w", ""+info.editorSize.width);
		editorSize.setAttribute("h", ""+info.editorSize.height);

		Element valcolors = doc.createElement("valcolors");
		root.appendChild(valcolors);
		// Validation colors get their own container and are matched by target on reading, so their
		// order here does not matter.
		valcolors.appendChild(encodeColor("elMislacedColor", info.elMislacedColor, doc));
		valcolors.appendChild(encodeColor("elUnknownColor", info.elUnknownColor, doc));
		valcolors.appendChild(encodeColor("elOthersColor", info.elOthersColor, doc));
		valcolors.appendChild(encodeColor("attrIDIDRefColor", info.attrIDIDRefColor, doc));
		valcolors.appendChild(encodeColor("attrOthersColor", info.attrOthersColor, doc));
		valcolors.appendChild(encodeColor("constraintsColor", info.constraintsColor, doc));
		valcolors.appendChild(encodeColor("svgbg", info.svgBGColor, doc));

		root.setAttribute("concMode", Short.toString(info.concMode));
		root.setAttribute("dtdreadch", ""+info.performDTDReadCheck);
		root.setAttribute("dtdmissch", ""+info.performDTDMissingCheck);

		root.setAttribute("hotKey1", ""+info.hotKey1);
		// -1 means no second hot key and is not written; parseDOM reads hotKey2 with -1 as its
		// default, so a missing attribute resets it to -1 rather than keeping the previous value.
		if (info.hotKey2 != -1)
			root.setAttribute("hotKey2", ""+info.hotKey2);

		Element recentImportedRoot = doc.createElement("recentImported");
		root.appendChild(recentImportedRoot);
		// Each entry becomes a name element in list order; parseDOM rebuilds the list in document
		// order through the XPath recentImported/name/text().
		for (int i = 0; i <	info.recentImported.size(); i++)
			addElement(recentImportedRoot, "name", (String)info.recentImported.get(i));

		Element recentOpenedRoot = doc.createElement("recentOpened");
		root.appendChild(recentOpenedRoot);
		for (int i = 0; i <	info.recentOpened.size(); i++)
			addElement(recentOpenedRoot, "name", (String)info.recentOpened.get(i));

		root.setAttribute("isNaviVisible", ""+info.isNaviVisible);

		// The optional desktop colors are written only when set and go after the fixed colors;
		// order inside colors does not matter because reading matches the target attribute.
		if (info.treeDesktopBgr != null) 
			colors.appendChild(encodeColor("treeDesktopBgr", info.treeDesktopBgr, doc));
		if (info.textDesktopBgr != null) 
			colors.appendChild(encodeColor("textDesktopBgr", info.textDesktopBgr, doc));

		root.setAttribute("showTextArea", ""+info.showTextArea);
		root.setAttribute("showBugWarning", ""+info.showBugWarning);

		root.setAttribute("svgH", ""+info.svgHGap);
		root.setAttribute("svgV", ""+info.svgVGap);
		root.setAttribute("svgAntialise", ""+info.svgAntialise);

		Element svgmar = doc.createElement("svgmar");
		root.appendChild(svgmar);
		// svgMargins must be non-null; each side is restored on its own by readInt.
		svgmar.setAttribute("t", ""+info.svgMargins.top);
		svgmar.setAttribute("b", ""+info.svgMargins.bottom);
		svgmar.setAttribute("l", ""+info.svgMargins.left);
		svgmar.setAttribute("r", ""+info.svgMargins.right);

		return root;
	}
	
	/** Adds currentToolGroups to the DOM document. */
	private static void addCurrentToolGroups(SysInfo info, Element cur) {
		// Entries here are group elements, while the other three tables use tool elements; the key
		// goes in the tool attribute and the value in the text. Keys are cast to Integer and
		// values to String, so the table must hold only those types.
		for (Enumeration e = info.currentToolGroups.keys(); e.hasMoreElements(); ) {
			Integer key = (Integer) e.nextElement();
			Element elem = addElement(cur, "group", (String) info.currentToolGroups.get(key));
			elem.setAttribute("tool", key.toString());
		}
	}
	
	/** Adds currentCorpusNames to the DOM document. */
	private static void addCurrentCorpusNames(SysInfo info, Element cur) {
		for (Enumeration e = info.currentCorpusNames.keys(); e.hasMoreElements(); ) {
			Integer key = (Integer) e.nextElement();
			Element elem = addElement(cur, "tool", (String) info.currentCorpusNames.get(key));
			elem.setAttribute("tool", key.toString());
		}
	}
	
	/** Adds selectedTabs to the DOM document. */
	private static void addSelectedTabs(SysInfo info, Element cur) {
		for (Enumeration e = info.selectedTabs.keys(); e.hasMoreElements(); ) {
			Integer key = (Integer) e.nextElement();
			// Unlike the other tables, the value is converted with toString rather than cast. For
			// example, key 3 mapped to 5 gives a tool element with tool attribute 3 and text 5,
			// which readSelectedTabs parses back into an Integer.
			Element elem = addElement(cur, "tool", info.selectedTabs.get(key).toString());
			elem.setAttribute("tool", key.toString());
		}
	}
	
	/** Adds lastInternalOpenDocs to the DOM document. */
	private static void addLastInternalOpenDocs(SysInfo info, Element cur) {
		for (Enumeration e = info.lastInternalOpenDocs.keys(); e.hasMoreElements(); ) {
			Integer key = (Integer) e.nextElement();
			Element elem = addElement(cur, "tool", (String) info.lastInternalOpenDocs.get(key));
			elem.setAttribute("tool", key.toString());
		}
	}
	
	/** Parses system info from a DOM document. */
	public static void parseDOM(SysInfo info, Element root) {
		// scalar info values
		info.lastInputEncoding  = readInt(root, "lastInputEncoding",  info.lastInputEncoding);
		// Scalars come from root attributes first; readInt returns the current value when an
		// attribute is absent or not a valid int, so those settings survive an incomplete file.
		info.lastOutputEncoding = readInt(root, "lastOutputEncoding", info.lastOutputEncoding);
		// Flags tested with equals("true") become false for any other value, including an absent
		// attribute; flags tested with !equals("false") default to true instead.
		info.defaultAttributePolicy = root.getAttribute("defaultAttributePolicy").equals("true");

		if (root.getAttribute("LaF").length() > 0)
			info.LaF = root.getAttribute("LaF");
		// status is a long, so it is parsed as a long; an unparsable value keeps the current one.
		try {
			info.status = Long.parseLong(root.getAttribute("status"));
		}
		catch (Exception ex) {}
		info.charCorrector = readInt(root, "charCorrector", info.charCorrector);
		info.showMemoryMonitor = root.getAttribute("showMemoryMonitor").equals("true");
		info.showAttr = root.getAttribute("showAttr").equals("true");
		// The int is narrowed to short, so an out-of-range value wraps; for example 70000 becomes
		// 4464.
		info.insertParentOptions = (short)readInt(root, "insertParentOptions", info.insertParentOptions);
		info.isValidating = !root.getAttribute("isValidating").equals("false");
		info.mask = (short)readInt(root, "mask", info.mask);
		info.concMode = (short)readInt(root, "concMode", info.concMode);
		info.performDTDReadCheck = !root.getAttribute("dtdreadch").equals("false");
		info.performDTDMissingCheck = root.getAttribute("dtdmissch").equals("true");

		// subelements input and output
		Node n = root.getFirstChild();
		while (n != null) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = n.getNodeName();

				// String fields keep their current value when the element has no text child, for
				// example an empty lastOpenDTD element.
				if (nodeName.equals("lastOpenDTD")) info.lastOpenDTD = readStr(n, info.lastOpenDTD);
				else if (nodeName.equals("lastImportedFile")) info.lastImportedFile = readStr(n, info.lastImportedFile);
				else if (nodeName.equals("lastFSADirectory")) info.lastFSADirectory = readStr(n, info.lastFSADirectory);
				else if (nodeName.equals("lastTokenizerDirectory")) info.lastTokenizerDirectory = readStr(n, info.lastTokenizerDirectory);
				else if (nodeName.equals("lastImportFileDirectory")) info.lastImportFileDirectory = readStr(n, info.lastImportFileDirectory);
				else if (nodeName.equals("lastExportFileDirectory")) info.lastExportFileDirectory = readStr(n, info.lastExportFileDirectory);
				else if (nodeName.equals("lastDTDDirectory")) info.lastDTDDirectory = readStr(n, info.lastDTDDirectory);
				else if (nodeName.equals("keyboard")) info.keyboard = readStr(n, info.keyboard);
				else if (nodeName.equals("currentToolGroups")) readCurrentToolGroups(n.getChildNodes(), info);
				else if (nodeName.equals("currentCorpusNames")) readCurrentCorpusNames(n.getChildNodes(), info);
				else if (nodeName.equals("selectedTabs")) readSelectedTabs(n.getChildNodes(), info);
				else if (nodeName.equals("lastInternalOpenDocs")) readLastInternalOpenDocs(n.getChildNodes(), info);
				else if (nodeName.equals("history")) {
					// history and fonts receive their element's first child, whereas exportOptions
					// below receives the element itself.
					info.history.loadData(n.getFirstChild());
				}
				else if (nodeName.equals("fonts")) info.fonts.loadData(n.getFirstChild());
				else if (nodeName.equals("colors")) {
					// Each color child is matched by its target attribute. A color whose r, g or b
					// fails to parse keeps the current value, except the two desktop backgrounds,
					// which fall back to null and so become unset.
					NodeList cs = n.getChildNodes();
					for (int i = 0; i < cs.getLength(); i++) {
						Node c = cs.item(i);
						if (c.getNodeType() != Node.ELEMENT_NODE) continue;
						String target = ((Element)c).getAttribute("target");
						if (target.equals("tagColor")) info.tagColor = getColor((Element)c, info.tagColor);
						if (target.equals("textColor")) info.textColor = getColor((Element)c, info.textColor);
						if (target.equals("attrColor")) info.attrColor = getColor((Element)c, info.attrColor);
						if (target.equals("commentColor")) info.commentColor = getColor((Element)c, info.commentColor);
						if (target.equals("textBgColor")) info.textBgColor = getColor((Element)c, info.textBgColor);
						if (target.equals("treeBgColor")) info.treeBgColor = getColor((Element)c, info.treeBgColor);
						if (target.equals("treeDesktopBgr")) info.treeDesktopBgr = getColor((Element)c, null);
						if (target.equals("textDesktopBgr")) info.textDesktopBgr = getColor((Element)c, null);
					}
				}
				else if (nodeName.equals("exportOptions")) {
					info.exportOptions.loadData((Element)n);
				}
				else if (nodeName.equals("editorSize")){
					Element e = (Element)n;
					// All four values must parse before the rectangle is replaced; a single bad
					// value leaves editorSize as it was.
					try {
						int x = Integer.parseInt(e.getAttribute("x"));
						int y = Integer.parseInt(e.getAttribute("y"));
						int w = Integer.parseInt(e.getAttribute("w"));
						int h = Integer.parseInt(e.getAttribute("h"));
						info.editorSize = new Rectangle(x, y, w, h);
					}
					catch (Exception ex) {}
				}
				else if (nodeName.equals("valcolors")) {
					NodeList cs = n.getChildNodes();
					for (int i = 0; i < cs.getLength(); i++) {
						Node c = cs.item(i);
						if (c.getNodeType() != Node.ELEMENT_NODE) continue;
						String target = ((Element)c).getAttribute("target");
						if (target.equals("elMislacedColor")) info.elMislacedColor = getColor((Element)c, info.elMislacedColor);
						if (target.equals("elUnknownColor")) info.elUnknownColor = getColor((Element)c, info.elUnknownColor);
						if (target.equals("elOthersColor")) info.elOthersColor= getColor((Element)c, info.elOthersColor);
						if (target.equals("attrIDIDRefColor")) info.attrIDIDRefColor= getColor((Element)c, info.attrIDIDRefColor);
						if (target.equals("attrOthersColor")) info.attrOthersColor= getColor((Element)c, info.attrOthersColor);
						if (target.equals("constraintsColor")) info.constraintsColor= getColor((Element)c, info.constraintsColor);
						if (target.equals("svgbg")) info.svgBGColor= getColor((Element)c, info.svgBGColor);
					}
				}
				else if (nodeName.equals("svgmar")) {
					// Margins are updated one side at a time, so a bad side keeps its old value
					// while valid sides change.
					info.svgMargins.top    = readInt((Element)n, "t", info.svgMargins.top);
					info.svgMargins.bottom = readInt((Element)n, "b", info.svgMargins.bottom);
					info.svgMargins.left   = readInt((Element)n, "l", info.svgMargins.left);
					info.svgMargins.right  = readInt((Element)n, "r", info.svgMargins.right);
				}
			}
			n = n.getNextSibling();
		}

		// Hot keys are read after the child walk; unlike hotKey1, hotKey2 does not fall back to
		// its current value.
		info.hotKey1 = readInt(root, "hotKey1", info.hotKey1);
		info.hotKey2 = readInt(root, "hotKey2", -1);
		
		// The recent lists are cleared rather than merged, so after parsing they hold exactly the
		// names found in the document, in document order; each XPath result is turned into a
		// string with toString.
		if (info.recentImported == null) info.recentImported = new Vector();
		else info.recentImported.clear();
		for (Object o : MainXPath.processXPath("recentImported/name/text()", root))
			info.recentImported.add(o.toString());

		if (info.recentOpened == null) info.recentOpened = new Vector();
		else info.recentOpened.clear();
		for (Object o : MainXPath.processXPath("recentOpened/name/text()", root))
			info.recentOpened.add(o.toString());

		info.isNaviVisible = root.getAttribute("isNaviVisible").equals("true");
		info.showTextArea = root.getAttribute("showTextArea").equals("true");
		// showBugWarning and svgAntialise default to true when absent, while isNaviVisible and
		// showTextArea default to false.
		info.showBugWarning = !root.getAttribute("showBugWarning").equals("false");

		info.svgHGap = readInt(root, "svgH", info.svgHGap);
		info.svgVGap = readInt(root, "svgV", info.svgVGap);
		info.svgAntialise = !root.getAttribute("svgAntialise").equals("false");
	}

	/** Parses a color from DOM representation */
	private static Color getColor(Element c, Color d) {
		// Any parse failure in the three channels, including an absent attribute, returns the
		// given default. A value outside 0 to 255 makes the Color constructor throw
		// IllegalArgumentException, which is caught the same way, so a red of 300 also yields the
		// default.
		try {
			int r = Integer.parseInt(c.getAttribute("r"));
			int g = Integer.parseInt(c.getAttribute("g"));
			int b = Integer.parseInt(c.getAttribute("b"));
			return new Color(r, g, b);
		}
		catch (Exception ex) {
			return d;
		}
	}

	/** Reads currentToolGroups from the DOM document. */
	private static void readCurrentToolGroups(NodeList nodes, SysInfo info) {
		// The table is emptied before reading, so entries from an earlier load do not survive; a
		// null table is replaced with a new one.
		if (info.currentToolGroups == null)
			info.currentToolGroups = new Hashtable();
		else info.currentToolGroups.clear();

		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element)nodes.item(i);
				// Only group elements count here. An entry is stored only when it has a text child
				// and a tool attribute that parses to something other than -1, so a key of -1 can
				// never be restored; a repeated tool key overwrites the earlier entry.
				if (e.getNodeName().equals("group")) {
					String str = readStr(e, null);
					if (str != null) {
						int tool = readInt(e, "tool", -1);
						if (tool != -1)
							info.currentToolGroups.put(new Integer(tool), str);
					}
				}
			}
	}

	/** Reads currentCorpusNames from the DOM document. */
	private static void readCurrentCorpusNames(NodeList nodes, SysInfo info) {
		if (info.currentCorpusNames == null)
			info.currentCorpusNames = new Hashtable();
		else info.currentCorpusNames.clear();

		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element)nodes.item(i);
				// Same rules as readCurrentToolGroups, but the entry elements are named tool.
				if (e.getNodeName().equals("tool")) {
					String str = readStr(e, null);
					if (str != null) {
						int tool = readInt(e, "tool", -1);
						if (tool != -1)
							info.currentCorpusNames.put(new Integer(tool), str);
					}
				}
			}
	}

	/** Reads selectedTabs from the DOM document. */
	private static void readSelectedTabs(NodeList nodes, SysInfo info) {
		if (info.selectedTabs == null)
			info.selectedTabs = new Hashtable();
		else info.selectedTabs.clear();

		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element)nodes.item(i);
				if (e.getNodeName().equals("tool")) {
					String str = readStr(e, null);
					// The text must be a decimal integer: new Integer throws NumberFormatException
					// for anything else, and with no catch here it propagates out of parseDOM.
					if (str != null) {
						int tool = readInt(e, "tool", -1);
						if (tool != -1)
							info.selectedTabs.put(new Integer(tool), new Integer(str));
					}
				}
			}
	}

	/** Reads lastInternalOpenDocs from the DOM document. */
	private static void readLastInternalOpenDocs(NodeList nodes, SysInfo info) {
		if (info.lastInternalOpenDocs == null)
			info.lastInternalOpenDocs = new Hashtable();
		else info.lastInternalOpenDocs.clear();

		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element)nodes.item(i);
				// Same rules as readCurrentCorpusNames; the text is stored as a String.
				if (e.getNodeName().equals("tool")) {
					String str = readStr(e, null);
					if (str != null) {
						int tool = readInt(e, "tool", -1);
						if (tool != -1)
							info.lastInternalOpenDocs.put(new Integer(tool), str);
					}
				}
			}
	}


	/** Adds a new element to the DOM document and returns it. */
	public static Element addElement(Node parent, String name, String value) {
		// The element is created in the parent's owner document, so the parent must already belong
		// to one; the returned element lets callers add attributes such as tool.
		Element e = parent.getOwnerDocument().createElement(name);
		e.appendChild(parent.getOwnerDocument().createTextNode(value));
		parent.appendChild(e);
		return e;
	}

	/** Encodes a color as an Element. */
	private static Element encodeColor(String target, Color c, Document doc) {
		// Only red, green and blue are stored; alpha is dropped, and getColor rebuilds an opaque
		// color.
		Element e = doc.createElement("color");
		e.setAttribute("target", target);
		e.setAttribute("r", ""+c.getRed());
		e.setAttribute("g", ""+c.getGreen());
		e.setAttribute("b", ""+c.getBlue());
		return e;
	}

	/** Tries to read an integer attribute from root. */
	public static int readInt(Element root, String code, int def) {
		// Absent, empty, non-numeric or out-of-int-range text all end in the catch and return def;
		// for example "42" yields 42 while "4.2" yields def.
		try {
			return Integer.parseInt(root.getAttribute(code));
		}
		catch (Exception ex) {
			return def;
		}
	}


	/** Tries to read a string text node from root. */
	private static String readStr(Node root, String def) {
		// Returns the string form of the first child only when that child is a text node; an
		// element with no children, or whose first child is an element or comment, gets def. The
		// table readers pass null as def to detect empty entries.
		if (root.getFirstChild() != null && root.getFirstChild().getNodeType() == Node.TEXT_NODE)
			return root.getFirstChild().toString();
		else
			return def;
	}
}
