/*
 * Evaluates one binary operator node of an expression tree. eval dispatches on the stored operator
 * code to a union, boolean, relational or arithmetic helper, and each helper evaluates the left
 * and right operand subtrees against the same context node. Results are AtomicObject values tagged
 * with Defs atom types. When the debugger reference is set, each result is recorded after
 * evaluation. restoreText rebuilds infix source text and can log the text span of each node, while
 * getReturnType and checkNodeListResult report static type facts without evaluating anything.
 */
package clark.xpath;

import clark.w3c.dom.Node;
import clark.xpath.debugger.DebugState;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

public class BinaryObject extends GeneralNode implements Serializable{
  
	/**
	 * Holds one of the Defs codes UNION_OP through MULTIPLY_OP. getNodeType returns it, so this
	 * node reports its operator rather than a fixed node kind.
	 */
	private short operation;
	protected GeneralNode left;
	protected GeneralNode right;

	public BinaryObject( short oper, GeneralNode left, GeneralNode right){
		operation = oper;
		this.left = left;
		this.right = right;
	}

	public short getNodeType(){
		return operation;
	}

	public void setLeftOperand( GeneralNode left){
		this.left = left;
	}

	public void setRightOperand( GeneralNode right){
		this.right = right;
	}
	public AtomicObject eval( Node context)
		throws ParseException
	{
		AtomicObject result;

		Object value = null;

		// Any code outside the four groups throws ParseException, so result is assigned on every
		// path that reaches the debugger call.
		switch(operation){
			case Defs.UNION_OP:
				result = evalUnionExpression(context, left, right);
				break;

			case Defs.OR_OP:
			case Defs.AND_OP:
				result = evalBooleanExpression(operation, context, left, right);
				break;
	
			case Defs.EQUAL_OP:
			case Defs.NOT_EQUAL_OP:
			case Defs.LESS_OP:
			case Defs.LESS_OR_EQUAL_OP:
			case Defs.GREATER_OP:
			case Defs.GREATER_OR_EQUAL_OP:
				result =  evalRelationalExpression(operation, context, left, right);
				break;
	
			case Defs.PLUS_OP:
			case Defs.MINUS_OP:
			case Defs.MOD_OP:
			case Defs.DIV_OP:
     		case Defs.MULTIPLY_OP:
				result =  evalArithmeticExpression(operation, context, left, right);
				break;
			default:
				throw new ParseException( "Incorrect usage of BinaryObject!");
		}
		if( debugger != null)
			debugger.record( result.getTarget(), this, context);

		return result;
	}

	AtomicObject evalArithmeticExpression(short op, Node context, 
											GeneralNode l, GeneralNode r)
	throws ParseException {

		// A non-number operand is converted in place: the returned AtomicObject has its type and
		// target overwritten rather than copied, so the caller of l.eval sees the change.
		AtomicObject lt = l.eval( context);
		if( lt.getType() != Defs.NUMBER_ATOM){
			Double d = NumberFunctions.getNumber(lt);
			lt.setType(Defs.NUMBER_ATOM);
			lt.setTarget(d);
		}

		AtomicObject rt = r.eval( context);
		if( rt.getType() != Defs.NUMBER_ATOM){
			Double d = NumberFunctions.getNumber(rt);
			rt.setType(Defs.NUMBER_ATOM);
			rt.setTarget(d);
		}

		double leftValue = ((Double)lt.getTarget()).doubleValue();
		double rightValue = ((Double)rt.getTarget()).doubleValue();
		double result=0;

		// Only the five arithmetic codes reach here from eval; any other op would leave result at
		// 0.
		switch( op){
			case Defs.PLUS_OP:
				result = leftValue + rightValue;
				break;
			case Defs.MINUS_OP:
				result = leftValue - rightValue;
				break;
			case Defs.MOD_OP:
				// Java % on doubles keeps the dividend's sign, so -7 mod 2 gives -1.0. Division by
				// zero does not throw: 1 div 0 gives Infinity and 0 div 0 gives NaN.
				result = leftValue % rightValue;
				break;
			case Defs.DIV_OP:
				result = leftValue / rightValue;
				break;
			case Defs.MULTIPLY_OP:
				result = leftValue * rightValue;
				break;
		} 
		
		return new AtomicObject( Defs.NUMBER_ATOM, new Double(result));
	}

