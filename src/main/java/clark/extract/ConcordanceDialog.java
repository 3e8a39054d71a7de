/*
 * Builds a Swing dialog for setting up a concordance extraction and converts its widget state to
 * and from a "concordancequery" DOM document. The widget fields are only assigned in
 * initSpecificPanel and initGrammarPanel, so generateQuery, setQuery and resetDialog need those to
 * have run first. generateQuery serialises the selected tab, grammar mode and options to XML.
 * setQuery does the reverse and returns a text of warnings about grammars, queries, tokenizers or
 * filters it cannot find. updateGrammarPanel switches which controls show in the three grammar
 * modes, and eventPerformed handles button, radio and combo actions. Change tracking combines the
 * modified flag with a snapshot of six text fields kept in lastString.
 */
package clark.extract;

import clark.common.ClarkComboBox;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.GrammarDocumentManager;
import clark.internalFiles.QueryManagerDialog;
import clark.loader.Loader;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.MDefs;
import clark.tfsa.FEDialog;
import clark.tfsa.TFSAEFTableModel;
import clark.tfsa.TFSAEditorDialog;
import clark.tfsa.TFSAIO;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.Text;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Reports DIALOG_CONCORDANCE as its tool ID and "Extract" as its approve button text.
 */
public class ConcordanceDialog extends AbstractMultiApply {
    private ClarkComboBox context;
    private ClarkComboBox search;
    private ClarkComboBox searchLeft;
    private ClarkComboBox searchRight;

    private JTextField restrictionQuery;
    private JButton restrictionQueryChoose;
    private JTextField searchQuery;
    private JButton searchQueryChoose;

    /**
     * Snapshot of six field texts in the order context, search, searchLeft, searchRight,
     * queryText, grammarChooser. setContentModified(false) takes it and isContentModified compares
     * against it.
     */
    private String[] lastString;
    /**
     * Set by mode switches and "MOD" actions, which covers checkboxes and combos that the text
     * snapshot cannot see.
     */
    private boolean modified;
    private JTabbedPane tabp;
    private JCheckBox special, pathCheck, numberCheck, sourceCheck;

    /**
     * These values index the modes array, pick the branch in updateGrammarPanel, and are stored
     * through SYSINFO as the remembered concordance mode.
     */
    static final short SIMPLE_MODE = 0;
    static final short NORMAL_MODE = 1;
    static final short QUERY_MODE = 2;

    private JRadioButton[] modes;
    //Simplified mode
    private ClarkTextField queryText;
    private JComboBox tokeChooser, filterChooser;
    private JCheckBox useNorm;

    //Normal mode
    private ClarkTextField grammarChooser;
    private JButton grammarChooserButton;
    private JButton elValues;

    private JLabel headLab1;
    private JLabel headLab2;

    private JLabel filterLab;

    /**
     * Three parallel lists (elements, XPaths, use), in the order of the TFSAEFTableModel
     * constructor and getters. Null until the Element Values button is used or setQuery finds an
     * ElValues node.
     */
    private LinkedList[] efdata;

    public ConcordanceDialog() {
        super("Concordance");
        // Empty strings let isContentModified call equals with no null check before the first
        // snapshot is taken.
        lastString = new String[6];
        lastString[0] = "";
        lastString[1] = "";
        lastString[2] = "";
        lastString[3] = "";
        lastString[4] = "";
        lastString[5] = "";
        modified = false;
    }

