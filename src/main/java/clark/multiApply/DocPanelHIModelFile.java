/*
 * A two-column table model that pairs input documents (column 0) with result names (column 1)
 * through two parallel lists. Every mutator keeps both lists the same length, so row i always
 * pairs input i with output i. Only the result column can be edited, and only while bEditable is
 * set.
 */
package clark.multiApply;

import clark.internalFiles.DocumentUtils;

import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.table.AbstractTableModel;

public class DocPanelHIModelFile extends AbstractTableModel {
    private LinkedList inputFiles = new LinkedList();
    private LinkedList outputFiles = new LinkedList();
    private boolean bEditable = true;

    public void setEditable(boolean bIsEditable) {
        this.bEditable = bIsEditable;
    }

    public boolean isCellEditable(int row, int col) {
        if (col == 1 && bEditable) {
            return true;
        }
        return false;
    }

    /**
     * The column is ignored and the output list is always written, which is correct only because
     * column 1 is the one editable column.
     */
    public void setValueAt(Object n, int row, int col) {
        outputFiles.set(row, n);
        fireTableCellUpdated(row, col);
    }

    /**
     * Removing from the end first keeps earlier indices valid; for rows {1, 3}, row 3 is removed
     * before row 1. The array must be in ascending order.
     */
    public void Filter(int[] selectedRows) {
        for (int i = selectedRows.length - 1; i > -1; i--) {
            inputFiles.remove(selectedRows[i]);
            outputFiles.remove(selectedRows[i]);
        }
        fireTableDataChanged();
    }

    public void clearFiles() {
        inputFiles.clear();
        outputFiles.clear();
        fireTableDataChanged();
    }

    /**
     * newOutFile must be at least as long as newInFile.
     */
    public void addFileStandart(Object[] newInFile, Object[] newOutFile) {
        for (int i = 0; i < newInFile.length; i++) {
            inputFiles.add(newInFile[i]);
            outputFiles.add(newOutFile[i]);
        }
        fireTableDataChanged();
    }
    
    public void addFileStandart(String[] corpusNames, String[] docNames, Object[] newOutFile) {
        for (int i = 0; i < corpusNames.length; i++) {
        	//Getting representation of corpusName#docName
        	String corpusAndDoc = DocumentUtils.unifyCorpusAndDoc(corpusNames[i], docNames[i]);
            inputFiles.add(corpusAndDoc);
            outputFiles.add(newOutFile[i]);
        }
        fireTableDataChanged();
    }

    public void updateSuffixOutput(String suffix) {
    	//The outputs list MUST update outputFiles list, not columns
    	ListIterator inIt = inputFiles.listIterator();
        ListIterator outIt = outputFiles.listIterator();
        // Steps both iterators together; the result is the document part plus the suffix, or the
        // whole entry when it cannot be split.
        while (inIt.hasNext()) {
        	outIt.next();
            String inFile = (String) inIt.next();
            //Process content of input file
            String[] localStructure = DocumentUtils.splitCorpusAndDoc(inFile);
            if (localStructure == null) {
            	//Indicates root 
            	outIt.set(inFile+suffix);
            } else {
            	outIt.set(localStructure[1]+suffix);
            }
            
        }
        fireTableDataChanged();
    }

    public void updateOverwriteOutput() {
        outputFiles.clear();
        // The result names become the full input strings, corpus part included.
        outputFiles.addAll(inputFiles);
        fireTableDataChanged();
    }

    public void setUnion(String unionName) {
        // Does nothing on an empty table; only row 0 carries the union name.
        if (outputFiles.size() != 0) {
            outputFiles.set(0, unionName);
            fireTableCellUpdated(0, 1);
        }
    }

    public void updateUnionOutput(String unionName) {
        for (ListIterator it = outputFiles.listIterator(); it.hasNext();) {
            it.next();
            // Every result is blanked first, so only row 0 holds the union name afterwards.
            it.set("");
        }
        if (outputFiles.size() != 0) {
            outputFiles.set(0, unionName);
        }
        fireTableDataChanged();
    }

    public int getColumnCount() {
        return 2;
    }

    public int getRowCount() {
        return inputFiles.size();
    }

    public Object getValueAt(int row, int col) {
        switch (col) {
            case 0:
                return inputFiles.get(row);
            case 1:
                return outputFiles.get(row);
        }
        return "";
    }

    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return "INPUT";
            case 1:
                return "RESULTS";
        }
        return "";
    }

    /*
     * Get Methods ******************************
     */
    public LinkedList getOutputFiles() {
        return outputFiles;
    }

    public LinkedList getInputFiles() {
        return inputFiles;
    }
}
