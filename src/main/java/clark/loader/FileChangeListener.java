package clark.loader;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Keeps the proposed file name in a save chooser: when the user changes the directory, the name
 * is proposed again in the new directory, unless a file of that directory was chosen.
 */
public class FileChangeListener implements PropertyChangeListener
{
	private String fileName;

	public FileChangeListener(String fileName)
	{
		this.fileName = fileName;
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		if (!JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(evt.getPropertyName()))
			return;
		JFileChooser chooser = (JFileChooser) evt.getSource();
		File chosen = chooser.getSelectedFile();
		if (chosen != null && chooser.getCurrentDirectory().equals(chosen.getParentFile()))
			return;
		chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), fileName));
	}
}
