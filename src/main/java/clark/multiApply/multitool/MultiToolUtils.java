package clark.multiApply.multitool;

import java.util.HashMap;
import java.util.Vector;

/**
 * Label handling of the MultiQuery tools. Labels are local to the MultiQuery document that
 * defines them, so an included MultiQuery may reuse the labels of its includer.
 */
public class MultiToolUtils {

	private static final String BREAK = "<break>";

	/**
	 * Makes labels and control targets unique per document: each becomes "#group:label", where
	 * the group number (vectors[4]) tells the loaded document. idConversion maps every new label
	 * back to the text the user wrote. vectors[2] holds the steps, vectors[3] their labels.
	 */
	public static void normalizeLabels(Vector[] vectors, HashMap idConversion) {
		Vector steps = vectors[2];
		Vector labels = vectors[3];
		Vector groups = vectors[4];
		for (int i = 0; i < labels.size(); i++) {
			Object group = groups.get(i);
			String label = (String) labels.get(i);
			if (label != null && label.trim().length() > 0) {
				String symbol = encode(group, label.trim());
				idConversion.put(symbol, label.trim());
				labels.set(i, symbol);
			}
			if (steps.get(i) instanceof Control) {
				Control control = (Control) steps.get(i);
				if (control.type == 0 || control.target == null)
					continue;
				String target = control.target.trim();
				if (target.length() > 0 && !target.equals(BREAK))
					control.target = encode(group, target);
				else
					control.target = target;
			}
		}
	}

	/** Throws if a label is "&lt;break&gt;" or is given to more than one step. */
	public static void checkLabels(Vector labels) throws Exception {
		for (int i = 0; i < labels.size(); i++) {
			String label = (String) labels.get(i);
			if (label == null || label.trim().length() == 0)
				continue;
			if (label.equals(BREAK))
				throw new Exception("'" + BREAK + "' can not be used as a label!");
			if (labels.indexOf(label) != i)
				throw new Exception("The label '" + plain(label) + "' is used more than once!");
		}
	}

	/**
	 * Throws if the target of a control among steps is neither "&lt;break&gt;" nor one of the
	 * labels. Controls without a target (an included MultiQuery, DELETE) are not checked.
	 */
	public static void checkControlsTarget(Vector steps, Vector labels) throws Exception {
		for (int i = 0; i < steps.size(); i++) {
			if (!(steps.get(i) instanceof Control))
				continue;
			Control control = (Control) steps.get(i);
			String target = control.target;
			if (control.type == 0 || target == null || target.trim().length() == 0 || target.equals(BREAK))
				continue;
			if (!labels.contains(target))
				throw new Exception("The target label '" + plain(target) + "' of the control in row "
						+ (i + 1) + " is not found!");
		}
	}

	private static String encode(Object group, String label) {
		return "#" + group + ":" + label;
	}

	/** The label as the user wrote it, without what encode added. */
	private static String plain(String label) {
		int colon = label.indexOf(':');
		if (label.startsWith("#") && colon > 0)
			return label.substring(colon + 1);
		return label;
	}
}
