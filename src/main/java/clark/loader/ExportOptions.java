package clark.loader;

import clark.info.SysInfoIO;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

import java.io.Serializable;

public class ExportOptions implements Serializable {
	public static final int NO_LAYOUT = 0;
	public static final int DTD_LAYOUT = 1;
	public static final int DOC_LAYOUT = 2;

	
    /**
     * One of NO_LAYOUT, DTD_LAYOUT or DOC_LAYOUT; DOMPrinter uses the active document's layout
     * only for DOC_LAYOUT.
     */
    int layoutUsage;
    boolean useOffsets;
    int spacesCount;
    boolean printDTD;
    boolean normalizeWS;
    
    public ExportOptions() {
	layoutUsage = DOC_LAYOUT;
	useOffsets = false;
	spacesCount = 4;
	printDTD = false;
	normalizeWS = true;
    }

    public Element toDOM(Document doc) {
	Element el = doc.createElement("exportOptions");
	el.setAttribute("layoutUsage", layoutUsage + "");
	el.setAttribute("spacesCount", spacesCount + "");
	// Booleans are written as "y" only when true; a false value leaves the attribute out.
	if (useOffsets) {
	    el.setAttribute("offs", "y");
	}
	if (printDTD) {
	    el.setAttribute("printDTD", "y");
	}
	if (normalizeWS) {
	    el.setAttribute("norm", "y");
	}
	return el;
    }
  
    public void loadData(Element el) {
	layoutUsage = SysInfoIO.readInt(el, "layoutUsage", layoutUsage);
	spacesCount = SysInfoIO.readInt(el, "spacesCount", spacesCount);
	// Each boolean becomes false unless its attribute is exactly "y".
	useOffsets = el.getAttribute("offs").equals("y");
	printDTD = el.getAttribute("printDTD").equals("y");
	normalizeWS = el.getAttribute("norm").equals("y");
    }

    public ExportOptions(int layout, boolean useOffsets, int pCount, boolean printDTD, boolean normalizeWS) {
	layoutUsage = layout;
	this.useOffsets = useOffsets;
	this.spacesCount = pCount;
	this.printDTD = printDTD;
	this.normalizeWS = normalizeWS;
    }
}
