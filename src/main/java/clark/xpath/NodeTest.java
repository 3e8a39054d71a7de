/*
 * Holds one node test of a path step as a short type code plus name and value operands, whose
 * meaning depends on that code. The operands may be plain strings, GeneralNode expressions
 * evaluated against a context node, an Automaton, a SettingsInfo or NodeTestParameters, and each
 * accessor casts to the form it expects. restoreText rebuilds the test's source text, recursing
 * into expression operands. equals compares two tests by type code and operands.
 */
package clark.xpath;

import clark.fa.builder.Automaton;
import clark.tfsa.SettingsInfo;
import clark.w3c.dom.Node;

import java.io.Serializable;
import java.util.Vector;

public class NodeTest implements Serializable{
  private short type;
  Object name=null;
  private boolean isAutomat;
  Object value=null;

  //text variant
  public void restoreText(Vector stack, StringBuffer buff,int depth){
      // Codes 9 and 11 print the expression held in value, code 10 prints the expression in name
      // only when value is a String, and any unknown code prints "*".
      switch (type){
          case 1:
              buff.append("text()");break;
          case 2:
              buff.append("comment()");break;
          case 3:
              buff.append("processing-instruction()");break;
          case 4:
              buff.append("*");break;
          case 5:
              buff.append("element()");break;
          case 6:
              buff.append("attribute()");break;
          case 7:
              buff.append(name.toString());break;
          case 8:
              buff.append("attribute(\""+name+"\")");break;
          case 9:
              buff.append("attribute("+name+"=");
             ((GeneralNode)value).restoreText(stack,buff,depth+1);
             buff.append(')');break;
          case 10:
              if (value instanceof String){
              buff.append("text(");
              ((GeneralNode)name).restoreText(stack,buff,depth+1);
              buff.append(","+value+")");
              } else {
                  buff.append("text(\"--regular-expression--\")");
                  }
              break;
          case 11:
              buff.append("n(");
              ((GeneralNode)value).restoreText(stack,buff,depth+1);
              buff.append(')');break;
          case 12:
              buff.append("content(\"--regular-expression--\")");break;
          default:  buff.append("*");
      }
  }

  public NodeTest(short type,Object name, Object value){
    this.type=type;
    this.name=name;
    this.value=value;
    if (this.name!=null){
        // isAutomat is assigned only here, so replacing name later leaves the flag describing the
        // old operand.
        isAutomat=name instanceof Automaton;
    } else {
        isAutomat=false;
    }
  }

  public short getType(){return type;}
  /**
   * A name that is not a String is evaluated as an expression against context, and its result
   * target is cast to String, so that expression must yield a string.
   */
  public String getName(Node context){
    if (name instanceof String){
        return ((String)name);
    }
      return (String)((GeneralNode)name).eval(context).getTarget();
  }

  /**
   * A null context returns "" only when value is an expression; a String value is returned
   * whatever the context.
   */
  public String getValue(Node context){
    if (value instanceof String){
        return ((String)value);
    } else if (context==null){
      return "";
    } else {
      return (String) ((GeneralNode)value).eval(context).getTarget();
    }
  }

  /**
   * These casts succeed only when the matching operand type was stored; calling the wrong accessor
   * throws ClassCastException.
   */
  public NodeTestParameters getParams(){
      return ((NodeTestParameters)value);
  }

  public Automaton getAutomat(){
      return (Automaton)name;
  }

  /**
   * Returns the name as a TFSA query.
   *
   * @return SettingsInfo
   */
  public SettingsInfo getTFSAQuery(){
      return (SettingsInfo)name;
  }

  public boolean isAutomat(){
      return isAutomat;
  }
  /**
   * Any non-null name that is not a String returns false here, so such a test never equals another
   * test, itself included.
   */
  public boolean equals(Object obj){
      if (obj==null){
          return false;
      }
      if (!(obj instanceof NodeTest)){
          return false;
      }
      NodeTest test=(NodeTest)obj;
      if (type!=test.getType()){
          return false;
      }
      if (isAutomat!=test.isAutomat()){
          return false;
      }
      if (name==null){
          if (test.name!=null){
              return false;
          }
      } else if (!(name instanceof String)){
          return false;
      }
      if (value==null){
          if (test.value!=null){
              return false;
          }
      } else if (name instanceof GeneralNode){
          return false;
      }
      return (name==null ? test.name==null : name.equals(test.name))
          &&(value==null ? test.value==null : value.equals(test.value));
  }
}
