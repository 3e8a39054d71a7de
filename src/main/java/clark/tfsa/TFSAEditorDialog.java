/*
 * A grammar manager dialog that plugs grammar-specific hooks into the shared AbstractFileManager:
 * the index file name, the table columns, the import root names and the swap file naming. It also
 * handles the buttons and menus that create, edit, compile, import and export grammars. A grammar
 * is an index record in the GrammarDocumentManager, keyed by corpus and document name and mapped
 * to a generated internal file name; the graph and automaton files are named from that internal
 * name. actionPerformed dispatches on the action command string, and most branches read the
 * selection into chosenCorpuses/chosenDocs, act on it, then reset chosenDocs to null. Changes only
 * set needsUpdate; the index is written when Exit, Apply or the editor branch calls updateIndex
 * before disposing.
 */
package clark.tfsa;

import clark.choosers.DTDChooser;
import clark.common.ClarkDialog;
import clark.common.ClarkFileChooser;
import clark.common.ClarkUtils;
import clark.dialogs.DialogUtils;
import clark.editor.ClarkEditor;
import clark.fa.builder.Automaton;
import clark.internalFiles.AbstractDocumentManager;
import clark.internalFiles.AbstractFileManager;
import clark.internalFiles.AbstractFileManagerIO;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.GrammarDocInfo;
import clark.internalFiles.GrammarDocumentManager;
import clark.loader.DOMPrinter;
import clark.multiApply.MDefs;
import clark.tfsa.tfsaio.ALoader;
import clark.tfsa.tfsaio.TFSAIOManager;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class TFSAEditorDialog
    extends AbstractFileManager
    implements ActionListener, TreeSelectionListener, MouseListener
{
    /**
     * Grammar I/O manager taken from the shared editor memory; it supplies internal file names and
     * .str/.aut names and loads and saves grammar data. Several branches of actionPerformed
     * declare a local named man that hides this field, which is why the compiled-grammar import
     * passes this.man explicitly.
     */
    private TFSAIOManager man;
    private JPanel buttonsTop;

    /**
     * The three menus are kept as fields, while the buttons and menu items exist only as locals
     * wired to this listener.
     */
    private JMenu io;
    private JMenu comp;
    private JMenu xml;

    /**
     * Grammar index manager; it is fetched in the constructor before init and again by setManager,
     * and every record, group and flag lookup in this class goes through it.
     */
    private GrammarDocumentManager gramDocManager;

    public TFSAEditorDialog(int type)
    {
        // The dialog type decides single or multiple selection in both table views, see
        // setByGroupsTableSelectionMode and setAllDocsSelectionMode.
        super(type, MDefs.DIALOG_GRAMMAR_MANAGER);

        fileManagerType = AbstractDocumentManager.GRAMMAR_MANAGER;

        this.setTitle("Grammar Manager");

        gramDocManager = GrammarDocumentManager.getManager();
        init(gramDocManager);

        // man is assigned after init, so superclass code that runs during init cannot rely on it
        // yet.
        man = ClarkEditor.MEMORY.getTFSAManager();

        //clear graph cache
        ALoader.clearCache(true);
    }

    protected void setManager()
    {
        gramDocManager = GrammarDocumentManager.getManager();
    }

    protected void setIndexFile()
    {
        // Index file for grammars, kept apart from other document managers' indexes.
        indexFile = "grammarIndex.xml";
    }

    protected void setCurrent()
    {
        // The tree starts at the root corpora node of the grammar index.
        current = gramDocManager.getRootCorpusesNode();
    }

    protected String[] getByGroupsHeaderColumnNames()
    {
        // Column order here fixes the indexes used elsewhere: column 1 is Editable and column 2 is
        // Compiled, which is the column that processCopy and the Compile branch set to true.
        return new String[]{"Name", "Editable","Compiled"};
    }

    protected void setByGroupsColumnSize()
    {
        // Only the name column can grow; the two flag columns are pinned to fixed widths by equal
        // min and max values, 55 and 61 pixels.
        byGroupsTable.getColumnModel().getColumn(0).setMinWidth(50);

        byGroupsTable.getColumnModel().getColumn(1).setMinWidth(55);
        byGroupsTable.getColumnModel().getColumn(1).setMaxWidth(55);

        byGroupsTable.getColumnModel().getColumn(2).setMinWidth(61);
        byGroupsTable.getColumnModel().getColumn(2).setMaxWidth(61);
    }

    protected void setByGroupsTableSelectionMode()
    {
    	// A SELECT_DIALOG returns a single pick, and any other type allows multiple interval
    	// selection for batch compile and save.
    	if (dialogType == DocumentUtils.SELECT_DIALOG)
    		byGroupsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    	else
    		byGroupsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    protected void byGroupsTableUpdated()
    {
    }


    protected void addRowInByGroupsTable(Vector data, String corpusName, String docName, Element path)
    {
        // Appends the two flag columns after the values the caller already placed in data. A row
        // with a path gets false/false placeholders, and a row without one gets the grammar's real
        // editable and compiled flags, in header order.
        if (path != null)
        {
            data.add(new Boolean(false));
            data.add(new Boolean(false));
        }
        else
        {
            // editable
            data.add(new Boolean(gramDocManager.getGrammarIsEditable(corpusName, docName)));

            //compiled

            data.add(new Boolean(gramDocManager.getGrammarIsCompiled(corpusName, docName)));

        }
    }

    protected String getAddDocumentButtonTitle()
    {
        return "Add Grammars";
    }

    /**
     * Builds a full three-value row (name, editable, compiled) that matches the header order.
     */
    protected Vector getEntryRowData(String corpusName, String docName)
    {
        Vector data = new Vector();
        data.add(docName);

        //editable
        data.add(new Boolean(gramDocManager.getGrammarIsEditable(corpusName, docName)));
        //compiled
        data.add(new Boolean(gramDocManager.getGrammarIsCompiled(corpusName, docName)));
        return data;
    }

    protected String getAllCorpusDocsTableTitle()
    {
        return "All Grammars in a Corpus";
    }

    protected String getAllSystemDocsTableTitle()
    {
        return "All Grammars in the System";
    }

    protected void setAllDocsSelectionMode(JTable table)
  	{
    	if (dialogType == DocumentUtils.SELECT_DIALOG)
    		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    	else
    		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
  	}

    protected LinkedList addDocuments()
    {
    	// Reuses this class as a picker. It opens a select-type dialog with multiple selection and
    	// reads its choices as soon as setVisible returns.
    	TFSAEditorDialog dialog = new TFSAEditorDialog(DocumentUtils.SELECT_DIALOG);
    	dialog.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    	dialog.setVisible(true);

    	// The result holds two entries in fixed order: the chosen corpora array first, then the
    	// chosen documents array.
    	LinkedList result = new LinkedList();
    	result.add(dialog.getChosenCorpuses());
    	result.add(dialog.getChosenDocs());

    	return result;
    }


    protected JPanel initButtonsPanel()
    {
        //Buttons
        JPanel buttonsPanel = new JPanel();
        // Stacks the buttons row above the row holding the menu bar, Apply and Exit.
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.Y_AXIS));

        buttonsTop = new JPanel();

        buttonsPanel.add(buttonsTop);

        //new button
        JButton newTFSA = new JButton("New");
        newTFSA.addActionListener(this);
        buttonsTop.add(newTFSA);

        //edit button
        JButton editTFSA = new JButton("Edit");
        editTFSA.addActionListener(this);
        buttonsTop.add(editTFSA);

        //compile
        JButton compileTFSA = new JButton("Compile");
        compileTFSA.addActionListener(this);
        buttonsTop.add(compileTFSA);


        JPanel buttonsMenu = new JPanel();

        buttonsPanel.add(buttonsMenu);

        //compile menu
        JMenuBar menuBar = new JMenuBar();

        comp = new JMenu("Compiled Grammar");
        JMenuItem loadCompiled = new JMenuItem("Load compiled grammar from file");
        loadCompiled.addActionListener(this);
        comp.add(loadCompiled);

        JMenuItem saveCompiled = new JMenuItem("Save compiled grammar to file");
        saveCompiled.addActionListener(this);
        comp.add(saveCompiled);

        menuBar.add(comp);
        buttonsMenu.add(menuBar);


        //file I/O
        io = new JMenu("File I/O");

        JMenuItem load = new JMenuItem("Load grammars from file");
        load.addActionListener(this);
        io.add(load);

        JMenuItem save = new JMenuItem("Save grammars to file");
        save.addActionListener(this);
        io.add(save);

        JMenuItem saveWithGroups = new JMenuItem("Save grammars with groups to file");
        // This item's label differs from the string actionPerformed tests, so its command is set
        // to "Save with groups" explicitly.
        saveWithGroups.setActionCommand("Save with groups");
        saveWithGroups.addActionListener(this);
        io.add(saveWithGroups);

        menuBar.add(io);


        //xml editor
        xml = new JMenu("XML editor");

        JMenuItem loadCurrent = new JMenuItem("Load current document as grammar");
        loadCurrent.addActionListener(this);
        xml.add(loadCurrent);

        JMenuItem edit = new JMenuItem("Edit grammar in editor");
        edit.addActionListener(this);
        xml.add(edit);

        menuBar.add(xml);

        //apply button.to choose operations
        JButton applyButton = new JButton("Apply");
        applyButton.addActionListener(this);
        buttonsMenu.add(applyButton);

        //exit button
        JButton exit = new JButton("Exit");
        // Pressing Enter in the dialog fires Exit, which writes the index when needed and closes
        // the dialog.
        this.getRootPane().setDefaultButton(exit);
        exit.addActionListener(this);
        buttonsMenu.add(exit);

        return buttonsPanel;
    }


    protected String getRelevantCurrentGroup()
    {
        return ClarkEditor.SYSINFO.getCurrentGrammarsGroup();
    }

    protected void updateRelevantCurrentGroup(String val)
    {
        ClarkEditor.SYSINFO.updateCurrentGrammarsGroup(val);
    }

    protected String getRelevantLastImportDirectory()
    {
        // Import and export share one remembered directory, the FSA directory, so choosing a
        // folder for either moves both.
        return ClarkEditor.SYSINFO.getLastFSADirectory();
    }

    protected void updateRelevantLastImportDirectory(String val)
    {
        ClarkEditor.SYSINFO.updateLastFSADirectory(val);
    }
    protected String getRelevantLastExportDirectory()
    {
        return ClarkEditor.SYSINFO.getLastFSADirectory();
    }

    protected void updateRelevantLastExportDirectory(String val)
    {
        ClarkEditor.SYSINFO.updateLastFSADirectory(val);
    }


    protected void deleteRelativeExternalFile(String corpusName, String docName)
    {
        // Removes a grammar's external files by its internal name; both use the same swap/ prefix
        // that getRelevantPathPreffix reports.
        String iDocName = gramDocManager.getDocFileName(corpusName, docName);

        //delete graph file
        String tfsaNameIn = "swap/" + iDocName + ".str";
        gramDocManager.deleteFile(tfsaNameIn);

        //delete tfsa file
        String tfsaNameOut = "swap/" + iDocName + ".aut";
        gramDocManager.deleteFile(tfsaNameOut);
    }

    protected boolean isCopyPossible(String corpusName, String docName)
    {
        // Only editable grammars can be copied; a grammar loaded as a compiled automaton is not
        // editable and is refused with a message.
        if (!gramDocManager.getGrammarIsEditable(corpusName, docName) )
        {
            JOptionPane.showMessageDialog(this,
               "The grammar from the selection cannot be Copied.",
               "Copy",
               JOptionPane.INFORMATION_MESSAGE);

            return false;
        }

        return true;
    }

    /**
     * Copies a grammar under a new name. It copies the graph file under a freshly generated
     * internal name, adds an index record that reuses the old record's DTD, validity, status and
     * direction, and adds rows to the tables. The automaton file is copied only when the source
     * was compiled.
     */
    protected void processCopy(String oldDocName, String oldCorpusName, String newDocName, String path)
    {
        String corpusName;
        int rowIndex = -1;
        // A group path decides the target corpus, and without one the currently selected corpus is
        // used.
        if (path != null)
            corpusName = gramDocManager.getCorpusName(path);
        else
            corpusName = getCorpusName();

        //old doc file name
        String oldIDocName = gramDocManager.getDocFileName(oldCorpusName, oldDocName);

        //new doc file name
        String newIDocName = man.generateOutFileName();

        //copy graph file

        gramDocManager.copyFile(man.getStrName(oldIDocName), man.getStrName(newIDocName));

        //add a new record to the index

        //old dtd
        GrammarDocInfo oldInfo = (GrammarDocInfo)gramDocManager.getDocInfo(oldCorpusName, oldDocName);

        String dtd = oldInfo.getDTDName();
        boolean valid = oldInfo.getIsValid();
        String info = oldInfo.getStatus();
        boolean leftToRight = oldInfo.getLeftToRight();

        String date = DocumentUtils.generateDate();

        // Falls back to the "Grammars" corpus when no corpus could be found.
        if (corpusName == null)
            corpusName = "Grammars";

        // Compared with the compiled import below, which passes true,false and adds a row marked
        // non-editable and compiled, false,true here records the copy as editable and not yet
        // compiled.
        gramDocManager.addRecord(corpusName,
                newDocName,
                newIDocName,
                dtd,
                date,
                valid,
                info,
                false,
                true,
                leftToRight);

        //add it in the by groups table
        if (path != null)
        {
            Element selectedGroupNode = gramDocManager.addInGroup(corpusName, newDocName, path);
            addRowInByGroupsTable(newDocName, selectedGroupNode, true, false);
            // The row appended by addRowInByGroupsTable is the last one, so its index is row count
            // minus 1; rowIndex stays -1 when no group path was given.
            rowIndex = byGroupsTable.getModel().getRowCount()-1;
        }

        //add it in the allDocs table
        addRowInAllDocsTable(corpusName, newDocName);

        //copy aut file if needed

        if ( !(gramDocManager.getGrammarIsCompiled(oldCorpusName, oldDocName)) )
            return;

        gramDocManager.copyFile(man.getAutName(oldIDocName),
                man.getAutName(newIDocName) );

        // The compiled flag is set only after the .aut file copy has been started, and it is
        // recorded under the target corpus and new name.
        gramDocManager.setGrammarIsCompiled(corpusName, newDocName, true);

        if (path != null) //update the record
        {
            // Column 2 is Compiled; the cell is updated only when a group row was added, since
            // rowIndex is -1 otherwise.
            updateByGroupsTableCell(rowIndex, 2, new Boolean(true));
        }
    }

    /**
     * Appends a row at the end of the by-groups table and then ties that row index to the group
     * node through addInRealData; the row must be inserted first so that the index is valid.
     */
    public void addRowInByGroupsTable(String iDocName, Element positionNode, boolean editable, boolean compiled)
    {

        int index = byGroupsTable.getModel().getRowCount();

        Vector data = new Vector();
        data.add(iDocName);
        data.add(new Boolean(editable));
        data.add(new Boolean(compiled));

        insertRowInTable(byGroupsTable, index, data);

        addInRealData(positionNode, index);
    }





    /**
     * Imported entries map to swap/<name>.str, the same graph files that
     * deleteRelativeExternalFile removes.
     */
    protected String getRelevantPathPreffix()
    {
        return "swap/";
    }

    protected String getRelevantPathSuffix()
    {
        return ".str";
    }

    /**
     * An imported file must have a "Grammars" root holding "grammar" entries; the editor branch
     * builds the same root shape.
     */
    protected String getImportedDocRootName()
    {
        return "Grammars";
    }

    protected String getImportedEntryRootName()
    {
        return "grammar";
    }



    /**
     * Adds an imported grammar as a new record. The record is written first, then TFSALoader
     * stores the graphs and automata, and the record is removed again if loading fails.
     */
    protected boolean addDocInNonOverwriteMode(String corpusName, String docName,
        Element importedDocRoot, int importedRootChildrenCount, boolean validationFlag,
        StringBuffer info)
    {
        //create new internal doc name

        String iDocName = man.generateOutFileName();

        // The direction is left to right only when the attribute is exactly "left_to_right"; any
        // other value gives right to left.
        boolean leftToRight = importedDocRoot.getAttribute("direction").equals("left_to_right");

        String date = DocumentUtils.generateDate();

        gramDocManager.addRecord(corpusName,
                docName,
                iDocName,
                TFSAEditorDialog.GRAMMAR_DTD,
                date,
                true,
                null,
                false,
                true,
                leftToRight);

        //save graphs and automats

        boolean noError = TFSALoader.loadTFSA(corpusName, docName, iDocName,
            importedDocRoot, validationFlag, importedRootChildrenCount,
            this, gramDocManager, info);

       if (!noError)
        {
            // Rolls back the record added above, so a failed import leaves no index entry behind.
            gramDocManager.removeRecord(corpusName, docName);
            return false;
        }

        // The table row is added only after a successful load.
        addRowInAllDocsTable(corpusName, docName);

        needsUpdate = true;

        return true;
    }

    /**
     * Replaces an existing grammar in place. It reuses the existing internal file name so the
     * loader overwrites that grammar's files, and it adds no new record and no new table row.
     */
    protected boolean addDocInOverwriteMode(String corpusName, String docName,
        Element importedDocRoot, int importedRootChildrenCount, boolean validationFlag,
        StringBuffer info)
    {
        String iDocName = gramDocManager.getDocFileName(corpusName, docName);

        //save graphs and automats

        boolean noError = TFSALoader.loadTFSA(corpusName, docName, iDocName,
            importedDocRoot, validationFlag, importedRootChildrenCount,
            this, gramDocManager, info);

        if (!noError)
            return false;

        // After a successful overwrite the grammar is marked editable, even if it had been
        // imported before as a non-editable compiled grammar.
        gramDocManager.setGrammarIsEditable(corpusName, docName, true);

        needsUpdate = true;

        return true;
    }


    protected String getTitleCheck1()
    {
        return "Compile Grammars";
    }



    /**
     * Each branch tests one command string; anything unmatched goes to the superclass handler at
     * the end.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (e.getActionCommand().equals("New")) //new tfsa
        {
            // New grammars need a corpus, so the all-system-documents tab is ignored.
            if (tabs.getSelectedIndex() == AbstractFileManager.ALL_SYSTEM_DOCS)
                return;

            String corpusName = getCorpusName();

            if (corpusName == null)
                return;

            ClarkDialog name = new ClarkDialog(this, null);

            String docName = name.showDialog("Enter the name of the new grammar :");

            if ( (docName == null) || (docName.trim().length() == 0) )
                return;

            docName = docName.trim();

            // Keeps asking while isAvailable reports true for the name, the case the prompt treats
            // as already in use; cancelling or entering blank text abandons the creation.
            while (gramDocManager.isAvailable(corpusName, docName))
            {
                ClarkDialog newName = new ClarkDialog(this, "Grammar Name Already In Use!");

                docName = newName.showDialog("Please enter a new name for the grammar :",
                    docName);

                if ( (docName == null) || (docName.trim().length() == 0) )
                    return;

                docName = docName.trim();
            }

            TripleFSAManager man = null;

            String groupPath = null;

            //groups
            if (tabs.getSelectedIndex() == AbstractFileManager.BY_GROUPS)
                groupPath = getSelectedGroupPath();

            try
            {
                // The true flag with a group path opens the triple FSA manager on a new grammar;
                // the Edit branch passes false for an existing one.
                man = new TripleFSAManager(this, corpusName, docName, true, groupPath);
            }
            catch (Exception ex)
            {
                JOptionPane.showMessageDialog(this,
                   "The system cannot create the grammar '" + docName + "' !\n" + ex.getMessage(),
                   "Error",
                   JOptionPane.ERROR_MESSAGE);

                return;
            }

            man.setVisible(true);

            String path = DocumentUtils.unifyCorpusAndDoc(corpusName, docName);

            // The recent-document entry uses the combined corpus and document path.
            updateLastInternalOpenDoc(toolID, path);

            //update the index table
            needsUpdate = true;
        }
        else if (e.getActionCommand().equals("Edit")) //edit tfsa
        {
        	// Only the first selected entry is edited, whatever else is selected.
        	setChosenEntries(true);

        	if (chosenDocs == null)
        		return;

        	String grammar = chosenDocs[0];
        	String corpusName = chosenCorpuses[0];

        	String path = DocumentUtils.unifyCorpusAndDoc(corpusName, grammar);

        	// Grammars loaded as compiled automata have no editable source, so they are refused
        	// here.
        	if ( !(gramDocManager.getGrammarIsEditable(corpusName, grammar)) )
            {
                JOptionPane.showMessageDialog(this,
                "The grammar '" + path + "' from the selection cannot be editted.",
                "Edit",
                JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            TripleFSAManager man = null;

        	try
            {
                 man = new TripleFSAManager(this, corpusName, grammar, false);
            }
            catch (Exception ex)
            {
                JOptionPane.showMessageDialog(this,
                   "Error in opening grammar '" + grammar + "'!\n" + ex.getMessage(),
                   "Error",
                   JOptionPane.ERROR_MESSAGE);

              return;
            }

            man.setVisible(true);

            updateLastInternalOpenDoc(toolID, path);

            //update the index table
            needsUpdate = true;

            chosenDocs = null;
        }
        else if (e.getActionCommand().equals("Compile")) //compile
        {
        	// Compile accepts a multi-selection; non-editable entries are filtered out, after
        	// asking the user, before any work is done.
        	setChosenEntries(false);

        	if (chosenDocs == null)
        		return;

            String [] gramDocs = chosenDocs;
            LinkedList toWork = filterAllNotEditable(chosenCorpuses, gramDocs, "compiled");

            if ( (toWork == null) || (toWork.size() == 0) )
                return;

            StringBuffer info = new StringBuffer();

            // Each path is handled on its own: a failure is appended to info and the loop moves
            // on, so one bad grammar does not stop the rest.
            ListIterator iter = toWork.listIterator();

            while(iter.hasNext())
            {
                String path = (String)iter.next();
                String [] parts = DocumentUtils.splitCorpusAndGram(path);

                String corpusName = parts[0];
                String docName = parts[1];

                GrammarHolder holder = new GrammarHolder();

                info.append("\nGrammar: '" + path + "'\n");

                // Entries that are not editable are reported as compiled without being loaded or
                // compiled.
                if ( !(gramDocManager.getGrammarIsEditable(corpusName, docName)) )
                {
                    info.append("Grammar compiled successfully!\n");
                    continue;
                }

                try
                {
                    //show progress
                    ClarkEditor.clarkFrame.setStatus("Loading Grammar: " + path);

                    //load grammar
                    Document gDoc = ClarkEditor.MEMORY.tfsaManager.loadTFSAData(corpusName, docName);
                    Element gNode = gDoc.getDocumentElement();
                    TFSAIO.loadTFSAData(gNode, holder, corpusName);
                }
                catch (Exception ex)
                {
                    info.append("Unable to load grammar from system database!\n" + ex.getMessage() + "\n");
                    continue;
                }

                //show progress
                ClarkEditor.clarkFrame.setStatus("Compiling Grammar: " + path);

                try
                {
                    // Builds the automata from the grammar's direction plus holder.data and
                    // holder.vars, then saves them under the grammar's internal file name.
                    Automaton [] automats = BuildTFSA.createFDA(path, gramDocManager.getGrammarLeftToRight(corpusName, docName), holder.data, holder.vars);

                    String iDocName = gramDocManager.getDocFileName(corpusName, docName);
                    man.saveTFSAAutomat(path, iDocName, automats);

                    gramDocManager.setGrammarIsCompiled(corpusName, docName, true);
                    //update record


                    int index = getRowInTable(byGroupsTable, docName);
                    updateTableCell(byGroupsTable, index, 2, new Boolean(true));
                    info.append("Grammar compiled successfully!\n");
                }
                catch (GrammarException ex)
                {
                    ex.printStackTrace();
                    // A GrammarException carries the row where the error was found, and that row
                    // is added to the report.
                    info.append("Error during compiling :\n" + ex.getMessage() + " (at row " + ex.row + ")\n");
                }
                catch (Exception ex)
                {
                    info.append("Error during compiling :\n" + ex.getMessage() + "\n");
                }

                //clear status
                ClarkEditor.clarkFrame.clearStatus();
            }

            // The whole batch report is shown once, after every selected grammar has been tried.
            DialogUtils.showResultDialog(this, "Compile Results", info.toString() );

            //update the index table
            needsUpdate = true;

            chosenDocs = null;
        }
        else if (e.getActionCommand().equals("Load compiled grammar from file")) //load compiled tfsa from file
        {
            // Loading needs a target corpus, so the all-system tab is ignored.
            if (tabs.getSelectedIndex() == AbstractFileManager.ALL_SYSTEM_DOCS)
                return;

            String corpusName = getCorpusName();

            ClarkFileChooser chooser = new ClarkFileChooser(ClarkEditor.SYSINFO.getLastFSADirectory(), "Load", "Load");

            int returnVal = chooser.showDialog(this, "Load");

            // The chooser's directory is remembered even when the dialog is cancelled.
            ClarkEditor.SYSINFO.updateLastFSADirectory(chooser.getCurrentDirectory().getAbsolutePath());

            if (returnVal != ClarkFileChooser.APPROVE_OPTION)
                return;

            File file = new File(chooser.getSelectedFile().getAbsolutePath());

            //show progress
            ClarkEditor.clarkFrame.setStatus("Loading Compiled Grammar from file: " + file.getName());

            if (!(file.exists()))
            {
            	//clear status
            	ClarkEditor.clarkFrame.clearStatus();
                return;
            }

            // This local hides the man field; the loader fills newDocName and newIDocName as
            // output buffers and reports success as its return value.
            TFSAAutomatLoader man = new TFSAAutomatLoader();
            String toImport = chooser.getSelectedFile().getAbsolutePath();

            StringBuffer newDocName = new StringBuffer();
            StringBuffer newIDocName = new StringBuffer();

            boolean noErrors = man.loadFromFile(toImport,
                    this.man, this, corpusName,
                    newDocName, newIDocName);

            if (!noErrors)
            {
            	//clear status
            	ClarkEditor.clarkFrame.clearStatus();
                return;
            }

            String date = DocumentUtils.generateDate();

            // Compiled imports are recorded as compiled and not editable, with the direction the
            // loader read from the file.
            gramDocManager.addRecord(corpusName,
                  newDocName.toString(),
                  newIDocName.toString(),
                  TFSAEditorDialog.GRAMMAR_DTD,
                  date,
                  true,
                  null,
                  true,
                  false,
                  man.leftToRight);

            //add it in the groups
           String groupPath = null;

           if (tabs.getSelectedIndex() == AbstractFileManager.BY_GROUPS)
               groupPath = getSelectedGroupPath();

           // The group row is added only when the import was made from the by-groups tab with a
           // group selected; the row is marked not editable and compiled.
           if (groupPath != null)
           {
               Element selectedGroupNode = gramDocManager.addInGroup(corpusName, newDocName.toString(), groupPath);
               addRowInByGroupsTable(newDocName.toString(), selectedGroupNode, false, true);
           }

           //add it in the AllDocuments Table

           addRowInAllDocsTable(corpusName, newDocName.toString());

            //update the index table
            needsUpdate = true;

            String path = DocumentUtils.unifyCorpusAndDoc(corpusName, newDocName.toString());

            updateLastInternalOpenDoc(toolID, path);

            //clear status
            ClarkEditor.clarkFrame.clearStatus();
        }
        else if (e.getActionCommand().equals("Save compiled grammar to file")) //save compiled tfsa to file
        {
        	// Saves only the first selected grammar's automata.
        	setChosenEntries(true);

        	if (chosenDocs == null)
        		return;

        	String corpusName = chosenCorpuses[0];
        	String grammarName = chosenDocs[0];

            ClarkFileChooser chooser = new ClarkFileChooser(ClarkEditor.SYSINFO.getLastFSADirectory(), "Save", "Save compiled grammar");

            // This stores the chooser's starting directory, since it runs before the dialog is
            // shown.
            ClarkEditor.SYSINFO.updateLastFSADirectory(chooser.getCurrentDirectory().getAbsolutePath());

            int returnVal = chooser.showDialog(this, "Save");

            if (returnVal != ClarkFileChooser.APPROVE_OPTION)
                return;

            File file = new File(chooser.getSelectedFile().getAbsolutePath());

            // An existing file is overwritten only after the user answers Yes.
            if ( (file.exists()) &&
                 (JOptionPane.showConfirmDialog(this,
                                                "File already exists.\n" +
                                                " Overwrite the file?",
                                                "File exists",
                                                JOptionPane.YES_NO_OPTION,
                                                JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) )
                return;

            // A null result means no compiled automata could be loaded; the branch then ends
            // without a message.
            Automaton [] automats = ALoader.loadFAS(corpusName, grammarName);

            if (automats == null)
                return;

            // Turns the automata, the grammar's direction and its name into a text document that
            // DOMPrinter then writes to the chosen file.
            String grammarToSave = TFSAAutomatPrinter.printAutomat(automats, gramDocManager.getGrammarLeftToRight(corpusName, grammarName), grammarName);

            FileOutputStream out = null;
            PrintStream pout;

            try
            {
                out = new FileOutputStream(file.getAbsolutePath());
                pout = new PrintStream(out);

                short version = 3;
                DOMPrinter.export(pout, grammarToSave, version, null);

                // The PrintStream is closed before the underlying stream; on failure only the file
                // stream is closed.
                pout.close();
                out.close();
            }
            catch (Exception ex1)
            {
                try { if (out != null) out.close(); } catch (Exception ex2) {}
                JOptionPane.showMessageDialog(this,
                     "There was an error while saving in file\n" +
                     chooser.getSelectedFile().getAbsolutePath() + "\n" + ex1.getMessage(),
                     "Error",
                     JOptionPane.ERROR_MESSAGE);

               return;
            }

            JOptionPane.showMessageDialog(this,
                     "Grammar is saved to file!",
                     "Success",
                     JOptionPane.INFORMATION_MESSAGE);

            String path = DocumentUtils.unifyCorpusAndDoc(corpusName, chosenDocs[0]);
            updateLastInternalOpenDoc(toolID, path);

            chosenDocs = null;
        }
        else if (e.getActionCommand().equals("Load grammars from file")) //load grammars from file
        {
            if (tabs.getSelectedIndex() == AbstractFileManager.ALL_SYSTEM_DOCS)
                return;

            // The current tree selection is saved here and restored after the import.
            TreePath oldPath = tree.getSelectionPath();

            String corpusName = getCorpusName();
            String groupPath = null;

            if (tabs.getSelectedIndex() == AbstractFileManager.BY_GROUPS)
               groupPath = getSelectedGroupPath();


            // This local I/O helper hides the man field; the group path makes imported grammars
            // join the selected group.
            AbstractFileManagerIO man = new AbstractFileManagerIO(
                this, gramDocManager,
                getToolName(), corpusName, null, groupPath);

            // A null root is passed here, while the current-document branch passes that document's
            // root instead.
            man.processImport(null, current);

            String firstDociD = man.getFirstImportedDocName();

            if (firstDociD != null)
            {
               String onFileDocName = DocumentUtils.unifyCorpusAndDoc(corpusName, firstDociD);
               updateLastInternalOpenDoc(toolID, onFileDocName);
            }

            tree.setSelectionPath(oldPath);
        }
        else if (e.getActionCommand().equals("Save grammars to file")) //save one or all grammars to file
        {
            if (tabs.getSelectedIndex() == AbstractFileManager.ALL_SYSTEM_DOCS)
                return;

            String corpusName = getCorpusName();

            // Multi-selection is allowed; non-editable grammars are dropped after confirmation.
            setChosenEntries(false);

            if (chosenDocs == null)
            	return;

            String [] gramDocs = chosenDocs;
            LinkedList toWork = filterAllNotEditable(chosenCorpuses, gramDocs, "Save");

            if ( (toWork == null) || (toWork.size() == 0) )
                return;

            // Entries in toWork are already combined corpus/document paths, so the first one goes
            // to the recent-document list as it is.
            String firstDocName = (String)toWork.get(0);

            StringBuffer info = new StringBuffer();

            // Builds one DOM holding every selected grammar; null means nothing could be printed,
            // and info then explains why.
            Element dataElement = TFSAPrinter.getGrammarsDOM(toWork, man, info);

            if (dataElement == null)
            {
                DialogUtils.showResultDialog(this, "Save Grammars", info.toString() );
                return;
            }

            AbstractFileManagerIO man = new AbstractFileManagerIO(
                    this, gramDocManager,
                    getToolName(), corpusName, null);

            boolean noError = man.saveDOMToFile(dataElement, info);

            if (noError)
            {
                updateLastInternalOpenDoc(toolID, firstDocName);
            }

            chosenDocs = null;
        }
        else if (e.getActionCommand().equals("Save with groups")) //save with groups
        {
            if (tabs.getSelectedIndex() == AbstractFileManager.ALL_SYSTEM_DOCS)
                return;

            String corpusName = getCorpusName();

            setChosenEntries(false);

            if (chosenDocs == null)
            	return;

            String [] gramDocs = chosenDocs;
            LinkedList toWork = filterAllNotEditable(chosenCorpuses, gramDocs, "Save");

            if ( (toWork == null) || (toWork.size() == 0) )
                return;

            String firstDocName = (String)toWork.get(0);

            StringBuffer info = new StringBuffer();

            Element dataElement = TFSAPrinter.getGrammarsDOM(toWork, man, info);

            if (dataElement == null)
            {
                DialogUtils.showResultDialog(this, "Save Grammars", info.toString() );
                return;
            }

            // The groups export is built against dataElement's owner document and then appended
            // under dataElement, so both end up in one saved file.
            Document document = dataElement.getOwnerDocument();

            Object [] selectedLL = ClarkUtils.fromLLToObject(toWork);

            AbstractFileManagerIO man = new AbstractFileManagerIO(
                    this, gramDocManager,
                    getToolName(), corpusName, document);

            //cut all without corpus name
            Object [] noCorpusNames = new Object[selectedLL.length];

            // Strips the corpus from each combined path, because processExport takes plain
            // document names.
            for (int i = 0; i < selectedLL.length; i++)
            {
                String ent = (String)selectedLL[i];
                String [] parts = DocumentUtils.splitCorpusAndDoc(ent);
                noCorpusNames[i] = parts[1];
            }

            //now save
            Element parent = man.processExport(noCorpusNames);
            dataElement.appendChild(parent);

            boolean noError = man.saveDOMToFile(dataElement, info);

            //contains also corpus name
            if (noError)
               updateLastInternalOpenDoc(toolID, firstDocName);

            chosenDocs = null;
        }
        else if (e.getActionCommand().equals("Load current document as grammar")) //load current document as grammar
        {
            // Needs an open current document in the editor; otherwise nothing happens.
            if (!ClarkEditor.clarkFrame.commandHandler.ensureHasCurrent())
                return;

            if (tabs.getSelectedIndex() == AbstractFileManager.ALL_SYSTEM_DOCS)
                return;

            String corpusName = getCorpusName();
            // The current editor document's root goes through the same import path that file
            // loading uses.
            Document toAdd = ClarkEditor.MEMORY.getDocument(ClarkEditor.MEMORY.getCurrent());
            String groupPath = null;

            if (tabs.getSelectedIndex() == AbstractFileManager.BY_GROUPS)
               groupPath = getSelectedGroupPath();

            AbstractFileManagerIO man = new AbstractFileManagerIO(
                this, gramDocManager,
                getToolName(), corpusName, null, groupPath);

            man.processImport(toAdd.getDocumentElement(), current);

            String firstDociD = man.getFirstImportedDocName();

            if (firstDociD != null)
            {
               String onFileDocName = DocumentUtils.unifyCorpusAndDoc(corpusName, firstDociD);
               updateLastInternalOpenDoc(toolID, onFileDocName);
            }
        }
        else if (e.getActionCommand().equals("Edit grammar in editor")) //edit grammar in editor
        {
        	// Opens only the first selected grammar in the XML editor.
        	setChosenEntries(true);

        	if (chosenDocs == null)
        		return;

        	String corpusName = chosenCorpuses[0];
            String grammarName = chosenDocs[0];

            String path = DocumentUtils.unifyCorpusAndDoc(corpusName, grammarName);

            if (!(gramDocManager.getGrammarIsEditable(corpusName, grammarName)))
            {
                JOptionPane.showMessageDialog(this,
                "The grammar from the selection cannot be edited in the Editor.",
                "Edit",
                JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // Loading uses the man field here, since no local hides it in this branch.
            Document loadedTFSA = man.loadTFSAData(corpusName, grammarName);

            if (loadedTFSA == null)
            {
               JOptionPane.showMessageDialog(this,
               "The system cannot load the grammar '" + path + "' from an internal file!",
               "Error",
               JOptionPane.ERROR_MESSAGE);

               return;
            }

            // Wraps the loaded grammar in a "Grammars" root, the same shape that the import
            // expects.
            Element correct = loadedTFSA.createElement("Grammars");
            correct.appendChild(loadedTFSA.getFirstChild());
            loadedTFSA.appendChild(correct);

           // A missing grammar DTD only produces a warning; the DTD chooser below lets the user
           // pick another one.
           if ( (ClarkEditor.MEMORY.getDTD(GRAMMAR_DTD) == null) )
           {
               JOptionPane.showMessageDialog(this,
               "The system cannot find: resources/dtds/grammar_dtd/" + GRAMMAR_DTD + "!",
               "Error",
               JOptionPane.ERROR_MESSAGE);
           }


           // Writes the index and saves the tab and corpus state before disposing, as Apply and
           // Exit also do.
           if (needsUpdate)
               gramDocManager.updateIndex();

           updateSelectedTab();
           updateCurrentCorpusName();

           updateLastInternalOpenDoc(toolID, path);

           this.dispose();

           String dtdName = null;

           if (ClarkEditor.MEMORY.hasDTD(GRAMMAR_DTD))
               dtdName = GRAMMAR_DTD;

           if (dtdName == null)
           {
               DTDChooser dtdChooser = new DTDChooser("Please, choose a DTD ('" + GRAMMAR_DTD + "' not found) !");
               dtdName = dtdChooser.showDialog();


               // Cancelling the DTD chooser ends the branch after the dialog has already been
               // disposed, so the grammar is not opened.
               if (dtdName == null)
                return;
           }

           Long docId = ClarkEditor.MEMORY.insertDocument(loadedTFSA,
               dtdName,
               "grammar",
               "Grammar - " + path);

           // Validation is switched off while the document is shown and its doctype is set, then
           // switched back on.
           ClarkEditor.getDesktop().getFrameAdapter().needsValidation = false;
           ClarkEditor.clarkFrame.showDocument(docId);
           ClarkEditor.clarkFrame.setEnabled(true);

           Long newId = ClarkEditor.MEMORY.getCurrent();
           // The doctype is set on the current document, which showDocument has just made current.
           ClarkEditor.MEMORY.setDoctype(newId, "Grammars");

           ClarkEditor.getDesktop().getFrameAdapter().needsValidation = true;

           chosenDocs = null;
        }
        else if (e.getActionCommand().equals("Apply"))
        {
        	setChosenEntries(true);

        	if (chosenDocs == null)
        		return;

        	String corpusName = chosenCorpuses[0];
            String docName = chosenDocs[0];

            String path = DocumentUtils.unifyCorpusAndDoc(corpusName, docName);

            // Remembers the selected group as an XPath so that a later dialog can restore it.
            updateRelevantCurrentGroup(DocumentUtils.getLocalXPath(current));

            //update recent opened docs
            updateLastInternalOpenDoc(toolID, path);

            //update index table if needed
            if (needsUpdate)
               gramDocManager.updateIndex();

            updateSelectedTab();
            updateCurrentCorpusName();

            //close dialog
            this.dispose();

            //query dialog
            TFSAQueryDialog query = new TFSAQueryDialog();
            query.setSelectedGrammar(path);
            query.setVisible(true);

            chosenDocs = null;
        }
        else if (e.getActionCommand().equals("Exit"))//exit
        {
            // Same cleanup as Apply, but no further dialog is opened.
            updateRelevantCurrentGroup(DocumentUtils.getLocalXPath(current));
            //update index table if needed
            if (needsUpdate)
               gramDocManager.updateIndex();

            updateSelectedTab();
            updateCurrentCorpusName();

            chosenDocs = null;

            this.dispose();
        }
        else
            super.actionPerformed(e);//superclass
    }


    /**
     * Splits a selection into editable grammars, returned as combined paths, and non-editable
     * ones, which are listed to the user. selectedCorpuses and selected are parallel arrays. Null
     * means the user declined or nothing editable was left. For example, with three selected and
     * one non-editable, a Yes answer returns a two-entry list.
     */
    private LinkedList filterAllNotEditable(String [] selectedCorpuses, Object[] selected, String actionName)
    {
        StringBuffer info = new StringBuffer();
        LinkedList toWork = new LinkedList();

        for (int i = 0; i < selected.length; i++)
        {
            String corpusName = selectedCorpuses[i];
            String grammarName = (String)selected[i];

            String path = DocumentUtils.unifyCorpusAndDoc(corpusName, grammarName);

            if ( !gramDocManager.getGrammarIsEditable(corpusName, grammarName) )
                info.append(path + "\n");
            else
                toWork.add(new String(path));
        }

        // Without any non-editable entry no question is asked and the full list is returned.
        if (info.length() != 0)
        {
            info.append("The following grammars from the selection cannot be "
                + actionName + ".Do you want to proceed with the rest from the selection.");

            int answer = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame, info, "Info", JOptionPane.YES_NO_OPTION);

            if (answer != JOptionPane.YES_OPTION)
                return null;

            // The user agreed, but every entry was non-editable, so there is nothing to work on.
            if (toWork.size() == 0)
                return null;
        }

        return toWork;
    }

    /**
     * DTD name used for new and imported grammar records and looked up before opening a grammar in
     * the editor.
     */
    public static final String GRAMMAR_DTD = "grammars.dtd";
}
