package clark.editor.XMLTree;

import clark.editor.ClarkEditor;
import clark.editor.MenuBar;
import clark.editor.ToolBarM;
import clark.editor.XMLText.XMLFrame;
import clark.events.ClarkEvent;
import clark.statistics.NodeInfo;
import clark.validator.Errors;
import clark.w3c.dom.Document;
import clark.w3c.dom.Node;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JColorChooser;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.tree.TreeSelectionModel;

/**
 * Manages all the JInternalFrames and XMLTrees.
 * Has JDesktopPane and some helper coordination stuff.
 */

public class XMLTreeDesktop extends JDesktopPane implements ActionListener {

    /** "Chronologically Ordered" (Most recent first) list of
        all the trees. Used to set focus to next tree when one is removed etc */
    LinkedList allTrees;

    /** Handler for the events concerning the trees. */
    private TreeEventHandler eventHandler;

    /** Indicates if the last internal trees were maximized. */
    private boolean isMaxSet = true;

    public XMLTreeDesktop() {
        super();

        allTrees = new LinkedList();
        eventHandler = new TreeEventHandler(this);

        if (ClarkEditor.SYSINFO.getTreeDesktopBgr() != null) {
            setBackground(ClarkEditor.SYSINFO.getTreeDesktopBgr());
        }

        // Handle clicking for popup menu.
        this.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                // The popup opens on release of the right button only.
                if ((e.getModifiers() & InputEvent.BUTTON3_MASK) > 0)
                    showOptionsPopup(e.getPoint());
            }
        });
    }

    /**
      * Creates:
    *  <li> complete treestructure ie XMLTree and the treeModel
    * <li> InternalFrame (that has a JScrollPane
          * (that has the XMLTree) as its child.
          * @param docIndex index of doc this tree is to show.
          * @param doc Document object of document this tree is to show */
    public void createNewFrame(Long docIndex, Document doc) {

        // The frame is resizable, closable, maximizable and iconifiable, and its title is derived
        // from the document index.
        JInternalFrame internalFrame = new JInternalFrame
          (XMLFrame.makeTitle(docIndex),true,true,true, true);

        internalFrame.setSize(200, 300);

        XMLTree tree = createXMLTree(docIndex, doc);
        internalFrame.getContentPane().add(new JScrollPane(tree));

        tree.setParentFrame(internalFrame); // To be used later.

        // Offset the location from the selected frame.
        Point location;
        // With no selected frame, the start point (-20,-20) becomes (0,0) after the offset below.
        if (getSelectedFrame() != null)
            location = getSelectedFrame().getLocation();
        else location = new Point (-20,-20);

        // The new frame is offset by 20 from the selected one, moving toward the origin when there
        // is room. For example, (100,50) becomes (80,70).
        if (location.x > 60) location.x -= 20;
        else location.x += 20;
        if (location.y > 80) location.y -= 20;
        else location.y += 20;
        // End of location handling

        this.add(internalFrame);
        // allTrees is kept most recent first. Activation and removal rely on this order.
        allTrees.addFirst(tree);

        internalFrame.setFrameIcon
            (ClarkEditor.jarLoader.loadPic("resources/pic/logo.gif"));

        internalFrame.setLocation(location.x, location.y);

        // New frames take the maximized state the user last chose on any frame.
        if (isMaxSet) {
            try {
                internalFrame.setMaximum(true);
            }
            catch (PropertyVetoException ex) {} // Should not be vetoed.
        }

        internalFrame.addInternalFrameListener(new InternalFrameAdapter() {

            // Make sure that whenever a tree (JInternalFrame) is
            // activated, it is notified about it.
            public void internalFrameActivated(InternalFrameEvent e) {
                XMLTree activeTree;
                // The activated tree is moved to the head of allTrees, so removeFrame falls back
                // to the most recently used frame.
                Long activeDoc = getFrameDoc(e.getInternalFrame());

                activeTree = getTreeForDoc(activeDoc);
                allTrees.remove(activeTree);
                allTrees.addFirst(activeTree);

                // When the text area is shown, the main desktop coordinates activation. Otherwise
                // this desktop updates the current document itself.
                if (ClarkEditor.SYSINFO.isShowingTextArea())
                    ClarkEditor.getDesktop().activateFrame(activeDoc);
                else
                    manageFrameActivation(e.getInternalFrame(), activeDoc);
            }

            /** When frame is closing perform the Closing related tasks
            * for the docIndex represented by the frame.
            */
            public void internalFrameClosing(InternalFrameEvent e) {
                // The frame is activated before closing so that the activation handler makes its
                // document the current one.
                if (e.getInternalFrame() != getSelectedFrame())
                    activateFrame(e.getInternalFrame());

                Long docInd = getFrameDoc(e.getInternalFrame());

                // Must make this frame active else cannot proceed.
                while (!docInd.equals(ClarkEditor.MEMORY.getCurrent())) {
                    // Closing waits until MEMORY reports this frame's document as current, because
                    // the "Close" action works on the current document.
                    Thread.yield();
                }
                // A document that is no longer registered skips the "Close" action.
                if (ClarkEditor.MEMORY.getDocumentInfo(docInd) != null) {
                    ClarkEditor.clarkFrame.
                        actionPerformed(new ActionEvent(e.getInternalFrame(), -1, "Close"));
                }
            }
            public void internalFrameClosed(InternalFrameEvent e) {
                // Tree cleanup happens only once the frame is actually closed, not while it is
                // closing.
                clearFrame(e.getInternalFrame());
            }
        });

        // This listener never vetoes. It only records each maximize change so later frames can
        // copy it.
        internalFrame.addVetoableChangeListener(new VetoableChangeListener() {

            public void vetoableChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals(JInternalFrame.IS_MAXIMUM_PROPERTY)) {
                    isMaxSet = ((Boolean)evt.getNewValue()).booleanValue();
                }
            }
        });

        // Closing is handled entirely by the closing handler and the "Close" action, so Swing
        // itself does nothing on close.
        internalFrame.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
        internalFrame.setVisible(true);
    }

    /** Disposes the frame containing the given doc, removes its tree
    * from the list and activates the most recent remaining frame.
    */
    public void removeFrame(Long docId) {
        // The document must have a tree here; getTreeForDoc returns null for an unknown id.
        XMLTree tree = getTreeForDoc(docId);
        tree.getParentFrame().dispose();
        allTrees.remove(tree);

        // After removal, the head of allTrees is the most recently active remaining frame.
        if (allTrees.size() > 0)
            activateFrame(((XMLTree)allTrees.getFirst()).getParentFrame());
    }

    public void clearFrame(JInternalFrame frame) {
        // Only the first tree shown in the frame is cleared and removed. A frame with no tree
        // leaves everything unchanged.
        ListIterator iter = allTrees.listIterator();
        while(iter.hasNext()) {
            XMLTree tree = (XMLTree)iter.next();
            if (tree.getParentFrame() == frame) {
                tree.clear();
                iter.remove();
                this.remove(frame);
                break;
            }
        }
    }
    /**
      * Creates:
    *   <li> complete treestructure ie the XMLTree and its model.
    *   <li> Adds keylistener, selection properties etc.
    * @param docId index of doc this tree is to be created for.
    * @param doc Document object of document for which this tree is to be created
    */
    private XMLTree createXMLTree(Long docId, Document doc) {
        XMLTree tree = new XMLTree();

        ((XMLTreeModelZ)tree.getModel()).setDocument(doc, docId);
        tree.setFont(ClarkEditor.SYSINFO.getTreeWindowFont());
        tree.addKeyListener(ClarkEditor.clarkFrame.shortcutManager);

        // Discontiguous selection lets several unrelated nodes be selected at once.
        tree.getSelectionModel().setSelectionMode
            (TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.setBackground(ClarkEditor.SYSINFO.getTreeBgColor());

        return tree;
    }

    /** Returns the XMLTree corresponding to the given index. */
    public XMLTree getTreeForDoc(Long docId) {
        // A null id, for example when no document is current, yields null rather than a lookup.
        if (docId == null) return null;

        XMLTree tree;
        ListIterator iter = allTrees.listIterator();
        for (int i = 0; iter.hasNext(); i++) {
            tree = (XMLTree)iter.next();
            if (((XMLTreeModelZ) tree.getModel()).getDocIndex().equals(docId)) {
                return tree;
            }
        }
        return null;
    }

    /** Finds the docId of the document corresponding
      * to the given internal frame. */
    public Long getFrameDoc(JInternalFrame frame) {

        ListIterator iter = allTrees.listIterator();
        while(iter.hasNext()) {
            XMLTree tree = (XMLTree)iter.next();
            if (tree.getParentFrame() == frame) {
                return ((XMLTreeModelZ) tree.getModel()).getDocIndex();
            }
        }
        return null;
    }

    /** Called when in Multiple InternalFrame Mode and
      * you right click on desktop.
      * Presently only option is set background color.
      */
    final void showOptionsPopup(Point p) {
        JPopupMenu popup = new JPopupMenu("Options");
        popup.add("Change Background").addActionListener(this);
        popup.show(this, p.x, p.y);
    }

    /** Asks user for custom background color and sets it if one chosen. */
    private void showColorChooser() {
        Color color = JColorChooser.showDialog(ClarkEditor.clarkFrame,
                                                "Choose background color",
                                                this.getBackground());
        if (color != null) {
            ClarkEditor.SYSINFO.setTreeDesktopBgr(color);
            this.setBackground(color);
        }
    }
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("Change Background")) {
            showColorChooser();
        }
    }

    /** Deiconifies, brings to front and selects the given frame
      * unless it is already the selected one.
      */
    final void activateFrame(JInternalFrame frame) {

        // An already selected frame is left as it is. Vetoed iconify or select changes are
        // ignored.
        if (frame == this.getSelectedFrame()) return;
        try {
                frame.setIcon(false); // deiconify frame if need to
                frame.toFront();
                frame.setSelected(true);
        }
        catch (java.beans.PropertyVetoException er) {}
    }

    public void activateDocFrame(Long docIndex) {
        XMLTree tree = getTreeForDoc(docIndex);
        if (tree == null) return;
        activateFrame(tree.getParentFrame());
    }

    public void propagateSelection(Node node, Long eventSrc) {
        // Selection propagates only when the source document is part of the synchronized set.
        if (!ClarkEditor.MEMORY.isSynchronized(eventSrc)) return;

        Hashtable decoyParam = new Hashtable();
        // The same table is reused for every target document; only "NODE" is overwritten on each
        // pass.
        decoyParam.put("IS_EXTERNAL", new Boolean(true));

        // Select the node with the same XPath in every synchronized document.
        String xpath = NodeInfo.evalXPathExpr(node);
        GeneralNode gn = MainXPath.compile(xpath);

        // Nothing is propagated when the compiled path does not produce a node list.
        if (!gn.checkNodeListResult()) return;

        Iterator iter = ClarkEditor.MEMORY.getSyncInfo().iterator();
        while (iter.hasNext()) {
            Long docTarget = (Long) iter.next();

            if (eventSrc.equals(docTarget)) continue; // source of event

            Document doc = ClarkEditor.MEMORY.getDocument(docTarget);
            LinkedList nodeList = (LinkedList) gn.eval(doc.getDocumentElement()).getTarget();
            // A target document with no match loses its selection. Otherwise only the first
            // matching node is selected, through the published event.
            if (nodeList.size() == 0) {
                getTreeForDoc(docTarget).clearSelection();
            }
            else {
                decoyParam.put("NODE", nodeList.getFirst());
                ClarkEvent event = new ClarkEvent(ClarkEvent.MESSAGE_SELECTED,
                                                  docTarget,
                                                  0,
                                                  true,
                                                  ClarkEditor.clarkFrame,
                                                  decoyParam);
                ClarkEditor.EVENT_MANAGER.topicPublish(event);
            }
        }
    }

    /** Update the Title for the frame containing the docIndex
      * based on info in ClarkEditor's MEMORY
      */
    public void updateFrameTitle(Long docIndex) {
        // The document must have a tree here, or this call fails.
        getTreeForDoc(docIndex).getParentFrame().setTitle(XMLFrame.makeTitle(docIndex));
    }

    public void updateTreeFont(Font font) {
        ListIterator iter = allTrees.listIterator();
        while(iter.hasNext()) {
            XMLTree tree = (XMLTree)iter.next();
            tree.setFont(font);
        }
    }

    public void updateTreeBgColor(Color color) {
        ListIterator iter = allTrees.listIterator();
        while(iter.hasNext()) {
            XMLTree tree = (XMLTree)iter.next();
            tree.setBackground(color);
        }
    }

    public XMLTree getActiveTree() {
        Long docId = ClarkEditor.MEMORY.getCurrent();
        return getTreeForDoc(docId);
    }
    public XMLTreeModelZ getActiveModel() {
        XMLTree tree = getActiveTree();
        if (tree == null) return null;
        return (XMLTreeModelZ)tree.getModel();
    }

    final void manageFrameActivation(JInternalFrame frame, Long activeDoc) {

         // The previous current document is read before it is replaced, so the event can carry it
         // as "OLD_DOCID". The key is omitted when there was none.
         Long oldActiveDoc = ClarkEditor.MEMORY.getCurrent();

         if (!activeDoc.equals(oldActiveDoc))
            { ClarkEditor.MEMORY.setCurrent(activeDoc); }

         ClarkEditor.clarkFrame.setTitle(XMLFrame.makeEditorTitle(activeDoc));

         Hashtable decoyTab = new Hashtable();
         if (oldActiveDoc != null) decoyTab.put("OLD_DOCID", oldActiveDoc);

         ClarkEvent tevent = new ClarkEvent(ClarkEvent.XMLFRAME_ACTIVATED,
                                    activeDoc,
                                    0,
                                    true,
                                    ClarkEditor.clarkFrame,
                                    decoyTab);
         ClarkEditor.EVENT_MANAGER.topicPublish(tevent);

         // A pending validation takes priority over republishing stored errors, and its flag is
         // cleared once it has run.
         if (ClarkEditor.getDesktop().getFrameAdapter().needsValidation) {
                ClarkEditor.validateCurrent(false, false);
                ClarkEditor.getDesktop().getFrameAdapter().needsValidation = false;
         }
         // Otherwise only republish the stored errors when the active document changed.
        else if (!activeDoc.equals(oldActiveDoc)) {

            // The stored errors of the document are reused.
            // This is not counted as validation. Just used to maintain synchronization
            Errors errors = ClarkEditor.MEMORY.getDocumentErrors(activeDoc);

            Hashtable decoyTable = new Hashtable();
            decoyTable.put("ERRORS", errors);
            ClarkEvent event = new ClarkEvent(ClarkEvent.ERROR_MESSAGE,
                                              activeDoc,
                                              0,
                                              true,
                                              ClarkEditor.clarkFrame,
                                              decoyTable);

            ClarkEditor.EVENT_MANAGER.topicPublish(event);
        }

        // Simple tags are enabled whenever a frame is active.
        ToolBarM.simpleTags.setEnabled(true);
        // Both the toolbar and the menu copies of simple tags are enabled together.
        MenuBar.simpleTags.setEnabled(true);

    }
}
