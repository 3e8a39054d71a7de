/*
 * Builds the DTD editor's window in showEdit. It resets the editor's name lists, loads rows from
 * the editor's DTD when there is one, creates the three tables with DTDEditorTableModel and places
 * them in tabs, then adds the buttons that the mode allows. Each button and the element chooser
 * report to the editor as its action listener, using the commands set here. Selection listeners
 * keep editor.selectedRow and the Delete and View buttons in step with the table on the visible
 * tab. Other parts of the editor call loadAttrData and insertStringInSortedList.
 */
package clark.editor.DTDEditor;

import clark.dtd.DTDImpl;
import clark.editor.ClarkTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

/**
 * Builds the DTD editor's window: the element, attribute and entity tables filled from the DTD
 * (empty when creating one), the element chooser of the attribute tab and the buttons of the
 * editor's mode.
 */
class DTDEditorInitialize {
    /** The predefined entities, always the first five rows of the entity table. */
    static final String[][] STANDARD = {{"lt", "<"}, {"gt", ">"}, {"amp", "&"}, {"apos", "'"}, {"quot", "\""}};

    private DTDEditor editor;
    /**
     * Stays null in view mode, where no Delete button is made; selectionChanged checks for that.
     */
    private JButton deleteButton;
    /**
     * Always created, so selectionChanged uses it without a null check.
     */
    private JButton viewButton;

    DTDEditorInitialize(DTDEditor editor) {
        this.editor = editor;
    }

    private static Vector row(String a, String b) {
        Vector r = new Vector();
        r.add(a);
        r.add(b);
        return r;
    }

