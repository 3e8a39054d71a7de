package clark.dtd;

import clark.fa.CharFDA;
import clark.fa.StringEnhancer;
import clark.loader.DefaultFileFilter;
import clark.loader.XMLParser;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

/**
 * A DTD compiled by DTDIO: each element's content model is a deterministic CharFDA over the
 * encoded names of its children (see se), and the attributes, entities and processing
 * instructions are kept as read.
 */
public class DTDImpl implements DTD, Serializable {

	/**
	 * Encodes the atoms of a content model: a tag or #PCDATA stands between two
	 * CharFDA.ELEMENT_PRESUF, #ANY becomes the any-arc, which matches every child.
	 */
	public static final StringEnhancer se = new StringEnhancer() {
		public String enhanceString(String s) {
			return encode(s);
		}
	};

	private String doctype;
	/** Tag name to DTDElement. */
	private Hashtable elements;
	/** Tag names in declaration order. */
	private LinkedList tags;
	/** Entity name to replacement text. */
	private Hashtable entities;
	/** Target to LinkedList of data. */
	private Hashtable PIs;

	/** An empty DTD, knowing only the predefined entities. */
	public DTDImpl() {
		DTDIO.init();
		take();
	}

	/** Compiles DTD text. */
	public DTDImpl(String text) throws Exception {
		this(text, null);
	}

	/** Compiles DTD text whose external entities are files in the folder dirName. */
	public DTDImpl(String text, String dirName) throws Exception {
		DTDIO.init();
		DTDIO.setJarSource(dirName);
		DTDIO.encoding = DefaultFileFilter.ASCII;
		DTDIO.parseDTD(new StringBuffer(text));
		take();
	}

	/** Compiles a DTD file read in the given encoding (0 plain, 1 UTF-8, 2 UTF-16BE, 3 UTF-16LE). */
	public DTDImpl(String fileName, short encoding) throws Exception {
		DTDIO.init();
		DTDIO.readDataWithoutDoctype(fileName, encoding);
		take();
	}

	private void take() {
		doctype = DTDIO.docType;
		elements = new Hashtable();
		tags = new LinkedList();
		ListIterator lit = DTDIO.elements.listIterator();
		while (lit.hasNext()) {
			DTDElement e = (DTDElement) lit.next();
			elements.put(e.getType(), e);
			tags.add(e.getType());
		}
		entities = DTDIO.entities;
		PIs = DTDIO.PIs;
	}

	static String encode(String atom) {
		if (atom.equals("#ANY")) return String.valueOf(CharFDA.ANY_ARC_SYMBOL);
		return CharFDA.ELEMENT_PRESUF + atom + CharFDA.ELEMENT_PRESUF;
	}

	/** Inserts s into the sorted list before the first greater name. */
	public static void insertElementInList(LinkedList list, String s) {
		ListIterator lit = list.listIterator();
		while (lit.hasNext()) {
			if (((String) lit.next()).compareTo(s) > 0) {
				lit.previous();
				break;
			}
		}
		lit.add(s);
	}

	/** Inserts s into the sorted vector before the first greater name. */
	public static void insertElementInVector(Vector v, String s) {
		int i = 0;
		while (i < v.size() && ((String) v.get(i)).compareTo(s) <= 0) i++;
		v.insertElementAt(s, i);
	}

	public String getDOCTYPE() {
		return doctype;
	}

	public void setDOCTYPE(String doctype) {
		this.doctype = doctype;
	}

	/**
	 * Shows the dialog that stores this DTD under a name with a default DOCTYPE and returns the
	 * stored name, or null when cancelled.
	 */
	public String showInfoDialog(String name, String doctype) {
		return new DTDInfoDialog(this, name, doctype).showDialog();
	}

	/** The declared tags in declaration order. */
	public LinkedList getElements() {
		return new LinkedList(tags);
	}

	private DTDElement getElement(String tag) throws Exception {
		DTDElement e = (DTDElement) elements.get(tag);
		if (e == null) throw new Exception("Element '" + tag + "' is not declared!");
		return e;
	}

	public boolean isElementDeclared(String tag) {
		return elements.containsKey(tag);
	}

	public boolean isEmpty(String tag) {
		DTDElement e = (DTDElement) elements.get(tag);
		if (e == null) return false;
		String re = e.getRegularExpression();
		return re.equals("EMPTY") || re.equals("(EMPTY)");
	}

	public int getTagsCount() {
		return tags.size();
	}

	public ListIterator getAllTags() {
		return tags.listIterator();
	}

	public ListIterator getAllTagsSorted() {
		LinkedList sorted = new LinkedList();
		for (Iterator it = tags.iterator(); it.hasNext();) insertElementInList(sorted, (String) it.next());
		return sorted.listIterator();
	}

