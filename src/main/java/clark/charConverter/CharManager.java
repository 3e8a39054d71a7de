package clark.charConverter;

import clark.editor.ClarkEditor;
import clark.loader.DefaultFileFilter;
import clark.w3c.dom.Document;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Class that manages character encodings
 *
 */
public class CharManager
{
	/**
	 * Encoding indices are consecutive from 0. DEFAULT has no table file and no display name.
	 */
	public static final int DEFAULT =0;

	/**
	 * Each value is the previous one plus one, so inserting a constant in the middle renumbers
	 * every constant after it.
	 */
	public static final int CYRILLIC =DEFAULT+1;
	public static final int LATIN_1 =CYRILLIC+1;
	public static final int LATIN_2 =LATIN_1+1;
	public static final int LATIN_5 =LATIN_2+1;
	public static final int GREEK =LATIN_5+1;
	public static final int HEBREW =GREEK+1;
	public static final int BALTIC =HEBREW+1;
	public static final int ARABIC =BALTIC+1;
	public static final int THAI =ARABIC+1;
	public static final int VIET_NAM =THAI+1;

	public static final int ISO_CYRILLIC =VIET_NAM+1;
	public static final int ISO_GREEK =ISO_CYRILLIC+1;
	public static final int ISO_TURKISH =ISO_GREEK+1;
	public static final int ISO_ARABIC =ISO_TURKISH+1;
	public static final int ISO_BALTIC =ISO_ARABIC+1;
	public static final int ISO_HEBREW =ISO_BALTIC+1;
	public static final int ISO_LATIN_9 =ISO_HEBREW+1;
	public static final int ISO_LATIN_1 =ISO_LATIN_9+1;
	public static final int ISO_LATIN_2 =ISO_LATIN_1+1;
	public static final int ISO_LATIN_3 =ISO_LATIN_2+1;

	public static final int OEM_CYRILLIC =ISO_LATIN_3+1;
	public static final int OEM_US =OEM_CYRILLIC+1;
	public static final int OEM_ARABIC =OEM_US+1;
	public static final int OEM_GREEK =OEM_ARABIC+1;
	public static final int OEM_BALTIC =OEM_GREEK+1;
	public static final int OEM_LATIN1 =OEM_BALTIC+1;
	public static final int OEM_LATIN2 =OEM_LATIN1+1;
	public static final int OEM_TURKISH =OEM_LATIN2+1;
	public static final int OEM_LATIN1E =OEM_TURKISH+1;
	public static final int OEM_HEBREW =OEM_LATIN1E+1;
	public static final int OEM_RUSSIAN =OEM_HEBREW+1;

	public static final int KOI8_R =OEM_RUSSIAN+1;
	public static final int KOI8_U =KOI8_R+1;
	public static final int KOI8_C =KOI8_U+1;

    //utility constants
	public static String NL= System.getProperty("line.separator")!=null?System.getProperty("line.separator"):"\r\n";
	/**
	 * Falls back to "\r\n" and "/" when the system property is absent.
	 */
	public static String FILE_SEP= System.getProperty("file.separator")!=null?System.getProperty("file.separator"):"/";

