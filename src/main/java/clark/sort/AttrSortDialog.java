/*
 * Provides a modal Swing editor for the attribute feature rows held in an AttrSortManager, shown
 * in a JTable through AttrTableModel with a tokenizer combo box as the editor of one column. The
 * DTD-name constructor builds normal mode, with sort, add, remove, OK, Cancel, export and import.
 * The manager constructor builds validation mode, with Validate, Validate All, Remove and Exit.
 * Both constructors call undoint on the model and register a window adapter that calls undo and
 * then clear on a closing event. OK and Cancel dispatch that event themselves, while Exit only
 * disposes. An import whose first invalid-data list is non-empty opens a nested validation-mode
 * dialog, whose validated rows and new tokenizer names are merged back into this dialog.
 */
package clark.sort;

import clark.common.ClarkDialog;
import clark.common.ClarkFileChooser;
import clark.common.ClarkNewDialog;
import clark.dialogs.DialogUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.loader.DefaultFileFilter;
import clark.tokenizer.SortManager;
import clark.tokenizer.SortTable;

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
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class AttrSortDialog extends JDialog implements ActionListener {

  /**
   * Shared with the AttrTableModel built in setVisible and with the window adapter, so row edits,
   * undo and clear all act on one manager.
   */
  public AttrSortManager model;
  private JTable table;
  private String dtdName;
  /**
   * Replaced by each successful import with the manager's invalid data; actionPerformed reads
   * element 0 as a LinkedList and opens validation only when that list is non-empty.
   */
  private LinkedList invalidAFData;

  /**
   * The dialog argument is ignored; only the model is kept, so a closing event rolls the model
   * back with undo and then clears it.
   */
  static class AttrWindowAdapter extends WindowAdapter {
	AttrSortManager model;

	 public AttrWindowAdapter(AttrSortDialog t, AttrSortManager model) {
		this.model = model;
	 }

	 public void windowClosing(WindowEvent e) {
		model.undo();
		model.clear();
	 }
  }

  /**
   * True only from the DTD-name constructor; setVisible uses it to choose which buttons to add.
   */
  private boolean isNormalMode;
  private JComboBox tokenizers;
  private LinkedList missingElementTokenizers;

  /**
   * The manager is looked up in MEMORY, sorted, then given its undoint before the adapter is
   * registered. The location centres a 600 by 500 area, so on a 1920 by 1080 screen the top-left
   * corner is at (660, 290).
   */
  public AttrSortDialog(String dtdName) {
	 super(ClarkEditor.clarkFrame, "Attribute Features - " + dtdName, true);
	 isNormalMode = true;
	 this.dtdName = dtdName;
	 model = ClarkEditor.MEMORY.getDTDAttributeSortManager(dtdName);
	 model.sortAttributeFeaturesData();
	 model.undoint();
	 addWindowListener(new AttrWindowAdapter(this, model));
	 setLocation(new Point(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - 300, Toolkit.getDefaultToolkit().getScreenSize().height / 2 - 250));
	 invalidAFData = new LinkedList();
	 model.setMissingElementTokenizers();
	 missingElementTokenizers = new LinkedList();
  }

  /**
   * The validation-mode constructor leaves dtdName null; OK, Add, Sort Values, export and import
   * get no buttons in this mode, so the code paths that use dtdName are not reached.
   */
  public AttrSortDialog(AttrSortManager model) {
	 super(ClarkEditor.clarkFrame, "Attribute Features Validation Editor", true);
	 isNormalMode = false;
	 this.model = model;
	 this.model.undoint();
	 addWindowListener(new AttrWindowAdapter(this, this.model));
	 setLocation(new Point(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - 300, Toolkit.getDefaultToolkit().getScreenSize().height / 2 - 250));
	 invalidAFData = new LinkedList();
	 this.model.setMissingElementTokenizers();
	 missingElementTokenizers = new LinkedList();
  }

  /**
   * Builds the combo box, table and buttons each time it is called with true, then shows the
   * dialog. Because the dialog is modal, the final super.setVisible(true) blocks until it closes,
   * and processInvalidDefinitions relies on that.
   */
  public void setVisible(boolean v) {
	 if (v == false) {
		super.setVisible(false);
		return;
	 }
	 tokenizers = new JComboBox();
	 // The empty first item lets a row's tokenizer be set to an empty name.
	 tokenizers.addItem("");
	 Enumeration names = ClarkEditor.MEMORY.getTokenizersNames();
	 while (names.hasMoreElements()) {
		Object tName = names.nextElement();
		tokenizers.addItem(tName);
	 }
	 // The list is refreshed from the model, and its names are appended after the registered
	 // tokenizer names.
	 missingElementTokenizers = new LinkedList();
	 setMissingElementTokenizers();
	 if (missingElementTokenizers.size() != 0) {
		addMissingElementTokenizersToComboBox(missingElementTokenizers);
	 }
	 getContentPane().setLayout(new BorderLayout());
	 JTable t = new JTable(new AttrTableModel(model));
	 table = t;
	 t.setFont(ClarkEditor.SYSINFO.getTableViewFont());
	 table.getTableHeader().setReorderingAllowed(false);
	 // Column index 3 is the fourth column; its cells are edited by choosing from the tokenizers
	 // combo.
	 table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(tokenizers));
	 table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
	 table.setRowSelectionAllowed(true);
	 table.setRowHeight(22);

	 JPanel buttons = new JPanel(new FlowLayout());
	 

	 JPanel wrapper = new JPanel(new BorderLayout());
	 JScrollPane buttonsSP = new JScrollPane(buttons);
	 JScrollPane tableSP = new JScrollPane(table);
	 tableSP.setPreferredSize(new Dimension(500, 300));
	 wrapper.add(buttonsSP);

	 if (isNormalMode == true) {
		JButton b = new JButton("Sort Values");
		b.addActionListener(this);
		buttons.add(b);
	 }
	 if (isNormalMode == true) {
		JButton b = new JButton("Add");
		getRootPane().setDefaultButton(b);
		b.addActionListener(this);
		buttons.add(b);
	 }
	 if (isNormalMode == false) {
		JButton b = new JButton("Validate All");
		b.addActionListener(this);
		buttons.add(b);
		JButton bv = new JButton("Validate");
		bv.addActionListener(this);
		buttons.add(bv);
	 }
	 // setDefaultButton is called several times, and the last call wins: OK in normal mode and
	 // Remove in validation mode.
	 JButton b = new JButton("Remove");
	 getRootPane().setDefaultButton(b);
	 b.addActionListener(this);
	 buttons.add(b);
	 if (isNormalMode == true) {
		JLabel label = new JLabel("     ");
		buttons.add(label);
		b = new JButton("OK");
		getRootPane().setDefaultButton(b);
		b.addActionListener(this);
		buttons.add(b);
		b = new JButton("Cancel");
		b.addActionListener(this);
		buttons.add(b);
	 }
	 if (isNormalMode == false) {
		b = new JButton("Exit");
		b.addActionListener(this);
		buttons.add(b);
	 }
	 // The export and import buttons are created in both modes but added to the panel only in
	 // normal mode.
	 JPanel filesButtons = new JPanel(new FlowLayout());
	 b = new JButton("Export Attribute Features");
	 b.addActionListener(this);
	 JButton b2 = new JButton("Import Attribute Features");
	 b2.addActionListener(this);

	 if (isNormalMode == true) {
		filesButtons.add(b);
		filesButtons.add(b2);
	 }

	 JPanel all = new JPanel(new BorderLayout());
	 all.add("North", buttons);
	 all.add("South", filesButtons);
	 getContentPane().add("Center", tableSP);
	 getContentPane().add("South", all);
	 pack();
	 super.setVisible(true);
  }

  public void actionPerformed(ActionEvent ae) {

	 // clear and undoint run before the closing event is dispatched, so the adapter's undo and
	 // clear run after this fresh undoint. dumpDTD is called with the dialog's DTD name.
	 if (ae.getActionCommand().equals("OK")) {
		model.clear();
		model.undoint();
		ClarkEditor.MEMORY.dumpDTD(dtdName);
		dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
		this.dispose();
		return;
	 }

	// getSelected returns null when the row's attribute is not an enumeration. Otherwise a
	// SortManager wraps the values, and the modal child dialog blocks until it closes. sm.tsort is
	// then written back to the same row.
	if (ae.getActionCommand().equals("Sort Values")) {
	 int row = table.getSelectedRow();
	 if (row == -1) {
	  JOptionPane.showMessageDialog(this, "Select row first!", "Nothing to sort", JOptionPane.ERROR_MESSAGE);
	  return;
	 }
	 /* sort dialog to sort data*/
	 JDialog ad = new JDialog(this, "Change", true);
	 LinkedList values = model.getSelected(row);
	 if (values == null) {
	  /* thera are no values to sort. Type is not enumeration!*/
	  JOptionPane.showMessageDialog(this, "Attribute type is not Enumeration!", "Nothing to sort", JOptionPane.ERROR_MESSAGE);
	  return;
	 }
	 SortManager sm = new SortManager(values);
	 SortTable st = new SortTable(sm);
	 st.getColumnModel().getColumn(0).setPreferredWidth(50);
	 st.getColumnModel().getColumn(1).setPreferredWidth(200);
	 st.setRowSelectionAllowed(false);
	 st.getTableHeader().setReorderingAllowed(false);
	 st.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
	 JScrollPane stsp = new JScrollPane(st);
	 JPanel p = new JPanel(new BorderLayout());
	 p.setPreferredSize(new Dimension(250 ,300));

	 p.add(stsp);
	 ad.getContentPane().add(p);
	 ad.setSize(250 ,300);
	 // Centres a 200 by 200 area; on a 1920 by 1080 screen the corner is at (860, 440).
	 ad.setLocation(new Point(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - 100, Toolkit.getDefaultToolkit().getScreenSize().height / 2 - 100));
	 ad.setVisible(true);

	 model.setSelected(row, sm.tsort);
	 return;
	}

	 // Add picks an element from the DTD's sorted tags. For a declared element it offers the DTD
	 // attributes not yet in the model for that element. For an undeclared element it asks for a
	 // free-text name.
	 if (ae.getActionCommand().equals("Add")) {
	  DTD dtd = ClarkEditor.MEMORY.getDTD(dtdName);
	  /*sort elements*/
	  LinkedList sortedElements = new LinkedList();
	  ListIterator elems = dtd.getAllTagsSorted();
	  while (elems.hasNext()) {
	   Object elem = elems.next();
	   sortedElements.add(elem);
	  }
	  ClarkNewDialog cd = new ClarkNewDialog(sortedElements.toArray(), null,"Choose Element");
	  String temp = cd.showDialog(null);
	  if (temp == null || temp.trim().length() == 0) {
		return;
	  }
	  temp = temp.trim();
	  boolean valid = dtd.isElementDeclared(temp);
	  LinkedList attributes = model.getAttributes(temp);
	  String next = null;
	  LinkedList domain = null;
	  if (valid) {
	   try {
		Object attributes1[] = null;
		LinkedList sorted = new LinkedList();
		try {
		 attributes1 = dtd.getAttributesSorted(temp);
		 for (int i = 0; i < attributes1.length; i++) {
		  if (attributes.indexOf(attributes1[i]) == -1) {
		   sorted.add(attributes1[i]);
		  }
		 }
		 /*attributes1 should not be in format [ aa1,bb1,aa2ff] but
		 in format aa1,bb1,aa2ff,
		 */
		 attributes1 = sorted.toArray();
		} catch (Exception e) {
		 // keep whatever attributes were read so far
		}

		// attributes1 is the filtered list when the inner try completes, the full DTD array if the
		// loop threw, and null if getAttributesSorted threw.
		cd = new ClarkNewDialog(true, attributes1, null, "Choose Attribute");
		next = cd.showDialog(null);
		if (next == null || next.trim().length() == 0) {
		 return;
		}
		next = next.trim();

		// Re-prompts, seeded with the rejected name, until the name is not already in the model
		// for this element or the user cancels.
		while (attributes.indexOf(next) != -1) {
		 /*already defined so enter new attribute name*/
		 cd = new ClarkNewDialog(true, attributes1, null, "Attribute already defined! Choose again!");
		 next = cd.showDialog(next);
		 if (next == null || next.trim().length() == 0) {
		  return;
		 }
		 next = next.trim();
		}

		// Only a name picked from the DTD's own list can get a domain; typed names and
		// non-enumerated types leave domain null.
		if (sorted.indexOf(next) != -1) {/*--- from sorted. Get default value
		   --- */
		 dtd.getAttributeDefault(temp, next);

		 // 5 is the enumerated attribute type
		 if (dtd.getAttributeType(temp, next) == 5) {
		  // Example: for "(a|bb|c)", substring(1) gives "a|bb|c)". The first scan stops at index 1
		  // and adds "a", leaving "bb|c)". The next adds "bb", leaving "c)". The last stops at
		  // ')', adds "c" and breaks. Since ind starts at 1, each value is at least one character
		  // long.
		  String avs = dtd.getAttributeDomain(temp, next);
		  avs = avs.substring(1);
		  domain = new LinkedList();

		  /* split the "(a|b|c)" domain into its values */
		  char mask1 = '|';
		  char mask2 = ')';
		  while (avs.length() > 0) {
		   int ind = 1;
		   while ((avs.charAt(ind) != mask1) &&
					 (avs.charAt(ind) != mask2)) {
			ind++;
		   }
		   domain.add(avs.substring(0, ind));
		   if (avs.charAt(ind) == mask2) {
			break;
		   }
		   avs = avs.substring(ind + 1);
		  }
		 }
		}

	   } catch (Exception e) {
		// Any exception here, including a domain with no closing ')', ends Add without adding a
		// row.
		return;
	   }
	  } else {
	   // An undeclared element has no DTD attribute list, so the name is typed and checked against
	   // the model's existing attributes in the same way.
	   ClarkDialog cd2 = new ClarkDialog(this, null);
	   if ((next = cd2.showDialog("Enter attribute name :")) == null
					 || next.trim().length() == 0) {
		return;
	   }
	   next = next.trim();
	   while (attributes.indexOf(next) != -1) {
		cd2 = new ClarkDialog(this, "Attribute already defined!");
		next = cd2.showDialog("Enter new attribute name :", next);
		if (next == null || next.trim().length() == 0) {
		 return;
		}
		next = next.trim();
	   }
	  }
	  // fire makes the table re-read the model after the row is added.
	  model.addRow(temp, next, domain);
	  ((AttrTableModel) table.getModel()).fire();
	 } else {
	  // With no selected row, Remove does nothing.
	  if (ae.getActionCommand().equals("Remove")) {
		int row = table.getSelectedRow();
		if (row == -1) {
		 return;
		}
		model.removeRow(row);
		((AttrTableModel) table.getModel()).fire();
		return;
	  }
	}
	// Dispatching the closing event makes the adapter undo and clear the model before the dialog
	// is disposed.
	if (ae.getActionCommand().equals("Cancel")) {
	 dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	 this.dispose();
	 return;
	}
	 if (ae.getActionCommand().equals("Export Attribute Features")) {
		exportAttributeFeaturesInFile();
		return;
	 }
	 if (ae.getActionCommand().equals("Import Attribute Features")) {
	  importAttributeFeaturesFromFile();
	  // A failed or cancelled import leaves invalidAFData as it was, so an earlier non-empty
	  // result can be processed again.
	  if (invalidAFData == null || invalidAFData.size() == 0) {
	   return;
	  }
	   if (((LinkedList) invalidAFData.get(0)).size() != 0) {
		processInvalidDefinitions();
	   }
	   ((AttrTableModel)table.getModel()).fire();
	   return;
	}
	 // num is read before the loop. Each removeRow shifts the remaining rows up, so row 0 is
	 // always the next unprocessed row; with 3 rows the original rows 0, 1 and 2 are validated in
	 // turn.
	 if (ae.getActionCommand().equals("Validate All")) {
		int num = table.getRowCount();
		for (int i = 0; i < num; i++) {
		 model.addValidLineAtRow(0);
		 model.removeRow(0);
		}
		((AttrTableModel) table.getModel()).fire();
		return;
	 }
	 if (ae.getActionCommand().equals("Validate")) {
		int row = table.getSelectedRow();
		if (row == -1) {
		 return;
		}
		// The row is validated before it is removed, so the line is copied while the index still
		// points at it.
		model.addValidLineAtRow(row);
		model.removeRow(row);
		((AttrTableModel) table.getModel()).fire();
		return;
	 }
	 // dispose does not raise a closing event, so the model is not undone. The caller can still
	 // read getValidatedDefinitions afterwards.
	 if (ae.getActionCommand().equals("Exit")) {
		this.dispose();
		return;
	 }
  }

  /**
   * The chooser's directory is remembered even when the user cancels. The chosen filter's id
   * becomes the output encoding before the file is written.
   */
  private void exportAttributeFeaturesInFile() {
	 ClarkFileChooser fd =
		new ClarkFileChooser(ClarkEditor.SYSINFO.getLastExportFileDirectory(),
		"Save", "Export Attribute Features", ClarkEditor.SYSINFO.getOutEncoding());
	 int status = fd.showDialog(this, "Save");
	 String path = fd.getCurrentDirectory().getAbsolutePath();
	 ClarkEditor.SYSINFO.updateLastExportFileDirectory(path);
	 if (status != JFileChooser.APPROVE_OPTION) {
		return;
	 }

	 short encoding = ((DefaultFileFilter) fd.getFileFilter()).getId();
	 ClarkEditor.SYSINFO.setOutEncoding(encoding);

	 File file = new File(fd.getSelectedFile().getAbsolutePath());

	 // Only Yes continues to overwrite an existing file; No, Cancel and closing the prompt all
	 // return without saving.
	 if (file.exists() == true) {
		int option = JOptionPane.showConfirmDialog(this, "File already exists.\n Press Yes to replace it or No to cancel!",
		 "File exists",	JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		switch(option) {
		 case JOptionPane.CLOSED_OPTION:
		 case JOptionPane.CANCEL_OPTION:
			return;
		 case JOptionPane.YES_OPTION:
			break;
		 case JOptionPane.NO_OPTION:
			return;
		}
	 }

	// Saving goes through the manager in the DTD info for dtdName. Any exception is reported as an
	// I/O error naming the chosen path.
	try {
	 ClarkEditor.clarkFrame.setStatus( "Saving Attribute Featutes");
	 ClarkEditor.MEMORY.getDTDInfo(dtdName).getAttrSortManager().
	 saveAttributeFeaturesInXML(dtdName, fd.getSelectedFile().getAbsolutePath(), encoding);
	 ClarkEditor.clarkFrame.clearStatus();
	 JOptionPane.showMessageDialog(this, "The Attribute Features was successfully saved.",
		"Message", JOptionPane.INFORMATION_MESSAGE);
  } catch (Exception e) {
	 JOptionPane.showMessageDialog(this, "There was an error while trying to write to\n" +
		fd.getSelectedFile().getAbsolutePath(), "I/O error",
		JOptionPane.ERROR_MESSAGE);
  }
 }

 /**
  * The chooser title warns that loading replaces unsaved features. The directory and input
  * encoding are stored before the file is read, and a missing file returns silently.
  */
 private void importAttributeFeaturesFromFile() {
  ClarkFileChooser fd = new ClarkFileChooser(
	ClarkEditor.SYSINFO.getLastImportFileDirectory(), "Load",
		"Warning! If you load new Attribute Features, all unsaved" + " Attribute Features will be lost!", ClarkEditor.SYSINFO.getInEncoding());

  int status = fd.showDialog(this, "Load");
  String path = fd.getCurrentDirectory().getAbsolutePath();
  ClarkEditor.SYSINFO.updateLastImportFileDirectory(path);
  if (status != JFileChooser.APPROVE_OPTION) {
	return;
  }

  short encoding = ((DefaultFileFilter) fd.getFileFilter()).getId();
  ClarkEditor.SYSINFO.setInEncoding(encoding);

  File file = new File(fd.getSelectedFile().getAbsolutePath());
  if (file.exists() == false) {
	return;
  }
  ClarkEditor.clarkFrame.setStatus(
	"Loading Attribute Features from file: " + file.getName());
  StringBuffer warnings = new StringBuffer();

  try {
	AttrSortManager manager = ClarkEditor.MEMORY.getDTDInfo(dtdName).getAttrSortManager();
	// The manager appends its warnings to the buffer; they are shown only after a successful read.
	manager.getAttributeFeaturesFromFile(fd.getSelectedFile().getAbsolutePath(), encoding, warnings);
	invalidAFData = manager.getInvalidAFData();
	showImportAttributeFeaturesResult(warnings);
  } catch (Exception e) {
	// On failure the status is cleared and invalidAFData is left unchanged, so the caller's check
	// uses the previous value.
	e.printStackTrace();
	JOptionPane.showMessageDialog(this, "There was an error while trying to read from\n" +
	 fd.getSelectedFile().getAbsolutePath() + "\n" + e.getMessage(), "Syntax error",
	 JOptionPane.ERROR_MESSAGE);
	ClarkEditor.clarkFrame.clearStatus();
	return;
  }
  ClarkEditor.clarkFrame.clearStatus();
  ClarkEditor.MEMORY.dumpFilters();
 }

 /**
  * Nothing is shown when there are no warnings; otherwise a heading is prefixed and the text goes
  * to a result dialog.
  */
 private void showImportAttributeFeaturesResult(StringBuffer warnings) {
  StringBuffer result = new StringBuffer();
  if (warnings.length() != 0) {
	result.append("\nThe DTD Attribute Feature warnings:\n");
	result.append(warnings);
  }
  if (result.length() == 0) {
	return;
  }
  result.insert(0, "Loaded Attribute Features Result:");
  DialogUtils.showResultDialog(this, "Import Attribute Features Results", result.toString());
 }

 /**
  * Runs a nested validation dialog over the invalid data and blocks until it closes. It then
  * merges the validated rows into this model. The old missing-tokenizer list is kept so that only
  * names new after the merge are appended to the combo.
  */
 private void processInvalidDefinitions() {
  AttrSortManager manager = new AttrSortManager(invalidAFData);
  AttrSortDialog afed = new AttrSortDialog(manager);
  afed.setMissingElementTokenizers();
  afed.setVisible(true);
  LinkedList added = afed.getValidatedDefinitions();
  model.addValidatedRows(added);
  LinkedList old = missingElementTokenizers;
  model.setMissingElementTokenizers();
  setMissingElementTokenizers();
  LinkedList elementTokenizers = getNewElements(old, missingElementTokenizers);
  addMissingElementTokenizersToComboBox(elementTokenizers);
 }

 /**
  * Returns the members of l2 that are absent from l1, in l2's order. For l1 [a, b] and l2 [b, c,
  * c] the result is [c, c].
  */
 private LinkedList getNewElements(LinkedList l1, LinkedList l2) {
  LinkedList result = new LinkedList();
  ListIterator elements2 = l2.listIterator();
  while (elements2.hasNext()) {
	String element = (String)elements2.next();
	if (l1.indexOf(element) == -1) {
	 result.add(element);
	}
  }
  return result;
 }

 /**
  * Delegates to the model. A parent dialog calls it after this validation dialog has closed.
  */
 public LinkedList getValidatedDefinitions() {
  return model.getValidatedDefinitions();
 }

 /**
  * Replaces the field with the model's current list; setVisible and processInvalidDefinitions both
  * call it before using the field.
  */
 public void setMissingElementTokenizers() {
  missingElementTokenizers = model.getMissingElementTokenizers();
 }

 /**
  * Each entry is cast to String and appended; names already in the combo are not checked.
  */
 private void addMissingElementTokenizersToComboBox(LinkedList tokenizers1) {
  ListIterator tokenizers1Iterator = tokenizers1.listIterator();
  while (tokenizers1Iterator.hasNext()) {
	String name = (String)tokenizers1Iterator.next();
	tokenizers.addItem(name);
  }
 }

 /**
  * Skips empty names, names MEMORY already has a tokenizer for, and repeats. For ["", "x",
  * "known", "x"] with "known" registered, the result is ["x"].
  */
 private LinkedList getNewTokenizers(LinkedList tokenizers1) {
  LinkedList newTokenizers = new LinkedList();
  ListIterator tokenizers1Iterator = tokenizers1.listIterator();
  while (tokenizers1Iterator.hasNext()) {
	String name = (String)tokenizers1Iterator.next();
	if (name.equals("")) {
	 continue;
	}
	if (ClarkEditor.MEMORY.getTokenizer(name) != null) {
	 continue;
	}
	if (newTokenizers.indexOf(name) != -1) {
	 continue;
	}
	newTokenizers.add(name);
  }
  return newTokenizers;
 }

 /**
  * Appends each name to the combo in list order, without checking for duplicates.
  */
 private void addNewTokenizersToComboBox(LinkedList tokenizers1) {
  ListIterator tokenizers1Iterator = tokenizers1.listIterator();
  while (tokenizers1Iterator.hasNext()) {
	String name = (String)tokenizers1Iterator.next();
	tokenizers.addItem(name);
  }
 }

}