	public ListIterator getAllNonEmptyTags() {
		LinkedList res = new LinkedList();
		for (Iterator it = tags.iterator(); it.hasNext();) {
			String tag = (String) it.next();
			if (!isEmpty(tag)) res.add(tag);
		}
		return res.listIterator();
	}

	public String getRegularExpression(String tag) throws Exception {
		return getElement(tag).getRegularExpression();
	}

	/** The state after reading token in state, or -1. A child that has no arc takes the any-arc. */
	private static int move(CharFDA fda, int state, String token) {
		int next = fda.canMove(state, encode(token));
		if (next == -1) next = fda.getNext(state, CharFDA.ANY_ARC_SYMBOL);
		return next;
	}

	/** The state after reading the whole word from state, or -1. */
	private static int run(CharFDA fda, int state, Iterator word) {
		while (state != -1 && word.hasNext()) state = move(fda, state, (String) word.next());
		return state;
	}

	public ListIterator checkValidity(String tag, ListIterator word) throws Exception {
		CharFDA fda = getElement(tag).getFDA();
		int state = fda.getRootState();
		while (word.hasNext()) {
			int next = move(fda, state, (String) word.next());
			if (next == -1) {
				if (isEmpty(tag)) throw new Exception("Element '" + tag + "' must be EMPTY!");
				word.previous();
				return word;
			}
			state = next;
		}
		// Text may be empty, so a missing #PCDATA at the end is no fault: <b/> for (#PCDATA).
		int text = fda.canMove(state, encode("#PCDATA"));
		if (!fda.isFinal(state) && !(text != -1 && fda.isFinal(text))) {
			// The children that could come next are named in the message.
			StringBuffer expected = new StringBuffer();
			LinkedList all = new LinkedList(tags);
			all.addFirst("#PCDATA");
			for (Iterator it = all.iterator(); it.hasNext();) {
				String t = (String) it.next();
				if (fda.canMove(state, encode(t)) != -1) expected.append(expected.length() == 0 ? "" : ", ").append(t);
			}
			throw new Exception("Content of element '" + tag + "' is not complete! Expected: " + expected);
		}
		return word;
	}

	public ListIterator getPossibleValidParents(ListIterator word) {
		LinkedList w = new LinkedList();
		while (word.hasNext()) w.add(word.next());
		LinkedList res = new LinkedList();
		for (Iterator it = tags.iterator(); it.hasNext();) {
			String tag = (String) it.next();
			CharFDA fda = ((DTDElement) elements.get(tag)).getFDA();
			int end = run(fda, fda.getRootState(), w.iterator());
			if (end != -1 && fda.isFinal(end)) res.add(tag);
		}
		return res.listIterator();
	}

	public LinkedList getPossibleParents(LinkedList word) {
		LinkedList res = new LinkedList();
		for (Iterator it = tags.iterator(); it.hasNext();) {
			String tag = (String) it.next();
			if (containsWord(((DTDElement) elements.get(tag)).getFDA(), word)) res.add(tag);
		}
		return res;
	}

	/** True when some accepted word of fda has word as a part. */
	private static boolean containsWord(CharFDA fda, LinkedList word) {
		for (Iterator it = reachable(fda, fda.getRootState()).iterator(); it.hasNext();) {
			int end = run(fda, ((Integer) it.next()).intValue(), word.iterator());
			if (end == -1) continue;
			for (Iterator f = reachable(fda, end).iterator(); f.hasNext();)
				if (fda.isFinal(((Integer) f.next()).intValue())) return true;
		}
		return false;
	}

	/** The states reachable from state, itself included, as Integer. */
	private static Vector reachable(CharFDA fda, int state) {
		Vector reached = new Vector();
		reached.add(new Integer(state));
		for (int i = 0; i < reached.size(); i++) {
			int[] next = fda.getNextStates(((Integer) reached.get(i)).intValue());
			for (int j = 0; j < next.length; j++)
				if (!reached.contains(new Integer(next[j]))) reached.add(new Integer(next[j]));
		}
		return reached;
	}

	public ListIterator getPossibleElements(String parent, ListIterator prev, ListIterator next) throws Exception {
		CharFDA fda = getElement(parent).getFDA();
		LinkedList rest = new LinkedList();
		while (next.hasNext()) rest.add(next.next());
		LinkedList res = new LinkedList();
		int state = run(fda, fda.getRootState(), prev);
		if (state == -1) return res.listIterator();
		for (Iterator it = tags.iterator(); it.hasNext();) {
			String tag = (String) it.next();
			int s = move(fda, state, tag);
			if (s == -1) continue;
			s = run(fda, s, rest.iterator());
			if (s != -1 && fda.isFinal(s)) res.add(tag);
		}
		return res.listIterator();
	}

