package clark.fa;

import clark.fa.builder.Automaton;
import clark.tfsa.TFSAAutomatLoader;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Generic implementation of finite automaton.
 * Contains data structures and algorithms common for all type of FA.
 */
public abstract class AbstractAutomaton implements Serializable, Automaton {
    
    /**
     * Root state id.
     */
    private int rootState;
    
    /**
     * Arcs of outgoing transitions for each state. Position 0 is unused, arcs are sorted.
     */
    protected char[][] arcs;
    
    /**
     * Target states of outgoing transitions for each state. First number tells us how many outgoing transitions exists.
     */
    protected int[][] states;
    
    /**
     * returnObjects - keys are id's of states.
     */
    public HashMap returnObjects;
    
    /**
     * Information about final states.
     */
    private boolean[] finals;
    
    /**
     * Scope for expandation of transitions.
     */
    private int expandParam1 = 1;
    
    /**
     * Scope for expandation of transitions.
     */
    private int expandParam2 = 2;
    
    /**
     * Delimiter used in TFSA files.
     */
    public static final char SEPARATOR = '|';
        
    /**
     * Number of used state slots.
     */
    private int length;
    
    /**
     * Count of freed state slots that can be reused.
     */
    private int holesCount;
    
    protected static final int[] NO_OUT_STATES = new int[0];
    
    /**
     * Automaton holding reverse pointers, null if they are not maintained.
     */
    public AbstractAutomaton reverseAutomaton = null;
    
    protected AbstractAutomaton(boolean withReverse) {
        arcs = new char[50][];
        states = new int[50][];
        finals = new boolean[50];
        returnObjects = new HashMap(20);
        length = 0;
        holesCount = 0;
        // The root is created while reverseAutomaton is still null, so this call adds no slot to
        // the reverse automaton. In a fresh automaton the root gets id 0.
        rootState = createState();
        if (withReverse) {
            reverseAutomaton = (AbstractAutomaton)CharFDA.createAutomation();
        }
    }
    
    
    /**
     * @return Returns the rootState.
     */
    public int getRootState() {
        return rootState;
    }
    
    /**
     * @param rootState The rootState to set.
     */
    public void setRootState(int rootState) {
        this.rootState = rootState;
    }
    
    /**
     * It does NOT test if state has ever existed, so it can return true for invalid state.
     * We do not promise to throw exception if used id is out of bounds.
     * @param state Id of tested state.
     * @return True if state is normal, false if it invalid.
     */
    public boolean existsState(int state) {
        // Holes have null rows.
        return states[state] != null;
    }
    
    /**
     *  Gets a number of outgoing transitions.
     */
    public int getArcsCount(int state) {
        return states[state][0];
    }
    /**
     * Get all outgoing arcs of state specified.
     * 
     */    
    public char[] getArcs(int state)
    {
        int count = states[state][0];
        char[] result = new char[count];
        System.arraycopy(arcs[state], 1, result, 0, count);
        return result;
    }
    
    /**
     * Obtains all states linked from state specified by transitions.
     * Maybe contains duplicates.
     * 
     */
    public int[] getNextStates(int state)
    {
        // Holes and states without transitions share NO_OUT_STATES, so callers must not write into
        // it.
        if (states[state] == null || states[state][0] == 0) {
            return NO_OUT_STATES;
        }
        int[] result = new int[states[state][0]];        
        System.arraycopy(states[state], 1, result, 0, states[state][0]);
        return result;
    }
    
    /**
     * Gets all states linked from state specified by transition with arc specified.
     * For nondet. automaton can return non zero length array.
     * @param state Origin state.
     * @param arc Arc of the transition.
     */
    public int[] getNextStates(int state, char arc)
    {
        char[] stateArcs = arcs[state];
        int count = states[state][0];
        switch (count) {
        case 0:
            // No match gives null, not an empty array.
            return null;
        case 1:
            // A single transition is checked directly, without a search.
            if (stateArcs[1] == arc) return new int[]{states[state][1]};
            return null;
        default:
            int first = findFirstArc(stateArcs, arc, count);
            if (first == -1) return null;
            int last = findLastArc(stateArcs, arc, count);
            int[] result = new int[last - first + 1];
            // Positions first..last are consecutive targets with the same arc.
            if (last == first) result[0] = states[state][first];
            else
                System.arraycopy(states[state], first, result, 0, result.length);
            return result;
        }
    }
    
    
    /**
     * Finds target state of transition.
     * If automaton is deterministic, this function always returns exactly one state id,
     * if not it returns the first one possible to found in its knowledge.
     */
    public int getNext(int state, char arc)
    {
        int count = states[state][0];
        char[] stateArcs = arcs[state];
        switch (count) {
        case 0:
            return -1;
        case 1:
            if (stateArcs[1] == arc) return states[state][1];
            return -1;
        default:
            int first = findFirstArc(stateArcs, arc, count);
            if (first == -1) return -1;
            // The lowest-index match, which is the transition added last for this arc.
            return states[state][first];
        }
    }
       
    /**
     * Gets from state specified for transition arc.
     * @return Next state on success, -1 otherwise.
     */
    public int canMove(int state, char arc) {
        return getNext(state, arc);
    }

