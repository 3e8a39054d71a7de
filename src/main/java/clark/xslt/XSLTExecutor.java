/*
 * Applies a stylesheet document inside the editor through XSLTEngine. runTransform turns a whole
 * document into a new one, reporting failures in a dialog. runLocalTransform replaces listed nodes
 * of the current document by their transformed subtrees and records one undo step. It then
 * revalidates the changed parents and tells the user about an error or a run that changed nothing.
 */
package clark.xslt;

import clark.common.DOMUtils;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.editor.undo.UndoEntry;
import clark.editor.undo.UndoManager;
import clark.extract.ExtractUtils;
import clark.validator.Errors;
import clark.validator.Validator;
import clark.w3c.dom.Document;
import clark.w3c.dom.DocumentFragment;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

/**
 * Applies a stylesheet in the editor: to the whole current document, whose result opens as a
 * new document, or to nodes of the current document, which are replaced in the tree by their
 * results (one undo step).
 */
public class XSLTExecutor {

    /** Transforms the document d (the one kept under key) and opens the result. */
    public boolean runTransform(Document d, Document transf, Long key) {
        Document result;
        try {
            // The status is cleared on both the failure and the success path.
            ClarkEditor.clarkFrame.setStatus("Applying XSLT");
            result = XSLTEngine.transform(d, transf);
        } catch (Exception e) {
            ClarkEditor.clarkFrame.clearStatus();
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, e.getMessage(),
                "Error During Transformation", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        ClarkEditor.clarkFrame.clearStatus();
        // The result is named after the source document and opened with its DTD name.
        ExtractUtils.openInSystem("XSLT result of " + ClarkEditor.MEMORY.getDocumentDescription(key),
            result, ClarkEditor.MEMORY.getDocumentDTDName(key), false);
        return true;
    }

    /**
     * Replaces each node of the current document by the result of transforming its subtree.
     * Nodes already gone and nodes right under the document are left out.
     */
    public boolean runLocalTransform(LinkedList nodes, Document transf, String transfName) {
        Long docID = ClarkEditor.MEMORY.getCurrent();
        XMLTreeModelZ model = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
        UndoManager undo = ClarkEditor.MEMORY.getDocumentUndo(docID);
        HashSet parents = new HashSet();
        Node select = null;
        String error = null;
        // Tallies for the final message: replacements made, nodes whose parent is not an element,
        // nodes no longer in the tree, and transformations that yielded no nodes.
        int applied = 0, ignored = 0, lost = 0, empty = 0;

        for (ListIterator it = nodes.listIterator(); it.hasNext();) {
            Node ctx = (Node) it.next();
            // An earlier replacement may already have removed this node, for example when one of
            // its ancestors came earlier in the list.
            if (!DOMUtils.isAlive(ctx)) {
                lost++;
                continue;
            }
            Node parent = ctx.getParentNode();
            // The root element lands here, since its parent is the document.
            if (parent.getNodeType() != Node.ELEMENT_NODE) {
                ignored++;
                continue;
            }
            DocumentFragment df;
            try {
                df = XSLTEngine.processToFragment(ctx, transf);
            } catch (Exception e) {
                error = e.getMessage();
                // The first failure stops the loop, but replacements already made stay and are
                // finished below.
                break;
            }
            // An empty result leaves the node in place rather than deleting it.
            if (df.getFirstChild() == null) {
                empty++;
                continue;
            }
            // The result nodes are listed before the fragment goes to the model, so undo and
            // selection can still reach them afterwards.
            LinkedList results = DOMUtils.pickChildren(df);
            // The deletion is recorded before the replacement and the insertions after it, so undo
            // receives the events in the order they happened.
            if (undo != null)
                undo.putEvent(UndoEntry.DELETE, ctx);
            model.replaceNodeWithFragment(ctx, df);
            if (undo != null)
                for (ListIterator r = results.listIterator(); r.hasNext();)
                    undo.putEvent(UndoEntry.INSERT, (Node) r.next());
            // A set, so a parent of several replaced nodes is corrected and checked only once.
            parents.add(parent);
            if (select == null)
                select = (Node) results.getFirst();
            applied++;
        }

        // Runs once for the whole batch and closes the undo step only when something changed.
        if (applied > 0) {
            model.correctTextSiblings(parents);
            Errors errors = Validator.getCurrentErrors();
            String dtdName = ClarkEditor.MEMORY.getDocumentDTDName(docID);
            String doctype = ClarkEditor.MEMORY.getDocumentDoctype(docID);
            for (Iterator i = parents.iterator(); i.hasNext();) {
                Node parent = (Node) i.next();
                // A parent may have been replaced itself by a later node of the list, and is then
                // not checked.
                if (DOMUtils.isAlive(parent))
                    Validator.checkElement((Element) parent, dtdName, doctype, errors);
            }
            Validator.publishNewErrors(errors);
            if (undo != null)
                undo.undoCompleted();
            ClarkEditor.MEMORY.setCurrentModified(true);
            if (DOMUtils.isAlive(select))
                model.selectNode(select, false);
        }
        // An error takes precedence over the summary; with no error, one lost, one ignored and one
        // empty node give "1 empty result(s); 1 ignored; 1 lost."
        if (error != null)
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "'" + transfName + "': " + error,
                "Error During Transformation", JOptionPane.ERROR_MESSAGE);
        else if (applied == 0)
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Nothing was transformed by '" + transfName
                + "': " + empty + " empty result(s); " + ignored + " ignored; " + lost + " lost.",
                "XSLT", JOptionPane.WARNING_MESSAGE);
        return applied > 0;
    }
}
