package clark.constraints;

import clark.common.ClarkDialog;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.editor.undo.UndoEntry;
import clark.editor.undo.UndoManager;
import clark.internalFiles.DocumentManager;
import clark.tokenizer.Toke;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.Text;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Applies value constraints to the current document with the user: for every target whose value
 * does not meet its constraint, a ConstraintsChoiceDialog offers the constraint's sources, and
 * the chosen one (or another value the user types) is inserted: as the new parent (parent
 * constraints), as a child (children constraints) or as the attribute value (attribute
 * constraints).
 */
public class Constrainer implements ActionListener {
	/** Help texts of the choices of the current constraint by value, or null. */
	public Hashtable helpTable;

	private String dtdName;
	private ConstraintsChoiceDialog dialog;
	// the command that closed the dialog
	private String decision;
	private boolean applied = false;
	private UndoManager undo;
	private XMLTreeModelZ model;

	public Constrainer(String dtdName) {
		this.dtdName = dtdName;
		model = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
	}

	/**
	 * Applies the constraint to the targets its XPath selects in each of the nodes.
	 * @param knownTarget true offers "Next Target" to skip one target, false "Next Constraint"
	 * @return false if the application must stop: the user closed the dialog, or the
	 *         constraint has no source
	 */
	public boolean applyValueConstraint(LinkedList selNodes, ValueConstraint constraint, boolean knownTarget) {
		boolean go = applyConstraint(selNodes, constraint, knownTarget);
		finish();
		return go;
	}

