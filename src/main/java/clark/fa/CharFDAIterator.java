/*
 * Lists the words an automaton accepts by a depth-first walk over its arcs from the root state,
 * returning one word per next call. A stack holds each state on the current path with its arcs and
 * the index of the arc being followed, so those indexes spell the current word.
 */
package clark.fa;

import clark.fa.builder.Automaton;

public class CharFDAIterator {
    StackState[] stack;
    int top;
    Automaton src;
    
    class StackState{
        int state;
        char[] arcs;
        int arcPos;
                
        StackState(int state,char[] arcs,int arcPos){
            this.state=state;
            this.arcs=arcs;
            this.arcPos=arcPos;            
        }
    }
    
    public CharFDAIterator(Automaton automat){
        src=automat;
        top=-1;
        stack=new StackState[20];
        
        char[] arcs=src.getArcs(src.getRootState());
        if(arcs.length>0){
            push(src.getRootState(),arcs);
        }
    }    
    
	public String next()
	{
            if (!hasNext()) return null;
            StackState state = peek();
            
            do{
                // arcPos is still 0 only on first arrival at a state, so each final state is
                // reported once; advancing before returning leaves the stack ready for the next
                // call.
                if (src.isFinal(state.state) && state.arcPos<=0){
                    String Wordtemp = makeWord();
                    getNextState(state);
                    return Wordtemp;
                }
                else
                {
                    state = getNextState(state);
                }
            } while (state != null);
                
            return null;
	}
    
	private StackState getNextState(StackState state)
	{
            // All arcs of this state are used, which is also the case when it has none: drop it
            // and move the parent on to its next arc.
            if (state.arcPos > state.arcs.length-1){
                pop();
                if(size()==0){
                    return null;
                }
                state = peek();                
                state.arcPos++;
                return getNextState(state);
            }
            int next=src.getNext(state.state,state.arcs[state.arcPos]);                        
            push(next,src.getArcs(next));
            return peek();        
	}
        
        private String makeWord(){
            StringBuffer buffer=new StringBuffer(top);
            // Entry i's chosen arc leads to entry i+1, so the word has top letters; for root -a->
            // s1 -b-> s2 the stack holds three entries, top is 2 and the word is ab.
            for (int i=0;i < top;i++){
                buffer.append(stack[i].arcs[stack[i].arcPos]);
            }
            return buffer.toString();
        }
             
    private void push(int state,char[] arcs){
        StackState ssstate=new StackState(state,arcs,0);
        top++;
        if(top>=stack.length){
            StackState[] nstack=new StackState[top+20];
            System.arraycopy(stack,0,nstack,0,stack.length);
            stack=nstack;
        }
        stack[top]=ssstate;
    }
    
    private StackState pop(){
        if(top<0){
            return null;
        } top--;
        return stack[top+1];
    }
    
    private StackState peek(){
    	if (top<0){
    		return null;
    	}
        else
            return stack[top];
    }
    
    private int size(){
    	return top+1;
    }
    
	public boolean hasNext(){
            return top>=0;
	}
                  
 
}
