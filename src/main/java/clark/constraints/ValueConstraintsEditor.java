/*
 * Modal Swing dialog that edits one value constraint: either a new ValueConstraint or, in edit
 * mode, the copy returned by cloneConstraint. The constructor builds five tabs and a Summary
 * strip, applies the enable rules for the constraint type through updateDialogs, and warns if the
 * stored tokenizer or filter is no longer registered. actionPerformed writes some choices straight
 * into the working constraint as the user makes them: type, application mode, source type,
 * templates and the intersection flag. The remaining fields are validated and copied over only
 * when OK runs dumpEditor. Callers construct the dialog, may call setCorpusName, then call
 * showDialog and read getConstraint when it returns true.
 */
package clark.constraints;

import clark.common.ClarkDialog;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.fa.CharFDA;
import clark.internalFiles.ConstraintDocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.FileManagerDialog;
import clark.multiApply.MDefs;
import clark.tfsa.TripleFSAEngine;
import clark.validator.Validator;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The class responsible for the constraint editing dialog.
 */

public class ValueConstraintsEditor extends JDialog implements ActionListener, ChangeListener {
    /**
     * Text inputs for the name and description; dumpEditor trims the name and rejects it if it is
     * empty or duplicates another constraint name in the corpus.
     */
    private ClarkTextField name, description;
    private JComboBox cType;
    private JCheckBox setPromptBox;
    /**
     * Save-prompt count; it is editable only while setPromptBox is checked, and dumpEditor parses
     * it only then.
     */
    private JTextField timeCounter;
    /**
     * The two application-mode radios; their labels double as the action commands that set exec
     * mode 200 or 201.
     */
    private JRadioButton insertionMode, validationMode;
    private ClarkTextField insertPosField;
    private ClarkTextField insertSepField;
    private JCheckBox singleChoiceBox;
    private ClarkTextField targetAttr;
    private ClarkTextField targetXPath;
    private ClarkTextField sourceExpr;
    /**
     * Holds the three source-type radios; those radios are locals, so the chosen type lives only
     * in current, set by actionPerformed.
     */
    private JPanel sourceTypePanel;
    private JTextField externalDocField;
    private JButton extSrcDocChange;
    private JCheckBox showBeforeBox;
    private JCheckBox showAfterBox;
    private JCheckBox skipIntersect;
    /**
     * Checkboxes for the "advanced" panel.
     */
    private JCheckBox useTokenizer, useTemplates, useFilter;
    /**
     * Combo-boxes for tokenizer and filter.
     */
    private JComboBox tokenizerSel, filterSel;
    /**
     * The help-document controls; the path field is read-only and is filled only through the
     * Select button and the file manager dialog.
     */
    private JCheckBox useHelp;
    private JTextField helpDocField;
    private JButton helpDocChange;
    /**
     * The list of defined templates.
     */
    private JList templList = null;
    /**
     * Labels of the 'Summary' panel.
     */
    private JLabel lab1[] = new JLabel[3], lab2[] = new JLabel[3];
    /**
     * Flag signalling an change in a constraint.
     */
    private boolean update = false;
    /**
     * The edited constraint.
     */
    private ValueConstraint current;
    /**
     * The name of the corpus the constraint belongs to.
     */
    private String corpusName;
    // The initial name of the constraint.
    private String inputVCName;
    // True if an existing constraint is edited.
    private boolean editMode;

