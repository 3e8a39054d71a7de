/*
 * Adds three control operators to the base Control: delete, exist and if-applied, with codes 6, 7
 * and 8. Each instance also carries a list of document names for the operator to act on.
 * decodeType first checks the three new names, trimmed and in any letter case, and passes any
 * other name to Control.decodeType. The two description methods likewise fall back to the base
 * class for other codes.
 */
package clark.multiApply.multiToolEx;

import clark.multiApply.multitool.Control;

import java.util.LinkedList;

// Control extended with DELETE, EXIST and IF_APPLIED operators
public class ControlEx extends Control {
    public static final short DELETE_OP = 6;
    public static final short EXIST_OP = 7;
    public static final short IF_APPLIED_OP = 8;
    // contains document names
    LinkedList documents = new LinkedList();

    public ControlEx(short type, String xpath, String target, LinkedList documents) {
        super(type, xpath, target);

        this.documents = documents;
    }

    public ControlEx(String value) {
        super(value);
    }

    public LinkedList getDocuments() {
        return documents;
    }

    public String getDescrNorm() {
        switch(type) {
        case DELETE_OP:
            return "DELETE";
        case EXIST_OP:
            return "EXIST";
        case IF_APPLIED_OP:
            return "IF_APPLIED";
        default:
            return super.getDescrNorm();
        }
     }

    /**
     * Differs from getDescrNorm only for IF_APPLIED, which is written with a space instead of an
     * underscore.
     */
    public String getDescr() {
        switch(type) {
        case DELETE_OP:
            return "DELETE";
        case EXIST_OP:
            return "EXIST";
        case IF_APPLIED_OP:
            return "IF APPLIED";
        default:
            return super.getDescr();
        }
    }

    public static short decodeType(String str) {
        str = str.trim();

        if (str.equalsIgnoreCase("IF_APPLIED"))
            return IF_APPLIED_OP;
        else
            if (str.equalsIgnoreCase("DELETE"))
                return DELETE_OP;
            else
                if (str.equalsIgnoreCase("EXIST"))
                    return EXIST_OP;
                else
                    return Control.decodeType(str);
    }
}
