/*
 * Copies document index entries, together with the chain of groups above each one, between a live
 * file index and a standalone "fileIndex" tree, and runs the dialogs for loading and saving such
 * files. For export, processExport builds a new fileIndex element in doc and rebuilds under it the
 * group path of every index entry of the chosen docs. For import, processImport reads a file or a
 * given element, asks how to handle name clashes and groups, adds each doc through afm, and
 * rebuilds the imported group paths under a target group of the live index. Both directions go
 * through getPathsForADoc, which fills groupsForUpdate and merges paths into fileGroup, so root,
 * doc and fileGroup must be set before it runs. saveDOMToFile writes any node to a file the user
 * picks.
 */
package clark.internalFiles;

import clark.common.ClarkFileChooser;
import clark.common.ClarkUtils;
import clark.dialogs.DialogUtils;
import clark.editor.ClarkEditor;
import clark.editor.ImportExport.ImportOptionsDialog;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.newDOM.ClarkText;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.xpath.MainXPath;

import java.io.File;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTable;

public class AbstractFileManagerIO
{
  public AbstractFileManagerIO(AbstractFileManager afm, AbstractDocumentManager adm, String toolName, String corpusName, Document doc)
  {
    this.afm = afm;
    this.adm = adm;
    this.toolName = toolName;
    toolNameS = toolName + "s";
    this.corpusName = corpusName;
    this.doc = doc;
    groupsForUpdate = new LinkedList();
  }

  /**
   * Only this constructor creates resultImport and the two imported-name lists, so processImport
   * needs an object built with it; currentGroup names the group that imports without group
   * restoring also add each doc to.
   */
  public AbstractFileManagerIO(AbstractFileManager afm, AbstractDocumentManager adm, String toolName, String corpusName, Document doc, String currentGroup)
  {
    this(afm, adm, toolName, corpusName, doc);
    this.currentGroup = currentGroup;
    resultImport = new StringBuffer();
    oldImportedDocNames = new LinkedList();
    newImportedDocNames = new LinkedList();
  }

  public Element processExport(Object docNames[])
  {
    // The export tree is created in doc, its type attribute carries the plural tool name, and it
    // also serves as fileGroup, so paths are rebuilt directly under it.
    root = doc.createElement("fileIndex");
    root.setAttribute("type", toolNameS);
    fileGroup = root;

    for(int i = 0; i < docNames.length; i++)
    {
      String docName = (String)docNames[i];
      // A name may sit in several groups; each returned name node is exported with its own path,
      // and addDocNode later avoids listing the same name twice in one group.
      LinkedList docNodes = adm.getNodesForADocInAllGroups(corpusName, docName);

      getPathsForADoc(docNodes, null);
    }

    return root;
  }

  /**
   * newDocName is null on export and on overwrite import; otherwise each path's name text is
   * replaced with it before merging.
   */
  private void getPathsForADoc(LinkedList docNodes, String newDocName)
  {
    for(ListIterator li1 = docNodes.listIterator(); li1.hasNext(); getPathNodesForADoc((Node)li1.next(), newDocName));
  }

  private void getPathNodesForADoc(Node docEntryNode, String newDocName)
  {
    // Walks up from a name text node, so docPath becomes [text, entry, innermost group, ...,
    // outermost group], ending with the node just below the fileIndex element.
    LinkedList docPath = new LinkedList();
    docPath.add(docEntryNode);

    Node tmp = docEntryNode.getParentNode();
    Node currentNode = tmp.getParentNode();
    // The group that directly holds the entry is recorded for the groups-tree refresh at the end
    // of an import.
    groupsForUpdate.add(currentNode);

    while(!tmp.getNodeName().equals("fileIndex")) 
    {
      docPath.add(tmp);
      tmp = tmp.getParentNode();
    }

    // Drops the node directly under fileIndex, so paths are rebuilt relative to fileGroup; for
    // example fileIndex > top > g1 > entry > "a.xml" leaves [text, entry, g1].
    docPath.removeLast();

    if(newDocName != null)
    {
      setNewDocName(docPath, newDocName);
    }

    addNodesToDOM(docPath);
  }

