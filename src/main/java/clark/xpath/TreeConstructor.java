package clark.xpath;

import clark.editor.ClarkEditor;
import clark.extract.ConcordanceProcessor;
import clark.fa.builder.Automaton;
import clark.tfsa.BuildTFSA;
import clark.tfsa.SettingsInfo;
import clark.validator.Validator;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Constructs an XPath Syntactic Tree
 * from a string representing an XPath Expression.
 * <p>
 * Used to build an XPath Expression Tree from a String.
 */
public class TreeConstructor {

    /**
     * Builds the general type of an XPath tree, the Union Expr. tree
     * @param esp A string containing a Union Expression.<br>
     * @return A node of the UnionExprTree or a LocationStepObject
     * @see clark.xpath.MainXPath
     */
    public GeneralNode parseUnionExpression(String esp)
    {
        // Entry point for one expression level. parseUnaryExpr ends here, and parentheses,
        // predicates and function arguments re-enter parseExpression, so the methods below recurse
        // into each other.
        String expr = esp.trim();
        if(expr.length()==0)
            throw new ParseException("Empty Union Expression!");
        // A leading or trailing '|' leaves an operand empty, as in "|a" or "a|".
        if(expr.startsWith("|")||expr.endsWith("|"))
            throw new ParseException("Invalid Union Expression "+
                ""+"\""+Funct.expandVariables(expr)+"\" !");
        // A leading '{' starts variable bindings such as "{x := a} $x/b". When segmentVars records
        // no binding or returns no tree, parsing falls through to the plain union handling below.
        if(expr.startsWith("{")) {
            Vector v = new Vector();
            Vector r = new Vector();
            GeneralNode exe = segmentVars(expr,v,r);
            if(v.size()>0 && exe!=null) {
                return new MultipleVarObject(v,r,exe);
            }
        }
        // With a single piece there is no union, so the whole text is parsed as a path expression.
        LinkedList pieces = Funct.toke(expr,"|");
        if(pieces.size()>1)
            return genUTree(pieces);
        else
            return parsePathExpression(expr);
    }

    /**
     * Generates Union Expression Tree from the list in which the Expr. is split to.
     * @param lst A LinkedList object that contains all the ordered elements
     * of the UnionExpression split to subexpressions (by String tokenisation
     * using the '|' symbol)
     * @return A node of the UnionExprTree
     * @see clark.xpath.MainXPath
     */
    public GeneralNode genUTree(LinkedList lst)
    {
        // The last operand ends the recursion. Every operand, this one included, must yield a
        // node-set.
        if(lst.size()==1) {
            GeneralNode last_val=parsePathExpression((String)lst.get(0));
            if(!last_val.checkNodeListResult())
               throw new ParseException("An operand in " +
                  "Union Expression does not produce a node-set.");
            else
               return last_val;
        }
        // removeFirst consumes the caller's list, so it is empty afterwards. Operands nest to the
        // right: "a|b|c" becomes BinaryObject(1, a, BinaryObject(1, b, c)).
        GeneralNode first=parsePathExpression((String)lst.removeFirst());
        if(!first.checkNodeListResult())
            throw new ParseException("An operand in " +
                  "Union Expression does not produce a node-set.");
        else {
            GeneralNode second=genUTree(lst);
            return new BinaryObject((short)1,
                        first, second);
        }
    }

    /**
     * Parses an XPath path expression.
     * @param expr A String containing an XPATH expression.<br>
     * @return A node of the Path Expression tree.
     * @see clark.xpath.MainXPath
     */
    public GeneralNode parsePathExpression(String expr)
    {
        // Defs.lastNodeType is shared static state that parseStep reads to accept or reject the
        // next step. Resetting it here keeps the last step of an earlier expression from affecting
        // this one.
        Defs.lastNodeType = new NodeTest((short)4,null,null);
        if(expr.trim().length()==0)
            throw new ParseException("Empty Path Expression!");
        // The first '/'-separated token decides whether the path opens with a filter expression.
        // second keeps the rest with its leading separator, so "id('k')/b" gives first "id('k')"
        // and second "/b".
        LinkedList dlist=Funct.toke(expr,"/");
        String first=(String)dlist.getFirst();
        String second=(expr.substring(first.length())).trim();
        if(!Funct.filterE(first.trim())) //no filter expression
            return parseLocationPath(expr.trim());
        // Text before the first '[' is the primary expression. The '[' and everything after it are
        // predicates of that first step.
        int sqb=Funct.getFirst(first,"[");
        String first_step_expr=(sqb==-1)?(first.trim()):
                  (first.substring(0,sqb).trim());
        //check if can be a "filter expression"
        GeneralNode first_step=parsePrimaryExpression(first_step_expr.trim());
        // A primary expression that is not a node-set may only stand alone, with no predicates and
        // no following steps. "count(a)" is accepted, while "count(a)/b" and "count(a)[1]" throw.
        if(!first_step.checkNodeListResult())
            {
                if(dlist.size()==1 && sqb==-1)
                    return first_step;
                 else
                throw new ParseException
                ("Incompatible Context: "+
                Funct.expandVariables(first)+
                " and "+Funct.expandVariables(second));
            }
        AxisObject first_step2=null;
        // Node type 1 must be the whole expression. Type 15 (a bracketed path) and type 16 (a
        // function call) are wrapped as a step so that predicates and later steps apply to its result.
        switch(first_step.getNodeType())
        {
            case 1:
                if(sqb!=-1)
                    throw new ParseException("Incorrect predicate in: "+
                            Funct.expandVariables(first));
                if(dlist.size()>1)
                    throw new ParseException("Invalid path expression: "+
                            Funct.expandVariables(expr));
                return first_step;
            case 15:
                first_step2=new AxisObject(first_step);
                break;
            case 16:
                first_step2=new AxisObject((FunctionCallObject)first_step);
                break;
            default:
                throw new ParseException("Invalid prefix of a location path: "+
                        Funct.expandVariables(first));
        }
        if(sqb!=-1)
            first_step2.setPredicates(predToke(first.substring(sqb).trim()));
        // "//" continues through getCorrectAxisFor_D_or_S. A single '/' is dropped and the rest is
        // parsed as a relative path.
        if(dlist.size()==1) return first_step2;
        else
        if(second.startsWith("//"))
        first_step2.setNextAxis(
              this.getCorrectAxisFor_D_or_S(
              (AxisObject)parseRelativeLocationPath(second.trim().substring(2)))
         );
        else
        first_step2.setNextAxis(
              (AxisObject)parseRelativeLocationPath(second.substring(1)));
        return first_step2;
    }

