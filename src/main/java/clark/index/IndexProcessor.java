/*
 * Modal dialog that builds an index for each document picked in its document panel, using the
 * index definition chosen in its combo box. Pressing Process loads each document, builds an
 * IndexInfo from its root element, saves it under data/index and records the index file name with
 * the DocumentManager. Cancel only sets the cancelled flag and closes. The manager's index list is
 * rewritten once, after the loop, and only if some document's index name changed.
 */
package clark.index;

import clark.editor.ClarkEditor;
import clark.internalFiles.DocPanel;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.newDOM.ClarkDocument;
import clark.w3c.dom.Document;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
*  Dialog that indexes chosen documents by a selected index definition.
*/
public class IndexProcessor extends JDialog implements ActionListener{
	private DocPanel docPanel;
	private JComboBox defChooser;
	private JCheckBox overwriteCh;
	/**
	 * Holds IndexDefinition objects in the same order as the combo box items, so the selected
	 * combo index also indexes this vector.
	 */
	private java.util.Vector definitions;
	/**
	 * Set only by the Cancel button; callers read it through isCancelled after the modal dialog
	 * returns.
	 */
	private boolean isCancelled=false;

/**
*  For internal use only.
*/
	public IndexProcessor(Frame parent,Vector defs){
		super(parent,"Document Indexing Processor",true);
		definitions=defs;
		JPanel jp=new JPanel(new BorderLayout());
		JPanel p0=new JPanel(new GridLayout(2,1,5,5));
		p0.add(new JLabel("Index Definition : "));
		defChooser=new JComboBox();
		// Items are added in the order of defs, which keeps combo positions and vector positions
		// aligned for the lookup on Process.
		for(int i=0;i<defs.size();i++){
			IndexDefinition def=(IndexDefinition)defs.get(i);
			defChooser.addItem(def.getName()+" "+def.getRepositoryList());
		}
		p0.add(defChooser);
		jp.add(p0,BorderLayout.NORTH);
		docPanel=new DocPanel(this);
		jp.add(docPanel);
		JPanel jp3=new JPanel();
		JButton button=new JButton("Process");
		button.addActionListener(this);
		getRootPane().setDefaultButton(button);
		jp3.add(button);
		button=new JButton("Cancel");
		button.addActionListener(this);
		jp3.add(button);
		overwriteCh=new JCheckBox("Always Overwrite",false);
		jp3.add(overwriteCh);
		jp.add(jp3,BorderLayout.SOUTH);
		getContentPane().add(jp);
		pack();
		setLocationRelativeTo(getOwner());
	}

	public void setSelectedDef(int index){
		defChooser.setSelectedIndex(index);
	}

	public boolean isCancelled(){
		return isCancelled;
	}

	@Override
	public void actionPerformed(ActionEvent ae){
		// No action command is set on the buttons, so the command is the button label and must
		// match "Cancel" and "Process" exactly.
		if(ae.getActionCommand().equals("Cancel")){
			isCancelled=true;
			dispose();
			return;
		}
		if(ae.getActionCommand().equals("Process")){
			IndexDefinition def=(IndexDefinition)definitions.get(defChooser.
			getSelectedIndex());
			LinkedList docs=docPanel.useWhat();
			// With nothing selected the dialog stays open and nothing is written.
			if(docs==null||docs.size()==0) return;
			DocumentManager docMan=DocumentManager.getManager();
			File directory=new File("data/index");
			// The empty branch means success: the directory already exists or was just created;
			// only otherwise is an error shown and processing abandoned.
			if(directory.exists()&&directory.isDirectory()||directory.mkdir()){
			}else{
				JOptionPane.showMessageDialog(this,"The system is unable to create directory '"+
				directory.getAbsolutePath()+
				"'!\nPlease, check the operating system permissions!",
				"File System Error",JOptionPane.ERROR_MESSAGE);
				return;
			}
			String fname,cName;
			boolean isNecessary2Update=false;
			ListIterator iter=docs.listIterator();
			while(iter.hasNext()){
				String docDesc=(String)iter.next();
				String[] nn=DocumentUtils.splitCorpusAndDoc(docDesc);
				cName=nn[0];
				fname=nn[1];
				String docFName=docMan.getDocFileName(cName,fname);
				// Drops the last three characters of the document file name and appends "ind",
				// e.g. "a.xml" becomes "data/index/a.ind".
				docFName="data/index/"+docFName.substring(0,docFName.length()-3)+"ind";
				File cur=new File(docFName);
				// The prompt appears only when Always Overwrite is unchecked and the manager
				// already lists an index for the document.
				if(!overwriteCh.isSelected()&&docMan.getDocIndex(cName,fname)
				!=null){
					int act=JOptionPane.showConfirmDialog(this,
					"An older version of index for document '"+docDesc+
					"' has been detected.\nDo you want to overwrite it "+
					"('No' skips this document)?","Index Overwrite",JOptionPane.
					YES_NO_CANCEL_OPTION,JOptionPane.ERROR_MESSAGE);
					if(act==JOptionPane.NO_OPTION) continue;
					// Any answer other than Yes or No, such as Cancel or closing the prompt, stops
					// the loop, leaves the dialog open and skips the final update.
					if(act!=JOptionPane.YES_OPTION) return;
				}
				try{
					Document gen=docMan.loadDocByDescription(cName,fname).root;
					ClarkEditor.clarkFrame.setStatus("Indexing document "+docDesc);
					IndexInfo res=new IndexInfo(def,gen.getDocumentElement());
					ClarkEditor.clarkFrame.setStatus("Saving index for "+docDesc);
					RepositoryUtils.saveIndex(res,cur.getAbsolutePath());
					String indName=docMan.getDocIndex(cName,fname);
					// Only a new or changed index name is stored, and the flag makes updateIndex
					// run once for the whole batch.
					if(indName==null||!indName.equals(cur.getName())){
						docMan.setDocIndex(cName,fname,cur.getName());
						isNecessary2Update=true;
					}
					// If the document is open in memory, its stored index data is set to null so
					// it no longer holds data from before this run.
					Long ind=ClarkEditor.MEMORY.getDocumentIndex(cName,fname);
					if(ind!=null){
						((ClarkDocument)ClarkEditor.MEMORY.getDocument(ind)).setIndexData(null);
					}
					ClarkEditor.clarkFrame.clearStatus();
				}catch(Exception e){
					e.printStackTrace();
					ClarkEditor.clarkFrame.clearStatus();
					JOptionPane.showMessageDialog(this,"Document '"+docDesc+
					"' could not be indexed!\n"+e,"Indexing Error",JOptionPane.ERROR_MESSAGE);
				}
			}
			if(isNecessary2Update) docMan.updateIndex();
			dispose();
			JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
			"Indexing of documents completed!","Operation Complete",
			JOptionPane.INFORMATION_MESSAGE);
			return;
		}
	}
}
