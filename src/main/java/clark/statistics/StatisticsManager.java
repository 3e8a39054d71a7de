/*
 * Builds the XPath statistics dialog and converts its settings to and from a statisticsquery XML
 * document. initSpecificPanel creates the XPath combo, the name-sensitivity box, a key table
 * backed by a KeyTableManager, and a tokenizer selector with its category filter; the other
 * methods dereference these controls, so it must run before them. generateQuery writes the current
 * settings as xpath, keys, tokenizer and outputFilter elements, and setQuery reads such a document
 * back into the controls and returns accumulated warning text. setQuery and
 * setContentModified(false) both copy the settings into the old* fields, and isContentModified
 * compares the live controls with that snapshot to detect edits. eventPerformed handles the output
 * flag, Output Info, tokenizer and Customize actions.
 */
package clark.statistics;

import clark.common.ClarkComboBox;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.extract.ColumnTableManager;
import clark.internalFiles.DocumentManager;
import clark.loader.Loader;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.MDefs;
import clark.sort.KeyTable;
import clark.sort.KeyTableManager;
import clark.sort.keys.ClarkKey;
import clark.sort.keys.KeyLoader;
import clark.sort.keys.SortKey;
import clark.w3c.dom.Attr;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class StatisticsManager extends AbstractMultiApply {
    private ClarkComboBox xpath;
    private ClarkTextField folderField;
    /**
     * Chooses one tokenizer for the whole query; item 0 is always "[NoTokenizer]", followed by the
     * tokenizer names held in ClarkEditor.MEMORY.
     */
    private JComboBox tokeSelector;
    /**
     * Model behind keytable; its getKeys list is what generateQuery serializes as the keys element
     * and what the modification check compares.
     */
    private KeyTableManager xpaths;
    /**
     * Category filter for the selected tokenizer; it is replaced by a new instance whenever the
     * tokenizer or the Customize dialog changes, so a reference to it must not be kept across
     * those actions.
     */
    private ColumnTableManager filterManager;

    private KeyTable keytable;
    /**
     * Per-key tokenizer editor for column 6 of the key table, separate from the query-wide
     * tokeSelector.
     */
    private JComboBox selector;
    private JCheckBox nameSensitive; //check if root name or element name are taken into account
    /**
     * Set by initSpecificPanel to the file name of the editor's current document, and only when
     * that name resolves.
     */
    private String current; //retine fisierul curent
    private boolean flagCurent;
    public  static boolean showDialog=false;
    private LinkedList sortedNodes;

    private Document buferRezultat=null;
    /**
     * Read-only display of the categories filterManager.useWhat returns, refreshed after every
     * tokenizer or filter change.
     */
    private JList listCat;
    private JButton customButton;
    /**
     * Indices 0 to 4 are Category, Element, Number, Percent and Key Value; generateQuery and
     * setQuery handle only 0, 2, 3 and 4, because Element is always output.
     */
    private JCheckBox[] outputFlags;
    //for checking if content is modified;
    private String oldXpath; //elements that are corresponding for selected xpath
    private String oldTokenizer; //the Tokenizer name
    private LinkedList oldCategory=new LinkedList(); //this will be usefull to keep the categories
    /**
     * Each key is stored as a signature string built from all its SortKey properties, in the
     * format shown in setQuery.
     */
    private Vector oldKeys=new Vector(); //will keep the keys
    private boolean oldnameSensitive; //keep whether element names are taken into account





    /**
     * Seeds the snapshot with the values of an empty dialog so an untouched dialog reports no
     * change: one blank ascending key with no flags and no tokenizer yields the signature
     * "ascnnnn[NoTokenizer]".
     */
    public StatisticsManager() {

        super("XPath Statistics");
        oldKeys.add("ascnnnn[NoTokenizer]");
        oldXpath="";
        oldTokenizer="[NoTokenizer]";
        oldnameSensitive=false;

        //initialize this flags
        outputFlags= new JCheckBox[5];
        outputFlags[0]=new JCheckBox("Category",true);
        outputFlags[1]=new JCheckBox("Element",true);
        outputFlags[2]=new JCheckBox("Number",true);
        outputFlags[3]=new JCheckBox("Percent",true);
        outputFlags[4]=new JCheckBox("Key Value",true);
        // Every flag except Element gets this dialog as listener with command outF plus its index,
        // so eventPerformed can mark the query modified when one is toggled.
        for(int i=0;i<5;i++)
            {
                if(i!=1)
                    {
                        outputFlags[i].addActionListener(this);
                        outputFlags[i].setActionCommand("outF"+i);
                    }
            }
        outputFlags[1].setEnabled(false); //always output the elements

    }

    /**
     *Generate the xml Document that will be the query.
     */
    public Document generateQuery()
    {
        // The result is a statisticsquery root holding xpath, keys, tokenizer and outputFilter
        // children; setQuery looks up exactly these child names, so renaming one here breaks
        // loading.
        Document rez=Loader.getEmptyDocument();
        Element root=rez.createElement("statisticsquery");
        rez.appendChild(root);
        //create the xpath element
        Element xpathE=rez.createElement("xpath");
        xpathE.appendChild(rez.createTextNode(xpath.getText()));

        root.appendChild(xpathE);
        // The flag is stored as the literal text true or false; setQuery treats anything but true
        // as unchecked.
        if (nameSensitive.isSelected())
            xpathE.setAttribute("Element_Name_Sensitive","true");
        else
            xpathE.setAttribute("Element_Name_Sensitive","false");

        //add the keys
        Element keysE=rez.createElement("keys");

        // Keys are written by KeyLoader.writeKey in table order, so the key order survives a save
        // and reload.
        LinkedList keysContainer =xpaths.getKeys();
        for(int i=0;i<keysContainer.size();i++)
            {
                keysE.appendChild(KeyLoader.writeKey((ClarkKey)keysContainer.get(i),rez));
            }

        root.appendChild(keysE);

        //add the tokenizer
        Element tokeE=rez.createElement("tokenizer");
        Element tagN=rez.createElement("name");

        String tokName =(String)tokeSelector.getSelectedItem();
        // The combo label is mapped to the plain name NoTokenizer; setQuery recognizes that name
        // and suppresses its not-found warning.
        if (tokName.equals("[NoTokenizer]")) // user chose no tokenizer
            tokName="NoTokenizer";
        tagN.appendChild(rez.createTextNode(tokName));

        tokeE.appendChild(tagN);

        // Only the categories useWhat returns become item elements; with [NoTokenizer] the filter
        // is empty, so name is the only child.
        LinkedList filteritem=filterManager.useWhat();

        for(int i=0;i<filteritem.size();i++)
            {
                Element item=rez.createElement("item");
                item.appendChild(rez.createTextNode(filteritem.get(i).toString()));
                tokeE.appendChild(item);
            }

        root.appendChild(tokeE);

        Element outputE=rez.createElement("outputFilter");
        // Only deselected flags are recorded, as attribute value n; a missing attribute means the
        // column is output, which is how setQuery reads it back.
        if (!outputFlags[0].isSelected()) outputE.setAttribute("cat","n");
        if (!outputFlags[2].isSelected()) outputE.setAttribute("num","n");
        if (!outputFlags[3].isSelected()) outputE.setAttribute("per","n");
        if (!outputFlags[4].isSelected()) outputE.setAttribute("keyval","n");
        root.appendChild(outputE);

        return rez;
    }

    public int getToolID()
    {
        return MDefs.DIALOG_STATISTIC;
    }




    /**
     * Fills the controls from a document in generateQuery's format and returns warnings, each
     * starting with "<!>" and ending in a newline, or an empty string when everything loaded.
     */
    public String setQuery(Document adoc)
    {
        String ret="";




        //setam booleanele specifice
        LinkedList rez=MainXPath.processXPath("/xpath/@Element_Name_Sensitive",adoc.getDocumentElement());
        // With no attribute, or any value other than "true", the box is left unchecked.
        if (rez.size()==0)
            nameSensitive.setSelected(false);
        else
            if (((Attr)rez.get(0)).getValue().equals("true"))
                nameSensitive.setSelected(true);
            else
                nameSensitive.setSelected(false);

        //set the xpath text
        rez=MainXPath.processXPath("/xpath/text()",adoc.getDocumentElement());

        // An absent xpath text leaves the field empty.
        xpath.setText((rez.size()>0)?rez.getFirst().toString():"");

        //setam tokenizerul
        rez=MainXPath.processXPath("/tokenizer/child::*/text()",adoc.getDocumentElement());
        // The XPath yields the text of every tokenizer child in document order, the name first and
        // then each item, so removing entry 0 leaves only the saved category names in rez.
        if (rez.size()>0)
            {
                //cautam tokenizerul in text
                String name= rez.remove(0).toString();
                // An unregistered tokenizer falls back to [NoTokenizer] with a warning, while the
                // literal NoTokenizer written by generateQuery falls back silently.
                if (!StatisticsProcessor.hasTokenizer(name))
                    {
                        tokeSelector.setSelectedItem("[NoTokenizer]");
                        if (!name.equals("NoTokenizer")) //no message for an explicit NoTokenizer
                            ret+="<!> Tokenizer '"+name+"' was not found in the system and the selection was set to '[NoTokenizer]'.\n";

                    }
                else
                    {
                        tokeSelector.setSelectedItem(name);
                    }

            }
        else
            //adica daca nu s-a selectat tokenizer
            {
                //lasam la NoTokenizer
                tokeSelector.setSelectedItem("[NoTokenizer]");
            }


        //setam filtrul
        Vector listForFiltru=new Vector();
        // When no tokenizer element existed rez is empty here, so no category gets re-selected.
        for(int i=0;i<rez.size();i++)
            listForFiltru.add(rez.get(i).toString());
        LinkedList catSize=filterManager.useWhat();
        if (catSize.size()==0)
            //nu sunt elemente
            {
            }
        else
            {
                // Row i is checked only when its category appears among the saved items; each
                // match is removed from the list, so one saved item checks at most one row.
                for(int i=0;i<catSize.size();i++)
                    {
                        if (listForFiltru.isEmpty())
                            filterManager.setValueAt(new Boolean(false),i,1);
                        else if (listForFiltru.remove((String)catSize.get(i)))
                            //gasit
                            filterManager.setValueAt(new Boolean(true),i,1);
                        else
                            filterManager.setValueAt(new Boolean(false),i,1);
                    }
            }

        //acum nodurile
        LinkedList Keys=new LinkedList();
        // Without a keys element one blank key is installed so the table always has a row.
        rez=MainXPath.processXPath("/keys",adoc.getDocumentElement());
        if (rez.size()==0)
            //nu este nimic in arbore
            {
                Keys.add(new SortKey("",true,false, false,false,false,"[NoTokenizer]"));
//insert empty key
            }
        else
            //este ceva
            {

                Node node =(Node)rez.get(0);
                // constructKeys appends the parsed keys and returns their parse errors, which join
                // the warnings.
                ret+=constructKeys(Keys,node);

            }
        xpaths.setDataFire(Keys);

        // Snapshot of what was just loaded, so isContentModified starts out false; it repeats what
        // setContentModified(false) does.
        oldKeys.clear();
        oldnameSensitive=nameSensitive.isSelected();
        oldXpath=xpath.getText();
        oldTokenizer=(String)tokeSelector.getSelectedItem();
        oldCategory=filterManager.useWhat();
        LinkedList keysU=xpaths.getKeys();
        for(int i=0;i<keysU.size();i++)
            {
                String name= new String();
                SortKey toAdd=(SortKey)keysU.get(i);
                // Signature: key text, asc or desc, then y or n for trim, number, rev and
                // normalize, then the tokenizer; for example key "@id", descending, numeric only,
                // no tokenizer gives "@iddescnynn[NoTokenizer]".
                name=name.concat(toAdd.getKey()).concat((toAdd.getOrder())?"asc":"desc");
                name=name.concat((toAdd.getTrim())?"y":"n").concat((toAdd.getNumber())?"y":"n");
                name=name.concat((toAdd.getRev())?"y":"n").concat((toAdd.getNormalize())?"y":"n").concat(toAdd.getTokenizer());
                oldKeys.add(name);

            }
        /**see for output info*/
        rez=MainXPath.processXPath("/outputFilter",adoc.getDocumentElement());
        // Without an outputFilter element the flags keep their current state; with one, a flag is
        // cleared only by the value n.
        if (rez.size()>0)
            {
                Element test=(Element)rez.getFirst();
                outputFlags[0].setSelected(!test.getAttribute("cat").equals("n"));
                outputFlags[2].setSelected(!test.getAttribute("num").equals("n"));
                outputFlags[3].setSelected(!test.getAttribute("per").equals("n"));
                outputFlags[4].setSelected(!test.getAttribute("keyval").equals("n"));
            }


        return ret;
    }

    public String getApproveButtonText()
    {
        return "Apply Statistics";
    }




    /**
     * Creates every control the other methods use, fills both tokenizer combos from
     * ClarkEditor.MEMORY, resolves the current document's file name and returns a panel with the
     * XPath row on top, the key table in the centre and the tokenizer row below.
     */
    public JPanel initSpecificPanel()
    {
        JPanel xpathP=new JPanel();
        xpath=new ClarkComboBox();
        xpath.setPreferredSize(new Dimension(300,20));
        xpathP.add(new JLabel("Select  (XPath) : "));
        xpathP.add(xpath);
        nameSensitive=new JCheckBox("Element Name Sensitive",false);

        xpathP.add(nameSensitive);

        //creeates the combo used for the tokenizer column
        selector = new JComboBox();
        selector.setEnabled(false);
        selector.addItem("[NoTokenizer]");
        //initailize combo for tokenizers
        Enumeration tkenums=ClarkEditor.MEMORY.getTokenizersNames();
        while(tkenums.hasMoreElements())
            {
                selector.addItem(tkenums.nextElement());
            }

        selector.setEnabled(true);

        //creeates the combo used for the order column
        JComboBox orderSelector = new JComboBox();
        orderSelector.setEnabled(false);
        orderSelector.addItem("Asc");
        orderSelector.addItem("Desc");
        orderSelector.setEnabled(true);
        //cteam tabela efectiva de sortare


        xpaths=new KeyTableManager(true,(byte)0);
        keytable=new KeyTable(xpaths);
        keytable.setFont(ClarkEditor.SYSINFO.getTableViewFont());
        keytable.getColumnModel().getColumn(0).setMinWidth(100);
        keytable.getColumnModel().getColumn(1).setMinWidth(50);
        keytable.getColumnModel().getColumn(2).setMinWidth(55);
        keytable.getColumnModel().getColumn(3).setMinWidth(55);
        keytable.getColumnModel().getColumn(4).setMinWidth(55);
        keytable.getColumnModel().getColumn(5).setMinWidth(55);
        keytable.getColumnModel().getColumn(6).setMinWidth(100);

        ClarkTextField tableField=ClarkTextField.createTableField();
        tableField.enableXPathAware(true);
        // Key text editing starts on a single click in an XPath-aware field.
        keytable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(tableField));

        ((DefaultCellEditor)keytable.getColumnModel().getColumn(0).getCellEditor()).setClickCountToStart(1);

        //using the given values
        keytable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(ClarkTextField.createTableField()));
        ((DefaultCellEditor)keytable.getColumnModel().getColumn(1).getCellEditor()).setClickCountToStart(1);

        // This editor replaces the text field just set for column 1, so the order is picked from
        // Asc or Desc.
        keytable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(orderSelector));

