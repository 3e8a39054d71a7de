/*
 * Holds the editor's shared registries of tokenizers, filters, keys, XPath macros, grammar groups,
 * color schemes, value constraints and graph layouts, and fronts a DTD manager whose per-DTD
 * records carry layouts, tokenizer selectors and attribute sort data. The constructor registers
 * and compiles the built-in tokenizers. loadMemory then replaces most tables from serialized .mem
 * files in the working directory, keeping the current contents when a file is absent or
 * unreadable, and the dump methods write the same files back. Many DTD accessors dereference the
 * record found for a name without a null check, so they expect a name the manager knows.
 */
package clark.memory;

import clark.constraints.ValueConstraint;
import clark.dtd.DTD;
import clark.dtd.dtdIO.DTDIOManager;
import clark.editor.ClarkEditor;
import clark.editor.ColorManagement.ColorScheme;
import clark.editor.LayoutManager;
import clark.editor.XMLTree.layout.TreeLayoutManager;
import clark.internalFiles.ConstraintDocumentManager;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.GrammarDocumentManager;
import clark.newDOM.ClarkDocument;
import clark.sort.AttrSortManager;
import clark.sort.SortChild;
import clark.sort.keys.ClarkKey;
import clark.svg.defs.SVGLayoutsDialog;
import clark.svg.layout.SVGLayoutManager;
import clark.tfsa.tfsaio.TFSAIOManager;
import clark.tokenizer.ClarkFilter;
import clark.tokenizer.FSATokenizer;
import clark.tokenizer.FeatureSelectorManager;
import clark.tokenizer.NOTokenizer;
import clark.tokenizer.Tokenizer;
import clark.tokenizer.TokenizerCompiler;
import clark.tokenizer.TokenizerIO;
import clark.w3c.dom.Document;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JLabel;

public class Memory extends DocMemory
{
	public static boolean SIMPLE_TAGS = false;

	/**
	 * Table of the groups of TFSAGrammars.
	 */
	public Hashtable tfsagroups = new Hashtable();

	/**
	 * Table of Tokenizers in the Memory.
	 */
	public Hashtable tokenizers = new Hashtable();

	/**
	 * Table of Clark standard Filters in the Memory.
	 */
	public Hashtable filters = new Hashtable();

	/**
	 * Table of XPath Macros in the Memory.
	 */
	public Hashtable xpaths = new Hashtable();

	/**
	 * Table of Keys in the Memory.
	 */
	public Hashtable keys = new Hashtable();

	/**
	 * Value constraints in insertion order; getValueConstraint returns the first whose name
	 * matches, so with duplicate names the earlier entry wins.
	 */
	public Vector vconstraints;

	public DTDIOManager dtdManager;
	/**
	 * Stays null until loadMemory creates it, so getTFSAManager returns null before loading.
	 */
	public TFSAIOManager tfsaManager;

	/**
	 * Table of Color Schemes in the Memory.
	 */
	public Hashtable colorSchemes = new Hashtable();

	/**
	 * Table of Graph Layouts
	 */
	private Hashtable graphLayouts;

	public Memory()
	{
		super();
		vconstraints = new Vector();
		graphLayouts = new Hashtable();
		// (1) create default tokenizers
		LinkedList tokenizersList=TokenizerInit.createInitTokenizers();
		// add all created tokenizers in the memory
		for(int i=0; i<tokenizersList.size(); i++) {
			Tokenizer tok = (Tokenizer)tokenizersList.get(i);
			addTokenizer(tok.getName(), tok);
			// Primitive tokenizers are used as built; the others are compiled against this memory.
			// Each tokenizer is registered before the next one is compiled, and the list order
			// puts Mixed ahead of MixedWord, which is built on it.
			if(!tok.isPrimitive())
				TokenizerCompiler.compile((FSATokenizer)tok, this);
		}
		// Created here, while tfsaManager waits until loadMemory.
		dtdManager = new DTDIOManager();
	}

	// DTD Methods
	public int getDTDCount()
	{
		return dtdManager.getDTDCount();
	}

