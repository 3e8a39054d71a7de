package clark.tfsa;

import clark.editor.ClarkEditor;
import clark.fa.execute.AbstractWord;
import clark.fa.execute.ElementValueWord;
import clark.fa.execute.ElementWord;
import clark.fa.execute.SkipedWord;
import clark.sort.keys.GrammarKey;
import clark.tokenizer.ClarkFilter;
import clark.tokenizer.Toke;
import clark.tokenizer.Tokenizer;
import clark.w3c.dom.Node;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Turns the content of a node into the words the grammars run over: the tokens of its text, an
 * element word for each child element (an element value word when values are defined for the
 * element), a filtered word for comments and a skipped word for any other node.
 */
public class PrepareWord {

    /**
     * Words of node: a text node gives its tokens, another node the words of its children.
     * @param dtd DTD name of the document, used for the DTD tokenizer and element values
     * @param tokenizer null means the DTD tokenizer of the text's parent element
     * @param filter null filters nothing
     * @param ef element values as SettingsInfo.getCompiledEFData gives them (element names, keys,
     *        compiled keys, Boolean "grammar settings" flags); elements not in it take the values
     *        defined in the DTD
     */
    public static AbstractWord[] prepareWord(String dtd, Node node, Tokenizer tokenizer,
                                             ClarkFilter filter, boolean normalize, LinkedList[] ef) {
        LinkedList list = new LinkedList();
        if (node.getNodeType() == Node.TEXT_NODE) {
            addNode(list, node, dtd, tokenizer, filter, normalize, ef);
        } else {
            for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
                addNode(list, n, dtd, tokenizer, filter, normalize, ef);
            }
        }
        return listToAbstractWordArray(list);
    }

    /**
     * Rebuilds the words of node after an earlier grammar pass. newWord holds the words that pass
     * kept and, for what it marked, text as String and new nodes as Node. Text is tokenized again
     * when the tokenizer or normalizing changed; element words are made again for the elements
     * named in diff (their element values differ) or when the tokenizer changed, and every word
     * gets the current filter.
     */
    public static AbstractWord[] regenWord(LinkedList newWord, String dtd, Tokenizer tokenizer,
                                           ClarkFilter filter, boolean normalize, Node node,
                                           LinkedList[] ef, LinkedList diff, Tokenizer prevTokenizer,
                                           ClarkFilter prevFilter, boolean prevNormalize) {
        boolean retokenize = tokenizer != prevTokenizer || normalize != prevNormalize;
        boolean refilter = filter != prevFilter;
        Tokenizer textTokenizer = tokenizerFor(dtd, tokenizer, node);
        LinkedList list = new LinkedList();
        StringBuffer text = new StringBuffer();

        for (ListIterator it = newWord.listIterator(); it.hasNext(); ) {
            Object o = it.next();
            if (o instanceof String) {
                text.append((String) o);
                continue;
            }
            if (o instanceof Toke && retokenize) {
                text.append(((Toke) o).getRealVal());
                continue;
            }
            prepareText(list, text.toString(), textTokenizer, filter, normalize);
            text.setLength(0);
            if (o instanceof Node) {
                addNode(list, (Node) o, dtd, tokenizer, filter, normalize, ef);
                continue;
            }
            AbstractWord w = (AbstractWord) o;
            if (w instanceof Toke) {
                if (refilter) {
                    w.setFilterMode(filter != null && filter.filterToken(((Toke) w).getCat()));
                }
            } else if (w instanceof ElementWord || w instanceof ElementValueWord) {
                Node el = (Node) w.getWord();
                if (el.getNodeType() == Node.ELEMENT_NODE
                        && (retokenize || (diff != null && diff.contains(el.getNodeName())))) {
                    w = elementWord(el, dtd, tokenizer, filter, normalize, ef);
                } else if (refilter && el.getNodeType() == Node.ELEMENT_NODE) {
                    w.setFilterMode(filter != null && filter.filterElement(el));
                    if (w instanceof ElementValueWord) {
                        if (filter == null) {
                            ((ElementValueWord) w).unFilterContent();
                        } else {
                            ((ElementValueWord) w).filterContent(filter);
                        }
                    }
                }
            }
            list.add(w);
        }
        prepareText(list, text.toString(), textTokenizer, filter, normalize);
        return listToAbstractWordArray(list);
    }

    public static AbstractWord[] listToAbstractWordArray(LinkedList list) {
        return (AbstractWord[]) list.toArray(new AbstractWord[list.size()]);
    }

    /**
     * Appends the tokens of text to list, each filtered by its category. A null tokenizer gives
     * the whole text as one token of category UNKNOWN.
     */
    public static void prepareText(LinkedList list, String text, Tokenizer tokenizer,
                                   ClarkFilter filter, boolean normalize) {
        if (text.length() == 0) {
            return;
        }
        LinkedList tokens;
        if (tokenizer == null) {
            tokens = new LinkedList();
            tokens.add(new Toke(Toke.UNKNOWN, text));
        } else {
            tokens = normalize ? tokenizer.tokenizeNorm(text) : tokenizer.tokenize(text);
        }
        for (ListIterator it = tokens.listIterator(); it.hasNext(); ) {
            Toke t = (Toke) it.next();
            if (filter != null) {
                t.setFilterMode(filter.filterToken(t.getCat()));
            }
            list.add(t);
        }
    }

    private static void addNode(LinkedList list, Node n, String dtd, Tokenizer tokenizer,
                                ClarkFilter filter, boolean normalize, LinkedList[] ef) {
        switch (n.getNodeType()) {
            case Node.TEXT_NODE:
                prepareText(list, n.getNodeValue(), tokenizerFor(dtd, tokenizer, n.getParentNode()),
                            filter, normalize);
                break;
            case Node.ELEMENT_NODE:
                list.add(elementWord(n, dtd, tokenizer, filter, normalize, ef));
                break;
            case Node.COMMENT_NODE:
                ElementWord comment = new ElementWord(n);
                comment.setFilterMode(true);
                list.add(comment);
                break;
            default:
                list.add(new SkipedWord(n));
        }
    }

    /**
     * The word of an element: an ElementValueWord whose content holds the words of each value key
     * when values are defined for it, an ElementWord otherwise.
     */
    private static AbstractWord elementWord(Node el, String dtd, Tokenizer tokenizer,
                                            ClarkFilter filter, boolean normalize, LinkedList[] ef) {
        String name = el.getNodeName();
        LinkedList trees = null;
        LinkedList keys = null;
        boolean grammarSettings = true;
        int row = (ef == null || ef[2] == null) ? -1 : ef[0].indexOf(name);
        if (row != -1) {
            trees = (LinkedList) ef[2].get(row);
            keys = (LinkedList) ef[1].get(row);
            grammarSettings = ((Boolean) ef[3].get(row)).booleanValue();
        } else if (dtd != null && ClarkEditor.MEMORY.hasDTD(dtd)) {
            trees = ClarkEditor.MEMORY.getDTDElementXPathParsedTree(dtd, name);
            keys = ClarkEditor.MEMORY.getDTDElementXPathValue(dtd, name);
            grammarSettings = ClarkEditor.MEMORY.getDTDElementToolSettings(dtd, name);
        }
        AbstractWord word;
        if (trees == null || trees.size() == 0) {
            word = new ElementWord(el);
        } else {
            AbstractWord[][] content = new AbstractWord[trees.size()][];
            for (int k = 0; k < content.length; k++) {
                Tokenizer keyTokenizer = tokenizer;
                boolean keyNormalize = normalize;
                Object key = (keys != null && k < keys.size()) ? keys.get(k) : null;
                if (!grammarSettings && key instanceof GrammarKey) {
                    keyTokenizer = ClarkEditor.MEMORY.getTokenizer(((GrammarKey) key).getTokenizer());
                    keyNormalize = ((GrammarKey) key).getNormalize();
                }
                LinkedList words = new LinkedList();
                LinkedList values = MainXPath.toList(((GeneralNode) trees.get(k)).eval(el));
                for (ListIterator it = values.listIterator(); it.hasNext(); ) {
                    Object v = it.next();
                    if (v instanceof Node && ((Node) v).getNodeType() == Node.ELEMENT_NODE) {
                        ElementWord w = new ElementWord((Node) v);
                        if (filter != null) {
                            w.setFilterMode(filter.filterElement((Node) v));
                        }
                        words.add(w);
                    } else if (v instanceof Node) {
                        Node vn = (Node) v;
                        Node owner = vn.getNodeType() == Node.ATTRIBUTE_NODE ? el : vn.getParentNode();
                        prepareText(words, vn.getNodeValue(), tokenizerFor(dtd, keyTokenizer, owner),
                                    filter, keyNormalize);
                    } else {
                        prepareText(words, v.toString(), tokenizerFor(dtd, keyTokenizer, el),
                                    filter, keyNormalize);
                    }
                }
                content[k] = listToAbstractWordArray(words);
            }
            word = new ElementValueWord(el, content);
            if (filter != null) {
                ((ElementValueWord) word).filterContent(filter);
            }
        }
        if (filter != null) {
            word.setFilterMode(filter.filterElement(el));
        }
        return word;
    }

    /**
     * The given tokenizer, or else the DTD tokenizer of the element parent; null if neither is
     * known.
     */
    private static Tokenizer tokenizerFor(String dtd, Tokenizer tokenizer, Node parent) {
        if (tokenizer != null) {
            return tokenizer;
        }
        if (dtd == null || parent == null || parent.getNodeType() != Node.ELEMENT_NODE
                || !ClarkEditor.MEMORY.hasDTD(dtd)) {
            return null;
        }
        return ClarkEditor.MEMORY.getDTDTokenizerForElement(dtd, parent.getNodeName());
    }
}
