package clark.dtd;

import clark.fa.CharFDA;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * One element of a DTD as DTDIO reads it: its name, its content model with the automaton compiled
 * from it, and its attributes in declaration order. The automaton stays null until the element's
 * own declaration is read.
 */
class DTDElement implements Serializable {

	private String type;
	private String regularExpression;
	private CharFDA fda = null;
	private LinkedList attributes = new LinkedList();

	String getType() {
		return type;
	}

	void setType(String type) {
		this.type = type;
	}

	String getRegularExpression() {
		return regularExpression;
	}

	void setRegularExpression(String regularExpression) {
		this.regularExpression = regularExpression;
	}

	CharFDA getFDA() {
		return fda;
	}

	void setFDA(CharFDA fda) {
		this.fda = fda;
	}

	/** The first declaration of an attribute is binding; later ones are ignored. */
	void addAttribute(Attribute a) {
		if (getAttribute(a.getName()) == null) attributes.add(a);
	}

	Attribute getAttribute(String name) {
		ListIterator lit = attributes.listIterator();
		while (lit.hasNext()) {
			Attribute a = (Attribute) lit.next();
			if (a.getName().equals(name)) return a;
		}
		return null;
	}

	LinkedList getAttributes() {
		return attributes;
	}
}
