/*
 * Swing form for the extract tool that turns its inputs into an XML query document and back.
 * initSpecificPanel builds every component and must run before any other method touches them.
 * generateQuery writes an extractquery element with an xpath child, optional result, source, path
 * and number attributes and a subtree flag; setQuery loads such a document back into the widgets.
 * Changes are detected in two ways: the texts of the combo box and four fields are compared with a
 * snapshot taken by setContentModified(false), while checkbox clicks set the modified flag
 * directly in eventPerformed.
 */
package clark.extract;

import clark.common.ClarkComboBox;
import clark.editor.ClarkTextField;
import clark.loader.Loader;
import clark.multiApply.AbstractMultiApply;
import clark.multiApply.MDefs;
import clark.w3c.dom.Attr;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Text;
import clark.xpath.MainXPath;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ExtractDialog extends AbstractMultiApply
{
	private ClarkComboBox context;
		
	private JCheckBox include_subtree;
	private JCheckBox resultCheck;
	private ClarkTextField resultField;
		
	private JCheckBox pathCheck;
	private ClarkTextField pathField;
		
	private JCheckBox numberCheck;
	private ClarkTextField numberField;
		
	private JCheckBox sourceCheck;
	private ClarkTextField sourceField;
		
	/**
	 * Snapshot of the five texts at the last unmodified point, in the order context, result,
	 * source, path, number; isContentModified compares the live texts with it slot by slot.
	 */
	private String[] lastString = new String[5];
		
	/** dialog content modification flag */
	private boolean modified = false;
	
	public ExtractDialog()
	{
		super("Extract");
		
		// Every slot starts as an empty string so the equals calls in isContentModified never run
		// on null before the first snapshot.
		lastString[0] = "";
		lastString[1] = "";
		lastString[2] = "";
		lastString[3] = "";
		lastString[4] = "";
	}

	/** Generate the XML spec of the dialog content. */
	public Document generateQuery()
	{
		Document query = Loader.getEmptyDocument();

		Element extract_element = query.createElement("extractquery");
		query.appendChild(extract_element);

		// write out the context pattern
		if (context.getText().length() != 0)
			{
				// The context is written untrimmed and only when non-empty; with no xpath text the
				// processor's parseDOM throws, so an empty search box cannot run.
				Element ne = query.createElement("xpath");
				ne.appendChild(query.createTextNode(context.getText()));
				extract_element.appendChild(ne);
			}
		// add the result tag if needed
		if (resultCheck.isSelected() && resultField.getText().trim().length() != 0)
			extract_element.setAttribute("result", resultField.getText().trim());

		// add the source attribute if needed
		if (sourceCheck.isSelected() && sourceField.getText().trim().length() != 0)
			extract_element.setAttribute("source", sourceField.getText().trim());

		// add the path attribute if needed
		if (pathCheck.isSelected() && pathField.getText().trim().length() != 0)
			extract_element.setAttribute("path", pathField.getText().trim());

		// add the number attribute if needed
		if (numberCheck.isSelected() && numberField.getText().trim().length() != 0)
			extract_element.setAttribute("number", numberField.getText().trim());

		// set the subtree option
		extract_element.setAttribute("subtree",
									 include_subtree.isSelected() ? "y" : "n");

		// Each optional attribute is written only when its box is checked and its trimmed field is
		// non-empty, so a checked box with a blank field is dropped and setQuery on this document
		// leaves that box unchecked; subtree is always written as y or n.
		return query;
	}

	/** Sets the content of the dialog according to the given XML spec.
	 * <p>Returns an empty string. */
	public String setQuery(Document xmlQuery)
	{
		// Only the xpath child and the attributes of the document element are read.
		Element queryElement = xmlQuery.getDocumentElement();
		
		// setting the context
		LinkedList contextNodes = MainXPath.processXPath("xpath/text()", queryElement);
		// The first text node found under xpath becomes the search text; if there is none the box
		// is cleared.
		if (contextNodes.size() != 0)
			{
				context.setText(((Text)contextNodes.removeFirst()).getData());
			}
		else
			{
				context.setText("");
			}
		
		// setting result
		Attr xmlResult = queryElement.getAttributeNode("result");
		if (xmlResult != null)
			{
				// A present attribute checks its box, enables the field and shows the value, even
				// when that value is empty.
				resultCheck.setSelected(true);
				resultField.setEnabled(true);
				resultField.setText(xmlResult.getValue());
			}
		else
			{
				// An absent attribute gives the same state as resetDialog: an unchecked box and a
				// disabled field holding its default name. The source, path and number blocks
				// below follow the same pattern.
				resultCheck.setSelected(false);
				resultField.setText("result");
				resultField.setEnabled(false);
			}
		
		// setting source
		Attr xmlSource = queryElement.getAttributeNode("source");
		if (xmlSource != null)
			{
				sourceCheck.setSelected(true);
				sourceField.setEnabled(true);
				sourceField.setText(xmlSource.getValue());
			}
		else
			{
				sourceCheck.setSelected(false);
				sourceField.setText("source");
				sourceField.setEnabled(false);
			}
		
		// setting path
		Attr xmlPath = queryElement.getAttributeNode("path");
		if (xmlPath != null)
			{
				pathCheck.setSelected(true);
				pathField.setEnabled(true);
				pathField.setText(xmlPath.getValue());
			}
		else
			{
				pathCheck.setSelected(false);
				pathField.setText("path");
				pathField.setEnabled(false);
			}
		
		// setting number
		Attr xmlNumber = queryElement.getAttributeNode("number");
		if (xmlNumber != null)
			{
				numberCheck.setSelected(true);
				numberField.setEnabled(true);
				numberField.setText(xmlNumber.getValue());
			}
		else
			{
				numberCheck.setSelected(false);
				numberField.setText("number");
				numberField.setEnabled(false);
			}
		
		// setting the subtree option
		include_subtree.setSelected(queryElement.getAttribute("subtree").equals("y"));
		
		// The loaded values become the new baseline, so a freshly loaded query does not count as
		// modified.
		setContentModified(false);
		
		return "";
	}

	/** Resets the content of the dialog. */
	public void resetDialog()
	{
		context.setText("");
		resultCheck.setSelected(false);
		sourceCheck.setSelected(false);
		pathCheck.setSelected(false);
		numberCheck.setSelected(false);
		// Subtree is checked on reset, as it is when initSpecificPanel first builds it.
		include_subtree.setSelected(true);
		
		resultField.setText("result");
		resultField.setEnabled(false);
		
		numberField.setText("number");
		numberField.setEnabled(false);
		
		pathField.setText("path");
		pathField.setEnabled(false);
		
		sourceField.setText("source");
		sourceField.setEnabled(false);
		
		setContentModified(false);
	}

	/** Checks if the content of the dialog has been modified. */
	public boolean isContentModified()
	{
		// Checkbox states are not in the snapshot; they count only through the flag that
		// eventPerformed sets. Example: typing "x" into the result field and deleting it again
		// makes the texts equal, so this returns false if no box was clicked.
		return modified ||
			!lastString[0].equals(context.getText()) ||
			!lastString[1].equals(resultField.getText()) ||
			!lastString[2].equals(sourceField.getText()) ||
			!lastString[3].equals(pathField.getText()) ||
			!lastString[4].equals(numberField.getText());
	}

	/** If set to <CODE>false</CODE> the new (un)modified state of the
	 * content is taken. */
	public void setContentModified(boolean val)
	{
		// Passing true only raises the flag; passing false clears it and also retakes the text
		// snapshot, which marks the current content as the unmodified state.
		modified = val;
		if (!val)
			{
				lastString[0] = context.getText();
				lastString[1] = resultField.getText();
				lastString[2] = sourceField.getText();
				lastString[3] = pathField.getText();
				lastString[4] = numberField.getText();
			}
	}

	/** @return the String that should appear on the approve button. */
	public String getApproveButtonText()
	{
		return "Extract";
	}

	/**
	 * Return the panel containing the tool specific interface.
	 */
	public JPanel initSpecificPanel() {
		// All fields are created here, so generateQuery, setQuery, resetDialog and the modified
		// checks need this to have run first.
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		JPanel panel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel1.setBorder(BorderFactory.createTitledBorder("Search"));

		context = new ClarkComboBox();
		context.setPreferredSize(new Dimension(250,22));

		panel1.add(context);

		include_subtree = new JCheckBox("Include subtree",true);
		include_subtree.addActionListener(this);
		include_subtree.setActionCommand("include_subtree");
		panel1.add(include_subtree);

		panel.add(panel1);
	
		//options panel
		JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel2.setBorder(BorderFactory.createTitledBorder("Options"));

		// Four rows of checkbox and field pairs; each checkbox's action command names the option
		// whose field eventPerformed enables or disables.
		JPanel panel4 = new JPanel(new GridLayout(4,2));
		resultCheck = new JCheckBox("Create result tag?", false);
		resultCheck.addActionListener(this);
		resultCheck.setActionCommand("result");
		panel4.add(resultCheck);

		// A field's default text is the name used when its box is checked without editing the
		// field.
		resultField = new ClarkTextField("result");
		resultField.setEnabled(false);
		panel4.add(resultField);

		sourceCheck =  new JCheckBox("Create source attribute?", false);
		sourceCheck.addActionListener(this);
		sourceCheck.setActionCommand("source");
		panel4.add(sourceCheck);

		sourceField = new ClarkTextField("source");
		sourceField.setEnabled(false);
		panel4.add(sourceField);

		pathCheck = new JCheckBox("Create path attribute?",false);
		pathCheck.addActionListener(this);
		pathCheck.setActionCommand("path");
		panel4.add(pathCheck);

		pathField = new ClarkTextField("path");
		pathField.setEnabled(false);
		panel4.add(pathField);

		numberCheck = new JCheckBox("Create number attribute?", false);
		numberCheck.addActionListener(this);
		numberCheck.setActionCommand("number");
		panel4.add(numberCheck);

		numberField = new ClarkTextField("number");
		numberField.setEnabled(false);
		panel4.add(numberField);
		
		panel2.add(panel4);
		panel.add(panel2);
		
		// Takes the baseline snapshot of the freshly built widgets.
		setContentModified(false);
		return panel;
	}
	
	/**
	 * Any checkbox click marks the dialog modified, because checkbox states are not part of the
	 * text snapshot. The four option boxes also enable or disable their field to match their new
	 * state. Other commands are ignored.
	 */
	public void eventPerformed(ActionEvent ae) {
		if (ae.getActionCommand().equals("source")) {
			modified = true;
			sourceField.setEnabled(sourceCheck.isSelected());
		} else if (ae.getActionCommand().equals("number")) {
			modified = true;
			numberField.setEnabled(numberCheck.isSelected());
		} else if (ae.getActionCommand().equals("path")) {
			modified = true;
			pathField.setEnabled(pathCheck.isSelected());
		} else if (ae.getActionCommand().equals("result")) {
			modified = true;
			resultField.setEnabled(resultCheck.isSelected());
		} else if (ae.getActionCommand().equals("include_subtree")) {
			modified = true;
		}
	}

	/** Return the EXTRACT id as the ID of the tool. */
	public int getToolID()
	{
		return MDefs.DIALOG_EXTRACT;
	}
}

/* ExtractDialog.java ends here */
