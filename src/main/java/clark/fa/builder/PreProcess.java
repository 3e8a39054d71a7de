/*
 * Normalizes and parses an expression language made of quoted strings, '<...>' tags, element
 * values, '&X' variables, '^' escapes and wildcard symbols. ppcs walks the trimmed input and drops
 * spaces outside quotes. It hands each quoted string, tag or element value to processString,
 * processTag or processElementValue; each of these validates its piece, writes it to the output
 * buffer and returns the index just past it. Those helpers share checkForSkip, checkForVariable
 * and optimizeWild, and the static flag set by ppcs decides whether processString collapses
 * wildcard runs. Separately, preprocessSimple builds a GrammarTreeNode tree from an expression
 * string, and findFirstOut finds top-level separators.
 */
package clark.fa.builder;

import clark.fa.StringEnhancer;
import clark.tfsa.TagAndTokenStringEnhancer;
import clark.validator.Validator;

import java.util.Hashtable;

/**
*	Utility class for preprocessing input String
*/

public class PreProcess {
   /**
    * True only while a ppcs call is running; processString reads it to decide whether wildcard
    * runs are collapsed, so calls made while no ppcs call is running keep them as written.
    */
   private static boolean flag=false;
	
   /**
    * Synchronized because of the shared flag; e.g. a , "b c" becomes a,"b c" since only spaces
    * outside quotes and tags are dropped (tabs are kept). tb maps one-letter strings to defined
    * variables.
    */
   public static synchronized String ppcs(String expr, Hashtable tb) throws Exception {
      // The finally block resets the flag even when a helper throws on bad input.
      flag = true;
      try {
      StringBuffer tmp = new StringBuffer(expr.trim());
      StringBuffer sbf = new StringBuffer(tmp.length()+20);
      int k=0;

      while(k < tmp.length()) {
         char ch=tmp.charAt(k);
         k++;
         if(ch=='"' || ch=='\'') {
            sbf.append(ch);
            // processString consumes through the closing quote and returns the index after it.
            k = processString(tmp, k, sbf, tb, ch);
            continue;
         } else if(ch=='<') {
            // A '<' as the last character has nothing to open.
            if(k==tmp.length()) throw new Exception("\"<\" opened but not closed!");
            // When '<' is followed by '(', '$', '~', '"' or another '<', the bracket is rewritten
            // as an element value and the '<' itself is not copied; any other follower starts a
            // tag name kept with its brackets.
            if(isElementValue(tmp.charAt(k))) {
               k = processElementValue(tmp, k, sbf, tb);
               continue;
            }
            sbf.append(ch);
            k = processTag(tmp, k, sbf, tb);
            continue;
         } else if(ch==' ') {
            continue;
         }
         sbf.append(ch);
      }
      return sbf.toString().trim();
      } finally {
         flag = false;
      }
   }

   /**
    * Copies a tag name from k, just after '<', through the closing '>' into sbf and returns the
    * index after '>'. A null tb makes any '&X' inside the tag throw.
    */
   private static int processTag(StringBuffer tmp, int k, StringBuffer sbf,
		   			Hashtable tb) throws Exception {
      boolean findRdBrac = false;
      int tokenCount = 0;

      while(!findRdBrac && k < tmp.length()) {
         tokenCount++;
         char ch = tmp.charAt(k++);
         if(!isValidCharInTag(ch)) {
            throw new Exception("Symbol " + ch + " is not allowed to " +
                    "define tag name!");
         }
         // checkForSkip already appended the escaped symbol at k, so k steps past it.
         if(checkForSkip(tmp, k, sbf, ch)) {
            k++;
            continue;
         }
         // Unlike processString, the tag path collapses wildcard runs regardless of the flag.
         if(optimizeWild(tmp, k, sbf, ch)) continue;
         // The variable letter at k was appended by checkForVariable, so it is skipped here.
         if(checkForVariable(tmp, k, sbf, tb, ch)) {
            k++;
            continue;
         }
         if (ch=='>') findRdBrac = true;
            sbf.append(ch);
         }
         if(findRdBrac==false)
            throw new Exception("Quotation not closed or symbol ^ is not escaped " +
            "with \"^\"!");
         // tokenCount includes the '>', so a count of one means '<>' with no name.
         if(tokenCount==1) throw new Exception("Empty atom !");
         return k;
   }