	/**
	 * Applies the constraints, in turn, to every element the context XPath selects in the nodes.
	 * @return false if the user closed the dialog
	 */
	public boolean applyGroup(String contextXPath, Vector constraints, LinkedList selNodes) {
		for (ListIterator it = selNodes.listIterator(); it.hasNext(); ) {
			LinkedList contexts = MainXPath.processXPath(contextXPath, (Node) it.next());
			for (ListIterator ci = contexts.listIterator(); ci.hasNext(); ) {
				Node context = (Node) ci.next();
				if (context.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				LinkedList one = new LinkedList();
				one.add(context);
				for (int i = 0; i < constraints.size(); i++) {
					if (!applyConstraint(one, (ValueConstraint) constraints.get(i), true)
							&& "Close".equals(decision)) {
						finish();
						return false;
					}
				}
			}
		}
		finish();
		return true;
	}

	/** True if a value was inserted. */
	public boolean isConstraintApplied() {
		return applied;
	}

	/** The buttons of the dialog: each closes it and is handled by the waiting application. */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equals("comboBoxChanged")) {
			if (dialog != null && dialog.choicesBox.isEnabled() && dialog.choicesBox.getSelectedItem() != null) {
				dialog.forceSelectionChanged();
			}
			return;
		}
		decision = cmd;
		if (dialog != null) {
			dialog.setVisible(false);
		}
	}

	private boolean applyConstraint(LinkedList selNodes, ValueConstraint constraint, boolean knownTarget) {
		decision = null;
		if (constraint.getConstraintType() == ValueConstraint.ALL_CHILDREN || selNodes.size() == 0) {
			return true;
		}
		loadHelp(constraint);
		Document doc = ((Node) selNodes.getFirst()).getOwnerDocument();
		LinkedList staticSources = null;
		GeneralNode sourceExpr = null;
		if (constraint.getSourceType() != ValueConstraint.LOCAL_DOC) {
			staticSources = ConstraintDataUtils.calculateStaticSource(doc, constraint, dtdName);
			if (staticSources == null) {
				return false;
			}
		} else {
			sourceExpr = MainXPath.compile(constraint.getSourceExpr());
		}
		for (ListIterator it = selNodes.listIterator(); it.hasNext(); ) {
			LinkedList targets = MainXPath.processXPath(constraint.getTargetXPath(), (Node) it.next());
			ConstraintUtils.filterTargets(targets, constraint.getConstraintType());
			for (ListIterator ti = targets.listIterator(); ti.hasNext(); ) {
				Node target = (Node) ti.next();
				if (target.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				LinkedList sources = (staticSources != null) ? staticSources
						: ConstraintDataUtils.calculateRelativeSource(target, sourceExpr, constraint, dtdName);
				if (sources == null || sources.size() == 0) {
					continue;
				}
				LinkedList existing = ConstraintDataUtils.tokenizeNodes(
						ConstraintUtils.retainExistingData(target, constraint), dtdName, constraint, true);
				if (!constraint.skipIntersectCheck && ConstraintUtils.checkForIntersection(existing, sources)) {
					continue;
				}
				String answer = ask((Element) target, sources.toArray(), constraint, knownTarget);
				if (answer.equals("Close")) {
					return false;
				}
				if (answer.equals("Next Constraint")) {
					return true;
				}
				if (answer.equals("OK")) {
					insert((Element) target, constraint, dialog.choicesBox.getSelectedItem());
				} else if (answer.equals("Set Other Item")) {
					String value = new ClarkDialog(dialog, "Set Other Item").showDialog("Value for '" + target.getNodeName() + "' :");
					if (value != null && value.trim().length() > 0) {
						insert((Element) target, constraint, (constraint.getConstraintType() == ValueConstraint.PARENT)
								? (Object) doc.createElement(value.trim()) : new Toke(Toke.UNKNOWN, value.trim()));
					}
				}
			}
		}
		return true;
	}

	/** Shows the choices for the target and waits for the user's command. */
	private String ask(Element target, Object[] choices, ValueConstraint constraint, boolean knownTarget) {
		Object current = null;
		if (constraint.getConstraintType() == ValueConstraint.PARENT) {
			current = target.getParentNode();
		} else if (constraint.getConstraintType() == ValueConstraint.SOME_ATTRIBUTES
				&& target.getAttribute(constraint.getTargetAttr()).length() > 0) {
			current = new Toke(Toke.UNKNOWN, target.getAttribute(constraint.getTargetAttr()));
		}
		model.selectNode(target, false);
		if (dialog == null) {
			dialog = new ConstraintsChoiceDialog(this, choices, constraint.getName(), current, constraint, knownTarget);
		} else {
			dialog.setDialogData(choices, constraint.getName(), current, constraint, knownTarget);
		}
		decision = "Close";
		dialog.setVisible(true);
		return decision;
	}

	/** Inserts the value into the target as the constraint's type says, with undo. */
	private void insert(Element target, ValueConstraint constraint, Object value) {
		if (value == null) {
			return;
		}
		int type = constraint.getConstraintType();
		Node changed = (type == ValueConstraint.PARENT) ? target.getParentNode() : target;
		if (undo == null) {
			undo = ClarkEditor.MEMORY.getDocumentUndo(ClarkEditor.MEMORY.getCurrent());
		}
		undo.putEvent(UndoEntry.REPLACE, changed);
		if (type == ValueConstraint.PARENT) {
			Element parent = (Element) ((Node) value).cloneNode(false);
			changed.replaceChild(parent, target);
			parent.appendChild(target);
		} else if (type == ValueConstraint.SOME_ATTRIBUTES) {
			target.setAttribute(constraint.getTargetAttr(), ((Toke) value).getValue());
		} else if (value instanceof Toke) {
			String text = ((Toke) value).getRealVal();
			Node last = target.getLastChild();
			if (last != null && last.getNodeType() == Node.TEXT_NODE) {
				((Text) last).appendData(constraint.sep + text);
			} else {
				target.appendChild(target.getOwnerDocument().createTextNode(text));
			}
		} else {
			Node copy = ((Node) value).cloneNode(true);
			int count = target.getChildNodes().getLength();
			if (constraint.insPos < 1 || constraint.insPos > count) {
				target.appendChild(copy);
			} else {
				target.insertBefore(copy, target.getChildNodes().item(constraint.insPos - 1));
			}
		}
		applied = true;
		Node parent = changed.getParentNode();
		model.replaceNodeWithoutValidation(changed, parent, model.getIndexOfChild(parent, changed));
	}

	/**
	 * Reads the help document of the constraint: every element with two or more element
	 * children gives the help (the text of the second child) of a value (the text of the first).
	 */
	private void loadHelp(ValueConstraint constraint) {
		helpTable = null;
		if (constraint.corpusAndHelpDoc == null) {
			return;
		}
		try {
			Element root = DocumentManager.getManager().loadDocByDescription(
					constraint.getHelpDocCorpusName(), constraint.getHelpDocName()).root.getDocumentElement();
			helpTable = new Hashtable();
			LinkedList elements = MainXPath.processXPath("descendant-or-self::*", root);
			for (ListIterator it = elements.listIterator(); it.hasNext(); ) {
				LinkedList children = MainXPath.processXPath("*", (Node) it.next());
				if (children.size() > 1) {
					String key = ConstraintUtils.getValue((Node) children.get(0));
					String help = ConstraintUtils.getValue((Node) children.get(1));
					if (key != null && help != null) {
						helpTable.put(key, help);
					}
				}
			}
		} catch (Exception e) {
			helpTable = null;
		}
	}

	private void finish() {
		if (dialog != null) {
			dialog.dispose();
			dialog = null;
		}
		if (applied && undo != null) {
			undo.undoCompleted();
			undo = null;
		}
		if (applied) {
			ClarkEditor.validateCurrent(false, false);
		}
	}
}
