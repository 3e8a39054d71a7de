/*
 * A modal dialog for editing named graphical tree layouts, each holding a table of rules, a table
 * of links and an XPath roots definition. The constructor reads the layouts from "graphlay.mem"
 * into allLayouts and fills the chooser. Choosing an entry rebuilds both table models from that
 * layout and puts its roots definition into the text field. Rule and link changes go through
 * separate editor dialogs and set the modified flag. Typed roots text is stored only if it
 * compiles as XPath, checked on layout switch and on OK; OK then rewrites the file if anything
 * changed, while Cancel closes without writing.
 */
package clark.svg.defs;

import clark.common.ClarkComboBox;
import clark.common.ClarkDialog;
import clark.editor.ClarkEditor;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.svg.layout.LayoutLinkRec;
import clark.svg.layout.LayoutRec;
import clark.svg.layout.SVGLayoutManager;
import clark.svg.shapes.SVGShape;
import clark.svg.shapes.SVGText;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class SVGLayoutsDialog extends JDialog implements ActionListener {

  /**
   * The rules and links of the selected layout; showLayout installs fresh models on both every
   * time the chooser changes.
   */
  private JTable table, linksTable;

  private JLabel preview;

  private JComboBox layoutChooser;

  /**
   * SVGLayoutManager objects kept in the same order as the chooser items, so a chooser index is
   * also an index here; New Layout and Remove Layout change both together.
   */
  private Vector allLayouts;

  /**
   * selectedLayout is the layout whose roots definition is in rootsField, or -1 before the first
   * selection and after a removal, which makes the next chooser event skip checkRootsDef. showRow
   * is the rule row drawn in the preview, -1 for none.
   */
  private int selectedLayout, showRow = -1;

  /**
   * Set by every accepted edit, including a changed roots definition; OK rewrites the layouts file
   * only when it is true.
   */
  private boolean modified = false;

  private ClarkComboBox rootsField;

  /**
   * Static, so it is shared by every dialog instance and loadGraphEnv does its work at most once.
   */
  private static boolean isGraphEnvLoaded = false;

  public SVGLayoutsDialog() {
    super(ClarkEditor.clarkFrame, "Graphical Tree Layouts", true);
    allLayouts = new Vector();
    loadLayouts(allLayouts);
    JPanel root = new JPanel();
    root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
    JPanel cPanel = new JPanel();
    cPanel.setBorder(BorderFactory.createTitledBorder("Layouts"));
    cPanel.add(new JLabel("Available Layouts : "));
    layoutChooser = new JComboBox();
    layoutChooser.setPreferredSize(new Dimension(270, 25));
    for (int i = 0; i < allLayouts.size(); i++) layoutChooser
        .addItem(((SVGLayoutManager) allLayouts.get(i)).name);
    layoutChooser.addActionListener(this);
    cPanel.add(layoutChooser);
    root.add(cPanel);
    JPanel cPanel2 = new JPanel(new BorderLayout());
    cPanel2.setBorder(BorderFactory.createTitledBorder("Rules"));
    table = new JTable();
    table.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // Only left-button presses change the preview; rowAtPoint gives -1 below the last row,
        // which clears the preview.
        if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) updatePreview(((JTable) e
            .getComponent()).rowAtPoint(e.getPoint()));
      }
    });
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    cPanel2.add(new JScrollPane(table), BorderLayout.CENTER);
    JPanel cPanel2B = new JPanel(new GridLayout(3, 1, 3, 3));
    JButton b = new JButton("New Rule");
    b.addActionListener(this);
    cPanel2B.add(b);
    b = new JButton("Edit Rule");
    b.addActionListener(this);
    cPanel2B.add(b);
    b = new JButton("Remove Rule");
    b.addActionListener(this);
    cPanel2B.add(b);
    JPanel jp = new JPanel();
    jp.add(cPanel2B);
    cPanel2.add(jp, BorderLayout.EAST);
    root.add(cPanel2, BorderLayout.CENTER);
    JPanel cPanel3 = new JPanel(new BorderLayout());
    cPanel3.setBorder(BorderFactory.createTitledBorder("Links"));
    linksTable = new JTable();
    cPanel3.add(new JScrollPane(linksTable), BorderLayout.CENTER);
    JPanel cPanel3B = new JPanel(new GridLayout(3, 1, 3, 3));
    b = new JButton("New Link");
    b.addActionListener(this);
    cPanel3B.add(b);
    b = new JButton("Edit Link");
    b.addActionListener(this);
    cPanel3B.add(b);
    b = new JButton("Remove Link");
    b.addActionListener(this);
    cPanel3B.add(b);
    jp = new JPanel();
    jp.add(cPanel3B);
    cPanel3.add(jp, BorderLayout.EAST);
    root.add(cPanel3);
    JPanel cPanel4 = new JPanel(new BorderLayout());
    JPanel cPanel4C = new JPanel(new FlowLayout(FlowLayout.LEFT));
    cPanel4C.setBorder(BorderFactory.createTitledBorder("Structure roots definition"));
    cPanel4C.add(new JLabel("XPath:"));
    rootsField = new ClarkComboBox();
    rootsField.setPreferredSize(new Dimension(300, 23));
    cPanel4C.add(rootsField);
    cPanel4.add(cPanel4C, BorderLayout.CENTER);
    JPanel cPanel4E = new JPanel();
    cPanel4E.setBorder(BorderFactory.createTitledBorder("Preview"));
    // Paints the label normally, then draws the sample shape for showRow on top of it.
    preview = new JLabel() {
      public void paint(Graphics g) {
        super.paint(g);
        constructShape((Graphics2D) g);
      }
    };
    preview.setPreferredSize(new Dimension(70, 40));
    cPanel4E.add(preview);
    cPanel4.add(cPanel4E, BorderLayout.EAST);
    root.add(cPanel4);
    JPanel cPanel5 = new JPanel();
    b = new JButton("New Layout");
    b.addActionListener(this);
    cPanel5.add(b);
    b = new JButton("Remove Layout");
    b.addActionListener(this);
    cPanel5.add(b);
    cPanel5.add(new JLabel("   "));
    b = new JButton("Options");
    b.addActionListener(this);
    cPanel5.add(b);
    cPanel5.add(new JLabel("   "));
    b = new JButton("OK");
    b.addActionListener(this);
    cPanel5.add(b);
    b = new JButton("Cancel");
    b.addActionListener(this);
    cPanel5.add(b);
    root.add(cPanel5, BorderLayout.SOUTH);
    // Starting from -1 means the chooser event for index 0 differs from selectedLayout, skips the
    // roots check and fills the tables from the first layout. Index 0 always exists because
    // loadLayouts leaves at least the default layout in the vector.
    selectedLayout = -1;
    layoutChooser.setSelectedIndex(0);
    getContentPane().add(root);
    pack();
    setSize(600, 500);
    setLocationRelativeTo(getOwner());
  }

  /**
   * A missing or unreadable file leaves only the default layout. Children that fail to build into
   * a layout are dropped silently. The default is inserted at index 0 only when the file lacks it;
   * for example a file holding "A" and "B" yields [Default Graphical Layout, A, B].
   */
  private static void loadLayouts(Vector vec) {
    Document doc = null;
    try {
      doc = Loader.loadDocumentAux("graphlay.mem", null, DefaultFileFilter.UTF_16BE, true);
    } catch (Exception exc) {
    }
    if (doc == null) {
      resetLayouts(vec);
      return;
    }
    NodeList nl = doc.getDocumentElement().getChildNodes();
    boolean hasDefault = false;
    for (int i = 0; i < nl.getLength(); i++) {
      // only "svglayout" element nodes (type 1) are read
      if ((nl.item(i).getNodeType() != Node.ELEMENT_NODE)
          || !nl.item(i).getNodeName().equals("svglayout")) continue;
      try {
        SVGLayoutManager slm = new SVGLayoutManager((Element) nl.item(i));
        if (slm.name.equals("Default Graphical Layout")) hasDefault = true;
        vec.add(slm);
      } catch (Exception exc2) {
      }
    }
    if (!hasDefault) {
      SVGLayoutManager slm = new SVGLayoutManager();
      slm.name = "Default Graphical Layout";
      vec.add(0, slm);
    }
  }

  /**
   * Keys the layouts by name; if two share a name, the later one in the file replaces the earlier
   * entry.
   */
  public static Hashtable loadLayouts() {
    Vector vec = new Vector();
    loadLayouts(vec);
    Hashtable htLayouts = new Hashtable(vec.size());
    for (int i = 0; i < vec.size(); i++) {
      SVGLayoutManager slm = (SVGLayoutManager) vec.get(i);
      htLayouts.put(slm.name, slm);
    }
    return htLayouts;
  }

  /**
   * Discards whatever was read and leaves a single unnamed-rule default layout.
   */
  private static void resetLayouts(Vector vec) {
    vec.clear();
    SVGLayoutManager slm = new SVGLayoutManager();
    slm.name = "Default Graphical Layout";
    vec.add(slm);
  }

  /**
   * Writes one child per layout under a "graphInfo" root, in chooser order. A failed write is
   * ignored, and ClarkEditor.MEMORY is still updated with the in-memory list.
   */
  private void updateLayouts() {
    Document doc = Loader.getEmptyDocument();
    Element contains = doc.createElement("graphInfo");
    doc.appendChild(contains);
    for (int i = 0; i < allLayouts.size(); i++)
      contains.appendChild(((SVGLayoutManager) allLayouts.get(i)).createDom(doc));
    try {
      DOMPrinter.printDOM(contains, "graphlay.mem", null, null, DefaultFileFilter.UTF_16BE, true);
    } catch (Exception exc) {
    }
    ClarkEditor.MEMORY.updateGraphLayouts(allLayouts);
  }

  /**
   * Buttons are told apart by their label text, so renaming a button also changes which branch it
   * reaches.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == layoutChooser) {
      if (selectedLayout == layoutChooser.getSelectedIndex()) return;
      // If the roots text is invalid and the user keeps it, checkRootsDef reselects the old index
      // and returns false. The event from that reselection then matches selectedLayout and returns
      // at the check above.
      if (selectedLayout != -1) if (!checkRootsDef(selectedLayout)) return;
      selectedLayout = layoutChooser.getSelectedIndex();
      showLayout(layoutChooser.getSelectedIndex());
      showRow = -1;
      return;
    }
    if (e.getActionCommand().equals("Options")) {
      (new SVGOptionsDialog(this)).setVisible(true);
      preview.repaint();
      return;
    }
    if (e.getActionCommand().equals("Cancel")) {
      dispose();
      return;
    }
    if (e.getActionCommand().equals("OK")) {
      // An invalid roots definition that the user chooses to keep stops the dialog from closing.
      if (!checkRootsDef(selectedLayout)) return;
      if (modified) updateLayouts();
      dispose();
      return;
    }
    if (e.getActionCommand().equals("Edit Rule")) {
      int row = table.getSelectedRow();
      if (row == -1) return;
      LayoutRec rec = ((LayoutTableModel) table.getModel()).getRecForRow(row);
      SVGLayoutEditor le = new SVGLayoutEditor(rec, this);
      le.setVisible(true);
      // The row is replaced only when the editor was confirmed and also reports a change.
      if ((le.isConfirmed()) && (le.isModified())) {
        ((LayoutTableModel) table.getModel()).setRecForRow(row, le.getResult());
        ((LayoutTableModel) table.getModel()).fireTableRowsUpdated(row, row);
        modified = true;
      }
      preview.repaint();
      return;
    }
    if (e.getActionCommand().equals("New Rule")) {
      LayoutRec rec = new LayoutRec();
      SVGLayoutEditor le = new SVGLayoutEditor(rec, this);
      le.setVisible(true);
      if (le.isConfirmed()) {
        ((LayoutTableModel) table.getModel()).setRecForRow(-1, le.getResult());
        ((LayoutTableModel) table.getModel()).fireTableRowsInserted(table.getRowCount(), table
            .getRowCount());
        modified = true;
      }
      return;
    }
    if (e.getActionCommand().equals("Remove Rule")) {
      int row = table.getSelectedRow();
      if (row == -1) return;
      // The first three rows are fixed rules. The model's removable records are offset by three,
      // so table row 5 removes record 2.
      if (row < 3) {
        JOptionPane.showMessageDialog(this, "The selected rule can not be removed!",
            "Restricted Rule", JOptionPane.WARNING_MESSAGE);
        return;
      }
      ((LayoutTableModel) table.getModel()).removeRecAt(row - 3);
      ((LayoutTableModel) table.getModel()).fireTableRowsDeleted(row, row);
      // Keeps the preview pointing at the same rule: removing the shown row clears it, and
      // removing row 4 while row 7 is shown moves showRow to 6.
      if (showRow == row) updatePreview(-1);
      else if (showRow > row) showRow--;
      modified = true;
      return;
    }
    if (e.getActionCommand().equals("New Link")) {
      LayoutLinkRec llr = new LayoutLinkRec();
      SVGLinkEditor le = new SVGLinkEditor(llr, this);
      le.setVisible(true);
      // A null result from the link editor means the edit was abandoned.
      if (le.getResult() != null) {
        ((LayoutLinksTableModel) linksTable.getModel()).setRecForRow(-1, le.getResult());
        ((LayoutLinksTableModel) linksTable.getModel()).fireTableRowsInserted(linksTable
            .getRowCount(), linksTable.getRowCount());
        modified = true;
      }
      return;
    }
    if (e.getActionCommand().equals("Edit Link")) {
      int row = linksTable.getSelectedRow();
      if (row == -1) return;
      LayoutLinkRec llr = ((LayoutLinksTableModel) linksTable.getModel()).getRecForRow(row);
      SVGLinkEditor le = new SVGLinkEditor(llr, this);
      le.setVisible(true);
      if (le.getResult() != null) {
        ((LayoutLinksTableModel) linksTable.getModel()).setRecForRow(row, le.getResult());
        ((LayoutLinksTableModel) linksTable.getModel()).fireTableRowsUpdated(row, row);
        modified = true;
      }
      return;
    }
    if (e.getActionCommand().equals("Remove Link")) {
      int row = linksTable.getSelectedRow();
      if (row == -1) return;
      ((LayoutLinksTableModel) linksTable.getModel()).removeRecAt(row);
      ((LayoutLinksTableModel) linksTable.getModel()).fireTableRowsDeleted(row, row);
      modified = true;
      return;
    }
    if (e.getActionCommand().equals("New Layout")) {
      String name = "";
      // The name starts empty, so the first prompt shows no warning. Each later round reports the
      // clash and pre-fills the rejected name. A null answer cancels the whole action.
      while (true) {
        if (name.length() > 0) JOptionPane.showMessageDialog(this,
            "Name already in use. Please, specify another one!");
        name = new ClarkDialog(this, "New Layout").showDialog(
            "Please supply a new layout name:", name);
        if (name == null) return;
        if (findLayout(name) == -1) break;
      }
      SVGLayoutManager slm = new SVGLayoutManager();
      slm.name = name;
      allLayouts.add(slm);
      layoutChooser.addItem(name);
      // Selecting the new name fires the chooser event, which checks the roots of the previous
      // layout before showing the new, empty one.
      layoutChooser.setSelectedItem(name);
      modified = true;
      return;
    }
    if (e.getActionCommand().equals("Remove Layout")) {
      // The default layout is protected by its name, which loadLayouts guarantees to exist.
      if (layoutChooser.getSelectedItem().toString().equals("Default Graphical Layout")) {
        JOptionPane.showMessageDialog(this,
            "The layout you are trying to remove is system protected\n"
                + "and it can not be removed!", "Protected Layout", JOptionPane.WARNING_MESSAGE);
        return;
      }
      if (JOptionPane.showConfirmDialog(this, "Please, confirm the removal of layout '"
          + layoutChooser.getSelectedItem().toString() + "'!", "Remove Layout",
          JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) return;
      int index = layoutChooser.getSelectedIndex();
      // Cleared before removing, so a chooser event caused by the removal skips checkRootsDef.
      // Otherwise that check would use an index that now points at another layout or past the end.
      selectedLayout = -1;
      allLayouts.remove(index);
      layoutChooser.removeItemAt(index);
      modified = true;
      return;
    }
  }

  /**
   * Returns true when the text is unchanged, when it compiles and is stored, or when it is invalid
   * and the user agrees to restore. In that last case nothing is stored, so the layout keeps its
   * old definition. Answering no reselects index and returns false.
   */
  private boolean checkRootsDef(int index) {
    SVGLayoutManager slm = (SVGLayoutManager) allLayouts.get(index);
    if (!rootsField.getText().equals(slm.getRootsDef())) {
      try {
        MainXPath.compile(rootsField.getText());
        slm.setRootsDef(rootsField.getText());
        modified = true;
      } catch (ParseException pexc) {
        if (JOptionPane.showConfirmDialog(this, "The roots definition for layout '" + slm.name
            + "'\n has been modified and it is invalid" + "\n(" + pexc.getMessage() + ")."
            + "\nDo you want to restore the old value?", "Invalid XPath Expression",
            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
          layoutChooser.setSelectedIndex(index);
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Exact, case-sensitive match returning the first index, or -1 when absent.
   */
  private int findLayout(String name) {
    for (int i = 0; i < allLayouts.size(); i++)
      if (((SVGLayoutManager) allLayouts.get(i)).name.equals(name)) return i;
    return -1;
  }

  /**
   * Builds fresh models from the layout each time, loads its roots definition into the field and
   * clears the preview.
   */
  private void showLayout(int no) {
    SVGLayoutManager slm = (SVGLayoutManager) allLayouts.get(no);
    LayoutTableModel ltm = new LayoutTableModel(slm);
    table.setModel(ltm);
    rootsField.setText(slm.getRootsDef());
    table.repaint();
    updatePreview(-1);
    LayoutLinksTableModel lltm = new LayoutLinksTableModel(slm);
    linksTable.setModel(lltm);
    linksTable.repaint();
  }

  /**
   * Records the row and repaints; the drawing happens in constructShape during paint.
   */
  final void updatePreview(int row) {
    showRow = row;
    preview.repaint();
  }

  /**
   * Always fills the background. The shape is drawn only when a row is chosen and the rules table
   * already has its layout model.
   */
  final void constructShape(Graphics2D g) {
    g.setColor(ClarkEditor.SYSINFO.getSVGBGColor());
    g.fillRect(0, 0, preview.getWidth(), preview.getHeight());
    if (showRow == -1) return;
    if (!(table.getModel() instanceof LayoutTableModel)) return;
    if (!isGraphEnvLoaded) {
      loadGraphEnv();
      g.setColor(ClarkEditor.SYSINFO.getSVGBGColor());
      g.fillRect(0, 0, preview.getWidth(), preview.getHeight());
    }
    LayoutRec rec = ((LayoutTableModel) table.getModel()).getRecForRow(showRow);
    if (ClarkEditor.SYSINFO.isSVGAntialise()) g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    // The shape is inset 7 pixels left and right and 9 pixels top and bottom. A 70x40 label
    // therefore gives a 56x22 box.
    SVGShape shape = rec.createShape(7, 9, preview.getWidth() - 14, preview.getHeight() - 18);
    shape.draw(g);
    // The shape may be antialiased, but the sample text is always drawn with antialiasing off.
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    SVGText text = new SVGText();
    text.text = "AaBbCc";
    text.setColor(rec.textCol);
    int fsize = rec.fontSize;
    Font font;
    // The base font is built once from the rule's settings and cached in the rule.
    if (rec.font == null) rec.font = new Font(rec.fontName, rec.fontStyle, rec.fontSize);
    int w, h;
    // shrink the font until the sample text fits into the shape
    do {
      font = rec.font.deriveFont(rec.fontStyle, fsize);
      text.font = font;
      FontMetrics fm = preview.getFontMetrics(font);
      w = SwingUtilities.computeStringWidth(fm, text.text);
      h = fm.getMaxDescent() + fm.getMaxAscent();
      text.setWidth(w);
      text.setHeight(h);
      text.descent = fm.getMaxDescent();
      fsize--;
    } while ((w + 10 > shape.getWidth()) || (h * 2 / 3 > shape.getHeight()));
    // Centres the text horizontally on the shape and places its y half a text height below the
    // shape's centre.
    text.setX(shape.getX() + shape.getWidth() / 2 - text.getWidth() / 2);
    text.setY(shape.getY() + shape.getHeight() / 2 + text.getHeight() / 2);
    text.draw(g);
  }

  /**
   * The flag is set before the work, so a repeat call returns at once. The status bar shows a
   * message while the metrics load.
   */
  public static void loadGraphEnv() {
    if (isGraphEnvLoaded) return;
    ClarkEditor.clarkFrame.setStatus("Loading graphical environment");
    isGraphEnvLoaded = true;
    Font font = new Font("Arial", Font.PLAIN, 12);
    JLabel dummy = new JLabel();
    // requesting font metrics once forces the font subsystem to load
    dummy.getFontMetrics(font);
    ClarkEditor.clarkFrame.clearStatus();
  }
}
