/*
 * Provides the "Text Replace" multi-apply tool: a form with an XPath context, a search expression,
 * replacement mark-up and search options, which it converts to and from a "textreplacequery" XML
 * document. generateQuery reads the widgets into that document, while setQuery and resetDialog
 * write values back into the widgets. Both then fire the same "Simple" or "Tokenizer" command the
 * radio buttons send, so panel visibility changes the same way as a user click. Change tracking
 * combines a snapshot of the three text fields with a flag that "MOD" events set.
 * initSpecificPanel and addSpecificButtons create every widget, so they must run before any other
 * method here touches them.
 */
package clark.text;

import clark.choosers.DTDChooser;
import clark.common.ClarkComboBox;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.loader.Loader;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.MDefs;
import clark.sort.AttrSortDialog;
import clark.tfsa.TFSASelectDialog;
import clark.tokenizer.FeatureSelector;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Text;
import clark.xpath.MainXPath;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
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
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ReplaceDialog extends AbstractMultiApply
{
  /**
   * Index 0 is "Longest" and index 1 is "Shortest"; generateQuery, setQuery and getInfo all rely
   * on this order.
   */
  private JComboBox match;
  private JComboBox tokenizers, filters;
  private JCheckBox normalize, snormalize;
  private ClarkComboBox context;

  private ClarkTextField exprField;
  private ClarkTextField replaceField;

  /**
   * Holds "Everywhere", "Down" and "Up"; its selected index is passed to TFSASelectDialog.
   */
  private JComboBox modeb;
  private JButton selectButton;
  private JPanel tokenizer, simple;
  /**
   * Either SIMPLE_MODE or TOKENIZER_MODE; it chooses which settings child generateQuery writes and
   * which checkbox supplies the normalize flag in getInfo.
   */
  private byte mode;

  /**
   * Snapshot of the context, search and replacement texts, in that order, taken when the content
   * was last marked unmodified.
   */
  private String[] lastString = new String[3];
  /**
   * Records changes to controls that have no text, set by "MOD" action events.
   */
  private boolean modified = false;

  /**
   * Index 0 is the regular-expression button and index 1 is the simple button, matching how
   * setQuery picks a button from the mode.
   */
  private JRadioButton[] level;
  public static final byte SIMPLE_MODE = 0;
  public static final byte TOKENIZER_MODE = 1;
  private JCheckBox useUndoCheck;

  public ReplaceDialog()
  {
    super("Text Replace");
    // Starts in tokenizer mode because the tokenizer options panel is the one built visible.
    mode = TOKENIZER_MODE;

    // Empty snapshots let isContentModified compare against the empty fields before any query is
    // loaded.
    lastString[0] = "";
    lastString[1] = "";
    lastString[2] = "";
  }

  public Document generateQuery()
  {
    // Fields that are blank after trimming are left out; for example, an empty context adds no
    // "xpath" element. The "settings" element is always present, with exactly one "regexpr" or
    // "simple" child.
    Document doc = Loader.getEmptyDocument();
    Element root = doc.createElement("textreplacequery");
    doc.appendChild(root);

    String xpathText = context.getText().trim();
    if (xpathText.length() != 0)
    {
      Element xpathElement = doc.createElement("xpath");
      root.appendChild(xpathElement);
      xpathElement.appendChild(doc.createTextNode(xpathText));
    }

    String exprText = exprField.getText().trim();
    if (exprText.length() != 0)
    {
      Element replaceElement = doc.createElement("replace");
      root.appendChild(replaceElement);
      replaceElement.appendChild(doc.createTextNode(exprText));
    }

    String replaceText = replaceField.getText().trim();
    if (replaceText.length() != 0)
    {
      Element withElement = doc.createElement("with");
      root.appendChild(withElement);
      withElement.appendChild(doc.createTextNode(replaceText));
    }

    Element settings = doc.createElement("settings");
    root.appendChild(settings);

    if (mode == TOKENIZER_MODE)
    {
      Element regexprElement = doc.createElement("regexpr");
      regexprElement.setAttribute("match",
        match.getSelectedIndex() == 0 ? "longest" : "shortest");
      regexprElement.setAttribute("normalize", normalize.isSelected() ? "y" : "n");

      String tokenizerName = (String) tokenizers.getSelectedItem();
      // The default "[DTDTokenizer]" is never written, so a missing tokenizer element means the
      // DTD tokenizer; "[NoTokenizer]" is written like any named tokenizer.
      if (tokenizerName.length() != 0 && !tokenizerName.equals("[DTDTokenizer]"))
      {
        Element child = doc.createElement("tokenizer");
        regexprElement.appendChild(child);
        child.appendChild(doc.createTextNode(tokenizerName));
      }

      String filterName = (String) filters.getSelectedItem();
      // "[NoFilter]" is left out in the same way, so a missing filter element means no filter.
      if (filterName.length() != 0 && !filterName.equals("[NoFilter]"))
      {
        Element child = doc.createElement("filter");
        regexprElement.appendChild(child);
        child.appendChild(doc.createTextNode(filterName));
      }

      settings.appendChild(regexprElement);
    }
    else
    {
      Element simpleElement = doc.createElement("simple");
      simpleElement.setAttribute("match_case", snormalize.isSelected() ? "y" : "n");
      settings.appendChild(simpleElement);
    }

    root.setAttribute("undo", useUndoCheck.isSelected() ? "y" : "n");

    return doc;
  }

  /**
   * Loads a query document into the widgets and returns warning lines for unknown tokenizers or
   * filters, or an empty string if there are none.
   */
  public String setQuery(Document d)
  {
    String message = "";

    // Both combos are reset first, so values the document does not mention fall back to the first
    // entries.
    tokenizers.setSelectedIndex(0);
    filters.setSelectedIndex(0);

    boolean normalize = false;
    // This local uses 1 for longest and 0 for shortest, the reverse of the combo's index order;
    // the conversion happens when it is applied below.
    int match = 1; // 0 -> shortest, 1 -> longest
    boolean snormalize = false;
    String xpathText = "";
    String replaceText = "";
    String withText = "";
    String tokenizerName = "[DTDTokenizer]";
    String filterName = "[NoFilter]";
    int mode = -1;

    Element root = d.getDocumentElement();
    LinkedList nodes;
    nodes = MainXPath.processXPath("replace/text()", root);
    if (nodes.size() != 0)
    {
      Text t = (Text) nodes.getFirst();
      replaceText = t.getData();
    }

    nodes = MainXPath.processXPath("xpath/text()", root);
    if (nodes.size() != 0)
    {
      Text t = (Text) nodes.getFirst();
      xpathText = t.getData();
    }

    nodes = MainXPath.processXPath("with/text()", root);
    if (nodes.size() != 0)
    {
      Text t = (Text) nodes.getFirst();
      withText = t.getData();
    }

    // The mode to show in the multi-apply dialog
    LinkedList simpleNodes = MainXPath.processXPath("settings/simple", root);
    // Exactly one "simple" element selects simple mode; zero or several select tokenizer mode.
    if (simpleNodes.size() == 1)
    {
      mode = SIMPLE_MODE;
    }
    else
    {
      mode = TOKENIZER_MODE;
    }

    // Get the query settings from the regexpr or simple element
    nodes = MainXPath.processXPath("settings/regexpr", root);
    // In tokenizer mode with no "regexpr" element, the defaults set above are kept.
    if (mode == TOKENIZER_MODE && nodes.size() != 0)
    {
      Element regexprElement = (Element) nodes.getFirst();

      LinkedList tokenizerNodes = MainXPath.processXPath("tokenizer/text()", regexprElement);
      if (tokenizerNodes.size() != 0)
      {
        tokenizerName = ((Text) tokenizerNodes.getFirst()).getData().trim();

        // An unknown tokenizer falls back to "[DTDTokenizer]". A warning is added only when the
        // name in the document was something other than that default.
        if (ClarkEditor.MEMORY.getTokenizer(tokenizerName) == null)
        {
          if (!tokenizerName.equals("[DTDTokenizer]"))
          {
            message += "<!> Tokenizer '" + tokenizerName + "'"
              + " was not found in the system and it was replaced with '[DTDTokenizer]'.\n";
          }
          tokenizerName = "[DTDTokenizer]";
        }
      }

      LinkedList filterNodes = MainXPath.processXPath("filter/text()", regexprElement);
      if (filterNodes.size() != 0)
      {
        filterName = ((Text) filterNodes.getFirst()).getData().trim();

        // An unknown filter produces a warning unless it was "[NoFilter]" itself.
        if (ClarkEditor.MEMORY.getFilter(filterName) == null)
        {
          if (!filterName.equals("[NoFilter]"))
          {
            message += "<!> Filter '" + filterName + "'"
              + " was not found in the system and it was replaced with '[NoFilter]'.\n";
          }
          filterName = "";
        }
      }

      normalize = regexprElement.getAttribute("normalize").trim().equalsIgnoreCase("y");
      // Only "longest", in any letter case, gives 1; "shortest", a missing attribute or any other
      // value gives 0.
      match = (regexprElement.getAttribute("match").trim().equalsIgnoreCase("longest")) ? 1 : 0;

    }
    else if (simpleNodes.size() != 0)
    {
      Element simpleElement = (Element) simpleNodes.getFirst();
      String matchCase = simpleElement.getAttribute("match_case").trim();
      // Accepts "y" or "yes" in any case, although generateQuery writes only "y".
      snormalize = matchCase.equalsIgnoreCase("y") || matchCase.equalsIgnoreCase("yes");
    }

    context.setText(xpathText);
    exprField.setText(replaceText);
    replaceField.setText(withText);
    this.normalize.setSelected(normalize);
    this.snormalize.setSelected(snormalize);
    // Converts back to combo order: match 1 (longest) selects index 0, and match 0 selects index
    // 1.
    this.match.setSelectedIndex(match != 0 ? 0 : 1);

    tokenizers.setSelectedItem(tokenizerName);
    filters.setSelectedItem(filterName);

    // Only an exact lowercase "y" turns undo on, so a missing attribute leaves it off.
    useUndoCheck.setSelected(root.getAttribute("undo").equals("y"));

    this.mode = (byte) mode;
    level[mode == SIMPLE_MODE ? 1 : 0].setSelected(true);
    // Routes through the action handling so the matching options panel is shown and the mode field
    // is set as if the button were clicked.
    actionPerformed(new ActionEvent(this, -1, mode == SIMPLE_MODE ? "Simple" : "Tokenizer"));

    // Cleared after all widgets are set, because the combo selection changes above fire "MOD"
    // events that would otherwise mark a freshly loaded query as modified.
    this.modified = false;
    lastString[0] = xpathText;
    lastString[1] = replaceText;
    lastString[2] = withText;

    return message;
  }

  /**
   * Restores every widget to its initial state. Unlike setQuery, it turns "Keep Undo" on.
   */
  public void resetDialog()
  {
    boolean normalize = false;
    int match = 1; // 0 -> shortest, 1 -> longest
    boolean snormalize = false;
    String xpathText = "";
    String replaceText = "";
    String withText = "";
    String tokenizerName = "[DTDTokenizer]";
    String filterName = "[NoFilter]";
    int mode = TOKENIZER_MODE;

    context.setText(xpathText);
    exprField.setText(replaceText);
    replaceField.setText(withText);
    this.normalize.setSelected(normalize);
    this.snormalize.setSelected(snormalize);
    this.match.setSelectedIndex(match != 0 ? 0 : 1);

    tokenizers.setSelectedItem(tokenizerName);
    filters.setSelectedItem(filterName);

    this.mode = (byte) mode;
    level[mode == SIMPLE_MODE ? 1 : 0].setSelected(true);
    useUndoCheck.setSelected(true);
    actionPerformed(new ActionEvent(this, -1, mode == SIMPLE_MODE ? "Simple" : "Tokenizer"));

    // Clears the flag raised by the combo changes above and takes a snapshot of the now-empty text
    // fields.
    setContentModified(false);
  }

  public boolean isContentModified()
  {
    // Text fields count as modified only while they differ from the snapshot, so typing and then
    // restoring the original text reads as unmodified. Other controls count through the flag.
    return (modified
      || !lastString[0].equals(context.getText())
      || !lastString[1].equals(exprField.getText())
      || !lastString[2].equals(replaceField.getText()));
  }

  public void setContentModified(boolean modified)
  {
    // Passing true only raises the flag. Passing false also retakes the text snapshot, so later
    // comparisons start from the current text.
    this.modified = modified;
    if (!modified)
    {
      lastString[0] = context.getText();
      lastString[1] = exprField.getText();
      lastString[2] = replaceField.getText();
    }
  }

  public String getApproveButtonText()
  {
    return "Replace All";
  }
  
  /**
   * Builds the query rows and the options panel and assigns the widget fields that every other
   * method uses.
   */
  public JPanel initSpecificPanel()
  {
    final JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    // Query Panel

    final JPanel contextRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
    final JPanel exprRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
    final JPanel replaceRow = new JPanel(new FlowLayout(FlowLayout.LEFT));

    final JPanel contextLabelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    final JPanel exprLabelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    final JPanel replaceLabelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

    // Panel for context
    contextLabelPanel.add(new JLabel("Apply to: "));
    contextLabelPanel.setPreferredSize(new Dimension(95, 20));
    contextRow.add(contextLabelPanel);

    context = new ClarkComboBox();
    context.setPreferredSize(new Dimension(350, 22));
    contextRow.add(context);
    contextRow.add(new JLabel("(XPath)"));

    // Panel for search
    exprLabelPanel.add(new JLabel("Search for: "));
    exprLabelPanel.setPreferredSize(new Dimension(100, 20));
    exprRow.add(exprLabelPanel);

    exprField = new ClarkTextField();
    exprField.setPreferredSize(new Dimension(350, 22));
    exprRow.add(exprField);
    exprRow.add(new JLabel("(Expression)"));

    // Panel for replacement
    replaceLabelPanel.add(new JLabel("Replace with: "));
    replaceLabelPanel.setPreferredSize(new Dimension(100, 20));
    replaceRow.add(replaceLabelPanel);

    replaceField = new ClarkTextField();
    replaceField.setPreferredSize(new Dimension(350, 22));
    replaceRow.add(replaceField);
    replaceRow.add(new JLabel("(Mark-up)"));

    final JPanel queryPanel = new JPanel(new GridLayout(3, 1, 0, 0));
    queryPanel.add(contextRow);
    queryPanel.add(exprRow);
    queryPanel.add(replaceRow);
    panel.add(queryPanel);

    // Tokenizer & Filters
    tokenizers = new JComboBox();
    tokenizers.addItem("[DTDTokenizer]");
    tokenizers.addItem("[NoTokenizer]");
    // Tokenizer names from the editor memory follow the two built-in entries, so index 0 is always
    // "[DTDTokenizer]".
    Enumeration e = ClarkEditor.MEMORY.getTokenizersNames();
    while (e.hasMoreElements())
    {
      String name = (String) e.nextElement();
      tokenizers.addItem(name);
    }
    // The initial selection is made before the listener is added, so building the combo does not
    // raise the modified flag.
    tokenizers.setSelectedIndex(0);
    tokenizers.addActionListener(this);
    tokenizers.setActionCommand("MOD");

    filters = new JComboBox();
    filters.addItem("[NoFilter]");
    // Filter names follow the built-in "[NoFilter]" entry at index 0.
    e = ClarkEditor.MEMORY.getFiltersNames();
    while (e.hasMoreElements())
    {
      String name = (String) e.nextElement();
      filters.addItem(name);
    }
    filters.setSelectedIndex(0);
    filters.addActionListener(this);
    filters.setActionCommand("MOD");

    // Options
    normalize = new JCheckBox("Normalize", false);
    snormalize = new JCheckBox("Match case", false);
    normalize.addActionListener(this);
    normalize.setActionCommand("MOD");
    snormalize.addActionListener(this);
    snormalize.setActionCommand("MOD");

    // The item order here fixes the index meaning used throughout: 0 for Longest and 1 for
    // Shortest.
    match = new JComboBox();
    match.addItem("Longest");
    match.addItem("Shortest");
    match.addActionListener(this);
    match.setActionCommand("MOD");

    final JPanel optionsPanel = new JPanel();
    optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
    optionsPanel.setBorder(BorderFactory.createTitledBorder("Options"));

    final JPanel searchModePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

    JMenuBar bar = new JMenuBar();
    JMenu featuresMenu = new JMenu("Features");
    JMenuItem elementFeatures = new JMenuItem("Element Features");
    // These menu items keep their text as the action command, which eventPerformed matches as
    // "Element Features" and "Attribute Features".
    elementFeatures.addActionListener(this);
    featuresMenu.add(elementFeatures);
    JMenuItem attributeFeatures = new JMenuItem("Attribute Features");
    attributeFeatures.addActionListener(this);
    featuresMenu.add(attributeFeatures);
    bar.add(featuresMenu);
    searchModePanel.add(bar);

    searchModePanel.add(new JLabel("  Search Mode: "));
    // The button group makes the two search-mode buttons mutually exclusive.
    ButtonGroup group = new ButtonGroup();
    level = new JRadioButton[2];
    level[0] = new JRadioButton("Regular Expression", true);
    group.add(level[0]);
    searchModePanel.add(level[0]);
    level[0].addActionListener(this);
    // The regular-expression button sends "Tokenizer", the same command setQuery and resetDialog
    // fire for tokenizer mode.
    level[0].setActionCommand("Tokenizer");

    // The action command defaults to the button text "Simple"
    level[1] = new JRadioButton("Simple", false);
    group.add(level[1]);
    searchModePanel.add(level[1]);
    level[1].addActionListener(this);

    useUndoCheck = new JCheckBox("Keep Undo", true);
    searchModePanel.add(new JLabel("    "));
    searchModePanel.add(useUndoCheck);
    useUndoCheck.addActionListener(this);
    useUndoCheck.setActionCommand("MOD");

    optionsPanel.add(searchModePanel);

    final JPanel tokenizerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    // Kept in a field so eventPerformed can switch which options panel is visible.
    tokenizer = tokenizerPanel;
    tokenizer.setVisible(true);
    tokenizerPanel.add(new JLabel("Tokenizer : "));
    tokenizerPanel.add(tokenizers);
    tokenizerPanel.add(new JLabel("Filter : "));
    tokenizerPanel.add(filters);
    tokenizerPanel.add(normalize);
    tokenizerPanel.add(new JLabel("Match : "));
    tokenizerPanel.add(match);

    optionsPanel.add(tokenizerPanel);

    final JPanel simplePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    simple = simplePanel;
    // Hidden at first to match the initial tokenizer mode.
    simple.setVisible(false);
    simplePanel.add(snormalize);

    optionsPanel.add(simplePanel);

    panel.add(optionsPanel);

    // Clears any flag raised while the widgets were being built.
    modified = false;
    return panel;
  }

  public void addSpecificButtons(JPanel panel)
  {
    // "Select" and the mode combo start enabled only when the editor has a current document.
    selectButton = new JButton("Select");
    selectButton.setActionCommand("SelectMode");
    selectButton.addActionListener(this);
    selectButton.setEnabled(ClarkEditor.clarkFrame.MEMORY.getCurrent() != null);
    panel.add(selectButton);

    panel.add(new JLabel(" Mode:"));
    modeb = new JComboBox();
    modeb.setEnabled(ClarkEditor.clarkFrame.MEMORY.getCurrent() != null);
    modeb.addItem("Everywhere");
    modeb.addItem("Down");
    modeb.addItem("Up");
    panel.add(modeb);
  }

  public void eventPerformed(ActionEvent e)
  {
    // Dispatches on action command. Mode commands swap the visible options panel, menu commands
    // open DTD-based dialogs, "SelectMode" runs a selection, and "MOD" marks the content changed.
    if (e.getActionCommand().equals("Simple"))
    {
      tokenizer.setVisible(false);
      simple.setVisible(true);
      mode = SIMPLE_MODE;
    }
    else if (e.getActionCommand().equals("Tokenizer"))
    {
      tokenizer.setVisible(true);
      simple.setVisible(false);
      mode = TOKENIZER_MODE;
    }
    else if (e.getActionCommand().equals("Element Features"))
    {
      DTDChooser chooser = new DTDChooser("Choose a DTD :");
      String dtdPath = chooser.showDialog();
      // A null path from the chooser skips opening the feature dialog.
      if (dtdPath != null)
      {
        FeatureSelector sd = new FeatureSelector(dtdPath);
        sd.setVisible(true);
      }
    }
	else if (e.getActionCommand().equals("Attribute Features"))
	{
		DTDChooser chooser = new DTDChooser("Choose a DTD :");
		String dtdPath = chooser.showDialog();
		if (dtdPath != null)
		{
			AttrSortDialog sd = new AttrSortDialog(dtdPath);
			sd.setVisible(true);
		}
	}
    else if (e.getActionCommand().equals("SelectMode"))
    {
      try
      {
        // validateData(true) may throw; any exception is shown as an error message and no
        // selection dialog is opened.
        SimpleInfo sinfo = getInfo();
        sinfo.validateData(true);

        // Hides this dialog while the selection dialog is built and shows it again afterwards.
        setVisible(false);
        TFSASelectDialog dialog = new TFSASelectDialog(sinfo, modeb.getSelectedIndex(), null);
        setVisible(true);
      }
      catch (Exception ex)
      {
        JOptionPane.showMessageDialog(
          this,
          ex.getMessage() != null && ex.getMessage().length() > 0 ? ex.getMessage() : "Problem",
          "Error!",
          JOptionPane.ERROR_MESSAGE);
      }
    }
    else if (e.getActionCommand().equals("MOD"))
    {
      modified = true;
    }
  }

  public int getToolID()
  {
    return MDefs.DIALOG_REPLACE;
  }

  /**
   * Copies the current widget values into a SimpleInfo for validation and selection.
   */
  private SimpleInfo getInfo()
  {
    SimpleInfo sinfo = new SimpleInfo();
    sinfo.setXPath(context.getText());
    sinfo.setExpression(exprField.getText());
    sinfo.setMarkUp(replaceField.getText());
    // Takes the normalize flag from whichever checkbox the current mode shows: "Normalize" in
    // tokenizer mode, "Match case" in simple mode.
    sinfo.setNormalize(mode == TOKENIZER_MODE ? normalize.isSelected() : snormalize.isSelected());
    // True means "Longest", at index 0.
    sinfo.setMatch(match.getSelectedIndex() == 0 ? true : false);
    // The tokenizer and filter are copied even in simple mode.
    sinfo.setTokenizer((String) tokenizers.getSelectedItem());
    sinfo.setFilter((String) filters.getSelectedItem());
    sinfo.setType(mode);
    return sinfo;
  }

  public void pack()
  {
    super.pack();
    // Repeated after every pack, so the auxiliary controls follow the inherited useMultiple state.
    updateAuxButtons(useMultiple);
  }

  private void updateAuxButtons(boolean multiple)
  {
    // With multiple targets, undo, selection and search direction are all disabled; otherwise they
    // are re-enabled, even if no document is current.
    useUndoCheck.setEnabled(!multiple);
    selectButton.setEnabled(!multiple);
    modeb.setEnabled(!multiple);
  }
}
