/*
 * Swing dialog for a neural-network tool that edits three XPath expressions plus an optional
 * tokenizer and filter, and converts them to and from an NNQuery XML document. initSpecificPanel
 * creates every widget, and the other methods rely on it having run. generateQuery writes the
 * current fields, and setQuery reads them back and records them as the unmodified baseline.
 * isContentModified compares the fields against that baseline.
 */
package clark.matrix;

import clark.common.ClarkComboBox;
import clark.editor.ClarkEditor;
import clark.loader.Loader;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.MDefs;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.xpath.MainXPath;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class NNManager extends AbstractMultiApply {

    //--------------------------------------------------------------------------
    private ClarkComboBox sXPath;
    private ClarkComboBox wXPath;
    private ClarkComboBox vXPath;
    private JComboBox tokeChooser;
    private JComboBox filterChooser;
    /**
     * Trimmed XPath texts captured by setContentModified(false), which isContentModified compares
     * against.
     */
    private String oldsXPath = "";
    private String oldwXPath = "";
    private String oldvXPath = "";
    /**
     * Explicit dirty flag that makes isContentModified true whatever the texts hold.
     */
    private boolean modif = false;


    public boolean isContentModified() {
        // Only the flag and the three trimmed XPath texts are compared; the tokenizer and filter
        // selections are not.
        return modif ||
            !sXPath.getText().trim().equals(this.oldsXPath) ||
            !wXPath.getText().trim().equals(this.oldwXPath) ||
            !vXPath.getText().trim().equals(this.oldvXPath);
    }

    public void setContentModified(boolean modif) {
        this.modif = modif;
        // Clearing the flag also makes the current texts the new baseline, while setting it leaves
        // the baseline unchanged.
        if(!modif) {
            this.oldsXPath = this.sXPath.getText().trim();
            this.oldwXPath = this.wXPath.getText().trim();
            this.oldvXPath = this.vXPath.getText().trim();
        }
    }

    public void resetDialog() {
        this.sXPath.setText("");
        this.wXPath.setText("");
        this.vXPath.setText("");
        // Index 0 is the no-tokenizer entry and the empty filter entry, which generateQuery leaves
        // out of the query.
        this.tokeChooser.setSelectedIndex(0);
        this.filterChooser.setSelectedIndex(0);
        this.oldsXPath = "";
        this.oldwXPath = "";
        this.oldvXPath = "";
        this.modif = false;
    }

    public NNManager() {
        super("Neural Network");
    }

    public Document generateQuery() {
        Document xmlDocument = Loader.getEmptyDocument();
        Element root = xmlDocument.createElement("NNQuery");
        xmlDocument.appendChild(root);
        Element sPart = xmlDocument.createElement("sXPath");
        // XPath texts are written as typed, untrimmed, although the modification check trims them.
        sPart.appendChild(xmlDocument.createTextNode(this.sXPath.getText()));
        root.appendChild(sPart);
        Element wPart= xmlDocument.createElement("wXPath");
        wPart.appendChild(xmlDocument.createTextNode(this.wXPath.getText()));
        root.appendChild(wPart);
        Element vPart= xmlDocument.createElement("vXPath");
        vPart.appendChild(xmlDocument.createTextNode(this.vXPath.getText()));
        root.appendChild(vPart);
        // Only a selection past the first entry adds an element, so "(DTD Tokenizer)" at index 1
        // is written by name.
        if(this.tokeChooser.getSelectedIndex() > 0) {
            Element tokenizerPart = xmlDocument.createElement("tokenizer");
            tokenizerPart.appendChild(xmlDocument.createTextNode(this.tokeChooser.getSelectedItem().toString()));
            root.appendChild(tokenizerPart);
        }
        if(this.filterChooser.getSelectedIndex() > 0) {
            Element filterPart = xmlDocument.createElement("filter");
            filterPart.appendChild(xmlDocument.createTextNode(this.filterChooser.getSelectedItem().toString()));
            root.appendChild(filterPart);
        }
        return xmlDocument;
    }

    public int getToolID() {
        return MDefs.DIALOG_NN;
    }

    public String setQuery(Document xmlDocument) {
        // Each part is looked up under the document element; a missing element leaves the field
        // empty.
        LinkedList sXPathList = MainXPath.processXPath("/sXPath/text()", xmlDocument.getDocumentElement());
        this.sXPath.setText((sXPathList.size() > 0) ? sXPathList.getFirst().toString() : "");
        LinkedList wXPathList = MainXPath.processXPath("/wXPath/text()", xmlDocument.getDocumentElement());
        this.wXPath.setText((wXPathList.size() > 0) ? wXPathList.getFirst().toString() : "");
        LinkedList vXPathList = MainXPath.processXPath("/vXPath/text()", xmlDocument.getDocumentElement());
        this.vXPath.setText((vXPathList.size() > 0) ? vXPathList.getFirst().toString() : "");
        LinkedList tokeNameList = MainXPath.processXPath("/tokenizer/text()", xmlDocument.getDocumentElement());
        // Resetting to index 0 first matters: setSelectedItem on a non-editable JComboBox ignores
        // a name not in the list, so an unknown tokenizer falls back to none and does not keep the
        // previous choice.
        this.tokeChooser.setSelectedIndex(0);
        if(tokeNameList.size() > 0) {
            this.tokeChooser.setSelectedItem(tokeNameList.getFirst().toString());
        }
        LinkedList filterNameList = MainXPath.processXPath("/filter/text()", xmlDocument.getDocumentElement());
        this.filterChooser.setSelectedIndex(0);
        if(filterNameList.size() > 0) {
            this.filterChooser.setSelectedItem(filterNameList.getFirst().toString());
        }
        // The loaded values become the unmodified baseline.
        setContentModified(false);
        return "";
    }

    public String getApproveButtonText() {
        return "Apply";
    }

    public JPanel initSpecificPanel() {
        // Four grid rows: one for each XPath and one shared by both choosers.
        JPanel mainPanel = new JPanel(new GridLayout(4,1));
        JPanel sPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        sPanel.add(new JLabel(" Sentence XPath : "));
        this.sXPath = new ClarkComboBox();
        this.sXPath.setPreferredSize(new Dimension(400, 20));
        sPanel.add(this.sXPath);
        JPanel wPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        wPanel.add(new JLabel(" Words XPath : "));
        this.wXPath = new ClarkComboBox();
        this.wXPath.setPreferredSize(new Dimension(400, 20));
        wPanel.add(this.wXPath);
        JPanel vPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        vPanel.add(new JLabel(" Values XPath : "));
        this.vXPath = new ClarkComboBox();
        this.vXPath.setPreferredSize(new Dimension(400, 20));
        vPanel.add(this.vXPath);
        mainPanel.add(sPanel);
        mainPanel.add(wPanel);
        mainPanel.add(vPanel);
        JPanel chooserPanel = new JPanel();
        chooserPanel.add(new JLabel(" Tokenizer: "));
        this.tokeChooser = new JComboBox();
        this.tokeChooser.setEditable(false);
        // The two fixed entries come first, so registered tokenizer names start at index 2 and
        // index 0 stays the none entry.
        this.tokeChooser.addItem("[NoTokenizer]");
        this.tokeChooser.addItem("(DTD Tokenizer)");
        Enumeration tokeNames = ClarkEditor.MEMORY.getTokenizersNames();
        while(tokeNames.hasMoreElements()) {
            this.tokeChooser.addItem(tokeNames.nextElement());
        }
        this.tokeChooser.setSelectedIndex(0);
        chooserPanel.add(this.tokeChooser);
        chooserPanel.add(new JLabel(" Filter: "));
        this.filterChooser = new JComboBox();
        this.filterChooser.setEditable(false);
        // The empty first entry stands for no filter.
        this.filterChooser.addItem("");
        Enumeration filterNames = ClarkEditor.MEMORY.getFiltersNames();
        while(filterNames.hasMoreElements()) {
            this.filterChooser.addItem(filterNames.nextElement());
        }
        this.filterChooser.setSelectedIndex(0);
        chooserPanel.add(this.filterChooser);
        mainPanel.add(chooserPanel);
        return mainPanel;
    }

}