    /**
     * The constructor of the entity.
     *
     * @param constraint JavaBean -- the edited constraint.
     */
    ValueConstraintsEditor(ValueConstraint constraint) {
        // Passing true makes the dialog modal, so showDialog blocks in setVisible until dispose is
        // called.
        super(ClarkEditor.clarkFrame, "Constraint Editor", true);
        if (constraint == null) {
            editMode = false;
            // New constraint: there is no prior name, and the corpus name must come from
            // setCorpusName.
            current =
                    new ValueConstraint();
        } else {
            editMode = true;
            // Edit mode works on the clone, so the constraint passed in is not changed by this
            // dialog's setters; callers get the edited copy from getConstraint.
            current = constraint.cloneConstraint();
        }
        JPanel all = new JPanel(new BorderLayout());
        JTabbedPane tabbed = new JTabbedPane();
        JPanel tabPanel = initGeneralPanel();
        JPanel tabPanel2 = initOptionsPanel();
        JPanel tabPanel3 = initTargetsPanel();
        JPanel tabPanel4 = initSourcePanel();
        JPanel tabPanel5 = initAdvancedPanel();
        tabbed.add("General", tabPanel);
        tabbed.add("Options", tabPanel2);
        tabbed.add("Target", tabPanel3);
        tabbed.add("Source", tabPanel4);
        tabbed.add("Advanced", tabPanel5);
        // Switching tabs calls stateChanged, which refreshes the summary so that text typed in the
        // Target and Source tabs shows up there.
        tabbed.addChangeListener(this);
        // The summary panel is built after every tab because refreshInfoPanel reads targetXPath,
        // sourceExpr, useTokenizer and tokenizerSel, which would still be null before the tab
        // builders run.
        all.add(initInfoPanel(), BorderLayout.NORTH);
        all.add(tabbed, BorderLayout.CENTER);
        JPanel forButtons = new JPanel();
        JButton okButton = new JButton("OK");
        // As the default button, OK also fires when Enter is pressed anywhere in the dialog, which
        // goes through the same dumpEditor validation.
        this.getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(this);
        forButtons.add(okButton);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(this);
        forButtons.add(cancelButton);
        all.add(forButtons, BorderLayout.SOUTH);
        // updateDialogs runs last because it touches controls from the Options, Target and
        // Advanced tabs, and it overrides the enabled states those builders set.
        updateDialogs(current.getConstraintType());
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.getContentPane().add(all);
        this.pack();
        // Width is capped at 500 pixels after pack, and the packed height is kept.
        if (this.getWidth() > 500) {
            this.setSize(500, this.getHeight());
        }
        // check if the loaded constraint's tokenizer/filter are in the sys. now
        String warning = "";
        // An empty tokenizer name stands for the "(DTD Tokenizer)" entry and is not looked up;
        // only a non-empty name that the registry no longer knows triggers a warning.
        if (current.getTokenizer() != null && current.getTokenizer().length() > 0) {
            if (ClarkEditor.MEMORY.getTokenizer(current.getTokenizer()) == null) {
                warning = warning + "Tokenizer '" + current.getTokenizer() + "' for constraint '" +
                        current.getName() + "' is not found in the system.\n" +
                        "The new tokenizer is set to '(DTD Tokenizer)'!\n";
            }
        }
        // The filter check mirrors the tokenizer check, and both messages are joined into a single
        // warning dialog.
        if (current.getFilter() != null && current.getFilter().length() > 0) {
            if (ClarkEditor.MEMORY.getFilter(current.getFilter()) == null) {
                warning = warning + "Filter '" + current.getFilter() + "' for constraint '" +
                        current.getName() + "' is not found in the system.\n" +
                        "The filtering is disabled!";
            }
        }
        if (warning.length() > 0) {
            javax.swing.JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                    warning,
                    "Missing Entries",
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Sets the name of the corpus.
     */

    public void setCorpusName(String corpusName) {
        // The constructor's initGeneralPanel copies the corpus name from the constraint in edit
        // mode, so calling this afterwards overrides that value; dumpEditor uses it for the
        // duplicate-name check.
        this.corpusName = corpusName;
    }

    /**
     * First tab panel for the constraint general features.
     */

    private JPanel initGeneralPanel() {
        JPanel all = new JPanel(new BorderLayout());
        all.setBorder(BorderFactory.createTitledBorder("Constraint Info"));
        // The captions and inputs grids are both four rows, with an empty label in row three of
        // each to keep the type selector aligned with its caption.
        JPanel captions = new JPanel(new GridLayout(4, 1, 5, 5));
        JLabel lab = new JLabel("Constraint name: ");
        lab.setForeground(Color.red);
        captions.add(lab);
        captions.add(new JLabel("Constraint description: "));
        captions.add(new JLabel());
        lab = new JLabel("Type of constraint: ");
        lab.setForeground(Color.red);
        captions.add(lab);
        JPanel inputs = new JPanel(new GridLayout(4, 1, 5, 5));
        // Stores the starting name so that dumpEditor skips the duplicate check when the name is
        // left unchanged.
        inputVCName = current.getName();
        if (editMode) {
            corpusName = current.getCorpusName();
        }
        name = new ClarkTextField(current.getName());
        inputs.add(name);
        description = new ClarkTextField(current.getDescription());
        inputs.add(description);
        inputs.add(new JLabel());
        cType = new JComboBox();
        // Combo order is type 1, 4, 2, 8; actionPerformed maps the selected index back with the
        // same order, so both places must change together.
        cType.addItem(ValueConstraint.getTypeText(1));
        cType.addItem(ValueConstraint.getTypeText(4));
        cType.addItem(ValueConstraint.getTypeText(2));
        cType.addItem(ValueConstraint.getTypeText(8));
        cType.setSelectedItem(current.getTypeText(current.getConstraintType()));
        cType.addActionListener(this);
        JPanel pane = new JPanel(new BorderLayout());
        pane.add(cType, BorderLayout.WEST);
        inputs.add(pane);
        JPanel fourthPanel = new JPanel(new BorderLayout());
        fourthPanel.add(captions, BorderLayout.WEST);
        fourthPanel.add(inputs, BorderLayout.CENTER);
        all.add(fourthPanel, BorderLayout.NORTH);
        return all;
    }

    /**
     * The 'Options' panel for the modality of the constraint.
     */

    private JPanel initOptionsPanel() {
        JPanel all = new JPanel(new BorderLayout());
        all.setBorder(BorderFactory.createTitledBorder("Constraint Options"));
        JPanel opts = new JPanel(new FlowLayout(FlowLayout.LEFT));
        opts.setBorder(BorderFactory.createTitledBorder("Application Mode"));
        JPanel modeBox = new JPanel(new GridLayout(2, 1, 0, 0));
        ButtonGroup group = new ButtonGroup();
        // A mode of 200 preselects Validation and 201 preselects Insertion; any other value leaves
        // both radios unselected.
        short mode = current.getExecMode();
        validationMode = new JRadioButton("Validation Mode", mode == 200);
        validationMode.addActionListener(this);
        group.add(validationMode);
        modeBox.add(validationMode);
        insertionMode = new JRadioButton("Insertion Mode", mode == 201);
        insertionMode.addActionListener(this);
        group.add(insertionMode);
        modeBox.add(insertionMode);
        JPanel insPanel = new JPanel(new GridLayout(2, 1, 0, 0));
        insPanel.add(new JLabel());
        JPanel infoPan = new JPanel();
        infoPan.add(new JLabel("Position: "));
        insertPosField = new ClarkTextField(4);
        // Only positive stored positions are shown; the -1 that dumpEditor writes for a blank
        // field displays as an empty box.
        if (current.insPos > 0) {
            insertPosField.setText(current.insPos + "");
        }
        infoPan.add(insertPosField);
        infoPan.add(new JLabel(" Separator: "));
        insertSepField = new ClarkTextField(4);
        insertSepField.setText(current.sep);
        infoPan.add(insertSepField);
        insPanel.add(infoPan);
        opts.add(modeBox);
        opts.add(insPanel);
        // The 4x2 grid is filled row by row, and the empty labels are placeholders that keep each
        // checkbox in its intended cell.
        JPanel actions = new JPanel(new GridLayout(4, 2, 0, 0));
        this.showBeforeBox = new JCheckBox("Show status before", current.showBefore);
        showBeforeBox.setMargin(new Insets(0, 0, 0, 0));
        showBeforeBox.addActionListener(this);
        actions.add(showBeforeBox);
        this.singleChoiceBox = new JCheckBox("Restrict to a single choice run", current.runsInSingleMode());
        actions.add(singleChoiceBox);
        this.showAfterBox = new JCheckBox("Show status after", current.showAfter);
        showAfterBox.setMargin(new Insets(0, 0, 0, 0));
        showAfterBox.addActionListener(this);
        actions.add(showAfterBox);
        actions.add(new JLabel());
        skipIntersect = new JCheckBox("Disable Intersection Checking !!!", current.skipIntersectCheck);
        skipIntersect.setMargin(new Insets(0, 0, 0, 0));
        if (skipIntersect.isSelected()) {
            skipIntersect.setForeground(Color.red);
        }
        skipIntersect.addActionListener(this);
        actions.add(skipIntersect);
        actions.add(new JLabel());
        // A saveCounter of -1 means no save prompt, so the checkbox, the field's editability and
        // its grey or white background all follow from that one value.
        boolean usesAlarm = (current.saveCounter != -1);
        setPromptBox = new JCheckBox("Prompt for save on each:", usesAlarm);
        setPromptBox.setMargin(new Insets(0, 0, 0, 0));
        setPromptBox.addActionListener(this);
        timeCounter = new JTextField(6);
        if (usesAlarm) {
            timeCounter.setText(current.saveCounter + "");
        }
        timeCounter.setEditable(usesAlarm);
        timeCounter.setBackground((usesAlarm) ? Color.white : Color.lightGray);
        JPanel counter = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        counter.add(setPromptBox);
        actions.add(counter);
        JPanel counter2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        counter2.add(timeCounter);
        counter2.add(new JLabel(" applications of constraint"));
        actions.add(counter2);
        all.add(opts, BorderLayout.NORTH);
        all.add(actions, BorderLayout.SOUTH);
        return all;
    }

    /**
     * The 'Target' panel with the target attribute for a given element.
     */

    private JPanel initTargetsPanel() {
        JPanel all = new JPanel(new BorderLayout());
        all.setBorder(BorderFactory.createTitledBorder("Target Nodes"));
        JPanel struct = new JPanel(new GridLayout(2, 1, 5, 5));
        // Panel with the target attribute name
        JPanel attrsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        attrsPanel.add(new JLabel("Target Attribute:"));
        targetAttr = new ClarkTextField(15);
        if (current.getTargetAttr() != null) {
            targetAttr.setText(current.getTargetAttr());
        }
        // Only type 8 uses a target attribute; updateDialogs later recomputes this enabled state.
        targetAttr.setEnabled(current.getConstraintType() == 8);
        attrsPanel.add(targetAttr);
        JPanel toRight = new JPanel(new GridLayout(2, 1, 3, 3));
        toRight.add(new JLabel("Target XPath:"));
        targetXPath = new ClarkTextField(current.getTargetXPath());
        targetXPath.enableXPathAware(true);
        toRight.add(targetXPath);
        struct.add(toRight);
        struct.add(attrsPanel);
        all.add(struct, BorderLayout.NORTH);
        return all;
    }

    /**
     * The 'Source' tab panel with the insertion source.
     */

    private JPanel initSourcePanel() {
        JPanel all = new JPanel(new BorderLayout());
        all.setBorder(BorderFactory.createTitledBorder("Constraint Source"));
        JPanel north = new JPanel(new GridLayout(2, 1, 3, 3));
        JLabel lab2 = new JLabel("XPath/XML:");
        lab2.setForeground(Color.red);
        north.add(lab2);
        sourceExpr = new ClarkTextField(current.getSourceExpr());
        sourceExpr.enableXPathAware(true);
        north.add(sourceExpr);
        // The 3x2 grid places Local Document and a blank on row one, External Document and its
        // path picker on row two, and XML Mark-up on row three.
        sourceTypePanel = new JPanel(new GridLayout(3, 2, 3, 3));
        sourceTypePanel.setBorder(BorderFactory.createTitledBorder("Source Type"));
        ButtonGroup group = new ButtonGroup();
        int sourceType = current.getSourceType();
        JRadioButton srcType1 = new JRadioButton("Local Document", sourceType == 100);
        srcType1.addActionListener(this);
        group.add(srcType1);
        sourceTypePanel.add(srcType1);
        sourceTypePanel.add(new JLabel());
        JRadioButton srcType2 = new JRadioButton("External Document", sourceType == 101);
        srcType2.addActionListener(this);
        group.add(srcType2);
        sourceTypePanel.add(srcType2);
        JPanel butPanel = new JPanel(new BorderLayout(3, 3));
        // The external path field is read-only and is filled only by the Select button; it is
        // enabled only while the source type is 101.
        externalDocField = new JTextField(" ");
        externalDocField.setBackground(Color.white);
        externalDocField.setEditable(false);
        if (current.getCorpusAndExternalDoc() != null) {
            externalDocField.setText(current.getCorpusAndExternalDoc());
        }
        extSrcDocChange = new JButton("Select");
        extSrcDocChange.setActionCommand("SelectExternalSource");
        extSrcDocChange.addActionListener(this);
        butPanel.add(externalDocField, BorderLayout.CENTER);
        butPanel.add(extSrcDocChange, BorderLayout.EAST);
        externalDocField.setEnabled(sourceType == 101);
        extSrcDocChange.setEnabled(sourceType == 101);
        sourceTypePanel.add(butPanel);
        JRadioButton srcType3 = new JRadioButton("XML Mark-up", sourceType == 102);
        srcType3.addActionListener(this);
        group.add(srcType3);
        sourceTypePanel.add(srcType3);
        all.add(north, BorderLayout.NORTH);
        all.add(sourceTypePanel, BorderLayout.SOUTH);
        return all;
    }

    /**
     * The 'Advanced' panel that comprises the templates/tokenizer &
     * filter/help definitions.
     */

    private JPanel initAdvancedPanel() {
        JPanel all = new JPanel(new BorderLayout());
        all.setBorder(BorderFactory.createTitledBorder("Advanced Options"));
        JPanel center = new JPanel(new BorderLayout());
        JPanel tokFilPanel = new JPanel(new GridLayout(6, 1, 3, 3));
        tokFilPanel.setBorder(BorderFactory.createTitledBorder("Text Processing"));
        // Tokenizer state has three values: null means no tokenizer, an empty string means the
        // "(DTD Tokenizer)" entry at index 0, and anything else names a registered tokenizer.
        boolean usesTokenizer = (current.getTokenizer() != null);
        useTokenizer = new JCheckBox("Set a Tokenizer", usesTokenizer);
        useTokenizer.setEnabled(current.getConstraintType() != 1);
        useTokenizer.addActionListener(this);
        tokenizerSel = new JComboBox();
        tokenizerSel.setEditable(false);
        tokenizerSel.addItem("(DTD Tokenizer)");
        Enumeration tokEnum = ClarkEditor.MEMORY.getTokenizersNames();
        while (tokEnum.hasMoreElements()) {
            tokenizerSel.addItem(tokEnum.nextElement());
        }
        if (usesTokenizer) {
            if (current.getTokenizer().equals("")) {
                tokenizerSel.setSelectedIndex(0);
            } else {
                // If the stored name is not in the list, setSelectedItem leaves the selection
                // unchanged, which matches the constructor's warning about falling back to the DTD
                // tokenizer.
                tokenizerSel.setSelectedItem(current.getTokenizer());
            }
        }
        tokenizerSel.setEnabled(usesTokenizer);
        boolean usesFilter = (current.getFilter() != null);
        useFilter = new JCheckBox("Use Filter", usesFilter);
        useFilter.setEnabled(current.getConstraintType() != 1);
        useFilter.addActionListener(this);
        filterSel = new JComboBox();
        filterSel.setEditable(false);
        filterSel.setEnabled(usesFilter);
        // Unlike the tokenizer list, the filter list has no placeholder entry, so every item is a
        // registered filter name.
        Enumeration fEnum = ClarkEditor.MEMORY.getFiltersNames();
        while (fEnum.hasMoreElements()) {
            filterSel.addItem(fEnum.nextElement());
        }
        if (usesFilter) {
            filterSel.setSelectedItem(current.getFilter());
        }
        // A non-null corpusAndHelpDoc both checks the box and fills the path field.
        boolean usesHelp = (current.corpusAndHelpDoc != null);
        useHelp = new JCheckBox("Set Help Document", usesHelp);
        useHelp.addActionListener(this);
        JPanel helpPanel = new JPanel(new BorderLayout(3, 3));
        helpDocField = new JTextField(15);
        helpDocField.setEditable(false);
        helpDocField.setBackground(Color.white);
        if (usesHelp) {
            helpDocField.setText(current.corpusAndHelpDoc);
        }
        helpDocField.setEnabled(usesHelp);
        helpDocChange = new JButton("Select");
        helpDocChange.setMargin(new Insets(3, 0, 3, 0));
        helpDocChange.setEnabled(usesHelp);
        helpDocChange.addActionListener(this);
        helpDocChange.setActionCommand("SelectHelpDoc");
        helpPanel.add(helpDocField, BorderLayout.CENTER);
        helpPanel.add(helpDocChange, BorderLayout.EAST);
        tokFilPanel.add(useTokenizer);
        tokFilPanel.add(tokenizerSel);
        tokFilPanel.add(useFilter);
        tokFilPanel.add(filterSel);
        tokFilPanel.add(useHelp);
        tokFilPanel.add(helpPanel);
        tokFilPanel.setPreferredSize(new Dimension(200, 150));
        center.add(tokFilPanel, BorderLayout.WEST);
        // Templates panel
        JPanel templates = new JPanel(new BorderLayout());
        templates.setBorder(BorderFactory.createTitledBorder("Templates"));
        useTemplates = new JCheckBox("Enable Templates", current.isUsingTemplates());
        useTemplates.addActionListener(this);
        templates.add(useTemplates, BorderLayout.NORTH);
        // The list shows current's templates; after every add, edit or remove, actionPerformed
        // reloads it with setListData.
        templList = new JList(current.getTemplates());
        templList.setEnabled(current.isUsingTemplates());
        templList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        templList.setFont(ClarkEditor.SYSINFO.getFieldFont());
        JScrollPane templScrollPane = new JScrollPane(templList);
        templates.add(templScrollPane, BorderLayout.CENTER);
        JPanel western = new JPanel(new GridLayout(5, 1, 3, 3));
        western.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        JButton button;
        // The labels "Add", "Edit" and "Remove" are also the action commands that actionPerformed
        // matches on.
        button = new JButton("Add");
        button.addActionListener(this);
        western.add(button);
        button = new JButton("Edit");
        button.addActionListener(this);
        western.add(button);
        button = new JButton("Remove");
        button.addActionListener(this);
        western.add(button);
        templates.add(western, BorderLayout.EAST);
        center.add(templates, BorderLayout.CENTER);
        all.add(center, BorderLayout.NORTH);
        return all;
    }

    /**
     * Method shows the dialog and returns the resulted state.
     */

    public boolean showDialog() {
        // Because the dialog is modal, setVisible returns only after dispose; update becomes true
        // only on the OK path once dumpEditor succeeds, so Cancel and closing the window return
        // false.
        this.setLocationRelativeTo(ClarkEditor.clarkFrame);
        super.setVisible(true);
        return update;
    }

    /**
     * Returns the edited constraint objects after the dialog was ok-ed.
     */

    public ValueConstraint getConstraint() {
        // Returns the working object, which is the clone in edit mode; it may already hold changes
        // made by the tab controls even when showDialog returned false.
        return current;
    }

    /**
     * Called when the OK button is pressed.
     */

    private boolean dumpEditor() {
        // Checks run in tab order and write into current as they pass, so if a later check fails,
        // the earlier fields are already updated while update stays false.
        String inputName = name.getText().trim();
        if (inputName.length() == 0) {
            JOptionPane.showMessageDialog(this, "Incorrect constraint name!", null, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // The name counts as taken only if it differs from the starting name and the constraint
        // manager reports it as available for this corpus.
        if (!inputVCName.equals(inputName)
                && ConstraintDocumentManager.getManager().isAvailable(corpusName, inputName)) {
            JOptionPane.showMessageDialog(this, "Please enter a new name for the constraint: " + inputName,
                    "Constraint Name Already In Use!", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        current.setName(inputName);
        // Rule source expression
        String rule = sourceExpr.getText().trim();
        // An empty source can be kept if the user confirms; a non-empty one must pass
        // ConstraintUtils.validateSource for the current source type, otherwise OK is refused
        // without any prompt here.
        if (rule.length() == 0) {
            if (!proceedWithError("A non-empty source expression required!")) {
                return false;
            }
        } else {
            if (!ConstraintUtils.validateSource(rule,
                    current.getSourceType(), "")) {
                return false;
            }
        }
        current.setSourceExpr(rule);
        // Target XPath and the target attribute
        if (current.getConstraintType() == 8) {
            String attrText = targetAttr.getText();
            if ((attrText == null || attrText.trim().length() == 0)
                    && !proceedWithError("No target attribute defined!")) {
                return false;
            }
            // Any result from testTagname other than -1 is treated as an invalid attribute name,
            // and the user may still confirm to keep it.
            if (Validator.testTagname(attrText) != -1
                    && !proceedWithError("Invalid target attribute name: '" + attrText + "'!")) {
                return false;
            }
            current.setTargetAttr(attrText);
        }
        String target = targetXPath.getText().trim();
        try {// check that the target XPath parses and returns a node-set
            // The target must compile and yield a node-set; a non-node-set result is turned into a
            // ParseException so that both failures share the same confirm prompt.
            if (!MainXPath.compile(target).checkNodeListResult()) {
                throw new ParseException("Expression does not return a node-set!");
            }
        } catch (ParseException pe) {
            if (!proceedWithError("Unable to parse the Target XPath expression!!\n"
                    + pe.getMessage())) {
                return false;
            }
        }
        current.setTargetXPath(target);
        // Description
        current.setDescription(description.getText());
        // Tokenizer
        String token = null;
        if (useTokenizer.isSelected()) {
            // This reverses the Advanced panel mapping: index 0 gives the empty-string tokenizer,
            // another index gives its name, and an unchecked box gives null.
            if (tokenizerSel.getSelectedIndex() == 0) {
                token = "";
            } else {
                token = (String) tokenizerSel.getSelectedItem();
            }
        }
        current.setTokenizer(token);
        // Filter
        String filterName = null;
        if (useFilter.isSelected()) {
            filterName = (String) filterSel.getSelectedItem();
        }
        current.setFilter(filterName);
        // Help document
        if (useHelp.isSelected() && helpDocField.getText() != null
                && helpDocField.getText().trim().length() > 0) {
            // A help path is kept only when the box is checked and the field is not blank;
            // otherwise the constraint's help document is cleared.
            current.corpusAndHelpDoc = helpDocField.getText();
        } else {
            current.corpusAndHelpDoc = null;
        }
        // Save prompt counter
        if (setPromptBox.isSelected()) {
            String number = timeCounter.getText();
            String errorMessage = null;
            // For example, "5" sets saveCounter to 5, "0" or "-3" is rejected as not positive, and
            // "abc" fails parsing; each case shows a message and cancels OK.
            if (number == null || number.trim().length() <= 0) {
                errorMessage = "No input in field \"Prompt for save on each ... \"";
            } else {
                try {
                    int count = Integer.parseInt(number);
                    if (count > 0) {
                        current.saveCounter = count;
                    } else {
                        errorMessage = "A positive number expected in field \"Prompt for save on each ... times\"!";
                    }
                } catch (NumberFormatException nfe) {
                    errorMessage = "Incorrect number in field \"Prompt for save on each ...\" !";
                }
            }
            if (errorMessage != null) {
                JOptionPane.showMessageDialog(this, errorMessage);
                return false;
            }
        }
        current.showBefore = showBeforeBox.isSelected();
        current.showAfter = showAfterBox.isSelected();
        current.setRunsInSingleMode(singleChoiceBox.isSelected());
        // Insertion mode
        current.sep = insertSepField.getText();
        try {
            // Blank stores -1, "0" is raised to 1, "3" stores 3, and "-2" throws with "Expected
            // positive number (-2)!"; a non-numeric entry reaches the same catch through
            // NumberFormatException.
            String positionField = insertPosField.getText().trim();
            if (positionField.length() > 0) {
                int newPos = Integer.parseInt(positionField);
                if (newPos < 0) {
                    throw new Exception("Expected positive number (" + newPos + ")!");
                }
                if (newPos == 0) {
                    newPos++; // zero == one
                }
                current.insPos = newPos;
            } else {
                current.insPos = -1;
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Invalid insertion position:\n" + e.getMessage(),
                    "Invalid Number", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // External source document
        if (current.getSourceType() == 101) {
            // The path is copied only for source type 101, so the external document stored for
            // other types stays as it was.
            current.setCorpusAndExternalDoc(externalDocField.getText());
        }
        if (current.getSourceType() == 101
                && (current.getCorpusAndExternalDoc() == null
                || current.getCorpusAndExternalDoc().length() == 0)) {
            if (!proceedWithError("No external source document selected!")) {
                return false;
            }
            // If the user accepts a missing external document, the constraint falls back to source
            // type 100.
            current.setSourceType(100);
        }
        return true;
    }

    /**
     * Method pops up the warning dialog based on the passed error message
     * and returns a flag if the user wants to proceed.
     */

    private boolean proceedWithError(String message) {
        // Returns true only for OK; Cancel or closing the dialog counts as not proceeding.
        return JOptionPane.showConfirmDialog(this, message + "\nProceed anyway?",
                "Invalid Data", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }

    // Handling the action events

    public void actionPerformed(ActionEvent e) {
        // The source check singles out the type selector; the tokenizer and filter combos have no
        // listener, so they never reach this method.
        if (e.getActionCommand().equals("comboBoxChanged")
                && e.getSource() == cType) {// change the constraint type
            int newType;
            // Index-to-type mapping follows the combo's item order: index 0 gives 1, index 1 gives
            // 4, index 2 gives 2, and index 3 gives 8.
            switch (cType.getSelectedIndex()) {
                case 0:
                    newType = 1;
                    break;
                case 1:
                    newType = 4;
                    break;
                case 2:
                    newType = 2;
                    break;
                default:
                    newType = 8;
                    break;
            }
            // The type is written to current before updateDialogs, because updateDialogs may also
            // read and write current's target attribute and exec mode.
            current.setConstraintType(newType);
            updateDialogs(newType);
            refreshInfoPanel();
        } else if (e.getActionCommand().equals("OK")) {
            // If validation fails, the dialog stays open with update still false, so the user can
            // correct the input.
            if (!dumpEditor()) {
                return;
            }
            update = true;
            this.dispose();
        } else if (e.getActionCommand().equals("Cancel")) {
            this.dispose();
        } else if (e.getActionCommand().equals("Validation Mode")) {
            current.setExecMode((short) 200);
            refreshInfoPanel();
        } else if (e.getActionCommand().equals("Insertion Mode")) {
            current.setExecMode((short) 201);
            refreshInfoPanel();
        } else if (e.getActionCommand().equals("Add")) {// adding the template
            ClarkDialog adder = new ClarkDialog(this, "New Template");
            String newTemp = adder.showDialog("Please type the template:", null);
            // Blank or cancelled input is ignored; the template is validated before trimming and
            // stored trimmed.
            if (newTemp != null && newTemp.trim().length() != 0) {
                String message;
                if ((message = isValidTemplate(newTemp)) != null) {
                    JOptionPane.showMessageDialog(this, "Incorrect template!\n" + message);
                    return;
                }
                current.addTemplate(newTemp.trim());
                templList.setListData(current.getTemplates());
            }
        } else if (e.getActionCommand().equals("Edit")) {// edit value
            // Nothing happens without a selection; the selected entry preloads the edit dialog,
            // and the index tells addTemplate which slot to use.
            int selectedIndex = templList.getSelectedIndex();
            if (selectedIndex == -1) {
                return;
            }
            ClarkDialog adder = new ClarkDialog(this, "Edit Template");
            String target = adder.showDialog("Please edit the template:",
                    (String) templList.getSelectedValue());
            if (target != null && target.trim().length() != 0) {
                String message;
                if ((message = isValidTemplate(target)) != null) {
                    JOptionPane.showMessageDialog(this, "Incorrect template!\n" + message);
                    return;
                }
                current.addTemplate(target.trim(), selectedIndex); // replacing value
                templList.setListData(current.getTemplates());
            }
        } else if (e.getActionCommand().equals("Remove")) {// remove templ
            int selected = templList.getSelectedIndex();
            if (selected == -1) {
                return;
            }
            // Removal is by index in current's template list, which stays in step with the JList
            // because the list is reloaded after every change.
            current.removeTemplate(selected);
            templList.setListData(current.getTemplates());
        } else if (e.getActionCommand().equals("Prompt for save on each:")) {
            if (setPromptBox.isSelected()) {
                timeCounter.setEditable(true);
                timeCounter.setBackground(Color.white);
            } else {
                timeCounter.setEditable(false);
                timeCounter.setBackground(Color.lightGray);
            }
        } else if (e.getActionCommand().equals("Use Filter")) {
            filterSel.setEnabled(useFilter.isSelected());
        } else if (e.getActionCommand().equals("Set Help Document")) {
            helpDocField.setEnabled(useHelp.isSelected());
            helpDocChange.setEnabled(useHelp.isSelected());
        } else if (e.getActionCommand().equals("Set a Tokenizer")) {
            // The summary is refreshed because its tokenizer line depends on this checkbox.
            tokenizerSel.setEnabled(useTokenizer.isSelected());
            refreshInfoPanel();
        } else if (e.getActionCommand().equals("Local Document")) {
            // Source type changes are written to current immediately, and only External Document
            // (101) enables the path field and its Select button.
            current.setSourceType(100);
            externalDocField.setEnabled(false);
            extSrcDocChange.setEnabled(false);
        } else if (e.getActionCommand().equals("External Document")) {
            current.setSourceType(101);
            externalDocField.setEnabled(true);
            extSrcDocChange.setEnabled(true);
        } else if (e.getActionCommand().equals("XML Mark-up")) {
            current.setSourceType(102);
            externalDocField.setEnabled(false);
            extSrcDocChange.setEnabled(false);
        } else if (e.getActionCommand().equals("Enable Templates")) {
            boolean selected = useTemplates.isSelected();
            current.setUsingTemplates(selected);
            templList.setEnabled(selected);
        } else if (e.getActionCommand().equals("Disable Intersection Checking !!!")) {
            boolean selected = skipIntersect.isSelected();
            if (selected) {
                skipIntersect.setForeground(Color.red);
            } else {
                skipIntersect.setForeground(Color.black);
            }
            // The red label warns visibly while intersection checking is switched off, and the
            // flag goes to current right away.
            current.skipIntersectCheck = selected;
        } else if (e.getActionCommand().equals("SelectExternalSource")
                || e.getActionCommand().equals("SelectHelpDoc")) {
            // One file manager dialog serves both Select buttons; null means nothing was chosen,
            // and otherwise only the first chosen document is used.
            FileManagerDialog fm =
                    new FileManagerDialog(DocumentUtils.SELECT_DIALOG, MDefs.DIALOG_DOCUMENT_MANAGER);
            fm.setVisible(true);
            String[] docs = fm.getChosenDocs();
            if (docs == null) {
                return;
            }
            if (e.getActionCommand().equals("SelectHelpDoc")) {
                helpDocField.setText(docs[0]);
            } else {
                externalDocField.setText(docs[0]);
            }
        }
    }

    /**
     * Sets up the dialogs for the current type of constraints.
     */

    private void updateDialogs(int type) {
        // Each flag starts true and is switched off per type: type 1 disables text processing and
        // the attribute, type 2 disables the attribute, type 4 disables the show-status boxes, the
        // attribute and insertion mode, and every other type keeps everything.
        boolean actions, text, attrEditor, insertion;
        actions = text = attrEditor = insertion = true;
        switch (type) {
            case 1:
                text = attrEditor = false;
                break;
            case 2:
                attrEditor = false;
                break;
            case 4:
                actions = attrEditor = insertion = false;
                break;
            default:
                break;
        }
        // disable/enable various options
        showBeforeBox.setEnabled(actions);
        showAfterBox.setEnabled(actions);
        useTokenizer.setEnabled(text);
        // The combos are enabled only when the type allows text processing and their checkbox is
        // ticked, so an earlier tick is respected when switching back to an allowed type.
        tokenizerSel.setEnabled(text && useTokenizer.isSelected());
        useFilter.setEnabled(text);
        filterSel.setEnabled(text && useFilter.isSelected());
        targetAttr.setEnabled(attrEditor);
        // When the type allows a target attribute, the value stored in the constraint wins. If it
        // has none, non-blank text in the field is copied into the constraint (trimmed) and the
        // field then shows the stored value.
        if (attrEditor) {
            if (current.getTargetAttr() != null) {
                targetAttr.setText(current.getTargetAttr());
            } else { // keep the typed value, then show it in the field
                String nuText = targetAttr.getText();
                if (nuText != null && nuText.trim().length() > 0) {
                    current.setTargetAttr(nuText.trim());
                }
                targetAttr.setText(current.getTargetAttr() == null ? "" : current.getTargetAttr());
            }
        }
        insertionMode.setEnabled(insertion);
        // Types that cannot insert are forced back to mode 200 and the Validation radio is checked
        // so the display matches; callers refresh the summary themselves.
        if (!insertion) {
            current.setExecMode((short) 200); // force the validation mode
            validationMode.setSelected(true);
        }
    }

    /**
     * Checks the template by compiling it.
     * Returns null if no problem is detected or a ready-to-show message if
     * the error does occur.
     */
    private String isValidTemplate(String tmpl) {
        try {
            // A template is valid if building a CharFDA from it throws nothing; any exception's
            // message becomes the text shown after "Incorrect template!".
            new CharFDA(tmpl, "EMPTY",
                    TripleFSAEngine.se, false);
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Initializes the JPanel used in the 'Summary' part of the
     * dialog -- with the relevant labels.
     */
    private JPanel initInfoPanel() {
        JPanel all = new JPanel();
        all.setLayout(new BoxLayout(all, BoxLayout.X_AXIS));
        all.setBorder(BorderFactory.createTitledBorder("Summary"));
        // Two three-row caption/value pairs: lab1 holds type, mode and target attribute, and lab2
        // holds target, source and tokenizer.
        JPanel names = new JPanel(new GridLayout(3, 1));
        names.add(new JLabel("Type:  "));
        names.add(new JLabel("Mode:  "));
        names.add(new JLabel("Target Attr:"));
        all.add(names);
        JPanel values1 = new JPanel(new GridLayout(3, 1));
        for (int i = 0; i < 3; i++) {
            lab1[i] = new JLabel();
            lab1[i].setForeground(Color.blue);
            values1.add(lab1[i]);
        }
        all.add(values1);
        names = new JPanel(new GridLayout(3, 1));
        names.add(new JLabel("  Target: "));
        names.add(new JLabel("  Source: "));
        names.add(new JLabel("  Tokenizer: "));
        all.add(names);
        JPanel values2 = new JPanel(new GridLayout(3, 1));
        for (int i = 0; i < 3; i++) {
            lab2[i] = new JLabel();
            lab2[i].setForeground(Color.blue);
            values2.add(lab2[i]);
        }
        all.add(values2);
        // Fills the labels at once, which works only because the constructor has already created
        // every control this reads.
        refreshInfoPanel();
        return all;
    }

    /**
     * Refreshes data in the info panel from the current object.
     */

    private void refreshInfoPanel() {
        // The mode shows "Validation" only for 200; every other value is shown as "Insertion".
        lab1[0].setText(current.getTypeText(current.getConstraintType()));
        if (current.getExecMode() == 200) {
            lab1[1].setText("Validation");
        } else {
            lab1[1].setText("Insertion");
        }
        // The attribute line shows the value stored in current, and only for type 8; other types
        // show "n/a".
        if (current.getConstraintType() == 8) {
            lab1[2].setText(current.getTargetAttr());
        } else {
            lab1[2].setText("n/a");
        }
        // Target and source are read from the text fields, not from current, so the summary shows
        // uncommitted text as of the last refresh.
        lab2[0].setText(targetXPath.getText());
        lab2[1].setText(sourceExpr.getText());
        // The tokenizer line is shown only when the type is not 1 and the checkbox is ticked,
        // giving the selected entry's label, such as "(DTD Tokenizer)".
        if (current.getConstraintType() != 1
                && useTokenizer.isSelected()) {
            lab2[2].setText((String) tokenizerSel.getSelectedItem());
        } else {
            lab2[2].setText("n/a");
        }
    }

    /**
     * Fired by the tabbed pane on each tab switch; it is the only refresh that picks up newly
     * typed target and source text.
     */
    public void stateChanged(ChangeEvent e) {
        refreshInfoPanel();
    }
}
