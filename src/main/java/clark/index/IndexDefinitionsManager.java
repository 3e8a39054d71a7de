/*
 * Modal dialog listing the index definitions stored in doxindex.mem: the constructor loads them
 * into a Vector shared with IDTableModel, and New, Edit and Remove change that Vector through
 * IndexDefinitionsEditor while setting the static hasModification flag. Done rewrites the whole
 * file from the Vector only when the flag is set, and closes only if the write cleared it; Cancel
 * closes without writing. Apply on document hides this dialog, hands the full list and the first
 * selected row to IndexProcessor, then reopens on cancel or saves and closes.
 */
package clark.index;

import clark.common.ClarkDialog;
import clark.editor.ClarkEditor;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

////////////////////////////////////////////////////
// CLASS : IndexDefinitionsManager
// A graphical manager for index definitions
////////////////////////////////////////////////////
public class IndexDefinitionsManager extends JDialog implements ActionListener{

	// the list of definitions
	private Vector data;

	/**
	 * The flag is static and is set false at its declaration and after a successful write. It keeps
	 * its value across manager instances and is also set by IDTableModel renames.
	 */
	static boolean hasModification=false;

	// the table
	private JTable table;
	private IDTableModel model;


	////////////////////
	// Constructor
	// Reads previous definitions from doxindex.mem
	////////////////////
	public IndexDefinitionsManager(){
		super(ClarkEditor.clarkFrame, "Document Index Definitions", true);
		// A missing or unreadable file yields an empty list and sets hasModification, so Done
		// writes a new file.
		data=readDefinitions();
		getContentPane().setLayout(new BorderLayout(5,5));
		getContentPane().add(new JLabel("  "), BorderLayout.NORTH);


			model = new IDTableModel(data);
			table = new JTable(model);
			table.getTableHeader().setReorderingAllowed(false);
			table.getColumnModel().getColumn(1).setPreferredWidth(180);
			JScrollPane js=new JScrollPane(table);
			js.setPreferredSize(new Dimension(350,200));
			getContentPane().add(js, BorderLayout.CENTER);


		JPanel bPanel=new JPanel(new GridLayout(3,1,3,3));
			JButton but = new JButton("New Index");
			but.addActionListener(this);
			bPanel.add(but);
			but = new JButton("Edit Index");
			but.addActionListener(this);
			bPanel.add(but);
			but = new JButton("Remove Index");
			but.addActionListener(this);
			bPanel.add(but);

		JPanel p=new JPanel();
		p.add(bPanel);
		getContentPane().add(p, BorderLayout.EAST);


		p=new JPanel();
			but = new JButton("Apply on document");
			but.addActionListener(this);
			p.add(but);
			p.add(new JLabel("    "));

			but = new JButton("Done");
			but.addActionListener(this);
			p.add(but);

			but = new JButton("Cancel");
			but.addActionListener(this);
			p.add(but);

		getContentPane().add(p, BorderLayout.SOUTH);


		pack();
		setLocationRelativeTo(getOwner());
	}


