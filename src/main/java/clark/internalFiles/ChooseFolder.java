/*
 * Modal dialog for choosing a group element in a tool's group tree. Before choosing, the user may
 * also create corpora, create groups or remove groups. Tree selection, mouse releases and the
 * buttons all update current, which getSelectedGroupNode returns. Choose checks the selection: it
 * must be inside a corpus, outside a protected query folder and outside the locked corpus. It then
 * stores the local path in path, records the group for the tool in system info and closes. Edits
 * set needsUpdate and collect tree paths in groupsForUpdate, which the caller reads after the
 * dialog closes. For tool ids up to DIALOG_MULTIQUERY_EX, a corpus combo box re-roots the tree on
 * another corpus's tool folder.
 */
package clark.internalFiles;

import clark.editor.ClarkEditor;
import clark.multiApply.MDefs;
import clark.multiApply.SIProvider;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
* A modal dialog used for choosing a group of the group hierarchy as a result of a tool 
* activation.
*/
public class ChooseFolder extends JDialog implements ActionListener, TreeSelectionListener {

    JTree       tree;    
    /**
     * The group the buttons act on. Selection changes, edits and the corpus combo box replace it.
     */
    Element     current;

    /**
     * Set by any tree edit and read by the caller through getNeedsUpdate.
     */
    private boolean needsUpdate   = false;
    /**
     * Set only when Choose passes every check, so it stays null after Exit.
     */
    public  String         path;
    private boolean hasProtection = false;
    private int                  toolID;
    private LinkedList    groupsForUpdate;
    /**
     * Created only when the corpus panel is built; otherwise it stays null, which New Corpus
     * checks.
     */
    JComboBox             queryCorpusChooser;
    String                  currentCorpusName;
    /**
     * Corpus that Choose rejects as a target, set by setCorpusLock.
     */
    private String            corpusLock = null;
    
