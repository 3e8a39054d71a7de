package clark.loader;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Keeps the proposed file name in a save chooser: when the user changes the directory, the name
 * is proposed again in the new directory.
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
		chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), fileName));
	}
}
