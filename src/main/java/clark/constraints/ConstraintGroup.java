package clark.constraints;

import clark.internalFiles.DocumentManager;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Represents a constrainer group
 */
public class ConstraintGroup implements Serializable {

  public String name;
  public Vector constNames;  // contains names of constraints that belong to the group
  public String contextXPath;

  public ConstraintGroup(String name, Vector constNames, String contextXPath) {
    this.name = name;
    this.constNames = constNames;
    this.contextXPath = contextXPath;
  }

  public Element toDOM(Document doc) {
    Element root = doc.createElement("group");
    Element temp = doc.createElement("name");
    temp.appendChild(doc.createTextNode(name));
    root.appendChild(temp);
    temp = doc.createElement("context");
    temp.appendChild(doc.createTextNode(contextXPath));
    root.appendChild(temp);
    if (constNames != null) {
      for (int i = 0; i < constNames.size(); i++) {
        temp = doc.createElement("entry");
        temp.appendChild(doc.createTextNode((String)constNames.get(i)));
        root.appendChild(temp);
      }
    }
    return root;
  }

  /**
   * Evaluates "/group" against the given node. A parse failure is swallowed, leaves refs null and
   * returns null, just like having no matches. A group is dropped without notice unless it has a
   * name, a context and at least one entry; for example, a <group> with a name and context but
   * only blank <entry> children is skipped. When no group qualifies, the result is an empty list,
   * not null.
   */
  public static LinkedList DOM2Groups(Node source) {
    if (source == null) {
      return null;
    }
    LinkedList refs = null;
    try {
      refs = MainXPath.processXPath("/group", source);
    }
    catch (ParseException ex) {
    }
    if (refs == null || refs.size() == 0) {
      return null;  // no groups available
    }
    LinkedList results = new LinkedList();
    ListIterator li = refs.listIterator();
    String name,context;
    Vector entries;
    NodeList children;
    Element curChild,curRef;
    String tempStr;
    while (li.hasNext()) {
      curRef = (Element)li.next();
      name = null;
      context = null;
      entries = new Vector();
      children = curRef.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
        if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }
        curChild = (Element)children.item(i);
        tempStr = curChild.getTagName();
        if (tempStr.equals("name")) {
          name = ConstraintUtils.getValue(curChild);
        }
        else if (tempStr.equals("context")) {
          context = ConstraintUtils.getValue(curChild);
        }
        else if (tempStr.equals("entry")) {
          // getValue yields null for blank or non-text content, so such entries are not added.
          tempStr = ConstraintUtils.getValue(curChild);
          if (tempStr != null) {
            entries.add(tempStr);
          }
        }
      }
      if (name != null && context != null && entries.size() != 0) {
        results.add(new ConstraintGroup(name,entries,context));
      }
    }
    return results;
  }

  /**
   * The lookup is keyed by the group's name.
   */
  public String getCorpusName() {
    return DocumentManager.getManager().getCorpusName(name);
  }

}
