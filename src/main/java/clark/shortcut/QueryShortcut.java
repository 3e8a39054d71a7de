package clark.shortcut;

import java.util.Vector;

/**
 * Holds sufficient information to run some given queries on behalf
 * of the user.
 */
public class QueryShortcut extends ShortCut {

    private Vector queries,qTypes;

    private boolean asContexts,isSilent;

    /**
     * queries and qTypes are parallel: qTypes.get(i) is the Integer tool type for queries.get(i).
     */
    public QueryShortcut(Vector queries,Vector qTypes,boolean asContexts, boolean isSilent) {
	// Command is always null for this kind of shortcut.
	super(ShortCut.QUERY_HANDLER,null);
	this.asContexts = asContexts;
	this.queries = queries;
	this.qTypes = qTypes;
	this.isSilent = isSilent;
    }

    public short getType() {
	return ShortCut.QUERY_HANDLER;
    }

    public Vector getQueries() {
	return queries;
    }

    public Vector getQTypes() {
	return qTypes;
    }

    /**
     * Returns if we have to run in "context" mode.
     */
    public boolean isContextUse() {
	return asContexts;
    }

    /**
     *
     * @return true if tools is to run silent.
     */
    public boolean getSilentMode () {
	return isSilent;
    }

}
