package clark.multiApply.multitool.conditions;

import clark.internalFiles.DocumentManager;
import clark.multiApply.multitool.Condition;
import clark.w3c.dom.Element;

/**
 * Holds the cut flag and save-on-success settings shared by all conditions, plus the counter used
 * to number saved documents.
 */
public abstract class AbstractCondition implements Condition {

	private boolean isCut = false;
	private String saveDocName;
	private String savePath;
	private int counter = 0;
	private boolean overwrite = false;

	/*
	 * Reset the counter for generating document names
	 */
	public void resetCounter() {
		counter = 0;
	}
	
	/*
	 * Generates a new document name for conditions that have save-on-success enabled.
	 */
	public String generateDocName() {
		DocumentManager manager = DocumentManager.getManager();
		
		if (! overwrite) {
			String corpusName = manager.getCorpusName(savePath);

			// The counter advances while isAvailable reports the name the counter would produce. It keeps its value
			// between calls, so numbering continues until resetCounter.
			while (manager.isAvailable(corpusName, (counter == 0) ? saveDocName : saveDocName + "(" + counter + ")")) {
				counter++;
			}
		}
		
		// With base "res", counter 0 gives "res" and counter 2 gives "res(2)". In overwrite mode
		// no lookup is done, so names follow the counter alone.
		String docName = (counter == 0) ? saveDocName : saveDocName + "(" + counter + ")";
		counter++;
		return docName;
	}
	
	public boolean isCutEnabled() {
		return isCut;
	}
	
	public void setCutEnabled(boolean isCut) {
		this.isCut = isCut;
	}
	
	public String getSaveDocName() {
		return saveDocName;
	}
	
	public void setSaveDocName(String saveDocName) {
		this.saveDocName = saveDocName;
	}
	
	public String getSavePath() {
		return savePath;
	}
	
	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}
	
	public boolean getOverwriteMode() {
		return overwrite;
	}
	
	public void setOverwriteMode(boolean overwrite) {
		this.overwrite = overwrite;
	}
	
	public Element toDOM(Element element) {
		if (saveDocName != null) {
			element.setAttribute("savedoc", saveDocName);
		}

		if (savePath != null) {
			element.setAttribute("savepath", savePath);
		}

		// These flags are always written, as "y" or "n", which is the form createCondition reads
		// back.
		element.setAttribute("saveover", (overwrite) ? "y" : "n");
		element.setAttribute("cut", (isCutEnabled()) ? "y" : "n");

		return element;
	}
	
	

}