    /**
     * Parses an XPath location path expression.
     * @param expr A String containing an XPATH expression.<br>
     * @return A node of the Location Path tree.
     * @see clark.xpath.MainXPath
     */
    public GeneralNode parseLocationPath(String expr)
    {
        // Handles absolute paths, paths rooted at a variable and the document axis. Anything else
        // is a relative path.
        if(expr.length()==0)
            throw new ParseException("Empty Relative Location Path!");
        // A bare "//" is a single axis-6 step with node test 4 and no continuation.
        if(expr.trim().equals("//"))
            return new AxisObject((short)6,new NodeTest((short)4,null,null),null,
                 null);
        // "//a" becomes a root step (axis 14) whose next step comes from getCorrectAxisFor_D_or_S.
        // "/a" below attaches the relative path directly instead.
        if(expr.startsWith("//"))
            {
             AxisObject ax=(AxisObject)parseRelativeLocationPath((expr.trim()).substring(2));
             return new AxisObject((short)14,new NodeTest((short)4,null,null),null,
                 this.getCorrectAxisFor_D_or_S(ax));
             }
        else
        if(expr.charAt(0)=='/')
            return new AxisObject((short)14,new NodeTest((short)4,null,null),null,
               (AxisObject)parseRelativeLocationPath(expr.trim().substring(1)));
        else
        if(expr.charAt(0)=='$') {//var name:expr
            // The variable name runs from after '$' to the first '/', or to the end. For "$v[1]/a"
            // this gives "v[1]" before the predicates are split off.
            int sl=Funct.getFirst(expr,"/");
            String varname=null;
            if(sl==-1)
                varname=expr.substring(1);
            else
                varname=expr.substring(1,sl);
            LinkedList predicates=null;
            int bs=varname.indexOf("[");
            if(bs!=-1){
                String plist=varname.substring(bs);
                varname=varname.substring(0,bs);
                // Predicates are parsed by prefixing a "self::*" step, which reuses parseStep's
                // predicate handling. Only the parsed list is kept, and an empty list leaves
                // predicates null.
                AxisObject aux=(AxisObject)
                this.parseStep("self::*"+plist);
                if(aux.predicates!=null&&aux.predicates.size()>0) predicates=aux.predicates;
            }
            // A space or ':' in the variable name is rejected.
            if(varname.indexOf(" ")!=-1||
               varname.indexOf(":")!=-1)
                   throw new ParseException("Invalid variable name: '"+
                           varname+"'.");
            // Only a variable whose type is 1 may start a location path, as the node-set message
            // states.
            if(Environment.getEnvironment().getVarType(varname)!=1)
                throw new ParseException("Invalid variable value type for '"+varname+"':expected node-set.");
            AxisObject sec=null;
            if(sl!=-1) {
                // A trailing '/', as in "$v/", leaves no step to follow.
                if(sl==expr.length()-1)
                    throw new ParseException
                    ("Invalid Location Path: "+Funct.expandVariables(expr));
                // "$v//a" inserts an axis-6 step with node test 4 before the relative path. "$v/a"
                // chains the relative path directly.
                if(expr.charAt(sl+1)=='/')
                sec=new AxisObject((short)6,new NodeTest((short)4,null,null),null,
                   (AxisObject)parseRelativeLocationPath(expr.substring(sl+2).trim()));
                else
                sec=(AxisObject)parseRelativeLocationPath
                   (expr.substring(sl+1).trim());
            }
            return new AxisObject(varname,predicates,sec);
        }
        else
        if(expr.startsWith("document::")) {
            // "document::" is 10 characters long, so the node test starts at index 10 and runs to
            // the first '/'.
            int sl=Funct.getFirst(expr,"/");
            String nodetest=null;
            if(sl==-1)
                nodetest=expr.substring(10).trim();
            else
                nodetest=expr.substring(10,sl).trim();
            // The node test must have the form n(...). The text between the parentheses is its
            // argument.
            if(!nodetest.startsWith("n(")||!nodetest.endsWith(")")) {
               throw new ParseException("Invalid Node Test: "+
               "'"+Funct.expandVariables(nodetest)+"'."+
               " Expected: 'n(doc_name)'.");
            }
            String arg=nodetest.substring(2,nodetest.length()-1).trim();
            GeneralNode naux=null;
            // A "$##name##" argument is replaced at parse time by that environment variable's
            // target as a string literal (code 4). Any other argument is wrapped in string(...),
            // so it is parsed as an expression and its value converted to a string.
            if((arg.startsWith("$##")&&arg.endsWith("##"))) {
                naux=new AtomicObject((short)4,
                    Environment.getEnvironment().getVariable(arg.substring(1)).getTarget());
            }
            else
               naux=
                    parsePathExpression("string("+arg+")");
            NodeTest ntest=new NodeTest((short)11,null,naux);
            AxisObject sec=null;
            if(sl!=-1) {
                // Trailing '/' and "//" are handled the same way as for variable-rooted paths.
                if(sl==(expr.length()-1))
                    throw new ParseException
                    ("Invalid Location Path: "+Funct.expandVariables(expr));
                if(expr.charAt(sl+1)=='/')
                    sec=new AxisObject((short)6,new NodeTest((short)4,null,null),null,
                   (AxisObject)parseRelativeLocationPath(expr.substring(sl+2).trim()));
                else
                sec=(AxisObject)parseRelativeLocationPath
                   (expr.substring(sl+1).trim());
            }
            return new AxisObject((short)19,ntest,null,sec);
        }
        else 
        return parseRelativeLocationPath(expr);
    }

    /**
     * Generates Axis Tree from the list in which the Expr. is split to.
     * @param lst A LinkedList object that contains all the steps
     * of the LocationPathExpression
     * @return A node of the LocationPathExpr Tree
     * @see clark.xpath.MainXPath
     */
    public GeneralNode genAxTree(LinkedList lst)
    {
        // An empty list ends the chain, so the last step's next axis is null.
        if(lst.size()==0)
            return null;
        // removeFirst consumes the caller's list. Each step links to the chain built from the
        // remaining entries.
        AxisObject mynode=(AxisObject)parseStep((String)lst.removeFirst());
        mynode.setNextAxis((AxisObject)genAxTree(lst));
        return mynode;
    }

    /**
     * Parses an XPath relative location path expression.
     * Returns a chain of <code>AxisObject</code> nodes.
     *@param expr The XPath expression (a relative location path) to be parsed
     *@return A node of the "Relative Location Path" tree of the XPath expression
     */
    public GeneralNode parseRelativeLocationPath(String expr)
    {
        if(expr.trim().length()==0)
            throw new ParseException("Expected at least one Step!");
        // A relative path may not start or end with '/'.
        if(expr.trim().startsWith("/") || expr.endsWith("/"))
            throw new ParseException("Invalid Relative Location Path "+
                ""+"\""+Funct.expandVariables(expr)+"\" !");
        LinkedList lst=Funct.toke(expr.trim(),"/");
        for(int i=0;i<lst.size();i++)
            lst.set(i,((String)lst.get(i)).trim());
        // A single step is parsed from the untrimmed input, because parseStep trims its own
        // node-test portion.
        if(lst.size()==1) //single step
        {
            GeneralNode singlestep=parseStep(expr);
            return singlestep;
        }
        // An empty first entry, or two adjacent empty entries, are rejected. Any empty entry
        // therefore lies between two non-empty steps, and parseStep turns it into an axis-6 step.
        if(((String)lst.get(0)).length()==0)
               throw new ParseException("Invalid Relative Location Path "+
                ""+"\""+Funct.expandVariables(expr)+"\" !");
            for(int i=0;i<lst.size()-1;i++)
                if(((String)lst.get(i)).length()==0 &&
                   ((String)lst.get(i+1)).length()==0)
                   throw new ParseException("Invalid Relative Location Path "+
                ""+"\""+Funct.expandVariables(expr)+"\" !");
        return genAxTree(lst); //recursively construct tree
    }