	public Vector getDTDs()
	{
		return dtdManager.getAllDTDNames();
	}

	public DTD getDocumentDTD(Long docNumber)
	{
		// The name comes from the inherited document bookkeeping; a document with no DTD yields
		// null instead of a lookup. Unlike getDTD, no restoreDTD call happens first.
		String dtdName = getDocumentDTDName(docNumber);
		if(dtdName != null)
			return (dtdManager.getDTD(dtdName).getDTD());
		return null;
	}

	public TreeLayoutManager getDTDTreeLayout(String dtdName)
	{
		if(dtdName != null)
			return dtdManager.getDTD(dtdName).getTreeLayout();
		return null;
	}

	public void updateDTDTreeLayout(String dtdName, TreeLayoutManager lMan)
	{
		dtdManager.getDTD(dtdName).setTreeLayout(lMan);
	}

	public String insertDTD(DTD dtd, String dtdFile, String dtdName)
	{
		DTDInfo dtdi = new DTDInfo(dtd, dtdFile, dtdName);
		return dtdManager.insertDTDInfo(dtdi);
	}

	public void deleteDTD(String dtdName)
	{
		// A DTD still referenced by any document is silently kept, and the caller gets no sign
		// that nothing was removed.
		if(dtdManager.getRefDocCount(dtdName)>0)
			return;
		dtdManager.removeDTD(dtdName);
	}

	public DTD getDTD(String dtdName)
	{
		DTDInfo dtdi = null;
		if(dtdName != null) {
			// restoreDTD runs before the lookup so that the record can be brought back first;
			// getDTDInfo follows the same two steps and returns the record instead of its DTD.
			dtdManager.restoreDTD(dtdName);
			dtdi = dtdManager.getDTD(dtdName);
			if(dtdi != null)
				return dtdi.getDTD();
		}
		return null;
	}

	public DTDInfo getDTDInfo(String dtdName)
	{
		DTDInfo dtdi = null;
		if(dtdName != null) {
			dtdManager.restoreDTD(dtdName);
			dtdi = dtdManager.getDTD(dtdName);
			if(dtdi != null)
				return dtdi;
		}
		return null;
	}

	public void replaceDTD(String dtdName, DTD dtd)
	{
		// replace only the DTD stucture
		DTDInfo dtdi = dtdManager.getDTD(dtdName);
		if (dtdi != null)
		{
			// The existing record is updated in place and then passed to updateDTD, the same call
			// dumpDTD makes; referring documents are refreshed only after that.
			dtdi.update(dtd);
			dtdManager.updateDTD(dtdName);
			// upate ID Table of the ClarkDocument using this DTD
			Vector vDocs = ClarkEditor.MEMORY.getDTDReferals(dtdName);
			// Referring documents come from the global memory instance as description strings,
			// each resolved back to a document; a document without an indexator has no ID table to
			// reload.
			for(int i=0; i<vDocs.size(); i++) {
				Document doc = getDocumentByDescription((String)vDocs.get(i));
				if (((ClarkDocument)doc).getIndexator() != null)
					((ClarkDocument)doc).getIndexator().reloadIDTable();
			}
		}
		else
		{
			System.out.println("Error loading DTD "+dtdName);
		}
	}

	public LinkedList getDTDElementXPathValue(String dtdName, String elementName)
	{
		FeatureSelectorManager fsMan = dtdManager.getDTD(dtdName).getTokeSelector();
		return fsMan.getXPathValue(elementName);
	}

	public boolean getDTDElementToolSettings(String dtdName, String elementName)
	{
		FeatureSelectorManager fsMan = dtdManager.getDTD(dtdName).getTokeSelector();
		return fsMan.getToolSettings(elementName);
	}

