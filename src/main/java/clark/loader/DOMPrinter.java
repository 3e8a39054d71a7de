/*
 * Serializes a DOM tree to a file or stream as XML text, in one of the four encodings named by the
 * DefaultFileFilter codes. The file variant asks before replacing an existing file, then hands a
 * PrintStream to the stream variant. The stream variant writes an optional byte order mark, the
 * XML declaration, a fixed comment and an optional DOCTYPE with an inlined DTD, and then calls
 * printDOMAux. printDOMAux walks the tree without recursion, building tags with makeOpenTag and
 * makeCloseTag and escaping text with setEntities. Every piece of output passes through export,
 * which turns the string into bytes for the chosen encoding.
 */
package clark.loader;

import clark.charConverter.CharManager;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.LayoutManager;
import clark.w3c.dom.Attr;
import clark.w3c.dom.CharacterData;
import clark.w3c.dom.Comment;
import clark.w3c.dom.Element;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JOptionPane;


public class DOMPrinter {
	/**
	 * Countdown of nodes left before the next ClarkEditor.checkStop call; it is set to 1000 at the
	 * start of each walk and after each check, and being static it is shared by all calls.
	 */
	private static int timer = 0;

	/**
	 * Unless quiet, an existing file is replaced only after the user answers Yes (result 0); any
	 * other answer returns without writing. PrintStream hides write failures, so checkError is
	 * tested after printing and turned into an IOException, and the finally block closes the
	 * stream on both paths.
	 */
	public static void printDOM(Node node, String fileName, String dtdName, String htmlFile, short encodingType, boolean quiet) throws Exception {
		File f = new File(fileName);
		if (!quiet) {
			if (f.exists()) {
				if (JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame, "File '" + fileName + "' already exists!" + "\nReplace existing file?", "Warning", JOptionPane.YES_NO_OPTION) != 0) {
					return;
				}
			}
			f.delete();
		}
		FileOutputStream fos = new FileOutputStream(fileName, false);
		PrintStream ps = new PrintStream(fos);
		try {
			printDOM(node, ps, dtdName, htmlFile, encodingType);
			if (ps.checkError()) {
				throw new IOException("Error writing file '" + fileName + "'");
			}
		} finally {
			ps.close();
		}
	}

	/**
	 * encodingType picks the byte order mark, the encoding label in the declaration and, for
	 * ASCII, a reverse character table. With a dtdName the DOCTYPE uses htmlFile as root name and
	 * the DTD's canonical name as system id, and the layout, indent and whitespace settings come
	 * from the export options; without one only a bare DOCTYPE is written and no layout is
	 * applied.
	 */
	public static void printDOM(Node node, PrintStream ps, String dtdName, String htmlFile, short encodingType) throws Exception {
		HashMap table = null;
		String encoding = null;
		// A document whose first child is a processing instruction forces whitespace-only text to
		// be escaped, as if normalizeWS were on.
		boolean startWithPI = node.getNodeType() == Node.DOCUMENT_NODE && node.getFirstChild().getNodeType() == Node.PROCESSING_INSTRUCTION_NODE;
		switch (encodingType) {
		case DefaultFileFilter.ASCII: {
			// A positive corrector gives a reverse table for export and an ISO name for the
			// declaration; zero or less leaves both null, so text is printed in the platform
			// default charset and no encoding attribute is written.
			int charCorrector = ClarkEditor.SYSINFO.getCharCorrector();
			if (charCorrector > 0) {
				table = CharManager.getReverseTable(charCorrector);
				encoding = CharManager.getISOName(charCorrector);
			}
			break;
		}
		case DefaultFileFilter.UTF_8:
			encoding = "UTF-8";
			break;

		case DefaultFileFilter.UTF_16BE:
			// byte order mark
			ps.write(0xfe);
			ps.write(0xff);
			// Both byte orders are declared as plain UTF-16; the mark written just above tells
			// readers which order follows.
			encoding = "UTF-16";
			break;

		case DefaultFileFilter.UTF_16LE:
			// byte order mark
			ps.write(0xff);
			ps.write(0xfe);
			encoding = "UTF-16";
			break;
		}

		// Sent through export, so the declaration itself is already in the target encoding after
		// the mark.
		export(ps, "<?xml version=\"1.0\"" + (encoding != null ? " encoding=\"" + encoding + "\"" : "") + "?>" + CharManager.NL, encodingType, table);
		export(ps, "<!-- This Document is created with the Clark System! http://www.xml-editor.example -->" + CharManager.NL, encodingType, table);

		if (dtdName != null) {

			ExportOptions exops = ClarkEditor.SYSINFO.getExportOptions();

			if (htmlFile != null) {
				export(ps, "<!DOCTYPE " + htmlFile + " SYSTEM \"" + DTDPrinter.getCanonicalName(dtdName) + "\"", encodingType, table);
				// Places the DTD's declarations inside the DOCTYPE brackets, giving <!DOCTYPE root
				// SYSTEM "name" [ ... ]>.
				if (exops.printDTD) {
					export(ps, " [" + CharManager.NL, encodingType, table);
					printDTD(dtdName, ps, encodingType, table);
					export(ps, "]", encodingType, table);
				}
				export(ps, ">" + CharManager.NL, encodingType, table);
			}

			LayoutManager lm = null;
			boolean useOffsets = false;
			if (exops.layoutUsage != ExportOptions.NO_LAYOUT) {
				// The active document's own layout is used only for DOC_LAYOUT, when a current
				// document exists, areas are not locked and the active text area shows this very
				// document; in every other case the layout stored for the DTD is used.
				if (ClarkEditor.MEMORY.getCurrent() == null || ClarkEditor.getDesktop().getFrameAdapter().areAreasLocked() || ClarkEditor.clarkFrame.getActiveTextArea().m_document.m_xmlDocument != node.getOwnerDocument()
						|| exops.layoutUsage != ExportOptions.DOC_LAYOUT) {
					lm = ClarkEditor.MEMORY.getDTDLayoutManager(dtdName);
				} else {
					lm = ClarkEditor.clarkFrame.getActiveTextArea().m_document.lm;
				}
				useOffsets = exops.useOffsets;
			}
			timer = 1000;
			printDOMAux(node, ps, lm, ClarkEditor.MEMORY.getDTD(dtdName), encodingType, table, 0, useOffsets, exops.spacesCount, exops.normalizeWS || startWithPI);

		} else {
			if (htmlFile != null) {
				export(ps, "<!DOCTYPE " + htmlFile + ">" + CharManager.NL, encodingType, table);
			}
			timer = 1000;
			printDOMAux(node, ps, null, null, encodingType, table, 0, false, 0, startWithPI);
		}
	}

	/**
	 * Visits node, then its first child; a node with no child climbs to the nearest ancestor that
	 * has a next sibling, writing close tags on the way. header is the depth used for indentation.
	 * The walk ends on reaching a null parent or the document node, so siblings of the start node
	 * are printed too.
	 */
	private static void printDOMAux(Node node, PrintStream ps, LayoutManager lm, DTD dtd, short encodingType, HashMap table, int header, boolean needOffset, int spaceCount, boolean normWS) throws Exception {
		while (node != null) {
			timer--;
			if (timer < 0) {
				// May throw to abort the export; the countdown limits this to one check per 1000
				// nodes.
				ClarkEditor.checkStop();
				timer = 1000;
			}
			switch (node.getNodeType()) {
			case Node.TEXT_NODE:
				export(ps, setEntities(node.toString(), dtd, normWS), encodingType, table);
				break;
			case Node.ELEMENT_NODE:
				export(ps, makeOpenTag(lm, (Element) node, dtd, header, needOffset, spaceCount), encodingType, table);
				break;
			case Node.COMMENT_NODE:
				// "--" is not allowed inside a comment, so split every occurrence with a space
				String data = ((Comment) node).getData();
				int pos = data.indexOf("--");
				while (pos != -1) {
					// Puts a space after the first dash of each pair, e.g. "a---b" becomes "a-
					// --b" and then "a- - -b".
					data = data.substring(0, pos + 1) + " " + data.substring(pos + 1);
					pos = data.indexOf("--");
				}
				export(ps, "<!--" + data + "-->", encodingType, table);
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				export(ps, "<?" + node.getNodeName() + " " + node.getNodeValue() + "?>", encodingType, table);
				break;
			case Node.CDATA_SECTION_NODE:
				export(ps, "<![CDATA[" + ((CharacterData) node).getData() + "]]>", encodingType, table);
				break;

			}

			if (node.getFirstChild() != null) {
				node = node.getFirstChild();
				// The open tag was already written above; going down one level raises the
				// indentation depth.
				header++;

			} else {

				// Each node without a next sibling closes itself, and then each such ancestor in
				// turn, until one with a next sibling is found.
				while (node.getNextSibling() == null) {
					if (isCloseTagNeeded(node, dtd)) {
						export(ps, makeCloseTag(lm, node.getNodeName(), header, needOffset, spaceCount), encodingType, table);
					}
					node = node.getParentNode();
					header--;
					if (node == null) {
						return;
					}

					if (node.getNodeType() == Node.DOCUMENT_NODE) {
						return;
					}
				}

				// Closes the node before moving to its sibling; for a childless element this end
				// tag comes right after its open tag.
				if (isCloseTagNeeded(node, dtd)) {
					export(ps, makeCloseTag(lm, node.getNodeName(), header, needOffset, spaceCount), encodingType, table);
				}

				node = node.getNextSibling();
			}
		}
	}

	/**
	 * Non-element nodes never get an end tag, and elements with children always do. A childless
	 * element is closed unless the DTD declares it EMPTY, which matches the case where makeOpenTag
	 * wrote "/>". If the DTD lookup throws, the end tag is written.
	 */
	private static boolean isCloseTagNeeded(Node n, DTD dtd) {
		if (n.getNodeType() != Node.ELEMENT_NODE) {
			return false;
		}

		if (n.hasChildNodes()) {
			return true;
		}

		if (dtd != null) {
			try {
				return !dtd.isEmpty(n.getNodeName());
			} catch (Exception ex) {
				return true;
			}
		}

		return true;
	}

	/**
	 * Layout string 1 goes before the tag, followed by level*spacesCount spaces when offset is set
	 * and that string is not empty. String 2 follows '>' and string 4 follows "/>". Attributes
	 * with blank names, #FIXED defaults or values equal to the declared default are left out.
	 */
	private static String makeOpenTag(LayoutManager lm, Element element, DTD dtd, int level, boolean offset, int spacesCount) {
		String name = element.getTagName();
		StringBuffer tag = new StringBuffer(name.length() + level * spacesCount + 4);
		String s;
		int index = -1;
		if (lm != null) {
			index = lm.getIndex(name);
		}

		if (index != -1) {
			s = lm.getString(1, index);
			if (s.length() > 0) {
				tag.append(s);
				if (offset) {
					tag.append(generatePrefix(level, spacesCount));
				}
			}
		}

		tag.append('<').append(name);

		NamedNodeMap attributes = element.getAttributes();
		boolean empty = false, hasAttributes = true;
		// If the lookup throws, e.g. with a null dtd, the tag is never self-closed and the default
		// checks are skipped for every attribute.
		try {
			empty = dtd.isEmpty(name) && !element.hasChildNodes();

		} catch (Exception e) {
			hasAttributes = false;
		}

		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			if (attribute.getName().trim().length() == 0) {
				continue;
			}

			if (hasAttributes) {
				String def = null;
				try {
					def = dtd.getAttributeDefault(name, attribute.getName());
				} catch (Exception e) {
				}

				if (def != null) {
					if (def.startsWith("\"")) {
						// Strips the surrounding quotes, e.g. "\"left\"" becomes "left".
						def = def.substring(1, def.length() - 1);
					}

					// fixed values and values equal to the declared default are omitted
					if (def.startsWith("#FIXED") || (!def.equals("#REQUIRED") && !def.equals("#IMPLIED") && attribute.getValue().equals(def))) {
						continue;
					}
				}
			}

			tag.append(' ');
			tag.append(attribute.getName());
			tag.append('=');
			// Values that contain a double quote are wrapped in single quotes; setEntities escapes
			// both quote kinds anyway.
			char t = attribute.getValue().indexOf('"') == -1 ? '"' : '\'';
			tag.append(t).append(setEntities(attribute.getValue(), dtd, false)).append(t);
		}

		if (empty) {
			tag.append("/>");

			if (index != -1) {
				tag.append(lm.getString(4, index));
			}
		} else {
			tag.append('>');

			if (index != -1) {
				tag.append(lm.getString(2, index));
			}
		}
		return tag.toString();
	}

	/**
	 * Follows makeOpenTag: layout string 3 and the optional indentation go before "</name>" and
	 * string 4 after it.
	 */
	private static String makeCloseTag(LayoutManager lm, String name, int level, boolean offset, int spacesCount) {
		StringBuffer tag = new StringBuffer(name.length() + level * spacesCount + 4);
		String s;
		int index = -1;
		if (lm != null) {
			index = lm.getIndex(name);
		}
		if (index != -1) {
			s = lm.getString(3, index);
			if (s.length() > 0) {
				tag.append(s);
				if (offset) {
					tag.append(generatePrefix(level, spacesCount));
				}
			}
		}

		tag.append("</").append(name).append(">");
		if (index != -1) {
			tag.append(lm.getString(4, index));
		}
		return tag.toString();
	}

	/**
	 * Gives level*spacesCount spaces, e.g. level 2 with 4 spaces gives 8; level 0 gives an empty
	 * string.
	 */
	private static String generatePrefix(int level, int spacesCount) {
		if (level == 0) {
			return "";
		}


		char[] chs = new char[level * spacesCount];
		Arrays.fill(chs, ' ');
		return new String(chs);
	}

	/**
	 * Escapes markup characters. Tab, newline, CR and space become numeric references only when
	 * norm is set and the text is all whitespace, e.g. "\n " gives "&#10;&#32;". Otherwise the
	 * whitespace cases fall through to default.
	 */
	private static String setEntities(String what, DTD dtd, boolean norm) {
		StringBuffer buf = new StringBuffer(what.length());

		char ch;
		// whitespace is escaped only when the whole text is whitespace
		if ((norm) && (what.trim().length() > 0)) {
			norm = false;
		}
		for (int i = 0; i < what.length(); i++) {
			switch (ch = what.charAt(i)) {
			case '\t':
			case '\n':
			case '\r':
			case ' ':
				if (norm) {
					buf.append("&#" + ((int) what.charAt(i)) + ";");
					break;
				}
			default:
				buf.append(what.charAt(i));
				break;
			// '&' is kept raw only when a ';' appears within the DTD's longest entity length and
			// the text before it is a declared entity. "a & b" becomes "a &amp; b". With no DTD,
			// '&' is always escaped.
			case '&':
				boolean internal = false;
				if (dtd != null) {
					// Looks ahead at most getEntitiesMaxLength characters past '&', cut at the end
					// of the text, so only a ';' inside that window can keep the '&'.
					String entity = what.substring(i + 1, Math.min(i + 1 + dtd.getEntitiesMaxLength(), what.length()));
					int writeAMPIndex = entity.indexOf(';');

					if (writeAMPIndex != -1) {
						if (writeAMPIndex > Math.max(writeAMPIndex, entity.indexOf('&'))) {
							internal = true;
						} else {
							// The entity name is the text before the first ';', e.g. "&nbsp;x"
							// checks "nbsp".
							if (dtd.isEntityDeclared(entity.substring(0, entity.indexOf(';')))) {
								internal = true;
							}
						}
					}
				}

				if (internal) {
					buf.append('&');
				} else {
					buf.append("&amp;");
				}
				break;
			// Markup characters are escaped whatever norm is.
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '\'':
				buf.append("&apos;");
				break;
			case '"':
				buf.append("&quot;");
				break;
			}
		}

		return buf.toString();
	}

	/**
	 * Looks the DTD up by name in editor memory and writes all its declarations in the given
	 * encoding.
	 */
	public static void printDTD(String name, PrintStream ps, short encodingType, HashMap table) throws Exception {
		DTD dtd = ClarkEditor.MEMORY.getDTD(name);

		DTDPrinter dtdPrinter = new DTDPrinter(ps, encodingType, table);
		dtdPrinter.write(dtd);
	}

	/**
	 * ASCII without a table is printed in the platform charset; with a table CharManager maps the
	 * characters. UTF-8 is built by hand, one to three bytes per char, and UTF-16 uses two bytes
	 * per char in the requested order. Any other code writes nothing.
	 */
	public static void export(PrintStream ps, String text, short encoding, HashMap table) throws Exception {
		switch (encoding) {
		case DefaultFileFilter.ASCII:
			if (table == null) {
				ps.print(text);
			} else {
				ps.write(CharManager.uni2ascii(text, table));
			}
			break;

		case DefaultFileFilter.UTF_8:
			byte[] ba3;

			int j = 0;
			ba3 = new byte[text.length()];
			for (int i = 0; i < text.length(); ++i) {
				char c = text.charAt(i);

				// Grows the buffer so that more than three bytes stay free before each char,
				// enough for its longest form; the buffer grows by a third of its size, at least
				// 5.
				if (j >= ba3.length - 3) {
					int delta = Math.max(ba3.length / 3, 5);
					byte[] tmp = new byte[ba3.length + delta];
					System.arraycopy(ba3, 0, tmp, 0, ba3.length);
					ba3 = tmp;
				}
				if (c < 0x80) {
					ba3[j] = (byte) c;
					++j;
				} else if (c < 0x800) {
					// Two-byte form 110xxxxx 10xxxxxx, e.g. U+00E9 gives 0xC3 0xA9.
					int b = (0xc0 | (0x7c0 & c) >> 6);
					ba3[j] = (byte) b;

					b = (0x80 | (0x3f & c));
					ba3[j + 1] = (byte) b;
					j = j + 2;
				} else {
					// Three-byte form, e.g. U+20AC gives 0xE2 0x82 0xAC.
					int b = (0xe0 | (0xf000 & c) >> 12);
					ba3[j] = (byte) b;

					b = (0x80 | (0xfc0 & c) >> 6);
					ba3[j + 1] = (byte) b;

					b = (0x80 | (0x3f & c));
					ba3[j + 2] = (byte) b;
					j = j + 3;
				}
			}
			ps.write(ba3, 0, j);

			break;

		case DefaultFileFilter.UTF_16BE:
			byte[] ba2 = new byte[text.length() * 2];
			for (int i = 0; i < text.length(); ++i) {
				char c = text.charAt(i);
				// High byte first, e.g. 'A' (0x0041) gives 0x00 0x41.
				ba2[2 * i] = (byte) (c >> 8);
				ba2[2 * i + 1] = (byte) (0xff & c);
			}
			ps.write(ba2);
			break;

		case DefaultFileFilter.UTF_16LE:
			ba2 = new byte[text.length() * 2];
			for (int i = 0; i < text.length(); ++i) {
				char c = text.charAt(i);
				// Low byte first, so 'A' gives 0x41 0x00.
				ba2[2 * i + 1] = (byte) (c >> 8);
				ba2[2 * i] = (byte) (0xff & c);
			}
			ps.write(ba2);
			break;
		}
	}
}
