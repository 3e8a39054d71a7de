/*
 * Reads and writes tokenizer definitions as XML. Export turns tokenizers from ClarkEditor.MEMORY
 * into "tokenizer" elements under a "Tokenizers" root. Import checks each element's name, type,
 * parent and category lines, then builds a TokeManager (primitive) or an FSATokenizer (normal) and
 * calls savecomp on it. loadTokenizer reads a file the user picks and asks about name clashes.
 * restoreFromXML reads tokenizers.xml without prompts, imports parents before children, then
 * compiles normal tokenizers that are not yet compiled.
 */
package clark.tokenizer;

import clark.common.ClarkDialog;
import clark.dialogs.DialogUtils;
import clark.editor.ClarkEditor;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.w3c.dom.Text;
import clark.xpath.MainXPath;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import javax.swing.JOptionPane;

public class TokenizerIO{

	/**
	 * Backs up every name except "Default" to fileName in UTF-16BE. Failures are only printed, so
	 * the caller never sees an exception.
	 */
	public static void dumpTokenizers(Enumeration e,String fileName){
		String name;
		Vector tokVector=new Vector();
		while(e.hasMoreElements()){
			name=(String)e.nextElement();
			if (!name.equals("Default"))
				tokVector.add(name);
		}
		try{
			dumpTokenizers(tokVector,DefaultFileFilter.UTF_16BE,fileName,false);
		}catch(Exception e2){
			System.out.println("Error writing tokenizers backup:"+e2.getMessage());
		}

	}

	/**
	 * With append true, the existing file is loaded and new elements go after its root's children.
	 * Otherwise a fresh "Tokenizers" element is built. Each name is looked up in
	 * ClarkEditor.MEMORY.
	 */
	public static void dumpTokenizers(Vector desired,short target,String fileName,boolean append) throws Exception{
		Document doc=(append)?Loader.loadDocumentAux(fileName,null,target,true):Loader.getEmptyDocument();
		Element tokenizers=(append)?doc.getDocumentElement():doc.createElement("Tokenizers");
		for(int i=0;i<desired.size();i++){
			tokenizers.appendChild(convertTokenizerToDom(doc,ClarkEditor.MEMORY.getTokenizer((String)desired.get(i))));
		}
		DOMPrinter.printDOM(tokenizers,fileName,null,null,target,true);
	}

	/**
	 * Dropping the last three characters of "tokenizers.mem" and adding "xml" gives
	 * "tokenizers.xml" in the working directory. A missing or unreadable file means nothing is
	 * loaded and nothing is reported.
	 */
	public static void restoreFromXML(Hashtable tokenizers){
		String memName="tokenizers.mem";
		File f=new File(memName.substring(0,memName.length()-3)+"xml");
		if(!f.exists())
			return;
		Element root=null;
		try{
			root=Loader.loadDocumentAux(f.getAbsolutePath(),null,DefaultFileFilter.UTF_16BE,true).getDocumentElement();

		}catch(Exception e){
			return;
		}
		NodeList nodes=root.getChildNodes();
		LinkedList left=new LinkedList();
		for(int i=0;i<nodes.getLength();i++){
			if(nodes.item(i).getNodeType()==Node.ELEMENT_NODE)
				left.add(nodes.item(i));
		}
		// A tokenizer is read after the one it is built on, so that it gets the parent read here.
		while(!left.isEmpty()){
			int i=0;
			// Picks the first queued element whose parent is not still waiting. If every one has a
			// queued parent, the index stops at the last element and that one is taken anyway, so
			// each pass removes one element and the loop ends. For example, with [B(parent A), A],
			// A is imported first.
			while(i<left.size()-1&&parentIn((Node)left.get(i),left))
				i++;
			// buildin true means name clashes never open a dialog, and the returned messages are
			// discarded.
			TokenizerIO.importTokenizer((Node)left.remove(i),new StringBuffer(),true);
		}
		Enumeration e=tokenizers.elements();
		Tokenizer tokenizer;
	    while(e.hasMoreElements()){
			tokenizer=(Tokenizer)e.nextElement();
			if(!tokenizer.isPrimitive()&&(!tokenizer.isCompiled()))
			    TokenizerCompiler.compile((FSATokenizer)tokenizer, ClarkEditor.MEMORY);
		}

	}

