/*
 * Provides the form of the Apply XSLT tool and converts between its widgets and an xsltquery
 * document. generateQuery writes the stylesheet name, the local flag and, for local runs, the
 * XPath into that document. setQuery fills the widgets back from one and warns when the named
 * stylesheet is not in the store. The old* fields hold a snapshot of the widgets, taken by
 * setContentModified, which isContentModified compares against to detect edits.
 */
package clark.xslt;

import clark.choosers.XSLTChooser;
import clark.common.ClarkComboBox;
import clark.editor.ClarkTextField;
import clark.loader.Loader;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.MDefs;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.xpath.MainXPath;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The Apply XSLT tool: a stylesheet of the store applied to whole documents, or (local) to the
 * nodes an XPath selects, which are replaced by their results. Its query is an "xsltquery".
 */
public class ApplyXSLTDialog extends AbstractMultiApply {

    private ClarkTextField sheetField;
    private JCheckBox local;
    private ClarkComboBox xpath;

    /**
     * Snapshot of the widgets at the last setContentModified call; the XPath is kept trimmed
     * because isContentModified compares it trimmed.
     */
    private String oldSheet = "";
    private boolean oldLocal = false;
    private String oldXPath = "";

    public ApplyXSLTDialog() {
        super("Apply XSLT");
    }

    protected JPanel initSpecificPanel() {
        JPanel panel = new JPanel(new GridLayout(2, 1));
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row.add(new JLabel("Stylesheet : "));
        sheetField = new ClarkTextField(30);
        // Read-only, so the name is set only through the Choose button or a loaded query.
        sheetField.setEditable(false);
        row.add(sheetField);
        JButton choose = new JButton("Choose");
        // A JButton's action command defaults to its label, "Choose", which eventPerformed tests
        // for.
        choose.addActionListener(this);
        row.add(choose);
        panel.add(row);

        row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        local = new JCheckBox("Local, on the nodes selected by XPath : ", false);
        local.setActionCommand("Local");
        local.addActionListener(this);
        row.add(local);
        xpath = new ClarkComboBox();
        xpath.setPreferredSize(new Dimension(300, 20));
        // Disabled until Local is ticked; eventPerformed and setQuery keep the two in step.
        xpath.setEnabled(false);
        row.add(xpath);
        panel.add(row);
        return panel;
    }

    public void eventPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("Choose")) {
            XSLTChooser chooser = new XSLTChooser();
            String name = chooser.showDialog();
            // A null name means the chooser was cancelled, and the previous stylesheet stays.
            if (name != null)
                sheetField.setText(name);
        } else if (e.getActionCommand().equals("Local")) {
            xpath.setEnabled(local.isSelected());
        }
    }

    protected Document generateQuery() {
        Document doc = Loader.getEmptyDocument();
        Element root = doc.createElement("xsltquery");
        doc.appendChild(root);
        // Written as "n" even for whole-document runs, so setQuery can restore the checkbox from
        // it.
        root.setAttribute("local", local.isSelected() ? "y" : "n");
        Element sheet = doc.createElement("transformation");
        sheet.appendChild(doc.createTextNode(sheetField.getText().trim()));
        root.appendChild(sheet);
        // The xpath element is left out for whole-document runs and for an empty path; a path of
        // only spaces trims to "" and is not stored.
        if (local.isSelected() && xpath.getText().trim().length() > 0) {
            Element x = doc.createElement("xpath");
            x.appendChild(doc.createTextNode(xpath.getText().trim()));
            root.appendChild(x);
        }
        return doc;
    }

    protected String setQuery(Document query) {
        Element root = query.getDocumentElement();
        LinkedList nodes = MainXPath.processXPath("/transformation/text()", root);
        // A missing transformation element or text gives an empty name rather than an error.
        sheetField.setText(nodes.size() > 0 ? nodes.getFirst().toString().trim() : "");
        nodes = MainXPath.processXPath("/xpath/text()", root);
        xpath.setText(nodes.size() > 0 ? nodes.getFirst().toString().trim() : "");
        local.setSelected(root.getAttribute("local").equals("y"));
        xpath.setEnabled(local.isSelected());
        // Makes the loaded query the baseline, so it does not count as an unsaved change.
        setContentModified(false);
        String name = sheetField.getText();
        // Only a non-empty name is checked; the returned text is a warning, and "" means there is
        // none.
        if (name.length() > 0 && !new XSLTManager().getXSLTNames().contains(name))
            return "<!> The stylesheet '" + name + "' of the query is missing;\n";
        return "";
    }

    protected int getToolID() {
        return MDefs.DIALOG_XSLT;
    }

    protected String getApproveButtonText() {
        return "Apply";
    }

    protected boolean isContentModified() {
        return !sheetField.getText().equals(oldSheet) || local.isSelected() != oldLocal
            || !xpath.getText().trim().equals(oldXPath);
    }

    protected void setContentModified(boolean modified) {
        // With true, the sheet baseline becomes null, and a String never equals null, so
        // isContentModified reports a change until the next call with false.
        oldSheet = modified ? null : sheetField.getText();
        oldLocal = local.isSelected();
        oldXPath = xpath.getText().trim();
    }

    protected void resetDialog() {
        sheetField.setText("");
        local.setSelected(false);
        xpath.setText("");
        xpath.setEnabled(false);
        setContentModified(false);
    }
}
