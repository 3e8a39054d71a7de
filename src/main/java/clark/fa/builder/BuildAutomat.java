package clark.fa.builder;

import clark.fa.AbstractAutomaton;
import clark.fa.CharFDA;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class BuildAutomat {

  private static boolean	bPOSITIVE_ATOM	= true;
  
  public static final byte	VAR_STATE_BEGIN		= 1;
  public static final byte	VAR_STATE_MIDDLE	= 2;
  public static final byte	VAR_STATE_END		= 4;
  public static final byte	AUTOMAT_STATE		= 8;
  public static final byte	VAR_STATE_NOT		= 16;
    

    public static LinkedList constructAutomat(	GrammarTreeNode tn, Automaton automat,
    											int[] stateRef, Hashtable varNodes, Hashtable automatsVar,
												boolean bVariableModePossible, Hashtable propertyOppositNumber,
	                                            Hashtable tgrxmlCategories, Hashtable category2TokenizerHashtable
												) throws Exception {

        Object[] acceptMe = null;

        LinkedList returnMe = null;

        LinkedList iaterate = null;
        
        Automaton temporary = null;
        
        String Elem = tn.getUserObject();

        if (tn.isLeaf()) {

            int startState = stateRef[0];
            
            if( isCategoryName(Elem) ){
                return proccessCategory( automat, stateRef, Elem, tgrxmlCategories, category2TokenizerHashtable );
            }

            char[] arcsBefore = automat.getArcs(startState);
            int[] nextBefore = automat.getNextStates(startState);

            iaterate = constructAtom(Elem, automat, stateRef, varNodes,
                                       automatsVar, bVariableModePossible, !tn.isNegate(), propertyOppositNumber);

            // token in parentese like ["aa"]
            if (tn.isNegate()) {
                char[] arcsAfter = automat.getArcs(startState);
                int[] nextAfter = automat.getNextStates(startState);
                int newArc = findNewArc(arcsBefore, nextBefore, arcsAfter, nextAfter);
                char skip = arcsAfter[newArc];

                int endAtom = nextAfter[newArc];

                // negate!
                negateAtomAutomat(automat, endAtom, ((Integer) iaterate.getFirst()).intValue(), skip);
                if( skip == '\u000e' ){
                    // need wrap variable atom
                    updateVARAtom( automat, iaterate, stateRef[0] );
                }
            }
            
            return iaterate;
        } else {
            char operation = Elem.charAt(0);
            LinkedList children = tn.getChildren();


            if (children.size() == 1) {
                returnMe = constructAutomat( (GrammarTreeNode) children.get(0),
                  automat, stateRef, varNodes,
                  automatsVar, bVariableModePossible,
                  propertyOppositNumber, tgrxmlCategories,
                  category2TokenizerHashtable
                        );
                switch (operation) {//| + ? *
                    case '+':
                        processZvezdaPlus(automat, stateRef[0], returnMe, false);
                        break;
                    case '*':
                        processZvezdaPlus(automat, stateRef[0], returnMe, true);
                        break;

                    case '?':
                        processVapros(automat, stateRef[0], returnMe);
                        break;
                    default:
                        break;
                }
                return returnMe;

            }


            for (int i = 0; i < children.size(); i++) {
                // first operand of a sequence or an alternative
                if ( i == 0 && ( operation == ',' | operation == '|' )){
                    iaterate = constructAutomat((GrammarTreeNode) children.get(i),
                            automat, stateRef, varNodes, automatsVar, bVariableModePossible,
                                               propertyOppositNumber, tgrxmlCategories, category2TokenizerHashtable);
                } else {
                    switch (operation) {//| + ? * !
                        case ',':
                            int stateUnite = automat.createState();
                            returnMe = constructAutomat((GrammarTreeNode) children.get(i),
                                                            automat, new int[]{stateUnite}, varNodes, automatsVar, bVariableModePossible,  propertyOppositNumber, tgrxmlCategories, category2TokenizerHashtable);

                            uniteI(automat, stateUnite, iaterate, returnMe);

                            break;
                        case '|':
                            LinkedList curCR = iaterate;

                            returnMe = constructAutomat((GrammarTreeNode) children.get(i),
                                                        automat, stateRef, varNodes, automatsVar, bVariableModePossible,  propertyOppositNumber, tgrxmlCategories, category2TokenizerHashtable);

                            curCR.addAll(returnMe);

                            iaterate = curCR;
                            break;

                        case '!':
                            if( temporary == null ){
                              temporary = CharFDA.createAutomation();
                              returnMe = constructAutomat((GrammarTreeNode) children.get(i),
                                                           temporary, new int[]{0}, 
                                                           varNodes, automatsVar, bVariableModePossible,  
                                                           propertyOppositNumber, tgrxmlCategories, 
                                                           category2TokenizerHashtable);
                              for( int inr=0;inr<returnMe.size(); inr++ ){
                                temporary.setFinal( ((Integer) returnMe.get(inr)).intValue(), true );
                              }
                            }
                            else {
                              Automaton current = CharFDA.createAutomation();
                              returnMe = constructAutomat((GrammarTreeNode) children.get(i),
                                                           current, new int[]{0}, 
                                                           varNodes, automatsVar, bVariableModePossible,  
                                                           propertyOppositNumber, tgrxmlCategories, 
                                                           category2TokenizerHashtable);
                              for( int inr=0;inr<returnMe.size(); inr++ ){
                                current.setFinal( ((Integer) returnMe.get(inr)).intValue(), true );
                              }
                              
                              Automaton result = Intersection.intersection2( temporary, current );
                              
                              if( i == children.size() - 1 ){
                                // get last!
                                Set result_final = result.getFinalStates();
                                int[] adoptTerminal = automat.adoptFDA( result );
                                iaterate = new LinkedList();
                                for( Iterator iter = result_final.iterator(); iter.hasNext(); ){
                                  int current_final = ((Integer) iter.next()).intValue();
                                  automat.setFinal( adoptTerminal[current_final], false );
                                  iaterate.add( new Integer( adoptTerminal[current_final] ));
                                }
                                // bind all context indexes to root automaton
                                automat.adoptHashVar( result, adoptTerminal );                                
                                LinkedList root_state = new LinkedList();
                                root_state.add( new Integer( stateRef[0] ));
                                automat.adoptState( root_state, adoptTerminal[ result.getRootState() ], true, 
                                                    new int[]{99}, null, iaterate ); 
                              }
                              else {
                                temporary = result;
                              }
                            }
                            break;   
                        default:
                            break;
                    }
                }
            }  //for
            return iaterate;
        }
    }
    
    private static int findNewArc( char[] oldArcs, int[] oldTo, char[] arcs, int[] to ){
        for( int inr=0;inr<arcs.length;inr++ ){
            boolean bOld = false;
            for( int jnr=0;jnr<oldArcs.length;jnr++ ){
                if( oldArcs[jnr] == arcs[inr] && oldTo[jnr] == to[inr] ){
                    bOld = true;
                    break;
                }
            }
            if( !bOld ){
                return inr;
            }
        }
        return 0;
    }

    private static void updateVARAtom( Automaton fda, LinkedList returned, int start_state ){
        int fin_state = fda.getNext( start_state, '\u000e' );
        fda.removeTransition( fin_state, '\u000e' );
        // replace start state
        char[] fin_token = fda.getArcs( fin_state );
        int[] fin_to = fda.getNextStates( fin_state );
        fda.removeTransition( start_state, '\u000e' );
        // bind all to start state
        for( int inr=0;inr<fin_token.length;inr++ ){
            fda.addTransition( start_state, fin_token[inr], fin_to[inr] );
        }
        // remove var state, get token for it
        updateVAREnds( fda, fin_state, returned, new HashSet() );
        fda.removeState( ((Integer) returned.get(0)).intValue() );
        returned.remove(0);
        
    }
    
    private static void updateVAREnds( Automaton fda, int current_state, LinkedList ends, HashSet bUsed ){
        if( bUsed.contains( new Integer( current_state ))){
            return;
        }
        bUsed.add( new Integer( current_state ));
        
        if( fda.getNext( current_state, '\u000e' ) != -1 ){
            ends.add( new Integer( current_state ));
            fda.removeTransition( current_state, '\u000e' );
        }
        
        char[] tokens = fda.getArcs( current_state );
        for( int inr=0;inr<tokens.length;inr++ ){
            updateVAREnds( fda, fda.getNext(current_state, tokens[inr]), ends, bUsed );
        }
    }

  private static LinkedList proccessCategory(Automaton automat, int [] stateRef, String elem, Hashtable tgrxmlCategories, Hashtable category2TokenizerHashtable) throws Exception {
    LinkedList acceptMe = new LinkedList();
    
    Object categoryTokenName = tgrxmlCategories.get( elem.substring(1) );
    
    if( categoryTokenName != null ){
      // category inside current tokenizer
      int stateArc = automat.createState();
      automat.addTransition( stateRef[0], '\u0003', stateArc );
      
      int stateCategoryName = automat.createState();
      automat.addTransition( stateArc, (char) (((Integer) categoryTokenName).intValue() + 15 ), stateCategoryName );
      
      acceptMe.add( new Integer( stateCategoryName ));
    }
    else {
      // category inside parent(s) tokenizer(s)
      Automaton temporary = (Automaton) category2TokenizerHashtable.get(elem.substring(1));
      if( temporary == null ){
        throw new Exception( "Token category '" + elem.substring(1) + "' not found in parent tokenizer(s)!" );
      }
      
      Set tmp_final = temporary.getFinalStates();
      int[] adopted = automat.adoptFDA( temporary );
      for( Iterator iter = tmp_final.iterator(); iter.hasNext(); ){
        acceptMe.add( new Integer( adopted[ ((Integer) iter.next()).intValue() ] ));
      }
      LinkedList root_state = new LinkedList();
      root_state.add( new Integer( stateRef[0] ));
      automat.adoptState( root_state, adopted[ temporary.getRootState() ], false, 
                          new int[]{99}, null, acceptMe ); 
    }

    return acceptMe;
  }

  private static boolean isCategoryName( String elem ){
    if( elem.length() == 0 ){
      return false;
    }
    if( elem.charAt(0) == '\n' ){
      return true;
    }
    return false;
  }

    // true - zvezda
    private static void processZvezdaPlus(Automaton automat, int stateCur, LinkedList fromAccept, boolean m) {
        HashSet usedTokens = new HashSet();
        char[] categorys = automat.getArcs(stateCur);
        for (int i = 0; i < categorys.length; i++) {
            Character token = new Character(categorys[i]);
            if (usedTokens.contains(token)) {
                // skip repetition
                continue;
            }
            usedTokens.add(token);
            int[] to = automat.getNextStates(stateCur, token);

            for (int j = 0; j < to.length; j++) {
                int nextState = to[j];

                for (int k = 0; k < fromAccept.size(); k++) {
                    automat.addTransition( ( (Integer) fromAccept.get(k)),
                            token,
                            nextState);
                }

            }
        }
        if (m) {
            // add the state, if '*' is processed
            fromAccept.add(new Integer(stateCur));
        }
    }

    private static void processVapros(Automaton automat, int stateCur,
                                      LinkedList iaterate) {
        iaterate.add(new Integer(stateCur));

    }

    private static void uniteI(Automaton aft, int startStateCur,
                               LinkedList lpIslands, LinkedList newIslands) {
        // redirect lpIslands to node after now!
        aft.adoptState( lpIslands, startStateCur, true, new int[]{99}, null, newIslands );
        lpIslands.clear();
        lpIslands.addAll(newIslands);
        return;
    }


  /**
   * @param propertyOppositNumber -> for positive var atom, used for update fda.object
   */
    public static LinkedList constructAtom( String construct, Automaton fda, 
                                            int[] startStateCur, Hashtable varNodes, 
                                            Hashtable automatsVar, 
                                            boolean bVariableModePossible,
                                            boolean bPositive,
                                            Hashtable propertyOppositNumber ) throws Exception {
        int[] startState = {
                          (startStateCur[0])};

        // List<Integer>
        LinkedList lpIslands = new LinkedList();
        int iter = 0;
        LinkedList newIslands = new LinkedList();

        char tmp = ' ';

        while (iter < construct.length()) {
            tmp = construct.charAt(iter++);
            if (tmp == '^') {
                // skip 1 symbol token ^"А"
                iter = constructSkip(construct, iter, fda, startState, lpIslands);
                continue;
            } else if( tmp == '&' && varNodes != null ){
                // variable & [1
                iter = constructVariable( construct, iter, fda, startState, varNodes, 
                                          automatsVar, bPositive,
                                          lpIslands, propertyOppositNumber );
                continue;
            } else if( bVariableModePossible && checkWildCard( tmp, fda, startState, lpIslands )){
                ;
            } else {
                int next_state = fda.createState();
                fda.addTransition(startState[0], tmp, next_state);
                updateJump(next_state, fda, lpIslands, tmp);
                lpIslands.clear();
                startState[0] = next_state;
            }
        } //while

        // normal acceptMe

        newIslands.add(new Integer(startState[0]));

        // error case STRONG
        if (!lpIslands.isEmpty()) {
            newIslands.addAll(lpIslands);
        }

        return newIslands;
    }
    
    private static boolean checkWildCard( char token, Automaton fda, int[] startState, LinkedList lpIslands ){
        if( token == '%' ){
            // any symbol -> [ 4 ]
            int next_state = fda.createState();
            fda.addTransition(startState[0], '\u0006', next_state);
            updateJump( next_state, fda, lpIslands, '\u0006');
            lpIslands.clear();            
            startState[0] = next_state;
            return true;
        } else if( token == '@' ){
            // any symbol, N 0 or 1 times -> [ 4 [ 1 = 4? ]) ]
            // ( @a -->  a* a 1 //////  ( %a -->  4 4* a 1 ! )ERROR!!!)
            int next_state = fda.createState();
            fda.addTransition(startState[0], '\u0006', next_state); 
            lpIslands.add( new Integer( startState[0] ) );
            startState[0] = next_state;  
            return true;
        } else if( token == '#' ){
            // any symbol, N 0 times -> [ 4* ]
            int next_state = fda.createState();
            fda.addTransition(startState[0], '\u0006', next_state);
            fda.addTransition( next_state, '\u0006', next_state);
            lpIslands.add( new Integer( next_state ));       
            return true;
        }
        return false;
    }
    
    private static int constructVariable( String construct, int iter,
                                           Automaton automat,
                                           int[] startState,
                                           Hashtable varAutomatDefinitions,
                                           Hashtable allVarDFA,
                                           boolean bPositive,
                                           LinkedList iaterate,
                                           Hashtable propertyOppositNumber ) throws Exception {
        char varName = construct.charAt( iter );
        ++iter;
        
        Character variable = new Character( varName );
        if( allVarDFA.get( variable ) == null ){
            // build
            buildAutomatVariable( (Object[]) varAutomatDefinitions.get( variable + "" ), variable, allVarDFA );
        }

        Object[] var_Automat = ( Object[] ) allVarDFA.get( variable );
        iaterate.add( new Integer( startState[0] ) );
        
        LinkedList adoptater = adoptFDAWhitState( variable, automat, var_Automat, propertyOppositNumber, bPositive, iaterate );
        
        iaterate.clear();
        iaterate.addAll( adoptater );
        startState[0] = ((Integer) iaterate.removeFirst()).intValue();
        
        return iter;

    }
    
    private static LinkedList adoptFDAWhitState( Character variable,
                                             Automaton origr_atom,
                                             Object[] var_Automat,
                                             Hashtable propertyOppositNumber,
                                             boolean bPositive,
                                             LinkedList iaterate ){
        Automaton var_state = (Automaton) var_Automat[0]; 
        int[] adopt_atom = origr_atom.adoptFDA( var_state );
        // get state status
        LinkedList acceptMe = updateEnds( origr_atom, var_state.getFinalStates(), adopt_atom );

        if( bPositive != bPOSITIVE_ATOM ){
            // negative atom
            origr_atom.adoptState( iaterate, adopt_atom[ var_state.getRootState() ], 
                      false, 
                      new int[]{ 99 }, null, acceptMe );  
        }
        else {
            // positive atom, build state content
            updateVarStateStatus( variable, origr_atom, adopt_atom, propertyOppositNumber, var_Automat, iaterate );

            origr_atom.adoptState(iaterate, adopt_atom[var_state.getRootState()], true, null, null, acceptMe);  

        }
        return acceptMe;

    }

    /**
     * HashSet[] ->internalArcs
     * <token,<>,Set<Content>,property>
     */
    private static void updateVarStateStatus( Character variable,
                                              Automaton origr_atom,
                                              int[] adopt_atom,
                                              Hashtable propertyOppositNumber,
                                              Object[] var_Automat,
                                              LinkedList iaterate ){
        byte[] propertys = (byte[]) var_Automat[1];
        
        HashSet[] internalArcs = (HashSet[]) var_Automat[2];
        
        int oppositNumber = getOpposit( propertyOppositNumber, variable );

        for( int inr=0; inr<adopt_atom.length; inr++ ){
            if( adopt_atom[inr] != -1 ){
                byte curProperty = propertys[inr];
                HashSet currentArcs = internalArcs[inr];
                
                Object[] item = new Object[]{ new Byte( curProperty ), currentArcs };
                
                String mainGroupName = variable + String.valueOf( oppositNumber );
                int statePos = adopt_atom[inr];

                Hashtable newState = new Hashtable();
                newState.put( mainGroupName, item );
                                
                origr_atom.put( statePos, newState );
            }
        }
    }

    

  private static LinkedList updateEnds( Automaton origr_atom, Set fin_states, int[] adopt_atom ) {
    LinkedList acceptMe = new LinkedList();
    for( Iterator iter=fin_states.iterator(); iter.hasNext(); ){
      int fin_state = ((Integer) iter.next()).intValue();
      origr_atom.setFinal( adopt_atom[fin_state], false );
      origr_atom.setReturnObject( adopt_atom[fin_state], null );
      acceptMe.add( new Integer( adopt_atom[fin_state] ));
    }
    return acceptMe;
  }

  /**
   * create next unique number (start from 0)
   */
  public static int getOpposit( Hashtable property, Character char_property ){
      int terminateFinded = -1;
      
      Object global = property.get( char_property );
      if( global == null ){
        terminateFinded = 0;
        property.put( char_property, new Integer( 1 ) );
      }
      else {
        terminateFinded = ((Integer) global).intValue();
        property.put( char_property, new Integer( terminateFinded + 1 ) );
      }
      return terminateFinded;
  }
  
  
    private static void buildAutomatVariable( Object[] grammar, Character name,
                                              Hashtable varAutomatDefinitions ) throws Exception {

        Automaton var_automat = CharFDA.createAutomation();
        LinkedList acceptMe = constructAutomat((GrammarTreeNode) grammar[ 0 ], var_automat, new int[]{0}, null, null, true, new Hashtable(), null, null );
        for( int inr=0; inr<acceptMe.size(); inr++ ){
            int accept_state = ((Integer) acceptMe.get(inr)).intValue();
            var_automat.setFinal( accept_state, true );
        }
        // set root and final byte status
        Object[] finished_item = specifyStateStatus( (AbstractAutomaton) var_automat );
        
        varAutomatDefinitions.put( name, finished_item );
    }
    
    /**
     * @return Object[] vector -> automat, byte[] - states property, HashSet[] internal_arcs (map state to arcs)
     */
    private static Object[] specifyStateStatus( AbstractAutomaton current ){
        Set fin_states = current.getFinalStates();
        int[][] vector = current.getStates();
        
        // get max state number
        int max_number = 0;
        for( int inr=vector.length-1; ; inr-- ){
            if( vector[inr] != null ){
                max_number = inr;
                break;
            }
        }
        // create byte[]
        byte[] property = new byte[ max_number + fin_states.size() ];
        int root_state = current.getRootState();
        property[ root_state ] = VAR_STATE_BEGIN;
        
        for( Iterator iter = fin_states.iterator(); iter.hasNext(); ){
            int fin_state = ((Integer) iter.next()).intValue();

            property[ fin_state ] = VAR_STATE_END;
        }
        
        HashSet[] internal_arcs = proccessMiddle( current, property );
        
        return new Object[]{ current, property, internal_arcs };
    }

    private static HashSet[] proccessMiddle( Automaton current, byte[] property ) {
        int root_state = current.getRootState();
        LinkedList queue = new LinkedList();
        queue.add( new Integer( root_state ));
        
        HashSet proccessed = new HashSet();
        // Set<Character> of outgoing arcs per state
        HashSet[] internal_arcs = new HashSet[property.length]; 
        
        while( queue.isEmpty() == false ){
            Integer state = (Integer) queue.removeLast();
            int state_number = state.intValue();
            if( proccessed.contains( state )){
                if( state.intValue() == root_state ){
                    property[ state_number ] |= VAR_STATE_MIDDLE;
                }
                continue;
            }
            proccessed.add( state );
            
            char[] arcs = current.getArcs( state_number );
            if( arcs.length != 0 && state_number != root_state ){
                // internal
                property[ state_number ] |= VAR_STATE_MIDDLE;
            }
            internal_arcs[state_number] = new HashSet();
            for( int inr=0; inr<arcs.length; inr++ ){
                internal_arcs[state_number].add( new Character( arcs[inr] ));    
                // bind next states
                int[] next_states = current.getNextStates( state_number, arcs[inr] );
                for( int jnr=0; jnr<next_states.length; jnr++ ){
                    queue.add( new Integer( next_states[jnr] ));
                }
            }

        }
        return  internal_arcs;
    }
    
    private static int constructSkip( String construct, int iter,
                                      Automaton fda,
                                      int[] curState,
                                      LinkedList lpIslands ){
        int next_state = fda.createState();
        fda.addTransition( curState[0], construct.charAt(iter), next_state );
        updateJump(next_state, fda, lpIslands, construct.charAt(iter));
        lpIslands.clear();
        curState[0] = next_state;
        iter++;
        return iter;
        
    }


    private static void updateJump(int i, Automaton automat, LinkedList iaterate, char route) {
        for (int pIter = 0; pIter < iaterate.size(); pIter++) {
            automat.addTransition(((Integer) iaterate.get(pIter)),
                                  route, i);

        }

    }


   /**
    * adopt bAtom and replace BU - add to all by loops path any token!!
    * @param a_bAtom first state of the atom
    * @param a_last_bAtom last state of the atom
    * @param negative_atom !!! numbre for negate any characters or POINT
    */
    private static void negateAtomAutomat( Automaton automat, int a_bAtom, int a_last_bAtom, char negative_atom ) {
        LinkedList queue = new LinkedList();

         // create new state (mean ask another branch)
        int asktime_state = createAbsorbState( automat, a_last_bAtom, negative_atom );
        
        queue.add( new Integer( a_bAtom ));
        
        HashSet preccessed = new HashSet();


        while( queue.size() != 0 ){

            int current_state = ((Integer) queue.removeFirst()).intValue();

            if( preccessed.contains( new Integer( current_state ))){
                continue;
            }
            preccessed.add( new Integer( current_state ));

            
            // get tokens
            char[] tokens = automat.getArcs( current_state );
            if( tokens.length == 0 ){
                // DO NO DELETE loop path!!!! break!
                continue;
            }
            
            // update stack
            updateStack( automat, current_state, queue );
            
            boolean bOutNegateArc = isOutSpecialArc( tokens, negative_atom );
            
            // delete existing negative_atom path!
            if( bOutNegateArc ){
                automat.removeTransition( current_state, negative_atom );
            }

            if( !isOutAny( tokens )){
                // ADD out on enter||!tab||...||billion tokens route - for any branches (any symbol)
                // "\n"!=EoS and "\t"!= EoS
                automat.addTransition( current_state, '\u0006', asktime_state );                
            }            

            // add route by negative_atom if need
            if( bOutNegateArc == false ){
                automat.addTransition( current_state, negative_atom, a_last_bAtom );
            }


        }
        return;
    }
    
    
    
    private static void updateStack( Automaton automat, int current_state, LinkedList queue ){
        char[] tokens = automat.getArcs( current_state );
        HashSet usedTokens = null;
        for( int inr=0; inr<tokens.length; inr++ ){
            if( tokens[inr] == '\t' ){
                // skip tab transitions
                continue;
            }
            //next states
            int[] nexts = automat.getNextStates( current_state, tokens[inr] );
            for( int jnr=0; jnr<nexts.length; jnr++ ){
                queue.add( new Integer( nexts[jnr] ));
            }
        }
    }


    
    private static int createAbsorbState( Automaton automatCur, int entryState, char token ){
        int nextState = automatCur.createState();
        // create route from sub to sup
        automatCur.addTransition( nextState, token, entryState );
        // or symbol
        automatCur.addTransition( nextState, '\u0006', nextState );
        return nextState;
    }

    private static boolean isOutSpecialArc( char[] tokens, char special_token ){
        for( int inr=0; inr<tokens.length; inr++ ){
            if( tokens[inr] == special_token ){
                return true;
            }
        }
        return false;
    }
    
    private static boolean isOutAny( char[] tokens ){
        for( int inr=0; inr<tokens.length; inr++ ){
            if( tokens[inr] == '\u0006' ){
                return true;
            }
        }
        return false;
    }



}