//using the given values
        keytable.getColumnModel().getColumn(6).setCellEditor(new DefaultCellEditor(ClarkTextField.createTableField()));
        //in plus trec doar cu click :)
        ((DefaultCellEditor)keytable.getColumnModel().getColumn(6).getCellEditor()).setClickCountToStart(1);
        // Likewise replaces the text field for column 6, so the tokenizer is picked from selector.
        keytable.getColumnModel().getColumn(6).setCellEditor(new DefaultCellEditor(selector));


        //columns can't be moved
        keytable.getTableHeader().setReorderingAllowed(false);
        keytable.setRowSelectionAllowed(false);
        keytable.setRowHeight(22);
        keytable.setIntercellSpacing(new Dimension(4,2));
        keytable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        JScrollPane keytableHolder=new JScrollPane(keytable);
        keytableHolder.setPreferredSize(new Dimension(580,70));



        tokeSelector=new JComboBox();
        tokeSelector.addItem("[NoTokenizer]");
        Enumeration en=ClarkEditor.MEMORY.getTokenizersNames();
        while(en.hasMoreElements())
            {
                tokeSelector.addItem(en.nextElement());
            }

        JPanel tokPanel=new JPanel(new FlowLayout(FlowLayout.LEFT));
        tokPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        tokPanel.add(new JLabel("Choose Tokenizer : "));
        tokPanel.add(tokeSelector);
        customButton=new JButton("Customize");
        customButton.addActionListener(this);
        // Stays disabled until a real tokenizer is chosen; the Tokenizer action enables it.
        customButton.setEnabled(false);
        tokPanel.add(customButton);


        listCat=new JList();
        listCat.setVisibleRowCount(2);
        listCat.setBackground(Color.white);
        JScrollPane listHolder=new JScrollPane(listCat);
        listHolder.setPreferredSize(new Dimension(100,35));
        tokPanel.add(listHolder);
        tokPanel.add(new JLabel("     ")); //spacing
        JButton outInfo=new JButton("Output Info");
        outInfo.addActionListener(this);
        tokPanel.add(outInfo);









        //setting the current document
        if (ClarkEditor.MEMORY.getCurrent()!=null)
            {
                //read corpus name and description
                String cname=ClarkEditor.MEMORY.getDocumentCorpusName(ClarkEditor.MEMORY.getCurrent());
                String desc=ClarkEditor.MEMORY.getDocumentDescription(ClarkEditor.MEMORY.getCurrent());
                String nfile= null;
                // A NullPointerException from the lookup is treated as a document without a file,
                // leaving current unset.
                try
                    {
                        nfile = DocumentManager.getManager().getDocFileName(cname,desc);

                    }
                catch(NullPointerException ne)
                    {
                        nfile=null; //invalid document
                    }
                if (nfile!=null) //asa e ceva ok
                    current=nfile;
            }
        // Starts with no categories, matching the initial [NoTokenizer] selection.
        filterManager=new ColumnTableManager(new Vector(),"Tokenizer category",true);

        //add listeners for events
        tokeSelector.addActionListener(this);
        // The listener is attached only after the combo is filled, so adding the items fires no
        // Tokenizer action.
        tokeSelector.setActionCommand("Tokenizer");


        JPanel keyPanel=new JPanel(new BorderLayout(0,0));
        keyPanel.setBorder(BorderFactory.createTitledBorder("Value Keys"));
        keyPanel.add(keytableHolder,"Center");

        JPanel mainPanel=new JPanel(new BorderLayout(0,0));

        mainPanel.add(xpathP,"North");
        mainPanel.add(keyPanel,"Center");


        mainPanel.add(tokPanel,"South");



        pack();



        return mainPanel;
    }

    /**
     * Dispatches on the action command; output flag toggles and Output Info return early, and
     * every other action first commits any key table cell still being edited before handling
     * Tokenizer or Customize.
     */
    public void eventPerformed(ActionEvent ev)
    {
        //an output flag was toggled
        if (ev.getActionCommand().startsWith("outF"))
            {
                setContentModified(true);
                return;
            }


        if (ev.getActionCommand().equals("Output Info"))
            {
                //create the panel that will be shown
                JDialog showDial=new JDialog(this,"Output Data Options",true);
                showDial.getContentPane().setLayout(new BorderLayout());
                showDial.getContentPane().add(new JLabel("  Output data in the result XML document:  "),"North");
                // The same checkbox instances are shown each time, so their state persists between
                // openings and is what generateQuery reads.
                JPanel checkBp=new JPanel(new GridLayout(5,1,3,3));

                //add the checks
                for(int i=0;i<5;i++)
                    {

                        checkBp.add(outputFlags[i]);
                    }
                showDial.getContentPane().add(checkBp,"Center");


                showDial.pack();
                showDial.setLocationRelativeTo(this);
                // The dialog is modal, so the lines after this run only once it is closed.
                showDial.setVisible(true); //show the dialog

                // Detaches the shared checkboxes from this throwaway panel so the next opening can
                // add them to a fresh one.
                checkBp.removeAll();

                return;
            }
        //take from table or combo box the editing cell
        if (keytable!=null)
            {
                // A value of -1 means no cell is being edited; otherwise the editor value is
                // written to the model and editing cancelled, so a pending edit is kept when
                // another control fires.
                int row=keytable.getEditingRow();
                int col=keytable.getEditingColumn();

                if (row!=-1 && col!=-1 && keytable.getCellEditor(row,col)!=null)
                    {
                        Object newValue=keytable.getCellEditor(row,col).getCellEditorValue();
                        keytable.getModel().setValueAt(newValue,row,col);
                        keytable.getCellEditor(row,col).cancelCellEditing();
                    }
            }
        if (ev.getActionCommand().equals("Tokenizer"))
            {

                int selected=tokeSelector.getSelectedIndex();
                // Index 0 is [NoTokenizer], which has no categories to customize.
                customButton.setEnabled(selected>0);
                if (selected==0)
                    {
                        filterManager=new ColumnTableManager(new Vector(),"Tokenizer category",true);
                    }
                else
                    {
                        // A new filter is built from the chosen tokenizer's categories, so any
                        // earlier category selection is dropped.
                        filterManager=new ColumnTableManager(new Vector(ClarkEditor.MEMORY.getTokenizer((String)tokeSelector.getItemAt(selected)).getCats()),"Tokenizer category",true);

                    }

                LinkedList catSize=filterManager.useWhat();
                //now update the list
                listCat.setListData(new Vector(catSize));
            }
        if (ev.getActionCommand().equals("Customize"))
            {
                //first of all create the new filter

                int selected=tokeSelector.getSelectedIndex();
                // The editing happens on a copy carrying the current columns, use flags and column
                // name, so cancelling the dialog leaves filterManager untouched.
                ColumnTableManager auxTab=new ColumnTableManager(new Vector(ClarkEditor.MEMORY.getTokenizer((String)tokeSelector.getItemAt(selected)).getCats()),"Tokenizer category",true);
                //now copy the old value in the new table
                auxTab.setCols(filterManager.getCols());
                auxTab.setUseit(filterManager.getUseit());
                auxTab.setfcolName(filterManager.getfcolName());

                TokenizerFilterDialog filterDial=new TokenizerFilterDialog(auxTab,this);

                // Only an accepted dialog replaces the filter and refreshes the category list.
                if (filterDial.needUpdate())
                    {
                        filterManager=auxTab;
                        //display the seelected categories
                        LinkedList catSize=filterManager.useWhat();
                        //now update the list
                        listCat.setListData(new Vector(catSize));

                    }
            }
    }

    /**
     * Reads each child of the keys element with KeyLoader.readKey into toFill and returns one
     * warning per key whose parse reported errors, numbered from 1. A child that throws, such as a
     * non-element child failing the cast, is printed and skipped. An empty result gets one blank
     * key so the table keeps a row.
     */
    private String constructKeys(LinkedList toFill,Node root)
    {
        String ret="";
        NodeList nodes=root.getChildNodes();


        for(int i=0;i<nodes.getLength();i++)
            {
                StringBuffer parseError= new StringBuffer();
                try
                    {
                        toFill.add(KeyLoader.readKey((Element)nodes.item(i),(byte)0,parseError,false));
                    }
                catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                if (parseError.length()!=0)
                    ret+="<!> Error in Sort Key with number "+(i+1)+":\n   "+parseError+"!\n";

            }
        //return at least one entry
        if (toFill.size()==0)
            toFill.add(new SortKey("",true,false, false,false,false,"[NoTokenizer]"));
        return ret;
    }

    /**
     * Compares the live settings with the snapshot in a fixed order and returns at the first
     * difference; categories and keys must match in count and position, so reordering keys counts
     * as a change.
     */
    protected boolean isContentModified()
    {
        if (oldnameSensitive!=nameSensitive.isSelected())
            return true; // deja s-au modificat

        if (!oldXpath.equals(xpath.getText()))
            return true; //deja s-au modificat

        if (!oldTokenizer.equals((String)tokeSelector.getSelectedItem()))
            return true; //deja s-au modificat

        // Output flags are not part of the snapshot; their changes show up only through the
        // sentinel added by setContentModified(true).
        LinkedList catSize=filterManager.useWhat();
        if (catSize.size()!=oldCategory.size())
            return true; //deja s-au modificat
        for(int i=0;i<catSize.size();i++)
            if (!((String)catSize.get(i)).equals((String)oldCategory.get(i)))
                return true; //deja s-au modificat

        //take the keys
        LinkedList keysU=xpaths.getKeys();
        if (keysU.size()!=oldKeys.size())
            return true; //deja s-au modificat
        for(int i=0;i<keysU.size();i++)
            {
                String name= new String();
                SortKey toAdd=(SortKey)keysU.get(i);
                name=name.concat(toAdd.getKey()).concat((toAdd.getOrder())?"asc":"desc");
                name=name.concat((toAdd.getTrim())?"y":"n").concat((toAdd.getNumber())?"y":"n");
                name=name.concat((toAdd.getRev())?"y":"n").concat((toAdd.getNormalize())?"y":"n").concat(toAdd.getTokenizer());

                if (!name.equals((String)oldKeys.get(i)))
                    return true; //deja s-au modificat

            }


        //if I am here, is nothing modified
        return false;
    }

    /**
     * With true it appends the sentinel "abc-de" to the category snapshot, which makes the
     * category count differ from the live filter and so reports a change; with false it recaptures
     * every snapshot field from the controls using the same key signature as setQuery.
     */
    protected void setContentModified(boolean modif)
    {
        if (modif)
            oldCategory.add("abc-de");//itself triggers
        else
            {
                //save currentValues
                oldKeys.clear();
                oldXpath=xpath.getText();
                oldnameSensitive=nameSensitive.isSelected();
                oldTokenizer=(String)tokeSelector.getSelectedItem();
                oldCategory=filterManager.useWhat();
                LinkedList keysU=xpaths.getKeys();
                for(int i=0;i<keysU.size();i++)
                    {
                        String name= new String();
                        SortKey toAdd=(SortKey)keysU.get(i);
                        name=name.concat(toAdd.getKey()).concat((toAdd.getOrder())?"asc":"desc");
                        name=name.concat((toAdd.getTrim())?"y":"n").concat((toAdd.getNumber())?"y":"n");
                        name=name.concat((toAdd.getRev())?"y":"n").concat((toAdd.getNormalize())?"y":"n").concat(toAdd.getTokenizer());

                        oldKeys.add(name);

                    }

            }
    }
    /**
     * Should be implemented to reset components
     * to indicate there is no query set on dialog
     */
    protected void resetDialog()
    {
        // Returns the controls to the empty state and sets the snapshot to the same values, so a
        // freshly reset dialog reports no change.
        xpath.setText("");
        tokeSelector.setSelectedItem("[NoTokenizer]");
        LinkedList keyList=new LinkedList();
        keyList.add(new SortKey("",true,false, false,false,false,"[NoTokenizer]"));
        xpaths.setDataFire(keyList);

        oldXpath="";
        nameSensitive.setSelected(false);
        oldnameSensitive=false;
        oldTokenizer="[NoTokenizer]";
        oldCategory.clear();
        oldKeys.clear();
        // Signature of the single blank ascending key added above.
        oldKeys.add("ascnnnn[NoTokenizer]");
    }

    /**
     * Accepts only the exact string "1"; a null argument throws a NullPointerException.
     */
    private boolean hasTrue(String asta)
    {
        return asta.equals("1");
    }

}
