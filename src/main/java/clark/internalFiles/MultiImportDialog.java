/*
 * Provides a modal dialog for importing many files at once. Files are listed in a table, one row
 * each, with editable cells for DTD, column 2 text and encoding, alongside a default DTD and a
 * target group. Start runs prepare to check the list, asks how to handle names that already exist,
 * then calls runProcess. runProcess creates any missing valid/well-formed directories and starts a
 * worker thread (run) next to a ProgressInfo dialog. For each file the worker loads, names,
 * validates, optionally saves and groups it, and may move the source file; it then frees the
 * document and finally shows a results summary. A stop request through raiseStop sets a volatile
 * flag that the worker checks between steps.
 */
package clark.internalFiles;

import clark.charConverter.CharManager;
import clark.choosers.AbstractChooser;
import clark.common.ClarkFileChooser;
import clark.common.ProgressInfo;
import clark.common.Stoppable;
import clark.dialogs.DialogUtils;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.multiApply.MDefs;
import clark.multiApply.UniversalProcessor;
import clark.validator.Errors;
import clark.validator.Validator;
import clark.w3c.dom.Element;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.TreePath;

/**
 *  Modal dialog: import many documents at the same time
 *
 */

public class MultiImportDialog extends JDialog implements ActionListener, Runnable, Stoppable {

	
	/**
	 * useValid and useWellF mirror the two directory checkboxes; runProcess clears them if the
	 * user declines to create the matching directory.
	 */
	private boolean useValid = false;
	private boolean useWellF = false;
	/**
	 * Mirrors "Save Documents"; when false, nothing is saved to the corpus and each file takes one
	 * progress step instead of two.
	 */
	private boolean keepFiles = true;
	/**
	 * Only applies to rows whose DTD cell is blank; a row with an explicit DTD always loads with
	 * auto-detection off.
	 */
	private boolean autoDetectDTD = true;
	
	/**
	 * Its selection is used for every row whose DTD cell is blank, and it is read once when the
	 * worker starts.
	 */
	private JComboBox defDTDChooser;
	
	private MultiImportTableManager model;
	private DocumentManager docManager;

	private ClarkTextField groupChooser;
	private String corpusName = null;
	
	private JCheckBox chOverwrite = null;
	private JTable table = null;
	private ClarkTextField outDirText = null;
	private JCheckBox chValid = null;
	private JCheckBox chWellF = null;
	
	private JButton bChangeDir = null;
	
	private boolean bAddSuffix = false;
	private JButton groupSelectB;
	
	/**
	 * Set by runProcess before the worker starts, and read by the worker when it moves source
	 * files.
	 */
	File validDir = null;
	File wellDir = null;
	
	/**
	 * Volatile because raiseStop writes it from the progress dialog's thread while run reads it on
	 * the worker thread.
	 */
	private volatile boolean stopper = false;
	
	private ProgressInfo progressInfo;
	
	public MultiImportDialog() {
		super(ClarkEditor.clarkFrame, "Multi-Import Manager", true);
		
		docManager = DocumentManager.getManager();

		JPanel mP = new JPanel(new BorderLayout());
	

		// The north panel must be built before the center panel, because it sets corpusName, which
		// the table model is created with.
		JPanel top = constructNorthPanel();
		mP.add(top, BorderLayout.NORTH);
		
		JPanel main = constructCenterPanel();
		mP.add(main, BorderLayout.CENTER);
		
		JPanel bottom = constructSouthPanel();
		mP.add(bottom, BorderLayout.SOUTH);
	
		getContentPane().add(mP);
		setSize(600, 400); //set size of dialog
		setLocationRelativeTo(ClarkEditor.clarkFrame);
	}
	
	private JPanel constructSouthPanel() {
		JPanel bottom = new JPanel();
		
		JCheckBox chAuto = new JCheckBox("Auto Detect DTD", true); 
		chAuto.addActionListener(this);
		bottom.add(chAuto);
		
		JButton ok = new JButton("Start");
		ok.addActionListener(this);
		bottom.add(ok);
		
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		bottom.add(cancel);
		
		JCheckBox chKeep = new JCheckBox("Save Documents", keepFiles); 
		chKeep.addActionListener(this);
		bottom.add(chKeep);

		chOverwrite = new JCheckBox("Overwrite", true); 
		chOverwrite.addActionListener(this);
		bottom.add(chOverwrite);
		
		return bottom;		
	}
	
