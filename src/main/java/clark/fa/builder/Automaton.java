package clark.fa.builder;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;

/**
 * A finite automaton over characters, as the builder, the minimizer and the executors see it.
 * AbstractAutomaton holds the states and transitions; CharFDA and Dictionary add the variable
 * information kept per state.
 */
public interface Automaton {

    /** Id of the start state. */
    public int getRootState();

    public void setRootState(int rootState);

    /** Adds a new state and returns its id. */
    public int createState();

    public void removeState(int state);

    public void addTransition(int begin, char arc, int end);

    /** Removes the first transition from state with the given arc. */
    public void removeTransition(int state, char arc);

    /** The arcs of the outgoing transitions of state. */
    public char[] getArcs(int state);

    /** First target of the transition from state with arc, or -1. */
    public int getNext(int state, char arc);

    /** All targets of the transitions from state with arc, or null. */
    public int[] getNextStates(int state, char arc);

    /** All targets of the outgoing transitions of state. */
    public int[] getNextStates(int state);

    public boolean isFinal(int state);

    public void setFinal(int state, boolean isFinal);

    /** Ids of all final states, as Integer. */
    public Set getFinalStates();

    public Object getReturnObject(int state);

    /** Sets the object returned in state and gives back the previous one. */
    public Object setReturnObject(int state, Object o);

    public void setReturnObjectInAVL(int state, Object o);

    /** Copies automaton into this one and returns the map from its state ids to the new ones. */
    public int[] adoptFDA(Automaton automaton);

    /** Gives the transitions of state to each of states and removes state. */
    public void adoptState(LinkedList states, int state, boolean adoptVarHash, int[] indexesInFA,
                           Hashtable hTDouble, LinkedList ignoreList);

    /** Takes over the variable information of dfa, mapping its states through statesMap. */
    public void adoptHashVar(Automaton dfa, int[] statesMap);

    /** Variable information of state: variable name to {status Byte, arcs HashSet}. */
    public Hashtable get(int state);

    public void put(int state, Hashtable ht);

    public boolean isVarState(int state);

    /** All variable information, keyed by Integer state. */
    public Hashtable getVarHash();

    /** Status bits of variable varName in state; 8 when it has none. */
    public byte getStatusVar(int state, String varName);

    /** Variables that begin in state. */
    public Set getBeginVar(int state);

    public Hashtable getHTVarMatch();

    public void setHTVarMatch(Hashtable htVarMatch);
}
