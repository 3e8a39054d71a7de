package clark.editor.XMLTree;

import clark.editor.ClarkEditor;
import clark.editor.XMLTree.layout.TreeLayoutManager;
import clark.validator.Errors;
import clark.w3c.dom.CharacterData;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.debugger.XPathDebugger;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
  * Class that decides how the nodes (elements, comments etc) of the
  * tree are displayed. Decides text of node (note that this is DIFFERENT
  *  than the name of the node), colors as well as tooltips. Also handles
  * the display errors.
  */
class XMLTreeCellRenderer extends DefaultTreeCellRenderer {

    Errors errors = null;
    public TreeLayoutManager layout = null;

    /** Icon to be used for comments. (TreeLayoutManager does not handle
      * comments.) */
    private static final ImageIcon commentImage = ClarkEditor.jarLoader.loadPic("resources/pic/icon/comI.gif");

    /** Decides how the node will look:
      * <UL>
      * <LI> Its text (it is not derived directly from the name of the node)
      * <LI> The color of the text
      * <LI> The tooltip
      * <LI> If an icon has to be added
      * <LI> The background of the node in special cases
      * </UL>
      * @param tree Parent of renderer (no usage here)
      * @param node Node object to be rendered.
      * @param sel Boolean about if node is selected
      */
    public Component getTreeCellRendererComponent (JTree tree,
                        Object node,
                        boolean sel,
                        boolean expanded,
                        boolean leaf,
                        int row,
                        boolean hasFocus) {

        // The tree model hands out DOM nodes directly, so every row value is cast to Node.
        Node dmElem = (Node) node;
        String showTxt = "", ttipText = null;
        Color col = Color.blue;

        // We first construct the renderer; then make some tweaks
        Component rc = super.getTreeCellRendererComponent(tree, node, sel,
                expanded, leaf, row, hasFocus);

        // Only elements, text/CDATA and comments get text here; any other node type keeps an empty
        // text and the default blue colour.
        switch (dmElem.getNodeType()) {
            case Node.ELEMENT_NODE:

                showTxt = dmElem.getNodeName();
                ttipText = " <" + showTxt + "> ";

                if (layout != null && layout.isEnabled()) {
                    // Take into account TreeLayoutManager
                    int index = layout.getIndex(showTxt);
                    if (index != -1) {
                        showTxt = layout.getText(index, (Element) dmElem);
                        // The layout may define no text for this element, so the plain node name
                        // is used instead.
                        if (showTxt == null) showTxt = dmElem.getNodeName();
                        col = layout.getColor(index);
                        if (col == null) col = Color.blue;
                        // The tooltip keeps the " <name> " form unless the layout asks to use its
                        // own text.
                        if (!layout.isOriginalToolTip()) ttipText = showTxt;
                    }
                }
                break;

            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                showTxt = ((CharacterData)dmElem).getData();
                col = Color.black;

            break;

            case Node.COMMENT_NODE:
                showTxt = "<!--" + dmElem.toString() + "-->";
                col = Color.black;
                break;

        }

        // Document nodes never get markers. needsContent appends "*" and needsParent prepends one,
        // so a node needing both shows as "*name*".
        if (errors != null &&
            errors.getIntersectInfo() != null &&
            dmElem.getNodeType() != Node.DOCUMENT_NODE) {

            if (errors.getIntersectInfo().needsContent(dmElem)) {
                showTxt = showTxt + "*";
            }

            if (errors.getIntersectInfo().needsParent(dmElem)) {
                showTxt = "*" + showTxt;
            }
        }


        // Trimming strips surrounding whitespace from text node data, such as indentation. A
        // marker added to padded text keeps the inner space: "*" + " abc" becomes "* abc".
        setText(showTxt.trim());


        // Errors override the layout colour. A selected invalid node is painted white rather than
        // red so it stays readable on the selection background.
        if (errors != null && !errors.isValid(dmElem)) {
            // If error (at this point) then paint layout in red.
            if (sel) rc.setForeground(Color.white);
            else rc.setForeground(Color.red);
        }
        else {
            if (col != null)   rc.setForeground(col);
        }


       // If XPath debugger is enabled and contextNode this node then change color
       if (ClarkEditor.SYSINFO.isXPathDebuggerEnabled() &&
        ((XPathDebugger)ClarkEditor.clarkFrame.getMessageScrollPane().getViewport().getView()).contextNode == dmElem) {

            // Only the non-selection background is changed, so a selected context node still shows
            // the selection colour.
            setBackgroundNonSelectionColor(Color.green);
        }
        else {
            // The same renderer component paints every row, so the background must be reset here
            // or the green would carry over to later rows.
            if (!sel) setBackgroundNonSelectionColor(ClarkEditor.SYSINFO.getTreeBgColor());
        }

        if (dmElem != null) {
            // Elements always get the closed icon, whether they are expanded or a leaf.
            if (dmElem.getNodeType() == Node.ELEMENT_NODE)
                setIcon(getClosedIcon());
            else if (dmElem.getNodeType() == Node.COMMENT_NODE)
            //TreeLayoutManager does not handle comments.
                setIcon(commentImage);

        }

        // The fallback tooltip is the untrimmed text, including any "*" markers.
        if (ttipText != null) setToolTipText(ttipText);
        else setToolTipText(showTxt);

        return rc;
    }

    public void setErrors(Errors errors) {
        this.errors = errors;
    }

}