    /**
     * Test if automaton can move from state specified arc and if not from other arc.
     * @param state Arc given.
     * @param betterArc Main arc to chech.
     * @param worseArc Alternative arc.
     * @return Next state on success, -1 on fail.
     */
    public int canMove(int state, char betterArc, char worseArc) {
        int nextState = getNext(state, betterArc);
        if (nextState == -1) nextState = getNext(state, worseArc);
        return nextState;
    }
    
    

    public int canMove(int state, String word) {
        int nextState = state;
        int i = 0;
        // An empty word returns state itself. Once no move is possible, -1 is kept.
        while (nextState != -1 && i < word.length()) {
            nextState = getNext(nextState, word.charAt(i++));
        }
        return nextState;
    }
    
    public int canMove(int state, String word, char joker) {
        int nextState = state;
        int i = 0;
        while (nextState != -1 && i < word.length()) {
            // Each char is tried first, then the joker char.
            nextState = canMove(nextState, word.charAt(i++), joker);
        }
        return nextState;
    }



    /**
     * Adds transition to dat arrays, keeping the arcs of the state sorted.
     * begin - end - arc
     */
    public void addTransition(int begin, char arc, int end)
    {
        char[] stateArcs = this.arcs[begin];
        int[] states = this.states[begin];
        if (states[0] >= states.length - 1)
        {
            // The row grows once the slot after the last transition is taken, that is when count +
            // 1 reaches capacity. New capacity is count plus the larger of 10 and half the count:
            // a full row of 4 becomes 14 slots, one of 30 becomes 45.
            int newCapacity = states[0] + Math.max(10, states[0] * expandParam1 / expandParam2);
            int[] oldStates = states;
            char[] oldArcs = stateArcs;
            //did not fit, resize
            int[] newStates = new int[newCapacity];
            char[] newArcs = new char[newCapacity];
            System.arraycopy(oldStates, 0, newStates, 0, oldStates[0] + 1);
            System.arraycopy(oldArcs, 0, newArcs, 0, oldStates[0] + 1);
            this.arcs[begin] = newArcs;
            this.states[begin] = newStates;
            stateArcs = newArcs;
            states = newStates;
        }
        // findInsertPos returns the first slot whose arc is not smaller than the new one. A
        // repeated arc therefore goes in front of the equal arcs already there, and getNext
        // returns the target added last. For arcs a,b,c and a new b, arcPos is 2.
        int arcPos = findInsertPos(stateArcs, arc, states[0]);
        if (arcPos < states[0] + 1)
        {//insert inside an array - prepare entry for new arc
                     // Moves entries arcPos..count one slot up. The growth check above guarantees
                     // that slot count + 1 exists.
                     System.arraycopy(stateArcs, arcPos, stateArcs, arcPos+1, states[0] + 1 - arcPos);
            System.arraycopy(states, arcPos, states, arcPos + 1, states[0] + 1 - arcPos);
        }
        stateArcs[arcPos] = arc; //insert arc pushing following arcs
        states[arcPos] = end;
        states[0]++;
        if (!(reverseAutomaton == null))
            reverseAutomaton.addTransition(end, arc, begin); //this is an opposite finite automation
    }
    
    
    /**
     * Remove transition spefified from automatr. If it is deterministic and looked transition does not exist, it does nothing.
     * begin - end - arc
     */
    public void removeTransition(int begin, char arc, int end)
    {
        // The reverse edge is removed before checking whether the forward transition exists.
        if (reverseAutomaton != null)
            reverseAutomaton.removeTransition(end, arc, begin);
        char[] stateArcs = this.arcs[begin];
        int[] states = this.states[begin];
        
        if (states[0] == 0)
            return; //no transitions here
        
        if (states[0] == 1)
        {
            // Only the count is reset; the arrays keep their capacity.
            if (stateArcs[1] == arc && states[1] == end)
                states[0] = 0;
            return;
        }
        //first, last arc to delete
        int posFirst = findFirstArc(stateArcs, arc, states[0]);
        if (posFirst == -1)
            return;
        int posLast = findLastArc(stateArcs, arc, states[0]);
        int done = 0;
        for (int i = posFirst; i <= posLast; i++)
        {
            if (states[i] == end)
            {//this state is target so remove exactly this arc
                // remArcEntry and remStateEntry may return new, shorter arrays. The locals are
                // reassigned and written back to the row below.
                stateArcs = remArcEntry(stateArcs, i, states[0]);
                states = remStateEntry(states, i, states[0]);
                posLast--;
                states[0]--;
                done = 1;
            }
        }
        
        if (done != 0)
        {//we found tranition which to delete
            this.arcs[begin] = stateArcs;
            this.states[begin] = states;
        }
    }
    
