/*
 * Lists the graph layout names in sorted order, preselects the layout given to the constructor,
 * and returns the chosen name, or null on Cancel.
 */
package clark.choosers;

import clark.editor.ClarkEditor;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFrame;

public class SVGLayoutChooser extends AbstractChooser
{
	private String currentLayout;
	
	public SVGLayoutChooser(JFrame owner, String currentLayout)
	{
		super(owner, "Choose a layout");
		this.currentLayout = currentLayout;
	}
	
	public String showDialog()
	{
		Vector v = new Vector();
		Enumeration e = ClarkEditor.MEMORY.getGraphLayoutNames();
		
		while (e.hasMoreElements()) v.add(e.nextElement());	
		sortIt(v);
		showDialog(v, currentLayout);
		return result;
	}
}
