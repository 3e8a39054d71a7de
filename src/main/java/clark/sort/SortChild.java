package clark.sort;

import clark.editor.ClarkEditor;
import clark.extract.ConcordanceInfo;
import clark.multiApply.multitool.undo.SortUndoEvent;
import clark.sort.keys.ClarkKey;
import clark.sort.keys.SortKey;
import clark.sort.keys.TableSortKey;
import clark.tokenizer.NOTokenizer;
import clark.tokenizer.TokeManager;
import clark.tokenizer.Toke;
import clark.tokenizer.Tokenizer;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.xpath.AtomicObject;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.StringFunctions;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedList;

/**
 * Sorts nodes by a list of keys. Selected nodes are grouped by parent and each group is reordered
 * among the places its nodes hold, so other siblings stay where they are; equal values keep their
 * order. Keys are compared one after the other: a value order from the DTD (enumerated attribute
 * values), then numbers when the key is numeric, then the tokens: the category order of the
 * primitive tokenizer first, then the token text. With a DTD name the tokenizer and the numeric
 * flag come from the DTD's element and attribute features.
 */
public class SortChild
{
	private SortUndoEvent undo;

	// tokenizer -> (category -> rank), filled while sorting
	private Hashtable ranks = new Hashtable();

	/** Values of one node for every key. */
	private static class Row
	{
		Object item;
		Val[] vals;
	}

	/** Value of one node for one key. */
	private static class Val
	{
		int rank = -1;
		double num = Double.NaN;
		int[] cats;
		String[] texts;
	}

	public void stopUndo()
	{
		undo = null;
	}

	/**
	 * The order of every parent changed from now on is recorded in sue.
	 */
	public void startUndoRecording(SortUndoEvent sue)
	{
		undo = sue;
	}

	/**
	 * Sorts the nodes that xpath selects from root.
	 */
	public SortInfo sort(String dtd, Element root, String xpath, LinkedList keys)
	{
		LinkedList nodes;
		try
		{
			nodes = MainXPath.processXPath(xpath, root);
		}
		catch (Exception e)
		{
			nodes = new LinkedList();
		}
		return sort(dtd, nodes, keys);
	}

	/**
	 * Sorts the given nodes, each among its selected siblings.
	 */
	public SortInfo sort(String dtd, LinkedList nodes, LinkedList keys)
	{
		SortInfo si = new SortInfo();
		if (dtd != null && ClarkEditor.MEMORY.getDTDInfo(dtd) == null)
			dtd = null;
		LinkedList trees;
		try
		{
			trees = compileTrees(keys);
		}
		catch (Exception e)
		{
			return si;
		}
		// parent -> its selected children, in the order met
		IdentityHashMap groups = new IdentityHashMap();
		LinkedList parents = new LinkedList();
		for (int i = 0; i < nodes.size(); i++)
		{
			Node n = (Node)nodes.get(i);
			if (n.getNodeType() == Node.ATTRIBUTE_NODE)
				continue;
			si.selected++;
			Node p = n.getParentNode();
			if (p == null || p.getNodeType() != Node.ELEMENT_NODE)
				continue;
			IdentityHashMap group = (IdentityHashMap)groups.get(p);
			if (group == null)
			{
				group = new IdentityHashMap();
				groups.put(p, group);
				parents.add(p);
			}
			group.put(n, n);
		}
		si.element = parents.size();
		for (int i = 0; i < parents.size(); i++)
		{
			Element parent = (Element)parents.get(i);
			IdentityHashMap group = (IdentityHashMap)groups.get(parent);
			NodeList kids = parent.getChildNodes();
			int[] places = new int[group.size()];
			LinkedList rows = new LinkedList();
			for (int j = 0; j < kids.getLength(); j++)
			{
				if (group.containsKey(kids.item(j)))
				{
					places[rows.size()] = j;
					rows.add(makeRow(kids.item(j), kids.item(j), keys, trees, dtd));
				}
			}
			Collections.sort(rows, comparator(keys));
			Node[] order = new Node[kids.getLength()];
			boolean changed = false;
			for (int j = 0; j < order.length; j++)
				order[j] = kids.item(j);
			for (int j = 0; j < places.length; j++)
			{
				Node n = (Node)((Row)rows.get(j)).item;
				changed |= order[places[j]] != n;
				order[places[j]] = n;
			}
			if (!changed)
				continue;
			if (undo != null)
				undo.addEntry(parent, kids);
			final Node[] arr = order;
			parent.removeAllChildNodes();
			parent.addAllChildren(new NodeList()
			{
				public Node item(int index)
				{
					return arr[index];
				}

				public int getLength()
				{
					return arr.length;
				}

				public NodeList cloneList()
				{
					return this;
				}
			});
			si.parents.add(parent);
		}
		return si;
	}

