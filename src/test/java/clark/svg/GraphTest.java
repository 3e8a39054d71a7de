package clark.svg;

import static clark.loader.ImportExportTest.*;
import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.choosers.SVGLayoutChooser;
import clark.common.ClarkDialog;
import clark.editor.ClarkEditor;
import clark.svg.defs.SVGLayoutEditor;
import clark.svg.defs.SVGLayoutsDialog;
import clark.svg.layout.LayoutRec;
import clark.svg.layout.SVGLayoutManager;
import clark.xpathTools.XPathToolsTest;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Graphical Tree Layout and Graphical Tree View; its helpers for choosers, file choosers and
 * answered messages are shared with the Document Index, Type Hierarchy and External Connection tests.
 */
public class GraphTest {

	public static void edt(Runnable r) throws Exception {
		javax.swing.SwingUtilities.invokeAndWait(r);
	}

	/** Waits until a message dialog more than before was answered; returns its message. */
	public static String answered(int before) throws Exception {
		for (int n = 0; n < 150 && TestApp.messages.size() <= before; n++)
			Thread.sleep(100);
		assertTrue(TestApp.messages.size() > before, "no message shown");
		idle();
		return (String) TestApp.messages.get(before);
	}

	/** The showing frame or dialog of the title, or null. */
	public static Window showing(String title) {
		Window[] ws = Window.getWindows();
		for (int i = 0; i < ws.length; i++)
			if (ws[i].isShowing() && title.equals(ws[i] instanceof java.awt.Frame ? ((java.awt.Frame) ws[i]).getTitle()
					: ws[i] instanceof java.awt.Dialog ? ((java.awt.Dialog) ws[i]).getTitle() : null))
				return ws[i];
		return null;
	}

	/** Selects the entry in the list of the open dialog of the class and presses OK. */
	public static void choose(Class dialog, final Object entry) throws Exception {
		final Window w = window(dialog);
		edt(new Runnable() {
			public void run() {
				((JList) TestApp.find(w, JList.class, null)).setSelectedValue(entry, true);
			}
		});
		press(w, "OK", false);
		idle();
	}

	/** Approves the file in the open file chooser. */
	public static void approve(final File f) throws Exception {
		final JFileChooser fc = (JFileChooser) TestApp.find(window(JFileChooser.class), JFileChooser.class, null);
		edt(new Runnable() {
			public void run() {
				fc.setSelectedFile(f);
				fc.approveSelection();
			}
		});
	}

	static void act(final SVGView v, final String command) {
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				v.actionPerformed(new ActionEvent(v, 0, command));
			}
		});
	}

	static int num(Element e, String a) {
		return Integer.parseInt(e.getAttribute(a));
	}

	@Test
	public void layoutIsDefinedSavedAndDrawsTheTreeThatIsExported() throws Exception {
		Long key = XPathToolsTest.open("svgtest", "<lib><book id=\"b1\"><title>Epic</title><note>old</note></book>"
				+ "<book id=\"b2\"><title>Song</title></book></lib>");
		// Graphical Tree Layout: a new layout with a rule for book, saved by OK
		later("Graphical Tree Layout");
		Window d = window(SVGLayoutsDialog.class);
		press(d, "New Layout", false);
		final Window name = window(ClarkDialog.class);
		edt(new Runnable() {
			public void run() {
				field(name, new int[] {0}).setText("svgTestLayout");
			}
		});
		press(name, "OK", false);
		idle();
		press(d, "New Rule", false);
		final Window e = window(SVGLayoutEditor.class);
		edt(new Runnable() {
			public void run() {
				((JComboBox) TestApp.find(e, JComboBox.class, null)).setSelectedIndex(0);
				((JRadioButton) TestApp.find(e, JRadioButton.class, "by tag name")).doClick();
				field(e, new int[] {2}).setText("book {@id}");
				field(e, new int[] {6}).setText("book");
			}
		});
		press(e, "OK", false);
		idle();
		press(d, "OK", false);
		settle();
		SVGLayoutManager saved = (SVGLayoutManager) SVGLayoutsDialog.loadLayouts().get("svgTestLayout");
		LayoutRec rule = saved.getUserRecords()[0];
		assertEquals("book|book {@id}|0", rule.contextDef + "|" + rule.label_expr + "|" + rule.shapeType);
		assertNotNull(ClarkEditor.MEMORY.getGraphLayout("svgTestLayout"));

		// Graphical Tree View of the root, with that layout, zoomed, saved as SVG and JPEG
		edt(new Runnable() {
			public void run() {
				ClarkEditor.clarkFrame.treeDesktop.getActiveTree().setSelectionRow(0);
			}
		});
		later("Graphical Tree View");
		SVGView v = (SVGView) window(SVGView.class);
		assertSame(ClarkEditor.MEMORY.getDocument(key).getDocumentElement(), v.getRootNode());
		press(v, "Layout", false);
		choose(SVGLayoutChooser.class, "svgTestLayout");
		act(v, "ZoomOut");
		idle();
		assertTrue(v.getTitle().endsWith("(150%) - svgTestLayout"), v.getTitle());

		int before = TestApp.messages.size();
		File svg = new File("svgtest.svg").getAbsoluteFile();
		act(v, "Save as SVG");
		approve(svg);
		assertTrue(answered(before).startsWith("The image was saved successfully"));
		org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(svg);
		NodeList lines = doc.getElementsByTagName("line");
		NodeList rects = doc.getElementsByTagName("rect");
		NodeList ovals = doc.getElementsByTagName("ellipse");
		// 9 nodes (lib, 2 book, 2 title, note, 3 texts) and 8 edges
		assertEquals(9, rects.getLength() + ovals.getLength());
		assertEquals(8, lines.getLength());
		HashSet centres = new HashSet();
		int plain = 0;
		for (int i = 0; i < rects.getLength(); i++) {
			Element r = (Element) rects.item(i);
			centres.add((num(r, "x") + num(r, "width") / 2) + "," + (num(r, "y") + num(r, "height") / 2));
			plain += r.hasAttribute("rx") ? 0 : 1;
		}
		for (int i = 0; i < ovals.getLength(); i++)
			centres.add(((Element) ovals.item(i)).getAttribute("cx") + "," + ((Element) ovals.item(i)).getAttribute("cy"));
		assertEquals(9, centres.size());
		// every edge runs between the centres of two shapes
		for (int i = 0; i < lines.getLength(); i++) {
			Element l = (Element) lines.item(i);
			assertTrue(centres.contains(l.getAttribute("x1") + "," + l.getAttribute("y1")));
			assertTrue(centres.contains(l.getAttribute("x2") + "," + l.getAttribute("y2")));
		}
		assertEquals(2, plain);
		assertTrue(doc.getDocumentElement().getTextContent().indexOf("book b2") >= 0);

		before = TestApp.messages.size();
		File jpg = new File("svgtest.jpg").getAbsoluteFile();
		act(v, "Save as JPEG");
		approve(jpg);
		assertTrue(answered(before).startsWith("The image was saved successfully"));
		BufferedImage img = ImageIO.read(jpg);
		assertEquals(doc.getDocumentElement().getAttribute("width") + "x" + doc.getDocumentElement().getAttribute("height"),
				img.getWidth() + "x" + img.getHeight());
		act(v, "Close");
		idle();
	}
}
