/*
 * Builds the main window's menu bar. Almost every item goes through setUp, which makes the label
 * its action command, sends it to the ClarkEditor parent and takes its accelerator from the
 * shortcut manager when there is one. The recent-file submenus are rebuilt from the SYSINFO lists
 * each time the File menu opens. Two subscribed event topics keep the Documents menu in step with
 * the open documents, with docItems mapping each document key to its checkbox item. A memory gauge
 * driven by a one-second Swing timer can be added to and removed from the right end of the bar.
 */
package clark.editor;

import clark.api.ExternalConnection;
import clark.events.ClarkEvent;
import clark.events.TopicSubscriber;
import clark.internalFiles.DocumentUtils;
import clark.trale.TraleHandler;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The menu bar of the main window. Every item's label is the command that
 * MenuCommandHandler.handleMenuCommand performs; the type hierarchy items go to TraleHandler.
 * It also keeps the list of open documents ("**" + name), the recent files ("recent:I:" +
 * path, "recent:O:" + name) and the memory monitor.
 */
public class MenuBar extends JMenuBar implements TopicSubscriber {

	/**
	 * Public and static so these two view options can be reached without this instance; both are
	 * created disabled.
	 */
	public static JCheckBoxMenuItem simpleTags;
	public static JCheckBoxMenuItem showAttributes;

	/** The memory gauge at the right end of the bar, null while the monitor is off. */
	public JProgressBar memoryMonitor = null;

	private ClarkEditor parent;
	private Timer monitorTimer;
	private Component monitorGlue;
	/**
	 * windowMenu is the Documents menu; document items are appended after its fixed part.
	 */
	private JMenu windowMenu, recentImported, recentOpened;
	/** document key -> its item in the window menu */
	private Hashtable docItems = new Hashtable();

