/*
 * Opens a Swing window that links the editor to a SICStus Prolog process and to a local TCP
 * listener on port 5000. The constructor starts the "sicstus -f -i" process and creates two
 * low-priority threads. show() must be called next, because it builds the table model, text areas
 * and status label those threads use, and only then starts both threads. TraleThread turns each
 * line received on the socket into a row of the table model, while SICStusReader copies the
 * process's output and error streams into two text areas. The button handler sends the text
 * field's line to the process, resets or ends the connection, and hands the collected results to
 * TraleManager; flags and sockets are plain fields shared by the Swing thread and TraleThread.
 */
package clark.trale;

import clark.editor.ClarkTextField;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This class is responsible for the Trale Connection.
 */
public class TraleConnect extends Thread implements ActionListener {
    /**
     * The only window; both the Exit button and the window-close handler dispose it.
     */
    private final JFrame dil = new JFrame("Trale Connect");
    private JTextArea messageArea;
    private JTextArea errorArea;
    private JLabel inLab;
    private ClarkTextField f;

    /**
     * Set by tryToStopIn to end the read loop of the current connection, and cleared again once a
     * new connection is accepted.
     */
    private boolean inreconect;

    /**
     * When true, the listener stops rebinding after the current connection ends; Exit and closing
     * the window set it.
     */
    private boolean instopf;

    /**
     * Both sockets are kept in fields so tryToStopIn can close them from the Swing thread and so
     * unblock accept() or read() in TraleThread.
     */
    private ServerSocket inServerSocket;
    private Socket inConectionSocket;

    /**
     * Created in show(); it receives every line read from the socket, and its getAllResults feeds
     * the Go! button.
     */
    private TraleTableManager model;

    private TraleThread thrIn;

    private SICStusReader sReader;
    /**
     * Stays null if launching sicstus failed, and is set to null on Exit or window close, which
     * also stops SICStusReader.
     */
    private Process sics;

    /**
     * Listener thread that reads and writes the dialog's fields directly through its back
     * reference.
     */
    private static class TraleThread extends Thread {
        private final TraleConnect connect;

        private TraleThread(TraleConnect connect) {
            this.connect = connect;
        }

        public void run() {
            connect.instopf = false;
            // Keeps rebinding port 5000 after each connection ends or fails, until Exit or closing
            // the window sets instopf or the port is taken. Reset Connection only ends the current
            // connection.
            while (!connect.instopf) {
                try {
                    // Bound to the loopback address only, with a backlog of 50. If another program
                    // holds the port, the label says so and the listener ends.
                    connect.inServerSocket = new ServerSocket(5000, 50, InetAddress.getLoopbackAddress());
                    connect.inLab.setText("    Waiting  ...");
                    connect.inLab.setForeground(Color.red);

                    // Blocks until a client connects; if tryToStopIn closes the server socket
                    // meanwhile, accept throws and control goes to the generic catch.
                    connect.inConectionSocket = connect.inServerSocket.accept();
                    // Cleared only after accept, so a reset issued during an earlier connection
                    // does not end the reading of this one.
                    connect.inreconect = false;
                    connect.inLab.setText("    Conected");
                    connect.inLab.setForeground(Color.green);
                    InputStream inputStream = connect.inConectionSocket.getInputStream();
                    String s = new String();
                    // Blocks in read(). The loop ends when the peer closes the connection or
                    // tryToStopIn sets inreconect or closes the socket.
                    while (!connect.inreconect && connect.inConectionSocket != null) {
                        // At least one byte is requested so that read() blocks when nothing is
                        // waiting instead of returning 0 in a busy loop; with 10 bytes available
                        // it reads up to 10.
                        byte[] b = new byte[Math.max(1, inputStream.available())];
                        int i = inputStream.read(b);
                        // -1 means the peer closed its side of the connection.
                        if (i < 0) {
                            break;
                        }
                        if (i > 0) {
                            // Bytes are decoded with the platform default charset.
                            s += new String(b, 0, i);
                            // Each complete line becomes one table row and the unfinished rest
                            // stays buffered. For example, "a\nb\nc" adds "a" and "b" and keeps "c".
                            int loc;
                            while ((loc = s.indexOf("\n")) != -1) {
                                connect.model.addItem(s.substring(0, loc));
                                // For s = "a\n", loc is 1 and loc + 1 equals the length 2, so the
                                // buffer becomes empty.
                                s = (loc + 1) == s.length() ? new String() : s.substring(loc + 1);
                            }
                        }
                    }
                    // Closing the server socket after each connection frees port 5000 so the next
                    // pass of the outer loop can bind it again.
                    connect.inServerSocket.close();
                    connect.inServerSocket = null;
                } catch (BindException e) {
                    connect.inLab.setText("    Port 5000 is in use");
                    connect.inLab.setForeground(Color.red);
                    return;
                } catch (Exception e) {
                    // Any other failure lands here, including the exception thrown when
                    // tryToStopIn closes a socket; the field is cleared before closing so it never
                    // refers to a closed socket.
                    ServerSocket ss = connect.inServerSocket;
                    connect.inServerSocket = null;
                    if (ss != null) {
                        try {
                            ss.close();
                        } catch (Exception e2) {
                        }
                    }
                }
                // Reached after each connection or non-bind failure; the outer loop then rebinds
                // unless instopf is set.
                connect.inLab.setText("    Not Conected");
                connect.inLab.setForeground(Color.green);
            }
        }
    }

