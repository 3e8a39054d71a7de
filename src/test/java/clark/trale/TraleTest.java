/*
 * Drives the Type Hierarchy menu by sending command strings to TraleHandler on the Swing event
 * thread and answering the dialogs those commands open. Helpers statically imported from other
 * tests open documents, find windows, press buttons, choose DTDs and read the message shown.
 * Compiling writes a signature file to the working directory, and import reads it back. An
 * intersection makes a new current document with a TraleManager that is cleared once the
 * intersection ends. Connect opens a window that takes structures as lines over loopback port
 * 5000.
 */
package clark.trale;

import static clark.loader.ImportExportTest.*;
import static clark.svg.GraphTest.*;
import static clark.xpathTools.XPathToolsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.choosers.DTDChooser;
import clark.common.ClarkDialog;
import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentManager;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.trale.intersect.IntersectToolDialog;
import clark.w3c.dom.Node;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The Type Hierarchy menu (TraleHandler) on hierarchy documents and structures. */
public class TraleTest {

	/**
	 * bot is the top type and has agr (feature num of type num), num (with sg and pl) and cat
	 * (feature agr of type agr, with noun and verb) below it.
	 */
	static final String HIER = "<hierarchy><type name=\"bot\"><type name=\"agr\"><feature name=\"num\" type=\"num\">"
			+ "</feature></type><type name=\"num\"><type name=\"sg\"></type><type name=\"pl\"></type></type>"
			+ "<type name=\"cat\"><feature name=\"agr\" type=\"agr\"></feature><type name=\"noun\"></type>"
			+ "<type name=\"verb\"></type></type></type></hierarchy>";
	/**
	 * A noun whose agr value has num set to sg.
	 */
	static final String FS = "<fs type=\"noun\"><f fn=\"agr\"><fs type=\"agr\"><f fn=\"num\"><fs type=\"sg\"></fs></f>"
			+ "</fs></f></fs>";

	/**
	 * Loaded once and reused by every test in the class.
	 */
	static String hierDtd, fsDtd;

	static void dtds() throws Exception {
		TestApp.start();
		// The DTDs are already loaded, so the shared names are kept.
		if (hierDtd != null)
			return;
		// the system DTDs of the hierarchy and the structures compile without asking for a root
		hierDtd = Loader.loadDTD("resources/dtds/trale/typehierarchy.dtd", DefaultFileFilter.UTF_8);
		fsDtd = Loader.loadDTD("resources/dtds/trale/structures.dtd", DefaultFileFilter.UTF_8);
	}

	/** A Type Hierarchy menu command, waited for when it opens no dialog of its own. */
	static void trale(final String command, boolean wait) throws Exception {
		Runnable r = new Runnable() {
			public void run() {
				// The command string is passed as the action command, as a menu item would pass
				// it.
				TraleHandler.getHandler().actionPerformed(new ActionEvent(this, 0, command));
			}
		};
		// Waiting with invokeAndWait suits commands that open no dialog. Otherwise invokeLater
		// returns at once, so this thread can answer the dialog while the command blocks on it.
		if (wait)
			SwingUtilities.invokeAndWait(r);
		else
			SwingUtilities.invokeLater(r);
	}

	/** Compiles the hierarchy as the current document; returns the message shown. */
	static String compile(String name, String hierarchy) throws Exception {
		// open makes the document current, and the message count taken before the command lets
		// answered return only the message that follows it.
		open(name, hierarchy, hierDtd);
		int before = TestApp.messages.size();
		trale("Compile Type Hierarchy", true);
		return answered(before);
	}

	static String signature() throws Exception {
		// Compile writes the signature file to the working directory, and it is read here as
		// UTF-8.
		return new String(Files.readAllBytes(new File("signature").toPath()), "UTF-8");
	}

