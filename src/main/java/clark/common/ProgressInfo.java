package clark.common;

import clark.editor.ClarkEditor;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * This class is used to define a dialog representing a progress bar, which will display a graphical interface to inform
 * the user about the ratio of the loading data relative to the whole data to be loaded, with the intent to estimate the
 * time for when the particular action is going to finish.
 */
public class ProgressInfo extends JDialog implements ActionListener {

    private Stoppable owner; // object that can be stopped.

    private int maxVal;

    private int currentVal = 0;

    private JProgressBar progress;

    private JButton stopBut;

    /**
     * Default constructor for the 'ProgressInfo' class. This method facilitates the instantiation of a modal dialog by
     * defining an instance of 'JDialog' with the title "Importing Documents ...".
     * @param parent the parent of the current instance.
     * @param object a 'Stoppable' object invoked by the parameter 'parent' (the first parameter).
     * @param max    the maximum value to be represented by the progress bar of the ProgressInfo instance.
     */
    public ProgressInfo(JDialog parent, Stoppable object, int max) {
        // Modal, so setVisible(true) blocks its caller until the dialog is hidden; incStep() must
        // be called from another thread.
        super(parent, "Importing Documents ...", true); // modal true
        owner = object;
        maxVal = max;
    }

    /**
     * This method builds and shows the dialog with its progress bar, or hides it.
     * @param setIt whether the dialog should be made visible.
     */
    public void setVisible(boolean setIt) {
        // Hiding keeps the built components; each call with true builds and adds another bar,
        // button and window listener.
        if (!setIt) {
            super.setVisible(false);
            return;
        }
        // Orientation 0 is horizontal; the range runs from 0 to maxVal.
        progress = new JProgressBar(0, 0, maxVal);
        progress.setStringPainted(true);
        getContentPane().setLayout(new FlowLayout());
        getContentPane().add(progress);
        getContentPane().add(new JLabel("   "));
        stopBut = new JButton("Stop");
        stopBut.addActionListener(this);
        getContentPane().add(stopBut);
        pack();
        setLocationRelativeTo(ClarkEditor.clarkFrame);
        // closing the window acts like pressing Stop
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                // The event is not read, so null can be passed.
                actionPerformed(null);//stop it
            }
        });
        super.setVisible(true);
    }

    /**
     * This method is used to increase the progress step if the corresponding document has been properly imported.
     */
    public void incStep() {
        // The bar exists only after setVisible(true); after a stop it sits at maxVal, so later
        // steps are ignored.
        if (progress.getValue() >= maxVal) {
            return; // already at the maximum
        }
        currentVal++;
        progress.setValue(currentVal);
    }

    /**
     * An implementing method for the 'ActionListener' interface. This method stops the owner and marks the progress
     * bar as finalizing when the stop button has been selected.
     * @param event the 'ActionEvent' that occurred.
     */
    public void actionPerformed(ActionEvent event) {
        // Disabled first so the button cannot be pressed again while the owner stops.
        stopBut.setEnabled(false);
        progress.setString("Finalizing ...");
        owner.raiseStop();
        // The bar is filled so incStep() calls made while finalizing change nothing.
        progress.setValue(maxVal);
        progress.setForeground(Color.gray);
    }

}
