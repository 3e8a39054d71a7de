/*
 * ClarkFilterIO moves the filters held in ClarkEditor.MEMORY to and from an XML file. For export,
 * createFiltersDOM builds a CLaRK_document_filters root with one filter element per name, each
 * holding tokenizer/tt and xpath/expr text children, and saveFiltersInXML prints that element to
 * the file. For import, getFiltersFromFile loads the document and checks the root tag, then
 * getFiltersFromDOM resolves name clashes and rebuilds each filter through getFilterForElement
 * before adding it to MEMORY. Result, warning and error text collect in three buffers over the
 * object's life and are read through the getters.
 */
package clark.tokenizer;

import clark.editor.ClarkEditor;
import clark.editor.ImportExport.ExportDefinitions;
import clark.editor.ImportExport.ImportOptionsDialog;
import clark.loader.DOMPrinter;
import clark.loader.Loader;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Filters input/output.
 * 
 */
public class ClarkFilterIO {

	/**
	 * Serves as the element factory for export; a null argument is replaced by an empty document
	 * from Loader.
	 */
	private Document doc;
	private StringBuffer resultMessage;
	private StringBuffer errorMessage;
	private StringBuffer warningMessage;
	/**
	 * Parent for the invalid-file message only; it stays null unless the second constructor is
	 * used.
	 */
	private JDialog dialog = null;

	public ClarkFilterIO(Document doc) {
		if (doc == null)
			this.doc = Loader.getEmptyDocument();
		else
			this.doc = doc;
		resultMessage = new StringBuffer();
		warningMessage = new StringBuffer();
		errorMessage = new StringBuffer();
	}

	public ClarkFilterIO(Document doc, JDialog dialog) {
		this.dialog = dialog;
		if (doc == null)
			this.doc = Loader.getEmptyDocument();
		else
			this.doc = doc;
		resultMessage = new StringBuffer();
		warningMessage = new StringBuffer();
		errorMessage = new StringBuffer();
	}

