/*
 * Shows a DOM document as a Swing tree held in an XMLTreeModelZ and turns popup and keyboard
 * commands into edits on that document. The constructor wires a renderer, a text-field editor
 * limited to text and comment rows, a selection listener and a mouse manager. actionPerformed
 * dispatches on the command string to inserts, deletes, renames, parent changes, cut/copy/paste,
 * attribute changes, expansion, XSLT and constraint checks. Most edits follow one pattern: look up
 * per-document state in ClarkEditor.MEMORY by the model's document index, change nodes through the
 * model or by publishing a ClarkEvent, record undo entries, revalidate affected containers and
 * close the undo group with undoCompleted. The static helpers processPaths and retainParents first
 * reduce a multi-selection to a sibling run or to its topmost nodes.
 */
package clark.editor.XMLTree;

import clark.choosers.XSLTChooser;
import clark.common.DOMUtils;
import clark.constraints.ParentConstrainer;
import clark.constraints.fsaConstraints.FSConstrainer;
import clark.constraints.fsaConstraints.FSConstraint;
import clark.constraints.fsaConstraints.FSConstraintsManager;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.editor.KeyboardManager.KeyboardManager;
import clark.editor.XMLMessage.ErrorsInfoDialog;
import clark.editor.XMLTable.XMLTable;
import clark.editor.XMLTable.XMLTableModel;
import clark.editor.undo.UndoEntry;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.events.TopicPublisher;
import clark.internalFiles.ConstraintDocumentManager;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.loader.XMLParser;
import clark.multiApply.QueryChooser;
import clark.statistics.NodeInfo;
import clark.tokenizer.FeatureSelectorManager;
import clark.validator.Errors;
import clark.validator.Validator;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;
import clark.xpath.lib.SetsLib;
import clark.xpathTools.XPathRenameProcessor;
import clark.xslt.XSLTProcessor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.TreePath;

/**
 *  The XMLTree class represents the main view (Tree view) of
 *  CLARK.
 *  It extends JTree and has an internal listener to respond to
 *  selection events.
 *  XMLTree also implements TopicPublisher to handle Event and EventTags.
 *  Finally, it has operations to handle Popups and provides all
 *  the Node processing commands.  
 *
 *  @see javax.swing.JTree
 *  @see clark.events.TopicPublisher
 *  @see ActionListener 
 */

public class XMLTree extends JTree implements TopicPublisher, ActionListener {
    /**
     * The current document model.
     * @see XMLTreeModelZ
     */
    private XMLTreeModelZ treeModel;
    /**
     * The custom tree node renderer.
     * @see XMLTreeCellRenderer
     */
    XMLTreeCellRenderer cellRenderer;
    /**
     * The text field editor used for editable cells.
     */
    DefaultCellEditor trueCellEditor;
     /**
     * An internal listener to process selection events.
     * @see XMLTreeSelectionListener
     * @see javax.swing.event.TreeSelectionListener
     */
    XMLTreeSelectionListener selectionListener;
    /**
     * DragNDrop ans ModeManager handler.
     */
    private DDManager ddManager;
    /**
     * Horizontal ScrollBar associated with the frame the tre is in
     */
    JScrollBar hScroll;
    /**
     * Indicates if the tree should be scrolled upon expansions.
     * This member is set to true by the enableScrollCorrection() method
     * which has to be explicitly called to be effective.
     * @see #enableScrollCorrection()
     * @see #scrollPathToVisible(TreePath path)
     */
    private boolean mustScroll = false;
    /**
     * It indicates that the mode is processing errors subtrees
     */
    public static boolean errorMessagesSubtree = false;
    /**
     * Holds reference to the document Frame containing this tree
     */
    private JInternalFrame parentFrame = null;
    
