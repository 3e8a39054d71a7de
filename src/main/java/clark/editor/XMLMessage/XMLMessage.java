/*
 * A single-selection list fed by error events. Each event replaces the stored Errors and owning
 * document. refresh then asks for at most MAX_ROWS error nodes under the mask from the settings,
 * keeping the nodes, the row texts and the kinds as three parallel lists. The cell renderer reads
 * the kinds for colors, and the mouse listener reads the nodes to publish the clicked one. A right
 * click opens a popup that edits the mask and the per-kind colors in the settings, then rebuilds
 * or repaints the rows.
 */
package clark.editor.XMLMessage;

import clark.editor.ClarkEditor;
import clark.events.ClarkEvent;
import clark.events.TopicPublisher;
import clark.events.TopicSubscriber;
import clark.validator.Errors;
import clark.w3c.dom.Node;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;

/**
 * The message area under the editor panes. It shows the validation errors published on topic
 * 2008, one row per error, colored by kind and filtered by the mask in the settings. Clicking a
 * row selects the node of the error (topic 2007).
 */
public class XMLMessage extends JList implements TopicSubscriber, TopicPublisher {

	/** While set, the tree handler collects errors without publishing them. */
	public static boolean lockEvents = false;

	/** At most this many error nodes are listed. */
	private static final int MAX_ROWS = 1000;

	/**
	 * KINDS and KIND_NAMES are parallel, and chooseColor passes the colors to the settings in this
	 * same order.
	 */
	private static final short[] KINDS = {Errors.MISPLACED, Errors.ELEMENT_UNKNOWN,
		Errors.ELEMENT_OTHERS, Errors.ATTRIBUTE_ID_IDREF, Errors.ATTRIBUTE_OTHERS, Errors.CONSTRAINT};
	private static final String[] KIND_NAMES = {"Misplaced Elements", "Unknown Elements",
		"Other Element Errors", "ID/IDREF Attributes", "Other Attribute Errors", "Constraints"};

	private Errors errors;
	private Long docID;
	private LinkedList nodes = new LinkedList();
	private LinkedList kinds = new LinkedList();

	public XMLMessage() {
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean selected, boolean focus) {
				super.getListCellRendererComponent(list, value, index, selected, focus);
				// Selected rows keep the selection colors; the index check covers rows the kinds
				// list does not reach.
				if (!selected && index < kinds.size())
					setForeground(colorOf(((Short) kinds.get(index)).shortValue()));
				return this;
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				// A right-button release counts as a popup request even where the platform reports
				// the trigger on press.
				if (e.isPopupTrigger() || (e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0) {
					showOptions(e.getX(), e.getY());
					return;
				}
				int row = locationToIndex(e.getPoint());
				// After clear, docID is null, so clicks on rows select nothing.
				if (row >= 0 && row < nodes.size() && docID != null)
					selectNode((Node) nodes.get(row));
			}
		});
	}

	/**
	 * Topic 2008: shows the errors under "ERRORS"; an event without them clears the area.
	 */
	public void topicOnMessage(ClarkEvent event) {
		if (event.getType() != ClarkEvent.ERROR_MESSAGE)
			return;
		docID = event.getOwner();
		// An event without an ERRORS entry leaves errors null, so refresh shows an empty list.
		errors = (Errors) event.dataGet("ERRORS");
		refresh();
	}

	public void topicHandleResponse(ClarkEvent request, ClarkEvent response) {
	}

	public void clear() {
		errors = null;
		docID = null;
		refresh();
	}

	/** Rebuilds the rows from the current errors and mask. */
	private void refresh() {
		// The lists are replaced before setListData, so the renderer and the mouse handler see the
		// kinds and nodes of the new rows.
		nodes = new LinkedList();
		kinds = new LinkedList();
		Vector rows = new Vector();
		if (errors != null) {
			LinkedList[] found = errors.getErrorNodes(MAX_ROWS, ClarkEditor.SYSINFO.getMask());
			nodes = found[0];
			kinds = found[2];
			for (int i = 0; i < found[1].size(); i++)
				rows.add(found[1].get(i).toString());
		}
		setListData(rows);
	}

	private void selectNode(Node node) {
		Hashtable data = new Hashtable();
		data.put("NODE", node);
		ClarkEditor.EVENT_MANAGER.topicPublish(new ClarkEvent(ClarkEvent.MESSAGE_SELECTED, docID, 0, true, this, data));
	}

	private Color colorOf(short kind) {
		switch (kind) {
			case Errors.MISPLACED: return ClarkEditor.SYSINFO.getElMislacedColor();
			case Errors.ELEMENT_UNKNOWN: return ClarkEditor.SYSINFO.getElUnknownColor();
			case Errors.ELEMENT_OTHERS: return ClarkEditor.SYSINFO.getElOthersColor();
			case Errors.ATTRIBUTE_ID_IDREF: return ClarkEditor.SYSINFO.getAttrIDIDRefColor();
			case Errors.ATTRIBUTE_OTHERS: return ClarkEditor.SYSINFO.getAttrOthersColor();
			// Constraint errors and any kind outside the first five share this color.
			default: return ClarkEditor.SYSINFO.getConstraintsColor();
		}
	}

	/**
	 * The popup of the area: which kinds of errors are shown, and the color of each kind.
	 */
	private void showOptions(int x, int y) {
		JPopupMenu popup = new JPopupMenu();
		JMenu colors = new JMenu("Colors");
		final short mask = ClarkEditor.SYSINFO.getMask();
		for (int i = 0; i < KINDS.length; i++) {
			final short kind = KINDS[i];
			JCheckBoxMenuItem show = new JCheckBoxMenuItem("Show " + KIND_NAMES[i], (mask & kind) != 0);
			show.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The mask read when the popup was built is flipped at this kind's bit: if the
					// bit was set, it is cleared and the kind is hidden; if it was unset, it is
					// set.
					ClarkEditor.SYSINFO.setMask((short) (mask ^ kind));
					refresh();
				}
			});
			popup.add(show);
			JMenuItem color = new JMenuItem(KIND_NAMES[i]);
			color.setForeground(colorOf(kind));
			color.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					chooseColor(kind);
				}
			});
			colors.add(color);
		}
		popup.addSeparator();
		popup.add(colors);
		popup.show(this, x, y);
	}

	private void chooseColor(short kind) {
		Color c = JColorChooser.showDialog(ClarkEditor.clarkFrame, "Message Color", colorOf(kind));
		if (c == null)
			return;
		// All six colors are sent back, with the chosen kind's replaced and the others read again
		// from the settings; a cancelled chooser returned null above and changed nothing.
		Color[] all = new Color[KINDS.length];
		for (int i = 0; i < KINDS.length; i++)
			all[i] = KINDS[i] == kind ? c : colorOf(KINDS[i]);
		ClarkEditor.SYSINFO.updateValidatingMessageColors(all[0], all[1], all[2], all[3], all[4], all[5]);
		// A repaint is enough, because the renderer reads the colors from the settings each time
		// it paints.
		repaint();
	}
}
