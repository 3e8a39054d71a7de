package clark.xpath;

import clark.common.DOMUtils;
import clark.editor.ClarkEditor;
import clark.fa.builder.Automaton;
import clark.fa.execute.AbstractWord;
import clark.fa.execute.ElementWord;
import clark.text.TextMatcher;
import clark.tfsa.PrepareWord;
import clark.tfsa.SettingsInfo;
import clark.tfsa.TripleFSAEngine;
import clark.tokenizer.ClarkFilter;
import clark.tokenizer.Toke;
import clark.tokenizer.Tokenizer;
import clark.w3c.dom.Attr;
import clark.w3c.dom.Document;
import clark.w3c.dom.Node;
import clark.w3c.dom.Text;

import java.util.LinkedList;

// this class is used for evaluating simple node test
public class Name { 
    
    public static boolean nodeTEval(NodeTest nT, Node cNode) throws ParseException    {
    
        switch (nT.getType())    {
        
            case 1:    
            // returns true if context node is text node
                if (cNode.getNodeType()==Node.TEXT_NODE)    return true;
                else    return false;       
            
            case 2:    
            // returns true if context node is comment node
                if (cNode.getNodeType()==Node.COMMENT_NODE)    return true;
                else    return false;
        
            case 4:                    
                return true;
    
            case 5:
            // element node
                if (cNode.getNodeType()==Node.ELEMENT_NODE)    return true;
                else    return false;

            case 6:
            // attribute node
                if (cNode.getNodeType()==Node.ATTRIBUTE_NODE)    return true;
                else    return false;
    
            case 7:
                return nameTEval(nT.getName(cNode), cNode);

            // IFX
            case 8:
                return attributeEXT1Eval(nT.getName(cNode), cNode);
            
            case 9:
                return attributeEXT2Eval(nT.getName(cNode),
                                nT.getValue(cNode), cNode); 

            // ERF
            case 10:
                 if (nT.isAutomat()) return searchTEval(nT.getAutomat(),
                 				nT.getParams(), cNode);
                 else return searchTEval(nT.getName(cNode), nT.getValue(cNode),
                 			cNode);

            // CE
            case 12:

				// TFSA
				if (nT.isAutomat())
					return contentTEvalSingle(nT.getAutomat(),
										nT.getParams(), cNode);
				else
					return contentTEvalTriple(nT.getTFSAQuery(),
										nT.getParams(), cNode);
                
        }
    
    // returns result
        return true;
    }


    ///////////////////////////////////////////TYPES EVALUATION AUXILIARS////////

    // IFX auxiliars
    private static boolean attributeEXT1Eval(String name, Node cNode)    {
        
    // if context node is element, try to get attribute with desired name
        if (cNode.getNodeType()==Node.ELEMENT_NODE)    {
            
            Attr a = (Attr)(cNode.getAttributes().getNamedItem(name));
        
            if (a!=null)    return true;
            else            return false;
        }
    // otherwise returns false
        else    return false;
    }

    private static boolean attributeEXT2Eval(String name, String value,
                                    Node cNode)    {
        
    // if context node is element, try to get attribute with desired name 
    // and accordant value
        if (cNode.getNodeType()==Node.ELEMENT_NODE)    {

            Attr a = (Attr)(cNode.getAttributes().getNamedItem(name));
            
            if (a==null)    return false;
             
            String aValue = a.getValue();

            if (aValue.equals(value))    return true;
            else                         return false;
        }
    // otherwise returns false
        else    return false;
    }


    // ERF auxiliars
    // search using automaton
    private static boolean searchTEval(Automaton a, NodeTestParameters params, Node cNode) {
 		
        // just text nodes are tokenized
        if (cNode.getNodeType()==Node.TEXT_NODE)    {
            // source info
            Long index=ClarkEditor.MEMORY.getDocumentIndex(cNode.getOwnerDocument());

            // no info, look like unknown element
            LinkedList queue;
            if (index != null) {
	            String dtd =  ClarkEditor.MEMORY.getDocumentDTDName(index);
	            Tokenizer tkz = ClarkEditor.MEMORY.getDTDTokenizerForElement(dtd,
	                cNode.getParentNode().getNodeName());
	            // tokenize the text depending on the normalization setting
	            queue = (params.getNormalize()) ?
	                tkz.tokenizeNorm(((Text)cNode).getData()) :
	                tkz.tokenize(((Text)cNode).getData());
            }
            else {
            	queue=new LinkedList();
            	Toke one=new Toke(Toke.UNKNOWN, (((Text)cNode).getData()), null);
            	queue.add(one);
            }
            AbstractWord[] text = PrepareWord.listToAbstractWordArray(queue);

            // matching
            switch (params.getMode()) {
                case 1 :
                return TextMatcher.startsWith(
                    text,
                    a,
                    '\u0006');
                case 2 :
                return TextMatcher.indexOf(text, a, '\u0006');
                    case 3
                : return TextMatcher.endsWith(text, a, '\u0006');
                default
                : return TextMatcher.equals(text, a, '\u0006');
            }
        }
        else return false;
     }

