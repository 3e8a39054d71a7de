/*
 * Builds the Swing panel of a multi-document XPath transformation tool and converts its state to
 * and from an XML query document. generateQuery writes a root element holding tmode, target and
 * source children. setQuery reads the same shape back, picking local, external or distribution
 * mode from tmode and then restoring the target before the source. The enabling rules between
 * controls live in eventPerformed, and the loaders also call it with synthetic ActionEvents so
 * loaded values get the same side effects as clicks. Snapshot fields filled by updateOldState let
 * isContentModified compare the controls with the last accepted state before deferring to the file
 * table model.
 */
package clark.xpathTools.xpathTransformation;

import clark.common.ClarkComboBox;
import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.FileManagerDialog;
import clark.loader.Loader;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.MDefs;
import clark.tokenizer.TokeTable;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Text;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * The class <tt><b>XPathTransformationManager</b></tt> implements stuff which
 * works together to perform XPath based document transformations.
 */
public class XPathTransformationManager extends AbstractMultiApply
{

	/**
	 * Source heading labels shown as "XPath / XML"; the red one marks which kind of source text is
	 * active, and the XML checkbox swaps the colours.
	 */
	private JLabel						lXPathFieldS1		= null;
	private JLabel						lXPathFieldS2		= null;
	private JLabel						lXPathFieldS3		= null;

	private ClarkComboBox				tfXPathSource		= null;

	/**
	 * Index 0 is Copy and index 1 is Move; the snapshot and the modification check record only
	 * whether index 0 is selected.
	 */
	private JRadioButton[]				rbCopyMove			= null;
	private JCheckBox					chIncludeTree		= null;
	private JCheckBox					chXml				= null;

	private ClarkComboBox				tfXPathTarget		= null;

	private JCheckBox					chRelative			= null;

	/**
	 * The index equals the numeric "as" attribute: 0 parent, 1 child, 2 sibling, 3 attribute.
	 * getAsWhat, setAsAtRela and updateOldState all rely on this order.
	 */
	private JRadioButton[]				rbAs				= null;
	private JTextField					tfPosition			= null;
	/**
	 * Holds "before" at index 0 and "after" at index 1, because both items are inserted at index
	 * 0.
	 */
	private JComboBox					cbAfterBefor		= null;
	private JTextField					tfName				= null;

	private JCheckBox					chEquals			= null;

	/**
	 * Table view over model; Remove passes this table's selected row indices to the model.
	 */
	private TokeTable					tDoc				= null;
	private XPathTransformationDocModel	model				= null;

	/**
	 * These two toggles are not in a ButtonGroup; eventPerformed keeps them complementary and
	 * enables Equals only with EachToEach.
	 */
	private JToggleButton				bEachToEach			= null;
	private JToggleButton				bAllToEach			= null;

	/*** GUI-Settings Settings ***/
	private JToggleButton				bLocal				= null;
	/**
	 * Mode toggles for local, external and distribution sources; syntonizeTabButtons brings them
	 * into line after each click.
	 */
	private JToggleButton				bExternal			= null;
	private JToggleButton				bDistribution		= null;
	/**
	 * Holds the document table and its Add, Remove and Clear buttons; it is hidden in local mode
	 * and while XML is checked.
	 */
	private JPanel						pDown				= null;

	/**
	 * These codes are written as the tmode text, returned by getTMode and stored in oldbLED, so
	 * all three places must keep the same numbering.
	 */
	public static final int				LOCAL				= 0;
	public static final int				EXTERNAL			= 1;
	public static final int				DISTRIBUTION		= 2;

	/**
	 * Class constructor
	 */
	public XPathTransformationManager()
	{
		super("XPath Transformations");
	}

	/** OLD VALUES FOR ContentModifiedSaving */
	String		oldtfXPathSource	= "";
	/**
	 * Snapshot of the compared controls as of the last updateOldState; the defaults match the
	 * initial panel, such as "as child" (1) with position "0".
	 */
	boolean		oldrbCopyMove		= true;
	boolean		oldchIncludeTree	= false;
	boolean		oldchXml			= false;
	String		oldtfXPathTarget	= "";
	boolean		oldchRelative		= false;
	int			oldrbAs				= 1;
	boolean		oldchEquals			= false;
	boolean		oldbEachAll			= true;
	/**
	 * 0 local, 1 external, 2 distribution, using the same codes as LOCAL, EXTERNAL and
	 * DISTRIBUTION.
	 */
	int			oldbLED				= 0;
	/**
	 * Value of whichever "at" control belongs to the selected rbAs entry: position text,
	 * before/after item, or name text; it is empty for "as parent".
	 */
	String		oldtfPTN			= "0";

