/*
 * A desktop pane that holds the internal frames viewing documents. It keeps its own list of these
 * frames, newest first, and sends document-wide actions (title refresh, view refresh, locking) to
 * every frame whose pane shows a given document ID. createNewFrame builds, places and registers a
 * frame, then loads the document and shows it. removeFrame reverses the registration and
 * unsubscribes the pane from every event topic. The isMaxSet flag records whether a frame was last
 * maximized or restored, so that new frames follow that choice.
 */
package clark.editor.XMLText;

import clark.editor.ClarkEditor;
import clark.w3c.dom.Document;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Objects;

import javax.swing.JColorChooser;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPopupMenu;

public class XMLTextDesktop extends JDesktopPane
  implements ActionListener
{

  /**
   * Starts true, so the first frame opens maximized. It is then updated by the listener that
   * createNewFrame attaches to each frame.
   */
  private boolean isMaxSet = true;

  /**
   * Holds XMLFrame objects, with the newest at the head. It is kept apart from getAllFrames and is
   * exposed through getAreasList.
   */
  private LinkedList textAreas = new LinkedList();

  private CLaRKInternalFrameAdapter frameAdapter = new CLaRKInternalFrameAdapter();

  public CLaRKInternalFrameAdapter getFrameAdapter(){
    return frameAdapter;
  }

  public XMLTextDesktop(){
    if(ClarkEditor.SYSINFO.getTextDesktopBgr()!=null)
      setBackground(ClarkEditor.SYSINFO.getTextDesktopBgr());
    addMouseListener(new MouseAdapter() {
        public void mouseReleased(MouseEvent e) {
          // BUTTON3_MASK has the same value as META_MASK, so this check also fires on a
          // right-button release.
          if((e.getModifiers() & MouseEvent.META_MASK)>0){
            showOptionsPopup(e.getPoint());
          }
        }
      });
  }//XMLTextDesktop

  /**
    * Creates a new <code>XMLFrame</code> instance showing the given document
    * and adds it to the desktop.
    * @param doc Document ID.
    * @param dom Document (not used).
    */
  public void createNewFrame(Long doc, Document dom) {
    XMLFrame frame = new XMLFrame(doc);
    frame.setFrameIcon(ClarkEditor.jarLoader.loadPic("resources/pic/logo.gif"));
    frame.addInternalFrameListener(frameAdapter);
    frame.setSize(300, 300);
    // Cascades from the selected frame. For example, (100,50) becomes (80,70), since x is over 60
    // but y is not over 80. With no selection, (-20,-20) becomes (0,0).
    Point posn = getSelectedFrame() != null ?
                                      getSelectedFrame().getLocation() :
                                      new Point(-20, -20);
    if(posn.x > 60) posn.x -= 20;
    else posn.x += 20;
    if(posn.y > 80) posn.y -= 20;
    else posn.y += 20;
    add(frame);
    frame.setLocation(posn.x, posn.y);
    if(isMaxSet){
        try{
          // A veto is ignored, so the frame keeps its 300 by 300 size.
          frame.setMaximum(true);
        }catch(java.beans.PropertyVetoException ex){}
    }
    XMLTextPane textpane = frame.getTextPane();
    textAreas.addFirst(frame);
    textpane.setActiveCaret(false);
    textpane.setFont(ClarkEditor.SYSINFO.getTextWindowFont());
    textpane.addKeyListener(ClarkEditor.shortcutManager);
    // The font and the shortcut key listener are set before the document is loaded into the pane.
    textpane.setDOMDocument(doc);

    // Never vetoes. It only records each maximize or restore so that the next new frame copies it.
    frame.addVetoableChangeListener(new VetoableChangeListener(){
        public void vetoableChange(PropertyChangeEvent e) throws java.beans.PropertyVetoException{
          if(e.getPropertyName().equals("maximum")){
            isMaxSet =((Boolean)e.getNewValue()).booleanValue();
          }
        }
      });
    textpane.repaint();
    frame.showText();
  }

  public void removeFrame(XMLFrame frame){
      remove(frame);

      // Removes the topic subscriptions made in the XMLFrame constructor, so events stop reaching
      // the pane.
      ClarkEditor.EVENT_MANAGER.allTopicsUnsubscribe(frame.getTextPane());

      textAreas.remove(frame);
      frame.getContentPane().removeAll();
      // When the last frame goes, the attribute table and the message panel are emptied.
      if(textAreas.size()==0){
        ClarkEditor.clarkFrame.m_xmlAttribTable.clear();
        ClarkEditor.clarkFrame.z_xmlMessage.clear();
      }
  }

  public XMLFrame getActiveFrame(){
    // Returns null when no frame is selected, because the cast lets null through.
    return((XMLFrame)getSelectedFrame());
  }

  public XMLTextPane getActiveTextPane(){
    XMLFrame f = getActiveFrame();
    if(f==null) return null;
    else return f.getTextPane();
  }

  public void activateFrame(Long doc){
    JInternalFrame[] frames = getAllFrames();
    // Only the first frame found for the document is deiconified, raised and selected. Vetoes and
    // other exceptions are ignored.
    for(int i=0;i<frames.length;i++)
      if(((XMLFrame)frames[i]).getTextPane().getDocID().equals(doc)){
        try{
          frames[i].setIcon(false);
          frames[i].toFront();
          frames[i].setSelected(true);
        }catch(Exception e){}
        break;
      }
  }

  public void refreshTextTitles(Long doc){
    // The title is built once and applied to every matching frame. The main window title changes
    // only for the current document.
    String title = XMLFrame.makeTitle(doc);
    for(ListIterator iter = textAreas.listIterator();iter.hasNext();){
      XMLFrame frame = (XMLFrame)iter.next();
      if(frame.getTextPane().getDocID().equals(doc))
        frame.setTitle(title);
    }
    if(doc.equals(ClarkEditor.MEMORY.getCurrent())){
      ClarkEditor.clarkFrame.setTitle(XMLFrame.makeEditorTitle(doc));
    }
  }

  /**
   * Runs refreshTextArea on each frame for the document, which reapplies the stored colors and
   * refreshes the view.
   */
  public void refreshAllTextAreas(Long doc){
    for(int i=0;i<textAreas.size();i++){
      XMLFrame frame = (XMLFrame)textAreas.get(i);
      if(frame.getTextPane().getDocID().equals(doc)){
        refreshTextArea(frame);
      }
    }
  }

  /**
   * Only frames on the current document are affected. Each is rebuilt through setDocument rather
   * than refreshed.
   */
  public void refreshAllTextAreasTrue(){
    Long doc = ClarkEditor.MEMORY.getCurrent();
    ClarkEditor.clarkFrame.setStatus("Refreshing views");
    for(int i=0;i<textAreas.size();i++){
      XMLFrame frame = (XMLFrame)textAreas.get(i);
      if(frame.getTextPane().getDocID().equals(doc)){
        ((XMLTextDocument)frame.getTextPane().getDocument()).setDocument();
      }
    }
    ClarkEditor.clarkFrame.clearStatus();
  }

  public void refreshTextArea(XMLFrame frame){
    // A null frame is ignored.
    if(frame==null) return;

    ClarkEditor.clarkFrame.setStatus("Refreshing document");
    XMLTextDocument dd =(XMLTextDocument)
      frame.getTextPane().getDocument();

    dd.setColors(ClarkEditor.SYSINFO.getTagColor(),ClarkEditor.SYSINFO.getTextColor(),
                 ClarkEditor.SYSINFO.getAttrColor(),ClarkEditor.SYSINFO.getCommentColor(),
                 ClarkEditor.SYSINFO.getTextBgColor());
    dd.refreshView();
    ClarkEditor.clarkFrame.clearStatus();

  }

  /**
   * Locks all opened text frames which are viewing the given document.
   * @param doc a <code>Long</code>, ID of the document that is locked.
   */
  public void lockAreas(Long doc){
    //nothing to do while text areas are not shown
    if(!ClarkEditor.SYSINFO.isShowingTextArea()) return;

    for(ListIterator iter = textAreas.listIterator();iter.hasNext();){
      XMLFrame frame = (XMLFrame)iter.next();
      // Objects.equals keeps a null document ID from throwing.
      if(Objects.equals(frame.getTextPane().getDocID(), doc)){
        frame.getTextPane().lockArea();
      }
    }
  }

  /**
   * Unlocks all opened text frames which are viewing the given document.
   * @param doc a <code>Long</code>, ID of the document that is unlocked.
   */
  public void unlockAreas(Long doc){
    //nothing to do while text areas are not shown
    if(!ClarkEditor.SYSINFO.isShowingTextArea()) return;

    for(ListIterator iter = textAreas.listIterator();iter.hasNext();){
      XMLFrame frame = (XMLFrame)iter.next();
      if(Objects.equals(frame.getTextPane().getDocID(), doc)){
        frame.getTextPane().unlockArea();
      }
    }
  }

  final void showOptionsPopup(Point p) {
    JPopupMenu popup = new JPopupMenu("Options");
    // The item label is also its action command, which actionPerformed compares against.
    popup.add(
      "Change Background").addActionListener(this);
    popup.show(this, p.x, p.y);
  }

  private void showColorChooser(){
    Color c = JColorChooser.showDialog(ClarkEditor.clarkFrame,
                                       "Choose background color",getBackground());
    // A null result means the dialog was cancelled, and the background is left unchanged.
    if(c!=null){
        ClarkEditor.SYSINFO.setTextDesktopBgr(c);
        setBackground(c);
    }
  }

  public void actionPerformed(ActionEvent ae) {
    if(ae.getActionCommand().equals("Change Background")){
        showColorChooser();
    }
  }

  public LinkedList getAreasList(){
      return textAreas;
  }

  public void updateUI(){
      super.updateUI();
      // updateUI also runs from the superclass constructor, possibly before the main frame exists,
      // so the null check is needed.
      if(ClarkEditor.clarkFrame!=null)
          CLaRKInternalFrameAdapter.updateDividerWidth(ClarkEditor.clarkFrame.xmlTextSplitPane);
  }

}//XMLTextDesktop
