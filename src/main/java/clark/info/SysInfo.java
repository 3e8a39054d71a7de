/*
 * Holds the editor's user settings: last-used directories and files, fonts, colors, encodings,
 * validation options, hot keys, command histories, recent-file lists, per-dialog selections and
 * SVG layout values. The constructor fills every field with a default, getDumpInfo replaces them
 * from sysinfo.ini through SysInfoIO.parseDOM, and dumpInfo writes them back through
 * SysInfoIO.createDOM. A few setters (allowDefaults, updateStatus, updateCharCorrector,
 * updateColors, updateExportOptions, updateValidatingMessageColors, updateHotKeys) save to disk at
 * once. The other setters change only memory until dumpInfo runs. Lookups keyed by an int id fall
 * back to SIProvider defaults when nothing usable is stored.
 */
package clark.info;

import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.ExportOptions;
import clark.loader.Loader;
import clark.multiApply.MDefs;
import clark.multiApply.SIProvider;
import clark.validator.Errors;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.UIManager;

public class SysInfo
{
  /**
   * Holds the XPath and URL history vectors, kept most recent first and capped at HISTORY_SIZE by
   * updateXPathHistory and updateUrlHistory.
   */
  CommandHistory history;
  /**
   * Six ClarkFont slots, read by the get...Font methods and getAllClarkFonts, replaced by
   * updateAllClarkFonts.
   */
  SystemFonts fonts;

  String lastOpenDTD;
  String lastFSADirectory;
  String lastTokenizerDirectory;
  String lastImportFileDirectory;
  String lastExportFileDirectory;
  String lastDTDDirectory;
  String lastImportedFile;
  String keyboard;

  /**
   * Encoding codes use DefaultFileFilter constants; the setters take a short, which widens to int
   * here.
   */
  int lastInputEncoding;
  int lastOutputEncoding;
  boolean defaultAttributePolicy;
  long status;

  int charCorrector;

  Color tagColor;
  Color textColor;
  Color attrColor;
  Color commentColor;
  Color textBgColor;
  Color treeBgColor;

  ExportOptions exportOptions;
  short insertParentOptions;

  /**
   * A rectangle whose width plus height is 0 counts as "not stored", and getEditorSize then
   * returns null.
   */
  Rectangle editorSize;
  boolean   showMemoryMonitor;
  boolean   showAttr;
  /**
   * Null means "use the platform look and feel"; see getLookAndFeel.
   */
  String    LaF;
  boolean   isValidating;
  short     mask;

  Color elMislacedColor;
  Color elUnknownColor;
  Color elOthersColor;
  Color attrIDIDRefColor;
  Color attrOthersColor;
  Color constraintsColor;

  short concMode;
  boolean performDTDReadCheck;
  boolean performDTDMissingCheck;
  int hotKey1;
  int hotKey2;

  /**
   * Recent-file lists, newest first, holding at most 7 entries each.
   */
  Vector recentImported;
  Vector recentOpened;

  boolean isNaviVisible;

  Color treeDesktopBgr = Color.white;
  /**
   * Null by default, and getTextDesktopBgr returns it unchanged, so callers must handle null.
   */
  Color textDesktopBgr = null;
  boolean showTextArea;

  /**
   * Per-dialog values keyed by Integer id; the getters below decide when a stored value is
   * unusable and substitute a default.
   */
  Hashtable currentToolGroups = new Hashtable();
  Hashtable currentCorpusNames = new Hashtable();
  Hashtable selectedTabs = new Hashtable();
  Hashtable lastInternalOpenDocs = new Hashtable();

  public boolean showBugWarning = true;
  private boolean XPathDebuggerVisible = false;

  int svgHGap;
  int svgVGap;
  Color svgBGColor;
  Insets svgMargins;
  boolean svgAntialise;

  /**
   * Upper bound on each history vector; inserting the 51st new entry drops the oldest one at the
   * end.
   */
  private static final int HISTORY_SIZE = 50;

