/*
 * Condition that evaluates a compiled XPath expression against a document's root element and
 * reduces the result to true or false. The expression is compiled once in the constructor and
 * reused by every check.
 */
package clark.multiApply.multitool.conditions;

import clark.multiApply.multitool.Condition;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.xpath.AtomicObject;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.util.LinkedList;

/**
 * Class implementing an XPath condition
 */
public class XPathCondition extends AbstractCondition {

	String xpath;
	GeneralNode parsed;

	public XPathCondition(String xpath) {
		this.xpath = xpath;

		// Compiling here means a malformed expression fails at construction rather than at the
		// first check.
		parsed = MainXPath.compile(xpath);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean check(Document target, String name) {
		AtomicObject resultObj = parsed.eval(target.getDocumentElement());
		
		boolean result = false;
		// result types: 1 = node set, 2 = boolean, 3 = number, otherwise string
		switch (resultObj.getType()) {
		case 1:
			result = ((LinkedList<Object>) resultObj.getTarget()).size() > 0;
			break;
		case 2:
			result = (Boolean) resultObj.getTarget();
			break;
		case 3:
			double resultNum = (Double) resultObj.getTarget();
			// Zero and negative numbers give false; for example, 0.5 passes and -1 does not.
			result = resultNum > 0;
			break;
		default:
			// Any other result type is taken as text and counts as true when non-empty.
			String resultStr = resultObj.getTarget().toString();
			result = resultStr.length() > 0;
		}
		
		return result;
	}

	@Override
	public byte getType() {
		return Condition.XPATH_COND;
	}


	@Override
	public String getName() {
		return "[XPATH]";
	}

	@Override
	public String getDescription() {
		return xpath;
	}

	@Override
	public Element toDOM(Element elem) {
		Element condNode = super.toDOM(elem);
		
		condNode.setAttribute("type", CondUtils.encodeType(Condition.XPATH_COND));
		condNode.setAttribute("xpath", xpath);
		
		return condNode;
	}

}