	/**
	 * Copies every control that isContentModified compares into the old* fields, so the check
	 * returns false until something changes; it reads the controls, so initSpecificPanel must have
	 * run first.
	 */
	private void updateOldState()
	{
		oldtfXPathSource = tfXPathSource.getText();
		oldrbCopyMove = rbCopyMove[0].isSelected();
		oldchIncludeTree = chIncludeTree.isSelected();
		oldchXml = chXml.isSelected();
		oldtfXPathTarget = tfXPathTarget.getText();
		oldchRelative = chRelative.isSelected();
		// A state with none of rbAs[0..2] selected is recorded as 3, the attribute case, just as
		// getAsWhat does.
		if (rbAs[0].isSelected())
		{
			oldrbAs = 0;
			oldtfPTN = "";
		}
		else if (rbAs[1].isSelected())
		{
			oldrbAs = 1;
			oldtfPTN = tfPosition.getText();
		}
		else if (rbAs[2].isSelected())
		{
			oldrbAs = 2;
			oldtfPTN = (String) cbAfterBefor.getSelectedItem();
		}
		else
		{
			oldrbAs = 3;
			oldtfPTN = tfName.getText();
		}
		oldchEquals = chEquals.isSelected();
		// True means All to each is selected; isContentModified compares against bAllToEach only.
		if (bAllToEach.isSelected())
			oldbEachAll = true;
		else
			oldbEachAll = false;
		if (bLocal.isSelected())
			oldbLED = 0;
		else if (bExternal.isSelected())
			oldbLED = 1;
		else
			oldbLED = 2;
	}

	/**
	 * Sets the query into the GUI.
	 * 
	 * @param doc
	 *                the query in a xml representation.
	 */
	public String setQuery(Document doc)
	{
		String result = "";

		// Only the first tmode text anywhere in the query counts. Text that is not an integer
		// makes the Integer constructor throw NumberFormatException. Any value other than 0 or 1,
		// e.g. 5, falls to distribution mode.
		LinkedList mode = MainXPath.processXPath("//tmode/text()", doc.getDocumentElement());
		Integer tmode = mode.size() == 0 ? new Integer(0) : new Integer(((Text) mode.get(0)).getData());
		if (mode.size() == 0 || tmode.intValue() == 0)
		{
			setLocalSettings();
			load(doc, 0);
		}
		else
		{
			if (tmode.intValue() == 1)
			{
				bExternal.setSelected(true);
				syntonizeTabButtons(1);
				setExternalSettings();
				load(doc, 1);
			}
			else
			{
				bDistribution.setSelected(true);
				syntonizeTabButtons(2);
				setDistributionSettings();
				load(doc, 2);
			}
		}
		// Snapshot taken after loading, so a freshly loaded query reports no modification.
		updateOldState();
		return result;
	}

	/**
	 * Target is restored first so that the enabling changes triggered by its "as" choice are
	 * already in place when the source checkboxes and their events are applied.
	 */
	private void load(Document doc, int mode)
	{
		setTarget(doc);
		setSource(doc, mode);
	}

	private void setSource(Document doc, int mode)
	{
		// Missing source XPath clears the field instead of keeping the previous query's text.
		LinkedList XPathSource = MainXPath.processXPath("//source/xpath/text()", doc);
		if (XPathSource.size() == 0)
			this.tfXPathSource.setText("");
		else
			this.tfXPathSource.setText(((Text) XPathSource.get(0)).getData());

		LinkedList SettingsSource = MainXPath.processXPath("//source", doc);
		if (SettingsSource.size() != 0)
		{
			Element sSource = (Element) SettingsSource.get(0);
			setCopyMoveInclXml(sSource.getAttribute("NodeToNode"), sSource.getAttribute("Equals"),
					sSource.getAttribute("Operation"), sSource.getAttribute("IncludeSubTree"), sSource
							.getAttribute("Xml"));
		}

		// Local mode carries no document list. In the other modes, model.restorContents is called
		// only when file entries exist, so an empty list leaves the table as it was.
		if (mode == 0)
			return;
		else
		{
			LinkedList files = MainXPath.processXPath("//source/Documents/file", doc);
			if (files.size() != 0)
			{
				model.restorContents(files);
			}
		}
	}

	/**
	 * Values matching no branch, such as "disable" from generateQuery, leave the control as it is.
	 * Include subtree is set by "true" or "false"; XML is only ever checked here, never cleared, so
	 * "false" keeps its current state. Equals is read only with EachToEach, and only when it is
	 * "true" or "false".
	 */
	private void setCopyMoveInclXml(String ntn, String equa, String copMov, String intree, String xml)
	{
		if (ntn.equals("AllToEach"))
		{
			bAllToEach.setSelected(true);
			// The synthetic event runs the toggle rule, which deselects the other toggle and
			// disables Equals.
			eventPerformed(new ActionEvent(this, 2, "AllToEach"));
		}
		else if (ntn.equals("EachToEach"))
		{
			bEachToEach.setSelected(true);
			eventPerformed(new ActionEvent(this, 2, "EachToEach"));
			// Equals is set after the EachToEach event because that event is what enables the
			// checkbox.
			if (equa.equals("true") || equa.equals("false"))
				chEquals.setSelected(new Boolean(equa).booleanValue());
		}
		if (copMov.equals("Copy"))
			rbCopyMove[0].setSelected(true);
		else if (copMov.equals("Move"))
			rbCopyMove[1].setSelected(true);
		if (intree.equals("true") || intree.equals("false"))
		{
			chIncludeTree.setSelected(new Boolean(intree).booleanValue());
			// When Include subtree is checked, this event unchecks and disables XML; the XML
			// attribute is handled afterwards.
			eventPerformed(new ActionEvent(this, 2, "Include subtree"));
		}
		if (xml.equals("true"))
		{
			chXml.setSelected(true);
			eventPerformed(new ActionEvent(this, 2, "XML"));
		}
	}

