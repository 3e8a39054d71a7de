/*
 * Holds the shared table of short codes for the expression tree: node kinds and operators, axes,
 * node tests, atom result types and function identifiers, plus lookups from names to codes and
 * back. The code groups reuse the same numeric ranges, so a value means something only within its
 * group; for example, 1 is UNION_OP, ANCESTOR_AXIS, TEXT_NODE_TEST, NODE_SET_ATOM and LAST.
 * getAxisCode reads the mutable static lastNodeType, so resolving an axis depends on which node
 * test was stored before the call. Name lookups lowercase their input, and the decode methods turn
 * codes back into text for output and debugging.
 */
package clark.xpath;

public class Defs{

	/**
	 * Codes 1 to 14 are the binary operators that BinaryObject handles, and 15 to 19 name the
	 * other node kinds. isPriorityPreceding compares these values numerically, so renumbering them
	 * changes its answers.
	 */
	public final static short UNION_OP = 1;
	public final static short OR_OP = 2;
	public final static short AND_OP = 3;
	public final static short EQUAL_OP = 4;
	public final static short NOT_EQUAL_OP = 5;
	public final static short LESS_OP = 6;
	public final static short LESS_OR_EQUAL_OP = 7;
	public final static short GREATER_OP = 8;
	public final static short GREATER_OR_EQUAL_OP = 9;
	public final static short PLUS_OP = 10;
 	public final static short MINUS_OP = 11;
	public final static short MOD_OP = 12;
 	public final static short DIV_OP = 13;
	public final static short MULTIPLY_OP = 14;
	public final static short AXIS_OP = 15;
 	public final static short FUNCTION_CALL = 16;	
 	public final static short ATOMIC_SYMBOL = 17;
 	public final static short VARIABLE_SYMBOL = 18;
	public final static short MULTI_VAR_OBJECT = 19;

	/**
	 * getAxisCode returns WRONG_AXIS for unrecognized names and USELESS_AXIS when the stored node
	 * test rules an axis out. getAxisCode never produces VARIABLE_AXIS, DOCUMENT_AXIS or
	 * FUNCTION_AXIS, but decodeAxis still names them.
	 */
	public final static short WRONG_AXIS = 0;
	public final static short ANCESTOR_AXIS = 1;
	public final static short ANCESTOR_OR_SELF_AXIS = 2;
	public final static short PRECEDING_AXIS = 3;
	public final static short PRECEDING_SIBLING_AXIS = 4;
	public final static short DESCENDANT_AXIS = 5;
	public final static short DESCENDANT_OR_SELF_AXIS = 6;
	public final static short FOLLOWING_AXIS = 7;
	public final static short FOLLOWING_SIBLING_AXIS = 8;
 	public final static short NAMESPACE_AXIS = 9;
	public final static short PARENT_AXIS = 10;
	public final static short ATTRIBUTE_AXIS = 11;
 	public final static short CHILD_AXIS = 12;
	public final static short SELF_AXIS = 13;
	public final static short ROOT_AXIS = 14;
	public final static short NEXT_AXIS = 15;
	public final static short PREVIOUS_AXIS = 16;
 	public final static short USELESS_AXIS = 17;
 	public final static short VARIABLE_AXIS = 18;
 	public final static short DOCUMENT_AXIS = 19;
 	public final static short FUNCTION_AXIS = 20;
	
	/**
	 * These are the values getAxisCode compares against lastNodeType.getType(). ELEMENT_NODE_TEST
	 * and NODE_NODE_TEST are the two that keep the attribute, child and descendant axes usable.
	 */
	public final static short WRONG_TEST = 0;
	public final static short TEXT_NODE_TEST = 1;
	public final static short COMMENT_NODE_TEST = 2;
	public final static short PROCESSING_INSTRUCTION_NODE_TEST = 3;
	public final static short NODE_NODE_TEST = 4;
	public final static short ELEMENT_NODE_TEST = 5;
	public final static short ATTRIBUTE_NODE_TEST =  6;
	public final static short NAME_TEST = 7;
  public final static short EXT1_ATTRIBUTE_TEST = 8;
  public final static short EXT2_ATTRIBUTE_TEST = 9;
  public final static short TEXT_TEST = 10;
	public final static short DOCNAME_TEST = 11;
	public final static short CONTENT_TEST = 12;

