/*
 * Condition that holds when a stored constraint query reports no unsatisfied constraint on a
 * document. The constructor loads the query by its combined corpus-and-name string, builds a
 * ConstraintsProcessor from it, records a bracketed list of its entries for getDescription, and
 * switches the processor to conditional use. check then runs that same processor on each document,
 * so the processor's not-satisfied flag is shared state that must be cleared before every run.
 */
package clark.multiApply.multitool.conditions;

import clark.constraints.ConstraintGroup;
import clark.constraints.ConstraintsProcessor;
import clark.constraints.ValueConstraint;
import clark.constraints.ValueConstraintsManagerDialog;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.memory.DOMInfo;
import clark.multiApply.multitool.Condition;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Class implementing the condition type "value constraint"  
 * the condition fails if at least one constraint is *not* satisfied 
 */
public class ValueConstraintCondition extends AbstractCondition {

	String corpusAndQueryName;
	String constList;
	private ConstraintsProcessor processor;
	
	public ValueConstraintCondition(String nameOfTheQuery) throws Exception {
		corpusAndQueryName = nameOfTheQuery;

		// load the query document
		Document queryDoc = null;
		try {
			String[] splitCorpusAndQuery = DocumentUtils.splitCorpusAndDoc(corpusAndQueryName);
			DOMInfo dom = DocumentManager.getManager().loadDocByDescription(splitCorpusAndQuery[0], splitCorpusAndQuery[1]);
			if (dom == null) {
				// A missing document is reported through the same catch as a failing lookup, so
				// both messages name the query.
				throw new Exception();
			}
			queryDoc = dom.root;
		} catch (Exception e) {
			throw new Exception("Unable to load the conditional query '" + 
					corpusAndQueryName + "'!\n" + e.getMessage());
		}

		try {
			processor = new ConstraintsProcessor(queryDoc);
		} catch (Exception ex) {
			throw new Exception("Error during parsing the conditional query '" + 
					corpusAndQueryName + "'!\n" + ex.getMessage());
		}
		
		// creates a string indicating the list of constraints involved in the condition
		constList = "[";
		for (int i = 0; i < processor.getEntries().size(); i++) {
			// A single constraint contributes its name and any other entry its toString text; for
			// two entries named a and b the result is [a, b].
			if (processor.getEntries().get(i) instanceof ValueConstraint) {
				constList += ((ValueConstraint)processor.getEntries().get(i)).getName();
			 } else {
				 constList += processor.getEntries().get(i).toString();
			 }
			
			if (i < processor.getEntries().size() - 1) {
				constList += ", ";
			} else {
				constList += ']';
			}
		}

		processor.setConditionalUse();
	}

	@Override
	public boolean check(Document doc, String target) {
		HashSet<ValueConstraint> prevConstrStatus = new HashSet<ValueConstraint>();
		
		Vector entries = processor.getEntries();

		ValueConstraintsManagerDialog manager = new ValueConstraintsManagerDialog(true);

		// temporarily enable skipped constraints, remembering them to restore afterwards
		for (int i = 0; i < entries.size(); i++) {
			Object entry = entries.get(i);

			if (entry instanceof ValueConstraint) {
				ValueConstraint constr = (ValueConstraint) entry;
				
				// The switched constraints are collected so that exactly these, and no others, are
				// set back to 201 after the run.
				if (constr.getExecMode() == 201) {
					prevConstrStatus.add(constr);
					constr.setExecMode((short) 200);
				}
			} else {
				// Any entry that is not a single constraint is treated as a group, whose members
				// are looked up by name in the group's corpus.
				ConstraintGroup group = (ConstraintGroup) entry;
				String corpusName = group.getCorpusName();
				Vector consts = group.constNames;

				for (int j = 0; j < consts.size(); j++) {
					ValueConstraint constr = manager.getConstForApply(corpusName, (String)consts.get(j));
					
					if (constr.getExecMode() == 201) {
						prevConstrStatus.add(constr);
						constr.setExecMode((short) 200);
					}
				}
			}
		}
		
		String errorMessage = null;
		boolean notSatisfied = false;
		try {
			// The processor keeps its not-satisfied flag between runs, so it is cleared first;
			// otherwise a failure on one document would carry over to the next.
			processor.resetNotSatisfiedFound();
			processor.processDoc(doc, "", target);
			
			notSatisfied = processor.isNotSatisfiedFound();
		} catch (Exception e) {
			errorMessage = e.getMessage(); 
		} 
		
		Iterator<ValueConstraint> iter = prevConstrStatus.iterator();
		while (iter.hasNext()) {
			iter.next().setExecMode((short) 201);
		}
		
		if (errorMessage != null) {
			// An Error is thrown rather than an Exception, so callers of check need not declare or
			// catch it.
			throw new Error("Error in evaluating condition query '" + corpusAndQueryName + "'!\n" +
					errorMessage);
		}
		
		return ! notSatisfied;
	}

	
	@Override
	public byte getType() {
		return Condition.VAL_CONSTRAINT_COND;
	}


	@Override
	public String getName() {
		return corpusAndQueryName;
	}

	@Override
	public String getDescription() {
		return constList;
	}

	@Override
	public Element toDOM(Element elem) {
		Element condNode = super.toDOM(elem);

		condNode.setAttribute("type", CondUtils.encodeType(Condition.VAL_CONSTRAINT_COND));
		condNode.setAttribute("name", corpusAndQueryName);
		
		return condNode;
	}
}