  /**
   * String fields start as empty strings rather than null, so their getters return "" until an
   * update stores something else.
   */
  public SysInfo()
  {
    history = new CommandHistory();
    fonts = new SystemFonts();
    lastFSADirectory = new String();
    lastTokenizerDirectory = new String();
    lastImportFileDirectory = new String();
    lastExportFileDirectory = new String();
    lastDTDDirectory = new String();
    lastImportedFile = new String();
    lastOpenDTD = new String();
    keyboard = new String();
    lastInputEncoding = DefaultFileFilter.ASCII;
    lastOutputEncoding = DefaultFileFilter.UTF_16LE;
    defaultAttributePolicy = false;
    status = 63L;
    charCorrector = 0;
    tagColor = Color.blue;
    textColor = Color.black;
    attrColor = Color.green;
    commentColor = Color.gray;
    textBgColor = Color.lightGray;
    treeBgColor = Color.white;
    exportOptions = new ExportOptions();
    insertParentOptions = 9;
    editorSize = new Rectangle();
    showMemoryMonitor = false;
    showAttr = false;
    LaF = null;
    isValidating = true;
    mask = Errors.ALL;
    elMislacedColor = Color.darkGray;
    elUnknownColor = Color.darkGray;
    elOthersColor = Color.darkGray;
    attrIDIDRefColor = Color.darkGray;
    attrOthersColor = Color.darkGray;
    constraintsColor = Color.darkGray;
    concMode = 0;
    performDTDReadCheck = true;
    performDTDMissingCheck = false;
    hotKey1 = 17;
    hotKey2 = 16;
    recentImported = new Vector();
    recentOpened = new Vector();
    isNaviVisible = false;
    showTextArea = true;
    svgHGap = 20;
    svgVGap = 50;
    svgBGColor = Color.white;
    svgMargins = new Insets(10,10,10,10);
    svgAntialise = true;
  }

  /**
   * Reads the fixed file sysinfo.ini as UTF-16BE, the same encoding dumpInfo writes, and lets
   * SysInfoIO.parseDOM copy values from the root element into this object. Unlike dumpInfo, any
   * load or parse failure is thrown to the caller.
   */
  public void getDumpInfo(String fileName) throws Exception
  {
    SysInfoIO.parseDOM(this, Loader.loadDocumentAux("sysinfo.ini", null, DefaultFileFilter.UTF_16BE, false).getDocumentElement());
  }

  /**
   * Builds a DOM of the current settings and writes it to sysinfo.ini as UTF-16BE. Any failure is
   * only printed, so the setters that call this never throw because saving failed.
   */
  public void dumpInfo(String fileName)
  {
    try
    {
      DOMPrinter.printDOM(SysInfoIO.createDOM(this), "sysinfo.ini", null, null, DefaultFileFilter.UTF_16BE, true);
    }
    catch(Exception e)
    {
      System.out.println(e.getMessage());
    }
  }

  public String getKeyboard()
  {
    return keyboard;
  }

  public String getLastOpenDTD()
  {
    return lastOpenDTD;
  }

  public String getLastFSADirectory()
  {
    return lastFSADirectory;
  }

  public String getLastTokenizerDirectory()
  {
    return lastTokenizerDirectory;
  }

  public String getLastImportFileDirectory()
  {
    return lastImportFileDirectory;
  }

  public String getLastExportFileDirectory()
  {
    return lastExportFileDirectory;
  }

  public String getLastDTDDirectory()
  {
    return lastDTDDirectory;
  }

  public String getLastImportedFile()
  {
    return lastImportedFile;
  }

  public Vector getXPathHistory()
  {
    return history.xPathHistory;
  }

  public Vector getUrlHistory()
  {
    return history.urlHistory;
  }

  public Font getTextWindowFont()
  {
    // Each font getter builds a new Font from the stored name, style and size, so changing the
    // returned Font leaves the stored ClarkFont as it was.
    return new Font(fonts.textWindow.name, fonts.textWindow.style, fonts.textWindow.size);
  }

  public Font getTreeWindowFont()
  {
    return new Font(fonts.treeWindow.name, fonts.treeWindow.style, fonts.treeWindow.size);
  }

