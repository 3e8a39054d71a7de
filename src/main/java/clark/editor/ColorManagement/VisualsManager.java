/*
 * A modal dialog for six display colors: tag, text, attribute, comment, text background and tree
 * background. The color fields start as copies of the ClarkEditor.SYSINFO values, each Change
 * button shows its color as its background, and the choosers or Reset change only those copies. OK
 * compares the copies with SYSINFO, tells the tree desktop about a new tree background, writes all
 * six through updateColors when any differs, and records that in the public ok flag; Cancel
 * discards them. The Color Schemes button opens ColorSchemeEditor, which saves its own changes
 * whether this dialog later ends with OK or Cancel.
 */
package clark.editor.ColorManagement;

import clark.editor.ClarkEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Visual appearance manager.
 *
 */
public class VisualsManager extends JDialog implements ActionListener {

    JButton tagColor, textColor, attrColor, commColor,
            textBgColor, treeBgColor;

    JLabel tagLabel, textLabel, attrLabel, commLabel,
           textBgLabel, treeBgLabel;

    /**
     * Field initializers run before the constructor body, so the buttons below are painted with
     * the current SYSINFO colors.
     */
    Color tagC = ClarkEditor.SYSINFO.getTagColor(),
          textC = ClarkEditor.SYSINFO.getTextColor(),
          attrC = ClarkEditor.SYSINFO.getAttrColor(),
          commC = ClarkEditor.SYSINFO.getCommentColor(),
          textBgC = ClarkEditor.SYSINFO.getTextBgColor(),
          treeBgC = ClarkEditor.SYSINFO.getTreeBgColor();

    /**
     * Becomes true only when OK is pressed with at least one color differing from SYSINFO; it
     * stays false after Cancel, so callers can read it once the modal dialog closes.
     */
    public boolean ok = false;

    public VisualsManager(){
        super(ClarkEditor.clarkFrame, "Visuals manager", true);

        getContentPane().setLayout(new BorderLayout());

        JPanel center = new JPanel(new GridLayout(6, 2, 15, 5));
        center.setBorder(BorderFactory.createTitledBorder("Colors Info"));
        tagLabel = new JLabel("Tag Color");
        center.add(tagLabel);
        tagColor = new JButton("Change");
        // All six buttons are labelled Change, so each gets its own action command for
        // actionPerformed to tell them apart.
        tagColor.setActionCommand("Tag Color");
        tagColor.addActionListener(this);
        tagColor.setBackground(tagC);
        center.add(tagColor);
        textLabel = new JLabel("Text Color");
        center.add(textLabel);
        textColor = new JButton("Change");
        textColor.setActionCommand("Text Color");
        textColor.addActionListener(this);
        textColor.setBackground(textC);
        center.add(textColor);
        attrLabel = new JLabel("Attribute Color");
        center.add(attrLabel);
        attrColor = new JButton("Change");
        attrColor.setActionCommand("Attribute Color");
        attrColor.addActionListener(this);
        attrColor.setBackground(attrC);
        center.add(attrColor);
        commLabel = new JLabel("Comment Color");
        center.add(commLabel);
        commColor = new JButton("Change");
        commColor.setActionCommand("Comment Color");
        commColor.addActionListener(this);
        commColor.setBackground(commC);
        center.add(commColor);
        textBgLabel = new JLabel("Text Background");
        center.add(textBgLabel);
        textBgColor = new JButton("Change");
        textBgColor.setActionCommand("Text Background Color");
        textBgColor.addActionListener(this);
        textBgColor.setBackground(textBgC);
        center.add(textBgColor);
        treeBgLabel = new JLabel("Tree Background");
        center.add(treeBgLabel);
        treeBgColor = new JButton("Change");
        treeBgColor.setActionCommand("Tree Background Color");
        treeBgColor.addActionListener(this);
        treeBgColor.setBackground(treeBgC);
        center.add(treeBgColor);
        getContentPane().add(BorderLayout.CENTER, center);

        JPanel panel = new JPanel();
        // This local button hides the boolean field ok inside the constructor; the field itself is
        // set only in actionPerformed.
        JButton ok = new JButton("OK");
        ok.setDefaultCapable(true);
        this.getRootPane().setDefaultButton(ok);
        ok.addActionListener(this);
        panel.add(ok);
        JButton reset = new JButton("Reset");
        reset.addActionListener(this);
        panel.add(reset);
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(this);
        panel.add(cancel);

        JButton sch = new JButton("Color Schemes");
        sch.addActionListener(this);
        panel.add(sch);

        getContentPane().add(BorderLayout.SOUTH, panel);

        pack();
        // The owner is ClarkEditor.clarkFrame, as passed to super above.
        setLocationRelativeTo(this.getOwner());
    }

