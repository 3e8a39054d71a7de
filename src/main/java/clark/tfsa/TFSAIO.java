/*
 * Converts grammars and query settings between in-memory structures and DOM elements, in both
 * directions. saveTFSAData and loadTFSAData form a pair for grammars. Rules are five parallel
 * columns (LC, RE, RC, RM, comment text) and variables are four parallel columns (name, positive
 * values, negative values, longest flag), all indexed by the same row. convertQueryToDom and
 * readQueryFromDom form a pair for a SettingsInfo, and both use convertElValuesToDOM and
 * readElValues for the embedded ElValues table. Readers return problems as strings; in load mode
 * the query readers throw exceptions instead of repairing.
 */
package clark.tfsa;

import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentUtils;
import clark.loader.Loader;
import clark.sort.keys.ClarkKey;
import clark.sort.keys.GrammarKey;
import clark.sort.keys.KeyLoader;
import clark.statistics.StatisticsProcessor;
import clark.w3c.dom.Comment;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.Text;
import clark.xpath.MainXPath;

import java.util.LinkedList;
import java.util.Vector;

/**
 * I/O static methods for TFSAs. Can convert grammars and settings to internal
 * DOM and from internal DOM, transferring them from memory into a file or the
 * other way back.
 */


public class TFSAIO
{

    /** Convert grammar data to DOM structure for saving in a document. */
    public static Element saveTFSAData(String name,
                                       LinkedList[] lists,
                                       Vector[] vars,
                                       boolean direction)
    {

        // Nodes created here belong to the fresh document from Loader.getEmptyDocument, and the
        // returned grammar element becomes that document's root.
        Document doc = Loader.getEmptyDocument();

        Element r = doc.createElement("grammar");
        doc.appendChild(r);
        // Only these two direction values are written. loadTFSAData reads this attribute only when
        // match_order_mode is blank, and it treats anything other than left_to_right as false.
        r.setAttribute("direction", (direction ? "left_to_right" : "right_to_left"));

        Element n = doc.createElement("name");
        r.appendChild(n);
        n.appendChild(doc.createTextNode(name));

        // vars holds four parallel Vectors indexed by variable: [0] names, [1] LinkedLists of
        // positive values, [2] LinkedLists of negative values, [3] Boolean longest flags. The
        // variables element is written only when at least one variable exists, and every column
        // needs at least vars[0].size() entries.
        if (vars[0].size() != 0)
        {

            Element vs = doc.createElement("variables");
            r.appendChild(vs);

            for (int i = 0; i < vars[0].size(); i++)
            {

                Element v = doc.createElement("variable");

                Element vn = doc.createElement("vname");
                v.appendChild(vn);
                vn.appendChild(doc.createTextNode((String) vars[0].get(i)));

                // True becomes longest and false becomes shortest. The reader maps everything
                // except shortest (case ignored) back to true, so the flag survives a round trip.
                v.setAttribute("match", ((Boolean) vars[3].get(i)).booleanValue() ?
                                        "longest" : "shortest");

                // Positive and negative elements are always written, even when their lists are
                // empty, so each variable carries both.
                Element p = doc.createElement("positive");
                LinkedList tmp = (LinkedList) vars[1].get(i);

                for (int j = 0; j < tmp.size(); j++)
                {
                    Element val = doc.createElement("value");
                    val.appendChild(doc.createTextNode((String) tmp.get(j)));
                    p.appendChild(val);
                }

                v.appendChild(p);

                Element ns = doc.createElement("negative");
                tmp = (LinkedList) vars[2].get(i);

                for (int j = 0; j < tmp.size(); j++)
                {
                    Element val = doc.createElement("value");
                    val.appendChild(doc.createTextNode((String) tmp.get(j)));
                    ns.appendChild(val);
                }

                v.appendChild(ns);

                vs.appendChild(v);

            }

        }

        // lists holds five parallel columns: [0] LC, [1] RE, [2] RC, [3] RM, [4] comment text. The
        // row count comes from lists[0], and every entry must be a non-null String because
        // length() is called on it.
        for (int i = 0; i < lists[0].size(); i++)
        {

            String LC = (String) lists[0].get(i);
            String RE = (String) lists[1].get(i);
            String RC = (String) lists[2].get(i);
            String RM = (String) lists[3].get(i);
            String COM = (String) lists[4].get(i);

            Element l = doc.createElement("line");

            // Empty LC, RC and comment entries are omitted, while RE and RM are always written
            // even when empty. On loading, a missing optional child becomes an empty string again.
            if (LC.length() != 0)
            {
                Element lc = doc.createElement("LC");
                l.appendChild(lc);
                lc.appendChild(doc.createTextNode(LC));
            }

            Element re = doc.createElement("RE");
            l.appendChild(re);
            re.appendChild(doc.createTextNode(RE));

            if (RC.length() != 0)
            {
                Element rc = doc.createElement("RC");
                l.appendChild(rc);
                rc.appendChild(doc.createTextNode(RC));
            }

            Element rm = doc.createElement("RM");
            l.appendChild(rm);
            rm.appendChild(doc.createTextNode(RM));

            if (COM.length() != 0)
            {
                // The comment is saved in a Comment element. loadTFSAData first looks for COM
                // text; if there is none, it gathers XML comment nodes and then this element's
                // text.
                Element com = doc.createElement("Comment");
                l.appendChild(com);
                com.appendChild(doc.createTextNode(COM));
            }

            r.appendChild(l);

        }

        // The root is returned already appended to its owner document.
        return r;

    }


