package clark.tokenizer;

import clark.fa.MatrixEx;
import clark.fa.execute.AbstractWord;
import clark.fa.execute.StateComposition;

import java.util.Hashtable;
import java.util.LinkedList;

public class Toke implements AbstractWord {

    String tokecode;
    String tokevalue;
    String realvalue;
    public static String UNKNOWN = "UNKNOWN";
	private boolean isFiltered = false;

    public Toke(String tokecode, String tokevalue) {
        this.tokecode = tokecode;
        this.tokevalue = tokevalue;
        realvalue = null;
    }

    public Toke(String tokecode, String tokevalue, String realvalue) {
        this.tokecode = tokecode;
        this.tokevalue = tokevalue;
        this.realvalue = realvalue;
    }

    public String getValue() {
        return tokevalue;
    }

    public String getCat() {
        return tokecode;
    }

    public String getRealValue() {
        return realvalue;
    }

    public String getRealVal() {
        if (realvalue != null) {
            return realvalue;
        } else {
            return tokevalue;
        }
    }

	public String getDescription() {
		StringBuffer sb = new StringBuffer();
		if(isFiltered) {
			sb.append("(");
		}
		if (realvalue != null) {
			sb.append("["+getCat()+"] \""+ getValue()+ "\"" + " (" + realvalue + ")");
		}
		else sb.append("["+getCat()+"] \""+ getValue() +"\"");
		if(isFiltered) {
			sb.append(")");
		}
		return sb.toString();
	}

    public String toString() {
        if (realvalue == null) {
            return "#" + getCat() + "#" + " #" + getValue() + "#";
        }
        return "#" + getCat() + "#" + " #" + getValue() + "#" + " #" + realvalue + "#";
    }

    public int move(boolean final_state, MatrixEx mat, Hashtable table, int[] iseries, LinkedList turn_stack_to_int) {

        int my_state = -5;
	if (iseries[3] == -1) {
        	turn_stack_to_int.add(new StateComposition(mat.getFA(), iseries[1], mat.getState(), table, iseries[0], iseries[2], 1));
		my_state = turn_stack_to_int.size();
	}
        boolean first = true;

	// a value match is only tried on a fresh move; otherwise only the category is matched
	if (iseries[3] != -1) {
		if (iseries[3] == 0) first = false;
		else {
			first = false;
			iseries[3] = 0;
		}
	}
        if (first) {
		int result = mat.canMove(tokevalue, '\u0003', '\u0006', iseries, turn_stack_to_int, table);
		if (result == -1) {
			iseries[3] = 0;
			if (my_state == turn_stack_to_int.size()) turn_stack_to_int.removeLast();
		} else {	
			iseries[3] = -1;
        		return result;
		}
        }
	int result = mat.canMove(tokecode, '\u0002', '\u0006', iseries, turn_stack_to_int, table);
	iseries[3] = -1;
	return result;
    }

	public boolean isFiltered() {
		return isFiltered;
	}
	public void setFilterMode(boolean flag) {
		this.isFiltered = flag;
	}

	public Object getWord() {
		return getRealVal();
	}

}
