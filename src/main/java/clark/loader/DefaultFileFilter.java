/*
 * A file-chooser filter that accepts every file and carries a description plus one of four output
 * encoding codes, which DOMPrinter uses to pick the byte encoding. The two convert methods map
 * between those codes and their display names: an unknown name maps to UTF_16LE and an unknown
 * code to an empty string.
 */
package clark.loader;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class DefaultFileFilter extends FileFilter {
    public static final short ASCII = 0;
    public static final short UTF_8 = 1;
    public static final short UTF_16BE = 2;
    public static final short UTF_16LE = 3;
    String description;
    short id;

    public DefaultFileFilter(String description, short id) {
        this.description = description;
        this.id = id;
    }

    public boolean accept(File f) {
        // No file is rejected, so the filter only marks which encoding was chosen.
        return true;
    }

    public String getDescription() {
        return description;
    }

    public short getId() {
        return id;
    }

    public static short convert(String typeName) {
        if (typeName.equals("ASCII Text File")) {
            return ASCII;
        }
        if (typeName.equals("UNICODE(UTF-8)Text File")) {
            return UTF_8;
        }
        if (typeName.equals("UNICODE(UTF-16BE)Text File")) {
            return UTF_16BE;
        }
      return UTF_16LE;
    }

    public static String convert(short id) {
	switch (id) {
	case ASCII: return "ASCII Text File";
	case UTF_8: return "UNICODE(UTF-8)Text File";
	case UTF_16BE: return "UNICODE(UTF-16BE)Text File";
	case UTF_16LE: return "UNICODE(UTF-16LE)Text File";
	default: return "";
	}
    }
}
