/*
 * Renders a DOM subtree as a tree image through TreeCanvas and shows it, scaled, in a scrollable
 * window where the user can zoom, switch layouts, refresh, and export the tree as SVG, JPEG or
 * PNG. The constructor picks the layout stored for the DTD, finds the closest root for the given
 * node, renders once and builds the zoom levels. Later renders go through rebuildTreeForNode,
 * which recomputes the image size, the zoom levels and the combo items. Clicks on the image select
 * the matching node in the active editor tree, and editor selection events rebuild the image
 * around the new closest root. The consumeReverseSelection flag makes the view skip the next
 * selection event after a click, so a selection it caused does not trigger a rebuild.
 */
package clark.svg;

import clark.choosers.SVGLayoutChooser;
import clark.common.ClarkFileChooser;
import clark.common.DOMUtils;
import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTreeModelZ;
import clark.events.ClarkEvent;
import clark.events.TopicSubscriber;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.svg.layout.SVGLayoutManager;
import clark.w3c.dom.Document;
import clark.w3c.dom.Node;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

public class SVGView extends JFrame implements ActionListener,TopicSubscriber
{
  /**
   * Shows the scaled image as an icon, receives the mouse clicks, and serves as the ImageObserver
   * when the image size is read.
   */
  private JLabel             monitor;
  /**
   * Size in pixels currently shown, after correctMaxView has applied its cap; initPercents and
   * updateSizeMonitor derive percentages from it.
   */
  private Dimension          viewSize;
  /**
   * percents holds the zoom levels in non-decreasing order, and percentSize is the level now
   * selected; both are rebuilt by initPercents.
   */
  private int                percents[],
                             percentSize;
  /**
   * Unscaled render from TreeCanvas; every scaled view is made from it, and the JPEG and PNG
   * exports write it at full size whatever the zoom.
   */
  private Image              originalImage;
  private int originalWidth,originalHeight;
  private JComboBox          sizeSelector;
  /**
   * Raised while the combo items are refilled, so that the comboBoxChanged events fired by
   * removeAllItems and addItem are ignored.
   */
  private boolean            sizeSelectorLock = false;
  private JButton            zoomIn,zoomOut;
  /**
   * Upper bound on the displayed width and height in pixels; see correctMaxView and initPercents.
   */
  private static final int   MAX_WIDTH  = 5000,
                             MAX_HEIGHT = 3000;
  private TreeCanvas         imageCreator;
  private SVGLayoutManager   svgLayout;
  private Node               rootNode;
  /**
   * Events whose owner differs from this id are ignored, and the same id is used to unregister the
   * frame in clear().
   */
  private Long               docID;
  private JCheckBox          keepOnTopCh;
  /**
   * Set just before this view pushes a selection into the editor, and cleared by the next
   * selection event so that event causes no rebuild.
   */
  private boolean            consumeReverseSelection = false;

  public SVGView(Node root,String dtd,Long docID)
  {
  super("Tree View");
  
    setIconImage(ClarkEditor.clarkFrame.getIconImage());
    this.docID = docID;
    
    // The window close button goes through the same "Close" command as the Close button, so
    // dispose and clear() both run. The default close action is disabled below.
    this.addWindowListener
    (
      new WindowAdapter()
      {
        public void windowClosing(WindowEvent evt)
        {
          actionPerformed
          (new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"Close"));
        }
      }
    );
    
    // 0: XML selection changes
    ClarkEditor.EVENT_MANAGER.topicSubscribe
    (ClarkEvent.EDITOR_ELEMENT_SEL_CHANGE,this,null);
    
    // 2019: close request
    ClarkEditor.EVENT_MANAGER.topicSubscribe
    (ClarkEvent.LAST_FRAME_FOR_DOCUMENT_CLOSED,this,null);

    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    this.getContentPane().setLayout(new BorderLayout());
    
