package clark.fa.builder.minimizeFSA;

import clark.fa.CharFDA;
import clark.fa.CharFDAUtils;
import clark.fa.builder.Automaton;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

/**
 * Klasa se koristi za determinizaciju i minimizaciju automata. Pri
 * determinizaciji se konfliktne kategorije stanja spajaju u liste koje se
 * cuvaju u tablici pod novim ID-em.
 */
public class MinimDetermFSA {
        public static int[] determinize(Automaton automaton1,
                        Automaton automaton2, Hashtable ht, boolean isSimplePK, int[] iNextID, LinkedList llPriority)
                        throws java.lang.Exception {

		CoupleHolder ch = null;
		Set setOldStates = new HashSet();					// skup starih stanja
		LinkedList coupleList = new LinkedList();
		LinkedList visited = new LinkedList();
		int iOldRootState = automaton1.getRootState();
		int iNewRootState = automaton2.getRootState();
		setOldStates.add(new Integer(iOldRootState));
		coupleList.add(new CoupleHolder(iNewRootState, setOldStates));

		while (coupleList.size() > 0) {
		 	ch=(CoupleHolder)coupleList.removeFirst();
		 	visited.add(ch);
			processCouple(ch,automaton1,automaton2,ht,iNextID,coupleList,visited,isSimplePK, llPriority);				
		}
		return prepareForMinimize(visited);	
	}
                
    private static int[] prepareForMinimize(LinkedList visited) {
		CoupleHolder couple = null;
		int[] automaton = new int[visited.size()];
		for (int i = 0; i < visited.size(); i++) {
			couple = (CoupleHolder) visited.get(i);
			automaton[i] = couple.intNewState; 		// new state ID
		}
		return automaton;
    }
                
    private static void processCouple(CoupleHolder couple, Automaton oldAutomaton, Automaton newAutomaton, Hashtable ht, int[] iNextID, LinkedList coupleList, LinkedList visited, boolean isSimplePK, LinkedList llPriority) 
    		throws Exception {

		int newState = couple.intNewState;
		Set stateList = couple.setOldStates;
		boolean[] pomocna = {false};			// var State processing
		int thisState;
		Hashtable oever2 = new Hashtable();
		for (Iterator i = stateList.iterator(); i.hasNext();) {
			thisState = ((Integer) i.next()).intValue();
			if (oldAutomaton.isFinal(thisState))
			 	newAutomaton.setFinal(newState, true);
				
			if (oldAutomaton.getReturnObject(thisState) != null) 
				processRM(newState, thisState, oldAutomaton, newAutomaton, ht, iNextID, llPriority);
				
			updateVariableState(newState, thisState, 
							newAutomaton, oldAutomaton, pomocna);	
										
			prepareArcs(oldAutomaton.getArcs(thisState), newState, thisState, 
							oldAutomaton, newAutomaton, oever2);
    	}
		if (isSimplePK)
			chekForANY(oldAutomaton, stateList, oever2);	
		processArcs(newState, newAutomaton, oever2, coupleList, visited);
	}
                
    private static void updateVariableState(int newState, int oldState, Automaton newAutomaton, Automaton oldAutomaton, boolean[] pomocna) {
		if (!newAutomaton.isVarState(newState)) {
			if (oldAutomaton.isVarState(oldState)) {
				newAutomaton.put(newState, (Hashtable) oldAutomaton.get(oldState)
								.clone());
				if (pomocna[0])
					markAutStatus(newAutomaton.get(newState));
			} else 
				pomocna[0] = true;
		} else {
			if (oldAutomaton.isVarState(oldState)) {
				Hashtable oldVarState = oldAutomaton.get(oldState);
				absorbOld(newAutomaton.get(newState), oldVarState);
			} else 
				markAutStatus(newAutomaton.get(newState));
		}
    }
    
    private static void markAutStatus(Hashtable varState) {
        for (Enumeration e = varState.keys(); e.hasMoreElements();) {
        	Object key = e.nextElement();
        	Object[] oaHVS = (Object[]) varState.get(key);
        	varState.put(key, new Object[]{new Byte((byte) (((Byte) oaHVS[0]).byteValue() | 8)), oaHVS[1]});
        }

    }

