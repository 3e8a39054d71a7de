/*
 * Modal Swing dialog that lists either sort keys or XPath macros in a table and lets the user add,
 * edit, remove, export and import them. It runs in one of two modes: normal mode reads and writes
 * the shared ClarkEditor.MEMORY store, while validation mode works on buffers of definitions that
 * an import could not accept, letting the user fix them and move each one into MEMORY once its
 * expression compiles. Both constructors fill parallel name, value, type and tokenizer lists
 * through getDataFromMemory and wrap them in an EditorTableModel; the table and buttons are built
 * only when setVisible(true) is called. Every button is wired to actionPerformed, which dispatches
 * on the action command. An import fills the buffers, opens a second instance in validation mode
 * over the same buffers, and reloads the table from MEMORY once that modal dialog closes.
 */
package clark.sort.keys.editor;

import clark.common.ClarkDialog;
import clark.common.ClarkFileChooser;
import clark.dialogs.DialogUtils;
import clark.editor.ClarkEditor;
import clark.editor.ImportExport.ExportDefinitions;
import clark.loader.DefaultFileFilter;
import clark.sort.keys.ClarkKey;
import clark.sort.keys.GrammarKey;
import clark.sort.keys.SimpleKey;
import clark.sort.keys.SortKey;
import clark.sort.keys.TableSortKey;
import clark.tokenizer.TokeManager;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Acts as its own ActionListener; because one class serves both modes, most actions branch on
 * isNormalMode to choose between ClarkEditor.MEMORY and the local buffers.
 */