	private void setTarget(Document doc)
	{
		LinkedList XPathTarget = MainXPath.processXPath("//target/xpath/text()", doc);
		if (XPathTarget.size() == 0)
			this.tfXPathTarget.setText("");
		else
			this.tfXPathTarget.setText(((Text) XPathTarget.get(0)).getData());

		LinkedList SettingsTarget = MainXPath.processXPath("//target", doc);
		if (SettingsTarget.size() != 0)
		{
			// Only the first target element is read; its as, at and relative attributes drive the
			// radio group.
			setAsAtRela(((Element) SettingsTarget.get(0)).getAttribute("as"), ((Element) SettingsTarget.get(0))
					.getAttribute("at"), ((Element) SettingsTarget.get(0)).getAttribute("relative"));
		}
	}

	private void setAsAtRela(String as, String at, String rel)
	{
		// An "as" value outside "0".."3" selects no radio and leaves the at controls unchanged.
		if (as.equals("0"))
		{
			rbAs[0].setSelected(true);
			eventPerformed(new ActionEvent(this, 2, "as parent"));
		}
		else if (as.equals("1"))
		{
			rbAs[1].setSelected(true);
			tfPosition.setText(at);
			eventPerformed(new ActionEvent(this, 2, "as child"));
		}
		else if (as.equals("2"))
		{
			rbAs[2].setSelected(true);
			// For a non-editable JComboBox, a value that is not "before" or "after" leaves the
			// current selection unchanged.
			cbAfterBefor.setSelectedItem(at);
			eventPerformed(new ActionEvent(this, 2, "as sibling"));
		}
		else if (as.equals("3"))
		{
			rbAs[3].setSelected(true);
			tfName.setText(at);
			eventPerformed(new ActionEvent(this, 2, "as attribute"));
		}
		// Relative is only ever set to true here; setQuery has already cleared it through the mode
		// settings, so "false" or "disable" needs no action.
		if (rel.equals("true"))
		{
			chRelative.setSelected(new Boolean(rel).booleanValue());
			eventPerformed(new ActionEvent(this, 2, "Relative to source"));
		}
	}

	/**
	 * Processes GUI Events from Buttons
	 * 
	 * @param ae
	 *                an actionEvent
	 */
	public void eventPerformed(ActionEvent ae)
	{
		// Commands are the control labels or the action commands set on the icon toggles. Checking
		// Relative disables XML, and unchecking re-enables it only while Include subtree is
		// unchecked. This block does not return, but no later branch matches.
		if (ae.getActionCommand().equals("Relative to source"))
		{
			if (chRelative.isSelected())
				chXml.setEnabled(false);
			else if (!chIncludeTree.isSelected())
				chXml.setEnabled(true);
		}
		// Checking XML disables copy/move, include subtree, relative, both node-to-node toggles
		// and Equals, hides the document table and turns the XML label red. Unchecking reverses
		// this, but shows the table again only outside local mode.
		if (ae.getActionCommand().equals("XML"))
		{
			if (chXml.isSelected())
			{
				chIncludeTree.setEnabled(false);
				rbCopyMove[0].setEnabled(false);
				rbCopyMove[1].setEnabled(false);
				lXPathFieldS1.setForeground(Color.BLACK);
				lXPathFieldS3.setForeground(Color.RED);
				chRelative.setEnabled(false);
				bAllToEach.setEnabled(false);
				bEachToEach.setEnabled(false);
				chEquals.setEnabled(false);
				pDown.setVisible(false);
			}
			else
			{
				chIncludeTree.setEnabled(true);
				rbCopyMove[0].setEnabled(true);
				rbCopyMove[1].setEnabled(true);
				lXPathFieldS1.setForeground(Color.RED);
				lXPathFieldS3.setForeground(Color.BLACK);
				chRelative.setEnabled(true);
				bAllToEach.setEnabled(true);
				bEachToEach.setEnabled(true);
				chEquals.setEnabled(true);
				if (!bLocal.isSelected())
					pDown.setVisible(true);
			}
			pack();
			return;
		}
		// Include subtree and XML exclude each other: checking clears and disables XML. Unchecking
		// re-enables XML only in local mode with Relative off, because the external and
		// distribution settings keep XML disabled.
		if (ae.getActionCommand().equals("Include subtree"))
		{
			if (chIncludeTree.isSelected())
			{
				chXml.setSelected(false);
				chXml.setEnabled(false);
			}
			else
			{
				if (bLocal.isSelected() && !chRelative.isSelected())
					chXml.setEnabled(true);
			}

			return;
		}
		if (ae.getActionCommand().equals("Add"))
		{
			// Opens a file selection dialog for this tool; when it returns a non-null list of
			// corpora and documents, that list is handed to the model.
			FileManagerDialog diag = new FileManagerDialog(DocumentUtils.SELECT_DIALOG, MDefs.DIALOG_XPATH_TRANSFORMATION);
			diag.setVisible(true);
			diag.setChosenEntries(false);
			String[] docs = diag.getChosenCorpusesAndDocs();
			if (docs != null)
				model.updateSourceFiles(docs);
			return;
		}
		if (ae.getActionCommand().equals("Remove"))
		{
			// Remove with no selected rows does nothing.
			if (tDoc.getSelectedRows().length == 0)
				return;
			model.removeRows(tDoc.getSelectedRows());
			return;
		}
		if (ae.getActionCommand().equals("Clear"))
		{
			model.clear();
			return;
		}
		// Releasing the pressed toggle selects the other one, so after either event exactly one of
		// the pair is selected.
		if (ae.getActionCommand().equals("EachToEach"))
		{
			if (bEachToEach.isSelected())
			{
				chEquals.setEnabled(true);
				bAllToEach.setSelected(false);
			}
			else
			{
				chEquals.setEnabled(false);
				bAllToEach.setSelected(true);
			}
			return;
		}
		if (ae.getActionCommand().equals("AllToEach"))
		{
			if (bAllToEach.isSelected())
			{
				chEquals.setEnabled(false);
				bEachToEach.setSelected(false);
			}
			else
			{
				chEquals.setEnabled(true);
				bEachToEach.setSelected(true);
			}
			return;
		}
		// "as parent" takes no position, offset or name, and forces Include subtree off and
		// disabled. The Include subtree event then re-evaluates whether XML may be enabled.
		if (ae.getActionCommand().equals("as parent"))
		{
			tfPosition.setEditable(false);
			cbAfterBefor.setEnabled(false);
			tfName.setEditable(false);
			chIncludeTree.setSelected(false);
			chIncludeTree.setEnabled(false);
			eventPerformed(new ActionEvent(this, 2, "Include subtree"));
			return;
		}
		if (ae.getActionCommand().equals("as child"))
		{
			// Include subtree becomes available again unless XML is checked, since the two exclude
			// each other.
			tfPosition.setEditable(true);
			cbAfterBefor.setEnabled(false);
			tfName.setEditable(false);
			chIncludeTree.setEnabled(!chXml.isSelected());
			return;
		}
		if (ae.getActionCommand().equals("as sibling"))
		{
			tfPosition.setEditable(false);
			cbAfterBefor.setEnabled(true);
			tfName.setEditable(false);
			chIncludeTree.setEnabled(!chXml.isSelected());
			return;
		}
		if (ae.getActionCommand().equals("as attribute"))
		{
			// Same restrictions as "as parent", except that the name field becomes editable.
			tfPosition.setEditable(false);
			cbAfterBefor.setEnabled(false);
			tfName.setEditable(true);
			chIncludeTree.setSelected(false);
			chIncludeTree.setEnabled(false);
			eventPerformed(new ActionEvent(this, 2, "Include subtree"));
			return;
		}
		if (ae.getActionCommand().equals("Local Source"))
		{
			updateView(LOCAL);
			pack();
			return;
		}
		if (ae.getActionCommand().equals("External Source"))
		{
			updateView(EXTERNAL);
			pack();
			return;
		}
		if (ae.getActionCommand().equals("Distribution Sources"))
		{
			updateView(DISTRIBUTION);
			pack();
			return;
		}
	}