    private static void absorbOld(Hashtable varState, Hashtable varState1) {
        HashSet hsAut = null;	// lokalno zaduzen
        HashSet hsVar = null;	// var. name of the varState
        int oper	  = -1;		// aut. operation
        Object[] oaHVS = null;

		for (Enumeration e = varState1.keys(); e.hasMoreElements();) {
			hsAut = new HashSet();
			oper = -1;
			String key = (String) e.nextElement();
			oaHVS = (Object[]) varState1.get(key);
			oper = ((Byte) oaHVS[0]).byteValue();
			if (oaHVS[1] != null) {
				hsAut.addAll((HashSet) oaHVS[1]);
			}
			if (varState.containsKey(key)) {
				oaHVS = (Object[]) varState.get(key);
				oper |= ((Byte) oaHVS[0]).byteValue();
				if (oaHVS[1] != null) {
					hsAut.addAll((HashSet) oaHVS[1]);	
				}
			}
			varState.put(key, new Object[]{new Byte((byte) oper),
					(HashSet) hsAut.clone()});
		}

	}
	
	// Merges the return object of an old state into the new state;
	// conflicting categories are stored as lists in ht under a new ID
	public static void processRM(int j, int thisState, Automaton oldAutomaton, 
			Automaton newAutomaton, Hashtable ht, int[] iNextID, 
			LinkedList llPriority) throws Exception {
		Object thisRM = null; 
		Object newRM = null;
		LinkedList llThisRM = new LinkedList();
		LinkedList llNewRM = new LinkedList();

		if (newAutomaton.getReturnObject(j) == null) {
			newAutomaton.setReturnObject(j, oldAutomaton
					.getReturnObject(thisState));
		} else {
			thisRM = oldAutomaton.getReturnObject(thisState);
			newRM = newAutomaton.getReturnObject(j);

			if (!thisRM.equals(newRM)) {
				if (ht == null && iNextID == null) {
					if (llPriority == null) {
						throw new Exception("Ambiguous Categories: " + thisRM + 
								" and " + newRM);
					} else {
						Object objRM = getCorectTokanizeCategory(llPriority, (String)thisRM, (String)newRM);
						newAutomaton.setReturnObject(j, objRM);
					}
				} else {
					llThisRM = (LinkedList) ht.get(thisRM);
					llNewRM  = (LinkedList) ht.get(newRM );

					if (llNewRM == null) {
						LinkedList llTemp = new LinkedList();
						if (llThisRM != null) {
							for (int i = 0; i < llThisRM.size(); i++) {
								if (llThisRM.get(i) != newRM) {
									llTemp.add(llThisRM.get(i));
								}
							}
						} else {
							llTemp.add(thisRM);
						}
						llTemp.add(newRM);
						Integer itemp = new Integer(iNextID[0]);
						ht.put(itemp, llTemp);
						newAutomaton.setReturnObject(j, itemp);
						
						iNextID[0]++;
					} else {
						LinkedList llTemp = new LinkedList(llNewRM);
						if (llThisRM == null) {
							llThisRM = new LinkedList();
							llThisRM.add(thisRM);
						}
						for (int i = 0; i < llThisRM.size(); i++) {
							if (llTemp.indexOf(llThisRM.get(i)) == -1)
								llTemp.add(llThisRM.get(i));			// list of RM
						}
						Integer itemp = new Integer(iNextID[0]);
						ht.put(itemp, llTemp);
						newAutomaton.setReturnObject(j, itemp);
						iNextID[0]++;
					}
				}
			}
		}
	}
	
	private static String getCorectTokanizeCategory(LinkedList llPriority, String thisRM, String newRM) {
		String objRM = thisRM;
		for (Iterator i = llPriority.iterator(); i.hasNext();) {
			HashSet C = (HashSet)i.next();
				
			if(C.contains(thisRM)) {
				objRM = thisRM;
			}			
			if(C.contains(newRM)) {
				objRM = newRM;
			}			
		}	
		return objRM;
	}
                
