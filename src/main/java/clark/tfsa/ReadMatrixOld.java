/*
 * Rebuilds a character automaton from a packed int matrix: starting at the current state, it walks
 * every reachable state depth-first, records each state's transitions and finality, and then
 * creates matching Automaton states, transitions, final flags and root. Return objects come from
 * an AVL tree keyed by matrix state. setMatix, setState, setRoot and setAVL must all be called
 * before convertToAutomat.
 */
package clark.tfsa;

import clark.fa.CharFDA;
import clark.fa.builder.Automaton;
import clark.fa.builder.avl.AVLMatrix;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class ReadMatrixOld {
	/**
	 * Row 0 stores each state's arc count in the high 16 bits at the state's index and each arc's
	 * character in the low 16 bits; row 1 stores each arc's target state, and its sign at the
	 * state's index marks finality.
	 */
	private int arcsA[][];
	private int stateRoot = -1;
	/**
	 * A state is the index of its first arc; it is moved during traversal and restored afterwards.
	 */
	private int state = -1;
	AVLMatrix avl_matrix;

	public Automaton convertToAutomat() {
		Hashtable ht = new Hashtable();
		HashSet hs = new HashSet();
		prepareData(ht, hs);
		return constructAutomaton(ht, hs);
	}

	private Automaton constructAutomaton(Hashtable ht, HashSet hs) {
		Automaton automat = CharFDA.createAutomation();
		Hashtable ht_new = new Hashtable();
		// Matrix state numbers are mapped to new automaton states before transitions are added, so
		// both ends of every arc already exist.
		inicialSaotwet(automat, ht_new, ht);
		Enumeration en = ht.keys();
		while (en.hasMoreElements()) {
			Object obj = en.nextElement();
			Hashtable ht_pomoc1 = (Hashtable) ht.get(obj);
			Enumeration en1 = ht_pomoc1.keys();
			while (en1.hasMoreElements()) {
				Object actual_transition = en1.nextElement();
				Object state_to = ht_pomoc1.get(actual_transition);
				automat.addTransition((Integer) ht_new.get(obj), (Character) actual_transition, (Integer) ht_new.get(state_to));
			}
		}
		Iterator iter = hs.iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			automat.setFinal((Integer) ht_new.get(key), true);
		}
		automat.setRootState((Integer) ht_new.get(new Integer(stateRoot)));
		// When the tree's root holds an Integer, its objects are used directly as return objects;
		// otherwise a non-null flag makes processAVL store them in the automaton's AVL.
		if (avl_matrix.getObject().getClass().toString().equals("class java.lang.Integer"))
			processAVL(avl_matrix, automat, ht_new, null);
		else processAVL(avl_matrix, automat, ht_new, new AVLMatrix(0, 0, null));
		return automat;
	}

	/**
	 * Visits every tree node in pre-order; under a flag, each state returns its own number and its
	 * object goes into the AVL.
	 */
	private void processAVL(AVLMatrix avl_out, Automaton automat, Hashtable ht_new,
			AVLMatrix flag) {
		if (avl_out == null) return;
		int value = avl_out.getValue();
		Object ret_object = avl_out.getObject();
		if (flag != null) {
			automat.setReturnObject((Integer) ht_new.get(new Integer(value)), (Integer) ht_new.get(new Integer(value)));
			automat.setReturnObjectInAVL((Integer) ht_new.get(new Integer(value)), ret_object);
		} else automat.setReturnObject((Integer) ht_new.get(new Integer(value)), ret_object);
		processAVL(avl_out.getLeft(), automat, ht_new, flag);
		processAVL(avl_out.getRight(), automat, ht_new, flag);
	}

	private void inicialSaotwet(Automaton automat, Hashtable ht_new, Hashtable ht) {
		Enumeration en = ht.keys();
		while (en.hasMoreElements()) {
			Object obj = en.nextElement();
			int automat_state = automat.createState();
			ht_new.put(obj, new Integer(automat_state));
		}
	}

	/**
	 * Depth-first step for the current state, building ht (state to char-to-target table) and hs
	 * (final states).
	 */
	private void prepareData(Hashtable ht, HashSet hs) {
		char chars[] = getArcs();
		int number_of_state = state;
		Integer key = new Integer(state);
		Hashtable ht_in = new Hashtable();
		for (int i = 0; i < chars.length; i++) {
			ht_in.put(new Character(chars[i]), new Integer(Math.abs(arcsA[1][number_of_state])));
			number_of_state++;
		}
		//Kontrola isFinal
		if (isFinal())
			hs.add(new Integer(state));
		// The state is stored before its targets are visited, so the containsKey check ends
		// recursion on cycles.
		ht.put(key, ht_in);
		int current_state = state;
		number_of_state = state;
		for (int i = 0; i < chars.length; i++) {
			if (!ht.containsKey(new Integer(Math.abs(arcsA[1][number_of_state])))) {
				setState(Math.abs(arcsA[1][number_of_state]));
				prepareData(ht, hs);
			}
			number_of_state++;
		}
		// Recursion changes state, so it is restored for callers that continue with their own
		// arcs.
		state = current_state;
	}

	public char[] getArcs() {
		int pocet = getStateArcsNumbers(state);
		char arcs[] = new char[pocet];
		int top = state + pocet;
		int j = 0;
		for (int i = state; i < top; i++) {
			arcs[j] = getArc(i);
			j++;
		}
		return arcs;
	}

	private boolean isFinal() {
		// Finality is the sign of the first arc's target entry, so zero or negative means final.
		return arcsA[1][state] <= 0;
	}

	public int getStateArcsNumbers(int state) {
		// For example, 0x00030061 gives 3 arcs, and getArc on the same entry gives 'a'.
		return (arcsA[0][state] >> 16) & 0xFFFF;
	}

	public char getArc(int position) {
		return (char) (arcsA[0][position] & 0xFFFF);
	}

	public void setMatix(int matrix[][]) {
		arcsA = matrix;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setRoot(int state) {
		stateRoot = state;
	}

	public void setAVL(AVLMatrix matrix) {
		avl_matrix = matrix;
	}
}
