/*
 * Combines a text field with a button that pops up a modal history list. Picking an entry copies
 * it into the field and closes the popup. getText trims the field and, when the result is not
 * empty, stores it in the XPath or URL history according to type. The history dialog and its list
 * are built once in the constructor and reused for every popup.
 */
package clark.common;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ClarkComboBox extends JPanel implements  ActionListener, ListSelectionListener
{
	/**
	 * Selects which history getText updates and how the popup is sized. GRAMMAR_FIELD values are
	 * recorded in neither history.
	 */
	private static final short XPATH_FIELD = 1;
	private static final short URL_FIELD = 2;
	private static final short GRAMMAR_FIELD = 3;

	
	short type = XPATH_FIELD;
	ClarkTextField field;
	private JDialog win;
	private JList list;
	private JButton but;
	
	public ClarkComboBox()
	{
		// The public constructors all default to the XPath type and fill the list with the XPath
		// history.
		this(null, -1);
		setListData(ClarkEditor.SYSINFO.getXPathHistory());
	}

	public ClarkComboBox(String s)
	{
		this(s, -1);
		setListData(ClarkEditor.SYSINFO.getXPathHistory());
	}
	
	public ClarkComboBox(int cols)
	{
		this(null, cols);
		setListData(ClarkEditor.SYSINFO.getXPathHistory());
	}

	public static ClarkComboBox createURLComboBox()
	{
		ClarkComboBox cb;
		
		cb = new ClarkComboBox(null, -1);
		cb.setListData(ClarkEditor.SYSINFO.getUrlHistory());
		cb.type = URL_FIELD;
		// The base constructor turns on XPath awareness, so the URL variant must turn it off after
		// construction.
		cb.field.enableXPathAware(false);
		return cb;
	}

	public ClarkComboBox(String s, int cols)
	{
		this(s, cols, "History");
	}

	protected ClarkComboBox(String s, int cols, String histTitle)
	{
		// A negative column count means the field's default width.
		if(cols < 0)
			field = new ClarkTextField();
		else
			field = new ClarkTextField(cols);
			
		field.enableXPathAware(true);
		if(s!=null)
			field.setText(s);
		field.setBackground(Color.white);
		add(field);
		but = new JButton(ClarkEditor.jarLoader.loadPic("resources/pic/pop.gif"));
		but.addActionListener(this);
		but.setActionCommand("pop");
		add(but);
		win = new JDialog(ClarkEditor.clarkFrame, histTitle, true);
		list = new JList();
		list.addListSelectionListener(this);
		win.getContentPane().add(new JScrollPane(list));
	}

	public void setListData(Vector v)
	{
		list.setListData(v);
	}	
	
	public void valueChanged(ListSelectionEvent le)
	{
		// clearSelection before each popup fires this listener with no selection. Returning here
		// keeps that from writing null into the field and closing the popup.
		if(list.getSelectedValue()==null)
			return;
		field.setText((String)list.getSelectedValue());
		win.dispose();
	}

	public void setPreferredSize(Dimension d)
	{
		// The button is a square with the given height, and the field gets the remaining width.
		// For example, 300x24 gives a 276x24 field and a 24x24 button.
		field.setPreferredSize(new Dimension((int)(d.getWidth()-d.getHeight()), (int)d.getHeight()));
		but.setPreferredSize(new Dimension((int)d.getHeight(), (int)d.getHeight()));
	}

	public void setEnabled(boolean b)
	{
		field.setEnabled(b);
		but.setEnabled(b);
		field.setBackground(b?Color.white:Color.gray);
		super.setEnabled(b);
	}
	
	public String getText()
	{
		String res = field.getText().trim();
		
		// Blank input is returned as an empty string and is never added to a history.
		if(res.length() > 0){
			switch(type){
				case XPATH_FIELD:
					ClarkEditor.SYSINFO.updateXPathHistory(res);
					break;
				case URL_FIELD:
					ClarkEditor.SYSINFO.updateUrlHistory(res);
					break;
			}
		}
		return res;
	}

	public void setText(String s)
	{
		field.setText(s);
	}

	public void actionPerformed(ActionEvent ae)
	{
		String com = ae.getActionCommand();
		
		if(com.equals("pop")){
			// A press while the popup is showing closes it instead of reopening it.
			if(win.isVisible()){
				win.dispose();
				return;
			}
			// The popup matches the field's width, or is 200 pixels wider for the grammar type.
			if(type==GRAMMAR_FIELD)
				win.setSize(new Dimension(field.getWidth()+200, 200));
			else
				win.setSize(new Dimension(field.getWidth(), 200));
			win.setLocationRelativeTo(field);
			// Centering on the field puts a 200-pixel-wider popup 100 pixels left of the field, so
			// adding 100 lines up the left edges.
			int x=win.getLocation().x;
			if(type==GRAMMAR_FIELD)
				x+=100;
			// Moving down by half of the two heights puts the popup just below the field. For a
			// 20-pixel field and a 200-pixel popup, that is 110 pixels.
			win.setLocation(x, win.getLocation().y + 
							(win.getHeight()+field.getHeight())/2);		
			list.clearSelection();
			win.setVisible(true);
			return;
		}
	}
}
