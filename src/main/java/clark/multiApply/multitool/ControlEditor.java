package clark.multiApply.multitool;

import clark.common.ClarkComboBox;
import clark.editor.ClarkEditor;
import clark.internalFiles.DocPanel;
import clark.multiApply.multiToolEx.ControlEx;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/** Dialog for control operator editor. **/
public class ControlEditor extends JDialog implements ActionListener {

	/** Control types as stand-alone GUI elements. **/
	private JComboBox typeChooser;

	/** XPath as stand-alone GUI elements. **/
	private ClarkComboBox xpath;

	/** Target label as stand-alone GUI elements. **/

	private JComboBox targetChooser;

	/** Dialog status. **/
	boolean cancelled = false;

	/** OK button, disabled while no control type is selected. **/
	private JButton okBut;

	private boolean multiQueryExKind = false;

	/**
	 * Only created in multi-query mode and null otherwise, so every use must be guarded by
	 * multiQueryExKind.
	 */
	private DocPanel docPanel;

	/**
	 * If dialog status was set to OK, prepares control for return.
	 *
	 * @return given Control if dialog status was set to OK, null otherwise.
	 */

	public Control getControl() {
		if (cancelled)
			return null;
		else {
			// The control type is the combo box index, so the order of addItem calls fixes the
			// stored type codes.
			if (multiQueryExKind)
				return new ControlEx((short) typeChooser.getSelectedIndex(),
						xpath.getText(),
						(String) targetChooser.getSelectedItem(),
						docPanel.useWhat());

			else
				return new Control((short) typeChooser.getSelectedIndex(),
						xpath.getText(),
						(String) targetChooser.getSelectedItem());
		}
	}

	/** Constructor. */
	public ControlEditor(JDialog parent, Control old, Vector l, boolean multi) {
		super(parent, "Control Operator Editor", true);

		if (multi) {
			multiQueryExKind = true;
			if (old == null) {
				// A new control starts at type 0, the placeholder, with no XPath, target or
				// documents.
				old = new ControlEx((short) 0, "", "", new LinkedList());
			}
		} else {
			if (old == null)
				old = new Control((short) 0, "", "");
		}

		if (multiQueryExKind) {
			// The common components must exist first, because the extra types are appended after
			// the six common ones and so get indexes 6 to 8.
			addExComponent(addCommonComponent(l), parent, old);
		} else
			addCommonComponent(l);

		// This must follow the extra items, or setSelectedIndex with a multi-query type from 6 to
		// 8 would be out of range.
		setCommonControlField(old);

		updateRestriction();

		// Closing the window counts as Cancel, so getControl returns null.
		addWindowListener(new WindowAdapter() { // to enable solid Cancel with
			// window closing button

			public void windowClosing(WindowEvent ev) {
				cancelled = true;
			}

		});

	}

	/**
	 * For DELETE disables the target, enables XPath only for IF and IF NOT and
	 * enables OK once a type is selected. In multi-query mode hides the choice
	 * of insertion documents for IF CHANGED, IF NOT CHANGED, GOTO and IF APPLIED.
	 */

	private void updateRestriction() {
		int selectedType =typeChooser.getSelectedIndex();

		// Index 6 is DELETE, which only exists in multi-query mode and takes no target.
		if (selectedType == 6) {
			targetChooser.setSelectedItem("");
			targetChooser.setEnabled(false);
		} else {
			targetChooser.setEnabled(true);
		}

		if (multiQueryExKind) {
			// These are GOTO, IF APPLIED, IF CHANGED and IF NOT CHANGED, which take no insertion
			// documents.
			if (selectedType == 5 || selectedType == 8 ||
					selectedType == 3||selectedType == 4) {
				docPanel.setVisible(false);
			} else {
				docPanel.setVisible(true);
			}
			// Hiding or showing the document panel changes the preferred size.
			pack();
		}


		int ci = typeChooser.getSelectedIndex();

		xpath.setEnabled(ci == 1 || ci == 2);//if and If Not
		// Index 0 is the placeholder, so OK stays disabled until a real type is chosen.
		okBut.setEnabled(ci > 0);
	}

	/** Assigns initial values inside the dialog. */

	private void setCommonControlField(Control ctrl) {
		typeChooser.setSelectedIndex(ctrl.type);
		targetChooser.setSelectedItem(ctrl.target);
		xpath.setText(ctrl.xpath);
		okBut.setEnabled(ctrl.type > 0);

	}

	private void addExComponent(JPanel root, JDialog parent, Control old) {
		// In multi-query mode the parent must be a MultiQueryManager and a given old control must
		// be a ControlEx, or these casts fail.
		docPanel = new DocPanel(this,
				((MultiQueryManager) parent).getAllOutPutFiles(),
				((ControlEx) old).getDocuments());

		root.add(docPanel, BorderLayout.CENTER);

		typeChooser.addItem("DELETE");
		typeChooser.addItem("EXIST");
		typeChooser.addItem("IF APPLIED");
		pack();

	}