  /**
   * It starts as a node() test. Because it is public, static and non-final, any code may replace
   * it, and the replacement is seen by every later getAxisCode call in the JVM.
   */
  public static NodeTest lastNodeType = new NodeTest( NODE_NODE_TEST, null, null);

	/**
	 * These are the type tags carried by AtomicObject. BinaryObject.getReturnType answers with one
	 * of them, or -1.
	 */
	public final static short NODE_SET_ATOM = 1;
	public final static short BOOLEAN_ATOM = 2;
	public final static short NUMBER_ATOM = 3;
	public final static short LITERAL_ATOM = 4;

	/**
	 * Function codes come in numeric blocks: core node-set functions 1 to 7, string 11 to 20,
	 * boolean 31 to 35, number 41 to 45, math 50 to 66, set 80 to 89, str 100 to 111, clark 120 to
	 * 121, evaluation 130 to 134, search 140 and doc-name 150. Values in the gaps are unassigned,
	 * and 0 marks an unrecognized name.
	 */
	public final static short UNKNOWN_FUNCTION = 0;
	public final static short LAST = 1;
	public final static short POSITION = 2;
	public final static short COUNT = 3;
	public final static short ID = 4;
	public final static short LOCAL_NAME = 5;
	public final static short NAMESPACE_URI = 6;
	public final static short NAME = 7;
	public final static short STRING = 11;
	public final static short CONCAT = 12;
	public final static short STARTS_WITH = 13;
	public final static short CONTAINS = 14;
	public final static short SUBSTRING_BEFORE = 15;
	public final static short SUBSTRING_AFTER = 16;
	public final static short SUBSTRING = 17;
	public final static short STRING_LENGTH = 18;
	public final static short NORMALIZE_SPACE = 19;
	public final static short TRANSLATE = 20;
	public final static short BOOLEAN = 31;
	public final static short NOT = 32;
	public final static short TRUE = 33;
	public final static short FALSE = 34;
	public final static short LANG = 35;
	public final static short NUMBER = 41;
	public final static short SUM = 42;
	public final static short FLOOR = 43;
	public final static short CEILING = 44;
	public final static short ROUND = 45;

	/**
	 * The math block covers the "math:" names. The prefix is part of the string getFunctionCode
	 * matches, so "min" alone gives UNKNOWN_FUNCTION.
	 */
	public final static short MATH_MIN = 50;
	public final static short MATH_MAX = 51;
	public final static short MATH_HIGHEST = 52;
	public final static short MATH_LOWEST = 53;
	public final static short MATH_ABS = 54;
	public final static short MATH_SQRT = 55;
	public final static short MATH_POWER = 56;
	public final static short MATH_LOG = 57;
	public final static short MATH_RANDOM = 58;
	public final static short MATH_SIN = 59;
	public final static short MATH_COS = 60;
	public final static short MATH_TAN = 61;
	public final static short MATH_ASIN = 62;
	public final static short MATH_ACOS = 63;
	public final static short MATH_ATAN = 64;
	public final static short MATH_ATAN2 = 65;
	public final static short MATH_EXP = 66;

	/**
	 * The set block covers the "set:" names and is decoded back with the same prefix.
	 */
	public final static short  SET_DIFFERENCE = 80;
	public final static short  SET_INTERSECTION = 81;
	public final static short  SET_DISTINCT = 82;
	public final static short  SET_HAS_SAME_NODE = 83;
	public final static short  SET_LEADING = 84;
	public final static short  SET_TRAILING = 85;
	public final static short  SET_GENERATE_ID = 86;
	public final static short  SET_EQ = 87;
	public final static short  SET_ORDER = 88;
	public final static short  SET_REVERSE = 89;

	public final static short  STR_ALIGN = 100;
	public final static short  STR_CONCAT = 101;
	public final static short  STR_PADDING = 102;
	public final static short  STR_INDEX_OF = 103;
	public final static short  STR_LAST_INDEX_OF = 104;
	public final static short  STR_REGION_MATCHES = 105;
	public final static short  STR_TO_LOWER_CASE = 106;
	public final static short  STR_TO_UPPER_CASE = 107;
	/**
	 * ENDS_WITH sits in the str block, but its matched name has no prefix: getFunctionCode accepts
	 * "ends-with", not "str:ends-with".
	 */
	public final static short  ENDS_WITH = 108;
	public final static short  STR_COUNT_TOKENS = 109;
	public final static short  STR_TOKEN_AT = 110;
	public final static short  STR_NORMALIZE = 111;

