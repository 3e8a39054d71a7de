/*
 * Runs a modal import of saved definitions. The user ticks which kinds to load (DTDs, tokenizers,
 * filters, XPath macros, keys) and picks a conflict mode. On OK the user chooses a file, which is
 * parsed and must have a CLaRK_document_definitions root. actionPerformed then calls one setNew…
 * method per ticked kind; each finds its section with an XPath relative to that root and stores
 * the items in ClarkEditor.MEMORY or through the matching IO class. Each step appends to shared
 * StringBuffer fields, first per kind and then to the general result, warning and error buffers,
 * which showImportDefinitionsResult merges into one report at the end.
 */
package clark.editor.ImportExport;

import clark.common.ClarkDialog;
import clark.common.ClarkFileChooser;
import clark.dialogs.DialogUtils;
import clark.dtd.DTD;
import clark.dtd.dtdIO.DTDIOManager;
import clark.editor.ClarkEditor;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.memory.DTDInfo;
import clark.sort.keys.editor.KeyEditorDialog;
import clark.sort.keys.editor.KeyEditorDialogIO;
import clark.tokenizer.ClarkFilterIO;
import clark.tokenizer.TokenizerIO;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ImportDefinitions extends JDialog
                               implements ActionListener
{
  /**
   * Report text gathered across all kinds; warning and error text joins resultMessage only at the
   * end, so the final report lists results, then warnings, then errors.
   */
  private StringBuffer resultMessage = new StringBuffer();
  private StringBuffer warningMessage = new StringBuffer();
  private StringBuffer errorMessage = new StringBuffer();

  /**
   * Per-kind DTD buffers, filled item by item in setNewDTDs and copied under a heading into the
   * general buffers only when non-empty.
   */
  private StringBuffer dtdsResultMessage = new StringBuffer();
  private StringBuffer dtdsWarningMessage = new StringBuffer();
  private StringBuffer dtdsErrorMessage = new StringBuffer();

  /**
   * Tokenizer imports record only successes or errors, so there is no tokenizer warning buffer.
   */
  private StringBuffer tokenizersResultMessage = new StringBuffer();
  private StringBuffer tokenizersErrorMessage = new StringBuffer();

  private JCheckBox dtdsCheck;
  private JCheckBox tokenizersCheck;
  private JCheckBox filtersCheck;
  private JCheckBox xpathMacrosCheck;
  private JCheckBox keysCheck;

  /**
   * Filled by getImportFileData from the chosen file filter's id and the selected path, then
   * passed to readDefinitionsFromFile.
   */
  private short fileEncoding;
  private String fileString;
  /**
   * One of the ImportOptionsDialog mode constants, set from the radio buttons when OK is pressed
   * and passed to every import step.
   */
  private short optionsMode;
  private JRadioButton[] button;

  /**
   * The dialog is modal and showDialog ends with setVisible(true), so the constructor returns only
   * after disposal, which on OK comes after the whole import has run.
   */
  public ImportDefinitions()
  {
    super(ClarkEditor.clarkFrame, "Import Options", true);
    showDialog();
  }

  private void showDialog()
  {
    // top panel
    JPanel panel0 = new JPanel(new GridLayout(5,1));
    panel0.setBorder(BorderFactory.createTitledBorder("Choose Definitions"));

    dtdsCheck = new JCheckBox("DTDs", true);
    tokenizersCheck = new JCheckBox("Tokenizers", true);
    filtersCheck = new JCheckBox("Filters", true);
    xpathMacrosCheck = new JCheckBox("XPath Macros", true);
    keysCheck = new JCheckBox("Keys", true);

    panel0.add(dtdsCheck);
    panel0.add(tokenizersCheck);
    panel0.add(filtersCheck);
    panel0.add(xpathMacrosCheck);
    panel0.add(keysCheck);

    getContentPane().add("North", panel0);
    // end top panel

    // bottom panel
    JPanel panel1 = new JPanel();

    JButton okButton = new JButton("OK");
    okButton.addActionListener(this);
    okButton.setDefaultCapable(true);
    panel1.add(okButton);

    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(this);
    panel1.add(cancelButton);
    // end bottom panel

    // panel 2
    JPanel panel2 = new JPanel(new BorderLayout());

    // mode panel
    JPanel panel = new JPanel(new GridLayout(4,1));
    panel.setBorder(BorderFactory.createTitledBorder("Choose mode"));

    // setOptionsMode maps indexes 0 to 3 to OVERWRITE_ALL, SKIP, NEW_NAME and ASK_FOREACH, so
    // reordering these buttons changes the mapping.
    button = new JRadioButton[4];

    button[0] = new JRadioButton("Overwrite all", true);
    button[1] = new JRadioButton("Do not overwrite all (Skip)", false);
    button[2] = new JRadioButton("Do not overwrite all (New Name)", false);
    button[3] = new JRadioButton("Ask for each", false);

    // put the mode radio buttons into group so that only one of them can be selected
    ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add(button[0]);
    buttonGroup.add(button[1]);
    buttonGroup.add(button[2]);
    buttonGroup.add(button[3]);

    panel.add(button[0]);
    panel.add(button[1]);
    panel.add(button[2]);
    panel.add(button[3]);

    // end mode panel

    // button panel
    JPanel buttonPanel = new JPanel();

    // A JButton's action command defaults to its label, so this pair and the earlier pair both
    // send OK and Cancel, and actionPerformed handles them alike.
    JButton button = new JButton("OK");
    button.addActionListener(this);
    buttonPanel.add(button);

    button = new JButton("Cancel");
    button.addActionListener(this);
    buttonPanel.add(button);
    // end button panel

    panel2.add("North",panel);
    panel2.add("South",buttonPanel);

    getContentPane().add("South", panel2);
    // end panel2

    getRootPane().setDefaultButton(okButton);

    // pack sizes the window to its panels before it is centred on the owner; setVisible then
    // blocks until the dialog is disposed.
    pack();
    setLocationRelativeTo(getOwner());

    setVisible(true);
  }

  public void actionPerformed(ActionEvent e)
  {
    // optionsMode is read before any import step because every step consults it. A cancelled file
    // chooser, a failed load or a wrong root element each return early, and then no report is
    // shown.
    if(e.getActionCommand().equals("OK"))
    {
      dispose();
      setOptionsMode();
      if(!getImportFileData())
        return; // Cancel in file chooser is pressed

      Element node = readDefinitionsFromFile(fileString, fileEncoding);
      if(node == null)
        return; // loading failed, the error is already shown

      // Every XPath used below is evaluated relative to this root element.
      if (!node.getTagName().equals("CLaRK_document_definitions"))
      {
        JOptionPane.showMessageDialog(this, "This file does not contain valid definitions document!",
                                      "Error", JOptionPane.ERROR_MESSAGE);
        return;
      }

      // load tokenizers
      if(tokenizersCheck.isSelected())
        setNewTokenizers(node);

      // load DTDs
      if(dtdsCheck.isSelected())
        setNewDTDs(node);

      // load filters
      if(filtersCheck.isSelected())
        setNewFilters(node);

      // One KeyEditorDialogIO is shared by the macro and key steps, and each step reads its
      // result, warning and error texts from this object.
      KeyEditorDialogIO keyEditorIO = new KeyEditorDialogIO(null, this);

      // load xpath macros
      if(xpathMacrosCheck.isSelected())
        setNewXPathMacros(node, keyEditorIO);

      // load keys
      if(keysCheck.isSelected())
        setNewKeys(node, keyEditorIO);

      // Also runs when nothing was ticked; the report is then skipped because all buffers are
      // empty.
      showImportDefinitionsResult();

      dispose();
    }
    else if(e.getActionCommand().equals("Cancel"))
    {
      dispose();
    }
  }

  // get the file in which the definitions have been saved
  private boolean getImportFileData()
  {
    // Opens in the last import directory, with the last input encoding preselected.
    ClarkFileChooser fc = new ClarkFileChooser(ClarkEditor.SYSINFO.getLastImportFileDirectory(), "Load",
                                               "Choose a Definitions document", ClarkEditor.SYSINFO.getInEncoding());
    int answer = fc.showDialog(this, "Load");

    // The directory is remembered whether the user loads or cancels.
    ClarkEditor.SYSINFO.updateLastImportFileDirectory(fc.getCurrentDirectory().getAbsolutePath());

    if(answer == JFileChooser.APPROVE_OPTION)
    {
      // The chooser's filters carry an encoding code as their id, so the selected filter decides
      // how the file is decoded; the cast expects a DefaultFileFilter.
      DefaultFileFilter idFilter = (DefaultFileFilter)fc.getFileFilter();
      fileEncoding = idFilter.getId();

      ClarkEditor.SYSINFO.setInEncoding(fileEncoding); // set last encoding
      fileString = fc.getSelectedFile().getAbsolutePath();
      return true;
    }
    else
      return false;
  }

  /**
   * Imports every CLaRK_document_dtd under DTDs. A DTDInfo that comes back null records its errors
   * under a 1-based number, and the loop moves on. On a name clash optionsMode decides: Skip
   * leaves the existing DTD, Overwrite deletes it first, Ask for each deletes it only on Yes, and
   * a No answer or New Name mode prompts for a new name. The DTD is then inserted, saved to the
   * file name memory gives it, and reported.
   */
  private void setNewDTDs(Element node)
  {
    Vector vectorDTDs = ClarkEditor.MEMORY.getDTDs();
    LinkedList result = MainXPath.processXPath("DTDs/CLaRK_document_dtd", node);
    if(result.size() == 0)
    {
      resultMessage.append("\nLoaded DTDs\nThere are no DTDs data in the document.\n");
      return;
    }

    for(int i=0; i<result.size(); i++)
    {
      StringBuffer reportMessage = new StringBuffer();
      StringBuffer actionComment = new StringBuffer();
      StringBuffer error = new StringBuffer();
      DTDInfo dtdInfo = DTDIOManager.getDTDInfoFromDOM((Element)result.get(i), reportMessage,
                                                       actionComment, error);
      if (dtdInfo == null)
      {
        dtdsErrorMessage.append("\nDTD " + (i+1) + " errors:\n");
        dtdsErrorMessage.append(error);
        continue;
      }

      DTD dtd = dtdInfo.getDTD();
      String doctype = dtdInfo.getDoctype();
      String dtdName = dtdInfo.getName();

      boolean overwrite = false;

      // indexOf on the stored names detects a clash; with no clash, overwrite stays false and the
      // DTD is inserted under its own name in every mode.
      if(vectorDTDs.indexOf(dtdName) != -1)
      {
        if(optionsMode == ImportOptionsDialog.DONOT_OVERWRITE_ALL_SKIP) // do nothing, continue with the next DTD
          continue;

        if(optionsMode == ImportOptionsDialog.OVERWRITE_ALL)
          overwrite = true; // delete the DTD with a this name from memory and import the new DTD

        if(optionsMode == ImportOptionsDialog.ASK_FOREACH
           || optionsMode == ImportOptionsDialog.DONOT_OVERWRITE_ALL_NEW_NAME)
        {
          boolean setNewDoctype = true;
          String modeMessage = "Do you want to overwrite the DTD - " + dtdName + "?";
          if(optionsMode == ImportOptionsDialog.ASK_FOREACH)
          {
            int answer = JOptionPane.showConfirmDialog(this, modeMessage,
                                                       "Confirmation Message", JOptionPane.YES_NO_OPTION);
            if(answer == JOptionPane.YES_OPTION) // overwrite this DTD
            {
              overwrite = true;
              setNewDoctype = false;
            }
          }

          // Reached in New Name mode, or in Ask for each mode after a No answer.
          if(setNewDoctype)
          {
            // ask for new name for the DTD
            ClarkDialog dialog = new ClarkDialog(this, "The DTD Name Already In Use!");
            String newDTDname = dialog.showDialog("Please enter a new name for the DTD :", dtdName);

            // Cancelling the rename skips this DTD and leaves the existing one in memory.
            if(newDTDname == null) // cancel pressed
              continue;

            // Keeping the proposed name counts as overwriting, so the old DTD is deleted before
            // insertion.
            if(newDTDname.equals(dtdName))
              overwrite = true;

            dtdName = newDTDname;
          }
        }
      }

      if(overwrite)
        ClarkEditor.MEMORY.deleteDTD(dtdName);

      // insertDTD returns the name the DTD was actually stored under; that name, not dtdName,
      // selects the save file and is compared in the report.
      String saved = ClarkEditor.MEMORY.insertDTD(dtd, doctype, dtdName);

      String fileName = ClarkEditor.MEMORY.dtdManager.getDTDFileName(saved);
      DTDIOManager.saveDTD(fileName, dtdInfo);

      processDTDsImportResult(saved, dtdName);
    }

    if(dtdsResultMessage.length() != 0)
    {
      resultMessage.append("\nLoaded DTDs:\n");
      resultMessage.append(dtdsResultMessage);
    }

    if(dtdsWarningMessage.length() != 0)
    {
      warningMessage.append("\nDTDs Warnings:\n");
      warningMessage.append(dtdsWarningMessage);
    }

    if(dtdsErrorMessage.length() != 0)
    {
      errorMessage.append("\nDTDs Errors:\n");
      errorMessage.append(dtdsErrorMessage);
    }
  }

  /**
   * A stored name equal to the requested one gives a plain result line; a different one becomes a
   * warning that shows both names.
   */
  private void processDTDsImportResult(String saved, String newDoctype)
  {
    if(saved.equals(newDoctype))
      dtdsResultMessage.append("DTD name - " + newDoctype + "\n");
    else // saved name differs from DTD name
      dtdsWarningMessage.append("DTD name - " + newDoctype + ". Saved as: " + saved + "\n");
  }

  /**
   * Imports every tokenizer element under Tokenizers through TokenizerIO.importTokenizer, which
   * returns a status text. oldName is reported as the tokenizer name, and the 1-based position
   * numbers any errors.
   */
  private void setNewTokenizers(Element node)
  {
    LinkedList result = MainXPath.processXPath("Tokenizers/tokenizer", node);
    if(result.size() == 0)
    {
      resultMessage.append("\nLoaded Tokenizers\nThere are no tokenizers data in the document.\n");
      return;
    }

    for(int i=0; i<result.size(); i++)
    {
      Node currentNode = (Node)result.get(i);
      StringBuffer oldName = new StringBuffer();
      String message = TokenizerIO.importTokenizer(currentNode, oldName, false);

      processImportTokenizerResult(message, oldName, i+1);
    }

    if(tokenizersResultMessage.length() != 0)
    {
      resultMessage.append("\nLoaded Tokenizers:\n");
      resultMessage.append(tokenizersResultMessage);
    }

    if(tokenizersErrorMessage.length() != 0)
    {
      errorMessage.append("\nTokenizer Errors:");
      errorMessage.append(tokenizersErrorMessage);
    }
  }

  private void processImportTokenizerResult(String message, StringBuffer tokenizerName, int i)
  {
    // The status text is classified by substring. Without the saved phrase, the whole text is an
    // error. With it, a text shorter than 40 characters, or one that also reports successful
    // compilation, counts as success; anything else is treated as compile errors.
    int pos = message.indexOf("Tokenizer is successfully saved");
    if(pos != -1) // successfully saved
    {
      if(message.length() < 40) // NO errors occured
        tokenizersResultMessage.append("Tokenizer name - " + tokenizerName + "\n");
      else if(message.indexOf("Tokenizer is successfully compiled") != -1)
        tokenizersResultMessage.append("Tokenizer name - " + tokenizerName + "\n");
      else // compile errors
      {
        // Removes the 31-character saved phrase plus the three characters after it, leaving only
        // the compile messages; a phrase at position 0 clears characters 0 to 33.
        StringBuffer sb = new StringBuffer(message);
        sb.replace(pos, pos + 34, "");
        tokenizersErrorMessage.append("\nTokenizer " + i + " errors:\n");
        tokenizersErrorMessage.append(sb);
      }
    }
    else
    {
      tokenizersErrorMessage.append("\nTokenizer " + i + " errors:\n");
      tokenizersErrorMessage.append(message);
    }
  }

  /**
   * Only the first CLaRK_document_filters element is read. ClarkFilterIO applies optionsMode
   * itself and collects its own result, warning and error texts, which are appended afterwards.
   */
  private void setNewFilters(Element node)
  {
    LinkedList result = MainXPath.processXPath("CLaRK_document_filters", node);
    if(result.size() == 0)
    {
      resultMessage.append("\nLoaded Filters\nThere are no filters data in the document.\n");
      return;
    }

    Element filtersTree = (Element)result.get(0);
    ClarkFilterIO filterIO = new ClarkFilterIO(null, null);
    filterIO.getFiltersFromDOM(filtersTree, optionsMode);

    ClarkEditor.MEMORY.dumpFilters(); // refresh table
    resultMessage.append(filterIO.getResultMessage());
    warningMessage.append(filterIO.getWarningMessage());
    errorMessage.append(filterIO.getErrorMessage());

  }

  /**
   * Reads the first CLaRK_document_xpathmacros element into the shared keyEditorIO and runs
   * validation. It then appends the IO's result text, the validated names and the IO's error text.
   */
  private void setNewXPathMacros(Element node, KeyEditorDialogIO keyEditorIO)
  {
    LinkedList result = MainXPath.processXPath("CLaRK_document_xpathmacros", node);
    if(result.size() == 0)
    {
      resultMessage.append("\nLoaded XPath Macros\nThere are no XPath Macros data in the document.\n");
      return;
    }

    Element xpathMacros = (Element)result.get(0);
    keyEditorIO.getXPathMacrosFromDOM(xpathMacros, optionsMode);

    StringBuffer validatedDocTypes = validateXPathMacros(keyEditorIO);

    ClarkEditor.MEMORY.dumpXPathMacros(); // refresh table
    resultMessage.append(keyEditorIO.getXPathMacrosResultMessage());

    if(validatedDocTypes.length() != 0)
      resultMessage.append(validatedDocTypes);

    errorMessage.append(keyEditorIO.getXPathMacrosErrorMessage());
  }

  /**
   * Only warnings trigger validation. They are shown first; then the invalid macros are fetched,
   * sorted into the macro and doctype lists, and opened in a KeyEditorDialog together with an
   * empty table. The names it reports as validated are returned, or an empty buffer when there
   * were no warnings or no invalid macros.
   */
  private StringBuffer validateXPathMacros(KeyEditorDialogIO keyEditorIO)
  {
    StringBuffer validatedDocTypes = new StringBuffer();
    StringBuffer warnings = keyEditorIO.getXPathMacrosWarningMessage();

    if(warnings.length() != 0)
    {
      DialogUtils.showResultDialog(this, "Import XPath Macros Warnings", warnings.toString());

      Hashtable invalidXPathMacros = new Hashtable();
      LinkedList allXpathMacros = new LinkedList();
      LinkedList doctypes = new LinkedList();

      keyEditorIO.getInvalidXPathMacrosDataSorted(allXpathMacros, doctypes);
      if(!allXpathMacros.isEmpty())
      {
        boolean isXPathMacros = true;
        validatedDocTypes = showInvalidDefinitionsXPathMacros(isXPathMacros, invalidXPathMacros, allXpathMacros, doctypes);
      }
    }

    return validatedDocTypes;
  }

  /**
   * Follows the XPath macro steps, using the first CLaRK_document_keys element and the key texts
   * of the shared keyEditorIO.
   */
  private void setNewKeys(Element node, KeyEditorDialogIO keyEditorIO)
  {
    LinkedList result = MainXPath.processXPath("CLaRK_document_keys", node);
    if(result.size() == 0)
    {
      resultMessage.append("\nLoaded Keys\nThere are no Keys data in the document.\n");
      return;
    }

    Element keysTree = (Element)result.get(0);
    keyEditorIO.getKeysFromDOM(keysTree, optionsMode);

    StringBuffer validatedNames = validateKeys(keyEditorIO);

    ClarkEditor.MEMORY.dumpKeys(); // refresh table
    resultMessage.append(keyEditorIO.getKeysResultMessage());

    if(validatedNames.length() != 0)
      resultMessage.append(validatedNames);

    errorMessage.append(keyEditorIO.getKeysErrorMessage());
  }

  /**
   * Unlike the macro path, the invalid keys arrive as a Hashtable and the two lists given to the
   * dialog stay empty. Validation runs only when there are warnings and the table is non-empty.
   */
  private StringBuffer validateKeys(KeyEditorDialogIO keyEditorIO)
  {
    StringBuffer validatedNames = new StringBuffer();
    StringBuffer warnings = keyEditorIO.getKeysWarningMessage();

    if(warnings.length() != 0)
    {
      DialogUtils.showResultDialog(this, "Import Keys Warnings", warnings.toString());

      boolean isXPathMacro = false;
      Hashtable invalidKeysData = new Hashtable();
      LinkedList allKeysData = new LinkedList();
      LinkedList doctypes = new LinkedList();

      invalidKeysData = keyEditorIO.getInvalidKeysData();
      if(!invalidKeysData.isEmpty())
        validatedNames = showInvalidDefinitionsKeys(isXPathMacro, invalidKeysData, allKeysData, doctypes);
    }

    return validatedNames;
  }

  /**
   * Appends warnings and errors after the per-kind results, adds a header in front and shows one
   * dialog. Nothing is shown when all three buffers are empty, and the buffers are not cleared
   * afterwards.
   */
  private void showImportDefinitionsResult()
  {
    if(warningMessage.length() != 0)
    {
      resultMessage.append("\nLoading Definition Warnings:");
      resultMessage.append(warningMessage);
    }

    if(errorMessage.length() != 0)
    {
      resultMessage.append("\nLoading Definition Errors:");
      resultMessage.append(errorMessage);
    }

    if(resultMessage.length() == 0)
      return;

    resultMessage.insert(0, "\nLoading Definition Results:");
    DialogUtils.showResultDialog(this, "Import Definitions Results", resultMessage.toString());
  }

  /**
   * Any exception from the loader is shown to the user and turned into a null return, which
   * actionPerformed treats as an aborted import.
   */
  public Element readDefinitionsFromFile(String fileName, short encoding)
  {
    Document document = null;

    try
    {
      document = Loader.loadDocumentAux(fileName, null, encoding, false);
    }
    catch(Exception e)
    {
      JOptionPane.showMessageDialog(this, "There was an error while loading XML definitions file.\n" +
                                    e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);

      return null;
    }

    return document.getDocumentElement();
  }

  private StringBuffer showInvalidDefinitionsXPathMacros(boolean isXPathMacros, Hashtable invalidXPathMacros,
                                                         LinkedList allXpathMacros, LinkedList doctypes)
  {
    // The validated names are read as soon as setVisible returns.
    KeyEditorDialog keyEditorDialog = new KeyEditorDialog(isXPathMacros, invalidXPathMacros, allXpathMacros, doctypes);
    keyEditorDialog.setVisible(true);

    return keyEditorDialog.getValidatedXPathMacroNames();
  }

  private StringBuffer showInvalidDefinitionsKeys(boolean isXPathMacros, Hashtable invalidKeysData,
                                                  LinkedList allKeysData, LinkedList doctypes)
  {
    KeyEditorDialog keyEditorDialog = new KeyEditorDialog(isXPathMacros, invalidKeysData, allKeysData, doctypes);
    keyEditorDialog.setVisible(true);

    return keyEditorDialog.getValidatedKeyNames();
  }

  /**
   * The ButtonGroup allows at most one selection and button 0 starts selected; NOT_SELECTED is the
   * fallback when no button is selected.
   */
  private void setOptionsMode()
  {
    if(button[0].isSelected())
      optionsMode = ImportOptionsDialog.OVERWRITE_ALL;
    else if(button[1].isSelected())
      optionsMode = ImportOptionsDialog.DONOT_OVERWRITE_ALL_SKIP;
    else if(button[2].isSelected())
      optionsMode = ImportOptionsDialog.DONOT_OVERWRITE_ALL_NEW_NAME;
    else if(button[3].isSelected())
      optionsMode = ImportOptionsDialog.ASK_FOREACH;
    else
      optionsMode = ImportOptionsDialog.NOT_SELECTED;
  }
}
