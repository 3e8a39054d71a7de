package clark.fileInfo;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table of the Nodes Info counts: one row per document and counted item (a word
 * category or a tag name), with its count.
 */
public class OutPutModel extends AbstractTableModel {

	private String what;
	private Vector docs = new Vector();
	private Vector items = new Vector();
	private Vector counts = new Vector();

	/** data[0] holds the document names, data[2] and data[3] a vector of items and counts each. */
	public OutPutModel(Vector[] data, String what) {
		this.what = what;
		for (int i = 0; i < data[0].size(); i++) {
			Vector names = (Vector) data[2].get(i);
			Vector nums = (Vector) data[3].get(i);
			for (int j = 0; j < names.size(); j++) {
				docs.add(data[0].get(i));
				items.add(names.get(j));
				counts.add(nums.get(j));
			}
		}
	}

	public int getRowCount() {
		return docs.size();
	}

	public int getColumnCount() {
		return 3;
	}

	public String getColumnName(int col) {
		return (col == 0) ? "Document" : (col == 1) ? what : "Count";
	}

	public Object getValueAt(int row, int col) {
		return ((col == 0) ? docs : (col == 1) ? items : counts).get(row);
	}
}
