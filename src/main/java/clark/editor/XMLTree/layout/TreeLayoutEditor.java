/*
 * A modal dialog for editing one DTD's tree layout: a color and display pattern per element, plus
 * options for enabling the layout, keeping the original tooltip and choosing a named graphical
 * layout. The constructor loads the DTD's TreeLayoutManager from ClarkEditor.MEMORY, or a new one,
 * wraps it in a TreeTableModel and shows it in a JTable above the option and button panels.
 * actionPerformed dispatches on button text. OK commits any open cell edit, has the model write
 * its rows into the layout, then stores, replaces or removes the layout in MEMORY and reloads the
 * active tree when its document uses this DTD. Import and Export move the table contents to and
 * from an XML file.
 */
package clark.editor.XMLTree.layout;

import clark.common.ClarkFileChooser;
import clark.common.UnifiedTableModel;
import clark.dialogs.DialogUtils;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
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
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The <i>TreeLayoutEditor</i> dialog window.
 */
public class TreeLayoutEditor extends JDialog implements ActionListener {
	/**
	 * Table model over the layout; OK uses isDataModified to decide whether anything must be
	 * written back.
	 */
	private TreeTableModel model;
	/**
	 * Set to null on OK when it ends with no rows and no graphical layout, which removes the
	 * stored layout for this DTD.
	 */
	private TreeLayoutManager layout;
	protected JCheckBox enabledCh;
	protected JCheckBox keepToolTipCh;
	
	/**
	 * Key used to load, store and dump the layout in MEMORY, and to match the current document's
	 * DTD after OK.
	 */
	private String dtdName;
	private JTable table;
	
	/**
	 * Item 0 is a blank placeholder, so only a selected index above 0 names a real graphical
	 * layout.
	 */
	protected JComboBox	graphSel;
	protected JCheckBox	useGraphSel;
	
