/*
 * Shows a modal dialog for editing a single ClarkKey in a one-row table. setVisible builds the
 * tokenizer, ordering and prefix combo boxes and wraps the key in a KeyTableManager. It chooses
 * column widths and cell editors by the key's mode, then blocks until the dialog is disposed.
 * actionPerformed handles OK and Cancel: Cancel clears the key, and OK checks that the expression
 * compiles as XPath before closing. The caller reads the result with getKey once setVisible
 * returns, and setMissingTokenizers must be called before setVisible for its names to appear.
 */
package clark.sort.keys.editor;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.sort.KeyTableManager;
import clark.sort.keys.ClarkKey;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class EKDialog implements ActionListener
{
	private JDialog dil;
	private ClarkKey key;
	private String name;
	private JComboBox selector;
	private JTable table;
	/**
	 * Tokenizer names offered in addition to those loaded in memory; empty by default, so nothing
	 * extra is added unless setMissingTokenizers replaces it.
	 */
	private LinkedList missingTokenizers;

	public EKDialog(String n, ClarkKey k)
	{
		dil = new JDialog(ClarkEditor.clarkFrame, "Edit Key - " + n, true);
		key = k;
		name = n;
		missingTokenizers = new LinkedList();

		// Places the dialog's top-left corner so that a dialog about 620 pixels wide sits near the
		// screen centre; on a 1280x1024 screen this gives 330, 412.
		dil.setLocation(new Point(
			(int)Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2 - 310,
			(int)Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2 - 100));
	}

	public void setVisible()
	{
		selector = new JComboBox();
		// The no-tokenizer entry always comes first, followed by the loaded tokenizer names and
		// then any missing ones, with no duplicate check between the groups.
		selector.addItem("[NoTokenizer]");

        Enumeration tokens =
            ClarkEditor.MEMORY.getTokenizersNames();

		while (tokens.hasMoreElements())
		{
			selector.addItem(tokens.nextElement());
		}

        if (missingTokenizers.size() != 0)
        {
            addMissingTokenizersToComboBox(missingTokenizers);
        }


		JComboBox ordering = new JComboBox();
		ordering.addItem("Asc");
		ordering.addItem("Desc");

		JComboBox prefix = new JComboBox();
		prefix.addItem("");		
		prefix.addItem("LC");
		prefix.addItem("I");
		prefix.addItem("RC");
        prefix.addItem("COM");		
				
		LinkedList keys = new LinkedList();
		keys.add(key);
		// The model holds a list containing the dialog's own key, and OK later reads the
		// expression from that same object.
		KeyTableManager model = new KeyTableManager(true, key.getMode(), keys);
		table = new JTable(model);

		// The column indexes used by each set...Model method must match the columns
		// KeyTableManager gives for that mode; an unlisted mode keeps the table's default editors.
		switch (key.getMode())
		{
			case 2:
				setSimpleModel(table);
				break;

			case 1:
				setGrammarModel(table, selector);
				break;

			case 0:
				setSortModel(table, ordering, selector);
				break;

            case 3:
                setTableSortModel(table, ordering, selector, prefix);
                break;  
		}

		JScrollPane sp = new JScrollPane(table);
		sp.setPreferredSize(new Dimension(620, 150));

		// fixed row & column properties
		table.setRowHeight(22);
		table.setFont(ClarkEditor.SYSINFO.getTableViewFont());
		table.setRowSelectionAllowed(false);
		table.getTableHeader().setReorderingAllowed(false);
		// With auto-resize off, each column keeps at least its minimum width. Mode 0 therefore
		// needs 660 pixels and mode 3 needs 700, both wider than the 620 pixel viewport, so the
		// scroll pane scrolls sideways.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setIntercellSpacing(new Dimension(4, 2));

		// Create buttons' panel
		JPanel bp = new JPanel();
		JButton ok = new JButton("OK");
		ok.addActionListener(this);
		bp.add(ok);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		bp.add(cancel);

		dil.getContentPane().add("Center", sp);
		dil.getContentPane().add("South", bp);
		// pack sizes the dialog to the 620x150 scroll pane plus the button panel. Because the
		// dialog is modal, setVisible(true) does not return until OK or Cancel disposes it.
		dil.pack();
		dil.setVisible(true);
	}

	private void setSimpleModel(JTable t)
	{
		t.getColumnModel().getColumn(0).setMinWidth(500);
		// The expression column gets a text field editor that starts editing on a single click
		// rather than the default double click.
		t.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(ClarkTextField.createTableField()));
		((DefaultCellEditor)t.getColumnModel().getColumn(0).getCellEditor()).setClickCountToStart(1);
	}


	private void setGrammarModel(JTable t, JComboBox sel)
	{
		t.getColumnModel().getColumn(0).setMinWidth(400);
		t.getColumnModel().getColumn(1).setMinWidth(55);
		t.getColumnModel().getColumn(2).setMinWidth(125);
		t.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(ClarkTextField.createTableField()));
		((DefaultCellEditor)t.getColumnModel().getColumn(0).getCellEditor()).setClickCountToStart(1);
		// The tokenizer column edits through the shared selector combo box, so it offers exactly
		// the names gathered in setVisible.
		t.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(sel));
	}

	private void setSortModel(JTable t, JComboBox ordering, JComboBox sel)
	{
		t.getColumnModel().getColumn(0).setMinWidth(260);
		t.getColumnModel().getColumn(1).setMinWidth(55);
		t.getColumnModel().getColumn(2).setMinWidth(55);
		t.getColumnModel().getColumn(3).setMinWidth(55);
		t.getColumnModel().getColumn(4).setMinWidth(55);
		t.getColumnModel().getColumn(5).setMinWidth(55);
		t.getColumnModel().getColumn(6).setMinWidth(125);
		t.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(ClarkTextField.createTableField()));
		((DefaultCellEditor)t.getColumnModel().getColumn(0).getCellEditor()).setClickCountToStart(1);
		t.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(ordering));
		t.getColumnModel().getColumn(6).setCellEditor(new DefaultCellEditor(sel));
	}
	
    private void setTableSortModel(JTable t, JComboBox ordering, JComboBox sel, JComboBox prefix)
    {
        t.getColumnModel().getColumn(0).setMinWidth(40);
        t.getColumnModel().getColumn(1).setMinWidth(260);          
        t.getColumnModel().getColumn(2).setMinWidth(55);
        t.getColumnModel().getColumn(3).setMinWidth(55);
        t.getColumnModel().getColumn(4).setMinWidth(55);
        t.getColumnModel().getColumn(5).setMinWidth(55);
        t.getColumnModel().getColumn(6).setMinWidth(55);
        t.getColumnModel().getColumn(7).setMinWidth(125);
        t.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(ClarkTextField.createTableField()));
        
        ((DefaultCellEditor)t.getColumnModel().getColumn(1).getCellEditor()).setClickCountToStart(1);
        
        // Column 0 holds the prefix here, so the expression, ordering and tokenizer columns sit
        // one place to the right of their positions in setSortModel.
        t.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(prefix));
        t.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(ordering));
        t.getColumnModel().getColumn(7).setCellEditor(new DefaultCellEditor(sel));
    }
    

	/**
	 * Pressing a button does not end JTable editing. The value in the edited cell's editor is
	 * therefore copied into the model first, then the edit is cancelled so the stored value is not
	 * overwritten.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// refresh model from last modified cell
		if (table != null)
        {
            int r = table.getEditingRow();
            int c = table.getEditingColumn();
            
            // getEditingRow and getEditingColumn return -1 when no cell is being edited, and in
            // that case nothing is copied.
            if ((r != -1 && c != -1) && table.getCellEditor(r,c) != null)
            {
                Object o = table.getCellEditor(r, c).getCellEditorValue();
                table.getModel().setValueAt(o, r, c);
                table.getCellEditor(r, c).cancelCellEditing();
            }
        }

		// Cancel sets the key to null, so getKey afterwards returns null whatever was typed.
		if (e.getActionCommand().equals("Cancel"))
		{
			key = null;
			dil.dispose();
		}
		else if (e.getActionCommand().equals("OK"))
		{            

			// stop editing & refresh key
			if (table.getCellEditor() != null)
			{
				table.getCellEditor().stopCellEditing();
			}
            
            // A blank or whitespace-only expression is accepted without compiling.
            String expr = key.getKey();
            if (expr.trim().length() != 0)
            {
                try
                {
                    MainXPath.compile(expr);
                }
                catch (ParseException er)
                {
                    JOptionPane.showMessageDialog(
                        ClarkEditor.clarkFrame,
                        (key.getMode() == 2 ?
                        "XPath Macro" : "Key") +
                        " returned error message while compiling:\n" +
                        er.getMessage(),
                        "XPath Error",
                        JOptionPane.ERROR_MESSAGE);
                    // Returning without dispose keeps the dialog open so the user can correct the
                    // expression.
                    return;
                }
            }

			dil.dispose();
		}
	}

	public ClarkKey getKey()
	{
		return key;
	}
	
	public void setMissingTokenizers(LinkedList missingTokenizers)
	{
	    this.missingTokenizers = missingTokenizers;
	}

    private void addMissingTokenizersToComboBox(LinkedList tokenizers)
    {
        String str;
        ListIterator it = tokenizers.listIterator();
        
        // Appends each name in list order after the names already in the selector.
        while (it.hasNext())
        {
	    str = (String) it.next();
	    selector.addItem(str);
        }
    }
}