    private static void prepareArcs(char[] arcs, int newState, int oldState, 
    		Automaton oldAutomaton, Automaton newAutomaton, Hashtable oever2) {
    	int[] baseArcs = null;
    	Set stateSet;
    	
		for (int k = 0; k < arcs.length; k++) {
			if (oever2.containsKey(new Character(arcs[k]))) {
				stateSet = (Set)oever2.get(new Character(arcs[k]));
			} else {
				stateSet = new HashSet();
				oever2.put(new Character(arcs[k]), stateSet);
			}
			baseArcs=oldAutomaton.getNextStates(oldState, arcs[k]);
			for (int z=0;z<baseArcs.length;z++)
				stateSet.add(new Integer(baseArcs[z]));
		}
    }

    private static void processArcs(int newState, Automaton newAutomaton, Hashtable oever2, LinkedList coupleList, LinkedList visited) {
		int check;
		Set newStateSet;
		Character chArc;
		for (Enumeration e = oever2.keys(); e.hasMoreElements();) {
			chArc = (Character) e.nextElement();
			newStateSet = (Set) oever2.get(chArc);

			if((check = isDone(visited,newStateSet)) == -1) {
				check=isDone(coupleList,newStateSet);
			}
			if(check==-1) {
				check = newAutomaton.createState();
				coupleList.add(new CoupleHolder(check,newStateSet));	
			}
			newAutomaton.addTransition(newState, chArc.charValue(), check);
		}
    }
	
	private static void chekForANY(Automaton oldAutomaton, Set stateList, Hashtable oever) {
		int[] arcs = null;
		Set newStateSet = null;
		Iterator it = stateList.iterator();
		char a='u';
		while ( it.hasNext() ) {
			arcs = oldAutomaton.getNextStates((((Integer)it.next()).intValue()), (char)6);
			if (arcs != null) {
				for (Enumeration e = oever.keys(); e.hasMoreElements();) {
					Character chArc = (Character) e.nextElement();
					a = chArc.charValue();
					if (a!='\u0006' && a>=8) {	// !ANY
						newStateSet = (Set) oever.get(chArc);
						for (int i=0;i<arcs.length;i++)
							newStateSet.add(new Integer(arcs[i]));
					}
				}
			}	
		}
    }
		
    private static int isDone(LinkedList holders, Set oever2) {
		CoupleHolder temp;
		ListIterator it = holders.listIterator();
		while (it.hasNext()) {
			temp = (CoupleHolder)it.next();
			if (temp.setOldStates.containsAll(oever2)) {
				if (oever2.containsAll(temp.setOldStates))
					return temp.intNewState;
			}
			
		}
		return -1;
	}

        public static Automaton minimize(int[] automaton1, Automaton automaton2,
                        boolean isSimplePK) {
		// [0]-> class 1; [1]->class 2 [2]->next class
                int[] iClasses = {-1, -1, 0}; 
                int length = automaton1.length;
                int[] iOldClasses = new int[length];
                ClassDescription[] cdOldClasses = new ClassDescription[length];
                initializClasses(automaton1, iOldClasses, automaton2, iClasses);
                startIteration(automaton1, iOldClasses, automaton2, iClasses, cdOldClasses);
                return constructAutomat(cdOldClasses, isSimplePK);
        }
                
    private static Automaton constructAutomat(ClassDescription[] cdOldClasses, boolean isSimplePK) {
		Automaton newFDA = CharFDA.createAutomation();
		Hashtable htConvert = new Hashtable();
		
		int newState = -1;
		for (int i = 0, length = cdOldClasses.length; i < length; i++) {
                if (cdOldClasses[i] != null) {
                	if (i == 0) {
                		newState = 0;
                	} else {
                		newState = newFDA.createState();
                	}
                    newFDA.setFinal(newState, cdOldClasses[i].isFinal);
                    if (cdOldClasses[i].htVarState != null) {
                    	newFDA.put(newState, (Hashtable) cdOldClasses[i].htVarState.clone());
                    }
					if (cdOldClasses[i].isFinal) {
						if (isSimplePK) {
							newFDA.setReturnObjectInAVL(newState, cdOldClasses[i].retO);
						} else {
							newFDA.setReturnObject(newState, cdOldClasses[i].retO);
						}
					}
                    htConvert.put(new Integer(cdOldClasses[i].classID), new Integer(newState));
                }
        }
        for (int i = 0; i < cdOldClasses.length; i++) {
            if (cdOldClasses[i] != null) {            	
                int newState1 = ((Integer)htConvert.get(new Integer(cdOldClasses[i].classID))).intValue();
				char[] arcs = cdOldClasses[i].arcs;
				int[] classes = cdOldClasses[i].classes;
                for (int k = 0; k < arcs.length; k++) {
                	char temp = arcs[k];
                	int iTargetClass = classes[k];
                	newFDA.addTransition(newState1, temp, ((Integer)htConvert.get(new Integer(iTargetClass))).intValue());
				}
            }
        }
		return newFDA;
    }
                