    /**
     * Remove the first transition starting in specified state and linked with arc specified.
     * if there is not any, it does nothing.
     */
    public void removeTransition(int state, char arc)
    {
        int pos = findFirstArc(arcs[state], arc, states[state][0]);
        
        if (pos == -1)
            return;
        // The reverse edge is removed using the target of the first match, before the row is
        // changed.
        if (reverseAutomaton != null) reverseAutomaton.removeTransition(states[state][pos], arc, state); 
        arcs[state] = remArcEntry(arcs[state], pos, states[state][0]);
        states[state] = remStateEntry(states[state], pos, states[state][0]);
        states[state][0]--;
    }

    
    /**
     * Removes states specified together with transitions pointing from other states to them. 
     * Is more effective than call removeTransition for each entrance to the set of removed states.
     * @param removedStates
     */
    public void removeStates(Set removedStates) {
        int[] outStates;
        char[] outArcs;
        if (reverseAutomaton == null) {
            // Without reverse pointers every slot is scanned, and each kept state drops all its
            // transitions to removed ones. The set must hold Integer values.
            for (int state = 0; state < length; state++) {
                if (arcs[state] == null) //no state
                    continue;
                if (removedStates.contains(new Integer(state))) {
                    removeState(state);
                }
                else {
                    if (states[state][0] == 0) //no transition out
                        continue;
                    outStates = new int[states[state][0]];
                    System.arraycopy(states[state], 1, outStates, 0, outStates.length);
                    for (int i = 0; i < outStates.length; i++) {
                        // removeTransition(int, int) drops one transition per call, so the loop
                        // below repeats until no transition to this target is left.
                        if (removedStates.contains(new Integer(outStates[i]))) {
                                while (removeTransition(state, outStates[i])) {};
                        }
                    }
                }
            }
        }
        else {
            // With reverse pointers only the removed states are visited. Edges from them to kept
            // states lose their back pointers, edges from kept states into them are found through
            // the reverse automaton, and edges among removed states go with removeState.
            for (Iterator stateHex = removedStates.iterator(); stateHex.hasNext();) {
                int state = ((Integer)stateHex.next()).intValue();
            
                //remove points to left states
                outStates = getNextStates(state);
                if (outStates != null && outStates.length > 0) {
                    outArcs = getArcs(state);
                    for (int i = 0; i < outStates.length; i++) {
                        if (!removedStates.contains(new Integer(outStates[i]))) {
                            //remove backpointer
                            reverseAutomaton.removeTransition(outStates[i], outArcs[i], state);
                        }
                    }
                }
                outStates = reverseAutomaton.getNextStates(state);
                if (outStates != null && outStates.length > 0) {
                    // outArcs[i] is the arc of outStates[i]; both are copied from the same row.
                    outArcs = reverseAutomaton.getArcs(state);
                    for (int i = 0; i < outStates.length; i++) {
                        if (!removedStates.contains(new Integer(outStates[i]))) {
                            //remove pointer
                            removeTransition(outStates[i], outArcs[i], state);
                        }
                    }
                }
                removeState(state);
            }
        }
    }
    
    /**
     * Removes the first transition going from begin state to end state.
     * If transition exists, it is removed, it is automatically removed from reverse pointers.
     * @param begin State from which the transition starts.
     * @param end End state of the transition.
     * @return True if transition existed.
     */
    public boolean removeTransition(int begin, int end)
    {
        int[] states = this.states[begin];
        if (states == null || states[0] == 0)
            return false;
        
        // The reverse automaton drops its first edge from end to begin, whatever its arc.
        if (reverseAutomaton != null)
            reverseAutomaton.removeTransition(end, begin);
        
        if (states[0] == 1)
        {
            if (states[1] == end)
            {
                states[0] = 0;
                return true;
            }
            return false;
        }
        
        for (int i = 1; i < states[0] + 1; i++)
        {
            if (states[i] == end)
            {//this state is target so remove exactly this arc
                arcs[begin] = remArcEntry(arcs[begin], i, states[0]);
                this.states[begin] = remStateEntry(this.states[begin], i, states[0]);
                this.states[begin][0]--;
                return true;
            }
        }
        return false;
    }
    
    public void removeAllTransitions(int begin, char arc)
    {
        int nStates = states[begin][0];
        int posFirst = findFirstArc(arcs[begin], arc, nStates);
        if (posFirst == -1)
            return;
        int posLast = findLastArc(arcs[begin], arc, nStates);
        
        if (reverseAutomaton != null) {
            for (int i = posFirst; i <= posLast; i++) {
                reverseAutomaton.removeTransition(states[begin][i], arc, begin);
            }
        }
                
        if (posFirst == posLast) {
            //just single
            arcs[begin] = remArcEntry(arcs[begin], posFirst, nStates);
            states[begin] = remStateEntry(states[begin], posFirst, nStates);
            states[begin][0]--;
        }
        else {
            // nStates - (posLast - posFirst) - 1 is the number of transitions left after removing
            // the whole run of equal arcs.
            if (nStates - (posLast - posFirst) - 1 == 0) {
                //remove all in transition
                states[begin][0] = 0;
            }
            else {            
                //copy the rest down over the removed transitions
                 if (posLast < nStates) { //we are not reading empty space
                    // Copies entries posLast+1..nStates down to posFirst. With nStates 5, posFirst
                    // 2 and posLast 3 this moves two entries and leaves a count of 3.
                    System.arraycopy(states[begin], posLast + 1, states[begin], posFirst, nStates - posLast);
                    System.arraycopy(arcs[begin], posLast + 1, arcs[begin], posFirst, nStates - posLast);
                 }
                states[begin][0] = nStates - (posLast - posFirst) - 1;
            }
            int neededLength = states[begin][0] + Math.max(10, states[begin][0] * expandParam1 / expandParam2) - 1;
            if (states[begin].length > neededLength + 20) {
                //resize the array - trim it down
                char[] newArcs = new char[neededLength];
                int[] newStates = new int[neededLength];
                System.arraycopy(arcs[begin], 0, newArcs, 0, states[begin][0] + 1);
                System.arraycopy(states[begin], 0, newStates, 0, states[begin][0] + 1);
                arcs[begin] = newArcs;
                states[begin] = newStates;
            }
        }
    }
    
