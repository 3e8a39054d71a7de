package clark.xpath;

import clark.editor.ClarkEditor;
import clark.w3c.dom.Document;
import clark.w3c.dom.Node;
import clark.xpath.debugger.DebugState;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

/**
* This class represents one element in XPath tree.
* Each instance of this class contains axis operator, node test, evaluates predicates
* (contained in linked list) and evaluates the next step of XPath.
*
* The evaluation of this object returns linked list of nodes
* (i.e.  clark.w3c.dom.Node type).
*/

public class AxisObject extends GeneralNode implements Serializable {
	/**
	 * Codes handled here: 14 identity, 18 variable, 19 document, 20 function. Other codes are
	 * named through Defs.decodeAxis.
	 */
	private short axisOp; // Type of operator of current axis.
	private NodeTest nodetest; // Node test of current axis.
	GeneralNode fco;
	LinkedList predicates; // Predicates, which will be evaluated.
	AxisObject nextAxis; // Next step.
	/**
	 * proximityPosition and contextSize are static, shared by all evaluations, and are what
	 * position() and last() read. eval saves and restores them around its predicates.
	 */
	private static int proximityPosition = 1;
	private static int contextSize = 1;
	/**
	 * Raised when a predicate reads the position or the context. It decides whether that predicate
	 * must be evaluated once per node.
	 */
	private static boolean dependent = false;
	private boolean debug=false;

	public AxisObject (short type, NodeTest node, LinkedList pr, AxisObject nA) {
		axisOp=type;
		nodetest=node;
		predicates=pr;
		nextAxis=nA;
	}

	public AxisObject (String var, LinkedList pr, AxisObject nA) {
		axisOp=18; // variable
		nodetest=new NodeTest((short)0, null, var);
		predicates=pr;
		nextAxis=nA;
	}

	public AxisObject (GeneralNode Function) {
		axisOp=20; // function
		fco=Function;
	}

	public AxisObject() {
		predicates=null;
	}

	public void setNextAxis(AxisObject axis) {nextAxis=axis;}
	public void setAxisOp(short type) {axisOp=type;}
	public void setPredicates(LinkedList pr) {predicates=pr;}
	public void setNodeTest(NodeTest nd) {nodetest=nd;}

	public short getAxisOp() {return axisOp;}

	/**
	 * @return Returns node type which is axis this class represents.
	 */
	public short getNodeType() {return (15);}

	public NodeTest getNodeTest() {return nodetest;}

	public static int getContextSize() {
		return contextSize;
	}

	/**
	 * Reading the position marks the current predicate as context-dependent, which forces per-node
	 * evaluation.
	 */
	public static int getProximityPosition() {
		dependent=true;
		return proximityPosition;
	}

	public static void setUsesContext() {
		dependent=true;
	}

	/**
	 * Returns part of XPath, which is represented by this GeneralNode.
	 * @param result Vector of DebuggerState objects to be filled by histories of particular GeneralNode's.
	 * @param buffer StringBuffer to fill.
	 * @param tab Index of current tabulator to be added to debugger state.
	 */
	public void restoreText (Vector result,StringBuffer buffer, int tab) {
		int begin=buffer.length();
		switch (axisOp) {
			case 19 /*document*/:buffer.append("document::n("+nodetest.getValue(null)+")");
				if (result!=null)
						result.add(new DebugState(begin,buffer.length(),this,tab));
				break;

			// Identity writes no text but gives the debugger a one-character range.
			case 14 /*identity*/:int incr=begin+1;if (result!=null)
						result.add(new DebugState(begin,incr,this,tab));
				break;
			default:
				switch (axisOp) {
					case 20 /*function*/:fco.restoreText(result,buffer,tab);break;
					case 18 /*variable*/:buffer.append('$'+nodetest.getValue(null));
						if (result!=null)
								result.add(new DebugState(begin,buffer.length(),this,tab));
						break;
					default:
						buffer.append(Defs.decodeAxis(axisOp)+"::");
						nodetest.restoreText(result,buffer,tab);
				}
				if (result!=null)
						result.add(new DebugState(begin,buffer.length(),this,tab));

				if (predicates!=null) {
					for (int i=0;i<predicates.size();i++) {
						buffer.append('[');
						((GeneralNode)predicates.get(i)).restoreText(result,buffer,tab+1);
						buffer.append(']');
						if (result!=null)
							result.add(new DebugState(begin,buffer.length(),this,tab));
					}
				}
		}

		if (nextAxis!=null) {
			buffer.append('/');
			nextAxis.restoreText(result,buffer,tab);
		}
	}