	//process element value
   public static int processElementValue(StringBuffer tmp, int k, StringBuffer sbf,
		   						Hashtable tb) throws Exception {
      boolean findRdBrac = false;
      StringBuffer rsbf = new StringBuffer(), sb= new StringBuffer();
      short count=0;
      char ch;

      while(!findRdBrac && k < tmp.length()) {
         ch = tmp.charAt(k++);
         switch(ch) {
            case '<':
               sb.append(ch);
               k = processTag(tmp, k, sb, tb);
               continue;
            case '"': case '\'':
               sb.append(ch);
               k = processString(tmp, k, sb, tb, ch);
               continue;
            case '(':
               count++;
               break;
            case ')':
               count--;
               break;
            case '>':
               findRdBrac = true;
               // Parentheses must balance when '>' is reached; a negative count means more ')'
               // than '('.
               if (count!=0) {
					   if (count<0)
						   throw new Exception("Invalid bracket usages !");
                  else
                     throw new Exception("Expected closing bracket !");
				   }
               continue;
         }
         if (ch!=' ')
			   sb.append(ch);
      }
      if(!findRdBrac) throw new Exception("\"<\" opened but not closed!");
      rsbf.append('(');
      rsbf.append(String.valueOf((char)7));
      rsbf.append(',');
      rsbf.append('(');
      rsbf.append(sb);
      rsbf.append(')');
      rsbf.append(',');
      rsbf.append(String.valueOf((char)7));
      rsbf.append(')');

      sbf.append(rsbf);
      return k;
   }

	//	tb holds the user defined variables (&A, &B, ...) keyed by name; may be null.
	public static int processString(StringBuffer tmp, int k, StringBuffer sbf,
		   									Hashtable tb, char quoteChar) throws Exception {
		// Copies the rest of a quoted string through the closing quoteChar into sbf and returns
		// the index after it; the opening quote is already in sbf. With a null tb, '&' is copied
		// as plain text.
		boolean findQuo=false;
      	int tokenCount=0;

      	while(!findQuo && k < tmp.length()) {
   			char ch = tmp.charAt(k++);
         	tokenCount++;
         	// The tb check comes first so '&X' is validated only when variables are supplied.
         	if(tb!=null && checkForVariable(tmp, k, sbf, tb, ch)) {
            	k++;
               continue;
         	}
         	if(checkForSkip(tmp, k, sbf, ch)) {
            	k++;
            	continue;
         	}
         	// Collapsing only while ppcs runs means ppcsSimple leaves wildcard runs unchanged.
         	if(flag && optimizeWild(tmp, k, sbf, ch)) continue;
         	// An escaped quote such as ^" was consumed by checkForSkip above, so it does not end
         	// the string.
         	if(ch==quoteChar) {
            	findQuo = true;
         	}
         	sbf.append(ch);
      	}
      	if(findQuo==false) throw new Exception("Quotation not closed or symbol ^" +
         		" is not escaped with \"^\" !");
      	// tokenCount includes the closing quote, so "" or '' with nothing between fails.
      	if(tokenCount==1)throw new Exception("Empty atom. ");
      	return k;
   }

   //  optimize all the consecutive wild card to one single wild card
   private static boolean optimizeWild(StringBuffer tmp, int k, StringBuffer sbf,
                char ch) {
      // Decides from the last character already in sbf whether ch merges into it; returning true
      // means ch was consumed. The final input character is never merged.
      if(k==tmp.length()) return false;
      // sbf is never empty here because callers append the opening quote or '<' first. After '#',
      // a '#' or '@' is dropped; after '@', a '#' replaces it. So ##, #@ and @# each leave one
      // '#', while @@ stays.
      switch(sbf.charAt(sbf.length()-1)) {
          case '#':
               switch(ch) {
                   case '#':
                   case '@':
                       return true;
               }
               break;
          case '@':
               if(ch=='#') {
                   sbf.setCharAt(sbf.length()-1, ch);
                   return true;
               }
      }
      return false;
   }

