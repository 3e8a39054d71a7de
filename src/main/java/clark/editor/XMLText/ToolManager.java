/*
 * Turns mouse trigger events and popup requests on an XMLTextPane into operations on the
 * underlying document tree. processTriggerEvent maps the pointer to a PosTree position and,
 * depending on the current document status, shows node information, selects a node's opening span,
 * wraps a selected run of text into a new parent by splitting the edge text nodes, or asks for a
 * tag to be inserted inside a single text node. createPopup recomputes the permission flags from
 * the nodes the selection covers and builds a tree popup from them. Results travel as ClarkEvents
 * published through the editor's event manager, with their parameters in a Hashtable.
 */
package clark.editor.XMLText;

import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.ExternalProcessor;
import clark.editor.XMLTree.XMLTree;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.editor.XMLTree.XMLTreePopup;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.loader.XMLParser;
import clark.w3c.dom.Node;
import clark.w3c.dom.Text;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

public class ToolManager
{
  private XMLTextPane owner;
  /**
   * Nodes covered by the current selection, rebuilt by retrieveSelectedNodes each time updateFlags
   * runs.
   */
  private LinkedList selectedNodes;
  /**
   * The popup permission flags are computed in updateFlags and copied, in this order, into the
   * array that createPopup passes to the popup.
   */
  boolean canDelete;
  boolean canInsertSibling;
  boolean canInsertChild;
  boolean canPaste;
  boolean singleNodeSelected;
  
  ToolManager(XMLTextPane owner) {
    this.owner = owner;
  }

