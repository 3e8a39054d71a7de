/*
 * Shows the collected counts in a modal table and, on OK, optionally exports them to a file and
 * writes them back into the source documents. The constructor takes the five parallel vectors of
 * data plus a label; word, set from that label, decides both the export's type attribute and
 * whether each document gets an extent block (addTextInfoToDoc) or an encodingDesc block
 * (addTagInfoToDoc). actionPerformed runs the export through prepareDOM and DOMPrinter first, then
 * the per-document updates, and closes the dialog after both.
 */
package clark.fileInfo;

import clark.common.ClarkFileChooser;
import clark.editor.ClarkEditor;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.memory.DOMInfo;
import clark.memory.Memory;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class OutPutExtent extends JDialog implements ActionListener {
	JCheckBox fileCheckBox,addInfoCheckBox;
	JTable OModel;
	OutPutModel model;
	/**
	 * Five parallel vectors indexed by document: names, file names, per-document item names,
	 * per-document item counts, corpus names; the reference is kept as passed in.
	 */
	Vector[] data;
	boolean word;

	public OutPutExtent(Vector[] data, String what) {
		super(ClarkEditor.clarkFrame,"Result",true);
		word = (what == "Category")? true : false;
		this.data = data;
		dispalay(what);
	}
	public  void dispalay(String what) {
		model = new OutPutModel(data,what);
		OModel = new JTable(model);
		JScrollPane scrollPane=new JScrollPane(OModel);
		scrollPane.setPreferredSize(new Dimension(350,200));

		fileCheckBox=new JCheckBox("Save in file ",false);
		fileCheckBox.addActionListener(this);
		// Writing results back into the documents is on by default, saving to a separate file is
		// off.
		addInfoCheckBox =new JCheckBox("Add information ",true);
		JButton ok=new JButton("OK");
		ok.addActionListener(this);
		JButton cancel=new JButton("Cancel");
		cancel.addActionListener(this);
		JPanel subsouthPanel=new JPanel();
		subsouthPanel.add(addInfoCheckBox);
		subsouthPanel.add(fileCheckBox);
		JPanel buttonPanel=new JPanel();
		buttonPanel.add(ok);
		buttonPanel.add(cancel);
		JPanel southPanel = new JPanel(new GridLayout(2,1));
		southPanel.add(subsouthPanel);
		southPanel.add(buttonPanel);

		JPanel  mainPanel=new JPanel(new BorderLayout());
		mainPanel.add(scrollPane,BorderLayout.CENTER);
		mainPanel.add(southPanel,BorderLayout.SOUTH);
		getContentPane().add(mainPanel);
		pack();
		setLocationRelativeTo(ClarkEditor.clarkFrame);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Cancel")) {
			dispose();
		}
		else if (e.getActionCommand().equals("OK")) {
			if (fileCheckBox.isSelected()) {
				ClarkFileChooser chooser=new ClarkFileChooser
					(ClarkEditor.SYSINFO.getLastExportFileDirectory(),
					"Save", "Filename For The Result",ClarkEditor.SYSINFO.getOutEncoding());

				// Cancelling the file chooser returns with this dialog still open, so neither the
				// export nor the document update happens.
				if (chooser.showDialog(this,"Save")!= JFileChooser.APPROVE_OPTION) {
					return;
				}
				// The selected filter's id is passed to printDOM as the output type.
				short type=((DefaultFileFilter)chooser.getFileFilter()).getId();
				File fileToSave=chooser.getSelectedFile();

				Document d = prepareDOM();
				// A save error is only reported; the document updates below still run.
				try {
					DOMPrinter.printDOM(d.getDocumentElement(),fileToSave.getAbsolutePath(),null,null,type,false);
					JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,"Result saved successfully in file:\n"+fileToSave.getAbsolutePath()+".","",JOptionPane.INFORMATION_MESSAGE);
				}
				catch(Exception exp) {
					JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,"Error appeared while saving result:\n"+exp.getMessage(),"I/O Error",JOptionPane.ERROR_MESSAGE);
				}
			}
			// Each document is reloaded from "data/" plus its file name and written back to the
			// same path. A document that fails to load is skipped, and a failed write is reported.
			if (addInfoCheckBox.isSelected()) {
				// Index i addresses the same document in all five vectors.
				for (int i=0; i < data[0].size(); i++) {
					String fileName = (String) data[1].get(i);
					ClarkEditor.clarkFrame.setStatus("Updating document: "+ data[0].get(i));
					DOMInfo dinfo = null;
					try {
						 String docName = (String)data[0].get(i);
						 String corpusName = (String)data[4].get(i);
						 dinfo  = Memory.loadDOM("data/"+fileName,docName,corpusName);
					}
					catch(Exception e1) {
						continue;
					}
					Vector itemNames = (Vector) data[2].get(i);
					Vector itemCounts = (Vector) data[3].get(i);
					// Both helpers may ask the user before replacing an existing element.
					if (word)
						addTextInfoToDoc(dinfo.root,itemNames,itemCounts);
					else
						addTagInfoToDoc(dinfo.root,itemNames,itemCounts);
					try {
						dinfo.saveToFile("data/"+fileName);
					}
					catch(Exception e2) {
						JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,"Error appeared while updating document:\n"+data[0].get(i)+"\n"+e2.getMessage(),"I/O Error",JOptionPane.ERROR_MESSAGE);
					}
				}
				ClarkEditor.clarkFrame.clearStatus();
			}
			// Reached after both steps whether they succeeded or not, so the dialog closes.
			dispose();
		}
	}



	/**
	 * Builds encodingDesc/tagsDecl with one tagUsage per name, e.g. gi="p" occurs="3". It is
	 * inserted as the second child of teiHeader, or appended when teiHeader has exactly one child.
	 * An existing encodingDesc is replaced when the user agrees.
	 */
	public void addTagInfoToDoc(Document d, Vector names , Vector counts) {
		Element e = d.createElement("encodingDesc");
		Element ts=d.createElement("tagsDecl");
		for (int i=0; i<names.size(); i++) {
			Element n=d.createElement("tagUsage");
			n.setAttribute("gi",(String)names.get(i));
			n.setAttribute("occurs",""+counts.get(i));
			ts.appendChild(n);
		}
		e.appendChild(ts);

		// Only an encodingDesc that is a direct child of teiHeader is found; an XPath failure
		// shows the error and leaves the document untouched.
		LinkedList checkEn = new LinkedList();
		try {
			checkEn =MainXPath.processXPath("/teiHeader/encodingDesc",d.getDocumentElement());
		}
		catch(Exception exp) {
			exp.printStackTrace();
			JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,exp.getMessage()," Error",JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
		// get(0) throws when no teiHeader matches; that or any other failure in this block goes to
		// the catch, which puts the new block before the document element's first child.
		Node n = (Node)	MainXPath.processXPath("/teiHeader",d.getDocumentElement()).get(0);
		if (checkEn.size() > 0) {
			// As for extent, the user decides; answering No leaves the document unchanged.
			int a = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,"Tag <encodingDesc> exists.\n Do you want to replace with new values","",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
			if (a != JOptionPane.YES_OPTION)
				return;
			n.removeChild((Node)checkEn.get(0));
		}
		NodeList nodes =	n.getChildNodes();
		if ( nodes.getLength()==1) {
			n.appendChild(e);
		}
		else {
			n.insertBefore(e,nodes.item(1));
		}

		}
		catch(Exception exp) {
			Node secondN =d.getDocumentElement().getFirstChild();
			Node parent = secondN.getParentNode();
			parent.insertBefore(e,secondN);
		}

	}

	/**
	 * Builds extent/interpGrp with one interp per item, e.g. type="noun" value="12", and places it
	 * just before the first publicationStmt under teiHeader. An existing extent anywhere under
	 * teiHeader triggers a replace prompt; No leaves the document unchanged, Yes removes the first
	 * match through publicationStmt's parent.
	 */
	public  void addTextInfoToDoc(Document d, Vector names , Vector counts) {
		Element e = d.createElement("extent");
		Element g=d.createElement("interpGrp");
		for (int i=0; i<names.size(); i++) {
			Element n=d.createElement("interp");
			n.setAttribute("type",(String)names.get(i));
			n.setAttribute("value",""+counts.get(i));
			g.appendChild(n);
		}
		e.appendChild(g);

			LinkedList checkEx = new LinkedList();
		try {
			// An XPath failure is reported and returns without touching the document.
			checkEx =MainXPath.processXPath("/teiHeader//extent",d.getDocumentElement());
		}
		catch(Exception exp) {
			exp.printStackTrace();
			JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,exp.getMessage()," Error",JOptionPane.ERROR_MESSAGE);
			return;
		}

		try {
			// When no publicationStmt matches, get(0) throws and the catch inserts the extent
			// before the document element's first child, as it does for failures of the removal or
			// insertion.
			Node firstN = (Node)MainXPath.processXPath("/teiHeader//publicationStmt",d.getDocumentElement()).get(0);
			if (checkEx.size()==0) {
				firstN.getParentNode().insertBefore(e,firstN);
			}
			else {
				int a = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,"Tag <extent> exists.\n Do you want to replace with new values","",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
				if (a == JOptionPane.YES_OPTION) {
					firstN.getParentNode().removeChild((Node)checkEx.get(0));
					firstN.getParentNode().insertBefore(e,firstN);
				}
			}
		}
		catch(Exception exp) {
			Node secondN =d.getDocumentElement().getFirstChild();
			Node parent = secondN.getParentNode();
			parent.insertBefore(e,secondN);
		}
	}


	/**
	 * Builds a fresh export document: a docInfo root typed words or tags, one document element per
	 * entry in data[0] named after it, and under it one entry per item, e.g. item="noun"
	 * count="12". Names and counts are paired by position, and toString turns Integer counts into
	 * text.
	 */
	private  Document prepareDOM() {
		Document d = Loader.getEmptyDocument();
		Element root = d.createElement("docInfo");
		if (word) {
			root.setAttribute("type","words");
		}
		else  {
			root.setAttribute("type","tags");
		}
		d.appendChild(root);
		// Documents appear in the same order as in data.
		for (int i=0; i < data[0].size(); i++) {

			Element e = d.createElement("document");
			e.setAttribute("name",(String)data[0].get(i));
			root.appendChild(e);

			Vector itemNames = (Vector)data[2].get(i);
			Vector itemCounts = (Vector)data[3].get(i);

			for (int j=0; j<itemNames.size(); j++) {
				Element si = d.createElement("entry");
				si.setAttribute("item",itemNames.get(j).toString());
				si.setAttribute("count",itemCounts.get(j).toString());
				e.appendChild(si);
			}
		}
		return d;
	}
}
