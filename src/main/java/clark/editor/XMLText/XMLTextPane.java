package clark.editor.XMLText;

import clark.editor.ClarkEditor;
import clark.editor.KeyboardManager.KeyboardManager;
import clark.events.ClarkEvent;
import clark.events.TopicSubscriber;
import clark.w3c.dom.Node;

import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultCaret;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The text view of a document: its XMLTextDocument shows the markup and the text of the DOM,
 * edits in it go to the DOM through events, and the changes published by the tree are applied
 * to it. The node under the caret is selected in the tree, and a node selected in the tree is
 * selected here. A right click inserts a tag around the selected text or selects the node under
 * the pointer.
 */
public class XMLTextPane extends JTextPane implements TopicSubscriber, ChangeListener, AdjustmentListener {

	public XMLTextDocument m_document;
	public CaretManager m_caret;
	/** The document shown. */
	Long docID = null;
	/** When false, the next selection coming from the tree does not move the text selection. */
	public boolean selectEl = true;
	/** Set by the scroll buttons before they scroll the view. */
	public boolean externalScroll = false;

	private XMLFrame textParent;
	private ToolManager tools;
	private PosTree current = null;
	private boolean caretActive = true;
	private boolean suspended = false;
	private int locks = 0;
	private boolean followPending = false;
	private int pageStart = 0, pageEnd = 0;