    /**
     * Parses an XPath Step.
     * @param esp A String containing an XPath Step expression.<br>
     * @return A node with the axis specified by the Step expression.
     * @see clark.xpath.MainXPath
     */
    public GeneralNode parseStep(String esp)
    {
        String expr=esp;
        if(expr.length()==0) {
            // An empty step comes from an empty list entry in a relative path. It throws when the
            // previous step set lastNodeType to 10. Otherwise it resets lastNodeType to 4 and
            // yields an axis-6 step with node test 4.
            if(Defs.lastNodeType.getType()==10)
               throw new ParseException(
               "This XPath Expression selects 0 nodes for any context!");
            else {
              Defs.lastNodeType=new NodeTest((short)4,null,null);
              return new AxisObject((short)6,
              new NodeTest((short)4,null,null), null,
              null);
            }
        }
        // Variables and the document axis are only valid at the start of a location path, which
        // parseLocationPath handles before calling here.
        if(expr.charAt(0)=='$')
        throw new ParseException("Variables are ONLY allowed " +
                    "in the beginning of Location Paths ("+Funct.expandVariables(expr)+").");
        if(expr.startsWith("document::"))
        throw new ParseException
        ("Document Axis does not allow any context Location Steps!");
        // "::" counts as an axis separator only when it comes before the first '['. In "a[b::c]"
        // it belongs to the predicate, and the step is parsed without an axis.
        int dacol=expr.indexOf("::"); //locate axis separator "::"
        if(dacol!=-1 &&
           (dacol<expr.indexOf("[") ||            //i.e. nodetest::node()[.='Hi']
            expr.indexOf("[")==-1)                //nodetest portion of the expression
          ) //with axis specifier
        {
            AxisObject mynode=new AxisObject();
            mynode.setAxisOp(
              Defs.getAxisCode(expr.substring(0,dacol).trim()));
            // Axis code 0 means the name was not recognised. Axis 17 is rejected with the message
            // that it selects no nodes.
            if(mynode.getAxisOp()==0)
                    throw new ParseException("Invalid Axis Name "+
                ""+"\""+Funct.expandVariables(expr.substring(0,dacol))+"\" !");
            if(mynode.getAxisOp()==17)
                    throw new ParseException
                    ("This XPath Expression selects 0 nodes for any context!");
            int sbrk=Funct.getFirst(expr,"[");
            String Ntest=expr.substring(dacol+2,sbrk!=-1?sbrk:expr.length()).trim();
            if(Ntest.length()==0)
                    throw new ParseException("Expected node test or name"+
                            " specification after axis operator "+
                ""+"\""+Funct.expandVariables(expr.substring(0,dacol))+"\" !");
            // getNodeTestCode also updates Defs.lastNodeType for most node tests. A returned type
            // 0 marks an unrecognised test.
            mynode.setNodeTest(getNodeTestCode(Ntest));
            if(mynode.getNodeTest().getType()==0)
                throw new ParseException("Invalid Node Test "+
                ""+"\""+Funct.expandVariables(Ntest)+"\" !");
            if(sbrk!=-1)
                mynode.setPredicates(predToke(expr.substring(sbrk,expr.length())));
            return mynode;
        }
        //NO axis specifier
        int sbrk=Funct.getFirst(expr,"[");
        String Ndtest=null;
        if(sbrk==-1)
            Ndtest=expr.trim();
        else
            Ndtest=expr.substring(0,sbrk).trim();
        // A lone "@" has no attribute name.
        if(Ndtest.length()==0 || Ndtest.equals("@")) //error in step descr. (node test)
        throw new ParseException("Invalid Node Test "+
                ""+"\""+Funct.expandVariables(Ndtest)+"\" !");
        AxisObject mynode=null;
        // A node test containing '(' is either a function call (type 20) or a kind or
        // parameterised test. A function call must yield a node-set and becomes the step itself;
        // any other test is placed on axis 12.
        if(Ndtest.indexOf("(")!= -1)
        {
            NodeTest ntest=getNodeTestCode(Ndtest);
            if(ntest.getType()==20) {
                GeneralNode nfunc=
                    parsePrimaryExpression(Ndtest);
                if(nfunc.getNodeType()==16)
                   {
                       if(!nfunc.checkNodeListResult())
                          throw new ParseException
                          ("Incompatible function used in location path:\n"+
                                         "\""+Funct.expandVariables(Ndtest)+"\" !");
                       mynode=new AxisObject((FunctionCallObject)nfunc);
                   } else
                       throw new ParseException("Incorrect node test: "+
                ""+"\""+Funct.expandVariables(Ndtest)+"\" !");
            } else
              if(ntest.getType()==0)
                     throw new ParseException("Invalid Node Test "+
                ""+"\""+Funct.expandVariables(Ndtest)+"\" !");
              else
             mynode=new AxisObject(
                   (short)12,
                   ntest,
                   null,null);
        }
        else
        if(Ndtest.equals(".."))
        {
            // ".." sets lastNodeType to 5, so a name step may follow, as in "../a".
            Defs.lastNodeType=
               new NodeTest((short)5,null,null);
            mynode=
              new AxisObject((short)10,
              new NodeTest((short)4,null,null), null,
              null);
        }
        else
        if(Ndtest.equals("."))
        {
            // "." sets lastNodeType to 4, which also allows a following name step.
            Defs.lastNodeType=new NodeTest((short)4,null,null);
            mynode=new AxisObject((short)13,
              new NodeTest((short)4,null,null), null,
              null);
        }
        else
        {
           // Name, '@', '*' and '%' steps are accepted only when the previous step left
           // lastNodeType at 4 or 5. text(), comment(), processing-instruction(), attribute() and
           // '@' steps leave it at 1, 2, 3 or 6, so "text()/a" and "@x/y" throw.
           if(Defs.lastNodeType.getType()==5
               || Defs.lastNodeType.getType()==4)
               {
                   if(Ndtest.startsWith("@")) //attribute
                   { //starts with '@'
                      if(Ndtest.equals("@*")) {
                          Defs.lastNodeType=
                             new NodeTest((short)6,null,null); //all attributes
                          mynode=
                            new AxisObject((short)11,
                            new NodeTest((short)6,null,null),null,null);
                      }
                      else
                      {
                       // Validator.testTagname returns -1 for an acceptable name, and any other
                       // value rejects it.
                       int ttname=Validator.testTagname(Ndtest.substring(1));
                       if(ttname!=-1)
                           throw new ParseException("Invalid attribute name: "+
                          "'"+Funct.expandVariables(Ndtest.substring(1))+"'!");
                       Defs.lastNodeType=
                           new NodeTest((short)6,null,null);
                       mynode=
                           new AxisObject((short)11, //attribute
                           new NodeTest((short)7,Ndtest.substring(1),null),null,null);
                      }
                   } else
                   if(Ndtest.equals("*"))
                   { //equals '*'
                       Defs.lastNodeType=
                           new NodeTest((short)4,null,null);
                       mynode=new AxisObject((short)12,
                           new NodeTest((short)4,Ndtest,null),
                                      null,null); //ANY ELEMENT
                    } else
                    if(Ndtest.startsWith("%"))
                    {
                        // '%' names a stored XPath macro. "%k" looks up key k, and the expansion
                        // is parsed as a full union expression.
                        if(Ndtest.trim().length()<2)
                            throw new ParseException("Missing XPath key name!");
                        String key_expr=
                         ClarkEditor.MEMORY.getXPathMacro
                         (Ndtest.substring(1).trim());
                        if(key_expr==null)
                            throw new ParseException("Missing XPath key '"+
                            Funct.expandVariables(Ndtest.substring(1))+"'!");
                        GeneralNode val=
                          parseUnionExpression(MainXPath.
                          filterQMarks(key_expr,1));
                        if(val.getReturnType()!=1)
                          if(Ndtest.length()<expr.trim().length())
                            throw new ParseException("Incompatible XPath key '"+
                              Funct.expandVariables(Ndtest.substring(1))+"'"+
                              " (node-set expected as result)!");
                            else
                              return val;
                        // A node-set macro result becomes the step itself, and lastNodeType is
                        // reset to 4.
                        Defs.lastNodeType=
                           new NodeTest((short)4,null,null);
                        mynode=new AxisObject(val);
                    } else
                    { //default
                        int ttname=Validator.testTagname(Ndtest);
                        if(ttname!=-1)
                            throw new ParseException
                        ("Invalid element name: "+
                          "'"+Ndtest+"'!");
                        // A named element sets lastNodeType to 5, so child name steps can follow.
                        Defs.lastNodeType=
                          new NodeTest((short)5,null,null);
                        mynode=new AxisObject((short)12,
                          new NodeTest((short)7,Ndtest,null),
                                      null,null); //ELEMENT WITH TAG NAME
                    }
               }
               else throw new ParseException(
               "This XPath Expression selects 0 nodes for any context!");
       }
       // Predicates apply to whichever step was built above, including function-call and macro
       // steps.
       if(sbrk!=-1)
          mynode.setPredicates(predToke(expr.substring(sbrk,expr.length())));
       return mynode;
    }

