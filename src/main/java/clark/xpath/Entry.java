/*
 * Pairs a name with an expression node and, when that node is an atomic symbol, keeps it as the
 * value; toString prints all three parts.
 */
package clark.xpath;

class Entry {
	String name;
	GeneralNode reference;
	AtomicObject value = null;

	Entry(String name, GeneralNode node){
		this.name = name;
		reference = node;
		if( node.getNodeType() == Defs.ATOMIC_SYMBOL)
			value = (AtomicObject)node;
	}
	public String toString(){
		return new StringBuffer()
				.append(name)
				.append(" : ")
				.append(reference)
				.append(" (").append(value).append(")")
				.toString();
	}
}
