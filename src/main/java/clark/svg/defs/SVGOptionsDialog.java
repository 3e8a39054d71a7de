/*
 * Modal dialog that edits the shared SVG layout settings held in ClarkEditor.SYSINFO: margins,
 * horizontal and vertical node gaps, background color and antialiasing. The constructor fills each
 * control from those settings. On OK every number is parsed and range-checked before the first
 * setter call, so a bad entry shows an error, changes no setting, and keeps the dialog open. The
 * chosen color lives only in the button's background until OK, and Cancel discards everything.
 */
package clark.svg.defs;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SVGOptionsDialog extends JDialog implements ActionListener
{
    private ClarkTextField hGapF;
    private ClarkTextField vGapF;
    private JButton colBut;
    
    private ClarkTextField leftF;
    private ClarkTextField rightF;
    private ClarkTextField topF;
    private ClarkTextField bottomF;
    
    private JCheckBox useAntialiseCh;
    
    
    /**
     * Package-private, so only code in clark.svg.defs can create this dialog.
     */
    SVGOptionsDialog(JDialog dialog)
    {
        super(dialog, "Options", true);
        
        getContentPane().setLayout(new BorderLayout());
        
        // The 2x4 grid holds two label and field pairs per row: top and bottom, then left and
        // right.
        JPanel p=new JPanel(new GridLayout(2, 4, 3, 3));
        p.setBorder(BorderFactory.createTitledBorder("Margins"));
        
        Insets ins=ClarkEditor.SYSINFO.getSVGMargins();
        
        p.add(new JLabel("Top: "));
        topF=new ClarkTextField();
        topF.setText(""+ins.top);
        p.add(topF);
        
        p.add(new JLabel("Bottom: "));
        bottomF=new ClarkTextField();
        bottomF.setText(""+ins.bottom);
        p.add(bottomF);
        
        p.add(new JLabel("Left: "));
        leftF=new ClarkTextField();
        leftF.setText(""+ins.left);
        p.add(leftF);
        
        p.add(new JLabel("Right: "));
        rightF=new ClarkTextField();
        rightF.setText(""+ins.right);
        p.add(rightF);
        
        getContentPane().add(p, "North");
        
        p=new JPanel(new GridLayout(3, 2, 3, 3));
        p.add(new JLabel("Nodes H gap: "));
        p.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        hGapF=new ClarkTextField();
        hGapF.setText(""+ClarkEditor.SYSINFO.getSVGHGap());
        p.add(hGapF);
        
        p.add(new JLabel("Nodes V gap: "));
        vGapF=new ClarkTextField();
        vGapF.setText(""+ClarkEditor.SYSINFO.getSVGVGap());
        p.add(vGapF);
        
        p.add(new JLabel("Background: "));
        colBut=new JButton("Select");
        colBut.setBackground(ClarkEditor.SYSINFO.getSVGBGColor());
        colBut.addActionListener(this);
        p.add(colBut);
        
        getContentPane().add(p, "Center");

        // The south panel stacks the antialias checkbox above the OK and Cancel buttons.
        p=new JPanel(new GridLayout(2, 1, 0, 0));

        useAntialiseCh=new JCheckBox("Use antialising (smoothing)");
        JPanel ciP=new JPanel();
        useAntialiseCh.setSelected(ClarkEditor.SYSINFO.isSVGAntialise());
        ciP.add(useAntialiseCh);
        p.add(ciP);

        JPanel cP=new JPanel();
        JButton but=new JButton("OK");
        but.addActionListener(this);
        cP.add(but);
        but=new JButton("Cancel");
        but.addActionListener(this);
        cP.add(but);
        p.add(cP);
        
        getContentPane().add(p, "South");
        
        pack();
        
        setLocationRelativeTo(dialog);
    }
    
    
    public void actionPerformed(ActionEvent e)
    {
        // The chosen color is stored only on the button; it reaches the settings at the
        // setSVGBGColor call after OK succeeds.
        if(e.getActionCommand().equals("Select"))
        {
            Color sel=((JButton)e.getSource()).getBackground();
            sel=JColorChooser.showDialog(this, "Choose a color", sel);
            if((sel==null)||(sel.equals(((JButton)e.getSource()).getBackground())))
                return;
            ((JButton)e.getSource()).setBackground(sel);
            return;
        }
        else
            if(e.getActionCommand().equals("Cancel"))
            {
                dispose();
                return;
            }
            else
                if(e.getActionCommand().equals("OK"))
                {
                    try
                    {
                        // Both gaps must be integers in 0..100 inclusive. Blank text gets its own
                        // message; other non-numeric text makes parseInt throw, and that
                        // exception's message is shown instead. For example, "150" reports that
                        // the gap is too big.
                        if(hGapF.getText().trim().length()==0)
                            throw new Exception("No value supplied for horizonal gap. Expected integer in the range (0-100)!");
                        int i=Integer.parseInt(hGapF.getText());
                        if(i>100)
                            throw new Exception("Horizonal gap value too big. Expected integer in the range (0-100)!");
                        if(i<0)
                            throw new Exception("Horizonal gap value too small. Expected integer in the range (0-100)!");
                        
                        if(vGapF.getText().trim().length()==0)
                            throw new Exception("No value supplied for vertical gap. Expected integer in the range (0-100)!");
                        int j=Integer.parseInt(vGapF.getText());
                        if(j>100)
                            throw new Exception("Vertical gap value too big. Expected integer in the range (0-100)!");
                        if(j<0)
                            throw new Exception("Vertical gap value too small. Expected integer in the range (0-100)!");
                        
                        // Margins have no range check, so any int, including a negative one, is
                        // accepted. Each parse is wrapped so the error names the offending margin.
                        int top=0, bottom=0, left=0, right=0;
                        try
                        {
                            top=Integer.parseInt(topF.getText());
                        }
                        catch(Exception ex)
                        {
                            throw new Exception("Invalid integer value for a top margin!");
                        }
                        try
                        {
                            bottom=Integer.parseInt(bottomF.getText());
                        }
                        catch(Exception ex)
                        {
                            throw new Exception("Invalid integer value for a bottom margin!");
                        }
                        try
                        {
                            left=Integer.parseInt(leftF.getText());
                        }
                        catch(Exception ex)
                        {
                            throw new Exception("Invalid integer value for a left margin!");
                        }
                        try
                        {
                            right=Integer.parseInt(rightF.getText());
                        }
                        catch(Exception ex)
                        {
                            throw new Exception("Invalid integer value for a right margin!");
                        }

                        // The arguments go in the order top, left, bottom, right, which differs
                        // from the order of the fields on screen.
                        ClarkEditor.SYSINFO.setSVGMargins(top, left, bottom, right);
                        ClarkEditor.SYSINFO.setSVGHGap(i);
                        ClarkEditor.SYSINFO.setSVGVGap(j);
                        ClarkEditor.SYSINFO.setSVGAntialise(useAntialiseCh.isSelected());
                    }
                    catch(Exception ex)
                    {
                        // Any failure above returns here with the dialog still open, before any
                        // setter has run.
                        JOptionPane.showMessageDialog(this, ex.getMessage(), "Invalid Value", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // The background color is applied outside the try, only after the other
                    // settings were all written without error.
                    ClarkEditor.SYSINFO.setSVGBGColor(colBut.getBackground());
                    dispose();
                    
                    return;
                }
    }
}
