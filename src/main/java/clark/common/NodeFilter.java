package clark.common;

/**
 * Marks a filter that a document keeps (DOMInfo.searchFilter) together with its search results.
 * No part of the program sets or reads one yet, so it declares no methods.
 */
public interface NodeFilter {
}
