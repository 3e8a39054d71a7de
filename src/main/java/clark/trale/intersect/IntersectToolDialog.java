/*
 * A modal dialog for choosing intersection roots. It lists the editor's open documents; on
 * Intersect it runs the XPath from the text field against each selected document and keeps only
 * the element nodes it returns. After the dialog closes, the caller reads the result through
 * getRoots. A missing selection, a bad XPath or an empty result shows an error and leaves the
 * dialog open for another try.
 */
package clark.trale.intersect;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Chooses the structures to intersect: the nodes an XPath selects in the chosen open documents
 * ("/." takes each document's root element; "/*" the structures of a saved structure set).
 */
public class IntersectToolDialog extends JDialog implements ActionListener
{
	private JList docList;
	private ClarkTextField xpathField;
	/**
	 * Filled in the same enumeration order as the names, so a list row index is also an index into
	 * this vector.
	 */
	private Vector docKeys = new Vector();
	/**
	 * Set only by a successful Intersect; it stays null until then, and Cancel resets it to null.
	 */
	private LinkedList roots = null;

	public IntersectToolDialog()
	{
		super(ClarkEditor.clarkFrame, "Intersect Structures", true);
		Vector names = new Vector();
		Enumeration e = ClarkEditor.MEMORY.getDocumentKeys();
		while (e.hasMoreElements())
		{
			Long key = (Long)e.nextElement();
			docKeys.add(key);
			names.add(ClarkEditor.MEMORY.getDocumentDescription(key));
		}
		docList = new JList(names);
		JScrollPane pane = new JScrollPane(docList);
		pane.setPreferredSize(new Dimension(350, 150));

		JPanel xpPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		xpPanel.add(new JLabel("Structures (XPath): "));
		xpathField = new ClarkTextField("/.");
		xpathField.setPreferredSize(new Dimension(220, 20));
		xpPanel.add(xpathField);

		JPanel buttons = new JPanel();
		JButton ok = new JButton("Intersect");
		ok.addActionListener(this);
		buttons.add(ok);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		buttons.add(cancel);

		JPanel south = new JPanel(new BorderLayout());
		south.add(xpPanel, BorderLayout.NORTH);
		south.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(new JLabel(" Documents:"), BorderLayout.NORTH);
		getContentPane().add(pane, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(ClarkEditor.clarkFrame);
	}

	public void actionPerformed(ActionEvent ae)
	{
		// A button's action command defaults to its label, so anything other than Cancel comes
		// from the Intersect button, which Enter also triggers as the default button.
		if (ae.getActionCommand().equals("Cancel"))
		{
			roots = null;
			dispose();
			return;
		}
		int[] selected = docList.getSelectedIndices();
		if (selected.length == 0)
		{
			JOptionPane.showMessageDialog(this, "Select the documents that hold the structures!",
				"No Documents", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Results are gathered in order: documents in selection order, then each document's nodes
		// in the order the XPath returns them.
		LinkedList found = new LinkedList();
		try
		{
			for (int i = 0; i < selected.length; i++)
			{
				Node doc = ClarkEditor.MEMORY.getDocument((Long)docKeys.get(selected[i]));
				ListIterator iter = MainXPath.processXPath(xpathField.getText().trim(), doc).listIterator();
				while (iter.hasNext())
				{
					Node n = (Node)iter.next();
					// Text, attribute and other non-element results are dropped silently.
					if (n.getNodeType() == Node.ELEMENT_NODE)
						found.add(n);
				}
			}
		}
		catch (ParseException pe)
		{
			JOptionPane.showMessageDialog(this, "Error in XPath: " + pe.getMessage(),
				"Invalid XPath", JOptionPane.ERROR_MESSAGE);
			// A parse error discards every node already found in earlier documents, so no partial
			// root list is ever kept.
			return;
		}
		if (found.size() == 0)
		{
			JOptionPane.showMessageDialog(this, "The XPath selects no element in these documents.",
				"No Structures", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Only now, with at least one element found, does the result become visible to getRoots.
		roots = found;
		dispose();
	}

	/**
	 * @return the chosen structure roots, or null when the dialog was cancelled
	 */
	public LinkedList getRoots()
	{
		return roots;
	}
}