    /**
     * Creates a single state.
     * @return Id of the new state.
     */
    public int createState()
    {
        return createState(1)[0];
    }
    
    /**
     * @param nStates
     */
    public int[] createState(int nStates)
    {
        // The reverse automaton is indexed by the same state ids, so it is given the same number
        // of new slots.
        if (reverseAutomaton != null)
            reverseAutomaton.createState(nStates);
        
        // Makes room for nStates slots, counting holes as free, so the appends below never run
        // past the outer arrays.
        ensureCanAdd(nStates);
        int[] result = new int[nStates];
        int curr = 0;
        //use space if any
        if (holesCount > 0)
        {
            // Holes are found by a null row and refilled in ascending id order before any slot is
            // appended at length.
            for (int i = 0; i < length; i++)
            {//find all free spaces in array
                if (arcs[i] == null)
                {
                    initState(i);
                    holesCount--;
                    result[curr++] = i;
                    if (curr == nStates)
                        return result;
                    if (holesCount == 0)
                        break;
                }
            }
        }
        for (;curr < nStates; curr++)
            result[curr] = initState(length++);
        return result;
    }
    
    /**
     * Removes state and returns it to holes
     * @param state
     */
    public void removeState(int state)
    {
        // A null row marks a hole, and createState and every scan test for it. finals is left as
        // is and is reset by initState when the slot is reused.
        states[state] = null;
        arcs[state] = null;
        holesCount++;
        // Transitions from other states that point to this one are not removed here; redirect,
        // removeStates and removeStateSecure take care of those.
        if (!(reverseAutomaton == null))
        {//remove pointers into this state
            reverseAutomaton.removeState(state);            
        }
        returnObjects.remove(new Integer(state));
    }
    
    public int cloneState(int state) {
        int newState = createState();
        if (states[state][0] > 0) {
            //copy transition tables
            if (states[newState].length < states[state][0] + 1) {
                states[newState] = new int[states[state][0] + 1];
                arcs[newState] = new char[states[state][0] + 1];
            }
            // Copying from index 0 brings the transition count along with the transitions.
            System.arraycopy(states[state], 0, states[newState], 0, states[state][0] + 1);
            System.arraycopy(arcs[state], 0, arcs[newState], 0, states[state][0] + 1);
            if (reverseAutomaton != null)
                for (int i = 1; i <= states[newState][0]; i++) {
                    reverseAutomaton.addTransition(states[newState][i], arcs[newState][i], newState);
                }
        }
        return newState;
    }
    
    public boolean isFinal(int state)
    {
        return finals[state];
    }
    
    public void setFinal(int state, boolean F)
    {
        finals[state] = F;
    }
    
    public Object setReturnObject(int state, Object o)
    {
        // Returns the previous object of the state, or null.
        return returnObjects.put(new Integer(state), o);
    }
    
    public Object clearReturnObject(int state)
    {
        return returnObjects.remove(new Integer(state));
    }
    
    public Set getFinalStates() {
        // length / 10 is only an initial capacity hint.
        HashSet result = new HashSet(length / 10);
        
        for (int i = 0; i < length; i++) {
            if (states[i] != null) {
                if (finals[i]) result.add(new Integer(i));
            }
        }
        return result;    
    }
    
