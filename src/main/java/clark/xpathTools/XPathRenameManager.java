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

/**
 * Manager implements functionality related to Rename task (GUI+task data)
 * User specifies XPath expression and new name for each node form a result-set.
 */
public class XPathRenameManager extends AbstractMultiApply {
    private ClarkTextField tagField;
    private ClarkComboBox xpath;
    private String oldTag = "";
    private String oldXPath= "";
    
    public boolean isContentModified() {
        // Trimmed field text is compared against the values saved last.
        if(!tagField.getText().trim().equals(oldTag) ||
           !xpath.getText().trim().equals(oldXPath)) {
            return true;
        }
        return false; 
    }

    public void setContentModified(boolean modified) {
	if(modified)
	    oldTag = " ";
	else {
	    // Trimmed values are stored, matching the trimmed comparison in isContentModified.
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

    public XPathRenameManager() {
        super("XPath Rename");  
    }

    /**
     * TASK DESCRIPTION FORMAT
     * @return XML DOM representation of task and parameters. Tag descriptions correspond to entity names in GUI, eg. xpath, newTag...
     */
    public Document generateQuery() {
      Document taskDoc = Loader.getEmptyDocument();
      Element renq = taskDoc.createElement("renamequery");
      taskDoc.appendChild(renq);
      
      Element xp = taskDoc.createElement("xpath");
      // Field text goes into the query untrimmed.
      xp.appendChild(taskDoc.createTextNode(xpath.getText()));
      renq.appendChild(xp);
      
      Element rem = taskDoc.createElement("newTag");
      rem.appendChild(taskDoc.createTextNode(tagField.getText()));
      renq.appendChild(rem);
      
      return taskDoc;
    }
    
    /**
     * @return ID of this tool
     */
    public int getToolID() {return MDefs.DIALOG_RENAME;}
    
    /**
     * Initialization of GUI from task description format
     * @param queryDoc XML DOM representation of task and parameters. Tag descriptions correspond to entity names in GUI, eg. xpath, newTag...
     * @return No error - empty message
     */
    public String setQuery(Document queryDoc) {
	    // Paths are relative to the query's root element. A missing element leaves its field
	    // empty.
	    LinkedList selNode = MainXPath.processXPath("/xpath/text()", queryDoc.getDocumentElement());
       xpath.setText(selNode.size() > 0 ? selNode.getFirst().toString() : "");
       selNode = MainXPath.processXPath("/newTag/text()", queryDoc.getDocumentElement());
       tagField.setText(selNode.size() > 0 ? selNode.getFirst().toString() : "");
	    // Loaded values become the baseline for isContentModified.
	    oldTag = tagField.getText().trim();
       oldXPath = xpath.getText().trim();
       return "";
    }
    
    /**
     * Implements abstract AbstractMultiApply.getApproveButtonText
     * @return "Rename" as String
     */
    public String getApproveButtonText() {
        return "Rename";
    }
    
    /**
     * Implements abstract AbstractMultiApply.initSpecificPanel
     * @return panel with the XPath and new name inputs
     */
    public JPanel initSpecificPanel() {
        // Two rows: the XPath combo box above the new-name field.
        JPanel jps = new JPanel(new GridLayout(2,1));
        JPanel jp0=new JPanel(new FlowLayout(FlowLayout.LEFT));
	      jp0.add(new JLabel(" XPath :     "));
        xpath = new ClarkComboBox();
        xpath.setPreferredSize(new Dimension(400,20));
        jp0.add(xpath);
        jps.add(jp0);
        jp0=new JPanel(new FlowLayout(FlowLayout.LEFT));
        jp0.add(new JLabel(" New name:"));
        tagField = new ClarkTextField(20);
        tagField.setPreferredSize(new Dimension(160,22));
        jp0.add(tagField);
        jps.add(jp0);
        return jps;
    }
}
