/*
 * Keeps per-element tokenizer settings as four parallel lists indexed by row: element names
 * (telemS), ElementFeature records (tinfo), and the before and after flags, while telem separately
 * holds all DTD tags in a user-chosen order. Lookups by element name find the row in telemS and
 * read the same index in the other lists, falling back to defaults when the name is absent, so
 * every add, delete, sort or restore must touch all four lists together. The table model, the undo
 * snapshot (undoint, then undo), XML export through createDOM and XML import through processDOM
 * all work on these lists. Import splits rows between the live lists and a parallel set of nv
 * lists for rows that failed checks. The missing-tokenizer lists and usedTokenizers are recomputed
 * when asked for rather than kept in sync.
 */
package clark.tokenizer;

import clark.common.ClarkUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.loader.DOMPrinter;
import clark.loader.Loader;
import clark.sort.KeyTableManager;
import clark.sort.keys.ClarkKey;
import clark.sort.keys.GrammarKey;
import clark.tfsa.FEDialog;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * This class manages Feature Element data. It contains info which tag what
 * tokenizer uses and for which tags are defined xPath expressions.
 */
public class FeatureSelectorManager implements Serializable {
    /**
     * All tag names of the DTD, in the order set by sortElements; separate from telemS, which
     * holds only the rows that have features defined.
     */
    private LinkedList telem = new LinkedList();

    /**
     * Element names of the defined rows; index i here matches index i in tinfo, before and after.
     */
    private LinkedList telemS;

    private LinkedList tinfo;

    /**
     * Boolean flags per row; lookups for names with no row report true.
     */
    private LinkedList before;
    private LinkedList after;

    /**
     * Snapshot copies filled by undoint and read by undo; transient, so they are null after
     * deserialization, as they are after clear.
     */
    private transient LinkedList undo1;

    private transient LinkedList undo2;

    private transient LinkedList undo3;

    private transient LinkedList undo4;

    private transient LinkedList undo5;

    /**
     * Fills telem from the DTD's sorted tags; the defined-row lists start empty, so both
     * missing-tokenizer scans produce empty lists.
     */
    public FeatureSelectorManager(DTD dtd) {
	telemS = new LinkedList();
	tinfo = new LinkedList();
	before = new LinkedList();
	after = new LinkedList();

	undo1 = null;
	undo2 = null;
	undo3 = null;
	undo4 = null;
	undo5 = null;

	ListIterator tags = dtd.getAllTagsSorted();
	while (tags.hasNext()) {
	    telem.add(tags.next());
	}

	// non valid data
	nvTelemS = new LinkedList();
	nvTinfo = new LinkedList();
	nvBefore = new LinkedList();
	nvAfter = new LinkedList();

	// These scans iterate tinfo, so they must run after the lists are created.
	setMissingElementTokenizers();
	setMissingEVTokenizers();

	usedTokenizers = new LinkedList();
    }

    /**
     * telem keeps the empty list from its initializer.
     */
    public FeatureSelectorManager() {
	telemS = new LinkedList();
	tinfo = new LinkedList();
	before = new LinkedList();
	after = new LinkedList();

	// non valid data
	nvTelemS = new LinkedList();
	nvTinfo = new LinkedList();
	nvBefore = new LinkedList();
	nvAfter = new LinkedList();

	setMissingElementTokenizers();
	setMissingEVTokenizers();

	usedTokenizers = new LinkedList();
    }

    /**
     * It will get values for telemS, tinfo, before & after.
     */
    public FeatureSelectorManager(LinkedList elemfeat) {
	telemS = (LinkedList) elemfeat.get(0);
	tinfo = (LinkedList) elemfeat.get(1);
	before = (LinkedList) elemfeat.get(2);
	after = (LinkedList) elemfeat.get(3);

	// non valid data
	nvTelemS = new LinkedList();
	nvTinfo = new LinkedList();
	nvBefore = new LinkedList();
	nvAfter = new LinkedList();

	setMissingElementTokenizers();
	setMissingEVTokenizers();

	usedTokenizers = new LinkedList();
    }

