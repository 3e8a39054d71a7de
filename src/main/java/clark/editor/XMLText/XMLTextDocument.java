package clark.editor.XMLText;

import clark.common.DOMUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.LayoutManager;
import clark.editor.MenuBar;
import clark.editor.undo.UndoEntry;
import clark.editor.undo.UndoManager;
import clark.events.ClarkEvent;
import clark.events.TopicPublisher;
import clark.memory.Memory;
import clark.validator.Validator;
import clark.w3c.dom.Attr;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.awt.Color;
import java.util.Hashtable;
import java.util.ListIterator;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Lo XMLTextDocument rappresenta il documento colorato di colori diversi
 * alcune parti del documento possono non essere visibili, questi "buchi" di
 * dati non visualizzati sono gestiti attraverso la struttura PosTree.
 */
public class XMLTextDocument extends DefaultStyledDocument implements TopicPublisher {
	/** riferimento al DOM */
	public Document m_xmlDocument;

	public LayoutManager lm;

	public Hashtable reference;

	/** riferimento alla struttura PosTree */
	public PosTree posTree;

	/** riferimento all'ultimo nodo visibile dell'albero */
	private PosTree lastVisible = null;

	private StyleContext STYLE_CONTEXT = new StyleContext();

	public XMLTextPane parent = null;

	// Stili del carattere
	public AttributeSet DEFAULT_STYLE = new SimpleAttributeSet();

	public AttributeSet MARKUP_STYLE = new SimpleAttributeSet();

	public AttributeSet ATTR_STYLE;

	public AttributeSet COMMENT_STYLE;

	boolean SIMPLE_TAGS = false;

	// indica se gli attributi vengono disegnati accanto al tag
	boolean drawAttributes = ClarkEditor.SYSINFO.isShowingAttributes();

	/**
	 * Costruttore di classe.
	 */
	public XMLTextDocument(XMLTextPane parent) {
		DEFAULT_STYLE = STYLE_CONTEXT.addAttribute(DEFAULT_STYLE, StyleConstants.Foreground, ClarkEditor.SYSINFO
				.getTextColor());
		DEFAULT_STYLE = STYLE_CONTEXT.addAttribute(DEFAULT_STYLE, StyleConstants.FontFamily, "Courier");

		MARKUP_STYLE = STYLE_CONTEXT.addAttribute(DEFAULT_STYLE, StyleConstants.Foreground, ClarkEditor.SYSINFO
				.getTagColor());

		MARKUP_STYLE = STYLE_CONTEXT.addAttribute(MARKUP_STYLE, "T", "");

		ATTR_STYLE = STYLE_CONTEXT.addAttribute(DEFAULT_STYLE, StyleConstants.Foreground, ClarkEditor.SYSINFO
				.getAttrColor());

		COMMENT_STYLE = STYLE_CONTEXT.addAttribute(DEFAULT_STYLE, StyleConstants.Foreground, Color.green);

		this.parent = parent;
		reference = new Hashtable();
	}

	/**
	 * Metodo per cambiare i colori del documento
	 */
	public void setColors(Color tagColor, Color textColor, Color attributesColor, Color commentsColor,
			Color backgroundColor) {
		// StyleContext.addAttribute returns a new set, so changing DEFAULT_STYLE here does not
		// reach MARKUP_STYLE, ATTR_STYLE or COMMENT_STYLE, which keep the base they were built
		// from. Text already in the document keeps its old attributes until the view is rebuilt.
		if (textColor != null)
			DEFAULT_STYLE = STYLE_CONTEXT.addAttribute(DEFAULT_STYLE, StyleConstants.Foreground, textColor);

		if (tagColor != null)
			MARKUP_STYLE = STYLE_CONTEXT.addAttribute(MARKUP_STYLE, StyleConstants.Foreground, tagColor);

		if (attributesColor != null)
			ATTR_STYLE = STYLE_CONTEXT.addAttribute(ATTR_STYLE, StyleConstants.Foreground, attributesColor);

		if (commentsColor != null)
			COMMENT_STYLE = STYLE_CONTEXT.addAttribute(COMMENT_STYLE, StyleConstants.Foreground, commentsColor);

		if (!parent.getBackground().equals(backgroundColor))
			parent.setBackground(backgroundColor);
	}