  /**
   * Merges the path into fileGroup from the outermost group inward, reusing groups that already
   * exist by name and attaching only the missing rest; for example with path [text, entry, g2, g1]
   * and g1 already present but not g2, g1 is reused and g2 > entry > text is added under it.
   */
  private void addNodesToDOM(LinkedList docPath)
  {
    Node nodeToAddTo = fileGroup;
    // Two nodes left means the entry sits directly in the top group, so no group lookup is needed.
    if(docPath.size() == 2)
    {
      addDocNode(nodeToAddTo, docPath);
      return;
    }

    Node newFileGroup = null;
    Element currentPathNode = (Element)docPath.getLast();
    String currentGroupName = currentPathNode.getAttribute("name");

    // Each matched group is removed from the path; the loop stops at the first group name not
    // found, or once only text and entry remain.
    while((newFileGroup = getEqualGroupNode(nodeToAddTo, currentGroupName)) != null) 
    {
      nodeToAddTo = newFileGroup;
      docPath.removeLast();
      currentPathNode = (Element)docPath.getLast();
      currentGroupName = currentPathNode.getAttribute("name");

      if(docPath.size() == 2)
      {
        addDocNode(nodeToAddTo, docPath);
        return;
      }
    }

    addAllNodesToDom(nodeToAddTo, docPath);
  }

  /**
   * Returns the first element child whose name attribute equals the group name, or null when there
   * is none.
   */
  private Node getEqualGroupNode(Node currentPathNode, String currentGroupName)
  {
    NodeList children = currentPathNode.getChildNodes();
    if(children == null)
    {
      return null;
    }

    for(int i = 0; i < children.getLength(); i++)
    {
      Node n = children.item(i);

      if(n.getNodeType() == Node.ELEMENT_NODE && ((Element)n).getAttribute("name").equals(currentGroupName))
      {
        return n;
      }
    }

    return null;
  }

  /**
   * Attaches the outermost remaining node as the first child of currentNode, then chains each
   * inner node under the previous one, ending with the name text under the entry; docPath is
   * emptied in the process.
   */
  private void addAllNodesToDom(Node currentNode, LinkedList docPath)
  {
    Node n = (Node)docPath.removeLast();

    // The nodes belong to another tree (the index on export, the imported file on import), so each
    // goes through Loader.adoptSubtree for doc before being attached.
    Node n1 = Loader.adoptSubtree(doc, n, true);

    Node firstChild = currentNode.getFirstChild();
    if(firstChild == null)
    {
      currentNode.appendChild(n1);
    }
    else
    {
      currentNode.insertBefore(n1, firstChild);
    }

    Node currentNode1 = n1;
    int size = docPath.size();
    for(int i = 0; i < size; i++)
    {
      Node newNode = (Node)docPath.removeLast();
      newNode = Loader.adoptSubtree(doc, newNode, true);
      currentNode1.appendChild(newNode);
      currentNode1 = newNode;
    }
  }

  /**
   * Adds the entry and its name only when the group has no entry with that name, so a doc exported
   * or imported twice into the same group stays listed once.
   */
  private void addDocNode(Node currentNode, LinkedList docPath)
  {
    Node docEntryNode = (Node)docPath.get(1);
    Node docName = (Node)docPath.get(0);

    if(!isNameInGroup(currentNode, docName.getNodeValue()))
    {
      docEntryNode.appendChild(docName);

      currentNode = addDoc(currentNode, docEntryNode);
      addDoc(currentNode, docName);
    }
  }

  private Node addDoc(Node currentNode, Node nodeToAdd)
  {
    Node n = Loader.adoptSubtree(doc, nodeToAdd, true);
    currentNode.appendChild(n);

    return n;
  }

