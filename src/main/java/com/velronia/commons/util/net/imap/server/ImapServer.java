package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Runs a very simple IMAP server. The server uses <code>PlainAcceptTask</code> to handle non-SSL connections and
 * <code>SslAcceptTask</code> to handle SSL connections. Each accept task spawns an instance of 
 * <code>ImapServerWorker</code> when a connection arrives. 
 * 
 * This class stops handling connections when the user calls the method <code>stopServer</code>.
 * 
 * To configure this program, you need to implement <code>ImapServerConsumer</code> and supply an 
 * <code>ImapServerHandlerFactory</code> that creates it. The implementation provides the key methods to interact 
 * with your system (database or file system). 
 */

public class ImapServer {
        
        /**
         * Constant to indicate that server is running
         */
        public  static final int ST_RUNNING = 1;
        
        /**
         * Constant to indicate that server is NOT currently running
         */
        public  static final int ST_NOTRUNNING = 2;

        /**
         * Created lazily by getInstance.
         */
        private static ImapServer instance;
        
        ServerSocket serverSocket = null;
        ServerSocket sslServerSocket = null;
        
        /**
         * Both start true. Each accept loop sets its own flag to false when its thread begins, and
         * stopServer sets both back to true. Right after startServer returns, isServerStopped can
         * therefore still read true.
         */
        volatile boolean plainStopped = true;
        volatile boolean sslStopped = true;
        
        /**
         * Keep track of the status
         */
        volatile int status;
        
        /**
         * Tracks the SSL loop the way status tracks the plain loop. Both are 0 until a loop has
         * run, which matches neither ST_RUNNING nor ST_NOTRUNNING.
         */
        volatile int sslStatus;

        private Thread serverThread; 

        private Thread sslServerThread; 

        ImapServerHandlerFactory handlerFactory;

        private int imapPort;

        private int sslPort;

        /**
         * Private constructor
         */
        private ImapServer(){
        }

        /**
         * Get instance of the object
         * 
         * @return
         */
        public static ImapServer getInstance(){
                if( instance == null ) instance = new ImapServer();
                return instance;
        }

        /**
         * Return the running status
         * @return
         */
        public int getStatus() {
                return status;
        }

        /**
         * Return the running status of the SSL server
         * @return
         */
        public int getStatusSSL() {
                return sslStatus;
        }
        
        /**
         * Testing 
         * @param args
         */
        public static void main(String[] args){
                
                ImapServer server = new ImapServer();
                // An SSL port of -1 opens no SSL socket.
                server.startServer(25, -1, null);
                TGlob.prompt("Type something", "");
                server.stopServer();
                System.exit(0);
        }
        
        /**
         * Get the IMAP port 
         * @return
         */
        public int getImapPort(){
                return this.imapPort;
        }
        
        /**
         * Open the server sockets. If either of the sockets cannot be opened, return <code>false</code>.
         * @return
         */
        private boolean openSockets(){
                
                // The SSL socket is opened first, then the plain one with a backlog of 10000. An
                // IOException from either makes the whole open fail.
                ServerSocket openedSsl = null;
                try{
                        
                        // Open the SSL port first, if one is configured
                        if( sslPort > 0 ){
                        
                                // Uses the JVM's default SSL factory, so the key material comes
                                // from the default SSLContext configuration.
                                sslServerSocket = ((SSLServerSocketFactory) SSLServerSocketFactory.getDefault()).
                                createServerSocket( sslPort );
                                openedSsl = sslServerSocket;
                                LoggingFW.log(Level.INFO_INT, this, "Secure IMAP server successfully started on port " + sslPort);
                        
                        } else {
                                // Clears any socket left from an earlier start, so startServer
                                // does not launch an SSL loop for it.
                                sslServerSocket = null;
                        }
                        
                        // Open the port
                        serverSocket = new ServerSocket(imapPort, 10000); 
                        LoggingFW.log(Level.INFO_INT, this, "IMAP server successfully started on port " + imapPort);
                        
                        return true;
                        
                } catch( IOException ioe ){
                        if( openedSsl != null ){
                                try{ openedSsl.close(); } catch( IOException ce ){ }
                                sslServerSocket = null;
                        }
                        LoggingFW.log(Level.ERROR_INT, this, "Failure starting IMAP server. Make sure no other program is listening on port " + imapPort + " - " + ioe.getMessage());
                        return false;
                }
        }
        
