package clark.constraints;

import clark.common.DOMUtils;
import clark.editor.ClarkEditor;
import clark.tokenizer.ClarkFilter;
import clark.tokenizer.Toke;
import clark.tokenizer.TokeUtils;
import clark.tokenizer.Tokenizer;
import clark.validator.Errors;
import clark.validator.Validator;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;
import clark.xpath.lib.SetsLib;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Checks that every child of each target element, after tokenizing and filtering, equals one of
 * the values allowed by the constraint; the order and the number of repeats of children are not
 * checked.
 */
public class AllChildrenConstrainer {



	/**
	 * Applies every All Children constraint of the corpus to one document and returns the failing
	 * nodes passed through SetsLib.set_order. Earlier constraint errors are cleared first, so the
	 * error set holds only this run's results.
	 */
	public static LinkedList applyAllChildrenConstraints(String corpusName, Long docToApply, String dtdSystemID) {

		// 4 selects the All Children constraints
		Vector consts = (new ValueConstraintsManagerDialog(true)).getConstsForApply(corpusName, 4);

		// With no constraints, the existing errors are left as they are and nothing is published.
		if (consts == null || consts.size() == 0) return new LinkedList();

		Errors errors = ClarkEditor.MEMORY.getDocumentErrors(docToApply);
		errors.clearConstraintErrors();
		Element rootEl = ClarkEditor.MEMORY.getDocument(docToApply).getDocumentElement();

		LinkedList errNodes = new LinkedList();
		for (int i = 0; i < consts.size(); i++) {
			ValueConstraint tmpVC = (ValueConstraint) consts.get(i);

			LinkedList tmp = new LinkedList();
			// stopAtFirst is false so that every failing target is collected and reported, not
			// just the first.
			applyAllChildrenConstraint(tmpVC, rootEl, dtdSystemID, tmp, false);

			for (ListIterator it = tmp.listIterator(); it.hasNext(); ) {

				Node bad = (Node) it.next();
				errNodes.add(bad);
				errors.putConstraintError(bad,"The constraint '"+tmpVC.getName()+"' of type All Children is NOT satisfied for "+bad.getNodeName());

			}

		}

		// Published once, after all constraints, so the complete set is pushed in a single call.
		Validator.publishNewErrors(errors);

		return SetsLib.set_order(errNodes);

	}


	//check all  children constraints if their x-paths are against the document tree and report errors where they should be reported

	public static boolean applyAllChildrenConstraint(ValueConstraint tmpVC, Element rootEl,  String dtdSystemID, LinkedList errNodes, boolean stopAtFirst) {

		// Returns false only when stopAtFirst is set and a target fails. Every early exit (bad
		// target query, no targets, no source) returns true without adding nodes. Failing targets
		// are appended to the caller's errNodes.
		LinkedList targets;
		try {
			// the target xpath can point to multiple elements - we need to iterate through all of them
			targets = MainXPath.processXPath(tmpVC.getTargetXPath(), rootEl);
		} catch (ParseException pe) {
			return true;
			// parse exception here - so the query is filtered out.
		}

		if (targets.size() == 0) return true;

		LinkedList source = null;
		GeneralNode gnSource = null;

		// source type 100 is a relative xpath, evaluated per target
		if (tmpVC.getSourceType() != 100) {
			source = ConstraintDataUtils.calculateStaticSource(rootEl.getOwnerDocument(),tmpVC,dtdSystemID);
			if (source == null) return true;
		} else {
			// Compiled once here and then evaluated against each target inside the loop.
			gnSource = MainXPath.compile(tmpVC.getSourceExpr());
		}

		for (ListIterator it = targets.listIterator(); it.hasNext(); ) {

			Node doc = (Node) it.next();

			// only element nodes are checked
			if (doc.getNodeType() != Node.ELEMENT_NODE) continue;

			if (tmpVC.getSourceType() == 100) {
				source = ConstraintDataUtils.calculateRelativeSource(doc, gnSource, tmpVC, dtdSystemID);
				if (source == null) return true;
			}


			// list of allowable values for the given constraint was obtained. Now, check if the document element satisfies the constraints
			// document element list is created:

			Tokenizer tokenizer = null;
			if (tmpVC.getTokenizer() != null) {
				tokenizer = ClarkEditor.MEMORY.getTokenizer(tmpVC.getTokenizer());
				// Falls back to the DTD tokenizer for this element when the named tokenizer is not
				// found.
				if (tokenizer == null) tokenizer = ClarkEditor.MEMORY.getDTDTokenizerForElement(dtdSystemID, doc.getNodeName());
			}

			ClarkFilter filter = null;
			if (tmpVC.getFilter() != null) {
				filter = ClarkEditor.MEMORY.getFilter(tmpVC.getFilter());
			}


			List docList = TokeUtils.tokenizeList(DOMUtils.pickChildren(doc), tokenizer, filter, false);


			// An element with no children gives an empty list and so always passes.
			if (!checkSublist(source,docList)) {
				errNodes.add(doc);
				if (stopAtFirst) {
					return false;
				}
			}

		}

		return true;

	}

// determines if each element of SUBLIST is contained in BASE. EVEN NODES ARE COMPARED BY NODE NAMES, NOT CONTENTS.
	public static boolean checkSublist(List base, List sublist) {

		// Returns true for an empty sublist. A non-empty sublist fails against an empty base. A
		// value may repeat in the sublist while appearing only once in the base: base [a, b] with
		// children [a, a, b] passes, and [a, c] fails at c. Items that are not Nodes are cast to
		// Toke.
		for (ListIterator it = sublist.listIterator(); it.hasNext(); ) {
			Object obj = it.next();
			boolean matches = false;
			if (obj instanceof Node) {

				for (ListIterator itBase = base.listIterator(); itBase.hasNext(); ) {
					Object objBase = itBase.next();
					if (objBase instanceof Node) {
						if (((Node) objBase).getNodeName().equals(((Node) obj).getNodeName())) {
							matches = true;
							break;
						}
					}
				}

				if (!matches) return false;

			} else {

				for (ListIterator itBase = base.listIterator(); itBase.hasNext(); ) {
					Object objBase = itBase.next();
					if (objBase instanceof Toke) {
						if (((Toke) objBase).getValue().equals((((Toke) obj).getValue()))) {
							matches = true;
							break;
						}
					}
				}


				if (!matches) return false;

			}
		}

		return true;

	}


}
