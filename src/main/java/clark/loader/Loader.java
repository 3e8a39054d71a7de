package clark.loader;

import clark.charConverter.CharManager;
import clark.choosers.DTDChooser;
import clark.dtd.DTD;
import clark.dtd.DTDImpl;
import clark.editor.ClarkEditor;
import clark.loader.rtf.RTFReader;
import clark.newDOM.ClarkDocument;
import clark.w3c.dom.Attr;
import clark.w3c.dom.CharacterData;
import clark.w3c.dom.Document;
import clark.w3c.dom.DocumentFragment;
import clark.w3c.dom.Element;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.xpath.MainXPath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Contains different methods for loading different types of XML data (Documents, Fragments, DTDs)
 * or exporting it in external sources.
 */
public class Loader {

    /**
     * Creates and returns an empty Clark document
     * @return empty clark document
     */
    public static Document getEmptyDocument() {
        return new ClarkDocument();
    }

    /**
     * Creates and returns an empty Clark document associated with given DTD name.
     * @param dtdName name of DTD the document will be associated with
     * @return empty clark document
     */
    public static Document getEmptyDocument(String dtdName) {
        ClarkDocument doc = new ClarkDocument();
        // A null name leaves the doctype unset, the same as the no-argument overload.
        if (dtdName != null) {
            doc.setDoctype(dtdName);
        }
        return doc;
    }

    /**
     * Loads the specified DTD file using a {@link DTDImpl} object.
     * If a DOCTYPE was not specified in file, opens a dialog box for choosing a DOCTYPE.
     * @param fileName filename of DTD to be loaded
     * @param encoding encoding of given file
     * @return DTD name
     * @throws Exception if DTD loading failed
     */
    public static String loadDTD(String fileName, short encoding) throws Exception {
        DTDImpl dtd = new DTDImpl(fileName, encoding);
        return loadDTD(fileName, dtd);
    }

    /**
     * Loads the DTD that was stored in specified DTDImpl object.
     * If a DOCTYPE wasn't specified in source file, opens a dialog box for choosing a DOCTYPE
     * @param fileName filename of loaded DTD
     * @param dtd object that contains all details of loaded DTD
     * @return DTD name
     * @throws Exception if DTD loading failed
     */
    public static String loadDTD(String fileName, DTDImpl dtd) throws Exception {
        String doctype = dtd.getDOCTYPE();
        // An empty DOCTYPE means the file declared none, so the user picks one of the declared
        // tags. If the DTD declares no tags, getFirst() throws NoSuchElementException.
        if (doctype.length() == 0) {
            ListIterator tagIter = dtd.getAllTags();
            LinkedList lst = new LinkedList();
            while (tagIter.hasNext()) {
                lst.add(tagIter.next());
            }
            doctype = (String) JOptionPane.showInputDialog(ClarkEditor.clarkFrame,
                    "Choose a preferred DOCTYPE for " + fileName, "Loading DTD",
                    JOptionPane.PLAIN_MESSAGE, null, lst.toArray(), lst.getFirst());
            // Cancelling the choice aborts loading, and the DTD is not inserted into memory.
            if (doctype == null) {
                throw new Exception("You must enter a DOCTYPE!");
            }
            dtd.setDOCTYPE(doctype);
        }

        String name = fileName;
        // Handles both '/' and '\' separators, e.g. "dtds/book.dtd" gives "book.dtd". A separator
        // at index 0 leaves the name unchanged.
        int ind1 = Math.max(fileName.lastIndexOf("/"), fileName.lastIndexOf("\\"));
        if (ind1 > 0) {
            name = fileName.substring(ind1 + 1);
        }
        return ClarkEditor.MEMORY.insertDTD(dtd, doctype, name);
    }

