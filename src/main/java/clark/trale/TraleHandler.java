/*
 * Routes Trale menu commands, matched by action command ignoring case, to the dialogs and managers
 * that carry them out, through one shared instance returned by getHandler. Connect opens a
 * TraleConnect window, the hierarchy commands validate and compile or import a type hierarchy, and
 * Intersect Structures starts a TraleManager from roots chosen in a dialog. The remaining commands
 * find the TraleManager stored on the current document's DOMInfo and call it, showing an error
 * when none is active. Unrecognised commands are ignored.
 */
package clark.trale;

import clark.editor.ClarkEditor;
import clark.editor.MenuCommandHandler;
import clark.trale.hierarchy.HierarchyLoader;
import clark.trale.hierarchy.HierarchyManager;
import clark.trale.hierarchy.HierarchyValidator;
import clark.trale.intersect.IntersectToolDialog;
import clark.w3c.dom.Node;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JOptionPane;

/**
 * This class is used for Trale Handling.
 */
public class TraleHandler implements ActionListener {

    /**
     * Created when the class loads and returned by getHandler, so the menus share one listener.
     */
    private static TraleHandler handler = new TraleHandler();

    /**
     * Get the shared Trale handler.
     * @return the handler instance
     */
    public static TraleHandler getHandler() {
        return handler;
    }

    /**
     * Perform action for Trale operations.
     * @param event - Action to perform
     */
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();

        if (command.equalsIgnoreCase("Connect")) {
            new TraleConnect().show();
        } else if (command.equalsIgnoreCase("Compile Type Hierarchy")) {
            // Null when no document is open, which ends the command with an error dialog.
            Long nodeID = ClarkEditor.MEMORY.getCurrent();
            if (nodeID == null) {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                        "Open a type hierarchy XML Document first!",
                        "No Document",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // validateTree reports its own problems against the frame; false stops the command
            // before anything is compiled.
            if (!HierarchyValidator.validateTree(nodeID, ClarkEditor.clarkFrame)) {
                return;
            }
            // Features are collected from the validated tree before the constraints are compiled.
            HierarchyManager.collectFeatures(nodeID);
            HierarchyManager.compileConstraints();
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                    "Hierarchy compiled successfully.",
                    "Compilation Result",
                    JOptionPane.INFORMATION_MESSAGE);
        } else if (command.equalsIgnoreCase("Import Type Hierarchy")) {
            try {
                // A null root ends the command without a message.
                Node root = HierarchyLoader.importHierarchy();
                if (root == null) {
                    return;
                }
                HierarchyManager.showHierarchy(root, "Type Hierarchy");
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                        "Type Hierarchy Successfully imported!",
                        "Compilation Completed", JOptionPane.INFORMATION_MESSAGE);
            }
            catch (Exception e) {
                // Any exception from importing or showing the hierarchy is reported by its message
                // in an error dialog.
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                        e.getMessage(),
                        "Error Compiling",
                        JOptionPane.ERROR_MESSAGE);
            }
        } else if (command.equalsIgnoreCase("Intersect Structures")) {
            IntersectToolDialog itd = new IntersectToolDialog();
            itd.setVisible(true);
            // Read after setVisible returns; a null or empty list means there is nothing to
            // intersect.
            LinkedList roots = itd.getRoots();
            if (roots == null || roots.size() == 0) {
                return;
            }
            // The constructor does the whole intersection and registers itself as the manager of
            // the new document's DOMInfo.
            new TraleManager(roots);
        } else if (command.equalsIgnoreCase("Suspend Intersection")) {
            // Returns false when there is no current document, and the command stops.
            if (!MenuCommandHandler.ensureHasCurrent()) {
                return;
            }

            // The manager field is non-null only while an intersection is running; TraleManager
            // sets it in showResult and clears it in runFinalization.
            TraleManager tm = (TraleManager) ClarkEditor.MEMORY.
                    getDocumentInfo(ClarkEditor.MEMORY.getCurrent()).manager;
            if (tm == null) {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                        "There is no active intersection procedure for the current document!",
                        "No Active Intersection",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Clears the intersection state and returns the document to ordinary tree behaviour.
            tm.runFinalization();
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                    "Intersection procedure is suspended.\nThe XML tree functionality is restored now.",
                    "Intersection Suspended",
                    JOptionPane.INFORMATION_MESSAGE);

        } else if (command.equalsIgnoreCase("Complete Structure")) {
            if (!MenuCommandHandler.ensureHasCurrent()) {
                return;
            }
            TraleManager tm = (TraleManager) ClarkEditor.MEMORY.
                    getDocumentInfo(ClarkEditor.MEMORY.getCurrent()).manager;
            if (tm == null) {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                        "There is no active intersection procedure for the current document!",
                        "No Active Intersection",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Narrows the active set to its first structure, expands it and then finalizes the
            // intersection.
            tm.expandToRandomStructure();
        } else if (command.equalsIgnoreCase("Save Current Structure Set")) {
            if (!MenuCommandHandler.ensureHasCurrent()) {
                return;
            }
            TraleManager tm = (TraleManager) ClarkEditor.MEMORY.
                    getDocumentInfo(ClarkEditor.MEMORY.getCurrent()).manager;
            if (tm == null) {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                        "There is no active intersection procedure for the current document!",
                        "No Active Intersection",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Writes the whole current active set to a result file without ending the
            // intersection.
            tm.saveCurrentStructureSet();
        } else if (command.equalsIgnoreCase("Project on Structure")) {
            if (!MenuCommandHandler.ensureHasCurrent()) {
                return;
            }
            TraleManager tm = (TraleManager) ClarkEditor.MEMORY.
                    getDocumentInfo(ClarkEditor.MEMORY.getCurrent()).manager;
            if (tm == null) {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                        "There is no active intersection procedure for the current document!",
                        "No Active Intersection",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Rebuilds the first active structure as its own document and saves it; the
            // intersection stays active.
            tm.projectOnStructure();
        }
    }
}
