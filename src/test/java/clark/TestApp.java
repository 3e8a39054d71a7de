package clark;

import clark.editor.ClarkEditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the program once per test run, as its main does, in Surefire's working directory (where
 * the build copies resources/), and answers the option dialogs that the jobs open: each one's
 * message is recorded and the next queued answer, or else the first button, is pressed.
 */
public class TestApp {

	/** Messages of the option dialogs answered so far. */
	public static final LinkedList messages = new LinkedList();

	/** Button labels to press, in order; when empty the first button is pressed. */
	public static final LinkedList answers = new LinkedList();

	public static synchronized void start() throws Exception {
		if (ClarkEditor.clarkFrame != null && ClarkEditor.clarkFrame.commandHandler != null)
			return;
		Thread answerer = new Thread() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(150);
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								answerDialogs();
							}
						});
					} catch (Exception e) {
					}
				}
			}
		};
		answerer.setDaemon(true);
		answerer.start();
		ClarkEditor.main(new String[0]);
	}

	static void answerDialogs() {
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++) {
			if (!(windows[i] instanceof JDialog) || !windows[i].isShowing())
				continue;
			JOptionPane pane = (JOptionPane) find(windows[i], JOptionPane.class, null);
			if (pane == null)
				continue;
			synchronized (messages) {
				messages.add(String.valueOf(pane.getMessage()));
				String label = answers.isEmpty() ? null : (String) answers.removeFirst();
				AbstractButton b = (AbstractButton) find(pane, AbstractButton.class, label);
				if (b != null)
					b.doClick();
				else
					windows[i].dispose();
			}
		}
	}

	/**
	 * The first component of the class under c; for a button, the first with a text (or with the
	 * label, if one is given).
	 */
	public static Component find(Component c, Class cls, String label) {
		if (cls.isInstance(c) && (!(c instanceof AbstractButton) || (label == null
				? ((AbstractButton) c).getText() != null && ((AbstractButton) c).getText().length() > 0
				: label.equals(((AbstractButton) c).getText()))))
			return c;
		if (c instanceof Container) {
			Component[] kids = ((Container) c).getComponents();
			for (int i = 0; i < kids.length; i++) {
				Component f = find(kids[i], cls, label);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	/** Writes a file in the working directory and returns its path. */
	public static String write(String name, String content) throws Exception {
		File f = new File(name);
		FileWriter w = new FileWriter(f);
		w.write(content);
		w.close();
		return f.getAbsolutePath();
	}

	/** The last recorded dialog message. */
	public static String lastMessage() {
		synchronized (messages) {
			return messages.isEmpty() ? null : (String) messages.getLast();
		}
	}
}