	public LinkedList getDTDElementXPathParsedTree(String dtdName, String elementName)
	{
		DTDInfo dtdi = dtdManager.getDTD(dtdName);
		// The per-DTD cache of compiled trees is created lazily on first use.
		if (dtdi.elementValues == null) dtdi.elementValues = new Hashtable();

		Object tree = dtdi.elementValues.get(elementName);
		if (tree != null) return (LinkedList)tree;

		FeatureSelectorManager fsMan = dtdi.getTokeSelector();
		LinkedList parsed = fsMan.getXPathValue(elementName);
		try
		{
			// A successful compile is cached by element name, so later calls skip both the
			// selector and the compile. On any compile exception null is returned and nothing is
			// cached, so the next call tries again.
			tree = SortChild.compileTrees(parsed);
			dtdi.elementValues.put(elementName, tree);
			parsed = (LinkedList)tree;
		}
		catch(Exception ex)
		{
			parsed = null;
		}
		return parsed;
	}

	public boolean getDTDElementIsNumber(String dtdName, String elementName)
	{
		FeatureSelectorManager fsMan = dtdManager.getDTD(dtdName).getTokeSelector();
		return fsMan.isNumber(elementName);
	}

	public boolean getDTDAttributeIsNumber(String dtdName, String elementName, String attrName)
	{
		AttrSortManager asMan = dtdManager.getDTD(dtdName).getAttrSortManager();
		return asMan.isNumber(elementName, attrName);
	}

	public int getDTDAttributeValueNumber(String dtdName, String elementName, String attrName, String attrValue)
	{
		AttrSortManager asMan = dtdManager.getDTD(dtdName).getAttrSortManager();
		return asMan.getAttributeValueNumber(elementName, attrName, attrValue);
	}

	public AttrSortManager getDTDAttributeSortManager(String dtdName)
	{
		return dtdManager.getDTD(dtdName).getAttrSortManager();
	}

	public int getDTDElementPosition(String dtdName, String elementName)
	{
		FeatureSelectorManager fsMan = dtdManager.getDTD(dtdName).getTokeSelector();
		return fsMan.getPostion(elementName);
	}

	public boolean hasDTD(String dtdName)
	{
		return dtdManager.isDTDCompiled(dtdName);
	}

	public Vector getDTDVariants(String dtdName)
	{
		return dtdManager.getVariants(dtdName);
	}

	public String getDTDDoctype(String dtdName)
	{
		return dtdManager.getDoctypeOfDTD(dtdName);
	}

	// Layouts
	public LayoutManager getDTDLayoutManager(String dtdName)
	{
		return dtdManager.getDTD(dtdName).getLayoutManager();
	}

	public boolean ensureCanLoad(String name)
	{
		DTDInfo dtdi = dtdManager.getDTD(name);
		// True only for a known DTD with at least one tag; an unknown name gives false rather than
		// an exception.
		return dtdi!=null && dtdi.getDTD().getTagsCount()>0;
	}

	public void updateDTDLayoutManager(String dtdName, LayoutManager lman)
	{
		DTDInfo dtdi = dtdManager.getDTD(dtdName);
		dtdi.setLayoutManager(lman);
		dtdManager.updateDTD(dtdName);
	}

	// Tokenizers
	public FeatureSelectorManager getDTDFeatureSelector(String dtdName)
	{
		return dtdManager.getDTD(dtdName).getTokeSelector();
	}

	public String getDTDDefaultTokenizerName(String dtdName)
	{
		return dtdManager.getDTD(dtdName).getTokenizer();
	}

	public Tokenizer getDTDDefaultTokenizer(String dtdName)
	{
		// Falls back to the tokenizer named Default both when the DTD names none and when the
		// named one is not registered; returns null only if Default itself is missing.
		String tokName = dtdManager.getDTD(dtdName).getTokenizer();
		Tokenizer tok;
		if(tokName==null) {
			tok = getTokenizer("Default");
		}
		else if((tok = getTokenizer(tokName)) == null) {
			tok = getTokenizer("Default");
		}
		return tok;
	}

	public void setDTDDefaultTokenizer(String dtdName, String tokName)
	{
		dtdManager.getDTD(dtdName).setTokenizer(tokName);
		dtdManager.updateDTD(dtdName);
	}

