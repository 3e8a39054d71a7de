package clark.constraints;

import clark.multiApply.UniversalProcessor;
import clark.w3c.dom.Document;
import clark.w3c.dom.Node;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

/**
 *
 * Only processes those constraints that properly specify value constraints.
 */
public class ParentConstrainer {

    public ParentConstrainer() {
    }

    /**
     * Constraints get taken from ValueConstraintsManagerDialog
     *
     * for each (valid) constraint, pick only the names of element nodes selected
     * both by the target xpath and by the constraint source.
     *
     */
    public static LinkedList getConstrainedParents(String doc,
            LinkedList parents, String corpus) {

        // Returns null when there are no constraints or no parents, or when no constraint reached
        // any parent. An empty list means constraints matched but their name sets had nothing in
        // common.
        ValueConstraintsManagerDialog vcmd = new ValueConstraintsManagerDialog(true);
        Vector availCons = vcmd.getConstsForApply(doc, 1);

        if (availCons == null ||
                availCons.size() == 0 ||
                parents.size() == 0) {
            return null;
        }

        LinkedList reachedParents = null;
        GeneralNode constextCompiled = null;
        // The static source is computed against the first parent's document, so all parents are
        // assumed to share that document.
        Document parDocument = ((Node) parents.get(0)).getOwnerDocument();
        LinkedList constNodeSet;

        for (int i = 0; i < availCons.size(); i++) {

            // get the constraint
            ValueConstraint vc = (ValueConstraint) availCons.get(i);

            // if it not a valid value constraint, skip this one
            if (!vc.isValidContent()) {
                continue;
            }

            LinkedList targetXPathNodes;
            // Target nodes come from the apply corpus for each constraint, independently of the
            // parents passed in.
            targetXPathNodes = UniversalProcessor.retrieveSource(null, 1, vc.getTargetXPath());

            // if no target nodes selected in the apply corpus ,skip this one
            if (targetXPathNodes.size() == 0) {
                continue;
            }

            constNodeSet = null;
            constextCompiled = null;

            // Source type 100 computes the source set per parent node. Any other type computes it
            // once per constraint and reuses it for every parent.
            if (vc.getSourceType() != 100) {
                // in this case, constNodeSet is going to be a STATIC set of "classes"
                constNodeSet = ConstraintDataUtils.calculateStaticSource(parDocument, vc, corpus);

                // if we didn't get any target nodes, skip this one
                if (constNodeSet == null) {
                    continue;
                }
            } else {
                // in this case, constNodeSet is going to be a DYNAMIC set of "classes" (to be calculated for each node)
                constextCompiled = MainXPath.compile(vc.getSourceExpr());
            }

            // ok, keep only the intersection of target and constraint source nodes
            for (int j = 0; j < parents.size(); j++) {
                Node currNode = (Node) parents.get(j);

                // Parents that the target XPath does not select are skipped. The lookup is linear,
                // so the cost grows with parents times targets.
                if (targetXPathNodes.indexOf(currNode) == -1) {
                    continue;
                }

                // if we should compute the source nodes set dynamically, do so
                if (vc.getSourceType() == 100) {
                    constNodeSet = ConstraintDataUtils.calculateRelativeSource(currNode, constextCompiled, vc, corpus);

                    // if no nodes found, skip this entry
                    if (constNodeSet == null) {
                        continue;
                    }
                }

                // ok, update reachedParents to contain only the intersection
                reachedParents = intersectLists(reachedParents, constNodeSet);
            }
        }

        return reachedParents;
    }

    private static LinkedList intersectLists(LinkedList reachedParents,
            LinkedList newparents) {
        if (reachedParents == null) {
            // The first source set that arrives becomes the starting set, including any duplicate
            // names.
            return toStrings(newparents);
        } else {
            LinkedList thisnodes = toStrings(newparents);
            ListIterator rpit = reachedParents.listIterator();
            String rpnext = null;
            while (rpit.hasNext()) {
                rpnext = (String) rpit.next();

                // remove the current one if the new list doesn't contain it
                if (!thisnodes.contains(rpnext)) {
                    // Removal goes through the iterator so the walk over the same list stays
                    // valid.
                    rpit.remove();
                }
            }

            // return the intersection of the two sets
            return reachedParents;
        }
    }

    private static LinkedList toStrings(LinkedList newparents) {
        LinkedList toReturn = new LinkedList();

        ListIterator nlit = newparents.listIterator();
        Node currNode = null;

        while (nlit.hasNext()) {
            currNode = (Node) nlit.next();
            // keep element nodes only
            if (currNode.getNodeType() == Node.ELEMENT_NODE) {
                toReturn.add(currNode.getNodeName());
            }
        }
        return toReturn;
    }
}
