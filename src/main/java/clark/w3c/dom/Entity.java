package clark.w3c.dom;

/**
 *	This interface represents an entity, either parsed or unparsed, in an XML document.
 *
 */
public interface Entity extends Node {
}
