/*
 * Sorts the table of all documents in the system when a column header is clicked. mouseClicked
 * stores the model column in sortKey and calls sortColumn. sortColumn flips that column's letter
 * in a five-letter A/D mask kept by the document manager, copies the manager's document Vector
 * into an array and sorts it with the inherited sort, which calls compare. The result is stored
 * back before the table model is notified. compare dispatches on sortKey, and tie-breaks read the
 * shared flags array, so sortKey and flags must both be set before sort runs. Each row is a Vector
 * of Strings indexed by the column constants below.
 */
package clark.internalFiles;

import clark.common.QuickSortAbstract;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/** 
* The <b>AllSystemDocsMouseListener</b> is a MouseListener for
* a JTable which contains all files under CLaRK SYStem. This 
* listener will re-sort all files by the selected column, 
* toggling the sort order of that column.
*/
public class AllSystemDocsMouseListener extends QuickSortAbstract implements MouseListener {

    private AbstractDocumentManager adm;
    private AbstractFileManager     afm;
    private JTable                  table;
    
    /**
     * These constants are model column indexes, positions within each row Vector and letter
     * positions in the order mask.
     */
    private static final int        CORPUS_NAME = 0;
    private static final int        DOC_NAME    = 1;
    private static final int        TIME        = 2;
    private static final int        STATUS      = 3;
    private static final int        DTD_NAME    = 4;

    /**
     * Written by mouseClicked and read by compare during sorting, so the comparison always follows
     * the last clicked column.
     */
    private int                     sortKey;
    private boolean                 ascOrder = true;

    /**
     * Per-column ascending flags, rebuilt on each sort. The tie-break comparers read them.
     */
    boolean[] flags;

    /** 
    * Instantiate a new <b>AllSystemDocsMouseListener</b>.
    * @param adm     a reference to the <b>AbstractDocumentManager</b> of this type of tool.
    * @param afm     a reference to the <b>AbstractFileManager</b> of this type of tool.
    * @param table   the <b>JTable</b> which contains all documents under CLaRK parent.
    */
    AllSystemDocsMouseListener(AbstractDocumentManager adm, 
                               AbstractFileManager     afm,
                               JTable                  table) {
        this.adm   = adm;
        this.afm   = afm;
        this.table = table;
    }

    //---------------------------------------------------------
    // MouseListener PART.
    //---------------------------------------------------------

    /**
    * The implementation of <b>MouseListener</b>. 
    */
    public void mouseClicked(MouseEvent e) {
        
        // The cast requires the listener to be on a JTableHeader. columnAtPoint gives -1 for a
        // click outside every column.
        JTableHeader h = (JTableHeader)e.getComponent();
        int index = h.columnAtPoint(e.getPoint());
        if(index==-1) 
            return;
        else 
            sortKey = table.convertColumnIndexToModel(index);
        sortColumn();
    }
    
    /**
    * The implementation of <b>MouseListener</b>.
    */
    public void mouseEntered(MouseEvent arg0) {
        ;
    }

    /**
    * The implementation of <b>MouseListener</b>.
    */
    public void mouseExited(MouseEvent arg0) {
        ;
    }
    
    /**
    * The implementation of <b>MouseListener</b>.
    */
    public void mousePressed(MouseEvent arg0) {
        ;
    }

    /**
    * The implementation of <b>MouseListener</b>.
    */
    public void mouseReleased(MouseEvent arg0) {
        ;
    }

    //---------------------------------------------------------
    //  IMPLEMENTATION PART.
    //---------------------------------------------------------

