/*
 * Turns a condition element from a saved configuration into a Condition object, and translates
 * between condition type names and their byte codes. createCondition relies on decodeType, while
 * the condition classes write their type attribute with encodeType, so the two mappings must stay
 * mirror images.
 */
package clark.multiApply.multitool.conditions;

import clark.multiApply.multitool.Condition;
import clark.w3c.dom.Element;
import clark.xpath.MainXPath;

/**
 * Utility methods for handling action conditions 
 * This class is also responsible for loading conditions from XML
 */
public class CondUtils {

	/*
	 * returns a condition based on an XML descriptor
	 */
	public static Condition createCondition(Element condElement) throws Exception {
		String condType = condElement.getAttribute("type");
		// An unknown name yields -1, which matches no case below and so ends in the default
		// branch's exception.
		byte condTypeCode = decodeType(condType);

		Condition cond = null;
		
		// Only the xpath and val_const types are built here; re_const and num_const decode to
		// valid codes but still reach the default branch and throw.
		switch (condTypeCode) {
		case Condition.XPATH_COND:
			String xpath = condElement.getAttribute("xpath");
			
			try {
				// Compiling first turns a parse failure into a message naming the condition,
				// before XPathCondition compiles the same text again.
				MainXPath.compile(xpath);
			} catch (Exception e) {
				throw new Exception("Invalid Condition expression:\n" + e.getMessage());
			}

			cond = new XPathCondition(xpath);
			break;
		case Condition.VAL_CONSTRAINT_COND:
			String firstConstraintQueryName = condElement.getAttribute("name");
			if (firstConstraintQueryName.trim().length() == 0) {
				throw new Exception("Invalid Condition: no constraint query specified!");					
			}

			cond = new ValueConstraintCondition(firstConstraintQueryName);
			break;
		default:
			throw new Exception("Invalid Condition: unsupported condition type \"" + condType + "\"!");
		}

		cond.setCutEnabled(condElement.getAttribute("cut").equals("y"));
		
		// The path and overwrite mode are read only when a save document name is present; an empty
		// savedoc leaves the path null and overwrite off.
		if (condElement.getAttribute("savedoc").length() > 0) {
			cond.setSaveDocName(condElement.getAttribute("savedoc"));

			if (condElement.getAttribute("savepath").length() > 0) {
				cond.setSavePath(condElement.getAttribute("savepath"));
			}

			cond.setOverwriteMode(condElement.getAttribute("saveover").equals("y"));
		}

		return cond;
	}

	/*
	 * Maps a condition type name to its type code
	 */
	public static byte decodeType(String typeStr) {
		if (typeStr.equals("xpath"))
			return Condition.XPATH_COND;
		else if (typeStr.equals("val_const"))
			return Condition.VAL_CONSTRAINT_COND;
		else if (typeStr.equals("re_const"))
			return Condition.RE_CONSTRAINT_COND;
		else if (typeStr.equals("num_const"))
			return Condition.NUM_CONSTRAINT_COND;
		else
			return -1;
	}

	/*
	 * Maps a condition type code to its type name
	 */
	public static String encodeType(byte type) {
		switch (type) {
		case Condition.XPATH_COND: return "xpath";
		case Condition.VAL_CONSTRAINT_COND: return "val_const";
		case Condition.RE_CONSTRAINT_COND: return "re_const";
		case Condition.NUM_CONSTRAINT_COND: return "num_const";
		default: return "";
		}
	}
}