	////////////////////
	// Performs actions
	////////////////////
	public void actionPerformed(ActionEvent e){

		if(e.getActionCommand().equals("New Index")){
			// A null name means the prompt was dismissed, and nothing is created.
			String name=(new ClarkDialog(this, "New Index")).showDialog("Enter an Index name : ");
			if(name==null)return;

			IndexDefinition iDef=new IndexDefinition(name);
			// The editor returns null when cancelled, so the definition is added only once
			// confirmed.
			iDef=showEditor(iDef);
			if(iDef!=null){
					// Appended at the end, so the new row index is data.size()-1.
					data.add(iDef);
					model.fireTableRowsInserted(data.size()-1, data.size()-1);
					model.fireTableRowsUpdated(data.size()-1, data.size()-1);
					table.repaint();
					hasModification=true;
			}
			return;
		}

		if(e.getActionCommand().equals("Remove Index")){
			int[] sel=table.getSelectedRows();
			if(sel==null || sel.length==0)return;
			if(JOptionPane.showConfirmDialog(this,
										"Are you sure you want to remove the "+"\n"+"selected "+
										(sel.length==1 ? "definition?" : sel.length+" definitions?"),
										"Index Definition Remove",
										JOptionPane.YES_NO_OPTION,
										JOptionPane.WARNING_MESSAGE)!=JOptionPane.YES_OPTION){
					return;
				}
			// Rows are removed from the highest index down so each removal leaves the lower
			// selected indices valid; for selected rows 1 and 3, row 3 goes first.
			for(int i=sel.length-1;i>=0;i--){
				data.remove(sel[i]);
				model.fireTableRowsDeleted(sel[i],sel[i]);
			}
			hasModification=true;
			return;
		}

		if(e.getActionCommand().equals("Edit Index")){
			int[] sel=table.getSelectedRows();
			if(sel==null || sel.length==0)return;
			// Only the first selected row is edited even when several are selected; the edited
			// copy then replaces the original in the Vector.
			IndexDefinition iDef=(IndexDefinition)(data.get(sel[0]));
			iDef=showEditor(iDef);
			if(iDef!=null){
					data.setElementAt(iDef,sel[0]);
					model.fireTableRowsUpdated(sel[0], sel[0]);
					hasModification=true;
			}
			return;
		}

		if(e.getActionCommand().equals("Done")){
			// updateDefinitions clears the flag only on a successful write, so after a failed save
			// the second test keeps the dialog open.
			if(hasModification)updateDefinitions();
			if(!hasModification)dispose();
			return;
		}
		if(e.getActionCommand().equals("Cancel")){
			// Unsaved changes are not written, but the static flag keeps its value for the next
			// manager instance.
			dispose();
			return;
		}
		if(e.getActionCommand().equals("Apply on document")){
			int[] sel=table.getSelectedRows();
			if(sel==null || sel.length==0)return;
			// Hidden rather than disposed so it can be shown again if processing is cancelled.
			setVisible(false);
			IndexProcessor ip=new IndexProcessor(ClarkEditor.clarkFrame, data);
			ip.setSelectedDef(sel[0]);
			ip.setVisible(true);
			if(ip.isCancelled()){
				setVisible(true);
			}else{
				if(hasModification)updateDefinitions();
				dispose();
			}
			return;
		}
	}


	////////////////////
	// Shows a definition editor and waits for the aswer
	////////////////////
	private IndexDefinition showEditor(IndexDefinition iDef){
		// The editor works on a clone, so a null result leaves the stored definition untouched.
		IndexDefinitionsEditor ide=new IndexDefinitionsEditor(this,iDef);
		boolean mustSave=ide.showDialog();
		if(mustSave){
			IndexDefinition result=ide.getIDef();
			return result;
		}else{
			return null;
		}
	}


	////////////////////
	// Reads the index list from doxindex.mem
	// @return : a vector containing IndexDefinition objects
	////////////////////
	public static Vector readDefinitions(){
		Vector res=new Vector();

		Document doc;
		try{
			doc=Loader.loadDocumentAux("doxindex.mem",null, DefaultFileFilter.UTF_16BE,true);
		}catch(Exception exc){
			System.out.println("There was an error while loading document index definitions."+exc.getMessage());
			hasModification=true;
			return res;
		}

		// Only IndexDefinition element children of the root are parsed; a definition that throws
		// while parsing, such as one with an empty name, is left out of the list.
		NodeList nl=doc.getDocumentElement().getChildNodes();
		for(int i=0;i<nl.getLength();i++){
			// 1 : element node
			if(nl.item(i).getNodeType()==Node.ELEMENT_NODE && nl.item(i).getNodeName().equals("IndexDefinition")){
				try{
					IndexDefinition aux=IndexDefinition.parseDefinition((Element)nl.item(i));
					res.add(aux);
				}catch(Exception e){}
			}
		}
		return res;
	}


	////////////////////
	// Updates the index definitions file (doxindex.mem)
	////////////////////
	private void updateDefinitions(){
		// The whole file is rebuilt from the in-memory list. A write error is reported to the user.
		Document doc=Loader.getEmptyDocument();
		Element root=doc.createElement("IndexDefinitions");
		doc.appendChild(root);
		for(int i=0; i<data.size();i++){
			root.appendChild(((IndexDefinition)data.get(i)).toDOM(doc));
		}
		try{
			DOMPrinter.printDOM(root, "doxindex.mem",null,null,DefaultFileFilter.UTF_16BE,true);
			// Cleared only after the file is written, which is what lets Done decide whether to
			// close.
			hasModification=false;
		}catch(Exception e){
			System.out.println("Error saving index!");
			e.printStackTrace();
			JOptionPane.showMessageDialog(this,
										"Error saving index definitions:\n"+e.getMessage(),
										"Index Definitions",
										JOptionPane.ERROR_MESSAGE);
		}
	}

}
