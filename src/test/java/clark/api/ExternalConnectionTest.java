package clark.api;

import static clark.loader.ImportExportTest.*;
import static clark.multiApply.multitool.MultiQueryTest.*;
import static clark.svg.GraphTest.*;
import static clark.trale.TraleTest.connect;
import static clark.xpathTools.XPathToolsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.editor.ClarkEditor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

/** External Connection applies a query of the store sent over the loopback socket. */
public class ExternalConnectionTest {

	/** Sends the command to the control socket and returns the reply up to its \0. */
	static String send(String command) throws Exception {
		Socket s = connect();
		s.setSoTimeout(60000);
		s.getOutputStream().write((command + '\0').getBytes("UTF-8"));
		InputStream in = s.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		for (int c = in.read(); c > 0; c = in.read())
			reply.write(c);
		s.close();
		return reply.toString("UTF-8");
	}

	/** Waits until the service is bound again and waits for a connection. */
	static void waiting() throws Exception {
		ControlConnection c = ExternalConnection.connection.controller;
		for (int n = 0; n < 50 && (c.inServerSocket == null
				|| !"    Waiting  ...".equals(ExternalConnection.connection.inLab.getText())); n++)
			Thread.sleep(100);
	}

	@Test
	public void clientsClosingWithoutTheTerminatorDoNotStopTheService() throws Exception {
		TestApp.start();
		edt(new Runnable() {
			public void run() {
				ExternalConnection.connection = new ExternalConnection();
				ExternalConnection.connection.show();
			}
		});
		// one client sends part of a command, another nothing; both end without the \0 and
		// read the reply until the server closes the connection
		String[] parts = {"<command", ""};
		for (int i = 0; i < parts.length; i++) {
			Socket s = connect();
			s.setSoTimeout(60000);
			s.getOutputStream().write(parts[i].getBytes("UTF-8"));
			s.shutdownOutput();
			InputStream in = s.getInputStream();
			while (in.read() >= 0)
				;
			s.close();
		}
		assertTrue(send("<command id=\"Remove\" query=\"ext-none\"/>").startsWith("Unable to load query:ext-none"));
		// Reset Connection while the service waits leaves it serving
		waiting();
		press(showing("External Connection"), "Reset Connection", true);
		waiting();
		String reply = send("<command id=\"Remove\" query=\"ext-none\"/>");
		assertTrue(reply.startsWith("Unable to load query:ext-none"), reply);
		waiting();
		press(showing("External Connection"), "Exit", true);
	}

	@Test
	public void queryOverTheSocketIsAppliedAndItsResultReturned() throws Exception {
		String doc = store("ext-doc");
		save("ext-remove", "Remove", "<removequery remtree=\"y\"><xpath>//note</xpath><multiple><folder>[Root]</folder>"
				+ "<output type=\"separate\"/><mode type=\"overwrite\"/><inputFiles><document>" + doc
				+ "</document></inputFiles></multiple></removequery>");
		// the External Connection item of the Tools menu
		edt(new Runnable() {
			public void run() {
				JMenuBar mb = ClarkEditor.clarkFrame.getJMenuBar();
				for (int i = 0; i < mb.getMenuCount(); i++) {
					JMenu m = mb.getMenu(i);
					for (int j = 0; j < m.getItemCount(); j++) {
						JMenuItem it = m.getItem(j);
						if (it != null && "External Connection".equals(it.getText()))
							it.doClick();
					}
				}
			}
		});
		String reply = send("<command id=\"Remove\" query=\"ext-remove\"/>");
		assertTrue(reply.startsWith("\n=============================\nProcessing document [Root] ext-doc\n"
				+ "Removed 1 nodes ( 1 element nodes;)\n"), reply);
		assertTrue(reply.indexOf("Operation Completed\n") > 0, reply);
		assertEquals(DOC.replace("<note>old</note>", ""), text(load("ext-doc")));
		// each reply holds its own command's messages only
		reply = send("<command id=\"Remove\" query=\"ext-remove\"/>");
		assertTrue(reply.indexOf("No nodes removed!") > 0 && reply.indexOf("Removed 1") < 0, reply);
		assertEquals("Invalid tool in command!", send("<command id=\"Nothing\" query=\"ext-remove\"/>"));
		assertTrue(send("<command id=\"Remove\" query=\"ext-none\"/>").startsWith("Unable to load query:ext-none"));
		assertEquals("Invalid command:", send("<command").substring(0, 16));
		waiting();
		press(showing("External Connection"), "Exit", true);
	}
}
