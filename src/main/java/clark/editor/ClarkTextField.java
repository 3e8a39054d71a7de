/*
 * Extends the Swing text field with the shared field font, a white background, optional
 * aux-keyboard character remapping and a right-click popup menu. Each right press builds a fresh
 * popup whose items are enabled from the field's current editability and selection. Every item
 * reports back to actionPerformed by its label, which dispatches to the clipboard operations, the
 * edit and symbol dialogs, or macro saving. The macro item appears only after
 * enableXPathAware(true). saveAsMacro checks the selection with the XPath compiler and the name
 * with the tokenizer and the existing macros before storing it.
 */
package clark.editor;

import clark.common.ClarkDialog;
import clark.common.InsertSymbolDialog;
import clark.editor.KeyboardManager.KeyboardManager;
import clark.extract.CellViewDialog;
import clark.tokenizer.TokeManager;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * just a wrapper class that wraps JTextField
 * to add a right-click edit menu and aux keyboard support
 */

public class ClarkTextField extends JTextField implements ActionListener {

    /**
     * Set only through enableXPathAware; it decides whether the popup offers Save as Macro.
     */
    private boolean isXPathField = false;

    public ClarkTextField(String arg) {
        super(arg);
        setFont(ClarkEditor.SYSINFO.getFieldFont());
        this.setBackground(Color.white);
    }

    public ClarkTextField() {
        super();
        setFont(ClarkEditor.SYSINFO.getFieldFont());
        this.setBackground(Color.white);
    }

    public ClarkTextField(int col) {
        super(col);
        setFont(ClarkEditor.SYSINFO.getFieldFont());
        this.setBackground(Color.white);
    }

    /**
     * The constructor first applies the field font; this then overrides it with the table view
     * font.
     */
    public static ClarkTextField createTableField() {
        ClarkTextField ans = new ClarkTextField();
        ans.setFont(ClarkEditor.SYSINFO.getTableViewFont());
        return ans;
    }

    // aux keyboard input check
    protected void processKeyEvent(KeyEvent e) {
        // Key checks run before the remap and the consume test, so an event they consume never
        // reaches the superclass handler.
        KeyboardManager.check4keys(e);
        // check for auxillary keyboard text mapping ;
        if (ClarkEditor.auxKeyboardInUse) {
            // When the aux keyboard is on, the typed character is swapped for its mapped one
            // before the default handling inserts it.
            e.setKeyChar(KeyboardManager.getAuxChar(e.getKeyChar()));
        }
        if (e.isConsumed()) {
            return;
        }
        super.processKeyEvent(e);
    }

    protected void processMouseEvent(MouseEvent e) {
        // check for right mouse click only on JPopUp menu display ;
        if (e.getID() == MouseEvent.MOUSE_PRESSED
                && ((e.getModifiers() & InputEvent.BUTTON3_MASK) > 0)) {
            // The two flags drive every item's enabled state, e.g. a read-only field with a
            // selection enables only Copy.
            boolean canEdit = this.isEditable();
            boolean isSelected = getSelectedText() != null && getSelectedText().length() > 0;
            // With nothing editable and nothing selected no item could be enabled, so no menu is
            // shown and the press is not passed on to the superclass.
            if (!canEdit && !isSelected) {
                return;
            }
            JPopupMenu popMenu = new JPopupMenu();
            JMenuItem cutItem = new JMenuItem("Cut");
            // Each item uses this field as listener and its label as the action command tested in
            // actionPerformed, so labels and those string tests must stay in step.
            cutItem.addActionListener(this);
            cutItem.setEnabled(canEdit && isSelected);
            popMenu.add(cutItem);

            JMenuItem copyItem = new JMenuItem("Copy");
            copyItem.addActionListener(this);
            copyItem.setEnabled(isSelected);
            popMenu.add(copyItem);

            JMenuItem pasteItem = new JMenuItem("Paste");
            pasteItem.addActionListener(this);
            pasteItem.setEnabled(canEdit);
            popMenu.add(pasteItem);

            JMenuItem deleteItem = new JMenuItem("Delete");
            deleteItem.addActionListener(this);
            deleteItem.setEnabled(canEdit && isSelected);
            popMenu.add(deleteItem);

            popMenu.addSeparator();

            JMenuItem selectItem = new JMenuItem("Select All");
            selectItem.addActionListener(this);
            // Select All needs editability as well as text, so a read-only field with content
            // leaves it disabled.
            selectItem.setEnabled(canEdit && getText() != null && getText().length() > 0);
            popMenu.add(selectItem);

            popMenu.addSeparator();

            JMenuItem editItem = new JMenuItem("Edit");
            editItem.addActionListener(this);
            editItem.setEnabled(canEdit);
            popMenu.add(editItem);

            popMenu.addSeparator();

            JMenuItem insItem = new JMenuItem("Insert Symbol");
            insItem.addActionListener(this);
            insItem.setEnabled(canEdit);
            popMenu.add(insItem);

            if (isXPathField) {
                popMenu.addSeparator();

                JMenuItem macroItem = new JMenuItem("Save as Macro");
                macroItem.addActionListener(this);
                macroItem.setEnabled(isSelected);
                popMenu.add(macroItem);
            }

            // The menu opens at the press point, and the press still goes on to the superclass
            // below for normal caret handling.
            popMenu.show(this, e.getX(), e.getY());
        }
        super.processMouseEvent(e);
    }