        /**
         * Check whether the server is stopped or not. The server counts as stopped only when both <code>plainStopped</code> 
         * and <code>sslStopped</code> are true. 
         * 
         * @return
         */
        public boolean isServerStopped(){
                // When no SSL port is configured, runSslServer never runs and sslStopped stays
                // true, so the plain loop alone decides the result.
                if(plainStopped && sslStopped) return true; 
                return false;
        }


        /**
         * Start the server. It attempts to open server sockets (one for the IMAP and, if an SSL port is given, one for the 
         * SSL IMAP). If one of the sockets cannot be opened, the entire operation is considered to be a failure.
         * 
         * @param imapPort Port for IMAP traffic 
         * @param sslPort Port for IMAP/SSL traffic 
         * @param handlerFactory 
         * @return
         */
        public boolean startServer(int imapPort, int sslPort, ImapServerHandlerFactory handlerFactory) {
                
                // Stored first because openSockets reads these fields.
                this.imapPort = imapPort;
                this.sslPort = sslPort;
                this.handlerFactory = handlerFactory;
        
                // Open the sockets. 
                if( !openSockets() ) return false; 
                
                // Start listening to plain port
                if( serverSocket != null ){
                        // Each accept loop gets its own thread, so startServer returns without
                        // waiting for connections.
                        PlainAcceptTask serverTask = new PlainAcceptTask(this);
                        serverThread = new Thread(serverTask);
                        serverThread.start();
                }
                
                // Start listening to SSL port
                if( sslServerSocket != null ){
                        SslAcceptTask sslServerTask = new SslAcceptTask(this);
                        sslServerThread = new Thread(sslServerTask);
                        sslServerThread.start();
                }
                
                // True once the threads are started; status may not yet be ST_RUNNING.
                return true;
        }

        /**
         * Stop the server. 
         * 
         * This operation applies only if the plain IMAP socket was opened. This method interrupts 
         * all the threads if they are running. 
         * 
         * This operation return <code>false</code> if there is an exception closing the server socket.
         * 
         * @return
         */
        public boolean stopServer() {
                
                try {
                        
                        // Check if the plain socket is open
                        if( serverSocket == null ) return true;
                        
                        // Both flags are set before closing, so the accept loops that are woken by
                        // the close's exception skip the failure log and then leave their while
                        // condition.
                        plainStopped = true;
                        sslStopped = true;
                        serverSocket.close();
                        if( serverThread != null ){
                                // Interrupting does not unblock a pending ServerSocket.accept;
                                // closing the socket above does that. The interrupt only ends a
                                // loop through its Thread.interrupted check.
                                serverThread.interrupt();
                                serverThread.join();
                        }
                        
                        if ( sslServerSocket != null && !sslServerSocket.isClosed() ){
                                sslServerSocket.close();
                        }
                        if( sslServerThread != null ){
                                sslServerThread.interrupt();
                                sslServerThread.join();
                        }
                } catch (IOException ioe) {
                        LoggingFW.log(Level.ERROR_INT, this, "Error while stopping IMAP server" );
                        return false;
                } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return false;
                }

