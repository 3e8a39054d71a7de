package clark.multiApply;

import clark.multiApply.multitool.BacktrackStack;
import clark.w3c.dom.Document;

import java.util.LinkedList;

/**
 * What every tool processor offers to UniversalProcessor and the MultiQuery tools: applying it to the current document or to one document of a batch, and undoing its
 * last application while a MultiQuery backtracks.
 */
public interface ClarkProcessor {

	/**
	 * Applies the query to the current document, to the given nodes (or the selection) when there
	 * are any. Returns true if something was done.
	 */
	public boolean processCurrentDoc(LinkedList nodes) throws Exception;

	/**
	 * Applies the query to one document of a batch; name and dtd describe it. Returns true if
	 * something was done; the result is then taken from getResult.
	 */
	public boolean processDoc(Document doc, String name, String dtd);

	/** The document produced by the last processDoc (or the united result), or null. */
	public Document getResult();

	/** 1: one result per document, 2: one united result. */
	public void setResultMode(int mode);

	/** Releases what the processor holds after a run. */
	public void clearData();

	/** The message of the last processDoc. */
	public String getResultMessage();

	/** The message for the whole run. */
	public String getFinalResultMessage();

	/** When set, the processor asks and tells the user nothing. */
	public void setSilentMode(boolean silent);

	/** Turns recording of undo events into the given stack on or off. */
	public void setBackTrackingEnabled(boolean enable, BacktrackStack undoEvents);

	/**
	 * Undoes the last recorded application on doc and returns the document to go on with.
	 * hasCut[0] tells whether backtracking has to go on past this processor.
	 */
	public Document restoreDocument(Document doc, boolean[] hasCut);
}
