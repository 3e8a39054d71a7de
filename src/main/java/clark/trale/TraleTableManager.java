package clark.trale;

import clark.loader.Loader;
import clark.w3c.dom.Document;

import java.util.LinkedList;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Table model of the result lines that the Prolog side sends to TraleConnect: one row per line,
 * each line one feature structure written as XML.
 */
public class TraleTableManager extends AbstractTableModel {

    private final Vector lines = new Vector();

    /**
     * Adds a received line as a new row. Called from the listener thread, so the table is told on
     * the event thread.
     * @param line the line without its newline
     */
    public void addItem(String line) {
        final int row;
        synchronized (lines) {
            lines.add(line.trim());
            row = lines.size() - 1;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fireTableRowsInserted(row, row);
            }
        });
    }

    /**
     * Parses every row and returns the root elements of the structures, in row order. Rows that
     * are not well-formed XML are skipped.
     * @return list of root elements
     */
    public LinkedList getAllResults() {
        LinkedList roots = new LinkedList();
        Object[] all;
        synchronized (lines) {
            all = lines.toArray();
        }
        for (int i = 0; i < all.length; i++) {
            try {
                Document doc = Loader.loadDocumentAux((String) all[i], null);
                if (doc.getDocumentElement() != null)
                    roots.add(doc.getDocumentElement());
            } catch (Exception e) {
                System.out.println("Result " + (i + 1) + " is not a structure: " + e.getMessage());
            }
        }
        return roots;
    }

    public int getRowCount() {
        return lines.size();
    }

    public int getColumnCount() {
        return 2;
    }

    public String getColumnName(int col) {
        return col == 0 ? "No" : "Result";
    }

    public Object getValueAt(int row, int col) {
        return col == 0 ? (Object) new Integer(row + 1) : lines.get(row);
    }
}
