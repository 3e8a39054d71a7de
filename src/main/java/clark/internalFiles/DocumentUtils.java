/*
 * Static helpers for the internal document index, a DOM tree in which a Corpuses element holds
 * nested fileGroup elements, each named by its name attribute. A group's location is passed around
 * in three forms: as a DOM element, as a readable local path such as "[corpus] group : sub", and
 * as an XPath string. getLocalPath, local2XPath and getLocalXPath convert between these forms, and
 * MainXPath turns the XPath back into elements. Other helpers pick an unused CE<n>.dat data file
 * name, check the SYSTEM / Queries / tool group layout to find a folder's tool, format stored
 * timestamps, and run JOptionPane loops that ask again until a usable document, group or corpus
 * name is given or the user cancels.
 */
package clark.internalFiles;

import clark.charConverter.CharManager;
import clark.common.ClarkDialog;
import clark.editor.ClarkEditor;
import clark.multiApply.MDefs;
import clark.multiApply.SIProvider;
import clark.w3c.dom.Attr;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

public class DocumentUtils {
    /**
     * Dialog type codes. FileManagerDialog.getApproveButton maps each code to the label of its
     * approve button.
     */
    public static final int OPEN_DIALOG = 1;
    public static final int REMOVE_DIALOG = 2;
    public static final int MANAGER_DIALOG = 3;
    public static final int SELECT_DIALOG = 6;
    /**
     * Separates nested group names in a local path. local2XPath splits on it and skips exactly its
     * three characters.
     */
    public static final String CORPUS_DELIMITER = " : ";

    /**
     * Returns the data file name already recorded for this corpus and name when it has the
     * CE...dat form; otherwise returns the first CE<n>.dat name not in the manager's list. Any
     * exception during the lookup is swallowed and falls through to generating a new name.
     */
    public static String generateFileName(String corpus, String name) {
        DocumentManager manager = DocumentManager.getManager();
        String fileName;
        try {
            if(corpus != null) {
    	fileName = manager.getDocFileName(corpus, name);
    	if(fileName.startsWith("CE") && fileName.endsWith(".dat")) {
    	    return fileName;
    	}
            }
        } catch (Exception e) {
        }
        // pick the first unused CE<n>.dat name
        LinkedList fileList = manager.getAllFileNames();
        int i = 0;
        int max = fileList.size();
        // The loop tries the max+1 candidates CE1.dat to CE(max+1).dat, and the list holds only
        // max entries, so one candidate is always free. For example, with the list [CE1.dat,
        // CE3.dat], max is 2, CE1.dat is taken and CE2.dat is returned.
        while(i <= max) {
            if(fileList.indexOf("CE" + (i+1) + ".dat") == -1) {
                return "CE" + (i+1) + ".dat";		
            }
            i++;
        }
        return null;
    }

    /**
     * Converts a group element to its XPath in two steps, going through its local path. The
     * Corpuses element itself yields "", so its XPath is "" as well.
     */
    public static String getLocalXPath(Element node) {
        String localPath = getLocalPath(node);
        String localXPath = local2XPath(localPath);
        return localXPath;
    }

    /**
     * Evaluates the XPath under the index root and returns the local path of the first match.
     * Returns null for a blank XPath, no match or a parse error. The first match is cast to
     * Element.
     */
    public static String getLocalPath(String xpath, Element fileIndexRoot) {
        if(xpath == null || xpath.trim().length() == 0) {
            return null;
        }
        Object[] nodes;
        try {
            LinkedList nodeList = MainXPath.processXPath(xpath, fileIndexRoot);
            if(nodeList.size() == 0) {
                return null;
            }
            nodes = nodeList.toArray();
        } catch (ParseException e) {
            return null;
        }
        String path = getLocalPath((Element)nodes[0]);
        return path;
    }