   /**
    * Keeps spaces and every character outside double quotes; only double-quoted strings are
    * checked, with no variables and no wildcard collapsing. Single quotes are copied as ordinary
    * characters.
    */
   public static synchronized String ppcsSimple(String expr) throws Exception {
      StringBuffer rb, sb = new StringBuffer(expr.trim());
      int k=0;

      rb = new StringBuffer(sb.length()+20);

      while(k < sb.length()) {
         char ch=sb.charAt(k++);
         if(ch=='"') {
            rb.append(ch);
            k = processString(sb, k, rb, null, '"');
         } else {
            rb.append(ch);
         }
      }
      return rb.toString();
   }

   private static boolean checkForVariable(StringBuffer tmp, int k, StringBuffer sbf,
					 				Hashtable tb, char ch) throws Exception {
         // Accepts '&' followed by an uppercase letter whose one-letter string is a key in tb,
         // appends both characters and returns true so the caller skips the letter; any other
         // follower, a missing letter, a null tb or an undefined name throws.
         if(ch=='&') {
            if(k==tmp.length())
               throw new Exception("Expression not finished!\n Expected " +
                                  "variable name !");
            char var = tmp.charAt(k);
            if(var >= 'A' && var <= 'Z') {
               if(tb==null)
                  throw new Exception("Variable " + var + " not defined !");
               if(tb.get(var+"") == null)
                  throw new Exception("Variable " + var + " not defined !");
               sbf.append(ch);
               sbf.append(var);
            } else {
               throw new Exception("Expression\n"+tmp.substring(k)+"\n" +
                                  " not finished!\n Expected " +
                                   "variable name !");
            }
            return true;
         }   
      return false;                                   
   } 
   
   private static boolean checkForSkip(StringBuffer tmp, int k, StringBuffer sbf,
                char ch) throws Exception {
      // '^' must be followed by a symbol isWildCard accepts; the pair is copied and the caller
      // advances past the symbol. Any other follower, or '^' at the end, throws.
      if(ch=='^') {
         if(k==tmp.length())
            throw new Exception("\"^\" without symbol after it.");
         char skippedChar = tmp.charAt(k);
         if(isWildCard(skippedChar)) {
            sbf.append(ch);
            sbf.append(skippedChar);
         } else {
            throw new Exception("\"^\" with improper symbol '" + skippedChar +
                                "' after it.");
         }
         return true;
      }
      return false;
   }

   private static boolean isValidCharInTag(char ch) {
       // Quotes and '>' are accepted so processTag can reach the closing bracket and pass quoted
       // characters through.
       if((ch>='0' && ch<='9') || (ch>='A' && ch<='Z') || (ch>='a' && ch<='z'))
           return true;
       switch(ch) {
           case '_':
           case '-':
           case '%':
           case '@':
           case '&':
           case '^':
           case '#':
           case '.':
           case '"':
           case '\'':
           case '>':
               return true;
           default:
               return false;
       }
   }

   private static boolean isWildCard(char ch) {
         switch(ch) {
           case '%':
           case '@':
           case '&':
           case '^':
           case '#':
           case '"':
           case '\'': return true;
         default: return false;
         }
   }

   /**
    * Characters after '<' that route the bracket to processElementValue instead of processTag.
    */
   private static boolean isElementValue(char ch) {
       switch(ch) {
           case '(':
           case '$':
           case '~':
           case '"':
           case '<': return true;
           default: return false;
       }
   }

   /**
    Builds a grammar tree from the input string. Top-level '|' and ','
    are binary operators, '+', '*' and '?' are postfix operators, brackets
    group, and any other atom is a tag name expanded by the enhancer into
    a ',' chain of leaves. When fctgn is true the string is only checked
    and null is returned.
   */
   
