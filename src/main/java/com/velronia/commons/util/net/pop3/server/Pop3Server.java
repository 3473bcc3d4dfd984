package com.velronia.commons.util.net.pop3.server;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * This is the class that implements a POP3 server.  This server handles both plain and 
 * SSL connections.  So, we might be listening on 110 and 995 at the same time.  This 
 * server is basically a factory for accepting connection and transferring control to 
 * another class.  It is the job of the transfer classes to deal with a particular 
 * connection.  Currently, we have two such classes - one for plain connection and one 
 * exclusively for SSL connection
 * 
 */

public class Pop3Server {
    
    /**
     * These constants represent the status of the server
     */
    
    public static final int ST_RUNNING = 1;
    /**
     * plainStatus and sslStatus start at 0, which is neither constant, until an accept loop has
     * run.
     */
    public static final int ST_NOTRUNNING = 2;
    
    /**
     * A singleton instance of the current class.
     */
    
    private static Pop3Server instance;
    
    /**
     * ServerSocket object for plain connection.
     */
    
    ServerSocket plainSocket = null;
    
    /**
     * ServerSocket object for SSL connection.
     */
    
    ServerSocket sslSocket = null;
    
    /**
     * A flag used by the plain accept loop to determine if it
     * should run or exit gracefully
     */
    
    volatile boolean plainStopped = true;
    
    /**
     * A flag used by the SSL accept loop to determine if it 
     * should run or exit gracefully
     */
    
    volatile boolean sslStopped = true;
    
    /**
     * Plain connection thread.
     */
    
    private Thread plainThread;
    
    /**
     * SSL connection thread
     */
    
    private Thread sslThread;
    
    /**
     * Pop3ServerHandlerFactory object. The client needs to implement this interface.
     */
    
    Pop3ServerHandlerFactory handlerFactory;
    
    /**
     * POP3 Port number
     */
    
    private int pop3Port;
    
    /**
     * POP3 SSL Port number
     */
    
    private int pop3SslPort;
    
    /**
     * Constructor
     * Made private to promote singleton pattern
     */
    
    private Pop3Server() {
    }
    
    /**
     * Provides access to a singleton instance of the class.
     * 
     * @return
     */
    
    public static Pop3Server getInstance() {
        // Created on first call. main() builds its own instance instead of using this one.
        if (instance == null) {
            instance = new Pop3Server();
        }
        return(instance);
    }
    
    /**
     * Retrieves the server port for plain connection
     * 
     * @return the server port for plain connection provided in the startServer() method. 
     * If the server was not started, the value returned is undetermined.
     */
    
    public int getPop3Port() {
        return(this.pop3Port);
    }
    
    /**
     * Retrieves the server port for SSL connection.
     * 
     * @return the server port for SSL connection provided in the startServer() method. If 
     * the server was not started, the value returned is undetermined.
     */
    
    public int getPop3SSLPort() {
        return(this.pop3SslPort);
    }
    
    /**
     * Returns the status of the server.
     * 
     * @return server status of either ST_RUNNING or ST_NOTRUNNING.
     */
    
    public int getStatus() {
        // Reports the plain listener only. The SSL listener has getStatusSSL().
        return(this.plainStatus);
    }
    
    public int getStatusSSL() {
        return(this.sslStatus);
    }
    
    /**
     * Server status of either ST_RUNNING or ST_NOTRUNNING.
     */
    
    volatile int plainStatus;
    volatile int sslStatus;
    
    /**
     * Opens the server ports.
     * 
     */
    
    private boolean openServerSockets() {
        try {
            
            // create the SSLServerSocket first
            
            if (this.pop3SslPort > 0) {
                // A port of 0 or less disables that listener and leaves its socket null.
                SSLServerSocketFactory f = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
                this.sslSocket = f.createServerSocket(this.pop3SslPort);
                LoggingFW.log(Level.INFO_INT, this, "Secure Pop3 server successfully started on port " + this.pop3SslPort);
            } else {
                this.sslSocket = null;
            }
            
            // create the Non secure socket
            
            if (this.pop3Port > 0) {
                // Listens with a backlog of 10000 pending connections.
                this.plainSocket = new ServerSocket(this.pop3Port, 10000);
                LoggingFW.log(Level.INFO_INT, this, "Pop3 server successfully started on port " + this.pop3Port);
            } else {
                this.plainSocket = null;
            }
            
            return(true);
        } catch (IOException e) {
            // An IOException from either listener makes the whole start report failure.
            if (this.sslSocket != null) {
                try {
                    this.sslSocket.close();
                } catch (IOException ignored) {
                }
                this.sslSocket = null;
            }
            LoggingFW.log(
                Level.ERROR_INT,
                this,
                "Failure starting Pop3 server. Make sure no other program is listening on port.  " +
                e.getMessage()
            );
            return(false);
        }
    }
    
    /**
     * Determines whether the server is stopped.
     * 
     * @return true if the server is stopped but false otherwise.
     */
    
    public boolean isServerStopped() {
        // Reflects the plain listener only.
        return (this.plainStopped);
    }
    
    /**
     * Main method for testing
     * 
     * @param args
     */
    
    public static void main(String[] args) {
        Pop3Server pop3Server = new Pop3Server();
        pop3Server.startServer(110, 995, null);
        TGlob.prompt("Type something", "");
        pop3Server.stopServer();
        System.exit(0);
    }
    
    /**
     * Restarts the server by stopping it and then starting it.
     * 
     * @param pop3Port the server port number to start the communications. If there is another service running 
     * on this port, the method will fail.
     * @param pop3SslPort the server port number to start SSL communications. If there is another service running 
     * on this port, the method will fail.
     * @return true if the server was stopped and re-started successfully.  Otherwise return false.
     */
    
