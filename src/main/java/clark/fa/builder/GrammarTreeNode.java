package clark.fa.builder;

import java.util.LinkedList;
import java.util.ListIterator;

public class GrammarTreeNode {
 private boolean bHasNegation  = false;
 private LinkedList children = null;
 private String userObject   = null;
 private GrammarTreeNode parent = null;

 public GrammarTreeNode( String sAction ){
   userObject = sAction;
 }

 public GrammarTreeNode(){
   children = new LinkedList();
 }

 public void changeStatusToLeaf( String sAction ){
   userObject = sAction;
   children = null;
 }

 public void add( Object adding ){
   if( children == null )
     children = new LinkedList();
   children.add( adding );
 }

 public void addFirst( Object adding ){
   if( children == null )
     children = new LinkedList();
   children.addFirst( adding );
 }

 public LinkedList getChildren(){
   return children;
 }

 public boolean isLeaf(){
   return( children == null );
 }

 public GrammarTreeNode getFirstChild(){
   return ( (GrammarTreeNode)children.getFirst() );
 }

 public ListIterator getRemainingChildren(){
   ListIterator l = children.listIterator();
   l.next();
   return l;
 }

 public String getUserObject(){
   return userObject;
 }
 
 public void setUserObject(String newUserObject){
   userObject = newUserObject;
 }

 public String toString(){
   StringBuffer show = new StringBuffer();
   if( children != null ){
     show.append( "<" + userObject + ">\n" );
     ListIterator l = children.listIterator();
     while( l.hasNext() ){
       show.append( l.next().toString() );
     }
     show.append( "</" + userObject + ">\n" );
   }else{
     if(userObject.length() != 0){
        char temp = userObject.charAt(0);
        show.append("text - " + userObject+ " " + bHasNegation + "(" + (int)temp + ")"+ "\n" );
     }else
        show.append("text - EMPTY\n");
   }
   return show.toString();
 }

 public void setParent(GrammarTreeNode parent){
   this.parent = parent;
 }

 public GrammarTreeNode getParent(){
   return parent;
 }

 public GrammarTreeNode removeLastChild(){
   return (GrammarTreeNode)children.remove(children.size()-1);
 }

 public GrammarTreeNode removeFirstChild(){
   return (GrammarTreeNode)children.remove(0);
 }

 public void setChildAtPos( GrammarTreeNode newPos, int pos ){
   children.set( pos, newPos );
 }

 public static GrammarTreeNode getGTForAll(){
   GrammarTreeNode unSign = new GrammarTreeNode( "|" );
   unSign.add(getGTAllEV());
   unSign.add(getGTAllTag());
   unSign.add(getGTAllTokeVal());
   return unSign;
 }

 public static GrammarTreeNode getGTAllEV(){
   GrammarTreeNode tempPart = null,unSign = null;
   GrammarTreeNode unSign22 = new GrammarTreeNode( "|" );
   unSign22.add(getGTAllTag());
   unSign22.add(getGTAllTokeVal());
   tempPart = new GrammarTreeNode( "+" );
   tempPart.add( unSign22 );
   unSign = new GrammarTreeNode( "," );
   unSign.add( new GrammarTreeNode( "\u0007" ) );
   unSign.add( tempPart );
   unSign.add( new GrammarTreeNode( "\u0007" ) );
   return unSign;
 }

 public static GrammarTreeNode getGTAllTag(){
   return new GrammarTreeNode("\u0001#\u0001");
 }

 public static GrammarTreeNode getGTAllTokeVal(){
   return new GrammarTreeNode("\u0003#\u0003");
 }


 public GrammarTreeNode cloneGT(){
   GrammarTreeNode newCopy = new GrammarTreeNode(this.getUserObject());
   if( children != null )
     for( int i = 0; i < children.size(); i++ )
       newCopy.add(((GrammarTreeNode)children.get( i )).cloneGT());
   return newCopy;
 }

 public GrammarTreeNode negateGT(){
   GrammarTreeNode newCopy = new GrammarTreeNode("~");
   newCopy.add( this.cloneGT() );
   return newCopy;
 }

 public void setNegation(){
   this.bHasNegation = true;
 }

 public boolean isNegate(){
   return bHasNegation;
 }

 public boolean isDictionaryCompatible(){
   if ( !this.isLeaf() )
     if(userObject.equals("|"))
	 {
	   ListIterator l = children.listIterator();
       while( l.hasNext() )
	   {
		 GrammarTreeNode temp = (GrammarTreeNode)l.next();
		 if(!temp.isLeaf())
		   return false;
		 if(!testPureToken(temp.getUserObject()))
           return false;
	   }
	   return true;
	 }
     else
       return false;
   else
    return testPureToken(userObject);
 }
 private boolean testPureToken(String str){
   if(str.charAt(0) != str.charAt(str.length()-1))
     return false;
   if(!(str.charAt(0) == '\u0003' | str.charAt(0) == '\u0001' | str.charAt(0) == '\u0002'))
     return false;
   for(int i = 1; i < (str.length()-1); i++){
     char temp = str.charAt(i);
     // special characters are allowed only when escaped with '^'
     switch(temp){
       case '#':{if(!((str.charAt(i-1) == '^')))return false;break;}
       case '%':{if(!((str.charAt(i-1) == '^')))return false;break;}
       case '&':{if(!((str.charAt(i-1) == '^')))return false;break;}
       case '@':{if(!((str.charAt(i-1) == '^')))return false;break;}
       case '_':{if(!((str.charAt(i-1) == '^')))return false;break;}
       default:{
        if(temp < 8)
          return false;
       }
     }
   }
   return true;
 }
}
