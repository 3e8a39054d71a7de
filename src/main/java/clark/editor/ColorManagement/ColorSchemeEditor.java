/*
 * Lets the user edit the stored color schemes, each a list of XPath expressions with a color,
 * working on cloned copies until OK is pressed. initData fills three parallel vectors indexed
 * alike: names, which the combo box uses as its model data; allSchemes, holding clones from
 * ClarkEditor.MEMORY; and modified flags. Choosing a combo item loads that scheme into the list
 * and sets currentIndex, which the cell renderer and the line buttons use to find the scheme. Line
 * and scheme buttons change only the clones and flags. OK hands them to updateSchemes to write
 * removals and flagged schemes back to MEMORY, while Cancel drops them.
 */
package clark.editor.ColorManagement;

import clark.common.ClarkDialog;
import clark.editor.ClarkEditor;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/**
 * The main dialog to edit color schemes.
 *
 */
public class ColorSchemeEditor extends JDialog implements ActionListener {

    private JList list;
    private JComboBox all;
    /**
     * Clones of the stored schemes, at the same indices as names and modified; only these copies
     * are edited until OK.
     */
    Vector allSchemes;   //of ColorSchemes
    private Vector names;    //ColorScheme names
    /**
     * One flag per scheme; a true flag makes updateSchemes write that scheme back, and new schemes
     * start as true.
     */
    private Vector modified; //Boolean objects

    /**
     * Index of the scheme shown in the list, or -1 when none is loaded; the renderer and the line
     * buttons read it and return early on -1.
     */
    int currentIndex = -1;

    public ColorSchemeEditor(JDialog parent){
        super(parent, "Color Scheme Editor", true);

        getContentPane().setLayout(new BorderLayout());

        // Must run before the combo box is built, since the box is created on the names vector.
        initData();

        //1. Color Scheme combobox
        all = new JComboBox(names);
            //vector of names
        JPanel pan = new JPanel(new GridLayout());
        pan.add(new JLabel("Color Scheme: "));
        pan.add(all);
        getContentPane().add(pan, BorderLayout.NORTH);

        //2. List of Xpaths with corresponding colors
        list = new JList();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // Draws each XPath in its own color: the list rows come from the current scheme's
        // getAllXPaths, so a row index is also the record index passed to getColor.
        ListCellRenderer renderer = new ListCellRenderer(){

            public Component getListCellRendererComponent(
                                    JList list, Object obj,
                                    int index, boolean isSelected, boolean cellHasFocus){
                JLabel l = new JLabel(obj.toString());
                ColorScheme scheme = (ColorScheme) allSchemes.get(currentIndex);
                l.setForeground(scheme.getColor(index));
                if (isSelected){
                    l.setBackground(list.getSelectionBackground());
                    // A JLabel is transparent by default, so it must be made opaque for the
                    // selection background to show; unselected rows show the list background
                    // instead.
                    l.setOpaque(true);
                }
                return l;
            }
        };

        list.setCellRenderer(renderer);
        // Rows are painted over the configured text background color.
        list.setBackground(ClarkEditor.SYSINFO.getTextBgColor());
        JScrollPane scrollList = new JScrollPane(list);
        scrollList.setPreferredSize(new Dimension(300, 200));
        getContentPane().add(scrollList, BorderLayout.CENTER);

        //3. Control buttons for list 'list'
        JPanel buttPane = new JPanel(new GridLayout(4, 1, 2, 2));
        buttPane.add(new JLabel()); //adjustment
        JButton button = new JButton("Add Line");
        button.addActionListener(this);
        buttPane.add(button);
        button = new JButton("Edit Color");
        button.addActionListener(this);
        buttPane.add(button);
        button = new JButton("Remove Line");
        button.addActionListener(this);
        buttPane.add(button);

        pan = new JPanel(); pan.add(buttPane);
        getContentPane().add(pan, BorderLayout.EAST);

        //4. Control buttons for the color schemes
        pan = new JPanel();
        button = new JButton("New");
        button.addActionListener(this);
        pan.add(button);
        button = new JButton("Remove");
        button.addActionListener(this);
        pan.add(button);
        pan.add(new JLabel("      "));
        button = new JButton("OK");
        this.getRootPane().setDefaultButton(button);
        button.addActionListener(this);
        pan.add(button);
        button = new JButton("Cancel");
        button.addActionListener(this);
        pan.add(button);
        getContentPane().add(pan, BorderLayout.SOUTH);
        pack();
        this.setLocationRelativeTo(parent);
        // The listener is added only after the layout is built; currentIndex is also set directly
        // so it points at the first scheme even if no comboBoxChanged event reaches loadScheme.
        all.addActionListener(this);
        if (names.size() > 0){
            all.setSelectedIndex(0);
            currentIndex = 0;
        }
    }

