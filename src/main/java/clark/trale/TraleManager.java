package clark.trale;

import clark.choosers.DTDChooser;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.ExternalProcessor;
import clark.editor.XMLTree.XMLTree;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.extract.ExtractUtils;
import clark.loader.Loader;
import clark.memory.DOMInfo;
import clark.multiApply.SIProvider;
import clark.trale.intersect.IntersectProcessor;
import clark.trale.intersect.IntersectUtils;
import clark.trale.intersect.NodeRecord;
import clark.validator.Errors;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;

import java.awt.Point;
import java.awt.Toolkit;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

/**
 * This class manages trale documents.
 */
public class TraleManager implements ExternalProcessor {
    // Contains the associated DOMInfo. It is used only during the Intersect process.
    DOMInfo domInfo = null;
    String dtd = null;
    /**
     * Drives an interactive intersection of several structures. processNode and showInfo are the
     * ExternalProcessor callbacks on the resulting tree.
     */
    private IntersectProcessor processor;
    private short preferredDialogMode = -1;

    /**
     * Construct manager for given list of nodes
     * @param list - Nodes
     */
    public TraleManager(LinkedList list) {
        dtd = new DTDChooser("Choose a DTD for the Intersection").showDialog();
        // On cancel no document is created and processor stays null, so no other method may be
        // used on this instance.
        if (dtd == null) {
            return;
        }
        ClarkEditor.clarkFrame.setStatus("Intersecting trees...");
        Document tempDOM = Loader.getEmptyDocument(dtd);
        // The list must hold at least one item. The root takes the common name, or "unresolved" if
        // any differs, so ["s","s"] gives "s" and ["s","np"] gives "unresolved".
        String rootName = list.get(0).toString();
        ListIterator li = list.listIterator(1);
        while (li.hasNext()) {
            if (!li.next().toString().equals(rootName)) {
                rootName = "unresolved";
                break;
            }
        }
        Element e = tempDOM.createElement(rootName);
        tempDOM.appendChild(e);
        processor = new IntersectProcessor(list, e, dtd);
        // Both passes must finish before showResult, which reads the processor's error info.
        processor.run();
        processor.run2();
        showResult(e);
        // An empty workspace leaves nothing to choose, so the intersection ends immediately.
        if (processor.getWorkSpace().size() == 0) {
            runFinalization();
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                    "The input structures are identical.\nThe intersection is loaded like a regular document.",
                    "Identical Structures", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Show result in tabbed pane and tree view.
     * @param node root node of generated document 
     */
    public void showResult(final Node node) {
        String shortName = "Intersection";
        String doctype = ClarkEditor.MEMORY.dtdManager.getDoctypeOfDTD(dtd);
        // Register the new DOMInfo to a specific tab in the tabbedPane.
        domInfo = new DOMInfo(node.getOwnerDocument(),
                dtd, doctype, shortName, null, new Errors());
        // Type 0 plus a non-null manager mark an active intersection. runFinalization sets the
        // type to -1 and the manager to null.
        domInfo.type = 0;
        domInfo.manager = this; // a link to this interface
        domInfo.errors.assignIntersectInfo(processor.getErrorInfo());
        final Long nodeID = ClarkEditor.MEMORY.putDocument(domInfo);
        ClarkEditor.getDesktop().
                getFrameAdapter().needsValidation = true;
        ClarkEditor.clarkFrame.showDocument(nodeID);
        XMLTree tree = ClarkEditor.clarkFrame.treeDesktop.getActiveTree();
        tree.expandSubTree((Node) tree.getModel().getRoot(), 1, 1);
    }

    /**
     * An intersection active node is selected.
     * @param nodeArray nodes to process 
     * @param location location of node in tree view
     */
    public void processNode(Node[] nodeArray, Point location) {
        NodeRecord nr = null;
        // Only a single selected node is looked up, and a multi-selection leaves nr null.
        // nodeArray[0] is read below, so the array must not be empty.
        if (nodeArray.length == 1) {
            nr = (NodeRecord) processor.getWorkSpace().get(nodeArray[0]);
        }
        // If the chosen node and its parent are already fully decided, the user must pick another
        // node.
        if ((nr == null ||
                (nr.isNodeComplete() && nr.isAttributeComplete()))
                && IntersectUtils.isParentComplete(nodeArray[0], processor)) {
            // Let the user pick another node to refine
            Node changeNode = showInfoDialog(location);
            if (changeNode == null) { // The chosen node was not to be modified
                Toolkit.getDefaultToolkit().beep();
                return;
            } else {
                nodeArray = new Node[1];
                nodeArray[0] = changeNode;
                nr = (NodeRecord) processor.getWorkSpace().get(changeNode);
                ClarkEditor.clarkFrame.treeDesktop.
                        getActiveModel().selectNode(changeNode, false);
            }
        }
        ChoiceDialog dialog = new ChoiceDialog("Choose entry",
                nr, nodeArray, processor);
        dialog.setPreferredMode(preferredDialogMode);
        LinkedList resultList = dialog.showDialog(location);
        if (resultList == null) {
            return;
        }
        // The dialog mode is remembered only when the dialog was not cancelled.
        preferredDialogMode = dialog.getPreferredMode();
        processor.refineActiveMask(resultList);
        updateGUI(processor.expandIntersection());
        // A single remaining structure means the target is found, and the intersection ends.
        if (resultList.size() == 1) {
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                    "The target structure is found.\nThe system restores its full functionality.",
                    "Success !!!", JOptionPane.INFORMATION_MESSAGE);
            runFinalization();
        }
    }

    private void updateGUI(LinkedList al) {
        Long current = ClarkEditor.MEMORY.getCurrent();
        ClarkEditor.getDesktop().refreshAllTextAreas(current);
        // Old errors are cleared before revalidating, so only current errors are shown.
        ClarkEditor.MEMORY.getDocumentErrors(current).clearAll(false);
        ClarkEditor.validateCurrent(false, false);

        XMLTree tree = ClarkEditor.clarkFrame.treeDesktop.getActiveTree();
        ((XMLTreeModelZ) tree.getModel()).updateTreeNodes(al);
        tree.expandSubTree((Node) tree.getModel().getRoot(), 1, 1);
    }

    /**
     * Show info dialog for given node.
     * @param node node to show information for.
     * @param location location in tree view for node
     */
    public void showInfo(Node node, Point location) {
        Toolkit.getDefaultToolkit().beep();
    }

    /**
     * Used to clear Intersection processor after finishing intersection.
     */
    public void runFinalization() {
        // Needs both domInfo and processor, and nulls them. No method that uses processor may run
        // on this manager afterwards. It works on the active tree, which must show the
        // intersection document.
        domInfo.errors.clearIntersectInfo();
        processor.cleanUp();
        processor = null;
        XMLTree activeTree = ClarkEditor.clarkFrame.treeDesktop.getActiveTree();
        XMLTreeModelZ treeModel = (XMLTreeModelZ) activeTree.getModel();
        // Now we correct the text siblings of the whole tree
        treeModel.correctTextSiblingsDeep(domInfo.root.getDocumentElement());
        domInfo.type = -1;
        domInfo.manager = null;
        domInfo = null;
        ClarkEditor.runGC(true);
    }

    /**
     * Used to complete active set to any structure that belongs to it.
     */
    public void expandToRandomStructure() {
        LinkedList pile = new LinkedList();
        // The structure kept is the one getFirstActive returns.
        pile.add(new Integer(processor.getFirstActive()));
        processor.refineActiveMask(pile);
        updateGUI(processor.expandIntersection());
        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                "Intersection has been completed to a randomly selected structure\n"
                        + " which corresponds to the current intersection structure.",
                "Intersection Expanded", JOptionPane.INFORMATION_MESSAGE);
        runFinalization();
    }

    /** Used to project some structure out of the intersection and save it. */
    public void projectOnStructure() {
        Document projDOM = Loader.getEmptyDocument();
        // Uses the same first active structure and leaves the intersection active.
        processor.reconstructStructure(projDOM, processor.getFirstActive());
        ExtractUtils.saveResultToFile(projDOM, "Projection",
                SIProvider.getDefaultResultToolFolder(null), null, false);
    }

    /** Save intersection currently in the GUI */
    public void saveCurrentStructureSet() {
        Document iSetDOM = Loader.getEmptyDocument();
        processor.constructDOMforActiveSet(iSetDOM);
        ExtractUtils.saveResultToFile(iSetDOM, "Intersection Set",
                SIProvider.getDefaultResultToolFolder(null), null, false);
    }

    private Node showInfoDialog(Point location) {
        IntersectInfoDialog dialog = new IntersectInfoDialog(location, processor);
        dialog.setVisible(true);
        return dialog.getResultNode();
    }

}