	/**
	 * Sorts the rows of a concordance table. A table sort key with a prefix takes its expression
	 * from the child of the row named by the prefix (COM: the Comment child).
	 */
	public void tableSort(String dtd, ConcordanceInfo[] data, LinkedList keys) throws Exception
	{
		LinkedList trees = compileTrees(keys);
		LinkedList rows = new LinkedList();
		for (int i = 0; i < data.length; i++)
			rows.add(makeRow(data[i], data[i].getNode(), keys, trees, dtd));
		Collections.sort(rows, comparator(keys));
		for (int i = 0; i < data.length; i++)
			data[i] = (ConcordanceInfo)((Row)rows.get(i)).item;
	}

	/**
	 * Compiles the expressions of a list of keys.
	 *
	 * @return the list of compiled expressions (GeneralNode)
	 */
	public static LinkedList compileTrees(LinkedList keys) throws Exception
	{
		LinkedList res = new LinkedList();
		for (int i = 0; i < keys.size(); i++)
			res.add(MainXPath.compile(((ClarkKey)keys.get(i)).getKey()));
		return res;
	}

	private Row makeRow(Object item, Node node, LinkedList keys, LinkedList trees, String dtd)
	{
		Row row = new Row();
		row.item = item;
		row.vals = new Val[keys.size()];
		for (int k = 0; k < row.vals.length; k++)
		{
			ClarkKey key = (ClarkKey)keys.get(k);
			Node context = node;
			if (key instanceof TableSortKey && ((TableSortKey)key).getPrefix().length() > 0)
				context = part(node, ((TableSortKey)key).getPrefix());
			row.vals[k] = value(context, key, (GeneralNode)trees.get(k), dtd);
		}
		return row;
	}

