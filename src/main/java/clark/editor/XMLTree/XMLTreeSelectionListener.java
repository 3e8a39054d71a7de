package clark.editor.XMLTree;

import clark.editor.ClarkEditor;
import clark.events.ClarkEvent;
import clark.w3c.dom.Node;

import java.awt.event.InputEvent;
import java.util.Hashtable;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Listens for node selections on the {@link XMLTree}.
 */
public class XMLTreeSelectionListener implements TreeSelectionListener
{

   /**
    * The XMLTree to which this action is related.
    */
   private XMLTree tree;

   /**
    * The key status: no key pressed, Ctrl pressed, Ctrl-Shift pressed...
    */
   public int keyStatus = 0;

   /**
    * If this flag is true, the selection event is not published to the editor areas.
    * Key listeners can set it, e.g. to avoid one published event per node when several
    * nodes are selected.
    */
   public boolean stopSelectionInAreas = false;

   /**
    * Creates the selection listener for the given tree.
    */
   XMLTreeSelectionListener( XMLTree xmlTree)
   {
      this.tree = xmlTree;
   }

   /**
    * When the Tree selection was changed by the user, this method updates all relevant editor areas.
    * Does nothing when CTRL or Shift is pressed.
    */
   public void valueChanged( TreeSelectionEvent e)
   {
      // get the node (of type Node in xmlTree)
      TreePath tp = e.getNewLeadSelectionPath();

      // no lead selection
      if (tp == null)
         return;

      // The path is scrolled into view even with Ctrl or Shift held; keyStatus carries InputEvent
      // masks, and only the updates after that check are skipped.
      Node node = (Node) tp.getLastPathComponent();

      // scroll Path to visible if it is not visible
      tree.scrollPathToVisible(tp);

      // Do not feed otherAreas or selectedNodes when CTRL or Shift is pressed: because otherwise
      // we get one event for each selected node
      if ((keyStatus & InputEvent.CTRL_MASK) != 0 ||
          (keyStatus & InputEvent.SHIFT_MASK) != 0)
         return;

      // docIndex may be null: the event and the synchronizer still receive it, but the document's
      // current node is updated only for a non-null index.
      Long docIndex = ((XMLTreeModelZ)tree.getModel()).getDocIndex();

      // the selected node triggers the change in the edit area
      if (! stopSelectionInAreas)
      {
         // stopSelectionInAreas suppresses only this publish; memory and synchronizer are still
         // updated, and the tree desktop too when this tree is the active one.
         Hashtable hash = new Hashtable();
         hash.put("NODE", node);
         ClarkEvent ce = new ClarkEvent( ClarkEvent.EDITOR_ELEMENT_SEL_CHANGE, docIndex, 0,
            true, tree, hash);

         ClarkEditor.EVENT_MANAGER.topicPublish(ce);
      }

      // update the current node of the document
      if (docIndex != null)
         ClarkEditor.MEMORY.updateCurrentDocNode(
            docIndex, node);

      // update Tree*Desktop
      if (ClarkEditor.clarkFrame.treeDesktop.getActiveTree() == tree)
         ClarkEditor.clarkFrame.treeDesktop.propagateSelection( node, docIndex);

      // pass the selection on to the synchronizer
      ClarkEditor.MEMORY.sync.processSelectEvent( docIndex, node);

   } // end valueChanged
} // end XMLTreeSelectionListener
