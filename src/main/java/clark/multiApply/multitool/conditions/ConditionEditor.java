/*
 * Modal dialog that builds or edits one condition, either an XPath expression or a
 * value-constraint query, together with its cut flag and save-on-success settings. The constructor
 * builds both tabs, prefills and selects the one that matches the original condition, then adds
 * the options panel. Every button and the save checkbox route to actionPerformed by action
 * command. On OK, checkContent validates the fields and stores in result either the unchanged
 * original or a new condition, which getCondition returns once the dialog has closed.
 */
package clark.multiApply.multitool.conditions;

import clark.common.ClarkComboBox;
import clark.editor.ClarkTextField;
import clark.internalFiles.ChooseFolder;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.QueryManagerDialog;
import clark.multiApply.MDefs;
import clark.multiApply.multitool.Condition;
import clark.w3c.dom.Element;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.tree.TreePath;

/**
 * Class for the editor for the condition expression
 */

public class ConditionEditor extends JDialog  implements ActionListener{

	/**
	 * original is the condition being edited and may be null for a new one; result stays null
	 * until OK passes checkContent.
	 */
	private Condition original, result;
	private JCheckBox useCutCh;
	private ClarkComboBox xpathField;
	private ClarkTextField queryField;
	private JTabbedPane tabs;
	private JLabel docNameLab, pathLab;
	private ClarkTextField docNameField;
	private JCheckBox overwriteCh;
	private ClarkTextField pathField;
	private JButton choosePathBut;

	public ConditionEditor(Condition originalCond, JDialog parent) {
		super(parent, "Condition Editor", true);

		original = originalCond;

		JPanel coreConditionPanel = new JPanel(new BorderLayout());
		
		tabs = new JTabbedPane();
		tabs.addTab("XPath", initXPathSection());
		tabs.addTab("Constraints", initConstraintsSection());
		
		// Tab 0 is XPath and tab 1 is constraints; checkContent uses the selected index, not the
		// original's type, to decide which kind of condition to build.
		if (original != null && original.getType() == Condition.VAL_CONSTRAINT_COND) {
			tabs.setSelectedIndex(1);
		}

		coreConditionPanel.add(tabs, BorderLayout.CENTER);
		
		
		JPanel moreOptionsPanel = new JPanel(new BorderLayout());
		moreOptionsPanel.setBorder(BorderFactory.createTitledBorder("Options"));
		
		useCutCh = new JCheckBox("Enable 'CUT' operation for condition", false);

		if (original != null) {
			useCutCh.setSelected(original.isCutEnabled());
		}

		moreOptionsPanel.add(useCutCh, BorderLayout.NORTH);
		moreOptionsPanel.add(initSavePanel(), BorderLayout.CENTER);
		
		coreConditionPanel.add(moreOptionsPanel, BorderLayout.SOUTH);

		JPanel buttPanel = new JPanel();
		JButton okBut = new JButton("OK");
		okBut.addActionListener(this);
		buttPanel.add(okBut);

		JButton cancelBut = new JButton("Cancel");
		cancelBut.addActionListener(this);
		buttPanel.add(cancelBut);

		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(coreConditionPanel, BorderLayout.CENTER);
		this.getContentPane().add(buttPanel, BorderLayout.SOUTH);
		this.pack();
		this.setLocationRelativeTo(parent);
	}

