/*
 * Modal dialog that writes the chosen kinds of definitions held in ClarkEditor.MEMORY (DTDs,
 * tokenizers, filters, XPath macros, keys) into one XML file under a CLaRK_document_definitions
 * root. The constructor builds and shows the dialog. Pressing OK asks for the target file and
 * encoding, builds each selected section and prints the tree to the file. Tokenizers are exported
 * first in parent-before-child order, and their names plus some built-in names collect in
 * exportedTokenizers for the DTD and key exporters. Result and warning texts accumulate in two
 * buffers and appear in one dialog at the end.
 */
package clark.editor.ImportExport;

import clark.common.ClarkFileChooser;
import clark.dialogs.DialogUtils;
import clark.dtd.DTDImpl;
import clark.dtd.dtdIO.DTDIOManager;
import clark.editor.ClarkEditor;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.memory.DTDInfo;
import clark.sort.keys.editor.KeyEditorDialogIO;
import clark.tokenizer.ClarkFilterIO;
import clark.tokenizer.TokenizerIO;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ExportDefinitions extends JDialog implements ActionListener {

  /**
   * Filled by getTokenizerHierarchy: the primitive tokenizer names, and all names in export order
   * with primitives first.
   */
  private LinkedList primitiveTokenziersLL, orderedTokenizersLL;
  /**
   * Summary text appended by each section exporter; warningMessage is added to it only if
   * non-empty.
   */
  private StringBuffer resultMessage = new StringBuffer();
  private StringBuffer warningMessage = new StringBuffer();
  private JCheckBox dtdsCheck, tokenizersCheck, filtersCheck,
                    xpathMacrosCheck, keysCheck;
  /**
   * Output encoding id and absolute path, set by getExportFileData before any section is built.
   */
  private short fileEncoding;
  private String fileString;
  /**
   * Names the DTD and key exporters may refer to: the exported tokenizers plus those added by
   * addDefaultTokenizers, collected afresh for each dialog instance.
   */
  private LinkedList exportedTokenizers = new LinkedList();
    
  /**
   * The dialog is modal, so the constructor does not return until the dialog is closed.
   */
  public ExportDefinitions() {
    super(ClarkEditor.clarkFrame, "Export Definitions", true);
    showDialog();
  }
  
  private void showDialog() {
    JPanel definitionsPanel = new JPanel(new GridLayout(5, 1));
    definitionsPanel.setBorder(BorderFactory.createTitledBorder("Choose Definitions"));
    dtdsCheck = new JCheckBox("DTDs", true);
    tokenizersCheck = new JCheckBox("Tokenizers", true);
    filtersCheck = new JCheckBox("Filters", true);
    xpathMacrosCheck = new JCheckBox("XPath Macros           ", true);
    keysCheck = new JCheckBox("Keys", true);
    definitionsPanel.add(dtdsCheck);
    definitionsPanel.add(tokenizersCheck);
    definitionsPanel.add(filtersCheck);
    definitionsPanel.add(xpathMacrosCheck);
    definitionsPanel.add(keysCheck);    
    getContentPane().add("North", definitionsPanel);
    
    JPanel pane = new JPanel();
    JButton button = new JButton("OK");
    button.addActionListener(this);
    button.setDefaultCapable(true);
    pane.add(button);
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(this);
    pane.add(cancelButton);    
    getContentPane().add("South", pane);
    
    getRootPane().setDefaultButton(button);      
    pack();
    setLocationRelativeTo(getOwner());
    setVisible(true);
  }
  
  public void actionPerformed(ActionEvent e) {
    if (e.getActionCommand().equals("OK")) {
      // Disposed before the file chooser opens; a cancelled or refused file choice ends the export
      // with nothing written.
      this.dispose();
      if (!getExportFileData()) {
        return;
      }
      Document definitionsDoc = Loader.getEmptyDocument();
      Element rootElement = definitionsDoc.createElement("CLaRK_document_definitions");
      // tokenizers first, so the list of exported tokenizers is ready for DTDs and keys
      if (tokenizersCheck.isSelected()) {
        getTokenziersDOM(definitionsDoc, rootElement);
      }
      // Runs even when tokenizers are not exported, so DTDs and keys can still refer to the
      // built-in names.
      addDefaultTokenizers();
      
      if (dtdsCheck.isSelected()) {
        getDTDsDOM(definitionsDoc, rootElement);
      }      
      if (filtersCheck.isSelected()) {
        getFiltersDOM(definitionsDoc, rootElement);
      }      
      // One KeyEditorDialogIO serves both macros and keys, built on the same document as the other
      // sections.
      KeyEditorDialogIO ki = new KeyEditorDialogIO(definitionsDoc);
      if (xpathMacrosCheck.isSelected()) {
        getXPathMacrosDOM(rootElement, ki);
      }      
      if (keysCheck.isSelected()) {
        ki.setExportedTokenizers(exportedTokenizers);
        getKeysDOM(rootElement, ki);
      }

      saveInFile(fileString, fileEncoding, rootElement);
      showExportDefinitionsResult();
      this.dispose();
    } else if (e.getActionCommand().equals("Cancel")) {
      this.dispose();
    }
  }
  
  /**
   * Default, Mixed and MixedWord are added unless the tokenizer export already listed them;
   * [NoTokenizer] and the empty string are added without a check.
   */
  private void addDefaultTokenizers() {
    if (exportedTokenizers.indexOf("Default") == -1) {
      exportedTokenizers.add("Default");
    }
    if (exportedTokenizers.indexOf("Mixed") == -1) {
      exportedTokenizers.add("Mixed");
    }
    if (exportedTokenizers.indexOf("MixedWord") == -1) {
      exportedTokenizers.add("MixedWord");
    }
    exportedTokenizers.add("[NoTokenizer]");
    exportedTokenizers.add("");
  }
  
  /**
   * Returns true only when a file was approved and, if that file exists, the user chose Yes; No,
   * Cancel or closing the confirm box returns false. The last export directory is saved even when
   * the chooser is cancelled. The encoding picked through the chooser's filter becomes the new
   * default output encoding.
   */
  private boolean getExportFileData() {
    ClarkFileChooser cfc =                                  
        new ClarkFileChooser(ClarkEditor.SYSINFO.getLastExportFileDirectory(), 
        "Save", "Export Definitions", ClarkEditor.SYSINFO.getOutEncoding());
    final int returnVal = cfc.showDialog( // show dialog
        this, "Save");
    ClarkEditor.SYSINFO.updateLastExportFileDirectory(cfc
        .getCurrentDirectory().getAbsolutePath());                

    if (returnVal != JFileChooser.APPROVE_OPTION) {
      return false;
    }
    fileEncoding = ((DefaultFileFilter) cfc.getFileFilter()).getId();
    ClarkEditor.SYSINFO.setOutEncoding(fileEncoding);                
   
    fileString = cfc.getSelectedFile().getAbsolutePath();
    File file = new File(cfc.getSelectedFile().getAbsolutePath());
    int answer = 0; // just to initialize
    if (file.exists()) {
      answer = JOptionPane.showConfirmDialog(
          this,
          "File already exists.\n Press Yes to replace it or No to cancel!",
          "File exists", 
          JOptionPane.YES_NO_CANCEL_OPTION,
          JOptionPane.QUESTION_MESSAGE
          );
      if (answer == JOptionPane.CANCEL_OPTION) return false;
      if (answer == JOptionPane.YES_OPTION);
      else return false;
    }
    return true;
  }
    
  /**
   * Writes tokenizers in the order from getTokenizerHierarchy so that each complex tokenizer
   * follows the tokenizer it is built on, and records every name in exportedTokenizers.
   */
  private void getTokenziersDOM(Document ownerDocument, Element rootElement) {
    ClarkEditor.clarkFrame.setStatus("Saving Tokenizers");
    resultMessage.append("\nSaved Tokenizers:\n");
    getTokenizerHierarchy();
    Element tokenizersEl = ownerDocument.createElement("Tokenizers");
    for (ListIterator iter = orderedTokenizersLL.listIterator(); 
         iter.hasNext();) {
      String tName = (String) iter.next();
      tokenizersEl.appendChild(TokenizerIO.convertTokenizerToDom(ownerDocument, 
          ClarkEditor.MEMORY.getTokenizer(tName)));
      resultMessage.append("Tokenizer name - ").append(tName).append('\n');
      exportedTokenizers.add(tName);
    }
    if (tokenizersEl != null) {
      rootElement.appendChild(tokenizersEl);
    }
    ClarkEditor.clarkFrame.clearStatus();
   }
   
  /**
   * DTDs are written in the order from getSortedDTDs, each converted against exportedTokenizers,
   * with its warnings collected. The combined DTD warnings are inserted at the start of
   * warningMessage, ahead of any already there.
   */
  private void getDTDsDOM(Document ownerDocument, Element rootElement) {
    ClarkEditor.clarkFrame.setStatus("Saving DTDs");
    resultMessage.append("\nSaved DTDs\n");
    Element dtdsEl = ownerDocument.createElement("DTDs");

    Vector sortedDTDs = getSortedDTDs(ClarkEditor.MEMORY.getDTDs());
    StringBuffer allWarnings = new StringBuffer();
    for (int i = 0; i < sortedDTDs.size(); i++) {
      String dtdName = (String) sortedDTDs.get(i);
      DTDInfo dtdInfo = ClarkEditor.MEMORY.getDTDInfo(dtdName);
      StringBuffer dtdWarnings = new StringBuffer();
      dtdsEl.appendChild(DTDIOManager.createDTDDOM(
          dtdInfo, ownerDocument, exportedTokenizers, dtdWarnings));
      resultMessage.append("DTD name - ").append(dtdName).append('\n');
      if (dtdWarnings.length() != 0) {
        allWarnings.append(dtdWarnings);
      }
    }
    if (allWarnings.length() != 0) {
      warningMessage.insert(0, "\nDTD warnings:" + allWarnings);
    }
    if (dtdsEl != null) {
      rootElement.appendChild(dtdsEl);
    }
    ClarkEditor.clarkFrame.clearStatus();
  }
      
  /**
   * The filters section is added only when ClarkFilterIO returns an element, but its result text
   * is appended either way.
   */
  private void getFiltersDOM(Document ownerDocument, Element rootElement) {
    ClarkEditor.clarkFrame.setStatus("Saving Filters");
    ClarkFilterIO io = new ClarkFilterIO(ownerDocument);
    Element filtersEl = 
        io.createFiltersDOM(getLinkedList(ClarkEditor.MEMORY.getFiltersNames()));
    if (filtersEl != null) {
      rootElement.appendChild(filtersEl);
    }
    resultMessage.append(io.getResultMessage());
    ClarkEditor.clarkFrame.clearStatus();
  }
  
  private void getXPathMacrosDOM(Element rootElement, KeyEditorDialogIO ki) {
    ClarkEditor.clarkFrame.setStatus("Saving XPath Macros");
    Element xPathMacrosEl = 
        ki.createXPathMacrosDOM(getLinkedList(ClarkEditor.MEMORY.getXPathMacros()));
    if (xPathMacrosEl != null) {
      rootElement.appendChild(xPathMacrosEl);
    }
    resultMessage.append(ki.getXPathMacrosResultMessage());
    ClarkEditor.clarkFrame.clearStatus();
  }
  
  /**
   * Keys use the exportedTokenizers list set on ki just before this call; key warnings go to
   * warningMessage.
   */
  private void getKeysDOM(Element rootElement, KeyEditorDialogIO ki) {
    ClarkEditor.clarkFrame.setStatus("Saving Keys");
    Element keysEl = 
        ki.createKeysDOM(getLinkedList(ClarkEditor.MEMORY.getKeyNames()));
    if (keysEl != null) {
      rootElement.appendChild(keysEl);
    }
    resultMessage.append(ki.getKeysResultMessage());
    warningMessage.append(ki.getKeysWarningMessage());
    ClarkEditor.clarkFrame.clearStatus();
  }
  
  private void showExportDefinitionsResult() {
    if (warningMessage.length() != 0) {   
      resultMessage.append("\nSaving definitions warnings:" + warningMessage);
    }
    
    DialogUtils.showResultDialog(this, "Export Definitions Results",
      resultMessage.toString());  
  }
    
  /**
   * A printing failure is shown in an error dialog and not rethrown, so the result dialog still
   * follows.
   */
  private void saveInFile(String fileString, short encoding, Element rootElement) {
    try {
      DOMPrinter.printDOM(rootElement, fileString,
          null, null, encoding, true);
    } catch (Exception e) {
      JOptionPane.showMessageDialog(this,
          "Error while saving XML definitions file: " + e.getMessage(),
          "Error!", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Orders tokenizer names for export: primitives first, arranged by DTDImpl.insertElementInList,
   * then for each primitive its complex tokenizers level by level. For primitive P with complex A
   * (parent P), B (parent A) and C (parent P), the order is P, then the level {A, C}, then {B}.
   */
  private void getTokenizerHierarchy() {
    primitiveTokenziersLL = new LinkedList();
    orderedTokenizersLL = new LinkedList();
    LinkedList complexTokenizersLL = groupTokenizers();
    for (ListIterator iter = primitiveTokenziersLL.listIterator(); iter.hasNext();) {
      String pName = (String) iter.next();
      DTDImpl.insertElementInList(orderedTokenizersLL, pName);
    }
    LinkedList groupedTokenizersLL = groupComplexTokenizers(complexTokenizersLL);
    getOrderedTokenizers(groupedTokenizersLL);
  }
  
  /**
   * Stores primitive tokenizer names in primitiveTokenziersLL and returns the complex ones.
   */
  private LinkedList groupTokenizers() {
    LinkedList complexTokenizersLL = new LinkedList();
    for (Enumeration tokenNamesEn = ClarkEditor.MEMORY.getTokenizersNames();
         tokenNamesEn.hasMoreElements();) {
      String tokenizerName = (String) tokenNamesEn.nextElement();
      if (ClarkEditor.MEMORY.getTokenizer(tokenizerName).isPrimitive()) {
        primitiveTokenziersLL.add(tokenizerName);
      } else {
        complexTokenizersLL.add(tokenizerName);
      }
    }
    return complexTokenizersLL;
  }  

  /**
   * Returns one list per primitive, at the same index as in primitiveTokenziersLL, holding the
   * complex tokenizers whose getPrimitive() has that name. primitiveTokenziersLL must be filled
   * first.
   */
  private LinkedList groupComplexTokenizers(LinkedList cLL) {
    LinkedList result = new LinkedList();
    for (int i=0; i<primitiveTokenziersLL.size(); i++) {
      result.add(new LinkedList());
    }
    for (ListIterator iter = cLL.listIterator(); iter.hasNext();) {
      String tName = (String) iter.next();
      String pName = 
          ClarkEditor.MEMORY.getTokenizer(tName).getPrimitive().getName();
      LinkedList pLL = (LinkedList) result.get(primitiveTokenziersLL.indexOf(pName));
      pLL.add(tName);
    }
    return result;
  }  

  /**
   * Walks the grouped lists and primitiveTokenziersLL in step, relying on their equal length and
   * matching order.
   */
  private void getOrderedTokenizers(LinkedList result) {
    ListIterator primIter = primitiveTokenziersLL.listIterator();
    for (ListIterator iter = result.listIterator(); iter.hasNext();) {
      LinkedList pLL = (LinkedList) iter.next();
      String pName = (String) primIter.next();
      getOrderForAPrimitive(pName, pLL);
    }
  }
  
  private void getOrderForAPrimitive(String pName, LinkedList pLL) {
    LinkedList pNamesLL = new LinkedList();
    pNamesLL.add(pName);
    getOrder(pNamesLL, pLL);
  }
  
  /**
   * One level per call: tokenizers in pLL whose parent name is in pNamesLL join the export order,
   * and the call repeats with them as parents and the rest as pLL. It stops when pLL is empty.
   */
  private void getOrder(LinkedList pNamesLL, LinkedList pLL) {
    LinkedList newPLL = new LinkedList();
    LinkedList newPLL2 = new LinkedList(pLL);
    if (pLL.size() == 0) {
      return; // exit recursive loop
    }
    for (int i=0; i<pLL.size(); i++) {
      String tName = (String) pLL.get(i);
      if (pNamesLL.indexOf(ClarkEditor.MEMORY.getTokenizer(tName).getParent().getName()) != -1) {
        newPLL.add(tName);
        newPLL2.remove(tName);
      }
    }
    if (newPLL.size() != 0) {
      addInOrderedTokenizersLL(newPLL);
    }
    if (pLL.size() != 0) {
      getOrder(newPLL, newPLL2);
    }
  }
  
  /**
   * Arranges one level in its own buffer before appending, so a level's names never mix with
   * earlier levels.
   */
  private void addInOrderedTokenizersLL(LinkedList pLL) {
    LinkedList buffer = new LinkedList();
    for (ListIterator iter = pLL.listIterator(); iter.hasNext();) {
      String tName = (String) iter.next();
      DTDImpl.insertElementInList(buffer, tName);
    }
    orderedTokenizersLL.addAll(buffer);
  }
  
  /**
   * Copies an enumeration into a list in enumeration order, casting each element to String.
   */
  public static LinkedList getLinkedList(Enumeration enumr) {
  
    LinkedList result = new LinkedList();
    while (enumr.hasMoreElements()) {
      result.add((String) enumr.nextElement());
    }
    return result;
  }
    
  /**
   * Builds a new list by passing each name through DTDImpl.insertElementInList, the helper that
   * also orders tokenizers here; the overload below does the same for a list it only reads.
   */
  public static LinkedList getSortedDefinitions(Enumeration enumeration) {
    LinkedList result = new LinkedList();
    while (enumeration.hasMoreElements()) {
      DTDImpl.insertElementInList(result, (String) enumeration.nextElement());
    }    
    return result;
  }
    
  public static LinkedList getSortedDefinitions(LinkedList linkedList) {
    LinkedList result = new LinkedList();
    ListIterator iter = linkedList.listIterator();
    while (iter.hasNext()) {
      DTDImpl.insertElementInList(result, (String) iter.next());
    }    
    return result;
  }
    
  /**
   * Applies the same kind of ordering to the DTD name Vector through
   * DTDImpl.insertElementInVector, for getDTDsDOM.
   */
  private Vector getSortedDTDs(Vector dtdsVector) {
    Vector sortedVector = new Vector();
    for (int i = 0; i < dtdsVector.size(); i++) {
      DTDImpl.insertElementInVector(sortedVector, ((String) dtdsVector.get(i)));
    }
    return sortedVector;
  }
}
