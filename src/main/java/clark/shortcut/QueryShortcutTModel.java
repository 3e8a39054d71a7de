package clark.shortcut;

import clark.common.TableHandler;
import clark.multiApply.SIProvider;

import javax.swing.table.AbstractTableModel;

/**
 * Table of the queries of a query shortcut in the shortcut editor: the query name and its tool,
 * read from the editor's parallel queries and qTypes vectors. Rows are reordered by dragging.
 */
public class QueryShortcutTModel extends AbstractTableModel implements TableHandler {

 private ShortcutEditor editor;

 public QueryShortcutTModel(ShortcutEditor editor) {
  this.editor = editor;
 }

 public int getColumnCount() {
  return 2;
 }

 public int getRowCount() {
  return editor.queries == null ? 0 : editor.queries.size();
 }

 public String getColumnName(int col) {
  return col == 0 ? "Query" : "Tool";
 }

 public Object getValueAt(int row, int col) {
  if (col == 0)
   return editor.queries.get(row);
  return SIProvider.getDefaultToolName((Integer) editor.qTypes.get(row));
 }

 /**
  * Queries are added and removed by the editor's buttons; the table only reorders them.
  */
 public void up(int row) {}
 public void down(int row) {}
 public int last() {return -1;}
 public void insert(int row) {}
 public void delete(int row) {}

 // swaps two rows in both vectors
 public void change(int row, int row2) {
  Object q = editor.queries.get(row);
  Object t = editor.qTypes.get(row);
  editor.queries.set(row, editor.queries.get(row2));
  editor.qTypes.set(row, editor.qTypes.get(row2));
  editor.queries.set(row2, q);
  editor.qTypes.set(row2, t);
  fireTableRowsUpdated(row, row);
  fireTableRowsUpdated(row2, row2);
 }
}