	/** Whether the tokenizer element n names one of the list as its parent. */
	private static boolean parentIn(Node n,LinkedList list){
		// Queued names are trimmed but the parent text is not, so a parent with surrounding
		// whitespace matches nothing. An element with no parent text gives false.
		LinkedList p=MainXPath.processXPath("parent/text()",n);
		for(int i=0;p.size()>0&&i<list.size();i++){
			LinkedList name=MainXPath.processXPath("name/text()",(Node)list.get(i));
			if(name.size()>0&&((Text)name.get(0)).getData().trim().equals(((Text)p.get(0)).getData()))
				return true;
		}
		return false;
	}

	/**
	 * Each child node counts as one numbered log entry, including non-element ones such as
	 * whitespace text, which log "Tokenizer expected!". All messages are shown together in one
	 * dialog at the end.
	 */
	public static void loadTokenizer(short xmlVer,String file,TokenizerEditor tokeditor) throws Exception{

		StringBuffer log=new StringBuffer();
		Document doc=Loader.loadDocumentAux(file,null,xmlVer,true);
		Element tokens=doc.getDocumentElement();
		Node tokenizerChild;//Node representing one tokenizer defined in xml file
		if(!tokens.getNodeName().equals("Tokenizers")){
			throw new Exception("This is not a valid tokenizer document!");
		}
		tokenizerChild=tokens.getFirstChild();

		StringBuffer checkedName=new StringBuffer();
		int counter=0;
		String compiledTokenizer;
		while(tokenizerChild!=null){
			compiledTokenizer=TokenizerIO.importTokenizer(tokenizerChild,checkedName,false);
			log.append("Tokenizer "+checkedName+" Number "+counter+" : \n=========================\n"+compiledTokenizer+"----------------------\n\n");
			tokeditor.initTokenizers();
			tokenizerChild=tokenizerChild.getNextSibling();
			checkedName=new StringBuffer();
			counter++;
		}

		if (counter==0){
			log.append("No tokenizer processed");
		}

		DialogUtils.showResultDialog(ClarkEditor.clarkFrame,"Tokenizer Load Results",log.toString());
		return;
	}



