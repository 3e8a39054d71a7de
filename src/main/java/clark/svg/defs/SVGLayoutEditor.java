/*
 * Modal dialog that edits one LayoutRec through a form for node shape, outline, fill, parent arc,
 * label pattern and font, child XPath and context restriction, all seeded from the record passed
 * in. Control events go to actionPerformed, which enables or disables dependent controls, opens
 * colour and font choosers, and redraws a sample node through constructTrueShape. OK runs
 * updateRule, which copies the record, validates and compiles the expressions, and stores either
 * the changed copy or the original record in resultRec. Cancel or closing the window sets
 * resultRec to null, and getResult, isConfirmed and isModified report the outcome once the dialog
 * is disposed.
 */
package clark.svg.defs;

import clark.charConverter.FontDialog;
import clark.common.ClarkComboBox;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.editor.XMLTree.layout.TreeLayoutManager;
import clark.svg.layout.LayoutRec;
import clark.svg.shapes.SVGOval;
import clark.svg.shapes.SVGRect;
import clark.svg.shapes.SVGShape;
import clark.svg.shapes.SVGText;
import clark.validator.Validator;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SVGLayoutEditor extends JDialog implements ActionListener
{
	/**
	 * Record being edited; updateRule assigns changes only to a clone of it and uses this record
	 * as the baseline for every comparison.
	 */
	private LayoutRec editedRec;
	/**
	 * Null until OK succeeds and null again after Cancel; otherwise either editedRec itself or the
	 * edited clone, which isModified tells apart by identity.
	 */
	private LayoutRec resultRec;
	
	/**
	 * Stays false while the constructor builds controls, so events fired during construction
	 * (setSelectedIndex on shapeChooser fires one) do not draw a preview before fontSizeF,
	 * styleSel and the other inputs exist.
	 */
	private boolean painted = false;
	/**
	 * Shows the rendered preview as its icon; its font metrics also size the sample text.
	 */
	private JLabel monitor;
	/**
	 * Index 0 is rectangle, 1 rounded rectangle, 2 ellipse; the index is stored directly as the
	 * record's shapeType.
	 */
	private JComboBox shapeChooser;
	private ClarkTextField strokeWidthF;
	private JButton strokeBut;
	private JCheckBox useFillCol;
	private JButton fillColorB;
	private JButton parArcBut;
	private ClarkTextField parentArcWidthF;
	/**
	 * Holds the corner-radius slider; shown only while the rounded rectangle (index 1) is
	 * selected.
	 */
	private JPanel sliderPanel;
	/**
	 * Corner radius as a percentage of the shape's smaller side, limited to 10..80.
	 */
	private JSlider slider;
	private JLabel percMonitor;
	
	private ClarkTextField patternF;
	private JButton textColBut;
	private ClarkTextField fontNameF;
	private ClarkTextField fontSizeF;
	private JComboBox styleSel;
	
	private ClarkComboBox childDefF;
	
	/**
	 * Selected means context type 8 (tag name); the xpath radio button is not kept because its
	 * state is the opposite of this one.
	 */
	private JRadioButton nameSelCh;
	private JLabel contextNameLab;
	private ClarkTextField tagNameF;
	private JLabel contextXPathLab;
	private ClarkComboBox xpathContextF;


	public SVGLayoutEditor(LayoutRec rec, JDialog owner)
	{
		// The dialog is modal, so making it visible blocks the caller until it is disposed.
		super(owner, "Layout Rule Editor", true);
		editedRec = rec;

		JPanel outer = new JPanel();
		outer.setLayout(new BoxLayout(outer, BoxLayout.Y_AXIS));
		
		// add shape rules
		JPanel uperPanel = new JPanel(new BorderLayout());
		// Six rows of label and control pairs; the fill row uses a check box in place of the
		// label.
		JPanel shapeR = new JPanel(new GridLayout(6,2,3,3));
		shapeR.setBorder(BorderFactory.createTitledBorder("Shape"));
		// shape chooser
		shapeR.add(new JLabel("Nodes shape:"));
		shapeChooser = new JComboBox();
		shapeChooser.addItem("Rectangle");
		shapeChooser.addItem("Rounded Rect");
		shapeChooser.addItem("Ellipse");
		shapeChooser.addActionListener(this);
		// JComboBox fires an action event here even during construction; actionPerformed tolerates
		// it because sliderPanel is still null and painted is false.
		shapeChooser.setSelectedIndex(rec.shapeType);
		shapeR.add(shapeChooser);
		// stroke width
		shapeR.add(new JLabel("Outline width:"));
		strokeWidthF = new ClarkTextField(""+rec.strokeWidth);
		strokeWidthF.addActionListener(this);
		shapeR.add(strokeWidthF);
		// stroke color
		shapeR.add(new JLabel("Outline color:"));
		strokeBut = new JButton("Select");
		strokeBut.addActionListener(this);
		// Colour buttons act as swatches: their background holds the chosen colour, which
		// constructTrueShape and updateRule read back. All four share the command "Select" and are
		// told apart by event source.
		strokeBut.setForeground(Color.gray);
		strokeBut.setBackground(rec.stroke);
		shapeR.add(strokeBut);
		// fill check box
		useFillCol = new JCheckBox("Background:", rec.fill != null);
		useFillCol.addActionListener(this);
		shapeR.add(useFillCol);
		// fill color
		fillColorB = new JButton("Select");
		fillColorB.setForeground(Color.gray);
		// With no stored fill the button stays disabled at its default background, which the OK
		// path ignores while the check box is cleared.
		if (rec.fill == null) 
			fillColorB.setEnabled(false);
		else
			fillColorB.setBackground(rec.fill);
		fillColorB.addActionListener(this);
		shapeR.add(fillColorB);
		// parent arc color
		shapeR.add(new JLabel("Parent arc color:"));
		parArcBut = new JButton("Select");
		parArcBut.addActionListener(this);
		parArcBut.setForeground(Color.gray);
		parArcBut.setBackground(rec.parentArc);
		shapeR.add(parArcBut);
		// parent arc width
		shapeR.add(new JLabel("Parent arc width:"));
		// No listener: the parent arc width is only read on OK and never appears in the preview.
		parentArcWidthF = new ClarkTextField();
		parentArcWidthF.setText(""+rec.parentArcWidth);
		shapeR.add(parentArcWidthF);
		
		uperPanel.add(shapeR, BorderLayout.WEST);
		
		// create preview monitor
		JPanel previewPanel = new JPanel(new BorderLayout());
		previewPanel.setBorder(BorderFactory.createTitledBorder("Preview"));
		monitor = new JLabel(" ");
		monitor.setBackground(ClarkEditor.SYSINFO.getSVGBGColor());
		JPanel tmp = new JPanel();
		tmp.add(monitor);
		JScrollPane scroll = new JScrollPane(tmp);
		scroll.setBackground(ClarkEditor.SYSINFO.getSVGBGColor());
		scroll.setPreferredSize(new Dimension(100, 70));
		previewPanel.add(scroll);
		// slider (shape type 1 is the rounded rectangle)
		sliderPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// Non-rounded shapes start the slider at 20 instead of the stored radius; for a rounded
		// rectangle rec.radius must lie in 10..80 because the slider model rejects values outside
		// its range.
		int rad = rec.shapeType != 1 ? 20 : rec.radius;
		slider = new JSlider(10, 80, rad);
		slider.setPreferredSize(new Dimension(120, 30));
		slider.setPaintTicks(true);
		slider.setMajorTickSpacing(20);
		slider.setMinorTickSpacing(5);
		sliderPanel.add(new JLabel("Corner Radius (%): "));
		sliderPanel.add(slider);
		percMonitor = new JLabel(" "+slider.getValue()+"%");
		sliderPanel.add(percMonitor);
		// Updates the percentage label and redraws the preview on every slider change, including
		// while dragging.
		slider.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent c)
			{
				updatePercMonitor();
				constructTrueShape();
			}
		});
		previewPanel.add(sliderPanel, BorderLayout.SOUTH);
		
		uperPanel.add(previewPanel, BorderLayout.CENTER);
		sliderPanel.setVisible(rec.shapeType == 1);
		
		outer.add(uperPanel);
		
		// add label definition
		JPanel labelPanel = new JPanel(new GridLayout(2,1,3,3));
		labelPanel.setBorder(BorderFactory.createTitledBorder("Label"));
		JPanel d = new JPanel(new FlowLayout(FlowLayout.LEFT));
		d.add(new JLabel("Label pattern:"));
		// No listener: the preview always draws a fixed sample text, so the pattern only matters
		// on OK.
		patternF = new ClarkTextField(40);
		patternF.setText(rec.label_expr);
		d.add(patternF);
		d.add(new JLabel(" Color: "));
		textColBut = new JButton("Select");
		textColBut.addActionListener(this);
		textColBut.setMargin(new Insets(1,3,1,3));
		textColBut.setForeground(Color.gray);
		textColBut.setBackground(rec.textCol);
		d.add(textColBut);
		labelPanel.add(d);
		d = new JPanel(new FlowLayout(FlowLayout.LEFT));
		d.add(new JLabel("Font: "));
		fontNameF = new ClarkTextField(20);
		// Read-only; the name changes only through the FontDialog opened by the "Change" button.
		fontNameF.setEditable(false);
		fontNameF.setText(rec.fontName);
		d.add(fontNameF);
		JButton b = new JButton("Change");
		b.setMargin(new Insets(1,3,1,3));
		b.addActionListener(this);
		d.add(b);
		d.add(new JLabel(" Size: "));
		fontSizeF = new ClarkTextField(4);
		fontSizeF.setText(""+rec.fontSize);
		d.add(fontSizeF);
		fontSizeF.addActionListener(this);
		d.add(new JLabel(" Style: "));
		styleSel = new JComboBox();
		styleSel.addItem("Plain");
		styleSel.addItem("Bold");
		styleSel.addItem("Italics");
		styleSel.addItem("Bold Italics");
		// Maps Font style bit flags to combo indices; any other value leaves the default index 0
		// (Plain).
		switch (rec.fontStyle)
		{
		case Font.PLAIN: styleSel.setSelectedIndex(0); break;
		case Font.BOLD: styleSel.setSelectedIndex(1); break;
		case Font.ITALIC: styleSel.setSelectedIndex(2); break;
		case (Font.BOLD|Font.ITALIC): styleSel.setSelectedIndex(3); break;
		}
		styleSel.addActionListener(this);
		d.add(styleSel);
		labelPanel.add(d);
		outer.add(labelPanel);
		
		// add children definition
		d = new JPanel(new FlowLayout(FlowLayout.LEFT));
		d.setBorder(BorderFactory.createTitledBorder("Children Definition"));
		d.add(new JLabel("XPath : "));
		childDefF = new ClarkComboBox();
		childDefF.setPreferredSize(new Dimension(400, 22));
		if (rec.childDef != null)
			childDefF.setText(rec.childDef);
		d.add(childDefF);
		outer.add(d);
		
		// add context definition (context type 8: by tag name, 7: by xpath)
		d = new JPanel(new GridLayout(2,1,0,0));
		d.setBorder(BorderFactory.createTitledBorder("Context Restriction"));
		JPanel xx = new JPanel(new FlowLayout(FlowLayout.LEFT));
		ButtonGroup gr = new ButtonGroup();
		// If contextType is neither 7 nor 8, neither radio button starts selected, and updateRule
		// then treats the rule as an xpath restriction.
		nameSelCh = new JRadioButton("by tag name", rec.contextType == 8);
		nameSelCh.setMargin(new Insets(0,0,0,0));
		nameSelCh.addActionListener(this);
		gr.add(nameSelCh);
		xx.add(nameSelCh);
		contextNameLab = new JLabel(" Name: ");
		xx.add(contextNameLab);
		tagNameF = new ClarkTextField(20);
		xx.add(tagNameF);
		JPanel xx2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JRadioButton xpatSel = new JRadioButton("by xpath    ", rec.contextType == 7);
		xpatSel.addActionListener(this);
		xpatSel.setMargin(new Insets(0,0,0,0));
		gr.add(xpatSel);
		xx2.add(xpatSel);
		contextXPathLab = new JLabel(" XPath: ");
		xx2.add(contextXPathLab);
		xpathContextF = new ClarkComboBox();
		xpathContextF.setPreferredSize(new Dimension(350, 22));
		xx2.add(xpathContextF);
		
		// set boxes
		if (rec.contextType == 7)
		{
			// Only one of the two context inputs is enabled, and the stored contextDef is put into
			// that one.
			contextNameLab.setEnabled(false);
			tagNameF.setEnabled(false);
			xpathContextF.setText(rec.contextDef);
		}
		else
		{
			contextXPathLab.setEnabled(false);
			xpathContextF.setEnabled(false);
			tagNameF.setText(rec.contextDef);
		}
		
		d.add(xx);
		d.add(xx2);
		d.setMaximumSize(new Dimension(800, 50));
		outer.add(d);
		
		// add OK CANCEL buttons
		d = new JPanel();
		JButton OK = new JButton("OK");
		OK.addActionListener(this);
		d.add(OK);
		JButton Cancel = new JButton("Cancel");
		Cancel.addActionListener(this);
		d.add(Cancel);
		outer.add(d);
		
		getContentPane().add(outer);
		pack();
		setLocationRelativeTo(getOwner());
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				// Routes the close box through the Cancel branch, so closing the window also
				// leaves resultRec null.
				SVGLayoutEditor.this.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "Cancel"));
			}
		});
		// Without this the window would close itself and skip the Cancel handling above.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// Set only after every control exists, so the first preview can read all of them.
		painted = true;
		constructTrueShape();
	}
	
	/**
	 * Dispatches by action command, which for buttons and check boxes is their label text, so
	 * renaming a label changes which branch runs.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		if (ev.getActionCommand().equals("Cancel"))
		{
			dispose();
			resultRec = null;
			return;
		}
		if (ev.getActionCommand().equals("OK"))
		{
			// On failure the message is shown and the dialog stays open with resultRec unchanged,
			// so the user can correct the input.
			try 
			{
				// get changes made
				updateRule();
			} 
			catch (Exception e) 
			{
				JOptionPane.showMessageDialog(this, e.getMessage(), 
						"Invalid Rule", JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
				return;
			}
			dispose();
			return;
		}
		// show the radius slider only for rounded rectangles
		if ((ev.getSource() == shapeChooser) && (sliderPanel != null))
			sliderPanel.setVisible(shapeChooser.getSelectedIndex() == 1);
		// The check box's command is its label text "Background:".
		if (ev.getActionCommand().equals("Background:"))
			fillColorB.setEnabled(useFillCol.isSelected());
		if (ev.getActionCommand().equals("by tag name"))
		{
			contextNameLab.setEnabled(true);
			tagNameF.setEnabled(true);
			contextXPathLab.setEnabled(false);
			xpathContextF.setEnabled(false);
			// Context toggles return early because they do not affect the preview.
			return;
		}
		if (ev.getActionCommand().equals("by xpath    "))
		{
			contextNameLab.setEnabled(false);
			tagNameF.setEnabled(false);
			contextXPathLab.setEnabled(true);
			xpathContextF.setEnabled(true);
			return;
		}
		// Falls through to the redraw at the end so a new font shows at once.
		if (ev.getActionCommand().equals("Change"))
		{
			// show font dialog
			String fo = new FontDialog(this, fontNameF.getText()).showDialog();
			if (fo != null)
				fontNameF.setText(fo);
		}
		
		if (ev.getActionCommand().equals("Select"))
		{
			// chooser dialog - set color to button
			Color col = ((JButton) ev.getSource()).getBackground();
			Color culcol = JColorChooser.showDialog(this, "Choose a color", col);
			// A cancelled chooser or an unchanged colour returns without redrawing.
			if ((culcol == null) || (culcol.equals(col)))
				return;
			((JButton) ev.getSource()).setBackground(culcol);
		}
		
		// Shape, style, stroke-width, font-size, fill and font events all reach this redraw;
		// painted blocks it during construction.
		if (painted) constructTrueShape();
	}
	
	/**
	 * Draws the sample "AaBbCc" in the chosen font inside the chosen shape onto an offscreen image
	 * and sets it as the monitor's icon.
	 */
	private void constructTrueShape()
	{
		// get font size
		int fontSize = 0;
		try 
		{
			// Font size is clamped to 5..50 and the clamped value written back, e.g. "80" becomes
			// 50; text that is not a number restores editedRec.fontSize.
			fontSize = Integer.parseInt(fontSizeF.getText());
			if (fontSize > 50) 
			{
				fontSize = 50;
				fontSizeF.setText("50");
			}
			if (fontSize < 5) 
			{
				fontSize = 5;
				fontSizeF.setText("5");
			}
		} 
		catch (Exception e) 
		{ 
			fontSize = editedRec.fontSize;
			fontSizeF.setText(""+fontSize);
		}
		// get font style
		int fontStyle = Font.PLAIN;
		switch (styleSel.getSelectedIndex())
		{
		case 0: fontStyle = Font.PLAIN; break;
		case 1: fontStyle = Font.BOLD; break;
		case 2: fontStyle = Font.ITALIC; break;
		default: fontStyle = Font.BOLD | Font.ITALIC; break;
		}		
		// create text preview
		SVGText tex = new SVGText();
		tex.text = "AaBbCc";
		tex.font = new Font(fontNameF.getText(), fontStyle, fontSize);
		tex.setColor(textColBut.getBackground());
		FontMetrics mets = monitor.getFontMetrics(tex.font);
		int inx = SwingUtilities.computeStringWidth(mets, tex.text);
		// Text height is max ascent plus max descent, not the height of this particular string.
		int iny = mets.getMaxDescent()+mets.getMaxAscent();
		tex.setWidth(inx);
		tex.setHeight(iny);
		tex.descent = mets.getMaxDescent();
		// create shape (default is ellipse)
		SVGShape shape;
		// Plain and rounded rectangles are both SVGRect; rounding comes only from rx and ry set
		// below.
		switch (shapeChooser.getSelectedIndex())
		{
		case 0: shape = new SVGRect(); break;
		case 1: shape = new SVGRect(); break;
		case 2: shape = new SVGOval(); break;
		default: shape = new SVGOval();
		}
		// set stroke
		int str = 2;
		try
		{
			str = Integer.parseInt(strokeWidthF.getText());
			if (str > 15)
			{
				str = 15;
				strokeWidthF.setText("15");
			}
			if (str < 0)
			{
				str = 1;
				strokeWidthF.setText("1");
			}
		} 
		catch (Exception e)
		{}
		shape.setStroke(str);
		shape.setColor(strokeBut.getBackground());
		// set fill
		if (useFillCol.isSelected())
			shape.setFill(fillColorB.getBackground());
		// set shape bounds
		shape.setX(10);
		shape.setY(10);
		// Width adds 7 pixels each side of the text (text x is 10+7); height adds a third of the
		// text height plus 4, e.g. iny 15 gives 15+5+4 = 24.
		shape.setWidth(inx+14);
		shape.setHeight(iny+iny/3+4);
		// set radius for round corner rectangle
		if (shapeChooser.getSelectedIndex() == 1)
		{
			int val = slider.getValue();
			// Multiplies before dividing so integer division loses less; e.g. width 60, height 24,
			// slider 20 gives 24*20/100 = 4.
			int rad = Math.min(shape.getWidth(), shape.getHeight())*val/100;
			((SVGRect) shape).rx = rad;
			((SVGRect) shape).ry = rad;
		}
		// place text
		tex.setX(10+7);
		// Centres the text vertically using the shape height; with height 24 and iny 15 this gives
		// 10+12+7 = 29.
		tex.setY(10+shape.getHeight()/2+iny/2);
		// paint 
		BufferedImage bima = new BufferedImage(inx+30, shape.getHeight()+20, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = (Graphics2D) bima.getGraphics();
		g.setColor(ClarkEditor.SYSINFO.getSVGBGColor());
		g.fillRect(0, 0, bima.getWidth(), bima.getHeight());
		// Antialiasing follows the global SVG setting for the shape only and is switched off
		// before the text is drawn.
		if (ClarkEditor.SYSINFO.isSVGAntialise())
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		shape.draw(g);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		tex.draw(g);
		monitor.setIcon(new ImageIcon(bima));
	}
	
	public LayoutRec getResult()
	{
		return resultRec;
	}
	
	public boolean isModified()
	{
		// Identity test: true when updateRule kept the clone, and also true after Cancel, when
		// resultRec is null, so it separates outcomes only together with isConfirmed.
		return resultRec != editedRec;
	}
	
	public boolean isConfirmed()
	{
		return resultRec != null;
	}
	
	/**
	 * Compares each control with editedRec, writes differences into a clone and tracks whether
	 * anything changed; any Exception it throws carries the message actionPerformed shows, and
	 * resultRec is then left untouched.
	 */
	private boolean updateRule() throws Exception
	{
		boolean modified = false;
		LayoutRec workRec = editedRec.cloneRec();
		
		// shape type
		if (editedRec.shapeType != shapeChooser.getSelectedIndex())
		{
			workRec.shapeType = (byte) shapeChooser.getSelectedIndex();
			modified = true;
		}
		// update radius
		if (editedRec.radius != slider.getValue())
		{
			// The radius is always copied to the clone but counts as a change only if the original
			// was a rounded rectangle; a switch to rounded is already flagged by shapeType.
			workRec.radius = slider.getValue();
			if (editedRec.shapeType == 1)
				modified = true;
		}
		// stroke width
		try
		{
			// Same clamping as the preview; text that is not a number keeps the clone's width.
			int str = Integer.parseInt(strokeWidthF.getText());
			if (str > 15)
				str = 15;
			if (str < 0)
				str = 1;
			if (str != editedRec.strokeWidth)
			{
				workRec.strokeWidth = (byte) str;
				modified = true;
			}
		} 
		catch (Exception e)
		{}
		// stroke color
		if (!editedRec.stroke.equals(strokeBut.getBackground()))
		{
			workRec.stroke = strokeBut.getBackground();
			modified = true;
		}
		// fill
		if (useFillCol.isSelected())
		{
			// The fill comparison runs only while nothing else has changed, but the clone always
			// receives the current fill state.
			if (!modified)
				modified = (editedRec.fill == null) || 
						(!editedRec.fill.equals(fillColorB.getBackground()));
			workRec.fill = fillColorB.getBackground();
		}
		else
		{
			if (!modified) modified = editedRec.fill != null;
			workRec.fill = null;
		}
		// parent arc color
		if (!editedRec.parentArc.equals(parArcBut.getBackground()))
		{
			workRec.parentArc = parArcBut.getBackground();
			modified = true;
		}
		// parent arc width
		try
		{
			// Out-of-range widths reset to 2 instead of clamping, e.g. 20 becomes 2.
			int str = Integer.parseInt(parentArcWidthF.getText());
			if ((str > 15) || (str < 0))
				str = 2;
			if (str != editedRec.parentArcWidth)
			{
				workRec.parentArcWidth = (byte) str;
				modified = true;
			}
		} 
		catch (Exception e)
		{
			workRec.parentArcWidth = editedRec.parentArcWidth;
		}
		
		
		// label pattern
		if (!editedRec.label_expr.equals(patternF.getText()))
		{
			// The pattern is compiled only when its text changed; a parse failure aborts OK with
			// the parser's message.
			try 
			{
				workRec.label_expr = patternF.getText();
				workRec.compiled_label = TreeLayoutManager.parsePattern(
						workRec.label_expr, 0).toArray();
				modified = true;
			} 
			catch (Exception e) 
			{
				throw new Exception("Error in label pattern:\n" + e.getMessage());
			}
		}
		// label color
		if (!editedRec.textCol.equals(textColBut.getBackground()))
		{
			workRec.textCol = textColBut.getBackground();
			modified = true;
		}
		// font size
		try
		{
			int fontSize = Integer.parseInt(fontSizeF.getText());
			if (fontSize > 50) 
				fontSize = 50;
			if (fontSize < 5) 
				fontSize = 5;
			if (fontSize != editedRec.fontSize)
			{
				workRec.fontSize = fontSize;
				modified = true;
			}
		} 
		catch (Exception e) 
		{}
		// font name
		if (!editedRec.fontName.equals(fontNameF.getText()))
		{
			workRec.fontName = fontNameF.getText();
			modified = true;
		}
		// font style
		int fontStyle = Font.PLAIN;
		switch (styleSel.getSelectedIndex())
		{
		case 0: fontStyle = Font.PLAIN; break;
		case 1: fontStyle = Font.BOLD; break;
		case 2: fontStyle = Font.ITALIC; break;
		default: fontStyle = Font.BOLD | Font.ITALIC; break;
		}
		if (editedRec.fontStyle != fontStyle)
		{
			workRec.fontStyle = fontStyle;
			modified = true;
		}
		// create font
		workRec.font = new Font(workRec.fontName, workRec.fontStyle, workRec.fontSize);
		
		// child def
		String childDef = childDefF.getText();
		// Blank or whitespace-only input means no child definition.
		if (childDef.trim().length() == 0)
			childDef = null;
		// With both values present, the expression is compiled only when the text differs.
		if ((childDef != null) && (editedRec.childDef != null))
		{
			if (!editedRec.childDef.equals(childDef))
			{
				modified = true;
				workRec.childDef = childDef;
				try
				{
					workRec.childExpr = MainXPath.compile(workRec.childDef);
				} 
				catch (ParseException e)
				{
					throw new Exception("Invalid child definition expression:\n" 
							+ e.getMessage());
				}
			}
		}
		else if (childDef != editedRec.childDef)
		{
			// Reaching here with a difference means exactly one side is null, so a definition was
			// added or removed; on removal childExpr keeps its cloned value.
			modified = true;
			workRec.childDef = childDef;
			if (childDef != null)
			try
			{
				workRec.childExpr = MainXPath.compile(workRec.childDef);
			} 
			catch (ParseException e)
			{
				throw new Exception("Invalid child definition expression:\n" 
						+ e.getMessage());
			}
		}
		
		// context restrictions (8: by tag name, 7: by xpath)
		int L = nameSelCh.isSelected() ? 8 : 7;
		// L is 8 when the tag-name option is selected and 7 otherwise.
		if (L != editedRec.contextType)
		{
			modified = true;
			workRec.contextType = (byte) L;
		}
		
		String res = null;
		if (L == 8)
		{
			res = tagNameF.getText();
			// Any result other than -1 rejects the tag name.
			int valid = Validator.testTagname(res);
			if (valid != -1) 
			{
				throw new Exception("Invalid context restriction tag '" + 
						res + "'!");
			}
		}
		else
		{
			try
			{
				res = xpathContextF.getText();
				// The xpath is compiled on every OK, even when unchanged, so the clone always
				// carries a freshly compiled contextExpr.
				workRec.contextExpr = MainXPath.compile(res);
			}
			catch (ParseException e)
			{
				throw new Exception("Invalid context restriction expression:\n" 
						+ e.getMessage());
			}
		}
		// The text is compared separately from the type, so switching type with the same text is
		// still caught by the check above.
		if (!res.equals(editedRec.contextDef))
		{
			workRec.contextDef = res;
			modified = true;
		}
		
		resultRec = modified ? workRec : editedRec;
		return modified;
	}
	
	private void updatePercMonitor()
	{
		// Leading space keeps the label from touching the slider.
		percMonitor.setText(" "+slider.getValue()+"%");
	}
}
