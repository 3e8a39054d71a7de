/*
 * Evaluates unary negation. The argument is evaluated, converted to a number when it is not one
 * already, and negated into a new number result. The operator code only affects getNodeType and
 * the text and XML forms built from Defs.decodeOperator.
 */
package clark.xpath;

import clark.w3c.dom.Node;
import clark.xpath.debugger.DebugState;

import java.io.Serializable;
import java.util.Vector;

public class UnaryObject extends GeneralNode implements Serializable{
  private short operation;
  private GeneralNode argument;

  public UnaryObject(short operation,GeneralNode argument){
    this.operation=operation;
    this.argument=argument;
  }

  public short getNodeType(){return operation;}
  public AtomicObject eval(Node context) throws ParseException{
      AtomicObject object=argument.eval(context);
      // The conversion overwrites the type and target of the object the argument returned instead
      // of working on a copy.
      if (object.getType()!=3){
          Double number=NumberFunctions.getNumber(object);
          object.setType((short) 3);
          object.setTarget(number);
      }
      AtomicObject result=new AtomicObject((short) 3,new Double(0-((Double)object.getTarget()).doubleValue()));



         if (debugger!=null){
             debugger.record(result.getTarget(), this, context);
         }
      return result;
  }
  public boolean checkNodeListResult(){
    return false;
  }
  public short getReturnType(){
    return 3;
  }

  public String toXML(){
      return "<unary op=\""+Defs.decodeOperator(operation)+"\">\n"+argument.
            toXML()+"</unary>\n";
  }
  //text variant
  public void restoreText(Vector stack, StringBuffer buff,int depth){
      int len=buff.length();
      buff.append(Defs.decodeOperator(operation));
      argument.restoreText(stack,buff,depth+1);
      // This node's entry is added after the argument's entries, so inner expressions come before
      // it in stack.
      if (stack!=null){
          stack.add(new DebugState(len, buff.length(), this, depth));
      }
  }
}