    /**
     * Builds "[corpus] g1 : g2 : ... : node" by walking parent links up to the Corpuses element,
     * so the node must lie below Corpuses. A group directly under Corpuses gives "[name]", and
     * Corpuses itself gives "".
     */
    public static String getLocalPath(Element node) {
        String localPath;
        if(node.getNodeName().equals("Corpuses")) {
            return "";
        }
        String groupName = node.getAttribute("name");
        Element parentGroup = (Element)node.getParentNode();
        if(parentGroup.getNodeName().equals("Corpuses")) {
            localPath = "[" + groupName + "]";
            return localPath;
        }
        String upLocalPath;
        localPath = groupName;
        // Example: for Corpuses > A > B > C, starting at C, the path becomes "B : C" and the walk
        // stops at A, whose parent is Corpuses. The result is "[A] B : C".
        while(!parentGroup.getParentNode().getNodeName().equals("Corpuses")) {
            upLocalPath = parentGroup.getAttribute("name");
            localPath = upLocalPath + CORPUS_DELIMITER + localPath;
            parentGroup = (Element)parentGroup.getParentNode();
        }
        String corpusName = parentGroup.getAttribute("name");
        localPath = "[" + corpusName + "] " + localPath;	
        return localPath;
    }

    public static String local2XPath(String localPath) {
        String xpath = "";
        if(localPath.startsWith("[")) {
            int endBracketPos = localPath.indexOf("]");
            if(endBracketPos != -1) {
                String corpus = localPath.substring(1, endBracketPos);
                xpath = "/Corpuses/fileGroup[@name=\""+normStr(corpus)+"\"]";
                // The remainder is trimmed, so "[A]" leaves an empty path and only the corpus step
                // is produced.
                localPath = localPath.substring(endBracketPos+1).trim();
            }
        }
        while(localPath.indexOf(CORPUS_DELIMITER) != -1) {
            String groupName = localPath.substring(0, localPath.indexOf(CORPUS_DELIMITER));
            localPath = localPath.substring(localPath.indexOf(CORPUS_DELIMITER)+3);
            xpath += "/fileGroup[@name=\""+normStr(groupName)+"\"]";
        }
        // The part after the last delimiter is the deepest group. It is skipped when empty, for
        // example for a bare "[A]".
        if (localPath.length() > 0)
            xpath += "/fileGroup[@name=\""+normStr(localPath)+"\"]";
        return xpath;
    }

    /**
     * Resolves an XPath to a Swing TreePath built from its first match. On a blank string, no
     * match or a parse error (whose stack trace is printed), it returns null.
     */
    public static TreePath stringToTreePath(String currentGroup, Element fileIndexRoot) {
        TreePath treePath = null;
        if(currentGroup != null && currentGroup.length() > 0) {
            Node currentNode = null;
            try {
                LinkedList nodeList = MainXPath.processXPath(currentGroup, fileIndexRoot);		
                Object[] nodes;
                if(nodeList.size() > 0) {
                    nodes = nodeList.toArray();
                    currentNode = (Node)nodes[0];
                }
            } catch(ParseException e) {
                e.printStackTrace();
            }
            if(currentNode != null) {
                treePath = getTreePath(currentNode);
            }
        }
        return treePath;
    }

    /**
     * Collects the node and its ancestors, root first, stopping before the fileIndex element. The
     * node must have a fileIndex ancestor, and the TreePath does not include that element.
     */
    public static TreePath getTreePath(Node lastNode) {
        LinkedList nodeList = new LinkedList();
        while(!lastNode.getNodeName().equals("fileIndex")) {
            nodeList.addFirst(lastNode);
            lastNode = lastNode.getParentNode();
        }
        return new TreePath(nodeList.toArray());
    }

    /**
     * Decides from the fileGroup names on the path to this node whether the group is a required
     * folder. Paths deeper than four groups never are, and paths of one group or none always are.
     */
    public static boolean isFolderRequired(Node currentNode) {
        String queryString = "ancestor-or-self::fileGroup/@name";
        LinkedList nodeList = MainXPath.processXPath(queryString, currentNode);
        if(nodeList.size() > 4) {
            return false;
        }
        // folder is required directly under the root
        if(nodeList.size() < 2) {
            return true;
        }
        // prepair array of group names
        String[] groups = new String[nodeList.size()];
        // The array is filled from back to front, so the list's last entry lands in groups[0] and
        // groups[1] to groups[3] follow the layout named in the case comments.
        for(int i=0; i<nodeList.size(); i++) {
            groups[groups.length-i-1] = ((Attr)nodeList.get(i)).getValue();
        }
        switch(groups.length) {
        // Example: for the path X, SYSTEM, Results, groups is [X, SYSTEM, Results], case 3 applies
        // and the result is true. Case 3 checks only groups[2], not groups[1].
        case 2:		// "SYSTEM"
            return groups[1].equals("SYSTEM") ||
                SIProvider.getToolID(groups[1]) != -1;
        case 3:		// "Queries" or "Results"
            return groups[2].equals("Queries") || 
                groups[2].equals("Results");
        case 4:		// processor
            return SIProvider.getToolID(groups[3]) != -1;
        default:	// unprocessed groups
            return false;
        }
    }

