/*
 * Keeps the editor's keyboard shortcuts as a table from a packed key-and-modifier code to a
 * ShortCut, loaded from a UTF-16BE XML file at construction and written back by saveMap. A key
 * listener builds the code from each key event, looks it up and passes any match to execute, which
 * sends the shortcut's command to the tree, menu, attribute table, query manager or XPath search.
 * The same packing by makeCode is used for loading, saving, lookup and turning an entry back into
 * a KeyStroke. If the file cannot be loaded, a built-in default set is used and saved in its
 * place.
 */
package clark.shortcut;

import clark.editor.ClarkEditor;
import clark.editor.SearchDialog;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.xpath.MainXPath;

import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.KeyStroke;

public class ShortcutManager extends KeyAdapter {

    /**
     * The map is read from disk here, so a new instance reflects the file as it is at that moment.
     */
    public ShortcutManager() {
        loadMap();
    }

    private void loadMap() {
        Element docElement = null;

        Document doc = null;
        try {
            // Any exception from the loader, such as a missing or unreadable file, leads to the
            // defaults, which are then saved so the next start finds a file.
            doc = Loader.loadDocumentAux(fileName, null, DefaultFileFilter.UTF_16BE, false);
        } catch (Exception e) {
            // error loading file, take default shortcuts and save them
            keymap = initShortcuts();
            saveMap();
            return;
        }

        // Each item in the result is cast to Element below, so the query must return only
        // elements.
        LinkedList result = MainXPath.processXPath("/key", doc.getDocumentElement());
        // In this case the map stays empty: the defaults are loaded only when the file fails to
        // load, not when it holds no keys.
        if (result.size() == 0)
            return; // return, no keymapping found in the file

        // else, traverse the keys and load mappings
        ListIterator lit = result.listIterator();
        while (lit.hasNext()) {
            docElement = (Element) lit.next();
            try {
                // A type or key that is not a number throws here and is caught at the bottom of
                // the loop, which drops only this entry.
                short type = Short.parseShort(docElement.getAttribute("type"));
                int key = Integer.parseInt(docElement.getAttribute("key"));

                ShortCut shortcut = null;
                // A "continue" inside a case skips the whole key entry, including the put, because
                // it applies to the enclosing while loop.
                switch (type) {
                    // in case of a query shortcut
                    case ShortCut.QUERY_HANDLER: {
                        // read the list of queries
                        LinkedList result2 = MainXPath.processXPath("query", docElement);
                        // A query shortcut with no query children is dropped.
                        if (result2.size() == 0)
                            continue;
                        Vector queries = new Vector();
                        Vector qTypes = new Vector();
                        // for each query read the name and tool type
                        ListIterator lit2 = result2.listIterator();
                        while (lit2.hasNext()) {
                            Element queryElement = (Element) lit2.next();
                            String name = queryElement.getAttribute("name");
                            // Both checks skip a query before either vector is added to, so the
                            // two vectors stay parallel, with the name and tool at the same index.
                            if (name.trim().length() == 0)
                                continue; // discard this query, invalid name
                            Integer qType = null;
                            try {
                                int dumpInt = Integer.parseInt(queryElement.getAttribute("tool"));
                                qType = new Integer(dumpInt);
                            } catch (Exception e) { // invalid query type, discard this query
                                continue;
                            }
                            queries.add(name);
                            qTypes.add(qType);
                        }
                        // Only the exact value "y" turns these flags on; any other value or an
                        // empty one leaves them false.
                        boolean context = docElement.getAttribute("context").equals("y");
                        boolean silent = docElement.getAttribute("silent").equals("y");
                        shortcut = new QueryShortcut(queries, qTypes, context, silent);
                        break;
                    }
                    // in case of an XPath shortcut
                    case ShortCut.XPATH_SEARCH: {
                        String query = docElement.getAttribute("comm");
                        if (query.trim().length() == 0)
                            continue; // discard this shortcut, reason none existent XPATH
                        // XPath shortcuts store their silent flag under "stealth", not "silent",
                        // matching what saveMap writes for this type.
                        boolean silent = docElement.getAttribute("stealth").equals("y");
                        shortcut = new XPathShortCut(query, silent);
                        break;
                    }
                    // Every type code not handled above, including unknown ones, becomes a plain
                    // ShortCut holding the "comm" text.
                    default: {
                        String command = docElement.getAttribute("comm");
                        if (command.trim().length() == 0)
                            continue; // discard this shortcut, no command present
                        shortcut = new ShortCut(type, command);
                    }
                }
                // If two entries use the same key code, the later one in the file replaces the
                // earlier one.
                if (shortcut != null)
                    keymap.put(new Integer(key), shortcut);
            } catch (Exception e) { /* The current shortcut seems to be corrupt, discard it */
            }
        }
    }