    JPanel zoomPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    //Zoom in
    zoomIn = new JButton(ClarkEditor.jarLoader.loadPic("resources/pic/zoomin.gif"));
    zoomIn.setActionCommand("ZoomIn");
    zoomIn.setToolTipText("Zoom in image");
    zoomIn.setMargin(new Insets(1,1,1,1));
    zoomIn.setFocusPainted(false);
    zoomIn.addActionListener(this);
    zoomIn.addKeyListener(ClarkEditor.shortcutManager);
    zoomPanel.add(zoomIn);
    
    //Size selector
    sizeSelector = new JComboBox();
    // The combo is editable, so keys are typed into its editor component; the shortcut listener is
    // attached there rather than to the combo.
    sizeSelector.getEditor().getEditorComponent()
    .addKeyListener(ClarkEditor.shortcutManager);
    sizeSelector.setEditable(true);
    sizeSelector.setPreferredSize
    (new Dimension(60,sizeSelector.getPreferredSize().height));
    zoomPanel.add(sizeSelector);
    
    //Zoom out
    zoomOut = new JButton(ClarkEditor.jarLoader.loadPic("resources/pic/zoomout.gif"));
    zoomOut.addKeyListener(ClarkEditor.shortcutManager);
    zoomOut.setActionCommand("ZoomOut");
    zoomOut.setToolTipText("Zoom out image");
    zoomOut.setMargin(new Insets(1,1,1,1));
    zoomOut.setFocusPainted(false);
    zoomOut.addActionListener(this);
    zoomPanel.add(zoomOut);
    
    //Buttons
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    
    //Choose layout
    JButton layoutBut = new JButton("Layout");
    layoutBut.addActionListener(this);
    layoutBut.addKeyListener(ClarkEditor.shortcutManager);
    
    buttons.add(layoutBut);

    //Refresh
    JButton refreshBut = new JButton("Refresh");
    refreshBut.addActionListener(this);
    refreshBut.addKeyListener(ClarkEditor.shortcutManager);
    buttons.add(refreshBut);

    //keep on top
    keepOnTopCh = new JCheckBox("Keep on top",false);
    keepOnTopCh.addKeyListener(ClarkEditor.shortcutManager);
    buttons.add(keepOnTopCh);

    //Save menu
    JMenuBar saves = new JMenuBar();
    saves.addKeyListener(ClarkEditor.shortcutManager);
    JMenu saveMenu = new JMenu("Save as ...");
    saves.add(saveMenu);
    //JPEG
    JMenuItem jpegSave = new JMenuItem("Save as JPEG");
    jpegSave.addActionListener(this);
    saveMenu.add(jpegSave);
    //PNG
    JMenuItem pngSave = new JMenuItem("Save as PNG");
    pngSave.addActionListener(this);
    saveMenu.add(pngSave);
    boolean pngAvailable = false;
    try
    {
    // if there is an exception, then the PNG image writter
    // is simply not available 
      Class.forName("com.sun.imageio.plugins.png.PNGImageWriter");
      pngAvailable = true;
    }
    catch(ClassNotFoundException cnfe){}
    pngSave.setEnabled(pngAvailable);
    //SVG
    JMenuItem svgSave = new JMenuItem("Save as SVG");
    svgSave.addActionListener(this);
    saveMenu.add(svgSave);
    buttons.add(saves);
    
    JButton cl = new JButton("Close");
    cl.addKeyListener(ClarkEditor.shortcutManager);
    cl.addActionListener(this);
    buttons.add(cl);
        
    monitor = new JLabel();
    // Uses the layout stored for this DTD, or a default SVGLayoutManager when none is stored.
    svgLayout = ClarkEditor.MEMORY.getGraphDTDLayout(dtd);
    if(svgLayout == null) svgLayout = new SVGLayoutManager();
    
    rootNode = svgLayout.findClosestRoot(root);
    // Returns early with no root, which leaves imageCreator null and the panels unbuilt;
    // setVisible then shows an error instead of the window.
    if(rootNode == null) return;
    
