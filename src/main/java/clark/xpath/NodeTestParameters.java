/*
 * Holds the mode, normalize flag, tokenizer and filter settings that NodeTest stores as its value
 * operand and returns from getParams; equals compares all four fields.
 */
package clark.xpath;

import java.io.Serializable;

public class NodeTestParameters implements Serializable{
  int mode;
  boolean normalize;
  String tokenizer;
  String filter;
  public NodeTestParameters(int mode,boolean normalize, String tokenizer,
      String filter) {
    this.mode=mode;
    this.normalize=normalize;
    this.tokenizer=tokenizer;
    this.filter=filter;
  }
public int getMode(){
    return mode;
}
public boolean getNormalize(){
    return normalize;
}
public String getTokenizer(){
    return tokenizer;
}
  public String getFilter(){
    return filter;
}
/**
 * A null tokenizer or filter matches only null in the other object, and non-null strings are
 * compared with String.equals.
 */
public boolean equals(Object o){
    if (o==null||!(o instanceof NodeTestParameters)){
        return false;
    }
    NodeTestParameters par=(NodeTestParameters)o;
    if (mode!=par.mode){
        return false;
    }
    if (normalize!=par.normalize){
        return false;
    }
    if (tokenizer==null){
        if (par.tokenizer!=null){
            return false;
        }
    } else {
        if (!tokenizer.equals(par.tokenizer)){
            return false;
        }
    }
    if (filter==null){
        if (par.filter!=null){
            return false;
        }
    } else {
        if (!filter.equals(par.filter)){
            return false;
        }
    }
    return true;
}
}
