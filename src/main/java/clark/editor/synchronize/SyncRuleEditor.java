/*
 * Shows a modal dialog for creating or editing a SyncRule, prefilled from an existing rule when
 * one is given. OK trims and checks the three fields, then either hands back the old rule
 * unchanged or builds a new one under the given name. Cancel closes the dialog without a result.
 * Choose fills the reference field from a document picker. Callers read getResultRule after the
 * dialog closes.
 */
package clark.editor.synchronize;

import clark.editor.ClarkTextField;
import clark.internalFiles.DocumentUtils;
import clark.internalFiles.FileManagerDialog;
import clark.multiApply.MDefs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SyncRuleEditor extends JDialog implements ActionListener
{
	private ClarkTextField restrField;
	private ClarkTextField patternField;
	private ClarkTextField refCorpusAndDocField;
	/**
	 * Rule being edited, or null when creating one; its values prefill the fields.
	 */
	private SyncRule oldRule = null;
	private String ruleName = null;
	/**
	 * Stays null unless OK succeeds, so a null result means the user cancelled or closed the
	 * dialog.
	 */
	private SyncRule resultRule = null;
	
	public SyncRuleEditor(JDialog owner, String newRuleName)
	{
		this(owner, null, newRuleName);
	}
	
	public SyncRuleEditor(JDialog owner, SyncRule oldRule, String newRuleName)
	{
		// The dialog is modal, so setVisible blocks the caller until dispose is called.
		super(owner, "Sync Rule Editor - " + newRuleName, true);
		this.oldRule = oldRule;
		this.ruleName = newRuleName;
		getContentPane().setLayout(new BorderLayout());
		JPanel p = new JPanel(new GridLayout(5,1, 0, 0));
		p.add(new JLabel(" Restriction (XPath) : "));
		restrField = new ClarkTextField(30);
		restrField.enableXPathAware(true);
		if ( oldRule != null ) restrField.setText(oldRule.getRestriction());
		p.add ( restrField );
		p.add(new JLabel(" Pattern : "));
		patternField = new ClarkTextField(45);
		patternField.enableXPathAware(true);
		if ( oldRule != null ) patternField.setText(oldRule.getPattern());
		p.add ( patternField );
		JPanel refP = new JPanel(new FlowLayout(FlowLayout.LEFT));
		refP.add(new JLabel(" Ref Document : "));
		refCorpusAndDocField = new ClarkTextField(25);
		if ( oldRule != null ) refCorpusAndDocField.setText(oldRule.getCorpusAndRefDoc());
		refP.add ( refCorpusAndDocField );
		JButton b = new JButton("Choose");
		b.addActionListener(this);
		refP.add( b );
		p.add ( refP );
		
		JPanel buttonPanel = new JPanel();
		JButton ok = new JButton("OK");
		ok.addActionListener(this);
		buttonPanel.add(ok);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		buttonPanel.add(cancel);

		getContentPane().add(p, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		pack();
		setSize(400, getHeight());
		setLocationRelativeTo(getOwner());
	}

	public SyncRule getResultRule()
	{
		return resultRule;
	}

	public void actionPerformed(ActionEvent ae)
	{
		// The commands compared here are the button labels, since no explicit action command is
		// set.
		if ( ae.getActionCommand().equals("OK") )
		{
			String pattern = patternField.getText().trim();
			String restrict = restrField.getText().trim();
			String corpusAndRefDoc = refCorpusAndDocField.getText().trim();
			// Checks stop at the first empty field and keep the dialog open.
			if ( pattern.length() == 0 ) { showError("No pattern defined !"); return; }
			if ( restrict.length() == 0 ) { showError("No XPath restriction defined !"); return; }
			if ( corpusAndRefDoc.length() == 0 ) { showError("No reference document defined !"); return; }
			// When nothing changed, the same SyncRule instance is returned instead of a recompiled
			// copy.
			if( ( oldRule!= null ) &&
		 		oldRule.getPattern().equals(pattern) &&
				oldRule.getRestriction().equals(restrict) &&
				oldRule.getCorpusAndRefDoc().equals( corpusAndRefDoc ) )
			{
				resultRule = oldRule;
			}
			else
			{
				try
				{
					// A bad restriction or pattern throws here; the message is shown and the
					// dialog stays open for correction.
					resultRule = new SyncRule(ruleName, pattern, restrict, corpusAndRefDoc);
				}
				catch( Exception e )
				{
					showError(e.getMessage());
					return;
				}
			}
			dispose();
		}
		else
		if ( ae.getActionCommand().equals("Cancel") )
		{
			dispose();
		}
		else
		if ( ae.getActionCommand().equals("Choose") )
		{
			// Opens the document picker, which is assumed to block until a choice is made.
			FileManagerDialog fd = new FileManagerDialog(DocumentUtils.SELECT_DIALOG, MDefs.DIALOG_DOCUMENT_MANAGER);
			fd.setVisible(true);
			String[] selectedCorpuses = fd.getChosenCorpuses();
			String[] selectedDocs = fd.getChosenDocs();
			// A null document list means nothing was chosen; otherwise only the first corpus and
			// document are used, joined into the single string form SyncRule expects.
			if ( selectedDocs == null ) return;
			String s = DocumentUtils.unifyCorpusAndDoc(selectedCorpuses[0], selectedDocs[0]);
			refCorpusAndDocField.setText(s);
		}
	}
	
	private void showError(String errorMsg)
	{
		JOptionPane.showMessageDialog( this, errorMsg, "Error !", JOptionPane.ERROR_MESSAGE );
	}

}
