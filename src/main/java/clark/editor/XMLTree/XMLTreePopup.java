/*
 * Builds the context menu for an XML tree or other invoking component: a fixed set of edit,
 * clipboard and insert commands, each enabled from a boolean permission array read by index in
 * allowsCommand, plus attribute, query and "More ..." submenus. The Set Attribute and Apply Query
 * submenus stay cheap at construction and do their work on the first mouse-enter, each guarded by
 * a one-shot flag, so that work runs at most once per popup instance. Remove Attribute is built up
 * front from the attribute names that every selected element shares, and the attribute and query
 * submenus need an XMLTree invoker.
 */
package clark.editor.XMLTree;

import clark.common.ClarkUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.XMLTable.XMLTable;
import clark.internalFiles.DocumentManager;
import clark.w3c.dom.Element;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

/**
 * the popup menu for {@link clark.editor.XMLTree.XMLTree} .
 */
public class XMLTreePopup extends JPopupMenu
{
   /**
    * is the Query menu updated?
    */
   private boolean areQueryFlagsUpdated = false;

   /**
    * is the Attribute menu loaded?
    */
   private boolean areAttrLoaded = false;

   /**
    * the component that invoked the xmlTree popup.
    */
   private JComponent invoker;

   /**
    * Construct this popup menu.
    */
   public XMLTreePopup(ActionListener al, boolean[] allow, JComponent invoker)
   {
      this.invoker = invoker;

      JMenu menu;

      // Items get their enabled state from allowsCommand, so the allow array needs at least seven
      // entries, because "Errors Info" reads index 6.
      add( makeItem( al, "Delete Subtree", allow));
      add( makeItem( al, "Delete Node", allow));
      addSeparator();
      // Set Attribute is always present but disabled when allow[5] is false.
      add( initAttrMenu( al, allow[5]));

      // index 5: setting attributes is allowed
      if (allow[5])
      {
         // A null result means no Remove Attribute menu: the invoker is not an XMLTree, nothing is
         // selected, a selected node is not an element, or the selected elements share no
         // attribute.
         menu = initRemAttrMenu( al);
         if (menu != null)
            add( menu);
      }

      addSeparator();
      add( makeItem( al, "Insert Element Child", allow));
      add( makeItem( al, "Insert Element Sibling", allow));
      addSeparator();
      add( makeItem( al, "Insert Text Child", allow));
      add( makeItem( al, "Insert Text Sibling", allow));
      add( makeItem( al, "Insert Comment Child", allow));
      add( makeItem( al, "Insert Comment Sibling", allow));
      addSeparator();
      add( makeItem( al, "Insert Parent", allow));
      addSeparator();
      add( makeItem( al, "Rename", allow));
      addSeparator();

      //only for the XMLTree
      // Query Menu
      if (invoker instanceof XMLTree)
      {
         add (initQueryMenu(al));
         addSeparator();
      }

      add( makeItem( al, "Copy", allow));
      add( makeItem( al, "Cut", allow));
      add( makeItem( al, "Paste As Child", allow));
      add( makeItem( al, "Paste As Sibling", allow));
      addSeparator();
      add( initExtendedMenu( al, allow));
   } // end Constructor

   /**
    * Initializes a menu for the less important items.
    */
   private JMenu initExtendedMenu( ActionListener al, boolean[] bool)
   {
      JMenu menu = new JMenu("More ...");
      // A zero delay opens the submenu as soon as the pointer rests on it.
      menu.setDelay(0);
      menu.add( makeItem( al, "Info", bool));
      menu.add( makeItem( al, "Errors Info", bool));
      menu.add( makeItem( al, "Trim Text Nodes", bool));
      menu.addSeparator();
      menu.add( makeItem( al, "Expand Subtree", bool));
      menu.add( makeItem( al, "Collapse Subtree", bool));
      menu.addSeparator();
      menu.add( makeItem( al, "RegExpr. Constraints", bool));
      menu.add( makeItem( al, "Invoke XSLT", bool));

      return menu;

   }

