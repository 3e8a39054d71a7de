/*
 * Runs XPath searches over the editor's open documents, either from a modal dialog or directly
 * through the static searchNode method. Showing the dialog builds an expression field, a list of
 * past expressions that fills the field on selection, an axis help menu and Search/Cancel buttons.
 * Search records the expression in history, passes it to searchNode and closes the dialog when
 * that returns true. searchNode compiles the expression and evaluates it against the selected tree
 * node or the current document's root element, optionally through the XPath debugger, then reports
 * the result. Node-set results are split by owning document with distributeResult and groupNodes
 * before being handed to SearchManager.
 */
package clark.editor;

import clark.w3c.dom.Document;
import clark.w3c.dom.Node;
import clark.xpath.AtomicObject;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;
import clark.xpath.debugger.XPathDebugger;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreePath;

/**
 * This is utility class for XPath expressions search.
 */

public class SearchDialog extends JDialog implements ActionListener, ListSelectionListener {
    private ClarkTextField expressionField;
    public AtomicObject result;
    public boolean node = true;
    private JList list;
    private JCheckBox normalize;
    private JMenuBar helpMenu;
    private Node nod;

    public SearchDialog (Node nod) {
        super(ClarkEditor.clarkFrame, "Search", true);
        this.nod = nod;
        // Places the dialog's top-left corner 300 pixels left of and 250 above the screen centre,
        // e.g. at (660, 290) on a 1920x1080 screen.
        setLocation(new Point(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - 300, Toolkit.getDefaultToolkit()
            .getScreenSize().height / 2 - 250));
    }