   public static GrammarTreeNode preprocessSimple(
   	String expr, StringEnhancer se, boolean fctgn) throws Exception{
      expr=expr.trim();
      // A blank expression yields a node with empty text, even in check-only mode.
      if(expr.length()==0) return new GrammarTreeNode("");
      // ind0 holds the last top-level ',', opn the most recent '(' opened at depth zero, md the
      // bracket depth and ds a scratch position.
      int k=0, ind0=-1, opn=-1, md=0, ds;
	  
      // Scans until the first top-level '|' or the end, skipping quoted text.
      while(k < expr.length()) {
         if(expr.charAt(k)=='"' || expr.charAt(k)=='\'') {
            ds=k;
            char ch=expr.charAt(k++);
            // Operators and brackets between matching quotes are ignored. A '^' escape skips the
            // next character.
            for(; k < expr.length() && expr.charAt(k)!=ch; k++)
               if(expr.charAt(k)=='^') k++;
            if(k >= expr.length())
               throw new Exception("Quotation opened in position " + (ds) +
                                  " is not closed in expression:\n"+
                     BuildGrammarTree.putError(expr,ds)+"\n");
            k++;
         } else {
            if(md==0) {
                if(expr.charAt(k)=='|') {
					break;	// SEL(|)
				}
                else if(expr.charAt(k)==',') {
                    ind0=k;
                }   
            }
            if(expr.charAt(k)==')') {
               if((--md) < 0)
                  throw new Exception("Bracket not opened position " + k +
                                    " in expression\n" +
                     BuildGrammarTree.putError(expr, k)+"\n");
	       	} else if(expr.charAt(k)=='(') {
		  	   if((++md)==1) opn=k;
            }
            k++;
         }
      }

      if(md!=0) throw new Exception("Bracket opened at position " + opn +
                                    " not closed in expression\n" +
                      BuildGrammarTree.putError(expr,opn)+"\n");
      // Without a top-level '|', the split uses the last top-level ','; so a|b|c splits into a and
      // b|c, while a,b,c splits into a,b and c.
      if(k==expr.length() && ind0>=0) k=ind0;
      GrammarTreeNode myNode=null;
      // In check-only mode myNode stays null, and that null is what the operator branches return.
      if(!fctgn) myNode = new GrammarTreeNode();
      if(k<expr.length()) {
         // An operator at the start or end leaves one side empty.
         if(k==0) throw new Exception("Empty atom at position " + k +
                                " of expression\n"+
                     BuildGrammarTree.putError(expr,k)+"\n");
         if(k+1==expr.length())
            throw new Exception("Empty atom at position " + (k+1) +
                                " of expression\n"+
              BuildGrammarTree.putError(expr,(k+1))+"\n");
         if(!fctgn) {
            myNode.setUserObject(expr.substring(k,k+1));
            myNode.add(preprocessSimple(expr.substring(0,k),se, fctgn));
            myNode.add(preprocessSimple(expr.substring(k+1),se, fctgn));
         } else {
            preprocessSimple(expr.substring(0,k),se, fctgn);
            preprocessSimple(expr.substring(k+1),se, fctgn);
         }
         return myNode;
	   }
   	   // With no top-level binary operator, an expression not ending in ')', '+', '*' or '?' is a
   	   // single atom.
   	   if(k==expr.length() && (ds=expr.charAt(k-1))!=')' &&
	      									// '+' or '*' or '?'
	      			ds!='+' && ds!='*' && ds!='?') {
	      GrammarTreeNode fmyNode=myNode;
		      String s;
		      int i=0;
		      // Any result other than -1 is reported as the position of an invalid symbol;
		      // #PCDATA, #ANY and the tag-and-token enhancer bypass the check.
		      if((ds=Validator.testTagname(expr))!=-1 && !expr.equals("#PCDATA") &&
			  	!expr.equals("#ANY") && !(se instanceof TagAndTokenStringEnhancer)) {
		         throw new Exception("Invalid tag name " + expr + "!\n" +
                                     "Invalid symbol at position " + ds +"\n");
               }
               if(!fctgn) {
                  s = se.enhanceString(expr);
                  // The enhanced string becomes a right-leaning ',' chain with one leaf per
                  // character; e.g. xyz gives ,(x, ,(y, z)), and a one-character result turns
                  // myNode itself into a leaf.
                  for(; i<s.length()-1; i++){
                     fmyNode.setUserObject(",");
                     fmyNode.add(new GrammarTreeNode(s.substring(i,i+1)));
                     GrammarTreeNode tmp1 = new GrammarTreeNode();
                     fmyNode.add(tmp1);
                     fmyNode=tmp1;
                  }
                  fmyNode.changeStatusToLeaf(s.substring(i,i+1));
               }
               return myNode;
             }

            // A wrapped expression is unwrapped; text such as (a)(b) gives a)(b inside, which
            // fails its own bracket check in the recursive call.
            if(expr.charAt(0)=='(' && expr.charAt(k-1)==')') {
               if(expr.substring(1,k-1).trim().length()==0)
                  throw new Exception("Brackets with empty content!");
               return preprocessSimple(expr.substring(1, k-1),se, fctgn);
			}
		// Remaining case: the last character is a postfix operator applied to everything before
		// it.
		if(expr.length()==1) throw new Exception("Operator " + expr +
                                                      " without expression!\n");

         if(!fctgn) {
		// Postfix operators nest from the end, so a+* becomes *(+(a)).
		myNode.setUserObject(expr.substring(k-1,k));
         myNode.add(preprocessSimple(expr.substring(0,k-1),se, fctgn));
         } else {
             preprocessSimple(expr.substring(0,k-1),se, fctgn);
         }
        return myNode;
    }