    /**
     * Brings telem in line with the DTD: drops tags no longer present while keeping the order of
     * the rest, then appends new tags in DTD order. Example: telem [b, a, c] and DTD tags [a, b,
     * d] give [b, a, d]. Defined rows are not touched.
     */
    public void update(DTD dtd) {
	LinkedList temp = new LinkedList();
	ListIterator tags = dtd.getAllTagsSorted();
	while (tags.hasNext()) {
	    temp.add(tags.next());
	}
	// throw out old elements
	for (int i = 0; i < telem.size();) {
	    if (temp.indexOf(telem.get(i)) == -1)
		telem.remove(i);
	    else
		i++;
	}
	// add new elements
	for (int i = 0; i < temp.size(); i++) {
	    Object elem = temp.get(i);
	    if (telem.indexOf(elem) == -1) {
		telem.add(elem);
	    }
	}
    }

    /**
     * Opens the key dialog for one row's XPath values; a null result means cancel and leaves the
     * row unchanged. Missing key tokenizers are recomputed first so the dialog sees the current
     * state.
     */
    public void editCell(int row) {
	ElementFeature ef = (ElementFeature) tinfo.get(row);
	LinkedList tempL = ef.getValues();

	KeyTableManager tm = new KeyTableManager(!ef.getToolSettings(), (byte) 1, tempL);

	FEDialog ed = new FEDialog(tm, ef.getToolSettings());
	setMissingEVTokenizers();
	ed.setMissingEVTokenizers(missingEVTokenizers);

	ed.setVisible();

	Object[] rez = ed.returnResult();
	if (rez == null) {
	    return;
	}

	// rez[0] is the tool/user settings flag and rez[1] the new key list.
	ef.setToolSettings(((Boolean) rez[0]).booleanValue());
	ef.setValues((LinkedList) rez[1]);

    }

    /**
     * Sort the elements.
     */
    public void sortElements() {
	JDialog frame = new JDialog(ClarkEditor.clarkFrame,
		"Change Order", true);
	SortManager smn = new SortManager(telem);
	final SortTable smt = new SortTable(smn);
	smt.getColumnModel().getColumn(0).setPreferredWidth(50);
	smt.getColumnModel().getColumn(1).setPreferredWidth(200);
	smt.setRowSelectionAllowed(false);
	smt.getTableHeader().setReorderingAllowed(false);
	smt.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

	JScrollPane sp = new JScrollPane(smt);
	JPanel p = new JPanel(new BorderLayout());
	p.setPreferredSize(new Dimension(250, 300));
	p.add(sp);
	frame.getContentPane().add(p);
	frame.setSize(250, 300);
	frame.setLocation(new Point(((Toolkit.getDefaultToolkit()
		.getScreenSize()).width) / 2 - 100, ((Toolkit
		.getDefaultToolkit().getScreenSize()).height) / 2 - 100));
	frame.setVisible(true);
	telem = smn.tsort;
    }

    /**
     * Counts only defined rows, not all DTD tags.
     */
    public int countRows() {
	return telemS.size();
    }

    /**
     * Column 3 is a summary built from the keys: two keys "a" and "b" give " Key1: a Key2: b", and
     * an empty key list gives a fixed message. Columns outside 0 to 5 yield "".
     */
    public Object getValueAt(int row, int col) {
	switch (col) {
	case 0:
	    return telemS.get(row);

	case 1:
	    return ((ElementFeature) tinfo.get(row)).getTokenizer();

	case 2:
	    return new Boolean(((ElementFeature) tinfo.get(row)).getIsNumber());

	case 3:
	    LinkedList ll = ((ElementFeature) tinfo.get(row)).getValues();
	    String rez = "";
	    for (int i = 0; i < ll.size(); i++) {
		rez += " Key" + (i + 1) + ": "
			+ ((ClarkKey) ll.get(i)).getKey();
	    }
	    if (rez.length() == 0) {
		rez = "No keys defined for this element!";
	    }
	    return rez;

	case 4:
	    return (Boolean) before.get(row);

	case 5:
	    return (Boolean) after.get(row);

	}
	return "";
    }