	/** Updates files given by a distribution query into the target area. */
	protected void updateTarget()
	{
		// Feeds the files from getInputFiles into the model as targets; the last step of
		// setDistributionSettings calls it.
		model.updateTargertFiles(getInputFiles());
	}

	/** Initializes specific GUI-stuff for a multiple document apply dialog. */
	public JPanel initSpecificPanel()
	{
		this.bLocal = new JToggleButton("Local Source");
		bLocal.addActionListener(this);
		bLocal.setMargin(new Insets(0, 5, 0, 5));

		this.bExternal = new JToggleButton("External Source");
		bExternal.setMargin(new Insets(0, 5, 0, 5));
		bExternal.addActionListener(this);

		this.bDistribution = new JToggleButton("Distribution Sources");
		bDistribution.setMargin(new Insets(0, 5, 0, 5));
		bDistribution.addActionListener(this);

		JPanel mode = new JPanel();
		mode.add(bLocal);
		mode.add(bExternal);
		mode.add(bDistribution);

		// Both sub-panels must be built before setLocalSettings, which touches pDown, chXml and
		// the toggles created in buildSourcePanel.
		JPanel target = buildTargetPanel();
		JPanel source = buildSourcePanel();

		JPanel pT = new JPanel(new BorderLayout());
		pT.add(mode, BorderLayout.NORTH);
		pT.add(target, BorderLayout.SOUTH);

		JPanel panel = new JPanel(new BorderLayout(0, 0));
		panel.add(pT, BorderLayout.CENTER);
		panel.add(source, BorderLayout.SOUTH);

		setLocalSettings();

		// Applied after the local settings: "as child" at position "0", offset "after", name
		// "name", All to each selected, and Equals off and disabled.
		resetAsAtToggButSettings();
		return panel;
	}