	private static Node part(Node row, String prefix)
	{
		String name = prefix.equals("COM") ? "Comment" : prefix;
		for (Node c = row.getFirstChild(); c != null; c = c.getNextSibling())
		{
			if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(name))
				return c;
		}
		return null;
	}

	private Val value(Node context, ClarkKey key, GeneralNode tree, String dtd)
	{
		Val v = new Val();
		SortKey sk = (key instanceof SortKey) ? (SortKey)key : null;
		String s = "";
		Node first = null;
		if (context != null)
		{
			try
			{
				AtomicObject res = tree.eval(context);
				s = StringFunctions.getString(res);
				if (res.checkNodeListResult() && ((LinkedList)res.getTarget()).size() > 0)
					first = (Node)((LinkedList)res.getTarget()).getFirst();
			}
			catch (Exception e)
			{
				s = "";
			}
		}
		boolean number = sk != null && sk.getNumber();
		Tokenizer tok = null;
		if (dtd != null && first != null)
		{
			if (first.getNodeType() == Node.ATTRIBUTE_NODE)
			{
				String el = first.getParentNode().getNodeName();
				String at = first.getNodeName();
				number |= ClarkEditor.MEMORY.getDTDAttributeIsNumber(dtd, el, at);
				v.rank = ClarkEditor.MEMORY.getDTDAttributeValueNumber(dtd, el, at, s);
				tok = ClarkEditor.MEMORY.getDTDTokenizerForAttribute(dtd, el, at);
			}
			else
			{
				Node el = first.getNodeType() == Node.ELEMENT_NODE ? first : first.getParentNode();
				if (el != null && el.getNodeType() == Node.ELEMENT_NODE)
				{
					number |= ClarkEditor.MEMORY.getDTDElementIsNumber(dtd, el.getNodeName());
					tok = ClarkEditor.MEMORY.getDTDTokenizerForElement(dtd, el.getNodeName());
					if (el == first)
						s = elementValue(first, dtd, s);
				}
			}
		}
		else
		{
			tok = ClarkEditor.MEMORY.getTokenizer(sk != null ? sk.getTokenizer() : "[NoTokenizer]");
		}
		if (tok == null)
			tok = new NOTokenizer();
		if (sk != null && sk.getTrim())
			s = s.trim();
		if (sk != null && sk.getRev())
			s = new StringBuffer(s).reverse().toString();
		if (number)
		{
			try
			{
				v.num = Double.parseDouble(s.trim());
			}
			catch (NumberFormatException e)
			{
				v.num = Double.NaN;
			}
		}
		LinkedList tokes = (sk != null && sk.getNormalize()) ? tok.tokenizeNorm(s) : tok.tokenize(s);
		Hashtable catRanks = catRanks(tok);
		v.cats = new int[tokes.size()];
		v.texts = new String[tokes.size()];
		for (int i = 0; i < v.cats.length; i++)
		{
			Toke t = (Toke)tokes.get(i);
			Integer r = (Integer)catRanks.get(t.getCat());
			v.cats[i] = (r == null) ? Integer.MAX_VALUE : r.intValue();
			v.texts[i] = t.getValue();
		}
		return v;
	}

	/**
	 * The value of an element by the element-value keys of its DTD features, if it has any.
	 */
	private static String elementValue(Node el, String dtd, String def)
	{
		LinkedList trees = ClarkEditor.MEMORY.getDTDElementXPathParsedTree(dtd, el.getNodeName());
		if (trees == null || trees.size() == 0)
			return def;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < trees.size(); i++)
		{
			try
			{
				sb.append(StringFunctions.getString(((GeneralNode)trees.get(i)).eval(el)));
			}
			catch (Exception e)
			{
			}
		}
		return sb.toString();
	}

	/**
	 * Category ranks of a tokenizer: the sort order of its primitive tokenizer, then its own
	 * categories.
	 */
	private Hashtable catRanks(Tokenizer tok)
	{
		Hashtable res = (Hashtable)ranks.get(tok.getName());
		if (res != null)
			return res;
		res = new Hashtable();
		TokeManager prim = tok.getPrimitive();
		LinkedList cats = new LinkedList();
		if (prim != null)
			cats.addAll(prim.getSort());
		cats.addAll(tok.getCats());
		for (int i = 0; i < cats.size(); i++)
		{
			if (!res.containsKey(cats.get(i)))
				res.put(cats.get(i), new Integer(i));
		}
		ranks.put(tok.getName(), res);
		return res;
	}

	private static Comparator comparator(final LinkedList keys)
	{
		return new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				Val[] a = ((Row)o1).vals;
				Val[] b = ((Row)o2).vals;
				for (int k = 0; k < a.length; k++)
				{
					int c = compareVals(a[k], b[k]);
					ClarkKey key = (ClarkKey)keys.get(k);
					if (key instanceof SortKey && !((SortKey)key).getOrder())
						c = -c;
					if (c != 0)
						return c;
				}
				return 0;
			}
		};
	}

	private static int compareVals(Val a, Val b)
	{
		if (a.rank >= 0 || b.rank >= 0)
		{
			if (a.rank < 0)
				return 1;
			if (b.rank < 0)
				return -1;
			if (a.rank != b.rank)
				return a.rank < b.rank ? -1 : 1;
		}
		boolean an = !Double.isNaN(a.num), bn = !Double.isNaN(b.num);
		if (an || bn)
		{
			if (!an)
				return 1;
			if (!bn)
				return -1;
			if (a.num != b.num)
				return a.num < b.num ? -1 : 1;
		}
		int len = Math.min(a.cats.length, b.cats.length);
		for (int i = 0; i < len; i++)
		{
			if (a.cats[i] != b.cats[i])
				return a.cats[i] < b.cats[i] ? -1 : 1;
			int c = a.texts[i].compareTo(b.texts[i]);
			if (c != 0)
				return c;
		}
		return a.cats.length - b.cats.length;
	}
}