    /**
     * Tokenises list of predicates.
     *@param es A string containing the predicates part of a "Node Test"
     *@return A linked list with the parsed Predicates
     *        of the "Node Test", or null if there are none
     *@see clark.xpath.MainXPath
     */
     public LinkedList predToke(String es)
     {
         String expr=es;
         // The predicate text must end with ']'. "[]" means no predicates and returns null.
         if(!expr.endsWith("]"))
             throw new ParseException("Invalid Predicates List "+
                 ""+"\""+Funct.expandVariables(expr)+"\" !");
         if(expr.equals("[]"))
             return null; //No Predicates List
         LinkedList out=new LinkedList();
         // The outer brackets are stripped and the rest is split on "][", so "[a][b=1]" gives "a"
         // and "b=1". Empty entries are skipped, and if none remain the method returns null.
         LinkedList slist=Funct.toke(expr.substring(1,expr.length()-1),"][");
         if(slist.size()==0)
             throw new ParseException("Invalid Predicates List "+
                 ""+"\""+Funct.expandVariables(expr)+"\" !");
         for(int i=0;i<slist.size();i++)
             if(((String)slist.get(i)).length()==0)
                 continue;
             else
             {
                 // lastNodeType is saved and restored around each predicate. Steps parsed inside a
                 // predicate therefore do not change what may follow the outer step.
                 NodeTest tmps=Defs.lastNodeType;
                 out.add(parseExpression((String)slist.get(i)));
                 Defs.lastNodeType=tmps;
             }
         return out.size()==0?null:out;
     }

     /**
     * Creates a Binary Operation Tree for binary operations "or"
     * @param expr A String that contains an OR Expression.<br>
     * @return A subtree with AndExpr as root.
     * @see clark.xpath.MainXPath
     */
     public GeneralNode parseExpression(String expr)
     {
         // The left operand is parsed again at this level and the right one at the "and" level. An
         // operand that is empty, or for which checkVarsOnly holds, is reported as missing.
         int oppos=TypeAnalizer.opIndex(expr,"or");
         if(oppos==-1) //leaf
             return parseAndExpr(expr);
         String opr1=expr.substring(0,oppos).trim(); //binary children
         // "or" is two characters long, so the right operand starts at oppos+2.
         String opr2=expr.substring(oppos+2).trim();
         if(opr1.length()==0 || TypeAnalizer.checkVarsOnly(opr1))
             throw new ParseException("Invalid OR expression. Missing left operand!");
         if(opr2.length()==0 || TypeAnalizer.checkVarsOnly(opr2))
             throw new ParseException("Invalid OR expression. Missing right operand!");
         //returns binary subtree
         return new BinaryObject((short)2, parseExpression(opr1),
               parseAndExpr(opr2));
     }

     /**
     * Creates a Binary Operation Tree for binary operations "and"
     * @param expr A String that contains an AND Expression.<br>
     * @return A subtree with EqualityExpr as root.
     * @see clark.xpath.MainXPath
     */
     public GeneralNode parseAndExpr(String expr)
     {
         // The left operand recurses here and the right one goes to the equality level. "and" is
         // three characters long, hence oppos+3 below.
         int oppos=TypeAnalizer.opIndex(expr,"and");
         if(oppos==-1) //leaf
             return parseEqualityExpr(expr);
         String opr1=expr.substring(0,oppos).trim(); //binary children
         String opr2=expr.substring(oppos+3).trim();
         if(opr1.length()==0 || TypeAnalizer.checkVarsOnly(opr1))
             throw new ParseException("Invalid AND expression. Missing left operand!");
         if(opr2.length()==0 || TypeAnalizer.checkVarsOnly(opr2))
             throw new ParseException("Invalid AND expression. Missing right operand!");
         //returns binary subtree
         return new BinaryObject((short)3,
         parseAndExpr(opr1), parseEqualityExpr(opr2));
     }

     /**
     * Splits the String expression into sub-expressions to
     * discover equality operators "=" or "!=".
     * Recursively calls this function for the left operand
     * and then the parseRelationalExpr function for the right.
     * Creates a Binary Operation Tree for binary equality operations.
     * @param expr A String that contains an Equality Expression.<br>
     * @return A subtree with RelationalExpr as root.
     * @see clark.xpath.MainXPath
     */
     public GeneralNode parseEqualityExpr(String expr)
     {
         int oppos;
         boolean nq=false;
         // For "!=", the '=' is found first and the '!' before it is dropped from the left
         // operand. "a != b" gives type 5 with operands "a" and "b", while a plain '=' gives type
         // 4.
         oppos=TypeAnalizer.relIndex(expr,"=");
         if(oppos==-1) //leaf
             return parseRelationalExpr(expr);
         int type=4;
         if(oppos>0 && expr.charAt(oppos-1)=='!') //IS NOT EQUAL!
           {
            nq=true;
            type=5;
           }
         String opr1=expr.substring(0,oppos-(nq?1:0)).trim(); //binary children
         String opr2=expr.substring(oppos+1).trim();
         if(opr1.length()==0 || TypeAnalizer.checkVarsOnly(opr1))
             throw new ParseException("Invalid equality expression. Missing left operand for "+
         ""+"\""+Funct.expandVariables(expr.substring(oppos-(nq?1:0),oppos+1))+"\"!");
         if(opr2.length()==0 || TypeAnalizer.checkVarsOnly(opr2))
             throw new ParseException("Invalid equality expression. Missing right operand for "+
         ""+"\""+Funct.expandVariables(expr.substring(oppos-(nq?1:0),oppos+1))+"\"!");
         //returns binary subtree
         return new BinaryObject((short)type,
         parseEqualityExpr(opr1), parseRelationalExpr(opr2));
     }

     /**
     * Splits each string expression into sub-expressions to
     * discover relational operators '<' , '>' , '<=' or '>='.
     * Recursively calls this function again for the left operand
     * and the parseAdditiveExpr() function for the right.
     * @param expr A String that contains an Relational Expression.<br>
     * @return A subtree with AdditiveExpr as root.
     * @see clark.xpath.MainXPath
     */
     public GeneralNode parseRelationalExpr(String expr)
     {
         int oppos;
         int de_rpar=1; //operator length
         // The later of '>' and '<' is chosen, and a missing operator's -1 always loses. '<' gives
         // 6 and '>' gives 8. A following '=' raises these to 7 and 9 and widens the operator to
         // two characters.
         oppos=TypeAnalizer.relIndex(expr,">");
         if(oppos<(TypeAnalizer.relIndex(expr,"<")))
             oppos=TypeAnalizer.relIndex(expr,"<");
         if(oppos==-1) //leaf
             return parseAdditiveExpr(expr);
         int type=6;
         if((expr.charAt(oppos)=='>')) type=8;
         // An operator in the last position has no right operand. This is checked before
         // charAt(oppos+1) is read.
         if(oppos>=(expr.length()-1))
             throw new ParseException
             ("Invalid relational expression. Missing right operand for "+
         ""+"\""+expr.charAt(oppos)+"\"!");
         if(expr.charAt(oppos+1)=='=') //is or equal
            {
             de_rpar++;
             if(type==8) type=9;
             else type=7;
            }
         String opr1=expr.substring(0,oppos).trim(); //binary children
         String opr2=expr.substring(oppos+de_rpar).trim();
         if(opr1.length()==0 || TypeAnalizer.checkVarsOnly(opr1))
             throw new ParseException
             ("Invalid relational expression. Missing left operand for "+
         ""+"\""+Funct.expandVariables(expr.substring(oppos,oppos+de_rpar))+"\"!");
         if(opr2.length()==0 || TypeAnalizer.checkVarsOnly(opr2))
             throw new ParseException
             ("Invalid relational expression. Missing right operand for "+
         ""+"\""+Funct.expandVariables(expr.substring(oppos,oppos+de_rpar))+"\"!");
         //returns binary subtree
         return new BinaryObject((short)type,
         parseRelationalExpr(opr1), parseAdditiveExpr(opr2));
     }