  public Font getAttributeTableFont()
  {
    return new Font(fonts.attributeTable.name, fonts.attributeTable.style, fonts.attributeTable.size);
  }

  public Font getErrorMessagesFont()
  {
    return new Font(fonts.errorMessages.name, fonts.errorMessages.style, fonts.errorMessages.size);
  }

  public Font getTableViewFont()
  {
    return new Font(fonts.table.name, fonts.table.style, fonts.table.size);
  }

  public Font getFieldFont()
  {
    return new Font(fonts.field.name, fonts.field.style, fonts.field.size);
  }

  public int getInEncoding()
  {
    return lastInputEncoding;
  }

  public int getOutEncoding()
  {
    return lastOutputEncoding;
  }

  public boolean isSettingDefaults()
  {
    return defaultAttributePolicy;
  }

  public long getStatus()
  {
    return status;
  }

  public String getCurrentGroup()
  {
    return getCurrentToolGroup(MDefs.DIALOG_DOCUMENT_MANAGER);
  }

  public String getCurrentGrammarsGroup()
  {
    return getCurrentToolGroup(MDefs.DIALOG_GRAMMAR_MANAGER);
  }

  public String getCurrentConstraintsGroup()
  {
    return getCurrentToolGroup(MDefs.DIALOG_VALUE_CONSTRAINTS_MANAGER);
  }

  /**
   * A missing entry and an empty string are both treated as unset. For example, if "" is stored
   * for a tag, the SIProvider default for that tag is returned instead.
   */
  public String getCurrentToolGroup(int tag)
  {
    String group = (String) (currentToolGroups.get(new Integer(tag)));

    if(group == null || group.length() == 0) {  // null if not found in Hashtable
      return SIProvider.getDefaultCurrentToolGroup(tag);
    }
    else
      return group;
  }

  /**
   * Only a missing or null entry falls back to the SIProvider default; a stored empty string is
   * returned as is, unlike the tool-group lookup.
   */
  public String getCurrentCorpusName(int tag)
  {
    String corpus = (String) (currentCorpusNames.get(new Integer(tag)));

    if(corpus == null) {
      return SIProvider.getDefaultCorpusName(tag);
    }
    else
      return corpus;
  }

  /**
   * Only stored values 0 to 3 are accepted. A missing entry, or one such as -1 or 5, yields
   * SIProvider.getDefaultSelectedTab().
   */
  public int getSelectedTab(int id)
  {
    Integer tab = (Integer) (selectedTabs.get(new Integer(id)));

    if(tab == null || tab.intValue() < 0 || tab.intValue() > 3) {
      return SIProvider.getDefaultSelectedTab();
    }
    else
      return tab.intValue();
  }

  /**
   * Returns "" rather than null when nothing, or an empty name, is stored for the id.
   */
  public String getLastInternalOpenDoc(int id)
  {
    String doc = (String) (lastInternalOpenDocs.get(new Integer(id)));

    if(doc == null || doc.length() == 0)  // null if not found in Hashtable
      return "";
    else
      return doc;
  }

  public int getCharCorrector()
  {
    return charCorrector;
  }

  public Color getTagColor()
  {
    return tagColor;
  }

  public Color getTextColor()
  {
    return textColor;
  }

  public Color getAttrColor()
  {
    return attrColor;
  }

  public Color getCommentColor()
  {
    return commentColor;
  }

  public Color getTextBgColor()
  {
    return textBgColor;
  }

  public Color getTreeBgColor()
  {
    return treeBgColor;
  }

  public ExportOptions getExportOptions()
  {
    return exportOptions;
  }

  public short getInsertParentOptions()
  {
    return insertParentOptions;
  }

  /**
   * A freshly constructed Rectangle has width and height 0, so it reads as null here. Any other
   * value returns the stored object itself, so a caller that edits the returned rectangle changes
   * the stored one.
   */
  public Rectangle getEditorSize()
  {
    if(editorSize.height+editorSize.width == 0)   // no editor size has been stored yet
      return null;
    else
      return editorSize;
  }

