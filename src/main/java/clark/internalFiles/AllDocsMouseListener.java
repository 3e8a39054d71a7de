/*
 * Re-sorts the file entries of one corpus when a header of its table is clicked. mouseClicked
 * turns the clicked view column into a model column and passes it to sortColumn. sortColumn reads
 * a four-letter A/D order mask from the descriptor's "ord" attribute, flips the clicked column's
 * letter and writes the mask back. It then sorts the descriptor's "file" children in place with
 * keys built from the mask. Finally the file manager reloads the table, and the row that was
 * selected before is found again by its first-column value.
 */
package clark.internalFiles;

import clark.sort.SortChild;
import clark.sort.keys.SortKey;
import clark.w3c.dom.Element;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/** 
* The <b>AllDocsMouseListener</b> is a MouseListener for a JTable which
* contains documents from a corpus. This listener will re-sort all files
* by the selected column, toggling the sort order of that column.
*/
public class AllDocsMouseListener extends MouseAdapter {

    private AbstractFileManager        afm;
    private JTable                     table;
    private Element                fileDescr;

    /** 
    * Instantiates a new <b>AllDocsMouseListener</b>.
    * @param fileDescr   the <b>fileDescriptor</b> element for the corpus whose
    * documents are shown in <b>table</b>.
    * @param afm         the <b>AbstractFileManager</b> for this type of tool.
    * @param table       the <b>JTable</b> which contains the files of a corpus.
    */
    AllDocsMouseListener(Element fileDescr, 
                         AbstractFileManager afm, JTable table) {
        
        this.afm   = afm;
        this.table = table;
        this.fileDescr = fileDescr;
    }

    //---------------------------------------------------------
    // MouseListener PART.
    //---------------------------------------------------------

    public void mouseClicked(MouseEvent e) {
        
        // The cast requires the listener to be registered on a JTableHeader; on any other
        // component it throws ClassCastException.
        JTableHeader h = (JTableHeader)e.getComponent();
        int index = h.columnAtPoint(e.getPoint());
        // columnAtPoint returns -1 when the click falls outside every column, so nothing is
        // sorted.
        if(index==-1) 
            return;
        else 
            sortColumn(table.convertColumnIndexToModel(index));
    }

    //---------------------------------------------------------
    //  IMPLEMENTATION PART..
    //---------------------------------------------------------

    private void sortColumn(int col) {
        
        String strOrd = fileDescr.getAttribute("ord");
        boolean[] flags = new boolean[4];
        // A missing or short mask resets all four columns to ascending and toggles nothing, so the
        // first click sorts ascending.
        if(strOrd.equals("") || strOrd.length()<4) {
            flags[0] = true;
            flags[1] = true;
            flags[2] = true;
            flags[3] = true;
        } else {
            flags[0] = (strOrd.charAt(0)=='A');
            flags[1] = (strOrd.charAt(1)=='A');
            flags[2] = (strOrd.charAt(2)=='A');
            flags[3] = (strOrd.charAt(3)=='A');
            // Only the clicked column flips. For example, "AADA" clicked on column 1 becomes
            // "ADDA". The clicked column must be 0 to 3 to index flags.
            flags[col] = !flags[col];
        }
        
        fileDescr.setAttribute("ord", new StringBuffer().append("")
                                  .append(flags[0]?'A':'D')
                                  .append(flags[1]?'A':'D')
                                  .append(flags[2]?'A':'D')
                                  .append(flags[3]?'A':'D').toString());
        
        // Every key takes its direction from the mask, so a column used only as a tie-breaker
        // keeps its last chosen direction.
        SortKey dn     = new SortKey("dn/text()");
        dn.setOrder(flags[0]);
        dn.setNormalize(true);
        dn.setTrim(true);
        
        SortKey time   = new SortKey("attribute::t");
        time.setOrder(flags[1]);
        // Times are compared as numbers, not as text.
        time.setNumber(true);
        
        SortKey path   = new SortKey("attribute::p");
        path.setOrder(flags[2]);
        
        SortKey dtd    = new SortKey("dtd/text()");
        dtd.setOrder(flags[3]);
        dtd.setNormalize(true);
        
        LinkedList    sKeyList = new LinkedList();
        // The clicked column's key goes first and the document name breaks ties. Column 0 needs no
        // tie-breaker, and any other column leaves the list empty.
        switch (col) {
          case 0: sKeyList.add(dn);
              break;
          case 1: sKeyList.add(time);
              sKeyList.add(dn);
              break;
          case 2: sKeyList.add(path);
              sKeyList.add(dn);
              break;
          case 3: sKeyList.add(dtd);
              sKeyList.add(dn);
              break;
          default: break;
        }
        
        SortChild sArray       = new SortChild();
        sArray.stopUndo();
        try {
            // Sorts the "file" children of fileDescr in place. A failure is only printed, and the
            // table is still reloaded below.
            sArray.sort(null, fileDescr, "file", sKeyList);
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        // The selected row's first-column value is read before the reload, because the sort
        // changes row order and the old index may point at another file.
        String select = null;
        if(table.getSelectedRow()!=-1)
            select = (String)table.getValueAt(table.getSelectedRow(),0);
        afm.loadAllCorpusDocsTableData();
        afm.needsUpdate = true;
        if(select!=null) {
            // The value is looked up again in the reloaded rows. -1 means it was not found, and no
            // row is selected.
            int index = afm.findIndexInTable(select);
            if(index!=-1)
                table.setRowSelectionInterval(index,index);
        }
    }
}