    /* Load grammar data from TFSA-DOM */
    public static String loadTFSAData(Element r,
                                      GrammarHolder gram,
                                      String corpusName)
    {

        // A null element yields a message instead of an exception. Success is signalled only by
        // returning the empty string, and gram is left untouched whenever a message is returned.
        if (r == null)
        {
            return "The system cannot load the grammar from an internal file!";
        }

        // ara mirrors the five-column rule layout and vars the four-column variable layout of
        // saveTFSAData. Both are filled row by row and handed to gram only after parsing finishes.
        LinkedList[] ara = new LinkedList[5];
        ara[0] = new LinkedList();
        ara[1] = new LinkedList();
        ara[2] = new LinkedList();
        ara[3] = new LinkedList();
        ara[4] = new LinkedList();

        Vector[] vars = new Vector[4];
        vars[0] = new Vector();
        vars[1] = new Vector();
        vars[2] = new Vector();
        vars[3] = new Vector();

        boolean leftTr = false;
        // A non-blank match_order_mode takes precedence. backtr_right and left_right give
        // left-to-right; any other value, e.g. backtr_left, gives false. The direction attribute
        // is consulted only when match_order_mode is blank.
        String ss = r.getAttribute("match_order_mode");

        if (ss.trim().length() != 0)
        {
            ss = ss.trim();
            leftTr = (ss.trim().equals("backtr_right") || ss.trim().equals(
                "left_right"));
        }
        else
        {
            leftTr = r.getAttribute("direction").trim().equals("left_to_right");
        }

        String grammarName = "";
        // The grammar name is the first text node under name. A missing name leaves it empty,
        // which affects only the status text and the no-rules message.
        LinkedList tmp = MainXPath.processXPath("name/text()", r);

        if (tmp.size() != 0)
        {
            grammarName = ((Text) tmp.getFirst()).getData();
        }

        // This updates the editor frame's status, so ClarkEditor.clarkFrame must already be set
        // when a grammar is loaded.
        ClarkEditor.clarkFrame.setStatus("Loading grammar " +
                                         ((grammarName.length() == 0) ?
                                            "" : grammarName));

        // The predicate keeps only variables that have vname text, so the getFirst call below
        // always finds a node.
        LinkedList vList = MainXPath.processXPath(
                                 "variables/variable[vname/text()]", r);

        while (vList.size() != 0)
        {
            Element e = (Element) vList.removeFirst();

            // The name is trimmed, so a vname with surrounding spaces loads as the bare name.
            vars[0].add(((Text) MainXPath.processXPath("vname/text()",
                                                       e).getFirst())
                        .getData().trim());
            // Anything but shortest (case ignored) counts as longest match, including a missing
            // match attribute.
            vars[3].add(new Boolean(!e.getAttribute("match").
                                       equalsIgnoreCase("shortest")));

            // Values are trimmed, so leading or trailing spaces in a saved value are lost on
            // reload.
            LinkedList tmps = MainXPath.processXPath("positive/value/text()", e);
            LinkedList pList = new LinkedList();

            for (int i = 0; i < tmps.size(); i++)
            {
                pList.add(((Text) tmps.get(i)).getData().trim());
            }

            tmps = MainXPath.processXPath("negative/value/text()", e);

            LinkedList nList = new LinkedList();

            for (int i = 0; i < tmps.size(); i++)
            {
                nList.add(((Text) tmps.get(i)).getData().trim());
            }

            // Both value lists are added in the same iteration as the name and flag, which keeps
            // the four Vectors aligned by index.
            vars[1].add(pList);
            vars[2].add(nList);
        }

        // Lines are processed in document order, so rule order is preserved in the loaded columns.
        LinkedList lines = MainXPath.processXPath("line", r);

        while (lines.size() != 0)
        {
            Node l = (Node) lines.removeFirst();
            // counter counts how many of LC, RE and RC lack text. For example, a line with only an
            // RM child reaches 3 and is dropped, while a line with just RE reaches 2 and is kept.
            byte counter = 0;

            tmp = MainXPath.processXPath("LC/text()", l);

            if (tmp.size() != 0)
            {
                ara[0].add(((Text) tmp.removeFirst()).getData().trim());
            }
            else
            {
                ara[0].add("");
                counter++;
            }

            tmp = MainXPath.processXPath("RE/text()", l);

            if (tmp.size() != 0)
            {
                ara[1].add(((Text) tmp.removeFirst()).getData().trim());
            }
            else
            {
                ara[1].add("");
                counter++;
            }

            tmp = MainXPath.processXPath("RC/text()", l);

            if (tmp.size() != 0)
            {
                ara[2].add(((Text) tmp.removeFirst()).getData().trim());
            }
            else
            {
                ara[2].add("");
                counter++;
            }

            // Only kept lines get RM and comment entries. ara[0] to ara[2] receive a provisional
            // entry for every line, and those entries are removed below when the line is dropped.
            if (counter != 3)
            {
                tmp = MainXPath.processXPath("RM/text()", l);

                if (tmp.size() != 0)
                {
                    ara[3].add(((Text) tmp.removeFirst()).getData().trim());
                }
                else
                {
                    ara[3].add("");
                }

                // Comment text comes from a COM child if one exists. Otherwise all XML comment
                // nodes under the line are concatenated, followed by the first Comment element's
                // text, and the result may be empty.
                tmp = MainXPath.processXPath("COM/text()", l);

                if (tmp.size() != 0)
                {
                    ara[4].add(((Text) tmp.removeFirst()).getData().trim());
                }
                else
                {
        	StringBuffer sb = new StringBuffer();
                tmp = MainXPath.processXPath("comment()", l);
                while (tmp.size() != 0)
                {
                    sb.append(((Comment)tmp.removeFirst()).getData());
                }

                tmp = MainXPath.processXPath("Comment/text()", l);
                if (tmp.size() != 0)
                {
                    sb.append(((Text) tmp.get(0)).getData());
                }
        	// Exactly one comment entry is added per kept line, even when sb is empty, so ara[4]
        	// stays aligned with ara[3].
        	ara[4].add(sb.toString());
            }

            }
            else
            {
                /* Drop the empty entries just added for this line */
                ara[0].removeLast();
                // Removing the three provisional entries keeps all five columns the same length.
                ara[1].removeLast();
                ara[2].removeLast();
            }

        }

        // ara[4] has one entry per accepted line, so this rejects grammars with no line elements
        // and grammars whose every line lacks LC, RE and RC.
        if (ara[4].size() == 0)
        {
            return "Grammar " + grammarName + " contains no rules!";
        }

        // gram is modified only here, after all parsing is done, so a load that returns a message
        // leaves its previous contents unchanged.
        gram.data = ara;
        gram.corpusName = corpusName;
        gram.name = grammarName;
        gram.leftToRight = leftTr;
        gram.vars = vars;

        return "";

    }