	public Tokenizer getDTDTokenizerForElement(String dtdName, String elName)
	{
		String tokName = dtdManager.getDTD(dtdName).getTokeSelector().getTokenizer(elName, dtdName);
		// Only a missing selector entry falls back to the DTD default; a name that is not
		// registered returns null from getTokenizer.
		if(tokName == null)
			return getDTDDefaultTokenizer(dtdName);
		return getTokenizer(tokName);
	}

	public Tokenizer getDTDTokenizerForAttribute(String dtdName, String elName, String atName)
	{
		return dtdManager.getDTD(dtdName).getAttrSortManager().getTokenizer(elName, atName, dtdName);
	}

	public void dumpDTD(String dtdName)
	{
		dtdManager.updateDTD(dtdName);
	}

	public void dumpGrammarGroups()
	{
		dumpObjects(tfsagroups, "grammars.mem", "grammars");
	}

	public void dumpTokenizers()
	{
		String tokFile = "tokenizers.mem";
		dumpObjects(tokenizers, tokFile, "tokenizers");
		// The XML file name is derived by cutting the three-letter extension: "tokenizers.mem"
		// loses "mem" and gains "xml", giving "tokenizers.xml".
		TokenizerIO.dumpTokenizers(
				tokenizers.keys(),
				tokFile.substring(0, tokFile.length()-3)+"xml");
	}

	public void dumpFilters()
	{
		dumpObjects(filters, "filters.mem", "filters");
	}

	public ValueConstraint getValueConstraint(String name)
	{
		ValueConstraint res = null;
		for(int i=0; i<vconstraints.size(); i++) {
			ValueConstraint vc = (ValueConstraint)vconstraints.get(i);
			// Linear scan; every stored constraint must have a non-null name, or equals throws
			// NullPointerException.
			if(vc.getName().equals(name)) {
				res = vc;
				break;
			}
		}
		return res;
	}

	public void updateValueConstraints(Vector vconstraints)
	{
		// A shallow copy: later adds or removals on the caller's vector do not change this memory,
		// but the constraint objects stay shared.
		this.vconstraints = (Vector)vconstraints.clone();
	}

	public Vector getValueConstraints()
	{
		// Returns the live vector, so callers that modify it change the memory directly.
		return vconstraints;
	}

	public static boolean dumpObjects(Object obj, String fname, String title)
	{
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try
		{
			fos = new FileOutputStream(fname);
			oos = new ObjectOutputStream(fos);
			// Writes the whole table as one serialized object; a value that cannot be serialized
			// aborts the write, which is printed and turned into false. Streams are closed on both
			// paths.
			oos.writeObject(obj);
			oos.close();
			fos.close();
		}
		catch(Exception ex)
		{
			System.out.println("Error occurred while saving "+title+" : "+ex.getMessage());
			try
			{
				if(oos != null) oos.close();
				if(fos != null) fos.close();
			}
			catch(IOException exx)
			{
				System.out.println("Error occurred while saving "+title+" : "+exx.getMessage());
			}
			return false;
		}
		return true;
	}

	public static Object loadObjects(Object def, String fname) throws Exception
	{
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		Object respObj = null;
		try
		{
			fis = new FileInputStream(fname);
			ois = new ObjectInputStream(fis);
			// Any failure, including a missing file, is swallowed and the default is returned;
			// only an IOException thrown while closing escapes. A stored null also yields the
			// default, so loadObjects(null, "tokenizers.mem") returns null both when the file is
			// absent and when it is unreadable.
			respObj = ois.readObject();
			ois.close();
			fis.close();
		}
		catch(Exception ex)
		{
			if(ois != null) ois.close();
			if(fis != null) fis.close();
		}
		if(respObj == null)
			return def;
		else
			return respObj;
	}

	public void dumpKeys()
	{
		dumpObjects(keys, "keys.mem", "keys");
	}

	public void dumpXPathMacros()
	{
		dumpObjects(xpaths, "macros.mem", "xpath macros");
	}