	private JPanel buildTargetPanel()
	{
		JLabel lXPathField = new JLabel("Target");

		this.tfXPathTarget = new ClarkComboBox();
		tfXPathTarget.setPreferredSize(new Dimension(300, 20));

		JPanel pXPath = new JPanel();
		pXPath.add(lXPathField);
		pXPath.add(tfXPathTarget);

		this.chRelative = new JCheckBox("Relative to source");
		chRelative.addActionListener(this);

		JPanel pCheck = new JPanel();
		pCheck.add(chRelative);

		JPanel pcomb = new JPanel(new GridLayout(2, 1));
		pcomb.add(pXPath);
		pcomb.add(pCheck);

		this.rbAs = new JRadioButton[4];
		rbAs[0] = new JRadioButton("as parent");
		rbAs[0].addActionListener(this);
		rbAs[1] = new JRadioButton("as child");
		rbAs[1].addActionListener(this);
		// Initial choice "as child", matching the default oldrbAs of 1.
		rbAs[1].setSelected(true);
		rbAs[2] = new JRadioButton("as sibling");
		rbAs[2].addActionListener(this);
		rbAs[3] = new JRadioButton("as attribute");
		rbAs[3].addActionListener(this);
		ButtonGroup bgAs = new ButtonGroup();
		bgAs.add(rbAs[0]);
		bgAs.add(rbAs[1]);
		bgAs.add(rbAs[2]);
		bgAs.add(rbAs[3]);

		JLabel lAt1 = new JLabel("  at position");
		JLabel lAt2 = new JLabel("  at offset");
		JLabel lAt3 = new JLabel("  with name");
		tfPosition = new JTextField();
		cbAfterBefor = new JComboBox();
		// Inserting both items at index 0 leaves "before" first and "after" second.
		cbAfterBefor.insertItemAt("after", 0);
		cbAfterBefor.insertItemAt("before", 0);
		tfName = new JTextField();
		// Four rows of three cells, one row per rbAs entry; the "as parent" row is padded with two
		// empty labels because it takes no value.
		JPanel pGroup = new JPanel(new GridLayout(4, 3, 0, 0));
		pGroup.add(rbAs[0]);
		pGroup.add(new JLabel());
		pGroup.add(new JLabel());
		pGroup.add(rbAs[1]);
		pGroup.add(lAt1);
		pGroup.add(tfPosition);
		pGroup.add(rbAs[2]);
		pGroup.add(lAt2);
		pGroup.add(cbAfterBefor);
		pGroup.add(rbAs[3]);
		pGroup.add(lAt3);
		pGroup.add(tfName);
		pGroup.setPreferredSize(new Dimension(270, 70));

		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel.add(pcomb);
		panel.add(pGroup);
		return panel;
	}

	private JPanel buildSourcePanel()
	{
		/** ******* C O N F I G U R A T I O N Source Documents *************************************** */

		lXPathFieldS1 = new JLabel("XPath");
		// XPath is the active source kind at start, shown by the red label.
		lXPathFieldS1.setForeground(Color.RED);

		lXPathFieldS2 = new JLabel("/");
		lXPathFieldS3 = new JLabel("XML");

		JPanel sSource = new JPanel();
		sSource.setLayout(new BoxLayout(sSource, BoxLayout.X_AXIS));
		sSource.add(new JLabel("Source "));
		sSource.add(lXPathFieldS1);
		sSource.add(lXPathFieldS2);
		sSource.add(lXPathFieldS3);

		this.tfXPathSource = new ClarkComboBox();
		tfXPathSource.setPreferredSize(new Dimension(220, 20));

		this.rbCopyMove = new JRadioButton[2];
		rbCopyMove[0] = new JRadioButton("Copy");
		rbCopyMove[0].setMargin(new Insets(0, 0, 0, 0));
		rbCopyMove[1] = new JRadioButton("Move");
		rbCopyMove[1].setMargin(new Insets(0, 0, 0, 0));
		ButtonGroup bgCopyMove = new ButtonGroup();
		bgCopyMove.add(rbCopyMove[0]);
		bgCopyMove.add(rbCopyMove[1]);
		JPanel pCopyMove = new JPanel(new GridLayout(2, 1, 0, 0));
		pCopyMove.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		pCopyMove.add(rbCopyMove[0]);
		pCopyMove.add(rbCopyMove[1]);

		this.chIncludeTree = new JCheckBox("Include subtree");
		chIncludeTree.addActionListener(this);
		chIncludeTree.setMargin(new Insets(0, 0, 0, 0));

		pCopyMove.setPreferredSize(new Dimension(60, 30));

		this.chXml = new JCheckBox("XML");
		chXml.addActionListener(this);
		chXml.setMargin(new Insets(0, 0, 0, 0));

		JPanel pChoice = new JPanel(new GridLayout(2, 1, 0, 0));
		pChoice.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		pChoice.add(chIncludeTree);
		pChoice.add(chXml);

		// The icon toggles have no text, so explicit action commands are set to the strings that
		// eventPerformed matches.
		bEachToEach = new JToggleButton(ClarkEditor.jarLoader.loadPic("resources/pic/xptrans1.gif"));
		bEachToEach.addActionListener(this);
		bEachToEach.setActionCommand("EachToEach");
		bEachToEach.setPreferredSize(new Dimension(28, 25));
		bEachToEach.setToolTipText("Each to each");

		bAllToEach = new JToggleButton(ClarkEditor.jarLoader.loadPic("resources/pic/xptrans2.gif"));
		bAllToEach.addActionListener(this);
		bAllToEach.setActionCommand("AllToEach");
		bAllToEach.setPreferredSize(new Dimension(28, 25));
		bAllToEach.setToolTipText("All to each");

		JPanel toggleButtons = new JPanel();
		toggleButtons.add(bAllToEach);
		toggleButtons.add(bEachToEach);

		// Equals gets no listener; its enabled state is driven only by the node-to-node toggles
		// and the mode settings.
		this.chEquals = new JCheckBox("Equals");
		toggleButtons.add(chEquals);
		JPanel pToggle = new JPanel();
		pToggle.add(sSource);
		pToggle.add(tfXPathSource);
		pToggle.add(toggleButtons);

		JPanel pBoth = new JPanel(new BorderLayout());
		pBoth.add(pToggle, BorderLayout.NORTH);

		JPanel pDocs = new JPanel();
		pDocs.add(pBoth);
		pDocs.add(pCopyMove);
		pDocs.add(pChoice);

		// The model created here is shared by the table and by the load, save, modification and
		// mode methods, so it must exist before any of them run.
		model = new XPathTransformationDocModel();
		tDoc = new TokeTable(model);
		JScrollPane scrDoc = new JScrollPane(tDoc);
		scrDoc.setPreferredSize(new Dimension(180, 70));

		JButton bAdd = new JButton("Add");
		bAdd.addActionListener(this);
		JButton bRemove = new JButton("Remove");
		bRemove.addActionListener(this);
		JButton bClear = new JButton("Clear");
		bClear.addActionListener(this);
		JPanel pButtons = new JPanel(new GridLayout(3, 1, 2, 2));
		pButtons.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		pButtons.add(bAdd);
		pButtons.add(bRemove);
		pButtons.add(bClear);
		pButtons.setPreferredSize(new Dimension(90, 70));

		this.pDown = new JPanel(new BorderLayout());
		pDown.add(scrDoc, BorderLayout.CENTER);
		pDown.add(pButtons, BorderLayout.EAST);
		pDown.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(pDocs, BorderLayout.NORTH);
		panel.add(pDown, BorderLayout.SOUTH);

		return panel;
	}

