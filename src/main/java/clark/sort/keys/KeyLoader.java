/*
 * Converts sort keys between XML key elements and ClarkKey objects. readKey reads a key element's
 * attributes, checks the tokenizer name against the editor's shared memory, validates the prefix,
 * builds a TableSortKey and migrates it to the requested level. writeKey goes the other way,
 * writing attributes according to the key's mode. Problems found while reading are appended to the
 * caller's message buffer instead of being thrown.
 */
package clark.sort.keys;

import clark.editor.ClarkEditor;
import clark.statistics.StatisticsProcessor;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

public class KeyLoader
{
	public static ClarkKey readKey(Element key, byte level, StringBuffer messages, boolean useClarkMemory)
	    throws Exception
	{
        String tName = key.getAttribute("tokenizer");      
	
	    // Is the tokenizer existing in memory?            
	    if ( ClarkEditor.MEMORY.getTokenizer( tName ) == null )
        {
            // Loading is attempted only when useClarkMemory is set; otherwise the name is kept as
            // given even if no such tokenizer is loaded.
            if ( useClarkMemory )
            {
                if ( tName != "[NoTokenizer]" )
                {
                    StatisticsProcessor.readTokenizer( tName );
                }
                // Not existing tokenizer in memory or in view
                else if ( tName.trim().length() > 0 &&
                          !tName.equals( "No Tokenizer" ) &&
                          !tName.equals( "[NoTokenizer]" ) )
                {                    
                    messages.append("tokenizer '" + tName +
                                     "' was not found and it was replaced with " +
                                     "[NoTokenizer]");
                    tName = "[NoTokenizer]";
                }
           }
        }  
        
        // The prefix is trimmed and then compared case-sensitively against the five accepted
        // values; for example " lc " trims to "lc", matches none of them, is reported and becomes
        // empty.
        String prefix = key.getAttribute("prefix").trim();
        
        if (!prefix.equals("") && !prefix.equals("LC") && !prefix.equals("I") && !prefix.equals("RC") && !prefix.equals("COM"))
        {
            messages.append("the prefix '" + prefix + "' is incorrect and it is removed");
            prefix = "";
        }

        // Every key read here is built as a TableSortKey, whatever level is asked for. Order is
        // ascending unless the attribute is exactly "desc" after trimming, so a missing order
        // attribute gives ascending; each flag is true only for "y", so "Y" or "yes" reads as
        // false.
        ClarkKey k = new TableSortKey(
                    prefix,
                    key.getAttribute("expr"),
                    !( key.getAttribute("order").trim().equals("desc")),
                    key.getAttribute("reverse").trim().equals("y"),
                    key.getAttribute("trim").trim().equals("y"),
                    key.getAttribute("number").trim().equals("y"),
                    key.getAttribute("normalize").trim().equals("y"),
                    tName);

		// migrate the key to the requested level
		return k.migrate(level);
	}

	public static Element writeKey(ClarkKey key, Document doc)
	{
		ClarkKey current = key;
		Element k = doc.createElement("key");
		k.setAttribute( "expr", current.getKey() );

		// Mode 2 and any mode not listed fall through with only the expr attribute written. Modes
		// 0 and 3 write the same flags, and mode 3 adds the prefix; mode 1 writes only normalize
		// and tokenizer. Each cast assumes the mode matches the key's class.
		switch (current.getMode())
		{
			case 0:
			{
				SortKey skey = ((SortKey)current);
				k.setAttribute("order",     skey.getOrder() ? "asc" : "desc" );
				k.setAttribute("trim",      skey.getTrim() ? "y" : "n");
				k.setAttribute("number",    skey.getNumber() ? "y" : "n" );
				k.setAttribute("reverse",   skey.getRev() ? "y" : "n" );
				k.setAttribute("normalize", skey.getNormalize() ? "y" : "n" );
				k.setAttribute("tokenizer", skey.getTokenizer());
				break;
			}

			case 1:
			{
				GrammarKey gkey = ((GrammarKey)current);
				k.setAttribute("normalize", gkey.getNormalize() ? "y" : "n" );
				k.setAttribute("tokenizer", gkey.getTokenizer());
				break;
			}

            case 3:
            {
                TableSortKey skey = ((TableSortKey)current);
                k.setAttribute("prefix",    skey.getPrefix() );
                k.setAttribute("order",     skey.getOrder() ? "asc" : "desc" );
                k.setAttribute("trim",      skey.getTrim() ? "y" : "n");
                k.setAttribute("number",    skey.getNumber() ? "y" : "n" );
                k.setAttribute("reverse",   skey.getRev() ? "y" : "n" );
                k.setAttribute("normalize", skey.getNormalize() ? "y" : "n" );
                k.setAttribute("tokenizer", skey.getTokenizer());
                break;
            }       
                       
		}
		return k;
	}
}
