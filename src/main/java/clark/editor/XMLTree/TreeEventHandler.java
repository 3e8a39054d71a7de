/*
 * Applies edit, selection and frame events from the editor's event manager to the XML tree view
 * and the DOM behind it. The constructor subscribes one instance to the event topics, and
 * topicOnMessage then dispatches on the event type. Edit events change the DOM through the
 * desktop's active tree model, re-run validation through Validator and the document's Errors, mark
 * the current document modified and notify the tree. Selection and frame events move the tree
 * selection or reset toolbar and menu state. Some cases publish further events, such as a deletion
 * or a selection, through the same event manager that delivers events here, and shared
 * per-document state is read from ClarkEditor.MEMORY by the event owner or the current document
 * id.
 */
package clark.editor.XMLTree;

import clark.common.DOMUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.MenuBar;
import clark.editor.ToolBarM;
import clark.editor.XMLMessage.XMLMessage;
import clark.editor.XMLText.XMLTextDocument;
import clark.editor.undo.UndoEntry;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.events.TopicPublisher;
import clark.events.TopicSubscriber;
import clark.validator.Errors;
import clark.validator.Validator;
import clark.w3c.dom.Attr;
import clark.w3c.dom.CharacterData;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.debugger.XPathDebugger;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;

import javax.swing.tree.TreePath;

/**
 * TreeEventHandler handles events that are related to the tree.
 * It subscribes the following topics:
 * <OL>
 * <LI>2001</LI>
 * <LI>2002</LI>
 * <LI>2004</LI>
 * <LI>2007</LI>
 * <LI>2008</LI>
 * <LI>2009</LI>
 * <LI>2010</LI>
 * <LI>2011</LI>
 * <LI>2012</LI>
 * <LI>2013</LI>
 * <LI>2017</LI>
 * <LI>2018</LI>
 * <LI>2019</LI>
 * <LI>2020</LI>
 * <LI>2022</LI>
 * <LI>2023</LI>
 * <LI>2024</LI>
 * <LI>2025</LI>
 * <LI>2028</LI>
 * </OL>
 *
 * @see clark.events.ClarkEvent
 */

public class TreeEventHandler implements TopicSubscriber, TopicPublisher {

    /**
     * Desktop holding the tree frames; every case reaches the model, tree and selection through
     * it, most of them through its active model and active tree rather than the tree of the event
     * owner.
     */
    private XMLTreeDesktop desktop;

