/*
 * Collects the settings for applying a grammar to documents and converts them to and from a query
 * DOM through TFSAIO. The Swing controls built in initSpecificPanel and addSpecificButtons are
 * read into a SettingsInfo by getInfo and filled back from one by setDialogInfo, so both builders
 * must run before those methods or pack are called. eventPerformed dispatches on action commands:
 * it picks a grammar, opens the feature and element-value editors, or starts a selection run.
 * Changes are tracked by the modified flag together with a snapshot of the context XPath text.
 */
package clark.tfsa;

import clark.choosers.DTDChooser;
import clark.common.ClarkComboBox;
import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.GrammarDocumentManager;
import clark.loader.Loader;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.MDefs;
import clark.sort.AttrSortDialog;
import clark.tokenizer.FeatureSelector;
import clark.w3c.dom.Document;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog that allows the users to apply a constructed TFSA to 
 * a document/XPath.
 */
public class TFSAQueryDialog extends AbstractMultiApply {

	private JComboBox match, matchl, matchr;
	private JComboBox tokenizers, filters;
	private JCheckBox bContext;
	private JTextField grm;
	private JCheckBox normalize;
	private ClarkComboBox context;
	private JComboBox modeb;// application mode
	
	/**
	 * Set only while the synthetic Apply event from the grSelect branch is being handled, and read
	 * back through getTargetsFromSelect and isAllSellect.
	 */
	LinkedList targetsFromSelect = null;
	private boolean isAllFromSelect = false;
	
	/**
	 * Three parallel lists of element names, XPaths and use values, filled from the element-value
	 * table or replaced by setDialogInfo.
	 */
	private LinkedList[] efdata;
	/**
	 * isContentModified reports a change when this flag is set or when the context text differs
	 * from lastString.
	 */
	private boolean modified = false;
	private String lastString;
	
	private JPanel tokePanel, matchesPanel;
	
	private JCheckBox undo;
	private JButton selectButton;
	
	private String selectedGrammar;
	
	public TFSAQueryDialog() {
		super("Apply Grammar");
		// The lists start empty so that Element Values and getInfo have lists to work with before
		// any settings are loaded.
		efdata = new LinkedList[3];
		efdata[0] = new LinkedList();
		efdata[1] = new LinkedList();
		efdata[2] = new LinkedList();
	}
	
	/**
	 * The value is copied into the grammar field only when initSpecificPanel builds it, so a later
	 * call does not change the displayed text.
	 */
	public void setSelectedGrammar(String grm) {
		selectedGrammar=grm;
	}

	
	public Document generateQuery() {
	    SettingsInfo si = getInfo();

		Document doc = Loader.getEmptyDocument();
		
		// this method will append the needed nodes to the doc
	    TFSAIO.convertQueryToDom(doc, si);
		return doc;
	}
	

	/**
	 * Returns the read warning and the dialog warnings joined by a newline, or an empty string
	 * when both are blank.
	 */
	public String setQuery(Document doc) {
	    SettingsInfo si = new SettingsInfo();
	    String qresult = new String();
	    
	    try {
			// On a read error the dialog is still filled from the default settings, and the error is
			// returned as a warning.
			qresult = TFSAIO.readQueryFromDom(doc.getDocumentElement(), si, false);
		} catch (Exception e) {e.printStackTrace(); qresult = "" + e.getMessage();}
		
		String dresult = setDialogInfo(si);
		
		if (qresult.trim().equals("") && dresult.trim().equals("")) return "";
		return qresult+"\n"+dresult;
	}
	
	public String getApproveButtonText() {
		return "Apply";
	}
	
