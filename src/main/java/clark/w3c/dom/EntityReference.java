package clark.w3c.dom;

/**
 *	EntityReference objects may be inserted into the structure model when an entity
 *	reference is in the source document.
 *
 */
public interface EntityReference extends Node {
}