    /**
     * Constructs a new XMLTree with an empty initial XMLTreeModelZ.
     * GUI and listeners are also initialized.
     *
     */
    public XMLTree() {
        // The model receives this tree when it is built and is attached before any renderer or
        // listener exists; because the root is hidden, the model root is never drawn and its
        // children appear as the top-level rows.
        super();
        treeModel = new XMLTreeModelZ(this);
        this.setModel(treeModel);
        //tree setup
        this.setRootVisible(false);
        // The same renderer instance is handed to DefaultTreeCellEditor below, so a row being
        // edited keeps the renderer's icon and indent; red marks selected rows.
        cellRenderer = new XMLTreeCellRenderer();
        cellRenderer.setBackgroundSelectionColor(Color.red);
        this.setCellRenderer(cellRenderer);
        // The ClarkTextField inside this editor is the component that setFont forwards fonts to,
        // so fonts set before this line do not reach it.
        trueCellEditor = new DefaultCellEditor (new ClarkTextField());
        this.setCellEditor(new DefaultTreeCellEditor(this, cellRenderer, trueCellEditor));
        // The listener is registered on the selection model, not on the tree itself; clear()
        // removes it from the selection model again, so both calls must stay paired.
        selectionListener = new XMLTreeSelectionListener(this);
        this.getSelectionModel().addTreeSelectionListener(selectionListener);
        // Any non-null tooltip text registers the tree with Swing's ToolTipManager, which lets
        // JTree ask the renderer for per-row tooltips; the single space itself is never shown.
        this.setToolTipText(" ");
        // setEditable only allows editing in general; isPathEditable narrows it to text and
        // comment rows. setLargeModel lets the UI skip caching row sizes, which suits documents
        // with many nodes.
        this.setEditable(true);
        this.setLargeModel(true);
        // DDManager gets both click and drag events; clear() detaches both before dropping the
        // reference.
        ddManager = new DDManager(this);
        this.addMouseListener(ddManager);
        this.addMouseMotionListener(ddManager);
    }
    // Enforce Text cells constraint: Editable only if the node is Text or Comment
    public boolean isPathEditable(TreePath path) {
        // JTree calls this before starting an edit; every path component is a DOM Node, so
        // elements, the document node and all other node kinds refuse editing and only character
        // content and comments can be typed into.
        Node node = (Node) path.getLastPathComponent();
        return (node.getNodeType() == Node.TEXT_NODE) || 
                (node.getNodeType() == Node.COMMENT_NODE);
    }
    /**
     * Cheks if this command is valid for the current selection and handles it
     * @param cmd the popup command
     */
    public void handleCommand(String cmd) {
        // Shortcut entry point: the command runs only with a non-empty selection and only if
        // XMLTreePopup.allowsCommand accepts it for the same flags the popup menu is built from,
        // so a key cannot run a command the menu would disable; any other case just beeps.
        TreePath[] paths = this.getSelectionModel().getSelectionPaths();
        if (paths != null && paths.length > 0 &&
        XMLTreePopup.allowsCommand(cmd, updateSelectionFlags(paths))) {
            actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd));
        } else
            Toolkit.getDefaultToolkit().beep();
    }
    /**
     * It scrolls the path indicated to visible area (tree panel)
     * @param path the path to scroll to visible
     */
    public void scrollPathToVisible(TreePath path) {
        // JTree calls this override itself on selection and expansion; unless
        // enableScrollCorrection armed the flag, every such call does nothing, so the view only
        // moves when explicitly requested.
        if (!mustScroll)
            return;
        mustScroll = false; // only corrects scroll one time after an enableScroll()
        if (path != null) {
            // makeVisible expands the ancestors first; for a row under a collapsed parent
            // getPathBounds would otherwise return null.
            makeVisible(path);
            Rectangle bounds = getPathBounds(path);
            if (bounds != null) {
                // When the row ends more than 40 pixels before the right edge of the visible
                // width, x is reset to 0 so the view scrolls back to the left margin instead of
                // keeping a horizontal offset.
                if (bounds.x+bounds.width < this.getVisibleRect().width-40)
                    bounds.x = 0;
                // The rectangle is grown to the viewport height and moved up by half the growth,
                // which centres the row vertically. Example: a 600-pixel view and an 18-pixel row
                // give extra 582, height 600 and y moved up by 291.
                int extra = this.getVisibleRect().height - bounds.height;
                bounds.height += extra;
                bounds.y -= extra/2;
                scrollRectToVisible(bounds);
		// Accessibility clients are told that the set of visible rows changed, as JTree's own
		// scrolling does.
		if (accessibleContext != null) {
		    ((AccessibleJTree)accessibleContext).fireVisibleDataPropertyChange();
		}
            }
        }
    }
    /**
     * The editor reference is null while the JTree superclass constructor runs and after clear(),
     * hence the check; otherwise the editing text field follows the tree font.
     */
    public void setFont(Font font) {
        if (trueCellEditor != null) 
            trueCellEditor.getComponent().setFont(font);
        super.setFont(font);
    }
    /**
     * It indicates that scrollings should be corrected in order to place
     * the first selected node in a visible position
     * Scroll corrections are done only one time
     */
    public void enableScrollCorrection() {
        // Arms one correction only: the next scrollPathToVisible call consumes the flag, whichever
        // path it is for.
        mustScroll = true;
    }
    /**
     * It associates the errors class to the renderer to update attached
     * messages when errors information change.
     * @param errors the errors info to associate to the renderer.
     */
    public void setErrors(Errors errors) {
        // The renderer keeps this errors object and reads it when painting rows, so later changes
        // to it appear on the next repaint.
        cellRenderer.setErrors(errors);
    }
    /**
     * This method is used to free resources prior to make the tree no longer
     * needed.
     * Use only to release actual document resources prior to load a next
     * document. DO NOT use it for the current document tree if you 'll reuse it.
     */
    public void clear() {
        // Teardown order: mouse and selection listeners are detached first so no event reaches a
        // half-cleared tree, then editor and renderer links are dropped, selection and toggled
        // paths are cleared and a fresh UI is installed before the model is cleared and unset.
        this.removeMouseListener(ddManager);
        this.removeMouseMotionListener(ddManager);
        // The listener was added to the selection model; the second removal goes through JTree's
        // own listener list and is a no-op when it was never registered there.
        this.getSelectionModel().removeTreeSelectionListener(selectionListener);
        this.removeTreeSelectionListener(selectionListener);
        this.setCellEditor(null);
        trueCellEditor = null;
        ddManager = null;
        cellRenderer.setErrors(null);
        // Drops JTree's record of toggled paths, which otherwise keeps references to document
        // nodes.
        clearToggledPaths();
        this.getSelectionModel().clearSelection();
        this.setUI(UIManager.getUI(this));
        treeModel.clear();
        treeModel = null;
        // From here on treeModel and cellRenderer are null, so methods that use them, such as
        // setErrors, reloadTreeLayout or updateSelectionFlags, must not be called on this tree
        // again.
        this.setModel(null);
        cellRenderer.layout = null;
        cellRenderer = null;
        selectionListener = null;
        hScroll = null;
        parentFrame = null;
        // removeAll on the root pane removes all of the root pane's children, not only this tree.
        this.getRootPane().removeAll();
    }
    /**
     * Refresh the tree layout according to the dtd associated to the current doc
     */
    public void reloadTreeLayout() {
        // The layout is looked up through the document's DTD name, so documents sharing a DTD
        // share a layout; a null index means no document data, and the method returns before
        // touching the renderer.
        Long docIndex = treeModel.getDocIndex();
        if (docIndex == null) return; // No document data -> No layout to reloads
        String dtdName = ClarkEditor.MEMORY.getDocumentDTDName(docIndex);
        cellRenderer.layout = ClarkEditor.MEMORY.getDTDTreeLayout(dtdName);
        // Assigning a new layout changes no row by itself; reloadFromModel reports the visible
        // nodes again so their rows are measured and drawn with it.
        this.reloadFromModel();
    }
    /**
     * This to force tree to update its nodes accordingly with treeModel
     */
    public void reloadFromModel() {
        // For every path JTree has recorded as toggled under the root, the node and each of its
        // children from DOMUtils.pickChildren go through valueForPathChanged with the node itself
        // as the new value; subtrees that were never toggled are not visited. How each row is
        // refreshed depends on XMLTreeModelZ.valueForPathChanged.
        Enumeration toggledPaths = 
            this.getDescendantToggledPaths(new TreePath(this.getModel().getRoot()));
        while (toggledPaths.hasMoreElements()) {
            TreePath path = (TreePath) toggledPaths.nextElement();
            Node element =  (Node) path.getLastPathComponent();
            this.getModel().valueForPathChanged(path, element);
            LinkedList l = DOMUtils.pickChildren(element);
            ListIterator iter = l.listIterator();
            while (iter.hasNext()) {
                Object item = iter.next();
                this.getModel().valueForPathChanged(path.pathByAddingChild(item), item);
            }
        }
    }
    /**
     * This object never needs to handle a response. It is only to satisfy
     * the implementation requirements
     */
    public void topicHandleResponse(ClarkEvent prev_event, ClarkEvent new_event) {}
    // Shows a Popup if necessary. In asociation with isPopupTrigger()
    // System dependant, it determines if the Popup has to be visible or not.
    public void checkPopup(MouseEvent mev) {
        // Only events with the right-button mask open a menu; a right click on an unselected row
        // replaces the selection with that row, while a click on a row that is already selected
        // keeps a multi-selection intact.
        if ((mev.getModifiers() & MouseEvent.BUTTON3_MASK) == 0) return;
        TreePath path = this.getPathForLocation(mev.getX(), mev.getY());
        if (path == null || path.getLastPathComponent() == null) return;
        if (!this.getSelectionModel().isPathSelected(path))
            this.getSelectionModel().setSelectionPath(path);
        // When the current document status is 0, the selected nodes go to the document's
        // ExternalProcessor instead of the built-in popup; the point passed on is the click
        // location plus the tree's screen origin, 10 pixels lower.
        if (ClarkEditor.MEMORY.getCurrentDocStatus() == 0) {
            ExternalProcessor popup = ClarkEditor.MEMORY.getCurrentDocHandler();
            Point sourceLoc = this.getLocationOnScreen();
            Point pt = mev.getPoint();
            pt.x += sourceLoc.x;
            pt.y += sourceLoc.y + 10;
            TreePath[] selections = this.getSelectionModel().getSelectionPaths();
            if (selections == null || selections.length == 0) return;
            // The handler receives the selected nodes themselves, in selection-path order, not the
            // TreePaths.
            Node[] copySel = new Node[selections.length];
            for (int i=0; i<selections.length; i++)
                copySel[i] = (Node) selections[i].getLastPathComponent();
            popup.processNode(copySel, pt);
        }	else {
            // The tree is both the invoker and the ActionListener of the popup, so a chosen item
            // comes back through actionPerformed with its command string.
            XMLTreePopup popup = 
                new XMLTreePopup(
                        this, 
                        updateSelectionFlags(this.getSelectionModel().getSelectionPaths()),
                        this
                );
            int targetX = mev.getX();
            int targetY = mev.getY();
            // pack() runs first so getPreferredSize reports the real menu height used by the loop
            // below.
            popup.pack();
            // Moves the anchor up in 10-pixel steps until the menu's bottom fits inside the
            // visible rectangle or the anchor reaches the top. Example: a view from 0 to 560, a
            // 120-pixel menu and a click at y 500 step to 440, where 560 is still outside because
            // Rectangle.contains excludes the bottom edge, then to 430, which fits.
            while (!this.getVisibleRect().contains(targetX, targetY+popup.getPreferredSize().height)
                    && targetY > 0)
                targetY -= 10; // This line prevents from open a popup out of the visible area
            // The menu opens 20 pixels right of the click at the adjusted height.
            popup.show(this, targetX+20, targetY);
        }
    }
    /**
     * Changes the parent of the current selection.
     */
    public void changeParent() {
        // Wraps a run of siblings in a new element the user names. processPaths supplies the run:
        // every child of the selection's deepest common ancestor from the first to the last child
        // touched by the selection, including unselected children in between.
        if (this.getSelectionCount() == 0) return;
        LinkedList siblings = processPaths(this.getSelectionPaths());
        // The selection is cleared and then set to the run's paths, so unselected siblings
        // swallowed by the run appear selected too; if the text area is showing it is locked while
        // these selection changes happen.
        this.clearSelection();
        Node parent = ((Node) siblings.getFirst()).getParentNode();
        LinkedList tags = new LinkedList();
        ListIterator iter;
        ParentChooser dialog;
        if (ClarkEditor.SYSINFO.isShowingTextArea())
            ClarkEditor.getDesktop().getActiveTextPane().lockArea();
        int c = 0;
        TreePath paths[] = new TreePath[siblings.size()];
        for (iter = siblings.listIterator(); iter.hasNext();) {
            Node node = (Node) iter.next();
            // Element children add their tag names and text children the #PCDATA token; comments
            // and other node kinds add nothing, so tags can be shorter than the run.
            if (node.getNodeType() == Node.ELEMENT_NODE)
                tags.add(node.getNodeName());
            else if (node.getNodeType() == Node.TEXT_NODE)
                tags.add("#PCDATA");
            // DOMUtils.getPath supplies the components from the root down to the node for the new
            // TreePath.
            paths[c++] = new TreePath(DOMUtils.getPath(node));
        }
        this.setSelectionPaths(paths);
        if (ClarkEditor.SYSINFO.isShowingTextArea())
            ClarkEditor.getDesktop().getActiveTextPane().unlockArea();
        Long docIndex =	treeModel.getDocIndex();
        DTD dtd = ClarkEditor.MEMORY.getDocumentDTD(docIndex);
        String parentName = null;
        String message = "";
        // Without a DTD no choices are built, parentName stays null and the method returns at the
        // check below without changing the document.
        if (dtd != null) {
            // The chooser gets five lists: all non-empty DTD tags, getPossibleParents and
            // getPossibleValidParents for the run's tag list, names that can take the run's place
            // inside its current parent, and the list from ParentConstrainer for the current
            // constraint corpus.
            LinkedList parents = dtd.getPossibleParents(tags);
            iter = dtd.getPossibleValidParents(tags.listIterator());
            LinkedList valid_parents = new LinkedList();
            while (iter.hasNext()) valid_parents.add(iter.next());
            LinkedList allowedParents;
            // For an element parent, the word built from its children is split around the run:
            // prev is the part before the first run member's index and next the part after the
            // last member's, and getPossibleElements returns names that fit between them. Example:
            // children a, b, c, d with run b, c give a slice for a before and a slice for d after.
            if (parent.getNodeType() != Node.DOCUMENT_NODE) {
                allowedParents = DOMUtils.pickChildren(parent);
                LinkedList parentsWord = DOMUtils.makeWord(allowedParents);
                List prev =
                        DOMUtils.normalizeList(
                        parentsWord.subList(0, allowedParents.indexOf(siblings.getFirst())));
                List next =
                        DOMUtils.normalizeList(
                        parentsWord.subList(
                        allowedParents.indexOf(siblings.getLast())+1,
                        allowedParents.size()));
                // A failing DTD lookup leaves allowedParents empty instead of aborting the
                // command.
                try {
                    iter = dtd.getPossibleElements(
                            parent.getNodeName(), prev.listIterator(), next.listIterator());
                } catch (Exception e) {
                    iter = null;
                }
                // The children list is reused to hold the result, so it is cleared before being
                // refilled.
                allowedParents.clear();
                if (iter != null) 
                    while (iter.hasNext())
                        allowedParents.add(iter.next());
            } else {
                // Under the document node the only possible wrapper is the DOCTYPE root name.
                allowedParents = new LinkedList();
                allowedParents.add(dtd.getDOCTYPE());
            }
            LinkedList VHB_parents = 
                ParentConstrainer.getConstrainedParents(
                        ConstraintDocumentManager.getManager().getCurrentConstCorpusName(),
                        siblings,
                        ClarkEditor.MEMORY.getDocumentDTDName(docIndex)
                );
            iter = dtd.getAllNonEmptyTags();
            LinkedList all_nonempty = new LinkedList();
            while (iter.hasNext()) all_nonempty.add(iter.next());
            XMLTreeModelZ.sortStringList(all_nonempty);
            XMLTreeModelZ.sortStringList(allowedParents);
            XMLTreeModelZ.sortStringList(valid_parents);
            XMLTreeModelZ.sortStringList(VHB_parents);
            XMLTreeModelZ.sortStringList(parents);
            // Each list was sorted by sortStringList above so the chooser shows them in a stable
            // order; chooseParent returns the picked or typed name, or null on cancel.
            dialog =
                        new ParentChooser(
                        all_nonempty,
                        parents,
                        allowedParents,
                        valid_parents,
                        VHB_parents,
                        "Choose a parent");
            parentName = dialog.chooseParent();
        }
        // Cancel, or the missing DTD, ends here after the selection was reset, leaving the
        // document unchanged; the name is trimmed before use.
        if (parentName == null) return;
        parentName = parentName.trim();
        // Ends the code to create and show choices associated to the selection
        // Begin processing action
        Node newObj = treeModel.changeParent(parentName, siblings);

        //Register undo and Validations events
        UndoManager undoQueue = ClarkEditor.MEMORY.getDocumentUndo(docIndex);
        // The whole wrap is stored as one INSERT_SINGLE entry for the new element and closed at
        // once, so a single undo reverts it.
        if (undoQueue != null) { undoQueue.putEvent(UndoEntry.INSERT_SINGLE, newObj); undoQueue.undoCompleted(); }
        Errors errorsInfo = ClarkEditor.MEMORY.getDocumentErrors(docIndex);
        String dtd_name = ClarkEditor.MEMORY.getDocumentDTDName(docIndex);
        String DOCTYPE = ClarkEditor.MEMORY.getDocumentDoctype(docIndex);
        // The new element is checked, then the element that now contains it, since its content
        // changed from the run to one element; publishNewErrors then shows the updated error set.
        Validator.checkElement((Element) newObj, dtd_name, DOCTYPE, errorsInfo);
        if ((parent = newObj.getParentNode()).getNodeType() == Node.ELEMENT_NODE)
            Validator.checkSingleElement((Element) parent, dtd_name, DOCTYPE, errorsInfo);
        Validator.publishNewErrors(errorsInfo);
        // Marks the current document modified and moves the selection to the new element.
        ClarkEditor.MEMORY.setCurrentModified(true);
        treeModel.selectNode(newObj, false);
    }


    /**
     * KeyboardManager sees every key event before JTree's default handling, so shortcuts it
     * recognises run before the tree reacts to the key.
     */
    protected void processKeyEvent(KeyEvent event) {
        KeyboardManager.check4keys(event);
        super.processKeyEvent(event);
    }
    public void processMouseEvent(MouseEvent event) {
        // The modifier bits of each mouse event are stored on the selection listener before JTree
        // processes the click, so the listener can read which keys were held when the selection
        // changes.
        selectionListener.keyStatus = event.getModifiers();
        super.processMouseEvent(event);
    }
    /** This is the ActionListener method to apply the Action Commands produced
     *  by the menu operations
     *  @param event indicates which (TreeMenu) operation has been selected
     */
    public void actionPerformed(ActionEvent event) {
        // Dispatch uses case-insensitive equality for fixed commands and case-sensitive startsWith
        // for prefixed families; order matters, because "Insert Parent" must be tested before the
        // generic "Insert" prefix and "Paste" covers both paste variants.
        String cmd;
        if ((cmd = event.getActionCommand()).equalsIgnoreCase("Expand Subtree")) {
            // Only the topmost selected nodes are expanded, since expanding a node already opens
            // any selected descendants; counter numbers each subtree for the status text.
            LinkedList paths = retainParents(this.getSelectionModel().getSelectionPaths());
            ClarkEditor.clarkFrame.setStatus("Expanding tree");
            int counter = 1;
            for (ListIterator iter = paths.listIterator(); iter.hasNext();)
                if (!expandSubTree((Node) iter.next(), counter++, paths.size())) break;
            ClarkEditor.clarkFrame.clearStatus();
        } else
            if (cmd.equalsIgnoreCase("Collapse Subtree")) {
                // Collapse keeps the original TreePaths and filters them to nodes that are topmost
                // in the selection, because collapsePath needs paths rather than nodes.
                TreePath selection[] = this.getSelectionModel().getSelectionPaths();
                if (selection == null || selection.length == 0) return;
                LinkedList parents = retainParents(selection);
                ClarkEditor.clarkFrame.setStatus("Collapsing tree");
                for (int i=0; i<selection.length; i++)
                    if (parents.indexOf(selection[i].getLastPathComponent()) != -1)
                        this.collapsePath(selection[i]);
                ClarkEditor.clarkFrame.clearStatus();
            } else
                if (cmd.equalsIgnoreCase("Rename")) {
                    // Rename builds its choices as intersections over all selected elements: names
                    // allowed at each element's place among its siblings, and names whose content
                    // model fits each element's children; the chosen name then goes to
                    // XPathRenameProcessor.
                    TreePath selection[] = this.getSelectionModel().getSelectionPaths();
                    Long docIndex = treeModel.getDocIndex();
                    DTD dtd = ClarkEditor.MEMORY.getDocumentDTD(docIndex);
                    // Without a DTD there is nothing to choose from, so the user is told and
                    // nothing changes.
                    if (dtd == null) {
                        JOptionPane.showMessageDialog(this,
                                        "The current document has no DTD to choose names from.\n Operation cancelled!",
                                        "No DTD", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    LinkedList everySiblingNames = null;
                    LinkedList validParentsIntersection = null;
                    LinkedList allTags = new LinkedList();
                    LinkedList VHB_constrained = null;
                    Node node;
                    LinkedList siblingList, pickedParents;
                    boolean somethingToRename = false;
                    String newName = null;
                    for (ListIterator iterator = dtd.getAllTags(); iterator.hasNext();)
                        allTags.add(iterator.next());
                    for (int i=0; i<selection.length; i++) {
                        node = (Node) selection[i].getLastPathComponent();
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            somethingToRename = true;
                            siblingList = new LinkedList();
                            Node parent = node.getParentNode();
                            // An element directly under the document node can only take the
                            // DOCTYPE name.
                            if (parent.getNodeType() == Node.DOCUMENT_NODE)
                                siblingList.add(dtd.getDOCTYPE());
                            else {
                                // Same split as in changeParent but around one node: the word
                                // slices left and right of the node's index go to
                                // getPossibleElements, which yields names the node could take
                                // there.
                                siblingList = DOMUtils.pickChildren(parent);
                                LinkedList parentWord = DOMUtils.makeWord(siblingList);
                                List rest_left =
                                        DOMUtils.normalizeList(
                                        parentWord.subList(0, siblingList.indexOf(node)));
                                List rest_right =
                                        DOMUtils.normalizeList(
                                        parentWord.subList(
                                        siblingList.indexOf(node)+1,
                                        parentWord.size()));
                                ListIterator iterator;
                                try {
                                    iterator =
                                            dtd.getPossibleElements(
                                            parent.getNodeName(),
                                            rest_left.listIterator(),
                                            rest_right.listIterator());
                                }	catch (Exception	e) {
                                    iterator = null;
                                }
                                // The list is cleared and refilled; a DTD error leaves it empty,
                                // which also empties the running intersection below.
                                siblingList.clear();
                                if (iterator != null)
                                    while (iterator.hasNext())
                                        siblingList.add(iterator.next());
                            }
                            // The first element seeds each intersection and later ones narrow it
                            // with retainAll. Example: allowed names a, b, c for one element and
                            // b, c, d for the next leave b, c.
                            if (everySiblingNames == null)
                                everySiblingNames = siblingList;
                            else
                                everySiblingNames.retainAll(siblingList);
                            pickedParents = new LinkedList();
                            // The element's own children, as a word that includes text, decide
                            // which names could validly contain them.
                            LinkedList ew = DOMUtils.makeWord(DOMUtils.pickChildren(node), true); // true for PCDATA flag
                            ListIterator iterator = dtd.getPossibleValidParents(ew.listIterator());
                            while (iterator.hasNext()) pickedParents.add(iterator.next());
                            if (validParentsIntersection == null)
                                validParentsIntersection = pickedParents;
                            else
                                validParentsIntersection.retainAll(pickedParents);
                            // Unlike the two intersections, this list is replaced on every
                            // element, so it reflects the last element in selection order.
                            VHB_constrained = dtd.getPossibleParents(ew);
                            }
                    }
                    // A selection holding only text, comments or other non-elements ends here with
                    // a message and no change.
                    if (!somethingToRename) {
                        JOptionPane.showMessageDialog(this,
                                        "The current selection does not contain any Element nodes\n to rename. Operation cancelled!",
                                        "No Elements to Rename", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    XMLTreeModelZ.sortStringList(allTags);
                    XMLTreeModelZ.sortStringList(everySiblingNames);
                    XMLTreeModelZ.sortStringList(validParentsIntersection);
                    XMLTreeModelZ.sortStringList(VHB_constrained);
                    newName = new ParentChooser(
                                    allTags,
                                    VHB_constrained,
                                    everySiblingNames,
                                    validParentsIntersection,
                                    null, "Rename node").chooseParent();
                    // Null means cancel; the whole selection, including any non-element nodes, is
                    // passed to the processor.
                    if (newName == null) return;
                    LinkedList selectedNodes = new LinkedList();
                    for (int i=0; i<selection.length; i++)
                        selectedNodes.add(selection[i].getLastPathComponent());
                    XPathRenameProcessor processor = new XPathRenameProcessor(newName);
                    // Rename failures are shown to the user and printed, not rethrown.
                    try {
                        processor.processCurrentDoc(selectedNodes);
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(this, e.getMessage(), "Error During Rename", JOptionPane.ERROR_MESSAGE);
                        e.printStackTrace();
                    }
                } else
                    if (cmd.equalsIgnoreCase("Trim Text Nodes")) {
                        // Each selected node goes to trimTextNode with the shared undo manager;
                        // only element nodes are collected, and prevalidateNodes runs once over
                        // that set after the loop.
                        TreePath selection[] = this.getSelectionModel().getSelectionPaths();
                        Long docIndex = treeModel.getDocIndex();
                        UndoManager undoManager = ClarkEditor.MEMORY.getDocumentUndo(docIndex);
                        Node node;
                        HashSet something2validate = new HashSet();
                        for (int i=0; i<selection.length; i++) {
                            node = (Node) selection[i].getLastPathComponent();
                            if (node.getNodeType() == Node.ELEMENT_NODE)
                                something2validate.add(node.getNodeType() == Node.ELEMENT_NODE ? node : node.getParentNode());
                            treeModel.trimTextNode(node, undoManager);
                        }
                        // The undo group is closed once after all trims, so one undo reverts the
                        // whole command.
                        Validator.prevalidateNodes(something2validate, docIndex, true);
                        if (undoManager != null) undoManager.undoCompleted();
                    } else
                        if (cmd.equalsIgnoreCase("Delete Subtree")) {
                            // Only topmost selected nodes are deleted, since removing a node also
                            // removes its selected descendants; prec is the node preceding the
                            // list's last entry after set_reverse, and it anchors the selection
                            // once the deletions are done.
                            LinkedList selection = SetsLib.set_reverse(retainParents(this.getSelectionModel().getSelectionPaths()));
                            Node prec = DOMUtils.findPrecedingNode((Node) selection.getLast());
                            Node node;
                            Long docIndex = treeModel.getDocIndex();
                            UndoManager undoManager = ClarkEditor.MEMORY.getDocumentUndo(docIndex);
                            Hashtable data;
                            ClarkEvent ev;
                            HashSet something2validate = new HashSet();
                            selectionListener.stopSelectionInAreas = true; // avoiding selection notification to ClarkTextPane
                            // The feature selector of the document's DTD is used by
                            // insertSpaceDeleteSubtreeMode to decide whether a space must be added
                            // to a neighbouring text node before each deletion.
                            String dtdName = ClarkEditor.MEMORY.getDocumentDTDName(docIndex);
                            FeatureSelectorManager fsm =  ClarkEditor.MEMORY.getDTDFeatureSelector(dtdName);
                            for (ListIterator iter = selection.listIterator(); iter.hasNext();) {
                                node = (Node) iter.next();
                                // Parents are gathered before each delete event is published;
                                // correctTextSiblings and prevalidateNodes run on them after the
                                // loop.
                                something2validate.add(node.getParentNode());
                                insertSpaceDeleteSubtreeMode(node, fsm, undoManager);
                                // The undo entry is recorded before the delete event is published
                                // for the node.
                                if (undoManager != null) undoManager.putEvent(UndoEntry.DELETE, node);
                                data = new Hashtable();
                                data.put("ELEMENT", node);
                                data.put("HOLD_DRAW", new Boolean(true));
                                // The tree does not remove the node itself; the node goes to
                                // subscribers under ELEMENT, with HOLD_DRAW set, in an
                                // XML_ELEMENT_DELETE event.
                                ev = new ClarkEvent(ClarkEvent.XML_ELEMENT_DELETE, docIndex,
                                        0, true, this, data);
                                ClarkEditor.EVENT_MANAGER.topicPublish(ev);
                            }
                            // correctTextSiblings and prevalidateNodes run once for the whole
                            // batch over the collected parents, then the undo group is closed.
                            treeModel.correctTextSiblings(something2validate);
                            Validator.prevalidateNodes(something2validate, docIndex, false);
                            if (undoManager != null) undoManager.undoCompleted();
                            selectionListener.stopSelectionInAreas = false;
                            // Selection moves to the node following prec, the node that preceded
                            // the deleted block.
                            treeModel.selectNode(DOMUtils.findFollowingNode(prec), false);
                        } else
                            if (cmd.equalsIgnoreCase("Info")) {
                                // Uses only the lead selection path; in the popup, Info is enabled
                                // only for exactly one selected node.
                                TreePath selection = this.getSelectionModel().getSelectionPath();
                                if (selection == null) return;
                                Node node = (Node) selection.getLastPathComponent();
                                NodeInfo dialog = new NodeInfo(node);
                                dialog.setVisible(true);
                            } else
                                if (cmd.equalsIgnoreCase("Delete Node")) {
                                    // Removes each selected node on its own, with DELETE_SINGLE
                                    // and XML_SINGLE_ELEMENT_DELETE, rather than with its subtree;
                                    // unlike Delete Subtree every selected node is processed, not
                                    // only the topmost ones.
                                    TreePath selection[] = this.getSelectionModel().getSelectionPaths();
                                    Long docIndex = treeModel.getDocIndex();
                                    UndoManager undoManager = ClarkEditor.MEMORY.getDocumentUndo(docIndex);
                                    LinkedList selectionList = new LinkedList();
                                    Node node;
                                    Hashtable data;
                                    ClarkEvent ev;
                                    HashSet something2validate = new HashSet();
                                    for (int i=0; i<selection.length; i++)
                                        selectionList.add(selection[i].getLastPathComponent());
                                    selectionList = SetsLib.set_reverse(selectionList);
                                    Node prec = DOMUtils.findPrecedingNode((Node) selectionList.getLast());
                                    String dtdName = ClarkEditor.MEMORY.getDocumentDTDName(docIndex);
                                    FeatureSelectorManager fsm =  ClarkEditor.MEMORY.getDTDFeatureSelector(dtdName);
                                    for (ListIterator iter = selectionList.listIterator(); iter.hasNext();) {
                                        node = (Node) iter.next();
                                        something2validate.add(node.getParentNode());
                                        // insertSpaceDeleteNodeMode also looks at the node's first
                                        // and last children, because in this mode the node's own
                                        // text edges matter too.
                                        insertSpaceDeleteNodeMode(node, fsm, undoManager);
                                        if (undoManager != null) undoManager.putEvent(UndoEntry.DELETE_SINGLE, node);
                                        data = new Hashtable();
                                        data.put("NODE", node);
                                        // DOMUtils.deleteNextNode checks the node against the rest
                                        // of the selection list; a true result adds HOLD_MERGE to
                                        // the event.
                                        if (DOMUtils.deleteNextNode(node, selectionList))
                                            data.put("HOLD_MERGE", new Boolean(true));
                                        ev = new ClarkEvent(ClarkEvent.XML_SINGLE_ELEMENT_DELETE, docIndex,
                                                0, true, this, data);
                                        ClarkEditor.EVENT_MANAGER.topicPublish(ev);
                                    }
                                    treeModel.correctTextSiblings(something2validate);
                                    Validator.prevalidateNodes(something2validate, docIndex, false);
                                    if (undoManager != null) undoManager.undoCompleted();
                                    treeModel.selectNode(DOMUtils.findFollowingNode(prec), false);
                                } else
                                    if (cmd.equalsIgnoreCase("Insert Parent")) {
                                        this.changeParent();
                                    } else
                                        if ( cmd.startsWith("Insert")) {

                                            // One template node is built from the command: an
                                            // element named through TagChooser, or a comment or
                                            // text node holding one space. A shallow clone is then
                                            // inserted for each selected node, at index 0 inside
                                            // it for commands ending in " Child", or right after
                                            // it in its parent otherwise.
                                            String command = event.getActionCommand();
                                            Long docIndex =	treeModel.getDocIndex();
                                            UndoManager undoQueue = ClarkEditor.MEMORY.getDocumentUndo(docIndex);
                                            Errors errorsData = ClarkEditor.MEMORY.getDocumentErrors(docIndex);
                                            String DTDname = ClarkEditor.MEMORY.getDocumentDTDName(docIndex);
                                            DTD documentDTD = ClarkEditor.MEMORY.getDocumentDTD(docIndex);
                                            int validNodes = 0;
                                            TreePath[] selections = this.getSelectionModel().getSelectionPaths();
                                            Node lastOne[] = new Node[selections.length];
                                            for (int i=0; i<selections.length; i++)
                                                lastOne[i] = (Node) selections[i].getLastPathComponent();
                                            Node nodeAdded = null;
                                            boolean asChild = command.endsWith(" Child");
                                            Node node, nextSibling;
                                            if (command.startsWith("Insert Element")) {
                                                Node parent = null;
                                                int positionInParent = 0;
                                                // TagChooser gets a context only for a single
                                                // selection; with several selected nodes parent
                                                // stays null and the position 0.
                                                if (lastOne.length == 1) { //Single selection
                                                    if (asChild) parent = lastOne[0];
                                                    else {
                                                        parent = lastOne[0].getParentNode();
                                                        positionInParent = treeModel.getIndexOfChild(parent, lastOne[0])+1;
                                                    }
                                                }
                                                TagChooser chooser = new TagChooser(parent, positionInParent);
                                                String newTagName = chooser.showDialog(null);
                                                // Cancel ends the command before anything is
                                                // inserted.
                                                if (newTagName == null) return;
                                                nodeAdded = lastOne[0].getOwnerDocument().createElement(newTagName);
                                            } else
                                                if (command.startsWith("Insert Comment")) {
                                                    nodeAdded = lastOne[0].getOwnerDocument().createComment(" ");
                                                } else
                                                    if (command.startsWith("Insert Text")) {
                                                        nodeAdded = lastOne[0].getOwnerDocument().createTextNode(" ");
                                                    } else {
                                                        return; // This situation normally can't appear, but i consider it prudently
                                                    }
                                            boolean insertable;
                                            String docType = ClarkEditor.MEMORY.getDocumentDoctype(docIndex);
                                            for (int i=0; i<lastOne.length; i++) {
                                                node = lastOne[i];
                                                insertable = true;
                                                // A text node is skipped for a target where it would
                                                // sit directly before existing text: the first child
                                                // when inserting as child, the next sibling
                                                // otherwise.
                                                if (nodeAdded.getNodeType() == Node.TEXT_NODE &&
                                                        ((nextSibling = asChild ? node.getFirstChild() : node.getNextSibling()) != null)
                                                        && nextSibling.getNodeType() == Node.TEXT_NODE) {
                                                    // Trying to insert a Text node over a previous Text node
                                                    insertable = false;
                                                }
                                                if (insertable) {
                                                    // Each target gets its own shallow clone, because a
                                                    // DOM node can have only one parent; a new element
                                                    // is also passed with the DTD to
                                                    // XMLParser.expandAttributes when a DTD exists.
                                                    Node newNode = nodeAdded.cloneNode(false);
                                                    if (	newNode.getNodeType() == Node.ELEMENT_NODE  && documentDTD != null) {
                                                        XMLParser.expandAttributes((Element) newNode, documentDTD);
                                                    }
                                                    int positionInParent = 0;
                                                    // For sibling insertion node is rebound to the
                                                    // parent and the index is one past the selected
                                                    // node. Example: a selected child at index 2 gets
                                                    // the new node at index 3.
                                                    if (!asChild) {
                                                        node = lastOne[i].getParentNode();
                                                        positionInParent = treeModel.getIndexOfChild(node, lastOne[i])+1;
                                                    }
                                                    // Insertion happens only into elements: a target
                                                    // whose container is the document node, or a text or
                                                    // comment used as child target, is skipped without
                                                    // notice.
                                                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                                                        treeModel.insertNode(newNode, node, positionInParent);
                                                        if (newNode.getNodeType() == Node.TEXT_NODE)
                                                            treeModel.correctTextSiblings(node);
                                                        // The container is revalidated and, for a new
                                                        // element, the element itself; each insertion adds
                                                        // an INSERT undo entry to the same group.
                                                        Validator.checkSingleElement((Element) node, DTDname, docType,
                                                                errorsData);
                                                        if (newNode.getNodeType() == Node.ELEMENT_NODE)
                                                            Validator.checkSingleElement((Element) newNode, DTDname,
                                                                    docType, errorsData);
                                                        if (undoQueue != null)
                                                            undoQueue.putEvent(UndoEntry.INSERT, newNode);
                                                        ++validNodes;
                                                    }
                                                }
                                            }
                                            // When every target was skipped, the document is not
                                            // marked modified, no errors are published and no undo
                                            // group is closed.
                                            if (validNodes > 0) {   // at least one node added
                                                ClarkEditor.MEMORY.setCurrentModified(true);
                                                Validator.publishNewErrors(errorsData);
                                                if (undoQueue != null)
                                                    undoQueue.undoCompleted();
                                            }
                                        } else
                                            if (cmd.equalsIgnoreCase("RegExpr. Constraints")) {
                                                this.applyFiniteStateConstraints();
                                            } else
                                                if (cmd.equalsIgnoreCase("Invoke XSLT")) {
                                                    this.invokeXSLT(this.getSelectionModel().getSelectionPaths());
                                                } else
                                                    if (cmd.equalsIgnoreCase("Cut")) {
                                                        // The undo group is closed only when cut returns
                                                        // true.
                                                        TreePath[] selection = this.getSelectionModel().getSelectionPaths();
                                                        UndoManager undo = ClarkEditor.MEMORY.getDocumentUndo(treeModel.getDocIndex());
                                                        if (treeModel.cut(selection, undo))
                                                            undo.undoCompleted();
                                                    } else
                                                        if (cmd.equalsIgnoreCase("Copy")) {
                                                            treeModel.copy(this.getSelectionModel().getSelectionPaths());
                                                        } else
                                                            if (cmd.startsWith("Paste")) {
                                                                // copyElement is a static field shared by all trees,
                                                                // so a node copied in one document can be pasted
                                                                // into another; a node owned by another document is
                                                                // first adopted into the target through
                                                                // Loader.adoptSubtree, and the field is replaced by
                                                                // the result.
                                                                if (XMLTreeModelZ.copyElement == null) return;
                                                                // If owner documents differs -> import it
                                                                Document pasteTarget = ClarkEditor.MEMORY.getDocument(treeModel.getDocIndex());
                                                                if (XMLTreeModelZ.copyElement.getOwnerDocument() != pasteTarget)
                                                                    XMLTreeModelZ.copyElement = Loader.adoptSubtree(pasteTarget, XMLTreeModelZ.copyElement);
                                                                TreePath[] selection = this.getSelectionModel().getSelectionPaths();
                                                                UndoManager undo = ClarkEditor.MEMORY.getDocumentUndo(treeModel.getDocIndex());
                                                                // Only the exact command "Paste As Child", in any
                                                                // case, passes true; every other command starting
                                                                // with "Paste" passes false.
                                                                if (event.getActionCommand().equalsIgnoreCase("Paste As Child"))
                                                                    treeModel.paste(selection, true, undo);
                                                                else
                                                                    treeModel.paste(selection, false, undo);
                                                                if (undo != null) undo.undoCompleted();
                                                            } else
                                                                if (cmd.startsWith("q:")) {
                                                                    // The text after the two-character "q:" prefix is
                                                                    // passed to a new QueryChooser window.
                                                                    new QueryChooser(
                                                                event.getActionCommand().substring(2)).setVisible(true);
                                                                } else
                                                                    if (cmd.startsWith("attr:")) {
                                                                        // The attribute name follows the five-character
                                                                        // "attr:" prefix; its value is obtained once, from
                                                                        // the first selected node, through
                                                                        // XMLTable.getAttributeValue, and a null or blank
                                                                        // value cancels. Every selected node is cast to
                                                                        // Element.
                                                                        TreePath[] selections = this.getSelectionModel().getSelectionPaths();
                                                                        if (selections == null || selections.length == 0)
                                                                            return;
                                                                        LinkedList nodes = new LinkedList();
                                                                        for (int j=0; j<selections.length; j++)
                                                                            nodes.add(selections[j].getLastPathComponent());
                                                                        Long docIndex = treeModel.getDocIndex();
                                                                        String name = event.getActionCommand().substring(5);
                                                                        String value = XMLTable.getAttributeValue((Element) nodes.getFirst(), name, ClarkEditor.MEMORY.getDocumentDTD(docIndex));
                                                                        if (value == null || value.trim().length() == 0)
                                                                            return;

                                                                        UndoManager undo = ClarkEditor.MEMORY.getDocumentUndo(docIndex);
                                                                        Hashtable data = new Hashtable();
                                                                        data.put("ATTRIBUTE", name);
                                                                        data.put("VALUE", value);
                                                                        // One event object is published for all nodes and
                                                                        // only its NODE entry is swapped each time, so every
                                                                        // node gets the same name and value; each undo entry
                                                                        // is taken after publishing, from
                                                                        // getAttributeNode(name).
                                                                        ClarkEvent ev = new ClarkEvent(ClarkEvent.ADD_ATTRIBUTE,
                                                                                docIndex, 0, true, this, data);
                                                                        for (ListIterator iter = nodes.listIterator(); iter.hasNext();) {
                                                                            Element node = (Element) iter.next();
                                                                            data.put("NODE", node);
                                                                            ClarkEditor.EVENT_MANAGER.topicPublish(ev);
                                                                            if (undo != null) undo.putEvent(UndoEntry.INSERT_ATTR,node.getAttributeNode(name));
                                                                        }
                                                                        ((XMLTableModel) ClarkEditor.clarkFrame.m_xmlAttribTable.getModel()).refreshTable();
                                                                        if (undo != null) undo.undoCompleted();
                                                                    } else
                                                                        if (event.getActionCommand().startsWith("%% user defined %%")) {
                                                                            ClarkEditor.clarkFrame.m_xmlAttribTable.actionPerformed(
                                                                                    new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Add Attribute"));
                                                                        } else
                                                                            if (cmd.startsWith("rem_attr:")) {
                                                                                TreePath[] selections = this.getSelectionModel().getSelectionPaths();
                                                                                if (selections == null || selections.length == 0)
                                                                                    return;
                                                                                Long docIndex = treeModel.getDocIndex();
                                                                                String name = event.getActionCommand().substring(9);

                                                                                UndoManager undo = ClarkEditor.MEMORY.getDocumentUndo(docIndex);
                                                                                Hashtable data;
                                                                                ClarkEvent ev;
                                                                                for (int j=0; j<selections.length; j++) {
                                                                                    Element elem = (Element) selections[j].getLastPathComponent();
                                                                                    if (undo != null) undo.putEvent(UndoEntry.DELETE_ATTR, elem.getAttributeNode(name));
                                                                                    data = new Hashtable();
                                                                                    data.put("NODE", elem);
                                                                                    data.put("ATTRIBUTE", name);
                                                                                    ev = new ClarkEvent(ClarkEvent.REMOVE_ATTRIBUTE,
                                                                                            docIndex, 0, true, this, data);
                                                                                    ClarkEditor.EVENT_MANAGER.topicPublish(ev);
                                                                                }
                                                                                ((XMLTableModel) ClarkEditor.clarkFrame.m_xmlAttribTable.getModel()).refreshTable();
                                                                                if (undo != null) undo.undoCompleted();
                                                                            } else
                                                                                if (event.getActionCommand().startsWith("Errors Info")) {
                                                                                    TreePath[] selections = this.getSelectionModel().getSelectionPaths();
                                                                                    if (selections == null) return;
                                                                                    new ErrorsInfoDialog(selections);
                                                                                }
    }
    /** Tranforms an array of TreePath in a LinkedList of Nodes
     * @param selectedPaths The array of TreePath
     * @return A LinkedList containing all the last components of the selectedPaths
     */
    public static LinkedList processPaths(TreePath[] selectedPaths) {
        // The result is not only the selected nodes: it is the run of children of the selected
        // nodes' deepest common ancestor, from the first child that lies on a path to a selected
        // node to the last one. Example: selected root/b/x and root/c/y, with root's children p,
        // b, q, c, r, give b, q, c.
        TreePath biggest = selectedPaths[0].getParentPath(), newPath;
        // A selected path of length one is the model root itself; it is returned alone and the
        // search for a common ancestor is skipped.
        for (int i=0; i<selectedPaths.length; i++){
            if (selectedPaths[i].getPathCount() == 1) {
                LinkedList selection = new LinkedList();
                selection.add(selectedPaths[i].getLastPathComponent());
                return selection;
            }
        }
        // biggest shrinks to the longest prefix it shares with each selected node's parent path;
        // when one path is a prefix of the other, the shorter one is kept.
        for (int j=1; j<selectedPaths.length; j++) {
            int c=0;
            newPath = selectedPaths[j].getParentPath();
            while (c < biggest.getPathCount() && c < newPath.getPathCount() &&
                    biggest.getPathComponent(c) == newPath.getPathComponent(c)) c++;
            if (c == biggest.getPathCount() || c == newPath.getPathCount()) {
                if (biggest.getPathCount() == c) continue;
                else {biggest = newPath ;continue;}
            }
            Object[] anc = new Object[c];
            for (int t=0; t<c; t++)
                anc[t] = biggest.getPathComponent(t);
            biggest = new TreePath(anc);
        }
        LinkedList siblings = DOMUtils.pickChildren((Node) biggest.getLastPathComponent());
        // create list of lastpathcomponents of the child level of biggest
        LinkedList keepSiblings = new LinkedList();
        // pathCount indexes the component one level below biggest, which is the common ancestor's
        // child that each selected path passes through; each such child is kept once.
        int pathCount = biggest.getPathCount();
        for (int h=0; h<selectedPaths.length; h++) {
            if (keepSiblings.contains(selectedPaths[h].getPathComponent(pathCount))) continue;
            keepSiblings.add(selectedPaths[h].getPathComponent(pathCount));
        }
        // Trimming both ends leaves the contiguous run between the first and last kept children,
        // with the unselected ones in between; the loops expect at least one kept child among the
        // siblings.
        while (!keepSiblings.contains(siblings.getFirst()))
            siblings.removeFirst();
        while (!keepSiblings.contains(siblings.getLast()))
            siblings.removeLast();
        return siblings;
    }
    /**
     * It returns the most high level (fathers) TreePath set out of the argument
     * The treePathes have to be distinct in the parameter array
     * @return a LinkedList with the parent Treepathes
     * @param paths the original path set to leave fathers 
     */
    public static LinkedList retainParents(TreePath[] paths) {
        // A selected node is kept only if none of its ancestors, up to the document node, is also
        // selected. Example: selecting a chapter and one of its paragraphs keeps only the chapter.
        // Input order is preserved.
        LinkedList parentList = new LinkedList();
        Node parent;
        Set discard = new HashSet();
        // The selected nodes go into a HashSet so each ancestor check is a single lookup.
        for (int i=0; i<paths.length; i++) discard.add(paths[i].getLastPathComponent());
        for (int i=0; i<paths.length; i++) {
            parent = (Node) paths[i].getLastPathComponent();
            parent = parent.getParentNode();
            // The upward walk stops at the DOCUMENT_NODE, so each selected node must be attached
            // to a document.
            while (parent.getNodeType() != Node.DOCUMENT_NODE &&
                    !discard.contains(parent))
                parent = parent.getParentNode();
            if (parent.getNodeType() == Node.DOCUMENT_NODE)
                parentList.add(paths[i].getLastPathComponent());
        }
        return parentList;
    }
    /**
     * Expand the current selection of the tree in the highest (upper level
     * father) possible path so that more expansions will affect all elements
     * @param parent the parent node from where expansions have to start
     */
    public boolean expandSubTree(Node parent, int n_subTree, int out_of) {
        // The XPath selects the parents of all leaf elements under the node; JTree's
        // setExpandedState also expands every ancestor, so expanding these opens the whole element
        // subtree down to its leaves.
        List pathList = MainXPath.processXPath("descendant::*[not(*)]/parent::*", parent);
        if (pathList.size() == 0) return true;
        // At most the first 5000 such nodes are expanded, bounding the work on very large
        // documents; the rest stay as they were.
        if (pathList.size() > 5000)
        pathList = pathList.subList(0, 5000);
        // Above 200 nodes a percentage is shown, updated only when the integer percent changes.
        // Example: 400 nodes give step 0.25, so the text changes every fourth node.
        boolean tell_status = pathList.size() > 200;
        int last_index = -1;
        float step = 100f / pathList.size();
        int this_index = 0;
        ListIterator iter = pathList.listIterator();
        String last_message = "Expanding tree (" + n_subTree + " of " + out_of + ")";
        if (!tell_status)
            ClarkEditor.clarkFrame.setStatus(last_message);
        while (iter.hasNext()) {
            if (tell_status) {
                this_index = (int) (step * iter.nextIndex());
                if (this_index != last_index) {
                    ClarkEditor.clarkFrame.setStatus(last_message + " - " +  this_index + '%');
                    last_index = this_index;
                }
            }
            setExpandedState (new TreePath(DOMUtils.getPath(
            (Node) iter.next())), true);
        }
        ClarkEditor.clarkFrame.clearStatus();
        return true;
    }
    /**
     * It applies a finite state constraint to the current selection.
     * The user may indicate the desired constraint  from a candidate list
     * @see clark.constraints.fsaConstraints.FSConstraint
     * @see FSConstraintsManager
     */
    public void applyFiniteStateConstraints() {
        // Constraints are read from the file "fsa_const.mem" with DefaultFileFilter.UTF_16BE; a
        // null or empty result stops with a message.
        TreePath[] nodes = this.getSelectionModel().getSelectionPaths();
        Vector functions = 
            FSConstraintsManager.readConstraints("fsa_const.mem", 
                    DefaultFileFilter.UTF_16BE, 
                    true);
        if (functions == null || functions.size() == 0) {
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                    "There are no Regular Expression Constraints defined!", "No Constraints",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The dialog lists the FSConstraint objects themselves, so each entry is shown by its
        // toString, and it returns the chosen object or null on cancel.
        FSConstraint currentFS = (FSConstraint) 
            JOptionPane.showInputDialog(ClarkEditor.clarkFrame, 
                    "Choose a constraint to apply:", 
                    "Finite State Constraints", 
                    JOptionPane.QUESTION_MESSAGE, 
                    null, 
                    functions.toArray(), 
                    functions.get(0));
        if (currentFS == null) return;
        // One selected node gets an immediate valid or not valid message from checkSingle; several
        // nodes are passed as a list to applyConstraint.
        if (nodes.length == 1) {
            if (FSConstrainer.checkSingle((Node) nodes[0].getLastPathComponent(), currentFS, null, null))
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                        "The content is valid according to '" + currentFS.getExpr() + "'.",
                        "Result", JOptionPane.INFORMATION_MESSAGE);
            else
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                        "The content is NOT valid according to '" + currentFS.getExpr() + "'.",
                        "Result", JOptionPane.ERROR_MESSAGE);
        } else {
            LinkedList selection = new LinkedList();
            for (int i=0; i<nodes.length; i++)
                selection.add(nodes[i].getLastPathComponent());
            FSConstrainer.applyConstraint(currentFS, selection, null, null);
        }
    }
    /**
     * It launches the selection chooser to indicate complementary information and
     * apply XSLT using a custom XMLStylesheet.
     * @param paths the selection to apply the style sheet
     * @see clark.choosers.XSLTChooser
     */
    public void invokeXSLT(TreePath[] paths) {
        // The chooser returns the output file name and then supplies the stylesheet document; only
        // the topmost selected nodes are transformed, and failures are shown and printed rather
        // than thrown.
        if (paths == null || paths.length == 0) return;
        XSLTChooser chooser = new XSLTChooser();
        String targetFileName = chooser.showDialog();
        if (targetFileName == null) return;
        LinkedList selection = XMLTree.retainParents(paths);
        Document stylesheet = chooser.getXSLT();
        XSLTProcessor processor = new XSLTProcessor(stylesheet, targetFileName);
        try {
            processor.processCurrentDoc(selection);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error During Tranformation", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }
    /**
     * It computes which popup menu options are available for the selection
     * @param selection The set of paths that are currently selected in the JTree
     * @return flags to indicate in the popup menu what options have to be available
     */
    private boolean[] updateSelectionFlags(TreePath[] selection) {
        // Each flag tells whether the related popup commands are enabled
        boolean infoFlag, insertChildFlag, cutCopyFlag, textNodeFlag;
        // All flags start true and any selected node can clear one: an element directly under the
        // document disables cut and copy, an element for which dtd.isEmpty is true disables
        // insert-as-child, and a text or comment node disables insert-as-child and the text flag.
        // An exception from the DTD leaves the flag unchanged.
        infoFlag = insertChildFlag = cutCopyFlag = textNodeFlag = true;
        Node node;
        Long docIndex = treeModel.getDocIndex();
        DTD dtd = ClarkEditor.MEMORY.getDocumentDTD(docIndex);
        for (int i=0; i<selection.length; i++) {
            node = (Node) selection[i].getLastPathComponent();
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    if (node.getParentNode().getNodeType() == Node.DOCUMENT_NODE)
                        cutCopyFlag = false;
                    try {
                        if (dtd != null && dtd.isEmpty(node.getNodeName()))
                            insertChildFlag = false;
                    } catch (Exception e) {
                    }
                    break;
                case Node.TEXT_NODE:
                case Node.COMMENT_NODE:
                    insertChildFlag = false;
                    textNodeFlag = false;
                    break;
                default: // Ignore other nodes
            }
        }
        boolean pasteFlag = treeModel.canPaste();
        // Info depends only on the size of the selection: it is enabled for exactly one selected
        // node.
        infoFlag = selection.length == 1;
        boolean errorsFlag = ClarkEditor.MEMORY.getDocumentErrors(docIndex).hasErrors();
        // XMLTreePopup reads this array by position: indexes 0 and 1 both carry cut/copy, 2
        // insert-as-child, 3 paste, 4 info, 5 the text flag and 6 whether the document has errors.
        boolean[] flags = new boolean[7];
        flags[0] = flags[1] = cutCopyFlag;
        flags[2] = insertChildFlag;
        flags[3] = pasteFlag;
        flags[4] = infoFlag;
        flags[5] = textNodeFlag;
        flags[6] = errorsFlag;
        return flags;
    }
    /**
     * Sets the document frame that contains this tree
     * @param documentFrame the internal frame to associate
     */
    public void setParentFrame(JInternalFrame documentFrame) {
        parentFrame = documentFrame;
    }
    /**
     * @return a reference to the document (Frame) containing the tree
     */
    public JInternalFrame getParentFrame() {
        return parentFrame;
    }
    //-------------------------------------------------------------------------------
    // The following methods control the node deletion mode (subtree or some node) 
    // and feature selection in text nodes according to entity use recycling mode
    //-------------------------------------------------------------------------------
    /**
     * The following are the methods that avoid incorrect auto entity recycling 
     * in single node removing operations.
     * If we have an entity recycling mode the we check if there is before|after 
     * Text and delete node is parent of entities
     * @see DOMUtils#haveToInsertBeforeSpace(Node, FeatureSelectorManager)
     * @see DOMUtils#haveToInsertAfterSpace(Node, FeatureSelectorManager)
     */
    public void insertSpaceDeleteNodeMode(Node node, FeatureSelectorManager fsm, UndoManager undoManager) {
        // When the node's first or last child is text, each side is checked on its own, so zero,
        // one or two spaces may be added; otherwise one space goes before the node only when both
        // sides qualify. Example: a text first child with only recycleAfter true adds one space to
        // the next sibling.
        boolean firstText = DOMUtils.isFirstChildTextNode(node);
        boolean lastText = DOMUtils.isLastChildTextNode(node);
        boolean recycleBefore = DOMUtils.haveToInsertBeforeSpace(node, fsm);
        boolean recycleAfter = DOMUtils.haveToInsertAfterSpace(node, fsm);
        if (firstText || lastText) {
          if (recycleBefore) insertBeforeSpace(node, fsm, undoManager);
          if (recycleAfter) insertAfterSpace(node, fsm, undoManager);
        } else if (recycleBefore && recycleAfter) insertBeforeSpace(node, fsm, undoManager);
    }
    /**
     * Subtree mode ignores the node's children: a space is added to the preceding sibling only
     * when both haveToInsert checks pass.
     */
    public void insertSpaceDeleteSubtreeMode(Node node, FeatureSelectorManager fsm, UndoManager undoManager) {
        boolean recycleBefore = DOMUtils.haveToInsertBeforeSpace(node, fsm);
        boolean recycleAfter = DOMUtils.haveToInsertAfterSpace(node, fsm);
        if (recycleBefore && recycleAfter) insertBeforeSpace(node, fsm, undoManager);
    }
    /**
     * The space is appended to the previous sibling's text through an XML_TEXT_CHANGE event that
     * carries the full new text; the tree never sets the node value itself.
     */
    public void insertBeforeSpace(Node node, FeatureSelectorManager fsm, UndoManager undoManager) {
        // The previous sibling must exist and hold a non-null value.
        node = node.getPreviousSibling();
        Node prevSibling = node;
        String prevNodeValue = prevSibling.getNodeValue();
        String newText = prevNodeValue + " ";
        // The undo record notes one space inserted at the old length, which is the end of the
        // text. Example: "word" of length 4 becomes "word " with the change at offset 4.
        if (undoManager != null)
            undoManager.putTextChange(prevSibling, " ", prevNodeValue.length(), false, true);
        Hashtable data = new Hashtable();
        data.put("NODE", prevSibling);
        data.put("TEXT", newText);
        ClarkEvent ev = new ClarkEvent(ClarkEvent.XML_TEXT_CHANGE,
            treeModel.getDocIndex(), 0, true, this, data);
        ClarkEditor.EVENT_MANAGER.topicPublish(ev);
    }
    /**
     * Mirror of insertBeforeSpace for the next sibling: that sibling must exist and hold a
     * non-null value, and the space is prepended, so the undo record's offset is 0. Example:
     * "next" becomes " next".
     */
    public void insertAfterSpace(Node node, FeatureSelectorManager fsm, UndoManager undoManager) {
        node = node.getNextSibling();
        Node nextSibling = node;
        String nextNodeValue = nextSibling.getNodeValue();
        String newText = " " + nextNodeValue;
        if (undoManager != null)
            undoManager.putTextChange(nextSibling, " ", 0, false, true);
        Hashtable data = new Hashtable();
        data.put("NODE", nextSibling);
        data.put("TEXT", newText);
        ClarkEvent ev = new ClarkEvent(ClarkEvent.XML_TEXT_CHANGE,
            treeModel.getDocIndex(), 0, true, this, data);
        ClarkEditor.EVENT_MANAGER.topicPublish(ev);
    }
    
}
