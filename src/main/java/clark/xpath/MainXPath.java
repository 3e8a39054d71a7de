/*
 * Turns an XPath string into a GeneralNode tree and evaluates it against a context node. Before
 * parsing, filterQMarks replaces each double-quoted literal with a generated variable stored in
 * the shared Environment and joins "] [" into "][". compile resets the Environment and
 * Defs.lastNodeType around parsing, while processInternalXPath instead wraps parsing and
 * evaluation in an environment generation of its own. execute and processXPath accept only
 * node-set results, the canonical variants return the raw AtomicObject, toList flattens any result
 * into a list, and traceTree prints a tree to standard output.
 */
package clark.xpath;

import clark.loader.XMLParser;
import clark.w3c.dom.Node;

import java.util.LinkedList;

// this class represents top - level main
// XPath tree generator class, in meaning: 
// it is accessed to generation, start of evaluation, and
//                   any additional services for common subclasses hierarchy
public class MainXPath    {

	//this method creates a "parse tree"
	//for path expression string path
	public static GeneralNode compile(String path) 
		throws ParseException 
	{      
		// Resetting first means the generated quote variables are numbered against an empty
		// environment.
		MainXPath.clear();
		String quoted=filterQMarks(path, 1);	
		GeneralNode res=new TreeConstructor().parseExpression(quoted);
		MainXPath.clear();
		return res;
	}
	
	public static AtomicObject processInternalXPath(String path, Node context) 
		throws ParseException
	{ 
		// The generation is created before filtering, so the variables that filterQMarks defines
		// belong to it and are dropped after evaluation.
		int gen=Environment.getEnvironment().createGeneration();
		String quoted=filterQMarks(path, 1); 	
		AtomicObject res=new TreeConstructor().parseExpression(quoted).eval(context);
		Environment.getEnvironment().removeGeneration(gen);
		return res;
	}
	
	public static LinkedList execute(GeneralNode compiled, Node context)
	    throws ParseException
    {
	    
		AtomicObject res=compiled.eval(context);
		// Only type 1 is accepted; any other result type raises ParseException before the target
		// is cast to LinkedList.
		if (res.getType()!=1)
		{
		    throw new ParseException("XPath expression not evaluated as a node set!");
		    
		}
		return (LinkedList)res.getTarget();
	    
	}
	
	public static boolean checkRoot(GeneralNode compiled)
	{
	    // Returns false only for an axis (node type 15) whose axis op is 14. The || stops the cast
	    // from running on nodes that are not axes.
	    return compiled.getNodeType()!=15 || ((AxisObject)compiled).getAxisOp()!=14;
	}

	static void clear() {
			Environment.getEnvironment().reset();
			// NodeTest type 4 is the case that Name.nodeTEval accepts for any node.
			Defs.lastNodeType=new NodeTest((short) 4, null, null);
	}

	// this method processes requested query and returns results
	public static LinkedList processXPath (String path, Node context) 
		throws ParseException
	{ 
		// compile followed by execute, so a result that is not a node set throws ParseException.
		return execute(compile(path), context);
	}

	public static AtomicObject processXPathCanonical (String path, Node context)
		throws ParseException
	{    
		GeneralNode compiled=compile(path);
		return compiled.eval(context);
	}
	
	/**
	 * Unlike execute, this applies no type check to the result.
	 */
	public static AtomicObject executeCanonical(GeneralNode compiled, Node context) {	    
		return compiled.eval(context);
	}
	
	// replaces quoted strings by generated variables and joins "] [" into "]["
	public static String 		filterQMarks (String p, int gen) 
		throws ParseException 
	{
		// Without a double quote or a ']' there is nothing to rewrite, so the string is returned
		// unchanged and no variables are defined.
		if (p.indexOf("\"")==-1 && p.indexOf("]")==-1) return p; else {
		
			StringBuffer newP=new StringBuffer(p.length());
			int i=0;
			while (i<p.length())
			{
				char c=p.charAt(i);
				switch (c)
				{
					case '\"':
					int j=i+1;
					StringBuffer content=new StringBuffer(20);
					while (j<p.length() && p.charAt(j)!='\"')
					{
						// A '^' escapes the next character: ^" becomes a plain ", while ^x keeps
						// both characters, so a^"b yields a"b and a^b stays a^b.
						if (p.charAt(j)=='^' && j+1<p.length())
						{
							// escaped " in string
							j++;
							if (p.charAt(j)!='\"') content.append('^');
							content.append(p.charAt(j));
							j++;
						} else {
							content.append(p.charAt(j)); j++;
						}
					}
					
					// The scan reached the end without finding a closing quote.
					if (j==p.length()) throw new ParseException("Quotation is not closed!");
					// gen moves to the first unused id, so each literal gets its own name: with
					// gen 1 the first literal becomes $##1##, and the next search from 1 finds
					// ##1## taken and uses ##2##.
					gen=MainXPath.generateVarID(gen);
					String name="##"+gen+"##";
					Environment.getEnvironment().setVariable(name, new AtomicObject((short) 4, content.toString()));
					newP.append('$').append(name);
					// i lands on the closing quote, and the i++ below moves past it.
					i=j; 
					break;
					
					case ']':
					int l=i+1;
					while (l<p.length() && XMLParser.isWS(p.charAt(l))) l++;			
					newP.append(']');
					// The '[' is consumed here only when whitespace separated it from ']', so "a]
					// [b" becomes "a][b"; a '[' directly after ']' is copied by the default
					// branch.
					if (l<p.length() && l>i+1 && p.charAt(l)=='[')
					{
						newP.append('[');
						i=l;
					}
					break;
					
					default:
					newP.append(c);
				}
				i++;
			}
			return newP.toString();
		}
	}
	
