package clark.trale;

import clark.editor.ClarkEditor;
import clark.trale.intersect.IntersectProcessor;
import clark.trale.intersect.IntersectUtils;
import clark.trale.intersect.NodeRecord;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.lib.SetsLib;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Dialog that shows information about the nodes set processed by the
 * Intersect Processor and allows the user to resolve the discrepancies.<br>
 * For each node from the set it shows the document order position, the node's
 * value and the attribute, children and parent sets differences sizes.<br>
 * The user selection is returned by getResultNode method.<br>
 * 
 */
public class IntersectInfoDialog extends JDialog implements ActionListener{
  /** The position of nodes in the document order. */
  int[] docOrdPos;
  
  /** The nodes. */
  Node[] nodes;
  
  /** The number of different attributes for each node. */
  int[] attrInfo;
  
  /** The number of different children for each node. */
  int[] childInfo;
  
  /** The number of different possible parents for each node. */
  int[] parInfo;
  
  /** The selected node and return value for the calling program. */
  Node result = null;
  
  /** The JTable model. */
  private ITableModel model;
  
  /** The JTable. */
  private JTable table;
  
  private int activeTrees;
  private int allTrees;
  
  /**
   * Creates the dialog and prepareds the data to be shown.<br>
   * @param position the position of the dialog
   * @param ip the Intersect Processor which ran the intersection
   */
  public IntersectInfoDialog(Point position, IntersectProcessor ip) {
    super(ClarkEditor.clarkFrame, "Intersection Info", true);
    HashMap workSpace = ip.getWorkSpace();
    
    // The rows follow the order returned by set_order. The filter below then drops entries, so row
    // k is the k-th remaining node.
    LinkedList keys = SetsLib.set_order(new LinkedList(workSpace.keySet()));
    LinkedList allKeys = new LinkedList(keys);
    ListIterator iter = keys.listIterator();
    // Drops keys with no NodeRecord and keys complete in attributes, children and parents. Later
    // lines rely on nr being non-null.
    while(iter.hasNext()){
      Node n = (Node)iter.next();
      NodeRecord nr = (NodeRecord)workSpace.get(n);
      // keep only the nodes that are incomplete in some way
      if( !(nr!=null && (!nr.isAttributeComplete() || !nr.isNodeComplete() ||
            !IntersectUtils.isParentComplete(n, ip))))
        iter.remove();
    }
    
    docOrdPos = new int[keys.size()];
    nodes = new Node[keys.size()];
    attrInfo = new int[keys.size()];
    childInfo = new int[keys.size()];
    parInfo = new int[keys.size()];

    int k=0;
    iter = keys.listIterator();
    while(iter.hasNext()){
      // fill the data arrays
      Node n = (Node)iter.next();
      NodeRecord nr = (NodeRecord)workSpace.get(n);
      // This is the index among all keys in document order, including the dropped complete nodes.
      docOrdPos[k] = allKeys.indexOf(n);
      nodes[k] = n;
      
      int i = 0;
      // Attribute differences count only for elements. The count is the total size of the first
      // list in each entry, so entries of sizes 1 and 2 give 3.
      if(n.getNodeType()==Node.ELEMENT_NODE && !nr.isAttributeComplete()){
        Hashtable differentAttr = nr.getDifferenceAttrData( (Element)n);
        Enumeration attrDif = differentAttr.elements();
        while(attrDif.hasMoreElements()) {
          LinkedList[] ll = (LinkedList[])attrDif.nextElement();
          i+=ll[0].size();
        }
      }
      attrInfo[k] = i;
      
      if(!nr.isNodeComplete()){
        LinkedList[] childDif = nr.getDifferenceNodeData();
        // Only the first list of the difference pair is counted.
        childInfo[k] = childDif[0].size();
      }
      else
        childInfo[k] = 0;
      
      if(!IntersectUtils.isParentComplete(n, ip))
        parInfo[k] = IntersectUtils.getPossibleParentsInfo(n, ip).size();
      else
        parInfo[k] = 0;
      k++;
    }
    
    // The same dialog is passed as both arguments. The model reads the arrays only through owner.
    this.model = new ITableModel(this, this);
    
    setLocation(position);
    
    activeTrees = ip.getActiveCount();
    allTrees = ip.getAllCount();
  }
  
