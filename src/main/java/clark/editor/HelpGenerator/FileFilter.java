package clark.editor.HelpGenerator;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names with the given extension, e.g. the .htm help pages.
 */
public class FileFilter implements FilenameFilter {

  private String extension;

  public FileFilter(String extension) {
    this.extension = "." + extension.toLowerCase();
  }

  public boolean accept(File dir, String name) {
    return name.toLowerCase().endsWith(extension);
  }
}
