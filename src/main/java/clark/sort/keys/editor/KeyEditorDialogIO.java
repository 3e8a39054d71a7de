/*
 * Moves XPath macros and sort and grammar keys between ClarkEditor.MEMORY and XML files. Export
 * builds a CLaRK_document_xpathmacros or CLaRK_document_keys root under the held Document, adds
 * one child element per selected name in the order ExportDefinitions.getSortedDefinitions gives,
 * and DOMPrinter writes the result to a file. Import loads a file and checks its root tag. When an
 * imported name already exists, ImportOptionsDialog decides whether to overwrite, rename or skip
 * it. Each entry is then validated: good ones go into MEMORY, and rejected ones are kept in local
 * buffers for the caller to show or edit. Every step appends text to result, warning and error
 * buffers, which callers read afterwards through the getters.
 */
package clark.sort.keys.editor;

import clark.common.ClarkUtils;
import clark.editor.ClarkEditor;
import clark.editor.ImportExport.ExportDefinitions;
import clark.editor.ImportExport.ImportOptionsDialog;
import clark.loader.DOMPrinter;
import clark.loader.Loader;
import clark.sort.keys.ClarkKey;
import clark.sort.keys.GrammarKey;
import clark.sort.keys.SortKey;
import clark.sort.keys.TableSortKey;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class KeyEditorDialogIO {
	/**
	 * Names and XPath texts of rejected macros are kept as two lists, where position n of one
	 * matches position n of the other. addXPathMacro is the only writer here, and it adds to both
	 * lists at once.
	 */
	private LinkedList bufferMacroName;
	private LinkedList bufferMacroXPath;
	
	/**
	 * Rejected keys by name. They are built but not stored in MEMORY because their XPath or
	 * tokenizer failed the checks. A second entry with the same name replaces the first.
	 */
	private Hashtable bufferKeys;
	
	/**
	 * Owner document for every element created on export. The export root is appended to it, and
	 * it is also passed to the element builders.
	 */
	private Document doc;
	
	/**
	 * These report buffers grow across every call and are never cleared here, so one instance
	 * reports on everything done through it.
	 */
	private StringBuffer xpathMacrosResultMessage;
	private StringBuffer xpathMacrosErrorMessage;
	private StringBuffer xpathMacrosWarningMessage;
	private StringBuffer keysResultMessage;
	private StringBuffer keysErrorMessage;
	private StringBuffer keysWarningMessage;
	
	/**
	 * Parent for the name-clash prompt and the wrong-root message box. Only the two-argument
	 * constructor sets it.
	 */
	private JDialog dialog;
	
	/**
	 * Tokenizer names that are part of the same export. A key whose tokenizer name is not in this
	 * list gets a warning in keysWarningMessage.
	 */
	private LinkedList exportedTokenizers;
	
	/**
	 * A null document is replaced by an empty one from Loader, so later createElement calls have
	 * an owner. This form leaves the macro and key buffers and the dialog unset; the export
	 * methods do not use them.
	 */
	public KeyEditorDialogIO(Document doc){
		if (doc == null){
			this.doc = Loader.getEmptyDocument();
		} else {
			this.doc = doc;
		}
		
		xpathMacrosResultMessage = new StringBuffer();
		xpathMacrosErrorMessage = new StringBuffer();
		xpathMacrosWarningMessage = new StringBuffer();
		keysResultMessage = new StringBuffer();
		keysErrorMessage = new StringBuffer();
		keysWarningMessage = new StringBuffer();
		
		exportedTokenizers = new LinkedList();
		
	}
	
	/**
	 * Besides the message buffers, this form creates the buffers that collect rejected macros and
	 * keys. It also keeps the dialog as parent for import prompts, so the import path needs it.
	 */
	public KeyEditorDialogIO(Document doc, JDialog dialog){
		this.dialog = dialog;

		this.bufferMacroName = new LinkedList();
		this.bufferMacroXPath = new LinkedList();
		
		this.bufferKeys = new Hashtable();
		
		if (doc == null){
			this.doc = Loader.getEmptyDocument();
		} else {
			this.doc = doc;
		}
		
		xpathMacrosResultMessage = new StringBuffer();
		xpathMacrosWarningMessage = new StringBuffer();
		xpathMacrosErrorMessage = new StringBuffer();
		keysResultMessage = new StringBuffer();
		keysErrorMessage = new StringBuffer();
		keysWarningMessage = new StringBuffer();
		
		exportedTokenizers = new LinkedList();
	}
	
	/**
	 * The list is stored, not copied. createKeysDOM later adds "[NoTokenizer]" to it, so the
	 * caller's list changes. Call this before createKeysDOM or saveKeysInXML so that the tokenizer
	 * warnings reflect this export.
	 */
	public void setExportedTokenizers(LinkedList list){
		this.exportedTokenizers = list;
	}
	
	
	private void addXPathMacro(String newMacroName, String newMacroXPath){
		bufferMacroName.add(newMacroName);
		bufferMacroXPath.add(newMacroXPath);
	}
	
	/**
	 * The buffers themselves are passed to ClarkUtils.sortParalelLinkedLists and then appended to
	 * the caller's lists, so the caller gets them in whatever order the buffers hold after that
	 * call. The caller's lists are added to, never cleared.
	 */
	public void getInvalidXPathMacrosDataSorted(LinkedList listMacroName, 
		LinkedList listMacroXPath){
		
		ClarkUtils.sortParalelLinkedLists(bufferMacroName, bufferMacroXPath);
		
		listMacroName.addAll(bufferMacroName);
		listMacroXPath.addAll(bufferMacroXPath);
	}
	
	public ClarkKey getKey(String name) {
		return (ClarkKey) bufferKeys.get(name);
	}

	public void addKey(String name, ClarkKey key) {
		bufferKeys.put(name, key);
	}

	public void removeKey(String name) {
		bufferKeys.remove(name);
	}

	public Enumeration getKeyNames() {
		return bufferKeys.keys();
	}

	/**
	 * Returns the live table, not a copy, so changes made by the caller show up in getKey and
	 * getKeyNames.
	 */
	public Hashtable getInvalidKeysData() {
		return bufferKeys;
	}
	
	/**
	 * Failures are printed and thrown on to the caller.
	 */
	public void saveXPathMAcrosInXML(LinkedList names, String fileName, 
		short encoding) throws Exception {
		// Building and writing run in separate try blocks, so a DOM failure and a write failure
		// print different output. Both rethrow the same exception to the caller.
		Element macros = null;
		try{
			macros = createXPathMacrosDOM(names);
		} catch (Exception e){
			e.printStackTrace();
			throw e;
		}
		
		try{
			DOMPrinter.printDOM(macros, fileName, null, null, encoding, true);
		} catch(Exception ex){
			System.out.println("Error while saving XML DTD: " + ex.getMessage());
			throw ex;
		}
	}
	/**
	 * Appends the root to doc, then one macro element per name. The XPath text is looked up in
	 * MEMORY at the moment of export. Each written name is logged to xpathMacrosResultMessage.
	 */
	public Element createXPathMacrosDOM(LinkedList names){
		
		xpathMacrosResultMessage.append("\nSaved XPath Macros:\n");
		
		Element macros = doc.createElement("CLaRK_document_xpathmacros");
		doc.appendChild(macros);
		
    LinkedList list = ExportDefinitions.getSortedDefinitions(names);
    ListIterator itr = list.listIterator();
    String name;
    while (itr.hasNext()){
			name = (String)itr.next();
			String xpath = ClarkEditor.MEMORY.getXPathMacro(name);
					
			Element element = doc.createElement("macro");
			element.setAttribute("name", name);
			element.setAttribute("xpath", xpath);
			macros.appendChild(element);
			
			xpathMacrosResultMessage.append("XPath macro name - "+name+"\n");
		}
		
		return macros;
	}	
	
	/**
	 * Same two steps as saveXPathMAcrosInXML: build with createKeysDOM, then write through
	 * DOMPrinter. A failure in either step is printed and rethrown.
	 */
	public void saveKeysInXML(LinkedList names, String fileName, short encoding) throws Exception {
		Element keys = null;
		try{
			keys = createKeysDOM(names);
		} catch (Exception e){
			e.printStackTrace();
			throw e;
		}
		try{
			DOMPrinter.printDOM(keys, fileName, null, null, encoding, true);
		} catch(Exception ex){
			System.out.println("Error while saving XML DTD: " + ex.getMessage());
			throw ex;
		}
	}
	
	/**
	 * Builds the keys root and one key element per name. Each builder may add a tokenizer warning
	 * while it runs.
	 */
	public Element createKeysDOM(LinkedList names){
		keysResultMessage.append("\nSaved Keys:\n");
		
		Element keys=doc.createElement("CLaRK_document_keys");
		doc.appendChild(keys);
		
		// keys without a tokenizer raise no "not exported" warning
		exportedTokenizers.add("[NoTokenizer]");
		
		LinkedList list = ExportDefinitions.getSortedDefinitions(names);
		ListIterator itr = list.listIterator();
		String name;
		while (itr.hasNext()){
			name = (String)itr.next();
			// The key comes from MEMORY, and its mode picks the builder. A mode with no case below
			// adds no element.
			ClarkKey key = ClarkEditor.MEMORY.getKey(name);
			
			// key modes: 0 - sort, 1 - grammar, 3 - table sort
	        switch (key.getMode()) {
	        	case 0:
	        		keys.appendChild(getSortElement(doc,name,key));
	        		break;
	        	case 1:	
	        		keys.appendChild(getGrammarElement(doc,name,key));
	        		break;
	        	case 3:	
	        		keys.appendChild(getTableSortElement(doc,name,key));
	        		break;
	        }
	        		
			keysResultMessage.append("Key name - "+name+"\n");
		}
		return keys;
	}

	/**
	 * Writes the xpath, type "Grammar", normalize as y/n, and the tokenizer name. The tokenizer is
	 * checked against exportedTokenizers only to warn; the element is built either way.
	 */
	private Element getGrammarElement(Document doc, String name, ClarkKey key){
		GrammarKey grammarKey = (GrammarKey)key;
		
		String usePath = grammarKey.getKey();
		String type = "Grammar";
		String normalize = grammarKey.getNormalize() ? "y":"n";
		String tokenizerName = grammarKey.getTokenizer();
		
		if (exportedTokenizers.indexOf(tokenizerName) < 0){
			keysWarningMessage.append("\n"
				+"The key "+name+" uses the tokenizer "+tokenizerName
				+" which is not exported.");
		}
		
		Element element = doc.createElement("key");
		element.setAttribute("name", name);
		element.setAttribute("xpath", usePath);
		element.setAttribute("type", type);
		element.setAttribute("normalize", normalize);
		element.setAttribute("tokenizer", tokenizerName);

		return element;
	}
	
	/**
	 * Booleans are written as text. getOrder true becomes "desc", otherwise "asc", and the other
	 * flags become "y" or "n". For example, order true with rev false gives order="desc"
	 * reverse="n". setSortKey reads these same attribute names back.
	 */
	private Element getSortElement(Document doc, String name, ClarkKey key){
		SortKey sortKey = (SortKey)key;
		String usePath = sortKey.getKey();
		String type = "Sort";
		String order = sortKey.getOrder() ? "desc":"asc";
		String rev = sortKey.getRev() ? "y":"n";
		String trim = sortKey.getTrim() ? "y":"n";
		String number = sortKey.getNumber() ? "y":"n";
		String normalize = sortKey.getNormalize() ? "y":"n";
		String tokenizerName = sortKey.getTokenizer();
		
		if (exportedTokenizers.indexOf(tokenizerName) < 0){
			keysWarningMessage.append("\n"
				+"The key "+name+" uses the tokenizer "+tokenizerName
				+" which is not exported.");
		}
		
		Element element = doc.createElement("key");
		element.setAttribute("name", name);
		element.setAttribute("xpath", usePath);
		element.setAttribute("type", type);
		element.setAttribute("order", order);
		element.setAttribute("reverse", rev);
		element.setAttribute("trim", trim);
		element.setAttribute("number", number);
		element.setAttribute("normalize", normalize);
		element.setAttribute("tokenizer", tokenizerName);
		
		return element;
	}

	/**
	 * Like getSortElement, plus the prefix attribute and type "Table Sort". setTableSortKey reads
	 * the same attribute names back.
	 */
	private Element getTableSortElement(Document doc, String name, ClarkKey key){
		TableSortKey tableSortKey = (TableSortKey)key;

		String usePath = tableSortKey.getKey();
		String type = "Table Sort";
		String prefix = tableSortKey.getPrefix();
		String order = tableSortKey.getOrder() ? "desc":"asc";
		String rev = tableSortKey.getRev() ? "y":"n";
		String trim = tableSortKey.getTrim() ? "y":"n";
		String number = tableSortKey.getNumber() ? "y":"n";
		String normalize = tableSortKey.getNormalize() ? "y":"n";
		String tokenizerName = tableSortKey.getTokenizer();
		
		if (exportedTokenizers.indexOf(tokenizerName) < 0){
			keysWarningMessage.append("\n"
				+"The key "+name+" uses the tokenizer "+tokenizerName
				+" which is not exported.");
		}
		
		Element element = doc.createElement("key");
		element.setAttribute("name", name);
		element.setAttribute("xpath", usePath);
		element.setAttribute("type", type);
		element.setAttribute("prefix", prefix);
		element.setAttribute("order", order);
		element.setAttribute("reverse", rev);
		element.setAttribute("trim", trim);
		element.setAttribute("number", number);
		element.setAttribute("normalize", normalize);
		element.setAttribute("tokenizer", tokenizerName);
		
		return element;
	}
	
	/**
	 * Stops quietly when the load failed, because readXPathMacrosFromFile has already shown the
	 * error. Shows an error if the root is not CLaRK_document_xpathmacros, and stops if the file
	 * names no macros.
	 */
	public void getXPathMacrosFromFile(String xmlFileName, short encoding){
		//parse a XML file and load it
		Element macros = readXPathMacrosFromFile(xmlFileName, encoding);
		if (macros == null){
			return;
		}
		if ( !macros.getTagName().equals("CLaRK_document_xpathmacros")){
			JOptionPane.showMessageDialog(dialog,
				"This file does not contain valid XPath Macros document!",
				"Error",JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// process loaded macros definitions and add XPath macro definition 
		// to the ClarkMemory

		short optionsMode = ImportOptionsDialog.DONOT_OVERWRITE_ALL_SKIP;
		
		// All names are gathered before anything is imported, so one clash check covers the whole
		// file.
		LinkedList macrosNameNodes = getImportedXPathMacroNameNodes(macros);
		LinkedList macrosNames = getNodeValues(macrosNameNodes);
		
		if (macrosNames == null || macrosNames.size() == 0){
			return;
		}
		
		// The user is asked only when some imported name already exists in MEMORY; otherwise the
		// default DONOT_OVERWRITE_ALL_SKIP is used. Cancelling the dialog imports nothing.
		boolean isNameClash = ClarkUtils.isNameClash(
	  		ExportDefinitions.getLinkedList(
	  			ClarkEditor.MEMORY.getXPathMacros()), 
	  		macrosNames);
		
		if (isNameClash){
			ClarkEditor.clarkFrame.clearStatus();
			ImportOptionsDialog importOptionsDialog 
				= new ImportOptionsDialog(dialog);
			optionsMode = importOptionsDialog.getOptionsMode();
			if (!importOptionsDialog.getIsOK()){
				return;
			}
		}
		
		getXPathMacrosFromDOM(macros, optionsMode);
	}
	
	private LinkedList getImportedXPathMacroNameNodes(Element macros){
	  String path = "/macro/@name";
	  
	  return MainXPath.processXPath(path, macros);
	}
	
	/**
	 * Returns one value per node, in list order. For attribute nodes, the value is the attribute
	 * text.
	 */
	private LinkedList getNodeValues(LinkedList nodesList){
	  LinkedList nodeValuesList = new LinkedList();
	  ListIterator itr = nodesList.listIterator();
	  while (itr.hasNext()){
	  	Node node = (Node)itr.next();
	  	nodeValuesList.add(node.getNodeValue());
	  }
	  
	  return nodeValuesList;
	}
	
	
	
	/**
	 * A load failure is shown in a message box with the main frame as parent and becomes a null
	 * return. Callers treat null as nothing to import.
	 */
	public Element readXPathMacrosFromFile(String xmlFileName, short encoding){
		Document doc = null;
		try {
			doc = Loader.loadDocumentAux(xmlFileName, null, encoding, false);
		}catch (Exception e){
			JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
				"There was an error while loading XML XPath Macros file.\n"
				+e.getMessage(),
				"Error",JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
		return doc.getDocumentElement();		
	}
	
	/**
	 * Walks the macro children; i counts entries so that messages about unnamed macros can give
	 * their position. A name already in MEMORY goes to ImportOptionsDialog.getImportedName with
	 * the chosen mode: null skips the macro, the same name means overwrite, and another name means
	 * import under that name.
	 */
	public void getXPathMacrosFromDOM(Element macros, short optionsMode){
		
		xpathMacrosResultMessage.append("\nLoaded XPath Macros:\n");
		
		LinkedList documentDefinitions = ExportDefinitions.getLinkedList(
			ClarkEditor.MEMORY.getXPathMacros());
			
		String name;
		String xpath;
		
		int i = 1;
		
		LinkedList macrosList = MainXPath.processXPath(
			"macro", macros);
		
		ListIterator itr = macrosList.listIterator();
		Element macro;
		while (itr.hasNext()){
			macro = (Element)itr.next();
			name = macro.getAttribute("name");
			if (name.equals(""))
				{
				xpathMacrosErrorMessage.append("\n"
				  +"XPath macro "+i+" errors:\n");
			  	xpathMacrosErrorMessage.append(
				  "XPath macro name is missing. The XPath macro is ignored.\n");
				  
				i++;
				continue;
			}
			
			String importedName = null;
			boolean isReplace = false;
			
			int index = documentDefinitions.indexOf(name);
			if (index != -1){
				importedName = ImportOptionsDialog.getImportedName(name, 
					optionsMode , "XPath Macro", new boolean[] {false});
				if (importedName == null){
					continue;
				} else if (importedName.equals(name)){
					isReplace = true;
				}
			}
			
			if (importedName != null){
				name = importedName;
			}
			
			// An empty or uncompilable XPath keeps the macro out of MEMORY. The macro is buffered
			// with its text so the caller can offer it for editing.
			xpath = macro.getAttribute("xpath");
			if (xpath.equals("")){
				xpathMacrosWarningMessage.append("\n"
					+"XPath macro "+name+" warning:\n");
				xpathMacrosWarningMessage.append(
					"The XPath expression is missing. The XPath macro is not loaded.\n");
				addXPathMacro(name, "");
				i++;
				continue;
			} else {
				try {
					MainXPath.compile(xpath);
				} catch (ParseException e) {
					xpathMacrosWarningMessage.append("\n"
						+"XPath macro "+name+" errors:\n");
					xpathMacrosWarningMessage.append("XPath compilation error. "
						+e.getMessage()+" The XPath macro is not loaded.\n");
					addXPathMacro(name, xpath);
					i++;
					continue;
				}
			} 
			
			// The old definition is removed before the new one is added, so the new XPath takes
			// its place under the same name.
			if (isReplace){
				ClarkEditor.MEMORY.removeXPathMacro(name);
			}
			
			ClarkEditor.MEMORY.addXPathMacro(name,xpath);
			
			xpathMacrosResultMessage.append("XPath macro name - "+name+"\n");
			
			i++;
		}
	}

	/**
	 * Same flow as getXPathMacrosFromFile, but it expects a CLaRK_document_keys root and key
	 * elements.
	 */
	public void getKeysFromFile(String xmlFileName, short encoding){
		//parse a XML file and load it
		Element keys = readKeysFromFile(xmlFileName, encoding);
		if (keys == null){
			return;
		}
		if ( !keys.getTagName().equals("CLaRK_document_keys")){
			JOptionPane.showMessageDialog(dialog,
				"This file does not contain valid Keys document!",
				"Error",JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// process loaded keys and add key definition 
		// to the ClarkMemory
		
		short optionsMode = ImportOptionsDialog.DONOT_OVERWRITE_ALL_SKIP;
		
		LinkedList keysNameNodes = getImportedKeyNameNodes(keys);
		LinkedList keysNames = getNodeValues(keysNameNodes);
		
		if (keysNames == null || keysNames.size() == 0){
			return;
		}
		
		// Same clash rule as for macros, checked against the key names in MEMORY.
		boolean isNameClash = ClarkUtils.isNameClash(
		  ExportDefinitions.getLinkedList(
		  	ClarkEditor.MEMORY.getKeyNames()), 
		  keysNames);
		  
		if (isNameClash){
			ClarkEditor.clarkFrame.clearStatus();
			ImportOptionsDialog importOptionsDialog 
				= new ImportOptionsDialog(dialog);
			optionsMode = importOptionsDialog.getOptionsMode();
			if (!importOptionsDialog.getIsOK()){
				return;
			}
		}
		
		getKeysFromDOM(keys, optionsMode);
	}
	
	private LinkedList getImportedKeyNameNodes(Element keys){
	  String path = "/key/@name";
	  
	  return MainXPath.processXPath(path, keys);
	}
	
	public Element readKeysFromFile(String xmlFileName, short encoding){
		Document doc = null;
		try {
			doc = Loader.loadDocumentAux(xmlFileName, null, encoding, false);
		}catch (Exception e){
			JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
				"There was an error while loading XML Keys file.\n"
				+e.getMessage(),
				"Error",JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
		return doc.getDocumentElement();		
	}	
	
	/**
	 * For each key, the name and any clash are resolved first. XPath problems are then collected
	 * in errorBuffer and isGood, and the type-specific setter adds the tokenizer check. The setter
	 * either stores the key in MEMORY or buffers it in bufferKeys.
	 */
	public void getKeysFromDOM(Element keys, short optionsMode){
		
		keysResultMessage.append("\nLoaded Keys:\n");
		
		LinkedList documentDefinitions = ExportDefinitions.getLinkedList(
			ClarkEditor.MEMORY.getKeyNames());
		
		Element key;
		String name;
		String type;
		String xpath;
		
		LinkedList keyData = new LinkedList();
		
		int i = 1;
		
		// Only element children of the root are read as keys. Text and comment nodes between
		// the key elements are skipped.
		NodeList childNodes = keys.getChildNodes();
		for (int l = 0; l < childNodes.getLength(); l++) {
			boolean isGood = true;
			boolean isReplace = false;
			StringBuffer errorBuffer = new StringBuffer();
			
			if (!(childNodes.item(l) instanceof Element)){
				continue;
			}
			key = (Element)childNodes.item(l);
			name = key.getAttribute("name");
			
			if (name.equals("")){
				keysErrorMessage.append("\n"
					+"Key "+i+" errors:\n");
			  	keysErrorMessage.append(
				  "The key name is missing. The key is ignored.\n");
				i++;
				continue;
			}
			
			String importedName = null;
			
			int index = documentDefinitions.indexOf(name);
			if (index != -1){
				importedName = ImportOptionsDialog.getImportedName(name, 
					optionsMode , "Key", new boolean[] {false});
				if (importedName == null){
					continue;
				} else if (importedName.equals(name)){
					isReplace = true;
				}
			}
			
			if (importedName != null){
				name = importedName;
			}
			
			// An XPath failure does not skip the key here. The setter still runs, so the key is
			// buffered with its settings, and the tokenizer check can add a second line to
			// errorBuffer.
			xpath = key.getAttribute("xpath");
			if (xpath.equals("")){
				errorBuffer.append(
					"The XPath expression is missing. The key is not loaded.\n");
				isGood = false;
			} else {
				try {
					MainXPath.compile(xpath);
				} catch (ParseException e) {
					errorBuffer.append("XPath compilation error. "
						+e.getMessage()+" The key is not loaded.\n");
					isGood = false;
				}
			}
			
			// The type must be one of the three exact strings. Anything else, including an empty
			// type, is reported as an error, and the key is neither stored nor buffered.
			type = key.getAttribute("type");
			if (type.equals("Grammar") ||
					type.equals("Sort") ||
					type.equals("Table Sort")){
						
					if (type.equals("Grammar")){
						setGrammarKey(key, name, xpath, errorBuffer, isReplace, isGood);
					}
					
					if (type.equals("Sort")){
						setSortKey(key, name, xpath, errorBuffer, isReplace, isGood);
					}
					
					if (type.equals("Table Sort")){
						setTableSortKey(key, name, xpath, errorBuffer, isReplace, isGood);
					}
					
					// All problems of one key are reported together under its name, which may
					// already be the renamed one.
					if (errorBuffer.length() != 0){
						keysWarningMessage.append("\nKey "+name+" warnings:\n");
						keysWarningMessage.append(errorBuffer);
					}
					
			} else {
				keysErrorMessage.append("\n"
					+"Key "+name+" errors:\n");
			  	keysErrorMessage.append(
				  "The key type is missing. The key is ignored.\n");
				i++;
				continue;
		  	}
		  	
		  	i++;
		}
		
	}
	
	/**
	 * isGood arrives false when the XPath failed, and the tokenizer check can only turn it false.
	 * The key object is built in both cases, so a rejected key keeps its settings in bufferKeys.
	 * Normalize is true only for exactly "y".
	 */
	private void setGrammarKey(Element key, String name, String xpath, StringBuffer errorBuffer, boolean isReplace, boolean isGood){
		
		String normalize = key.getAttribute("normalize");
		boolean isNormalize = normalize.equals("y");

		String tokenizerName = key.getAttribute("tokenizer");
		if (ClarkEditor.MEMORY.getTokenizer(tokenizerName) == null){
			errorBuffer.append("The tokenizer "+tokenizerName
				+" is missing. The key is not loaded.\n");
			isGood = false;
		}
		
		GrammarKey grammarKey = new GrammarKey(xpath, isNormalize, tokenizerName);
		if (!isGood){
			addKey(name, grammarKey);
			return;
		}

		if (isReplace){
			ClarkEditor.MEMORY.removeKey(name);
		}

		ClarkEditor.MEMORY.addKey(name, grammarKey);

		keysResultMessage.append("Key name - "+name+"\n");
	}
	
	/**
	 * Attribute text maps back to booleans by exact match. Order "desc" gives descending, and any
	 * other value, such as "DESC", gives ascending. The flags are true only for "y". After that
	 * comes the same tokenizer check and store-or-buffer step as setGrammarKey.
	 */
	private void setSortKey(Element key, String name, String xpath, StringBuffer errorBuffer, boolean isReplace, boolean isGood){
		
		String order = key.getAttribute("order");
		boolean isDesc = order.equals("desc");

		String rev = key.getAttribute("reverse");
		boolean isRev = rev.equals("y");

		String trim = key.getAttribute("trim");
		boolean isTrim = trim.equals("y");

		String number = key.getAttribute("number");
		boolean isNumber = number.equals("y");

		String normalize = key.getAttribute("normalize");
		boolean isNormalize = normalize.equals("y");
		
		String tokenizerName = key.getAttribute("tokenizer");
		if (ClarkEditor.MEMORY.getTokenizer(tokenizerName) == null){
			errorBuffer.append("The tokenizer "+tokenizerName
				+" is missing. The key is not loaded.\n");
			isGood = false;
		}
		
		SortKey sortKey = new SortKey(xpath, isDesc, isRev, isTrim, isNumber, isNormalize, tokenizerName);
		if (!isGood){
			addKey(name, sortKey);
			return;
		}

		if (isReplace){
			ClarkEditor.MEMORY.removeKey(name);
		}

		ClarkEditor.MEMORY.addKey(name, sortKey);

		keysResultMessage.append("Key name - "+name+"\n");
	}
	
	/**
	 * As setSortKey, except that prefix is read as plain text and passed first to TableSortKey.
	 */
	private void setTableSortKey(Element key, String name, String xpath, StringBuffer errorBuffer, boolean isReplace, boolean isGood){
		
		String prefix = key.getAttribute("prefix");
		
		String order = key.getAttribute("order");
		boolean isDesc = order.equals("desc");

		String rev = key.getAttribute("reverse");
		boolean isRev = rev.equals("y");

		String trim = key.getAttribute("trim");
		boolean isTrim = trim.equals("y");

		String number = key.getAttribute("number");
		boolean isNumber = number.equals("y");

		String normalize = key.getAttribute("normalize");
		boolean isNormalize = normalize.equals("y");
		
		String tokenizerName = key.getAttribute("tokenizer");
		if (ClarkEditor.MEMORY.getTokenizer(tokenizerName) == null){
			errorBuffer.append("The tokenizer "+tokenizerName
				+" is missing. The key is not loaded.\n");
			isGood = false;
		}
		
		TableSortKey tableSortKey = new TableSortKey(prefix, xpath, isDesc, isRev, isTrim, isNumber, isNormalize, tokenizerName);
		if (!isGood){
			addKey(name, tableSortKey);
			return;
		}

		if (isReplace){
			ClarkEditor.MEMORY.removeKey(name);
		}

		ClarkEditor.MEMORY.addKey(name, tableSortKey);

		keysResultMessage.append("Key name - "+name+"\n");
	}
	
	/**
	 * Returns the live buffer, so text appended later shows up in what the caller holds.
	 */
	public StringBuffer getXPathMacrosResultMessage(){
		return xpathMacrosResultMessage;
	}
	
	public StringBuffer getKeysResultMessage(){
		return keysResultMessage;
	}
	
	/**
	 * When the buffer is not empty, each call inserts the heading at the front again, so two calls
	 * give two headings. An empty buffer is returned unchanged.
	 */
	public StringBuffer getXPathMacrosWarningMessage(){
    if (xpathMacrosWarningMessage.length() != 0){
      xpathMacrosWarningMessage.insert(0, "\nXPath Macros Warnings:");
    }
    return xpathMacrosWarningMessage;
  }
  /**
   * Same heading rule as getXPathMacrosWarningMessage.
   */
  public StringBuffer getXPathMacrosErrorMessage(){
    if (xpathMacrosErrorMessage.length() != 0){
			xpathMacrosErrorMessage.insert(0, "\nXPath Macros Errors:");
		}
		return xpathMacrosErrorMessage;
	}
	
	/**
	 * Same heading rule, for the key errors.
	 */
	public StringBuffer getKeysErrorMessage(){
		if (keysErrorMessage.length() != 0){
    	keysErrorMessage.insert(0, "\nKeys Errors:");
    }
    return keysErrorMessage;
	}
	
	/**
	 * Same heading rule, for the key warnings from both export and import.
	 */
	public StringBuffer getKeysWarningMessage(){
		if (keysWarningMessage.length() != 0){
    	keysWarningMessage.insert(0, "\nKeys Warnings:");
    }
    return keysWarningMessage;
	}
}
