/*
 * Refers to a variable by name and resolves both its value and its type through the Environment
 * returned by Environment.getEnvironment on every call. Results therefore follow whatever the
 * environment holds when eval or getReturnType runs.
 */
package clark.xpath;

import clark.w3c.dom.Node;
import clark.xpath.debugger.DebugState;

import java.io.Serializable;
import java.util.Vector;

public class VariableObject extends GeneralNode implements Serializable{
  private String varName;

  public VariableObject(String varName){
    this.varName=varName;
  }

  public short getNodeType(){return 18;}
  public AtomicObject eval(Node context) throws ParseException{
     Environment env=Environment.getEnvironment();
     AtomicObject variable=env.getVariable(varName);
         if (debugger!=null){
             debugger.record(variable.getTarget(), this, context);
         }
     // The object from the environment is returned as is, without wrapping.
     return variable;
  }

  /**
   * Reports a node-set result when the environment records type 1 for the variable.
   */
  public boolean checkNodeListResult(){
    return getReturnType()==1;
  }
  public short getReturnType(){
     Environment env=Environment.getEnvironment();
     return env.getVarType(varName);
  }

  protected String getVarName(){
      return varName;
  }

  public String toXML(){
      return "<var name=\""+varName+"\"/>";
  }

  //text variant
  public void restoreText(Vector stack, StringBuffer buff,int depth){
      int len=buff.length();
      buff.append("$"+varName);
      if (stack!=null){
          stack.add(new DebugState(len, buff.length(), this, depth));
      }
  }
}
