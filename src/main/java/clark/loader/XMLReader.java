package clark.loader;

import clark.charConverter.CharManager;
import clark.editor.ClarkEditor;

import java.io.DataInputStream;
import java.io.FileInputStream;

/**
 * Reads a file or bytes into text in one of the encodings of DefaultFileFilter (ASCII, UTF-8,
 * UTF-16BE, UTF-16LE). A byte order mark at the start decides the encoding and is dropped.
 */
public class XMLReader {

    public static String readData(String fileName, short encoding, boolean fast) throws Exception {
        FileInputStream in = new FileInputStream(fileName);
        byte[] data;
        try {
            data = new byte[in.available()];
            new DataInputStream(in).readFully(data);
        } finally {
            in.close();
        }
        return readData(data, encoding, fast);
    }

    /**
     * fast is set for files the user chose: their ASCII bytes go through the character corrector
     * of the settings (Encoding Correction). The system's own files are read as they are.
     */
    public static String readData(byte[] data, short encoding, boolean fast) throws Exception {
        if (hasMark(data, 0xfe, 0xff)) {
            encoding = DefaultFileFilter.UTF_16BE;
        } else if (hasMark(data, 0xff, 0xfe)) {
            encoding = DefaultFileFilter.UTF_16LE;
        } else if (data.length >= 3 && hasMark(data, 0xef, 0xbb) && (data[2] & 0xff) == 0xbf) {
            encoding = DefaultFileFilter.UTF_8;
        }
        switch (encoding) {
        case DefaultFileFilter.UTF_8:
            return readAsUTF8(data);
        case DefaultFileFilter.UTF_16BE:
            return readAsUTF16BE(data);
        case DefaultFileFilter.UTF_16LE:
            return readAsUTF16LE(data);
        default:
            if (fast && ClarkEditor.SYSINFO.getCharCorrector() > 0) {
                return CharManager.correctChars(data, ClarkEditor.SYSINFO.getCharCorrector());
            }
            // Same platform charset that DOMPrinter writes ASCII with when no table is set.
            return new String(data);
        }
    }

    public static String readAsUTF8(byte[] data) throws Exception {
        return dropMark(new String(data, "UTF-8"));
    }

    public static String readAsUTF16BE(byte[] data) throws Exception {
        return dropMark(new String(data, "UTF-16BE"));
    }

    public static String readAsUTF16LE(byte[] data) throws Exception {
        return dropMark(new String(data, "UTF-16LE"));
    }

    private static boolean hasMark(byte[] data, int b0, int b1) {
        return data.length >= 2 && (data[0] & 0xff) == b0 && (data[1] & 0xff) == b1;
    }

    private static String dropMark(String text) {
        return text.length() > 0 && text.charAt(0) == '\ufeff' ? text.substring(1) : text;
    }
}
