/*
 * A modal dialog that picks one stored query of a single tool and runs it. The constructor
 * resolves the tool ID from the title and fills a read-only field with the last query applied for
 * that tool. That name comes from a static array shared by all instances. "Select" opens a
 * QueryManagerDialog limited to this tool and puts the first chosen corpus-qualified name in the
 * field. "Apply" remembers the name, closes the dialog and passes a one-query shortcut to
 * QueryShortcutManager.
 */
package clark.multiApply;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.QueryManagerDialog;
import clark.shortcut.QueryShortcut;
import clark.shortcut.QueryShortcutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Dialog for choosing a saved query of one tool and applying it.
 */
public class QueryChooser extends JDialog implements ActionListener {
	
	private ClarkTextField queryField;
	private JCheckBox useAsContexts;
	/**
	 * Resolved from the title by SIProvider.getToolID. It filters the selection dialog and picks
	 * the slot in lastOpenQueryNames.
	 */
	private int toolID;
	
	//names of the last opened queries for each tool
	private static String[] lastOpenQueryNames = new String[18];
	
	public QueryChooser(String title) {
		super(ClarkEditor.clarkFrame, "Select a "+title+" Query", true);
		
		toolID = SIProvider.getToolID(title);
		useAsContexts = new JCheckBox("Use Selection As Context", false);
		
		JPanel selectQueryPanel = new JPanel(new BorderLayout());
		
		queryField = new ClarkTextField(30);
		// Read-only, so only "Select" or the remembered name can fill it.
		queryField.setEditable(false);
		
		String lastOpenQueryName = getLastOpenQueryName();
		if (lastOpenQueryName != null)
			queryField.setText(lastOpenQueryName);
		
		selectQueryPanel.add(queryField, BorderLayout.WEST);
		
		JButton selectQueryButton = new JButton("Select");
		selectQueryButton.setMargin(new Insets(0,10,0,10));
		selectQueryButton.addActionListener(this);
		selectQueryButton.setEnabled(true);
		selectQueryPanel.add(selectQueryButton, BorderLayout.EAST);
		
		JPanel commandPanel = new JPanel();
		
		JButton apply = new JButton("Apply");
		apply.addActionListener(this);
		commandPanel.add(apply);
		
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		commandPanel.add(cancel);

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		mainPanel.add(useAsContexts, BorderLayout.NORTH);
		mainPanel.add(selectQueryPanel, BorderLayout.CENTER);
		mainPanel.add(commandPanel, BorderLayout.SOUTH);

		this.getContentPane().add(mainPanel);
		this.pack();
		this.setLocationRelativeTo(this.getOwner());
	}
	
	public void actionPerformed(ActionEvent ae) {
		// A JButton's action command defaults to its label, so the commands are matched against
		// the button texts.
		if (ae.getActionCommand().equals("Cancel"))
			dispose();
		else if (ae.getActionCommand().equals("Apply")) {
			String queryName = queryField.getText();
			// With no query chosen, Apply does nothing and the dialog stays open.
			if (queryName.equals(""))
				return;
			setLastOpenQueryName(queryName);
			dispose();
			// The query runs 200 ms after the dialog is disposed; an interrupted sleep is ignored.
			try{Thread.sleep(200);} catch(Exception f) {}
			applyQuery(queryName);
		}
		else if (ae.getActionCommand().equals("Select")) {
			// query manager restricted to the queries of this tool
			QueryManagerDialog qm = new QueryManagerDialog(DocumentUtils.SELECT_DIALOG, toolID);
			qm.setVisible(true);
			String[] corpuses = qm.getChosenCorpuses();
			String[] qNames = qm.getChosenDocs();
			// A null array means nothing was chosen; otherwise only the first corpus and document
			// are used.
			if (qNames == null) 
				return;
			String queryName = DocumentUtils.unifyCorpusAndDoc(corpuses[0], qNames[0]);
			queryField.setText(queryName);
		}
	}
	
	private void applyQuery(String queryName) {
		Vector queries = new Vector();
		queries.add(queryName);
		Vector toolIDs = new Vector();
		toolIDs.add(new Integer(toolID));
		
		//create a shortcut
		QueryShortcut sc = new QueryShortcut(queries, toolIDs, useAsContexts.isSelected(), false);
		
		QueryShortcutManager.handleCommand(sc);
	}
	
	private String getLastOpenQueryName() {
		// For example, tool ID 5 reads slot 4 and DIALOG_MULTIQUERY reads slot 17; any other ID
		// returns null.
		if (toolID <= 17)
			return lastOpenQueryNames[toolID-1];
		else if (toolID == MDefs.DIALOG_MULTIQUERY)
			return lastOpenQueryNames[17];
		else
			return null;
	}
	
	private void setLastOpenQueryName(String queryName) {
		if (toolID <= 17)
			lastOpenQueryNames[toolID-1] = queryName;
		if (toolID == MDefs.DIALOG_MULTIQUERY)
			lastOpenQueryNames[17] = queryName;
	}
}
