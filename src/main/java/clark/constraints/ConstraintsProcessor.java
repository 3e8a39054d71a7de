package clark.constraints;

import clark.common.DOMUtils;
import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentUtils;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.MDefs;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.ConstraintsUndoEvent;
import clark.tokenizer.ClarkFilter;
import clark.tokenizer.Toke;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.Text;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

/**
 * The backtracking algorithm works as follows: If there are more than one entries 
 * in the source list, pick only the first one for changing the document. Remember 
 * the remaining source entries for future backtracking. In case of backtracking, 
 * pick the next value from the backtracking point from the above mentioned list and 
 * continue processing as in the case above. Thereby use only the list of remaining 
 * source entries from the backtracking point. 
 */
public class ConstraintsProcessor implements ClarkProcessor {
	/**
	 * Each element is either a ValueConstraint or a ConstraintGroup, in file order; entry
	 * positions are stored in undo events and backtracking points, so the order must not change
	 * after parsing.
	 */
	private Vector entries; // list of constraints and groups
	private Document resultDoc;							
	private String resultMessage;
	private Hashtable statistics;
	/**
	 * Static, so the counter is shared by all instances. It is reset before each constraint and
	 * counts calls to insertNewValue.
	 */
	private static int applCount = 0;	// number of constraint applications in a given constraint 
	private boolean needSave = false;	// modification indicator for saving the document
	private boolean isSilentMode = false;
	private ValueConstraintsManagerDialog constFileManager;
	private boolean undoRecording = false;							// is recording of the event history required
	private BacktrackStack backtrackStack;							// the stack of backtrackable events
	private ConstraintsUndoEvent undoEvent;		// the current undo event to accumulate information
	private boolean isConditionalApplication = false; 				// conditional application of the "if" constraints
	private boolean notSatisfiedFound = false;						// used for conditional application


	/**
	 * Constructor. Parameter must be the XML document of
	 * a constraint list. Internal representation of the constraints
	 * data is created immediately here with extensive checks on 
	 * the correctness of the data. 
	 * @param constDoc XML document with a list of constraints
	 * @throws Exception if the document contains erroneous data
	 */
	public ConstraintsProcessor(Document constDoc) throws Exception {
		// Must be created before parsing, because constraints and groups are resolved through this
		// manager.
		constFileManager = new ValueConstraintsManagerDialog(true);
		parseDOM(constDoc);
		// Both checks read the entries list, so they only run after parsing.
		checkGroups();
		checkConstraintsInternalData();
	} // constructor
	
