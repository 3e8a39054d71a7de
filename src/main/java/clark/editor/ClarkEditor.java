/*
 * Main window and entry point of the CLaRK system. main sends standard output and error to
 * errors.log, shows a splash window, and loads system settings, the shared MEMORY store, keyboards
 * and the look and feel. It then builds the single frame kept in clarkFrame; the constructor lays
 * out the tree desktop, attribute table, text desktop and message area in nested split panes. The
 * static helpers for validation, garbage collection, the status bar and the cooperative stop flag
 * reach the frame through clarkFrame and the static MEMORY and SYSINFO. Those fields must be set
 * by main before the helpers are called.
 */
package clark.editor;

import clark.editor.KeyboardManager.KeyboardManager;
import clark.editor.XMLMessage.XMLMessage;
import clark.editor.XMLTable.XMLTable;
import clark.editor.XMLText.ScrollManager;
import clark.editor.XMLText.XMLTextDesktop;
import clark.editor.XMLText.XMLTextPane;
import clark.editor.XMLTree.XMLTreeDesktop;
import clark.events.ClarkEvent;
import clark.events.EventManager;
import clark.events.TopicPublisher;
import clark.info.SysInfo;
import clark.jarLoader.JarLoader;
import clark.loader.Loader;
import clark.memory.DOMInfo;
import clark.memory.FilterInit;
import clark.memory.Memory;
import clark.shortcut.ShortcutManager;
import clark.svg.SVGView;
import clark.tokenizer.ClarkFilter;
import clark.validator.Errors;
import clark.validator.Validator;
import clark.w3c.dom.Node;
import clark.xpath.debugger.XPathDebugger;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JWindow;
import javax.swing.UIManager;

/**
 * Menu actions arrive through ActionListener and are forwarded to commandHandler. The
 * TopicPublisher response callback is left empty.
 */
public class ClarkEditor extends JFrame implements ActionListener, TopicPublisher {
  public static final boolean debug = false;
  
  //  Structure of CLaRK version ID: Version # (ID:BuildDate)
  public static final String  versionID = "Version 3.0 (ID:20041125)";
  /**
   * One event manager shared by the whole program. The validation methods below publish
   * ERROR_MESSAGE events through it, and the constructor subscribes the message area and the
   * toolbar to it.
   */
  public static final EventManager EVENT_MANAGER = new EventManager();
  
  public static int currentCursor;
  /**
   * MEMORY and SYSINFO are created in main before the frame is built. jbInit reads SYSINFO, so
   * building a ClarkEditor earlier throws inside jbInit; the constructor's catch only prints that
   * exception and leaves a half-built frame.
   */
  public static Memory MEMORY;
  public static SysInfo SYSINFO;
  
  public final static String DTD_MEMORY_FILE = "dtds.mem";
  public final static String TOKENIZER_MEMORY_FILE = "tokenizers.mem";
  public final static String FILTER_MEMORY_FILE = "filters.mem";
  public final static String GRAMMAR_MEMORY_FILE = "grammars.mem";
  public final static String FSA_CONSTRAINT_MEMORY_FILE = "fsa_const.mem";
  public final static String NUMBER_CONSTRAINT_MEMORY_FILE = "numb_const.mem";
  public final static String XPATH_MACROS_MEMORY_FILE = "macros.mem";
  public final static String KEY_MEMORY_FILE = "keys.mem";
  public final static String COLOR_SCHEMES_FILE = "colors.mem";
  public final static String DOC_INDEX_FILE = "doxindex.mem";
  public final static String GRAPH_TREE_FILE = "graphlay.mem";


  /**
   * Size threshold checked by correctLogLimit at startup: 500 * 1024 = 512000 bytes.
   */
  public final static int MAX_LOG_SIZE = 500 * 1024; // 500 kbytes
  /**
   * Time of the last accepted runGC call in milliseconds. The value -1 means the collector has not
   * been run yet.
   */
  public long lastGCrun = -1;
  /**
   * Minimum gap in milliseconds between two collections started through runGC.
   */
  public static final long lockGCTime = 3000;
  
