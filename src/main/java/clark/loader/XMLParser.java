package clark.loader;

import clark.charConverter.EncodingNames;
import clark.dtd.DTD;
import clark.dtd.DTDIO;
import clark.editor.ClarkEditor;
import clark.validator.Validator;
import clark.w3c.dom.Attr;
import clark.w3c.dom.CharacterData;
import clark.w3c.dom.Document;
import clark.w3c.dom.DocumentFragment;
import clark.w3c.dom.Element;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.w3c.dom.Text;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

/**
 * Builds the clark DOM from a String. The parse state lives in current, fragmentParse and
 * parseComplete, so one instance must not run two parses at the same time.
 */
public class XMLParser {

    /** true when the document is parsed completely, false if there is an error or the parsing is not yet finished */
    public boolean parseComplete = false;

    /** holds a reference to the node last created */
    private Node current = null;

    /**
     * Set only by parseString. It lets text run to the end of input and changes when parseTag
     * reports completion.
     */
    private boolean fragmentParse = false;

    /**
     * expand all the defaults and entities in the Element and it's children
     *
     */
    public static void expandEntitiesAndAttributes(Element e, DTD dtd) throws Exception {
        // Unlike expandAttributes, this also re-expands values already present for DTD-declared
        // attributes, walks every child element and text or CDATA node, and lets DTD exceptions
        // propagate.
        NamedNodeMap attr = e.getAttributes();
        if (ClarkEditor.SYSINFO.isSettingDefaults()) {
            String[] required_attr = dtd.getAttributes(e.getNodeName());
            if (required_attr != null) {
                for (int i = 0; i < required_attr.length; i++) {
                    if (attr.getNamedItem(required_attr[i]) == null) {
                        String default_val = dtd.getAttributeDefault(e.getNodeName(), required_attr[i]);
                        if (default_val.startsWith("#FIXED")) {
                            int j = 7;
                            while (isWS(default_val.charAt(j))) {
                                j++;
                            }
                            default_val = default_val.substring(j);
                        }
                        if (!default_val.startsWith("#")) {
                            e.setAttribute(required_attr[i], dtd.expandEntities(default_val));
                        }
                    } else {
                        ((Attr) attr.getNamedItem(required_attr[i])).setValue(dtd.expandEntities(((Attr) attr.getNamedItem(required_attr[i])).getValue()));
                    }
                }
            }
        }
        NodeList children = e.getChildNodes();
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                expandEntitiesAndAttributes((Element) children.item(i), dtd);
            } else if (children.item(i).getNodeType() == Node.TEXT_NODE || children.item(i).getNodeType() == Node.CDATA_SECTION_NODE) {
                CharacterData dt = (CharacterData) children.item(i);
                dt.setData(dtd.expandEntities(dt.getData()));
            }
        }
    }

    /**
     * finds the line and the position in the line where the problem occurred. returns that position through a String
     */
    private static String findPosition(String xml, int startPos, int errPos) {
        // Lines are 1-based. A break char followed directly by another '\r' or '\n' counts once,
        // so "\r\n" is one line. The position is 1-based within its line: for "ab\ncd" and errPos
        // 4 the result is line 2, position 2.
        int line = 1;
        int lastLine_end = -1;
        int curPos = startPos;
        while (curPos++ <= errPos) {
            if (xml.charAt(curPos - 1) == '\n' || xml.charAt(curPos - 1) == '\r') {
                if (xml.charAt(curPos) == '\n' || xml.charAt(curPos) == '\r') {
                    curPos++;
                }
                line++;
                lastLine_end = curPos - 1;
            }
        }
        // Return line number and the position in the line:
        return " at line " + line + ", position " + (errPos - lastLine_end);
    }

    /**
     * returns the end position of the DTD declaration (comment, doctype or definition) starting at startPos in xml
     */
    public static int findDTDDeclarationEnd(String xml, final int startPos, Hashtable indToBeCompiled) throws Exception {
        int curPos = startPos;
        // Returns the index just after "-->".
        if (xml.substring(curPos).startsWith("<!--")) {
            //its a comment
            int commentEndPos = xml.indexOf("-->", curPos);
            if (commentEndPos != -1) {
                return commentEndPos + 3;
            } else {
                throw new Exception("Comment" + findPosition(xml, 0, startPos) + " not closed!");
            }
        } else if (xml.substring(curPos, curPos + 9).startsWith("<!DOCTYPE")) {
            //its a doctype declaration
            curPos += 9;
            //Lets skip that white space baby !
            while (isWS(xml.charAt(curPos))) {
                curPos++;
            }
            // A name must follow "<!DOCTYPE". A '>', ']' or quote in its place means the name is
            // missing.
            if (xml.charAt(curPos) != '>' && xml.charAt(curPos) != ']' && xml.charAt(curPos) != '"' && xml.charAt(curPos) != '\'') {
                int tmpCurPos = curPos;
                while (!isWS(xml.charAt(curPos)) && xml.charAt(curPos) != '>' && xml.charAt(curPos) != '[') {
                    curPos++;
                }
                if (indToBeCompiled != null) {
                    // The doctype name is stored under "DOCTYPE".
                    indToBeCompiled.put("DOCTYPE", xml.substring(tmpCurPos, curPos));
                }// test to see if the DTD is referenced externaly
                char tmpChar = 'n';
                while (curPos < xml.length() && xml.charAt(curPos) != '[' && xml.charAt(curPos) != '>') {
                    if (xml.charAt(curPos) == '"' || xml.charAt(curPos) == '\'') {
                        // found delimeter
                        tmpChar = xml.charAt(curPos);
                        tmpCurPos = ++curPos;
                    }
                    // Walks a quoted literal. On the closing quote tmpChar becomes 'n' and the
                    // continue leaves this loop without passing the quote, so the outer curPos++
                    // below steps over it.
                    while (tmpChar != 'n' && curPos < xml.length()) {
                        // inside a quoted literal
                        if (xml.charAt(curPos) == tmpChar) {
                            // end of the literal
                            tmpChar = 'n';
                            if (indToBeCompiled != null) {
                                // Each literal overwrites the "DTD" entry, so when both a public
                                // and a system literal are given the map keeps the last one.
                                indToBeCompiled.put("DTD", xml.substring(tmpCurPos, curPos));
                            }
                            continue;
                        }
                        curPos++;
                    }
                    curPos++;
                }
                if (curPos >= xml.length()) {
                    throw new Exception("Doctype declaration not valid" + findPosition(xml, 0, startPos) + " !");
                }
                if (xml.charAt(curPos) == '[') {
                    curPos++;
                    // skip any whitespace or comments
                    // loop within any number of elements and subelements in order to find the end of the
                    // doctype delcaration
                    int postDTag = curPos;

                    // Scans the internal subset one declaration at a time with
                    // DTDIO.getDefinition. Anything but whitespace between declarations is
                    // rejected.
                    while (curPos < xml.length() && xml.charAt(curPos) != ']') {
                        //check te see if there is anything other than a '<' and ']' at this level ( otherwise you just go to the next '>' )
                        while (curPos < xml.length() && xml.charAt(curPos) != '<' && xml.charAt(curPos) != ']') {
                            if (!isWS(xml.charAt(curPos))) {
                                throw new Exception("Invalid character" + findPosition(xml, 0, curPos) + " !");
                            }
                            curPos++;
                        }
                        if (curPos < xml.length() && xml.charAt(curPos) == '<') {
                            //next element
                            curPos = DTDIO.getDefinition(xml, curPos);
                        }
                    }
                    if (curPos >= xml.length()) {
                        throw new Exception("Doctype declaration not valid" + findPosition(xml, 0, startPos) + " !");
                    }
                    // The subset is compiled only when a map was passed, the subset is not blank
                    // and the user answers yes.
                    if (xml.charAt(curPos) == ']' && indToBeCompiled != null) {
                        // a non-empty internal subset can be compiled on request
                        if (xml.substring(postDTag, curPos).trim().length() > 0) {
                            if (JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
                                    "The system has detected a DTD in this document.\nIn order it to be used it must be compiled.\nDo you want to compile it now?", "DTD Detected", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                                // yes lets compile
                                Loader.compileDTD(xml.substring(postDTag, curPos).trim(), indToBeCompiled);
                            }
                        }
                    }
                    curPos++; //go past the ']'
                    // Skips to the '>' that closes the doctype after the ']'.
                    while (curPos < xml.length() && xml.charAt(curPos) != '>') {
                        curPos++;
                    }
                    if (curPos >= xml.length()) {
                        throw new Exception("Doctype declaration not valid" + findPosition(xml, 0, startPos) + " !");
                    }
                }
                // Returns the index just after the closing '>'.
                return curPos + 1;  //go to the next element. End of doctype declaration
            } else {
                throw new Exception("Doctype declaration not valid" + findPosition(xml, startPos, curPos) + " !");
            }
        } else {
            // Any other "<!" declaration is measured by DTDIO.getDefinition.
            return DTDIO.getDefinition(xml, startPos);
        }
    }

    /**
     * parses the prolog of the xml document. finds out the end of the header ( comments and processing instructions )
     *
     * @param indToBeCompiled receives the doctype name, the external DTD reference and the processing instruction contents; may be null
     */
    public int parseHeader(String xml, Hashtable indToBeCompiled) throws Exception {
        // Skips whitespace, "<!" declarations and processing instructions. Returns the index of
        // the first other '<', where the root element starts.
        int curPos = 0;
        while (curPos < xml.length()) {
            // find the firs '<'
            while (curPos < xml.length() && xml.charAt(curPos) != '<') {
                if (!isWS(xml.charAt(curPos))) {
                    throw new Exception("Invalid character " + findPosition(xml, 0, curPos) + " !");
                }
                curPos++;
            }
            // Reaching the end here means no root element was found.
            if (curPos == xml.length()) {
                throw new Exception("No document or wrong char encoding!");
            }
            if (xml.substring(curPos, curPos + 3).startsWith("<!")) {
                curPos = findDTDDeclarationEnd(xml, curPos, indToBeCompiled);
            } else if (xml.substring(curPos, curPos + 3).startsWith("<?")) {
                //handle processing instructions
                int endDex = xml.indexOf("?>", curPos);
                if (endDex == -1) {
                    throw new Exception("Processing Instruction" + findPosition(xml, 0, curPos) + " not closed!");
                }
                // Stores each PI under its target including the "<?". For example, <?xml
                // version="1.0"?> gives key "<?xml" and value version="1.0". A PI with nothing
                // after its target is not stored.
                if (indToBeCompiled != null) {
                    int nameEnd = curPos + 2;
                    while (!isWS(xml.charAt(nameEnd)) && nameEnd <= endDex) {
                        nameEnd++;
                    }
                    if (nameEnd < endDex) {
                        indToBeCompiled.put(xml.substring(curPos, nameEnd).trim(), xml.substring(nameEnd + 1, endDex).trim());
                    }
                }
                curPos = endDex + 2;
            } else {
                return curPos;
            }
        }
        return curPos;
    }

    /**
     * parse xmlfile into the document doc starting at startPos
     */
    public void parse(Document doc, String xml, DTD dtd, int startPos) throws Exception {
        // startPos normally comes from parseHeader, so the prolog is already skipped.
        int curPos = startPos;
        Hashtable elemStartPos = new Hashtable();
        current = doc;
        parseComplete = false;
        fragmentParse = false;
        while (curPos < xml.length()) {
            ClarkEditor.checkStop();
            // check for a CDATA section
            if (xml.startsWith("<![CDATA[", curPos)) {
                curPos = parseCDATA(curPos, xml, current);
                continue;
            }
            // check for PCDATA
            if (xml.charAt(curPos) != '<') {
                curPos = parsePCDATA(curPos, xml, current, dtd);
                continue;
            }
            if (xml.charAt(curPos + 1) == '!') //found a comment
            {
                curPos = skipComment(curPos, xml, current);
                continue;
            }
            if (xml.charAt(curPos + 1) == '?') //found a PI
            {
                curPos = skipPI(curPos, xml, current);
                continue;
            }
            //else you have found the tag
            curPos = parseTag(curPos, xml, elemStartPos, dtd);
            if (parseComplete) {
                break;
            }
        }
        // make sure we are back at the top of the node heirarchy
        if (current != doc) {
            throw new Exception("Document not finished!");
        }
        //skip all the white space characters and comments
        while (curPos < xml.length()) {
            // After the root only whitespace, characters up to 0x1e, comments and processing
            // instructions are accepted.
            if (!isWS(xml.charAt(curPos)) && xml.charAt(curPos) > 0x1e) {
                if (xml.charAt(curPos) == '<' && xml.charAt(curPos + 1) == '!') {
                    curPos = skipComment(curPos, xml, current);
                    continue;
                }
                if (xml.charAt(curPos) == '<' && xml.charAt(curPos + 1) == '?') {
                    curPos = skipPI(curPos, xml, current);
                    continue;
                }
                throw new Exception("No data allowed after the root closing tag" + findPosition(xml, 0, curPos) + "!");
            }
            curPos++;
        }
        // Cleared so the parser keeps no reference into the finished document.
        current = null;
    }

    /**
     * skip over comment and return position just after
     */
    private static int skipComment(int curPos, String xml, Node node) throws Exception {
        // Searching from four past the start keeps the dashes of "<!--" from counting as the end,
        // so "<!-->" is not taken as a closed comment.
        int commentEnd = xml.indexOf("-->", curPos + 4);
        if (commentEnd == -1) {
            throw new Exception("Comment not closed" + findPosition(xml, 0, curPos) + " !");
        }
        // Comments are kept only inside elements. Those at document level are dropped.
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            node.appendChild(node.getOwnerDocument().createComment(xml.substring(curPos + 4, commentEnd)));
        }
        return commentEnd + 3;
    }

    /**
     * skip over PI and return position just after
     */
    private static int skipPI(int curPos, String xml, Node node) throws Exception {
        // Processing instructions in the body are skipped and never added to the tree.
        int commentEnd = xml.indexOf("?>", curPos + 1);
        if (commentEnd == -1) {
            throw new Exception("Processing Instruction not closed" + findPosition(xml, 0, curPos) + " !");
        }
        return commentEnd + 2;
    }

    /**
     * parses a CDATA block and appends the content to value of the current node
     */
    private static int parseCDATA(int curPos, String xml, Node node) throws Exception {
        curPos += 9; // should be the position of the first index after "<![CDATA[" characters
        int commentEnd = xml.indexOf("]]>", curPos);
        if (commentEnd == -1) {
            throw new Exception("CDATA section not closed" + findPosition(xml, 0, curPos) + " !");
        }
        // CDATA content is stored as plain text and merged into a preceding Text node. The section
        // boundary is not kept and no entities are expanded.
        if (node.hasChildNodes() && node.getLastChild().getNodeType() == Node.TEXT_NODE) {
            ((Text) node.getLastChild()).appendData(xml.substring(curPos, commentEnd));
        } else {
            node.appendChild(node.getOwnerDocument().createTextNode(xml.substring(curPos, commentEnd)));
        }
        return commentEnd + 3;
    }

    /**
     * parses a PCDATA block and appends the contents to the value of the current node
     *
     * @return position of next '<' character
     */
    private int parsePCDATA(int curPos, String xml, Node node, DTD dtd) throws Exception {
        int endDex = curPos;
        while (endDex < xml.length() && xml.charAt(endDex) != '<') {
            endDex++;
        }
        // In fragment mode text may run to the end of the string. In a document it must be
        // followed by a tag.
        if (endDex == xml.length() && !fragmentParse) {
            throw new Exception("Text not closed" + findPosition(xml, 0, curPos) + " !");
        }
        String val = xml.substring(curPos, endDex);
        // Whitespace-only runs between tags are dropped.
        if (val.trim().length() == 0) {
            return endDex;
        }
        if (dtd != null) {
            val = dtd.expandEntities(val);
        } else {
            // still can't expand general entities properly, so lets expand the basic ones
            val = expandBasicEntities(val);
        }
        // If expansion leaves only whitespace, the trimmed source text is expanded instead and
        // that result is kept.
        if (val.trim().length() == 0) {
            if (dtd != null) {
                val = dtd.expandEntities(xml.substring(curPos, endDex).trim());
            } else {
                // still can't expand general entities properly, so lets expand the basic ones
                val = expandBasicEntities(xml.substring(curPos, endDex).trim());
            }
        }
        // Adjacent text, including CDATA content, ends up in a single Text node.
        if (node.hasChildNodes() && node.getLastChild().getNodeType() == Node.TEXT_NODE) {
            ((Text) node.getLastChild()).appendData(val);
        } else {
            node.appendChild(node.getOwnerDocument().createTextNode(val));
        }
        return endDex;
    }

    /**
     * parse an element tag,
     * therefore add the element to the document and populate the initial attribute list
     */
    private int parseTag(int curPos, String xml, Hashtable elemStartPos, DTD dtd) throws Exception {
        // Boxed so it can be stored in elemStartPos, which maps each open element to the offset of
        // its '<' for error messages.
        Long errPos = new Long(curPos);
        int tagEnd = curPos + 1;
        char tmpChar = 'n';
        // find the next occurance of > at the top level - xml doc
        // therefore have to watch out for the '"' characters inside the tag
        while (tagEnd < xml.length() && (tmpChar != 'n' || xml.charAt(tagEnd) != '>')) {
            if ((xml.charAt(tagEnd) == '"' || xml.charAt(tagEnd) == '\'')) {
                if (tmpChar == xml.charAt(tagEnd)) {
                    tmpChar = 'n'; // end of quotes
                } else if (tmpChar == 'n') {
                    tmpChar = xml.charAt(tagEnd); // begining of quotes
                }
            }
            tagEnd++;
        }
        if (tagEnd == curPos + 1) {
            throw new Exception("Invalid element" + findPosition(xml, 0, curPos) + " - <> !");
        }
        if (tagEnd == xml.length()) {
            throw new Exception("Element not closed" + findPosition(xml, 0, curPos) + " !");
        }
        // For "<a/>" tagEnd is moved back onto the '/', so the name and attribute scans stop
        // before it. The return step later adds one more move to get past the '>'.
        boolean singleTag = (xml.charAt(tagEnd - 1) == '/');
        if (singleTag) {
            tagEnd--;
        }
        if (tagEnd == curPos + 1) {
            throw new Exception("Invalid element" + findPosition(xml, 0, curPos) + " - </> !");
        }
        // the tag name ends at the first white space
        int tmpCurPos = curPos + 1;
        while (tmpCurPos < tagEnd && !isWS(xml.charAt(tmpCurPos))) {
            tmpCurPos++;
        }
        if (tmpCurPos == curPos + 1) {
            throw new Exception("Invalid tag structure '" + xml.substring(curPos, tagEnd + 1) + "'" + findPosition(xml, 0, curPos) + " !");
        }
        String tmp = xml.substring(curPos + 1, tmpCurPos);
        // "</ >" leaves the name as just "/".
        if (tmp.equals("/")) {
            throw new Exception("Invalid closing tag structure '" + xml.substring(curPos, tagEnd + 1) + "'" + findPosition(xml, 0, curPos) + " !");
        }
        // A leading '/' marks a closing tag, and only the part after it is checked as a name.
        if (((tmp.charAt(0) == '/') ? Validator.testTagname(tmp.substring(1)) : Validator.testTagname(tmp)) != -1) {
            throw new Exception("Invalid tag name '" + tmp + "'" + findPosition(xml, 0, curPos) + " !");
        }
        // now tmpCurPos should be at the end of the tag name
        while (tmpCurPos < tagEnd && isWS(xml.charAt(tmpCurPos))) {
            tmpCurPos++;
        }
        // curPos is the start of the next attribute
        curPos = tmpCurPos;
        // Attributes are collected first because the element is created only after the whole tag
        // has been read.
        LinkedList attributeList = new LinkedList();
        while (curPos != tagEnd) {
            while (tmpCurPos != tagEnd && xml.charAt(tmpCurPos) != '=') {
                tmpCurPos++;
            }
            if (tmpCurPos == tagEnd) {
                throw new Exception("Invalid attribute" + findPosition(xml, 0, curPos) + " !");
            }
            String name = xml.substring(curPos, tmpCurPos).trim();
            if (name.length() == 0) {
                throw new Exception("Invalid attribute name" + findPosition(xml, 0, curPos) + " !");
            }
            tmpCurPos++;
            while (isWS(xml.charAt(tmpCurPos))) {
                tmpCurPos++;
            }
            int valueStart = tmpCurPos;
            tmpChar = xml.charAt(tmpCurPos);
            // Quoted values run to the matching quote. Unquoted values run to the next whitespace.
            if (tmpChar == '"' || tmpChar == '\'') {
                tmpCurPos++;
                valueStart++;
                while (tmpCurPos != tagEnd && xml.charAt(tmpCurPos) != tmpChar) {
                    tmpCurPos++;
                }
                if (tmpCurPos == tagEnd) {
                    throw new Exception("Attribute value not closed " + findPosition(xml, 0, valueStart) + " !");
                }
            } else {
                while (tmpCurPos != tagEnd && !isWS(xml.charAt(tmpCurPos))) {
                    tmpCurPos++;
                }
            }
            String value = xml.substring(valueStart, tmpCurPos);
            // Attribute values get the same entity expansion as text.
            if (dtd != null) {
                value = dtd.expandEntities(value);
            } else {
                // still can't expand general entities properly, so lets expand the basic ones
                value = expandBasicEntities(value);
            }
            curPos = tmpCurPos;
            if (tmpCurPos != tagEnd) {
                curPos++;
            }
            while (isWS(xml.charAt(curPos))) {
                curPos++;
            }
            Attr attr = current.getOwnerDocument().createAttribute(name);
            attr.setValue(value);
            attributeList.add(attr);
        }
        if (tmp.charAt(0) == '/') {
            //a closing tag
            if (attributeList.size() > 0) {
                throw new Exception("Attribute declaration must be in the opening tag" + findPosition(xml, 0, errPos.intValue()) + " !");
            }
            if (singleTag) {
                throw new Exception("Invalid element declaration" + findPosition(xml, 0, errPos.intValue()) + " !");
            }
            // A closing tag must match the innermost open element. The message also gives where
            // that element was opened.
            if (!tmp.substring(1).equals(current.getNodeName())) {
                if (elemStartPos.get(current) == null) {
                    throw new Exception("Invalid nesting of start and close tags" + findPosition(xml, 0, errPos.intValue()) + " !");
                }
                throw new Exception("Invalid nesting of start and close tags" + findPosition(xml, 0, errPos.intValue()) + " !" + "\n Expected " + current.getNodeName() + " opened " + findPosition(xml, 0, ((Long) elemStartPos.get(current)).intValue()) + " .");
            }
            elemStartPos.remove(current);
            current = current.getParentNode();
            // Parsing finishes when the closed element was the top one. Its parent is the document
            // in normal mode, or null in fragment mode.
            if ((!fragmentParse && current == current.getOwnerDocument()) || (fragmentParse && current == null)) {
                // we're done
                parseComplete = true;
                // curPos sits on the '>' of the root's closing tag, so this returns the index just
                // after it.
                curPos++;
                return curPos;
            }
            return tagEnd + 1;
        }
        Element element = current.getOwnerDocument().createElement(tmp);
        elemStartPos.put(element, errPos);

        // then append so that we get natural order
        current.appendChild(element);
        ListIterator li = attributeList.listIterator();
        while (li.hasNext()) {
            // setAttributeNode returns the attribute it replaced, so a non-null result means the
            // same name appeared twice in the tag.
            Attr attr = element.setAttributeNode((Attr) li.next());
            if (attr != null) {
                throw new Exception("Attribute " + attr.getNodeName() + " already declared" + findPosition(xml, 0, curPos) + " !");
            }
        }
        if (dtd != null) {
            expandAttributes(element, dtd);
        }
        if (!singleTag) {
            current = element;
        } else {
            // curPos equals tagEnd here, which for a self-closing tag is the '/'. This step plus
            // the one below land just after the '>'.
            curPos++;
        }
        // A self-closing root such as "<doc/>" leaves current at the document, so the document is
        // complete at once.
        if (!fragmentParse && current == current.getOwnerDocument()) {
            parseComplete = true;
        }
        curPos++;
        return curPos;
    }

    /**
     * Parses an XML formated String into a DocumentFragment owned by doc.
     * The nodes are not appended to the document itself.
     *
     * @param doc is the document owner of the DocumentFragment
     * @param xml is the String with potentialy multiple xml tree representation
     * @param dtd is the dtd the elements must conform to (can be null)
     * @return the fragment holding the parsed nodes
     */
    public DocumentFragment parseString(Document doc, String xml, DTD dtd) throws Exception {
        // Fragment mode does not split out comments or processing instructions. Every '<' that
        // does not start CDATA goes to parseTag.
        int curPos = 0;
        Hashtable elemStartPos = new Hashtable();
        DocumentFragment frag = doc.createDocumentFragment();
        current = frag;
        parseComplete = false;
        fragmentParse = true;
        while (curPos < xml.length()) {
            // check for a CDATA section
            if (xml.startsWith("<![CDATA[", curPos)) {
                curPos = parseCDATA(curPos, xml, current);
                continue;
            }
            // check for PCDATA
            if (xml.charAt(curPos) != '<') {
                curPos = parsePCDATA(curPos, xml, current, dtd);
                continue;
            }
            //else you have found the (start or end) tag
            curPos = parseTag(curPos, xml, elemStartPos, dtd);
            if (parseComplete) {
                break;
            }
        }
        // make sure we are back at the top of the node heirarchy
        if (current != frag) {
            // An unclosed element is reported with its raw character offset from elemStartPos.
            throw new Exception(current.getNodeName() + " not closed! (started at " + elemStartPos.get(current) + ").");
        }
        return frag;
    }

    /**
     * set the DTD default values of the attributes missing from the Element
     *
     */
    public static void expandAttributes(Element e, DTD dtd) {
        if (dtd == null) {
            return;
        }
        NamedNodeMap attr = e.getAttributes();
        if (ClarkEditor.SYSINFO.isSettingDefaults()) {
            // Lookup failures are ignored, and the element keeps the attributes it already had.
            try {
                String[] required_attr = dtd.getAttributes(e.getNodeName());
                if (required_attr != null) {
                    for (int i = 0; i < required_attr.length; i++) {
                        if (attr.getNamedItem(required_attr[i]) == null) {
                            String default_val = dtd.getAttributeDefault(e.getNodeName(), required_attr[i]);

                            // "#FIXED" is six characters plus at least one separator, so the scan
                            // starts at index 7. "#FIXED yes" gives "yes".
                            if (default_val.startsWith("#FIXED")) {
                                int j = 7;
                                while (isWS(default_val.charAt(j))) {
                                    j++;
                                }
                                default_val = default_val.substring(j);
                            }
                            // Other keywords such as "#REQUIRED" or "#IMPLIED" carry no value, so
                            // nothing is set.
                            if (!default_val.startsWith("#")) {
                                e.setAttribute(required_attr[i], dtd.expandEntities(default_val));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // ignore and continue
            }
        }
    }

    /**
     * expands the predefined XML entities and the character references in s
     */
    private static String expandBasicEntities(String s) {
        // Expands the five predefined entities and "&#...;" references. An unknown name, or a "&#"
        // with no later ';', keeps the '&' as text. "a&lt;b&#65;" gives "a<bA".
        StringBuffer result = new StringBuffer(s.length());
        int amp = -1;
        while ((amp = s.indexOf('&')) != -1) {
            result.append(s.substring(0, amp));
            String searchKey = s.substring(amp);
            if (searchKey.startsWith("&amp;")) {
                result.append('&');
                s = searchKey.substring("&amp;".length());
            } else if (searchKey.startsWith("&apos;")) {
                result.append('\'');
                s = searchKey.substring("&apos;".length());
            } else if (searchKey.startsWith("&quot;")) {
                result.append('"');
                s = searchKey.substring("&quot;".length());
            } else if (searchKey.startsWith("&lt;")) {
                result.append('<');
                s = searchKey.substring("&lt;".length());
            } else if (searchKey.startsWith("&gt;")) {
                result.append('>');
                s = searchKey.substring("&gt;".length());
            } else if (searchKey.startsWith("&#") || searchKey.startsWith("&#x")) {
                // search for next ';'
                int nrdex = searchKey.indexOf(";");
                if (nrdex == -1) {
                    result.append('&');
                    s = searchKey.substring(1);
                } else {
                    // The body passed on keeps its '#', as in "#65" or "#x41".
                    String number = searchKey.substring(1, nrdex);
                    result.append(expandNumberEntity(number));
                    s = searchKey.substring(nrdex + 1);
                }
            } else {
                // unknown entity
                result.append('&');
                s = searchKey.substring(1);
            }
        }
        result.append(s);
        return result.toString();
    }

    /**
     * Detects the character encoding declared in the XML declaration at the start of the bytes
     * @param strName is the byte array in which to search
     * @return the code of the declared encoding, or -1 if none is found
     */
    private static int detectEncoding(byte[] strName) {
        // Skips leading whitespace bytes, requires "<?xml" in any letter case, and reads the
        // encoding value before "?>". One optional space is allowed on each side of '='. Returns
        // -1 when there is no usable declaration.
        int i = 0;
        // detect 1st <
        do {
            if (!(strName[i] == 0x20 || strName[i] == 0x9 || strName[i] == 0xA || strName[i] == 0xD)) {
                break;
            }
            i++;
            if (i == strName.length) {
                return -1;
            }
        } while (true);
        // DETECT <?xml sequence
        if (!(strName[i] == '<' && strName[i + 1] == '?' && (strName[i + 2] == 'x' || strName[i + 2] == 'X') && (strName[i + 3] == 'm' || strName[i + 3] == 'M') && (strName[i + 4] == 'l' || strName[i + 4] == 'L'))) {
            return -1;
        }
        // detect ?>
        for (int end = i + 5; end < strName.length - 1; end++) {
            if (strName[end] == '?' && strName[end + 1] == '>') {
                // found the end of the xml declaration
                String line = new String(strName, i, end - i + 2);
                int pos = line.indexOf("encoding") + "encoding".length();
                if (line.charAt(pos) == ' ') {
                    pos++;
                }
                if (line.charAt(pos) != '=') {
                    break;
                }
                pos++;
                if (line.charAt(pos) == ' ') {
                    pos++;
                }
                if (line.charAt(pos) != '"' && line.charAt(pos) != '\'') {
                    break;
                }
                char delim = line.charAt(pos);
                int delPos = line.indexOf(delim, pos + 1);
                if (delPos < 0) {
                    break;
                }
                EncodingNames alias = new EncodingNames();
                return alias.getCode(line.substring(pos + 1, delPos));
            }
        }
        return -1;
    }

    /**
     *
     * @param entityBody
     *            the entity body without the ``&'' and the ``;''s
     * @return String
     *         the string corresponding to the entity
     */
    public static String expandNumberEntity(String entityBody) {
        // For "#x41" the hex parse gives 65. The decimal attempt on "x41" then throws and is
        // ignored, so 65 stands and "A" is returned. Values outside 1..65534 return the body
        // unchanged.
        int val = -1;
        try {
            if (entityBody.startsWith("#x")) {
                val = Integer.valueOf(entityBody.substring(2), 16);
            }
            if (entityBody.startsWith("#")) {
                val = Integer.valueOf(entityBody.substring(1), 10);
            }
        } catch (Exception e) {
            //ignore
        }
        if (((val > 0) & (val < 65535))) {
            return "" + (char) val;
        } else {
            return entityBody;
        }
    }

    /**
     * Only the four XML whitespace characters count: space, LF, CR and tab.
     */
    public static boolean isWS(char ch) {
        return (ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t');
    }
} // XMLParser
