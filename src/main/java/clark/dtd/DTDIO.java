/*
 * Reads a DTD into static tables: a list of DTDElement objects, each with a content-model
 * automaton and its attributes, plus general entities, parameter entities and processing
 * instructions grouped by target. readDataWithoutDoctype decodes the file bytes by the chosen
 * encoding and hands the text to parseDTD. parseDTD walks the text one declaration at a time and
 * sends each to addNewElement, addAttributes, addEntity or addPI. Element names that are
 * referenced but never declared are kept as placeholders without an automaton, and parseDTD
 * rejects them at the end. init must run first, because the entity and PI tables start as null.
 * All calls share one set of static fields. If parsing fails, the raw bytes are checked for a
 * character-width pattern and an encoding hint is added to the error.
 */
package clark.dtd;

import clark.charConverter.CharManager;
import clark.editor.ClarkEditor;
import clark.fa.CharFDA;
import clark.fa.CharFDAUtils;
import clark.fa.builder.Automaton;
import clark.fa.builder.minimizeFSA.MinimDetermFSA;
import clark.loader.DefaultFileFilter;
import clark.loader.XMLParser;
import clark.loader.XMLReader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Class for reading a DTD (document-type-definition) into the data-structures <code>elements</code>
 * and <code>entities</code> for DTDImpl
 * @see DTDImpl
 */

public class DTDIO
{
    /**
     * Holds DTDElement entries in first-seen order. It includes placeholders created from ATTLIST
     * declarations or from names used in content models; a placeholder's automaton stays null
     * until its ELEMENT declaration is parsed.
     */
    static LinkedList elements = new LinkedList();
    /**
     * The name that follows <!DOCTYPE; parseDTD sets it when the text contains a doctype
     * declaration.
     */
    static String docType = "";
    /**
     * Maps general entity names to replacement text, or to the file contents for SYSTEM entities.
     * It is null until init creates it.
     */
    static Hashtable entities = null;
    /**
     * Maps parameter entity names to their text; expandParameterEntities uses it to replace
     * "%name;" references.
     */
    static Hashtable pentities = null;
    /**
     * Maps a processing-instruction target to a LinkedList of its values in document order.
     */
    static Hashtable PIs = null;
    /**
     * The directory against which SYSTEM entity paths are resolved, stored without a trailing
     * separator because addEntity inserts "/" itself.
     */
    static String parentDir;
    /**
     * The encoding used to decode external entity files. readDataWithoutDoctype sets it, and
     * addEntity forces it to ASCII after loading an entity from the jar.
     */
    static short encoding = DefaultFileFilter.ASCII;

    /**
     * Resets all tables for a new DTD and pre-fills the five predefined XML entities, so a DTD may
     * declare them again with the same value without a duplicate error.
     */
    public static void init()
    {
        elements = new LinkedList();
        docType = "";
        pentities = new Hashtable();
        entities = new Hashtable();
        entities.put("lt", "<");
        entities.put("gt", ">");
        entities.put("amp", "&");
        entities.put("apos", "'");
        entities.put("quot", "\"");
        PIs = new Hashtable();
    }

    /**
     * A null path is stored as is. Otherwise one trailing slash or backslash is cut off, so
     * "dtds/" becomes "dtds" and joined paths look like "dtds/x.ent".
     */
    public static void setJarSource(String path)
    {
        parentDir = path;

        if (parentDir == null)
        {
            return;
        }

        if (parentDir.endsWith("/") || parentDir.endsWith("\\"))
        {
            parentDir = parentDir.substring(0, parentDir.length() - 1);
        }
    }