    public Set getNonFinalStates() {
        HashSet result = new HashSet(length);
        
        for (int i = 0; i < length; i++) {
            if (arcs[i] != null) {
                if (!finals[i]) result.add(new Integer(i));
            }
        }
        return result;    
    }
    
    
    /**
     * Create a new automaton as copy of given one in an existing automaton. Does not invalidate any object
     * @param automaton automaton to copy
     * @return map between IDs of states in given automaton (old) and in this one (new).
     */
    public int[] adoptFDA(Automaton automaton) {
        if (automaton == null) return null;
        AbstractAutomaton automobil = (AbstractAutomaton)automaton;
        
        int[][] oldStates = automobil.getStates();
        char[][] oldArcs = automobil.getArcs();        
        // New ids come back holes first in ascending order, then appended ones. Old states are
        // matched to them in ascending old id, so oldIDs maps each old id to its new id and each
        // hole to -1.
        int[] newSpace = createState(automobil.getStatesCount());
        int freeArea = 0;
        // Sized by the other automaton's outer capacity, not its length. Unused tail slots have
        // null rows and map to -1.
        int[] oldIDs = new int[oldArcs.length];
        for (int i = 0; i < oldIDs.length; i++) { //find id of old state in the new automaton
            if (oldArcs[i] == null) oldIDs[i] = -1;
            else oldIDs[i] = newSpace[freeArea++]; 
        }
        
        //insert all info about states from automobil
        for (int i = 0; i < oldStates.length; i++) {
            if (oldArcs[i] == null) continue; //state does not exist
            int myself = oldIDs[i];
            char[] arc = oldArcs[i]; 
            int[] states = oldStates[i];
            if (states[0] > 0) { //there are transitions to be added
                if (states[0] + 1 > this.arcs[myself].length) {//rewrite
                    this.arcs[myself] = new char[states[0] + 1];
                    this.states[myself] = new int[states[0] + 1];
                }
                //fast copy of arcs
                System.arraycopy(arc, 0, this.arcs[myself], 0, states[0] + 1);
                //fast copy of desired states
                int[] myStates = this.states[myself];
                myStates[0] = states[0];
                for (int k = 1; k < states[0] + 1; k++) {
                    // Targets are renumbered into this automaton's ids.
                    myStates[k] = oldIDs[states[k]]; //we dont care about other's numbers
                }
                
                //insert info about tfsaPointers
                if (reverseAutomaton != null)
                    for (int k = 1; k <= myStates[0]; k++) {
                        reverseAutomaton.addTransition(myStates[k], 
                                this.arcs[myself][k], 
                                myself);
                    }
            }
             
            //insert info about whether the state is final or not
            if (automobil.isFinal(i)) {
                // Return objects are copied only for final states. The root state of this
                // automaton is left unchanged.
                setFinal(myself, true);
                Object val = automobil.getReturnObject(i);
                if (val != null) setReturnObject(myself, val);
            }                
        }
        return oldIDs;
    }
    
    /**
     * Get number of states including root state.
     */
    protected int getStatesCount()
    {
        return length - holesCount;
    }

    protected int initState(int state)
    {
        // Capacity 5 holds four transitions, since slot 0 of states keeps the count and slot 0 of
        // arcs is unused.
        arcs[state] = new char[5];
        states[state] = new int[5];
        states[state][0] = 0; //no transition
        finals[state] = false;
        return state;
    }
    
    private void ensureCanAdd(int expectedChange)
    { //deleting increment holesCount
        // Free slots are the unused tail plus the holes. If there are too few, the outer arrays
        // grow by the shortfall plus 50: capacity 50, length 50, no holes and 3 requested gives
        // 103. Inner rows are carried over by reference.
        int spaces = arcs.length - length + holesCount;
        expectedChange = spaces - expectedChange;
        if (expectedChange >= 0) return;
        //not have space
        int newLength = arcs.length - expectedChange + 50;
        //expand...
        char[][] oldArcs = arcs;
        int[][] oldStates = states;
        boolean[] oldFinals = finals;
        //is not guaranted all states exist!
        char[][] arcs = new char[newLength][];
        System.arraycopy(oldArcs, 0, arcs, 0, oldArcs.length);
        this.arcs = arcs;
        int[][] stats = new int[arcs.length][];
        System.arraycopy(oldStates, 0, stats, 0, oldStates.length);
        this.states = stats;
        boolean[] finals = new boolean[this.arcs.length];
        System.arraycopy(oldFinals, 0, finals, 0, oldFinals.length);
        this.finals = finals;
    }
    
    /**
     * finds place where to insert a new position into sorted arcs
     */
    private int findInsertPos(char[] arcs, char arc, int statesSize)
    {//interval halving
        int max = statesSize + 1;
        int min = 0;
        
        while (max - min > 1)
        {
            int i = (max + min) / 2;
            if (arcs[i] < arc)
            {
                min = i;
                continue;
            }
            
            max = i;
        }
        return max;
    }
    
    /**
     * Returns the lowest index in 1..statesSize holding arc, or -1. Slot 0 is never examined,
     * because each probe lies strictly between min and max. For arcs _,a,b,b,c and b it returns 2.
     */
    private int findFirstArc(char[] arcs, char arc, int statesSize) {
        int max = statesSize+1;
        int min = 0;
        
        while (max - min > 1)
        {
            int i = (max + min) / 2;
            if (arcs[i] < arc)
            {
                min = i;
                continue;
            }
            
            max = i;
        }
        if (max == statesSize + 1 || arcs[max] != arc) return -1;
        return max;
    }
    
    
    /**
     * Returns the highest index holding arc, or -1. If min stays 0, every arc is greater. For arcs
     * _,a,b,b,c and b it returns 3.
     */
    private int findLastArc(char[] arcs, char arc, int statesSize) {
        int max = statesSize+1;
        int min = 0;
        
        while (max - min > 1)
        {
            int i = (max + min) / 2;
            if (arcs[i] > arc)
            {
                max = i;
                continue;
            }
            
            min = i;
        }
        if (min == 0 || arcs[min] != arc) return -1;
        return min;
    }
    
