package clark.common;

import clark.editor.ClarkEditor;
import clark.editor.KeyboardManager.KeyboardEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * This class is used to represent a dialog that will allow a fast access to custom-defined symbols that do not exist on
 * the user's keyboard.
 */
public class InsertSymbolDialog extends JDialog implements ActionListener, MouseListener {

    private JTable charPreview;

    /**
     * First code shown on the current page; a page is 12 rows of 10 codes, so it moves in steps of
     * 120 and stays a multiple of 120.
     */
    private int codePage = 0;

    private UnifiedTableModel previewModel;

    private String returnResult = null;

    /**
     * The default constructor for the 'InsertSymbolDialog' class. This method facilitates the instantiation of a
     * modal dialog whose title is "Insert Symbol".
     */
    public InsertSymbolDialog() {
        // modal
        super(ClarkEditor.clarkFrame, "Insert Symbol", true);

        getContentPane().add(constructPanel(), BorderLayout.CENTER);
        pack();
    }

    /**
     * This method shows the dialog and returns the symbol chosen by the user.
     * @return The symbol chosen by the user, or null if none was chosen.
     */
    public String showx() {
        // Modal, so this returns only after the dialog is disposed or closed; the result stays
        // null if the user closes it without choosing.
        super.setVisible(true);

        return returnResult;
    }

    /**
     * This method builds the panel holding the character preview table and the paging buttons.
     * @return the panel to be shown in the dialog.
     */
    private JPanel constructPanel() {
        JPanel pan = new JPanel(new BorderLayout());

        pan.setBorder(BorderFactory.createTitledBorder("Character Preview"));

        // Column 0 is the "Code" column; mouseClicked() ignores it, so only the "+n" columns yield
        // a symbol.
        String titles[] = {"Code", "+0", "+1", "+2", "+3", "+4", "+5", "+6", "+7", "+8", "+9"};
        previewModel = new UnifiedTableModel(KeyboardEditor.preparePreviewModel(codePage), titles);
        charPreview = new JTable(previewModel);
        charPreview.setFont(ClarkEditor.SYSINFO.getFieldFont());
        charPreview.setBackground(Color.cyan);
        charPreview.addMouseListener(this);
        charPreview.setRowSelectionAllowed(false);

        charPreview.getColumn("Code").setMinWidth(40);

        JScrollPane scrollPane = new JScrollPane(charPreview);
        scrollPane.setPreferredSize(new Dimension(340, 220));

        JPanel middlePan = new JPanel();
        middlePan.add(scrollPane);

        JPanel pBut = new JPanel(new GridLayout(3, 1));
        JButton prev = new JButton(ClarkEditor.jarLoader.loadPic("resources/pic/up.gif"));
        prev.setPreferredSize(new Dimension(50, 50));
        prev.addActionListener(this);
        prev.setActionCommand("Previous");
        JButton next = new JButton(ClarkEditor.jarLoader.loadPic("resources/pic/down.gif"));
        next.setPreferredSize(new Dimension(50, 50));
        next.addActionListener(this);
        next.setActionCommand("Next");
        JLabel filler = new JLabel();
        pBut.add(prev);
        pBut.add(filler);
        pBut.add(next);

        pan.add(new JLabel("Note:If you don't see your symbol, please try changing the font!"), BorderLayout.SOUTH);
        pan.add(middlePan, BorderLayout.WEST);
        pan.add(pBut, BorderLayout.EAST);

        return pan;
    }

    /**
     * An implementing method for the 'MouseListener' interface. This method facilitates the determination of the column
     * representing a custom-defined symbol that has been selected by the user.
     * @param event the 'MouseEvent' that occurred.
     */
    public void mouseClicked(MouseEvent event) {
        // Only a double click chooses a symbol; single clicks do nothing.
        if (event.getClickCount() > 1) {
            JTable target = (JTable) event.getComponent();

            int col = target.columnAtPoint(event.getPoint());
            int row = target.rowAtPoint(event.getPoint());

            // Column 0 holds codes rather than symbols, and -1 means the click fell outside any
            // cell.
            if ((col <= 0) || (row < 0)) {
                return;
            }

            // Only the first character of the cell text is returned.
            char c = target.getValueAt(row, col).toString().charAt(0);
            returnResult = "" + c;
            // Disposing ends the modal wait in showx().
            dispose();
        }
    }

    //not used
    public void mousePressed(MouseEvent event) {
    }

    public void mouseReleased(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    /**
     * An implementing method for the 'ActionListener' interface. This method facilitates one of two operations: to show
     * the previous page of symbols, or to show the next page of symbols.
     * @param event the 'ActionEvent' that occurred.
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getActionCommand().equals("Previous")) {
            // Paging back stops at 0, so codePage never goes negative.
            if (codePage >= 10 * 12) { //10 numbers*#lines is a page
                codePage -= 10 * 12;
                previewModel.setData(KeyboardEditor.preparePreviewModel(codePage));
                charPreview.getColumn("Code").setMinWidth(40);
            }
        } else if (event.getActionCommand().equals("Next")) {
            // Paging forward stops once codePage reaches 64000; with steps of 120 the last page
            // starts at 64080 (63960 + 120).
            if (codePage < 64000) {
                codePage += 10 * 12; //10 numbers*12 lines
                previewModel.setData(KeyboardEditor.preparePreviewModel(codePage));
                charPreview.getColumn("Code").setMinWidth(40);
            }
        }
    }

}
