package clark.loader;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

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
		if (chosen != null && chosen.getParentFile() != null
				&& canonical(chosen.getParentFile()).equals(canonical(chooser.getCurrentDirectory())))
			return;
		chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), fileName));
	}

	/** The chooser shows a directory in its plain form ("a/./b" as "a/b"). */
	private static File canonical(File f)
	{
		try {
			return f.getCanonicalFile();
		} catch (IOException e) {
			return f.getAbsoluteFile();
		}
	}
}