    /**
     * Builds a concordancequery root with an xpath child, a search child and y/n option
     * attributes. Example: on the XPath tab with search "//w" and blank left and right, the search
     * element is type="xpath" and holds only for = "//w".
     */
    public Document generateQuery() {
        Document doc = Loader.getEmptyDocument();
        Element concqu = doc.createElement("concordancequery");
        doc.appendChild(concqu);

        Element xpath = doc.createElement("xpath");
        // A blank context still produces an xpath element, just with no text node, so setQuery
        // reads it back as an empty context.
        if(context.getText().length() != 0) {
            xpath.appendChild(doc.createTextNode(context.getText()));
        }
        concqu.appendChild(xpath);

        Element search = doc.createElement("search");
        search.setAttribute("type",
                            (tabp.getSelectedIndex() == 0) ? "grammar" : "xpath");

        if(tabp.getSelectedIndex() == 0) {
            //Grammar mode
            int mode = SIMPLE_MODE;

            if(modes[NORMAL_MODE].isSelected()){
                mode = NORMAL_MODE;
            }
            else if(modes[QUERY_MODE].isSelected()){
                mode = QUERY_MODE;
            }

            Element xxx;
            switch (mode){
                case NORMAL_MODE:

                    search.setAttribute("grMode", "normal");

                    //for grammar
                    xxx = doc.createElement("grammar");
                    xxx.appendChild(doc.createTextNode(grammarChooser.getText()));
                    search.appendChild(xxx);

                    // ElValues is written only when element values exist and the element list is
                    // non-empty.
                    if(efdata != null && efdata[0].size() > 0){
                        search.appendChild(TFSAIO.convertElValuesToDOM(efdata,doc));
                    }

                    //tokenizer
                    xxx = doc.createElement("tokenizer");
                    xxx.appendChild(doc.createTextNode((String)tokeChooser.getSelectedItem()));
                    xxx.setAttribute("norm",(useNorm.isSelected())?"yes":"no");
                    search.appendChild(xxx);

                    //Filter
                    xxx = doc.createElement("filter");
                    xxx.appendChild(doc.createTextNode((String)filterChooser.getSelectedItem()));
                    search.appendChild(xxx);
                    break;
                case SIMPLE_MODE:

                    search.setAttribute("grMode", "simplified");

                    //query string
                    xxx = doc.createElement("textQuery");
                    xxx.appendChild(doc.createTextNode(queryText.getText()));
                    search.appendChild(xxx);

                    //tokenizer
                    xxx = doc.createElement("tokenizer");
                    xxx.appendChild(doc.createTextNode((String)tokeChooser.getSelectedItem()));
                    xxx.setAttribute("norm",(useNorm.isSelected())?"yes":"no");
                    search.appendChild(xxx);

                    //Filter
                    xxx = doc.createElement("filter");
                    xxx.appendChild(doc.createTextNode((String)filterChooser.getSelectedItem()));
                    search.appendChild(xxx);
                    break;

                // Each query is omitted when blank or whitespace only, but the text that is
                // written is not trimmed.
                case QUERY_MODE:
                    search.setAttribute("grMode", "queries");
                    String query = searchQuery.getText();
                    if(query != null && query.trim().length() > 0){
                        xxx = doc.createElement("sgrammar");
                        xxx.appendChild(doc.createTextNode(query));
                        search.appendChild(xxx);
                    }

                    query = restrictionQuery.getText();
                    if(query != null && query.trim().length() > 0){
                        xxx = doc.createElement("rgrammar");
                        xxx.appendChild(doc.createTextNode(query));
                        search.appendChild(xxx);
                    }
                    break;
            }
        }
        else {
            // The for element is always written (trimmed, possibly empty), while left and right
            // are added only when non-blank.
            Element xxx = doc.createElement("for");
            xxx.appendChild(doc.createTextNode(this.search.getText().trim()));
            search.appendChild(xxx);

            if(searchLeft.getText().trim().length() != 0) {
                xxx = doc.createElement("left");
                xxx.appendChild(doc.createTextNode(this.searchLeft.getText().trim()));
                search.appendChild(xxx);
            }

            if(searchRight.getText().trim().length() != 0) {
                xxx = doc.createElement("right");
                xxx.appendChild(doc.createTextNode(this.searchRight.getText().trim()));
                search.appendChild(xxx);
            }
        }

        concqu.appendChild(search);
        concqu.setAttribute("source", (sourceCheck.isSelected()) ? "y" : "n");
        concqu.setAttribute("path", (pathCheck.isSelected()) ? "y" : "n");
        concqu.setAttribute("number", (numberCheck.isSelected()) ? "y" : "n");
        // special is written only for the Grammar tab. When it is absent, setQuery reads it as
        // unchecked, because it checks the box only on "y".
        if(tabp.getSelectedIndex() == 0) {
            concqu.setAttribute("special", (special.isSelected()) ? "y" : "n");
        }
        return doc;
    }

