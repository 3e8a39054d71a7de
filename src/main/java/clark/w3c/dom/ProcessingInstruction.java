package clark.w3c.dom;

/**
 *	The ProcessingInstruction interface represents a "processing instruction".
 *
 */
public interface ProcessingInstruction extends Node {
	/**
	 *	The target of this processing instruction.
	 */
	public String getTarget ();

	/**
	 *	The content of this processing instruction.
	 */
	public String getData ();
}
