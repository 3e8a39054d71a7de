package clark.api;

import clark.internalFiles.AbstractDocumentManager;
import clark.internalFiles.DocumentManager;
import clark.loader.Loader;
import clark.loader.XMLParser;
import clark.memory.DOMInfo;
import clark.multiApply.SIProvider;
import clark.multiApply.UniversalProcessor;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

import java.awt.Color;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JDialog;

/**
 * Allows to control the program via socket. Single connection is accepted at a time.The accepted command
 * is a file in universal format query, containing the query to be applied and tool ID to be used.
 * This data stream will be interpreted and processed, after this the results will be returned.
 *
 */
public class ControlConnection extends Thread {

    //the pointer to the gui
    ExternalConnection owner;

    //flag set when input is to be reconnected
    boolean inreconect;

    //flag set when the programm is to stop in
    boolean instopf;

    //the server socket
    ServerSocket inServerSocket;

    //the accepted connection socket
    Socket inConectionSocket;

    //the received command
    String rawInput;


    /**
     * Stores the frame whose status label, message area and dialog are used by run and
     * processCommand; both flags start cleared.
     */
    public ControlConnection(ExternalConnection parent) {
        owner = parent;
        //initialize the input rec. flags
        inreconect = false;
        instopf = false;

    }


    /**
     * Serves one command per connection: bind, accept, read up to a trailing \0 or the end of
     * the stream, process, reply, close the server socket and the connection, then loop to bind
     * again. Reset Connection makes it bind again; otherwise the thread ends as soon as binding,
     * accepting or reading throws.
     */
    public void run() {

        //initialize the input rec. flags
        instopf = false;

        while (!instopf) {
            //try to connect to the program
            try {
                // Binds port 5000 on the loopback address only, with a backlog of 50. A new server
                // socket is made on each pass because the previous one is closed after the reply.
                // If the port is already bound, the exception leaves rawInput null and run
                // returns.
                inServerSocket = new ServerSocket(5000, 50, InetAddress.getLoopbackAddress());
                instopf = false;
                //change the status label and wait for connection
                owner.inLab.setText("    Waiting  ...");
                owner.inLab.setForeground(Color.red);
                //wait for a connection
                inConectionSocket = inServerSocket.accept();
                inreconect = false;
                //change the status label
                owner.inLab.setText("    Conected");
                owner.inLab.setForeground(Color.green);
                //get the connection streams
                InputStream inputStream = inConectionSocket.getInputStream();
                //initialize the flags
                rawInput="";

                StringBuffer accumulatedBuffer= new StringBuffer(1000);


                byte[] inputBuffer;
                //read the input
                while (!inreconect && inConectionSocket != null) {
                    // read blocks until at least one byte arrives and returns -1 at end of stream.
                    // It stops on a chunk ending in \0, on a read of zero or fewer bytes, or when
                    // tryToStopIn sets inreconect or closes the connection.
                    int available = inputStream.available();
                    inputBuffer = new byte[Math.max(available, 1)];
                    int read = inputStream.read(inputBuffer);
                    if (read <= 0)
                        break;
                    // Bytes are decoded with the platform default charset. The terminating \0
                    // is kept in rawInput. Only the last character of each chunk is checked,
                    // so a \0 earlier in a chunk does not end reading.
                    accumulatedBuffer.append(new String(inputBuffer, 0, read));

                    //if the last read symbol is \0(end of command) just end reading
                    if (accumulatedBuffer.charAt(accumulatedBuffer.length()-1)==0)
                        break;
                }

                rawInput=accumulatedBuffer.toString();

            }
            catch (Exception ex) {
                //if there was an error just reset the input
                rawInput = null;
            }
            //if there was an error then return; a client that sent nothing gets the empty reply
            if (rawInput == null) {
                // After Reset Connection the next pass binds again. Otherwise returning ends the
                // thread; a Thread cannot be started again, so no further commands are served.
                if (inreconect) {
                    inreconect = false;
                    continue;
                }
                return;
            }

            //process the command
            String result = processCommand();

            OutputStream out;

            // The reply uses the same \0 terminator as the command. Closing the server socket
            // frees port 5000 for the bind on the next pass; it is closed before the reply, so a
            // client that connects again at once is not queued on the closing socket and reset.
            try {
                //close input
                inServerSocket.close();
                inServerSocket = null;
                //open output
                out = inConectionSocket.getOutputStream();
                //write the result
                out.write((result + '\0').getBytes());
                //flush the stream
                out.flush();



            } catch (Exception ex) {
                //ignore errors while sending the result
            } finally {
                //close the accepted connection
                try {
                    inConectionSocket.close();
                } catch (Exception ex) {
                }
            }

            //change the status label
            owner.inLab.setText("    Not Conected");
            owner.inLab.setForeground(Color.green);

        }
    }