	public MenuBar(ClarkEditor parent) {
		this.parent = parent;

		JMenu file = menu("File");
		items(file, new String[] {"New", "Open", "Save", "Close", "Close All", "Delete",
			"Document Manager", null, "Import XML", "Import Text", "Import RTF", "Import from URL",
			"ReImport", "Multi-Import", null, "Export XML", "Export Text", "Export Options",
			"Multi-Export", null});
		recentImported = new JMenu("Recent Imported");
		recentOpened = new JMenu("Recent Opened");
		file.add(recentImported);
		file.add(recentOpened);
		file.addSeparator();
		item(file, "Exit");
		// The recent lists are read each time the File menu opens, so the submenus show the
		// current lists rather than those at start-up.
		file.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				fillRecent(recentImported, ClarkEditor.SYSINFO.getRecentImported(), "recent:I:");
				fillRecent(recentOpened, ClarkEditor.SYSINFO.getRecentOpened(), "recent:O:");
			}
			public void menuDeselected(MenuEvent e) {
			}
			public void menuCanceled(MenuEvent e) {
			}
		});

		JMenu edit = menu("Edit");
		items(edit, new String[] {"Undo", null, "Search", "Next", "Previous", null, "Text Replace"});

		JMenu view = menu("View");
		check(view, "Text Area", ClarkEditor.SYSINFO.isShowingTextArea());
		check(view, "Toolbar", true);
		check(view, "Scrollbar", true);
		check(view, "Navi Toolbar", ClarkEditor.SYSINFO.isNaviVisible());
		check(view, "Show Current Node Path", true);
		check(view, "XPath Debugger", ClarkEditor.SYSINFO.isXPathDebuggerEnabled());
		view.addSeparator();
		simpleTags = check(view, "Simple Tags", false);
		simpleTags.setEnabled(false);
		showAttributes = check(view, "Show Attributes In Area", ClarkEditor.SYSINFO.isShowingAttributes());
		showAttributes.setEnabled(false);
		items(view, new String[] {null, "New View", null, "Edit Text Layout", "Edit Current Text Layout",
			"Save Current Layout for DTD", "Reload DTD Text Layout", "Edit Tree Layout", null,
			"Graphical Tree Layout", "Graphical Tree View"});

		JMenu dtd = menu("DTD");
		items(dtd, new String[] {"Compile DTD", "Renew DTD", "Export DTD", "Remove DTD", null,
			"View DTD", "Create New DTD", "Edit DTD", null, "Change DTD", "Change DOCTYPE", null,
			"Validate", "Add Default Attributes", "Remove Default Attributes"});

		JMenu tools = menu("Tools");
		items(tools, new String[] {"Tokenizers", "Filters", "Element Features", "Attribute Features",
			null, "Grammar Manager", "Grammar Groups", "Apply Grammar", null});
		JMenu sub = new JMenu("Constraints");
		items(sub, new String[] {"Apply Regular Expression Constraints",
			"Edit Regular Expression Constraints", "Number Constraints", "Edit Value Constraints",
			"Apply Value Constraints", "Apply All Children"});
		tools.add(sub);
		sub = new JMenu("XPath Tools");
		items(sub, new String[] {"XPath Remove", "XPath Rename", "XPath Insert Parent",
			"XPath Insert Attribute", "XPath Insert Child", "XPath Insert Sibling",
			"XPath Transformations", null, "MultiQuery Tool", "MultiQueryEx Tool"});
		tools.add(sub);
		sub = new JMenu("XSLT");
		items(sub, new String[] {"Apply XSLT", "XSLT Manager", "Validate XSLT"});
		tools.add(sub);
		items(tools, new String[] {null, "Sort", "Keys", "XPath Macros", null, "Extract",
			"Concordance", "Table View", "Statistics", "Nodes Info", null, "Load Index Data",
			"Document Index"});
		// The NNetwork item exists only when ClarkEditor.useNeuralNetwork is set while the bar is
		// built.
		if (ClarkEditor.useNeuralNetwork)
			item(tools, "NNetwork");
		tools.addSeparator();
		// This item has its own listener and skips setUp, so it gets no accelerator and
		// updateAccelerators leaves it alone.
		JMenuItem external = new JMenuItem("External Connection");
		external.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ExternalConnection.connection = new ExternalConnection();
				ExternalConnection.connection.show();
			}
		});
		tools.add(external);

		JMenu trale = menu("Type Hierarchy");
		String[] traleCommands = {"Connect", "Compile Type Hierarchy", "Import Type Hierarchy", null,
			"Intersect Structures", "Suspend Intersection", "Complete Structure",
			"Save Current Structure Set", "Project on Structure"};
		for (int i = 0; i < traleCommands.length; i++) {
			if (traleCommands[i] == null) {
				trale.addSeparator();
				continue;
			}
			JMenuItem it = new JMenuItem(traleCommands[i]);
			// The type hierarchy items go to the TraleHandler instead of the parent, so they get
			// no accelerator here and updateAccelerators skips them.
			it.addActionListener(TraleHandler.getHandler());
			trale.add(it);
		}

		JMenu options = menu("Options");
		items(options, new String[] {"Visuals", "Look & Feel", "Fonts", "Keyboard", "Keyboard Switch",
			null, "Shortcuts", "Export Definitions", "Import Definitions", null,
			"Encoding Correction", "Entity Converters"});
		check(options, "Add Default Attributes On Loading", ClarkEditor.SYSINFO.isSettingDefaults());
		options.addSeparator();
		check(options, "Disable Validation", !ClarkEditor.SYSINFO.isValidating());
		check(options, "Check DTDs at Start-up", ClarkEditor.SYSINFO.performDTDReadCheck());
		check(options, "Compile System DTDs at Start-up", ClarkEditor.SYSINFO.performDTDMissingCheck());
		options.addSeparator();
		check(options, "Show Memory Monitor", ClarkEditor.SYSINFO.isShowingMemoryMonitor());
		items(options, new String[] {"Memory Status", "Run CG"});

		JMenu sync = menu("Synchronize");
		items(sync, new String[] {"Synchronize Documents", "Synchronize with ...", "Sync Rules"});

		windowMenu = menu("Documents");
		items(windowMenu, new String[] {"Switch to Document", null});

		JMenu help = menu("Help");
		items(help, new String[] {"Reference", "About"});

		// These two subscriptions drive topicOnMessage, which keeps the document items.
		ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.XMLFRAME_ACTIVATED, this, null);
		ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.LAST_FRAME_FOR_DOCUMENT_CLOSED, this, null);
	}

	private JMenu menu(String label) {
		JMenu m = new JMenu(label);
		add(m);
		return m;
	}

	/** Adds items for the labels; null stands for a separator. */
	private void items(JMenu m, String[] labels) {
		for (int i = 0; i < labels.length; i++)
			if (labels[i] == null)
				m.addSeparator();
			else
				item(m, labels[i]);
	}

	private JMenuItem item(JMenu m, String label) {
		return setUp(m, new JMenuItem(label));
	}

	private JCheckBoxMenuItem check(JMenu m, String label, boolean selected) {
		return (JCheckBoxMenuItem) setUp(m, new JCheckBoxMenuItem(label, selected));
	}

	private JMenuItem setUp(JMenu m, JMenuItem it) {
		// The label doubles as the command, so renaming an item changes both the command sent to
		// handleMenuCommand and the shortcut looked up for it.
		it.setActionCommand(it.getText());
		it.addActionListener(parent);
		// Without a shortcut manager the items are built with no accelerators; updateAccelerators
		// can set them later.
		if (ClarkEditor.shortcutManager != null)
			it.setAccelerator(ClarkEditor.shortcutManager.getKeyStroke(it.getText()));
		m.add(it);
		return it;
	}

	/**
	 * Each call clears and refills m. Each item's command is the prefix plus the entry, as in
	 * "recent:O:" + name, and the submenu is disabled when the list is empty.
	 */
	private void fillRecent(JMenu m, Vector names, String prefix) {
		m.removeAll();
		for (int i = 0; i < names.size(); i++) {
			JMenuItem it = new JMenuItem((String) names.get(i));
			it.setActionCommand(prefix + names.get(i));
			it.addActionListener(parent);
			m.add(it);
		}
		m.setEnabled(names.size() > 0);
	}

	/** Gives every command item the accelerator of the table (command -> KeyStroke), or none. */
	public void updateAccelerators(Hashtable accelerators) {
		// Walks every top-level menu and, recursively, its submenus.
		for (int i = 0; i < getMenuCount(); i++)
			updateAccelerators(getMenu(i), accelerators);
	}

	private void updateAccelerators(JMenu m, Hashtable accelerators) {
		for (int i = 0; i < m.getItemCount(); i++) {
			JMenuItem it = m.getItem(i);
			// Only items whose first listener is the parent are touched, which leaves out the type
			// hierarchy and External Connection items. A command missing from the table gets a
			// null accelerator, which clears the old one. Separators come back from getItem as
			// null and are skipped.
			if (it instanceof JMenu)
				updateAccelerators((JMenu) it, accelerators);
			else if (it != null && it.getActionListeners().length > 0 && it.getActionListeners()[0] == parent)
				it.setAccelerator((KeyStroke) accelerators.get(it.getActionCommand()));
		}
	}

	/** The item of the renamed document takes the new name (both "[corpus] name"). */
	public void renameDoc(String oldName, String newName) {
		// Every item whose command matches the old name is renamed, its text and command together.
		for (Enumeration en = docItems.elements(); en.hasMoreElements();) {
			JMenuItem it = (JMenuItem) en.nextElement();
			if (it.getActionCommand().equals("**" + oldName)) {
				it.setText(newName);
				it.setActionCommand("**" + newName);
			}
		}
	}

	/**
	 * 2018: a document became the current one; it gets an item if it has none and is checked.
	 * 2019: the last view of a document was closed; its item goes.
	 */
	public void topicOnMessage(ClarkEvent event) {
		// The closing event names the document by its "DOCID" data; a document without an item is
		// ignored.
		if (event.getType() == ClarkEvent.LAST_FRAME_FOR_DOCUMENT_CLOSED) {
			JMenuItem it = (JMenuItem) docItems.remove(event.dataGet("DOCID"));
			if (it != null)
				windowMenu.remove(it);
			return;
		}
		Long doc = event.getOwner();
		// Events with no owner, or for a document unknown to MEMORY, are ignored.
		if (doc == null || ClarkEditor.MEMORY.getDocumentInfo(doc) == null)
			return;
		// A document gets its item once; later activations only change which item is checked.
		if (!docItems.containsKey(doc)) {
			String name = DocumentUtils.unifyCorpusAndDoc(ClarkEditor.MEMORY.getDocumentCorpusName(doc),
				ClarkEditor.MEMORY.getDocumentDescription(doc));
			JCheckBoxMenuItem it = new JCheckBoxMenuItem(name);
			it.setActionCommand("**" + name);
			it.addActionListener(parent);
			docItems.put(doc, it);
			windowMenu.add(it);
		}
		// Exactly one item ends up checked: the one of the activated document.
		for (Enumeration en = docItems.keys(); en.hasMoreElements();) {
			Long key = (Long) en.nextElement();
			((JMenuItem) docItems.get(key)).setSelected(key.equals(doc));
		}
	}

	/** Shows the used and the total memory at the right end of the bar, once a second. */
	public void startMemoryMonitor() {
		// A second start while the gauge is shown does nothing.
		if (memoryMonitor != null)
			return;
		memoryMonitor = new JProgressBar();
		memoryMonitor.setStringPainted(true);
		// The widest expected text is set before measuring, so the preferred size, fixed as the
		// maximum, leaves room for later readings and keeps the gauge from stretching.
		memoryMonitor.setString("9999M of 9999M");
		memoryMonitor.setMaximumSize(memoryMonitor.getPreferredSize());
		// The glue takes up the free width and pushes the gauge to the right end.
		monitorGlue = Box.createHorizontalGlue();
		add(monitorGlue);
		add(memoryMonitor);
		monitorTimer = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A tick that arrives after stopMemoryMonitor has cleared the field does nothing.
				if (memoryMonitor == null)
					return;
				Runtime rt = Runtime.getRuntime();
				long total = rt.totalMemory(), used = total - rt.freeMemory();
				// The bar counts in KB so the values fit an int, while the text shows MB: a total
				// of 268,435,456 bytes gives a maximum of 262144 and "256M".
				memoryMonitor.setMaximum((int) (total >> 10));
				memoryMonitor.setValue((int) (used >> 10));
				memoryMonitor.setString((used >> 20) + "M of " + (total >> 20) + "M");
			}
		});
		// With no initial delay the first reading appears at once rather than after a second.
		monitorTimer.setInitialDelay(0);
		monitorTimer.start();
		revalidate();
		repaint();
	}

	public void stopMemoryMonitor() {
		if (memoryMonitor == null)
			return;
		monitorTimer.stop();
		remove(memoryMonitor);
		// The glue is removed with the gauge, so a later start does not leave two glues in the
		// bar.
		remove(monitorGlue);
		// A null field marks the monitor as off for both startMemoryMonitor and the timer tick.
		memoryMonitor = null;
		revalidate();
		repaint();
	}
}
