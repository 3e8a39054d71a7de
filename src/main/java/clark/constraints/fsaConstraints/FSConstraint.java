package clark.constraints.fsaConstraints;

import clark.constraints.ConstraintUtils;
import clark.fa.CharFDA;
import clark.fa.builder.Automaton;
import clark.tfsa.TripleFSAEngine;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;

import java.util.LinkedList;

/**
 * A regular expression constraint: the content of every node its XPath selects (the tokens of
 * its text and its child elements, as the grammars see them) must match the expression, written
 * in the grammar language (&lt;tag&gt;, "token", $CATEGORY, operators).
 */
public class FSConstraint {
	private String name;
	private String xpath;
	private String expr;
	private String tokenizer;
	private String filter;
	private boolean normalize;
	private Automaton automaton;

	public FSConstraint(String name, String xpath, String expr, String tokenizer, String filter, boolean normalize) {
		this.name = name;
		this.xpath = xpath;
		this.expr = expr;
		this.tokenizer = tokenizer;
		this.filter = filter;
		this.normalize = normalize;
	}

	public String getName() {
		return name;
	}

	public String getXPath() {
		return xpath;
	}

	public String getExpr() {
		return expr;
	}

	public String getTokenizer() {
		return tokenizer;
	}

	public String getFilter() {
		return filter;
	}

	public boolean isNormalizing() {
		return normalize;
	}

	/** Sets field i: 0 name, 1 XPath, 2 expression, 3 tokenizer, 4 filter, 5 normalize (Boolean). */
	public void set(int i, Object value) {
		switch (i) {
			case 0: name = value.toString().trim(); break;
			case 1: xpath = value.toString().trim(); break;
			case 2: expr = value.toString().trim(); automaton = null; break;
			case 3: tokenizer = value.toString(); break;
			case 4: filter = value.toString(); break;
			default: normalize = ((Boolean) value).booleanValue();
		}
	}

	/** The compiled (deterministic) expression; compiled on first use. */
	public Automaton getAutomaton() throws Exception {
		if (automaton == null) {
			automaton = CharFDA.buildFDAIndexes(new Object[] {expr}, new Object[] {name}, TripleFSAEngine.se, false);
		}
		return automaton;
	}

	public String toString() {
		return name + " : " + expr;
	}

	public Element toDOM(Document doc) {
		Element e = doc.createElement("regConstraint");
		e.setAttribute("normalize", normalize ? "yes" : "no");
		String[] tags = {"name", "xpath", "expr", "tokenizer", "filter"};
		String[] values = {name, xpath, expr, tokenizer, filter};
		for (int i = 0; i < tags.length; i++) {
			Element child = doc.createElement(tags[i]);
			child.appendChild(doc.createTextNode(values[i]));
			e.appendChild(child);
		}
		return e;
	}

	/** Reads a regConstraint element; null if it has no name or no expression. */
	public static FSConstraint fromDOM(Element e) {
		String name = text(e, "name", null);
		String expr = text(e, "expr", null);
		if (name == null || expr == null) {
			return null;
		}
		return new FSConstraint(name, text(e, "xpath", "//*"), expr, text(e, "tokenizer", "[DTDTokenizer]"),
				text(e, "filter", "[NoFilter]"), e.getAttribute("normalize").equals("yes"));
	}

	private static String text(Element e, String tag, String def) {
		LinkedList l = MainXPath.processXPath(tag, e);
		String v = (l.size() == 0) ? null : ConstraintUtils.getValue((Node) l.getFirst());
		return (v == null) ? def : v;
	}
}
