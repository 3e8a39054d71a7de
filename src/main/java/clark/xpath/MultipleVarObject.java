package clark.xpath;

import clark.w3c.dom.Node;
import clark.xpath.debugger.DebugState;

import java.io.Serializable;
import java.util.Vector;

// this class groups a couple of data about the multiple var expression:
// variable names, their bound expressions and the main expression
// evaluated with these bindings
// this class is not multithread safe (because of variable
// utilization)
public class MultipleVarObject extends GeneralNode implements Serializable    {
	private Vector[] bindings;

    // expression instance to process
	private GeneralNode mainExpression;

	public MultipleVarObject(Vector names, Vector expressions, GeneralNode mainExpression)	{
		// Names and expressions are paired by index, so their sizes must match.
		if(names.size()!=expressions.size())	{
			throw new ParseException("Invalid MultipleVarObject!");
		} 
		else{
			this.bindings=new Vector[2];
			this.bindings[0]=names;
			this.bindings[1]=expressions;
			this.mainExpression=mainExpression;
		}
	}
	
	public short getNodeType() {
		return 19;
	}

	public AtomicObject eval(Node context) throws ParseException
	{
		//bindings of variables
		Environment envir=Environment.getEnvironment();
		// Bindings go into a new generation that is removed after the main expression, so they do
		// not outlive this expression.
		int gen=envir.createGeneration();
		try {
			for (int k=0; k<this.bindings[0].size(); k++)
			{
				// Each variable is set and evaluated before the next one, so later expressions can use
				// earlier names.
				envir.setVariable((String)this.bindings[0].get(k), (GeneralNode)this.bindings[1].get(k));
				envir.evalVariable((String)this.bindings[0].get(k), context);
			}
			return this.mainExpression.eval(context);
		} finally {
			envir.removeGeneration(gen);
		}
	}
    

	// tells if result of path expression is rated as nodeList
	public boolean checkNodeListResult() {
        if (getReturnType()==1)    return true;
        else							  return false;
    }
    
	//returning type according to mainExpression
	public short getReturnType()	
	{
    	return this.mainExpression.getReturnType();
	}

	// returns XML representation
	public String toXML()
	{
		String result="<multi-var>\n";
		for (int i=0;i<this.bindings[0].size();i++)
		{
			result+="<var name=\""+this.bindings[0].get(i)+"\">\n";
			result+=((GeneralNode)this.bindings[1].get(i)).toXML();
			result+="</var>\n";
		}
		result+=this.mainExpression.toXML();
		result+="</multi-var>\n";
		return result;
	}

	// method for text representation restoration
	public void restoreText(Vector states, StringBuffer sb, int level)
	{
	    for (int i=0;i<this.bindings[0].size();i++)
	    {
	        sb.append("{"+this.bindings[0].get(i)+":=");
	        ((GeneralNode)this.bindings[1].get(i)).restoreText(states, sb, level+1);
	        sb.append('}');
	    }
	    
	    // start is taken after the binding text, so this DebugState covers only the main
	    // expression.
	    int start=sb.length();
		short mainType=this.mainExpression.getNodeType();
	    
	    // atomic, axis, function call and variable need no parentheses
	    if (mainType!=17 && mainType!=15 && mainType!=16
	    	&& mainType!=18) {
	        sb.append('(');
			// The main expression keeps this level, while bound expressions are restored at
			// level+1.
			this.mainExpression.restoreText(states, sb, level);
			sb.append(')');
		} else {
			this.mainExpression.restoreText(states, sb, level);
		}
	        
	    if (states!=null)    states.add(new DebugState(start, sb.length(), this, level));
	}
}