	public TreeLayoutEditor(String dtdName) {
		super(ClarkEditor.clarkFrame, "Tree Layout Editor [DTD:"+dtdName+"]", true);
		this.dtdName = dtdName;
		
		// A layout stored earlier for this DTD is edited in place; flags change only when OK
		// commits.
		layout = ClarkEditor.MEMORY.getDTDTreeLayout(this.dtdName);
		// With no stored layout, a new manager starts disabled, keeping the original tooltip, with
		// no graphical layout.
		if (layout == null) layout = new TreeLayoutManager();
		model = new TreeTableModel(this.dtdName, layout);
		
		JPanel contentPane = new JPanel(new BorderLayout());
		
		JPanel toolPane = new JPanel();
		
		enabledCh = new JCheckBox("Enable Layout", layout.isEnabled());
		
		
		JButton butt = new JButton("Instructions");
		butt.addActionListener(this);
		JButton key = new JButton("View Macros");
		key.addActionListener(this);
		
		toolPane.add(enabledCh);
		toolPane.add(butt);
		toolPane.add(key);
		
		
		DefaultTableCellRenderer renderer;
		
		// paints the color column cells in the color stored for the row
		renderer = new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table,
														 Object value, boolean selected, boolean focused, int row, int column) {
				Component comp = super.getTableCellRendererComponent(table, value, selected, focused, row, column);
				// Column 0 of each row must hold a Color. Foreground equal to background hides the
				// cell text, so only the color shows.
				setBackground((Color)table.getValueAt(row, 0));
				setForeground((Color)table.getValueAt(row, 0));
				setFont(new Font("Dialog", Font.BOLD, 10));
				return comp;
			}
		};
		
		table = new JTable(model);
		// Applies to every column whose class the model reports as JLabel, not only the color
		// column.
		table.setDefaultRenderer(JLabel.class, renderer);
		
		table.setCellSelectionEnabled(false);
		
		ClarkTextField tf = ClarkTextField.createTableField();
		tf.enableXPathAware(true);
		
		// Pattern cells are edited with an XPath-aware text field, matching the {xpath} syntax in
		// the pattern instructions.
		table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(tf));
		// Column 3 uses the editor supplied by the model, set on the next line to open on a single
		// click.
		table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(model.getEditor()));
		((DefaultCellEditor)table.getColumnModel().getColumn(3).getCellEditor()).setClickCountToStart(1);
		
		// Columns 0, 1 and 3 are capped, so column 2, the pattern text, takes the remaining width.
		table.getColumnModel().getColumn(0).setMaxWidth(30);
		table.getColumnModel().getColumn(0).setPreferredWidth(30);
		
		table.getColumnModel().getColumn(1).setMaxWidth(120);
		table.getColumnModel().getColumn(1).setPreferredWidth(120);
		
		table.getColumnModel().getColumn(3).setMaxWidth(100);
		table.getColumnModel().getColumn(3).setPreferredWidth(100);
		
		
		// OK passes view column indexes straight to model.setValueAt, and editors are bound by
		// index, so columns must not move.
		table.getTableHeader().setReorderingAllowed(false);
		table.setRowHeight(22);
		
		JPanel pane2 = new JPanel(new GridLayout(2, 1));
		
		JPanel pane1 = new JPanel();
		
		butt = new JButton("OK");
		butt.addActionListener(this);
		// Enter in the dialog triggers OK.
		getRootPane().setDefaultButton(butt);
		pane1.add(butt);
		
		butt = new JButton("Cancel");
		butt.addActionListener(this);
		pane1.add(butt);
		
		pane1.add(new JLabel("   "));
		
		butt = new JButton("Import");
		butt.addActionListener(this);
		pane1.add(butt);
	
		butt = new JButton("Export");
		butt.addActionListener(this);
		pane1.add(butt);
	
		keepToolTipCh = new JCheckBox("Preserve ToolTip", layout.isOriginalToolTip());
		keepToolTipCh.addActionListener(this);
		
		JPanel optPane = new JPanel();
		optPane.add(keepToolTipCh);
		optPane.add(new JLabel("  "));
		// Its action command is its label, which actionPerformed matches to enable or disable
		// graphSel.
		useGraphSel = new JCheckBox("Graphical layout:", layout.getGraphLayout() != null);
		useGraphSel.addActionListener(this);
		optPane.add(useGraphSel);
		graphSel = new JComboBox();
		graphSel.addItem("  ");
		Enumeration en = ClarkEditor.MEMORY.getGraphLayoutNames();
		while (en.hasMoreElements())
			graphSel.addItem(en.nextElement());
		
		graphSel.setEnabled(useGraphSel.isSelected());
		// Preselects the stored graphical layout name.
		if (layout.getGraphLayout() != null)
			graphSel.setSelectedItem(layout.getGraphLayout());
		optPane.add(graphSel);
		pane2.add(optPane);
		
		pane2.add(pane1);
		
		
		contentPane.add(toolPane, BorderLayout.NORTH);
		contentPane.add(new JScrollPane(table), BorderLayout.CENTER);
		contentPane.add(pane2, BorderLayout.SOUTH);
		
		getContentPane().add(contentPane);
		pack();
		setLocationRelativeTo(getOwner());
	}
	
	/**
	 * Each branch matches a button's label text, so a label that is renamed must also be renamed
	 * here.
	 */
	public void actionPerformed(ActionEvent ev) {
		if (ev.getActionCommand().equals("OK")) {
			
			// commit a cell that is still being edited
			if (table != null) {
				int row = table.getSelectedRow();
				int col = table.getSelectedColumn();
				// A cell still open in an editor has not reached the model; without this, its
				// typed value would be lost when the dialog closes.
				if (row != -1 && col != -1 && table.isEditing()) {
					Object o = table.getCellEditor(row, col).getCellEditorValue();
					model.setValueAt(o, row, col);
					model.fireTableCellUpdated(row, col);
				}
			}
			
			// Stays null when the checkbox is off or the placeholder is chosen.
			String graphTreeLayout = null;
			if (useGraphSel.isSelected() && graphSel.getSelectedIndex() > 0)
				graphTreeLayout = graphSel.getSelectedItem().toString();
			// Tracks a change of graphical layout. Stored null and chosen "X" gives true; stored
			// "X" and chosen null gives !"X".equals(null), true; "X" and "X" gives false.
			boolean rebuildTree = layout.getGraphLayout() == null ? graphTreeLayout != null : !layout.getGraphLayout().equals(graphTreeLayout);
			
			boolean needsUpdate = false;
			// Writes back only when rows or any option differ from the stored layout.
			if (model.isDataModified() || enabledCh.isSelected() != layout.isEnabled() || keepToolTipCh.isSelected() != layout.isOriginalToolTip() || rebuildTree) {
				// A false result leaves the dialog open, with the layout's flags not yet changed.
				if (!model.updateLayout(null)) return;
				
				needsUpdate = true;
				
				layout.setEnabled(enabledCh.isSelected());
				layout.setOriginalToolTip(keepToolTipCh.isSelected());
				layout.setGraphLayout(graphTreeLayout);
				
				// An empty layout without a graphical layout is not worth keeping.
				if (layout.getLength() == 0 && graphTreeLayout == null) layout = null;
				// Skips MEMORY when there is nothing to store and nothing stored to remove;
				// otherwise the change is saved and dumped.
				if (layout != null || ClarkEditor.MEMORY.getDTDTreeLayout(dtdName) != null) {
					ClarkEditor.MEMORY.updateDTDTreeLayout(dtdName, layout);
					ClarkEditor.MEMORY.dumpDTD(dtdName);
				}
			}
			
			dispose();
			// Reload happens only after a real write-back, and only for the tree of a current
			// document using this DTD.
			if (needsUpdate) {
				Long docID = ClarkEditor.MEMORY.getCurrent();
				if (docID != null && ClarkEditor.MEMORY.getDocumentDTDName(docID).equals(dtdName))
					ClarkEditor.clarkFrame.treeDesktop.getActiveTree().reloadTreeLayout();
			}
			
		}
		else
		if (ev.getActionCommand().equals("Cancel")) {
			dispose();
		}
		else
		if (ev.getActionCommand().equals("Instructions")) {
			showInstrictions();
		}
		else
		if (ev.getActionCommand().equals("View Macros")) {
			viewKeys();
		}
		else
		if (ev.getActionCommand().equals("Export")) {
			exportLayout();
		}
		else
		if (ev.getActionCommand().equals("Import")) {
			importLayout();
		}
		else
		if (ev.getActionCommand().equals("Graphical layout:")) {
			graphSel.setEnabled(useGraphSel.isSelected());
		}
	}
	
	/**
	 * Exports the current table rows with the dialog's unsaved option settings as root attributes:
	 * active and keepTooltip as y/n, and graphLay only for a real selection.
	 */
	private void exportLayout() {
		ClarkFileChooser fc = new ClarkFileChooser(ClarkEditor.SYSINFO.getLastExportFileDirectory(), "Save", 
		  "Export DTD Tree Layout", ClarkEditor.SYSINFO.getOutEncoding());
		if (fc.showDialog(this, "Save") != JFileChooser.APPROVE_OPTION)
			return;
		
		// The directory is remembered only after the user approves the save.
		ClarkEditor.SYSINFO.updateLastExportFileDirectory(fc.getCurrentDirectory().getAbsolutePath());
		
		Document doc = Loader.getEmptyDocument();
		Element root = model.produceDOM(doc);
		root.setAttribute("active", enabledCh.isSelected()?"y":"n");
		root.setAttribute("keepTooltip", keepToolTipCh.isSelected()?"y":"n");
		if (useGraphSel.isSelected() && graphSel.getSelectedIndex() > 0) root.setAttribute("graphLay", graphSel.getSelectedItem().toString());
		ClarkEditor.clarkFrame.setStatus("Saving DTD Tree Layout");
		
		// The chosen file filter's id serves as the output encoding and is stored in SYSINFO.
		short encoding = ((DefaultFileFilter)fc.getFileFilter()).getId();
		ClarkEditor.SYSINFO.setOutEncoding(encoding);
		
		String message;
		try {
			DOMPrinter.printDOM(root.getOwnerDocument(), fc.getSelectedFile().getAbsolutePath(), null, null, encoding, false);
			message = "The layout was successfully saved in file: " + fc.getSelectedFile().getAbsolutePath();
		}
		catch (Exception ex) {
			// A failed write is reported in the same message dialog as a success.
			message = "The system was unable to save this layout:\n" + ex.getMessage();
			ex.printStackTrace();
		}
		
		JOptionPane.showMessageDialog(this, message);
		ClarkEditor.SYSINFO.setOutEncoding(encoding);
		// Persists the encoding and directory settings even when the write failed.
		ClarkEditor.SYSINFO.dumpInfo("sysinfo.ini");
		ClarkEditor.clarkFrame.clearStatus();
	}
	
	/**
	 * Loads a layout XML file and passes its root element to the model; the option checkboxes are
	 * not changed here.
	 */
	private void importLayout() {
		ClarkFileChooser fc = new ClarkFileChooser(ClarkEditor.SYSINFO.getLastImportFileDirectory(), "Load", 
		  "Choose a Tree Layout document", ClarkEditor.SYSINFO.getInEncoding());
		int flag = fc.showDialog(this, "Load");
		// Unlike export, the directory is remembered even when the chooser is cancelled.
		ClarkEditor.SYSINFO.updateLastImportFileDirectory(fc.getCurrentDirectory().getAbsolutePath());
		
		if (flag != JFileChooser.APPROVE_OPTION)
			return;
		
		File file = new File(fc.getSelectedFile().getAbsolutePath());
		// A missing file returns silently, before any status is shown.
		if (!file.exists()) {
			return;
		}
		
		ClarkEditor.clarkFrame.setStatus("Loading DTD Tree Layout");
		short encoding = ((DefaultFileFilter)fc.getFileFilter()).getId();
		ClarkEditor.SYSINFO.setInEncoding(encoding);
		Document doc;
		try {
			doc = Loader.loadDocumentAux(fc.getSelectedFile().getAbsolutePath(), null, encoding, false);
			// A file that parses to no root element is reported through the same I/O error dialog.
			if (doc.getDocumentElement() == null)
				throw new Exception("No XML data found!");
		}
		catch (Exception ex) {
			JOptionPane.showMessageDialog(this,
				"There was an error while reading file '" + fc.getSelectedFile().getAbsolutePath() + "':\n" + ex.getMessage(),
				"I/O Error",
				JOptionPane.ERROR_MESSAGE);
			ClarkEditor.clarkFrame.clearStatus();
			return;
		}
		
		ClarkEditor.clarkFrame.clearStatus();
		// Imported rows reach the layout only if OK is pressed later; Cancel discards them.
		model.readFromDOM(doc.getDocumentElement(), this);
		repaint();
	}
	
	/**
	 * Lists the XPath macros from MEMORY that {%key} patterns resolve, as Name/XPath rows in a
	 * result dialog.
	 */
	private void viewKeys() {
		Vector data = new Vector();
	
		Enumeration en = ClarkEditor.MEMORY.getXPathMacros();
		while (en.hasMoreElements()) {
			String key = (String)en.nextElement();
			String value = ClarkEditor.MEMORY.getXPathMacro(key);
			Vector row = new Vector();
			row.add(key);
			row.add(value);
			data.add(row);
		}
		
		// This local model hides the field of the same name.
		UnifiedTableModel model = new UnifiedTableModel(data,
			new String[] { "Name", "XPath" });
		
		DialogUtils.showResultDialog(this, "XPath Macros", new JTable(model));
	}

	/**
	 * Describes the pattern syntax that TreeLayoutManager.parsePattern compiles for each row.
	 */
	private void showInstrictions() {
		JOptionPane.showMessageDialog(this, 
			"Pattern syntax:\n" +
			"  The text is interpreted as it is written in the field (including whitespaces),\n"+
			"  except for three types of identifiers:\n"+
			"     {@attr_name}   substituted by element's attribute 'attr_name';\n"+
			"     {%key}         substituted by the result of evaluation of the XPath key 'key';\n"+
			"     {xpath}        substituted by the result of evaluation of the XPath expression 'xpath'.\n\n"+
			"  Example pattern: Tag {self::*} with attribute myAttr={@myAttr}.\n"+
			"  which produces: 'Tag <tag_name> with attribute myAttr=<attribute_value>.'\n"+
			"  The escape symbol for '{' is '^{'. In the third case the XPath expression\n"+
			"  must NOT contain the symbol '}'. If you need it anyway you must define the XPath\n"+
			"  expression in an XPath key.",
			"Pattern Syntax",
			JOptionPane.INFORMATION_MESSAGE);
	}
	
}
