/*
 * Right-clicking a row opens a menu built only from the moves that are valid for that row. The
 * chosen item is passed to the KeyTableManager, which changes the key list.
 */
package clark.sort;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * Table of keys. A right click on a row offers inserting a key after it, deleting it (while more
 * than one is left) and moving it up or down.
 */
public class KeyTable extends JTable implements ActionListener
{
	private KeyTableManager model;
	private int pos = -1;

	public KeyTable(KeyTableManager model)
	{
		super(model);
		this.model = model;
	}

	protected void processMouseEvent(MouseEvent me)
	{
		if (me.getID() == MouseEvent.MOUSE_PRESSED && (me.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
		{
			// Kept so that actionPerformed, which runs later when an item is chosen, knows which
			// row was clicked.
			pos = rowAtPoint(me.getPoint());
			if (pos != -1)
			{
				JPopupMenu menu = new JPopupMenu();
				addItem(menu, "Insert row");
				if (getRowCount() > 1)
					addItem(menu, "Delete row");
				if (pos > 0)
					addItem(menu, "UP");
				if (pos < getRowCount() - 1)
					addItem(menu, "DOWN");
				menu.show(this, me.getX(), me.getY());
			}
		}
		// Called in every case so normal selection and editing still happen on any click.
		super.processMouseEvent(me);
	}

	private void addItem(JPopupMenu menu, String label)
	{
		JMenuItem item = new JMenuItem(label);
		item.addActionListener(this);
		menu.add(item);
	}

	public void actionPerformed(ActionEvent e)
	{
		// Any pending cell edit is committed first, so it goes into the right key before the rows
		// shift.
		if (isEditing())
			getCellEditor().stopCellEditing();
		String com = e.getActionCommand();
		if (com.equals("Insert row"))
			model.insertRow(pos + 1);
		else if (com.equals("Delete row"))
			model.deleteRow(pos);
		else if (com.equals("UP"))
			model.moveRow(pos, pos - 1);
		else if (com.equals("DOWN"))
			model.moveRow(pos, pos + 1);
	}
}