	/**
	 * These two are separate codes from STR_COUNT_TOKENS and STR_TOKEN_AT and are reached only
	 * through the "clark:" prefix.
	 */
	public final static short CLARK_COUNT_TOKENS = 120;
	public final static short CLARK_TOKEN_AT = 121;

	public final static short SET_EVAL = 130;
	public final static short STR_EVAL = 131;
	public final static short MATH_EVAL = 132;
	public final static short BOOL_EVAL = 133;
	/**
	 * The constant names here differ from their source names: BOOL_EVAL is matched from "test" and
	 * BOOL_INVALID_CONTEXT from "error".
	 */
	public final static short BOOL_INVALID_CONTEXT = 134;
	
	public final static short INDEX_SEARCH = 140;

	public final static short DOC_NAME = 150;

	/**
	 * The name is lowercased first, so "Child" and "CHILD" resolve alike, and a null name throws
	 * NullPointerException from toLowerCase. Only attribute, child and descendant depend on
	 * lastNodeType: they yield their axis when the stored test is element or node(), and
	 * USELESS_AXIS otherwise. For example, with TEXT_NODE_TEST stored, "child" returns 17.
	 */
	public static short getAxisCode( String name){
		String lowName = name.toLowerCase();

		if( lowName.equals( "ancestor"))
			return ANCESTOR_AXIS;
		if( lowName.equals( "ancestor-or-self"))
			return ANCESTOR_OR_SELF_AXIS;
		// The same element-or-node() guard is repeated for child and descendant below.
		// descendant-or-self and the remaining axes are returned without consulting lastNodeType.
		if( lowName.equals( "attribute")){
			if( lastNodeType.getType() == Defs.ELEMENT_NODE_TEST ||
				  lastNodeType.getType() == Defs.NODE_NODE_TEST)
				return ATTRIBUTE_AXIS;
			else
				return USELESS_AXIS;
		}
		if( lowName.equals( "child")){
			if( lastNodeType.getType() == Defs.ELEMENT_NODE_TEST ||
				  lastNodeType.getType() == Defs.NODE_NODE_TEST)
				return CHILD_AXIS;
			else
				return USELESS_AXIS;
		}
		if( lowName.equals( "descendant")){
			if( lastNodeType.getType() == Defs.ELEMENT_NODE_TEST ||
				  lastNodeType.getType() == Defs.NODE_NODE_TEST)
				return DESCENDANT_AXIS;
			else
				return USELESS_AXIS;
		}
		if( lowName.equals( "descendant-or-self"))
			return DESCENDANT_OR_SELF_AXIS;
		if( lowName.equals( "following"))
			return FOLLOWING_AXIS;
		if( lowName.equals( "following-sibling"))
			return FOLLOWING_SIBLING_AXIS;
		// "next" and "previous" resolve to their own axis codes alongside the standard names.
		if( lowName.equals( "next"))
			return NEXT_AXIS;
		if( lowName.equals( "previous"))
			return PREVIOUS_AXIS;
		if( lowName.equals( "namespace"))
			return NAMESPACE_AXIS;
		if( lowName.equals( "parent"))
			return PARENT_AXIS;
		if( lowName.equals( "preceding"))
			return PRECEDING_AXIS;
		if( lowName.equals( "preceding-sibling"))
			return PRECEDING_SIBLING_AXIS;
		if( lowName.equals( "self"))
			return SELF_AXIS;
		// "/" maps to ROOT_AXIS, which decodeAxis renders as "root", so decoding does not give
		// back "/".
		if( lowName.equals( "/"))
			return ROOT_AXIS;

		return WRONG_AXIS;
	}