                return true;
        }

        /**
         * Restart the server. If the server is running at the time this method is called, it is stopped first. 
         * The server is then started on the given ports.
         * 
         * @return
         */
        public boolean restartServer(int imapPort, int sslPort) {
                // Stopped whenever the plain socket exists. stopServer closes the SSL socket as
                // well.
                if( serverSocket != null ){
                        if( !stopServer() ) return false;
                }

                // Reset so that isServerStopped reads stopped until the new loops set their flags
                // to false.
                plainStopped = true;
                sslStopped = true;
                
                // Reuses the factory given to the previous startServer call.
                if (!startServer(imapPort, sslPort, handlerFactory))
                        return false;
                return true;
        }

        /**
         * Accept loop for the plain IMAP port. Runs until the server is stopped, the thread is interrupted or 
         * accepting fails more than 50 times in a row. Each accepted connection is handed to an <code>ImapServerWorker</code>.
         */
        void runPlainServer(){
                plainStopped = false;
                
                // The host name is resolved here but not used any further
                try{
                        // The argument is evaluated before getProperty, so getLocalHost runs even
                        // when the property is set.
                        String hostName = System.getProperty("imapserver.host.name", InetAddress.getLocalHost().getHostName());
                        // A name without a dot gets a suffix, e.g. "mail" becomes
                        // "mail.nohost.com".
                        if( hostName.indexOf(".") == -1 ){
                                hostName = hostName + ".nohost.com";
                        }
                } catch( UnknownHostException uhe ){
                }
                
                status = ST_RUNNING;
                int failedAccepts = 0;
                while( !plainStopped ){
                        if( Thread.interrupted() ){
                                LoggingFW.log(Level.INFO_INT, this, "Thread inturrupted. Will terminate the IMAP server");
                                break;
                        }
                        
                        Socket socket;
                        try{
                                socket = serverSocket.accept();
                                failedAccepts = 0;
                        } catch( IOException ioe ){
                                // After stopServer has closed the socket, the resulting exception
                                // is expected and goes unlogged.
                                if( !plainStopped ){
                                        LoggingFW.log(Level.INFO_INT, this, "Either accept failed or server was stopped: " + ioe.getMessage());
                                }
                                // Counts consecutive failures only, since every successful accept
                                // resets the count. Fifty failures in a row are retried; the 51st
                                // ends the loop and marks the server not running.
                                if( ++failedAccepts > 50 ) break;
                                continue;
                        }
                        
                        // A new consumer is created for every accepted connection, so the factory
                        // must not be null by this point.
                        ImapServerWorker worker = new ImapServerWorker(socket, handlerFactory.createConsumer());
                        worker.startWorking();
                }
                LoggingFW.log(Level.INFO_INT, this, "IMAP server terminated");
                // Set whatever ended the loop: a stop, an interrupt or too many failures.
                status = ST_NOTRUNNING;
        }

        /**
         * Accept loop for the SSL IMAP port. Works like <code>runPlainServer</code> on the SSL socket.
         */
        void runSslServer(){
                sslStopped = false;
                
                // The host name is resolved here but not used any further
                try{
                        String hostName = System.getProperty("imapserver.host.name", InetAddress.getLocalHost().getHostName());
                        if( hostName.indexOf(".") == -1 ){
                                hostName = hostName + ".nohost.com";
                        }
                } catch( UnknownHostException uhe ){
                }
                
                // The SSL loop mirrors the plain loop in its flags, failure count and status.
                sslStatus = ST_RUNNING;
                int failedAccepts = 0;
                while( !sslStopped ){
                        if( Thread.interrupted() ){
                                LoggingFW.log(Level.INFO_INT, this, "Thread inturrupted. Will terminate the IMAP server");
                                break;
                        }
                        
                        Socket socket;
                        try{
                                socket = sslServerSocket.accept();
                                failedAccepts = 0;
                        } catch( IOException ioe ){
                                if( !sslStopped ){
                                        LoggingFW.log(Level.INFO_INT, this, "Either accept failed or server was stopped: " + ioe.getMessage());
                                }
                                if( ++failedAccepts > 50 ) break;
                                continue;
                        }
                        
                        ImapServerWorker worker = new ImapServerWorker(socket, handlerFactory.createConsumer());
                        worker.startWorking();
                }
                LoggingFW.log(Level.INFO_INT, this, "IMAP server terminated");
                sslStatus = ST_NOTRUNNING;
        }
}