	// save filters
	public void saveFiltersInXML(LinkedList list, String filename, short encoding) throws Exception {
		Element element = null;

		// A failure while building the DOM is printed and rethrown, so nothing is written to the
		// file.
		try {
			element = createFiltersDOM(list);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		try {
			DOMPrinter.printDOM(element, filename, null, null, encoding, true);
		} catch (Exception e) {
			System.out.println("Error while saving XML DTD: " + e.getMessage());
			throw e;
		}
	}

	public Element createFiltersDOM(LinkedList list) {
		resultMessage.append("\nSaved Filters:\n");
		// This tag name is what getFiltersFromFile requires of the root on import.
		Element ex = doc.createElement("CLaRK_document_filters");
		doc.appendChild(ex);

		// Names are visited in the order getSortedDefinitions returns, and each filter is looked
		// up in MEMORY by that name.
		ListIterator it = ExportDefinitions.getSortedDefinitions(list).listIterator();
		ClarkFilter filter;
		while (it.hasNext()) {
			String name = (String) it.next();
			filter = ClarkEditor.MEMORY.getFilter(name);
			ex.appendChild(getFilterElement(doc, name, filter));

			resultMessage.append("Filter name - " + name + "\n");
		}

		return ex;
	}

	private Element getFilterElement(Document doc, String name, ClarkFilter filter) {
		Element filterElement = doc.createElement("filter");
		filterElement.setAttribute("name", name);

		// Each string becomes one tt or expr element with a single text child, in list order; for
		// example, two tokenizer names give a tokenizer element with two tt children.
		LinkedList tData = filter.getTData();
		LinkedList xData = filter.getXData();

		Element tokenizer = doc.createElement("tokenizer");
		ListIterator it = tData.listIterator();
		String tt;
		while (it.hasNext()) {
			tt = (String) it.next();
			Element tempTt = doc.createElement("tt");
			Node valueText = doc.createTextNode(tt);
			tempTt.appendChild(valueText);
			tokenizer.appendChild(tempTt);
		}

		Element xpath = doc.createElement("xpath");
		it = xData.listIterator();
		String expr;
		while (it.hasNext()) {
			expr = (String) it.next();
			Element tempExpr = doc.createElement("expr");
			Node exprText = doc.createTextNode(expr);
			tempExpr.appendChild(exprText);
			xpath.appendChild(tempExpr);
		}

		filterElement.appendChild(tokenizer);
		filterElement.appendChild(xpath);

		return filterElement;
	}

	// load filters
	
	public void updateFiltersFromXML(String filename) {
		removeOldFilters();

	}

	public void removeOldFilters() {
		// Removes every filter currently held in MEMORY, by name.
		Enumeration enumer = ClarkEditor.MEMORY.getFiltersNames();

		while (enumer.hasMoreElements()) {
			String name = (String) enumer.nextElement();
			ClarkEditor.MEMORY.removeFilter(name);
		}
	}

	public void getFiltersFromFile(String filename, short encoding, short importMode) {
		Element filtersEl = readFiltersFromFile(filename, encoding);
		// A null root means loading failed and the user has already seen the error.
		if (filtersEl == null)
			return;

		if (!filtersEl.getTagName().equals("CLaRK_document_filters")) {
			JOptionPane.showMessageDialog(dialog, "This file does not contain valid Filters document!", "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		getFiltersFromDOM(filtersEl, importMode);
	}

	public Element readFiltersFromFile(String filename, short encoding) {
		Document filtersDoc = null;
		try {
			filtersDoc = Loader.loadDocumentAux(filename, null, encoding, false);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "There was an error while loading XML Filters file.\n"
					+ e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		// Returns the root element of the loaded document, which the caller checks by tag name.
		return filtersDoc.getDocumentElement();
	}

	public void getFiltersFromDOM(Element filtersEl, short importMode) {
		resultMessage.append("\nLoaded Filters\n");
				StringBuffer tempSb;
		String filterName;
		LinkedList defs = new LinkedList(); 

		// This snapshot of the names already in MEMORY is what each imported name is checked
		// against for clashes.
		Enumeration enumer = ClarkEditor.MEMORY.getFiltersNames();
		defs = ExportDefinitions.getLinkedList(enumer);

		NodeList filters = filtersEl.getChildNodes();

		for (int i = 0; i < (filters.getLength()); i++) {
			boolean overwrite = false;
			tempSb = new StringBuffer();
			Element filterEl = (Element) filters.item(i);
			filterName = filterEl.getAttribute("name");
			// A missing name is reported by 1-based position; for example, the third child reports
			// as "Filter 3".
			if (filterName.equals("")) {
				errorMessage.append("\nFilter " + (i + 1) + " errors:\n");
				errorMessage.append("The filter name is missing. The filter is ignored.\n");
				continue;
			}

			// check for duplicates
			if (defs.indexOf(filterName) != -1) {
				boolean[] result = new boolean[1];
				// A null result skips this filter, the same name means the existing filter is
				// overwritten, and any other name imports the filter under that new name.
				String importedName = ImportOptionsDialog.getImportedName(filterName, importMode, "Filter", result);
				if (importedName == null)
					continue;
				else if (importedName.equals(filterName))
					overwrite = true;
				else
					filterName = importedName;
			}

			ClarkFilter clarkFilter = getFilterForElement(filterEl, filterName, tempSb);
			if (clarkFilter != null) {
				// On overwrite, the old entry is removed before the new filter is added under the
				// same name.
				if (overwrite)
					ClarkEditor.MEMORY.removeFilter(filterName);
				ClarkEditor.MEMORY.addFilter(filterName, clarkFilter);
				// Warnings are grouped under the final name, which may be the renamed one.
				if (tempSb.length() != 0) {
					warningMessage.append("\nFilter " + filterName + " warnings:\n");
					warningMessage.append(tempSb);
				}
				resultMessage.append("Filter name - " + filterName + "\n");
			}
		}
	}

	private ClarkFilter getFilterForElement(Element filterEl, String filterName, StringBuffer tempSb) {
		ClarkFilter clarkFilter = new ClarkFilter(filterName);
		LinkedList tempt = new LinkedList();

		// Empty tokenizer texts are dropped, and the rest are kept without further checks.
		LinkedList tokens = MainXPath.processXPath("tokenizer/tt/text()", filterEl);
		ListIterator it = tokens.listIterator();
		String str;
		while (it.hasNext()) {
			str = ((Node) it.next()).getNodeValue();
			if (str.equals(""))
				continue;
			tempt.add(str);
		}

		LinkedList tempx = new LinkedList();
		LinkedList xpaths = MainXPath.processXPath("xpath/expr/text()", filterEl);
		it = xpaths.listIterator();
		// The counter is the 1-based row of each expr text and advances on every path, skipped
		// ones included. For example, with "", "a", "a", the third expression is reported as a
		// duplicate at row 3.
		int counter = 1;
		while (it.hasNext()) {
			str = ((Node) it.next()).getNodeValue();
			if (str.equals("")) {
				counter++;
				continue;
			}
			if (tempx.indexOf(str) != -1) {
				tempSb.append("The XPath expression at row " + counter + " is duplicated. "
						+ "The XPath expression is ignored.\n");
				counter++;
				continue;
			}

			try {
				// Compiling only validates the expression; the result is discarded, and only
				// expressions that compile are kept.
				MainXPath.compile(str);
			} catch (ParseException xe) {
				tempSb.append("XPath compilation error at row " + counter + ". " + xe.getMessage()
						+ " The XPath expression is ignored.\n");
				counter++;
				continue;
			}
			tempx.add(str);
			counter++;
		}

		// Both checked lists replace the new filter's tokenizer and XPath contents.
		clarkFilter.updateToke(tempt);
		clarkFilter.updateXPath(tempx);

		return clarkFilter;
	}

	public StringBuffer getResultMessage() {
		return resultMessage;
	}

	public StringBuffer getErrorMessage() {
		// The header is prepended only when there are errors, and an empty buffer is returned
		// unchanged.
		if (errorMessage.length() != 0)
			errorMessage.insert(0, "\nFilter Errors:");
		return errorMessage;
	}

	public StringBuffer getWarningMessage() {
		// The header is prepended only when there are warnings, as with the error buffer.
		if (warningMessage.length() != 0)
			warningMessage.insert(0, "\nFilter Warnings:");
		return warningMessage;
	}
}
