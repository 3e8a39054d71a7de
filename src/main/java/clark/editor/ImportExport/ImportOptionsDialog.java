/*
 * Shows a modal Loading Options dialog with an optional group of four conflict-mode radio buttons
 * and up to three check boxes, one per non-null label. It also defines the mode constants that
 * ImportDefinitions uses. The constructor blocks until OK or Cancel disposes the dialog; the
 * caller then reads getIsOK, getOptionsMode and the check getters. The static getImportedName
 * turns a mode into the name under which a clashing item is imported, and prompts the user where
 * the mode requires it.
 */
package clark.editor.ImportExport;

import clark.common.ClarkDialog;
import clark.editor.ClarkEditor;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ImportOptionsDialog extends JDialog
                                 implements ActionListener
{
  /**
   * Stays 0, which matches no mode constant, when the dialog has no mode buttons or OK is never
   * pressed.
   */
  private short optionsMode;
  private JRadioButton[] button;
  private JCheckBox check1, check2, check3;

  /**
   * Starts true and is cleared only by the Cancel button.
   */
  private boolean isOK = true;
  
  public ImportOptionsDialog(JDialog parent)
  {
    super(parent, "Loading Options", true);
    showDialog(true, null, null, null);
  }

  public ImportOptionsDialog(JDialog parent, boolean withModes, String checkMessage1,
                             String checkMessage2, String checkMessage3)
  {
    super(parent, "Loading Options", true);
    showDialog(withModes, checkMessage1, checkMessage2, checkMessage3);
  }

  private void showDialog(boolean withModes, String checkMessage1, String checkMessage2, String checkMessage3)
  {
    // Grid rows are four for the modes plus one per non-null label; modes with labels 1 and 3 give
    // 5 rows.
    int numOfRows = 0;
    if(withModes)
      numOfRows = 4;

    numOfRows += getAdditionalRows(checkMessage1, checkMessage2, checkMessage3);

    // top panel
    JPanel panel0 = new JPanel(new GridLayout(numOfRows,1));
    panel0.setBorder(BorderFactory.createTitledBorder("Choose mode"));

    if(withModes)
    {
      button = new JRadioButton[4];

      button[0] = new JRadioButton("Overwrite all", true);
      button[1] = new JRadioButton("Do not overwrite all (Skip)", false);
      button[2] = new JRadioButton("Do not overwrite all (New Name)", false);
      button[3] = new JRadioButton("Ask for each", false);

      // put the mode radio buttons into group so that only one of them can be selected
      ButtonGroup buttonGroup = new ButtonGroup();

      buttonGroup.add(button[0]);
      buttonGroup.add(button[1]);
      buttonGroup.add(button[2]);
      buttonGroup.add(button[3]);

      panel0.add(button[0]);
      panel0.add(button[1]);
      panel0.add(button[2]);
      panel0.add(button[3]);
    }

    if(checkMessage1 != null)
    {
      // The first box starts unchecked; the second and third start checked.
      check1 = new JCheckBox(checkMessage1, false);
      panel0.add(check1);
    }

    if(checkMessage2 != null)
    {
      // The second box uses its label as its action command, so a second box labelled Restore
      // group structure switches the third box's enabled state in actionPerformed.
      check2 = new JCheckBox(checkMessage2, true);
      check2.addActionListener(this);
      check2.setActionCommand(checkMessage2);
      panel0.add(check2);
    }

    if(checkMessage3 != null)
    {
      check3 = new JCheckBox(checkMessage3, true);
      check3.addActionListener(this);
      panel0.add(check3);
    }
    // end top panel

    // bottom panel
    JPanel panel1 = new JPanel();

    JButton okButton = new JButton("OK");
    okButton.addActionListener(this);
    panel1.add(okButton);

    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(this);
    panel1.add(cancelButton);
    // end bottom panel

    getContentPane().add("North", panel0);
    getContentPane().add("South", panel1);

    getRootPane().setDefaultButton(okButton);

    pack();
    setLocationRelativeTo(getOwner());

    // The dialog is modal, so this call blocks and the constructor returns only after disposal.
    setVisible(true);
  }

  private int getAdditionalRows(String checkMessage1, String checkMessage2, String checkMessage3)
  {
    int rows = 0;

    if(checkMessage1 != null)
      rows += 1;

    if(checkMessage2 != null)
      rows += 1;

    if(checkMessage3 != null)
      rows += 1;

    return rows;
  }

  public void actionPerformed(ActionEvent e)
  {
    if(e.getActionCommand().equals("OK"))
    {
      setOptionsMode();
      dispose();
    }
    else if(e.getActionCommand().equals("Cancel"))
    {
      isOK = false;
      dispose();
    }
    else if(e.getActionCommand().equals("Restore group structure"))
    {
      // Keeps the third box enabled only while the second box is ticked.
      check3.setEnabled(check2.isSelected());
    }
  }

  //++++ MODES ++++//

  public static final short OVERWRITE_ALL = 1;
  /**
   * Mode codes run from 1 to 5; ImportDefinitions passes them on as optionsMode to its import
   * steps and IO classes.
   */
  public static final short DONOT_OVERWRITE_ALL_SKIP = 2;
  public static final short DONOT_OVERWRITE_ALL_NEW_NAME = 3;
  public static final short ASK_FOREACH = 4;
  public static final short NOT_SELECTED = 5;

  private void setOptionsMode()
  {
    // Without mode buttons, optionsMode keeps its current value.
    if(button == null)
      return;

    if(button[0].isSelected())
      optionsMode = OVERWRITE_ALL;
    else if(button[1].isSelected())
      optionsMode = DONOT_OVERWRITE_ALL_SKIP;
    else if(button[2].isSelected())
      optionsMode = DONOT_OVERWRITE_ALL_NEW_NAME;
    else if(button[3].isSelected())
      optionsMode = ASK_FOREACH;
    else
      optionsMode = NOT_SELECTED;
  }

  public short getOptionsMode()
  {
    return optionsMode;
  }

  /**
   * Each check getter returns false for a box that was never created because its label was null.
   */
  public boolean getIsCheck1Selected()
  {
    if(check1 != null)
      return check1.isSelected();
    else
      return false;
  }

  public boolean getIsCheck2Selected()
  {
    if(check2 != null)
      return check2.isSelected();
    else
      return false;
  }

  public boolean getIsCheck3Selected()
  {
    if(check3 != null)
      return check3.isSelected();
    else
      return false;
  }

  public boolean getIsOK()
  {
    return isOK;
  }

  /**
   * Returns null in Skip mode so the caller skips the item. Returns docType in Overwrite mode or
   * after Yes in Ask mode; otherwise returns the name typed into a ClarkDialog and sets cancel[0],
   * so cancel then needs at least one element. Any other mode, such as NOT_SELECTED, returns
   * docType unchanged.
   */
  public static String getImportedName(String docType, short importMode, String confirmMessage, boolean[] cancel)
  {
    if(importMode == DONOT_OVERWRITE_ALL_SKIP) // do nothing, continue with the next Doctype
      return null;

    if(importMode == OVERWRITE_ALL)
      return docType;

    if(importMode == ASK_FOREACH || importMode == DONOT_OVERWRITE_ALL_NEW_NAME)
    {
      boolean setNewDoctype = true;
      if(importMode == ASK_FOREACH)
      {
        String modeMessage = "Do you want to overwrite the " + confirmMessage + " - " + docType + "?";
        int answer = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame, modeMessage,
                                                   "Confirmation Message", JOptionPane.YES_NO_OPTION);
        if(answer == JOptionPane.YES_OPTION) // overwrite this item
          setNewDoctype = false;
      }

      if(setNewDoctype)
      {
        // ask for new name for the item
        ClarkDialog dialog = new ClarkDialog(ClarkEditor.clarkFrame, "The " + confirmMessage + " Name Already In Use!");
        String newDocType = dialog.showDialog("Please enter a new name for the " + confirmMessage + " :",
                                              docType, true);
        // cancel[0] is written only on this path; on the other paths it keeps whatever the caller
        // stored.
        cancel[0] = dialog.isCancel();
        return newDocType;
      }
    }

    return docType;
  }
}
