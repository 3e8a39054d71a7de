package clark.editor.XMLTree;

import clark.common.DOMUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.w3c.dom.Node;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Chooses the name of a new element: one inserted among the children of a node, or one put
 * around the middle of a text node cut in three. The names the DTD allows at that place come
 * first; around text a comment ("<!-->") may be chosen as well.
 */
public class TagChooser {

    private LinkedList all = new LinkedList();
    private LinkedList allowed = null;

    /**
     * A new child of parent at position; with no parent (several places) only all the names are
     * offered.
     */
    public TagChooser(Node parent, int position) {
        fill(parent, position, position, false, false);
    }

    /**
     * A new element around the middle of the text node at childIndex of parent, whose text is cut
     * into left, middle and right parts of the given lengths.
     */
    public TagChooser(Node parent, int left, int middle, int right, int childIndex) {
        fill(parent, childIndex, childIndex + 1, left > 0, right > 0);
        all.addFirst("<!-->");
        if (allowed != null)
            allowed.addFirst("<!-->");
    }

    private void fill(Node parent, int before, int after, boolean textBefore, boolean textAfter) {
        DTD dtd = ClarkEditor.MEMORY.getDocumentDTD(ClarkEditor.MEMORY.getCurrent());
        if (dtd == null)
            return;
        for (ListIterator it = dtd.getAllTags(); it.hasNext();)
            all.add(it.next());
        XMLTreeModelZ.sortStringList(all);
        if (parent == null || parent.getNodeType() != Node.ELEMENT_NODE)
            return;
        LinkedList word = DOMUtils.makeWord(DOMUtils.pickChildren(parent));
        LinkedList prev = new LinkedList(word.subList(0, Math.min(before, word.size())));
        LinkedList next = new LinkedList(word.subList(Math.min(after, word.size()), word.size()));
        if (textBefore)
            prev.add("#PCDATA");
        if (textAfter)
            next.addFirst("#PCDATA");
        allowed = new LinkedList();
        try {
            List p = DOMUtils.normalizeList(prev);
            List n = DOMUtils.normalizeList(next);
            for (ListIterator it = dtd.getPossibleElements(parent.getNodeName(), p.listIterator(), n.listIterator()); it.hasNext();)
                allowed.add(it.next());
        } catch (Exception e) {
            // a DTD that cannot answer leaves only all the names
        }
        XMLTreeModelZ.sortStringList(allowed);
    }

    /** Shows the chooser with the name selected preset; returns the name or null. */
    public String showDialog(String selected) {
        ParentChooser chooser = new ParentChooser(all, null, allowed, null, null, "Choose a tag");
        chooser.setSelected(selected);
        return chooser.chooseParent();
    }
}
