/*
 * Describes one class of equivalent automaton states during partition refinement. It holds the
 * class's arcs paired with their target class ids, its own and previous class ids, a final flag,
 * an attached object, and a copy of a variable-state table whose entries pair a flag Byte with a
 * HashSet.
 */
package clark.fa.builder.minimizeFSA;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

public class ClassDescription {
	public int[] classes;
	public char[] arcs;
	public int classID;
	public int oldID;
	public Object retO;
	public boolean isFinal;
	public Hashtable htVarState = null;

	public ClassDescription(char[] arcs, int[] classes, int classID, int oldID,
					 boolean isFinal, Object retO, Hashtable htVarState) {
		this.arcs = arcs;
		this.classes = classes;
		this.classID = classID;
		this.oldID = oldID;
		this.isFinal = isFinal;
		this.retO = retO;
		if (htVarState != null) {
			this.htVarState = (Hashtable) htVarState.clone();
		}
	}

	/**
	 * True when oldID matches and, with equal arc counts, each of this class's arcs occurs in the
	 * given arcs and leads to the same class, regardless of arc order.
	 */
	public boolean theSame(char[] arcs, int[] classes, int oldID) {
		if (this.oldID != oldID)
			return false;
		if (this.arcs.length != arcs.length)
			return false;
		for (int i = 0; i < this.arcs.length; i++) {
			int j = 0;
			while (j < arcs.length && this.arcs[i] != arcs[j])
				j++;
			if (j >= arcs.length)
				return false;
			if (this.classes[i] != classes[j])
				return false;
		}
		return true;
	};

	/**
	 * Merges another table in by key: flag bytes are OR-ed (1 with 2 gives 3) and the sets are
	 * united, and a fresh array and set are stored for each key.
	 */
	public void absorbVarState(Hashtable htVarState) {
		if (htVarState == null)
			return;
		if (this.htVarState == null) {
			this.htVarState = new Hashtable();
		}
		HashSet hsAut = null; 			// auxilary HashSet
		HashSet hsVar = null;			// var. name of the varState
		int oper	  = -1;				// aut. operation
		Object[] oaHVS = null;       	// elements of the varState

		for (Enumeration e = htVarState.keys(); e.hasMoreElements();) {
			hsAut = new HashSet();		// init
			oper = -1;                 	// init
			String key = (String) e.nextElement();
			oaHVS = (Object[]) htVarState.get(key);
			oper=((Byte)oaHVS[0]).byteValue();
			if (oaHVS[1] != null) hsAut = new HashSet((HashSet) oaHVS[1]);   // deklariram hsAut
			if (this.htVarState.containsKey(key)) {
				oaHVS = (Object[]) this.htVarState.get(key);
				oper |= ((Byte) oaHVS[0]).byteValue();
				if (oaHVS[1] != null)
					hsAut.addAll((HashSet) oaHVS[1]);
			}
			this.htVarState.put(key, new Object[]{new Byte((byte) oper), (HashSet) hsAut
					.clone()});
		}
	}

}
