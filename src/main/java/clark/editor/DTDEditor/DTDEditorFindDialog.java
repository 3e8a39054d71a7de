/*
 * Modal search dialog for the DTD editor: the left radio group picks elements, attributes or
 * entities, the right group picks which column to match, and the text field holds the search text.
 * Picking a kind relabels and enables the column choices. Search passes the kind, column and text
 * to a DTDEditorFindProcessor built on the same editor, and Next and Previous then step through
 * its results. Changing the column choice disables Next and Previous until the next Search, while
 * isQueryChanged records whether the query has changed since the last search.
 */
package clark.editor.DTDEditor;

import clark.editor.ClarkTextField;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class DTDEditorFindDialog extends JDialog implements ActionListener {

    /**
     * These serve both as indices into the two radio-button arrays and as the column code given to
     * the find processor; in the kind array, NAME, TYPE and VALUE hold the Elements, Attributes
     * and Entities buttons.
     */
    public static final int NAME = 0;
    public static final int TYPE = 1;
    public static final int VALUE = 2;

    private DTDEditor parent;
    private JRadioButton[] findNodeType = new JRadioButton[3];
    private JRadioButton[] findNodeProperty = new JRadioButton[3];
    private ClarkTextField nameText;
    /**
     * After a Search, nodeType holds DTDEditor.ELEMENTS, ATTRIBUTES or ENTITIES (1 to 3), while
     * nodeProperty holds NAME, TYPE or VALUE (0 to 2).
     */
    private int nodeType;
    private int nodeProperty;
    /**
     * Cleared by a completed Search and set again by any change of kind or column.
     */
    public boolean isQueryChanged = true;
    private JButton nextButton;
    private JButton previousButton;
    private JButton okButton;
    DTDEditorFindProcessor findProcessor;

    public DTDEditorFindDialog(DTDEditor parent, int currentState) {
        // The dialog is modal over the editor, so the editor's Find action waits until this dialog
        // closes.
        super(parent, "Find ", true);
        this.parent = parent;
        findProcessor = new DTDEditorFindProcessor(parent);
        nodeProperty = NAME;
        nodeType = NAME;
        JPanel centerPanel = new JPanel();
        JPanel rightPanel = new JPanel();
        JPanel leftPanel = new JPanel();
        JPanel mainPanel = new JPanel(new BorderLayout());
        nameText = new ClarkTextField(30);

        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));

        ButtonGroup group = new ButtonGroup();
        // The kind buttons get no explicit action command, so Swing reports their label text,
        // which actionPerformed matches as Elements, Attributes and Entities.
        findNodeType[NAME] = new JRadioButton("Elements", true);
        findNodeType[NAME].addActionListener(this);
        group.add(findNodeType[NAME]);
        leftPanel.add(findNodeType[NAME]);
        findNodeType[TYPE] = new JRadioButton("Attributes", false);
        findNodeType[TYPE].addActionListener(this);
        group.add(findNodeType[TYPE]);
        leftPanel.add(findNodeType[TYPE]);
        findNodeType[VALUE] = new JRadioButton("Entities", false);
        findNodeType[VALUE].addActionListener(this);
        group.add(findNodeType[VALUE]);
        leftPanel.add(findNodeType[VALUE]);

        ButtonGroup group1 = new ButtonGroup();
        findNodeProperty[NAME] = new JRadioButton("Name", true);
        findNodeProperty[NAME].addActionListener(this);
        group1.add(findNodeProperty[NAME]);
        rightPanel.add(findNodeProperty[NAME]);
        // All three column buttons share the action command change, so any column pick is handled
        // in one branch.
        findNodeProperty[NAME].setActionCommand("change");

        findNodeProperty[TYPE] = new JRadioButton("Description", false);
        findNodeProperty[TYPE].addActionListener(this);
        group1.add(findNodeProperty[TYPE]);
        rightPanel.add(findNodeProperty[TYPE]);
        findNodeProperty[TYPE].setActionCommand("change");
        findNodeProperty[VALUE] = new JRadioButton("Default Value", false);
        findNodeProperty[VALUE].addActionListener(this);
        group1.add(findNodeProperty[VALUE]);
        rightPanel.add(findNodeProperty[VALUE]);
        // Default Value applies only to attributes and starts disabled, because the dialog opens
        // on elements.
        findNodeProperty[VALUE].setEnabled(false);
        findNodeProperty[VALUE].setActionCommand("change");

        // The labels Search, Next and Previous double as the action commands matched in
        // actionPerformed.
        okButton = new JButton("Search");
        okButton.addActionListener(this);
        nextButton = new JButton("Next");
        nextButton.addActionListener(this);
        previousButton = new JButton("Previous");
        previousButton.addActionListener(this);

        JPanel radioPanel = new JPanel(new BorderLayout());
        radioPanel.add("West", leftPanel);
        radioPanel.add("East", rightPanel);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(previousButton);
        buttonPanel.add(okButton);
        buttonPanel.add(nextButton);

        mainPanel.add("North", nameText);
        mainPanel.add("Center", radioPanel);
        mainPanel.add("South", buttonPanel);
        getContentPane().add(mainPanel);
        pack();
        setLocationRelativeTo(parent);
        // The kind matching the editor's current tab is chosen before the dialog is shown;
        // setVisible then blocks until the dialog closes.
        setState(currentState);
        setVisible(true);
    }

    private void setState(int state) {
        switch (state) {
            case (DTDEditor.ELEMENTS) :
                findNodeType[NAME].setSelected(true);
                break;

            // setSelected fires no action event, so the relabelling handler is called directly;
            // elements need no call because the initial labels already fit them.
            case (DTDEditor.ATTRIBUTES) :
                findNodeType[TYPE].setSelected(true);
                actionPerformed(new ActionEvent(this, 0, "Attributes"));  // update the property labels
                break;

            case (DTDEditor.ENTITIES) :
                findNodeType[VALUE].setSelected(true);
                actionPerformed(new ActionEvent(this, 0, "Entities"));  // update the property labels
                break;
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("change")) {
            nextButton.setEnabled(false);
            previousButton.setEnabled(false);
            isQueryChanged = true;
        }
        // Switching to elements or entities disables Default Value and falls back to Name, so a
        // column that does not exist for that kind cannot stay selected.
        if (e.getActionCommand().equals("Elements")) {
            isQueryChanged = true;
            findNodeProperty[TYPE].setText("Description");
            findNodeProperty[VALUE].setEnabled(false);
            findNodeProperty[NAME].setSelected(true);
        }

        // Attributes have three searchable columns: Name, Type and Default Value.
        if (e.getActionCommand().equals("Attributes")) {
            isQueryChanged = true;
            findNodeProperty[TYPE].setText("Type");
            findNodeProperty[VALUE].setText("Default Value");
            findNodeProperty[VALUE].setEnabled(true);
        }

        if (e.getActionCommand().equals("Entities")) {
            isQueryChanged = true;
            findNodeProperty[TYPE].setText("Value");
            findNodeProperty[VALUE].setEnabled(false);
            findNodeProperty[NAME].setSelected(true);
        }
        if (e.getActionCommand().equals("Next")) {
            findProcessor.findNext();
        }
        if (e.getActionCommand().equals("Previous")) {
            findProcessor.findPrevious();
        }

        if (e.getActionCommand().equals("Search")) {

            // The search text is trimmed, and an empty result stops the search with a message.
            String text = nameText.getText().trim();
            if (text.equals("")) {
                javax.swing.JOptionPane.showMessageDialog(this, "Empty data for serch", "Empty", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // nodeProperty is rebuilt from the selected column button. The middle button means
            // TYPE for every kind, though its label reads Description, Type or Value. VALUE is
            // honoured only for attributes; for example, Attributes with Default Value gives
            // (ATTRIBUTES, VALUE).
            if (findNodeProperty[NAME].isSelected()) {
                nodeProperty = NAME;
            }
            if (findNodeType[NAME].isSelected()) {
                nodeType = DTDEditor.ELEMENTS;
                if (findNodeProperty[TYPE].isSelected()) {
                    nodeProperty = TYPE;
                }
            } else if (findNodeType[TYPE].isSelected()) {
                nodeType = DTDEditor.ATTRIBUTES;
                if (findNodeProperty[TYPE].isSelected()) {
                    nodeProperty = TYPE;
                }
                if (findNodeProperty[VALUE].isSelected()) {
                    nodeProperty = VALUE;
                }

            } else {
                nodeType = DTDEditor.ENTITIES;
                if (findNodeProperty[TYPE].isSelected()) {
                    nodeProperty = TYPE;
                }
            }

            // Results are filled before Next and Previous are enabled, so stepping always works on
            // the latest query.
            findProcessor.fillFindResults(nodeType, nodeProperty, text);
            nextButton.setEnabled(true);
            previousButton.setEnabled(true);
            isQueryChanged = false;
        }

    }
}
