/*
 * Evaluates path expressions with MainXPath against a small document built once before all tests.
 * eval() reduces each result to a line of text: node lists become element ids, falling back to
 * names, or node values, and atoms become their string form. The tests cover every axis,
 * predicates and unions, variables, the functions of each library, and the exact messages of parse
 * errors.
 */
package clark.xpath;

import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.newDOM.ClarkDocument;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;

import java.util.Iterator;
import java.util.LinkedList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Evaluates expressions of every kind on a small document built here. */
public class XPathTest {

	/**
	 * Shared by all tests and never changed after build().
	 */
	static Element root;

	/** text > s#s1 (w#w1 n=3 "The", w#w2 n=5 "cat"), s#s2 (w#w3 n=2 "sat", w#w4 n=7 "down") */
	@BeforeAll
	static void build() throws Exception {
		TestApp.start();
		ClarkDocument doc = new ClarkDocument();
		root = doc.createElement("text");
		doc.appendChild(root);
		String[] words = {"The", "cat", "sat", "down"};
		String[] n = {"3", "5", "2", "7"};
		Element s = null;
		for (int i = 0; i < 4; i++) {
			// A new s starts at every even index, so s1 holds w1 and w2, and s2 holds w3 and w4.
			// For i = 2, i/2+1 gives s2.
			if (i % 2 == 0) {
				s = doc.createElement("s");
				s.setAttribute("id", "s" + (i / 2 + 1));
				root.appendChild(s);
			}
			Element w = doc.createElement("w");
			w.setAttribute("id", "w" + (i + 1));
			w.setAttribute("n", n[i]);
			w.appendChild(doc.createTextNode(words[i]));
			// s is never null here because i = 0 always creates it first.
			s.appendChild(w);
		}
	}

	/** The ids (else names) of elements and the values of other nodes, or the atom's value. */
	static String eval(String xpath) {
		// The target is a LinkedList of nodes or a single value. Numbers print through
		// String.valueOf, so count(//w) shows as "4.0".
		Object t = MainXPath.processXPathCanonical(xpath, root).getTarget();
		if (!(t instanceof LinkedList))
			return String.valueOf(t);
		StringBuffer b = new StringBuffer();
		for (Iterator i = ((LinkedList) t).iterator(); i.hasNext();) {
			Node node = (Node) i.next();
			// Elements print their id when it is not empty, so the root, which has none, shows as
			// "text". Other nodes print their value, so a text node shows as "The".
			String id = node.getNodeType() == Node.ELEMENT_NODE ? ((Element) node).getAttribute("id") : "";
			b.append(b.length() == 0 ? "" : " ").append(node.getNodeType() != Node.ELEMENT_NODE
					? node.getNodeValue() : id.length() > 0 ? id : node.getNodeName());
		}
		return b.toString();
	}

	@Test
	public void eachAxis() {
		assertEquals("w1 w2 w3 w4", eval("child::s/child::w"));
		assertEquals("s1 s2", eval("/s"));
		assertEquals("w1 w2 w3 w4", eval("//w"));
		assertEquals("w1 w2 w3 w4", eval("descendant::w"));
		// In document order the first four nodes are text, s1, w1 and w1's text node "The".
		assertEquals("text s1 w1 The", eval("descendant-or-self::node()[position() < 5]"));
		assertEquals("s2 text", eval("//w[@id='w3']/ancestor::*"));
		assertEquals("w3 s2 text", eval("//w[@id='w3']/ancestor-or-self::*"));
		assertEquals("s1", eval("//w[@id='w1']/parent::s"));
		assertEquals("w1", eval("//w[@id='w1']/self::w"));
		assertEquals("", eval("//w[@id='w1']/self::s"));
		// reverse axes count their positions from the nearest node
		assertEquals("w2 w1", eval("//w[@id='w3']/preceding::w"));
		assertEquals("w2", eval("//w[@id='w3']/preceding::w[1]"));
		assertEquals("w4", eval("//w[@id='w3']/following::w"));
		assertEquals("w2", eval("//w[@id='w1']/following-sibling::w"));
		assertEquals("w3", eval("//w[@id='w4']/preceding-sibling::w"));
		assertEquals("w4", eval("//w[@id='w3']/next::*"));
		// w4 is the last element, so next::* is empty.
		assertEquals("", eval("//w[@id='w4']/next::*"));
		assertEquals("w3", eval("//w[@id='w4']/previous::*"));
		assertEquals("s1 s2", eval("s/attribute::id"));
		assertEquals("3 5", eval("s[1]/w/@n"));
		assertEquals("The cat sat down", eval("//w/text()"));
	}

	@Test
	public void predicatesUnionsAndVariables() {
		assertEquals("w2 w4", eval("s/w[2]"));
		assertEquals("w2", eval("s[1]/w[position() = last()]"));
		assertEquals("w2 w4", eval("//w[@n > 4]"));
		assertEquals("w1 w3 w4", eval("//w[@n != 5]"));
		assertEquals("w2 w4", eval("//w[@n >= 5 and @n <= 7]"));
		assertEquals("w1 w3", eval("//w[@n < 3 or @id = \"w1\"]"));
		assertEquals("w2", eval("//w[. = \"cat\"]"));
		assertEquals("s2", eval("s[w/@n > 6]"));
		// Both s have two w, so the second predicate picks s2.
		assertEquals("s2", eval("s[count(w) = 2][2]"));
		// a bracketed path takes its predicates and steps as a whole
		assertEquals("w2", eval("(//w)[2]"));
		assertEquals("7", eval("(//w)[last()]/@n"));
		assertEquals("The cat sat down", eval("(s/w)/text()"));
		assertEquals("w1 w4 s1", eval("//w[@id = \"w1\"] | //w[@id = \"w4\"] | s[1]"));
		// {x := expr} binds $x for the expression that follows it.
		assertEquals("w2", eval("{x := //w} $x[2]"));
		assertEquals("5.0", eval("{x := count(//w)} $x + 1"));
		// A later binding can use an earlier one: $a is s2 and $b is its first w.
		assertEquals("w3", eval("{a := s[2]}{b := ($a/w[1])} $b"));
		// a path in a predicate that an earlier predicate of its own emptied keeps the outer position
		assertEquals("w2 w4", eval("s/w[text()[false()][1] or position() = 2]"));
	}

