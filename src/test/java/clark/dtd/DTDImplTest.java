package clark.dtd;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;

import org.junit.jupiter.api.Test;

/** The rules a compiled DTD applies: content models, attribute values, entities, and its errors. */
public class DTDImplTest {

	static final String DTD = "<!DOCTYPE r [\n<!-- a comment -->\n<!ENTITY % inline \"b|i\">\n"
			+ "<!ENTITY co \"&#169; Co\">\n<!ENTITY nest \"x &co; y\">\n"
			+ "<!ELEMENT r (h, (p|l)+, f?)>\n<!ELEMENT h (#PCDATA)>\n<!ELEMENT p (#PCDATA|%inline;)*>\n"
			+ "<!ELEMENT l (li*)>\n<!ELEMENT li ANY>\n<!ELEMENT f EMPTY>\n<!ELEMENT b (#PCDATA)>\n"
			+ "<!ELEMENT i (#PCDATA)>\n<!ATTLIST p id ID #IMPLIED al (left|right) 'left' n NMTOKEN #IMPLIED>\n"
			+ "<!ATTLIST f v CDATA #FIXED \"1\" req CDATA #REQUIRED>\n<?pi some data?>\n]>";

	static LinkedList word(String s) {
		return new LinkedList(Arrays.asList(s.length() == 0 ? new String[0] : s.split(" ")));
	}

	/** What checkValidity leaves of the word: "" when all of it is allowed. */
	static String rest(DTD dtd, String tag, String w) throws Exception {
		ListIterator it = dtd.checkValidity(tag, word(w).listIterator());
		StringBuffer b = new StringBuffer();
		while (it.hasNext())
			b.append(b.length() == 0 ? "" : " ").append(it.next());
		return b.toString();
	}

	static String list(ListIterator it) {
		return toList(it).toString();
	}

	static LinkedList toList(ListIterator it) {
		LinkedList l = new LinkedList();
		while (it.hasNext())
			l.add(it.next());
		return l;
	}

	@Test
	public void contentModelsAcceptTheirWordsAndStopAtTheFirstMisplacedChild() throws Exception {
		DTDImpl dtd = new DTDImpl(DTD);
		assertEquals("r", dtd.getDOCTYPE());
		assertEquals("(#PCDATA|b|i)*", dtd.getRegularExpression("p"));
		// sequence, choice, + and ?
		assertEquals("", rest(dtd, "r", "h p"));
		assertEquals("", rest(dtd, "r", "h p l p f"));
		assertEquals("p h", rest(dtd, "r", "p h"));
		assertEquals("f", rest(dtd, "r", "h f"));
		assertEquals("f", rest(dtd, "r", "h p f f"));
		Exception e = assertThrows(Exception.class, () -> rest(dtd, "r", "h"));
		assertEquals("Content of element 'r' is not complete! Expected: p, l", e.getMessage());
		// mixed content and *
		assertEquals("", rest(dtd, "p", ""));
		assertEquals("", rest(dtd, "p", "#PCDATA b #PCDATA i"));
		assertEquals("l", rest(dtd, "p", "#PCDATA l"));
		assertEquals("#PCDATA", rest(dtd, "l", "#PCDATA"));
		assertEquals("b", rest(dtd, "h", "b"));
		// text may be empty
		assertEquals("", rest(dtd, "h", ""));
		// ANY takes everything, EMPTY nothing
		assertEquals("", rest(dtd, "li", "r h #PCDATA b"));
		assertEquals("", rest(dtd, "f", ""));
		e = assertThrows(Exception.class, () -> rest(dtd, "f", "#PCDATA"));
		assertEquals("Element 'f' must be EMPTY!", e.getMessage());
		e = assertThrows(Exception.class, () -> rest(dtd, "x", ""));
		assertEquals("Element 'x' is not declared!", e.getMessage());
	}