    public boolean restartServer(
            final int pop3Port,
            final int pop3SslPort
    ) {
        // The server is stopped first whenever either listener socket exists.
        if (this.plainSocket != null || this.sslSocket != null) {
            if (!this.stopServer()) {
                return(false);
            }
        }
        // Reset before starting. The new loop sets it false once its thread runs.
        this.plainStopped = true;
        // Reuses the handler factory from the previous start.
        if (!this.startServer(pop3Port, pop3SslPort, this.handlerFactory)) {
            return(false);
        } else {
            return(true);
        }
    }
    
    /**
     * Starts the server.
     * 
     * @param pop3Port the port number used to establish communication with the client.  Note that clients using this port 
     * will not be able to communicate over secure link.
     * @param pop3SslPort the port number used to establish communication with the client using SSL.  Please note that this 
     * is an entirely separate server socket.
     * @param hf Pop3ServerHandlerFactory interface implementation that is used to
     * create instance of class that handled the incoming requests by the client.
     */
    
    public boolean startServer(
            final int pop3Port,
            final int pop3SslPort,
            final Pop3ServerHandlerFactory hf
    ) {
        // Stored before the sockets open, so the getters return the requested ports even when
        // opening fails.
        this.pop3Port = pop3Port;
        this.pop3SslPort = pop3SslPort;
        this.handlerFactory = hf;
        
        // step 1 - open the ports
        
        if (!this.openServerSockets()) {
            return(false);
        }
        
        // step 2 - embark on a separate thread that will always be 
        // listening for connections from clients.
        
        if (this.plainSocket != null) {
            // Each listener runs its accept loop on its own thread. No thread starts for a
            // disabled port.
            Pop3PlainAcceptLoop plainAcceptLoop = new Pop3PlainAcceptLoop(this);
            this.plainThread = new Thread(plainAcceptLoop);
            this.plainThread.start();
        }
        if (this.sslSocket != null) {
            Pop3SslAcceptLoop sslAcceptLoop = new Pop3SslAcceptLoop(this);
            this.sslThread = new Thread(sslAcceptLoop);
            this.sslThread.start();
        }
        
        return(true);
    }
    
    /**
     * Stops the server.
     * 
     * @return true if the server stopped successfully or false if otherwise.
     */
    
    public boolean stopServer() {
        try {
            // Both listeners are closed here, and each accept thread is awaited until it exits.
            if (this.sslSocket != null) {
                this.sslStopped = true;
                this.sslSocket.close();
                if (this.sslThread != null) {
                    this.sslThread.interrupt();
                    this.sslThread.join();
                }
            }
            if (this.plainSocket == null) {
                return(true);
            } else {
                // The flag is set before closing. When accept() then throws, the loop sees the
                // stop, skips logging and exits.
                this.plainStopped = true;
                this.plainSocket.close();
                if (this.plainThread != null) {
                    this.plainThread.interrupt();
                    this.plainThread.join();
                }
                return(true);
            }
        } catch (IOException e) {
            LoggingFW.log(Level.ERROR_INT, this, "Error while stopping pop3 server");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return(false);
    }
    
    /**
     * Accepts plain connections until the server is stopped and hands each one 
     * to a worker.
     */
    
    void runPlainAcceptLoop() {
        // Set by the loop thread itself, so ST_RUNNING appears only after the thread has started.
        this.plainStatus = ST_RUNNING;
        this.plainStopped = false;
        while (!this.plainStopped) {
            // The interrupt sent by stopServer ends the loop at its next pass.
            if (Thread.interrupted()) {
                LoggingFW.log(Level.INFO_INT, this, "Thread inturrupted. Will terminate the POP3 server");
                break;
            }
            Socket socket;
            try {
                socket = this.plainSocket.accept();
            } catch (IOException e) {
                // A failure is logged only when no stop was requested. The plain loop retries
                // without any limit.
                if (!this.plainStopped) {
                    LoggingFW.log(Level.INFO_INT, this, "Either accept failed or server was stopped: " + e.getMessage());
                }
                continue;
            }
            // Each connection gets a fresh consumer from the factory and its own worker.
            Pop3ServerWorker worker = new Pop3ServerWorker(socket, this.handlerFactory.createConsumer());
            worker.startWorking();
        }
        LoggingFW.log(Level.INFO_INT, this, "POP3 server terminated");
        this.plainStatus = ST_NOTRUNNING;
    }
    
    /**
     * Accepts SSL connections until the server is stopped and hands each one 
     * to a worker.  Gives up after more than 50 failed accepts in a row.
     */
    
    void runSslAcceptLoop() {
        this.sslStatus = ST_RUNNING;
        this.sslStopped = false;
        // Counts consecutive failed accepts and is reset by each success. The 51st failure in a
        // row ends the loop.
        int failedAccepts = 0;
        while (!this.sslStopped) {
            if (Thread.interrupted()) {
                LoggingFW.log(Level.INFO_INT, this, "Thread inturrupted. Will terminate the POP3 server");
                break;
            }
            Socket socket;
            try {
                socket = this.sslSocket.accept();
                failedAccepts = 0;
            } catch (IOException e) {
                if (!this.sslStopped) {
                    LoggingFW.log(Level.INFO_INT, this, "Either accept failed or server was stopped: " + e.getMessage());
                }
                if (++failedAccepts > 50) {
                    break;
                }
                continue;
            }
            Pop3ServerWorker worker = new Pop3ServerWorker(socket, this.handlerFactory.createConsumer());
            worker.startWorking();
        }
        LoggingFW.log(Level.INFO_INT, this, "POP3 server terminated");
        // Set only after the loop ends, whether by stop, interrupt or too many failures.
        this.sslStatus = ST_NOTRUNNING;
    }
}
