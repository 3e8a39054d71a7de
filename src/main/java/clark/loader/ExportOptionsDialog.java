/*
 * Modal dialog for editing the document export options stored in ClarkEditor.SYSINFO. The
 * constructor copies the stored options, or defaults when none are stored, into working fields and
 * builds radio buttons and check boxes from them. It registers itself as the listener of every
 * control. actionPerformed dispatches on the action command text. Layout and check box events
 * update the working fields and switch the offset controls on or off. OK validates the spaces
 * count and saves a new ExportOptions only when some field differs, while Cancel discards the
 * working values.
 */
package clark.loader;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Dialog that controls how the exporting of valid XML data will be done.
 */
public class ExportOptionsDialog extends JDialog implements ActionListener {

    /**
     * Working copy of the layout choice (NO_LAYOUT, DTD_LAYOUT or DOC_LAYOUT); it and the fields
     * below reach SYSINFO only through the OK handler.
     */
    private int layoutUsage;
    private boolean useOffs;
    private int offsSpaces;
    private boolean printDTD;
    private boolean doNorm;

    /**
     * The field initializer runs before the constructor body, so the null check there can still
     * replace a missing setting with defaults before any field is copied.
     */
    private ExportOptions oldOptions = ClarkEditor.SYSINFO.getExportOptions();

    //check box: set/unset flag for exporting line offsets
    private JCheckBox useOffsCh;

    //text field: the number of spaces in offset string
    private ClarkTextField spacesText;
    /**
     * Its enabled state always follows spacesText, so the label and the field are switched
     * together.
     */
    private JLabel spacesLabel;

    /**
     * Creates a new dialog
     */
    public ExportOptionsDialog() {
        // Modal, so showing the dialog blocks the caller until OK or Cancel disposes it.
        super(ClarkEditor.clarkFrame, "Documents Export Options", true);

        if (oldOptions == null) {
            oldOptions = new ExportOptions();
        }
        layoutUsage = oldOptions.layoutUsage;
        useOffs = oldOptions.useOffsets;
        offsSpaces = oldOptions.spacesCount;
        printDTD = oldOptions.printDTD;
        doNorm = oldOptions.normalizeWS;

        JPanel panel = new JPanel(new BorderLayout());

        JPanel panelX = new JPanel(new GridLayout(3, 1));

        panelX.setBorder(BorderFactory.createTitledBorder("Used Layout in Exporting Documents"));

        ButtonGroup group = new ButtonGroup();
        JRadioButton b;

        // layout usage: 0 = none, 1 = DTD layout, 2 = current document layout
        b = new JRadioButton("None", layoutUsage == ExportOptions.NO_LAYOUT);
        // A radio button's action command defaults to its label, and actionPerformed matches these
        // exact strings, so a changed label must also change there.
        b.addActionListener(this);
        group.add(b);
        panelX.add(b);

        b = new JRadioButton("DTD Layout", layoutUsage == ExportOptions.DTD_LAYOUT);
        b.addActionListener(this);
        group.add(b);
        panelX.add(b);

        b = new JRadioButton("Current Document Layout", layoutUsage == ExportOptions.DOC_LAYOUT);
        b.addActionListener(this);
        group.add(b);
        panelX.add(b);

        panel.add(panelX, BorderLayout.NORTH);

        JPanel panelC = new JPanel(new GridLayout(4, 1, 0, 0));
        panelC.setBorder(BorderFactory.createTitledBorder("Options"));
        ClarkTextField t;

        useOffsCh = new JCheckBox("Export Line Offsets", useOffs);
        useOffsCh.addActionListener(this);
        // Line offsets only apply when a layout is used, so the box starts disabled under
        // NO_LAYOUT.
        useOffsCh.setEnabled(layoutUsage != ExportOptions.NO_LAYOUT);
        panelC.add(useOffsCh);

        panelX = new JPanel();

        spacesLabel = new JLabel("Spaces Count per Generation");
        spacesLabel.setEnabled(useOffs && layoutUsage != ExportOptions.NO_LAYOUT);
        panelX.add(spacesLabel);

        // The value is shown with a leading space, e.g. " 4"; the OK handler trims it before
        // Integer.parseInt.
        t = spacesText = new ClarkTextField(" " + offsSpaces);
        t.setEnabled(useOffs && layoutUsage != ExportOptions.NO_LAYOUT);
        panelX.add(t);

        panelC.add(panelX);

        JCheckBox chBox = new JCheckBox("Print DTD in Document", printDTD);
        chBox.addActionListener(this);
        panelC.add(chBox);

        chBox = new JCheckBox("Normalize whitespace in invisible text nodes", doNorm);
        chBox.addActionListener(this);
        panelC.add(chBox);

        panel.add(panelC, BorderLayout.CENTER);

        //OK/CANCEL BUTTONS
        JPanel buttonPanel = new JPanel();
        JButton btn = new JButton("OK");
        btn.addActionListener(this);
        buttonPanel.add(btn);

        // Pressing Enter anywhere in the dialog fires OK.
        getRootPane().setDefaultButton(btn);

        btn = new JButton("Cancel");
        btn.addActionListener(this);
        buttonPanel.add(btn);

        panel.add(buttonPanel, BorderLayout.SOUTH);

        getContentPane().add(panel);

        pack();
        // Width is fixed at 380 pixels while keeping the packed height.
        setSize(380, getHeight());

        setLocationRelativeTo(getOwner());
    }