  public boolean isShowingMemoryMonitor()
  {
    return showMemoryMonitor;
  }

  public boolean isShowingTextArea()
  {
    return showTextArea;
  }

  public boolean isShowingAttributes()
  {
    return showAttr;
  }

  public String getLookAndFeel()
  {
    if(LaF == null)
      return UIManager.getSystemLookAndFeelClassName();
    else
      return LaF;
  }

  public boolean isValidating()
  {
    return isValidating;
  }

  public short getMask()
  {
    return mask;
  }

  public Color getElMislacedColor()
  {
    return elMislacedColor;
  }

  public Color getElUnknownColor()
  {
    return elUnknownColor;
  }

  public Color getElOthersColor()
  {
    return elOthersColor;
  }

  public Color getAttrIDIDRefColor()
  {
    return attrIDIDRefColor;
  }

  public Color getAttrOthersColor()
  {
    return attrOthersColor;
  }

  public Color getConstraintsColor()
  {
    return constraintsColor;
  }

  public short getConcMode()
  {
    return concMode;
  }

  public boolean performDTDReadCheck()
  {
    return performDTDReadCheck;
  }

  public boolean performDTDMissingCheck()
  {
    return performDTDMissingCheck;
  }

  public int getMainHotKey()
  {
    return hotKey1;
  }

  public int getAuxHotKey()
  {
    return hotKey2;
  }

  public Vector getRecentImported()
  {
    return recentImported;
  }

  public Vector getRecentOpened()
  {
    return recentOpened;
  }

  public boolean isNaviVisible()
  {
    return isNaviVisible;
  }

  public Color getTreeDesktopBgr()
  {
    return treeDesktopBgr;
  }

  public Color getTextDesktopBgr()
  {
    return textDesktopBgr;
  }

  public boolean isXPathDebuggerEnabled()
  {
    return XPathDebuggerVisible;
  }

  public int getSVGHGap()
  {
    return svgHGap;
  }

  public int getSVGVGap()
  {
    return svgVGap;
  }

  public Color getSVGBGColor()
  {
    return svgBGColor;
  }

  public Insets getSVGMargins()
  {
    return svgMargins;
  }

  public boolean isSVGAntialise()
  {
    return svgAntialise;
  }

  public void updateKeyboard(String kb)
  {
    keyboard = kb;
  }

  public void updateLastOpenDTD(String dtd)
  {
    lastOpenDTD = dtd;
  }

  public void updateLastFSADirectory(String dir)
  {
    lastFSADirectory = dir;
  }

  public void updateLastTokenizerDirectory(String dir)
  {
    lastTokenizerDirectory = dir;
  }

  public void updateLastImportFileDirectory(String dir)
  {
    lastImportFileDirectory = dir;
  }

  public void updateLastExportFileDirectory(String dir)
  {
    lastExportFileDirectory = dir;
  }

  public void updateLastDTDDirectory(String dir)
  {
    lastDTDDirectory = dir;
  }

  public void updateLastImportedFile(String file)
  {
    lastImportedFile = file;
  }

  /**
   * Moves a pattern to the front without creating duplicates. Example: with [b, a], adding a gives
   * [a, b], and adding a again changes nothing because index 0 is skipped. A new pattern is
   * inserted at 0, and the tail is trimmed once the size passes 50.
   */
  public void updateXPathHistory(String pattern)
  {
    int index = history.xPathHistory.indexOf(pattern);

    if(index == -1) {
      history.xPathHistory.insertElementAt(pattern, 0);
      if(history.xPathHistory.size() > HISTORY_SIZE)
        history.xPathHistory.remove(history.xPathHistory.size()-1);
    }
    else if(index > 0) {
      history.xPathHistory.remove(pattern);
      history.xPathHistory.insertElementAt(pattern, 0);
    }
  }