	/**
	 * The lowercased name is tested against each known name in turn, returning on the first
	 * equality. Prefixed names must match the prefix exactly as written here, and anything
	 * unmatched, including an empty string, falls through to UNKNOWN_FUNCTION. A null name throws
	 * from toLowerCase.
	 */
	public static short getFunctionCode( String name){
		String lowName = name.toLowerCase();

		if( lowName.equals( "last"))
			return LAST;
		if( lowName.equals( "position"))
			return POSITION;
		if( lowName.equals( "count"))
			return COUNT;
		if( lowName.equals( "id"))
			return ID;
		if( lowName.equals( "local-name"))
			return LOCAL_NAME;
		if( lowName.equals( "namespace-uri"))
			return NAMESPACE_URI;
		if( lowName.equals( "name"))
			return NAME;
		if( lowName.equals( "string"))
			return STRING;
		if( lowName.equals( "concat"))
			return CONCAT;
		if( lowName.equals( "starts-with"))
			return STARTS_WITH;
		if( lowName.equals( "contains"))
			return CONTAINS;
		if( lowName.equals( "substring-before"))
			return SUBSTRING_BEFORE;
		if( lowName.equals( "substring-after"))
			return SUBSTRING_AFTER;
		if( lowName.equals( "substring"))
			return SUBSTRING;
		if( lowName.equals( "string-length"))
			return STRING_LENGTH;
		if( lowName.equals( "normalize-space"))
			return NORMALIZE_SPACE;
		if( lowName.equals( "translate"))
			return TRANSLATE;
		if( lowName.equals( "boolean"))
			return BOOLEAN;
		if( lowName.equals( "not"))
			return NOT;
		if( lowName.equals( "true"))
			return TRUE;
		if( lowName.equals( "false"))
			return FALSE;
		if( lowName.equals( "lang"))
			return LANG;
		if( lowName.equals( "number"))
			return NUMBER;
		if( lowName.equals( "sum"))
			return SUM;
		if( lowName.equals( "floor"))
			return FLOOR;
		if( lowName.equals( "ceiling"))
			return CEILING;
		if( lowName.equals( "round"))
			return ROUND;

		// Matching from here on uses the prefixed forms that the decode table returns, so
		// getFunctionCode and decodeFunctionName stay inverse for these names.
		if( lowName.equals("math:min"))
			return MATH_MIN;
		if( lowName.equals("math:max"))
			return MATH_MAX;
		if( lowName.equals("math:highest"))
			return MATH_HIGHEST;
		if( lowName.equals("math:lowest"))
			return MATH_LOWEST;
		if( lowName.equals("math:abs"))
			return MATH_ABS;
		if( lowName.equals("math:sqrt"))
			return MATH_SQRT;
		if( lowName.equals("math:power"))
			return MATH_POWER;
		if( lowName.equals("math:log"))
			return MATH_LOG;
		if( lowName.equals("math:random"))
			return MATH_RANDOM;
		if( lowName.equals("math:sin"))
			return MATH_SIN;
		if( lowName.equals("math:cos"))
			return MATH_COS;
		if( lowName.equals("math:tan"))
			return MATH_TAN;
		if( lowName.equals("math:asin"))
			return MATH_ASIN;
		if( lowName.equals("math:acos"))
			return MATH_ACOS;
		if( lowName.equals("math:atan"))
			return MATH_ATAN;
		if( lowName.equals("math:atan2"))
			return MATH_ATAN2;
		if( lowName.equals("math:exp"))
			return MATH_EXP;

		if( lowName.equals("set:difference"))
	 		return SET_DIFFERENCE;
		if( lowName.equals("set:intersection"))
			return SET_INTERSECTION;
		if( lowName.equals("set:distinct"))
			return SET_DISTINCT;
		if( lowName.equals("set:has-same-node"))
			return SET_HAS_SAME_NODE;
		if( lowName.equals("set:leading"))
			return SET_LEADING;
		if( lowName.equals("set:trailing"))
			return SET_TRAILING;
		if( lowName.equals("set:generate-id"))
			return SET_GENERATE_ID;
		if( lowName.equals("set:eq"))
			return SET_EQ;
		if( lowName.equals("set:order"))
			return SET_ORDER;
		if( lowName.equals("set:reverse"))
			return SET_REVERSE;

		if( lowName.equals("str:align"))
			return STR_ALIGN;
		if( lowName.equals("str:concat"))
			return STR_CONCAT;
		if( lowName.equals("str:padding"))
			return STR_PADDING;
		if( lowName.equals("str:index-of"))
			return STR_INDEX_OF;
		if( lowName.equals("str:last-index-of"))
			return STR_LAST_INDEX_OF;
		if( lowName.equals("str:region-matches"))
			return STR_REGION_MATCHES;
		if( lowName.equals("str:to-lower-case"))
			return STR_TO_LOWER_CASE;
		if( lowName.equals("str:to-upper-case"))
			return STR_TO_UPPER_CASE;
		if( lowName.equals("ends-with"))
			return ENDS_WITH;
		if( lowName.equals("str:count-tokens"))
			return STR_COUNT_TOKENS;
		if( lowName.equals("str:token-at"))
			return STR_TOKEN_AT;
		if( lowName.equals("str:normalize"))
			return STR_NORMALIZE;
		if( lowName.equals("clark:count-tokens"))
			return CLARK_COUNT_TOKENS;
		if( lowName.equals("clark:token-at"))
			return CLARK_TOKEN_AT;

		// The eval names span set, str and math prefixes, while the boolean form is the unprefixed
		// "test" below.
		if( lowName.equals("set:eval"))
			return SET_EVAL;
		if( lowName.equals("str:eval"))
			return STR_EVAL;
		if( lowName.equals("math:eval"))
			return MATH_EVAL;

		if( lowName.equals("test"))
			return BOOL_EVAL;
		if( lowName.equals("error"))
			return BOOL_INVALID_CONTEXT;

		// "search" and "doc-name" are unprefixed extensions checked last before the unknown
		// fallback.
		if( lowName.equals("search"))
			return INDEX_SEARCH;

		if( lowName.equals("doc-name"))
			return DOC_NAME;

		return UNKNOWN_FUNCTION;

	}

