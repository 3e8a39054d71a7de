/*
 * Provides a Swing toolbar that steps back and forth through recorded evaluation results of an
 * XPath expression. loadData rebuilds the expression text as a list of DebugState chunks and
 * points each chunk's node at this panel. record appends a result, its matching chunk and its
 * context node to three parallel lists. The step buttons move INDEX over those lists, and
 * markChunk shows the chosen entry: the expression text is split into three labels with the
 * current chunk in red, and the result nodes are selected in the active tree. loadData and
 * resetDebugger clear the lists and refresh the previously highlighted context node.
 */
package clark.xpath.debugger;

import clark.common.DOMUtils;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTree;
import clark.w3c.dom.Node;
import clark.xpath.GeneralNode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class XPathDebugger extends JPanel implements ActionListener {
	/**
	 * DebugState chunks in text order as filled by restoreText; findState searches this list by
	 * node reference.
	 */
	Vector chunks;
	String xpath;
	GeneralNode gn;
	/**
	 * Document the loaded data belongs to; actionPerformed ignores clicks while another document
	 * is current, and resetDebugger acts only for this id.
	 */
	Long docIndex;
	/**
	 * Step granularity: DETAILED moves one record, FAST skips records nested deeper than the
	 * current one, and FASTER also leaves the current depth.
	 */
	private static final short DETAILED = 0;
	private static final short FAST = 1;
	private static final short FASTER = 2;
	/**
	 * Context node of the entry shown last; its tree row is refreshed before another entry is
	 * shown or data is cleared.
	 */
	public Node contextNode = null;

	/**
	 * Three parallel lists: for entry i, [0] holds the result, [1] the DebugState chunk and [2]
	 * the context node; record appends to all three, so they keep the same length.
	 */
	LinkedList[] allData;
	/**
	 * Index of the entry on display; -1 after loadData, so the first forward step shows entry 0.
	 */
	int INDEX;

	/**
	 * Holds the text before the current chunk, the chunk itself (red) and the text after it.
	 */
	private JLabel[] monitorXPath;
	private JButton nextBut; // ">"
	private JButton prevBut; // "<"
	private JButton nnextBut; // ">>"
	private JButton pprevBut; // "<<"
	private JButton nnnextBut; // ">>>"
	private JButton ppprevBut; // "<<<"

	/**
	 * The step buttons start disabled and loadData enables the forward ones; Reset is always
	 * enabled.
	 */
	public XPathDebugger() {

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		add(new JLabel(" Normal form: "));

		JPanel formPanel = new JPanel();

		monitorXPath = new JLabel[3];
		monitorXPath[0] = new JLabel("");
		formPanel.add(monitorXPath[0]);
		monitorXPath[0].setForeground(Color.black);

		monitorXPath[1] = new JLabel("");
		formPanel.add(monitorXPath[1]);
		monitorXPath[1].setForeground(Color.red);

		monitorXPath[2] = new JLabel("");
		formPanel.add(monitorXPath[2]);
		monitorXPath[2].setForeground(Color.black);

		formPanel.setBorder(new EmptyBorder(0, 0, 0, 0));

		JScrollPane sp = new JScrollPane(formPanel);
		sp.setMinimumSize(new Dimension(500, 25));
		sp.setMaximumSize(new Dimension(1500, 30));
		add(sp);
		add(new JLabel(" "));

		ppprevBut = new JButton(ClarkEditor.jarLoader
				.loadPic("resources/pic/isect/llleft.gif"));
		ppprevBut.setActionCommand("BBBack");
		ppprevBut.setToolTipText("Jump Back Current Contexts");
		ppprevBut.setMargin(new Insets(0, 0, 0, 0));
		ppprevBut.addActionListener(this);
		ppprevBut.setEnabled(false);
		add(ppprevBut);

		pprevBut = new JButton(ClarkEditor.jarLoader
				.loadPic("resources/pic/isect/lleft.gif"));
		pprevBut.setActionCommand("BBack");
		pprevBut.setToolTipText("An Expression Back");
		pprevBut.setMargin(new Insets(0, 0, 0, 0));
		pprevBut.addActionListener(this);
		pprevBut.setEnabled(false);
		add(pprevBut);

		prevBut = new JButton(ClarkEditor.jarLoader
				.loadPic("resources/pic/isect/left.gif"));
		prevBut.setActionCommand("Back");
		prevBut.setToolTipText("Single Step Back");
		prevBut.setMargin(new Insets(0, 0, 0, 0));
		prevBut.addActionListener(this);
		prevBut.setEnabled(false);
		add(prevBut);

		add(new JLabel("  "));

		JButton resBut = new JButton(ClarkEditor.jarLoader
				.loadPic("resources/pic/isect/reset.gif"));
		resBut.setActionCommand("Reset");
		resBut.setToolTipText("Reset Debugger Data");
		resBut.addActionListener(this);
		resBut.setMargin(new Insets(0, 0, 0, 0));
		add(resBut);

		add(new JLabel("  "));

		nextBut = new JButton(ClarkEditor.jarLoader
				.loadPic("resources/pic/isect/right.gif"));
		nextBut.setActionCommand("Next");
		nextBut.setToolTipText("Single Step Ahead");
		nextBut.setMargin(new Insets(0, 0, 0, 0));
		nextBut.addActionListener(this);
		nextBut.setEnabled(false);
		add(nextBut);

		nnextBut = new JButton(ClarkEditor.jarLoader
				.loadPic("resources/pic/isect/rright.gif"));
		nnextBut.setActionCommand("NNext");
		nnextBut.setToolTipText("An Expression Ahead");
		nnextBut.setMargin(new Insets(0, 0, 0, 0));
		nnextBut.addActionListener(this);
		nnextBut.setEnabled(false);
		add(nnextBut);

		nnnextBut = new JButton(ClarkEditor.jarLoader
				.loadPic("resources/pic/isect/rrright.gif"));
		nnnextBut.setActionCommand("NNNext");
		nnnextBut.setToolTipText("Jump Over Current Contexts");
		nnnextBut.setMargin(new Insets(0, 0, 0, 0));
		nnnextBut.addActionListener(this);
		nnnextBut.setEnabled(false);
		add(nnnextBut);

		add(new JLabel(" "));

	}

	/**
	 * The old highlight must be refreshed with the previous docIndex before that field is
	 * overwritten, because that refresh targets the tree of the old document.
	 */
	public void loadData(GeneralNode xpathRep, Long docIndex) {
		// Undo the highlight left in the previously debugged document
		if (this.docIndex != null)
			if (contextNode != null)
				this.resetContextSelection(contextNode, this.docIndex);
		contextNode = null;
		this.docIndex = docIndex;
		// Then store data
		if (allData == null) {
			allData = new LinkedList[3];
			allData[0] = new LinkedList();
			allData[1] = new LinkedList();
			allData[2] = new LinkedList();
		} else {
			allData[0].clear();
			allData[1].clear();
			allData[2].clear();
		}
		chunks = new Vector();
		StringBuffer sb = new StringBuffer();
		// The chunk offsets point into this same rebuilt string, which markChunk later splits.
		xpathRep.restoreText(chunks, sb, 0);
		xpath = sb.toString();
		monitorXPath[0].setText(xpath);
		monitorXPath[1].setText("");
		monitorXPath[2].setText("");
		for (int i = 0; i < chunks.size(); i++) {
			DebugState ds = (DebugState) chunks.get(i);
			ds.ref.debugger = this;
		}

		// INDEX starts at -1, before the first entry, so only forward steps make sense.
		prevBut.setEnabled(false);
		pprevBut.setEnabled(false);
		ppprevBut.setEnabled(false);
		nextBut.setEnabled(true);
		nnextBut.setEnabled(true);
		nnnextBut.setEnabled(true);
		INDEX = -1;
		ClarkEditor.clarkFrame.setXPathExpr(
				"XPath Debugger activated. Use the buttons on the right to navigate ...",
				Color.blue, false);
	}

	/**
	 * Returns without effect if nothing has been loaded, if the id differs from the loaded
	 * document (compared with equals), or if chunks is null. Otherwise it drops all entries and
	 * labels and disables every step button.
	 */
	public void resetDebugger(Long docIndex) {
		if (this.docIndex == null)
			return;
		if (!this.docIndex.equals(docIndex))
			return;
		if (chunks == null) {
			return;
		}
		// With no id given, the active tree's model is refreshed.
		if (contextNode != null)
			this.resetContextSelection(contextNode);
		chunks.clear();
		gn = null;
		allData[0].clear();
		allData[1].clear();
		allData[2].clear();
		monitorXPath[0].setText("");
		monitorXPath[1].setText("");
		monitorXPath[2].setText("");
		nextBut.setEnabled(false);
		prevBut.setEnabled(false);
		nnextBut.setEnabled(false);
		pprevBut.setEnabled(false);
		nnnextBut.setEnabled(false);
		ppprevBut.setEnabled(false);
		contextNode = null;
	}

	/**
	 * Locates the correct chunk by xpath node reference
	 */
	private DebugState findState(GeneralNode gn, int occurrence) {
		for (int i = 0; i < chunks.size(); i++)

			if (((DebugState) chunks.get(i)).ref == gn) {
				if (occurrence == 0)
					return (DebugState) chunks.get(i);
				else
					occurrence--;
			}
		return null;
	}

	public void record(Object data, GeneralNode gn, Node context) {
		record(data, gn, context, 0);
	}

	public void record(Object data, GeneralNode gn, Node context,
			int occurrence) {
		// Copying the list keeps this entry unchanged if the caller keeps modifying its own list.
		if (data instanceof LinkedList)
			data = new LinkedList((LinkedList) data);
		allData[0].add(data);
		allData[1].add(findState(gn, occurrence));
		allData[2].add(context);
	}

	/**
	 * With xpath "a/b/c", start 2 and end 3, the labels read "a/", "b" (red) and "/c".
	 */
	private void markChunk(int i) {
		DebugState ds = (DebugState) allData[1].get(i);
		monitorXPath[0].setText(xpath.substring(0, ds.start));
		monitorXPath[1].setText(xpath.substring(ds.start, ds.end));
		monitorXPath[2].setText(xpath.substring(ds.end));
		setTableData(allData[0].get(i), (Node) allData[2].get(i));
	}

	/**
	 * Clears the back-reference on every chunk node; chunks must already exist from loadData.
	 */
	public void disengageDebugger() {
		for (int i = 0; i < chunks.size(); i++) {
			DebugState ds = (DebugState) chunks.get(i);
			ds.ref.debugger = null;
		}
	}

	public void actionPerformed(ActionEvent evt) {
		// Clicks are dropped unless the current document is the one the data was recorded for.
		if (ClarkEditor.MEMORY.getCurrent() != docIndex)
			return;
		if (evt.getActionCommand().equals("Next")) {
			showNextStep(DETAILED);
			return;
		}
		if (evt.getActionCommand().equals("Back")) {
			showPreviousStep(DETAILED);
			return;
		}
		if (evt.getActionCommand().equals("NNext")) {
			showNextStep(FAST);
			return;
		}
		if (evt.getActionCommand().equals("BBack")) {
			showPreviousStep(FAST);
			return;
		}
		if (evt.getActionCommand().equals("NNNext")) {
			showNextStep(FASTER);
			return;
		}
		if (evt.getActionCommand().equals("BBBack")) {
			showPreviousStep(FASTER);
			return;
		}
		if (evt.getActionCommand().equals("Reset")) {
			// The status line is cleared only when data was loaded at some point.
			if (chunks != null)
				ClarkEditor.clarkFrame.clearStatus();
			resetDebugger(docIndex);
			return;
		}
	}

	public void clearAll() {
		resetDebugger(docIndex);
	}

	private void resetContextSelection(Node n) {
		resetContextSelection(n, null);
	}

	/**
	 * Rebuilds the tree path from the node's DOM path and reports the node as the new value at
	 * that path, so the model updates that row. A null id uses the active model; otherwise the
	 * tree of that document is used.
	 */
	private void resetContextSelection(Node n, Long id) {
		TreePath tp = new TreePath(DOMUtils.getPath(n));
		Object reset = null;
		TreeModel tm;
		if (id == null)
			tm = ClarkEditor.clarkFrame.treeDesktop
					.getActiveModel();
		else
			tm = ClarkEditor.clarkFrame.treeDesktop.getTreeForDoc(id)
					.getModel();
		tm.valueForPathChanged(tp, n);
	}

	/**
	 * Refreshes the previous context node, then stores the new one and clears the tree selection.
	 * Node lists are selected in the tree; numbers and other values are only shown on the status
	 * line with the context.
	 */
	private void setTableData(Object obj, Node context) {
		if (contextNode != null)
			this.resetContextSelection(contextNode);
		contextNode = context;
		XMLTree activeTree = ClarkEditor.clarkFrame.treeDesktop.getActiveTree();
		activeTree.clearSelection();
		String s;
		if (obj instanceof LinkedList) {
			LinkedList ll = (LinkedList) obj;
			s = "" + ll.size() + " node(s)";
			// At most the first 20 result nodes are selected, even when the list is longer.
			TreePath tp[] = new TreePath[Math.min(ll.size(), 20)];
			for (int i = 0; i < tp.length; i++) {
				tp[i] = new TreePath(DOMUtils.getPath((Node) ll.get(i)));
			}
			activeTree.setSelectionPaths(tp);
			// tp[0] exists only when the list is non-empty; an empty result just shows "0
			// node(s)".
			if (ll.size() > 0) {
				activeTree.enableScrollCorrection();
				activeTree.scrollPathToVisible(tp[0]);
			}
		} else if (obj instanceof Double) {
			Double doub = (Double) obj;
			// Whole numbers lose their fraction: 3.0 shows as "3", and 2.5 stays "2.5".
			if (doub.intValue() == doub.doubleValue())
				s = "" + doub.intValue();
			else
				s = doub.toString();
		} else
			s = obj.toString();
		ClarkEditor.clarkFrame.setXPathExpr("XPath Debugger: " + s
				+ "  (context: " + context + ")", Color.blue, false);
	}

	private void showNextStep(short speed) {
		if (allData[0].size() == 0)
			return;

		// No move is made from the last entry: with 5 entries, INDEX 4 is greater than 3.
		if (INDEX > allData[0].size() - 2)
			return;

		if (speed != DETAILED)
			ClarkEditor.clarkFrame.setStatus("Calculating next step", true);

		switch (speed) {
		case DETAILED:
			INDEX++;
			break;

		case FAST:
			INDEX = findNextStep(INDEX, false);
			break;

		case FASTER:
			INDEX = findNextStep(INDEX, true);
			break;
		}

		markChunk(INDEX);
		// The back buttons are enabled once INDEX is past entry 0, and the forward buttons are
		// disabled at the last entry.
		if (INDEX > 0) {
			prevBut.setEnabled(true);
			pprevBut.setEnabled(true);
			ppprevBut.setEnabled(true);
		}
		if (INDEX >= allData[0].size() - 1) {
			nextBut.setEnabled(false);
			nnextBut.setEnabled(false);
			nnnextBut.setEnabled(false);
		}
	}

	/**
	 * Skips forward over all recorded steps nested deeper than the current
	 * one; with accept set, also leaves the current depth level.
	 */
	private int findNextStep(int index, boolean accept) {
		// From the start position, every speed goes to entry 0.
		if (index == -1)
			return ++index;
		if (index > allData[0].size() - 2)
			return index;
		int depth = ((DebugState) allData[1].get(index)).depth;
		if (accept)
			depth--;
		index++;
		// The scan stops at the last entry, so the result is always a valid index. With depths
		// [1,2,3,2,1] and index 1 (depth 2), FAST stops at 3, and FASTER (limit 1) stops at 4.
		while (index < allData[0].size() - 1
				&& ((DebugState) allData[1].get(index)).depth > depth)
			index++;
		return index;
	}

	private void showPreviousStep(short speed) {
		if (allData[0].size() == 0)
			return;

		// Nothing precedes entry 0, so no move is made.
		if (INDEX <= 0)
			return;

		if (speed != DETAILED)
			ClarkEditor.clarkFrame.setStatus("Calculating previous step", true);

		switch (speed) {
		case DETAILED:
			INDEX--;
			break;

		case FAST:
			INDEX = findPreviousStep(INDEX, false);
			break;

		case FASTER:
			INDEX = findPreviousStep(INDEX, true);
			break;

		}
		markChunk(INDEX);
		// Any backward move leaves a later entry, so the forward buttons come back on; back
		// buttons go off at entry 0.
		if (INDEX < allData[0].size() - 1) {
			nextBut.setEnabled(true);
			nnextBut.setEnabled(true);
			nnnextBut.setEnabled(true);
		}
		if (INDEX == 0) {
			prevBut.setEnabled(false);
			pprevBut.setEnabled(false);
			ppprevBut.setEnabled(false);
		}

	}

	/**
	 * Skips backward over all recorded steps nested deeper than the current
	 * one; with accept set, also leaves the current depth level.
	 */
	private int findPreviousStep(int index, boolean accept) {
		// From entries 0 and 1, every backward speed lands on entry 0.
		if (index < 2)
			return 0;

		int depth = ((DebugState) allData[1].get(index)).depth;
		if (accept)
			depth--;
		index--;
		// The scan cannot pass entry 0. With depths [1,2,3,2,1] and index 3 (depth 2), FAST skips
		// entry 2 (depth 3) and returns 1.
		while (index > 0 && ((DebugState) allData[1].get(index)).depth > depth)
			index--;
		return index;
	}

}
