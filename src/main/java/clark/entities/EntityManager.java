package clark.entities;

import clark.common.ClarkComboBox;
import clark.editor.ClarkEditor;
import clark.loader.Loader;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.MDefs;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * This class implements all the UI stuff for ISO 8879 entity conversion functionality.
 *
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class EntityManager extends AbstractMultiApply {

    /**
     * Resources here
     *
     */
    private String allFilters[] = new String[] {
        "iso-amsa",
        "iso-amsb",
        "iso-amsc",
        "iso-amsn",
        "iso-amso",
        "iso-amsr",
        "iso-box",
        "iso-cyr1",
        "iso-cyr2",
        "iso-dia",
        "iso-grk1",
        "iso-grk2",
        "iso-grk3",
        "iso-grk4",
        "iso-lat1",
        "iso-lat2",
        "iso-num",
        "iso-pub",
        "iso-tech"
    };
    /**
     * Components
     *
     */
    private ClarkComboBox xpath;
    private JCheckBox useXPathFiltering;
    private JList filtersList;
    private JRadioButton e2chB, ch2eB;

    /**
     * Other declarations
     *
     */
    private Vector filters;

    // Set by every control change except the XPath text, which is compared against oldXPath
    // instead.
    private boolean modif = false;
    private String oldXPath = "";

    // Starts as ENTITY_TO_CHAR to match the radio button that is selected at first.
    private short dir = EntityProcessor.ENTITY_TO_CHAR;

    @Override
    public boolean isContentModified() {
        // The text is trimmed, so edits that only add or remove surrounding whitespace do not
        // count as changes.
        return (!(xpath.getText().trim().equals(oldXPath)) ||
                modif);
    }

    @Override
    public void setContentModified(boolean b) {
        modif = b;
        // Clearing the flag makes the current XPath text the new baseline.
        if (!modif) oldXPath = xpath.getText().trim();
    }

    @Override
    public void resetDialog() {

        xpath.setText("");
        xpath.setEnabled(false);
        useXPathFiltering.setSelected(false);
        oldXPath = "";
        modif = false;
        dir = EntityProcessor.ENTITY_TO_CHAR;
        e2chB.setSelected(true);
        filters.clear();
        filtersList.setListData(filters);

    }

    /**
     * Constructor for the class.
     */
    public EntityManager() {
        super("Entity Conversion (ISO 8879)");
        filters = new Vector();
    }

    /**
     * This method constructs a query for Entity Conversion Tool
     *
     * @return a terse XML query document
     */
    public Document generateQuery() {

        Document doc = Loader.getEmptyDocument();
        Element root = doc.createElement("EntityConverterQuery");
        doc.appendChild(root);

        // Stored as the short's number, "0" or "1". Readers treat only "1" as CHAR_TO_ENTITY.
        root.setAttribute("dir", String.valueOf(dir));

        // set the xpath
        Element x;
        // The xpath element is written only while filtering is enabled. setQuery uses its presence
        // to restore the checkbox.
        if (useXPathFiltering.isSelected()) {
            x = doc.createElement("xpath");
            x.appendChild(doc.createTextNode(xpath.getText()));
            root.appendChild(x);
        }

        // write down the filters
        for (int i=0; i < filters.size(); i++) {
        	// One filter element per active filter, in list order.
        	Element f = doc.createElement("filter");
        	f.appendChild(doc.createTextNode(filters.get(i).toString()));
        	root.appendChild(f);
        }

        return doc;
    }

    /**
     * Returns the ID of the tool
     *
     * @return int, the ID
     */
    public int getToolID() {
        return MDefs.DIALOG_ENTITY_CONVERTER;
    }

    /**
     * Sets the query for the tool. Useful for reloading a saved query.
     * This method takes a terse XML document, parses it and sets accordingly
     * the controls in the dialog box.
     *
     * @param q the query doc
     * @return java.lang.String a relevant message
     */
    public String setQuery(Document q) {

        Element root = q.getDocumentElement();

        // set the xpath
        LinkedList xps = MainXPath.processXPath("/xpath/text()", root);
        xpath.setText(xps.size() > 0 ? xps.getFirst().toString() : "");

        // set the direction
        dir =
        	(root.getAttribute("dir").equals("1") ?
        			EntityProcessor.CHAR_TO_ENTITY :
        			EntityProcessor.ENTITY_TO_CHAR);

        // check for xpath
        xps = MainXPath.processXPath("xpath/text()", root);
        // A present xpath child turns filtering on. Without one, the field is cleared and
        // disabled.
        if (xps.size() > 0) {
	        xpath.setText(xps.get(0).toString());
	        xpath.setEnabled(true);
	        useXPathFiltering.setSelected(true);
        }
        else {
        	xpath.setText("");
        	xpath.setEnabled(false);
	        useXPathFiltering.setSelected(false);
        }

        // check for filters
        filters.clear();
        // Filters are restored in document order and replace the previous list.
        ListIterator li = MainXPath.processXPath("filter/text()", root).listIterator();
        while (li.hasNext()) {
        	filters.add(li.next().toString());
        }
        filtersList.setListData(filters);

        // check the buttons
        e2chB.setSelected(dir == EntityProcessor.ENTITY_TO_CHAR);
        ch2eB.setSelected(dir == EntityProcessor.CHAR_TO_ENTITY);

        // The loaded state becomes the unmodified baseline.
        setContentModified(false);

        return "";
    }

    /**
     * Returns the text on the approve-dialog button
     *
     * @return java.lang.String
     */
    public String getApproveButtonText() {
        return "Convert";
    }

    /**
     * This method initializes the specific panel of the entity conversion
     * tool and returns it.
     */
    public JPanel initSpecificPanel() {

        JPanel left = new JPanel(new BorderLayout());
        JPanel p1 = new JPanel(), p2 = new JPanel(new BorderLayout());

        p1.setBorder(BorderFactory.createTitledBorder("XPath Filtering"));
        useXPathFiltering = new JCheckBox("Enable Filtering", false);
        // Swing uses a button's label as its action command, so eventPerformed matches on these
        // label texts.
        useXPathFiltering.addActionListener(this);
        p1.add(useXPathFiltering);
        xpath = new ClarkComboBox();
        xpath.setPreferredSize(new Dimension(300, 22));
        // Disabled until Enable Filtering is ticked.
        xpath.setEnabled(false);
        p1.add(xpath);
        left.add(p1, BorderLayout.NORTH);

        JPanel p3 = new JPanel(new GridLayout(3, 1, 2, 2));
        filtersList = new JList();
        filtersList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane sc = new JScrollPane(filtersList);
        sc.setPreferredSize(new Dimension(100, 100));
        p2.add(sc, BorderLayout.CENTER);

        JButton add = new JButton("Add Filter");
        add.addActionListener(this);
        JButton rem = new JButton("Remove Filter");
        rem.addActionListener(this);
        JButton view = new JButton("View Filter");
        view.addActionListener(this);
        p3.add(add);
        p3.add(rem);
        p3.add(view);
        p3.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 0));
        JPanel p4 = new JPanel();
        p4.add(p3);
        p2.add(p4, BorderLayout.EAST);

        left.add(p2, BorderLayout.CENTER);
        JPanel right = new JPanel();
        ButtonGroup bg = new ButtonGroup();
        e2chB = new JRadioButton("Entity to Character", true);
        e2chB.addActionListener(this);
        bg.add(e2chB);
        right.add(e2chB);
        ch2eB = new JRadioButton("Character to Entity", false);
        ch2eB.addActionListener(this);
        bg.add(ch2eB);
        right.add(ch2eB);

        left.add(right, BorderLayout.SOUTH);
        return left;
    }

    /**
     * Shows a filter contents
     *
     * @param name
     */
    public void showFilter(String name) {

        // A filter that cannot be read yields no rows, so the table is shown empty.
        Vector table = importFilter(name);
        Vector l = new Vector();
        l.add("Entity"); l.add("Value"); l.add("Preview");

        JTable t = new JTable(table, l);
        t.setFont(ClarkEditor.SYSINFO.getTableViewFont());
        t.getTableHeader().setReorderingAllowed(false);
        t.setEnabled(false);
        final JDialog d = new JDialog(this, name, true);
        JScrollPane sc = new JScrollPane(t);
        d.setFont(ClarkEditor.SYSINFO.getTextWindowFont());

        JPanel p = new JPanel();
        JButton b = new JButton("Close");
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                d.dispose();
            }
        });
        p.add(b);

        d.getContentPane().setLayout(new BorderLayout());
        d.getContentPane().add(sc, BorderLayout.CENTER);
        d.getContentPane().add(p, BorderLayout.SOUTH);
        d.setSize(new Dimension(300, 400));

        d.setLocationRelativeTo(this);
        d.setVisible(true);
    }

    /**
     * Import an ISO 8879 filter
     *
     * @param name
     * @return rows of entity, value and character
     */
    public static Vector importFilter(String name) {

        Vector table = new Vector();
        try {

            // try to load it from the jar file
            String c = ClarkEditor.jarLoader.loadFileContent("resources/ent/"+name+".ent");
            // The jar copy is used when present. The file path is relative to the working
            // directory.
            if (c == null) {
            	// try reading it from an external file
            	RandomAccessFile fe = new RandomAccessFile("resources/ent/"+name+".ent", "r");
            	byte b[] = new byte[(int)fe.length()];
            	fe.readFully(b);
            	fe.close();
            	// Decoded with the platform default charset.
            	c = new String(b);
            }

            int start = 0, end, last = -1;
            do {
                // start sits on the previous newline, so the search begins one past it, and trim
                // removes that newline.
                end = c.indexOf("\n", start + 1);
                String line = c.substring(start, end != -1 ? end : c.length()).trim();
                // Only lines starting with "name =" produce a row. For name = eacute
                // value="&#x00E9;" the row is "&eacute;", "&#x00E9;" and the character 0xE9. The
                // value's first three characters and last one are dropped, and the rest is read as
                // hexadecimal.
                if (line.startsWith("name =")) {
                    Vector row = new Vector();
                    int t1 = line.indexOf("=") + 2;
                    row.add("&"+line.substring(t1, line.indexOf(" ", t1))+";");
                    t1 = line.indexOf('\"') + 1;
                    String val = line.substring(t1, line.indexOf('\"', t1));
                    row.add(val);
                    // The cast keeps only the low 16 bits of the parsed number.
                    row.add(new Character((char)Integer.parseInt(val.substring(3, val.length()-1), 16)));
                    table.add(row);
                }
                start = end;

            } while (end != -1);

            return table;
        } catch (Exception e) {
            return new Vector();
        }

    }

    /**
     * This method returns any filters that are not currently activated.
     *
     * @return the inactive filters
     */
    public Vector getRestFilters() {
    	// The result keeps the order of allFilters, and names are compared with equals.
    	Vector ret = new Vector();
    	for (int i=0; i < allFilters.length; i++)
    		if (filters.indexOf(allFilters[i]) == -1)
    			ret.add(allFilters[i]);
    	return ret;
    }

    /**
     * The central event handler for the Entity Manager
     *
     * @param e, a java.awt.ActionEvent
     */
    public void eventPerformed(ActionEvent e) {

        if (e.getActionCommand().equals("View Filter")) {

            String t = (String)filtersList.getSelectedValue();
            if (t == null) return;
            showFilter(t);

        }
        else if (e.getActionCommand().equals("Add Filter")) {

        	// null means nothing was left and empty means cancelled; either way the list stays
        	// unchanged.
        	Vector s = new AddFilterDialog(this).showDialog();
        	if (s == null || s.size() <= 0) return;
        	filters.addAll(s);
        	filtersList.setListData(filters);
        	modif = true;

        }
        else if (e.getActionCommand().equals("Remove Filter")) {

        	int s[] = filtersList.getSelectedIndices();
        	if (s == null || s.length == 0) return;
        	// Removed from the highest index down, so no removal shifts an index still to be
        	// removed.
        	for (int i=s.length-1; i >= 0; i--)
        		filters.remove(s[i]);
        	filtersList.setListData(filters);
        	modif = true;
        }
        else if (e.getActionCommand().equals("Enable Filtering")) {
        	xpath.setEnabled(useXPathFiltering.isSelected());
        	// Marked modified on every toggle, even one that restores the previous state.
        	modif = true;
        }
        else if (e.getActionCommand().equals("Entity to Character")) {
        	dir = EntityProcessor.ENTITY_TO_CHAR;
        	modif = true;
        }
        else if (e.getActionCommand().equals("Character to Entity")) {
        	dir = EntityProcessor.CHAR_TO_ENTITY;
        	modif = true;
        }
    }

}
