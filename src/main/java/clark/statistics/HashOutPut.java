/*
 * Shows word-count statistics in a modal table dialog and turns them into a "statistics" DOM
 * document that can be saved or opened in the editor. The constructor calls outputHash, which
 * merges the entries WordCounting.expandTrees puts into five parallel lists with one row per CWord
 * from the given list. It then appends an "All:" summary row and builds the HashOutPutModel table.
 * constructDOM reads the rows back from that model, writing the fields the filter array selects,
 * and Save rebuilds the document, stores it or inserts it into memory, and can open it.
 */
package clark.statistics;

import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.loader.Loader;
import clark.multiApply.InitUtil;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class HashOutPut extends JDialog implements ActionListener { 

	//komponete
	JTable hashOModel;
	String docName;
	HashOutPutModel model;
	Document doc;
	/**
	 * Indexed like the table columns: 0 category, 2 number, 3 percent, 4 key value; column 1 is
	 * always written, so index 1 is never read.
	 */
	boolean outputFilters[];

	public HashOutPut(WordCounting pomHash, LinkedList pomList, boolean[] fil) {
		super(ClarkEditor.clarkFrame,"Result",true);
		// outputHash reads no filters, so assigning outputFilters after it is harmless;
		// constructDOM is the first reader.
		outputHash(pomHash, pomList);
		outputFilters = fil;
	}

	public void outputHash(WordCounting pomHash, LinkedList pomList) {
		// Parallel lists: by the end, each table row sits at the same index in all five.
		LinkedList cat = new LinkedList();
		LinkedList val = new LinkedList();
		LinkedList percent = new LinkedList();
		LinkedList cnt = new LinkedList();
		LinkedList keyValue = new LinkedList();

		pomHash.expandTrees(cat, val, percent, cnt, keyValue);
		long counterAll = pomHash.getTotal();
		// Always zero here, so every denominator below equals the WordCounting total.
		int counterText = 0;

		int listSizeUnique = pomList.size();
		// Drains pomList with removeFirst, so the caller's list is empty afterwards; its size is
		// kept first in listSizeUnique.
		while(pomList.size() > 0) {
			CWord grammarWord = (CWord)pomList.removeFirst();
			if (grammarWord.isText()) {
				cat.add("#text");
			} else {
				cat.add("<Element>");
			}
			val.add(grammarWord.getWord());
			cnt.add(new Integer(grammarWord.getCounter()));
			keyValue.add(grammarWord.getKeyValue());
		}
		//izbrojimo procente
		for (int i = 0; i < listSizeUnique; i++) {
			int pomInt = ((Integer)cnt.get(cnt.size() - listSizeUnique + i)).intValue();
			percent.add(new Double(((pomInt * 100.0) / (counterAll+counterText))));
		}
		//ona posljednja akumulirana razina
		cat.add("All:");
		val.add("");
		cnt.add(new Long(counterAll+counterText));
		percent.add(new Long(100));
		keyValue.add("");


		model = new HashOutPutModel(cat, val, cnt, percent,keyValue);
		hashOModel = new JTable(model);
		JScrollPane tableView = new JScrollPane(hashOModel);
		JPanel pnlMain = new JPanel(new BorderLayout());
		pnlMain.add(tableView,BorderLayout.NORTH);
		Button button = new Button("Save");
		button.addActionListener(this);
		Button button1 = new Button("Cancel");
		button1.addActionListener(this);

		JPanel pnlCommit = new JPanel();
		pnlCommit.add(button);
		pnlCommit.add(button1);
		pnlMain.add(pnlCommit,BorderLayout.SOUTH);
		getContentPane().add(pnlMain);
		pack();
		setLocationRelativeTo(ClarkEditor.clarkFrame);
	}

	public Document getDOMResult(String name) {
		// A document built by Save is returned as is; otherwise a new one is built on each call
		// and not kept in doc.
		if (doc == null) {
			return constructDOM(name);
		}
		return doc;
	}

	private Document constructDOM(String name) {
		this.docName = name;
		Document doc = Loader.getEmptyDocument();
		Element eleE = doc.createElement("statistics");
		doc.appendChild(eleE);
		Element eleF = doc.createElement("documents");
		Element eleG = doc.createElement("document");
		eleG.appendChild(doc.createTextNode(name));
		eleF.appendChild(eleG);
		eleE.appendChild(eleF);
		// Stops one short of the row count so the "All:" row becomes the "all" element, written
		// from columns 2 and 3 regardless of the filters.
		for (int count = 0 ; count < model.getRowCount()-1 ; count++) {
			Element eleI = doc.createElement("item");
			//0 category
			if(this.outputFilters[0]) {
				Element eleD = doc.createElement("category");
				eleD.appendChild(doc.createTextNode(model.getValueAt(count,0).toString()));
				eleI.appendChild(eleD);
			}
			//1 value
			Element eleH = doc.createElement("element");
			eleH.appendChild(doc.createTextNode(model.getValueAt(count, 1).toString()));
			eleI.appendChild(eleH);
			//2 number
			if(this.outputFilters[2]) {
				Element eleK = doc.createElement("number");
				eleK.appendChild(doc.createTextNode(model.getValueAt(count, 2).toString()));
				eleI.appendChild(eleK);
			}
			//3 percent
			if(this.outputFilters[3]) {
				Element eleJ = doc.createElement("percent");
				eleJ.appendChild(doc.createTextNode(model.getValueAt(count, 3).toString()));
				eleI.appendChild(eleJ);
			}
			//4 KeyValue
			if(this.outputFilters[4]) {
				Element eleN = doc.createElement("keyvalue");
				eleN.appendChild(doc.createTextNode(model.getValueAt(count,4).toString()));
				eleI.appendChild(eleN);
			}
			eleE.appendChild(eleI);
		}
		Element eleL = doc.createElement("all");
		Element eleK = doc.createElement("number");
		eleK.appendChild(doc.createTextNode(model.getValueAt(model.getRowCount()-1, 2).toString()));
		eleL.appendChild(eleK);
		Element eleJ = doc.createElement("percent");
		eleJ.appendChild(doc.createTextNode(model.getValueAt(model.getRowCount()-1, 3).toString()));
		eleL.appendChild(eleJ);
		eleE.appendChild(eleL);
		return doc;
	}
	
	/**
	 * Same skeleton as constructDOM but with no items and a fixed total of "0" and percent "100",
	 * usable without any counted data.
	 */
	public static Document getEmptyResultDOM(String name) {
		Document doc = Loader.getEmptyDocument();
		Element eleE = doc.createElement("statistics");
		doc.appendChild(eleE);
		Element eleF = doc.createElement("documents");
		Element eleG = doc.createElement("document");
		eleG.appendChild(doc.createTextNode(name));
		eleF.appendChild(eleG);
		eleE.appendChild(eleF);
		Element eleL = doc.createElement("all");
		Element eleK = doc.createElement("number");
		eleK.appendChild(doc.createTextNode("0"));
		eleL.appendChild(eleK);
		Element eleJ = doc.createElement("percent");
		eleJ.appendChild(doc.createTextNode("100"));
		eleL.appendChild(eleJ);	
		eleE.appendChild(eleL);
		return doc;
	}

	public void actionPerformed(ActionEvent a) {
		if(a.getActionCommand() == "Save") {
			// Rebuilt from the model even if getDOMResult already produced a document; docName is
			// whatever the last constructDOM call stored.
			doc = constructDOM(docName);
			String fileDocName = docName;
			String savePath = DocumentUtils.getValidSaveName();
			String groupName = null;
			boolean isSaved = false;
			// A null path means no save location was chosen; nothing is written, but the user is
			// still asked whether to open the result.
			if (savePath != null) {
				// The chosen path splits into the document name (index 0) and the group path
				// (index 1), whose corpus name is later needed to locate the saved file.
				fileDocName = DocumentUtils.spiltDocAndGroupPath(savePath)[0];
				String path = DocumentUtils.spiltDocAndGroupPath(savePath)[1];
				groupName = DocumentManager.getManager().getCorpusName(path);
				try  {
					InitUtil.saveToInternalFile(path,"statistics.dtd",fileDocName,doc,true,true);
					docName = fileDocName;
					isSaved = true;
				} catch (Exception e){
				       System.out.println(e.getMessage());
				       JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,e.getMessage(),
				       "Error Saving Document",JOptionPane.ERROR_MESSAGE);
				}
			}
			int val = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,"Open the file?",
					"Open?",JOptionPane.YES_NO_OPTION);
			if (val == JOptionPane.NO_OPTION) {
				dispose();
				return;
			}
			Cursor cursor = ClarkEditor.clarkFrame.getCursor();
			ClarkEditor.clarkFrame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			ClarkEditor.clarkFrame.setStatus("Loading document");
			Long docNumber = null;
			// A saved file is reloaded from the data directory under its generated name; an
			// unsaved result is inserted from the in-memory DOM instead.
			if (isSaved) {
				try {
					String fileName = "data/"+DocumentUtils.generateFileName(groupName,fileDocName);
					docNumber = ClarkEditor.MEMORY.getDumpDocument(fileName,fileDocName,groupName);
				} catch (Exception exc) {
					JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,exc.getMessage(),
					"Error Loading Document",JOptionPane.ERROR_MESSAGE);
				}
				// A load failure leaves docNumber null, so nothing is shown, but the cursor and
				// status are still restored below.
				if (docNumber != null) {
					ClarkEditor.getDesktop().getFrameAdapter().needsValidation = true;
					ClarkEditor.clarkFrame.showDocument(docNumber);
				}
			} else {
				docNumber = ClarkEditor.MEMORY.insertDocument(doc,"statistics.dtd","Statistics document","Result Statistics of "+docName);
				ClarkEditor.clarkFrame.showDocument(docNumber);
			}
			ClarkEditor.clarkFrame.setCursor(cursor);
			ClarkEditor.clarkFrame.clearStatus();
			dispose();
		}
		if(a.getActionCommand() == "Cancel")
			dispose();
	}

}
