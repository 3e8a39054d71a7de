/*
 * Table model over the five parallel vectors built by loadQueryFiles. It shows four columns
 * (Label, Name, Type, Info) until hideMid switches it to two (Name, Info). Only the label column
 * is editable, and edits write straight into the label vector. change swaps two rows across the
 * vectors.
 */
package clark.multiApply.multitool;

import clark.common.TableHandler;
import clark.multiApply.SIProvider;
import clark.multiApply.multiToolEx.ControlEx;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;

import java.util.LinkedList;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class MultiQueryTModel extends AbstractTableModel implements TableHandler{
  
  /**
   * Held by reference, so edits and swaps change the caller's vectors.
   */
  Vector [] data;
  private boolean showMid = true;
  
  public MultiQueryTModel(Vector [] data) {
    this.data = data;
  }//endconstructor

  public void hideMid() {
    showMid = false;
  }//endprocedure

  public int getColumnCount() {
    if(showMid) return 4;
    return 2;
  }//endprocedure

  public int getRowCount() {
    return data[0].size();
  }//endprocedure

   /* VECTOR DEFINITION (as passed to the constructor)
     v[0] : query names
     v[1] : tool ids (-1 for controls, -2 for conditions)
     v[2] : control, condition or query document
     v[3] : labels
     v[4] : group number
  */
  
  public String getColumnName(int col) {
    if (!showMid){
      if (col == 0)
        return "Name";
      else if (col == 1){
        return "Info";
      }
    } else {
      switch(col){
        case 0:
          return "Label";
        case 1:
          return "Name";
        case 2:
          return "Type";
        case 3:
          return "Info";
      }
    }
    return "";
  }//endprocedure
  
  public void setValueAt(Object o, int row, int col){
    // In two-column mode nothing is editable.
    if (!showMid) return;
    if (col == 0)
      data[3].setElementAt(o, row);
  }//endprocedure
  
  public boolean isCellEditable(int row, int col){
    return (showMid && col == 0);
  }//endprocedure

  public Object getValueAt(int row, int col) { 
    Vector vc = data[2];

    // In two-column mode every row's entry is treated as a query document node.
    if (!showMid){
      if (col == 0){
        return data[0].get(row);
      } else if (col == 1){
        LinkedList res = MainXPath.processXPath(
              "/info/text()",  
              (Node)vc.get(row)
            );
          if (res.size() > 0) 
            return res.getFirst().toString();       
          else
            return "N/A";
      }
      return "";
    } else {

      switch(col){
        case 0:
          return data[3].get(row);
        case 1:
          return data[0].get(row);
        case 2:
          // Controls (-1) and conditions (-2) get fixed names; other ids are looked up as tool
          // names.
          int type = ((Integer) data[1].get(row)).intValue();
          if (type == -1){
            return "-control-";
          } else if (type == -2){
            return "-condition-";
          } else {
            return SIProvider.getDefaultToolName((Integer) data[1].get(row));
          }
        default:
          if (vc.get(row) instanceof Control){
            // A control whose type equals ControlEx.DELETE_OP shows "N/A" instead of its target.
            if(((Control) vc.get(row)).type == ControlEx.DELETE_OP){
              return "N/A";
            } else {
              return "target:" + ((Control)vc.get(row)).target;              
            }//endif
          } else if (vc.get(row) instanceof Condition) {
            return ((Condition)vc.get(row)).getDescription();
          } else {
            // A query's info is the text of its root "info" element, or "N/A" if there is none.
            LinkedList res = MainXPath.processXPath(
                "/info/text()",  
                (Node)vc.get(row)
            );
            if (res.size() > 0) 
              return res.getFirst().toString();       
            else
              return "N/A";
          }//endif
      }
    }//endif show queries only
  }//endprocedure

  
  
  /**
   * The remaining TableHandler operations do nothing here, and last returns -1.
   */
  public void up(int row) {}
  public void down(int row) {}

  public int last() {return -1;}

  public void insert(int row) {}
  public void delete(int row) {}

  
  
  
  // swaps two rows
  public void change(int row, int row2) {
    // Group numbers in data[4] are never swapped, and in two-column mode labels are not swapped
    // either.
    if (row == row2)
      return;
    
    Object o = data[0].get(row);
    Object o2 = data[1].get(row);
    Object o3 = data[2].get(row);
    Object o4 = null;
    
    if (showMid) o4 = data[3].get(row);

    data[0].set(row, data[0].get(row2));
    data[1].set(row, data[1].get(row2));
    data[2].set(row, data[2].get(row2));
    if (showMid) data[3].set(row, data[3].get(row2));

    data[0].set(row2, o);
    data[1].set(row2, o2);
    data[2].set(row2, o3);
    if (showMid) data[3].set(row2, o4);

    // Only the two changed rows are repainted.
    fireTableRowsUpdated(row, row);
    fireTableRowsUpdated(row2, row2);
  }

}//endclass
