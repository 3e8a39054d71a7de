package clark.xpath;

import clark.w3c.dom.Node;
import clark.xpath.debugger.DebugState;

import java.io.Serializable;
import java.util.Vector;

/**
* This class is for all XPath data structures, which return atoms (basic data types).
* It stores data in Object class and a label specifying type of atom.
*/
public class AtomicObject extends GeneralNode implements Serializable {
	/**
	 * Type codes as read in this class: 1 node-set, 2 boolean, 3 number, 4 string.
	 */
	private short type; //Type of atom,
	private Object target; // the atom

	/**
	 * The constructor
	 * @param type Type of atom.
	 * @param object Atom itself.
	 */
	public AtomicObject (short type, Object object) {
		this.type=type;
		this.target=object;
	}

	/**
	 * Returns type of atom.
	 */
	public short getType() { return type; }

	/**
	 * @return Returns node type which is node set this class represents.
	 */
	public short getNodeType () { return(17); }

	/**
	 * Returns atom.
	 */
	public Object getTarget() { return target; }

	public void setType (short type) {this.type=type;}

	public void setTarget (Object tg) {target=tg;}

	/**
	* Evaluates, i.e. simply returns itself.
	* @param n Current context node - no effect in this class.
	*/
	public AtomicObject eval (Node n) throws ParseException {
		// The context node only goes to the debugger record; the result is always this atom.
		if (debugger!=null)
			debugger.record(target,this,n);

		return this;
	}

	/**
	* Returns true only if the atom is a node-set.
	*/
	public boolean checkNodeListResult () {
		 return (type==1);
	}

	/**
	* @return Returns type of atom.
	*/
	public short getReturnType() {
		return type;
	}

	public String toXML() {
		switch (type) {
			case 2: return "<boolean>"+target.toString()+"</boolean>\n";
			case 3: return "<number>"+target.toString()+"</number>\n";
			case 4: return "<string>"+target.toString()+"</string>\n";
			// Any type other than 2 to 4 is written as a node-set.
			default: return "<node-set>"+target.toString()+"</node-set>\n";
		}
	}

	public void restoreText(Vector result,StringBuffer buffer, int tab){
		int begin=buffer.length();
		switch (type) {
			case 2 /*boolean*/:buffer.append(target.toString()+"()");break;

			// numbers are stored as Double
			case 3 /*number*/: Double num=(Double) target;
				// Whole values print without a decimal point, e.g. 3.0 gives "3" while 2.5 stays
				// "2.5".
				if (num.intValue()==num.doubleValue())
					buffer.append(""+num.intValue()); //avoiding of putting decimal point in integer values
				else
					buffer.append(target.toString());
				break;
			case 4 /*string*/: buffer.append("\""+target.toString()+"\"");break;
			// Node-set atoms add no text and no debugger state.
			default: return;
		}

		if (result!=null)
			result.add(new DebugState(begin,buffer.length(),this,tab));
	 }

	/*
	 * @return Returns string representation of object.
	 */
	public String toString() {
		return target.toString();
	}
}
