package clark.editor.XMLTree.layout;

import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.AtomicObject;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.Color;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.Vector;

/**
 * The <i>TreeLayoutManager</i> class. Implements data support for a <i>TreeTableModel</i>.
 */
public class TreeLayoutManager implements Serializable {
	// parallel columns: 0 element names (sorted), 1 color indexes, 2 compiled patterns, 3 pattern texts
	private Vector[] data;
	private boolean enabled = false;
	
	private boolean keepOriginalToolTip = true;
	
	private String graphTreeLayout = null;
	
	public TreeLayoutManager() {
		data = new Vector[4];
		data[0] = new Vector();
		data[1] = new Vector();
		data[2] = new Vector();
		data[3] = new Vector();
	}
	
	public int addName(String name) {
		for (int i=0; i < data[0].size(); ++i) {
			int x = name.compareTo((String)data[0].get(i));
			if (x == 0) return i;
			else
			if (x < 0) {
				data[0].insertElementAt(name, i);
				return i;
			}
		}
		
		data[0].add(name);
		return data[0].size()-1;
	}
	
	public int getLength() {
		return data[0].size();
	}
	
	public void putColor(int pos, Integer color) {
		if (data[0].size() == data[1].size())
			data[1].setElementAt(color, pos);
		else
		if (pos == data[1].size())
			data[1].add(color);
		else
			data[1].insertElementAt(color, pos);
	}
	
	public void putString(int pos, String str) {
		if (data[0].size() == data[3].size())
			data[3].setElementAt(str, pos);
		else
		if (pos == data[3].size())
			data[3].add(str);
		else
			data[3].insertElementAt(str, pos);
	}
	
	public Color getColor(int pos) {
		return decodeColor(((Integer)data[1].get(pos)).intValue());
	}
	
	public int getColorIndex(int pos) {
		return ((Integer)data[1].get(pos)).intValue();
	}
	
	public void putPattern(int pos, LinkedList patt) {
		if (data[0].size() == data[2].size())
			data[2].setElementAt(patt, pos);
		else
		if (pos == data[2].size())
			data[2].add(patt);
		else
			data[2].insertElementAt(patt, pos);
	}
	
	public int getIndex(String name) {
		if (data[0].size() == 0) return -1;
	
		int left = 0, right = data[0].size()-1, mid, x;
		
		do {
			mid = (left+right)/2;
			x = name.compareTo((String)data[0].get(mid));
			if (x == 0) return mid;
			else if (x < 0) right = mid-1;
			else left = mid+1;
		}
		while (left <= right);
		
		return -1;
	}
	
	public static LinkedList parsePattern(String pattern, int key) throws Exception {
		LinkedList res = new LinkedList();
		
		int j;
		char c;
		StringBuffer temp = new StringBuffer();
		
		for (int i=0; i < pattern.length(); ++i) {
			c = pattern.charAt(i);
			if (c == '{' && (i == 0 || pattern.charAt(i-1) != '^')) {
				j = pattern.indexOf('}', i);
				if (j == -1)
					throw new Exception("Expected '}' at row "+(key+1)+".");
				
				if (temp.length() > 0) {
					filterForEsc(temp);
					res.add(temp.toString());
					temp = new StringBuffer();
				}
					
				if (pattern.charAt(i+1) == '@') {
					String attr = pattern.substring(i+2, j).trim();
					if (attr.length() == 0)
						throw new Exception("Invalid attribute name at row "+(key+1)+".");
					
					// attribute references are marked with a leading \u0001
					res.add("\u0001"+attr);
					i = j;
				}
				else
				if (pattern.charAt(i+1) == '%') {
					String keyName = pattern.substring(i+2, j).trim();
					if (keyName.length() == 0)
						throw new Exception("Invalid key name at row "+(key+1)+".");
					
					String xpathKey = ClarkEditor.MEMORY.getXPathMacro(keyName);
					if (xpathKey == null)
						throw new Exception("Key name not found at row "+(key+1)+" : '"+keyName+"'.");
					
					try {
						res.add(MainXPath.compile(xpathKey));
						i = j;
					}
					catch (ParseException ex) {
						throw new Exception("Error compiling key '"+xpathKey+"' at row "+(key+1) + " :\n" +
							ex.getMessage());
					}
				}
				else {
					try {
						res.add(MainXPath.compile(pattern.substring(i+1, j).trim()));
						i = j;
					}
					catch (ParseException ex) {
						throw new Exception("Error compiling XPath at row "+(key+1) + " :\n" +
							ex.getMessage());
					}
				}
			}
			else
				temp.append(c);
		}
		
		if (temp.length() > 0) {
			filterForEsc(temp);
			res.add(temp.toString());
		}
		
		if (res.size() == 0) return null;
		
		return res;
	}
	