     /**
     * Splits each string expression into sub-expressions to
     * discover addition operators + and -. Detects unary "-".
     * Recursively calls this function again for the first operand
     * and the parseMultiplicativeExpr() function for the second.
     * @param expresv A String that contains an Additive Expression.<br>
     * @return A subtree with MultiplicativeExpr as root.
     * @see clark.xpath.MainXPath
     */
     public GeneralNode parseAdditiveExpr(String expresv)
     {
        String expr=expresv.trim();
        int oppos;
        int type;
        // The later of '+' and '-' is chosen and the left operand recurses here, so "a - b - c"
        // parses as (a - b) - c.
        oppos=TypeAnalizer.relIndex(expr,"+");
        if(oppos<(TypeAnalizer.opIndex(expr,"-")))
            oppos=TypeAnalizer.opIndex(expr,"-");
        if(oppos==-1) //leaf
             return parseMultiplicativeExpr(expr);
        // A chosen '-' at index 0 is unary negation, as in "-3" or "-a".
        if(oppos==0&&expr.charAt(0)=='-') { //leaf
             return parseUnaryExpr(expr);
        }
        char op=expr.charAt(oppos);
        if(op=='+')
            type=10;
        else
            type=11;
        String opr1=expr.substring(0,oppos).trim(); //binary children
        String opr2=expr.substring(oppos+1).trim();
        if(opr1.length()==0 || TypeAnalizer.checkVarsOnly(opr1))
             throw new ParseException
             ("Invalid additive expression. Missing left operand for "+
         ""+"\""+op+"\"!");
         if(opr2.length()==0 || TypeAnalizer.checkVarsOnly(opr2))
             throw new ParseException
             ("Invalid additive expression. Missing right operand for "+
         ""+"\""+op+"\"!");
         //returns binary subtree
         return new BinaryObject((short)type,
         parseAdditiveExpr(opr1), parseMultiplicativeExpr(opr2));
     }

     /**
     * Splits each string expression into sub-expressions to
     * discover multiplicative operations *, div and mod.
     * Recursively calls this function again for the first operand
     * and the parseUnaryExpr() function for the second.
     * @param expresv A String that contains an Multiplicative Expression.<br>
     * @return A subtree with UnaryExpr as root.
     * @see clark.xpath.MainXPath
     */
     public GeneralNode parseMultiplicativeExpr(String expresv)
     {
         String expr=expresv.trim();
         int oppos;
         int type;
         int de_OP=1;
         // The greatest index wins, and when all three are -1, oppos stays -1. "div" and "mod"
         // span 3 characters and '*' spans one. For example, "a * b div c" splits at "div" into "a
         // * b" and "c".
         int op1=TypeAnalizer.opIndex(expr,"*");
         int op2=TypeAnalizer.opIndex(expr,"div");
         int op3=TypeAnalizer.opIndex(expr,"mod");
         //take the greatest index
         if(op1<op2)
             if(op2<op3) {oppos=op3;de_OP=3;}
             else {oppos=op2;de_OP=3;}
         else
             if(op1<op3) {oppos=op3;de_OP=3;}
             else oppos=op1;
         if(oppos==-1) //leaf
             return parseUnaryExpr(expr);
         int deopsize=de_OP;
         String operstr=expr.substring(oppos,oppos+deopsize);
         if(operstr.equals("div"))
             type=13; //divide
         else if(operstr.equals("mod"))
             type=12; //modulo
         else type=14; //multiplication
         String opr1=expr.substring(0,oppos).trim(); //binary children
         String opr2=expr.substring(oppos+deopsize).trim();
         if(opr1.length()==0 || TypeAnalizer.checkVarsOnly(opr1))
             throw new ParseException
             ("Invalid multiplicative expression. Missing left operand for "+
         ""+"\""+operstr+"\"!");
         if(opr2.length()==0 || TypeAnalizer.checkVarsOnly(opr2))
             throw new ParseException
             ("Invalid multiplicative expression. Missing right operand for "+
         ""+"\""+operstr+"\"!");
         //returns binary subtree
         return new BinaryObject((short)type,
         parseMultiplicativeExpr(opr1), parseUnaryExpr(opr2));
     }

     /**
     * Leaf. Discovers the '-' operator in first position.
     * In that case, calls recursively parseUnaryExpr for
     * the rest part of the string.
     * @param ex A String that contains an Unary Expression.<br>
     * @return The parent node in a new Unary subtree.
     * @see clark.xpath.MainXPath
     */

     public GeneralNode parseUnaryExpr(String ex)
     {
         // Each leading '-' adds one UnaryObject(11), so "--a" nests two. The remaining text is
         // parsed as a union expression.
         String expr=ex.trim();
         if(expr.length()==0) throw new ParseException("Invalid Expression");
         if(expr.charAt(0)=='-')
             return new UnaryObject((short)11,
                    parseUnaryExpr(expr.substring(1,expr.length())));
         else
             return parseUnionExpression(expr);
     }