    /**
     * Clears the text fields, fills the widgets from q, and collects one warning line per
     * unresolved reference. An empty return means nothing was reported. It ends with
     * setContentModified(false), so the loaded state becomes the baseline for change detection.
     */
    public String setQuery(Document q) {
        StringBuffer buf = new StringBuffer();
        String errorMessage;
        DocumentManager dm = DocumentManager.getManager();

        context.setText("");
        search.setText("");
        searchLeft.setText("");
        searchRight.setText("");

        restrictionQuery.setText("");
        searchQuery.setText("");

        Element root = q.getDocumentElement();
        // With no text node under xpath, the list is empty and the context stays blank.
        LinkedList ll = MainXPath.processXPath("xpath/text()", root);
        if(ll.size() != 0) {
            context.setText(((Text)ll.removeFirst()).getData());
        }
        else {
            context.setText("");
        }

        ll = MainXPath.processXPath("search", root);
        if(ll.size() != 0) {
            Element se = (Element)ll.getFirst();
            // Any type other than "grammar" selects the XPath tab.
            int x = (se.getAttribute("type").equals("grammar")) ? 0 : 1;
            tabp.setSelectedIndex(x);

            if(x == 0) {
                String mm = se.getAttribute("grMode");

                // Any grMode other than simplified or normal, for example "queries", selects
                // Queries mode.
                int mod = QUERY_MODE;

                if(mm.equalsIgnoreCase("simplified")){
                    mod= SIMPLE_MODE;
                }
                else if(mm.equalsIgnoreCase("normal")){
                    mod = NORMAL_MODE;
                }

                // setSelected on a radio button fires no ActionEvent, so updateGrammarPanel is
                // called directly to show the right controls and store the mode.
                modes[mod].setSelected(true);
                updateGrammarPanel((short)mod);

                // Every mode's fields are read whatever grMode says, so values stored for other
                // modes are restored too. readValue gives "" when an element is absent, which
                // skips the check.
                mm = readValue("rgrammar/text()",se);
                if(mm.length() > 0) {
                    restrictionQuery.setText(mm);
                    // The stored name is split into corpus and document, and that pair is looked
                    // up in the DocumentManager.
                    String[] sd = DocumentUtils.splitCorpusAndDoc(mm);
                    if(!dm.isAvailable(sd[0],sd[1])){
                        buf.append("<!> Restriction Query '"+mm+"' "+
                                "was not found in the system.\n");
                    }
                    else if(!dm.isToolQuery(sd[0],sd[1],MDefs.DIALOG_GRAMMAR)
                            && !dm.isToolQuery(sd[0],sd[1],MDefs.DIALOG_GRAMMAR)){
                        buf.append("<!> The document for a restriction query '"+mm+"' "+
                                "is not a valid Grammar query.\n");
                    }
                }

                // Same lookup as for the restriction query. A name that is missing or not a
                // grammar tool query is still kept in the field, and only a warning is added.
                mm = readValue("sgrammar/text()",se);
                if(mm.length() > 0) {
                    searchQuery.setText(mm);
                    String[] sd = DocumentUtils.splitCorpusAndDoc(mm);

                    if(!dm.isAvailable(sd[0],sd[1])){
                        buf.append("<!> Search Query '"+mm+"' "+
                                "was not found in the system.\n");
                    }
                    else if(!dm.isToolQuery(sd[0],sd[1],MDefs.DIALOG_GRAMMAR)){
                        buf.append("<!> The document for a search query '"+mm+"' "+
                                "is not a valid Grammar query.\n");
                    }
                }

                // Set unconditionally, so a document without textQuery clears the simplified query
                // string.
                queryText.setText(readValue("textQuery/text()",se));

                //Tokenizer
                mm = readValue("tokenizer/text()",se);
                // MixedWord is preselected because setSelectedItem on a non-editable JComboBox
                // ignores an item not in its list. An unknown stored tokenizer therefore leaves
                // MixedWord selected, as the warning says. "[DTDTokenizer]" is a built-in entry,
                // so it is exempt from the registry lookup.
                tokeChooser.setSelectedItem("MixedWord");
                if(mm.length() > 0) {
                    tokeChooser.setSelectedItem(mm);
                    if(!mm.equals("[DTDTokenizer]")&&ClarkEditor.MEMORY.getTokenizer(mm) == null){
                        buf.append("<!> Search Query: tokenizer '"+mm+"' "+
                                "was not found in the system and the selection was set to 'MixedWord'.\n");
                    }
                }

                // Any norm value other than "yes", including a missing one, unchecks Normalize.
                useNorm.setSelected(readValue("tokenizer/@norm",se).equals("yes"));

                //Filter
                mm = readValue("filter/text()",se);
                // Index 0 is the "[NoFilter]" entry, which stays selected when the stored filter
                // name is not in the list.
                filterChooser.setSelectedIndex(0);
                if(mm.length() > 0) {
                    filterChooser.setSelectedItem(mm);
                    if(!mm.equals("[NoFilter]")&&ClarkEditor.MEMORY.getFilter(mm) == null){
                        buf.append("<!> Search Query: filter '"+mm+"' "+
                                "was not found in the system and the selection was set to '[No Filter]'.\n");
                    }
                }

                //grammar
                mm = readValue("grammar/text()",se);
                // Grammar names are split with splitCorpusAndGram and checked against the
                // GrammarDocumentManager. An unknown grammar empties the field instead of keeping
                // the name.
                if(mm.length() > 0) {
                    String[] sd = DocumentUtils.splitCorpusAndGram(mm);
                    GrammarDocumentManager dm2 = GrammarDocumentManager.getManager();
                    if(dm2.isAvailable(sd[0],sd[1])){
                        grammarChooser.setText(mm);
                    }
                    else{
                        grammarChooser.setText("");
                        buf.append("<!> Search Query: grammar '"+mm+"' "+
                                "was not found in the system and the selection was reset.\n");
                    }
                }

                //Element Values
                LinkedList sll = MainXPath.processXPath("ElValues",se);
                // The lists are created on demand, and only the first ElValues node is read. A
                // non-null message from readElValues joins the warnings. An exception is printed
                // and loading carries on with the remaining fields.
                if(sll.size() > 0){
                    if(this.efdata == null){
                        efdata = new LinkedList[3];
                        efdata[0] = new LinkedList();
                        efdata[1] = new LinkedList();
                        efdata[2] = new LinkedList();
                    }

                    try{
                        errorMessage = TFSAIO.readElValues((Node)sll.getFirst(),
                                                           efdata,
                                                           false);
                        if(errorMessage != null){
                            buf.append(errorMessage);
                        }
                    }
                    catch(Exception exc){
                        exc.printStackTrace();
                    }
                }
            }
            else {
                // On the XPath tab, missing for, left or right elements become empty fields.
                search.setText(readValue("for/text()", se));
                searchLeft.setText(readValue("left/text()", se));
                searchRight.setText(readValue("right/text()", se));
            }
        }

        // source, path and number default to checked unless the attribute is exactly "n", while
        // special is checked only on "y". Example: with no attributes at all, the first three come
        // out checked and special unchecked.
        sourceCheck.setSelected(!root.getAttribute("source").equals("n"));
        pathCheck.setSelected(!root.getAttribute("path").equals("n"));
        numberCheck.setSelected(!root.getAttribute("number").equals("n"));
        special.setSelected(root.getAttribute("special").equals("y"));
        setContentModified(false);
        return buf.toString();
    }