	/**
	 * Parsing through DOM representation of the constraint
	 * list file, makes static checks of the syntax and converts 
	 * it into internal format 
	 * @param constDoc the constraints XML document
	 * @throws Exception if inconsistencies are found in the format 
	 * of the constraints
	 */
	public void parseDOM(Document constDoc) throws Exception {
		// Entries with no child or with a blank name are skipped silently. A name that cannot be
		// resolved throws, and so does a file with no usable entries.
		LinkedList entryElems = MainXPath.processXPath("/entry", constDoc.getDocumentElement());
		entries = new Vector();
		ListIterator entryElemIter = entryElems.listIterator();
		while (entryElemIter.hasNext()) {
			Element entryElem = (Element) entryElemIter.next();
			if (entryElem.getFirstChild() == null) {
				continue;
			}
			String constName = entryElem.getFirstChild().toString().trim();
			if (constName.length() == 0) {
				continue;
			}
			Object nextObj = null;
			if (entryElem.getAttribute("type").equals("group")) {
				nextObj = constFileManager.getConstGroupForApply(constName, true);
			} else {
				// The entry text carries the corpus and the constraint name. The corpus is copied
				// into the constraint because statistics keys and result lines are built from it.
				String[] constAttrs = DocumentUtils.splitCorpusAndConst(constName);
				String corpusName = constAttrs[0];
				String shortConstName = constAttrs[1];
				ValueConstraint constraint = constFileManager.getConstForApply(corpusName, shortConstName);
				if (constraint == null) {
					throw new Exception("Missing Constraint '" + constName+ "' in the system!");
				}
				constraint.setCorpusName(corpusName);
				nextObj = constraint;
			}
			entries.add(nextObj);
		}
		if (entries.size() == 0) {
			throw new Exception("No constraints/groups to apply!");
		}
	} // parseDOM()
	
	
	/**
	 * Check the referenced groups after parsing the constraint file.
	 * If the group contains referenced constraints/subgroups, they 
	 * must exist at the time of the group application.
	 */
	private void checkGroups() throws Exception {
		// Missing names are collected over all groups before throwing, e.g. "Group entries not
		// found: group 'g'( a b ) .".
		String errorMess = "";
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i) instanceof ConstraintGroup) {
				ConstraintGroup group = (ConstraintGroup) entries.get(i);
				String corpusName = group.getCorpusName();
				Vector constNames = group.constNames;
				String subMessage = "";
				for (int k = 0; k < constNames.size(); k++) {
					String constName = (String) constNames.get(k);
					if (constFileManager.getConstForApply(corpusName, constName) == null) {
						subMessage += " " + constName;
					}
				}
				if (subMessage.length() > 0) {
					errorMess += "group '" + ((ConstraintGroup) entries.get(i)).name + "'(" + subMessage + " ) ";
				}
			}
		}
		if (errorMess.length() > 0) {
			throw new Exception("Group entries not found: " + errorMess + ".");
		}
	} // checkGroups()

	
	/**
	 * This method only makes a call to check the internal data
	 * of every constraint in this constraint processor. If the data 
	 * is found inconsistent, an exception is thrown.
	 * @throws Exception if the internal data are inconsistent
	 */
	private void checkConstraintsInternalData() throws Exception {
		ListIterator iter = entries.listIterator();
		while (iter.hasNext()) {
			Object nextEntry = iter.next();
			if (nextEntry instanceof ValueConstraint) {
				((ValueConstraint) nextEntry).validateData();
			}
		}
	} // checkConstraintsInternalData()

	
	/**
	 * Apply the values of all loaded constraints to a document.
	 * @param resultDoc the document to apply constraints to
	 * @param firstStyleURL not used here
	 * @param dtdName the name of DTD to be used
	 * @return true, if the document was modified and needs saving
	 */
	public boolean processDoc(Document resultDoc, String firstStyleURL, String dtdName) { 
		// Statistics are created once and kept across documents, so counts add up over a multiple
		// apply. Only the message is reset.
		if (statistics == null) {
			statistics = new Hashtable();
		}
		resultMessage = "";
		return processDoc(resultDoc, firstStyleURL, dtdName, 0);
	}

	/**
	 * Apply the values of all loaded constraints to a document.
	 * @param resultDoc the document to apply constraints to
	 * @param firstStyleURL not used here
	 * @param dtdName the name of DTD to be used
	 * @param position the index of the first entry to apply
	 *	@return true, if the document was modified and needs saving
	 */
	public boolean processDoc(Document resultDoc, String firstStyleURL, String dtdName, int position) { 
		Element rootElem = resultDoc.getDocumentElement(); 
		Object entry;
		boolean mustStop = false; // multiple apply stop request 
		// Reset on every call, so after a backtrack the return value only reflects entries from
		// the resume position onward.
		needSave = false;	// modification indicator for saving the document
		for (int i = position; i < entries.size(); i++) {
			ClarkEditor.checkStop();
			entry = entries.get(i);
			if (entry instanceof ValueConstraint) {
				applCount = 0;
				ValueConstraint constraint = (ValueConstraint) entry;
				if (undoRecording) {
					// Flush the previous constraint's undo event before starting a new one. Events
					// without changes are never pushed, so each stack event covers one constraint
					// at one context.
					if (undoEvent != null && undoEvent.getChangesCount() > 0) {
						backtrackStack.addEvent(MDefs.DIALOG_CONSTRAINTS, undoEvent);
					}
					undoEvent = 
						new ConstraintsUndoEvent(constraint, null, 
								rootElem, statistics, i);
				}
				mustStop = applyConstraint(rootElem, constraint, dtdName, null);
				registerConstrAppl(constraint.getName(), constraint.getCorpusName(), null, applCount);
				if (applCount > 0) {	// there were applications, textual changes
					needSave = true;
				}
			} else { // constraint group
				mustStop = applyGroup(rootElem, (ConstraintGroup) entry, dtdName, i, null);
			}
			if (mustStop) { 
				break; // no more constraint application
			}
		}
		// The last constraint's event has no later constraint to flush it, so it is pushed here.
		if (undoRecording && undoEvent != null && undoEvent.getChangesCount() > 0) {
			backtrackStack.addEvent(MDefs.DIALOG_CONSTRAINTS, undoEvent);
		}
		this.resultDoc = resultDoc;
		resultMessage = makeResultMessage(statistics);
		return needSave;
	} // processDoc()

	
	public String getResultMessage() {
		return resultMessage;
	} // getResultMessage()

	
	public String getFinalResultMessage() {
		return resultMessage;
	} // getFinalResultMessage()

	
	public void setResultMode(int resultMode) {
	} // setResultMode()

	
	public void clearData() {
		if (entries != null) {
			entries.clear();
		}
		entries = null;
		resultDoc = null;
	} // clearData()

	
	/**
	 * Execute the current constraint on the set of document nodes.
	 * Do not support backtracking here and the stylesheet application.
	 * @param selNodes the nodes to apply the constraints to; if null or empty,
	 * the root element of the current document is used
	 * @return true if the constraint was applied at least once
	 */
	public boolean processCurrentDoc(LinkedList selNodes) {
		// Works on the editor's current document, not on a document passed in. Backtracking and
		// undo recording are not used.
		Long appId = ClarkEditor.MEMORY.getCurrent();
		if (selNodes == null) {
			selNodes = new LinkedList();
		}
		if (selNodes.size() == 0) {	// use the whole document as current tree
			selNodes.add(ClarkEditor.MEMORY.getDocument(appId).getDocumentElement());
		}
		boolean sourceFound = true;
		String dtdName = ClarkEditor.MEMORY.getDocumentDTDName(appId);
		Constrainer const1 = new Constrainer(dtdName);
		Object entry;
		for (int i = 0; i < entries.size(); i++) {
			entry = entries.get(i);
			if (entry instanceof ValueConstraint) {
				ValueConstraint constraint = (ValueConstraint) entry;
				if (constraint.getConstraintType() == 4) {	// all-children constraint
					continue; // cannot be applied to a set of nodes
				}
				sourceFound = const1.applyValueConstraint(selNodes, constraint, false);
			} else {
				ConstraintGroup group = (ConstraintGroup) entry;
				Vector constraints = new Vector();
				String corpusName = group.getCorpusName();
				Vector constNames = group.constNames;
				for (int k = 0; k < constNames.size(); k++) {
					String constName = (String) constNames.get(k);
					ValueConstraint vconst = constFileManager.getConstForApply(corpusName, constName);
					if (vconst != null) {
						constraints.add(vconst);
					}
				} 
				if (constraints.size() == 0) {
					continue;
				}
				sourceFound = const1.applyGroup(group.contextXPath, constraints, selNodes);
			}
			// Stops at the first entry for which no source was found.
			if (!sourceFound) {
				break;
			}
		}
		boolean movReq = const1.isConstraintApplied();
		if (movReq) {
			ClarkEditor.MEMORY.setCurrentModified(true);
		}
		return movReq;
	} // processCurrentDoc()
	
	
	public Document getResult() {
		// Ownership of the document passes to the caller. A second call returns null.
		Document resultDocCopy = resultDoc;
		resultDoc = null;
		return resultDocCopy;
	} // getResult()

	
	/**
	 * Process a constraint group
	 * @param xpathContext the nodeset to apply the group to 
	 * @param group the group to apply
	 * @param dtdName the current DTD name
	 *  @param position the position of the group in the list of constraints
	 * @param backPoint the current backtracking point, if this group is processed
	 * as a result of a backtracking action 
	 * @return true if the processing must stop, otherwise false
	 */
	private boolean applyGroup(Element xpathContext, 
							   ConstraintGroup group, 
							   String dtdName, 
							   int position,
							   ConstraintBacktrackingPoint backPoint) {
		LinkedList contextNodes = MainXPath.processXPath(group.contextXPath, xpathContext);
		Element backtrRoot = null;			// if this group is processed as a result of 
									// backtracking, this is the recovery root
		if (backPoint != null) {
			backtrRoot = backPoint.getRecoveryRoot();
		}
		String skipElemName = null;					
		if (backPoint != null) {			// constraint, from which processing must restart; 
			skipElemName = backPoint.getConstraint().getName();
		}

		ListIterator contNodesIter = contextNodes.listIterator();
		while (contNodesIter.hasNext()) {
			Node contextNode = (Node) contNodesIter.next();
			if (contextNode.getNodeType() != Node.ELEMENT_NODE) {	// element node
				continue;   // constraint contexts can only be application nodes themselves, not text 	
			}  
			// Context nodes are compared by identity, so nodes before the recovery root are
			// skipped, and processing resumes at that same node object.
			if (backtrRoot != null) {
				if (backtrRoot != contextNode) {	// we are in state restoration  mode
					continue;		// (up to the root)
				}
				backtrRoot = null;		// we have reached the skip root, continue 
								// with skipping all constraints up to the 
								// current one
			}
			String corpusName = group.getCorpusName();
			Vector constNames = group.constNames;
			for (int k = 0; k < constNames.size(); k++) {
				String constName = (String) constNames.get(k);
				// if a constraint root was given -> skip all until the 
				// root constraint is reached
				if (skipElemName != null) {
					if (constName.equals(skipElemName)) {
						skipElemName = null;	// root constraint is reached
					} 
					continue;
				}
				ValueConstraint gConst = constFileManager.getConstForApply(corpusName, constName);
				if (gConst == null) {
					continue;
				}
				// all children constraints must be ignored when applying a group
				if (gConst.getConstraintType() == 4) {
					continue; 
				}
				applCount = 0;
				if (undoRecording) {
					if (undoEvent != null && undoEvent.getChangesCount() > 0) {
						backtrackStack.addEvent(MDefs.DIALOG_CONSTRAINTS, undoEvent);
					}
					undoEvent = new ConstraintsUndoEvent(gConst, group.name, 
														 (Element) contextNode, 
														 statistics, position);
				}
				boolean mustStop = applyConstraint((Element) contextNode, gConst, dtdName, null);

				registerConstrAppl(gConst.getName(), gConst.getCorpusName(), group.name, applCount);
				if (applCount > 0) {	// there were applications
					// Inside a group, only exec mode 201 marks the document for saving. Standalone
					// constraints mark it on any application.
					if (gConst.getExecMode() == 201) {
						needSave = true;
					}
				}
				if (mustStop) {
					return true;
				}
			}
		}
		return false; // continue constraint application
	} // applyGroup()
	
	/**
	 * Apply one value constraint
	 * @param xpathContext Context node for the application of the value 
	 * constraint. Only for this node the Xpath expressions for target
	 * nodes must be evaluated.
	 * @param constraint Value constraint to be executed
	 * @param dtdName current document DTD name 
	 * @param resumeNode the specific node to be used for states skip
	 * @return true if the processing must stop; always false here
	 */
	private boolean applyConstraint(Element xpathContext, 
									ValueConstraint constraint, 
									String dtdName,
						  			Node resumeNode) {
		ClarkEditor.checkStop();	// check the thread kill status
		// All-children constraints never modify the tree here. In conditional mode they are only
		// checked, and a failure is recorded.
		if (constraint.getConstraintType() == 4) {
			// allChild may be checked separately and doesn't have to be processed from here
			if (isConditionalApplication) { // it was requested to check rather than apply
				boolean satisfied = AllChildrenConstrainer.applyAllChildrenConstraint(constraint, xpathContext,
																					dtdName, new LinkedList(), true);
				if (!satisfied) {	// if one allChildren is not satisfied, the condition fails
					notSatisfiedFound = true;
				}
			}
			return false;
		}
		LinkedList staticSourceList = null;	// for source list session constraint 
		GeneralNode sourceExprToks = null;	// compiled input XPath expression
		// Non-relative sources are computed once per application against the whole document. Null
		// aborts this constraint, and an empty list makes every target be skipped.
		if (constraint.getSourceType() != 100) {
			staticSourceList = ConstraintDataUtils.calculateStaticSource(xpathContext.getOwnerDocument(),
																		 constraint, dtdName);
			if (staticSourceList == null) { 
				return false; 
			}
		} else {	// if source is relative to the target
			// Compiled once here and evaluated per target in processSingleNode.
			sourceExprToks = MainXPath.compile(constraint.getSourceExpr());
		}
		LinkedList targetNodes = 
			MainXPath.processXPath(constraint.getTargetXPath(), xpathContext);
		ConstraintUtils.filterTargets(targetNodes, constraint.getConstraintType());
		if (targetNodes.size() == 0) {	// no targets to be processed
			return false;
		}
		ListIterator nextTargetNode = targetNodes.listIterator();
		while (nextTargetNode.hasNext()) {
			Node target = (Node) nextTargetNode.next();
			if (target.getNodeType() != Node.ELEMENT_NODE) {	// element node
				continue;
			}
			// In restoration mode, targets up to and including resumeNode are skipped. That target
			// already got its value in backtrack().
			if (resumeNode != null) {	// we are in restoration mode
				if (resumeNode == target) {	// we have reached the target node
					resumeNode = null;
				}
				continue; // this node requires no processing
			}
			if (staticSourceList != null && 
				staticSourceList.size() == 0) {
				continue;	// no sources are available; cannot proceed
			} 
			ClarkEditor.checkStop();	// check the thread kill status
			if (!processSingleNode((Element) target, staticSourceList, 
								   sourceExprToks, dtdName, constraint)) {
				// A false result stops the remaining targets of this constraint, but the caller
				// still sees false.
				return false; // interruption requested
			}
		} 
		return false;   // no interruptions	
	} // applyConstraint()
	
	private boolean processSingleNode(Element xpathContext2, LinkedList staticSourceList, 
		  					   		 GeneralNode sourceExprToks, String dtdName, ValueConstraint constraint) {
		LinkedList sources = null;
		if (constraint.getSourceType() == 100) { // must be recalculated relatively to 
			// a target for the current constraint
			sources = ConstraintDataUtils.calculateRelativeSource(xpathContext2, 
																  sourceExprToks, 
																  constraint, 
																  dtdName);
		} else {		// all constraints have the same source
			sources = staticSourceList;
		}
		if (sources == null || sources.size() == 0) {
			return true;		// continue
		}
		// Without undo recording, a target with several candidate sources is left unchanged,
		// because no backtracking point could record the alternatives. Conditional mode is exempt.
		if (!undoRecording && !isConditionalApplication && sources.size() > 1) {
			return true;		// disable source set constraints for the instant application mode
		}
		// tokenize the target nodes with retaining existing LC constraints, if necessary
		// this must happen for each node individually because of relative retaining possibilities 
		LinkedList targetList = ConstraintDataUtils.tokenizeNodes(
				ConstraintUtils.retainExistingData(xpathContext2, constraint), dtdName, constraint, true);
		// check retained elements / child elements for intersection with source elements 
		if (!constraint.skipIntersectCheck 
				&& ConstraintUtils.checkForIntersection(targetList, sources)) {
			return true;		// proceed with the next target
		}
		// In conditional mode nothing is inserted. Without skipIntersectCheck, reaching here means
		// no intersection, so the condition fails at once.
		if (isConditionalApplication) {
			if (constraint.skipIntersectCheck) {
				boolean intersects = ConstraintUtils.checkForIntersection(targetList, sources);
				if (!intersects) {
					notSatisfiedFound = true;
				}
				return intersects;
			}
			notSatisfiedFound = true;
			return false;
		}
		// Order matters. The pending changes are flushed first, then the point is pushed, then a
		// fresh event is opened. This puts the changes from the first value above the point, so
		// backtrack() rolls them back before it takes the next choice.
		if (undoRecording && sources.size() > 1) {
			if (undoEvent.getChangesCount() > 0) { 
				backtrackStack.addEvent(MDefs.DIALOG_CONSTRAINTS, undoEvent);
			}
			// after insertion of the first value, place a backtracking point
			ConstraintBacktrackingPoint backPoint = 
					new ConstraintBacktrackingPoint(constraint, undoEvent.getConstPosition(), 
							dtdName, 
							undoEvent.getRecoveryRoot(), 
							xpathContext2, sources);
			backtrackStack.addEvent(MDefs.DIALOG_CONSTRAINTS, backPoint);
			undoEvent = new 
				ConstraintsUndoEvent(constraint, undoEvent.getGroup(), 
							undoEvent.getRecoveryRoot(), 
							undoEvent.getStatistics(),
							undoEvent.getConstPosition());
		}
		// pick the first entry from the sources
		Object singleSource = sources.get(0);
		insertNewValue(xpathContext2, constraint, singleSource, dtdName);
		return true;
	} // processSingleNode()

	
	
	/**
	 * Insert the new value either in the DOM tree or in the statistics
	 * table, depending on the execution mode.
	 * @param node the target node for the new value 
	 * @param constraint the constraint being applied
	 * @param newValue the value to be inserted
	 * @param dtdName the current DTD name
	 */
	public void insertNewValue(Element node, ValueConstraint constraint, Object newValue, String dtdName) { 
		// Counted before the mode check, so exec mode 200 counts cases (reported as "not satisfied
		// cases") without touching the tree.
		applCount ++;
		if (constraint.getExecMode() == 200) {
			return;
		}
		switch (constraint.getConstraintType()) {
		// Wraps the target in a shallow copy of the source element: <w/> becomes <src><w/></src>.
		case 1 :
			Element copyElem = (Element) ((Element) newValue).cloneNode(false);
			node.getParentNode().replaceChild(copyElem, node);
			copyElem.appendChild(node); // now the copy is in the tree and contains the node
			if (undoRecording) {
				undoEvent.addEntryInsert(copyElem);
			}
			break;
		case 2 :
			insertInTarget(newValue, node, constraint, dtdName);
			break;
		case 8 :
			// Stays null when the attribute was absent, so the undo event can tell a new attribute
			// from a changed one.
			String oldVal = null;
			if (node.getAttributeNode(constraint.getTargetAttr()) != null) {
				oldVal = node.getAttribute(constraint.getTargetAttr());
			}
			node.setAttribute(constraint.getTargetAttr(), ((Toke) newValue).getValue());
			if (undoRecording) {
				undoEvent.addTextChange(node.getAttributeNode(constraint.getTargetAttr()), oldVal);
			}
			break;
		}
	} // insertNewValue()

	
	/**
	 * Inserts the new value into the target node, for item insertion
	 * constraints (type 2) only.
	 * @param newValue the value to be inserted
	 * @param node the target node
	 * @param constraint the constraint being applied
	 * @param dtdName the current DTD name
	 */
 	private void insertInTarget(Object newValue, Element node, 
			ValueConstraint constraint, String dtdName) {
		if (newValue instanceof Toke) {
			String val = ((Toke) newValue).getRealVal();
			LinkedList origChildren = DOMUtils.pickChildren(node);
			if (origChildren.size() != 0) {		// node contains children or original values
				// insPos counts from 1. Zero or negative means append at the end, joined with sep
				// when the last child is text.
				int ind = constraint.insPos - 1; 
				if (ind < 0) {			// insert at the end
					Node anchorNode = node.getLastChild();
					if (anchorNode.getNodeType() == Node.TEXT_NODE) {	// text node
						String oldData = anchorNode.toString();
						((Text) anchorNode).appendData(constraint.sep + val);
						if (undoRecording) {
							undoEvent.addTextChange(anchorNode, oldData);
						}
					} else {
						node.insertBefore(node.getOwnerDocument().createTextNode(val), 
									 anchorNode);
						if (undoRecording) { // now the new node is the preceding sibling
							undoEvent.addEntryInsert(anchorNode.getPreviousSibling());
						}
					}
					return;
				}
				// insert at a concrete position
				LinkedList children = 
					ConstraintDataUtils.tokenizeNodes(origChildren, dtdName, constraint, false);
				String filter = constraint.getFilter();
				ClarkFilter filterImpl = null;
				if (filter != null && filter.length() > 0) {
					filterImpl = ClarkEditor.MEMORY.getFilter(filter);
				}
				ListIterator iter = children.listIterator();
				int i;
				// pass through I elements and filter out what is not needed
				while (iter.hasNext() && ind != 0) {
					Object nextItem = iter.next();
					if (nextItem instanceof Toke && filterImpl != null 
							&& filterImpl.filterToken(((Toke) nextItem).getCat())) {
						continue;
					}		
					ind--;
				}
				Element anchorNode = null; // false target node
				i = 0;
				// find the last preceding word token 
				while (iter.hasPrevious()) { 
					Object prevItem = iter.previous();
					if (!(prevItem instanceof Toke)) {
						anchorNode = (Element) prevItem;
						break;
					}
					i += ((Toke) prevItem).getValue().length();
				}
				// An offset of 0 means the value goes before the text run. It is prefixed with sep
				// to an existing text node, or else added as a new node.
				if (i == 0) {
					// we are at the beginning of the field
					Node nextSibling = null;
					if (anchorNode != null) {	// insert after anchorNode
						if (anchorNode.getNextSibling() != null && 
							anchorNode.getNextSibling().getNodeType() == Node.TEXT_NODE) {
							nextSibling = anchorNode.getNextSibling();
						} 
						
					} else {		// special case: first word token
						if (node.getFirstChild().getNodeType() == Node.TEXT_NODE) {
							nextSibling = node.getFirstChild();
						}
					}
					if (nextSibling != null) {
						String oldData = nextSibling.toString();
						String newData = newValue + constraint.sep + oldData;
						((Text) nextSibling).setData(newData);
						if (undoRecording) {
							undoEvent.addTextChange(nextSibling, oldData);
						}
						return;
					} else {	// insert the new node
						Text newText = node.getOwnerDocument().createTextNode(val);
						if (anchorNode == null) {	// no preceding node: insert at the beginning
							node.insertBefore(newText, node.getFirstChild());
						} else if (anchorNode.getNextSibling() == null) {
							node.appendChild(newText);
						} else {
							node.insertBefore(newText, anchorNode.getNextSibling());
						} // insert after the previous node
						if (undoRecording) {
							undoEvent.addEntryInsert(newText);
						}
						return;
					}
				}
				// now we are within the text of this element -> split
				Node nextSibling = null;
				if (anchorNode != null) {
					nextSibling = anchorNode.getNextSibling();
				} else {		// special case: first position
					nextSibling =  node.getFirstChild(); 
				}
				String oldData = nextSibling.toString();
				// Splits the text at i. With i=3, text "abcdef", sep " " and value "X", the result
				// is "abc X def". The second sep is left out when i is at the end.
				String newData = oldData.substring(0, i) + constraint.sep + newValue;
				if (i < oldData.length()) {
					newData += constraint.sep;
				}
				newData += oldData.substring(i);
				((Text) nextSibling).setData(newData);
				if (undoRecording) {
					undoEvent.addTextChange(nextSibling, oldData);
				}
			}
			else {					// the original node is empty
				node.appendChild(node.getOwnerDocument().createTextNode(val));
				if (undoRecording) {
					undoEvent.addEntryInsert(node.getLastChild());
				}
			}
		} else {	// append a new node
			int childNum = node.getChildNodes().getLength();
			// Node values are deep-cloned so the source tree is not moved. The clone is recorded
			// for undo before insertion.
			Node clonedVal = ((Node) newValue).cloneNode(true);
			if (undoRecording) {
				undoEvent.addEntryInsert(clonedVal);
			}
			// Out-of-range positions append. Otherwise the clone is inserted before child
			// insPos-1, counted from 0, over raw child nodes.
			if (constraint.insPos < 0 || constraint.insPos >= childNum) { // append at the end
				node.appendChild(clonedVal);
			} else {	// insert: NB! no tokenization is done in case of nested elements!!!
				Node ind = node.getChildNodes().item(constraint.insPos - 1);
				node.insertBefore(clonedVal, ind);
			}
		}
	} // insertInTarget()
	
	public void setSilentMode(boolean silent) {
		isSilentMode = silent;
	}

	public void setBackTrackingEnabled(boolean enableBackTracking, BacktrackStack backtrackStack) {
		undoRecording = enableBackTracking;
		this.backtrackStack = backtrackStack;
	}
	
	public Document restoreDocument(Document doc, boolean[] end) {
		// end[0] is true when nothing is left to backtrack. The message is rebuilt only when a new
		// alternative was applied.
		end [0] =  backtrack(doc);
		if (!end[0]) {
			resultMessage = makeResultMessage(statistics);
		}
		return doc;
	}
	
	public boolean backtrack(Document doc) {
		BacktrackStack.Entry constentry;
		ConstraintBacktrackingPoint backPoint;
		constentry = backtrackStack.popEvent(MDefs.DIALOG_CONSTRAINTS);
		// Undo events above a point are rolled back one by one until a point with an unused choice
		// is found. Points with no choices left are dropped.
		while (constentry != null) { // all applications of this 
			// constraint were rolled back -> check others
			if (constentry.event instanceof ConstraintsUndoEvent) {
				ConstraintsUndoEvent nextEvent = (ConstraintsUndoEvent) constentry.event;
				nextEvent.recoverNodes();
				constentry = backtrackStack.popEvent(MDefs.DIALOG_CONSTRAINTS);
				continue;
			}
			backPoint = (ConstraintBacktrackingPoint) constentry.event;
			Object newValue = backPoint.getNextChoice();
			if (newValue == null) { // all possible values are used 
				constentry = backtrackStack.popEvent(MDefs.DIALOG_CONSTRAINTS);
				continue;   
			} // else: there is a free value
			// Pushed back before re-applying, so the undo events that follow sit above it and the
			// next backtrack can try its further choices.
			backtrackStack.addEvent(MDefs.DIALOG_CONSTRAINTS, backPoint); // to continue with this constraint again
			// start a new undo event for the re-applied constraint
			String groupName = null;
			// The group name is looked up so the new event matches the ones applyGroup creates.
			if (entries.get(backPoint.getConstPosition()) instanceof ConstraintGroup) {
				groupName = ((ConstraintGroup) entries.get(backPoint.getConstPosition())).name;
			}
			undoEvent = new ConstraintsUndoEvent(backPoint.getConstraint(), groupName, 
						backPoint.getTarget(), statistics, backPoint.getConstPosition());
			// insert the current value
			applCount = 0;
			insertNewValue(backPoint.getTarget(), backPoint.getConstraint(), 
							newValue, backPoint.getDTD());
			// Resumes the same constraint after the backtracked target, then the rest of its
			// group, then every later entry.
			applyConstraint(backPoint.getRecoveryRoot(),backPoint.getConstraint(), 
												  backPoint.getDTD(), backPoint.getTarget());
			int constPos = backPoint.getConstPosition();
			Object entry = entries.get(constPos);
			if (entry instanceof ConstraintGroup) {
				ConstraintGroup group = (ConstraintGroup) entry;
				registerConstrAppl(backPoint.getConstraint().getName(), backPoint.getConstraint().getCorpusName(), 
									group.name, applCount);
				applyGroup(doc.getDocumentElement(), group, backPoint.getDTD(), constPos, backPoint);
			} else {
				registerConstrAppl(backPoint.getConstraint().getName(), backPoint.getConstraint().getCorpusName(), 
									null, applCount);
			}
			processDoc(doc, null, backPoint.getDTD(), constPos + 1);
			return false;
		} 
		// The loop only ends here with an empty stack, so this reports the end of backtracking.
		return constentry == null;
	} // backtrack()
	
	/**
	 * Register a constraint application in the statistics table 
	 * @param constName constraint name
	 * @param corpusName corpus name of the constraint
	 * @param groupName group name, possibly null
	 * @param apps number of applications to be added
	 */
	private void registerConstrAppl(String constName, String corpusName, String groupName, int apps) {
		// Parts are concatenated without a separator. For example, corpus "c", group "g" and name
		// "n" give "cgn". makeResultMessage must build keys the same way.
		String key = corpusName + (groupName == null ? "" : groupName) + constName;
		Integer oldApps = (Integer) statistics.get(key);
		Integer newApps;
		if (oldApps == null) {
			newApps = new Integer(apps);
		} else {
			newApps = new Integer(oldApps.intValue() + apps);
		}
		statistics.put(key, newApps);
	} // registerConstrAppl()
	
	
	private String makeResultMessage(Hashtable statistics) {
		StringBuffer message = new StringBuffer();
		Object entry;
		for (int i = 0; i < entries.size(); i++) {
			entry = entries.get(i);
			if (entry instanceof ValueConstraint) {
				ValueConstraint constraint = (ValueConstraint) entry;
				Integer appl = (Integer) statistics.get(constraint.getCorpusName() + constraint.getName());
				int applI = appl == null ? 0 : appl.intValue();
				// Mode 200 entries only count cases, so they are reported as not satisfied cases
				// rather than applications.
				if (constraint.getExecMode() == 200) {
					message.append("   " + DocumentUtils.unifyCorpusAndDoc(constraint.getCorpusName(), constraint.getName()) + " . . . "
							+ applI + " not satisfied cases\n");
				} else {
					message.append("   " + DocumentUtils.unifyCorpusAndDoc(constraint.getCorpusName(), constraint.getName()) + " . . . "
							+ applI + " applications\n");					
				}
			} else {
				ConstraintGroup group = (ConstraintGroup) entry;
				String corpusName = group.getCorpusName();
				message.append("   Constraint Group: " + group.name + "\n");
				ValueConstraint vconst;
				for (int k = 0; k < group.constNames.size(); k++) { 
					vconst = constFileManager.getConstForApply(corpusName,
									(String) group.constNames.get(k));
					Integer appl = (Integer) statistics.get(vconst.getCorpusName() + group.name + vconst.getName());
					int applI = appl == null ? 0 : appl.intValue();
					String entryName = 
						DocumentUtils.unifyCorpusAndDoc(vconst.getCorpusName(), vconst.getName());
					if (vconst.getExecMode() == 200) {
						message.append("      " + entryName + " . . . "
								+ applI + " not satisfied cases\n");
					} else {
						message.append("      " + entryName + " . . . "
								+ applI + " applications\n");
					}
				}
			}
		}
		return message.toString();
	} // makeResultMessage()
	
	
	/**
	 * Returns the loaded entries.
	 * @return vector, each element of which is either a ValueConstraint, if the
	 * entry is a constraint, or a ConstraintGroup, if the entry is a group
	 */
	public Vector getEntries() {
		return entries;
	} // getEntries()
	
	public void setConditionalUse() {
		isConditionalApplication = true;
	}
	
	/**
	 * @return if 'true', a constraint was not satisfied during conditional application
	 */
	public boolean isNotSatisfiedFound() {
		return notSatisfiedFound;
	}
	
	public void resetNotSatisfiedFound() {
		notSatisfiedFound = false;
	}
	
} // class ConstraintsProcessor