    /**
     * Columns 0 and 3 are left unchanged here; keys are edited through editCell. Values must be a
     * String for column 1 and a Boolean for columns 2, 4 and 5, or the casts throw.
     */
    public void setValueAt(Object value, int row, int column) {
	ElementFeature ef = (ElementFeature) tinfo.get(row);
	if (column == 0) {
	    return;
	}
	if (column == 1)
	    ef.setTokenizer((String) value);
	if (column == 2)
	    ef.setIsNumber(((Boolean) value).booleanValue());
	if (column == 4)
	    before.set(row, (Boolean) value);
	if (column == 5)
	    after.set(row, (Boolean) value);

	tinfo.set(row, ef);
    }

    /**
     * Takes the undo snapshot: shallow copies of the lists, except ElementFeature rows, which are
     * cloned so later edits to a feature do not reach the snapshot.
     */
    public void undoint() {
	undo1 = new LinkedList();
	undo2 = new LinkedList();
	undo3 = new LinkedList();
	undo4 = new LinkedList();
	undo5 = new LinkedList();
	undo1.addAll(telem);
	for (int i = 0; i < tinfo.size(); i++) {
	    undo2.add(((ElementFeature) tinfo.get(i)).cloneFeature());
	}
	undo3.addAll(telemS);
	undo4.addAll(before);
	undo5.addAll(after);
    }

    /**
     * Returns the live list, so callers' changes act on this manager.
     */
    public LinkedList getTinfo() {
	return tinfo;
    }

    /**
     * Rows that are not defined, or that are defined with an empty tokenizer, fall back to the
     * DTD's default tokenizer held in the global memory.
     */
    public String getTokenizer(String id, String dtdName) {
	int pos = telemS.indexOf(id);
	if (pos == -1) {
	    return ClarkEditor.MEMORY.getDTDDefaultTokenizer(dtdName).getName();
	}
	String s = ((ElementFeature) tinfo.get(pos)).getTokenizer();
	if (s.equals("")) {
	    s = ClarkEditor.MEMORY.getDTDDefaultTokenizer(dtdName).getName();
	}
	return s;
    }

    /**
     * Elements without a row are not numbers.
     */
    public boolean isNumber(String id) {
	int pos = telemS.indexOf(id);
	if (pos == -1)
	    return false;
	return ((ElementFeature) tinfo.get(pos)).getIsNumber();
    }

    /**
     * Elements without a row get a new empty list; defined rows return their live key list.
     */
    public LinkedList getXPathValue(String id) {
	int pos = telemS.indexOf(id);
	if (pos == -1) { // not defined
	    return new LinkedList();
	}
	return ((ElementFeature) tinfo.get(pos)).getValues();
    }

    /**
     * Elements without a row default to tool settings, as getBefore and getAfter default to true.
     */
    public boolean getToolSettings(String id) {
	int pos = telemS.indexOf(id);
	if (pos == -1) { // not defined
	    return true;
	}
	return ((ElementFeature) tinfo.get(pos)).getToolSettings();
    }

    public Boolean getBefore(String id) {
	int pos = telemS.indexOf(id);
	if (pos == -1) { // not defined
	    return new Boolean(true);
	}
	return (Boolean) before.get(pos);
    }

    public Boolean getAfter(String id) {
	int pos = telemS.indexOf(id);
	if (pos == -1) { // not defined
	    return new Boolean(true);
	}
	return (Boolean) after.get(pos);
    }

    /**
     * Replaces all five lists with new ones filled from the snapshot; undoint must have run since
     * construction or the last clear, since the snapshot lists are otherwise null.
     */
    public void undo() {
	telem = new LinkedList();
	tinfo = new LinkedList();
	telemS = new LinkedList();
	before = new LinkedList();
	after = new LinkedList();

	telem.addAll(undo1);
	tinfo.addAll(undo2);
	telemS.addAll(undo3);
	before.addAll(undo4);
	after.addAll(undo5);
    }

    /**
     * Drops the saved undo data.
     */
    public void clear() {
	undo1 = null;
	undo2 = null;
	undo3 = null;
	undo4 = null;
	undo5 = null;
    }