	AtomicObject evalUnionExpression( Node context, GeneralNode l, GeneralNode r) 
		throws ParseException {

		AtomicObject lt = l.eval( context);
		AtomicObject rt = r.eval( context);

		// Both operands are evaluated before the type check, and both must be node sets or a
		// ParseException is thrown.
		if( lt.getType() == Defs.NODE_SET_ATOM && rt.getType() == Defs.NODE_SET_ATOM){
			
			// The left list is mutated and returned. Right-hand nodes are appended only if indexOf
			// finds no equal node, so left [a,b] with right [b,c] gives [a,b,c]. Duplicates
			// already in the left list are kept, and each lookup scans the growing list.
			LinkedList result = (LinkedList)lt.getTarget();
			LinkedList rSet = (LinkedList)rt.getTarget();
			ListIterator i = rSet.listIterator();
			while( i.hasNext()){
				Node current = (Node)i.next();
				if( result.indexOf(current) == -1)
					result.add(current);
			}

			lt.setTarget(result);
		}
		else
			throw new ParseException( "There is Path Expression that returns other than a Node Set!");

		return lt;
	}

	
	AtomicObject evalRelationalExpression(short op, Node context, 
										GeneralNode l, GeneralNode r) 
		throws ParseException {

		AtomicObject lt = l.eval( context);
		AtomicObject rt = r.eval( context);

		// The comparison itself, including any type coercion, is delegated to relAnalizer.compare
		// with the operator code.
		AtomicObject result = new AtomicObject( Defs.BOOLEAN_ATOM, null);
		result.setTarget(new Boolean(relAnalizer.compare( lt, rt, op)));

		return result;
	}

	/** evaluates and, or operators
	*/
	AtomicObject evalBooleanExpression(short op, Node context, 
														GeneralNode l, GeneralNode r) 
		throws ParseException{

		// Short-circuits: the right side is evaluated only when the left side cannot decide. For
		// example, false and X yields false without evaluating X, and true or X yields true, while
		// true and X yields X's boolean.
		boolean lt= BoolFunctions.getBoolean(l.eval( context));
		if( lt && op == Defs.AND_OP || !lt && op == Defs.OR_OP)
			lt = BoolFunctions.getBoolean(r.eval( context));

		return new AtomicObject( Defs.BOOLEAN_ATOM, new Boolean(lt));
	
	}

	/**
	 * True only for a union whose two operands both report node-list results. Every other operator
	 * gives false.
	 */
	public boolean checkNodeListResult(){
		if( operation != Defs.UNION_OP)
			return false;
		return left.checkNodeListResult() && right.checkNodeListResult();
	}
	
	public short getReturnType(){
		switch( operation){
			case Defs.UNION_OP:
				return Defs.NODE_SET_ATOM;
			case Defs.OR_OP:
			case Defs.AND_OP:
			case Defs.EQUAL_OP:
			case Defs.NOT_EQUAL_OP:
			case Defs.LESS_OP:
			case Defs.LESS_OR_EQUAL_OP:
			case Defs.GREATER_OP:
			case Defs.GREATER_OR_EQUAL_OP:
				return Defs.BOOLEAN_ATOM;
			case Defs.PLUS_OP:
			case Defs.MINUS_OP:
			case Defs.MOD_OP:
			case Defs.DIV_OP:
     		case Defs.MULTIPLY_OP:
				return Defs.NUMBER_ATOM;
		} 
		// Returned for any code outside the operator groups handled above.
		return -1;
	}

	public String toXML(){
		
		return new StringBuffer()
			.append("<")
			.append( Defs.decodeOperator(operation))
			.append( ">\n")
			.append(left.toXML())
			.append(right.toXML())
			.append("</")
			.append(Defs.decodeOperator(operation))
			.append(">\n")
			.toString();
	}

	/**
	 * startPosition marks where this node's text begins, so the logged span covers both operands
	 * and the operator. Any BinaryObject operand is parenthesized whatever its precedence, so
	 * a*(b+c) and a+(b+c) both keep their brackets. Children are logged first, with level+1,
	 * before this node's own DebugState is added.
	 */
	public void restoreText( Vector vDebugMap, StringBuffer buffer, int level){
		int startPosition = buffer.length();
		if( left instanceof BinaryObject)
			buffer.append( '(');
		left.restoreText( vDebugMap, buffer, level + 1);
		if( left instanceof BinaryObject)
			buffer.append( ')');
		buffer.append( new StringBuffer().append( ' ').append( Defs.decodeOperator(operation)).append(' ').toString());
		if( right instanceof BinaryObject)
			buffer.append( '(');
		right.restoreText( vDebugMap, buffer, level + 1);
		if( right instanceof BinaryObject)
			buffer.append( ')');

		if( vDebugMap != null)
			vDebugMap.add( new DebugState( startPosition, buffer.length(), this, level));
	}
}