    /**
     * Returns the index just past the declaration or comment that starts at ptr, which must point
     * at its '<'. There are three cases: comments, the doctype, and any other declaration or
     * processing instruction.
     */
    public static int getDefinition(String s, int ptr) throws Exception
    {
        // The test looks at the start of s, not at ptr. Past the "-->", the result is the index
        // one after the next '<', not the index after the comment itself.
        if (s.startsWith("<!--"))
        {
            int ptrx = s.indexOf("-->", ptr + 4);

            if (ptrx == -1)
            {
                throw new Exception("Invalid DTD Declaration  :\n" + s);
            }

            ptrx += 3;

            while (s.charAt(ptrx) != '<')
            {
                ptrx++;
            }

            return ptrx + 1;
        }

        // Skips to the first '>' that lies outside a quoted literal. Brackets of an internal
        // subset are not tracked here.
        if (s.startsWith("<!DOCTYPE"))
        {
            ptr += 9;
            // This value marks "outside any quoted literal" here and in the later scanners; any
            // other value is the quote character that is currently open.
            char quotes = 110;

            while ((ptr < s.length()) && (s.charAt(ptr) != '>' || quotes != 110))
            {
                // When a quote opens, the inner loop moves to its matching close quote, and the
                // ptr++ below then steps past it.
                if ((s.charAt(ptr) == '"') || (s.charAt(ptr) == '\''))
                {
                    quotes = s.charAt(ptr);
                    ptr++;
                }

                while ((quotes != 110) && (ptr != s.length()))
                {
                    if (s.charAt(ptr) == quotes)
                    {
                        quotes = 110;
                    }
                    else
                    {
                        ptr++;
                    }
                }

                ptr++;
            }

            if (ptr >= s.length())
            {
                throw new Exception("Invalid DTD Declaration  :\n" + s);
            }

            return ptr + 1;
        }

        // This is the general case: ptr moves past '<', and c becomes the first character of the
        // declaration.
        ptr++;

        char c = s.charAt(ptr);

        char lastc = '<';

        int questionExists = 0;

        if (c == '?')
        {
            questionExists = 1;
        }

        ptr++;

        char quotes = 110;

        int openAnglesCounter = 0;

        // The scan ends at a '>' that is outside quotes and not paired with an earlier unquoted
        // '<'. For a processing instruction, the character before the '>' must also be '?'. For
        // example, in <!ATTLIST a b CDATA "x>y"> the quoted '>' does not end the scan.
        while ((c != '>') || (openAnglesCounter != 0) || ((questionExists != 0) && (lastc != '?')) || (quotes != 110))
        {
            if ((c == '"') || (c == '\''))
            {
                if (quotes == 110)
                {
                    quotes = c;
                }
                else if (quotes == c)
                {
                    quotes = 110;
                }
            }

            if ((c == '<') && (quotes == 110))
            {
                openAnglesCounter++;
            }

            if ((c == '>') && (quotes == 110))
            {
                openAnglesCounter--;
            }

            lastc = c;

            // Reaching the end of s before the closing '>' counts as an unclosed declaration.
            if (ptr + 1 >= s.length())
            {
                throw new Exception("Invalid DTD Declaration  :\n" + s);
            }

            ptr++;

            c = s.charAt(ptr);
        }

        return ptr + 1;
    }

    /**
     * Reads a DTD file without a document type declaration and parses it.<br>
     * <p>
     * The DTD is constructed in the data-structures <code>elements</code> and <code>entities</code>
     * @param pathname   the path to the DTD
     * @param encoding   the encoding of the input file
     */
    static void readDataWithoutDoctype(String pathname, short encoding) throws Exception
    {
        // Resolves the DTD's own directory first, so that SYSTEM entities found during parsing
        // load relative to the DTD file.
        File dtdFile = new File(pathname);

        parentDir = dtdFile.getParent();

        if (parentDir != null && (parentDir.endsWith("/") || parentDir.endsWith("\\")))
        {
            parentDir = parentDir.substring(0, parentDir.length() - 1);
        }

        FileInputStream fis = new FileInputStream(dtdFile);

        StringBuffer b = null;

        // available() is used as the byte count and the whole file is read in one call.
        byte[] fileInBytes = new byte[fis.available()];

        new DataInputStream(fis).readFully(fileInBytes);
        fis.close();

        DTDIO.encoding = encoding;

        switch (DTDIO.encoding)
        {
        case DefaultFileFilter.ASCII:
            b = new StringBuffer(new String(fileInBytes));

            // A nonzero corrector from the system info makes the bytes go through CharManager
            // instead of the platform default decoding.
            int charCorrector = ClarkEditor.SYSINFO.getCharCorrector();

            if (charCorrector == 0)
            {
                b = new StringBuffer(new String(fileInBytes));
            }
            else
            {
                b = new StringBuffer(CharManager.correctChars(fileInBytes, charCorrector));
            }

            break;

        case DefaultFileFilter.UTF_8:
            b = new StringBuffer(XMLReader.readAsUTF8(fileInBytes));

            break;

        case DefaultFileFilter.UTF_16BE:
            b = new StringBuffer(XMLReader.readAsUTF16BE(fileInBytes));

            break;

        case DefaultFileFilter.UTF_16LE:
            b = new StringBuffer(XMLReader.readAsUTF16LE(fileInBytes));

            break;
        }

        // A parse failure keeps its message, and gets a second line only when the raw bytes match
        // a recognizable character-width pattern.
        try
        {
            parseDTD(b);
        }
        catch (Exception e)
        {
            // The bytes are decoded with the platform charset here, so with a one-byte-per-char
            // charset each UTF-16 code unit shows up as two chars. getFileEncoding relies on that
            // spacing.
            String encodingHint = checkDocumentEncoding(new String(fileInBytes));

            if (encodingHint != null)
            {
                throw new Exception(e.getMessage() + "\n" + encodingHint);
            }

            throw e;
        }
    }

