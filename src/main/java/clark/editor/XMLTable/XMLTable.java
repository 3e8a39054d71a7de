/*
 * Shows and edits the attributes of one element in a two-column table and turns user actions into
 * editor events. A right-click popup, the Enter key and handleCommand all lead into
 * actionPerformed. It asks for an attribute name and value, offering the DTD-declared names the
 * element lacks. It then publishes ADD_ATTRIBUTE or REMOVE_ATTRIBUTE events, records undo entries
 * and reloads the model. The model, created here and bound to this table, decides which element is
 * shown and whether the table is enabled or grayed; the static helpers read only the DTD and the
 * given element.
 */
package clark.editor.XMLTable;

import clark.common.ClarkDialog;
import clark.common.ClarkNewDialog;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.editor.KeyboardManager.KeyboardManager;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.editor.undo.UndoEntry;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.w3c.dom.Element;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;

import java.awt.Color;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumn;

/*
    Table showing the attributes of the currently selected element.
*/
public class XMLTable extends JTable implements ActionListener
{
    /**
     * Builds the model with a back reference to this table, then gives both columns a text-field
     * editor, though the model lets only the value column be edited. Column reordering is switched
     * off, so column 0 always holds names, which actionPerformed relies on when it reads the
     * selected rows.
     */
    public XMLTable()
    {
        super();
        setRowSelectionAllowed(true);
        XMLTableModel dataModel = new XMLTableModel(this);
        setModel(dataModel);

        getTableHeader().setReorderingAllowed(false);
        setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        enableEvents(500L);
        setRowHeight(20);
        TableColumn column = null;

        column = getColumnModel().getColumn(0);
        column.setCellEditor(new DefaultCellEditor(ClarkTextField.createTableField()));
        column = getColumnModel().getColumn(1);
        column.setCellEditor(new DefaultCellEditor(ClarkTextField.createTableField()));

        setBackground(Color.lightGray);
    }


    protected void processKeyEvent(KeyEvent event)
    {
        // Pressing Enter during an edit commits the value first, so the model's setValueAt runs
        // before the keyboard manager and the default table handling see the key.
        if (event.getKeyCode() == KeyEvent.VK_ENTER && isEditing())
            getCellEditor().stopCellEditing();
        KeyboardManager.check4keys(event);
        super.processKeyEvent(event);
    }



    protected void processMouseEvent(MouseEvent event)
    {
        // Called from processEvent!!!
        // Pop-up menu
        int    x;
        int    y;

        // With no element shown, every mouse event stops here, left clicks included, so the table
        // ignores the mouse entirely while empty.
        XMLTableModel tableModel = ((XMLTableModel)getModel());
        // popup handler
        if (tableModel.getCurrentElement() == null)
            return;

        if ((event.getModifiers()&MouseEvent.BUTTON3_MASK)>0) {
            x = event.getX();
            y = event.getY();
            Point    aPoint = event.getPoint();
            int        menuItemIndex = rowAtPoint(aPoint);
            JPopupMenu    popup = new JPopupMenu();

            JMenuItem mi = new JMenuItem("Add Attribute");
            mi.addActionListener(this);
            KeyStroke addAttr = ClarkEditor.shortcutManager.getKeyStroke("Add Attribute");
            if (addAttr!=null) mi.setAccelerator(addAttr);
            popup.add(mi);
            // Remove is offered only below the count of real attributes, so not over the blank row
            // the model shows for an element with none. A clicked row that is not selected is
            // added to the existing selection, so Remove acts on it together with any rows already
            // selected.
            if (menuItemIndex < ((XMLTableModel)getModel()).m_elementAttrs.getLength()) {
                if (!isRowSelected(menuItemIndex))
                    getSelectionModel().addSelectionInterval(menuItemIndex,menuItemIndex);
                JMenuItem mi1 = new JMenuItem("Remove Attribute");
                mi1.addActionListener(this);
                KeyStroke removeAttr = ClarkEditor.shortcutManager.getKeyStroke("Remove Attribute");
                if (removeAttr!=null) mi1.setAccelerator(removeAttr);
                popup.add(mi1);
            }
            popup.show(this,x,y);
        } else {
            super.processMouseEvent(event);
        }
    }