	/** Intersects the structures of the documents; returns the intersection's key. */
	static Long intersect(final Long[] docs) throws Exception {
		// The command opens a dialog, so it is not waited for.
		trale("Intersect Structures", false);
		final Window w = window(IntersectToolDialog.class);
		// Selects every list row whose text equals the description of one of the given documents.
		edt(new Runnable() {
			public void run() {
				JList l = (JList) TestApp.find(w, JList.class, null);
				for (int i = 0; i < l.getModel().getSize(); i++)
					for (int j = 0; j < docs.length; j++)
						if (l.getModel().getElementAt(i).equals(ClarkEditor.MEMORY.getDocumentDescription(docs[j])))
							l.addSelectionInterval(i, i);
			}
		});
		press(w, "Intersect", false);
		choose(DTDChooser.class, fsDtd);
		settle();
		// The intersection becomes the current document, so its key is read from there.
		return ClarkEditor.MEMORY.getCurrent();
	}

	static TraleManager manager(Long key) {
		// The manager is null once the intersection is over.
		return (TraleManager) ClarkEditor.MEMORY.getDocumentInfo(key).manager;
	}

	/** Saves the result a command offers under the name; returns the stored document's text. */
	static String saveAs(String command, final String name) throws Exception {
		trale(command, false);
		final Window w = window(ClarkDialog.class);
		edt(new Runnable() {
			public void run() {
				// The first text field of the dialog takes the name.
				field(w, new int[] {0}).setText(name);
			}
		});
		press(w, "OK", false);
		choose(DTDChooser.class, fsDtd);
		settle();
		// The stored document is found again by its description under "Root".
		return text(DocumentManager.getManager().loadDocByDescription("Root", name).root);
	}

	@Test
	public void hierarchyCompilesAndImportsBack() throws Exception {
		dtds();
		assertEquals("Hierarchy compiled successfully.", compile("tr-hier", HIER));
		// One line per type, indented two spaces for each level, with each feature as name:type
		// and a final ".".
		assertEquals("type_hierarchy\nbot\n  agr num:num\n  num\n    sg\n    pl\n  cat agr:agr\n    noun\n    verb\n.\n",
				signature());
		int before = TestApp.messages.size();
		trale("Import Type Hierarchy", false);
		// approve answers the file chooser with the signature file just compiled.
		approve(new File("signature").getAbsoluteFile());
		choose(DTDChooser.class, hierDtd);
		assertEquals("Type Hierarchy Successfully imported!", answered(before));
		assertEquals(HIER, text(ClarkEditor.MEMORY.getCurrent()));
	}

	@Test
	public void wrongHierarchiesAreRefused() throws Exception {
		dtds();
		compile("tr-ok", HIER);
		// Each row holds the text to replace in HIER, its replacement, and the ending expected in
		// the error message.
		String[][] bad = {
				{"type=\"num\"></feature></type>", "type=\"number\"></feature></type>", "unknown type number."},
				{"<type name=\"noun\"></type>", "<type name=\"noun\"><feature name=\"agr\" type=\"cat\"></feature></type>",
						"Feature agr of noun has type cat, which is not a subtype of agr declared in cat."},
				{"<feature name=\"agr\" type=\"agr\"></feature><type name=\"noun\"></type><type name=\"verb\"></type>",
						"<type name=\"noun\"><feature name=\"agr\" type=\"agr\"></feature></type><type name=\"verb\">"
								+ "<feature name=\"agr\" type=\"agr\"></feature></type>",
						"Feature agr is introduced by both noun and verb."},
				{"<type name=\"pl\"></type>", "<type name=\"pl\"><type name=\"num\"></type></type>", "Type num is its own subtype."},
				{"<hierarchy><type name=\"bot\">", "<hierarchy><type name=\"top\"></type><type name=\"bot\">",
						"The hierarchy has more than one top type: top, bot."}};
		for (int i = 0; i < bad.length; i++) {
			String h = HIER.replace(bad[i][0], bad[i][1]);
			// Shows that the pattern occurs in HIER, so each case really compiles a changed
			// hierarchy.
			assertNotEquals(HIER, h);
			String msg = compile("tr-bad" + i, h);
			assertTrue(msg.startsWith("The type hierarchy is not valid:") && msg.endsWith(bad[i][2]), msg);
		}
		// a refused hierarchy leaves the compiled signature as it was
		assertTrue(signature().indexOf("agr num:num") > 0);
	}