	public void loadMemory(JLabel conf) throws Exception
	{
		// DTD checks run first, each only when the system settings ask for it or the manager
		// forces a read check; progress text goes to the given label.
		if(ClarkEditor.SYSINFO.performDTDReadCheck() || dtdManager.isReadCheckForced()) {
			conf.setText("     Checking : DTDs");
			dtdManager.checkDTDs();
		}
		if(ClarkEditor.SYSINFO.performDTDMissingCheck()) {
			conf.setText("     Compiling missing system DTDs ...");	
			dtdManager.restoreAllDTDs();
		}

		// Color Schemes
		colorSchemes = (Hashtable)loadObjects(colorSchemes, "colors.mem");

		// Grammars
		conf.setText(new String("     Loading : Grammars"));
		// The grammar manager is built here, not in the constructor, so grammar access needs
		// loadMemory first.
		tfsaManager  = new TFSAIOManager();

		// TFSA Groups
		conf.setText(new String("     Loading : Grammar Groups"));
		tfsagroups = (Hashtable)loadObjects(tfsagroups, "grammars.mem");

		// Tokenizers
		conf.setText(new String("     Loading : Tokenizers"));
		// Without a tokenizer file the tokenizers are restored from XML into the existing table,
		// which already holds the constructor's built-ins; with a file, the loaded table replaces
		// that table entirely, built-ins included.
		Hashtable tokTmp = (Hashtable)loadObjects(null, "tokenizers.mem");
		if(tokTmp == null)
			TokenizerIO.restoreFromXML(tokenizers);
		else
			tokenizers = tokTmp;

		// Filters
		conf.setText("     Loading : Filters");
		filters = (Hashtable)loadObjects(filters, "filters.mem");

		// XPath Macros
		conf.setText("     Loading : XPath Macros");
		xpaths = (Hashtable)loadObjects(xpaths, "macros.mem");

		// Keys
		conf.setText("     Loading : Keys");
		keys = (Hashtable)loadObjects(keys, "keys.mem");

		// Value Constraint Information
		conf.setText("     Loading : Value Constraints Information");
		// These three calls prime the index of each internal file manager; their results are not
		// kept here.
		ConstraintDocumentManager.getManager().getIndex();

		// Grammar Documents
		conf.setText("     Loading : Grammar Documents Information");
		GrammarDocumentManager.getManager().getIndex();

		// Document
		conf.setText("     Loading : Internal Documents Information");
		DocumentManager.getManager().getIndex();

		// SVG Graph Layouts
		graphLayouts = SVGLayoutsDialog.loadLayouts();
	}

	// Grammar Groups

	/**
	 * Put the new TFSA Group in the list of groups.
	 * @param gname String The name of the group
	 * @param gl LinkedList A list of Grammars in the group
	 */    
	public void putTFSAGroup(String gname, LinkedList gl)
	{
		tfsagroups.put(gname, gl);
	}

	/**
	 * Return a list of Grammar names in the group specified by groupName.
	 * @param groupName String The name of the group
	 * @return LinkedList A list of Grammar names in the group
	 */    
	public LinkedList getTFSAGroupGrammars(String groupName)
	{
		return (LinkedList)tfsagroups.get(groupName);
	}

	/**
	 * Return an Enumeration object of String representations of the TFSA Groups.
	 * @return Enumeration An enumeration object for all TFSA Groups.
	 */
	public Enumeration getAllTFSAGroupNames()
	{
		return tfsagroups.keys();
	}

	/**
	 * Remove the TFSA Group from the memory.
	 * @param groupName String The name of the group to remove
	 */    
	public void removeTFSAGroup(String groupName)
	{
		tfsagroups.remove(groupName);
	}

	public void renameTokenizer(String newName, String oldName)
	{
		// Parameters take the new name first, unlike renameTFSAGroup. The old name must exist,
		// because otherwise remove returns null and Hashtable.put rejects a null value with
		// NullPointerException.
		tokenizers.put(newName, tokenizers.remove(oldName));
	}

	public void renameTFSAGroup(String oldName, String newName)
	{
		// Same pattern with the old name first; a missing old name likewise ends in
		// NullPointerException.
		tfsagroups.put(newName, tfsagroups.remove(oldName));
	}

	public TFSAIOManager getTFSAManager()
	{
		return tfsaManager;
	}

