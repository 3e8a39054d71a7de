/*
 * Shows a modal dialog with a single-selection list of strings and returns the entry the user
 * accepts. Subclasses build and sort the list, then call showDialog(Vector, String), which lays
 * out a selection label, the list and OK/Cancel buttons. Because the dialog is modal, the call
 * blocks until the dialog closes, then returns result. The button and mouse handlers set result
 * and dispose the dialog.
 */
package clark.choosers;

import clark.editor.ClarkEditor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

public abstract class AbstractChooser extends JDialog implements ActionListener,MouseListener
{
	/**
	 * Null until OK or a double-click sets it. It is not reset when the window is closed with its
	 * frame button, so in that case showDialog returns whatever value it already holds.
	 */
	String result = null;
	JList entries;

	private JLabel monitor;
	
	public AbstractChooser(String title)
	{
		super(ClarkEditor.clarkFrame, title, true);
	}
	
	public AbstractChooser(JFrame frame, String title)
	{
		super(frame, title, true);
	}
	
	public abstract String showDialog();
	
	protected String showDialog(Vector listData, String defaultValue)
	{
		JButton but;
		JScrollPane list;
		JPanel b = new JPanel();

		entries = new JList(listData);
		entries.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		entries.addMouseListener(this);
		entries.setBackground(Color.white);
		// A default that is absent from the list, including null, falls back to the first entry.
		// On an empty list nothing is selected, so OK shows the error message instead of closing.
		if(listData.indexOf(defaultValue)!=-1){
			entries.setSelectedValue(defaultValue, true);
		}else
			entries.setSelectedIndex(0);

		list = new JScrollPane(entries);
		but = new JButton("OK");
		but.addActionListener(this);
		b.add(but);
		getRootPane().setDefaultButton(but);
		but = new JButton("Cancel");
		but.addActionListener(this);
		b.add(but);

		monitor = new JLabel("  Current Selection :   "+entries.getSelectedValue());
		monitor.setForeground(Color.blue);
		monitor.setBorder(new EmptyBorder(5, 0, 5, 0));
		
		getContentPane().add("North", monitor);
		getContentPane().add("Center", list);
		getContentPane().add("South", b);

		setSize(400, 200);
		setLocationRelativeTo(getOwner());
		// The constructors pass true for modal, so this blocks until a handler disposes the
		// dialog; only then is result read.
		setVisible(true);
		return result;
	}

	public void actionPerformed(ActionEvent ae)
	{
		String com = ae.getActionCommand();

		if (com.equals("OK")) {
			result = (String) entries.getSelectedValue();
			// A null selection keeps the dialog open so the user can pick an entry.
			if (result != null)
				dispose();
			else
			{
				JOptionPane.showMessageDialog(this, "Please, choose an entry !", 
					"Error!", JOptionPane.ERROR_MESSAGE);
			}
		}
		if (com.equals("Cancel")) {
			result = null;
			dispose();
		}
	}

	/**
	 * Sorts in place, ignoring case, by swapping adjacent out-of-order pairs and stepping back to
	 * recheck the earlier pair. For [b, a, C]: b > a, so they swap to [a, b, C] and i moves to 1
	 * because it is 0. Then b < C, so i moves to 2 and the loop ends. Every element must be a
	 * String.
	 */
	public static void sortIt(Vector v)
	{
		int i;
		String tmp;

		i = 0;
		while(i<v.size()-1){
			if(((String)v.get(i)).compareToIgnoreCase(((String)v.get(i+1))) > 0){
				tmp=(String)v.get(i);
				v.set(i,v.get(i+1));
				v.set(i+1,tmp);
				if(i > 0)
					i--;
				else
					i++;
			}else
				i++;
		}
	}

	public void mouseClicked(MouseEvent e)
	{
	 	// A double-click accepts the entry directly, without the null check that OK makes.
	 	if(e.getClickCount() > 1){
	 		result = (String) entries.getSelectedValue();
	 		dispose();
	 	}
	}
	
	public void mousePressed(MouseEvent e)
	{
		// The label is refreshed only on mouse presses, so selection changes made with the
		// keyboard do not update it.
		monitor.setText("  Current Selection :   "+entries.getSelectedValue());
	}

	public void mouseReleased(MouseEvent e)
	{
	}
	
	public void mouseEntered(MouseEvent e)
	{
	}
	
	public void mouseExited(MouseEvent e)
	{
	}
}
