/*
 * Shows a quick-reference help window with a list of topic names on the left and a scrollable page
 * on the right. Each page is an HTML file whose body is cut into stacked labels: text between
 * images becomes HTML labels wrapped near 90 characters, and each image becomes an icon label.
 * Showing the window rebuilds the topic list and the starting reference page. Choosing a topic
 * swaps the page in the scroll pane's viewport.
 */
package clark.editor.HelpGenerator;

import clark.editor.ClarkEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.RandomAccessFile;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Help window. Hiding only hides it; every show builds a new page panel and puts it in the emptied
 * content pane.
 */
public class HelpGenerator extends JFrame implements ListSelectionListener {
  
  /**
   * Scroll pane holding the current page; valueChanged replaces its viewport view.
   */
  private JScrollPane monitor;
  private JList indexPanel;
  
  public HelpGenerator() {
    super("ClarkSystem Quick Reference");
    setIconImage(ClarkEditor.jarLoader.loadPic("resources/pic/logo.gif").getImage());    
  }
  
  /**
   * Showing rebuilds everything, while hiding keeps the frame and its contents as they are.
   */
  public void setVisible(boolean flag) {
    if (!flag) {
      super.setVisible(false);
      return;
    }
    BorderLayout borderLayout = new BorderLayout();
    borderLayout.setHgap(5);
    JPanel jp = new JPanel(borderLayout);
    String[] topics = loadTopics();
    // A null array from loadTopics, as when the directory can't be listed, becomes an empty list.
    indexPanel = new JList(topics != null ? topics : new String[0]);
    indexPanel.addListSelectionListener(this);
    JPanel initialPage = loadPage("resources/help/reference.htm");
    monitor = new JScrollPane(initialPage);
    monitor.getVerticalScrollBar().setUnitIncrement(20);
    
    jp.add(monitor, BorderLayout.CENTER);
    jp.add(new JScrollPane(indexPanel), BorderLayout.WEST);
    monitor.setForeground(Color.cyan);
    // The old panel is removed first so that repeated shows don't stack panels.
    getContentPane().removeAll();
    getContentPane().add(jp);
    Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
    // The window is three quarters of the screen, centred horizontally and 100 pixels from the
    // top: on a 1600x1200 screen it is 1200x900 at x = 800 - 600 = 200.
    setSize(screenDim.width * 3 / 4, screenDim.height * 3 / 4);
    setLocation(new Point(screenDim.width /2 - getWidth() / 2, 100));
    super.setVisible(true);
  }
  
  /**
   * Reads the page through the jar loader, then from the file system at the same path; if both
   * fail, an empty panel is returned. Only the text from the opening body tag up to the last
   * closing body tag is kept, in lower or upper case.
   */
  private JPanel loadPage(String path) {
    String text = ClarkEditor.jarLoader.loadFileContent(path);
    if (text == null) {
      try {
        RandomAccessFile in = new RandomAccessFile(path, "r");   
        byte[] b = new byte[(int) in.length()];
        in.readFully(b);
        text = new String(b);
        in.close();
      } catch (Exception e) {
        return new JPanel();
      }
    }
    int bodyStart = text.indexOf("<body");
    if (bodyStart == -1) {
      bodyStart = text.indexOf("<BODY");
    }
    int bodyEnd = text.lastIndexOf("</body");
    if (bodyEnd == -1) {
      bodyEnd = text.lastIndexOf("</BODY");
    }
    text = text.substring(bodyStart, bodyEnd);
    GridBagLayout gb = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(3, 5, 5, 3);
    JPanel result = new JPanel();
    result.setLayout(gb);
    JLabel label;
    // Each image splits the text: the part before it becomes an HTML label on its own row, the
    // image an icon label, and scanning resumes after the image tag. gbc is reused, so gridwidth
    // stays REMAINDER for later labels.
    int startImage = text.indexOf("<img ");
    while (startImage != -1) {
      label = new JLabel(filterText("<html>" + text.substring(0, startImage)
          + "</html>"));
      gbc.weightx = 1;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gb.setConstraints(label, gbc);
      result.add(label);
      text = text.substring(startImage);    
      int src = text.indexOf("src=");
      // src + 5 skips src=" so the file name runs to the next double quote, resolved under
      // resources/help/.
      label = new JLabel(new ImageIcon(
          "resources/help/" + text.substring(src + 5, 
          text.indexOf('\"', src + 5))));
      gb.setConstraints(label, gbc);
      result.add(label);    
      text = text.substring(text.indexOf(">", src + 5) + 1);
      text = text.trim();
      startImage = text.indexOf("<img ");
    }
    label = new JLabel(filterText("<html>" + text + "</html>"));
    gbc.weightx = 1;
    gb.setConstraints(label, gbc);
    result.add(label);
    result.setBackground(new Color(0, 202, 171));
    return result;
  }
  
