/*
 * Keeps a parsed DTD together with its default document type, its description and the editor
 * settings tied to it: layout, tree layout, tokenizer name, feature selector and attribute
 * sorting. Building it with a non-null DTD creates fresh default managers. `update` swaps in a
 * revised DTD: it compares the element names of both DTDs, settles on a doctype, reports the
 * differences in dialogs, then passes the new DTD to every manager that exists before replacing
 * the old one.
 */
package clark.memory;

import clark.dialogs.DialogUtils;
import clark.dtd.DTD;
import clark.dtd.DTDImpl;
import clark.editor.ClarkEditor;
import clark.editor.LayoutManager;
import clark.editor.XMLTree.layout.TreeLayoutManager;
import clark.sort.AttrSortManager;
import clark.tokenizer.FeatureSelectorManager;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JOptionPane;

public class DTDInfo implements Serializable{
    private DTD dtd;
    private String description;
    private String docType;
    private LayoutManager layoutManager=null;
    private TreeLayoutManager treeLayout=null;
    private String tokenizer=null;
    private FeatureSelectorManager tokeselector=null;
    private AttrSortManager attrsortmanager;
    /**
     * Transient, so it is not written when the object is serialized, and Java leaves it null on a
     * deserialized instance because field initializers do not run then.
     */
    public transient Hashtable elementValues = new Hashtable();

    /**
     * Leaves every manager and the tokenizer null, so callers of the getters must allow for null.
     */
    public DTDInfo()
    {
        dtd=null;
        docType="";
        description="";
    }

    public DTDInfo(DTD dt,String docT,String desc)
    {
        dtd=dt;
        docType=docT;
        description=desc;
        // The layout, feature selector and sort managers are built only when a DTD is given; the
        // tree layout stays null here in both cases.
        if(dtd!=null)
        {
            layoutManager=new LayoutManager(dt);
            tokenizer="Default";
            tokeselector=new FeatureSelectorManager(dtd);
            attrsortmanager=new AttrSortManager();
        }
    }

       /**
        * Calls methods on the current DTD, so it must not be null.
        */
       public void update(DTD rdtd)
    {
        // Element names declared in the new DTD but not in the current one; the loop below
        // collects the reverse set.
        Vector added=new Vector();
        ListIterator it=rdtd.getAllTags();
        while (it.hasNext())
        {
            String tmp=(String)it.next();
            if(!dtd.isElementDeclared(tmp))
                added.add(tmp);
        }
        Vector removed=new Vector();
        it=dtd.getAllTags();
        while (it.hasNext())
        {
            String tmp=(String)it.next();
            if(!rdtd.isElementDeclared(tmp))
                removed.add(tmp);
        }
        String doctype;
        String message="";
        // Same element names on both sides: only the attribute sort manager is refreshed and
        // docType is kept, while the layout, tree layout and feature selector keep their old DTD.
        if((added.size()==0)&&(removed.size()==0))
        {
            if(attrsortmanager!=null)
                attrsortmanager.update(rdtd);
            dtd=rdtd;
            JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,"The DTD update was successfully completed!","Update Completed",JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Doctype rule: take the new DTD's DOCTYPE if it is non-empty. Otherwise keep the old
        // docType if the new DTD still declares it, and only then ask the user. For example, with
        // an empty DOCTYPE and "book" still declared, "book" is kept.
        doctype=rdtd.getDOCTYPE();
        if(doctype.length()==0)
            if(rdtd.isElementDeclared(docType))
                doctype=docType;
            else
            {
                it=rdtd.getAllTags();
                LinkedList tagslist=new LinkedList();
                while(it.hasNext())
                {
                    tagslist.add(it.next());
                }
                doctype=(String)JOptionPane.showInputDialog(ClarkEditor.clarkFrame,
                                                   "Old default DOCTYPE not found. Please, choose a new one:","Updating DTD",
                                                   JOptionPane.PLAIN_MESSAGE,null,tagslist.toArray(),tagslist.getFirst());
                // The user cancelled the choice, so the method returns before any field or manager
                // is changed.
                if(doctype==null)
                {
                   JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                                                   "The DTD is not updated!","Update Cancelled",JOptionPane.WARNING_MESSAGE);
                   return;
                }
            }

        message="The following differences were detected:";
        if(added.size()>0)
        {
            message+="\n  New elements:";
            for(int i=0;i<added.size();i++)
                message+="\n          "+added.get(i);
        }
        if(removed.size()>0)
        {
            message+="\n  Missing elements:";
            for(int i=0;i<removed.size();i++)
                message+="\n          "+removed.get(i);
        }
        DialogUtils.showResultDialog(ClarkEditor.clarkFrame,"Result Info",message);
	docType=doctype;
	((DTDImpl) rdtd).setDOCTYPE(docType);
        if(layoutManager!=null)
            layoutManager.update(rdtd);
        if(treeLayout!=null)
            treeLayout.update(rdtd);
        if(tokeselector!=null)
            tokeselector.update(rdtd);
        if(attrsortmanager!=null)
            attrsortmanager.update(rdtd);
        // The new DTD is stored only after every existing manager has been updated with it.
        dtd=rdtd;
        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,"The DTD update was successfully completed!","Update Completed",JOptionPane.INFORMATION_MESSAGE);
    }

    public String getName()
    {
        return description;
    }

    public String getDoctype()
    {
        return docType;
    }

    public String getTokenizer()
    {
         return tokenizer;
    }

    public LayoutManager getLayoutManager()
    {
        return layoutManager;
    }

    public TreeLayoutManager getTreeLayout()
    {
        return treeLayout;
    }

    public FeatureSelectorManager getTokeSelector()
    {
        return tokeselector;
    }

    public AttrSortManager getAttrSortManager()
    {
        return attrsortmanager;
    }

    public DTD getDTD()
    {
        return dtd;
    }

    public void setName(String name)
    {
        description=name;
    }

    public void setDoctype(String doctype)
    {
        docType=doctype;
    }

    public void setTokenizer(String toke)
    {
        tokenizer=toke;
    }

    public void setLayoutManager(LayoutManager layout)
    {
        layoutManager=layout;
    }

    public void setTreeLayout(TreeLayoutManager treeLayout)
    {
        this.treeLayout=treeLayout;
    }

    public void setTokeSelector(FeatureSelectorManager fsel)
    {
        tokeselector=fsel;
    }

    public void setAttrSortManager(AttrSortManager asort)
    {
        attrsortmanager=asort;
    }

    public void setDTD(DTD dtd)
    {
        this.dtd=dtd;
    }

}