	@Test
	public void candidatesForInsertingAndWrapping() throws Exception {
		DTDImpl dtd = new DTDImpl(DTD);
		// what may stand in r between h and f
		assertEquals("[p, l]", list(dtd.getPossibleElements("r", word("h").listIterator(), word("f").listIterator())));
		assertEquals("[]", list(dtd.getPossibleElements("r", word("f").listIterator(), word("").listIterator())));
		// parents whose whole content the word can be, and parents that can hold it among others
		assertEquals("[h, p, b, i, li]", list(dtd.getPossibleValidParents(word("#PCDATA").listIterator())));
		assertEquals("[r, li]", dtd.getPossibleParents(word("p l")).toString());
		assertEquals("[li]", dtd.getPossibleParents(word("f h")).toString());
	}

	@Test
	public void attributeValuesAndDefaults() throws Exception {
		DTDImpl dtd = new DTDImpl(DTD);
		assertEquals("left", dtd.getAttributeDefault("p", "al"));
		assertEquals("#FIXED 1", dtd.getAttributeDefault("f", "v"));
		assertEquals("#IMPLIED", dtd.getAttributeDefault("p", "id"));
		assertEquals("[req]", dtd.getRequiredAttributes("f").toString());
		assertEquals("(left|right)", dtd.getAttributeTypeText("p", "al"));
		assertTrue(dtd.isIDAttribute("p", "id"));
		assertFalse(dtd.isIDAttribute("p", "n"));
		assertEquals("[al, id, n]", Arrays.asList(dtd.getAttributesSorted("p")).toString());
		assertNull(dtd.getAttributes("h"));
		assertNull(dtd.isValidValueForAttribute("p", "al", "right"));
		assertEquals("Value 'up' of attribute 'al' must be among (left|right)!", dtd.isValidValueForAttribute("p", "al", "up"));
		assertEquals("Attribute 'v' has a FIXed default value '1', not '2' !", dtd.isValidValueForAttribute("f", "v", "2"));
		assertEquals("Attribute 'n' must contain only one token - 'a b' !", dtd.isValidValueForAttribute("p", "n", "a b"));
		assertEquals("[x]", toList(dtd.checkAttributes("p", word("id x al").listIterator())).toString());
		Exception e = assertThrows(Exception.class, () -> dtd.getAttributeType("p", "x"));
		assertEquals("Attribute 'x' is not declared for element 'p'!", e.getMessage());
	}

	@Test
	public void entitiesAndProcessingInstructions() throws Exception {
		DTDImpl dtd = new DTDImpl(DTD);
		assertTrue(dtd.isEntityDeclared("nest"));
		assertFalse(dtd.isEntityDeclared("inline"));
		// references inside a replacement text and character references are expanded, unknown ones kept
		assertEquals("a x \u00a9 Co y < &unknown; A", dtd.expandEntities("a &nest; &lt; &unknown; &#65;"));
		assertEquals("[some data]", dtd.getPIValues("pi").toString());
		assertEquals(5, dtd.getEntitiesMaxLength());
	}

	@Test
	public void faultyDeclarationsAreRefused() {
		Exception e = assertThrows(Exception.class, () -> new DTDImpl("<!ELEMENT a (b,>\n"));
		assertTrue(e.getMessage().startsWith("Error in declaration of element a:"), e.getMessage());
		e = assertThrows(Exception.class, () -> new DTDImpl("<!ELEMENT a (b)>\n"));
		assertEquals("Element \"b\" used, but not declared!", e.getMessage());
		e = assertThrows(Exception.class, () -> new DTDImpl("<!ELEMENT a (#PCDATA)>\n<!ELEMENT a EMPTY>\n"));
		assertEquals("Element a declared more than once!", e.getMessage());
	}

	@Test
	public void aStoredDTDValidatesAsBefore() throws Exception {
		// the DTD database keeps compiled DTDs serialized
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(new DTDImpl(DTD));
		out.close();
		DTD dtd = (DTD) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("", rest(dtd, "r", "h l p"));
		assertEquals("f", rest(dtd, "r", "h f"));
		assertEquals("left", dtd.getAttributeDefault("p", "al"));
		assertEquals("x \u00a9 Co y", dtd.expandEntities("&nest;"));
	}
}
