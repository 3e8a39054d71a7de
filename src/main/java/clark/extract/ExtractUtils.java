/*
 * Saves and opens tool results in the editor. saveResultToFile asks for a name and group through
 * getValidResultName and for a DTD when none is given. It then writes the document to internal
 * storage, refreshes the document index and can open the result through openInSystem, which
 * inserts it into the editor memory and shows it.
 */
package clark.extract;

import clark.choosers.DTDChooser;
import clark.common.ClarkDialog;
import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.multiApply.InitUtil;
import clark.multiApply.MDefs;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

import java.awt.Cursor;

import javax.swing.JOptionPane;

public class ExtractUtils {
	
	public static void openInSystem(String docName, Document doc, String dtdName, boolean askBefore) {
		if (askBefore)
			{
				// Only an explicit No cancels; Yes, or closing the prompt, goes on to open the
				// document.
				int o = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,"Open the "+docName+"?","Open?",JOptionPane.YES_NO_OPTION);
				if (o==JOptionPane.NO_OPTION) return;
			}
		ClarkEditor.clarkFrame.setStatus("Loading document");
		ClarkEditor.clarkFrame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		ClarkEditor.clarkFrame.setEnabled(false);
		Long docId = ClarkEditor.MEMORY.insertDocument(doc,dtdName,doc.getDocumentElement().getTagName(),docName);
		ClarkEditor.getDesktop().getFrameAdapter().needsValidation = true;
		ClarkEditor.clarkFrame.showDocument(docId);
		ClarkEditor.clarkFrame.setEnabled(true);
	}
	
	public static void saveResultToFile(Document resuldDoc, String toolName, String parent, String DTDName, boolean autoOpen) {
		String result = getValidResultName(toolName, parent);
		// With no name and no autoOpen nothing happens; with autoOpen the result is still opened,
		// unsaved, under a generic name built from the lowercased tool name.
		if (result == null && !autoOpen) return;

		if (DTDName == null) {
			DTDChooser dtdc = new DTDChooser("Choose a DTD for the Result");
			DTDName = dtdc.showDialog();
			if (DTDName == null)
				return;
		}
		
		String docName = null;

		if (result != null) {
			ClarkEditor parentFrame = ClarkEditor.clarkFrame;
			docName = DocumentUtils.spiltDocAndGroupPath(result)[0];
			String path = DocumentUtils.spiltDocAndGroupPath(result)[1];
			try {
				parentFrame.setStatus("Saving " + toolName + " " + docName);
				// A failed save is reported in a dialog, and the method still updates the index
				// and offers to open the result.
				InitUtil.saveToInternalFile(path, DTDName, docName, resuldDoc, true, true);
				parentFrame.clearStatus();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, e
						.getMessage(), "Error!", JOptionPane.ERROR_MESSAGE);
				parentFrame.clearStatus();
			}
		} else {
			docName = "result " + toolName.toLowerCase() + " document";
		}

		DocumentManager.getManager().updateIndex();
		
		if (autoOpen)
			openInSystem(docName,resuldDoc,DTDName,true);
	}
	
	/**
	 * Loops until the user cancels, which returns null, or accepts a name; the trimmed name is
	 * returned joined to the chosen group as name:::group.
	 */
	private static String getValidResultName(String toolName, String preserveStartupFolder) {
		String currentName = "";
		while (true) {
			ClarkDialog d = new ClarkDialog(ClarkEditor.clarkFrame, "Save "
					+ toolName);

			Element rootnode = DocumentManager.getManager()
					.getRootCorpusesNode();
			d.setToolID(MDefs.DIALOG_DOCUMENT_MANAGER);
			String fileName = d.showDialog("Give a name for the " + toolName
					+ ": ", currentName, rootnode, preserveStartupFolder,
					"Save in group:");

			if (fileName == null) {
				return null;
			}

			fileName = fileName.trim();
			String folder = d.getChoice();
			if (folder == null) folder = "";

			String k = DocumentManager.getManager().getCorpusName(folder);

			// This inner loop runs at most once. An empty name or a declined overwrite breaks back
			// to the prompt, keeping the typed name and group for the next try. An existing name
			// that the user agrees to overwrite is returned just like a new one.
			while (true) {
				if (fileName.length() == 0) {
					JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
							"Please, enter a name for the " + toolName + " !",
							"Name not valid", JOptionPane.ERROR_MESSAGE);
					currentName = fileName;
					preserveStartupFolder = folder;
					break;
				}
				if (DocumentManager.getManager()
						.isAvailable(k, fileName)) {
					String m;
					m = toolName + " file '" + fileName
							+ "' already exists! Overwrite?";
					int d2 = JOptionPane.showConfirmDialog(
							ClarkEditor.clarkFrame, m, "Name not valid",
							JOptionPane.YES_NO_CANCEL_OPTION);
					if (d2 != JOptionPane.YES_OPTION) {
						currentName = fileName;
						preserveStartupFolder = folder;
						break;
					} else {
						fileName = fileName + ":::" + folder;
						return fileName;
					}
				}
				fileName = fileName + ":::" + folder;
				return fileName;
			}
		}

	}
}
