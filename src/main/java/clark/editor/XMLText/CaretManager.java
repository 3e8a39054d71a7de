package clark.editor.XMLText;

import clark.w3c.dom.Node;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Caret;
import javax.swing.text.Element;

/**
    Keeps the caret of the CLaRK System XMLTextPane out of the markup
    of tags and comments.
 */

public class CaretManager implements ChangeListener, KeyListener {

        public Caret m_caret;
        public boolean m_processCaret;
        public XMLTextDocument text;

        private int m_keyCode;
        private Node lastNode=null;

        /**
         * Registers itself both on the caret, for moves, and on the pane, for key codes that give
         * the move direction.
         */
        public CaretManager (XMLTextPane parent ){

                m_processCaret = true;
                m_caret = parent.getCaret();
                m_caret.addChangeListener (this);
                parent.addKeyListener (this);
                text = ((XMLTextDocument)parent.getDocument());
        }

    /**
     * If a key is pressed we need to validate the old position of the caret
     * When this procedure is called the position of the caret
     * is still in the old position.
     *
     *@param ChangeEvent e ignored
     */
    public void stateChanged(ChangeEvent e) {

        // We must be sure that this is called once and other
        // new call does'nt cause problems

          if (!m_processCaret) {
            return;
          }
          // setDot and moveDot below fire stateChanged again; the flag makes that nested call
          // return at once.
          m_processCaret = false;

          // Get Information about caret position
          int caretPos = m_caret.getDot();
          // Only UP and LEFT count as moving back; any other key, or none, is treated as moving
          // forward.
          int incr = (m_keyCode == KeyEvent.VK_UP ||
                      m_keyCode == KeyEvent.VK_LEFT) ? 0 : 1;

          // Get PosTree at caretPos
          PosTree tree = PosTree.getPosTree(text.posTree, caretPos);
          if( tree == null ) {
              System.out.println("In caret null");
              m_processCaret = true;
              return;
          }

          int offset = -1;
          switch (tree.node.getNodeType()) {
              case Node.ELEMENT_NODE: // element
                  // A caret exactly at the start of the open tag or of the close tag is left
                  // alone.
                  if (tree.getOpenStart() != caretPos
                  && (tree.single || tree.getCloseStart() != caretPos)) {

                      if (incr == 0) { // moving right to the left
                          if (tree.single
                          || caretPos <= tree.getOpenEnd()) {
                              offset = getValidPosInOpen(caretPos, tree, incr);
                          }
                          else offset = tree.getCloseStart();
                      }
                      else { // moving left to the right
                          if (tree.single
                          || caretPos < tree.getCloseStart()) {
                              offset = getValidPosInOpen(caretPos, tree, incr);
                          }
                          else  offset = tree.getCloseEnd();

                      }
                  }
                  break;

              // Comment markup is the 4-char "<!--" and the 3-char "-->". With openStart 10 and
              // caret 12, forward gives 14 and backward gives 10.
              case Node.COMMENT_NODE: // comment
                  if (tree.getOpenStart() == caretPos) break;
                  if (tree.getOpenStart()+4 > caretPos) {
                      offset = tree.getOpenStart() + 4*incr;
                  }
                  else {
                      if (tree.getCloseEnd()-3 < caretPos) {
                          offset = tree.getCloseEnd()-3 + incr*3;
                      }
                  }
                  break;
          }

          if( offset > -1 ) {
              // With a selection, the stored key code is replaced by the side the caret is on, so
              // isMovingLeft follows the selection direction.
              if( text.parent.getSelectionStart() != text.parent.getSelectionEnd()) { // HIGHLIGTHED TEXT
                  if( text.parent.getSelectionStart() == caretPos ) { //LEFT MOVE
                      m_keyCode = KeyEvent.VK_LEFT;
                  }
                  else //RIGTH MOVE
                      m_keyCode = KeyEvent.VK_RIGHT;
              }
              // A mark different from the dot means a selection; moveDot keeps the mark, while
              // setDot collapses it.
              if (m_caret.getMark() != m_caret.getDot() )
                  m_caret.moveDot( offset );
              else
                  m_caret.setDot( offset );

          }

          m_processCaret = true;
    } // end stateChanged

     /**
      * Key listener
      */
     public void keyTyped (KeyEvent ke) { }

     /**
      * Store last key pressed
      */
     public void keyPressed (KeyEvent ke) {
        m_keyCode = ke.getKeyCode();
     }

     public void keyReleased (KeyEvent ke) {
     }

    /**
     * Passing false turns off all caret correction until it is set back to true.
     */
    public void setActive(boolean dep) {
        this.m_processCaret = dep;
    }

    public boolean isMovingLeft() {
        return (m_keyCode  == KeyEvent.VK_UP ||
                m_keyCode == KeyEvent.VK_LEFT );
    }

    //////////////////////////// PRIVATE HELPERS ///////////////////////////////

    /**
     * get the caret to the new position when in element in the open tag
     * by left = 0; by right = 1 movement
     * with potencial attributes
     */
    private int getValidPosInOpen( int curPos, PosTree tree, int side ) {


        // A single (empty) element is one tag, so its movable span runs up to the close end.
        int end = tree.single ? tree.getCloseEnd() : tree.getOpenEnd();
        int begin = tree.getOpenStart();

        // no attributes
        if( tree.node.getAttributes().getLength() == 0 )
            return getABorder(begin, end, side);

        Element paraEl = text.getParagraphElement(curPos);
        // inside the open tag
        int n = paraEl.getElementIndex(curPos);
        Element el = paraEl.getElement(n);
        // Only runs carrying attribute "T" move the caret. The result is clamped to [begin, end],
        // and -1 leaves the caret where it is.
        if (el.getAttributes().isDefined("T")) {
          if (curPos == el.getStartOffset())
              return  -1;
          if (side == 1) { //right side
              int tmp = el.getEndOffset();
              if (tmp > end)
                return  end;
              else return tmp;
          }
          else {
              int tmp = el.getStartOffset();
              if (tmp<begin)
                  return begin;
              else return tmp;
          }
        }
        return -1;

    }

    /**
     * private help that extract the name of an attribute given
     * the < att = value > at least 1 space and = are needed
     */
    private static String getAttrName(String atts, int start) {
        int ini = atts.lastIndexOf(" ", start-1)+1;
        return atts.substring(ini, start-2) ;
    }

    private int getABorder( int begin, int end, int side ){
        return side == 0 ? begin : end ;
    }

  public static int[] getAttributeForText(String atts, PosTree tree, int pos) {

        if (tree.node.getAttributes().getLength() == 0)
            return null;
      pos -= tree.getOpenStart();
      // Skips '=' and the opening quote. indexOf returning -1 gives ini 1, the not-found case. For
      // <a id="x">, ini is 7, the name is "id", and the result is {3, 7, 1}.
      int ini = atts.indexOf('=', atts.indexOf('<'))+2;
      if (ini == 1)
          return null;
      String attr = getAttrName(atts, ini);
      int ammount = ((clark.w3c.dom.Element)tree.node).getAttribute(attr).length();
      // pos is relative to the open start. The walk continues while pos lies past the current
      // value.
      while (pos > ini+ammount) {
            ini = atts.indexOf('=', ini+ammount) + 2;
          if (ini == 1)
              return null;
            attr = getAttrName(atts, ini);
            ammount = ((clark.w3c.dom.Element)tree.node).getAttribute(attr).length();
      }
      int[] ret=new int[3];
      ret[0] = ini-2-attr.length();
      ret[1] = ini;
      ret[2] = ammount;
      return ret;
  }
}
