/*
 * Reads resources from clarkSystem.jar, opened once relative to the working directory, and falls
 * back when the jar could not be opened or an entry cannot be read. Images and XML documents fall
 * back to loading the named file directly, while the raw-content methods return null and hasEntry
 * returns false.
 */
package clark.jarLoader;

import clark.loader.Loader;
import clark.loader.XMLReader;
import clark.w3c.dom.Document;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.ImageIcon;

public class JarLoader {

	private JarFile mainFile;

	public JarLoader() {

		mainFile = null;

		// Any failure to open leaves mainFile null, which every public method checks before
		// touching the jar.
		try {
			mainFile = new JarFile("clarkSystem.jar");

		} catch (Exception e) {
		}

	}

	public ImageIcon loadPic(String fileName) {

		if (mainFile == null)
			return new ImageIcon(fileName);

		ImageIcon icon;

		try {
			icon = new ImageIcon(getContent(fileName));
		} catch (Exception e) {
			return new ImageIcon(fileName);
		}

		return icon;
	}

	public Document loadXML(String fileName, short encoding) throws Exception {
        	if(mainFile==null) return Loader.loadDocumentAux(fileName, null,
				encoding, false);
		String buffer;
		Document doc;
		try {
			// Any failure while reading or parsing the jar entry retries by loading fileName from
			// disk.
			buffer = XMLReader.readData(getContent(fileName), encoding, false);
			doc = Loader.loadDocumentAux(buffer, null);

		} catch (Exception e) {
			doc = Loader.loadDocumentAux(fileName, null, encoding, false);
		}

		return doc;
	}

	public String loadFileContent(String fileName) {

		if (mainFile == null)
			return null;
		String buffer;
		try {
            // Decodes the bytes with the platform's default charset.
            buffer = new String(getContent(fileName));
		} catch (Exception e) {
			return null;
		}

        return buffer;
	}
        public byte[] loadFileContentBytes(String fileName) {

		if (mainFile == null)
			return null;
		byte[] buffer;
		try {
                    buffer=getContent(fileName);
		} catch (Exception e) {
			return null;
		}

        return buffer;
	}

	public boolean hasEntry(String fileName) {
		if (mainFile == null)
			return false;
		return (mainFile.getJarEntry(fileName) != null);
	}

	private synchronized byte[] getContent(String fileName) throws Exception {

		JarEntry jarEntry = mainFile.getJarEntry(fileName);

		if (jarEntry == null)
			throw new Exception("Entry not found!");

		InputStream is = mainFile.getInputStream(jarEntry);

		// available() may return 0, so at least one byte is allocated and each read can still
		// progress; the loop reads until end of stream instead of trusting available() as the
		// entry size.
		byte[] content = new byte[Math.max(is.available(), 1)];

                BufferedInputStream in = new BufferedInputStream(is,
                		content.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream(content.length);
		int n;
		while ((n = in.read(content)) != -1)
			out.write(content, 0, n);
		in.close();

		return out.toByteArray();
	}

}
