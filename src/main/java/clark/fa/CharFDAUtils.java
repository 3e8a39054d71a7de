/*
 * Static helpers for grammar text and automaton building: splitting a pattern into its atoms,
 * comparing two state partitions, and making a one-slot int counter.
 */
package clark.fa;

import java.util.LinkedList;

public class CharFDAUtils {
    
    public CharFDAUtils() {
    }
    
    /**
     * Splits the grammar at its first top-level '|' (outside quotes and parentheses), or failing
     * that at its last top-level ',', and recurses on both sides; an unsplittable piece is an atom
     * unless it ends in ')', '+', '*' or '?', which are stripped first. Returns null on an
     * unclosed quote or unbalanced parentheses, and an empty list for empty input. Example:
     * a|(b,c)* splits into a and (b,c)*, which loses * and then its outer pair, giving b,c, so the
     * result is [a, b, c].
     */
    public static LinkedList findAtoms(String grammar){
        if(grammar.length()==0){
            return new LinkedList();
        }
        int index=0;
        int indexCom=-1;
        int depth=0;
        for(index=0;index<grammar.length();index++){
            if((grammar.charAt(index)=='"')||(grammar.charAt(index)=='\'')){
                char deli=grammar.charAt(index);
                for(index=index+1;(index<grammar.length())&&
                (grammar.charAt(index)!=deli);index++){
                    
                }
                if(index>=grammar.length()){
                    return null;
                }
            }else{
                if(depth==0){
                    if(grammar.charAt(index)=='|'){
                        break;
                    }    
                    if(grammar.charAt(index)==','){
                        indexCom=index;
                    }
                }
                if(grammar.charAt(index)==')'){
                    depth--;
                    if(depth<0){
                        return null;
                    }
                }
                if(grammar.charAt(index)=='('){
                    depth++;
                }
            }
        }
        if(depth!=0){
            return null;
        }
        if((index==grammar.length())&&(indexCom>=0)){
            index=indexCom;
        }
        LinkedList atoms=new LinkedList();        
        if(index<grammar.length()){
            LinkedList tempA=findAtoms(grammar.substring(0,index));
            if(tempA==null){
                return null;
            }
            atoms.addAll(tempA);
            tempA=findAtoms(grammar.substring(index+1));
            if(tempA==null){
                return null;
            }
            atoms.addAll(tempA);
            return atoms;
        }
        if((index==grammar.length())&&(grammar.charAt(index-1)!=')')&&
        (grammar.charAt(index-1)!='+')&&(grammar.charAt(index-1)!='*')
        &&(grammar.charAt(index-1)!='?')){
            atoms.add(grammar);
        }else{
            // For a closing parenthesis the first character is dropped too, taken as the matching
            // '('.
            if((grammar.charAt(index-1)==')')){
                return findAtoms(grammar.substring(1,index-1));
            }
            return findAtoms(grammar.substring(0,index-1));
        }
        return atoms;
    }
    
    /**
     * Compares only the first p1.length entries, so p2 must be at least that long.
     */
    public static boolean theSamePartition(int[] p1,int[] p2){
        for(int i=0;i<p1.length;i++){
            if(p1[i]!=p2[i]){
                return false;
            }
        }
        return true;
    }
    
    public static int[] initCounter(){
        int[] counter=new int[1];
        counter[0]=0;
        return counter;
    }
}
