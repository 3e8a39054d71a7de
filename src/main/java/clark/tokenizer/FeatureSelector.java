/*
 * Modal dialog for editing the per-element tokenizer features of one DTD, held in a
 * FeatureSelectorManager and shown in a FeatureTable. It works in one of two modes. In normal mode
 * the editor works on the DTD's stored manager and offers add, sort, remove, OK/cancel and XML
 * export/import. In validation mode it is built around a manager of rows that failed to import,
 * and offers validate, remove and exit. Import opens a nested validation-mode FeatureSelector;
 * once that modal dialog closes, its validated rows are merged back into this editor's model.
 */
package clark.tokenizer;

import clark.common.ClarkFileChooser;
import clark.common.ClarkNewDialog;
import clark.dialogs.DialogUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.loader.DefaultFileFilter;
import clark.memory.DTDInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Handles every button through actionPerformed, dispatching on the button's label text, so each
 * label and its matching string test must stay in step.
 */
public class FeatureSelector
        extends JDialog
        implements ActionListener {
  private String dtdName;
  /**
   * The manager shared with the table model and with the window adapter; in normal mode it is the
   * DTD's stored manager, not a copy.
   */
  FeatureSelectorManager model;
  private JTable table;
  /**
   * Combo for the DTD-wide default tokenizer; rebuilt on each setVisible(true) and read by the OK
   * branch.
   */
  JComboBox dtoke;
  private DTD dtd;
  /**
   * Result of the last import as returned by getInvalidEFDataSorted; its first entry is the list
   * of invalid rows.
   */
  private LinkedList invalidEFData;
  /**
   * Runs on every WINDOW_CLOSING, whether from the title bar or dispatched by OK and Cancel,
   * calling undo then clear on the shared model.
   */
  static class ElementWindowAdapter extends WindowAdapter {
    FeatureSelectorManager model;
    private  final FeatureSelector featureSelector;
    public ElementWindowAdapter(final FeatureSelector select, FeatureSelectorManager aModel) {
      super();
      this.featureSelector = select;
      model = aModel;
    }

    public void windowClosing(WindowEvent e) {
      model.undo();
      model.clear();
    }
  }

  /**
   * True for the DTD editor and false for the validation editor built from a bare manager; it
   * decides which buttons appear and whether the DTD's own default tokenizer is looked up.
   */
  private boolean isNormalMode = true;
  private JComboBox tokenizers;
  /**
   * Tokenizer names the model reports as missing, kept so that after a validation round only names
   * not seen before are added to the cell combo.
   */
  private LinkedList missingElementTokenizers;

  /**
   * @param dtdName String
   */
  public FeatureSelector(String dtdName) {
    // Modal with the main frame as owner, so setVisible(true) blocks the caller until the dialog
    // is closed.
    super(ClarkEditor.clarkFrame, "Element Features - "+dtdName, true);
    this.dtdName = dtdName;
    dtd = ClarkEditor.MEMORY.getDTD(dtdName);
    model = ClarkEditor.MEMORY.getDTDFeatureSelector(dtdName);
    // The rows are sorted and undoint is called before the window adapter is attached, so the
    // closing handler's undo works from the state the dialog opened with.
    model.sortElementFeaturesData();
    model.undoint();
    addWindowListener(new ElementWindowAdapter(this, model));
    // Places the top-left corner 300 px left and 250 px above screen centre; on a 1920x1080 screen
    // that is (660, 290).
    setLocation(new Point(Toolkit.getDefaultToolkit().getScreenSize().width / 2 -
                          300,
                          Toolkit.getDefaultToolkit().getScreenSize().
                          height / 2 - 250));
    invalidEFData = new LinkedList();
    model.setMissingElementTokenizers();
    model.setMissingEVTokenizers();
    missingElementTokenizers = new LinkedList();
  }

  /**
   * The validation-mode constructor leaves dtdName and dtd unset; dtd is only dereferenced by the
   * Add branch, which has no button in this mode.
   */
  public FeatureSelector(FeatureSelectorManager theModel) {
    super(ClarkEditor.clarkFrame, "Element Features Validation Editor", true);
    isNormalMode = false;
    model = theModel;
    model.undoint();

    addWindowListener(new ElementWindowAdapter(this, model));
    setLocation(new Point(Toolkit.getDefaultToolkit().getScreenSize().width / 2 -
                          300,
                          Toolkit.getDefaultToolkit().getScreenSize().
                          height / 2 - 250));
    invalidEFData = new LinkedList();
    model.setMissingElementTokenizers();
    model.setMissingEVTokenizers();
    missingElementTokenizers = new LinkedList();
  }

  /**
   * @param b boolean
   */
  public void setVisible(boolean b) {
    if (!b) {
      super.setVisible(false);
      return;
    }
    getContentPane().setLayout(new BorderLayout());
    ClarkEditor.MEMORY.getDTD(dtdName);
    tokenizers = new JComboBox();
    dtoke = new JComboBox();
    dtoke.addItem("[NoTokenizer]");
    // The cell editor's list starts with an empty entry and "[NoTokenizer]"; the default-tokenizer
    // combo gets only "[NoTokenizer]". Both then get every registered tokenizer name.
    tokenizers.addItem("");
    tokenizers.addItem("[NoTokenizer]");
    Enumeration tokenizerNames = ClarkEditor.MEMORY.getTokenizersNames();
    while (tokenizerNames.hasMoreElements()) {
      Object o = tokenizerNames.nextElement();
      dtoke.addItem(o);
      tokenizers.addItem(o);
    }
    missingElementTokenizers = new LinkedList();
    // Names missing from the registry are still offered in the cell combo, so rows that already
    // reference them can be edited without losing the value.
    setMissingElementTokenizers();
    if (missingElementTokenizers.size() != 0) {
      addMissingElementTokenizersToComboBox(missingElementTokenizers);
    }
    Tokenizer tokens = null;
    if (isNormalMode) {
      tokens = ClarkEditor.MEMORY.getDTDDefaultTokenizer(dtdName);
    }
    // Falls back to the tokenizer registered as "Default" when the DTD has none or when in
    // validation mode; tokens must be non-null by the next line.
    if (tokens == null) {
      tokens = ClarkEditor.MEMORY.getTokenizer("Default");
    }
    String tok = tokens.getName();
    dtoke.setSelectedItem(tok);
    table = new FeatureTable(new FeaturesTableModel(model));
    table.setFont(ClarkEditor.SYSINFO.getTableViewFont());
    table.getTableHeader().setReorderingAllowed(false);
    table.getColumnModel().getColumn(0).setPreferredWidth(150);
    table.getColumnModel().getColumn(1).setPreferredWidth(150);
    table.getColumnModel().getColumn(2).setPreferredWidth(100);
    table.getColumnModel().getColumn(3).setPreferredWidth(200);
    table.getColumnModel().getColumn(4).setPreferredWidth(100);
    table.getColumnModel().getColumn(5).setPreferredWidth(100);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

    // Column 1 is edited through the tokenizer combo and column 3 through a plain text field;
    // other columns use the table's own editors.
    table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(tokenizers));
    table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(
        ClarkTextField.createTableField()));
    table.setRowHeight(22);
    JScrollPane scrollPane = new JScrollPane(table);
    scrollPane.setPreferredSize(new Dimension(600, 300));
    JPanel tokeNorth = new JPanel(new FlowLayout());
    JLabel label = new JLabel("      Default Tokenizer");
    JLabel space = new JLabel("      ");
    tokeNorth.add(label);
    tokeNorth.add(dtoke);
    tokeNorth.add(space);
    //TOP
    JPanel north = new JPanel();
    JButton btnSort = null;
    if (isNormalMode) {
      btnSort = new JButton("Sort Values");
      btnSort.addActionListener(this);
      north.add(btnSort);
      JButton btnAdd = new JButton("Add");
      this.getRootPane().setDefaultButton(btnAdd);
      btnAdd.addActionListener(this);
      north.add(btnAdd);
    }
    if (!isNormalMode) {
      JButton btnValidateAll = new JButton("Validate All");
      btnValidateAll.addActionListener(this);
      north.add(btnValidateAll);
      JButton btnValidate = new JButton("Validate");
      btnValidate.addActionListener(this);
      north.add(btnValidate);
    }
    JButton btnRemove = new JButton("Remove");
    this.getRootPane().setDefaultButton(btnRemove);
    btnRemove.addActionListener(this);
    north.add(btnRemove);
    if (isNormalMode) {
      JLabel space2 = new JLabel("     ");
      north.add(space2);
      JButton btnOK = new JButton("OK");
      this.getRootPane().setDefaultButton(btnOK);
      btnOK.addActionListener(this);
      north.add(btnOK);
      JButton btnCancel = new JButton("Cancel");
      btnCancel.addActionListener(this);
      north.add(btnCancel);
    }
    if (!isNormalMode) {
      JButton btnExit = new JButton("Exit");
      btnExit.addActionListener(this);
      north.add(btnExit);
    }

    //BOTTOM
    JPanel southPanel = new JPanel(new FlowLayout());
    JButton exportButton = new JButton("Export Element Features");
    exportButton.addActionListener(this);
    JButton importButton = new JButton("Import Element Features");
    importButton.addActionListener(this);
    if (isNormalMode) {
      southPanel.add(exportButton);
      southPanel.add(importButton);
    }
    //South Panel
    JPanel spanel = new JPanel(new BorderLayout());
    spanel.add("North", north);
    spanel.add("South", southPanel);




    getContentPane().add("South", spanel);
    getContentPane().add("North", tokeNorth);
    getContentPane().add("Center", scrollPane);
    getContentPane().add("South", spanel);
    pack();
    super.setVisible(true);
  }

  /**
   * @param actionEvent ActionEvent
   */
  public void actionPerformed(ActionEvent actionEvent) {
    // OK calls clear and undoint before dispatching WINDOW_CLOSING, so the adapter's undo and
    // clear run after them.
    if (actionEvent.getActionCommand().equals("OK")) {
      model.clear();
      model.undoint();
      ClarkEditor.MEMORY.dumpDTD(dtdName);
      // Nulling elementValues makes them compiled anew from the edited features.
      ClarkEditor.MEMORY.getDTDInfo(dtdName).elementValues = null; // element values compiled anew
      ClarkEditor.MEMORY.setDTDDefaultTokenizer(dtdName, (String)dtoke.getSelectedItem());
      dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
      dispose();
    }
    else if (actionEvent.getActionCommand().equals("Sort Values")) {
      model.sortElements();
    }
    else if (actionEvent.getActionCommand().equals("Add")) {
      // Offers only tags of the DTD not already defined in the model. For tags [a, b, c] with a
      // defined, the chooser lists b and c.
      LinkedList definedElements = model.getDefined();
      LinkedList remainedElements = new LinkedList();
      ListIterator it = dtd.getAllTagsSorted();
      while (it.hasNext()) {
        Object o = it.next();
        if (definedElements.indexOf(o) == -1) {
          remainedElements.add(o);
        }
      }

      ClarkNewDialog clarkNewDialog = new ClarkNewDialog(remainedElements.
          toArray(), null, "Choose Element");
      String choice = clarkNewDialog.showDialog(null);

      if (choice == null || choice.length() == 0) {
        return;
      }
      else {
        String elem = choice.trim();
        // The chooser's answer is trimmed and checked again, because the dialog may return text
        // that is not from the offered list.
        if(model.getDefined().indexOf(elem) != -1){
          JOptionPane.showMessageDialog(this, "Element already inserted!",
                                        "",
                                        JOptionPane.ERROR_MESSAGE);
          return;
        }
        model.addRow(elem);
        ( (FeaturesTableModel) table.getModel()).update();
      }
    }
    else if (actionEvent.getActionCommand().equals("Remove")) {
      int row = table.getSelectedRow();
      if (row == -1) {
        return;
      }
      // Removal needs a selected row and a Yes answer; No or closing the confirm dialog leaves the
      // model unchanged.
      int choice = JOptionPane.showConfirmDialog(this, "Are you sure ?", "",
                                                 JOptionPane.YES_NO_OPTION);
      if (choice == JOptionPane.YES_OPTION) {
        model.deleteRow(row);
        ( (FeaturesTableModel) table.getModel()).update();
      }
    }
    else if (actionEvent.getActionCommand().equals("Cancel")) {
      dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
      dispose();
    }
    else if (actionEvent.getActionCommand().equals("Export Element Features")) {
      exportElementFeaturesInFile();
    }
    else if (actionEvent.getActionCommand().equals("Import Element Features")) {
      invalidEFData = null;
      importElementFeaturesFromFile();
      // invalidEFData is cleared before each import and set only by a successful one; its first entry is a list, and the
      // validation dialog opens only when that list is not empty.
      if(invalidEFData == null || invalidEFData.size() == 0) return;
      if(((LinkedList)invalidEFData.get(0)).size() != 0)processInvalidDefinitions();
      ( (FeaturesTableModel) table.getModel()).update();
      table.repaint();
    }
    else if(actionEvent.getActionCommand().equals("Validate All")){
      // Always works on row 0, because each deleteRow shifts the rows up. With 3 rows, row 0 is
      // validated and deleted three times, which empties the table.
      int count = table.getRowCount();
      for(int i=0;i<count;i++){
        model.addValidLineAtRow(0);
        model.deleteRow(0);
      }
      ( (FeaturesTableModel) table.getModel()).update();
    }else if(actionEvent.getActionCommand().equals("Validate")){
      int row = table.getSelectedRow();
      if(row == -1) return;
      // addValidLineAtRow is called before deleteRow because it reads the row that deleteRow then
      // removes.
      model.addValidLineAtRow(row);
      model.deleteRow(row);
      ( (FeaturesTableModel) table.getModel()).update();
    }else if(actionEvent.getActionCommand().equals("Exit")){
      this.dispose();
    }
 }

  private void exportElementFeaturesInFile(){
    // Starts in the last export directory with the current output encoding preselected.
    ClarkFileChooser chooser = new ClarkFileChooser(ClarkEditor.SYSINFO.getLastExportFileDirectory(),			"Save","Export Element Features",ClarkEditor.SYSINFO.getOutEncoding());
    int answer = chooser.showDialog(this,                                                          "Save");
	// The directory is recorded before the answer is checked, so it is kept even when the chooser
	// is cancelled.
	ClarkEditor.SYSINFO.updateLastExportFileDirectory(chooser.getCurrentDirectory().getAbsolutePath());
    if (answer != JOptionPane.OK_OPTION) {
      return;
    }
    // The encoding id comes from the file filter chosen in the dialog and becomes the new default
    // output encoding.
    short sEncoding = ( (DefaultFileFilter) chooser.getFileFilter()).getId();
    ClarkEditor.SYSINFO.setOutEncoding(sEncoding);
    // ask before overwriting an existing file
    File file = new File(chooser.getSelectedFile().getAbsolutePath());
    if (file.exists()) {
      int option = JOptionPane.showConfirmDialog(
          this,
          "File already exists.\n Press Yes to replace it or No to cancel!",
          "File exists", JOptionPane.YES_NO_CANCEL_OPTION,
          JOptionPane.QUESTION_MESSAGE);
      // Only Yes goes on to overwrite; No, Cancel and closing the dialog all abort the export.
      if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
        return;
      }
      if (option == JOptionPane.NO_OPTION) {
        return;
      }
    }
    try {
      ClarkEditor.clarkFrame.setStatus("Saving Element Features");
      DTDInfo dtdInfo = ClarkEditor.MEMORY.getDTDInfo(dtdName);
      // Saves through the DTDInfo's selector together with the DTD's tokenizer; any exception is
      // shown as an I/O error naming the target path.
      dtdInfo.getTokeSelector().saveElementFeaturesInXML(dtdName,dtdInfo.getTokenizer(),chooser.getSelectedFile().getAbsolutePath(),sEncoding);
      ClarkEditor.clarkFrame.clearStatus();
      JOptionPane.showMessageDialog(this,"The Element Features was successfully saved.","Message",JOptionPane.INFORMATION_MESSAGE);
    }
    catch (Exception ex) {
      ClarkEditor.clarkFrame.clearStatus();
      JOptionPane.showMessageDialog(this,
                                    "There was an error while trying to write to\n" +
                                    chooser.getSelectedFile().getAbsolutePath(),
                                    "I/O error", JOptionPane.ERROR_MESSAGE);
    }
  }

  private void importElementFeaturesFromFile(){
    // Offers the last import directory and current input encoding; the dialog's title text warns
    // that unsaved features are lost.
    ClarkFileChooser chooser = new ClarkFileChooser(ClarkEditor.SYSINFO.getLastImportFileDirectory(),		"Load","Warning! If you load new Element Features, all unsaved Element Features will be lost!",ClarkEditor.SYSINFO.getInEncoding());

    int answer = chooser.showDialog(this,												"Load");
	ClarkEditor.SYSINFO.updateLastImportFileDirectory(chooser.getCurrentDirectory().getAbsolutePath());
    if (answer != JOptionPane.OK_OPTION) {
      return;
    }
    short sEncoding = ( (DefaultFileFilter) chooser.getFileFilter()).getId();
    ClarkEditor.SYSINFO.setInEncoding(sEncoding);
    File file = new File(chooser.getSelectedFile().getAbsolutePath());
    // A missing file ends the import silently, leaving invalidEFData null so the caller returns
    // early.
    if (!file.exists()) {
      return;
    }
    ClarkEditor.clarkFrame.setStatus("Loading Element Features from file: " +
                                     file.getName());
    StringBuffer warnings = new StringBuffer();
    try{
      FeatureSelectorManager tokenSel = ClarkEditor.MEMORY.getDTDInfo(dtdName).getTokeSelector();
      // Loads into the DTD's stored manager; parse warnings are collected in the buffer rather
      // than thrown.
      tokenSel.getElementFeaturesFromFile(chooser.getSelectedFile().getAbsolutePath(), sEncoding, warnings);
      // invalidEFData is set only after a load that raised no exception; on failure it stays null
      // and the caller's early return applies.
      invalidEFData = tokenSel.getInvalidEFDataSorted();
      showImportElementFeaturesResult(warnings);
     }
    catch (Exception ex) {
      JOptionPane.showMessageDialog(this,
                                    "There was an error while trying to read from\n" +
                                    chooser.getSelectedFile().getAbsolutePath() + "\n"+ex.getMessage(),
          "Syntax error", JOptionPane.ERROR_MESSAGE);
      ClarkEditor.clarkFrame.clearStatus();
      return;
    }
    ClarkEditor.clarkFrame.clearStatus();
  }

   /**
    * Shows a result dialog only when warnings were collected; with an empty buffer nothing is
    * shown.
    */
   private void showImportElementFeaturesResult(StringBuffer warnings) {
      StringBuffer result = new StringBuffer();
      if (warnings.length() != 0) {
        result.append("\nThe DTD Element Feature warnings:\n");
        result.append(warnings);
      }
      if (result.length() == 0) {
        return;
      }
      result.insert(0, "Loaded Element Features Result:");
      DialogUtils.showResultDialog(this, "Import Element Features Results",result.toString());
    }
    /**
     * Wraps the invalid rows in a new manager and opens a validation-mode editor over it; as that
     * dialog is modal, the lines after setVisible run only once it is closed.
     */
    private void processInvalidDefinitions(){
    FeatureSelectorManager invalidEF = new FeatureSelectorManager(this.invalidEFData);
    FeatureSelector toke = new FeatureSelector(invalidEF);
    //set tokenizer available
    toke.setMissingElementTokenizers();
    toke.setVisible(true);
    LinkedList result = toke.getValidatedDefinitions();
    // Merges the rows validated in the nested editor into this model, which may bring in new
    // tokenizer names.
    model.addValidatedRows(result);
    LinkedList previous = missingElementTokenizers;
    model.setMissingElementTokenizers();
    setMissingElementTokenizers();
    // Compares the missing-name lists from before and after the merge, so the cell combo only
    // gains names it lacks. For previous [A] and new [A, B], only B is added.
    LinkedList newlyAdded = getNewElements(previous, missingElementTokenizers);
    addMissingElementTokenizersToComboBox(newlyAdded);
  }

  /**
   * Keeps the order of newList; a name repeated in newList and absent from previous is returned
   * once per occurrence.
   */
  private LinkedList getNewElements(LinkedList previous,LinkedList newList){
    LinkedList result = new LinkedList();
    ListIterator lit = newList.listIterator();
    while(lit.hasNext()){
      String curr = (String)lit.next();
      if(previous.indexOf(curr) == -1)result.add(curr);
    }
    return result;
  }

  /**
   * Used by the parent editor after this validation dialog closes, to collect the rows the user
   * validated.
   */
  public LinkedList getValidatedDefinitions(){
    return this.model.getValidatedDefinitions();
  }

  /**
   * Takes the model's list itself, not a copy; the callers replace it rather than change it.
   */
  public void setMissingElementTokenizers(){
    missingElementTokenizers = model.getMissingElementTokenizers();
  }

  /**
   * Appends names to the cell combo's list without checking for duplicates, so callers pass only
   * names not yet added.
   */
  private void addMissingElementTokenizersToComboBox(LinkedList lst){
    ListIterator lit = lst.listIterator();
    while(lit.hasNext()){
      String tok = (String)lit.next();
      this.tokenizers.addItem(tok);
    }
  }
}
