package clark.tfsa;

import clark.fa.MatrixEx;
import clark.fa.StringEnhancer;
import clark.fa.execute.AbstractWord;
import clark.fa.execute.AbstractWordExecutor;
import clark.fa.execute.SegmentRec;
import clark.fa.execute.StateComposition;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Vector;

public class TripleFSAEngine {
    private int matchMode;
    private int matchB;
    private boolean prefBool;
    private boolean leftIsFirst;
    private boolean bodyBool;
    private boolean sufBool;
    private boolean longContext;
    private boolean shortContext;
    private int beg;
    private int length;
    private AbstractWord[] word;
    private MatrixEx[] root;
    int start;
    private boolean enableBacktrackRecording = false;
    private Vector backtrackSegments = null;
    public static final StringEnhancer se = new TagAndTokenStringEnhancer();

    public TripleFSAEngine(int matchMode, int matchB, boolean prefBool,
                           boolean sufBool, MatrixEx[] root) {
        this.resetValue(matchMode, matchB, prefBool, sufBool, root);
    }

    public void resetValue(int matchMode, int matchB, boolean prefBool,
                           boolean sufBool, MatrixEx[] root) {
        this.matchMode = matchMode;
        this.matchB = matchB;
        this.prefBool = prefBool;
        this.sufBool = sufBool;
        this.root = root;

        bodyBool = this.matchB == 0 ||
            this.matchB == 3;
        leftIsFirst = this.matchMode % 2 == 0;
        longContext = (this.matchMode == 2 && prefBool) ||
            (this.matchMode == 3 && sufBool);
        shortContext = (this.matchMode == 2 && !prefBool) ||
            (this.matchMode == 3 && !sufBool);
    }

    /**
     * @param word       the words to match against
     * @param start      start from the first token of current sentence
     * @param pos        begin position
     * @param length     the length passed on to the executor
     * @param matchIndex receives the end index of the match
     * @return the expanded result, or null if nothing matched
     */
    public String tripleMatch(AbstractWord[] word, int start, int pos,
                              int length, int[] matchIndex) {
        beg = pos - 1;
        this.length = length;
        this.word = word;
        this.start = start;
        boolean isFirst = true;
        Hashtable tempHT = new Hashtable();
        LinkedList acceptWords = new LinkedList();
        MatrixEx m_C = root[0].reproduceRoot();

        acceptWords.add(new StateComposition(root[0].getFA(),
                                             this.start, root[0].getState(),
                                             tempHT, 0));

        while (acceptWords.size() != 0) {
            StateComposition tempComposition = (StateComposition) acceptWords.
                getLast();
            if (tempComposition.index == this.word.length &&
                matchB == 2
                ) { // Last one return null!
                return null;
            }

            if (isFirst == false && tempComposition.isVariable == false &&
                matchB != 2) {
                acceptWords.removeLast();
            }
            else {
                tempComposition = AbstractWordExecutor.execute(word, true,
                    bodyBool, isFirst == false,
                    false, false, matchB == 3, acceptWords, pos, length);
                if (tempComposition == null) {
                    if (acceptWords.size() > 0) {
                        acceptWords.removeLast();
                    }
                    continue;
                }
                else if (matchB == 2) {
                    acceptWords.add(tempComposition);
                }
            }

            isFirst = false;

            m_C.setState(tempComposition.state);
            String maybePredEntity = m_C.getReturnObject().toString();

            String str = null;
            Hashtable contextVar = new Hashtable();

            if (leftIsFirst) {
                str = this.matchLeftContext(tempComposition, maybePredEntity,
                                            new LinkedList(), contextVar);
            }
            else {
                str = this.matchRightContext(tempComposition, maybePredEntity,
                                             acceptWords, contextVar);
            }
            Hashtable table = prepareVariable(contextVar);
            if (str != null) {
                if (enableBacktrackRecording) {
                    this.recordBacktrackSegment(this.start, tempComposition.index,
                                                expandVariables(table, str));
                    continue;
                }
                matchIndex[0] = tempComposition.index;
                return expandVariables(table, str);
            }
        }
        return null;
    }

    private Hashtable prepareVariable(Hashtable hash) {
        int end = -1;
        StringBuffer str = null;
        Boolean boolEntity = null;
        Hashtable newTable = new Hashtable();

        Enumeration it = hash.keys();
        while (it.hasMoreElements()) {
            Character c = (Character) it.nextElement();
            boolEntity = (Boolean) this.root[0].getFA().getHTVarMatch().get(c);
            str = (StringBuffer) hash.get(c);
            if (!boolEntity.booleanValue()) {
                // Cut at the first end marker
                end = str.indexOf("\u000f");
                newTable.put(c, str.substring(0, end));
            }
            else {
                // Cut at the last end marker and drop the inner markers
                end = str.lastIndexOf("\u000f");
                newTable.put(c, filter(str.substring(0, end)));
            }
        }
        return newTable;
    }