	public JPanel initSpecificPanel() {
		JPanel realDialog = new JPanel();
		realDialog.setLayout(new BoxLayout(realDialog,BoxLayout.Y_AXIS));
		
		//Panels for setting grammar and tokenizer properties
		JPanel grSettings;
			
		// Settings for the grammar
		grSettings = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// Read-only; its text changes only through the Select Grammar branch or setDialogInfo, and
		// getInfo splits it back into corpus and grammar names.
		grm = new JTextField();
		grm.setEditable(false);
		grm.setBackground(Color.WHITE);
		grm.setPreferredSize(new Dimension(150,22));
		if (selectedGrammar!=null) grm.setText(selectedGrammar);

		grSettings.add(new JLabel("Grammar: "));
		grSettings.add(grm);

		JButton selThis = new JButton("Select");
		selThis.setActionCommand("Select Grammar");
		selThis.setMargin(new Insets(2,0,2,0));
		selThis.addActionListener(this);
		grSettings.add(selThis);

		context = new ClarkComboBox();
		grSettings.add(new JLabel("     Apply to: "));			
		context.setPreferredSize(new Dimension(270,22));
		grSettings.add(context);
		
		realDialog.add(grSettings);
		
		// tokenizer and filter settings
		tokenizers = new JComboBox();
		tokenizers.addActionListener(this);
		// These fixed entries come before the tokenizers held in memory, so index 0 is the
		// fallback that setDialogInfo resets to.
		tokenizers.addItem("[DTDTokenizer]");
		tokenizers.addItem("[NoTokenizer]");
		Enumeration en = ClarkEditor.MEMORY.getTokenizersNames();
		while (en.hasMoreElements()) {
			String name = (String) en.nextElement();
			tokenizers.addItem(name);
		}
		tokenizers.setSelectedIndex(0);
		
		filters = new JComboBox();
		filters.addItem("[NoFilter]");
		en = ClarkEditor.MEMORY.getFiltersNames();
		while (en.hasMoreElements()) {
			String name = (String) en.nextElement();
			filters.addItem(name);
		}
		filters.setSelectedIndex(0);
		filters.addActionListener(this);
		
		normalize = new JCheckBox("Normalize", false);
		normalize.addActionListener(this);
		
		JButton feB = new JButton("Element Values");
		feB.addActionListener(this);

		tokePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		tokePanel.add(new JLabel("Tokenizer"));
		tokePanel.add(tokenizers);
		tokePanel.add(new JLabel("Filter"));
		tokePanel.add(filters);
		// A check box's action command defaults to its label, which is how eventPerformed
		// recognises "Normalize".
		tokePanel.add(normalize);
		tokePanel.add(feB);
		realDialog.add(tokePanel);
		
		matchl = new JComboBox();
		matchl.addItem("Longest");
		matchl.addItem("Shortest");
		matchl.setSelectedIndex(0);
		matchl.addActionListener(this);
		
		matchr = new JComboBox();
		matchr.addItem("Longest");
		matchr.addItem("Shortest");
		matchr.setSelectedIndex(0);
		matchr.addActionListener(this);
		
		// getInfo stores the selected index directly, and setDialogInfo restores it as an index,
		// so the order of these four items is part of the saved settings.
		match = new JComboBox();
		match.addItem("Longest");
		match.addItem("Shortest");
		match.addItem("Any Up");
		match.addItem("Any Down");

		match.setSelectedIndex(0);
		match.addActionListener(this);
			
		bContext = new JCheckBox("Context Backtracking", false);	
		
		matchesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		matchesPanel.add(new JLabel("Matches "));
		matchesPanel.add(new JLabel("Left"));
		matchesPanel.add(matchl);

		JLabel lll = new JLabel("Body");
		lll.setForeground(Color.blue);
		matchesPanel.add(lll);
		matchesPanel.add(match);

		JLabel llc = new JLabel("Right");
		matchesPanel.add(llc);
		matchesPanel.add(matchr);
		matchesPanel.add(bContext);
		
		realDialog.add(matchesPanel);
		
		JPanel featurePanel = new JPanel(new BorderLayout());
		
		// Create a menu bar
		JMenuBar menuBar = new JMenuBar();
		JMenu featureMenu = new JMenu("Features");

		// Add submenus
		JMenuItem elF = new JMenuItem("Element Features");
		elF.addActionListener(this);
		featureMenu.add(elF);

		JMenuItem attrF = new JMenuItem("Attribute Features");
		attrF.addActionListener(this);
		featureMenu.add(attrF);
		menuBar.add(featureMenu);

		featurePanel.add(menuBar,BorderLayout.WEST);
		
		undo = new JCheckBox();
		// The undo box has no label, so its command is set explicitly for eventPerformed.
		undo.setActionCommand("Undo");
		undo.addActionListener(this);
		JPanel pundo = new JPanel();
		pundo.add(undo);
		pundo.add(new JLabel("Create Undo Information"));
		
		featurePanel.add(pundo, BorderLayout.CENTER);
		realDialog.add(featurePanel);		
		
		// Listener events fired while the combo boxes were being filled may have set the flag, so
		// the freshly built panel starts unmodified.
		modified = false;
		lastString = "";
		return realDialog;
	}
	
