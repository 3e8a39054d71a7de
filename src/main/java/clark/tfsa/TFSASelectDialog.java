/*
 * Runs a modal dialog that steps through the matches of a ClarkSelectInfo query in the current
 * document, highlights each in the tree and can mark it with a markup. Targets come from the
 * query's XPath, ordered from the selected node by SortText. findNext asks info.mark for one
 * target's matches and drops targets that have none, while executeNext moves between matches and
 * on to neighbouring targets, wrapping at the ends. Marking rewrites the owning node and replaces
 * it in the tree; for text targets, the resulting text pieces go back into the target list. In
 * grammar mode the markup is fixed, and an All button closes the dialog with isAll set.
 */
package clark.tfsa;

import clark.common.ClarkDialog;
import clark.dialogs.DialogUtils;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTree;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.loader.XMLParser;
import clark.text.ClarkSelectInfo;
import clark.text.SortText;
import clark.validator.Errors;
import clark.validator.Validator;
import clark.w3c.dom.Document;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

/**
* TFSA Interactive Dialog.
*
* Used for:
* a)  interactive creation of TFSA.
* b)  normal selection match highlighting.
*/
public class TFSASelectDialog implements ActionListener {
  private JDialog frame;

  /**
   * targets holds the nodes still under review; search holds the SelectRange matches of the
   * current target, and markups holds the markup string for each match at the same index.
   */
  private LinkedList search, markups, targets;

  /**
   * fPos indexes search, tPos indexes targets.
   */
  private int fPos, tPos;
  private ClarkSelectInfo info;
  private SettingsInfo infoGramar;
  private Document doc;
  private String dtdName;

  private DTD dtd;

  private XMLTreeModelZ modelz;

  /**
   * Set when no matches remain and the dialog closes on its own.
   */
  private boolean flag = false;

  private JTextField text;
  
  private boolean isAll = false;

  /**
  * Constructor.
  *
  * @param info select information
  * @param target type of target.
  * @param infoGramar grammar query information for interactive mode.
  */
  public TFSASelectDialog(ClarkSelectInfo info, int target, SettingsInfo infoGramar) {
    this.info = info;
    this.infoGramar = infoGramar;

    doc = ClarkEditor.MEMORY.getDocument(ClarkEditor.MEMORY.getCurrent());
    dtdName = ClarkEditor.MEMORY.getDocumentDTDName(ClarkEditor.MEMORY.getCurrent());
    dtd = ClarkEditor.MEMORY.getDTD(dtdName);

    modelz = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();

    //Target selection
    Node sel = null;

    TreePath[] select = null;
    XMLTree tree = ClarkEditor.clarkFrame.treeDesktop.getActiveTree();
    if ( tree != null  )
      select = tree.getSelectionModel().getSelectionPaths();

    // The first selected tree node becomes the start only when target is non-zero; target 2 makes
    // the search run in reverse.
    if ( select != null && select.length != 0 && target != 0 )
      sel = (Node)select[0].getLastPathComponent();

    init();

    // setVisible on a modal JDialog blocks until it is disposed, so the constructor returns only
    // when the user is done.
    if ( executeSearch(sel, target == 2) )
      frame.setVisible(true);
  }

