/*
 * Modal dialog that edits a LayoutLinkRec: its stroke color and width, its curve deviation, and
 * its targets and reference XPath expressions, with a live preview of the link drawn as an arc.
 * The constructor fills the controls from the record and draws the first preview. Actions that are
 * not OK or Cancel fall through to redraw the preview after clamping the width and deviation text;
 * this includes Enter in a text field or a newly chosen color. OK validates through updateRule and
 * writes changed values into the same record. Cancel, closing the window, or OK with nothing
 * changed leave getResult returning null, so callers read it after the modal dialog returns.
 */
package clark.svg.defs;

import clark.common.ClarkComboBox;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.svg.layout.LayoutLinkRec;
import clark.svg.shapes.SVGArc;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class SVGLinkEditor extends JDialog implements ActionListener
{
    /**
     * The record is updated in place on OK and set to null on Cancel, on window close, or when OK
     * finds no change; getResult reports whichever of these applies.
     */
    private LayoutLinkRec editedRec;
    
    private ClarkTextField strokeWidthF;
    private JButton strokeBut;
    
    private JLabel monitor;
    
    private ClarkComboBox targetF;
    private ClarkComboBox referenceF;
    private ClarkTextField deviationF;
    
    /**
     * Set true only at the end of the constructor, so actionPerformed redraws the preview only
     * once every control exists.
     */
    private boolean shown=false;
    
    
    public SVGLinkEditor(LayoutLinkRec editedRec, JDialog dialog)
    {
        super(dialog, "Layout Link Editor", true);
        
        this.editedRec=editedRec;
        
        getContentPane().setLayout(new BorderLayout());
        
        JPanel monP=new JPanel();
        monP.setBorder(BorderFactory.createTitledBorder("Preview"));
        
        monitor=new JLabel(" ");
        
        // constructLinkShape sizes its image and arc from the label's current size, so this
        // preferred size sets the preview area.
        monitor.setPreferredSize(new Dimension(70, 50));
        monP.add(monitor);
        
        getContentPane().add(monP, "North");
        
        JPanel p=new JPanel(new GridLayout(4, 1, 3, 3));
        
        JPanel p2;
        
        JPanel p3=new JPanel();
        p3.add(new JLabel("Color :  "));
        strokeBut=new JButton("Select");
        // The button's background holds the chosen color; updateRule and constructLinkShape read
        // it back from here.
        strokeBut.setBackground(editedRec.stroke);
        
        strokeBut.addActionListener(this);
        p3.add(strokeBut);
        
        p3.add(new JLabel(" Width : "));
        
        strokeWidthF=new ClarkTextField(3);
        strokeWidthF.setText(""+editedRec.strokeWidth);
        strokeWidthF.addActionListener(this);
        p3.add(strokeWidthF);
        
        p3.add(new JLabel(" Deviation [-50, 50] : "));
        
        deviationF=new ClarkTextField(4);
        deviationF.setText(""+editedRec.curveParam);
        deviationF.addActionListener(this);
        p3.add(deviationF);
        p3.add(new JLabel("%"));
        
        p.add(p3);
        
        // FlowLayout alignment 0 is FlowLayout.LEFT, so each label and combo box row is
        // left-aligned.
        p3=new JPanel(new FlowLayout(0));
        p3.add(new JLabel("Targets : "));
        
        targetF=new ClarkComboBox();
        targetF.setPreferredSize(new Dimension(300, 25));
        
        targetF.setText(editedRec.targetDef);
        p3.add(targetF);
        p.add(p3);
        
        p3=new JPanel(new FlowLayout(0));
        p3.add(new JLabel("Reference : "));
        
        referenceF=new ClarkComboBox();
        referenceF.setPreferredSize(new Dimension(300, 25));
        
        referenceF.setText(editedRec.referenceDef);
        p3.add(referenceF);
        p.add(p3);
        
        
        p2=new JPanel();
        JButton but=new JButton("OK");
        but.addActionListener(this);
        p2.add(but);
        but=new JButton("Cancel");
        but.addActionListener(this);
        p2.add(but);
        p.add(p2);
        
        getContentPane().add(p, "Center");
        
        pack();
        
        setLocationRelativeTo(getOwner());
        
        // Closing the window goes through the same Cancel branch, so the record is cleared exactly
        // as with the Cancel button.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "Cancel"));
            }
        });
        // Without DO_NOTHING_ON_CLOSE the default close would hide the dialog without running the
        // Cancel branch.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        
        shown=true;
        // The first preview is drawn after pack() so the monitor label already has a nonzero size
        // for the BufferedImage.
        constructLinkShape();
    }
    
    
    public void actionPerformed(ActionEvent e)
    {
        // Cancel clears editedRec after disposing, so getResult returns null and the caller treats
        // the edit as discarded.
        if(e.getActionCommand().equals("Cancel"))
        {
            dispose();
            editedRec=null;
            return;
        }
        else
            if(e.getActionCommand().equals("OK"))
            {
                try
                {
                    // On invalid input updateRule throws; the message is shown and the dialog
                    // stays open for correction.
                    updateRule();
                }
                catch(Exception ex)
                {
                    JOptionPane.showMessageDialog(this, ex.getMessage(), "Invalid Link", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                dispose();
                
                return;
            }
            else
                if(e.getActionCommand().equals("Select"))
                {
                    // The button's current color is the chooser's starting value; a cancelled
                    // chooser or the same color returns without redrawing.
                    Color sel=((JButton)e.getSource()).getBackground();
                    sel=JColorChooser.showDialog(this, "Choose a color", sel);
                    if((sel==null)||(sel.equals(((JButton)e.getSource()).getBackground())))
                        return;
                    ((JButton)e.getSource()).setBackground(sel);
                }
        
        // Reached only for a newly chosen color or for other commands such as Enter in a text
        // field; OK and Cancel have already returned.
        if(shown)
            constructLinkShape();
    }
    
    
    /**
     * Returns null after Cancel, window close, or OK with no change; otherwise it returns the same
     * record instance with its fields updated.
     */
    public LayoutLinkRec getResult()
    {
        return editedRec;
    }
    
    
    /**
     * Checks both expressions before touching the record, so a thrown exception leaves the record
     * unchanged. Unlike constructLinkShape, unparsable numbers fall back to fixed defaults here,
     * not to the record's values.
     */
    private boolean updateRule()
    throws Exception
    {
        if(targetF.getText().trim().length()==0)
            throw new Exception("No targets expression supplied!");
        if(referenceF.getText().trim().length()==0)
            throw new Exception("No reference expression supplied!");
        
        // return type 1 is a node-set
        try
        {
            // The inner node-set check also throws inside this try, so its message gets the same
            // "Invalid targets expression" prefix as a compile failure.
            if(MainXPath.compile(targetF.getText()).getReturnType()!=1)
                throw new Exception("Expression does not return a node-set!");
        }
        catch(Exception ex)
        {
            throw new Exception("Invalid targets expression:\n"+ex.getMessage());
        }
        
        try
        {
            if(MainXPath.compile(referenceF.getText()).getReturnType()!=1)
                throw new Exception("Expression does not return a node-set!");
        }
        catch(Exception ex)
        {
            throw new Exception("Invalid reference expression:\n"+ex.getMessage());
        }
        // Width is clamped to 0..15, but a negative value becomes 2, not 0: "20" gives 15, "-3"
        // gives 2, and "abc" keeps 2.
        int strokeWidth=2;
        try
        {
            strokeWidth=Integer.parseInt(strokeWidthF.getText());
            if(strokeWidth>15)
            {
                strokeWidth=15;
            }
            if(strokeWidth<0)
            {
                strokeWidth=2;
            }
        }
        catch(Exception ex)
        {
        }
        
        // Deviation is clamped to -50..50: "70" gives 50, "-80" gives -50, and unparsable text
        // keeps 20.
        int curveParam=20;
        try
        {
            curveParam=Integer.parseInt(deviationF.getText());
            if(curveParam>50)
            {
                curveParam=50;
            }
            if(curveParam<-50)
            {
                curveParam=-50;
            }
        }
        catch(Exception ex)
        {
        }
        
        // Each field is compared and written separately; changed records whether any one differed.
        // The byte cast below is lossless because the width was clamped to 0..15.
        boolean changed=false;
        if(!editedRec.stroke.equals(strokeBut.getBackground()))
        {
            editedRec.stroke=strokeBut.getBackground();
            changed=true;
        }
        
        if(editedRec.strokeWidth!=strokeWidth)
        {
            editedRec.strokeWidth=(byte)strokeWidth;
            changed=true;
        }
        
        if(!targetF.getText().equals(editedRec.targetDef))
        {
            editedRec.targetDef=targetF.getText();
            changed=true;
        }
        
        if(!referenceF.getText().equals(editedRec.referenceDef))
        {
            editedRec.referenceDef=referenceF.getText();
            changed=true;
        }
        
        if(editedRec.curveParam!=curveParam)
        {
            editedRec.curveParam=curveParam;
            changed=true;
        }
        
        // an unchanged link yields no result
        editedRec=changed?editedRec:null;
        return changed;
    }
    
    
    /**
     * Repeats updateRule's clamping but writes the clamped value back into the field, and
     * unparsable text falls back to the record's current value. For example, width "99" is drawn
     * as 15 and the field shows "15".
     */
    private void constructLinkShape()
    {
        int strokeWidth=editedRec.strokeWidth;
        try
        {
            strokeWidth=Integer.parseInt(strokeWidthF.getText());
            if(strokeWidth>15)
            {
                strokeWidth=15;
                strokeWidthF.setText("15");
            }
            if(strokeWidth<0)
            {
                strokeWidth=2;
                strokeWidthF.setText("2");
            }
        }
        catch(Exception ex)
        {
            strokeWidthF.setText(""+strokeWidth);
        }
        
        int curveParam=editedRec.curveParam;
        try
        {
            curveParam=Integer.parseInt(deviationF.getText());
            if(curveParam>50)
            {
                curveParam=50;
                deviationF.setText("50");
            }
            if(curveParam<-50)
            {
                curveParam=-50;
                deviationF.setText("-50");
            }
        }
        catch(Exception ex)
        {
            deviationF.setText(""+curveParam);
        }
        
        // The points are inset 10 pixels from the label's corners, e.g. (10, 40) and (60, 10) for
        // a 70x50 label, plus the clamped deviation.
        SVGArc arc=new SVGArc(10, monitor.getHeight()-10, monitor.getWidth()-10, 10, curveParam);
        arc.stroke=strokeWidth;
        arc.col=strokeBut.getBackground();
        
        // The image is sized to the monitor, and the shared background color and antialias setting
        // are used, so the preview follows the options dialog's settings.
        BufferedImage prev=new BufferedImage(monitor.getWidth(), monitor.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g2=(Graphics2D)prev.getGraphics();
        if(ClarkEditor.SYSINFO.isSVGAntialise())
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        g2.setColor(ClarkEditor.SYSINFO.getSVGBGColor());
        g2.fillRect(0, 0, prev.getWidth(), prev.getHeight());
        arc.draw(g2);
        
        monitor.setIcon(new ImageIcon(prev));
    }
}