    /**
     * Returns the toString of the first XPath match, or "" when nothing matches. Callers use this
     * for both text nodes and attributes.
     */
    private String readValue(String exp, Node root) {
        LinkedList ll = MainXPath.processXPath(exp, root);
        return (ll.size() > 0) ? ll.getFirst().toString() : "";
    }

    /**
     * Clears text fields, options and the simplified and normal inputs, then re-baselines change
     * tracking. The selected mode, the tab, the Normalize box and any element values keep their
     * current state.
     */
    public void resetDialog() {
        context.setText("");
        search.setText("");
        searchLeft.setText("");
        searchRight.setText("");

        searchQuery.setText("");
        restrictionQuery.setText("");

        sourceCheck.setSelected(false);
        pathCheck.setSelected(false);
        numberCheck.setSelected(false);
        special.setSelected(false);

        //Simplified panel
        queryText.setText("");
        tokeChooser.setSelectedItem("MixedWord");
        filterChooser.setSelectedIndex(0);

        //Normal mode panel
        grammarChooser.setText("");
        setContentModified(false);
    }

    /**
     * True when the flag is set or any of the six texts differs from its snapshot. Example: typing
     * "//p" into an empty context makes this true even though modified is still false. Combo and
     * checkbox changes only register through the flag.
     */
    public boolean isContentModified() {
        return modified ||
                (!lastString[0].equals(context.getText())) ||
                (!lastString[1].equals(search.getText())) ||
                (!lastString[2].equals(searchLeft.getText())) ||
                (!lastString[3].equals(searchRight.getText())) ||
                (!lastString[4].equals(queryText.getText())) ||
                (!lastString[5].equals(grammarChooser.getText()));
    }

