package clark.xpathTools.xpathTransformation;

import clark.common.TableHandler;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.FileManagerDialog;
import clark.multiApply.MDefs;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

import java.util.LinkedList;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 *  Table model holding the source and target documents of an XPath
 *  transformation.
 */
public class XPathTransformationDocModel extends AbstractTableModel
	implements TableHandler {

	/**
	 * Each row pairs a source with a target, and an empty string marks an empty slot. Every
	 * mutator keeps both vectors the same length.
	 */
	public final static boolean ONE_COLUMN = true;
	public final static boolean TWO_COLUMNS = false;

	private Vector sourceFiles = new Vector();
	private Vector targetFiles = new Vector();

	private boolean mode = TWO_COLUMNS;

	private Vector oldsourceFiles = new Vector();
	private Vector oldtargetFiles = new Vector();

	private boolean oldmode = TWO_COLUMNS;

 

	/**
	 *  Gets the rowCount attribute of the XPathTransformationDocModel object
	 *
	 *@return    The rowCount value
	 */
	public int getRowCount() {
		// In one-column mode only sources are shown.
		if (mode) {
			return sourceFiles.size();
		}
		return sourceFiles.size() >= targetFiles.size() ?
			sourceFiles.size() : targetFiles.size();
	}

	/**
	 *  Gets the columnCount attribute of the XPathTransformationDocModel object
	 *
	 *@return    The columnCount value
	 */

	public int getColumnCount() {
		if (mode) return 1;
		return 2;
	}

	/**
	 *  Gets the columnName attribute of the XPathTransformationDocModel object
	 *
	 *@return         The columnName value
	 */

	public String getColumnName(int column) {
		if (column == 0) return "Source";
		return "Target";
	}

	/**
	 *  Gets the cellEditable attribute of the XPathTransformationDocModel object
	 *
	 *@return         The cellEditable value
	 */
	public boolean isCellEditable(int row, int column) {
		return false;
	}

	/**
	 *  Gets the valueAt attribute of the XPathTransformationDocModel object
	 *
	 *@return         The valueAt value
	 */

	public Object getValueAt(int row, int column) {
		if (column == 0) return sourceFiles.get(row);
		return targetFiles.get(row);
	}

	public void setValueAt(Object obj, int row, int column) {

	}

	public void updateSourceFiles(String[] str) {
		int length = str.length;
		boolean flag;
		for (int i = 0; i < length; i++) {
			flag = false;
			// fill the first empty source slot before appending a new row
			for (int j = 0; j < sourceFiles.size(); j++) {
				if (sourceFiles.get(j).equals("")) {
					sourceFiles.set(j, str[i]);
					flag = true;
					break;
				}
			}
			if (!flag) {
				sourceFiles.add(str[i]);
				targetFiles.add(new String());
			}
		}
		fireTableDataChanged();
	}

	/**
	 * Targets are replaced wholesale. The shorter vector is padded with "", then rows empty on
	 * both sides are dropped.
	 */
	public void updateTargertFiles(LinkedList str) {
		targetFiles = new Vector();
		int length = str.size();
		for (int i = 0; i < length; i++) {
			targetFiles.add(str.get(i));
		}
		if (targetFiles.size() == sourceFiles.size()) {
			fireTableDataChanged();
			return;
		}
		if (targetFiles.size() > sourceFiles.size()) {
			while (sourceFiles.size() != targetFiles.size()) {
				sourceFiles.add(new String());
			}
		}
		else {
			while (sourceFiles.size() != targetFiles.size()) {
				targetFiles.add(new String());
			}
		}
		clearEmptyRow();
		fireTableDataChanged();
	}

	public void removeRows(int[] lines) {
		// Runs backwards so removals don't shift indices still to come, which assumes lines is
		// ascending. Rows that have a target keep it, and only their source is blanked.
		for (int i = lines.length - 1; i >= 0; i--) {
			if (targetFiles.get(lines[i]).equals("")) {
				sourceFiles.remove(lines[i]);
				targetFiles.remove(lines[i]);
			}
			else {
				sourceFiles.set(lines[i], "");
			}
		}
		fireTableDataChanged();
	}

	public void clear() {
		for (int i = sourceFiles.size() - 1; i >= 0; i--) {
			if (targetFiles.get(i).equals("")) {
				sourceFiles.remove(i);
				targetFiles.remove(i);
			}
			else {
				sourceFiles.set(i, "");
			}
		}
		fireTableDataChanged();
	}

	/**
	 *  Sets the mode attribute of the XPathTransformationDocModel object
	 *
	 *@param  mode  The new mode value
	 */
	public void setMode(boolean mode) {
		this.mode = mode;
		// The baseline mode is updated too, so a mode change alone never makes isContentModified
		// true.
		oldmode = this.mode;
		this.fireTableStructureChanged();
	}

	public void up(int in) {
		// Requires in >= 1; row 0 has no row above it.
		Object obj = sourceFiles.get(in - 1);
		sourceFiles.set(in - 1, sourceFiles.get(in));
		sourceFiles.set(in, obj);
		obj = targetFiles.get(in - 1);
		targetFiles.set(in - 1, targetFiles.get(in));
		targetFiles.set(in, obj);
		fireTableDataChanged();
	}

	public void down(int in) {
		// Requires in + 1 < row count.
		Object obj = sourceFiles.get(in + 1);
		sourceFiles.set(in + 1, sourceFiles.get(in));
		sourceFiles.set(in, obj);
		obj = targetFiles.get(in + 1);
		targetFiles.set(in + 1, targetFiles.get(in));
		targetFiles.set(in, obj);
		fireTableDataChanged();
	}

	/**
	 *  Gets the last attribute of the XPathTransformationDocModel object
	 *
	 *@return    The last value
	 */
	public int last() {
		return sourceFiles.size() - 1;
	}

	public void insert(int in) {
		FileManagerDialog dialog = new FileManagerDialog(DocumentUtils.SELECT_DIALOG, MDefs.DIALOG_XPATH_TRANSFORMATION);
		dialog.setVisible(true);
		// A null result means the dialog chose nothing, and the table is left unchanged.
		if (dialog.getChosenDocs() == null) return;
		updateSourceFiles(dialog.getChosenDocs(), in);
	}

	private void updateSourceFiles(String[] str, int in) {
		int length = str.length;
		for (int i = 0; i < length; i++) {
			// Each file is inserted at the same index, so the order is reversed. For example,
			// ["x","y"] at 2 gives y at 2 and x at 3.
			sourceFiles.insertElementAt(str[i], in);
			targetFiles.insertElementAt(new String(), in);
		}
		fireTableDataChanged();
	}

	public void delete(int in) {
		// Blanks the source but keeps the row and its target.
		sourceFiles.set(in, "");
		fireTableDataChanged();
	}

	public void change(int i, int j) {
		Object obj = sourceFiles.get(i);
		sourceFiles.set(i, sourceFiles.get(j));
		sourceFiles.set(j, obj);
		obj = targetFiles.get(i);
		targetFiles.set(i, targetFiles.get(j));
		targetFiles.set(j, obj);
		fireTableDataChanged();
	}

	/**
	 *  Gets the source attribute of the XPathTransformationDocModel object
	 *
	 *@return    The source value
	 */
	public Vector getSource() {
		// Returns the live vector, so changes made through it bypass the table events.
		return sourceFiles;
	}

	/**
	 *  Gets the target attribute of the XPathTransformationDocModel object
	 *
	 *@return    The target value
	 */
	public Vector getTarget() {
		return targetFiles;
	}

	public void reset() {
		sourceFiles.clear();
		targetFiles.clear();
		fireTableDataChanged();
	}

	public void appendContents(Element root, Document doc) {
		Element list = doc.createElement("Documents");
		root.appendChild(list);
		for (int i = 0; i < sourceFiles.size(); i++) {
			Element child = doc.createElement("file");
			child.setAttribute("source", sourceFiles.get(i).toString());
			child.setAttribute("target", targetFiles.get(i).toString());
			list.appendChild(child);
		}
	}

	public void restorContents(LinkedList ll) {
		int size = ll.size();
		Element temp;
		String str;
		for (int i = 0; i < size; i++) {
			temp = (Element) ll.get(i);
			str = temp.getAttribute("source");
			// Appends to any existing rows, then takes the whole result as the unmodified
			// baseline.
			sourceFiles.add(str);
			str = temp.getAttribute("target");
			targetFiles.add(str);
		}
		updateOldState();
		fireTableDataChanged();
	}

	private void updateOldState() {
		// Shallow clones; the elements are compared with equals.
		oldsourceFiles = (Vector) sourceFiles.clone();
		oldtargetFiles = (Vector) targetFiles.clone();
		oldmode = mode;
	}

	/**
	 *  Gets the contentModified attribute of the XPathTransformationDocModel object
	 *
	 *@return    The contentModified value
	 */

	public boolean isContentModified() {
		if (mode != oldmode) return true;
		if (sourceFiles.size() != oldsourceFiles.size()) return true;
		if (targetFiles.size() != oldtargetFiles.size()) return true;
		int size = sourceFiles.size();
		// Indexes both snapshots up to the source size, relying on the equal-length rule.
		for (int i = 0; i < size; i++) {
			if (!sourceFiles.get(i).equals(oldsourceFiles.get(i))) return true;
			if (!targetFiles.get(i).equals(oldtargetFiles.get(i))) return true;
		}
		return false;
	}

	public void clearEmptyRow() {
		for (int i = sourceFiles.size() - 1; i >= 0; i--) {
			if (sourceFiles.get(i).equals("") && targetFiles.get(i).equals("")) {
				sourceFiles.remove(i);
				targetFiles.remove(i);
			}
		}
		this.fireTableDataChanged();
	}
}