  private void init(){
    JPanel panel = null;

    // Grammar mode adds a panel with the query's name and XPath and a read-only field for the
    // current match's markup.
    if ( infoGramar != null ){
      panel = new JPanel(new BorderLayout());

      panel.setSize(300,200);
      panel.setBorder(BorderFactory.createTitledBorder("Info"));
      //Panel for labels
      JPanel pLab = new JPanel(new GridLayout(2, 1));

      Color labColor = new Color(0,0,255);
      JLabel lab = new JLabel("Grammar name:");
      lab.setForeground(labColor);
      pLab.add(lab);

      lab = new JLabel("XPath expression:");
      lab.setForeground(labColor);
      pLab.add(lab);

      //Panel for values
      JPanel pVal = new JPanel(new GridLayout(2, 1));

      Color valColor = new Color(255,0,0);
      lab = new JLabel(infoGramar.getGrammarName());
      lab.setForeground(valColor);
      pVal.add(lab);

      lab = new JLabel(infoGramar.getXPath());
      lab.setToolTipText(infoGramar.getXPath());
      lab.setForeground(valColor);
      pVal.add(lab);

      JPanel pp = new JPanel(new BorderLayout());
      pp.add(pLab, BorderLayout.WEST);
      pp.add(pVal, BorderLayout.EAST);

      panel.add(pp, BorderLayout.NORTH);

      pp = new JPanel(new BorderLayout());

      lab = new JLabel("Return Markup");
      lab.setForeground(new Color(0,0,255));
      pp.add(lab, BorderLayout.NORTH);

      text = new JTextField();
      text.setEditable(false);
      text.setBackground(new Color(255, 255, 255));
      text.setForeground(new Color(255, 0, 0));

      pp.add(text, BorderLayout.SOUTH);

      panel.add(pp, BorderLayout.SOUTH);
    }

    JPanel pp = new JPanel(new GridLayout(4, 1));

    JButton b = new JButton("Next");
    b.addActionListener(this);
    pp.add(b);

    b = new JButton("Previous");
    b.addActionListener(this);
    pp.add(b);

    b = new JButton("Mark");
    b.addActionListener(this);
    pp.add(b);

    b = new JButton("Exit");
    b.addActionListener(this);
    pp.add(b);

    JPanel pp1 = new JPanel(new BorderLayout());
    pp1.add(pp, BorderLayout.CENTER);

    JPanel ppp = new JPanel(new BorderLayout());
    ppp.add(pp1, BorderLayout.SOUTH);

    frame = new JDialog(ClarkEditor.clarkFrame, "Select", true);
    frame.getContentPane().add(ppp);

    // The All button is added only in grammar mode, next to the other buttons.
    if ( infoGramar != null ){
      b = new JButton("All");
      b.addActionListener(this);
      pp1.add(b, BorderLayout.WEST);

      ppp.add(panel, BorderLayout.NORTH);
      frame.setSize(200,230);
      frame.setResizable(false);
    }
    else
      frame.pack();

    frame.setLocation(ClarkEditor.clarkFrame.getLocationOnScreen().x + 20,
                      ClarkEditor.clarkFrame.getLocationOnScreen().y + 120);
  }

  /**
  * Handle ActionListener interface.
  *
  * @param e an ActionEvent object thrown by Swing dispatcher
  */
  public void actionPerformed(ActionEvent e){
    // Commands are the button labels, so renaming a button requires changing its string here.
    if (e.getActionCommand().equals("All")){
      ClarkEditor.runGC();
      frame.dispose();
      // The caller reads isAll and getTargets after the modal dialog returns.
      isAll = true;
      return;
    }
    if (e.getActionCommand().equals("Next")){
      executeNext(true);
      return;
    }
    if (e.getActionCommand().equals("Previous")){
      executeNext(false);
      return;
    }
    if (e.getActionCommand().equals("Mark")){
      executeMark();
      return;
    }
    if (e.getActionCommand().equals("Exit")){
      frame.dispose();
      return;
    }
  }

  private boolean executeSearch(Node start, boolean isReverse){
    // Every node the XPath selects in the whole document is a candidate; the start node only
    // affects ordering.
    targets = MainXPath.processXPath(info.getXPath(), doc.getDocumentElement());

    if ( targets.size() == 0 ){
      DialogUtils.showResultDialog(ClarkEditor.clarkFrame, "Grammar Results", "No elements found for processing!");
      return false;
    }

    SortText sort = new SortText();
    // sort reorders targets relative to start and returns the index to begin at.
    tPos = sort.sort(targets, start, isReverse );

    if ( targets.size() != 0 ){
      search = new LinkedList();
      markups = new LinkedList();
    }
    findNext(true, true);

    // findNext sets search to null when no target has a match, so false means the dialog is not
    // shown.
    return search != null;
  }

  private void findNext(boolean isFord, boolean isFirst){

    search.clear();
    markups.clear();

    // Targets without a match are removed as they are met; going backward the index also steps
    // back, and it wraps at either end. Example: 3 targets, tPos 2 forward, the last is removed,
    // leaving 2, so tPos 2 wraps to 0.
    while ( search.size() == 0 && targets.size() != 0 ){
      info.mark((Node)targets.get(tPos), dtdName, search, markups);
      if ( search.size() == 0 ){
        targets.remove(tPos);
        if ( !isFord )
          tPos--;
        if ( (tPos == targets.size()) || (tPos == -1) )
          tPos = isFord ? 0 : targets.size() - 1;
      }
    }

    // With every target removed, the lists are nulled and the dialog closes with a message that
    // depends on whether this was the first search.
    if ( targets.size() == 0 ) {
      search = null;
      markups = null;
      JOptionPane.showMessageDialog(frame.isVisible() ? frame : ClarkEditor.clarkFrame, isFirst ? "No items found!" : "No more items !", "Info", JOptionPane.INFORMATION_MESSAGE);
      flag = true;
      ClarkEditor.runGC();
      frame.dispose();
      return;
    }

    // fPos starts one step outside the match list so executeNext's step lands on the first match
    // forward or the last match backward.
    fPos = isFord ? -1 : search.size();

    executeNext(isFord);
  }

