package clark.w3c.dom;

/**
 *	The DOMImplementation interface: what Document.getImplementation returns (no
 *	implementation is given).
 *
 */
public interface DOMImplementation {
}
