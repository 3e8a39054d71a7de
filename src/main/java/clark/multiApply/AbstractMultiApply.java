/*
 * Modal base dialog for a tool that edits, saves, reloads and runs a query document. It builds its
 * panels on the first setVisible(true) and routes every button and checkbox event through
 * actionPerformed by action command; commands it does not handle go to eventPerformed. Subclasses
 * supply the tool-specific panel, turn the panel into a query Document (generateQuery) and load
 * one back (setQuery), while this class adds the info text and the selected input documents. Apply
 * either hands the query to UniversalProcessor, or in multiTool mode runs MultiQueryProcessorEx on
 * a worker thread behind a modal Stop dialog. Shared state (lastQueryName, queryLocationPath, the
 * Save/Update label) records whether the dialog holds a saved query.
 */
package clark.multiApply;

import clark.dialogs.DialogUtils;
import clark.dtd.dtdIO.DTDIOManager;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.extract.ExtractUtils;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.QueryManagerDialog;
import clark.memory.DOMInfo;
import clark.multiApply.multiToolEx.MultiQueryProcessorEx;
import clark.newDOM.ClarkDocument;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Subclasses must override the protected methods that throw Error; the base versions only report
 * which method is missing.
 */
public class AbstractMultiApply extends JDialog implements ActionListener{

	// ------------------------------------------------------------------------------------------
	// PRIVATE DATA
	protected String toolName;
	
	/**
	 * Panel of input documents; shown only while useMultiple is true.
	 */
	private DocPanelHI docPanel;
	private JPanel queryPanel;
	/**
	 * Free-text info; Save stores it as an <info> element and loading restores it.
	 */
	private ClarkTextField infoBox;
	
	private JButton saveButton;
	private JButton queryButton;
	
	private JLabel  queryName;

	/**
	 * Guards the one-time building of the content pane in setVisible.
	 */
	private boolean dialogShown = false;
	private JButton okButton;
	private JCheckBox docsCheck;
    /**
     * Unified corpus/document name of a query to load when the dialog is first shown; it must be
     * set before the first setVisible(true).
     */
    public String queryFromMultiTool = null;
    /**
     * Handed to the documents panel only when queryFromMultiTool is set, and only at first show.
     */
    public HashSet futureFiles = null;
    
	/**
	 * True when the query runs over the documents chosen in docPanel rather than the current
	 * document.
	 */
	protected    boolean useMultiple;
										
	/**
	 * When true, Apply runs MultiQueryProcessorEx and Save leaves the selected documents out of
	 * the query.
	 */
	protected    boolean multiTool = false;
	/**
	 * In multiTool mode, true opens the result tree as a document; false shows the processor's
	 * final message instead.
	 */
	protected    boolean viewMultiResultInXML = false;
	
	/**
	 * Unified corpus/document name of the last saved or loaded query; empty until one exists.
	 */
	private      String  lastQueryName = "";
	/**
	 * Location of the loaded or saved query, passed to InitUtil.saveQuery; null after Reset.
	 */
	private      String  queryLocationPath = null;

    // ------------------------------------------------------------------------------------------
    // CONSTRUCTOR
	public AbstractMultiApply(String toolName){
		// Modal dialog owned by the main editor frame.
		super(ClarkEditor.clarkFrame,toolName,true);
		this.toolName = toolName;
		// With no current document there is nothing to apply to singly, so multiple mode starts on
		// and the checkbox is later disabled.
		this.useMultiple = (ClarkEditor.MEMORY.getCurrent() == null)?true:false;
	}

