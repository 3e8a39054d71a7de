/*
 * Modal dialog that edits a copy of one IndexDefinition: the constructor clones the definition,
 * the table model reads that copy, and the Add, Edit and Remove buttons change it through
 * IndexRepositoryEditor before firing the matching table row event. showDialog blocks until the
 * dialog closes and returns mustSave, which Done sets true and Cancel sets false; the caller then
 * takes the edited copy from getIDef. Because all edits go to the clone, a cancelled session
 * leaves the caller's definition unchanged.
 */
package clark.index;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

////////////////////////////////////////////////////
// CLASS : IndexDefinitionsEditor
// The editor for an index definition
////////////////////////////////////////////////////
public class IndexDefinitionsEditor extends JDialog implements ActionListener{

	private IndexDefinition iDef;
	private IDEditorTableModel model;
	private JTable table;

	/**
	 * Set true by any repository change or by Done and false by Cancel; closing the window any
	 * other way leaves the last value in place.
	 */
	private boolean mustSave=false;


	////////////////////
	// Constructor
	// @param owner : parent dialog
	// @param iDef : the object to show/edit
	////////////////////
	public IndexDefinitionsEditor(JDialog owner, IndexDefinition iDef){
		super(owner, "Editing - "+iDef.getName(), true);
		// The clone copies the parallel arrays and each category set, so changes made here do not
		// reach the caller's object until it calls getIDef.
		this.iDef=(IndexDefinition)iDef.clone();

		initGUI();
	}


	////////////////////
	// Performs actions
	////////////////////
	public void actionPerformed(ActionEvent e){
		if(e.getActionCommand().equals("Add Repository")){
				IndexRepositoryEditor ire=new IndexRepositoryEditor(this);
				if(!ire.showDialog()){
					return;
				}
				iDef.addRepDefinition(ire.getName(),ire.getTargetExpr(),ire.getKeysExpr(),ire.getTokenizer(),ire.getCats(),ire.isNormalizing());
				// The new repository was appended, so the inserted row is the last index.
				model.fireTableRowsInserted(iDef.repNames.length-1, iDef.repNames.length-1);
				this.mustSave=true;
				return;
		}
		if(e.getActionCommand().equals("Remove Repository")){
				// Single selection mode means at most one row; -1 means nothing is selected and
				// the action is ignored.
				int index=table.getSelectedRow();
				if(index==-1)return;
				if(JOptionPane.showConfirmDialog(this,
										"Are you sure you want to remove the "+"\n"+"selected repository definition?",
										"Repository Definition Remove",
										JOptionPane.YES_NO_OPTION,
										JOptionPane.WARNING_MESSAGE)!=JOptionPane.YES_OPTION){
					return;
				}
				iDef.removeRepDefinition(index);
				model.fireTableRowsDeleted(index,index);
				this.mustSave=true;
				return;
		}
		if(e.getActionCommand().equals("Edit Repository")){
				int index=table.getSelectedRow();
				if(index==-1)return;
				IndexRepositoryEditor ire=new IndexRepositoryEditor(this);
				// The dialog is prefilled with the row's current values; on OK all six fields of
				// that row are overwritten.
				ire.setData(iDef.repNames[index],iDef.xpaths[index],iDef.xpathValues[index],iDef.tokenizers[index],iDef.repCats[index],iDef.normalize[index]);
				if(!ire.showDialog()){
					return;
				}
				iDef.updateRepDefinition(index,ire.getName(),ire.getTargetExpr(),ire.getKeysExpr(),ire.getTokenizer(),ire.getCats(),ire.isNormalizing());
				model.fireTableRowsUpdated(index,index);
				this.mustSave=true;
				return;
		}
		if(e.getActionCommand().equals("Done")){
				dispose();
				// showDialog reads this flag once the modal setVisible call has returned.
				mustSave=true;
				return;
		}
		if(e.getActionCommand().equals("Cancel")){
				mustSave=false;
				dispose();
				return;
		}
	}


	////////////////////
	// Initializes the GUI
	////////////////////
	private void initGUI(){
		getContentPane().setLayout(new BorderLayout(5,5));
		getContentPane().add(new JLabel("  "), BorderLayout.NORTH);

			model = new IDEditorTableModel(iDef);
			table = new JTable(model);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.getTableHeader().setReorderingAllowed(false);
			JScrollPane js=new JScrollPane(table);
			js.setPreferredSize(new Dimension(350,200));
			getContentPane().add(js, BorderLayout.CENTER);

		JPanel bPanel=new JPanel(new GridLayout(3,1,3,3));
			JButton but = new JButton("Add Repository");
			but.addActionListener(this);
			bPanel.add(but);
			but = new JButton("Edit Repository");
			but.addActionListener(this);
			bPanel.add(but);
			but = new JButton("Remove Repository");
			but.addActionListener(this);
			bPanel.add(but);

		JPanel p=new JPanel();
		p.add(bPanel);
		getContentPane().add(p, BorderLayout.EAST);

		p=new JPanel();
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
	// Show the dialog, return true if OK and false then if cancelled
	////////////////////
	public boolean showDialog(){
			setVisible(true);
			// Returns after the dialog is disposed: true after Done, false after Cancel.
			return mustSave;
	}

	////////////////////
	// Get the object (after editing)
	////////////////////
	public IndexDefinition getIDef(){
		return iDef;
	}
}