    /**
     * Rebuilds the whole file from the current map, writing one key element per entry in the
     * format that loadMap reads back.
     */
    public void saveMap() {
        Document doc = Loader.getEmptyDocument();

        // make key elements in the map
        Element keymapElement = doc.createElement("keymap");
        doc.appendChild(keymapElement);
        // Hashtable enumeration order is not defined, so the order of key elements in the file can
        // differ between saves.
        Enumeration enumeration = keymap.keys();
        while (enumeration.hasMoreElements()) {
            Integer key = (Integer) enumeration.nextElement();
            ShortCut shortcut = (ShortCut) keymap.get(key);

            Element keyElement = doc.createElement("key");
            // The map key is written as the packed code, so modifiers and key code share one
            // number, e.g. Ctrl+N is stored as 131150.
            keyElement.setAttribute("type", "" + shortcut.getType());
            keyElement.setAttribute("key", key.toString());

            // handle query shortcut
            if (shortcut.getType() == ShortCut.QUERY_HANDLER) {
                QueryShortcut qs = (QueryShortcut) shortcut;
                Vector queries = qs.getQueries();
                Vector qTypes = qs.getQTypes();
                for (int i = 0; i < queries.size(); i++) {
                    Element queryElement = doc.createElement("query");
                    queryElement.setAttribute("name", queries.get(i).toString());
                    queryElement.setAttribute("tool", qTypes.get(i).toString());
                    keyElement.appendChild(queryElement);
                }
                // mark context use option
                if (qs.isContextUse())
                    keyElement.setAttribute("context", "y");
                // default is false, anything other than y means false
                if (qs.getSilentMode())
                    keyElement.setAttribute("silent", "y");
            } else { // default case for all other types of shortut
                keyElement.setAttribute("comm", shortcut.getCommand());
                if (shortcut.getType() == ShortCut.XPATH_SEARCH) {
                    // mark messages should be suppressed when query executes
                    if (((XPathShortCut) shortcut).isSuppressingMessages())
                        keyElement.setAttribute("stealth", "y");
                }
            }
            keymapElement.appendChild(keyElement);
        }

        try {
            // Write failures are reported on the error stream; the map then stays unsaved.
            DOMPrinter.printDOM(keymapElement, fileName, null, null, DefaultFileFilter.UTF_16BE, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Hashtable getShortcuts() {
        return this.keymap;
    }

    /**
     * Scans the map for the first non-query shortcut whose command matches, then unpacks its code
     * into a KeyStroke. If several keys share a command, which one is returned depends on the
     * enumeration order.
     */
    public KeyStroke getKeyStroke(String command) {
        Enumeration enumeration = keymap.keys();
        while (enumeration.hasMoreElements()) {
            Integer key = (Integer) enumeration.nextElement();
            ShortCut shortcut = (ShortCut) keymap.get(key);
            // Query shortcuts are skipped, so they never match a command name.
            if (shortcut.getType() == ShortCut.QUERY_HANDLER)
                continue; // default case of a query, not a command
            if (shortcut.getCommand().equals(command)) {
                int code = key.intValue();
                return KeyStroke.getKeyStroke(ShortcutManager.decodeKey(code),
                    ShortcutManager.decodeMods(code));
            }
        }
        // No shortcut is bound to the command.
        return null;
    }

    /**
     * Plain keys with no modifier are not looked up, so typing text is never taken as a shortcut.
     * F3 is the one exception, so that the unmodified F3 "Next" default can fire.
     */
    public void keyPressed(KeyEvent e) {
        // hack for F3, shoot it with or without modifiers
        if (e.getModifiers() != 0 || e.getKeyCode() == KeyEvent.VK_F3) {
            int code = ShortcutManager.makeCode(e.getKeyCode(), e.getModifiers());
            Integer codeObj = new Integer(code);
            ShortCut shortCut = null;
            shortCut = (ShortCut) keymap.get(codeObj);
            if (shortCut == null)
                return; // was not a shortcut
            execute(shortCut); // is a shortcut, execute
            // The event is consumed only after a match, so keys that are not shortcuts still reach
            // the focused component.
            e.consume();
        }
    }

    /**
     * Tells whether the given key event matches a registered shortcut.
     */
    public boolean isShortCut(KeyEvent e) {
        int actualKey = e.getKeyCode();

        // KEY_TYPED events carry no key code, so the key char is used instead,
        // with lowercase letters turned into the matching uppercase key code
        if (e.getID() == KeyEvent.KEY_TYPED) {
            char keyChar = e.getKeyChar();
            // Only lowercase letters are raised, because VK_A to VK_Z equal the characters 'A' to
            // 'Z'; for example, a typed 'n' with Ctrl gives 78, which is VK_N, and packs to the
            // same code as the Ctrl+N entry.
            if (keyChar >= 'a' && keyChar <= 'z')
                keyChar = Character.toUpperCase(keyChar);
            actualKey = (int) keyChar;
        }

        int code = ShortcutManager.makeCode(actualKey, e.getModifiers());
        return keymap.containsKey(new Integer(code));
    }

    /**
     * Packs the modifiers into the upper 16 bits and the key code into the lower 16. For example,
     * VK_N (78) with CTRL_MASK (2) gives (2 << 16) | 78 = 131150. A key code above 0xFFFF would
     * spill into the modifier bits.
     */
    public static int makeCode(int keyCode, int modifierCode) {
        int code = (modifierCode << 16) | keyCode;
        return code;
    }

    /**
     * Reverses makeCode for the modifiers, e.g. 131150 >> 16 = 2.
     */
    public static int decodeMods(int code) {
        return code >> 16;
    }

    /**
     * Keeps the low 16 bits, e.g. 131150 & 0xFFFF = 78.
     */
    public static int decodeKey(int code) {
        return code & 0xFFFF;
    }

    /**
     * Routes the shortcut by its type; a type with no case here does nothing.
     */
    public void execute(ShortCut sc) {
        switch (sc.getType()) {
            // tree command
            case ShortCut.TREE_HANDLER: {
                // Tree commands are ignored without a beep when no document is open.
                if (ClarkEditor.MEMORY.getCurrent() == null)
                    return;
                ClarkEditor.clarkFrame.treeDesktop.getActiveTree().handleCommand(sc.getCommand());
                break;
            }

            // menu command
            case ShortCut.MENU_HANDLER:
                ClarkEditor.clarkFrame.commandHandler.handleMenuCommand(sc.getCommand());
                break;

            // attribute table command
            case ShortCut.ATTR_TABLE_HANDLER:
                ClarkEditor.clarkFrame.m_xmlAttribTable.handleCommand(sc.getCommand());
                break;

            // query shortcut
            case ShortCut.QUERY_HANDLER:
                QueryShortcutManager.handleCommand((QueryShortcut) sc);
                break;

            // XPath shortcut
            case ShortCut.XPATH_SEARCH: {
                // XPath searches need an open document; without one, the user gets a beep instead.
                if (ClarkEditor.MEMORY.getCurrent() == null) {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }
                SearchDialog.searchNode(sc.getCommand(),
                    ((XPathShortCut) sc).isSuppressingMessages());
                break;
            }

        }
    }

    /**
     * Builds a fresh default map each time it is called; all entries are menu commands.
     */
    public static Hashtable initShortcuts() {
        Hashtable keymap = new Hashtable();
        keymap.put(new Integer(ShortcutManager.makeCode(KeyEvent.VK_N, KeyEvent.CTRL_MASK)),
            new ShortCut(ShortCut.MENU_HANDLER, "New"));
        keymap.put(new Integer(ShortcutManager.makeCode(KeyEvent.VK_O, KeyEvent.CTRL_MASK)),
            new ShortCut(ShortCut.MENU_HANDLER, "Open"));
        keymap.put(new Integer(ShortcutManager.makeCode(KeyEvent.VK_S, KeyEvent.CTRL_MASK)),
            new ShortCut(ShortCut.MENU_HANDLER, "Save"));
        keymap.put(new Integer(ShortcutManager.makeCode(KeyEvent.VK_F4, KeyEvent.CTRL_MASK)),
            new ShortCut(ShortCut.MENU_HANDLER, "Close"));
        keymap.put(new Integer(ShortcutManager.makeCode(KeyEvent.VK_R, KeyEvent.CTRL_MASK)),
            new ShortCut(ShortCut.MENU_HANDLER, "ReImport"));
        keymap.put(new Integer(ShortcutManager.makeCode(KeyEvent.VK_X, KeyEvent.ALT_MASK)),
            new ShortCut(ShortCut.MENU_HANDLER, "Exit"));
        keymap.put(new Integer(ShortcutManager.makeCode(KeyEvent.VK_Z, KeyEvent.CTRL_MASK)),
            new ShortCut(ShortCut.MENU_HANDLER, "Undo"));
        keymap.put(new Integer(ShortcutManager.makeCode(KeyEvent.VK_F, KeyEvent.CTRL_MASK)),
            new ShortCut(ShortCut.MENU_HANDLER, "Search"));
        // F3 is bound with no modifier, which keyPressed allows through only because of its F3
        // exception.
        keymap.put(new Integer(ShortcutManager.makeCode(KeyEvent.VK_F3, 0)), new ShortCut(
            ShortCut.MENU_HANDLER, "Next"));
        keymap.put(new Integer(ShortcutManager.makeCode(KeyEvent.VK_F3, KeyEvent.SHIFT_MASK)),
            new ShortCut(ShortCut.MENU_HANDLER, "Previous"));
        keymap.put(new Integer(ShortcutManager.makeCode(KeyEvent.VK_L, KeyEvent.CTRL_MASK)),
            new ShortCut(ShortCut.MENU_HANDLER, "Compile DTD"));
        keymap.put(new Integer(ShortcutManager.makeCode(KeyEvent.VK_T, KeyEvent.CTRL_MASK)),
            new ShortCut(ShortCut.MENU_HANDLER, "Text Replace"));
        return keymap;
    }

    /**
     * Maps an Integer packed code from makeCode to its ShortCut; getShortcuts hands out this same
     * table.
     */
    private Hashtable keymap = new Hashtable();

    /**
     * This relative name is used for both loading and saving, so reads and writes go to the same
     * file.
     */
    private static final String fileName = "keymap.mem";
}
