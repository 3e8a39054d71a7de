/*
 * Checks DOM elements against a document's DTD, records every problem in an Errors object and
 * returns whether all checks passed. Each public entry point returns early when validation is
 * switched off, resets the shared static flag valid, looks up the DTD by name and hands the work
 * to the private recursive checkTree, which clears that flag whenever it records an error. The
 * root-name rule is applied by the entry points, not by checkTree. prevalidateNodes validates a
 * set of elements in the current document's error store and then publishes that store in one
 * ERROR_MESSAGE event. testTagname is a separate character-by-character name check.
 */
package clark.validator;

import clark.common.DOMUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.events.ClarkEvent;
import clark.w3c.dom.Attr;
import clark.w3c.dom.Element;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;

/**
 *	Validator of document elements against the document's DTD
 *
 */

public class Validator {
	/**
	 * Set to true at each public entry point and lowered by checkTree whenever an error is
	 * recorded; each entry point returns its value after the walk.
	 */
	static boolean valid;

	/**
	 *	validate tree (recursive)
	 *
	 */
	// ########################################################################
	public static boolean checkTree (Element el, String defaultName,
		String rootName, Errors errs) {

		// With validation off, every entry point returns true without touching errs.
		if (!ClarkEditor.SYSINFO.isValidating()) return true;
		valid = true;

		// A null DTD makes the private checkTree return at once, so valid stays true and only the
		// root-name rule can still fail.
		DTD dtd = ClarkEditor.MEMORY.getDTD(defaultName);
		if (el==null)
			return true;

		// The root rule applies only when rootName is non-empty and the element hangs directly
		// under the document node; e.g. rootName "doc" with top element "book" records "Root must
		// be 'doc' !".
		checkTree (el, dtd, errs, true);

		// 9 = document node
		if (rootName.length()>0 &&
				el.getParentNode().getNodeType() == Node.DOCUMENT_NODE &&
					! el.getNodeName().equals(rootName)) {
			errs.put(el, "Root must be '"+rootName+"' !");
			valid = false;
		}

		return valid;
	}

	/**
	 *	validate element
	 *
	 */
	// ########################################################################
	public static boolean checkElement (Element el, String defaultName,
		String rootName, Errors errs) {

		if (!ClarkEditor.SYSINFO.isValidating()) return true;

		// An element directly under the document goes through checkTree so that the root-name rule
		// is also applied; deeper elements skip it.
		if (el.getParentNode().getNodeType() == Node.DOCUMENT_NODE)
			return checkTree(el, defaultName, rootName, errs);

		valid = true;

		DTD dtd = ClarkEditor.MEMORY.getDTD(defaultName);
		if (el==null)
			return true;

		checkTree (el, dtd, errs, true);

		return valid;
	}

	/**
	 *	validate element without its descendants
	 *
	 */
	// ########################################################################
	public static boolean checkSingleElement (Element el, String defaultName,
		String rootName, Errors errs) {

		if (!ClarkEditor.SYSINFO.isValidating()) return true;
		valid = true;

		DTD dtd = ClarkEditor.MEMORY.getDTD(defaultName);
		if (el==null || dtd==null)
			return true;

		// recurs is false, so only this element's content model and attributes are checked, not
		// its descendants.
		checkTree (el, dtd, errs, false);

		if (rootName.length()>0 &&
				el.getParentNode().getNodeType() == Node.DOCUMENT_NODE &&
					! el.getNodeName().equals(rootName)) {
			errs.put(el, "Root must be '"+rootName+"' !");
			valid = false;
		}

		return valid;
	}

	/**
	 *	validate list of elements
	 *
	 */
	// ########################################################################
	public static boolean checkElements (LinkedList list, String defaultName,
		String rootName, Errors errs, boolean recurs) {

		if (!ClarkEditor.SYSINFO.isValidating()) return true;
		valid = true;

		DTD dtd = ClarkEditor.MEMORY.getDTD(defaultName);
		if (list==null || list.size()==0)
			return true;

		ListIterator li = list.listIterator();
		while (li.hasNext()) {
			Node n = (Node) li.next();
			// Non-element nodes in the list are skipped.
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				checkTree ((Element) n, dtd, errs, recurs);
				if (rootName.length()>0 &&
						n.getParentNode().getNodeType() == Node.DOCUMENT_NODE &&
							! n.getNodeName().equals(rootName)) {
					errs.put(n, "Root must be '"+rootName+"' !");
					valid = false;
				}
			}
		}

