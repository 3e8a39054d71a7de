/*
 * Swing panel for a node-sorting dialog: the user enters an XPath context, picks the DTD or
 * Advanced sort type and edits sort keys in a table backed by KeyTableManager. generateQuery turns
 * this state into a sortquery document, and setQuery loads one back, returning text for any bad
 * keys. initSpecificPanel must run first, because it creates the context field, the key manager
 * and the table that the other methods use. The radio buttons drive mode changes through
 * eventPerformed, which updates the key manager and rebuilds the table columns with setTableType.
 */
package clark.sort;

import clark.common.ClarkComboBox;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.loader.Loader;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.MDefs;
import clark.sort.keys.ClarkKey;
import clark.sort.keys.KeyLoader;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Text;
import clark.xpath.MainXPath;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class SortDialog extends AbstractMultiApply
{

	private KeyTable table;
	/**
	 * Snapshot of the context text taken when content was last marked unmodified;
	 * isContentModified compares the live text against it.
	 */
	private String lastString;
	private KeyTableManager keys;
	/**
	 * True for Advanced sorting, false for DTD; written to and read from the query's type
	 * attribute and passed on to the key manager.
	 */
	private boolean mode = true;
	/**
	 * Created only in initSpecificPanel, so generateQuery, setQuery, resetDialog and the modified
	 * checks need the panel built first.
	 */
	private ClarkComboBox context;
	private boolean advanced;


	public SortDialog()
	{
		super("Sort nodes");
		mode = true;
		lastString = "";
	}

	/**
	 * May run before or after the panel exists: the null check covers the earlier case, and
	 * initSpecificPanel applies the flag itself. Setting lastString to self::* keeps the fixed
	 * context from counting as an edit.
	 */
	public void setAdvanced(boolean st)
	{
		advanced = st;
		if (context != null)
		{
			context.setEnabled(st);
		}
		if (st)
			lastString = "self::*";
	}

	/**
	 * Builds the query that setQuery and SortProcessor read back: a type attribute, an xpath child
	 * only when the trimmed context is non-empty, and a keys child only when at least one key was
	 * written.
	 */
	public Document generateQuery()
	{
		Document doc = Loader.getEmptyDocument();

		Element root = doc.createElement("sortquery");
		doc.appendChild(root);
		root.setAttribute("type", mode ? "Advanced" : "DTD");
		String ctext = context.getText().trim();

		if (ctext.length() != 0)
		{
			Element x = doc.createElement("xpath");
			root.appendChild(x);
			x.appendChild(doc.createTextNode(ctext));
		}
		LinkedList list = keys.getKeys();
		Element tree = doc.createElement("keys");
		for (int i = 0; i < list.size(); i++)
		{
			Element token = KeyLoader.writeKey((ClarkKey)list.get(i), doc);
			tree.appendChild(token);
		}
		if (tree.hasChildNodes())
		{
			root.appendChild(tree);
		}
		return doc;
	}

	/**
	 * Loads a query into the dialog and returns the collected per-key error text, which is empty
	 * when every key loads. A key that throws is skipped and loading goes on; if the second key
	 * reports a problem, the result holds a line starting with "<!> Error in Sort Key with number
	 * 2".
	 */
	public String setQuery(Document qdoc)
	{
		String error = "";
		context.setText("");
		Element root = qdoc.getDocumentElement();
		LinkedList nta = MainXPath.processXPath("xpath/text()", root);
		if (nta.size() != 0)
		{
			context.setText(((Text)nta.getFirst()).getData().trim());
		}
		// Any type value other than DTD selects Advanced mode.
		mode = !root.getAttribute("type").equals("DTD") ? true : false;
		keys.setMode(mode);
		setTableType(mode);
		nta = MainXPath.processXPath("keys/key", root);
		LinkedList addlist = new LinkedList();
		for (int i = 0; i < nta.size(); i++)
		{
			StringBuffer sf = new StringBuffer();
			Element kelement = (Element)nta.get(i);
			ClarkKey key = null;
			try
			{
				key = KeyLoader.readKey(kelement, (byte) 0, sf, false);
				addlist.add(key);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			if (sf.length() > 0)
				error += "<!> Error in Sort Key with number " +(i+1)+" :\n" +"   "+sf+"!\n";
		}

		// With no usable key, the table falls back to its starting rows instead of being left
		// empty.
		if (addlist.size() == 0)
			keys.resetKeysByStart();
		else
		{
			keys.resetKeys();
			keys.setDataFire(addlist);
		}
		// Advanced dialogs always replace the loaded context with self::*.
		if (advanced)
		{
			context.setText("self::*");
		}
		// Clearing the flag after every field is set makes the loaded state the new baseline for
		// isContentModified.
		setContentModified(false);
		return error;
	}

	public String getApproveButtonText()
	{
		return "Sort";
	}

	public void resetDialog()
	{
		context.setText("");
		mode = true;
		keys.setMode(true);
		setTableType(true);
		keys.resetKeysByStart();
		keys.setModified(false);
		lastString = "";
	}

	public boolean isContentModified()
	{
		// Dirty when the key table reports edits or the context text differs from the last
		// snapshot.
		return keys.getModified() ||	!lastString.equals(context.getText());
	}

	public void setContentModified(boolean flag)
	{
		keys.setModified(flag);
		// Only clearing the flag takes a new snapshot; setting it to true leaves lastString
		// unchanged.
		if (!flag)
			lastString = context.getText();
	}

	public JPanel initSpecificPanel()
	{
		JPanel sortpanel = new JPanel();
		sortpanel.setLayout(new BoxLayout(sortpanel,BoxLayout.Y_AXIS));
		JPanel panelX = new JPanel(new FlowLayout(FlowLayout.LEFT));
		context = new ClarkComboBox();
		context.setPreferredSize(new Dimension (300,20));
		panelX.add(new JLabel("Select Elements :"));
		panelX.add(context);
		panelX.add(new JLabel("(XPath Expression)"));
		if (advanced)
		{
			context.setEnabled(false);
			context.setText("self::*");
		}
		sortpanel.add(panelX);

		JPanel name = new JPanel();
		// Both buttons reach eventPerformed through action commands that match the type strings
		// used in the query.
		final ButtonGroup bgroup = new ButtonGroup();
		JRadioButton[] bsort = new JRadioButton[2];
		name.add(new JLabel("Sort Type :"));

		bsort[0] = new JRadioButton("DTD", false);
		bsort[0].setActionCommand("DTD");
		bsort[0].addActionListener(this);
		name.add(bsort[0]);

		bsort[1] = new JRadioButton("Advanced", true);
		bsort[1].setActionCommand("Advanced");
		bsort[1].addActionListener(this);
		name.add(bsort[1]);

		bgroup.add(bsort[0]);
		bgroup.add(bsort[1]);
		sortpanel.add(name);

		// mode is still true here, which matches the Advanced button selected by default.
		keys = new KeyTableManager(mode, (byte) 0);
		table = new KeyTable(keys);
		setTableType(true);
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(600,100));
		sortpanel.add(scroll);
		return sortpanel;
	}

	/**
	 * Before the mode changes, any cell being edited is written to the model and its editor
	 * cancelled, so the typed value reaches the model before setTableType installs new editors.
	 */
	public void eventPerformed(ActionEvent ae)
	{
		if (table != null)
		{
			int row = table.getEditingRow();
			int col = table.getEditingColumn();
			if (row != -1 && col != -1 && table.getCellEditor(row, col) != null)
			{
				Object obj = table.getCellEditor(row, col).getCellEditorValue();
				table.getModel().setValueAt(obj,row, col);
				table.getCellEditor(row, col).cancelCellEditing();
			}
		}
		if (ae.getActionCommand().equals("Advanced"))
		{
			mode = true;
			keys.setMode(mode);
			setTableType(mode);
		}
		else if (ae.getActionCommand().equals("DTD"))
		{
			mode = false;
			keys.setMode(mode);
			setTableType(mode);
		}
	}

	public int getToolID()
	{
		return MDefs.DIALOG_SORT;
	}

	/**
	 * Rebuilds column editors and widths each time it runs, so the tokenizer list reflects the
	 * tokenizers registered at that moment. The tokenizer combo starts with [NoTokenizer] and is
	 * installed on column 6 only in Advanced mode; DTD mode only widens column 0.
	 */
	public void setTableType(boolean flag)
	{
		JComboBox mcombo = new JComboBox();

		mcombo.addItem("[NoTokenizer]");
		Enumeration e = ClarkEditor.MEMORY.getTokenizersNames();
		for (;e.hasMoreElements();)
		{
			mcombo.addItem(e.nextElement());
		}

		JComboBox ases = new JComboBox();
		ases.addItem("Asc");
		ases.addItem("Desc");

		table.getColumnModel().getColumn(1).setPreferredWidth(55);
		table.getColumnModel().getColumn(2).setPreferredWidth(55);
		table.getColumnModel().getColumn(3).setPreferredWidth(55);
		table.getColumnModel().getColumn(4).setPreferredWidth(60);

		ClarkTextField dtf = ClarkTextField.createTableField();
		dtf.enableXPathAware(true);
		table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(dtf));
		((DefaultCellEditor)table.getColumnModel().getColumn(0).getCellEditor()).setClickCountToStart(1);
		table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(ases));
		table.setFont(ClarkEditor.SYSINFO.getTableViewFont());
		table.getTableHeader().setReorderingAllowed(false);
		table.setRowHeight(22);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setIntercellSpacing(new Dimension(4,2));

		if (flag)
		{
			table.getColumnModel().getColumn(0).setPreferredWidth(170);
			table.getColumnModel().getColumn(5).setPreferredWidth(70);
			table.getColumnModel().getColumn(6).setPreferredWidth(125);
			table.getColumnModel().getColumn(6).setCellEditor(new DefaultCellEditor(mcombo));
		}
		else
		{
			table.getColumnModel().getColumn(0).setPreferredWidth(360);
		}
	}

}
