package clark.editor.XMLTree;

import javax.swing.JMenuItem;

/**
 * An item of the popup menus of the tree and text views.
 */
public class ZMenuItem extends JMenuItem {

    public ZMenuItem(String text) {
        super(text);
    }
}