	/**
	 * Load a reverse transaltion table
	 * @param index the index of the charset
	 * @return the table
	 */
	public static HashMap getReverseTable (int index)
	{
		//load the XML document
		Document d=null;

		HashMap result = new HashMap ( 160 );

		//the name of the file with the information
		String fileName="resources/enc/"+getFileName ( index );

		//load the document
		try
		{ d=ClarkEditor.jarLoader.loadXML(fileName, DefaultFileFilter.ASCII);}
		catch(Exception e)
		{ return result; }

		//list of the values in the table
		LinkedList nodes=null;
		//the current node
		Node n=null;
		//the previous node
		Node pn=null;

		// symbol representing the unicode chracter
		int unisym=0;


		//create all codes
		nodes=MainXPath.processXPath ( "/TR/td[2]",d.getDocumentElement() );
		for(ListIterator li=nodes.listIterator();li.hasNext(); )
		{
			//get the latin symbol in the row
			n=(Node)li.next();
			//get the 2nd node
			n=n.getFirstChild();
			if(n==null || n.getNodeType()!=Node.TEXT_NODE)
				continue;
			//see what is the symbol in the first document
			unisym=getCode ( n.toString() );
			// Skips ASCII and unparsable cells (-1), because uni2ascii passes characters below 128
			// through unchanged.
			if(unisym<128)
				continue;

			//get the symbol in the document

			//with Xpath find the previous element in sibling coupled with text contained in it
			LinkedList siblings=MainXPath.processXPath ( "preceding-sibling::td/text()",n.getParentNode());
			// For a second cell, the only preceding sibling is the row's first cell.
			if(siblings.size()==0)
				continue;
			pn=(Node)siblings.getFirst();
			//assert if it  is text
			if(pn.getNodeType()!=Node.TEXT_NODE)
				continue;
			//get its value
			int na=getCode ( pn.toString() );
			// Only values that fit in one unsigned byte are stored.
			if(na<128 || na>255)
				continue;

			//store the reverse mapping
			result.put (new Character((char)(unisym)),new Character( ( char ) ( na ) ) );

		}

		return result;

	}
    /**
	 * Get the additional chars for this encoding
	 * @param fileName the name of the file with the symbol table
	 */
	public static char [] getTable(String fileName)
	{

		//load the XML document
		Document d=null;
		//load the document
		try
		{ d=ClarkEditor.jarLoader.loadXML(fileName, DefaultFileFilter.ASCII);}
		catch(Exception e)
		{ return null; }

		//list of the values in the table
		LinkedList nodes=null;
		//the current node
		Node n=null;
		//the previous node
		Node pn=null;

		//select the first cell of every row
		nodes=MainXPath.processXPath ( "/TR/td[1]",d.getDocumentElement() );
		// Returns null when the file has no rows, the same as a load failure, so callers treat
		// both alike.
		if(nodes.size()==0)
			return null;
		//prepare the table
		char [] result=new char[128];
		// Zero marks "no mapping". correctChar then falls back to the raw byte value.
		Arrays.fill(result,(char)0);

		int count=0;

		//each entry is representing a cell in this position
		for(ListIterator li=nodes.listIterator();li.hasNext(); )
		{
			//get the cell
			n=(Node)li.next();


			//see what is the symbol in the first document
			n=n.getFirstChild();

			if(n==null || n.getNodeType()!=Node.TEXT_NODE)
				continue;
			//get the char value of this symbol
			int code=getCode ( n.toString() );
			// if it is not a hex vlue skip it
			if(code<128 || code>255)
				continue;


			//with Xpath find the next element in sibling coupled with text contained in it
			LinkedList siblings=MainXPath.processXPath ( "following-sibling::td/text()",n.getParentNode());
			if(siblings.size()==0)
				continue;
			pn=(Node)siblings.getFirst();
			//asert if it  is text
			if(pn.getNodeType()!=Node.TEXT_NODE)
				continue;

			//get its value
			int na=getCode ( pn.toString() );
			if(na==-1 )
				continue;

			//store the translated symbol
			result[code-128]=( char ) ( na );
			count++;

		}

		return result;

	}

	/**
	 * Get the additional chars for the encoding with the given index
	 * @param index the index of the charset
	 * @return the table
	 */
	public static char [] getTable(int index)
	{
		// Reads the same file that getReverseTable uses for this index.
		return getTable("resources/enc/"+getFileName ( index ));
	}

   /**
	 * Gets regular latin symbols and returns their HTML presentation as characters
	 * @param  bytes array of bytes that should be converted to chars
	 * @param enc the index of the target encoding
	 * @return the resulting string
	 */
	public static String correctChars(byte []bytes,int enc)
	{

		StringBuffer b=new StringBuffer(bytes.length);

		//the name of the file with the information
		String fileName="resources/enc/"+getFileName ( enc );

		char []table=getTable(fileName);
		// Without a table, the bytes are decoded with the platform default charset.
		if(table==null)
			return new String(bytes);

		for(int i=0;i<bytes.length;i++)
	    b.append(correctChar(bytes[i],table));

		return b.toString();

	}
    /**
	 * correct the char using a fixed table
	 * @param chr the input symbol
	 * @param table  the conversion table
	 * @return the corrected symbol
	 */
	public static char correctChar(byte chr, char [] table){
		// The mask turns a signed byte into 0..255. For example, (byte)0xE0 is -32 and becomes
		// 224.
		return correctChar(chr & 0x000000FF,table);
	}


	/**
	 * correct the char using a fixed table
	 * @param chr the input symbol
	 * @param table  the conversion table
	 * @return the corrected symbol
	 */
	public static char correctChar(int chr, char [] table){
		// chr must be in 0..255. Values up to 127 are returned unchanged, and anything above 255
		// falls outside the 128-entry table.
		char result=(char)chr;
		//if the symbol is over 127 get the correct value
		if(chr>127)
		{
			//get the result
			result=table[chr-128];
			//if no result found get the filesystem representation
			if(result==0)
				result=(char)chr;
		}
		return result;

	}
    /**
     * Produces exactly one byte per char. Characters of 128 and above that have no entry in the
     * table become '?', which includes each half of a surrogate pair. The table must not be null
     * when the text contains such characters.
     */
    public static byte [] uni2ascii(String cont,HashMap table)
	{

		// string that will holde the result
		byte [] result=new byte[cont.length()];
		//the current char
		char c;

		//for each charcter in the file
		for(int i=0;i<cont.length();i++)
		{
			c=cont.charAt(i);

			if ( c >= 128 )
			{
				//try to get reverse translation for this char

				Character ascii = ( Character ) table.get ( new Character ( c ) );

		      //if an ASCII value is found use it else use '?'
			  if ( ascii != null ) {
			  	// Table values are 128..255. The cast gives a negative byte with the same bit
			  	// pattern.
			  	result[i]=(byte)ascii.charValue();
			  }
			  else
			  	result[i]=(byte)'?';


			}
			else
				//for ASCII characters just use the unicode
				result[i]= (byte)(c & 0x000000FF);

		}

		return result;
	}