	// ------------------------------------------------------------------------------------------
	public void setVisible(boolean val){
		// Hiding skips all building work.
		if(!val){
			super.setVisible(false);
			return;
		}
		// Components are built only once; later calls just show the existing dialog.
		if(!dialogShown){
	 	  	BoxLayout layout = new BoxLayout(getContentPane(),BoxLayout.Y_AXIS);
			getContentPane().setLayout(layout); 
			  
        	docsCheck = new JCheckBox("Multiple Apply",useMultiple);
        	docsCheck.addActionListener(this);
        	// Disabled when multiple mode was forced by the constructor, so the user cannot switch
        	// it off with no current document.
        	docsCheck.setEnabled(!useMultiple);
             
			JPanel check = new JPanel(new FlowLayout(FlowLayout.LEFT));
			check.add(docsCheck);
				
			// Order of addition sets the vertical order: subclass panel, checkbox, documents,
			// query bar, buttons.
			getContentPane().add(initSpecificPanel());
			getContentPane().add(check);
		 	getContentPane().add(initDocsPanel());
		 	getContentPane().add(initQueriesPanel());
		 	getContentPane().add(initButtonsPanel());
        	getRootPane().setDefaultButton(okButton);
			
		    pack();

			setLocationRelativeTo(getOwner());
  			dialogShown=true;
            // Loaded after pack so the query's values fill the built components.
            if(queryFromMultiTool !=null){
                loadQueryFromMultiExTool();
            }
  		}
		super.setVisible(true);
	}
    // ------------------------------------------------------------------------------------------
    public void hideDocsPanelForMultiQuery(){
        useMultiple = false;
        docsCheck.setVisible(false);
    }