    /**
     * Parses the DTD text.
     * The DTD is constructed in the data-structures <code>elements</code> and <code>entities</code>
     */
    static void parseDTD(StringBuffer sB) throws Exception
    {
        // Scans the whole buffer. Comments are skipped, each declaration between '<' and its
        // matching '>' is cut out and dispatched, and any text outside declarations is passed over
        // one character at a time. Afterwards it checks that every element in use was declared and
        // that at least one exists.
        int ptr = 0;

        while (ptr < sB.length())
        {
            // Handles a comment start. The ptr+1..ptr+3 lookups expect at least three more
            // characters after the '<'.
            if (
                (sB.charAt(ptr) == '<') && (sB.charAt(ptr + 1) == '!') && (sB.charAt(ptr + 2) == '-') &&
                    (sB.charAt(ptr + 3) == '-')
            )
            {
                ptr++;

                // The three-character window is seeded so the loop runs at least once. It stops
                // with ptr just past the first "-->" that it finds.
                char c1 = '!';
                char c2 = '-';
                char c3 = '-';

                while ((c1 != '-') || (c2 != '-') || (c3 != '>'))
                {
                    c1 = c2;
                    c2 = c3;
                    c3 = sB.charAt(ptr);
                    ptr++;
                }

                // Moves on to the next '<', dropping any text that follows the comment.
                while ((ptr < sB.length()) && (sB.charAt(ptr) != '<'))
                {
                    ptr++;
                }
            }
            else
            {
                char c = sB.charAt(ptr);
                ptr++;

                if (c == '<')
                {
                    // For a doctype, only the root name is recorded. The scan then jumps to the
                    // next '<', so the declarations inside an internal subset are parsed as
                    // ordinary declarations, and the closing "]>" is later skipped as plain text.
                    if (sB.toString().regionMatches(ptr, "!DOCTYPE", 0, 8))
                    { // doctype

                        ptr += 8;

                        while (XMLParser.isWS(sB.charAt(ptr)))
                        {
                            ptr++;
                        }

                        int ptxx = ptr;

                        while (!XMLParser.isWS(sB.charAt(ptxx)))
                        {
                            ptxx++;
                        }

                        docType = sB.substring(ptr, ptxx);

                        ptr = ptxx;

                        while (sB.charAt(ptr) != '<')
                        {
                            ptr++;
                        }
                    }
                    else
                    {
                        // ptrx marks the first character after '<'. The loop below uses the same
                        // quote and nesting rules as the general case of getDefinition.
                        int ptrx = ptr;

                        c = sB.charAt(ptr);

                        char lastc = '<';

                        int questionExists = 0;

                        if (c == '?')
                        {
                            questionExists = 1;
                        }

                        ptr++;

                        char quotes = 110;

                        int openAnglesCounter = 0;

                        while ((c != '>') || (openAnglesCounter != 0) || ((questionExists != 0) && (lastc != '?')) || (quotes != 110))
                        {
                            if ((c == '"') || (c == '\''))
                            {
                                if (quotes == 110)
                                {
                                    quotes = c;
                                }
                                else if (quotes == c)
                                {
                                    quotes = 110;
                                }
                            }

                            if ((c == '<') && (quotes == 110))
                            {
                                openAnglesCounter++;
                            }

                            if ((c == '>') && (quotes == 110))
                            {
                                openAnglesCounter--;
                            }

                            lastc = c;

                            if (ptr >= sB.length())
                            {
                                throw new Exception("Declaration is not closed or invalid :\n" + sB.substring(ptrx));
                            }

                            c = sB.charAt(ptr);

                            ptr++;
                        }

                        // decl excludes both angle brackets. For example, <!ELEMENT a (b)> gives
                        // "!ELEMENT a (b)". Declarations with other keywords fall through the
                        // dispatch and are ignored.
                        String decl = sB.substring(ptrx, ptr - 1);

                        try
                        {
                            if (decl.startsWith("!ELEMENT"))
                            { // new element

                                addNewElement(decl);
                            }
                            else if (decl.startsWith("!ATTLIST"))
                            { // attributes

                                addAttributes(decl);
                            }
                            else if (decl.startsWith("?"))
                            { // Processing Instruction

                                addPI(decl);
                            }
                            else if (decl.startsWith("!ENTITY"))
                            {
                                // A new parameter entity triggers a substitution pass over the
                                // whole buffer, so its references in later declarations are parsed
                                // as expanded text.
                                if (addEntity(decl))
                                {
                                    expandParameterEntities(sB);
                                }
                            }
                        }
                        catch (StringIndexOutOfBoundsException e)
                        {
                            throw new Exception("Invalid Declaration :\n" + decl);
                        }
                    }
                }
            }
        }

        // A null automaton means the name was only referenced, either in a content model or in an
        // ATTLIST, and never declared with ELEMENT.
        ListIterator lit = elements.listIterator();

        while (lit.hasNext())
        {
            DTDElement e = (DTDElement) lit.next();

            if (e.getFDA() == null)
            {
                throw new Exception("Element \"" + e.getType() +
                                    "\" used, but not declared!");
            }
        }

        if (elements.size() == 0)
        {
            throw new Exception("No elements declared!");
        }
    }

    /**
     * declString has the form "?target data?". The target runs from index 1 to the first
     * whitespace, and the value is the rest without the trailing '?'. For example, "?style
     * href='a.css'?" stores "href='a.css'" under "style". A PI with no whitespace is rejected.
     */
    private static void addPI(String declString) throws Exception
    {
        int ptr = indexOfWS(declString, 1);

        if (ptr == -1)
        {
            throw new Exception("Invalid processing-instruction : target not found!");
        }

        String target = XMLParser.expandNumberEntity(declString.substring(1, ptr).trim());
        String value = XMLParser.expandNumberEntity(declString.substring(ptr, declString.length() - 1).trim());
        LinkedList allValuesForTarget;

        // Repeated PIs with the same target are kept together in one list, in the order they
        // appear.
        if (PIs.containsKey(target))
        {
            allValuesForTarget = (LinkedList) PIs.get(target);
        }
        else
        {
            allValuesForTarget = new LinkedList();
            PIs.put(target, allValuesForTarget);
        }

        allValuesForTarget.add(value);
    }

