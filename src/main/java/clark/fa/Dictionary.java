/*
 * Maintains a word automaton whose final states carry return objects, editing it in place one word
 * at a time. addWord and removeWord first follow the unshared prefix (states with exactly one
 * incoming transition) and clone any shared states the word passes through, so that edits stay on
 * the word's own path. addWord then either reuses an arc-less final state with the same return
 * object as a shared suffix or builds a fresh tail, and finally merges equivalent states backward
 * along the new path. retObjects records which final states carry each return object so that such
 * suffixes can be found. When setMultiReturnObjects has been called, conflicting return objects
 * for one word are collected into lists under Integer ids instead of raising "Ambiguous
 * categories!".
 */
package clark.fa;

import clark.fa.builder.Automaton;
import clark.tfsa.TFSAAutomatLoader;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class Dictionary extends AbstractAutomaton implements Serializable
{
  /**
   * Maps each return object to an int array of the final states carrying it, filled from index 0
   * and padded with -1; see recordFinalState and excludeFinalState.
   */
  private HashMap retObjects;
  /**
   * One-element counter supplied by setMultiReturnObjects; upcount[0] is the next Integer id for a
   * merged return-object list.
   */
  private int[] upcount = null;
  /**
   * Maps Integer ids to LinkedLists of return objects; while null, a conflicting return object
   * throws instead of being merged.
   */
  private Hashtable multiRetObjects = null;

  public Dictionary()
  {
    super(true);
    retObjects = new HashMap();
  }

  /**
   * tmp receives the whole state path: tmp[0] is the root and tmp[i+1] is the state after char i.
   * A word that is not accepted, or whose end state has no return object, is ignored.
   */
  public void removeWord (String word) throws Exception
  {
    int[] tmp = new int[word.length()+1];
    Object ro = findReturnObject(word,tmp);
    if (ro == null)
      return;
    int[] commonpath = new int[word.length()];
    int[] commonprefix = findCommonPrefix(word,commonpath);
    // The whole word lies in the unshared prefix, so its end state is reached only through this
    // path and can simply stop being final.
    if (commonprefix[1] == word.length() - 1)
    {
      setFinal(commonprefix[0], false);
      clearReturnObject(commonprefix[0]);
      excludeFinalState(commonprefix[0], ro);
    }
    else
    {
      //----- slowest variant---------
      if (isClosedPath(tmp, commonprefix[1] + 2))
      {
        // Past the unshared prefix the path has no branches and ends in an arc-less state, so the
        // tail can be cut off: removeStart backs up over non-final single-arc states to the last
        // point where another word branches off or ends.
        int removeStart = commonprefix[1] + 1;
        while (removeStart > 0)
        {
          if (getArcsCount(tmp[removeStart]) == 1 && !isFinal(tmp[removeStart]))
            removeStart--;
          else break;
        }
        // Cutting this one transition detaches the tail; the loop then deletes the following
        // states that have become unreachable, stopping at the first one that is still reachable.
        removeTransition(tmp[removeStart],word.charAt(removeStart),tmp[removeStart+1]);
        for (int i=removeStart+1; i<tmp.length;i++)
        {
          if (isUnreachable(tmp[i]))
            removeStateSecure(tmp[i]);
          else break;
        }
      }
      else
        proceedByCloning(commonprefix,word,ro,commonpath,true);
    }
  }

  /**
   * An already accepted word only has ro compared with its stored return object: equal means
   * nothing changes, and different either merges into a multi list or throws.
   */
  public void addWord (String word, Object ro) throws Exception
  {
    int max = getNext(getRootState(), word);
    if (max != -1 && isFinal(max))
    {
      if (!ro.equals(getReturnObject(max)))
      {
        if (multiRetObjects != null)
          addMultiReturnObject(max,ro);
        else throw new Exception("Ambiguous categories!");
      }
      return; //already exists
    }

    int[] commonpath = new int[word.length()];
    int[] commonprefix = findCommonPrefix(word,commonpath);
    // The word ends inside the unshared prefix, so its end state can be made final in place
    // without affecting other words.
    if (commonprefix[1] == word.length() - 1)
    {
      if (isFinal(commonprefix[0]))
      {
        if (!ro.equals(getReturnObject(commonprefix[0])))
        {
          if (multiRetObjects != null)
            addMultiReturnObject(commonprefix[0],ro);
          else throw new Exception("Ambiguous categories!");
        }
      }
      else
      {
        setFinal(commonprefix[0], true);
        setReturnObject(commonprefix[0], ro);
        recordFinalState(commonprefix[0],ro);
      }
      return;
    }
    // Clones shared states along the word so that later edits do not alter other words;
    // commonprefix is advanced in place, so the check below sees how far the word now exists.
    proceedByCloning(commonprefix,word,ro,commonpath,false);
    if (commonprefix[1] == word.length() - 1)//word already exists
      return;
    // Looks for an existing suffix that ends in an arc-less final state with the same ro and can
    // be shared with the word's tail.
    int[] commonEnd = findCommonEnd(word, ro, commonprefix[1], commonprefix[0],
                                    commonpath);
    // With no reusable suffix, a new final state becomes the end. Adding "cat" to an empty
    // dictionary gives prefix [root,-1], no cloning and commonEnd [E,3]; makePath then creates
    // states for 'c' and 'a' and links 't' into E.
    if (commonEnd == null)
    {
      commonEnd = new int[2];
      commonEnd[0] = createState();
      commonpath[word.length()-1]= commonEnd[0];
      setFinal(commonEnd[0], true);
      setReturnObject(commonEnd[0], ro);
      recordFinalState(commonEnd[0], ro);
      commonEnd[1] = word.length();
    }

    //--- make new path
    makePath(word, commonprefix, commonEnd,commonpath);

    //---check all commonpath and  merging
    checkAndMerge(commonpath, word);
  }

  /**
   * path[i] is the state entered by word.charAt(i), so path[i-1] is its source. If another state
   * also reaches path[i] on that char and is equivalent to path[i-1] (same finality, same arcs,
   * same return object when final), path[i-1] is redirected into it and removed. The walk stops at
   * the first level where no partner is found.
   */
  private void checkAndMerge(int[] path, String word)
  {
    for (int i = word.length() - 1; i > 0; i--)
    {
      int[] referingStates = getReferingStates(path[i], word.charAt(i));
      // Fewer than two referring states leave no partner to merge with; the walk continues with
      // the previous char instead of stopping.
      if (referingStates.length < 2)
        continue;
      boolean res = false;
      for (int j = 0; j < referingStates.length; j++)
      {
        if (referingStates[j] != path[i - 1] &&
            eqStates(path[i - 1],
                    referingStates[j]) &&
            (!isFinal(path[i - 1]) || sameReturnObject(path[i - 1], referingStates[j])))
        {
          redirect(path[i - 1], referingStates[j]);
          removeStateSecure(path[i - 1]);
          path[i - 1] = referingStates[j];
          res = true;
          break;
        }
      }
      if (!res)
        return;
    }
  }

  /**
   * Null-safe equality of the two states' return objects.
   */
  private boolean sameReturnObject(int a, int b)
  {
    Object ra = getReturnObject(a);
    return ra == null ? getReturnObject(b) == null : ra.equals(getReturnObject(b));
  }

  /**
   * states[x][0] holds the arc count, and the states and arcs rows are compared entry by entry
   * from index 1, so the two states count as equal only if they store the same arcs in the same
   * order.
   */
  private boolean eqStates(int a, int b)
  {
    if (isFinal(a) != isFinal(b))
      return false;
    if (states[a][0] != states[b][0])
      return false;
    if (states[a][0] == 0)//count of on arcs
      return true;
    else
    {
      for (int i = 1; i <= states[a][0]; i++)
      {
        if (states[a][i] != states[b][i] || arcs[a][i] != arcs[b][i])
          return false;
      }
      return true;
    }
  }


  /**
   * Starting from point (the last unshared state and the index of its char), follows the word as
   * far as transitions exist, cloning each state reached and redirecting the incoming arc to the
   * clone; point and path are updated in place for the caller. With delete false, each clone keeps
   * the original's finality and return object, and the clone for the last char becomes final with
   * ro. With delete true, the last char's clone becomes non-final, while other words through the
   * original keep it.
   */
  private void proceedByCloning(int[] point, String word,
                                Object ro, int[] path, boolean delete) throws
      Exception
  {
    int previousPoint = point[0];
    for (int i = point[1] + 1; i < word.length(); i++)
    {
      int next = getNext(point[0], word.charAt(i));
      if (next != -1)
      {
        int clone = cloneState(next);
        redirectTransition(point[0], word.charAt(i), clone);

        path[i] = clone;
        if (!delete)
        {
          if (isFinal(next))
          {
            setFinal(clone, true);
            setReturnObject(clone, getReturnObject(next));
            recordFinalState(clone, getReturnObject(next));
            // The word already ends at a final state that carries a different return object.
            if (i == word.length() - 1 && !ro.equals(getReturnObject(next)))
            {
              if (multiRetObjects != null)
                addMultiReturnObject(clone,ro);
              else throw new Exception("Ambiguous categories!");
            }
          }
          else if (i == word.length() - 1)
          {
            setFinal(clone, true);
            setReturnObject(clone, ro);
            recordFinalState(clone, ro);
          }
        }
        else
        {
          setFinal(clone, isFinal(next) && i < word.length() - 1);
          if (isFinal(clone))
            setReturnObject(clone, getReturnObject(next));
        }
        point[0] = clone;
        point[1] = i;
      }
      else
        break;
    }
    // The whole word now runs over private states, so its end state can be changed directly.
    if (point[1] == word.length() - 1) //clone already exists
    {
      if (delete)
      {
        clearReturnObject(point[0]);
        excludeFinalState(point[0], ro);
      }
      else
      {
        if (isFinal(point[0]))
        {
          if (!ro.equals(getReturnObject(point[0])))
            throw new Exception("Ambiguous categories!");
        }
        else
        {
          setReturnObject(point[0], ro);
          recordFinalState(point[0], ro);
        }
      }
    }
  }

  /**
   * Takes the first arc-less final state recorded for ro, giving up at the first -1 padding entry.
   * It then walks backward over the word's chars while a predecessor is non-final, has exactly one
   * arc and is not the prefix end. Returns [state, index], where word.charAt(index-1) enters
   * state, starting from [end, word.length()]; returns null when no such end exists.
   */
  private int[] findCommonEnd(String word, Object ro, int startOfEnd,
                              int endStartPoint, int[] path)
  {
    int[] lastStates = findFinalStates(ro);
    if (lastStates == null)
      return null;
    int endPoint = -1;
    for (int j = 0; j < lastStates.length; j++)
    {
      if (lastStates[j] == -1)
        return null;
      if (getArcsCount(lastStates[j]) == 0)
      {
        endPoint = lastStates[j];
        break;
      }
    }
    if (endPoint == -1)
      return null;
    int[] point = new int[2];
    point[0] = endPoint;
    path[word.length()-1]=endPoint;
    point[1] = word.length();
    // Stopping before index startOfEnd+1 keeps that char out of the shared suffix, so makePath
    // always adds at least one transition from the prefix end.
    for (int i = word.length() - 1; i > startOfEnd + 1; i--)
    {
      int[] refer = getReferingStates(point[0], word.charAt(i));
      if (refer == null)
        return point;
      boolean res = false;
      for (int j = 0; j < refer.length; j++)
      {
        if (getArcsCount(refer[j]) == 1 && refer[j] != endStartPoint && !isFinal(refer[j]))
        {
          point[0] = refer[j];
          point[1] = i;
          path[i-1]=point[0];
          res = true;
          break;
        }
      }
      if (!res)
        return point;
    }
    return point;
  }

  /**
   * Follows the word from the root while the next state has exactly one incoming transition, so
   * each state passed can be edited in place. Returns [last such state, index of its char], with
   * index -1 when the first step is missing or shared; path[i] receives each state passed.
   */
  public int[] findCommonPrefix (String word, int[] path)
  {
    int[] point = new int[2];
    point[0] = getRootState();
    point[1] = -1;
    for (int i = 0; i < word.length(); i++)
    {
      int next = getNext(point[0], word.charAt(i));
      if (next == -1 || getInTransitionsCount(next) != 1)
        break;
      point[0] = next;
      point[1] = i;
      path[i] = next;
    }
    return point;
  }

  /**
   * Joins the prefix end to the suffix start over chars commonprefix[1]+1 through commonEnd[1]-2.
   * currOutState follows the original states and clones them while transitions exist; after the
   * first missing one, fresh states are created. The char at commonEnd[1]-1 finally links into
   * commonEnd[0].
   */
  private void makePath (String word, int[] commonprefix, int[] commonEnd, int[] path)
  {
    int currState=commonprefix[0];
    int currOutState=commonprefix[0];
    boolean addmode=false;
    for (int i = commonprefix[1] + 1; i < commonEnd[1]-1; i++)
    {
      if(!addmode)
      {
        int next = getNext(currOutState, word.charAt(i));
        if(next!=-1)
        {
          //--- cloning
          int clone = cloneState(next);
          currOutState=next;
          //--- redirect for currstate
          redirectTransition(currState,word.charAt(i),clone);
          currState=clone;
          path[i]=currState;
          continue;
        }
        addmode=true;
      }
      //--- create state and arcs
      int newState = createState();
      addTransition(currState,word.charAt(i), newState);
      currState=newState;
      path[i]=currState;
    }
    addTransition(currState,word.charAt(commonEnd[1]-1),commonEnd[0]);
  }

  /**
   * Returns the state reached after reading all of word, or -1 as soon as a transition is missing.
   */
  public int getNext (int state, String word)
  {
    int i = 0;
    while (state != -1 && i < word.length())
    {
      state = getNext(state, word.charAt(i));
      i++;
    }
    return state;
  }

  private Object findReturnObject (String word, int[] tmp)
  {
    tmp[0] = getRootState();
    for (int i = 0; i < word.length(); i++)
    {
      tmp[i + 1] = getNext(tmp[i], word.charAt(i));
      if (tmp[i + 1] == -1)
        return null;
    }
    return getReturnObject(tmp[tmp.length - 1]);
  }

  /**
   * Returns true when the path's last state has no outgoing arcs and every state from tailStart up
   * to the one before it has at most one arc, so no other word branches off the tail.
   */
  private boolean isClosedPath (int[] path, int tailStart)
  {
    //tail
    if (getArcsCount(path[path.length - 1]) > 0)
      return false;
    //head
    for (int i = tailStart; i < path.length - 1; i++)
      if (getArcsCount(path[i]) > 1)
        return false;
    return true;
  }

  /**
   * Appends state after the last used entry of ro's array and grows it by ten -1 slots when it is
   * full. For example, [5,-1] plus 7 gives [5,7]; adding 9 then copies into a length-12 array with
   * 9 at index 2.
   */
  private void recordFinalState (int state, Object ro)
  {
    int[] states = (int[]) retObjects.get(ro);
    if (states == null)
    {
      int[] result = new int[2];
      result[0] = state;
      result[1] = -1;
      retObjects.put(ro, result);
      return;
    }
    for (int i = states.length - 1; i >= 0; i--)
    {
      if (states[i] != -1)
      {
        if (i == states.length - 1)
        {
          int[] avail = new int[states.length + 10];
          System.arraycopy(states, 0, avail, 0, states.length);
          Arrays.fill(avail, i + 2, avail.length, -1);
          retObjects.put(ro, avail);
          states = avail;
        }
        states[i + 1] = state;
        return;
      }
    }
  }

  /**
   * Shifts later entries left and pads the end with -1, so used entries stay contiguous for
   * findCommonEnd: removing 7 from [5,7,9,-1] gives [5,9,-1,-1].
   */
  private void excludeFinalState (int state, Object ro)
  {
    int[] states = (int[]) retObjects.get(ro);
    if (states == null)
      return;
    if (states.length < 2)
    {
      retObjects.remove(ro);
      return;
    }
    for (int i = states.length - 1; i >= 0; i--)
    {
      if (states[i] != state)
        continue;
      else
      {
        states[i] = -1;
        if (i < states.length - 1)
          System.arraycopy(states, i + 1, states, i, states.length - 1 - i);
        states[states.length - 1] = -1;
        return;
      }
    }
  }

  private int[] findFinalStates (Object ro)
  {
    return (int[]) retObjects.get(ro);
  }

  /**
   * for compatibility
   * @return Hashtable
   */
  public Hashtable getVariables()
  {
    return null;
  }

  public void setReturnObjectInAVL (int i, Object ro)
  {
  }

  public void put (int s, Hashtable var)
  {
  }

  public boolean isVarState (int state)
  {
    return false;
  }

  public Hashtable get (int state)
  {
    return null;
  }

  public void remove (int state)
  {
  }

  public Hashtable getVarHash()
  {
    return null;
  }

  public void adoptHashVar (Automaton fa, int[] map)
  {

  }

  public void adoptState(LinkedList infstate, int i, boolean b, int[] conformance, Hashtable retObj, LinkedList mergedName)
  {
  }

  /**
   * 16 sets none of the bits 2, 4 and 8 that MatrixEx.updateVarInfo tests, so every captured
   * variable goes through updateVAR.
   */
  public byte getStatusVar (int s, String var)
  {
    return 16;
  }

  public Hashtable getHTVarMatch()
  {
    return null;
  }

  public Set getBeginVar(int st)
  {
    Set var=new HashSet();
    return var;
  }

  public void setHTVarMatch(Hashtable htVarMatch)
  {
  }

  /**
   * Enables merged return objects: hash receives the id-to-list entries, and num[0] is the next id
   * to hand out.
   */
  public void setMultiReturnObjects(Hashtable hash, int[] num)
  {
    multiRetObjects=hash;
    upcount = num;
  }

  /**
   * The first conflict wraps the state's current object in a new list under a fresh Integer id,
   * which replaces the state's return object; later conflicts find that list through the id. For
   * example, a state holding "N" with upcount[0]=0 gets id 0 -> [N, V] when "V" is added, and
   * adding "A" then appends A to list 0.
   */
  private void addMultiReturnObject (int state, Object ro)
  {
    Object ow=getReturnObject(state);
    LinkedList foundnew = (LinkedList) multiRetObjects.get(ow);
    if(foundnew==null)
    {
      foundnew = new LinkedList();
      foundnew.add(ow);
      Integer objnum = new Integer(upcount[0]++);
      multiRetObjects.put(objnum, foundnew);
      setReturnObject(state,objnum);
      recordFinalState(state, ro);
    }
    if(foundnew.indexOf(ro)==-1)
      foundnew.add(ro);
  }

  /**
   * Afterwards findCommonEnd finds no suffix to share and excludeFinalState has nothing to update.
   */
  public void optimizeSpace()
  {
    super.optimizeSpace();
    if(multiRetObjects!=null)
      multiRetObjects=null;
    retObjects.clear();
  }

  public String toString()
  {
    return "\nretObjects:"+(retObjects==null?"null":""+retObjects.size())+
        "\nmultiRetObjects:"+
        (multiRetObjects==null?"null":""+multiRetObjects.size())+super.toString();

  }

  /**
   * Writes a 'D' type line, then one line of key|value pairs from returnObjects with the trailing
   * separator removed (an empty line for an empty map), then the superclass data; loadFromFile
   * reads these back in the same order.
   */
  public void printInFile (StringBuffer buffer)
  {
    buffer.append('D');//Automat Typ label
    buffer.append('\n');
    if(returnObjects.size()==0 ||
       returnObjects.get(returnObjects.keySet().iterator().next()).getClass().equals("class java.lang.Integer"))
      buffer.append('\n');
    else
    {
      Iterator iter=returnObjects.keySet().iterator();
      while(iter.hasNext())
      {
        Object key=iter.next();
        Object data=returnObjects.get(key);
        buffer.append(key.toString());
        buffer.append('|');
        buffer.append(data.toString());
        buffer.append('|');
      }
      buffer.deleteCharAt(buffer.length()-1);
      buffer.append('\n');
    }
    super.printInFile(buffer);
  }

  /**
   * The return-object line comes before the superclass data, so it must be consumed first; firstNL
   * is the shared read position.
   */
  public void loadFromFile (int[] firstNL, String file)
  {
    String nextlabel=TFSAAutomatLoader.getNext(firstNL,file);
    loadRO(nextlabel);
    super.loadFromFile(firstNL, file);
  }

  /**
   * Keys must be decimal integers or Integer.valueOf throws, and values are kept as strings.
   * next_token is a one-element cursor advanced by each getNextSep call, and a null key ends the
   * loop.
   */
  private void loadRO(String str)
  {
    if(str.length()==0) return;
    int[] next_token={0};

    while(true)
    {
      String key=TFSAAutomatLoader.getNextSep(next_token,str);
      if(key==null) return;
      String value=TFSAAutomatLoader.getNextSep(next_token,str);
      returnObjects.put(Integer.valueOf(key),value);
    }
  }
}
