package clark.common;

import clark.editor.ClarkEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This class is used to display various information to the user such as program messages. The class enables the user to
 * abort running operations.
 */
public class InformationDialog extends JDialog implements ActionListener {

    /**
     * Text area for this dialog's own output; while suppressed, addMessage() writes to auxArea
     * instead.
     */
    private JTextArea area;

    private JProgressBar bar;

    private JButton copy;

    JButton exit;

    private JPanel mainPanel;

    private JScrollPane scrollPane;

    /**
     * Cleared by stop(), by a Stop click and by setInCancelledMode(); the close box is refused
     * while this is true.
     */
    boolean running = false; // will be true only if something is running.

    /**
     * Never cleared once set, so after a Stop click this instance never shows "Completed" again.
     */
    private boolean cancelled = false; // later distinguish between Cancelled mode and Completed mode.

    /**
     * Whether the output is redirected to 'auxArea' instead of being displayed in this dialog.
     */
    private boolean isSuppressed = false;

    private JTextArea auxArea = null; //Used to suppress the output to another text area. Useful for logging and queries.

    private Thread processManager = null;

    /**
     * Default constructor. Instantiates the InformationDialog, a GUI widget meant to convey informative messages, exceptions, 
     * messages from running processes, etc. The user can also stop parsers, integrity checkers, etc. by clicking on a
     * on-screen button.
     * @param parent the JDialog parent of the current instance.
     * @param title  the title of the current instance.
     */
    public InformationDialog(JDialog parent, String title) {
        // Modal: showing the dialog blocks the calling thread until it is disposed, so progress
        // and messages must be posted from another thread.
        super(parent, title, true); // modal
        mainPanel = new JPanel(new BorderLayout());

        area = new JTextArea();
        area.setFont(ClarkEditor.SYSINFO.getTableViewFont());
        area.setEditable(false);
        area.setBackground(Color.lightGray);
        area.setMargin(new Insets(0, 5, 10, 5)); //top,left,bottom,right

        scrollPane = new JScrollPane(area);
        scrollPane.setPreferredSize(new Dimension(450, 200));
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        JPanel bottomPanel = new JPanel(new GridLayout(2, 1));

        JPanel panelBar = new JPanel();
        bottomPanel.add(panelBar);

        bar = new JProgressBar();
        bar.setPreferredSize(new Dimension(440, 20));
        bar.setStringPainted(true); // otherwise, the percentage is not painted
        panelBar.add(bar);

        JPanel panelButtons = new JPanel();
        bottomPanel.add(panelButtons);

        copy = new JButton("Copy to Clipboard");
        copy.addActionListener(this);
        copy.setEnabled(false);
        panelButtons.add(copy);

        exit = new JButton("Stop");
        exit.addActionListener(this);
        panelButtons.add(exit);

        // Both flags are still false here, so the bar reads "Completed" in green until init() is
        // called.
        updateRunningStatus();
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);
        getContentPane().add(mainPanel);
        // suppressInfo() can only run after construction, so this is always true here and the
        // close guard is always installed.
        if (!isSuppressed) {
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    // The close box is refused with a beep until stop() or setInCancelledMode()
                    // has relabelled the button "Close".
                    if (running || (!exit.getText().equals("Close"))) { // don't allow dispose in the middle of ops
                        Toolkit.getDefaultToolkit().beep();
                        return; // do not allow 'X' close
                    }
                    e.getWindow().dispose();
                }
            });
        }
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * An implementing method for the 'ActionListener' interface. This allows a class to standardize its registration of
     * interest in action events.
     * @param event the 'ActionEvent' that has occurred.
     */
    public void actionPerformed(ActionEvent event) {
        // Once suppressed, button clicks are ignored as well as output.
        if (isSuppressed) return; // suppress output.
        if (event.getActionCommand().equals("Copy to Clipboard")) {
            area.selectAll();
            area.copy();
        } else if (event.getActionCommand().equals("Close")) {
            dispose();
        } else if ((event.getActionCommand().equals("Stop"))) {
            // Set even when nothing runs, so a later stop() does not switch the bar to
            // "Completed".
            cancelled = true;
            if (!running) {
                return; //there is nothing to cancel
            }
            ClarkEditor.raiseStop();
            // A disabled Stop button is what isRunning() reads to switch into cancelled mode.
            exit.setEnabled(false); // make sure user doesn't press it again
            running = false;
        }
    }

    /**
     * This method adds a specific message line 'msg' to the text area associated with this class instance.
     * @param message the message line to be added to the text area.
     */
    public void addMessage(String message) {
        // While suppressed, suppressInfo() must have been given a non-null area, since
        // synchronizing on null throws NullPointerException.
        JTextArea saveArea = area; // save the area, if output suppressed to auxArea.
        if (isSuppressed) {
            saveArea = auxArea;
        }
        synchronized (saveArea) {
            saveArea.append(message);
            // Moving the caret to the end keeps the newest line scrolled into view.
            saveArea.setCaretPosition(saveArea.getText().length());
        }
    }

    /**
     * This method is used to initialize a new instance of the class.
     * @param start the start counter value.
     * @param max   the end counter value.
     */
    public void init(int start, int max) {
        if (isSuppressed) return;
        running = true;
        area.setText("");
        updateRunningStatus();
        // The range is set before the value so the start value is not clamped to the previous
        // range.
        bar.setMinimum(start);
        bar.setMaximum(max);
        bar.setValue(start); // start
    }

    /**
     * This method is called when the information dialog is to be stopped.
     */
    public void stop() {
        if (isSuppressed) return; // suppress output
        running = false;
        updateRunningStatus();
        // Copying is enabled only once the run has ended, so the copied text is final.
        copy.setEnabled(true);
        exit.setText("Close");
        exit.setEnabled(true);
    }

    /**
     * This method is used for incrementing the current value of the progress bar by 1.
     */
    public void incBar() {
        if (isSuppressed) return; // suppress output
        int currVal = bar.getValue();
        // The bar's model clamps values above the maximum, so extra calls leave it full.
        bar.setValue(++currVal);
    }

    /**
     * This method is used to update the status of the information dialog using different colors for each of the statuses,
     * red or green.
     */
    public void updateRunningStatus() {
        if (isSuppressed) return; // suppresses output
        if (running) {
            bar.setForeground(Color.red);
            // A null string makes the bar paint its percentage again.
            bar.setString(null);
        } else if (!cancelled) { // if cancelled, do not override "Cancelled" message
            bar.setString("Completed");
            bar.setForeground(Color.green);
        }
    }

    /**
     * This method is used to check whether the dialog (i.e. the data processing carried out by the dialog) is still 
     * running.
     * @return Whether the dialog (i.e. the data processing carried out by the dialog) is running.
     */
    public boolean isRunning() {
        // While suppressed this always reports running, so polling loops must end on their own
        // condition.
        if (isSuppressed) return true;
        // Cancelled mode re-enables the button, so this switch happens once per Stop click.
        if (!exit.isEnabled()) {
            setInCancelledMode();
        }
        return running;
    }

    /**
     * This method is used to update the status of the information dialog using different colors for each of the statuses.
     */
    public void setInCancelledMode() {
        running = false;
        exit.setText("Close");
        exit.setEnabled(true);
        // Goes to auxArea when suppressed, since addMessage() checks the flag.
        addMessage("Operation cancelled by user!");
        // Filling the bar marks the run as ended; the "Cancelled" string replaces the percentage.
        bar.setValue(bar.getMaximum());
        bar.setForeground(Color.red);
        bar.setString("Cancelled");
        copy.setEnabled(true);
    }

    /**
     * This method is used to turn the suppression of the output to an arbitrarily specified text area 'auxArea'.
     * @param auxArea the auxillary text area to where the output will be sent when the status of the information dialog
     *                has been set to suppression.
     */
    public void suppressInfo(JTextArea auxArea) {
        // Affects only later calls; the close guard and layout built by the constructor stay as
        // they are.
        this.auxArea = auxArea;
        isSuppressed = true;
    }
}
