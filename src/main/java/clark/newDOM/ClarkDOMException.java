package clark.newDOM;

import clark.w3c.dom.DOMException;

/**
 * The exception the nodes of this package raise; the code is one of the DOMException codes.
 */
public class ClarkDOMException extends DOMException {

	public ClarkDOMException(short code, String message) {
		super(code, message);
	}

	public String toString() {
		return "DOMException(" + code + "): " + getMessage();
	}
}