    /**
     * Remove an entry in the array of known arcs.
     * @param arr Array of arcs to operate.
     * @param position Position of arc to be removed
     * @param statesSize Number of transitions stored in the array.
     * @return The array with the entry removed, possibly trimmed.
     */
    private char[] remArcEntry(char[] arr, int position, int statesSize)
    {
        if (position < statesSize)
        {
            System.arraycopy(arr, position + 1, arr, position, statesSize - position);
        }

        // This trim rule is shared with removeAllTransitions. Needed capacity is count + max(10,
        // count / 2) - 1, and the row is shrunk only when it is more than 20 slots bigger, so
        // small rows are never reallocated. With count 4 that is 13, so only rows longer than 33
        // shrink.
        int neededLength = statesSize + Math.max(10, statesSize * expandParam1 / expandParam2) - 1;
        if (arr.length > neededLength + 20)
        {
            //resize the array
            char[] newArcs = new char[neededLength];
            // After the shift the remaining entries occupy slots 0..statesSize-1, which is slot 0
            // plus one transition fewer, so statesSize entries are copied.
            System.arraycopy(arr, 0, newArcs, 0, statesSize);
            return newArcs;
        }
        return arr;
    }

    private int[] remStateEntry(int[] arr, int position, int statesSize)
    {
        if (position < statesSize)
        {
            System.arraycopy(arr, position + 1, arr, position, statesSize - position);
        }
        int neededLength = statesSize + Math.max(10, statesSize * expandParam1 / expandParam2) - 1;
        if (arr.length > neededLength + 20)
        {
            //resize the array
            int[] newStates = new int[neededLength];
            System.arraycopy(arr, 0, newStates, 0, statesSize);
            return newStates;
        }
        return arr;
    }
    
    /**
     * Gives access to internal arrays holding states. Rather for debug and
     * visualisation purpose.
     * 
     * @return int[by state][by count] - first entry is number of outgoing transitions from the state
     */
    public int[][] getStates() {
        return states;
    }
    
    /**
     * Gives access to internal arrays holding arcs. Rather for debug and
     * visualisation purpose.
     * returns with protected because under some circumstances it can return
     * as if arrays of states and arcs were bigger.
     * @return char[by state][by transition] - arcs of outgoing transitions from the state
     */
    protected char[][] getArcs() {
        return arcs;
    }
    
    public String toString()
    {
        StringBuffer res = new StringBuffer(length * 20);
        res.append("Starting from "+rootState+"\n");
        for (int i = 0; i < length; i++)
        {
            int[] out = states[i];
            char[] arS = arcs[i];
            if (arS == null)
                continue;
            res.append("State "+i+": ");
            if (finals[i])
            {
                Object retObj = getReturnObject(i);
                if (retObj == null)
                    res.append("final and returns " + retObj);
                else
                    res.append("final and returns "+retObj.toString());
            }
            res.append("\n");
            if (out[0] == 0)
                res.append("<no transitions>\n");
            else
            for (int j = 1; j < out[0]+1; j++)
            {
                res.append("With "+arS[j]+"("+(int)arS[j]+") to "+out[j]+'\n');
            }
        }
        return res.toString();
    }
    
    private String testDeterm()
    {
        StringBuffer res = new StringBuffer(length * 20);
        res.append("Consistency check:\n");
        boolean[] ignoredStates = new boolean[states.length];
        Arrays.fill(ignoredStates, false);
        int bad = 0;
        int arcsFound = 0;
        int dead = 0;
        for (int i = 0; i < arcs.length; i++)
        {
            if (arcs[i] == null)
                continue; //its not state
            arcsFound++;
            if (states[i][0] == 0)
            {
                if (!isFinal(i))
                    dead++;
                continue; //no other information are available for state with no transitions going out
            }
            else
                for (int j = 1; j <= states[i][0]; j++) {                    
                    //is the current arc unique?
                    if (j < states[i][0] && arcs[i][j] == arcs[i][j + 1]) {
                        bad++;
                        System.out.println("Not deterministic point "+i+" arc: " +arcs[i][j]);
                    }
                    ignoredStates[states[i][j]] = true;
                }
            if (bad > 10)
                break;
        }
        //finding dead structures thx to ignoredStates - reversing                
        int nonFinalIsolated = 0;
        for (int i = 0; i < ignoredStates.length; i++) {
            if (ignoredStates[i] == false && arcs[i] != null && i != getRootState())
                nonFinalIsolated++;
        }
        return res.append("Tested states: "+arcsFound+"  Bad:"+bad+" Zadyneni"+dead+" Unreached:"+nonFinalIsolated).toString();
    }
    
    /**
     * Redirects transition stemming from state specified by arc given. 
     * If transition does not exist, it does nothing.
     * is prepared to be called multiple times in spite of it is not efficient.
     * @param begin begin state of transition to redirect
     * @param arc arc of transition to redirect
     * @param newEnd new end state of redirected transition
     */
    public void redirectTransition(int begin, char arc, int newEnd) {
        // Only the first transition with this arc is redirected.
        int pos = findFirstArc(arcs[begin], arc, states[begin][0]);
        if (pos == -1) return;
        //redirecting the pointer
        int oldEnd = states[begin][pos];
        states[begin][pos] = newEnd;
        if (reverseAutomaton != null) {
          //update reverse pointers
            reverseAutomaton.removeTransition(oldEnd, arc, begin);
            reverseAutomaton.addTransition(newEnd, arc, begin);
        }
    }
    
    
    