    /**
     * Each character encodes a tool ID as its offset from 'A'. "AC" yields the default names of
     * tools 0 and 2, joined by ';'.
     */
    public static String decodeProcessors(String processors) {
        if(processors.length() == 0)
            return "";
        StringBuffer names = new StringBuffer(20);
        for(int i=0; i<processors.length(); i++) {
            names.append(SIProvider.getDefaultToolName(processors.charAt(i)-'A'));
            if(i < processors.length()-1)
                names.append(';');
        }
        return names.toString();
    }

    /**
     * getFolderProcessor looks only at ancestors, so it is given a child of the group; any first
     * child works, even a text node.
     */
    protected static int determineToolID(Element groupNode) {
        if(groupNode.hasChildNodes()) {
            return getFolderProcessor(groupNode.getFirstChild());
        }
        // an empty group gets a temporary child to evaluate the path
        Element tempNode = groupNode.getOwnerDocument().createElement("temp");
        groupNode.appendChild(tempNode);
        int toolID = getFolderProcessor(tempNode);
        // Removing the temporary element restores the group to its previous state, so callers see
        // no change to the document.
        groupNode.removeChild(tempNode);
        return toolID;
    }

    /**
     * Returns the tool ID for a node that lies below a corpus / SYSTEM / Queries / <tool> group
     * chain, or -1 when fewer than four fileGroup ancestors exist or the names do not match.
     */
    public static int getFolderProcessor(Node currentNode) {
        LinkedList nodeList = MainXPath.processXPath("ancestor::fileGroup", currentNode);
        if(nodeList.size() < 4) {
            return -1;		// too short path
        }
        // Positions are counted from the end of the list, where the outermost group sits. Example:
        // a node inside T under [X] SYSTEM : Queries : T gives [T, Queries, SYSTEM, X], and
        // get(size-4) is T.
        if(!testGroupName(nodeList.get(nodeList.size()-2), "SYSTEM")) {
            return -1;		// wrong goup structure
        }
        if(!testGroupName(nodeList.get(nodeList.size()-3), "Queries")) {
            return -1;		// wrong goup structure
        }
        // the required path has the following attribute
        String toolName = ((Element)nodeList.get(nodeList.size()-4)).getAttribute("name");
        return SIProvider.getToolID(toolName);
    }

    private static boolean testGroupName(Object node, String name) {
        return((Element)node).getAttribute("name").equals(name);
    }

    /**
     * Encodes the current time as milliseconds since the epoch in decimal. normalizeDate parses
     * this format back.
     */
    public static String generateDate() {
        Date date = Calendar.getInstance().getTime();
        long longDate = date.getTime();
        String strDate = Long.toString(longDate);
        return strDate;
    }