    /**
    * Instantiates a new <b>ChooseFolder</b>.
    * @param dialog    the <b>JDialog</b> parent.
    * @param current   the group from which the search should start.
    * @param pathToSet    the group which should be selected.
    * @param toolID    the <b>id</b> of the owner of this <b>ChooseFolder</b>.
    */
    public ChooseFolder(JDialog dialog, Element current, TreePath pathToSet, int toolID) {

        // Being modal, setVisible(true) blocks the caller until dispose is called.
        super(dialog, "Document Groups Hierarchy", true);
        this.current   = current;
        groupsForUpdate = new LinkedList();
        this.toolID     = toolID;
        setNewTitle(toolID);
        
        JPanel          mainPanel = new JPanel(new BorderLayout());
        JPanel         treePanel  = new JPanel(new BorderLayout());
        JScrollPane         sp    = null;
        
        // The corpus panel is built before the tree and reads currentCorpusName from the starting
        // current element.
        if(toolID<=MDefs.DIALOG_MULTIQUERY_EX)
            mainPanel.add(getChooseCorpusPanel(), BorderLayout.NORTH);
        tree                      = initFileTree(pathToSet);
        sp                        = new JScrollPane(tree);
        sp.setPreferredSize(new Dimension(400, 400));
        
        JPanel         buttonPane = new JPanel();
        // Buttons without an explicit action command fire their label as the command.
        // actionPerformed matches these strings, so a label change needs the matching check
        // changed too.
        JButton              b    = new JButton("New Corpus");
        b.addActionListener(this);
        buttonPane.add(b);
        b                         = new JButton("New Group");
        b.addActionListener(this);
        buttonPane.add(b);
        b                         = new JButton("Remove Group");
        b.addActionListener(this);
        buttonPane.add(b);
        b                         = new JButton("Choose");
        b.setActionCommand("OK");
        b.addActionListener(this);
        // Enter triggers Choose.
        getRootPane().setDefaultButton(b);
        buttonPane.add(b);
        b                         = new JButton("Exit");
        b.addActionListener(this);
        buttonPane.add(b);
        treePanel.add(buttonPane, BorderLayout.SOUTH);
        
        treePanel.add(sp, BorderLayout.CENTER);
        
        mainPanel.add(treePanel, BorderLayout.CENTER);
        getContentPane().add(mainPanel);
        pack();
        setLocationRelativeTo(getOwner());
        // On release, the lead selection is used, or else the path under the pointer unless the
        // right button was used. current then follows the clicked group.
        tree.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent event) {
                TreePath tp  = tree.getLeadSelectionPath();
                if(tp==null) {
                    if(SwingUtilities.isRightMouseButton(event)) return;
                    tp = tree.getPathForLocation(event.getX(), event.getY());
                }
                if(tp!=null)
                    ChooseFolder.this.current = (Element)tp.getLastPathComponent();
            }
        });
    }
    
    /**
    * Initializes the <b>JTree</b> with file groups.
    */
    private JTree initFileTree(TreePath pathToSet) {
        JTree tree             = new JTree();
        // The model is built on the starting element, and a corpus change replaces it. The model
        // also serves as the cell renderer.
        FileTreeModel m        = new FileTreeModel(current);
        tree.setModel(m);
        tree.setCellRenderer(m);
        tree.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
        tree.setRowHeight(20);
        tree.getSelectionModel().addTreeSelectionListener(this);
        
        // The initial path is adjusted for this tool. A null result leaves nothing selected.
        TreePath treePath      = QueryManagerDialog.setTreePath(pathToSet, toolID);
        if(treePath!=null) 
            tree.setSelectionPath(treePath);
        return tree;
    }

    /**
    * The implementation of <b>ActionListener</b>.
    */
    public void actionPerformed(ActionEvent e) {
        if(e.getActionCommand().equals("New Group")) {
            // Groups can be created only under a corpus.
            if(DocumentManager.getManager().getCorpusName(current)==null) {
                JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, 
                   "Incompatible operation: groups can not be created outside a corpus..\n"+
                   "Please select a corpus!", 
                   "Restricted Selection", JOptionPane.ERROR_MESSAGE);
                return;
            }
            TreePath selection = tree.getSelectionPath();
            // Without a selection, current's path is used, because selection is needed below for
            // the change event and groupsForUpdate.
            if(selection==null) selection = QueryManagerDialog.setTreePath(DocumentUtils.getTreePath(current), toolID);
            String grName  = DocumentUtils.getNewGroupName(this, null, current, getToolName());
            if(grName==null || grName.trim().length()==0) return;
            Element newNode    = current.getOwnerDocument().createElement("fileGroup");
            newNode.setAttribute("name", grName.trim());
            // The new group goes in as the first child, which is how current finds it after the
            // event.
            if(current.getFirstChild()!=null) {
                current.insertBefore(newNode, current.getFirstChild());
            } else {
                current.appendChild(newNode);
            }
            needsUpdate        = true;
            ((FileTreeModel)tree.getModel()).fireTreeStructureChanged(this, selection.getPath(), null, null);
            groupsForUpdate.add(selection);
            current            = (Element)current.getFirstChild();
            TreePath  treePath = QueryManagerDialog.setTreePath(DocumentUtils.getTreePath(current), toolID);
            tree.setSelectionPath(treePath);
            return;
        }
        if(e.getActionCommand().equals("Remove Group")) {
            // Groups required by the system are refused before confirmation.
            if(DocumentUtils.isFolderRequired(current)) {
                JOptionPane.showMessageDialog(this, 
                      "The group "+current.getAttribute("name")+
                      " is required by the system\nand cannot be removed!", 
                      "Removal Not Allowed", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            if(JOptionPane.showConfirmDialog(this, 
                  "Are you sure you want to remove the selected group ?", 
                  "Remove "+SIProvider.getDefaultToolName(toolID)+" Group",
                  JOptionPane.OK_CANCEL_OPTION)!=JOptionPane.OK_OPTION)
                return;
            
            // current moves to the parent and the selection moves off the group before removal, so
            // current never refers to a detached node.
            Element toRemove  = current;
            current           = (Element)current.getParentNode();
            TreePath  pathACurr = DocumentUtils.getTreePath(current);
            if(pathACurr!=null) {
                tree.setSelectionPath(pathACurr);
            } else {
                // If the parent has no tree path, the first child of the document root is selected
                // instead.
                tree.setSelectionPath(DocumentUtils.getTreePath(current.getOwnerDocument().getDocumentElement().getFirstChild()));
            }
            current.removeChild(toRemove);
            // The selection is read back after the node is removed, and the event and
            // groupsForUpdate use that path.
            TreePath  treePath = tree.getSelectionPath();
            ((FileTreeModel)tree.getModel()).fireTreeStructureChanged(this, treePath.getPath(), null, null);
            tree.setSelectionPath(treePath);
            needsUpdate        = true;
            groupsForUpdate.add(treePath);
            return;
        }
        if(e.getActionCommand().equals("OK")) {
            TreePath selection = tree.getSelectionPath();
            // With nothing selected, Choose does nothing and the dialog stays open.
            if(selection==null) return;
            String selectedPath = DocumentUtils.getLocalPath((Element)selection.getLastPathComponent());
            if(selectedPath==null) return;
            // The corpus comes from current, which the selection listener keeps in step with the
            // tree selection.
            String corpusName = DocumentManager.getManager().getCorpusName(current);
            if(corpusName==null) {
                JOptionPane.showMessageDialog(this, 
                    "The current selection is not a part of a corpus. \nPlease select anothed group/corpus.",
                    "Restricted Selection", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // With protection enabled, targets under the corpus's query folder are refused.
            if(hasProtection && selectedPath.startsWith(SIProvider.getQueryFolder(corpusName))) {
                JOptionPane.showMessageDialog(this, "The system cannot save the result documents as queries!");
                return;
            }
            if(corpusLock!=null && corpusLock.equals(corpusName)) {
                JOptionPane.showMessageDialog(this, 
                    "The source and the target corpus can not be the same!", 
                    "Invalid Corpus Selection", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // path and current are set only here, after all checks pass.
            path               = selectedPath;
            current            = (Element)selection.getLastPathComponent();

            String             xPath = DocumentUtils.getLocalXPath(current);
            ClarkEditor.SYSINFO.updateCurrentToolGroup(toolID, xPath);
            
            // dispose ends the modal wait, and the caller then reads path, current and the update
            // data.
            dispose();
            return;
        }
        if(e.getActionCommand().equals("Exit")) {
            dispose();
            return;
        }
        // Choosing the already shown corpus does nothing. Otherwise the tree is re-rooted on that
        // corpus's folder for this tool.
        if(e.getActionCommand().equals("byGroupsChangeCorpus")) {
            String corpusName  = (String)queryCorpusChooser.getSelectedItem();
            if(corpusName.equals(currentCorpusName)) return;
            currentCorpusName  = corpusName;
            String toolName    = SIProvider.getDefaultToolName(toolID);
            current            = SIProvider.getToolFolder(currentCorpusName, toolName);
            FileTreeModel m    = new FileTreeModel(current);
            tree.setModel(m);
            // If the new tree keeps a selection, it stays. If not, the tool folder is selected
            // through local path, XPath, and a tree path from the manager's index.
            TreePath tp        = tree.getSelectionPath();
            if(tp!=null) return;
            String name        = DocumentUtils.getLocalPath(current);
            tp                 = DocumentUtils.stringToTreePath(DocumentUtils.local2XPath(name), DocumentManager.getManager().getIndex());
            tp                 = QueryManagerDialog.setTreePath(tp, toolID);
            if(tp!=null) 
                tree.setSelectionPath(tp);
            return;
        }
        if(e.getActionCommand().equals("New Corpus")) {
            AbstractDocumentManager manager = null;
            // Tool ids 105 and 106 have their own managers; every other id uses the document manager.
            switch (toolID) {
              // default is placed before the document manager case, so unknown ids fall through to
              // it.
              default:
              case MDefs.DIALOG_DOCUMENT_MANAGER:
                manager = DocumentManager.getManager();
                break;
              case MDefs.DIALOG_GRAMMAR_MANAGER:
                manager = GrammarDocumentManager.getManager();
                break;
              case MDefs.DIALOG_VALUE_CONSTRAINTS_MANAGER:
                manager = ConstraintDocumentManager.getManager();
                break;
            }
            
            // The name is checked against the chosen manager's existing corpus names. Cancel or a
            // blank name stops here.
            String corpusName = DocumentUtils.getNewCorpusName(this, null, manager.getAllCorpusNames());
            if(corpusName==null || corpusName.trim().length()==0) return;
            corpusName        = corpusName.trim();
        
            Document doc      = current.getOwnerDocument();
            // The new group is built in current's document.
            Element fileGroup = manager.createFileGroup(corpusName, doc);
            // A tool folder tree does not hold the corpora: the corpus goes under the manager's root.
            Element parent    = manager.getRootCorpusesNode();
            parent.appendChild(fileGroup);
        
            // The manager fits the new corpus's groups to the tool list, a descriptor group is
            // appended for it, and the corpus data is registered.
            manager.checkCorpusGroupsStructure(fileGroup, SIProvider.getToolsList(), false);
            manager.fileDescriptorsNode.appendChild(manager.createDescrGroup(corpusName, doc));
            manager.addNewCorpusData(corpusName);

            TreePath  treePath = DocumentUtils.getTreePath(parent);
            // The tree refreshes only if it is rooted at the corpora parent. When it shows a
            // single tool folder, only the combo box, if any, gains the name.
            if(parent==tree.getModel().getRoot()) {
                ((FileTreeModel)tree.getModel()).fireTreeStructureChanged(this, treePath.getPath(), null, null);
                tree.setSelectionPath(treePath);
            } else if(queryCorpusChooser!=null) {
                queryCorpusChooser.addItem(corpusName);
            }
            // The new corpus is the parent's last child, since it was appended above.
            treePath           = DocumentUtils.getTreePath(parent.getLastChild());
            groupsForUpdate.add(treePath);
            needsUpdate        = true;
        }
    }

    /**
    * The implementation of <b>TreeSelectionListener</b>.
    */
    public void valueChanged(TreeSelectionEvent e) {
        // A null lead path, for example after deselection, leaves current unchanged.
        TreePath selectedPath = e.getNewLeadSelectionPath();
        if(selectedPath==null) return;
        current = (Element)selectedPath.getLastPathComponent();
    }
    
    /**
     * Because the dialog is modal, this must be called before it is shown.
     */
    public void enablePathProtection() {
        hasProtection = true;
    }
    
    /** 
    * Returns the selected node.
    */
    public Element getSelectedGroupNode() {
        return current;
    }
    
    /**
     * Returns the live list of paths touched by edits, not a copy.
     */
    public LinkedList getGroupsForUpdate() {
        return groupsForUpdate;
    }

    public boolean  getNeedsUpdate() {
        return needsUpdate;
    }

    /**
     * The default title stays for every id except the grammar and value-constraint managers.
     */
    private void setNewTitle(int toolID) {
        if(toolID==MDefs.DIALOG_GRAMMAR_MANAGER) 
            setTitle("Grammars Groups Hierarchy");
        if(toolID==MDefs.DIALOG_VALUE_CONSTRAINTS_MANAGER) 
            setTitle("Value Constraints Groups Hierarchy");
    }
    
    protected String getToolName() {
        return SIProvider.getDefaultToolName(toolID);
    }
    
    private JPanel getChooseCorpusPanel() {
        queryCorpusChooser                 = new JComboBox();
        queryCorpusChooser.setActionCommand("byGroupsChangeCorpus");
        JPanel                 chooseP     = new JPanel(new BorderLayout());
        chooseP.setBorder(BorderFactory.createTitledBorder("Choose a Corpus"));
        DocumentManager manager            = DocumentManager.getManager();
        ListIterator i                     = manager.getAllCorpusNames().listIterator();
        while(i.hasNext()) {
            String corpusName              = (String)i.next();
            queryCorpusChooser.addItem(corpusName);
        }
        // The combo box starts on the corpus that holds the starting element.
        currentCorpusName                  = manager.getCorpusName(current);
        queryCorpusChooser.setSelectedItem(currentCorpusName);
        queryCorpusChooser.setBackground(Color.white);
        // The listener is attached after filling and selecting, so those calls do not trigger the
        // corpus-change handling.
        queryCorpusChooser.addActionListener(this);
        chooseP.add(queryCorpusChooser, BorderLayout.NORTH);
        return chooseP;
    }
    
    /**
     * Must be called before the dialog is shown. Choose then refuses this corpus as a target.
     */
    public void setCorpusLock(String corpusName) {
        corpusLock = corpusName;
    }
}