  /**
   * Settings file read at startup. If reading it throws, main calls dumpInfo on the same file
   * name.
   */
  public final static String DEFAULT_INFO_FILE = "sysinfo.ini";

  public XMLTable             m_xmlAttribTable;

  public XMLMessage           z_xmlMessage;

  public MenuBar              m_menuBar;

  public static ShortcutManager shortcutManager;

  public static ToolBarM       toolBar;

  /**
   * Splash window that exists only while main is starting up. It is disposed and set to null once
   * the frame has been built.
   */
  public static JWindow        aboutWindow;

  /**
   * Used to store multiple document strings, and to
   * switch between them.
   */
  private XMLTextDesktop textDesktop;

  public XMLTreeDesktop treeDesktop;

  public JSplitPane           xmlTextSplitPane;

  private JSplitPane           xmlEditSplitPane;

  private JSplitPane           xmlMessageSplitPane;

  private ClarkTextField statusBar;

  private JScrollPane          jScrollPaneXMLtable;

  private JScrollPane          jScrollPaneMessage;
  
  public ScrollManager        scrollManager;

  /**
   * The single editor instance, assigned in main. The static methods reach the status bar,
   * desktops and dialog parent through it, and runGC returns at once while it is still null.
   */
  public static ClarkEditor clarkFrame;

  /**
   * True if someone is in an "aux keyboard layer" instead of Latin 
   */
  public static boolean auxKeyboardInUse = false;
  
  /** Contains all of the logic for actually performing 'commands'
   * triggered by the menubar
   */
  public MenuCommandHandler commandHandler;
  public static FileOutputStream logOut = null;
  public static JarLoader jarLoader = null;
  /**
   * While stopFlagLock is true, checkStop ignores stopFlag. stopFlag is volatile so that a stop
   * raised from another thread is seen by the thread that polls checkStop.
   */
  private static boolean stopFlagLock = true;
  private static volatile boolean stopFlag = false;
  public static boolean useNeuralNetwork = false;
  /**
   * Maps document keys to SVG views. It is created on the first addSVGFrame call; the get and
   * remove methods treat a null map as empty.
   */
  private HashMap svgFrames;
  