  /**
   * A click outside the current selection first collapses the selection to the click position, so
   * the later steps treat it as a caret with no selection.
   */
  public void processTriggerEvent(MouseEvent evt) {
    int nodeUnderThePointer = owner.viewToModel(evt.getPoint());
    int pBegin = owner.getSelectionStart();
    int pEnd = owner.getSelectionEnd();
    PosTree nodeTree = (PosTree.getPosTree(owner.m_document.posTree, nodeUnderThePointer));
    if (nodeTree == null) return;
    if (nodeUnderThePointer < pBegin || nodeUnderThePointer > pEnd) {
      owner.setCaretPosition(nodeUnderThePointer);
      pBegin = nodeUnderThePointer;
      pEnd = nodeUnderThePointer;
    }
    // When the current document status is 0, the node is announced as selected and the document
    // handler shows its information ten pixels below the pointer, in screen coordinates; any other
    // status takes the editing path below.
    if (ClarkEditor.MEMORY.getCurrentDocStatus() == 0) {
      Hashtable pars = new Hashtable();
      pars.put("NODE", nodeTree.node);

      ClarkEvent evt2 = new ClarkEvent(ClarkEvent.MESSAGE_SELECTED, owner.docID, 0, true, owner.m_document, pars);
      ClarkEditor.EVENT_MANAGER.topicPublish(evt2);

      ExternalProcessor arg = ClarkEditor.MEMORY.getCurrentDocHandler();
      Point location = owner.getLocationOnScreen();
      Point point = evt.getPoint();
      point.x += location.x;
      point.y += location.y + 10;
      arg.showInfo(nodeTree.node,point);
      
    } else {
      // With no selection, a click in a non-text node selects that node's opening span and
      // announces the node. A click in text selects nothing here and falls through to the
      // single-text-node check below.
      if (pBegin == pEnd) {
        if (nodeTree.node.getNodeType() != Node.TEXT_NODE) {
          {
            owner.setSelectionStart(nodeTree.getOpenStart());
            owner.setSelectionEnd(nodeTree.getOpenEnd());
            owner.selectEl = false;
            Hashtable pars = new Hashtable();
            pars.put("NODE", nodeTree.node);
            ClarkEvent evt2 = new ClarkEvent(ClarkEvent.MESSAGE_SELECTED, owner.docID, 0, true, owner.m_document, pars);
            ClarkEditor.EVENT_MANAGER.topicPublish(evt2);
          }
        }
      } else {
        if (!checkSelection(pBegin,pEnd)) {
          // the selection is not a complete fragment: split the edge text nodes if both lie under the same parent
          PosTree startPosTree = PosTree.getPosTree(owner.m_document.posTree, pBegin);
          PosTree endPosTree = PosTree.getPosTree(owner.m_document.posTree, pEnd);
          // When the end offset sits exactly at a node's opening start, or at the closing start of
          // a node that is not single, the selection really ends in the previous position, so the
          // lookup is repeated at pEnd-1.
          if (pEnd == endPosTree.getOpenStart() || (!endPosTree.single && pEnd == endPosTree.getCloseStart()))
            endPosTree = PosTree.getPosTree(owner.m_document.posTree, pEnd-1);
              
          if (startPosTree.node.getNodeType() == Node.TEXT_NODE &&
              endPosTree.node.getNodeType() == Node.TEXT_NODE &&
              startPosTree.node.getParentNode() == endPosTree.node.getParentNode())
          {
            final XMLTree tree = ClarkEditor.clarkFrame.treeDesktop.getActiveTree();
            UndoManager um = ClarkEditor.MEMORY.getDocumentUndo(owner.docID);
            // Splits the first text node at the selection start; for example, a node opening at
            // 120 with pBegin 125 is split at offset 5. The split is recorded for undo only when
            // an undo manager exists.
            int startOffset = pBegin - startPosTree.getOpenStart();
            Node newText = ((XMLTreeModelZ) tree.getModel()).splitTextNode((Text)startPosTree.node,startOffset,false);
            if (um != null)
              um.putEventSplit((Text)startPosTree.node,startOffset);
            LinkedList selected = new LinkedList();
            // ns is taken from the first node's close end plus one and later becomes the new
            // selection start.
            int ns = startPosTree.getCloseEnd()+1;
            Node parent = newText.getParentNode();
            // Collects the split-off text and each following sibling up to the end text node,
            // which is added last; the check above guarantees both ends share one parent.
            while (newText != null && newText != endPosTree.node) {
              selected.add(newText);
              newText = newText.getNextSibling();
            }  
            selected.add(endPosTree.node);
            // The end text node is split at the selection end, measured from its own opening
            // start, and this split is also recorded for undo.
            int endOffset = pEnd-endPosTree.getOpenStart();
            ((XMLTreeModelZ) tree.getModel()).splitTextNode((Text)endPosTree.node,endOffset,false);
              if (um != null)
                um.putEventSplit((Text)endPosTree.node,endOffset);
              Hashtable pars = new Hashtable();
            pars.put("CHILDREN", selected);
            // The collected nodes are announced as CHANGE_PARENT children, the selection is set
            // over them, and the tree's changeParent runs while the pane is locked.
            ClarkEvent evt2 = new ClarkEvent(ClarkEvent.CHANGE_PARENT, owner.docID, 0, true, owner.m_document, pars);
            ClarkEditor.EVENT_MANAGER.topicPublish(evt2);
            owner.setSelectionStart(ns);
            owner.setSelectionEnd(endPosTree.getCloseEnd());
            owner.lockArea();
            tree.changeParent();
            owner.unlockArea();
            // If the split-off text still has its original parent, changeParent did not move it,
            // so the recorded splits are undone; otherwise the undo step is closed as completed.
            if (newText.getParentNode() == parent) {
              if (um != null) 
                um.undo(null, null);
            } else {
              if (um != null) 
                um.undoCompleted();
            }
          }
          // An incomplete selection always ends here, whether or not the split took place.
          return;
        }
      }
      //SELECTION IS FINE - LET IT LIVE ALONE
      int sStart = owner.getSelectionStart();
      int selectionEnd = owner.getSelectionEnd();
      PosTree startPosTree = PosTree.getPosTree(owner.m_document.posTree, sStart);
      PosTree endPosTree = PosTree.getPosTree(owner.m_document.posTree, selectionEnd);
      // A non-empty selection that ends right at a node's opening start belongs to the preceding
      // node.
      if (sStart != selectionEnd && 
          endPosTree.getOpenStart() == selectionEnd)
        endPosTree = PosTree.getPosTree(owner.m_document.posTree, selectionEnd-1);
      // Only a caret or a selection inside one text node reaches the insert-tag event, with the
      // node's text cut into LEFT, MIDDLE and RIGHT. For example, a node spanning 10 to 20 with a
      // selection from 12 to 15 gives LEFT of 2, MIDDLE of 3 and RIGHT of 5 characters.
      if (startPosTree == endPosTree && 
          startPosTree.node.getNodeType() == Node.TEXT_NODE) {
        Hashtable pars = new Hashtable();
        pars.put("NODE", startPosTree.node);
        try {
          pars.put("LEFT", owner.getText(startPosTree.getOpenStart(), sStart-startPosTree.getOpenStart()));
          pars.put("RIGHT", owner.getText(selectionEnd, startPosTree.getCloseEnd() - selectionEnd));
          pars.put("MIDDLE", owner.getText(sStart, selectionEnd - sStart));
        } catch (Exception x) {
          return;
        } 
        ClarkEvent evt2 = new ClarkEvent(ClarkEvent.XML_INSERT_TAG_IN_TEXT, owner.docID, 0, true, owner.m_document, pars);
        ClarkEditor.EVENT_MANAGER.topicPublish(evt2);
      }
    }
  }

  
  public void createPopup(MouseEvent evt) {
    // Flags are refreshed from the current selection on every call.
    updateFlags();
    boolean[] flags = new boolean[5];
    flags[0] = canDelete;
    flags[1] = canInsertSibling;
    flags[2] = canInsertChild;
    flags[3] = canPaste;
    flags[4] = singleNodeSelected;
    XMLTreePopup eltPopup = new XMLTreePopup(ClarkEditor.clarkFrame.treeDesktop.getActiveTree(),flags,owner);
    int yy = evt.getY();
    eltPopup.pack();
    while (!owner.getVisibleRect().contains(evt.getX(),yy+eltPopup.getPreferredSize().height) && yy>0) yy -= 10;
    eltPopup.show(owner,evt.getX(),yy);
  }
  