     /**
     * Parses an XPath Primary Expression
     * @param expresv A String containing primary expression.<br>
     * @return A node of the expression tree.
     * @see clark.xpath.MainXPath
     */
     public GeneralNode parsePrimaryExpression(String expresv)
     {
         String expr=expresv.trim();
         // "$##name##" returns the stored environment value itself. Any other name produces a
         // VariableObject and must be known to the environment (type not -1).
         if(expr.charAt(0)=='$') {
             String varname=expr.substring(1,expr.length()).trim();
             VariableObject varo=null;
             if((varname.startsWith("##")&&varname.endsWith("##"))) { //$##AAA##
                   GeneralNode varval=Environment.getEnvironment().getVariable(varname);
                   return varval;
             } else
             if(Environment.getEnvironment().getVarType(varname)!=-1)
                varo=new VariableObject(varname);
             else
                 throw new ParseException("Variable '"+varname+"' not defined!");
             return varo;
         }
         if(expr.charAt(0)=='(') //expression in parenthesis
         {
            // Depth counting finds the ')' that matches the opening one. It must be the last
            // character, so "(a)b" throws and "(a)" parses a.
            int depth=1;
            for(int i=1;i<expr.length();i++)
            {
                char c=expr.charAt(i);
                if(c=='(') depth++;
                if(c==')') depth--;
                if(depth==0) //closing parenth. while depth=0
                {
                   if(i<expr.length()-1)
                       throw new ParseException("Invalid suffix: '"+
                          Funct.expandVariables(expr.substring(i))+"'!");
                   String son=expr.substring(1,i).trim();//inside parenth. expr.
                   if(son.length()==0) //empty expression
                        throw new ParseException("Invalid bracketed expression detected: '()'!");
                   return parseExpression(son);
                }
            }
            throw new ParseException
            ("Expected ')' in "+Funct.expandVariables(expr)+"!");
         } else
           //check for other possibilities
            if(expr.charAt(0)=='\'') //should be literal string enclosed in '
            {
              // The literal ends at the first matching quote, with no escape. Anything after the
              // closing quote throws.
              int i=1;
              while(i<expr.length() && expr.charAt(i)!='\'')
                  i++;
              if(i==expr.length())
                  throw new ParseException
                  ("Literal not closed! Expected ''' in :\n"+
                     Funct.expandVariables(expr)+"!");
              if(i<expr.length()-1)
                  throw new ParseException("Invalid expression: '"+
                          Funct.expandVariables(expr.substring(i))+"'!");
              return new AtomicObject((short)4,
                      expr.substring(1,i));
            } else
            if(expr.charAt(0)=='"') //should be literal string enclosed in "
            {
              int i=1;
              while(i<expr.length() && expr.charAt(i)!='"')
                  i++;
              if(i==expr.length())
                  throw new ParseException
                  ("Literal not closed! Expected '\"' in :\n"+
                     Funct.expandVariables(expr)+"!");
              if(i<expr.length()-1)
                  throw new ParseException("Invalid expression: '"+
                          Funct.expandVariables(expr.substring(i))+"'!");
              return new AtomicObject((short)4,
                      expr.substring(1,i));
            } else
            if((expr.charAt(0)>='0' && expr.charAt(0)<='9')
               || (expr.charAt(0)=='-') || (expr.charAt(0)=='.'))
               {
                  // A leading digit, '-' or '.' marks a number. NaN or infinite results throw.
                  Double num=NumberFunctions.getNumber(
                         new AtomicObject((short)4,expr));
                   if(num.isNaN() || num.isInfinite())
                      throw new ParseException("Cannot convert expression to a number ("+Funct.expandVariables(expr)+")!");
                   else
                      return
                      new AtomicObject((short)3,num);
               } else
            {
                //function call
                int bstart=expr.indexOf('(');
                if(bstart==-1)
                    throw new ParseException("Invalid atomic expression:\n"+
                        Funct.expandVariables(expr)+") !");
                int depth=1;
                String currarg="";
                // Function names are compared in lower case. Commas split arguments only at depth
                // 1, so "f(g(a,b),c)" has two arguments.
                String fun_name=expr.substring(0,bstart).trim().toLowerCase();
                //Read function arguments
                bstart++;
                LinkedList l=new LinkedList();
                while(bstart<expr.length()) {
                    char c=expr.charAt(bstart);
                    if(c==')') {
                        depth--;
                        if(depth==0) {
                            if(currarg.trim().length()>0)
                               l.add(parseExpression(currarg.trim()));
                            else {
                                // An empty final argument after earlier ones, as in "f(a,)",
                                // throws. "f()" yields a call with no arguments.
                                if(l.size()>0)
                                    throw new ParseException("Illegal expression in arguments of function '"+fun_name+"'.");
                            }
                            //create function object and add its arguments
                            FunctionCallObject newobj=
                                    new FunctionCallObject(Defs.getFunctionCode(fun_name),(short)l.size());
                            // Executor.testArgumets checks the argument list before the arguments
                            // are attached in order.
                            Executor.testArgumets(newobj.getName(),fun_name,l);
                            for(short i=0;i<(short)l.size();i++)
                                newobj.setArgument(i,(GeneralNode)l.get(i));
                            l.clear(); //clear list no more needed
                            return newobj;
                        }
                        currarg+=c;
                    } else
                    if(c=='(') {
                        depth++;
                        currarg+=c;
                    } else
                    if(c==',' && depth==1) {
                        // An empty argument before a comma, as in "f(,a)" or "f(a,,b)", throws.
                        if(currarg.trim().length()>0) {
                            l.add(parseExpression(currarg.trim()));
                            currarg="";
                        } else
                            throw new ParseException("Illegal expression in arguments of function '"+fun_name+"'.");
                    } else
                        currarg+=c;
                    bstart++;
                }
                // Reaching the end of the text without the matching ')' throws.
                if(bstart==expr.length()) //no closing parenth.
                        throw new ParseException
                        ("Expected ')' in: "+
                         "'"+Funct.expandVariables(expr)+"' !");
                return null;
            }
    }

    /**
     * Parses an XPath node test expression and returns a
     * NodeTest type expression object according to it.
     *@param ntest The XPath expression containing the Node Test
     *        (see Node Tests in the reference of XPath specifications)
     *@return NodeTest node containing the type of expression found
     */
    public NodeTest getNodeTestCode(String ntest)
    {
        // Kind tests with empty parentheses are matched case-insensitively, and each records its
        // type in lastNodeType. Any other "...()" yields type 0, which callers reject.
        if(ntest.endsWith("()"))
        {
          String str=ntest.toLowerCase();
            if(str.equals("text()")) {
                Defs.lastNodeType=
                    new NodeTest((short)1,null,null);
                return new NodeTest((short)1,null,null);
            }
            else
            if(str.equals("element()")) {
                Defs.lastNodeType=
                    new NodeTest((short)5,null,null);
                return new NodeTest((short)5,null,null);
                }
            else
            if(str.equals("attribute()")) {
                Defs.lastNodeType=
                    new NodeTest((short)6,null,null);
                return new NodeTest((short)6,null,null);
            }
            else
            if(str.equals("node()")) {
                Defs.lastNodeType=
                    new NodeTest((short)4,null,null);
                return new NodeTest((short)4,null,null);
            }
            else
            if(str.equals("comment()")) {
                Defs.lastNodeType=
                    new NodeTest((short)2,null,null);
                return new NodeTest((short)2,null,null);
            } else
            if(str.equals("processing-instruction()")) {
                Defs.lastNodeType=
                    new NodeTest((short)3,null,null);
                return new NodeTest((short)3,null,null);
            } else
                return new NodeTest((short)0,null,null);
            
        } else
        {
            // "*" returns type 4 without touching lastNodeType.
            if(ntest.equals("*"))
                return new NodeTest((short)4,null,null); //ANY NODE
            // A plain name sets lastNodeType to 5 and must pass Validator.testTagname.
            if(ntest.indexOf("(")==-1) {
                Defs.lastNodeType=new NodeTest((short)5,null,null);
                int ttname=Validator.testTagname(ntest);
                if(ttname!=-1)
                    throw new ParseException("Invalid element or attribute name: "+
                          "'"+ntest+"'!");
                return new NodeTest((short)7,ntest,null); //A NODE with tag name
            }
            else
            {
                // The text(...), attribute(...) and content(...) prefixes are matched
                // case-insensitively. Any other name before '(' gives type 20 when Defs knows it
                // as a function, and type 0 otherwise.
                if(ntest.toLowerCase().startsWith("text(") && ntest.endsWith(")"))
                    return getNodeTestCodeText(ntest);
                else
                if(ntest.toLowerCase().startsWith("attribute(") && ntest.endsWith(")"))
                    return getNodeTestCodeAttribute(ntest);
                else
                if(ntest.toLowerCase().startsWith("content(") && ntest.endsWith(")"))
                    return getNodeTestCodeContent(ntest);
                String fun_name=ntest.substring(0,ntest.indexOf("(")).trim();
                if(fun_name.length()>0)
                   if(Defs.getFunctionCode(fun_name)!=0)
                      return new NodeTest((short)20,fun_name,null);
                   else
                       return new NodeTest((short)0,null,null);
                else
                   return new NodeTest((short)0,null,null);
            }
        }
        
    }

