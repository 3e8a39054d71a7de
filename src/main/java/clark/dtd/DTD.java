package clark.dtd;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A compiled DTD: its elements with their content models, attribute lists, entities and
 * processing instructions. Element lists hold tag names; a content word is a list of child tag
 * names in which text stands as "#PCDATA".
 */
public interface DTD extends DTDAttributes {

	/** The default document type, "" when none is set. */
	public String getDOCTYPE();

	public boolean isElementDeclared(String tag);

	/** True when tag is declared EMPTY. */
	public boolean isEmpty(String tag);

	public int getTagsCount();

	/** All declared tags in declaration order. */
	public ListIterator getAllTags();

	public ListIterator getAllTagsSorted();

	/** All declared tags that are not EMPTY. */
	public ListIterator getAllNonEmptyTags();

	/** The content model of tag as declared, without whitespace. */
	public String getRegularExpression(String tag) throws Exception;

	/**
	 * Runs the content word of tag through its content model. The returned iterator stands
	 * before the first word item that is not allowed, so what is left in it is misplaced; an
	 * exception tells that the content is incomplete or not allowed at all.
	 */
	public ListIterator checkValidity(String tag, ListIterator word) throws Exception;

	/** Tags whose content model accepts the whole word. */
	public ListIterator getPossibleValidParents(ListIterator word);

	/** Tags whose content model accepts the word as a part of a longer content. */
	public LinkedList getPossibleParents(LinkedList word);

	/** Tags that may stand between the words prev and next inside an element parent. */
	public ListIterator getPossibleElements(String parent, ListIterator prev, ListIterator next) throws Exception;

	/** Names of the declared general entities. */
	public Enumeration getEntities();

	public boolean isEntityDeclared(String name);

	public String getReplacementText(String name);

	/** Length of the longest entity name plus one, for the ';'. */
	public int getEntitiesMaxLength();

	/** Replaces the entity and character references in s. */
	public String expandEntities(String s);

	/** Targets of the processing instructions of the DTD. */
	public Enumeration getPINames();

	/** The data of each processing instruction with target. */
	public LinkedList getPIValues(String target);
}