  /**
   * Starts with every flag allowed and clears flags node by node: an element directly under the
   * document node blocks sibling insertion and deletion, an element the DTD reports as empty
   * blocks child insertion, and text or comment nodes block child insertion. canPaste is then
   * taken from the active tree model whatever the loop found, and singleNodeSelected holds when
   * exactly one node was collected.
   */
  private void updateFlags() {
    canDelete = true;
    canInsertSibling = true;
    canInsertChild = true;
    canPaste = true;
    DTD dtd = ClarkEditor.MEMORY.getDocumentDTD(ClarkEditor.MEMORY.getCurrent());
    retrieveSelectedNodes(PosTree.getPosTree(owner.m_document.posTree, owner.getSelectionStart()), owner.getSelectionEnd());
    for (ListIterator list = selectedNodes.listIterator();list.hasNext();) {
      Node node = (Node)list.next();
      switch (node.getNodeType()) {
        case Node.ELEMENT_NODE: {
          if (node.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
            canInsertSibling = false;
            canDelete = false;
          }
          try {
          // Errors from the DTD lookup are ignored, leaving canInsertChild as it was.
          if (dtd != null && dtd.isEmpty(node.getNodeName()))
            canInsertChild = false;
          } catch (Exception x) {}
          break;
        }  
        case Node.COMMENT_NODE:
        case Node.TEXT_NODE: {
          canInsertChild = false;
          break;
        }
        case Node.ATTRIBUTE_NODE: {
          break;
        }  
        case Node.ENTITY_REFERENCE_NODE:
        case Node.CDATA_SECTION_NODE:
        case Node.NOTATION_NODE:
        case Node.ENTITY_NODE:
        case Node.DOCUMENT_FRAGMENT_NODE:
        case Node.DOCUMENT_NODE:
        case Node.PROCESSING_INSTRUCTION_NODE: {
          break;
        }
      }
    }    
    canPaste = ClarkEditor.clarkFrame.treeDesktop.getActiveModel().canPaste();
    singleNodeSelected = selectedNodes.size() == 1;
  }
  
  /**
   * Orders the two positions by true opening start, then walks backward from the last leaf under
   * the later one to the earlier one. It fails on the first position that is hidden, could be
   * shown, and is not hidden by its parent.
   */
  private boolean checkSelectedNodesForHoles(PosTree startPosTree, PosTree endPosTree) {
    if (startPosTree.getOpenStartTrue() > endPosTree.getOpenStartTrue()) {
      PosTree tmp = startPosTree;
      startPosTree = endPosTree;
      endPosTree = tmp;
    }
    PosTree last = endPosTree.getLastLeaf();
    while (startPosTree != last) {
      if (!last.visible && last.canBeVisible && !last.suppressedByParent) {
        return false;
      }
      last = last.getPreviousNode();
    }
    return true;
  }
  
