package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.pool.ConnectionPool;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.derby.drda.NetworkServerControl;

/**
 * This class is initialized only once to start the Derby engine and Setup a Connection pool to the Derby database.
 */
public class DBConfigurator {
	
	private static DBConfigurator instance = null;
	private NetworkServerControl server;

	/**
	 * Constructuor -- cannot be called from the outside world
	 */
	private DBConfigurator(){
		// Set the database location
		File dbFile = new File("db");
		if(!dbFile.exists()){
			dbFile.mkdir();
		}
		
		// Derby reads derby.system.home when it boots, so this and the port must be set before
		// startServer. The relative "db" path resolves against the working directory.
		System.setProperty("derby.system.home", dbFile.getAbsolutePath());
		
		// **** Network server port
		System.setProperty("derby.drda.portNumber", "7865");

		// Start Derby and prepare the connection pool
		try{
			// The server must be listening before the pool is built, because the pool URL connects
			// through the network client on port 7865. The pool is set up whether or not the ping
			// succeeded.
			startServer();
			// Load the drivers
			String dbDriver = "org.apache.derby.jdbc.ClientDriver";
			Class.forName(dbDriver).newInstance();
			String url = "jdbc:derby://localhost:7865/xeamsDB;create=true";
			String username = "system" ; 
			String password = "manager" ;
			int                         lowWatermark            = 3;
			int                         highWatermark           = 1;
			String                      validationQuery         = "select 'hello' from SYSIBM.SYSDUMMY1";
			ConnectionPool.getInstance(url, username, password, dbDriver, lowWatermark, highWatermark, validationQuery);
		} catch (Exception e){
			LoggingFW.log(Level.ERROR_INT, this, "Unable to connect to Database. " + e.getMessage(), e);
		}
		
	}
	
	/**
	 * Gets a singleton instance of the DBConfigurator class.
	 * @return DBConfigurator
	 */
	public static DBConfigurator getInstance(){
		if(instance == null)
			instance = new DBConfigurator();
		return instance;
	}
	
	/**
	 * Puts the database parameters in session.
	 */
	public void putValuesInSession(HttpServletRequest req){
		// Keep these values in step with the driver, URL and user set in the constructor.
		req.getSession().setAttribute("manual_dbDriver", "org.apache.derby.jdbc.ClientDriver");
		req.getSession().setAttribute("manual_dbUrl", "jdbc:derby://localhost:7865/xeamsDB;create=true");
		req.getSession().setAttribute("manual_dbUser", "system");
		req.getSession().setAttribute("manual_dbPassword", "manager");		
	}

	/**
	 * Starts the Derby network server and checks that it answers a ping.
	 * @return true if the server responded
	 */
	private boolean startServer(){

		try {
			server = new NetworkServerControl();
			server.start(null);
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to start database. " + e.getMessage(), e);
		}

		try {
			try {
				// Gives the server thread time to open its port before the ping; an interrupt only
				// shortens the wait. If construction failed, server is null, the ping throws and
				// false is returned.
				Thread.sleep (500);
			}
			catch (InterruptedException e) {
			}
			server.ping();
			LoggingFW.log(Level.INFO_INT, this, "Database server successfully started.");
			return true;
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, "Could not ping Derby server. " + e.getMessage());
			return false;
		}
		
	}
	
	/**
	 * Stops database activity. 
	 */
	public void shutdown(){
        try {
    		// Derby reports a successful shutdown by throwing SQLException, so it is logged at the
    		// same level as the start message.
    		DriverManager.getConnection("jdbc:derby:xeamsDB;shutdown=true");
	    } catch (SQLException se) {
	        LoggingFW.log(Level.INFO_INT, this, se.getMessage());
	    }
		if(server != null){
			try {
				server.shutdown();
			} catch (Exception e) {
				LoggingFW.log(Level.ERROR_INT, this, "Unable to stop database server. " + e.getMessage(), e);
			}
		}
		
	}

	
}
