/*
 * An internal window that shows one document, identified by its ID, through an XMLTextPane. The
 * constructor subscribes the pane to the editing and selection event topics, but the pane is only
 * placed in a scroll pane and made visible when showText is first called. The shown flag keeps
 * showText to one run per frame, and the scroller-based getters depend on that run. Closing is
 * handled here: internalFrameClosing asks to save when this is the last view of a modified
 * document, and then disposes the frame and clears the pane. Two static helpers build the frame
 * title and the main window title from the stored document data.
 */
package clark.editor.XMLText;

import clark.editor.ClarkEditor;
import clark.editor.LayoutManager;
import clark.events.ClarkEvent;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class XMLFrame extends JInternalFrame
  implements InternalFrameListener {

  public XMLTextPane text;
  /**
   * Set by showText so that a second call does not build another scroll pane.
   */
  public boolean shown;
  /**
   * Stays null until showText runs, so getPosition and getVisibleRectangle throw if they are
   * called before that.
   */
  public JScrollPane scroller;

  /**
    * Creates a new <code>XMLFrame</code> instance.
    *
    * @param doc a <code>Long</code> value
    */
  public XMLFrame(Long doc) {
    // The title passed here is null and is replaced by makeTitle on the next line.
    super(null, true, //resizable
          true, //closable
          true, //maximizable
          true);//iconifiable

    setTitle(makeTitle(doc));

    text = new XMLTextPane();
    text.setTextParent(this);

    //set default text colors
    text.setBackground(Color.lightGray);
    text.setForeground(Color.black);
    text.setSelectedTextColor(Color.black);
    text.setSelectionColor(Color.red);

    text.setEditable(true);

    /* subscribe to events...
     */
    ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.TEXT_NODE_TRIMMED,text,null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.XML_TEXT_CHANGE,text,null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.XML_ELEMENT_DELETE,text,null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.EDITOR_ELEMENT_SEL_CHANGE,text,null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.XML_INSERT_NEW_TAG,text,null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.XML_SINGLE_ELEMENT_DELETE,text,null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.REPLACE_NODE_IN_TEXT,text,null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.REPAINT_NODE_IN_TEXT,text,null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.CHANGE_PARENT_IN_TEXT,text,null);
    ClarkEditor.EVENT_MANAGER.topicSubscribe(ClarkEvent.ADVANCED_SELECTION_IN_AREA,text,null);

    // Closing is left to internalFrameClosing, which can cancel at the save prompt; a default
    // close operation would hide or dispose the frame before the user answers.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    addInternalFrameListener(this);

    shown = false;
  }//XMLFrame constructor

  public XMLTextPane getTextPane() {
    return text;
  }

  public void showText() {
    if (shown) return;
    scroller = new JScrollPane();
    // The pane listens to viewport changes and to the vertical scroll bar's adjustments, even
    // though that bar is never displayed.
    scroller.getViewport().add(text);
    scroller.getViewport().addChangeListener(text);
    scroller.setViewportBorder(BorderFactory.createLineBorder(Color.white));
    scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
    scroller.getVerticalScrollBar().addAdjustmentListener(text);

    this.getContentPane().add(scroller);
    setVisible(true);

    // Runs after the frame is made visible. It then resets the main window's cursor, status line
    // and enabled state.
    text.updatePageBorders();
    shown = true;
     ClarkEditor.clarkFrame.setCurrentCursor(Cursor.getDefaultCursor().getType());
    ClarkEditor.clarkFrame.setCursor(Cursor.getDefaultCursor());
    ClarkEditor.clarkFrame.clearStatus();
    ClarkEditor.clarkFrame.setEnabled(true);
  }//showText

  public Point getPosition() {
    return scroller.getViewport().getViewPosition();
  }

  public Rectangle getVisibleRectangle() {
    return scroller.getViewport().getViewRect();
  }

  public LayoutManager getLayoutManager() {
    return text.m_document.lm;
  }


  public void internalFrameActivated(InternalFrameEvent event){
  }

  public void internalFrameClosed(InternalFrameEvent event){
  }

  public void internalFrameDeactivated(InternalFrameEvent event){
  }

  public void internalFrameDeiconified(InternalFrameEvent event){
  }

  public void internalFrameIconified(InternalFrameEvent event){
  }

  public void internalFrameOpened(InternalFrameEvent event){
  }

  /**
    * Asks to save a modified document when its last frame is closed,
    * then disposes of the frame.
    *
    * @param event an <code>InternalFrameEvent</code> value
    */
  public void internalFrameClosing(InternalFrameEvent event){
    Long corpus = text.getDocID();
    // A count below 2 means this is the only open view of the document. For example, with two
    // frames on document 5, closing either one gives a count of 2 and no prompt.
    if(CLaRKInternalFrameAdapter.countFramesForDoc(corpus,ClarkEditor.getDesktop().getAreasList())<2
       && ClarkEditor.MEMORY.isModified(corpus)){
      int s = JOptionPane.showConfirmDialog(ClarkEditor.clarkFrame,"Save changes to "+
               ClarkEditor.MEMORY.getDocumentDescription(corpus)+"?","File Not Saved",
               JOptionPane.YES_NO_CANCEL_OPTION);
      // YES saves and then falls through to dispose. NO disposes without saving. Cancel, or
      // closing the dialog, returns and leaves the frame open.
      if(s==JOptionPane.YES_OPTION) ClarkEditor.clarkFrame.commandHandler.handleMenuCommand("Save");
      else if(s!=JOptionPane.NO_OPTION) return;
    }
    this.getContentPane().removeAll();
    dispose();
    text.clear();
    // After this, getTextPane and getLayoutManager no longer work on this frame.
    text = null;
  }

  /* Static methods */

  public static String makeTitle(Long doc) {
    // For example, corpus "news", description "a.xml" (modified) and DTD "tei" give "[news] a.xml*
    // - [DTD : tei]". An empty or null corpus drops the bracket, and a null DTD name prints as
    // "null".
    String name = ClarkEditor.MEMORY.getDocumentDescription(doc);
    String corpus = ClarkEditor.MEMORY.getDocumentCorpusName(doc);
    String dtd = ClarkEditor.MEMORY.getDocumentDTDName(doc);

    if(ClarkEditor.MEMORY.isModified(doc)) name += "*";

    if(corpus!=null&&corpus.length()>0) corpus = "["+corpus+"] ";
    else corpus = "";

    dtd = "[DTD : "+dtd+"]";

    return corpus + name + " - " + dtd;
  }//makeTitle

  public static String makeEditorTitle(Long doc) {
    // Same rules as makeTitle, but with no DTD part and with the fixed application prefix.
    String name = ClarkEditor.MEMORY.getDocumentDescription(doc);
    String corpus = ClarkEditor.MEMORY.getDocumentCorpusName(doc);

    if(ClarkEditor.MEMORY.isModified(doc)) name += "*";

    if(corpus!=null&&corpus.length()>0) corpus = "["+corpus+"] ";
    else corpus = "";

    return "CLaRK System - " + corpus + name;
  }
}
