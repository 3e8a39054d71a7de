/*
 * Adapts FeatureSelectorManager to a Swing table: the row count and cell reads and writes pass
 * straight through to the manager, and each write fires a full data-changed event so attached
 * views redraw all rows. The six columns are name, tokenizer, is-number, key summary, before and
 * after, with the name and the summary read-only.
 */
package clark.tokenizer;

import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;

/**
 * This class represents a model of table of Element Features.
 */

public class FeaturesTableModel extends AbstractTableModel {

    private FeatureSelectorManager model; // the model of table

    public FeaturesTableModel(FeatureSelectorManager m) {
	model = m;
    }

    public FeatureSelectorManager getModel() {
	return model;
    }

    /**
     * Replaces the inherited listener list, so tables attached earlier stop receiving change
     * events.
     */
    public void clearListeners() {
	listenerList = new EventListenerList();
    }

    public int getColumnCount() {
	return 6;
    }

    public int getRowCount() {
	return model.countRows();
    }

    public void setValueAt(Object value, int row, int column) {
	model.setValueAt(value, row, column);
	fireTableDataChanged();
    }

    /**
     * Lets callers refresh the views after changing the manager directly, such as after an import
     * or undo.
     */
    public void update() {
	fireTableDataChanged();
    }

    public Object getValueAt(int r, int c) {
	return model.getValueAt(r, c);
    }

    /**
     * Class objects looked up on first use by class$ and then reused.
     */
    static Class class$javax$swing$JComboBox;

    static Class class$java$lang$Boolean;

    static Class class$javax$swing$JTextField;

    /**
     * Boolean for columns 2, 4 and 5 gives check-box rendering and editing under JTable defaults;
     * the other columns report widget classes.
     */
    public Class getColumnClass(int c) {
	switch (c) {
	case 0:
	    return class$javax$swing$JTextField == null ? (class$javax$swing$JTextField = class$("javax.swing.JTextField"))
		    : class$javax$swing$JTextField;
	case 1:
	    return class$javax$swing$JComboBox == null ? (class$javax$swing$JComboBox = class$("javax.swing.JComboBox"))
		    : class$javax$swing$JComboBox;
	case 2:
	    return class$java$lang$Boolean == null ? (class$java$lang$Boolean = class$("java.lang.Boolean"))
		    : class$java$lang$Boolean;
	case 3:
	    return class$javax$swing$JTextField == null ? (class$javax$swing$JTextField = class$("javax.swing.JTextField"))
		    : class$javax$swing$JTextField;
	case 4:
	    return class$java$lang$Boolean == null ? (class$java$lang$Boolean = class$("java.lang.Boolean"))
		    : class$java$lang$Boolean;
	case 5:
	    return class$java$lang$Boolean == null ? (class$java$lang$Boolean = class$("java.lang.Boolean"))
		    : class$java$lang$Boolean;
	default:
	    return class$javax$swing$JTextField == null ? (class$javax$swing$JTextField = class$("javax.swing.JTextField"))
		    : class$javax$swing$JTextField;
	}
    }

    public String getColumnName(int column) {
	switch (column) {
	case 0:
	    return "Element";
	case 1:
	    return "Tokenizer";
	case 2:
	    return "Is Number";
	case 3:
	    return "Element Value";
	case 4:
	    return "Before";
	case 5:
	    return "After";
	}
	return "";
    }

    /**
     * False for columns 0 and 3.
     */
    public boolean isCellEditable(int row, int column) {
	if (column == 0 || column == 3)
	    return false;
	return true;
    }

    /**
     * A class name that cannot be found becomes a NoClassDefFoundError.
     */
    static Class class$(String x0) {
	try {
	    return Class.forName(x0);
	} catch (ClassNotFoundException x1) {
	    throw new NoClassDefFoundError(x1.getMessage());
	}
    }
}
