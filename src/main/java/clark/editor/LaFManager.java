/*
 * A modal dialog lists each installed Swing look and feel as a radio button, preselecting the
 * active one and disabling any whose class cannot be instantiated or reports itself unsupported.
 * Clicking a button only records its index. Apply stores the choice in the system settings, as
 * null when it is the platform's system look and feel. It then switches the UIManager and
 * refreshes the main frame's component tree. When none are installed, the constructor stops early
 * and setVisible shows a message instead of the dialog.
 */
package clark.editor;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

  public class LaFManager extends JDialog implements ActionListener {
      private UIManager.LookAndFeelInfo[] allLaFs;
      /**
       * -1 means no radio button has been clicked yet, and Apply does nothing until one is.
       */
      private int chosenIndex = -1;
      
      public LaFManager()
      {
          super(ClarkEditor.clarkFrame, "Look & Feel Manager", true);
          allLaFs = UIManager.getInstalledLookAndFeels();
          if(allLaFs == null || allLaFs.length == 0)
          {
              // The dialog is left without content; setVisible tests the same condition and never
              // shows it.
              return;
          }
          JPanel p1 = new JPanel(new GridLayout(allLaFs.length,1, 5,5)); // one row per L&F
          p1.setBorder(
                       BorderFactory.createTitledBorder("Select Look & Feel"));
          // creating a group
          ButtonGroup group = new ButtonGroup();
          String currentLaFName = UIManager.getLookAndFeel().getName();
          for(int i = 0; i < allLaFs.length; i++)
          {
              // A button starts selected when its name equals the current look and feel's name.
              JRadioButton button = new JRadioButton(allLaFs[i].getName(),
                                                     currentLaFName.equals(allLaFs[i].getName()));
              // Each candidate class is loaded and instantiated here just to ask whether it is
              // supported.
              button.setEnabled(isAvailableLookAndFeel(allLaFs[i].getClassName()));
              // Radio buttons share this listener, and their action command defaults to the button
              // text, the look and feel name matched in actionPerformed.
              button.addActionListener(this);
              group.add(button);
              p1.add(button);
          }
          JPanel p2 = new JPanel();
          JButton applyButton = new JButton("Apply");
          getRootPane().setDefaultButton(applyButton);
          applyButton.addActionListener(this);
          p2.add(applyButton);
          JButton closeButton = new JButton("Close");
          closeButton.addActionListener(this);
          p2.add(closeButton);
          
          // using BorderLayout
          this.getContentPane().setLayout(new BorderLayout());
          this.getContentPane().add(p1, BorderLayout.NORTH);
          this.getContentPane().add(p2, BorderLayout.SOUTH);
          this.pack();
          // fixed width, packed height
          this.setSize(200, this.getHeight());
          this.setLocationRelativeTo(this.getOwner());
      }
      public void setVisible(boolean flag)
      {
          if(!flag)
          {
              super.setVisible(false);
              return;
          }
          
          if(allLaFs == null || allLaFs.length == 0)
          {
              JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
                                            "No Look&Feel schemes available!");
              return;
          }
          else
          {
              super.setVisible(true);
              return;
          }
      }
      public void actionPerformed(ActionEvent e)
      {
          String cmd = e.getActionCommand();
          if(cmd.equals("Close"))
          {
              // Close disposes without applying, so a choice that was never applied is dropped.
              dispose();
              return;
          }
          else if(cmd.equals("Apply"))
          {
              // return from method if still uninitialized
              if(chosenIndex == -1) return;
              updateLookAndFeel(allLaFs[chosenIndex]);
              return;
          }
          else
          {
              // a radio button was chosen: remember its index
              for(int i = 0; i < allLaFs.length; i++)
              {
                  // The index is found by name, so two installed entries with the same name
                  // resolve to the first.
                  if(allLaFs[i].getName().equals(cmd))
                  {  
                      chosenIndex = i;
                      return;
                  }
              }
          }
      } // END OF EH METHOD

      /**
       * Any failure to load, instantiate or cast the class counts as unavailable instead of
       * propagating.
       */
      public static boolean isAvailableLookAndFeel(String lafName) {
          try {
              Class lnfClass = Class.forName(lafName);
              LookAndFeel newLAF = (LookAndFeel)(lnfClass.newInstance());
              return newLAF.isSupportedLookAndFeel();
          } catch(Exception e) {
              return false;
          }
      }

      // new implementation for updating Look and feel
      private void updateLookAndFeel(UIManager.LookAndFeelInfo newLaF)
      {
          LookAndFeel currentLAF = UIManager.getLookAndFeel();
          // Applying the look and feel already active (by name) returns early, skipping the
          // settings update too.
          if(currentLAF != null && currentLAF.getName().equals(newLaF.getName())) return;
          
          // The setting is saved before the switch is tried, so it is recorded even if the switch
          // below fails.
          if(UIManager.getSystemLookAndFeelClassName().equals(allLaFs[chosenIndex].getClassName()))
          {  ClarkEditor.SYSINFO.updateLookAndFeel(null); }
          else
          {
              // yes, we use class name here, which is what Java uses to locate
              ClarkEditor.SYSINFO.updateLookAndFeel(allLaFs[chosenIndex].getClassName());
          }
              
          // call ui manager to update ;
          try
          {
              // set the new one
              UIManager.setLookAndFeel(newLaF.getClassName());
              // Refreshes the main frame's components so they pick up the newly installed UI
              // delegates.
              SwingUtilities.updateComponentTreeUI(ClarkEditor.clarkFrame);
          }
          catch(Exception e)
          {
              // A failed switch is only printed; the saved setting already names the new choice.
              System.out.println("Failed loading L&F: " + newLaF.getClassName());
          }
      }
  } // ENd of class LaFManager
