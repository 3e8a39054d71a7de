package clark.shortcut;

import clark.common.ClarkComboBox;
import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.QueryManagerDialog;
import clark.multiApply.MDefs;
import clark.tokenizer.TokeTable;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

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
import javax.swing.ListSelectionModel;

/**
 * This is the shortcut editor dialog (with its necessary constructors),
 * which is accessible from the {@link ShortcutDialog}.
 * <p>
 * It is a modal dialog and it is intended to edit an action, that is bound
 * to a keycombination.
 * </p><p>
 * It consists of Done, Cancel, and Change buttons; a modifier key
 * checkbox-panel; a key code choosing panel; and an action panel.
 * The action panel has three tabs: action items (tree, menu and attribute
 * operations, chosen from a list by action type), queries, and an XPath
 * search.
 * </p><p>
 * Please, don't forget, that you must select at least one modifier key
 * (except for F1 - F12), and a key.
 * </p>
 */
public class ShortcutEditor extends JDialog
                            implements ActionListener, KeyListener {
 private int keyCode = 0;
 /**
  * Stays 0 when no shortcut is given. The Cancel button sets it to -1, which isCancelled() reads.
  * Done rebuilds it from the checkboxes in isValidShortcut(), so a value given to the constructor
  * is never returned unchanged.
  */
 private int modifiers = 0;
 private int actionType = ShortCut.TREE_HANDLER;
 private String actionCommand = null;
 private int lockedIndex = -1;

 private JCheckBox[] mods;
 private JLabel      keyLabel;
 private JComboBox   actionTypeSelector;
 private JList       actionSelector;
 private TokeTable   table;
 private JTabbedPane tabs;

 /**
  * queries and qTypes are kept the same length, and entry i of one belongs to entry i of the
  * other. Both stay null until a query is added or an existing query shortcut is loaded.
  */
 Vector queries = null;
 Vector qTypes = null;
 boolean asContexts = false;
 boolean isSilent = false;

 private ClarkComboBox xpathSearchField;
 private JCheckBox isSilentCheck;
 private boolean noXPathMessages = false;

 private String sepStr = "- - - - - - - - - - - - - - - - - -";
 private Object[] treeItems =
 { "Delete Subtree",
   "Delete Node",
   sepStr,
   "Insert Element Child",
   "Insert Element Sibling",
   sepStr,
   "Insert Text Child",
   "Insert Text Sibling",
   "Insert Comment Child",
   "Insert Comment Sibling",
   sepStr,
   "Insert Parent",
   sepStr,
   "Rename",
   sepStr,
   "Copy",
   "Cut",
   "Paste As Child",
   "Paste As Sibling",
   sepStr,
   "Info",
   "Errors Info",
   "Trim Text Nodes",
   sepStr,
   "Expand Subtree",
   "Collapse Subtree",
   sepStr,
   "RegExpr. Constraints",
   "Invoke XSLT"
 };

 private Object[] menuItems =
 { "- - - F I L E - - - - - - - - - - - -",
   "New",
   "Open",
   "Save",
   "Document Manager",
   "Delete",
   "Close",
   "Close All",
   "Import XML",
   "ReImport",
   "Export XML",
   "Export Options",
   "Import RTF",
   "Import from URL",
   "Import Text",
   "Export Text",
   "Multi-Import",
   "Multi-Export",
   "Exit",
   "- - - E D I T - - - - - - - - - - - -",
   "Undo",
   "Search",
   "Next",
   "Previous",
   "Synchronize Documents",
   "- - - V I E W - - - - - - - - - - - -",
   "Toolbar",
   "Navi Toolbar",
   "Scrollbar",
   "Show Current Node Path",
   "Show Memory Monitor",
   "Text Area",
   "Graphical Tree View",
   "- - - D T D - - - - - - - - - - - - -",
   "Compile DTD",
   "Renew DTD",
   "Remove DTD",
   "View DTD",
   "Export DTD",
   "Create New DTD",
   "Edit DTD",
   "Edit Text Layout",
   "Edit Tree Layout",
   "- - - D E F I N I T I O N S - - - - -",
   "Tokenizers",
   "Filters",
   "Element Features",
   "Attribute Features",
   "XPath Macros",
   "Keys",
   "Shortcuts",
   "Export Definitions",
   "Import Definitions",
   "- - - T O O L S - - - - - - - - - - -",
   "Entity Converters",
   "Grammar Manager",
   "Apply Grammar",
   "Grammar Groups",
   "Edit Regular Expression Constraints",
   "Apply Regular Expression Constraints",
   "Edit Value Constraints",
   "Apply Value Constraints",
   "Number Constraints",
   "Apply XSLT",
   "XSLT Manager",
   "Validate XSLT",
   "Concordance",
   "Table View",
   "Extract",
   "Sort",
   "XPath Insert Attribute",
   "XPath Insert Child",
   "XPath Insert Parent",
   "XPath Insert Sibling",
   "XPath Remove",
   "XPath Rename",
   "XPath Transformations",
   "Statistics",
   "Nodes Info",
   "Text Replace",
   "MultiQuery Tool",
   "MultiQueryEx Tool",
   "- - - D O C U M E N T - - - - - - - -",
   "Change DTD",
   "Change DOCTYPE",
   "Validate",
   "Apply All Children",
   "New View",
   "Edit Current Text Layout",
   "Save Current Layout for DTD",
   "Reload DTD Text Layout",
   "Add Default Attributes",
   "Remove Default Attributes",
   "Switch to Document",
   "- - - O P T I O N S - - - - - - - - -",
   "Keyboard",
   "Fonts",
   "Visuals",
   "Look & Feel",
   "Encoding Correction",
   "Add Default Attributes on Loading",
   "Simple Tags",
   "Show Attributes In Area",
   "Disable Validation",
   "Check DTDs at Start-up",
   "Compile System DTDs at Start-up",
   "- - - H E L P - - - - - - - - - - - -",
   "Reference",
   "Memory Status",
   sepStr,
   "Keyboard Switch"
 };

 private Object[] attrItems =
 { "Add Attribute",
   "Remove Attribute"
 };

 private JDialog recWin;

 /**
  * This empty construction creates a new dialog without any information.
  *
  * @param main    the mother dialog of this modal dialog
  */
 public ShortcutEditor(ShortcutDialog main) {
  // The -1 key code and modifiers are ignored, because they are only read when a shortcut is
  // given. A new dialog therefore starts with key 0 and no modifiers.
  this(main, -1, -1, null, -1);
 }

 /**
  * This construction creates a new dialog and fills it with information.
  *
  * @param main        the mother dialog of this modal dialog
  * @param keyCode     the key code of the shortcut
  * @param modifiers   the modifiers of the shortcut
  * @param cut         the shortcut itselfe
  * @param lockedIndex a value to prevent parsing the list of already
  *                    assigned shortcuts (lockedIndex is a parameter
  *                    for this cut itselfe, therefore it is ignored)
  */
 public ShortcutEditor(ShortcutDialog main, int keyCode, int modifiers,
                        ShortCut cut, int lockedIndex) {
  super(main, "Shortcut Editor", true);

  if(cut != null) {
   this.modifiers = modifiers;
   this.keyCode = keyCode;
   this.actionType = cut.getType();
   // Type 5 keeps its queries in two parallel Vectors. They are cloned so that Add and Remove in
   // the table leave the given shortcut unchanged if the dialog is cancelled. Vector.clone is
   // shallow, so the elements themselves are shared.
   if(actionType == ShortCut.QUERY_HANDLER) { // query shortcut
    Vector queries = ((QueryShortcut)cut).getQueries();

    this.asContexts = ((QueryShortcut)cut).isContextUse();
    this.isSilent = ((QueryShortcut)cut).getSilentMode();
    if(queries != null) {
     this.queries = (Vector)queries.clone();
     // Assumes getQTypes() is non-null whenever getQueries() is.
     this.qTypes = (Vector)((QueryShortcut)cut).getQTypes().clone();
    }
   } else {
    // For type 6 this holds the XPath expression, which initXPathPanel() puts into the search
    // field.
    this.actionCommand = cut.getCommand();
   }
   if(cut.getType() == ShortCut.XPATH_SEARCH) // XPath shortcut
    this.noXPathMessages = ((XPathShortCut)cut).isSuppressingMessages();

   this.lockedIndex = lockedIndex;
  }

  JPanel mP=new JPanel(new GridLayout(1,4));
  mP.setBorder(BorderFactory.createTitledBorder("Modifiers"));
  mods=new JCheckBox[4];
  // ActionEvent masks share their values with InputEvent masks, so one int can carry all four
  // keys.
  mods[0]=new JCheckBox("Shift",(this.modifiers & ActionEvent.SHIFT_MASK)>0? true:false);
  mods[1]=new JCheckBox("Ctrl", (this.modifiers & ActionEvent.CTRL_MASK)>0? true: false);
  mods[2]=new JCheckBox("Alt",  (this.modifiers & ActionEvent.ALT_MASK)>0? true: false);
  mods[3]=new JCheckBox("Meta", (this.modifiers & ActionEvent.META_MASK)>0? true: false);
  for(int i=0; i<4; i++)
   mP.add(mods[i]);

  JPanel cP=new JPanel(new FlowLayout(FlowLayout.LEFT));
  cP.setBorder(BorderFactory.createTitledBorder("Key Code"));
  cP.add(new JLabel("Key : "));
  keyLabel=new JLabel();
  keyLabel.setForeground(Color.red);
  // Key code 0 means no key has been chosen yet. isValidShortcut() rejects it.
  if(this.keyCode!=0) keyLabel.setText("   "+KeyEvent.getKeyText(this.keyCode)+"   ");
  else keyLabel.setText("   -undefined-");
  cP.add(keyLabel);
  JButton cb=new JButton("Change");
  cb.addActionListener(this);
  cP.add(cb);

  JPanel bP=new JPanel();
  JButton okButton=new JButton("Done");
  getRootPane().setDefaultButton(okButton);
  okButton.addActionListener(this);
  bP.add(okButton);
  JButton cancelButton=new JButton("Cancel");
  cancelButton.addActionListener(this);
  bP.add(cancelButton);

  JPanel aP=new JPanel(new BorderLayout());
  aP.setBorder(BorderFactory.createTitledBorder("Action"));
  JPanel inP=new JPanel(new BorderLayout());
  JPanel aSP = new JPanel();
  aSP.add(new JLabel("Action Type : "));
  actionTypeSelector=new JComboBox(new Object[]
                                    {"Tree Item", "Menu Item", "Attribute Item"});
  aSP.add(actionTypeSelector);
  inP.add(aSP, BorderLayout.NORTH);
  actionSelector=new JList(treeItems);
  actionTypeSelector.addActionListener(this);
  inP.add(new JScrollPane(actionSelector), BorderLayout.CENTER);

  tabs = new JTabbedPane();
  tabs.add("Action Items", inP);
  tabs.add("Queries", initQueriesPanel());
  tabs.add("XPath Search", initXPathPanel());

  tabs.setPreferredSize(new Dimension(350, 200));
  aP.add(tabs, BorderLayout.CENTER);
  selectActionType(actionType);

  BoxLayout boxLayout=new BoxLayout(getContentPane(),BoxLayout.Y_AXIS);
  getContentPane().setLayout(boxLayout);
  getContentPane().add(aP);
  getContentPane().add(mP);
  getContentPane().add(cP);
  getContentPane().add(bP);

  pack();
  // The width is fixed after pack(), while the height pack() computed is kept.
  setSize(350, getHeight());
  setLocationRelativeTo(main);
 }

 /**
  * Builds the queries tab panel
  */
 private JPanel initQueriesPanel() {
  JPanel result = new JPanel(new BorderLayout());
  JPanel control = new JPanel(new GridLayout(4, 1, 2, 2));
  JButton button = new JButton("Add");

  button.setActionCommand("Add Query");
  button.addActionListener(this);
  control.add(button);
  button = new JButton("Remove");
  button.setActionCommand("Remove Query");
  button.addActionListener(this);
  control.add(button);
  control.add(new JLabel());
  button = new JButton("Options");
  button.setActionCommand("Options Query");
  button.addActionListener(this);
  control.add(button);

  JPanel controlPane = new JPanel();

  controlPane.add(control);
  result.add(controlPane, BorderLayout.EAST);
  table = new TokeTable(new QueryShortcutTModel(this));
  table.setPrimitive();
  table.setFont(ClarkEditor.SYSINFO.getTableViewFont());
  table.getTableHeader().setReorderingAllowed(false);
  table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  result.add(new JScrollPane(table), BorderLayout.CENTER);

  return result;
 }

 /**
  * Builds the XPath single search tab panel.
  */
 private JPanel initXPathPanel() {
  JPanel result = new JPanel(new BorderLayout());
  JPanel PXP = new JPanel(new GridLayout(2,1, 0, 0));

  PXP.add(new JLabel("XPath Expression : "));
  xpathSearchField = new ClarkComboBox(40);
  xpathSearchField.setPreferredSize(new Dimension(400, 25));
  isSilentCheck = new JCheckBox("Suppress info messages", noXPathMessages);
  if(actionType == ShortCut.XPATH_SEARCH && actionCommand != null)
   xpathSearchField.setText(actionCommand);
  PXP.add(xpathSearchField);
  result.add(isSilentCheck, BorderLayout.SOUTH);
  result.add(PXP, BorderLayout.NORTH);

  return result;
 }

 /**
  * Selects a given action type in the combo box and shows the corresponding
  * list of action items for choosing. The query and XPath types select
  * their tabs instead.
  *
  * @param type   the desired action type, [0..2] for action items,
  *               5 for queries, 6 for XPath search
  */
 private void selectActionType(int type) {
  // Types 5 and 6 only switch tabs and return. The combo box then stays at index 0 with the tree
  // items shown.
  switch(type) {
   case ShortCut.TREE_HANDLER:actionSelector.setListData(treeItems); break;
   case ShortCut.MENU_HANDLER:actionSelector.setListData(menuItems); break;
   case ShortCut.ATTR_TABLE_HANDLER:actionSelector.setListData(attrItems); break;
   case ShortCut.QUERY_HANDLER: tabs.setSelectedIndex(1); return;
   case ShortCut.XPATH_SEARCH: tabs.setSelectedIndex(2); return;
  }
  if(actionCommand!=null)
   actionSelector.setSelectedValue(actionCommand, true);
  // This runs after the list data is replaced, so the combo box matches the list shown.
  actionTypeSelector.setSelectedIndex(type);
 }

 /**
  * Records the pressed key while the key recording dialog is open;
  * modifier keys alone are rejected with a beep.
  *
  * @see clark.shortcut.ShortcutEditor#keyReleased
  */
 public synchronized void keyPressed(KeyEvent e) {
  // Key events only count while the recording dialog is open. After a key is taken, recWin is null
  // and later presses are ignored.
  if(recWin==null) return;
  int head=e.getKeyCode();
  // Only a non-modifier key is stored. Modifiers come from the checkboxes.
  if(head==KeyEvent.VK_SHIFT||head==KeyEvent.VK_ALT||head==KeyEvent.VK_CONTROL ||
      head==KeyEvent.VK_META) {
   Toolkit.getDefaultToolkit().beep();
   return;
  }
  keyCode=e.getKeyCode();
  recWin.dispose();
  recWin=null;
  keyLabel.setText("   "+KeyEvent.getKeyText(keyCode)+"   ");
 }

 /**
  * This is an empty stub, the key recording is done in keyPressed().
  *
  * @see clark.shortcut.ShortcutEditor#keyPressed
  */
 public void keyTyped(KeyEvent e){}

 /**
  * This is an empty stub, because the key recording starts with the key press,
  * and not with a key release.
  */
 public void keyReleased(KeyEvent e){}

 /**
  * This is the central method for the shortcut editor, which handles
  * all actions of this dialog.
  */
 public void actionPerformed(ActionEvent e) {
  if(e.getActionCommand().equals("comboBoxChanged")) {
   selectActionType(actionTypeSelector.getSelectedIndex());
   return;
  }
  if(e.getActionCommand().equals("Change")) {
   // The recording dialog is modal, so setVisible below blocks until keyPressed() or Close
   // disposes it.
   recWin=new JDialog(this,"Press a Key",true);
   recWin.getContentPane().setLayout(new BorderLayout());
   recWin.getContentPane().add(new JLabel("  Please, press a key for shortcut (no modifier key(s)) ..."),
              BorderLayout.CENTER);
   JPanel cofP=new JPanel();
   JButton closeButton=new JButton("Close");
   closeButton.addActionListener(this);
   cofP.add(closeButton);
   // Focus usually sits on the Close button, so it needs the key listener as well as the dialog.
   closeButton.addKeyListener(this);
   recWin.addKeyListener(this);
   recWin.getContentPane().add(cofP, BorderLayout.SOUTH);
   recWin.setSize(400,100);
   recWin.setLocationRelativeTo(this);
   recWin.setVisible(true);
   return;
  }
  if(e.getActionCommand().equals("Close")) {
   if(recWin!=null) {
    recWin.dispose();
    recWin=null;
   }
   return;
  }
  if(e.getActionCommand().equals("Done")) {
   if(!isValidShortcut()) return;
   // The selected tab decides the stored type, not the combo box. Tab 0 takes the combo index
   // (0..2) as the type, matching the order of the combo entries and of selectActionType().
   switch(tabs.getSelectedIndex()) {
    case 1:
     actionCommand = null;
     actionType = ShortCut.QUERY_HANDLER;
     break;
    case 2:
     actionCommand = xpathSearchField.getText();
     actionType = ShortCut.XPATH_SEARCH;
     noXPathMessages = isSilentCheck.isSelected();
     break;
    default:
     actionCommand = (String)actionSelector.getSelectedValue();
     actionType = actionTypeSelector.getSelectedIndex();
   }

   // is the new shortcut unique?
   if(!isUniqueShortcut()) return;
   // The dialog closes only after both the syntax check and the uniqueness check pass. Otherwise
   // it stays open for changes.
   dispose();
   return;
  }
  if(e.getActionCommand().equals("Cancel")) {
   // -1 can never be a real mask combination, so it marks cancellation for isCancelled().
   this.modifiers=-1;
   dispose();
   return;
  }
  if(e.getActionCommand().equals("Add Query")) {
   QueryManagerDialog queryManager =
     new QueryManagerDialog(DocumentUtils.SELECT_DIALOG, MDefs.DIALOG_ADD_MULTIQUERY);

   queryManager.setVisible(true);
   queryManager.setChosenEntries(false);
   // A null result is treated as the chooser closed without a choice.
   if(queryManager.getChosenDocs() == null)
    return;

   String corpuses[] = queryManager.getChosenCorpuses();
   String docs[] = queryManager.getChosenDocs();

   if(queries == null) {
    queries = new Vector();
    qTypes = new Vector();
   }

   int msize = queries.size();

   // The corpus and document arrays are read as parallel, with entry i of each naming one query.
   for(int i = 0; i < docs.length ; i++) {
    String corpus = corpuses[i];
    String doc = docs[i];
    String name = DocumentUtils.unifyCorpusAndDoc(corpus, doc);

    queries.add(name);
    qTypes.add(DocumentManager.getManager().getQueryToolID(corpus, doc));
   }
   ((QueryShortcutTModel)table.getModel())
             .fireTableRowsInserted(msize, queries.size() - 1);
   return;
  }
  if(e.getActionCommand().equals("Remove Query")) {
   int c = table.getSelectedRow();

   if(c == -1)
    return;
   // Removes from both Vectors to keep them aligned with the table rows.
   queries.remove(c);
   qTypes.remove(c);
   ((QueryShortcutTModel)table.getModel())
             .fireTableRowsDeleted(c, c);
   return;
  }
  if(e.getActionCommand().equals("Options Query")) {
   showOptionsDialog();
   return;
  }
 }

 /**
  * Shows the options dialog for the query tab.
  */
 private void showOptionsDialog() {
  JPanel p = new JPanel(new GridLayout(4, 1, 5, 5));
  JRadioButton but;
  JRadioButton dataBut;

  p.add(new JLabel("Use tree selection as :"));
  ButtonGroup group = new ButtonGroup();
  but = new JRadioButton("context for selection", asContexts);
  group.add(but);
  p.add(but);
  dataBut = new JRadioButton("processing data", !asContexts);
  group.add(dataBut);
  p.add(dataBut);
  JCheckBox silentBox = new JCheckBox("Suppress warning / info messages",
                                      isSilent);
  p.add(silentBox);

  JOptionPane pane =
    new JOptionPane(p, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
                    null, new Object[] {"OK", "Cancel"});
  JDialog dialog = pane.createDialog(this, "Query Shortcut Options");

  dialog.setSize(300, 200);
  dialog.setVisible(true);
  // The pane value is the chosen option object. It is null or some other value when the window is
  // closed, so only OK applies the settings.
  if(pane.getValue() != null && pane.getValue().equals("OK")) {
   asContexts = but.isSelected();
   isSilent = silentBox.isSelected();
  }
 }

 /**
  * Checks, if the current shortcut is unique. If not, it is shown to the
  * user. The user can continue anyway with the same command, if she/he wants.
  *
  * @return   true, there is no identical shortcut or the user selected to
  *           continue anyway. False, when the user selects to change it
  */
 private boolean isUniqueShortcut() {
  // Separators and section headers in the item lists all begin with "-", so choosing one is
  // refused here. This applies only on the first tab, because an XPath expression may also start
  // with "-".
  if(actionCommand != null && actionCommand.startsWith("-")
     && tabs.getSelectedIndex() == 0) {
   JOptionPane.showMessageDialog(this,
                                 "Please, select an action command for this shortcut!",
                                 "No Action Selected", JOptionPane.ERROR_MESSAGE);
   return false;
  }

  // Always built as a child of a ShortcutDialog (both constructors pass one to super), so this
  // cast holds.
  ShortcutDialog sd = (ShortcutDialog)getOwner();
  String res;

  // lockedIndex is passed so the entry being edited is not reported as a duplicate of itself. It
  // is -1 for a new shortcut.
  res = sd.findAction(keyCode, modifiers, lockedIndex);

  // A reused key combination is refused outright, while a reused action (checked next) only asks
  // for confirmation.
  if(res != null) {
   JOptionPane.showMessageDialog(this,
                                 "This key combination is already defined \n" +
                                 "for action : '" + res + "' !",
                                 "Duplicated Shortcut", JOptionPane.ERROR_MESSAGE);
   return false;
  }

  res = sd.findShortcut(actionCommand, lockedIndex);
  if(res != null) {
   return JOptionPane.showConfirmDialog(this, "This action is also bound to a key combination:\n" +
                                        "'" + res + "' (which is not a problem).\n" +
                                        "Do you want to proceed?",
                                        "Duplicated Action",
                                        JOptionPane.OK_CANCEL_OPTION,
                                        JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
  }
  return true;
 }

 /**
  * Checks, if the current shortcut is syntactically valid.
  *
  * @return   true, there is a modifier key and the key code is valid
  */
 private boolean isValidShortcut() {
  // Reset before OR-ing, so unticked boxes clear their bits and a -1 left by Cancel is
  // overwritten.
  modifiers=0;
  if(mods[0].isSelected()) modifiers|=ActionEvent.SHIFT_MASK;
  if(mods[1].isSelected()) modifiers|=ActionEvent.CTRL_MASK;
  if(mods[2].isSelected()) modifiers|=ActionEvent.ALT_MASK;
  if(mods[3].isSelected()) modifiers|=ActionEvent.META_MASK;
  // F1 to F12 are the only keys allowed without a modifier. With keyCode 0 and no modifier, this
  // message shows before the "No Key" check below.
  if(modifiers==0 && (keyCode < KeyEvent.VK_F1 || keyCode > KeyEvent.VK_F12)) {
   JOptionPane.showMessageDialog(this,
                                 "Please, select at least one modifier key!",
                                 "No Modifier", JOptionPane.ERROR_MESSAGE);
   return false;
  }
  switch(tabs.getSelectedIndex()) {
   case 1:
    if(queries == null || queries.size() == 0) {
     JOptionPane.showMessageDialog(this,
                                   "Please, select at least one query!",
                                   "No Queries", JOptionPane.ERROR_MESSAGE);
     return false;
    }
    break;
   case 2:
    // Empty or blank expressions are refused before compiling. A compile exception is shown as its
    // message and blocks Done.
    String xp = xpathSearchField.getText();

    if(xp == null || xp.trim().length() == 0) {
     JOptionPane.showMessageDialog(this,
                                   "Please, enter an XPath search expression!",
                                   "No XPath", JOptionPane.ERROR_MESSAGE);
     return false;
    }
    try {
     MainXPath.compile(xp);
    } catch(Exception e) {
     JOptionPane.showMessageDialog(this,
                                   "There was an error in parsing XPath expression:\n" +
                                   e.getMessage(),
                                   "Invalid XPath", JOptionPane.ERROR_MESSAGE);
     return false;
    }
    break;
   default:
    // A separator counts as a selection here. isUniqueShortcut() rejects it later.
    if(actionSelector.getSelectedValue()==null) {
     JOptionPane.showMessageDialog(this,
                                    "Please, select an action!",
                                    "No Action", JOptionPane.ERROR_MESSAGE);
     return false;
    }
    break;
  }
  if(keyCode == 0) {
   JOptionPane.showMessageDialog(this,
                                 "Please, select a key!",
                                 "No Key", JOptionPane.ERROR_MESSAGE);
   return false;
  }
  return true;
 }

 /**
  * Returns the key code of the configured shortcut.
  *
  * @return the key code
  */
 public int getKeyCode() {return keyCode;}

 /**
  * Returns the modifiers of the configured shortcut.
  *
  * @return the modifier
  */
 public int getModifiers() {return modifiers;}

 /**
  * Returns the action of the configured shortcut.
  *
  * @return the shortcut action of the specified type
  */
 public ShortCut getAction() {
  // 5 and 6 build their own subclasses from the dialog state. Any other type (0..2) becomes a
  // plain ShortCut with the chosen item text.
  switch(actionType) {
   case ShortCut.QUERY_HANDLER: return new QueryShortcut(queries, qTypes, asContexts,
                                    isSilent);
   case ShortCut.XPATH_SEARCH: return new XPathShortCut(actionCommand,
                                    noXPathMessages);
  }
  return new ShortCut((short)actionType,actionCommand);
 }

 /**
  * returns true when the cancel button was hit
  *
  * @return is the thing cancelled?
  */
 public boolean isCancelled() {return modifiers==-1;}
}
