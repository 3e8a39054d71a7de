/*
 * Serves a DOM element tree to a JTree as both its model and its cell renderer, showing only
 * element children named fileGroup as tree children and hiding every other child node. getChild,
 * getChildCount and isLeaf rescan the parent's child list on each call, so the tree follows the
 * current DOM with nothing cached. The renderer captions fileGroup nodes with their name attribute
 * and gives the node named Corpuses the caption Storage. Those two kinds of node, and fileGroup
 * nodes directly under Corpuses, are the only ones given custom icons. After clear, the model
 * holds neither a root nor listeners.
 */
package clark.internalFiles;

import clark.editor.ClarkEditor;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.awt.Color;
import java.awt.Component;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class FileTreeModel extends DefaultTreeCellRenderer implements TreeModel {

	Element root;
	/**
	 * Registered listeners, kept free of duplicates by addTreeModelListener and set to null by
	 * clear.
	 */
	LinkedList listeners = new LinkedList();
    public static final ImageIcon corpIcon = ClarkEditor.jarLoader.loadPic("resources/pic/icon/storTop1.gif");
    public static final ImageIcon storIcon = ClarkEditor.jarLoader.loadPic("resources/pic/icon/storIcon.gif");
    public static final ImageIcon storIconC = ClarkEditor.jarLoader.loadPic("resources/pic/icon/storIconC.gif");

	public FileTreeModel(Element root) {
		this.root = root;
	}

	public void addTreeModelListener(TreeModelListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public Object getChild(Object parent, int index) {
		Vector vect = new Vector();
		NodeList allChildren = ((Node) parent).getChildNodes();
		for (int i = 0; i < allChildren.getLength(); i++) {
			Node n = allChildren.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("fileGroup"))
				vect.add(n);
		} 
		// The index counts fileGroup children only, and an index past their count makes Vector.get
		// throw.
		return vect.get(index);
	}

	public int getChildCount(Object parent) {
		int count = 0;
		Node n = (Node) parent;
		// A node with no first child has nothing to scan, so its count is zero.
		if (n.getFirstChild() == null)
			return count;
		NodeList allChildren = n.getChildNodes();
		for (int i = 0; i < allChildren.getLength(); i++) {
			Node child = allChildren.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("fileGroup"))
				count ++;
		} 
		return count;
	}

	/**
	 * Counts the siblings named fileGroup that come before the match, so for children [text,
	 * fileGroup A, fileGroup B] the index of B is 1; returns -1 when child is not under parent.
	 */
	public int getIndexOfChild(Object parent, Object child) {
		int count = 0;
		Node n = (Node) parent;
		Node currentChild = n.getFirstChild();
		while (currentChild != null)
		{
			if (child.equals(currentChild))
				return count;
			if (currentChild.getNodeName().equals("fileGroup"))
				count ++;
			currentChild = currentChild.getNextSibling();
		}

		return -1;
	}

	public Object getRoot() {
		return root;
	}

	public boolean isLeaf(Object node) {
		return getChildCount(node) == 0;
	}

	public void removeTreeModelListener(TreeModelListener l) {
		if (listeners != null)
			listeners.remove(l);
	}

	public void valueForPathChanged(TreePath path, Object newValue) { }

	protected void fireTreeStructureChanged(Object oldRoot, Object[] path, 
	  int[] childIndices, Object[] children) {
		TreeModelEvent event = null;
		Object[] ls = listeners.toArray();
		// Notifies listeners from the last added to the first, building a fresh event for each.
		for (int i = ls.length - 1; i >= 0; i--) {
			event = new TreeModelEvent(oldRoot, path, 
			  childIndices, children);
			((TreeModelListener) ls[i]).treeStructureChanged(event);
		} 
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value,
	   boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) 
	{
		Component rc = (super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus));
		Node nv = (Node) value;
		String cap = null;
		ImageIcon myIcon = null;
			
		if (nv.getNodeType() == Node.ELEMENT_NODE && nv.getNodeName().equals("fileGroup"))
		{
			Element curNode = (Element) nv;
			cap = curNode.getAttribute("name");
			if (isCorpusNode(nv))
				myIcon = (expanded ? storIcon : storIconC);
		}
		else if (nv.getNodeName().equals("Corpuses"))
		{
			cap = "Storage";
			myIcon = corpIcon;
		}
		else
			cap = nv.toString();
		((JLabel) rc).setText(cap);
		if (myIcon != null)
		{
			setIcon(myIcon);
			// super.getTreeCellRendererComponent sets the foreground again on every call, so the
			// blue applies only to nodes given a custom icon.
			setForeground(Color.blue);
		}
		else
			setIcon(getClosedIcon());
		
		return rc;
	}

	public void clear() {
		root = null;
		listeners = null;
	}
	
	private boolean isCorpusNode(Node fileNode) {
		return fileNode.getParentNode().getNodeName().equals("Corpuses");
	}
}