    /**
     * Passing true only raises the flag and keeps the old snapshot. Passing false clears the flag
     * and re-snapshots all six texts.
     */
    public void setContentModified(boolean b) {
        modified = b;
        if(!b) {
            lastString[0] = context.getText();
            lastString[1] = search.getText();
            lastString[2] = searchLeft.getText();
            lastString[3] = searchRight.getText();
            lastString[4] = queryText.getText();
            lastString[5] = grammarChooser.getText();
        }
    }

    public String getApproveButtonText() {
        return "Extract";
    }

    /**
     * Lays out the context row, a two-tab pane (Grammar from initGrammarPanel, then XPath), and
     * the option checkboxes. Tab index 0 versus 1 is what generateQuery and setQuery use to tell
     * grammar searches from XPath searches.
     */
    public JPanel initSpecificPanel() {
        JPanel central = new JPanel();
        central.setLayout(new BoxLayout(central, BoxLayout.Y_AXIS));
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JPanel optSub1, optSub2;

        top.add(new JLabel("Define Context :"));
        context = new ClarkComboBox();
        context.setPreferredSize(new Dimension(250, 20));
        top.add(context);
        top.add(new JLabel("(XPath Expression)"));
        central.add(top);

        optSub1 = new JPanel(new GridLayout(2, 1, 0, 0));
        optSub1.add(special = new JCheckBox("Text only" +
                                            " (The mark-up will be ignored)?", false));
        special.setMargin(new Insets(0, 0, 0, 0));
        optSub1.add(numberCheck = new JCheckBox("Add number attribute ?", false));
        numberCheck.setMargin(new Insets(0, 0, 0, 0));

        optSub2 = new JPanel(new GridLayout(2, 1, 0, 0));
        optSub2.add(sourceCheck = new JCheckBox("Add source attribute ?", false));
        sourceCheck.setMargin(new Insets(0, 0, 0, 0));
        optSub2.add(pathCheck = new JCheckBox("Add path attribute ?", false));
        pathCheck.setMargin(new Insets(0, 0, 0, 0));

        // The four option boxes share the "MOD" command, which eventPerformed treats purely as a
        // change marker.
        special.addActionListener(this);
        special.setActionCommand("MOD");
        sourceCheck.addActionListener(this);
        sourceCheck.setActionCommand("MOD");
        pathCheck.addActionListener(this);
        pathCheck.setActionCommand("MOD");
        numberCheck.addActionListener(this);
        numberCheck.setActionCommand("MOD");

        tabp = new JTabbedPane();
        JPanel panes = initGrammarPanel();

        tabp.add("Grammar", panes);

        panes = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JPanel p2 = new JPanel(new BorderLayout());
        // Three parallel three-row grids keep each label, its combo box and its "(XPath
        // Expression)" hint on the same row.
        JPanel p3 = new JPanel(new GridLayout(3, 1));
        JPanel p4 = new JPanel(new GridLayout(3, 1));
        JPanel p5 = new JPanel(new GridLayout(3, 1));
        panes.add(p2);
        p2.add(BorderLayout.WEST, p3);
        p2.add(BorderLayout.CENTER, p4);
        p2.add(BorderLayout.EAST, p5);

        search = new ClarkComboBox();
        search.setPreferredSize(new Dimension(250, 20));
        p3.add(new JLabel("Search Elements : "));
        p4.add(search);
        p5.add(new JLabel("(XPath Expression)"));

        searchLeft = new ClarkComboBox();
        searchLeft.setPreferredSize(new Dimension(250, 20));
        p3.add(new JLabel("Left Context : "));
        p4.add(searchLeft);
        p5.add(new JLabel("(XPath Expression)"));

        searchRight = new ClarkComboBox();
        searchRight.setPreferredSize(new Dimension(250, 20));
        p3.add(new JLabel("Right Context : "));
        p4.add(searchRight);
        p5.add(new JLabel("(XPath Expression)"));

        tabp.add("XPath", panes);

        // The listener runs only on tab changes. special starts enabled because the Grammar tab,
        // index 0, is the first one added and so is selected initially.
        tabp.addChangeListener(new ChangeListener() {
            /*
             * The "Text only" option applies to the Grammar tab only.
             */
            public void stateChanged(ChangeEvent arg0) {
                special.setEnabled(((JTabbedPane)arg0.getSource()).getSelectedIndex() == 0);
            }
        });

        central.add(tabp);

        JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JPanel optLab = new JPanel(new GridLayout(2, 1, 0, 0));
        optLab.add(new JLabel("Options:     "));
        options.add(optLab);
        options.add(optSub1);
        options.add(optSub2);
        central.add(options);
        // Resets the flag after building, so the new widgets start unmodified.
        modified = false;
        return central;
    }

