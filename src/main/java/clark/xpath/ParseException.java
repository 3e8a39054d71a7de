package clark.xpath;

/**
 * Raised when an XPath expression cannot be parsed or evaluated. It is unchecked, so parse tree
 * methods may throw it without declaring it; the message is shown to the user as it is.
 */
public class ParseException extends RuntimeException {

	public ParseException(String message) {
		super(message);
	}
}