    /**
     * Tries to cancel the existing input connection
     */
    public void tryToStopIn() {
        //set up a flag to stop the input
        inreconect = true;
        // Closing the server socket while accept() waits makes accept throw. That leaves rawInput
        // null, and run binds again unless instopf is set. During reading, the flag or the closed
        // connection ends the read loop; if the blocked read throws, run likewise binds again.
        try {
            //close the input connection
            if (inConectionSocket!=null){
                inConectionSocket.close();
                inConectionSocket=null;
            }
            //close the server
            if (inServerSocket != null) {

                inServerSocket.close();
                inServerSocket = null;
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Processes the command in universal format held in the rawInput field
     * The passed xml should have a document element of the following form:
     *  <command id="???" query="?:*"/>
     *
     * @return the output message or an error description
     */
    public String processCommand() {

        // Also covers a direct call before any input has been received.
        if (rawInput == null || rawInput.length() == 0) {
            return "No processing command!!!";
        }


        //recieve the command in universal format
       Document d = Loader.getEmptyDocument();
       //try to parse the received text
       try {
       new XMLParser().parse(d, rawInput, null, 0);
       }
       catch(Exception e){
           return "Invalid command:"+e.getMessage();
       }

       // Only the "query" and "id" attributes of the document element are read.
       Element command=d.getDocumentElement();


       //get the selected document query!!!!!
       DocumentManager manager = DocumentManager.getManager();

       //the result document
       Document doc = null;
       //process the query
       try {
           //get the document which is specified in the query
           DOMInfo rDoc = manager.loadDocByDescription(SIProvider.getDefaultCorpusName(AbstractDocumentManager.DOCUMENT_MANAGER), command.getAttribute("query"));
           // if the document fails to load theb report error
           if (rDoc == null) {
               // A null result from the manager is reported the same way as a load exception, but
               // without the exception message.
               return "Unable to load query:"+command.getAttribute("query");
           }
           //get the loaded DOM document
           else
               doc = rDoc.root;

       } catch (Exception e) {
           return "Unable to load query:"+command.getAttribute("query")+e.getMessage();
       }


       //see id of the tool to be processed
       int inToolID=SIProvider.getToolID(command.getAttribute("id"));
       // -1 means the id attribute named no known tool, including when the attribute is missing or
       // empty.
       if(inToolID==-1)
           return "Invalid tool in command!";


        // The reply is whatever the shared message area holds once apply returns.
        try{
        //create a new processor for this document
        UniversalProcessor proccess = new UniversalProcessor ( inToolID , doc);

        //set the as an external call
        proccess.setExternalCall(owner.messageArea);

        //process the document object; the reply holds this command's messages only
        owner.messageArea.setText("");
        proccess.apply(new JDialog(owner.monitorDialog, "", false));

        //return the message
        return owner.messageArea.getText();
        }
        catch(Exception e){
            e.printStackTrace();
            return "Error applying query:"+e.getMessage();
        }
    }
}
