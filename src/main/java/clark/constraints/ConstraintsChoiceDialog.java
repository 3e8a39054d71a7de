/*
 * Modal dialog through which a Constrainer offers the values allowed at a target, given as Tokes
 * or Nodes, in a combo box. Every button, and in modes other than exec mode 200 the combo box too,
 * sends its events to the owner's actionPerformed, so the owner drives all choices. The title ends
 * in "(v)" for mode 200 and "(i)" otherwise. setDialogData reads that suffix to tell which layout
 * is on screen and rebuilds the layout only when the mode changes. Picking a value shows its help
 * text from the owner's helpTable in the XPath expression area.
 */
package clark.constraints;

import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTree;
import clark.tokenizer.Toke;
import clark.w3c.dom.Node;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * The dialog displaying possibilities for the result of value constraints
 * application.
 */

public class ConstraintsChoiceDialog extends JDialog implements WindowListener {

  private Constrainer owner;

  public JButton nextButton;
  public JComboBox choicesBox;


  /**
   * @param applicable Can be Toke or Node
   */

  public ConstraintsChoiceDialog(Constrainer owner, Object[] applicable,
                                 String constraintName, Object current,
                                 ValueConstraint constraint,
                                 boolean knownTarget) {
    super(ClarkEditor.clarkFrame,"",true);
    this.owner = owner;
    boolean insertMode = constraint.getExecMode() == 200;
    setTitle(constraintName+(insertMode ? "(v)" : "(i)"));
    choicesBox = new JComboBox(applicable);
    choicesBox.setFont(ClarkEditor.SYSINFO.getFieldFont());
    choicesBox.setBackground(Color.white);
    choicesBox.setMaximumRowCount(10);
    if (current != null) {
      // When nothing matches, findItemIndex returns 0, so the first item gets selected.
      choicesBox.setSelectedIndex(findItemIndex(applicable,current));
    }
    if (!insertMode) {
      choicesBox.addActionListener(this.owner);
    }
    choicesBox.setRenderer(new ConstListener(this));

    // Both layouts built by arrangeDialog add exactly five components, which fills these five
    // rows.
    getContentPane().setLayout(new GridLayout(5,1,2,2));
    arrangeDialog(insertMode,knownTarget);
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    addWindowListener(this);
    Point p = null;
    // getWidth is valid here because arrangeDialog has already called pack. In text-area mode the
    // dialog sits just left of the active frame and 20 pixels lower.
    if (ClarkEditor.SYSINFO.isShowingTextArea()) {
     // old mode:
      p = ClarkEditor.getDesktop().getActiveFrame().getLocationOnScreen();
      p.setLocation( (int)p.getX()-this.getWidth(),
                    (int)p.getY()+20);
    }
    else {
      // treeDesktop mode must be:
      XMLTree tree = ClarkEditor.clarkFrame.treeDesktop.getActiveTree();
      Point frameLoc = tree.getParentFrame().getLocationOnScreen();
      p = new Point(frameLoc.x+100,frameLoc.y+50);
      // Keeps the dialog's right edge inside the tree frame. For example, with the frame at x=200
      // and width 400 and a dialog 350 wide, p.x=300 would end at 650, past 600, so it becomes
      // max(0, 600-350)=250.
      if (p.x + this.getWidth() >
          frameLoc.x + tree.getParentFrame().getWidth()) {
        p.x = Math.max(0,
                       frameLoc.x +
                       tree.getParentFrame().
                       getWidth() - getWidth());

      }
    }
    if (p != null) {
      setLocation(p);
    }
  }

  private void arrangeDialog( boolean insertMode, boolean insertAtKnown) {
    JButton butt;
    // Add the common components
    butt = new JButton("Close");
    butt.addActionListener(this.owner);
    getContentPane().add(butt);
    nextButton = new JButton();
    if (insertAtKnown) {
      nextButton.setText("Next Target");
    }
    else {
      nextButton.setText("Next Constraint");
    }
    nextButton.addActionListener(this.owner);
    getContentPane().add(nextButton);
    if (!insertMode) {
      JButton cur = new JButton("OK");
      cur.addActionListener(this.owner);
      cur.setDefaultCapable(true);
      getContentPane().add(cur);
      JButton other = new JButton("Set Other Item");
      other.addActionListener(this.owner);
      getContentPane().add(other);
      getRootPane().setDefaultButton(cur);
    }
    else {
      butt = new JButton("Insert");
      // Uses the "OK" command so the owner handles Insert exactly like OK.
      butt.setActionCommand("OK");
      butt.addActionListener(this.owner);
      getContentPane().add(butt);
      getContentPane().add(new JLabel("Possibilities:"));
      nextButton.setDefaultCapable(true);
      getRootPane().setDefaultButton(nextButton);
    }
    getContentPane().add(choicesBox);
    pack();
  }

