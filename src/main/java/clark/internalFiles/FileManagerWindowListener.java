/*
 * Saves the document manager's index when the file-manager window starts closing, but only if
 * needsUpdate was set, as import and sorting do.
 */
package clark.internalFiles;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class FileManagerWindowListener extends WindowAdapter
{

    FileManagerWindowListener(AbstractFileManager afm)
    {
        fileManager = afm;
    }

    public void windowClosing(WindowEvent we)
    {
        if(fileManager.needsUpdate)
        {
            fileManager.adm.updateIndex();
        }
    }

    private final AbstractFileManager fileManager;
}
