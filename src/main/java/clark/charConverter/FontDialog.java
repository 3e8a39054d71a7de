package clark.charConverter;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Dialog for choosing a font.
 *
 *
 */
public class FontDialog
    extends JDialog
    implements ActionListener
{

    /**
     * List of available fonts.
     */
    private JList list;

    /**
     * String which contains the result from the font dialog.
     */
    private String result = null;


    /**
     * Constructor of the class. Creates the font managed dialog.
     *
     * @param parent the parent dialog which starts it.
     * @param selectedValue the selected value.
     */
    public FontDialog(Dialog parent, String selectedValue)
    {
        // call the Dialog constructor.
        super(parent, "Choose Font", true);

        // create a a panel.
        JPanel mainPanel = new JPanel(new BorderLayout());

        // add the neccessary labels and buttons.
        mainPanel.add(new JLabel("Choose A New Font:"), BorderLayout.NORTH);

        // get the font list.
        String []families = GraphicsEnvironment.getLocalGraphicsEnvironment().
            getAvailableFontFamilyNames();

        // create JList with font names.
        list = new JList(families);

        // get the index of the selected value.
        int index = getEntryIndex(families, selectedValue);

        // if the index is valid, select the specified value.
        if (index != -1)
            list.setSelectedIndex(index);

        // add the scroll pane to the panel.
        mainPanel.add(new JScrollPane(list), BorderLayout.CENTER);

        // The Apply button is added only for a CharManagerDialog parent, because actionPerformed
        // casts the owner to that type.
        JPanel buttonPanel = new JPanel();

        // if the owner of this dialog is CharManagerDialog.
        if (parent instanceof CharManagerDialog)
        {
            // create a new button.
            JButton button = new JButton("Apply");

            // add its listener.
            button.addActionListener(this);

            // add the button to the panel.
            buttonPanel.add(button);
        }

        // create OK button.
        JButton okButton = new JButton("OK");

        // add the iitial button selection.
        getRootPane().setDefaultButton(okButton);

        // add its listener.
        okButton.addActionListener(this);
        buttonPanel.add(okButton);

        // create Cancel button.
        JButton cancelButton = new JButton("Cancel");

        // add its listener.
        cancelButton.addActionListener(this);
        buttonPanel.add(cancelButton);

        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        getContentPane().add(mainPanel);
        pack();
        setLocationRelativeTo(getOwner());
    }


    /**
     * Gets the index of the specified entry (value).
     *
     * @param entryValues the array of vales.
     * @param value the value which index to be returned.
     *
     * @return the index of the specified entry (value).
     */
    public int getEntryIndex(String []entryValues, String value)
    {
        // Returns the first case-insensitive match, or -1. A null value throws
        // NullPointerException as soon as there is at least one font family.
        for (int i = 0; i < entryValues.length; i++)
        {
            int a = entryValues[i].compareToIgnoreCase(value);

            if (a == 0) return i;
        }

        return -1;
    }


    /**
     * Shows and displays font manager and returns selected value.
     *
     * @return the selected value.
     */
    public String showDialog()
    {
        // The dialog is modal, so this call blocks until a button disposes the dialog. result is
        // read only after that.
        super.setVisible(true);
        return result;
    }


    /**
     * implementation of ActionListener::actionPerformed().
     * Invoked when an action occurs.
     *
     * @param e the ActionEvent describing what object the action originated from.
     */
    public void actionPerformed(ActionEvent e)
    {
        // if cancel button is pressed.
        if (e.getActionCommand().equals("Cancel"))
        {
            dispose();
            result = null;
        }
        // else if OK button is pressed.
        else if (e.getActionCommand().equals("OK"))
        {
            dispose();
            // Null if no font is selected.
            result = (String) list.getSelectedValue();
        }
        // else if Apply button is pressed which means CharManagerDialog is the owner of this dialog.
        else if (e.getActionCommand().equals("Apply"))
        {
            // Apply leaves the dialog open and changes the owner's font immediately. A later
            // Cancel still returns null, but the applied font remains.
            result = (String) list.getSelectedValue();

            if (result != null)
            {
                // notify the owner and thus change the font of the main document.
                ((CharManagerDialog) getOwner()).setFont(result);
            }
        }
    }
}