  private void executeNext(boolean isForw){
    fPos = isForw ? fPos + 1 : fPos - 1;

    // Stepping past either end of the current matches moves to the adjacent target and searches
    // there.
    if ( ( fPos > search.size() - 1 ) || (fPos < 0))
      tPos = isForw ? tPos + 1 : tPos - 1;
    else{
      SelectRange sel = (SelectRange)search.get(fPos);
      modelz.selectAdvanced(sel.getNode1(), sel.getNode2(), sel.getPos1(), sel.getPos2());
      if ( infoGramar != null ){
        text.setText((String)markups.get(fPos));
        text.setToolTipText(text.getText());
      }
      return;
    }

    if ( tPos == targets.size() )
      tPos = 0;
    if ( tPos == -1 )
      tPos = targets.size() - 1;

    findNext(isForw, false);

    // markups is null when findNext ran out of targets and closed the dialog.
    if ( infoGramar != null && markups != null ){
      text.setText((String)markups.get(fPos));
      text.setToolTipText(text.getText());
    }
  }

  private void executeMark(){
    if ( 0 ==  search.size() )
      return;

    String ret;

    //Check the markup first if not in grammar mode
    if ( infoGramar == null ){
      ClarkDialog owner = new ClarkDialog(frame, "Mark-Up");
      String predef = (String)markups.get(fPos);

      ret = owner.showDialog("Choose Mark-Up. \\w represents the selected nodes!", predef);

      // Cancelling, or keeping the bare \w placeholder, leaves the document unchanged.
      if ( ret == null || ret.equals("\\w") )
        return;

      try{
        // The markup is parsed against the document only to reject invalid text before anything
        // changes.
        new XMLParser().parseString(doc, ret, null);
      }
      catch (Exception ex){
        JOptionPane.showMessageDialog(frame, "This is not a valid mark-up!\n" + ex.getMessage(), "ERROR!", JOptionPane.ERROR_MESSAGE);
        return;
      }
    }
    else
      ret = (String)markups.get(fPos);

    if ( ret == null || ret.equals("\\w") )
      return;

    SelectRange sel = (SelectRange)search.get(fPos);
    // The parent of the first selected node is what gets rewritten, cleared of errors and replaced
    // in the tree.
    Node owner = sel.getNode1().getParentNode();
    search.clear();

    Errors errors = Validator.getCurrentErrors();
    errors.fixIDs(owner, false, true, dtd);
    errors.removeFromErrors(owner, true);

    Node n = (Node)targets.get(tPos);
    boolean isText = false;
    Node after = null, before = null;
    // For a text target, the siblings just outside the selection are kept so the nodes produced by
    // marking can be found between them afterwards.
    if (n.getNodeType() == Node.TEXT_NODE){
      after = sel.getNode2().getNextSibling();
      before = sel.getNode1().getPreviousSibling();
      isText = true;
    }

    try{
      MarkResult.markResult(owner, sel, dtd, owner.getOwnerDocument(), ret, null);
    }
    catch (Exception ex){
      JOptionPane.showMessageDialog(frame, "Marking failed!\n" + ex.getMessage(), "ERROR!", JOptionPane.ERROR_MESSAGE);
      return;
    }

    modelz.replaceNodeWithoutValidation(owner, owner.getParentNode(), modelz.getIndexOfChild(owner.getParentNode(), owner));

    search.clear();

    // The marked text target is replaced in targets by each text node now between before and
    // after, so the leftover text is still searched. With before null the walk starts at the
    // owner's first child; with after null it runs to the last child.
    if (isText){
      targets.remove(tPos);

      Node sn = null;
      if ( before == null )
        n = owner.getFirstChild();
      else
        n = before.getNextSibling();
      while ( n != after ){
        if (n.getNodeType() == Node.TEXT_NODE)
          targets.add(tPos++, n);
          // Advances on every sibling, text or not.
          n = n.getNextSibling();
      }
      // Leaves tPos on the last inserted node, or at 0 when it would fall to -1.
      if ( --tPos == -1 )
        tPos = 0;
    }
   // Searching resumes forward from tPos, examining that node again for further matches.
   findNext(true, false);
  }

  /**
  * Retrieves "all" mode.
  *
  * @return true if yes, false otherwise
  */
  public boolean isAll(){
    return isAll;
  }

  /**
  * Retrieves a list of selected targets.
  *
  * @return a list of targets
  */
  public LinkedList getTargets(){
    return targets;
  }
}