  /**
   * Only children named "entry" are checked, and each is expected to hold its name as its first
   * child.
   */
  private boolean isNameInGroup(Node groupNode, String docName)
  {
    NodeList children = groupNode.getChildNodes();
    if(children == null)
    {
      return false;
    }

    for(int i = 0; i < children.getLength(); i++)
    {
      Node n = children.item(i);

      if(!n.getNodeName().equals("entry"))
      {
        continue;
      }

      String nodeValue = n.getFirstChild().getNodeValue();

      if(nodeValue.equals(docName))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * docPath's first node must be a ClarkText; it is changed in place, which on import means a node
   * of the imported tree.
   */
  private void setNewDocName(LinkedList docPath, String newDocName)
  {
    ClarkText nt = (ClarkText)docPath.get(0);
    nt.setData(newDocName);
  }

  /**
   * A null importedRoot makes the user pick a file; fileGroup is the target group unless the user
   * chooses the absolute group path, which switches to the corpus's file-group root.
   */
  public void processImport(Element importedRoot, Element fileGroup)
  {
    // Rebinding doc to the live index's document makes nodes adopted during import belong to the
    // index rather than to an export tree.
    root = adm.getIndex();
    doc = root.getOwnerDocument();

    if(importedRoot == null)
    {
      this.importedRoot = getImportedRootNode();
    }
    else
    {
      this.importedRoot = importedRoot;
    }

    // Null here means the file dialog was cancelled or loading failed, and getImportedRootNode has
    // already informed the user in the failure case.
    if(this.importedRoot == null)
    {
      return;
    }

    if(!this.importedRoot.getTagName().equals(afm.getImportedDocRootName()))
    {
      // Message type 0 is JOptionPane.ERROR_MESSAGE.
      JOptionPane.showMessageDialog(afm, "This file does not contain a valid " + toolName + " document!", "Error", 0);
      return;
    }

    // Group restoring is offered only when the imported tree matches the XPath "/fileIndex".
    withGroupsMode = isWithGroupsMode();

    LinkedList allImportedDocNames = getAllImportedDocNames();
    nameClash = ClarkUtils.isNameClash(adm, corpusName, allImportedDocNames);

    ImportOptionsDialog importOptionsDialog = null;
    String titleCheck1 = afm.getTitleCheck1();

    // With a clash the dialog always appears; its option mode is later passed to
    // ImportOptionsDialog.getImportedName for each doc whose name is taken.
    if(nameClash)
    {
      if(withGroupsMode)
      {
        importOptionsDialog = new ImportOptionsDialog(afm, true, titleCheck1, "Restore group structure", "Absolute group path");
        // The user may turn group restoring off; absoluteGroupPath is set only here or in the
        // matching branch below, so it stays false when no fileIndex was found.
        withGroupsMode = importOptionsDialog.getIsCheck2Selected();
        absoluteGroupPath = importOptionsDialog.getIsCheck3Selected();
      }
      else
      {
        importOptionsDialog = new ImportOptionsDialog(afm, true, titleCheck1, null, null);
      }

      optionsMode = importOptionsDialog.getOptionsMode();
      if(!importOptionsDialog.getIsOK())
      {
        ClarkEditor.clarkFrame.clearStatus();
        return;
      }
    }
    else
    {
      if(withGroupsMode)
      {
        if(titleCheck1 != null)
        {
          importOptionsDialog = new ImportOptionsDialog(afm, false, titleCheck1, "Restore group structure", "Absolute group path");
        }
        else
        {
          importOptionsDialog = new ImportOptionsDialog(afm, false, null, "Restore group structure", "Absolute group path");
        }
        withGroupsMode = importOptionsDialog.getIsCheck2Selected();
        absoluteGroupPath = importOptionsDialog.getIsCheck3Selected();
      }
      else
      if(titleCheck1 != null)
      {
        importOptionsDialog = new ImportOptionsDialog(afm, false, titleCheck1, null, null);
      }

      // Without a clash no dialog may be shown at all, which leaves NOT_SELECTED; when one is
      // shown, its mode replaces this below.
      optionsMode = ImportOptionsDialog.NOT_SELECTED;
    }

    if(importOptionsDialog != null)
    {
      optionsMode = importOptionsDialog.getOptionsMode();
      if(!importOptionsDialog.getIsOK())
      {
        ClarkEditor.clarkFrame.clearStatus();
        return;
      }

      // check1Status is handed to afm for every doc that gets added.
      check1Status = importOptionsDialog.getIsCheck1Selected();
    }

    if(absoluteGroupPath)
    {
      this.fileGroup = adm.getFileGroupRoot(corpusName);
    }
    else
    {
      this.fileGroup = fileGroup;
    }

    // Adding fills resultImport and both name lists, which addSpecificInfo then receives.
    addImportedDocs();
    ClarkEditor.clarkFrame.clearStatus();

    afm.addSpecificInfo(this.importedRoot, oldImportedDocNames, newImportedDocNames, resultImport);

    if(resultImport.length() == 0)
    {
      resultImport.append("No " + toolNameS + " loaded");
    }
    ClarkEditor.clarkFrame.clearStatus();

    DialogUtils.showResultDialog(afm, "Load " + toolNameS, resultImport.toString());

    // needsUpdate makes the window listener save the index when the file manager closes.
    afm.updateGroupsTree(groupsForUpdate);
    afm.needsUpdate = true;
  }

  /**
   * Returns the loaded root element, or null when the chooser returns anything other than 0 or
   * loading throws.
   */
  private Element getImportedRootNode()
  {
    ClarkFileChooser fileChooser = new ClarkFileChooser(
      afm.getRelevantLastImportDirectory(), 
      "Load", "Load " + toolNameS, 
      ClarkEditor.SYSINFO.getInEncoding());

    int option = fileChooser.showDialog(ClarkEditor.clarkFrame, "Load");
    if(option != 0)
    {
      return null;
    }
    // The chosen filter's id is the encoding used for reading, and it is stored back in SYSINFO so
    // the next load dialog starts with it.
    short encoding = ((DefaultFileFilter)fileChooser.getFileFilter()).getId();
    ClarkEditor.SYSINFO.setInEncoding(encoding);

    afm.updateRelevantLastImportDirectory(fileChooser.getCurrentDirectory().getAbsolutePath());

    File f = new File(fileChooser.getSelectedFile().getAbsolutePath());

    ClarkEditor.clarkFrame.setStatus("Loading " + toolNameS + " from file: " + f.getName());

    Document doc = null;
    Element root = null;
    try
    {
      doc = 
        Loader.loadDocumentAux(fileChooser.getSelectedFile().getAbsolutePath(), null, encoding, true);
      root = doc.getDocumentElement();
      ClarkEditor.clarkFrame.clearStatus();

      return root;
    }
    catch(Exception x)
    {
      JOptionPane.showMessageDialog(
        afm, 
        "Error loading file '" + fileChooser.getSelectedFile().getAbsolutePath() + "'!\n"
          + x.getMessage() + "\n" + "No " + toolNameS + " loaded.", 
        "I/O error", 
        JOptionPane.ERROR_MESSAGE);

      ClarkEditor.clarkFrame.clearStatus();
      return null;
    }
  }

  /**
   * Handles each doc subtree selected from the imported file; ii is its 1-based position, used in
   * messages and passed to afm.
   */
  private void addImportedDocs()
  {
    int ii = 1;
    String importedEntryRootName = afm.getImportedEntryRootName();

    LinkedList docSubtrees = 
      MainXPath.processXPath("/" + importedEntryRootName, importedRoot);

    if(docSubtrees == null || docSubtrees.size() == 0)
    {
      return;
    }

    for(ListIterator li = docSubtrees.listIterator(); li.hasNext(); ii++)
    {
      Element docSubtree = (Element)li.next();

      String docName;
      try
      {
        // The name is read from the subtree's first grandchild; if that chain is missing, an error
        // is reported and neither name list gets an entry.
        docName = docSubtree.getFirstChild().getFirstChild().toString();
      }
      catch(Exception e)
      {
        resultImport.append("Error: The system cannot load the " + toolName + " " + ii + "!\n");
        continue;
      }

      String newDocName = null;
      // Once the user has asked to stop, the remaining docs are skipped but still recorded with a
      // null new name, which keeps the two lists parallel.
      if(!stopLoading)
      {
        newDocName = addImportedDoc(docName, docSubtree, ii);
      }

      newImportedDocNames.add(newDocName);
      oldImportedDocNames.add(docName);
      ClarkEditor.clarkFrame.clearStatus();
    }
  }

  /**
   * Returns the name the doc was stored under, or null when it was skipped or afm refused it; for
   * a taken name, getImportedName returning null means skip and returning the same name means
   * overwrite.
   */
  private String addImportedDoc(String docName, Element curDoc, int ii)
  {
    boolean overwriteMode = false;

    String newDocName = null;
    if(adm.isAvailable(corpusName, docName))
    {
      boolean stopLoading[] = {
        false
      };
      newDocName = 
        ImportOptionsDialog.getImportedName(docName, optionsMode, toolName, stopLoading);
      // The one-element array lets the dialog report a stop request; copying it to the field halts
      // the later docs in addImportedDocs.
      this.stopLoading = stopLoading[0];

      if(newDocName == null)
      {
        return newDocName;
      }

      if(newDocName.equals(docName))
      {
        overwriteMode = true;
      }
    }

    if(newDocName == null)
    {
      newDocName = docName;
    }

    LinkedList paths = null;
    if(withGroupsMode)
    {
      // Paths are searched by the doc's name in the imported file before any rename; they hold the
      // matching entry name text nodes, which getPathsForADoc renames.
      paths = 
        MainXPath.processXPath("/fileIndex//entry/text()[self::* = \"" + DocumentUtils.normStr(docName) + "\"]", importedRoot);
    }

    ClarkEditor.clarkFrame.setStatus("Loading " + toolName + " " + newDocName);

    StringBuffer resultDemo = new StringBuffer();
    resultImport.append("\n####################################\n");

    // A new name gets either group paths or a row in the all-docs table; an overwrite rebuilds
    // group paths without renaming and refreshes the doc's time.
    if(!overwriteMode)
    {
      if(!afm.addDocInNonOverwriteMode(corpusName, newDocName, curDoc, ii, check1Status, resultDemo))
      {
        resultImport.append(resultDemo);
        return null;
      }

      if(withGroupsMode)
      {
        getPathsForADoc(paths, newDocName);
      }
      else
      {
        afm.addRowInAllDocsTable(corpusName, newDocName);
      }
    }
    else
    {
      if(!afm.addDocInOverwriteMode(corpusName, newDocName, curDoc, ii, check1Status, resultDemo))
      {
        resultImport.append(resultDemo);
        return null;
      }

      if(withGroupsMode)
      {
        getPathsForADoc(paths, null);
      }

      afm.updateDocTime(corpusName, newDocName);
    }

    // Without group restoring, the doc also joins currentGroup and becomes the last row of the
    // by-groups table; for example, a table with 5 rows gets the new row at index 5, which
    // addInRealData links to the returned group node.
    if(!withGroupsMode && currentGroup != null)
    {
      Element node = adm.addInGroup(corpusName, newDocName, currentGroup);

      JTable byGroupsTable = afm.getByGroupsTable();

      int rowIndex = byGroupsTable.getModel().getRowCount();
      Vector data = afm.getEntryRowData(corpusName, newDocName);
      afm.insertRowInTable(byGroupsTable, rowIndex, data);

      afm.addInRealData(node, rowIndex);
    }

    resultImport.append(resultDemo);

    return newDocName;
  }

  private boolean isWithGroupsMode()
  {
    LinkedList fileIndex = MainXPath.processXPath("/fileIndex", importedRoot);
    if(fileIndex == null || fileIndex.size() == 0)
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  private LinkedList getAllImportedDocNames()
  {
    LinkedList allImportedDocNames = new LinkedList();

    LinkedList docNames = MainXPath.processXPath("//name/text()", importedRoot);
    if(docNames == null || docNames.size() == 0)
    {
      return null;
    }

    for(ListIterator li = docNames.listIterator(); li.hasNext(); allImportedDocNames.add(li.next()
      .toString()));

    return allImportedDocNames;
  }

  /**
   * Returns true only when the file was written; cancelling the chooser, declining to overwrite,
   * or a write error returns false, and resultSave is shown only on success.
   */
  public boolean saveDOMToFile(Node node, StringBuffer resultSave)
  {
    ClarkFileChooser fileChooser = 
      new ClarkFileChooser(afm.getRelevantLastExportDirectory(), 
      "Save", "Save " + toolName, 
      ClarkEditor.SYSINFO.getOutEncoding());
    int option = fileChooser.showDialog(ClarkEditor.clarkFrame, "Save");
    if(option != 0)
    {
      return false;
    }
    short encoding = ((DefaultFileFilter)fileChooser.getFileFilter()).getId();
    ClarkEditor.SYSINFO.setOutEncoding(encoding);

    afm.updateRelevantLastExportDirectory(fileChooser.getCurrentDirectory().getAbsolutePath());

    File f = new File(fileChooser.getSelectedFile().getAbsolutePath());
    if(f.exists())
    {
      // Option type 0 is YES_NO_OPTION and message type 3 is QUESTION_MESSAGE.
      int answer = JOptionPane.showConfirmDialog(
        afm, 
        "File already exists.\n Overwrite the file?", "Warning", 0, 3);
      // 0 is JOptionPane.YES_OPTION.
      if(answer != 0)
      {
        return false;
      }
    }
    ClarkEditor.clarkFrame.setStatus("Saving " + toolNameS + " to file: " + f.getName());

    try
    {
      DOMPrinter.printDOM(node, fileChooser.getSelectedFile().getAbsolutePath(), null, null, encoding, true);
      ClarkEditor.clarkFrame.clearStatus();
      DialogUtils.showResultDialog(afm, "Save " + toolNameS, resultSave.toString());
    }
    catch(Exception x)
    {
      JOptionPane.showMessageDialog(
        afm, 
        "Error in writing file " + fileChooser.getSelectedFile().getAbsolutePath() + "!\n" + toolNameS + " NOT saved!", 
        "I/O error!", 0);

      ClarkEditor.clarkFrame.clearStatus();
      return false;
    }

    ClarkEditor.clarkFrame.clearStatus();
    return true;
  }

  /**
   * Skips docs that were not stored, whose new name is null, and returns null when no doc was
   * stored.
   */
  public String getFirstImportedDocName()
  {
    for(ListIterator li = newImportedDocNames.listIterator(); li.hasNext(); )
    {
      String curName = (String)li.next();
      if(curName != null)
      {
        return curName;
      }
    }

    return null;
  }

  private AbstractFileManager afm;
  private AbstractDocumentManager adm;
  private String toolName;
  private String toolNameS;
  private Document doc;
  /**
   * The export tree's root during export, the live index during import.
   */
  private Element root;
  /**
   * The node that paths are merged under: the export root, or the target group of an import.
   */
  private Element fileGroup;
  /**
   * Original names of imported docs, index-aligned with newImportedDocNames, which holds null
   * where a doc was not stored.
   */
  private LinkedList oldImportedDocNames;
  private LinkedList newImportedDocNames;
  private Element importedRoot;
  private boolean withGroupsMode;
  private boolean absoluteGroupPath;
  private boolean nameClash;
  private boolean check1Status;
  private String currentGroup;
  /**
   * Groups that held merged entries, handed to afm.updateGroupsTree at the end of an import.
   */
  private LinkedList groupsForUpdate;
  private StringBuffer resultImport;
  private short optionsMode;
  /**
   * Set from the rename dialog; once true, no later doc in this object's imports is added.
   */
  private boolean stopLoading = false;
  private String corpusName;
}