    /**
     * Compiles the DTD in specified file and shows error messages if DTD contained any.
     * Compilation results will be stored in given Hashtable object.
     * @param fileName name of file to be compiled
     * @param results map to be filled with compilation results
     */
    public static void compileDTD(String fileName, Hashtable results) {
        DTDImpl tempDTD = null;
        try {
            tempDTD = new DTDImpl(fileName);
        } catch (Exception e) {
            // On a compilation failure the error is shown and results are left untouched.
            String msg = "The DTD compilation failed:\n" + e.getMessage();
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, msg, "DTD Compilation Failed", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Current "DTD" and "DOCTYPE" entries seed the info dialog. Only "DTD" is overwritten, and
        // only when the dialog returns a value.
        String info = tempDTD.showInfoDialog((String) results.get("DTD"), (String) results.get("DOCTYPE"));
        if (info != null) {
            results.put("DTD", info);
        }
    }

    /**
     * Exports the given DTD as XML file.
     * @param dtdName name of DTD that will be exported
     * @param dest destination file for exporting
     * @param encoding encoding to be used in exporting
     * @throws Exception if export process failed
     */
    public static void exportDTD(String dtdName, File dest, short encoding) throws Exception {
        if (dest.exists()) {
            int n = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame, "File " + dest.getName() + " already exists!"
                    + "\nReplace existing file?", "Warning", JOptionPane.YES_NO_OPTION);
            // 0 is JOptionPane.YES_OPTION, so any other answer, including closing the dialog,
            // keeps the existing file.
            if (n != 0) {
                return;
            }
            dest.delete();
        }

        HashMap reverse = null;

        int fileType = ClarkEditor.SYSINFO.getCharCorrector();

        // A reverse character table is used only when a character corrector is configured (value
        // above 0). Otherwise null is passed and characters are written unchanged.
        if (fileType > 0) {
            reverse = CharManager.getReverseTable(fileType);
        }

        FileOutputStream fos = new FileOutputStream(dest.getAbsolutePath(), false);
        PrintStream stream = new PrintStream(fos);
        try {
            String doctype = ClarkEditor.MEMORY.getDTDDoctype(dtdName);
            // The output wraps the declarations as an internal subset: "<!DOCTYPE name [", the DTD
            // body, then "]>".
            DOMPrinter.export(stream, "<!DOCTYPE " + doctype + " [" + CharManager.NL, encoding, reverse);
            printDTD(dtdName, stream, encoding, reverse);
            DOMPrinter.export(stream, "]>" + CharManager.NL, encoding, reverse);
            if (stream.checkError()) {
                throw new Exception("Error writing file '" + dest.getAbsolutePath() + "'");
            }
        } finally {
            stream.close();
            fos.close();
        }
    }

    /**
     * Imports new document from given file as text document. Only text data is extracted, all other data, including tags, attributes etc., is lost.
     * @param fileName name of file to be imported
     * @param dtdName name of the DTD the imported document will be associated with
     * @param encoding current encoding of given file
     * @return id of opened document
     * @throws Exception if import failed
     */
    public static Long importText(String fileName, String dtdName, short encoding) throws Exception {
        // 1. read all the data from the file:
        String fileData = XMLReader.readData(fileName, encoding, true);

        // 2. insert this data in a DOM tree:
        Document doc = getEmptyDocument();
        ((ClarkDocument) doc).setDoctype(dtdName);

        // The whole file becomes one text node under a single "textdata" root, which also serves
        // as the doctype, and the root's "source" attribute records the file name.
        Element el = doc.createElement("textdata");
        doc.appendChild(el);
        el.setAttribute("source", fileName);
        el.appendChild(doc.createTextNode(fileData));

        // 3. register this tree in memory:
        return ClarkEditor.MEMORY.insertDocument(doc, dtdName, "textdata", fileName);
    }

    /**
     * Exports given text document in specified file.
     * @param textDoc document to be exported
     * @param fileName name of the destination file
     * @param encoding encoding to be used in exporting
     * @throws Exception if document exporting failed
     */
    public static void exportText(Document textDoc, String fileName, short encoding) throws Exception {
        File file = new File(fileName);
        // The existing file is not deleted first; FileOutputStream truncates it when opened.
        if (file.exists()) {
            int n = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame, "File " + file.getName() + " already exists!"
                    + "\nReplace existing file?", "Warning", JOptionPane.YES_NO_OPTION);
            if (n != 0) {
                return;
            }
        }