  /**
   * {@inheritDoc}
   */
  public void setVisible(boolean vis){
    // Hiding skips the component setup below.
    if(!vis){
      super.setVisible(vis);
      return;
    }
    
    this.getContentPane().setLayout(new BorderLayout());
    
    JPanel NPanel = new JPanel();
    NPanel.add(new JLabel("Active trees : "));
    JLabel activeCountVal = new JLabel(""+ activeTrees +" of "+allTrees);
    activeCountVal.setForeground(java.awt.Color.blue);
    NPanel.add(activeCountVal);
    NPanel.add(new JLabel("    Choice points : "));
    // There is one choice point per row, meaning one per incomplete node.
    JLabel choiceCountVal = new JLabel(""+ docOrdPos.length);
    choiceCountVal.setForeground(java.awt.Color.blue);
    NPanel.add(choiceCountVal);
    this.getContentPane().add(NPanel,"North");

    table = new JTable(model);

    table.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e){
        // A left-button double click does the same as the Resolve button. Only the command string
        // matters, not the event source.
        if(e.getClickCount()>1 && ((e.getModifiers() & InputEvent.BUTTON1_MASK)!=0))
          actionPerformed(new ActionEvent(this,-1,"Resolve"));
      }

    });

    // Single selection makes getSelectedRow name exactly one node.
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getTableHeader().setReorderingAllowed(false);
    this.getContentPane().add(new JScrollPane(table),"Center");
    
    JPanel SPanel = new JPanel();
    JButton resolve = new JButton("Resolve");
    resolve.addActionListener(this);
    SPanel.add(resolve);
    JButton cancel = new JButton("Close");
    cancel.addActionListener(this);
    SPanel.add(cancel);
    
    this.getContentPane().add(SPanel,"South");
    
    this.setSize(450,200);
    super.setVisible(vis);
  }

  /**
   * {@inheritDoc}
   */
  public void actionPerformed(ActionEvent ae){
    // The command strings match the button labels, because a JButton uses its text as the default
    // action command. After Close, getResultNode returns null.
    if(ae.getActionCommand().equals("Close")){
      this.dispose();
      clear();
      result = null;
    }
    else if(ae.getActionCommand().equals("Resolve")){
      int row = table.getSelectedRow();
      if(row==-1){
        JOptionPane.showMessageDialog(this, "Please select a choice point!", "No Selection", JOptionPane.QUESTION_MESSAGE);
        return;
      }
      // The node must be read before clear() nulls the nodes array. Without a sorter, the selected
      // row index is the array index.
      result = nodes[row];
      this.dispose();
      clear();
    }
  }
  
  /**
   * Retrieves the user selection yielded by the dialog.<br>
   * @return the result node
   */
  public Node getResultNode(){
    return result;
  }
  
  /**
   * Clears all the data structures used by the dialog.<br>
   */
  private void clear(){
    docOrdPos = null;
    nodes = null;
    attrInfo = null;
    childInfo = null;
    parInfo = null;
  }
  
  /**
   * Class implementing the necessary model for the JTable component.<br>
   * 
   */
  private static class ITableModel extends AbstractTableModel {
    /**
     * Enclosing dialog.<br>
     */
    private final IntersectInfoDialog dialog;
    
    /**
     * The owner of the model.<br>
     */
    private IntersectInfoDialog owner;
    
    /**
     * The constructor.<br>
     * @param id the enclosing dialog
     * @param o the owner of this model
     */
    ITableModel(final IntersectInfoDialog id, IntersectInfoDialog o){
      dialog = id;
      owner = o;
    }
    
    /**
     * {@inheritDoc}
     */
    public int getColumnCount(){
      return 5;
    }
    
    /**
     * {@inheritDoc}
     */
    public int getRowCount(){
      // Returns 0 after clear(), so the table never reads the nulled arrays.
      if(owner.nodes==null)
        return 0;
      return owner.nodes.length;
    }
    
    /**
     * {@inheritDoc}
     */
    public Object getValueAt(int row, int col){
      switch(col){
        case 0 : return new Integer(owner.docOrdPos[row]);
        // The Node object itself is the cell value, so the renderer shows its text form.
        case 1 : return owner.nodes[row];
        case 2 : return new Integer(owner.attrInfo[row]);
        case 3 : return new Integer(owner.childInfo[row]);
        case 4 : return new Integer(owner.parInfo[row]);
        default : return "";
      }
    }
    
    /**
     * {@inheritDoc}
     */
    public String getColumnName(int col){
      switch(col){
        case 0 : return "Doc Pos";
        case 1 : return "Node / Value";
        case 2 : return "Attr Diff";
        case 3 : return "Child Diff";
        case 4 : return "Parent Diff";
        default : return "";
      }
    }
  }
}
