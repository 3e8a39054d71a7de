/*
 * Describes one synchronisation rule: a name, an XPath restriction that decides which nodes the
 * rule applies to, a text pattern mixing literal text and embedded XPath expressions, and a
 * reference document given as one corpus-and-document string. The constructor and migrateTo
 * compile the restriction and the pattern up front. After that, isApplicable tests a node and
 * prepareXPath evaluates the embedded expressions against that node to produce a finished XPath
 * string. The pattern is compiled into the compiled array, and prepareXPath reads that array.
 */
package clark.editor.synchronize;

import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentUtils;
import clark.w3c.dom.Node;
import clark.xpath.AtomicObject;
import clark.xpath.Executor;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.LinkedList;
import java.util.Vector;

public class SyncRule
{
	String name;
	String pattern;
	String restrict;
	String corpusAndRefDoc;
	GeneralNode restrExpr;
	/**
	 * Pattern tokens in source order; each is either a literal String or a compiled GeneralNode
	 * expression.
	 */
	Object[] compiled;
	
	SyncRule(String name, String pattern, String restrict, String corpusAndRefDoc) throws Exception
	{
		this.name = name;
		this.pattern = pattern;
		this.restrict = restrict;
		this.corpusAndRefDoc = corpusAndRefDoc;
			try
			{
				// Restriction parse errors are rethrown as a plain Exception carrying the parser
				// message; a parse error in the pattern (next step) leaves the constructor
				// unwrapped.
				this.restrExpr = MainXPath.compile(this.restrict);
			}
			catch (ParseException pe)
			{
				throw new Exception("Invalid restriction expression:\n"+pe.getMessage());
			}
		this.compiled = compilePattern(this.pattern);
	}

//		recognized patterns :
//			{expr}
//			^{ or ^}  means a literal brace
//	returns an array of Object (String = simple text , GeneralNode = xpath expression)

	private Object[] compilePattern(String pattern)
	{
		Vector tokens = new Vector();
		StringBuffer substring = new StringBuffer();
		// Brace depth: 0 means literal text. Nested braces inside an expression stay in its text,
		// so "id={@n}!" gives ["id=", expr "@n", "!"].
		int parsingXPath = 0;
		for (int i=0; i<pattern.length(); i++)
		{
			char c = pattern.charAt(i);
			// The escape is checked before the brace tests, so "^{" and "^}" never change the
			// depth and go into whichever buffer is open; a "^" before any other character is kept
			// as is.
			if ( (c == '^') &&
				 (i < pattern.length()-1) &&
				 ((pattern.charAt(i+1) == '{') || (pattern.charAt(i+1) == '}')) )
			{
				substring.append(pattern.charAt(i+1));
				i ++;
				continue;
			}
			if ( c=='{' )
			{
				if ( parsingXPath==0 )
				{
					parsingXPath = 1;
					// The pending literal is flushed so that tokens stay in pattern order.
					if (substring.length() > 0)
					{
						tokens.add(substring.toString());
						substring = new StringBuffer();
					}
					continue;
				}
				else
				{
					parsingXPath++;
				}
			}
			if ( c=='}' )
			{
				parsingXPath--;
				if ( parsingXPath==0 )
				{
					// An empty "{}" adds no token.
					if (substring.length() > 0)
					{
						tokens.add(MainXPath.compile(substring.toString()));
						substring = new StringBuffer();
					}
					continue;
				}
			}
				
			substring.append(c);
		}
		// Literal text after the last expression becomes the final String token.
		if (substring.length() > 0)
		{
			tokens.add(substring.toString());
		}
		return tokens.toArray();
	}

	public boolean isApplicable(Node node)
	{
		// The Boolean cast below expects toBoolean to have converted ao's target in place, since
		// its return value is not used.
		AtomicObject ao = restrExpr.eval(node);
		Executor.toBoolean(ao);
		return ((Boolean)ao.getTarget()).booleanValue();
	}

	public boolean equals(Object o)
	{
		// All four defining strings must match; the compiled fields are not compared.
		if ( o==this ) return true;
		if ( o instanceof SyncRule == false ) return false;
		SyncRule alt = (SyncRule)o;
		return ( name.equals(alt.getName()) &&
				 restrict.equals(alt.getRestriction()) &&
				 pattern.equals(alt.getPattern()) &&
				 corpusAndRefDoc.equals(alt.getCorpusAndRefDoc()) );
	}

	public void migrateTo(SyncRule alt)
	{
		// The name is kept and only the definition is replaced; both compiled fields are rebuilt
		// so they match the new strings, and restriction errors here are not wrapped.
		this.pattern = alt.getPattern();
		this.restrict = alt.getRestriction();
		this.corpusAndRefDoc = alt.getCorpusAndRefDoc();
		this.restrExpr = MainXPath.compile(this.restrict);
		this.compiled = compilePattern(this.pattern);
	}
	
	public String toString()
	{
		return name;
	}
	
	public String prepareXPath(Node node)
	{
		// traverse and concat tokens ; the object is either String or GeneralNode
		StringBuffer sb = new StringBuffer( 100 );
		// Literals are copied as they are and each expression result is quoted, e.g. "//w[@id=" +
		// 7.0 + "]" gives //w[@id="7"].
		for (int i=0; i<compiled.length; i++)
		{
			if ( compiled[i] instanceof String )
			{
				sb.append( (String)compiled[i] );
				continue;
			}
			AtomicObject ao = ((GeneralNode)compiled[i]).eval(node);
			int type = ao.getType();
			String retval = "";
			switch( type )
			{
				// Whole doubles lose their fraction: 7.0 gives "7" and 2.5 gives "2.5"; values
				// outside int range fail the test and keep Double.toString.
				case 3:
					{
						Double d = (Double)ao.getTarget();
						if ( d.doubleValue() == d.intValue() )
							retval = Integer.toString(d.intValue());
						else
							retval = d.toString();
					}
					break;
				case 2:
					{
						retval = ao.getTarget().toString();
					}
					break;
				case 4:
					{
						retval = ao.getTarget().toString();
					}
					break;
				// Any other result is read as a list, and only its first element is used; an empty
				// list yields "".
				default:
					{
						LinkedList ll = (LinkedList)ao.getTarget();
						if ( ll.size() > 0 ) retval = ll.getFirst().toString();
					}
					break;
			}
			// Double quotes are used unless the value contains one, then single quotes; if both
			// occur, the value is cut before its first single quote, so say "it's becomes 'say
			// "it'.
			int quoteChar = '"';		// default quoting char = "
			if ( retval.indexOf('"') != -1 )
			{
				quoteChar = '\'';
				if ( retval.indexOf((char)quoteChar) != -1 )	// both quote chars present : cut at the first single quote
				{
					retval = retval.substring(0, retval.indexOf('\''));
				}
			}
			sb.append( (char)quoteChar + retval + (char)quoteChar );
		}
		return sb.toString();
	}

	public Long getDoc()
	{
		// Part 0 is the corpus and part 1 the document, looked up in the editor's in-memory
		// document index.
		String[] sl = DocumentUtils.splitCorpusAndDoc(corpusAndRefDoc);
		return ClarkEditor.MEMORY.getDocumentIndex(sl[0], sl[1]);
	}

	public String getName()
	{
		return name;
	}
	
	public String getPattern()
	{
		return pattern;
	}
	
	public String getRestriction()
	{
		return restrict;
	}
	
	public String getCorpusAndRefDoc()
	{
		return corpusAndRefDoc;
	}

}