public class KeyEditorDialog extends JDialog implements ActionListener 
{
    /**
     * Holds the rows shown in the table; its names list is what actionPerformed indexes with the
     * selected row number.
     */
    private EditorTableModel model;
    /**
     * Stays null until setVisible(true) builds it, which is why several steps test it before use.
     */
    private JTable table;
    /**
     * True when the dialog edits XPath macros, false for keys; set once in the constructor and
     * never changed.
     */
    private boolean macro;
    private JScrollPane scroller;
    /**
     * Only the validation-mode constructor clears it; it decides whether reads and edits go to
     * ClarkEditor.MEMORY or to the buffers below.
     */
    private boolean isNormalMode = true;
    /**
     * Maps key names to ClarkKey objects awaiting validation; in a normal-mode dialog it is
     * replaced by each key import's invalid entries, and the validation dialog it opens receives
     * this same table.
     */
    private Hashtable keysBuffer;
    private Hashtable bufferXPaths;
    /**
     * Macro names, paired by index with the expressions in bufferMacroXPath; the two lists must
     * always be changed together so index i in one still belongs to index i in the other.
     */
    private LinkedList bufferMacroName;
    private LinkedList bufferMacroXPath;
    /**
     * Gains one line of the form "XPath macro name - name" for each macro validated in this
     * dialog.
     */
    private StringBuffer validatedXPathMacroNames;
    /**
     * Gains one line of the form "Key name - name" for each key validated in this dialog.
     */
    private StringBuffer validatedKeyNames;
    /**
     * Names of tokenizers used by the listed keys that MEMORY cannot find, each listed once; every
     * EKDialog opened by Edit receives this list.
     */
    private LinkedList missingElementTokenizers;
    /**
     * Construct a dialog which will display a list of keys, or XPath macros 
     * when isXPathMacro is true, and will allow to add, edit, delete, load or save keys or XPath macros.
     *
     **/
    public KeyEditorDialog( boolean isXPathMacro )
    {
        // Modal (third argument true) and owned by the main editor frame, so showing it blocks the
        // caller until the dialog is closed.
        super( ClarkEditor.clarkFrame,
               ( isXPathMacro ? "XPath Macros Editor" : "Key Editor" ),
               true );
        macro = isXPathMacro;
        // The buffers start empty rather than null so the buffer helpers and the Import checks can
        // use them before any import has run.
        keysBuffer = new Hashtable();
        bufferMacroName = new LinkedList();
        bufferMacroXPath = new LinkedList();
        LinkedList names = new LinkedList();
        LinkedList values = new LinkedList();
        LinkedList types = new LinkedList();
        LinkedList tokenizers = new LinkedList();
        // isNormalMode is still true at this point, so the rows are read from ClarkEditor.MEMORY.
        getDataFromMemory( names, values, types, tokenizers );
        missingElementTokenizers = new LinkedList();
        // Must follow getDataFromMemory, since it works from the tokenizer names that call has
        // just collected.
        setMissingElementTokenizers( tokenizers );
        model = new EditorTableModel( names, values, types );
        if( macro )
        {
            // Macros have no type, so the type column is hidden; for macros the type list stays
            // empty.
            model.hideType();
        }
        // Places the top-left corner 300 pixels left of and 200 pixels above the screen centre; on
        // a 1920 by 1080 screen that is (660, 340).
        setLocation( new Point
                     ( ( Toolkit.getDefaultToolkit().getScreenSize().width / 2 - 300 ),
                       ( Toolkit.getDefaultToolkit().getScreenSize().height / 2 - 200 ) ) );
        validatedXPathMacroNames = new StringBuffer();
        validatedKeyNames = new StringBuffer();
    }
    /**
     * Validation-mode constructor: for macros it keeps the caller's two list objects and for keys
     * the caller's table, so each Validate, Edit or Remove here also changes the caller's buffers;
     * the kind not being validated gets fresh empty buffers.
     */
    public KeyEditorDialog( boolean isXPathMacro,
                            Hashtable keysBuffer,
                            LinkedList bufferMacroName,
                            LinkedList bufferMacroXPath )
    {
        super( ClarkEditor.clarkFrame,
               ( isXPathMacro ? "XPath Macros Validation Editor" : "Keys Validation Editor" ),
               true );
        macro = isXPathMacro;
        // Has to be cleared before getDataFromMemory runs below, otherwise the rows would be read
        // from MEMORY instead of the buffers.
        isNormalMode = false;
        if( macro )
        {
            this.keysBuffer = new Hashtable();
            this.bufferMacroName = bufferMacroName;
            this.bufferMacroXPath = bufferMacroXPath;
        }
        else
        {
            this.keysBuffer = keysBuffer;
            this.bufferMacroName = new LinkedList();
            this.bufferMacroXPath = new LinkedList();
        }
        LinkedList names = new LinkedList();
        LinkedList values = new LinkedList();
        LinkedList types = new LinkedList();
        LinkedList tokenizers = new LinkedList();
        // In this mode the rows come from the buffers: macro names in list order, key names sorted
        // from the table.
        getDataFromMemory( names, values, types, tokenizers );
        missingElementTokenizers = new LinkedList();
        setMissingElementTokenizers( tokenizers );
        model = new EditorTableModel( names, values, types );
        if( macro )
        {
            model.hideType();
        }
        setLocation( new Point
                     ( ( Toolkit.getDefaultToolkit().getScreenSize().width / 2 - 300 ),
                       ( Toolkit.getDefaultToolkit().getScreenSize().height / 2 - 200 ) ) );
        validatedXPathMacroNames = new StringBuffer();
        validatedKeyNames = new StringBuffer();
    }
    /**
     * With true, builds the table and every button from the current model before showing; with
     * false it only hides the dialog and leaves the components as they are.
     */
    public void setVisible( boolean b )
    {
        if( !b )
        {
            super.setVisible( false );
            return;
        }
        // Creating the JTable here rather than in the constructor is why table is null until the
        // dialog is first shown.
        table = new JTable( model );
        table.setFont( ClarkEditor.SYSINFO.getTableViewFont() );
        // Both layouts give 530 pixels in total (100 + 350 + 80 for keys, 100 + 430 for macros),
        // matching the 535-pixel scroll pane set below while auto-resize is off.
        table.getColumnModel().getColumn(0).setPreferredWidth( 100 );
        if( !macro )
        {
            table.getColumnModel().getColumn(1).setPreferredWidth( 350 );
            table.getColumnModel().getColumn(2).setPreferredWidth( 80 );
        }
        else
        {
            table.getColumnModel().getColumn(1).setPreferredWidth( 430 );
        }
        table.getTableHeader().setReorderingAllowed( false );
        table.setRowHeight( 22 );
        table.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
        scroller = new JScrollPane( table );
        scroller.setPreferredSize( new Dimension( 535, 300 ) );
        JPanel editPanel = new JPanel();
        // Add is offered only in normal mode and Validate All and Validate only in validation
        // mode, so in validation mode actionPerformed never receives Add.
        if( isNormalMode )
        {
            JButton addButton = new JButton( "Add" );
            addButton.addActionListener( this );
            editPanel.add( addButton );
        }
        if( !isNormalMode )
        {
            // Button text doubles as the action command, so these labels must stay equal to the
            // strings actionPerformed compares against.
            JButton valButton = new JButton( "Validate All" );
            valButton.addActionListener( this );
            editPanel.add( valButton );
            
            valButton = new JButton( "Validate" );
            valButton.addActionListener( this );
            editPanel.add( valButton );
        }
        
        // Edit, Remove and Exit appear in both modes.
        JButton editButton = new JButton( "Edit" );
        editButton.addActionListener( this );
        editPanel.add( editButton );
        
        JButton deleteButton = new JButton( "Remove" );
        deleteButton.addActionListener( this );
        editPanel.add( deleteButton );
        
        JButton exitButton = new JButton( "Exit" );
        exitButton.addActionListener( this );
        editPanel.add( exitButton );
        
        JPanel saveLoadPanel = new JPanel( new FlowLayout() );
        
        JButton importButton = new JButton();
        JButton exportButton = new JButton();
        if( macro )
        {
            exportButton.setText( "Export XPath Macros" );
            importButton.setText( "Import XPath Macros" );
        }
        else
        {
            exportButton.setText( "Export Keys" );
            importButton.setText( "Import Keys" );
        }
        // The visible labels change with the content type, so explicit commands give
        // actionPerformed fixed strings to match.
        exportButton.setActionCommand( "Export" );
        exportButton.addActionListener( this );
        importButton.setActionCommand( "Import" );
        importButton.addActionListener( this );
        // Import and export appear only in normal mode; in validation mode this panel stays empty.
        if( isNormalMode )
        {
            saveLoadPanel.add( exportButton );
            saveLoadPanel.add( importButton );
        }
        JPanel lowerPanel = new JPanel( new BorderLayout() );
        
        lowerPanel.add( "North", editPanel );
        lowerPanel.add( "South", saveLoadPanel );
        
        getContentPane().add( "Center", scroller );
        getContentPane().add( "South", lowerPanel );
        pack();
        // Calls the JDialog version directly; because the dialog is modal this returns only after
        // the dialog is closed.
        super.setVisible( true );  
    }
    /**
     * Appends one entry per row to each list in step, taking data from MEMORY in normal mode or
     * from the buffers in validation mode. Key rows add a type label and a tokenizer name; macro
     * rows add only a name and a value.
     */
    private void getDataFromMemory( LinkedList namesList,
                                    LinkedList valuesList,
                                    LinkedList typesList,
                                    LinkedList tokenizersList )
    {
        LinkedList sortedKeys;
        if( isNormalMode )
        {
            // *** normal mode ***
            sortedKeys = 
                ( macro ?
                  ExportDefinitions.getSortedDefinitions
                  ( ClarkEditor.MEMORY.getXPathMacros() ) :
                  ExportDefinitions.getSortedDefinitions
                  ( ClarkEditor.MEMORY.getKeyNames() ) );
        }
        else
        {
            // *** validation mode ***
            if( macro )
            {
                // Macro names keep their buffer order rather than being sorted, because their
                // values are read by position from bufferMacroXPath below and sorting the names
                // alone would pair them with the wrong expressions.
                sortedKeys = bufferMacroName;
            }
            else
            {
                // Key names may be sorted freely, since each key is looked up by name afterwards.
                sortedKeys = 
                    ExportDefinitions.getSortedDefinitions( keysBuffer.keys() );
            }
        }
        ListIterator iter = sortedKeys.listIterator();
        if( !macro )
        {
            while( iter.hasNext() )
            {
                String keyName = (String) iter.next();
                ClarkKey key;
                // In validation mode the key comes from keysBuffer through getKey, so every name
                // here must still be present in that table.
                if( isNormalMode )
                {
                    // *** normal mode ***
                    key = ClarkEditor.MEMORY.getKey( keyName );
                }
                else
                {
                    // *** validation mode ***
                    key = getKey( keyName );
                }
                namesList.add( keyName );
                valuesList.add( key.getKey() );
                // Mode numbers map to labels as 1 Grammar, 0 Sort and 3 Table Sort; each branch
                // casts to the matching class to read its tokenizer name.
                switch( key.getMode() )
                {
                case 1: // Grammar
                    typesList.add( "Grammar" );
                    tokenizersList.add( ((GrammarKey) key).getTokenizer() );
                    break;
                case 0: // Sort
                    tokenizersList.add( ((SortKey) key).getTokenizer() );
                    typesList.add( "Sort" );
                    break;
                case 3: // Table Sort
                    tokenizersList.add( ((TableSortKey) key).getTokenizer() );
                    typesList.add( "Table Sort" );
                }
            }
        }
        else
        {
            // Walks the expression list in step with the name list; it is advanced only in
            // validation mode, where both lists come from the same buffers.
            ListIterator iterX = bufferMacroXPath.listIterator();
            while( iter.hasNext() )
            {
                String keyName = (String) iter.next();
                String xPath;
                if( isNormalMode )
                {
                    // *** normal mode ***
                    xPath = ClarkEditor.MEMORY.getXPathMacro( keyName );
                }
                else
                {
                    // *** validation mode ***
                    xPath = (String) iterX.next();
                }
                namesList.add( keyName );
                valuesList.add( xPath );
            }
        }
    }
    /**
     * Dispatches on the action command; Remove, Validate, Validate All, Exit, Export and Import
     * return when done, while Add and Edit fall through to later checks that cannot match their
     * command.
     */
    public void actionPerformed( ActionEvent e )
    {
        // The selected row number is used directly as an index into this list, so it must stay
        // aligned with the table rows.
        LinkedList names = model.getNames();
        int selectedRow = -1;
        // -1 stands for no selection and also covers a table that was never built.
        if( table != null ) selectedRow = table.getSelectedRow();
        if( e.getActionCommand().equals( "Add" ) )
        {
            String keyName = 
                new ClarkDialog( this, "Name?" ).showDialog
                ( 
                 "Select name for the new " + ( macro ? "xpath macro" : "key" ) + ":");
            // Null means the name prompt was cancelled; a name that is blank after trimming is
            // ignored without a message.
            if ( keyName != null )
            {
                keyName = keyName.trim();
                if( keyName.length() == 0 )
                    return;

                // testCatName returns the first illegal character, or '1' when every character is
                // accepted; keys and macros share the same naming rule.
                char firstBadChar = TokeManager.testCatName( keyName );
                if( firstBadChar != '1' )
                { // '1' means OK
                    JOptionPane.showMessageDialog
                        ( this,
                          "" + ( macro ? "XPath Macro" : "Key" ) +
                          " '" + keyName + "' " +
                          "has invalid symbol '" +
                          firstBadChar + "' !",
                          "Name problem",
                          JOptionPane.ERROR_MESSAGE );
                    return;
                }
                // The duplicate test uses equals on the shown names, so it is exact and
                // case-sensitive: 'Key' and 'key' count as different names.
                if( names.indexOf( keyName ) != -1 )
                {
                    JOptionPane.showMessageDialog
                        ( this,
                          "" + ( macro ? "XPath Macro" : "Key" ) + " name already used!",
                          "Name problem",
                          JOptionPane.ERROR_MESSAGE );
                    return;
                }
                String type = null;
                EKDialog ekDialog;
                ClarkKey key = null;
                if( !macro )
                {
                    LinkedList allTypes = new LinkedList();
                    allTypes.add( "Grammar" );
                    allTypes.add( "Sort" );
                    allTypes.add( "Table Sort" );
                    
                    // Returns null when the type chooser is closed or cancelled, which ends the
                    // add without changes.
                    type = (String)
                        JOptionPane.showInputDialog
                        (
                         this,
                         "Select new key type",
                         "Type?",
                         JOptionPane.QUESTION_MESSAGE,
                         ClarkEditor.jarLoader.loadPic
                         ( "resources/pic/que.gif" ),
                         allTypes.toArray(),
                         "Simple");
                    if( type == null ) return;
                    // The three labels have different lengths, so the length alone picks the
                    // class: 'Sort' is 4, 'Grammar' 7 and 'Table Sort' 10.
                    switch( type.length() )
                    {
                    case 4: // Sort
                        key = new SortKey( "" );
                        break;
                    case 7: // Grammar
                        key = new GrammarKey( "" );
                        break;
                    case 10: // Table Sort
                        key = new TableSortKey( "" );
                    }
                    ekDialog = new EKDialog( keyName, key );
                }
                else
                {
                    // Macros are edited through a SimpleKey that holds the expression text, so the
                    // same EKDialog serves both kinds.
                    ekDialog = new EKDialog( keyName, new SimpleKey( "" ) );
                }
                ekDialog.setVisible();
                key = ekDialog.getKey();
                // A null result or a value that is blank after trimming drops the new entry;
                // neither MEMORY nor the table is changed.
                if( ( key != null ) &&
                    ( ( key.getKey() ).trim().length() != 0 ) )
                {
                    if( macro )
                    {
                        ClarkEditor.MEMORY.addXPathMacro( keyName, key.getKey() );
                    }
                    else
                    {
                        ClarkEditor.MEMORY.addKey( keyName, key );
                    }
                    // type is null for macros, which matches their hidden type column.
                    model.addRow( keyName, key.getKey(), type );
                    if( table != null ) table.repaint();
                }
            }
        } // "Add" action
        if( e.getActionCommand().equals( "Edit" ) )
        {
            if( selectedRow == -1 ) return;
            String keyName = (String) names.get( selectedRow );            
            ClarkKey key = null;
            // Macro text is wrapped in a SimpleKey so the editor handles keys and macros alike.
            if( isNormalMode )
            {
                // *** normal mode ***
                key = ( macro ?
                        new SimpleKey( ClarkEditor.MEMORY.getXPathMacro( keyName ) ) :
                        ClarkEditor.MEMORY.getKey( keyName ) );
            }
            else
            {
                // *** validation mode ***
                key = ( macro ?
                        new SimpleKey( getXPathMacro( keyName ) ) :
                        getKey( keyName ) );
            }
            // The editor is handed the result of migrating the key to its own mode, not the stored
            // key object.
            ClarkKey migrateKey = key.migrate( key.getMode() );
            EKDialog ekDialog = new EKDialog( keyName, migrateKey );
            // Tells the editor which tokenizers referenced by the listed keys are not loaded.
            ekDialog.setMissingTokenizers( missingElementTokenizers );
            ekDialog.setVisible();
            ClarkKey newKey = ekDialog.getKey();
            // Null means the edit was cancelled; store and table stay as they were.
            if( newKey == null ) return;
            // Unlike Add, this test does not trim, so a value made only of spaces is stored rather
            // than offered for removal.
            if( newKey.getKey().length() == 0 )
            {
                // An empty definition means the entry should be removed
                if( JOptionPane.showConfirmDialog( ClarkEditor.clarkFrame,
                                                   "Do you want to remove " +
                                                   ( macro ?
                                                     "xpath macro" :
                                                     "key" ) +
                                                   " " + keyName,
                                                   "?",
                                                   JOptionPane.YES_NO_OPTION ) ==
                    JOptionPane.YES_OPTION )
                {
                    if( isNormalMode )
                    {
                        // *** normal mode ***
                        if( macro )
                        {
                            ClarkEditor.MEMORY.removeXPathMacro( keyName );
                        }
                        else
                        {
                            ClarkEditor.MEMORY.removeKey( keyName );
                        }
                    }
                    else
                    {
                        // *** validation mode ***
                        if( macro )
                        {
                            removeXPathMacro( keyName );
                        }
                        else
                        {
                            removeKey( keyName );
                        }
                    }
                    // The row is deleted only when the user confirms, after the stored entry has
                    // been removed.
                    model.deleteRow( selectedRow );
                }
                // Returns whether or not removal was confirmed, so an empty value is never written
                // to the store.
                return;
            }
            if( isNormalMode )
            {
                // *** normal mode ***
                if( macro )
                {
                    ClarkEditor.MEMORY.addXPathMacro( keyName, newKey.getKey() );
                }
                else
                {
                    ClarkEditor.MEMORY.addKey( keyName, newKey );
                }
            }
            else
            {
                // *** validation mode ***
                if( macro )
                {
                    // updateXPathMacro keeps the macro at its existing list position, so its row
                    // index stays valid.
                    updateXPathMacro( keyName, newKey.getKey() );
                }
                else
                {
                    // Putting under the same name replaces the old key in the buffer.
                    addKey( keyName, newKey );
                }
            }
            String valueField = newKey.getKey();
            // The row keeps its place; only the name and value passed here are handed to the
            // model.
            model.updateRow( selectedRow, keyName, valueField );
            if( table != null ) table.repaint();
        } // "Edit" action
        if( e.getActionCommand().equals( "Remove" ) )
        {
            if ( selectedRow == -1 ) return;
            String keyName = (String) names.get( selectedRow );  
            if( JOptionPane.showConfirmDialog( this,
                                               "Are you sure that you want to remove " +
                                               ( macro ?
                                                 "xpath macro" :
                                                 "key" ) +
                                               " " + keyName,
                                               "?",
                                               JOptionPane.YES_NO_OPTION ) ==
                JOptionPane.YES_OPTION )
            {
                if( isNormalMode )
                {
                    // *** normal mode ***
                    if( macro )
                    {
                        ClarkEditor.MEMORY.removeXPathMacro( keyName );
                    }
                    else
                    {
                        ClarkEditor.MEMORY.removeKey( keyName );
                    }
                }
                else
                {
                    // *** validation mode ***
                    if( macro )
                    {
                        removeXPathMacro( keyName );                       
                    }
                    else
                    {
                        // Has the same effect as removeKey.
                        keysBuffer.remove( keyName );
                    }
                }
                // Deleting the row after the store entry keeps the table and the store matched.
                model.deleteRow( selectedRow );
                table.repaint();
            }
            return;
        } // "Remove" action
        if( e.getActionCommand().equals( "Validate" ) )
        {
            if( selectedRow == -1 ) return;
            // A single Validate either moves the entry into MEMORY and drops its row, or shows why
            // it failed.
            validateData( selectedRow, names );
            return;
        }
        if( e.getActionCommand().equals( "Validate All" ) )
        {
            // The count is taken once, before any rows are deleted, so the loop runs exactly once
            // per original row.
            int numberOfRows = table.getRowCount();
            int row = 0;
            // valid rows are removed from the table, so the row index only advances past invalid ones
            for( int i = 0; i < numberOfRows; i++ )
            {
                // With rows A, B, C where only B fails: A is removed and row stays 0, B then sits
                // at 0 and fails so row becomes 1, C sits at 1 and is removed, leaving only B;
                // each failure also shows its own error dialog.
                if( !validateData( row, names ) )
                {
                    row++;
                }
            }
            return;
        }
        if( e.getActionCommand().equals( "Exit" ) )
        {
            // Only normal mode calls MEMORY's dump methods; a validation dialog writes each valid
            // entry into MEMORY as it is validated and does no dumping of its own.
            if( isNormalMode )
            {
                if( macro )
                {
                    ClarkEditor.MEMORY.dumpXPathMacros();
                }
                else
                {
                    ClarkEditor.MEMORY.dumpKeys();
                }
            }
            dispose();
            return;
        }  // "Exit" action
        if( e.getActionCommand().equals( "Export" ) )
        {
            LinkedList keysToExport = new LinkedList();
            LinkedList namesList = model.getNames();
            // Only selected rows are exported, in increasing row order; with nothing selected the
            // list is empty and exportData returns without opening a chooser.
            int[] selectedRowsList = table.getSelectedRows();
            for(int i = 0; i < selectedRowsList.length; i++)
            {
                keysToExport.add( namesList.get( selectedRowsList[ i ] ) );
            }
            exportData( keysToExport, macro );
            return;
        }  // "Export" action
        if( e.getActionCommand().equals( "Import" ) )
        {
            // Starts each import with empty buffers so entries left from an earlier import are not
            // offered again.
            initBuffersData();
            if( macro )
            {
                importXPathMacrosFromFile();
                // The validation dialog is opened only when the import left invalid entries; it
                // shares these buffers and, being modal, returns only after it is closed.
                if( bufferMacroName.size() != 0 )
                {
                    showInvalidDefinitions();
                }
            }
            else
            {
                importKeysFromFile();
                if( !keysBuffer.isEmpty() )
                {
                    showInvalidDefinitions();
                }
            }
            // Reloads the rows from MEMORY, so entries moved there by the validation dialog now
            // appear here.
            updateData();
            return;
        }  // "Import" action
    }
    /**
     * Points this dialog at new empty buffers; a validation dialog built earlier keeps referring
     * to the old objects.
     */
    public void initBuffersData()
    {
        keysBuffer = new Hashtable();
        bufferMacroName = new LinkedList();
        bufferMacroXPath = new LinkedList();
    }
    /**
     * Checks the row's expression; on success it copies the entry into MEMORY, records the name,
     * removes it from the buffer and deletes the row, returning true. On failure it shows the
     * parser message and returns false with buffer and row unchanged.
     */
    private boolean validateData( int selectedRow, LinkedList namesList )
    {
        String keyName = (String) namesList.get( selectedRow );            
        String xPath = null;
        if( macro )
        {
            // *** macro ***
            xPath = getXPathMacro( keyName );
            StringBuffer bufferSB = new StringBuffer();
            // bufferSB collects the reason for failure so the error dialog can show it.
            if( isValidXPath( xPath, bufferSB ) )
            {
                // *** valid macro ***
                ClarkEditor.MEMORY.addXPathMacro( keyName, xPath );
                validatedXPathMacroNames.
                        append( "XPath macro name - " + keyName + "\n" );
                // Must run after the MEMORY write, since the expression is read from the buffer
                // entry that this call removes.
                removeXPathMacro( keyName );
                model.deleteRow( selectedRow );
                table.repaint();
                return true;                
            }
            else
            {
                // *** invalid macro ***
                JOptionPane.showMessageDialog( this,
                                               bufferSB,
                                               ( new StringBuffer() ).
                                               append( "Invalid " ).
                                               append( "XPath Macro" ).
                                               append( " - " ).
                                               append( keyName ).toString(),
                                               JOptionPane.ERROR_MESSAGE );
                return false;
            }
        }
        else
        {
            // *** or key ***
            ClarkKey key = getKey( keyName );
            StringBuffer bufferSB = new StringBuffer();
            // A key's stored text is checked with the same XPath compiler that macros use.
            if( isValidXPath( key.getKey(), bufferSB ) )
            {
                // *** valid key ***
                ClarkEditor.MEMORY.addKey( keyName, key );
                validatedKeyNames.
                        append( "Key name - " + keyName + "\n" );
                // Removing the name from the buffer and then the row keeps the two aligned for
                // Validate All, which relies on a deleted row shifting the rest up.
                keysBuffer.remove( keyName );
                model.deleteRow( selectedRow );
                table.repaint();
                return true;
            }
            else
            {
                // *** invalid key ***
                JOptionPane.showMessageDialog( this,
                                               bufferSB,
                                               ( new StringBuffer() ).
                                               append( "Invalid " ).
                                               append( "Key" ).
                                               append( " - " ).
                                               append( keyName ).toString(),
                                               JOptionPane.ERROR_MESSAGE );
                return false;
            }
        }
    }
    /**
     * Empty text fails with its own message; otherwise the text passes if MainXPath.compile throws
     * no ParseException, and on failure the parser's message is appended to infoSB for display.
     */
    private boolean isValidXPath( String xPath, StringBuffer infoSB )
    {
        if( xPath.equals( "" ) )
        {
            infoSB.append( "The XPath expression is missing." );
            return false;
        }
        try
        {
            MainXPath.compile( xPath );
            return true;
        }
        catch( ParseException e )
        {
            infoSB.append( "The XPath expression is not valid.\n" + e.getMessage() );
            return false;
        }
    }
    private boolean isValidKey( ClarkKey key, StringBuffer infoSB )
    {
        key.getKey();
        return true;
    }
    /**
     * Both kinds of buffer are passed; the new dialog keeps only the kind matching macro and gives
     * the other kind fresh empty buffers.
     */
    public void showInvalidDefinitions()
    {
        new KeyEditorDialog( macro, keysBuffer, bufferMacroName, bufferMacroXPath ).setVisible( true );
    }
    /**
     * Rebuilds all four lists through getDataFromMemory and recomputes the missing tokenizers
     * before replacing the model data, so table rows, type column and editor warnings agree.
     */
    private void updateData()
    {
        LinkedList namesList = new LinkedList();
        LinkedList valuesList = new LinkedList();
        LinkedList typesList = new LinkedList();
        LinkedList tokenizersList = new LinkedList();
        getDataFromMemory( namesList, valuesList, typesList, tokenizersList );
        missingElementTokenizers = new LinkedList();
        setMissingElementTokenizers( tokenizersList );
        model.setData( namesList, valuesList, typesList );
        // Needs the table to exist; Import, the only action that reaches this, is available only
        // once the dialog is shown.
        table.setModel( model );
        model.fireTableDataChanged();
        
        if( table != null ) table.repaint();
    }
    /**
     * namesList holds just the selected names; the macro parameter receives the field's value from
     * actionPerformed.
     */
    private void exportData( LinkedList namesList, boolean macro )
    {
        // With no names there is nothing to write, so no chooser is shown.
        if( namesList.size() == 0 )
        {
            return;
        }
        String exportTitle;
        if( macro )
        {
            // macro
            exportTitle = new String( "Export XPath Macros" );
        }
        else
        {
            // key
            exportTitle = new String( "Export Keys" );
        }
        ClarkFileChooser fileChooser = new ClarkFileChooser
            (
             ClarkEditor.SYSINFO.getLastExportFileDirectory(),
             "Save",
             exportTitle,
             ClarkEditor.SYSINFO.getOutEncoding()
             );

        int returnVal = fileChooser.showDialog(this, "Save");

        // The directory is remembered even when the chooser is cancelled.
        ClarkEditor.SYSINFO.updateLastExportFileDirectory( fileChooser.getCurrentDirectory().getAbsolutePath() );
        if( returnVal != JFileChooser.APPROVE_OPTION )
        {
           return;
        }
        // The chosen file filter carries the encoding id, which is used for this file and kept as
        // the new default output encoding.
        short outFileEncoding = ((DefaultFileFilter)fileChooser.getFileFilter()).getId();
        ClarkEditor.SYSINFO.setOutEncoding(outFileEncoding);
        File fil = new File( fileChooser.getSelectedFile().getAbsolutePath() );
        // Yes lets the export go on and overwrite the existing file.
        if(fil.exists())
        {
            int izbor= JOptionPane.showConfirmDialog
                (
                 this,
                 "File already exists.\n Press Yes to replace it or No to cancel!",
                 "File exists",
                 JOptionPane.YES_NO_CANCEL_OPTION,
                 JOptionPane.QUESTION_MESSAGE
    	        );
            // No, Cancel and closing the prompt all abort the export.
            if( izbor == JOptionPane.CANCEL_OPTION || izbor == JOptionPane.CLOSED_OPTION )
            {
                return;
            }
            else
            if( izbor == JOptionPane.NO_OPTION )
            {
                return;
            }
        }
        StringBuffer ok = new StringBuffer();
        try
        {
            // Writing is delegated to KeyEditorDialogIO, whose result message is shown afterwards
            // in a result dialog.
            KeyEditorDialogIO io = new KeyEditorDialogIO( null );
            if( macro )
            {
                ClarkEditor.clarkFrame.setStatus("Saving XPath Macros");
                io.saveXPathMAcrosInXML( namesList,
                    fileChooser.getSelectedFile().getAbsolutePath(), outFileEncoding );
                ClarkEditor.clarkFrame.clearStatus();
                showExportXPathMacrosResult( io.getXPathMacrosResultMessage() );
            }
            else
            {
                ClarkEditor.clarkFrame.setStatus("Saving Keys");
                io.saveKeysInXML( namesList,
                    fileChooser.getSelectedFile().getAbsolutePath(),  outFileEncoding );
                ClarkEditor.clarkFrame.clearStatus();
                showExportKeysResult( io.getKeysResultMessage());
            }
        }
        catch (Exception e)
        {
            // Any exception while writing clears the status bar and reports a write error naming
            // the chosen path.
            ClarkEditor.clarkFrame.clearStatus();
            JOptionPane.showMessageDialog
                (
                 ClarkEditor.clarkFrame,
                 "There was an error while trying to write to\n" +
                 fileChooser.getSelectedFile().getAbsolutePath(),
                 "I/O error",
                 JOptionPane.ERROR_MESSAGE
                );
        }
    }
    /**
     * Shows the macro export summary built by KeyEditorDialogIO.
     */
    private void showExportXPathMacrosResult( StringBuffer resultMessage )
    {
        DialogUtils.showResultDialog
            (
             this,
             "Export XPath Macros Results",
             resultMessage.toString()
             );
    }
    /**
     * Shows the key export summary built by KeyEditorDialogIO.
     */
    private void showExportKeysResult( StringBuffer resultMessage )
    {
        DialogUtils.showResultDialog
            (
             this,
             "Export Keys Results",
             resultMessage.toString()
             );
    }
    /**
     * Asks for a file, reads it through KeyEditorDialogIO, copies the macros it reports as invalid
     * into bufferMacroName and bufferMacroXPath, shows the import summary and then calls
     * dumpXPathMacros.
     */
    private void importXPathMacrosFromFile()
    {
        ClarkFileChooser fileChooser = new ClarkFileChooser
            (
             ClarkEditor.SYSINFO.getLastImportFileDirectory(),
             "Load",
             "Warning! If you load new XPath macros, all unsaved XPath macros will be lost!",
             ClarkEditor.SYSINFO.getInEncoding()
             );
        int returnVal = fileChooser.showDialog(this, "Load");
        ClarkEditor.SYSINFO.updateLastImportFileDirectory
            (
             fileChooser.getCurrentDirectory().getAbsolutePath()
             );
        // A cancelled chooser leaves the buffers empty, so Import opens no validation dialog.
        if( returnVal != JFileChooser.APPROVE_OPTION )
        {
           return;
        }
        // The id read from the chosen filter is stored as the input encoding and used to read this
        // file.
        short outFileEncoding = ((DefaultFileFilter)
                                 fileChooser.getFileFilter()).getId();
        ClarkEditor.SYSINFO.setInEncoding( outFileEncoding );
        
        File fil = new File(
                            fileChooser.getSelectedFile().getAbsolutePath()
                            );
        // if file doesn't exist?
        if (!fil.exists())
        {
            // A file that does not exist ends the import without any message, leaving the buffers
            // empty.
            return;
        }
        ClarkEditor.clarkFrame.setStatus(
           "Loading XPath macros from file: " + fil.getName()
           );
        try
        {
            // The dialog passes itself to the IO object.
            KeyEditorDialogIO io =
               new KeyEditorDialogIO( null, this );
            io.getXPathMacrosFromFile(
                            fileChooser.getSelectedFile().getAbsolutePath(),
                            outFileEncoding
                    );
            // Fills the two lists passed in, in step, with the invalid names and expressions;
            // Import then tests the name list's size.
            io.getInvalidXPathMacrosDataSorted( bufferMacroName, bufferMacroXPath );
            showImportXPathMacrosResult(io);
        }
        catch (Exception e)
        {
            // On a read error the method returns before dumpXPathMacros, after clearing the status
            // bar.
            e.printStackTrace();
            JOptionPane.showMessageDialog
            (
             ClarkEditor.clarkFrame,
             "There was an error while trying to read from\n" +
             fileChooser.getSelectedFile().getAbsolutePath() +
             "\n" + e.getMessage(),
             "Syntax error",
             JOptionPane.ERROR_MESSAGE
             );   
            ClarkEditor.clarkFrame.clearStatus();
            return;
        }
        ClarkEditor.clarkFrame.clearStatus();
        ClarkEditor.MEMORY.dumpXPathMacros();
    }
    /**
     * Joins the result, warning and error texts in that order; when all three are empty no dialog
     * appears.
     */
    private void showImportXPathMacrosResult( KeyEditorDialogIO io )
    {
        StringBuffer resultMessage = io.getXPathMacrosResultMessage();
        StringBuffer warningMessage = io.getXPathMacrosWarningMessage();
        StringBuffer errorMessage = io.getXPathMacrosErrorMessage();
        StringBuffer result = new StringBuffer();
        result.append( resultMessage );
        result.append( warningMessage );
        result.append( errorMessage );
        if ( result.length() == 0 ) return;
        DialogUtils.showResultDialog
            (
             this,
             "Import XPath Macros Results",
             result.toString()
             );
    }
    /**
     * Asks for a file, reads keys from it through KeyEditorDialogIO, takes the table of keys it
     * reports as invalid as keysBuffer, shows the import summary and then calls dumpKeys.
     */
    private void importKeysFromFile()
    {
        ClarkFileChooser fileChooser = new ClarkFileChooser
        (
         ClarkEditor.SYSINFO.getLastImportFileDirectory(),
         "Load",
         "Warning! If you load new Keys, all unsaved keys will be lost!",
         ClarkEditor.SYSINFO.getInEncoding()
         );
        int returnVal = fileChooser.showDialog(this, "Load");
        ClarkEditor.SYSINFO.updateLastImportFileDirectory
            (
             fileChooser.getCurrentDirectory().getAbsolutePath()
             );
        if( returnVal != JFileChooser.APPROVE_OPTION )
        {
           return;
        }
        short outFileEncoding = ((DefaultFileFilter)
                                 fileChooser.getFileFilter()).getId();
        ClarkEditor.SYSINFO.setInEncoding( outFileEncoding );
        File fil = new File( fileChooser.getSelectedFile().getAbsolutePath() );
        // A missing file ends the import without a message, and keysBuffer stays the empty table
        // initBuffersData made.
        if( !fil.exists() ) return;            
        ClarkEditor.clarkFrame.setStatus( "Loading Keys from file: " + fil.getName() );
        try
        {
            KeyEditorDialogIO io =
                new KeyEditorDialogIO( null, this );
            io.getKeysFromFile(
                fileChooser.getSelectedFile().getAbsolutePath(),
                outFileEncoding );

            // Replaces the table made by initBuffersData, so Import's isEmpty test and any
            // validation dialog see the IO object's table.
            keysBuffer = io.getInvalidKeysData();
            showImportKeysResult( io );                
        }
        catch( Exception e )
        {
            // On failure the method returns before dumpKeys, after clearing the status bar.
            JOptionPane.showMessageDialog
            (
             ClarkEditor.clarkFrame,
             "There was an error while trying to read from\n" +
             fileChooser.getSelectedFile().getAbsolutePath() + "\n" +
             e.getMessage(),
             "Syntax error",
             JOptionPane.ERROR_MESSAGE
             );
            ClarkEditor.clarkFrame.clearStatus();
            return;
        }
        ClarkEditor.clarkFrame.clearStatus();
        ClarkEditor.MEMORY.dumpKeys();
    }
    /**
     * Joins the result, warning and error texts in that order; when all three are empty no dialog
     * appears.
     */
    private void showImportKeysResult( KeyEditorDialogIO io )                
    {
        StringBuffer resultMessage = io.getKeysResultMessage();
        StringBuffer warningMessage = io.getKeysWarningMessage();
        StringBuffer errorMessage = io.getKeysErrorMessage();
        StringBuffer result = new StringBuffer();
        result.append( resultMessage );
        result.append( warningMessage );
        result.append( errorMessage );
        if ( result.length() == 0 ) return;
        DialogUtils.showResultDialog
            (
             this,
             "Import Keys Results",
             result.toString()
             );
    }
    private void addXPathMacro( String key, String xPathMacro )
    {
        bufferMacroName.add( key );
        bufferMacroXPath.add( xPathMacro );
    }
    /**
     * Returns the expression at the name's index; the name must be present, since indexOf gives -1
     * for an unknown name and LinkedList.get(-1) throws IndexOutOfBoundsException.
     */
    public String getXPathMacro( String key )
    {
        int index = bufferMacroName.indexOf( key );
        return (String) bufferMacroXPath.get( index );
    }
    /**
     * Replaces the expression at the name's index, so the entry keeps its position; the name must
     * already be in the list.
     */
    private void updateXPathMacro( String key, String xPathMacro )
    {
        int index = bufferMacroName.indexOf( key );
        bufferMacroName.set( index, key );
        bufferMacroXPath.set( index, xPathMacro );
    }
    /**
     * Removes at the same index from both lists, keeping them paired; after removing index 2,
     * every later entry moves down one place in both lists.
     */
    public void removeXPathMacro( String key )
    {
        int index = bufferMacroName.indexOf( key );
        bufferMacroName.remove( index );
        bufferMacroXPath.remove( index );
    }
    /**
     * Returns null when no key has that name.
     */
    public ClarkKey getKey( String name )
    {
        return (ClarkKey) keysBuffer.get( name );
    }
    /**
     * Putting under an existing name replaces the old key; Hashtable throws NullPointerException
     * for a null name or key.
     */
    public void addKey( String name, ClarkKey key )
    {
        keysBuffer.put( name, key );
    }
    public void removeKey( String name )
    {
        keysBuffer.remove( name );
    }
    /**
     * Enumerates the names currently in keysBuffer.
     */
    public Enumeration getKeyNames()
    {
        return keysBuffer.keys();
    }
    /**
     * Rebuilds the list from scratch, keeping in first-seen order each name for which MEMORY has
     * no tokenizer, each only once; for [t1, t2, t1] with only t2 loaded the result is [t1].
     */
    public void setMissingElementTokenizers( LinkedList keysTokenizersNames )
    {
        missingElementTokenizers = new LinkedList();
        for( ListIterator iter = keysTokenizersNames.listIterator();
             iter.hasNext(); )
        {
            String name = (String) iter.next();
            if( ( ClarkEditor.MEMORY.getTokenizer( name ) == null ) &&
                ( missingElementTokenizers.indexOf( name ) == -1 ) )
            {
                missingElementTokenizers.add( name );
            }
        }
    }
    /**
     * Returns the list itself, not a copy.
     */
    public LinkedList getMissingElementTokenizers()
    {
        return missingElementTokenizers;
    }
    /**
     * Hands out the buffer itself, which keeps growing as more macros are validated.
     */
    public StringBuffer getValidatedXPathMacroNames()
    {
        return validatedXPathMacroNames;
    }
    /**
     * Hands out the buffer itself, which keeps growing as more keys are validated.
     */
    public StringBuffer getValidatedKeyNames()
    {
        return validatedKeyNames;
    }
}