    /**
     * Parses an XPath attribute node test expression and returns a
     * NodeTest type expression object according to it.
     *@param ntest The XPath expression containing the Node Test
     *@return NodeTest node containing the type of expression found
     */
    private NodeTest getNodeTestCodeAttribute(String ntest)
    {
        // This sets lastNodeType to 5, so name steps may still follow.
        Defs.lastNodeType=new NodeTest((short)5,null,null);
        String arg=ntest.substring("attribute(".length(),ntest.length()-1);
        // "attribute(q)" gives type 8 with name q. "attribute(q=p)" splits at the first '='.
        if(arg.indexOf("=")==-1) { //attribute(q)
          return new NodeTest((short)8,arg,null);
        } else { //attribute(q=p)
            String attname=arg.substring(0,arg.indexOf("="));
            String attval=arg.substring(
                    arg.indexOf("=")+1,arg.length());
            // "attribute(=p)" has no name and yields type 0.
            if(attname.length()==0)
                return new NodeTest((short)0,null,null); //attr. name expected
            try {
               // A "$##name##" name is replaced by that variable's target. A ParseException while
               // resolving it, or while parsing the value below, yields type 0 instead of
               // propagating.
               if(attname.startsWith("$##")&&attname.endsWith("##"))
                    attname=(String)Environment.getEnvironment().getVariable(
                    attname.substring(1,attname.length())).getTarget();
            } catch(ParseException pex) {
                return new NodeTest((short)0,null,null);
            }
            // "attribute(q=)" behaves like attribute(q).
            if(attval.length()==0)
                return new NodeTest((short)8,attname,null);
            GeneralNode attvalnode=null;
            try {
                // The value is either a variable's target as a string literal or a string(...)
                // expression, giving type 9.
                if(attval.startsWith("$##")&&attval.endsWith("##")) {
                    attvalnode=new AtomicObject((short)4,
                        Environment.getEnvironment().getVariable(attval.substring(1)).getTarget());
                } else
                 attvalnode=parsePathExpression("string("+attval+")");
            } catch(ParseException xex){return new NodeTest((short)0,null,null);}
            return new NodeTest(
               (short)9,attname,attvalnode); //attr. value expected
        }
    }

    /**
     * Parses an XPath text node test expression and returns a
     * NodeTest type expression object according to it.
     *@param ntest The XPath expression containing the Node Test
     *        (see Node Tests in the reference of XPath specifications)
     *@return NodeTest node containing the type of expression found
     */
    private NodeTest getNodeTestCodeText(String ntest)
    {
        // lastNodeType becomes 1, so no name step may follow this one.
        String arg=ntest.substring("text(".length(),ntest.length()-1);
        Defs.lastNodeType=new NodeTest((short)1,null,null);
        // An argument of zero or one character gives type 0, as with "text(a)".
        if(arg.length()<=1)
            return new NodeTest((short)0,null,null);
        // The accepted forms are (value) with mode "2", (mode, value), and (mode, case, (regex)).
        // The mode must be exactly "1" to "4" after any "$##name##" substitution. Any other
        // argument count gives type 0.
        LinkedList args=Funct.toke(arg,",");
        switch(args.size())
        {
            case 1:
                {String narg=(String)args.get(0);
                GeneralNode caso=null;
                if(narg.startsWith("$##")&&narg.endsWith("##")) {
                    caso=new AtomicObject((short)4,
                         Environment.getEnvironment().getVariable(narg.substring(1)).getTarget());
                } else
                  caso=parsePathExpression("string("+narg+")");
                Defs.lastNodeType=new NodeTest((short)1,null,null);
                return new NodeTest((short)10,caso,"2");
            }
            case 2:
            {String caso=(String)args.get(1);
             GeneralNode caso2=null;
             if(caso.startsWith("$##")&&caso.endsWith("##")) {
                   caso2=new AtomicObject((short)4,
                   Environment.getEnvironment().getVariable(caso.substring(1)).getTarget());
               } else
                 caso2=parsePathExpression("string("+caso+")");
                 
                 String var_val=(((String)args.get(0))).trim();
                 if(var_val.startsWith("$##")&&var_val.endsWith("##")) {
                   var_val=Environment.getEnvironment().getVariable(var_val.substring(1)).
                                getTarget().toString();
               }
             if(!(var_val.equals("1") ||
                 var_val.equals("2") ||
                 var_val.equals("3") ||
                 var_val.equals("4")))
                   throw new ParseException("Invalid first parameter (mode) for nodetest '"+
                                              Funct.expandVariables(ntest)+"'. Expected: 1, 2, 3 or 4.");
             Defs.lastNodeType=new NodeTest((short)1,null,null);
             return new NodeTest((short)10,caso2,
                   var_val);
            }
            case 3:
            {
                String mode_p=(((String)args.get(0))).trim();
                if(mode_p.startsWith("$##")&&mode_p.endsWith("##")) {
                   mode_p=Environment.getEnvironment().getVariable(mode_p.substring(1)).
                                getTarget().toString();
                }
                if(!(mode_p.equals("1") ||
                      mode_p.equals("2") ||
                      mode_p.equals("3") ||
                      mode_p.equals("4")))
                   throw new ParseException("Invalid first parameter (mode) for nodetest '"+
                                              Funct.expandVariables(ntest)+"'. Expected: 1, 2, 3 or 4.");
                String cased=(((String)args.get(1))).trim();
                if(cased.startsWith("$##")&&cased.endsWith("##")) {
                   cased=Environment.getEnvironment().getVariable(cased.substring(1)).
                                getTarget().toString();
                }
                // The case flag is y or n in either case, and only 'y' sets the boolean.
                if(!(cased.equalsIgnoreCase("y") ||
                   cased.equalsIgnoreCase("n")))
                   throw new ParseException("Invalid second parameter for nodetest '"+
                                              Funct.expandVariables(ntest)+"'. Expected: y or n.");
                NodeTestParameters ntest2=
                   new NodeTestParameters(new Integer(mode_p),
                        cased.equalsIgnoreCase("y"),"","");
                String atexpr=(((String)args.get(2))).trim();
                // The third argument must be parenthesised; it is expanded and built into an
                // automaton. The status line is cleared whether the build succeeds or throws. A
                // null automaton breaks out of the switch and ends with type 0.
                if(atexpr.startsWith("(") && atexpr.endsWith(")"))
                {
                    LinkedList listaAtexpr=new LinkedList();
                    listaAtexpr.add(Funct.expandVariables(atexpr));
                    try {
                       Automaton nuevoAtopp=
                          BuildTFSA.buildBody("regular expression",
                          listaAtexpr,new Hashtable(),new LinkedList(),new Hashtable(),true,
                          new Hashtable());
                       ClarkEditor.clarkFrame.clearStatus();
                       if(nuevoAtopp==null)
                            break;
                       return new NodeTest((short)10,nuevoAtopp,ntest2);
                    }catch(Exception ex) {
                       ClarkEditor.clarkFrame.clearStatus();
                       throw new ParseException("Invalid third parameter for nodetest '"+
                              Funct.expandVariables(ntest)+"'. "+
                        ex.getMessage());
                    }
                }
                throw new ParseException("Invalid third parameter for nodetest '"+
                        Funct.expandVariables(ntest)+"'. The expression must be wrapped in: '(' and ')'.");
        }
        default:
            break;
        }
        return new NodeTest((short)0,null,null);
    }


    /**
     * Constructs a Finite Data Automaton from a given string
     *@param re String representing a Regular Expression
     *@return an Automaton object
     *@throws ParseException When an error occurs creating a regular expression structure
     */
    public static Automaton constructFDA(String re)
    throws ParseException
    {
         // Any failure from the automaton builder becomes a ParseException carrying the expression
         // text and the builder's message.
         try {
             LinkedList listare=new LinkedList();
             listare.add(re);
             return BuildTFSA.buildBody("regular expression",
               listare,new Hashtable(),new LinkedList(),new Hashtable(),true,new Hashtable());
    } catch(Exception ex) {
         throw new ParseException("Error in regular expression "+re+"!\n"
         +ex.getMessage());
    }

    }
    
