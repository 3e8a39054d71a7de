/*
 * Builds the three tokenizers every new memory starts with: two character-class tokenizers made by
 * TokeManager from parallel lists of token names and character sets, and a regular-expression
 * tokenizer layered on the second. createInitTokenizers keeps the order Default, Mixed, MixedWord
 * and passes the same Mixed instance into createMixedWord.
 */
package clark.memory;

import clark.tokenizer.FSATokenizer;
import clark.tokenizer.TokeManager;
import clark.tokenizer.Tokenizer;

import java.util.HashMap;
import java.util.LinkedList;

public class TokenizerInit
{
	/**
	 * Creates the initial tokenizers: Default, Mixed and MixedWord.
	 */
	public static LinkedList createInitTokenizers()
	{
		LinkedList llist = new LinkedList();
		// Default Sorts Tokenizer
		llist.add(createDefault());
		// Mixed letters Tokenizer
		Tokenizer tok = createMixed();
		llist.add(tok);
		// Mixed Words
		llist.add(createMixedWord(tok));
		return llist;
	}

	public static Tokenizer createDefault()
	{
		// tNames and tSets are parallel, so the n-th name is defined by the n-th set: LATc takes
		// 'A'-'Z' and TAB takes "9". tokens repeats every name, so each class is also listed as a
		// token.
		LinkedList tokens = new LinkedList();
		LinkedList tNames = new LinkedList();
		String tName = "LATc";
		tNames.add(tName);
		tokens.add(tName);
		tName = "LATs";
		tNames.add(tName);
		tokens.add(tName);
		tName = "CYRc";
		tNames.add(tName);
		tokens.add(tName);
		tName = "CYRs";
		tNames.add(tName);
		tokens.add(tName);
		tName = "SYMBOL";
		tNames.add(tName);
		tokens.add(tName);
		tName = "NUMBER";
		tNames.add(tName);
		tokens.add(tName);
		tName = "TAB";
		tNames.add(tName);
		tokens.add(tName);
		tName = "SPACE";
		tNames.add(tName);
		tokens.add(tName);
		tName = "LF";
		tNames.add(tName);
		tokens.add(tName);
		tName = "CR";
		tNames.add(tName);
		tokens.add(tName);
		tName = "ESC";
		tNames.add(tName);
		tokens.add(tName);
		tName = "BRACE";
		tNames.add(tName);
		tokens.add(tName);
		tName = "PUNCT";
		tNames.add(tName);
		tokens.add(tName);
		tName = "SALPH";
		tNames.add(tName);
		tokens.add(tName);
		LinkedList tSets = new LinkedList();
		String tSet = "'A'-'Z'";
		tSets.add(tSet);
		tSet = "'a'-'z'";
		tSets.add(tSet);
		tSet = "'А'-'Я'";
		tSets.add(tSet);
		tSet = "'а'-'я'";
		tSets.add(tSet);
		tSet = "'#','$','%','&','*','+','-','/','<','=','>','\\','^','|','~'";
		tSets.add(tSet);
		tSet = "'0'-'9'";
		tSets.add(tSet);
		tSet = "9";
		tSets.add(tSet);
		tSet = "32";
		tSets.add(tSet);
		tSet = "10";
		tSets.add(tSet);
		tSet = "13";
		tSets.add(tSet);
		tSet = "27";
		tSets.add(tSet);
		tSet = "'(',')','{','}','[',']'";
		tSets.add(tSet);
		tSet = "'!','\"','\'','.',',',':',';','?'";
		tSets.add(tSet);
		tSet = "'@','_'";
		tSets.add(tSet);
		Object extD = null;
		Tokenizer tokenizer;
		try
		{
			// Default passes null where Mixed passes its case map; any constructor failure is
			// printed and yields null.
			tokenizer = new TokeManager("Default", tNames, tSets, null, tokens);
		}
		catch(Exception ex)
		{
			tokenizer = null;
			// No exceptions should arise here.
			System.out.println("Never Happen!");
		}
		return tokenizer;
	}

	public static Tokenizer createMixed()
	{
		LinkedList tokens = new LinkedList();
		LinkedList tNames = new LinkedList();
		// Mixed merges the two cases of each script into one class (LAT, CYR) and folds the braces
		// into PUNCT, giving eleven classes against Default's fourteen.
		String tName = "LAT";
		tNames.add(tName);
		tokens.add(tName);
		tName = "CYR";
		tNames.add(tName);
		tokens.add(tName);
		tName = "SYMBOL";
		tNames.add(tName);
		tokens.add(tName);
		tName = "NUMBER";
		tNames.add(tName);
		tokens.add(tName);
		tName = "TAB";
		tNames.add(tName);
		tokens.add(tName);
		tName = "SPACE";
		tNames.add(tName);
		tokens.add(tName);
		tName = "LF";
		tNames.add(tName);
		tokens.add(tName);
		tName = "CR";
		tNames.add(tName);
		tokens.add(tName);
		tName = "ESC";
		tNames.add(tName);
		tokens.add(tName);
		tName = "PUNCT";
		tNames.add(tName);
		tokens.add(tName);
		tName = "SALPH";
		tNames.add(tName);
		tokens.add(tName);
		LinkedList tSets = new LinkedList();
		String tSet = "'A'-'Z','a'-'z'";
		tSets.add(tSet);
		tSet = "'А'-'Я','а'-'я'";
		tSets.add(tSet);
		tSet = "'#','$','%','&','*','+','-','/','<','=','>','\\','^','|','~'";
		tSets.add(tSet);
		tSet = "'0'-'9'";
		tSets.add(tSet);
		tSet = "9";
		tSets.add(tSet);
		tSet = "32";
		tSets.add(tSet);
		tSet = "10";
		tSets.add(tSet);
		tSet = "13";
		tSets.add(tSet);
		tSet = "27";
		tSets.add(tSet);
		tSet = "'!','\"','\'','.',',',':',';','?','(',')','{','}','[',']'";
		tSets.add(tSet);
		tSet = "'@','_'";
		tSets.add(tSet);
		// maps upper-case Latin and Cyrillic letters to their lower-case forms
		HashMap extD = new HashMap();
		// Codes 65 to 90 are 'A' to 'Z', and adding 32 gives the lower-case letter, so 'A' maps to
		// "a " with a trailing space; 1040 to 1071 are the upper-case Cyrillic letters, and the
		// same offset of 32 reaches their lower-case forms.
		for(int i=65; i<91; i++)
			extD.put(new Character((char)i), new String(""+(char)(i+32)+" "));
		for(int i=1040; i<1072; i++)
			extD.put(new Character((char)i), new String(""+(char)(i+32)+" "));
		Tokenizer tokenizer;
		try
		{
			tokenizer = new TokeManager("Mixed", tNames, tSets, extD, tokens);
		}
		catch(Exception ex)
		{
			tokenizer = null;
			// No exceptions should arise here.
			System.out.println("Never Happen!");
		}
		return tokenizer;
	}

	public static Tokenizer createMixedWord(Tokenizer tok)
	{
		LinkedList tokens = new LinkedList();
		tokens.add("LATw");
		tokens.add("CYRw");
		LinkedList regExps = new LinkedList();
		// Each word expression accepts one or more letters of its script, or such runs joined by
		// hyphens, so "well-known" matches the LAT expression as a whole; LAT and CYR here are the
		// classes of the Mixed tokenizer passed in.
		regExps.add("LAT+|(LAT+,(\"-\",LAT+)+)");
		regExps.add("CYR+|(CYR+,(\"-\",CYR+)+)");
		return new FSATokenizer("MixedWord", tokens, regExps, tok);
	}
}
