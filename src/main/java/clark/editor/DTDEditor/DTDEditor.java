/*
 * Modal dialog for creating, editing or viewing a DTD, with three tabbed tables for elements,
 * attributes and entities. The constructor builds one helper for table operations and another that
 * lays out the tabs, then blocks in setVisible until the dialog is disposed. actionPerformed
 * switches on the action command string to insert, delete, copy, paste, find, save or view rows.
 * Row actions work on the selected tab and the shared selectedRow index. Saving hands the whole
 * dialog to DTDEditorSave, which appends elements, attributes and entities to one buffer in that
 * order before writing it.
 */
package clark.editor.DTDEditor;

import clark.common.ClarkDialog;
import clark.common.UnifiedTableModel;
import clark.dtd.DTD;
import clark.dtd.DTDImpl;
import clark.editor.ClarkEditor;
import clark.fa.builder.PreProcess;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

public class DTDEditor extends JDialog implements ActionListener {
    /**
     * Tab kinds are numbered one above the tab index, so tab 0 is ELEMENTS; the Find action relies
     * on this by passing getSelectedIndex() + 1.
     */
    public static final int ELEMENTS = 1;
    public static final int ATTRIBUTES = 2;
    public static final int ENTITIES = 3;
    /**
     * Values for dtdMode; in this class only VIEW changes behaviour, in how a combo box change
     * loads attribute rows.
     */
    public static final int CREATE_NEW = 0;
    public static final int EDIT = 1;
    public static final int VIEW = 2;
    int maxX = 600;
    int maxY = 400;
    /**
     * Minimum column widths in pixels; the attributes table gives its third column maxX - 150 -
     * MAX_ELEMENT_SIZE, which is 600 - 150 - 110 = 340 with these values.
     */
    int MAX_ELEMENT_SIZE = 110;
    int MAX_ENTITY_SIZE = 110;
    int MAX_PI_SIZE = 110;
    int MAX_ATTR_SIZE = 130;
    public UnifiedTableModel MyTableM;
    JComboBox attrChooser;
    JTable ellTable;
    JTable attrResults;
    JTable entityInfo;
    JScrollPane elements;
    JScrollPane elChooseScroller;
    JScrollPane entities;
    JScrollBar currentScrollBar; 
    int currentTableRowCount;
    int scrollingConstant;
    JTabbedPane tabs;
    DTD dtd;
    /**
     * Row that insert, delete, paste and view act on; the entity insert can overwrite it so that
     * new rows stay out of the predefined block.
     */
    int selectedRow;
    String currentElement;
    LinkedList elementsList;
    LinkedList attributesList;
    LinkedList entitiesList;
    Vector entityStandart;
    /**
     * Maps each element name to the Vector of attribute rows shown for it; deleting an element
     * removes its entry by name, and the combo box handler installs the entry as the attribute
     * table's data.
     */
    Hashtable elementsHashtable = null;
    Vector attributePointer = null; 
    String dtdName;
    int dtdMode;
    boolean isUpdate;
    ///Find Facility
    int findMode = 0;
    int findColumn = DTDEditorFindDialog.NAME;
    Vector findResults;
    int findResultPosition = 0;
    Hashtable hFindedAttributes;	
    Vector vFindedAttributes;
	
    int findAttributesPosition = 0;
    ///Copy Paste Facility
    int[] selectedRows;
    /**
     * Tab index the clipboard rows came from; it starts at 0, so pasting into the elements tab
     * before any copy passes the tab check and then inserts nothing because copyVector is still
     * null.
     */
    int copyType = 0;
    Vector copyVector;
    boolean isTableDataChanged = true;
    DTDEditorInitialize dtdEditorInitialize;
    DTDEditorOperations dtdEditorOperations;
    