	/** Adds all necessary GUI components. */
	private JPanel addCommonComponent(Vector l) {
		JPanel root = new JPanel(new GridLayout(3, 1, 0, 0));
		root.setBorder(BorderFactory.createTitledBorder("Control Properties"));

		JPanel pa = new JPanel(new FlowLayout(FlowLayout.LEFT));

		pa.add(new JLabel(" Type: "));
		typeChooser = new JComboBox();
		typeChooser.addItem("-select type-");
		typeChooser.addItem("IF");
		typeChooser.addItem("IF NOT");
		typeChooser.addItem("IF CHANGED");
		typeChooser.addItem("IF NOT CHANGED");
		typeChooser.addItem("GOTO");
		typeChooser.addActionListener(this);
		pa.add(typeChooser);
		root.add(pa);

		JPanel pb = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pb.add(new JLabel(" XPath: "));
		xpath = new ClarkComboBox("", 30);
		xpath.setPreferredSize(new Dimension(400,20));
		xpath.setListData(ClarkEditor.SYSINFO.getXPathHistory());
		pb.add(xpath);
		root.add(pb);

		JPanel pc = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pc.add(new JLabel(" Target: "));
		targetChooser = new JComboBox();
		// The empty entry means no target. "<break>" is always offered as the last label.
		targetChooser.addItem("");
		for (int n = 0; n < l.size(); n++)
			targetChooser.addItem(l.get(n));
		targetChooser.addItem("<break>");
		// Editable so a label not in the list can be typed.
		targetChooser.setEditable(true);
		pc.add(targetChooser);
		root.add(pc);

		JPanel tot = new JPanel(new BorderLayout());
		tot.add(root, BorderLayout.NORTH);

		JPanel pd = new JPanel();
		okBut = new JButton("OK");
		okBut.addActionListener(this);
		pd.add(okBut);

		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		pd.add(cancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(tot, BorderLayout.CENTER);
		getContentPane().add(pd, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(getOwner());

		// Returns the outer panel, so the document panel can go in its centre below the properties
		// at the top.
		return tot;
	}

	/**
	 * Checks the compliance of the chosen control type with given XPATH.<br/>
	 * For IF and IF NOT XPATH must be non-empty and compilable for given
	 * processor.<br/>
	 *
	 * @return true, if given fields may be stored; false otherwise.
	 */

	private boolean validateData() {

		int controlType = typeChooser.getSelectedIndex();

		// insertion documents in multi-query mode
		if (multiQueryExKind && !validateExData())
			return false;

		if (controlType == 1 || controlType == 2) { // IF || IF NOT

			String p = xpath.getText();
			if (p.trim().length() == 0) {
				JOptionPane.showMessageDialog(this,
						"No conditional XPath defined!", "No XPath",
						JOptionPane.ERROR_MESSAGE);
				return false;
			} else {
				try {
					MainXPath.compile(p);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(this,
							"Error in compiling xpath:\n" + ex.getMessage(),
							"Invalid XPath", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
		}

		// DELETE needs no target
		if (controlType == 6)
			return true;
		if (targetChooser.getSelectedItem().toString().trim().length() == 0) {
			JOptionPane.showMessageDialog(this,
					"No target label selected !\nPlease, assign one in order to continue.",
					"Warning : No Target", JOptionPane.WARNING_MESSAGE);
			return false;
		}

		return true;
	}

	/**
	 * Makes sure, that there is an insertion document, when IF, IF NOT,
	 * DELETE or EXIST data is stored.
	 *
	 * @return true,if data may optionally be stored; false otherwise.
	 */

	private boolean validateExData() {
		int controlType = typeChooser.getSelectedIndex();

		// IF, IF NOT, DELETE and EXIST need at least one insertion document.
		if (controlType == 2 || controlType == 1 || controlType == 6
				|| 7 == controlType) {
			if (docPanel.useWhat().size() == 0) {
				JOptionPane.showMessageDialog(this, "No insert documents",
						"No Documents", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}

	/**
	 * Reacts to "OK", "Cancel" and a changes in types field.
	 *
	 * @param ev action event
	 */
	public void actionPerformed(ActionEvent ev) {
		if (ev.getActionCommand().equals("comboBoxChanged")) {
			if (ev.getSource() == typeChooser)
				updateRestriction();
		} else if (ev.getActionCommand().equals("Cancel")) {
			cancelled = true;
			this.dispose();
		} else if (ev.getActionCommand().equals("OK")) {
			// Invalid data leaves the dialog open with cancelled still false.
			if (!validateData())
				return;
			else {
				this.dispose();
			}

		}
	}

}
