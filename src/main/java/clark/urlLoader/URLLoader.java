/*
 * A modal dialog that imports an XML document from a URL. On Load it reads the whole stream into
 * memory, decodes it in the chosen encoding, and hands the text to the loader. On success it
 * remembers the encoding as the next default and shows the document, flagged for validation. Any
 * failure shows an error and leaves the dialog open.
 */
package clark.urlLoader;

import clark.editor.ClarkEditor;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.loader.XMLReader;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog that loads an XML document from a URL, read in the chosen encoding, and shows it like
 * Import XML does.
 */
public class URLLoader extends JDialog implements ActionListener
{
	private ClarkEditor editor;
	private JTextField urlField = new JTextField("http://", 40);
	private JComboBox encodings = new JComboBox();

	public URLLoader(ClarkEditor editor)
	{
		super(editor, "Import from URL", true);
		this.editor = editor;
		// Item i is added for id ASCII + i; the selected index itself is later used as the
		// encoding id.
		for (short id = DefaultFileFilter.ASCII; id <= DefaultFileFilter.UTF_16LE; id++)
			encodings.addItem(DefaultFileFilter.convert(id));
		// Preselects the encoding stored after the last successful load.
		encodings.setSelectedIndex(ClarkEditor.SYSINFO.getInEncoding());

		JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
		fields.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		fields.add(new JLabel("URL:"));
		fields.add(urlField);
		fields.add(new JLabel("Encoding:"));
		fields.add(encodings);

		JPanel buttons = new JPanel();
		JButton load = new JButton("Load");
		load.addActionListener(this);
		buttons.add(load);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		buttons.add(cancel);
		getRootPane().setDefaultButton(load);

		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(editor);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getActionCommand().equals("Cancel")) {
			dispose();
			return;
		}
		String url = urlField.getText().trim();
		short encoding = (short) encodings.getSelectedIndex();
		Long doc;
		editor.setStatus("Loading document from " + url);
		try {
			InputStream in = new URL(url).openStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				// Reads in 4096-byte chunks until read returns -1.
				for (int n; (n = in.read(buffer)) != -1;)
					bytes.write(buffer, 0, n);
			} finally {
				// The stream is closed even when reading throws.
				in.close();
			}
			String data = XMLReader.readData(bytes.toByteArray(), encoding, true);
			doc = Loader.loadDocument(data, null, encoding, url);
		} catch (Exception ex) {
			editor.clearStatus();
			JOptionPane.showMessageDialog(this, "Error loading '" + url + "':\n" + ex.getMessage(), "I/O Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		editor.clearStatus();
		// The encoding is stored only after a successful load.
		ClarkEditor.SYSINFO.setInEncoding(encoding);
		dispose();
		// null: the user cancelled the choice of a DTD
		if (doc != null) {
			editor.getDesktop().getFrameAdapter().needsValidation = true;
			editor.showDocument(doc);
		}
	}
}
