package clark.editor.KeyboardManager;

import clark.editor.ClarkEditor;
import clark.memory.Memory;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.JOptionPane;

/**
 * The auxiliary keyboards: named tables that turn a typed Latin character into another one
 * while the auxiliary keyboard is in use. The hot keys pressed together switch between the
 * Latin and the auxiliary keyboard. The keyboards are kept in keyboards.mem.
 */
public class KeyboardManager {

	/** Name of the active keyboard, "" when none is active. */
	public static String kbdName = "";

	static final String KBD_FILE = "keyboards.mem";

	/** name -> Hashtable of Character -> Character */
	static Hashtable keyboards = new Hashtable();

	private static Hashtable active = null;
	private static int mainKey = KeyEvent.VK_CONTROL;
	private static int auxKey = KeyEvent.VK_SHIFT;
	private static int lastPressed = -1;
	private static boolean switched = false;
	private static KeyEvent lastEvent = null;

	public static void loadKbds() {
		try {
			keyboards = (Hashtable) Memory.loadObjects(new Hashtable(), KBD_FILE);
		} catch (Exception e) {
			keyboards = new Hashtable();
		}
	}

	static void dumpKbds() {
		Memory.dumpObjects(keyboards, KBD_FILE, "keyboards");
	}

	/** Sorted keyboard names. */
	static LinkedList getNames() {
		LinkedList names = new LinkedList(keyboards.keySet());
		Collections.sort(names);
		return names;
	}

	/**
	 * Makes the named keyboard the auxiliary one; an empty name leaves none active. An unknown
	 * name keeps the old keyboard and, with report set, tells the user.
	 */
	public static void activateKBD(String name, boolean report) {
		if (name == null || name.length() == 0) {
			kbdName = "";
			active = null;
			return;
		}
		Hashtable kbd = (Hashtable) keyboards.get(name);
		if (kbd == null) {
			if (report)
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "There is no keyboard '" + name + "'!",
					"Keyboard", JOptionPane.ERROR_MESSAGE);
			return;
		}
		kbdName = name;
		active = kbd;
	}

	/** Sets the hot keys (key codes); aux is -1 when the main hot key alone switches. */
	public static void setKeys(int main, int aux) {
		mainKey = main;
		auxKey = aux;
	}

	static int getMainKey() {
		return mainKey;
	}

	static int getAuxKey() {
		return auxKey;
	}

	/** The character the active auxiliary keyboard gives for c. */
	public static char getAuxChar(char c) {
		if (active == null)
			return c;
		Character mapped = (Character) active.get(new Character(c));
		return mapped == null ? c : mapped.charValue();
	}

	/**
	 * Watches the hot keys in every key event of the editor's components. With both hot keys
	 * down the keyboard is switched once and the event is consumed; with a single hot key the
	 * switch comes when it is released with no other key pressed meanwhile.
	 */
	public static void check4keys(KeyEvent e) {
		if (e == lastEvent)
			return;
		lastEvent = e;
		int code = e.getKeyCode();
		if (e.getID() == KeyEvent.KEY_PRESSED) {
			if (auxKey != -1 && (code == mainKey || code == auxKey) && isDown(mainKey, e) && isDown(auxKey, e)) {
				if (!switched) {
					switched = true;
					switchKeyboard();
				}
				e.consume();
			}
			lastPressed = code;
		} else if (e.getID() == KeyEvent.KEY_RELEASED) {
			if (code == mainKey || code == auxKey)
				switched = false;
			if (auxKey == -1 && code == mainKey && lastPressed == mainKey) {
				switchKeyboard();
				e.consume();
			}
			lastPressed = -1;
		}
	}

	private static boolean isDown(int key, KeyEvent e) {
		int mask = 0;
		switch (key) {
			case KeyEvent.VK_SHIFT: mask = InputEvent.SHIFT_DOWN_MASK; break;
			case KeyEvent.VK_CONTROL: mask = InputEvent.CTRL_DOWN_MASK; break;
			case KeyEvent.VK_ALT: mask = InputEvent.ALT_DOWN_MASK; break;
			case KeyEvent.VK_ALT_GRAPH: mask = InputEvent.ALT_GRAPH_DOWN_MASK; break;
			case KeyEvent.VK_META: mask = InputEvent.META_DOWN_MASK; break;
		}
		if (mask != 0)
			return (e.getModifiersEx() & mask) != 0;
		return e.getKeyCode() == key || lastPressed == key;
	}

	private static void switchKeyboard() {
		if (ClarkEditor.clarkFrame != null && ClarkEditor.clarkFrame.commandHandler != null)
			ClarkEditor.clarkFrame.commandHandler.handleMenuCommand("Keyboard Switch");
	}
}
