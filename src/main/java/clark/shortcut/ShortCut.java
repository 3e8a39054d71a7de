package clark.shortcut;

/**
 * Holds the shortcur code in info format, quick
 * fast, and can be saved to disk.  Use a hash table
 * to map between ActionCodes and ShortCuts.
 */

public class ShortCut {

    /**
     * TREE_HANDLER tells the system it is a shortcut
     * that is handled by the same tree event handler
     * that handles tree action publically.  Such action
     * is triggered by calling a TreeEvent with the command
     * given here.
     */
    public static final short TREE_HANDLER = 0;
   /**
    * MENU_HANDLER tells the system this is an
    * event to be handled by the MenuBar handler, just like
    * if the user selected a menu item.  String command is only
    * a label for such an item
    */
   public static final short MENU_HANDLER = 1;
   /**
    * ATTR_TABLE_HANDLER tells us the string command
    * is to be passed to the AttrTable for command registration,
    * just like we do for menu items.
    */
   public static final short ATTR_TABLE_HANDLER = 2;
   /**
    * Says we will hold a reference to an SC query here.
    */
   public static final short QUERY_HANDLER = 5;
   /**
    * Says we will hold extended info for the XPATH search dialog.
    */
   public static final short XPATH_SEARCH = 6;

    /**
     * Expected to be one of the handler constants above; it decides how command is read.
     */
    private short type;
    private String command;

    public ShortCut(short type,String command) {
	this.type = type;
	this.command = command;
    }

    public short getType(){
	return type;
    }

    /**
     * May be null: QueryShortcut always passes null. ShortcutDialog skips QUERY_HANDLER and
     * XPATH_SEARCH entries when matching commands.
     */
    public String getCommand(){
	return command;
    }

}
