package clark.loader.rtf;

import clark.loader.Loader;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

import java.io.FileInputStream;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Reads the text of an RTF file into a document of the form Import Text makes: a "textdata"
 * root whose "source" attribute names the file and whose one text node holds the text.
 */
public class RTFReader
{
	public Document readDoc(String fileName) throws Exception
	{
		DefaultStyledDocument styled = new DefaultStyledDocument();
		FileInputStream in = new FileInputStream(fileName);
		try {
			new RTFEditorKit().read(in, styled, 0);
		} finally {
			in.close();
		}
		Document doc = Loader.getEmptyDocument();
		Element root = doc.createElement("textdata");
		doc.appendChild(root);
		root.setAttribute("source", fileName);
		root.appendChild(doc.createTextNode(styled.getText(0, styled.getLength())));
		return doc;
	}
}