	// ------------------------------------------------------------------------------------------
	private JPanel initDocsPanel(){
		docPanel = new DocPanelHI(this);
        if(queryFromMultiTool !=null){
            // Passed only for a query coming from the multi tool.
            docPanel.futureFiles = futureFiles;
        }
		docPanel.setVisible(useMultiple);
		return docPanel;
	}
	// ------------------------------------------------------------------------------------------
	private JPanel initButtonsPanel(){
 	    // Its action command is fixed to "Apply" so the subclass label text does not affect
 	    // dispatch.
 	    okButton = new JButton(getApproveButtonText());
		okButton.setActionCommand("Apply");
		okButton.addActionListener(this);
        okButton.setDefaultCapable(true);
		getRootPane().setDefaultButton(okButton);

		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(this);
		  
 	    JPanel panel = new JPanel();
		panel.add(okButton);
		panel.add(closeButton);
		// Hook for subclasses to append their own buttons after OK and Close.
		addSpecificButtons(panel);
		return panel;
	}
	// ------------------------------------------------------------------------------------------
	private JPanel initQueriesPanel(){

		queryPanel  = new JPanel();
     	queryPanel.setLayout(new BoxLayout(queryPanel,BoxLayout.X_AXIS));
		queryPanel.setBorder(BorderFactory.createTitledBorder(SIProvider.getDefaultToolName(getToolID())+" queries"));

		// No explicit action command, so it dispatches on its label "Select"; the Reset and Close
		// buttons likewise dispatch on their labels.
		queryButton	= new JButton("Select");
		queryButton.setToolTipText("Select a Predefined Query");
		queryButton.setMargin(new Insets(0,10,0,10));
        queryButton.addActionListener(this);

		saveButton	= new JButton("Save");
		saveButton.setToolTipText("Save/Update the Tool Settings in Query");
		saveButton.setMargin(new Insets(0,10,0,10));
		// Fixed to "Save" because the label later changes to "Update" while the command must stay
		// the same.
		saveButton.setActionCommand("Save");
		saveButton.addActionListener(this);

		JButton resetButton	= new JButton("Reset");
		resetButton.setToolTipText("Reset/Clear the Dialog Window");
		resetButton.setMargin(new Insets(0,10,0,10));
		resetButton.addActionListener(this);
 
 		infoBox   = new ClarkTextField(20);

		queryPanel.add(new JLabel(" Query:  "));
		
	    queryName = new JLabel("                ");
		queryName.setForeground(Color.blue);
		
		queryPanel.add(queryName);
		queryPanel.add(new JLabel("  Info: "));
		queryPanel.add(infoBox,BorderLayout.CENTER);

		queryPanel.add(new JLabel("  "));
		queryPanel.add(queryButton);
		queryPanel.add(new JLabel("  "));
		queryPanel.add(saveButton);
		queryPanel.add(new JLabel("  "));
		queryPanel.add(resetButton);
			
		queryPanel.add(new JLabel(" "));
 		queryPanel.setMaximumSize(new Dimension(1500,50));

		return queryPanel;
	}
	// ------------------------------------------------------------------------------------------
	public void actionPerformed(ActionEvent e){
		// Save: the subclass query gets the info text and, outside multiTool mode, the selected
		// documents before being stored.
		if( e.getActionCommand().equals("Save") ) {
            Document query = generateQuery();

            if(infoBox.getText().trim().length()>0){
                Element infoTag = query.createElement("info");
                infoTag.appendChild(query.createTextNode(infoBox.getText().trim()));
                query.getDocumentElement().appendChild(infoTag);
            } 
            if(!multiTool){
            	Element inputNode = docPanel.getSelectedDocuments(query);
                if(inputNode != null) query.getDocumentElement().appendChild(inputNode);
            }	
            // Only the document part of the last name is offered; a null result leaves all dialog
            // state as it was.
            String fullSavedName = InitUtil.saveQuery(	this,
			                                            DocumentUtils.splitCorpusAndDoc(lastQueryName)[1],
			                                            queryLocationPath,
			                                            SIProvider.getDefaultToolName(getToolID()),
			                                            query);

            if(fullSavedName != null){
                String savedDocName = DocumentUtils.splitCorpusAndDoc(fullSavedName)[1];
                // Both modified flags are cleared so promptForSaveQuery stops asking until
                // something changes again.
                setContentModified(false);
                docPanel.setModified(false);
			 	saveButton.setText("Update");
			 	
                // Long names are cut for display: a 25-character name shows its first 20
                // characters plus "...".
                if(savedDocName.length() > 20)
                   queryName.setText(savedDocName.substring(0,20)+"...");
                else
                   queryName.setText(savedDocName);
	
			 	lastQueryName = fullSavedName;
			 	
			 	setTitle(toolName+" - "+lastQueryName);

				// Later saves target the local path of the tool's current group in the document
				// index.
				queryLocationPath = DocumentUtils.
				                     getLocalPath(ClarkEditor.SYSINFO.getCurrentToolGroup(SIProvider.getToolID(toolName)),
				                     DocumentManager.getManager().getIndex());
            }  
			// Nothing is recorded while no query has been named yet.
			if(!lastQueryName.equals(""))
				ClarkEditor.SYSINFO.updateLastInternalOpenDoc(getToolID(), lastQueryName);
			pack();
      	return;  
      }
      // --------------------------------------------------------------------------
      if( e.getActionCommand().equals("Multiple Apply") ) {
      	// The checkbox has already toggled its own selection; this keeps useMultiple and the panel
      	// visibility in step with it.
      	useMultiple = !useMultiple;
	    docPanel.setVisible(useMultiple);
		pack();
		setLocationRelativeTo(getOwner());
        // Only the XPath transformation tool reacts to the panel switch.
        if(getToolID() == MDefs.DIALOG_XPATH_TRANSFORMATION)
            updateChangeMultiPanel();
      return;
	  }
      // --------------------------------------------------------------------------
      if( e.getActionCommand().equals("Apply") ) {
        if(multiTool){
            try{
                Document query = generateQuery();
                ClarkDocument multiResult = new ClarkDocument();
                Element resultTag = multiResult.createElement("MultiQueryEx");
                multiResult.appendChild(resultTag);
                // Modal progress dialog; the processor receives it as its watcher.
                final JDialog dialog = new JDialog(this,"",true);
                dialog.getContentPane().setLayout(new FlowLayout());
                final JLabel lab = new JLabel("Operation in progress ...");
                dialog.getContentPane().add(lab);
                final JButton but = new JButton("Stop");
                dialog.getContentPane().add(but);
                // Closing the window does not dismiss it; it only requests a stop through the
                // listener below.
                dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                dialog.pack();
                dialog.setLocationRelativeTo(ClarkEditor.clarkFrame);
                final MultiQueryProcessorEx multiProcessor 	= new MultiQueryProcessorEx(query,resultTag);
                multiProcessor.setWatcher(dialog);
	            multiProcessor.enableProcess();
                // The window close and the Stop button both switch to the finalizing label,
                // disable Stop and ask the processor to stop.
                dialog.addWindowListener(new WindowAdapter(){
                    public void windowClosing(WindowEvent wE){
                        lab.setText("Finalizing in progress ... ");
                        lab.setForeground(Color.red);
                        but.setEnabled(false);
                        multiProcessor.stopProcess();
                    }
                });
                but.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e){
                        lab.setText("Finalizing in progress ... ");
                        lab.setForeground(Color.red);
                        but.setEnabled(false);
                        multiProcessor.stopProcess();
                    }
                });
                // The processor runs off the event thread while the modal dialog below blocks this
                // handler until it is hidden.
                new Thread(multiProcessor).start();
                dialog.setVisible(true);
                // By now the processor has filled resultTag inside multiResult.
                if(viewMultiResultInXML){
                    (new DTDIOManager()).restoreDTD("resultMultiEx.dtd");
                    ExtractUtils.openInSystem("Result-MultiEx", multiResult, "resultMultiEx.dtd", false);
                } else {
                    showMessageForMultiToolEx(multiProcessor.getFinalMessage());
                }
                // Requests a garbage collection after the run; the argument is false.
                ClarkEditor.runGC(false);
            } catch(Exception ex){
                JOptionPane.showMessageDialog(this,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
            }

            return;
        }
      	// The documents panel validates its own data and returns false to abort the apply.
      	if(useMultiple && !docPanel.isValidData()){
             return;
        }   
        // A cancelled save prompt stops the apply.
        if(!promptForSaveQuery()) {return;}