  /**
   * Every component is created before jbInit, because jbInit only places them and calls
   * toolBar.makeNaviToolbar. Any exception is printed and not rethrown.
   */
  public ClarkEditor() {
    try {
      m_xmlAttribTable = new XMLTable();
      z_xmlMessage = new XMLMessage();
      m_menuBar = new MenuBar(this);
      // This subscription lets the ERROR_MESSAGE events published by the validation methods reach
      // the message component.
      EVENT_MANAGER.topicSubscribe(ClarkEvent.ERROR_MESSAGE, z_xmlMessage, null);
      xmlTextSplitPane = new JSplitPane();
      xmlEditSplitPane = new JSplitPane();
      xmlMessageSplitPane = new JSplitPane();
      statusBar = new ClarkTextField(" ");
        statusBar.setEditable(false);
        statusBar.setForeground(Color.red);
        statusBar.setBackground(Color.lightGray);
        statusBar.setMargin(new Insets(0,5,2,0));

      currentCursor = getCursor().getType();

      jScrollPaneMessage = new JScrollPane();
      jScrollPaneXMLtable = new JScrollPane(m_xmlAttribTable);
      textDesktop = new XMLTextDesktop();
      scrollManager = new ScrollManager();
      toolBar = new ToolBarM(this);      
      // The toolbar is notified when the selected element changes and when an XML frame is
      // activated.
      EVENT_MANAGER.topicSubscribe(ClarkEvent.EDITOR_ELEMENT_SEL_CHANGE, toolBar, null);
      EVENT_MANAGER.topicSubscribe(ClarkEvent.XMLFRAME_ACTIVATED, toolBar, null);
      
      this.setTitle("CLaRK System");
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sets the frame bounds from the stored editor size, then nests the panes. The message split
   * holds the text split on top and the messages below. The text split holds the edit split on the
   * left and the text desktop with its scroll manager on the right. The edit split holds the tree
   * desktop with the navigation toolbar on top and the attribute table below.
   */
  private void jbInit() throws Exception {
    Rectangle r = SYSINFO.getEditorSize();

    // The stored rectangle may be null or larger than the current screen; refineScreenSize fits it
    // to the screen before it is applied.
    r = refineScreenSize(r);
    this.setBounds(r.x, r.y, r.width, r.height);
    
    getContentPane().setLayout(new BorderLayout());

    xmlMessageSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    xmlMessageSplitPane.setOneTouchExpandable(true);

    xmlTextSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
    xmlTextSplitPane.setOneTouchExpandable(true);

    xmlEditSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    xmlEditSplitPane.setOneTouchExpandable(true);

    JPanel pp = new JPanel(new BorderLayout());
    getContentPane().add(pp);

    pp.add("Center", xmlMessageSplitPane);
    pp.add("North", toolBar);
    pp.add("South", statusBar);

    xmlMessageSplitPane.add(jScrollPaneMessage, "bottom");
    // The bottom area shows either the XPath debugger or z_xmlMessage, never both. With the
    // debugger enabled, z_xmlMessage stays subscribed but is not added to the layout.
    if (SYSINFO.isXPathDebuggerEnabled())
      jScrollPaneMessage.getViewport().add(new XPathDebugger());
    else 
      jScrollPaneMessage.getViewport().add(z_xmlMessage);

    xmlMessageSplitPane.add(xmlTextSplitPane, "top");

    JPanel desktop = new JPanel(new BorderLayout());
    desktop.add(textDesktop,  "Center");
    desktop.add(scrollManager, "East");
    
    JPanel graphics = new JPanel(new BorderLayout());
    graphics.add(toolBar.makeNaviToolbar(),"North");
    treeDesktop = new XMLTreeDesktop();
    graphics.add(treeDesktop,"Center");
    
    xmlTextSplitPane.add(xmlEditSplitPane, "left");
    xmlTextSplitPane.add(desktop, "right");
    
    xmlEditSplitPane.add(graphics, "top");
    xmlEditSplitPane.add(jScrollPaneXMLtable, "bottom");

    // leave extra room for the XPath debugger in the message area
    int magicKoef = 0; 
    if (SYSINFO.isXPathDebuggerEnabled())
      magicKoef = 20;
    // Divider positions are fractions of the frame size. For a 1000 by 1200 frame: the message
    // divider goes to 750 - 10 = 740, or 720 with the debugger enabled; the text divider goes to
    // 300; the edit divider goes to 625.
    xmlMessageSplitPane.setDividerLocation(r.height*3/4-10-magicKoef);        
    xmlTextSplitPane.setDividerLocation(r.width/4);
    xmlEditSplitPane.setDividerLocation(r.height*5/8);

    // Add Menu
    setJMenuBar(m_menuBar);
  }

  /**
   * This is static and goes through clarkFrame, so it only works after main has created the frame.
   */
  public static XMLTextDesktop getDesktop() {
    return clarkFrame.textDesktop;
  }

  /**
   * @return the outer JScrollPane of the message area. This component can be used
   * to manipulate the size of the messages area.
   */
  public JScrollPane getMessageScrollPane() {
    return jScrollPaneMessage;
  }


  /**
   * make sure that message area won't be smaller than 50 pixels
   */
  public void ensureMessageAreaSize() {
    int ht = xmlMessageSplitPane.getHeight();
    // Message area height equals the total height minus the divider position minus the divider
    // thickness. For a total of 600, a divider at 580 and a thickness of 10, the area is 10
    // pixels, so the divider is moved to 600 - 50 - 10 = 540.
    int palSize = ht - xmlMessageSplitPane.getDividerLocation()-xmlMessageSplitPane.getDividerSize();
    if (palSize < 50) 
      // make size 50
      xmlMessageSplitPane.setDividerLocation(ht - 50 - xmlMessageSplitPane.getDividerSize());
  }

  
  /**
   * @return the text pane of the active text frame (document)
   */
  public XMLTextPane getActiveTextArea() {
    return textDesktop.getActiveTextPane();
  }
    
  public static void runGC() {
    runGC(true);
  }
  
  /**
   * Throttled collection. The first call only records the time and then runs. A later call within
   * lockGCTime of the last accepted one returns without doing anything: with the last run at 10000
   * ms, a call at 12000 is skipped and a call at 13500 runs. The second gc after runFinalization
   * can reclaim objects that finalizers released.
   */
  public static void runGC(boolean updateStatus) {
    if (clarkFrame == null) return;
    
    if (clarkFrame.lastGCrun == -1) {
      clarkFrame.lastGCrun = System.currentTimeMillis();
    }
    else {
      long diff = System.currentTimeMillis()-clarkFrame.lastGCrun;
      if (diff < lockGCTime) {
        return;
      }
      clarkFrame.lastGCrun = System.currentTimeMillis();   
    }
    
    if (updateStatus)
      clarkFrame.setStatus("Running Garbage Collector");
    try {
      Thread.sleep(200);
    }catch (Exception e){}
    System.gc();
    System.runFinalization();
    System.gc();
    if (updateStatus) 
      clarkFrame.clearStatus();
  }

  public void setStatus(String text) {
    setStatus(text, true);
  }
  
  /**
   * Status text is red with " ..." appended. paintImmediately redraws the bar synchronously, so
   * the text appears even while the event thread is busy with the operation that is being
   * reported.
   */
  public void setStatus(String text, boolean repaint) {
    statusBar.setForeground(Color.red);
    statusBar.setText(text+" ...");
    if (repaint) 
      statusBar.paintImmediately(0,0, statusBar.getWidth()-100,30);
  }

  public void setXPathExpr(String expr) {
    setXPathExpr(expr,Color.black);
  }

  public void setXPathExpr(String expr, Color color) {
    setXPathExpr(expr, color, true);
  }
  
  /**
   * The caret is moved to position 0 so that the start of a long expression stays visible in the
   * narrow bar.
   */
  public void setXPathExpr(String expr, Color color, boolean repaint) {
    statusBar.setForeground(color);
    statusBar.setText(expr);
    statusBar.setCaretPosition(0);
    if (repaint)
      statusBar.paintImmediately(0,0,statusBar.getWidth()-100,30);
  }
  
  public String getStatusText() {
    return statusBar.getText();
  }
  
  public Color getStatusColor() {
    return statusBar.getForeground();
  }

  /**
   * Restores black text. When the toolbar is showing the element path, the toolbar is called with
   * null to refresh that path display.
   */
  public void clearStatus() {
    statusBar.setForeground(Color.black);
    statusBar.setText("   ");
    if (toolBar.getShowPath()) 
      toolBar.topicOnMessage(null);
  }
  
  /**
   * Syncs the menu and toolbar toggles with the active document. With no active pane, the toggles
   * are cleared and disabled. In simple-tags mode, the show-attributes toggles are unselected and
   * disabled; otherwise they follow the document's attribute setting.
   */
  public void updateSimpleTags() {
    XMLTextPane pane = textDesktop.getActiveTextPane();
    if (pane == null) {
      MenuBar.simpleTags.setEnabled(false);
      MenuBar.showAttributes.setSelected(false);
      ToolBarM.showAttributes.setSelected(false);
      MenuBar.showAttributes.setEnabled(false);
      ToolBarM.showAttributes.setEnabled(false);
      return;
    }
    boolean simple = pane.m_document.drawSimpleTags();
    MenuBar.simpleTags.setSelected(simple);
    boolean ast = pane.m_document.isDrawingAttributes();
    MenuBar.showAttributes.setSelected(ast && !simple);
    ToolBarM.showAttributes.setSelected(ast && !simple);
    MenuBar.showAttributes.setEnabled(!simple);
    ToolBarM.showAttributes.setEnabled(!simple);
  }

  protected void processKeyEvent(KeyEvent e)
  {
    // Every key event reaching the frame goes through KeyboardManager first. enableEvents in main
    // makes sure key events are delivered here.
    KeyboardManager.check4keys(e);
    super.processKeyEvent(e);
  }

  public static void main(String[] argv)
  {
    // The -useNeuralNetwork flag is matched without regard to case and in any argument position;
    // other arguments are ignored.
    if (argv != null)
      for(int i=0;i<argv.length;i++) {
        if (argv[i].equalsIgnoreCase("-useNeuralNetwork")) {
          useNeuralNetwork = true;
          break;
        }
      }
    
    // The log is rotated before it is opened for appending, so this session writes to a fresh file
    // when the old one was too large.
    correctLogLimit();
    
    try {
      // The log is opened in append mode and both output streams share it. If opening fails, the
      // streams stay unchanged.
      logOut = new FileOutputStream("errors.log",true);
      System.setErr(new PrintStream(logOut));
      System.setOut(new PrintStream(logOut));
    }catch (IOException e){
    }
      
    Date now = new Date();      
    System.out.println("---new session: "+now.toString()+" ---");
    System.out.println("---version ID: "+versionID+" ---");
    
    jarLoader = new JarLoader();
    ImageIcon icon = jarLoader.loadPic("resources/pic/title.gif");
    aboutWindow = new JWindow();
    JPanel ppp = new JPanel(new BorderLayout()); ppp.setBackground(Color.white);
    ppp.add("Center", new JLabel(icon));
    JLabel legend = new JLabel("                       ");
    ppp.add("South",legend);
    aboutWindow.getContentPane().add(ppp);
    aboutWindow.setSize(new Dimension(300,200));
    // The window is placed 250 pixels left of and 100 pixels above the screen centre. pack then
    // resizes it to the preferred size of its content.
    aboutWindow.setLocation(new Point(java.awt.Toolkit.getDefaultToolkit().getScreenSize().width/2-250,java.awt.Toolkit.getDefaultToolkit().getScreenSize().height/2-100));
    aboutWindow.pack();
    aboutWindow.setVisible(true);
    
    MEMORY = new Memory();
    SYSINFO = new SysInfo();
    legend.setText( "     Loading : System Information");
    try {
      SYSINFO.getDumpInfo(DEFAULT_INFO_FILE);
    }catch (Exception es){
      System.out.println(es.getMessage()+"\n"+es.toString());
      SYSINFO.dumpInfo(DEFAULT_INFO_FILE);
    }
    try {
      // A failure here is only reported in a dialog and printed; startup continues with whatever
      // was loaded.
      MEMORY.loadMemory(legend);
    }catch (Exception except) {
      JOptionPane.showMessageDialog(null, "Error during loading Memory files");
      except.printStackTrace();
    }
    
    // Makes sure a filter named "no-blank" exists. If it is missing, FilterInit builds it, it is
    // added to MEMORY and the filters are dumped.
    if (!Memory.hasFilter("no-blank")) {
      ClarkFilter fltr2 = FilterInit.createInitFilter();
      MEMORY.addFilter(fltr2.getName(), fltr2);
      MEMORY.dumpFilters();
    }

    KeyboardManager.loadKbds();
    KeyboardManager.activateKBD(SYSINFO.getKeyboard(), false);
    KeyboardManager.setKeys(SYSINFO.getMainHotKey(),
                            SYSINFO.getAuxHotKey());

    shortcutManager = new ShortcutManager();
    //gui setup
    try
    {
      // A look and feel that is not available is replaced by the system one. If setting it throws,
      // the error is ignored and the default look and feel stays.
      String lafName = SYSINFO.getLookAndFeel();
      if (!LaFManager.isAvailableLookAndFeel(lafName)) {
        lafName = UIManager.getSystemLookAndFeelClassName();
      }
      UIManager.setLookAndFeel(lafName);
      UIManager.put("MyUI", "clark.editor.XMLText.MyUI");
    }catch (Exception ex) {}

    // The frame is built after the look and feel is set, so its components are created with it.
    clarkFrame = new ClarkEditor();
    // Closing the window does nothing by itself; closing is left to the XMLWindowAdapter added
    // below.
    clarkFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    
    aboutWindow.dispose();          
    aboutWindow = null;  
    clarkFrame.setIconImage(jarLoader.loadPic("resources/pic/logo.gif").getImage());
    clarkFrame.setVisible(true);
    clarkFrame.addWindowListener(new XMLWindowAdapter());
    // commandHandler is assigned only here, so actionPerformed throws a NullPointerException for
    // any action fired before this line.
    clarkFrame.commandHandler = new MenuCommandHandler(clarkFrame);

    clarkFrame.enableEvents(AWTEvent.KEY_EVENT_MASK |
                            AWTEvent.MOUSE_EVENT_MASK |
                            AWTEvent.MOUSE_MOTION_EVENT_MASK |
                            AWTEvent.WINDOW_EVENT_MASK |
                            AWTEvent.ACTION_EVENT_MASK |
                            AWTEvent.ADJUSTMENT_EVENT_MASK);
    // The shortcut manager listens on the attribute table, message area, toolbar and scroll
    // manager, so shortcuts work in whichever of them has focus.
    clarkFrame.m_xmlAttribTable.addKeyListener(shortcutManager);
    clarkFrame.m_xmlAttribTable.setFont(SYSINFO.getAttributeTableFont());
    clarkFrame.z_xmlMessage.setFont(SYSINFO.getErrorMessagesFont());
    clarkFrame.z_xmlMessage.addKeyListener(shortcutManager);
    
    clarkFrame.toolBar.addKeyListener(shortcutManager);
    clarkFrame.scrollManager.addKeyListener(shortcutManager);

    
    if (SYSINFO.isShowingMemoryMonitor())
      clarkFrame.m_menuBar.startMemoryMonitor();
    // When the text area is switched off in the settings, text areas are locked so that no new
    // ones can be opened.
    if (!SYSINFO.isShowingTextArea())
      clarkFrame.textDesktop.getFrameAdapter().lockTextAreas();   // there are no text areas, disable opening of new
    
    // Only this exact Java version string shows the warning. A reply of 1, which is
    // JOptionPane.NO_OPTION, turns the warning off for later starts.
    if (System.getProperty("java.version").equals("1.5.0-beta2")) 
      if (SYSINFO.showBugWarning) {
        int opt = JOptionPane.showConfirmDialog(clarkFrame,
          "This version of Java environment (1.5.0-beta2) contains a problem with the file choosers:\n"+
          "when a chooser is shown for save/export sometimes the suggested name is the first filename\n"+
          "in the current directory, but not the name in the system.\n"+
          "So be carefull!\n"+
          "Do you want to see this warning next time CLaRK is started?",
          "Bug Warning", 
          JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (opt==1) 
          SYSINFO.showBugWarning = false;
      }
  }

  /**
   * Returns the document key from Loader. On any exception it shows the message in an error dialog
   * and returns null.
   */
  public Long readDocument(String fileName, String oEncoding, short addNodeType) {
    try {
      return Loader.loadDocument(fileName, oEncoding, addNodeType);
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(this,
                                      ex.getMessage(),
                                      "Invalid XML document or wrong char encoding",
                                      JOptionPane.ERROR_MESSAGE);
      }

      return null;
  }

  /** loads XML document to treeDesktop and textDesktop
   */
  public void showDocument(Long key) {
    if (key == null) {
      return;
    }

    // A tree frame is created only if the document has none yet, but a new text frame is created
    // on every call.
    if (treeDesktop.getTreeForDoc(key)==null) 
      treeDesktop.createNewFrame(key, MEMORY.getDocument(key));
    textDesktop.createNewFrame(key, MEMORY.getDocument(key));
  }

  /**
   * Updates titles for text and tree frames, because of dtd load/unload
   */
  public void refreshTitles(Long key) {
    textDesktop.refreshTextTitles(key);
    treeDesktop.updateFrameTitle(key);
  }
  
  /**
   * res maps document roots to lists of nodes. Each loaded document whose root is a key in res
   * gets the first node of its list as its position; other documents keep their position. getFirst
   * throws on an empty list, so every list must hold at least one node.
   */
  public void selectFirstResults(Hashtable res){ 
    Enumeration en0 = MEMORY.getDocumentsInfo();
        while (en0.hasMoreElements()) {
          
          DOMInfo info = (DOMInfo)en0.nextElement();
          LinkedList l00 = (LinkedList)res.get(info.root);
          if (l00==null) continue;
          info.pos = (Node)l00.getFirst();
        }
  }

  public void setCurrentCursor(int cursor) {
    currentCursor = cursor;
  }

  /**
   * The current document's errors are cleared before validating. If its DTD cannot be loaded, a
   * warning appears when either flag is set and no validation runs. The cleared error set is still
   * published, and the message area receives it under the "ERRORS" key.
   */
  public static void validateCurrent(boolean showMessageOK, boolean showMessageFAIL) {
    Long key = MEMORY.getCurrent();
    Errors err = MEMORY.getDocumentErrors(key);
    String dtdName = MEMORY.getDocumentDTDName(key);
    String doctypeName = MEMORY.getDocumentDoctype(key);
    err.clearAll(false);
    if (!MEMORY.ensureCanLoad(dtdName)) {
      if (showMessageOK || showMessageFAIL) 
        JOptionPane.showMessageDialog(clarkFrame,
            "The current DTD '"+dtdName+"' contains no data. It might be a result from "+
            "\nsystem files deletion or corruption. The validation may work incorrectly!"+
            "\nTo correct the problem, you can try recompiling the DTD !",
            "Corrupted DTD",
            JOptionPane.WARNING_MESSAGE);
    }
    else {
      Validator.checkTree(MEMORY.getDocument(key).getDocumentElement(), 
                                                       dtdName,
                                                       doctypeName,
                                                       err);
      if (err.hasErrors()) {
        if (showMessageFAIL)
          JOptionPane.showMessageDialog(clarkFrame, "The document is NOT valid.");
      }
      else {
        if (showMessageOK)
          JOptionPane.showMessageDialog(clarkFrame, "The document is valid.");
      }
    }
    Hashtable hash2 = new Hashtable();
    hash2.put("ERRORS",err);
    ClarkEvent evt = new ClarkEvent(ClarkEvent.ERROR_MESSAGE, key, 0,
                                    true, clarkFrame, hash2);
    EVENT_MANAGER.topicPublish(evt);
        
  }
  
  /**
   * Unlike validateCurrent, this does not call ensureCanLoad before validating each document.
   */
  public static void validateAllDocuments() {
    Enumeration en0 = MEMORY.getDocumentKeys();
    while (en0.hasMoreElements()) {
      Long key = (Long) en0.nextElement();
      Errors err = MEMORY.getDocumentErrors(key);
      String dtdName = MEMORY.getDocumentDTDName(key);
      String doctypeName = MEMORY.getDocumentDoctype(key);
      // As in validateCurrent, errors are cleared before checking here. Only the current
      // document's errors are published.
      err.clearAll(false);
      Validator.checkTree(MEMORY.getDocument(key).getDocumentElement(), 
                                                       dtdName, 
                                                       doctypeName,
                                                       err);
    }
    // publish errors to the message area
    Hashtable hash2 = new Hashtable();
    hash2.put("ERRORS",MEMORY.getDocumentErrors(MEMORY.getCurrent()));
    ClarkEvent evt = new ClarkEvent(ClarkEvent.ERROR_MESSAGE, MEMORY.getCurrent(), 0,
                                    true, clarkFrame, hash2);
    EVENT_MANAGER.topicPublish(evt);
  }
  
  /**
   * The published event carries an empty table, so it holds no "ERRORS" entry.
   */
  public static void clearAllDocsErrors() {
    Enumeration en0 = MEMORY.getDocumentKeys();
    while (en0.hasMoreElements()) {
      Long key = (Long) en0.nextElement();
      Errors err = MEMORY.getDocumentErrors(key);
      err.clearAll(true);
    }
    // show current errors
    ClarkEvent evt = new ClarkEvent(ClarkEvent.ERROR_MESSAGE, MEMORY.getCurrent(), 0,
                                    true, clarkFrame, new Hashtable());
    EVENT_MANAGER.topicPublish(evt);
  }
  
  public void actionPerformed(ActionEvent e) {
    String command = e.getActionCommand();

    // Every menu command is handled by commandHandler, and the frame is repainted afterwards.
    commandHandler.handleMenuCommand(command);

    repaint();
  }

  /** Fits the stored editor bounds into the current screen.
   * Without stored bounds, returns a rectangle covering nearly the full screen.
   */
  static private Rectangle refineScreenSize(Rectangle r) {
    // The size is clamped before the position, so the later shift left or up never pushes the
    // rectangle past 0. On a 1280 by 1024 screen, r = (1000, 100, 800, 600) keeps its size; since
    // 1000 + 800 > 1280, x becomes 480.
    Dimension screen = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
    if (r == null) {
      return new Rectangle(0,0, screen.width, screen.height-20);
    }
    if (r.width > screen.width) {
      r.setSize(screen.width, r.height);
    }
    if (r.height> screen.height) {
      r.setSize(r.width, screen.height);
    }
    if (r.x < 0) {
      r.setLocation(0, r.y);
    }
    if (r.y < 0) {
      r.setLocation(r.x, 0);
    }
    if (r.x + r.width > screen.width) {
      r.setLocation(screen.width - r.width, r.y);
    }
    if (r.y + r.height > screen.height) {
      r.setLocation(r.x, screen.height-r.height);
    }
    return r;
  }
  
  static private void correctLogLimit() {
    // A missing log has length 0 and returns here. A log that is too large replaces any earlier
    // errors_old.log, so only one old log is kept.
    File f = new File("errors.log");
    if (f.length() < MAX_LOG_SIZE) {
      return;
    }
    // else correct file:
    File f1 = new File("errors_old.log");
    if (f1.exists()) f1.delete();
    f.renameTo(f1);
  }
  
  public void topicHandleResponse(ClarkEvent request,
                                ClarkEvent response) {
  }
    
  /**
   * Cooperative cancellation. Long operations call this, and while the flag is enabled a raised
   * stop is reset and turned into a RuntimeException. The reset before the throw means a single
   * raise stops the work only once. A stop raised while the flag is locked stays pending and fires
   * at the first check after enableStopFlag, unless clearStop is called first.
   */
  public static void checkStop() {
    if (stopFlagLock) return;
    if (stopFlag) {
      stopFlag = false;
      throw new RuntimeException("Operation process stopped!");
    }
  }

  public static void raiseStop() {
    stopFlag = true;
  }
  
  public static void clearStop()  {
    stopFlag = false;
  }
  
  public static void enableStopFlag() {
    stopFlagLock = false;
  }

  public static void disableStopFlag() {
    stopFlagLock = true;
  }
  /**
   * SVG views are looked up by document key; null is returned when no view was added for that key.
   */
  public SVGView getSVGFrame(Long key) {
    if (svgFrames == null) return null;
    return (SVGView)svgFrames.get(key);
  }
  public void addSVGFrame(Long key, SVGView v) {
    if (svgFrames == null) svgFrames = new HashMap();
    svgFrames.put(key, v);
  }
  public void removeSVGFrame(Long key) {
    if (svgFrames == null) return;
    svgFrames.remove(key);   
  }
}