    /**
     * Dispatch is by menu label; a command matching no branch is ignored.
     */
    public void actionPerformed(ActionEvent e) {
        // cut/copy/paste actions from clipboard
        if (e.getActionCommand().equals("Cut")) {
            this.cut();
        } else if (e.getActionCommand().equals("Copy")) {
            this.copy();
        } else if (e.getActionCommand().equals("Paste")) {
            this.paste();
        } else if (e.getActionCommand().equals("Delete")) {
            // Replacing the selection with an empty string removes it without touching the
            // clipboard.
            this.replaceSelection("");
        } else if (e.getActionCommand().equals("Select All")) {
            this.selectAll();
        } else if (e.getActionCommand().equals("Edit")) {
            selectEdit();
        } else if (e.getActionCommand().equals("Insert Symbol")) {
            selectInsert();
        } else if (e.getActionCommand().equals("Save as Macro")) {
            saveAsMacro();
        }
    }

    private void saveAsMacro() {
        String targetStr = getSelectedText();
        if (targetStr == null || targetStr.trim().length() == 0) {
            return;
        }

        // validate the selection as an XPath expression
        try {
            // Compiling serves only as a check; its result is discarded and the raw selected text
            // is what gets stored.
            MainXPath.compile(targetStr);
        } catch (ParseException pe) {
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                    "'" + targetStr + "'\n does not represent a valid XPath expression:"
                    + "\n" + pe.getMessage());
            return;
        }

        ClarkDialog macroDialog =
                new ClarkDialog(ClarkEditor.clarkFrame, "XPath Macro Name");
        String macroName =
                macroDialog.showDialog("Select a name for the new xpath macro :");
        // A null name from the dialog, or one that is blank after trimming, ends without saving.
        if (macroName == null) {
            return;
        }
        macroName = macroName.trim();
        if (macroName.length() == 0) {
            return;
        }
        // '1' marks an acceptable name; any other returned character is the offending symbol shown
        // in the error.
        char testChar = TokeManager.testCatName(macroName);
        if (testChar != '1') {
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                    "XPath Macro '" + macroName + "' "
                            + "has invalid symbol '" + testChar + "' !",
                    "Invalid Name", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // An existing macro of that name is replaced only if the user answers yes; any other
        // answer keeps the old one.
        if (ClarkEditor.MEMORY.getXPathMacro(macroName) != null) {
            int ans = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,
                    "Macro name '" + macroName + "' already used!" +
                            "\nOverwrite macro?", "Name Clash", JOptionPane.YES_NO_OPTION,
                    JOptionPane.ERROR_MESSAGE);
            if (ans != JOptionPane.OK_OPTION) {
                return;
            }
        }
        // The new entry is added, then dumpXPathMacros runs on the whole macro set.
        ClarkEditor.MEMORY.addXPathMacro(macroName, targetStr);
        ClarkEditor.MEMORY.dumpXPathMacros();
    }

    // edit this string via a CellViewDialog dialog on the screen
    private void selectEdit() {
        // The whole field text goes to the dialog; a null result leaves the text unchanged.
        String dummy = new CellViewDialog(this.getText(), "Edit Value", true).showx();
        if (dummy != null) {
            this.setText(dummy);
        }
    }

    // insert mathematical symbol into this string
    private void selectInsert() {
        String dummy = new InsertSymbolDialog().showx();
        if (dummy != null) {
            // The symbol is spliced in at the caret, e.g. text "ab", caret 1, symbol "x" gives
            // "axb" with the caret at 2, just after the symbol.
            int cPos = this.getCaretPosition();
            this.setText(this.getText().substring(0, cPos) +
                    dummy + this.getText().substring(cPos, this.getText().length()));
            this.setCaretPosition(cPos + dummy.length());
        }
    }

    /**
     * Lets callers hand a mouse event straight to the default text field handling, bypassing the
     * popup logic above.
     */
    public void runSuper(MouseEvent e) {
        super.processMouseEvent(e);
    }

    public void enableXPathAware(boolean flag) {
        isXPathField = flag;
    }
} // end of class ClarkTextField
