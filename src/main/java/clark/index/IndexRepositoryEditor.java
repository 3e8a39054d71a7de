/*
 * A modal dialog that collects the settings of an index repository: a name, a target XPath, an
 * optional keys XPath, an optional tokenizer with chosen categories, and a normalize flag. The
 * caller constructs it, may prefill it with setData, then calls showDialog, which blocks until
 * Done or Cancel disposes the dialog and reports whether the input was accepted. The getters then
 * read the widgets. The tokenizer combo and the Customize button both rewrite the shared cats set,
 * and checkInput must pass before Done is accepted.
 */
package clark.index;

import clark.common.ClarkComboBox;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.extract.ColumnTableManager;
import clark.statistics.TokenizerFilterDialog;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Dialog for editing a <code>IndexRepository</code>..
 * 
 */
public class IndexRepositoryEditor extends JDialog implements ActionListener {

  // -----------------------------------------------------------------------
  // Fields
  // -----------------------------------------------------------------------

  /** Name field */
  private ClarkTextField nameField;

  /** XPath expression for target nodes */
  private ClarkComboBox xpathField;

  /** XPath expression for keys */
  private ClarkComboBox keysField;

  /** Tokenizer selector */
  private JComboBox tokenizerSel;

  /** Checkbox for <code>Normalize Text</code> attribute */
  private JCheckBox useNorm;

  /** Categories selected for tokenizers */
  private JList catsList;

  /** Tokenizer customization button */
  private JButton customBut;

  /** Saves the categories selected */
  private HashSet cats;

  /** Flags if data must be saved */
  private boolean mustSave = false;

  // -----------------------------------------------------------------------
  // Constructors
  // -----------------------------------------------------------------------

  /** Creates an instance of <code>IndexRepositoryEditor</code> */
  public IndexRepositoryEditor(JDialog master) {
    // Passing true makes the dialog modal, so setVisible in showDialog blocks until
    // actionPerformed calls dispose.
    super(master, "Repository Editing", true);
    initGUI();
    // initGUI registers the combo listener only after adding every item, so no selection event can
    // reach actionPerformed before cats exists.
    cats = new HashSet();
    pack();
    setLocationRelativeTo(master);
  }

  // -----------------------------------------------------------------------
  // Methods
  // -----------------------------------------------------------------------

  /** Sets the data to be edited */
  public void setData(String repName, String xpath, String keys,
          String tokenizer, HashSet categories, boolean normalized) {
    nameField.setText(repName);
    xpathField.setText(xpath);
    // A null keys argument leaves keysField as it was built in initGUI.
    if (keys != null) keysField.setText(keys);
    if (tokenizer != null) {
      // Categories are added to cats without clearing it first, and they must be non-null whenever
      // a tokenizer is given.
      cats.addAll(categories);
      tokenizerSel.setEnabled(false);
      // The listener is detached so setSelectedItem does not run the comboBoxChanged branch, which
      // would replace the given categories with the tokenizer's full list.
      tokenizerSel.removeActionListener(this);
      tokenizerSel.setSelectedItem(tokenizer);
      tokenizerSel.addActionListener(this);
      tokenizerSel.setEnabled(true);
      catsList.setListData(new Vector(categories));
      customBut.setEnabled(true);
      useNorm.setEnabled(true);
    } else {
      // Without a tokenizer the combo keeps its current item, which is the placeholder at index 0
      // on a fresh dialog.
      customBut.setEnabled(false);
      useNorm.setEnabled(false);
    }
    // The normalize flag is applied even when the checkbox is disabled, so isNormalizing can
    // return true with no tokenizer.
    useNorm.setSelected(normalized);
  }

