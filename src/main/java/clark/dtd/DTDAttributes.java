package clark.dtd;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Package-private queries on a parsed DTD, keyed first by element tag name and then by attribute
 * name.
 */
interface DTDAttributes {

	/**
	 * check attributes
	 */
	public ListIterator checkAttributes(String tag, ListIterator attribute) throws Exception;

	/** 
	 * Retrieve a list of attributes associated with the tag.
	 */
	public String[] getAttributes(String tag) throws Exception;

	/** 
	 * Retrieve a sorted list of attributes associated with the tag.
	 */
	public String[] getAttributesSorted(String tag) throws Exception;

	/**
	 * Get type index of one attribute of tag.
	 */
	public short getAttributeType(String tag, String attribute) throws Exception;
	
	/**
	 * Get type descriptive of one attribute of tag.
	 */
	public String getAttributeTypeText(String tag, String attribute);
	
	/**
	 * Get domain of attribute, if attribute is of type Enumeration.
	 */
	public String getAttributeDomain(String tag, String attribute);

	/** Get default value of attribute.
	 */
	public String getAttributeDefault(String tag, String attribute) throws Exception;
		
	/**
	 * check if value is valid value for attribute of tag.
	 */
	public String isValidValueForAttribute(String tag, String attribute, String value) throws Exception;
	
	/**
	 * get list of 'required' attributes of tag
	 */
	public LinkedList getRequiredAttributes(String tag);

	/**
	 * check if attribute can be used with tag (according to the DTD)
	 */
	public boolean isAttributeDefined(String tag, String attribute);
	
	/**
	 * check if attribute is an ID-type attribute.
	 */
	public boolean isIDAttribute(String tag, String attribute);
}