	public XMLTextPane() {
		m_document = new XMLTextDocument(this);
		setDocument(m_document);
		// the node selected in the tree stays shown here while the tree has the focus
		setCaret(new DefaultCaret() {
			public void focusLost(FocusEvent e) {
				super.focusLost(e);
				setSelectionVisible(true);
			}
		});
		m_caret = new CaretManager(this);
		tools = new ToolManager(this);
		addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent e) {
				if (!caretActive || locks > 0 || followPending)
					return;
				followPending = true;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						followPending = false;
						followCaret();
					}
				});
			}
		});
	}

	public Long getDocID() {
		return docID;
	}

	public void setTextParent(XMLFrame frame) {
		textParent = frame;
	}

	public XMLFrame getTextParent() {
		return textParent;
	}

	/** Shows the document doc, built anew from its DOM. */
	public void setDOMDocument(Long doc) {
		docID = doc;
		current = null;
		m_document.setDocument();
	}

	public void setCurrent(PosTree tree) {
		current = tree;
	}

	public void setActiveCaret(boolean active) {
		caretActive = active;
		m_caret.setActive(active);
	}

	public void setSuspended(boolean flag) {
		suspended = flag;
	}

	/** While locked, selections coming from the tree are not followed. Locks nest. */
	public void lockArea() {
		locks++;
	}

	public void unlockArea() {
		if (locks > 0)
			locks--;
	}

	public void clear() {
		m_document.clear();
		current = null;
		textParent = null;
		tools = null;
	}

	public int getSymbolHeight() {
		return getFontMetrics(getFont()).getHeight();
	}

	/** The text font goes into the styles of the document; a refresh of the view shows it. */
	public void setFont(Font font) {
		super.setFont(font);
		if (m_document == null || font == null)
			return;
		m_document.DEFAULT_STYLE = withFont(m_document.DEFAULT_STYLE, font);
		m_document.MARKUP_STYLE = withFont(m_document.MARKUP_STYLE, font);
		m_document.ATTR_STYLE = withFont(m_document.ATTR_STYLE, font);
		m_document.COMMENT_STYLE = withFont(m_document.COMMENT_STYLE, font);
	}

	private static AttributeSet withFont(AttributeSet style, Font font) {
		SimpleAttributeSet s = new SimpleAttributeSet(style);
		StyleConstants.setFontFamily(s, font.getFamily());
		StyleConstants.setFontSize(s, font.getSize());
		StyleConstants.setBold(s, font.isBold());
		StyleConstants.setItalic(s, font.isItalic());
		return s;
	}

	/** Takes the first and last offsets seen in the viewport. */
	public void updatePageBorders() {
		Rectangle r = getVisibleRect();
		if (r.width <= 0 || r.height <= 0)
			return;
		pageStart = viewToModel(r.getLocation());
		pageEnd = viewToModel(new Point(r.x + r.width - 1, r.y + r.height - 1));
	}

	/** The viewport moved or changed its size. */
	public void stateChanged(ChangeEvent e) {
		updatePageBorders();
	}

	/**
	 * After a scroll made with the scroll buttons, a caret left outside the view is put at the
	 * start of the view, so typing goes where the user looks.
	 */
	public void adjustmentValueChanged(AdjustmentEvent e) {
		if (!externalScroll || e.getValueIsAdjusting())
			return;
		externalScroll = false;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updatePageBorders();
				int dot = getCaretPosition();
				if (dot < pageStart || dot > pageEnd) {
					boolean was = caretActive;
					setActiveCaret(false);
					setCaretPosition(pageStart);
					setActiveCaret(was);
				}
			}
		});
	}

	/** Selects in the tree the node under the caret when it is not the current one. */
	private void followCaret() {
		if (!caretActive || locks > 0 || suspended || m_document.posTree == null)
			return;
		PosTree t = PosTree.getPosTree(m_document.posTree, getCaretPosition());
		if (t == null || t == current)
			return;
		current = t;
		Hashtable data = new Hashtable();
		data.put("NODE", t.node);
		selectEl = false;
		ClarkEditor.EVENT_MANAGER.topicPublish(new ClarkEvent(ClarkEvent.MESSAGE_SELECTED, docID, 0, true, m_document, data));
		selectEl = true;
	}

	/** Selects the range without moving the tree selection, and shows it. */
	private void selectRange(int start, int end) {
		boolean was = caretActive;
		setActiveCaret(false);
		int len = m_document.getLength();
		setCaretPosition(Math.min(end, len));
		moveCaretPosition(Math.min(start, len));
		try {
			Rectangle r = modelToView(Math.min(start, len));
			if (r != null)
				scrollRectToVisible(r);
		} catch (Exception e) {
		}
		setActiveCaret(was);
	}

	/** Draws the node again from its DOM data. */
	private void repaintNode(Node n) {
		if (n.getNodeType() == Node.ATTRIBUTE_NODE)
			n = n.getParentNode();
		PosTree t = n == null ? null : (PosTree) m_document.reference.get(n);
		if (t == null)
			return;
		t.hide();
		t.visualizeTrue();
	}

	public void topicOnMessage(ClarkEvent e) {
		if (suspended || m_document.posTree == null || docID == null || !docID.equals(e.getOwner()))
			return;
		if (e.getType() == ClarkEvent.EDITOR_ELEMENT_SEL_CHANGE) {
			if (locks > 0)
				return;
			Node n = (Node) e.dataGet("NODE");
			if (n != null && n.getNodeType() == Node.ATTRIBUTE_NODE)
				n = n.getParentNode();
			PosTree t = n == null ? null : (PosTree) m_document.reference.get(n);
			if (t != null) {
				current = t;
				if (selectEl)
					selectRange(t.getOpenStart(), t.getOpenEnd());
			}
			selectEl = true;
			return;
		}
		boolean was = caretActive;
		setActiveCaret(false);
		try {
			switch (e.getType()) {
			case ClarkEvent.XML_ELEMENT_DELETE:
				m_document.removeXMLElement((Node) e.dataGet("ELEMENT"));
				break;
			case ClarkEvent.XML_TEXT_CHANGE:
				if (e.getSender() != m_document)
					repaintNode((Node) e.dataGet("NODE"));
				break;
			case ClarkEvent.XML_INSERT_NEW_TAG:
				if (m_document.reference.get(e.dataGet("TAG")) == null)
					m_document.insertNewTag((Node) e.dataGet("TAG"), (Node) e.dataGet("PARENT"),
						(Node) e.dataGet("LEFT_SIBLING"));
				break;
			case ClarkEvent.CHANGE_PARENT_IN_TEXT:
				m_document.changePosParent((Node) e.dataGet("NEW_PARENT"), ((Integer) e.dataGet("POS")).intValue());
				break;
			case ClarkEvent.XML_SINGLE_ELEMENT_DELETE:
				m_document.removeSingleXMLElement((Node) e.dataGet("NODE"));
				break;
			case ClarkEvent.TEXT_NODE_TRIMMED:
				m_document.trimTextNode((Node) e.dataGet("TEXT"));
				break;
			case ClarkEvent.REPLACE_NODE_IN_TEXT:
				m_document.replaceNode((Node) e.dataGet("NEW_NODE"), (Node) e.dataGet("OLD_NODE"),
					(Node) e.dataGet("PARENT"));
				break;
			case ClarkEvent.REPAINT_NODE_IN_TEXT:
				repaintNode((Node) e.dataGet("NODE"));
				break;
			case ClarkEvent.ADVANCED_SELECTION_IN_AREA:
				PosTree first = (PosTree) m_document.reference.get(e.dataGet("FIRST_NODE"));
				PosTree last = (PosTree) m_document.reference.get(e.dataGet("LAST_NODE"));
				if (first != null && last != null)
					selectRange(first.getOpenStart() + ((Integer) e.dataGet("FIRST_POS")).intValue(),
						last.getOpenStart() + ((Integer) e.dataGet("LAST_POS")).intValue());
				break;
			}
		} finally {
			setActiveCaret(was);
		}
	}

	/** Typed, pasted and dropped text goes through the document's own edit rules. */
	public void replaceSelection(String content) {
		if (m_document.posTree == null || !isEditable()) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		int start = getSelectionStart(), end = getSelectionEnd();
		try {
			if (end > start) {
				int len = m_document.getLength();
				m_document.remove(start, end - start);
				if (m_document.getLength() == len) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
			}
			if (content != null && content.length() > 0)
				m_document.insertString(getCaretPosition(), content);
		} catch (Exception e) {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	protected void processKeyEvent(KeyEvent e) {
		KeyboardManager.check4keys(e);
		if (ClarkEditor.auxKeyboardInUse)
			e.setKeyChar(KeyboardManager.getAuxChar(e.getKeyChar()));
		if (e.isConsumed())
			return;
		super.processKeyEvent(e);
	}

	protected void processMouseEvent(MouseEvent e) {
		if (e.isPopupTrigger() && m_document.posTree != null && tools != null) {
			tools.processTriggerEvent(e);
			e.consume();
			return;
		}
		super.processMouseEvent(e);
	}
}