    /* Converts the information about the current query to DOM, according to
     * the internal structure of grammarqueries */
    public static Element convertQueryToDom(Document doc, SettingsInfo info)
    {

        Element r;

        // The root is appended directly to doc, and a DOM document can hold only one element
        // child, so doc must not already have a document element.
        r = doc.createElement("grammarquery");
        doc.appendChild(r);
        // backtracking_context is written as true/false and normalize as yes/no. readQueryFromDom
        // compares normalize with yes ignoring case, and backtracking_context with an exact true.
        r.setAttribute("backtracking_context", info.getBContext()?"true":"false");
        r.setAttribute("normalize", info.isNormalizing()?"yes":"no");
        // getBools()[0] is the left flag and getBools()[1] the right flag; true is written as
        // longest.
        r.setAttribute("match_left", (info.getBools())[0]?"longest":"shortest");
        r.setAttribute("undo", new Boolean(info.getUndo()).toString());

        // Match codes 0 to 3 map to longest, shortest, any_up and any_down. Any other code writes
        // no match_body attribute, which readQueryFromDom reads back as code 1 (shortest).
        switch (info.getMatch())
        {
            case 0:
                r.setAttribute("match_body", "longest");
                break;
            case 1:
                r.setAttribute("match_body", "shortest");
                break;
            case 2:
                r.setAttribute("match_body", "any_up");
                break;
            case 3:
                r.setAttribute("match_body", "any_down");
                break;
        }

        r.setAttribute("match_right", (info.getBools())[1]?"longest":"shortest");

        // Corpus and grammar names are stored as one string, which readQueryFromDom splits again
        // with DocumentUtils.splitCorpusAndGram.
        String st = DocumentUtils.unifyCorpusAndDoc(info.getCorpusName(),
                                                    info.getGrammarName());

        Element tmp;
        tmp = doc.createElement("grammar");
        r.appendChild(tmp);
        tmp.appendChild(doc.createTextNode(st));

        st = info.getXPath();

        if (st.length() != 0)
        {
            tmp = doc.createElement("xpath");
            r.appendChild(tmp);
            tmp.appendChild(doc.createTextNode(st));
        }

        st = info.getTokenizer();

        // The defaults [DTDTokenizer] and [NoFilter] are not written; the reader restores those
        // same defaults when the elements are absent.
        if ((st.length() != 0) && (!st.equals("[DTDTokenizer]")))
        {
            tmp = doc.createElement("tokenizer");
            r.appendChild(tmp);
            tmp.appendChild(doc.createTextNode(st));
        }

        st = info.getFilter();

        if ((st.length() != 0) && (!st.equals("[NoFilter]")))
        {
            tmp = doc.createElement("filter");
            r.appendChild(tmp);
            tmp.appendChild(doc.createTextNode(st));
        }

        LinkedList[] ara = info.getEFData();

        // The first column of getEFData decides whether ElValues is written and, inside
        // convertElValuesToDOM, how many rows it has.
        if (ara[0].size() != 0)
        {
            r.appendChild(convertElValuesToDOM(ara, doc));
        }

        return r;

    }


