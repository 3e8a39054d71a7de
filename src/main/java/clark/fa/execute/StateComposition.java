package clark.fa.execute;

import clark.fa.builder.Automaton;

import java.util.Hashtable;

/**
* A composition of current matrix state, local context, current position in string of elements.
* Each composition has first fields describing automaton state when
* these composition is created. Then state of variable context and then
* indices of positions of current element and token inside current element.
*/
public class StateComposition {

    public int index = -1;

    public int state = -1;

    public int place = -1;

    public Hashtable variables = null;

    // true if it is the setting to the particular position
    public boolean isVariable = false;

    /**
    * Automaton this composition belongs to.
    */
    public Automaton fa = null;

    /**
    * Holding values 0 and 1 for keeping internal indices for element list and toke list
    */
    public int[] inIndex = new int[2];

    /**
    * Public constructor
    * @param  fa automaton
    * @param  index position in the word
    * @param  state of automatons matrix
    * @param  variables context
    * @param  place
    */
    public StateComposition(Automaton fa, int index, int state, Hashtable variables, int place) {
        this.fa = fa;
        this.index = index;
        this.state = state;
        // Shallow copy: later puts into the caller's table do not show here, but the values are
        // still shared objects.
        this.variables = new Hashtable(variables);
        this.place = place;
        this.isVariable = false;
        // -1 means no inner position; execute copies these into pair[2] and pair[3], and
        // ElementValueWord takes its clear-start move only when pair[2] is -1.
        this.inIndex[0] = -1;
        this.inIndex[1] = -1;
    }

    public StateComposition(Automaton fa, int index, int state, Hashtable variables, int place, int elementIndex, int tokeIndex) {
        this(fa, index, state, variables, place);
        // For such a composition execute neither skips filtered words nor forces a first move, and
        // never returns one it collected.
        this.isVariable = true;
        this.inIndex[0] = elementIndex;
        this.inIndex[1] = tokeIndex;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("State Composition Type :" + (isVariable ? "Variable" : "Common") + "\n");
        sb.append("Place :" + place + "\n");
        sb.append("Word Index :" + index + "\n");
        sb.append("State :" + state + "\n");
        sb.append("Variables " + variables + "\n");
        sb.append("Element Word Index :" + inIndex[0] + "\n");
        sb.append("Toke Index :" + inIndex[1] + "\n");
        return sb.toString();
    }
}
