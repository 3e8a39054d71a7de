package clark.constraints;

import clark.w3c.dom.Element;

import java.util.LinkedList;

/**
 * A point where a value constraint had several sources for one target. The first source was
 * inserted; backtracking takes the next ones in turn.
 */
public class ConstraintBacktrackingPoint {
	private ValueConstraint constraint;
	private int constPosition;
	private String dtdName;
	private Element recoveryRoot;
	private Element target;
	private LinkedList sources;
	// index of the source inserted last
	private int current = 0;

	/**
	 * @param constPosition position of the constraint (or its group) in the processor's entries
	 * @param recoveryRoot the context node the constraint was applied in
	 * @param target the node the sources are inserted into
	 * @param sources the possible values; the first one is already inserted
	 */
	public ConstraintBacktrackingPoint(ValueConstraint constraint, int constPosition, String dtdName,
			Element recoveryRoot, Element target, LinkedList sources) {
		this.constraint = constraint;
		this.constPosition = constPosition;
		this.dtdName = dtdName;
		this.recoveryRoot = recoveryRoot;
		this.target = target;
		this.sources = sources;
	}

	/** Returns the next source not tried yet, or null when all were tried. */
	public Object getNextChoice() {
		if (current + 1 >= sources.size()) {
			return null;
		}
		current++;
		return sources.get(current);
	}

	public ValueConstraint getConstraint() {
		return constraint;
	}

	public int getConstPosition() {
		return constPosition;
	}

	public String getDTD() {
		return dtdName;
	}

	public Element getRecoveryRoot() {
		return recoveryRoot;
	}

	public Element getTarget() {
		return target;
	}
}