    /**
     * Creates every control for all three grammar modes and places them in two rows at once.
     * updateGrammarPanel then hides the ones the current mode does not use, so switching modes
     * never rebuilds the layout.
     */
    private JPanel initGrammarPanel() {
        JPanel panes = new JPanel(new FlowLayout(FlowLayout.LEFT));

        JPanel one,two;
        JPanel more = new JPanel(new GridLayout(2,1,0,0));

        one = new JPanel(new FlowLayout(FlowLayout.LEFT));
        two = new JPanel(new FlowLayout(FlowLayout.LEFT));

        //For radio buttons
        JPanel radio = new JPanel(new GridLayout(3, 1,0,0));
        radio.setBorder(BorderFactory.createTitledBorder("Usage Mode"));

        ButtonGroup bg = new ButtonGroup();

        // The starting mode comes from SYSINFO. A value matching none of the three selects no
        // radio button, and generateQuery then falls back to simplified.
        short mode = ClarkEditor.SYSINFO.getConcMode();
        modes = new JRadioButton[3];

        // Simplified and Normal set no action command, so their events carry the button text,
        // which is what eventPerformed compares against. Queries sets "Query_mode" explicitly.
        modes[SIMPLE_MODE] = new JRadioButton("Simplified", mode == SIMPLE_MODE);
        modes[SIMPLE_MODE].setForeground(Color.BLUE);
        modes[SIMPLE_MODE].setMargin(new Insets(0,0,0,0));
        modes[SIMPLE_MODE].addActionListener(this);
        bg.add(modes[SIMPLE_MODE]);
        radio.add(modes[SIMPLE_MODE]);

        modes[NORMAL_MODE] = new JRadioButton("Normal", mode == NORMAL_MODE);
        modes[NORMAL_MODE].addActionListener(this);
        modes[NORMAL_MODE].setForeground(Color.BLACK);
        modes[NORMAL_MODE].setMargin(new Insets(0,0,0,0));
        bg.add(modes[NORMAL_MODE]);
        radio.add(modes[NORMAL_MODE]);

        modes[QUERY_MODE] = new JRadioButton("Queries", mode == QUERY_MODE);
        modes[QUERY_MODE].setForeground(Color.RED);
        modes[QUERY_MODE].setActionCommand("Query_mode");
        modes[QUERY_MODE].setMargin(new Insets(0,0,0,0));
        modes[QUERY_MODE].addActionListener(this);
        bg.add(modes[QUERY_MODE]);
        radio.add(modes[QUERY_MODE]);

        radio.setPreferredSize(new Dimension(100, 80));

        more.add(one);
        more.add(two);
        panes.add(more);
        panes.add(radio);

        grammarChooser = new ClarkTextField(18);

        grammarChooserButton = new JButton("Select");
        grammarChooserButton.setMargin(new Insets(2, 2, 2, 2));
        grammarChooserButton.setPreferredSize(new Dimension(50, 21));
        grammarChooserButton.setActionCommand("SelectGrammar");
        grammarChooserButton.addActionListener(this);

        restrictionQuery = new JTextField(19);
        restrictionQueryChoose = new JButton("Select");
        restrictionQueryChoose.setMargin(new Insets(2, 2, 2, 2));
        restrictionQueryChoose.setPreferredSize(new Dimension(50, 21));
        // Both query Select buttons share one command, and eventPerformed tells them apart by the
        // event source.
        restrictionQueryChoose.setActionCommand("SelectGrammarQuery");
        restrictionQueryChoose.addActionListener(this);

        searchQuery = new JTextField(22);
        searchQueryChoose = new JButton("Select");
        searchQueryChoose.setMargin(new Insets(2, 2, 2, 2));
        searchQueryChoose.setPreferredSize(new Dimension(50, 21));
        searchQueryChoose.setActionCommand("SelectGrammarQuery");
        searchQueryChoose.addActionListener(this);

        //Tokenizer
        tokeChooser = new JComboBox();
        // The two built-in entries come first, so when no registered tokenizer is named MixedWord
        // the selection stays on the first added item, "[DTDTokenizer]".
        tokeChooser.addItem("[DTDTokenizer]");
        tokeChooser.addItem("[NoTokenizer]");

        Enumeration names;
        for(names = ClarkEditor.MEMORY.getTokenizersNames();names.hasMoreElements();){
            tokeChooser.addItem(names.nextElement());
        }
        tokeChooser.setSelectedItem("MixedWord");
        // The command and listener are attached after the initial selection, so setting up
        // defaults does not mark the dialog modified. The filter combo follows the same order.
        tokeChooser.setActionCommand("MOD");
        tokeChooser.addActionListener(this);

        //Filter
        filterChooser = new JComboBox();
        filterChooser.addItem("[NoFilter]");

        for(names = ClarkEditor.MEMORY.getFiltersNames();names.hasMoreElements();){
            filterChooser.addItem(names.nextElement());
        }
        filterChooser.setSelectedIndex(0);
        filterChooser.setActionCommand("MOD");
        filterChooser.addActionListener(this);

        //Normalization
        useNorm = new JCheckBox("Normalize",false);
        useNorm.setActionCommand("MOD");
        useNorm.addActionListener(this);

        //Simplified Mode Components
        queryText = new ClarkTextField(35);

        //Filter label
        filterLab = new JLabel("Filter: ");

        //For Element values

        elValues = new JButton("Element Values");
        // No action command is set, so events carry the label "Element Values", which
        // eventPerformed matches.
        elValues.addActionListener(this);
        //Default Labels
        headLab1 =  new JLabel("Restriction Query:");
        headLab2 =  new JLabel("Search Query:");

        //For first row
        one.add(headLab1);
        one.add(queryText);
        one.add(grammarChooser);
        one.add(grammarChooserButton);
        one.add(new JLabel("  "));
        one.add(elValues);

        //Queries mode components
        one.add(restrictionQuery);
        one.add(restrictionQueryChoose);

        //for second row
        two.add(headLab2);
        two.add(tokeChooser);
        two.add(filterLab);
        two.add(filterChooser);
        two.add(useNorm);
        two.add(searchQuery);
        two.add(searchQueryChoose);

        // This also writes the starting mode back through SYSINFO.updateConcMode.
        updateGrammarPanel(mode);

        return panes;
    }

