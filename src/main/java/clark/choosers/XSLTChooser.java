package clark.choosers;

import clark.w3c.dom.Document;
import clark.xslt.XSLTManager;

import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Chooser of one of the XSL stylesheets kept in the document store.
 */
public class XSLTChooser extends AbstractChooser
{
	public XSLTChooser()
	{
		super("Choose an XSLT stylesheet");
	}

	/**
	 * Returns the name of the chosen stylesheet, or null.
	 */
	public String showDialog()
	{
		Vector v = new XSLTManager().getXSLTNames();
		if(v.size()==0){
			JOptionPane.showMessageDialog(this, "There are no XSLT stylesheets in the system.\n"+
				"Add them in the XSLT Manager.", "No Stylesheets", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		showDialog(v, null);
		return result;
	}

	/**
	 * Loads the chosen stylesheet; null (after a message) when it can not be loaded.
	 */
	public Document getXSLT()
	{
		if(result == null)
			return null;
		Document d = new XSLTManager().loadXSLT(result);
		if(d == null)
			JOptionPane.showMessageDialog(this, "The stylesheet '"+result+"' can not be loaded.",
				"Error!", JOptionPane.ERROR_MESSAGE);
		return d;
	}
}
