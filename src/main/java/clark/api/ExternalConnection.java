package clark.api;

import clark.editor.ClarkTextField;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Creates a frame that displays the status of the external control connection
 * and the messages of the processing.
 *
 */

public class ExternalConnection extends Thread implements ActionListener
{
	/**
	 * The connected listener
	 */
	public static ExternalConnection connection;

	//main window ( dialog ) pointer
	JFrame monitorDialog = new JFrame ( "External Connection" );

	//the area used for communication
	JTextArea messageArea;

	//the error area
	JTextArea errorArea;

	//the label which displays the input connection status
	JLabel inLab;
	/**
	 * A text field
	 */

	ClarkTextField f;


	//the recieved data
	String rawInput;


	/**
	 * Created once in the constructor. start() may only be called once on a Thread, so show() must
	 * not be called twice on the same instance.
	 */
	ControlConnection controller;

	/**
	 * Construct a socket server object to handle the communication, frame to
	 * display it and sockets
	 */
	public ExternalConnection()
	{
		//initialize the location and size of the display window
		monitorDialog.setLocation ( new Point ( 100, Toolkit.getDefaultToolkit().getScreenSize().height / 2 - 250 ) );

		controller=new ControlConnection(this);
		// Keeps the socket polling loop from competing with the GUI thread.
		controller.setPriority ( Thread.MIN_PRIORITY ) ;

	}

	/**
	 * Action listener that handles all actions in the interface
	 *
	 * @param evt the action event
	 */
	public void actionPerformed ( ActionEvent evt )
	{


		//if reset the connection is pushed
		if ( evt.getActionCommand().equals ( "Reset Connection" ) )
		{
			//cancel the opened connection
			controller.tryToStopIn();

			// The "Go!" button has no branch here, so pressing it does nothing in this method.
			return;
		}

		if ( evt.getActionCommand().equals ( "Exit" ) )
		{
			// Set before closing the sockets so that run does not bind again after a command that
			// was already in progress.
			controller.instopf = true;
			//cancel the opened connection
			controller.tryToStopIn();
			//close the window
			monitorDialog.dispatchEvent ( new WindowEvent ( monitorDialog, WindowEvent.WINDOW_CLOSING ) );
			//close the dialog
			monitorDialog.dispose();
			return;
		}

	}



	/**
	 * Display the frame where the messages and the connection
	 * status will be displayed
	 */
	public void show()
	{

		JPanel chars = new JPanel();
		JPanel z = new JPanel();

		messageArea = new JTextArea();
		JScrollPane pane = new JScrollPane ( messageArea );
		pane.setPreferredSize ( new Dimension ( 300, 250 ) );
		chars.add ( pane );
		z.add ( chars );

		JPanel b = new JPanel();
		JPanel conPanel = new JPanel();
		b.add ( conPanel );

		conPanel.add ( new JLabel ( "Input Connection: " ) );

		JButton button = new JButton ( "Go!" );
		button.addActionListener ( this );
		conPanel.add ( button );

		button = new JButton ( "Reset Connection" );
		button.addActionListener ( this );
		conPanel.add ( button );

		button = new JButton ( "Exit" );
		button.addActionListener ( this );
		conPanel.add ( button );

		// Must exist before controller.start(), because run() writes to this label as soon as it
		// begins.
		inLab = new JLabel ( "    Not Connected" );
		inLab.setForeground ( Color.green );
		conPanel.add ( inLab );


		//empty spacer panel
		JPanel conPanelx = new JPanel();
		b.add ( conPanelx );

		//add both panels to the frame and display it
		monitorDialog.getContentPane().add ( "Center", z );
		monitorDialog.getContentPane().add ( "South", b );

		//Start the thread which will read from the socket
		controller.start();

		monitorDialog.pack();
		monitorDialog.setVisible ( true );
	}


}
