package clark.xpath;

import clark.w3c.dom.Node;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The variables of XPath evaluation: the generated string literals ($##n##) and the bindings of
 * {name := expression}. Variables live in generations; a lookup searches from the newest
 * generation down, and removing a generation drops everything defined since it was created.
 */
public class Environment {

	private static Environment environment = new Environment();

	// one Hashtable (name -> Entry) per generation, the newest last
	private Vector generations = new Vector();

	private Environment() {
		reset();
	}

	public static Environment getEnvironment() {
		return environment;
	}

	/**
	 * Forgets every variable and leaves one empty base generation.
	 */
	public synchronized void reset() {
		generations.clear();
		generations.add(new Hashtable());
	}

	/**
	 * Opens a new generation and returns its number for removeGeneration.
	 */
	public synchronized int createGeneration() {
		generations.add(new Hashtable());
		return generations.size() - 1;
	}

	/**
	 * Drops the given generation and every newer one. The base generation is only emptied.
	 */
	public synchronized void removeGeneration(int gen) {
		if (gen < 1) {
			reset();
			return;
		}
		while (generations.size() > gen)
			generations.remove(generations.size() - 1);
	}

	/**
	 * Binds name to an expression in the newest generation. An atom is its own value; any other
	 * expression gets its value from evalVariable.
	 */
	public synchronized void setVariable(String name, GeneralNode node) {
		((Hashtable) generations.lastElement()).put(name, new Entry(name, node));
	}

	/**
	 * Evaluates the expression bound to name against the context node and keeps the result as
	 * the variable's value.
	 */
	public void evalVariable(String name, Node context) throws ParseException {
		Entry entry = findEntry(name);
		if (entry == null)
			throw new ParseException("Variable '" + name + "' not defined!");
		entry.value = entry.reference.eval(context);
	}

	/**
	 * Returns the value of a variable; throws ParseException when it is not defined or not yet
	 * evaluated.
	 */
	public AtomicObject getVariable(String name) throws ParseException {
		Entry entry = findEntry(name);
		if (entry == null)
			throw new ParseException("Variable '" + name + "' not defined!");
		if (entry.value == null)
			throw new ParseException("Variable '" + name + "' has no value!");
		return entry.value;
	}

	/**
	 * Returns the type of the variable's value (or of its expression while it has none), -1 when
	 * it is not defined.
	 */
	public short getVarType(String name) {
		Entry entry = findEntry(name);
		if (entry == null)
			return -1;
		if (entry.value != null)
			return entry.value.getType();
		return entry.reference.getReturnType();
	}

	private synchronized Entry findEntry(String name) {
		for (int i = generations.size() - 1; i >= 0; i--) {
			Entry entry = (Entry) ((Hashtable) generations.get(i)).get(name);
			if (entry != null)
				return entry;
		}
		return null;
	}
}