	/**
	 * Returns the ID for this multi apply tool represented by this panel.
	 * 
	 * @return the tool ID.
	 */
	public int getToolID()
	{
		return MDefs.DIALOG_XPATH_TRANSFORMATION;
	}

	/**
	 * Returns the button approve text for this multi apply tool represented by
	 * this panel.
	 * 
	 * @return the button approve text.
	 */
	public String getApproveButtonText()
	{
		return "Apply Transformation";
	}

	/**
	 * Sets the state of content modifying to true or false.
	 * 
	 * @param isContentModified
	 *                the state of content modifying to set.
	 */
	public void setContentModified(boolean isContentModified)
	{
		// With the sentinel in oldtfXPathTarget, isContentModified returns true at the target
		// check unless the field holds exactly that text.
		if (isContentModified)
		{
			/* garantee ContentModified==true even when really not modified. */
			oldtfXPathTarget = "##$$%%^^";

		}
		else
		{
			// False takes the current controls as the new unmodified baseline.
			updateOldState();
		}
	}

	/**
	 * Returns true if the content of this tool panels interface is modified
	 * after the last call of setQuery(<Document> query) or
	 * setContentModified(false).
	 * 
	 * 
	 * @return true if the content of this tool panels interface is modified
	 *         after the last call of setQuery(<Document> query) or
	 *         setContentModified(false).
	 * 
	 */
	public boolean isContentModified()
	{
		// Compares in the same order that updateOldState records and returns at the first
		// difference; only if every control matches is the model's own state asked.
		if (!oldtfXPathSource.equals(tfXPathSource.getText()))
			return true;
		if (oldrbCopyMove != rbCopyMove[0].isSelected())
			return true;
		if (oldchIncludeTree != chIncludeTree.isSelected())
			return true;
		if (oldchXml != chXml.isSelected())
			return true;
		if (!oldtfXPathTarget.equals(tfXPathTarget.getText()))
			return true;
		if (oldchRelative != chRelative.isSelected())
			return true;
		int rbAsTmp = 0;
		if (rbAs[0].isSelected())
		{
			rbAsTmp = 0;
			// Example: the snapshot holds "0" from "as child", and the user switches to "as
			// parent"; "0" differs from "", so the result is true.
			if (!oldtfPTN.equals(""))
				return true;
		}
		else if (rbAs[1].isSelected())
		{
			rbAsTmp = 1;
			if (!oldtfPTN.equals(tfPosition.getText()))
				return true;
		}
		else if (rbAs[2].isSelected())
		{
			rbAsTmp = 2;
			// The combo item is compared as an Object, so a null selection also counts as a
			// change.
			if (!oldtfPTN.equals(cbAfterBefor.getSelectedItem()))
				return true;
		}
		else
		{
			rbAsTmp = 3;
			if (!oldtfPTN.equals(tfName.getText()))
				return true;
		}
		// This catches kind changes where the text check passes. Example: child at "3" becomes
		// attribute named "3"; the texts match, but 1 differs from 3.
		if (oldrbAs != rbAsTmp)
			return true;
		if (oldchEquals != chEquals.isSelected())
			return true;
		if (oldbEachAll != bAllToEach.isSelected())
			return true;
		int bled = 0;
		if (bLocal.isSelected())
			bled = 0;
		else if (bExternal.isSelected())
			bled = 1;
		else
			bled = 2;
		if (bled != oldbLED)
			return true;
		return model.isContentModified();
	}