	/**
	 * Returns warnings and errors as text instead of throwing, and any early return builds
	 * nothing. The name goes into tokName as soon as it is read, so callers can label the message.
	 */
	public static String importTokenizer( Node n,StringBuffer tokName,boolean buildin){
		boolean older=false;
		StringBuffer errors=new StringBuffer();
		if(n.getNodeType()!=Node.ELEMENT_NODE){
			return "Tokenizer expected!";
		}
		if(!n.getNodeName().equals("tokenizer")){
			return "Tokenizer expected!";
		}
		Element tok=(Element)n;
		// A missing version attribute marks an older document, whose normalization data sits
		// inside each line in hexadecimal.
		if(tok.getAttribute("version").length()==0)//based only on version existence for older documents
			older=true;
		LinkedList wcat=new LinkedList();
		LinkedList val=new LinkedList();
		LinkedList defaults=new LinkedList();//only for primitives

		HashMap normSet=new HashMap();

		int ind=0;
		String name;//tokenizer name
		boolean primitive;
		String parent=null;

		try{
			//Name
			LinkedList names=MainXPath.processXPath("name/text()",tok);
			if(names.size()==0){//name required
				return "Invalid or missing tokenizer name!\n";
			}
			name=((Text)names.get(0)).getData().trim();
			if(name.length()==0){
				return "Invalid or missing tokenizer name!\n";
			}
			tokName.append(name);
			//Name OK
			//Type/Parent
			String type=tok.getAttribute("type");
			// The parent must already be in memory or be "[NoTokenizer]". A missing or unknown
			// parent becomes "Default" with a warning instead of failing.
			if(type.equalsIgnoreCase("normal")){
				primitive=false;
				LinkedList parents=MainXPath.processXPath("parent/text()[1]",tok);
				if(parents.size()==0){
					parent="Default";
					errors.append("Unknown tokenizer for parent\nSet to default!\n");
				}else
					parent=((Text)parents.get(0)).getData();
				boolean valid=false;
				Enumeration e=ClarkEditor.MEMORY.getTokenizersNames();
				while(e.hasMoreElements()&&(!valid)){
					if(parent.equals(e.nextElement())){
						valid=true;
					}
				}
				if((!valid)&&(parent.equals("[NoTokenizer]"))){//new system noTokenizer tokenizer
					valid=true;
				}
				if(!valid){
					parent="Default";
					errors.append("Unknown tokenizer for parent\nSet to default!\n");
				}

			}else if(type.equalsIgnoreCase("primitive")){
				primitive=true;
			} else{
				return "Tokenizer type is not specified correctly!";
			}
			//Type/Parent OK
			LinkedList lines=MainXPath.processXPath("line",tok);
			if(lines.size()==0)
				return "At least one category definition line expected!";
			//Lines
 			for(ind=0;ind<lines.size();ind++){
 				try{
 					parseLineNormal((Node)lines.get(ind),wcat,val,older,normSet,primitive,defaults);
 				}catch(Exception e){
 					return e.getMessage()+" at line "+(ind+1)+"!\n";
 				}
			}
			if((primitive)&&(!older)){
				parseNormalize(normSet,tok,wcat,defaults);
			}
		}catch(Exception ex){
			return ex.getMessage()+"\n";
		}
		//lines OK
		String newName=null;

		while(true){
			// Loops until the name is free or the user agrees to overwrite, and a newly typed name
			// is checked again on the next pass. Yes keeps the name, Cancel aborts, No asks for
			// another name, and an empty or dismissed entry skips the tokenizer.
			if(!buildin&&usedTokenizerName(name)){
				if(name.equalsIgnoreCase("Default")){
					return "Default tokenizer is ignored by the system!\n";
				}
				int confirmDialog=JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,"The tokenizer name "+name+" is already in use.\nOverwrite the tokenizer?","Tokenizer Name Already In Use!",JOptionPane.YES_NO_CANCEL_OPTION);
				if(confirmDialog==JOptionPane.YES_OPTION)
					break;
				else if(confirmDialog==JOptionPane.CANCEL_OPTION){
					return "Canceled by the user!\n";
				}

				newName=new ClarkDialog(ClarkEditor.clarkFrame,"Tokenizer Name Already In Use!").showDialog("Please enter a new name for the tokenizer :",name);

				if(newName==null)
					return name+" is ignored by the user!\n";
				newName=newName.trim();
				if(newName.length()==0)//newName extended with whitespaces
					return name+" is ignored by the user!\n";
				else{
					name=newName;
				}

			}else
				break;
		}
		//at this point, there's a name

