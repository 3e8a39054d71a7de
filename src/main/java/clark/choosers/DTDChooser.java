/*
 * Lets the user pick one of the compiled DTDs. It first makes sure that some DTDs exist, then
 * sorts their names and preselects the one opened last. It records the choice as the last opened
 * DTD. Unless disableLoadCheck was called before showDialog, it then checks that the DTD can be
 * loaded and returns null after an error message if it cannot.
 */
package clark.choosers;

import clark.editor.ClarkEditor;

import java.util.Vector;

import javax.swing.JOptionPane;

public class DTDChooser extends AbstractChooser
{
	private boolean loadCheckEnabled = true;
	
	public DTDChooser(String title)
	{
		super(title);
	}

	public void disableLoadCheck()
	{
		loadCheckEnabled = false;
	}
	
	
	public String showDialog()
	{
		String defaultDTD;
		
		if (!ClarkEditor.clarkFrame.commandHandler.ensureHasDTDs())
			return null;
		Vector v = ClarkEditor.MEMORY.getDTDs();
		defaultDTD = ClarkEditor.SYSINFO.getLastOpenDTD();
		sortIt(v);
		showDialog(v, defaultDTD);
		if(result!=null){
			// The last-open DTD is updated before the load check, so it changes even when the
			// check then fails.
			ClarkEditor.SYSINFO.updateLastOpenDTD(result);

			if (loadCheckEnabled)
			{
				if (!ClarkEditor.MEMORY.ensureCanLoad(result))
				{
					JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, 
						  "The system files for DTD '"+result+"' "+
						  "are corrupted and the DTD cannot be loaded!\n"+
						  "Please, remove the DTD and compile it again!", 
						  "Fatal DTD Error", JOptionPane.ERROR_MESSAGE);	
					if (ClarkEditor.clarkFrame != null)
						ClarkEditor.clarkFrame.clearStatus();
					return null;				
				}
			}
		}
		return result;
	}
}
