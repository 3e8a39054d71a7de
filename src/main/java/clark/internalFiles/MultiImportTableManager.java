/*
 * Backs a four-column import table (file path, DTD, document name, encoding) with four parallel
 * Vectors that share one row index. Every add, remove or edit touches all four Vectors at the same
 * position. Each mutator then calls updateOverwrite, which refills the caller's vRow with rows
 * whose document name already exists in the corpus, and fires a table change event.
 */
package clark.internalFiles;

import clark.charConverter.CharManager;
import clark.loader.DefaultFileFilter;

import java.io.File;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class MultiImportTableManager extends AbstractTableModel {

	/**
	 * Parallel lists: table row r is element r of fileNames, dtds, docNames and encodings, so all
	 * four must keep the same length.
	 */
	public Vector fileNames = new Vector();
	public Vector dtds = new Vector();
	public String corpusName;
	public Vector docNames = new Vector();
	/**
	 * Supplied by the caller and cleared and refilled in place by updateOverwrite, so the caller's
	 * own reference sees the current overwrite rows.
	 */
	public Vector vRow;

	public Vector encodings = new Vector();

	static Class comboBoxClass, stringClass;

	public MultiImportTableManager(String corpusName, Vector vRow) {
		this.corpusName = corpusName;
		this.vRow = vRow;
	}

	public void addRow(File[] files, short encoding) {
		for (int i = 0; i < files.length; i++) {
			fileNames.add(files[i].getAbsolutePath());
			dtds.add("");
			docNames.add(getClearFileName(files[i].getAbsolutePath()));

			encodings.add(DefaultFileFilter.convert(encoding));
		}
		updateOverwrite();
		fireTableDataChanged();
	}

	public void removeRow(int[] rows) {
		// Removes from the last index down so earlier removals do not shift rows still to be
		// removed; with rows {1, 3}, row 3 goes first, then row 1. This relies on rows being in
		// ascending order.
		for (int i = rows.length - 1; i >= 0; i--) {
			fileNames.remove(rows[i]);
			dtds.remove(rows[i]);
			docNames.remove(rows[i]);
			encodings.remove(rows[i]);
		}
		updateOverwrite();
		fireTableDataChanged();
	}

	public void clearAll() {
		fileNames.clear();
		dtds.clear();
		docNames.clear();
		encodings.clear();
		updateOverwrite();
		fireTableDataChanged();
	}

	// AbstractTableModel Methods
	public int getColumnCount() {
		return 4;
	}

	public int getRowCount() {
		return fileNames.size();
	}

	public Object getValueAt(int row, int col) {
		switch (col) {
		case 0:
			return fileNames.get(row);
		case 1:
			return dtds.get(row);
		case 2:
			return docNames.get(row);
		default:
			return encodings.get(row);
		}
	}

	public Class getColumnClass(int column) {
		// Columns 1 and 3 report JComboBox and the rest String; each Class object is looked up
		// once and cached in a static field.
		if (column == 1 || column == 3) {
			return comboBoxClass == null ? (comboBoxClass = classForName("javax.swing.JComboBox"))
					: comboBoxClass;

		} else {
			return stringClass == null ? (stringClass = classForName("java.lang.String"))
					: stringClass;
		}
	}

	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return "File Name";
		case 1:
			return "DTD Name";
		case 2:
			return "Document Name";
		default:
			return "Encoding";
		}
	}

	// Only the first column (file name) is non-editable
	public boolean isCellEditable(int row, int col) {
		if (col == 0) {
			return false;
		} else {
			return true;
		}
	}

	public void setValueAt(Object value, int row, int col) {
		if (col == 1) { // set DTD name
			dtds.setElementAt(value, row);
		} else if (col == 3) { // set Encoding
			encodings.setElementAt(value, row);
		} else {
			// Reached for column 2, since column 0 is never editable; a blank or whitespace-only
			// name reverts to the file name taken from the path.
			String newName = value.toString().trim();

			if (newName.length() == 0)
				newName = getClearFileName((String) fileNames.get(row));

			docNames.setElementAt(newName, row);
		}

		updateOverwrite();
		fireTableDataChanged();
	}

	public void updateOverwrite() {
		vRow.clear();

		DocumentManager dManager = DocumentManager.getManager();

		for (int r = 0; r < docNames.size(); r++) {
			String docName = (String) docNames.get(r);
			if (dManager.isAvailable(corpusName, docName))
				vRow.add(new Integer(r));
		}
	}

	public Vector getOverWriteDoc() {
		return vRow;
	}

	public void checkForDublicateName(Vector vRow) {

		for (int r = 0; r < docNames.size(); r++) {

			String docName = (String) docNames.get(r);

			// For each name that also occurs later, records the 1-based number of row r once and
			// that of its next occurrence; with names [a, b, a], row 0 adds 1 and 3.
			if (docNames.indexOf(docName, r + 1) != -1) {
				if (vRow.indexOf(new Integer(r + 1)) == -1)
					vRow.add(new Integer(r + 1));

				vRow.add(new Integer(docNames.indexOf(docName, r + 1) + 1));
			}
		}
	}

	// returns Name + the first numeric suffix not yet used in the corpus;
	// checks the DocumentManager, since docNames alone is not enough
	public String generateNameSuffix(String docName) {

		int suffix = 1;
		StringBuffer suffixBuffer = new StringBuffer(docName);

		DocumentManager dManager = DocumentManager.getManager();

		// Worked case: if doc and doc(1) already exist, the loop tries doc(1), then doc(2), and
		// returns doc(2).
		while (dManager.isAvailable(corpusName, suffixBuffer.toString())) {
			suffixBuffer = new StringBuffer(docName);
			suffixBuffer.append("(");
			suffixBuffer.append(suffix++);
			suffixBuffer.append(")");
		}

		return suffixBuffer.toString();
	}

	public static String getClearFileName(String longFileName) {
		// Returns the text after the last separator, or null when the path has none.
		int index = longFileName.lastIndexOf(CharManager.FILE_SEP);

		if (index != -1) {
			return longFileName.substring(index + 1);
		}
		return null;
	}

	public void setCorpusName(String newName) {
		if (corpusName.equals(newName))
			return;

		corpusName = newName;
		this.fireTableDataChanged();
	}

	/**
	 * Turns the checked ClassNotFoundException into an error so getColumnClass need not declare or
	 * catch it.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