    try
    {
      // If rendering fails, a message is shown and construction stops with imageCreator null, so
      // setVisible(true) does nothing.
      imageCreator = new TreeCanvas(rootNode,ClarkEditor.MEMORY.getDTD(dtd),svgLayout,monitor);
    }
    catch(Exception e)
    {
      JOptionPane.showMessageDialog
      (ClarkEditor.clarkFrame,e.getMessage(),"Invalid Layout",JOptionPane.ERROR_MESSAGE);
      return;
    }
    originalImage  = imageCreator.getImage();
    originalWidth  = originalImage.getWidth(monitor);
    originalHeight = originalImage.getHeight(monitor);
    
    // The view starts at the full image size, and correctMaxView shrinks it if it reaches the cap.
    // This must happen before initPercents, which reads the capped height.
    viewSize = new Dimension(originalWidth,originalHeight);
    
    correctMaxView();
    
    // Besides returning the levels, initPercents sets percentSize to the starting level.
    percents = initPercents();
    
    for(int i = 0;i < percents.length;i++)
    {
      sizeSelector.addItem(" "+percents[i]+"%");
    }
    // Drawn before the combo listener is added, so the setSelectedItem inside updateSizeMonitor
    // does not reach actionPerformed here.
    showScaledImage(percentSize);
    sizeSelector.addActionListener(this);
    
    JPanel imgPan = new JPanel();
    imgPan.add(monitor);
    JScrollPane scroller = new JScrollPane(imgPan);
    scroller.setPreferredSize(new Dimension(600,500));
    this.getContentPane().add(scroller,BorderLayout.CENTER);
    
    JPanel savePan = new JPanel(new BorderLayout());
    savePan.add(zoomPanel,BorderLayout.WEST);
    savePan.add(buttons,BorderLayout.EAST);
    this.getContentPane().add(savePan,BorderLayout.SOUTH);
    
    monitor.addMouseListener
    (
      new MouseAdapter()
      {
        public void mousePressed(MouseEvent evt)
        {
          processClick(evt);
        }
      }
    );
    
    this.pack();
    