    public void actionPerformed(ActionEvent e) {
        if (!isEnabled()) return;
        if (e.getActionCommand().equals("Add Attribute")) {
            Long id = ClarkEditor.MEMORY.getCurrent();
            DTD dtd = ClarkEditor.MEMORY.getDocumentDTD(id);
            Element element = ((XMLTableModel)getModel()).getCurrentElement();
            LinkedList lst = getNewAttrs(element, dtd);
            Object[] items = lst.toArray();
            // The dialog lists the DTD-declared names the element lacks; a blank or cancelled
            // choice ends the action before anything is published.
            String s = new ClarkNewDialog(true, items, null, "Choose Attribute").showDialog(null);
            if (s == null || s.trim().length() == 0) return;
            s = s.trim();
            String str = getAttributeValue(element, s, dtd);
            // An empty value also aborts, so this path never publishes an attribute with an empty
            // value.
            if (str == null || str.length() == 0) return;
            Hashtable ht = new Hashtable();
            ht.put("NODE", element);
            ht.put("ATTRIBUTE", s);
            ht.put("VALUE", str);
            ClarkEvent ce = new ClarkEvent(ClarkEvent.ADD_ATTRIBUTE,
                            id,
                            0,
                            true,
                            (XMLTableModel)getModel(),
                            ht);
            ClarkEditor.EVENT_MANAGER.topicPublish(ce);

            ((XMLTableModel)getModel()).setElement(element);
            UndoManager undoSupport = ClarkEditor.MEMORY.getDocumentUndo(id);
            if (undoSupport!=null) {
                // The attribute node is looked up only after the event is published and the table
                // reloaded, so the undo entry records the attribute as it stands after the event's
                // handlers ran.
                undoSupport.putEvent(UndoEntry.INSERT_ATTR, element.getAttributeNode(s));
                undoSupport.undoCompleted();
            }
        } else if (e.getActionCommand().equals("Remove Attribute")) {
            int[] rowsIdx = getSelectedRows();
            if (rowsIdx==null || rowsIdx.length==0) return;
            Element element = ((XMLTableModel)getModel()).getCurrentElement();
            UndoManager undoSupport = ClarkEditor.MEMORY.getDocumentUndo(ClarkEditor.MEMORY.getCurrent());
            // Names are copied out of the table before any event is published, so a removal that
            // changes the element cannot shift which name a later selected row index points at.
            String[] names = new String[rowsIdx.length];
            int i;
            for (i=0; i<rowsIdx.length; i++)
                names[i] = (String)getModel().getValueAt(rowsIdx[i], 0);
            for (i=0; i<names.length; i++) {
                // Each undo entry is recorded before its removal event, while the attribute node
                // can still be fetched from the element; all entries are closed as one undo step
                // after the loop.
                if (undoSupport!=null) undoSupport.putEvent(UndoEntry.DELETE_ATTR, element.getAttributeNode(names[i]));
                Hashtable ht = new Hashtable();
                ht.put("NODE", element);
                ht.put("ATTRIBUTE", names[i]);
                ClarkEvent ce = new ClarkEvent(ClarkEvent.REMOVE_ATTRIBUTE,
                                ClarkEditor.MEMORY.getCurrent(),
                                0,
                                true,
                                (XMLTableModel)getModel(),
                                ht);
                ClarkEditor.EVENT_MANAGER.topicPublish(ce);
            }
            if (undoSupport!=null) {
                undoSupport.undoCompleted();
            }
            ((XMLTableModel)getModel()).setElement(element);
        }
    }