	public JPanel initSavePanel() {
		JPanel mainPan = new JPanel(new GridLayout(2,1, 0, 0));
		
		JPanel line1pan = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// The save controls start enabled only when the original already has a save document name,
		// which matches how CondUtils treats savedoc as the switch for the other save attributes.
		boolean selected = (original != null) ? original.getSaveDocName() != null : false;
		JCheckBox saveCh = new JCheckBox("Save-on-success", selected);
		// The checkbox is not kept in a field, so elsewhere the enabled state of docNameField
		// stands in for whether saving is on.
		saveCh.addActionListener(this);
		line1pan.add(saveCh);

		docNameLab = new JLabel("Name base: ");
		docNameLab.setEnabled(selected);
		line1pan.add(docNameLab);

		docNameField = new ClarkTextField(22);
		docNameField.setEnabled(selected);
		if (selected) {
			docNameField.setText(original.getSaveDocName());
		}
		line1pan.add(docNameField);

		overwriteCh = new JCheckBox("Overwrite", (selected && original.getOverwriteMode()));
		overwriteCh.setEnabled(selected);
		line1pan.add(overwriteCh);
		
		mainPan.add(line1pan);

		JPanel line2pan = new JPanel(new FlowLayout(FlowLayout.LEFT));

		pathLab = new JLabel("Result group: ");
		pathLab.setEnabled(selected);
		line2pan.add(pathLab);

		pathField = new ClarkTextField(39);
		pathField.setEditable(false);
		pathField.setEnabled(selected);
		if (selected && original.getSavePath() != null) {
			pathField.setText(original.getSavePath());
		}
		line2pan.add(pathField);

		choosePathBut = new JButton("Change");
		choosePathBut.addActionListener(this);
		choosePathBut.setEnabled(selected);
		line2pan.add(choosePathBut);
		mainPan.add(line2pan);

		return mainPan;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		// Buttons without an explicit action command report their label, so these branches compare
		// against the visible texts.
		if (ev.getActionCommand().equals("Cancel")) {
			dispose();
			result = null;
		} else if (ev.getActionCommand().equals("OK")) {
			try {
				// On a validation error the message is shown and the dialog stays open so the user
				// can correct the fields.
				checkContent();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			dispose();
		} else if (ev.getActionCommand().equals("Select Query")) {
			QueryManagerDialog querySel = new QueryManagerDialog(DocumentUtils.SELECT_DIALOG, MDefs.DIALOG_CONSTRAINTS);
			querySel.setVisible(true);
			String[] names = querySel.getChosenDocs();
			
			// A null array means the selection dialog closed without a choice; otherwise only the
			// first chosen corpus and document are used.
			if (names == null) 
				return;
			
			String corpus = querySel.getChosenCorpuses()[0];
			// ValueConstraintCondition later splits this combined string back into corpus and
			// query with splitCorpusAndDoc.
			queryField.setText(DocumentUtils.unifyCorpusAndDoc(corpus, names[0]));
		} else if (ev.getActionCommand().equals("Save-on-success")) {
			boolean selected = ((JCheckBox)ev.getSource()).isSelected();

			this.docNameLab.setEnabled(selected);
			this.docNameField.setEnabled(selected);
			this.overwriteCh.setEnabled(selected);
			this.pathLab.setEnabled(selected);
			this.pathField.setEnabled(selected);
			this.choosePathBut.setEnabled(selected);			
		} else if (ev.getActionCommand().equals("Change")) {
			DocumentManager manager = DocumentManager.getManager();
			
			Element index = manager.getIndex();
			Element root = (Element)index.getFirstChild();

			String relPath = "";
			// A non-empty field is converted with local2XPath before building the tree path that
			// preselects a folder in the chooser.
			if (pathField.getText().length() > 0) {
				relPath = DocumentUtils.local2XPath(pathField.getText());
			}

			TreePath treepath = DocumentUtils.stringToTreePath(relPath, index);	
			
			ChooseFolder choose = new ChooseFolder(this, root, treepath, MDefs.DIALOG_DOCUMENT_MANAGER);
			choose.enablePathProtection();
			choose.setVisible(true);
			// The index is refreshed when the chooser reports changes; a null path means no folder
			// was picked, so the field keeps its text.
			if (choose.getNeedsUpdate()) {
				manager.updateIndex();
			}
			
			if (choose.path != null) {
				pathField.setText(choose.path);
			}
		}
	}

	public JPanel initConstraintsSection() {
		JPanel constrPanel = new JPanel();	

		JPanel upPanel = new JPanel(); 

		upPanel.add(new JLabel(" Constraint query: "));	

		queryField = new ClarkTextField(30);
		queryField.setEditable(false);
		if (original != null && original.getType() == Condition.VAL_CONSTRAINT_COND) {
			queryField.setText(original.getName());
		}
		upPanel.add(queryField);

		JButton selectBut = new JButton("Select"); 
		selectBut.setActionCommand("Select Query");
		selectBut.addActionListener(this);
		upPanel.add(selectBut);

		constrPanel.add(upPanel);
		return constrPanel;
	}
	

	public JPanel initXPathSection() {
		JPanel xpathPanel = new JPanel();
		
		JPanel upPanel = new JPanel(new GridLayout(2, 1, 5, 5)); 

		upPanel.add(new JLabel("XPath condition expression :"));	

		xpathField = new ClarkComboBox();
		if (original != null && original.getType() == Condition.XPATH_COND) {
			 xpathField.setText(original.getDescription());
		}
		xpathField.setPreferredSize(new Dimension(300, 22));
		upPanel.add(xpathField);

		xpathPanel.add(upPanel);
		return xpathPanel;
	}

	private void checkContent() throws Exception {
		// theSame starts true only when an original exists, its cut flag is unchanged, and whether
		// it saves matches whether the save fields are enabled; an original with no savedoc and an
		// untouched dialog gives true.
		boolean theSame = (original != null)? 
				useCutCh.isSelected() == original.isCutEnabled() &&
			(docNameField.isEnabled() == (original.getSaveDocName() != null)) :
			false;
		
		if (theSame && original.getSaveDocName() != null) {
			// With saving on, the name, overwrite flag and path must also match; an empty path
			// field counts as equal to a null save path.
			theSame = original.getSaveDocName().equals(docNameField.getText()) && 
				original.getOverwriteMode() == overwriteCh.isSelected() &&
				((pathField.getText().length() == 0 && original.getSavePath() == null) ||
						pathField.getText().equals(original.getSavePath()));
		}
		
		// The empty-name check runs only when saving is on and something differs from the
		// original.
		if (!theSame && docNameField.isEnabled()) {
			if (docNameField.getText().trim().length() == 0) {
				throw new Exception("No save document base specified!"); 
			}
		}

		if (tabs.getSelectedIndex() == 0) {
			// When nothing changed, the original object itself becomes the result and the setters
			// at the end are skipped.
			if (theSame && original.getType() == Condition.XPATH_COND && 
					original.getDescription().equals(xpathField.getText())) {
				result = original;
				return;
			}

			String expression = xpathField.getText();
			if (expression.trim().length() == 0) {
				throw new Exception("No XPath condition expression specified!");
			}
			
			try {
				// Only ParseException is reworded here; any other exception from compiling reaches
				// actionPerformed's error dialog unchanged.
				MainXPath.compile(expression);
			} catch (ParseException e) {
				throw new Exception("Invalid XPath condition expression:\n" + e.getMessage());
			}
			
			result = new XPathCondition(expression);
		}
		
		if (tabs.getSelectedIndex() == 1) {
			if (theSame && original.getType() == Condition.VAL_CONSTRAINT_COND && 
					original.getName().equals(queryField.getText())) {
				result = original;
				return;
			}

			if (queryField.getText().trim().length() == 0) {
				throw new Exception("No query selected for condition!");
			} 			

			// Loading or parsing the query can throw here, and that message is what the error
			// dialog then shows.
			result = new ValueConstraintCondition(queryField.getText().trim());
		}
		
		result.setCutEnabled(useCutCh.isSelected());
		// With saving off, the new condition keeps its defaults; with saving on, an empty path
		// field is stored as an empty string, not null.
		if (docNameField.isEnabled()) {
			result.setSaveDocName(docNameField.getText());
			result.setSavePath(pathField.getText());
			result.setOverwriteMode(overwriteCh.isSelected());
		}
	}
	
	
	/**
	 * Null after Cancel, or when the dialog closed without a successful OK.
	 */
	public Condition getCondition() {
		return result;
	}

}