    private StringBuffer filter(String str) {
        StringBuffer newStr = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c != '\u000b' && c != '\u000f') {
                newStr.append(c);
            }
        }
        return newStr;
    }

    public String matchLeftContext(StateComposition comp, String maybePredEntity,
                                   LinkedList acceptWords, Hashtable nextVar) {
        boolean isFirst = true;

        Hashtable currentVar = comp.variables;
        MatrixEx m_LC = root[1].reproduce();
        m_LC.setState(m_LC.canMove(maybePredEntity, '\u0003',
                                   '\u0006'));
        acceptWords.add(new StateComposition(m_LC.getFA(), this.start - 1,
                                             m_LC.getState(), currentVar, 1));
        while (acceptWords.size() != 0) {
            StateComposition tempComposition = (StateComposition) acceptWords.
                getLast();
            if (tempComposition.place != 1) {
                break;
            }
            if (isFirst == false && shortContext == false &&
                tempComposition.isVariable == false) {
                acceptWords.removeLast();
            }
            else {
                tempComposition = AbstractWordExecutor.execute(word, false,
                    this.prefBool,
                    isFirst == false,
                    true, true,
                    longContext, acceptWords, beg, length);
                if (tempComposition == null) {
                    return null;
                }
                else if (shortContext) {
                    acceptWords.add(tempComposition);
                }
            }

            isFirst = false;

            currentVar.clear();
            currentVar.putAll(tempComposition.variables);

            m_LC.setFA(root[1].getFA());
            m_LC.setState(tempComposition.state);
            maybePredEntity = m_LC.getReturnObject().toString();

            // move on from the left context to the right context
            m_LC.setFA(root[2].getFA());
            m_LC.setState(m_LC.canMove(maybePredEntity, '\u0003',
                                       '\u0006'));
            acceptWords.add(new StateComposition(m_LC.getFA(), comp.index,
                                                 m_LC.getState(), currentVar, 2));

            tempComposition = AbstractWordExecutor.execute(word, true,
                this.sufBool, false,
                true, true, false, acceptWords, beg, length);

            while (tempComposition == null && acceptWords.size() != 0 &&
                   ( (StateComposition) acceptWords.getLast()).place ==
                   2) {
                tempComposition = AbstractWordExecutor.execute(word, true,
                    this.sufBool,
                    false,
                    true, true, false, acceptWords, beg, length);
            }
            if (tempComposition != null) {
                m_LC.setState(tempComposition.state);
                nextVar.putAll(tempComposition.variables);
                return (String) m_LC.getReturnObject();
            }
        }

        return null;
    }

    public String matchRightContext(StateComposition comp, String maybePredEntity,
                                    LinkedList acceptWord, Hashtable nextVar) {
        boolean isFirst = true;

        Hashtable currentVar = comp.variables;
        MatrixEx m_RC = root[2].reproduce();
        m_RC.setState(root[2].canMove(maybePredEntity, '\u0003',
                                      '\u0006'));
        acceptWord.add(new StateComposition(m_RC.getFA(), comp.index,
                                            m_RC.getState(), currentVar, 2));

        while (acceptWord.size() != 0) {
            StateComposition tempComposition = (StateComposition) acceptWord.
                getLast();
            if (tempComposition.place != 2) {
                break;
            }
            if (isFirst == false &&
                tempComposition.isVariable == false &&
                this.shortContext == false) {
                acceptWord.removeLast();
            }
            else {
                tempComposition = AbstractWordExecutor.execute(word, true,
                    this.sufBool,
                    isFirst == false,
                    true, true,
                    longContext, acceptWord, beg, length);
                if (tempComposition == null) {
                    return null;
                }
                else if (this.shortContext) {
                    acceptWord.add(tempComposition);
                }
            }

            isFirst = false;

            currentVar.clear();
            currentVar.putAll(tempComposition.variables);

            m_RC.setFA(root[2].getFA());
            m_RC.setState(tempComposition.state);
            maybePredEntity = m_RC.getReturnObject().toString();

            // move on from the right context to the left context
            m_RC.setFA(root[1].getFA());
            m_RC.setState(m_RC.canMove(maybePredEntity, '\u0003',
                                       '\u0006'));
            acceptWord.add(new StateComposition(m_RC.getFA(), this.start - 1,
                                                m_RC.getState(), currentVar, 1));

            tempComposition = AbstractWordExecutor.execute(word, false,
                this.prefBool, false,
                true, true, false, acceptWord, beg, length);

            while (tempComposition == null && acceptWord.size() != 0 &&
                   ( (StateComposition) acceptWord.getLast()).place == 1) {
                tempComposition = AbstractWordExecutor.execute(word, false,
                    this.prefBool,
                    false,
                    true, true, false, acceptWord, beg, length);
            }

            if (tempComposition != null) {
                m_RC.setState(tempComposition.state);
                nextVar.putAll(tempComposition.variables);
                return (String) m_RC.getReturnObject();
            }
        }
        return null;
    }

    private static String expandVariables(Hashtable table, String str) {
        StringBuffer s = new StringBuffer(str.length() + 3);
        int index = 0;
        int old = 0;
        index = str.indexOf('&', old);
        while (index != -1) {
            if (index > 0 && str.charAt(index - 1) == '^') {
                index = str.indexOf('&', index + 1);
                continue;
            }
            if (index + 1 == str.length()) {
                break;
            }
            s = s.append(str.substring(old, index));
            Object o = table.get(new Character(str.charAt(index + 1)));
            if (o != null) {
                s = s.append(o);
            }
            old = index + 2;
            index = str.indexOf('&', old);
        }
        s = s.append(str.substring(old));
        return s.toString();
    }

    public void enableBacktrackRecording() {
        this.enableBacktrackRecording = true;
        this.backtrackSegments = new Vector();
    }

    public boolean isBacktrackRecording() {
        return this.enableBacktrackRecording;
    }

    private void recordBacktrackSegment(int start, int end, String token) {
        SegmentRec seg = new SegmentRec(start, end, token);
        for (int i = 0; i < this.backtrackSegments.size(); ++i) {
            if ( ( (SegmentRec) this.backtrackSegments.get(i)).start > start) {
                this.backtrackSegments.add(i, seg);
                return;
            }
        }
        this.backtrackSegments.add(seg);
    }

    /**
     * Expands the recorded segments into chains of consecutive segments.
     *
     * @return the number of chains produced
     */
    public int produceCombinations() {
        if (this.backtrackSegments.size() == 0) {
            return 0;
        }

        Stack s = new Stack();
        Vector initVec = new Vector();
        initVec.add(this.backtrackSegments.firstElement());
        s.add(initVec);
        Vector combinations = new Vector();
        combinations.add(initVec);

        int firstEnd = ( (SegmentRec) this.backtrackSegments.firstElement()).
            end;
        for (int i = 1; i < this.backtrackSegments.size(); ++i) {
            SegmentRec seg = (SegmentRec) this.backtrackSegments.get(i);
            if (seg.start >= firstEnd) {
                break;
            }
            Vector vec = new Vector();
            vec.add(seg);
            s.add(vec);
            combinations.add(vec);
            firstEnd = Math.min(firstEnd, seg.end);
        }

        while (s.size() > 0) {
            Vector vec = (Vector) s.pop();
            SegmentRec seg = (SegmentRec) vec.lastElement();
            int end = -1;
            Vector nextVecs = new Vector();
            for (int i = 0; i < this.backtrackSegments.size(); ++i) {
                SegmentRec nextSeg = (SegmentRec) this.backtrackSegments.get(i);
                if (nextSeg.start >= seg.end) {
                    if (end == -1) {
                        end = nextSeg.end;
                    }
                    else if (nextSeg.start >= end) {
                        break;
                    }
                    nextVecs.add(nextSeg);
                    end = Math.min(end, nextSeg.end);
                }
            }
            if (nextVecs.size() > 0) {
                for (int i = 1; i < nextVecs.size(); ++i) {
                    Vector pushVec = (Vector) vec.clone();
                    pushVec.add(nextVecs.get(i));
                    s.push(pushVec);
                    combinations.add(pushVec);
                }
                vec.add(nextVecs.firstElement());
                s.push(vec);
            }
        }
        this.backtrackSegments = combinations;
        return combinations.size();
    }

    public Vector getBacktrackSegments() {
        for (int i = 0; i < this.backtrackSegments.size(); ++i) {
            Vector vec = (Vector) this.backtrackSegments.get(i);
            SegmentRec[] seq = new SegmentRec[vec.size()];
            for (int j = 0; j < seq.length; ++j) {
                seq[j] = (SegmentRec) vec.get(j);
            }
            this.backtrackSegments.setElementAt(seq, i);
        }
        return this.backtrackSegments;
    }

}