    /**
     * Simplified shows the query string plus tokenizer, filter and Normalize. Normal swaps the
     * query string for the grammar picker and the Element Values button. Queries hides all of
     * those and shows only the restriction and search query pickers. Every call stores the mode in
     * SYSINFO, including calls from setQuery.
     */
    private void updateGrammarPanel(short mod) {
        //Store mode
        ClarkEditor.SYSINFO.updateConcMode(mod);
        
        switch(mod){
            case SIMPLE_MODE: //Simplified mode
                headLab1.setText("Query String: ");
                queryText.setVisible(true);
                grammarChooser.setVisible(false);
                grammarChooserButton.setVisible(false);
                elValues.setVisible(false);
                restrictionQuery.setVisible(false);
                restrictionQueryChoose.setVisible(false);
                headLab2.setText("Tokenizer: ");
                tokeChooser.setVisible(true);
                filterLab.setVisible(true);
                filterChooser.setVisible(true);
                useNorm.setVisible(true);
                searchQuery.setVisible(false);
                searchQueryChoose.setVisible(false);
                break;
            case NORMAL_MODE: //Normal Mode
                headLab1.setText("Grammar: ");
                queryText.setVisible(false);
                grammarChooser.setVisible(true);
                grammarChooserButton.setVisible(true);
                elValues.setVisible(true);
                restrictionQuery.setVisible(false);
                restrictionQueryChoose.setVisible(false);
                headLab2.setText("Tokenizer: ");
                tokeChooser.setVisible(true);
                filterLab.setVisible(true);
                filterChooser.setVisible(true);
                useNorm.setVisible(true);
                searchQuery.setVisible(false);
                searchQueryChoose.setVisible(false);
                break;
            case QUERY_MODE: //Queries Mode
                headLab1.setText("Restriction Query: ");
                queryText.setVisible(false);
                grammarChooser.setVisible(false);
                grammarChooserButton.setVisible(false);
                elValues.setVisible(false);
                restrictionQuery.setVisible(true);
                restrictionQueryChoose.setVisible(true);
                headLab2.setText("Search Query: ");
                tokeChooser.setVisible(false);
                filterLab.setVisible(false);
                filterChooser.setVisible(false);
                useNorm.setVisible(false);
                searchQuery.setVisible(true);
                searchQueryChoose.setVisible(true);
                break;
        }

        // pack runs only while the dialog is showing, so calls during construction do not force a
        // layout.
        if(isVisible()){
            //Forces a pack on the dialog container
            pack();
        }
    }