    /**
     * Empties the lists in place, telem included, so anyone holding these lists sees them emptied.
     */
    private void clearData() {
	telem.clear();
	telemS.clear();
	tinfo.clear();
	before.clear();
	after.clear();
    }

    public LinkedList getDefined() {
	return telemS;
    }

    /**
     * A new row starts with an empty tokenizer (meaning the DTD default in getTokenizer), not a
     * number, no keys, tool settings, and before and after set to true. Names are not checked for
     * duplicates; lookups by indexOf find the first match.
     */
    public void addRow(String str) {
	telemS.add(str);
	tinfo.add(new ElementFeature("", false, new LinkedList(), true));
	before.add(new Boolean(true));
	after.add(new Boolean(true));
    }

    /**
     * Removes the same index from all four lists to keep them aligned.
     */
    public void deleteRow(int row) {
	telemS.remove(row);
	tinfo.remove(row);
	before.remove(row);
	after.remove(row);
    }

    public int getPostion(String element) {
	return telemS.indexOf(element);
    }

    /**
     * Saves the whole Element Features data as an XML document.
     */
    public void saveElementFeaturesInXML(String dtdName, String defTok,
	    String fileName, short encoding) throws Exception {

	// Failures are reported on the console and thrown on to the caller.
	Element elem = null;
	Document newdoc = Loader.getEmptyDocument();
	try {
	    elem = createDOM(newdoc, defTok);
	} catch (Exception ex) {
	    ex.printStackTrace();
	    throw ex;
	}

	try {
	    DOMPrinter.printDOM(elem, fileName,null,null, encoding, true);
	} catch (Exception e) {
	    System.out.println("Error while saving XML DTD: " + e.getMessage());
	    throw e;
	}
    }

    /**
     * Produces a root with the given tokenizer and one tagLine per row, with y/n flags and a value
     * child. The root is appended only when doc has no document element; otherwise it is returned
     * unattached. It also rebuilds usedTokenizers from row and key tokenizers, which
     * getWarningMessage reads.
     */
    public Element createDOM(Document doc, String tokenizer) {
	Element eRoot = doc.createElement("CLaRK_document_element_features");
	boolean rootSet = (doc.getDocumentElement() != null);
	if (!rootSet) {
	    doc.appendChild(eRoot);
	}
	eRoot.setAttribute("tokenizer", tokenizer);
	usedTokenizers = new LinkedList();
	for (int i = 0; i < countRows(); i++) {
	    Element eLine = doc.createElement("tagLine");
	    eLine.setAttribute("name", (String) getValueAt(i, 0));
	    eLine.setAttribute("tokenizer", (String) getValueAt(i, 1));
	    eLine.setAttribute("isNumber", ((Boolean) getValueAt(i, 2))
		    .booleanValue() ? "y" : "n");
	    eLine.setAttribute("isBefore", ((Boolean) getValueAt(i, 4))
		    .booleanValue() ? "y" : "n");
	    eLine.setAttribute("isAfter", ((Boolean) getValueAt(i, 5))
		    .booleanValue() ? "y" : "n");
	    eLine.appendChild(getElementValues(doc, i));
	    eRoot.appendChild(eLine);

	    ClarkUtils.addElementInList(usedTokenizers, (String) getValueAt(i,
		    1));
	}
	return eRoot;
    }

    /**
     * One valueLine per key; key columns 0, 1 and 2 hold expression, normalize flag and tokenizer.
     */
    private Element getElementValues(Document doc, int row) {
	Element eValue = doc.createElement("value");

	ElementFeature ef = (ElementFeature) tinfo.get(row);
	eValue.setAttribute("settings", ef.getToolSettings() ? "tool" : "user");
	LinkedList values = ef.getValues();
	for (int i = 0; i < values.size(); i++) {
	    ClarkKey ck = (ClarkKey) values.get(i);
	    Element eVLine = doc.createElement("valueLine");
	    eVLine.setAttribute("expression", (String) ck.getValueAt(0));
	    eVLine.setAttribute("normalize",
		    ((Boolean) ck.getValueAt(1)).booleanValue() ? "y" : "n");
	    eVLine.setAttribute("tokenizer", (String) ck.getValueAt(2));
	    eValue.appendChild(eVLine);

	    ClarkUtils.addElementInList(usedTokenizers, (String) ck
		    .getValueAt(2));
	}
	return eValue;
    }

