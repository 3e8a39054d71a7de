package clark.fa.builder;

import clark.fa.CharFDA;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class Intersection {
  private static Hashtable htVariableInter = new Hashtable();

  public static Automaton intersection2(Automaton FDA1, Automaton FDA2) {
     int firstRoot = FDA1.getRootState(),
         secondRoot = FDA2.getRootState();
     Hashtable htPairStates = new Hashtable();
     LinkedList lWaitPairs = getNextCouples(FDA1, firstRoot, FDA2, secondRoot, htPairStates);
     while (!lWaitPairs.isEmpty()) {
      Long actualP = (Long) lWaitPairs.removeFirst();
      if( htPairStates.containsKey( actualP ) )
        continue;
      lWaitPairs.addAll( getNextCouples( FDA1, getFirst( actualP ), FDA2, getSecond( actualP ), htPairStates ) );
     }
     LinkedList lStorePath = new LinkedList();
     Automaton returnFA = CharFDA.createAutomation();
     Set stackAut = new HashSet();
     stackAut.add(transform( firstRoot, secondRoot ));
     Hashtable htIDs = new Hashtable();
     htIDs.put(transform( firstRoot, secondRoot ), new Integer(0));
     buildAutomat( transform( firstRoot, secondRoot ), FDA1, FDA2, htPairStates, lStorePath, returnFA, stackAut, htIDs );
     htVariableInter.clear();
     return returnFA;
  }

  private static void buildAutomat( Long couple, Automaton FDA1, Automaton FDA2, Hashtable htPairStates,
		           LinkedList lStorePath, Automaton returnFA,
		           Set stackAut, Hashtable htIDs){

    if( !htPairStates.containsKey( couple ) )
	  return;
	Hashtable htSucc = (Hashtable)htPairStates.get( couple );
  	Enumeration enArcs = htSucc.keys();
  	while( enArcs.hasMoreElements() ){
  	  Character ch = (Character)enArcs.nextElement();
  	  Object[] trio = new Object[2];
	  trio[0] = ch;
  	  lStorePath.add( trio );
  	  Set states = (Set)htSucc.get( ch );
  	  Iterator it = states.iterator();
  	  while(it.hasNext()){
		Long actState = (Long)it.next();
		trio[1] = actState;
		if(couple.equals(actState)){
		  buildPath( lStorePath, returnFA, htIDs, false );
		  continue;
		}
		if( FDA1.isFinal(getFirst( actState )) && FDA2.isFinal(getSecond( actState )) )
		  buildPath( lStorePath, returnFA, htIDs, true );
		else if( stackAut.contains( actState ) ){
		  buildPath( lStorePath, returnFA, htIDs, false );
		  continue;
		}else
		  stackAut.add(actState);
	    buildAutomat( actState, FDA1, FDA2, htPairStates, lStorePath,
		                returnFA, stackAut, htIDs );
	    stackAut.remove(actState);
  	  }
	  lStorePath.removeLast();
  	}
	htPairStates.remove( couple );
    return;
  }

  private static void buildPath( LinkedList lStorePath,
  		             Automaton returnFA, Hashtable htIDs, boolean bFinal ){
	int helpI = 0, newI = -1;
	Iterator largeIT = lStorePath.iterator();
  	while( largeIT.hasNext() ){ // looking for states
	  Object[] trio = (Object[])largeIT.next();
  	  Object idO = htIDs.get( trio[1] );
	  char chDown = ((Character)trio[0]).charValue();
	  if( idO == null ){
		// new state
		newI = returnFA.createState();
		htIDs.put( trio[1],
		                  new Integer( newI ));
		returnFA.addTransition( helpI, chDown, newI );
		helpI = newI;
		updateVariable( returnFA, newI, trio[1] );
	  }else{
		newI = ((Integer)idO).intValue();
		int[] states = returnFA.getNextStates(helpI,chDown);
		if(states == null){
          returnFA.addTransition(helpI, chDown, newI);
		  helpI = newI;
		}
		else{
		  boolean bFound = false;
		  for(int i=0; i<states.length; i++){
			if(states[i] == newI)
			  bFound = true;
		  }
		  if(!bFound){
 		    returnFA.addTransition(helpI, chDown, newI);
			updateVariable( returnFA, newI, trio[1] );
		  }
		  helpI = newI;
		}
	  }
    }
	if(bFinal)
	  returnFA.setFinal(newI, true);
  }

  private static void updateVariable( Automaton FA, int actState, Object couple ){
    Hashtable htsF[] = (Hashtable[])htVariableInter.get(couple);
	if(htsF == null)
	 return;
    Hashtable htState = new Hashtable();
    if(htsF[0] != null)
      htState.putAll(htsF[0]);
    if(htsF[1] != null)
      htState.putAll(htsF[1]);
    FA.put(actState, htState);
  }

  private static LinkedList getNextCouples( Automaton FDA1, int state1, Automaton FDA2, int state2,
		                            Hashtable htSuccesors){
	Hashtable htActPair = new Hashtable();
    LinkedList retST = new LinkedList();
    HashSet computed = new HashSet();
	char[] chWay1 = FDA1.getArcs(state1),
	       chWay2 = FDA2.getArcs(state2), changeChar;
	Automaton changeAuto;
	int tempState;
	for(int j=1; j<3; j++){
      for(int i=0; i<chWay1.length; i++){
	     char chD1, chD2;
         chD2 = chWay1[i];
		 chD1 = chD2;
		 if( computed.contains(new Character( chD1 ) ) )
		   continue;
		 else
		   computed.add(new Character( chD1 ) );
		 int[] states1 = FDA1.getNextStates(state1,chD1),
               states2 = FDA2.getNextStates(state2,chD2);
         if(states2 == null)
            states2 = FDA2.getNextStates(state2,'\u0006');
        if(states2 != null){
          HashSet combined = getAllCombination(states1, states2, j);
          retST.addAll(combined);
          //put the pair-states reachable by this character
          htActPair.put(new Character(chD1),combined);
        }
      }
      changeChar = chWay1;
      chWay1 = chWay2;
      chWay2 = changeChar;
      changeAuto = FDA1;
      FDA1 = FDA2;
      FDA2 = changeAuto;
      tempState = state1;
	  state1 = state2;
  	  state2 = tempState;
  	}
	if(htActPair.size() != 0){
  	  Hashtable htsFirst = FDA1.get(state1),
	            htsSecond = FDA2.get(state2);
  	  if(htsFirst != null | htsSecond != null){
  	    Hashtable[] huvarF = new Hashtable[]{htsFirst, htsSecond};
  	    htVariableInter.put(transform(state1,state2),huvarF);
  	  }
	  htSuccesors.put(transform(state1,state2),htActPair);
	}
    return retST;
  }
  // all couples of the given states, each transformed to one state
  private static HashSet getAllCombination(int[] states1, int[] states2, int mod)
  {
    HashSet retST = new HashSet();
    if (mod == 2)
    {
      int[] temp = states1;
      states1 = states2;
      states2 = temp;
    }
    for (int i = 0; i < states1.length; i++)
    {
      int row = states1[i];
      for (int j = 0; j < states2.length; j++)
      {
        int column = states2[j];
        retST.add(transform(row, column));
      }
    }
    return retST;
  }

  private static Long transform(int first, int second){
    return new Long(((long) first << 16) | second);
  }
  private static int getFirst(Long l){
    return (int)(l.longValue() >> 16);
  }
  private static int getSecond(Long l){
    return (int)(l.longValue() & 0xFFFF);
  }

}
