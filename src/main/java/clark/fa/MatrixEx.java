/*
 * Wraps an automaton with a current state and reports where words lead from there; each word
 * lookup restores the state afterwards, so one cursor can probe many words. Plain lookups can fall
 * back to a second char when a transition is missing. The variable-aware getNext additionally
 * reconciles, state by state, the text captured for named variables with values already bound,
 * rejecting the word when they disagree. Captured text lives in caller-owned StringBuffers where
 * chars 11 and 15 act as markers, and bound values are kept per call, keyed by the first char of
 * the variable's name.
 */
package clark.fa;

import clark.fa.builder.Automaton;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class MatrixEx implements Serializable
{
  /**
   * Current position: setFA resets it to the root, and the word lookups below move it only
   * temporarily.
   */
  int state;
  Automaton fa;

  public MatrixEx (Automaton m)
  {
    setFA(m);
  }

  public Automaton getFA ()
  {
    return fa;
  }

  public void setFA (Automaton fa)
  {
    this.fa = fa;
    state=this.fa.getRootState();
  }

  /**
   * Creates a copy sharing the same automaton, placed at this cursor's state; reproduceRoot leaves
   * the copy at the root.
   */
  public MatrixEx reproduce()
  {
    MatrixEx newmatrix=new MatrixEx(fa);
    newmatrix.setState(getState());
    return newmatrix;
  }

  public MatrixEx reproduceRoot()
  {
    MatrixEx newmatrix=new MatrixEx(fa);
    return newmatrix;
  }
  public int getState ()
  {
    return state;
  }

  public void setState (int state)
  {
    this.state = state;
  }

  public char[] getArcs()
  {
    return fa.getArcs(state);
  }

  public String showAutomat()
  {
    StringBuffer sb=new StringBuffer("Starting from "+state+"\n");
    sb.append(fa.toString());
    return sb.toString();
  }

  public int getNext (char arc)
  {
    return fa.getNext(state,arc);
  }

  /**
   * The single-char getNext reads from this.state, so state is advanced per char and then put
   * back; the result is the state reached, or -1.
   */
  public int getNext (Object wordObj)
  {
    String word=wordObj.toString();
    int i=0;
    int next=state;
    int start=state;
    while(next!=-1 && i<word.length())
    {
      next=getNext(word.charAt(i++));
      state=next;
    }
    state=start;
    return next;
  }

  /**
   * Reads the word with prev added at both ends, for example "ab" with '#' looks up "#ab#".
   */
  public int canMove (String word, char prev)
  {
    //----move with limitation (cant's move from the beginning of word and from the end of word)
    return getNext(prev + word + prev);
  }

  public int canMove (char arc)
  {
    return getNext(arc);
  }

  /**
   * When ToC has no transition, chars above code 8 retry with FromWS, while chars 0 to 8 return
   * -1.
   */
  public int getNext (char ToC, char FromWS)
  {
    int next = getNext(ToC);
    if(next==-1 && ToC>8)
      return getNext(FromWS);
    else return next;
  }

  public int getNext (Object wordObj, char FromWS)
  {
    String word=wordObj.toString();
    int i=0;
    int next=state;
    int start=state;
    while(next!=-1 && i<word.length())
    {
      next=getNext(word.charAt(i++),FromWS);
      state=next;
    }
    state=start;
    return next;
  }

  public int canMove (String word, char prev, char next,
                      int[] allcount, LinkedList statesFreeVar,
                      Hashtable allVar)
  { //-----fa can't have after prev statefinal==4 or machine stay in state == 2 than stack empty
    // and machine in state 3, for compactionfa this not remove
    return getNext(prev + word + prev, next, allVar, allcount, statesFreeVar);
  }

  public int canMove (String word, char prev, char next)
  {
    return getNext(prev + word + prev, next);
  }

  public boolean isFinal()
  {
    return fa.isFinal(state);
  }

  public Object getReturnObject()
  {
    return fa.getReturnObject(state);
  }

  /**
   * After each step, calls updateVarInfo for the state reached, passing the char read before the
   * current one ('^' for the first step). prevVariables is changed in place, while bound values go
   * to a fresh curVariables. The word must be non-empty because char 0 is read before the loop.
   * Returns -1 on a missing transition or a variable mismatch, and this.state ends at start.
   */
  public int getNext (Object wordObj, char FromWS, Hashtable prevVariables,
                      int[] allcount, LinkedList statesFreeVar)
  {
    Hashtable curVariables = new Hashtable();
    String word=wordObj.toString();
    char prev='^';
    int state = this.state;
    int start=this.state;
    int i=0;
    this.state = getNext(word.charAt(i++), FromWS);
    int next=this.state;
    while(this.state!=-1 && i<word.length())
    {
      if(!updateVarInfo(this.state, curVariables, prevVariables, prev))
      {
        this.state=start;
        return -1;
      }
      this.state=next;
      prev=word.charAt(i);
      next = getNext(word.charAt(i++), FromWS);
      this.state=next;
    }
    this.state=start;
    if(next!=-1 && !updateVarInfo(next, curVariables, prevVariables, prev))
    {
      return -1;
    }
    return next;
  }

  /**
   * Status bit 8 closes a buffer through updatePossibValue. Bits 2 or 4 keep capturing by
   * appending prev, and bit 4 also appends marker 11. Otherwise the capture ends and updateVAR
   * checks it, failing the word on a mismatch. Ended variables are removed only after the
   * enumeration; then each variable beginning at state gets an empty buffer unless it is already
   * capturing.
   */
  private boolean updateVarInfo(int state, Hashtable virtNext, Hashtable prevVariables, char prev)
  {//ret false, if var not match with kinds of words
    byte statusVar;
    HashSet removeVar=new HashSet();
    Enumeration capt=prevVariables.keys();
    while(capt.hasMoreElements())
    {
      String var = (String)capt.nextElement();
      StringBuffer sb=(StringBuffer)prevVariables.get(var);
      statusVar = fa.getStatusVar(state,var);
      if((statusVar & 8) >0)
        updatePossibValue(sb);
      if((statusVar & 2)>0 || (statusVar & 4)>0)
      {
        StringBuffer sbcur=(StringBuffer)prevVariables.get(var) ;
        sbcur.append(prev);
        if((statusVar & 4) >0)
          sbcur.append((char)11);
        continue;
      }
      else
        if(!updateVAR(virtNext,var,sb))
        {
          return false;
        }
      removeVar.add(var);
    }
    Iterator iter=removeVar.iterator();
    while(iter.hasNext())
      prevVariables.remove(iter.next());
    Set beginVar=fa.getBeginVar(state);
    Iterator bVariable=beginVar.iterator();
    while(bVariable.hasNext())
    {
      String bVar=(String)bVariable.next();
      if(prevVariables.containsKey(bVar))
        continue;
      prevVariables.put(bVar,new StringBuffer());
    }
    return true;
  }

  /**
   * A trailing 11 becomes 15 and earlier 11s are deleted; the loop stops once no 11 remains after
   * index 0.
   */
  private void updatePossibValue(StringBuffer sb)
  {
    if(sb.length()==0)return;
    if(sb.charAt(sb.length()-1)==11)
    {
      sb.setCharAt(sb.length()-1,(char)15);
      while(sb.indexOf(""+(char)11)>0)
        sb.deleteCharAt(sb.indexOf(""+(char)11));
    }
  }

  /**
   * An existing binding is cut to the common prefix ending at a 15, and null means mismatch. A new
   * binding takes the capture up to its last 15, and a capture without any 15 binds nothing.
   */
  private static boolean updateVAR(Hashtable HashVar,String KeyWORD,
                            StringBuffer endMatchWORD)
  {
    StringBuffer matchSec,newMatchWORD,matchWORD;
    if (HashVar.containsKey(new Character(KeyWORD.charAt(0)))) //---VAR to prev
    {
      matchWORD=(StringBuffer)HashVar.get(new Character(KeyWORD.charAt(0)));
      newMatchWORD = matchValue(matchWORD,endMatchWORD);
      if(newMatchWORD==null) return false;
      if(newMatchWORD.length()==0){  return true;}
      HashVar.put(new Character(KeyWORD.charAt(0)), newMatchWORD);
    }
    else
    {
      matchSec=null;
      matchSec=getLonges(endMatchWORD);
      if(matchSec.length()==0)return true;
      HashVar.put(new Character(KeyWORD.charAt(0)), matchSec);
    }
    return true;
  }
  private static StringBuffer getLonges(StringBuffer maincatch)
  {
    int posstart=maincatch.lastIndexOf(""+(char)15);
    if(posstart==-1) return new StringBuffer();
    StringBuffer subcatch=new StringBuffer(maincatch.substring(0,posstart+1));
    return subcatch;
  }
  /**
   * Compares char by char up to the shorter length and cuts at the last 15 inside the matching
   * prefix: bound "a b 15 c d 15" against capture "a b 15 c x" gives "a b 15".
   */
  private static StringBuffer matchValue(StringBuffer matchWORD,
                                         StringBuffer endMatchWORD)
  {
    if(endMatchWORD.indexOf(""+(char)15)==-1)
      return matchWORD;//match added
    int len=0;
    if(matchWORD.length()<endMatchWORD.length())
      len=matchWORD.length();
    else
      len=endMatchWORD.length();
    char match;
    int posend=-1;
    for(int i=0;i<len;i++)
    {
      match=matchWORD.charAt(i);
      if(match!=endMatchWORD.charAt(i))break;
      if(match==15)
        posend=i;
    }
    if(posend==-1) return null;
    StringBuffer newstr=new StringBuffer(matchWORD.substring(0,posend+1));
    return newstr;
  }
}