	/**
	* Evaluates XPath tree reached from the current point (element axisOp).
	* Each call of this method traverses tree twice - in first pass returns
	* nodes set on which some function acting (position(), last()); and in second
	* pass evaluates each predicate for each node in accordance with rule
	* "nodeSet(predicate)[i] goes to order of nodeSet(predicate)-i" and discards
	* nodes for which predicate evaluates FALSE.
	*/
	public AtomicObject eval (Node node) throws ParseException {
		// Raised so that a predicate containing this path counts as context-dependent.
		AxisObject.dependent = true; //just for sure - each axis depends on context node
		LinkedList ll=null; // working linked list.
		if (axisOp==19 /*document*/){
			ll=new LinkedList();
			String filename = nodetest.getValue(node);
			Document doc=ClarkEditor.MEMORY.getDocumentByDescription(filename);

			// A document that cannot be found yields an empty node-set, not an error.
			if (doc==null) {
				// when document not found, return empty nodeset
				if (debugger!=null) {
					debugger.record(ll,this,node);
				}
				return new AtomicObject((short)1,ll);
			} else {
				ll.add(doc.getDocumentElement());
			}
		} else {
			switch (axisOp) {
				case 18 /*variable*/:String name=nodetest.getValue(node);
					AtomicObject ao=Environment.getEnvironment().getVariable(name);
					// The variable must hold a node-set; any other type raises ParseException.
					if (ao.getType()==1) {
						ll=(LinkedList)ao.getTarget();
					} else throw new ParseException("Invalid variable value type:expected node-set (variable '"+name+").");
					break;
				case 20 /*function*/:ll=(LinkedList)(fco.eval(node)).getTarget();break;
				default: ll = Axis.aXEval(axisOp, nodetest, node);
			}

			if (debugger!=null) {
				debugger.record(ll,this,node);
			}

			if (ll.size()==0) {
				return new AtomicObject((short)1,ll);
			}

			// Saved here and restored after the predicates, so a path nested in a predicate leaves
			// the outer position and size intact.
			int tmpContextSize = AxisObject.contextSize;
			int tmpProximityPosition = AxisObject.proximityPosition;
			int counter=0;
				if (predicates!=null) {
			//** FIRST PASS - evaluation of position() and last() functions
					ListIterator pli = predicates.listIterator();
					while (pli.hasNext()) {
						// Once a predicate has emptied the list, the remaining predicates are not
						// evaluated.
						if (ll.size()==0) {
							if (debugger!=null) {
								debugger.record(ll,this,node,counter);
							}
							AxisObject.contextSize = tmpContextSize;
							AxisObject.proximityPosition = tmpProximityPosition;
							return new AtomicObject((short)1,ll);
						}
						// Each predicate sees the list already filtered by the previous ones. For
						// example, a[2][1] sees one node in its second predicate.
						AxisObject.contextSize=ll.size();
						AxisObject.proximityPosition=1;
						GeneralNode pred = (GeneralNode) pli.next();
						counter++;

						// storing of previous $dependent value
						boolean tmpDependent = AxisObject.dependent;
						//$dependent set to false before first predicate evaluation to make it useful only this predicate.
						AxisObject.dependent=false;
						// If the first evaluation did not touch the context, its result stands for
						// every node and the second pass is skipped.
						LinkedList tmpll=evalFirstNode(pred, ll);
							//** SECOND PASS
							// only if predicate depends on context
							if (AxisObject.dependent) {
								// Starts at index 1 because evalFirstNode handled the first node
								// and already advanced the position to 2.
								ListIterator li = ll.listIterator(1);
								//first node is already evaluated
								while (li.hasNext()) {
									Node next = (Node) li.next();
									//** predicate evaluation
									AtomicObject ao = pred.eval(next);
									//** pick or not ?
									switch (ao.getType()) {
										case 2 /*boolean*/: if ( ((Boolean) ao.getTarget()).booleanValue()) tmpll.add(next);
											break;
										case 3 /*number*/:
											// The value is truncated before comparing, so 2.7
											// keeps the node at position 2.
											if ( ((Double) ao.getTarget()).intValue()==AxisObject.proximityPosition) {
												tmpll.add(next);
											}
											break;
										default: if (BoolFunctions.getBoolean(ao))
											tmpll.add(next);
									}
									AxisObject.proximityPosition++;
								}
							}
							ll=tmpll;

						// restoring of the value
						AxisObject.dependent=tmpDependent;
						if (debugger!=null) {
							debugger.record(ll,this,node,counter);
						}
					}
				}

				AxisObject.contextSize = tmpContextSize;
				AxisObject.proximityPosition = tmpProximityPosition;
		}

		// The next step runs from each node, and the results are concatenated before Funct.clear.
		if (ll.size()!=0) {
			//** calling of next step
			LinkedList output = new LinkedList();
				if (nextAxis==null) return new AtomicObject((short)1,ll);

				ListIterator i = ll.listIterator();
			while (i.hasNext()) {
				AtomicObject aO = nextAxis.eval( (Node) i.next() );
				output.addAll((LinkedList) aO.getTarget());
			}
			if (nextAxis.axisOp!=12 || nextAxis.axisOp!=10
				|| nextAxis.axisOp!=13 || nextAxis.axisOp!=11) {
				output = Funct.clear(output);
			}
			return new AtomicObject((short)1,output);
		} else {
			return new AtomicObject((short)1,ll);
		}
	}