    /**
     * Parses "!ENTITY [%] name [SYSTEM] 'literal'" and stores the value in the general or
     * parameter table. For SYSTEM it stores the contents of the referenced file. It returns true
     * for a parameter entity so that parseDTD runs the expansion pass.
     */
    private static boolean addEntity(String declString) throws Exception
    {
        // Index 7 is just past "!ENTITY".
        int i = 7;

        while (XMLParser.isWS(declString.charAt(i)))
        {
            i++;
        }

        boolean isParameter = false;

        if (declString.charAt(i) == '%')
        {
            i++;

            while (XMLParser.isWS(declString.charAt(i)))
            {
                i++;
            }

            isParameter = true;
        }

        int j = i;

        while (!XMLParser.isWS(declString.charAt(j)))
        {
            j++;
        }

        String name = expandNumberEntities(declString.substring(i, j));

        i = j;

        while (XMLParser.isWS(declString.charAt(i)))
        {
            i++;
        }

        boolean isFile = false;

        if (declString.regionMatches(i, "SYSTEM", 0, 6))
        {
            i += 6;

            while (XMLParser.isWS(declString.charAt(i)))
            {
                i++;
            }

            isFile = true;
        }

        // The character at i is taken as the opening delimiter, and the value runs to the next
        // occurrence of that same character.
        char quotationSign = declString.charAt(i);

        i++;

        j = i;

        while (declString.charAt(j) != quotationSign)
        {
            j++;
        }

        String value = expandNumberEntities(declString.substring(i, j));

        Hashtable declared = isParameter ? pentities : entities;

        // A name declared again with the same value is accepted and stored again. A different
        // value is an error.
        if (declared.containsKey(name) &&
                !declared.get(name).equals(value))
        {
            if (isParameter)
            {
                throw new Exception("Parameter entity " + name +
                                    " declared more than once!");
            }
            else
            {
                throw new Exception("Entity " + name +
                                    " declared more than once!");
            }
        }

        File f;
        byte[] fileInBytes = null;
        StringBuffer b = null;
        FileInputStream fis;

        if (isFile)
        {
            // The literal is joined to parentDir with "/". If the file is not on disk, the jar is
            // tried next, and if it is found neither place the entity is an error.
            String filePath = parentDir + "/" + value;

            f = new File(filePath);

            if (!f.exists())
            {
                if (ClarkEditor.jarLoader.hasEntry(filePath))
                {
                    fileInBytes = ClarkEditor.jarLoader.loadFileContentBytes(filePath);
                    // Bytes from the jar are decoded as ASCII. The shared field is changed as
                    // well, so later external entities in this DTD are also decoded as ASCII.
                    encoding = DefaultFileFilter.ASCII;
                }
                else
                {
                    throw new Exception("The system is unable to load file: " + filePath);
                }
            }

            // fileInBytes is still null only when the file exists on disk.
            if (fileInBytes == null)
            {
                f = new File(filePath);
                fis = new FileInputStream(f);
                f = null;
                fileInBytes = new byte[fis.available()];
                new DataInputStream(fis).readFully(fileInBytes);
                fis.close();
            }

            switch (encoding)
            {
            case DefaultFileFilter.ASCII:
                b = new StringBuffer(new String(fileInBytes));

                break;

            case DefaultFileFilter.UTF_8:
                b = new StringBuffer(XMLReader.readAsUTF8(fileInBytes));

                break;

            case DefaultFileFilter.UTF_16BE:
                b = new StringBuffer(XMLReader.readAsUTF16BE(fileInBytes));

                break;

            case DefaultFileFilter.UTF_16LE:
                b = new StringBuffer(XMLReader.readAsUTF16LE(fileInBytes));

                break;
            }

            if (isParameter)
            {
                // File contents get number-entity expansion before they are stored. Inline
                // literals were already expanded when value was built.
                pentities.put(name, expandNumberEntities(b.toString()));
            }
            else
            {
                entities.put(name, expandNumberEntities(b.toString()));
            }
        }
        else
        {
            if (isParameter)
            {
                pentities.put(name, value);
            }
            else
            {
                entities.put(name, value);
            }
        }

        return isParameter;
    }

