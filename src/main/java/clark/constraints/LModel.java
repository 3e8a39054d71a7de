/*
 * Adapts a Vector holding ValueConstraint and ConstraintGroup entries to a Swing ListModel,
 * building each row's display string when it is asked for. Listeners are kept in a list that is
 * created on the first registration and set back to null when the last one leaves. The fire
 * methods send CONTENTS_CHANGED, INTERVAL_REMOVED or INTERVAL_ADDED events to every listener.
 * Changing the vector, or swapping it with setData, raises no event, so callers must call the
 * matching fire method themselves.
 */
package clark.constraints;

import clark.internalFiles.DocumentUtils;

import java.util.LinkedList;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The model of the List to be used in value constraints manager
 *
 */
class LModel
        implements ListModel {

    /**
     * Null means there are no listeners, which lets each fire method return at once without
     * building an event.
     */
    LinkedList llisteners;
    Vector data;

    LModel(Vector data) {
        this.data = data;
    }

    public int getSize() {
        return data.size();
    }

    /**
     * Only swaps the reference; no event is fired, so the caller must follow it with a fire
     * method.
     */
    public void setData(Vector data) {
        this.data = data;
    }

    /**
     * A ValueConstraint is shown as its unified corpus and document name, with the description
     * added in parentheses when it is not blank. Any other entry is cast to ConstraintGroup, so a
     * group named g is shown as "g (group)".
     */
    public Object getElementAt(int index) {
        String toReturn;

        if (data.get(index) instanceof ValueConstraint) {
            ValueConstraint valco = (ValueConstraint) data.get(index);
            toReturn = DocumentUtils.unifyCorpusAndDoc(valco.getCorpusName(),
                    valco.getName());
            String descr = ((ValueConstraint) data.get(index)).getDescription();
            if (descr != null &&
                    descr.trim().length() > 0) {
                toReturn += ("   (" + descr + ")");
            }
        } else {
            toReturn =
                    ((ConstraintGroup) data.get(index)).name +
                    " (group)";

        }


        return toReturn;
    }

    public void addListDataListener(ListDataListener l) {
        if (llisteners == null) {
            llisteners = new LinkedList();
        }
        llisteners.add(l);
    }

    public void removeListDataListener(ListDataListener l) {
        if (llisteners == null) {
            return;
        }
        llisteners.remove(l);
        if (llisteners.size() == 0) {
            llisteners = null;
        }
    }

    /**
     * Reports a change to the single row n, as an interval from n to n.
     */
    public void fireDataChanged(int n) {
        fireDataChanged(n, n);
    }

    public void fireDataChanged(int n1, int n2) {
        if (llisteners == null) {
            return;
        }
        ListDataEvent toThrow = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, n1, n2);

        for (int i = 0; i < llisteners.size(); i++) {
            ListDataListener ldl = (ListDataListener) llisteners.get(i);
            ldl.contentsChanged(toThrow);
        }

    }

    public void fireEntryRemoved(int pos) {
        if (llisteners == null) {
            return;
        }

        // Each event covers one row only; removing several rows needs one call per row.
        ListDataEvent toThrow = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, pos, pos);
        for (int i = 0; i < llisteners.size(); i++) {
            ListDataListener ldl = (ListDataListener) llisteners.get(i);
            ldl.intervalRemoved(toThrow);
        }

    }

    public void fireEntryAdded(int pos) {
        if (llisteners == null) {
            return;
        }

        ListDataEvent toThrow = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, pos, pos);
        for (int i = 0; i < llisteners.size(); i++) {
            ListDataListener ldl = (ListDataListener) llisteners.get(i);
            ldl.intervalAdded(toThrow);
        }

    }
}
