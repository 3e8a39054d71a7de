/*
 * Holds the dialog state for a tool that inserts either a child element or a text node at the
 * nodes an XPath selects. It builds a two-row panel, writes the user input into an
 * InsertChildQuery document with xpath and childInfo children, and loads such a document back into
 * the widgets. The old* snapshot fields let isContentModified detect edits made since the last
 * load, snapshot or reset. Every widget field is assigned only in initSpecificPanel, so that
 * method must run before the others.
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

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class will manage the user choice for inserting a child/text in a source.
 */
public class XPathInsertChildManager extends AbstractMultiApply {


  private ClarkComboBox xpath;
  private ClarkTextField nameField;
  private ClarkTextField posField;

  /**
   * Index 0 stands for an element and index 1 for text; generateQuery and setQuery both rely on
   * this order.
   */
  private JComboBox typeSelector;

  private String oldXPath = "";
  private String oldName = "";
  private String oldPos = "";
  /**
   * Starts at 0 to match the selector's initial element choice.
   */
  private int oldType = 0; 
  

  /**
   * Test content for modifications
   */
  public boolean isContentModified() {
    return !nameField.getText().trim().equals(oldName)
      || !posField.getText().trim().equals(oldPos)
      || !xpath.getText().trim().equals(oldXPath)
      || typeSelector.getSelectedIndex() != oldType;
  }

  /**
   * Set forced modification mode. Used to force false acceptance
   */
  public void setContentModified(boolean status) {
    // No trimmed field text can equal " ", so this forces isContentModified to return true until
    // the snapshot is retaken.
    if (status)
      oldName = " ";
    else {
      oldName = nameField.getText().trim();
      oldPos = posField.getText().trim();
      oldXPath = xpath.getText().trim();
      oldType = typeSelector.getSelectedIndex();
    }
  }

  /**
   * Reset dialog to accept a new user query
   */
  public void resetDialog() {
    nameField.setText("");
    posField.setText("");
    xpath.setText("");
    typeSelector.setSelectedIndex(0);
    oldName = "";
    oldPos = "";
    oldXPath = "";
    oldType = 0;
  }

  public XPathInsertChildManager() {
    super("XPath Insert Child");
  }

  /**
   * Generates a query document holding the user choice
   */
  public Document generateQuery() {
    Document queryDoc = Loader.getEmptyDocument();
    Element rootElement = queryDoc.createElement("InsertChildQuery");
    queryDoc.appendChild(rootElement);
    Element xpElement = queryDoc.createElement("xpath");
    xpElement.appendChild(queryDoc.createTextNode(xpath.getText()));
    rootElement.appendChild(xpElement);
    Element aElement = queryDoc.createElement("childInfo");
    // Any index other than 0 is written as "text".
    aElement.setAttribute("type", (typeSelector.getSelectedIndex() == 0 ? "element" : "text"));
    // The data is written untrimmed, so leading or trailing spaces in a text node's content are
    // kept.
    aElement.setAttribute("data", nameField.getText());
    // The pos attribute is left out when the field is blank, which the panel label describes as
    // appending; a value such as " 3 " is stored as "3".
    if (posField.getText().trim().length() > 0)
      aElement.setAttribute("pos", posField.getText().trim());
    rootElement.appendChild(aElement);
    return queryDoc;
  }
  
  /**
   * Returns the tool ID
   */
  public int getToolID() {
    return MDefs.DIALOG_INSERT_CHILD;
  }
  
  /**
   * Sets the saved results of a previous query
   */
  public String setQuery(Document doc) {
    LinkedList l = MainXPath.processXPath("/xpath/text()", doc.getDocumentElement());
    xpath.setText(l.size() > 0 ? l.getFirst().toString() : "");
    l = MainXPath.processXPath("/childInfo", doc.getDocumentElement());
    Element e = (l.size() == 0 ? null : (Element)l.getFirst());
    nameField.setText(e == null ? "" : e.getAttribute("data"));
    posField.setText(e == null ? "" : e.getAttribute("pos"));
    // Only an exact "text" type selects index 1; a missing childInfo or any other value falls back
    // to element.
    if (e != null && e.getAttribute("type").equals("text"))
      typeSelector.setSelectedIndex(1);
    else
      typeSelector.setSelectedIndex(0);
    // Snapshots the loaded values so that isContentModified reports false until the user edits
    // something.
    setContentModified(false);
    return "";
  }


  /**
  * Accept button initial text
  */
  public String getApproveButtonText() { return "Insert Child"; }

  /**
  * Initializes specific dialog panels
  */
  public JPanel initSpecificPanel() {
    // Two rows: the XPath line, then type, name and position.
    JPanel mainPanel = new JPanel(new GridLayout(2, 1));
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel.add(new JLabel(" XPath :     "));
    xpath = new ClarkComboBox();
    xpath.setPreferredSize(new Dimension(400, 20));
    panel.add(xpath);
    JPanel panel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel1.add(new JLabel("Insert"));
    typeSelector = new JComboBox();
    typeSelector.addItem(" element ");
    typeSelector.addItem(" text ");
    typeSelector.setSelectedIndex(0);
    panel1.add(typeSelector);
    nameField = new ClarkTextField(18);
    nameField.setPreferredSize(new Dimension(150, 22));
    panel1.add(nameField);
    panel1.add(new JLabel(" at position:"));
    // Four columns suit a short position number, while the label that follows tells the user that
    // blank means append.
    posField =  new ClarkTextField(4);
    posField.setPreferredSize(new Dimension(20, 22));
    panel1.add(posField);
    panel1.add(new JLabel("(empty for append)"));
    mainPanel.add(panel);
    mainPanel.add(panel1);
    return mainPanel;
  }
  
}