    /**
     * Parses "!ATTLIST element (name type default)*" and adds one Attribute per definition to the
     * named element. If the element has not been seen yet, a placeholder is created for it. Errors
     * name the attribute and element concerned.
     */
    private static void addAttributes(String declString) throws Exception
    {
        // Index 9 is one past "!ATTLIST", the first place the element name can start.
        int i = 9;

        String value;
        int j;

        boolean idExists = false;

        StringBuffer b = new StringBuffer(declString.length() + 1);

        // Normalizes the text. Every whitespace character becomes a space, and control characters
        // at or below '\r' that isWS does not accept are dropped.
        for (int k = 0; k < declString.length(); k++)
        {
            char c = declString.charAt(k);

            if (XMLParser.isWS(c))
            {
                b.append(' ');
            }
            else if (c > '\r')
            {
                b.append(c);
            }
        }

        // The trailing space ensures indexOfWS always finds an end for the last token, so
        // substring calls never get -1.
        b.append(' ');

        declString = b.toString();

        while (XMLParser.isWS(declString.charAt(i)))
        {
            i++;
        }

        j = indexOfWS(declString, i);

        value = expandNumberEntities(declString.substring(i, j));

        i = indexOfWS(declString, i);

        DTDElement element = null;
        ListIterator lit = elements.listIterator();

        while (lit.hasNext())
        {
            element = (DTDElement) lit.next();

            if (element.getType().equals(value))
            {
                break;
            }
            else
            {
                element = null;
            }
        }

        // An ATTLIST may come before its ELEMENT. The placeholder has no automaton, so parseDTD
        // fails unless an ELEMENT declaration follows later.
        if (element == null)
        {
            element = new DTDElement();
            element.setType(value);
            elements.add(element);
        }

        while (i < declString.length())
        {
            // Each definition must be separated by whitespace. Text glued to the previous default
            // value, such as "x"b, is rejected here.
            if (!XMLParser.isWS(declString.charAt(i)))
            {
                throw new Exception(
                    "Touching declarations of attributes for element '" +
                    element.getType() + "'!");
            }

            while ((i < declString.length()) && XMLParser.isWS(declString.charAt(i)))
            {
                i++;
            }

            if (i >= declString.length())
            {
                break;
            }

            j = indexOfWS(declString, i);

            String attrName = expandNumberEntities(declString.substring(i, j));

            i = indexOfWS(declString, i);

            StringBuffer type = null;

            while ((i < declString.length()) && XMLParser.isWS(declString.charAt(i)))
            {
                i++;
            }

            if (i >= declString.length())
            {
                throw new Exception(
                    "Syntax error for attribute '" + attrName + "' of element '" +
                    element.getType() + "'!");
            }

            // For an enumerated type, the text up to ')' is kept with its whitespace removed. For
            // example, "( a | b )" becomes "(a|b)".
            if (declString.charAt(i) == '(')
            {
                String strType =
                    declString.substring(i, declString.indexOf(')', i) + 1);

                type = new StringBuffer(expandNumberEntities(strType));

                j = indexOfWS(type.toString(), 0);

                while (j != -1)
                {
                    type.deleteCharAt(j);
                    j = indexOfWS(type.toString(), 0);
                }

                i = declString.indexOf(')', i) + 1;
            }
            else
            {
                String strType = expandNumberEntities(declString.substring(i, indexOfWS(declString, i)));

                // The keyword must be one of the eight listed types. Any other word, including
                // NOTATION, is an error.
                if (
                    !(
                         strType.equals("CDATA") || strType.equals("ID") ||
                             strType.equals("IDREF") || strType.equals("IDREFS") ||
                             strType.equals("NMTOKEN") || strType.equals("NMTOKENS") ||
                             strType.equals("ENTITY") || strType.equals("ENTITIES")
                     )
                )
                {
                    throw new Exception(
                        "Type for attribute '" + attrName + "' of element '" +
                        element.getType() + "' is incorrect - " + strType + "!");
                }

                type = new StringBuffer(strType);
                i = indexOfWS(declString, i);
            }

            // idExists is local to this call, so it catches two ID attributes only within one
            // ATTLIST declaration.
            if (type.toString().equals("ID"))
            {
                if (idExists)
                {
                    throw new Exception("Two attributes of type ID in " +
                                        element.getType() + " !");
                }

                idExists = true;
            }

            while ((i < declString.length()) &&
                       XMLParser.isWS(declString.charAt(i)))
            {
                i++;
            }

            if (i >= declString.length())
            {
                throw new Exception("Syntax error for attribute '" + attrName +
                                    "' of element '" + element.getType() + "'!");
            }

            boolean isFixed = false;

            if (declString.regionMatches(i, "#FIXED", 0, 6))
            {
                isFixed = true;
                i += 6;
            }

            while ((i < declString.length()) &&
                       XMLParser.isWS(declString.charAt(i)))
            {
                i++;
            }

            if (i >= declString.length())
            {
                throw new Exception("Syntax error for attribute '" + attrName +
                                    "' of element '" + element.getType() + "'!");
            }

            String defVal = null;
            char quotationSign;

            // #REQUIRED or #IMPLIED is stored as the default value text and cannot follow #FIXED.
            if (
                declString.regionMatches(i, "#REQUIRED", 0, 9) ||
                    declString.regionMatches(i, "#IMPLIED", 0, 8)
            )
            {
                if (isFixed)
                {
                    throw new Exception("Type mismatch for attribute '" + attrName +
                                        "' of element '" + element.getType() + "'!");
                }

                defVal = expandNumberEntities(declString.substring(i, indexOfWS(declString, i)));
                i = indexOfWS(declString, i);
            }
            else
            {
                quotationSign = declString.charAt(i);

                if ((quotationSign != '\'') && (quotationSign != '"'))
                {
                    throw new Exception("Default value for attribute '" + attrName +
                                        "' of element '" + element.getType() +
                                        "' must be quoted!");
                }

                // An empty quoted default such as "" is stored as "#IMPLIED".
                if (declString.charAt(i + 1) == quotationSign)
                {
                    defVal = "#IMPLIED";
                    i = i + 2;
                }
                else
                {
                    defVal = expandNumberEntities(declString.substring(i + 1, declString.indexOf(quotationSign, i + 1)));
                    i = declString.indexOf(quotationSign, i + 1) + 1;
                }
            }

            String strType = type.toString();

            // Bars are added around both sides so only whole members match. For example, with type
            // "(a|bc)" the list becomes "|a|bc|"; default "b" searches for "|b|", finds nothing,
            // and is rejected.
            if ((strType.charAt(0) == '(') &&
                    !(defVal.equals("#REQUIRED") || defVal.equals("#IMPLIED")))
            {
                if (
                    ('|' + type.substring(1, type.length() - 1) + '|').indexOf(
                        '|' + defVal + '|'
                     ) == -1
                )
                {
                    throw new Exception("Default value for attribute '" + attrName +
                                        "' of element '" + element.getType() +
                                        "' must be among " + strType + "!");
                }
            }

            // Defaults for these single-token types may not contain whitespace.
            if (
                strType.equals("NMTOKEN") || strType.equals("IDREF") ||
                    strType.equals("ID")
            )
            {
                if (indexOfWS(defVal, 0) != -1)
                {
                    throw new Exception("Default value for attribute '" + attrName +
                                        "' of element '" + element.getType() +
                                        "' must be single (no ' ') !");
                }
            }

            // A fixed default is stored with a "#FIXED " prefix, so "x" becomes "#FIXED x".
            if (isFixed)
            {
                defVal = "#FIXED " + defVal;
            }

            element.addAttribute(new Attribute(attrName, type.toString(), defVal));
        }
    }