  /** Inits the GUI */
  private void initGUI() {
    getContentPane().setLayout(new BorderLayout());
    JPanel north = new JPanel(new GridLayout(3, 1, 0, 0));
    JPanel p;

    p = new JPanel(new FlowLayout(FlowLayout.LEFT));
    p.setBounds(0, 0, 0, 0);
    p.add(new JLabel("Name :     "));
    nameField =  new ClarkTextField(30);
    nameField.setPreferredSize(new Dimension(350, 19));
    p.add(nameField);
    north.add(p);

    p = new JPanel(new FlowLayout(FlowLayout.LEFT));
    p.setBounds(0, 0, 0, 0);
    p.add(new JLabel("Targets : "));
    xpathField = new ClarkComboBox(30);
    xpathField.setPreferredSize(new Dimension(350, 20));
    p.add(xpathField);
    north.add(p);

    p = new JPanel(new FlowLayout(FlowLayout.LEFT));
    p.setBounds(0, 0, 0, 0);
    p.add(new JLabel("Keys :      "));
    keysField = new ClarkComboBox("self::*");
    keysField.setPreferredSize(new Dimension(350, 20));
    p.add(keysField);
    north.add(p);

    getContentPane().add(north, BorderLayout.NORTH);

    JPanel west = new JPanel(new GridLayout(3, 1, 5, 5));
    west.add(new JLabel("Tokenizer:"));
    tokenizerSel = new JComboBox();
    // Index 0 is a placeholder; getTokenizer, getCats, checkInput and actionPerformed all treat
    // index 0 as no tokenizer.
    tokenizerSel.addItem("[NoTokenizer]");
    for(Enumeration e = ClarkEditor.MEMORY.getTokenizersNames();
        e.hasMoreElements();)
      tokenizerSel.addItem(e.nextElement());
    tokenizerSel.addActionListener(this);
    west.add(tokenizerSel);
    useNorm = new JCheckBox("Normalize", false);
    useNorm.setEnabled(false);
    west.add(useNorm);
    JPanel pp = new JPanel();
    pp.add(west);
    getContentPane().add(pp, BorderLayout.CENTER);

    JPanel east = new JPanel(new BorderLayout());
    catsList = new JList();
    JScrollPane sp = new JScrollPane(catsList);
    sp.setPreferredSize(new Dimension(100, 60));
    east.add(sp, BorderLayout.CENTER);
    customBut = new JButton("Customize");
    // A button's action command defaults to its label, which is what actionPerformed matches:
    // "Customize", "Done" and "Cancel".
    customBut.addActionListener(this);
    customBut.setEnabled(false);
    east.add(customBut, BorderLayout.NORTH);
    getContentPane().add(east, BorderLayout.EAST);

    JPanel south = new JPanel();
    JButton b = new JButton("Done");
    b.addActionListener(this);
    south.add(b);
    b = new JButton("Cancel");
    b.addActionListener(this);
    south.add(b);
    getContentPane().add(south, BorderLayout.SOUTH);
  }

  /** Shows the dialog */
  public boolean showDialog() {
    setVisible(true);
    // mustSave becomes true only when Done passes checkInput; closing the window another way
    // leaves it as it was.
    return mustSave;
  }

