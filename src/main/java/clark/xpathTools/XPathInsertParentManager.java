/*
 * Builds the dialog panel for the insert-parent tool and converts its two fields, an XPath and a
 * new parent tag name, to and from a small query document that XPathInsertParentProcessor.parseDOM
 * reads. initSpecificPanel creates both fields, so it has to run before the query and
 * modified-state methods, which all read them. The modified state is a snapshot of the field
 * values, compared with the live trimmed text.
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

import javax.swing.JLabel;
import javax.swing.JPanel;

public class XPathInsertParentManager extends AbstractMultiApply
{
  private ClarkComboBox xpath;
  private ClarkTextField tagField;
  private String oldTag = "";
  private String oldXPath = "";
  
  public boolean isContentModified() 
  { return (!tagField.getText().trim().equals(oldTag) || 
            !xpath.getText().trim().equals(oldXPath)); }
  
  /**
   * true stores a single space, which trimmed text can never equal, so isContentModified reports
   * true until the next snapshot; false takes a snapshot of the current trimmed values.
   */
  public void setContentModified(boolean mode) {
    if (mode) oldTag = " ";
    else {
      oldTag = tagField.getText().trim();
      oldXPath = xpath.getText().trim();
    }
  }
  
  public void resetDialog() {
    tagField.setText("");
    xpath.setText("");
    oldTag = "";
    oldXPath = "";
  }

  public XPathInsertParentManager()
  { super("XPath Insert Parent"); }

  /**
   * An empty field produces no element. XPathInsertParentProcessor.parseDOM then rejects a query
   * without parentTag, and also one without xpath when the XPath source mode is used.
   */
  public Document generateQuery()
  {
    Document result = Loader.getEmptyDocument();
    Element root = result.createElement("InsertParentQuery");
    result.appendChild(root);
    
    // xpath expression
    if (xpath.getText().trim().length()>0) {
      Element xpathExpr = result.createElement("xpath");
      xpathExpr.appendChild(result.createTextNode(xpath.getText().trim()));
      root.appendChild(xpathExpr);
    }
      
    // new parent name
    if (tagField.getText().trim().length()>0) {
      Element parentTag = result.createElement("parentTag");
      parentTag.appendChild(result.createTextNode(tagField.getText().trim()));
      root.appendChild(parentTag);
    }
    return result;
  }

  public int getToolID()
  { return MDefs.DIALOG_INSERT_PARENT; }

  public String setQuery(Document query)
  {
    // A missing element loads as empty text; the loaded texts become the snapshot that
    // isContentModified compares against.
    LinkedList list = MainXPath.processXPath("/xpath/text()", query.getDocumentElement());
    xpath.setText(list.size()>0 ? list.getFirst().toString() : "");
    
    list = MainXPath.processXPath("/parentTag/text()", query.getDocumentElement());
    tagField.setText(list.size()>0 ? list.getFirst().toString() : "");
    
    oldTag = tagField.getText();
    oldXPath = xpath.getText();
    return "";
  }

  public String getApproveButtonText()
  { return "Insert Parent"; }

  public JPanel initSpecificPanel()
  { 
    // Two rows: the XPath combo box, then the new parent name field.
    JPanel result = new JPanel(new GridLayout(2,1));
    JPanel p1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    p1.add(new JLabel(" XPath :     "));
    xpath = new ClarkComboBox();
    xpath.setPreferredSize(new Dimension(400, 20));
    p1.add(xpath);        
    
    JPanel p2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    p2.add(new JLabel(" New Parent Name:"));
    tagField = new ClarkTextField(20);
    tagField.setPreferredSize(new Dimension(160, 22));
    p2.add(tagField);
    
    result.add(p1);
    result.add(p2);
    return result;
  }
} // class XPathInsertParentManager