    /**
     * Parses "!ELEMENT name model". It creates the element or completes its placeholder, compiles
     * the model into a determinized and minimized automaton, and registers every child name used
     * in the model as a placeholder so that parseDTD can check it.
     */
    private static void addNewElement(String declString) throws Exception
    {
        // Index 9 is one past "!ELEMENT". The name runs to the first whitespace after that.
        int i = 9;
        DTDElement element = new DTDElement();

        while (XMLParser.isWS(declString.charAt(i)))
        {
            i++;
        }

        int j = i;

        while (!XMLParser.isWS(declString.charAt(j)))
        {
            j++;
        }

        element.setType(expandNumberEntities(declString.substring(i, j)));
        i = j + 1;

        ListIterator lit = elements.listIterator();
        boolean isNew = true;

        while (lit.hasNext())
        {
            DTDElement el = (DTDElement) lit.next();

            if (el.getType().equals(element.getType()))
            {
                element = el;
                isNew = false;

                break;
            }
        }

        if (isNew)
        {
            elements.add(element);
        }

        // A non-null automaton means an earlier ELEMENT declaration for this name already
        // completed it.
        if (element.getFDA() != null)
        {
            throw new Exception("Element " + element.getType() +
                                " declared more than once!");
        }

        // Whitespace is removed from the whole model before it is compiled and stored. For
        // example, "(a , b)*" becomes "(a,b)*".
        String value = removeWhiteSpaces(expandNumberEntities(
            declString.substring(i)).trim()); //RE's value

        if (value.length() == 0)
        {
            throw new Exception("Element " + element.getType() +
                                " has no body!");
        }

        element.setRegularExpression(value);

        // EMPTY and ANY, with or without parentheses, get fixed automata, and their branches
        // register no child names.
        if (value.equals("EMPTY") || value.equals("(EMPTY)"))
        {
            // The element is empty:
            element.setFDA(new CharFDA("", DTDImpl.se, false));
        }
        else if (value.equals("ANY") || value.equals("(ANY)"))
        {
            // The element may contain anything:
            element.setFDA(new CharFDA("#ANY*", DTDImpl.se, false));
        }
        else
        {
            // The element is not empty:
            CharFDA charFda = null; //create an initial fda from the Regular Expression

            try
            {
                // The raw automaton is built from the expression, then determinized, then
                // minimized with the same Automaton instance. Any failure is reported together
                // with the element name.
                charFda = new CharFDA(value, DTDImpl.se, false);

                Automaton auto = CharFDA.createAutomation();

                charFda = (CharFDA) MinimDetermFSA.minimize(
                    MinimDetermFSA.determinize(charFda, auto, null, true, null, null), auto, false);
            }
            catch (Exception e)
            {
                throw new Exception("Error in declaration of element " +
                                    element.getType() + ":\n" + e.getMessage());
            }

            element.setFDA(charFda);

            // Every atom except #PCDATA that is not yet in the list is added as a placeholder.
            // This is how undeclared children are detected later.
            lit = CharFDAUtils.findAtoms(value).listIterator();

            while (lit.hasNext())
            {
                String s = (String) lit.next();

                if (s.equals("#PCDATA"))
                {
                    continue;
                }

                ListIterator lit1 = elements.listIterator();

                boolean wasFound = false;

                while (lit1.hasNext())
                {
                    if (((DTDElement) lit1.next()).getType().equals(s))
                    {
                        wasFound = true;

                        break;
                    }
                }

                if (!wasFound)
                {
                    DTDElement el = new DTDElement();
                    el.setType(s);
                    elements.add(el);
                }
            }
        }
    }