	@Test
	public void intersectionKeepsTheCommonStructureAndNarrowsByChoice() throws Exception {
		dtds();
		Long sg = open("tr-sg", FS, fsDtd), pl = open("tr-pl", FS.replace("sg", "pl"), fsDtd);
		Long key = intersect(new Long[] {sg, pl});
		// The two structures differ only in num's value, so the common structure keeps that fs
		// with no type.
		String common = FS.replace("<fs type=\"sg\">", "<fs>");
		assertEquals(common, text(key));
		// only the value of num differs: it is marked as a conflict
		Node num = ClarkEditor.MEMORY.getDocument(key).getElementsByTagName("fs").item(2);
		assertTrue(ClarkEditor.MEMORY.getDocumentErrors(key).getIntersectInfo().needsContent(num));
		// Only the conflicting node is marked, not its enclosing f.
		assertFalse(ClarkEditor.MEMORY.getDocumentErrors(key).getIntersectInfo().needsContent(num.getParentNode()));

		// The structure set holds both input structures under one structures root.
		assertEquals("<structures>" + FS + FS.replace("sg", "pl") + "</structures>",
				saveAs("Save Current Structure Set", "tr-set"));
		// Projecting stores the sg structure and leaves the intersection document unchanged.
		assertEquals(FS, saveAs("Project on Structure", "tr-proj"));
		assertEquals(common, text(key));

		// choosing pl in the node's choice dialog leaves one structure: the target
		final TraleManager tm = manager(key);
		final Node[] nodes = {num};
		// processNode opens the choice dialog and waits on it, so it runs later on the event
		// thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				tm.processNode(nodes, new Point(200, 200));
			}
		});
		int before = TestApp.messages.size();
		final Window w = window(ChoiceDialog.class);
		edt(new Runnable() {
			public void run() {
				JList l = (JList) TestApp.find(w, JList.class, null);
				for (int i = 0; i < l.getModel().getSize(); i++)
					if (l.getModel().getElementAt(i).toString().equals("pl"))
						l.setSelectedIndex(i);
			}
		});
		press(w, "Approve", false);
		assertTrue(answered(before).startsWith("The target structure is found."));
		// The only remaining candidate is the pl structure, it replaces the document, and the
		// manager is cleared.
		assertEquals(FS.replace("sg", "pl"), text(key));
		assertNull(manager(key));
	}

	@Test
	public void completeAndSuspendEndTheIntersection() throws Exception {
		dtds();
		Long sg = open("tr-sg2", FS, fsDtd), pl = open("tr-pl2", FS.replace("sg", "pl"), fsDtd);
		Long key = intersect(new Long[] {sg, pl});
		// Completing fills the open value from the first structure given, here sg.
		trale("Complete Structure", true);
		assertEquals(FS, text(key));
		assertNull(manager(key));
		// The second intersection starts with pl so that suspending, unlike completing, is seen to
		// keep the common structure.
		key = intersect(new Long[] {pl, sg});
		trale("Suspend Intersection", true);
		assertTrue(TestApp.lastMessage().startsWith("Intersection procedure is suspended."));
		assertNull(manager(key));
		assertEquals(FS.replace("<fs type=\"sg\">", "<fs>"), text(key));
		// After a suspend there is no manager, so a second suspend is refused.
		trale("Suspend Intersection", true);
		assertEquals("There is no active intersection procedure for the current document!", TestApp.lastMessage());
	}

	@Test
	public void connectTakesResultLinesAndIntersectsThem() throws Exception {
		dtds();
		trale("Connect", true);
		Window f = showing("Trale Connect");
		JTable table = (JTable) TestApp.find(f, JTable.class, null);
		// Go! without results starts nothing
		press(f, "Go!", false);
		idle();
		assertNull(showing("Choose a DTD for the Intersection"));
		Socket s = null;
		// Retries for up to 50 times 100 ms while the listener binds the port.
		for (int n = 0; n < 50 && s == null; n++) {
			try {
				s = new Socket(InetAddress.getLoopbackAddress(), 5000);
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		OutputStream out = s.getOutputStream();
		// two lines in one write, as a Prolog side may send them
		out.write(("<fs type=\"noun\"><f fn=\"agr\"><fs type=\"agr\"></fs></f></fs>\n"
				+ "<fs type=\"verb\"><f fn=\"agr\"><fs type=\"agr\"></fs></f></fs>\n").getBytes("UTF-8"));
		// The table is then polled until both lines have arrived as rows.
		out.flush();
		for (int n = 0; n < 50 && table.getRowCount() < 2; n++)
			Thread.sleep(100);
		assertEquals(2, table.getRowCount());
		// noun and verb differ, so the intersection keeps agr and drops the top type.
		press(f, "Go!", false);
		choose(DTDChooser.class, fsDtd);
		settle();
		assertEquals("<fs><f fn=\"agr\"><fs type=\"agr\"></fs></f></fs>", text(ClarkEditor.MEMORY.getCurrent()));
		press(f, "Exit", true);
		s.close();
		assertFalse(f.isShowing());
	}

	/**
	 * Same retry loop as above. fail is generic, so returning its result satisfies the Socket
	 * return type.
	 */
	public static Socket connect() throws Exception {
		for (int n = 0; n < 50; n++) {
			try {
				return new Socket(InetAddress.getLoopbackAddress(), 5000);
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		return fail("nothing listens on port 5000");
	}

	/**
	 * Depth-first search for a JLabel whose text matches exactly. A component that is not a
	 * container has no children to search.
	 */
	static boolean shows(Component c, String text) {
		if (c instanceof JLabel && text.equals(((JLabel) c).getText()))
			return true;
		Component[] kids = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (int i = 0; i < kids.length; i++)
			if (shows(kids[i], text))
				return true;
		return false;
	}

	@Test
	public void connectTakesANewConnectionAfterThePeerClosesAndClosingReleasesThePort() throws Exception {
		dtds();
		trale("Connect", true);
		final Window f = showing("Trale Connect");
		JTable table = (JTable) TestApp.find(f, JTable.class, null);
		// the Prolog side sends a line and ends its connection, then connects again
		for (int k = 1; k <= 2; k++) {
			// the listener binds again once it has seen the end of the last connection
			for (int n = 0; n < 50 && !shows(f, "    Waiting  ..."); n++)
				Thread.sleep(100);
			// Each round opens a new connection, sends one structure and closes.
			Socket s = connect();
			s.getOutputStream().write(("<fs type=\"noun\"></fs>\n").getBytes("UTF-8"));
			s.getOutputStream().flush();
			for (int n = 0; n < 50 && table.getRowCount() < k; n++)
				Thread.sleep(100);
			// Closing is the end of connection the listener must see before it binds again for the
			// next round.
			s.close();
			assertEquals(k, table.getRowCount());
		}
		// closing the window with its title-bar button ends the listener and frees the port
		edt(new Runnable() {
			public void run() {
				// This is the same event the title-bar close button sends.
				f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
			}
		});
		assertFalse(f.isShowing());
		ServerSocket free = null;
		// Binding port 5000 here proves the listener released it. The retries allow for a delayed
		// release.
		for (int n = 0; n < 50 && free == null; n++) {
			try {
				free = new ServerSocket(5000, 50, InetAddress.getLoopbackAddress());
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		assertNotNull(free, "port 5000 stays bound after the window is closed");
		// a port another program holds is reported
		trale("Connect", true);
		Window g = showing("Trale Connect");
		for (int n = 0; n < 50 && !shows(g, "    Port 5000 is in use"); n++)
			Thread.sleep(100);
		assertTrue(shows(g, "    Port 5000 is in use"));
		press(g, "Exit", true);
		// Frees the port after the check.
		free.close();
	}
}