	/**
	 * Utility function which parses a hex value
	 */
	private static int getCode(String str){
		try{
			// Reads the cell as hex after trimming whitespace. For example, "e9" gives 233, while
			// "0x" prefixes and non-hex text give -1.
			return Integer.parseInt (str.trim(),16);
		}
		catch(NumberFormatException e){}

		return -1;

	}



    /**
	 * get the encoding file name according to the index in the table
	 * @param index
	 * @return the encoding file name
	 */
	public static  String getFileName(int index){

		// DEFAULT and any unknown index return the empty name.
		String result="";

        switch(index)
		{




			 // Each constant's file must stay in step with its entries in getEncName and
			 // getISOName.
			 case LATIN_1:
				 result = "1250.enc";
				 break;

			case CYRILLIC:
				 result = "1251.enc";
				 break;

			case LATIN_2:
				 result = "1252.enc";
				 break;


			case LATIN_5:
				 result = "1254.enc";
				 break;

			case GREEK:
				 result = "1253.enc";
				 break;

			case HEBREW:
				result = "1255.enc";
				break;

			case ARABIC:
				 result = "1256.enc";
				 break;

		    case BALTIC:
				 result = "1257.enc";
				 break;

			case VIET_NAM:
				 result = "1258.enc";
				 break;

	        case THAI:
		         result = "874.enc";
				 break;

			case OEM_CYRILLIC:
				 result = "OEM-855.enc";
				 break;

			case KOI8_R:
				 result= "koi8-r.enc";
				 break;

			case KOI8_U:
				result= "koi8-u.enc";
			    break;

			case KOI8_C:
				 result = "koi8-c.enc";
				 break;

			case ISO_LATIN_1:
				 result = "iso-8859-1.enc";
				 break;

			case ISO_LATIN_2:
				result = "iso-8859-2.enc";
				 break;

			case ISO_LATIN_3:
				 result= "iso-8859-3.enc";
                 break;

			case ISO_LATIN_9:
				 result = "iso-8859-15.enc";
				 break;

			case ISO_CYRILLIC:
   				 result = "iso-8859-5.enc";
   				 break;

		    case ISO_GREEK:
  				 result = "iso-8859-7.enc";
  				 break;

			case ISO_ARABIC:
				 result = "iso-8859-6.enc";
				 break;

			case ISO_TURKISH:
				 result = "iso-8859-9.enc";
				 break;

			case ISO_HEBREW:
				 result = "iso-8859-8.enc";
				 break;

			case ISO_BALTIC:
   				 result = "iso-8859-4.enc";
   				 break;


   			case OEM_US:
				 result = "OEM-437.enc";
				 break;

   			case OEM_GREEK:
				 result = "OEM-737.enc";
				 break;

   			case OEM_BALTIC:
				 result = "OEM-775.enc";
				 break;

   			case OEM_TURKISH:
				 result = "OEM-857.enc";
				 break;

   			case OEM_LATIN1:
				 result = "OEM-850.enc";
				 break;

   			case OEM_LATIN2:
				 result = "OEM-852.enc";
				 break;

   			case OEM_LATIN1E:
				 result = "OEM-858.enc";
				 break;

   			case OEM_ARABIC:
				 result = "OEM-720.enc";
				 break;

   			case OEM_HEBREW:
   				 result = "OEM-862.enc";
   				 break;

   			case OEM_RUSSIAN:
   				 result = "OEM-866.enc";
   				 break;
		}
        return result;
	}