	public static void filterForEsc(StringBuffer b) {
		int i = indexOf(b, "^{");
		while (i != -1) {
			b.deleteCharAt(i);
			i = indexOf(b, "^{", i);
		}
	}
	
	public static int indexOf(StringBuffer buf, String s) {
		return indexOf(buf, s, 0);
	}
	
	public static int indexOf(StringBuffer buf, String s, int from) {
		for (int i=from; i < buf.length(); ++i) {
			if (buf.charAt(i) == s.charAt(0)) {
				if (i+s.length() <= buf.length()) {
					int j;
					for (j=1; j < s.length(); ++j)
						if (buf.charAt(i+j) != s.charAt(j))
							break;
					
					if (j == s.length())
						return i;
				}
			}
		}
		
		return -1;
	}
	
	public String getText(int pos, Element node) {
		LinkedList patt = (LinkedList)data[2].get(pos);
		if (patt == null) return null;
		
		String s = "";
		
		for (int i=0; i < patt.size(); ++i) {
			if (patt.get(i) instanceof GeneralNode) {
				AtomicObject temp = MainXPath.executeCanonical((GeneralNode)patt.get(i), node);
				switch (temp.getType()) {
					case 1:
						LinkedList nodes = (LinkedList)temp.getTarget();
						for (int j=0; j < nodes.size(); ++j) {
							Node x = (Node)nodes.get(j);
							switch (x.getNodeType()) {
								case Node.ELEMENT_NODE:
									s += x.getNodeName();
									break;
								case Node.ATTRIBUTE_NODE:
									s += x.getNodeValue();
									break;
								case Node.TEXT_NODE:
									s += x.toString();
									break;
								default:
									s += ((Node)nodes.get(j)).getNodeValue();
									break;
							}
							if (j < nodes.size()-1) s += " ";
						}
						break;
					
					case 3:
						Double num = (Double)temp.getTarget();
						if (num.intValue() == num.doubleValue())
							s += num.intValue();
						else
							s += num.doubleValue();
						break;
					
					default:
						s += temp.getTarget().toString();
				}
			}
			else {
				String x = patt.get(i).toString();
				if (x.charAt(0) == '\u0001')
					s += node.getAttribute(x.substring(1).trim());
				else
					s += x;
			}
		}
		
		return s;
	}
	
	public String getPattern(int pos) {
		return (String)data[3].get(pos);
	}
	
	public void setEnabled(boolean value) {
		enabled = value;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public static Color decodeColor(int val) {
		switch (val) {
			case 0:
				return Color.white;
			case 1:
				return Color.green;
			case 2:
				return Color.blue;
			case 3:
				return Color.red;
			case 4:
				return Color.black;
			case 5:
				return Color.gray;
			case 6:
				return Color.lightGray;
			case 7:
				return Color.cyan;
			case 8:
				return Color.yellow;
			case 9:
				return Color.orange;
			case 10:
				return Color.pink;
			case 11:
				return Color.magenta;
		}
		
		return null;
	}
	
	public void recompileKeys() {
		for (int i=0; i < data[2].size(); ++i)
			if (containsKeys((String)data[3].get(i)))
				try {
					data[2].setElementAt(parsePattern((String)data[3].get(i), -1), i);
				}
				catch (Exception ex) {
				}
	}
	
	private boolean containsKeys(String pattern) {
		int i=-1;
		do {
			i = pattern.indexOf("{%", i+1);
			if (i == -1) return false;
			if (i == 0) return true;
		}
		while (pattern.charAt(i-1) == '^');
		
		return true;
	}
	
	public void clearAll() {
		data[0].clear();
		data[1].clear();
		data[2].clear();
		data[3].clear();
	}
	
	public void update(DTD dtd) {
		for (int i=0; i < data[0].size(); ++i)
			if (!dtd.isElementDeclared((String)data[0].get(i))) {
				data[0].remove(i);
				data[1].remove(i);
				data[2].remove(i);
				data[3].remove(i);
				--i;
			}
	}
	
	public boolean isOriginalToolTip() {
		return keepOriginalToolTip;
	}
	
	public void setOriginalToolTip(boolean value) {
		keepOriginalToolTip = value;
	}
	
	public String getGraphLayout() {
		return graphTreeLayout;
	}
	
	public void setGraphLayout(String value) {
		graphTreeLayout = value;
	}
}