	public void addSpecificButtons(JPanel executionPanel) {
		selectButton = new JButton("Select");
		selectButton.setActionCommand("grSelect");
		selectButton.addActionListener(this);
		// Selection and mode need a current document, so both are disabled when none is open.
		selectButton.setEnabled(ClarkEditor.MEMORY.getCurrent()!=null);
		executionPanel.add(selectButton);
		
		executionPanel.add(new JLabel(" Mode:"));
		modeb = new JComboBox();

		modeb.setEnabled(ClarkEditor.MEMORY.getCurrent()!=null);
		modeb.addItem("Everywhere");
		modeb.addItem("Down");
		modeb.addItem("Up");
		executionPanel.add(modeb);
	}

	public void eventPerformed(ActionEvent ae) {
		// Every branch returns except Undo, which sets the flag and falls through; no later test
		// matches its command.
		if (ae.getActionCommand().equals("Select Grammar")) {
			
			TFSAEditorDialog gramDialog = new TFSAEditorDialog(DocumentUtils.SELECT_DIALOG);
			gramDialog.setVisible(true);
			gramDialog.setChosenEntries(true);
			// A null result means nothing was chosen; otherwise only the first chosen grammar is
			// used, joined with its corpus name.
			if (gramDialog.getChosenDocs()==null) return;
			
			String docname = gramDialog.getChosenDocs()[0];
			String name = DocumentUtils.unifyCorpusAndDoc(gramDialog.getChosenCorpuses()[0], docname);
			grm.setText(name);
			gramDialog.setChosenDocs(null);

			return;
		}
		if (ae.getActionCommand().equals("Element Features")) {
			String dtdName = new DTDChooser("Choose a DTD :").showDialog();
			if (dtdName!=null) {
				FeatureSelector showELF = new FeatureSelector(dtdName);
				showELF.setVisible(true);
			}
			return;
		}
		if (ae.getActionCommand().equals("Attribute Features")) {
			String dtdName = new DTDChooser("Choose a DTD :").showDialog();
			if (dtdName!=null) {
				AttrSortDialog showATF = new AttrSortDialog(dtdName);
				showATF.setVisible(true);
			}
			return;
		}
		if (ae.getActionCommand().equals("Element Values")) {
			// The current lists are passed to the table model and read back after the dialog
			// returns, and the content counts as modified even if nothing was edited.
			TFSAEFTableModel teftm =
				new TFSAEFTableModel(efdata[0], efdata[1], efdata[2]);
			FEDialog epdfed = new FEDialog(teftm); 
			epdfed.setVisible();
			efdata[0] = teftm.getElements();
			efdata[1] = teftm.getXPaths();
			efdata[2] = teftm.getUse();
			modified = true;
			return;
		}
		if (ae.getActionCommand().equals("Undo"))
			modified = true;

		if (ae.getActionCommand().equals("grSelect")) {  
			SettingsInfo gi_info=getInfo();
			try {
				// Invalid settings stop the run; an empty exception message is shown as "Problem".
				gi_info.validateData(true);
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this,
				(ex.getMessage().length()>0)?ex.getMessage():"Problem",
				"Error!", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// hide the Query Dialog - to avoid changes
			setVisible(false);
			TFSASelectDialog gr_dialog = new TFSASelectDialog(gi_info,modeb.getSelectedIndex(), getInfo());

			if (gr_dialog.isAll()) {
				isAllFromSelect = true;
				targetsFromSelect = gr_dialog.getTargets();
				actionPerformed(new ActionEvent(this,1,"Apply"));
				isAllFromSelect = false;
				targetsFromSelect = null;
				return;
			}
			
			setVisible(true);
			return;
		}	
		// "comboBoxChanged" is the default command of JComboBox events, so any change in the
		// tokenizer, filter or match boxes marks the content modified.
		if (ae.getActionCommand().equals("comboBoxChanged")||
				ae.getActionCommand().equals("Normalize")||
				ae.getActionCommand().equals("Context Backtracking"))
			modified = true;
	}

	public void resetDialog() {
		setDialogInfo(new SettingsInfo());
		
		lastString = "";
		modified = false;
	}

	public boolean isContentModified() {
		// For example, with the flag false, lastString "//s" and context text "//s/w", the result
		// is true.
		return (modified ||(!lastString.equals(context.getText())));
	}
	
	public void setContentModified(boolean newvalue) {
		modified = newvalue;
		// Clearing the flag takes a new snapshot of the context text, so only later edits count as
		// changes.
		if (!modified) lastString = context.getText();
	}

	public int getToolID() {
		return MDefs.DIALOG_GRAMMAR;
	}

	public SettingsInfo getInfo() {
		// Reading the controls must not alter the modification state, so the state is saved here
		// and restored at the end.
		boolean wasModified = isContentModified();
		
		SettingsInfo info = new SettingsInfo();
		info.setTokenizer((String) tokenizers.getSelectedItem());
		info.setFilter((String) filters.getSelectedItem());
		info.setXPath(context.getText());
		info.setMatch(match.getSelectedIndex());
		// The left and right boxes map to booleans: index 0, Longest, gives true and Shortest
		// gives false.
		info.setBool(0,(matchl.getSelectedIndex()==0));
		info.setBool(1,(matchr.getSelectedIndex()==0));
		info.setEFData(efdata[0],efdata[1],efdata[2]);
		info.setBContext(bContext.isSelected());
		String cdnames[] = DocumentUtils.splitCorpusAndGram(grm.getText());
		info.setCorpusName(cdnames[0]);
		info.setGrammarName(cdnames[1]);
		info.setNormalize(normalize.isSelected());

		info.setUndo(undo.isSelected());
		
		setContentModified(wasModified);
		
		return info;
	}
	
	public String setDialogInfo(SettingsInfo info) {
		StringBuffer result = new StringBuffer();
		// The controls are reset to defaults first, so an entry that is not in a combo box leaves
		// the default selected.
		grm.setText("");
		tokenizers.setSelectedIndex(0);
		filters.setSelectedIndex(0);
		normalize.setSelected(info.isNormalizing());

	    String toke = info.getTokenizer();
	    tokenizers.setSelectedItem(toke);
		// Selecting an item that is not in a non-editable JComboBox leaves the selection
		// unchanged, so a mismatch here means the tokenizer is missing.
		if (!tokenizers.getSelectedItem().equals(toke)) result.append("<!> Tokenizer '"+toke+
			"' was not found in the system and it was replaced with '[DTDTokenizer]'.\n");

	    String filter = info.getFilter();
	    filters.setSelectedItem(filter);
		if (!filters.getSelectedItem().equals(filter)) result.append("<!> Filter '"+filter+
			"' was not found in the system and it was replaced with '[NoFilter]'.\n");
		undo.setSelected(info.getUndo());
		
		context.setText(info.getXPath());
		match.setSelectedIndex(info.getMatch());
		// Inverse of getInfo: true selects index 0, Longest, and false selects Shortest.
		matchl.setSelectedIndex((info.getBools()[0])?0:1);
		matchr.setSelectedIndex((info.getBools()[1])?0:1);
		efdata = info.getEFData();
		bContext.setSelected(info.getBContext());
		
	    // The grammar name is shown only when its corpus is valid and the grammar exists;
	    // otherwise the field stays blank.
	    if (GrammarDocumentManager.getManager().isValidCorpusName(info.getCorpusName())
	    		&& GrammarDocumentManager.getManager().isAvailable(info.getCorpusName(), info.getGrammarName())) {
			String cdname = DocumentUtils.unifyCorpusAndDoc(info.getCorpusName(), info.getGrammarName());
			grm.setText(cdname);
	    }	
	    // Loaded settings count as unmodified, and the context text becomes the new snapshot.
	    setContentModified(false);
	    return result.toString();
	}

	public LinkedList getTargetsFromSelect() {
		return targetsFromSelect;
	}
	
	public boolean isAllSellect() {
		return isAllFromSelect;
	}
	
	public void pack() {
		super.pack();
		// useMultiple comes from the superclass; when it is true, undo, selection and mode are
		// disabled. Otherwise selection and mode are enabled only while a current document exists.
		updateAuxButtons(useMultiple);
	}

	private void updateAuxButtons(boolean enabilityControl) {
		undo.setEnabled(!enabilityControl);
		selectButton.setEnabled(!enabilityControl && ClarkEditor.MEMORY.getCurrent()!=null);
		modeb.setEnabled(!enabilityControl && ClarkEditor.MEMORY.getCurrent()!=null);
	}
	
}