	// returns the first id whose variable is not yet defined
	private static int	generateVarID (int gen)
	{
		// getVariable is relied on to throw for an undefined name, and any exception ends the
		// search.
		Environment env=Environment.getEnvironment();
		while (true)
		{
			try{
				env.getVariable("##"+gen+"##");
				gen++;
			} catch (Exception e) 
			{
				break;	
			}
		}
		return gen;
	}
	
	public static LinkedList	toList(AtomicObject res)
	{
		LinkedList set;
		double value=0;
		switch (res.getType())
		{
			case 1: 
			set=(LinkedList)res.getTarget();
			break;
			
			// Case 3 reads the target as a Double and then falls through into the default branch.
			case 3:
			value=((Double)res.getTarget()).doubleValue();
			default:
			set=new LinkedList();
			
			switch (res.getType())
			{
				case 3:
				// Whole numbers print without a fraction, so 3.0 gives "3" and 2.5 gives "2.5";
				// values outside int range compare unequal after the cast and print as doubles.
				if ((int)value==value)
				{
					set.add(""+(int)value);
				} else {
					set.add(""+value);
				}
				break;
				default:
				// Any other type is added through its target's toString.
				set.add(res.getTarget().toString());
			}
		}
		return set;
	}
	
	public static void	traceTree(GeneralNode tree)
	{
	    traceTree(tree, "");
	}
	
	public static void	traceTree(GeneralNode tree, String tabs)
	{
	    // A null subtree ends the recursion without printing anything.
	    if (tree==null) return;
	    GeneralNode left,right;
	    switch (tree.getNodeType())
	    {
	        case 15:
			AxisObject axis=(AxisObject)tree;
	        System.out.println
	    	(tabs+"AXIS "+Defs.decodeAxis(axis.getAxisOp())+"\n");
			if (axis.predicates!=null) {
				System.out.println(tabs+
				"---predicates[\n");
				for (int i=0; i<axis.predicates.size();i++)
				{
					traceTree((GeneralNode)axis.predicates.get(i), tabs+"   ");
				}
				System.out.println(tabs+
				"---] end predicates\n");
			}
			if (axis.nextAxis!=null)
			{
				System.out.println(tabs+
				" next Axis:\n");
				traceTree(axis.nextAxis, tabs+"     ");
			}
	        return;
	        
	        case 16:
	        FunctionCallObject function=(FunctionCallObject)tree;
	        System.out.println(tabs+"FUNCTION name:"+function.getName()+"\n");
	        
	        if (function.getArguments()!=null)
	        {
		        for (int i=0; i<function.getArguments().length; i++)
		        {
		            System.out.println(tabs
		            +" argument "+(i+1)+":\n");
		            traceTree(function.getArguments()[i], tabs+"   ");
		        }
			}
	        return;
	        
	        case 17:
	        System.out.println
	        (tabs+"ATOMIC type:"+((AtomicObject)tree).getType()+
	            " value:"+((AtomicObject)tree).getTarget()+"\n");
	        return;

			case 19:
			System.out.println(tabs+"MULTI VAR\n");
			return;

			case 18:
			System.out.println(tabs+"VARIABLE name:"+((VariableObject)tree).getVarName()+"\n");
			return;
	        
	        default:
	        // Any node type not handled above is cast to BinaryObject, and its label comes from
	        // decodeOperator applied to the node type.
	        left=((BinaryObject)tree).left;
	        right=((BinaryObject)tree).right;
	        System.out.println(tabs+"BINARY op:"+
	        Defs.decodeOperator(tree.getNodeType())+"\n");
	        System.out.println(tabs
	    	+" left:\n");
	        traceTree(left, tabs+"   ");
	        System.out.println(tabs
	    	+" right:\n");
	        traceTree(right, tabs+"   ");
	    }
	}
	
}
