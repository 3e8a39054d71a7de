/*
 * A Swing panel that holds one batch tool's document list and its settings: the input documents
 * with their result names, the result DTD, the output and mode options, and the result folder. The
 * rows live in a DocPanelHIModelFile, which keeps the input list and the output list in step.
 * setSelectedDocuments loads a saved query element into this state, and getSelectedDocuments
 * writes it back as folder, output, mode, inputFiles and an optional outputFiles element. Loading
 * walks those children by sibling position, so the two methods must keep the same order. Button
 * actions change the list and set modified, and isValidData checks the state before a run.
 */
package clark.multiApply;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.internalFiles.ChooseFolder;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.FileManagerDialog;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.Text;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.tree.TreePath;

/**
 * 
 * This panel is a working part of all Batch/MultiApply dialogs
 *
 */
public class DocPanelHI extends JPanel implements ActionListener{
	/**
	 * The owning dialog: it supplies the tool id and the tool DTD, and it is told through
	 * fireAddDocuments when the list changes.
	 */
	private AbstractMultiApply parent;
	private DocPanelHIModelFile tabModel;
	private JTable table;
	private String strFolderPath;
	private ClarkTextField folderField;
	/**
	 * MDefs output and mode constants; in united output the mode label is greyed and the result
	 * column holds only the union name.
	 */
	private int outputState, modeState;
	/**
	 * The suffix is appended to document names for create-new results; the union name goes in the
	 * first row's result cell when output is united.
	 */
	private String defaultSufix, unionFileName;
	/**
	 * Both flags are stored as "y"/"n" on the mode element, and overwrite also changes the
	 * output-tree checks in isValidData.
	 */
	private boolean save, overwrite;
	private JComboBox dtdBox;
	private JLabel outputLabel;
	private JLabel modeLabel;
	//Tracks whether document is modified
	public boolean modified;
	//List of presumably available in Future (used for opening futureOpen)
	public HashSet futureFiles = null;
	/**
	 * Picks this tool's defaults from SIProvider (suffix, result folder, whether DTD, union or
	 * overwrite are allowed).
	 */
	private int toolID;
	/**
	 * The corpus of the current result folder, recomputed each time the folder changes and passed
	 * to the output-tree validation.
	 */
	private String corpusName;

	/**
	 * For Open and New Option
	 */
	public void reset() {
		// Index 0 is the "<Original DTD>" placeholder added first by initDTDList.
		dtdBox.setSelectedIndex(0);
		tabModel.clearFiles();
		setResultFolder(SIProvider.getDefaultResultFolder(toolID));
		setOptions(MDefs.OUTPUT_SEPARATE, "", MDefs.MODE_CREATENEW, SIProvider.getExtensionSufix(toolID), false,
				false);
		// Needed because setOptions with separate output and create-new mode sets modified to
		// true, and a reset must leave the panel unmodified.
		modified = false;
	}
	
	
	public boolean isContentModified() {
			return modified;
	}
	