    /**
     * Dispatches on the action command. Mode radios switch the panel, "MOD" only raises the flag,
     * and the remaining commands open selection dialogs whose results go into the fields.
     */
    public void eventPerformed(ActionEvent ae) {
        if(ae.getActionCommand().equals("Simplified")){
            updateGrammarPanel(SIMPLE_MODE);
            modified = true;
        }
        else if(ae.getActionCommand().equals("Normal")){
            updateGrammarPanel(NORMAL_MODE);
            modified = true;
        }
        else if(ae.getActionCommand().equals("Query_mode")){
            updateGrammarPanel(QUERY_MODE);
            modified = true;
        }
        else if(ae.getActionCommand().equals("MOD")){
            modified = true;
        }
        else if(ae.getActionCommand().equals("Element Values")){
            // The lists are created on first use so the table model always gets three non-null
            // lists.
            if(efdata == null){
                efdata = new LinkedList[3];
                efdata[0] = new LinkedList();
                efdata[1] = new LinkedList();
                efdata[2] = new LinkedList();
            }
            TFSAEFTableModel m = new TFSAEFTableModel(efdata[0],
                                                      efdata[1],
                                                      efdata[2]);
            FEDialog fed = new FEDialog(m);

            // After setVisible returns, the model's lists replace the three efdata entries. The
            // dialog counts as modified even if nothing was edited.
            fed.setVisible();
            efdata[0] = m.getElements();
            efdata[1] = m.getXPaths();
            efdata[2] = m.getUse();
            modified = true;
        }
        else if(ae.getActionCommand().equals("SelectGrammar")){
            TFSAEditorDialog acc = new TFSAEditorDialog(DocumentUtils.SELECT_DIALOG);
            acc.setVisible(true);
            acc.setChosenEntries(true);

            // A null choice returns early without setting the modified flag. Otherwise only the
            // first chosen document and corpus are used, joined into one name by
            // unifyCorpusAndDoc.
            if(acc.getChosenDocs() == null){
                return;
            }
            String docName = acc.getChosenDocs()[0];
            docName =
                    DocumentUtils.unifyCorpusAndDoc(acc.getChosenCorpuses()[0],
                                                    docName);

            grammarChooser.setText(docName);
            modified = true;
            // The chosen docs are cleared once the name has been taken.
            acc.setChosenDocs(null);
        }
        else if(ae.getActionCommand().equals("SelectGrammarQuery")){
            // The picker is limited to DIALOG_GRAMMAR queries, the same type that setQuery
            // validates stored query names against.
            QueryManagerDialog acc = new QueryManagerDialog(DocumentUtils.SELECT_DIALOG, MDefs.DIALOG_GRAMMAR);
            acc.setVisible(true);
            acc.setChosenEntries(true);

            if(acc.getChosenDocs() == null){
                return;
            }
            String docName = acc.getChosenDocs()[0];
            docName =
                    DocumentUtils.unifyCorpusAndDoc(acc.getChosenCorpuses()[0],
                                                    docName);
            // Only restrictionQueryChoose fills the restriction field. Any other source, namely
            // the search query button, fills searchQuery.
            if(ae.getSource() == restrictionQueryChoose){
                restrictionQuery.setText(docName);
            }
            else{
                searchQuery.setText(docName);
            }
            modified = true;
            acc.setChosenDocs(null);
        }
    }

    /**
     * The concordance tool ID, which is distinct from the DIALOG_GRAMMAR ID used when picking and
     * checking query documents.
     */
    public int getToolID() {
        return MDefs.DIALOG_CONCORDANCE;
    }
}
