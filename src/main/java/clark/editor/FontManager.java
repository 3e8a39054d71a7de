package clark.editor;

import clark.editor.KeyboardManager.KeyboardManager;
import clark.info.ClarkFont;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The class manages font operations for Clark Text and TreeViews
 */
public class FontManager extends JDialog implements ActionListener,
        ListSelectionListener, KeyListener {
    /**
     * temporary khai bao de display list
     */
    JList fonts;
    /**
     * preview text
     */
    private ClarkTextField preview;
    /**
     * available styles for font/size combos
     */
    private JList styleList;
    /**
     * available sizes for font/size
     */
    private ClarkTextField fontSize;
    /**
     * selects the area the choices apply to
     */
    private JComboBox areas;
    /**
     * list of all fonts from environment
     */
    private String[] allFonts;
    /**
     * index of the area currently under modification
     */
    private int compIndex;

    /**
     * the working font structure;
     * the final choice might be Cancel instead of OK
     * and we need a scratchpad to mess around
     */
    private ClarkFont[] allComps =
            ClarkEditor.SYSINFO.getAllClarkFonts();

    /**
     * Parallel to allComps. Indices 0 to 5 follow the order of the areas combo and the
     * isXxxModified accessors.
     */
    private boolean[] modified = new boolean[allComps.length];
    /**
     * font manager for Clark system
     */
    public FontManager() {
        // Modal, so setVisible(true) blocks until OK or Cancel calls dispose.
        super(ClarkEditor.clarkFrame,
                "Choose a Font",
                true);  // modal is true
        Arrays.fill(modified, false);
        allFonts =
                GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        compIndex = 0;
    }

    /**
     * The whole UI is rebuilt on each show. Hiding only delegates to the superclass.
     */
    public void setVisible(boolean tmpFlag) {
        if (!tmpFlag) {
            super.setVisible(false);
            return;
        }

        // font list
        fonts = new JList(allFonts); //das liste
        fonts.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fonts.addListSelectionListener(this);
        fonts.setBackground(Color.white);

        // scroll pane width height etc
        JScrollPane clipPane = new JScrollPane(fonts);
        clipPane.setPreferredSize(new Dimension(300, 330));

        // pane for above list
        JPanel lPanel = new JPanel();
        lPanel.setBorder(BorderFactory.createTitledBorder("All Fonts"));
        lPanel.add(clipPane);

        // associated parent panel
        /* right side
         line 1  -  set parent
         line 2a - string panel
         line 2b - size   panel
         line 3  - ok/cancel
        */
        JPanel rPanel = new JPanel(new BorderLayout());

        // parent
        JPanel parentPanel = new JPanel();
        parentPanel.setBorder(BorderFactory.createTitledBorder("Apply to "));
        areas = new JComboBox();
        // Item order must match the allComps indices, because the selected index is used directly
        // as compIndex.
        areas.addItem("Text Window (right)");
        areas.addItem("Tree Window (left)");
        areas.addItem("Attribute Table");
        areas.addItem("Error Messages");
        areas.addItem("Tables");
        areas.addItem("Fields");
        // The listener is added after the items, so filling the combo does not fire
        // actionPerformed.
        areas.addActionListener(this);
        parentPanel.add(areas);
        rPanel.add(parentPanel, BorderLayout.NORTH);

        // style panel
        JPanel stylePanel = new JPanel();
        stylePanel.setBorder(BorderFactory.createTitledBorder("Font Style"));
        // The list index is used directly as the Font style: 0 PLAIN, 1 BOLD, 2 ITALIC, 3
        // BOLD|ITALIC.
        String[] al = {"Regular", "Bold", "Italics", "Bold Italics"};
        styleList = new JList(al);
        // The selection is set before the listener is attached, so it causes no valueChanged.
        styleList.setSelectedIndex(allComps[compIndex].style);
        styleList.setPreferredSize(new Dimension(80, 100));
        styleList.setBackground(Color.white);
        styleList.addListSelectionListener(this);
        stylePanel.add(styleList);
        rPanel.add(stylePanel, BorderLayout.WEST);

        // size parent
        JPanel sizePanel = new JPanel();
        sizePanel.setBorder(BorderFactory.createTitledBorder("Font Size"));
        fontSize = new ClarkTextField(5);
        fontSize.setText("" + allComps[compIndex].size);
        fontSize.setBackground(Color.white);
        fontSize.addActionListener(this);
        sizePanel.add(fontSize);
        sizePanel.setPreferredSize(new Dimension(80, 100));
        JButton previewButton = new JButton("Preview");
        previewButton.addActionListener(this);
        previewButton.setMargin(new Insets(0, 0, 0, 0));
        sizePanel.add(previewButton);
        rPanel.add(sizePanel, BorderLayout.CENTER);

        // preview, ok and cancel button
        JPanel opPanel = new JPanel(new GridLayout(2, 1));
        JPanel inOpPanel = new JPanel();
        inOpPanel.setBorder(BorderFactory.createTitledBorder("Preview"));
        // preview must exist before updatePreview and before the font list selection below fires
        // valueChanged.
        preview = new ClarkTextField("AaBbCc");
        preview.setPreferredSize(new Dimension(120, 50));
        preview.setForeground(Color.blue);
        preview.setBackground(Color.white);
        // update the font after event
        updatePreview();
        inOpPanel.add(preview);

        JPanel buttonPanel = new JPanel();
        JButton okButton = new JButton("OK");
        getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(this);
        JButton canButton = new JButton("Cancel");
        canButton.addActionListener(this);
        buttonPanel.add(okButton);
        buttonPanel.add(canButton);

        opPanel.add(inOpPanel);
        opPanel.add(buttonPanel);
        rPanel.add(opPanel, BorderLayout.SOUTH);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(lPanel, BorderLayout.WEST);
        getContentPane().add(rPanel, BorderLayout.CENTER);

        this.pack();
        this.setLocationRelativeTo(this.getOwner());
        // add key listener
        this.addKeyListener(this);

        // select default font
        fonts.setSelectedValue(fontFontFamily(allComps[compIndex].name), true);

        super.setVisible(true);
        return;
    }


// simply search for a match and return the value ;

    private String fontFontFamily(String fName) {
        // Matches case-insensitively and returns the environment's spelling. Returns null when the
        // family is not installed.
        for (int i = 0; i < allFonts.length; i++) {
            if (allFonts[i].compareToIgnoreCase(fName) == 0) return allFonts[i];
        }
        return null;
    }

    // update the font after event
    private void updatePreview() {
        ClarkFont thisFont = allComps[compIndex];
        preview.setFont(new Font(
                thisFont.name,
                thisFont.style,
                thisFont.size));
    }

    // update all components
    private void updateAll() {
        fonts.setSelectedValue(fontFontFamily(allComps[compIndex].name), true);
        styleList.setSelectedIndex(allComps[compIndex].style);
        fontSize.setText("" + allComps[compIndex].size);
        preview.setFont(new Font(allComps[compIndex].name, allComps[compIndex].style,
                allComps[compIndex].size));
    }

    public void actionPerformed(ActionEvent e) {
        // combo box has special message
        if (e.getActionCommand().equals("comboBoxChanged")) {
            // current size modification is accepted and updated
            setNewSize(fontSize.getText());
            // switch to new index
            compIndex = areas.getSelectedIndex();
            // update all items
            updateAll();
        } else if (e.getActionCommand().equals("OK")) {
            setNewSize(fontSize.getText());
            dispose();
            // fill updates ;
            checkUpdates();
            // The whole scratch array is pushed, together with flags saying which areas differ
            // from the current fonts.
            ClarkEditor.SYSINFO.updateAllClarkFonts(allComps, modified);
        } else if (e.getActionCommand().equals("Cancel")) {
            dispose();
            // revert to default updates
            Arrays.fill(modified, false);
        } else if (e.getActionCommand().equals("Preview")) {
            setNewSize(fontSize.getText());
        } else if (e.getSource() instanceof ClarkTextField) {
            // Enter in the size field: a JTextField's action command is its text.
            setNewSize(e.getActionCommand());
        }
    } // end of actionPerformed

    private void setNewSize(String str) {
        try {
            int newSize = Integer.parseInt(str);
            // Clamped to 5..50, so "72" becomes 50 and "3" becomes 5. Non-numeric text reverts to
            // the stored size.
            if (newSize < 5) newSize = 5;
            if (newSize > 50) newSize = 50;
            fontSize.setText("" + newSize);
            // The preview is redrawn only when the size actually changed.
            if (newSize != allComps[compIndex].size) {
                allComps[compIndex].size = newSize;
                updatePreview();
            }
        } catch (Exception e) {
            // rever to previous one
            fontSize.setText("" + allComps[compIndex].size);
        }
    }

    // selection listener for az list on both left and right
    public void valueChanged(ListSelectionEvent evt) {
        if (evt.getSource() == fonts) {
            allComps[compIndex].name = (String) fonts.getSelectedValue();
            updatePreview();
        } else if (evt.getSource() == styleList) {
            int newStyle = styleList.getSelectedIndex();
            // -1 means no style is selected and is ignored.
            if (newStyle != -1) {
                allComps[compIndex].style = newStyle;
                updatePreview();
            }
        }
    }

    /**
     * Key presses on the dialog go to KeyboardManager like those in ClarkTextField.
     */
    public void keyPressed(KeyEvent e) {
        KeyboardManager.check4keys(e);
    }

    public void keyReleased(KeyEvent e) {
        KeyboardManager.check4keys(e);
    }

    public void keyTyped(KeyEvent e) {
    }


    private void checkUpdates() {
        ClarkFont[] originals = ClarkEditor.SYSINFO.getAllClarkFonts();
        for (int i = 0; i < originals.length; i++) {
            // An area counts as modified when its scratch font no longer equals the current system
            // font.
            modified[i] = !allComps[i].equals(originals[i]);
        }
    }

// public modifiers

    public boolean isTextFontModified() {
        // Index 0 is the text window, matching the first combo item.
        return modified[0];
    }

    public boolean isTreeFontModified() {
        return modified[1];
    }

    public boolean isAttributeFontModified() {
        return modified[2];
    }

    public boolean isErrorFontModified() {
        return modified[3];
    }

    public boolean isTableFontModified() {
        return modified[4];
    }

    public boolean isFieldFontModified() {
        return modified[5];
    }
} // ENd of class
