package clark.text;

import clark.w3c.dom.Node;

import java.util.LinkedList;

/**
 * Settings of a search that TFSASelectDialog steps through: the targets' XPath and a way to find
 * the matches in one target.
 */
public interface ClarkSelectInfo {
    public String getXPath();

    /**
     * Adds each match in node to ranges (a SelectRange) and its mark-up to markups.
     */
    public void mark(Node node, String dtdName, LinkedList ranges, LinkedList markups);
}