	public static String getEncName(int enc)
	{
		switch(enc)
	    {
			case LATIN_1:
				return "Latin 1 (Windows-1250)";

			case CYRILLIC:
				return "Cyrillic (Windows-1251)";

			case LATIN_2:
				return "Latin 2 (Windows-1252)";


			case LATIN_5:
				return "Latin 5 (Windows-1254)";

			case GREEK:
				return "Greek (Windows-1253)";

			case HEBREW:
				return "Hebrew (Windows-1255)";

			case ARABIC:
				 return "Arabic (Windows-1256)";

		    case BALTIC:
				 return "Baltic (Windows-1257)";

			case VIET_NAM:
				return "Viet Nam (Windows-1258)";

			case THAI:
				return "Thai (Windows-874)";


			//ISO TABLES

			case ISO_LATIN_1:
				return "Latin 1 (ISO 8859-1)";

			case ISO_LATIN_2:
				return "Latin 2 (ISO 8859-2)";

			case ISO_LATIN_3:
				 return "Latin 3 (ISO 8859-3)";


			case ISO_LATIN_9:
				return "Latin 9 (ISO 8859-15)";

			case ISO_CYRILLIC:
				 return "Cyrillic (ISO 8859-5)";

			 case ISO_GREEK:
				 return "Greek (ISO 8859-7)";

			case ISO_ARABIC:
				return "Arabic (ISO 8859-6)";

			case ISO_TURKISH:
				return "Turkish (ISO 8859-9)";

			case ISO_HEBREW:
				return "Hebrew (ISO 8859-8)";

  			case ISO_BALTIC:
				return "Baltic (ISO 8859-4)";

  			//OEM TABLES
  			case OEM_CYRILLIC:
  				return "Cyrillic (OEM 855)";

  			case OEM_ARABIC:
				 return "Arabic (OEM 720)";

  			case OEM_US:
				 return "US Codepage (OEM 437)";

  			case OEM_GREEK:
				 return "Greek (OEM 737)";

  			case OEM_BALTIC:
			    return "Baltic (OEM 775)";

  			case OEM_TURKISH:
				return "Turkish (OEM 857)";

  			case OEM_LATIN1:
				 return "Multilingual Latin 1 (OEM 850)";

  			case OEM_LATIN2:
				return "Latin 2 (OEM 852)";

  			case OEM_LATIN1E:
				return "Multilingual Latin 1 + euro (OEM 858)";

  			case OEM_HEBREW:
				return "Hebrew (OEM 862)";

  			case OEM_RUSSIAN:
				return "Russian (Cyrillic 2) (OEM 866)";

  			case KOI8_R:
				 return "Cyrillic Russian (KOI8-R)";

  			case KOI8_U:
  				 return "Cyrillic Ukrainian (KOI8-U)";

  			case KOI8_C:
				 return "Cyrillic Ancient (KOI8-C)";

			// DEFAULT and unknown indices give null here, unlike getISOName.
			default:
				return null;
		}

	}

	public static String getISOName(int enc)
	{
		switch(enc)
		{
			case LATIN_1:
				return "windows-1250";

			case CYRILLIC:
				return "windows-1251";

			case LATIN_2:
				return "windows-1252";


			case LATIN_5:
				return "windows-1254";

			case GREEK:
				return "windows-1253";

			case HEBREW:
				return "windows-1255";

			case ARABIC:
				 return "windows-1256";

		    case BALTIC:
				 return "windows-1257";

			case VIET_NAM:
				return "windows-1258";

			case THAI:
				return "windows-874";


			//ISO TABLES

			case ISO_LATIN_1:
				return "iso-8859-1";

			case ISO_LATIN_2:
				return "iso-8859-2";

			case ISO_LATIN_3:
				return "iso-8859-3";


			case ISO_LATIN_9:
				return "iso-8859-15";

			case ISO_CYRILLIC:
				return "iso-8859-5";

			 case ISO_GREEK:
				 return "iso-8859-7";

			case ISO_ARABIC:
				return "iso-8859-6";

			case ISO_TURKISH:
				return "iso-8859-9";

			case ISO_HEBREW:
				return "iso-8859-8";

  			case ISO_BALTIC:
				return "iso-8859-4";

  			//OEM TABLES
  			case OEM_CYRILLIC:
  				 return "IBM855";

  			case OEM_ARABIC:
  				 return "IBM720";

  			case OEM_US:
				 return "IBM437";

  			case OEM_GREEK:
				 return "IBM737";

  			case OEM_BALTIC:
			     return "IBM775";

  			case OEM_TURKISH:
				 return "IBM857";

  			case OEM_LATIN1:
				 return "IBM850";

  			case OEM_LATIN2:
				 return "IBM852";

  			case OEM_LATIN1E:
			    return "IBM00858";

  			case OEM_HEBREW:
				return "IBM862";

  			case OEM_RUSSIAN:
				 return "IBM866";

  			case KOI8_R:
				 return "KOI8-R";

  			case KOI8_U:
  				 return "KOI8-U";

  			case KOI8_C:
				 return "KOI8-C";

			 // DEFAULT and unknown indices fall back to UTF-8.
			 default:
				 return "UTF-8";
	    }

	}

}