        Document query = generateQuery();

        // Documents are added only in multiple mode; otherwise the processor works without an
        // input-documents element.
        if(useMultiple){
            	Element inputNode = docPanel.getSelectedDocuments(query);
                if(inputNode != null) query.getDocumentElement().appendChild(inputNode);
        }
        try{
            (new UniversalProcessor(getToolID(),query)).apply(this);
        }catch(Exception ex){
            // On failure the status bar is cleared, the message shown and the stack trace printed;
            // the dialog stays open.
            ClarkEditor.clarkFrame.clearStatus();
            JOptionPane.showMessageDialog(this,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
		// Recorded even when the apply failed.
		ClarkEditor.SYSINFO.updateLastInternalOpenDoc(getToolID(), lastQueryName);
      	return;  
      }
      // --------------------------------------------------------------------------
      if( e.getActionCommand().equals("Close") ) {
         if(!promptForSaveQuery()) {return;}
         dispose();
         return;  
      }
      // --------------------------------------------------------------------------
      if( e.getActionCommand().equals("Select") ) {
        // Select: a cancelled save prompt keeps the current query.
        if(!promptForSaveQuery()) 
         return;
          
        QueryManagerDialog qd = new QueryManagerDialog(DocumentUtils.SELECT_DIALOG, getToolID());
        // The chosen corpus and document are read once this dialog returns.
        qd.setVisible(true);
        
        String[] names = qd.getChosenCorpuses();
        String[] docs  = qd.getChosenDocs();

        // Null means nothing was chosen; only the first chosen entry is used.
        if(docs == null) {
           return;
        }

        String corp = names[0];
        String doc  = docs[0]; 
        Document query = null;   
        DOMInfo  info;
        try{
            // A load that fails or returns null leaves the dialog unchanged without a message.
            info = DocumentManager.getManager().loadDocByDescription(corp, doc);
            if(info == null){
                return;
            }
            query = info.root;
        }catch(Exception ex){
            return;
        }
        queryLocationPath = qd.getDocLocation(corp, doc); 
        // setQuery fills the subclass panel and returns warnings; initDocumens appends warnings
        // from restoring the document selection.
        String result = initDocumens(query,setQuery(query));
        if(result.length()>0){
            DialogUtils.showResultDialog(this,"W A R N I N G !!!",result);
        } 
        String docName = DocumentUtils.unifyCorpusAndDoc(corp,doc);
        setQueryStatus(docName);
        ClarkEditor.SYSINFO.updateLastInternalOpenDoc(getToolID(), docName);
      return;  
      } 
      // --------------------------------------------------------------------------
      if( e.getActionCommand().equals("Reset") ) {
        if(!promptForSaveQuery()) return;
        docPanel.reset();
        infoBox.setText("");
        queryName.setText("                ");
        queryLocationPath = null;
		resetDialog();
		saveButton.setText("Save");
  		setTitle(toolName);
  		pack();
      return;  
      } 
      // --------------------------------------------------------------------------
      eventPerformed(e);
	}
	// ------------------------------------------------------------------------------------------
	private String initDocumens(Document query,String result){
       // Only the first "multiple" element is used to restore the document selection.
       LinkedList docs = MainXPath.processXPath("multiple",query.getDocumentElement());       
       if(docs.size()!=0) {
            result += docPanel.setSelectedDocuments((Node)docs.getFirst());
       }
       // set info box if necessary
       docs = MainXPath.processXPath("info/text()",query.getDocumentElement());
       // With several info texts the last one wins.
       if(docs.size()>0) infoBox.setText(docs.getLast().toString());
		
       // Marks the dialog as holding a stored query, which enables the save prompt and turns later
       // saves into updates.
       saveButton.setText("Update");
      
       return result;
	}
	// ------------------------------------------------------------------------------------------
	private boolean promptForSaveQuery(){
 		// Asks only when something changed and the query was already saved or loaded; a new
 		// unsaved query is never prompted for.
 		if((isContentModified() || docPanel.isContentModified()) && saveButton.getText().equals("Update")){
			int result = JOptionPane.showConfirmDialog(this,"Some data of the current query may have been modified !\n"+
							 							   "Do you want to save it ?", 
													       "Warning",
   			                                               JOptionPane.YES_NO_CANCEL_OPTION);
			if (result == JOptionPane.YES_OPTION) {
				// Saving runs through the normal Save branch; the caller then continues.
				actionPerformed(new ActionEvent(this,0,"Save"));
				return true;
			}
			// Cancel, or closing the confirm dialog, returns false so the caller aborts; No
			// continues without saving.
			if (result != JOptionPane.NO_OPTION) return false;
		}
		return true;
	}
	// ------------------------------------------------------------------------------------------
	// PUBLIC METHODS
	public String getToolDtd(){return null;}

