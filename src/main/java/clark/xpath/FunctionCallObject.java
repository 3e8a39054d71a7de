/*
 * Holds a parsed function call as a short name code plus a fixed-size array of argument subtrees.
 * The constructor sizes the array from the arity, and setArgument must fill every slot before
 * eval, toXML or restoreText, because each of them dereferences every element. eval evaluates the
 * arguments in the given context, passes the results to Executor.execute and reports the result to
 * an attached debugger. getReturnType maps the name code to a result type code, and restoreText
 * rebuilds the call's text while recording its span for debugging.
 */
package clark.xpath;

import clark.w3c.dom.Node;
import clark.xpath.debugger.DebugState;

import java.io.Serializable;
import java.util.Vector;

// this class groups a couple of data about function call:
//    function call name
//    function expression arguments
// for example: concat(string0, substring, boolean("zsd"))
public class FunctionCallObject extends GeneralNode implements Serializable    {
    // name of function as short 
    private short name;

    // arguments
    private GeneralNode[] arguments;

    // name: short value for function name
    // arity: number of arguments
    public FunctionCallObject(short name, short arity)    {
        this.name = name;
        // The arity fixes the argument count for the node's lifetime, and getArity reads it back
        // from the array length.
        this.arguments = new GeneralNode[arity];
    }

    public void setArgument(short position, GeneralNode argument)    {
        // The position is not checked, so a value outside 0..arity-1 throws
        // ArrayIndexOutOfBoundsException, and slots never set stay null.
        this.arguments[position] = argument;
    }

    // returns short representation of function name
    public short getName()    {
        return this.name;
    }

    // returns function arity
    public short getArity()    {
        return (short)this.arguments.length;
    }

    public GeneralNode[] getArguments()    {
        // Returns the internal array itself, so a caller's changes to it alter this node's
        // arguments.
        return this.arguments;
    }

    // returns the function call node type
    public short getNodeType()    {
        // 16 is the code that MainXPath.traceTree uses to recognize and cast function call nodes.
        return 16;
    }

    // trying to call function using parameters
    public AtomicObject eval(Node context) throws ParseException    {

    // creates vector of parsed arguments
        AtomicObject[] eArguments = new AtomicObject[this.arguments.length];
        // All arguments are evaluated eagerly and in order before the call, and an exception from
        // any of them propagates before Executor.execute runs.
        for (int i = 0; i < this.arguments.length; i++)    {
            eArguments[i] = this.arguments[i].eval(context);
        }

        AtomicObject result = Executor.execute
                    (this.name, eArguments, context);

        // debugger is the field inherited from GeneralNode, and it records the result's target
        // only after execute has returned normally.
        if (this.debugger != null)    debugger.record(result.getTarget(), this, context);

    // returns result of function call evaluation
        return result;
    }

    public boolean checkNodeListResult()    {
        // Return type 1 is the same code that MainXPath.execute demands of a result before
        // treating it as a node set.
        if (getReturnType() == 1)
            return true;

        else    return false;
    }

    // returns the result type code of the called function, -1 if unknown
    public short getReturnType()    {
        // Name codes that no case lists keep -1.
        short result = -1;

        switch (this.name)    {
            case 1:
            case 2:
            case 3:
            case 18:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 50:
            case 51:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 103:
            case 104:
            case 109:
            case 120:
            case 132:
                result = 3;
                break;
            case 4:
            case 52:
            case 53:
            case 80:
            case 81:
            case 82:
            case 84:
            case 85:
            case 88:
            case 89:
            case 130:
            case 140:
                result = 1;
                break;
            case 5:
            case 6:
            case 7:
            case 11:
            case 12:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 86:
            case 100:
            case 101:
            case 102:
            case 106:
            case 107:
            case 110:
            case 121:
            case 131:
                result = 4;
                break;
            case 13:
            case 14:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 83:
            case 87:
            case 105:
            case 108:
            case 133:
                result = 2;
                break;
        }

        // For example, name code 4 falls in the second group and yields 1, so checkNodeListResult
        // is true for it, while name code 13 yields 2.
        return result;
    }

    // returns XML representation
    public String toXML()    {

        String result = "<function name=\""
                    +Defs.decodeFunctionName(this.name)+"\">\n";

        if (this.arguments != null)    {

            // With arity zero the loop adds nothing and the output is just an empty function
            // element.
            for (int i = 0; i < this.arguments.length; i++)    {

                result += this.arguments[i].toXML();
                }
            }

    // returns result
        result += "</function>\n";

        return result;
    }

    // method for text representation restoration
    public void restoreText(Vector states, StringBuffer sb, int level)    {
    // start
        int start = sb.length();

        // start is taken before the name is appended, so the recorded DebugState span covers the
        // whole call, for example name(a, b) including the parentheses.
        sb.append(Defs.decodeFunctionName(this.name)+"(");

        if (this.arguments != null)    {

            for (int i = 0; i < this.arguments.length; i++)    {

                // Arguments are restored one level deeper, so their DebugState entries nest inside
                // this call's span.
                this.arguments[i].restoreText(states, sb, level+1);

                // The separator goes only between arguments, never after the last one.
                if (i < this.arguments.length-1)    sb.append(", ");
            }
        }

        sb.append(')');

    // end
        if (states != null)    states.add(new DebugState(start, sb.length(),
                        this, level));
    }

}
