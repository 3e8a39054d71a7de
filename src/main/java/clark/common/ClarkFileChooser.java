/*
 * Extends the file chooser with a DTD icon for files ending in ".dtd" and with a fallback to the
 * working directory when the start folder is missing. When filters are requested, it adds four
 * encoding filters and then swaps the chooser's own filter combo for a plain combo of encoding
 * labels. From then on, setFileFilter and getFileFilter translate between that combo's index and
 * the allFF array, so combo items, allFF order and filter ids must match.
 */
package clark.common;

import clark.charConverter.CharManager;
import clark.editor.ClarkEditor;
import clark.loader.DefaultFileFilter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

public class ClarkFileChooser extends JFileChooser
{
	/**
	 * Captured before the combo swap. Index i is combo item i, and setFileFilter(FileFilter) uses
	 * a filter's id as this index.
	 */
	FileFilter[] allFF;

	static final Icon dtdIcon = ClarkEditor.jarLoader.loadPic("resources/pic/icon/dtd.gif");	
	private JTextField selectedNameField = null;
	private String lastText = "";
	private JComboBox encChooser;
	
	FileView fv = new FileView()
	{
		public Icon getIcon(File f)
		{
			if (!f.isDirectory())
			{
				String ename = f.getName();
				// The length test keeps the four-character suffix in range; for "a.dtd" the suffix
				// is ".dtd".
				if ((ename.length() > 3) && (ename.substring(ename.length() - 4).equalsIgnoreCase(".dtd")))
					return dtdIcon;
			}
			return super.getIcon(f);
		}
	}; 

	public ClarkFileChooser(String dir, String buttonText, String boxTitle, int filter)
	{
		this(dir, buttonText, boxTitle, filter, true);
	}
	
	public ClarkFileChooser(String dir, String buttonText, String boxTitle)
	{
		// Filter 2 is ignored here because addFilters is false.
		this(dir, buttonText, boxTitle, 2, false);
	}
	
	public ClarkFileChooser(String dir, String buttonText, String boxTitle, int filter, boolean addFilters)
	{
		File file = new File(dir);

		if(!file.exists())
			file=new File(".");
		setCurrentDirectory(file);
		setDialogTitle(boxTitle);
		setApproveButtonText(buttonText);
		setApproveButtonToolTipText(buttonText+" selected file");
		
		if(addFilters){
			// encChooser is still null, so this removes the chooser's current filter through the
			// superclass getter.
			removeChoosableFileFilter(this.getFileFilter());
			int dId = ClarkEditor.SYSINFO.getCharCorrector();
			String name = "";
			// This label suffix must match the one built in initCombo, because both describe the
			// same first filter.
			if(dId > 0)
				name = " / "+CharManager.getEncName(dId);
			addChoosableFileFilter(new DefaultFileFilter("ASCII Text File"+name, DefaultFileFilter.ASCII));
			addChoosableFileFilter(new DefaultFileFilter("UNICODE (UTF-8) Text File", DefaultFileFilter.UTF_8));
			addChoosableFileFilter(new DefaultFileFilter("UNICODE (UTF-16BE) Text File", DefaultFileFilter.UTF_16BE));
			addChoosableFileFilter(new DefaultFileFilter("UNICODE (UTF-16LE) Text File", DefaultFileFilter.UTF_16LE));
			allFF = getChoosableFileFilters();
			// The swap runs after allFF is filled, so setFileFilter(filter) then selects combo
			// index filter, or allFF[filter] if no combo was replaced.
			replaceFields(this);
			setFileFilter(filter);
		}
		setFileView(fv);
		setFont(ClarkEditor.SYSINFO.getTextWindowFont());
	}
	
	
	public void setANSIFilter()
	{
		// With the combo, only the single ANSI label remains, and getFileFilter maps index 0 to
		// allFF[0].
		if(encChooser!=null){
			encChooser.removeAllItems();
			encChooser.addItem("ASCII Text File (ANSI)");
		}else{
			removeChoosableFileFilter(this.getFileFilter());
			addChoosableFileFilter(new DefaultFileFilter("ASCII Text File (ANSI)", DefaultFileFilter.ASCII));
		}
	}
	
	private JComboBox initCombo()
	{
		JComboBox c;
		int dId = ClarkEditor.SYSINFO.getCharCorrector();
		String name = "";
		
		if(dId > 0)
			name = " / "+CharManager.getEncName(dId);
		c = new JComboBox();
		c.addItem("ASCII Text File"+name);
		c.addItem("UNICODE (UTF-8) Text File");
		c.addItem("UNICODE (UTF-16BE) Text File");
		c.addItem("UNICODE (UTF-16LE) Text File");
		return c;
	}


	public void setFileFilter(FileFilter ff)
	{
		// While the combo exists, filters other than DefaultFileFilter are ignored, and the rest
		// only move the combo selection.
		if(encChooser!=null){
			if(ff instanceof DefaultFileFilter)
				setFileFilter(((DefaultFileFilter)ff).getId());
			return;
		}
		super.setFileFilter(ff);
	}
	
	public void setFileFilter(int id)
	{
		if(encChooser==null)
			super.setFileFilter(allFF[id]);
		else
			encChooser.setSelectedIndex(id);
	}

	public FileFilter getFileFilter()
	{
		if(encChooser==null)
			return super.getFileFilter();
		else
			return allFF[Math.max(encChooser.getSelectedIndex(),0)];
	}

																								
	/**
	 * Searches the component tree depth-first. Every JComboBox ends its branch, and one whose
	 * selected item is a DefaultFileFilter is replaced by the encoding combo at the same position
	 * in its parent.
	 */
	private void replaceFields(Component c)
	{
		int q;
		
		if(c instanceof JComboBox){
			JComboBox jcb = (JComboBox)c;

			if(!(jcb.getSelectedItem() instanceof DefaultFileFilter))
				return;
			Container cont = jcb.getParent();
			encChooser = initCombo();
			Component[] comps = cont.getComponents();
			// If the old combo is somehow not found among the parent's children, the new one goes
			// first.
			q=0;
			for(int i=0; i<comps.length; i++){
				if(comps[i]==jcb){
					q=i;
					break;
				}
			}
			cont.remove(jcb);
			cont.add(encChooser, q);
			// Only the Motif file chooser UI gets the size correction.
			if(getUI().getClass().getName().equals("com.sun.java.swing.plaf.motif.MotifFileChooserUI"))
				correctComponentDimensions(cont, encChooser);
			return;
		}
		if(c instanceof Container){
			for(int i=0; i<((Container)c).getComponentCount(); i++){
				replaceFields(((Container)c).getComponent(i));
			}
		}
	}

	/**
	 * Caps the combo at 500x22, gives every sibling a minimum width of 500, and then caps the
	 * container at 300x300. Every sibling must be a JComponent, because each one is cast.
	 */
	private void correctComponentDimensions(Container cont, JComboBox combo)
	{
		Component[] cps;
		int x = 500;
		
		combo.setMaximumSize(new Dimension(x, 22));
		cps = cont.getComponents();
		for(int i=0; i<cps.length; i++){
			if(cps[i] != combo)
				((JComponent)cps[i]).setMinimumSize(new Dimension(x, cps[i].getPreferredSize().height));
		}
		cont.doLayout();
		((JComponent)cont).setMaximumSize(new Dimension(300, 300));
	}
}