	public DocPanelHI getDocPanel(){return docPanel;}
	
	// ------------------------------------------------------------------------------------------
	// METHODS FOR OVERWRITING
	public void eventPerformed(ActionEvent e){}
	// ------------------------------------------------------------------------------------------
	protected Document generateQuery(){
		// Must return a fresh query Document whose root element can take the <info> and
		// input-document children.
		throw new Error("WARNING!!!Not implemented method - generateQuery()"+SIProvider.getDefaultToolName(getToolID()));
	}
	// ------------------------------------------------------------------------------------------
	protected int getToolID(){
		// The Error messages of the other base methods call this method, so if it is not
		// overridden its Error is thrown first.
		throw new Error("WARNING!!!Not implemented method - getToolID() "+toolName);
	}
	// ------------------------------------------------------------------------------------------
	protected String setQuery(Document query){
		// Must load the query into the tool panel and return warnings, or an empty string when
		// there are none.
		throw new Error("WARNING!!!Not implemented method - setQuery(Document)"+SIProvider.getDefaultToolName(getToolID()));
	}
	// ------------------------------------------------------------------------------------------
	protected String getApproveButtonText(){
		throw new Error("WARNING!!!Not implemented method - getApproveButtonText()"+SIProvider.getDefaultToolName(getToolID()));
	}
	// ------------------------------------------------------------------------------------------
	// OVERWRITE THIS
	protected JPanel initSpecificPanel(){ throw new Error("WARNING!!!Not implemented method - initSpecificPanel()"+SIProvider.getDefaultToolName(getToolID()));}
	// ------------------------------------------------------------------------------------------
	// OVERWRITE THIS
    protected boolean isContentModified(){ throw new Error("WARNING!!!Not implemented method - isContentModified()"+SIProvider.getDefaultToolName(getToolID()));}
	// ------------------------------------------------------------------------------------------
	protected void setContentModified(boolean val){
		// Called with false after a successful save.
		throw new Error("WARNING!!!Not implemented method - setCurrentModified()"+SIProvider.getDefaultToolName(getToolID()));
	}
	// ------------------------------------------------------------------------------------------
	protected void resetDialog(){
		// Called by Reset after the shared fields are cleared.
		throw new Error("WARNING!!!Not implemented method - resetDialog()"+SIProvider.getDefaultToolName(getToolID()));
	}
	// ------------------------------------------------------------------------------------------
	protected void addSpecificButtons(JPanel buttonPanel){};