	public void setModified(boolean b) {
		modified = b;
	}
	
	
	public DocPanelHI(AbstractMultiApply inParent) {
		super(new BorderLayout());
		parent = inParent;
		// Default modes
		outputState = MDefs.OUTPUT_SEPARATE;
		modeState = MDefs.MODE_CREATENEW;
		toolID = parent.getToolID(); 

		defaultSufix = SIProvider.getExtensionSufix(toolID);

		unionFileName = "";
		save = false;
		overwrite = false;
		modified = false;

		tabModel = new DocPanelHIModelFile();
		table = new JTable(tabModel);

		/************************ NORTH ******************************/
		JPanel panChooseDTD = new JPanel();
		panChooseDTD.add(new JLabel("Result DTD:"));
		dtdBox = new JComboBox();
		dtdBox.setForeground(Color.red);
		// Must run after parent is assigned, because it asks the parent for the tool DTD.
		initDTDList();
		// When the tool disables DTDs the box is locked on the original-DTD entry, so getResultDTD
		// returns "" and no dtdname is saved or loaded.
		if (SIProvider.getDisableDTD(toolID)) {
			dtdBox.setEnabled(false);
			dtdBox.setSelectedIndex(0);
		}
		panChooseDTD.add(dtdBox);

		panChooseDTD.add(new JLabel("     Output:"));
		outputLabel = new JLabel(" Separate ");
		outputLabel.setForeground(Color.red);
		panChooseDTD.add(outputLabel);
		panChooseDTD.add(new JLabel("     Mode:"));
		modeLabel = new JLabel(" Create New ");
		modeLabel.setForeground(Color.red);
		panChooseDTD.add(modeLabel);
		
		add(panChooseDTD, BorderLayout.NORTH);

		/************************ EAST ******************************/
		JPanel panButtons = new JPanel(new GridLayout(5, 1, 2, 2));
		panButtons.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));

		// Button texts are also the action commands compared in actionPerformed, so renaming a
		// button breaks its handler.
		JButton addDocuments = new JButton("Add Documents");
		addDocuments.setMargin(new Insets(0, 0, 0, 0));
		addDocuments.addActionListener(this);
		panButtons.add(addDocuments);

		JButton deleteDocuments = new JButton("Remove Documents");
		deleteDocuments.setMargin(new Insets(0, 0, 0, 0));
		deleteDocuments.addActionListener(this);
		panButtons.add(deleteDocuments);

		JButton deleteAll = new JButton("Clear All");
		deleteAll.setMargin(new Insets(0, 0, 0, 0));
		deleteAll.addActionListener(this);
		panButtons.add(deleteAll);

		// Spacer
		panButtons.add(new JLabel(" "));

		JButton optButton = new JButton("Options");
		optButton.setMargin(new Insets(0, 0, 0, 0));
		optButton.addActionListener(this);
		panButtons.add(optButton);

		panButtons.setPreferredSize(new Dimension(126, 120));

		/************************ SOUTH ******************************/

		strFolderPath = SIProvider.getDefaultResultFolder(toolID);
		JButton butChoose = new JButton("Change");
		butChoose.setMargin(new Insets(0, 10, 0, 10));
		butChoose.addActionListener(this);
		JLabel labl = new JLabel("Result Folder : ");
		JPanel panFolder = new JPanel(new FlowLayout(FlowLayout.LEFT));

		folderField = new ClarkTextField(60);
		folderField.setForeground(Color.red);
		// Read-only: the folder changes only through the Change button, setResultFolder or
		// setSelectedDocuments, so corpusName stays in step with it.
		folderField.setEditable(false);
		folderField.setText(strFolderPath);
		corpusName = DocumentManager.getManager().getCorpusName(strFolderPath);

		panFolder.add(labl);
		panFolder.add(folderField);
		panFolder.add(butChoose);

		add(panButtons, BorderLayout.EAST);
		JScrollPane scrollPane = new JScrollPane(table);
		add(scrollPane, BorderLayout.CENTER);
		add(panFolder, BorderLayout.SOUTH);

		scrollPane.setPreferredSize(new Dimension(400, 100));
		setBorder(new TitledBorder("Internal Documents"));
	}

	/*
	 * Private methods **************************************
	 */
	private void initDTDList() {
		// The placeholder must stay at index 0; getResultDTD and reset both rely on that position.
		dtdBox.addItem("<Original DTD>");
		Vector v = ClarkEditor.MEMORY.getDTDs();
		for (int i = 0; i < v.size(); i++) {
			dtdBox.addItem(v.get(i));
		}

		// Load selected DTD
		String toolDTD = parent.getToolDtd();
		// Falls back to the placeholder when the tool has no DTD or its DTD is not among the DTDs
		// held in memory.
		if ((toolDTD == null) || (v.indexOf(toolDTD) == -1)) {
			// if not defined or not found, load default (index 0)
			dtdBox.setSelectedItem("<Original DTD>");
		} else {
			dtdBox.setSelectedItem(toolDTD);
		}
	}

	/********************** PROTECTED METHODS ******************************/

	protected String setSelectedDocuments(Node in) {
		// Starts from default options and an empty table, so settings missing from the element
		// keep their defaults.
		tabModel.clearFiles();
		outputState = MDefs.OUTPUT_SEPARATE;
		modeState = MDefs.MODE_CREATENEW;
		defaultSufix = SIProvider.getExtensionSufix(toolID);
		save = false;
		overwrite = false;

		Element docNode;

		// folder
		String tempStr;
		try {
			// An empty folder element yields no text node, and getFirst on the empty list throws
			// NoSuchElementException, so the current folder is kept.
			tempStr = ((Text) MainXPath.processXPath("folder/text()", in)
					.getFirst()).getData().trim();
		} catch (NoSuchElementException e) {
			//Indicates the folder tag is empty, use current folder
			tempStr = strFolderPath;
		}
		//Check for corpus changes in the querry
		Element indexDocument = DocumentManager.getManager().getIndex();
		
		// An unknown corpus is treated as "Root" when choosing the fallback result folder.
		String newCorpusName = DocumentManager.getManager().getCorpusName(tempStr);
		if (newCorpusName == null || newCorpusName.length() == 0) {
			newCorpusName = "Root";//Set default name
		}
		
		// A folder that is empty, lies inside the query folder, or is not found in the document
		// index is replaced by the tool's result folder for that corpus.
		if ((tempStr.length() == 0) || 
				tempStr.startsWith(SIProvider.getQueryFolder(newCorpusName)) ||
				MainXPath.processXPath(DocumentUtils.local2XPath(tempStr), indexDocument).size() == 0) {
			//Indicates the folder does not exist, load default
			tempStr = SIProvider.getResultFolder(newCorpusName, toolID);
		}
		setResultFolder(tempStr);
		
		// output
		docNode = (Element) in.getFirstChild().getNextSibling();
		if (!SIProvider.getDisableUnion(toolID))
			outputState = docNode.getAttribute("type").trim().equalsIgnoreCase(
					"separate") ? MDefs.OUTPUT_SEPARATE : MDefs.OUTPUT_UNITED;

		// mode
		if (SIProvider.canOverwrite(toolID)) {
			docNode = (Element) docNode.getNextSibling();
			modeState = docNode.getAttribute("type").trim().equalsIgnoreCase(
					"new") ? MDefs.MODE_CREATENEW : MDefs.MODE_OVERWRITE;
		} else {
			docNode = (Element) docNode.getNextSibling();// Skip this step
		}
		defaultSufix = docNode.getAttribute("extension").trim();
		save = docNode.getAttribute("save").trim().equalsIgnoreCase("y");
		overwrite = docNode.getAttribute("overwrite").trim().equalsIgnoreCase(
				"y");

		// An empty saved extension falls back to the tool's default suffix.
		if (defaultSufix.length() == 0) {
			defaultSufix = SIProvider.getExtensionSufix(toolID);
		}

		outputLabel.setText(outputState == MDefs.OUTPUT_SEPARATE ? " Separate " : " United ");
		modeLabel.setText(modeState == MDefs.MODE_OVERWRITE ? " Overwrite " : " Create New ");
		modeLabel.setForeground(outputState == MDefs.OUTPUT_UNITED ? Color.gray : Color.red);

		// back to the output element
		docNode = (Element) docNode.getPreviousSibling();
		unionFileName = docNode.getAttribute("ufn").trim();

		if (!SIProvider.getDisableDTD(toolID)) {
			tempStr = docNode.getAttribute("dtdname").trim();
			dtdBox.setSelectedItem(tempStr);
		}

		// input
		LinkedList inputList = MainXPath
				.processXPath("inputFiles/document/text()", in);

		LinkedList outputList = MainXPath.processXPath(
				"outputFiles/document/text()", in);

		LinkedList internalInput = new LinkedList();
		LinkedList internalOutput = new LinkedList();

		int i = 0;
		String missingFiles = "";
		//Validate input files
		for (ListIterator it = inputList.listIterator(); it.hasNext(); i++) {
			tempStr = ((Text) it.next()).getData();
			String[] corpusAndDoc = DocumentUtils.splitCorpusAndDoc(tempStr);
			String corpusName = corpusAndDoc[0];
			String docName = corpusAndDoc[1];
			if (DocumentManager.getManager().isAvailable(corpusName, docName)) {
				internalInput.add(tempStr);
				// United output puts the union name in the first kept row and blanks the others;
				// overwrite reuses the document name. Create-new takes the saved name at the same
				// index, or document plus suffix when outputList is shorter; for example, with
				// inputs a, b and one saved output x, b gets "b" plus the suffix.
				if (outputState == MDefs.OUTPUT_UNITED) {
					internalOutput.add(internalOutput.isEmpty() ? unionFileName : "");
				} else if (modeState == MDefs.MODE_OVERWRITE) {
					internalOutput.add(docName);
				} else {
					internalOutput
							.add(i >= outputList.size() ? docName + defaultSufix
									: ((Text) outputList.get(i)).getData());
				}
			} else if (futureFiles != null && futureFiles.contains(docName)) {
				internalInput.add(tempStr);
				if (outputState == MDefs.OUTPUT_UNITED) {
					internalOutput.add(internalOutput.isEmpty() ? unionFileName : "");
				} else if (modeState == MDefs.MODE_OVERWRITE) {
					internalOutput.add(docName);
				} else {
					internalOutput
							.add(i >= outputList.size() ? docName + defaultSufix
									: ((Text) outputList.get(i)).getData());
				}
			} else {
				// Without futureFiles the full corpus-and-document string is reported; otherwise
				// only the document name is reported.
				missingFiles += (futureFiles == null ? tempStr : docName) + ", ";
			}
		}

		tabModel
				.addFileStandart(internalInput.toArray(), internalOutput
						.toArray());

		// Result names can be typed by hand only for separate output in create-new mode; the other
		// modes derive them.
		tabModel.setEditable(outputState == MDefs.OUTPUT_SEPARATE && modeState == MDefs.MODE_CREATENEW);
		// A freshly loaded query counts as unmodified.
		modified = false;
		
		// The return value is empty when every document was found, otherwise a warning listing the
		// missing ones without the trailing ", ".
		if (missingFiles.length() > 0) {
			//Remove the last ", "
			missingFiles = "<!> The following document(s) from the current query is/are missing, so\nit/they are excluded from the list:\n" + missingFiles.substring(0, missingFiles.length()-2) + ";\n";
		} 
		return missingFiles;
	}

	/**
	 * Builds a "multiple" element from the current state; setSelectedDocuments can read it back.
	 */
	public Element getSelectedDocuments(Document doc) {
		Element elem, root, docPairs, input, output, folder, m;
		LinkedList inputList = useWhatInput();
		LinkedList outputList = useWhatOutput();

		root = doc.createElement("multiple");
		docPairs = null;
		// Result names are saved only for separate create-new output, the only case where they are
		// not derived from other settings.
		if (outputState == MDefs.OUTPUT_SEPARATE && modeState == MDefs.MODE_CREATENEW) {
			docPairs = doc.createElement("outputFiles");
		}
		input = doc.createElement("inputFiles");
		folder = doc.createElement("folder");
		output = doc.createElement("output");
		m = doc.createElement("mode");

		for (int number = 0; number < inputList.size(); number++) {
			elem = doc.createElement("document");
			elem.appendChild(doc.createTextNode(inputList.get(number)
					.toString()));
			input.appendChild(elem);
		}

		if (outputState == MDefs.OUTPUT_SEPARATE && modeState == MDefs.MODE_CREATENEW) {
			for (int number = 0; number < outputList.size(); number++) {
				elem = doc.createElement("document");
				elem.appendChild(doc.createTextNode(outputList.get(number)
						.toString()));
				docPairs.appendChild(elem);
			}
		}

		folder.appendChild(doc.createTextNode(getResultFolder()));
		output.setAttribute("type", outputState == MDefs.OUTPUT_SEPARATE ? "separate" : "united");
		// The ufn attribute is omitted when there is no union name; loading then reads it as
		// empty.
		if (unionFileName.length() != 0) {
			output.setAttribute("ufn", unionFileName);
		}
		if (!SIProvider.getDisableDTD(toolID)) {
			output.setAttribute("dtdname", (String) (dtdBox.getSelectedItem()));
		}

		m.setAttribute("type", modeState == MDefs.MODE_CREATENEW ? "new" : "overwrite");

		m.setAttribute("save", save ? "y" : "n");
		m.setAttribute("overwrite", overwrite ? "y" : "n");
		m.setAttribute("extension", defaultSufix);

		// This order (folder, output, mode) is what setSelectedDocuments expects when it walks by
		// sibling.
		root.appendChild(folder);
		root.appendChild(output);
		root.appendChild(m);

		if (input != null) {
			root.appendChild(input);
		}

		if (docPairs != null) {
			root.appendChild(docPairs);
		}

		return root;
	}

	/*********************************************************************************/
	public void actionPerformed(ActionEvent evt) {
		if (evt.getActionCommand().equals("Add Documents")) {
			FileManagerDialog fileDialog;
			// With futureFiles set, the chooser is also given those future documents.
			if (futureFiles != null) {
				fileDialog = new FileManagerDialog(DocumentUtils.SELECT_DIALOG, MDefs.DIALOG_DOCUMENT_MANAGER, futureFiles);
			} else {
				fileDialog = new FileManagerDialog(DocumentUtils.SELECT_DIALOG, MDefs.DIALOG_DOCUMENT_MANAGER);
			}
			
			fileDialog.setVisible(true);
			String[] tempCorpuses = fileDialog.getChosenCorpuses();
			String[] tempFiles = fileDialog.getChosenDocs();
			// A cancelled or empty choice changes nothing and leaves modified untouched.
			if ((tempFiles == null) || (tempFiles.length == 0)) {
				return;
			}

			String[] tempOutput = new String[tempFiles.length];
			// Each new row's result follows the current options: blank for united output, name
			// plus suffix for create-new, the name itself for overwrite.
			for (int i = 0; i < tempFiles.length; i++) {
				if (outputState == MDefs.OUTPUT_UNITED) {
					tempOutput[i] = new String();
				} else if (modeState == MDefs.MODE_CREATENEW) {
					tempOutput[i] = tempFiles[i] + defaultSufix;
				} else {
					tempOutput[i] = tempFiles[i];
				}
			}
			tabModel.addFileStandart(tempCorpuses, tempFiles, tempOutput);
			// setUnion then writes the union name into row 0; for example, adding three documents
			// to an empty united table leaves row 0 with the union name and rows 1 to 2 blank.
			if (outputState == MDefs.OUTPUT_UNITED) {
				tabModel.setUnion(unionFileName);
			}
			modified = true;
			
			// The XPath transformation tool is told about every change to the list.
			if(toolID == MDefs.DIALOG_XPATH_TRANSFORMATION) {
				parent.fireAddDocuments();
			}
		} else if (evt.getActionCommand().equals("Change")) {
			DocumentManager dm = DocumentManager.getManager(); 
			Element rootCorpusesNode = dm.getRootCorpusesNode();
			//Convert local format (root#Show Corpus#Corpus New#Path) to xpath
			String xpath = DocumentUtils.local2XPath(folderField.getText());
			corpusName = dm.getCorpusName(folderField.getText());
			//Convert xpath to TreePath
			TreePath tp = DocumentUtils.stringToTreePath(xpath, dm.getIndex());
			//Choose folder starting with corpusName
			ChooseFolder chooser = new ChooseFolder(parent,rootCorpusesNode, tp, MDefs.DIALOG_DOCUMENT_MANAGER);
			//Enable Path Protection to make sure new file was created in the correct corpus
			chooser.enablePathProtection();
			chooser.setVisible(true);
			//If neccessary, we need to simulate new document created (e.g. to make it available in future folder)
			if (chooser.getNeedsUpdate()) {
				DocumentManager.getManager().updateIndex();
			}
			
			// A null path means no folder was chosen; modified is set only when a different folder
			// was picked.
			if (chooser.path != null) {
				if (!chooser.path.equals(strFolderPath)) {
					modified = true;
				}
				strFolderPath = chooser.path;
				// Corpus MUST be valid
				corpusName = DocumentManager.getManager().getCorpusName(
						strFolderPath);
				folderField.setText(strFolderPath);
			}
		} else if (evt.getActionCommand().equals("Remove Documents")) {
			int[] selectedRows = table.getSelectedRows();
			if (selectedRows.length == 0) {
				return;
			}
			modified = true;
			// Filter removes rows from the highest selected index down, relying on the ascending
			// order of the selected rows.
			tabModel.Filter(selectedRows);

			// Row 0 may have been removed, so the union name is written again to the new first
			// row.
			if (outputState == MDefs.OUTPUT_UNITED) {
				tabModel.setUnion(unionFileName);
			}
			if (toolID == MDefs.DIALOG_XPATH_TRANSFORMATION) {
				parent.fireAddDocuments();
			}
		}

		// Checked after the chain above, so it still sees the Clear All and Options commands.
		if (evt.getActionCommand().equals("Clear All")) {
			tabModel.clearFiles();
			modified = true;
			if (toolID == MDefs.DIALOG_XPATH_TRANSFORMATION) {
				parent.fireAddDocuments();
			}
		} else if (evt.getActionCommand().equals("Options")) {
			new AbstractOptionsDialog(parent);
		}
	}

	/**
	 * Checks run in order; the first failure shows a message (except for the output-tree check)
	 * and returns false.
	 */
	public boolean isValidData() {
		LinkedList inList = useWhatInput();
		LinkedList outList = useWhatOutput();

		// Has documents?
		if (inList.isEmpty()) {
			JOptionPane.showMessageDialog(parent,
					"Please select at least one document",
					"No Document(s) Selected",
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		}

		// Has all names for separate output?
		if (outputState == MDefs.OUTPUT_SEPARATE) {
			// Separate output needs a result name on every row.
			if (!InitUtil.hasAllOutPutFiles(outList)) {
				JOptionPane.showMessageDialog(parent,
						"Enter all output file names", "Output file name",
						JOptionPane.INFORMATION_MESSAGE);
				return false;
			}

			// Create New selected and output names repeated?
			if (modeState == MDefs.MODE_CREATENEW) {
				// The output-tree check runs only while overwrite is off.
				if (!(overwrite)
						&& !InitUtil.validOutPuttoTree(corpusName, outList,
								overwrite, outputState)) {
					return false;
				}
				// validOutPut returns -1 when no result name repeats, otherwise a zero-based row
				// index, shown to the user as one-based.
				int rowNumber = InitUtil.validOutPut(outList);
				if (rowNumber != -1) {
					JOptionPane
							.showMessageDialog(parent, "File on row "
									+ (rowNumber + 1)
									+ " is already in the output!",
									"Dublicate file name",
									JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
		} else {
			LinkedList tempList = new LinkedList();
			tempList.add(outList.get(0));
			// For united output the tree check always runs, with the current overwrite flag.
			if (!InitUtil.validOutPuttoTree(corpusName, outList, overwrite,
					outputState)) {
				return false;
			}

		}
		return true;
	}

	/**
	 * Applies options from the options dialog or reset and rewrites the result column to match
	 * them. United output blanks every row except row 0, which gets the union name. Overwrite
	 * copies the input strings. Create-new sets document plus suffix and makes the column
	 * editable.
	 */
	public void setOptions(int oState, String uname, int mState,
			String defext, boolean isSave, boolean isOver) {
		outputState = oState;
		unionFileName = uname;
		modeState = mState;
		save = isSave;
		overwrite = isOver;
		defaultSufix = defext;

		// Set labels
		outputLabel.setText(outputState == MDefs.OUTPUT_SEPARATE ? " Separate " : " United ");
		modeLabel.setText(modeState == MDefs.MODE_OVERWRITE ? " Overwrite " : " Create New ");

		if (outputState == MDefs.OUTPUT_UNITED) {
			modeLabel.setForeground(Color.gray);
			tabModel.setEditable(false);
			tabModel.updateUnionOutput(unionFileName);
		} else {
			modeLabel.setForeground(Color.red);
			if (modeState == MDefs.MODE_OVERWRITE) {
				tabModel.setEditable(false);
				tabModel.updateOverwriteOutput();
			} else {
				tabModel.setEditable(true);
				tabModel.updateSuffixOutput(defaultSufix);
				// Only this branch marks the panel modified; reset relies on clearing the flag
				// afterwards.
				modified = true;
			}
		}
	}

	public void setResultFolder(String strPath) {
		strFolderPath = strPath;
		folderField.setText(strFolderPath);
		// Keeps corpusName in step with the folder so validation uses the right corpus.
		corpusName = DocumentManager.getManager().getCorpusName(strFolderPath);
	}

	public void setSaveOption(boolean isSave) {
		save = isSave;
		modified = true;
	}

	public void setOverwriteOption(boolean isOver) {
		overwrite = isOver;
		modified = true;
	}

	/*
	 * GET methods ***************************
	 */
	public LinkedList useWhatInput() {
		// Returns the model's own list rather than a copy, so changes to it show up in the table.
		return tabModel.getInputFiles();
	}

	public String getExtensionText() {
		return defaultSufix;
	}

	public String getNameText() {
		return unionFileName;
	}

	public LinkedList useWhatOutput() {
		return tabModel.getOutputFiles();
	}

	public boolean getSaveOption() {
		return save;
	}

	public boolean getOverwriteOption() {
		return overwrite;
	}

	public String getResultFolder() {
		return strFolderPath;
	}

	public int getStateMode() {
		return modeState;
	}

	public int getStateOutput() {
		return outputState;
	}

	public String getResultDTD() {
		// The original-DTD placeholder is reported as an empty string.
		if (dtdBox.getSelectedIndex() == 0) {
			return "";
		}
		return (String) dtdBox.getSelectedItem();
	}

	/*
	 * Used only for loading former presentations (Set/Get Options)
	 */
	public LinkedList getFiles() {
		return tabModel.getInputFiles();
	}
}