    /**
     * Beeps instead of acting when no element is shown, or when Remove is asked for with no
     * selected rows; otherwise runs the same code as the popup menu.
     */
    public void handleCommand(String cmdID) {
        if (((XMLTableModel)getModel()).getCurrentElement() != null) {
            if (cmdID.equals("Remove Attribute")) {
                int[] rowsIdx = getSelectedRows();
                if (rowsIdx==null || rowsIdx.length==0) {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }
            }
            actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmdID));
        } else
            Toolkit.getDefaultToolkit().beep();
    }



    // Returns the list of attributes which are defined in the dtd for this tag but
    // are not defined in the current element.
    public static LinkedList getNewAttrs(Element elem, DTD dtdReference) {
        // Any exception from the DTD lookup is swallowed, leaving an empty or partly filled list;
        // names keep the DTD's sorted order.
        LinkedList retAttrs = new LinkedList();
        NamedNodeMap map = elem.getAttributes();
        try {
            String[] allAttrs = dtdReference.getAttributesSorted(elem.getNodeName());
            for (int i = 0; i < allAttrs.length; i++) {
                if (map.getNamedItem(allAttrs[i]) == null)
                    retAttrs.add(allAttrs[i]);
            }
        } catch (Exception e) {
        }
        return retAttrs;
    }

    // Returns the intersection list of newAttrs for all nodes in the list.
    public static LinkedList getNewAttrsForNodes(LinkedList nodes, DTD dtdReference) {
        // Keeps the first element's list and removes from it, in place, every name missing from a
        // later element's list: new names {x,y,z} and {y,z,w} leave {y,z}. Non-element nodes are
        // skipped; an empty input gives an empty list, but input holding no element nodes returns
        // null.
        LinkedList attrs, resultAttrs =null;
        if (nodes.size() == 0) return new LinkedList();
        ListIterator li = nodes.listIterator();
        Node node;
        while (li.hasNext()) {
            node =(Node)li.next();
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;
            if (resultAttrs == null) { // first time
                attrs = getNewAttrs((Element)node, dtdReference);
                resultAttrs = attrs;
                continue;
            }
            attrs = getNewAttrs((Element)node, dtdReference);
            ListIterator rli = resultAttrs.listIterator();
            while (rli.hasNext())
                if (attrs.indexOf(rli.next()) == -1)
                    rli.remove();
        }
        return resultAttrs;
    }

    public static String getAttributeValue(Element elem, String attrName, DTD dtdReference) {
        String str=null;
        String stype = null;
        String str1 = null;
        // For an attribute the DTD does not declare, the user just types a free value; otherwise
        // the DTD's default and type shape the prompt.
        if (dtdReference.isAttributeDefined(elem.getTagName(), attrName)) {
            short iType;
            try {
                str1 = dtdReference.getAttributeDefault(elem.getNodeName(), attrName);
                iType = dtdReference.getAttributeType(elem.getNodeName(), attrName);
            } catch (Exception e) { return null; }
            // str keeps the raw default for the prompt label while str1 becomes the prefilled
            // value, emptied for #REQUIRED and #IMPLIED, which are keywords rather than values.
            str = str1;
            if (str1.equals("#REQUIRED") || str1.equals("#IMPLIED"))
                str1 = "";
            // A #FIXED attribute is not asked for; the text after the keyword is returned. For
            // #FIXED followed by two blanks and abc, n moves from 6 to 8 and abc is returned.
            if (str1.startsWith("#FIXED")){
                // skip the blanks after "#FIXED"
                int n=6;
                while(str1.charAt(n)==' ')n++;
                return str1.substring(n);
            }
            if (iType == 5) {
                // enumerated type: parse the "(a|b|c)" domain into a list of choices
                LinkedList lst = new LinkedList();
                String s = dtdReference.getAttributeDomain(elem.getNodeName(), attrName);
                // The leading parenthesis is dropped, then each name runs up to the next bar or
                // closing parenthesis. For (a|b|c): a is taken and s becomes b|c), then b, then c
                // is taken at the closing parenthesis and the loop breaks.
                s = s.substring(1);
                int n;
                while (!s.equals("")) {
                    n=1;
                    while (s.charAt(n)!='|' && s.charAt(n)!=')') n++;
                    lst.add(s.substring(0,n));
                    if (s.charAt(n)==')') break;
                    s = s.substring(n+1);
                }
                XMLTreeModelZ.sortStringList(lst);
                Object[] items = new Object[lst.size()];
                for (int i=0; i<lst.size(); i++) items[i] = lst.get(i);
                Object ret = JOptionPane.showInputDialog(
                            ClarkEditor.clarkFrame,
                            "Choose value for " + attrName + " : ",
                            "Value",
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            items,
                            items[0]);
                if (ret == null) return null;
                return ((String)ret).trim();
            } else {
                stype = dtdReference.getAttributeTypeText(elem.getNodeName(), attrName);
                // The prompt shows name, type text and raw default, and prefills the field with
                // the default value, blank for #REQUIRED or #IMPLIED.
                str = new ClarkDialog(ClarkEditor.clarkFrame, "Enter Attribute Value").showDialog("Attribute: '" + attrName + "' Type: " + stype + "  Default: " + str, str1);
                if (str==null) return null;
                return str.trim();
            }
        }
        else {
            str = new ClarkDialog(ClarkEditor.clarkFrame, "Enter Attribute Value").showDialog("Attribute: " + attrName);
            if (str==null) return null;
            return str.trim();
        }
    }


    /**
     * Showing no element disables and grays the table and leaves one blank row.
     */
    public void clear() {
        ((XMLTableModel)getModel()).setElement(null);
    }
}