    /**
     * Subscribes once per case of the switch in topicOnMessage, 19 topics in all, each with a null
     * third argument, then keeps the desktop.
     */
    public TreeEventHandler(XMLTreeDesktop desktop) {
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.XML_ELEMENT_DELETE, this, null);
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.XML_SINGLE_ELEMENT_DELETE, this, null);
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.XML_TEXT_CHANGE, this, null);
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.XML_INSERT_NEW_TEXT_NODE, this, null);
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.MESSAGE_SELECTED, this, null);
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.XML_INSERT_TAG_IN_TEXT, this, null);
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.ERROR_MESSAGE, this, null);
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.ATTR_CHANGE_REQUEST, this, null);
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.ADD_ATTRIBUTE, this, null);
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.REMOVE_ATTRIBUTE, this, null);
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.INSERT_NEW_TAG_IN_TREE, this, null);
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.XMLFRAME_ACTIVATED, this, null);
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.LAST_FRAME_CLOSED, this, null);
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.LAST_FRAME_FOR_DOCUMENT_CLOSED, this, null);
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.CHANGE_PARENT, this, null);
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.UNDO_INSERT_NODE, this, null);
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.UNDO_DELETE_NODE, this, null);
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.UNDO_REPLACE_NODE, this, null);
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.XML_INSERT_SUBTREE, this, null);
        this.desktop = desktop;
    }

    //~ Methods ................................................................

    /** handles events. */
    public void topicOnMessage(ClarkEvent event) {
        // The whole switch is one block, so variables declared in an early case, such as
        // removedNode, parent, text, doc and tree, stay in scope for later cases, which assign
        // them before reuse; an event type without a case passes through and is ignored.
        switch (event.getType()) {
        case ClarkEvent.XML_ELEMENT_DELETE: // EL_DELETED

            Node removedNode = (Node) event.dataGet("ELEMENT");
            Node parent = removedNode.getParentNode();

            // The parent and the model index are taken before removeChild, while the node still
            // sits in the tree that the removal notice has to describe.
            int removedChildrenIndices[] = new int[1];
            Node removedChildren[] = new Node[1];
            removedChildrenIndices[0] =
                    desktop.getActiveModel().getIndexOfChild(parent,
                            removedNode);
            removedChildren[0] = removedNode;

            // An index of -1 means the model does not show the node under that parent; the event
            // is then dropped before the DOM, the errors or the modified flag are touched.
            if (removedChildrenIndices[0] == -1) {
                return;
            }

            parent.removeChild(removedNode);
            // DTD and Errors are looked up for the event owner, not the current document, so the
            // ID and error records updated belong to the document the node was removed from.
            DTD dtd_del =
                    ClarkEditor.MEMORY.getDocumentDTD(event.getOwner());
            Errors errors_del =
                    ClarkEditor.MEMORY.getDocumentErrors(event.getOwner());
            // Error bookkeeping for the removed subtree is updated through fixIDs and
            // removeFromErrors before the tree is notified of the removal.
            errors_del.fixIDs(removedNode, false, true, dtd_del);
            errors_del.removeFromErrors(removedNode, true);
            // The notice carries the parent's path plus one-element index and child arrays, which
            // is how a single removal is reported to fireTreeNodeRemoved.
            desktop.getActiveModel().fireTreeNodeRemoved(this,
                    DOMUtils.getPath(parent), removedChildrenIndices,
                    removedChildren);
            ClarkEditor.MEMORY.setCurrentModified(true);
            break;

        case ClarkEvent.XML_TEXT_CHANGE: //event

            // event CHARACTER_DATA_MODIFIED
            ClarkEditor.MEMORY.setCurrentModified(true);
            CharacterData selectedData =
                    (CharacterData) event.dataGet("NODE");
            String text = (String) event.dataGet("TEXT");

            // The modified flag above is set first, so it holds on both branches. Non-empty text
            // replaces the character data in place and the tree is told the node changed; an empty
            // string instead publishes XML_ELEMENT_DELETE with the node under ELEMENT, so the
            // first case does the removal.
            if (text.length() > 0) {
                selectedData.setData(text);
                parent = selectedData.getParentNode();

                removedNode = selectedData;
                removedChildrenIndices = new int[1];
                removedChildrenIndices[0] =
                        desktop.getActiveModel().getIndexOfChild(parent,
                                selectedData);
                removedChildren = new Node[1];
                removedChildren[0] = removedNode;
                // A node the model cannot find under its parent keeps its new text, but no change
                // notice is fired.
                if (removedChildrenIndices[0] == -1) {
                    return;
                }

                desktop.getActiveModel().fireTreeNodeChanged(this,
                        DOMUtils.getPath(parent), removedChildrenIndices,
                        removedChildren);
            } else {
                // The deletion event reuses the owner of the incoming event, so the first case
                // looks up that document's DTD and errors.
                Hashtable events1 = new Hashtable();
                events1.put("ELEMENT", selectedData);

                ClarkEvent ev1 =
                        new ClarkEvent(ClarkEvent.XML_ELEMENT_DELETE, event.getOwner(), 0, true,
                                this, events1);
                ClarkEditor.EVENT_MANAGER.topicPublish(ev1);
            }

            break;

        case ClarkEvent.XML_INSERT_NEW_TEXT_NODE:

            // the event data was changed
            // make new text child
            // text of the new node
            text = (String) event.dataGet("TEXT");
            // Empty text creates nothing: the case returns before any lookup, validation or
            // modified flag.
            if (text.length() == 0) {
                return;
            }

            // parent text node is in
            parent = (Node) event.dataGet("PARENT");
            // parent and sibling
            Node leftNode = (Node) event.dataGet("LEFT_SIBLING");
            // At least one of PARENT and LEFT_SIBLING must be given; when only the sibling is
            // present, its parent is used.
            if ((parent == null) && (leftNode == null)) {
                return;
            }
            // ind is the insert position: 0 makes the text the first child, otherwise it is one
            // past the left sibling, e.g. a sibling at index 2 puts the new text at index 3.
            int ind = 0;
            if (leftNode != null) {
                if (parent == null) {
                    parent = leftNode.getParentNode();
                }
                ind = desktop.getActiveModel().getIndexOfChild(
                        parent, leftNode) + 1;
            }
            // The text reaches insertNewNode with a #PCDATA prefix, the same form the
            // tag-insertion case uses for its text pieces.
            Node newChild =
                    desktop.getActiveModel().insertNewNode(parent,
                            "#PCDATA" + text, ind);

            // Validation uses the current document's DTD name and doctype, and parent is cast to
            // Element, so the parent has to be an element here.
            Long newDocId = ClarkEditor.MEMORY.getCurrent();
            String dtdName =
                    ClarkEditor.MEMORY.getDocumentDTDName(newDocId);
            String doctype =
                    ClarkEditor.MEMORY.getDocumentDoctype(newDocId);

            Errors newErrors = Validator.getCurrentErrors();
            Validator.checkElement((Element) parent, dtdName, doctype,
                    newErrors);
            // While XMLMessage.lockEvents is set the parent is still checked, but the resulting
            // errors are not published.
            if (!XMLMessage.lockEvents) {
                Validator.publishNewErrors(newErrors);
            }
            ClarkEditor.MEMORY.setCurrentModified(true);

            // Undo is recorded only when SINGLE is present and true; undoCompleted closes the
            // entry at once, making this insertion a single undo step.
            Boolean publish =
                    (Boolean) event.dataGet("SINGLE");
            if (publish != null) {
                if (publish.booleanValue()) {
                    UndoManager undoer =
                            ClarkEditor.MEMORY.getDocumentUndo(newDocId);
                    undoer.putEvent(UndoEntry.INSERT, newChild);
                    undoer.undoCompleted();
                }
            }
            break;

        case ClarkEvent.MESSAGE_SELECTED: // EL_SELECTED = 2007;
            // For an attribute node, the path is built from what getParentNode returns instead of
            // the attribute itself.
            Node node = (Node) event.dataGet("NODE");
            if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                node = node.getParentNode();
            }
            // KEEP_SELECTION counts as set whenever the key is present, whatever its value.
            boolean keepSelection =
                    (event.dataGet("KEEP_SELECTION") == null ? false : true);

            XMLTree tree =
                    desktop.getTreeForDoc(event.getOwner());
            // the old selection stays only for an SVG frame that keeps the selection
            if (ClarkEditor.clarkFrame.getSVGFrame(event.getOwner()) != null
                    && keepSelection) {
            } else {
                // The old selection is cleared unless the owner has an SVG frame and
                // KEEP_SELECTION is set; with KEEP_SELECTION but no SVG frame, the selection is
                // cleared yet the node is still added rather than set.
                tree.clearSelection();
            }

            // Scroll correction is switched on before the selection changes; addSelectionPath
            // extends the selection while setSelectionPath replaces it.
            tree.enableScrollCorrection();
            if (keepSelection) {
                tree.addSelectionPath(new TreePath(DOMUtils.getPath(node)));
            } else {
                tree.setSelectionPath(new TreePath(DOMUtils.getPath(node)));
            }

            // only if not external
            if (event.dataGet("IS_EXTERNAL") == null) {
                // Only the presence of IS_EXTERNAL is tested, so any value under that key, even
                // false, stops propagation.
                desktop.propagateSelection(node, event.getOwner());
            }

            break;

        case ClarkEvent.ERROR_MESSAGE: // ERRORS_UPDATED = 2008;
            // A document with no tree on the desktop is skipped; otherwise the tree takes the
            // published Errors and repaints.
            tree = desktop.getTreeForDoc(event.getOwner());
            if (tree != null) {
                tree.setErrors((Errors) event.dataGet("ERRORS"));
                tree.repaint();
            }

            break;

        case ClarkEvent.XML_INSERT_TAG_IN_TEXT: // INSERT_COMPLEX_TAG =  2009;

            // the element, its left string, the string that should stay
            // the right thing
            Node theNode = (Node) event.dataGet("NODE");
            // TagChooser receives only the lengths of the LEFT, MIDDLE and RIGHT pieces plus the
            // node's index, and a null or blank answer cancels the case before any change is made.
            String leftSibling = (String) event.dataGet("LEFT");
            String rightSibling = (String) event.dataGet("RIGHT");
            String middleSibling = (String) event.dataGet("MIDDLE");

            // locate the places of the siblings, modify them, create a new node
            Node parent_tag = theNode.getParentNode();
            int childIndex =
                    desktop.getActiveModel().getIndexOfChild(parent_tag,
                            theNode);
            TagChooser chooser =
                    new TagChooser(parent_tag, leftSibling.length(),
                    middleSibling.length(), rightSibling.length(),
                    childIndex);

            // get the new tag
            String newTag = chooser.showDialog(null);
            if ((newTag == null) || (newTag.trim().length() == 0)) {
                return;
            }

            // the textnode is deleted
            Long doc = ClarkEditor.MEMORY.getCurrent();
            // Undo is optional: without an UndoManager for the document the edits still run, just
            // unrecorded. Each deletion and insertion below is logged in the order it happens, and
            // undoCompleted closes them into one step.
            UndoManager undo = ClarkEditor.MEMORY.getDocumentUndo(doc);
            if (undo != null) {
                undo.putEvent(UndoEntry.DELETE_SINGLE, theNode);
            }
            // childIndex tracks where the next piece goes. For pieces "ab", "cd", "ef" with the
            // text at index 3: the text node is deleted, "ab" goes to 3, the new tag to 4, "cd"
            // into the tag at 0 and "ef" to 5; with an empty left piece the tag takes 3 and "ef"
            // 4.
            desktop.getActiveModel().deleteNode(theNode);

            if (leftSibling.length() > 0) {
                // keep the left sibling
                newChild =
                        desktop.getActiveModel().insertNewNode(parent_tag,
                                "#PCDATA" + leftSibling, childIndex);
                // increase the counter
                childIndex++;

                if (undo != null) {
                    undo.putEvent(UndoEntry.INSERT_SINGLE, newChild);
                }
            }
            // The string <!--> asks for a comment instead of an element; it is created from the
            // parent's owner document with a single space as content and placed with insertNode
            // rather than insertNewNode.
            if (newTag.equals("<!-->")) {
                newChild = parent_tag.getOwnerDocument().createComment(
                        " ");
                desktop.getActiveModel().insertNode(newChild, parent_tag,
                        childIndex);
            } else {
                newChild = desktop.getActiveModel().insertNewNode(
                        parent_tag, newTag, childIndex);
            }

            if (undo != null) {
                undo.putEvent(UndoEntry.INSERT_SINGLE, newChild);
            }
            if (middleSibling.length() > 0) {
                // the middle text goes inside the new node
                Node textChild =
                        desktop.getActiveModel().insertNewNode(newChild,
                                "#PCDATA" + middleSibling, 0);
                if (undo != null) {
                    undo.putEvent(UndoEntry.INSERT_SINGLE, textChild);
                }
            }

            // childIndex moves past the new node whether or not a left piece was inserted, so the
            // right piece lands directly after the new node.
            childIndex++;
            if (rightSibling.length() > 0) {
                // keep the right sibling
                Node textChild =
                        desktop.getActiveModel().insertNewNode(parent_tag,
                                "#PCDATA" + rightSibling, childIndex);
                if (undo != null) {
                    undo.putEvent(UndoEntry.INSERT_SINGLE, textChild);
                }

            }
            if (undo != null) {
                undo.undoCompleted();
            }

            // check the parent for being valid
            dtdName = ClarkEditor.MEMORY.getDocumentDTDName(doc);
            // The parent is revalidated and its errors published regardless of
            // XMLMessage.lockEvents, unlike the text-node insertion and subtree cases.
            doctype = ClarkEditor.MEMORY.getDocumentDoctype(doc);
            newErrors = Validator.getCurrentErrors();
            Validator.checkElement((Element) parent_tag, dtdName, doctype,
                    newErrors);
            Validator.publishNewErrors(newErrors);

            // A MESSAGE_SELECTED event for the new node is published so the selection moves to it;
            // this handler is subscribed to that topic as well.
            Hashtable h = new Hashtable();
            h.put("NODE", newChild);
            ClarkEvent ev =
                    new ClarkEvent(ClarkEvent.MESSAGE_SELECTED, event.getOwner(), 0, true,
                    this, h);
            ClarkEditor.EVENT_MANAGER.topicPublish(ev);
            ClarkEditor.MEMORY.setCurrentModified(true);

            break;

        case ClarkEvent.XML_SINGLE_ELEMENT_DELETE: //EL_REMOVED = 2010;
            // get the removed element node
            Node rNode = (Node) event.dataGet("NODE");
            // this is used in merging...
            Object hold = event.dataGet("HOLD_MERGE");

            // removeNode gets true as its second argument only when HOLD_MERGE is absent; an event
            // carrying that key, with any value, gets false.
            desktop.getActiveModel().removeNode(rNode, (hold == null));
            ClarkEditor.MEMORY.setCurrentModified(true);

            break;

        case ClarkEvent.ATTR_CHANGE_REQUEST: //ATTRIBUTE_CHANGED = 2011;
            // removedNode here is the element that owns the attribute, reusing the variable
            // declared in the first case.
            removedNode = (Node) event.dataGet("NODE");
            Attr node11 = (Attr) event.dataGet("ATTR");
            String value = (String) event.dataGet("VALUE");
            doc = ClarkEditor.MEMORY.getCurrent();
            DTD dtd11 = ClarkEditor.MEMORY.getDocumentDTD(doc);

            // The old value is saved before setValue so that removeID can be given the value the
            // attribute held before the change.
            String oldValue = node11.getValue();

            // With a DTD, entity references in the value are expanded before storing; without one
            // the text is stored as given and no validation follows.
            if (dtd11 != null) {
                node11.setValue(dtd11.expandEntities(value));
            } else {
                node11.setValue(value);
            }

            if (dtd11 != null) {
                Errors errors = Validator.getCurrentErrors();
                // Errors recorded for this attribute are cleared, then rebuilt from its type: an
                // ID entry is moved from the old value to the new one, IDREF kinds are
                // re-registered, and each whitespace-separated token of an ENTITY kind that is not
                // declared adds one attribute error.
                errors.clear(node11);
                try {
                    switch (dtd11.getAttributeType(
                            removedNode.getNodeName(),
                            node11.getName())) {
                    case 2: // ID
                        errors.removeID(node11, oldValue);
                        errors.putID(node11);
                        break;
                    case 3:
                    case 4: // IDREF / IDREFS
                        errors.removeIDRef(node11);
                        errors.putIDRef(node11);
                        break;

                    case 8:
                    case 9: // ENTITY / ENTITIES
                        StringTokenizer tokenizer1 =
                                new StringTokenizer(node11.getValue());
                        while (tokenizer1.hasMoreTokens()) {
                            String entityName = tokenizer1.nextToken();
                            if (!dtd11.isEntityDeclared(entityName)) {
                                String message =
                                        "Entity '"
                                        + entityName
                                        + "' not declared (in attribute '"
                                        + node11.getName()
                                        + "') !";
                                errors.putAttrError(node11, message);
                            }
                        }
                    }

                    // The value is also checked against the DTD whatever its type; an exception
                    // from the type lookup or these checks is dropped, and the errors gathered so
                    // far are still published.
                    String err =
                            dtd11.isValidValueForAttribute(
                            removedNode.getNodeName(),
                            node11.getName(), node11.getValue());
                    if (err != null) {
                        errors.putAttrError(node11, err);
                    }

                } catch (Exception e) {}

                Validator.publishNewErrors(errors);
            }

            // The change notice is fired only when the element is found in the model under its
            // parent; the selection and repaint below happen either way.
            removedChildrenIndices = new int[1];
            removedChildren = new Node[1];
            removedChildrenIndices[0] =
                    desktop.getActiveModel().getIndexOfChild(
                            removedNode.getParentNode(), removedNode);
            removedChildren[0] = removedNode;

            if (removedChildrenIndices[0] != -1) {
                desktop.getActiveModel().fireTreeNodeChanged(this,
                        DOMUtils.getPath(removedNode.getParentNode()),
                        removedChildrenIndices, removedChildren);
            }

            TreePath selPath =
                    new TreePath(DOMUtils.getPath(removedNode));
            desktop.getActiveTree().setSelectionPath(selPath);

            // Requests sent by an XMLTextDocument are not repainted here; all others repaint the
            // element.
            if (!(event.getSender() instanceof XMLTextDocument)) {
                desktop.getActiveModel().repaintNode(removedNode);
            }
            ClarkEditor.MEMORY.setCurrentModified(true);

            break;
        case ClarkEvent.ADD_ATTRIBUTE: //ADD_ATTRIBUTE;
            removedNode = (Element) event.dataGet("NODE");
            String attrName = (String) event.dataGet("ATTRIBUTE");
            value = (String) event.dataGet("VALUE");

            // A missing VALUE aborts the addition with nothing changed, not even the modified
            // flag.
            if (value == null) {
                return;
            }
            doc = ClarkEditor.MEMORY.getCurrent();
            DTD dtd = ClarkEditor.MEMORY.getDocumentDTD(doc);
            doctype = ClarkEditor.MEMORY.getDocumentDoctype(doc);

            if (dtd != null) {
                value = dtd.expandEntities(value);
            }
            ((Element) removedNode).setAttribute(attrName, value);

            if (dtd != null) {
                Errors errors = Validator.getCurrentErrors();
                dtdName = ClarkEditor.MEMORY.getDocumentDTDName(doc);

                Validator.checkSingleElement((Element) removedNode, dtdName,
                        doctype, errors);
                // Errors are published only by an event that lacks NOT_LAST, letting a caller add
                // several attributes and publish after the last one.
                if (event.dataGet("NOT_LAST") == null) {
                    Validator.publishNewErrors(errors);
                }
            }

            removedChildrenIndices = new int[1];
            removedChildren = new Node[1];
            removedChildrenIndices[0] =
                    desktop.getActiveModel().getIndexOfChild(
                            removedNode.getParentNode(), removedNode);
            removedChildren[0] = removedNode;

            if (removedChildrenIndices[0] != -1) {
                desktop.getActiveModel().fireTreeNodeChanged(this,
                        DOMUtils.getPath(removedNode.getParentNode()),
                        removedChildrenIndices, removedChildren);
            }

            desktop.getActiveModel().repaintNode(removedNode);
            ClarkEditor.MEMORY.setCurrentModified(true);

            break;

        case ClarkEvent.REMOVE_ATTRIBUTE:
            removedNode = (Element) event.dataGet("NODE");
            String attName = (String) event.dataGet("ATTRIBUTE");
            doc = ClarkEditor.MEMORY.getCurrent();
            dtd = ClarkEditor.MEMORY.getDocumentDTD(doc);

            // The attribute is looked up by name and removed in one call; the returned node is
            // what the ID and error records are updated from.
            Attr node13 =
                    ((Element) removedNode).removeAttributeNode(((Element) removedNode)
                    .getAttributeNode(attName));

            if (dtd != null) {
                Errors errors = Validator.getCurrentErrors();
                errors.clear(node13);
                try {
                    switch (dtd.getAttributeType(
                            removedNode.getNodeName(),
                            node13.getName())) {
                    // Removal only drops the attribute's ID or IDREF entry, nothing is
                    // re-registered, and the element is then rechecked as a whole with
                    // checkSingleElement.
                    case 2: // ID
                        errors.removeID(node13);
                        break;
                    case 3:
                    case 4: // IDREF / IDREFS
                        errors.removeIDRef(node13);
                    }
                } catch (Exception e) {}

                Validator.checkSingleElement((Element) removedNode, ClarkEditor.MEMORY.getDocumentDTDName(doc), ClarkEditor.MEMORY.getDocumentDoctype(doc), errors);
                Validator.publishNewErrors(errors);

            }
            removedChildrenIndices = new int[1];
            removedChildren = new Node[1];
            removedChildrenIndices[0] =
                    desktop.getActiveModel().getIndexOfChild(
                            removedNode.getParentNode(), removedNode);
            removedChildren[0] = removedNode;

            if (removedChildrenIndices[0] != -1) {
                desktop.getActiveModel().fireTreeNodeChanged(this,
                        DOMUtils.getPath(removedNode.getParentNode()),
                        removedChildrenIndices, removedChildren);
            }

            desktop.getActiveModel().repaintNode(removedNode);

            ClarkEditor.MEMORY.setCurrentModified(true);
            break;

        case ClarkEvent.INSERT_NEW_TAG_IN_TREE: //ADD_TAG;

            // POSITION is optional and defaults to 0, making the tag the first child; this
            // insertion is neither validated nor recorded for undo here.
            String tag = (String) event.dataGet("TAG");

            int index;

            if (event.dataGet("POSITION") != null) {
                index = ((Integer) event.dataGet("POSITION")).intValue();
            } else {
                index = 0;
            }
            parent = (Node) event.dataGet("PARENT");

            desktop.getActiveModel().insertNewNode(parent, tag, index);

            ClarkEditor.MEMORY.setCurrentModified(true);

            break;

        case ClarkEvent.XMLFRAME_ACTIVATED: //NEW_DOC_PUBLISHED;

            // The simple-tag state is refreshed on every activation, but the tree work runs only
            // when OLD_DOCID is missing or names another document.
            Long oldDocID = (Long) event.dataGet("OLD_DOCID");

            ClarkEditor.clarkFrame.updateSimpleTags();
            doc = event.getOwner();

            // just if the doc was changed
            if ((oldDocID == null) || (!oldDocID.equals(doc))) {
                ClarkEditor.clarkFrame.treeDesktop.activateDocFrame(doc);
                tree =
                        ClarkEditor.clarkFrame.treeDesktop.getTreeForDoc(doc);
                theNode = ClarkEditor.MEMORY.getDocument(doc);
                Node lastWorked = ClarkEditor.MEMORY.getCurrentDocNode(doc);
                // The last worked node is restored only when the tree has nothing selected; with
                // no such node the document element is selected, replacing any selection.
                if (lastWorked != null) {
                    // there was something selected before
                    if (tree.getSelectionCount() == 0) {
                        tree.setSelectionPath(new TreePath(
                                DOMUtils.getPath(lastWorked)));
                    }
                } else if (lastWorked == null) {
                    tree.setSelectionPath(new TreePath(
                            DOMUtils.getPath(
                            ((Document) theNode).getDocumentElement())));
                }
            }

            break;

        case ClarkEvent.LAST_FRAME_FOR_DOCUMENT_CLOSED: //DOC_CLOSED;
            // With a DOCID, the XPath debugger is reset for that document when enabled, which
            // casts the message pane's view to XPathDebugger, and then the document is dropped
            // from memory and its frame removed; swapLoaded runs even when DOCID is missing.
            doc = (Long) event.dataGet("DOCID");
            if (doc != null) {
                if (ClarkEditor.SYSINFO.isXPathDebuggerEnabled()) {
                    ((XPathDebugger) ClarkEditor.clarkFrame.getMessageScrollPane().getViewport().getView()).resetDebugger(doc);

                }
                ClarkEditor.MEMORY.deleteDocument(doc);
                ClarkEditor.clarkFrame.treeDesktop.removeFrame(doc);
            }
            ClarkEditor.MEMORY.dtdManager.swapLoaded();

            break;

        case ClarkEvent.LAST_FRAME_CLOSED: // NO_VISIBLE_FRAMES;
            // With no frames left, the simple-tag and show-attributes toggles on toolbar and menu
            // are deselected and disabled, an ERROR_MESSAGE with an empty data table is published
            // for the owner, and the attribute table is cleared.
            ClarkEditor.clarkFrame.setTitle("CLaRK System");
            ToolBarM.simpleTags.setEnabled(false);
            MenuBar.simpleTags.setSelected(false);
            MenuBar.simpleTags.setEnabled(false);
            ToolBarM.showAttributes.setSelected(false);
            ToolBarM.showAttributes.setEnabled(false);
            MenuBar.showAttributes.setSelected(false);
            MenuBar.showAttributes.setEnabled(false);

            ev =
                    new ClarkEvent(ClarkEvent.ERROR_MESSAGE, event.getOwner(), 0, true,
                    this, new Hashtable());
            ClarkEditor.EVENT_MANAGER.topicPublish(ev);
            ClarkEditor.clarkFrame.m_xmlAttribTable.clear();

            break;
        case ClarkEvent.CHANGE_PARENT:
            // Builds one tree path per child in list order, then replaces the selection with
            // exactly those paths; an empty list leaves nothing selected.
            LinkedList children = (LinkedList) event.dataGet("CHILDREN");
            TreePath[] paths = new TreePath[children.size()];
            int i = 0;
            ListIterator iterator = children.listIterator();
            while (iterator.hasNext()) {
                paths[i] = new TreePath(
                            DOMUtils.getPath(
                            (Node) iterator.next()));
                i++;
            }
            desktop.getActiveTree().clearSelection();
            desktop.getActiveTree().addSelectionPaths(paths);
            break;

        case ClarkEvent.UNDO_INSERT_NODE:
            Node newParent = (Node) event.dataGet("PARENT");
            Node newChildNode = (Node) event.dataGet("NODE");
            // POSITION arrives as a Long in the undo events, unlike the Integer read by
            // INSERT_NEW_TAG_IN_TREE and XML_INSERT_SUBTREE, so the casts differ.
            desktop.getActiveModel().insertNode(newChildNode,
                    newParent, ((Long) event.dataGet("POSITION")).intValue());
            ClarkEditor.MEMORY.setCurrentModified(true);
            // The restored node is selected only when the document has no current node and the
            // owner is the active model's document.
            if ((ClarkEditor.MEMORY.getCurrentDocNode(event.getOwner()) == null) &&
                    (event.getOwner() ==
                    desktop.getActiveModel().
                    getDocIndex())) {
                desktop.getActiveModel().selectNode(
                        newChildNode, false);
            }

            break;
        case ClarkEvent.UNDO_DELETE_NODE:
            Hashtable events = new Hashtable();
            Node nodeToRemove = (Node) event.dataGet("NODE");
            // The closest node is found before the deletion is published, while the node is still
            // in place; it becomes the selection afterwards under the same condition as for an
            // undone insertion.
            Node newCurrent = DOMUtils.findClosestNode(nodeToRemove);
            events.put("ELEMENT", nodeToRemove);
            ev =
                    new ClarkEvent(ClarkEvent.XML_ELEMENT_DELETE, event.getOwner(), 0, true,
                    this, events);
            // The removal itself goes through XML_ELEMENT_DELETE, handled by the first case, and
            // the node's error entries are dropped once more afterwards.
            ClarkEditor.EVENT_MANAGER.topicPublish(ev);
            ClarkEditor.MEMORY.getDocumentErrors(event.getOwner()).removeFromErrors(nodeToRemove, true);
            ClarkEditor.MEMORY.setCurrentModified(true);
            if (
                    (ClarkEditor.MEMORY.getCurrentDocNode(event.getOwner())
                    == null) &&
                    (event.getOwner() == desktop.getActiveModel().
                    getDocIndex()
                    )
                    ) {
                desktop.getActiveModel().selectNode(newCurrent, false);
            }

            break;

        case ClarkEvent.UNDO_REPLACE_NODE: //NODE_REPLACED

            /**
             * Node to substitute for
             */
            Node newNode = (Node) event.dataGet("NODE");
            /**
             * newNode's parent.
             */
            Node newNodesParent = (Node) event.dataGet("PARENT");
            /**
             * newNode's position
             */
            int position = ((Long) event.dataGet("POSITION")).intValue();
            Errors docErrors = ClarkEditor.MEMORY.getDocumentErrors(event.getOwner());
            // The node currently at POSITION is the one being replaced; its error entries are
            // dropped only when it is an element, and a missing node is skipped.
            Node oldNode = newNodesParent.getChildNodes().item(position);
            if (oldNode != null && (oldNode.getNodeType() == Node.ELEMENT_NODE)) {
                docErrors.removeFromErrors(oldNode, true);
            }
            desktop.getActiveModel().replaceNode(newNode, newNodesParent, position);
            ClarkEditor.MEMORY.setCurrentModified(true);
            break;
        case ClarkEvent.XML_INSERT_SUBTREE: // NODES_SWAPPED

            Node swapper = (Node) event.dataGet("PARENT");
            Node swapped = (Node) event.dataGet("ROOT");
            // POSITION is an Integer here and is unboxed for insertNode.
            desktop.getActiveModel().insertNode(swapped, swapper,
                    (Integer) event.dataGet("POSITION"));
            Long doId = ClarkEditor.MEMORY.getCurrent();
            String dName = ClarkEditor.MEMORY.getDocumentDTDName(doId);
            String dType = ClarkEditor.MEMORY.getDocumentDoctype(doId);
            // The DTD is fetched by name with getDTD, not per document; IDs under the parent are
            // reconciled and the parent rechecked, with publication held back while
            // XMLMessage.lockEvents is set.
            DTD _dtd = ClarkEditor.MEMORY.getDTD(dName);
            Errors _errors = Validator.getCurrentErrors();
            _errors.fixIDs(swapper, true, true, _dtd);
            Validator.checkElement((Element) swapper, dName, dType, _errors);
            if (!XMLMessage.lockEvents) {
                Validator.publishNewErrors(_errors);
            }
            ClarkEditor.MEMORY.setCurrentModified(true);
            break;
        }

    }

    /**
     * Handles responses for events.
     * @param eventToHandle ClarkEvent, the request event.
     * @param response ClarkEvent, the response event.
     *
     */
    public void topicHandleResponse(ClarkEvent eventToHandle,
            ClarkEvent response) {
    }
}