    public void actionPerformed (ActionEvent e) {
        if (e.getActionCommand().equals("Search")) {
            // History is updated before evaluation, so an expression is recorded even if it fails
            // to parse.
            ClarkEditor.SYSINFO.updateXPathHistory(expressionField.getText());
            try {
                ClarkEditor.clarkFrame.setStatus("Searching");
                ClarkEditor.toolBar.updateSearch(expressionField.getText());
                // False means there is no current document, the expression did not parse or
                // evaluation failed, so the dialog stays open for another attempt; passing false
                // makes searchNode report results through dialogs.
                boolean ok = searchNode(expressionField.getText(), false);
                ClarkEditor.clarkFrame.clearStatus();
                if (ok) {
                    dispose();
                }
            } catch (ParseException ex) {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, ex.getMessage(), "Invalid XPath Expression",
                        JOptionPane.ERROR_MESSAGE);
                ClarkEditor.clarkFrame.clearStatus();
            }
        } else if (e.getActionCommand().equals("Cancel")) {
            dispose();
        }
    }

    public void setVisible (boolean visible) {
        if (!visible)
            super.setVisible(false);
        else {
            // The content pane is built here rather than in the constructor, so the history list
            // holds the expressions stored at the moment the dialog is shown.
            list = new JList(ClarkEditor.SYSINFO.getXPathHistory());
            list.addListSelectionListener(this);
            JScrollPane sp = new JScrollPane(list);
            sp.setPreferredSize(new Dimension(250, 150));
            JPanel pan = new JPanel();
            JLabel l1 = new JLabel("Search Expression : ");
            expressionField = new ClarkTextField();
            expressionField.enableXPathAware(true);
            expressionField.setPreferredSize(new Dimension(250, 20));
            pan.add(l1);
            pan.add(expressionField);
            JPanel bp = new JPanel();

            helpMenu = new JMenuBar();
            initHelp(helpMenu);
            bp.add(helpMenu);

            JButton button = new JButton("Search");
            // Making Search the default button lets Enter in the expression field start a search.
            getRootPane().setDefaultButton(button);
            button.addActionListener(this);
            bp.add(button);
            button = new JButton("Cancel");
            button.addActionListener(this);
            bp.add(button);
            this.getContentPane().add("North", pan);
            this.getContentPane().add("Center", sp);
            this.getContentPane().add("South", bp);
            this.pack();
            super.setVisible(true);
        }
    }

    public void valueChanged (ListSelectionEvent e) {
        // Selecting a history entry replaces whatever is already typed in the field.
        expressionField.setText((String) list.getSelectedValue());
    }

    /**
     * Builds an Axes Info menu with eleven submenus, one per XPath axis, each holding a single
     * item with a blank label whose icon is an image loaded from the jar resources.
     */
    private void initHelp (JMenuBar menu) {
        JMenu adm = new JMenu("Axes Info");
        JMenu m1 = new JMenu("child");
        JMenuItem i = new JMenuItem(" ", ClarkEditor.jarLoader.loadPic("resources/pic/child_ax.gif"));
        m1.add(i);
        adm.add(m1);

        JMenu m2 = new JMenu("ancestor");
        i = new JMenuItem(" ", ClarkEditor.jarLoader.loadPic("resources/pic/anc_ax.gif"));
        m2.add(i);
        adm.add(m2);

        JMenu m3 = new JMenu("ancestor-or-self");
        i = new JMenuItem(" ", ClarkEditor.jarLoader.loadPic("resources/pic/anc_self_ax.gif"));
        m3.add(i);
        adm.add(m3);

        JMenu m4 = new JMenu("descendant");
        i = new JMenuItem(" ", ClarkEditor.jarLoader.loadPic("resources/pic/desc_ax.gif"));
        m4.add(i);
        adm.add(m4);

        JMenu m5 = new JMenu("descendant-or-self");
        i = new JMenuItem(" ", ClarkEditor.jarLoader.loadPic("resources/pic/desc_self_ax.gif"));
        m5.add(i);
        adm.add(m5);

        JMenu m6 = new JMenu("following");
        i = new JMenuItem(" ", ClarkEditor.jarLoader.loadPic("resources/pic/foll_ax.gif"));
        m6.add(i);
        adm.add(m6);

        JMenu m7 = new JMenu("following-sibling");
        i = new JMenuItem(" ", ClarkEditor.jarLoader.loadPic("resources/pic/foll_sibl_ax.gif"));
        m7.add(i);
        adm.add(m7);

        JMenu m8 = new JMenu("parent");
        i = new JMenuItem(" ", ClarkEditor.jarLoader.loadPic("resources/pic/parent_ax.gif"));
        m8.add(i);
        adm.add(m8);

        JMenu m9 = new JMenu("preceding");
        i = new JMenuItem(" ", ClarkEditor.jarLoader.loadPic("resources/pic/prec_ax.gif"));
        m9.add(i);
        adm.add(m9);

        JMenu m10 = new JMenu("preceding-sibling");
        i = new JMenuItem(" ", ClarkEditor.jarLoader.loadPic("resources/pic/prec_sibl_ax.gif"));
        m10.add(i);
        adm.add(m10);

        JMenu m11 = new JMenu("self");
        i = new JMenuItem(" ", ClarkEditor.jarLoader.loadPic("resources/pic/self_ax.gif"));
        m11.add(i);
        adm.add(m11);

        menu.add(adm);
    }

    /**
     * Returns true once a result has been reported or stored, including an empty node-set or a
     * Cancel answer. Returns false only when there is no current document, the expression does not
     * parse, or evaluation threw and left no result. With autoSelectFirst the outcome is shown on
     * one line in the frame instead of in dialogs.
     */
    public static boolean searchNode (String xpath, boolean autoSelectFirst) {

        if (!MenuCommandHandler.ensureHasCurrent())
            return false;

        // The previous cursor is kept so it can be put back after the wait cursor.
        Cursor cur = ClarkEditor.clarkFrame.getCursor();
        ClarkEditor.clarkFrame.setCursor(new Cursor(Cursor.WAIT_CURSOR));

        AtomicObject var = null;
        TreePath treeP = ClarkEditor.clarkFrame.treeDesktop.getActiveTree().getSelectionModel().getSelectionPath();
        Node nod = null;
        // The context node is the last node of the active tree's selection path, or the current
        // document's root element when nothing is selected.
        if (treeP != null)
            nod = (Node) treeP.getLastPathComponent();
        else
            nod = ClarkEditor.MEMORY.getDocument(ClarkEditor.MEMORY.getCurrent()).getDocumentElement();

        try {
            GeneralNode gn = MainXPath.compile(xpath);
            XPathDebugger scriptor = null;
            // When debugging is enabled, the message pane's view is cast to the debugger. It
            // receives the compiled expression and the current document index before evaluation
            // and is disengaged right after.
            if (ClarkEditor.SYSINFO.isXPathDebuggerEnabled()) {
                scriptor = (XPathDebugger) ClarkEditor.clarkFrame.getMessageScrollPane().getViewport().getView();
                scriptor.loadData(gn, ClarkEditor.MEMORY.getCurrent());
            }
            var = MainXPath.executeCanonical(gn, nod);
            if (scriptor != null) {
                scriptor.disengageDebugger();
            }
        } catch (ParseException ex) {
            ClarkEditor.clarkFrame.setCursor(cur);
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, ex.getMessage(), "Invalid XPath Expression",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (var == null)
            return false;
        ClarkEditor.clarkFrame.setCursor(cur);

        String segmentMsg = null;
        if (autoSelectFirst) {
            ClarkEditor.clarkFrame.setXPathExpr(toOneLineMessage(var), Color.blue);
            // 1: node-set result
            if (var.getType() == 1) {
                LinkedList<Node> result = (LinkedList<Node>) var.getTarget();

                ListIterator<Node> resultLT = result.listIterator();

                // Ownership is compared by identity against the context node's document.
                Document auxDoc = nod.getOwnerDocument();

                // keep only the nodes from the current document
                while (resultLT.hasNext()) {
                    Node n = resultLT.next();
                    if (auxDoc != n.getOwnerDocument()) {
                        resultLT.remove();
                    }
                }

                // The filtered list is stored even when it is empty; Next is issued only if it
                // holds a node.
                SearchManager.setSearchResult(result, xpath, -1, null);

                if (result.size() != 0)
                    ClarkEditor.clarkFrame.commandHandler.handleMenuCommand("Next");
            }
            // Every result type returns true here after the one-line message; only node-sets are
            // stored.
            return true;
        }

        LinkedList<Node> result = null;
        switch (var.getType()) {
            case 1: // node-set
                result = (LinkedList<Node>) var.getTarget();
                if (result.size() == 0) {
                    JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, new StringBuffer().append(
                            "No nodes selected by XPath expression:\n'").append(xpath).append("'.").toString(),
                            "Search results", JOptionPane.INFORMATION_MESSAGE);
                    return true;
                }

                // After this call result holds only nodes of the context node's document, because
                // distributeResult removes the others from it. For example, 5 matches with 2 in
                // another document leave 3 in result and 2 in the returned list.
                LinkedList<Node> added_Nodes_List = distributeResult(nod.getOwnerDocument(), result);

                if (added_Nodes_List.size() == 0) {
                    int m = JOptionPane
                            .showConfirmDialog(ClarkEditor.clarkFrame,
                                    new StringBuffer().append("Search returned ").append(result.size()).append(
                                            " match(s).\nSelect first one?").toString(), "Search results",
                                    JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
                    // 0 is the Yes answer; No or closing the dialog clears the stored result
                    // without selecting anything.
                    if (m != 0) {
                        SearchManager.setSearchResult(null, xpath, -1, null);
                        return true;
                    }
                } else {
                    // The per-document counts below come from grouping only the nodes of other
                    // documents, while result.size() in the message is already the current
                    // document's count.
                    Hashtable<Document, LinkedList<Node>> doclists = groupNodes(added_Nodes_List);
                    String docMsg = "";
                    // Hashtable enumeration order is unspecified, so documents may be listed in
                    // any order.
                    for (Enumeration Enum = doclists.keys(); Enum.hasMoreElements();) {
                        Document doc = (Document) Enum.nextElement();
                        LinkedList list = (LinkedList) doclists.get(doc);
                        String docDescription = ClarkEditor.MEMORY.getDocumentDescription(ClarkEditor.MEMORY
                                .getDocumentIndex(doc));
                        docMsg = new StringBuffer().append(docMsg).append("   document '").append(docDescription)
                                .append("'   : ").append(list.size()).append(" matches\n").toString();
                    }
                    int m = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame, new StringBuffer().append(
                            "Search returned nodes not belonging to the current document:\n   current document: ")
                            .append(result.size()).append(" matches;\n").append(docMsg).append("Please, press button:\n")
                            .append("   <Yes> to distribute the results in the other documents and select the first;\n")
                            .append("   <No> to select the first result in the current document;\n").append(
                                    "   <Cancel> to close this dialog.").toString(), "Search results",
                            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
                    if (m == JOptionPane.CANCEL_OPTION || m == JOptionPane.CLOSED_OPTION) {
                        SearchManager.setSearchResult(null, xpath, -1, null);
                        return true;
                    }
                    // No falls through without touching the other documents, keeping only the
                    // current document's matches.
                    if (m == JOptionPane.YES_OPTION) {
                        SearchManager.updateDocumentSearchResult(xpath, doclists);
                        ClarkEditor.clarkFrame.selectFirstResults(doclists);
                    }
                }

                // Reached after Yes or No. In the case with no other documents result is
                // non-empty, because empty node-sets returned earlier. After distributing it may
                // be empty, when every match lay in other documents.
                SearchManager.setSearchResult(result, xpath, -1, null);

                if (result.size() != 0)
                    ClarkEditor.clarkFrame.commandHandler.handleMenuCommand("Next");
                return true;

            case 3: // number
                Double n = (Double) var.getTarget();

                // Whole numbers are shown without a fraction: 3.0 gives "3" while 2.5 gives "2.5".
                // Values outside int range never equal their intValue and keep the double form.
                if (n.intValue() == n.doubleValue())
                    segmentMsg = new StringBuffer().append("" + n.intValue()).toString();
                else
                    segmentMsg = new StringBuffer().append("" + n.doubleValue()).toString();
                break;
            default:
                // Any other result type is shown through its target's toString.
                segmentMsg = var.getTarget().toString();
                break;
        }

        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, new StringBuffer().append("Search Returned:\n")
                .append(segmentMsg).toString(), "Search results", JOptionPane.INFORMATION_MESSAGE);
        return true;

    }

    // the method distributes nodes in result list according to document, and
    // returns list of nodes belonging to other tree documents
    private static LinkedList<Node> distributeResult (Document curDoc, LinkedList<Node> result) {

        LinkedList<Node> added_Nodes_List = new LinkedList<Node>();
        ListIterator<Node> resultLT = result.listIterator();

        Node n;
        // Collects nodes whose owner document is not curDoc, comparing by identity.
        while (resultLT.hasNext()) {
            n = resultLT.next();
            if (n.getOwnerDocument() != curDoc)
                added_Nodes_List.add(n);
        }
        ListIterator<Node> tmp_LT = added_Nodes_List.listIterator();
        // Removal happens in a second pass, so the first iteration over result is not disturbed.
        // List.remove(Object) drops the first equal element, so a node listed twice is removed
        // twice.
        while (tmp_LT.hasNext())
            result.remove(tmp_LT.next());

        // The caller's list is changed in place: on return it holds only curDoc's nodes, in their
        // original order.
        return added_Nodes_List;
    }

    // Return hashtable, nodes grouped according to documents
    private static Hashtable<Document, LinkedList<Node>> groupNodes (LinkedList<Node> list) {

        Hashtable<Document, LinkedList<Node>> doclists = new Hashtable<Document, LinkedList<Node>>();

        // make a group of documents
        ListIterator<Node> it = list.listIterator();
        while (it.hasNext()) {
            Node n = it.next();
            // Nodes are bucketed by owner document, each bucket keeping list order; e.g. nodes a
            // in B, b in C, c in B give B -> [a, c] and C -> [b].
            LinkedList<Node> nodes = doclists.get(n.getOwnerDocument());
            if (nodes == null) {
                nodes = new LinkedList<Node>();
                doclists.put(n.getOwnerDocument(), nodes);
            }
            nodes.add(n);
        }

        return doclists;
    }

    /**
     * Produces the short text shown in the frame for autoSelectFirst searches. Node-sets give a
     * count (e.g. 4 nodes give "4 node(s) selected"), strings are quoted, and any other type goes
     * through toString.
     */
    private static String toOneLineMessage (AtomicObject obj) {
        switch (obj.getType()) {
            case 1: // node-set
                int size = ((LinkedList) obj.getTarget()).size();
                if (size == 0)
                    return "No nodes selected";
                return new StringBuffer().append(size).append(" node(s) selected").toString();
            case 4: // string
                return new StringBuffer().append("\"").append(obj.getTarget().toString()).append("\"").toString();
            default:
                return obj.getTarget().toString();
        }
    }
}
