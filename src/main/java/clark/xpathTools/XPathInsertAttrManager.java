/*
 * Holds the dialog state for a tool that sets one attribute on the nodes an XPath selects, and
 * converts that state to and from a query document. initSpecificPanel builds the widgets and must
 * run before any other method that reads them, because the widget fields are assigned only there.
 * generateQuery writes an InsertAttributeQuery root with an xpath child and an attrInfo child, and
 * setQuery reads those two children back into the widgets. The old* fields hold a snapshot of the
 * last loaded or accepted input, and isContentModified compares the live widgets against that
 * snapshot.
 */
package clark.xpathTools;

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
import java.util.LinkedList;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class will manage the user choice for inserting an element attribute in a source.
 */
public class XPathInsertAttrManager extends AbstractMultiApply {


  /**
   * Editable combo box for the XPath; its text is read through getText and may be blank until the
   * user types.
   */
  private ClarkComboBox xpath;
  private ClarkTextField attrNameField;
  private ClarkTextField attrValueField;

  private JCheckBox skipExistingCh;

  /**
   * Snapshot values that isContentModified compares against; resetDialog clears them together with
   * the widgets, so both start out matching.
   */
  private String oldXPath = "";
  private String oldAttrName = "";
  private String oldAttrValue = "";
  private boolean oldSkipStat = true;
  

  /**
   * Test content for modifications
   */
  public boolean isContentModified() {
    // Each text value is trimmed before the comparison, so padding such as " id " against "id"
    // does not count as a change.
    return !attrNameField.getText().trim().equals(oldAttrName)
      || !attrValueField.getText().trim().equals(oldAttrValue)
      || !xpath.getText().trim().equals(oldXPath)
      || oldSkipStat != skipExistingCh.isSelected();
  }

  /**
   * Set forced modification mode. Used to force false acceptance
   */
  public void setContentModified(boolean status) {
    // A trimmed text can never equal a single space, so after this call isContentModified stays
    // true until the snapshot is taken again or the dialog is reset.
    if (status)
      oldAttrName = " ";
    else {
      // Records the current trimmed input as the new baseline, which makes isContentModified false
      // until the next edit.
      oldAttrName = attrNameField.getText().trim();
      oldAttrValue = attrValueField.getText().trim();
      oldXPath = xpath.getText().trim();
      oldSkipStat = skipExistingCh.isSelected();
    }
  }

  /**
   * Reset dialog to accept a new user query
   */
  public void resetDialog() {
    attrNameField.setText("");
    attrValueField.setText("");
    xpath.setText("");
    // The checkbox is created selected, so resetting restores that default and keeps oldSkipStat
    // equal to it.
    skipExistingCh.setSelected(true);
    oldAttrName = "";
    oldAttrValue = "";
    oldXPath = "";
    oldSkipStat = true;
  }

  public XPathInsertAttrManager() {
    super("XPath Insert Attribute");
  }

  /**
   * Generates a query document holding the user choice
   */
  public Document generateQuery() {
    Document queryDoc = Loader.getEmptyDocument();
    Element rootElement = queryDoc.createElement("InsertAttributeQuery");
    queryDoc.appendChild(rootElement);
    Element xpElement = queryDoc.createElement("xpath");
    // The XPath text is stored untrimmed, while the name and value below are trimmed.
    xpElement.appendChild(queryDoc.createTextNode(xpath.getText()));
    rootElement.appendChild(xpElement);
    Element aElement = queryDoc.createElement("attrInfo");
    aElement.setAttribute("name", attrNameField.getText().trim());
    aElement.setAttribute("value", attrValueField.getText().trim());
    // Stored as "y" or "n"; setQuery treats only "y" as selected.
    aElement.setAttribute("skipExisting", skipExistingCh.isSelected() ? "y" : "n");
    rootElement.appendChild(aElement);
    return queryDoc;
  }
  
  /**
   * Returns the tool ID
   */
  public int getToolID() {
    return MDefs.DIALOG_INSERT_ATTRIBUTE;
  }
  
  /**
   * Sets the saved results of a previous query
   */
  public String setQuery(Document doc) {
    // When no xpath text node matches, the combo box is cleared instead of keeping its old text.
    LinkedList l = MainXPath.processXPath("/xpath/text()", doc.getDocumentElement());
    xpath.setText(l.size() > 0 ? l.getFirst().toString() : "");
    l = MainXPath.processXPath("/attrInfo", doc.getDocumentElement());
    // Only the first attrInfo element is used; if none is found, the fields are cleared.
    Element e = (l.size() == 0 ? null : (Element)l.getFirst());
    attrNameField.setText(e == null ? "" : e.getAttribute("name"));
    attrValueField.setText(e == null ? "" : e.getAttribute("value"));
    // A missing attrInfo element leaves the box checked, matching the default; an element without
    // "y" unchecks it.
    skipExistingCh.setSelected(
        e == null ||
        e.getAttribute("skipExisting").equals("y"));
    // Takes a snapshot so that a freshly loaded query does not count as a user modification.
    setContentModified(false);
    return "";
  }


  /**
  * Accept button initial text
  */
  public String getApproveButtonText() { return "Insert Attribute"; }

  /**
  * Initializes specific dialog panels
  */
  public JPanel initSpecificPanel() {
    // Three rows in order: XPath, name and value, then the skip checkbox.
    JPanel mainPanel = new JPanel(new GridLayout(3, 1));
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel.add(new JLabel(" XPath :     "));
    xpath = new ClarkComboBox();
    xpath.setPreferredSize(new Dimension(400, 20));
    panel.add(xpath);
    JPanel panel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel1.add(new JLabel(" Attribute Name:"));
    attrNameField = new ClarkTextField(20);
    attrNameField.setPreferredSize(new Dimension(160, 22));
    panel1.add(attrNameField);
    panel1.add(new JLabel(" Value:"));
    attrValueField = new ClarkTextField(20);
    attrValueField.setPreferredSize(new Dimension(160, 22));
    panel1.add(attrValueField);
    JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    skipExistingCh = new JCheckBox("Skip Existing Attributes", true);
    panel2.add(skipExistingCh);
    mainPanel.add(panel);
    mainPanel.add(panel1);
    mainPanel.add(panel2);
    return mainPanel;
  }
  
}
