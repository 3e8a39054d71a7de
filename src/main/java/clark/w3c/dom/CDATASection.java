package clark.w3c.dom;

/**
 *	CDATA sections are used to escape blocks of text containing characters that would
 *	otherwise be regarded as markup.
 *
 */
public interface CDATASection extends Text {
}