    /**Constructor for DTDEditor Objects */
    public DTDEditor(DTD dtd, int dtdMode, String dtdName) {
        // The dialog is owned by the main editor frame and is modal, so the frame is blocked while
        // the editor is open.
        super(ClarkEditor.clarkFrame, true);
        isUpdate = false;
        this.dtd = dtd;
        this.dtdMode = dtdMode;
        this.dtdName = dtdName;
        findResults = new Vector(); 
        // Closing the window is turned into the Cancel action, so it clears state the same way the
        // Cancel button does; the default close operation is disabled below so that only this
        // listener decides.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                actionPerformed(new ActionEvent(e.getWindow(), -1, "Cancel"));
            }
        });
        setDefaultCloseOperation(javax.swing.JFrame.DO_NOTHING_ON_CLOSE);
        // The operations helper is built before the initializer, and showEdit builds the tabs
        // before the dialog is shown.
        dtdEditorOperations = new DTDEditorOperations(this);
        dtdEditorInitialize = new DTDEditorInitialize(this);
        dtdEditorInitialize.showEdit();
        // Because the dialog is modal, this call returns only once the dialog is hidden or
        // disposed, so the constructor finishes only after the user saves or cancels.
        super.setVisible(true);
    }

    /**
     *Method for processing the action events in DTDEditor
     *@param event The Action Event
     */
    public void actionPerformed(ActionEvent event) {
        // Each command is tested with its own if and the strings differ, so one event runs at most
        // one branch; this one adds an empty row in the current tab at selectedRow.
        if(event.getActionCommand().equals("Insert row")) {
            switch(tabs.getSelectedIndex()) {
            case 0 :
                ((UnifiedTableModel)ellTable.getModel()).insertEmptyRow(selectedRow);
                break;
            case 1 :
                ((UnifiedTableModel)attrResults.getModel()).insertEmptyRow(selectedRow);
                break;
            case 2 :
                UnifiedTableModel m = (UnifiedTableModel)entityInfo.getModel();
//Carefull : the first five rows hold the predefined entities, new rows go after them
                if(selectedRow < 5) { 
                    // Any position inside the predefined block is clamped to 4; for example
                    // selectedRow 2 becomes 4, and the field keeps that value afterwards.
                    selectedRow = 4;
                }
                m.insertEmptyRow(selectedRow);
                break;
            }
        }
        if(event.getActionCommand().equals("Delete row")) {
            UnifiedTableModel m = null;
            int index = tabs.getSelectedIndex();
            String selected = null;
            switch(index) {
            case 0 :
                m = (UnifiedTableModel)ellTable.getModel();
                // The name in column 0 is read before the row is removed, because it is the key
                // used to drop the entry from the name lists below.
                selected = (String)m.getValueAt(selectedRow, 0);
                break;
            case 1 :
                m = (UnifiedTableModel)attrResults.getModel();
                selected = (String)m.getValueAt(selectedRow, 0);
                break;
            case 2 :
                m = (UnifiedTableModel)entityInfo.getModel();
                selected = (String)m.getValueAt(selectedRow, 0);
//Carefull : the first five rows hold the predefined entities, we do not permit to delete them
                if(selectedRow < 5) { 
                    return;
                }
                break;
            }
            int before = m.getRowCount();
            m.deleteRow(selectedRow);
            // A deleted element also leaves the attribute combo box and elementsHashtable, so its
            // attribute rows go with it.
            if(index == 0) { // Elements
                elementsList.remove(selected);
                attrChooser.removeItem(selected);
                elementsHashtable.remove(selected);
                if(before == 1) { //if table becomes empty we give it empty row
                    m.insertEmptyRow(selectedRow-1);
                }
            }
            if(index == 1) { // Attributes
                attributesList.remove(selected); 
                if(before == 1) { //if table becomes empty we give it empty row
                    m.insertEmptyRow(selectedRow-1);
                }
            }
            if(index == 2) { // Entities
                entitiesList.remove(selected); 
            }
        }
//Copy Paste Facilities
    if(event.getActionCommand().equals("Copy")) { //copy from table
        int tIndex = tabs.getSelectedIndex();

        UnifiedTableModel outerm = null;
        switch(tIndex) {
            case 0 :
                outerm = (UnifiedTableModel)ellTable.getModel();
                // The selected rows and copyType are remembered so that Paste can check it goes
                // back into the same kind of table.
                selectedRows = ellTable.getSelectedRows();
                copyType = 0;
                break;        
            case 1 :
                outerm = (UnifiedTableModel)attrResults.getModel();
                selectedRows = attrResults.getSelectedRows();
                copyType = 1;
                break;
            case 2 :
                outerm = (UnifiedTableModel)entityInfo.getModel();
                selectedRows = entityInfo.getSelectedRows();
                copyType = 2;
                break;
        }                
        // copyType 0: elements, 1: attributes, 2: entities
        copyVector = new Vector();
        // Each copied row gets an empty name followed by column 1, plus column 2 for attributes;
        // for example the attribute row (id, ID, #IMPLIED) is stored as ("", ID, #IMPLIED).
        for(int i=0; i< selectedRows.length; i++) {
            int row = selectedRows[i];
            Vector vCopyRow = new Vector();
            vCopyRow.add("");// name column is left empty in the copy
            vCopyRow.add((String)outerm.getValueAt(row,1));
            if(tIndex == 1)
                vCopyRow.add((String)(outerm.getValueAt(row,2)));
            copyVector.add(vCopyRow);
        }
    }
                    
    if(event.getActionCommand().equals("Paste")) {// paste in table
        UnifiedTableModel m = null;
        int tabType = tabs.getSelectedIndex();
        switch(tabType) {
            case 0 :// paste in elements table
                // The cast to DTDEditorTableModel assumes all three tables use that model class.
                m = (DTDEditorTableModel)ellTable.getModel();
                break;
            case 1 :// paste in attributes table
                m = (DTDEditorTableModel)attrResults.getModel();
                break;
            case 2 :// paste in entities table
                m = (DTDEditorTableModel)entityInfo.getModel();
                break;
        }        
        // Pasting is refused when the current tab differs from the tab of the last copy; for
        // example, attribute rows copied from tab 1 cannot go into the element table.
        if(copyType != tabType) {
            JOptionPane.showMessageDialog(this,"You cannot paste here!",
                                          "Error in pasting",JOptionPane.INFORMATION_MESSAGE);
            return;            
        }  
        if(copyVector != null) {
            // Every stored row is inserted at the same selectedRow index.
            for(int i=0; i< copyVector.size();i++) {
                Vector temp = (Vector)copyVector.get(i);
                m.insertRow(selectedRow, temp);                
            }
        }            
    }

    if(event.getActionCommand().equals("comboBoxChanged")) {// change the combo box

        // In view mode, attribute rows are loaded fresh through loadAttrData, and currentElement
        // is used to skip reloading the same element; combo entry 0 counts as no element and shows
        // an empty table.
        if(dtdMode == VIEW) { //view mode
            if(attrChooser.getSelectedIndex() > 0) {
                String newE = (String)attrChooser.getSelectedItem();
                if(currentElement != null && currentElement.equals(newE)) {
                    return;
                }
                currentElement = newE;
                MyTableM.setData(dtdEditorInitialize.loadAttrData(newE));
            } else {
                if(currentElement == null) {
                    return;
                }
                currentElement = null;
                MyTableM.setData(new Vector());
            }
        } else { //edit or create mode
            // In edit or create mode, the Vector stored for the chosen element in
            // elementsHashtable is handed to the shared table model.
            if(attrChooser.getSelectedIndex() > 0) {	
                String newE = (String)attrChooser.getSelectedItem();
                if(currentElement != null && currentElement.equals(newE)) //same element selected again
                    return;
                attributePointer = (Vector)elementsHashtable.get((String)attrChooser.getSelectedItem());

                MyTableM.setData(attributePointer);
                attrResults.setModel(MyTableM);

                // setModel rebuilds the table's columns from the new model by default, so the
                // minimum widths have to be applied again after each model switch.
                attrResults.getColumnModel().getColumn(0).setMinWidth(MAX_ATTR_SIZE);
                attrResults.getColumnModel().getColumn(1).setMinWidth(120);
                attrResults.getColumnModel().getColumn(2).setMinWidth(maxX-150-MAX_ELEMENT_SIZE);				
	
                // The sorted name list is rebuilt from the newly selected element's rows.
                fillAttributesList();

            } else {//no element is selected
                // With no element chosen, a fresh empty model with the three attribute headers is
                // installed; it is not tied to any entry of elementsHashtable.
                String[] attrData = {"Attribute Name","Attribute Type","Attribute Default Value"};
                Vector emptyV = new Vector();
                DTDEditorTableModel m = new DTDEditorTableModel(emptyV,attrData,this,ATTRIBUTES);
                attrResults.setModel(m);

                attrResults.getColumnModel().getColumn(0).setMinWidth(MAX_ATTR_SIZE);
                attrResults.getColumnModel().getColumn(1).setMinWidth(120);
                attrResults.getColumnModel().getColumn(2).setMinWidth(maxX-150-MAX_ELEMENT_SIZE);

            }
        }
    }

    // Update saves under the current dtdName without asking for a name, by setting isUpdate and
    // re-entering this method with Save.
    if(event.getActionCommand().equals("Update")) {//update DTD
        isUpdate = true;
        actionPerformed(new ActionEvent(this, 0, "Save"));
    }

    if(event.getActionCommand().equals("Find")) { //find button 
        // The find dialog is modal, so this call returns only when it closes.
        new DTDEditorFindDialog(this, tabs.getSelectedIndex() + 1);
        return;
    }

    if(event.getActionCommand().equals("Cancel")) { //cancel button
        clearAll();
        dispose();
        return;
    }

    if(event.getActionCommand().equals("Save")) {// save button

        // A new save asks for a name and treats null as a dismissed prompt. It appends .dtd when
        // missing, so books becomes books.dtd, and refuses a name that is empty after trimming. It
        // also asks for confirmation when open documents use the DTD or the name already exists.
        if(!isUpdate) {
            ClarkDialog inputDialog = new ClarkDialog(ClarkEditor.clarkFrame, "Save As");
            String tmpName = inputDialog.showDialog("Give a name for the DTD document");
            if(tmpName == null)
                return;
            tmpName = tmpName.trim();
            
            String testDocName;
            if(!tmpName.endsWith(".dtd")) {
                testDocName = tmpName + ".dtd";
            } else {
                testDocName = tmpName;
            }             
            dtdName = testDocName;
            if(tmpName.equals("")) {
                javax.swing.JOptionPane.showMessageDialog(this, "Insert name for DTD !", "Empty", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // refcount counts open documents tied to this DTD name; saving would change them, so
            // the user must agree first.
            int refcount = ClarkEditor.MEMORY.dtdManager.getRefDocCount(testDocName);
            if(refcount > 0) {
                if(javax.swing.JOptionPane.showConfirmDialog(this, 
                    "The selected DTD is currently in use by opened document(s) in the editor!\nThis operation will cause changes in other file(s) related to this DTD!",
                    "Update Careful", javax.swing.JOptionPane.YES_NO_OPTION) != javax.swing.JOptionPane.YES_OPTION) {
                    return;
                }
            }

            if(ClarkEditor.MEMORY.hasDTD(testDocName)) {

                if(javax.swing.JOptionPane.showConfirmDialog(this, "There is DTD with this name !\n Do You want to overwrite it?",
                                                         "Duplicated name", javax.swing.JOptionPane.YES_NO_OPTION) !=
                   javax.swing.JOptionPane.YES_OPTION) {
                    return;
                }
                // Accepting the overwrite switches to update mode, which also suppresses the
                // success message below.
                isUpdate = true;
                dtdName = testDocName;
            }
        }

        Cursor cur = getCursor();
        setCursor(new Cursor( java.awt.Cursor.WAIT_CURSOR ));
        ClarkEditor.clarkFrame.setStatus("Saving DTD");
        DTDEditorSave save = new DTDEditorSave(this);
        // When hasAllData fails, nothing is written and the dialog stays open; only the cursor and
        // status are restored below.
        if(save.hasAllData()) {
            StringBuffer dtdStr = new StringBuffer();

            // An attribute error aborts before anything is written, restores the cursor and
            // status, shows the message and leaves the editor open.
            save.addElementsInBuffer(dtdStr);
            try {
                save.addAttributesInBuffer(dtdStr);
            }catch(Exception e) {
                setCursor(cur);
                ClarkEditor.clarkFrame.clearStatus();
                javax.swing.JOptionPane.showMessageDialog(this, e.getMessage(), "Error", 
                                                JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            save.addEntitiesInBuffer(dtdStr);

            try {
                // A failed write reports the exception message and keeps the editor open, so the
                // user can try again.
                save.saveDTD(dtdStr, dtdName);
            } catch(Exception e) {
                setCursor(cur);
                ClarkEditor.clarkFrame.clearStatus();
                javax.swing.JOptionPane.showMessageDialog(this, e.getMessage(), "Error", 
                                                JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            setCursor(cur);
            ClarkEditor.clarkFrame.clearStatus();			
            if(!isUpdate) {// if we are not in update mode
                javax.swing.JOptionPane.showMessageDialog(this,"The DTD creation was succesfully completed!","Message",
                                                                                     JOptionPane.INFORMATION_MESSAGE);    
            }
            // A successful save closes the editor the same way Cancel does.
            clearAll();
            dispose();
        }
        setCursor(cur);
        ClarkEditor.clarkFrame.clearStatus();
        return;
    }

    if(event.getActionCommand().equals("View")) {
        // The name is always read from column 0 of selectedRow in the elements table, whichever
        // tab is active.
        String elemName = (String) ellTable.getValueAt(selectedRow, 0);
        String expr = null;
        try {
            expr = dtd.getRegularExpression(elemName);

        }catch(Exception e) {
            // If getRegularExpression throws, the exception is swallowed and no window opens.
            return;
        }
        // The expression is pretty-printed by convertExpr into a read-only, scrollable text area
        // inside a modal dialog.
        JTextArea area = new JTextArea(elemName + " ::= \n" + convertExpr(expr));
        area.setEditable(false);
        area.setCaretPosition(0);
        JScrollPane scroller = new JScrollPane(area);
        scroller.setPreferredSize(new Dimension(330,285));
        JDialog dialog = new JDialog(this, "Better View for Element '" + elemName + "'", true);
        dialog.getContentPane().add(scroller);
        dialog.setSize(new Dimension(350,310+2));
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }
} //ActionPerformed

    /**
     * Rebuilds attributesList from column 0 of each row in attributePointer and keeps it sorted
     * through insertStringInSortedList; attributePointer must not be null.
     */
    private void fillAttributesList() {
        String curAttr = null;
        attributesList = new LinkedList();
        for(int i=0; i< attributePointer.size(); i++) {
            curAttr = (String) (((Vector)attributePointer.get(i)).get(0));
            this.dtdEditorInitialize.insertStringInSortedList(attributesList, curAttr);
        }
    }


/**the method checks for the correcteness of the
 *Element Content. When there are errors the rouitne
 *PreProcess.preprocessSimple(...) will through an exception
 *and prints it in dialog
 *@param s the regular expression
 *@return void
 */
    public void validateElementRegExpr(String s, int c ) {
        // Empty content is accepted without any check.
        if(s.equals(""))
            return;

        try {
            // Wrapping the text in parentheses makes the parser read it as one group, so a bare
            // list such as a,b is checked like (a,b); a failure only shows a dialog and gives the
            // caller nothing to act on.
            PreProcess.preprocessSimple( "(" + s + ")", DTDImpl.se,true );
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error in DTD Construction", JOptionPane.ERROR_MESSAGE);
            return;
        }
    }

    /**
     * Splits an expression over lines: each '(' opens a line and adds two spaces of indent, and
     * each ')' and '|' starts a new line while each ',' ends one; for example (a,b)|c becomes the
     * lines "  (", "    a,", "    b", "  )", "  |c".
     */
    private String convertExpr(String s) {
        String ret = "  ";
        int offset = 1;
        for(int i=0; i<s.length(); i++) {
            char c = s.charAt(i);
            if(c == '|') {
                ret = makeOffset(ret + "\n", offset);
            }
            // The '(' is written together with its line break, which is why it skips the else
            // branch that appends the character itself.
            if(c == '(') {
                offset++;				
                ret = makeOffset(ret + "(\n", offset);
            } else {
                // A ')' lowers the indent before its line break, so it lines up with its '(';
                // because it is not ',', the else below then appends it.
                if(c == ')') {
                    offset--;	
                    ret = makeOffset(ret + "\n", offset);
                }
                if(c == ',') {
                    ret = makeOffset(ret + ",\n", offset);
                } else {
                    ret += c;
                }
            }
        }
        return ret;
    }
    /**
     * Appends two spaces per indent level, so offset 2 gives four spaces.
     */
    private String makeOffset(String s, int offset) {
        int count = offset * 2;
        for(int i=0; i<count; i++) {
            s = s + " ";
        }
        return s;
    }
	
	
//   Calls for DTDEditorOperations
	
    public boolean addElement(String elem, String cont) {
        // These add and update methods pass straight through to dtdEditorOperations, which
        // clearAll sets to null, so they must not be called after clearAll.
        return dtdEditorOperations.addElement(elem, cont);
    }
	
    public boolean addAttribute(String elem, String attr, int type, int value) {
        return dtdEditorOperations.addAttribute(elem, attr, type, value);
    }
	
    public void updateAttributes(String elem, int type, int rows) {
        dtdEditorOperations.updateAttributes(elem, type, rows);
    }
	
    public boolean addEntity(String ent, String val, int name, int type) {
        return dtdEditorOperations.addEntity(ent,val,name,type);
    }

    /**
     * Drops every reference the editor holds and clears both helpers, so nothing stays reachable
     * through the disposed dialog; the null check on dtdEditorInitialize makes repeated calls do
     * nothing.
     */
    public void clearAll() {
        if(dtdEditorInitialize == null)
            return;
        dtdEditorInitialize.clear();
        dtdEditorInitialize = null;
        dtdEditorOperations.clear();
        dtdEditorOperations = null;
        MyTableM = null;
        attrChooser = null;
        ellTable = null;
        attrResults = null;
        entityInfo = null;
        elements = null;
        elChooseScroller = null;
        entities = null;
        currentScrollBar = null;
        tabs = null; 
        dtd = null;
        elementsList = null;
        attributesList = null;
        entitiesList = null;
        entityStandart.clear();
        entityStandart = null;
        elementsHashtable = null;
        attributePointer = null;
        findResults = null;
        hFindedAttributes = null;
        vFindedAttributes = null;
        copyVector = null;
    }
}
