package clark.fa;

import clark.fa.builder.Automaton;
import clark.fa.builder.BuildAutomat;
import clark.fa.builder.BuildGrammarTree;
import clark.fa.builder.GrammarTreeNode;
import clark.fa.builder.OptimizeGrammarTree;
import clark.fa.builder.PreProcess;
import clark.fa.builder.avl.AVLMatrix;
import clark.fa.builder.minimizeFSA.MinimDetermFSA;
import clark.tfsa.GrammarException;
import clark.tfsa.TFSAAutomatLoader;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class CharFDA extends AbstractAutomaton implements Serializable  {
    public static final char ELEMENT_PRESUF='\u0001';
    public static final char TOKEN_CATEGORY_PRESUF='\u0002';
    public static final char TOKEN_VALUE_PRESUF='\u0003';
    public static final char SKIP_KEY_ARC_SYMBOL='\u0004';
    public static final char BORDER_ARC_SYMBOL='\u0005';
    public static final char ANY_ARC_SYMBOL='\u0006';
    public static final char ELEMENT_START_END='\u0007';
    public static final char TOKENIZER_CATEGORY_PRESUF='\n';

    public static final char SEPARATOR_VAR_VALUE='\u000B';
    public static final char VAR_VALUE='\u000F';
    public static final char VAR_NEGATE_VALUE='\u000E';

    public static final char FIRST_VISIBLE_CHAR='\b';    
    
    public static final char WILDCARD_ANY='%';
    public static final char WILDCARD_QUESTION='@';
    public static final char WILDCARD_PLUS='#';
    public static final char SYMBOL_SKIP_SYMBOL='^';
    public static final char SYMBOL_PREFIX_VARAIBLE='&';
    
    private Hashtable htVarSet=new Hashtable();
    
    public AVLMatrix avlTree=null;
    public Hashtable htVarMatch=new Hashtable();
    
    public static Automaton createAutomation(){
        return new CharFDA(false);
    }
    
    public static Automaton createDualAutomation(){
        return new CharFDA(true);
    }
    
    private CharFDA() {
        this(false);
    }
    
    private CharFDA(boolean doubleTransition) {
        super(doubleTransition);
    }
    
    public void adoptHashVar(Automaton dfa,int[] statesMap){
        Hashtable htVar2=dfa.getVarHash();
        Enumeration keys=htVar2.keys();
        while(keys.hasMoreElements()){
            Integer key=(Integer)keys.nextElement();
            Hashtable htT=new Hashtable();
            Hashtable ht=(Hashtable)htVar2.get(key);
            Enumeration htKeys=ht.keys();
            while(htKeys.hasMoreElements()){
                String var=(String)htKeys.nextElement();
                Object[] ob=(Object[])ht.get(var);
                Object[] obN=new Object[2];
                obN[0]=new Byte(((Byte)ob[0]).byteValue());
                obN[1]=((HashSet)ob[1]).clone();
                htT.put(var,obN);
            }
            this.put(statesMap[key.intValue()],htT);
        }
    }
        
    public void adoptState(LinkedList states,int state,boolean adoptVarHash,
        int[] indexesInFA,Hashtable hTDouble,LinkedList ignoreList){
        if(ignoreList.contains(new Integer(state))){
            ignoreList.remove(new Integer(state));
            ignoreList.addAll(states);
        }
        for(int i=0;i<states.size();i++){
            int stateN=((Integer)states.get(i)).intValue();
            char[] arcs=getArcs(state);
            HashSet hsArc=new HashSet();
            for(int j=0;j<arcs.length;j++){
                if(hsArc.contains(new Character(arcs[j]))){
                    continue;
                }
                hsArc.add(new Character(arcs[j]));
                int[] states2=getNextStates(state,arcs[j]);
                for(int h=0;h<states2.length;h++){
                    addTransition(stateN,arcs[j],states2[h]);
                }
            }
            updateRootArcs(stateN,state);
            if(hTDouble!=null){
                updateFinal(stateN,state,hTDouble,indexesInFA);
            }
            if(adoptVarHash){
                Hashtable ht1=get(stateN);
                Hashtable ht2=get(state);
                if(ht1==null){
                    if(ht2!=null){
                        Hashtable htCopy=new Hashtable();
                        uniteVarInfo(htCopy,ht2);
                        htVarSet.put(new Integer(stateN),htCopy);
                    }
                }else{
                    if(ht2!=null){
                        uniteVarInfo(ht1,ht2);
                    }
                }
            } 
        }               
        htVarSet.remove(new Integer(state));
        removeState(state);
    }
    
    private void updateFinal(int state,int oldState,Hashtable hTDouble,int[] indexesInFA){
        if(!isFinal(oldState)){
            return;
        }
        setFinal(state,true);
        try{
            MinimDetermFSA.processRM(state,oldState,this,this,hTDouble,
            indexesInFA,null);           
        }
        catch(Exception e){
            e.printStackTrace();
        }
        
    }
    
    private void updateRootArcs(int newState,int oldState){
        LinkedList stack=new LinkedList();
        HashSet hsVisited=new HashSet();
        stack.add(new Integer(oldState));        
        while(!stack.isEmpty()){
            Integer integer=(Integer)stack.removeFirst();
            if(hsVisited.contains(integer)){
                continue;
            }
            hsVisited.add(integer);
            char[] arcs=getArcs(integer.intValue());
            for(int i=0;i<arcs.length;i++){
                int state=getNext(integer,arcs[i]);                
                if(state==oldState){                    
                    removeTransition(integer.intValue(),arcs[i],oldState);
                    addTransition(integer,arcs[i],newState);
                }else{
                    stack.add(new Integer(state));
                }
            }
        }
    }
    
    private void uniteVarInfo(Hashtable ht1, Hashtable ht2){
        
        Enumeration keys=ht2.keys();
        while(keys.hasMoreElements()){
            String key=(String)keys.nextElement();
            Object[] oldObj=(Object[])ht2.get(key);
            Object[] newObj=new Object[2];
            newObj[0]=new Byte(((Byte)oldObj[0]).byteValue());
            newObj[1]=((HashSet)oldObj[1]).clone();
            ht1.put(key,newObj);
        }
    }
    
    public void put(int state,Hashtable ht){
        htVarSet.put(new Integer(state),ht);
    }
    
    public boolean isVarState(int state){
        return htVarSet.containsKey(new Integer(state));
    }
    
    public Hashtable get(int state){
        return (Hashtable)htVarSet.get(new Integer(state));
    }
    
    public void remove(int state){
        htVarSet.remove(new Integer(state));
    }
    
    public Hashtable getVarHash(){
        return htVarSet;
    }
    public Object getReturnObject(int state){
        if(avlTree==null){
            return super.getReturnObject(state);
        }
        return getObject(avlTree,state);
    }
    
    private Object getObject(AVLMatrix tree,int state){
        if(tree.getValue()==state){
            return tree.getObject();
        }
        if(tree.getValue()>state){
            return getObject(tree.getLeft(),state);
        }else
            return getObject(tree.getRight(),state);
    }
    
    public void setReturnObjectInAVL(int state,Object object){
        setReturnObject(state,new Integer(state));
        if(avlTree==null){
            avlTree=new AVLMatrix(state,0,object);
        }else{
            AVLMatrix.insert(avlTree,state,object);
        } 
        
    }
    public Hashtable getVariables(){
        return null;
    }
    public CharFDA(String regularExpr,StringEnhancer stringEnhancer,boolean cached)throws Exception {
        this();
        if(regularExpr.length()==0){            
            setFinal(getRootState(),true);
            return;
        }
        int rootState=getRootState();        
        int[] indexesInFA={rootState};        
       
        GrammarTreeNode root=BuildGrammarTree.constructGrammarTree(
        PreProcess.ppcs(regularExpr,null),null,stringEnhancer,cached,false,(byte)0);        
        LinkedList stack=BuildAutomat.constructAutomat(OptimizeGrammarTree.optUnarNormNegation(root,false),
        this,indexesInFA,null,null,cached,null,null,null);         
        Iterator iterator=stack.iterator();
        while(iterator.hasNext()){                       
            int state=((Integer)iterator.next()).intValue();            
            setFinal(state,true);            
        }        
    }
    
    public CharFDA(String regularExpr,Object object,StringEnhancer stringEnhancer,boolean cached)throws Exception{
        this();        
        setRootState(buildRE((Automaton)this,regularExpr,object,stringEnhancer,cached,null,null,null));
    }
    
    public static GrammarTreeNode createParseTree(String regularExpr,StringEnhancer stringEnhancer,
    boolean cached,Hashtable htVar)throws Exception{
     GrammarTreeNode root=BuildGrammarTree.constructGrammarTree(
       PreProcess.ppcs(regularExpr,htVar),htVar,stringEnhancer,true,cached,(byte)1);               
       return root;
    }
    
    public static int buildRE(Automaton dfa,String regularExpr,Object object,StringEnhancer stringEnhancer,boolean cached,
    Hashtable hTReVar,Hashtable hTOnlyDelim,Hashtable htTurnedStates) throws Exception {
        GrammarTreeNode root=createParseTree(regularExpr,stringEnhancer,cached,hTReVar);
        return buildRE(dfa,root,object,hTReVar,hTOnlyDelim,htTurnedStates);        
    }
    
    public static int buildRE(Automaton dfa,GrammarTreeNode root,Object object,
    Hashtable hTReVar,Hashtable hTOnlyDelim,Hashtable htTurnedStates) throws Exception{
       int state=dfa.createState();       
       int[] indexesInFA={state};       
       LinkedList stack=BuildAutomat.constructAutomat(
       OptimizeGrammarTree.optUnarNormNegation(root,false), 
           dfa,indexesInFA,hTReVar,hTOnlyDelim,true,htTurnedStates,null,null);
       updateFinallState(dfa,stack,object);
       return state;
       
    }
    
    public CharFDA(String label,String regularExpr,Hashtable tChMap,Hashtable tStringMap,
    StringEnhancer stringEnhancer)throws Exception {
        
        this();
       
        int rootState=getRootState();        
        int[] indexesInFA={rootState};        
       
        GrammarTreeNode root=BuildGrammarTree.constructGrammarTree(
        PreProcess.ppcs(regularExpr,null),null,stringEnhancer,true,false,(byte)0);        
        LinkedList stack=new LinkedList();
        stack=BuildAutomat.constructAutomat(OptimizeGrammarTree.optUnarNormNegation(root,false),
        this,indexesInFA,null,null,true,null,tChMap,tStringMap);                
        updateFinallState(this,stack,label);                    
    }
    
    public static CharFDA buildFDAIndexes(Object[] indexesTable,Object[] objectsTable,StringEnhancer stringEnhancer,boolean CachedStringEnhancer)throws Exception {
        
        Automaton dfa=CharFDA.createAutomation();               
        int[] indexesInFA={dfa.getRootState()};
        
        GrammarTreeNode grammarTree=null;       
        
        int[] indexesMax=CharFDAUtils.initCounter();
        indexesMax[0]=indexesTable.length;
        for(int i=0;i<indexesTable.length;i++){
            try{
                grammarTree=BuildGrammarTree.constructGrammarTree(
                PreProcess.ppcs((String)indexesTable[i],null),null,stringEnhancer,   true   ,CachedStringEnhancer,(byte)0);        
                LinkedList stackStates=BuildAutomat.constructAutomat(OptimizeGrammarTree.optUnarNormNegation(grammarTree,false),
                dfa,indexesInFA,null,new Hashtable(),false,null,null,null);               
                
                Iterator iterator=stackStates.iterator();
                while(iterator.hasNext()){
                    int state=((Integer)iterator.next()).intValue();                    
                    dfa.setFinal(state,true);
                    
                    dfa.setReturnObject(state,objectsTable[i]);
                }
            }
            catch(Exception e){
                throw  new GrammarException(e.getMessage(),i,-1);
            }
        }               
        Automaton dfaTemp=CharFDA.createAutomation();        
        int[] stateStable=MinimDetermFSA.determinize(dfa,dfaTemp,null,false,indexesMax,null);
        return (CharFDA)MinimDetermFSA.minimize(stateStable,dfaTemp,false);        
    }
    
    public CharFDA(LinkedList dfas)throws Exception{
        this();
        int stateSrc=getRootState();
        Iterator iterator=dfas.iterator();
        while(iterator.hasNext()){            
            Automaton dfa=(Automaton)iterator.next();                                   
            int[] indexes=adoptFDA(dfa);
            LinkedList stack=new LinkedList();        
            stack.add(new Integer(stateSrc));
            Hashtable hTDouble=new Hashtable();
            adoptState(stack,indexes[dfa.getRootState()],false,
                new int[]{99},hTDouble,new LinkedList());
            if(hTDouble.size()>0){
               throw new Exception("Ambiguous categories!");
            }
        }
    }        
    private static void updateFinallState(Automaton dfa,LinkedList stack,Object object){
        for(int i=0;i<stack.size();i++){
            dfa.setFinal(((Integer)stack.get(i)).intValue(),true);
            dfa.setReturnObject(((Integer)stack.get(i)).intValue(),object);
            
        }
    }
    public Set getBeginVar(int state){        
        Integer indexInt=new Integer(state);        
        HashSet keys=new HashSet();
        Hashtable htIndex=(Hashtable)htVarSet.get(indexInt);
        if(htIndex==null){
            return keys;
        }        
        Enumeration enumeration=htIndex.keys();        
        while(enumeration.hasMoreElements()){
            Object key=enumeration.nextElement();
            byte status=((Byte)((Object[])htIndex.get(key))[0]).byteValue();
            if(((status)&1)>0){
                keys.add(key);
            }
        }
        return keys;        
    }
    public byte getStatusVar(int state,String varName){
        Integer indexInt=new Integer(state);
        Hashtable htIndex=(Hashtable)htVarSet.get(indexInt);
        if(htIndex==null){
            return 8;
        }else{
            if(htIndex.containsKey(varName)){
                return ((Byte)((Object[])htIndex.get(varName))[0]).byteValue();
            }else{
                return 8;
            }
        }        
    }
    
    public Hashtable getHTVarMatch(){
        return htVarMatch;
    }
    
    public void setHTVarMatch(Hashtable htVarMatch){
        this.htVarMatch=htVarMatch;
    }
    
    public void printInFile(StringBuffer stringBuffer){
        stringBuffer.append('C');
        stringBuffer.append('\n');
        printVarMatch(stringBuffer);
        if(printAVLMatrix(stringBuffer,avlTree)){
            stringBuffer.deleteCharAt(stringBuffer.length()-1);
        }
        stringBuffer.append('\n');
        printVarSet(stringBuffer);        
        super.printInFile(stringBuffer);             
    }
    private void printVarSet(StringBuffer stringBuffer){
        stringBuffer.append(htVarSet.size());
        stringBuffer.append('\n');
        Iterator iterator=htVarSet.keySet().iterator();
        while(iterator.hasNext()){
            Integer integer=(Integer)iterator.next();
            stringBuffer.append(integer.toString());            
            stringBuffer.append('|');
            printVаrOposite(integer,stringBuffer);
        }
    }
    private void printVаrOposite(Integer integer,StringBuffer stringBuffer){
        
        Hashtable hashtable=(Hashtable)htVarSet.get(integer);
        Iterator iterator=hashtable.keySet().iterator();
        while(iterator.hasNext()){
            Object object=iterator.next();
            stringBuffer.append(object.toString());
            stringBuffer.append('|');            
            Object[] ob=(Object[])hashtable.get(object);
            stringBuffer.append(ob[0].toString());
            stringBuffer.append('|');
            Iterator iterator1=((HashSet)ob[1]).iterator();
            while(iterator1.hasNext()){
                Object character=iterator1.next();
                stringBuffer.append(character.toString());
            }
            stringBuffer.append('|');
        }
        stringBuffer.deleteCharAt(stringBuffer.length()-1);
        stringBuffer.append('\n');
    }
    private void printVarMatch(StringBuffer stringBuffer){
        if(htVarMatch.size()==0){
            stringBuffer.append('\n');
            return;
        }
        Iterator iterator=htVarMatch.keySet().iterator();
        while(iterator.hasNext()){
            Object key=iterator.next();
            Boolean value=(Boolean)htVarMatch.get(key);
            
            stringBuffer.append(key.toString());
            stringBuffer.append('|');
            
            stringBuffer.append(value.booleanValue()?'1':'0');
            stringBuffer.append('|');
        }
        stringBuffer.deleteCharAt(stringBuffer.length()-1);
        stringBuffer.append('\n');
    }
    private boolean printAVLMatrix(StringBuffer stringBuffer,AVLMatrix tree){
        if(tree==null){
            return false;
        }
        if(tree.getObject()!=null){
            stringBuffer.append(tree.getObject().toString()+'|'+
                Integer.toString(tree.getValue())+'|');            
        }
        if(tree.getLeft()!=null){
            printAVLMatrix(stringBuffer,tree.getLeft());
        }
        if(tree.getRight()!=null){
            printAVLMatrix(stringBuffer,tree.getRight());
        }
        return true;
    }
    public void loadFromFile(int[] offset,String str){
        
        String varMatch=TFSAAutomatLoader.getNext(offset,str);        
        loadVarMatch(varMatch);
        String tree=TFSAAutomatLoader.getNext(offset,str);
        if(tree.length()!=0){
            avlTree=convertStringtoAVL(tree);
        }
        String size=TFSAAutomatLoader.getNext(offset,str);
        loadVarSet(size,offset,str);                
        super.loadFromFile(offset,str);             
    }
    private void loadVarSet(String size,int[] offset,String str){
        
        if(size.equals("0")){
            return;
        }
        int intSize=Integer.parseInt(size);
        int index=0;
        while(index<intSize){
            int[] offset2={0};
            String line=TFSAAutomatLoader.getNext(offset,str);
            String indexStr=TFSAAutomatLoader.getNextSep(offset2,line);
            Integer indexInt=new Integer(Integer.parseInt(indexStr));
            Hashtable ht=new Hashtable();
            while(true){
                String key=TFSAAutomatLoader.getNextSep(offset2,line);
                if(key==null){
                    break;
                }
                Byte status=Byte.valueOf(  TFSAAutomatLoader.getNextSep(offset2,line)   );
                
                String arcs=TFSAAutomatLoader.getNextSep(offset2,line);
                HashSet hashSet=new HashSet();
                if((arcs!=null)&&(arcs.length()!=0)){                    
                    for(int i=0;i<arcs.length();i++){
                        hashSet.add(new Character(arcs.charAt(i)));
                    }
                }
                Object[] objects=new Object[2];                              
                objects[0]=status;
                objects[1]=hashSet;                              
                ht.put(key,objects);
            }
            htVarSet.put(indexInt,ht);
            index++;
        }
        
    }
    private void loadVarMatch(String str){
        int[] offset={0};
        while(true){
            String key=TFSAAutomatLoader.getNextSep(offset,str);
            if(key==null){
                break;
            }
            String varValue=TFSAAutomatLoader.getNextSep(offset,str);
            boolean value=varValue.charAt(0)=='0'?false:true;
            htVarMatch.put(new Character(key.charAt(0)),new Boolean(value));            
        }
    }
    
    
    private AVLMatrix convertStringtoAVL(String str){        
        int offsetBegin=0;
        int offsetNext=str.indexOf('|',offsetBegin);
        Object object=str.substring(offsetBegin,offsetNext);
        try{            
            object=Integer.decode((String)object);
        } catch(Exception e){
        }
        offsetBegin=offsetNext+1;
        offsetNext=str.indexOf('|',offsetBegin);
        if(offsetNext==-1){
            int r=Integer.parseInt(str.substring(offsetBegin,str.length()));
            return new AVLMatrix(r,0,object);        
        }else{
            int r=Integer.parseInt(str.substring(offsetBegin,offsetNext));
            AVLMatrix root=new AVLMatrix(r,0,object);
            offsetBegin=offsetNext+1;
            while(true){
                offsetNext=str.indexOf('|',offsetBegin);
                object=str.substring(offsetBegin,offsetNext);
                try{            
                    object=Integer.decode((String)object);
                } catch(Exception e){
                }
                offsetBegin=offsetNext+1;
                offsetNext=str.indexOf('|',offsetBegin);
                if(offsetNext==-1){
                    r=Integer.parseInt(str.substring(offsetBegin,str.length()));
                    AVLMatrix.insert(root,r,object);
                    break;                    
                }else{
                    r=Integer.parseInt(str.substring(offsetBegin,offsetNext));
                    AVLMatrix.insert(root,r,object);
                }
                offsetBegin=offsetNext+1;
            }            
            return root;
        }
    }
}