    /**
     * Loads element features data from external XML file. File must be valid
     * element features XML document.
     * 
     * @param fileName
     *            The name of the file to be loaded;
     * @param fileEncoding
     *            Character encoding used in the file;
     */
    public void getElementFeaturesFromFile(String fileName, short fileEncoding,
	    StringBuffer errCol) {
	Element docElem = readElementFeaturesFromFile(fileName, fileEncoding);
	if (docElem == null)
	    return;
	if (!docElem.getTagName().equals("CLaRK_document_element_features")) {
	    JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
		    "This file does not contain valid Element Features document!",
		    "Error", JOptionPane.ERROR_MESSAGE);
	    return;
	}
	clearData();
	processDOM(docElem, errCol);
    }

    /**
     * Returns null after showing an error dialog when loading fails.
     */
    public Element readElementFeaturesFromFile(String fileName,
	    short fileEncoding) {
	Document doc = null;
	try {
	    doc = Loader.loadDocumentAux(fileName, null, fileEncoding, false);
	} catch (Exception ex) {
	    JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
		    "There was an error while loading XML Element Features file.\n"
			    + ex.getMessage(), "Error",
		    JOptionPane.ERROR_MESSAGE);
	    return null;
	}
	return doc.getDocumentElement();
    }

    @SuppressWarnings("unchecked")
    public void processDOM(Element elem, StringBuffer errCol) {
	// get default tokenizer and check if it exists
	String defTok = elem.getAttribute("tokenizer");
	if (ClarkEditor.MEMORY.getTokenizer(defTok) == null) {
	    defTok = "Default";
	    errCol
		    .append("The DTD element feature's tokenizer is missing. The tokenzier is set to Default\n");
	}
	// process each row of elements
	LinkedList processedElems = new LinkedList();
	LinkedList nodes = MainXPath.processXPath("tagLine", elem);
	clearNVData();
	for (int i = 0; i < nodes.size(); i++) {
	    boolean validTagLine = true;
	    Element tagLine = (Element) nodes.get(i);
	    // get element name and check it
	    String elName = tagLine.getAttribute("name");
	    if (elName.equals("")) {
		errCol.append("The element name at row " + (i + 1)
			+ " is missing. The element is ignored.\n");
		continue;
	    }
	    // Only names of accepted rows are recorded, so a name whose earlier row went to the nv
	    // lists can still load here.
	    if (processedElems.indexOf(elName) != -1) {
		errCol.append("The element name " + elName
			+ " is duplicated. The element is ignored.\n");
		continue;
	    }
	    // get tokenizer and check it
	    String elTokenizer = tagLine.getAttribute("tokenizer");
	    // An empty row tokenizer is accepted; it means the DTD default.
	    if (ClarkEditor.MEMORY.getTokenizer(elTokenizer) == null
		    && !elTokenizer.equals("")
		    && !elTokenizer.equals("")) {
		errCol.append("The tokenizer " + elTokenizer
			+ " for the element " + elName
			+ " is missing. The row is not loaded.\n");
		validTagLine = false;
	    }
	    // get isNumber
	    boolean elNumber = tagLine.getAttribute("isNumber").equals("y");
	    // get Tool/User Settings
	    LinkedList toolSettingsNodes = MainXPath.processXPath(
		    "value/@settings", tagLine);
	    boolean elToolSettings = true;
	    LinkedList processedValues = new LinkedList();
	    LinkedList errors = new LinkedList();
	    // Without a value/@settings attribute the row keeps tool settings and no keys.
	    if (toolSettingsNodes.size() > 0) {
		String toolSettings = toolSettingsNodes.get(0).toString();
		if (!toolSettings.equals("user") && !toolSettings.equals("tool")) {
		    errCol.append("The settings for the element  " + elName
			    + " are missing. The element value is ignored.\n");
		    continue;
		}
		if (toolSettings.equals("user")) {
		    elToolSettings = false;
		}
		// process xPath values
		LinkedList editedNodes = MainXPath.processXPath(
			"value/valueLine", tagLine);
		processedValues = getValuesForTag(editedNodes, elName, errCol,
			errors);
	    }
	    // getValuesForTag adds an entry to errors when a key tokenizer is unknown, which marks the
	    // whole row invalid.
	    if (errors.size() != 0) {
		validTagLine = false;
	    }
	    ElementFeature elFeatures = new ElementFeature(elTokenizer,
		    elNumber, processedValues, elToolSettings);
	    // get isBefore and isAfter
	    boolean elBefore = tagLine.getAttribute("isBefore").equals("y");
	    boolean elAfter = tagLine.getAttribute("isAfter").equals("y");
	    // add data to collections
	    if (!validTagLine) {
		nvTelemS.add(elName);
		nvTinfo.add(elFeatures);
		nvBefore.add(new Boolean(elBefore));
		nvAfter.add(new Boolean(elAfter));
	    } else {
		telemS.add(elName);
		processedElems.add(elName);
		tinfo.add(elFeatures);
		before.add(new Boolean(elBefore));
		after.add(new Boolean(elAfter));
	    }
	}
    }

    /**
     * This method expects a root element for XPath expressions nodes list and
     * returns list of GrammarKey Elements.
     */
    private LinkedList getValuesForTag(LinkedList nodes, String elName,
	    StringBuffer errCol, LinkedList errors) {
	LinkedList res = new LinkedList();
	LinkedList processedValues = new LinkedList();
	boolean isError = false;
	for (int j = 0; j < nodes.size(); j++) {
	    Element xPathELine = (Element) nodes.get(j);
	    // get xPath expression and test it
	    String xPathExpr = xPathELine.getAttribute("expression");
	    if (xPathExpr.equals("")) {
		errCol.append("The XPath expression for the element " + elName
			+ " at row " + (j + 1)
			+ " is missing. The row is ignored.\n");
		continue;
	    }
	    try {
		MainXPath.compile(xPathExpr);
	    } catch (ParseException ex) {
		errCol.append("XPath compilation error for the element "
			+ elName + " at row " + (j + 1) + ".\n"
			+ ex.getMessage()
			+ " The XPath expression is ignored.\n");
		continue;
	    }
	    // get normalize data
	    boolean xPathNorm = xPathELine.getAttribute("normalize")
		    .equals("y");
	    // get tokenizer data and test it
	    String xPathTok = xPathELine.getAttribute("tokenizer");
	    if (ClarkEditor.MEMORY.getTokenizer(xPathTok) == null) {
		errCol.append("The tokenizer " + xPathTok + " for the element "
			+ elName + " at row " + (j + 1)
			+ " is missing. The row is not loaded.\n");
		isError = true;
	    }
	    // insert data
	    res.add(new GrammarKey(xPathExpr, xPathNorm, xPathTok));
	}
	if (isError) {
	    errors.add("");
	}
	return res;
    }

    /**
     * Rows from the last import that failed checks, in the same parallel layout as the live lists;
     * cleared at the start of each processDOM.
     */
    private LinkedList nvTelemS;

    private LinkedList nvTinfo;

    private LinkedList nvBefore;

    private LinkedList nvAfter;

    private void clearNVData() {
	nvTelemS.clear();
	nvTinfo.clear();
	nvBefore.clear();
	nvAfter.clear();
    }

    /**
     * Sorts the four nv lists together in place and returns them in the four-list layout accepted
     * by the list constructor and by addValidatedRows.
     */
    public LinkedList getInvalidEFDataSorted() {
	ClarkUtils.sortParalelLinkedLists(nvTelemS, nvTinfo, nvBefore, nvAfter);
	LinkedList res = new LinkedList();
	res.add(nvTelemS);
	res.add(nvTinfo);
	res.add(nvBefore);
	res.add(nvAfter);
	return res;
    }

    /**
     * Sorts the live rows with all four lists moved together so indexes stay aligned.
     */
    public void sortElementFeaturesData() {
	ClarkUtils.sortParalelLinkedLists(telemS, tinfo, before, after);
    }

    /**
     * Appends rows given in the four-list layout, such as corrected rows from an import; names are
     * not checked against existing rows.
     */
    public void addValidatedRows(LinkedList aux) {
	telemS.addAll((LinkedList) aux.get(0));
	tinfo.addAll((LinkedList) aux.get(1));
	before.addAll((LinkedList) aux.get(2));
	after.addAll((LinkedList) aux.get(3));
    }

    /**
     * Returns the live nv lists, unsorted.
     */
    public LinkedList getValidatedDefinitions() {
	LinkedList res = new LinkedList();
	res.add(nvTelemS);
	res.add(nvTinfo);
	res.add(nvBefore);
	res.add(nvAfter);
	return res;
    }

    /**
     * Copies the live row at the given index into the nv lists; the live row stays where it is.
     */
    public void addValidLineAtRow(int row) {
	nvTelemS.add(telemS.get(row));
	nvTinfo.add(tinfo.get(row));
	nvBefore.add(before.get(row));
	nvAfter.add(after.get(row));
    }

    private LinkedList missingElementTokenizers;

    /**
     * Collects the distinct, non-empty row tokenizer names that the memory does not know; an empty
     * name means the default and is not reported.
     */
    public void setMissingElementTokenizers() {
	missingElementTokenizers = new LinkedList();
	ListIterator it = tinfo.listIterator();
	while (it.hasNext()) {
	    String currTokenizer = ((ElementFeature) it.next()).getTokenizer();
	    if (!currTokenizer.equals("")
		    && ClarkEditor.MEMORY.getTokenizer(currTokenizer) == null
		    && missingElementTokenizers.indexOf(currTokenizer) == -1) {
		missingElementTokenizers.add(currTokenizer);
	    }
	}
    }

    public LinkedList getMissingElementTokenizers() {
	return missingElementTokenizers;
    }

    private LinkedList missingEVTokenizers;

    /**
     * Scans every key of every row; each key is cast to GrammarKey, so key lists must hold
     * GrammarKey objects.
     */
    public void setMissingEVTokenizers() {
	missingEVTokenizers = new LinkedList();
	ListIterator it = tinfo.listIterator();
	while (it.hasNext()) {
	    ElementFeature ef = (ElementFeature) it.next();
	    ListIterator ki = ef.getValues().listIterator();
	    while (ki.hasNext()) {
		String currTokenizer = ((GrammarKey) ki.next()).getTokenizer();
		if (ClarkEditor.MEMORY.getTokenizer(currTokenizer) == null
			&& missingEVTokenizers.indexOf(currTokenizer) == -1) {
		    missingEVTokenizers.add(currTokenizer);
		}
	    }
	}
    }

    public LinkedList getMissingEVTokenizers() {
	return missingEVTokenizers;
    }

    // this list is calculated when the element features are saved into the file
    // list with tokenizer names
    private LinkedList usedTokenizers;

    /**
     * Holds the list built by the most recent createDOM; before any save it is the empty list set
     * in the constructor.
     */
    public LinkedList getUsedTokenizers() {
	return usedTokenizers;
    }

    /**
     * Method for getting warning messages when saving Element Features as xml
     * file
     * 
     * @param tZrs
     *            List of tokenizer names which are exported
     * @return Buffer with warning messages about tokenizer names which are not
     *         exported
     */
    public StringBuffer getWarningMessage(LinkedList tZrs) {
	// Reads usedTokenizers, so it reflects the most recent createDOM; every used tokenizer missing
	// from tZrs adds one line.
	if (tZrs == null) {
	    return new StringBuffer("");
	}
	StringBuffer wrMsg = new StringBuffer();
	ListIterator it = usedTokenizers.listIterator();
	while (it.hasNext()) {
	    String currTk = (String) it.next();
	    if (tZrs.indexOf(currTk) < 0) {
		wrMsg.append("The Element Feaures uses the tokenizer "
			+ currTk + " which is not exported.\n");
	    }
	}
	return wrMsg;
    }
}