    /**
     * @param state
     * @return True if nobody point to the state specified.
     */
    public boolean isUnreachable(int state) {
        return getInTransitionsCount(state) == 0;
    }
    
    
    /**
     *  Returns the count of incoming transitions. It uses reverse pointers. 
     */
    public int getInTransitionsCount(int state) {
        // The reverse row of a state lists its incoming transitions, so its count is the number of
        // transitions into the state.
        if (reverseAutomaton == null) throw new Error("Invalid automaton usage! Method applies only to dictionary.");
        return reverseAutomaton.getArcsCount(state);
    }
    
    /**
     * Gives states which point to the state specified. This information is from reverse pointers
     * @param state Pointed-to state.
     * @return Returns refering states.
     */
    public int[] getReferingStates(int state) {
        if (reverseAutomaton == null) throw new Error("Invalid automaton usage! Method applies only to dictionary.");
        return reverseAutomaton.getNextStates(state);
    }
    
    /**
     * @see #getReferingStates(int)
     */
    public int[] getReferingStates(int state, char arc) {
        if (reverseAutomaton == null) throw new Error("Invalid automaton usage! Method applies only to dictionary.");
        return reverseAutomaton.getNextStates(state, arc);
    }
    
    /* Gives arcs which are used to refer to the specified state. This information is from reverse pointers
     * @param state Pointed-to state.
     * @return Returns refering arcs.
     */
    public char[] getReferingArcs(int state) {
        if (reverseAutomaton == null) throw new Error("Invalid automaton usage! Method applies only to dictionary.");
        return reverseAutomaton.getArcs(state);        
    }
    
    /**
     * Redirect all arcs going to "state" so that they go to "newState".
     * It means that "state" can be completely erased.
     * It operates with state with empty list of outgoing transitions.
     * Although state used to be pointed-to, it migh have some return object.
     * @param state State which is going to be erased.
     * @param newState To this state redirect all pointers refering to "state". 
     */
    public void redirect(int state, int newState) {
        if (reverseAutomaton == null) throw new Error("Invalid automaton usage! Method applies only to dictionary.");
        //we can't use states while they can change even in redirectTransition
        int[] uses = getReferingStates(state);
        char[] arcs = getReferingArcs(state);
        // arcs[i] belongs to uses[i], since both come from the same reverse row. After the loop
        // nothing points to state any more, and removeStateSecure drops the back pointers of its
        // outgoing transitions.
        for (int i = 0; i < uses.length; i++) {
            redirectTransition(uses[i], arcs[i], newState);
        }
        //after this state is ready for deletion
        removeStateSecure(state);
    }
    
    /**
     * State should have empty list of outgoing transitions. Else, call removeStates(Set).
     * @param state
     */
    public void removeStateSecure(int state) {
        // Back pointers held by the targets of this state's outgoing transitions are removed
        // before the row is discarded. A state that is already a hole is skipped.
        if (reverseAutomaton != null) {
            if (states[state] == null) return;
            for (int i = 1; i <= states[state][0]; i++) //just work with transition data for this state
                reverseAutomaton.removeTransition(states[state][i], arcs[state][i], state);
        }
        removeState(state);
    }
    
    public Object getReturnObject(int state) {
        return returnObjects.get(new Integer(state));
    }

    public void optimizeSpace() {
        for (int i = 0; i < length; i++) {
            if (states[i] == null) continue;
            int count = states[i][0];
            if (states[i].length > count + 1) {
                int[] newStates = new int[count + 1];
                System.arraycopy(states[i], 0, newStates, 0, count + 1);
                states[i] = newStates;
            }
            if (arcs[i].length > count + 1) {
                char[] newArcs = new char[count + 1];
                System.arraycopy(arcs[i], 0, newArcs, 0, count + 1);
                arcs[i] = newArcs;
            }
        }
        // Rows are cut to exactly count + 1, so the next addTransition on any of them grows the
        // row at once. Without the reverse automaton, the methods that need reverse pointers throw
        // Error from now on.
        reverseAutomaton = null;
    }

    /**
     * Fills the String Buffer with the actual parameters of automaton.
     * Needed for saving the automaton in File like TFSA File.
     */
    public void printInFile(StringBuffer printBuffer) {
        // The section order must match loadFromFile: common line, return objects, finals, states,
        // arcs.
        printCommon(printBuffer);    //root, length, holescount
        printRO(printBuffer);        //return objects
        printFinals(printBuffer);    //IST
        printStates(printBuffer);    //first one is count of target states
        printArcs(printBuffer);
    }
    
    
    
    private void printArcs(StringBuffer printBuffer) {
        for (int i = 0; i < length; i++) {
            if (arcs[i] != null) {
                // Writes count + 1 chars, including the unused slot 0. Holes get no line, and
                // loadArcs reads one line per non-null row.
                for (int j = 0; j < states[i][0] + 1; j++) {
                    printBuffer.append(arcs[i][j]);
                }
                printBuffer.append('\n');
            }
        }                
    }

    private void printStates(StringBuffer printBuffer) {
        for (int i = 0; i < length; i++) {
            if (states[i] == null) {
                // A hole is written as 'n' so that loadStates keeps the slot empty and ids stay
                // unchanged.
                printBuffer.append('n');
                printBuffer.append('\n');
                continue;
            }
            // The whole row capacity is written, not only count + 1 entries. loadStates reads the
            // count first and keeps only count + 1 values.
            for (int j = 0; j < states[i].length; j++) {
                printBuffer.append(states[i][j]);
                printBuffer.append(SEPARATOR);
            }
            // Drops the trailing separator.
            printBuffer.deleteCharAt(printBuffer.length() - 1);
            printBuffer.append('\n');
        }
    }