     /**
     * Parses an XPath content node test expression and returns a
     * NodeTest type expression object according to it.
     *@param ntest The XPath expression containing the Node Test
     *@return NodeTest node containing the type of expression found
     */
    private NodeTest getNodeTestCodeContent(String ntest)
    {
        // Like text(...), this sets lastNodeType to 1 and rejects arguments shorter than two
        // characters. It needs exactly two arguments: a mode "1" to "4", then either a
        // parenthesised regular expression or a grammar query name.
        String arg=ntest.substring("content(".length(),ntest.length()-1);
        Defs.lastNodeType=new NodeTest((short)1,null,null);
        if(arg.length()<=1)
            return new NodeTest((short)0,null,null);
        LinkedList args=Funct.toke(arg,",");
        if(args.size()!=2)
        throw new ParseException("Invalid arguments count for '"+
                              Funct.expandVariables(ntest)+"'. Expected 2.");
        String var_val=(((String)args.get(0))).trim();
        if(var_val.startsWith("$##")&&var_val.endsWith("##")) {
           var_val=Environment.getEnvironment().getVariable(var_val.substring(1)).
                        getTarget().toString();
        }
        if(!(var_val.equals("1") ||
          var_val.equals("2") ||
          var_val.equals("3") ||
          var_val.equals("4")))
        throw new ParseException("Invalid first parameter (mode) for nodetest '"+
                                   Funct.expandVariables(ntest)+"'. Expected: 1, 2, 3 or 4.");
        int caso=(new Integer(var_val)).intValue();
        String cased=Funct.expandVariables((((String)args.get(1)))).trim();
        // A parenthesised second argument is built with constructFDA, and a null automaton gives
        // type 0.
        if(cased.startsWith("(") && cased.endsWith(")"))
        {
            NodeTestParameters ntest2=
               new NodeTestParameters(caso,false,"","");
            Automaton FDA=constructFDA(Funct.expandVariables(cased));
            ClarkEditor.clarkFrame.clearStatus();
            if(FDA!=null) return new NodeTest((short)12,FDA,ntest2);
            else return new NodeTest((short)0,null,null);
        } else {
           NodeTestParameters ntest2=
               new NodeTestParameters(caso,false,"","");
              String gramatica="";
              // A grammar name under three characters gives type 0, so a quoted name needs at
              // least one character inside the quotes. Surrounding double quotes are stripped
              // before loading.
              if(cased.length()<3)
              return new NodeTest((short)0,null,null);
              else
              if(cased.startsWith("\"") && cased.endsWith("\""))
              gramatica=cased.substring(1,cased.length()-1);
              else gramatica=cased;
              SettingsInfo atomicFDA=null;
              // Loading errors become a ParseException naming the grammar.
              try {
              atomicFDA=
              ConcordanceProcessor.loadGrammarQuery(gramatica,false);
              } catch(Exception ppp) {
                     throw new ParseException("Error in opening grammar query "+
                     gramatica+"!\n"+ppp.getMessage());}
              return new NodeTest((short)12,
                 atomicFDA,ntest2);
        }

    }

    /**
     * Gets root of an expression tree where all the variable binding parts
     * have been converted to variables
     *@param mccad A String with an XPath expression that may contain variable bindings.
     *@param varlist A Vector to keep the name of the variables 
     *       in the binding part of the expression.
     *@param retv A Vector to keep the return values of the binding expressions of
     *       the variables in varlist.
     *@return Root of an expression tree where all the variable binding parts
     *        have been converted to variables
     */
     public GeneralNode segmentVars(String mccad,Vector varlist,Vector retv)
     {
         // Scans leading "{name := value}" bindings, then parses the rest as the body. For "{x :=
         // a}{y := $x/b} $y/c", varlist gets x and y, retv gets their parsed trees, and the body
         // is "$y/c".
         String esp=mccad;
         int i=0,apex=0;
         char c;
         Environment env=Environment.getEnvironment();
         // Bindings live in a new environment generation that is removed after the body is parsed,
         // so later bindings and the body can refer to earlier names.
         int gen=env.createGeneration();
         try {
         while(i<esp.length())
         {  //analize for '{' or '}'
             c=esp.charAt(i);
             // apex counts brace depth, so braces nested inside a value stay within that binding.
             if(c=='{') {
               apex++; 
             } else
             if(c=='}')
             {
              apex--; 
              if(apex<0) //unmatched token '}'
                 throw new ParseException
                 ("Incorrect Variable Binding: expected '{'.");
              if(apex==0)
              {   //found a complete binding
                  String binding=esp.substring(0,i).trim();
                  if(binding.charAt(0)!='{')
                  throw new ParseException
                  ("Incorrect Variable Binding: bindings not allowed in expression.");
                  // After a binding, the text is cut after its '}' and i is reset to -1, so i++
                  // moves it to index 0. Spaces and tabs are then skipped, and a '{' there
                  // restarts the loop without the bottom i++, so it is read again.
                  binding=binding.substring(1); //cut '{'
                  esp=esp.substring(i+1);
                  i=-1;
                  // The first ":=" separates name and value, so a name cannot contain ":=".
                  int dbl_c_idx=binding.indexOf(":=");
                  if(dbl_c_idx==-1) throw new ParseException("Incorrect Variable Binding: expected ':=' in '"+binding+"'.");
                  else {
                      String varname=binding.substring(0,dbl_c_idx).trim();
                      String varVal=binding.substring(dbl_c_idx+2).trim();
                      if(varname.length()==0)
                      throw new ParseException("Incorrect Variable Binding: expected variable name in '"+binding+"'.");
                      if(varVal.length()==0)
                      throw new ParseException("Incorrect Variable Binding: expected variable value in '"+binding+"'.");
                      // Each value is parsed and bound before the next binding is read.
                      GeneralNode tmp=parseUnionExpression(varVal);
                      varlist.add(varname);
                      retv.add(tmp);
                      env.setVariable(varname,tmp);
                      i++;
                      while(i<esp.length())         //control eat spaces
                           if(esp.charAt(i)==' ' || esp.charAt(i)=='\t')
                                i++;
                            else
                             break;
                      if(i<esp.length())           //get new binding, re-reading its '{'
                          if(esp.charAt(i)=='{')
                             continue;
                      // Anything other than '{' after a binding ends the binding list. Braces in
                      // the body are not scanned.
                      break; //end of bindings - break
                  }
              }
             }
             i++;
         }
         // Running out of text inside a binding leaves apex above zero.
         if(apex>0) //unmatched token '{'
           throw new ParseException("Incorrect Variable Binding: expected '}'.");
         GeneralNode result = parseExpression(esp);
         return result;
         } finally {
         env.removeGeneration(gen);
         }
     }
     
     /**
      * Used wherever "//" joins steps. A chain starting on axis 5 or 6 is returned unchanged, and
      * axis 12 is changed in place to 5, so "//b" ends with b on axis 5. Any other first axis gets
      * an axis-6 step with node test 4 placed before it.
      */
     public AxisObject getCorrectAxisFor_D_or_S(AxisObject sub_tree) {
        switch(sub_tree.getAxisOp()) {
            case 5:
            case 6:
                return sub_tree;
            case 12:
                sub_tree.setAxisOp((short)5);
                return sub_tree;
            default:
              return new AxisObject((short)6,
                     new NodeTest((short)4,null,null),null,sub_tree);
       }
     }
    
}
