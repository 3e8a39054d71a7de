package clark.loader;

import clark.dtd.DTD;
import clark.w3c.dom.Element;
import clark.w3c.dom.NamedNodeMap;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

/**
 * Adds the DTD's default attribute values missing from a tree, or removes the attributes whose
 * value equals the declared default.
 */
public class AttributeFilter
{
	/**
	 * @return the number of attributes added
	 */
	public static int addDefaults(Element e, DTD dtd)
	{
		return filter(e, dtd, true);
	}

	/**
	 * @return the number of attributes removed
	 */
	public static int removeDefaults(Element e, DTD dtd)
	{
		return filter(e, dtd, false);
	}

	private static int filter(Element e, DTD dtd, boolean add)
	{
		int count = 0;
		try {
			String[] names = dtd.getAttributes(e.getNodeName());
			NamedNodeMap attrs = e.getAttributes();
			for (int i = 0; names != null && i < names.length; i++) {
				String def = defaultValue(dtd.getAttributeDefault(e.getNodeName(), names[i]));
				if (def == null)
					continue;
				Node attr = attrs.getNamedItem(names[i]);
				if (add && attr == null) {
					e.setAttribute(names[i], dtd.expandEntities(def));
					count++;
				} else if (!add && attr != null && attr.getNodeValue().equals(dtd.expandEntities(def))) {
					e.removeAttribute(names[i]);
					count++;
				}
			}
		} catch (Exception ex) {
			// an element the DTD does not declare keeps its attributes
		}
		NodeList children = e.getChildNodes();
		for (int i = 0; children != null && i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
				count += filter((Element) children.item(i), dtd, add);
		}
		return count;
	}

	/**
	 * The value of a declared default ("#FIXED v" gives v), or null for #REQUIRED and #IMPLIED.
	 */
	private static String defaultValue(String def)
	{
		if (def.startsWith("#FIXED"))
			return def.substring(6).trim();
		return def.startsWith("#") ? null : def;
	}
}