        FileOutputStream fos = new FileOutputStream(file);
        PrintStream stream = new PrintStream(fos);
        // Text nodes are written in document order with no separators between them. A null reverse
        // table means no character correction.
        try {
            ListIterator iter = MainXPath.processXPath("descendant::text()", textDoc.getDocumentElement()).listIterator();
            while (iter.hasNext()) {
                DOMPrinter.export(stream, iter.next().toString(), encoding, null);
            }
            if (stream.checkError()) {
                throw new Exception("Error writing file '" + fileName + "'");
            }
        } finally {
            stream.close();
            fos.close();
        }
    }

    /**
     * Imports and opens new DOM document from given file. If the document doesn't have referred DTD, asks the user for necessary DTD
     * @param fileName name of the source file
     * @param encoding encoding of the source
     * @return id of opened document
     * @throws Exception if document loading failed
     */
    public static Long loadDocument(String fileName, String dtdName, short encoding) throws Exception {
        return loadDocument(fileName, dtdName, false, encoding, false);
    }

    /**
     * Imports and opens new DOM document from given trusted file. If the document doesn't have referred DTD, asks the user for necessary DTD
     * @param fileName name of the source file
     * @param encoding encoding of the source
     * @return id of opened document
     * @throws Exception if document loading failed
     */
    public static Long loadDocument(String fileName, String dtdName, short encoding, boolean trustedFile) throws Exception {
        return loadDocument(fileName, dtdName, false, encoding, trustedFile);
    }

    /**
     * Imports and opens new <code>Document</code> from given file. If <code>dtdName</code> is <code>null</code>,
     * the DTD referred by the document is used or the user is asked for a DTD.
     * Otherwise, if <code>preferInternalDTD</code> is <code>true</code>, the DTD referred by the document is used when it is known.
     * @param fileName name of the source file
     * @param encoding encoding of the source
     * @return id of opened document
     * @throws Exception if document loading failed
     */
    public static Long loadDocument(String fileName, String dtdName,
            boolean preferInternalDTD, short encoding, boolean trustedFile) throws Exception {

        // 1. read the data from the file:
        String fileData = XMLReader.readData(fileName, encoding, true);

        // 2. Get document start informations and insert the document in the memory (if OK):
        return loadDocument(fileData, dtdName, preferInternalDTD, encoding, fileName, trustedFile);
    }

    /**
     * Imports and opens new <code>Document</code> from given String. If the document doesn't have referred DTD and <code>dtdName</code> is <code>null</code>,
     * asks the user for a DTD.
     * Otherwise the DTD will be chosen by same methods and will be verified if exists.
     * @param fileData the document data
     * @param dtdName name of specified DTD to be associated with new document. Can be <code>null</code> if a dialog box should be opened.
     * @param encoding encoding of the source
     * @param displayFileName name of the source shown to the user
     * @return id of opened document
     * @throws Exception if document loading failed
     */
    public static Long loadDocument(String fileData, String dtdName, short encoding, String displayFileName) throws Exception {
        return loadDocument(fileData, dtdName, false, encoding, displayFileName, false);
    }

    /**
     * Imports and opens new <code>Document</code> from given String. If the document doesn't have internal DTD and <code>dtdName</code> is <code>null</code>,
     * asks the user for a DTD.
     * Otherwise the DTD will be chosen by same methods and will be verified if exists.
     * @param fileData the document data
     * @param dtdName name of specified DTD to be associated with new document. Can be <code>null</code> if a dialog box should be opened.
     * @param encoding encoding of the source
     * @param displayFileName name of the source shown to the user
     * @param isTrustedFile true if the file is trusted
     * @return id of opened document
     * @throws Exception if document loading failed
     */
    public static Long loadDocument(String fileData, String dtdName, boolean preferInternalDTD, short encoding, String displayFileName, boolean isTrustedFile) throws Exception {
        Hashtable head_info = new Hashtable();
        XMLParser p = new XMLParser();
        // Fills head_info with the "DTD" and "DOCTYPE" found in the header. The returned offset
        // lets parse start after the header instead of reading it again.
        int headerOffs = p.parseHeader(fileData, head_info);
        String doctype = (String) head_info.get("DOCTYPE");

        if (dtdName == null) {
            dtdName = (String) head_info.get("DTD");
            if (dtdName == null || dtdName.trim().length() <= 0) {
                // schema not specified => we ask you...
                DTDChooser ch = new DTDChooser("Please, choose a DTD for '" + displayFileName + "' :");
                dtdName = ch.showDialog();
            } else if (!ClarkEditor.MEMORY.hasDTD(dtdName)) {
                // specified schema not found.
                DTDChooser ch = new DTDChooser("DTD '" + dtdName + "' not found!");
                dtdName = ch.showDialog();
            } else {
                // Trusted files skip the variant question and keep the DTD name from the header as
                // it is.
                if (!isTrustedFile) {
                    // if yet found, check versions
                    Vector versLst = ClarkEditor.MEMORY.getDTDVariants(dtdName);
                    // If the user cancels the variant list, dtdName becomes null and the load
                    // returns null below.
                    if (versLst.size() > 1) {
                        // if more than 1 =>
                        //  ask the user what version to use
                        dtdName = (String) JOptionPane.showInputDialog(ClarkEditor.clarkFrame,
                                "DTD '" + dtdName + "' has several variants. Please, choose one :",
                                "DTD Possible Variants",
                                JOptionPane.QUESTION_MESSAGE, null,
                                versLst.toArray(), versLst.get(0));
                    }
                }
            }
        } else {
            // With an explicit dtdName, the DTD named in the header replaces it only if that DTD
            // is already loaded in memory.
            if (preferInternalDTD) {
                // first we'll try to find an internal DTD:
                String internalDTD = (String) head_info.get("DTD");
                if (internalDTD != null && ClarkEditor.MEMORY.hasDTD(internalDTD)) {
                    // internal schema found => using it instead of the specified DTD
                    dtdName = internalDTD;
                }
            }
        }

        // Reached when the user cancelled a chooser. Nothing is parsed or registered.
        if (dtdName == null) {
            // No DTD specified => do nothing
            return null;
        }

        // load the DTD...
        DTD dtd = ClarkEditor.MEMORY.getDTD(dtdName);
        Document doc = null;

        doc = getEmptyDocument(dtdName);
        p.parse(doc, fileData, dtd, headerOffs);

        // now we will try to insert the document in the memory!
        if (doctype == null) {
            // Without a DOCTYPE in the header, the doctype registered for the DTD is used.
            doctype = ClarkEditor.MEMORY.dtdManager.getDoctypeOfDTD(dtdName);
            return ClarkEditor.MEMORY.insertDocument(doc, dtdName, doctype, displayFileName);
        } else {
            // check if the doctype is detected in the DTD
            while (true) {
                // A trusted file skips the doctype check and is inserted as parsed. Every answer
                // except "Change DTD" returns, so only that choice repeats the loop with the newly
                // chosen dtdName.
                if (isTrustedFile || dtd.isElementDeclared(doctype)) {
                    return ClarkEditor.MEMORY.insertDocument(doc, dtdName, doctype, displayFileName);
                } else {
                    JOptionPane pane = new JOptionPane("The DOCTYPE"
                            + " ('" + doctype + "') of the document "
                            + "in file:\n" + displayFileName + "\n"
                            + "is not defined in DTD '" + dtdName + "'.\n"
                            + "The document will not be valid until doctype is not changed!"
                            + "\nDo you want to change it now?",
                            JOptionPane.QUESTION_MESSAGE,
                            JOptionPane.YES_NO_CANCEL_OPTION);
                    String[] btnTitles = new String[3];
                    btnTitles[0] = "Yes";
                    btnTitles[1] = "No";
                    btnTitles[2] = "Change DTD";
                    pane.setOptions(btnTitles);
                    pane.setInitialValue("Yes");
                    JDialog dlg = pane.createDialog(ClarkEditor.clarkFrame, "Invalid Doctype");
                    dlg.setVisible(true);
                    String answ = (String) pane.getValue();

                    // Closing the question dialog without choosing a button is handled like "No".
                    if (answ == null || answ.equals("No")) {
                        // won't change doctype => leave things like they are
                        return ClarkEditor.MEMORY.insertDocument(doc, dtdName, doctype, displayFileName);
                    } else if (answ.equals("Yes")) {
                        // change doctype => do it and leave
                        ListIterator tagIter = dtd.getAllTags();
                        LinkedList lst = new LinkedList();
                        while (tagIter.hasNext()) {
                            lst.add(tagIter.next());
                        }
                        String newDOCTYPE = (String) JOptionPane.showInputDialog(ClarkEditor.clarkFrame,
                                "Choose a new DOCTYPE :",
                                "New Doctype",
                                JOptionPane.PLAIN_MESSAGE, null, lst.toArray(), lst.getFirst());
                        // Cancelling the doctype list keeps the original doctype, but the document
                        // is still inserted.
                        if (newDOCTYPE != null) {
                            doctype = newDOCTYPE;
                        }
                        return ClarkEditor.MEMORY.insertDocument(doc, dtdName, doctype, displayFileName);
                    } else {
                        // change specifed DTD => do that
                        DTDChooser ch = new DTDChooser(
                                "Please, choose a DTD for '" + displayFileName + "' :");
                        dtdName = ch.showDialog();
                        // if dialog was canceled => dtd == null => leave
                        if (dtdName == null) {
                            // Cancelling the DTD chooser abandons the load, and the parsed
                            // document is not inserted.
                            return null;
                        }
                        dtd = ClarkEditor.MEMORY.getDTD(dtdName);
                        doc = getEmptyDocument(dtdName);
                        p.parse(doc, fileData, dtd, headerOffs);
                    }
                }
            }
        }
    }

    /**
     * Imports and opens a RTF document from given file.
     * @param fileName source file
     * @param dtdName name of specified DTD to be associated with new document
     * @return id of opened document
     * @throws Exception if import failed
     */
    public static Long loadRTFDocument(String fileName, String dtdName) throws Exception {
        RTFReader reader = new RTFReader();
        Document doc = reader.readDoc(fileName);
        ((ClarkDocument) doc).setDoctype(dtdName);
        // The root element name of the RTF result is used as the doctype.
        String rootTagName = doc.getDocumentElement().getNodeName();
        return ClarkEditor.MEMORY.insertDocument(doc, dtdName, rootTagName, fileName);
    }

    /**
     * Imports new document from given file according to given DTD.
     * @param fileName source file name
     * @param dtdName DTD to be associated with new document
     * @param encoding encoding in the source file
     * @return imported document
     * @throws Exception if import failed
     */
    public static Document loadDocumentAux(String fileName, String dtdName, short encoding, boolean fast) throws Exception {
        // 1. read the data from the file:
        String fileData = XMLReader.readData(fileName, encoding, fast);

        // 2. parse the data into a new document
        return loadDocumentAux(fileData, dtdName);
    }

    /**
     * Imports new document from given file according to given DTD.
     * @param fileData the data as String
     * @param dtdName the DTD to be associated with new document
     * @return imported document
     * @throws Exception if import failed
     */
    public static Document loadDocumentAux(String fileData, String dtdName) throws Exception {
        // 1. Obtain the DTD
        DTD dtd = null;
        if (dtdName != null) {
            dtd = ClarkEditor.MEMORY.getDTD(dtdName);
        }

        // 2. Creating the document
        Document doc = getEmptyDocument();
        XMLParser p = new XMLParser();
        // A null map discards the header information; only the offset is needed. A null DTD is
        // passed through when no dtdName is given.
        int headerOffs = p.parseHeader(fileData, null);
        p.parse(doc, fileData, dtd, headerOffs);
        // The document is returned without being registered in memory.
        if (dtdName != null) {
            ((ClarkDocument) doc).setDoctype(dtdName);
        }
        return doc;
    }

    /**
     * Exports the content of specified DTD in given PrintStream.
     * @param dtdName name of DTD to be exported
     * @param ps stream to be used in exporting
     * @param encoding encoding to be used
     * @param reverse map of replaced special characters
     * @throws Exception if printing was unsuccessful
     */
    public static void printDTD(String dtdName, PrintStream ps, short encoding, HashMap reverse) throws Exception {
        DTD dtd = ClarkEditor.MEMORY.getDTD(dtdName);

        DTDPrinter x = new DTDPrinter(ps, encoding, reverse);
        x.write(dtd);
    }

    /**
     * Adopts a subtree in received document
     * @param adoptingDocument the document in which the initial tree will be reinserted
     * @param iniElem the initial subTree of adopted tree
     * @return adopted node
     */
    public static Node adoptSubtree(Document adoptingDocument, Node iniElem) {
        return adoptSubtree(adoptingDocument, iniElem, false);
    }

    /**
     * Adopts a subtree in received document
     * @param adoptingDocument the document in which the initial tree will be reinserted
     * @param iniElem the initial subTree of adopted tree
     * @param onlyAttributes if true only the attributes of iniElem will be imported
     * @return adopted node
     */
    public static Node adoptSubtree(Document adoptingDocument, Node iniElem, boolean onlyAttributes) {
        // The numbers are the DOM node type codes: 1 element, 2 attribute, 3 text, 4 CDATA
        // section, 7 processing instruction, 8 comment, 11 document fragment. Any other type
        // returns null.
        switch (iniElem.getNodeType()) {
            case Node.ELEMENT_NODE: // element
                // New nodes are created in adoptingDocument, and attributes are copied as
                // name/value strings, so the source tree is left as it was.
                Element myDest = adoptingDocument.createElement(iniElem.getNodeName());
                NamedNodeMap map = iniElem.getAttributes();
                if (map != null) {
                    for (int i = 0; i < map.getLength(); i++) {
                        myDest.setAttribute(
                                ((Attr) map.item(i)).getName(),
                                ((Attr) map.item(i)).getValue());
                    }
                }
                if (onlyAttributes) {
                    return myDest;
                }
                NodeList children = iniElem.getChildNodes();
                if (children != null) {
                    for (int i = 0; i < children.getLength(); i++) {
                        // Recursive calls always copy full subtrees; onlyAttributes limits only
                        // the top-level node.
                        myDest.appendChild(Loader.adoptSubtree(adoptingDocument, children.item(i)));
                    }
                }
                return myDest;
            case Node.ATTRIBUTE_NODE: // attribute
                Attr myDestAtribute = adoptingDocument.createAttribute(((Attr) iniElem).getName());
                myDestAtribute.setValue(((Attr) iniElem).getValue());
                return myDestAtribute;
            case Node.TEXT_NODE: // text
                return adoptingDocument.createTextNode(((CharacterData) iniElem).getData());
            case Node.CDATA_SECTION_NODE: // CDATA section
                return adoptingDocument.createCDATASection(((CharacterData) iniElem).getData());
            case Node.PROCESSING_INSTRUCTION_NODE: // processing instruction
                return adoptingDocument.createProcessingInstruction(iniElem.getNodeName(), iniElem.getNodeValue());
            case Node.COMMENT_NODE: // comment
                return adoptingDocument.createComment(((CharacterData) iniElem).getData());
            case Node.DOCUMENT_FRAGMENT_NODE: // document fragment
                // A fragment has no attributes, so an attributes-only copy yields null.
                if (onlyAttributes) {
                    return null;
                }
                DocumentFragment myDestDF = adoptingDocument.createDocumentFragment();
                NodeList DFChildList = iniElem.getChildNodes();
                if (DFChildList != null) {
                    for (int i = 0; i < DFChildList.getLength(); i++) {
                        myDestDF.appendChild(Loader.adoptSubtree(adoptingDocument, DFChildList.item(i)));
                    }
                }
                return myDestDF;
        }
        return null;
    }
}