	/**
	 * Returns "root" for ROOT_AXIS, "WRONG!!!" for WRONG_AXIS and an empty string for any code
	 * outside the table. Apart from ROOT_AXIS, the names equal what getAxisCode accepts.
	 */
	public static String decodeAxis( short code){
		switch( code){
			case ANCESTOR_AXIS:
				return "ancestor";
			case ANCESTOR_OR_SELF_AXIS:
				return "ancestor-or-self";
			case ATTRIBUTE_AXIS:
				return "attribute";
			case CHILD_AXIS:
				return "child";
			case DESCENDANT_AXIS:
				return "descendant";
			case DESCENDANT_OR_SELF_AXIS:
				return "descendant-or-self";
			case FOLLOWING_AXIS:
				return "following";
			case FOLLOWING_SIBLING_AXIS:
				return "following-sibling";
			case NEXT_AXIS:
				return "next";
			case PREVIOUS_AXIS:
				return "previous";
			case NAMESPACE_AXIS:
				return "namespace";
			case PARENT_AXIS:
				return "parent";
			case PRECEDING_AXIS:
				return "preceding";
			case PRECEDING_SIBLING_AXIS:
				return "preceding-sibling";
			case SELF_AXIS:
				return "self";
			case ROOT_AXIS:
				return "root";
			case USELESS_AXIS:
				return "Useless";
			case VARIABLE_AXIS:
				return "VariableAxis";
			case DOCUMENT_AXIS:
				return "document";
			case FUNCTION_AXIS:
				return "FunctionAxis";
			case WRONG_AXIS:
				return "WRONG!!!";
			default:
				return "";
		}
	}

	/**
	 * BinaryObject.toXML and restoreText use this table. MOD_OP and DIV_OP render as the words
	 * "mod" and "div", the spellings XPath gives those operators. The non-binary kinds 15 to 19
	 * get descriptive labels, and any other code gives "*unknown*".
	 */
	public static String decodeOperator( short operator){
		switch( operator){
			case UNION_OP:
				return "|";
        case OR_OP:
          return "or";
        case AND_OP:
          return "and";
        case EQUAL_OP:
          return "=";
        case NOT_EQUAL_OP:
          return "!=";
        case LESS_OP:
          return "<";
        case LESS_OR_EQUAL_OP:
          return "<=";
        case GREATER_OP:
          return ">";
        case GREATER_OR_EQUAL_OP:
          return ">=";
        case PLUS_OP:
          return "+";
        case MINUS_OP:
          return "-";
				case MOD_OP:
					return "mod";
        case MULTIPLY_OP:
          return "*";
        case DIV_OP:
          return "div";
 			case AXIS_OP:
				return "Axis";
      case FUNCTION_CALL:
        return "Function"; 
			case ATOMIC_SYMBOL:
				return "Atomic"; 
			case VARIABLE_SYMBOL:
				return "Variable";
			case MULTI_VAR_OBJECT:
				return "MultyVar";
			default:
				return "*unknown*";
		}
	}

