package clark.editor.ColorManagement;

import clark.editor.ClarkTextField;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * This is a small dialog, which allows to edit one XPath record.
 *
 */
public class SmallEditor extends JDialog implements ActionListener {

    /**
     * These start as the record's values and also serve as the results. They are overwritten only
     * on a confirmed OK and are returned by getNewText and getNewColor.
     */
    String oldText;
    Color oldColor;
    //Components:
    ClarkTextField text;
    JButton colBut;
    /**
     * Set only on a valid OK. Cancel, closing the window, or OK without changes all leave it
     * false.
     */
    boolean confirmed = false;

    /**
     * Constructor.
     *
     * @param owner owner dialog.
     * @param scheme color scheme to be edited;
     *        it may be <code>null</code>, if a new record will be added.
     * @param idx index of the record to be edited; -1 if new record is created.
     */
    SmallEditor(JDialog owner, ColorScheme scheme, int idx){
        super(owner, "", true);

        JPanel centerPan;
        JPanel pan;
        JLabel label;
        
        JPanel mainPane = new JPanel(new BorderLayout());
        centerPan = new JPanel(new GridLayout(4, 1, 2, 2));
        label = new JLabel("XPath Expression:");
        centerPan.add(label);
        // idx -1 means a new record. The scheme is not read then, so it may be null. New records
        // default to an empty expression in blue.
        if (idx >= 0){
            oldText = scheme.getXPath(idx);
            oldColor = scheme.getColor(idx);
        }else{
            oldText = "";
            oldColor = Color.blue;
        }
        text = new ClarkTextField(oldText);
        centerPan.add(text);
        label = new JLabel("Color:");
        centerPan.add(label);
        colBut = new JButton("Select");
        colBut.setBackground(oldColor);
        colBut.addActionListener(this);
        centerPan.add(colBut);

        pan = new JPanel();
        JButton button = new JButton("OK");
        button.addActionListener(this);
        pan.add(button);
        button = new JButton("Cancel");
        button.addActionListener(this);
        pan.add(button);

        mainPane.add(centerPan, BorderLayout.CENTER);
        mainPane.add(pan, BorderLayout.SOUTH);
        this.getContentPane().add(mainPane);
        pack();
        // Keeps the packed height but fixes the width at 300.
        setSize(300, this.getHeight());
        setLocationRelativeTo(owner);
    }

     //........................... Public methods ............................

    /** Shows the dialog and returns <code>true</code>, if 'OK' button
      * is pressed and <code>false</code> otherwise.
      */
    public boolean showDialog(){
        // The dialog is modal, so this blocks until dispose().
        this.setVisible(true);
        return confirmed;
    }

    /** Returns an XPath expression record's color;
      * it is always valid only  if <code>showDialog()</code> returns <code>true</code>.
      */
    public Color getNewColor(){ return oldColor; }

    /** Returns an XPath expression record's text;
      * it is always valid only  if <code>showDialog()</code> returns <code>true</code>.
      */
    public String getNewText(){ return oldText; }

    //....................... ActionListener ................................

    public void actionPerformed(ActionEvent ev){
        String actComm = ev.getActionCommand();

        if (actComm.equals("Select")){
            Color newColor = JColorChooser.showDialog(this, "Choose a Color",
                                colBut.getBackground());
            if (newColor != null){
                // The button background doubles as the chosen color. null means the chooser was
                // cancelled and the color is kept.
                colBut.setBackground(newColor);
            }
            return;
        }

        if (actComm.equals("OK")){
            // Nothing changed: close as if cancelled, so the caller records no modification.
            if (oldText.equals(text.getText()) && oldColor.equals(colBut.getBackground())){
                dispose();
                return;
            }
            if (text.getText().trim().length() == 0){
                JOptionPane.showMessageDialog(this,
                            "Please specify an XPath expression!", "No XPath",
                            JOptionPane.ERROR_MESSAGE);
                return;
            }
            try{
                // Compiled only to check the expression; the result is discarded.
                MainXPath.compile(text.getText());
            }catch(ParseException exc){
                JOptionPane.showMessageDialog(this,
                        "Unable to parse the XPath expression:\n" + exc.getMessage(),
                        "Error in XPath", JOptionPane.ERROR_MESSAGE);
                return;
            }            
            confirmed = true;
            // Stored trimmed, while the parse check above ran on the raw text.
            oldText = text.getText().trim();
            oldColor = colBut.getBackground();
            dispose();
            return;
        }

        if (actComm.equals("Cancel")){
            dispose();
            return;
        }
    }
}