    void showEdit() {
        final DTDEditor e = editor;
        boolean view = e.dtdMode == DTDEditor.VIEW;
        switch (e.dtdMode) {
        case DTDEditor.CREATE_NEW:
            e.setTitle("Create New DTD");
            break;
        case DTDEditor.EDIT:
            e.setTitle("Edit DTD : " + e.dtdName);
            break;
        default:
            e.setTitle("View DTD : " + e.dtdName);
        }
        // Fresh lists and tables are made each time showEdit runs, so nothing from an earlier DTD
        // remains.
        e.elementsList = new LinkedList();
        e.attributesList = new LinkedList();
        e.entitiesList = new LinkedList();
        e.entityStandart = new Vector();
        e.elementsHashtable = new Hashtable();
        Vector elementRows = new Vector();
        Vector entityRows = new Vector();
        // The five predefined entities are added first, so they fill rows 0 to 4 of the entity
        // table. Other code relies on this when it skips or locks those rows.
        for (int i = 0; i < STANDARD.length; i++) {
            e.entityStandart.add(STANDARD[i][0]);
            entityRows.add(row(STANDARD[i][0], STANDARD[i][1]));
        }
        if (e.dtd != null) {
            for (ListIterator it = e.dtd.getAllTagsSorted(); it.hasNext();) {
                String tag = (String) it.next();
                // A tag whose content expression cannot be read is skipped entirely. The continue
                // comes before the tag is added to elementsList, so it gets no chooser entry and
                // no attribute rows.
                try {
                    elementRows.add(row(tag, e.dtd.getRegularExpression(tag)));
                } catch (Exception ex) {
                    continue;
                }
                e.elementsList.add(tag);
                Vector attrs = loadAttrData(tag);
                // Outside view mode, an element without attributes gets one empty three-cell row
                // to type into; in view mode it stays empty.
                if (attrs.size() == 0 && !view) {
                    attrs.add(DTDEditorOperations.emptyRow());
                }
                e.elementsHashtable.put(tag, attrs);
            }
            for (Enumeration en = e.dtd.getEntities(); en.hasMoreElements();) {
                String name = (String) en.nextElement();
                // A DTD entity named like a predefined one is dropped, so it is not listed twice.
                if (!e.entityStandart.contains(name)) {
                    insertStringInSortedList(e.entitiesList, name);
                }
            }
            // Entity rows follow the sorted name order and come after the predefined rows.
            for (ListIterator it = e.entitiesList.listIterator(); it.hasNext();) {
                String name = (String) it.next();
                entityRows.add(row(name, e.dtd.getReplacementText(name)));
            }
        }
        // The element table always starts with at least one row, even for a new DTD.
        if (elementRows.size() == 0) {
            elementRows.add(row("", ""));
        }

        e.attrChooser = new JComboBox();
        // The blank first item means no element is chosen. Each element then sits one place after
        // its index in elementsList, the offset that DTDEditorOperations.addElement uses when
        // inserting into the chooser.
        e.attrChooser.addItem("");
        for (ListIterator it = e.elementsList.listIterator(); it.hasNext();) {
            e.attrChooser.addItem(it.next());
        }
        e.attrChooser.addActionListener(e);

        e.ellTable = makeTable(new DTDEditorTableModel(elementRows,
            new String[] {"Element Name", "Element Description"}, e, DTDEditor.ELEMENTS));
        e.ellTable.getColumnModel().getColumn(0).setMinWidth(e.MAX_ELEMENT_SIZE);
        // The attribute table starts with no rows; its model is kept in MyTableM.
        e.MyTableM = new DTDEditorTableModel(new Vector(),
            new String[] {"Attribute Name", "Attribute Type", "Attribute Default Value"}, e, DTDEditor.ATTRIBUTES);
        e.attrResults = makeTable(e.MyTableM);
        e.attrResults.getColumnModel().getColumn(0).setMinWidth(e.MAX_ATTR_SIZE);
        e.attrResults.getColumnModel().getColumn(1).setMinWidth(120);
        e.entityInfo = makeTable(new DTDEditorTableModel(entityRows,
            new String[] {"Entity Name", "Entity Value"}, e, DTDEditor.ENTITIES));
        e.entityInfo.getColumnModel().getColumn(0).setMinWidth(e.MAX_ENTITY_SIZE);

        e.elements = new JScrollPane(e.ellTable);
        e.elChooseScroller = new JScrollPane(e.attrResults);
        e.entities = new JScrollPane(e.entityInfo);
        JPanel attrPane = new JPanel(new BorderLayout());
        JPanel choosePane = new JPanel(new FlowLayout(FlowLayout.LEFT));
        choosePane.add(new JLabel("Element : "));
        choosePane.add(e.attrChooser);
        attrPane.add(choosePane, BorderLayout.NORTH);
        attrPane.add(e.elChooseScroller, BorderLayout.CENTER);

        e.tabs = new JTabbedPane();
        e.tabs.addTab("Elements", e.elements);
        e.tabs.addTab("Attributes", attrPane);
        e.tabs.addTab("Entities", e.entities);
        // Switching tabs recomputes the selected row and the button states for the newly shown
        // table.
        e.tabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent ev) {
                selectionChanged(currentTable());
            }
        });

        JPanel tools = new JPanel();
        JPanel buttons = new JPanel();
        if (!view) {
            addButton(tools, "Insert row", "Insert row");
            deleteButton = addButton(tools, "Delete row", "Delete row");
            addButton(tools, "Copy", "Copy");
            addButton(tools, "Paste", "Paste");
        }
        addButton(tools, "Find", "Find");
        // Find and View are offered in every mode.
        viewButton = addButton(tools, "View", "View");
        if (e.dtdMode == DTDEditor.EDIT) {
            addButton(buttons, "Update", "Update");
            // In edit mode Save As sends the same Save command as the Save button of create mode.
            // Likewise, Close in view mode sends Cancel.
            addButton(buttons, "Save As", "Save");
        } else if (!view) {
            addButton(buttons, "Save", "Save");
        }
        addButton(buttons, view ? "Close" : "Cancel", "Cancel");
        // Runs after viewButton is assigned, since selectionChanged uses it unconditionally; the
        // element tab is the one shown first.
        selectionChanged(e.ellTable);

        e.getContentPane().setLayout(new BorderLayout());
        e.getContentPane().add(e.tabs, BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        south.add(tools, BorderLayout.NORTH);
        south.add(buttons, BorderLayout.SOUTH);
        e.getContentPane().add(south, BorderLayout.SOUTH);
        e.setSize(e.maxX, e.maxY);
        e.setLocationRelativeTo(e.getOwner());
    }

    private JButton addButton(JPanel pane, String label, String command) {
        JButton b = new JButton(label);
        b.setActionCommand(command);
        b.addActionListener(editor);
        pane.add(b);
        return b;
    }

    private JTable makeTable(TableModel model) {
        final JTable table = new JTable(model);
        table.getTableHeader().setReorderingAllowed(false);
        // Ends a cell edit when the table loses focus, so a typed value is passed to the model
        // rather than left in the cell editor.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        table.setDefaultEditor(String.class, new DefaultCellEditor(ClarkTextField.createTableField()));
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent ev) {
                // Selection events from tables on hidden tabs are ignored, so selectedRow always
                // belongs to the visible table.
                if (table == currentTable()) {
                    selectionChanged(table);
                }
            }
        });
        return table;
    }

    JTable currentTable() {
        // Tab indexes follow the addTab order: Elements, Attributes, Entities.
        switch (editor.tabs.getSelectedIndex()) {
        case 0:
            return editor.ellTable;
        case 1:
            return editor.attrResults;
        default:
            return editor.entityInfo;
        }
    }

    /** The selected row of the shown table is the one the buttons work on. */
    private void selectionChanged(JTable table) {
        editor.selectedRow = table.getSelectedRow();
        boolean selected = editor.selectedRow != -1;
        if (deleteButton != null) {
            // Rows 0 to 4 of the entity table hold the predefined entities and cannot be deleted.
            deleteButton.setEnabled(selected && !(table == editor.entityInfo && editor.selectedRow < 5));
        }
        // View works only on an element row.
        viewButton.setEnabled(selected && table == editor.ellTable);
    }

    /** The attribute rows of element elem in the DTD: name, type and default. */
    Vector loadAttrData(String elem) {
        Vector data = new Vector();
        // Any exception while reading attributes ends the loop and returns the rows gathered so
        // far, possibly none.
        try {
            String[] atts = editor.dtd.getAttributes(elem);
            for (int i = 0; atts != null && i < atts.length; i++) {
                // Each row has three cells, name, type and default, the same shape as
                // DTDEditorOperations.emptyRow.
                Vector r = row(atts[i], editor.dtd.getAttributeTypeText(elem, atts[i]));
                r.add(editor.dtd.getAttributeDefault(elem, atts[i]));
                data.add(r);
            }
        } catch (Exception ex) {
        }
        return data;
    }

    void insertStringInSortedList(LinkedList list, String s) {
        DTDImpl.insertElementInList(list, s);
    }

    /**
     * Drops the references to the editor and buttons; selectionChanged and the other methods that
     * use them cannot run afterwards.
     */
    void clear() {
        editor = null;
        deleteButton = null;
        viewButton = null;
    }
}