	@Test
	public void functionsOfEachLibrary() {
		assertEquals("4.0", eval("count(//w)"));
		assertEquals("17.0", eval("sum(//w/@n)"));
		// round(-2.5) gives -2.0, since halves round toward positive infinity.
		assertEquals("3.0 -2.0 2.0 3.0", eval("round(2.5)") + " " + eval("round(-2.5)") + " "
				+ eval("floor(2.5)") + " " + eval("ceiling(2.1)"));
		// Subtraction groups to the left: 10 - 2 - 3 is 5.
		assertEquals("7.0 1.0 3.5 -3.0 5.0", eval("1 + 2 * 3") + " " + eval("7 mod 3") + " "
				+ eval("7 div 2") + " " + eval("-3") + " " + eval("10 - 2 - 3"));
		// Dividing by zero gives an infinity, not an error.
		assertEquals("1.5 -Infinity", eval(".5 + 1") + " " + eval("string(-1 div 0)"));
		assertEquals("Thecat!", eval("concat(//w[1], //w[2], \"!\")"));
		assertEquals("true false", eval("contains(\"abc\", \"b\")") + " " + eval("starts-with(s, \"x\")"));
		assertEquals("234 a b ABC", eval("substring(\"12345\", 2, 3)") + " "
				+ eval("normalize-space(\"  a   b \")") + " " + eval("translate(\"abc\", \"abc\", \"ABC\")"));
		assertEquals("a b", eval("normalize-space(\"a\r\n b\")"));
		// e is not attached to the tree, and string(.) joins only its text children, skipping the
		// comment, to give "ac".
		Element e = root.getOwnerDocument().createElement("e");
		e.appendChild(root.getOwnerDocument().createTextNode("a"));
		e.appendChild(root.getOwnerDocument().createComment("b"));
		e.appendChild(root.getOwnerDocument().createTextNode("c"));
		assertEquals("ac", MainXPath.processXPathCanonical("string(.)", e).getTarget());
		assertEquals("w s", eval("name(//w[2])") + " " + eval("local-name(s)"));
		assertEquals("false false", eval("not(true())") + " " + eval("boolean(//x)"));
		// max and min return numbers, so they print as "7.0" and "2.0", while highest returns the
		// node and prints "7".
		assertEquals("7.0 2.0 7 4.0", eval("math:max(//w/@n)") + " " + eval("math:min(//w/@n)") + " "
				+ eval("math:highest(//w/@n)") + " " + eval("math:sqrt(16)"));
		assertEquals("w1 w3", eval("set:difference(//w, //w[@n > 4])"));
		assertEquals("w4 w3 w2 w1", eval("set:reverse(//w)"));
		assertEquals("w1 w2", eval("set:leading(//w, //w[@id=\"w3\"])"));
		assertEquals("true", eval("set:has-same-node(//w, s/w[1])"));
		assertEquals("ABC The-cat-sat-down true", eval("str:to-upper-case(\"abc\")") + " "
				+ eval("str:concat(//w, \"-\")") + " " + eval("ends-with(\"hello\", \"lo\")"));
		assertEquals("w1", eval("set:eval(\"//w[1]\")"));
	}

	@Test
	public void malformedExpressionsThrow() {
		// Each row is an expression and the exact message its ParseException must carry.
		String[][] bad = {
			{"//w[", "Invalid Predicates List \"[\" !"},
			{"//w[@n >]", "Invalid relational expression. Missing right operand for \">\"!"},
			{"foo(1)", "Unknown function 'foo'!"},
			{"count(1, 2)", "Function 'count' expects 1 argument(s), found 2!"},
			{"count(\"a\")", "Argument 1 of function 'count' must be a node-set!"},
			{"$nothing/w", "Variable 'nothing' not defined!"},
			{"{x := 1} $x/w", "Incompatible Context: $x and /w"},
			{"count(//w)/s", "Incompatible Context: count(//w) and /s"},
			{"//w | 1", "An operand in Union Expression does not produce a node-set."},
			{"concat(\"a", "Quotation is not closed!"},
			{"concat(\"a^", "Quotation is not closed!"},
			{"//w[= 1]", "Invalid equality expression. Missing left operand for \"=\"!"},
			{"//w/text(2, \"cat\")/s", "This XPath Expression selects 0 nodes for any context!"},
			{"bogus::w", "Invalid Axis Name \"bogus\" !"},
			{"(//w", "Expected ')' in (//w!"},
		};
		for (int i = 0; i < bad.length; i++) {
			final String xp = bad[i][0];
			// The expression is passed as the failure message so a failing row names itself.
			ParseException e = assertThrows(ParseException.class, () -> MainXPath.processXPathCanonical(xp, root), xp);
			assertEquals(bad[i][1], e.getMessage(), xp);
		}
		// a node-set is required where the caller needs one
		assertThrows(ParseException.class, () -> MainXPath.processXPath("count(//w)", root));
	}
}
