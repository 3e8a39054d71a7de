/*
 * Builds the editor's main toolbar and handles the commands it keeps for itself. The constructor
 * adds icon buttons for file, validation and layout commands, whose clicks go straight to the
 * parent editor's listener. The attribute toggle, XPath field, history, search and keyboard
 * buttons report to this object's actionPerformed. The XPath field is filled three ways:
 * topicOnMessage shows the selected tree node's XPath, the modal history dialog copies a picked
 * entry through valueChanged, and updateSearch sets it directly. A search stores the field text in
 * the shared XPath history before running the node search, so the history dialog lists it the next
 * time it opens.
 */
package clark.editor;

import clark.editor.KeyboardManager.KBDButtonListener;
import clark.editor.XMLTree.XMLTree;
import clark.events.ClarkEvent;
import clark.events.TopicSubscriber;
import clark.statistics.NodeInfo;
import clark.w3c.dom.Node;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Class ToolBarM 决定CLARK的客户区外观
 */
public class ToolBarM extends JToolBar implements TopicSubscriber, ActionListener,
                                                  ListSelectionListener {
	/**
	 * Public statics so other classes can reach these buttons; actionPerformed keeps simpleTags
	 * and showAttributes in step with the same-named MenuBar items.
	 */
	public static JButton auxKeys;
	public static JButton simpleTags;
	public static JToggleButton showAttributes;
	/**
	 * Lists the XPath history each time the history dialog is opened through the pop button.
	 */
	private JList list;
	/**
	 * XPath entry field; pressing Enter in it fires actionPerformed with the field as source,
	 * which starts a search.
	 */
	ClarkTextField field;
	private JDialog win;
	/**
	 * Icon edge length. Every icon button is sized size - 1 square, so 33 pixels, or 25 on a
	 * 640-wide screen. It is also the vertical offset of the history dialog.
	 */
	private int size = 34;
	/**
	 * Only read and written through getShowPath and setShowPath here.
	 */
	private boolean showPath = true;
	private NaviBar naviBar;

	/**
	 * Must run before topicOnMessage receives an XMLFRAME_ACTIVATED event, which calls naviBar;
	 * each call replaces the previous bar.
	 */
	public JPanel makeNaviToolbar() {
		naviBar = new NaviBar();
		return naviBar;
	}

	public JPanel getNaviBar() {
		return naviBar;
	}

	/**
	 * ToolBarM constructor.
	 *
	 * @param parent parent Frame
	 */
	public ToolBarM(ClarkEditor parent) {
		super();
		setFloatable(false);

		// for 640*480, use small size icons

		if (Toolkit.getDefaultToolkit().getScreenSize().width == 640) size = 26;

		// Modal (third argument true), so showing it in actionPerformed blocks until valueChanged
		// disposes it or the user closes it.
		win = new JDialog(parent, "History", true);
		list = new JList();
		list.addListSelectionListener(this);
		win.getContentPane().add(new JScrollPane(list));

		JButton filesButton;

		filesButton = new JButton(ClarkEditor.jarLoader
			.loadPic("resources/pic/new.gif"));
		// Minimum and maximum are set to the same size so the toolbar's layout keeps the button
		// square instead of stretching it.
		filesButton.setMaximumSize(new Dimension(size - 1, size - 1));
		filesButton.setMinimumSize(new Dimension(size - 1, size - 1));
		filesButton.setActionCommand("New");
		filesButton.setToolTipText("Create Document");

		// 注册信息到parent窗口上, 消息由parent处理

		filesButton.addActionListener(parent);
		add(filesButton);

		// Open..

		filesButton = new JButton(ClarkEditor.jarLoader
			.loadPic("resources/pic/open.gif"));
		filesButton.setMaximumSize(new Dimension(size - 1, size - 1));
		filesButton.setMinimumSize(new Dimension(size - 1, size - 1));
		filesButton.setActionCommand("Open");
		filesButton.setToolTipText("Open Document");
		filesButton.addActionListener(parent);
		add(filesButton);

		// Save ..

		filesButton = new JButton(ClarkEditor.jarLoader
			.loadPic("resources/pic/save.gif"));
		filesButton.setMaximumSize(new Dimension(size - 1, size - 1));
		filesButton.setMinimumSize(new Dimension(size - 1, size - 1));
		filesButton.setActionCommand("Save");
		filesButton.setToolTipText("Save Document");
		filesButton.addActionListener(parent);
		add(filesButton);

		add(new JToolBar.Separator(new Dimension(10, 0)));

		// Import XML...

		filesButton = new JButton(ClarkEditor.jarLoader
			.loadPic("resources/pic/import1.gif"));
		filesButton.setMaximumSize(new Dimension(size - 1, size - 1));
		filesButton.setMinimumSize(new Dimension(size - 1, size - 1));
		filesButton.setActionCommand("Import XML");
		filesButton.setToolTipText("Import Document");
		filesButton.addActionListener(parent);
		add(filesButton);

		// Export XML ...

		filesButton = new JButton(ClarkEditor.jarLoader
			.loadPic("resources/pic/export1.gif"));
		filesButton.setMaximumSize(new Dimension(size - 1, size - 1));
		filesButton.setMinimumSize(new Dimension(size - 1, size - 1));
		filesButton.setActionCommand("Export XML");
		filesButton.setToolTipText("Export Document");
		filesButton.addActionListener(parent);
		add(filesButton);

		add(new JToolBar.Separator(new Dimension(10, 0)));

		// Validate..

		filesButton = new JButton(ClarkEditor.jarLoader
			.loadPic("resources/pic/validate.gif"));
		filesButton.setMaximumSize(new Dimension(size - 1, size - 1));
		filesButton.setMinimumSize(new Dimension(size - 1, size - 1));
		filesButton.setActionCommand("Validate");
		filesButton.setToolTipText("Validate Document");
		filesButton.addActionListener(parent);
		add(filesButton);

		// Simple Tags..

		simpleTags = new JButton(ClarkEditor.jarLoader
			.loadPic("resources/pic/valall.gif"));
		simpleTags.setMaximumSize(new Dimension(size - 1, size - 1));
		simpleTags.setMinimumSize(new Dimension(size - 1, size - 1));
		// This command goes to the parent listener, not to this class's "Simple Tags" branch.
		simpleTags.setActionCommand("Apply All Children");
		simpleTags.setToolTipText("Apply All Children Constarints");
		simpleTags.addActionListener(parent);
		// Starts disabled; other classes enable it through the public static field.
		simpleTags.setEnabled(false);
		add(simpleTags);

		// Edit Layout...

		JButton layoutButton = new JButton(ClarkEditor.jarLoader
			.loadPic("resources/pic/view.gif"));
		layoutButton.setMaximumSize(new Dimension(size - 1, size - 1));
		layoutButton.setMinimumSize(new Dimension(size - 1, size - 1));
		layoutButton.setActionCommand("Edit Current Text Layout");
		layoutButton.setToolTipText("Edit Current Text Layout");
		layoutButton.addActionListener(parent);
		add(layoutButton);

		// Show Attributes..

		showAttributes = new JToggleButton(ClarkEditor.jarLoader
			.loadPic("resources/pic/attr.gif"),
			ClarkEditor.SYSINFO.isShowingAttributes());
		showAttributes.setMaximumSize(new Dimension(size - 1, size - 1));
		showAttributes.setMinimumSize(new Dimension(size - 1, size - 1));
		showAttributes.setActionCommand("Show Attributes");
		showAttributes.setToolTipText("Show Attributes In Text Area");
		// Initial state comes from SYSINFO; clicks go to actionPerformed, which stores the new
		// state back in SYSINFO.
		showAttributes.addActionListener(this);
		showAttributes.setEnabled(false);
		add(showAttributes);

		add(new JToolBar.Separator(new Dimension(10, 0)));

		field = new ClarkTextField();
		field.enableXPathAware(true);
		// The large preferred width lets the field take the toolbar's spare horizontal space.
		field.setPreferredSize(new Dimension(1000, 22));
		field.addActionListener(this);
		add(field);

		add(new JToolBar.Separator(new Dimension(3, 0)));

		JButton popButton;

		popButton = new JButton(ClarkEditor.jarLoader
			.loadPic("resources/pic/pop.gif"));
		popButton.setMaximumSize(new Dimension(size - 1, size - 1));
		popButton.setMinimumSize(new Dimension(size - 1, size - 1));
		// Pop, search and the keyboard button report here, while Next and Previous go to the
		// parent.
		popButton.setActionCommand("pop");
		popButton.setToolTipText("History");
		popButton.addActionListener(this);
		add(popButton);

		add(new JToolBar.Separator(new Dimension(10, 0)));

		popButton = new JButton(ClarkEditor.jarLoader
			.loadPic("resources/pic/search.gif"));
		popButton.setMaximumSize(new Dimension(size - 1, size - 1));
		popButton.setMinimumSize(new Dimension(size - 1, size - 1));
		popButton.setActionCommand("search");
		popButton.setToolTipText("Search");
		popButton.addActionListener(this);
		add(popButton);

		popButton = new JButton(ClarkEditor.jarLoader
			.loadPic("resources/pic/next.gif"));
		popButton.setMaximumSize(new Dimension(size - 1, size - 1));
		popButton.setMinimumSize(new Dimension(size - 1, size - 1));
		popButton.setActionCommand("Next");
		popButton.setToolTipText("Next");
		popButton.addActionListener(parent);
		add(popButton);

		popButton = new JButton(ClarkEditor.jarLoader
			.loadPic("resources/pic/previous.gif"));
		popButton.setMaximumSize(new Dimension(size - 1, size - 1));
		popButton.setMinimumSize(new Dimension(size - 1, size - 1));
		popButton.setActionCommand("Previous");
		popButton.setToolTipText("Previous");
		popButton.addActionListener(parent);
		add(popButton);

		// Latin / Auxiliary Keyboard...

		add(new JToolBar.Separator(new Dimension(10, 0)));
		// No action command is set, so Swing uses the button text; actionPerformed switches the
		// text between Lat and Aux and dispatches on it.
		auxKeys = new JButton("Lat");
		auxKeys.setFont(new Font("Monospaced", Font.PLAIN, 15));
		auxKeys.setBackground(Color.green);
		auxKeys.setToolTipText("ASCII / Auxiliary Keyboard");
		auxKeys.addActionListener(this);
		// Added alongside the action listener that switches the Lat/Aux mode.
		auxKeys.addMouseListener(new KBDButtonListener());
		add(auxKeys);

		add(new JToolBar.Separator(new Dimension(10, 0)));
	}

	public boolean getShowPath() {
		return showPath;
	}

	public void setShowPath(boolean b) {
		showPath = b;
	}

	/**
	 * Method topicOnMessage.
	 *
	 * @param evt Event
	 */
	public void topicOnMessage(ClarkEvent evt) {
		// A null event skips the history update but still refreshes the XPath box below.
		if (evt != null) {
			if (evt.getType() == ClarkEvent.XMLFRAME_ACTIVATED) {
				naviBar.updateHistory(ClarkEditor.MEMORY.getCurrent());
			}
		}

		// update XPath Box according to the node in active tree

		XMLTree tree = ClarkEditor.clarkFrame.treeDesktop.getActiveTree();
		// With no active tree or no selection the XPath box keeps its old text.
		if (tree == null) return;
		TreePath tc = tree.getSelectionModel().getSelectionPath();
		if (tc == null) return;
		// The last path component is the selected DOM node; its XPath is shown through the frame
		// rather than written into field here.
		Node currentNode = (Node) tc.getLastPathComponent();
		String XPathExpr = NodeInfo.evalXPathExpr(currentNode);

		ClarkEditor.clarkFrame.setXPathExpr(XPathExpr);
	}

	public void valueChanged(ListSelectionEvent e) {
		// Ignores events that carry no selected value.
		if (list.getSelectedValue() == null) return;
		field.setText((String) list.getSelectedValue());
		// Disposing the dialog ends the blocking setVisible call in actionPerformed.
		win.dispose();
	}

	public void updateSearch(String s) {
		field.setText(s);
	}

	/**
	 * Method actionPerformed.
	 *
	 * @param event ActionEvent
	 */
	public void actionPerformed(ActionEvent event) {
		// Reads the mode from simpleTags and copies it to the menu item. With simple tags on,
		// attributes are forced off and both attribute toggles are disabled; otherwise they show
		// the active document's own setting. The document view is refreshed last.
		if (event.getActionCommand().equals("Simple Tags")) {
			boolean status;
			status = simpleTags.isSelected();
			MenuBar.simpleTags.setSelected(status);
			boolean drawAttributes;
			if (status) {
				drawAttributes = false;
			}
			else drawAttributes = ClarkEditor.clarkFrame.getActiveTextArea().m_document
				.isDrawingAttributes();
			showAttributes.setSelected(drawAttributes);
			MenuBar.showAttributes.setSelected(drawAttributes);
			showAttributes.setEnabled(!status);
			MenuBar.showAttributes.setEnabled(!status);
			ClarkEditor.clarkFrame.getActiveTextArea().m_document
				.setSimpleTags(status);
			ClarkEditor.clarkFrame.getActiveTextArea().m_document.refreshView();
			return;
		}

		// Keeps the toolbar toggle, menu item, saved setting and active document in step, then
		// redraws.
		if (event.getActionCommand().equals("Show Attributes")) {
			boolean status;
			status = showAttributes.isSelected();
			MenuBar.showAttributes.setSelected(status);
			ClarkEditor.SYSINFO.setShowingAttributes(status);
			ClarkEditor.clarkFrame.getActiveTextArea().m_document
				.setDrawingAttributes(status);
			ClarkEditor.clarkFrame.getActiveTextArea().m_document.refreshView();
			return;
		}

		if (event.getActionCommand().equals("pop")) {
			if (win.isVisible()) {
				win.dispose();
			}
			else {
				// Reloads the history on every opening. The dialog is as wide as the field and
				// placed size pixels below the field's top, e.g. 34 pixels at the default size.
				list.setListData(ClarkEditor.SYSINFO.getXPathHistory());
				win.setSize(new Dimension(field.getWidth(), 200));
				win.setLocation(new Point(field.getLocationOnScreen().x,
					field.getLocationOnScreen().y + size));
				win.setVisible(true);
			}
			return;
		}

		// Lat means ASCII mode is on. Clicking switches to the auxiliary keyboard and relabels the
		// button, so the next click arrives as Aux.
		if (event.getActionCommand().equals("Lat")) {
			ClarkEditor.auxKeyboardInUse = true;
			Toolkit.getDefaultToolkit().beep();
			auxKeys.setText("Aux");
			auxKeys.setBackground(Color.red);
			return;
		}

		if (event.getActionCommand().equals("Aux")) {
			ClarkEditor.auxKeyboardInUse = false;
			Toolkit.getDefaultToolkit().beep();
			auxKeys.setText("Lat");
			auxKeys.setBackground(Color.green);
			return;
		}

		// ignore if other event

		if (!(event.getSource() instanceof ClarkTextField) &&
			!event.getActionCommand().equals("search")) return;
		// Only Enter in the field or the search button reach here. ensureHasCurrent must succeed,
		// and blank or whitespace-only text is neither searched nor stored.
		MenuCommandHandler commandHandler = ClarkEditor.clarkFrame.commandHandler;
		if (!MenuCommandHandler.ensureHasCurrent()) return;
		String s = field.getText();
		if (s.trim().equals("")) return;

		// 保存xpath字串

		ClarkEditor.SYSINFO.updateXPathHistory(s);
		// The history is updated before the search runs, so the text is recorded whatever the
		// search finds.
		SearchDialog.searchNode(s, false);
	}
}