  public void setDialogData(Object[] applicable,
                            String constraintName,
                            Object current,
                            ValueConstraint constraint,
                            boolean insertAtKnown) {
  // Now set all data if the dialog is currently visible
     boolean insertMode = getTitle().endsWith("(v)");
     boolean newMode = constraint.getExecMode() == 200;
     setTitle(constraintName+(newMode ? "(v)" : "(i)"));
     // The same choicesBox is reused across rebuilds, so its owner listener is only detached or
     // attached when the mode flips.
     if (insertMode != newMode) {
       getContentPane().removeAll();
       if (newMode) {
         choicesBox.removeActionListener(this.owner);
       }
       else {
         choicesBox.addActionListener(this.owner);
       }
       arrangeDialog(newMode,insertAtKnown);
     }
     // The box stays disabled while its items are removed, re-added and reselected, and is enabled
     // again only once refilling is done.
     choicesBox.setEnabled(false);    // deactivate because of listener
     // must first refill the choice box:
     choicesBox.removeAllItems();
     for (int i = 0; i < applicable.length; i++) {
       choicesBox.addItem(applicable[i]);
     }
     if (current != null) {
       choicesBox.setSelectedIndex(findItemIndex(applicable,current));
     }
     choicesBox.setEnabled(true);
     // Set here as well, because arrangeDialog only runs when the mode changed.
     if (insertAtKnown) {
       nextButton.setText("Next Target");
     }
     else {
       nextButton.setText("Next Constraint");
     }


  }

  public void forceSelectionChanged() {
    choiceSelectionChanged(choicesBox.getSelectedItem());
  }

  /**
   * Toke values are looked up by getRealVal and anything else by toString. When no help text
   * exists or it is blank, the value itself is shown.
   */
  public void choiceSelectionChanged(Object nextObj) {
    if (owner.helpTable == null) {
      return;
    }
    String tempStr = ((nextObj instanceof Toke)? ((Toke)nextObj).getRealVal() :
                       nextObj.toString());
    // Display help in the XPath expression area:
    String helpStr = (String)owner.helpTable.get(tempStr);
    if (helpStr == null || helpStr.trim().length() == 0) {
      helpStr = tempStr;
    }
    ClarkEditor.clarkFrame.setXPathExpr(helpStr,Color.blue,false);
  }

  public void windowOpened(WindowEvent e) {
  }
  public void windowClosing(WindowEvent e) {
	// Turns closing the window into the owner's "Close" action, so it behaves like the Close
	// button; DISPOSE_ON_CLOSE then disposes the dialog.
	owner.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,
						"Close"));
  }
  public void windowClosed(WindowEvent e) {}
  public void windowIconified(WindowEvent e) {}
  public void windowDeiconified(WindowEvent e) {}
  public void windowActivated(WindowEvent e) {
    // Keeps the text selection in the active pane visible while the dialog has focus.
    if (ClarkEditor.SYSINFO.isShowingTextArea()) {
      ClarkEditor.getDesktop().getActiveTextPane().getCaret().setSelectionVisible(
      true);
    }
  }
  public void windowDeactivated(WindowEvent e) {
  }

  /**
   * Toke items match only a Toke target, by real value; other items are treated as Nodes and match
   * a non-Toke target by node name. The first match wins.
   */
  private int findItemIndex(Object[] items, Object target) {
    int n = 0;
    boolean isToke = target instanceof Toke;
    for (int i = 0; i < items.length; i++) {
      if (items[i] instanceof Toke) {
        if (isToke &&
            ((Toke)target).getRealVal().equals(((Toke)
                                                items[i]).getRealVal())) {
          n = i; break;
        }
      }
      else if (!isToke && ((Node)target).getNodeName().equals(((Node)
                                                items[i]).getNodeName())) {
        n = i; break;
      }
    }
    return n;
  }

}