		///create the tokenizer appropriate
		Tokenizer tk;
		if(primitive){
			try{
				tk=new TokeManager(name, wcat, val,normSet,defaults);
			}catch(Exception e){
				return e.getMessage()+"\n";
			}

		}else{
			tk=new FSATokenizer(name,wcat,val,ClarkEditor.MEMORY.getTokenizer(parent));
		}
		if(tk == null){
			return "Error during compilation!\n";
		}
		//store the tokenizer in memory (not in file at this time)
		errors.append(tk.savecomp());
		return errors.toString();

	}

	//reads the default categories and the normalization units of a primitive tokenizer
	private static void parseNormalize(HashMap normSet, Node tok,LinkedList wcat,LinkedList defaults)throws Exception{
				//full list of default categories
				LinkedList defaultCats=MainXPath.processXPath("normCat/cat",tok);
				// Defaults come from normCat only when it lists one entry per category line;
				// otherwise every category is a default. With lines a, b, c and normCat listing a
				// and b, defaults become [a, b, c].
				boolean undefined=(defaultCats.size()==0)||(defaultCats.size()!=wcat.size());
				String catName;
				if(undefined){
					defaults.clear();
					defaults.addAll(wcat);
				}else
					for(int i=0;i<defaultCats.size();i++){
						catName=((Element)defaultCats.get(i)).getAttribute("name");
						// A listed name that is not a category drops the names already added and
						// falls back to all categories.
						if(wcat.indexOf(catName)==-1){
							defaults.clear();
							defaults.addAll(wcat);
							break;

						}
						defaults.add(catName);
					}
				LinkedList units=MainXPath.processXPath("normalize/unit",tok);
				if(units.size()==0){
					return;
				}
				String value;
				String nvalue;
				String ncat;
				// Each unit maps a character to the normalized character followed by an optional
				// category name. With val="65", nval="97" and no ncat, the entry is 'A' -> "a". A
				// non-numeric value throws, and importTokenizer returns that message. A repeated
				// val keeps only the last unit.
				for(int i=0;i<units.size();i++){
					value=((Element)units.get(i)).getAttribute("val");
					nvalue=((Element)units.get(i)).getAttribute("nval");
					ncat=((Element)units.get(i)).getAttribute("ncat");
					if(ncat.length()>0){
						if(wcat.indexOf(ncat)==-1){
							throw new Exception("The category specified in attribute \n 'Normalize_Category' for "+(i+1)+" normalizeUnit element \n is not defined in the tokenizer!");
						}
					}

					if(value.length()==0){
						throw new Exception("No value defined for attribute 'Value'\n for "+(i+1)+" normalizeUnit element!");
					}
					if(nvalue.length()==0){
						throw new Exception("No value defined for attribute 'Normalize_Value'\n for "+(i+1)+" normalizeUnit element!");
					}

					normSet.put(new Character((char)new Integer(value).intValue()),new StringBuffer().append((char)new Integer(nvalue).intValue()).append(ncat).toString());

				}
	}

	private static boolean usedTokenizerName(String name){
		Enumeration e=ClarkEditor.MEMORY.getTokenizersNames();
		while(e.hasMoreElements()){
			if(name.equals(e.nextElement())){
				return true;
			}
		}
		return false;

	}

	/**
	 * TokeManager.testCatName signals an accepted category with the character '1'. A missing value
	 * throws after the category was added, but the whole import then stops, so the lists are never
	 * used.
	 */
	private static void parseLineNormal(Node line,LinkedList wcat,LinkedList val,boolean older,HashMap normSet,boolean primitive,LinkedList defaults)throws Exception{
		LinkedList names=MainXPath.processXPath("cat/text()",line);
		if(names.size()==0){
			throw new Exception("Missing Category name");
		}
		String catname=((Text)names.get(0)).getData();
		if(TokeManager.testCatName(catname)=='1'){
			wcat.add(catname);
		}else{
			throw new Exception("Invalid Category name");
		}
		names=MainXPath.processXPath("value/text()",line);
		if(names.size()==0)
			throw new Exception("Missing Value");
		val.add(((Text)names.get(0)).getData());
  		if((older)&&(primitive)){
  			loadOldVersion(line,normSet,catname,((Text)names.get(0)).getData(),defaults);
		}
	}

	//only for older documents with predefined letters to normalize
	private static void loadOldVersion(Node line,HashMap normSet,String catname,String code,LinkedList defaults)throws Exception{
		// norm and code entries are paired by position in hexadecimal, so code needs at least as
		// many entries as norm. norm "61" with code "41" gives 'A' -> "a".
		LinkedList normCat=MainXPath.processXPath("normalize/normcat/text()",line);
		LinkedList normList=MainXPath.processXPath("normalize/norm/text()",line);
		LinkedList codeList=MainXPath.processXPath("normalize/code/text()",line);
		String normCatName;
		if(normCat.size()==1)
			normCatName=((Text)normCat.get(0)).getData();
		else
			normCatName=catname;
		// Each older primitive line adds one default: its normcat if exactly one is given,
		// otherwise its own category.
		defaults.add(normCatName);

		if(normList.size()!=0){
			int norm,charCode;
			for(int i=0;i<normList.size();i++){
				norm=Integer.valueOf(((Text)normList.get(i)).getData(),16).intValue();
				charCode=Integer.valueOf(((Text)codeList.get(i)).getData(),16).intValue();
				normSet.put(new Character((char)charCode),(char)norm+"");
			}

		}else{
			//must identify based on the cat values if needed
			if(!normCatName.equals(catname)){
				try{
					HashSet set=TokeManager.getCatval(code);
					Integer tmp;
					for(Iterator i=set.iterator();i.hasNext();){
						tmp=(Integer)i.next();
						normSet.put(new Character((char)tmp.intValue()),(char)tmp.intValue()+normCatName);
					}
				}catch(Exception e){
					throw e;
				}
			}
		}
	}

	/**
	 * The version "2.0" attribute makes importTokenizer read this element through the newer path.
	 * Each line pairs wcat[i] with val[i].
	 */
	public static Element convertTokenizerToDom(Document doc,Tokenizer tk){
		Element tok=doc.createElement("tokenizer");
		tok.setAttribute("version","2.0");
		Element name=doc.createElement("name");
		tok.appendChild(name);
		name.appendChild(doc.createTextNode(tk.getName()));
		if(tk.isPrimitive()){
			tok.setAttribute("type","primitive");//primitive tk
		}
		else{
			tok.setAttribute("type","normal");//normal tk
			Element parent=doc.createElement("parent");
			tok.appendChild(parent);
			parent.appendChild(doc.createTextNode(tk.getParent().getName()));
		}
		LinkedList wcat=tk.getWCat();
		LinkedList val=tk.getVal();

		Element line;
		Element cat;
		Element takeVal;

		for(int i=0;i<wcat.size();i++){
			line=doc.createElement("line");
			cat=doc.createElement("cat");
			line.appendChild(cat);
			cat.appendChild(doc.createTextNode((String)wcat.get(i)));
			takeVal=doc.createElement("value");
			line.appendChild(takeVal);
			takeVal.appendChild(doc.createTextNode((String)val.get(i)));
			tok.appendChild(line);
		}
		if(tk.isPrimitive()){
			TokeManager tok2=(TokeManager)tk;
			HashMap normalizeSet=tok2.getNormalizeSet();

			Element normCat=doc.createElement("normCat");
			LinkedList wCat=tok2.getDefaultCategory();
			for(int i=0;i<wCat.size();i++){
				cat=doc.createElement("cat");
				cat.setAttribute("name",(String)wCat.get(i));
				normCat.appendChild(cat);
			}
			tok.appendChild(normCat);
			// An empty map writes no normalize element. Unit order follows HashMap iteration.
			if(normalizeSet.size()>0){
				Element normalize=doc.createElement("normalize");
				Set keys=normalizeSet.keySet();
				Element unit;
				String category;
				for(Iterator i=keys.iterator();i.hasNext();){
					Character c=(Character)i.next();
					//character codes are written as decimal numbers
					unit=doc.createElement("unit");
					unit.setAttribute("val",(int)c.charValue()+"");
					unit.setAttribute("nval",(int)((String)normalizeSet.get(c)).charAt(0)+"");

					//the category follows the normalized character; written only when present
					category=((String)normalizeSet.get(c)).substring(1).trim();
					if(category.length()>0){
						unit.setAttribute("ncat",category);
					}
					normalize.appendChild(unit);
				}
				tok.appendChild(normalize);
			}
		}
		return tok;
	}
}
