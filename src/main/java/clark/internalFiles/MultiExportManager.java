/*
 * Runs a modal dialog that exports a chosen set of documents as plain text files into one
 * directory, using one chosen encoding. Pressing Export checks the inputs, opens a ProgressInfo
 * dialog and starts run on a new thread. run loads each document by its corpus and name and prints
 * it to a file named after the document. It then shows a list of the documents that succeeded and
 * those that failed. The volatile stopper flag, raised through raiseStop, lets the worker quit
 * between steps and tells actionPerformed whether to close the dialog.
 */
package clark.internalFiles;

import clark.charConverter.CharManager;
import clark.common.ProgressInfo;
import clark.common.Stoppable;
import clark.dialogs.DialogUtils;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.memory.DOMInfo;
import clark.multiApply.UniversalProcessor;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class MultiExportManager extends JDialog implements ActionListener, Runnable, Stoppable {

	// components
	private ClarkTextField outDirText;
	/**
	 * Source of the selection: useWhat gives the chosen documents as descriptions that
	 * DocumentUtils.splitCorpusAndDoc splits into corpus and document.
	 */
	private DocPanel docPanel;
	private JComboBox encodeCb;
	private JCheckBox noWarnBox;

	// fields	
	private volatile boolean stopper = false;
	/**
	 * Recreated for each export with two steps per document, one for loading and one for writing.
	 */
	private ProgressInfo progressInfo;

	//  0 : ASCII - plain text file
	//  1 : UNICODE (UTF-8) - plain text file
	//  2 : UNICODE (UTF-16BE) - plain text file
	//  3 : UNICODE (UTF-16LE) - plain text file
	short encoding = -1;


	public MultiExportManager(Frame ownerFrame)
	{
		super(ownerFrame, "Multi Export", true);

		JPanel topPanel = new JPanel(new BorderLayout());

		JPanel top2Panel = new JPanel(new GridLayout(4, 1));
		top2Panel.setBorder(BorderFactory.createTitledBorder("Output Directory"));
		outDirText = new ClarkTextField(ClarkEditor.SYSINFO.getLastExportFileDirectory());
		JButton outDirButton = new JButton("Change Directory");
		outDirButton.addActionListener(this);
		top2Panel.add(outDirText);
		top2Panel.add(outDirButton);
		top2Panel.add(new JLabel(" Output encoding: "));
		int charCorr = ClarkEditor.SYSINFO.getCharCorrector();
		// When a character corrector is set, the ASCII entry also names its encoding.
		String corr = "";
		if (charCorr > 0)
			corr = " / " + CharManager.getEncName(charCorr);
		encodeCb = new JComboBox();
		encodeCb.addItem("ASCII Text File" + corr);
		encodeCb.addItem("UNICODE (UTF-8) Text File");
		encodeCb.addItem("UNICODE (UTF-16BE) Text File");
		encodeCb.addItem("UNICODE (UTF-16LE) Text File");
		// Starts on the encoding that run saved at the end of the previous export.
		encodeCb.setSelectedIndex(ClarkEditor.SYSINFO.getOutEncoding());
		top2Panel.add(encodeCb);

		topPanel.add(top2Panel, BorderLayout.NORTH);

		docPanel = new DocPanel(this);
		topPanel.add(docPanel);

		// bottom panel: button(s)
		JPanel bottomPanel = new JPanel();
		JButton okButton = new JButton("Export");
		okButton.addActionListener(this);
		getRootPane().setDefaultButton(okButton);
		bottomPanel.add(okButton);
		JButton canButton = new JButton("Cancel");
		canButton.addActionListener(this);
		bottomPanel.add(canButton);

		noWarnBox = new JCheckBox("No Overwrite Warnings", false);
		bottomPanel.add(noWarnBox);

		topPanel.add(bottomPanel, BorderLayout.SOUTH);

		// main panel
		getContentPane().add(topPanel);
		pack();
		setLocationRelativeTo(getOwner());
	}


	public void actionPerformed(ActionEvent e) {
		// Dispatches on the button caption, so these strings must match the button labels.
		if (e.getActionCommand().equals("Cancel"))
			dispose();

		else if (e.getActionCommand().equals("Change Directory"))
		{
			File f = new File(outDirText.getText());
			// A typed directory that does not exist makes the chooser start in the working
			// directory.
			if (!f.exists())
				f = new File(".");
			JFileChooser fc = new JFileChooser(f);
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int fcAnswer = fc.showDialog(this, "Change");
			if (fcAnswer != JFileChooser.APPROVE_OPTION)
				return;

			String dirName = fc.getSelectedFile().getAbsolutePath();
			outDirText.setText(dirName);
		}

		else if (e.getActionCommand().equals("Export"))
		{
			String dirName = outDirText.getText().trim();
			if (dirName.length() == 0)
			{
				JOptionPane.showMessageDialog(this, "Please select an output directory!", "No Directory Specified", JOptionPane.ERROR_MESSAGE);
				return;
			}
			LinkedList useDocList = docPanel.useWhat();
			if (useDocList == null || useDocList.size() == 0)
			{
				JOptionPane.showMessageDialog(this, "Please select document(s) to export!", "Document(s) Not Selected", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Maps the combo position to the DefaultFileFilter encoding constant that printDOM
			// takes.
			switch (encodeCb.getSelectedIndex()) {
				case 0: encoding = DefaultFileFilter.ASCII; break;
				case 1: encoding = DefaultFileFilter.UTF_8; break;
				case 2: encoding = DefaultFileFilter.UTF_16BE; break;
				case 3: encoding = DefaultFileFilter.UTF_16LE; break;
			}

			// Two steps per document, so exporting 3 documents gives 6 steps; run adds one per
			// load and one per write, or both at once when a load fails.
			progressInfo = new ProgressInfo(this, this, 2 * useDocList.size());
			Thread processThread = new Thread(this);
			processThread.start();
			// The worker waits until this dialog is visible before it starts.
			progressInfo.setVisible(true);

			// A stopped export leaves this dialog open, and stopper is cleared so that another
			// export can start.
			if (!stopper)
				dispose();
			stopper = false;
			return;
		}
	}


	public void run() {
		// Polls every 200 ms until the progress dialog is shown, before doing any work.
		while (!progressInfo.isVisible()) {
			UniversalProcessor.pause(200);
		}
		String dirName = outDirText.getText().trim();
		File f = new File(dirName);
		if (!(f.exists() && f.isDirectory()))
			f.mkdir();
		LinkedList useDocList = docPanel.useWhat();
		DocumentManager dManager = DocumentManager.getManager();
		String successList = "";
		String problemList = "";
		// The stop flag is checked before each document and again after each load, but not during
		// a write.
		for (int i = 0; (i < useDocList.size() && !stopper); i++) {
			String descr = (String) useDocList.get(i);
			String[] splitted = DocumentUtils.splitCorpusAndDoc(descr);
			ClarkEditor.clarkFrame.setStatus("Processing document " + descr);
			ClarkEditor.runGC(false);
			DOMInfo dInfo = null;
			try {
				dInfo = dManager.loadDocByDescription(splitted[0], splitted[1]);
				progressInfo.incStep();
			} catch (Exception ex) {
				// A document that fails to load counts both of its steps and goes to the problem list.
				progressInfo.incStep();
				progressInfo.incStep();
				problemList += "\n    '" + descr + "' (error: " + ex.getMessage() + ")";
				continue;
			}
			if (stopper)
				break;
			// Names the file after the document part only, so the corpus does not appear in it.
			String docName = generateFileName(splitted[1]);
			File newFile = new File(dirName + CharManager.FILE_SEP + docName);
			String docFileName;
			// An existing file is not overwritten here; generateNewName picks a free numbered name
			// instead.
			if (newFile.exists())
				docFileName = generateNewName(newFile.getAbsolutePath());
			else
				docFileName = newFile.getAbsolutePath();
			try {
				DOMPrinter.printDOM(
				  dInfo.root.getDocumentElement(), 
				  docFileName, 
				  dInfo.dtd, 
				  dInfo.docType, 
				  encoding, 
				  noWarnBox.isSelected());
				progressInfo.incStep();
			} catch (Exception ex) {
				// The load step was already counted, so one more keeps the total at two per
				// document.
				progressInfo.incStep();
				problemList += "\n    '" + descr + "' (error: " + ex.getMessage() + ")";
				continue;
			}
			successList += "\n    document: '" + descr + "' in file: " + docFileName;
		}
		ClarkEditor.clarkFrame.clearStatus();
		// Saved even when the export was stopped or every document failed.
		ClarkEditor.SYSINFO.setOutEncoding(encoding);
		ClarkEditor.SYSINFO.updateLastExportFileDirectory(dirName);
		String resultsList = "Successfully exported:";
		if (successList.length() == 0)
			resultsList += "\n    <none>";
		else
			resultsList += successList;
		if (problemList.length() != 0)
			resultsList += "\nProblematic:" + problemList;
		// Closes the progress dialog, if it is still shown, before the results appear.
		if (progressInfo.isVisible())
			progressInfo.dispose();
		DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Multi-Export Result", resultsList);
	}


    /**
     * Keeps the part after the last CharManager.FILE_SEP and replaces every character other than
     * ASCII letters, digits and ! ( ) - . with an underscore; for example My doc#1.xml gives
     * My_doc_1.xml, and an empty name gives _.
     */
    private String generateFileName(String docDescription) {
        int lastFS = docDescription.lastIndexOf(CharManager.FILE_SEP);
        if (lastFS != -1)
            docDescription = docDescription.substring(lastFS + 1);
        StringBuffer res = new StringBuffer(docDescription.length());
        for (int i = 0; i < docDescription.length(); i++)
        {
            char currChar = docDescription.charAt(i);
            if ((currChar >= '0' && currChar <= '9') || (currChar >= 'A' && currChar <= 'Z') || (currChar >= 'a' && currChar <= 'z') || 
                currChar == '!' || currChar == '(' || currChar == ')' || currChar == '-' || currChar == '.')
                res.append(currChar);
            else
                res.append('_');
        }
        if (res.length() == 0)
            res.append('_');
        return res.toString();
    }


    /**
     * Inserts "(n)" before the last dot of the file name, or at the end when it has none, counting
     * up from 1 until the name is free. For example, "out/doc.xml" becomes "out/doc(1).xml", then
     * "out/doc(2).xml".
     */
    private String generateNewName(String docFileName) {
        int lastPoint = docFileName.lastIndexOf(".");
        // A dot at or before the last separator, as in out.d/readme, belongs to a directory name,
        // so the number goes at the end: out.d/readme(1).
        if (lastPoint <= docFileName.lastIndexOf(File.separator))
            lastPoint = docFileName.length();
        File newName;
        int index = 1;
        do {
           newName = new File(docFileName.substring(0, lastPoint) + "(" + index + ")" + docFileName.substring(lastPoint));
           index ++;
        } while (newName.exists());
        return newName.getAbsolutePath();
    }


	/**
	 * Called through Stoppable; stopper is volatile, so the worker thread sees the change.
	 */
	public void raiseStop() {
		stopper = true;
	}
}