	// plain string search
    private static boolean searchTEval(String content, String pOperation, 
                                                    Node cNode)    {

        if (cNode.getNodeType()!=Node.TEXT_NODE)    return false;

        if (pOperation==null)    {
            if (((Text)cNode).getData().indexOf(content)!=-1)    return true;
            else    return false;
        }

        int operation = Integer.valueOf(pOperation).intValue();

        switch (operation)    {

            case 1:

                if (((Text)cNode).getData().startsWith(content))    return true;
                else    return false;

            case 2:

                if (((Text)cNode).getData().indexOf(content)!=-1)    return true;
                else    return false;

            case 3:

                if (((Text)cNode).getData().endsWith(content))    return true;
                else    return false;

            default:

                if (((Text)cNode).getData().equals(content))     return true;
                else    return false;
        }
    }


    // NT auxiliar
    private static boolean nameTEval(String name, Node cNode)    {
    
        if (cNode.getNodeType()==Node.ELEMENT_NODE)    {
            return cNode.getNodeName().equals(name);
        }
        else    {
            if (cNode.getNodeType()==Node.ATTRIBUTE_NODE)    {
                return ((Attr)cNode).getName().equals(name);
            }

            else    return false;
        }
    
    }


    // CE auxiliars

    private static boolean contentTEvalSingle(Automaton a, NodeTestParameters ntp, Node context){
		
		//tokenizer
		Tokenizer tkz=ClarkEditor.MEMORY.getTokenizer(ntp.getTokenizer());
		ClarkFilter filter=ClarkEditor.MEMORY.getFilter(ntp.getFilter());
		
		//here text is prepared
		AbstractWord[] text;
		Document doc=context.getOwnerDocument();
		if (doc.getDoctype()!=null)
		{
						
			String dtd=doc.getDoctype().getName();		
			
			// LinkedList of abstract words
			LinkedList[] lists=new LinkedList[5];
		
			for (int i=0;i<5;i++) lists[i]=new LinkedList();

			text=PrepareWord.prepareWord(dtd, context, tkz, filter, ntp.getNormalize(), lists);
			
		}
		else
		{
			LinkedList context_list=(context.getNodeType()==Node.TEXT_NODE) ? singleLikeList(context) :
				DOMUtils.pickChildren(context);
			
			int i;
			LinkedList list=new LinkedList();
						
			for (i=0;i<context_list.size();i++)
			{
				Node single=(Node)context_list.get(i);
				switch (single.getNodeType())
				{
					// element node
					case Node.ELEMENT_NODE:
						ElementWord elw=new ElementWord(single);
						if (filter!=null) elw.setFilterMode(filter.filterElement(single));
						list.add(elw);
						break;
	
					// comment node
					case Node.COMMENT_NODE:
						ElementWord elw2=new ElementWord(single);
						elw2.setFilterMode(true);
						list.add(elw2);
						break;
					
					// text node
					case Node.TEXT_NODE:
						PrepareWord.prepareText(list, single.getNodeValue(), tkz,
									filter, ntp.getNormalize());						
				}
			}
			text=PrepareWord.listToAbstractWordArray(list);			
		}

		// matching
		switch (ntp.getMode()) {
			default :
				return TextMatcher.equals(text, a, '\u0006');
			case 1 :
				return TextMatcher.startsWith(text, a, '\u0006');
			case 2 :
				return TextMatcher.indexOf(text, a, '\u0006');
			case 3 :
				return TextMatcher.endsWith(text, a, '\u0006');
		}
	}

		private static LinkedList singleLikeList(Node context)
		{
			LinkedList aux=new LinkedList();
			aux.add(context);
			return aux;
		}
    
    private static boolean contentTEvalTriple(SettingsInfo st, NodeTestParameters ntp, Node context)	{
		// TFSA
		
		//dtd of context doc
		Document doc=context.getOwnerDocument();
		Long index=ClarkEditor.MEMORY.getDocumentIndex(doc);
		
		//index - for unknown element text
		if (index==null) return true;
		
		String dtd_name=ClarkEditor.MEMORY.getDocumentDTDName(index);

		AbstractWord[] text=PrepareWord.prepareWord(
			dtd_name,                          //dtd
			context,                           //element
			ClarkEditor.MEMORY.getTokenizer(st.getTokenizer()),                      //tokenizer to use
			ClarkEditor.MEMORY.getFilter(st.getFilter()),            //clark filter
			st.isNormalizing(),                        //norm
			st.getCompiledEFData());                   //EF
		
		TripleFSAEngine	engine = new TripleFSAEngine(st.getMatchMode(),st.getMatch(),
												   st.getBools()[0], st.getBools()[1], st.getFas());

		// matching
		int[] match_end=new int[1];
		switch (ntp.getMode()) {
			default :

				// result of matching
				if (engine.tripleMatch(
						text,               //input string
						0,                        //position to start
						0,                        //up to
						text.length,                  //length
						match_end) != null
							   && match_end[0] == text.length)
				{
					return true;
				} else { 
					return false;
				}
			case 1 :

				return engine.tripleMatch(
					text,               //input string
					0,                        //position to start
					0,                        //up to
					text.length,                      //length
					match_end) !=null;

			case 2 :

				for (int i = 0; i < text.length; i++) {
					if (engine.tripleMatch(
						text,               //input string
						i,                        //position to start
						0,                        //up to
						text.length,                      //length
						match_end) !=null) {
						return true;
					}
				}
				return false;
				
			case 3 :

				for (int i = 0; i < text.length; i++) {
					if (engine.tripleMatch(
						text,               //input string
						i,                        //position to start
						0,                        //up to
						text.length,                      //length
						match_end) !=null && match_end[0] == text.length) {
					return true;
					}
				}
				return false;
		}
	}
}