	/**
	 * Resets this dialog to the local source mode and takes the current state
	 * as the unmodified one.
	 */
	public void resetDialog()
	{
		// Switches to local mode before snapshotting, so the reset dialog reports no modification.
		setLocalSettings();
		updateOldState();
	}

	private void setLocalSettings()
	{
		/* tmode==0 and settings. */
		bLocal.setSelected(true);
		syntonizeTabButtons(0);
		this.chRelative.setSelected(false);
		chRelative.setEnabled(true);
		chRelative.setEnabled(true);
		chRelative.setSelected(false);
		rbCopyMove[0].setEnabled(true);
		rbCopyMove[0].setSelected(true);
		rbCopyMove[1].setEnabled(true);
		// "as parent" keeps Include subtree disabled, as the "as parent" event does.
		if (!rbAs[0].isSelected())
			chIncludeTree.setEnabled(true);
		else
			chIncludeTree.setEnabled(false);
		// XML is about to be unchecked without its event firing, so the non-XML look (label
		// colours, toggles, Equals) is restored here directly.
		if (chXml.isSelected())
		{
			lXPathFieldS1.setForeground(Color.RED);
			lXPathFieldS3.setForeground(Color.BLACK);
			bAllToEach.setEnabled(true);
			bEachToEach.setEnabled(true);
			if (bEachToEach.isSelected())
				chEquals.setEnabled(true);
		}
		chXml.setEnabled(true);
		chXml.setSelected(false);
		// Local mode has no document list, so the table is hidden.
		pDown.setVisible(false);

		updateMode(LOCAL);
	}

	private void setExternalSettings()
	{
		/* tmode==1 and settings. */
		chRelative.setEnabled(false);
		chRelative.setSelected(false);
		lXPathFieldS1.setForeground(Color.RED);
		lXPathFieldS3.setForeground(Color.BLACK);
		rbCopyMove[0].setSelected(true);
		rbCopyMove[0].setEnabled(true);
		rbCopyMove[1].setEnabled(false);
		if (!rbAs[0].isSelected())
			chIncludeTree.setEnabled(true);
		else
			chIncludeTree.setEnabled(false);
		pDown.setVisible(true);
		// As in setLocalSettings, this undoes the XML restrictions by hand before XML is cleared
		// without an event.
		if (chXml.isSelected())
		{
			bAllToEach.setEnabled(true);
			bEachToEach.setEnabled(true);
			chIncludeTree.setEnabled(!rbAs[0].isSelected());
			if (bEachToEach.isSelected())
				chEquals.setEnabled(true);
		}
		chXml.setSelected(false);
		chXml.setEnabled(false);

		/* and extra for tmode ==1; */
		model.setMode(true);
		updateMode(EXTERNAL);

	}

	private void setDistributionSettings()
	{
		// Distribution reuses the external control rules, then changes the model mode and loads
		// target files.
		setExternalSettings();

		/* tmode==2 and settings. */
		model.setMode(false);
		updateMode(DISTRIBUTION);
		updateTarget();
	}

	/**
	 * Returns the panels data as a query encoded as XML document.
	 * 
	 * @return the panels data as a query encoded as XML document.
	 */
	public Document generateQuery()
	{
		// Child order is tmode, target, source; setQuery finds each element by path, so the order
		// does not matter when reading back.
		Document doc = Loader.getEmptyDocument();
		Element root = doc.createElement("XPathTransformationquery");
		doc.appendChild(root);
		appendMode(root, doc);
		appendTarget(root, doc);
		appendSource(root, doc);
		return doc;
	}

	private void appendSource(Element root, Document doc)
	{
		Element source = doc.createElement("source");
		root.appendChild(source);
		Element xpath = doc.createElement("xpath");
		xpath.appendChild(doc.createTextNode(tfXPathSource.getText()));
		source.appendChild(xpath);
		appendSourceSettings(source, doc);
	}

	private void appendSourceSettings(Element root, Document doc)
	{
		appendToggleButtonsAndEquals(root);
		appendCopyMoveIncludeXml(root);
		appendSourceDocuments_Target(root, doc);
	}

	private void appendSourceDocuments_Target(Element root, Document doc)
	{
		// Local mode writes no document list; the other modes let the model append its entries
		// under the source element.
		if (bLocal.isSelected())
		// TMODE LOCAL
		{
			return;
		}
		else
		// TMODES EXTERNAL,DISTRIBUTION
		{
			model.appendContents(root, doc);
		}
	}

	private void appendCopyMoveIncludeXml(Element root)
	{

		// A disabled control is written as "disable". For example, in external mode Copy stays
		// enabled, so Operation is "Copy"; while XML is checked both buttons are disabled, so it
		// is "disable". setCopyMoveInclXml ignores "disable" when loading.
		if (rbCopyMove[0].isEnabled() == true)
		{
			if (rbCopyMove[0].isSelected() == true)
				root.setAttribute("Operation", "Copy");
			else
				root.setAttribute("Operation", "Move");
		}
		else
			root.setAttribute("Operation", "disable");

		if (chIncludeTree.isEnabled())
			root.setAttribute("IncludeSubTree", new Boolean(chIncludeTree.isSelected()).toString());
		else
			root.setAttribute("IncludeSubTree", "disable");

		if (chXml.isEnabled())
			root.setAttribute("Xml", new Boolean(chXml.isSelected()).toString());
		else
			root.setAttribute("Xml", "disable");
	}

