/*
 * Modal dialog listing, one per line, the word descriptions PrepareWord.prepareWord produces for a
 * DOM node, together with the node's path. The words are prepared first with default SettingsInfo
 * (DTD mode). Switching to Query mode and selecting a stored grammar query reloads the settings
 * from that query and recomputes the list. The interface is built in setVisible(true), so the
 * labels updateMode toggles exist only after the dialog has been shown, and the radio buttons and
 * Select button route back through actionPerformed.
 */
package clark.statistics;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.fa.execute.AbstractWord;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.QueryManagerDialog;
import clark.multiApply.MDefs;
import clark.tfsa.PrepareWord;
import clark.tfsa.SettingsInfo;
import clark.tfsa.TFSAIO;
import clark.w3c.dom.Node;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class NodeInfo extends JDialog implements ActionListener {
   
   private JTextArea area;
   
   private String xpathExpr, dtdName;
   
   private Node nod;
   
   private JLabel queryHeader, queryMonitor, dtdHeader, tokeLabel;
   
   private JButton queryButton;
   
   private String selectedQuery = null;
   
   /**
    * True while descriptions come from default settings; false while they come from selectedQuery.
    */
   private boolean dtdMode = true;
   
	
   public NodeInfo(Node n) {
   	super (ClarkEditor.clarkFrame,"Node Information",true);		
   	nod = n;
   	xpathExpr = evalXPathExpr(nod);
		// The DTD name comes from the document currently selected in memory, not from the node.
		dtdName = ClarkEditor.MEMORY.getDocumentDTDName(ClarkEditor.MEMORY.getCurrent());
		area = new JTextArea();
      area.setText(initValue(nod,new SettingsInfo()));
      area.setCaretPosition(0);
      area.setFont((ClarkEditor.SYSINFO).getTextWindowFont());   	
      setLocation(new Point(100,(Toolkit.getDefaultToolkit().getScreenSize()).height/2-250));
		
   }

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Query")) {
			dtdMode = false;
			updateMode();
			// Reuses the last successfully loaded query; before any selection it is null and
			// updateInfo shows only a prompt.
			updateInfo(selectedQuery);
			return;
		}
		if (e.getActionCommand().equals("DTD")) {
			dtdMode = true;
			updateMode();
			updateInfo(null);
			return;
		}
		if (e.getActionCommand().equals("Select")) {
			QueryManagerDialog query = new QueryManagerDialog(DocumentUtils.SELECT_DIALOG,MDefs.DIALOG_GRAMMAR);
			query.setVisible(true);
			query.setChosenEntries(true);
			// A null document list means nothing was chosen; otherwise only the first chosen
			// corpus and document are used.
			if (query.getChosenDocs() == null) return;
			updateInfo(DocumentUtils.unifyCorpusAndDoc(query.getChosenCorpuses()[0],
			query.getChosenDocs()[0]));
			query.setChosenDocs(null);
			return;
		}
	}

   private String initValue(Node nod, SettingsInfo info) {
      // Words are prepared with the tokenizer and filter named in info, its normalization flag and
      // compiled data; each description fills one line.
      AbstractWord[] words = PrepareWord.prepareWord(dtdName,nod,
		ClarkEditor.MEMORY.getTokenizer(info.getTokenizer()),
		ClarkEditor.MEMORY.getFilter(info.getFilter()),
      info.isNormalizing(),info.getCompiledEFData());
      StringBuffer help = new StringBuffer();
      for (int i=0;i<words.length;i++) 
         help.append(words[i].getDescription()+"\n");
      return help.toString();      
   }
	
	public void setVisible(boolean show) {
		if (!show) {
			super.setVisible(false);
			return;
		}
		// The whole layout is built on every call with true, not in the constructor.
		getContentPane().setLayout(new BorderLayout());
		JScrollPane pane = new JScrollPane(area);
		pane.setPreferredSize(new Dimension(400,200));
		JPanel pnlRight = new JPanel();
		pnlRight.add(new JLabel("Path: "));
		ClarkTextField textField = new ClarkTextField(xpathExpr+"  ");
		textField.enableXPathAware(true);
		textField.setEditable(false);
		pnlRight.add(textField);
		JPanel pnlDTD =  new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlDTD.add(new JLabel("Mode: "));
		ButtonGroup bg = new ButtonGroup();
		JRadioButton radioDTD = new JRadioButton("DTD",true);
		radioDTD.addActionListener(this);
		bg.add(radioDTD);
		pnlDTD.add(radioDTD);
		JRadioButton radioQuery = new JRadioButton("Query",false);
		radioQuery.addActionListener(this);
		bg.add(radioQuery);
		pnlDTD.add(radioQuery);
		pnlDTD.add(new JLabel("  "));
		queryHeader = new JLabel("Query: ");
		queryHeader.setVisible(false);
		pnlDTD.add(queryHeader);
		queryMonitor = new JLabel("  - select -  ");
		queryMonitor.setForeground(Color.blue);
		queryMonitor.setVisible(false);
		pnlDTD.add(queryMonitor);
		queryButton = new JButton("Select");
		queryButton.addActionListener(this);
		queryButton.setVisible(false);
		pnlDTD.add(queryButton);
		dtdHeader = new JLabel("Tokenizer: ");
		pnlDTD.add(dtdHeader);
		// A text node has no element name of its own, so the DTD tokenizer of its parent element
		// is shown.
		tokeLabel = new JLabel((nod.getNodeType() == Node.TEXT_NODE ? ClarkEditor.MEMORY.getDTDTokenizerForElement(dtdName,nod.getParentNode().getNodeName()) :
		ClarkEditor.MEMORY.getDTDTokenizerForElement(dtdName,nod.getNodeName())).getName());
		tokeLabel.setForeground(Color.blue);
		pnlDTD.add(tokeLabel);
		getContentPane().add(BorderLayout.NORTH,pnlDTD);
		getContentPane().add(BorderLayout.CENTER,pane);
		getContentPane().add(BorderLayout.SOUTH,pnlRight);
		pack();
		super.setVisible(true);
	}

  	/**
	 * Constructs an XPath expression from a node.
	 *
	 * @param node A node in DOM tree
	 * @return String containing XPath expression
	 *
	 */
	public static String evalXPathExpr(Node node) {
		StringBuffer buffer = new StringBuffer(20);

		// node type-specific handling
		switch (node.getNodeType()) {
			// Attribute, comment and text nodes add a final step first and continue from their
			// parent; other nodes start the walk directly.
			case Node.ATTRIBUTE_NODE:
				buffer.append("/@" + node.getNodeName());
				node = node.getParentNode();
				break;
			case Node.COMMENT_NODE:
				buffer.append("/comment()[" + NodeInfo.childNum(node) + ']');
				node = node.getParentNode();
				break;
			case Node.TEXT_NODE:
				buffer.append("/text()[" + NodeInfo.childNum(node) + ']');
				node = node.getParentNode();
				break;
			default:
				break;
		}

		// Prepends /name[n] for each node upward and stops at the node whose parent is the
		// document node, so the root element's step is never included. Example: the first c inside
		// the second b under root a gives "/b[2]/c[1]".
		while (node.getParentNode().getNodeType() != Node.DOCUMENT_NODE) {
			String name = node.getNodeName();
			StringBuffer temp = new StringBuffer(name.length() + 5);
			temp.append('/').append(name).append('[')
			.append(NodeInfo.childNum(node)).append(']');
			buffer.insert(0, temp.toString());
			node = node.getParentNode();
		}

		// An empty buffer means the walk started at the root element itself.
		if (buffer.length() == 0) return "self::*"; else return buffer.toString();
  }

  private static int childNum(Node node) {
		// 1-based and counting only earlier siblings with the same node name, so a node after two
		// same-named siblings gets 3.
		int count = 1;
		String name = node.getNodeName();
		Node sibling = node.getPreviousSibling();
		while (sibling != null) {
			if (sibling.getNodeName().equals(name)) count++;
			sibling = sibling.getPreviousSibling();
		}
		return count;
	}
	
	private void updateMode() {
		// Query label, name and Select button show only in query mode, the tokenizer label only in
		// DTD mode.
		queryHeader.setVisible(!dtdMode);
		queryMonitor.setVisible(!dtdMode);
		queryButton.setVisible(!dtdMode);
		dtdHeader.setVisible(dtdMode);
		tokeLabel.setVisible(dtdMode);
	}
	
	private void updateInfo(String query) {
		SettingsInfo info = new SettingsInfo();
		if (!dtdMode) {
			// In query mode with nothing selected, a prompt replaces the list and no words are
			// prepared.
			if (query == null) {
				area.setText(" - select a grammar query - ");
				area.setCaretPosition(0);
				return;
			}
			try { 
				String[] splitted = DocumentUtils.splitCorpusAndDoc(query);
				// The description splits into corpus and document; that document is loaded and its
				// root element read into info before validation.
				TFSAIO.readQueryFromDom(DocumentManager.getManager().loadDocByDescription(splitted[0],splitted[1]).root.getDocumentElement(),info,false);
				info.validateDataSimple();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(NodeInfo.this,"Error loading query "+query+" !\n"+
				e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
				return;
			}
			queryMonitor.setText(query);
			selectedQuery = query;
		}
		// In DTD mode info stays at its defaults, matching what the constructor displayed.
		area.setText(initValue(nod,info));
		area.setCaretPosition(0);
	}
}
