/*
 * Exposes the attributes of one element as name and value rows and keeps them in step with editor
 * events. It subscribes to selection, frame activation and attribute change events and ignores any
 * whose owner is not the current document. Each of these reloads through setElement, which also
 * sets the table's enabled state and colour. Edits to the value column are not applied directly:
 * they are recorded for undo and published as a change request, and the table reloads when an
 * attribute change for the shown element comes back.
 */
package clark.editor.XMLTable;

import clark.editor.ClarkEditor;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.events.TopicPublisher;
import clark.events.TopicSubscriber;
import clark.w3c.dom.Attr;
import clark.w3c.dom.Element;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;

import java.awt.Color;
import java.util.Hashtable;

import javax.swing.table.AbstractTableModel;

public class XMLTableModel extends AbstractTableModel implements TopicSubscriber, TopicPublisher
{
    Element    m_xmlElement = null;
    NamedNodeMap m_elementAttrs;
    /**
     * Cached by setElement; editability and getValueAt use it, while getRowCount reads the live
     * map length once the cached count is nonzero.
     */
    int        m_attribCount;
    XMLTable    parent;

    public XMLTableModel(XMLTable xmlTable)
    {
        super();
        parent = xmlTable;
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.EDITOR_ELEMENT_SEL_CHANGE, this, null);
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.XMLFRAME_ACTIVATED, this, null);
        ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.XML_ATTR_CHANGE, this, null);
    }


    public void    setElement(Element xmlElement)
    {
        m_xmlElement = xmlElement;
        // Any edit in progress is cancelled before the element changes, so a half-typed value is
        // not written into a row of the new element.
        if (parent.getCellEditor() != null)
            parent.getCellEditor().cancelCellEditing();
        if (m_xmlElement != null) {
            m_elementAttrs = m_xmlElement.getAttributes();
            m_attribCount = m_elementAttrs!=null ? m_elementAttrs.getLength() : 0;
            parent.setEnabled(true);
            parent.setBackground(Color.white);
        } else {
            m_attribCount = 0;
            m_elementAttrs = null;
            parent.setEnabled(false);
            parent.setBackground(Color.lightGray);
        }
        fireTableDataChanged();
    }

    public void    refreshTable()
    {
        setElement(m_xmlElement);
    }

    public String    getColumnName(int column)
    {
        switch (column){
            case 0:    return    "Attribute";
            case 1:    return    "Value";
         default:    return    "";
        }
    }

    public Class    getColumnClass(int columnIndex)
    {
        return String.class;
    }

    public int    getColumnCount()
    {
        return 2;
    }

    public int    getRowCount()
    {
        // An element with no attributes, or no element at all, still gets one row, whose cells
        // read as blank and cannot be edited.
        if (m_elementAttrs==null || m_attribCount==0)
        {
            return 1;
        }
        else
        {
            return m_elementAttrs.getLength();
        }
    }

    public Object    getValueAt(int row, int column)
    {
        if (m_attribCount == 0)
            return "";
        Node            node;
        node = m_elementAttrs.item(row);
        if (node == null)
            return "";

        switch (column) {
            case 0:
                return node.getNodeName();
            case 1:
                return node.getNodeValue();
            default:
                return "";
        }
    }


    public boolean    isCellEditable(int row, int column)
    {
        if (m_xmlElement == null) return false;
        return (column == 1 && row < m_attribCount);
    }

    public void    setValueAt(Object value, int row, int column)
    {
        if (column==0 || row>=m_attribCount)
            return;
        Attr attr = (Attr)m_elementAttrs.item(row);
        // Committing an unchanged value does nothing, so no empty undo step or event is produced.
        if (attr.getValue().equals(value))
            return;
        UndoManager undoSupport = ClarkEditor.MEMORY.getDocumentUndo(ClarkEditor.MEMORY.getCurrent());
        // Old and new text are stored as a removal and insertion pair, then marked as one
        // replacement so undo restores the old value in one step.
        undoSupport.putTextChange(attr, attr.getValue(),0,true);
        undoSupport.putTextChange(attr, value.toString(), 0, false);
        undoSupport.setLastTextChangeEventAsReplacement();
        Hashtable ht = new Hashtable();
        ht.put("ATTR", attr);
        ht.put("NODE", m_xmlElement);
        ht.put("VALUE", value);
        ClarkEvent ce = new ClarkEvent(ClarkEvent.ATTR_CHANGE_REQUEST,
                        ClarkEditor.MEMORY.getCurrent(),
                        0,
                        true,
                        this,
                        ht);
        ClarkEditor.EVENT_MANAGER.topicPublish(ce);
    }

    public void topicOnMessage(ClarkEvent event) {
        // Events owned by other documents are ignored, so the table only follows the current
        // document.
        if (!event.getOwner().equals(ClarkEditor.MEMORY.getCurrent()))
            return;
        switch(event.getType()) {
        case ClarkEvent.EDITOR_ELEMENT_SEL_CHANGE:
            if (parent.isEditing())
                parent.getCellEditor().cancelCellEditing();
            Node node = (Node)event.dataGet("NODE");
            if (node.getNodeType() == Node.ELEMENT_NODE)
                setElement((Element)node);
            else
                setElement(null);
            break;

        case ClarkEvent.XML_ATTR_CHANGE:
            // Only a change to the element on show reloads the table; it also marks the current
            // document modified.
            if (getCurrentElement() == (Element)event.dataGet("ELEMENT")){
                setElement(getCurrentElement());
                ClarkEditor.MEMORY.setCurrentModified(true);
            }
            break;

        case ClarkEvent.XMLFRAME_ACTIVATED:
            Node nodeCur = ClarkEditor.MEMORY.getCurrentDocNode(event.getOwner());
            // A current node that is not an element leaves the table empty; the model reloads only
            // when the node differs from the one shown.
            if (nodeCur!=null && nodeCur.getNodeType()!=Node.ELEMENT_NODE) nodeCur=null;
            if (nodeCur!=getCurrentElement())
                setElement((Element)nodeCur);
            break;
        }
    }



    public void    topicHandleResponse(ClarkEvent event, ClarkEvent response) {
    }


    public Element    getCurrentElement()
    {
        return m_xmlElement;
    }
}
