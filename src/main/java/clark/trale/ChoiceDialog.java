/*
 * Shows a modal chooser that lets the user pick one attribute value, child, parent or sibling
 * shared by the given nodes, and returns the list of matches behind that pick. The constructor
 * gathers candidate data for each of the five modes from IntersectUtils, the NodeRecord holder and
 * the IntersectProcessor, and leaves a mode's data null when it has nothing to offer.
 * setPreferredMode may then choose the starting mode before showDialog builds the widgets and
 * blocks. The direction toggles refill one shared list, and each row's count and colour are read
 * back from the current mode's data. Approve returns the selected row's list, Exclude returns the
 * processor's mask for excluding it, and Cancel returns null.
 */
package clark.trale;

import clark.editor.ClarkEditor;
import clark.trale.intersect.IntersectProcessor;
import clark.trale.intersect.IntersectUtils;
import clark.trale.intersect.NodeRecord;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ChoiceDialog extends JDialog implements ActionListener, ListSelectionListener
{
   /**
    * Mode codes held in dialogType; ATTR is 0, so it is also the field's value until a loader or
    * the constructor sets another mode.
    */
   private final static short ATTR = 0, CHILD = 1, PARENT = 2, 
                              LEFT = 3, RIGHT = 4;
                            
   /**
    * Attribute names for ATTR mode; it is shown only in that mode and is filled once, on the first
    * switch to ATTR.
    */
   private JComboBox nameList;
   
   /**
    * Shared list of rows for whichever mode is active; its rows line up by index with the active
    * mode's data, except PARENT, whose rows are matched back by their label text.
    */
   JList valList;
   /**
    * Stays null until showDialog builds it, so valueChanged ignores selection events fired while
    * the list is first loaded.
    */
   private JLabel monitor;
   
   /**
    * Set by Approve or Exclude, and null after Cancel or when the window is closed another way;
    * showDialog returns it once the modal dialog is disposed.
    */
   private LinkedList result;
   private short dialogType;
   private IntersectProcessor manager;
   /**
    * Total read from the manager when the dialog is built; used as the "of" figure in the match
    * monitor.
    */
   private int allCount;
   
   /**
    * Parallel lists for CHILD mode: [0] row names, [1] an extra value or "", [2] the match list
    * for each row.
    */
   private LinkedList[] childData = null;
   /**
    * Maps each attribute name to a pair of lists: [0] the values shown in valList, [1] the match
    * list for each value.
    */
   private Hashtable attrData = null;
   /**
    * Maps a row label such as "<np>" to its match list; null when there are no parent candidates.
    */
   private HashMap parentData = null;
   /**
    * Parallel lists for the sibling modes, [0] names and [1] match lists; both stay null unless
    * exactly one non-root node was given.
    */
   private LinkedList[] leftData = null, rightData = null;
   
   public ChoiceDialog(String title, NodeRecord holder, 
                       Node[] nodeList, IntersectProcessor manager)
   {
      // Modal on the editor frame, so setVisible in showDialog blocks until actionPerformed
      // disposes the dialog.
      super(ClarkEditor.clarkFrame, title, true);
      
      this.manager = manager;
      this.allCount = this.manager.getActiveCount();
      
      // Sibling data is gathered only for a single non-root node, and a side is dropped when its
      // name list comes back empty, so its toggle is disabled.
      if (nodeList.length==1 && nodeList[0]!=this.manager.rootNode)
      {
         this.leftData = IntersectUtils.getPossibleNextsInfo(
         nodeList[0], true, this.manager);
         if (this.leftData[0].size() == 0)
            this.leftData = null;
            
         this.rightData = IntersectUtils.getPossibleNextsInfo(
         nodeList[0], false, this.manager);
         if (this.rightData[0].size() == 0)
            this.rightData = null;
      }
         
      // A lone root node whose text is "unresolved" gets its parent rows from the manager's
      // extended record instead of from the intersected parents of the nodes.
      if (nodeList.length==1 && nodeList[0]==this.manager.rootNode && 
          nodeList[0].toString().equals("unresolved"))
      {
         this.loadRootsData(nodeList[0]);
      }
      else this.loadParentsData(nodeList);

      // Later assignments win: PARENT comes from the loaders, then CHILD if the holder's nodes are
      // incomplete, then ATTR if its attributes are incomplete, so ATTR is preferred when both
      // apply.
      if (holder != null)
      {
         if (!holder.isNodeComplete())
         {
            this.childData = holder.getDifferenceNodeData();
            this.dialogType = CHILD;
         }
         if (!holder.isAttributeComplete())
         {
            this.attrData = holder.getDifferenceAttrData(
            (Element)nodeList[0]);
            this.dialogType = ATTR;
         }         
      }
   }
      
   /**
    * Intersects the possible parents of all given nodes: a label survives only if every node has
    * it, and within it only the entries shared by every node. For example {"<a>":[1,2,3],
    * "<b>":[4]} intersected with {"<a>":[2,3,5]} leaves {"<a>":[2,3]}. Any node whose parent is
    * already complete, or any empty side, leaves parentData null.
    */
   private void loadParentsData(Node[] nodeList)
   {
      if (IntersectUtils.isParentComplete(
          nodeList[0], this.manager)) return;

      // Later steps shrink this map's lists in place as each further node is intersected.
      this.parentData = IntersectUtils.getPossibleParentsInfo(
                        nodeList[0], this.manager);
      for (int i=1; i<nodeList.length; i++)
      {
         if (IntersectUtils.isParentComplete(nodeList[i], this.manager))
         {
            this.parentData = null;
            return;
         }
         
         HashMap targetData = IntersectUtils.getPossibleParentsInfo(
                              nodeList[i], this.manager);
                              
         if (targetData.size() == 0 || this.parentData.size() == 0)
         {
            this.parentData = null;
            return; // no input data or no target data
         }
         
         // Iterates over a copy of the key set so that removing tags from parentData inside the
         // loop does not break the iteration.
         ListIterator arrows1 = 
         (new LinkedList(this.parentData.keySet())).listIterator();
         while (arrows1.hasNext())
         {
            String tagName = (String)arrows1.next();
            LinkedList list2 = (LinkedList)targetData.get(tagName);
            if (list2 == null) // no target data for input tag list
            {
               this.parentData.remove(tagName);
               continue;
            }
            
            LinkedList list1 = (LinkedList)this.parentData.get(tagName);
            ListIterator items1 = list1.listIterator();
            
            while (items1.hasNext())
            {
               Object num = items1.next();
               // Keeps an entry only if the other node's list for the same tag holds an equal
               // object.
               if (list2.indexOf(num) == -1)
                  items1.remove();
            }
            if (list1.size() == 0)
               this.parentData.remove(tagName);
         }
      }
      
      // Also covers a single node with no possible parents, which leaves the Parent toggle
      // disabled.
      if (this.parentData.size() == 0)
         this.parentData = null;
      this.dialogType = PARENT;
   }
   
   /**
    * Groups the positions in the manager's extended record by the bracketed node name, skipping
    * null slots. For example a record [s, null, s, np] gives {"<s>":[0,2], "<np>":[3]}.
    */
   private void loadRootsData(Node unres)
   {
      Node[] oneUnresArr = this.manager.getExtendedRecordFor(unres);

      this.parentData = new HashMap();
      for (int i=0; i<oneUnresArr.length; i++)
      {
         if (oneUnresArr[i] == null) continue;
         
         String tag = "<" + oneUnresArr[i].getNodeName() + ">";
         LinkedList list = (LinkedList)this.parentData.get(tag);
         if (list == null)
         {
            list = new LinkedList();
            this.parentData.put(tag, list);
         }
         list.add(new Integer(i));
      }
      this.dialogType = PARENT;
   }
   
   /**
    * Switches the shared list to a mode and selects its first row, which fires valueChanged so the
    * monitor follows the new mode once it exists.
    */
   private void loadDialogInMode(short mode)
   {
      this.dialogType = mode;
      this.nameList.setVisible(mode == ATTR);
      
      switch (mode)
      {
         case ATTR:
         {
            // The combo is filled only once; later switches back to ATTR keep the attribute that
            // was last chosen.
            if (this.nameList.getItemCount() == 0)
            {
               Enumeration keys = this.attrData.keys();
               while (keys.hasMoreElements())
                  this.nameList.addItem((String)keys.nextElement());
            }
            LinkedList[] data = (LinkedList[])this.attrData.get(
            this.nameList.getSelectedItem());
            this.valList.setListData(data[0].toArray());
            this.setTitle("Attribute ?");
            break;
         }
         case CHILD:
         {
            this.valList.setListData(this.makeChildListModel());
            this.setTitle("Child ?");
            break;
         }
         case PARENT:
         {
            this.valList.setListData(this.makeParentListModel());
            this.setTitle("Parent ?");
            break;
         }
         case LEFT:
         {
            this.valList.setListData(this.makeSiblingsModel(this.leftData));
            this.setTitle("Next Sibling ?");
            break;
         }
         case RIGHT:
         {
            this.valList.setListData(this.makeSiblingsModel(this.rightData));
            this.setTitle("Previous Sibling ?");
            break;
         }
      };
      
      this.valList.setSelectedIndex(0);   
   }
   
   /**
    * Returns null at once, without showing anything, when there is no attribute, parent or child
    * data, even if sibling data exists. Otherwise it builds the widgets and blocks until a button
    * disposes the dialog.
    */
   public LinkedList showDialog(Point loc)
   {
      if (this.attrData==null && this.parentData==null && 
          this.childData==null)
      {
         return null;
      }
      
      JPanel p = new JPanel(new BorderLayout());
      ((BorderLayout)p.getLayout()).setVgap(0);

      // namesList - ComboBox
      this.nameList = new JComboBox();
      this.nameList.setBackground(Color.white);
      this.nameList.addActionListener(this);
      p.add(this.nameList, BorderLayout.NORTH);
        
      // list of values
      this.valList = new JList();
      this.valList.setBackground(Color.white);
      this.valList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      this.valList.setSelectionBackground(new Color(204, 204, 255));
      this.valList.addListSelectionListener(this);
      this.valList.addMouseListener(new MouseAdapter(){
         public void mouseClicked(MouseEvent event) // doubleclick
         {
            // Double-click acts as Approve, but only when the click falls inside the selected
            // cell, so a double-click in the empty space below the rows does nothing.
            if (event.getClickCount() > 1)
            {
               int index = valList.getSelectedIndex();
               if (index == -1) return;
               if (!valList.getCellBounds(index, index).contains(event.getPoint()))
                  return;
                  
               ChoiceDialog.this.actionPerformed(
               new ActionEvent(this, -1, "Insert"));
            }
         }
      });
      this.valList.setCellRenderer(new DefaultListCellRenderer(){
         public Component getListCellRendererComponent(JList list, Object value, 
                int index, boolean isSelected, boolean cellHasFocus)
         {
            Component component = super.getListCellRendererComponent(
                                  list, value, index, isSelected, cellHasFocus);
            // Colours each row by its kind, using the mode's data at that row index.
            component.setForeground(getLineColorFor(index));
            return component;
         }
      });

      // Called before the monitor exists, so the selection it makes does not touch the monitor
      // yet.
      loadDialogInMode(this.dialogType);      
      
      JScrollPane sPane = new JScrollPane(this.valList);
      sPane.setPreferredSize(new Dimension(100,150));
      p.add(sPane, BorderLayout.CENTER);
      
      // Main buttons	    
      JPanel upp = new JPanel(new GridLayout(2,1,0,0));

      // monitor & exclude button
      JPanel statPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      statPane.setBorder(BorderFactory.createEmptyBorder());
      this.monitor = new JLabel();
      // Fills the monitor now that it exists, since the first selection happened while it was
      // still null.
      this.valueChanged(null);
      this.monitor.setForeground(Color.blue);
      statPane.add(this.monitor);

      JButton exclude = new JButton("Exclude");
      exclude.addActionListener(this);
      statPane.add(exclude);      
      upp.add(statPane);
      
      // two main buttons
      JPanel buttPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      buttPane.setBorder(BorderFactory.createEmptyBorder());

      JButton cancel = new JButton("Cancel");
      cancel.addActionListener(this);
      buttPane.add(cancel);
      
      JButton insert = new JButton("Approve");
      // Uses the "Insert" command so the button, the double-click handler and actionPerformed all
      // share one path.
      insert.setActionCommand("Insert");
      insert.addActionListener(this);
      buttPane.add(insert);
      
      upp.add(buttPane);
      
      JPanel container = new JPanel(new FlowLayout(FlowLayout.LEFT));
      container.setBorder(BorderFactory.createEmptyBorder());
      container.add(upp);
      container.add(initDirections());
      
      p.add(container, BorderLayout.SOUTH);
        
      this.getContentPane().add(p);
      
      // Enter in the dialog triggers Approve.
      this.getRootPane().setDefaultButton(insert);
      
      this.setLocation(loc);
      this.pack();
      this.setVisible(true);
      
      return this.result;
   }
   
   /**
    * Builds a 3x3 compass of toggles: parent above, child below, the two sibling modes at the
    * sides and attributes in the centre. The group keeps one toggle selected, the initial one
    * matches dialogType, and a toggle is disabled when its mode's data is null.
    */
   private JPanel initDirections()
   {
      JPanel pane = new JPanel(new GridLayout(3,3,1,1));
      ButtonGroup group = new ButtonGroup();
      
      JToggleButton attr = new JToggleButton("A",
      this.dialogType == ATTR);
      attr.setActionCommand("Attr");
      attr.setToolTipText("Attribute");
      attr.setMargin(new Insets(0,3,0,3));
      attr.setEnabled(this.attrData != null);
      attr.addActionListener(this);      
      group.add(attr);
      
      JToggleButton down = new JToggleButton(
         ClarkEditor.jarLoader.loadPic("resources/pic/isect/down.gif"),
         this.dialogType == CHILD);
      down.setActionCommand("Child");
      down.setToolTipText("Children");
      down.setMargin(new Insets(0,0,0,0));
      down.setEnabled(this.childData != null);
      down.addActionListener(this);      
      group.add(down);
      
      JToggleButton up = new JToggleButton(
         ClarkEditor.jarLoader.loadPic("resources/pic/isect/up.gif"),
         this.dialogType == PARENT);
      up.setActionCommand("Parent");
      up.setToolTipText("Parents");
      up.setMargin(new Insets(0,0,0,0));
      up.setEnabled(this.parentData != null);
      up.addActionListener(this);      
      group.add(up);

      JToggleButton left = new JToggleButton(
         ClarkEditor.jarLoader.loadPic("resources/pic/isect/left.gif"),
         this.dialogType == LEFT);
      left.setActionCommand("Left");
      left.setToolTipText("Next Siblings");
      left.setMargin(new Insets(0,0,0,0));
      left.setEnabled(this.leftData != null);
      left.addActionListener(this);      
      group.add(left);
      
      JToggleButton right = new JToggleButton(
         ClarkEditor.jarLoader.loadPic("resources/pic/isect/right.gif"),
         this.dialogType == RIGHT);
      right.setActionCommand("Right");
      right.setToolTipText("Previous Siblings");
      right.setMargin(new Insets(0,0,0,0));
      right.setEnabled(this.rightData != null);
      right.addActionListener(this);
      group.add(right);         

      // adding to the panel
      pane.add(new JLabel());
      pane.add(up); 
      pane.add(new JLabel());
      
      pane.add(left);
      pane.add(attr);
      pane.add(right);
      
      pane.add(new JLabel());
      pane.add(down);
      pane.add(new JLabel());
      
      return pane;
   }

   /**
    * Builds CHILD rows as "name (count)", or "name / value (count)" when the value is not "". For
    * example "<np>", "sg" and a 3-entry list give "<np> / sg (3)".
    */
   private java.util.Vector makeChildListModel()
   {                     
      java.util.Vector returnModel = new java.util.Vector();

      for (int i=0; i<this.childData[0].size(); i++)
      {
         String data = (String)this.childData[0].get(i);
         Object value = this.childData[1].get(i);
         if (!value.equals("")) data += (" / " + value.toString());
         int count = ((LinkedList)this.childData[2].get(i)).size();
         returnModel.add(data+" ("+count+")");
      }
      
      return returnModel;
   }
   
   /**
    * Rows are "key (count)" in the map's iteration order; getChoices, countTrees and
    * getLineColorFor find the key again from the row text.
    */
   private Vector makeParentListModel()
   {                     
      java.util.Vector returnModel = new java.util.Vector();
      
      Set names = this.parentData.keySet();      
      for (String key : (Set<String>)names)
      {
         returnModel.add(key + " ("+ 
         ((LinkedList)this.parentData.get(key)).size() + ")");
      }
      
      return returnModel;
   }
   
   /**
    * Builds "name (count)" rows from a sibling pair, one per entry of the name list.
    */
   private Vector makeSiblingsModel(LinkedList[] dataList)
   {                     
      java.util.Vector returnModel = new java.util.Vector();
      
      for (int i=0; i<dataList[0].size(); i++)
      {
         String key = (String)dataList[0].get(i);
         returnModel.add(key+" ("+
         ((LinkedList)dataList[1].get(i)).size() + ")");
      }
      
      return returnModel;
   }
      
   public void actionPerformed(ActionEvent ae)
   {
      // Fired when a different attribute is chosen in the combo; it shows that attribute's values
      // and selects the first, which refreshes the monitor.
      if (ae.getActionCommand().equals("comboBoxChanged"))
      {
         Object attrName = this.nameList.getSelectedItem();
         LinkedList[] data = (LinkedList[])this.attrData.get(attrName);
         this.valList.setListData(data[0].toArray());
         this.valList.setSelectedIndex(0);
         
         return;
      }
      // Mode toggles ignore a click on the mode that is already shown, so the list and its
      // selection are kept.
      if (ae.getActionCommand().equals("Attr"))
      {   
         if (this.dialogType == ATTR) return;
         this.loadDialogInMode(ATTR);
         return;
      }
      
      if (ae.getActionCommand().equals("Parent"))
      {   
         if (this.dialogType == PARENT) return;
         this.loadDialogInMode(PARENT);
         return;
      }

      if (ae.getActionCommand().equals("Child"))
      {   
         if (this.dialogType == CHILD) return;
         this.loadDialogInMode(CHILD);
         return;
      }

      if (ae.getActionCommand().equals("Left"))
      {   
         if (this.dialogType == LEFT) return;
         this.loadDialogInMode(LEFT);
         return;
      }

      if (ae.getActionCommand().equals("Right"))
      {   
         if (this.dialogType == RIGHT) return;
         this.loadDialogInMode(RIGHT);
         return;
      }

      if (ae.getActionCommand().equals("Insert"))
      {	
         this.result = this.getChoices();
         this.dispose();
         return;
      }
      if (ae.getActionCommand().equals("Cancel"))
      {	
         this.result = null;
         this.dispose();
         return;
      }
      if (ae.getActionCommand().equals("Exclude"))
      {	
         // Exclude passes the selected match list to the manager and returns whatever mask it
         // gives back instead of the list itself.
         this.result = this.manager.getActiveMaskWhenExclude(this.getChoices());
         this.dispose();
         return;
      }      
   }
   
   /**
    * Returns the match list behind the selected row in the current mode. PARENT rows are looked up
    * by the label text before the first " (", for example "<np> (3)" gives the key "<np>".
    */
   private LinkedList getChoices()
   {
      switch (this.dialogType)
      {
         case ATTR:
         {
            Object attrName = this.nameList.getSelectedItem();
            return (LinkedList)((LinkedList[])this.attrData.get(
            attrName))[1].get(this.valList.getSelectedIndex());
         }
         case CHILD:
         {
            int index = this.valList.getSelectedIndex();
            return (LinkedList)this.childData[2].get(index);
         }
         case LEFT:
         {
            int index = this.valList.getSelectedIndex();
            return (LinkedList)this.leftData[1].get(index);
         }
         case RIGHT:
         {
            int index = this.valList.getSelectedIndex();
            return (LinkedList)this.rightData[1].get(index);
         }
         default: 
         {
            String str1 = (String)this.valList.getSelectedValue();
            String str2 = str1.substring(0, str1.indexOf(" ("));
            return (LinkedList)this.parentData.get(str2);
         }
      }
   }   
   
   /**
    * Gives the size of the selected row's match list, using row 0 when nothing is selected so the
    * monitor still has a figure while the list is being refilled.
    */
   private int countTrees()
   {
      int index = this.valList.getSelectedIndex();
      if (index == -1) index = 0;
      
      switch (this.dialogType)
      {
         case ATTR:
         {
            Object attrName = this.nameList.getSelectedItem();
            return ((LinkedList)((LinkedList[])this.attrData.get(
                    attrName))[1].get(index)).size();
         }
         case CHILD:
         {
            return ((LinkedList)this.childData[2].get(index)).size();
         }
         case LEFT:
         {
            return ((LinkedList)this.leftData[1].get(index)).size();
         }
         case RIGHT:
         {
            return ((LinkedList)this.rightData[1].get(index)).size();
         }         
         default:
         {
            // Reads the row from the model rather than the selection, so the row 0 fallback also
            // works here.
            String str1 = this.valList.getModel().getElementAt(index).toString();
            String str2 = str1.substring(0, str1.indexOf(" ("));
            return ((LinkedList)this.parentData.get(str2)).size();
         }
      }
   }
   
   /**
    * Accepts a mode only if its data exists and ignores unknown codes, so the dialog never opens
    * on an empty mode. It must be called before showDialog, which reads dialogType to load the
    * list and preselect a toggle.
    */
   public void setPreferredMode(short mode)
   {
      switch (mode)
      {
         case ATTR:   if (this.attrData == null) return; break;
         case PARENT: if (this.parentData == null) return; break;
         case CHILD:  if (this.childData == null) return; break;
         case LEFT:   if (this.leftData == null) return; break;
         case RIGHT:  if (this.rightData == null) return; break;
         default: return;
      }
      this.dialogType = mode;
   }
   
   public short getPreferredMode()
   {
      return this.dialogType;
   }
   
   /**
    * Shows "Match: n of total" for the current row and repacks only when the text gets longer, so
    * the label is never clipped while the dialog does not shrink.
    */
   public void valueChanged(ListSelectionEvent event)
   {
      if (this.monitor != null)
      {
         int length = this.monitor.getText().length();
         this.monitor.setText("Match: "+this.countTrees()+" of "+
         this.allCount+" ");
         
         if (length < this.monitor.getText().length())
            this.pack();
      }
   }
   
   /**
    * Attribute rows always use the attribute colour; for other modes a name wrapped in angle
    * brackets, such as "<np>", uses the tag colour and any other name the text colour.
    */
   public Color getLineColorFor(int elemPosition)
   {
      String tagName = null;
      switch (this.dialogType)
      {
         case ATTR: 	 return ClarkEditor.SYSINFO.getAttrColor();
         case CHILD:    tagName = (String)this.childData[0].get(elemPosition); break;
         case LEFT:     tagName = (String)this.leftData[0].get(elemPosition); break;
         case RIGHT:    tagName = (String)this.rightData[0].get(elemPosition); break;
         default: 
         {
            String str = this.valList.getModel().getElementAt(elemPosition).toString();
            tagName = str.substring(0, str.indexOf(" ("));
            break;
         }
      }
      
      if (tagName.startsWith("<") && tagName.endsWith(">"))
         return ClarkEditor.SYSINFO.getTagColor();
      else
         return ClarkEditor.SYSINFO.getTextColor();
   }
}
