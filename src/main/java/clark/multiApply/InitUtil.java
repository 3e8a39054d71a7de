/*
 * Static helpers that name, check and store query documents in the internal document store.
 * getValidQueryName keeps showing a naming dialog until it gets a free name or an approved
 * overwrite, and returns it as "name:::path". The five-argument saveQuery splits that string and
 * passes the parts to the six-argument saveQuery. That method checks that a "<dtd>query.dtd"
 * grammar is loaded, shows a wait cursor and calls saveToInternalFile, which writes the file under
 * "data/" and records it in the DocumentManager index. The remaining checks test a list of output
 * names for blanks, for repeats within the list and for clashes with stored documents.
 */
package clark.multiApply;

import clark.charConverter.CharManager;
import clark.common.ClarkDialog;
import clark.dtd.DTDImpl;
import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.memory.DOMInfo;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

import java.awt.Cursor;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class InitUtil
{
	/**
	 * Appends the documents of group corpus to names in the order DTDImpl.insertElementInList
	 * builds them in the temporary list. names is not cleared first, so earlier entries stay in
	 * front.
	 */
	public static void getQueryNames(Vector names, String corpus)
	{
		Vector vv = DocumentManager.getManager().getDocsForGroup(corpus);
		LinkedList ll = new LinkedList();
		for(int i=0;i<vv.size();i++)
			DTDImpl.insertElementInList(ll,(String)vv.get(i));
		names.addAll(ll);
	}

	public static String saveQuery(JDialog dialog, String defaultName, String cLabel, String dtdName, Document doc){
        String qName = getValidQueryName(defaultName, cLabel, dtdName);
        if (qName == null)
            return null;
        // getValidQueryName returns name + ":::" + path, so element 0 of the split is used as the
        // query name and element 1 as the group label. Error messages are always shown on this
        // route.
        return saveQuery(dialog, DocumentUtils.spiltDocAndGroupPath(qName)[0],DocumentUtils.spiltDocAndGroupPath(qName)[1], dtdName, doc, true);
	}
	
	/**
	 * Returns the corpus-qualified name built by unifyCorpusAndDoc, or null if the query grammar
	 * is not loaded or saving throws. For example, dtdName "Tei" looks up "teiquery.dtd".
	 */
	public static String saveQuery(JDialog dialog, String qName, String cLabel, String dtdName, Document doc, boolean showMessages){
		Cursor cursor = ClarkEditor.clarkFrame.getCursor();
		String queryDTDName = dtdName.toLowerCase() + "query.dtd";
        if (ClarkEditor.MEMORY.getDTD(queryDTDName) == null)
            return null;

        DocumentManager md = DocumentManager.getManager();
		String corp = md.getCorpusName(cLabel);
		String qCorpusName = DocumentUtils.unifyCorpusAndDoc(corp, qName);
		try {
			// The cursor saved above is put back in both the success branch and the catch branch,
			// so the frame never keeps the wait cursor after a save.
			ClarkEditor.clarkFrame.setCurrentCursor(Cursor.WAIT_CURSOR);
			ClarkEditor.clarkFrame.setCursor(new Cursor(ClarkEditor.clarkFrame.getCursor().getType()));
			
			ClarkEditor.clarkFrame.setStatus("Saving " + dtdName + " query " + qName);
			
			saveToInternalFile(cLabel, queryDTDName, qName, doc, true, true);
			ClarkEditor.clarkFrame.setCursor(cursor);
			ClarkEditor.clarkFrame.setCurrentCursor(cursor.getType());
			ClarkEditor.clarkFrame.clearStatus();
		}
		catch (Exception f) {
			if (showMessages)
				JOptionPane.showMessageDialog(dialog, f.getMessage(), "Error!", JOptionPane.ERROR_MESSAGE);
			f.printStackTrace();
			ClarkEditor.clarkFrame.setCursor(cursor);
			ClarkEditor.clarkFrame.setCurrentCursor(cursor.getType());
			ClarkEditor.clarkFrame.clearStatus();
			return null;
		}
		md.updateIndex();
		return qCorpusName;
    }	
	
    /**
     * Returns "name:::path" for a name that is free, or that the user agreed to overwrite. Returns
     * null if the naming dialog or the clash prompt is cancelled.
     */
    public static String getValidQueryName(String name, String groupLabel, String toolName) {
        DocumentManager md = DocumentManager.getManager();

        //extract only the short name of the document (no path)
        if (name.length() > 1) {
            int index = name.lastIndexOf(CharManager.FILE_SEP);
            if (index != -1)
                name = name.substring(index + 1);
        }
        
		int toolID=SIProvider.getToolID(toolName);
		String lastCurrentToolGroup = ClarkEditor.SYSINFO.getCurrentToolGroup(toolID);
		String path = null;
		// The group is chosen in this order: the explicit groupLabel, then the tool's current
		// group resolved to a local path, then the tool's default group.
		if(groupLabel != null)
			path = groupLabel;
		else{
			path = DocumentUtils.getLocalPath(lastCurrentToolGroup,DocumentManager.getManager().getIndex());
		}
			
		if(path == null)
			path = DocumentUtils.getLocalPath(SIProvider.getDefaultCurrentToolGroup(toolID),DocumentManager.getManager().getIndex());
        String corpusName=md.getCorpusName(path);
        Element node = SIProvider.getToolFolder(corpusName,toolName);
		
        // The loop repeats after an empty name or a "No" answer to the overwrite prompt. It only
        // exits by returning.
        while (true) {
        	
        	ClarkDialog dialog = new ClarkDialog(ClarkEditor.clarkFrame, "Save " + toolName + " query");
        	dialog.setToolID(toolID);
            String s = dialog.showDialog("Give a name for the " + toolName + " query: ",
                    name, node, path, "Include in group:");

            if (s == null)
                return null;
            name = s.trim();
            path = dialog.getChoice();
            // A null choice becomes "" so that getCorpusName and the returned "name:::path" never
            // see null.
            if(path == null)
            	path = "";
			corpusName=md.getCorpusName(path);
            if (name.length() == 0) {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Please, enter a name for the " + toolName + " query!",
                        "Name not valid", JOptionPane.ERROR_MESSAGE);
                continue;
            }

            if (!md.isAvailable(corpusName, name)) {
                return (name + ":::" + path);
            } else {
				// -1 means the clashing entry has no query tool, so the prompt calls it "Document"
				// and not "<tool> Query".
				int genreID = md.getQueryDocToolID(corpusName, name);
				String temp="Document ";
				if(genreID!=-1)
					temp= SIProvider.getDefaultToolName(genreID) + " Query ";
				
                int x = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame, temp + "'" + name + "' already exists! Overwrite?",
                        "Name Clash", JOptionPane.YES_NO_CANCEL_OPTION);
                if (x == JOptionPane.YES_OPTION) {
					// The old record is removed only if it belongs to no tool or to another tool.
					// A query of the same tool is kept, so saveToInternalFile finds it and reuses
					// its file name.
					if(genreID==-1 || genreID!=toolID)
                    	md.removeRecord(corpusName, name);
                    return (name + ":::" + path);
                } else if (x == JOptionPane.NO_OPTION) {
                    continue;
                } else {
                    return null;
                }
            }
        }
    } 
    
	/**
	 * Skips all checks when overwrite is set in MODE_CREATENEW. Otherwise it reports the first
	 * name already stored in corpusLabel, using a 1-based row (index 2 is shown as "row 3").
	 */
	public static boolean validOutPuttoTree(String corpusLabel, LinkedList out, boolean overwrite, int mode){
        if(overwrite && mode == MDefs.MODE_CREATENEW)
            return true;
		
        DocumentManager manager = DocumentManager.getManager();
        for(int i=0;i<out.size();i++){
            String qName = (String)out.get(i);
            if(manager.isAvailable(corpusLabel,qName)){
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
					"Document "+ qName +" (row "+ (i+1) +") found in internal files!"+
					"\nPlease change the file name!", "Duplicate",JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns false if any entry is empty or only whitespace. An empty list returns true.
     */
    public static boolean hasAllOutPutFiles(LinkedList out){
        for(int i=0;i<out.size();i++){
            String outName = (String)out.get(i);
            if(outName.trim().length()==0)
                return false;
        }
        return true;
    }

    /**
     * Returns the index j of the later copy of a repeated name, or -1 if there is none. For
     * ["a","b","a"], i=0 matches j=2 and the method returns 2. equals is case-sensitive.
     */
    public static int validOutPut(LinkedList out){
        Object[] ar = out.toArray();

        for(int i=0;i<ar.length;i++)
            for(int j=0;j<ar.length;j++){
                if(i!=j)
                    if(ar[i].equals(ar[j]))
                        return j;
            }

        return -1;
    }    
	
	/**
	 * An existing docName in the corpus keeps its internal file name; a new one gets a generated
	 * name. If saveToFile throws, no record is added. The index file is rewritten only when
	 * updateIndexFile is true.
	 */
	public static void saveToInternalFile(String corpusLabel, String dtdName, String docName, Document doc, boolean overwrite, boolean updateIndexFile) throws Exception{
		DocumentManager md = DocumentManager.getManager();
		String genre = md.getCorpusName(corpusLabel);
		
	    String internalName = null;
		DOMInfo info=new DOMInfo(doc, dtdName, doc.getDocumentElement().getTagName(), docName, null, null);
		
		if (!md.isAvailable(genre, docName)) 
			internalName = DocumentUtils.generateFileName(genre, docName);
		else {
			internalName = md.getDocFileName(genre, docName);
		}
		info.saveToFile("data/"+internalName);
		ClarkEditor.clearStop();
		md.addRecord(genre, docName, internalName, dtdName, DocumentUtils.generateDate(), overwrite, null, null);
		md.addInGroup(genre,docName,corpusLabel);
        if(updateIndexFile)
            md.updateIndex();
	}    
}