	public Enumeration getTokenizersNames()
	{
		return tokenizers.keys();
	}

	public Enumeration getFiltersNames()
	{
		return filters.keys();
	}

	public Enumeration getKeyNames()
	{
		return keys.keys();
	}

	public Enumeration getXPathMacros()
	{
		return xpaths.keys();
	}

	public Tokenizer getTokenizer(String name)
	{
		// A request for "[NoTokenizer]" gets a fresh NOTokenizer on every call instead of a table
		// entry; any other name is looked up and may return null. A null name throws, since equals
		// is called on it.
		return (name.equals("[NoTokenizer]"))?
				new NOTokenizer():
				(Tokenizer)tokenizers.get(name);
	}

	public ClarkKey getKey(String name)
	{
		return (ClarkKey)keys.get(name);
	}

	public String getXPathMacro(String name)
	{
		return (String)xpaths.get(name);
	}

	public ClarkFilter getFilter(String name)
	{
		return (ClarkFilter)filters.get(name);
	}

	public void addTokenizer(String name, Tokenizer tokenizer)
	{
		tokenizers.put(name, tokenizer);
	}

	public void addFilter(String name, ClarkFilter filter)
	{
		filters.put(name, filter);
	}

	public void addKey(String name, ClarkKey key)
	{
		keys.put(name, key);
	}

	public void addXPathMacro(String name, String macro)
	{
		xpaths.put(name, macro);
	}

	public void removeTokenizer(String name)
	{
		tokenizers.remove(name);
	}

	public void removeFilter(String name)
	{
		filters.remove(name);
	}

	public void removeXPathMacro(String name)
	{
		xpaths.remove(name);
	}

	public void removeKey(String name)
	{
		keys.remove(name);
	}

	// Color Schemes
	public boolean hasColorScheme(String name)
	{
		return colorSchemes.containsKey(name);
	}

	public ColorScheme getColorScheme(String csName)
	{
		return (ColorScheme)colorSchemes.get(csName);
	}

	public Enumeration getAllColorSchemeNames()
	{
		return colorSchemes.keys();
	}

	public void removeColorScheme(String csName)
	{
		colorSchemes.remove(csName);
	}

	public void updateColorScheme(String csName, ColorScheme cs)
	{
		colorSchemes.put(csName, cs);
	}

	public void dumpColorSchemes()
	{
		dumpObjects(colorSchemes, "colors.mem", "Color Schemes");
	}

	public static boolean hasFilter(String name)
	{
		// Static, so it checks the global memory instance rather than a particular one, by
		// scanning the filter names for an exact match.
		Enumeration filters = ClarkEditor.MEMORY.getFiltersNames();
		while(filters.hasMoreElements()) {
			if(((String)filters.nextElement()).equals(name))
				return true;
		}
		return false;
	}

	// graphs
	public SVGLayoutManager getGraphDTDLayout(String dtdName)
	{
		String layoutName = null;
		// The layout name comes from the DTD's tree layout when one is set; otherwise the fixed
		// name Default Graphical Layout is used. Either way the result is null if that name is not
		// among the loaded graph layouts.
		TreeLayoutManager tlman = dtdManager.getDTD(dtdName).getTreeLayout();
		if(tlman != null)
			layoutName = tlman.getGraphLayout();
		if(layoutName == null)
			layoutName = new String("Default Graphical Layout");
		return getGraphLayout(layoutName);
	}

	public SVGLayoutManager getGraphLayout(String name)
	{
		return (SVGLayoutManager)graphLayouts.get(name);
	}

	public void updateGraphLayouts(Vector vGraph)
	{
		// The table is rebuilt from scratch, keyed by each layout's name; with duplicate names the
		// later vector entry wins.
		graphLayouts.clear();
		for(int i=0; i<vGraph.size(); i++) {
			SVGLayoutManager slman = (SVGLayoutManager)vGraph.get(i);
			graphLayouts.put(slman.name, slman);
		}
	}

	public Enumeration getGraphLayoutNames()
	{
		return graphLayouts.keys();
	}
}