	/**
	 * Method fills list of matching nodes of nodal expression and predicates, which needs to be evaluated at first.
	 * @param predicate Predicate which is now evaluated.
	 * @param contextNodeList List of nodes to check.
	 * @return LinkedList list of matching nodes.
	 * @throws ParseException If some runtime error occurs.
	 */
	private LinkedList evalFirstNode (GeneralNode predicate, LinkedList contextNodeList) throws ParseException {
		LinkedList pick = new LinkedList();
		// first node is evaluated separately
		Node first = (Node) contextNodeList.getFirst();
		AtomicObject predicateValue = predicate.eval(first);

		// Non-number results become booleans, so only types 2 and 3 are handled below.
		if (predicateValue.getType()!=3) {
			predicateValue.setTarget(new Boolean (BoolFunctions.getBoolean(predicateValue)));
			predicateValue.setType((short)2);
		}

		if (!AxisObject.dependent) {
			if (predicateValue.getType()==2) {
				// A constant true keeps the very same list object.
				if ( ((Boolean) predicateValue.getTarget()).booleanValue() ) pick=contextNodeList;
			} else { //** number type
				int num=((Double) predicateValue.getTarget()).intValue();
				// A constant number is a 1-based position. For example, 3 on five nodes picks
				// index 2, while 0, negatives or values above the size pick nothing.
				if ( num <= contextNodeList.size() && num>0 )
					pick.add( (Node) contextNodeList.get(num-1));
			}
			return pick;
		} else {
			if (predicateValue.getType()==2 && ((Boolean) predicateValue.getTarget()).booleanValue() ) {
				pick.add(first);
			} else if (predicateValue.getType()==3) { //** number type
				if ( ((Double) predicateValue.getTarget()).intValue()==AxisObject.proximityPosition) {
					pick.add(first);
				}
			}
			// Advanced here so that the second pass starts at position 2.
			AxisObject.proximityPosition++;
			return pick;
		}
	}

	/**
	* @return Returns true always, because each XPath (even empty) returns at least root node.
	*/
	public boolean checkNodeListResult () {
		 return true;
	}

	/**
	* @return Returns node set type.
	*/
	public short getReturnType() {return 1;}

	/*
	 * Returns XML representation of this object (without XOFS elements).
	 * @return XML representation of this object.
	 */
	public String toXML() {
		String answer="<axis ";
		switch (axisOp) {
			case 18 /*variable*/:answer+="var=\""+nodetest.getValue(null)+"\">\n";break;
			case 19 /*document*/:answer+="doc=\""+nodetest.getValue(null)+"\">\n";break;
			default:
				if (fco!=null)
					answer+="type=\"function\">\n";
				else {
					answer+="type=\""+Defs.decodeAxis(axisOp)+"\">\n";
					if (nodetest.getType()==7) // name test
						answer+="<test name=\""+nodetest.getName(null)+"\"/>\n";
					else
						answer+="<test type=\""+nodetest.getType()+"\"/>\n";
				}

				if (predicates!=null) {
					for (int i=0;i<predicates.size();i++) {
						answer+="<predicate>\n"+((GeneralNode)predicates.get(i)).toXML()+"</predicate>\n";
					}
				}

				if (nextAxis!=null) {
					answer+="<nextAxis>\n"+nextAxis.toXML()+"</nextAxis>\n";
				}
		}

		return answer+"</axis>\n";
	}

	/**
	 * @return Always false; two AxisObject's are never considered equal.
	 * @param o Object to be compared.
	 */
	public boolean equals(Object o) {
		if (o==null || o instanceof AxisObject) {
			return false;
		} else
			return false;
	}
}
