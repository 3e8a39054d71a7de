package clark.fa.execute;

import clark.fa.MatrixEx;
import clark.fa.builder.Automaton;

import java.util.Hashtable;
import java.util.LinkedList;

/**
* Simple class for executor of different types of 'words'.
*/
public class AbstractWordExecutor {
    /**
    * Executes abstract word on provided words
    * @param  words words array
    * @param  forward direction of words checking (forward or backward)
    * @param  longest longest or shortest matching (greedy or lazy)
    * @param  consume forced moving
    * @param  allowEnd flag to allow word's automaton to match end
    * @param  allowPartial flag to allow the start position to be moved over filtered words
    * @param  collect states collecting flag
    * @param  pending to collect states
    * @param  begin lower bound of the words array scanning
    * @param  end upper bound of the words array scanning
    */
    public static StateComposition execute(AbstractWord[] words, boolean forward, boolean longest, 
                                        boolean consume, boolean allowEnd, boolean allowPartial, boolean collect, 
                                        LinkedList pending, int begin, int end) {
        StateComposition sc = (StateComposition)pending.removeLast();
        Hashtable variables = sc.variables;
        int inStart = sc.index;
        int[] pair = new int[] {sc.place, sc.index, sc.inIndex[0], sc.inIndex[1]};
        Automaton fa = sc.fa;
        int place = sc.place;
        int step = 1;
        MatrixEx clarkMatrix = new MatrixEx(fa);
        clarkMatrix.setState(sc.state);

        int top = end;
        if (!forward) {
            step = -1;
            top = begin;
        }

        int maxState = -1;
        int matched = -1;

        int[] pos = new int[] {inStart}; // current position in words
        int maxPos = -1;

        if (!sc.isVariable) {
            skipFiltered(step, pos, top, words);
        
	        if (consume) {
                // reached the end of the list - so we can not go any further
                if (pos[0] == top) {
                    // but if last word in word automaton is equal to an
                    // end mark - last move is forced!
                    if (allowEnd) {
                        int state = clarkMatrix.canMove('\u0005');
                        if (state != -1) {
                            return new StateComposition(fa, inStart, state, (Hashtable)variables.clone(), place); 
                        }
                    }
                    return null;
                }

                // get a try for next element
                matched = words[pos[0]].move(forward, clarkMatrix, variables, pair, pending);
                if (matched == -1) {
                    return null;
                }
                clarkMatrix.setState(matched);
                pos[0] += step;
                pair[1] = pos[0];
                pair[2] = -1;
                pair[3] = -1;
            } else if (!allowPartial) {
                if (pos[0] != inStart) {
                    return null;
                }
            }
        }
        
        matched = pos[0];

        int state = clarkMatrix.getState();
        while (state != -1 && pos[0] != top) {
            if (clarkMatrix.isFinal()) {
                maxPos = pos[0];
                maxState = clarkMatrix.getState();
                if (collect) {
                    pending.add(new StateComposition(fa, pos[0], clarkMatrix.getState(), (Hashtable)variables.clone(), place));
                }
                if (!longest) {
                    break;
                }
            }

            skipFiltered(step, pos, top, words);
           
            if (pos[0] == top) {
                break;
            }
            AbstractWord word = words[pos[0]];

            state = word.move(forward, clarkMatrix, variables, pair, pending);
            clarkMatrix.setState(state);
            pos[0] += step;
            matched = pos[0];
            if (state != -1) {
                pair[1] = pos[0];
                pair[2] = -1;
                pair[3] = -1;
            }
        }

        if (pos[0] == top && clarkMatrix.getState() != -1) {
            if (clarkMatrix.isFinal()) {
                maxPos = pos[0];
                maxState = clarkMatrix.getState();
                if (collect) {
                    pending.add(new StateComposition(fa, matched, clarkMatrix.getState(), (Hashtable)variables.clone(), place));
                }
            } else if (allowEnd) {
                state = clarkMatrix.canMove('\u0005');
                clarkMatrix.setState(state);
                if (state != -1 && clarkMatrix.isFinal()) {                
                    maxState = clarkMatrix.getState();
                    maxPos = matched;
                    if (collect) {
                        pending.add(new StateComposition(fa, matched, clarkMatrix.getState(), (Hashtable)variables.clone(), place));
                    }
                }
            }
        }

        StateComposition ret = null;
        if (collect && pending.size() > 0) {
            ret = (StateComposition)pending.getLast();
        }

        if (maxState == -1 && (ret == null || ret.isVariable || ret.place != pair[0])) {
            return null;
        } else {
            if (collect) {
                if (ret == null || ret.isVariable || ret.place != pair[0]) {
                    return null;
                } else {
                    return (StateComposition)pending.removeLast();
                }
            } else {
                return new StateComposition(fa, maxPos, maxState, (Hashtable)variables.clone(), place);
            }
        }
    }

    /**
    * Skips all filtered words to avoid them in execution
    * @param  step defines moving direction
    * @param  pos position where to start
    * @param  top of the array scanning (could be zero when moving backward)
    * @param  words array 
    */
    private static void skipFiltered(int step, int[] pos, int top, AbstractWord[] words) {
        while(pos[0] != top && words[pos[0]].isFiltered()) {
            pos[0] += step;
        }
    }
}
