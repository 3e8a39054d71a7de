/*
 * Collects per-document statistics for a chosen set of documents and hands them to a result
 * dialog. showDialog builds a modal dialog whose buttons are handled by actionPerformed, which
 * records the mode in tagIs, the selection in corpusesAndDocNames and whether to go on in
 * canceled; once the dialog closes, showDialog reads those fields. Each selected document is
 * loaded, an XPath is evaluated on its root through calcNodes, and the matched nodes are counted
 * either by element name (countTags, with outputTree flattening the tree) or by tokenizer category
 * (countElements). The results fill the five parallel vectors of data, which OutPutExtent then
 * displays.
 */
package clark.fileInfo;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.events.ClarkEvent;
import clark.events.TopicPublisher;
import clark.internalFiles.DocPanel;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.statistics.CWord;
import clark.statistics.DNode;
import clark.statistics.SortKeys;
import clark.statistics.TreeInsert;
import clark.tokenizer.Toke;
import clark.tokenizer.Tokenizer;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class AddExtent implements TopicPublisher, ActionListener{
	Component parent;

	ClarkTextField xpathField;
	JComboBox tokeSelector;
	JLabel chToke;
	/**
	 * Filled by Show Info from the document panel; each entry is a combined corpus-and-document
	 * string that showDialog splits with DocumentUtils.splitCorpusAndDoc.
	 */
	LinkedList corpusesAndDocNames;
	/**
	 * tagIs selects tag counting over word counting and is switched by the radio buttons; canceled
	 * starts true and is cleared only by Show Info, so closing the window before that makes
	 * showDialog return without loading anything.
	 */
	boolean tagIs = false,canceled= true;;
	JDialog manager;
	DocPanel docPanel;
	// doc names, doc file names, item names, item counts, corpus names
	Vector[] data = new Vector[5];

	public  AddExtent(Component parent) {
		this.parent = parent;
	}

	public void showDialog() {
		LinkedList corpuses = new LinkedList();
		DocumentManager docManager = DocumentManager.getManager();
		JPanel mainPanel=new JPanel(new BorderLayout());
		JPanel xPathPanel=new JPanel(new GridLayout(2,1,0,5));
		JPanel xPathSubPanel = new JPanel(new GridLayout(2,1));
		xPathSubPanel.add(new JLabel("Enter XPath for node : "));
		xpathField = new ClarkTextField(15);
		xpathField.enableXPathAware(true);
		xPathSubPanel.add(xpathField);
		xPathPanel.add(xPathSubPanel);
		JPanel tokePanel=new JPanel(new GridLayout(2,2,15,0));

		chToke = new JLabel("Choose Tokenizer : ");
		tokePanel.add(chToke);
		JRadioButton wordInfo=new JRadioButton("Word Info", true);
		wordInfo.addActionListener(this);
		JRadioButton tagInfo = new JRadioButton("Tag Info", false);
		tagInfo.addActionListener(this);
		ButtonGroup bg=new ButtonGroup();
		bg.add(wordInfo);
		bg.add(tagInfo);
		tokePanel.add(wordInfo);
		tokeSelector=new JComboBox();
		// The combo holds tokenizer names only; the chosen name is looked up again after the
		// dialog closes.
		Enumeration tokes=ClarkEditor.MEMORY.getTokenizersNames();
		while(tokes.hasMoreElements()) {
			tokeSelector.addItem(tokes.nextElement());
		}
		tokePanel.add(tokeSelector);
		tokePanel.add(tagInfo);
		xPathPanel.add(tokePanel);

		manager=new JDialog(ClarkEditor.clarkFrame,"Nodes Info",true);
		docPanel = new DocPanel(manager);
		JButton ok=new JButton("Show Info");
		ok.setDefaultCapable(true);
		manager.getRootPane().setDefaultButton(ok);
		ok.addActionListener(this);
		JButton cancel=new JButton("Cancel");
		cancel.addActionListener(this);
		JPanel buttonPanel=new JPanel();
		buttonPanel.add(ok);
		buttonPanel.add(cancel);

		mainPanel.add(xPathPanel,BorderLayout.NORTH);
		mainPanel.add(docPanel,BorderLayout.CENTER);
		mainPanel.add(buttonPanel,BorderLayout.SOUTH);
		manager.getContentPane().add(mainPanel);
		manager.pack();
		manager.setLocationRelativeTo(manager.getOwner());

		// modal: blocks until the dialog is disposed
		manager.setVisible(true);

		if (canceled) {
			return;
		}
		// In tag mode the tokenizer and its categories go unused; in word mode the category list
		// seeds the counts in countElements.
		Tokenizer tokenizer = ClarkEditor.MEMORY.getTokenizer((String)tokeSelector.getSelectedItem());
		LinkedList cat = tokenizer.getCat();

		int i =0;
		String xpath = xpathField.getText().trim();


		Vector docNames = new Vector();
		Vector docFileNames = new Vector();
		Vector itemNames = new Vector();
		Vector itemCounts = new Vector();
		Vector corpusNames = new Vector();


		ListIterator ci = corpusesAndDocNames.listIterator();

		while (ci.hasNext()) {
			String corpusAndDoc = (String)ci.next();
			String corpusName = DocumentUtils.splitCorpusAndDoc(corpusAndDoc)[0];
			String doc =  DocumentUtils.splitCorpusAndDoc(corpusAndDoc)[1];
			ClarkEditor.clarkFrame.setStatus("Processing "+corpusAndDoc);
			String docName = docManager.getDocFileName(corpusName,doc);
			Element e = null;
			// A document that fails to load is skipped before anything is added for it, so the
			// five vectors stay aligned index by index.
			try {
				e = docManager.loadDocByDescription(corpusName,doc).root.getDocumentElement();
			}
			catch (Exception exp) {
				continue;
			}
			
			docFileNames.add(docName);
			docNames.add(doc);
			corpusNames.add(corpusName);
			LinkedList nodes = calcNodes(xpath, e);

			// Each document contributes one names vector and one counts vector, paired by
			// position, to itemNames and itemCounts.
			if (tagIs) {
				Vector names = new Vector();
				Vector counts = new Vector();
				countTags(nodes,names,counts);
				itemNames.add(names);
				itemCounts.add(counts);
			}
			else {
				Vector names = new Vector();
				Vector counts = new Vector();
				countElements(nodes,cat,tokenizer,names,counts);
				itemNames.add(names);
				itemCounts.add(counts);
			}
		}


		ClarkEditor.clarkFrame.clearStatus();
		data[0] = docNames;
		data[1] = docFileNames;
		data[2] = itemNames;
		data[3] = itemCounts;
		data[4] = corpusNames;
		OutPutExtent OP;
		// The label passed here decides, in OutPutExtent, between word output and tag output.
		if (tagIs) {
			 OP  = new OutPutExtent(data,"Tag");
		}
		else {
			OP  = new OutPutExtent(data,"Category");
		}

		OP.setVisible(true);
		ClarkEditor.clarkFrame.clearStatus();
	}


	/**
	 * In tag mode the XPath is extended so each matched node and every element below it are
	 * returned: "/body" becomes "/body/descendant-or-self::element()", while "/body/" only gains
	 * "descendant-or-self::element()". Word mode passes the expression unchanged.
	 */
	private LinkedList calcNodes(String xpath, Node root) {
		LinkedList res =null;
		String newXPath = null;
		if (tagIs) {
			if (xpath.endsWith("/")) {
				newXPath =	xpath + "descendant-or-self::element()";
			}
			else {
				newXPath = xpath+"/descendant-or-self::element()";
			}
		}
		else {
			newXPath = xpath;
		}

		res = MainXPath.processXPath(newXPath,root);
		return res;
	}

	public void topicHandleResponse(ClarkEvent event,ClarkEvent response) {

	}


	/**
	 * Counts tokens by category over the text nodes in nodes; matched nodes of other types add
	 * nothing. Each category in cat is seeded with 0 so it is reported even when absent, and a
	 * category outside cat starts at 1. Example: cat [noun, verb] and one text node with two noun
	 * tokens gives noun 2, verb 0.
	 */
	public void countElements(LinkedList nodes, LinkedList cat, Tokenizer tokenizer,Vector names,Vector counts) {
		Hashtable hash =new Hashtable();
		for (short i=0; i<cat.size(); i++) {
			if (hash.containsKey(cat.get(i))==false) {
				hash.put(cat.get(i),new Integer(0));
			}
		}
		ListIterator la=nodes.listIterator();
		while (la.hasNext()) {
			Node n = (Node)la.next();
			if (n.getNodeType() == Node.TEXT_NODE) {
				LinkedList toks = tokenizer.tokenize(n.toString());
				ListIterator i = toks.listIterator();

				while (i.hasNext()) {
					String tokeCat = ((Toke)i.next()).getCat();
					if (hash.containsKey(tokeCat)) {
						int g = ((Integer)hash.get(tokeCat)).intValue();
						hash.put(tokeCat,new Integer(++g));
					}
					else {
						hash.put(tokeCat,new Integer(1));
					}

				}
			}
		}
		// Hashtable key order is not sorted; names and counts are appended together so they stay
		// paired.
		Enumeration e = hash.keys();
		while (e.hasMoreElements()) {
			String tokeCat = (String)e.nextElement();
			names.add(tokeCat);
			counts.add(hash.get(tokeCat));
		}
	}

	/**
	 * The first element name becomes the tree root with counter 1, each later name is inserted
	 * with count 1 under SortKeys k, and an in-order walk yields the names with their counters. An
	 * empty node list returns with names and counts left empty.
	 */
	public void countTags( LinkedList nodes, Vector names, Vector counts) {
		DNode root = null;
		Vector c = new Vector();
		if (nodes.size() == 0) {
			return;
		}
		ListIterator li = nodes.listIterator();
		while (li.hasNext()) {
			Node  n = (Node) li.next();
			short type = n.getNodeType();
			if (type == Node.ELEMENT_NODE) {
				String name = n.getNodeName();
				c.add(name);
			}
		}
		root = new DNode((String)c.get(0),1,0);
		c.remove(0);

		boolean c1,c2,c3,c4;
		c1=true;c2=false;c3=false;c4=false;
		SortKeys k = new SortKeys(".", c1, c2, c3, c4, false);
		TreeInsert t = new TreeInsert();
		for (int i=0; i < c.size(); i++) {
			t.insert(root, (String)c.get(i), 1, k, null, false);
		}

		Vector v = new Vector();
		outputTree(root,v);
		for (int i =0; i < v.size(); i++) {
			counts.add(new Integer(((CWord)v.get(i)).getCounter()));
			names.add(((CWord)v.get(i)).getWord());
		}
	}

	/**
	 * Recursive in-order walk (left subtree, node, right subtree), so v receives nodes in tree
	 * order, each copied into a CWord with its value and counter; a null node ends a branch.
	 */
	public static void outputTree(DNode node, Vector v)   {
	    if ( node == null ) { return; }
	    outputTree( node.getLeft(), v );
	    v.addElement(new CWord(node.getValue(),"",node.getCounter(),false));
	    outputTree( node.getRight(),v );
	}


	/**
	 * Dispatches on the button and radio labels, so those labels must match the strings compared
	 * here.
	 */
	public void actionPerformed(ActionEvent e) {
			if (e.getActionCommand().equals("Cancel")) {
				canceled = true;
				manager.dispose();
			}
			else if (e.getActionCommand().equals("Tag Info")) {
				tagIs = true;
				chToke.setEnabled(false);
				tokeSelector.setEnabled(false);
			}
			else if (e.getActionCommand().equals("Word Info")) {
				tagIs = false;
				chToke.setEnabled(true);
				tokeSelector.setEnabled(true);
			}
			else if (e.getActionCommand().equals("Show Info")) {
				// The XPath is compiled only to check it; on a parse error the dialog stays open
				// for correction.
				try {
					MainXPath.compile(xpathField.getText());
				}
				catch(ParseException exp) {
					JOptionPane.showMessageDialog(manager,"Error in XPath:\n"+exp.getMessage(),"Invalid XPath Expression",JOptionPane.ERROR_MESSAGE);
					return;
				}
				// canceled is cleared before the selection check, and an empty selection keeps the
				// dialog open.
				canceled = false;
				corpusesAndDocNames = docPanel.useWhat();
				if (corpusesAndDocNames.size() == 0) {
					JOptionPane.showMessageDialog(manager,"Please, select at least one document!","No Document(s) Selected",JOptionPane.ERROR_MESSAGE);
					return;
				}
				manager.dispose();
			}

		}

}