    /**
     * Formats a timestamp from generateDate as day.month.year, two spaces, then hour:minute. Input
     * that cannot be parsed yields "".
     */
    public static String normalizeDate(String date) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new Date(Long.parseLong(date)));
        } catch (Exception e) {
            return "";
        }
        int day = calendar.get(Calendar.DATE);
        // Day and month are not zero-padded. Instead, one leading space is added for each that has
        // a single digit, so the string keeps the same width. Day 5, month 3 and day 15, month 12
        // both give six characters before the year.
        int n = 0;
        if(day < 10)
            n++;
        int month = calendar.get(Calendar.MONTH)+1;
        if(month < 10)
            n++;
        int year = calendar.get(Calendar.YEAR);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
	
        char[] b = new char[n];
        Arrays.fill(b, ' ');
        String zero = new String(b);
	
        // The hour is padded with a space and the minute with a zero. For example, 7:04 gives "
        // 7:04", so three spaces follow the year.
        return zero+day+"."+month+"."+year+"  "+
            ((hour < 10)?" "+hour:(""+hour))+":"+((minute < 10)?("0"+minute):(""+minute));
    }

    /**
     * Searches only direct children of parent and returns the first fileGroup element with the
     * given name, or null if there is none.
     */
    public static Element findGroup(Element parent, String groupName) {
        for(Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if(child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("fileGroup")) {
                if(((Element)child).getAttribute("name").equals(groupName))
                    return (Element)child;
            }
        }	
        return null;
    }

    public static String normStr(String str) {
        if(str.indexOf("\"") == -1)
            return str;
        StringBuffer sb = new StringBuffer(str.length()+2);
        for(int i=0; i<str.length(); i++) {
            if(str.charAt(i) == '\"')
                sb.append('\u005e');
            sb.append(str.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Replaces each element of the given list with its toString() value and returns the same list
     * object, so the caller's list is changed.
     */
    public static LinkedList nodes2list(LinkedList nodes) {
        for(int i=0; i<nodes.size(); i++) {
            String name = nodes.get(i).toString();
            nodes.set(i, name);
        }
        return nodes;
    }
	
    /**
     * Drops the last nine characters. For example, a 12-character input keeps its first three
     * characters. An input shorter than nine characters throws.
     */
    public static String getCorpusName(String authorName) {
        return authorName.substring(0,authorName.length()-9);
    }

    /**
     * Same as getCorpusName but drops eight characters.
     */
    public static String getGroupName(String authorName) {
        return authorName.substring(0,authorName.length()-8);
    }

    /**
     * Asks for a document name and group for saving the current document. Returns "name:::group",
     * which spiltDocAndGroupPath splits, or null if the user cancels.
     */
    public static String getValidSaveName() {
        String title = "Save Document";
        String errorTitle = "Invalid Name";
        Long curId = ClarkEditor.MEMORY.getCurrent();
        String originalName = ClarkEditor.MEMORY.getDocumentName(curId);
        String originalLocation = ClarkEditor.MEMORY.getDocumentLocation(curId);
        String options = "Include in group:";
	
	// prepair default name
        int ind = originalName.lastIndexOf(CharManager.FILE_SEP);
        String name;
        // The default name is the part after the last file separator, or the whole name when there
        // is none.
        if(ind == -1)
            name = originalName;
        else
            name = originalName.substring(ind+1);
	
        // prepair default location
        String group;
        DocumentManager docManager = DocumentManager.getManager();
        // A document that has no location yet defaults to the editor's current group, converted
        // from XPath to a local path.
        if(originalLocation == null) {
            String groupPath = ClarkEditor.SYSINFO.getCurrentGroup();
            String oldGroup = DocumentUtils.getLocalPath(groupPath, docManager.getIndex());
            group = oldGroup;
        }
        else {
            group = originalLocation;
        }
	
        // perform the naming chain
        int action;
        String corpus;
        int ptsType;
        // The loop repeats on an empty name and when the user answers No to overwriting. It ends
        // on Cancel, on a free name, or on Yes or Cancel in the clash prompt.
        while(true) {
            ClarkDialog dlg = new ClarkDialog(ClarkEditor.clarkFrame, title);
            dlg.setToolID(MDefs.DIALOG_DOCUMENT_MANAGER);
            String input = dlg.showDialog("Give a name for the document: ", name, 
                                          DocumentManager.getManager().getRootCorpusesNode(), group, options);
            // A null input means the naming dialog was cancelled.
            if(input == null)
                return null;
            name = input.trim();
            group = dlg.getChoice();
            if(group == null)
                group = "";
            corpus = docManager.getCorpusName(group);
            if(name.length() == 0) {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, "Please, enter a document name!", 
                                              errorTitle, JOptionPane.ERROR_MESSAGE);
                continue;
            }
            // A false result from isAvailable is taken to mean no clash, so the name is accepted
            // at once.
            if(!docManager.isAvailable(corpus, name))		// no name clash
                return name+":::"+group;
	
            // overwrite?
            ptsType = docManager.getQueryDocToolID(corpus, name);
            String type = (ptsType == -1)?"Document ":(SIProvider.getDefaultToolName(ptsType)+" Query ");
            action = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame, 
                                                   type+"'"+name+"' already exists in corpus '"+corpus+"'!\nOverwrite?",
                                                   "Name Clash", JOptionPane.YES_NO_CANCEL_OPTION);
            // Any answer other than No ends the loop, including Cancel or closing the prompt. The
            // answer is checked again below.
            if(action != JOptionPane.NO_OPTION)
                break;
        }
        // Only Yes returns a name. The existing record is removed first only for a query document;
        // a plain document's record is left as it is.
        if(action == JOptionPane.YES_OPTION) {
            if(ptsType != -1)	// query
                docManager.removeRecord(corpus, name);
            return name+":::"+group;
        }
        return null;
    }

    /**
     * Asks for a new name until it is non-empty and not already in use according to
     * aMan.isAvailable, or until the user cancels, which returns null.
     */
    public static String getNewFileName(JDialog parentDlg, String corpus, String name, boolean mustGroupExists, AbstractDocumentManager aMan, 
                                        String title) {
        String input;
        String newName = null;
        int option = JOptionPane.YES_OPTION;
        boolean checkOverwrite = false;
        // A continue in this do-while jumps to the always-true condition, so the dialog is shown
        // again.
        do {
            ClarkDialog dlg = new ClarkDialog(ClarkEditor.clarkFrame, "Save "+title+" As");
            input = dlg.showDialog("Give a name for the "+title+": ", name);
            if(input != null)	// a non-null name entered
                newName = input.trim();
            else 		// cancel the dialog by a null result
                return null;
            name = newName;
            if(newName.length() == 0)
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, 
                                              "Please, enter a "+title+" name!", "Invalid Name", JOptionPane.ERROR_MESSAGE);
            else {	// test name duplication
                // A free name breaks out of the loop while option is still YES_OPTION, so newName
                // is returned.
                if(!aMan.isAvailable(corpus, newName))
                    break;	// non-duplicated name entered
                // With checkOverwrite false, a name that is already taken only shows an error, and
                // the user is asked again.
                if(!checkOverwrite) {
                    JOptionPane.showMessageDialog(parentDlg, "This name is already used in the system.\nPlease specify a different name!", 
                                                  "Duplicated Name", JOptionPane.ERROR_MESSAGE);
                    continue;
                }
                // test for overwriting existing document
                int ptsType = DocumentManager.getManager().getQueryDocToolID(corpus, newName);
                String type = (ptsType == -1)?"Document ":(SIProvider.getDefaultToolName(ptsType)+" Query ");
                option = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame, 
                                                       type+"'"+newName+"' already exists in corpus '"+corpus+"'!\nOverwrite?",
                                                       "Name Clash", JOptionPane.YES_NO_CANCEL_OPTION);
                if(option == JOptionPane.NO_OPTION)
                    continue;
                break;	// overwrite the doc with the given name
            }
        } while(true);
        // Reached after a free name or an overwrite answer other than No; only a Yes returns the
        // name.
        if(option == JOptionPane.YES_OPTION)
            return newName;
        return null;
    }
	
    /**
     * Asks for a group name that is not reserved, has no colon and is not used by a direct
     * fileGroup child of parentGroup. Returns null on cancel or on blank input.
     */
    public static String getNewGroupName(JDialog parentDlg, String currentGroup, Element parentGroup, String idName) {
        String name = null;
        do {
            ClarkDialog dlg = new ClarkDialog(parentDlg, "New "+idName+" Group");
            String input = dlg.showDialog("Enter a new group name:", currentGroup);
            if(input == null || input.trim().length() == 0)
                return null;
            name = input.trim();
            // The reserved names SYSTEM, Root, Results and Queries are allowed when idName is the
            // default name of the grammar manager or the value constraints manager.
            boolean preprocessor = idName.equals(SIProvider.getDefaultToolName(MDefs.DIALOG_GRAMMAR_MANAGER));
            boolean disamb = idName.equals(SIProvider.getDefaultToolName(MDefs.DIALOG_VALUE_CONSTRAINTS_MANAGER));
            if(!preprocessor && !disamb && 
               (name.equals("SYSTEM") || name.equals("Root") || name.equals("Results") || name.equals("Queries"))) {
                JOptionPane.showMessageDialog(parentDlg, "\""+name+"\" is a reserved group name."+
                                              "\nIt cannot be used here!", "Reserved Group", JOptionPane.ERROR_MESSAGE);
            }
            else if(name.indexOf(":") != -1)
                JOptionPane.showMessageDialog(parentDlg, "The following character: "+"\":\""+" cannot be used in a group name!", 
                                              "Incorrect Data", JOptionPane.ERROR_MESSAGE);
            else {
                try {
                    // test for duplicated group name
                    String nameXPath = "child::fileGroup[@name = \""+normStr(name)+"\"]"; 
                    // The duplicate check evaluates a child-axis XPath, so only direct subgroups
                    // of parentGroup are compared. A parse error is swallowed and the dialog is
                    // shown again.
                    LinkedList nodeList = MainXPath.processXPath(nameXPath, parentGroup);
                    if(nodeList.size() > 0)
                        JOptionPane.showMessageDialog(parentDlg, "The group '"+name+"' is already used in the current group.\n"+
                                                      "Please specify a different group name!", "Duplicated Group Name", 
                                                      JOptionPane.ERROR_MESSAGE);
                    else
                        break;
                } catch (ParseException pe) {}
            }
        } while(name != null);
        return name.trim();
    }
	
    /**
     * Like getNewGroupName, but duplicates are checked by equals against corpusList, and no names
     * are reserved.
     */
    public static String getNewCorpusName(JDialog parentDlg, String currentCorpus, LinkedList corpusList) {
        String name = null;
        do {
            ClarkDialog dlg = new ClarkDialog(parentDlg, "New Corpus Name");
            String input = dlg.showDialog("Enter a new corpus  name:", currentCorpus);
            if(input == null || input.trim().length() == 0)
                return null;
            name = input.trim();
            if(name.indexOf(":") != -1)
                JOptionPane.showMessageDialog(parentDlg, "The following character: "+"\":\""+" cannot be used in a corpus name!", 
                                              "Incorrect Data", JOptionPane.ERROR_MESSAGE);
            else {
                try {
                    // test for duplicated corpus name
                    if(corpusList.indexOf(name) != -1)
                        JOptionPane.showMessageDialog(parentDlg, "The corpus name '"+name+"' is already used.\n"+
                                                      "Please specify a different corpus name!", "Duplicated Corpus Name", 
                                                      JOptionPane.ERROR_MESSAGE);
                    else
                        break;
                } catch (ParseException pe) {}
            }
        } while(name != null);
        return name.trim();
    }

    /**
     * Builds the "[corpus] doc" form that splitCorpusAndDoc takes apart.
     */
    public static String unifyCorpusAndDoc(String corpus, String doc) {
        return "["+corpus+"] "+doc;
    }

    public static String[] splitCorpusAndGram(String corpusDoc) {
        String[] res = splitCorpusAndDoc(corpusDoc);
        // The identity comparison matches the "Root" literal that splitCorpusAndDoc uses when no
        // bracketed corpus is present.
        if(res[0] == "Root")
            res[0] = "Grammars";
        return res;
    }

    public static String[] splitCorpusAndConst(String corpusDoc) {
        String[] res = splitCorpusAndDoc(corpusDoc);
        if(res[0] == "Root")
            res[0] = "Value Constraints";
        return res;
    }

    /**
     * "[A] x" gives {"A", "x"}. A string that does not start with "[" or has no "]" gives {"Root",
     * whole string}.
     */
    public static String[] splitCorpusAndDoc(String corpusDoc) {
        int ind = corpusDoc.indexOf("]");
        if(corpusDoc.startsWith("[") && ind != -1) {
            String corpus = corpusDoc.substring(1, ind);
            String doc = corpusDoc.substring(ind+1).trim();
            return new String[] {corpus, doc};
        }
        else
            return new String[] {"Root", corpusDoc};
    }

    /**
     * Splits at the first ":::", so "doc:::[A] g" gives {"doc", "[A] g"}. The input must contain
     * ":::" or substring throws.
     */
    public static String[] spiltDocAndGroupPath(String path) {
        int ind = path.indexOf(":::");
        String docName = path.substring(0, ind);
        String groupPath = path.substring(ind+3, path.length());
        return new String[] {docName, groupPath};
    }
}