  /** Called when an action event occurs. */
  public void actionPerformed(ActionEvent e) {
    // JComboBox sends "comboBoxChanged" as its default action command when the selection changes.
    if(e.getActionCommand().equals("comboBoxChanged")) { // tokenizerSel
      if(tokenizerSel.getSelectedIndex() == 0) {
        catsList.setListData(new Vector());
        customBut.setEnabled(false);
        useNorm.setEnabled(false);
      } else {
        // Any name listed in the combo must resolve to a tokenizer here, or getCats is called on
        // null.
        LinkedList tcats = ClarkEditor.MEMORY.
          getTokenizer((String)tokenizerSel.getSelectedItem()).getCats();
        catsList.setListData(tcats.toArray());
        // Choosing a tokenizer resets the selection to all of its categories, discarding any
        // earlier customization.
        cats.clear();
        cats.addAll(tcats);
        customBut.setEnabled(true);
        useNorm.setEnabled(true);
      }
      return;
    }
    if(e.getActionCommand().equals("Customize")) { // customBut
      String tokenizer = (String)tokenizerSel.getSelectedItem();
      Vector allcats = new Vector(ClarkEditor.MEMORY.
        getTokenizer(tokenizer).getCats());
      Vector what = new Vector();
      for (int k = 0; k < allcats.size(); k++)
        what.add(new Boolean(cats.size() == 0 || cats.contains(allcats.get(k))));
      ColumnTableManager m = new ColumnTableManager(allcats,
              "Tokenizer category", true);
      m.setUseit(what);
      TokenizerFilterDialog tfd = new TokenizerFilterDialog(m, this);
      // cats and the list are replaced with m.useWhat() only when the dialog reports an update, so
      // cancelling there keeps the old selection.
      if(tfd.needUpdate()) {
        LinkedList ucats = m.useWhat();
        cats.clear();
        cats.addAll(ucats);
        catsList.setListData(new Vector(ucats));
      }
      return;
    }
    if(e.getActionCommand().equals("Cancel")) {
      mustSave = false;
      dispose();
      return;
    }
    if(e.getActionCommand().equals("Done")) {
      // Any failure message from checkInput is shown and the dialog stays open with mustSave
      // unchanged.
      try { checkInput();
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(this, ex.getMessage(),
                                      "Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
      mustSave = true;
      dispose();
      return;
    }
  }

  // -----------------------------------------------------------------------
  // Getters
  // -----------------------------------------------------------------------

  /** Gets the repository name */
  public String getName() { return nameField.getText(); }

  /** Gets the XPath expression for target nodes */
  public String getTargetExpr() { return xpathField.getText(); }

  /** Gets the XPath expression for keys */
  public String getKeysExpr() { return keysField.getText(); }

  /** Gets the selected tokenizer */
  public String getTokenizer() {
    // Returns null for the placeholder so callers can tell that no tokenizer is used.
    if(tokenizerSel.getSelectedIndex() == 0) return null;
    return (String) tokenizerSel.getSelectedItem();
  }

  /** Does the tokenizer normalize? */
  public boolean isNormalizing() {
    return useNorm.isSelected();
  }

  /** Gets the selected categories */
  public HashSet getCats() {
    // Returns the live cats set, not a copy, or null when no tokenizer is chosen.
    if(tokenizerSel.getSelectedIndex() == 0) return null;
    return cats;
  }

  // -----------------------------------------------------------------------
  // Checks
  // -----------------------------------------------------------------------

  /** Checks the input values */
  private void checkInput() throws Exception {
    // A name made only of spaces counts as empty and is rejected.
    if(nameField.getText().trim().length() == 0)
      throw new Exception("No repository name specified!");
    if(xpathField.getText().trim().length() == 0)
      throw new Exception("No target XPath expression specified!");
    try {
      // The expression is compiled trimmed, while getTargetExpr returns the untrimmed text.
      clark.xpath.GeneralNode m = MainXPath.compile(xpathField.getText().trim());
      // This exception is caught just below and rewrapped, so the user sees "Error in XPath target
      // expression:" followed by "Node-list result expected!".
      if(!m.checkNodeListResult()) throw new Exception(
        "Node-list result expected!");
    } catch(Exception e) {
      throw new Exception("Error in XPath target expression:\n" +
                          e.getMessage());
    }
    // A blank keys expression is allowed and skipped; only non-blank text must compile.
    if(keysField.getText().trim().length() > 0)
    try { MainXPath.compile(keysField.getText().trim());
    } catch(Exception e) {
      throw new Exception("Error in XPath keys expression:\n" +
                          e.getMessage());
    }
    // A real tokenizer with no categories is rejected, for example after every category was
    // unchecked in the Customize dialog.
    if(tokenizerSel.getSelectedIndex() > 0 && cats.size() == 0)
      throw new Exception("No categories selected for tokenizer '" +
                          tokenizerSel.getSelectedItem() + "'!");
  }

}