    private void printFinals(StringBuffer printBuffer) {
        for (int i = 0; i < length; i++) {
            // One char per slot, holes included, so the position in the string is the state id.
            printBuffer.append(finals[i] ? '1' : '0');
        }
        printBuffer.append('\n');
    }

    private void printRO(StringBuffer printBuffer) {
        if (returnObjects == null || returnObjects.size() == 0 
                || returnObjects.keySet().iterator().next().getClass().equals("class java.lang.Integer")) {
            printBuffer.append('\n');
            return;
        }
        for (Iterator ro = returnObjects.keySet().iterator(); ro.hasNext();) {
            Integer key = (Integer)ro.next();
            Object o = returnObjects.get(key);
            printBuffer.append(key.toString());
            printBuffer.append(SEPARATOR);
            printBuffer.append(o.toString());
            printBuffer.append(SEPARATOR);
        }
        printBuffer.deleteCharAt(printBuffer.length() - 1);
        printBuffer.append('\n');
    }

    private void printCommon(StringBuffer printBuffer) {
        // Writes root|length|holesCount on one line.
        printBuffer.append(rootState);
        printBuffer.append(SEPARATOR);
        printBuffer.append(length);
        printBuffer.append(SEPARATOR);
        printBuffer.append(holesCount);
        printBuffer.append('\n');            
    }
    
    
    /**
     * Initialization of automaton, this method will initialize some parameter of Automaton
     */
    public void loadFromFile(int[] posFile, String sourceString) {
        String actual = null;
        // posFile is passed to every read, so the sections are consumed in the order printInFile
        // wrote them.
        actual = TFSAAutomatLoader.getNext(posFile, sourceString); //root, length, holescount
        loadCommon(actual);
        actual = TFSAAutomatLoader.getNext(posFile, sourceString); //return objects
        loadRO(actual);
        actual = TFSAAutomatLoader.getNext(posFile, sourceString); //IST
        loadFinals(actual);        
        loadStates(posFile, sourceString); //first one is count of target states
        loadArcs(posFile, sourceString);
    }
    
    private void loadArcs(int[] posFile, String sourceString) {
        // Sized from states, so this must run after loadStates.
        arcs = new char[states.length][];
        for (int pos = 0; pos < states.length; pos++){
            if (states[pos] != null) {
                String arcString = null;
                int numTrans = states[pos][0];
                arcs[pos] = new char[numTrans + 1];                
                arcString = TFSAAutomatLoader.getNext(posFile, sourceString);
                for (int i = 0; i < numTrans + 1; i++){
                    arcs[pos][i] = arcString.charAt(i);
                }                
            }
        }
    }

    private void loadStates(int[] posFile, String sourceString) {
        String actual;
        // Uses length from loadCommon, so the outer arrays have exactly length slots afterwards.
        // The next createState that needs an append grows them through ensureCanAdd.
        states = new int[length][];
        String subString = null;
        for (int pos = 0; pos < length ; pos++) {
            //substate is word with target states separated by SEPARATOR
            subString = TFSAAutomatLoader.getNext(posFile, sourceString);
            if (subString.charAt(0) == 'n') continue;
            int[] blindPos= new int[]{0};
            actual = TFSAAutomatLoader.getNextSep(blindPos, subString);
            int count = Integer.parseInt(actual);
            states[pos] = new int[count + 1];
            states[pos][0] = count;
            for (int i = 1; i <= count; i++) {
                actual = TFSAAutomatLoader.getNextSep(blindPos, subString);
                // If the line has fewer targets than its count, the remaining entries stay 0.
                if (actual == null) break;
                states[pos][i] = Integer.parseInt(actual);
            }
        }
    }

    private void loadFinals(String ist) {
        finals = new boolean[length];
        for (int i = 0; i < ist.length(); i++) {
            finals[i] = ist.charAt(i) == '1';
        }
    }

    private void loadCommon(String stKolRHC) {
        int[] blindPos = new int[]{0};
        rootState = Integer.parseInt(TFSAAutomatLoader.getNextSep(blindPos, stKolRHC));
        length = Integer.parseInt(TFSAAutomatLoader.getNextSep(blindPos, stKolRHC));
        holesCount = Integer.parseInt(TFSAAutomatLoader.getNextSep(blindPos, stKolRHC));
    }
    
    private void loadRO(String ro) {
        //is it empty line? - no return objects
        if (ro.length() == 0)
            return;
        int[] posWord = {0};
        String rowObject = null;
        String key = null;
        Integer intKey = null;
        while (true){
            key = TFSAAutomatLoader.getNextSep(posWord,ro);
            if (!(key != null)) break;
            rowObject = TFSAAutomatLoader.getNextSep(posWord,ro);
            intKey = new Integer(Integer.parseInt(key));
            // Values are loaded as the strings written by printRO, whatever type they had when
            // saved. Entries already in returnObjects are kept.
            returnObjects.put(intKey, rowObject);
        }
    }  
    
}
