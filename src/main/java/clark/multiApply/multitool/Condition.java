package clark.multiApply.multitool;

import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

/**
 * Interface for all conditions.
 **/
public interface Condition {

	// Condition types
	public static final byte XPATH_COND = 1;
	/**
	 * Each condition type has its own value from 1 to 4, and getType is expected to return one of
	 * them. Zero belongs to no type, and the codes must stay distinct when new kinds are added.
	 */
	public static final byte VAL_CONSTRAINT_COND = 2;
	public static final byte RE_CONSTRAINT_COND = 3;
	public static final byte NUM_CONSTRAINT_COND = 4;

	/**
	 * Checks the condition against the given document and tool.
	 */
	public boolean check(Document doc, String currentTool);


	/**
	 * Enables or disables cutting.
	 */

	public void setCutEnabled(boolean cutEnabled);

	/**
	 * Returns whether cutting is enabled.
	 */
	public boolean isCutEnabled();


	/**
	 * Returns condition type.
	 */

	public byte getType();

	/**
	 * Returns condition name.
	 */

	public String getName();


	/**
	 * Returns condition description for GUI.
	 */

	public String getDescription();

	/**
	 * Returns the name of the conditionally saved XML document.
	 */

	public String getSaveDocName();

	/**
	 * Assigns the name of the XML document to be conditionally saved.
	 */

	public void setSaveDocName(String name);

	/**
	 * Returns the path string describing the placement of the conditionally
	 * saved document.
	 */

	public String getSavePath();

	/**
	 * Assigns path for document saving.
	 */

	public void setSavePath(String path);

	/**
	 * Returns the overwrite mode for saved documents.
	 */

	public boolean getOverwriteMode();

	/**
	 * Sets the overwrite mode for saved documents.
	 */

	public void setOverwriteMode(boolean mode);

	/**
	 * Returns XML element containing the condition definition.
	 */
	public Element toDOM(Element child);

	/**
	 * Resets all counters.
	 */

	public void resetCounter();


	/**
	 * Generates new document name.
	 */

	public String generateDocName();

}