    //------------------------- Button listener ------------------

    public void actionPerformed(ActionEvent ev) {
        if (ev.getActionCommand().equals("OK")) {
            // A Reset followed by OK leaves ok false when the defaults already match SYSINFO, so
            // nothing is written.
            ok = !tagC.equals(ClarkEditor.SYSINFO.getTagColor())
                        || !textC.equals(ClarkEditor.SYSINFO.getTextColor())
                        || !attrC.equals(ClarkEditor.SYSINFO.getAttrColor())
                        || !commC.equals(ClarkEditor.SYSINFO.getCommentColor())
                        || !textBgC.equals(ClarkEditor.SYSINFO.getTextBgColor())
                        || !treeBgC.equals(ClarkEditor.SYSINFO.getTreeBgColor());
            // The tree desktop is updated on its own, and only when the tree background changed;
            // this comparison reads SYSINFO before updateColors runs below.
            if (!treeBgC.equals(ClarkEditor.SYSINFO.getTreeBgColor())){
                ClarkEditor.clarkFrame.treeDesktop.updateTreeBgColor(treeBgC);
            }
            if (ok) ClarkEditor.SYSINFO.updateColors(tagC, textC, attrC, commC, textBgC, treeBgC);
            dispose();
        }
        else if (ev.getActionCommand().equals("Reset")){
            // Reset sets fixed defaults only in the local copies and on the buttons; nothing is
            // stored until OK, and Cancel keeps the old colors.
            tagC = Color.blue;
            textC = Color.black;
            attrC = Color.green;
            textBgC = Color.lightGray;
            treeBgC = Color.white;
            commC = Color.gray;

            tagColor.setBackground(tagC);
            textColor.setBackground(textC);
            attrColor.setBackground(attrC);
            textBgColor.setBackground(textBgC);
            treeBgColor.setBackground(treeBgC);
            commColor.setBackground(commC);
        }
        else if (ev.getActionCommand().equals("Cancel")){
            dispose();
        }
        else if (ev.getActionCommand().equals("Tag Color")) {
            // JColorChooser.showDialog returns null when the chooser is cancelled, so the current
            // color is kept; the five branches below behave the same way.
            Color newTagColor = JColorChooser.showDialog(this, "Choose tag color", tagC);
            if (newTagColor != null){
                tagC = newTagColor;
                tagColor.setBackground(tagC);
            }
        }
        else if (ev.getActionCommand().equals("Text Color")) {
            Color newTextColor = JColorChooser.showDialog(this, "Choose text color", textC);
            if (newTextColor != null){
                textC = newTextColor;
                textColor.setBackground(textC);
            }
        }
        else if (ev.getActionCommand().equals("Attribute Color")) {
            Color newAttrColor = JColorChooser.showDialog(this, "Choose attribute value color", attrC);
            if (newAttrColor != null){
                attrC = newAttrColor;
                attrColor.setBackground(attrC);
            }
        }
        else if (ev.getActionCommand().equals("Comment Color")) {
            Color newCommColor = JColorChooser.showDialog(this, "Choose comments color", commC);
            if (newCommColor != null){
                commC = newCommColor;
                commColor.setBackground(commC);
            }
        }
        else if (ev.getActionCommand().equals("Text Background Color")) {
            Color newBgColor = JColorChooser.showDialog(this, "Choose background color", textBgC);
            if (newBgColor != null){
                textBgC = newBgColor;
                textBgColor.setBackground(textBgC);
            }
        }
        else if (ev.getActionCommand().equals("Tree Background Color")) {
            Color newTreeBgColor = JColorChooser.showDialog(this, "Choose background color", treeBgC);
            if (newTreeBgColor != null){
                treeBgC = newTreeBgColor;
                treeBgColor.setBackground(treeBgC);
            }
        }
        else if (ev.getActionCommand().equals("Color Schemes")){
            // ColorSchemeEditor is modal with this dialog as parent, so this call blocks until it
            // closes; its schemes are saved by its own OK, not by this dialog.
            new ColorSchemeEditor(this).setVisible(true);
        }
    }

}