  /**
   * Same most-recent-first rule as the XPath history, except that an entry already at index 0 is
   * removed and reinserted, which leaves the order unchanged. Vector.remove(Object) removes only
   * the first match, and no duplicates exist because new URLs are added only when absent.
   */
  public void updateUrlHistory(String url)
  {
    if(history.urlHistory.indexOf(url) == -1) {
      history.urlHistory.insertElementAt(url, 0);
      if(history.urlHistory.size() > HISTORY_SIZE)
        history.urlHistory.remove(history.urlHistory.size()-1);
    }
    else {
      history.urlHistory.remove(url);
      history.urlHistory.insertElementAt(url, 0);
    }
  }

  /**
   * Index order is textWindow, treeWindow, attributeTable, errorMessages, table, field, the same
   * order getAllClarkFonts produces. Both arrays need at least six entries. Chosen fonts are
   * stored by reference without cloning.
   */
  public void updateAllClarkFonts(ClarkFont[] font, boolean[] update)
  {
    if(update[0])
      fonts.textWindow = font[0];
    if(update[1])
      fonts.treeWindow = font[1];
    if(update[2])
      fonts.attributeTable = font[2];
    if(update[3])
      fonts.errorMessages = font[3];
    if(update[4])
      fonts.table = font[4];
    if(update[5])
      fonts.field = font[5];
  }

  public ClarkFont[] getAllClarkFonts()
  {
    // Returns clones, so a dialog can edit the array freely; the stored fonts change only when the
    // array is passed back to updateAllClarkFonts.
    ClarkFont[] font = new ClarkFont[6];

    font[0] = (ClarkFont) this.fonts.textWindow.clone();
    font[1] = (ClarkFont) this.fonts.treeWindow.clone();
    font[2] = (ClarkFont) this.fonts.attributeTable.clone();
    font[3] = (ClarkFont) this.fonts.errorMessages.clone();
    font[4] = (ClarkFont) this.fonts.table.clone();
    font[5] = (ClarkFont) this.fonts.field.clone();

    return font;
  }

  public void setInEncoding(short k)
  {
    lastInputEncoding = k;
  }

  public void setOutEncoding(short k)
  {
    lastOutputEncoding = k;
  }

  /**
   * Saves to sysinfo.ini immediately, as do the other setters that end with dumpInfo.
   */
  public void allowDefaults(boolean kp)
  {
    defaultAttributePolicy = kp;
    dumpInfo("sysinfo.ini");
  }

  public void updateStatus(long sts)
  {
    status = sts;
    dumpInfo("sysinfo.ini");
  }

  public void updateCurrentGroup(String group)
  {
    updateCurrentToolGroup(MDefs.DIALOG_DOCUMENT_MANAGER, group);
  }

  public void updateCurrentGrammarsGroup(String group)
  {
    updateCurrentToolGroup(MDefs.DIALOG_GRAMMAR_MANAGER, group);
  }

  public void updateCurrentConstraintsGroup(String group)
  {
    updateCurrentToolGroup(MDefs.DIALOG_VALUE_CONSTRAINTS_MANAGER, group);
  }

  /**
   * Hashtable rejects null values, so passing a null group throws NullPointerException. Store ""
   * instead to make getCurrentToolGroup fall back to the default.
   */
  public void updateCurrentToolGroup(int tag, String group)
  {
    currentToolGroups.put(new Integer(tag), group);
  }

  public void updateCurrentCorpusName(int tag, String corpus)
  {
    currentCorpusNames.put(new Integer(tag), corpus);
  }

  /**
   * Stored without a range check; getSelectedTab replaces values outside 0 to 3 with the default
   * when reading.
   */
  public void updateSelectedTab(int id, int tab)
  {
   selectedTabs.put(new Integer(id), new Integer(tab));
  }

  public void updateLastInternalOpenDoc(int id, String doc)
  {
    lastInternalOpenDocs.put(new Integer(id), doc);
  }

  public void updateCharCorrector(int c)
  {
    charCorrector = c;
    dumpInfo("sysinfo.ini");
  }

  public void updateColors(Color tagC, Color textC, Color attrC, Color commC, Color textBgC, Color treeBgC)
  {
    tagColor = tagC;
    textColor = textC;
    attrColor = attrC;
    commentColor = commC;
    textBgColor = textBgC;
    treeBgColor = treeBgC;
    dumpInfo("sysinfo.ini");
  }

