/*
 * Builds the dialog panel for the insert-sibling tool. It converts four inputs, an XPath, the node
 * kind (element or text), the tag name or text, and the direction (previous or next sibling), to
 * and from a query document that holds an xpath element and a siblingInfo element.
 * initSpecificPanel creates all four controls, so it must run before the other methods, which read
 * them. The modified state is a snapshot of all four values, taken by setContentModified(false)
 * and compared by isContentModified.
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

public class XPathInsertSiblingManager extends AbstractMultiApply
{
  private ClarkComboBox xpath;
  private ClarkTextField nameField;
  /**
   * Index 0 is previous, index 1 is next.
   */
  private JComboBox dirSelector;
  /**
   * Index 0 is element, index 1 is text.
   */
  private JComboBox typeSelector;
  
  private String oldXPath = "";
  private String oldName = "";
  /**
   * Stored as whether the direction index is above 0, that is, whether next is selected.
   */
  private boolean oldFollowing = true;
  private int oldType = 0;
  
  /**
   * The > binds tighter than !=, so the direction term compares two booleans: whether next is
   * selected now and whether it was at the snapshot.
   */
  public boolean isContentModified() 
  { return (!nameField.getText().trim().equals(oldName) || 
            dirSelector.getSelectedIndex()>0 != oldFollowing ||
            !xpath.getText().trim().equals(oldXPath) ||
            typeSelector.getSelectedIndex()!=oldType); }
  
  /**
   * true stores a single space as the name snapshot, which trimmed text never equals, so the
   * dialog reads as modified until the next snapshot.
   */
  public void setContentModified(boolean mode) {
    if (mode) {
      oldName = " ";
    }
    else {
      oldName = nameField.getText().trim();
      oldFollowing = dirSelector.getSelectedIndex()>0;

      oldXPath = xpath.getText().trim();
      oldType = typeSelector.getSelectedIndex();
    }
  }
  
  /**
   * Defaults are empty texts, element type and next sibling; the final snapshot makes the reset
   * dialog count as unmodified.
   */
  public void resetDialog() {
    nameField.setText("");
    dirSelector.setSelectedIndex(1);
    
    xpath.setText("");
    typeSelector.setSelectedIndex(0);
    setContentModified(false);
  }

  public XPathInsertSiblingManager()
  { super("XPath Insert Sibling"); }

  /**
   * Unlike the insert-parent dialog, both elements are always written and the texts are not
   * trimmed, so empty values are written too.
   */
  public Document generateQuery()
  {
    Document result = Loader.getEmptyDocument();
    Element root = result.createElement("InsertSiblingQuery");
    result.appendChild(root);

    Element xpathExpr = result.createElement("xpath");
    xpathExpr.appendChild(result.createTextNode(xpath.getText()));
    root.appendChild(xpathExpr);
    
    Element insertInfo = result.createElement("siblingInfo");
    insertInfo.setAttribute("type", typeSelector.getSelectedIndex()==0 ? "element" : "text");
    insertInfo.setAttribute("data", nameField.getText());
    // Direction is written as p for previous and n for next.
    insertInfo.setAttribute("dir", dirSelector.getSelectedIndex()==0 ? "p" : "n");
    root.appendChild(insertInfo);
    
    return result;
  }

  public int getToolID()
  { return MDefs.DIALOG_INSERT_SIBLING; }

  public String setQuery(Document query)
  {
    LinkedList list = MainXPath.processXPath("/xpath/text()", query.getDocumentElement());
    xpath.setText(list.size()>0 ? list.getFirst().toString() : "");
    
    // When siblingInfo or an attribute is missing, the defaults are an empty name, next sibling
    // and element type; only a dir of exactly p and a type of exactly text select the other
    // options.
    list = MainXPath.processXPath("/siblingInfo", query.getDocumentElement());
    Element child = list.size()==0 ? null : (Element) list.getFirst();
    
    nameField.setText(child==null ? "" : child.getAttribute("data"));
    
    if (child==null || !child.getAttribute("dir").equals("p"))
      dirSelector.setSelectedIndex(1);
    else
      dirSelector.setSelectedIndex(0);
      
    if (child==null || !child.getAttribute("type").equals("text"))
      typeSelector.setSelectedIndex(0);
    else
      typeSelector.setSelectedIndex(1);
    
    // The loaded values become the snapshot, so a freshly loaded query counts as unmodified.
    setContentModified(false);
    return "";
  }

  public String getApproveButtonText()
  { return "Insert Sibling"; }

  public JPanel initSpecificPanel()
  { 
    JPanel result = new JPanel(new GridLayout(2,1));
    JPanel p1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    p1.add(new JLabel(" XPath :     "));
    xpath = new ClarkComboBox();
    xpath.setPreferredSize(new Dimension(400, 20));
    p1.add(xpath);        
    
    JPanel p2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    p2.add(new JLabel("Insert"));
    
    typeSelector = new JComboBox();
    typeSelector.addItem(" element ");
    typeSelector.addItem(" text ");
    typeSelector.setSelectedIndex(0);
    p2.add(typeSelector);
    
    nameField = new ClarkTextField(18);
    nameField.setPreferredSize(new Dimension(150, 22));
    p2.add(nameField);
    p2.add(new JLabel("  as  "));
    
    dirSelector = new JComboBox();
    dirSelector.addItem(" previous ");
    dirSelector.addItem(" next ");
    // These initial selections match the defaults that resetDialog restores.
    dirSelector.setSelectedIndex(1);
    p2.add(dirSelector);
    p2.add(new JLabel(" sibling"));
    
    result.add(p1);
    result.add(p2);
    return result;
  }
} // class XPathInsertSiblingManager