  /**
   * Decides whether pBegin to pEnd is a complete fragment. Two text ends must be the same node; a
   * text start must begin at its node's opening start and a text end must finish at its close end;
   * otherwise the selected text is parsed against the owner document and accepted only if it
   * yields child nodes, and any parse error means rejection.
   */
  private boolean checkSelection(int pBegin, int pEnd) {
    PosTree b = (PosTree.getPosTree(owner.m_document.posTree, pBegin));
    PosTree e = (PosTree.getPosTree(owner.m_document.posTree, pEnd-1));
    if (e.node.getNodeType() == Node.TEXT_NODE && b.node.getNodeType() == Node.TEXT_NODE)
      return b == e;
    if (b.node.getNodeType() == Node.TEXT_NODE && b.getOpenStart() < pBegin) return false; 
    if (e.node.getNodeType() == Node.TEXT_NODE && e.getCloseEnd() > pEnd) return false;
    try {
      Node n = (new XMLParser().parseString(owner.m_document.posTree.node.getOwnerDocument(),owner.getSelectedText(),null));
      return n.hasChildNodes();
    } catch (Exception x) {return false;}
  }

  /**
   * Widens the selection to whole nodes by taking the path entries at the first depth where the
   * start and end paths differ, or at the last depth of the shorter path. It selects from the
   * smaller true opening start to the larger true close end and announces the node at the new
   * start; if a hidden position lies between them, it shows an error dialog and drops back to a
   * caret at pBegin.
   */
  private void correctSelection(int pBegin, int pEnd) {
    PosTree b = (PosTree.getPosTree(owner.m_document.posTree, pBegin));
    PosTree e = (PosTree.getPosTree(owner.m_document.posTree, pEnd-1));
    if (!owner.m_caret.isMovingLeft() && pEnd == owner.getCaretPosition() && (e.getOpenStartTrue() == pEnd || e.getCloseStart() == pEnd))
      e = (PosTree.getPosTree(owner.m_document.posTree, pEnd-1));

    // A selection within a single non-element node is left unchanged.
    if (b == e && b.node.getNodeType() != Node.ELEMENT_NODE) return;
    PosTree[] path1 = b.getPath();
    PosTree[] path2 = e.getPath();
    int i = 0;
    int l = Math.min(path1.length,path2.length);
    for (;i < l-1;i++) {
      if (path1[i] != path2[i]) break;
    }
    PosTree po  = (path1[i].getOpenStartTrue() < path2[i].getOpenStartTrue()) ? path1[i] : path2[i];

    if (!checkSelectedNodesForHoles(path1[i],path2[i])) {
      JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
        "Because of system limitations this selection\n cannot be performed from this location.\n Please try using the tree panel!",
        "Incompatible selection", JOptionPane.ERROR_MESSAGE);
      owner.setCaretPosition(pBegin);
      return;
    }
    owner.setSelectionStart(Math.min(path1[i].getOpenStartTrue(), path2[i].getOpenStartTrue()));
    owner.setSelectionEnd(Math.max(path1[i].getCloseEndTrue(), path2[i].getCloseEndTrue()));
    owner.getCaret().moveDot(owner.getSelectionEnd());
    owner.selectEl = false;
      
    Hashtable pars = new Hashtable();
    pars.put("NODE", PosTree.getPosTree(owner.m_document.posTree,owner.getSelectionStart()).node);
    ClarkEvent evt2 = new ClarkEvent(ClarkEvent.MESSAGE_SELECTED, owner.docID, 0, true, owner.m_document, pars);
    ClarkEditor.EVENT_MANAGER.topicPublish(evt2);
  }
  
  /**
   * Collects the start node, then each following position in document order whose close end is at
   * or before endIndex, stopping before the document's last visible position.
   */
  private void retrieveSelectedNodes(PosTree startPoint,int endIndex) {
    selectedNodes = new LinkedList();
    selectedNodes.add(startPoint.node);
    PosTree nextPos = startPoint.getNextNode();
    while (nextPos != null && nextPos != owner.m_document.getLastVisible() && nextPos.getCloseEnd() <= endIndex) {
      selectedNodes.add(nextPos.node);
      nextPos = nextPos.getNextNode();
    } 
  }


  /**
   * Publishes the collected nodes as CHANGE_PARENT children, the same event processTriggerEvent
   * sends after splitting text.
   */
  private void publishSelection() {
    Hashtable pars = new Hashtable();
    pars.put("CHILDREN", selectedNodes);
    ClarkEvent evt = new ClarkEvent(ClarkEvent.CHANGE_PARENT, owner.docID, 0, true, owner.m_document, pars);
    ClarkEditor.EVENT_MANAGER.topicPublish(evt);
  }

}