    /**
     Returns the position of the first top-level '|' (or ',' when ig is false)
     starting at us, skipping text in double quotes and bracketed groups;
     the separator found is stored in stops[0]. Returns the string length if
     no stopping separator is found.
     */
    public static int findFirstOut(String expr, int us, char[] stops,
    				boolean ig) throws Exception {
        // cnd records the most recent '(' opened at depth zero for the unclosed-bracket message.
        int k=us, md=0, ds, cnd = -1;

        while(k < expr.length()) {
            // Only double quotes delimit strings here, whereas preprocessSimple also honours
            // single quotes.
            if(expr.charAt(k)=='"') {
		ds=k;
                char ch = expr.charAt(k++);
                while(k < expr.length() && expr.charAt(k)!='"') {
                    // A '^' skips the next character so an escaped quote does not end the string;
                    // a '^' as the last character throws.
                    if(expr.charAt(k)=='^') {
                        if(k+1==expr.length())
                            throw new Exception("Expression\n" +
                                        BuildGrammarTree.correct(expr)+"\n" +
                                        "not finished!\n"+
                                        "Expected character and quotation");
                        k++;
                    }   
                    k++;
                }

                if(k >= expr.length())
                    throw new Exception("Quotation opened at position " + ds +
                    					" not closed in expression " + 
                   BuildGrammarTree.putError(expr, ds) +" !");
                k++;
            } else {
                if(md==0 && expr.charAt(k)=='|') {
                    stops[0] = '|';
                    break;
                }
                // With ig true a top-level ',' is noted but scanning goes on to a '|'; e.g. a,b|c
                // from 0 returns 3 with stops[0] '|', and with ig false returns 1 with ','.
                if(md==0 && expr.charAt(k)==',') {
                    stops[0] = ',';
                    if(! ig) break;
                } else if(expr.charAt(k)==')') {
                    if((--md) < 0)
                        throw new Exception("Brackets not opened in expression\n" +
                        			BuildGrammarTree.correct(expr) + "\n");
		} else if(expr.charAt(k)=='(') {
		    if((++md)==1) cnd=k;
                }
                k++;
	    }
        }

        if(md!=0) throw new Exception("Brackets opened at position "+cnd+
                                " not closed in expression\n" +
                     BuildGrammarTree.putError(expr,cnd) + "\n");

        return k;
    }
}