    //..................... Private methods .............

    /**
     * Loads all schemes from ClarkEditor.MEMORY;
     * allSchemes, names, modified are initialized.
     */
    private void initData(){
        allSchemes = new Vector();
        names = new Vector();
        modified = new Vector();

        String name;
        ColorScheme scheme;

        // Each scheme is cloned so edits stay local, and Cancel then leaves MEMORY untouched.
        Enumeration schemeNames = ClarkEditor.MEMORY.getAllColorSchemeNames();
        while (schemeNames.hasMoreElements()){
            name = (String) schemeNames.nextElement();
            names.add(name);
            scheme = ClarkEditor.MEMORY.getColorScheme(name);
            allSchemes.add(scheme.cloneScheme());
            modified.add(new Boolean(false));
        }
    }

    /**
     * Updates all modified schemes in ClarkEditor.MEMORY.
     */
    private void updateSchemes(){
        Vector removedSchemes = new Vector();
        Enumeration schemeNames = ClarkEditor.MEMORY.getAllColorSchemeNames();
        String name;
        //1. Check for removed schemes
        while (schemeNames.hasMoreElements()){
            name = (String) schemeNames.nextElement();
            // A stored name missing from names means the scheme was removed in this dialog.
            if (names.indexOf(name) == -1){
                removedSchemes.add(name);
            }
        }
        // Set when anything is removed or updated, so dumpColorSchemes runs only if MEMORY changed
        // in this call.
        boolean something = false;
        //2. Remove schemes from ClarkEditor.MEMORY
        for (int j = 0; j < removedSchemes.size(); j++){
            ClarkEditor.MEMORY.removeColorScheme((String) removedSchemes.get(j));
            something = true;
        }
        //3. Update existing schemes
        for (int j = 0; j < names.size(); j++){
            // New schemes carry a true flag, so they reach MEMORY here through updateColorScheme
            // as well.
            if (((Boolean) modified.get(j)).booleanValue() == true){
                //scheme is modified
                ClarkEditor.MEMORY.updateColorScheme((String) names.get(j),
                            (ColorScheme) allSchemes.get(j));
                something = true;
            }
        }
        if (something == true) ClarkEditor.MEMORY.dumpColorSchemes();
    }

    /**
     * Loads a given color scheme into the 'list' list;
     * @param idx index of scheme to be load.
     */
    private void loadScheme(int idx){
        ColorScheme scheme = (ColorScheme) allSchemes.get(idx);
        list.setListData(scheme.getAllXPaths());
        currentIndex = idx;
    }

    //.................. Action Listener ..................