   /**
    * Make popup item.
    */
   private ZMenuItem makeItem( ActionListener al, String str, boolean[] bool)
   {
      KeyStroke ks = null;
      ZMenuItem mi = null;
      // "Insert " is 7 characters, so "Insert Text Child" shows as "Text Child" while the action
      // command keeps the full string for the listener.
      if (str.startsWith("Insert "))
      {
         mi = new ZMenuItem( str.substring(7));
         mi.setActionCommand( str);
      }
      else
         mi = new ZMenuItem( str);
      mi.addActionListener( al);
      // Permission and shortcut are looked up by the full command string, not by the shortened
      // label.
      mi.setEnabled( allowsCommand( str, bool));

      ks = ClarkEditor.shortcutManager.getKeyStroke(str);
      if (ks != null)
         mi.setAccelerator( ks);

      return mi;
   }

   /**
    * Checks if an insert/delete/rename operation is allowed; returns true or false.
    * @param str is the command associated with the ZMenuItem
    * @param arr schema knowledge
    */
   public static boolean allowsCommand( String str, boolean[] arr)
   {
      // The exact Paste checks must run before the suffix checks: "Paste As Child" ends with "
      // Child" and would otherwise need only arr[2], not arr[2] && arr[3].
      if (str.equals( "Delete Subtree"))
         return arr[ 0];
      if (str.equals( "Delete Node"))
         return arr[ 0];
      if (str.equals( "Paste As Child"))
         return arr[ 2] && arr[ 3];
      if (str.equals( "Paste As Sibling"))
         return arr[ 1] && arr[ 3];

      // For example, "Insert Comment Sibling" falls through to here and returns arr[1].
      if (str.endsWith( " Sibling"))
         return arr[ 1];

      if (str.endsWith( " Child"))
         return arr[ 2];

      if (str.equals("Invoke XSLT"))
         return arr[1];

      if (str.equals("Info"))
         return arr[4];

      if (str.equals("Cut"))
         return arr[0];

      if (str.equals("Errors Info"))
         return arr[6];

      // Unmatched commands such as Rename, Copy, Insert Parent, Trim Text Nodes or the expand and
      // collapse items are always enabled.
      return true;
   } // end allowsCommand

   /**
    * Initializes the Remove Attributes menu.
    */
   private JMenu initRemAttrMenu( ActionListener al)
   {
      if (! (invoker instanceof XMLTree))
         return null;

      TreePath[] tpa = ((XMLTree)invoker).getSelectionPaths();

      if (tpa == null || tpa.length == 0)
         return null;

      Set attribNames = null;
      for (int i=0; i < tpa.length; i++)
      {
         // Selection paths with a null last component are skipped and do not affect the
         // common-attribute set.
         Node node = (Node) tpa[i].getLastPathComponent();
         if (node == null)
            continue;

         int T = node.getNodeType();
         // Node type 1 is the DOM element type; one non-element anywhere in the selection drops
         // the whole menu.
         if (T != 1) // not an element node
            return null;

         // The first element seeds the set with its attribute names, reading indices 0 through
         // 150, so at most 151 names.
         if (attribNames == null)
         {
            NamedNodeMap nnm = node.getAttributes();
            attribNames = new HashSet( nnm.getLength());
            for (int k=0; k < nnm.getLength() && k <= 150; k++)
               attribNames.add( nnm.item(k).getNodeName());
         }
         else
         {
            // Each later element narrows the set to names it also carries: if A has {id, lang} and
            // B has {id}, only id remains.
            Element el = (Element) node;
            for (Iterator it = attribNames.iterator(); it.hasNext(); )
            {
               String str = (String) it.next();
               if (el.getAttributeNode( str) == null)
                  it.remove();
            }
         }

         // Once the intersection is empty, no later element can refill it, so the method returns
         // early.
         if (attribNames != null && attribNames.size() == 0)
            return null;
      }

      LinkedList list = new LinkedList( attribNames);
      ClarkUtils.sortLinkedList( list);

      JMenu menu = new JMenu( "Remove Attribute");
      menu.setDelay(0);
      String str;
      for (ListIterator it = list.listIterator(); it.hasNext(); )
      {
         str = (String) it.next();
         ZMenuItem mi = new ZMenuItem(str);
         // These items report to the tree itself rather than to al, with the command "rem_attr:"
         // followed by the attribute name.
         mi.addActionListener( (XMLTree) invoker);
         mi.setActionCommand( "rem_attr:"+str);
         mi.setForeground( Color.blue);
         menu.add(mi);
      }

      return menu;
   }