	/**
	 * Ad ogni visualizzazione di un nodo viene aggiornato l' ultimo nodo
	 * visualizzato nell'albero dato dall'inorder del PosTree.
	 */
	public void updateLastVisible(PosTree tree) {
		if (!tree.visible)
			return;

		// Keeps the visible node with the greatest open start.
		if ((lastVisible == null) || (lastVisible.getOpenStart() < tree.getOpenStart()))
			lastVisible = tree;
	}

	/**
	 * Azzera il riferimento all'ultimo nodo visibile.
	 */
	public void resetLastVisible() {
		lastVisible = null;
	}

	/**
	 * Ritorna l'ultimo nodo visibile.
	 */
	public PosTree getLastVisible() {
		return lastVisible;
	}

	/**
	 * Risale all'indietro fino al primo nodo visibile.
	 */
	public void findLastVisible() {
		// Walks back with getPreviousNode until a visible node is found or none is left.
		while ((lastVisible != null) && (!lastVisible.visible))
			lastVisible = lastVisible.getPreviousNode();

		return;
	}

	/**
	 * Setta la visualizzazione semplificata dei tag.
	 */
	public void setSimpleTags(boolean flag) {
		SIMPLE_TAGS = flag;
	}

	/**
	 * Ritorna il booleano corrispondente.
	 * 
	 * @return boolean
	 */
	public boolean drawSimpleTags() {
		return SIMPLE_TAGS;
	}

	/**
	 * Rende visibili o meno gli attributi accanto al tag.
	 */
	public void setDrawingAttributes(boolean flag) {
		drawAttributes = flag;
	}

	/**
	 * Indica se gli attributi sono visibili accanto al tag.
	 */
	public boolean isDrawingAttributes() {
		return drawAttributes;
	}

	/**
	 * clear metodo che viene chiamato quando si intende terminare l'utilizzo
	 * del document.
	 */
	public void clear() {
		reference.clear();
		// After this, reference is null, so refreshView, buildPosTree and the edit methods can no
		// longer be used on this document.
		reference = null;
		posTree = null;
		m_xmlDocument = null;
		lastVisible = null;
		lm = null;
	}

	public void setDocument() {
		m_xmlDocument = ClarkEditor.MEMORY.getDocument(parent.docID);

		// With no DOM for docID, the layout, colors and view are left unchanged.
		if (m_xmlDocument == null)
			return;

		String dtdName = ClarkEditor.MEMORY.getDocumentDTDName(parent.docID);

		lm = ClarkEditor.MEMORY.getDTDLayoutManager(dtdName).cloneLayout();

		setColors(ClarkEditor.SYSINFO.getTagColor(), ClarkEditor.SYSINFO.getTextColor(), ClarkEditor.SYSINFO
				.getAttrColor(), ClarkEditor.SYSINFO.getCommentColor(), ClarkEditor.SYSINFO.getTextBgColor());

		setSimpleTags(Memory.SIMPLE_TAGS);

		refreshView();
	}

	/**
	 * settaggio del layout.
	 */
	public void setLayout(LayoutManager lm) {
		this.lm = lm.cloneLayout();

		refreshView();
	}