		return valid;
	}

	/**
	 *	validate the given elements of a document and publish the errors
	 *
	 */
	// ########################################################################
	public static void prevalidateNodes (HashSet set, Long id, boolean recurs) {

		// An empty set returns before publishing, so no event is sent.
		if (set.size()==0) return;
		if (!ClarkEditor.SYSINFO.isValidating()) return;

		Errors errs = getCurrentErrors ();

		String defaultName = ClarkEditor.MEMORY.getDocumentDTDName(id);
		String rootName = ClarkEditor.MEMORY.getDocumentDoctype(id);

		Iterator i = set.iterator();
		while (i.hasNext()) {
			Element e = (Element) i.next();

			// Elements that DOMUtils.isAlive rejects are skipped.
			if (DOMUtils.isAlive(e)) {
				if (!recurs)
					checkSingleElement(e, defaultName, rootName, errs);
				else checkElement (e, defaultName, rootName, errs);
			}
		}

		// Published once after the whole set, even when no new error was found.
		publishNewErrors (errs);
	}

	/**
	 *	validate tree
	 *
	 */
	// ########################################################################
	private static void checkTree (Element el, DTD dtd, Errors errs, boolean recurs) {

		if (dtd == null) return;

		// This element's old errors are dropped first so that each run records them afresh; its
		// children's misplaced marks are cleared in the loop below.
		errs.clear(el);

		//**
		//** element
		//**
		LinkedList children = DOMUtils.pickChildren(el);

		if (dtd.isElementDeclared(el.getNodeName())) {

			// get children as vectors of tagNames
			LinkedList vec = new LinkedList();
			LinkedList plainChildren = new LinkedList();
			ListIterator li = children.listIterator();
			while (li.hasNext()) {
				Node n = (Node) li.next();

				errs.clearMissplaced(n);

				// An element adds its tag name and falls through to break; text and CDATA add
				// "#PCDATA" only when the previous entry is not already "#PCDATA". For example,
				// text, b, text, CDATA gives ["#PCDATA","b","#PCDATA"]. Comments and other node
				// types add nothing.
				switch (n.getNodeType()) {
					case Node.ELEMENT_NODE:		// element
						vec.add(((Element)n).getTagName());
					default:
						break;
					case Node.TEXT_NODE:		// text
					case Node.CDATA_SECTION_NODE:		// CDATA section
						if (vec.size()==0 || !(vec.getLast().equals("#PCDATA")))
							vec.add("#PCDATA");
				}
			}


			// check children
			ListIterator miss = null;
			try {
				// Leftover entries returned by checkValidity mean the content model did not match;
				// a thrown exception becomes an element error instead.
				miss = dtd.checkValidity(el.getTagName(), vec.listIterator());
			} catch (Exception ex) {
				errs.put(el, ex.getMessage());
				valid = false;
			}

			if (miss!=null && miss.hasNext()) {

				// count missplaced nodes
				int count = 0;
				while (miss.hasNext()) {
					count++;
					miss.next();
				}

				// mark them as missplaced in this element
				Node mn = DOMUtils.findLeading(el.getLastChild());
				// Only one node is marked: starting at the last child, the loop steps back one
				// sibling, through findLeading, for each leftover beyond the first. For example, 3
				// leftovers means two steps back.
				while (count > 1) {
					count--;
					mn = DOMUtils.findLeading(mn.getPreviousSibling());
				}

				errs.putMissplaced(mn);

				valid = false;
			}

			//**
			//** attributes
			//**
			NamedNodeMap attrs = el.getAttributes();
			if (attrs != null) {

				// required attribute list
				LinkedList reqAttrs = dtd.getRequiredAttributes(el.getNodeName());

				for (int i=0; i<attrs.getLength(); i++) {
					Attr a = (Attr)attrs.item(i);

					errs.clearAttrErrors(a);


					reqAttrs.remove(a.getName());

					try {

						// ID and IDREF values are only registered in errs here. ENTITY and
						// ENTITIES values are split on whitespace, and each token must be a
						// declared entity. Other types go straight to the value test.
						switch (dtd.getAttributeType(el.getNodeName(), a.getName())) {
							case 2:		// ID
								errs.putID (a); break;
							case 3:		// IDREF
							case 4:		// IDREFS
								errs.putIDRef (a); break;

							case 8:		// ENTITY
							case 9:		// ENTITIES
								StringTokenizer st = new StringTokenizer(a.getValue());
								while (st.hasMoreTokens()) {
									String entityName = st.nextToken();
									if (!dtd.isEntityDeclared(entityName)) {
										errs.putAttrError(a, "Entity '"+entityName+
											"' not declared (in attribute '"+
												a.getName()+"') !");
										valid = false;
									}
								}
						}

						//**
						//** test value
						//**
						String errMsg = dtd.isValidValueForAttribute(
							el.getNodeName(), a.getName(), a.getValue());

						// isValidValueForAttribute returns null when the value is accepted,
						// otherwise a message.
						if (errMsg!=null) {
							errs.putAttrError(a, errMsg);
							valid = false;
						}

					} catch (Exception ex) {
						// Any exception from the type lookup or the value test is stored as an
						// error on this attribute.
						errs.putAttrError(a, ex.getMessage());
						valid = false;
					}
				}

				// check required attributes
				if (reqAttrs.size()>0) {
					ListIterator i = reqAttrs.listIterator();
					while (i.hasNext()) {
						Object o = i.next();
						errs.put(el, "Required attribute '"+o+
							"' for element '"+el.getNodeName()+"' is missing!");
					}
					valid = false;
				}
			}
		//**
		//** this element is not declared!!
		//**
		} else {
			// An undeclared element gets no content or attribute checks, but its children are
			// still visited when recurs is set.
			errs.put(el, "Element '"+el+"' is not declared!");
			valid = false;
		}


		//**
		//** children validation
		//**
		if (recurs) {
			// Walks the children list picked before validation and descends only into element
			// nodes.
			ListIterator li = children.listIterator();
			while (li.hasNext()) {
				Node n = (Node) li.next();
				if (n.getNodeType() == Node.ELEMENT_NODE)
					checkTree ((Element)n, dtd, errs, recurs);
			}
		}
	}

	// ########################################################################
	public static Errors getCurrentErrors () {
		// Returns the error store that MEMORY keeps for the current document.
		return ClarkEditor.MEMORY.getDocumentErrors(ClarkEditor.MEMORY.getCurrent());
	}

	// ########################################################################
	public static void publishNewErrors (Errors errs) {

		Hashtable callData = new Hashtable();
		callData.put ("ERRORS", errs);

		// Sent as a modal event with detail 0 and the main frame as source; listeners find the
		// Errors under the key "ERRORS".
		ClarkEvent event = new ClarkEvent (
			ClarkEvent.ERROR_MESSAGE,					// event code
			ClarkEditor.MEMORY.getCurrent(),	// id
			0,						// detail
			true,					// modal
			ClarkEditor.clarkFrame,					// src
			callData
		);

		ClarkEditor.EVENT_MANAGER.topicPublish (event);
	}


	//**
	//** tagName validation
	//**
	// ########################################################################
	public static int testTagname (String tn) {
		// Returns the index of the first rejected character, or -1 when all pass, which includes
		// the empty string; e.g. "1ab" gives 0 and "a b" gives 1.
		for (int i=0; i<tn.length(); i++) {
			if (!testChar(tn.charAt(i), i)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 *	test char in tagName
	 *
	 */
	// ########################################################################
	private static boolean testChar (char c, int pos) {

		// names must not start with 0x30-0x39
		if (pos>0 && (
				c=='-'		// 0x2D
			||  c=='.'		// 0x2E
			|| (c>=0x30 && c<=0x39)	// 0-9
			|| c==0x00B7	// extender
		))
			return true;

		// Any position accepts ':', ASCII letters, '_' and every character from 0xC0 up. '-', '.',
		// digits and 0xB7 pass only after position 0, so "-x" fails at 0.
		if (		c==':'	// 0x3A
			|| (c>=0x41 && c<=0x5A)	// A-Z
			||  c=='_'		// 0x5F
			|| (c>=0x61 && c<=0x7A)	// a-z
			|| (c>=0xC0)
		)
			return true;

		return false;
	}



}