   /**
    * Initializes the Attribute menu. It is displayed without Attributes, but loads the attributes
    * when the mouse enters the menu. So we avoid to compute attributes *unless necessary*.
    * @param al the action listener
    * @param canSetAttr does the selected node(s) allow setting of attributes?
    */
   private JMenu initAttrMenu( ActionListener al, boolean canSetAttr)
   {
      JMenu menu = new JMenu("Set Attribute");

      if (! canSetAttr)
      {
         menu.setEnabled(false);
         return menu;
      }

      menu.setDelay( 0);
      // The separator and the user-defined item sit at the bottom; loadAttributes later inserts
      // attribute items above them at index 0.
      menu.addSeparator();
      JMenuItem mi = new JMenuItem("%% user defined %%");
      mi.addActionListener( al);
      menu.add(mi);

      // Attribute names come from the DTD only on the first mouse-enter, through loadAttributes.
      menu.addMouseListener
      (
         new MouseAdapter()
         {
            public void mouseEntered(final MouseEvent e)
            {
               if (e.getSource() instanceof JMenu)
                  loadAttributes( (JMenu) e.getSource());
            }
         }
      );
      return menu;
   }

   /**
    * Initializes the Query menu.
    */
   private JMenu initQueryMenu( ActionListener al)
   {
      JMenu qMenu = new JMenu("Apply Query ...");
      qMenu.setDelay(0);
      // The item texts double as query names: updateQueryFlags passes getText() to hasQueries, so
      // a label change alters which history entries enable it.
      qMenu.add( makeQueryItem( "Concordance", al));
      qMenu.add( makeQueryItem( "Constraints", al));
      qMenu.add( makeQueryItem( "EntityConverter", al));
      qMenu.add( makeQueryItem( "Extract", al));
      qMenu.add( makeQueryItem( "Grammar", al));
      qMenu.add( makeQueryItem( "GrammarGroup", al));
      qMenu.add( makeQueryItem( "InsertAttribute", al));
      qMenu.add( makeQueryItem( "InsertChild", al));
      qMenu.add( makeQueryItem( "InsertParent", al));
      qMenu.add( makeQueryItem( "InsertSibling", al));
      qMenu.add( makeQueryItem( "Remove", al));
      qMenu.add( makeQueryItem( "Rename", al));
      qMenu.add( makeQueryItem( "TextReplace", al));
      qMenu.add( makeQueryItem( "Sort", al));
      qMenu.add( makeQueryItem( "Statistics", al));
      qMenu.add( makeQueryItem( "XSLT", al));
      qMenu.add( makeQueryItem( "XPathTransformation", al));
      qMenu.add( makeQueryItem( "MultiQuery", al));

      // The first mouse-enter enables only the queries that some corpus has history for.
      qMenu.addMouseListener
      (
         new MouseAdapter()
         {
            public void mouseEntered(final MouseEvent e)
            {
               if (e.getSource() instanceof JMenu)
                  updateQueryFlags( (JMenu) e.getSource());
            }
         }
      );
      return qMenu;
   } // end initQueryMenu