	//
	// attributes
	//

	private Attribute getAttribute(String tag, String attribute) throws Exception {
		Attribute a = getElement(tag).getAttribute(attribute);
		if (a == null) throw new Exception("Attribute '" + attribute + "' is not declared for element '" + tag + "'!");
		return a;
	}

	/** The names of attribute that tag does not declare. */
	public ListIterator checkAttributes(String tag, ListIterator attribute) throws Exception {
		LinkedList undeclared = new LinkedList();
		while (attribute.hasNext()) {
			String name = (String) attribute.next();
			if (!isAttributeDefined(tag, name)) undeclared.add(name);
		}
		return undeclared.listIterator();
	}

	/** The attribute names of tag in declaration order, or null when it has none. */
	public String[] getAttributes(String tag) throws Exception {
		DTDElement e = (DTDElement) elements.get(tag);
		if (e == null || e.getAttributes().size() == 0) return null;
		String[] res = new String[e.getAttributes().size()];
		for (int i = 0; i < res.length; i++) res[i] = ((Attribute) e.getAttributes().get(i)).getName();
		return res;
	}

	public String[] getAttributesSorted(String tag) throws Exception {
		String[] atts = getAttributes(tag);
		if (atts == null) return null;
		LinkedList sorted = new LinkedList();
		for (int i = 0; i < atts.length; i++) insertElementInList(sorted, atts[i]);
		return (String[]) sorted.toArray(new String[atts.length]);
	}

	public short getAttributeType(String tag, String attribute) throws Exception {
		return getAttribute(tag, attribute).getType();
	}

	public String getAttributeTypeText(String tag, String attribute) {
		try {
			return getAttribute(tag, attribute).getTypeText();
		} catch (Exception e) {
			return null;
		}
	}

	public String getAttributeDomain(String tag, String attribute) {
		try {
			return getAttribute(tag, attribute).getDomain();
		} catch (Exception e) {
			return null;
		}
	}

	/** "#REQUIRED", "#IMPLIED", "#FIXED value" or the default value. */
	public String getAttributeDefault(String tag, String attribute) throws Exception {
		return getAttribute(tag, attribute).getDefault();
	}

	public String isValidValueForAttribute(String tag, String attribute, String value) throws Exception {
		return getAttribute(tag, attribute).check(value);
	}

	public LinkedList getRequiredAttributes(String tag) {
		LinkedList res = new LinkedList();
		DTDElement e = (DTDElement) elements.get(tag);
		if (e == null) return res;
		for (Iterator it = e.getAttributes().iterator(); it.hasNext();) {
			Attribute a = (Attribute) it.next();
			if (a.getDefault().equals("#REQUIRED")) res.add(a.getName());
		}
		return res;
	}

	public boolean isAttributeDefined(String tag, String attribute) {
		DTDElement e = (DTDElement) elements.get(tag);
		return e != null && e.getAttribute(attribute) != null;
	}

	public boolean isIDAttribute(String tag, String attribute) {
		DTDElement e = (DTDElement) elements.get(tag);
		return e != null && e.getAttribute(attribute) != null && e.getAttribute(attribute).getType() == Attribute.ID;
	}

	//
	// entities and processing instructions
	//

	public Enumeration getEntities() {
		return entities.keys();
	}

	public boolean isEntityDeclared(String name) {
		return entities.containsKey(name);
	}

	public String getReplacementText(String name) {
		return (String) entities.get(name);
	}

	public int getEntitiesMaxLength() {
		int max = 0;
		for (Enumeration en = entities.keys(); en.hasMoreElements();) max = Math.max(max, ((String) en.nextElement()).length());
		return max + 1;
	}

	/** Unknown references are left as they are. */
	public String expandEntities(String s) {
		int amp = s.indexOf('&');
		if (amp == -1) return s;
		StringBuffer b = new StringBuffer(s.length());
		int from = 0;
		while (amp != -1) {
			int semi = s.indexOf(';', amp);
			if (semi == -1) break;
			String name = s.substring(amp + 1, semi);
			String value = name.startsWith("#") ? XMLParser.expandNumberEntity(name) : (String) entities.get(name);
			if (value == null || value.equals(name)) {
				amp = s.indexOf('&', amp + 1);
				continue;
			}
			// references in a replacement text are expanded in their turn
			if (!name.startsWith("#")) value = expandEntities(value);
			b.append(s.substring(from, amp)).append(value);
			from = semi + 1;
			amp = s.indexOf('&', from);
		}
		b.append(s.substring(from));
		return b.toString();
	}

	public Enumeration getPINames() {
		return PIs.keys();
	}

	public LinkedList getPIValues(String target) {
		return (LinkedList) PIs.get(target);
	}
}