	private void appendToggleButtonsAndEquals(Element root)
	{
		// Equals is meaningful only for EachToEach; with AllToEach, or when the toggles are
		// disabled, it is written as "disable".
		if (bAllToEach.isEnabled())
		{
			if (bAllToEach.isSelected())
			{
				root.setAttribute("NodeToNode", "AllToEach");
				root.setAttribute("Equals", "disable");
			}
			else
			{
				root.setAttribute("NodeToNode", "EachToEach");
				root.setAttribute("Equals", new Boolean(chEquals.isSelected()).toString());
			}
		}
		else
		{
			root.setAttribute("NodeToNode", "disable");
			root.setAttribute("Equals", "disable");
		}
	}

	private void appendTarget(Element root, Document doc)
	{
		Element target = doc.createElement("target");
		root.appendChild(target);
		Element xpath = doc.createElement("xpath");
		xpath.appendChild(doc.createTextNode(tfXPathTarget.getText()));
		target.appendChild(xpath);
		// "as" is the rbAs index 0..3, and "at" comes from getAtWhat. Relative is "disable" in
		// external and distribution modes, where the checkbox is disabled.
		target.setAttribute("as", new Short(getAsWhat()).toString());
		target.setAttribute("at", getAtWhat());
		if (chRelative.isEnabled())
			target.setAttribute("relative", new Boolean(chRelative.isSelected()).toString());
		else
			target.setAttribute("relative", "disable");
	}

	private void appendMode(Element root, Document doc)
	{
		Element mode = doc.createElement("tmode");
		root.appendChild(mode);
		// The tmode text is 0, 1 or 2, which setQuery parses back with the Integer constructor.
		mode.appendChild(doc.createTextNode(new Integer(getTMode()).toString()));
	}

	private void resetAsAtToggButSettings()
	{
		rbAs[1].setSelected(true);
		tfPosition.setText("0");
		tfPosition.setEditable(true);
		// Index 1 is "after".
		cbAfterBefor.setSelectedIndex(1);
		cbAfterBefor.setEnabled(false);
		tfName.setText("name");
		tfName.setEditable(false);
		bAllToEach.setEnabled(true);
		bAllToEach.setSelected(true);
		bEachToEach.setEnabled(true);
		bEachToEach.setSelected(false);
		chEquals.setSelected(false);
		chIncludeTree.setEnabled(true);
		chEquals.setEnabled(false);
	}

	private int getTMode()
	{
		// Falls to DISTRIBUTION whenever neither local nor external is selected.
		if (bLocal.isSelected())
			return LOCAL;
		else if (bExternal.isSelected())
			return EXTERNAL;
		else
			return DISTRIBUTION;
	}

	private short getAsWhat()
	{
		if (rbAs[0].isSelected())
			return (short) 0;
		else if (rbAs[1].isSelected())
			return (short) 1;
		else if (rbAs[2].isSelected())
			return (short) 2;
		else
			return (short) 3;
	}

	private String getAtWhat()
	{
		// "as parent" has no value and yields "disable"; the other cases return the text of their
		// own control.
		if (rbAs[0].isSelected())
			return "disable";
		else if (rbAs[1].isSelected())
			return tfPosition.getText();
		else if (rbAs[2].isSelected())
			return (String) cbAfterBefor.getSelectedItem();

		else
			return tfName.getText();
	}

	private void updateView(int mode)
	{
		// Fixes the toggle selection before applying the mode's control rules.
		syntonizeTabButtons(mode);

		if (mode == LOCAL)
		{
			setLocalSettings();
		}
		else if (mode == EXTERNAL)
		{
			bExternal.setSelected(true);
			this.setExternalSettings();
			model.setMode(true);
		}
		else if (mode == DISTRIBUTION)
		{
			setDistributionSettings();
			model.setMode(false);
		}
	}

	private void syntonizeTabButtons(int kind)
	{
		// If the clicked button is selected, the other two are cleared. If the click just released
		// it, it is selected again, so a pressed mode button cannot be released by clicking it.
		switch (kind)
		{
			case 0 :
				if (bLocal.isSelected())
				{
					bExternal.setSelected(false);
					bDistribution.setSelected(false);
				}
				else
				{
					bLocal.setSelected(true);
				}
				break;
			case 1 :
				if (bExternal.isSelected())
				{
					bLocal.setSelected(false);
					bDistribution.setSelected(false);
				}
				else
				{
					bExternal.setSelected(true);
				}
				break;
			case 2 :
				if (bDistribution.isSelected())
				{
					bLocal.setSelected(false);
					bExternal.setSelected(false);
				}
				else
				{
					bDistribution.setSelected(true);
				}
				break;
		}
	}
	protected void updateChangeMultiPanel()
	{
		// In local mode, Copy and Move are both enabled again.
		if (getTMode() == 0)
		{
			rbCopyMove[0].setEnabled(true);
			rbCopyMove[1].setEnabled(true);
		}
	}
}