   /**
    * Load Attributes from the loaded DTD
    */
   final void loadAttributes( JMenu menu)
   {
      if (areAttrLoaded)
         return;
      if (! (invoker instanceof XMLTree))
         return;

      // The flag is set before any early return, so a failed or empty load is not retried by this
      // popup.
      areAttrLoaded = true;
      // The submenu is hidden while items are inserted and shown again once the list is built.
      menu.setPopupMenuVisible(false);

      // Attribute candidates come from the DTD of the document the editor currently holds.
      DTD dtd = ClarkEditor.MEMORY.getDocumentDTD( ClarkEditor.MEMORY.getCurrent());
      TreePath[] tpa = ((XMLTree)invoker).getSelectionPaths();
      if (tpa == null || tpa.length == 0)
         return;

      LinkedList nodes = new LinkedList();
      for (int i=0; i < tpa.length; i++)
      {
         Node node = (Node) tpa[i].getLastPathComponent();
         if (node == null)
            continue;

         int T = node.getNodeType();
         if (T != 1) // not an element node
            return;
         else
            nodes.add( node);
      }

      // XMLTable.getNewAttrsForNodes supplies the candidate names for the selected elements and
      // the DTD.
      LinkedList attList = XMLTable.getNewAttrsForNodes( nodes, dtd);
      String str;
      for (; attList.size() > 0; )
      {
         // Taking names from the end and inserting each at index 0 keeps list order on screen: for
         // [a, b, c], c goes in, then b above it, then a, giving a, b, c.
         str = (String) attList.removeLast();
         ZMenuItem mi = new ZMenuItem(str);
         mi.addActionListener( (XMLTree) invoker);
         mi.setActionCommand( "attr:"+str);
         mi.setForeground( Color.blue);
         menu.add( mi, 0);

         // The count starts at 2 (separator and user-defined item), so more than 11 means ten
         // attributes are in; if names remain, a separator and a "show all" item go right after
         // those ten. With 15 names, the last ten show and the first five are reached through
         // "show all".
         if (menu.getItemCount() > 11 /* 10 attributes are enough */ && attList.size() > 0)
         {
            mi = new ZMenuItem(" %% show all... %%");
            // "show all" goes to the frame's attribute table with the "Add Attribute" command
            // instead of the tree.
            mi.addActionListener( ClarkEditor.clarkFrame.m_xmlAttribTable);
            mi.setActionCommand( "Add Attribute");
            menu.add( new JSeparator(), 10);
            menu.add( mi, 11);
            break;
         }
      }
      menu.setPopupMenuVisible(true);
   } // end loadAttributes

   /**
    * Updates the Query menu item flag. For each query item, the query is enabled
    * if there is an applicable entry in the query history of any corpus.
    */
   final void updateQueryFlags( JMenu menu)
   {
      if (areQueryFlagsUpdated)
         return;
      // The flag is set first, so the corpus scan runs only on the first hover of this popup.
      areQueryFlagsUpdated = true;

      DocumentManager memory = DocumentManager.getManager();
      LinkedList corpi = memory.getAllCorpusNames();

      // Each item is disabled, then re-enabled at the first corpus with queries for its text; with
      // no corpora, every query item stays disabled.
      for (int i=0; i < menu.getItemCount(); i++)
      {
         // disable item first; enabled again if a corpus has queries for it
         menu.getItem(i).setEnabled(false);

         for (ListIterator it=corpi.listIterator(); it.hasNext(); )
         {
            String corpus = (String) it.next();
            if (memory.hasQueries( corpus, menu.getItem(i).getText()))
            {
               menu.getItem(i).setEnabled(true);
               break; // for-loop
            }
         }
      }
   }

   /**
    * Makes a popup menu item for a query.
    * @param statShort the short name of the query
    */
   private ZMenuItem makeQueryItem( String statShort, ActionListener al)
   {
      ZMenuItem mi = new ZMenuItem(statShort);
      // The "q:" prefix tells the listener this is a query item, separate from the same-named edit
      // commands such as Rename.
      mi.setActionCommand("q:"+statShort);
      mi.addActionListener(al);
      return mi;
   }

}