	/**
	 * Refresh della View.
	 */
	public void refreshView() {
		
		// While areas are locked nothing is rebuilt, and the old PosTree and text stay in place.
		if (ClarkEditor.getDesktop().getFrameAdapter().areAreasLocked())
			return;
		
		// inibizione del caret
		parent.setActiveCaret(false);

		// clear e riconnessione dei reference dei nodi
		reference.clear();

		String dtdName = ClarkEditor.MEMORY.getDocumentDTDName(parent.docID);
		DTD dtd = ClarkEditor.MEMORY.getDTD(dtdName);

		// clear del PosTree
		posTree = null;

		// clear e riconnessione del current
		parent.setCurrent(null);

		// clear del document
		lastVisible = null;

		try {
			// super.remove bypasses this class's remove, which would treat the deletion as an edit
			// of a node.
			super.remove(0, getLength());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// ricostruzione del PosTree
		posTree = buildPosTree(m_xmlDocument.getDocumentElement(), dtd);

		// la root e' sempre visibile
		posTree.canBeVisible = true;
		posTree.areChildrenVisible = true;

		posTree.visualize();

		// settaggio del current al nodo memorizzato o alla root
		Node nodeSelected = ClarkEditor.MEMORY.getCurrentDocNode(parent.docID);
		if (nodeSelected == null)
			nodeSelected = posTree.node;

		// If the stored node has no PosTree, the current node becomes null.
		parent.setCurrent((PosTree) reference.get(nodeSelected));
		parent.selectEl = true;

		// riattivazione del caret
		parent.setActiveCaret(true);

		Hashtable elInfo = new Hashtable();
		elInfo.put("NODE", nodeSelected);
		ClarkEvent event = new ClarkEvent(ClarkEvent.MESSAGE_SELECTED, parent.docID, 0, true, this, elInfo);

		ClarkEditor.EVENT_MANAGER.topicPublish(event);
	}

	/**
	 * Sospende l'area e libera le risorse del documento.
	 */
	public void suspendArea() {
		parent.setActiveCaret(false);
		parent.setSuspended(true);
		parent.setCurrent(null);
		reference.clear();
		lastVisible = null;
		posTree = null;

		try {
			super.remove(0, getLength());
		} catch (Exception e) {
		}
	}

	/**
	 * Riattiva l'area sospesa ed applica le opzioni di visualizzazione.
	 */
	public void recoverArea() {
		SIMPLE_TAGS = MenuBar.simpleTags.isSelected();
		drawAttributes = ClarkEditor.SYSINFO.isShowingAttributes();
		parent.setSuspended(false);
		parent.setActiveCaret(true);
		refreshView();
	}

	/**
	 * Costruisce ricorsivamente il PosTree per il nodo indicato e i suoi figli,
	 * registrando ogni nodo nella tabella dei reference.
	 */
	private PosTree buildPosTree(Node node, DTD rootDTD) {
		PosTree tree;

		try {
			boolean single = false;
			if (rootDTD != null) {
				try {
					single = rootDTD.isEmpty(node.getNodeName()) && (node.getFirstChild() == null);
				} catch (Exception e) {
					single = false;
				}
			}

			// Non-element nodes are always single. Elements are single only when the DTD declares
			// them empty and they have no children; a DTD lookup error counts as not single.
			if (node.getNodeType() != Node.ELEMENT_NODE)
				tree = new PosTree(this, node, true);
			else {
				tree = new PosTree(this, node, single);

				if (lm != null) {
					int index = lm.getIndex(node.getNodeName());

					// Tags unknown to the layout manager (index -1) keep the PosTree defaults.
					if (index != -1) {
						tree.canBeVisible = lm.isTagVisible(index);
						tree.areChildrenVisible = lm.areChildrenVisible(index);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		NodeList nl = node.getChildNodes();
		if (nl != null) {
			for (int i = 0; i < nl.getLength(); i++)
				tree.add(buildPosTree(nl.item(i), rootDTD));
		}

		// Entries are added after the children are built, so a child's entry is put before its
		// parent's.
		reference.put(node, tree);
		return tree;
	}

	/**
	 * Modifica di un nodo testuale da parte di <code>CaretManager</code>. Il
	 * metodo aggiorna anche il PosTree e l'information set.
	 */
	public void replaceTextNodeContent(PosTree tree, String newValue, int begin, int end) {
		// Registro la modifica nell'undo manager
		UndoManager um = ClarkEditor.MEMORY.getDocumentUndo(parent.docID);

		// Undo sees the old text removed and the new text inserted, both at offset 0, marked as
		// one replacement.
		um.putTextChange(tree.node, tree.node.toString(), 0, true);
		um.putTextChange(tree.node, newValue, 0, false);
		um.setLastTextChangeEventAsReplacement();

		// Setta le nuove dimensioni dell'albero.
		int delta = newValue.length() - tree.node.toString().length();
		tree.addToLength(delta);
		tree.addToNextsOpenStart(delta);

		try {
			// Remove del precedente valore.
			super.remove(begin, end - begin);

			// Inserimento del nuovo valore.
			insertString(begin, newValue, DEFAULT_STYLE);
		}
		catch (Exception e) {
			System.out.println(new StringBuffer().append("XMLTextDocument.java: Invalid Text Replace!\n")
											.append( e.getMessage())
											.toString());
		}
		
		// Publish della modifica.
		fireTextNodeChanged(tree.node, newValue);
	}

	/**
	 * Inserisce una stringa all' offset indicato.
	 */
	public void insertString(int offset, String str) throws BadLocationException {
		if (posTree == null) {
			// Without a PosTree there is nothing to keep in step, so text is inserted unstyled
			// through the base method.
			insertString(offset, str, null);
			return;
		}

		PosTree tree = PosTree.getPosTree(posTree, offset);

		// Registro la modifica nell'undo manager
		UndoManager um = ClarkEditor.MEMORY.getDocumentUndo(parent.docID);

		switch (tree.node.getNodeType()) {
		case Node.TEXT_NODE:
			tree.addToLength(str.length());
			tree.addToNextsOpenStart(str.length());

			um.putTextChange(tree.node, str, offset - tree.getOpenStart(), false);

			insertString(offset, str, DEFAULT_STYLE);

			fireTextNodeChanged(tree.node, getText(tree.getOpenStart(), tree.getCloseEnd() - tree.getOpenStart()));
			return;
		case Node.COMMENT_NODE:
			// An insertion right at '<' of a comment is not comment text. It falls through to the
			// sibling logic below.
			if (offset == tree.getOpenStart())
				break;

			// Offsets inside '<!--' or '-->' are not comment text and are ignored.
			if ((offset < tree.getOpenStart() + 4) || (offset > tree.getCloseEnd() - 3))
				return;

			tree.addToLength(str.length());
			tree.addToNextsOpenStart(str.length());

			// l'offset e' relativo al testo dopo '<!--'
			um.putTextChange(tree.node, str, offset - tree.getOpenStart() - 4, false);

			insertString(offset, str, COMMENT_STYLE);
			// The comment text starts 4 characters after the open start and is 7 characters
			// shorter than the node span. For "<!--ab-->" at 10, with close end 19, this reads 2
			// characters from 14.
			fireTextNodeChanged(tree.node, getText(tree.getOpenStart() + 4, tree.getCloseEnd() - tree.getOpenStart()
					- 7));

			return;
		}

		// Offsets within the first two characters of the open tag are never treated as attribute
		// edits.
		if ((tree.node.getNodeType() == Node.ELEMENT_NODE) && (tree.getOpenStart() + 2 < offset)) {
			int startIndex = tree.getOpenStart();
			int endIndex = tree.single ? tree.getCloseEnd() : tree.getOpenEnd();

			// Se l'operazione avviene all'interno dei bounds del tag
			if ((offset > startIndex) && (offset < endIndex)) {

				int[] indexes = CaretManager.getAttributeForText(getText(startIndex, endIndex - startIndex), tree,
						offset);

				if (indexes == null)
					return;

				// The attribute name runs from indexes[0] up to two characters before the value
				// start indexes[1]. Those two characters are left out of the name.
				String attributeName = getText(startIndex + indexes[0], indexes[1] - indexes[0] - 2);

				// Setta le nuove dimensioni dell'albero.
				tree.addToLength(str.length());
				tree.addToNextsOpenStart(str.length());

				parent.setActiveCaret(false);

				// Registro la modifica nell'undo manager
				um.putTextChange(((Element) tree.node).getAttributeNode(attributeName), str, offset - startIndex
						- indexes[1], false);

				insertString(offset, str, ATTR_STYLE);
				fireAttributeValueChanged(tree.node, attributeName, getText(startIndex + indexes[1], indexes[2]
						+ str.length()));
				parent.setActiveCaret(true);

				return;
			}
		}

		// Any other insertion is accepted only exactly at a node's open start or close start, and
		// never at offset 0.
		if (((tree.getOpenStart() != offset) || (offset <= 0)) && ((tree.getCloseStart() != offset) || (offset <= 0)))
			return;

		// No text may be added before the closing tag of a node whose children are hidden.
		if ((tree.getCloseStart() == offset) && !tree.areChildrenVisible) {
			return;
		}

		// Cerco il fratello "sinistro"
		PosTree sSibling = PosTree.getPosTree(posTree, offset - 1);

		// se il fratello sinistro e' un nodo testuale il testo vi viene aggiunto
		if (sSibling.node.getNodeType() == Node.TEXT_NODE) {
			// Setta le nuove dimensioni dell'albero.
			sSibling.addToLength(str.length());
			sSibling.addToNextsOpenStart(str.length());

			// Registro la modifica nell'undo manager
			um.putTextChange(sSibling.node, str, offset - sSibling.getOpenStart(), false);

			insertString(offset, str, DEFAULT_STYLE);

			fireTextNodeChanged(sSibling.node, getText(sSibling.getOpenStart(), sSibling.getCloseEnd()
					- sSibling.getOpenStart()));

			return;
		}

		// Altrimenti publica l'evento di creazione del nodo
		Hashtable info = new Hashtable();
		info.put("TEXT", str);
		// If that node is single or closes before the caret, the new text becomes its right
		// sibling. Otherwise the caret is inside it and the text becomes its first child.
		if (sSibling.single || (sSibling.getCloseStart() < offset))
			info.put("LEFT_SIBLING", sSibling.node);
		else
			info.put("PARENT", sSibling.node);

		info.put("SINGLE", new Boolean(true));

		// The document text is not changed here. Only a creation request is published.
		ClarkEvent event = new ClarkEvent(ClarkEvent.XML_INSERT_NEW_TEXT_NODE, parent.docID, 0, true, this, info);
		ClarkEditor.EVENT_MANAGER.topicPublish(event);
	}

	/**
	 * Sostituisce nel PosTree il nodo corrente con il nuovo nodo.
	 */
	public void replaceNode(Node newNode, Node currentNode, Node newParentNode) {
		// A change at document level rebuilds the whole view instead of patching the PosTree.
		if (newParentNode.getNodeType() == Node.DOCUMENT_NODE) {
			parent.setDOMDocument(parent.docID);
			return;
		}

		// remove + insert
		Node leftSibling = newNode.getPreviousSibling();

		// the PosTree for currentNode will be destroyed.
		removeXMLElement(currentNode);

		insertNewTag(newNode, newParentNode, leftSibling);
	}

	/**
	 * Metodo remove di un elemento XML.
	 */
	public void removeXMLElement(Node node) {
		PosTree tree = (PosTree) reference.get(node);

		if (tree == null) {
			return;
		}
		// elimination of area
		tree.hideTrue();

		// rimozione dei reference degli elementi sotto l'albero
		removeReferences(node);

		tree.removeFromParent();
	}

	/**
	 * removes the single tag, moving its children into its parent at the
	 * position of the removed tag.
	 */
	public void removeSingleXMLElement(Node node) {
		PosTree tree = (PosTree) reference.get(node);

		if (tree == null) {
			return;
		}

		PosTree parent = tree.getParent();

		// Children lose their suppression only if the new parent shows its children and is not
		// suppressed itself.
		boolean upgradeFlag = (parent.areChildrenVisible) && (!parent.suppressedByParent);

		// This reads the node's state before hide() runs.
		boolean setAsVisible = tree.visible || tree.suppressedByParent || tree.hasContent();

		// logicRemove
		tree.hide();
		// Only this node's entry is dropped. The children keep theirs because their PosTrees are
		// reused.
		reference.remove(node);

		// Each child is taken from index 0 and inserted at the removed node's current index, which
		// keeps the order. Children a and b of a node at index 3 end up at 3 and 4, and the node
		// itself moves to 5.
		while (tree.getChildCount() > 0) {
			PosTree aChild = tree.getAt(0);

			if (upgradeFlag)
				aChild.propagateSuppression(false);

			parent.insert(aChild, parent.getIndex(tree));

			if (setAsVisible)
				aChild.visualizeTrue();
		}

		tree.removeFromParent();
	}

	/**
	 * E' una funzione di utility che scorre esegue una pre-visita dell' albero (
	 * Node ) e ne rimuove tutti i reference dalla ( reference ) table.
	 */
	private void removeReferences(Object node) {
		if (node == null)
			return;

		reference.remove(node);

		for (ListIterator it = DOMUtils.pickChildren((Node) node).listIterator(); it.hasNext();)
			removeReferences(it.next());
	}

	/**
	 * Rimuove len caratteri a partire dall' offset specificato.
	 * 
	 * Questo metodo e' utilizzato per l'eliminazione del testo in un nodo
	 * testuale, eliminando tutto il nodo si parla invece di "remove" di un
	 * nodo XML.
	 * 
	 */
	public void remove(int offset, int len) throws BadLocationException {
		if (posTree == null)
			return;

		// " true " indica che il nodo va eliminato
		boolean flag = false;

		PosTree tree = PosTree.getPosTree(posTree, offset);

		// Registro la modifica nell'undo manager
		UndoManager um = ClarkEditor.MEMORY.getDocumentUndo(parent.docID);

		int startIndex = tree.getOpenStart();
		int endIndex = tree.getCloseEnd();

		switch (tree.node.getNodeType()) {
		case Node.ELEMENT_NODE:

			if (!tree.single)
				endIndex = tree.getOpenEnd();

			// Any range reaching the end of the open tag (or of a single tag) is ignored, so tag
			// names and brackets are never deleted here.
			if (offset + len >= endIndex)
				return;

			int[] indexes = CaretManager.getAttributeForText(getText(startIndex, endIndex - startIndex), tree, offset);

			if (indexes == null)
				return;

			// For elements, only characters inside one attribute value may be deleted. The range
			// must start at or after the value start (startIndex + indexes[1]) and end by the
			// value end (adding indexes[2]).
			if ((startIndex + indexes[1] > offset) || (offset + len > startIndex + indexes[1] + indexes[2]))
				return;

			// Setta le nuove dimensioni dell'albero.
			tree.addToLength(-len);
			tree.addToNextsOpenStart(-len);

			String attributeName = getText(startIndex + indexes[0], indexes[1] - indexes[0] - 2);

			// Registro la modifica nell'undo manager
			um.putTextChange(((Element) tree.node).getAttributeNode(attributeName), getText(offset, len), offset
					- startIndex - indexes[1], true);

			super.remove(offset, len);
			fireAttributeValueChanged(tree.node, getText(startIndex + indexes[0], indexes[1] - indexes[0] - 2),
					getText(startIndex + indexes[1], indexes[2] - len));

			return;
		case Node.COMMENT_NODE:
			// Nel caso di offset e len che coprino i '-->' e '<!--'
			if (offset >= endIndex - 3 || offset + len <= startIndex + 4)
				return;

			// nel caso mi sia spostato con il caret all'interno dei '<!--'
			if (offset - startIndex < 4) {
				// Clamps a start that falls inside '<!--'. With startIndex 10, offset 12 and len
				// 5, len becomes 3 and offset becomes 14, so only text after the opening markup is
				// removed.
				len -= 4 - offset + startIndex;
				offset = startIndex + 4;
			}

			// nel caso mi sia spostato con il caret all'interno dei '-->'
			if (offset + len > endIndex - 3)
				len -= (offset + len + 3) - endIndex;

			if (len == 0)
				return;

			// When the clamped range covers the whole comment text, the range grows to take in
			// '<!--' and '-->' too (4 + 3 = 7 characters), and flag marks the node for deletion.
			// For "<!--ab-->" at 10 the range 14..16 becomes 10..19.
			if (offset == startIndex + 4 && offset + len == endIndex - 3) {
				offset -= 4;
				len += 7;
				flag = true;
			}

			// From here on startIndex points at the first character after '<!--', so the undo
			// offset below is relative to the comment text.
			startIndex += 4;
			break;
		default:
			if (offset + len > endIndex)
				return;

			// A non-element node is deleted only when the range matches its span exactly.
			flag = (startIndex == offset) && (endIndex == offset + len);
		}

		// Setta le nuove dimensioni dell'albero.
		tree.addToLength(-1 * len);
		tree.addToNextsOpenStart(-1 * len);

		// Registro la modifica nell'undo manager
		um.putTextChange(tree.node, getText(offset, len), offset - startIndex, true);

		// Riduco il documento
		super.remove(offset, len);

		// Cancellare il nodo se l'offset coincide con gli
		// estremi del nodo
		if (flag) {
			// Cancella tutti i reference nei vari hash
			removeReferences(tree.node);
			tree.removeFromParent();

			// The former parent and the closest node are read before the deletion event is
			// published, because afterwards the node may be detached from the DOM (see the isAlive
			// check below).
			Node formerParent = tree.node.getParentNode();

			Node closestNode = DOMUtils.findClosestNode(tree.node);
			// Oltre a rimuovere i text change fatti sul nodo, mi assicuro
			// che esso non venga effettivamente ri-aggiunto
			um.removeLastTextChangeEvent();
			um.putEvent(UndoEntry.DELETE, tree.node);

			Hashtable info = new Hashtable();
			info.put("ELEMENT", tree.node);
			ClarkEvent event = new ClarkEvent(ClarkEvent.XML_ELEMENT_DELETE, parent.docID, 0, true, this, info);

			ClarkEditor.EVENT_MANAGER.topicPublish(event);

			// per i commenti si correggono i nodi testuali adiacenti
			if (tree.node.getNodeType() == Node.COMMENT_NODE)
				ClarkEditor.clarkFrame.treeDesktop.getActiveModel().correctTextSiblings(formerParent);

			// se il nodo non esiste piu' nel DOM si seleziona il nodo
			// piu' vicino e si aggiornano gli status
			if (!DOMUtils.isAlive(tree.node)) {
				parent.selectEl = false;

				Hashtable dInfo = new Hashtable();
				dInfo.put("NODE", closestNode);

				ClarkEvent DOMEv = new ClarkEvent(ClarkEvent.MESSAGE_SELECTED, parent.docID, 0, true, this,
						dInfo);

				ClarkEditor.EVENT_MANAGER.topicPublish(DOMEv);
			}

			Validator.publishNewErrors(Validator.getCurrentErrors());
			return;
		}

		// altrimenti publica l'evento di update del nodo
		String textReplacingElement;

		if (tree.node.getNodeType() == Node.COMMENT_NODE)
			textReplacingElement = getText(tree.getOpenStart() + 4, tree.getCloseEnd() - tree.getOpenStart() - 7);
		else
			textReplacingElement = getText(tree.getOpenStart(), tree.getCloseEnd() - tree.getOpenStart());

		fireTextNodeChanged(tree.node, textReplacingElement);
	}

	/**
	 * Publish di "Text del nodo cambiato".
	 */
	private void fireTextNodeChanged(Object tree, String text) {
		Hashtable info = new Hashtable();
		info.put("NODE", tree);
		info.put("TEXT", text);
		ClarkEvent event = new ClarkEvent(ClarkEvent.XML_TEXT_CHANGE, parent.docID, 0, true, this, info);
		ClarkEditor.EVENT_MANAGER.topicPublish(event);
	}

	/**
	 * Fire per la modifica di un attributo.
	 */
	private void fireAttributeValueChanged(Node elementNode, String attributeName, String attributeValue) {
		Attr attr = ((Element) elementNode).getAttributeNode(attributeName);
		Hashtable info = new Hashtable();
		info.put("ATTR", attr);
		info.put("NODE", elementNode);
		info.put("VALUE", attributeValue);
		ClarkEvent event = new ClarkEvent(ClarkEvent.ATTR_CHANGE_REQUEST, parent.docID, 0, true, this, info);
		ClarkEditor.EVENT_MANAGER.topicPublish(event);
		
		// The same table is reused, so the second event carries ATTR, NODE and VALUE as well as
		// ELEMENT.
		info.put("ELEMENT", elementNode);
		event = new ClarkEvent(ClarkEvent.XML_ATTR_CHANGE, parent.docID, 0, true, this, info);
		ClarkEditor.EVENT_MANAGER.topicPublish(event);
	}


	/**
	 * Inserts an after <i>sibling</i> child <i>node</i> of a <i>parent</i>
	 * <br>
	 * If <i>sibling</i> == null then <i>newNode</i> is the leftmost child.
	 */
	public void insertNewTag(Node newNode, Node parentNode, Node leftSiblingNode) {
		PosTree leftChild;
		PosTree parent;

		if (parentNode.getNodeType() == Node.DOCUMENT_NODE) {
			this.parent.setDOMDocument(this.parent.docID);
			return;
		}

		if (leftSiblingNode == null) {
			// With no left sibling, the node goes in at index 0 of the parent's PosTree.
			leftChild = (PosTree) reference.get(parentNode);

			PosTree aTree = buildPosTree(newNode, ClarkEditor.MEMORY.getDocumentDTD(this.parent.docID));

			leftChild.insert(aTree, 0);

			// Parent is visible or has content ==> new node is visible
			if (leftChild.visible || leftChild.hasContent())
				aTree.visualizeTrue();
		}
		else { // insert the node newNode after leftSibling

			leftChild = (PosTree) reference.get(leftSiblingNode);
			PosTree aTree = buildPosTree(newNode, ClarkEditor.MEMORY.getDocumentDTD(this.parent.docID));

			parent = leftChild.getParent();
			// the node is inserted ...
			parent.insert(aTree, parent.getIndex(leftChild) + 1);

			// Parent is visible or has content ==> new node is visible
			if (parent.visible || parent.hasContent())
				aTree.visualizeTrue();

			return;
		}
	}

	// change of parenthood.
	public void changePosParent(Node son, int index) {

		PosTree tree = new PosTree(this, son, false);
		reference.put(son, tree);

		if (lm != null) {
			int jingle = lm.getIndex(son.getNodeName());
			tree.canBeVisible = lm.isTagVisible(jingle);
			tree.areChildrenVisible = lm.areChildrenVisible(jingle);
		}

		Node newParent = son.getParentNode();
		if (newParent.getNodeType() == Node.DOCUMENT_NODE)
			posTree = tree;
		else {
			PosTree parent = (PosTree) reference.get(son.getParentNode());
			parent.insert(tree, index);
		}

		NodeList sons = son.getChildNodes();

		for (int i = 0; i < sons.getLength(); i++)
			tree.insert((PosTree) reference.get(sons.item(i)), i);

		// inizio del primo figlio
		PosTree aTree = (PosTree) reference.get(son.getFirstChild());
		int startPos = aTree.getOpenStartTrue();

		// fine dell'ultimo figlio
		aTree = (PosTree) reference.get(son.getLastChild());
		int endPos = aTree.getCloseEndTrue();

		// The new node takes the span of its children only when they occupy some text.
		if (endPos - startPos > 0) {
			// I know that there's something into the son
			tree.setOpenStart(startPos);

			tree.setContentLength(endPos - startPos);
			tree.visualize();
		}

		for (int i = 0; i < tree.getChildCount(); i++) {
			PosTree nextTree = tree.getChildAt(i);

			// i figli visibili di un nodo che non mostra i figli vengono nascosti
			if (!tree.areChildrenVisible && nextTree.visible) {
				nextTree.propagateSuppression(true);
				nextTree.hideTrue();
			}
		}
	}

	public void topicHandleResponse(ClarkEvent event, ClarkEvent response) {
	}
	
	public void superRemove(int offs, int len) throws BadLocationException {
		// The second argument is treated as an end offset, not a length: superRemove(5, 12)
		// removes 7 characters starting at 5. It goes straight to the base class, so no PosTree,
		// undo or event bookkeeping happens.
		super.remove(offs, len - offs);
	}
	
	protected void trimTextNode(Node node) {
		PosTree aTree = (PosTree) reference.get(node);
		if (aTree == null) {
			return;
		}

		aTree.hide();
		aTree.visualize();
	}

	/**
	 * Dumps the PosTree with its offsets to standard output.
	 */
	void printPosTree(PosTree tree) {
		if (!tree.visible) {
			System.out.print("Invisible : " + tree.node.getNodeName());
			if (tree.hasContent())
				System.out.println(" from " + tree.getOpenStart() + " to " + tree.getCloseEnd());

			else
				System.out.println();

			if (!tree.single)
				System.out.println("Children : " + tree.getChildCount());

			for (int i = 0; i < tree.getChildCount(); i++)
				printPosTree(tree.getAt(i));

			return;
		}
		if (tree.single) {
			System.out.print("Empty : " + tree.node.getNodeName() + " ");
			if (tree.node.getNodeType() != Node.ELEMENT_NODE)
				System.out.print(tree.node.getNodeValue() + " ");

			System.out.print(tree.getOpenStart());
			System.out.print(" - ");
			System.out.println(tree.getCloseEnd());
			return;
		}

		System.out.print("Starting : " + tree.node.getNodeName() + " ");
		System.out.print(tree.getOpenStart());
		System.out.print(" - ");
		System.out.println(tree.getOpenEnd());

		System.out.print("Children : ");
		System.out.println(tree.getChildCount());

		for (int i = 0; i < tree.getChildCount(); i++)
			printPosTree(tree.getAt(i));

		System.out.print("Ending : " + tree.node.getNodeName() + " ");
		System.out.print(tree.getCloseStart());
		System.out.print(" - ");
		System.out.println(tree.getCloseEnd());
	}

}
