package clark.tokenizer;

import clark.fa.MatrixEx;

import java.util.Hashtable;
import java.util.LinkedList;

/**
* Class tokenizes the text through the automaton;
* Used by FSATokenizer to perform the tokenization
*/

class ApplyTokenizer {
    final public static int TRY_WITH_SYMBOL = 0;
    final public static int TRY_WITH_CATEGORY = 1;
    final public static int NO_TRY = 2;
    public static LinkedList tokenizeStart(String data, FSATokenizer parent, boolean isNorm){
        if(!parent.isCompiled())return parent.getParent().tokenize(data);
        LinkedList tokes = new LinkedList();
        MatrixEx matrix = new MatrixEx(parent.getCharFDA());
        ClarkStack stack = new ClarkStack(ClarkStack.OBJECT_STACK);
        Hashtable hash = new Hashtable();
        // [0] state, [1] try mode, [2] position in the text
        int[] currentState = new int[3];
        String[] scutter = new String[2];
        boolean tab[] = new boolean[3];
        int[] tmp12 = new int[1];
        int[] pointer = new int[1];
        /* 
        * 0 final
        * 1 back
        * 2 category
        */
        final int back_state = 1;
        final int category_state = 2;
        char ws; //variable used for saving current sign
        int stop = data.length();
        //setting the first state
        int initState = matrix.getState();
        //normalisation characters
        TokeManager nf = parent.getPrimitive();
        nf.generateNumbers(hash);
        pointer[0] = 0;
        
        while(pointer[0] < stop){
            matrix.setState(initState);
            currentState[0] = initState;
            currentState[2] = pointer[0];
            scutter[0] = null;
            scutter[1] = data;
            tab[1] = false;
            tab[2] = false;
            tab[0] = false;
            stack.clear();

            scan:
            while(true)
            {
                currentState[1] = TRY_WITH_SYMBOL;
                tmp12[0] = matrix.getState();
                if(currentState[2] == scutter[1].length() && !finall(matrix,scutter,tab))
                    break;

                if(tab[back_state])
                {    
                    tab[back_state] = false;
                    if(!back(stack,tab,currentState))
                        break;
                    matrix.setState(currentState[0]);
                    if(!finall(matrix,scutter,tab))
                        break;
                }    

                if(tab[category_state])
                {    
                    tab[category_state] = false;
                    category(scutter,currentState,matrix,tab,isNorm,nf,hash);
                    continue;
                }

                ws = data.charAt(currentState[2]);

                if(isNorm)
                {
                    char ppp[] = new char[1];
                    nf.getNCat(new Integer(ws),ppp);
                    ws = ppp[0];
                }
                //analysis of next sign
                int ppp2;
                switch(currentState[1]){
                     
                    case TRY_WITH_SYMBOL : 
                        
                        if((ppp2 = matrix.getNext(ws,'\u0006')) != -1){
                            matrix.setState(ppp2);
                            stack.putObject(tmp12[0],back_state,currentState[2]);
                            currentState[2]++;
                        }else{
                            if(!startCategory(currentState,tmp12,stack,matrix,scutter,tab))
                                break scan;
                        }
                        break;
                        
                    case TRY_WITH_CATEGORY : 
                        
                        if(!startCategory(currentState,tmp12,stack,matrix,scutter,tab))
                            break scan;
                        break;
                        
                    case NO_TRY : 
                        
                        if(!finall(matrix,scutter,tab))
                            break scan;
                }
            }
            endFirstWhile(isNorm,tab,scutter,tokes,nf,pointer,currentState);
        }
        return tokes;
    }

    private static void endFirstWhile(boolean isNorm, boolean[] tab, String[] scutter, LinkedList tokes, TokeManager nf, int[] pointer, int[] currentState) {
        if(tab[0])
        {
            tab[0] = false;
            char wordSymbol = scutter[1].charAt(pointer[0]);
            
            if(!isNorm) 
                tokes.add(new Toke(nf.getTCat(new Integer(wordSymbol)),""+wordSymbol));
            else {
                char ppp[] = new char[1];
                String rt = nf.getNCat(new Integer(wordSymbol),ppp);
                tokes.add(new Toke(rt,""+ppp[0],""+wordSymbol));
            }
            pointer[0]++;
        }
        else if(scutter[0] != null)
        {
            String t = scutter[1].substring(pointer[0], currentState[2]);
            String k = scutter[0].toString();
            
            StringBuffer sb = null;
            if(isNorm)
            {                
                sb = new StringBuffer();
                int i;
                for(i = 0;i < t.length();i++)
                {                    
                    char ppp[] = new char[1];
                    ppp[0] = t.charAt(i);
                    nf.getNCat(new Integer(t.charAt(i)), ppp);
                    sb.append(ppp[0]);
                }                
            }    
            tokes.add(isNorm ? new Toke(k,sb.toString(),t) : new Toke(k,t));
            pointer[0] = currentState[2];
            
        }
    }
    
    /**
     * Stores the token category and returns false if the current state is final;
     * otherwise marks a step back and returns true
     */
    private static boolean finall(MatrixEx matrix, String[] scutter, boolean[] tab) {
        if(matrix.isFinal())
        {
            scutter[0] = (String)matrix.getReturnObject();
            return false;
        }
        else{
            tab[1] = true;
            return true;
        }
    }
    
    /** Returns true if it was possible to get back on the level */    
    private static boolean back(ClarkStack stack, boolean[] tab, int[] currentState) {
        int[] top = (int[])stack.getObject();
        if(top == null)
        {
            tab[0] = true;
            return false;
        }
        currentState[0] = top[0];
        currentState[1] = top[1];
        currentState[2] = top[2];
        return true;
    }

    private static void category(String[] pre, int[] currentState, MatrixEx matrix, boolean[] tab, boolean isNorm, TokeManager nf, Hashtable hash) {
        
        
        final char dd = pre[1].charAt(currentState[2]);
        
        String xx;
        if(!isNorm) 
        {
            xx = nf.getTCat(new Integer(dd));
        }    
        else
        {
            final char ppp[] = new char[1];
            xx = nf.getNCat(new Integer(dd),ppp);
        }
        
        
        int ss = matrix.getNext((char)(((Integer)hash.get(xx)).intValue() + 15),
        '\u0006');
        if(ss == -1)
            tab[1] = true; // back
        else
        {    
            matrix.setState(ss);
            currentState[2]++;
        }
    }
        
    private static boolean startCategory(int[] currentState, int[] tmp12, ClarkStack stack, MatrixEx matrix, String[] scutter, boolean[] tab) {
        
        final int ss = matrix.getNext('\u0003', '\u0006');
        if(ss == -1)
        {
            if(!finall(matrix,scutter,tab))
                return false;
            
            else {
                return true;
            }
        }
        else{
            matrix.setState(ss);
            // category
            stack.putObject(tmp12[0],2,currentState[2]);
            tab[2] = true;
            return true;
        }
    }}