    /**
     * Removes any white spaces in a string.
     * @param s   - the string
     */
    private static String removeWhiteSpaces(String s)
    {
        // Returns s itself when it contains no whitespace. Otherwise it builds a copy that keeps
        // only the non-whitespace characters.
        if (indexOfWS(s, 0) == -1)
        {
            return s;
        }

        StringBuffer b = new StringBuffer(s.length());

        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);

            if (!XMLParser.isWS(c))
            {
                b.append(c);
            }
        }

        return b.toString();
    }

    /**
     * method to expand the parameter-entities.
     * @param sB    - the StringBuffer where we will change the definitions of the entities
     */
    public static void expandParameterEntities(StringBuffer sB)
    {
        // Replaces each "%name;" whose name is in pentities with its value, padded with spaces,
        // and edits the buffer in place. The index is not advanced after a replacement, so
        // references inside the inserted text are expanded too. Unknown names are skipped. The
        // scan stops as soon as a '%' has no ';' after it.
        int i = 0;
        int counter = 0;

        while (i < sB.length())
        {
            if (sB.charAt(i) == '%')
            {
                int k = i + 1;

                while (k < sB.length() && sB.charAt(k) != ';')
                {
                    k++;
                }

                if (k >= sB.length())
                {
                    break;
                }

                String temp = sB.substring(i + 1, k);
                String entVal = (String) pentities.get(temp);

                if (entVal != null)
                {
                    // The surrounding spaces keep the expanded text from merging with neighbouring
                    // tokens. For example, "(%a;b)" with a="x" becomes "( x b)".
                    sB.replace(i, k + 1, " " + entVal + " ");
                    counter++;
                }
                else
                {
                    i++;
                }
            }
            else
            {
                i++;
            }
        }
    }

    /**
     * method to expand the number-entities.
     */
    public static String expandNumberEntities(String s)
    {
        // Works like the parameter-entity pass but on "&...;" references, and returns a new
        // string. Each reference body goes to XMLParser.expandNumberEntity. A different result
        // replaces the whole reference and is scanned again; an unchanged result is skipped. A
        // string without '&' is returned as is.
        if (s.indexOf('&') == -1)
        {
            return s;
        }

        StringBuffer sb = new StringBuffer(s);
        int i = 0;
        int counter = 0;

        while (i < sb.length())
        {
            if (sb.charAt(i) == '&')
            {
                int k = i + 1;

                while (k < sb.length() && sb.charAt(k) != ';')
                {
                    k++;
                }

                if (k >= sb.length())
                {
                    break;
                }

                String ret =
                    XMLParser.expandNumberEntity(sb.substring(i + 1, k));

                if (!ret.equals(sb.substring(i + 1, k)))
                {
                    sb.replace(i, k + 1, ret);
                    counter++;
                }
                else
                {
                    i++;
                }
            }
            else
            {
                i++;
            }
        }

        return sb.toString();
    }

    /**
     * method to check eventually a character encoding problem in the input data.
     * The method will decide, whether the data have been written in the wrong way
     * to the file or whether we are having another invalid DTD.
     * @param data         - the data of the file
     * @return             - Information if a problem was detected.
     */
    static String checkDocumentEncoding(String data) throws Exception
    {
        // Turns the sniffed layout into a hint message. It returns null when no pattern is
        // recognized, and the caller then rethrows the original error unchanged.
        String ret = null;

        switch (getFileEncoding(data))
        {
        case DefaultFileFilter.ASCII:
            ret = "The file character encoding is most probably " +
                "ASCII or UNICODE (UTF-8)";

            break;

        case DefaultFileFilter.UTF_16LE:
            ret = "The file character encoding is most probably " +
                "UNICODE (UTF-16LE)";

            break;

        case DefaultFileFilter.UTF_16BE:
            ret = "The file character encoding is most probably " +
                "UNICODE (UTF-16BE)";

            break;
        }

        return ret;
    }

    /**
     * Guesses the character width from where '?' or '!' sits after the first '<'. Directly
     * adjacent means 8-bit. One character in between means 16-bit, and the parity of the index
     * then picks the byte order. For example, UTF-16BE "<?" reads as 0,'<',0,'?' with '?' at index
     * 3, which is odd, so BE; UTF-16LE gives '<',0,'?',0 with '?' at index 2, so LE.
     */
    private static short getFileEncoding(String data)
    {
        int ptrAfterOpenAngle = data.indexOf("<");
        int ptrAfterBang = data.indexOf("!", ptrAfterOpenAngle);
        int ptrAfterQuestionMark = data.indexOf("?", ptrAfterOpenAngle);

        if (ptrAfterOpenAngle + 1 == ptrAfterQuestionMark)
        {
            return DefaultFileFilter.ASCII;
        }
        else if (ptrAfterOpenAngle + 2 == ptrAfterQuestionMark)
        {
            if (isOddIndex(ptrAfterQuestionMark))
            {
                return DefaultFileFilter.UTF_16BE;
            }
            else
            {
                return DefaultFileFilter.UTF_16LE;
            }
        }
        else if (ptrAfterOpenAngle + 1 == ptrAfterBang)
        { // '!' directly after '<': 8-bit characters

            // Before a '!' result is accepted, the following characters must spell a DTD keyword,
            // so that a stray '!' is not taken as evidence.
            if (isDTDElement8(data, ptrAfterBang))
            {
                return DefaultFileFilter.ASCII;
            }

            return -1;
        }
        else if (ptrAfterOpenAngle + 2 == ptrAfterBang)
        { // one character between '<' and '!': 16-bit characters

            if (isDTDElement16(data, ptrAfterBang))
            {
                if (isOddIndex(ptrAfterBang))
                {
                    return DefaultFileFilter.UTF_16BE;
                }
                else
                {
                    return DefaultFileFilter.UTF_16LE;
                }
            }

            return -1;
        }

        else
        { //unknown

            return -1;
        }
    }

    /**
     * Reads the seven characters after '!', lowercased, and checks whether they begin with a
     * comment marker or one of the four DTD keywords.
     */
    private static boolean isDTDElement8(String data, int ptrAfterBang)
    {
        String aftBang = data.substring(ptrAfterBang + 1, ptrAfterBang + 8).toLowerCase();

        if ((aftBang.indexOf("--", 0) == 0) ||
                (aftBang.indexOf("doctype", 0) == 0) ||
                (aftBang.indexOf("entity", 0) == 0) ||
                (aftBang.indexOf("element", 0) == 0) ||
                (aftBang.indexOf("attlist", 0) == 0))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Skips the '!' and its padding character, then takes 14 characters in which the keyword
     * letters fall on even offsets with padding between them.
     */
    private static boolean isDTDElement16(String data, int ptrAfterBang)
    {
        String aftBang = data.substring(ptrAfterBang + 2, ptrAfterBang + 16).toLowerCase();

        if (isComment16(aftBang) || isDoctype16(aftBang) || isEntity16(aftBang) ||
                isElement16(aftBang) || isAttlist16(aftBang))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private static boolean isOddIndex(int index)
    {
        return (index % 2 != 0);
    }

    /**
     * Each indexOf equals its start offset only when the wanted character is exactly at that
     * offset. This effectively checks the letters at positions 0, 2, 4, and so on, ignoring the
     * padding at the odd positions.
     */
    private static boolean isComment16(String string)
    {
        int pD = string.indexOf("-", 0);
        int pO = string.indexOf("-", 2);

        if ((pD == 0) && (pO == 2))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private static boolean isDoctype16(String string)
    {
        int pD = string.indexOf("d", 0);
        int pO = string.indexOf("o", 2);
        int pC = string.indexOf("c", 4);
        int pT = string.indexOf("t", 6);
        int pY = string.indexOf("y", 8);
        int pP = string.indexOf("p", 10);
        int pE = string.indexOf("e", 12);

        if ((pD == 0) && (pO == 2) && (pC == 4) && (pT == 6) && (pY == 8) &&
                (pP == 10) && (pE == 12))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private static boolean isEntity16(String string)
    {
        int pE = string.indexOf("e", 0);
        int pN = string.indexOf("n", 2);
        int pT = string.indexOf("t", 4);
        int pI = string.indexOf("i", 6);
        int pTT = string.indexOf("t", 8);
        int pY = string.indexOf("y", 10);

        if ((pE == 0) && (pN == 2) && (pT == 4) && (pI == 6) && (pTT == 8) &&
                (pY == 10))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private static boolean isElement16(String string)
    {
        int pE = string.indexOf("e", 0);
        int pL = string.indexOf("l", 2);
        int pEE = string.indexOf("e", 4);
        int pM = string.indexOf("m", 6);
        int pEEE = string.indexOf("e", 8);
        int pN = string.indexOf("n", 10);
        int pT = string.indexOf("t", 12);

        if ((pE == 0) && (pL == 2) && (pEE == 4) && (pM == 6) && (pEEE == 8) &&
                (pN == 10) && (pT == 12))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private static boolean isAttlist16(String string)
    {
        int pA = string.indexOf("a", 0);
        int pT = string.indexOf("t", 2);
        int pTT = string.indexOf("t", 4);
        int pL = string.indexOf("l", 6);
        int pI = string.indexOf("i", 8);
        int pS = string.indexOf("s", 10);
        int pTTT = string.indexOf("t", 12);

        if ((pA == 0) && (pT == 2) && (pTT == 4) && (pL == 6) && (pI == 8) &&
                (pS == 10) && (pTTT == 12))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the first index at or after ptr whose character isWS accepts, or -1 when there is
     * none, including when ptr is at or past the end.
     */
    public static  int indexOfWS(String data, int ptr)
    {
        for (int i = ptr; i < data.length(); i++)
        {
            if (XMLParser.isWS(data.charAt(i)))
            {
                return i;
            }
        }

        return -1;
    }
}
