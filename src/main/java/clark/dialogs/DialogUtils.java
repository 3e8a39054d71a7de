package clark.dialogs;

import clark.editor.ClarkEditor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Dialog helpers shared by the tools: the window that reports the results or warnings of an
 * operation.
 */
public class DialogUtils {

    /**
     * Shows a report text, read-only and scrollable, in a modal message window over parent.
     */
    public static void showResultDialog(Component parent, String title, String text) {
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setFont(ClarkEditor.SYSINFO.getTableViewFont());
        area.setCaretPosition(0);
        area.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        area.setBackground(UIManager.getColor("Panel.background"));
        showResultDialog(parent, title, area);
    }

    /**
     * Shows a component (a table, a text) in a scrollable modal message window over parent.
     */
    public static void showResultDialog(Component parent, String title, JComponent content) {
        JScrollPane scroll = new JScrollPane(content);
        // room for the scroll bars, within two thirds of the screen
        Dimension size = scroll.getPreferredSize();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        scroll.setPreferredSize(new Dimension(Math.min(size.width + 20, screen.width * 2 / 3),
                Math.min(size.height + 20, screen.height * 2 / 3)));
        JOptionPane pane = new JOptionPane(scroll, JOptionPane.INFORMATION_MESSAGE);
        JDialog dialog = pane.createDialog(parent, title);
        dialog.setResizable(true);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        dialog.dispose();
    }
}