	/**
	 * For every name getFunctionCode recognizes, this returns that same lowercase name; for
	 * example, 13 gives "starts-with" and 131 gives "str:eval". Both UNKNOWN_FUNCTION and
	 * unassigned codes give "Unknown".
	 */
	public static String decodeFunctionName( short code){
		switch( code){
			case UNKNOWN_FUNCTION:
				return "Unknown";
			case LAST:
				return "last";
			case POSITION:
				return "position";
			case COUNT:
				return "count";
			case ID:
				return "id";
			case LOCAL_NAME:
				return "local-name";
			case NAMESPACE_URI:
				return "namespace-uri";
			case NAME:
				return "name";
			case STRING:
				return "string";
			case CONCAT:
				return "concat";
			case STARTS_WITH:
				return "starts-with";
			case CONTAINS:
				return "contains";
			case SUBSTRING_BEFORE:
				return "substring-before";
			case SUBSTRING_AFTER:
				return "substring-after";
			case SUBSTRING:
				return "substring";
			case STRING_LENGTH:
				return "string-length";
			case NORMALIZE_SPACE:
				return "normalize-space";
			case TRANSLATE:
				return "translate";
			case BOOLEAN:
				return "boolean";
			case NOT:
				return "not";
			case TRUE:
				return "true";
			case FALSE:
				return "false";
			case LANG:
				return "lang";
			case NUMBER:
				return "number";
			case SUM:
				return "sum";
			case FLOOR:
				return "floor";
			case CEILING:
				return "ceiling";
			case ROUND:
				return "round";
			case MATH_MIN:
				return "math:min";
			case MATH_MAX:
				return "math:max";
			case MATH_HIGHEST:
				return "math:highest";
			case MATH_LOWEST:
				return "math:lowest";
			case MATH_ABS:
				return "math:abs";
			case MATH_SQRT:
				return "math:sqrt";
			case MATH_POWER:
				return "math:power";
			case MATH_LOG:
				return "math:log";
			case MATH_RANDOM:
				return "math:random";
			case MATH_SIN:
				return "math:sin";
			case MATH_COS:
				return "math:cos";
			case MATH_TAN:
				return "math:tan";
			case MATH_ASIN:
				return "math:asin";
			case MATH_ACOS:
				return "math:acos";
			case MATH_ATAN:
				return "math:atan";
			case MATH_ATAN2:
				return "math:atan2";
			case MATH_EXP:
				return "math:exp";

			case SET_DIFFERENCE:
				return "set:difference";
		  case SET_INTERSECTION:
				return "set:intersection";
			case SET_DISTINCT:
				return "set:distinct";
			case SET_HAS_SAME_NODE:
				return "set:has-same-node";
			case SET_LEADING:
				return "set:leading";
			case SET_TRAILING:
				return "set:trailing";
			case SET_GENERATE_ID:
				return "set:generate-id";
			case SET_EQ:
				return "set:eq";
			case SET_ORDER:
				return "set:order";
			case SET_REVERSE:
				return "set:reverse";
			case STR_ALIGN:
				return "str:align";
			case STR_CONCAT:
				return "str:concat";
			case STR_PADDING:
				return "str:padding";
			case STR_INDEX_OF:
				return "str:index-of";
			case STR_LAST_INDEX_OF:
				return "str:last-index-of";
			case STR_REGION_MATCHES:
				return "str:region-matches";
			case STR_TO_LOWER_CASE:
				return "str:to-lower-case";
			case STR_TO_UPPER_CASE:
				return "str:to-upper-case";
			case ENDS_WITH:
				return "ends-with";
			case STR_COUNT_TOKENS:
				return "str:count-tokens";
			case STR_TOKEN_AT:
				return "str:token-at";
			case STR_NORMALIZE:
				return "str:normalize";
			case CLARK_COUNT_TOKENS:
				return "clark:count-tokens";
			case CLARK_TOKEN_AT:
				return "clark:token-at";

			case SET_EVAL:
				return "set:eval";
			case STR_EVAL:
				return "str:eval";
			case MATH_EVAL:
				return "math:eval";
			case BOOL_EVAL:
				return "test";
			case BOOL_INVALID_CONTEXT:
				return "error";
			case INDEX_SEARCH:
				return "search";
			case DOC_NAME:
				return "doc-name";

			default:
				return "Unknown";
		}
	}

	/**
	 * True only when op1's code is strictly lower. For example, OR_OP (2) against AND_OP (3) gives
	 * true, and equal codes give false.
	 */
	public static boolean isPriorityPreceding( short op1, short op2){
			return op1 < op2;
	}

}