    // Centres the packed window on the screen.
    this.setLocation
    (
      (
        Toolkit.getDefaultToolkit().getScreenSize().width - this.getWidth()
      ) / 2,
      (
        Toolkit.getDefaultToolkit().getScreenSize().height - this.getHeight()
      ) / 2
    );
  }

  /**
   * Refuses to show the window when construction stopped early: it reports a missing root and
   * stays silent about a failed render.
   */
  public void setVisible(boolean vis)
  {
    if(vis)
    {
      if(rootNode == null)
      {
        JOptionPane.showMessageDialog
        (
          this.getOwner(),
          "The selected node does not appear in a context of a rooted structure!",
          "No Suitable Selection",
          JOptionPane.ERROR_MESSAGE
        );
        return;
      }
      if(imageCreator == null) return;
    }
    
    super.setVisible(vis);
  }
  
  /**
   * Dispatches on the action command. Buttons and menu items without an explicit command use their
   * label text, such as "Refresh", "Layout" or "Save as PNG".
   */
  public void actionPerformed(ActionEvent evt)
  {
    if(evt.getActionCommand().equals("comboBoxChanged"))
    {
      if(sizeSelectorLock) return;
      
      // Parses the selected or typed text: " 150%" is trimmed to "150%", the sign is removed and
      // 150 is parsed. Blank text, a non-number, or a value outside the first and last level all
      // restore the current level.
      String itemVal = sizeSelector.getSelectedItem().toString().trim();
      if(itemVal.length() == 0)
      {
        sizeSelector.setSelectedItem(" "+percentSize+"%");
        return;
      }
      
      int val = -1;
      try
      {
        if(itemVal.endsWith("%"))
        {
          itemVal = itemVal.substring(0,itemVal.length()-1).trim();
        }
        val = Integer.parseInt(itemVal);
        // Any whole value within the range is accepted, not only the listed levels; for example,
        // 120 is accepted when the levels run from 25 to 300.
        if(val < percents[0] || val > percents[percents.length - 1])
        {
          throw new Exception("Reset value");
        }
      }
      catch(Exception e)
      {
        sizeSelector.setSelectedItem(" "+percentSize+"%");
        return; 
      }
      // Stops the loop: setSelectedItem in updateSizeMonitor and in the resets above fires
      // comboBoxChanged again with the current value, which ends here.
      if(percentSize == val) return;
      
      percentSize = val;
      // Larger percentages are reached through "ZoomOut" and smaller ones through "ZoomIn", so
      // each button is disabled at the end of the list it moves toward.
      zoomOut.setEnabled(percentSize < percents[percents.length - 1]);
      zoomIn.setEnabled(percentSize > percents[0]);
      showScaledImage(percentSize);
      return;
    }
    
    if(evt.getActionCommand().equals("Refresh"))
    {
      try
      {
        // Rebuilds with the same root, which picks up changes in the document since the last
        // render.
        rebuildTreeForNode(rootNode);
      }
      catch(Exception e)
      {
        JOptionPane.showMessageDialog(this,e.getMessage(),"",JOptionPane.ERROR_MESSAGE);
      }
      return;
    }
    
    if(evt.getActionCommand().equals("ZoomIn"))
    {
      percentSize = getZoomInPercent(percentSize);
      zoomOut.setEnabled(percentSize < percents[percents.length - 1]);
      zoomIn.setEnabled(percentSize > percents[0]);
      showScaledImage(percentSize);
      return;
    }
    if(evt.getActionCommand().equals("ZoomOut"))
    {
      percentSize = getZoomOutPercent(percentSize);
      zoomOut.setEnabled(percentSize < percents[percents.length - 1]);
      zoomIn.setEnabled(percentSize > percents[0]);
      showScaledImage(percentSize);
      return;
    }

    if(evt.getActionCommand().equals("Close"))
    {
      // The frame is disposed first, then clear() unsubscribes and releases the image.
      this.dispose();
      clear();
      return;
    }
    
    if(evt.getActionCommand().equals("Save as SVG"))
    {
      ClarkFileChooser fc =
      new ClarkFileChooser
      (
        ClarkEditor.SYSINFO.getLastExportFileDirectory(),
        "Save",
        "Save as SVG Document",
        ClarkEditor.SYSINFO.getOutEncoding()
      );
      
      int ret;
      ret = fc.showDialog(this,"Save");
      // The directory is remembered even when the dialog is cancelled, because it is stored before
      // the result is checked.
      ClarkEditor.SYSINFO.updateLastExportFileDirectory
      (fc.getCurrentDirectory().getAbsolutePath());
      if(ret != JFileChooser.APPROVE_OPTION) return;

      if(fc.getSelectedFile() == null) return;
      
      String docname = fc.getSelectedFile().getAbsolutePath();
      // The extension check is case-sensitive for two spellings only, so "tree.Svg" is saved as
      // "tree.Svg.svg".
      if(
          !docname.endsWith(".svg") &&
          !docname.endsWith(".SVG")
        ) docname+= ".svg";

      ClarkEditor.clarkFrame.setStatus
      ("Creating SVG document");
      Document svgDoc = imageCreator.getDOM();
      
      try
      {
      short encoding;
      
        ClarkEditor.clarkFrame.setStatus
        ("Saving SVG document");
        // The chosen filter is expected to be a DefaultFileFilter whose id gives the output
        // encoding; after a successful write that encoding becomes the default for the next
        // export.
        encoding = ((DefaultFileFilter)fc.getFileFilter()).getId();
        DOMPrinter.printDOM
        (
          svgDoc.getDocumentElement(),
          docname,
          null,
          null,
          encoding,
          false
        );
        ClarkEditor.SYSINFO.setOutEncoding(encoding);
        JOptionPane.showMessageDialog
        (
          this,
          "The image was saved successfully in file:\n"+
          fc.getSelectedFile().getAbsolutePath(),
          "Document Saved",
          JOptionPane.INFORMATION_MESSAGE
        );
      }
      catch(Exception ioe)
      {
        JOptionPane.showMessageDialog
        (
          this,
          "The system was unable to save the document:\n"+ioe.getMessage(),
          "Error Saving SVG",
          JOptionPane.ERROR_MESSAGE
        );
        ioe.printStackTrace();
      }
      ClarkEditor.clarkFrame.clearStatus();
      return;
    }
    if(evt.getActionCommand().equals("Save as JPEG"))
    {
      JFileChooser fileChooser = new JFileChooser();
      File dir = new File(ClarkEditor.SYSINFO.getLastExportFileDirectory());
      // Falls back to the working directory when the remembered export directory no longer exists.
      if(!dir.exists()) dir = new File(".");
      fileChooser.setCurrentDirectory(dir);
      fileChooser.setDialogTitle("Save as JPEG Image");
      fileChooser.setApproveButtonText("Save");
      fileChooser.setApproveButtonToolTipText("Save JPEG image");
      
      int ret;
      ret = fileChooser.showDialog(this,"Save");
      ClarkEditor.SYSINFO.updateLastExportFileDirectory
      (fileChooser.getCurrentDirectory().getAbsolutePath());
      if(ret != JFileChooser.APPROVE_OPTION) return;

      if(fileChooser.getSelectedFile() == null) return;
      
      String docname = fileChooser.getSelectedFile().getAbsolutePath();
      if(
          !docname.endsWith(".jpg") &&
          !docname.endsWith(".jpeg") &&
          !docname.endsWith(".JPG") &&
          !docname.endsWith(".JPEG")
        ) docname+= ".jpg";
      try
      {
      // The stream is closed in the finally block even when encoding throws; the outer catch then
      // reports the error.
      FileOutputStream jpegFile = new FileOutputStream(docname);
      try
      {
      JPEGEncodeParam encPar =
      JPEGCodec.getDefaultJPEGEncodeParam((BufferedImage)originalImage);
      // Quality 1.0 asks for the highest quality, and false leaves the quantisation tables without
      // the baseline restriction.
      encPar.setQuality(1.0f,false);//maximum quality
      JPEGImageEncoder jpegEnc = JPEGCodec.createJPEGEncoder(jpegFile,encPar);
      jpegEnc.encode((BufferedImage)originalImage);
      }
      finally
      {
      jpegFile.close();
      }
      JOptionPane.showMessageDialog
      (
        this,
        "The image was saved successfully in file:\n"+docname,
        "Image Saved",
        JOptionPane.INFORMATION_MESSAGE
      );
      }
      catch(Exception ioe)
      {
        JOptionPane.showMessageDialog
        (
          this,
          "The system was unable to save the image:\n"+ioe.getMessage(),
          "Error Saving Image",
          JOptionPane.ERROR_MESSAGE
        );
        ioe.printStackTrace();
      }
      ClarkEditor.clarkFrame.clearStatus();
      return;
    }
    if(evt.getActionCommand().equals("Save as PNG"))
    {
      JFileChooser fileChooser = new JFileChooser();
      File dir = new File(ClarkEditor.SYSINFO.getLastExportFileDirectory());
      if(!dir.exists()) dir = new File(".");
      fileChooser.setCurrentDirectory(dir);
      fileChooser.setDialogTitle("Save as PNG Image");
      fileChooser.setApproveButtonText("Save");
      fileChooser.setApproveButtonToolTipText("Save PNG image");
      
      int ret;
      ret = fileChooser.showDialog(this,"Save");
      ClarkEditor.SYSINFO.updateLastExportFileDirectory
      (fileChooser.getCurrentDirectory().getAbsolutePath());
      if(ret != JFileChooser.APPROVE_OPTION) return;

      if(fileChooser.getSelectedFile() == null) return;
      
      String docname = fileChooser.getSelectedFile().getAbsolutePath();
      // Unlike the JPEG and SVG checks, this one ignores case, so "tree.PNG" is kept as it is.
      if(!docname.toLowerCase().endsWith(".png")) docname+= ".png";
      try
      {
      File savedImage = new File(docname);
      ImageIO.write((BufferedImage)originalImage,"png",savedImage);
      JOptionPane.showMessageDialog
      (
        this,
        "The image was saved successfully in file:\n"+docname,
        "Image Saved",
        JOptionPane.INFORMATION_MESSAGE
      );
      }
      catch(Exception ioe)
      {
        JOptionPane.showMessageDialog
        (
          this,
          "The system was unable to save the image:\n"+ioe.getMessage(),
          "Error Saving Image",
          JOptionPane.ERROR_MESSAGE
        );
        ioe.printStackTrace();
      }
      ClarkEditor.clarkFrame.clearStatus();
      return;
    }
    if(evt.getActionCommand().equals("Layout"))
    {
     // Opens the chooser with the current layout name; a null result means the user cancelled.
     SVGLayoutChooser lch =
     new SVGLayoutChooser(this,svgLayout.name);
     
     String val = lch.showDialog();
     if(val == null) return;
     try
     {
       // changeLayout restores the previous layout and root before rethrowing, so the view still
       // shows the old layout when the error is reported.
       changeLayout(val);
     }
     catch(Exception e)
     {
       JOptionPane.showMessageDialog
       (this,e.getMessage(),"Incompatible Layout",JOptionPane.ERROR_MESSAGE);
     }
     
      return;
    }
  }

  /**
   * Returns the smallest level above the current one, or the last level once the current one
   * reaches it. With levels 25 to 300 and a current level of 120, the result is 150.
   */
  private int getZoomOutPercent(int percentSize)
  {
    if(percents[percents.length - 1] <= percentSize)
    {
      return percents[percents.length - 1];
    }
    for(int i = 0;i < percents.length;i++)
    {
      if(percents[i] > percentSize) return percents[i];
    }
    return Math.min(100,percents[percents.length - 1]);
  }
  
  /**
   * Returns the largest level below the current one, or the first level once the current one
   * reaches it. With levels 25 to 300 and a current level of 120, the result is 100.
   */
  private int getZoomInPercent(int percentSize)
  {
    if(percents[0] >= percentSize)
    {
      return percents[0];
    }
    for(int i = percents.length - 1;i >= 0;i--)
    {
      if(percents[i] < percentSize) return percents[i];
    }
    return Math.min(100,percents[percents.length - 1]);
  }
  
  /**
   * The int parameter hides the percents array field. The size truncates, so an 801 x 601 image at
   * 150% gives 1201 x 901 before the cap.
   */
  private void showScaledImage(int percents)
  {
  Image toFlush;

    viewSize.width = originalWidth * percents / 100;
    viewSize.height = originalHeight * percents / 100;
    correctMaxView();
    // The previous icon's image is kept and flushed only after the new icon is set, so the label
    // is never left without an image.
    toFlush = (monitor.getIcon() == null) ? null : ((ImageIcon)monitor.getIcon()).getImage();
    monitor.setIcon
    (
      new ImageIcon(originalImage.getScaledInstance(viewSize.width,viewSize.height, Image.SCALE_REPLICATE))
    );
    if(toFlush != null) toFlush.flush();
    updateSizeMonitor();
  }

  /**
   * When either side reaches its bound, both sides are divided by the larger ratio, which keeps
   * the aspect ratio. For 6000 x 1500, the ratios are 1.2 and 0.5, so the result is 5000 x 1250.
   */
  private void correctMaxView()
  {
    if(viewSize.width < MAX_WIDTH && viewSize.height < MAX_HEIGHT)
    {
      return;
    }
    double rapW = viewSize.width / (double)MAX_WIDTH;
    double rapH = viewSize.height / (double)MAX_HEIGHT;
    double rap = (rapW < rapH) ? rapH : rapW;
    
    viewSize.width = (int)(viewSize.width / rap);
    viewSize.height = (int)(viewSize.height / rap);
    
    // The capped size is the largest view possible, so moving to larger levels is disabled. In
    // actionPerformed this runs after the buttons are set, so it wins there.
    zoomOut.setEnabled(false);
    zoomIn.setEnabled(true);
  }
  
  private void updateSizeMonitor()
  {
  int zoomPercents;

    zoomPercents = viewSize.height * 100 / (originalHeight);
    // The title shows the displayed size, the level and the layout name, for example "Tree View -
    // 1200 x 900 (150%) - name".
    setTitle
    (
      "Tree View - "+
      viewSize.width+" x "+viewSize.height+
      " ("+percentSize +"%) - "+this.svgLayout.name
    );

    // This fires comboBoxChanged whenever the listener is attached; actionPerformed stops it
    // because the value equals percentSize.
    sizeSelector.setSelectedItem(" "+percentSize+"%");
  }
  
  private int[] initPercents()
  {
  int[] percents,percentsNew;
  // Uses the height after correctMaxView, so percentMax is below 100 only when the full-size image
  // was capped.
  int percentMax = viewSize.height * 100 / originalHeight;
  
    percents = new int[]{25,50,75,100,150,200,250,300};
    percentSize = 100;
    for(int i = 0;i < percents.length;i++)
    {
      // When capped, the list keeps the levels up to the first one above percentMax, replaces that
      // level with percentMax, and starts the view there. For a 12500 x 1000 image, the width
      // ratio 2.5 gives a height of 400 and a percentMax of 40, so the levels are {25, 40} and the
      // start is 40.
      if(percentMax < 100)
      {
        if(percents[i] > percentMax)
        {
          percentsNew = new int[i+1];
          System.arraycopy(percents,0,percentsNew,0,i);
          percentsNew[i] = percentMax;
          percentSize = percentsNew[i];
          return percentsNew;
        }
      }
      else
      {
        // The image fits at 100%. The first level whose scaled width passes MAX_WIDTH or whose
        // scaled height passes MAX_HEIGHT is replaced by the largest percent that fits, and the
        // view starts at 100. Example:
        // originalHeight 1300 makes 250% equal to 3250, so the levels are 25 through 200 followed
        // by 3000*100/1300 = 230.
        if((percents[i] * originalHeight / 100) > MAX_HEIGHT ||
           (percents[i] * originalWidth / 100) > MAX_WIDTH)
        {
          percentsNew = new int[i+1];
          System.arraycopy(percents,0,percentsNew,0,i);
          percentsNew[i] = Math.min
          (MAX_HEIGHT * 100 / originalHeight,MAX_WIDTH * 100 / originalWidth);
          return percentsNew;
        }
      }
    }
    // No level passes the bounds, so the full list is used and the view starts at 100.
    return percents;
  }
  
  /**
   * Unregisters the frame and unsubscribes every topic so that no further events arrive, then
   * flushes and drops the image and label.
   */
  public void clear()
  {
    ClarkEditor.clarkFrame.removeSVGFrame(docID);
    ClarkEditor.EVENT_MANAGER.allTopicsUnsubscribe(this);
    if(originalImage != null) originalImage.flush();
    originalImage = null;
    monitor = null;
  }
  
  final void processClick(MouseEvent evt)
  {
  Point clickPoint;
  Node  target;
  
    clickPoint = evt.getPoint();
    // Maps view coordinates back to the unscaled image by dividing by the level: a click at
    // (300,150) at 150% becomes (200,100).
    int pointX = clickPoint.x * 100 / percentSize;
    int pointY = clickPoint.y * 100 / percentSize;

    target = imageCreator.getNodeForLocation(pointX,pointY);
    if(target == null) return;
    
    // Acts only on a node that is still live in the DOM, and only while there is a current
    // document.
    if(!DOMUtils.isAlive(target)) return;
    if(ClarkEditor.MEMORY.getCurrent() == null) return;
    
    XMLTreeModelZ activeModel = ClarkEditor.clarkFrame.treeDesktop.getActiveModel();
    // Selects only when the active tree shows the current document. The flag is raised first so
    // that the echoed selection event is skipped.
    if(activeModel.getDocIndex().equals(ClarkEditor.MEMORY.getCurrent()))
    {
      consumeReverseSelection = true;
      // A plain click passes true as the last argument; holding Ctrl passes false.
      activeModel.selectNode
      (
        target,
        false,
        !(evt.isControlDown())
      );

      if(keepOnTopCh.isSelected()) this.toFront();
    }
  }
  
  private void rebuildTreeForNode(Node root) throws Exception
  {
    // rootNode changes before rendering; callers that catch a failure restore it themselves.
    rootNode = root;
    imageCreator.constructImageForRoot(rootNode);
    // The old image is flushed before being replaced, since nothing else keeps it.
    if(originalImage != null) originalImage.flush();
    originalImage = imageCreator.getImage();
    originalWidth = originalImage.getWidth(monitor);
    originalHeight = originalImage.getHeight(monitor);
    
    viewSize = new Dimension(originalWidth,originalHeight);
    
    correctMaxView();
    percents = initPercents();
    zoomOut.setEnabled(percentSize < percents[percents.length - 1]);
    zoomIn.setEnabled(percentSize > percents[0]);

    // The lock stays on until the new icon is shown, so refilling the items and selecting the
    // level cause no nested rescale.
    sizeSelectorLock = true;
    sizeSelector.removeAllItems();
    for(int i = 0;i < percents.length;i++)
    {
      sizeSelector.addItem(" "+percents[i]+"%");
    }
    showScaledImage(percentSize);
    sizeSelectorLock = false;
  }

  private void changeLayout(String toDTDLayout) throws Exception
  {
  SVGLayoutManager newLayout,oldLayout;
  Node newRoot,oldRoot;
  
    // Choosing the layout already in use does nothing.
    if(svgLayout.name.equals(toDTDLayout)) return;
    newLayout = ClarkEditor.MEMORY.getGraphLayout(toDTDLayout);
    // The current root must lie within a root that the new layout defines; otherwise an exception
    // carries the message for the dialog.
    newRoot = newLayout.findClosestRoot(rootNode);
    if(newRoot == null)
    {
      throw new Exception
      (
        "The current view is not in the context of a root defined in '"+
        toDTDLayout+"'!"
      );
    }
    oldLayout = svgLayout;
    svgLayout = newLayout;
    oldRoot = rootNode;
    // The canvas needs the new layout before the rebuild. On failure the layout, the root and the
    // canvas layout are all restored, and the exception is rethrown for the caller to report.
    imageCreator.setLayout(newLayout);
    try
    {
      rebuildTreeForNode(newRoot);
    }
    catch(Exception e)
    {
      svgLayout = oldLayout;
      rootNode = oldRoot;
      imageCreator.setLayout(svgLayout);
      throw(e);
    }
  }
  
  public void topicOnMessage(ClarkEvent ce)
  {
    // Events for other documents are ignored.
    if(!docID.equals(ce.getOwner())) return;
    
    switch(ce.getType())
    {
      case ClarkEvent.EDITOR_ELEMENT_SEL_CHANGE:
      {
        if(consumeReverseSelection)
        {
          consumeReverseSelection = false;
          return;
        }
        // The selected node is mapped to its closest root under the current layout. No root, or
        // the root already shown, means no rebuild.
        Node selectedNode = svgLayout.findClosestRoot((Node)ce.dataGet("NODE"));
        if(selectedNode == null) return;
        if(selectedNode == rootNode) return;
        Node oldPrevRoot = rootNode;
        try
        {
          rebuildTreeForNode(selectedNode);
          if(keepOnTopCh.isSelected()) this.toFront();
        }
        catch(Exception e)
        {
          // On failure the previous root is restored and the canvas layout is applied again, then
          // the error is shown.
          rootNode = oldPrevRoot;
          imageCreator.setLayout(svgLayout);
          JOptionPane.showMessageDialog(this,e.getMessage(),"",JOptionPane.ERROR_MESSAGE);
        }
        return;
      }
      
      case ClarkEvent.LAST_FRAME_FOR_DOCUMENT_CLOSED:
      {
        // Closing the last editor frame for the document closes this view by the same path as the
        // Close button.
        actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"Close"));
        return;
      }
    }
  }

  public Node getRootNode(){return rootNode;}
}