    public void actionPerformed(ActionEvent ev){
        String actComm = ev.getActionCommand();

        // JComboBox reports a selection change with this command, including selections changed in
        // code by 'New' and 'Remove'.
        if (actComm.equals("comboBoxChanged")){
            //a new combo box item is selected
            JComboBox box = (JComboBox) ev.getSource();
            int index = box.getSelectedIndex();
            if (index >= 0) loadScheme(index);
            return;
        }
        if (actComm.equals("Edit Color")){
            // Nothing happens when no scheme is loaded or no row is selected.
            if (currentIndex < 0) return;
            int idx = list.getSelectedIndex();
            if (idx < 0) return;
            ColorScheme scheme = (ColorScheme) allSchemes.get(currentIndex);
            SmallEditor e = new SmallEditor(this, scheme, idx);
            // SmallEditor is modal, so showDialog returns only after it closes; true means OK was
            // pressed with a changed, non-blank text that MainXPath.compile accepted there, and
            // getNewText returns it trimmed.
            if (e.showDialog()){
                String newText = e.getNewText();
                Color newColor = e.getNewColor();
                scheme.replaceRecord(idx, newText, MainXPath.compile(newText), newColor);
                modified.setElementAt(new Boolean(true), currentIndex);
                list.repaint();
            }
            return;
        }
        if (actComm.equals("Add Line")){
            if (currentIndex < 0) return;
            ColorScheme scheme = (ColorScheme) allSchemes.get(currentIndex);
            // A null scheme and index -1 make SmallEditor start with empty text and blue.
            SmallEditor e = new SmallEditor(this, null, -1);
            if (e.showDialog()){
                String newText = e.getNewText();
                Color newColor = e.getNewColor();
                scheme.addRecord(newText, MainXPath.compile(newText), newColor);
                modified.setElementAt(new Boolean(true), currentIndex);
                // The list data is reset to pick up the added record, then the last row is
                // selected.
                list.setListData(scheme.getAllXPaths());
                list.setSelectedIndex(scheme.getItemsCount()-1);
            }
            return;
        }
        if (actComm.equals("Remove Line")){
            if (currentIndex < 0) return;
            int idx = list.getSelectedIndex();
            if (idx < 0) return;
            if (JOptionPane.showConfirmDialog(this, "Please, confirm removal!",
                        "Confirm Remove", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
            ColorScheme scheme = (ColorScheme) allSchemes.get(currentIndex);
            scheme.removeRecord(idx);
            modified.setElementAt(new Boolean(true), currentIndex);
            list.setListData(scheme.getAllXPaths());
            // Keeps the selection on the same row, or moves it up when the last row was removed;
            // e.g. removing row 2 of 3 leaves 2 records, so row 1 is selected. With no rows left
            // idx becomes -1 and nothing is selected.
            if (idx == scheme.getItemsCount()) idx--;
            if (idx >= 0) list.setSelectedIndex(idx);
            return;
        }
        if (actComm.equals("New")){
            ClarkDialog dlg;
            String newName = null;
            // Asks until the trimmed name is unused; the previous entry is offered again after the
            // error message, and a cancelled or blank entry ends 'New' without adding anything.
            while (true){
                if (newName != null){
                    JOptionPane.showMessageDialog(this,
                        "This name is already in use!\nPlease, enter a new name!", 
                            "Invalid Name", JOptionPane.ERROR_MESSAGE);
                }
                //dialog to read a name:
                dlg = new ClarkDialog(this, "New Color Scheme");
                newName = dlg.showDialog("Enter a name: ", newName);
                if (newName == null) return;
                if (newName.trim().length() == 0) return;
                if (names.indexOf(newName.trim()) == -1) break; //new scheme name is defined;
            }
            newName = newName.trim();
            // Adding to names also adds the combo item because the box uses this vector; the empty
            // scheme is flagged modified so OK stores it, and setSelectedItem then loads it.
            names.add(newName);
            modified.add(new Boolean(true));
            allSchemes.add(new ColorScheme());
            all.setSelectedItem(newName);
            return;
        }
        if (actComm.equals("Remove")){
            if (names.size() == 0) return;
            int cur = all.getSelectedIndex();
            if (cur == -1) return;
            if (JOptionPane.showConfirmDialog(this,
                        "Are you sure you want to remove Color Scheme '" + 
                        names.get(cur) + "'?",
                        "Color Scheme Remove",
                        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION){
                return;
            }
            //the combo box model shares the 'names' vector
            all.removeItemAt(cur);
            // modified and allSchemes are trimmed at the same index so the three vectors stay
            // aligned.
            modified.remove(cur);
            allSchemes.remove(cur);
            // Keeps currentIndex inside the shrunk vectors; e.g. with 3 schemes and index 2
            // removed, 2 remain, so currentIndex becomes 1. Removing the only scheme gives -1.
            if (currentIndex == names.size()){
                currentIndex--;
            }
            // The combo box may have loaded a scheme before the vectors shifted, so the remaining
            // selection is loaded again at its index after the removal.
            if (all.getSelectedIndex() >= 0) loadScheme(all.getSelectedIndex());
            // With no schemes left the list is cleared, since there is no scheme for the renderer
            // to color rows with.
            if (names.size() == 0){
                all.setSelectedItem(null);
                list.setListData(new Vector());
            }
        }
        if (actComm.equals("Cancel")){
            // Only the clones are dropped; this dialog never changed MEMORY.
            names = null;
            modified = null;
            allSchemes = null;
            this.dispose();
        }
        if (actComm.equals("OK")){
            // Writes removals and flagged schemes back before closing.
            updateSchemes();
            dispose();
        }
    }

}