    /* Converts the element values (element names, their key lists and
     * grammar_settings flags) into an ElValues Element, writing an
     * element/xpath pair for every row. */
    public static Element convertElValuesToDOM(LinkedList[] data, Document doc)
    {

        // Each row is written as two flat sibling elements, element then xpath, instead of nesting
        // one in the other. readElValues pairs them again by position, so this append order must
        // be kept.
        Element r = doc.createElement("ElValues");

        for (int i = 0; i < data[0].size(); i++)
        {
            Element p = doc.createElement("element");
            r.appendChild(p);
            p.appendChild(doc.createTextNode((String) data[0].get(i)));

            p = doc.createElement("xpath");
            r.appendChild(p);

            LinkedList tmp = (LinkedList) data[1].get(i);

            // data[2] holds one Boolean per row, carried as the grammar_settings attribute on the
            // xpath element next to its keys.
            p.setAttribute("grammar_settings", ((Boolean) data[2].get(i)).
                           booleanValue()?"true":"false");

            for (int k = 0; k < tmp.size(); k++)
            {
                // Each key is cast to GrammarKey, so every entry in a row's key list must be one.
                p.appendChild(KeyLoader.writeKey((GrammarKey) tmp.get(k), doc));
            }

        }

        return r;

    }


    /* Reads the query settings from DOM. 'loadMode' is true for access
     * methods and false in edit time.
     * Throws exceptions if format violations, ignore them if in edit mode.
     * Returns: an info message about possible problems, warnings or info.
     */
    public static String readQueryFromDom(Element r,
                                          SettingsInfo query,
                                          boolean loadMode) throws Exception
    {

        // problems collects warnings from edit-mode repairs. In load mode, failures surface
        // instead as exceptions from the StatisticsProcessor checks or from readElValues.
        StringBuffer problems = new StringBuffer();

        /* Find options */

        boolean NORMALIZE = r.getAttribute("normalize").trim().
                            equalsIgnoreCase("yes") ? true : false;

        // Only short or shortest (case ignored) gives false; any other value, including a missing
        // attribute, gives longest (true). match_right below follows the same rule.
        String ml = r.getAttribute("match_left").trim();
        boolean LEFT = ml.equalsIgnoreCase("short") ||
                       ml.equalsIgnoreCase("shortest") ? false : true;

        // BODY starts at 1 (shortest), and each recognised value overrides it. For example,
        // match_body="LONG" gives 0, while an unknown or missing value stays at 1.
        int BODY = 1;
        String mb = r.getAttribute("match_body").trim();

        if (mb.equalsIgnoreCase("any_down"))
        {
            BODY = 3;
        }

        if (mb.equalsIgnoreCase("longest") || mb.equalsIgnoreCase("long"))
        {
            BODY = 0;
        }

        if (mb.equalsIgnoreCase("any_up"))
        {
            BODY = 2;
        }

        // undo is set on query immediately, unlike the other options, which are applied together
        // at the end.
        if (r.getAttribute("undo").trim().equals("true"))
        {
            query.setUndo(true);
        }
        else
        {
            query.setUndo(false);
        }

        boolean BACKT = false;
        // A non-blank match_order_mode overrides backtracking_context. Any value starting with
        // backtr, such as backtr_right, turns backtracking on; any other value turns it off.
        String mode = r.getAttribute("match_order_mode").trim();

        if (mode.length() != 0)
        {
            BACKT = mode.startsWith("backtr");
        }
        else
        {
            BACKT = r.getAttribute("backtracking_context").trim().
                    equals("true");
        }

        String mr = r.getAttribute("match_right").trim();
        boolean RIGHT = mr.equalsIgnoreCase("short") ||
                        mr.equalsIgnoreCase("shortest") ? false : true;

        /* Read grammar and filtering function */

        String grammarName = "";
        String xpath = "";
        // These defaults apply when the matching child element is absent, and they are the same
        // values convertQueryToDom leaves out.
        String tokenizer = "[DTDTokenizer]";
        String filter = "[NoFilter]";

        LinkedList[] efData = new LinkedList[3];
        efData[0] = new LinkedList();
        efData[1] = new LinkedList();
        efData[2] = new LinkedList();

        LinkedList tmp = MainXPath.processXPath("grammar/text()", r);

        if (tmp.size() != 0)
        {
            grammarName = ((Text) tmp.getFirst()).getData();
        }

        tmp = MainXPath.processXPath("xpath/text()", r);

        if (tmp.size() != 0)
        {
            xpath = ((Text) tmp.getFirst()).getData();
        }

        tmp = MainXPath.processXPath("tokenizer/text()", r);

        if (tmp.size() != 0)
        {
            tokenizer = ((Text) tmp.getFirst()).getData().trim();

            // The name No Tokenizer is rewritten to [NoTokenizer] before the checks below.
            if (tokenizer.equals("No Tokenizer"))
            {
                tokenizer = "[NoTokenizer]";
            }

            // In load mode the tokenizer resource is read through StatisticsProcessor, and any
            // exception it throws propagates. In edit mode an unknown tokenizer is only reported
            // and replaced with the default.
            if (loadMode)
            {
                if (!tokenizer.equals("[DTDTokenizer]") &&
                    !tokenizer.equals("No Tokenizer"))
                {
                    StatisticsProcessor.readTokenizer(tokenizer);     //check for resource
                }
            }
            else
            {
                if (!tokenizer.equals("[DTDTokenizer]") &&
                    ClarkEditor.MEMORY.getTokenizer(tokenizer) == null)
                {
                    problems.append("Tokenizer '" + tokenizer +
                                    "' not found and skipped!\n");
                    tokenizer = "[DTDTokenizer]";
                }
            }

        }

        tmp = MainXPath.processXPath("filter/text()", r);

        if (tmp.size() != 0)
        {
            filter = ((Text) tmp.getFirst()).getData().trim();

            if (loadMode)
            {
                if (!filter.equals("[NoFilter]"))
                {
                    StatisticsProcessor.readFilter(filter);     //check for resource
                }
            }
            else
            {
                // In edit mode, a filter that MEMORY does not know is reported and reset to
                // [NoFilter].
                if (ClarkEditor.MEMORY.getFilter(filter) == null)
                {
                    problems.append("Filter " + filter + " not found and skipped!\n");
                    filter = "[NoFilter]";
                }
            }

        }

        /* Get the FilteringFunction data */

        tmp = MainXPath.processXPath("ElValues", r);

        if (tmp.size() != 0)
        {
            // readElValues fills efData in place and returns null when it has nothing to report.
            // Only the first ElValues element is read.
            String st = readElValues((Node) tmp.removeFirst(), efData, loadMode);

            if (st != null)
            {
                problems.append(st);
            }

        }

        // names[0] is used as the corpus and names[1] as the grammar name, taken from the combined
        // text of the grammar element.
        String[] names = DocumentUtils.splitCorpusAndGram(grammarName);
        String corpusName = names[0];
        grammarName = names[1];

        query.setCorpusName(corpusName);
        query.setGrammarName(grammarName);
        query.setTokenizer(tokenizer);
        query.setXPath(xpath);
        query.setFilter(filter);
        query.setNormalize(NORMALIZE);
        query.setBContext(BACKT);
        query.setBool(0, LEFT);
        query.setBool(1, RIGHT);
        query.setMatch(BODY);
        // Settings are applied only after every check has passed, so an exception in load mode
        // leaves query unchanged apart from undo.
        query.setEFData(efData[0], efData[1], efData[2]);

        return problems.toString();

    }