	private JPanel constructCenterPanel() {
		JPanel center = new JPanel(new BorderLayout());
		
		// Copies and sorts the memory's DTD list, so the editor combo shows the DTDs in sorted
		// order.
		Vector vDTDs = new Vector(ClarkEditor.MEMORY.getDTDs());
		AbstractChooser.sortIt(vDTDs);

		// Shared by the model and the renderer: the model keeps row indices in this vector, and
		// the renderer paints column 2 red for those rows.
		Vector vDupTableIDs = new Vector();
		
		model = new MultiImportTableManager(corpusName, vDupTableIDs);
		table = new JTable(model);
		
		JComboBox enc = new JComboBox();
		enc.addItem("ASCII Text File");
		enc.addItem("UNICODE(UTF-8)Text File");
		enc.addItem("UNICODE(UTF-16BE)Text File");
		enc.addItem("UNICODE(UTF-16LE)Text File");
		
		JComboBox dtds = new JComboBox();
		// The leading empty item lets a row fall back to the default DTD, because run treats a
		// blank DTD cell as "use default".
		dtds.addItem("");
		for (int i = 0; i < vDTDs.size(); i++) {
			dtds.addItem(vDTDs.get(i));
		}
		
		// The editors below are bound by column index, so columns stay in their fixed order.
		table.getTableHeader().setReorderingAllowed(false);
		
		table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(dtds));
		table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(ClarkTextField.createTableField()));
		table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(enc));
		// Looks up String.class once and caches it in stringClass; the renderer then applies to
		// every column the model reports as String.
		table.setDefaultRenderer((stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass),
						   new AllFilesTableRenderer(this, vDupTableIDs));

		JScrollPane scr = new JScrollPane(table);
		scr.setPreferredSize(new Dimension(300, 200));
		center.add(scr, BorderLayout.CENTER);
		
		JPanel buttPanel = new JPanel();
		buttPanel.setLayout(new GridLayout(3,1,3,3));
		JButton add = new JButton("Add");
		add.addActionListener(this);
		buttPanel.add(add);
		
		JButton remove = new JButton("Remove");
		remove.addActionListener(this);
		buttPanel.add(remove);
		
		JButton clear = new JButton("Clear");
		clear.addActionListener(this);
		buttPanel.add(clear);
		
		JPanel eastP = new JPanel();
		eastP.add(buttPanel);
		
		center.add(eastP, BorderLayout.EAST);
		
		return center;		
	}
	
	private JPanel constructNorthPanel() {
		// Three rows of two cells: the DTD label beside the group label and Select button, the DTD
		// chooser beside the group field, and the two directory checkboxes.
		JPanel panel = new JPanel(new GridLayout(3, 2, 15, 5));
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		panel.add(new JLabel("Default DTD for documents:"));
		
		JPanel bp = new JPanel(new BorderLayout());
		bp.add(new JLabel("Send documents to :"), BorderLayout.WEST);
		
		groupSelectB = new JButton("Select");
		
		groupSelectB.addActionListener(this);		
		groupSelectB.setEnabled(true);
		bp.add(groupSelectB, BorderLayout.EAST);
		
		panel.add(bp);
		
		Vector vDTDs = new Vector(ClarkEditor.MEMORY.getDTDs());
		AbstractChooser.sortIt(vDTDs);
		defDTDChooser = new JComboBox(vDTDs);
		// The last opened DTD is preselected only if it is compiled; otherwise the combo keeps its
		// default first item.
		String s = ClarkEditor.SYSINFO.getLastOpenDTD();
		if (ClarkEditor.MEMORY.dtdManager.isDTDCompiled(s))
			defDTDChooser.setSelectedItem(s);
		panel.add(defDTDChooser);
		
		groupChooser = new ClarkTextField();
		groupChooser.setEditable(false);
		// An empty or null local path is shown as "[Root]", but corpusName is still looked up from
		// that raw path.
		String selected = DocumentUtils.getLocalPath(ClarkEditor.SYSINFO.getCurrentGroup(), docManager.getIndex());
		if ((selected == null) || (selected.trim().length() == 0))
			groupChooser.setText("[Root]");
		else groupChooser.setText(selected);
		
		corpusName = DocumentManager.getManager().getCorpusName(selected);
		
		panel.add(groupChooser);
		
		chValid = new JCheckBox("Use directory  \"valid\"", false);
		chValid.addActionListener(this);
		panel.add(chValid);
		
		chWellF = new JCheckBox("Use directory  \"well-formed\"", false);
		chWellF.addActionListener(this);
		panel.add(chWellF);

		JPanel main = new JPanel(new BorderLayout(5, 5));
		main.setBorder(new EmptyBorder(5, 5, 5, 5));
		outDirText = new ClarkTextField(60);
		outDirText.setText(ClarkEditor.SYSINFO.getLastExportFileDirectory());
		// Stays disabled until either directory checkbox is ticked; see the matching branches in
		// actionPerformed.
		outDirText.setEnabled(false);
		outDirText.setEditable(false);
		
		bChangeDir = new JButton("Change Directory");
		bChangeDir.addActionListener(this);
		bChangeDir.setEnabled(false);
		main.add(new JLabel("Valid/Well-formed Directory: "), BorderLayout.WEST);
		main.add(outDirText, BorderLayout.CENTER);
		main.add(bChangeDir, BorderLayout.EAST);
		
		JPanel allnorth = new JPanel(new BorderLayout());
		allnorth.add(panel, BorderLayout.NORTH);
		allnorth.add(main, BorderLayout.SOUTH);
		
		return allnorth;
	}

	/**
	 * Dispatches on the action command, which is each button's or checkbox's label text, so
	 * renaming a label requires changing the matching string here.
	 */
	public void actionPerformed(ActionEvent ev) {
		if (ev.getActionCommand().equals("Change Directory")) {
			File file = new File(outDirText.getText());
			// A missing last-export directory falls back to the working directory as the chooser's
			// start point.
			if (!file.exists()) file = new File(".");

			JFileChooser dlg = new JFileChooser(file);
			dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (dlg.showDialog(this, "Change") != JFileChooser.APPROVE_OPTION) return;

			outDirText.setText(dlg.getSelectedFile().getAbsolutePath());
			ClarkEditor.SYSINFO.updateLastExportFileDirectory(dlg.getSelectedFile().getAbsolutePath());
		} else if (ev.getActionCommand().equals("Add")) {
			ClarkFileChooser dialog = new ClarkFileChooser(ClarkEditor.SYSINFO.getLastImportFileDirectory(), "Import", "Import File(s)", ClarkEditor.SYSINFO.getInEncoding());
			dialog.setMultiSelectionEnabled(true);
			dialog.setApproveButtonToolTipText("Import selected files");
			if (dialog.showDialog(ClarkEditor.clarkFrame, "Import") != JFileChooser.APPROVE_OPTION) return;

			File[] files = dialog.getSelectedFiles();
			if ((files == null) || (files.length == 0)) return;

			// The chosen filter's id becomes the encoding for every file picked in this batch, and
			// it is remembered as the next default input encoding.
			DefaultFileFilter filter = (DefaultFileFilter) dialog.getFileFilter();

			short encoding = filter.getId();
			ClarkEditor.SYSINFO.updateLastImportFileDirectory(files[0].getParent());
			ClarkEditor.SYSINFO.setInEncoding(encoding);
			model.addRow(files, encoding);
		} else if (ev.getActionCommand().equals("Remove")) {
			model.removeRow(table.getSelectedRows());
		} else if (ev.getActionCommand().equals("Clear")) {
			model.clearAll();
		} else if (ev.getActionCommand().equals("Cancel")) {
			dispose();
		} else if (ev.getActionCommand().equals("Start")) {
			try {
				prepare();
			} catch (Exception exc) {
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, exc.getMessage());
				return;
			}
			
			// Checks for clashes with existing names only when saving with Overwrite unticked;
			// updateOverwrite recomputes the clashing names for the current corpus.
			if (keepFiles && !chOverwrite.isSelected()) {

				model.updateOverwrite();
				
				if (model.getOverWriteDoc().size() != 0) {
					
					int res = -1;
					
						Object[] options = { "Overwrite", "Add suffix", "Cancel" };
					res = JOptionPane.showOptionDialog(this, 
							" There are document names which exist in the system.\n" +
							" Please choose : \n" +
					" - 'Overwrite' to overwrite the old ones\n" +
					" - 'Add suffix' to generete new names automatically\n" +
					" - 'Cancel' to go back.",
							"Warning",
							JOptionPane.DEFAULT_OPTION,
							JOptionPane.WARNING_MESSAGE, 
							null,
							options,
							options[0]);
					
					
					
					// 0 (Overwrite) ticks the checkbox, so getDocName keeps names unchanged; 1
					// (Add suffix) leaves it unticked, so getDocName generates suffixed names;
					// Cancel or closing the prompt (-1) returns without importing.
					switch (res) {
					case 0:
						chOverwrite.setSelected(true);
						break;
						
					case 1:
						bAddSuffix = true;
						break;
						
					default:
						return;
					}
					
				}
			}
			
			runProcess();
			dispose();
		} else if (ev.getActionCommand().equals("Use directory  \"valid\"")) {
			useValid = ((JCheckBox) ev.getSource()).isSelected();
			// The output directory controls stay enabled while either checkbox is ticked, so
			// unticking one alone does not disable them.
			if (chValid.isSelected() || chWellF.isSelected()) {
				outDirText.setEnabled(true);
				bChangeDir.setEnabled(true);
			} else {
				outDirText.setEnabled(false);
				bChangeDir.setEnabled(false);
			}
			
		} else if (ev.getActionCommand().equals("Auto Detect DTD")) {
			autoDetectDTD = ((JCheckBox) ev.getSource()).isSelected();
			
		} else if (ev.getActionCommand().equals("Use directory  \"well-formed\"")) {
			useWellF = ((JCheckBox) ev.getSource()).isSelected();
			if (chValid.isSelected() || chWellF.isSelected()) {
				outDirText.setEnabled(true);
				bChangeDir.setEnabled(true);
			} else {
				outDirText.setEnabled(false);
				bChangeDir.setEnabled(false);
			}
		} else if (ev.getActionCommand().equals("Save Documents")) {
			keepFiles = ((JCheckBox) ev.getSource()).isSelected();
			// Group and overwrite controls only matter when documents are saved, so they follow
			// the Save Documents state.
			chOverwrite.setEnabled(keepFiles);
			groupChooser.setEnabled(keepFiles);
			groupSelectB.setEnabled(keepFiles);
			
		} else if (ev.getActionCommand().equals("Select")) {

			DocumentManager dm = DocumentManager.getManager();

			Element root = dm.getRootCorpusesNode();
			TreePath path = DocumentUtils.stringToTreePath(ClarkEditor.SYSINFO.getCurrentToolGroup(MDefs.DIALOG_DOCUMENT_MANAGER), dm.getIndex()); 

			ChooseFolder cf = new ChooseFolder(this, root, path, MDefs.DIALOG_DOCUMENT_MANAGER);
			cf.setVisible(true);

			// Rebuilds the index if the folder chooser reports that it changed the tree.
			if (cf.getNeedsUpdate())
				DocumentManager.getManager().updateIndex();
			
			String nodeName = cf.path;                  //chosen folder
			
			if (nodeName == null)
				return;
			
			groupChooser.setText(nodeName);
			String corName = DocumentManager.getManager().getCorpusName(nodeName);
			// The model is updated only when the corpus changes, because existing document names,
			// and so overwrite clashes, depend on the corpus.
			if (!corName.equals(corpusName)) {
				corpusName = corName;
				model.setCorpusName(corName);
				model.updateOverwrite();
			}
		}
	}

	/**
	 * Rejects an empty list, duplicate names (reporting their row indices), and a blank output
	 * directory when either directory option is on; the exception message is shown to the user.
	 */
	private void prepare() throws Exception {
		
		if (model.fileNames.size() == 0) throw new Exception("No files selected!");
		Vector vDupTableIDs = new Vector();
		model.checkForDublicateName(vDupTableIDs);
		if (vDupTableIDs.size() != 0) throw new Exception("There are dublicate names at rows\n " + vDupTableIDs.toString());
		if (useValid || useWellF) {
			if (outDirText.getText().trim().length() == 0) throw new Exception("Choose an output directory!");
		}
	}

	/**
	 * With Overwrite ticked the given name is used as is; otherwise the model generates a suffixed
	 * variant.
	 */
	private String getDocName(String sGiven) {
		if (chOverwrite.isSelected()) {
			return sGiven;
		}
		
		String newName = model.generateNameSuffix(sGiven);
		return newName;
		
	}
	
	private void runProcess() {
		if (useValid) {
			// The directories are the "valid" and "well-formed" subfolders of the chosen output
			// directory; declining to create one turns that option off for this run.
			validDir = new File(outDirText.getText() + CharManager.FILE_SEP + "valid");
			if (!validDir.exists()) {
				int res = JOptionPane.showConfirmDialog(this, "Directory: " + validDir.getAbsolutePath() + " does not exist.\n" + "Do you want to create it now?", "Create Directory", JOptionPane.YES_NO_OPTION);
				if (res == JOptionPane.YES_OPTION) {
					validDir.mkdir();
				} else {
					useValid = false;
				}
			}
		}

		if (useWellF) {
			wellDir = new File(outDirText.getText() + CharManager.FILE_SEP + "well-formed");
			if (!wellDir.exists()) {
				int res = JOptionPane.showConfirmDialog(this, "Directory: " + wellDir.getAbsolutePath() + " does not exist.\n" + "Do you want to create it now?", "Create Directory", JOptionPane.YES_NO_OPTION);
				if (res == JOptionPane.YES_OPTION) {
					wellDir.mkdir();
				} else {
					useWellF = false;
				}
			}
		}

		// Step count: two per file when saving (load, then save), one otherwise; for example, 5
		// files with saving on gives 10 steps.
		progressInfo = new ProgressInfo(this, this, (keepFiles ? 2 : 1) * model.fileNames.size());
		// The worker starts before the progress dialog is shown; run polls until the dialog is
		// visible before doing any work.
		new Thread(this).start();

		progressInfo.setVisible(true);
	}

	public void run() {
		// wait until the progress dialog is shown
		while (true) {
			// Checks every 200 ms, so progress increments and the final dispose act on a dialog
			// that is already showing.
			if (!progressInfo.isVisible()) {
				UniversalProcessor.pause(200L);
			} else break;
		}

		String output = "Results:";
		Vector vFiles = model.fileNames;
		Vector vDTDs = model.dtds;
		Vector vDocNames = model.docNames;
		Vector vEnc = model.encodings;

		String defaultDTD = (String) defDTDChooser.getSelectedItem();
		String sErrors = "";
		
		// The group node comes from the displayed path, and corpusName is recomputed from it. A
		// null node means documents are still saved but not added to any group.
		Element node = docManager.findGroupNode(groupChooser.getText());

			corpusName = docManager.getCorpusName(node);

		
		Long id;
		for (int i = 0; i < vFiles.size(); i++) {
			ClarkEditor.clarkFrame.setStatus("Processing " + vFiles.get(i));
			ClarkEditor.runGC(false);
			// The stop flag is checked before each file, after loading, and after saving, so the
			// current step finishes before the loop exits.
			if (stopper) break;
			id = null;

			String currDTD;
			boolean autoDetectCurrent;
			// Example: a blank DTD cell with default "a.dtd" loads with "a.dtd" and the dialog's
			// auto-detect setting; a row set to "b.dtd" loads with "b.dtd" and auto-detect off.
			if (vDTDs.get(i).toString().trim().length() == 0) {
				currDTD = defaultDTD;
				autoDetectCurrent = autoDetectDTD;
				
				} else {
					currDTD = (String) vDTDs.get(i);
					autoDetectCurrent = false;
				}
			
			try {
				// The encoding cell holds a label such as "UNICODE(UTF-8)Text File";
				// DefaultFileFilter.convert turns it back into the loader's encoding id.
				id = Loader.loadDocument((String) vFiles.get(i), currDTD, autoDetectCurrent, 
										 DefaultFileFilter.convert((String) vEnc.get(i)), true);
				
				
				progressInfo.incStep();
				
				if (stopper) break;
				String docName = getDocName((String) vDocNames.get(i));
				// The name comes from getDocName, so it may carry a generated suffix when
				// Overwrite is off.
				ClarkEditor.MEMORY.setDocumentName(id, docName);
				
				//validate
				
				Errors errs = ClarkEditor.MEMORY.getDocumentErrors(id);
				
				// Validity means the document's error list has no errors after checkTree runs
				// against the chosen DTD and the document's doctype.
				Validator.checkTree(ClarkEditor.MEMORY.getDocument(id).getDocumentElement(), currDTD,
						ClarkEditor.MEMORY.getDocumentDoctype(id), errs);
				
				boolean isValid = ! errs.hasErrors();
				
				//save document
				if (keepFiles) {
					UniversalProcessor.pause(150);
					
					docManager.saveDocument(corpusName, docName, id);

					//add the saved document to the group
					progressInfo.incStep();
					if (node != null) {
						
						// canAddInGroup returns null when the document may join the group, or a
						// message otherwise; messages are collected and reported as a warning at
						// the end.
						String s = docManager.canAddInGroup(corpusName, docName, node, false, currDTD, isValid);
						if (s != null) {
							sErrors += "\n " + docName + " - " + s;
						} else {
							docManager.addInGroup(corpusName, docName, node);
						}
					}
						
				}

				if (stopper) break;
				String validOutput;
				//move the source file to the valid / well-formed directory
				
				if (isValid) {
				if (useValid) {
						try {
							File f = new File((String) vFiles.get(i));
							copyInto(f, validDir);
							f.delete();
							
						validOutput = "It is valid.";
							
					} catch (Exception exc) {
						validOutput = "It is valid, but not moved to \"valid\".";
					}
				} else validOutput = "It is valid.";
									
				} else if (useWellF) {
					try {
						File f = new File((String) vFiles.get(i));
						copyInto(f, wellDir);
						f.delete();
						
						validOutput = "It is NOT valid.";
						
					} catch (Exception exc) {
						validOutput = "It is NOT valid, but not moved to \"well-formed\".";
					}
				} else validOutput = "It is NOT valid.";
				
				
				if (keepFiles) {
					output += "\n     Processed " + vFiles.get(i) + " => created " + docName + ".";
					output += validOutput;
				} else {
					output += "\n     Processed " + vFiles.get(i) + ".";
					output += validOutput;
					
				}
				
			} catch (Throwable exc) {
				// Any Throwable for one file is recorded in the results and the loop continues
				// with the next file.
				output += "\n     Could not process " + vFiles.get(i) + ". Error:" + exc.getMessage() + " !";
			}
			// The loaded document is always removed from memory, even when a later step failed; id
			// stays null only when loading itself threw.
			if (id != null) {
				ClarkEditor.MEMORY.deleteDocument(id);
			}
		}

		// Group entries are sorted, and the index refreshed, once after all files rather than per
		// file.
		if (node != null) {
			DocumentManager.sortEntries(node, "entry");
		}
		if (keepFiles) {
			docManager.updateIndex();
		}
		
		ClarkEditor.clarkFrame.clearStatus();
		if (sErrors.length() > 0) {
			output += "\nWarning: the following documents were not included in\n" + "the selected group: " + groupChooser.getText() + sErrors;
		}
		
		if (stopper) {
			output += "\nOperation interrupted by user!";
		}
		
		// Disposes the progress dialog only if it is still showing, so the results dialog appears
		// on its own.
		if (progressInfo.isVisible()) progressInfo.dispose();
		
		DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Multi-Import Results", output);
	}

	/** Copies the whole file f into dir; both streams are closed even when the copy fails. */
	private static void copyInto(File f, File dir) throws Exception {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(f);
			// The buffer is sized by available(), and readFully fills it; the copy keeps the
			// source file name inside dir, replacing any file with that name.
			byte[] b = new byte[fis.available()];
			new DataInputStream(fis).readFully(b);
			fis.close();
			fos = new FileOutputStream(new File(dir, f.getName()));
			fos.write(b);
			fos.close();
		} finally {
			if (fis != null) try { fis.close(); } catch (Exception e) { }
			if (fos != null) try { fos.close(); } catch (Exception e) { }
		}
	}

	/**
	 * Called from the progress dialog; it only sets the flag, and run exits at its next check.
	 */
	public void raiseStop() {
		stopper = true;
	}
	
	static Class stringClass;

    /**
     * Resolves a class by name, turning a ClassNotFoundException into a NoClassDefFoundError; it
     * is used to fill the stringClass cache.
     */
    static Class classForName(String paramString)
    {
        try
        {
            return Class.forName(paramString);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }


	/**
	 * Rows whose index is in vRows show red text in column 2; otherwise selected cells are white
	 * on black and unselected cells black on white.
	 */
	static class AllFilesTableRenderer extends DefaultTableCellRenderer {

		private final MultiImportDialog owner;
		
		Vector vRows;

		public AllFilesTableRenderer(MultiImportDialog multiImportDialog, Vector vRows) {
			owner = multiImportDialog;
			this.vRows = vRows;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// indexOf compares by equals, so a boxed Integer row matches the Integer values stored
			// in the shared vector.
			if ((vRows.indexOf(new Integer(row)) != -1) && (column == 2)) {
				if (isSelected) {
					c.setForeground(Color.red);
					c.setBackground(Color.black);
				} else {
					c.setForeground(Color.red);
					c.setBackground(Color.white);
				}
			} else {
				if (isSelected) {
					c.setForeground(Color.white);
					c.setBackground(Color.black);
				} else {
					c.setForeground(Color.black);
					c.setBackground(Color.white);
				}
			}
			return c;
		}
	}

}