    //=---------------------------------------------------------------------------------------
    //==called from setVisible(true) to load the query named by queryFromMultiTool
    //=---------------------------------------------------------------------------------------
    private void loadQueryFromMultiExTool(){
        // Same steps as the Select branch, but the name comes from queryFromMultiTool and no save
        // prompt is shown.
        Document query   = null;
        DOMInfo  info    = null;
        try{
            // Element 0 is the corpus, element 1 the document.
            String[] name =  DocumentUtils.splitCorpusAndDoc(queryFromMultiTool);
            info 	= DocumentManager.getManager().loadDocByDescription(name[0], name[1]);
            if(info == null) return;
            query = info.root;

        }catch(Exception ex){
            return;
        }
        String result = initDocumens(query,setQuery(query));
        if(result.length()>0) {
            DialogUtils.showResultDialog(this,"W A R N I N G !!!",result);
        }
        // The status name is rebuilt from the loaded document's own corpus and description.
        setQueryStatus(DocumentUtils.unifyCorpusAndDoc(info.getCorpusName(),info.getDescription()));
    }
    //=-------------------------------------------------------------------------------------------------
    //======================= SHOW THE RESULTS OF THE MULTI TOOL EX =======================
    //=-------------------------------------------------------------------------------------------------
    private void showMessageForMultiToolEx(String message){
        // Read-only text shown from its start, with the dialog background, in a scroll pane.
        JTextArea text = new JTextArea(message);
        text.setCaretPosition(0);
        text.setEditable(false);
        text.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JScrollPane scrollPane = new JScrollPane(text);
        JOptionPane optionPane = new JOptionPane(scrollPane, JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION);
        // A single "OK" option replaces the yes/no pair.
        optionPane.setOptions(new Object[]{"OK"});
        optionPane.setInitialValue("OK");
        JDialog dialog = optionPane.createDialog(this, "Result");
        text.setBackground(dialog.getContentPane().getBackground());
        dialog.pack();
        // The result dialog is clamped to this dialog's size; when too wide, 15 extra pixels of
        // height leave room for the horizontal scroll bar, and when too tall 15 extra pixels of
        // width leave room for the vertical one.
        if(dialog.getWidth() > getWidth())
            dialog.setSize(getWidth(), dialog.getHeight() + 15);
        if(dialog.getHeight() > getHeight())
            dialog.setSize(dialog.getWidth() + 15, getHeight());
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }
    //=-------------------------------------------------------------------------------------------------
    //======================= PROVIDERS OF DATA ===========================================================
    //=-------------------------------------------------------------------------------------------------
    public LinkedList getInputFiles(){
        // Files currently listed in the documents panel.
        return docPanel.getFiles();
    }
    public void fireAddDocuments(){
        // Only the XPath transformation tool refreshes its target when documents are added.
        if(getToolID() == MDefs.DIALOG_XPATH_TRANSFORMATION){
            updateTarget();
        }
    }
    //=-------------------------------------------------------------------------------------------------
    // by default we do nothing
    // if necessary use it in override
    //=-------------------------------------------------------------------------------------------------
    protected void updateTarget(){}
    //=-------------------------------------------------------------------------------------------------
    protected boolean isMultiplePanelVisible(){
        return docsCheck.isSelected();
    }
    //=-------------------------------------------------------------------------------------------------
    // by default we do nothing
    // if necessary use it in override
    //=-------------------------------------------------------------------------------------------------
    protected void updateChangeMultiPanel(){}
    //=-------------------------------------------------------------------------------------------------
    protected void updateMode(int newMode){
        // Modes 0 and 1 let the user choose; any other mode forces multiple apply.
        if((newMode == 0)||(newMode == 1)){
            docsCheck.setEnabled(true);
        } else {
            // If the box was already checked nothing changes and it stays enabled.
            if(!isMultiplePanelVisible()){
                docsCheck.setSelected(true);
                docsCheck.setEnabled(false);
                // Re-dispatching the toggle flips useMultiple and shows the documents panel, as a
                // user click would; e.g. mode 2 with the box unchecked ends checked, disabled,
                // with the panel visible.
                actionPerformed((new ActionEvent(this,2, "Multiple Apply")));
            }
        }
    }
    //=-------------------------------------------------------------------------------------------------
    //=-------------------------------------------------------------------------------------------------
    private void setQueryStatus(String docName){
        setTitle(toolName+" - "+docName);
        // Also records the name for later saves and the last-open-document update.
        lastQueryName = docName;

        String realDocName = DocumentUtils.splitCorpusAndDoc(docName)[1];

        if(realDocName.length() > 20)
           queryName.setText(realDocName.substring(0,20)+"...");
        else
           queryName.setText(realDocName);

        pack();
    }
}
