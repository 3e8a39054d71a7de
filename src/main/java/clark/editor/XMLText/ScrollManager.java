/*
 * Provides a narrow vertical tool bar of icon buttons that scroll an attached text pane by line or
 * by page and pass cut, copy, paste and replace on to it. The buttons start disabled; registerArea
 * binds a pane and its scroll bar and enables them, and clearArea unbinds and disables them again,
 * so actionPerformed acts only while a pane is bound. Each button reports a short action command,
 * and actionPerformed matches that command to choose the operation. The scroll commands move the
 * bound scroll bar by the pane's symbol height or by its visible amount.
 */
package clark.editor.XMLText;

import clark.editor.ClarkEditor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JToolBar;

public class ScrollManager
  extends JToolBar
  implements ActionListener
{
  /**
   * Pane the buttons act on; while it is null, actionPerformed ignores every click.
   */
  private XMLTextPane area = null;
  /**
   * Scroll bar of that pane, set and cleared together with area; the four scroll commands read and
   * move its value.
   */
  private JScrollBar scroller = null;

  private JButton lineUp;
  private JButton lineDn;
  private JButton pageUp;
  private JButton pageDn; 
  private JButton cut;
  private JButton copy;
  private JButton paste;
  private JButton replace;

  /**
   * Builds eight buttons, each fixed at 24 by 32 pixels, disabled, and wired to this listener with
   * a command string that actionPerformed compares against, so a command changed here must be
   * changed there too.
   */
  public ScrollManager() {
    super(JToolBar.VERTICAL);
    lineUp = new JButton(ClarkEditor.jarLoader.loadPic("resources/pic/lineUp.gif"));
    lineUp.setActionCommand("lU");
    lineUp.setToolTipText("Scroll line up");
    lineUp.setMinimumSize(new Dimension(24,32));
    lineUp.setMaximumSize(new Dimension(24,32));
    lineUp.addActionListener(this);
    lineUp.setEnabled(false);
    
    lineDn = new JButton(ClarkEditor.jarLoader.loadPic("resources/pic/lineDown.gif"));
    lineDn.setMaximumSize(new Dimension(24,32));
    lineDn.setMinimumSize(new Dimension(24,32));
    lineDn.setActionCommand("lD");
    lineDn.setToolTipText("Scroll line down");
    lineDn.addActionListener(this);
    lineDn.setEnabled(false);

    pageUp = new JButton(ClarkEditor.jarLoader.loadPic("resources/pic/previousPage.gif"));
    pageUp.setActionCommand("pU");
    pageUp.setToolTipText("Previous page");
    pageUp.setMaximumSize(new Dimension(24,32));
    pageUp.setMinimumSize(new Dimension(24,32));
    pageUp.addActionListener(this);
    pageUp.setEnabled(false);

    pageDn = new JButton(ClarkEditor.jarLoader.loadPic("resources/pic/nextPage.gif"));
    pageDn.setActionCommand("pD");
    pageDn.setToolTipText("Next page");
    pageDn.setMaximumSize(new Dimension(24,32));
    pageDn.setMinimumSize(new Dimension(24,32));
    pageDn.addActionListener(this);
    pageDn.setEnabled(false);

    copy =  new JButton(ClarkEditor.jarLoader.loadPic("resources/pic/copy.gif"));
    copy.setMaximumSize(new Dimension(24,32));
    copy.setMinimumSize(new Dimension(24,32));
    copy.setActionCommand("Copy");
    copy.setToolTipText("Copy");
    copy.addActionListener(this);
    copy.setEnabled(false); 

    cut =  new JButton(ClarkEditor.jarLoader.loadPic("resources/pic/cut.gif"));
    cut.setMaximumSize(new Dimension(24,32));
    cut.setMinimumSize(new Dimension(24,32));
    cut.setActionCommand("Cut");
    cut.setToolTipText("Cut");
    cut.addActionListener(this);
    cut.setEnabled(false);
      
    paste = new JButton(ClarkEditor.jarLoader.loadPic("resources/pic/paste2.gif"));
    paste.setMaximumSize(new Dimension(24,32));
    paste.setMinimumSize(new Dimension(24,32));
    paste.setActionCommand("Paste");
    paste.setToolTipText("Paste");
    paste.addActionListener(this);
    paste.setEnabled(false);

    replace = new JButton(ClarkEditor.jarLoader.loadPic("resources/pic/replace.gif"));
    replace.setMaximumSize(new Dimension(24,32));
    replace.setMinimumSize(new Dimension(24,32));
    replace.setActionCommand("Replace");
    replace.setToolTipText("Replace");
    replace.addActionListener(this);
    replace.setEnabled(false);


    // Separators split the bar into line scrolling, page scrolling and the text editing group,
    // which is headed by an icon label.
    addSeparator(new Dimension(0, 15));
    add(lineUp);
    add(lineDn);
    addSeparator(new Dimension(0, 15));
    add(pageUp);
    add(pageDn);
    addSeparator(new Dimension(0, 25));
    add(new JLabel(ClarkEditor.jarLoader.loadPic("resources/pic/textOnly.gif")));
    add(cut);
    add(copy);
    add(paste);
    add(replace);

    
    // The bar is fixed in place, right-aligned and kept 28 pixels wide, just wider than the
    // 24-pixel buttons.
    setFloatable(false);
    setPreferredSize(new Dimension(28, 400));
    setMaximumSize(new Dimension(28, 400));
    setMinimumSize(new Dimension(28, 100));
    setAlignmentX(Component.RIGHT_ALIGNMENT);
  }
  
  /**
   * Buttons are enabled only on the change from no pane to a pane; registering another pane while
   * one is bound just swaps the targets.
   */
  public void registerArea(XMLTextPane area, JScrollBar scroller) {
    if (this.area == null) {
      lineUp.setEnabled(true);
      lineDn.setEnabled(true);
      pageUp.setEnabled(true);
      pageDn.setEnabled(true);
      cut.setEnabled(true);
      copy.setEnabled(true);
      paste.setEnabled(true);
      replace.setEnabled(true);
    }
    this.area = area;
    this.scroller = scroller;
  }
  
  /**
   * Detaches the pane and disables every button, returning to the state the constructor leaves.
   */
  public void clearArea() {
    this.area = null;
    this.scroller = null;
    lineUp.setEnabled(false);
    lineDn.setEnabled(false);
    pageUp.setEnabled(false);
    pageDn.setEnabled(false);
    cut.setEnabled(false);
    copy.setEnabled(false);
    paste.setEnabled(false);
    replace.setEnabled(false);
  }

    public void actionPerformed(ActionEvent e) {
    // Clicks are ignored when no pane is bound or when its text parent reports isIcon; otherwise
    // focus goes back to the pane before any command runs.
    if (area==null || area.getTextParent().isIcon()) return;
    String action = e.getActionCommand();
    area.requestFocus();
    if (action.equals("lU")) {
      int v = scroller.getValue();
      if (v <= 0) return;
      // externalScroll is set on the pane before the scroll bar moves, so the pane can tell that
      // the coming scroll came from these buttons.
      area.externalScroll = true;
      // Moves up by one symbol height; for example, value 100 with height 16 becomes 84.
      scroller.setValue(v - area.getSymbolHeight());
    } else
    if (action.equals("lD")) {
      int v = scroller.getValue();
      if (v >= scroller.getMaximum()) return;
      area.externalScroll = true;
      scroller.setValue(v + area.getSymbolHeight());
    } else
    if (action.equals("pD")) {
      int v = scroller.getValue();
      if (v >= scroller.getMaximum()) return;
      area.externalScroll = true;
      // Advances by a page less one symbol height, so one line stays in view; for example, value
      // 0, visible amount 400 and height 16 give 384.
      scroller.setValue(v + scroller.getVisibleAmount() - area.getSymbolHeight());
    } else
    if (action.equals("pU")) {
      int v = scroller.getValue();
      if (v <= 0) return;
      area.externalScroll = true;
      // Mirror of page down: value 800, visible amount 400 and height 16 give 416, keeping one
      // line of overlap.
      scroller.setValue(v - scroller.getVisibleAmount() + area.getSymbolHeight());
    } else
    if (e.getActionCommand().equals("Paste")) {
      area.paste();
    } else
    if (e.getActionCommand().equals("Copy")) {
      area.copy();
    } else
    if (e.getActionCommand().equals("Cut")) {
      area.cut();
    } else
    if (e.getActionCommand().equals("Replace")) {
      // Replace is routed through the main frame's command handler as the Text Replace menu
      // command rather than acting on the pane directly.
      ClarkEditor.clarkFrame.commandHandler.handleMenuCommand("Text Replace");
    }
  }
}