    private static void startIteration(int[] automaton1, int[] iOldClasses, 
    		Automaton automaton2, int[] iClasses, ClassDescription[] cdOldClasses) {
    	
                for (;;) {
                        int length = automaton1.length;
                        int iStartIndex = iClasses[2];
                        int[] iNewClasses = new int[length];
                        for (int i = 0; i < length; i++) {
                                cdOldClasses[i] = null;
                        }
                        for (int i = 0; i < length; i++) {
                                char[] arcs = automaton2.getArcs(automaton1[i]);
                                int[] oldStates = automaton2.getNextStates(automaton1[i]);
                                int[] classes = new int[arcs.length];
                                for (int k = 0; k < arcs.length; k++) {
                                        classes[k] = iOldClasses[oldStates[k]];
                                }
                                if (cdOldClasses[iOldClasses[i]] == null) {
                                		// save new MAS
                                        cdOldClasses[iOldClasses[i]] = new ClassDescription(arcs, classes,
                                                        iOldClasses[i], iOldClasses[i],
                                                        automaton2.isFinal(automaton1[i]), automaton2
                                                                        .getReturnObject(automaton1[i]), 
                                                        		automaton2.get(automaton1[i]));
                                        iNewClasses[i] = iOldClasses[i];
                                } else {
                                	if (cdOldClasses[iOldClasses[i]].theSame(arcs,
                                                classes, iOldClasses[i]) == false) {
                                		// define MAS
                                        int z;
                                        for (z = iStartIndex; cdOldClasses[z] != null
                                                        && z < length; z++) {
                                                if (cdOldClasses[z].theSame(arcs, classes,
                                                                iOldClasses[i])) {
                                                	cdOldClasses[z].absorbVarState(
                                                					automaton2.get(automaton1[i]));
                                                        iNewClasses[i] = cdOldClasses[z].classID;
                                                        break;
                                                }
                                        }
                                        if (cdOldClasses[z] == null) {
                                                cdOldClasses[z] = new ClassDescription(arcs, classes,
                                                                iClasses[2], iOldClasses[i], automaton2
                                                                                .isFinal(automaton1[i]),
                                                                automaton2.getReturnObject(automaton1[i]),
                                                                automaton2.get(automaton1[i]));
                                                iNewClasses[i] = iClasses[2]++;
                                        }
                                	} else {
                                		// save current MAS
                                        cdOldClasses[iOldClasses[i]].absorbVarState(
                                        								automaton2.get(automaton1[i]));
                                        iNewClasses[i] = iOldClasses[i];
                                	}
                                }
                        }
                        // end of iteration
                        if (CharFDAUtils.theSamePartition(iOldClasses, iNewClasses))
                                break;
                        iOldClasses = iNewClasses;
                }
        }
        
	private static void initializClasses(int[] automaton1, int[] iOldClasses, Automaton automaton2, int[] iClasses) {
		// iClasses [0], [1]
		// initial division in classes
		// don't combine states with different categories
		Hashtable hashtab = new Hashtable();

		for (int i = 0; i < automaton1.length; i++) {
			if (automaton2.isFinal(automaton1[i])) {
				if (automaton2.getReturnObject(automaton1[i]) == null) {
					if (iClasses[0]<0) iClasses[0]=iClasses[2]++;
					iOldClasses[i]=iClasses[0];									
				} else {
					Long temp = ((Long)hashtab.get(automaton2.getReturnObject(automaton1[i])));
					if (temp == null) {
						temp = new Long((long)iClasses[2]++);
						hashtab.put(automaton2.getReturnObject(automaton1[i]), temp);
					}
					iOldClasses[i] = temp.intValue();
				}
			} else {
				if (iClasses[1]<0) iClasses[1]=iClasses[2]++;
					iOldClasses[i]=iClasses[1];
			}
		}
	}

}
