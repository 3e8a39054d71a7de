/*
 * Lets the user pick one of the open documents. Each document appears as its corpus name and
 * description combined into one string, and that string, not the document id, is returned.
 */
package clark.choosers;

import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentUtils;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JOptionPane;

public class XMLChooser extends AbstractChooser
{
	public XMLChooser()
	{
		super("Choose a document");
	}
	
	
	public String showDialog()
	{
		Vector v = new Vector();
		Enumeration e = ClarkEditor.MEMORY.getDocumentKeys();
		Long id;
		
		while(e.hasMoreElements()){
			id = (Long)e.nextElement();
			v.add(DocumentUtils.unifyCorpusAndDoc(ClarkEditor.MEMORY.getDocumentCorpusName(id), 
				ClarkEditor.MEMORY.getDocumentDescription(id)));
		}
		// Stops before the dialog opens when no document is open, so an empty list is never shown.
		if(v.size()==0){
			JOptionPane.showMessageDialog(this, "There are no opened documents in the system.", 
				"No Documents", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		sortIt(v);
		// With no default value, the first entry after sorting starts out selected.
		showDialog(v, null);
		return result;
	}
}
