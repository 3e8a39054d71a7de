/*
 * Keeps the index of grammar documents, with grammarIndex.xml as its index file and one shared
 * instance created when the class loads. On reading, each document definition becomes a
 * GrammarDocInfo whose three flags come from the attributes isCompiled, isEditable and
 * leftToRight. On writing, each group's records go back into fileDescr elements with those
 * attributes set to y or n. The getters and setters that take strings look a document up by group
 * and document name and read or change one flag on the stored record. The group structure checks
 * are overridden to do nothing.
 */
package clark.internalFiles;

import clark.w3c.dom.Element;

import java.util.Hashtable;

public class GrammarDocumentManager extends AbstractDocumentManager {

  static protected GrammarDocumentManager gramDocManager = new GrammarDocumentManager();

  static public GrammarDocumentManager getManager() {
      return gramDocManager;
  }


	public GrammarDocumentManager()
	{
		managerType = GRAMMAR_MANAGER;
		indexFile = "grammarIndex.xml";
		// Both fields are assigned before getIndex is called, so it runs with the grammar settings
		// in place.
		getIndex();
	}


	protected void checkGroupsStructure() {}


	protected void checkCorpusGroupsStructure() {}


	protected void checkCorpusGroupsStructure(Element fileGroupDefine, String[] filesInDir, boolean isSort) {}


	public void initDocInfo(String docName, String docFileName, String dtdName, String dtdFileName, boolean p_isHidden, String p_editor, Element docDefine, int docOrd, Hashtable hash, DocInfo[] grammarDocsInfo) {
		boolean isCompiled = getGrammarIsCompiled(docDefine);
		boolean isEditable = getGrammarIsEditable(docDefine);
		boolean leftToRight = getGrammarLeftToRight(docDefine);
		DocInfo grammDocInfo = new GrammarDocInfo(docName, docFileName, dtdName, dtdFileName, p_isHidden, p_editor, isCompiled, isEditable, leftToRight);
		// The record is stored both by name in hash and at position docOrd in grammarDocsInfo,
		// which must have room for that index.
		hash.put(docName, grammDocInfo);
		grammarDocsInfo[docOrd] = grammDocInfo;
	}


	public void generateFileDescr(String groupName) {
		Element fileDescr = rootIndex.getOwnerDocument().createElement("fileDescr");
		fileDescr.setAttribute("name", groupName);
		fileDescr.setAttribute("ord", getSortOrderMask(groupName));
		// Reads the group's documents from the shared manager instance rather than from this
		// object, and each entry must be a GrammarDocInfo or the cast below fails.
		DocInfo[] actualFileDescrInfo = gramDocManager.getAllDocs(groupName);
		for (int i = 0; i < actualFileDescrInfo.length; i++) {
			GrammarDocInfo dInfo = (GrammarDocInfo) actualFileDescrInfo[i];
			Element docRecord = generateDocRecord(dInfo, fileDescr);
			boolean isCompiled = dInfo.getIsCompiled();
			boolean isEditable = dInfo.getIsEditable();
			boolean leftToRight = dInfo.getLeftToRight();
			docRecord.setAttribute("isCompiled", (isCompiled ? "y" : "n"));
			docRecord.setAttribute("isEditable", (isEditable ? "y" : "n"));
			docRecord.setAttribute("leftToRight", (leftToRight ? "y" : "n"));
			fileDescr.appendChild(docRecord);
		} 
		fileDescriptorsNode.appendChild(fileDescr);
	}


	public boolean getGrammarIsCompiled(String groupName, String docName)
	{
		DocInfo dInfo = (DocInfo) gramDocManager.getDocsInfo(groupName).get(docName);
		return ((GrammarDocInfo) dInfo).getIsCompiled();
	}


	public boolean getGrammarIsCompiled(Element docDefine)
	{
		// Only y or true count as set, and any other value, including Y or TRUE, reads as false; a
		// record written as y or n therefore reads back unchanged.
		return (docDefine.getAttribute("isCompiled").equals("y") || docDefine.getAttribute("isCompiled").equals("true"));
	}


	public void setGrammarIsCompiled(String groupName, String docName, boolean isCompil)
	{
		// Changes the flag on the stored record itself, and generateFileDescr later writes it out
		// as y or n.
		GrammarDocInfo dInfo = (GrammarDocInfo) gramDocManager.getDocsInfo(groupName).get(docName);
		dInfo.setIsCompiled(isCompil);
	}


	public boolean getGrammarIsEditable(String groupName, String docName)
	{
		DocInfo dInfo = (DocInfo) gramDocManager.getDocsInfo(groupName).get(docName);
		return ((GrammarDocInfo) dInfo).getIsEditable();
	}


	public boolean getGrammarIsEditable(Element docDefine)
	{
		return (docDefine.getAttribute("isEditable").equals("y") || docDefine.getAttribute("isEditable").equals("true"));
	}


	public void setGrammarIsEditable(String groupName, String docName, boolean isEdit)
	{
		GrammarDocInfo dInfo = (GrammarDocInfo) gramDocManager.getDocsInfo(groupName).get(docName);
		dInfo.setIsEditable(isEdit);
	}


	public boolean getGrammarLeftToRight(String groupName, String docName)
	{
		DocInfo dInfo = (DocInfo) gramDocManager.getDocsInfo(groupName).get(docName);
		return ((GrammarDocInfo) dInfo).getLeftToRight();
	}


	public boolean getGrammarLeftToRight(Element docDefine)
	{
		return (docDefine.getAttribute("leftToRight").equals("y") || docDefine.getAttribute("leftToRight").equals("true"));
	}


	public void setGrammarLeftToRight(String groupName, String docName, boolean isLeftToRight)
	{
		GrammarDocInfo dInfo = (GrammarDocInfo) gramDocManager.getDocsInfo(groupName).get(docName);
		dInfo.setLeftToRight(isLeftToRight);
	}


	public void addRecord(String groupName, String docName, String docFileName, String dtdName, String dtdFileName, boolean p_isHidden, String p_editor, boolean isCompiled, boolean isEditable, boolean left_ToRight) {
		DocInfo newDocInfo = new GrammarDocInfo(docName, docFileName, dtdName, dtdFileName, p_isHidden, p_editor, isCompiled, isEditable, left_ToRight);
		allDocsAdd(groupName, docName, newDocInfo);
	}
}