  public void updateExportOptions(ExportOptions expOpt)
  {
    exportOptions = expOpt;
    dumpInfo("sysinfo.ini");
  }

  public void updateInsertParentOptions(short insertParentOpt)
  {
    insertParentOptions = insertParentOpt;
  }

  /**
   * Stores the caller's rectangle by reference; a rectangle with width plus height 0 later reads
   * back as null.
   */
  public void updateEditorSize(Rectangle pos)
  {
    editorSize = pos;
  }

  public void updateMemoryMonitor(boolean memmon)
  {
    showMemoryMonitor = memmon;
  }

  public void setShowingAttributes(boolean show)
  {
    showAttr = show;
  }

  public void updateLookAndFeel(String LAndF)
  {
    LaF = LAndF;
  }

  public void setValidating(boolean valid)
  {
    isValidating = valid;
  }

  public void setMask(short msk)
  {
    mask = msk;
  }

  public void updateValidatingMessageColors(Color elMislaced, Color elUnknown, Color elOthers,
      Color attrIDIDRef, Color attrOthers, Color constraints)
  {
    elMislacedColor = elMislaced;
    elUnknownColor = elUnknown;
    elOthersColor = elOthers;
    attrIDIDRefColor = attrIDIDRef;
    attrOthersColor = attrOthers;
    constraintsColor = constraints;
    dumpInfo("sysinfo.ini");
  }

  public void updateConcMode(short c)
  {
    concMode = c;
  }

  public void setPerformDTDReadCheck(boolean b)
  {
    performDTDReadCheck = b;
  }

  public void setPerformDTDMissingCheck(boolean b)
  {
    performDTDMissingCheck = b;
  }

  public void updateHotKeys(int c1, int c2)
  {
    hotKey1 = c1;
    hotKey2 = c2;
    dumpInfo("sysinfo.ini");
  }

  public void addToRecentImported(String newFile)
  {
    // Returns early when the file is already first. Otherwise any earlier occurrence is removed
    // and the file goes to the front. Example: with [a, b, c], adding c gives [c, a, b]; an eighth
    // distinct file pushes out the last entry.
    if(recentImported.size() > 0 && recentImported.firstElement().equals(newFile))
      return;

    recentImported.remove(newFile);
    recentImported.add(0, newFile);
    if(recentImported.size() > 7)
      recentImported.remove(recentImported.size()-1);
  }

  public void addToRecentOpened(String newFile)
  {
    if(recentOpened.size() > 0 && recentOpened.firstElement().equals(newFile))
      return;

    // Same rule as addToRecentImported: no duplicates, newest first, at most 7 entries.
    recentOpened.remove(newFile);
    recentOpened.add(0, newFile);
    if(recentOpened.size() > 7)
      recentOpened.remove(recentOpened.size()-1);
  }

  public void setNaviVisible(boolean b)
  {
    isNaviVisible = b;
  }

  public void setTreeDesktopBgr(Color c)
  {
    treeDesktopBgr = c;
  }

  public void setTextDesktopBgr(Color c)
  {
    textDesktopBgr = c;
  }

  public void setShowingTextArea(boolean b)
  {
    showTextArea = b;
  }

  public void setXPathDebuggerEnabled(boolean b)
  {
    XPathDebuggerVisible = b;
  }

  public void setSVGHGap(int i)
  {
    svgHGap = i;
  }

  public void setSVGVGap(int i)
  {
    svgVGap = i;
  }

  public void setSVGBGColor(Color c)
  {
    svgBGColor = c;
  }

  public void setSVGMargins(int top, int left, int bottom, int right)
  {
    // Changes the existing Insets in place instead of replacing it, so an Insets obtained earlier
    // from getSVGMargins sees the new values. The parameter order is top, left, bottom, right.
    svgMargins.top = top;
    svgMargins.left = left;
    svgMargins.right = right;
    svgMargins.bottom = bottom;
  }

  public void setSVGAntialise(boolean b)
  {
    svgAntialise = b;
  }
}