    /* ACTIONLISTENER IMPLEMENTATION */
    public void actionPerformed(ActionEvent e) {
        // Commands equal the control labels; an event whose command matches none of them is
        // ignored.
        String com = e.getActionCommand();

        if (com.equals("OK")) {
            String spaces = spacesText.getText().trim();
            boolean changed = false;
            // check the number of spaces per generation
            {
                boolean ok = false;
                int o = 0;

                // accept the field value only if checkbox for offsets is checked
                boolean accept = (useOffsCh.isEnabled() && useOffsCh.isSelected());

                // The field is parsed even when offsets are off. A valid number is kept either
                // way, but an invalid one is reported only when accept is true. Example: "12" with
                // offsets unchecked leaves offsSpaces unchanged and shows no error, while the same
                // text with offsets checked shows the error.
                try {
                    o = Integer.parseInt(spaces);
                    // Accepted range is 0 to 10 inclusive.
                    if (o >= 0 && o < 11) {
                        ok = true;
                    }
                } catch (Exception ex) {
                }

                if (ok) {
                    offsSpaces = o;
                } else if (accept) {
                    JOptionPane.showMessageDialog(this, "Invalid number for spaces count!\nExpected number in range 0..10.", "Wrong Number", JOptionPane.ERROR_MESSAGE);
                    // Returning without dispose keeps the dialog open so the value can be
                    // corrected.
                    return;
                }
            }

            // detect if any changes are made in the System settings

            if (oldOptions.layoutUsage != layoutUsage
                    || oldOptions.useOffsets != useOffs
                    || oldOptions.spacesCount != offsSpaces
                    || oldOptions.printDTD != printDTD
                    || oldOptions.normalizeWS != doNorm) {

                // Comparison is against the options read at construction, or the defaults if none
                // existed, so an unchanged dialog leaves SYSINFO untouched.
                changed = true;
            }

            if (changed) {
                ClarkEditor.SYSINFO.updateExportOptions(
                        new ExportOptions(layoutUsage, useOffs, offsSpaces, printDTD, doNorm));
            }

            dispose();
        } else if (com.equals("Cancel")) {
            dispose();
        } else if (com.equals("None")) {
            layoutUsage = ExportOptions.NO_LAYOUT;
            // useOffs and the box's selection are left as they were. Because accept checks
            // isEnabled, a disabled box also skips the spaces validation.
            useOffsCh.setEnabled(false);
            spacesText.setEnabled(false);
            spacesLabel.setEnabled(false);
        } else if (com.equals("DTD Layout")) {
            layoutUsage = ExportOptions.DTD_LAYOUT;
            useOffsCh.setEnabled(true);
            // The spaces field is re-enabled only if the box was still selected when the layout
            // changed.
            if (useOffsCh.isSelected()) {
                spacesText.setEnabled(true);
                spacesLabel.setEnabled(true);
            }
        } else if (com.equals("Current Document Layout")) {
            layoutUsage = ExportOptions.DOC_LAYOUT;
            useOffsCh.setEnabled(true);
            if (useOffsCh.isSelected()) {
                spacesText.setEnabled(true);
                spacesLabel.setEnabled(true);
            }
        } else if (com.equals("Export Line Offsets")) {
            useOffs = useOffsCh.isSelected();
            spacesText.setEnabled(useOffs);
            spacesLabel.setEnabled(useOffs);
        } else if (com.equals("Print DTD in Document")) {
            // These two check boxes are not kept in fields, so their state is read from the event
            // source.
            printDTD = ((JCheckBox) e.getSource()).isSelected();
        } else if (com.equals("Normalize whitespace in invisible text nodes")) {
            doNorm = ((JCheckBox) e.getSource()).isSelected();
        }
    }
}
