package clark.common;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * This class is used to represent a table model where several columns have the same type.
 */
public class UnifiedTableModel extends AbstractTableModel
{

    /**
     * This variable stores an array containing the titles of the columns in the table.
     */
    protected String[] titles;

    /**
     * This variable stores a vector representing the content of the table.
     */
    protected Vector rows;

    /**
     * This variable stores the number of columns in the table.
     */
    protected int columnNumber;

    /**
     * Table-wide editable flag; not consulted by 'isCellEditable()'.
     */
    protected boolean editable; //obs

    /**
     * This variable stores, for each column, whether its cells are editable.
     */
    protected boolean[] editableColumn;

    /**
     * This method constructs a 'UnifiedTableModel' instance using a vector 'rows' of rows and an array 'titles' of columns
     * @param rows the rows in the table.
     * @param titles the columns in the table.
     */
    public UnifiedTableModel(Vector rows, String[] titles)
    {
        this.titles = titles;
        // The vector is kept, not copied, so insertRow(), deleteRow() and setValueAt() change the
        // caller's vector.
        this.rows = rows;
        // The column count comes from titles here; setColumnNames() does not change it later.
        columnNumber = this.titles.length;
        editableColumn = new boolean[columnNumber];
        for (int col = 0; col < columnNumber; col++)
        {
            editableColumn[col] = false;
        }
    }

    /**
     * This method is used to set the main attribute of the table i.e. 'rows'
     * @param rows new vector of rows to replace the exisiting vector 'rows'.
     */
    public void setData(Vector rows)
    {
        this.rows = rows;
        fireTableDataChanged();
    }

    /**
     * This method returns the number of rows in the table.
     * @return The number of rows in the table.
     */
    public int getRowCount()
    {
        if (rows == null)
        {
            return 0;
        }

        return rows.size();
    }

    /**
     * This method returns the number of columns in the table.
     * @return The number of columns in the table.
     */
    public int getColumnCount()
    {
        return columnNumber;
    }

    /**
     * This method is used to set whether the column indexed by 'column' is editable.
     * @param column the column to be modified
     * @param editable whether the cells of the column should be editable.
     */
    public void setColumnEditable(int column, boolean editable)
    {
        // Indices must stay below the column count; setColumnCount() grows editableColumn with it.
        editableColumn[column] = editable;
    }

    /**
     * This method is used to set the size of the table
     * @param column the new number of columns to be represented by the table.
     */
    public void setColumnCount(int column)
    {
        this.columnNumber = column;
        // Added columns start out not editable.
        if (column > editableColumn.length)
        {
            boolean[] flags = new boolean[column];
            System.arraycopy(editableColumn, 0, flags, 0, editableColumn.length);
            editableColumn = flags;
        }
        // Only a data change is fired, so a JTable keeps its existing columns; a structure change
        // goes through setColumnNames().
        fireTableDataChanged();
    }

    /**
     * This method returns the element at position (row, column).
     * @param row index of the row whose value is to be queried.
     * @param column index of the column whose value is to be queried.
     * @return The element located at row 'row' and column 'column'.
     */
    public Object getValueAt(int row, int column)
    {
        // Indices past the end give null; negative indices and rows shorter than columnNumber are
        // not checked.
        if (row < rows.size())
        {
            if (column < columnNumber)
            {
                return ((Vector) rows.get(row)).get(column);
            }
        }
        return null;
    }

    /**
     * This method returns the class of the column whose index is specified by 'column'.
     * @param column the index of the column whose class is desired.
     * @return The class object of the column representing the instance whose index is specified by the input parameter
     * 'column'.
     */
    //in case need to show images
    public Class getColumnClass(int column)
    {
        // Needs a non-null value in row 0; with no rows getValueAt() returns null and this throws
        // NullPointerException.
        return getValueAt(0, column).getClass();
    }

    /**
     * This method is used to get the name of column represented by the index 'column'.
     * @param column the index of the column to get the name of.
     * @return The name of the column represented by the index 'column'.
     */

    public String getColumnName(int column)
    {
        // Columns beyond the titles, which setColumnCount() can create, get an empty name.
        if (column >= titles.length)
        {
            return "";
        }
        return titles[column];
    }

    /**
     * This method is used to set the name of the columns in the table and determines the structure of the table based on
     * the new list of column names 'titleTemp'.
     * @param titleTemp list of of names of the columns returned by this method.
     */
    public void setColumnNames(String[] titleTemp)
    {
        titles = titleTemp;
        // A structure change makes a JTable with default settings rebuild its columns from
        // getColumnCount() and getColumnName().
        fireTableStructureChanged();
    }

    /**
     * This method is used to set the value of the element stored at row 'row' and column 'column' of the table
     * representing the current instance.
     */
    public void setValueAt(Object newValue, int row, int column)
    {
        ((Vector) rows.get(row)).set(column, newValue);
    }

    /**
     * This method is used to set the 'editable' flag to the boolean value 'enable'.
     * @param enable the new value for the 'editable' flag.
     */
    public void setEditable(boolean enable)
    {
        editable = enable;
    }

    /**
     * This method is used to determine whether the element stored at row 'row' and column 'column' is editable.
     * @param row the index of the row.
     * @param column the index of the column.
     * @return Whether the element stored at row 'row' and column 'column' is editable.
     */
    public boolean isCellEditable(int row, int column)
    {
        // Only the per-column flags decide; the table-wide editable flag is not consulted.
        return editableColumn[column];
    }

    /**
     * This method does nothing.
     * @param row row at which point an empty row would be inserted.
     */
    public void insertEmptyRow(int row)
    {
    }

    /**
     * This method is used to insert a row 'newRow' that at position 'row' to the table, and will trigger 'rowsInserted()'
     * for all listeners.
     * @param row the index representing where the row is to be inserted.
     */
    public void insertRow(int row, Vector newRow)
    {
        // The row is inserted even when short; a short row is only reported on standard output.
        rows.insertElementAt(newRow, row);
        if (newRow.size() < getColumnCount())
        {
            System.out.println(
                "Error in UnifiedTableModel:" + newRow.size() + "(expected " + getColumnCount() + ")");
        }
        fireTableRowsInserted(row, row);
    }

    /**
     * This method is used to delete the row 'row' from the table.
     * @param row the index of the row to be deleted.
     */
    public void deleteRow(int row)
    {
        rows.removeElementAt(row);
        // Listeners are told after the vector has changed.
        fireTableRowsDeleted(row, row);
    }

    /**
     * This method returns the 'rows' vector.
     * @return The 'rows' vector.
     */
    public Vector getRows()
    {
        // The live vector is returned, so changes made through it fire no table events.
        return rows;
    }

}
