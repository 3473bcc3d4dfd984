package com.velronia.xeams.server;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.ServerStarter;

/**
 * Entry point for procrun. The service is started through start() and
 * stopped through stop(), which exits the JVM.
 */
public class ServerService {

	private static boolean stopped = false;

	private static ServerService instance = null; // Singleton

	/**
	 * Singleton
	 */
	private ServerService() {
	}

	/**
	 * Singleton: Call this method to obtain an instance of this class. 
	 * @return Instance of ServerService
	 */	
	public static ServerService getInstance() {
		if (instance == null) {
			instance = new ServerService();
		}
		return instance;
	}	
	
	/**
	 * This method is called by prunsrv with Service.Startup.Class
	 * @param args All command-line arguments go here
	 */
	public static void start(String args[]) {
		System.out.println("Starting service...");
		main(args);
	}
	
	public static void main(String[] args) {
		ServerStarter.main(args);
		
		System.out.println("Current directory: "+ System.getProperty("user.dir"));
	    // Blocks here so the service process stays alive while the server runs, checking the flag
	    // every 20 seconds; it ends only after stop() sets the flag.
	    while (!stopped){
	    	TGlob.sleep(20000);
	    	System.out.println("Slept");
	    }
	}
	
	/**
	 * This method is called by prunsrv with Service.Shutdown.Class
	 * @param args All command-line arguments 
	 */	
	public static void stop(String[] args) {
		// Exits the JVM right after setting the flag, so shutdown does not wait for the sleeping
		// loop in main to notice it.
		System.out.println("Stopping service...");
		stopped = true;
		
		System.exit(0);
	}
}
