/*
 * Sorts the corpus's document list when a header of the all-documents table is clicked, flipping
 * that column's stored ascending or descending flag and reloading the table. The clicked column
 * becomes sortKey, which compare reads to pick a comparator; ties in time, status or DTD name fall
 * back to the document name. adm keeps the per-column order for each corpus as a four-letter mask
 * of 'A' and 'D', and the selected document is reselected by name after the reload.
 */
package clark.internalFiles;

import clark.common.QuickSortAbstract;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

public class AllCorpusDocsMouseListener
  extends QuickSortAbstract
  implements MouseListener
{

  AllCorpusDocsMouseListener(AbstractDocumentManager adm, AbstractFileManager afm, JTable table)
  {
    ascOrder = true;
    this.adm = adm;
    this.afm = afm;
    this.table = table;
  }

  public void mouseClicked(MouseEvent ev)
  {
    // The listener must be registered on the table header, because the event source is cast to
    // JTableHeader.
    JTableHeader header = (JTableHeader)ev.getComponent();

    int colIndex = header.columnAtPoint(ev.getPoint());
    if(colIndex == -1)
    {
      return;
    }
    // Converting to the model index ties sorting to the data column even after on-screen
    // reordering; the result must lie in 0 to 3 to index the order flags.
    sortKey = table.convertColumnIndexToModel(colIndex);
    sortColumn();
  }

  public void mouseEntered(MouseEvent mouseevent)
  {
  }

  public void mouseExited(MouseEvent mouseevent)
  {
  }

  public void mousePressed(MouseEvent mouseevent)
  {
  }

  public void mouseReleased(MouseEvent mouseevent)
  {
  }

  private void sortColumn()
  {
    boolean orders[];
    String corpusName = afm.getCorpusName();
    String sortOrderMask = adm.getSortOrderMask(corpusName);
    String newOrderMask;
    // one 'A' (ascending) or 'D' (descending) flag per column
    if(sortOrderMask.equals("") || sortOrderMask.length() < 4)
    {
      // With no complete stored mask, the first click sorts ascending without flipping anything.
      orders = (new boolean[] {
        true, true, true, true
      });
    }
    else
    {
      orders = (new boolean[] {
        sortOrderMask.charAt(DOC_NAME) == 'A', sortOrderMask.charAt(TIME) == 'A', sortOrderMask.charAt(STATUS) == 'A', sortOrderMask.charAt(DTD_NAME) == 'A'
      });
      // For example, mask "AAAD" and a click on the DTD column flips that flag to true, storing
      // "AAAA" and sorting ascending.
      orders[sortKey] = !orders[sortKey];
    }
    newOrderMask = "" + (orders[DOC_NAME] ? 'A' : 'D') + (orders[TIME] ? 'A' : 'D') + (orders[STATUS] ? 'A' : 'D') + (orders[DTD_NAME] ? 'A' : 'D');
    adm.setSortOrderMask(corpusName, newOrderMask);
    ascOrder = orders[sortKey];

    try
    {
      sort(adm.getAllDocs(corpusName), ascOrder);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    String currentDocName = null;
    if(table.getSelectedRow() != -1)
    {
      // The name is read before the reload so the same document can be reselected at its new row.
      currentDocName = (String)table.getValueAt(table.getSelectedRow(), DOC_NAME);
    }

    afm.loadAllCorpusDocsTableData();

    afm.needsUpdate = true;

    if(currentDocName != null)
    {
      int newIndex = afm.findIndexInTable(currentDocName);
      if(newIndex != -1)
      {
        table.setRowSelectionInterval(newIndex, newIndex);
      }
    }
  }

  public int compare(Object o1, Object o2)
  {
    switch(sortKey)
    {
      case DOC_NAME:
        return compareDocName(o1, o2);

      case TIME:
        return compareTime(o1, o2);

      case STATUS:
        return compareStatus(o1, o2);

      case DTD_NAME:
        return compareDTDName(o1, o2);

      default:
        return 0;
    }
  }

  public static int compareDocName(Object o1, Object o2)
  {
    DocInfo di1 = (DocInfo)o1;
    DocInfo di2 = (DocInfo)o2;

    int compareValue = di1.getName().compareTo(di2.getName());
    return compareValue;
  }

  public static int compareDTDName(Object o1, Object o2)
  {
    DocInfo di1 = (DocInfo)o1;
    DocInfo di2 = (DocInfo)o2;

    int compareValue = di1.getDTDName().compareTo(di2.getDTDName());
    if(compareValue == 0)
    {
      compareValue = compareDocName(o1, o2);
    }

    return compareValue;
  }

  public static int compareTime(Object o1, Object o2)
  {
    DocInfo di1 = (DocInfo)o1;
    DocInfo di2 = (DocInfo)o2;

    int compareValue = di1.getTime().compareTo(di2.getTime());
    if(compareValue == 0)
    {
      compareValue = compareDocName(o1, o2);
    }

    return compareValue;
  }

  public static int compareStatus(Object o1, Object o2)
  {
    DocInfo di1 = (DocInfo)o1;
    DocInfo di2 = (DocInfo)o2;

    int compareValue = di1.getStatus().compareTo(di2.getStatus());
    if(compareValue == 0)
    {
      compareValue = compareDocName(o1, o2);
    }

    return compareValue;
  }

  private AbstractDocumentManager adm;
  private AbstractFileManager afm;
  private JTable table;
  private static final int DOC_NAME = 0;
  private static final int TIME = 1;
  private static final int STATUS = 2;
  private static final int DTD_NAME = 3;
  private int sortKey;
  private boolean ascOrder;
}