    /**
    * Utility method.
    */
    private void sortColumn() {
        String maskAD = adm.getSortOrderMask();
        flags = new boolean[5];
        // A missing or short mask sets all columns ascending without toggling, so the first click
        // sorts ascending.
        if(maskAD.equals("") || maskAD.length()<5) {
            flags[CORPUS_NAME] = true;
            flags[DOC_NAME] = true;
            flags[TIME] = true;
            flags[STATUS] = true;
            flags[DTD_NAME] = true;
        } else {
            flags[CORPUS_NAME] = (maskAD.charAt(CORPUS_NAME)=='A');
            flags[DOC_NAME] = (maskAD.charAt(DOC_NAME)=='A');
            flags[TIME] = (maskAD.charAt(TIME)=='A');
            flags[STATUS] = (maskAD.charAt(STATUS)=='A');
            flags[DTD_NAME] = (maskAD.charAt(DTD_NAME)=='A');
            // Only the clicked column flips. For example, "AAAAA" clicked on TIME becomes "AADAA",
            // and ascOrder becomes false.
            flags[sortKey] = !flags[sortKey];
        }
        maskAD = new StringBuffer().append("")
                                  .append(flags[CORPUS_NAME]?'A':'D')
                                  .append(flags[DOC_NAME]?'A':'D')
                                  .append(flags[TIME]?'A':'D')
                                  .append(flags[STATUS]?'A':'D')
                                  .append(flags[DTD_NAME]?'A':'D').toString();
        adm.setSortOrderMask(maskAD);
        // Only the primary column's direction is passed to sort. Tie-break directions come from
        // flags inside the comparers.
        ascOrder = flags[sortKey];
        
        Object[]  elements  = null;
        try {
            Vector allFiles = afm.getAllSystemDocs();
            elements = new Object[allFiles.size()];
            for(int i=0;i<allFiles.size();i++) 
                elements[i] = allFiles.get(i);
            // The Vector is copied into an array because the inherited sort works on Object[].
            // Exceptions from loading or sorting are only printed.
            this.sort(elements, ascOrder);
        } catch(Exception e) {
            e.printStackTrace();
        }
        Vector newAllFiles = new Vector();
        for(int i=0;i<elements.length;i++)
            newAllFiles.add(elements[i]);
        // The sorted order replaces the manager's list, and fireTableDataChanged makes the JTable
        // redraw every row from it.
        afm.setAllSystemDocs(newAllFiles);
        afm.getAllSystemDocsTModel().fireTableDataChanged();
        
        String select = null;
        if(table.getSelectedRow()!=-1)
            select = (String)table.getValueAt(table.getSelectedRow(),CORPUS_NAME);

        if(select!=null) {
            // The selection is looked up by its corpus-name value in the re-sorted data. -1 means
            // it was not found, and no row is selected.
            int index = afm.findIndexInTable(select);
            if(index!=-1)
                table.setRowSelectionInterval(index, index);
        }
    }

    /**
    * The implementation of <b>Comparator</b> for the sorting utility.
    */
    public int compare(Object o1, Object o2) {
        // An unknown column makes every pair equal, so sort has no key to order by.
        switch (sortKey) {
          case CORPUS_NAME: return compareCorpusName(o1, o2);
          case DOC_NAME:    return compareDocName(o1, o2);
          case TIME:        return compareTime(o1,o2);
          case STATUS:      return compareStatus(o1, o2);
          case DTD_NAME:    return compareDTDName(o1,o2);
          default:          return 0;
        }
    }

    public int compareCorpusName(Object o1, Object o2) {
        // Corpus names compare by String.compareTo. Ties fall to document name in the direction of
        // flags[DOC_NAME]. For example, documents "x" and "y" of one corpus give "y" first when
        // that flag is false.
        int result = ((String)(((Vector)o1).get(CORPUS_NAME))).compareTo(((String)(((Vector)o2).get(CORPUS_NAME))));
        if(result==0) {
            String s1 = ((String)(((Vector)o1).get(DOC_NAME)));
            String s2 = ((String)(((Vector)o2).get(DOC_NAME)));
            return flags[DOC_NAME] ? s1.compareTo(s2)
                                   : s2.compareTo(s1);
        }
        return result;
    }
    
    public int compareDocName(Object o1, Object o2) {
        // Document names compare by String.compareTo. Ties fall to corpus name in the direction of
        // flags[CORPUS_NAME].
        int result = ((String)(((Vector)o1).get(DOC_NAME))).compareTo(((String)(((Vector)o2).get(DOC_NAME))));
        if(result==0) {
            String s1 = ((String)(((Vector)o1).get(CORPUS_NAME)));
            String s2 = ((String)(((Vector)o2).get(CORPUS_NAME)));
            return flags[CORPUS_NAME] ? s1.compareTo(s2)
                                      : s2.compareTo(s1);
        }
        return result;
    }
    
    public int compareDTDName(Object o1, Object o2) {
        // DTD names compare as text. Equal names fall back to corpus name and then document name.
        int result = ((String)(((Vector)o1).get(DTD_NAME))).compareTo(((String)(((Vector)o2).get(DTD_NAME))));
        if(result==0) return compareCorpusName(o1, o2);
        return result;
    }

    public int compareTime(Object o1, Object o2) {
        // Times compare as text character by character, so "10" orders before "9". Equal times
        // fall back to corpus and document name.
        int result = ((String)(((Vector)o1).get(TIME))).compareTo(((String)(((Vector)o2).get(TIME))));
        if(result==0) return compareCorpusName(o1, o2);
        return result;
    }
    
    public int compareStatus(Object o1, Object o2) {
        // Status values compare as text. Ties fall back to corpus and document name.
        int result = ((String)(((Vector)o1).get(STATUS))).compareTo(((String)(((Vector)o2).get(STATUS))));
        if(result==0) return compareCorpusName(o1, o2);
        return result;
    }
}
