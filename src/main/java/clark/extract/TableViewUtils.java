package clark.extract;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.editor.LayoutManager;
import clark.sort.KeyTable;
import clark.w3c.dom.Attr;
import clark.w3c.dom.Element;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;

import java.awt.Dimension;
import java.util.Enumeration;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

/**
 * Helpers of the table view: the text of a concordance cell, writing comments back into the
 * concordance lines and the two layouts of the sort key table.
 */
public class TableViewUtils {

	/**
	 * The content of node as one line of text. Tags are written only where the layout shows them,
	 * and the content of an element only where the layout shows its children.
	 */
	public static String treeToString(Node node, LayoutManager lm) {
		StringBuffer b = new StringBuffer();
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
			append(n, lm, b);
		return b.toString();
	}

	private static void append(Node n, LayoutManager lm, StringBuffer b) {
		if (n.getNodeType() == Node.TEXT_NODE) {
			b.append(n.getNodeValue().replace('\n', ' '));
			return;
		}
		if (n.getNodeType() != Node.ELEMENT_NODE)
			return;
		int index = lm.getIndex(n.getNodeName());
		boolean tag = index == -1 || lm.isTagVisible(index);
		boolean children = index == -1 || lm.areChildrenVisible(index);
		if (tag) {
			b.append('<').append(n.getNodeName());
			NamedNodeMap attrs = n.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr a = (Attr) attrs.item(i);
				b.append(' ').append(a.getName()).append("=\"").append(a.getValue()).append('"');
			}
			b.append(n.hasChildNodes() ? ">" : "/>");
		}
		if (children)
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
				append(c, lm, b);
		if (tag && n.hasChildNodes())
			b.append("</").append(n.getNodeName()).append('>');
	}

	/**
	 * Puts comment into the Comment child of the concordance line, creating it when needed. An
	 * empty comment removes the Comment element.
	 */
	public static void updateComment(String comment, Node line) {
		Element com = null;
		for (Node n = line.getFirstChild(); n != null && com == null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("Comment"))
				com = (Element) n;
		if (comment == null || comment.length() == 0) {
			if (com != null)
				line.removeChild(com);
			return;
		}
		if (com == null) {
			com = line.getOwnerDocument().createElement("Comment");
			line.appendChild(com);
		}
		Node n;
		while ((n = com.getFirstChild()) != null)
			com.removeChild(n);
		com.appendChild(line.getOwnerDocument().createTextNode(comment));
	}

	/** Key table of advanced sorting: every column, the tokenizer chosen from a list. */
	public static void setKeyTableADV(KeyTable table) {
		setKeyTable(table, true);
	}

	/** Key table of DTD sorting: without the normalize and tokenizer columns. */
	public static void setKeyTableDTD(KeyTable table) {
		setKeyTable(table, false);
	}

	/** Columns of table sort keys: prefix, key, order, trim, number, reverse (normalize, tokenizer). */
	private static void setKeyTable(KeyTable table, boolean advanced) {
		JComboBox prefix = new JComboBox(new String[] {"", "LC", "I", "RC", "COM"});
		JComboBox order = new JComboBox(new String[] {"Asc", "Desc"});
		ClarkTextField key = ClarkTextField.createTableField();
		key.enableXPathAware(true);
		DefaultCellEditor keyEditor = new DefaultCellEditor(key);
		keyEditor.setClickCountToStart(1);

		table.setFont(ClarkEditor.SYSINFO.getTableViewFont());
		table.getTableHeader().setReorderingAllowed(false);
		table.setRowHeight(22);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setIntercellSpacing(new Dimension(4, 2));
		TableColumnModel cols = table.getColumnModel();
		cols.getColumn(0).setCellEditor(new DefaultCellEditor(prefix));
		cols.getColumn(1).setCellEditor(keyEditor);
		cols.getColumn(2).setCellEditor(new DefaultCellEditor(order));
		for (int i = 2; i < cols.getColumnCount(); i++)
			cols.getColumn(i).setPreferredWidth(60);
		if (advanced) {
			JComboBox tokenizers = new JComboBox();
			tokenizers.addItem("[NoTokenizer]");
			for (Enumeration e = ClarkEditor.MEMORY.getTokenizersNames(); e.hasMoreElements();)
				tokenizers.addItem(e.nextElement());
			cols.getColumn(1).setPreferredWidth(170);
			cols.getColumn(7).setPreferredWidth(125);
			cols.getColumn(7).setCellEditor(new DefaultCellEditor(tokenizers));
		} else {
			cols.getColumn(1).setPreferredWidth(300);
		}
	}
}