    /* Reads keys as LinkedList of GrammarKeys AND grammar_settings flag
     * from an Element value, validates them, looks for
     * errors and sets them into the arrays 'LinkedList[] EF' in the 3 rows.
     * Throws proper exceptions if errors. Can be repaired in edit mode, but not
     * in access mode. Returns a String report of the problems repaired, or
     * null if there were none. */
    public static String readElValues(Node data, LinkedList[] EF, boolean loadMode)
    throws Exception
    {

        // problems accumulates edit-mode reports. row counts element/xpath pairs from zero and is
        // shown one-based in messages.
        String problems = "";

        LinkedList vals = MainXPath.processXPath("element/text()", data);
        LinkedList keys = MainXPath.processXPath("xpath", data);

        // A table lacking either element names or xpath entries is treated as empty: EF is left
        // untouched and null is returned.
        if ((vals.size() == 0) || (keys.size() == 0))
        {

            return null;

        }

        int row = 0;

        // Names and xpath entries are consumed in step, pairing the nth element with the nth
        // xpath. Any leftovers on either side are handled after the loop.
        while ((vals.size() > 0) && (keys.size() > 0))
        {

            String s = vals.removeFirst().toString();
            Node k = (Node) keys.removeFirst();

            LinkedList xpathKeys = MainXPath.processXPath("key", k);

            boolean gs = true;

            // An xpath with key children is read as structured keys; for it, a missing or empty
            // grammar_settings gives false and anything other than false gives true. An xpath
            // without key children is read from its text nodes, and gs stays true.
            if (xpathKeys.size() == 0)
            {
                xpathKeys = MainXPath.processXPath("text()", k);
            }
            else
            {
                String gsa = ((Element) k).getAttribute("grammar_settings");
                gs = (gsa.length() > 0) && !gsa.equals("false");
            }

            // In edit mode, a row with an empty name or no keys is skipped, but row is still
            // advanced so that later messages keep their positions.
            if ((s.length() == 0) || (xpathKeys.size() == 0))
            {

                if (loadMode)
                {
                    throw new Exception("Element Value at row " + (row + 1) +
                                        " is not correct!\n");
                }
                else
                {
                    problems += "Element Value at row " + (row + 1) +
                                " is not correct!\n";
                    row++;
                    continue;
                }

            }

            LinkedList realKeys = new LinkedList();
            // keyrow is advanced at the top of the loop, so numbering stays right when a bad key
            // is skipped with continue.
            int keyrow = -1;

            while (xpathKeys.size() != 0)
            {

                keyrow++;
                Node n = (Node) xpathKeys.removeFirst();

                ClarkKey gk = null;
                StringBuffer err = new StringBuffer();

                // 3 = text node
                if (n.getNodeType() == Node.TEXT_NODE)
                {

                    // A text key is built directly from the trimmed text as a GrammarKey; blank
                    // text produces an error message and no key.
                    String xpath = n.getNodeValue().trim();

                    if ((xpath == null) || (xpath.length() == 0))
                    {

                        err.append("Key XPath expression not specified!");

                    }
                    else
                    {

                        gk = new GrammarKey(xpath);

                    }

                }
                else
                {

                    // 1 = element node
                    if (n.getNodeType() == Node.ELEMENT_NODE)
                    {
                        try
                        {
                            // readKey can add messages to err while still returning a key. The
                            // checks below use this to tell a repaired key apart from a rejected
                            // one.
                            gk = KeyLoader.readKey((Element) n,
                                                   (byte) 1,
                                                   err, loadMode);
                        }
                        catch (Exception e)
                        {
                            // In edit mode the exception is swallowed and gk stays null, so the
                            // key is reported and skipped below.
                            if (loadMode)
                            {
                                throw new Exception(
                                        "Element Value at row " +
                                        (row + 1) +
                                        " has incorrect key at row " +
                                        (keyrow + 1) +
                                        "!\n" + e.getMessage());
                            }
                        }
                    }
                    else
                    {
                        err.append("Element key expected!");
                    }

                }

                // There are three outcomes. A missing key is thrown in load mode or skipped with a
                // report otherwise. A key with messages is thrown in load mode or kept as repaired
                // otherwise. A clean key is kept silently.
                if (gk == null)
                {

                    if (loadMode)
                    {
                        throw new Exception(
                                "Element Value at row " +
                                (row + 1) +
                                " has incorrect key at row " +
                                (keyrow + 1) +
                                "!\n" + err.toString());
                    }
                    else
                    {
                        problems += "Element Value at row " + (row + 1) +
                                    " has incorrect key at row " +
                                    (keyrow + 1) + "!\n" + err.toString() +
                                    "The key is skipped!\n";
                        continue;
                    }

                }

                realKeys.add(gk);

                if (err.length() != 0)
                {

                    if (loadMode)
                    {
                        throw new Exception(
                                "Element Value at row " +
                                (row + 1) +
                                " has incorrect key at row " +
                                (keyrow + 1) + "!\n" +
                                err.toString());
                    }
                    else
                    {
                        problems += "Element Value at row " + (row + 1) +
                                    " has incorrect key at row " +
                                    (keyrow + 1) + "!\n" +
                                    err + " The key is repaired!\n";
                    }

                }

            }

            // A row is added to all three EF columns together, and only if at least one key
            // survived, which keeps EF[0], EF[1] and EF[2] aligned.
            if (realKeys.size() != 0)
            {
                EF[0].add(s);
                EF[1].add(realKeys);
                EF[2].add(new Boolean(gs));
            }
            else
            {
                if (loadMode)
                {
                    throw new Exception(
                            "Element Value at row " +
                            (row + 1) +
                            " has no valid keys!");
                }
                else
                {
                    problems += "Element Value at row " + (row + 1) +
                                " has no valid keys!\n";
                }

            }

            row++;

        }

        // Unequal counts of element names and xpath entries are an error, but rows already read
        // stay in EF.
        if ((vals.size() > 0) || (keys.size() > 0))
        {
            if (loadMode)
            {
                throw new Exception("Element Values are no correct number!");
            }
            else
            {
                problems += "Element Values are no correct number!\n";
            }

        }

        // Returning null instead of an empty string signals that there is nothing to report, and
        // readQueryFromDom appends only a non-null result.
        return problems.length() == 0 ? null : problems;

    }

}