    /**
     * Copies the SICStus process's standard output and standard error into the two text areas.
     */
    private static class SICStusReader extends Thread {
        private final TraleConnect connect;

        private SICStusReader(TraleConnect connect) {
            this.connect = connect;
        }

        public void run() {
            try {
                // If sics is null because the launch failed, this throws, the catch prints the
                // trace and the thread ends.
                InputStream inputStream = connect.sics.getInputStream();
                InputStream errorStream = connect.sics.getErrorStream();
                // Polls available() on both streams without blocking or sleeping, so a silent
                // stream never holds up the other; the loop ends only when sics becomes null or a
                // read throws.
                while (true) {
                    if (connect.sics == null) {
                        break;
                    }
                    int i = inputStream.available();
                    if (i > 0) {
                        // Sized to available() so the read returns what is waiting without
                        // blocking.
                        byte[] b = new byte[i];
                        inputStream.read(b);
                        connect.messageArea.append(new String(b));
                    }
                    i = errorStream.available();
                    if (i > 0) {
                        byte[] b = new byte[i];
                        errorStream.read(b);
                        connect.errorArea.append(new String(b));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Constructor for default connection
     */
    public TraleConnect() {
        // Puts the window 100 px from the left and 250 px above the vertical middle of the screen;
        // a 1080 px high screen gives y = 540 - 250 = 290.
        dil.setLocation(
                new Point(
                        100,
                        Toolkit.getDefaultToolkit().getScreenSize().height / 2 - 250));
        // Closing the window runs the same shutdown as Exit: stop the listener, destroy the
        // process and dispose the window.
        dil.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                instopf = true;
                tryToStopIn();
                if (sics != null) {
                    sics.destroy();
                    sics = null;
                }
                dil.dispose();
            }
        });
        inreconect = false;
        instopf = false;
        // Both threads are created here but started only in show(), after the widgets they write
        // to exist.
        thrIn = new TraleThread(this);
        thrIn.setPriority(Thread.MIN_PRIORITY);
        try {
            // If exec fails, sics stays null, so Publish! does nothing and the reader thread ends
            // at once.
            sics = Runtime.getRuntime().exec(new String[]{"sicstus", "-f", "-i"});
        } catch (Exception e) {
            e.printStackTrace();
        }
        sReader = new SICStusReader(this);
        sReader.setPriority(Thread.MIN_PRIORITY);
    }


    /**
     * Handle action for buttons.
     * @param event event 
     */
    public void actionPerformed(ActionEvent event) {
        // Action commands are the button labels set in show(), so renaming a button needs the
        // matching string here changed too.
        if (event.getActionCommand().equals("Reset Connection")) {
            // Only the current connection ends; instopf stays false, so TraleThread binds again
            // and waits for a new client.
            tryToStopIn();
        } else if (event.getActionCommand().equals("Exit")) {
            instopf = true;
            tryToStopIn();
            // Ends the Prolog process; a null sics also ends the SICStusReader loop.
            if (sics != null) {
                sics.destroy();
                sics = null;
            }
            // Dispatching WINDOW_CLOSING runs the window listener, which repeats the stop and
            // disposal; sics is already null, so destroy is not called twice.
            dil.dispatchEvent(new WindowEvent(dil, WindowEvent.WINDOW_CLOSING));
            dil.dispose();
        } else if (event.getActionCommand().equals("Publish!")) {
            // Send the text typed in the text field to SICStus
            if (sics == null) {
                return;
            }
            // Wraps the process's standard input on each press; println appends a newline and
            // flush delivers the line at once. The stream is not closed, since that would close
            // the process's input.
            PrintStream print_string = new PrintStream(sics.getOutputStream());
            {
                try {
                    print_string.println(f.getText());
                    print_string.flush();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } else if (event.getActionCommand().equals("Go!")) {
            // Opens an intersection of all results collected in the table; with no results nothing
            // happens.
            LinkedList roots = model.getAllResults();
            if (roots.size() > 0)
                new TraleManager(roots);
        }
    }

    /**
     * Stops in thread if necessary
     */
    public void tryToStopIn() {
        // Set first so the read loop in TraleThread exits even if closing fails.
        inreconect = true;
        try {
            // Closing the connection socket makes a blocked read() throw and closing the server
            // socket does the same for accept(); the fields are set to null so the inner loop
            // condition also fails, and close errors are ignored.
            if (inConectionSocket != null) {
                inConectionSocket.close();
                inConectionSocket = null;
            }
            if (inServerSocket != null) {
                inServerSocket.close();
                inServerSocket = null;
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Show TraleConnect dialog
     */
    public void show() {
        // Table on the top half, and below it the process output on the left and the error output
        // on the right.
        JPanel panel = new JPanel(new GridLayout(2, 1));
        // Must exist before thrIn starts, because received lines are added to it.
        model = new TraleTableManager();
        TraleTable table = new TraleTable(model);
        JScrollPane pane = new JScrollPane(table);
        pane.setPreferredSize(new Dimension(600, 100));
        JPanel tmp1 = new JPanel(new GridLayout(1, 2));
        messageArea = new JTextArea();
        JScrollPane pane1 = new JScrollPane(messageArea);
        pane1.setPreferredSize(new Dimension(300, 250));
        errorArea = new JTextArea();
        JScrollPane pane2 = new JScrollPane(errorArea);
        pane2.setPreferredSize(new Dimension(300, 250));
        tmp1.add(pane1);
        tmp1.add(pane2);
        panel.add(pane);
        panel.add(tmp1);

        JPanel p1 = new JPanel(new GridLayout(2, 1));

        JPanel p2 = new JPanel();
        p1.add(p2);

        p2.add(new JLabel("Input Connection: "));
        JButton button;
        button = new JButton("Go!");
        button.addActionListener(this);
        p2.add(button);
        button = new JButton("Reset Connection");
        button.addActionListener(this);
        p2.add(button);
        button = new JButton("Exit");
        button.addActionListener(this);
        p2.add(button);
        inLab = new JLabel("    Not Connected");
        inLab.setForeground(Color.green);
        p2.add(inLab);
        JPanel p3 = new JPanel();
        p1.add(p3);
        // The default text is a Prolog goal; Publish! sends whatever the field holds.
        f = new ClarkTextField("compile_gram(theory).");
        f.setPreferredSize(new Dimension(500, 20));
        p3.add(f);
        button = new JButton("Publish!");
        button.addActionListener(this);
        p3.add(button);

        dil.getContentPane().add("Center", panel);
        dil.getContentPane().add("South", p1);
        // Starting the threads here means show() may run only once per instance, since
        // Thread.start throws on a second call.
        thrIn.start();
        sReader.start();
        dil.pack();
        dil.setVisible(true);
    }

}
