package clark.dtd;

import java.io.Serializable;

/**
 * An Attribute for a tag in a DTD.<br>
 * <b>Note:</b>The new XML specifications were used for attribute types. 
 */

public class Attribute implements Serializable {
	/**
	 * Type codes start at 1. The value -1 marks a missing or unrecognised type, as set by the
	 * no-argument constructor and by getTypeIndex.
	 */
	public final static short CDATA = 1;
	public final static short ID = 2;
	public final static short IDREF = 3;
	public final static short IDREFS = 4;
	public final static short ENUM = 5;
	public final static short NMTOKEN = 6;
	public final static short NMTOKENS = 7;
	public final static short ENTITY = 8;
	public final static short ENTITIES = 9;

	/** Name of this Attribute. */
	String name;
	
	/**
	 * Type of this Attribute. One of: CDATA, ID, IDREF, IDREFS, ENUM, 
	 * NMTOKEN, NMTOKENS, ENTITY or ENTITIES.
	 */
	short type;
	/** Enumerated domain for this Attribute. */
	String domain = null;
	/** Default value for this Attribute. */
	String defaultValue;

	Attribute() {
		this.name ="";
		this.type = -1;
		this.defaultValue = "";
	}

	/**
	 * The domain text doubles as the type; it is kept as the domain only when it is a
	 * parenthesised list such as "(a|b)".
	 */
	Attribute(String name, String domain, String defaultValue) {
		this.name = name;
		this.type = getTypeIndex(domain);
		if (this.type == ENUM) this.domain = domain;
		this.defaultValue = defaultValue;
	}
	
	String getName() {
		return name;
	}

	short getType() {
		return type;
	}
	
	String getTypeText() {
		// ENUM returns the domain with its parentheses. An unknown type returns "".
		switch (type) {
			case CDATA: return "CDATA";
			case ID: return "ID";
			case IDREF: return "IDREF";
			case IDREFS: return "IDREFS";
			case ENUM: return domain;
			case NMTOKEN: return "NMTOKEN";
			case NMTOKENS: return "NMTOKENS";
			case ENTITY: return "ENTITY";
			case ENTITIES: return "ENTITIES";
			default: return "";
		}
	}
	
	String getDefault() {
		return defaultValue;
	}
	
	String getDomain() {
		return domain;
	}

	void setName(String name){
		this.name = name;
	}

	void setType(String type){
		this.type = getTypeIndex(type);
	}
	
	void setDefault(String defaultValue){
		this.defaultValue = defaultValue;
	}
	/**
	 * Check if value is valid for this Attribute.<br>
	 * If invalid, a message indicating the cause of invalidity is returned.<br>
	 * If valid, null is returned.
	 */
	String check(String value) {
		// "#FIXED" is 6 characters, so "#FIXED yes" requires the value to be exactly "yes". This
		// runs before the type checks, for every type.
		if (defaultValue.startsWith("#FIXED")) {
			String fix = defaultValue.substring(6).trim();
			if (!fix.equals(value)) {
				return "Attribute '"+name+"' has a FIXed default value '"+fix+"', not '"+value+"' !";
			}
		}
		switch (type) {
			case ENUM:
				// Strips the parentheses and adds a bar at each end, so "(a|b)" becomes "|a|b|".
				// Searching for "|a|" then matches only whole members, never a prefix such as
				// "ab".
				String test = "|" + domain.substring(1,domain.length()-1) + "|";
				if (test.indexOf("|" + value + "|") == -1) {
					return "Value '"+value+"' of attribute '"+name+"' must be among "+domain+"!";
				}
				break;
			case NMTOKEN:
				if (value.indexOf(" ") != -1) {
					return "Attribute '"+name+"' must contain only one token - '"+value+"' !";
				}
				break;
			case ID: 
				if (value.indexOf(" ") != -1) {
					return "Bad ID - '"+value+"' - for attribute '"+name+"' !";
				}
				break;
			case IDREF: 
				if (value.indexOf(" ") != -1) {
					return "Bad ID reference - '"+value+"' - for attribute '"+name+"' !";
				}
				break;				
		}
		// Null means valid. CDATA, IDREFS, NMTOKENS, ENTITY and ENTITIES get no check beyond the
		// FIXED rule.
		return null;
	}

	private short getTypeIndex(String t) {
		// Matching is exact and case-sensitive. Any text wrapped in parentheses counts as ENUM.
		if (t.equals("CDATA")) return CDATA;
			else if (t.equals("ID")) return ID;
			else if (t.equals("IDREF")) return IDREF;
			else if (t.equals("IDREFS")) return IDREFS;
			else if (t.equals("ENTITY")) return ENTITY;
			else if (t.equals("ENTITIES")) return ENTITIES;
			else if (t.equals("NMTOKEN")) return NMTOKEN;
			else if (t.equals("NMTOKENS")) return NMTOKENS;
			else if (t.startsWith("(") && t.endsWith(")")) return ENUM;
		return -1;
	}

}