  /**
   * Inserts <BR> so each line keeps about LINE_LENGTH visible characters. textLength marks where
   * the current line starts and is moved past every tag, so i - textLength counts only visible
   * characters.
   */
  private String filterText(String line) {
    String newLine = "";
    final int LINE_LENGTH = 90;
    int textLength = 0;
    int tagLength = 0;
    for (int i = 0; i < line.length();) {
      if (line.charAt(i) == '<') {
        if (line.regionMatches(true, i + 1, "BR>", 0, 3) 
            || line.regionMatches(true, i + 1, "/p>", 0, 3)
            || line.regionMatches(true, i + 1, "/li>", 0, 4)) { // line-breaking tag
          // <BR>, </p> and </li> already end a line, so counting restarts after them.
          i += 4;
          textLength = tagLength = i;
          continue;
        } else {
          tagLength = i;
          i = line.indexOf('>', i) + 1;
          tagLength = i - tagLength; // tag length
          textLength += tagLength; // include tag
          continue;
        }
      }
      // With plain text, once i passes 90 and the next space is at 95, newLine gets the first 95
      // characters plus <BR>, and scanning restarts at 0 on the rest, which begins with that
      // space.
      if (i < line.length() && i - textLength > LINE_LENGTH) {
        int ind = findFirstSeparator(i, line);
        newLine = newLine + line.substring(0, ind) + "<BR>";
        line = line.substring(ind);
        i = textLength = 0;
        continue;
      }
      i++;
    }
    return newLine + line;
  }
  
  /**
   * Returns the first space, '(', '-', newline or tab at or after current, stepping over tags so
   * that a break never falls inside one; with no separator it returns current.
   */
  private int findFirstSeparator(int current, String line) {
    for (int i = current; i < line.length(); i++) {
      switch (line.charAt(i)) {
        case ' ' :
        case '(' :
        case '-' :
        case '\n' :
        case '\t' :
          // line break before this character
          return i;
        case '<' :
          i = line.indexOf('>', i) + 1;
      }
    }
    // no separator after current - don't do anything
    return current;
  }
  
  /**
   * File.list returns null for an unreadable directory, and that null is passed on. Each name
   * loses its extension and gains padding, so editor.htm shows as " editor ".
   */
  private String[] loadTopics() {
    FileFilter ff = new FileFilter("htm");
    File topicsDir = new File("resources/help/");
    String[] topics = topicsDir.list(ff); 
    if (topics != null) {
      for (int i = 0; i < topics.length; i++) {
        // add spaces for ease of reading the topic in the index
        topics[i] = " " + topics[i].substring(0, topics[i].lastIndexOf('.')) 
            + " ";
      }
    }
    return topics;
  } 
  
  /**
   * Acts only once the selection settles. The padded name is trimmed and .htm is appended, so "
   * editor " loads resources/help/editor.htm. A wait cursor shows during the load, and then the
   * previous cursor is restored.
   */
  public void valueChanged(ListSelectionEvent event) {
    if (!event.getValueIsAdjusting()) {
      String selectedTopic = (String) indexPanel.getSelectedValue();
      Cursor cursor = getCursor();
      setCursor(new Cursor(Cursor.WAIT_CURSOR));
      monitor.getViewport().setView(
          loadPage("resources/help/" + selectedTopic.trim() + ".htm"));
      setCursor(cursor);
    }
  }
}
