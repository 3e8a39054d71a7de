/*
 * Builds the "XPath Remove" dialog panel, with an XPath combo box and a "Delete subtree" check
 * box, and converts that input to and from a removequery document. oldSubtree and oldXPath hold
 * the last saved state, which isContentModified compares against; setQuery, resetDialog and
 * setContentModified(false) refresh that snapshot. initSpecificPanel must run before the other
 * methods, because it creates both controls.
 */
package clark.xpathTools;

import clark.common.ClarkComboBox;
import clark.loader.Loader;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.MDefs;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.xpath.MainXPath;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.LinkedList;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class XPathRemoveManager extends AbstractMultiApply
{

  private ClarkComboBox xpath;
  private JCheckBox delSubtree;
  
  private boolean oldSubtree = false;
  private String oldXPath = "";



    public boolean isContentModified()
    {
        if ((delSubtree.isSelected() != oldSubtree) || (!xpath.getText().trim().equals(oldXPath)))
            return true;
        else return false;
    }      
    
    
    
    /**
     * Passing true stores the opposite of the check box state, so isContentModified reports true
     * until the box is toggled back; the saved XPath is left alone.
     */
    public void setContentModified(boolean isModified)
    {
        if (isModified)
            oldSubtree = !delSubtree.isSelected();
        else
        {
            oldSubtree = delSubtree.isSelected();
            oldXPath = xpath.getText().trim();
        }
    }  
    
    

    public void resetDialog()
    {
      xpath.setText("");
      delSubtree.setSelected(false);
      
      oldSubtree = false;
      oldXPath = "";
    }



  public XPathRemoveManager()
  {
      super("XPath Remove");
  }




  public Document generateQuery()
  {
    Document queryDoc = Loader.getEmptyDocument();
    Element query = queryDoc.createElement("removequery");
    queryDoc.appendChild(query);
    
    // The remtree attribute is always written as "y" or "n".
    query.setAttribute("remtree", (delSubtree.isSelected() ? "y" : "n"));
    
    // The xpath child is added only for non-blank text, so an empty field produces a query with no
    // xpath element.
    if (xpath.getText().trim().length() > 0)
    {
        Element xpathEl = queryDoc.createElement("xpath");
        xpathEl.appendChild(queryDoc.createTextNode(xpath.getText().trim()));
        query.appendChild(xpathEl);
    }
    
    return queryDoc;
  }




  public String setQuery(Document query)
  {
    Element di = query.getDocumentElement();
    LinkedList nodes;

    nodes = MainXPath.processXPath("/xpath/text()", di);
    // If the query has no xpath text, the combo box keeps its current text.
    if (nodes.size() > 0)
        xpath.setText(nodes.getFirst().toString());
    
    // Any remtree value other than "y", including a missing attribute, clears the check box.
    delSubtree.setSelected(di.getAttribute("remtree").equals("y"));
    
    
    oldSubtree = delSubtree.isSelected();
    oldXPath = xpath.getText().trim();
    
    // Always returns an empty string.
    return "";
  }


  public JPanel initSpecificPanel()
  {
      JPanel modulePanel = new JPanel();
      modulePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
      
      JLabel xtext = new JLabel("XPath : ");
      modulePanel.add(xtext);
      
      xpath = new ClarkComboBox();
      xpath.setPreferredSize(new Dimension(300, 20));
      modulePanel.add(xpath);
      
      delSubtree = new JCheckBox("Delete subtree", false);
      modulePanel.add(delSubtree);
      
      
      return modulePanel;
  }


  public int getToolID()
  {
      return MDefs.DIALOG_REMOVE;
  }
  
  
  public String getApproveButtonText()
  {
      return "Remove";
  }
  
}
